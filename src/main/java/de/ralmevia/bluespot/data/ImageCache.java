package de.ralmevia.bluespot.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.ByteArrayOutputStream;

/**
 * In-memory image cache holding JPEG bytes instead of bitmaps, so more images fit in the same
 * memory.
 */
public class ImageCache {

    // Get max available VM memory, exceeding this amount will throw an
    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
    // int in its constructor.
    private final static int MAX_SIZE = (int)Runtime.getRuntime().maxMemory() / 1024;
    // Use 1/4th of the available memory for this memory cache.
    private final static int CACHE_SIZE = MAX_SIZE / 4;
    /**
     * The limit is a quarter of the VM heap in kilobytes, e.g. a 256 MB heap gives 262144 KB and a
     * 65536 KB cache.
     */
    LruCache<String, byte[]> cache = createLruCache(CACHE_SIZE);


    private LruCache<String, byte[]> createLruCache(final int maxSize) {
        LruCache<String, byte[]> cache = new LruCache<String, byte[]>(maxSize) {

            /***
             * Measure item size in kilobytes rather than units which is more
             * practical for a bitmap cache
             */
            @Override
            public int sizeOf(String key, byte[] bytes) {
                // Counts kilobytes to match the limit; images under 1024 bytes count as 0 and
                // never push anything out.
                return bytes.length / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, byte[] oldValue, byte[] newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }

        };
        return cache;
    }

    /**
     * Returns the value that was under the key before, or null.
     */
    public byte[] put(String key, byte[] bytes) {
        return cache.put(key, bytes);
    }

    /**
     * Stores the bitmap as JPEG at quality 50, so a later get returns a lossy copy and not the
     * same object.
     */
    public void put(String key, Bitmap b) {
        cache.put(key, encodeAsJpg(b));
    }

    public byte[] getFromCache(String key) {
        return cache.get(key);
    }
    public void removeFromCache(String key) {
        cache.remove(key);
    }


    public Bitmap get(String key) {
        // A missing key gives null; each call decodes a new bitmap.
        return decodeAsJpg(cache.get(key));
    }
    /**
     * Encodes a given {@link Bitmap} as JPG with compression ratio 50.
     *
     * @param src the {@link Bitmap} to be compressed
     * @return a {@code byte} array containing the JPG data, never {@code null}
     */
    private static byte[] encodeAsJpg(final Bitmap src) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, 50, os);
        return os.toByteArray();
    }

    /**
     * Does the opposite of {@link #encodeAsJpg(Bitmap)}, i.e. takes a {@link Bitmap} in as JPG byte stream and returns
     * a corresponding bitmap.
     * <p>
     * If the input is {@code null} null is returned.
     * </p>
     *
     * @param src the compressed image data
     * @return an uncompressed, bitmap or {@code null}, if {@code src} is {@code null}.
     */
    private static Bitmap decodeAsJpg(final byte[] src) {
        return src == null ? null : BitmapFactory.decodeByteArray(src, 0, src.length);
    }


}
