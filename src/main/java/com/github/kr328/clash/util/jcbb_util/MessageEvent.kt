/*
 * Event that carries a MessageType and a Bundle payload. The string property reads the key_string
 * entry and is null when that entry is absent.
 */
package com.github.kr328.clash.util.jcbb_util

import android.os.Bundle

data class MessageEvent(var type: MessageType) {
    // MessageTypeUtil numbers the types from 1
    constructor(type: Int) : this(MessageType.values()[type - 1])

    var bundle: Bundle = Bundle()

    val string: String?
        get() = bundle.getString("key_string")


}
