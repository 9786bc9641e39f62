package com.ixsazo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The package the host app registers: it creates the printer and pole display modules.
 */
class ThermalPrinterPackage : ReactPackage {

    /**
     * Each call builds new instances of both modules on the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(ThermalPrinterModule(reactContext), PoleDisplayModule(reactContext))
    }

    /**
     * The package adds no native views, only modules.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
