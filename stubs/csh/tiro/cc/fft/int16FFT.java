// Stand-in for the vendor's fixed-point FFT (csh.tiro.cc.fft.int16FFT), which no registry serves:
// a Hann window, the bit-reversal reorder and an in-place radix-2 FFT on 16 bit values, each stage
// scaled by 1/2 so the values stay in range. Lengths are powers of two.
package csh.tiro.cc.fft;

public class int16FFT {
    public static void WindowCalc(short[] data, char winType) {
        int n = data.length;
        for (int i = 0; i < n; i++) {
            data[i] = (short) (data[i] * 0.5 * (1 - Math.cos(2 * Math.PI * i / (n - 1))));
        }
    }

    public static void Bit_Reverse(short[] data) {
        int n = data.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j |= bit;
            if (i < j) {
                short t = data[i];
                data[i] = data[j];
                data[j] = t;
            }
        }
    }

    /**
     * Transforms re (bit-reversed, from Bit_Reverse) and im in place.
     */
    public static void Int_FFT(short[] re, short[] im) {
        int n = re.length;
        for (int len = 2; len <= n; len <<= 1) {
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double angle = -2 * Math.PI * k / len;
                    int wr = (int) Math.round(Math.cos(angle) * 32767);
                    int wi = (int) Math.round(Math.sin(angle) * 32767);
                    int a = i + k;
                    int b = a + len / 2;
                    int tr = (re[b] * wr - im[b] * wi) >> 15;
                    int ti = (re[b] * wi + im[b] * wr) >> 15;
                    int ar = re[a];
                    int ai = im[a];
                    re[a] = (short) ((ar + tr) >> 1);
                    im[a] = (short) ((ai + ti) >> 1);
                    re[b] = (short) ((ar - tr) >> 1);
                    im[b] = (short) ((ai - ti) >> 1);
                }
            }
        }
    }
}
