/*
 * Filters entries by a case-insensitive match of the trimmed query against name plus protocol,
 * optionally keeping only positive delays. It then sorts by delay or by locale-aware name (any
 * other sort key keeps input order), and finally by rank; delayText renders delays as text.
 */
package com.belvetec.ang.util

import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.lte.LteCatalog
import java.text.Collator

object ServerOrder {
    data class Entry(
        val id: String,
        val name: String,
        val protocol: String,
        val delay: Long,
        val favoriteKey: String = id
    )

    fun order(items: List<Entry>, sort: String, query: String = "", availableOnly: Boolean = false): List<Entry> {
        val needle = query.trim()
        val filtered = items.filter { item ->
            (needle.isEmpty() || "${item.name} ${item.protocol}".contains(needle, ignoreCase = true)) &&
                (!availableOnly || item.delay > 0)
        }
        val sorted = when (sort) {
            "ping" -> filtered.sortedWith(compareBy<Entry> {
                // Positive delays come first, ordered by value, then zero, then negative, so
                // delays 300, -1, 0, 120 become 120, 300, 0, -1.
                when {
                    it.delay > 0 -> 0
                    it.delay == 0L -> 1
                    else -> 2
                }
            }.thenBy { it.delay.takeIf { delay -> delay > 0 } ?: 0L })
            "name" -> {
                val collator = Collator.getInstance(AppText.locale())
                filtered.sortedWith { left, right -> collator.compare(left.name, right.name) }
            }
            else -> filtered
        }
        /**
         * sortedBy is stable, so rank decides first and the previous order holds among equal
         * ranks.
         */
        return sorted.sortedBy { LteCatalog.rank(it.name) }
    }

    fun delayText(delay: Long): String = when {
        delay > 0 -> AppText.text(R.string.pro1_text_aa7ac92e9b, delay)
        delay < 0 -> AppText.text(R.string.pro1_text_63c1a28b05)
        else -> AppText.text(R.string.pro1_text_601f66618b)
    }
}
