/*
 * Plain stand-in for the earbud. The earbud is a device and is not rebuilt here: this class only
 * sits on the other end of the link (for example the two streams of Robolectric's shared RFCOMM
 * socket) and speaks the device side of the SDK's packet format. It ACKs each command, answers
 * reads with events carrying the values it holds, keeps the EQ blocks and TTS packets it
 * receives, and can send a caller-ID event.
 */
package earbud;

import com.realsil.sdk.bbpro.core.protocol.CommandContract;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInEarbud {
    /** Values the earbud reports; set them before the app reads them. */
    public volatile String brEdrName = "U8L Earbud";
    public volatile String leName = "U8L LE";
    public volatile int primaryBattery = 90;
    public volatile int secondaryBattery = 80;
    public volatile byte rwsState = 1;
    public volatile byte rwsChannel = 0;
    public volatile byte passthrough = 0;
    /** 0: command set version 0 (V0 EQ reads, TTS mechanism 0); 0x0100 or more: V1. */
    public volatile int cmdSetVersion = 0;
    /** 6 capability bytes: names, language, battery; TTS, RWS, EQ. */
    public volatile byte[] capability = {0x0F, 0x0B, 0, 0, 0, 0};
    public volatile byte language = 1;
    public volatile int supportedLanguages = 0x03;
    public volatile byte eqState = 1;
    public volatile byte eqIndex = 0;

    /** One EQ block as the app sent it with command 0x0204. */
    public static class EqBlock {
        public final byte sampleRate;
        public final byte[] payload;

        EqBlock(byte sampleRate, byte[] payload) {
            this.sampleRate = sampleRate;
            this.payload = payload;
        }
    }

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final List<EqBlock> eqBlocks = new CopyOnWriteArrayList<>();
    private final Map<Byte, EqBlock> currentEq = new TreeMap<>();
    private final List<byte[]> ttsPackets = new CopyOnWriteArrayList<>();
    private final List<Integer> receivedOpcodes = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private Thread thread;

    /**
     * @param fromApp what the app sends (Robolectric: shadowOf(socket).getOutputStreamSink())
     * @param toApp   what the app reads (Robolectric: shadowOf(socket).getInputStreamFeeder())
     */
    public StandInEarbud(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
    }

    public void start() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        TransportLayerPacket packet = TransportLayerPacket.read(fromApp);
                        if (packet == null) {
                            break;
                        }
                        handle(packet);
                    }
                } catch (IOException e) {
                    // link gone or stopped
                }
            }
        }, "stand-in-earbud");
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Every EQ block received, in order. */
    public List<EqBlock> getEqBlocks() {
        return new ArrayList<>(eqBlocks);
    }

    /** Parameters of every TTS packet (opcode 0x000B) received, in order. */
    public List<byte[]> getTtsPackets() {
        return new ArrayList<>(ttsPackets);
    }

    /** Opcode of every command received, in order. */
    public List<Integer> getReceivedOpcodes() {
        return new ArrayList<>(receivedOpcodes);
    }

    /**
     * Sends a caller-ID event (0x0005), as on an incoming call.
     *
     * @param type 0 phone number, 1 name
     */
    public void sendCallerId(int type, String callerId) throws IOException {
        byte[] id = callerId.getBytes(StandardCharsets.UTF_8);
        byte[] params = new byte[2 + id.length];
        params[0] = (byte) type;
        params[1] = (byte) id.length;
        System.arraycopy(id, 0, params, 2, id.length);
        event(0x0005, params);
    }

    private void handle(TransportLayerPacket packet) throws IOException {
        int opcode = packet.getOpcode();
        byte[] p = packet.getParameters();
        receivedOpcodes.add(opcode);
        switch (opcode) {
            case 0x000C: // info request: version or capability
                ack(opcode, 0);
                if (p[0] == 0) {
                    event(0x0011, new byte[]{0, 0, (byte) (cmdSetVersion >> 8), (byte) cmdSetVersion});
                } else {
                    byte[] info = new byte[8];
                    info[0] = 1;
                    System.arraycopy(capability, 0, info, 2, 6);
                    event(0x0011, info);
                }
                break;
            case 0x0014: { // set name
                String name = new String(p, 2, p[1] & 0xFF, StandardCharsets.UTF_8);
                if (p[0] == 0) {
                    leName = name;
                } else {
                    brEdrName = name;
                }
                ack(opcode, 0);
                break;
            }
            case 0x0015: // get prompt language
                ack(opcode, 0);
                event(0x0017, new byte[]{language, (byte) supportedLanguages});
                break;
            case 0x0016: // set language
                language = p[0];
                ack(opcode, 0);
                break;
            case 0x0017: { // get name
                ack(opcode, 0);
                byte[] name = (p[0] == 0 ? leName : brEdrName).getBytes(StandardCharsets.UTF_8);
                byte[] params = new byte[2 + name.length];
                params[0] = p[0];
                params[1] = (byte) name.length;
                System.arraycopy(name, 0, params, 2, name.length);
                event(0x0018, params);
                break;
            }
            case 0x0018: // get status
                if (p[0] == 0) {
                    ack(opcode, 0);
                    event(0x0019, new byte[]{0, rwsState});
                } else if (p[0] == 1) {
                    ack(opcode, 0);
                    event(0x0019, new byte[]{1, rwsChannel});
                } else if (p[0] == 2) {
                    ack(opcode, 0);
                    event(0x0019, new byte[]{2, (byte) primaryBattery, (byte) secondaryBattery});
                } else if (p[0] == 3) {
                    ack(opcode, 0);
                    event(0x0019, new byte[]{3, passthrough});
                } else {
                    ack(opcode, 1);
                }
                break;
            case 0x0004: // MMI
                if (p[0] == 'e') {
                    passthrough ^= 1;
                } else if (p[0] == 't') {
                    rwsChannel ^= 1;
                }
                ack(opcode, 0);
                break;
            case 0x0008: // tone
                ack(opcode, 0);
                break;
            case 0x000B: // TTS
                ttsPackets.add(p);
                ack(opcode, 0);
                if (p.length > 0 && p[0] == 0) {
                    // session open: ask for the audio (mechanism 0: type 0, mechanism 1: type 5)
                    event(0x000E, new byte[]{(byte) (cmdSetVersion == 0 ? 0x00 : 0x05)});
                }
                break;
            case 0x0204: { // set DSP audio EQ: [sample rate index][EQ data]
                byte[] payload = new byte[p.length - 1];
                System.arraycopy(p, 1, payload, 0, payload.length);
                EqBlock block = new EqBlock(p[0], payload);
                eqBlocks.add(block);
                synchronized (currentEq) {
                    currentEq.put(p[0], block);
                }
                ack(opcode, 0);
                break;
            }
            case 0x0206: // clear DSP audio EQ
                synchronized (currentEq) {
                    currentEq.clear();
                }
                ack(opcode, 0);
                break;
            default:
                if (cmdSetVersion == 0) {
                    handleV0(opcode);
                } else {
                    handleV1(opcode, p);
                }
                break;
        }
    }

    private void handleV0(int opcode) throws IOException {
        if (opcode == 0x0205) { // get DSP audio EQ: the block at the lowest sample rate index held
            EqBlock block;
            synchronized (currentEq) {
                block = currentEq.isEmpty() ? null : currentEq.values().iterator().next();
            }
            if (block == null) {
                ack(opcode, 1);
                return;
            }
            ack(opcode, 0);
            byte[] params = new byte[2 + block.payload.length];
            params[0] = (byte) 0xFF;
            params[1] = block.sampleRate;
            System.arraycopy(block.payload, 0, params, 2, block.payload.length);
            event(0x0204, params);
        } else {
            ack(opcode, 1);
        }
    }

    private void handleV1(int opcode, byte[] p) throws IOException {
        switch (opcode) {
            case 0x0200: // query: 0 EQ state, 1 entry number (none held)
                ack(opcode, 0);
                event(0x0200, new byte[]{p[0], p[0] == 0 ? eqState : 0});
                break;
            case 0x0201:
                eqState = 1;
                ack(opcode, 0);
                break;
            case 0x0202:
                eqState = 0;
                ack(opcode, 0);
                break;
            case 0x0205:
                eqIndex = p[0];
                ack(opcode, 0);
                break;
            case 0x0209:
                ack(opcode, 0);
                event(0x0202, new byte[]{eqIndex});
                break;
            default:
                ack(opcode, 1);
                break;
        }
    }

    private void ack(int opcode, int status) throws IOException {
        write(CommandContract.buildPacket((short) TransportLayerPacket.OPCODE_ACK,
                new byte[]{(byte) opcode, (byte) (opcode >> 8), (byte) status}));
    }

    private void event(int opcode, byte[] params) throws IOException {
        write(CommandContract.buildPacket((short) opcode, params));
    }

    private synchronized void write(byte[] packet) throws IOException {
        toApp.write(packet);
        toApp.flush();
    }

    /**
     * Raw advertising data of an earbud in the first format the app decodes: flags, then a 128-bit
     * UUID field whose bytes 8-13 are the MAC byte-reversed and byte 14 the count of odd MAC
     * bytes, then the complete local name (at most 8 bytes, to stay within 31).
     *
     * @param mac "AA:BB:CC:DD:EE:FF"
     */
    public static byte[] advertisement(String mac, String name) {
        String[] parts = mac.split(":");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(0x01);
        out.write(0x05);
        out.write(0x11);
        out.write(0x06);
        byte[] prefix = {(byte) 0xED, (byte) 0xBA, 0x52, (byte) 0x86, 0x20, 0x23, 0x4A, 0x23};
        out.write(prefix, 0, prefix.length);
        int parity = 0;
        for (int i = parts.length - 1; i >= 0; i--) {
            int b = Integer.parseInt(parts[i], 16);
            out.write(b);
            parity += b & 1;
        }
        out.write(parity);
        out.write(0x00);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }
}
