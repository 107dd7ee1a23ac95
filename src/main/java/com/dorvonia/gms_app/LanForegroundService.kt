/*
 * A foreground service that keeps the app's process alive for local network management while the
 * user is in other apps. onCreate registers a notification channel and builds an ongoing
 * notification that reopens MainActivity. It then promotes the service to the foreground and holds
 * a partial wake lock until onDestroy releases it. The companion's start and stop are the entry
 * points. The service is not restarted by the system, and it ends when the app's task is removed.
 */
package com.dorvonia.gms_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager

class LanForegroundService : Service() {
    private var wake: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android 8 and later require a notification channel before a notification can be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "电脑管理本地服务", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val launch = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT refreshes any earlier intent with the same request code.
        val pending = PendingIntent.getActivity(
            this, NOTIFICATION, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        })
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("电脑管理正在运行")
            .setContentText("切换应用后仍可访问。返回电脑管理页面关闭服务。")
            .setContentIntent(pending)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        // startForeground is called inside onCreate, which meets the deadline set by
        // startForegroundService. Android 14 and later also need an explicit foreground service
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION, notification)
        }
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:lan-admin").apply {
            // Not reference counted, so one release frees the lock however often it was acquired.
            // Without a timeout, it is held until onDestroy.
            setReferenceCounted(false)
            acquire()
        }
    }

    /**
     * The service is not restarted after the system kills the process.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY
    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * Swiping the app out of recents shuts the service down.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Releasing a lock that isn't held throws, so the lock is checked first.
        if (wake?.isHeld == true) wake?.release()
        wake = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "gms_lan_management"
        private const val NOTIFICATION = 8787

        fun start(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8, a service started this way must call startForeground soon, which
                // onCreate does.
                context.startForegroundService(Intent(context, LanForegroundService::class.java))
            } else {
                context.startService(Intent(context, LanForegroundService::class.java))
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LanForegroundService::class.java))
        }
    }
}
