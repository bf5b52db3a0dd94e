/*
 * Keeps one shared manager that ties a data connection of type mConnectType to the hands-free
 * profile state and that stores, rebuilds and sends audio equalizer settings. EQ settings persist
 * in SettingsPref as hex strings of a marshalled AudioEq, in two entries: current and default.
 * Reads fall back from current to default. To send, gains and the stored freq and Q go through
 * getDspConfig().calculateEq. The output is cut into 204-byte blocks, and the first block goes out
 * through setDspAudioEQ. On success that block is decoded back into an AudioEq and saved as
 * current, while pendingEqData1/2 are cleared if a send fails. destroy() unregisters the profile
 * callback and clears the instance, so the next getInstance builds a fresh manager.
 */
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.model.AudioEq;
import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.bbpro.model.Language;
import com.realsil.sdk.bbpro.utilities.SettingsPref;
import com.realsil.sdk.core.bluetooth.BluetoothProfileCallback;
import com.realsil.sdk.core.bluetooth.BluetoothProfileManager;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.core.utility.ParcelableUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BeeProManager extends BaseBeeProManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built manager
     * to another thread.
     */
    private static volatile BeeProManager mInstance;


    /**
     * single: equalizer_parameter_length = 216
     * double: equalizer_parameter_length = 432
     */
    private static final int EQ_PARAMS_LENGTH_SINGLE = 216;
    private static final int EQ_PARAMS_LENGTH_DOUBLE = 432;

    /**
     * The context is used only when no instance exists yet; later calls ignore it until destroy()
     * resets the field.
     */
    public static BeeProManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (BeeProManager.class) {
                if (mInstance == null) {
                    mInstance = new BeeProManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Registered with BluetoothProfileManager in the constructor and removed in destroy(); it
     * holds a reference to this manager for as long as it stays registered.
     */
    private BluetoothProfileCallback mBluetoothManagerCallback = new BluetoothProfileCallback() {

        @Override
        public void onA2dpStateChanged(BluetoothDevice device, int newState) {
            super.onA2dpStateChanged(device, newState);
        }

        @Override
        public void onHfpConnectionStateChanged(BluetoothDevice device, int newState) {
            super.onHfpConnectionStateChanged(device, newState);
            // Only acts when the listen-HFP flag is set. A connected event opens the connection
            // unless it is already up, a disconnected event closes it if up, and intermediate
            // states such as connecting are ignored.
            if (getBeeProParams().isListenHfp()) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!isConnected(mConnectType)) {
                        ZLogger.d("auto connect spp when hfp connected");
                        // Uses the device from the HFP event itself, so the data connection goes
                        // to whichever device just connected hands-free.
                        connect(mConnectType, device);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (isConnected(mConnectType)) {
                        ZLogger.d("auto disconect spp when hfp disconnected");
                        disconnect(mConnectType);
                    }
                }
            }
        }
    };

    private BeeProManager(Context context) {
        super(context);
        // Initialises the profile manager if needed, then checks again before registering, so a
        // manager that still does not exist only skips registration instead of throwing.
        if (BluetoothProfileManager.getInstance() == null) {
            BluetoothProfileManager.initial(context);
        }
        if (BluetoothProfileManager.getInstance() != null) {
            BluetoothProfileManager.getInstance().addManagerCallback(mBluetoothManagerCallback);
        }
    }

    /**
     * @param connectType connection type
     * @param address     remote device address
     * @return the result of the connect request
     */
    public BeeError connect(int connectType, String address) {
        // Returns code 1 without connecting when the address is empty, the adapter is null, or the
        // adapter rejects the address.
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) {
            return new BeeError(1, "BluetoothDevice is invalid");
        } else {
            return connect(connectType, device);
        }
    }

    private BluetoothDevice getRemoteDevice(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        BluetoothDevice device = null;
        if (mBluetoothAdapter == null) {
            return null;
        }
        try {
            // BluetoothAdapter.getRemoteDevice throws on a malformed address; the exception is
            // logged and null is returned instead.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        return device;
    }

    /**
     * Decodes the stored hex into bytes, unmarshalls them into a Parcel and builds an AudioEq from
     * it. Returns null when nothing is stored or any step throws.
     */
    public AudioEq getCurrentAudioEq() {
        byte[] value;
        String currentAudioEqHex = SettingsPref.getInstance().getCurrentDspEqData();
        AudioEq currentAudioEq = null;
        if (!TextUtils.isEmpty(currentAudioEqHex)) {
            try {
                value = DataConverter.hex2Bytes(currentAudioEqHex);
                currentAudioEq = AudioEq.CREATOR.createFromParcel(ParcelableUtil.unmarshall(value));
            } catch (Exception e) {
                ZLogger.d(e.toString());
            }
        }
        return currentAudioEq;
    }

    /**
     * Unlike getCurrentAudioEq, a decode failure here yields a default-constructed AudioEq, so
     * null comes back only when no default hex is stored.
     */
    public AudioEq getDefaultAudioEq() {
        byte[] value;
        String defaultAudioEqHex = SettingsPref.getInstance().getDefaultDspEqData();
        AudioEq defaultAudioEq = null;
        if (!TextUtils.isEmpty(defaultAudioEqHex)) {
            try {
                value = DataConverter.hex2Bytes(defaultAudioEqHex);
                defaultAudioEq = AudioEq.CREATOR.createFromParcel(ParcelableUtil.unmarshall(value));
            } catch (Exception e) {
                defaultAudioEq = new AudioEq();
            }
        }
        if (defaultAudioEq != null) {
            ZLogger.v("default gains: " + Arrays.toString(defaultAudioEq.getGains()));
            ZLogger.v("default freq: " + Arrays.toString(defaultAudioEq.getFreq()));
            ZLogger.v("default q: " + Arrays.toString(defaultAudioEq.getQ()));
        }
        return defaultAudioEq;
    }

    /**
     * Order is current, then default; null only when both are missing, which callers must handle.
     */
    public AudioEq getValidAudioEq() {
        AudioEq currentAudioEq = getCurrentAudioEq();
        if (currentAudioEq != null) {
            return currentAudioEq;
        }
        ZLogger.w("current AudioEq is empty");
        AudioEq defaultEq = getDefaultAudioEq();
        if (defaultEq != null) {
            return defaultEq;
        }
        ZLogger.w("default AudioEq is empty");
        return null;
    }

    /**
     * Stores the default, then reconciles the current entry. If current decodes and has the same
     * stage count, its gains are kept but its freq and Q are replaced by the default ones. In
     * every other case current is overwritten with the default.
     */
    private void saveDefaultEqData(AudioEq defaultEq) {
        if (defaultEq == null) {
            return;
        }
        ZLogger.v("default stateNum: " + defaultEq.getStateNum());
        ZLogger.v("default gains: " + Arrays.toString(defaultEq.getGains()));
        ZLogger.v("default freq: " + Arrays.toString(defaultEq.getFreq()));
        ZLogger.v("default q: " + Arrays.toString(defaultEq.getQ()));
        byte[] value = ParcelableUtil.marshall(defaultEq);
        ZLogger.v("save default audioEqData:" + DataConverter.bytes2Hex(value));
        String defaultAudioEqHex = DataConverter.bytes2Hex(value);
        SettingsPref.getInstance().setDefaultDspEqData(defaultAudioEqHex);
        String currentAudioEqHex = SettingsPref.getInstance().getCurrentDspEqData();
        AudioEq currentAudioEq = null;
        if (!TextUtils.isEmpty(currentAudioEqHex)) {
            try {
                byte[] v = DataConverter.hex2Bytes(currentAudioEqHex);
                currentAudioEq = AudioEq.CREATOR.createFromParcel(ParcelableUtil.unmarshall(v));
            } catch (Exception e) {
                ZLogger.d(e.toString());
            }
            // Example: current stateNum 10 and default stateNum 10 keep the user's 10 gains with
            // the default frequencies; current 8 against default 10 falls to the else branch and
            // is replaced entirely.
            if (currentAudioEq != null && currentAudioEq.getStateNum() == defaultEq.getStateNum()) {
                ZLogger.v("current stateNum: " + currentAudioEq.getStateNum());
                ZLogger.v("current gains: " + Arrays.toString(currentAudioEq.getGains()));
                ZLogger.v("current freq: " + Arrays.toString(currentAudioEq.getFreq()));
                ZLogger.v("current q: " + Arrays.toString(currentAudioEq.getQ()));
                //adjust audio eq freq and q by default value
                currentAudioEq.setFreq(defaultEq.getFreq());
                currentAudioEq.setQ(defaultEq.getQ());
                ZLogger.v("adjust stateNum: " + currentAudioEq.getStateNum());
                ZLogger.v("adjust current gains: " + Arrays.toString(currentAudioEq.getGains()));
                ZLogger.v("adjust current freq: " + Arrays.toString(currentAudioEq.getFreq()));
                ZLogger.v("adjust current q: " + Arrays.toString(currentAudioEq.getQ()));
                byte[] cv = ParcelableUtil.marshall(currentAudioEq);
                ZLogger.v("adjust current audioEqData:" + DataConverter.bytes2Hex(cv));
                SettingsPref.getInstance().setCurrentDspEqData(DataConverter.bytes2Hex(cv));
            } else {
                ZLogger.v("save current audioEqData:" + DataConverter.bytes2Hex(value));
                SettingsPref.getInstance().setCurrentDspEqData(defaultAudioEqHex);
            }

        } else {
            ZLogger.v("save current audioEqData:" + DataConverter.bytes2Hex(value));
            SettingsPref.getInstance().setCurrentDspEqData(defaultAudioEqHex);
        }
    }

    /**
     * Clearing mInstance after unregistering means a caller still holding the old object keeps a
     * manager that no longer reacts to HFP events.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (BluetoothProfileManager.getInstance() != null) {
            BluetoothProfileManager.getInstance().removeManagerCallback(mBluetoothManagerCallback);
        }
        mInstance = null;
    }

    /**
     * Builds the list from a bit mask: bit 0x01 English, 0x02 Chinese, 0x04 French, 0x08
     * Portuguese. The System entry (code 0) comes first when the device reports command set
     * version 256 or higher. Example: mask 0x05 gives English and French, and higher bits are
     * ignored.
     */
    public List<Language> getSupportedLanguages(int supportLanguages) {
        List<Language> languages = new ArrayList<>();
        DeviceInfo deviceInfo = getDeviceInfo();

        if (deviceInfo != null && deviceInfo.getCmdSetVersion() >= 256) {
            languages.add(new Language((byte) 0, R.string.bbpro_lan_system));
        }
        if ((supportLanguages & 0x01) == 0x01) {
            languages.add(new Language((byte) 1, R.string.bbpro_lan_english));
        }
        if ((supportLanguages & 0x02) == 0x02) {
            languages.add(new Language((byte) 2, R.string.bbpro_lan_chinese));
        }

        if ((supportLanguages & 0x04) == 0x04) {
            languages.add(new Language((byte) 3, R.string.bbpro_lan_franch));
        }

        if ((supportLanguages & 0x08) == 0x08) {
            languages.add(new Language((byte) 4, R.string.bbpro_lan_portuguese));
        }
        return languages;
    }

    /**
     * Maps codes 1 to 4 to the same strings used in getSupportedLanguages. A null context gives
     * null, and 0 or any unknown code gives the System string.
     */
    public String parseLanguage(Context context, int language) {
        if (context == null) {
            return null;
        }
        switch (language) {
            case 1:
                return context.getString(R.string.bbpro_lan_english);
            case 2:
                return context.getString(R.string.bbpro_lan_chinese);
            case 3:
                return context.getString(R.string.bbpro_lan_franch);
            case 4:
                return context.getString(R.string.bbpro_lan_portuguese);
            case 0:
            default:
                return context.getString(R.string.bbpro_lan_system);
        }
    }

    /**
     * Clearing current first makes later reads fall back to the default, which is then pushed to
     * the device.
     */
    public BeeError resetDspAudioEq() {
        SettingsPref.getInstance().setCurrentDspEqData(null);
        return syncDefaultAudioEq();
    }

    /**
     * With no stored default, asks the device for its EQ through getDspAudioEQ. Otherwise it sends
     * the stored default bytes with the stored sample rate truncated to a byte.
     */
    public BeeError syncDefaultAudioEq() {
        String defaultAudioEqHex = SettingsPref.getInstance().getDefaultDspEqData();
        int defaultSampleRate = SettingsPref.getInstance().getDefaultDspSampleRate();
        byte[] value;
        if (TextUtils.isEmpty(defaultAudioEqHex)) {
            ZLogger.i("get default value from evb");
            return getDspAudioEQ();
        } else {
            ZLogger.i("set default value to evb");
            value = DataConverter.hex2Bytes(defaultAudioEqHex);
            BeeError result = setDspAudioEQ((byte) defaultSampleRate, value);
            if (result.code != 0) {
                // A failed send drops any blocks left pending from an earlier call.
                pendingEqData1 = null;
                pendingEqData2 = null;
                ZLogger.w(result.message);
            }
            return result;
        }
    }

    /**
     * Reads only the current entry, so a missing or undecodable current triggers
     * syncDefaultAudioEq instead of using the default AudioEq directly.
     */
    @Override
    public BeeError syncAudioEq() {
        try {
            AudioEq validAudioEq = getCurrentAudioEq();
            if (validAudioEq == null) {
                return syncDefaultAudioEq();
            }
            int stateNum = validAudioEq.getStateNum();
            double[] gains = validAudioEq.getGains();
            double[] freq = validAudioEq.getFreq();
            double[] q = validAudioEq.getQ();
            ZLogger.v("gains: " + Arrays.toString(gains) + "\n\tfreq: " + Arrays.toString(freq) + "\n\tq: " + Arrays.toString(q));
            // calculateEq is fed at least 10 entries per array; shorter arrays fail with code 1
            // before any calculation.
            if (gains.length < 10 || freq.length < 10 || q.length < 10) {
                ZLogger.w("length is invalid");
                return new BeeError(1, "length is invalid");
            }
            // Any exception thrown here or while copying is caught below and returned as code 1
            // with the exception message.
            byte[] eqData0 = getDspConfig().calculateEq(stateNum, gains, freq, q);
            if (eqData0 == null) {
                ZLogger.w("calculateEq failed");
                return new BeeError(1, "calculateEq failed");
            }
            int eqDataLen = eqData0.length;
            ZLogger.v(String.format(Locale.US, "eqData0: (%d), %s", eqDataLen, DataConverter.bytes2HexWithSeparate(eqData0)));
            // Both blocks start zero-filled, so a block not copied below is sent or stored as 204
            // zero bytes.
            int aacs_dsp_cmd_length = 204;
            byte[] eqData1 = new byte[aacs_dsp_cmd_length];
            byte[] eqData2 = new byte[aacs_dsp_cmd_length];

            // the second block follows the first one at offset 12 + 216
            if (eqDataLen >= EQ_PARAMS_LENGTH_DOUBLE) {
                // A length of 432 or more fills block 1 from bytes 12..215 and block 2 from bytes
                // 228..431, which ends exactly at the double length.
                System.arraycopy(eqData0, 12, eqData1, 0, aacs_dsp_cmd_length);
                System.arraycopy(eqData0, 228, eqData2, 0, aacs_dsp_cmd_length);
            } else if (eqDataLen >= EQ_PARAMS_LENGTH_SINGLE) {
                // A length from 216 to 431 fills only block 1; below 216 neither block is copied
                // and both stay zero.
                System.arraycopy(eqData0, 12, eqData1, 0, aacs_dsp_cmd_length);
            }
            ZLogger.v(String.format(Locale.US, "eqData1: (%d), %s", eqData1.length, DataConverter.bytes2HexWithSeparate(eqData1)));
            ZLogger.v(String.format(Locale.US, "eqData2: (%d), %s", eqData2.length, DataConverter.bytes2HexWithSeparate(eqData2)));
            // setAudioEq assigns the same pending fields again, so these two lines only matter if
            // it is changed.
            pendingEqData1 = eqData1;
            pendingEqData2 = eqData2;
            return setAudioEq(eqData1, eqData2);
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            return new BeeError(1, e.getMessage());
        }

    }

    /**
     * Computes block 1 only, using the given gains with the freq, Q and stage count of the current
     * EQ, or of a default-constructed AudioEq. Nothing is sent or stored. Returns null when the
     * calculation fails or throws.
     */
    public byte[] calculateEq(double[] gains) {
        try {
            AudioEq validAudioEq = getCurrentAudioEq();
            if (validAudioEq == null) {
                validAudioEq = new AudioEq();
            }
            ZLogger.v("gains: " + Arrays.toString(gains)
                    + "\nfreq: " + Arrays.toString(validAudioEq.getFreq())
                    + "\nq: " + Arrays.toString(validAudioEq.getQ()));
            byte[] eqData0 = getDspConfig().calculateEq(validAudioEq.getStateNum(), gains, validAudioEq.getFreq(), validAudioEq.getQ());
            if (eqData0 == null) {
                return null;
            }
            int eqDataLen = eqData0.length;
            ZLogger.v(String.format(Locale.US, "eqData0: (%d), %s", eqDataLen, DataConverter.bytes2HexWithSeparate(eqData0)));
            int aacs_dsp_cmd_length = 204;
            byte[] eqData1 = new byte[aacs_dsp_cmd_length];
            if (eqDataLen >= EQ_PARAMS_LENGTH_SINGLE) {
                System.arraycopy(eqData0, 12, eqData1, 0, aacs_dsp_cmd_length);
            }
            ZLogger.v(String.format(Locale.US, "eqData1: (%d), %s", eqData1.length, DataConverter.bytes2HexWithSeparate(eqData1)));
            return eqData1;
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            return null;
        }

    }

    /**
     * Same path as syncAudioEq but with caller-supplied gains and no length check. A null
     * calculation returns error code 48, and exceptions return code 1.
     */
    public BeeError setAudioEq(double[] gains) {
        try {
            AudioEq validAudioEq = getCurrentAudioEq();
            if (validAudioEq == null) {
                validAudioEq = new AudioEq();
            }
            ZLogger.v("gains: " + Arrays.toString(gains)
                    + "\nfreq: " + Arrays.toString(validAudioEq.getFreq())
                    + "\nq: " + Arrays.toString(validAudioEq.getQ()));
            byte[] eqData0 = getDspConfig().calculateEq(validAudioEq.getStateNum(), gains, validAudioEq.getFreq(), validAudioEq.getQ());
            if (eqData0 == null) {
                return new BeeError(48);
            }
            int eqDataLen = eqData0.length;
            ZLogger.v(String.format(Locale.US, "eqData0: (%d), %s", eqDataLen, DataConverter.bytes2HexWithSeparate(eqData0)));
            int aacs_dsp_cmd_length = 204;
            byte[] eqData1 = new byte[aacs_dsp_cmd_length];
            byte[] eqData2 = new byte[aacs_dsp_cmd_length];

            if (eqDataLen >= EQ_PARAMS_LENGTH_DOUBLE) {
                System.arraycopy(eqData0, 12, eqData1, 0, aacs_dsp_cmd_length);
                System.arraycopy(eqData0, 228, eqData2, 0, aacs_dsp_cmd_length);
            } else if (eqDataLen >= EQ_PARAMS_LENGTH_SINGLE) {
                System.arraycopy(eqData0, 12, eqData1, 0, aacs_dsp_cmd_length);
            }
            ZLogger.v(String.format(Locale.US, "eqData1: (%d), %s", eqData1.length, DataConverter.bytes2HexWithSeparate(eqData1)));
            ZLogger.v(String.format(Locale.US, "eqData2: (%d), %s", eqData2.length, DataConverter.bytes2HexWithSeparate(eqData2)));
            return setAudioEq(eqData1, eqData2);
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            return new BeeError(1, e.getMessage());
        }
    }

    /**
     * Only eqData1 is sent, always with sample-rate byte 3; eqData2 is kept only in
     * pendingEqData2. On success eqData1 is decoded and saved as current, so the stored EQ follows
     * what was sent. A block shorter than 204 bytes decodes to null and leaves current unchanged.
     */
    public BeeError setAudioEq(byte[] eqData1, byte[] eqData2) {
        pendingEqData1 = eqData1;
        pendingEqData2 = eqData2;
        BeeError result = setDspAudioEQ((byte) 3, eqData1);
        if (result.code != 0) {
            pendingEqData1 = null;
            pendingEqData2 = null;
            ZLogger.w(result.message);
        } else {
            AudioEq audioEq = decodeAudioEq((byte) 3, eqData1);
            if (audioEq != null) {
                byte[] value = ParcelableUtil.marshall(audioEq);
                ZLogger.v("save current audioEqData:" + DataConverter.bytes2Hex(value));
                SettingsPref.getInstance().setCurrentDspEqData(DataConverter.bytes2Hex(value));
            }
        }
        return result;
    }

    /**
     * Shorthand for decodeAudioEq with sample-rate byte 3.
     */
    public AudioEq decodeAudioEq(byte[] eqData) {
        return decodeAudioEq((byte) 0x03, eqData);
    }

    /**
     * Accepts any length by building a header sized to the input. Bytes 2 and 3 hold eqData.length
     * + 4 little-endian; for 204 bytes that is 208, giving low byte 208 and high byte 0. Parsing
     * always assumes 44100 Hz.
     */
    public AudioEq decodeAudioEq2(byte eqSampleRate, byte[] eqData) {
        if (eqData == null || eqData.length < 0) {
            ZLogger.w(String.format(Locale.US, "invalid eqSampleRate=0x%02x, eqData=%s", eqSampleRate, DataConverter.bytes2HexWithSeparate(eqData)));
            return null;
        }
        int defaultInLen = 8;
        byte[] parseData = new byte[defaultInLen + eqData.length];
        parseData[0] = (byte) 0x00;
        parseData[1] = (byte) 0x00;
        parseData[2] = (byte) ((eqData.length + 4) & 0xFF);
        parseData[3] = (byte) (((eqData.length + 4) >> 8) & 0xFF);
        parseData[4] = (byte) 0;
        parseData[5] = 0;
        parseData[6] = 0;
        parseData[7] = 0;
        System.arraycopy(eqData, 0, parseData, defaultInLen, eqData.length);
        try {
            ZLogger.v(String.format(Locale.US, "parseData: (%d), %s", parseData.length, DataConverter.bytes2HexWithSeparate(parseData)));
            DspConfig.SigProcEQ_T sigProcEQ_t = getDspConfig().parseEq(parseData, 44100);
            // Any Q at or below zero among the first StageNum stages becomes 1, so the AudioEq
            // built below never carries a non-positive Q for an active stage.
            for (int i = 0; i < sigProcEQ_t.StageNum; i++) {
                if (sigProcEQ_t.Q[i] <= 0) {
                    sigProcEQ_t.Q[i] = 1;
                }
            }
            String s1 = "StageNum=" + sigProcEQ_t.StageNum;
            String s2 = ",GlobalGain=" + sigProcEQ_t.GlobalGain;
            String s3 = ",SampleFreq=" + sigProcEQ_t.SampleFreq;
            String s4 = ",Accuracy=" + sigProcEQ_t.Accuracy;
            String s5 = "\nFreq=" + Arrays.toString(sigProcEQ_t.Freq);
            String s6 = "\nGain=" + Arrays.toString(sigProcEQ_t.Gain);
            String s7 = "\nQ=" + Arrays.toString(sigProcEQ_t.Q);
            String s8 = "\nBiquadType=" + Arrays.toString(sigProcEQ_t.BiquadType);
            ZLogger.v("audioSpkEQPara: " + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8);
            // The AudioEq constructor takes stage count, freq, Q, then gain, which differs from
            // the gains-first order of calculateEq.
            return new AudioEq(
                    sigProcEQ_t.StageNum,
                    sigProcEQ_t.Freq,
                    sigProcEQ_t.Q,
                    sigProcEQ_t.Gain
            );
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            return null;
        }
    }

    /**
     * Copies exactly the first 204 bytes, so longer input is cut and shorter input returns null.
     * eqSampleRate appears only in the warning message, and parsing always assumes 44100 Hz.
     */
    public AudioEq decodeAudioEq(byte eqSampleRate, byte[] eqData) {
        if (eqData == null || eqData.length < 204) {
            ZLogger.w(String.format(Locale.US, "invalid eqSampleRate=0x%02x, eqData=%s", eqSampleRate, DataConverter.bytes2HexWithSeparate(eqData)));
            return null;
        }
        int DefaultInLen = 8;
        // The header layout matches decodeAudioEq2, with a fixed length of 204 + 4 = 208 written
        // little-endian in bytes 2 and 3.
        byte[] parseData = new byte[8 + 204];
        parseData[0] = (byte) 0x00;
        parseData[1] = (byte) 0x00;
        parseData[2] = (byte) ((204 + 4) & 0xFF);
        parseData[3] = (byte) (((204 + 4) >> 8) & 0xFF);
        parseData[4] = (byte) 0;
        parseData[5] = 0;
        parseData[6] = 0;
        parseData[7] = 0;
        // Payload starts after the 8-byte header, giving a 212-byte buffer for parseEq.
        System.arraycopy(eqData, 0, parseData, DefaultInLen, 204);
        try {
            ZLogger.v(String.format(Locale.US, "parseData: (%d), %s", parseData.length, DataConverter.bytes2HexWithSeparate(parseData)));
            DspConfig.SigProcEQ_T sigProcEQ_t = getDspConfig().parseEq(parseData, 44100);
            for (int i = 0; i < sigProcEQ_t.StageNum; i++) {
                if (sigProcEQ_t.Q[i] <= 0) {
                    sigProcEQ_t.Q[i] = 1;
                }
            }
            String s1 = "StageNum=" + sigProcEQ_t.StageNum;
            String s2 = ",GlobalGain=" + sigProcEQ_t.GlobalGain;
            String s3 = ",SampleFreq=" + sigProcEQ_t.SampleFreq;
            String s4 = ",Accuracy=" + sigProcEQ_t.Accuracy;
            String s5 = "\nFreq=" + Arrays.toString(sigProcEQ_t.Freq);
            String s6 = "\nGain=" + Arrays.toString(sigProcEQ_t.Gain);
            String s7 = "\nQ=" + Arrays.toString(sigProcEQ_t.Q);
            String s8 = "\nBiquadType=" + Arrays.toString(sigProcEQ_t.BiquadType);
            ZLogger.v("audioSpkEQPara: " + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8);
            return new AudioEq(
                    sigProcEQ_t.StageNum,
                    sigProcEQ_t.Freq,
                    sigProcEQ_t.Q,
                    sigProcEQ_t.Gain
            );
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            return null;
        }
    }

    /**
     * True only for device classes in the audio-video major class listed below. A null device, or
     * one whose class is unknown, gives false.
     */
    public static boolean isAudioDevice(BluetoothDevice device) {
        if (device == null || device.getBluetoothClass() == null) {
            return false;
        } else {
            BluetoothClass btClass = device.getBluetoothClass();
            ZLogger.v("bluetoothClass: " + btClass.getDeviceClass());
            // Matches the full device class (major plus minor), so a device whose class sits
            // outside the listed values returns false even if it offers audio profiles.
            switch (btClass.getDeviceClass()) {
                // Devices in the AUDIO_VIDEO major class
                case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                    return true;
                default:
                    return false;
            }
        }
    }
}
