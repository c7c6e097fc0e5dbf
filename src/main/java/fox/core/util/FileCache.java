/*
 * Keeps an in-memory copy of one file's bytes and rereads the file only when its modification time
 * differs from the time recorded at the last read or write. One lock guards cache and
 * lastModified, so read, write and isModified see them consistently. The existence checks in
 * exists and at the start of read run outside that lock. read returns a copy and write stores a
 * copy, so callers never share the cached array.
 */
package fox.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileCache {


    private Lock lock = new ReentrantLock();

    private String path;
    /**
     * Holds -1 until the first load or write. It is compared by equality with File.lastModified,
     * so any timestamp change, forward or back, triggers a reload.
     */
    private long lastModified = -1;
    private byte[] cache;

    public FileCache(String path) {
        this.path = path;
    }

    public byte[] read() throws IOException {
        File file = new File(this.path);
        if (!file.isFile()) {
            throw new IOException("file " + this.path + " not exist");
        }
        boolean reload = false;
        byte[] data;
        lock.lock();
        try {
            if (cache == null) {
                reload = true;
            } else {
                long curModified = file.lastModified();
                if (lastModified != curModified) {
                    reload = true;
                }
            }

            if (reload) {
                InputStream in = null;
                try {
                    // The timestamp is taken before reading. A write landing during the read
                    // leaves a newer timestamp and forces another reload next time.
                    long modified = file.lastModified();
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    in = new BufferedInputStream(new FileInputStream(file));
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    while ((len = in.read(buffer)) != -1) {
                        byteOut.write(buffer, 0, len);
                    }
                    cache = byteOut.toByteArray();
                    lastModified = modified;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
            data = cache;
        } finally {
            lock.unlock();
        }
        // Copying outside the lock is enough because cache is only ever replaced, never changed in
        // place.
        byte[] bytes = new byte[data.length];
        System.arraycopy(data, 0, bytes, 0, bytes.length);
        return bytes;
    }

    public void write(byte[] bytes) throws IOException {
        // Copied first, so later changes to the caller's array cannot alter the cache.
        byte[] newBytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
        File file = new File(this.path);
        OutputStream out = null;
        lock.lock();
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            out.write(newBytes);
            out.flush();
            cache = newBytes;
        } finally {
            if (out != null) {
                try {
                    out.close();
                    // The timestamp is recorded only after close succeeds. A failed close keeps
                    // the old value, so the next read reloads from disk; the close exception
                    // itself is dropped.
                    lastModified = file.lastModified();
                } catch (Exception e) {

                }
            }
            lock.unlock();
        }
    }

    public boolean exists() {
        File file = new File(this.path);
        return file.exists();
    }

    /**
     * A missing file counts as unmodified. An existing file with nothing cached counts as
     * modified.
     */
    public boolean isModified() {
        File file = new File(this.path);
        if (!file.exists()) {
            return false;
        }
        lock.lock();
        try {
            if (cache == null) {
                return true;
            }
            long curModified = file.lastModified();
            if (lastModified == curModified) {
                return false;
            }
            return true;
        } finally {
            lock.unlock();
        }
    }
}
