package com.belvetec.ang.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class HomeActivitySpecialInlinedViewModelsDefault1(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    /**
     * Reads the activity's default factory each time this is invoked.
     */
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
