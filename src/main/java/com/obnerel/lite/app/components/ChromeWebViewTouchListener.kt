package com.obnerel.lite.app.components

import android.view.MotionEvent
import android.view.View

/**
 * Touching the popup web view closes the FAB menu; the touch still goes on to the web view.
 */
class ChromeWebViewTouchListener(private val fab: FAB) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        fab.hideMenu()
        return false
    }
}
