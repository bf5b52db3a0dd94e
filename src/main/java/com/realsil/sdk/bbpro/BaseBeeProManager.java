/*
 * Wraps a bound IBumblebee service to control a Bluetooth audio device: request methods forward to
 * the service with the current transport type and map its int result, or a RemoteException, to a
 * BeeError, while replies come back through an IBumblebeeCallback stub. When a connection is
 * reported, a bit mask of pending reads is built from the enabled modules. A SyncThread then sends
 * them one at a time, blocking on a shared monitor until a report or ack releases it or five
 * seconds pass. State changes move mState through the STATE_ constants and reach registered
 * BumblebeeCallback listeners; initialize must bind first, and destroy disconnects and unbinds.
 */
package com.realsil.sdk.bbpro;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.bbpro.tts.TtsManager;
import com.realsil.sdk.bbpro.utilities.SettingsPref;
import com.realsil.sdk.core.bluetooth.BluetoothProfileManager;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManagerCallback;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Instances share the static service binder and parameters, so a binding made by one instance
 * makes mService visible to all of them; the device, transport, load mask, sync thread and
 * listener list belong to each instance.
 */
public class BaseBeeProManager {
    /**
     * Passed to ZLogger as the enable flag for the debug and verbose calls that take one.
     */
    protected static final boolean D = true;
    /**
     * Upper bound in milliseconds for one waitSyncAck; 5 * 1000 gives 5000 ms, so a device that
     * never answers holds the SyncThread for about five seconds per request before it moves on.
     */
    protected static final int SYNC_LOCK_WAIT_TIME = 5 * 1000;

    /**
     * Bits of loadFlag; each set bit is one pending read that SyncThread performs and clears.
     * LOAD_NA is the empty mask. Starting from LOAD_NA with every module enabled, resetLoadFlag
     * builds 0xEFFF, since bit 0x1000 is never assigned here.
     */
    public static final int LOAD_NA = 0x0000;
    public static final int LOAD_LE_NAME = 0x0001;
    public static final int LOAD_BREDR_NAME = 0x0002;
    public static final int LOAD_STATUS_BATTERY = 0x0004;
    protected static final int LOAD_READ_EQ_V0 = 0x0008;
    protected static final int LOAD_READ_EQ_V1 = 0x0010;
    public static final int LOAD_LANGUAGE = 0x0020;
    public static final int LOAD_STATUS_RWS_STATE = 0x0040;
    protected static final int LOAD_CHANNEL = 0x0080;
    protected static final int LOAD_AUDIO_PASS_THROUGH = 0x0100;
    public static final int LOAD_LE_ADDR = 0x0200;
    protected static final int LOAD_OTA_DEVICE_INFO = 0x0400;
    protected static final int LOAD_TTS_CONNECTED = 0x2000;
    /**
     * All sixteen low bits set; passed to syncData it requests every load step, including those of
     * modules that are disabled.
     */
    public static final int LOAD_DEFAULT = 0xFFFF;
    protected static final int LOAD_CMD_SET_VERSION = 0x4000;
    protected static final int LOAD_CAPABILITY = 0x8000;
    protected static final int LOAD_READ_VIBRATOR = 0x0800;

    /**
     * Values of mState, reported to listeners through onStateChanged; the usual order is init,
     * binding, service connected, then the device and sync states.
     */
    public static final int STATE_IDLE_MASK = 0;
    public static final int STATE_INIT = 1;
    public static final int STATE_INIT_BINDING_SERVICE = 2;
    public static final int STATE_SERVICE_CONNECTED = 3;
    public static final int STATE_DEVICE_DISCONNECTED = 4;
    public static final int STATE_DEVICE_CONNECTING = 5;
    public static final int STATE_DEVICE_CONNECTED = 6;
    public static final int STATE_DATA_SYNC_PROCESSING = 7;
    public static final int STATE_DATA_PREPARED = 8;

    /**
     * Static, so one binding serves every instance; null means not yet bound or the service
     * disconnected, and every request method checks it before calling out.
     */
    protected static IBumblebee mService = null;
    protected BluetoothDevice mDevice = null;
    /**
     * Holds the last value read by getConnState; reset to 0 when no service is bound.
     */
    protected int mConnState;
    /**
     * Transport type sent with every service request; replaced by each connection callback from
     * the service.
     */
    protected int mConnectType = ConstantParam.TYPE_BR_EDR;
    private DspConfig mDspConfig;
    /**
     * Pending load bits; written by the connect path, syncData, the SyncThread and the service
     * callbacks, and read again by the SyncThread on each pass.
     */
    protected int loadFlag = 0;
    protected int mState = STATE_INIT;


    /**
     * Monitor that waitSyncAck waits on and notifySyncAck wakes; the constructor replaces it with
     * a new object before any thread uses it.
     */
    protected Object mSyncLock = new Object();
    /**
     * Set before each sync request and cleared by notifySyncAck; waitSyncAck only waits while it
     * is still true, so a reply that lands before the wait begins does not cost the full timeout.
     */
    protected boolean isNeedSyncLock = false;
    /**
     * True while the SyncThread loop runs; syncData checks it before starting or restarting a
     * thread.
     */
    boolean isSyncProcess = false;

    /**
     * Copy-on-write, so listeners can be added or removed while a notify loop iterates over a
     * snapshot. clearManagerCallback sets it to null, which is why every notify loop checks for
     * null first.
     */
    private List<BumblebeeCallback> mManagerCallbacks = new CopyOnWriteArrayList<>();
    private SyncThread mSyncThread;

    protected Context mContext;
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Two parts of an EQ write; the ack handler sends the second part after the first succeeds and
     * drops both when an ack reports failure.
     */
    protected byte[] pendingEqData1;
    protected byte[] pendingEqData2;
    private static BeeProParams mBeeParams;
    /**
     * Armed when the device connected before it was bonded, so the bond callback connects A2DP
     * once bonding completes; cleared as soon as an attempt is scheduled.
     */
    private boolean needConnectA2dp = true;

