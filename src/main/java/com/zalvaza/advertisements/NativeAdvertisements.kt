/*
 * Looks up the device's advertising ID and reports it to a listener. The method blocks its caller
 * inside runBlocking and runs the lookup on the IO dispatcher. It then hands the result back to
 * the runBlocking event loop, so the listener is called on the caller's thread before the method
 * returns. Set unityProxyListener first: if it is null, the lookup still runs but nothing is
 * reported.
 */
package com.zalvaza.advertisements

import android.util.Log
import com.zalvaza.advertisements.unityproxy.UnityProxyListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object NativeAdvertisements {
    val TAG = "NativeAdvertisements"

    @JvmStatic
    val instance = this

    var unityProxyListener: UnityProxyListener? = null

    fun determineAdvertisingInfo() {
        Log.i(TAG, "determineAdvertisingInfo")
        runBlocking {
            val coroutineScope = this
            val applicationContext = UnityPlayer.currentActivity.applicationContext

            // getAdvertisingIdInfo must not run on the main thread, so it runs on the IO
            // dispatcher while runBlocking waits for this child.
            coroutineScope.launch(Dispatchers.IO) {
                var advertisingIdClientInfo: AdvertisingIdClient.Info? = null
                // Stays empty on success; otherwise it holds the reason, which becomes the
                // listener's second argument.
                var exceptionMessage = ""

                when {
                    applicationContext == null -> {
                        exceptionMessage = "ApplicationContext is null"
                    }
                    else -> {
                        try {
                            advertisingIdClientInfo =
                                AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
                            if (advertisingIdClientInfo == null) {
                                exceptionMessage = "AdvertisingIdClient.Info is null"
                            }
                        } catch (e: Exception) {
                            exceptionMessage = e.toString()
                        }
                    }
                }

                // Report the result back on the calling scope
                coroutineScope.launch {
                    // This child has no dispatcher, so it runs on the runBlocking event loop,
                    // which is the thread that called determineAdvertisingInfo.
                    when {
                        advertisingIdClientInfo != null -> {
                            Log.i(
                                TAG,
                                "AdvertisingIdClient Id=${advertisingIdClientInfo.id}, isLimitAdTrackingEnabled=${advertisingIdClientInfo.isLimitAdTrackingEnabled}"
                            )
                            unityProxyListener?.onAdvertisingIdentifierStatusReceived(
                                advertisingIdClientInfo.id,
                                "",
                                advertisingIdClientInfo.isLimitAdTrackingEnabled
                            )
                        }
                        else -> {
                            Log.e(TAG, "AdvertisingIdClient Exception: $exceptionMessage")
                            // A failure reports an empty ID, the message and false, e.g. ("",
                            // "ApplicationContext is null", false).
                            unityProxyListener?.onAdvertisingIdentifierStatusReceived(
                                "",
                                exceptionMessage,
                                false
                            )
                        }
                    }
                }
            }
        }
    }
}
