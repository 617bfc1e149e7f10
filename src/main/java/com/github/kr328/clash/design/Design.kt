package com.github.kr328.clash.design

import android.content.Context
import android.view.View
import com.github.kr328.clash.design.ui.ToastDuration
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/** A screen's views: its root, and the requests that its controls send to the activity. */
abstract class Design<R>(val context: Context) {
    abstract val root: View

    val requests: Channel<R> = Channel(Channel.UNLIMITED)

    suspend fun showToast(resId: Int, duration: ToastDuration, configure: Snackbar.() -> Unit = {}) {
        withContext(Dispatchers.Main) {
            Snackbar.make(root, resId, duration.value).apply(configure).show()
        }
    }
}
