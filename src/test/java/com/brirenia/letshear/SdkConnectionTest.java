/*
 * Robolectric tests that drive the SDK's BeeProManager through its start, its SPP and GATT
 * connections, the phone's HFP and bond broadcasts, the sync after connect, teardown, and the
 * packet reader. start() registers one callback that appends each manager state and each
 * "type:state" connection report to two lists. The tests then poll those lists with Phone.waitFor
 * and compare them whole, so both the content and the order of the reports are checked. Reflection
 * reaches into the bound service for its SPP server thread and server socket. Every test that
 * starts the SDK calls Phone.install before anything else.
 */
package com.brirenia.letshear;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.realsil.sdk.bbpro.BaseBeeProManager;
import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.BeeProParams;
import com.realsil.sdk.bbpro.BumblebeeCallback;
import com.realsil.sdk.bbpro.BumblebeeService;
import com.realsil.sdk.bbpro.BumblebeeTool;
import com.realsil.sdk.bbpro.core.protocol.CommandContract;
import com.realsil.sdk.bbpro.core.transportlayer.AckPacket;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;
import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.bbpro.model.DspCapability;
import com.realsil.sdk.bbpro.transportlayer.GattTransportLayer;
import com.realsil.sdk.core.bluetooth.BluetoothProfileManager;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import earbud.StandInEarbud;

