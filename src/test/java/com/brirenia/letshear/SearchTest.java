package com.brirenia.letshear;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.brirenia.letshear.activity.EQSettingActivity;
import com.brirenia.letshear.activity.MainActivity;
import com.brirenia.letshear.event.BleDisconnectEvent;
import com.library.utils.CacheUtil;
import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.BumblebeeCallback;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import earbud.StandInEarbud;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, connect, failed panel, link loss, double back, Bluetooth receiver. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchTest {
    /**
     * Written by the subscriber and read by the polling in Phone.waitFor, so the list is
     * copy-on-write and tolerates both sides touching it at once.
     */
    private final List<Integer> posted = new CopyOnWriteArrayList<>();
    private MainActivity main;

    @Before
    public void install() throws Exception {
        Phone.install();
    }

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    /** Records the states of the disconnect events the main screen posts. */
    public class Events {
        @Subscribe
        public void on(BleDisconnectEvent event) {
            posted.add(event.getState());
        }
    }

    /**
     * The subscriber is registered only after setup and the location grant, so posted holds just
     * the events from the steps that follow.
     */
    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.grantAsked(main);
        EventBus.getDefault().register(new Events());
    }

    /**
     * Returns the id of the first visible panel, checked in the order normal, connecting, failed,
     * or 0 if none of them is visible.
     */
    private int visible() {
        for (int id : new int[]{R.id.ic_bluetooth_normal, R.id.ic_bluetooth_connecting, R.id.ic_bluetooth_failed}) {
            if (main.findViewById(id).getVisibility() == View.VISIBLE) {
                return id;
            }
        }
        return 0;
    }

    private void search() {
        // The iv_setting view is the search button on this screen.
        main.findViewById(R.id.iv_setting).performClick();
    }

    private void waitEq() throws Exception {
        // peekNextStartedActivity only waits for the start without consuming it;
        // getNextStartedActivity then removes it, so a later check sees only new starts.
        Phone.waitFor("EQ settings", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(EQSettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static BluetoothSocket link() throws IOException {
        // The tests close the input feeder of the socket returned here to cut the earbud link, or
        // close the socket before a search so that connecting fails.
        return Phone.earbudDevice().createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void searchConnectsAdvertisedEarbudAndBluetoothOffReportsLoss() throws Exception {
        StandInEarbud earbud = Phone.earbud();
        Phone.advertise();
        openMain();
        search();
        assertEquals(R.id.ic_bluetooth_connecting, visible());
        waitEq();
        // The cached value must be the MAC stripped of separators, stored as a one-element list.
        assertEquals(Phone.EARBUD_MAC, BeeProManager.getInstance(main).getCurDevice().getAddress());
        assertEquals(Collections.singletonList("123456789ABC"), CacheUtil.Companion.get("cache_connected_mac_data"));
        // A second search while connected must open EQ settings straight away, with no new
        // connect.
        search();
        assertEquals(EQSettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the link drops while Bluetooth is off
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter disabled, the dropped link must post state 1 and end on the failed
        // panel.
        shadowOf(link()).getInputStreamFeeder().close();
        Phone.waitFor("disconnect", 5000, () -> posted.contains(1));
        assertEquals(R.id.ic_bluetooth_failed, visible());
        earbud.stop();
    }

    @Test
    public void a2dpEarbudConnectsAfter3sAndLinkLossAsksA2dp() throws Exception {
        BluetoothDevice device = Phone.earbudDevice();
        // Marking the device as headphones and connecting it over A2DP sends the SDK connect down
        // the delayed path.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        // the app started in install(): its profile manager gets the A2DP proxy as it connects
        Phone.profileConnected(BluetoothProfile.A2DP, a2dp);
        StandInEarbud earbud = Phone.earbud();
        openMain();
        search();
        assertEquals(R.id.ic_bluetooth_connecting, visible());
        // At 2.9 s into the delay no connect has started yet (state 0); waitEq then lets the
        // remaining time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, BeeProManager.getInstance(main).getConnState());
        waitEq();

        shadowOf(link()).getInputStreamFeeder().close();
        Phone.waitFor("disconnect", 5000, () -> !posted.isEmpty());
        // The only state posted must be 2, which the message ties to A2DP refusing the reconnect.
        assertEquals("A2DP refused the reconnect", Collections.singletonList(2), posted);
        assertEquals(R.id.ic_bluetooth_failed, visible());
        earbud.stop();
    }

    @Test
    public void failedConnectRetriesBoundedAndShowsFailedPanel() throws Exception {
        // Closing the earbud socket before the search makes each connect attempt fail.
        link().close();
        Phone.advertise();
        openMain();
        List<Integer> states = new CopyOnWriteArrayList<>();
        BeeProManager.getInstance(main).addManagerCallback(new BumblebeeCallback() {
            @Override
            public void onConnectionStateChanged(BluetoothDevice device, int type, int state) {
                states.add(state);
            }
        });
        search();
        // The wait counts state-0 reports as attempts and waits for at least two. A further second
        // then lets any pending retry report before the count is bounded.
        Phone.waitFor("a retry", 5000, () -> Collections.frequency(states, 0) >= 2);
        Phone.pass(1000);
        // a retry may find the next attempt already connecting, so fewer than 3 can go out
        int attempts = Collections.frequency(states, 0);
        assertTrue("bounded retries " + states, attempts >= 2 && attempts <= 4);
        assertEquals(R.id.ic_bluetooth_failed, visible());
    }

    @Test
    public void scanTimesOutTo30sFailedPanelWhoseButtonOpensSettings() throws Exception {
        openMain();
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler lookup now returns the test clock, so the scan timeout fires
        // only through advanceTimeBy. Idling the main looper after each step delivers the
        // resulting UI update.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        search();
        // 29 s leaves the panel on connecting; the 30th second switches it to failed.
        clock.advanceTimeBy(29, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.ic_bluetooth_connecting, visible());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.ic_bluetooth_failed, visible());

        main.findViewById(R.id.tv_to_bluetooth_settings).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothOffSearchEnablesItAndResumesOnReceiver() throws Exception {
        openMain();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, the search turns the adapter on but stays on the normal panel. The
        // search resumes only when the STATE_ON broadcast reaches the receiver.
        shadowOf(adapter).setEnabled(false);
        search();
        assertTrue(adapter.isEnabled());
        assertEquals(R.id.ic_bluetooth_normal, visible());
        // the system reports Bluetooth on
        Phone.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.ic_bluetooth_connecting, visible());
    }

    @Test
    public void doubleBackWithinASecondExits() throws Exception {
        openMain();
        // The first press only shows the toast. After 1.1 s the window has passed, so the second
        // press re-arms it instead of exiting, and the third press, within the new second,
        // finishes the screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        Phone.pass(1100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // The private mCallbacks list is read by reflection. Building and destroying another main
        // screen must leave its size unchanged.
        List<?> bondCallbacks = ReflectionHelpers.getField(RtkBluetoothManager.getInstance(), "mCallbacks");
        int held = bondCallbacks.size();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals("a destroyed main screen leaves the bond callbacks", held, bondCallbacks.size());
    }
}
