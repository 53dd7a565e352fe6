package com.belvetec.ang.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class HomeActivitySpecialInlinedViewModelsDefault2(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // ViewModels are kept in the activity's own store.
        return activity.viewModelStore
    }
}