    /**
     * Listens to system Bluetooth events; only bond changes of the tracked device lead to any
     * action.
     */
    private RtkBluetoothManagerCallback mBluetoothManagerCallback = new RtkBluetoothManagerCallback() {

        @Override
        public void onBluetoothStateChaned(BluetoothDevice device, int state) {
            super.onBluetoothStateChaned(device, state);
        }

        @Override
        public void onBondStateChanged(final BluetoothDevice device, int bondState) {
            super.onBondStateChanged(device, bondState);
            // Bond changes of any device other than the one last reported by the service are
            // ignored.
            if (mDevice != null && mDevice.equals(device)) {
                int a2dpState = BluetoothProfileManager.getInstance().getConnectionState(BluetoothProfile.A2DP, mDevice);
                int bondStateNow = device.getBondState();
                ZLogger.v(String.format(Locale.US, "a2dpState=0x%02X, bondState=%d",
                        a2dpState, bondStateNow));
                if (bondStateNow == BluetoothDevice.BOND_BONDED) {
                    // The flag is dropped before posting, so a repeated bonded event queues no
                    // second attempt; the A2DP connect itself runs one second later through the
                    // Handler.
                    if (needConnectA2dp
                            && a2dpState != BluetoothProfile.STATE_CONNECTED) {
                        needConnectA2dp = false;
                        ZLogger.d("auto connect a2dp when paired");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ZLogger.d("auto connect a2dp");
                                // Connects by address of mDevice as it is when the delayed task
                                // runs, not when the bond event arrived.
                                boolean isA2dpConnected = BluetoothProfileManager.getInstance().connectA2dpSource(mDevice.getAddress());
                                ZLogger.d("connectA2dpSource:" + isA2dpConnected);
                            }
                        }, 1000);
                    }
                }

            }
        }

    };

    /**
     * Keeps the application context so the manager holds no Activity. The shared Bluetooth helper
     * is initialized only if no instance exists yet, then this manager subscribes to its bond
     * events.
     */
    protected BaseBeeProManager(Context context) {
        mContext = context.getApplicationContext();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        loadFlag = LOAD_NA;
        mSyncLock = new Object();
        getDspConfig();

        if (RtkBluetoothManager.getInstance() == null) {
            RtkBluetoothManager.initial(context);
        }

        if (RtkBluetoothManager.getInstance() != null) {
            RtkBluetoothManager.getInstance().addManagerCallback(mBluetoothManagerCallback);
        }
    }

    /**
     * Updates mState only when it differs, but with notify set, listeners receive mState even if
     * unchanged; initialize relies on this to replay the current state to a new instance's
     * listeners.
     */
    protected void notifyStateChanged(int state, boolean notify) {
        if (state != mState) {
            ZLogger.d(String.format("state 0x%04X > 0x%04X", mState, state));
            mState = state;
        }
        if (notify) {

            if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
                for (BumblebeeCallback listener : mManagerCallbacks) {
                    listener.onStateChanged(mState);
                }
            } else {
                ZLogger.d("no callback registed");
            }
        }
    }

    /**
     * Creates the DSP config lazily on first access; the constructor calls it so the field is set
     * from the start.
     */
    public DspConfig getDspConfig() {
        if (mDspConfig == null) {
            mDspConfig = new DspConfig();
        }
        return mDspConfig;
    }

    /**
     * Static lazy default; initialize replaces it with the caller's params, and every module check
     * reads through this method.
     */
    public static BeeProParams getBeeProParams() {
        if (mBeeParams == null) {
            mBeeParams = new BeeProParams();
        }
        return mBeeParams;
    }

    /**
     * Returns false while a bind is still in progress. If the service is already bound, this
     * instance registers its callback with it and the current state is sent to listeners again
     * instead of binding. The TTS engine is set only when the bind request succeeded.
     */
    public boolean initialize(BeeProParams params) {
        // Pending loads are cleared and the new params handed to BumblebeeService.configure before
        // any bind is attempted.
        loadFlag = LOAD_NA;
        mBeeParams = params;
        BumblebeeService.configure(getBeeProParams());
        ZLogger.d("beeParams:" + getBeeProParams().toString());
        boolean result = true;

        // A second call while a bind is pending returns false without binding again, though the
        // params above have already been replaced.
        if (mState == STATE_INIT_BINDING_SERVICE) {
            ZLogger.w("STATE_INIT_BINDING_SERVICE ...");
            return false;
        }

        // Because mService is static, an instance created after another has bound finds it set and
        // only adds its own callback.
        if (mService == null) {
            notifyStateChanged(STATE_INIT_BINDING_SERVICE, true);
            //bind service
            result = doBind();
        } else {
            //already initial: this instance's callback joins the shared binding
            try {
                // Registered under the BumblebeeTool class name, the same key that doUnbind and
                // onServiceDisconnected pass to unregisterCallback.
                mService.registerCallback(BumblebeeTool.class.getName(), mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            notifyStateChanged(mState, true);
        }

        // A failed bind request leaves the TTS engine unset.
        if (result && getBeeProParams().isTtsModuleEnabled()) {
            ZLogger.d("initialize tts engine...");
            TtsManager.getInstance(mContext).setTtsEngine(getBeeProParams().getTtsEngine());
        }
        return result;
    }

    /**
     * disconnect and doUnbind both need mService and doUnbind sets it to null, so disconnect has
     * to run first. The sync thread is interrupted, the listeners dropped and the bond
     * subscription removed; the last state change is not broadcast because the listener list is
     * already gone.
     */
    public void destroy() {
        ZLogger.d("destroy...");
        disconnect(mConnectType);
        isNeedSyncLock = false;
        loadFlag = LOAD_NA;
        doUnbind();
        if (mSyncThread != null) {
            mSyncThread.interrupt();
            mSyncThread = null;
        }
        isSyncProcess = false;
        clearManagerCallback();
        if (RtkBluetoothManager.getInstance() != null) {
            RtkBluetoothManager.getInstance().removeManagerCallback(mBluetoothManagerCallback);
        }
        notifyStateChanged(STATE_INIT, false);
    }

    /**
     * Only adds bits, never clears any: the bits of each enabled module plus the version and
     * capability reads, which are always requested. Example: with only the EQ module on, 0x0008 |
     * 0x0010 | 0x4000 | 0x8000 gives 0xC018. Both EQ variants are set here; updateFlag keeps one
     * once the version is known.
     */
    private void resetLoadFlag() {
        if (getBeeProParams().isTtsModuleEnabled()) {
            loadFlag |= LOAD_TTS_CONNECTED;
            loadFlag |= LOAD_LANGUAGE;

        }

        if (getBeeProParams().isOtaModuleEnabled()) {
            loadFlag |= LOAD_LE_ADDR;
            loadFlag |= LOAD_OTA_DEVICE_INFO;
        }

        if (getBeeProParams().isEqModuleEnabled()) {
            loadFlag |= LOAD_READ_EQ_V0;
            loadFlag |= LOAD_READ_EQ_V1;
        }

        if (getBeeProParams().isFunctionModuleEnabled()) {
            loadFlag |= LOAD_LE_NAME;
            loadFlag |= LOAD_BREDR_NAME;
            loadFlag |= LOAD_STATUS_RWS_STATE;
            loadFlag |= LOAD_STATUS_BATTERY;
            loadFlag |= LOAD_CHANNEL;
            loadFlag |= LOAD_AUDIO_PASS_THROUGH;
            loadFlag |= LOAD_READ_VIBRATOR;
        }

        loadFlag |= LOAD_CMD_SET_VERSION;
        loadFlag |= LOAD_CAPABILITY;
        ZLogger.d(String.format("loadFlag=0x%04X", loadFlag));
    }

    /**
     * Called from the device-info report with index 0x0D. The sync loop handles the version bit
     * before any TTS or EQ bit, so a report arriving during that step reshapes the later steps.
     * Example: version 0x0102 clears LOAD_TTS_CONNECTED and, with EQ on, swaps bit 0x0008 for
     * 0x0010; version 0x00FF sets TTS when that module is on and keeps 0x0008 instead.
     */
    private void updateFlag(int cmdSetVersion) {
        if (cmdSetVersion < 0x100) {
            //old cmdSet version
            if (getBeeProParams().isTtsModuleEnabled()) {
                loadFlag |= LOAD_TTS_CONNECTED;
            }
            if (getBeeProParams().isEqModuleEnabled()) {
                loadFlag |= LOAD_READ_EQ_V0;
                loadFlag &= ~LOAD_READ_EQ_V1;
            }
        } else {
            //0x0100 or later
            loadFlag &= ~LOAD_TTS_CONNECTED;
            if (getBeeProParams().isEqModuleEnabled()) {
                loadFlag &= ~LOAD_READ_EQ_V0;
                loadFlag |= LOAD_READ_EQ_V1;
            }
        }
        ZLogger.d(String.format(Locale.US, "cmdSetVersion=0x%04X, loadFlag=0x%04X",
                cmdSetVersion, loadFlag));
    }

    /**
     * Same as syncData(flags) with its result dropped; this method is not synchronized, but the
     * one it calls is.
     */
    public void loadData(int flags) {
        syncData(flags);
    }

    public synchronized boolean loadData() {
        return syncData();
    }

    /**
     * Runs the sync with the bits already pending and nothing added.
     */
    public synchronized boolean syncData() {
        return syncData(loadFlag);
    }

    /**
     * Merges flags into loadFlag and returns true once a thread is running or has been started, so
     * true means queued, not finished. Without a service it returns false before merging anything.
     */
    public synchronized boolean syncData(int flags) {
        if (mService == null) {
            ZLogger.w("mService == null");
            return false;
        }
        loadFlag |= flags;
        ZLogger.v(String.format("loadFlag=0x%04X", loadFlag));

        // A running sync reads loadFlag again on every pass, so bits merged above are picked up
        // without a second thread.
        if (mState == STATE_DATA_SYNC_PROCESSING) {
            ZLogger.v("already STATE_DATA_SYNC_PROCESSING");
            return true;
        }

        ZLogger.d("isSyncProcess=" + isSyncProcess);
        if (!isSyncProcess) {
            try {
                if (mSyncThread == null) {
                    mSyncThread = new SyncThread();
                    mSyncThread.start();
                } else {
                    ZLogger.v("sync thread isAlive:" + mSyncThread.isAlive());

                    // A finished Thread cannot be started again; start throws, and the catch below
                    // replaces it with a fresh SyncThread.
                    if (!mSyncThread.isAlive()) {
                        ZLogger.d("restart sync thread when it's dead");
                        mSyncThread.start();
                    } else {
                        ZLogger.d("sync thread is already started");
                    }
                }
            } catch (Exception e) {
                ZLogger.e(e.toString());
                mSyncThread = new SyncThread();
                mSyncThread.start();
            }
        }
        return true;
    }

    /**
     * Handles one pending bit per pass in a fixed order: version, capability, OTA info, TTS,
     * BR/EDR name, RWS state, battery, LE address, EQ v0, EQ v1, language, LE name, channel,
     * pass-through, vibrator. Each step clears its bit before sending, so an unanswered or failed
     * step is not repeated in the same run.
     */
    private class SyncThread extends Thread {
        @Override
        public void run() {
            // Broadcasting STATE_DATA_SYNC_PROCESSING makes later syncData calls return early and
            // leave their bits for this run.
            notifyStateChanged(STATE_DATA_SYNC_PROCESSING, true);
            isSyncProcess = true;
            // interrupted() also clears the interrupt flag; destroy stops the loop this way
            // between steps.
            while (!Thread.interrupted()) {
                // The link is checked before every step, so a disconnect ends the run with
                // isSyncProcess cleared and without the prepared state.
                if (!innerCheck()) {
                    isSyncProcess = false;
                    return;
                }
                //start sync data; any failed request stops the sync
                if ((loadFlag & LOAD_CMD_SET_VERSION) == LOAD_CMD_SET_VERSION) {
                    loadFlag &= ~LOAD_CMD_SET_VERSION;
                    ZLogger.d(String.format(">> LOAD_CMD_SET_VERSION,loadFlag=0x%04X", loadFlag));
                    // Armed before the request goes out so a reply that races ahead of waitSyncAck
                    // still clears it and the wait is skipped.
                    isNeedSyncLock = true;
                    BeeError error = reqCmdSetVersion();
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_CAPABILITY) == LOAD_CAPABILITY) {
                    loadFlag &= ~LOAD_CAPABILITY;
                    ZLogger.d(String.format(">> LOAD_CAPABILITY,loadFlag=0x%04X", loadFlag));
                    isNeedSyncLock = true;
                    BeeError error = reqCapability();
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_OTA_DEVICE_INFO) == LOAD_OTA_DEVICE_INFO) {
                    loadFlag &= ~LOAD_OTA_DEVICE_INFO;
                    ZLogger.d(String.format(">> LOAD_OTA_DEVICE_INFO,loadFlag=0x%04X", loadFlag));
                    isNeedSyncLock = true;
                    BeeError error = getOtaDeviceInfo();
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_TTS_CONNECTED) == LOAD_TTS_CONNECTED) {
                    loadFlag &= ~LOAD_TTS_CONNECTED;
                    ZLogger.d(String.format(">> LOAD_TTS_CONNECTED,loadFlag=0x%04X", loadFlag));
                    isNeedSyncLock = true;
                    BeeError error = setTtsConnected();
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_BREDR_NAME) == LOAD_BREDR_NAME) {
                    loadFlag &= ~LOAD_BREDR_NAME;
                    isNeedSyncLock = true;

                    ZLogger.d(String.format(">> LOAD_BREDR_NAME,loadFlag=0x%04X", loadFlag));
                    // Name type 1 is what this step sends for the BR/EDR name; the LE name step
                    // sends 0.
                    BeeError error = reqDeviceName((byte) 1);
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_STATUS_RWS_STATE) == LOAD_STATUS_RWS_STATE) {
                    loadFlag &= ~LOAD_STATUS_RWS_STATE;
                    ZLogger.d(String.format(">> LOAD_STATUS_RWS_STATE,loadFlag=0x%04X", loadFlag));
                    isNeedSyncLock = true;
                    // Status selectors used by the load steps: 0 for RWS state, 2 for battery, 1
                    // for channel, 3 for audio pass-through.
                    BeeError error = getStatus((byte) 0);
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_STATUS_BATTERY) == LOAD_STATUS_BATTERY) {
                    loadFlag &= ~LOAD_STATUS_BATTERY;
                    ZLogger.d(String.format(">> LOAD_STATUS_BATTERY,loadFlag=0x%04X", loadFlag));
                    isNeedSyncLock = true;
                    BeeError error = getStatus((byte) 2);
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_LE_ADDR) == LOAD_LE_ADDR) {
                    loadFlag &= ~LOAD_LE_ADDR;
                    ZLogger.d(String.format(">> LOAD_LE_ADDR,loadFlag=0x%04X", loadFlag));
                    isNeedSyncLock = true;
                    // Reads the address the service already holds in DeviceInfo; when it is
                    // present no request is sent and nothing is waited for.
                    String leAddr = getDeviceLeAddr();

                    if (!TextUtils.isEmpty(leAddr)) {
                        ZLogger.v("leAddr: " + leAddr);
                    } else {
                        BeeError error = getLeAddr();
                        if (error.code == 0) {
                            waitSyncAck();
                        } else {
                            ZLogger.w(error.message);
                            break;
                        }
                    }
                } else if ((loadFlag & LOAD_READ_EQ_V0) == LOAD_READ_EQ_V0) {
                    loadFlag &= ~LOAD_READ_EQ_V0;
                    ZLogger.d(String.format(">> LOAD_GET_AUDIO_EQ,loadFlag=0x%04X", loadFlag));
                    isNeedSyncLock = true;
                    // The v0 EQ step is two requests, the EQ data and then the setting index, each
                    // waited for in turn; a failure to send either one stops the sync.
                    BeeError error = getDspAudioEQ();
                    if (error.code == 0) {
                        waitSyncAck();

                        ZLogger.d(">> LOAD_GET_AUDIO_EQ_INDEX");
                        isNeedSyncLock = true;
                        error = getAudioEqSettingIndex();
                        if (error.code == 0) {
                            waitSyncAck();
                        } else {
                            ZLogger.w(error.message);
                            break;
                        }
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_READ_EQ_V1) == LOAD_READ_EQ_V1) {
                    // The v1 EQ step queries the state, the entry count and the current index,
                    // then reads one parameter per entry. The count is read back from DeviceInfo
                    // after its reply, so a count of 0 skips the per-entry reads.
                    loadFlag &= ~LOAD_READ_EQ_V1;
                    ZLogger.d(String.format(">> V1_QUERY_EQ_STATE,loadFlag=0x%04X", loadFlag));
                    isNeedSyncLock = true;
                    BeeError error = queryEqState();
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                    ZLogger.d(">> V1_QUERY_EQ_ENTRY_NUMBER");
                    isNeedSyncLock = true;
                    error = queryEqEntryNumber();
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }

                    ZLogger.d(">> V1_CMD_AUDIO_EQ_PARAM_GET");
                    isNeedSyncLock = true;
                    error = getEqIndex();
                    if (error.code == 0) {
                        waitSyncAck();
                        byte eqEntryNumber = getDeviceInfo().getEqEntryNumber();
                        ZLogger.v("eqEntryNumber=" + eqEntryNumber);
                        if (eqEntryNumber > 0) {
                            for (int i = 0; i < eqEntryNumber; i++) {
                                ZLogger.d(">> V1_GET_EQ_INDEX_PARAMETER:" + i);
                                isNeedSyncLock = true;
                                error = getEqIndexParameter((byte) i);
                                if (error.code == 0) {
                                    waitSyncAck();
                                } else {
                                    ZLogger.w(error.message);
                                    // This break leaves only the per-entry for loop; the outer
                                    // while goes on with the next pending bit.
                                    break;
                                }
                            }
                        }
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_LANGUAGE) == LOAD_LANGUAGE) {
                    loadFlag &= ~LOAD_LANGUAGE;
                    ZLogger.d(String.format(">> LOAD_LANGUAGE,loadFlag=0x%04X", loadFlag));
                    isNeedSyncLock = true;
                    BeeError error = getLanguage();
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_LE_NAME) == LOAD_LE_NAME) {
                    loadFlag &= ~LOAD_LE_NAME;
                    isNeedSyncLock = true;

                    ZLogger.d(String.format(">> LOAD_LE_NAME,loadFlag=0x%04X", loadFlag));
                    BeeError error = reqDeviceName((byte) 0);
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_CHANNEL) == LOAD_CHANNEL) {
                    loadFlag &= ~LOAD_CHANNEL;
                    isNeedSyncLock = true;

                    ZLogger.d(String.format(">> LOAD_CHANNEL,loadFlag=0x%04X", loadFlag));
                    BeeError error = getStatus((byte) 1);
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_AUDIO_PASS_THROUGH) == LOAD_AUDIO_PASS_THROUGH) {
                    loadFlag &= ~LOAD_AUDIO_PASS_THROUGH;
                    isNeedSyncLock = true;

                    ZLogger.d(String.format(">> LOAD_AUDIO_PASS_THROUGH,loadFlag=0x%04X", loadFlag));
                    BeeError error = getStatus((byte) 3);
                    if (error.code == 0) {
                        waitSyncAck();
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }
                } else if ((loadFlag & LOAD_READ_VIBRATOR) == LOAD_READ_VIBRATOR) {
                    loadFlag &= ~LOAD_READ_VIBRATOR;
                    ZLogger.d(String.format(">> LOAD_STATUS_VIBRATOR,loadFlag=0x%04X", loadFlag));
                    isNeedSyncLock = true;
                    // The vibrator step reads the status first and the mode parameters second,
                    // waiting for each; a failure to send either stops the sync.
                    BeeError error = getVibratorStatus();
                    if (error.code == 0) {
                        waitSyncAck();

                        ZLogger.d(">> LOAD_GET_VIBRATOR_PARAMS");
                        isNeedSyncLock = true;
                        error = getVibratorModeParameters();
                        if (error.code == 0) {
                            waitSyncAck();
                        } else {
                            ZLogger.w(error.message);
                            break;
                        }
                    } else {
                        ZLogger.w(error.message);
                        break;
                    }

                } else {
                    // An empty mask is the normal end of a run.
                    ZLogger.d(String.format(">> no more data to sync,loadFlag=0x%04X", loadFlag));
                    break;
                }
            }
            // Reached after the last bit or after a failed send breaks the loop; either way
            // listeners receive STATE_DATA_PREPARED. A disconnect returns earlier through
            // innerCheck and skips this.
            isSyncProcess = false;
            notifyStateChanged(STATE_DATA_PREPARED, true);
            ZLogger.v(true, getDeviceInfo().toString());
        }

        /**
         * Sets STATE_DEVICE_DISCONNECTED without notifying listeners; they hear of the disconnect
         * through onConnectionStateChanged instead.
         */
        private boolean innerCheck() {
            if (!isConnected(mConnectType)) {
                notifyStateChanged(STATE_DEVICE_DISCONNECTED, false);
                ZLogger.d("sync interrupted, because of connection disconnected");
                return false;
            }
            return true;
        }
    }


    /**
     * In this class no request is sent and success is returned; the dsp-status report calls it
     * when the status equals 4.
     */
    public BeeError syncAudioEq() {
        return new BeeError(0);
    }

    /**
     * Pattern shared by the request methods below: code 16 when no service is bound (logged
     * elsewhere as ERR_SERVICE_NOT_INITIALIZED), code 1 with the exception message when the remote
     * call throws, otherwise the service's own code. The sync loop treats code 0 as sent and then
     * waits.
     */
    public BeeError queryEqState() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.readReq(mConnectType, ConstantParam.READ_REQ_DSP_EQ_STATE);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }


    /**
     * Its reply fills the entry count that the v1 EQ step reads back from DeviceInfo.
     */
    public BeeError queryEqEntryNumber() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.readReq(mConnectType, ConstantParam.READ_REQ_DSP_EQ_ENTRY_NUMBER);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError getEqIndex() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.readReq(mConnectType, ConstantParam.READ_REQ_DSP_EQ_ENTRY_INDEX);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }


    public BeeError enableEq() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_ENABLE_DSP_EQ);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError disableEq() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_DISABLE_DSP_EQ);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /**
     * The index is passed through without any range check here.
     */
    public BeeError setEqIndex(byte index) {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.setEqIndex(mConnectType, index);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError getEqIndexParameter(byte paramIndex) {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.getEqIndexParameter(mConnectType, paramIndex);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError setAudioEqSettingIndex(int settingIndex) {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.setAudioEqSettingIndex(mConnectType, settingIndex);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /**
     * The data array is forwarded as given, with no length check here.
     */
    public BeeError setEqIndexParameter(byte paramIndex, byte[] data) {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.setEqIndexParameter(mConnectType, paramIndex, data);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /*************************  start BumblebeeService***************************************************/
    public void startService() {
        // Starts without checking whether the service is already running.
        startService(true);
    }

    /**
     * With newProcess false, the start is skipped when a running service with this class name is
     * found; with true, startForegroundService is always called. Start failures are logged and
     * swallowed.
     */
    public void startService(boolean newProcess) {
        if (!newProcess) {
            if (isServiceRunning(mContext, "com.realsil.sdk.bbpro.BumblebeeService")) {
                ZLogger.v(String.format("%s is alredy running", "com.realsil.sdk.bbpro.BumblebeeService"));
                return;
            }
        }

        try {
            ZLogger.d("startForegroundService:" + "com.realsil.sdk.bbpro.BumblebeeService");
            //use startForegroundService to start service even when the APP is in background
            Intent intent = new Intent(mContext, BumblebeeService.class);
            ContextCompat.startForegroundService(mContext, intent);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }


    /**
     * Compares full process names, keeps scanning after a match, and returns false when the system
     * service or the process list is missing.
     */
    private boolean isProcessRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                am.getRunningAppProcesses();
        if (appProcesses != null && appProcesses.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
                ZLogger.v("processName=" + info.processName);
                if (info.processName.equals(className)) {
                    isRunning = true;
                }
            }
        } else {
            ZLogger.d("no RunningAppProcessInfo exist");
        }
        return isRunning;
    }

    /**
     * Looks at no more than 100 running services and returns on the first class-name match.
     */
    private boolean isServiceRunning(Context mContext, String className) {
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>)
                activityManager.getRunningServices(100);

        if (serviceList != null && serviceList.size() > 0) {

            for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
                if (runningServiceInfo.service.getClassName().equals(className)) {
                    ZLogger.d(D, "runningServiceInfo.service.getClassName()=" + runningServiceInfo.service.getClassName());
                    return true;
                }
            }
        } else {
            ZLogger.d("no RunningServiceInfo exist");
        }

        return false;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the intent action is the
     * IBumblebee interface name. bindService's result is returned, and initialize passes it back
     * to its caller.
     */
    private boolean doBind() {
        ZLogger.v(D, "doBind");
        Intent intent = new Intent(mContext, BumblebeeService.class);
        intent.setAction(IBumblebee.class.getName());
        return mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ZLogger.d(D, "onServiceConnected：" + name.getPackageName());

            // Stored into the static field, so every instance sees the new binder.
            mService = IBumblebee.Stub.asInterface(service);
            if (mService != null) {

                try {
                    mService.registerCallback(BumblebeeTool.class.getName(), mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // The state is broadcast before onServiceConnectionStateChanged(true), so listeners
            // see STATE_SERVICE_CONNECTED first.
            notifyStateChanged(STATE_SERVICE_CONNECTED, true);

            if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
                for (BumblebeeCallback listener : mManagerCallbacks) {
                    listener.onServiceConnectionStateChanged(true, null);
                }
            } else {
                ZLogger.d("no callback registed");
            }

            // If BR/EDR is already connected when binding completes, the connection state is
            // replayed through notifyConnectionStateChanged, which rebuilds the load mask and may
            // start a sync.
            if (isConnected(ConstantParam.TYPE_BR_EDR)) {
                int connectState = getConnState();
                notifyConnectionStateChanged(getCurDevice(), mConnectType,
                        connectState);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ZLogger.d(D, "onServiceDisconnected：" + name.getPackageName());

            // The service is already gone at this point, so unregistering may throw; the exception
            // is ignored.
            try {
                if (mService != null) {
                    mService.unregisterCallback(BumblebeeTool.class.getName(), mCallback);
                }
            } catch (RemoteException e1) {
            }

            mService = null;
            notifyStateChanged(STATE_INIT, true);

            if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
                for (BumblebeeCallback listener : mManagerCallbacks) {
                    listener.onServiceConnectionStateChanged(false, null);
                }
            } else {
                ZLogger.d("no callback registed");
            }
            ZLogger.d("restart BumblebeeService...");

            // Rebinds at once without touching mState; the next onServiceConnected moves it back
            // to STATE_SERVICE_CONNECTED.
            doBind();
        }
    };

    /**
     * Synchronized on the connection object, so a second teardown finds mService already null and
     * does nothing. mService is cleared before unbindService, and an exception from either step is
     * only logged.
     */
    private void doUnbind() {
        synchronized (mServiceConnection) {
            if (mService != null) {
                try {
                    ZLogger.d(D, "doUnbind");
                    mService.unregisterCallback(BumblebeeTool.class.getName(), mCallback);
                    mService = null;
                    mContext.unbindService(mServiceConnection);
                } catch (Exception re) {
                    ZLogger.e(D, "Unable to unbind BumblebeeService " + re.toString());
                }
            }
        }
    }

    /**
     * Service reports arrive here; the handlers that answer a sync request call notifySyncAck to
     * release the waiting SyncThread.
     */
    private IBumblebeeCallback.Stub mCallback = new IBumblebeeCallback.Stub() {

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int transport_type, int connectState) throws RemoteException {
            // Device and transport are stored before listeners are told, so requests they issue
            // use the new transport.
            mDevice = device;
            mConnectType = transport_type;

            notifyConnectionStateChanged(device, transport_type, connectState);
        }

        @Override
        public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) throws RemoteException {
            // The reported EQ is saved as the default in preferences, as hex text, before the sync
            // wait is released.
            SettingsPref.getInstance().setDefaultDspSampleRate(eqSampleRate);
            String eqDataStr = DataConverter.bytes2Hex(eqData);
            ZLogger.v(D, "save default audioEqData:" + eqDataStr);
            SettingsPref.getInstance().setDefaultDspEqData(eqDataStr);
            notifySyncAck();
        }

        @Override
        public void onMotorStatusReport(boolean isEnabled) throws RemoteException {
            // The flag is saved in preferences before listeners hear of it, then the wait for the
            // vibrator status read is released.
            SettingsPref.getInstance().setVibratorEnabled(isEnabled);
            if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
                ZLogger.v(D, "onMotorStatusReport:" + isEnabled);
                for (BumblebeeCallback listener : mManagerCallbacks) {
                    listener.onMotorStatusReport(isEnabled);
                }
            } else {
                ZLogger.w("no callback registed");
            }
            notifySyncAck();
        }

        @Override
        public void onMotorVibrationStatusReport(boolean isVibrating) throws RemoteException {
            // Never calls notifySyncAck, so this report cannot end a sync wait.
            if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
                ZLogger.v(D, "onMotorVibrationStatusReport:" + isVibrating);
                for (BumblebeeCallback listener : mManagerCallbacks) {
                    listener.onMotorVibrationStatusReport(isVibrating);
                }
            } else {
                ZLogger.w("no callback registed");
            }
        }

        @Override
        public void onMotoModeParametersReport(int onTime, int offTime, int count) throws RemoteException {
            // The three values are saved in preferences before listeners are told, then the wait
            // for the mode-parameter read is released.
            SettingsPref.getInstance().setMotoVibratorModeOnTime(onTime);
            SettingsPref.getInstance().setMotoVibratorModeOffTime(offTime);
            SettingsPref.getInstance().setMotoVibratorModeOnCount(count);

            if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
                ZLogger.v(D, "onMotoModeParametersReport, onTime=" + onTime);
                for (BumblebeeCallback listener : mManagerCallbacks) {
                    listener.onMotoModeParametersReport(onTime, offTime, count);
                }
            } else {
                ZLogger.w("no callback registed");
            }

            notifySyncAck();
        }

        @Override
        public void onToneAndTalkKeyEventReport(int keyevent) throws RemoteException {
            if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
                ZLogger.v(D, "onToneAndTalkKeyEventReport, keyevent=" + keyevent);
                for (BumblebeeCallback listener : mManagerCallbacks) {
                    listener.onToneAndTalkKeyEventReport(keyevent);
                }
            } else {
                ZLogger.w("no callback registed");
            }
        }

        @Override
        public void onAckReceived(int cmdID, byte status) throws RemoteException {

            // Internal handling by command id runs first; afterwards every ack is forwarded to
            // listeners whatever its id or status.
            switch (cmdID) {
                case 0x0004:
                    ZLogger.d("CMD_MMI");
                    break;
                case 0x000B:
                    // This id always releases the sync wait, whatever its status.
                    notifySyncAck();
                    break;
                case 0x0016:
                    // A successful ack for this id triggers a fresh language read, whose reply
                    // arrives through onDeviceInfoChanged.
                    if (status == 0) {
                        getLanguage();
                    }
                    break;
                case 0x0017:
                    // For this and the similar ids below, a nonzero status is logged as not
                    // supported and releases the wait right away; with status 0 the release is
                    // left to the report that answers the request.
                    if (status != 0) {
                        ZLogger.d("CMD_GET_CFG_SETTINGS not supported");
                        notifySyncAck();
                    }
                    break;
                case 0x0018:
                    if (status != 0) {
                        ZLogger.d("CMD_GET_STATUS not supported");
                        notifySyncAck();
                    }
                    break;
                case 0x0105:
                    if (status != 0) {
                        ZLogger.d("CMD_GET_LE_ADDR not supported");
                        notifySyncAck();
                    }
                    break;
                case 0x0204:
                    // set dsp audio eq: send the second pending part after the first one is acked
                    if (status == 0) {
                        // Example: both parts pending and a success ack: part one is dropped and
                        // part two sent with eqSampleRate 4; its own success ack then reaches the
                        // else-if and clears it. If sending part two fails locally, it is dropped
                        // at once.
                        if (pendingEqData1 != null) {
                            pendingEqData1 = null;
                            if (pendingEqData2 != null) {
                                BeeError error = setDspAudioEQ((byte) 4, pendingEqData2);
                                if (error.code != 0) {
                                    pendingEqData2 = null;
                                }
                            }
                        } else if (pendingEqData2 != null) {
                            pendingEqData2 = null;
                        }
                    } else {
                        pendingEqData1 = null;
                        pendingEqData2 = null;
                    }
                    break;
                case 0x0205:
                    if (status != 0) {
                        ZLogger.d("CMD_DSP_GET_AUDIO_EQ not supported");
                        notifySyncAck();
                    }
                    break;
                case 0x0206:
                    // Any ack for this id, success or not, clears the stored current EQ data.
                    SettingsPref.getInstance().setCurrentDspEqData(null);
                    break;
                case 0x0207:
                    if (status != 0) {
                        ZLogger.d("CMD_DSP_GET_AUDIO_EQ_SETTING_IDX not supported");
                        notifySyncAck();
                    }
                    break;
                case 0x0600:
                    // Releases the wait only when the function indicator lacks the OTA bit 0x02.
                    if (!isOtaSupported()) {
                        notifySyncAck();
                    }
                    break;
                case 0x0B00:
                case 0x0B01:
                case 0x0B02:
                    // After a successful ack for these ids, the vibrator status is read again and
                    // arrives through onMotorStatusReport.
                    if (status == 0) {
                        getVibratorStatus();
                    }
                    break;
                case 0x0B04:
                    // After a successful ack, the mode parameters are read again and arrive
                    // through onMotoModeParametersReport.
                    if (status == 0) {
                        getVibratorModeParameters();
                    }
                    break;
                case 0x0B03:
                case 0x0B07:
                    // Released here only when the vibrator bit 0x04 is absent from the function
                    // indicator.
                    if (!isVibratorSupported()) {
                        notifySyncAck();
                    }
                    break;
                default:
                    break;
            }

            if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
                ZLogger.v(D, String.format("onAckReceived: 0x%04X", cmdID));
                for (BumblebeeCallback listener : mManagerCallbacks) {
                    listener.onAckReceived(cmdID, status);
                }
            } else {
                ZLogger.w("no callback registed");
            }
        }

        @Override
        public void onEventReported(int eventId, byte[] params) throws RemoteException {
            // Only logged; an event never releases a sync wait.
            ZLogger.v(D, String.format("onEventReported: 0x%04X", eventId));
        }

        @Override
        public void onReportOtaDeviceInfo(byte[] data) throws RemoteException {
            // The data is not used here; the report only releases the OTA info step.
            ZLogger.v(D, String.format("onReportOtaDeviceInfo"));
            notifySyncAck();
        }

        @Override
        public void onDeviceInfoChanged(DeviceInfo deviceInfo, int index) throws RemoteException {
            // Most indices release the sync wait; an index not listed falls to default and leaves
            // it armed, so a step waiting on it runs to the timeout. Listeners receive every
            // report after the switch.
            switch (index) {
                case 0x01:
                    // language
                    SettingsPref.getInstance().setCurrentLanuage(deviceInfo.getAppCurrentLanguage());
                    SettingsPref.getInstance().setSupportedLanuage(deviceInfo.getDspSupportedLanguage());
                    // Clearing the bit here drops a pending language step whenever a language
                    // report arrives, for example after the ack-driven read.
                    loadFlag &= ~LOAD_LANGUAGE;
                    ZLogger.d(String.format(">> INDICATOR_LANGUAGE,loadFlag=0x%04X", loadFlag));
                    notifySyncAck();
                    break;
                case 0x02:
                case 0x03:
                    notifySyncAck();
                    break;
                case 0x04:
                    // le address
                    loadFlag &= ~LOAD_LE_ADDR;
                    ZLogger.d(String.format(">> INDICATOR_ADDR_LE,loadFlag=0x%04X", loadFlag));
                    notifySyncAck();
                    break;
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x0E:
                    notifySyncAck();
                    break;
                case 0x0A:
                    // dsp status
                    if (4 == deviceInfo.getDspStatus()) {
                        ZLogger.d("DSP_STATUS_ACTION_A2DP_DECODE");
                        syncAudioEq();
                    }
                    notifySyncAck();
                    break;
                case 0x0C:
                    // eq index
                    SettingsPref.getInstance().setCurrentEqIndex(deviceInfo.getCurrentEqIndex());
                    SettingsPref.getInstance().setSupportedEqIndex(deviceInfo.getSupportedEqIndex());
                    notifySyncAck();
                    break;
                case 0x0D:
                    // cmd set version
                    updateFlag(deviceInfo.getCmdSetVersion());
                    notifySyncAck();
                    break;
                case 0x0F:
                    notifySyncAck();
                    break;
                default:
                    //do nothing
                    break;
            }

            if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
                for (BumblebeeCallback listener : mManagerCallbacks) {
                    listener.onDeviceInfoChanged(deviceInfo, index);
                }
            } else {
                ZLogger.w("no callback registed");
            }
        }
    };

    /**
     * Reports whether a binder is held, not whether the service process is alive.
     */
    public boolean isServiceRunning() {
        return mService != null;
    }

    /**
     * False when no service is bound or when the remote call throws.
     */
    public boolean isConnected(int transport_type) {
        boolean isConnected = false;
        try {
            if (mService != null) {
                isConnected = mService.isConnected(transport_type);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isConnected;
    }

    /**
     * Already connected: listeners get state 512, the value notifyConnectionStateChanged treats as
     * connected, but none of its internal handling runs, so no mask rebuild and no sync; code 0 is
     * returned.
     */
    public BeeError connect(int transport_type, BluetoothDevice device) {
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }
        if (isConnected(transport_type)) {
            ZLogger.d("already connected");

            if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
                int state = 512;
                for (BumblebeeCallback listener : mManagerCallbacks) {
                    listener.onConnectionStateChanged(device, transport_type, state);
                }
            } else {
                ZLogger.d("no callback registed");
            }
            return new BeeError(0);
        }

        try {
            int error = mService.startConnect(device, transport_type);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /**
     * The service's result is not checked; any call that does not throw returns code 0.
     */
    public BeeError disconnect(int transport_type) {
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            mService.disconnect(transport_type);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(0);
    }

    /**
     * Refreshes mDevice from the service; a remote failure keeps the previous value, and with no
     * service it is set to null.
     */
    public BluetoothDevice getCurDevice() {
        if (mService != null) {
            try {
                mDevice = mService.getRemoteDevice();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            mDevice = null;
        }

        return mDevice;
    }

    /**
     * Same refresh rule as getCurDevice, with 0 when no service is bound.
     */
    public int getConnState() {
        if (mService != null) {
            try {
                mConnState = mService.getConnectState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            mConnState = 0;
        }

        return mConnState;
    }

    /**
     * Never returns null: a newly constructed DeviceInfo is returned when no service is bound or
     * the call throws, so the getters below then return that object's values.
     */
    public DeviceInfo getDeviceInfo() {
        if (mService != null) {

            try {
                return mService.getDeviceInfo(mConnectType);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new DeviceInfo();
    }

    public byte getMfbStatus() {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo != null) {
            return deviceInfo.getMfbStatus();
        }
        return 0x00;
    }

    public byte getRwsChannel() {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo != null) {
            return deviceInfo.getRwsChannel();
        }
        return 0x00;
    }

    public String getDeviceName() {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo != null) {
            return deviceInfo.getBrEdrName();
        }
        return null;
    }

    public String getDeviceLeName() {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo != null) {
            return deviceInfo.getLeName();
        }
        return null;
    }

    public String getDeviceLeAddr() {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo != null) {
            return deviceInfo.getLeAddr();
        }
        return null;
    }

    public byte getRwsState() {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo != null) {
            return deviceInfo.getRwsState();
        }
        return 0x00;
    }

    public int getPrimaryBatStatus() {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo != null) {
            return deviceInfo.getPrimaryBatStatus();
        }
        return 0x00;
    }

    public int getSecondaryBatStatus() {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo != null) {
            return deviceInfo.getSecondaryBatStatus();
        }
        return 0x00;
    }

    public byte getAudioPassthroughStatus() {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo != null) {
            return deviceInfo.getAudioPassthroughStatus();
        }
        return 0x00;
    }

    /**
     * Read by the connect path to decide whether to start a sync; false when unbound or when the
     * call throws.
     */
    public boolean isConnectionStateChanged() {
        try {
            if (mService != null) {
                return mService.isConnectionStateChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The eqData array goes to the service unchanged; the ack handler for id 0x0204 calls this to
     * send the second part of a split write.
     */
    public BeeError setDspAudioEQ(byte eqSampleRate, byte[] eqData) {
        int error;
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            error = mService.setDspAudioEQ(mConnectType, eqSampleRate, eqData);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }


    public BeeError getDspAudioEQ() {
        int error;
        if (mService == null) {
            return new BeeError(16);
        }
        try {
            error = mService.readReq(mConnectType, ConstantParam.READ_REQ_DSP_AUDIO_EQ_GET);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    public BeeError clearDspAudioEQ() {
        int error;
        if (mService == null) {
            return new BeeError(16);
        }

        ZLogger.d("clearDspAudioEQ");
        try {
            error = mService.writeCmd(mConnectType,
                    ConstantParam.WRITE_CMD_DSP_AUDIO_EQ_CLEAR);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    public BeeError changeDeviceName(byte type, String name) {
        int error;
        if (mService == null) {
            return new BeeError(16);
        }
        try {
            error = mService.changeDeviceName(mConnectType, type, name);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    public BeeError setLanguage(byte language) {
        int error;
        if (mService == null) {
            return new BeeError(16);
        }
        try {
            error = mService.setLanguage(mConnectType, language);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    /**
     * Used by the sync loop's TTS step, which waits for its reply.
     */
    protected BeeError setTtsConnected() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_TTS_CONNECTED);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /**
     * Also sent from the ack handler after a successful ack with id 0x0016.
     */
    public BeeError getLanguage() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.readReq(mConnectType, ConstantParam.READ_REQ_TTS_LANGUAGE);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /**
     * Waits only while isNeedSyncLock is true and for at most SYNC_LOCK_WAIT_TIME; it returns on
     * notify, timeout or interrupt, and the caller cannot tell which. An interrupt is printed and
     * swallowed.
     */
    protected void waitSyncAck() {
        synchronized (mSyncLock) {
            if (isNeedSyncLock) {
                try {
                    mSyncLock.wait(SYNC_LOCK_WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The flag is cleared under the lock before notifying, so a waitSyncAck that has not started
     * yet skips its wait.
     */
    protected void notifySyncAck() {
        synchronized (mSyncLock) {
            isNeedSyncLock = false;
            mSyncLock.notifyAll();
        }
    }

    public BeeError reqCmdSetVersion() {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.readReq(mConnectType, ConstantParam.READ_REQ_CMD_SET_VERSION);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    public BeeError reqCapability() {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.readReq(mConnectType, ConstantParam.READ_REQ_CAPABILITY);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    /**
     * Same as reqDeviceName; the sync loop uses type 1 for the BR/EDR name and 0 for the LE name.
     */
    public BeeError getName(byte type) {

        return reqDeviceName(type);
    }

    public BeeError reqDeviceName(byte type) {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.getName(mConnectType, type);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    public BeeError getLeAddr() {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.readReq(mConnectType, ConstantParam.READ_REQ_LE_ADDR);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    public BeeError triggerBleAdvertising() {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_APP_MMI_ENTER_ADVERTISING_MODE);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    public BeeError toggleDspPassthrough() {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_DSP_TOGGLE_AUDIO_PASS_THROUGH);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    public BeeError changeRwsChannelSetting() {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_DSP_SWITCH_RWS_CHANNEL);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    public BeeError setVolumeUp() {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_AU_MMI_VOL_UP);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);

    }

    public BeeError setVolumeDown() {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_AU_MMI_VOL_DOWN);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);

    }

    /**
     * The key event is passed through unchanged with the current transport.
     */
    public BeeError sendATone(int keyevent) {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.sendATone(mConnectType, keyevent);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);

    }

    public BeeError getDspParams() {
        int error;
        if (mService == null) {
            ZLogger.w("ERR_SERVICE_NOT_INITIALIZED");
            return new BeeError(16);
        }

        try {
            error = mService.readReq(mConnectType, ConstantParam.READ_REQ_V0_DSP_PARAMS);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
        return new BeeError(error);
    }

    /**
     * The selector byte is passed as given; the sync loop uses 0 to 3 for its four status steps.
     */
    public BeeError getStatus(byte statusByte) {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.getStatus(mConnectType, statusByte);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError setTtsLanguage(byte language) {
        if (mService == null) {
            return new BeeError(16);
        }
        try {
            int error = mService.setTtsLanguage(mConnectType, language);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /**
     * Bit 0x01 of the function indicator. Example: an indicator of 0x06 gives false here, while
     * isOtaSupported and isVibratorSupported both give true.
     */
    public boolean isEqIndexSupported() {
        if (mService == null) {
            return false;
        }
        try {
            int dspFunc = mService.getFuncationIndicator(mConnectType);
            return (dspFunc & 0x01) == 0x01;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isEqSettingsEnabled() {
        if (mService == null) {
            return false;
        }

        try {
            return mService.isEqSettingsEnabled();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public BeeError getAudioEqSettingIndex() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.readReq(mConnectType, ConstantParam.READ_REQ_DSP_GET_AUDIO_EQ_SETTING_IDX);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError getOtaDeviceInfo() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.readReq(mConnectType, ConstantParam.READ_REQ_OTA_GET_DEVICE_INFO);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /**
     * Raw indicator for any transport; 0 when unbound or on failure, which every bit test reads as
     * no features.
     */
    public int getFuncationIndicator(int transportType) {
        if (mService == null) {
            return 0x00;
        }

        try {
            return mService.getFuncationIndicator(transportType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0x00;
    }

    /**
     * Bit 0x02; the ack handler uses it to release the OTA wait on devices without that bit.
     */
    public boolean isOtaSupported() {
        if (mService == null) {
            return false;
        }
        try {
            int dspFunc = mService.getFuncationIndicator(mConnectType);
            return (dspFunc & 0x02) == 0x02;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Bit 0x04; also checked by the ack handler for ids 0x0B03 and 0x0B07.
     */
    public boolean isVibratorSupported() {
        if (mService == null) {
            return false;
        }
        try {
            int dspFunc = mService.getFuncationIndicator(mConnectType);
            return (dspFunc & 0x04) == 0x04;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public BeeError getVibratorStatus() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.readReq(mConnectType, ConstantParam.READ_REQ_MOTOR_GET_STATUS);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError setVibratorEnable() {
        if (mService == null) {
            return new BeeError(16);
        }
        try {
            int error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_MOTOR_SET_ENABLE);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError setVibratorDisable() {
        if (mService == null) {
            return new BeeError(16);
        }
        try {
            int error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_MOTOR_SET_DISENABLE);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError toggleVibratorAndVp() {
        if (mService == null) {
            return new BeeError(16);
        }
        try {
            int error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_MOTOR_TOGGLE);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /**
     * The three timing values go to the service unchanged, with no range check here.
     */
    public BeeError setVibratorMode(int onTime, int offTime, int count) {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.setVibratorMode(mConnectType, onTime, offTime, count);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError stopVibration() {
        if (mService == null) {
            return new BeeError(16);
        }
        try {
            int error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_MOTOR_STOP_VIBRATION);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError checkVibration() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.writeCmd(mConnectType, ConstantParam.WRITE_CMD_MOTOR_CHECK_VIBRATION);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError getVibratorModeParameters() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.readReq(mConnectType, ConstantParam.READ_REQ_VIBRATOR_MODE_PARAMETERS);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError setMfb(byte value) {
        if (mService == null) {
            return new BeeError(16);
        }
        try {
            int error = mService.setMfb(mConnectType, value);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    public BeeError getMfbSettings() {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.readReq(mConnectType, ConstantParam.READ_REQ_TONE_AND_TALK_GET_MFB_SETTING);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /**
     * Raw bytes are forwarded with the current transport; nothing is framed or checked here.
     */
    public BeeError sendUserCommand(byte[] data) {
        if (mService == null) {
            return new BeeError(16);
        }

        try {
            int error = mService.sendUserCommand(mConnectType, data);
            return new BeeError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            return new BeeError(1, e.getMessage());
        }
    }

    /*************************  end BumblebeeService***************************************************/

    public void addManagerCallback(BumblebeeCallback callback) {
        // Null is ignored and a listener already present is not added twice; the list is recreated
        // if clearManagerCallback had set it to null.
        if (callback == null) {
            return;
        }

        if (mManagerCallbacks == null) {
            mManagerCallbacks = new CopyOnWriteArrayList<>();
        }
        if (!mManagerCallbacks.contains(callback)) {
            mManagerCallbacks.add(callback);
        }

        ZLogger.d("mManagerCallback.size=" + mManagerCallbacks.size());
    }

    public void removeManagerCallback(BumblebeeCallback callback) {
        if (mManagerCallbacks != null) {
            mManagerCallbacks.remove(callback);
            ZLogger.v("mManagerCallback.size=" + mManagerCallbacks.size());
        }
    }

    /**
     * The list is set to null after clearing; addManagerCallback recreates it on the next add.
     */
    public void clearManagerCallback() {
        if (mManagerCallbacks != null) {
            mManagerCallbacks.clear();
            mManagerCallbacks = null;
        }
    }

    /**
     * Called from the service callback and from onServiceConnected. State 512 is handled as
     * connected, 0 as disconnected, and any other value as connecting; in every case listeners get
     * onConnectionStateChanged at the end.
     */
    private void notifyConnectionStateChanged(BluetoothDevice device, int transport_type,
                                              int connectState) {
        if (connectState == 512) {
            // A2DP auto-connect runs only when the params allow it. If A2DP is disconnected and
            // the device is bonded, a connect is posted one second later; if not yet bonded,
            // needConnectA2dp is armed so the bond callback makes the attempt.
            if (mDevice != null && getBeeProParams().isConnectA2dp()) {
                int a2dpState = BluetoothProfileManager.getInstance().getConnectionState(BluetoothProfile.A2DP, mDevice);
                int bondState = device.getBondState();
                ZLogger.v(String.format(Locale.US, "a2dpState=0x%02X, bondState=%d",
                        a2dpState, bondState));
                if (a2dpState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        needConnectA2dp = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ZLogger.d("auto connect a2dp");
                                boolean isA2dpConnected = BluetoothProfileManager.getInstance().connectA2dpSource(mDevice.getAddress());
                                ZLogger.d("connectA2dpSource:" + isA2dpConnected);
                            }
                        }, 1000);
                    } else {
                        ZLogger.d("wait paired and then to connect a2dp");
                        needConnectA2dp = true;
                    }
                }
            }
            // Not broadcast; listeners learn of the connection from onConnectionStateChanged below
            // and from the sync states that follow.
            notifyStateChanged(STATE_DEVICE_CONNECTED, false);
            try {
                // Sends the language saved in preferences to the device on every connect; a
                // failure is logged and does not stop the steps below.
                setTtsLanguage((byte) SettingsPref.getInstance().getCurrentLanuage());
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
            // The mask is rebuilt before the optional sync so the run covers every enabled module.
            resetLoadFlag();
            // A sync starts only if the service reports a changed connection state and the params
            // ask for syncing on connect; otherwise the bits stay pending for a later syncData
            // call.
            if (isConnectionStateChanged()) {
                if (getBeeProParams().isSyncDataWhenConnected()) {
                    syncData();
                }
            } else {
                ZLogger.d("connection state no changed");
            }
        } else if (connectState == 0) {
            // Pending loads are dropped on disconnect, so the next connection starts from a
            // freshly built mask.
            notifyStateChanged(STATE_DEVICE_DISCONNECTED, false);
            loadFlag = LOAD_NA;
            ZLogger.d(String.format("loadFlag=0x%04X", loadFlag));
        } else {
            // Any state other than 512 and 0 maps to STATE_DEVICE_CONNECTING, without notifying
            // listeners through onStateChanged.
            notifyStateChanged(STATE_DEVICE_CONNECTING, false);
        }

        if (mManagerCallbacks != null && mManagerCallbacks.size() > 0) {
            for (BumblebeeCallback listener : mManagerCallbacks) {
                listener.onConnectionStateChanged(device, transport_type, connectState);
            }
        } else {
            ZLogger.d("no callback registed");
        }
    }
}
