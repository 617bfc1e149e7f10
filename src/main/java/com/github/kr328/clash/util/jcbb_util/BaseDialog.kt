/*
 * Dialog base class that sets its layout and then calls three open hooks in a fixed order: layout,
 * views, then listeners.
 */
package com.github.kr328.clash.util.jcbb_util

import android.app.Dialog
import android.content.Context
import android.widget.TextView

open class BaseDialog(context: Context, themeResId: Int,layoutResId: Int) : Dialog(context,themeResId) {

    /**
     * The hooks run from the base class initializer, before a subclass's own properties are
     * initialized, so overrides must not rely on them.
     */
    init {
        setContentView(layoutResId)
        // Taps outside the dialog do not dismiss it.
        setCanceledOnTouchOutside(false)
        initLayout()
        initView()
        initListener()
    }

    open fun initLayout() {}

    open fun initView() {}

    open fun initListener() {}

    fun findTview(id: Int): TextView = findViewById(id)

}
