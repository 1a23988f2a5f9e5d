/*
 * Assigns each floating button a layer number so that buttons at mirrored positions from the two
 * ends of the list share a number.
 */
package com.obnerel.lite.app.utils

import android.widget.ImageView
import kotlin.math.ceil

object FabUtils {
    fun getLayerNumber(list: List<ImageView>, item: ImageView): Int {
        val numberOfFab = list.size
        val mediumIndex = ceil(numberOfFab.toDouble() / 2).toInt()
        val fabIndex = list.indexOf(item)

        val revFabViewList = list.subList(mediumIndex, numberOfFab).reversed()

        // For five buttons the middle index is 3, so indices 0 to 2 get layers 1 to 3, index 4
        // gets 1 and index 3 gets 2.
        return if (fabIndex >= mediumIndex) {
            revFabViewList.indexOf(item) + 1
        } else {
            fabIndex + 1
        }
    }

    fun getMaxLayer(listSize: Int) : Int {
        return ceil(listSize.toDouble() / 2).toInt()
    }
}
