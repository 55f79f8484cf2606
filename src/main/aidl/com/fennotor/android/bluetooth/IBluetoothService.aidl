package com.fennotor.android.bluetooth;

import com.fennotor.android.bluetooth.IUploader;

/**
 * What BluetoothService offers its clients (ArmbandDataManager binds it).
 */
interface IBluetoothService {
    boolean hasDevice();
    String getDeviceName();
    String getDeviceAddress();
    void setDeviceAddress(String deviceAddress);
    int getBluetoothState();
    String getDeviceSerialNumber();
    String getFirmware();
    void startWithDevice(String deviceAddress, boolean isPaired, boolean userInitiated);
    void start(boolean userInitiated);
    void stop();
    void triggerUpdate();
    void setUpdatePeriod(long updatePeriod);
    void triggerUpload(boolean clearArmbandOnSuccess, IUploader callback);
    void suspendServiceAutomation();
    void resumeServiceAutomation();
}
