package com.belvetec.ang.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal fun ConnectRecoveredServerReference(receiver: Any): (String) -> Unit = object : FunctionReferenceImpl(1, receiver, TvActivity::class.java, "connectRecoveredServer", "connectRecoveredServer(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(reference: String) {
        (receiver as TvActivity).connectRecoveredServer(reference)
    }
}
