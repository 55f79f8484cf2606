/*
 * Decodes the announce reply: deserializeBody reads a product code, four one-byte firmware version
 * parts and a serial number into the inherited values map. Each getter and setter reads or writes
 * the same map entry by its key, so decoded and hand-set values share one store. getValueMap
 * returns that map itself.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;
import java.util.Map;

public class AnnounceResponse extends Response
{
    private static final long serialVersionUID = 1L;
    public static final String PRODUCT_CODE = "productCode";
    public static final String FIRMWARE_VERSION_MAJOR = "firmwareVersionMajor";
    public static final String FIRMWARE_VERSION_MINOR = "firmwareVersionMinor";
    public static final String FIRMWARE_VERSION_SERVICE = "firmwareVersionService";
    public static final String FIRMWARE_VERSION_RESERVED = "firmwareVersionReserved";
    public static final String SERIAL_NUMBER = "serialNumber";

    @Override
    void deserializeBody(DataInput in) throws IOException
    {
        // Wire order is a 2-byte product code, four single bytes, then a 4-byte serial, 10 bytes
        // in all. readShort is signed, so the bytes for 0xFFFF yield -1.
        setIntegerValue(PRODUCT_CODE, in.readShort());
        // readUnsignedByte keeps each version part within 0 to 255.
        setIntegerValue(FIRMWARE_VERSION_MAJOR, in.readUnsignedByte());
        setIntegerValue(FIRMWARE_VERSION_MINOR, in.readUnsignedByte());
        setIntegerValue(FIRMWARE_VERSION_SERVICE, in.readUnsignedByte());
        setIntegerValue(FIRMWARE_VERSION_RESERVED, in.readUnsignedByte());
        // readInt is signed, so a serial number at or above 0x80000000 comes back negative.
        setIntegerValue(SERIAL_NUMBER, in.readInt());
    }

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_ANNOUNCE_RESPONSE;
    }

    public int getProductCode()
    {
        return getIntegerValue(PRODUCT_CODE);
    }

    public void setProductCode(int productCode)
    {
        setIntegerValue(PRODUCT_CODE, productCode);
    }

    public int getFimrwareVersionMajor()
    {
        return getIntegerValue(FIRMWARE_VERSION_MAJOR);
    }

    public int getFimrwareVersionMinor()
    {
        return getIntegerValue(FIRMWARE_VERSION_MINOR);
    }

    public int getFimrwareVersionService()
    {
        return getIntegerValue(FIRMWARE_VERSION_SERVICE);
    }

    public int getFimrwareVersionReserved()
    {
        return getIntegerValue(FIRMWARE_VERSION_RESERVED);
    }

    /**
     * The four version parts can only be set together; there are no setters for single parts.
     */
    public void setFirmwareVersion(int major, int minor, int service, int reserved)
    {
        setIntegerValue(FIRMWARE_VERSION_MAJOR, major);
        setIntegerValue(FIRMWARE_VERSION_MINOR, minor);
        setIntegerValue(FIRMWARE_VERSION_SERVICE, service);
        setIntegerValue(FIRMWARE_VERSION_RESERVED, reserved);
    }

    public int getSerialNumber()
    {
        return getIntegerValue(SERIAL_NUMBER);
    }

    public void setSerialNumber(int serialNumber)
    {
        setIntegerValue(SERIAL_NUMBER, serialNumber);
    }

    @Override
    public Map<String, Object> getValueMap() {
        // Returns the live values map, so a caller that modifies it also changes what the getters
        // return.
        return values;
    }
}
