package com.realsil.sdk.bbpro.core.protocol.params;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of protocol parameters, for logs.
 */
public class Parameters {

    /**
     * Status index of the get-status command (0x0018) and the status event (0x0019).
     */
    public static final Map<Byte, String> STATUS_INDEX_MAPS = new HashMap<>();

    static {
        STATUS_INDEX_MAPS.put((byte) 0x00, "RWS_STATE");
        STATUS_INDEX_MAPS.put((byte) 0x01, "RWS_CHANNEL");
        STATUS_INDEX_MAPS.put((byte) 0x02, "BATTERY");
        STATUS_INDEX_MAPS.put((byte) 0x03, "AUDIO_PASSTHROUGH");
    }
}
