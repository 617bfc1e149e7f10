package com.github.kr328.clash.util

import android.content.Context
import java.io.File

/** The folder for log files. */
val Context.logsDir: File
    get() = filesDir.resolve("logs").apply { mkdirs() }
