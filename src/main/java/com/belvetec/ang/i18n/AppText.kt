/*
 * Resolves string resources in the locale from SettingsManager, falling back to the "ru" tag when
 * the application is not reachable. Without an application, text comes from TextFallbacks.
 * Otherwise one localized Resources is cached, keyed by the locale tag and UI mode, and rebuilt
 * when that key changes.
 */
package com.belvetec.ang.i18n

import android.content.res.Configuration
import android.content.res.Resources
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.SettingsManager
import java.util.Locale

object AppText {
    @Volatile
    private var cached: LocalResources? = null

    fun locale(): Locale =
        runCatching { AngApplication.application }
            .getOrNull()
            ?.let { SettingsManager.getLocale() }
            ?: Locale.forLanguageTag("ru")

    fun text(id: Int, vararg args: Any): String {
        val app = runCatching { AngApplication.application }.getOrNull()
        val target = locale()
        val result = if (app == null) {
            TextFallbacks.get(id)
        } else {
            val tag = target.toLanguageTag() + ":" + app.resources.configuration.uiMode
            // The cache is checked again inside the lock so that racing callers build only one
            // Resources per key.
            val localized = cached?.takeIf { it.tag == tag }?.resources ?: synchronized(this) {
                cached?.takeIf { it.tag == tag }?.resources ?: Configuration(app.resources.configuration)
                    .apply { setLocale(target); setLayoutDirection(target) }
                    .let(app::createConfigurationContext)
                    .resources
                    .also { cached = LocalResources(tag, it) }
            }
            localized.getString(id)
        }
        // With no args the raw string is returned, so a lone % in it is left as is.
        return if (args.isEmpty()) result else String.format(target, result, *args)
    }

    private data class LocalResources(val tag: String, val resources: Resources)
}
