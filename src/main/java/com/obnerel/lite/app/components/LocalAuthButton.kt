/*
 * Shows a tappable authentication control and runs a local identity check, choosing biometrics
 * when the device reports them usable and otherwise the device PIN, pattern or password. setupUI
 * runs once the view exists and again on every resume, refreshing the icon and label through
 * canAuthenticateLocally and wiring the container tap to authenticateUser. Biometric callbacks
 * arrive on authExecutor and are posted to the UI thread, while the passcode path returns through
 * onActivityResult; both report through onAuthDone on the registered listener. A listener must be
 * set before the first tap, because every call through a null listener is silently dropped.
 */
package com.obnerel.lite.app.components

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import com.obnerel.lite.app.MyApp
import com.obnerel.lite.app.R
import java.util.concurrent.Executors

/**
 *  Fragment for authentication purposes.
 *  Supports biometrics and the device passcode (PIN/Pattern/Password).
 */
class LocalAuthButton : Fragment() {

    /**
     * Outcome passed to onAuthDone by both paths; a cancel, an error or a rejected attempt all map
     * to FAIL.
     */
    enum class BioAuthResult {
        SUCCESS, FAIL
    }

    /**
     * Null until setAuthButtonEventListener is called; every use goes through ?., so results and
     * text-button taps are lost while it is unset.
     */
    private var authButtonEventListener: AuthButtonEventListener? = null
    /**
     * Holds the view inflated in onCreateView, while setupUI and canAuthenticateLocally look their
     * views up through requireView().
     */
    internal var view: View? = null
    /** One thread for all of this fragment's biometric prompts; ended with the fragment. */
    private val authExecutor = Executors.newSingleThreadExecutor()

    companion object {
        // Request code that onActivityResult checks to recognise the return from the
        // device-credential screen.
        const val INTENT_AUTHENTICATE: Int = 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.auth_button, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Deferred to this point because setupUI calls requireView(), which throws before the view
        // has been created.
        setupUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the prompt thread together with the fragment; after shutdown the executor accepts
        // no new callbacks.
        authExecutor.shutdown()
    }

    override fun onResume() {
        super.onResume()
        // Re-checking on each resume lets the icon and label follow a fingerprint or screen lock
        // that was added or removed in system settings meanwhile.
        setupUI()
    }

    private fun setupUI() {
        // Called only to update the icon and label; its Boolean result is ignored here.
        canAuthenticateLocally("Own")
        val imageView = requireView().findViewById<ImageView>(R.id.authIcon)
        imageView.setColorFilter(resources.getColor(R.color.settingsItemText))
        val container = requireView().findViewById<LinearLayout>(R.id.authButtonContainer)
        // Setting a click listener replaces the previous one, so running setupUI on every resume
        // does not stack duplicate handlers.
        container.setOnClickListener { authenticateUser() }
        val textButton = requireView().findViewById<TextView>(R.id.textButton)
        textButton.setOnClickListener { authButtonEventListener?.onTextButtonClicked() }
    }

    /**
     * Biometrics take precedence over the passcode, and when neither is available it returns false
     * and leaves the icon and label unchanged. For example, with biometrics available, "Main" sets
     * only the fingerprint icon, while "Own" also sets the tap-to-fingerprint label. Throws if
     * called while the fragment has no view.
     */
    fun canAuthenticateLocally(from: String): Boolean {
        var canAuthenticate = false
        if (hasBioAuth()) {
            canAuthenticate = true
            if (requireView().findViewById<ImageView>(R.id.authIcon) != null) {
                requireView().findViewById<ImageView>(R.id.authIcon).setImageResource(R.drawable.icon_fingerprint)
            }
            // The "Main" exclusion covers only this biometric label; the passcode branch below
            // always writes its label.
            if (from != "Main" && requireView().findViewById<TextView>(R.id.authLabel) != null) {
                requireView().findViewById<TextView>(R.id.authLabel).text =
                    resources.getText(R.string.tap_to_fingerprint)
            }
        } else if (hasPasscode()) {
            canAuthenticate = true
            if (requireView().findViewById<ImageView>(R.id.authIcon) != null) {
                requireView().findViewById<ImageView>(R.id.authIcon).setImageResource(R.drawable.passcode)
            }
            if (requireView().findViewById<TextView>(R.id.authLabel) != null) {
                requireView().findViewById<TextView>(R.id.authLabel).text =
                    resources.getText(R.string.tap_to_passcode)
            }
        }

        return canAuthenticate
    }

