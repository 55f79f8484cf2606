/*
 * Stand-in for the FennoTor armband, a device that can't be had here: a plain fake armband. It
 * pairs itself with Robolectric's Bluetooth adapter and answers the app's request frames on the
 * RFCOMM socket streams that Robolectric's ShadowBluetoothSocket gives, per the packet layouts of
 * com.fennotor.bluetooth.protocol, from the values that a test or the start sets: its parameters
 * (which the app's upload writes back), counters, stored file, wear and sniff state.
 */
package com.fennotor.stub.armband;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.fennotor.bluetooth.protocol.Envelope;
import com.fennotor.bluetooth.protocol.ErrorResponse;
import com.fennotor.bluetooth.protocol.ExtendedTargetsResponse;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;
import com.fennotor.bluetooth.protocol.FinalSegmentFlag;
import com.fennotor.bluetooth.protocol.ParameterID;
import com.fennotor.bluetooth.protocol.ParameterType;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class FakeArmband {

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // payload bytes in one segment of a multipart upload
    private static final int CHUNK_SIZE = 128;

    // ExtendedUpdateResponse and ExtendedTargetsResponse fields with their widths, in wire order
    private static final String[] UPDATE_FIELDS = {ExtendedUpdateResponse.BATTERY_LEVEL,
            ExtendedUpdateResponse.MEMORY_LEVEL, ExtendedUpdateResponse.STEPS_TODAY,
            ExtendedUpdateResponse.STEPS_YESTERDAY, ExtendedUpdateResponse.STEPS_CUMULATIVE,
            ExtendedUpdateResponse.CALORIES_TODAY, ExtendedUpdateResponse.CALORIES_YESTERDAY,
            ExtendedUpdateResponse.CALORIES_CUMULATIVE, ExtendedUpdateResponse.METS_TODAY,
            ExtendedUpdateResponse.METS_YESTERDAY, ExtendedUpdateResponse.METS_CURRENT,
            ExtendedUpdateResponse.MODERATE_ACTIVITY_TODAY, ExtendedUpdateResponse.MODERATE_ACTIVITY_YESTERDAY,
            ExtendedUpdateResponse.MODERATE_ACTIVITY_CUMULATIVE, ExtendedUpdateResponse.VIGOROUS_ACTIVITY_TODAY,
            ExtendedUpdateResponse.VIGOROUS_ACTIVITY_YESTERDAY, ExtendedUpdateResponse.VIGOROUS_ACTIVITY_CUMULATIVE,
            ExtendedUpdateResponse.HEARTBEATS, ExtendedUpdateResponse.HEART_RATE,
            ExtendedUpdateResponse.WALKING_DISTANCE_TODAY, ExtendedUpdateResponse.WALKING_DISTANCE_YESTERDAY,
            ExtendedUpdateResponse.WALKING_DISTANCE_CUMULATIVE, ExtendedUpdateResponse.WALKING_SPEED_CURRENT};
    private static final int[] UPDATE_WIDTHS = {1, 1, 4, 4, 4, 2, 2, 4, 1, 1, 2, 2, 2, 4, 2, 2, 4, 4, 2, 4, 4, 4, 1};
    private static final String[] TARGET_FIELDS = {ExtendedTargetsResponse.STEPS_TARGET,
            ExtendedTargetsResponse.CALORIE_TARET, ExtendedTargetsResponse.MODERATE_ACTIVITY_TARGET,
            ExtendedTargetsResponse.VIGOROUS_ACTIVITY_TARGET, ExtendedTargetsResponse.WALKING_DISTANCE_TARGET};
    private static final int[] TARGET_WIDTHS = {4, 2, 2, 2, 4};

    // counters and targets that are kept as the armband's parameters, so an upload's SetParameter
    // shows in the next update
    private static final Map<String, ParameterID> FIELD_PARAMETERS = new HashMap<String, ParameterID>();
    static {
        FIELD_PARAMETERS.put(ExtendedUpdateResponse.STEPS_TODAY, ParameterID.StepsToday);
        FIELD_PARAMETERS.put(ExtendedUpdateResponse.STEPS_YESTERDAY, ParameterID.StepsYesterday);
        FIELD_PARAMETERS.put(ExtendedUpdateResponse.CALORIES_TODAY, ParameterID.EEToday);
        FIELD_PARAMETERS.put(ExtendedUpdateResponse.CALORIES_YESTERDAY, ParameterID.EEYesterday);
        FIELD_PARAMETERS.put(ExtendedUpdateResponse.MODERATE_ACTIVITY_TODAY, ParameterID.ModerateToday);
        FIELD_PARAMETERS.put(ExtendedUpdateResponse.MODERATE_ACTIVITY_YESTERDAY, ParameterID.ModerateYesterday);
        FIELD_PARAMETERS.put(ExtendedUpdateResponse.VIGOROUS_ACTIVITY_TODAY, ParameterID.VigorousToday);
        FIELD_PARAMETERS.put(ExtendedUpdateResponse.VIGOROUS_ACTIVITY_YESTERDAY, ParameterID.VigorousYesterday);
        FIELD_PARAMETERS.put(ExtendedTargetsResponse.STEPS_TARGET, ParameterID.StepTarget);
        FIELD_PARAMETERS.put(ExtendedTargetsResponse.CALORIE_TARET, ParameterID.EETarget);
        FIELD_PARAMETERS.put(ExtendedTargetsResponse.MODERATE_ACTIVITY_TARGET, ParameterID.ModerateTarget);
        FIELD_PARAMETERS.put(ExtendedTargetsResponse.VIGOROUS_ACTIVITY_TARGET, ParameterID.VigorousTarget);
    }

    private final String address;
    private final String name;
    private int serialNumber;
    private int[] firmware = {0, 0, 0};
    private final Map<String, Integer> counters = new HashMap<String, Integer>();
    // raw little-endian values by (parameter id << 8 | index)
    private final Map<Integer, byte[]> parameters = new HashMap<Integer, byte[]>();
    private boolean worn = true;
    private boolean setUp = true;
    private boolean forcedOffBody;
    private boolean inSniffMode = true;
    private byte[] file = new byte[0];
    private int fileUniqueID = 1;
    private boolean multipartInProgress;
    private int transferError;
    private int aborts;

    private BluetoothSocket socket;
    private InputStream fromApp;
    private OutputStream toApp;
    private Thread server;

    /**
     * An armband with a factory-fresh set of the parameters that an upload reads (board series 17,
     * the Bluetooth board), worn and in sniff mode, with an empty file.
     */
    public FakeArmband(String address, String name) {
        this.address = address;
        this.name = name;
        setParameter(ParameterID.BoardSeries, 17);
        setParameter(ParameterID.ProductCode, 0);
        setParameter(ParameterID.Capabilities, 0);
        setParameter(ParameterID.CalibrationCount, 0);
        setParameter(ParameterID.Epoch, 0, new byte[4]);
    }

    public synchronized void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public synchronized void setFirmware(int major, int minor, int service) {
        firmware = new int[] {major, minor, service};
    }

    /**
     * Sets a counter of the ExtendedUpdate or ExtendedTargets answer, by the field names of
     * ExtendedUpdateResponse and ExtendedTargetsResponse.
     */
    public synchronized void setCounter(String field, int value) {
        ParameterID parameter = FIELD_PARAMETERS.get(field);
        if (parameter != null) {
            setParameter(parameter, value);
        } else {
            counters.put(field, value);
        }
    }

    /** Sets a 16 or 32-bit parameter at index 0. */
    public synchronized void setParameter(ParameterID id, int value) {
        int width = id.getType() == ParameterType.bit32 ? 4 : 2;
        byte[] raw = new byte[width];
        for (int i = 0; i < width; i++) {
            raw[i] = (byte) (value >> (8 * i));
        }
        setParameter(id, 0, raw);
    }

    public synchronized void setParameter(ParameterID id, int index, byte[] value) {
        parameters.put(id.getValue() << 8 | index, value);
    }

    /** The raw value as the armband stores it (strings with their closing 0), or null. */
    public synchronized byte[] parameter(ParameterID id, int index) {
        return parameters.get(id.getValue() << 8 | index);
    }

    /** A 16-bit value reads unsigned, a 32-bit one signed; an unset one reads 0. */
    public synchronized int intParameter(ParameterID id, int index) {
        byte[] raw = parameter(id, index);
        int value = 0;
        if (raw != null) {
            for (int i = raw.length - 1; i >= 0; i--) {
                value = value << 8 | (raw[i] & 0xFF);
            }
        }
        return value;
    }

    /** An armband that is not worn answers updates with "wearer not detected". */
    public synchronized void setWorn(boolean worn) {
        this.worn = worn;
    }

    /** An armband that is not set up answers updates with "armband not set up". */
    public synchronized void setSetUp(boolean setUp) {
        this.setUp = setUp;
    }

    /** The stored data that an upload reads. */
    public synchronized void setFile(byte[] file) {
        this.file = file;
    }

    public synchronized byte[] file() {
        return file;
    }

    /** Makes the next multipart uploads break off with an upload error of this reason. */
    public synchronized void failTransfer(int reason) {
        transferError = reason;
    }

    public synchronized boolean isForcedOffBody() {
        return forcedOffBody;
    }

    public synchronized boolean isInSniffMode() {
        return inSniffMode;
    }

    /** How many MultipartAbort requests stopped a transfer in progress. */
    public synchronized int aborts() {
        return aborts;
    }

    /**
     * Switches the armband on beside the phone: turns the default adapter on, pairs this armband
     * with it and answers on the RFCOMM socket that the app's next connect gets. Robolectric gives
     * one socket for every RFCOMM request until its reset, so this resets it: after a detach, an
     * attach takes the next connection.
     */
    public void attach() throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);

        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        server = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "FakeArmband " + address);
        server.setDaemon(true);
        server.start();
    }

    /**
     * Switches the armband off: it stops answering and hangs up its end of the link, so the app's
     * next read or write fails. The app's socket is left as the app has it.
     */
    public void detach() throws IOException {
        if (server != null) {
            server.interrupt();
            toApp.close();
            fromApp.close();
        }
    }

    /** Whether the app's end of the link is connected. */
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Reads frames ([2][length][type][body][3], little-endian, the length counting type and body)
     * until the link goes down.
     */
    private void serve() {
        // A pipe wakes a waiting reader only when the writer flushes, and the app does not flush
        // its frames: poll, rather than wait a second for each byte that comes late.
        DataInputStream in = new DataInputStream(new FilterInputStream(fromApp) {
            @Override
            public int read() throws IOException {
                awaitData();
                return super.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                awaitData();
                return super.read(b, off, len);
            }
        });
        try {
            while (true) {
                if (in.readUnsignedByte() != 2) {
                    continue;
                }
                int length = in.readUnsignedByte();
                int type = Short.reverseBytes(in.readShort()) & 0xFFFF;
                byte[] body = new byte[length - 2];
                in.readFully(body);
                in.readUnsignedByte();
                answer(type, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
            }
        } catch (IOException e) {
            // switched off, or the app hung up
        }
    }

    private void awaitData() throws IOException {
        try {
            while (fromApp.available() == 0) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("switched off");
        }
    }

    private synchronized void answer(int type, ByteBuffer request) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(253).order(ByteOrder.LITTLE_ENDIAN);
        switch (type) {
            case Envelope.PACKET_TYPE_ANNOUNCE_REQUEST:
                out.putShort((short) intParameter(ParameterID.ProductCode, 0));
                out.put((byte) firmware[0]).put((byte) firmware[1]).put((byte) firmware[2]).put((byte) 0);
                out.putInt(serialNumber);
                send(Envelope.PACKET_TYPE_ANNOUNCE_RESPONSE, out);
                break;
            case Envelope.PACKET_TYPE_EXTENDED_UPDATE_REQUEST:
                if (!setUp) {
                    error(Envelope.PACKET_TYPE_UPDATE_ERROR_RESPONSE, ErrorResponse.REASON_ARMBAND_NOT_SET_UP);
                } else if (!worn || forcedOffBody) {
                    error(Envelope.PACKET_TYPE_UPDATE_ERROR_RESPONSE, ErrorResponse.REASON_WEARER_NOT_DETECTED);
                } else {
                    putFields(out, UPDATE_FIELDS, UPDATE_WIDTHS);
                    send(Envelope.PACKET_TYPE_EXTENDED_UPDATE_RESPONSE, out);
                }
                break;
            case Envelope.PACKET_TYPE_EXTENDED_TARGETS_REQUEST:
                putFields(out, TARGET_FIELDS, TARGET_WIDTHS);
                send(Envelope.PACKET_TYPE_EXTENDED_TARGETS_RESPONSE, out);
                break;
            case Envelope.PACKET_TYPE_FORCE_OFFBODY_REQUEST:
                forcedOffBody = true;
                send(Envelope.PACKET_TYPE_FORCE_OFFBODY_RESPONSE, out);
                break;
            case Envelope.PACKET_TYPE_ALLOW_ONBODY_REQUEST:
                forcedOffBody = false;
                send(Envelope.PACKET_TYPE_ALLOW_ONBODY_RESPONSE, out);
                break;
            case Envelope.PACKET_TYPE_EXIT_SNIFF_MODE_REQUEST:
                inSniffMode = false;
                send(Envelope.PACKET_TYPE_EXIT_SNIFF_MODE_RESPONSE, out);
                break;
            case Envelope.PACKET_TYPE_ENTER_SNIFF_MODE_REQUEST:
                inSniffMode = true;
                send(Envelope.PACKET_TYPE_ENTER_SNIFF_MODE_RESPONSE, out);
                break;
            case Envelope.PACKET_TYPE_FILE_INFO_REQUEST:
                out.putInt(fileUniqueID).putInt(file.length).put((byte) CHUNK_SIZE);
                send(Envelope.PACKET_TYPE_FILE_INFO_RESPONSE, out);
                break;
            case Envelope.PACKET_TYPE_GET_PARAMETER_REQUEST: {
                int id = request.getShort() & 0xFFFF;
                int index = request.get() & 0xFF;
                byte[] value = parameters.get(id << 8 | index);
                if (value == null) {
                    parameterError(ErrorResponse.REASON_INVALID_PARAMETER, id, index);
                } else {
                    out.putShort((short) id).put((byte) index).put((byte) value.length).put(value);
                    send(Envelope.PACKET_TYPE_GET_PARAMETER_RESPONSE, out);
                }
                break;
            }
            case Envelope.PACKET_TYPE_SET_PARAMETER_REQUEST: {
                int id = request.getShort() & 0xFFFF;
                int index = request.get() & 0xFF;
                byte[] value = new byte[request.get() & 0xFF];
                request.get(value);
                if (ParameterID.get(id) == null) {
                    parameterError(ErrorResponse.REASON_INVALID_PARAMETER, id, index);
                } else {
                    parameters.put(id << 8 | index, value);
                    out.putShort((short) id).put((byte) index);
                    send(Envelope.PACKET_TYPE_SET_PARAMETER_RESPONSE, out);
                }
                break;
            }
            case Envelope.PACKET_TYPE_FILE_INIT_REQUEST:
                // clears the file only while it is the one the app read, and no longer than the guard
                if (request.getInt() != fileUniqueID || request.getInt() < file.length) {
                    error(Envelope.PACKET_TYPE_FILE_INIT_ERROR_RESPONSE, ErrorResponse.REASON_GUARD_VIOLATED);
                } else {
                    file = new byte[0];
                    fileUniqueID++;
                    send(Envelope.PACKET_TYPE_FILE_INIT_RESPONSE, out);
                }
                break;
            case Envelope.PACKET_TYPE_MULTIPART_UPLOAD_REQUEST:
                upload(request.getInt(), request.getInt(), out);
                break;
            case Envelope.PACKET_TYPE_MULTIPART_ABORT_REQUEST:
                if (multipartInProgress) {
                    multipartInProgress = false;
                    aborts++;
                    send(Envelope.PACKET_TYPE_MULTIPART_ABORT_RESPONSE, out);
                } else {
                    error(Envelope.PACKET_TYPE_UPLOAD_ERROR_RESPONSE, ErrorResponse.REASON_NO_MULTIPART_IN_PROGRESS);
                }
                break;
            default:
                // not a request this armband knows: no answer
        }
    }

    /**
     * Sends the file from start, length bytes at most, in MultipartUpload segments of CHUNK_SIZE
     * bytes ([offset][payload length][final segment flag][payload]).
     */
    private void upload(int start, int length, ByteBuffer out) throws IOException {
        if (length == 0) {
            return;
        }
        if (start >= file.length) {
            error(Envelope.PACKET_TYPE_UPLOAD_ERROR_RESPONSE, ErrorResponse.REASON_PAST_EOF);
            return;
        }
        multipartInProgress = true;
        if (transferError != 0) {
            // broken off; the transfer stays open until the app aborts it
            error(Envelope.PACKET_TYPE_UPLOAD_ERROR_RESPONSE, transferError);
            return;
        }
        int end = Math.min(file.length, start + length);
        for (int offset = start; offset < end; offset += CHUNK_SIZE) {
            int size = Math.min(CHUNK_SIZE, end - offset);
            FinalSegmentFlag flag = offset + size < end ? FinalSegmentFlag.None
                    : end == file.length ? FinalSegmentFlag.LastOfFileAndLastOfRequest : FinalSegmentFlag.LastOfRequest;
            out.putInt(offset).put((byte) size).put((byte) flag.getValue()).put(file, offset, size);
            send(Envelope.PACKET_TYPE_MULTIPART_UPLOAD_RESPONSE, out);
        }
        multipartInProgress = false;
    }

    private void putFields(ByteBuffer out, String[] fields, int[] widths) {
        for (int i = 0; i < fields.length; i++) {
            ParameterID parameter = FIELD_PARAMETERS.get(fields[i]);
            Integer counter = counters.get(fields[i]);
            int value = parameter != null ? intParameter(parameter, 0) : counter != null ? counter : 0;
            if (widths[i] == 1) {
                out.put((byte) value);
            } else if (widths[i] == 2) {
                out.putShort((short) value);
            } else {
                out.putInt(value);
            }
        }
    }

    private void error(int type, int reason) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        send(type, out.putShort((short) reason));
    }

    private void parameterError(int reason, int id, int index) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        send(Envelope.PACKET_TYPE_PARAMETER_ERROR_RESPONSE, out.putShort((short) reason).putShort((short) id).put((byte) index));
    }

    /** Frames the body written so far and clears it for the next answer. */
    private void send(int type, ByteBuffer body) throws IOException {
        byte[] frame = new byte[body.position() + 5];
        frame[0] = 2;
        frame[1] = (byte) (body.position() + 2);
        frame[2] = (byte) type;
        frame[3] = (byte) (type >> 8);
        System.arraycopy(body.array(), 0, frame, 4, body.position());
        frame[frame.length - 1] = 3;
        toApp.write(frame);
        toApp.flush();
        body.clear();
    }
}
