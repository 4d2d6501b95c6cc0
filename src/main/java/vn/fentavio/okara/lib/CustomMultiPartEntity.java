/*
 * Wraps the stream passed to writeTo so each byte the multipart superclass writes adds to a
 * running count. That cumulative byte total, not a percent, goes to the listener after every
 * write. The constructor's listener must not be null, since each write calls it.
 */
package vn.fentavio.okara.lib;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that tells its listener, while it is written, the number of bytes written so far.
 */
public class CustomMultiPartEntity extends MultipartEntity {
    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;

    public CustomMultiPartEntity(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new FilterOutputStream(outstream) {
            long transferred;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                // Both write forms add to the same counter: a 100-byte array write followed by one
                // single byte reports 100, then 101.
                transferred += len;
                listener.transferred(transferred);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                transferred++;
                listener.transferred(transferred);
            }
        });
    }
}
