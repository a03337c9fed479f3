package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ByteBufferTranscoder implements Transcoder<GifDrawableImage, byte[]> {
    @Override
    @Nullable
    public DataResource<byte[]> transcode(@NonNull DataResource<GifDrawableImage> resource, @NonNull DecodeOptions options) {
        return new ByteArrayResource(ByteBuffers.toBytes(resource.get().getBuffer()));
    }
}
