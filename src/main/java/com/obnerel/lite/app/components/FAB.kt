package com.obnerel.lite.app.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.obnerel.lite.app.models.FabOptionData
import com.obnerel.lite.app.models.FabPosition
import com.obnerel.lite.app.utils.FabUtils

/**
 * The game-mode floating menu. It sits at the centre of the left or right screen edge; its own
 * button opens and closes the options, which spread out from the edge in layers (FabUtils).
 * Options are laid out once and only shown or hidden, so the view keeps its size.
 */
class FAB(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val buttonSize = dp(48)
    private val gap = dp(8)

    private val mainButton = ImageButton(context)
    private val fabOptions = mutableListOf<ImageView>()
    private var menuOpen = false

    private var position = FabPosition.CENTER_RIGHT
    private var screenWidth = 0
    private var screenHeight = 0

    init {
        mainButton.setImageResource(android.R.drawable.ic_menu_more)
        mainButton.setOnClickListener {
            if (menuOpen) hideMenu() else showMenu()
        }
        addView(mainButton, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP or Gravity.LEFT))
        getScreenDimensions()
    }

    fun hideMenu() {
        fabOptions.forEach { it.visibility = View.INVISIBLE }
        menuOpen = false
    }

    private fun showMenu() {
        fabOptions.forEach { it.visibility = View.VISIBLE }
        menuOpen = true
    }

    /** Reads the current screen size and puts the FAB back at its edge (e.g. after a rotation). */
    fun getScreenDimensions() {
        val metrics = resources.displayMetrics
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
        placeFab()
    }

    /** position: FabPosition.CENTER_LEFT or CENTER_RIGHT. */
    fun initializeFabPosition(position: Int) {
        this.position = position
        layoutButtons()
        placeFab()
    }

    fun setupFabOptions(options: Array<FabOptionData>) {
        fabOptions.forEach { removeView(it) }
        fabOptions.clear()
        for (option in options) {
            // "@drawable/icon_deposit" -> icon_deposit
            val name = option.icon.substringAfterLast("/")
            val optionView = ImageButton(context)
            optionView.setImageResource(resources.getIdentifier(name, "drawable", context.packageName))
            optionView.scaleType = ImageView.ScaleType.FIT_CENTER
            optionView.setOnClickListener(option.onClickListener)
            optionView.visibility = View.INVISIBLE
            fabOptions.add(optionView)
            addView(optionView, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP or Gravity.LEFT))
        }
        menuOpen = false
        layoutButtons()
        placeFab()
    }

    // Width and height of the FAB with its options laid out.
    private fun fabWidth(): Int = buttonSize + FabUtils.getMaxLayer(fabOptions.size) * (buttonSize + gap)
    private fun fabHeight(): Int =
        if (fabOptions.isNotEmpty()) fabOptions.size * (buttonSize + gap) - gap else buttonSize

    // Lays the buttons out inside the FAB: options top to bottom, the farther a layer, the
    // farther from the edge; the main button at the edge, centred.
    private fun layoutButtons() {
        val fabWidth = fabWidth()
        val onRight = position == FabPosition.CENTER_RIGHT
        for ((index, optionView) in fabOptions.withIndex()) {
            val offset = FabUtils.getLayerNumber(fabOptions, optionView) * (buttonSize + gap)
            val params = optionView.layoutParams as FrameLayout.LayoutParams
            params.leftMargin = if (onRight) fabWidth - buttonSize - offset else offset
            params.topMargin = index * (buttonSize + gap)
            optionView.layoutParams = params
        }
        val mainParams = mainButton.layoutParams as FrameLayout.LayoutParams
        mainParams.leftMargin = if (onRight) fabWidth - buttonSize else 0
        mainParams.topMargin = (fabHeight() - buttonSize) / 2
        mainButton.layoutParams = mainParams
    }

    // Puts the FAB at the centre of its screen edge.
    private fun placeFab() {
        x = if (position == FabPosition.CENTER_RIGHT) (screenWidth - fabWidth()).toFloat() else 0f
        y = ((screenHeight - fabHeight()) / 2).toFloat()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
