/*
 * Starts a device manager on the loopback interface and polls its device list every 100 ms, for at
 * most 150 rounds (about 15 seconds), until a device with a non-null name appears. It then
 * connects, waits for the remote connection to report ready, prints the device's details and
 * settings, disconnects and stops. The try-with-resources block closes the manager even when a
 * step throws.
 */
package examples;

import com.js.uremote.device.DeviceManager;
import com.js.uremote.device.DeviceRecord;

/** Finds a uTrack on the loopback interface, connects, prints its name, type and settings, and disconnects. */
public final class UTrackExample {
    public static void main(String[] args) throws Exception {
        try (DeviceManager manager = new DeviceManager("lo")) {
            manager.start();
            DeviceRecord device = null;
            for (int i = 0; i < 150 && device == null; i++) {
                Thread.sleep(100);
                // Devices whose name is still null are passed over, so the loop keeps waiting
                // until one has a name.
                device = manager.getDevices().stream().filter(found -> found.getName() != null).findFirst().orElse(null);
            }
            if (device == null) {
                System.out.println("No uTrack found on lo; start the stand-in first.");
                return;
            }
            manager.connect(device);
            manager.getRemoteConnection().awaitReady();
            System.out.println("Connected to " + device.getName() + " (" + device.getDeviceType().getDisplayName()
                    + ", MAC " + device.getMacAddress() + ") at " + device.getIpAddress());
            System.out.println("Settings: " + manager.getDeviceSettings());
            manager.disconnect();
            manager.stop();
        }
    }
}
