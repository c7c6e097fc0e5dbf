/*
 * Holds SM4 cipher state: a mode value, a padding flag and a 32-entry key array.
 */
package fox.core.security.sm;

public class SM4_Context {

    public int mode = 1;
    public long[] sk;
    public boolean isPadding = true;

    public SM4_Context() {
        sk = new long[32];
    }
}
