package com.github.kr328.clash.util.jcbb_util

import android.os.Bundle

data class MessageEvent(var type: Int) {
    /**
     * Declared in the body, so equals, hashCode and copy only cover type.
     */
    var bundle: Bundle = Bundle()

    fun getString(): String? {
        return bundle.getString("key_string")
    }


}
