package com.belvetec.ang.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** Supplies the activity's ViewModelStore for the viewModels delegate. */
internal class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    /**
     * Read at each call, not captured at construction.
     */
    override fun invoke() = activity.viewModelStore
}
