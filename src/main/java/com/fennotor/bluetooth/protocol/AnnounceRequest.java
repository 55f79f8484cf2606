/*
 * Request of type 0x1000 that carries a single vendor ID. serializeBody writes it as the body, and
 * getValueMap exposes it under the key VENDOR_ID.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AnnounceRequest extends Request
{
    private static final long serialVersionUID = 1L;
    public static final String VENDOR_ID = "vendorID";
    private int vendorID;

    @Override
    public int getLength() {
        // Two more than the requests without fields, matching the two-byte vendor ID that
        // serializeBody writes.
        return 4;
    }

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_ANNOUNCE_REQUEST;
    }

    @Override
    public void serializeBody(DataOutput out) throws IOException
    {
        // writeShort sends only the low 16 bits of vendorID; for example 0x12345 goes out as
        // 0x2345.
        out.writeShort(vendorID);
    }

    public int getVendorID()
    {
        return vendorID;
    }

    public void setVendorID(int vendorID)
    {
        this.vendorID = vendorID;
    }
    
    @Override
    public Map<String, Object> getValueMap() {
        // A new map is built on every call, so changes to it never reach the vendorID field.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(VENDOR_ID, vendorID);
        return map;
    }
}
