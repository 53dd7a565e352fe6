// Stand-in for the service's diagnostics endpoint (https://service.example/api/diagnostics/reports
// and .../metrics): keeps every report and metric batch it is sent and acknowledges its id.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import java.util.concurrent.CopyOnWriteArrayList

class ReportStub {
    val reports = CopyOnWriteArrayList<JsonObject>()
    val metrics = CopyOnWriteArrayList<JsonObject>()

    fun handle(request: RecordedRequest): MockResponse {
        val list = when (request.url.encodedPath) {
            "/api/diagnostics/reports" -> reports
            "/api/diagnostics/metrics" -> metrics
            else -> return StubServer.response(404)
        }
        val body = runCatching { JsonParser.parseString(request.body!!.utf8()).asJsonObject }.getOrNull()
        val id = body?.get("id")?.asString
        if (request.method != "POST" || body == null || id == null) return StubServer.response(400)
        list += body
        return StubServer.response(200, """{"accepted":["$id"]}""", mapOf("Content-Type" to "application/json"))
    }
}
