package com.brirenia.letshear;

import com.brirenia.letshear.utils.EQConstant;
import com.brirenia.letshear.utils.MapUtil;
import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.DspConfig;
import com.realsil.sdk.bbpro.model.AudioEq;
import com.realsil.sdk.bbpro.utilities.SettingsPref;
import com.realsil.sdk.core.utility.DataConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import earbud.StandInEarbud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The EQ math, setting it on the earbud, storing, syncing and resetting it, V1 EQ index. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkEqTest {
    /**
     * Short handle on the companion that holds the preset gain arrays, so the preset list below
     * stays readable.
     */
    private static final EQConstant.Companion P = EQConstant.Companion;
    private StandInEarbud earbud;

    @Before
    public void install() throws Exception {
        Phone.install();
        earbud = Phone.earbud();
    }

    /**
     * The round trip through the byte encoding leaves small float errors, so gains are rounded
     * before their string form is compared with a preset's exact values.
     */
    private static String rounded(double[] gains) {
        return Arrays.toString(MapUtil.Companion.roundingCollectionEle(gains));
    }

    @Test
    public void calculateThenParseGivesEachPresetBack() {
        DspConfig dsp = new DspConfig();
        AudioEq eq = new AudioEq();
        double[] f = eq.getFreq();
        double[] q = eq.getQ();
        for (double[] preset : new double[][]{P.getGAIN_FLAT(), P.getGAIN_ACOUSTIC(), P.getGAIN_BASS_BOOSTER(),
                P.getGAIN_BASS_REDUCER(), P.getGAIN_CLASSICAL(), P.getGAIN_HIP_HOP(), P.getGAIN_JAZZ(), P.getGAIN_ROCK()}) {
            // The result holds one 216-byte block per sample rate, 2 × 216 = 432 bytes. Each block
            // starts with a little-endian int rate and a short length of 204, and its 204 payload
            // bytes start 12 bytes into the block.
            byte[] both = dsp.calculateEq(10, preset, f, q);
            assertEquals(432, both.length);
            ByteBuffer header = ByteBuffer.wrap(both).order(ByteOrder.LITTLE_ENDIAN);
            for (int rate : new int[]{44100, 48000}) {
                // The 44100 block comes first at offset 0 and the 48000 block follows at offset
                // 216.
                int at = rate == 44100 ? 0 : 216;
                assertEquals(rate, header.getInt(at));
                assertEquals(204, header.getShort(at + 4));
                // parseEq takes an 8-byte header followed by the 204 payload bytes, 212 in all.
                // Index 2 holds the low byte of 204 + 4 = 208; the high byte stays 0.
                byte[] in = new byte[212];
                in[2] = (byte) 208;
                System.arraycopy(both, at + 12, in, 8, 204);
                assertEquals(Arrays.toString(preset), rounded(dsp.parseEq(in, rate).Gain));
            }
        }
        double[] g = P.getGAIN_ROCK();
        // Each rejected case yields null: a band count of 0 or 11, fewer gains than the count (9
        // for 10), a null Q array, a tenth band at 22050 (half of 44100), and a Q of 0.
        assertNull(dsp.calculateEq(0, g, f, q));
        assertNull(dsp.calculateEq(11, g, f, q));
        assertNull(dsp.calculateEq(10, Arrays.copyOf(g, 9), f, q));
        assertNull(dsp.calculateEq(10, g, f, null));
        double[] high = f.clone();
        high[9] = 22050;
        assertNull(dsp.calculateEq(10, g, high, q));
        double[] flat = q.clone();
        flat[0] = 0;
        assertNull(dsp.calculateEq(10, g, f, flat));
    }

    @Test
    public void setAudioEqSendsBothBlocksStoresSyncsAndResets() throws Exception {
        BeeProManager sdk = Phone.connect();
        double[] rock = P.getGAIN_ROCK();
        AudioEq eq = new AudioEq();
        byte[] both = new DspConfig().calculateEq(10, rock, eq.getFreq(), eq.getQ());

        // A result code of 0 is what these tests treat as success. Both blocks arrive
        // asynchronously, so the test polls until the earbud holds two.
        assertEquals(0, sdk.setAudioEq(rock).code);
        Phone.waitFor("both blocks", 3000, () -> earbud.getEqBlocks().size() == 2);
        List<StandInEarbud.EqBlock> blocks = earbud.getEqBlocks();
        // The earbud records the first block's rate as 3 and the second's as 4. Each payload is
        // the 204 bytes after a block's 12-byte header in the calculated array, i.e. bytes 12..216
        // and 228..432.
        assertEquals(3, blocks.get(0).sampleRate);
        assertArrayEquals(Arrays.copyOfRange(both, 12, 216), blocks.get(0).payload);
        assertEquals(4, blocks.get(1).sampleRate);
        assertArrayEquals(Arrays.copyOfRange(both, 228, 432), blocks.get(1).payload);
        assertEquals(Arrays.toString(rock), rounded(sdk.getCurrentAudioEq().getGains()));

        // sync re-sends the stored curve
        assertEquals(0, sdk.syncAudioEq().code);
        // The sync adds blocks 2 and 3 after the first pair, so the 44100 block at index 2 must
        // decode back to the rock gains.
        Phone.waitFor("synced blocks", 3000, () -> earbud.getEqBlocks().size() == 4);
        assertEquals(4, earbud.getEqBlocks().get(3).sampleRate);
        assertEquals(Arrays.toString(rock), rounded(sdk.decodeAudioEq(earbud.getEqBlocks().get(2).payload).getGains()));

        // reset with no default: the current curve is dropped and the earbud's EQ read as default
        assertNull(SettingsPref.getInstance().getDefaultDspEqData());
        assertEquals(0, sdk.resetDspAudioEq().code);
        assertNull(sdk.getCurrentAudioEq());
        Phone.waitFor("default read", 3000, () -> SettingsPref.getInstance().getDefaultDspEqData() != null);
        byte[] def = earbud.getEqBlocks().get(2).payload;
        assertEquals(DataConverter.bytes2Hex(def), SettingsPref.getInstance().getDefaultDspEqData());
        assertEquals(3, SettingsPref.getInstance().getDefaultDspSampleRate());

        // reset with a default: that one block is written back
        assertEquals(0, sdk.resetDspAudioEq().code);
        Phone.waitFor("default written", 3000, () -> earbud.getEqBlocks().size() == 5);
        assertEquals(3, earbud.getEqBlocks().get(4).sampleRate);
        assertArrayEquals(def, earbud.getEqBlocks().get(4).payload);
    }

    @Test
    public void v1EqIndexCommandsReachDeviceInfo() throws Exception {
        // The version must be set before connect so the SDK takes the V1 path. The opcode check
        // then confirms that 0x0205 never reached the earbud.
        earbud.cmdSetVersion = 0x0100;
        BeeProManager sdk = Phone.connect();
        assertFalse("no V0 EQ read on V1", earbud.getReceivedOpcodes().contains(0x0205));
        assertTrue(sdk.isEqSettingsEnabled());

        // Each command's effect is reported back asynchronously, so device info and the EQ-enabled
        // flag are polled rather than read at once.
        assertEquals(0, sdk.setEqIndex((byte) 2).code);
        Phone.waitFor("index reported", 3000, () -> sdk.getDeviceInfo().getCurEqEntryIndex() == 2);
        assertEquals(2, earbud.eqIndex);
        assertEquals(0, sdk.disableEq().code);
        Phone.waitFor("EQ off reported", 3000, () -> !sdk.isEqSettingsEnabled());
        assertEquals(0, sdk.enableEq().code);
        Phone.waitFor("EQ on reported", 3000, sdk::isEqSettingsEnabled);
    }
}
