/*
 * Turns caller-ID events from a device into speech and streams the synthesized audio file back to
 * the device as command packets. A caller ID goes from processCallerId to the phone or name
 * handler, then to textToSpeech on a private handler thread, and then to the engine. The engine's
 * result callback starts a worker thread that loads the file, opens a session, and waits for
 * processTtsReqAction to mark it prepared. The worker then sends the data, closes or aborts the
 * session, and finally calls abort(). Packets leave through TtsCallback.onPacketReady. Most
 * packets block for up to 5 s until receiveAck, resume or abort wakes the shared ack lock, while
 * mState, aborted and three lock objects coordinate the threads.
 */
package com.realsil.sdk.bbpro.tts;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.realsil.sdk.bbpro.ConstantParam;
import com.realsil.sdk.bbpro.core.protocol.CommandContract;
import com.realsil.sdk.bbpro.core.protocol.TtsProfile;
import com.realsil.sdk.bbpro.tts.codec.AudioCodec;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.core.utility.PhoneUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * One shared mState drives the whole flow: values with bit 0x0200 mean a flow is running and
 * values with bit 0x0100 mean idle, so several checks test bits rather than exact values.
 */
public class TtsManager {
    private static final String TAG = "TtsManager";
    /**
     * Packet payload size. Mechanism 0 reads the file in chunks of up to this many bytes, and
     * mechanism 1 splits each frame into packets of at most this many bytes.
     */
    private static final int BUFFER_SIZE = 512;
    /**
     * Number of leading file bytes that mechanism 1 reads as a header and sends in its
     * open-session packet.
     */
    private static final int HEADER_LENGTH = 10;
    private static final boolean D = true;

    /**
     * Used as a set of characters, not as a pattern: receiveCallerIdName drops any name character
     * found in this string, so the brackets are dropped too.
     */
    private static final String REG_EX = "[/\\:*\"<>|?]";//文件的非法字符

    /**
     * Carries only the idle bit 0x0100, so processCallerId accepts new caller IDs in this state.
     */
    public static final int STA_ORIGIN_STATE = 0x0101;//超过该状态，表示业务流程开始

    public static final int STA_TTS_MASK = 0x0200;
    /**
     * Every state in this group has bit 0x0200 set, and processCallerId ignores caller IDs while
     * any of them is current.
     */
    public static final int STATE_SYNTHESIZE_TTS = STA_TTS_MASK | 0x01;
    public static final int STATE_TTS_OPEN_SESSION = STA_TTS_MASK | 0x02;
    public static final int STATE_TTS_SESSION_PREPARED = STA_TTS_MASK | 0x03;
    public static final int STATE_TTS_SEND_ENCODED_DATA = STA_TTS_MASK | 0x04;

    public static final int STA_IDLE_MASK = 0x0100;//空闲状态，未进入流程
    /**
     * These end states keep the idle bit, so a new caller ID is accepted once a session has closed
     * or aborted.
     */
    public static final int STATE_TTS_SESSION_CLOSED = STA_IDLE_MASK | 0x02;//已经走完一个流程，回到空闲状态
    public static final int STATE_TTS_SESSION_ABORTED = STA_IDLE_MASK | 0x03;

    private static final int MSG_START_SYNTHESIZE = 1;

    public static final int ERR_NO_TTS_ENGINE = 1;
    private static final int CALLER_ID_INIT = 0;
    private static final int CALLER_ID_SAVE_CALLER_ID = 1;
    private static final int CALLER_ID_SAVE_CALLER_NAME = 2;

    /**
     * Timeouts in milliseconds: 5 s for each packet's ack, 1 min for a busy pause, and 30 s for
     * the device to answer a session open.
     */
    private static final int MAX_ACK_WAIT_TIME = 5000;
    private static final int MAX_TRANS_WAIT_TIME = 60000;//1min
    private static final int SESSION_OPEN_TIMEOUT = 30000;//30s

    /**
     * Written only through setState, but pause and resume read it directly; volatile makes those
     * reads see the latest value.
     */
    private volatile int mState = STA_ORIGIN_STATE;

    /**
     * Volatile so that the double-checked lock in getInstance never hands out a partly built
     * instance.
     */
    private volatile static TtsManager mInstance;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private TtsCallback mCallback = null;
    private BaseTtsEngine mTtsEngine;
    private Context mContext;

