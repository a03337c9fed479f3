/*
 * Makes a button square by measuring it with the width spec for both dimensions.
 */
package xyz.pridatra.esp.anime.view.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A button as tall as it is wide.
 */
class SquareButton(context: Context, attrs: AttributeSet?) :
    AppCompatButton(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height follows the width's constraints, and the layout's height constraints are
        // ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
