/*
 * Stand-in for Umeng crash and APM (UMCrash), whose service can't be reached here: keeps the
 * settings it is given and writes each custom log to the Android log (tag umeng).
 */
package com.umeng.umcrash

import android.os.Bundle
import android.util.Log
import com.efs.sdk.base.UMAPMCustomController

object UMCrash {
    val settings = mutableMapOf<String, Any?>()

    @JvmStatic fun setDebug(value: Boolean) { settings["debug"] = value }
    @JvmStatic fun enableDumpAllStackTrace(value: Boolean) { settings["dumpAllStackTrace"] = value }
    @JvmStatic fun enableLogBackup(value: Boolean) { settings["logBackup"] = value }
    @JvmStatic fun setCustomController(controller: UMAPMCustomController) { settings["controller"] = controller }
    @JvmStatic fun initConfig(config: Bundle) { config.keySet().forEach { settings[it] = config.getBoolean(it) } }
    @JvmStatic fun generateCustomLog(log: String, type: String) { Log.i("umeng", "$type $log") }
}
