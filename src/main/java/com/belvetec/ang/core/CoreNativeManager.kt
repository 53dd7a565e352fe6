/*
 * Prepares the core library's process environment and creates its controllers. The service manager
 * runs initCoreEnv before each new controller.
 */
package com.belvetec.ang.core

import android.content.Context
import android.system.Os
import com.belvetec.ang.settings.ClientPreferences
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import java.io.File

object CoreNativeManager {
    /**
     * The core's Go runtime takes its collector pace and memory ceiling from GOGC/GOMEMLIMIT, so
     * they are set before the library is first touched. Geo files live in filesDir/assets.
     */
    fun initCoreEnv(context: Context) {
        Os.setenv("GOGC", ClientPreferences.string("pro1_core_gc", "100"), true)
        val memory = ClientPreferences.number("pro1_core_memory_mb", 0, 0, 1024)
        // A value of 0 unsets the limit; 256 sets GOMEMLIMIT to 256MiB.
        if (memory > 0) Os.setenv("GOMEMLIMIT", "${memory}MiB", true) else Os.unsetenv("GOMEMLIMIT")
        // mkdirs makes sure the geo file directory exists before the core is given its path.
        Libv2ray.initCoreEnv(File(context.filesDir, "assets").apply { mkdirs() }.absolutePath, "")
    }

    fun newCoreController(handler: CoreCallbackHandler): CoreController = Libv2ray.newCoreController(handler)

    fun getLibVersion(): String = Libv2ray.checkVersionX()
}
