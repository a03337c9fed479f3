/*
 * Sets a Material Dialogs message on a TextView, optionally parsed as HTML, and applies the
 * theme's body line spacing unless withLineSpacing was called first.
 */
package unnamed

import android.text.Html
import android.widget.TextView

import androidx.annotation.StringRes

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.R
import com.afollestad.materialdialogs.utils.MDUtil

class MessageFormatter(
  private val dialog: MaterialDialog,
  private val messageView: TextView
) {

  /**
   * Read by setMessage for both the direct message and the resource fallback.
   */
  var usesHtml: Boolean = false
  /**
   * Becomes true once any line spacing is applied, so setMessage keeps a spacing set earlier.
   */
  private var setMaxLines = false

  fun withLineSpacing(multiplier: Float): MessageFormatter {
    setMaxLines = true
    messageView.setLineSpacing(0f, multiplier)
    return this
  }

  fun formatMessage(
    message: CharSequence?,
    usesHtml: Boolean
  ): CharSequence? {
    if (message == null) {
      return null
    }
    // For example, "<b>Hi</b>" with usesHtml true becomes a bold "Hi"; with false the text is kept
    // as given.
    return if (usesHtml) Html.fromHtml(message.toString()) else message
  }

  fun setMessage(
    @StringRes messageRes: Int?,
    message: CharSequence?
  ) {
    // Apply the theme's body line spacing unless a spacing was already set
    if (!setMaxLines) {
      withLineSpacing(MDUtil.resolveFloat(dialog.windowContext, R.attr.md_line_spacing_body, 1.1f))
    }

    val formatted = formatMessage(message, usesHtml)
    // When message is null, the text comes from MDUtil.resolveString with messageRes instead.
    messageView.text =
        formatted ?: MDUtil.resolveString(dialog, messageRes, null, usesHtml)
  }
}
