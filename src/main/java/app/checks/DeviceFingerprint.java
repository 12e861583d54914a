package app.checks;

import device.props.SystemPropertyReader;

/**
 * Device traits read from system properties.
 */
public final class DeviceFingerprint {
    public static final DeviceFingerprint instance = new DeviceFingerprint();

    /**
     * An emulator sets ro.kernel.qemu to 1.
     */
    public boolean isSimulator() {
        // Putting the literal first makes a missing (null) property compare as false rather than
        // throw.
        return "1".equals(SystemPropertyReader.getInstance().getProperty("ro.kernel.qemu"));
    }
}
