/*
 * Stand-in for Umeng's common SDK (UMConfigure), whose service can't be reached here: it keeps the
 * settings it is given and writes the init to the Android log (tag umeng).
 */
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1
    val settings = mutableMapOf<String, Any?>()

    @JvmStatic fun setLogEnabled(value: Boolean) { settings["log"] = value }
    @JvmStatic fun setEncryptEnabled(value: Boolean) { settings["encrypt"] = value }
    @JvmStatic fun enableImeiCollection(value: Boolean) { settings["imei"] = value }
    @JvmStatic fun enableImsiCollection(value: Boolean) { settings["imsi"] = value }
    @JvmStatic fun enableIccidCollection(value: Boolean) { settings["iccid"] = value }
    @JvmStatic fun enableWiFiMacCollection(value: Boolean) { settings["wifiMac"] = value }
    @JvmStatic fun enableAplCollection(value: Boolean) { settings["apl"] = value }
    @JvmStatic fun enableInstallReferrerCollection(value: Boolean) { settings["installReferrer"] = value }
    @JvmStatic fun enablePi(value: Boolean) { settings["pi"] = value }
    @JvmStatic fun enablePo(value: Boolean) { settings["po"] = value }
    @JvmStatic fun submitPolicyGrantResult(context: Context, granted: Boolean) { settings["policyGranted"] = granted }
    @JvmStatic fun preInit(context: Context, appKey: String, channel: String) { settings["appKey"] = appKey; settings["channel"] = channel }

    /**
     * Init only records the values and logs the app key and channel, and pushSecret is dropped;
     * unlike Umeng's init, nothing starts collecting or reporting.
     */
    @JvmStatic fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
        settings["appKey"] = appKey; settings["channel"] = channel; settings["deviceType"] = deviceType
        Log.i("umeng", "init $appKey $channel")
    }
}
