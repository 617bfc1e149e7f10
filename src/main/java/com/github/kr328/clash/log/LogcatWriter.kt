/*
 * Writes log messages to a new file in logsDir, named from the epoch milliseconds at construction.
 * Each message becomes one "time:LEVEL:text" line. Writes are buffered, so close is what reliably
 * flushes them to disk.
 */
package com.github.kr328.clash.log

import android.content.Context

import com.github.kr328.clash.core.model.LogMessage

import java.io.BufferedWriter
import java.io.FileWriter
import java.util.Date

import com.github.kr328.clash.util.logsDir
import kotlin.io.resolve

class LogcatWriter(context: Context) : AutoCloseable {
    private val writer = BufferedWriter(
        FileWriter(
            context.logsDir.resolve(
                String.format("clash-%d.log", Date().time)
            )
        )
    )

    fun appendMessage(message: LogMessage) {
        writer.append(
            String.format(
                "%d:%s:%s",
                message.time.time,
                message.level.name,
                message.message
            )
        ).append('\n')
    }

    override fun close() {
        writer.close()
    }
}
