package com.pelvitix.battery.main;

import com.junkchen.blelib.BleService;

/**
 * Holds the BleService that MyBatteryActivity binds, so the other screens can reach it.
 */
public class ServiceKeeper {
    private static BleService bleService;

    public static BleService getBleService() {
        return bleService;
    }

    public static void setBleService(BleService service) {
        bleService = service;
    }
}
