/*
 * One notification; notified is the only mutable field, and eventKey defaults to empty when
 * absent.
 */
package com.belvetec.ang.notifications

data class MobileMessage(
    val id: Long,
    val category: String,
    val title: String,
    val body: String,
    val actionUrl: String,
    val createdAt: Long,
    val expiresAt: Long,
    var notified: Boolean = false,
    val eventKey: String = "",
)
