/*
 * Tests the text-to-speech path end to end. A caller-ID event from the StandInEarbud makes the SDK
 * pass the number to the Engine given at initialize. That Engine writes the fixed AUDIO file and
 * reports a result, and the SDK then streams the file to the earbud in TTS packets. The test
 * checks each kept packet's two leading kind bytes and its length, then joins the payloads and
 * compares them with AUDIO byte for byte.
 */
package com.brirenia.letshear;

import android.os.Environment;

import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.BeeProParams;
import com.realsil.sdk.bbpro.ConstantParam;
import com.realsil.sdk.bbpro.tts.BaseTtsEngine;
import com.realsil.sdk.bbpro.tts.TtsResult;
import com.realsil.sdk.bbpro.tts.codec.AudioCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import earbud.StandInEarbud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A caller ID is spoken by the engine the SDK's caller hands in and streamed to the earbud. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TtsTest {
    /** The encoded file: 10-byte header, a 600-byte and a 4-byte frame (u16 BE length first), the tailer. */
    private static final byte[] AUDIO = ByteBuffer.allocate(10 + 602 + 6 + 2)
            .put(new byte[]{0, 0, 2, 0x6A, 0, 2, 0, 0, 0, 0})
            .putShort((short) 600).put(new byte[600]).putShort((short) 4).put(new byte[]{1, 2, 3, 4})
            .put(AudioCodec.TAILER).array();

    /** Writes AUDIO for every text, named after it, where TtsManager reads it. */
    private static class Engine extends BaseTtsEngine {
        /**
         * Thread-safe because synthesize may run on an SDK thread while the test thread reads the
         * list.
         */
        final List<String> texts = new CopyOnWriteArrayList<>();

        @Override
        public void synthesize(String text, byte language) {
            texts.add(text);
            File file = new File(ConstantParam.VOICE_FILE_SAVE_CACHE, text + ".aac");
            // Creates the cache folder, which a fresh Robolectric environment may lack; without it
            // the FileOutputStream would fail.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(AUDIO);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // Reported only after try-with-resources has closed the stream, so all 620 bytes are
            // on disk when the SDK is told.
            mTtsEngineCallback.onTtsResult(new TtsResult(0, text));
        }
    }

    @Test
    public void callerIdIsSynthesisedFramedAndStreamed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Phone.install();
        StandInEarbud earbud = Phone.earbud();
        // The earbud reads this on every request, so a TTS open is answered with audio request
        // type 5 rather than 0.
        earbud.cmdSetVersion = 0x0100;
        Engine engine = new Engine();
        BeeProManager sdk = BeeProManager.getInstance(RuntimeEnvironment.getApplication());
        // initialize runs only once the service is bound.
        Phone.waitFor("service bound", 3000, sdk::isServiceRunning);
        assertTrue(sdk.initialize(new BeeProParams.Builder().ttsModuleEnabled(true).ttsEngine(engine).build()));
        Phone.connect();

        // Type 0 marks a phone number; the assertion at 80 shows the SDK drops the leading '+'
        // before synthesis.
        earbud.sendCallerId(0, "+8613800001111");
        Phone.waitFor("TTS closed", 5000, () -> {
            List<byte[]> packets = earbud.getTtsPackets();
            // Kind 4 is the close packet, the last one a session sends.
            return !packets.isEmpty() && packets.get(packets.size() - 1)[0] == 4;
        });
        assertEquals(Collections.singletonList("8613800001111"), engine.texts);
        // open (header), a frame over 512 bytes in a first and a last chunk, a single-chunk frame, close (tailer)
        StringBuilder kinds = new StringBuilder();
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        for (byte[] p : earbud.getTtsPackets()) {
            // Little-endian, unlike the big-endian frame lengths inside AUDIO: bytes 0x5A 0x00
            // give 90.
            int length = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
            assertEquals(p.length - 4, length);
            kinds.append(p[0]).append('/').append(p[1]).append(' ');
            streamed.write(p, 4, length);
        }
        assertEquals("0/0 6/0 8/1 5/0 4/0 ", kinds.toString());
        // Equality shows the header, both length-prefixed frames and the tailer arrived in order,
        // unchanged.
        assertArrayEquals(AUDIO, streamed.toByteArray());
    }
}
