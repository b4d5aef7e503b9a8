package androidx.coordinatorlayout;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import com.bananago.abcvpn.R;

import kotlinx.coroutines.internal.ConcurrentLinkedListKt;
import kotlinx.coroutines.internal.Segment;

public final class R$style {
    /**
     * Returns the value cast to Segment unless it is the CLOSED marker. A closed value throws
     * IllegalStateException instead of being cast.
     */
    public static final Segment getSegment_impl(Object obj) {
        if (obj != ConcurrentLinkedListKt.CLOSED) {
            return (Segment) obj;
        }
        throw new IllegalStateException("Does not contain segment".toString());
    }

    /**
     * Stores the owner as a view tag under the lifecycle-owner id, replacing any earlier tag under
     * that id.
     */
    public static void set(View view, LifecycleOwner lifecycleOwner) {
        view.setTag(R.id.view_tree_lifecycle_owner, lifecycleOwner);
    }
}
