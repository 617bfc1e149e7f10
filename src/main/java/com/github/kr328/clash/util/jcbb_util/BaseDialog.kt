package com.github.kr328.clash.util.jcbb_util

import android.app.Dialog
import android.content.Context

open class BaseDialog(context: Context, themeResId: Int,layoutResId: Int) : Dialog(context,themeResId) {

    init {
        // Touching outside never closes the dialog; the back key still can, since cancelable keeps
        // its default.
        setContentView(layoutResId)
        setCanceledOnTouchOutside(false)
    }

}
