/*
 * Picks which profile key to select after an import. choose keeps the previous key when appending
 * or when the previous profile belongs to another subscription. Otherwise it looks for a profile
 * that resembles the previous one, and falls back to the first profile.
 */
package com.belvetec.ang.subscription

import com.belvetec.ang.dto.entities.ProfileItem

object ImportSelection {
    /**
     * A null or blank value on either side never counts as equal; otherwise the values are
     * compared trimmed and without regard to case.
     */
    private fun same(left: String?, right: String?): Boolean =
        !left.isNullOrBlank() && !right.isNullOrBlank() && left.trim().equals(right.trim(), true)

    private fun List<Pair<String, ProfileItem>>.firstKey(match: (ProfileItem) -> Boolean): String? =
        firstOrNull { match(it.second) }?.first

    /**
     * Stricter matches are tried first: all four fields, then remarks alone, then server, port and
     * password, and finally server alone.
     */
    fun matched(profiles: List<Pair<String, ProfileItem>>, target: ProfileItem): String? =
        profiles.firstKey {
            same(it.remarks, target.remarks) && same(it.server, target.server) &&
                same(it.serverPort, target.serverPort) && same(it.password, target.password)
        }
            ?: profiles.firstKey { same(it.remarks, target.remarks) }
            ?: profiles.firstKey {
                same(it.server, target.server) && same(it.serverPort, target.serverPort) &&
                    same(it.password, target.password)
            }
            ?: profiles.firstKey { same(it.server, target.server) && same(it.serverPort, target.serverPort) }
            ?: profiles.firstKey { same(it.server, target.server) }

    fun choose(
        profiles: List<Pair<String, ProfileItem>>,
        previousKey: String?,
        previous: ProfileItem?,
        subscriptionId: String,
        append: Boolean = false
    ): String? {
        if (profiles.isEmpty()) return previousKey
        if (previous != null && previousKey != null && (append || previous.subscriptionId != subscriptionId)) {
            return previousKey
        }
        return previous?.let { matched(profiles, it) } ?: profiles.first().first
    }
}
