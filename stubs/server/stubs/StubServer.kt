// Stand-in for the service's HTTPS hosts (stubs/hosts.txt): one TLS server on 127.0.0.1:443 that
// hands each request to the handler installed for its Host. Runs and tests reach it only through
// -Djdk.net.hosts.file and the trust store the build makes (target/stub/); the app keeps its URLs.
package stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.toHeaders
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer : Closeable {
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    private val server = MockWebServer()

    /** Serves every request whose Host is one of hosts with handler. */
    fun route(vararg hosts: String, handler: (RecordedRequest) -> MockResponse) = apply {
        hosts.forEach { routes[it] = handler }
    }

    fun start(port: Int = 443) = apply {
        val password = "stubpass".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("target/stub/server.p12").inputStream().use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.useHttps(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }.socketFactory)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val host = request.url.host
                return routes[host]?.invoke(request) ?: response(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    override fun close() = server.close()

    companion object {
        fun response(code: Int, body: String = "", headers: Map<String, String> = emptyMap()) =
            MockResponse(code, headers.toHeaders(), body)
    }
}
