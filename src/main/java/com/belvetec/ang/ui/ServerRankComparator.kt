package com.belvetec.ang.ui

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.lte.LteCatalog

/**
 * Orders server pairs by the [LteCatalog] rank of their profile remarks.
 */
internal object ServerRankComparator : Comparator<Pair<*, ProfileItem>> {
    override fun compare(o1: Pair<*, ProfileItem>, o2: Pair<*, ProfileItem>): Int {
        // Ascending rank, so lower ranks sort first; the pair's first element is ignored.
        return compareValues(LteCatalog.rank(o1.second.remarks), LteCatalog.rank(o2.second.remarks))
    }
}
