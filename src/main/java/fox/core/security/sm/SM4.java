/*
 * Each encrypt or decrypt call builds a fresh SM4_Context, expands the stored key into 32 round
 * keys, then runs every 16-byte block independently through the same 32-round function. Encryption
 * pads before the block loop and decryption strips the padding after it, so an instance keeps only
 * its key and calls share no other state.
 */
package fox.core.security.sm;

import fox.core.security.ICipher;

/**
 * SM4 分组密码（GB/T 32907-2016），ECB 模式，PKCS#7 填充；轮密钥与模式保存在 SM4_Context 中。
 */
public class SM4 implements ICipher {

    /**
     * These mode values are stored in SM4_Context.mode; cryptEcb tests them to decide whether to
     * pad or unpad.
     */
    public static final int SM4_ENCRYPT = 1;
    public static final int SM4_DECRYPT = 0;

    private static final int BLOCK_SIZE = 16;

    /**
     * A 256-entry byte substitution table that tau indexes with each byte of its input.
     */
    private static final int[] SBOX = {
        0xd6, 0x90, 0xe9, 0xfe, 0xcc, 0xe1, 0x3d, 0xb7, 0x16, 0xb6, 0x14, 0xc2, 0x28, 0xfb, 0x2c, 0x05,
        0x2b, 0x67, 0x9a, 0x76, 0x2a, 0xbe, 0x04, 0xc3, 0xaa, 0x44, 0x13, 0x26, 0x49, 0x86, 0x06, 0x99,
        0x9c, 0x42, 0x50, 0xf4, 0x91, 0xef, 0x98, 0x7a, 0x33, 0x54, 0x0b, 0x43, 0xed, 0xcf, 0xac, 0x62,
        0xe4, 0xb3, 0x1c, 0xa9, 0xc9, 0x08, 0xe8, 0x95, 0x80, 0xdf, 0x94, 0xfa, 0x75, 0x8f, 0x3f, 0xa6,
        0x47, 0x07, 0xa7, 0xfc, 0xf3, 0x73, 0x17, 0xba, 0x83, 0x59, 0x3c, 0x19, 0xe6, 0x85, 0x4f, 0xa8,
        0x68, 0x6b, 0x81, 0xb2, 0x71, 0x64, 0xda, 0x8b, 0xf8, 0xeb, 0x0f, 0x4b, 0x70, 0x56, 0x9d, 0x35,
        0x1e, 0x24, 0x0e, 0x5e, 0x63, 0x58, 0xd1, 0xa2, 0x25, 0x22, 0x7c, 0x3b, 0x01, 0x21, 0x78, 0x87,
        0xd4, 0x00, 0x46, 0x57, 0x9f, 0xd3, 0x27, 0x52, 0x4c, 0x36, 0x02, 0xe7, 0xa0, 0xc4, 0xc8, 0x9e,
        0xea, 0xbf, 0x8a, 0xd2, 0x40, 0xc7, 0x38, 0xb5, 0xa3, 0xf7, 0xf2, 0xce, 0xf9, 0x61, 0x15, 0xa1,
        0xe0, 0xae, 0x5d, 0xa4, 0x9b, 0x34, 0x1a, 0x55, 0xad, 0x93, 0x32, 0x30, 0xf5, 0x8c, 0xb1, 0xe3,
        0x1d, 0xf6, 0xe2, 0x2e, 0x82, 0x66, 0xca, 0x60, 0xc0, 0x29, 0x23, 0xab, 0x0d, 0x53, 0x4e, 0x6f,
        0xd5, 0xdb, 0x37, 0x45, 0xde, 0xfd, 0x8e, 0x2f, 0x03, 0xff, 0x6a, 0x72, 0x6d, 0x6c, 0x5b, 0x51,
        0x8d, 0x1b, 0xaf, 0x92, 0xbb, 0xdd, 0xbc, 0x7f, 0x11, 0xd9, 0x5c, 0x41, 0x1f, 0x10, 0x5a, 0xd8,
        0x0a, 0xc1, 0x31, 0x88, 0xa5, 0xcd, 0x7b, 0xbd, 0x2d, 0x74, 0xd0, 0x12, 0xb8, 0xe5, 0xb4, 0xb0,
        0x89, 0x69, 0x97, 0x4a, 0x0c, 0x96, 0x77, 0x7e, 0x65, 0xb9, 0xf1, 0x09, 0xc5, 0x6e, 0xc6, 0x84,
        0x18, 0xf0, 0x7d, 0xec, 0x3a, 0xdc, 0x4d, 0x20, 0x79, 0xee, 0x5f, 0x3e, 0xd7, 0xcb, 0x39, 0x48
    };

    /**
     * Four constant words XORed with the four key words before key expansion.
     */
    private static final int[] FK = { 0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc };

    // CK[i] 的第 j 个字节为 (4i + j) * 7 mod 256
    private static final int[] CK = new int[32];

    static {
        // For example, CK[0] packs the bytes 0, 7, 14 and 21 into 0x00070e15, and for i = 9 the
        // bytes 252 and 259 & 0xff = 3 show the wrap at 256.
        for (int i = 0; i < 32; i++) {
            int ck = 0;
            for (int j = 0; j < 4; j++) {
                ck = (ck << 8) | (((4 * i + j) * 7) & 0xff);
            }
            CK[i] = ck;
        }
    }

    private final byte[] key;

