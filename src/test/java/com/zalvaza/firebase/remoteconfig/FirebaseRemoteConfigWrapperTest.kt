/*
 * Tests FirebaseRemoteConfigWrapper against a remote config that reads its values from the
 * properties file named by a system property. Each test writes that file, calls initialize and
 * fetch, and drains the main looper where fetch posts its result. It then checks the Unity
 * callbacks and configEntries.
 */
package com.zalvaza.firebase.remoteconfig

import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zalvaza.firebase.remoteconfig.unityproxy.UnityProxyListener
import com.zalvaza.proxyListener
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseRemoteConfigWrapperTest {
    private val calls = mutableListOf<String>()
    /**
     * Each test instance gets its own temporary template, deleted when the JVM exits; it stays
     * empty until a test writes it.
     */
    private val template = File.createTempFile("remote-config", ".properties").apply { deleteOnExit() }

    @Before
    fun start() {
        FirebaseRemoteConfigWrapper.unityProxyListener = proxyListener(UnityProxyListener::class.java) { calls += it }
        // Points the remote config at this test's template before any fetch runs.
        System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, template.path)
    }

    private fun entries() = FirebaseRemoteConfigWrapper.configEntries.associate { it.key to it.value }

    private fun fetch(): Map<String, String> {
        FirebaseRemoteConfigWrapper.fetch()
        shadowOf(Looper.getMainLooper()).idle()
        return entries()
    }

    @Test
    fun initializeReportsSuccess() {
        FirebaseRemoteConfigWrapper.initialize()
        assertEquals(listOf("InitializeSucceeded()"), calls)
    }

    @Test
    fun fetchFillsTheEntriesAndPostsSuccessOnTheCallersLooper() {
        template.writeText("max_lives=5\nwelcome_message=Hi\n")
        FirebaseRemoteConfigWrapper.initialize(0)
        FirebaseRemoteConfigWrapper.fetch()
        // The fetch result waits on the looper, so only InitializeSucceeded has arrived so far.
        assertEquals(listOf("InitializeSucceeded()"), calls)

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("InitializeSucceeded()", "FetchSucceeded()"), calls)
        assertEquals(mapOf("max_lives" to "5", "welcome_message" to "Hi"), entries())
    }

    @Test
    fun aFailedFetchPostsFailureAndKeepsTheEntries() {
        template.writeText("max_lives=5\n")
        FirebaseRemoteConfigWrapper.initialize(0)
        fetch()
        // Pointing the property at a path with no file makes the next fetch fail.
        System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, File(template.path + ".missing").path)

        assertEquals(mapOf("max_lives" to "5"), fetch())
        assertEquals("FetchFailed()", calls.last())
    }

    @Test
    fun fetchesWithinTheMinimumIntervalServeTheCachedValues() {
        template.writeText("max_lives=5\n")
        FirebaseRemoteConfigWrapper.initialize(0)
        fetch()
        template.writeText("max_lives=9\n")

        // Right after a fetch, a minimum interval of 300 makes the next fetch serve the cached 5
        // even though the file now says 9. Dropping the interval back to 0 lets the following
        // fetch read 9.
        FirebaseRemoteConfigWrapper.initialize(300)
        assertEquals(mapOf("max_lives" to "5"), fetch())
        FirebaseRemoteConfigWrapper.initialize(0)
        assertEquals(mapOf("max_lives" to "9"), fetch())
    }
}
