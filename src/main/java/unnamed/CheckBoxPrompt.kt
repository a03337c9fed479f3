package unnamed

import android.widget.CheckBox
import androidx.annotation.CheckResult
import com.afollestad.materialdialogs.MaterialDialog

/** Returns the check box prompt of the dialog's buttons layout; throws if the dialog has none. */
@CheckResult
fun MaterialDialog.getCheckBoxPrompt(): CheckBox {

  // A missing buttons layout raises IllegalStateException instead of returning null.
  return view.buttonsLayout?.checkBoxPrompt
      ?: throw IllegalStateException("The dialog does not have an attached buttons layout.")
}
