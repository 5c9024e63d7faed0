/*
 * Robolectric tests of UnityApi run against a set-up MainActivity. They check which activity
 * UnityApi sees, that pausing and resuming reach the player as log lines under the tag "Unity",
 * that errors are logged when no player can be found, and that sendMessage reaches the engine's
 * log.
 */
package com.zalvaza

import android.app.Activity
import com.boombit.MainActivity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UnityApiTest {
    /**
     * The first test expects this activity to be the one UnityApi reports as current.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun currentActivityIsTheRunningMainActivity() {
        assertSame(activity, UnityApi.getCurrentActivity())
    }

    @Test
    fun pauseAndResumeReachThePlayer() {
        UnityApi.pause(true)
        UnityApi.pause(false)
        // takeLast(2) looks only at the two newest "Unity" log lines.
        assertEquals(listOf("pause", "resume"), logs("Unity").takeLast(2))
    }

    @Test
    fun pauseWithoutAPlayerLogsTheErrorAndCallsNothing() {
        // A plain Activity is expected to be refused by its class. Next comes a MainActivity that
        // was built but never set up, so onCreate has not run and its player is null.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).get()
        UnityApi.pause(true)
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity::class.java).get()
        UnityApi.pause(false)

        val errors = logs(UnityApi.TAG)
        assertEquals(2, errors.size)
        assertTrue(errors[0], errors[0].contains("not of class com.boombit.MainActivity"))
        assertTrue(errors[1], errors[1].contains("Unity Player is inaccessible"))
        // Neither call may reach the player, so no pause or resume line appears.
        assertEquals(emptyList<String>(), logs("Unity").filter { it == "pause" || it == "resume" })
    }

    @Test
    fun sendMessageReachesTheEngine() {
        UnityApi.sendMessage("Store", "OnPurchase", "coins_100")
        assertEquals("UnitySendMessage Store.OnPurchase(coins_100)", logs("Unity").last())
    }
}