import static com.realsil.sdk.bbpro.BaseBeeProManager.STATE_DATA_PREPARED;
import static com.realsil.sdk.bbpro.BaseBeeProManager.STATE_DATA_SYNC_PROCESSING;
import static com.realsil.sdk.bbpro.BaseBeeProManager.STATE_SERVICE_CONNECTED;
import static com.realsil.sdk.bbpro.ConstantParam.TYPE_BLE;
import static com.realsil.sdk.bbpro.ConstantParam.TYPE_BR_EDR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's start, its connections and the sync after connect; the packet format. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkConnectionTest {
    /** SyncThread's order: version, capability, BR/EDR name, RWS, battery, EQ V0 (+ index), LE name,
     *  channel, passthrough, vibrator (+ mode). */
    private static final List<Integer> SYNC_V0 = Arrays.asList(0x000C, 0x000C, 0x0017, 0x0018, 0x0018,
            0x0205, 0x0207, 0x0017, 0x0018, 0x0018, 0x0B03, 0x0B07);
    /**
     * Callbacks add to these lists while the test thread's polling waits read them; copy-on-write
     * lists let a wait iterate while an add happens. JUnit builds a new instance for each test, so
     * both lists start empty in every test.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Each entry is the transport type and the state joined by a colon. The tests expect BR/EDR to
     * appear as type 1 and BLE as type 2, so "1:512" is the BR/EDR link reporting 512.
     */
    private final List<String> conns = new CopyOnWriteArrayList<>();

    /** MyApplication starts (it initialises the SDK); the states and connections are recorded. */
    private BeeProManager start() throws Exception {
        BeeProManager manager = BeeProManager.getInstance(RuntimeEnvironment.getApplication());
        // The callback is added before the wait for the service. Every recorded state list
        // therefore begins with the STATE_SERVICE_CONNECTED reported once the service is bound.
        manager.addManagerCallback(new BumblebeeCallback() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onConnectionStateChanged(BluetoothDevice device, int type, int state) {
                conns.add(type + ":" + state);
            }
        });
        Phone.waitFor("service bound", 3000, manager::isServiceRunning);
        return manager;
    }

    /**
     * Follows two private fields: the static mService of BaseBeeProManager, then that object's own
     * mService, which holds the BumblebeeService. Call it only after start() has waited for the
     * binding.
     */
    private static BumblebeeService service() {
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(BaseBeeProManager.class, "mService"), "mService");
    }

    /** The earbud connects to the SPP server the service opened. */
    private static BluetoothSocket connectToPhone() throws Exception {
        Object server = ReflectionHelpers.getField(service(), "sppServerThread");
        // The server thread opens its socket on its own, so the test polls for up to 3 s until the
        // field is set before using it.
        Phone.waitFor("SPP server", 3000, () -> ReflectionHelpers.getField(server, "mServerSocket") != null);
        BluetoothServerSocket socket = ReflectionHelpers.getField(server, "mServerSocket");
        // The Robolectric shadow queues an incoming connection from the earbud device and returns
        // the phone-side socket. The test then drives that socket's streams itself.
        return shadowOf(socket).deviceConnected(Phone.earbudDevice());
    }

    private void waitConn(String conn, int count) throws Exception {
        // Counts exact matches, so a count of 2 waits for the second occurrence. For example,
        // waitConn("1:512", 2) passes only after BR/EDR has reported 512 twice.
        Phone.waitFor(conn, 3000, () -> conns.stream().filter(conn::equals).count() == count);
    }

    @Test
    public void startBindsServiceReportsStatesAndParamsDriveIt() throws Exception {
        Phone.install();
        BluetoothDevice device = Phone.earbudDevice();
        // Gives the earbud a wearable-headset class, and the headset proxy below lists it as
        // connected, so the device looks like a connected headset.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        Phone.profileConnected(BluetoothProfile.HEADSET, headset);
        Phone.earbud();
        BeeProManager manager = start();
        BumblebeeService service = service();
        assertTrue("SPP server on", ((Thread) ReflectionHelpers.getField(service, "sppServerThread")).isAlive());

        // the app's params: no foreground, no auto-connect
        service.onStartCommand(new Intent(), 0, 1);
        // After the first start command the service must not be in the foreground, and 200 ms
        // later the connection state is still 0.
        assertTrue(shadowOf(service).isForegroundStopped());
        Phone.pass(200);
        assertEquals(0, manager.getConnState());

        // Initialising again with autoConnectOnStart(true) must return true and report
        // STATE_SERVICE_CONNECTED a second time, which gives the two-entry list checked next.
        assertTrue(manager.initialize(new BeeProParams.Builder().autoConnectOnStart(true).build()));
        assertEquals(Arrays.asList(STATE_SERVICE_CONNECTED, STATE_SERVICE_CONNECTED), states);
        // A second start command (startId 2) is expected to connect on its own within 3 s,
        // reaching 512, and to post a foreground notification.
        service.onStartCommand(new Intent(), 0, 2);
        Phone.waitFor("auto-connected", 3000, () -> manager.getConnState() == 512);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void connectsAndDisconnectsOverSppAndGatt() throws Exception {
        Phone.install();
        Phone.earbud();
        BeeProManager manager = start();
        BluetoothDevice device = Phone.earbudDevice();
        // Type 3 is neither TYPE_BR_EDR nor TYPE_BLE, so connect must refuse it with code 1. The
        // code 0 on the next line means the request was accepted.
        assertEquals("no such transport", 1, manager.connect(3, device).code);
        assertEquals(0, manager.connect(TYPE_BR_EDR, device).code);
        waitConn("1:512", 1);
        // The sync must finish before the disconnect, so the later "1:0" closes a link that had
        // fully synced.
        Phone.waitFor("synced", 3000, () -> states.contains(STATE_DATA_PREPARED));
        assertTrue(manager.isConnected(TYPE_BR_EDR));
        assertEquals(0, manager.disconnect(TYPE_BR_EDR).code);
        waitConn("1:0", 1);
        assertFalse(manager.isConnected(TYPE_BR_EDR));

        assertEquals(0, manager.connect(TYPE_BLE, device).code);
        // The BLE connect made a GATT client. The test takes the first client the shadow recorded
        // and plays the earbud's side on it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService gattService = new BluetoothGattService(GattTransportLayer.SERVICE_UUID, 0);
        // The properties 8 (PROPERTY_WRITE) and 16 (PROPERTY_NOTIFY), with write and read
        // permissions, match what GattTransportLayer looks for under SERVICE_UUID when services
        // are discovered.
        gattService.addCharacteristic(new BluetoothGattCharacteristic(GattTransportLayer.WRITE_CHARACTERISTIC_UUID, 8, 16));
        gattService.addCharacteristic(new BluetoothGattCharacteristic(GattTransportLayer.NOTIFY_CHARACTERISTIC_UUID, 16, 1));
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitConn("2:512", 1);
        Phone.waitFor("first request", 3000, () -> shadowOf(gatt).getLatestWrittenBytes() != null);
        // The first write on the GATT link must be reqCmdInfo(0), the same request whose bytes the
        // packet test checks.
        assertArrayEquals(CommandContract.reqCmdInfo((byte) 0), shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        waitConn("2:0", 1);
        // Each link must report 256, then 512, then 0. BR/EDR's three reports come before BLE's
        // because BR/EDR was closed before BLE was opened.
        assertEquals(Arrays.asList("1:256", "1:512", "1:0", "2:256", "2:512", "2:0"), conns);
    }

    @Test
    public void followsThePhonesServerHfpAndPairing() throws Exception {
        Phone.install();
        Phone.profileConnected(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        BeeProManager manager = start();
        BluetoothSocket socket = connectToPhone();
        // The earbud reads from the socket's output sink, which holds what the phone writes, and
        // writes into the input feeder, which the phone reads. It therefore answers the sync over
        // the accepted SPP socket.
        new StandInEarbud(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();
        Phone.waitFor("synced", 3000, () -> states.contains(STATE_DATA_PREPARED));
        // Closing the feeder ends the phone's input stream, and the test expects that to drop the
        // link and report "1:0".
        shadowOf(socket).getInputStreamFeeder().close();
        waitConn("1:0", 1);
        // After the drop the server thread must be running again, ready for the next incoming
        // connection.
        assertTrue("SPP server on again", ((Thread) ReflectionHelpers.getField(service(), "sppServerThread")).isAlive());

        Phone.earbud();
        BluetoothDevice device = Phone.earbudDevice();
        Intent hfp = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(hfp);
        // The count is 2 because the SPP session above already produced the first "1:512". This
        // one must come from the headset broadcast alone.
        waitConn("1:512", 2);

        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // The A2DP connect must not be asked for within 500 ms of the bond broadcast, but must be
        // asked for by 1200 ms, so the request's delay falls between the two.
        Phone.pass(500);
        assertFalse(a2dpConnectAsked());
        Phone.pass(700);
        assertTrue(a2dpConnectAsked());

        // The same intent is reused with EXTRA_STATE overwritten to disconnected, which must
        // produce the second "1:0".
        RuntimeEnvironment.getApplication().sendBroadcast(hfp.putExtra(BluetoothProfile.EXTRA_STATE,
                BluetoothProfile.STATE_DISCONNECTED));
        waitConn("1:0", 2);
        assertEquals(Arrays.asList("1:256", "1:512", "1:0", "1:256", "1:512", "1:0"), conns);
    }

    private static boolean a2dpConnectAsked() {
        // Detects the A2DP connect request by a log line under the tag BluetoothA2dp whose message
        // begins with "connect(".
        return ShadowLog.getLogsForTag("BluetoothA2dp").stream().anyMatch(log -> log.msg.startsWith("connect("));
    }

    @Test
    public void syncFillsDeviceInfoInItsOrderThenReportsPrepared() throws Exception {
        Phone.install();
        StandInEarbud earbud = Phone.earbud();
        earbud.brEdrName = "U8L Left";
        earbud.leName = "U8L BLE";
        earbud.primaryBattery = 55;
        earbud.secondaryBattery = 44;
        earbud.rwsChannel = 1;
        earbud.passthrough = 1;
        BeeProManager manager = start();
        manager.connect(TYPE_BR_EDR, Phone.earbudDevice());
        Phone.waitFor("data prepared", 3000, () -> states.contains(STATE_DATA_PREPARED));
        // The states must be exactly these three, in this order. No repeated or extra state may
        // appear during one connect-and-sync.
        assertEquals(Arrays.asList(STATE_SERVICE_CONNECTED, STATE_DATA_SYNC_PROCESSING, STATE_DATA_PREPARED), states);
        assertEquals(SYNC_V0, earbud.getReceivedOpcodes());
        DeviceInfo info = manager.getDeviceInfo();
        assertEquals("U8L Left", info.getBrEdrName());
        assertEquals("U8L BLE", info.getLeName());
        assertEquals(55, info.getPrimaryBatStatus());
        assertEquals(44, info.getSecondaryBatStatus());
        assertEquals(1, info.getRwsState());
        assertEquals(1, info.getRwsChannel());
        assertEquals(1, info.getAudioPassthroughStatus());
        // Checked on its own: a five-byte capability whose last byte is 0x04 must give getMfb() 1.
        assertEquals("the capability's MFB bit", 1, new DspCapability(new byte[]{0, 0, 0, 0, 0x04}).getMfb());
    }

    @Test
    public void destroyedProxiesAndManagersLetGo() throws Exception {
        Phone.install();
        Phone.earbud();
        Application app = RuntimeEnvironment.getApplication();
        BeeProManager manager = start();
        // The number of bound connections before any proxy is made. Once every proxy is destroyed,
        // the count must come back to this.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // A proxy destroyed right after it is created must leave nothing bound behind, as the
        // final count shows.
        BumblebeeTool.getBumblebeeProxy(app, new BumblebeeCallback() { }).onDestroy();
        BumblebeeTool first = BumblebeeTool.getBumblebeeProxy(app, new BumblebeeCallback() { });
        BumblebeeTool second = BumblebeeTool.getBumblebeeProxy(app, new BumblebeeCallback() { });
        Phone.connect();
        Phone.waitFor("proxies bound", 3000, () -> first.isConnected(TYPE_BR_EDR) && second.isConnected(TYPE_BR_EDR));
        first.onDestroy();
        // Destroying one proxy must not unbind another proxy made from the same application.
        assertTrue("the other proxy keeps its service", second.isConnected(TYPE_BR_EDR));
        second.onDestroy();
        Phone.pass(100);
        assertEquals("every proxy unbound", bound, shadowOf(app).getBoundServiceConnections().size());

        // These are the live callback lists of both singletons, so their sizes read after
        // destroy() show what it removed. Each must shrink by exactly one.
        List<?> bonds = ReflectionHelpers.getField(RtkBluetoothManager.getInstance(), "mCallbacks");
        List<?> profiles = ReflectionHelpers.getField(BluetoothProfileManager.getInstance(), "mCallbacks");
        int bondCount = bonds.size();
        int profileCount = profiles.size();
        manager.destroy();
        assertEquals("bond callback released", bondCount - 1, bonds.size());
        assertEquals("profile callback released", profileCount - 1, profiles.size());
    }

    @Test
    public void syncEndsOnDroppedLinkAndReadsEqV1AfterReconnect() throws Exception {
        Phone.install();
        BeeProManager manager = start();
        // Nothing reads or answers on this socket, so the sync's first request goes unanswered.
        BluetoothSocket silent = connectToPhone();
        Phone.waitFor("sync started", 3000, () -> states.contains(STATE_DATA_SYNC_PROCESSING));
        shadowOf(silent).getInputStreamFeeder().close();
        waitConn("1:0", 1);
        Phone.pass(5300); // the sync's wait for the unanswered request ends
        // The dropped link ends the sync without STATE_DATA_PREPARED, and the connection state is
        // back to 0.
        assertEquals(Arrays.asList(STATE_SERVICE_CONNECTED, STATE_DATA_SYNC_PROCESSING), states);
        assertEquals(0, manager.getConnState());

        StandInEarbud earbud = Phone.earbud();
        // A command-set version of 0x0100 must change which EQ requests the sync sends. The
        // expected list is built below.
        earbud.cmdSetVersion = 0x0100;
        manager.connect(TYPE_BR_EDR, Phone.earbudDevice());
        Phone.waitFor("data prepared", 3000, () -> states.contains(STATE_DATA_PREPARED));
        List<Integer> v1 = new ArrayList<>(SYNC_V0);
        // Entries 5 and 6 (0x0205, 0x0207) are replaced by 0x0200, 0x0200, 0x0209. The 13 opcodes
        // become 0x000C, 0x000C, 0x0017, 0x0018, 0x0018, 0x0200, 0x0200, 0x0209, 0x0017, 0x0018,
        // 0x0018, 0x0B03, 0x0B07.
        v1.subList(5, 7).clear();
        v1.addAll(5, Arrays.asList(0x0200, 0x0200, 0x0209));
        assertEquals(v1, earbud.getReceivedOpcodes());
        assertEquals(0x0100, manager.getDeviceInfo().getCmdSetVersion());
    }

    @Test
    public void packetsReadBackBothWaysAndABadCheckIsDropped() throws Exception {
        byte[] request = CommandContract.reqCmdInfo((byte) 0);
        assertArrayEquals(new byte[]{(byte) 0xAA, 3, 0, 0x0C, 0, 0, (byte) 0xF1}, request);
        byte[] bad = CommandContract.reqCmdInfo((byte) 1);
        // The test name calls the last byte the check; increasing it by one gives a packet whose
        // check does not match its contents.
        bad[bad.length - 1]++;
        ByteArrayOutputStream link = new ByteArrayOutputStream();
        // The stream starts with a stray byte and then the packet with the bad check. The first
        // read must pass over both.
        link.write(0x55);
        link.write(bad);
        link.write(CommandContract.prepareSetConfigurationPacket((byte) 1, "U8L"));
        link.write(TransportLayerPacket.encode(TransportLayerPacket.OPCODE_ACK, new byte[]{0x14, 0, 2}));
        // Only the first 4 bytes of a full packet follow, so the last read meets a cut packet.
        link.write(request, 0, 4);
        ByteArrayInputStream in = new ByteArrayInputStream(link.toByteArray());

        TransportLayerPacket name = TransportLayerPacket.read(in);
        assertEquals(0x0014, name.getOpcode());
        // The parameters are the argument 1, then 3, which matches the length of "U8L", then the
        // name's bytes.
        assertArrayEquals(new byte[]{1, 3, 'U', '8', 'L'}, name.getParameters());
        // The ACK parameters 0x14, 0 read back as the id 0x0014, so the id is taken low byte
        // first. The following byte, 2, is the status.
        AckPacket ack = AckPacket.builder(TransportLayerPacket.read(in).getParameters());
        assertEquals(0x0014, ack.getToAckId());
        assertEquals(2, ack.getStatus());
        assertNull("a cut packet", TransportLayerPacket.read(in));
    }
}
