package com.realsil.sdk.bbpro;

/**
 * EQ math: turns a peaking equalizer (centre frequency, Q and gain in dB per stage) into the
 * DSP's biquad coefficient blocks, and turns a block back into the equalizer.
 * <p>
 * calculateEq returns one 216-byte block per DSP sample rate, 44100 Hz then 48000 Hz. A block is
 * a 12-byte header (u32 LE sample rate, u16 LE payload length, 6 zero bytes) and a 204-byte
 * payload:
 * <pre>
 * [0]      u8     stage count (1..10)
 * [1]      u8     accuracy: fraction bits of the coefficients
 * [2..3]   i16 LE global gain in 0.01 dB
 * [4..203] 10 stages x 5 i32 LE coefficients b0, b1, b2, a1, a2 (normalised by a0)
 * </pre>
 * Each used stage is an RBJ peaking filter, H(z) = (b0 + b1 z^-1 + b2 z^-2) / (1 + a1 z^-1 + a2 z^-2);
 * unused stages pass through (b0 = 1, the rest 0).
 */
public class DspConfig {
    private static final int MAX_STAGE_NUM = 10;
    private static final int BLOCK_HEADER_LENGTH = 12;
    private static final int PAYLOAD_LENGTH = 204;
    private static final int BLOCK_LENGTH = BLOCK_HEADER_LENGTH + PAYLOAD_LENGTH;
    private static final int[] SAMPLE_RATES = new int[]{44100, 48000};
    /**
     * Q4.27: coefficients up to +/-16
     */
    private static final int ACCURACY = 27;
    private static final int GLOBAL_GAIN = 0;
    private static final int BIQUAD_TYPE_PEAKING = 0;

    /**
     * The header in front of the payload that parseEq reads: 2 bytes, u16 LE length, 4 bytes.
     */
    private static final int PARSE_HEADER_LENGTH = 8;

    public static class SigProcEQ_T {
        public int StageNum;
        /**
         * dB
         */
        public double GlobalGain;
        public int SampleFreq;
        public int Accuracy;
        public double[] Freq;
        public double[] Gain;
        public double[] Q;
        public int[] BiquadType;
    }

    public DspConfig() {
    }

    /**
     * @return two blocks (432 bytes): the EQ at 44100 Hz, then at 48000 Hz; null when the stage
     * count is not 1..10, an array is shorter than it, a frequency is not below half the sample
     * rate, a Q is not positive or a coefficient does not fit.
     */
    public byte[] calculateEq(int stageNum, double[] gains, double[] freq, double[] q) {
        if (stageNum < 1 || stageNum > MAX_STAGE_NUM || gains == null || freq == null || q == null
                || gains.length < stageNum || freq.length < stageNum || q.length < stageNum) {
            return null;
        }
        byte[] out = new byte[BLOCK_LENGTH * SAMPLE_RATES.length];
        for (int k = 0; k < SAMPLE_RATES.length; k++) {
            int sampleRate = SAMPLE_RATES[k];
            int offset = BLOCK_LENGTH * k;
            putLe(out, offset, sampleRate, 4);
            putLe(out, offset + 4, PAYLOAD_LENGTH, 2);

            int pos = offset + BLOCK_HEADER_LENGTH;
            out[pos] = (byte) stageNum;
            out[pos + 1] = (byte) ACCURACY;
            putLe(out, pos + 2, GLOBAL_GAIN, 2);
            pos += 4;
            for (int i = 0; i < MAX_STAGE_NUM; i++) {
                double[] coef;
                if (i < stageNum) {
                    if (freq[i] <= 0 || freq[i] >= sampleRate / 2.0 || q[i] <= 0) {
                        return null;
                    }
                    coef = peaking(sampleRate, freq[i], q[i], gains[i]);
                } else {
                    coef = new double[]{1, 0, 0, 0, 0};
                }
                for (double c : coef) {
                    double fixed = Math.rint(c * (1 << ACCURACY));
                    if (!(fixed >= Integer.MIN_VALUE && fixed <= Integer.MAX_VALUE)) {
                        return null;
                    }
                    putLe(out, pos, (int) fixed, 4);
                    pos += 4;
                }
            }
        }
        return out;
    }

    /**
     * @param in         [0, 0][u16 LE payload length + 4][0, 0, 0, 0][payload]
     * @param sampleFreq the sample rate the payload was computed for
     */
    public SigProcEQ_T parseEq(byte[] in, int sampleFreq) {
        int len = ((in[2] & 0xFF) | ((in[3] & 0xFF) << 8)) - 4;
        byte[] payload = new byte[len];
        System.arraycopy(in, PARSE_HEADER_LENGTH, payload, 0, len);

        SigProcEQ_T eq = new SigProcEQ_T();
        eq.StageNum = payload[0] & 0xFF;
        eq.Accuracy = payload[1] & 0xFF;
        eq.GlobalGain = (short) getLe(payload, 2, 2) / 100.0;
        eq.SampleFreq = sampleFreq;
        eq.Freq = new double[MAX_STAGE_NUM];
        eq.Gain = new double[MAX_STAGE_NUM];
        eq.Q = new double[MAX_STAGE_NUM];
        eq.BiquadType = new int[MAX_STAGE_NUM];

        double scale = 1L << eq.Accuracy;
        for (int i = 0; i < eq.StageNum; i++) {
            int pos = 4 + i * 20;
            double b0 = getLe(payload, pos, 4) / scale;
            double b2 = getLe(payload, pos + 8, 4) / scale;
            double a1 = getLe(payload, pos + 12, 4) / scale;
            double a2 = getLe(payload, pos + 16, 4) / scale;
            // With a0 = 1 + alpha / A: 1 + a2 = 2 / a0, 1 - a2 = 2 alpha / A / a0,
            // b0 - b2 = 2 alpha A / a0 and a1 = -2 cos(w0) / a0.
            double alphaOverA = (1 - a2) / (1 + a2);
            double alphaTimesA = (b0 - b2) / (1 + a2);
            double cosW0 = -a1 / (1 + a2);
            double w0 = Math.acos(Math.max(-1, Math.min(1, cosW0)));
            double amp = Math.sqrt(alphaTimesA / alphaOverA);
            double alpha = Math.sqrt(alphaTimesA * alphaOverA);
            eq.Freq[i] = w0 * sampleFreq / (2 * Math.PI);
            eq.Q[i] = Math.sin(w0) / (2 * alpha);
            eq.Gain[i] = 40 * Math.log10(amp);
            eq.BiquadType[i] = BIQUAD_TYPE_PEAKING;
        }
        return eq;
    }

    /**
     * RBJ peaking EQ, normalised by a0: {b0, b1, b2, a1, a2}.
     */
    private static double[] peaking(int sampleRate, double freq, double q, double gain) {
        double amp = Math.pow(10, gain / 40);
        double w0 = 2 * Math.PI * freq / sampleRate;
        double alpha = Math.sin(w0) / (2 * q);
        double a0 = 1 + alpha / amp;
        double b1 = -2 * Math.cos(w0) / a0;
        return new double[]{
                (1 + alpha * amp) / a0,
                b1,
                (1 - alpha * amp) / a0,
                b1,
                (1 - alpha / amp) / a0
        };
    }

    private static void putLe(byte[] buf, int offset, int value, int size) {
        for (int i = 0; i < size; i++) {
            buf[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static int getLe(byte[] buf, int offset, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            value |= (buf[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }
}
