// Stand-in for the coreprogress upload-progress helper that UploadService uses; it is not
// available from Maven Central.
package cn.edu.zafu.coreprogress.helper;

import cn.edu.zafu.coreprogress.listener.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/** Wraps request bodies so that the bytes they write are counted and reported. */
public final class ProgressHelper {

    private ProgressHelper() {
    }

    /**
     * Returns a body with the same content type, length and bytes as the given one that calls
     * listener.onProgress(written, contentLength, written == contentLength) each time bytes pass
     * to the network. Each write of the body counts from zero.
     */
    public static RequestBody addProgressRequestListener(final RequestBody body,
            final ProgressListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long contentLength = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        listener.onProgress(written, contentLength, written == contentLength);
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }
}
