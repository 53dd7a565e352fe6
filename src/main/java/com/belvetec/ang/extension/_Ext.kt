/*
 * Extensions that tell whether a config kind is a whole core config and whether a string is
 * neither null nor empty.
 */
package com.belvetec.ang.extension

import com.belvetec.ang.enums.EConfigType

/** A whole core config (JSON) rather than one server of one protocol. */
fun EConfigType.isComplexType(): Boolean = this == EConfigType.CUSTOM

fun String?.isNotNullEmpty(): Boolean = !this.isNullOrEmpty()
