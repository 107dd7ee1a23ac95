/* Stand-in for Tencent GDT ads' privacy settings: keeps what it is given. */
package com.qq.e.comm.managers.setting

object GlobalSetting {
    val settings = mutableMapOf<String, Any>()

    /**
     * These only store each value under a fixed key; nothing is sent or collected.
     */
    @JvmStatic fun setAgreePrivacyStrategy(value: Boolean) { settings["privacyStrategy"] = value }
    @JvmStatic fun setAgreeReadDeviceId(value: Boolean) { settings["readDeviceId"] = value }
    @JvmStatic fun setAgreeReadAndroidId(value: Boolean) { settings["readAndroidId"] = value }
    @JvmStatic fun setEnableCollectAppInstallStatus(value: Boolean) { settings["collectAppInstallStatus"] = value }
    @JvmStatic fun setPersonalizedState(value: Int) { settings["personalizedState"] = value }
}
