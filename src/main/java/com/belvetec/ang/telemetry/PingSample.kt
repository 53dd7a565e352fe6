/*
 * One ping measurement: when it was taken and its millis value.
 */
package com.belvetec.ang.telemetry

import java.io.Serializable

data class PingSample(
    val at: Long,
    val millis: Long,
) : Serializable
