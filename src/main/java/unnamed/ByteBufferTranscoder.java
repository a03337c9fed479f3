/*
 * Turns a decoded GIF resource back into raw bytes for Glide's transcode step. It reads the
 * GifDrawable's backing buffer and wraps those bytes as a BytesResource.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.util.ByteBufferUtil;

public class ByteBufferTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
    @Override
    @Nullable
    public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> resource, @NonNull Options options) {
        // The result holds the GIF's data bytes, so a 4096-byte buffer gives a 4096-byte array.
        return new BytesResource(ByteBufferUtil.toBytes(resource.get().getBuffer()));
    }
}
