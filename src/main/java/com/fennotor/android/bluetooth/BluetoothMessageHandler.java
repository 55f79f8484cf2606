/*
 * Maps each message code from the session to one action. State changes, updates and upload or
 * firmware events become broadcasts sent through the service, while report lines, upload progress
 * and unknown codes are only logged.
 */
package com.fennotor.android.bluetooth;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.fennotor.android.utils.Logger;
import com.fennotor.bluetooth.protocol.Packet;

/**
 * Turns the session's messages into the broadcasts that the app's receivers listen for. Runs on
 * the thread that created the service.
 */
public class BluetoothMessageHandler extends Handler {
    private static final Logger logger = Logger.getInstance(BluetoothMessageHandler.class);

    private final BluetoothService service;

    public BluetoothMessageHandler(BluetoothService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only codes 1, 2, 10, 11, 16, 17 and 18 produce a broadcast; each intent carries just its
        // action and, for codes 1 and 2, one extra.
        switch (msg.what) {
            case 1:
                // arg1 carries the state code
                send(new Intent("BLUETOOTH_SERVICE_STATE").putExtra("STATE_EXTRA", msg.arg1));
                break;
            case 2:
                // msg.obj must be a Packet here; it travels as the PAYLOAD_EXTRA extra.
                send(new Intent("BLUETOOTH_SERVICE_UPDATE").putExtra("PAYLOAD_EXTRA", (Packet) msg.obj));
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // error, message, request and response lines from Logger.report*
                logger.d(String.valueOf(msg.obj));
                break;
            case 10:
                send(new Intent("BLUETOOTH_SERVICE_UPLOAD_BEGIN"));
                break;
            case 11:
                send(new Intent("BLUETOOTH_SERVICE_UPLOAD_FINISHED"));
                break;
            case 12:
                // Progress goes only to the log; receivers hear no broadcast for it.
                BluetoothUploadProgress progress = (BluetoothUploadProgress) msg.obj;
                logger.d("Upload progress: ", Long.toString(progress.getCurrentByteOffset()), " of ",
                        Long.toString(progress.getTotalBytes()), " bytes");
                break;
            case 16:
                send(new Intent("BLUETOOTH_SERVICE_UPLOAD_FAIL"));
                break;
            case 17:
                send(new Intent("BLUETOOTH_SERVICE_FIRMWARE_UPDATE"));
                break;
            case 18:
                send(new Intent("BLUETOOTH_SERVICE_UPLOAD_SUCCESS"));
                break;
            default:
                // An unknown code is logged as a warning and dropped.
                logger.w("Unknown message from the bluetooth session: ", Integer.toString(msg.what));
        }
    }

    private void send(Intent intent) {
        service.sendBroadcast(intent);
    }
}
