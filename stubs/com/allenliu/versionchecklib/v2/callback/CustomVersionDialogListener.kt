// Stand-in for the update-dialog library's listeners (the library is not served by any registry).
package com.allenliu.versionchecklib.v2.callback

import android.app.Dialog
import android.content.Context
import com.allenliu.versionchecklib.v2.builder.UIData

fun interface CustomVersionDialogListener {
    fun getCustomVersionDialog(context: Context, versionBundle: UIData): Dialog?
}

fun interface ForceUpdateListener {
    fun onShouldForceUpdate()
}
