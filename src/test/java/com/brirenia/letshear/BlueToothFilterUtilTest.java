package com.brirenia.letshear;

import android.bluetooth.BluetoothAdapter;

import com.brirenia.letshear.utils.BlueToothFilterUtil;
import com.library.utils.CacheUtil;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;

import static org.junit.Assert.assertEquals;

/** The rules by which a scanned device is taken for the user's earbud. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BlueToothFilterUtilTest {
    private static final String MAC = "A1:B2:C3:D4:E5:F7";
    /** The MAC byte-reversed, then its parity: the count of odd bytes (A1, C3, E5, F7). */
    private static final String CODED = "F7E5D4C3B2A1" + "04";
    private static final String FORMAT_1 = "0201051106EDBA528620234A23";
    private static final String FORMAT_2 = "020105110612A24D2EFE14488E93D2173CFD020000" + "0000";

    @Before
    public void install() throws Exception {
        Phone.install();
        Phone.app();
    }

    private static String filter(String name, String record) {
        return BlueToothFilterUtil.Companion.filterDevice(new ExtendedBluetoothDevice(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), name,
                record == null ? null : HexFormat.of().parseHex(record)));
    }

    @Test
    public void decodesBothFormatsAndChecksParity() {
        assertEquals("A1B2C3D4E5F7", filter("U8L Pro", FORMAT_1 + CODED + "00"));
        assertEquals("A1B2C3D4E5F7", filter("U8L Pro", FORMAT_2 + CODED));
        assertEquals("", filter("U8L Pro", FORMAT_1 + "F7E5D4C3B2A1" + "05" + "00"));
    }

    @Test
    public void otherRecordsFallBackToCachedMacOrPlainName() {
        // nothing cached: an empty record passes for a plain U8L name only
        assertEquals("A1B2C3D4E5F7", filter("U8L", null));
        assertEquals("", filter("U8L LE", ""));
        assertEquals("", filter("Phone", "0201050000"));

        CacheUtil.Companion.put("cache_connected_mac_data", new ArrayList<>(Collections.singletonList("A1B2C3D4E5F7")));
        assertEquals("A1B2C3D4E5F7", filter("U8L LE", ""));
        assertEquals("A1B2C3D4E5F7", filter("Phone", "0201050000"));
        // a full-length record of a U8L device in neither format is refused even when cached
        assertEquals("", filter("U8L Pro", FORMAT_1.replace("ED", "EE") + CODED + "00"));
    }
}
