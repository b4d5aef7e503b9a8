// Replacement for a guide-overlay library's tip placement (not served by any registry).
package zhy.com.highlight.position

import android.graphics.RectF
import zhy.com.highlight.HighLight

/** Places a step's tip: given the target's bounds in the overlay, it fills in the tip's margins. */
abstract class OnBaseCallback {
    abstract fun getPosition(rectF: RectF, info: HighLight.MarginInfo)
}
