package com.belvetec.ang.update

import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import java.net.URI
import org.json.JSONException
import org.json.JSONObject

/** One APK build of an offer; size and sha256 are checked by UpdateIntegrity while it downloads. */
data class UpdateApk(val url: String, val sha256: String, val size: Long)

/**
 * The feed's update.json: {"package", "versionCode", "versionName", "minSdk", "notes",
 * "apks": {"<abi>": {"url", "sha256", "size"}}}.
 */
data class UpdateManifest(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val notes: String,
    val apks: Map<String, UpdateApk>,
) {
    /** abis come in the device's order of preference, so the first one offered is the best fit. */
    fun select(abis: List<String>): UpdateApk? = abis.firstNotNullOfOrNull { apks[it] }

    companion object {
        private val SHA256 = Regex("[0-9a-f]{64}")

        // A login in the address would be stored in source.txt and sent with every check.
        fun https(url: String): Boolean = runCatching { URI(url) }.getOrNull()
            ?.let { it.scheme.equals("https", true) && !it.host.isNullOrEmpty() && it.rawUserInfo == null } == true

        fun parse(json: String, expectedPackage: String): UpdateManifest = try {
            val root = JSONObject(json)
            require(root.getString("package") == expectedPackage) { AppText.text(R.string.pro1_text_0d3f895c0d) }
            val list = root.getJSONObject("apks")
            val apks = list.keys().asSequence().associateWith { abi ->
                list.getJSONObject(abi).let { UpdateApk(it.getString("url"), it.getString("sha256").lowercase(), it.getLong("size")) }
            }
            require(apks.values.all { https(it.url) }) { AppText.text(R.string.pro1_text_daf3016694) }
            UpdateManifest(
                expectedPackage, root.getLong("versionCode"), root.getString("versionName"),
                root.getInt("minSdk"), root.optString("notes"), apks,
            ).also {
                require(
                    it.versionCode > 0 && it.versionName.isNotBlank() && it.minSdk > 0 && apks.isNotEmpty() &&
                        apks.values.all { apk -> apk.size > 0 && SHA256.matches(apk.sha256) }
                ) { AppText.text(R.string.pro1_text_10ee96e0cf) }
            }
        } catch (e: JSONException) {
            throw IllegalArgumentException(AppText.text(R.string.pro1_text_10ee96e0cf), e)
        }
    }
}
