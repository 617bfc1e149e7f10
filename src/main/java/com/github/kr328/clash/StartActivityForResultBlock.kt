/*
 * Turns an activity-result launch into a suspend call. It registers the contract under requestKey,
 * runs the callback, launches with the stored input, and resumes with whatever result the registry
 * delivers.
 */
package com.github.kr328.clash

import androidx.activity.result.contract.ActivityResultContract
import com.github.kr328.clash.util.ActivityResultLifecycle
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class OnActivityResultHelper(
    private val activity: BaseActivity<*>,
    private val requestKey: String,
    private val contract: ActivityResultContract<Any?, Any?>,
    private val input: Any?
) {
    suspend operator fun invoke(lifecycle: ActivityResultLifecycle, callback: () -> Unit): Any? {
        return suspendCoroutine { cont ->
            val launcher = activity.activityResultRegistry
                .register(requestKey, lifecycle, contract) { result -> cont.resume(result) }

            // The callback runs after registration but before launch.
            callback()

            launcher.launch(input)
        }
    }
}
