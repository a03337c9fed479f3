/*
 * Picks a media source factory for a URI and builds the source with a fixed user-agent string.
 * Lookup tries the URI scheme, then its file extension, then a regex over the whole URI string.
 * Each pass scans FormatRegistry.formats in order and returns the first hit. When no pass matches,
 * a FallbackExtractorFactory builds the source.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public class MediaSourceResolver {

    @NonNull
    public String userAgent;

    @SuppressLint("DefaultLocale")
    public MediaSourceResolver() {
        // Combines a fixed library name, version and version code with the device's Android
        // release and model.
        this.userAgent = String.format("ExoMedia %s (%d) / Android %s / %s",
                "4.3.0", 43000, Build.VERSION.RELEASE, Build.MODEL);
    }

    @NonNull
    public MediaSource createMediaSource(@NonNull Context context, @NonNull Handler handler, @NonNull Uri uri, @Nullable TransferListener listener) {
        final SourceType format = findMatch(uri);

        ExtractorFactory factory;
        if (format != null) {
            factory = format.factory;
        } else {
            factory = new FallbackExtractorFactory();
        }

        return factory.create(context, uri, userAgent, handler, listener);
    }

    public static class SourceType {
        @Nullable
        public final String scheme;
        @Nullable
        public final String extension;
        @Nullable
        public final String pattern;
        @NonNull
        public final ExtractorFactory factory;

        public SourceType(@NonNull ExtractorFactory factory, @Nullable String scheme, @Nullable String extension, @Nullable String pattern) {
            this.factory = factory;
            this.scheme = scheme;
            this.extension = extension;
            this.pattern = pattern;
        }
    }

    // Tries the scheme first, then the file extension, then the URI pattern
    @Nullable
    public static SourceType findMatch(@NonNull Uri uri) {
        // Order decides ties: a URI with scheme rtsp and a path ending in .mp4 goes to a format
        // registered for rtsp, even if another format is registered for mp4.
        SourceType match = findByScheme(uri);
        if (match != null) {
            return match;
        }

        match = findByExtension(uri);
        if (match != null) {
            return match;
        }

        match = findByPattern(uri);
        if (match != null) {
            return match;
        }

        return null;
    }

    @Nullable
    public static SourceType findByPattern(@NonNull Uri uri) {
        for (SourceType format : FormatRegistry.formats) {
            // matches requires the regex to cover the entire URI string, not just part of it;
            // formats without a pattern are skipped.
            if (format.pattern != null && uri.toString().matches(format.pattern)) {
                return format;
            }
        }

        return null;
    }

    @Nullable
    public static SourceType findByExtension(@NonNull Uri uri) {
        final String extension = MediaUriUtils.getExtension(uri);
        // With no extension this pass cannot match, so lookup falls through to the patterns.
        if (extension == null || extension.isEmpty()) {
            return null;
        }

        for (SourceType format : FormatRegistry.formats) {
            // Case is ignored, so an extension of MP4 matches an entry of mp4.
            if (format.extension != null && format.extension.equalsIgnoreCase(extension)) {
                return format;
            }
        }

        return null;
    }

    @Nullable
    public static SourceType findByScheme(@NonNull Uri uri) {
        final String scheme = uri.getScheme();
        // A URI without a scheme skips this pass and falls through to the extension check.
        if (scheme == null || scheme.isEmpty()) {
            return null;
        }

        for (SourceType format : FormatRegistry.formats) {
            if (format.scheme != null && format.scheme.equalsIgnoreCase(scheme)) {
                return format;
            }
        }

        return null;
    }
}
