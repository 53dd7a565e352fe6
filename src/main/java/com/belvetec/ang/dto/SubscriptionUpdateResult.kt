/*
 * Counts from updating subscriptions; plus lets per-subscription results fold into one total.
 */
package com.belvetec.ang.dto

data class SubscriptionUpdateResult(
    val configCount: Int = 0,
    val updatedCount: Int = 0,
    val failureCount: Int = 0,
    val skippedCount: Int = 0,
    /** The running connection was kept instead of replacing servers or starting recovery. */
    val connectionPreserved: Boolean = false,
) {
    /**
     * Counts add up; connectionPreserved stays true once any part kept the connection.
     */
    operator fun plus(other: SubscriptionUpdateResult) = SubscriptionUpdateResult(
        configCount + other.configCount,
        updatedCount + other.updatedCount,
        failureCount + other.failureCount,
        skippedCount + other.skippedCount,
        connectionPreserved || other.connectionPreserved,
    )
}
