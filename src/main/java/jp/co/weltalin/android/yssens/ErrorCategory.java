package jp.co.weltalin.android.yssens;

/**
 * The kind of fault an error log reports; it is printed first, e.g. "USAGE MSTPARAM ...".
 */
enum ErrorCategory {
    /**
     * BucketImpl reports both its order and option errors under this one category.
     */
    USAGE
}
