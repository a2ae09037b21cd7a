/*
 * Delegates type and length to the wrapped body and wraps its source once. Each read through that
 * source updates a running byte count and calls the listener with the blob name and destination
 * path the body was built with.
 */
package world.juicy.virtours.sync.service.progress;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps a response body and reports to the {@link ProgressListener} the bytes read so far, the
 * content length and, once the source is exhausted, that the file is done.
 */
public class ProgressResponseBody extends ResponseBody {

    private final String blobName;
    private final String destinationPath;
    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(String blobName, String destinationPath, ResponseBody responseBody,
                                ProgressListener progressListener) {
        this.blobName = blobName;
        this.destinationPath = destinationPath;
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() throws IOException {
        // Built once and reused, so every caller reads the same counted stream and the count never
        // restarts.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(progressSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source progressSource(Source source) {
        return new ForwardingSource(source) {
            // The running total for this source.
            private long totalBytesRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // A read of -1 means the source is exhausted; the listener is then called once
                // more with done set and the total unchanged.
                final boolean done = bytesRead == -1;
                if (!done) {
                    totalBytesRead += bytesRead;
                }
                if (progressListener != null) {
                    // Called on every read. contentLength() is the wrapped body's length and is -1
                    // when that length is unknown.
                    progressListener.update(blobName, destinationPath, totalBytesRead, contentLength(), done);
                }
                return bytesRead;
            }
        };
    }
}
