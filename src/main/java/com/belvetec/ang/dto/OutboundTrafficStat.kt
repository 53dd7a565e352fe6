package com.belvetec.ang.dto

/** One of the core's per-outbound byte counters; direction is "uplink" or "downlink". */
data class OutboundTrafficStat(val tag: String, val direction: String, val value: Long)
