/*
 * Kills the process named in "old_pid", unless it is this one, then starts MainActivity in a
 * cleared new task and kills its own process.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process

class TelemetryRestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val oldPid = intent.getIntExtra("old_pid", -1)
        if (oldPid > 0 && oldPid != Process.myPid()) Process.killProcess(oldPid)
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish(); Process.killProcess(Process.myPid())
    }
}