    /**
     * Counts caller-ID events since the last reset; a phone number is acted on only as the first
     * event.
     */
    private int mCallerIdCount = 0;
    private String mCallerId = null;
    private String mFileName = null;
    /**
     * Cleared before each packet and set by an ack, by resume or by abort; sendPacket waits on
     * mAckLock while it is false.
     */
    private boolean mAckReceived;
    /**
     * True while the device has reported busy or paused; the frame loops wait on mTransLock until
     * resume or abort clears it.
     */
    private boolean mTransBusy;
    private final Object mAckLock = new Object();
    private final Object mTransLock = new Object();
    private final Object mSessionLock = new Object();

    /**
     * Cleared at the start of every worker run and set by abort and clearAll; the frame loops stop
     * sending once it is set.
     */
    private boolean aborted = false;

    /**
     * Passed to the engine with each synthesize call.
     */
    private byte mTtsLanguage = 0x01;

    /**
     * Runs when the engine finishes. A result code of 0 starts a new sending thread for the
     * produced file name, and any other code aborts the flow.
     */
    private BaseTtsEngine.TtsEngineCallback mTextToSpeechCallback = new BaseTtsEngine.TtsEngineCallback() {

        @Override
        public void onTtsResult(TtsResult result) {
            super.onTtsResult(result);
            if (result.code == 0) {
                mFileName = result.filename;

                // Resetting the count lets the next call's first phone-number event be accepted
                // again.
                mCallerIdCount = CALLER_ID_INIT;
                ZLogger.d("onTtsResult, prepare to tts: " + mFileName);

                // setTtsFlowMechanism clamps the value to 0 or 1, so one of these two branches
                // always runs.
                if (mTtsFlowMechanism == 0) {
                    new Thread(new TtsRunnable1(mFileName)).start();
                } else if (mTtsFlowMechanism == 1) {
                    new Thread(new TtsRunnable2(mFileName)).start();
                }
            } else {
                ZLogger.w("text to speech failed : " + result.toString());
                abort();
            }
        }
    };

    /**
     * Chooses the sending format: 0 sends raw chunks and 1 sends length-prefixed frames. It also
     * selects how processTtsReqAction reads request types.
     */
    private int mTtsFlowMechanism = 0;

