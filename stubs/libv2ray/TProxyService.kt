// Stand-in for hev-socks5-tunnel, the native helper that carries a TUN device's packets to a local
// SOCKS inbound (its JNI class TProxyService), with the two calls the app makes. It reads the YAML
// config it is given and moves no packets: the host's TUN descriptor carries none here.
package hev.htproxy

import java.io.File

object TProxyService {
    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int) {
        check("socks5:" in File(configPath).readText()) { "no socks5 section" }
    }

    /**
     * Does nothing here, whereas the native call stops the tunnel that the start call ran.
     */
    @JvmStatic
    fun TProxyStopService() = Unit
}
