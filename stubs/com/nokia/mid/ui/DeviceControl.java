// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. There is no vibra
// motor here: it keeps the strength of the running vibration, 0 once stopped.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int vibraStrength;

    public static void startVibra(int strength, long duration) {
        vibraStrength = strength;
    }

    public static void stopVibra() {
        vibraStrength = 0;
    }
}
