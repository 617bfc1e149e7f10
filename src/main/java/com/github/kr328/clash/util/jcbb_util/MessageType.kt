package com.github.kr328.clash.util.jcbb_util

/** The kinds of EventBus message; MessageEvent(n) is the n-th (MessageTypeUtil numbers them from 1). */
enum class MessageType {
    EVENTBUS_SHOWTOAST, EVENTBUS_SHOWLOG, EVENTBUS_UPDATEVIEWSEND
}
