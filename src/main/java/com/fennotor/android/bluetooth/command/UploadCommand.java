/*
 * Runs one armband sync over an already-open Bluetooth stream pair. It forces the armband
 * off-body, reads its file info and header parameters, streams the stored file in, posts it with
 * the headers through the uploader, and applies the JSON reply back to the armband as settings
 * and, if enabled, a clear. Every request goes through sendPacketRequest, which writes one packet
 * and reads exactly one reply, so the calls must stay strictly sequential on the streams. Session
 * broadcasts report progress, and the cleanup requests run whether or not the sync succeeded.
 */
package com.fennotor.android.bluetooth.command;

import android.util.Base64;

import com.fennotor.android.bluetooth.ArmbandState;
import com.fennotor.android.bluetooth.BluetoothSession;
import com.fennotor.android.bluetooth.BluetoothUploadProgress;
import com.fennotor.android.bluetooth.IUploader;
import com.fennotor.android.bluetooth.PacketException;
import com.fennotor.android.utils.Logger;
import com.fennotor.bluetooth.protocol.AllowOnbodyRequest;
import com.fennotor.bluetooth.protocol.AllowOnbodyResponse;
import com.fennotor.bluetooth.protocol.EnterSniffModeRequest;
import com.fennotor.bluetooth.protocol.EnterSniffModeResponse;
import com.fennotor.bluetooth.protocol.Envelope;
import com.fennotor.bluetooth.protocol.ErrorResponse;
import com.fennotor.bluetooth.protocol.ExitSniffModeRequest;
import com.fennotor.bluetooth.protocol.ExitSniffModeResponse;
import com.fennotor.bluetooth.protocol.FileInfoRequest;
import com.fennotor.bluetooth.protocol.FileInfoResponse;
import com.fennotor.bluetooth.protocol.FileInitRequest;
import com.fennotor.bluetooth.protocol.FileInitResponse;
import com.fennotor.bluetooth.protocol.ForceOffbodyRequest;
import com.fennotor.bluetooth.protocol.ForceOffbodyResponse;
import com.fennotor.bluetooth.protocol.GetParameterRequest;
import com.fennotor.bluetooth.protocol.GetParameterResponse;
import com.fennotor.bluetooth.protocol.InputPacket;
import com.fennotor.bluetooth.protocol.MultipartAbortRequest;
import com.fennotor.bluetooth.protocol.MultipartAbortResponse;
import com.fennotor.bluetooth.protocol.ParameterID;
import com.fennotor.bluetooth.protocol.Request;
import com.fennotor.bluetooth.protocol.Response;
import com.fennotor.bluetooth.protocol.SetParameterRequest;
import com.fennotor.bluetooth.protocol.SetParameterResponse;
import com.mindprod.ledatastream.LEDataInputStream;
import com.mindprod.ledatastream.LEDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadCommand implements BluetoothCommand {
	private static final Logger logger = Logger.getInstance(UploadCommand.class);

	/**
	 * Maps keys found in the upload reply (top-level keys, userInfo keys, and the "type" of
	 * actuals and goals entries) to the armband parameter each one writes.
	 */
	private static final Map<String, ParameterID> RESPONSE_PARAMETER_MAP;
	/**
	 * Parameters read from the armband before the upload, each sent under the given header name.
	 */
	private static final Map<ParameterID, String> PARAMETER_HEADER_MAP;

	/**
	 * Seconds passed to ForceOffbodyRequest.setTimeout.
	 */
	private static final int OFFBODY_TIMEOUT_QUICK = 10;
	private static final int OFFBODY_TIMEOUT_LONG = 180;

	// padding added to the file length guard when clearing the armband
	private static final int FILE_LENGTH_GUARD_PADDING = 20480;

	/**
	 * Upper bound on the whole streamed file read; when it passes, the read task is cancelled and
	 * the failure surfaces as an IOException.
	 */
	private static final long FILE_DOWNLOAD_TIMEOUT_SECONDS = 180;

	static {
		RESPONSE_PARAMETER_MAP = new HashMap<String, ParameterID>();
		RESPONSE_PARAMETER_MAP.put("BURN_TODAY", ParameterID.EEToday);
		RESPONSE_PARAMETER_MAP.put("STEPS_TODAY", ParameterID.StepsToday);
		RESPONSE_PARAMETER_MAP.put("MODERATE_TODAY", ParameterID.ModerateToday);
		RESPONSE_PARAMETER_MAP.put("VIGOROUS_TODAY", ParameterID.VigorousToday);
		RESPONSE_PARAMETER_MAP.put("BURN_YESTERDAY", ParameterID.EEYesterday);
		RESPONSE_PARAMETER_MAP.put("STEPS_YESTERDAY", ParameterID.StepsYesterday);
		RESPONSE_PARAMETER_MAP.put("MODERATE_YESTERDAY", ParameterID.ModerateYesterday);
		RESPONSE_PARAMETER_MAP.put("VIGOROUS_YESTERDAY", ParameterID.VigorousYesterday);
		RESPONSE_PARAMETER_MAP.put("DAILY_CAL_BURN", ParameterID.EETarget);
		RESPONSE_PARAMETER_MAP.put("DAILY_STEPS", ParameterID.StepTarget);
		RESPONSE_PARAMETER_MAP.put("DAILY_MOD_MIN", ParameterID.ModerateTarget);
		RESPONSE_PARAMETER_MAP.put("DAILY_VIG_MIN", ParameterID.VigorousTarget);

		RESPONSE_PARAMETER_MAP.put("gender", ParameterID.Sex);
		RESPONSE_PARAMETER_MAP.put("dob", ParameterID.Birthdate);
		RESPONSE_PARAMETER_MAP.put("id", ParameterID.Subject);
		RESPONSE_PARAMETER_MAP.put("handedness", ParameterID.Handedness);
		RESPONSE_PARAMETER_MAP.put("smoker", ParameterID.Smoker);
		RESPONSE_PARAMETER_MAP.put("height", ParameterID.Height);
		RESPONSE_PARAMETER_MAP.put("weight", ParameterID.Weight);
		RESPONSE_PARAMETER_MAP.put("vigorousThreshold", ParameterID.VigorousThreshold);
		RESPONSE_PARAMETER_MAP.put("moderateThreshold", ParameterID.ModerateThreshold);
		
		RESPONSE_PARAMETER_MAP.put("epoch", ParameterID.Epoch);
		RESPONSE_PARAMETER_MAP.put("timezoneChange", ParameterID.TimeZoneChange);
		RESPONSE_PARAMETER_MAP.put("reminder", ParameterID.Reminder);
		RESPONSE_PARAMETER_MAP.put("reminderCount", ParameterID.ReminderCount);


		PARAMETER_HEADER_MAP = new HashMap<ParameterID, String>();
		PARAMETER_HEADER_MAP.put(ParameterID.Epoch, "bm-armband-epoch");
		PARAMETER_HEADER_MAP.put(ParameterID.ProductCode, "bm-armband-product");
		PARAMETER_HEADER_MAP.put(ParameterID.BoardSeries, "bm-armband-boardseries");
		PARAMETER_HEADER_MAP.put(ParameterID.Capabilities, "bm-armband-capabilities");
		PARAMETER_HEADER_MAP.put(ParameterID.CalibrationCount, "bm-armband-calibration");
	}

	/**
	 * Single worker thread that runs the streamed read so the calling thread can wait on it with a
	 * timeout.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final boolean clearArmband;
	private final IUploader uploader;

	public UploadCommand(boolean clearArmband, IUploader uploader) {
		this.clearArmband = clearArmband;
		this.uploader = uploader;
	}

	@Override
	public void execute(BluetoothSession session, InputStream bluetoothInputStream, OutputStream bluetoothOutputStream) {
		try {
			session.broadcast(10);

			// Each step depends on the ones before it: a short off-body request, a pause, exit
			// from sniff mode, the file info query, then the long off-body request. Any
			// IOException or PacketException skips straight to failUpload.
			forceOffBody(OFFBODY_TIMEOUT_QUICK, session, bluetoothInputStream, bluetoothOutputStream);
			try {
				synchronized (this) {
					// Pauses this thread for up to one second; an interrupt only logs a warning
					// and the sequence goes on.
					wait(1000);
				}
			} catch (InterruptedException e) {
				logger.w("Thread interrupted while forcing off body");
			}
			exitSniffMode(bluetoothInputStream, bluetoothOutputStream);

			// The file length and unique ID taken here drive both the read request and the later
			// clear guards.
			FileInfoResponse fileInfo = fileInfoRequest(bluetoothInputStream, bluetoothOutputStream);

			// give user 3 minutes to set the armband down
			forceOffBody(OFFBODY_TIMEOUT_LONG, session, bluetoothInputStream, bluetoothOutputStream);

			int fileLength = fileInfo.getFileLength();

			// Headers are built before the read starts, so their timestamps mark the time just
			// before the data transfer.
			Map<String, Object> headers = buildHeaders(session, bluetoothInputStream, bluetoothOutputStream);

			session.broadcast(10);
			byte[] data;
			try {
				data = readArmbandData(session, fileLength, bluetoothInputStream, bluetoothOutputStream);
			} catch (IOException ioe) {
				// Any read failure, including the timeout, arrives here as an IOException; the
				// abort is sent first, then the original exception is rethrown to the outer
				// handler.
				sendAbortFileDownload(bluetoothInputStream, bluetoothOutputStream);
				throw ioe;
			}
			logger.d("Finished reading data from the Armband. Read " + data.length, " bytes.");

			String response = uploader.upload(data, headers);
			logger.d("Finished uploaded the Armband data.");

			// A null reply skips firmware, configuration and clearing, but the cleanup below still
			// runs.
			if (response != null) {
				session.broadcast(18);
				logger.d(response);
				JSONObject json = new JSONObject(response);

				checkFirmware(session, json);

				// Configuration is written before the clear, and both use the same reply object;
				// an exception in doConfig means the armband is not cleared.
				doConfig(json, bluetoothInputStream, bluetoothOutputStream);

				if (clearArmband) {
					logger.d("Clearing armband data");
					clearArmband(fileInfo, json, bluetoothInputStream, bluetoothOutputStream);
				}
			}
			else {
				logger.d("Unable to process the response because it was NULL.");
			}
		} catch (Exception e) {
			failUpload(session, e);
		}

		// clean up whether or not the upload succeeded
		try {
			// The armband is released from off-body and put back into sniff mode after both
			// success and failure; an error here is only logged.
			allowOnBody(bluetoothInputStream, bluetoothOutputStream);
			enterSniffMode(bluetoothInputStream, bluetoothOutputStream);
		} catch (Exception e) {
			logger.e(e, "Error cleaning up after upload");
		}

		session.broadcast(11);
	}

	/**
	 * Errors are swallowed so the caller can rethrow the read failure that triggered the abort
	 * rather than this one.
	 */
	private void sendAbortFileDownload(InputStream bluetoothInputStream, OutputStream bluetoothOutputStream) {
		MultipartAbortRequest abortRequest = new MultipartAbortRequest();
		try {
			sendPacketRequest(abortRequest, MultipartAbortResponse.class, bluetoothInputStream, bluetoothOutputStream);
		} catch (Exception e) {
			logger.e(e, "failed send MultipartAbortRequest"); //just give up trying to cancel the file download
		}
	}

	@Override
	public void onFailed() {
	}

	@Override
	public void setOkToRetry(boolean okToRetry) {
    	// don't retry data upload commands
	}
	
	@Override
	public boolean isOkToRetry() {
		return false;
	}

	/**
	 * Reads the epoch from the reply before sending anything, so a reply without "epoch" throws
	 * before the armband data is touched. The file init request carries guards built from the file
	 * info read at the start, e.g. length 50000 gives a length guard of 50000 + 20480 = 70480.
	 */
	private void clearArmband(FileInfoResponse fileInfo, JSONObject json, InputStream in, OutputStream out) throws JSONException, IOException, PacketException {
		String epochBase64;
		try {
			epochBase64 = json.getString("epoch");
		} catch (JSONException e) {
			logger.e(e, "Unable to get new epoch from the upload response, cannot clear armband.");
			throw e;
		}

		logger.d("Clearing armband.");

		FileInitRequest fileInitRequest = new FileInitRequest();
		fileInitRequest.setUniqueIDGuard(fileInfo.getUniqueID());
		fileInitRequest.setFileLengthGuard(fileInfo.getFileLength() + FILE_LENGTH_GUARD_PADDING);
		sendPacketRequest(fileInitRequest, FileInitResponse.class, in, out);

		logger.d("Setting epoch.");

		SetParameterRequest setParamRequest = new SetParameterRequest();
		setParamRequest.setParameterID(ParameterID.Epoch);
		// The reply carries the new epoch as Base64; its decoded bytes become the raw parameter
		// value.
		setParamRequest.setValue(Base64.decode(epochBase64, Base64.NO_WRAP));
		sendPacketRequest(setParamRequest, SetParameterResponse.class, in, out);

		logger.i("Armband data cleared");
	}

	private void enterSniffMode(InputStream in, OutputStream out) throws IOException, PacketException {
		EnterSniffModeRequest enterSniffModeRequest = new EnterSniffModeRequest();
		sendPacketRequest(enterSniffModeRequest, EnterSniffModeResponse.class, in, out);
	}

	private void allowOnBody(InputStream in, OutputStream out) throws IOException, PacketException {
		AllowOnbodyRequest allowOnbodyRequest = new AllowOnbodyRequest();
		sendPacketRequest(allowOnbodyRequest, AllowOnbodyResponse.class, in, out);
	}

	/**
	 * Any non-null "firmwareVersion" value in the reply counts as newer firmware; only a broadcast
	 * is sent, nothing is installed here.
	 */
	private void checkFirmware(BluetoothSession session, JSONObject json) {
		if (!json.isNull("firmwareVersion")) {
			logger.d("Firmware out of date");
			session.broadcast(17); // tell the service there is a new FW
		}
		else {
			logger.d("Firmware up to date.");
		}
	}

	/**
	 * Builds the header map for the upload. Firmware version and serial number come from the
	 * session, the listed parameters are queried from the armband one request at a time, and both
	 * timestamp headers share a single clock reading. HashMap iteration means the order of the
	 * queries is not fixed.
	 */
	private Map<String, Object> buildHeaders(BluetoothSession session, InputStream in, OutputStream out) throws IOException, PacketException {
		Map<String, Object> headers = new HashMap<String, Object>();

		headers.put("bm-armband-firmware", session.getArmbandFirmwareVersion());

		// get header values from the Armband
		for (ParameterID parameterID : PARAMETER_HEADER_MAP.keySet()) {
			GetParameterRequest getParameterRequest = new GetParameterRequest();
			getParameterRequest.setParameterID(parameterID);
			GetParameterResponse getParameterResponse = (GetParameterResponse) sendPacketRequest(getParameterRequest, GetParameterResponse.class, in, out);

			if (getParameterResponse != null) {
				String headerValue;
				String headerName;

				// Calibration count is a special case: its header value is a List of Base64
				// strings, one per calibration index. A count of 3 sends three more requests with
				// indexes 0, 1 and 2.
				if (parameterID == ParameterID.CalibrationCount) {
					int count = getParameterResponse.getIntegerValue();
					logger.d("Going to get ", Integer.toString(count), " calibrations");
					headerName = PARAMETER_HEADER_MAP.get(parameterID);
					List<String> headerValues = new ArrayList<String>(count);
					headers.put(headerName, headerValues);

					for (int i = 0; i < count; i++) {
						GetParameterRequest getParameterRequest1 = new GetParameterRequest();
						getParameterRequest1.setParameterID(ParameterID.Calibration);
						getParameterRequest1.setOptionalIndex(i);

						GetParameterResponse calibrationResponse = (GetParameterResponse) sendPacketRequest(getParameterRequest1, GetParameterResponse.class, in, out);
						headerValue = Base64.encodeToString(calibrationResponse.getValue(), Base64.NO_WRAP);
						headerValues.add(headerValue);
					}
				}
				else {
					headerName = PARAMETER_HEADER_MAP.get(parameterID);
					headerValue = decodeParamValue(getParameterResponse);
					// A parameter of an unexpected type yields null and is left out of the
					// headers.
					if (headerValue != null) {
						headers.put(headerName, headerValue);
					}
				}
			}
		}

		String timestamp = Long.toString(System.currentTimeMillis());
		headers.put("bm-retrieve-timestamp", timestamp);
		headers.put("bm-upload-timestamp", timestamp);
		headers.put("bm-armband-serialnumber", session.getArmbandSerialNumber());
		headers.put("bm-upload-source", "android");

		return headers;
	}

	/**
	 * Turns a parameter reply into header text. 16- and 32-bit values become decimal strings,
	 * string values are encoded with the platform default charset and then Base64-encoded, and raw
	 * bytes are Base64-encoded. Any other type returns null.
	 */
	private String decodeParamValue(GetParameterResponse response) {
		String s;

		switch (response.getParameterType()) {
			case bit16:
			case bit32:
				s = Integer.toString(response.getIntegerValue());
				break;
			case string:
				s = Base64.encodeToString(response.getStringValue().getBytes(), Base64.NO_WRAP);
				break;
			case bytes:
				s = Base64.encodeToString(response.getValue(), Base64.NO_WRAP);
				break;
			default:
				logger.w("Unexpected Parameter type: ", response.getParameterType().toString());
				s = null;
		}

		return s;
	}

	private FileInfoResponse fileInfoRequest(InputStream in, OutputStream out) throws IOException, PacketException {
		FileInfoRequest fileInfoRequest = new FileInfoRequest();
		return (FileInfoResponse) sendPacketRequest(fileInfoRequest, FileInfoResponse.class, in, out);
	}

	private void exitSniffMode(InputStream in, OutputStream out) throws IOException, PacketException {
		logger.d("Sending exit sniff mode q");
		ExitSniffModeRequest exitSniffModeRequest = new ExitSniffModeRequest();
		sendPacketRequest(exitSniffModeRequest, ExitSniffModeResponse.class, in, out);
	}

	private void failUpload(BluetoothSession session, Exception e) {
		logger.e(e, "Upload failed");
		session.broadcast(16);
	}

	/**
	 * Session state is switched to off-body only after the armband acknowledges the request; a
	 * failed request leaves the state unchanged.
	 */
	private void forceOffBody(int offbodyTimeoutSeconds, BluetoothSession session, InputStream bluetoothInputStream, OutputStream bluetoothOutputStream) throws IOException, PacketException {
		ForceOffbodyRequest forceOffbodyRequest = new ForceOffbodyRequest();
		forceOffbodyRequest.setTimeout(offbodyTimeoutSeconds);

		sendPacketRequest(forceOffbodyRequest, ForceOffbodyResponse.class, bluetoothInputStream, bluetoothOutputStream);
		session.setArmbandState(ArmbandState.STATE_OFFBODY);
	}

	/**
	 * Writes one request and reads one reply packet. An error packet, a packet that is not a
	 * Response, or a Response of another class than clazz each throw a PacketException, so the
	 * value returned is always an instance of clazz and the callers' casts succeed.
	 */
	private Response sendPacketRequest(Request request, Class<? extends Response> clazz, InputStream bluetoothInputStream, OutputStream bluetoothOutputStream) throws IOException, PacketException {
		Response response;

		logger.d("Sending request", request.toString());

		Envelope.serialize(request, bluetoothOutputStream);
		InputPacket inputPacket = Envelope.deserialize(bluetoothInputStream);

		if (inputPacket instanceof ErrorResponse) {
			response = null;
			logger.e("Got an error packet trying to ", request.getClass().getSimpleName());
			logger.e("ErrorResponse is instanceof " + inputPacket.getClass().getSimpleName() + " and the raw reason is " + ((ErrorResponse) inputPacket).getRawReason());

			if (((ErrorResponse) inputPacket).getReason() != null)
				logger.e("Error reason: ", ((ErrorResponse) inputPacket).getReason().toString());

			throw new PacketException("Got an error packet", (ErrorResponse) inputPacket);

		} else if (!(inputPacket instanceof Response)) {
			response = null;
			logger.e("Did not get a response packet from ", request.getClass().getSimpleName(), " instead received: ", inputPacket.getClass().getName());
			throw new PacketException("Did not get a response packet", inputPacket);

		} else if (!clazz.isInstance(inputPacket)) {
			logger.e("Did not get a ", clazz.getName());
			throw new PacketException("Did not get a " + clazz.getName(), inputPacket);

		} else {
			response = (Response) inputPacket;
		}

		return response;
	}

    /**
     * Sends a little-endian multipart upload request for the whole file, then reads reply packets
     * on the executor thread until the data ends or the timeout passes. Failures from the task are
     * rethrown as IOException, unwrapped when the cause already is one.
     */
    private byte[] readArmbandData(final BluetoothSession session, final int fileLength, final InputStream btIn, final OutputStream btOut) throws IOException{

        //This will Stream the data in and return it when done

        Callable<byte[]> streamAllData = new Callable<byte[]>() {
        	@Override
            public byte[] call() throws Exception {
            	LEDataInputStream leBTIn;
            	LEDataOutputStream leBTOut;
            	ByteArrayOutputStream data;
            	int packetCount = 0;
            	int totalBytesReceived = 0;
            	boolean finalSegment = false;
    			int payloadLength = 0;
                leBTIn = new LEDataInputStream(btIn);
                leBTOut = new LEDataOutputStream(btOut);
                data = new ByteArrayOutputStream(fileLength);

                logger.i("Starting fast stream of packets");

                // Initial progress event with zero bytes received, sent before the request goes
                // out.
                session.broadcast(12, new BluetoothUploadProgress(0L, fileLength));

                int stx = 0x02; //stx
    			int flags = 0x0a; //flags (1 byte)
    			int startAddress = 0; //start address (4 bytes)
                int packetType = Envelope.PACKET_TYPE_MULTIPART_UPLOAD_REQUEST; //subtype - multi-part upload request	(2 bytes)
                // Request layout: STX byte, flags byte, 2-byte packet type, 4-byte start address,
                // 4-byte length, then one final byte.
                leBTOut.writeByte(stx);
    			leBTOut.writeByte(flags);
                leBTOut.writeShort(packetType);
    			leBTOut.writeInt(startAddress);
    			leBTOut.writeInt(fileLength);
    			leBTOut.writeByte(3);

    			logger.d("sent multi part upload request fileLength:" + fileLength );

    			// Stops when the received byte count reaches the requested length or the armband
    			// flags a final segment, whichever comes first, or when a timeout cancels the read;
    			// the result can therefore be shorter than fileLength, and an overshoot is kept
    			// rather than trimmed.
    			while(totalBytesReceived < fileLength && !finalSegment && !Thread.currentThread().isInterrupted())
    			{
    				// Each reply packet must begin with the STX byte; the packetType variable only
    				// holds it briefly before the real type is read below.
    				if ((packetType = leBTIn.readUnsignedByte()) != 0x02)
                    {
    					throw new IOException("Invalid STX byte while reading upload packets");
                    }

    				flags = leBTIn.readUnsignedByte();
    				packetType = leBTIn.readUnsignedShort();

    				if(packetType == Envelope.PACKET_TYPE_MULTIPART_UPLOAD_RESPONSE)
    				{
    					// The first read consumes a 4-byte field; only the unsigned byte after it
    					// is kept as the payload length, so one packet carries at most 255 bytes.
    					payloadLength = leBTIn.readInt();
    					payloadLength = leBTIn.readUnsignedByte();
    					totalBytesReceived += payloadLength;

    					int flag = leBTIn.readUnsignedByte();
    					// Any non-zero byte marks the last segment and ends the loop after this
    					// packet is stored.
    					finalSegment = (flag != 0x00);

    					// Read the Data
    					byte[] buffer = new byte[payloadLength];
    					leBTIn.readFully(buffer, 0, payloadLength);

    					// Write the Data
    					data.write(buffer);

    					// Read the Checksum
    					leBTIn.readUnsignedByte();

    					logger.d("Read a packet. ");

    					// Notify our download status every 10 packets
    					if(packetCount % 10 == 0)
                        {
    						session.broadcast(12, new BluetoothUploadProgress(totalBytesReceived, fileLength));
                        }
    					packetCount++;
    				} else if (packetType == Envelope.PACKET_TYPE_UPLOAD_ERROR_RESPONSE) {
                        // An upload error packet carries a 2-byte code and one more byte; the code
                        // is mapped to a Reason only for the exception message.
                        int errorCode = leBTIn.readUnsignedShort();
                        leBTIn.readUnsignedByte();
                        ErrorResponse.Reason erReason = ErrorResponse.Reason.get(errorCode);

                        throw new IOException("Upload Error Response packet received."+erReason);
                    } else {
    					throw new IOException("Unexpected packet type");
                    }
    			}

                logger.i("Done. Streamed ", Integer.toString(packetCount), " packets");
                return data.toByteArray();
            }
        };
        Future<byte[]> future = null;
        try {
            future = executor.submit(streamAllData);
            return future.get(FILE_DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause()!=null && e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else {
                throw new IOException(e);
            }
        } catch (Exception e) {
            if (future != null) {
                future.cancel(true);
            }
            throw new IOException(e);

        }
    }

    /**
     * Applies the upload reply to the armband in order: mapped top-level keys, then userInfo,
     * actuals, goals, and reminders. Each write is a separate request that must be acknowledged.
     * The "userInfo", "actuals", "goals" and "reminders" entries must all be present or a
     * JSONException stops the configuration partway.
     */
    private void doConfig(JSONObject json, InputStream in, OutputStream out) throws JSONException, IOException, PacketException {
		ParameterID paramID;

		logger.d("Configuring armband...");

		// top level config
		for (Iterator<String>iter = json.keys(); iter.hasNext();) {
			String key = iter.next();
			if ((paramID = RESPONSE_PARAMETER_MAP.get(key)) != null) {
				// Epoch is skipped here, so it changes only when clearArmband is set and the clear
				// runs.
				if (paramID != ParameterID.Epoch) {
					// The epoch is set when the armband is cleared
					SetParameterRequest setParamRequest = createSetParameterRequest(json, key, paramID);
					logger.d("Sending packet for ParamID ", paramID.name());
					sendPacketRequest(setParamRequest, SetParameterResponse.class, in, out);
				}
			}
		}

		// user info
		JSONObject userInfo = json.getJSONObject("userInfo");
		for (Iterator<String>iter = userInfo.keys(); iter.hasNext();) {
			String key = iter.next();
			if ((paramID = RESPONSE_PARAMETER_MAP.get(key)) != null) {
				SetParameterRequest setParamRequest = createSetParameterRequest(userInfo, key, paramID);
				logger.i("Sending packet for ParamID [paramId.getType()]" + paramID.name());
				sendPacketRequest(setParamRequest, SetParameterResponse.class, in, out);
			}
		}

		// Previous day and total Actuals
		JSONArray actuals = json.getJSONArray("actuals");
		for (int i = 0; i < actuals.length(); i++) {
			JSONObject actual = actuals.getJSONObject(i);
			String type = actual.getString("type");
			// Values arrive as doubles and are rounded to the nearest integer, e.g. 1234.6 becomes
			// 1235. Entries whose type has no mapping are skipped without error.
			double value = actual.getDouble("intValue");

			if ((paramID = RESPONSE_PARAMETER_MAP.get(type)) != null) {
				SetParameterRequest setParamRequest = new SetParameterRequest();
				setParamRequest.setParameterID(paramID);
				setParamRequest.setIntegerValue((int) (Math.round(value)));
				sendPacketRequest(setParamRequest, SetParameterResponse.class, in, out);
			}
		}

		// Today's goals
		JSONArray goals = json.getJSONArray("goals");
		for (int i = 0; i < goals.length(); i++) {
			JSONObject goal = goals.getJSONObject(i);
			String type = goal.getString("type");
			double value = goal.getDouble("intValue");

			if ((paramID = RESPONSE_PARAMETER_MAP.get(type)) != null) {
				SetParameterRequest setParamRequest = new SetParameterRequest();
				setParamRequest.setParameterID(paramID);
				setParamRequest.setIntegerValue((int) (Math.round(value)));
				sendPacketRequest(setParamRequest, SetParameterResponse.class, in, out);
			}
		}
		// reset all 12 reminder slots before writing the new ones
		for(int i=0;i<12; i++)
		{
			paramID = RESPONSE_PARAMETER_MAP.get("reminder");
			SetParameterRequest setParamRequest = new SetParameterRequest();
			setParamRequest.setParameterID(paramID);
			setParamRequest.setOptionalIndex(i);// arb index 
			int value = -1;
			setParamRequest.setIntegerValue(value);
			sendPacketRequest(setParamRequest, SetParameterResponse.class, in, out);
		}
		
		JSONArray reminders = json.getJSONArray("reminders");
		logger.i("reminders count:" + reminders.length());
		if(reminders.length() > 0)
		{
			// Reminders take slot indexes from their array position, so the first reminder goes to
			// slot 0, and slots beyond the array length keep the -1 written above.
			for(int i=0;i<reminders.length(); i++)
			{
				JSONObject reminder = reminders.getJSONObject(i);
				int value = reminder.getInt("time");
				paramID = RESPONSE_PARAMETER_MAP.get("reminder");
				SetParameterRequest setParamRequest = new SetParameterRequest();
				setParamRequest.setParameterID(paramID);
				setParamRequest.setOptionalIndex(i);// arb index 
				setParamRequest.setIntegerValue(value);
				sendPacketRequest(setParamRequest, SetParameterResponse.class, in, out);
				logger.i("set reminder to "+ value);
			}
		}
	}

	/**
	 * Picks how to read the JSON value from the parameter's declared type: bytes are
	 * Base64-decoded, strings are copied as they are, and 16- or 32-bit values are read with
	 * getInt. Any other type leaves the request with only its parameter ID set.
	 */
	private SetParameterRequest createSetParameterRequest(JSONObject json, String key, ParameterID paramID) throws JSONException {
		SetParameterRequest setParamRequest = new SetParameterRequest();
		setParamRequest.setParameterID(paramID);

		switch (paramID.getType()) {
			case bytes: {
				String value = json.getString(key);
				setParamRequest.setValue(Base64.decode(value, Base64.NO_WRAP));
				break;
			}
			case string: {
				String value = json.getString(key);
				setParamRequest.setStringValue(value);
				break;
			}
			case bit16:
			case bit32: {
				int value = json.getInt(key);
				setParamRequest.setIntegerValue(value);
				break;
			}
		}

		return setParamRequest;
	}

}
