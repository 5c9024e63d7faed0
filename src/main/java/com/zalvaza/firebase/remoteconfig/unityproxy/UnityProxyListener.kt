package com.zalvaza.firebase.remoteconfig.unityproxy

/**
 * Implemented on Unity's side.
 */
interface UnityProxyListener {
    fun InitializeSucceeded()
    fun FetchSucceeded()
    fun FetchFailed()
}
