// Stand-in for RapidDecoder's BitmapDecoder: decodes through BitmapFactory (ARGB_8888) and keeps no cache.
package rapid.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDecoder {
    private final byte[] data;
    private final int offset;
    private final int length;

    private BitmapDecoder(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public static BitmapDecoder from(byte[] data, int offset, int length) {
        return new BitmapDecoder(data, offset, length);
    }

    /**
     * The quality argument is ignored in this stub, unlike RapidDecoder, which uses it to choose
     * the decoding config.
     */
    public BitmapDecoder quality(Quality quality) {
        return this;
    }

    public Bitmap decode() {
        return BitmapFactory.decodeByteArray(data, offset, length);
    }

    public static void clearDiskCache() {
    }

    public static void destroyMemoryCache() {
    }
}
