package com.realsil.sdk.bbpro;

import android.os.Environment;

/**
 * Command codes, connection-type flags and storage paths.
 */
public class ConstantParam {

    /**
     * Package Name
     */
    public static final String PACKAGE_NAME = "com.realsil.bbpro";

    /**
     * Name of the cache directory.
     */
    private static final String CACHR_DIR_NAME = "BBPro";

    /**
     * If the external storage medium exists, store it in the external storage medium; otherwise, store it in the app directory.
     */
    private static String getBaseCacheDir() {
        // Called only from static field initializers, so it runs once at class initialization. The
        // storage state at that moment fixes the paths for the rest of the process.
        String dir;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/"
                    + CACHR_DIR_NAME + "/";
        } else {
            // Gives "/data/data/com.realsil.bbpro/BBPro/". Both branches end in "/", so the path
            // fields append a folder name directly, e.g. base + "saveLog/".
            dir = "/data/data/" + PACKAGE_NAME + "/" + CACHR_DIR_NAME + "/";
        }
        return dir;
    }

    /**
     * Save path of debug
     */
    public static final String LOG_SAVE_CACHE = getBaseCacheDir() + "saveLog/";

    /**
     * Storage path for storing firmware data
     */
    public static final String OTA_IMAGES_PATH = "BBPro/ota/";

    /**
     * Storage path for storing voice data
     */
    public static final String VOICE_FILE_SAVE_CACHE = getBaseCacheDir() + "saveVoiceFile/";

    /**
     * Send command to enable audio algorithms.
     */
    public static final int WRITE_CMD_ENABLE_DSP_EQ = 0x01;

    /**
     * Send command to disable audio algorithms.
     */
    public static final int WRITE_CMD_DISABLE_DSP_EQ = 0x02;

    /**
     * Send command to connect TTS.
     */
    public static final int WRITE_CMD_TTS_CONNECTED = 0x03;

    /**
     * Send command to turn on or off the mode of the headset.
     */
    public static final int WRITE_CMD_DSP_TOGGLE_AUDIO_PASS_THROUGH = 0x04;

    /**
     * Send command to set left or right headset as the primary or secondary earphone .
     */
    public static final int WRITE_CMD_DSP_SWITCH_RWS_CHANNEL = 0x05;

    /**
     * Send command to refresh the volume level or music play status.
     */
    public static final int WRITE_CMD_AU_MMI_UPDATE_INDICATOR = 0x06;

    /**
     * Send command to decrease the volume.
     */
    public static final int WRITE_CMD_AU_MMI_VOL_DOWN = 0x07;

    /**
     * Send command to increase the volume.
     */
    public static final int WRITE_CMD_AU_MMI_VOL_UP = 0x08;

    /**
     * Set headset to advertising mode.
     */
    public static final int WRITE_CMD_APP_MMI_ENTER_ADVERTISING_MODE = 0x09;

    /**
     * Send command to synchronize the equalization parameters.
     */
    public static final int WRITE_CMD_DSP_AUDIO_EQ_SYNC = 0x0A;

    /**
     * Send command to delete equalizer parameters in the device
     */
    public static final int WRITE_CMD_DSP_AUDIO_EQ_CLEAR = 0x0C;

    /**
     * Enable the vibration motor.
     */
    public static final int WRITE_CMD_MOTOR_SET_ENABLE = 13;

    /**
     * Disable the vibration motor.
     */
    public static final int WRITE_CMD_MOTOR_SET_DISENABLE = 14;

    /**
     * Toggle the vibration motor.
     */
    public static final int WRITE_CMD_MOTOR_TOGGLE = 15;

    /**
     * Stop the vibration.
     */
    public static final int WRITE_CMD_MOTOR_STOP_VIBRATION = 16;

    /**
     * Check the vibration motor.
     */
    public static final int WRITE_CMD_MOTOR_CHECK_VIBRATION = 17;

    /**
     * Read-request codes reuse the numeric values of the write commands. The two sets are told
     * apart only by the call that carries them. Write commands run 0x01 to 0x0A, then 0x0C, then
     * 13 to 17, which is 0x0D to 0x11. All values fit in a byte, which getStatus's byte cmd needs
     * after a cast.
     */
    public static final int READ_REQ_CMD_SET_VERSION = 0x01;

    public static final int READ_REQ_DSP_EQ_STATE = 0x02;

    public static final int READ_REQ_DSP_EQ_ENTRY_NUMBER = 0x03;

    public static final int READ_REQ_DSP_EQ_ENTRY_INDEX = 0x04;

    /**
     * Read the headphone LE address.
     */
    public static final int READ_REQ_LE_ADDR = 0x05;

    /**
     * Read the current vibration parameters of the headphones.
     */
    public static final int READ_REQ_VIBRATOR_MODE_PARAMETERS = 0x06;

    /**
     * Read the parameters of the DSP EQ.
     */
    public static final int READ_REQ_V0_DSP_PARAMS = 0x07;

    /**
     * Read the language of the TTS.
     */
    public static final int READ_REQ_TTS_LANGUAGE = 0x08;

    /**
     * Read the parameters of DSP audio EQ.
     */
    public static final int READ_REQ_DSP_AUDIO_EQ_GET = 0x09;

    /**
     * Read the mark of the parameters of DSP audio EQ.
     */
    public static final int READ_REQ_DSP_GET_AUDIO_EQ_SETTING_IDX = 0x0A;

    /**
     * Query the current motor status.
     */
    public static final int READ_REQ_MOTOR_GET_STATUS = 0x0B;

    /**
     * Read the Ota device information.
     */
    public static final int READ_REQ_OTA_GET_DEVICE_INFO = 0x0C;

    /**
     * Read the current MFB configuration of the headphones.
     */
    public static final int READ_REQ_TONE_AND_TALK_GET_MFB_SETTING = 0x0D;

    /**
     * Read the Capability information of the headphones.
     */
    public static final int READ_REQ_CAPABILITY = 0x0E;

    /**
     * Identity of BR/EDR connection.
     */
    public static final int TYPE_BR_EDR = 0x01;

    /**
     * Identity of BLE connection.
     */
    public static final int TYPE_BLE = 0x02;

    /**
     * 0, so it shares no bit with TYPE_BR_EDR (0x01) or TYPE_BLE (0x02).
     */
    public static final int TYPE_NONE = 0x00;
}
