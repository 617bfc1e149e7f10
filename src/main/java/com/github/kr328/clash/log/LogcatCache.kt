/*
 * Keeps the newest 128 log messages in a ring buffer guarded by a coroutine mutex. It counts
 * removals and appends since the last snapshot, so a reader can apply only the changes.
 */
package com.github.kr328.clash.log

import androidx.collection.CircularArray

import com.github.kr328.clash.core.model.LogMessage

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LogcatCache {
    private val array = CircularArray<LogMessage>(MAX_COUNT)

    private var removed = 0
    private var appended = 0
    private val lock = Mutex()

    data class Snapshot(
        val messages: List<LogMessage>,
        val removed: Int,
        val appended: Int
    )

    suspend fun append(message: LogMessage) {
        lock.withLock {
            // When the buffer is full, the oldest message is dropped. Example: if the buffer is
            // full right after a snapshot, three appends leave removed at 3 and appended at 0.
            if (array.size() >= MAX_COUNT) {
                array.removeFromStart(1)

                removed += 1
                appended -= 1
            }

            array.addLast(message)
            appended += 1
        }
    }

    suspend fun snapshot(keep: Boolean): Snapshot? {
        lock.withLock {
            // If keep is false and nothing changed since the last snapshot, the method returns
            // null.
            if (keep || removed != 0 || appended != 0) {
                val messages = List(array.size()) {
                    array[it]
                }

                val removed = removed
                // With keep set, every buffered message is also counted as appended.
                val appended = if (keep) (appended + array.size()) else appended

                // Resetting the counters makes the next snapshot report only changes made after
                // this one.
                this.removed = 0
                this.appended = 0

                return Snapshot(messages, removed, appended)
            } else {
                return null
            }
        }
    }

    companion object {
        const val MAX_COUNT = 128
    }
}
