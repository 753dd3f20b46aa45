package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's device API (com.nokia.mid.ui.DeviceControl), which a
 * Nokia phone provides and no package serves. It lets the game build and run
 * in MicroEmulator; it is compiled but kept out of the game's jar.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
