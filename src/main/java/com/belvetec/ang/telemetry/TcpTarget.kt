/*
 * Host and port pair that TcpConnectProbe connects to.
 */
package com.belvetec.ang.telemetry

data class TcpTarget(val host: String, val port: Int)
