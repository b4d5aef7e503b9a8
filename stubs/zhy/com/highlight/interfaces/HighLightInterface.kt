// Replacement for a guide-overlay library's callbacks (not served by any registry).
package zhy.com.highlight.interfaces

import android.view.View

interface HighLightInterface {
    /** A click on the overlay. */
    fun interface OnClickCallback {
        fun onClick()
    }

    /** A step is shown: the overlay, the step's target view and its tip view. */
    fun interface OnNextCallback {
        fun onNext(highLightView: View, targetView: View, tipView: View)
    }
}
