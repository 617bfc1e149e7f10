/*
 * Click handler with two modes chosen by classId: 0 dismisses a BaseDialog, and any other value
 * opens CrispDetailActivity from a LoginActivity.
 */
package unnamed

import android.content.Intent
import android.view.View
import com.github.kr328.clash.jcbb_activty.CrispDetailActivity
import com.github.kr328.clash.jcbb_activty.LoginActivity
import com.github.kr328.clash.util.jcbbdialog.BaseDialog

class DismissOrCrispClickListener(
    private val target: Any,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // target is cast to match the mode, so a target and classId that don't match throw
        // ClassCastException on click.
        when (classId) {
            0 -> {
                val dialog: BaseDialog = target as BaseDialog
                dialog.dismiss()
            }
            else -> {
                val activity = target as LoginActivity

                activity.startActivity(Intent(activity, CrispDetailActivity::class.java))
            }
        }

    }

}
