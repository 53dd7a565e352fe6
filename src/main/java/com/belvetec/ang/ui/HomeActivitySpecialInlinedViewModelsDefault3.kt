package com.belvetec.ang.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * The producer is optional; null means use the activity's extras.
 */
class HomeActivitySpecialInlinedViewModelsDefault3(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // Falls back to the activity's extras when there is no producer or it yields nothing
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
