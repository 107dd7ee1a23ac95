/*
 * Creates Flutter platform views for the AR jump feature and reports whether AR can be used on the
 * device. The view type is chosen per call: devices whose manufacturer is Huawei get a
 * HuaweiArJumpView and all others an ArCore-based ArJumpView. Each created view is added to one of
 * two sets, so that pause and resume reach every view. availability returns a map with a
 * "supported" flag and a user-facing "message" for Flutter to show.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.Context
import android.os.Build
import com.google.ar.core.ArCoreApk
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ArJumpFactory(val activity: Activity, val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    val views = mutableSetOf<ArJumpView>()
    val huaweiViews = mutableSetOf<HuaweiArJumpView>()
    /**
     * A getter, so the manufacturer is checked on every access, with case ignored.
     */
    private val useHuawei get() = Build.MANUFACTURER.equals("HUAWEI", true)

    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return if (useHuawei) HuaweiArJumpView(this, id).also { huaweiViews.add(it) }
        else ArJumpView(this, id).also { views.add(it) }
    }

    fun pause() {
        // Iterates a copied list, so the sets may change during the calls without a
        // concurrent-modification error.
        views.toList().forEach(ArJumpView::pause)
        huaweiViews.toList().forEach(HuaweiArJumpView::pause)
    }

    fun resume() {
        views.toList().forEach(ArJumpView::resume)
        huaweiViews.toList().forEach(HuaweiArJumpView::resume)
    }

    fun availability(install: Boolean): Map<String, Any> {
        if (useHuawei) return HuaweiArJumpView.availability(activity, install)
        val availability = ArCoreApk.getInstance().checkAvailability(activity)
        // A transient result means ArCore's check is still running, so the caller is told to retry
        // later.
        if (availability.isTransient) {
            return mapOf("supported" to false, "message" to "正在检查AR支持，请稍后重试")
        }
        if (!availability.isSupported) {
            val message = if (Build.MANUFACTURER.equals("HUAWEI", true)) {
                "当前APP尚未接入华为AR Engine，请使用横跨跑道或区域标定；不代表手机没有AR能力"
            } else {
                "当前ARCore引擎不兼容此机型或系统，请使用区域标定"
            }
            return mapOf("supported" to false, "message" to message)
        }
        // The device is supported, but ArCore is missing or outdated. Even when an install is
        // requested, the result stays unsupported, and the caller must ask again after the
        // install.
        if (availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            if (install) {
                ArCoreApk.getInstance().requestInstall(activity, true)
            }
            return mapOf("supported" to false, "message" to "请安装或更新Google Play AR服务，完成后重新选择AR模式")
        }
        return mapOf("supported" to true, "message" to "ARCore可用")
    }
}
