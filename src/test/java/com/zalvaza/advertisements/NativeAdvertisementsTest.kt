/*
 * Tests that determineAdvertisingInfo reports the device's advertising id to Unity through exactly
 * one onAdvertisingIdentifierStatusReceived call. Under plain Robolectric, Play services is
 * missing, so the expected report has an empty id, an error naming
 * GooglePlayServicesNotAvailableException and false. When AdvertisingIdClient is shadowed, the
 * report carries the shadow's id, an empty error and its limit flag.
 */
package com.zalvaza.advertisements

import android.content.Context
import com.boombit.MainActivity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.zalvaza.advertisements.unityproxy.UnityProxyListener
import com.zalvaza.proxyListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class NativeAdvertisementsTest {
    private val received = mutableListOf<String>()

    @Before
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Each callback is collected as text. For example, the arguments ("ad-id-1", "", true)
        // become onAdvertisingIdentifierStatusReceived(ad-id-1, , true).
        NativeAdvertisements.unityProxyListener = proxyListener(UnityProxyListener::class.java) { received += it }
    }

    @Test
    fun withoutPlayServicesTheErrorIsReported() {
        NativeAdvertisements.determineAdvertisingInfo()
        assertEquals(listOf("onAdvertisingIdentifierStatusReceived(, com.google.android.gms.common.GooglePlayServicesNotAvailableException, false)"), received)
    }

    @Test
    @Config(shadows = [ShadowAdvertisingIdClient::class], instrumentedPackages = ["com.google.android.gms.ads.identifier"])
    fun theDevicesAnswerIsReported() {
        NativeAdvertisements.determineAdvertisingInfo()
        assertEquals(listOf("onAdvertisingIdentifierStatusReceived(ad-id-1, , true)"), received)
    }

    /** The device's answer, as Google Play services would give it. */
    @Implements(AdvertisingIdClient::class)
    class ShadowAdvertisingIdClient {
        companion object {
            @JvmStatic
            @Implementation
            fun getAdvertisingIdInfo(context: Context) = AdvertisingIdClient.Info("ad-id-1", true)
        }
    }
}
