package com.belvetec.ang.ui

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.lte.LteCatalog

/**
 * Orders server pairs by the [LteCatalog] rank of their profile remarks.
 */
internal object ServerRankComparator : Comparator<Pair<*, ProfileItem>> {
    override fun compare(left: Pair<*, ProfileItem>, right: Pair<*, ProfileItem>): Int {
        // Ascending rank, so lower ranks sort first; the pair's first element is ignored.
        return compareValues(LteCatalog.rank(left.second.remarks), LteCatalog.rank(right.second.remarks))
    }
}
