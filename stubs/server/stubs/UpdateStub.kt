// Stand-in for the update feed host (updates.example): serves update.json and the one APK it was
// given, the manifest describing that APK by its real size and SHA-256 unless told otherwise.
package stubs

import java.security.MessageDigest
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer

class UpdateStub(
    private val apk: ByteArray,
    private val versionCode: Long,
    private val abi: String,
    sha256: String? = null,
    private val size: Int = apk.size,
) {
    private val sha256 = sha256 ?: MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    val manifest
        get() = """{"package":"com.belvetec.ang","versionCode":$versionCode,"versionName":"1.0.$versionCode",""" +
            """"minSdk":26,"notes":"Notes $versionCode","apks":{"$abi":{"url":"https://$HOST$APK","sha256":"$sha256","size":$size}}}"""

    fun handle(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
        FEED -> StubServer.response(200, manifest, mapOf("Content-Type" to "application/json"))
        APK -> MockResponse.Builder().code(200).body(Buffer().write(apk)).build()
        else -> StubServer.response(404)
    }

    /** A started server answering for the feed host; close it after use. */
    fun serve(): StubServer = StubServer().route(HOST) { handle(it) }.start()

    companion object {
        const val HOST = "updates.example"
        const val FEED = "/updates/android/update.json"
        const val APK = "/updates/android/app.apk"
    }
}
