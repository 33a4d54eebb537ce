/*
 * Keeps one shared channel in object state, so prepare() must run before create(), whose !! throws
 * a NullPointerException if it has not.
 */
package app.bridge

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * Notification channel that TrackerService posts to: prepare() builds it, create() hands it over
 * for NotificationManager.createNotificationChannel. Low importance, as the text changes every
 * second.
 */
object TrackerChannel {
    private var channel: NotificationChannel? = null

    fun prepare() {
        // Each call replaces the stored channel with a fresh one under the same id.
        channel = NotificationChannel("quranbreak_tracker", "Quran Break", NotificationManager.IMPORTANCE_LOW)
    }

    fun create(): NotificationChannel = channel!!
}
