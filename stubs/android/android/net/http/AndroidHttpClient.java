/*
 * Stand-in for android.net.http.AndroidHttpClient, which API 35 no longer ships and no registry
 * serves: only the two gzip helpers that CloudClient calls, compressing for real.
 */
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {

    /** Bodies at least this long are sent gzipped. */
    public static final long DEFAULT_SYNC_MIN_GZIP_BYTES = 256;

    private AndroidHttpClient() {
    }

    public static long getMinGzipSize(ContentResolver resolver) {
        return DEFAULT_SYNC_MIN_GZIP_BYTES;
    }

    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver)
            throws IOException {
        if (data.length < getMinGzipSize(resolver)) {
            return new ByteArrayEntity(data);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream zipper = new GZIPOutputStream(bytes)) {
            zipper.write(data);
        }
        ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }
}
