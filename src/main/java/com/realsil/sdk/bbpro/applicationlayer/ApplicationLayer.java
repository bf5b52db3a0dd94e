/*
 * ApplicationLayer sits between one transport and an ApplicationLayerCallback: GATT when the
 * connect type is BLE, SPP when it is BR/EDR. The public methods build command packets with
 * CommandContract or EqProfile and pass them to sendCommand, which routes them to that transport;
 * TtsManager also sends through sendCommand via its callback. Incoming acks and events arrive
 * through mTransportCallback and go to processAckPacket or processDataPacket. These update the
 * inherited device info, track confirmed optional features in funcationIndicator, drive TTS and
 * notify the callback. Codes the shared switches don't match go to the V0 handlers when the
 * device's command set version is zero or less, and to the V1 handlers otherwise.
 */
package com.realsil.sdk.bbpro.applicationlayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.ConstantParam;
import com.realsil.sdk.bbpro.core.protocol.CommandContract;
import com.realsil.sdk.bbpro.core.protocol.EqProfile;
import com.realsil.sdk.bbpro.core.protocol.EventContract;
import com.realsil.sdk.bbpro.core.protocol.TtsProfile;
import com.realsil.sdk.bbpro.core.protocol.params.Parameters;
import com.realsil.sdk.bbpro.core.transportlayer.AckPacket;
import com.realsil.sdk.bbpro.core.transportlayer.SppTransportLayer;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerCallback;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;
import com.realsil.sdk.bbpro.internal.BbproUtils;
import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.bbpro.model.DspCapability;
import com.realsil.sdk.bbpro.model.DspParams;
import com.realsil.sdk.bbpro.model.EqIndex;
import com.realsil.sdk.bbpro.transportlayer.GattTransportLayer;
import com.realsil.sdk.bbpro.tts.TtsCallback;
import com.realsil.sdk.bbpro.tts.TtsManager;
import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.logger.ZLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ApplicationLayer extends BaseApplicationLayer {
    /**
     * Gates the verbose logs; because it is the constant true, those logs always print.
     */
    private static final boolean D = true;
    private static final String TAG = "ApplicationLayer";

    private Context mContext;
    /**
     * Set once by the constructor and compared against ConstantParam.TYPE_BLE and TYPE_BR_EDR in
     * connect and sendCommand; any other value makes both return false without touching a
     * transport.
     */
    private int mConnectType;

    private GattTransportLayer mGattTransportLayer;
    /**
     * Obtained from SppTransportLayer.getInstance(), so it may be shared; this layer registers its
     * own callback on it and removes that callback again in destroy.
     */
    private SppTransportLayer mSppTransportLayer;
    private TtsManager mTTS = null;

    /**
     * Bit mask of optional features the device has confirmed, built from the INDICATOR_FUNC_*
     * values. It starts at INDICATOR_FUNC_INIT (0) and changes only in processAckPacket, for the
     * acks of codes 519, 2819 and 1536. For example, successful acks for 519 and then 2819 give
     * 0x01 | 0x04 = 0x05.
     */
    private int funcationIndicator = ApplicationLayer.INDICATOR_FUNC_INIT;

    /**
     * 8 tone and talk command
     */
    public static final int INDICATOR_FUNC_TONE_AND_TALK = 0x08;

    /**
     * 4 motor command
     */
    public static final int INDICATOR_FUNC_MOTOR = 0x04;

    /**
     * 2 OTA over SPP command
     */
    public static final int INDICATOR_FUNC_OTA_OVER_SPP = 0x02;

    /**
     * 1 audio eq index command
     */
    public static final int INDICATOR_FUNC_EQ_INDEX = 0x01;

    /**
     * 0 init command
     */
    public static final int INDICATOR_FUNC_INIT = 0x00;

    /**
     * Each override first lets the superclass handle the event and then runs this layer's own
     * processing.
     */
    private TransportLayerCallback mTransportCallback = new TransportLayerCallback() {
        @Override
        public void onConnectionStateChanged(BluetoothDevice device, boolean isPrimaryLink,
                                             int connectionState) {
            super.onConnectionStateChanged(device, isPrimaryLink, connectionState);

            // close tts when device disconnection or primary link disconnection
            if (!isPrimaryLink || connectionState == 0) {

                closePassive();
                mDeviceInfo = new DeviceInfo();
            } else {
                // The BR/EDR name is taken from the platform device only while none is stored, so
                // a name already set by a name report event (opcode 24) is kept.
                if(TextUtils.isEmpty(getDeviceInfo().getBrEdrName())) {
                    getDeviceInfo().setBrEdrName(device.getName());
                }
            }
            // The callback is notified after the local reset or name fill, so it already sees the
            // updated device info.
            if (mCallback != null) {
                mCallback.onConnectionStateChanged(device, ApplicationLayer.this, isPrimaryLink,
                        connectionState);
            } else {
                ZLogger.w("no callback registed");
            }
        }

        @Override
        public void onAckReceive(AckPacket ackPacket) {
            super.onAckReceive(ackPacket);
            processAckPacket(ackPacket);
        }

        @Override
        public void onDataReceive(TransportLayerPacket packet) {
            super.onDataReceive(packet);
            processDataPacket(packet);
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            if (mCallback != null) {
                mCallback.onError(errorCode);
            } else {
                ZLogger.w("no callback registed");
            }
        }
    };


    /**
     * TTS packets go out through sendCommand, which uses the same transport as every other
     * command. The boolean result is dropped here.
     */
    private TtsCallback mTTSCallback = new TtsCallback() {
        @Override
        public void onPacketReady(byte[] packet) {
            sendCommand(packet);
        }
    };

    /**
     * Only the transport that matches connectType is created; any other type creates none, so
     * connect and sendCommand then return false. The TTS manager is fetched in every case, which
     * also installs mTTSCallback on it.
     */
    public ApplicationLayer(Context context, int connectType, ApplicationLayerCallback callback) {
        mContext = context;
        mCallback = callback;
        mConnectType = connectType;
        if (connectType == ConstantParam.TYPE_BLE) {
            getGattTransportLayer();
        } else if (connectType == ConstantParam.TYPE_BR_EDR) {
            getSppTransportLayer();
        }
        getTtsManager();
    }


    /**
     * Lazily created once for each ApplicationLayer, with this layer's transport callback passed
     * in at construction.
     */
    private GattTransportLayer getGattTransportLayer() {
        if (mGattTransportLayer == null) {
            mGattTransportLayer = new GattTransportLayer(mTransportCallback);
        }
        return mGattTransportLayer;
    }

    private SppTransportLayer getSppTransportLayer() {
        if (mSppTransportLayer == null) {
            // The callback is registered only when the field is null. After destroy clears the
            // field, a later call fetches the instance again and registers once more.
            mSppTransportLayer = SppTransportLayer.getInstance();
            mSppTransportLayer.register(mTransportCallback);
        }
        return mSppTransportLayer;
    }

    private TtsManager getTtsManager() {
        if (mTTS == null) {
            mTTS = TtsManager.getInstance(mContext);
            mTTS.setCallback(mTTSCallback);
        }
        return mTTS;
    }

    /**
     * Always returns 0, whatever the TTS manager does with the language.
     */
    public int setTtsLanguage(byte language) {
        getTtsManager().setTtsLanguage(language);
        return 0;
    }

    /**
     * get connect type, 1 for SPP, 2 for GATT
     */
    public int getConnectType() {
        return mConnectType;
    }

    /**
     * Test a feature with a bitwise AND against an INDICATOR_FUNC_* constant; a bit is set only
     * after a successful ack of the matching query.
     */
    public int getFuncationIndicator() {
        return funcationIndicator;
    }

    /**
     * The device and socket go to whichever transport matches the connect type; for any other type
     * the method returns false and nothing is attempted.
     */
    public boolean connect(BluetoothDevice device, BluetoothSocket socket) {
        if (mConnectType == ConstantParam.TYPE_BLE) {
            return getGattTransportLayer().connect(device, socket);
        } else if (mConnectType == ConstantParam.TYPE_BR_EDR) {
            return getSppTransportLayer().connect(device, socket);
        }
        return false;
    }

    public void destroy() {
        if (D) {
            ZLogger.v("destroy");
        }

        // The callback is cleared before the transports are torn down, so state changes raised
        // during teardown only log "no callback registed" and reach no listener.
        mCallback = null;
        if (mGattTransportLayer != null) {
            mGattTransportLayer.destory();
        }

        if (mSppTransportLayer != null) {
            // The callback is unregistered before disconnecting, so the SPP disconnection is not
            // delivered back to this layer; nulling the field makes getSppTransportLayer fetch and
            // register again if it is called later.
            mSppTransportLayer.unregister(mTransportCallback);
            mSppTransportLayer.disconnect();
            mSppTransportLayer = null;
        }
    }

    /**
     * Unlike destroy, the callbacks stay registered here, so the resulting state change still
     * comes back through mTransportCallback and on to mCallback.
     */
    public void disconnect() {
        if (D) {
            ZLogger.v( "disconnect");
        }
        // TTS is aborted before the link goes down, so no TTS packet is queued on a transport that
        // is closing.
        getTtsManager().abort();
        if (mGattTransportLayer != null) {
            mGattTransportLayer.disconnect();
        }

        if (mSppTransportLayer != null) {
            mSppTransportLayer.disconnect();
        }
    }

    /**
     * Runs from the transport callback when a link is lost or not primary; it only aborts TTS,
     * because the transport already reported the loss and is not disconnected again here.
     */
    private void closePassive() {
        if (D) {
            ZLogger.v( "closePassive");
        }
        getTtsManager().abort();
    }

    /**
     * Handles acks whose meaning does not depend on the command set version; every other ack is
     * passed on by version in the default branch.
     */
    private void processAckPacket(AckPacket ackPacket) {
        int toAckId = ackPacket.getToAckId();
        byte status = ackPacket.getStatus();
        switch (toAckId) {
            case 12:
                if (D) ZLogger.v("ACK-CMD_INFO_REQ");
                // Status 0x02 is logged as "not supported". The device is then treated as command
                // set version 0 and TTS is set to flow mechanism 0, the same settings opcode 17
                // applies when it reports version 0. The ack is still forwarded below.
                if (status == 0x02) {
                    ZLogger.i("CMD_INFO_REQ not supported, cmdVersion=0");
                    getDeviceInfo().setCmdSetVersion(0);
                    getTtsManager().setTtsFlowMechanism(0);
                    notifyDeviceInfoChanged(13);
                }

                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, status);
                } else {
                    ZLogger.w( "no callback registed");
                }
                break;

            case 11:
                if (D) ZLogger.v("");
                // Where this ack goes depends on the TTS state. In STA_ORIGIN_STATE it reaches the
                // app callback; in the open-session, prepared or send-encoded-data states
                // TtsManager.receiveAck consumes it; in any other state it is logged and dropped.
                if (getTtsManager().getState() == TtsManager.STA_ORIGIN_STATE) {
                    if(mCallback != null) {
                        mCallback.onAckReceived(toAckId, status);
                    } else {
                        ZLogger.w( "no callback registed");
                    }
                } else if (getTtsManager().getState() == TtsManager.STATE_TTS_OPEN_SESSION
                        || getTtsManager().getState() == TtsManager.STATE_TTS_SESSION_PREPARED
                        || getTtsManager().getState() == TtsManager.STATE_TTS_SEND_ENCODED_DATA) {

                    getTtsManager().receiveAck(status);
                } else {
                    ZLogger.d(D, String.format("ignore ack when state：0x%04X",
                            getTtsManager().getState()));
                }

                break;
            case 519: {
                ZLogger.v( "ACK-CMD_DSP_GET_AUDIO_EQ_SETTING_IDX");
                // Status 1 or 2 clears the EQ index bit and status 0 sets it; any other status
                // leaves the mask unchanged. The bit is tested before the XOR because XOR toggles.
                // For example, mask 0x05 with status 0x02 gives 0x05 ^ 0x01 = 0x04, but 0x04 ^
                // 0x01 without the test would wrongly set it.
                if ((status == 0x02) || (status == 0x01)) {
                    if ((funcationIndicator & ApplicationLayer.INDICATOR_FUNC_EQ_INDEX)
                            == (ApplicationLayer.INDICATOR_FUNC_EQ_INDEX)) {
                        funcationIndicator = funcationIndicator ^ ApplicationLayer.INDICATOR_FUNC_EQ_INDEX;
                    }
                } else if (status == 0x00) {
                    if (!((funcationIndicator & ApplicationLayer.INDICATOR_FUNC_EQ_INDEX)
                            == (ApplicationLayer.INDICATOR_FUNC_EQ_INDEX))) {
                        funcationIndicator = funcationIndicator | ApplicationLayer.INDICATOR_FUNC_EQ_INDEX;
                    }
                }
                ZLogger.d(String.format("funcationIndicator= 0x%04X", funcationIndicator));
                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, status);
                } else {
                    ZLogger.w( "no callback registed");
                }
                break;
            }
            case 2819: {
                ZLogger.v( "ACK-CMD_MOTOR_GET_STATUS");
                // Same set-or-clear rule as code 519, applied to INDICATOR_FUNC_MOTOR (0x04).
                if ((status == 0x02) || (status == 0x01)) {
                    if ((funcationIndicator & ApplicationLayer.INDICATOR_FUNC_MOTOR)
                            == (ApplicationLayer.INDICATOR_FUNC_MOTOR)) {
                        funcationIndicator = funcationIndicator ^ ApplicationLayer.INDICATOR_FUNC_MOTOR;
                    }
                } else if (status == 0x00) {
                    if (!((funcationIndicator & ApplicationLayer.INDICATOR_FUNC_MOTOR)
                            == (ApplicationLayer.INDICATOR_FUNC_MOTOR))) {
                        funcationIndicator = funcationIndicator | ApplicationLayer.INDICATOR_FUNC_MOTOR;
                    }
                }
                ZLogger.d(String.format("funcationIndicator= 0x%04X", funcationIndicator));
                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, status);
                } else {
                    ZLogger.w( "no callback registed");
                }
                break;
            }
            case 1536: {
                ZLogger.v( "ACK-CMD_OTA_GET_DEVICE_INFO");
                // Same set-or-clear rule again, here for INDICATOR_FUNC_OTA_OVER_SPP (0x02).
                if ((status == 0x02) || (status == 0x01)) {
                    if ((funcationIndicator & ApplicationLayer.INDICATOR_FUNC_OTA_OVER_SPP)
                            == (ApplicationLayer.INDICATOR_FUNC_OTA_OVER_SPP)) {
                        funcationIndicator = funcationIndicator ^ ApplicationLayer.INDICATOR_FUNC_OTA_OVER_SPP;
                    }
                } else if (status == 0x00) {
                    if (!((funcationIndicator & ApplicationLayer.INDICATOR_FUNC_OTA_OVER_SPP)
                            == (ApplicationLayer.INDICATOR_FUNC_OTA_OVER_SPP))) {
                        funcationIndicator = funcationIndicator | ApplicationLayer.INDICATOR_FUNC_OTA_OVER_SPP;
                    }
                }
                ZLogger.d(String.format("funcationIndicator= 0x%04X", funcationIndicator));
                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, status);
                } else {
                    ZLogger.w( "no callback registed");
                }
                break;
            }
            default:
                // A command set version of zero or less takes the V0 path; any positive version
                // takes V1.
                if (getDeviceInfo().getCmdSetVersion() <= 0) {
                    processAckPacketV0(ackPacket);
                } else {
                    processAckPacketV1(ackPacket);
                }
                break;
        }
    }

    /**
     * process the Ack packet received from lower layer with command set version 0.
     */
    private void processAckPacketV0(AckPacket ackPacket) {
        int toAckId = ackPacket.getToAckId();
        byte status = ackPacket.getStatus();
        switch (toAckId) {
            case 520: {
                ZLogger.v( "ACK-CMD_DSP_SET_AUDIO_EQ_SETTING_IDX");
                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, status);
                } else {
                    ZLogger.w( "no callback registed");
                }

                // After the ack for code 520 is forwarded, a read of
                // READ_REQ_DSP_GET_AUDIO_EQ_SETTING_IDX (code 519) is sent so the device reports
                // its index afresh.
                readReq(ConstantParam.READ_REQ_DSP_GET_AUDIO_EQ_SETTING_IDX);
                break;
            }
            default:
                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, status);
                } else {
                    ZLogger.w( "no callback registed");
                }
                break;
        }
    }

    /**
     * process the Ack packet received from lower layer with command set version 1 or later.
     */
    private void processAckPacketV1(AckPacket ackPacket) {
        int toAckId = ackPacket.getToAckId();
        byte status = ackPacket.getStatus();
        // Version 1 ack handling. Acks for 513, 514 and 517 are not forwarded to the callback. On
        // status 0 they trigger a follow-up read; on any other status they only notify change 14.
        switch (toAckId) {
            case 513:
            case 514: {
                if (status == 0x00) {
                    readReq(ConstantParam.READ_REQ_DSP_EQ_STATE);
                } else {
                    notifyDeviceInfoChanged(14);
                }
                break;
            }
            case 517: {
                if (status == 0x00) {
                    readReq(ConstantParam.READ_REQ_DSP_EQ_ENTRY_INDEX);
                } else {
                    notifyDeviceInfoChanged(14);
                }

                break;
            }
            default:
                if(mCallback != null) {
                    mCallback.onAckReceived(toAckId, status);
                } else {
                    ZLogger.w( "no callback registed");
                }

                break;
        }
    }

    /**
     * Decodes an incoming event by opcode into device info fields or callback calls. Most branches
     * check a global module flag first and only log when it is off, so those events are neither
     * stored nor forwarded.
     */
    private void processDataPacket(TransportLayerPacket packet) {
        int opcode = packet.getOpcode();
        byte[] parameter = packet.getParameters();
        byte[] payload = packet.getPayload();
        switch (opcode) {
            case 24: {
                if (BeeProManager.getBeeProParams().isFunctionModuleEnabled()) {
                    ZLogger.v(D, ">> EVENT_REPORT_NAME");
                    EventContract.ReportName reportName = EventContract.ReportName.builder(payload);
                    if (reportName != null) {
                        byte type = reportName.type;
                        String name = null;
                        // The name bytes are decoded as UTF-8 and trimmed; a missing name is
                        // stored as null. Type 0 sets the LE name, type 1 the BR/EDR name, and any
                        // other type is ignored without a notification.
                        if (reportName.name != null) {
                            String str = new String(reportName.name, 0, reportName.name.length,
                                    StandardCharsets.UTF_8);
                            ZLogger.d("name=" + str);
                            name = str.trim();
                        }
                        ZLogger.v("type=" + type + "， name=" + name);
                        if (type == 0) {
                            getDeviceInfo().setLeName(name);
                            notifyDeviceInfoChanged(3);
                        } else if (type == 1) {
                            getDeviceInfo().setBrEdrName(name);
                            notifyDeviceInfoChanged(2);
                        }
                    }
                } else {
                    ZLogger.v(D, "not supported function module");
                }
                break;
            }

            case 260: {
                if (BeeProManager.getBeeProParams().isOtaModuleEnabled()) {
                    ZLogger.v(D, ">> EVENT_LE_ADDR");
                    // The raw parameter bytes are turned into a MAC string by
                    // BluetoothHelper.convertMac. This branch is gated by the OTA module flag.
                    getDeviceInfo().setLeAddr(BluetoothHelper.convertMac(parameter));
                    notifyDeviceInfoChanged(4);
                } else {
                    ZLogger.v(D, "not supported ota module");
                }
                break;
            }

            case 1536: {
                if (BeeProManager.getBeeProParams().isFunctionModuleEnabled()) {
                    ZLogger.v(D, ">> EVENT_OTA_GET_DEVICE_INFO");
                    if (mCallback != null) {
                        // The parameter bytes are passed to the callback as they are, without
                        // parsing.
                        mCallback.onReportOtaDeviceInfo(parameter);
                    } else {
                        ZLogger.w("no callback registed");
                    }
                } else {
                    ZLogger.v(D, "not supported ota module");
                }
                break;
            }

            // command set version or DSP capability report
            case 17: {
                // Layout: byte 0 is the info type, and byte 1 must be 0 before any value is read.
                // The version is big-endian in bytes 2 and 3; for example, [0, 0, 0x01, 0x01]
                // gives 0x0101 = 257. The 0xffff mask removes the sign extension of byte 2. If
                // byte 1 is not 0 or fewer than 4 bytes arrive, the version is stored as 0.
                if (parameter != null && parameter.length >= 2) {
                    byte infoType = parameter[0];
                    if (infoType == 0) {
                        int cmdVersion = 0;
                        if (parameter[1] == 0 && parameter.length >= 4) {
                            cmdVersion = ((parameter[2] << 8) | (parameter[3] & 0xFF)) & 0xffff;
                        }
                        ZLogger.i("cmdVersion=" + cmdVersion);
                        getDeviceInfo().setCmdSetVersion(cmdVersion);
                        // Version 0 selects TTS flow mechanism 0 and any other version selects 1,
                        // so this must agree with the CMD_INFO_REQ "not supported" ack handling.
                        if (cmdVersion == 0) {
                            getTtsManager().setTtsFlowMechanism(0);
                        } else {
                            getTtsManager().setTtsFlowMechanism(1);
                        }
                        notifyDeviceInfoChanged(13);
                    } else if (infoType == 1 && parameter[1] == 0 && parameter.length >= 8) {
                        byte[] capabilityData = new byte[6];
                        System.arraycopy(parameter, 2, capabilityData, 0, 6);
                        DspCapability dspCapability = new DspCapability(capabilityData);
                        getDeviceInfo().setDspCapability(dspCapability);
                        notifyDeviceInfoChanged(15);
                    }
                }
                break;
            }


            case 23:
                // No module flag is checked for this event. The device language is converted to
                // the app value using the current command set version, so that version should
                // already be known; both the raw and the converted values are stored.
                ZLogger.v(D, ">> EVENT_REPORT_PROMPT_LANGUAGE");
                EventContract.ReportPromptLan reportPromptLan = EventContract.ReportPromptLan.builder(payload);
                if (reportPromptLan != null) {
                    ZLogger.v(reportPromptLan.toString());
                    byte local = BbproUtils.convertServerLang2Local(
                            getDeviceInfo().getCmdSetVersion(), reportPromptLan.getCurrentLanuage());
                    getDeviceInfo().setDspCurrentLanguage(reportPromptLan.getCurrentLanuage());
                    getDeviceInfo().setDspSupportedLanguage(reportPromptLan.getSupportedLanguage());
                    getDeviceInfo().setAppCurrentLanguage(local);
                    notifyDeviceInfoChanged(1);
                }
                break;

            case 25: {
                if (BeeProManager.getBeeProParams().isFunctionModuleEnabled()) {
                    ZLogger.v(D, ">> EVENT_REPORT_STATUS");
                    // Byte 0 selects the status; value0 and value1 default to 0 when their bytes
                    // are missing. Battery levels are masked to 0 to 255; for example, [2, 0x64,
                    // 0x50] sets primary 100 and secondary 80. Unknown indexes are only logged.
                    if (parameter != null && parameter.length > 0) {
                        byte statusIndex = parameter[0];
                        byte value0 = 0, value1 = 0;
                        if (parameter.length > 2) {
                            value0 = parameter[1];
                            value1 = parameter[2];
                        } else if (parameter.length > 1) {
                            value0 = parameter[1];
                        }
                        switch (statusIndex) {
                            case 0:
                                getDeviceInfo().setRwsState(value0);
                                notifyDeviceInfoChanged(5);
                                break;
                            case 1:
                                getDeviceInfo().setRwsChannel(value0);
                                notifyDeviceInfoChanged(6);
                                break;
                            case 2:
                                getDeviceInfo().setPrimaryBatStatus(value0 & 0xFF);
                                getDeviceInfo().setSecondaryBatStatus(value1 & 0xFF);
                                notifyDeviceInfoChanged(7);
                                break;
                            case 3:
                                getDeviceInfo().setAudioPassthroughStatus(value0);
                                notifyDeviceInfoChanged(8);
                                break;
                            default:
                                ZLogger.v(D, String.format("statusIndex=0x%02x",
                                        statusIndex));
                                break;
                        }
                    }
                } else {
                    ZLogger.v(D, "not supported function module");
                }
                break;
            }

            case 14: {
                if (BeeProManager.getBeeProParams().isTtsModuleEnabled()) {
                    ZLogger.v(D, ">> EVENT_REQ_TTS_ACTION");
                    // The raw parameters go to TtsManager, which decides the TTS action.
                    getTtsManager().processTtsReqAction(parameter);
                } else {
                    ZLogger.v(D, "not supported TTS module");
                }
                break;
            }

            case 5: {
                if (BeeProManager.getBeeProParams().isTtsModuleEnabled()) {
                    ZLogger.v(D, "EVENT_CALLER_ID");
                    getTtsManager().processCallerId(parameter);
                } else {
                    ZLogger.v(D, "not supported TTS module");
                }
                break;
            }

            case 15: {
                if (BeeProManager.getBeeProParams().isTtsModuleEnabled()) {
                    ZLogger.v(D, ">> EVENT_RESUME_TTS");
                    // Resume happens only when TtsProfile.Resume.parse accepts the payload.
                    if (TtsProfile.Resume.parse(payload)) {
                        getTtsManager().resume();
                    }
                } else {
                    ZLogger.v(D, "not supported TTS module");
                }
                break;
            }

            case 2816: {
                if (BeeProManager.getBeeProParams().isFunctionModuleEnabled()) {
                    ZLogger.v(D, ">> EVENT_REPORT_MOTOR_STATUS");
                    if (parameter != null && parameter.length > 0) {
                        if(mCallback != null) {
                            // Only the byte 0x01 means on; any other value is reported as off.
                            boolean isOn = (parameter[0] == 0x01);
                            mCallback.onMotorStatusReport(isOn);
                        } else {
                            ZLogger.w( "no callback registed");
                        }
                    }
                } else {
                    ZLogger.v(D, "not supported function module");
                }
                break;
            }

            case 2817: {
                if (BeeProManager.getBeeProParams().isFunctionModuleEnabled()) {
                    ZLogger.v(D, ">> EVENT_REPORT_MOTOR_VIBRATION_STATUS");
                    if (parameter != null && parameter.length > 0) {
                        if(mCallback != null) {
                            boolean isOn = (parameter[0] == 0x01);
                            mCallback.onMotorVibrationStatusReport(isOn);
                        } else {
                            ZLogger.w( "no callback registed");
                        }
                    }
                } else {
                    ZLogger.v(D, "not supported function module");
                }
                break;
            }

            case 2818: {
                if (BeeProManager.getBeeProParams().isFunctionModuleEnabled()) {
                    ZLogger.v(D, ">> EVENT_REPORT_MOTOR_MODE_PARAMETERS");
                    if (parameter != null && parameter.length > 4) {
                        if(mCallback != null) {
                            // Needs at least 5 bytes. The first two fields are 16-bit
                            // little-endian, and the 0xffff mask removes sign extension from the
                            // high byte; for example, bytes E8 03 give 1000. Byte 4 is the trigger
                            // count, from 0 to 255.
                            int startupTimeOut = ((parameter[1] << 8) | (parameter[0] & 0xFF)) & 0xffff;
                            int waitTimeout = ((parameter[3] << 8) | (parameter[2] & 0xFF)) & 0xffff;
                            int triggerTimees = (parameter[4] & 0xFF);
                            mCallback.onMotoModeParametersReport(startupTimeOut, waitTimeout, triggerTimees);
                        } else {
                            ZLogger.w( "no callback registed");
                        }
                    }
                } else {
                    ZLogger.v(D, "not supported function module");
                }
                break;
            }

            case 3077: {
                // No module flag is checked here. The first parameter byte is stored as the MFB
                // status; an empty parameter array changes nothing.
                ZLogger.v(D, ">> onToneAndTalkKeyEventReport" + opcode);
                if (parameter != null && parameter.length > 0) {
                    getDeviceInfo().setMfbStatus(parameter[0]);
                    notifyDeviceInfoChanged(9);
                }
                break;
            }

            case 3072:
            case 3073:
            case 3074:
            case 3075:
            case 3076:
                // For these opcodes only the opcode itself is forwarded; their parameters are not
                // read.
                if (BeeProManager.getBeeProParams().isFunctionModuleEnabled()) {
                    ZLogger.v(D, ">> onToneAndTalkKeyEventReport" + opcode);
                    if(mCallback != null) {
                        mCallback.onToneAndTalkKeyEventReport(opcode);
                    } else {
                        ZLogger.w( "no callback registed");
                    }
                } else {
                    ZLogger.v(D, "not supported function module");
                }
                break;

            default:
                // Every opcode not matched above is handled by the command set version, which
                // event 17 or the CMD_INFO_REQ ack sets.
                if (getDeviceInfo().getCmdSetVersion() <= 0) {
                    processDataPacketV0(packet);
                } else {
                    processDataPacketV1(packet);
                }
                break;
        }
    }

    /**
     * Version 0 event handling for DSP and EQ reports; any unmatched opcode is forwarded raw
     * through onEventReported.
     */
    private void processDataPacketV0(TransportLayerPacket packet) {
        int opcode = packet.getOpcode();
        byte[] parameter = packet.getParameters();
        byte[] payload = packet.getPayload();
        switch (opcode) {
            case 513: {
                if (BeeProManager.getBeeProParams().isEqModuleEnabled()) {
                    if (parameter != null && parameter.length > 0) {
                        ZLogger.d(D, ">> EVENT_DSP_STATUS");
                        getDeviceInfo().setDspStatus(parameter[0]);
                        notifyDeviceInfoChanged(10);
                    }
                } else {
                    ZLogger.v(D, "not supported function module");
                }
                break;
            }

            case 515: {
                // Needs at least 19 bytes. Because the length check comes before the module flag
                // check, shorter packets are dropped without a log. Bytes 0 and 1 are unsigned
                // counts, followed by four 32-bit little-endian signed gains at offsets 2, 6, 10
                // and 14. The top byte is not masked, so FF FF FF FF reads as -1.
                if (parameter != null && parameter.length > 18) {
                    if (BeeProManager.getBeeProParams().isFunctionModuleEnabled()) {
                        ZLogger.d(D, ">> EVENT_DSP_REPORT_PARAM");
                        int currentEq = parameter[0] & 0xFF;
                        int noOfEq = parameter[1] & 0xFF;
                        int noOfGain = (parameter[5] << 24) | ((parameter[4] & 0xFF) << 16) | ((parameter[3] & 0xFF) << 8) | (parameter[2] & 0xFF);
                        int bassGain = (parameter[9] << 24) | ((parameter[8] & 0xFF) << 16) | ((parameter[7] & 0xFF) << 8) | (parameter[6] & 0xFF);
                        int sbassGain = (parameter[13] << 24) | ((parameter[12] & 0xFF) << 16) | ((parameter[11] & 0xFF) << 8) | (parameter[10] & 0xFF);
                        int vocGain = (parameter[17] << 24) | ((parameter[16] & 0xFF) << 16) | ((parameter[15] & 0xFF) << 8) | (parameter[14] & 0xFF);
                        DspParams dspParams = new DspParams(currentEq, noOfEq, noOfGain, bassGain, sbassGain, vocGain);
                        getDeviceInfo().setDspParams(dspParams);
                        notifyDeviceInfoChanged(11);
                    } else {
                        ZLogger.v(D, "not supported function module");
                    }
                }
                break;
            }

            case 516: {
                if (BeeProManager.getBeeProParams().isEqModuleEnabled()) {
                    ZLogger.d(D, ">> EVENT_DSP_REPORT_AUDIO_EQ");
                    // Audio EQ data can span several events and is reassembled in
                    // parseEventDspReportAudioEq.
                    parseEventDspReportAudioEq(parameter);
                } else {
                    ZLogger.v(D, "not supported eq module");
                }
                break;
            }

            case 517: {
                if (BeeProManager.getBeeProParams().isEqModuleEnabled()) {
                    ZLogger.v(D, ">> EVENT_DSP_REPORT_AUDIO_SETTING_EQ_IDX");
                    // A payload that does not parse yields null and is ignored without a
                    // notification.
                    EventContract.AudioEqSettingIndex audioEq = EventContract.AudioEqSettingIndex.builder(payload);
                    if (audioEq != null) {
                        ZLogger.d(audioEq.toString());
                        getDeviceInfo().setCurrentEqIndex(audioEq.currentIndex);
                        getDeviceInfo().setSupportedEqIndex(audioEq.supportedIndex);
                        notifyDeviceInfoChanged(12);
                    }
                } else {
                    ZLogger.v(D, "not supported eq module");
                }
                break;
            }

            default:
                if(mCallback != null) {
                    mCallback.onEventReported(opcode, parameter);
                } else {
                    ZLogger.w( "no callback registed");
                }

                break;
        }
    }

    /**
     * Version 1 event handling for EQ entries, the EQ state and the current EQ index; any
     * unmatched opcode is forwarded raw through onEventReported.
     */
    private void processDataPacketV1(TransportLayerPacket packet) {
        byte[] payload = packet.getPayload();
        int opcode = packet.getOpcode();
        byte[] parameter = packet.getParameters();
        switch (opcode) {
            case 513: {
                ZLogger.d(D, ">> EVENT_AUDIO_EQ_PARAM_REPORT");
                EqIndex eqIndex = null;
                // Version 257 uses the V11 layout; every other positive version uses V10.
                if (getDeviceInfo().getCmdSetVersion() == 257) {
                    eqIndex = EqIndex.parseV11(parameter);
                } else {
                    eqIndex = EqIndex.parseV10(parameter);
                }
                if (eqIndex != null) {
                    List<EqIndex> eqList = getDeviceInfo().getEqIndexs();
                    // Removing before adding replaces a cached entry that equals the new one and
                    // moves it to the end of the list; which entries match depends on
                    // EqIndex.equals.
                    eqList.remove(eqIndex);
                    eqList.add(eqIndex);
                    ZLogger.v(eqIndex.toString());
                    getDeviceInfo().setEqIndexs(eqList);
                    notifyDeviceInfoChanged(12);
                }

                break;
            }

            case 512: {
                ZLogger.d(D, ">> EVENT_AUDIO_EQ_QUERY");
                // Fewer than two bytes ends the case without any notification or forwarding.
                if (parameter == null || parameter.length < 2) {
                    break;
                }

                byte type = parameter[0];
                byte value = parameter[1];
                if (type == 0) {
                    getDeviceInfo().setEqState(value);
                    notifyDeviceInfoChanged(14);
                } else if (type == 1) {
                    //Indicate how many EQ index in the index list
                    getDeviceInfo().setEqEntryNumber(value);
                    // When the stored current index is no longer below the new entry count it is
                    // reset to 0; for example, a count of 3 with current index 5 becomes 0.
                    if (getDeviceInfo().getCurEqEntryIndex() >= value) {
                        // reset the EQ index to 0 when the current index is invalid.
                        getDeviceInfo().setCurEqEntryIndex((byte) 0x00);
                    }

                    // Cached entries whose index is at or above the new count are dropped; for
                    // example, cached indexes 0, 1, 2 and 4 with count 3 keep 0, 1 and 2. A null
                    // or empty old list gives an empty list.
                    List<EqIndex> oldList = getDeviceInfo().getEqIndexs();
                    List<EqIndex> newList = new ArrayList<>();

                    if (oldList != null && oldList.size() > 0) {
                        for (EqIndex e : oldList) {
                            if (e.index < value) {
                                newList.add(e);
                            }
                        }
                    }
                    getDeviceInfo().setEqIndexs(newList);
                    notifyDeviceInfoChanged(12);
                } else {
                    ZLogger.d(String.format(Locale.US, "Unknown query type: 0x%02X", type));
                }
                break;
            }

            case 514: {
                ZLogger.d(D, ">> EVENT_AUDIO_EQ_INDEX_REPORT");
                if (parameter != null && parameter.length >= 1) {
                    // The byte is stored as it arrives, with no check against the entry count.
                    byte eqIndex = parameter[0];
                    getDeviceInfo().setCurEqEntryIndex(eqIndex);
                    notifyDeviceInfoChanged(12);
                }
                break;
            }

            default:
                if (mCallback != null) {
                    mCallback.onEventReported(opcode, parameter);
                } else {
                    ZLogger.w("no callback registed");
                }
                break;
        }
    }

    /**
     * Holds partly reassembled audio EQ data between events; only parseEventDspReportAudioEq reads
     * or writes it.
     */
    private byte[] tempAudioEqData;

    /**
     * The flag drives reassembly. 0x01 starts a new buffer from this payload and 0x02 replaces the
     * buffer with packet.wrapper's result. 0x03 delivers the wrapped data and clears the buffer,
     * while 0xFF delivers a single-packet payload and clears it. An unparseable packet discards
     * the buffer; an unknown flag leaves it unchanged.
     */
    private void parseEventDspReportAudioEq(byte[] parameter) {
        AudioEqPacket packet = AudioEqPacket.builder(parameter);
        if (packet == null) {
            tempAudioEqData = null;
            return;
        }

        byte flag = packet.getFlag();
        switch (flag) {
            case 0x01: {
                tempAudioEqData = packet.getPayload();
                break;
            }

            case 0x02: {
                tempAudioEqData = packet.wrapper(tempAudioEqData);
                break;
            }

            case 0x03: {
                if(mCallback != null) {
                    // The sample rate reported is the one from the final packet, not from the
                    // first.
                    mCallback.onDspAudioEqReport(packet.getEqSampleRate(), packet.wrapper(tempAudioEqData));
                } else {
                    ZLogger.w( "no callback registed");
                }

                tempAudioEqData = null;
                break;
            }

            case (byte) 0xFF: {
                if(mCallback != null) {
                    mCallback.onDspAudioEqReport(packet.getEqSampleRate(), packet.getPayload());
                } else {
                    ZLogger.w( "no callback registed");
                }

                tempAudioEqData = null;
                break;
            }

            default:
                break;
        }
    }


    /**
     * get current status
     *
     * @param statusType status index
     * @return true, command success, otherwise command fail
     */
    public boolean getStatus(byte statusType) {
        // The status name is looked up only for the log; the statusType byte is sent as the single
        // parameter of code 24.
        ZLogger.v("statusIndex=" + Parameters.STATUS_INDEX_MAPS.get(statusType));
        byte[] packet = CommandContract.buildPacket((short) 24, statusType);
        return sendCommand(packet);
    }

    /**
     * get device name ( BrEdr or le )
     *
     * @param type device name type
     * @return true, command success, otherwise command fail
     */
    public boolean getName(byte type) {
        ZLogger.v("getName: " + type);
        byte[] packet = CommandContract.buildPacket((short) 23, type);
        return sendCommand(packet);
    }

    /**
     * change device name ( BrEdr or le )
     *
     * @param type device name type
     * @param name to be changed
     * @return true, command success, otherwise command fail
     */
    public boolean changeDeviceName(byte type, String name) {
        ZLogger.v("type="+type+", name=" + name );
        // CommandContract.prepareSetConfigurationPacket encodes both the name type and the string.
        byte[] packet = CommandContract.prepareSetConfigurationPacket(type, name);
        return sendCommand(packet);
    }


    /**
     * Set device language for tts
     *
     * @param language language for tts
     * @return true, command success, otherwise command fail
     */
    public boolean setLanguage(byte language) {
        // The app language is converted to the device value using the current command set version,
        // the reverse of the conversion applied to opcode 23 reports.
        byte[] packet = CommandContract.buildPacket((short) 22,
                BbproUtils.convertLocalLang2Server(getDeviceInfo().getCmdSetVersion(), language));
        return sendCommand(packet);
    }

    /**
     * Set DSP audio eq
     *
     * @param eqIndex   eq index
     * @param eqSetting of the EQ which is supported by the DSP
     * @return true, command success, otherwise command fail
     */
    public boolean setDspAudioEQ(byte eqSampleRate, byte[] eqSetting) {
        byte[] packet = EqProfile.builderDspSetAudioEQPacket(eqSampleRate, eqSetting);
        return sendCommand(packet);
    }

    /**
     * check whether eq setting is supported
     *
     * @return true, eq setting is supported
     */
    public boolean isEqSettingsEnabled() {
        return getDeviceInfo().isEqSettingsEnabled();
    }

    /**
     * Set audio eq setting index
     *
     * @param eqIndex eq index
     * @return true, command success, otherwise command fail
     */
    public boolean setAudioEqSettingIndex(int eqIndex) {
        // Code 520 is sent with empty parameters. Under version 0, its ack leads to a re-read of
        // the setting index in processAckPacketV0.
        byte[] packet = CommandContract.buildPacket((short) 520, new byte[]{});
        return sendCommand(packet);
    }

    /**
     * set the eq parameters of an eq index.
     *
     * @param index set eq index parameters
     * @param value the eq parameter values.
     * @return true, command success, otherwise command fail
     */
    public boolean setEqIndexParameter(byte index, byte[] value) {
        byte[] packet;
        // Only versions 256 and 257 have a packet layout here; any other version, 0 included,
        // returns false and sends nothing.
        if (getDeviceInfo().getCmdSetVersion() == 256) {
            packet = EqProfile.setEqIndexParameter(index, value);
        } else if (getDeviceInfo().getCmdSetVersion() == 257) {
            packet = EqProfile.setEqIndexParameterV11(index, value);
        } else {
            return false;
        }
        return sendCommand(packet);
    }

    /**
     * get an eq parameter query
     *
     * @param index the eq entry index.
     * @return true, command success, otherwise command fail
     */
    public boolean getEqIndexParameter(byte index) {
        // Only the entry index is sent here; under command set version 1 or later, opcode 513
        // events update the cached EQ entry list in processDataPacketV1.
        byte[] packet = EqProfile.getEqIndexParameter(index);
        return sendCommand(packet);
    }

    /**
     * set one eq index setting to device.
     *
     * @param index the index of eq setting which stored at remote device
     * @return true, command success, otherwise command fail
     */
    public boolean setEqIndex(byte index) {
        byte[] packet = EqProfile.setEqIndex(index);
        return sendCommand(packet);
    }

    /**
     * build read request packet by read type
     *
     * @param op read type
     * @return true, command success, otherwise command fail
     */
    public boolean readReq(int op) {
        // Maps a ConstantParam.READ_REQ_* value to a request packet. An unknown op leaves the
        // payload null and returns false with nothing sent; otherwise the result is sendCommand's,
        // and any reply arrives later through the ack and event handlers.
        byte[] payload = null;
        switch (op) {
            case ConstantParam.READ_REQ_CMD_SET_VERSION: {
                // The byte picks the info type, 0 here and 1 for READ_REQ_CAPABILITY, matching the
                // infoType values opcode 17 handles.
                payload = CommandContract.reqCmdInfo((byte) 0);
                break;
            }
            case ConstantParam.READ_REQ_DSP_EQ_STATE: {
                payload = EqProfile.queryEqState();
                break;
            }
            case ConstantParam.READ_REQ_DSP_EQ_ENTRY_NUMBER: {
                payload = EqProfile.queryEqEntryNumber();
                break;
            }
            case ConstantParam.READ_REQ_DSP_EQ_ENTRY_INDEX: {
                payload = EqProfile.getEqIndex();
                break;
            }
            case ConstantParam.READ_REQ_LE_ADDR: {
                payload = CommandContract.buildPacket((short) 261);
                break;
            }
            case ConstantParam.READ_REQ_VIBRATOR_MODE_PARAMETERS: {
                payload = CommandContract.buildPacket((short) 2823);
                break;
            }
            case ConstantParam.READ_REQ_V0_DSP_PARAMS: {
                payload = CommandContract.buildPacket((short) 515);
                break;
            }
            case ConstantParam.READ_REQ_TTS_LANGUAGE: {
                payload = CommandContract.buildPacket((short) 21);
                break;
            }
            case ConstantParam.READ_REQ_DSP_AUDIO_EQ_GET: {
                payload = CommandContract.buildPacket((short) 517);
                break;
            }
            case ConstantParam.READ_REQ_DSP_GET_AUDIO_EQ_SETTING_IDX: {
                payload = CommandContract.buildPacket((short) 519);
                break;
            }
            case ConstantParam.READ_REQ_MOTOR_GET_STATUS: {
                payload = CommandContract.buildPacket((short) 2819);
                break;
            }
            case ConstantParam.READ_REQ_OTA_GET_DEVICE_INFO: {
                payload = CommandContract.buildPacket((short) 1536);
                break;
            }
            case ConstantParam.READ_REQ_TONE_AND_TALK_GET_MFB_SETTING: {
                payload = CommandContract.buildPacket((short) 3073);
                break;
            }
            case ConstantParam.READ_REQ_CAPABILITY: {
                payload = CommandContract.reqCmdInfo((byte) 1);
                break;
            }
        }

        if (payload != null) {
            // The op is logged in hex; values above 0xFF print with more digits.
            ZLogger.v(String.format("command=: 0x%02X", op));
            return sendCommand(payload);
        }

        return false;
    }


    /**
     * build packet by command type only
     *
     * @param op command type
     * @return true, command success, otherwise command fail
     */
    public boolean writeCmd(int op) {
        // Maps a ConstantParam.WRITE_CMD_* value to a packet; an unknown op returns false and
        // nothing is sent.
        byte[] payload = null;
        switch (op) {
            case ConstantParam.WRITE_CMD_ENABLE_DSP_EQ:
                payload = EqProfile.enableEq();
                break;
            case ConstantParam.WRITE_CMD_DISABLE_DSP_EQ:
                payload = EqProfile.disableEq();
                break;

            case ConstantParam.WRITE_CMD_TTS_CONNECTED: {
                payload = CommandContract.buildPacket((short) 11, (byte) 2);
                break;
            }
            case ConstantParam.WRITE_CMD_DSP_TOGGLE_AUDIO_PASS_THROUGH: {
                // MMI packets carry one action byte, given here as a character or a number; for
                // example, 'e' is 0x65.
                payload = CommandContract.builderCmdMmiPacket((byte) 'e');
                break;
            }
            case ConstantParam.WRITE_CMD_DSP_SWITCH_RWS_CHANNEL: {
                payload = CommandContract.builderCmdMmiPacket((byte) 't');
                break;
            }
            case ConstantParam.WRITE_CMD_AU_MMI_UPDATE_INDICATOR: {
                payload = CommandContract.builderCmdMmiPacket((byte) 0x14);
                break;
            }
            case ConstantParam.WRITE_CMD_AU_MMI_VOL_DOWN: {
                payload = CommandContract.builderCmdMmiPacket((byte) '1');
                break;
            }
            case ConstantParam.WRITE_CMD_AU_MMI_VOL_UP: {
                payload = CommandContract.builderCmdMmiPacket((byte) '0');
                break;
            }

            case ConstantParam.WRITE_CMD_APP_MMI_ENTER_ADVERTISING_MODE: {
                // The cast of 160 keeps the unsigned bit pattern 0xA0 in a signed byte.
                payload = CommandContract.builderCmdMmiPacket((byte) 160);
                break;
            }

            case ConstantParam.WRITE_CMD_DSP_AUDIO_EQ_CLEAR: {
                payload = CommandContract.buildPacket((short) 518);
                break;
            }

            case ConstantParam.WRITE_CMD_MOTOR_SET_ENABLE: {
                payload = CommandContract.buildPacket((short) 2816);
                break;
            }

            case ConstantParam.WRITE_CMD_MOTOR_SET_DISENABLE: {
                payload = CommandContract.buildPacket((short) 2817);
                break;
            }

            case ConstantParam.WRITE_CMD_MOTOR_TOGGLE: {
                payload = CommandContract.buildPacket((short) 2818);
                break;
            }

            case ConstantParam.WRITE_CMD_MOTOR_STOP_VIBRATION: {
                payload = CommandContract.buildPacket((short) 2821);
                break;
            }

            case ConstantParam.WRITE_CMD_MOTOR_CHECK_VIBRATION: {
                payload = CommandContract.buildPacket((short) 2822);
                break;
            }
        }

        if (payload != null) {
            ZLogger.v(String.format("command=: 0x%02X", op));
            return sendCommand(payload);
        }

        return false;
    }


    /**
     * send a tone to remote device
     *
     * @param tone tone type
     * @return true, command success, otherwise command fail
     */
    public boolean sendATone(int tone) {
        // Only the low byte of tone is sent; for example, 258 becomes 2.
        byte[] packet = CommandContract.buildPacket((short) 8,
                new byte[]{(byte) tone});
        return sendCommand(packet);
    }

    /**
     * Send command to remote device
     *
     * @param packet command packet
     * @return true, command success, otherwise command fail
     */
    public boolean sendCommand(byte[] packet) {
        // Packets go only to the transport matching the connect type. Because the getters create
        // lazily, a call after destroy fetches the SPP instance again and re-registers this
        // layer's callback.
        if (mConnectType == ConstantParam.TYPE_BLE) {
            return getGattTransportLayer().sendCmd(packet);
        } else if (mConnectType == ConstantParam.TYPE_BR_EDR) {
            return getSppTransportLayer().sendCmd(packet);
        }
        return false;
    }

    /**
     * set motor vibrator mode
     *
     * @param mode       vibratio mode
     * @param count      number of motor vibrator
     * @param waitTime   wait time of vibration
     * @return true, command success, otherwise command fail
     */
    public boolean setVibratorMode(int mode, int count, int waitTime) {
        byte[] packet = CommandContract.buildPacket((short) 2820,
                new byte[]{});
        return sendCommand(packet);
    }

    /**
     * set MFB status
     *
     * @param mfbStatus MFB status
     * @return true, command success, otherwise command fail
     */
    public boolean setMfb(byte mfbStatus) {
        // The MFB status goes out as the single parameter of code 3072; the device's own MFB
        // status reports arrive as opcode 3077 and are stored in device info.
        byte[] packet = CommandContract.buildPacket((short) 3072, new byte[]{mfbStatus});
        return sendCommand(packet);
    }
}
