/*
 * Checks the tracker service end to end under Robolectric. Each test writes preferences, opens
 * MainActivity to start the service, and puts an app in front through fake usage events. It then
 * advances the main looper in one-second steps and reads the ongoing notification's text and the
 * saved counters. Timing depends on simulated looper time, except for the limit on bringing
 * MainActivity forward, which uses wall time.
 */
package com.android.quranbreak

import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TrackerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences = app.getSharedPreferences("quranbreak_prefs", Context.MODE_PRIVATE)
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Returns an uncommitted editor so tests can chain further keys before commit(); an empty apps
     * string selects no app.
     */
    private fun lockOn(apps: String = "com.example.video") = prefs.edit()
        .putBoolean("isLockEnabled", true).putString("selectedAppsCsv", apps)
        .putInt("waktuPemberhentian", 1).putInt("waktuAlquran", 1)

    /** Opens MainActivity as the launcher does and starts the service it asks for. */
    private fun open(): ServiceController<TrackerService> {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = shadowOf(app).nextStartedService
        assertEquals(TrackerService::class.java.name, intent.component?.className)
        // create() followed by startCommand(0, 1) follows the order in which the system drives a
        // started service.
        return Robolectric.buildService(TrackerService::class.java, intent).create().startCommand(0, 1)
    }

    private fun front(pkg: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND)

    /**
     * Takes n separate one-second steps rather than one n-second idle, so each per-second task
     * runs and reschedules before the next.
     */
    private fun seconds(n: Int) = repeat(n) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }

    /** Minutes since midnight, [offset] minutes from now. */
    private fun minute(offset: Int) = Calendar.getInstance()
        .let { Math.floorMod(it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) + offset, 1440) }

    /**
     * Builds a one-element JSON array; days is spliced in raw, so it must start with a comma, as
     * in ,"days":[3]. For example, start 1439 gives startHour 23 and startMinute 59.
     */
    private fun range(start: Int, end: Int, days: String = "") =
        """[{"startHour":${start / 60},"startMinute":${start % 60},"endHour":${end / 60},"endMinute":${end % 60}$days}]"""

    /**
     * Notification id 2025 must already be posted, or the chained calls throw.
     */
    private fun text() = shadowOf(notifications).getNotification(2025).extras
        .getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun openingTheAppStartsTheForegroundServiceAndDestroyReleasesTheWakeLock() {
        lockOn().commit()
        val service = open()
        assertNotNull(notifications.getNotificationChannel("quranbreak_tracker"))
        // The ongoing flag means the user cannot swipe the notification away.
        assertTrue(shadowOf(notifications).getNotification(2025).flags and Notification.FLAG_ONGOING_EVENT != 0)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        service.destroy()
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun monitoringOffOrNoSelectedAppsIsShown() {
        prefs.edit().putBoolean("isLockEnabled", false).commit()
        open()
        assertEquals("Pemantauan tidak aktif", text())
        // The lock is now on but no app is selected; the next second lets the service read the
        // changed preferences.
        lockOn("").commit()
        seconds(1)
        assertEquals("Tidak ada aplikasi yang dipilih", text())
    }

    @Test
    fun usageCountsDownEachSecondAndResumesAfterLeaving() {
        lockOn().commit()
        front("com.example.video")
        open()
        seconds(3)
        assertEquals("Sisa waktu aplikasi: 00:56", text())
        assertEquals(1, prefs.getInt("usageRemaining", -1)) // 56 s rounds up to a minute
        front("com.example.notes")
        seconds(5)
        front("com.example.video")
        seconds(1)
        assertEquals("Sisa waktu aplikasi: 00:55", text())
    }

    @Test
    fun usedUpBudgetOwesReadingAndBringsTheAppForward() {
        lockOn().commit()
        front("com.example.video")
        open()
        // By this point the budget is spent and one minute of reading is owed, so the service asks
        // for MainActivity.
        seconds(59)
        assertEquals(1, prefs.getInt("quranTimeRemaining", 0))
        assertEquals(0, prefs.getInt("usageRemaining", -1))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        Thread.sleep(1600) // MainActivity is brought forward at most once per 1500 ms of wall time
        seconds(1)
        assertEquals("Wajib buka Quran Break: 1 menit", text())
        // A second start shows the request repeats while reading is still owed.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun readingInTheAppRestoresTheBudget() {
        // The single saved second is used up during start-up, so reading is already owed before
        // any looper time passes.
        lockOn().putInt("usageRemaining", 1).putInt("usageSecondsLeft", 1).commit()
        front("com.example.video")
        open()
        assertEquals(1, prefs.getInt("quranTimeRemaining", 0))
        // Having this app's own package in front is what counts as reading.
        front(app.packageName)
        seconds(1)
        assertEquals("Baca Quran: 00:59 tersisa", text())
        // After a full minute of reading, the budget returns to one minute and nothing more is
        // owed.
        seconds(59)
        assertEquals(1, prefs.getInt("usageRemaining", -1))
        assertEquals(0, prefs.getInt("quranTimeRemaining", -1))
        seconds(1)
        assertEquals("Anda sudah dapat menggunakan aplikasi", text())
        front("com.example.video")
        seconds(1)
        // The restored budget counts down again from a fresh minute.
        assertEquals("Sisa waktu aplikasi: 00:59", text())
    }

    @Test
    fun blockingWindowBlocksTheAppAndHoldsItsSeconds() {
        // The window began a minute ago and ends in five, so the current time lies inside it, even
        // across midnight.
        val (start, end) = minute(-1) to minute(5)
        lockOn().putBoolean("timeBlockingEnabled", true).putString("timeBlockingRanges", range(start, end)).commit()
        front("com.example.video")
        open()
        seconds(2)
        // Hours and minutes are zero-padded, so 1439 appears as 23:59.
        val label = String.format("%02d:%02d - %02d:%02d", start / 60, start % 60, end / 60, end % 60)
        assertEquals("Aplikasi diblokir: $label", text())
        // Seconds are not spent while the app is blocked, so the counter keeps its full 60.
        assertEquals(60, prefs.getInt("usageSecondsLeft", -1))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun blockingRangesWrapPastMidnightAndFollowTheDays() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); today % 7 + 1 is tomorrow, wrapping 7
        // to 1.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        lockOn().putBoolean("timeBlockingEnabled", true).commit()
        front("com.example.video")
        open()
        val cases = listOf(
            range(minute(-1), minute(-2)) to true, // overnight, like 22:00-06:00 at 23:30
            range(minute(2), minute(-2)) to false, // overnight, now outside it
            range(minute(-1), minute(5), ",\"days\":[$today]") to true,
            range(minute(-1), minute(5), ",\"days\":[${today % 7 + 1}]") to false,
            "not json" to false,
        )
        // Each case gets one second for the service to re-read the ranges. The JSON is the
        // assertion message, so a failure names its case, and unparseable text is expected not to
        // block.
        for ((json, blocked) in cases) {
            prefs.edit().putString("timeBlockingRanges", json).commit()
            seconds(1)
            assertEquals(json, blocked, text().startsWith("Aplikasi diblokir"))
        }
    }

    @Test
    fun restartResumesFromTheSavedSeconds() {
        // With 61 saved seconds, the tick at start-up leaves 60, so the service resumes from the
        // seconds rather than from the minute count.
        lockOn().putInt("waktuPemberhentian", 2).putInt("usageRemaining", 2).putInt("usageSecondsLeft", 61).commit()
        front("com.example.video")
        open()
        assertEquals("Sisa waktu aplikasi: 01:00", text())
        assertEquals(1, prefs.getInt("usageRemaining", -1)) // exactly one minute stays one
    }
}
