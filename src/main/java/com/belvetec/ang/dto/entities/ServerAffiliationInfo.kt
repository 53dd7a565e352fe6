package com.belvetec.ang.dto.entities

/** What a server carries beside its config: its last measured delay (0 untested, -1 failed). */
data class ServerAffiliationInfo(var testDelayMillis: Long = 0L)
