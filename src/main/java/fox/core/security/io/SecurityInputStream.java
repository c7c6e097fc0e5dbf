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

        fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
        securityMode = securityManager.contains(SecurityScope.IO);
    }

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

                    fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
                    ICipher cipher = securityManager.getPublicCipher();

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
        InputStream input = getStream();
        return input.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        InputStream input = getStream();
        return input.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        InputStream input = getStream();
        return input.skip(n);
    }

    @Override
    public int available() throws IOException {
        InputStream input = getStream();
        return input.available();
    }

    @Override
    public void close() throws IOException {
        InputStream input = getStream();
        input.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            InputStream input = getStream();
            input.mark(readlimit);
        } catch (Exception e) {
            //ignore
        }

    }

    @Override
    public synchronized void reset() throws IOException {
        InputStream input = getStream();
        input.reset();
    }

    @Override
    public boolean markSupported() {
        try {
            InputStream input = getStream();
            return input.markSupported();
        } catch (Exception e) {
            //ignore;
            return false;
        }
    }
}
