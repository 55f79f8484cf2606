/*
 * Frames packets on a byte stream and maps two-byte type codes to packet classes. Each frame is a
 * start byte 2, a length byte, the packet type, the packet's own body and an end byte 3. Reads and
 * writes both run as tasks on one shared single-thread executor, and the caller waits at most
 * SOCKET_TIMEOUT_MS, so a stalled stream becomes an IOException. On reading, createPacket picks
 * the class from the type code, Response packets take the received length, and the frame is
 * rejected when the length or end byte does not match.
 */
package com.fennotor.bluetooth.protocol;

import com.mindprod.ledatastream.LEDataInputStream;
import com.mindprod.ledatastream.LEDataOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Envelope {

    /**
     * Most codes pair a request ending in 0 with a response ending in 1 within a group set by the
     * high byte, and error responses end in f1; for example 0x1a00, 0x1a01, 0x1af1. createPacket
     * has a case for each of these constants, and a new code needs one there too before it can be
     * read.
     */
    public static final short PACKET_TYPE_ANNOUNCE_REQUEST = 0x1000;
    public static final short PACKET_TYPE_ANNOUNCE_RESPONSE = 0x1001;
    public static final short PACKET_TYPE_SET_CONNECTABILITY_TIMEOUT_REQUEST = 0x1100;
    public static final short PACKET_TYPE_SET_CONNECTABILITY_TIMEOUT_RESPONSE = 0x1101;
    public static final short PACKET_TYPE_ANNOUNCE_ERROR_RESPONSE = 0x10f1;
    public static final short PACKET_TYPE_BASIC_TARGETS_REQUEST = 0x1200;
    public static final short PACKET_TYPE_BASIC_TARGETS_RESPONSE = 0x1201;
    public static final short PACKET_TYPE_EXTENDED_TARGETS_REQUEST = 0x1210;
    public static final short PACKET_TYPE_EXTENDED_TARGETS_RESPONSE = 0x1211;
    public static final short PACKET_TYPE_TARGETS_ERROR_RESPONSE = 0x12f1;
    public static final short PACKET_TYPE_BASIC_UPDATE_REQUEST = 0x1300;
    public static final short PACKET_TYPE_BASIC_UPDATE_RESPONSE = 0x1301;
    public static final short PACKET_TYPE_EXTENDED_UPDATE_REQUEST = 0x1310;
    public static final short PACKET_TYPE_EXTENDED_UPDATE_RESPONSE = 0x1311;
    public static final short PACKET_TYPE_UPDATE_ERROR_RESPONSE = 0x13f1;
    public static final short PACKET_TYPE_FILE_INFO_REQUEST = 0x1500;
    public static final short PACKET_TYPE_FILE_INFO_RESPONSE = 0x1501;
    public static final short PACKET_TYPE_FILE_INFO_ERROR_RESPONSE = 0x15f1;
    public static final short PACKET_TYPE_UPLOAD_REQUEST = 0x1800;
    public static final short PACKET_TYPE_UPLOAD_RESPONSE = 0x1801;
    public static final short PACKET_TYPE_MULTIPART_UPLOAD_REQUEST = 0x1810;
    public static final short PACKET_TYPE_MULTIPART_UPLOAD_RESPONSE = 0x1811;
    public static final short PACKET_TYPE_MULTIPART_ABORT_REQUEST = 0x1820;
    public static final short PACKET_TYPE_MULTIPART_ABORT_RESPONSE = 0x1821;
    public static final short PACKET_TYPE_UPLOAD_ERROR_RESPONSE = 0x18f1;
    public static final short PACKET_TYPE_ALLOW_ONBODY_REQUEST = 0x1a00;
    public static final short PACKET_TYPE_ALLOW_ONBODY_RESPONSE = 0x1a01;
    public static final short PACKET_TYPE_ALLOW_ONBODY_ERROR_RESPONSE = 0x1af1;
    public static final short PACKET_TYPE_FORCE_OFFBODY_REQUEST = 0x1700;
    public static final short PACKET_TYPE_FORCE_OFFBODY_RESPONSE = 0x1701;
    public static final short PACKET_TYPE_FORCE_OFFBODY_ERROR_RESPONSE = 0x17f1;
    public static final short PACKET_TYPE_GET_PARAMETER_REQUEST = 0x1600;
    public static final short PACKET_TYPE_GET_PARAMETER_RESPONSE = 0x1601;
    public static final short PACKET_TYPE_SET_PARAMETER_REQUEST = 0x1610;
    public static final short PACKET_TYPE_SET_PARAMETER_RESPONSE = 0x1611;
    public static final short PACKET_TYPE_PARAMETER_ERROR_RESPONSE = 0x16f1;
    public static final short PACKET_TYPE_FACTORY_REQUEST = 0x1f00;
    public static final short PACKET_TYPE_FACTORY_RESPONSE = 0x1f01;
    public static final short PACKET_TYPE_FACTORY_ERROR_RESPONSE = 0x1ff1;

    public static final short PACKET_TYPE_GPS_INDICATOR = 0x1402;
    public static final short PACKET_TYPE_ENTER_SNIFF_MODE_REQUEST = 0x1c00;
    public static final short PACKET_TYPE_ENTER_SNIFF_MODE_RESPONSE = 0x1c01;
    public static final short PACKET_TYPE_ENTER_SNIFF_MODE_ERROR_RESPONSE = 0x1cf1;
    public static final short PACKET_TYPE_EXIT_SNIFF_MODE_REQUEST = 0x1b00;
    public static final short PACKET_TYPE_EXIT_SNIFF_MODE_RESPONSE = 0x1b01;
    public static final short PACKET_TYPE_EXIT_SNIFF_MODE_ERROR_RESPONSE = 0x1bf1;
    public static final short PACKET_TYPE_FILE_INIT_REQUEST = 0x1900;
    public static final short PACKET_TYPE_FILE_INIT_RESPONSE = 0x1901;
    public static final short PACKET_TYPE_FILE_INIT_ERROR_RESPONSE = 0x19f1;


    /**
     * Shared by every serialize and deserialize call, so tasks run one at a time in submit order.
     * A read or write that stays blocked delays all later ones until it ends or is interrupted.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The limit is 15 seconds, counted from submission, so time spent queued behind earlier tasks
     * also counts.
     */
    private static int SOCKET_TIMEOUT_MS = 15000;

    /**
     * Writes one framed packet and blocks the caller for at most SOCKET_TIMEOUT_MS. Any failure,
     * including a timeout, reaches the caller as an IOException.
     */
    public static void serialize(final Packet packet, final OutputStream outStream) throws IOException
    {
    	// Running the write on the worker lets the caller stop waiting even while the stream
    	// itself blocks.
    	Future<?> future = executor.submit(new Runnable() {
    	   public void run()
    	   {
    		   // A fresh ledatastream wrapper is made per call; that library writes multi-byte
    		   // values low byte first.
    		   LEDataOutputStream out = new LEDataOutputStream(outStream);
    		   // Runnable.run cannot throw checked exceptions, so the IOException leaves the task
    		   // inside a RuntimeException, and future.get reports it as an ExecutionException.
    		   try { Envelope.serialize(out, packet); } catch (IOException e) {throw new RuntimeException(e);}
    	   }
    	});
    	try
    	{
    		// On timeout the task is cancelled so it does not keep holding the single worker
    		// thread.
    		future.get(SOCKET_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    	}
    	catch(ExecutionException e)
    	{
    		if(e.getCause() != null && e.getCause() instanceof IOException)
    			throw (IOException)e.getCause();
    		else
    			throw new IOException(e);
    	}
    	catch(Exception e)
    	{
    		// Also reached when the waiting caller is interrupted, not only on timeout.
    		future.cancel(true);
    		throw new IOException(e);
    	}
    }

    /**
     * deserialize checks the same layout in the same order: 2, length, type, body, 3.
     */
    protected static void serialize(DataOutput out, Packet packet) throws IOException
    {
        out.writeByte(2);
        // Only the low 8 bits of getLength are sent, so lengths must stay within 0 to 255; for
        // example 260 would go out as 4.
        out.writeByte(packet.getLength());
        // The type precedes the body so the reader can choose the packet class before reading any
        // of it.
        out.writeShort(packet.getPacketType());
        packet.serialize(out);
        out.writeByte(3);
    }

    /**
     * Wraps the raw stream for little-endian reads and decodes one frame. The worker has already
     * cast the result to InputPacket, so a type whose class is not one fails there as an
     * IOException.
     */
    public static InputPacket deserialize(final InputStream inStream) throws IOException
    {
    	LEDataInputStream in = new LEDataInputStream(inStream);

    	return (InputPacket)deserialize(in);
    }

    /**
     * Reads one frame on the worker, waiting at most SOCKET_TIMEOUT_MS. After a timeout the stream
     * can be left part-way through a frame, so the next read may not begin on a start byte.
     */
    public static Packet deserialize(DataInput in) throws IOException
    {
    	final DataInput paramIn = in;

    	Future<InputPacket> future = executor.submit(new Callable<InputPacket>() {
    		public InputPacket call()
    				throws Exception
    		{
    			DataInput in = paramIn;

    			int messageBegin = in.readUnsignedByte();

    			if (messageBegin == -1) {
    				throw new IOException("Unexpected EOF");
    			}

    			// Any other first byte fails the read, for example "Not a valid start byte: 7f".
    			// That byte stays consumed, and there is no search for the next 2.
    			if (messageBegin != 2) {
    				throw new IOException("Not a valid start byte: " + Integer.toHexString(messageBegin));
    			}
    			int length = in.readUnsignedByte();
    			// readShort is signed, but every code defined here is below 0x8000, so the switch
    			// matches them unchanged.
    			int packetType = in.readShort();

    			// An unknown code yields null here; the call to getLength below then throws, and
    			// the caller receives an IOException.
    			Packet packet = createPacket(packetType);
    			// Response packets receive the frame's length before the check, whereas requests
    			// compare against the fixed getLength values of their classes, 2 or 4.
    			if (packet instanceof Response) {
    				((Response) packet).setLength(length);
    			}
    			// For a request, a frame with length 3 for a class that expects 2 is rejected
    			// before any body byte is read.
    			if (length != packet.getLength()) {
    				throw new IOException("Invalid length.  Got " + length + ".  Was expecting " + packet.getLength() + ".");
    			}
    			// The packet reads its body from the same stream; any byte it leaves unread or
    			// reads too many shifts the end-byte check that follows.
    			packet.deserialize(in);
    			
    			// For example, a body read one byte short leaves its last byte here, and the frame
    			// fails unless that byte happens to be 3.
    			int messageEnd = in.readUnsignedByte();
    			if (messageEnd != 3) {
    				throw new IOException("Invalid message end: " + Integer.toHexString(messageEnd));
    			}

    			return (InputPacket) packet;
    		}
    	});
    	try
    	{
    		return future.get(SOCKET_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    	}
    	catch(Exception e)
    	{
    		// Covers timeouts, interruption and failures inside the task alike. Cancelling a task
    		// that has already finished does nothing, so only a read still in progress is
    		// interrupted.
    		future.cancel(true);
    		throw new IOException(e);
    	}
    }

    /**
     * Returns a new, empty packet of the class matching the code, ready for deserialize to fill.
     * Any code without a case leaves the result null.
     */
    private static Packet createPacket(int packetType) {
        Packet packet = null;
        switch (packetType) {
            case PACKET_TYPE_ANNOUNCE_REQUEST:
                packet = new AnnounceRequest();
                break;
            case PACKET_TYPE_ANNOUNCE_RESPONSE:
                packet = new AnnounceResponse();
                break;
            case PACKET_TYPE_ANNOUNCE_ERROR_RESPONSE:
                packet = new AnnounceErrorResponse();
                break;
            case PACKET_TYPE_BASIC_TARGETS_REQUEST:
                packet = new BasicTargetsRequest();
                break;
            case PACKET_TYPE_BASIC_TARGETS_RESPONSE:
                packet = new BasicTargetsResponse();
                break;
            case PACKET_TYPE_EXTENDED_TARGETS_REQUEST:
                packet = new ExtendedTargetsRequest();
                break;
            case PACKET_TYPE_EXTENDED_TARGETS_RESPONSE:
                packet = new ExtendedTargetsResponse();
                break;
            case PACKET_TYPE_TARGETS_ERROR_RESPONSE:
                packet = new TargetsErrorResponse();
                break;
            case PACKET_TYPE_BASIC_UPDATE_REQUEST:
                packet = new BasicUpdateRequest();
                break;
            case PACKET_TYPE_BASIC_UPDATE_RESPONSE:
                packet = new BasicUpdateResponse();
                break;
            case PACKET_TYPE_EXTENDED_UPDATE_REQUEST:
                packet = new ExtendedUpdateRequest();
                break;
            case PACKET_TYPE_EXTENDED_UPDATE_RESPONSE:
                packet = new ExtendedUpdateResponse();
                break;
            case PACKET_TYPE_GPS_INDICATOR:
                packet = new GPSIndicator();
                break;
            case PACKET_TYPE_GET_PARAMETER_REQUEST:
                packet = new GetParameterRequest();
                break;
            case PACKET_TYPE_GET_PARAMETER_RESPONSE:
                packet = new GetParameterResponse();
                break;
            case PACKET_TYPE_FILE_INFO_REQUEST:
                packet = new FileInfoRequest();
                break;
            case PACKET_TYPE_FILE_INFO_RESPONSE:
                packet = new FileInfoResponse();
                break;
            case PACKET_TYPE_UPLOAD_REQUEST:
                packet = new UploadRequest();
                break;
            case PACKET_TYPE_UPLOAD_RESPONSE:
                packet = new UploadResponse();
                break;
            case PACKET_TYPE_MULTIPART_UPLOAD_REQUEST:
                packet = new MultipartUploadRequest();
                break;
            case PACKET_TYPE_MULTIPART_UPLOAD_RESPONSE:
                packet = new MultipartUploadResponse();
                break;
            case PACKET_TYPE_MULTIPART_ABORT_REQUEST:
                packet = new MultipartAbortRequest();
                break;
            case PACKET_TYPE_MULTIPART_ABORT_RESPONSE:
                packet = new MultipartAbortResponse();
                break;
            case PACKET_TYPE_ALLOW_ONBODY_REQUEST:
                packet = new AllowOnbodyRequest();
                break;
            case PACKET_TYPE_ALLOW_ONBODY_RESPONSE:
                packet = new AllowOnbodyResponse();
                break;
            case PACKET_TYPE_FORCE_OFFBODY_REQUEST:
                packet = new ForceOffbodyRequest();
                break;
            case PACKET_TYPE_FORCE_OFFBODY_RESPONSE:
                packet = new ForceOffbodyResponse();
                break;
            case PACKET_TYPE_SET_PARAMETER_REQUEST:
                packet = new SetParameterRequest();
                break;
            case PACKET_TYPE_SET_PARAMETER_RESPONSE:
                packet = new SetParameterResponse();
                break;
            case PACKET_TYPE_FACTORY_REQUEST:
            	packet = new FactoryRequest();
            	break;
            case PACKET_TYPE_FACTORY_RESPONSE:
            	packet = new FactoryResponse();
            	break;
            case PACKET_TYPE_FACTORY_ERROR_RESPONSE:
            	packet = new FactoryErrorResponse();
            	break;
            case PACKET_TYPE_SET_CONNECTABILITY_TIMEOUT_REQUEST:
            	packet = new SetConnectabilityTimeoutRequest();
            	break;
            case PACKET_TYPE_SET_CONNECTABILITY_TIMEOUT_RESPONSE:
            	packet = new SetConnectabilityTimeoutResponse();
            	break;
            	
            	
            case PACKET_TYPE_ENTER_SNIFF_MODE_REQUEST:
            	packet = new EnterSniffModeRequest();
            	break;
            case PACKET_TYPE_ENTER_SNIFF_MODE_RESPONSE:
            	packet = new EnterSniffModeResponse();
            	break;
            case PACKET_TYPE_ENTER_SNIFF_MODE_ERROR_RESPONSE:
            	packet = new EnterSniffModeErrorResponse();
            	break;

            	
            case PACKET_TYPE_EXIT_SNIFF_MODE_REQUEST:
            	packet = new ExitSniffModeRequest();
            	break;
            case PACKET_TYPE_EXIT_SNIFF_MODE_RESPONSE:
            	packet = new ExitSniffModeResponse();
            	break;
            case PACKET_TYPE_EXIT_SNIFF_MODE_ERROR_RESPONSE:
            	packet = new ExitSniffModeErrorResponse();
            	break;
            case PACKET_TYPE_FORCE_OFFBODY_ERROR_RESPONSE:
            	packet = new ForceOffbodyErrorResponse();
            	break;
            case PACKET_TYPE_ALLOW_ONBODY_ERROR_RESPONSE:
            	packet = new AllowOnbodyErrorResponse();
            	break;
            case PACKET_TYPE_UPLOAD_ERROR_RESPONSE:
            	packet = new UploadErrorResponse();
            	break;
            case PACKET_TYPE_FILE_INIT_REQUEST:
            	packet = new FileInitRequest();
            	break;
            case PACKET_TYPE_FILE_INIT_RESPONSE:
            	packet = new FileInitResponse();
            	break;
            case PACKET_TYPE_FILE_INIT_ERROR_RESPONSE:
            	packet = new FileInitErrorResponse();
            	break;
            case PACKET_TYPE_FILE_INFO_ERROR_RESPONSE:
            	packet = new FileInfoErrorResponse();
            	break;
            case PACKET_TYPE_PARAMETER_ERROR_RESPONSE:
            	packet = new ParameterErrorResponse();
            	break;
            case PACKET_TYPE_UPDATE_ERROR_RESPONSE:
            	packet = new UpdateErrorResponse();
            	break;
        }


        return packet;
    }
}
