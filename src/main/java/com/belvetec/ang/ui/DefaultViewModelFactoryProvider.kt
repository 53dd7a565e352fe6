package com.belvetec.ang.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/** Supplies the activity's default ViewModel factory for the viewModels delegate. */
internal class DefaultViewModelFactoryProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    /**
     * Read at each call, not captured when this provider is built.
     */
    override fun invoke() = activity.defaultViewModelProviderFactory
}
