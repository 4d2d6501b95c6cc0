/*
 * Wraps the stream given to writeTo so every byte the multipart superclass writes is counted.
 * After each write, the listener set by setListener gets written*100/total as a percent. The
 * listener field is read on each write, so it may be set at any time before writing; while it is
 * null, bytes are still counted but nothing is reported.
 */
package vn.fentavio.okara.lib;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A multipart body that tells its listener, while it is written, the percent of it written so far.
 */
public class CountingMultiPartEntity extends MultipartEntity {
    private UploadProgressListener listener;

    public CountingMultiPartEntity(HttpMultipartMode mode, String boundary, Charset charset) {
        super(mode, boundary, charset);
    }

    public void setListener(UploadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Total comes from getContentLength. When it is zero or negative, as for an unknown
        // length, no percent is reported, which also keeps the division below from dividing by
        // zero.
        final long total = getContentLength();
        super.writeTo(new FilterOutputStream(outstream) {
            long written;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                count(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                count(1);
            }

            private void count(int len) {
                written += len;
                if (listener != null && total > 0) {
                    // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                    // 51200/2048 = 25. The product is a long, so it cannot overflow before the int
                    // cast.
                    listener.transferred((int) (written * 100 / total));
                }
            }
        });
    }
}
