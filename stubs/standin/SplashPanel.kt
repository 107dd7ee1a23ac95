/*
 * Shared by the splash ad stand-ins (Tencent GDT, ByteDance CSJ and Umeng union ads, which serve
 * no ads here): one plain panel with the word 广告 fills the container and is reported shown, a tap
 * on it is reported as a click, and after 5 s it reports itself closed, as a splash countdown does.
 */
package standin

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

internal object SplashPanel {
    fun show(container: ViewGroup, shown: () -> Unit, clicked: (View) -> Unit, closed: () -> Unit) {
        val panel = TextView(container.context).apply {
            text = "广告"
            textSize = 40f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(0xFFE65100.toInt())
            setOnClickListener(clicked)
        }
        container.addView(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        shown()
        Handler(Looper.getMainLooper()).postDelayed(closed, 5_000)
    }
}
