/*
 * Pairs an icon string with the click listener that option runs when tapped.
 */
package com.obnerel.lite.app.models

import android.view.View

class FabOptionData(
    icon: String,
    onClickListener: View.OnClickListener
) {
    var icon: String
    var onClickListener: View.OnClickListener

    init {
        this.icon = icon
        this.onClickListener = onClickListener
    }
}
