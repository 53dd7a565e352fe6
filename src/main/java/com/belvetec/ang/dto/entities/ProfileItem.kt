package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

/**
 * One server. The share-link formats (fmt) fill the fields of their protocol and the core config
 * builder turns them into an outbound; a CUSTOM item keeps its whole config as the server's raw
 * text and only names it here. Every field has a default, so Gson builds it through the no-argument
 * constructor and a field missing from stored JSON keeps its default.
 */
data class ProfileItem(
    var configType: EConfigType = EConfigType.CUSTOM,
    var subscriptionId: String = "",
    var remarks: String = "",
    var description: String? = null,
    var server: String? = null,
    var serverPort: String? = null,
    /** The user id of VMess/VLESS, else the protocol's password. */
    var password: String? = null,
    /** Shadowsocks cipher, VMess security. */
    var method: String? = null,
    var username: String? = null,
    var flow: String? = null,
    /** Transport: tcp, ws, grpc, httpupgrade, xhttp, kcp, h2, quic. */
    var network: String? = null,
    var headerType: String? = null,
    var host: String? = null,
    /** Path of ws/httpupgrade/xhttp/h2, service name of grpc, seed of kcp. */
    var path: String? = null,
    /** grpc "multi"/"gun", xhttp mode. */
    var mode: String? = null,
    /** Stream security: "", "tls" or "reality". */
    var security: String? = null,
    var sni: String? = null,
    var alpn: String? = null,
    var fingerPrint: String? = null,
    var insecure: Boolean? = null,
    /** REALITY public key, or the WireGuard peer's public key. */
    var publicKey: String? = null,
    var shortId: String? = null,
    var spiderX: String? = null,
    /** WireGuard private key. */
    var secretKey: String? = null,
    var preSharedKey: String? = null,
    var localAddress: String? = null,
    var reserved: String? = null,
    var mtu: Int? = null,
    var obfsPassword: String? = null,
    var portHopping: String? = null,
    var pinSHA256: String? = null,
    var proxyChainProfiles: String? = null,
)
