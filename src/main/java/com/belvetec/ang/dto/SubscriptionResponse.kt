package com.belvetec.ang.dto

/** A subscription download: the body and the subscription-userinfo and profile-title headers. */
data class SubscriptionResponse(val body: String?, val userInfo: String?, val title: String?)
