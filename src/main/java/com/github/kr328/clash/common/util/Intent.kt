package com.github.kr328.clash.common.util

import android.content.Intent
import com.github.kr328.clash.MainApplication
import kotlin.reflect.KClass

val KClass<*>.intent: Intent
    get() = Intent(MainApplication.application, this.java)
