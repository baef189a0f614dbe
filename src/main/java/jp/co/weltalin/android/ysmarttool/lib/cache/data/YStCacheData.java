package jp.co.weltalin.android.ysmarttool.lib.cache.data;

import java.io.File;

/**
 * One package's cache found by a scan: internal (sized by the package manager) or external (a
 * folder on external storage, kept so that the cleaner can empty it).
 */
public class YStCacheData {

    /** キャッシュの種類 */
    public enum CacheType {
        /** 内部キャッシュ */
        INTERNAL,
        /** 外部キャッシュ */
        EXTERNAL
    }

    private final CacheType mType;

    private final String mLabel;

    private final String mPackageName;

    private final long mSize;

    /** 外部キャッシュのフォルダ(内部キャッシュはnull) */
    private final File mCacheDir;

    /**
     * For INTERNAL entries, which have no folder; the folder stays null.
     */
    public YStCacheData(CacheType type, String label, String packageName, long size) {
        this(type, label, packageName, size, null);
    }

    /**
     * Nothing ties type to cacheDir. The cleaner reads the folder only for EXTERNAL entries and
     * sends onError when that folder is null.
     */
    public YStCacheData(CacheType type, String label, String packageName, long size, File cacheDir) {
        this.mType = type;
        this.mLabel = label;
        this.mPackageName = packageName;
        this.mSize = size;
        this.mCacheDir = cacheDir;
    }

    public CacheType getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public long getSize() {
        return mSize;
    }

    public File getCacheDir() {
        return mCacheDir;
    }
}