    /**
     * Synthesis requests are posted to this handler, so textToSpeech runs on the tts-thread rather
     * than on the thread that delivered the caller ID.
     */
    private TtsManager(Context context) {
        ZLogger.v(D, "init TtsManager");
        mContext = context;
        setState(STA_ORIGIN_STATE);
        mHandlerThread = new HandlerThread("tts-thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_START_SYNTHESIZE:
                        textToSpeech((String) msg.obj);
                        break;
                    default:
                        ZLogger.d(D, "receive message : " + msg.what);
                        break;
                }
            }
        };
    }

    /**
     * Only the context given to the first call is kept; contexts passed in later calls are
     * ignored.
     */
    public static TtsManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (TtsManager.class) {
                if (mInstance == null) {
                    mInstance = new TtsManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Synchronized with getState and logs each transition, for example 0x0202 > 0x0203
     * STATE_TTS_SESSION_PREPARED.
     */
    private synchronized void setState(int state) {
        ZLogger.v(D, String.format("[TTS] 0x%04X > 0x%04x %s",
                mState, state, parseState(state)));
        mState = state;
    }

    public synchronized int getState() {
        return mState;
    }

    public void setTtsLanguage(byte language) {
        mTtsLanguage = language;
    }

    public void setCallback(TtsCallback callback) {
        mCallback = callback;
    }

    /**
     * Once the looper quits, synthesis messages posted to the handler are no longer processed.
     */
    public void close() {
        ZLogger.d(D, "close");
        abort();
        mHandlerThread.quit();
    }

    /**
     * 停止tts业务
     */
    public void abort() {
        // Resets the flow to idle and releases every thread blocked in a session, busy or ack
        // wait, so a worker thread sees aborted and stops sending.
        ZLogger.v(D, "abort tts ...");

        setState(STA_ORIGIN_STATE);
        mCallerIdCount = CALLER_ID_INIT;
        mCallerId = null;
        mFileName = null;

        // Set before the notifies, so a woken frame loop finds aborted already true when it
        // checks.
        aborted = true;

        synchronized (mSessionLock) {
            mSessionLock.notifyAll();
        }
        synchronized (mTransLock) {
            // Clearing the busy flag lets the woken wait in handleFrames pass its timeout check
            // instead of reporting a busy timeout.
            mTransBusy = false;
            mTransLock.notifyAll();
        }
        synchronized (mAckLock) {
            mAckReceived = true;
            mAckLock.notifyAll();
        }
        notifyAck();

        // Fires on every abort, including the one that ends each worker run normally, so onAbort
        // also marks the end of a successful transfer.
        if (mCallback != null) {
            mCallback.onAbort();
        }

        ZLogger.d(D, "abortTTS end, aborted=" + aborted);
    }

    /**
     * Drops pending synthesis messages and resets state, but unlike abort it wakes no waiting
     * threads and does not call onAbort.
     */
    private void clearAll() {
        ZLogger.v(D, "clearAll start");
        mHandler.removeCallbacksAndMessages(null);
        setState(STA_ORIGIN_STATE);
        mCallerIdCount = CALLER_ID_INIT;
        mCallerId = null;
        mFileName = null;
        aborted = true;
        ZLogger.d(D, "clearAll end, aborted:"+aborted);
    }

    /**
     * 处理callerId事件
     */
    public synchronized void processCallerId(byte[] rawData) {
        // Skips caller IDs while a flow is running, for example 0x0204 & 0x0200 = 0x0200 ignores
        // the event, while 0x0102 & 0x0200 = 0 processes it.
        if ((mState & STA_TTS_MASK) == STA_TTS_MASK) {
            ZLogger.d(D, String.format("is STA_TTS_MASK, ignore: 0x%04X", mState));
            return;
        }
        // If the raw data cannot be parsed into a caller ID, processing ends with no change to the
        // count or the state.
        TtsProfile.CallerId callerId = TtsProfile.CallerId.builderPacket(rawData);
        if (callerId == null)
            return;

        if (TextUtils.isEmpty(callerId.getCallerId())) {
            ZLogger.d("caller id cant not be null");
            return;
        }

        // The count is raised before dispatch, so the phone handler sees 1 for the first event
        // after a reset.
        mCallerIdCount++;
        ZLogger.d(D, String.format(Locale.US, "(%d) 0x%02X : phone=%s",
                mCallerIdCount, callerId.getType(), callerId.getCallerId()));
        // Type 0 is a phone number; any other type is treated as a name.
        if (callerId.getType() == 0) {//Phone Number
            receiveCallerIdPhone(callerId.getCallerId());
        } else {//Name
            receiveCallerIdName(callerId.getCallerId());
        }
    }

    private synchronized void receiveCallerIdPhone(String callerId) {
        // Only the first event is used. For a phone then a phone, the second sees count 2 and is
        // ignored; for a phone then a name, both are synthesized.
        if (mCallerIdCount != 1) {
            ZLogger.d("ignore callerId: " + mCallerId + ", getCallerIdNum =" + mCallerIdCount);
            return;
        }
        // Every '+' is removed before the contact lookup, and a contact name found for the number
        // is spoken instead of the digits.
        mCallerId = callerId.replace("+", "");//去掉前缀号码
        ZLogger.d("save callerId: " + mCallerId);
        String contact = PhoneUtils.queryContact(mContext, mCallerId);
        if (contact != null) {
            sendMessageToHandler(MSG_START_SYNTHESIZE, -1, -1, contact);
        } else {
            sendMessageToHandler(MSG_START_SYNTHESIZE, -1, -1, mCallerId);
        }
    }

    private synchronized void receiveCallerIdName(String name) {
        // A name counts only as the first or second event, and resetting the count re-arms the
        // phone handler. For a phone, a phone, then a name, the name sees count 3 and is ignored.
        if (mCallerIdCount <= CALLER_ID_SAVE_CALLER_NAME) {
            mCallerIdCount = CALLER_ID_INIT;
            ZLogger.v("mCallerIdCount: " + mCallerIdCount);

            StringBuilder stringBuilder = new StringBuilder();
            int length = name.length();
            for (int i = 0; i < length; i++) {
                char c = name.charAt(i);
                if (!REG_EX.contains(String.valueOf(c))) {
                    stringBuilder.append(c);
                }
            }

            // If every character was stripped, nothing is synthesized, but the count has already
            // been reset.
            if (stringBuilder.length() < 1) {
                return;
            }
            ZLogger.d(D, "save contact : " + stringBuilder.toString());
            sendMessageToHandler(MSG_START_SYNTHESIZE, -1, -1, stringBuilder.toString());
        }
    }

    /**
     * 处理TTSReq事件
     */
    public void processTtsReqAction(byte[] actionReq) {
        // The first byte is the request type; its meaning depends on the flow mechanism.
        if (actionReq == null || actionReq.length < 1)
            return;

        byte type = actionReq[0];

        if (mTtsFlowMechanism == 0) {
            switch (type) {
                //需要开始发送数据
                case 0x00:
                    ZLogger.d(D, String.format("TYPE_SEND_TTS: 0x%04X", getState()));
                    // The mask 0x0202 lets both OPEN_SESSION (0x0202) and PREPARED (0x0203) match,
                    // so a repeated request keeps PREPARED. Any other running state, such as
                    // 0x0204 & 0x0202 = 0x0200, leaves the state unchanged.
                    if ((getState() & (STA_TTS_MASK | 0x02))
                            == STATE_TTS_OPEN_SESSION) {
                        setState(STATE_TTS_SESSION_PREPARED);
                        try {
                            synchronized (mSessionLock) {
                                mSessionLock.notifyAll();
                            }
                        } catch (Exception e) {
                            ZLogger.e(e.toString());
                        }
                    }
                    break;
                case 0x01://stop this TTS
                    ZLogger.d(D, "TYPE_ABORT_TTS");
                    abort();
                    break;
                default:
                    ZLogger.w(D, "invalid type : " + type);
                    break;
            }
        } else if (mTtsFlowMechanism == 1) {
            // Mechanism 1 adds pause and resume. Types 0x00 and 0x04 are only logged.
            switch (type) {
                case 0x00:
                    ZLogger.d(D, "TYPE_OPEN_SESSION");
                    break;
                case 0x01://pause this session.
                    ZLogger.d(D, "TYPE_PAUSE_SESSION");
                    pause();
                    break;
                case 0x02://resume this session.
                    ZLogger.d(D, "TYPE_RESUME_SESSION");
                    resume();
                    break;
                case 0x03://stop this TTS
                    ZLogger.d(D, "TYPE_ABORT_TTS");
                    abort();
                    break;
                case 0x04:
                    ZLogger.d(D, "TYPE_CLOSE_SESSION");
                    break;
                case 0x05://开始发送数据
                    ZLogger.d(D, String.format("TYPE_SEND_ENCODED_DATA: 0x%04X", getState()));

                    // Same mask test as mechanism 0; it wakes the worker blocked waiting for the
                    // session to open.
                    if ((getState() & (STA_TTS_MASK | 0x02))
                            == STATE_TTS_OPEN_SESSION) {
                        setState(STATE_TTS_SESSION_PREPARED);
                        try {
                            synchronized (mSessionLock) {
                                mSessionLock.notifyAll();
                            }
                        } catch (Exception e) {
                            ZLogger.e(e.toString());
                        }
                    } else {
                        ZLogger.d("ignore");
                    }
                    break;
                default:
                    ZLogger.w(D, "invalid type : " + type);
                    break;
            }
        } else {
            ZLogger.w(D, "invalid flow mechanism : " + mTtsFlowMechanism);
        }
    }

    /**
     * 暂停tts业务，本质就是暂停send frames
     */
    public void pause() {
        // Honoured only while data is being sent; the next packet of the frame loop then blocks on
        // mTransLock for up to 1 min.
        if (mState == STATE_TTS_SEND_ENCODED_DATA) {
            synchronized (mTransLock) {
                mTransBusy = true;
            }
        } else {
            ZLogger.d(String.format("ignore pause cmd when tts state: 0x%04X", mState));
        }
    }

    /**
     * 恢复tts业务，本质就是恢复send frames
     */
    public void resume() {
        // Clears the busy flag and also ends any pending ack wait, so sending continues at once.
        if (mState == STATE_TTS_SEND_ENCODED_DATA) {
            synchronized (mTransLock) {
                mTransBusy = false;
                mTransLock.notifyAll();
            }
            synchronized (mAckLock) {
                mAckReceived = true;
                mAckLock.notifyAll();
            }
        } else {
            ZLogger.d(String.format("ignore pause cmd when tts state: 0x%04X", mState));
        }
    }

    /**
     * Sets the flag under the lock so that a sendPacket that has not yet started waiting sees it
     * and skips the wait.
     */
    private void notifyAck() {
        try {
            synchronized (mAckLock) {
                mAckReceived = true;
                mAckLock.notifyAll();
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * @param status ACK_SUCCESS = 0x00;ACK_BUSY = 0x04;ERROR = 0x05
     */
    public void receiveAck(int status) {
        // Each known status ends the current ack wait, and busy also pauses, so the following
        // packet waits for a resume. An unknown status leaves the sender waiting until its 5 s
        // timeout.
        switch (status) {
            case 0x00:
                ZLogger.v(D, "ACK_SUCCESS");
                notifyAck();
                break;
            case 0x04:
                ZLogger.d(D, "ACK_STATUS_BUSY, wait to resume");
                pause();
                notifyAck();
                break;
            case 0x05:
                ZLogger.d(D, "ACK_ERROR");
                notifyAck();
                break;
            default:
                ZLogger.w(D, "ack status=" + status);
                break;
        }
    }

    public BaseTtsEngine getTtsEngine() {
        return mTtsEngine;
    }

    /**
     * The engine is initialized with the stored context and given this manager's result callback;
     * a null engine only clears the field.
     */
    public void setTtsEngine(BaseTtsEngine engine) {
        mTtsEngine = engine;
        if (mTtsEngine != null) {
            mTtsEngine.initialize(mContext);
            mTtsEngine.setTtsEngineCallback(mTextToSpeechCallback);
        }
    }

    /**
     * set tts flow mechanism for data stream.
     * the default value is 0.
     *
     * @param mechanism 0 -> read the audio file and send it in fixed-size blocks; 1 -> read the audio file and send it frame by frame
     */
    public void setTtsFlowMechanism(int mechanism) {
        // Out-of-range values are clamped, for example 5 becomes 1 and -2 becomes 0.
        if (mechanism < 0) {
            mechanism = 0;
        } else if (mechanism > 1) {
            mechanism = 1;
        }
        mTtsFlowMechanism = mechanism;
        ZLogger.d("mTtsFlowMechanism=" + mTtsFlowMechanism);
    }

    private void textToSpeech(String text) {
        // A second request during synthesis is dropped; only this exact state blocks it.
        if (mState == STATE_SYNTHESIZE_TTS) {
            ZLogger.w("mState has alreay been set TTSConstant.STATE_SYNTHESIZE_TTS");
            return;
        }
        if (getTtsEngine() != null) {
            setState(STATE_SYNTHESIZE_TTS);
            getTtsEngine().synthesize(text, mTtsLanguage);
        } else {
            // Without an engine the flow returns to idle and reports ERR_NO_TTS_ENGINE through the
            // callback.
            setState(STA_ORIGIN_STATE);
            ZLogger.w("TTS Engine was not set");
            if (mCallback != null) {
                mCallback.onError(ERR_NO_TTS_ENGINE);
            }
        }
    }

    /**
     * Runs the steps of one transfer in a fixed order; the subclasses build the packets, and the
     * base steps only set the state.
     */
    private class BaseTtsRunnable implements Runnable {
        protected String fileName;
        protected BufferedInputStream mInputStream;
        protected int tmpLength = -1;

        public BaseTtsRunnable(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            // Reset here so that an abort from an earlier flow does not stop this new transfer.
            aborted = false;
            boolean fileOk = loadFile();
            if (!fileOk) {
                ZLogger.w("load aac file failed");
                abort();
                return;
            }

            // Sets OPEN_SESSION before the device can answer, so the mask test in
            // processTtsReqAction can match.
            boolean sessionOpened = sessionOpen();
            if (!sessionOpened) {
                ZLogger.w("session open failed");
                closeInputStream(mInputStream);
                abort();
                return;
            }

            //wait
            ZLogger.v(D, String.format("mState= 0x%04X", mState));
            // Waits only if the device has not already answered; a reply arriving before this
            // check has already set PREPARED and the wait is skipped. The check is made again
            // under the lock that the reply's notify takes, so a reply arriving in between is not
            // missed. The wait lasts up to 30 s and is ended early by processTtsReqAction or
            // abort().
            if (getState() == STATE_TTS_OPEN_SESSION) {
                try {
                    ZLogger.d("wait to open session");
                    synchronized (mSessionLock) {
                        if (getState() == STATE_TTS_OPEN_SESSION)
                            mSessionLock.wait(SESSION_OPEN_TIMEOUT);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ZLogger.v(D, String.format("mState= 0x%04X", mState));

            // Anything other than PREPARED means the wait timed out or abort reset the state while
            // the worker waited.
            if (getState() == STATE_TTS_SESSION_PREPARED) {
                boolean framesSent = handleFrames();
                // Sending the close or abort packet is skipped once aborted is set, because abort
                // has already ended the flow.
                if (framesSent) {
                    if (!aborted)
                        sessionClose();
                    else
                        ZLogger.d("already aborted");
                } else {
                    ZLogger.w("handleFrames failed");
                    if (!aborted)
                        sessionAbort();
                    else
                        ZLogger.d("already aborted");
                }
            } else {
                ZLogger.w("wait session open timeout");
                if (!aborted)
                    sessionAbort();
                else
                    ZLogger.d("already aborted");
            }

            closeInputStream(mInputStream);
            ZLogger.d("send tts data finished.");

            // Returns the state to STA_ORIGIN_STATE so that the next caller ID is accepted.
            abort();
        }

        private boolean loadFile() {
            if (fileName == null) {
                ZLogger.w(D, "mFileName invalid");
                return false;
            }

            // A missing file gives null and fails the load, so the runnable aborts before any
            // packet is sent.
            mInputStream = getInputStream(fileName);
            if (mInputStream == null) {
                ZLogger.w(D, "getInputStream fail");
                return false;
            }

            try {
                ZLogger.d("inputStream.available():" + mInputStream.available());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        public boolean sessionOpen() {
            setState(STATE_TTS_OPEN_SESSION);
            return true;
        }

        public boolean handleFrames() {
            // Also clears any busy flag left from an earlier run.
            setState(STATE_TTS_SEND_ENCODED_DATA);
            mTransBusy = false;
            return true;
        }

        public boolean sessionClose() {
            setState(STATE_TTS_SESSION_CLOSED);
            return true;
        }

        public boolean sessionAbort() {
            setState(STATE_TTS_SESSION_ABORTED);
            return true;
        }
    }

    private class TtsRunnable1 extends BaseTtsRunnable {

        public TtsRunnable1(String fileName) {
            super(fileName);
        }

        @Override
        public boolean sessionOpen() {
            super.sessionOpen();
            // The open-session packet is command 11 with two zero bytes, handed straight to the
            // callback rather than through sendPacket, so nothing waits for its ack.
            byte[] data = new byte[]{0, 0};
            byte[] packet = CommandContract.buildPacket((short) 11, data);
            if (mCallback != null) {
                mCallback.onPacketReady(packet);
            }
            return true;
        }

        @Override
        public boolean handleFrames() {
            super.handleFrames();
            // Each pass reads up to 512 bytes, and overHandle is set when no bytes remain after a
            // read, which marks that chunk as the last.
            byte[] buffer = new byte[BUFFER_SIZE];
            int count = 0;
            boolean overHandle = false;
            boolean start = true;
            do {
                int length = -1;
                try {
                    length = mInputStream.read(buffer);
                    count++;
                    if (mInputStream.available() == 0) {
                        overHandle = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ZLogger.e(e.toString());
                    return false;
                }

                if (length != -1) {
                    // While the device is busy, the loop blocks until resume or abort clears the
                    // flag, and gives up after 1 min if it stays set.
                    synchronized (mTransLock) {
                        if (mTransBusy) {
                            ZLogger.v(D, "wait trans Ack...");
                            try {
                                mTransLock.wait(MAX_TRANS_WAIT_TIME);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                ZLogger.e(e.toString());
                            }
                            if (mTransBusy) {
                                ZLogger.w(D, "wait trans timeout");
                                return false;
                            }
                        }
                    }
                    if (aborted) {
                        ZLogger.w("already aborted, no need to send frame");
                        return false;
                    }
                    byte[] sendData = new byte[length];
                    System.arraycopy(buffer, 0, sendData, 0, length);
                    byte type;
                    // Chunk type: 1 is first, 2 is middle, 3 is last, and 0 is a chunk that is
                    // both first and last. If each read fills the buffer, a 1200-byte file goes
                    // out as 512 (type 1), 512 (type 2) and 176 (type 3).
                    if (start) {
                        type = (byte) (overHandle ? 0 : 1);
                        //start
                        start = false;
                    } else {
                        type = (byte) (overHandle ? 0x03 : 0x02);
                    }
                    byte[] packet = TtsProfile.buildPacket1(type, sendData, sendData.length);
                    ZLogger.v("packetNum=" + count + ", type, " + type + ": " + DataConverter.bytes2Hex(packet));
                    sendPacket(packet);
                } else {
                    ZLogger.w("no data to send.");
                }
            } while (!overHandle && !aborted);

            return true;
        }
    }

    /**
     * Reads a file laid out as a header followed by frames, each prefixed by a 2-byte big-endian
     * length, and stops at AudioCodec.TAILER or the end of the data.
     */
    private class TtsRunnable2 extends BaseTtsRunnable {

        private int totalLen, totalFrame;

        public TtsRunnable2(String fileName) {
            super(fileName);
        }

        @Override
        public boolean sessionOpen() {
            super.sessionOpen();
            try {
                byte header[] = new byte[HEADER_LENGTH];
                // A short header makes sessionOpen fail, and run then closes the stream and
                // aborts.
                tmpLength = mInputStream.read(header);
                if (tmpLength != HEADER_LENGTH) {
                    ZLogger.w("read header failed.");
                    return false;
                }
                ZLogger.d(String.format(Locale.US, "header:(%d)%s", HEADER_LENGTH, DataConverter.bytes2Hex(header)));
                // Bytes 1–3 form a 24-bit big-endian length, for example 00 01 2C gives 300, and
                // bytes 4–5 a frame count; both values are only logged.
                totalLen = ((header[1] & 0xff) << 16)
                        | ((header[2] & 0xff) << 8)
                        | ((header[3] & 0xff));

                totalFrame = ((header[4] & 0xff) << 8)
                        | (header[5] & 0xff);

                ZLogger.d(String.format(Locale.US, "totalLen=%d(%06X), frameNum=%d(%04X)",
                        totalLen, totalLen, totalFrame, totalFrame));

                // The whole header goes out as type 0 via sendPacket, so the worker waits for its
                // ack before waiting for the session to open.
                byte[] data = TtsProfile.build(0, 0, HEADER_LENGTH, header);
                byte[] packet = CommandContract.buildPacket((short) 11, data);
                sendPacket(packet);
            } catch (IOException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
                return false;
            }
            return true;
        }

        @Override
        public boolean handleFrames() {
            super.handleFrames();
            byte[] tmpLenBuf = new byte[2];
            boolean complete = false;
            int frameIndex = 0;

            while (!aborted && !complete) {
                try {
                    // Each pass reads the 2-byte prefix, which is either a frame length or the
                    // tailer.
                    tmpLength = mInputStream.read(tmpLenBuf);
                    if (tmpLength == -1) {
                        ZLogger.w("no data to send.");
                        complete = true;
                    } else {
                        if (!Arrays.equals(AudioCodec.TAILER, tmpLenBuf)) {
                            // Big-endian length, for example 0x01 0x2C gives 300, so frameBuf
                            // holds 302 bytes with the prefix kept at the front.
                            int frameLen = (tmpLenBuf[0] << 8) & 0xff00 | tmpLenBuf[1] & 0x00ff;
                            int tmp = 2 + frameLen;
                            byte[] frameBuf = new byte[tmp];//2+frameLen
                            System.arraycopy(tmpLenBuf, 0, frameBuf, 0, 2);//first 2bytes
                            try {
                                tmpLength = mInputStream.read(frameBuf, 2, frameLen);
                                if (tmpLength != -1) {
                                    synchronized (mTransLock) {
                                        if (mTransBusy) {
                                            ZLogger.v(D, "wait trans Ack...");
                                            try {
                                                mTransLock.wait(MAX_TRANS_WAIT_TIME);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                ZLogger.e(e.toString());
                                            }
                                            if (mTransBusy) {
                                                ZLogger.w(D, "wait trans timeout");
                                                return false;
                                            }
                                        }
                                    }
                                    if (aborted) {
                                        ZLogger.w("already aborted, no need to send frame");
                                        return false;
                                    }
                                    sendFrameV2(frameIndex, frameBuf, tmp);
                                    frameIndex++;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                ZLogger.e(e.toString());
                                return false;
                            }

                            // The loop ends when no bytes remain after a frame, even without a
                            // tailer.
                            int availableSize = mInputStream.available();
                            if (availableSize == 0) {
                                ZLogger.d("available() == 0");
                                complete = true;
                            }
                        } else {
                            ZLogger.d("find tailer");
                            complete = true;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ZLogger.e(e.toString());
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean sessionClose() {
            // Sends the tailer as type 4 with a 2-byte payload. The state stays SEND_ENCODED_DATA
            // here until the abort() at the end of run resets it.
            byte[] tmp = AudioCodec.TAILER;
            ZLogger.v("tailer:" + DataConverter.bytes2Hex(tmp));
            byte[] data = TtsProfile.build(4,
                    0,
                    2,
                    tmp);
            byte[] packet = CommandContract.buildPacket((short) 11, data);
            sendPacket(packet);
            return true;
        }

        @Override
        public boolean sessionAbort() {
            super.sessionAbort();
            // The abort packet is type 3 with no payload.
            byte[] data = TtsProfile.build(3,
                    0,
                    0,
                    null);
            byte[] packet = CommandContract.buildPacket((short) 11, data);
            sendPacket(packet);
            return true;
        }

        /**
         * @param frame a complete frame
         */
        private void sendFrameV2(int frameIndex, byte[] frame, int frameLen) {
            ZLogger.v(String.format(Locale.US, "frame>%d/%d (%d)%s",
                    frameIndex,
                    totalFrame,
                    frameLen,
                    DataConverter.bytes2Hex(frame)));

            // Splits a frame into packets: 5 for a frame that fits in one packet, otherwise 6
            // first, 7 middle and 8 last. A 1100-byte frame goes out as 512 (6), 512 (7) and 76
            // (8), and a 302-byte frame as one type-5 packet.
            int packetIndex = 0;
            byte dataType;
            int len;//packet len
            int process = 0;
            do {
                int tmp = frameLen - process;
                tmp = Math.max(tmp, 0);
                if (tmp <= BUFFER_SIZE) {
                    if (packetIndex == 0) {
                        dataType = 5;
                    } else {
                        dataType = 8;
                    }
                    len = tmp;
                } else {
                    if (packetIndex == 0) {
                        dataType = 6;
                    } else {
                        dataType = 7;
                    }
                    len = BUFFER_SIZE;
                }

                byte[] data = new byte[len];
                System.arraycopy(frame, process, data, 0, len);

                byte[] packet = TtsProfile.build(dataType, packetIndex, len, data);
                byte[] sendData = TtsProfile.buildPacket2(packet, packet.length);
                sendPacket(sendData);
                packetIndex++;//increase
                process += len;
                // Stops once every byte has been sent; a 1024-byte frame ends after 512 (6) and
                // 512 (8), when process reaches 1024.
                if (process > frameLen - 1)
                    break;
            }
            while (true);
        }
    }

    /**
     * The flag is cleared before the packet is handed over, so an ack arriving during
     * onPacketReady skips the wait. A timeout does not fail the send, and the caller continues
     * with the next packet.
     */
    private void sendPacket(byte[] packet) {
        mAckReceived = false;
        if (mCallback != null) {
            mCallback.onPacketReady(packet);
        }
        synchronized (mAckLock) {
            if (!mAckReceived) {
                ZLogger.v(D, "waitAck...");
                try {
                    mAckLock.wait(MAX_ACK_WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ZLogger.e(e.toString());
                }
            }
        }
    }

    /**
     * The path is the voice cache directory plus the name plus ".aac"; a missing file gives null
     * instead of an exception.
     */
    private BufferedInputStream getInputStream(String file) {
        ZLogger.v(D, "getInputStream with fileName : " + file);
        String pathToAACFile = ConstantParam.VOICE_FILE_SAVE_CACHE + "/" + file + ".aac";
        File aacFile = new File(pathToAACFile);
        try {
            return new BufferedInputStream(new FileInputStream(aacFile));
        } catch (FileNotFoundException e) {
            ZLogger.e(D, "FileNotFoundException");
            return null;
        }
    }

    private void closeInputStream(BufferedInputStream bufferedInputStream) {
        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills msg.what, arg1, arg2 and obj; the handler uses only what and obj.
     */
    private void sendMessageToHandler(int msg, int arg1, int arg2, Object obj) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(msg, arg1, arg2, obj));
        } else {
            ZLogger.w(D, "handler is null, can't send message");
        }
    }

    /**
     * Used in the setState log. Each defined state has a name, and any other value gives
     * "Unknown".
     */
    public static String parseState(int state) {
        switch (state) {
            case STATE_TTS_SESSION_CLOSED:
                return "STATE_TTS_SESSION_CLOSED";
            case STATE_SYNTHESIZE_TTS:
                return "STATE_SYNTHESIZE_TTS";
            case STATE_TTS_OPEN_SESSION:
                return "STATE_TTS_OPEN_SESSION";
            case STATE_TTS_SESSION_PREPARED:
                return "STATE_TTS_SESSION_PREPARED";
            case STATE_TTS_SEND_ENCODED_DATA:
                return "STATE_TTS_SEND_ENCODED_DATA";
            case STATE_TTS_SESSION_ABORTED:
                return "STATE_TTS_SESSION_ABORTED";
            case STA_ORIGIN_STATE:
                return "STA_ORIGIN_STATE";
            default:
                return "Unknown";
        }
    }
}
