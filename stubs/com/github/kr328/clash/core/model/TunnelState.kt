// Stand-in for the VPN core's models: the tunnel's mode and a proxy provider.
package com.github.kr328.clash.core.model

data class TunnelState(val mode: Mode) {
    enum class Mode { Direct, Global, Rule, Script }
}

data class Provider(val name: String)
