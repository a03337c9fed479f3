/*
 * Spaces the rows of a linear RecyclerView by comparing each child's adapter position with the
 * item count in the layout state.
 */
package unnamed

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves a gap of spacingPx after every item but the last, below it in a vertical list and to its
 * right in a horizontal one.
 */
class DividerDecoration(private val orientation: Int, private val spacingPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The last item returns with its offsets left at zero, so no gap trails the list.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) return
        // Any orientation value other than LinearLayout.VERTICAL gets the horizontal treatment.
        if (orientation == LinearLayout.VERTICAL) outRect.bottom = spacingPx else outRect.right = spacingPx
    }
}
