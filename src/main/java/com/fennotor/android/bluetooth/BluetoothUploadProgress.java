/*
 * Holds a byte offset and total for an upload so they can be serialized for IPC; getUploadPercent
 * gives their ratio.
 */
package com.fennotor.android.bluetooth;

import java.io.Serializable;

/**
 * A logical representation of the upload progress that is suitable for serialization and transmission
 * via an IPC call.
 * 
 */
public class BluetoothUploadProgress implements Serializable {

    private static final long serialVersionUID = 1L;

    private long totalBytes = 0;
    private long currentByteOffset = 0;

    public BluetoothUploadProgress() {
    }
    public BluetoothUploadProgress(final long currentByteOffset, final long totalBytes) {
        this.currentByteOffset = currentByteOffset;
        this.totalBytes = totalBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(final long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getCurrentByteOffset() {
        return currentByteOffset;
    }

    public void setCurrentByteOffset(final long currentByteOffset) {
        this.currentByteOffset = currentByteOffset;
    }

    public double getUploadPercent() {
        // Returns a fraction not scaled by 100: an offset of 50 of 200 gives 0.25. A total of 0
        // gives NaN or Infinity from double division instead of an exception.
        return (double) currentByteOffset / (double) totalBytes;
    }
}
