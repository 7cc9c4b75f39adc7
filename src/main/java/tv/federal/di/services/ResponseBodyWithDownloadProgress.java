/*
 * Reports download progress while the body is read. source() wraps the body's source once, and
 * every read adds the bytes it got to a running total. When the length is known, each callback
 * gets 100 times the total divided by the length, cut to an int.
 */
package tv.federal.di.services;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a download's body and tells each IDownloadProgressCallback the percentage read so far.
 */
public class ResponseBodyWithDownloadProgress extends ResponseBody {
    private final ResponseBody responseBody;
    /**
     * A raw set. Each element is cast to IDownloadProgressCallback when used, so any other type
     * throws ClassCastException.
     */
    private final HashSet downloadProgressCallbacks;
    private BufferedSource bufferedSource;

    public ResponseBodyWithDownloadProgress(ResponseBody responseBody, HashSet downloadProgressCallbacks) {
        this.responseBody = responseBody;
        this.downloadProgressCallbacks = downloadProgressCallbacks;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once, so every caller shares the same source and one running total.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                private long totalRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // The end of the stream returns -1, which adds nothing, so the last call
                    // repeats the last percentage.
                    totalRead += read != -1 ? read : 0;
                    long length = contentLength();
                    // An unknown length (-1) gives no percentage.
                    if (length > 0) {
                        // Integer division truncates. For a length of 2000, reading 500 bytes
                        // gives 25, and 1999 bytes gives 99.
                        for (Object callback : downloadProgressCallbacks) {
                            ((IDownloadProgressCallback) callback).downloadUpdate((int) (100 * totalRead / length));
                        }
                    }
                    return read;
                }
            });
        }
        return bufferedSource;
    }
}
