package com.obnerel.lite.app.components

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The loading spinner of the main screen and the dialog; callers only show and hide it.
 */
class LoadingIndicator(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    init {
        isIndeterminate = true
    }
}
