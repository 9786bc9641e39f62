/*
 * Checks that ThermalPrinterPackage creates exactly two native modules, the thermal printer first
 * and the pole display second, each under the name getName reports, and no view managers.
 */
package com.ixsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThermalPrinterPackageTest {

    @Test
    public void createsBothModulesUnderTheirNames() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        ThermalPrinterPackage reactPackage = new ThermalPrinterPackage();
        List<NativeModule> modules = reactPackage.createNativeModules(context);
        // The checks below rely on this order: index 0 must be the printer module and index 1 the
        // display module.
        assertEquals(2, modules.size());
        assertTrue(modules.get(0) instanceof ThermalPrinterModule);
        assertEquals("ThermalPrinter", modules.get(0).getName());
        assertTrue(modules.get(1) instanceof PoleDisplayModule);
        assertEquals("PoleDisplayModule", modules.get(1).getName());
        assertTrue(reactPackage.createViewManagers(context).isEmpty());
    }
}
