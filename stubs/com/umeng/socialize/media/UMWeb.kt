/* Stand-in for Umeng share's web link and thumbnail media. */
package com.umeng.socialize.media

import android.content.Context

class UMImage(context: Context, val resource: Int)

class UMWeb(val url: String) {
    internal val fields = mutableMapOf<String, Any>()

    fun setTitle(value: String) { fields["title"] = value }
    fun setDescription(value: String) { fields["description"] = value }
    fun setThumb(value: UMImage) { fields["thumb"] = value }
}
