package com.github.kr328.clash.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * The lifecycle of one activity-result request: created when registered, started when the
 * request is launched (so the result is delivered), destroyed when done (so it is unregistered).
 */
class ActivityResultLifecycle : LifecycleOwner {
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.CREATED }

    override val lifecycle: Lifecycle
        get() = registry

    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, start: () -> Unit) -> T): T {
        try {
            return block(this) { registry.currentState = Lifecycle.State.STARTED }
        } finally {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
