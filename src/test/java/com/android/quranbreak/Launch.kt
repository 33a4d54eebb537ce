/*
 * Drives the service through a scripted session in simulated time. The launch of MainActivity
 * yields the intent the service is built from. Each scripted app is then put in front, and the
 * main looper is advanced one second at a time. After every step, report() compares the
 * notification text with the last one seen.
 */
package com.android.quranbreak

import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager

/**
 * The start, with Robolectric as the phone: `mvn -q test -Dtest=Launch -Dscript=<file>`.
 * Lines `key=value` of the script go into quranbreak_prefs, then MainActivity is opened as the
 * launcher would, and each line `> <package> <seconds>` puts that app in front for that many
 * seconds. Prints each new notification text and each time MainActivity is brought forward.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Blank lines and lines starting with # are dropped before either kind of line is read.
        val lines = File(System.getProperty("script")).readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        val prefs = app.getSharedPreferences("quranbreak_prefs", Context.MODE_PRIVATE).edit()
        // Only the first = splits a line, so a value may itself contain =.
        for ((key, value) in lines.filter { !it.startsWith(">") }.map { it.split("=", limit = 2) }) {
            when {
                // The value's type is guessed from its text: "true" becomes a boolean, "60" an
                // int, anything else a string, so a numeric-looking string preference cannot be
                // set.
                value == "true" || value == "false" -> prefs.putBoolean(key, value.toBoolean())
                value.toIntOrNull() != null -> prefs.putInt(key, value.toInt())
                else -> prefs.putString(key, value)
            }
        }
        // commit() writes synchronously, so the service sees these values when it starts.
        prefs.commit()
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val toFront = { pkg: String ->
            usage.addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND)
        }
        var second = 0
        var shown: CharSequence? = null
        // Reading nextStartedActivity consumes the recorded start. When the service has brought
        // MainActivity forward, putting this app's package in front mimics the user landing in it.
        val report = {
            val text = notifications.getNotification(2025)?.extras?.getCharSequence(Notification.EXTRA_TEXT)
            if (text != shown) println("[${second}s] $text")
            shown = text
            if (shadowOf(app).nextStartedActivity != null) {
                println("[${second}s] MainActivity brought forward")
                toFront(app.packageName)
            }
        }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The service is built from the intent MainActivity actually started, so the launch path
        // is exercised rather than bypassed.
        val service = Robolectric.buildService(TrackerService::class.java, shadowOf(app).nextStartedService).create()
        report()
        service.startCommand(0, 1)
        report()
        // Lines of the form "> <package> <seconds>" are split on whitespace; the seconds field
        // must parse as an integer.
        for ((pkg, seconds) in lines.filter { it.startsWith(">") }.map { it.drop(1).trim().split(Regex("\\s+")) }) {
            toFront(pkg)
            repeat(seconds.toInt()) {
                second++
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                report()
            }
        }
        service.destroy()
        // Prints null if no wake lock was ever created.
        println("[${second}s] service stopped; wake lock held: ${ShadowPowerManager.getLatestWakeLock()?.isHeld}")
    }
}
