package unnamed

import android.text.Html
import android.widget.TextView

import androidx.annotation.StringRes

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.R

class MessageFormatter(
  private val dialog: MaterialDialog,
  private val messageView: TextView
) {

  var usesHtml: Boolean = false
  /**
   * Set once any spacing is applied, so setMessage stops replacing a caller's spacing with the
   * theme default.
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
    // Text is parsed as HTML only when usesHtml is set; otherwise it is returned as given.
    return if (usesHtml) Html.fromHtml(message.toString()) else message
  }

  fun setMessage(
    @StringRes messageRes: Int?,
    message: CharSequence?
  ) {
    // Apply the theme's body line spacing unless a spacing was already set
    if (!setMaxLines) {
      withLineSpacing(jm1.a.r(dialog.i(), R.attr.md_line_spacing_body, 1.1f))
    }

    val formatted = formatMessage(message, usesHtml)
    // When message is null, the text comes from jm1.v with messageRes instead.
    messageView.text =
        formatted ?: jm1.v(jm1.a, dialog, messageRes, null, usesHtml, 4, null)
  }
}
