/*
 * Its only work is starting the tracker service; from Android 8.0 it must use
 * startForegroundService, which obliges the service to call startForeground shortly afterwards.
 */
package com.android.quranbreak

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle

/**
 * Launcher activity. Opening it starts TrackerService, and reading time counts while it is in
 * front.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, TrackerService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }
}
