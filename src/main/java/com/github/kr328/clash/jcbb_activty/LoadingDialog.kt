package com.github.kr328.clash.jcbb_activty

import android.app.Dialog
import android.content.Context
import com.belvetec.jcbb.R

/** A spinner shown while a request runs; only the code dismisses it. */
class LoadingDialog(context: Context) : Dialog(context, R.style.BaseDialog) {
    init {
        setContentView(R.layout.dialog_loading)
        setCancelable(false)
    }
}
