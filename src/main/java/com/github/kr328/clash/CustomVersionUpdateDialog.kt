/*
 * A dialog on BaseDialog using the BaseDialog style and version-update layout.
 */
package com.github.kr328.clash

import android.content.Context
import com.github.kr328.clash.util.jcbb_util.BaseDialog
import com.belvetec.jcbb.R

class CustomVersionUpdateDialog(context: Context) : BaseDialog(context, R.style.BaseDialog, R.layout.dialog_version_update_layout)
