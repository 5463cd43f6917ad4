package csh.tiro.cc;

/**
 * Stand-in for the shoe vendor's packet encoder, which no registry serves: copies the packet and
 * appends one check byte, the XOR of its bytes.
 */
public class BleKey {
    public static void BleKeyWrite(byte[] in, byte[] out) {
        byte check = 0;
        for (int i = 0; i < in.length; i++) {
            out[i] = in[i];
            check ^= in[i];
        }
        out[in.length] = check;
    }
}
