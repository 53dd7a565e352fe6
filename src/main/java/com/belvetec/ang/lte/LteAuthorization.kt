/*
 * Decides whether a profile or a subscription account is blocked by reading stored profiles and
 * subscriptions and passing what it finds to LteEntitlement.allowed. session resolves a profile
 * guid into whether a subscription is required and which one, blocked evaluates that session, and
 * blockedAccount looks an account up by its subscription URL.
 */
package com.belvetec.ang.lte

import com.belvetec.ang.handler.MmkvManager

object LteAuthorization {
    data class Session(
        val required: Boolean,
        val subscriptionId: String,
    )

    fun session(guid: String?): Session {
        // Without a stored profile a subscription is required and none is known.
        if (guid == null) return Session(true, "")
        val profile = MmkvManager.decodeServerConfig(guid) ?: return Session(true, "")
        return Session(
            LteEntitlement.requiresSubscription(profile.remarks, MmkvManager.decodeServerRaw(guid)),
            profile.subscriptionId,
        )
    }

    /**
     * A session that needs no subscription is never blocked; a blank subscription id or one with
     * no stored URL is passed as accountExists false.
     */
    fun blocked(session: Session): Boolean {
        if (!session.required) return false
        val subscription = session.subscriptionId
            .takeIf(String::isNotBlank)
            ?.let { MmkvManager.decodeSubscription(it) }
        return !LteEntitlement.allowed(
            required = true,
            accountExists = subscription?.url.orEmpty().isNotBlank(),
            usage = subscription?.usageInfo,
        )
    }

    fun blockedProfile(guid: String?): Boolean = blocked(session(guid))

    /**
     * Matches the first stored subscription whose URL equals account exactly; with no match,
     * accountExists is false and usage is null.
     */
    fun blockedAccount(account: String): Boolean {
        val subscription = MmkvManager.decodeSubscriptions()
            .firstOrNull { it.subscription.url == account }
            ?.subscription
        return !LteEntitlement.allowed(
            required = true,
            accountExists = subscription != null,
            usage = subscription?.usageInfo,
        )
    }
}