    /**
     * @param key 16 字节密钥
     */
    public SM4(byte[] key) {
        // The key must already be exactly 16 bytes, because CipherFactory fits keys before calling
        // this; the array is cloned so later changes by the caller cannot alter this cipher's key.
        if (key == null || key.length != BLOCK_SIZE) {
            throw new IllegalArgumentException("SM4 key must be 16 bytes");
        }
        this.key = key.clone();
    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        // A new context per call re-expands the key each time, but it keeps calls on a shared
        // instance from touching each other's round keys.
        SM4_Context ctx = new SM4_Context();
        ctx.isPadding = true;
        setKeyEnc(ctx, key);
        return cryptEcb(ctx, data);
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        SM4_Context ctx = new SM4_Context();
        ctx.isPadding = true;
        setKeyDec(ctx, key);
        return cryptEcb(ctx, data);
    }

    static void setKeyEnc(SM4_Context ctx, byte[] key) {
        ctx.mode = SM4_ENCRYPT;
        expandKey(ctx.sk, key);
    }

    static void setKeyDec(SM4_Context ctx, byte[] key) {
        ctx.mode = SM4_DECRYPT;
        expandKey(ctx.sk, key);
        // 解密使用逆序轮密钥
        for (int i = 0; i < 16; i++) {
            // Swapping the 16 mirrored pairs reverses all 32 keys; cryptBlock is identical for
            // both directions, so this reversal alone turns it into decryption.
            long t = ctx.sk[i];
            ctx.sk[i] = ctx.sk[31 - i];
            ctx.sk[31 - i] = t;
        }
    }

    static byte[] cryptEcb(SM4_Context ctx, byte[] input) throws Exception {
        // Padding always adds 1 to 16 bytes, so an empty input encrypts to one block of sixteen
        // 0x10 bytes.
        if (ctx.isPadding && ctx.mode == SM4_ENCRYPT) {
            input = pad(input);
        }
        // For decryption the input must already be whole blocks, so a 20-byte ciphertext throws
        // here.
        if (input.length % BLOCK_SIZE != 0) {
            throw new IllegalArgumentException("SM4 input length must be a multiple of 16");
        }

        int[] rk = new int[32];
        for (int i = 0; i < 32; i++) {
            // Round keys are held as longs with the high bits clear, and the cast recovers the
            // 32-bit word.
            rk[i] = (int) ctx.sk[i];
        }
        byte[] output = new byte[input.length];
        for (int off = 0; off < input.length; off += BLOCK_SIZE) {
            cryptBlock(rk, input, off, output, off);
        }

        // An empty ciphertext passes the length check but fails here, because unpad finds no
        // padding byte.
        if (ctx.isPadding && ctx.mode == SM4_DECRYPT) {
            output = unpad(output);
        }
        return output;
    }

    private static void expandKey(long[] sk, byte[] key) {
        int[] k = new int[36];
        for (int i = 0; i < 4; i++) {
            // Key words are read big-endian; k[0..3] seed the schedule and k[4..35] become the 32
            // round keys, each stored unsigned through the mask.
            k[i] = getInt(key, i * 4) ^ FK[i];
        }
        for (int i = 0; i < 32; i++) {
            int b = tau(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ CK[i]);
            k[i + 4] = k[i] ^ b ^ Integer.rotateLeft(b, 13) ^ Integer.rotateLeft(b, 23);
            sk[i] = k[i + 4] & 0xffffffffL;
        }
    }

    private static void cryptBlock(int[] rk, byte[] in, int inOff, byte[] out, int outOff) {
        int x0 = getInt(in, inOff);
        int x1 = getInt(in, inOff + 4);
        int x2 = getInt(in, inOff + 8);
        int x3 = getInt(in, inOff + 12);
        for (int i = 0; i < 32; i++) {
            // Each round replaces the oldest of the four words with x0 XOR L(tau(...)), sliding
            // the window so that after 32 rounds x0..x3 hold the last four words.
            int b = tau(x1 ^ x2 ^ x3 ^ rk[i]);
            int x4 = x0 ^ b ^ Integer.rotateLeft(b, 2) ^ Integer.rotateLeft(b, 10)
                    ^ Integer.rotateLeft(b, 18) ^ Integer.rotateLeft(b, 24);
            x0 = x1;
            x1 = x2;
            x2 = x3;
            x3 = x4;
        }
        // 反序变换 R
        putInt(x3, out, outOff);
        putInt(x2, out, outOff + 4);
        putInt(x1, out, outOff + 8);
        putInt(x0, out, outOff + 12);
    }

    // 非线性变换 τ：逐字节 S 盒替换
    private static int tau(int a) {
        return (SBOX[(a >>> 24) & 0xff] << 24) | (SBOX[(a >>> 16) & 0xff] << 16)
                | (SBOX[(a >>> 8) & 0xff] << 8) | SBOX[a & 0xff];
    }

    private static int getInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static void putInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static byte[] pad(byte[] input) {
        // p is between 1 and 16: a 20-byte input gets 12 bytes of 0x0c (32 in total), and a
        // 16-byte input gets a full extra block of 0x10.
        int p = BLOCK_SIZE - input.length % BLOCK_SIZE;
        byte[] res = new byte[input.length + p];
        System.arraycopy(input, 0, res, 0, input.length);
        for (int i = input.length; i < res.length; i++) {
            res[i] = (byte) p;
        }
        return res;
    }

    private static byte[] unpad(byte[] input) throws Exception {
        int len = input.length;
        int p = len == 0 ? 0 : input[len - 1] & 0xff;
        // The last byte gives the pad length, which must be 1 to 16 and fit in the data, and all p
        // trailing bytes must equal it; otherwise a wrong key or corrupt data is reported as bad
        // padding.
        if (p < 1 || p > BLOCK_SIZE || p > len) {
            throw new Exception("SM4 bad padding");
        }
        for (int i = len - p; i < len; i++) {
            if ((input[i] & 0xff) != p) {
                throw new Exception("SM4 bad padding");
            }
        }
        byte[] res = new byte[len - p];
        System.arraycopy(input, 0, res, 0, res.length);
        return res;
    }
}
