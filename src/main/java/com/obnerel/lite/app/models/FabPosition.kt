/*
 * Integer codes for two placement choices: center-left and center-right.
 */
package com.obnerel.lite.app.models

object FabPosition {
    const val CENTER_LEFT: Int = 1
    const val CENTER_RIGHT: Int = 2
}
