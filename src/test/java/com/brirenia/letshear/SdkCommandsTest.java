package com.brirenia.letshear;

import com.brirenia.letshear.utils.EQConstant;
import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.BumblebeeCallback;
import com.realsil.sdk.bbpro.ConstantParam;
import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.core.protocol.CommandContract;
import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.bbpro.model.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import earbud.StandInEarbud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The device commands besides EQ, their result codes, and the replies. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkCommandsTest {
    private StandInEarbud earbud;

    @Before
    public void install() throws Exception {
        Phone.install();
        earbud = Phone.earbud();
    }

    /** The command family in the order sent; the stand-in toggles passthrough ('e') and channel ('t'). */
    private static List<Callable<BeeError>> commands(BeeProManager sdk) {
        return Arrays.asList(() -> sdk.changeDeviceName((byte) 1, "U8L Renamed"), () -> sdk.getName((byte) 1),
                () -> sdk.changeDeviceName((byte) 0, "U8L LE 2"), () -> sdk.reqDeviceName((byte) 0),
                () -> sdk.setLanguage((byte) 1), sdk::getLeAddr, sdk::triggerBleAdvertising,
                sdk::toggleDspPassthrough, () -> sdk.getStatus((byte) 3), sdk::changeRwsChannelSetting,
                () -> sdk.getStatus((byte) 1), sdk::setVolumeUp, sdk::setVolumeDown, () -> sdk.sendATone(3),
                sdk::getDspParams, sdk::setVibratorEnable, sdk::setVibratorDisable, sdk::toggleVibratorAndVp,
                () -> sdk.setVibratorMode(100, 200, 3), sdk::stopVibration, sdk::checkVibration,
                sdk::getVibratorStatus, sdk::getVibratorModeParameters, () -> sdk.setMfb((byte) 1),
                sdk::getMfbSettings, () -> sdk.sendUserCommand(CommandContract.buildPacket((short) 0x0C02, (byte) 5)));
    }

    @Test
    public void commandsReachEarbudAndRepliesReachDeviceInfoAndCallbacks() throws Exception {
        BeeProManager sdk = Phone.connect();
        List<String> heard = new CopyOnWriteArrayList<>();
        sdk.addManagerCallback(new BumblebeeCallback() {
            @Override
            public void onAckReceived(int opcode, byte status) {
                heard.add(String.format("ack %04X:%d", opcode, status));
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo deviceInfo, int infoIndex) {
                heard.add("info " + infoIndex);
            }
        });
        int from = earbud.getReceivedOpcodes().size();
        for (Callable<BeeError> command : commands(sdk)) {
            assertEquals(0, command.call().code);
        }
        List<Integer> sent = Arrays.asList(0x0014, 0x0017, 0x0016, 0x0105, 0x0004, 0x0018, 0x0008, 0x0203, 0x0B00,
                0x0B01, 0x0B02, 0x0B04, 0x0B05, 0x0B06, 0x0B03, 0x0B07, 0x0C00, 0x0C01, 0x0C02, 0x0015);
        List<String> replies = Arrays.asList("ack 0014:0", "ack 0B03:1", "info 1", "info 2", "info 3", "info 8", "info 6");
        Phone.waitFor("commands and replies", 3000, () -> heard.containsAll(replies)
                && earbud.getReceivedOpcodes().subList(from, earbud.getReceivedOpcodes().size()).containsAll(sent));
        assertEquals(5, Collections.frequency(earbud.getReceivedOpcodes().subList(from, earbud.getReceivedOpcodes().size()), 0x0004));

        // names, language (local 1 is the device's 0 before command set version 256), status
        DeviceInfo info = sdk.getDeviceInfo();
        assertEquals("U8L Renamed", earbud.brEdrName);
        assertEquals("U8L Renamed", sdk.getDeviceName());
        assertEquals("U8L LE 2", sdk.getDeviceLeName());
        assertEquals(0, earbud.language);
        assertEquals(1, info.getAppCurrentLanguage());
        List<Language> languages = sdk.getSupportedLanguages(info.getDspSupportedLanguage());
        assertEquals(2, languages.size());
        assertEquals(1, languages.get(0).id);
        assertEquals(2, languages.get(1).id);
        assertEquals(1, sdk.getAudioPassthroughStatus());
        assertEquals(1, sdk.getRwsChannel());
    }

    @Test
    public void resultCodesWithoutLinkAndWithoutService() throws Exception {
        BeeProManager sdk = BeeProManager.getInstance(RuntimeEnvironment.getApplication());
        Phone.waitFor("service bound", 3000, sdk::isServiceRunning);
        for (Callable<BeeError> command : commands(sdk)) {
            assertEquals(32, command.call().code);
        }
        assertEquals(32, sdk.setAudioEq(EQConstant.Companion.getGAIN_ROCK()).code);
        assertNull("a failed write stores no EQ", sdk.getCurrentAudioEq());

        sdk.destroy();
        for (Callable<BeeError> command : commands(sdk)) {
            assertEquals(16, command.call().code);
        }
        assertEquals(16, sdk.connect(ConstantParam.TYPE_BR_EDR, Phone.earbudDevice()).code);
        assertTrue(earbud.getReceivedOpcodes().isEmpty());
    }
}
