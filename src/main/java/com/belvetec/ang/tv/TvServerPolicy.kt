/*
 * Decides whether a server is listed. On a TV every server is listed. Elsewhere, a server whose
 * remarks contain TV or ТВ as a separate word is hidden, so "Server TV" is hidden on a phone but
 * "TVision" is not. Callers that omit isTv get every server.
 */
package com.belvetec.ang.tv

object TvServerPolicy {
    // A standalone marker like LteCatalog's, so "TVision" or "ТВЕРЬ" don't count.
    private val tvOnly = Regex("(?:^|[^\\p{L}\\p{N}])(?:TV|ТВ)(?:$|[^\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)

    /**
     * Servers the service marks for TV ("… TV", "ТВ …") are set up for the TV app and kept off
     * phones; a TV shows every server.
     */
    fun allows(remarks: String, isTv: Boolean = true): Boolean = isTv || !tvOnly.containsMatchIn(remarks)
}
