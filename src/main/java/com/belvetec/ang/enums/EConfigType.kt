/*
 * Lists the config kinds, each with the scheme its share links begin with; CUSTOM has an empty
 * scheme.
 */
package com.belvetec.ang.enums

enum class EConfigType(val protocolScheme: String) {
    VMESS("vmess://"),
    CUSTOM(""),
    SHADOWSOCKS("ss://"),
    SOCKS("socks://"),
    VLESS("vless://"),
    TROJAN("trojan://"),
    WIREGUARD("wireguard://"),
    HYSTERIA("hysteria://"),
    HYSTERIA2("hysteria2://"),
}
