/*
 * Wraps an input stream so that, when the security manager's scopes include IO, the whole source
 * is read into memory on first use, decrypted with the public cipher and then served from a byte
 * array. Otherwise every call passes straight through to the wrapped stream. All overridden
 * methods go through getStream, so whichever of read, skip, available, mark, markSupported or
 * close comes first triggers the read and decryption.
 */
package fox.core.security.io;

import fox.core.security.ICipher;
import fox.core.security.SecurityScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SecurityInputStream extends FilterInputStream {

    private ByteArrayInputStream stream;

    private boolean securityMode = false;

    public SecurityInputStream(InputStream in) {
        super(in);

        // The mode is fixed when the stream is built; later changes to the security scopes do not
        // affect an existing instance.
        securityMode = fox.core.security.SecurityManager.getInstance().contains(SecurityScope.IO);
    }

    /**
     * Builds the decrypted stream once and reuses it afterwards. The wrapped source is closed in
     * the finally block whether decryption succeeds or fails, and any exception from reading or
     * decrypting is rethrown as an IOException with the original as its cause.
     */
    private InputStream getStream() throws IOException {

        if (securityMode) {
            if (stream == null) {
                try {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    while ((len = in.read(buffer)) != -1) {
                        byteOut.write(buffer, 0, len);
                    }
                    byte[] bytes = byteOut.toByteArray();

                    ICipher cipher = fox.core.security.SecurityManager.getInstance().getPublicCipher();

                    byte[] decryptBytes = cipher.decrypt(bytes);
                    stream = new ByteArrayInputStream(decryptBytes);
                } catch (Exception e) {
                    throw new IOException(e.getMessage(), e);
                } finally {
                    in.close();
                }
            }
            return stream;
        } else {
            return in;
        }
    }

    @Override
    public int read() throws IOException {
        return getStream().read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Delegates to the three-argument form so that this overload also goes through getStream.
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return getStream().read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return getStream().skip(n);
    }

    @Override
    public int available() throws IOException {
        return getStream().available();
    }

    @Override
    public void close() throws IOException {
        // Calling close before any read still reads and decrypts the whole source first; the
        // wrapped source itself was already closed at that point.
        getStream().close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // mark cannot throw a checked exception, so a failure to build the stream is swallowed
        // here.
        try {
            getStream().mark(readlimit);
        } catch (Exception e) {
            //ignore
        }

    }

    @Override
    public synchronized void reset() throws IOException {
        getStream().reset();
    }

    @Override
    public boolean markSupported() {
        // Reports false when the stream cannot be built; in security mode the in-memory stream is
        // asked instead of the source.
        try {
            return getStream().markSupported();
        } catch (Exception e) {
            //ignore;
            return false;
        }
    }
}
