// Replacement for the Firebase Remote Config client and its server (Firebase is not served here).
// The server's template is the properties file named by the system property
// "firebase.remoteconfig.template". Tasks complete on the main looper, as the real client's do.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.FileReader
import java.util.Properties

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString() = value
}

class FirebaseRemoteConfig private constructor() {
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var fetched: Properties? = null
    private var fetchedAtMillis = 0L

    var all: Map<String, FirebaseRemoteConfigValue> = emptyMap()
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Reads the template unless the last fetch is younger than the minimum interval, then activates. */
    fun fetchAndActivate(): Task<Boolean> = try {
        val now = System.currentTimeMillis()
        if (fetched == null || now - fetchedAtMillis >= settings.minimumFetchIntervalInSeconds * 1000) {
            fetched = Properties().apply { FileReader(System.getProperty(TEMPLATE_PROPERTY)).use { load(it) } }
            fetchedAtMillis = now
        }
        val values = fetched!!
        all = values.stringPropertyNames().associateWith { FirebaseRemoteConfigValue(values.getProperty(it)) }
        Tasks.forResult(true)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        const val TEMPLATE_PROPERTY = "firebase.remoteconfig.template"
        private val defaultInstance = FirebaseRemoteConfig()

        fun getInstance() = defaultInstance
    }
}
