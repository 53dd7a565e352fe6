/*
 * Switches the launcher icon by enabling the component named Launcher plus the chosen variant and
 * disabling the other three, then stores the choice in settings.
 */
package com.belvetec.ang.settings

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object LauncherIcon {
    private val names = listOf("Default", "Green", "Dark", "Blue")

    fun apply(context: Context, selected: String) {
        // An unknown name throws IllegalArgumentException before any component changes.
        require(selected in names)
        val manager = context.packageManager
        // DONT_KILL_APP keeps the running process alive while the components switch.
        manager.setComponentEnabledSetting(ComponentName(context, "${context.packageName}.Launcher$selected"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        names.filterNot { it == selected }.forEach {
            manager.setComponentEnabledSetting(ComponentName(context, "${context.packageName}.Launcher$it"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }
        ClientPreferences.set("pro1_launcher_icon", selected)
    }
}
