/*
 * Returns the first distinct id, in list order, that both connects and passes access, or null.
 */
package com.belvetec.ang.lte

object LteFailover {
    suspend fun run(
        ids: List<String>,
        connect: suspend (String) -> Boolean,
        access: suspend (String) -> Boolean
    ): String? {
        ids.distinct().forEach { id ->
            if (connect(id) && access(id)) return id
        }
        return null
    }
}
