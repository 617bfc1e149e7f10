package com.github.kr328.clash.common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay

/** A channel that gives Unit every period milliseconds while the scope lives. */
@OptIn(ExperimentalCoroutinesApi::class)
fun CoroutineScope.ticker(period: Long): ReceiveChannel<Unit> = produce {
    while (true) {
        delay(period)
        send(Unit)
    }
}
