/*
 * Drives BluetoothService through the IBluetoothService binder against a FakeArmband under
 * Robolectric. Each test sets up the fake armband, calls the service, then waits on the broadcasts
 * it sends (state, update, upload) and checks the binder getters and the fake armband's state.
 * bind clears statics and attaches the armband before the service is created; unbind stops the
 * service, detaches the armband and destroys the service.
 */
package com.fennotor.android.bluetooth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.fennotor.bluetooth.protocol.ErrorResponse;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;
import com.fennotor.bluetooth.protocol.Packet;
import com.fennotor.bluetooth.protocol.ParameterID;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;
import com.fennotor.stub.armband.FakeArmband;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The armband link through BluetoothService, bound as ArmbandDataManager binds it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private static final String ADDRESS = "94:A7:BC:00:00:01";
    /**
     * The STATE_EXTRA values that BLUETOOTH_SERVICE_STATE broadcasts carry in these tests; only
     * these four are checked.
     */
    private static final int NONE = 0, CONNECTING = 2, CONNECTED = 3, DISCONNECTING = 6;

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeArmband armband = new FakeArmband(ADDRESS, "FennoTor Armband");
    private ServiceController<BluetoothService> controller;
    private IBluetoothService service;

    @Before
    public void bind() throws Exception {
        // the app has one service per process; Robolectric keeps statics from test to test
        ReflectionHelpers.setStaticField(BluetoothService.class, "bluetoothSession", null);
        ReflectionHelpers.setStaticField(UpdateProducer.class, "INSTANCE_COUNT", 0);
        armband.setSerialNumber(12345);
        armband.setFirmware(10, 3, 1);
        // Attached before the service exists, so a start finds the armband;
        // aFailedConnectEndsTheFirstUpdate detaches it again to make the connect fail.
        armband.attach();
        Intent intent = new Intent(app, BluetoothService.class);
        controller = Robolectric.buildService(BluetoothService.class, intent).create();
        // The binder from onBind is wrapped as a client would wrap it, so every call below goes
        // through the IBluetoothService interface.
        service = IBluetoothService.Stub.asInterface(controller.get().onBind(intent));
    }

    @After
    public void unbind() throws Exception {
        service.stop();
        armband.detach();
        controller.destroy();
    }

    @Test
    public void startConnectsAndReadsTheArmband() throws Exception {
        service.start(true);
        // states() holds every state broadcast so far, so waiting for CONNECTED and then comparing
        // the whole list also proves nothing came before or between.
        await(() -> states().contains(CONNECTED));

        assertEquals(asList(CONNECTING, CONNECTED), states());
        assertEquals("FennoTor Armband", service.getDeviceName());
        assertEquals(ADDRESS, service.getDeviceAddress());
        assertEquals("12345", service.getDeviceSerialNumber());
        // The firmware set as 10, 3, 1 in bind is reported joined with dots.
        assertEquals("10.3.1", service.getFirmware());
        assertTrue(armband.isConnected());
    }

    @Test
    public void updatesCarryTheArmbandCountersOrItsError() throws Exception {
        // Set before start, so the very first update already carries 4321.
        armband.setCounter(ExtendedUpdateResponse.STEPS_TODAY, 4321);
        service.start(false);
        // awaitUpdate matches any update sent so far, so each later step waits for a new value
        // (72, then 4400) that no earlier update could have carried.
        awaitUpdate(p -> p instanceof ExtendedUpdateResponse && ((ExtendedUpdateResponse) p).getStepsToday() == 4321);

        armband.setCounter(ExtendedUpdateResponse.HEART_RATE, 72);
        service.triggerUpdate();
        awaitUpdate(p -> p instanceof ExtendedUpdateResponse && ((ExtendedUpdateResponse) p).getHeartRate() == 72);

        // no trigger: the period brings the next one
        armband.setCounter(ExtendedUpdateResponse.STEPS_TODAY, 4400);
        // Nothing triggers this round, so only the period can bring the update with 4400.
        service.setUpdatePeriod(1);
        awaitUpdate(p -> p instanceof ExtendedUpdateResponse && ((ExtendedUpdateResponse) p).getStepsToday() == 4400);

        // Once the armband is not worn, updates carry an UpdateErrorResponse with
        // WearerNotDetected instead of counters.
        armband.setWorn(false);
        awaitUpdate(p -> p instanceof UpdateErrorResponse
                && ((UpdateErrorResponse) p).getReason() == ErrorResponse.Reason.WearerNotDetected);
    }

    @Test
    public void stopDisconnects() throws Exception {
        startAndAwaitFirstUpdate();

        service.stop();

        // The state is already NONE when stop returns, but the DISCONNECTING and NONE broadcasts
        // are only delivered when the looper runs, hence the wait for four states.
        assertEquals(NONE, service.getBluetoothState());
        assertFalse(armband.isConnected());
        await(() -> states().size() == 4);
        assertEquals(asList(CONNECTING, CONNECTED, DISCONNECTING, NONE), states());
    }

    @Test
    public void unpairingAnotherDeviceKeepsTheArmbandConnected() throws Exception {
        app.getSharedPreferences("prefs", 0).edit().putString("boardSeries", "17").commit(); // a bluetooth armband
        service.start(true);
        await(() -> states().contains(CONNECTED));

        // An address other than ADDRESS, so the unbonding is about another device; after idling
        // the main looper the receiver has run, and the armband link must still be up.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CONNECTED, service.getBluetoothState());
        assertTrue(armband.isConnected());
    }

    @Test
    public void uploadSendsTheFileAndWritesBackTheServerAnswer() throws Exception {
        // The fixed seed gives the same 300 bytes on every run; the uploader must receive them
        // byte for byte.
        byte[] file = new byte[300];
        new java.util.Random(7).nextBytes(file);
        armband.setFile(file);
        armband.setParameter(ParameterID.CalibrationCount, 1);
        armband.setParameter(ParameterID.Calibration, 0, new byte[] {9, 9});
        // The answer's epoch is base64 for bytes 1, 2, 3, 4, and STEPS_TODAY is 1234.4, which the
        // armband is expected to store as 1234.
        Uploader uploader = new Uploader("{\"epoch\":\"AQIDBA==\",\"userInfo\":{\"gender\":2,\"id\":\"u1\"},"
                + "\"actuals\":[{\"type\":\"STEPS_TODAY\",\"intValue\":1234.4}],"
                + "\"goals\":[{\"type\":\"DAILY_STEPS\",\"intValue\":10000}],\"reminders\":[{\"time\":480}]}");
        startAndAwaitFirstUpdate();

        service.triggerUpload(true, uploader);
        await(() -> sent("BLUETOOTH_SERVICE_UPLOAD_FINISHED").size() == 1);

        assertArrayEquals(file, uploader.data);
        assertEquals("17", uploader.headers.get("bm-armband-boardseries"));
        assertEquals("AAAAAA==", uploader.headers.get("bm-armband-epoch"));
        // CalibrationCount 1 gives one calibration entry, the two bytes 9, 9, sent base64 encoded
        // as a one-item list.
        assertEquals(asList("CQk="), uploader.headers.get("bm-armband-calibration"));
        assertEquals("12345", uploader.headers.get("bm-armband-serialnumber"));
        assertEquals("10.3.1", uploader.headers.get("bm-armband-firmware"));
        assertFalse(sent("BLUETOOTH_SERVICE_UPLOAD_BEGIN").isEmpty());
        assertEquals(1, sent("BLUETOOTH_SERVICE_UPLOAD_SUCCESS").size());
        assertTrue(sent("BLUETOOTH_SERVICE_UPLOAD_FAIL").isEmpty());

        // The server answer is written back: gender 2 to Sex, the actual and goal to StepsToday
        // and StepTarget, and the reminder time to Reminder; the armband's file is emptied, its
        // epoch replaced, and it is left on body in sniff mode.
        assertEquals(2, armband.intParameter(ParameterID.Sex, 0));
        assertEquals(1234, armband.intParameter(ParameterID.StepsToday, 0));
        assertEquals(10000, armband.intParameter(ParameterID.StepTarget, 0));
        assertEquals(480, armband.intParameter(ParameterID.Reminder, 0));
        assertEquals(0, armband.file().length);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, armband.parameter(ParameterID.Epoch, 0));
        assertFalse(armband.isForcedOffBody());
        assertTrue(armband.isInSniffMode());
    }

    @Test
    public void failedUploadsAbortAndLeaveTheArmbandOnBodyWithItsData() throws Exception {
        armband.setFile(new byte[] {1, 2, 3});
        startAndAwaitFirstUpdate();

        // the transfer breaks off: the app aborts it and never calls the uploader
        armband.failTransfer(ErrorResponse.REASON_NOT_ALLOWED_HERE);
        Uploader broken = new Uploader("{}");
        service.triggerUpload(true, broken);
        await(() -> sent("BLUETOOTH_SERVICE_UPLOAD_FINISHED").size() == 1);
        // One abort for the broken transfer, and null data shows upload was never called.
        assertEquals(1, armband.aborts());
        assertNull(broken.data);
        assertEquals(1, sent("BLUETOOTH_SERVICE_UPLOAD_FAIL").size());

        // a server answer without userInfo
        armband.failTransfer(0);
        // This answer has no userInfo, so the upload ends as a second FAIL.
        service.triggerUpload(true, new Uploader("{\"epoch\":\"AQIDBA==\",\"actuals\":[],\"goals\":[]}"));
        await(() -> sent("BLUETOOTH_SERVICE_UPLOAD_FINISHED").size() == 2);
        assertEquals(2, sent("BLUETOOTH_SERVICE_UPLOAD_FAIL").size());

        // After both failures the armband keeps its 3-byte file and is not left forced off body.
        assertEquals(3, armband.file().length);
        assertFalse(armband.isForcedOffBody());
        assertTrue(armband.isInSniffMode());
    }

    @Test
    public void aFailedConnectEndsTheFirstUpdate() throws Exception {
        // Detached before start, so the connect fails: the states go CONNECTING then NONE, with no
        // CONNECTED.
        armband.detach();

        service.start(false);
        await(() -> states().contains(NONE));

        assertEquals(asList(CONNECTING, NONE), states());
        assertEquals(NONE, service.getBluetoothState());
    }

    @Test
    public void aBrokenLinkIsClosedAndTheNextCommandConnectsAnew() throws Exception {
        startAndAwaitFirstUpdate();

        armband.detach();
        // The link is gone mid-session; this command finds it broken and the service closes it.
        service.triggerUpdate();
        await(() -> !armband.isConnected());

        armband.attach();
        // Reattached, the next command connects anew, adding CONNECTING and CONNECTED with no
        // DISCONNECTING or NONE broadcast between the two connects.
        service.triggerUpdate();
        await(() -> states().size() == 4);
        assertEquals(asList(CONNECTING, CONNECTED, CONNECTING, CONNECTED), states());
    }

    /**
     * Records the data and headers the service passes to upload and returns the canned answer; the
     * fields are volatile so the test thread sees what the calling thread wrote.
     */
    private static class Uploader extends IUploader.Stub {
        private final String answer;
        volatile byte[] data;
        volatile Map<?, ?> headers;

        Uploader(String answer) {
            this.answer = answer;
        }

        @Override
        public String upload(byte[] data, @SuppressWarnings("rawtypes") Map headers) {
            this.data = data;
            this.headers = headers;
            return answer;
        }
    }

    private void startAndAwaitFirstUpdate() throws Exception {
        service.start(false);
        await(() -> !sent("BLUETOOTH_SERVICE_UPDATE").isEmpty());
    }

    private List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<Intent>();
        // The shadow application keeps broadcasts in the order they were sent, so the filtered
        // list keeps that order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private List<Integer> states() {
        List<Integer> states = new ArrayList<Integer>();
        for (Intent intent : sent("BLUETOOTH_SERVICE_STATE")) {
            // -1 for an intent without the extra, which no expected state equals.
            states.add(intent.getIntExtra("STATE_EXTRA", -1));
        }
        return states;
    }

    private void awaitUpdate(Predicate<Packet> wanted) throws InterruptedException {
        // Each update broadcast carries its packet as a Serializable under PAYLOAD_EXTRA; the
        // predicate sees it as a Packet.
        await(() -> sent("BLUETOOTH_SERVICE_UPDATE").stream()
                .anyMatch(intent -> wanted.test((Packet) intent.getSerializableExtra("PAYLOAD_EXTRA"))));
    }

    /** Runs the main looper, where the service's handler broadcasts, until done or 10 s passed. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check so handler messages already queued are
            // broadcast first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test only after a check has run past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The pause gives the service's own threads time to queue their next message.
            Thread.sleep(20);
        }
    }
}
