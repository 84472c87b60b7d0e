/*
 * Holds a Bluetooth device with its name, address and selection flag; entries are equal when both
 * names and both addresses match, and one with a null name or address equals nothing.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    public BluetoothDevice device;
    public String name;
    public String address;
    public boolean selected;

    @Override
    public boolean equals(Object o) {
        if (o instanceof BleDevice) {
            BleDevice compare = (BleDevice) o;
            if (name != null && address != null) {
                return name.equals(compare.name)
                        && address.equals(compare.address);
            }
        }
        return false;
    }
}
