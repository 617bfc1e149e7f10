/*
 * Open, empty AppCompat activity that screens can extend.
 */
package com.github.kr328.clash.util.jcbb_util

import androidx.appcompat.app.AppCompatActivity

open class BaseView : AppCompatActivity()
