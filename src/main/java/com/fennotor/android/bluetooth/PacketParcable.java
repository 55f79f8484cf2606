/*
 * Wraps a Packet so it can travel in a Parcel, writing it as a Java serializable object and
 * reading it back through CREATOR.
 */
package com.fennotor.android.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import com.fennotor.bluetooth.protocol.Packet;

public class PacketParcable implements Parcelable {
    private Packet packet = null;

    public PacketParcable(Packet packet) {
        this.packet = packet;
    }

    @Override
    public int describeContents() {
        // The content holds no file descriptors, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeSerializable(packet);
    }

    public static final Parcelable.Creator<PacketParcable> CREATOR =
        new Parcelable.Creator<PacketParcable>() {
            @Override
            public PacketParcable createFromParcel(Parcel in) {
                // Must mirror writeToParcel: one serializable value, cast back to Packet.
                return new PacketParcable((Packet) in.readSerializable());
            }

            @Override
            public PacketParcable[] newArray(int size) {
                return new PacketParcable[size];
            }
        };
    public Packet getPacket() {
        return packet;
    }
}
