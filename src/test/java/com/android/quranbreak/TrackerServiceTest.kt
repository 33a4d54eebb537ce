package com.android.quranbreak

import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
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

    private fun lockOn(apps: String = "com.example.video") = prefs.edit()
        .putBoolean("isLockEnabled", true).putString("selectedAppsCsv", apps)
        .putInt("waktuPemberhentian", 1).putInt("waktuAlquran", 1)

    /** Opens MainActivity as the launcher does and starts the service it asks for. */
    private fun open(): ServiceController<TrackerService> {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = shadowOf(app).nextStartedService
        assertEquals(TrackerService::class.java.name, intent.component?.className)
        return Robolectric.buildService(TrackerService::class.java, intent).create().startCommand(0, 1)
    }

    private fun front(pkg: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND)

    private fun seconds(n: Int) = repeat(n) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }

    private fun text() = shadowOf(notifications).getNotification(2025).extras
        .getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun openingTheAppStartsTheForegroundServiceAndDestroyReleasesTheWakeLock() {
        lockOn().commit()
        val service = open()
        assertNotNull(notifications.getNotificationChannel("quranbreak_tracker"))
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
        lockOn("").commit()
        seconds(1)
        assertEquals("Tidak ada aplikasi yang dipilih", text())
    }
}
