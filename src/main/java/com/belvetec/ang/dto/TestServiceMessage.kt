package com.belvetec.ang.dto

import java.io.Serializable

/** A command for the server test service: its code and the servers it concerns. */
data class TestServiceMessage(val key: Int, val guids: List<String> = emptyList()) : Serializable
