/*
 * Click handler with two modes chosen by classId: 0 dismisses a BaseDialog, and any other value
 * finishes a NewShopListActivity.
 */
package unnamed

import android.view.View
import com.github.kr328.clash.jcbb_activty.NewShopListActivity
import com.github.kr328.clash.util.jcbbdialog.BaseDialog

class DismissOrFinishClickListener(
    private val target: Any,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (classId) {
            0 -> {
                val dialog: BaseDialog = target as BaseDialog
                dialog.dismiss()
            }
            else -> {
                // The cast throws ClassCastException if target is not that activity.
                val activity = target as NewShopListActivity

                activity.finish()
            }
        }

    }

}
