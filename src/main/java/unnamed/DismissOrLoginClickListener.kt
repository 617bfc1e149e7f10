/*
 * Click handler with two modes set by classId: 0 dismisses a BaseDialog, and any other value
 * toggles whether the password field of a LoginActivity shows its text plainly or masked. The eye
 * icon is swapped to match each time the field is toggled.
 */
package unnamed

import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import com.github.kr328.clash.jcbb_activty.LoginActivity
import com.github.kr328.clash.util.jcbbdialog.BaseDialog
import com.belvetec.jcbb.R

class DismissOrLoginClickListener(private val target: Any, private val classId: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (classId) {
            0 -> {
                val dialog: BaseDialog = target as BaseDialog
                dialog.dismiss()

            }
            else -> {
                val activity = target as LoginActivity
                // Plain text is detected by comparing with the shared
                // HideReturnsTransformationMethod instance. If the text is visible, the field is
                // masked and the icon set to ic_pwd_lookout; otherwise the text is revealed and
                // the icon set to ic_pwd_lookup.
                if (activity.findViewById<EditText>(R.id.password_editText).transformationMethod == HideReturnsTransformationMethod.getInstance()) {
                    activity.findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(R.mipmap.ic_pwd_lookout)
                    activity.findViewById<EditText>(R.id.password_editText).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                } else {
                    activity.findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(R.mipmap.ic_pwd_lookup)
                    activity.findViewById<EditText>(R.id.password_editText).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                }
                // After the swap the caret is moved to the end of the current text, so typing
                // continues after the last character; a null text skips this step.
                val text = activity.findViewById<EditText>(R.id.password_editText).text
                if (text != null) {
                    Selection.setSelection(text, text.length)
                }

            }
        }

    }

}
