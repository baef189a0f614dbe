package jp.co.weltalin.android.yssens;

/**
 * The kind of a log record. The ordinal is what the buffer stores in its ETYPE column, so new
 * kinds go at the end. DUMMY only wakes the buffer's worker and is never stored.
 */
enum EventType {
    /**
     * Reordering these changes the meaning of ordinals already stored.
     */
    LINKVIEWS,
    CLICK,
    EVENT,
    DUMMY
}
