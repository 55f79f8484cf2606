/*
 * Looks up the device's default Bluetooth adapter once, in the constructor, and picks bonded
 * devices whose MAC address starts with the prefix in OUI_FENNOTOR. Methods that use the adapter
 * check it for null first, except getDevice, so on hardware without Bluetooth they return false or
 * do nothing. getPairedFennotorArmbands returns null when Bluetooth is missing or off, an empty
 * set when the bonded list is unavailable, and otherwise the matching devices.
 */
package com.fennotor.android.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

public class BluetoothHelper {

  /**
   * Public and not final, so any code can reassign it. Matching is a case-sensitive prefix test on
   * the colon-separated address string; for example, "94:A7:BC:01:02:03" matches.
   */
  public static String OUI_FENNOTOR = "94:A7:BC";

  private static final Logger logger = Logger.getInstance(BluetoothHelper.class);

  private final BluetoothAdapter bluetoothAdapter;
    
  public Set<BluetoothDevice> getPairedFennotorArmbands() {
    
    // Stays null when Bluetooth is missing or disabled, so callers must tell null apart from an
    // empty set.
    Set<BluetoothDevice> armbands = null;
    
    if (bluetoothEnabled()) {
      
      armbands = new HashSet<BluetoothDevice>();
      Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
  
      // for troubleshooting
      if (pairedDevices == null) {
        logger.e("unknown error getting a list of paired bluetooth devices");
        // Returns the empty set here, not null, although Bluetooth is on.
        return armbands;
      }
  
      // look for FennoTor Armbands...
      for (BluetoothDevice device : pairedDevices) {
        String address = device.getAddress();
        logger.d("Found bluetooth device: ", address);
        if (address.startsWith(OUI_FENNOTOR)) {
          logger.d("Bluetooth device is a Fennotor Armband: ", address);
          armbands.add(device);
        }
      }
    }
    
    return armbands;
    
  }

  public BluetoothHelper() {
    // Null on devices without Bluetooth; the reference never changes for this helper's lifetime.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  public boolean bluetoothSupported() {
    return bluetoothAdapter != null;
  }

  public boolean bluetoothEnabled() {
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
  }
  
  public BluetoothAdapter getBluetoothAdapter() {
    return bluetoothAdapter;
  }

  public void cancelDiscovery() {
    if(null != bluetoothAdapter) {
      bluetoothAdapter.cancelDiscovery();
    }
  }

  public void startDiscovery() {
    if (null != bluetoothAdapter) {
      logger.d("Starting Bluetooth Discovery");
      bluetoothAdapter.startDiscovery();
    }
  }

  public boolean isFennotorArmband(String address) {
    return address != null && address.startsWith(OUI_FENNOTOR);
  }

  public BluetoothDevice getDevice(String address) {
    // No null guard: this throws NullPointerException when the adapter is missing, and
    // getRemoteDevice rejects a malformed address with IllegalArgumentException.
    return bluetoothAdapter.getRemoteDevice(address);
  }

}
