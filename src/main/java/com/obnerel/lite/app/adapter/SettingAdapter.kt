/*
 * Binds a list of Setting rows into a RecyclerView using two layouts: toggle rows with a switch
 * and an optional tooltip, and button rows that open confirm dialogs or run a version check. Each
 * bind recomputes the login flag from userToken and restores a switch from UserPref or
 * SettingPref. It then attaches listeners that capture the row's position. The switch and click
 * handlers choose their action by that position, and the choice also depends on whether the user
 * is logged in and whether the activity reports biometric auth or a passcode. Privacy mode both
 * writes a preference and swaps which of two splash activity components is enabled.
 */
package com.obnerel.lite.app.adapter

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec
import com.obnerel.lite.app.R
import com.obnerel.lite.app.SettingActivity
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.Setting
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.utils.AppConfig
import com.obnerel.lite.app.utils.PostBiometricStatus
import com.obnerel.lite.app.utils.VersionUpdateUtil

/**
 * An empty userToken counts as logged out; version is the installed version handed to
 * VersionUpdateUtil when a version-check row is clicked.
 */
class SettingAdapter(
    private val context: Context,
    private val activity: SettingActivity,
    settings: MutableList<Setting>,
    private val userToken: String,
    private val version: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Recomputed on every bind as true only when userToken is non-empty (for example "" gives
     * false), and read later by the click and switch handlers.
     */
    private var isLogin = false
    /**
     * switchBtn and tooltipBtn hold the views of the most recently bound toggle row;
     * setSwitchButtonChecked works only through these fields.
     */
    private var switchBtn: Switch? = null
    private val settings: MutableList<Setting> = settings
    /**
     * This is the same list object as the constructor argument, not a copy, so edits the caller
     * makes to the list change these rows once the adapter is notified.
     */
    private val mSettings: MutableList<Setting> = settings
    private var tooltipBtn: ImageButton? = null

    /**
     * Maps the row's type string to a view type: "toggle" gives 0, "button" gives 1, and any other
     * value, including an unexpected one, gives 2.
     */
    override fun getItemViewType(position: Int): Int {
        // toggle row
        return if(mSettings[position].type == "toggle") {
            0
        }else if(mSettings[position].type == "button") {
            // button row
            1
        }else{
            2
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflate the layout according to the view type
        val viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // View types 1 and 2 share the button layout and differ only in whether the notify icon is
        // shown.
        if(viewType == 0) {
            val view = inflater.inflate(R.layout.setting_list_item, parent, false)
            viewHolder = ViewHolderToggle(view)
        }
        else{
            val view = inflater.inflate(R.layout.setting_list_item_button, parent, false)
            viewHolder = ViewHolderButton(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        //get data information
        val mSetting: Setting = mSettings[position]
        // get login
        isLogin = userToken?.length?.let { it > 0 } == true
        if(holder.itemViewType == 0) {
            //toggle
            val viewHolderToggle = holder as ViewHolderToggle
            val settingName = viewHolderToggle.itemLabel
            settingName?.text = mSetting.label
            // These shared fields are overwritten before setSwitchButtonChecked runs, because that
            // method reads them instead of taking the holder; reversing the order would restore
            // the state into the previous row's views.
            tooltipBtn = viewHolderToggle.infoButton
            switchBtn = viewHolderToggle.toggleButton
            // A recycled holder still carries its previous row's listener: drop it before the
            // stored state is applied.
            switchBtn?.setOnCheckedChangeListener(null)
            // set the switch to the stored state
            setSwitchButtonChecked(mSetting)
            // tooltip popup
            if(mSettings[position].key == "privacy") {
                // A new Balloon is built on every click; it shows the HTML tooltip string in white
                // on black, above the tapped button, with a fade animation.
                tooltipBtn!!.setOnClickListener { view ->
                    val builder = Balloon.Builder(context)
                    val balloon = builder
                        .setHeight(60)
                        .setWidth(215)
                        .setHeight(BalloonSizeSpec.WRAP)
                        .setArrowPosition(0.5f)
                        .setCornerRadius(2f)
                        .setText(activity.resources.getText(R.string.tooltip_content))
                        .setTextColorResource(R.color.white)
                        .setBackgroundColorResource(R.color.black)
                        .setTextIsHtml(true)
                        .setBalloonAnimation(BalloonAnimation.FADE)
                        .setLifecycleOwner(builder.lifecycleOwner)
                        .build()
                    balloon.showAlignTop(view)
                }
            }else if(mSettings[position].key == "notification") {
                // tooltip popup notification
                tooltipBtn!!.setOnClickListener { view ->
                    val builder = Balloon.Builder(context)
                    // The notification tooltip inflates its own layout, is 160 high and 45% of the
                    // screen wide, has its arrow on top, and is shown below the button.
                    val balloon = builder
                        .setLayout(R.layout.custom_navigation_tooltip)
                        .setHeight(160)
                        .setWidthRatio(0.45f)
                        .setArrowPosition(0.5f)
                        .setCornerRadius(2f)
                        .setArrowOrientation(ArrowOrientation.TOP)
                        .setBackgroundColorResource(R.color.black)
                        .setTextIsHtml(true)
                        .setBalloonAnimation(BalloonAnimation.FADE)
                        .setLifecycleOwner(builder.lifecycleOwner)
                        .build()
                    balloon.showAlignBottom(view)
                }
            }
            // This listener is attached only after the stored state is applied, so restoring the
            // switch does not write preferences or post a status again. The captured position
            // decides what switchButtonSwitch does.
            switchBtn!!.setOnCheckedChangeListener { _, isCheck ->
                if (isCheck) {
                    switchButtonSwitch(position, true)
                    // Posting the biometric status is chosen by the row's key, while the
                    // preference write in switchButtonSwitch is chosen by position; both run on
                    // the same toggle.
                    if(mSettings[position].key == "biometric") {
                        PostBiometricStatus.postStatus("1",userToken)
                    }
                } else {
                    switchButtonSwitch(position, false)
                    if(mSettings[position].key == "biometric") {
                        PostBiometricStatus.postStatus("0",userToken)
                    }
                }
            }
        }
        else if(holder.itemViewType == 1){
            val viewHolderButton = holder as ViewHolderButton
            val linearLayout : LinearLayout? = viewHolderButton.linearLayout
            // The position captured at bind time is what itemOnClickFunction uses to decide
            // whether to clear the cache, clear data or check for a version.
            linearLayout?.setOnClickListener {
                itemOnClickFunction(position)
            }
            // button normal
            val buttonName : TextView? = viewHolderButton.buttonLabel
            buttonName?.text = mSetting.label

            val notifyIcon : ImageButton? = viewHolderButton.notifyIcon
           // INVISIBLE hides the icon on plain button rows but keeps its space, so labels line up
           // with type 2 rows, which show the icon.
           notifyIcon?.setVisibility(View.INVISIBLE);
        }
        else{
            // Type 2 rows bind exactly like type 1 rows, except that the notify icon is made
            // visible.
            val viewHolderButton = holder as ViewHolderButton
            val linearLayout : LinearLayout? = viewHolderButton.linearLayout
            linearLayout?.setOnClickListener {
                itemOnClickFunction(position)
            }
            // button normal
            val buttonName : TextView? = viewHolderButton.buttonLabel
            buttonName?.text = mSetting.label

            val notifyIcon : ImageButton? = viewHolderButton.notifyIcon
            notifyIcon?.setVisibility(View.VISIBLE);
        }
    }

    override fun getItemCount(): Int {
        return mSettings.size
    }
    inner class ViewHolderToggle(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var rootLayout: RelativeLayout? = itemView.findViewById(R.id.root_layout)
        var itemLabel: TextView? = itemView.findViewById(R.id.item_name)
        var infoButton: ImageButton? = itemView.findViewById(R.id.tooltip)
        var toggleButton: Switch? = itemView.findViewById(R.id.toggle_button)
    }
    inner class ViewHolderButton(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var linearLayout: LinearLayout? = itemView.findViewById(R.id.linearButton)
        var buttonLabel :TextView? = itemView.findViewById(R.id.item_name)
        var notifyIcon :ImageButton? = itemView.findViewById(R.id.icon_img)
    }

    /**
     * Enables the privacy splash component before disabling the normal one, so at least one of the
     * two stays enabled between the calls; DONT_KILL_APP keeps the running process alive.
     */
    private fun onPrivateMode(){
        UserPref.write("PRIVACY_MODE", true)
        context.packageManager.setComponentEnabledSetting(
            ComponentName("com.superportalapp.lite.srw", "com.obnerel.lite.app.SplashActivityPrivacy"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        context.packageManager.setComponentEnabledSetting(
            ComponentName("com.superportalapp.lite.srw", "com.obnerel.lite.app.SplashActivityNormal"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Mirror of onPrivateMode: the normal splash component is re-enabled and the privacy one
     * disabled, and the preference is written as false.
     */
    private fun offPrivateMode(){
        UserPref.write("PRIVACY_MODE", false)
        context.packageManager.setComponentEnabledSetting(
            ComponentName("com.superportalapp.lite.srw", "com.obnerel.lite.app.SplashActivityPrivacy"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        context.packageManager.setComponentEnabledSetting(
            ComponentName("com.superportalapp.lite.srw", "com.obnerel.lite.app.SplashActivityNormal"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Asks for confirmation first; only the Yes button clears every WebView cache through
     * CommonWebView, and both buttons dismiss the dialog.
     */
    private fun clearCache(){
        var builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.clear_cache_title))
        builder.setMessage(activity.resources.getText(R.string.clear_cache_content))
        builder.setPositiveButton(activity.resources.getText(R.string.yes)){
                dialog, _ -> CommonWebView.clearAllWebViewCache()
            dialog.dismiss()
        }
        builder.setNegativeButton(activity.resources.getText(R.string.no)){
                dialog, _ -> dialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }
    private fun clearData(){
        var builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.clear_data_title))
        builder.setMessage(activity.resources.getText(R.string.clear_data_content))

        builder.setPositiveButton(activity.resources.getText(R.string.yes)){
                // All user preferences are wiped on confirmation, including PRIVACY_MODE (whose
                // launcher alias is switched back first) and BIOMETRIC; the switches are rebound.
                dialog, _ -> offPrivateMode()
            UserPref.clearAll()
            notifyDataSetChanged()
            dialog.dismiss()
        }
        builder.setNegativeButton(activity.resources.getText(R.string.no)){
                dialog, _ -> dialog.dismiss()
        }

        val alertDialog = builder.create()
        alertDialog.show()
    }
    // handle clicks on button rows by position
    private fun itemOnClickFunction(position: Int) {
        // Positions are offset by one when a logged-in user has biometric auth or a passcode. With
        // both true, 3 clears the cache, 4 clears data and 5 checks the version; otherwise 2
        // clears the cache, 3 clears data and 4 checks the version.
        when (position) {
            2 -> {
                // Every branch under position 2 opens the same clear-cache dialog, so login and
                // auth state do not change the outcome here.
                if (!isLogin) {
                    clearCache()
                }else {
                    if(activity.hasBioAuth() || activity.hasPasscode()){
                        clearCache()
                    }else{
                        clearCache()
                    }
                }
            }
            3 -> {
                if (!isLogin) {
                    clearData()
                }else{
                    if(activity.hasBioAuth() || activity.hasPasscode()){
                        clearCache()
                    }else{
                        clearData()
                    }
                }
            }
            4 -> {
                if (isLogin && (activity.hasBioAuth() || activity.hasPasscode())) {
                    // logged in && set biometric auth or passcode
                    clearData()
                }else{
                    // The version check is skipped while AppConfig has no latest version; only a
                    // non-null value is compared against the installed version.
                    val latestVersion = AppConfig.latestAppVersion
                    if (latestVersion != null) {
                        VersionUpdateUtil.checkVersionUpdate(activity,context, version, latestVersion)
                    }
                }
            }
            5 -> {
                val latestVersion = AppConfig.latestAppVersion
                if (latestVersion != null) {
                    VersionUpdateUtil.checkVersionUpdate(activity,context, version, latestVersion)
                }
            }
        }
    }

    /**
     * Each switch is read with a default of false and compared with true, so a missing preference
     * shows as off. A key other than the three listed leaves a recycled row's switch and tooltip
     * as they were.
     */
    private fun setSwitchButtonChecked(mSetting: Setting){
        when(mSetting.key){
            "privacy" -> {
                tooltipBtn?.visibility = View.VISIBLE
                switchBtn?.isChecked = UserPref.read("PRIVACY_MODE", false) == true
            }
            "biometric"-> {
                // The biometric row hides its tooltip button with INVISIBLE and never gives it a
                // click listener.
                tooltipBtn?.visibility = View.INVISIBLE
                switchBtn?.isChecked = UserPref.read("BIOMETRIC", false) == true
            }
            "notification"-> {
                tooltipBtn?.visibility = View.VISIBLE
                switchBtn?.isChecked = SettingPref.read("NOTIFICATION_WIDGET", false) == true
            }
        }
    }

    private fun switchButtonSwitch(position: Int, isCheck: Boolean){
        // Toggles are matched by position, not key. For example, a logged-in user with biometric
        // or passcode gets 0 writing BIOMETRIC, 1 switching privacy mode and 2 the notification
        // widget; without that, 0 is privacy and 1 is the notification widget.
        when(position) {
            0 -> {
                if(isLogin && (activity.hasBioAuth() || activity.hasPasscode())){
                    UserPref.write("BIOMETRIC", isCheck)
                }else{
                    if(isCheck){
                        onPrivateMode()
                    }else{
                        offPrivateMode()
                    }
                }
            }
            1 -> {
                if(isLogin && (activity.hasBioAuth() || activity.hasPasscode())){
                    if(isCheck){
                        onPrivateMode()
                    }else{
                        offPrivateMode()
                    }
                }else{
                    // The notification preference is written before the activity starts or closes
                    // the notification, so the stored value always matches the last switch
                    // position.
                    SettingPref.write("NOTIFICATION_WIDGET", isCheck)
                    if(isCheck){
                        activity.startNotification()
                    } else{
                        activity.closeNotification()
                    }
                }
            }
            // Position 2 acts only when logged in; a logged-out toggle at this position changes
            // nothing.
            2 -> {
                if(isLogin){
                    SettingPref.write("NOTIFICATION_WIDGET", isCheck)
                    if(isCheck){
                        activity.startNotification()
                    } else{
                        activity.closeNotification()
                    }
                }
            }
        }
    }
}
