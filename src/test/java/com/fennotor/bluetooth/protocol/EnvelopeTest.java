/*
 * Tests Envelope's framing in both directions: requests serialized to bytes, and armband frames
 * parsed back into typed responses. The read helper wraps a little-endian body as
 * [2][length][type][body][3], where the length also counts the two type bytes. Each test checks
 * the fields the parsed response gives, and the last test checks that an unknown type and a
 * payload of the wrong size raise IOException.
 */
package com.fennotor.bluetooth.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class EnvelopeTest {

    private static byte[] frame(Packet packet) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Envelope.serialize(packet, out);
        return out.toByteArray();
    }

    /** Frames a body as the armband sends it: [2][2 + body length][type][body][3]. */
    private static InputPacket read(int type, ByteBuffer body) throws IOException {
        // flip turns the filled part of the buffer, up to its position, into the bytes that get
        // copied.
        byte[] b = new byte[body.position()];
        body.flip();
        body.get(b);
        // Five extra bytes: the start byte, the length byte, the two type bytes and the end byte.
        ByteBuffer f = ByteBuffer.allocate(b.length + 5).order(ByteOrder.LITTLE_ENDIAN);
        f.put((byte) 2).put((byte) (b.length + 2)).putShort((short) type).put(b).put((byte) 3);
        return Envelope.deserialize(new ByteArrayInputStream(f.array()));
    }

    private static ByteBuffer body() {
        return ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void requestsAreFramedLittleEndian() throws IOException {
        // Length 2 covers only the type, written low byte first: 0x10, 0x13 is type 0x1310.
        assertArrayEquals(new byte[] {2, 2, 0x10, 0x13, 3}, frame(new ExtendedUpdateRequest()));

        AnnounceRequest announce = new AnnounceRequest();
        announce.setVendorID(0x1234);
        // Vendor ID 0x1234 follows the type as 0x34, 0x12, so the length is 4.
        assertArrayEquals(new byte[] {2, 4, 0x00, 0x10, 0x34, 0x12, 3}, frame(announce));

        SetParameterRequest set = new SetParameterRequest();
        set.setParameterID(ParameterID.StepTarget);
        set.setIntegerValue(10000);
        // Body: parameter ID 0x0110, a zero byte, payload length 2, then 10000 = 0x2710 as 0x10,
        // 0x27; with the type that makes 8.
        assertArrayEquals(new byte[] {2, 8, 0x10, 0x16, 0x10, 0x01, 0, 2, 0x10, 0x27, 3}, frame(set));
    }

    @Test
    public void extendedUpdateGivesItsCounters() throws IOException {
        ByteBuffer b = body();
        // The fields laid out here add up to 61 body bytes.
        b.put((byte) 80).put((byte) 10).putInt(4321).putInt(9000).putInt(123456);
        b.putShort((short) 1800).putShort((short) 2500).putInt(99999);
        b.put((byte) 3).put((byte) 4).putShort((short) 15);
        b.putShort((short) 30).putShort((short) 40).putInt(500);
        b.putShort((short) 12).putShort((short) 13).putInt(200);
        b.putInt(70000).putShort((short) 72);
        b.putInt(3000).putInt(4000).putInt(50000).put((byte) 5);

        ExtendedUpdateResponse update = (ExtendedUpdateResponse) read(0x1311, b);
        assertEquals(80, update.getBatteryLevel());
        assertEquals(4321, update.getStepsToday());
        assertEquals(123456, update.getStepsCumulative());
        assertEquals(1800, update.getCaloriesToday());
        assertEquals(99999, update.getCaloriesCumulative());
        // 61 body bytes plus 2 type bytes give 63, the frame's length byte.
        assertEquals(63, update.getLength());
    }

    @Test
    public void errorResponseGivesItsReason() throws IOException {
        ErrorResponse error = (ErrorResponse) read(0x13f1, body().putShort((short) 0xFFFD));
        assertTrue(error instanceof UpdateErrorResponse);
        assertEquals(ErrorResponse.Reason.WearerNotDetected, error.getReason());

        // An unknown reason code gives no Reason but keeps the raw value.
        error = (ErrorResponse) read(0x13f1, body().putShort((short) 0x1234));
        assertEquals(null, error.getReason());
        assertEquals(0x1234, error.getRawReason());
        // Type 0x12f1 parses to a different error class than 0x13f1.
        assertTrue(read(0x12f1, body().putShort((short) 0xFFFD)) instanceof TargetsErrorResponse);
    }

    @Test
    public void fileInfoGivesLengthAndChunkSize() throws IOException {
        FileInfoResponse info = (FileInfoResponse) read(0x1501, body().putInt(77).putInt(2048).put((byte) 200));
        assertEquals(77, info.getUniqueID());
        assertEquals(2048, info.getFileLength());
        assertEquals(200, info.getMaximumChunkSize());
    }

    @Test
    public void getParameterReadsEachPayloadType() throws IOException {
        // GetParameter bodies are parameter ID, a zero byte, payload length and payload; ID 0x10
        // with 2 bytes reads as 16-bit.
        GetParameterResponse p = (GetParameterResponse) read(0x1601,
                body().putShort((short) 0x10).put((byte) 0).put((byte) 2).putShort((short) 17));
        assertEquals(ParameterType.bit16, p.getParameterType());
        assertEquals(17, p.getIntegerValue());

        p = (GetParameterResponse) read(0x1601,
                body().putShort((short) 0x111).put((byte) 0).put((byte) 4).putInt(70000));
        assertEquals(ParameterType.bit32, p.getParameterType());
        assertEquals(70000, p.getIntegerValue());

        p = (GetParameterResponse) read(0x1601,
                body().putShort((short) 0x62).put((byte) 0).put((byte) 3).put("abc".getBytes()));
        assertEquals(ParameterType.string, p.getParameterType());
        assertEquals("abc", p.getStringValue());

        p = (GetParameterResponse) read(0x1601,
                body().putShort((short) 0xC3).put((byte) 0).put((byte) 3).put(new byte[] {1, 2, 3}));
        assertEquals(ParameterType.bytes, p.getParameterType());
        assertArrayEquals(new byte[] {1, 2, 3}, p.getValue());
    }

    @Test
    public void badFramesAreRefused() {
        try {
            read(0x7777, body().putShort((short) 0));
            fail("unknown type");
        } catch (IOException expected) {
        }
        try {
            // Refused even though the length byte matches the 3 bytes given, while the same ID
            // with 2 bytes was read as 16-bit above.
            read(0x1601, body().putShort((short) 0x10).put((byte) 0).put((byte) 3).put(new byte[3]));
            fail("16-bit parameter with a 3-byte payload");
        } catch (IOException expected) {
        }
    }
}
