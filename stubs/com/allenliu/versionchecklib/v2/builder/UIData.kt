// Stand-in for the update-dialog library's UI data (the library is not served by any registry):
// the texts that the update dialog shows, kept in a Bundle.
package com.allenliu.versionchecklib.v2.builder

import android.os.Bundle

class UIData {
    val versionBundle = Bundle()

    fun getString(key: String): String? = versionBundle.getString(key)
}
