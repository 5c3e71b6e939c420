/*
 * LRU bitmap cache that measures entries in kilobytes, so maxSize is a kilobyte budget.
 */
package app.callbacks;

public final class BitmapCache extends android.util.LruCache {
	public final int kind;

	public BitmapCache(int maxSize, int kind) {
		super(maxSize);
		this.kind = kind;
	}

	@Override
	public final int sizeOf(Object key, Object value) {
		switch (kind) {
			case 0:
				// Size is whole kilobytes with a floor of 1, so a 500-byte bitmap still counts as
				// 1.
				return Math.max(1, (((android.graphics.Bitmap) value).getByteCount()) / 1024);
			default:
				return Math.max(1, (((android.graphics.Bitmap) value).getByteCount()) / 1024);
		}
	}
}
