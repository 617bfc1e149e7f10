// Stand-in for the VPN core's log message model.
package com.github.kr328.clash.core.model

import java.util.Date

data class LogMessage(val level: Level, val message: String, val time: Date) {
    enum class Level { Debug, Info, Warning, Error, Silent, Unknown }
}
