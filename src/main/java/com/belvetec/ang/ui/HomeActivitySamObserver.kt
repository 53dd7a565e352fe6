package com.belvetec.ang.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class HomeActivitySamObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(p0: Any?) {
        function(p0)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * Equal when both wrap the same function, so removing by a new wrapper still matches.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    /**
     * Hashes the same delegate that equals compares.
     */
    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