    /**
     * Applies the same precedence as canAuthenticateLocally, so the prompt started matches the
     * icon shown. Both checks run again at tap time, and if neither passes nothing starts and the
     * listener is never called.
     */
    fun authenticateUser() {
        if (hasBioAuth()) {
            // With activity?., a tap made while the fragment is detached starts no prompt.
            activity?.runOnUiThread {
                authenticateViaBiometrics()
            }
        } else if (hasPasscode()) {
            activity?.runOnUiThread {
                authenticateViaPasscode()
            }
        }
    }

    private fun hasBioAuth(): Boolean {
        // Check whether biometric authentication is available
        val biometricManager: BiometricManager =
            BiometricManager.from(MyApp.applicationContext())
        // Only BIOMETRIC_SUCCESS counts; missing hardware, no enrolled biometrics or any other
        // status falls through to the passcode check.
        return when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS -> true
            else -> false
        }
    }

    private fun hasPasscode(): Boolean {
        // Check whether the device is secured with a PIN, pattern or password
        val keyguardManager: KeyguardManager? =
            MyApp.applicationContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null KeyguardManager counts as no passcode, as it does in the pre-Android 6.0
            // branch below.
            keyguardManager?.isDeviceSecure ?: false
        } else {
            keyguardManager?.isKeyguardSecure ?: false
        }
    }

    private fun authenticateViaBiometrics() {
        // Offers only biometrics plus a cancel button; tapping cancel ends the prompt through
        // onAuthenticationError and so reports FAIL.
        val promptInfo =
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(MyApp.applicationContext().resources.getText(R.string.authenticate_fingerprint))
                .setNegativeButtonText(MyApp.applicationContext().resources.getText(R.string.cancel))
                .build()

        // Callbacks arrive on the fragment's single-thread executor rather than the main thread.
        // That is why each one posts to the UI thread before calling the listener.
        val biometricPrompt = BiometricPrompt(
            this,
            authExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Reached when the prompt closes without success, for example on cancel or
                // lockout.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    activity?.runOnUiThread {
                        authButtonEventListener?.onAuthDone(BioAuthResult.FAIL)
                    }
                    println("FAIL")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    println("SUCCESS")
                    activity?.runOnUiThread {
                        authButtonEventListener?.onAuthDone(BioAuthResult.SUCCESS)
                    }
                }

                // Fires for each rejected attempt while the prompt stays open, so the listener can
                // receive several FAIL results before a later SUCCESS or error.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    activity?.runOnUiThread {
                        authButtonEventListener?.onAuthDone(BioAuthResult.FAIL)
                    }
                    println("FAIL")
                }
            })


        biometricPrompt.authenticate(promptInfo)
    }

    private fun authenticateViaPasscode() {
        // Prompt user to sign in using passcode
        val keyguardManager: KeyguardManager =
            MyApp.applicationContext()
                .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        // Use Android system authentication
        val intent: Intent =
            keyguardManager.createConfirmDeviceCredentialIntent(
                resources.getText(R.string.authenticate_passcode),
                resources.getText(R.string.enter_passcode)
            )
        // The outcome arrives in onActivityResult, tagged with INTENT_AUTHENTICATE.
        startActivityForResult(intent, INTENT_AUTHENTICATE)
    }

    /**
     * Any request code lands here, and everything except INTENT_AUTHENTICATE with RESULT_OK, a
     * user cancel included, reports FAIL.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Authenticated via passcode
        if (requestCode == INTENT_AUTHENTICATE && resultCode == Activity.RESULT_OK) {
            // The user successfully confirmed the device credential
            authButtonEventListener?.onAuthDone(BioAuthResult.SUCCESS)
        } else {
            // Any other result counts as a failed authentication
            authButtonEventListener?.onAuthDone(BioAuthResult.FAIL)
        }
    }

    /**
     *  Set onclick event for bio-authentication.
     */
    interface AuthButtonEventListener {
        /**
         * Runs on the UI thread on both paths, though on the biometric path only while the
         * fragment is attached to an activity.
         */
        fun onAuthDone(result: BioAuthResult)
        /**
         * Fired by the textButton tap, independent of any authentication.
         */
        fun onTextButtonClicked()
    }

    /**
     * Holds a single listener, so a later call replaces the earlier one.
     */
    fun setAuthButtonEventListener(listener: AuthButtonEventListener) {
        authButtonEventListener = listener
    }

}
