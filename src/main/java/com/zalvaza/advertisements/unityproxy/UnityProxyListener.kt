package com.zalvaza.advertisements.unityproxy

/**
 * Implemented on Unity's side. An empty error marks success.
 */
interface UnityProxyListener {
    fun onAdvertisingIdentifierStatusReceived(advertisingId: String?, error: String, isLimitAdTrackingEnabled: Boolean)
}
