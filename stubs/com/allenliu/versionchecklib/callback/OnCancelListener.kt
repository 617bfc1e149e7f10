// Stand-in for the update-dialog library's cancel listener (the library is not served by any registry).
package com.allenliu.versionchecklib.callback

fun interface OnCancelListener {
    fun onCancel()
}
