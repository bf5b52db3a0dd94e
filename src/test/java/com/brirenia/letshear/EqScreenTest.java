package com.brirenia.letshear;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brirenia.letshear.activity.CustomEqActivity;
import com.brirenia.letshear.activity.EQSettingActivity;
import com.brirenia.letshear.activity.MainActivity;
import com.brirenia.letshear.dto.EQItemDto;
import com.brirenia.letshear.dto.EffectRespDto;
import com.brirenia.letshear.utils.EQConstant;
import com.library.utils.CacheUtil;
import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.DspConfig;
import com.realsil.sdk.bbpro.utilities.SettingsPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;

import earbud.StandInEarbud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Double back on the EQ screen, EQ settings, the custom EQ and the disconnect dialog. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EqScreenTest {
    /**
     * A flat curve of ten zero gains, which an editor opened with nothing cached sends first.
     */
    private static final double[] ZERO = new double[10];
    private StandInEarbud earbud;
    /**
     * Count of earbud EQ blocks already consumed by nextCurve; it grows by two per curve and
     * starts at 0 in every test, since JUnit makes a new instance per test.
     */
    private int seen;

    @Before
    public void install() throws Exception {
        Phone.install();
    }

    @Test
    public void doubleBackExitsEqScreen() throws Exception {
        EQSettingActivity eq = open();
        eq.onBackPressed();
        assertEquals(eq.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        // 1100 ms is past the one-second window, so the next back counts as a first press again.
        Phone.pass(1100);
        eq.onBackPressed();
        assertFalse("a second back after 1 s only warns again", eq.isFinishing());
        // Sent at once after the second warning, inside the window, so this press finishes the
        // activity.
        eq.onBackPressed();
        assertTrue(eq.isFinishing());
    }

    @Test
    public void pickedPresetIsSentHighlightedAndSaved() throws Exception {
        EQSettingActivity eq = connected();
        RecyclerView list = eq.findViewById(R.id.rv_eq);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(7, list.getAdapter().getItemCount());
        // Child 2 of the seven items is Jazz; clicking it sends its curve, highlights it and
        // stores 2 under this earbud's MAC.
        list.getChildAt(2).performClick();
        // The 0.05 tolerance allows small differences between the gains sent and those decoded
        // back.
        assertArrayEquals(EQConstant.Companion.getGAIN_JAZZ(), nextCurve(), 0.05);
        assertEquals(2, selected(eq));
        assertEquals(2, CacheUtil.Companion.<HashMap<String, Integer>>get("cache_key_effect_position")
                .get(Phone.EARBUD_MAC).intValue());
    }

    @Test
    public void selectionRestoredFromDeviceEqElseFromSavedPosition() throws Exception {
        connected();
        HashMap<String, Integer> saved = new HashMap<>();
        saved.put(Phone.EARBUD_MAC, 4);
        // An entry for another MAC that must not be picked; the earbud's own 4 (Rock) is the
        // expected fallback.
        saved.put("00:11:22:33:44:55", 1);
        CacheUtil.Companion.put("cache_key_effect_position", saved);
        BeeProManager.getInstance(Phone.app()).setAudioEq(EQConstant.Companion.getGAIN_JAZZ());
        // Consumes the Jazz curve written directly, so the next curve read is the one the reopened
        // screen sends.
        nextCurve();
        EQSettingActivity eq = open();
        assertArrayEquals("the device's EQ matches Jazz", EQConstant.Companion.getGAIN_JAZZ(), nextCurve(), 0.05);
        assertEquals(2, selected(eq));

        BeeProManager.getInstance(Phone.app()).setAudioEq(new double[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        nextCurve();
        eq = open();
        assertArrayEquals("no preset matches: the saved Rock", EQConstant.Companion.getGAIN_ROCK(), nextCurve(), 0.05);
        assertEquals(4, selected(eq));

        // Clearing the stored device EQ leaves only the saved position to restore from.
        SettingsPref.getInstance().setCurrentDspEqData(null);
        eq = open();
        assertArrayEquals("no device EQ: the saved Rock", EQConstant.Companion.getGAIN_ROCK(), nextCurve(), 0.05);
        assertEquals(4, selected(eq));
    }

    @Test
    public void customEqSendsSliderThrottledAndIgnoresBack() throws Exception {
        CustomEqActivity custom = editor(connected());
        // Touches near the left edge, first at the top, then at the bottom: band 0 goes to +6 and
        // band 1 to -6, as the expected curve shows.
        touch(custom, 0.05f, 0f);
        touch(custom, 0.15f, 1f);
        double[] curve = ZERO.clone();
        curve[0] = 6;
        curve[1] = -6;
        assertArrayEquals("both bands kept", curve, nextCurve(), 0.05);
        // After 600 ms no further block has arrived, so two moves produced one curve of two
        // blocks.
        Phone.pass(600);
        assertEquals("throttled: one curve for two moves", seen, earbud.getEqBlocks().size());
        custom.onBackPressed();
        assertFalse(custom.isFinishing());
    }

    @Test
    public void customCurveSavedCancelledAndReset() throws Exception {
        EQSettingActivity eq = connected();
        CustomEqActivity custom = editor(eq);
        touch(custom, 0.05f, 0f);
        double[] curve = ZERO.clone();
        curve[0] = 6;
        assertArrayEquals(curve, nextCurve(), 0.05);
        // Save sends the edited curve again, caches it with the earbud's MAC as comma-separated
        // gains starting 6.0, and highlights custom item 6.
        close(eq, custom, R.id.btn_save_to_phone);
        assertArrayEquals(curve, nextCurve(), 0.05);
        EffectRespDto cached = CacheUtil.Companion.get("cache_key_effect_data");
        assertEquals(Phone.EARBUD_MAC, cached.getMac());
        assertTrue(cached.getDataJson(), cached.getDataJson().contains("\"data\":\"6.0,0.0,0.0,"));
        assertEquals(6, selected(eq));

        Phone.pass(1000); // the editor opens at most once a second
        RecyclerView list = eq.findViewById(R.id.rv_eq);
        // Tapping the settings part of item 6 opens the editor, which first sends the cached curve
        // instead of ZERO.
        list.getChildAt(6).findViewById(R.id.cl_eq_settings).performClick();
        assertArrayEquals("the editor starts from the cache", curve, nextCurve(), 0.05);
        custom = Phone.next(eq, CustomEqActivity.class).get();
        // rl_right sets every band to zero and sends that flat curve.
        custom.findViewById(R.id.rl_right).performClick();
        assertArrayEquals("reset zeroes", ZERO, nextCurve(), 0.05);
        close(eq, custom, R.id.btn_cancel_eq);
        assertArrayEquals("cancel restores the cached curve", curve, nextCurve(), 0.05);
        assertEquals(6, selected(eq));
    }

    @Test
    public void disconnectDialogOkUnbondsClosesScreensAndOpensMain() throws Exception {
        BluetoothDevice bud = Phone.earbudDevice();
        shadowOf(bud).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bud).setCreatedBond(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bud));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off and no connection, the screen's EQ restore write fails and the
        // disconnect dialog appears.
        EQSettingActivity eq = open(); // not connected: the restore's write fails
        AlertDialog dialog = dialog();
        ok(dialog);
        assertFalse("failed write with Bluetooth off: OK only dismisses", dialog.isShowing());
        assertFalse(eq.isFinishing());
        assertEquals(BluetoothDevice.BOND_BONDED, bud.getBondState());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The editor is started directly with a zero curve, so a slider can be moved while still
        // disconnected.
        CustomEqActivity custom = Robolectric.buildActivity(CustomEqActivity.class,
                new Intent(Phone.app(), CustomEqActivity.class).putExtra("EQEntity", new EQItemDto(0, 0, "", ZERO)))
                .setup().get();
        touch(custom, 0.05f, 0f); // a slider moved while disconnected
        // The slider's failed write must raise a new dialog, since the earlier one was dismissed.
        assertNotSame(dialog, dialog = dialog());
        ok(dialog);
        // With Bluetooth on, OK removes the bond and finishes both screens; Phone.next then checks
        // that MainActivity was started.
        assertEquals(BluetoothDevice.BOND_NONE, bud.getBondState());
        assertTrue(custom.isFinishing() && eq.isFinishing());
        Phone.next(custom, MainActivity.class);
    }

    @Test
    public void cacheDropsBrokenEntry() {
        SharedPreferences hawk = Phone.app().getSharedPreferences("Hawk2", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the broken values are in the file before CacheUtil
        // reads them.
        hawk.edit().putString("a", "broken").putString("b", "broken").commit();
        assertNull(CacheUtil.Companion.get("a"));
        assertEquals(7, (int) CacheUtil.Companion.get("b", 7));
        // Reading a broken entry also deletes it from the file.
        assertFalse(hawk.contains("a") || hawk.contains("b"));
    }

    /** Connects the stand-in earbud, waits for the sync's end and opens EQ settings. */
    private EQSettingActivity connected() throws Exception {
        earbud = Phone.earbud();
        Phone.connect();
        EQSettingActivity eq = open();
        // Consumes the curve sent when the screen opens on a connected earbud.
        nextCurve();
        return eq;
    }

    private static EQSettingActivity open() throws Exception {
        EQSettingActivity eq = Robolectric.buildActivity(EQSettingActivity.class).setup().get();
        RecyclerView list = eq.findViewById(R.id.rv_eq);
        // The list fills asynchronously, so the screen is returned only once all seven items are
        // laid out; the wait fails after 3000 ms.
        Phone.waitFor("EQ list", 3000, () -> list.getChildCount() == 7);
        return eq;
    }

    /** Opens the custom EQ from its item, with nothing cached. */
    private CustomEqActivity editor(EQSettingActivity eq) throws Exception {
        ((RecyclerView) eq.findViewById(R.id.rv_eq)).getChildAt(6).performClick();
        // With nothing cached, the editor's first curve is flat.
        assertArrayEquals(ZERO, nextCurve(), 0.05);
        Phone.waitFor("custom EQ", 3000, () -> shadowOf(eq).peekNextStartedActivity() != null);
        return Phone.next(eq, CustomEqActivity.class).get();
    }

    private static void close(EQSettingActivity eq, CustomEqActivity custom, int button) {
        custom.findViewById(button).performClick();
        // Robolectric does not pass a result back by itself, so the editor's result code is handed
        // to the EQ screen here, as its onActivityResult would receive it.
        shadowOf(eq).receiveResult(shadowOf(eq).getNextStartedActivityForResult().intent,
                shadowOf(custom).getResultCode(), null);
    }

    /** Waits for the next curve at the earbud (both blocks) and decodes the first block's gains. */
    private double[] nextCurve() throws Exception {
        // Each curve arrives as two blocks, so the wait is for two beyond those already consumed.
        Phone.waitFor("EQ at the earbud", 3000, () -> earbud.getEqBlocks().size() >= seen + 2);
        byte[] payload = earbud.getEqBlocks().get(seen).payload;
        seen += 2;
        // Wraps the payload in the frame parseEq reads: an 8-byte header whose byte 2 is the
        // payload length plus 4. A 40-byte payload gives a 48-byte array with in[2] = 44.
        byte[] in = new byte[8 + payload.length];
        in[2] = (byte) (payload.length + 4);
        System.arraycopy(payload, 0, in, 8, payload.length);
        // Gains are decoded as for 44100 Hz; only the first block is read, and seen skips the
        // second.
        return new DspConfig().parseEq(in, 44100).Gain;
    }

    /** The highlighted item of the grid, -1 if none. */
    private static int selected(EQSettingActivity eq) throws Exception {
        // Lets pending UI updates run before the corner markers are read.
        Phone.pass(50);
        RecyclerView list = eq.findViewById(R.id.rv_eq);
        int found = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.iv_eq_settings_s_corner).getVisibility() == View.VISIBLE) {
                // Fails as soon as a second item is highlighted.
                assertEquals("one highlighted item", -1, found);
                found = i;
            }
        }
        return found;
    }

    private static AlertDialog dialog() throws Exception {
        // Gives a dialog posted by the previous step time to show before the latest one is taken.
        Phone.pass(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void ok(AlertDialog dialog) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.pass(50);
    }

    private static void touch(CustomEqActivity custom, float x, float y) {
        View view = custom.findViewById(R.id.v_eq);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sends DOWN then UP at a fraction of the view's size, so x 0.05 and y 0 lands near
            // the top-left whatever the layout size; both events use time 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() * x, view.getHeight() * y, 0));
        }
    }
}
