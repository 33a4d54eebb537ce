/*
 * A foreground service that, on every tick, finds the app in the foreground through usage stats
 * and counts down a seconds allowance while one of the apps listed in shared preferences is in
 * front. When the allowance reaches zero, it demands a Quran-reading period, which counts down
 * only while this app is in front. The state is split between fields (the seconds counters and the
 * tracked package) and "quranbreak_prefs" keys such as usageSecondsLeft, usageRemaining and
 * quranTimeRemaining, which monitorUsage reads and rewrites on each tick. onCreate goes foreground
 * and runs one check after a second, onStartCommand starts the one-second loop once and resets the
 * counters, and onDestroy stops it. Time ranges stored as JSON pause the countdown and push the
 * user to the main screen, whose launches are throttled to one per 1.5 s.
 */
package com.android.quranbreak

import app.bridge.TrackerChannel

import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.json.JSONArray

class TrackerService : Service() {
    /**
     * Guards against starting a second tick loop when onStartCommand is called again; onDestroy
     * clears it so a runnable that is already running does not repost itself.
     */
    private var running = false
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Quran seconds counter; -1 means it is not yet seeded, and monitorUsage seeds it lazily from
     * the quranTimeRemaining minutes.
     */
    private var quranSecondsLeft: Int = -1
    private var usageSecondsLeft: Int = -1  // sisa waktu aplikasi (detik), -1 = belum dihitung
    private var usageSecondsStart: Int = -1 // total waktu awal sesi aplikasi. Apabila <=0, akan dihitung dari SharedPreferences
    /**
     * Time of the last activity launch, read by openMainActivity to throttle repeated launches.
     */
    private var lastLaunchMillis: Long = 0
    /**
     * The monitored package seen on the previous tick; when it leaves the foreground with seconds
     * still left, those seconds are written back so the next visit resumes from them.
     */
    private var trackedPackage: String? = null
    /**
     * Both handlers post to the main looper, so monitorUsage always runs on the main thread;
     * keeping them separate lets onDestroy cancel the startup check and the loop independently.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())
    private val startupHandler = Handler(Looper.getMainLooper())

    companion object {
        const val DEFAULT_MODE = 0
    }

    /**
     * Returns no binder, so the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each call releases the stored lock and creates a new one that expires by itself after 10
     * minutes (600000 ms).
     */
    private fun acquireWakeLock() {
        // Failures are swallowed and can leave wakeLock null or not held; the tick loop checks
        // isHeld and calls this again on its next run.
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "QuranBreak::TrackerService"
            )
            wakeLock?.acquire(10 * 60 * 1000L) // 10 menit
        } catch (_: Exception) { 
        }
    }

    /**
     * Shared by startForeground and showNotification. setOnlyAlertOnce keeps the updates, which
     * come about once a second, from alerting again.
     */
    private fun buildNotification(text: String): android.app.Notification {
        return NotificationCompat.Builder(this, "quranbreak_tracker")
            .setContentTitle("Quran Break")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun showNotification(text: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same id, 2025, as startForeground, so each update replaces the foreground
        // notification instead of adding a second one.
        nm.notify(2025, buildNotification(text))
    }

    
    /**
     * Runs one tick: it reads the settings, adjusts the app-usage countdown for the foreground
     * package, possibly starts or advances the Quran period, and then publishes one status line.
     * The first matching branch of the closing when decides both the text and whether the main
     * activity is opened.
     */
    private fun monitorUsage() {
            val prefs = getSharedPreferences("quranbreak_prefs", MODE_PRIVATE)
            val isLockEnabled = prefs.getBoolean("isLockEnabled", false)
            // When locking is off, the counters are cleared but the stored preference values are
            // left untouched.
            if (!isLockEnabled) {
                showNotification("Pemantauan tidak aktif")
                quranSecondsLeft = -1
                usageSecondsLeft = -1
                return
            }
            val selectedApps = prefs.getString("selectedAppsCsv", "") ?: ""
            // An empty selection returns before any counter changes, so the fields keep their
            // values.
            if (selectedApps.isEmpty()) {
                showNotification("Tidak ada aplikasi yang dipilih")
                return
            }
            // Parses the comma list, so " a, b,,c" gives {a, b, c}.
            val monitoredApps = selectedApps.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            // The minutes fall back to the configured allowance, waktuPemberhentian, and then to
            // 5.
            val usageRemaining = prefs.getInt("usageRemaining", prefs.getInt("waktuPemberhentian", 5))
            val quranTimeRemaining = prefs.getInt("quranTimeRemaining", 0)
            // Seeds the seconds counter once per session from the saved seconds, else from the
            // minutes, for example 5 minutes gives 300 seconds.
            if (usageSecondsStart <= 0 && usageRemaining > 0) {
                usageSecondsStart = prefs.getInt("usageSecondsLeft", usageRemaining * 60)
                usageSecondsLeft = usageSecondsStart
                prefs.edit().putInt("usageSecondsLeft", usageSecondsLeft).apply()
            }
            // A null foreground package counts as not monitored.
            val foregroundPackage = getForegroundPackage()
            val inMonitored = foregroundPackage != null && monitoredApps.contains(foregroundPackage)
            if (inMonitored) {
                // While a monitored app is in front, the persisted seconds override the field.
                // After an expiry has removed the key, usageRemaining is already 0, so no reseed
                // happens here.
                val persistedSeconds = prefs.getInt("usageSecondsLeft", -1)
                if (persistedSeconds > 0) {
                    usageSecondsLeft = persistedSeconds
                    usageSecondsStart = persistedSeconds
                } else if (usageRemaining > 0) {
                    usageSecondsStart = usageRemaining * 60
                    usageSecondsLeft = usageSecondsStart
                    prefs.edit().putInt("usageSecondsLeft", usageSecondsLeft).apply()
                }
            }
            if (inMonitored) {
                trackedPackage = foregroundPackage
            } else {
                // Leaving the monitored app saves the remaining seconds, so the countdown resumes
                // from them later.
                if (trackedPackage != null && usageSecondsLeft > 0) {
                    prefs.edit().putInt("usageSecondsLeft", usageSecondsLeft).apply()
                }
                trackedPackage = null
            }
            // Inside a blocking window, the usage countdown is paused for monitored apps.
            val timeBlocked = isTimeBlockingActive() && inMonitored
            if (inMonitored && !timeBlocked) {
                if (usageSecondsLeft > 0) {
                    // One second is taken per tick and persisted. The minutes mirror uses ceiling
                    // division: 61 s gives 2, 60 s gives 1 and 0 s gives 0.
                    usageSecondsLeft -= 1
                    usageSecondsStart = usageSecondsLeft
                    prefs.edit().putInt("usageSecondsLeft", usageSecondsLeft).apply()
                    val sisaMenit = kotlin.math.ceil(usageSecondsLeft / 60.0).toInt().coerceAtLeast(0)
                    if (prefs.getInt("usageRemaining", 0) != sisaMenit) {
                        prefs.edit().putInt("usageRemaining", sisaMenit).apply()
                    }
                    // On expiry, the Quran period is set to waktuAlquran minutes (3 by default, so
                    // quranSecondsLeft becomes 180), the session seconds are cleared and the main
                    // screen is opened.
                    if (usageSecondsLeft == 0) {
                        val quranWajib = prefs.getInt("waktuAlquran", 3)
                        prefs.edit().putInt("quranTimeRemaining", quranWajib).apply()
                        quranSecondsLeft = quranWajib * 60
                        usageSecondsLeft = -1
                        trackedPackage = null
                        prefs.edit().remove("usageSecondsLeft").apply()
                        openMainActivity()
                    }
                } else {
                    // Reseeds a fresh session from the minutes when the seconds have run out but
                    // minutes remain.
                    if (usageRemaining > 0 && usageSecondsLeft <= 0) {
                        usageSecondsLeft = usageRemaining * 60
                        usageSecondsStart = usageSecondsLeft
                        prefs.edit().putInt("usageSecondsLeft", usageSecondsLeft).apply()
                    }
                }
            }
            val isOwnApp = foregroundPackage == packageName
            // Branch order matters: while a Quran period is pending and a blocking window is
            // active, this app shows the window label, and the Quran countdown branch is reached
            // only outside blocking windows.
            val msg = when {
                quranTimeRemaining > 0 && isOwnApp && isTimeBlockingActive() -> {
                    "Baca Quran: ${getBlockingWindowLabel()}"
                }
                isOwnApp && !isTimeBlockingActive() && quranTimeRemaining <= 0 -> {
                    "Anda sudah dapat menggunakan aplikasi"
                }
                // A monitored app in front while Quran time is owed triggers a launch on every
                // tick, limited only by the throttle in openMainActivity.
                quranTimeRemaining > 0 && !isOwnApp && inMonitored -> {
                    openMainActivity()
                    if (isTimeBlockingActive()) {
                        "Wajib buka Quran Break: ${getBlockingWindowLabel()}"
                    } else {
                        "Wajib buka Quran Break: ${quranTimeRemaining} menit"
                    }
                }
                // Counts the Quran period down: 3 minutes seeds 180 s, the first tick leaves 179,
                // which shows "02:59" and still stores 3 minutes.
                quranTimeRemaining > 0 && isOwnApp -> {
                    if (quranSecondsLeft < 0) {
                        quranSecondsLeft = quranTimeRemaining * 60
                    }
                    if (quranSecondsLeft > 0) quranSecondsLeft--
                    val sisaAlquranMenit = kotlin.math.ceil(quranSecondsLeft / 60.0).toInt().coerceAtLeast(0)
                    if (prefs.getInt("quranTimeRemaining", 0) != sisaAlquranMenit) {
                        prefs.edit().putInt("quranTimeRemaining", sisaAlquranMenit).apply()
                    }
                    // When the rounded minutes reach 0, the app allowance is restored to
                    // waktuPemberhentian and all session counters return to their unseeded state.
                    if (sisaAlquranMenit == 0) {
                        val usageReset = prefs.getInt("waktuPemberhentian", 5)
                        prefs.edit().putInt("usageRemaining", usageReset).apply()
                        prefs.edit().putInt("quranTimeRemaining", 0).apply()
                        quranSecondsLeft = -1
                        usageSecondsLeft = -1
                        prefs.edit().remove("usageSecondsLeft").apply()
                    }
                    // setelah reset nilainya -1, jangan tampilkan detik negatif
                    val shownSeconds = quranSecondsLeft.coerceAtLeast(0)
                    String.format("Baca Quran: %02d:%02d tersisa", shownSeconds / 60, shownSeconds % 60)
                }
                // Outside monitored apps and this app, only a reminder is shown and no launch is
                // made.
                quranTimeRemaining > 0 && !isOwnApp && !inMonitored -> {
                    if (isTimeBlockingActive()) {
                        "Wajib buka Quran Break: ${getBlockingWindowLabel()}"
                    } else {
                        "Wajib buka Quran Break: ${quranTimeRemaining} menit"
                    }
                }
                // A blocking window over a monitored app, with no Quran time owed, forces the main
                // screen to the front.
                isTimeBlockingActive() && inMonitored -> {
                    openMainActivity()
                    "Aplikasi diblokir: ${getBlockingWindowLabel()}"
                }
                inMonitored -> {
                    if (usageSecondsLeft > 0) {
                        // Formats the seconds as minutes and seconds, for example 125 s gives
                        // "02:05".
                        String.format("Sisa waktu aplikasi: %02d:%02d", usageSecondsLeft / 60, usageSecondsLeft % 60)
                    } else if (usageRemaining > 0) {
                        "Sisa waktu aplikasi: $usageRemaining menit"
                    } else if (usageRemaining == 0) {
                        "Waktu aplikasi habis – buka Quran Break"
                    } else {
                        "Sisa waktu aplikasi: $usageRemaining menit"
                    }
                }
                // Reached only when no monitored app is in front and the allowance is used up.
                usageRemaining == 0 -> {
                    "Waktu aplikasi habis – buka Quran Break"
                }
                else -> {
                    "Sisa waktu aplikasi: $usageRemaining menit"
                }
            }
            // Posted on every tick, even when the text has not changed.
            showNotification(msg)
    }

    /**
     * Memeriksa apakah waktu sedang berada dalam salah satu range pembatasan.
     */
    private fun isTimeBlockingActive(): Boolean {
        val prefs = getSharedPreferences("quranbreak_prefs", MODE_PRIVATE)
        val enabled = prefs.getBoolean("timeBlockingEnabled", false)
        if (!enabled) return false
        
        // Expects an array of objects with startHour, startMinute, endHour and endMinute, plus an
        // optional days array of Calendar DAY_OF_WEEK values.
        val jsonStr = prefs.getString("timeBlockingRanges", "[]") ?: "[]"
        // Any parsing error, such as an object that lacks startHour, ends the scan and returns
        // false unless an earlier entry had already matched.
        try {
            val arr = JSONArray(jsonStr)
            if (arr.length() == 0) return false
            
            val cal = Calendar.getInstance()
            val nowHour = cal.get(Calendar.HOUR_OF_DAY)
            val nowMinute = cal.get(Calendar.MINUTE)
            val nowDay = cal.get(Calendar.DAY_OF_WEEK) // 1=Minggu, 2=Senin...7=Sabtu
            // Converts the time to minutes since midnight, for example 13:45 gives 825.
            val nowTime = nowHour * 60 + nowMinute
            
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val sh = obj.getInt("startHour")
                val sm = obj.getInt("startMinute")
                val eh = obj.getInt("endHour")
                val em = obj.getInt("endMinute")
                
                // Cek hari dalam seminggu (days dari object atau default semua hari)
                val days = if (obj.has("days")) {
                    val daysArr = obj.getJSONArray("days")
                    (0 until daysArr.length()).map { daysArr.getInt(it) }.toSet()
                } else setOf(1,2,3,4,5,6,7)
                
                // The day check uses today's weekday even for the after-midnight part of an
                // overnight range, so a 22:00–06:00 range listed only for day 6 does not match at
                // 01:00 on day 7.
                if (!days.contains(nowDay)) continue
                
                val startTotal = sh * 60 + sm
                val endTotal = eh * 60 + em
                
                if (startTotal <= endTotal) {
                    // Both ends are inclusive, so 09:00–17:00 still matches at 17:00 (1020).
                    if (nowTime in startTotal..endTotal) return true
                } else {
                    // Range melewati tengah malam, e.g. 22:00 - 06:00
                    if (nowTime >= startTotal || nowTime <= endTotal) return true
                }
            }
        } catch (_: Exception) { 
        }
        return false
    }

    /**
     * Mengambil string label jam mulai-berhenti pembatasan aktif (jika ada).
     */
    private fun getBlockingWindowLabel(): String {
        val prefs = getSharedPreferences("quranbreak_prefs", MODE_PRIVATE)
        // Repeats the matching rules of isTimeBlockingActive without checking timeBlockingEnabled,
        // and returns the first active range. A parse error or no match gives the fixed fallback
        // label.
        val jsonStr = prefs.getString("timeBlockingRanges", "[]") ?: "[]"
        try {
            val arr = JSONArray(jsonStr)
            val cal = Calendar.getInstance()
            val nowHour = cal.get(Calendar.HOUR_OF_DAY)
            val nowMinute = cal.get(Calendar.MINUTE)
            val nowDay = cal.get(Calendar.DAY_OF_WEEK)
            val nowTime = nowHour * 60 + nowMinute
            
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val sh = obj.getInt("startHour")
                val sm = obj.getInt("startMinute")
                val eh = obj.getInt("endHour")
                val em = obj.getInt("endMinute")
                
                val days = if (obj.has("days")) {
                    val daysArr = obj.getJSONArray("days")
                    (0 until daysArr.length()).map { daysArr.getInt(it) }.toSet()
                } else setOf(1,2,3,4,5,6,7)
                
                if (!days.contains(nowDay)) continue
                
                val startTotal = sh * 60 + sm
                val endTotal = eh * 60 + em
                
                val isActive = if (startTotal <= endTotal) {
                    nowTime in startTotal..endTotal
                } else {
                    nowTime >= startTotal || nowTime <= endTotal
                }
                
                if (isActive) {
                    // Zero-pads both times, so 7:05 to 22:30 gives "07:05 - 22:30".
                    return "${String.format("%02d:%02d", sh, sm)} - ${String.format("%02d:%02d", eh, em)}"
                }
            }
        } catch (_: Exception) { 
        }
        return "Waktu yang ditetapkan"
    }

    /**
     * Returns the package of the last MOVE_TO_FOREGROUND event in the past minute. If no such
     * event exists, for example after staying in one app for longer than a minute, it falls back
     * to the daily stats entry with the latest lastTimeUsed, and returns null when there are none.
     */
    private fun getForegroundPackage(): String? {
        val usm = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        val end = System.currentTimeMillis()
        val begin = end - TimeUnit.MINUTES.toMillis(1)  // snapshot terakhir 1 menit

        // Preferred: use event-based query
        try {
            val events = usm.queryEvents(begin, end)
            val event = UsageEvents.Event()
            var lastPackage: String? = null
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                // Events are read in time order, so the last foreground move wins.
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    lastPackage = event.packageName
                }
            }
            if (lastPackage != null) return lastPackage

            // Fallback if event query returns nothing
            val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end)
            if (stats.isNullOrEmpty()) return null
            return stats.maxByOrNull { it.lastTimeUsed }?.packageName
        } catch (_: Exception) {
            // If the event query throws, the same daily-stats fallback is used, and an error from
            // this query is not caught.
            val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end)
            if (stats.isNullOrEmpty()) return null
            return stats.maxByOrNull { it.lastTimeUsed }?.packageName
        }
    }

    override fun onCreate() { 
        super.onCreate()
        // Notification channels exist only from Android O onward, so the channel is created only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            TrackerChannel.prepare()
            nm.createNotificationChannel(TrackerChannel.create())
        }
        acquireWakeLock()
        // Must be called soon after the service is started in the foreground; it uses the same id
        // that later updates replace.
        startForeground(2025, buildNotification("Memantau penggunaan aplikasi"))
        // Runs one check after a second, with the counters reset so that it reseeds them from the
        // preferences.
        startupHandler.postDelayed({
            // periksa masa/aplikasi dan tampilkan info setelah delay
            quranSecondsLeft = -1
            usageSecondsLeft = -1
            usageSecondsStart = -1
            monitorUsage()
        }, 1000)
    }

    override fun onDestroy() {
        // Cleared first, so a runnable that is already executing does not repost itself; the
        // removeCallbacks calls cancel the runnables that are still pending.
        running = false
        watchdogHandler.removeCallbacksAndMessages(null)
        startupHandler.removeCallbacksAndMessages(null)
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
        } catch (_: Exception) { }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!running) {
            running = true
            acquireWakeLock()
            // Counts one second per second until onDestroy; the startup check in onCreate counts
            // the one at 1000 ms.
            watchdogHandler.postDelayed(object : Runnable {
                override fun run() {
                    // hanya ulangi jika masih running
                    if (running) {
                        // The lock expires by itself after 10 minutes, so each tick renews it once
                        // it is no longer held.
                        if (wakeLock?.isHeld != true) acquireWakeLock() // refresh wakeLock
                        monitorUsage()
                        watchdogHandler.postDelayed(this, 1000)
                    }
                }
            }, 2000)
        }
        // reset the monitoring state every time service starts
        quranSecondsLeft = -1
        usageSecondsLeft = -1
        usageSecondsStart = -1
        val prefs = getSharedPreferences("quranbreak_prefs", MODE_PRIVATE)
        val usageReset = prefs.getInt("waktuPemberhentian", 5)
        // Sinkronkan usageRemaining jika service restart
        val usageRemaining = prefs.getInt("usageRemaining", usageReset)
        // Without saved seconds, a partial minute count is reset to the full allowance, for
        // example usageRemaining 2 with waktuPemberhentian 5 becomes 5. Saved seconds leave the
        // minutes alone, so the session resumes.
        val usageSecondsFromPrefs = prefs.getInt("usageSecondsLeft", -1)
        if (usageSecondsFromPrefs <= 0 && usageRemaining != usageReset) {
            prefs.edit().putInt("usageRemaining", usageReset).apply()
        }
        monitorUsage()
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is never read here.
        return START_STICKY
    }

    private fun openMainActivity() {
        val now = System.currentTimeMillis()
        // Launches at most once per 1.5 s, and because ticks come every second, a launch at 0 ms
        // skips the tick at 1000 ms and allows the one at 2000 ms.
        if (now - lastLaunchMillis < 1500) return
        lastLaunchMillis = now
        val intent = Intent(this, MainActivity::class.java).apply {
            // gunakan FLAG_ACTIVITY_SINGLE_TOP dan CLEAR_TOP untuk bring-to-front
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP          // Bersihkan activity di atas jika ada
            )
        }
        // Started from a service, so FLAG_ACTIVITY_NEW_TASK is needed; SINGLE_TOP reuses a
        // MainActivity that is already on top instead of stacking a new one.
        startActivity(intent)
    }

    private fun updateLockState() {
        val prefs = getSharedPreferences("quranbreak_prefs", MODE_PRIVATE)
        val isLockEnabled = prefs.getBoolean("isLockEnabled", false)
        if (!isLockEnabled) {
            quranSecondsLeft = -1
            usageSecondsLeft = -1
            return
        }
        val selectedApps = prefs.getString("selectedAppsCsv", "") ?: ""
        if (selectedApps.isEmpty()) {
            showNotification("Tidak ada aplikasi yang dipilih")
            return
        }
        val monitoredApps = selectedApps.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val foregroundPackage = getForegroundPackage() ?: return
        val isOwnApp = foregroundPackage == packageName
        if (isOwnApp) return
        if (monitoredApps.contains(foregroundPackage)) {
            if (isTimeBlockingActive()) {
                if (prefs.getInt("quranTimeRemaining", 0) <= 0) {
                    prefs.edit().putInt("quranTimeRemaining", prefs.getInt("waktuAlquran", 3)).apply()
                    openMainActivity()
                }
                usageSecondsLeft = -1
                trackedPackage = null
                prefs.edit().remove("usageSecondsLeft").apply()
                return
            }
            val quranTunggu = prefs.getInt("quranTimeRemaining", 0)
            val clearQuran = quranTunggu > 0 && !isTimeBlockingActive()
            if (clearQuran) {
                prefs.edit().putInt("quranTimeRemaining", 0).apply()
                quranSecondsLeft = -1
            }
            if (prefs.getInt("quranTimeRemaining", 0) > 0 && !clearQuran) {
                openMainActivity()
                usageSecondsLeft = -1
                trackedPackage = null
                prefs.edit().remove("usageSecondsLeft").apply()
            } else {
                trackedPackage = foregroundPackage
                // Usage countdown handled exclusively in monitorUsage()
            }
        } else {
            usageSecondsLeft = -1
            trackedPackage = null
        }
    }
}
