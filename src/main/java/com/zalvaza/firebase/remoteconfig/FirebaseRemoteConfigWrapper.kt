/*
 * Wraps Firebase Remote Config. initialize sets the fetch interval and clears the cache. fetch
 * activates fresh values, copies each one into configEntries as a string and then signals
 * unityProxyListener, which callers set beforehand.
 */
package com.zalvaza.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalvaza.firebase.remoteconfig.serialization.ConfigEntry
import com.zalvaza.firebase.remoteconfig.unityproxy.UnityProxyListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

object FirebaseRemoteConfigWrapper {
    const val TAG = "FirebaseRemoteConfig"
    /**
     * The interval is in seconds, so a fetch within 300 s of the previous one returns cached
     * values.
     */
    private const val defaultMinimumFetchInterval = 300L

    @JvmStatic
    val instance = this

    var unityProxyListener: UnityProxyListener? = null

    val configEntries = ArrayList<ConfigEntry>()

    @JvmOverloads
    fun initialize(minimumFetchInterval: Long = defaultMinimumFetchInterval) {
        Log.i(TAG, "initialize minimumFetchInterval=$minimumFetchInterval")
        configEntries.clear()
        Firebase.remoteConfig.setConfigSettingsAsync(
            remoteConfigSettings {
                this.minimumFetchIntervalInSeconds = minimumFetchInterval
            }
        )
        // Reported right away, because the settings task is not awaited.
        unityProxyListener?.InitializeSucceeded()
    }

    /**
     * Must be called from a thread with a Looper; otherwise the !! throws before any fetch starts.
     */
    fun fetch() {
        Log.i(TAG, "fetch")

        // Results are posted back to the looper of the calling thread
        val handler = Handler(Looper.myLooper()!!)
        Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            Log.i(TAG, "Firebase.remoteConfig.fetchAndActivate() task.isSuccessful=${task.isSuccessful}")
            when {
                task.isSuccessful -> {
                    // The entries are replaced before FetchSucceeded is posted, so the listener
                    // sees the new values; on failure the old entries stay.
                    configEntries.clear()
                    Firebase.remoteConfig.all.forEach {
                        configEntries.add(ConfigEntry(it.key, it.value.asString()))
                    }
                    handler.post {
                        unityProxyListener?.FetchSucceeded()
                    }
                }
                else -> {
                    handler.post {
                        unityProxyListener?.FetchFailed()
                    }
                }
            }
        }
    }
}
