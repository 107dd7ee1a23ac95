/* Stand-in for the QQ SDK's Tencent entry: keeps whether the user granted its permissions. */
package com.tencent.tauth

object Tencent {
    var permissionGranted = false
        private set

    @JvmStatic fun setIsPermissionGranted(granted: Boolean) { permissionGranted = granted }
}
