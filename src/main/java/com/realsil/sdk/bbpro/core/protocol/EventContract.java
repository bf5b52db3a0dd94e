package com.realsil.sdk.bbpro.core.protocol;

import java.util.Locale;

/**
 * Parsers of device events. Each takes the packet payload: [u16 LE opcode][parameters].
 * <p>
 * Event opcodes: 0x0005 caller ID, 0x000E TTS request [type], 0x000F TTS resume, 0x0011 info
 * [type][status][value], 0x0017 prompt language, 0x0018 name, 0x0019 status [index][v0][v1],
 * 0x0104 LE address, 0x0600 OTA device info, 0x0B00-0x0B02 motor, 0x0C00-0x0C05 keys and MFB;
 * command set version 0: 0x0201 DSP status, 0x0203 DSP params, 0x0204 audio EQ report,
 * 0x0205 audio EQ setting index; version 1 and later: see {@link EqProfile}.
 */
public class EventContract {
    private static final int PAYLOAD_HEADER = 2;

    /**
     * Event 0x0018: [type][length][UTF-8 name], type 0 LE name, 1 BR/EDR name.
     */
    public static class ReportName {
        public byte type;
        public byte[] name;

        public static ReportName builder(byte[] payload) {
            if (payload == null || payload.length < PAYLOAD_HEADER + 2) {
                return null;
            }
            int length = payload[PAYLOAD_HEADER + 1] & 0xFF;
            if (payload.length < PAYLOAD_HEADER + 2 + length) {
                return null;
            }
            ReportName reportName = new ReportName();
            reportName.type = payload[PAYLOAD_HEADER];
            reportName.name = new byte[length];
            System.arraycopy(payload, PAYLOAD_HEADER + 2, reportName.name, 0, length);
            return reportName;
        }
    }

    /**
     * Event 0x0017: [current language][supported languages bitmask].
     */
    public static class ReportPromptLan {
        private byte currentLanuage;
        private int supportedLanguage;

        public static ReportPromptLan builder(byte[] payload) {
            if (payload == null || payload.length < PAYLOAD_HEADER + 2) {
                return null;
            }
            ReportPromptLan reportPromptLan = new ReportPromptLan();
            reportPromptLan.currentLanuage = payload[PAYLOAD_HEADER];
            reportPromptLan.supportedLanguage = payload[PAYLOAD_HEADER + 1] & 0xFF;
            return reportPromptLan;
        }

        public byte getCurrentLanuage() {
            return currentLanuage;
        }

        public int getSupportedLanguage() {
            return supportedLanguage;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "ReportPromptLan{current=0x%02X, supported=0x%02X}",
                    currentLanuage, supportedLanguage);
        }
    }

    /**
     * Event 0x0205 (command set version 0): [current index][u16 LE supported index bitmap].
     */
    public static class AudioEqSettingIndex {
        public int currentIndex;
        public int supportedIndex;

        public static AudioEqSettingIndex builder(byte[] payload) {
            if (payload == null || payload.length < PAYLOAD_HEADER + 3) {
                return null;
            }
            AudioEqSettingIndex index = new AudioEqSettingIndex();
            index.currentIndex = payload[PAYLOAD_HEADER] & 0xFF;
            index.supportedIndex = (payload[PAYLOAD_HEADER + 1] & 0xFF)
                    | ((payload[PAYLOAD_HEADER + 2] & 0xFF) << 8);
            return index;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "AudioEqSettingIndex{current=0x%02X, supported=0x%04X}",
                    currentIndex, supportedIndex);
        }
    }
}
