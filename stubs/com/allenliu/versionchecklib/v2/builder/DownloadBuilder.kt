// Stand-in for the update-dialog library's builder (the library is not served by any registry):
// executeMission shows the caller's custom dialog; its commit button opens the download address,
// its cancel button closes it (a forced update then calls the force-update listener).
package com.allenliu.versionchecklib.v2.builder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.allenliu.versionchecklib.callback.OnCancelListener
import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener
import com.belvetec.jcbb.R

class DownloadBuilder(val uiData: UIData) {
    private var dialogListener: CustomVersionDialogListener? = null
    private var cancelListener: OnCancelListener? = null
    private var forceUpdateListener: ForceUpdateListener? = null

    var isShowNotification = true

    @JvmName("showNotification")
    fun setShowNotification(show: Boolean): DownloadBuilder = apply { isShowNotification = show }

    fun setForceUpdateListener(listener: ForceUpdateListener) = apply { forceUpdateListener = listener }

    fun setCustomVersionDialogListener(listener: CustomVersionDialogListener) = apply { dialogListener = listener }

    fun setOnCancelListener(listener: OnCancelListener) = apply { cancelListener = listener }

    fun executeMission(context: Context) {
        val dialog = dialogListener?.getCustomVersionDialog(context, uiData) ?: return
        dialog.findViewById<View>(R.id.versionchecklib_version_dialog_commit)?.setOnClickListener {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uiData.getString("download_url"))))
        }
        dialog.findViewById<View>(R.id.versionchecklib_version_dialog_cancel)?.setOnClickListener { dialog.cancel() }
        dialog.setOnCancelListener {
            cancelListener?.onCancel()
            forceUpdateListener?.onShouldForceUpdate()
        }
        dialog.show()
    }
}
