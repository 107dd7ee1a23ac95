/*
 * Stand-in for Flutter's PlatformViewsController and its registry: keeps the factory of each view
 * type, and when the Dart side creates a view, calls the factory and shows the view in the activity.
 */
package io.flutter.plugin.platform

import android.app.Activity
import android.view.ViewGroup

class PlatformViewsController(private val activity: Activity) {
    private val factories = mutableMapOf<String, PlatformViewFactory>()

    val registry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
            factories.putIfAbsent(viewTypeId, factory) == null
    }

    /** The Dart side creates a platform view of [viewType]. */
    fun createView(viewType: String, id: Int, args: Any?): PlatformView {
        val factory = factories[viewType] ?: throw IllegalArgumentException("unknown view type $viewType")
        return factory.create(activity, id, args).also {
            activity.addContentView(it.getView(), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
