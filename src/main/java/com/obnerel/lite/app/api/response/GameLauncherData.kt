/*
 * Response holding a game URL, read from the JSON key gameUrl.
 */
package com.obnerel.lite.app.api.response

import com.google.gson.annotations.SerializedName

class GameLauncherData(@SerializedName("gameUrl") var gameUrl: String)
