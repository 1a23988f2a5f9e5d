/*
 * Holds one process-wide web view mode, NORMAL_MODE at start; init resets it, and the setter
 * stores any integer as given.
 */
package com.obnerel.lite.app.models

object WebViewMode {
	const val NORMAL_MODE = 0
	const val LIVE_CHAT_MODE = 1
	const val GAME_MODE = 2
	const val DIALOG_MODE = 3
	const val OTHER_MODE = 99

   private var webViewMode = NORMAL_MODE

	fun getWebViewMode(): Int = webViewMode
	fun setWebViewMode(mode: Int) { webViewMode = mode }

	fun init() {
		webViewMode = NORMAL_MODE
	}

}
