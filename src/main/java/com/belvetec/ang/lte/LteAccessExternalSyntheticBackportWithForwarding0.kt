/*
 * Declares an empty class with no members.
 */
package com.belvetec.ang.lte

class LteAccessExternalSyntheticBackportWithForwarding0
