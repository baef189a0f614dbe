package jp.co.weltalin.android.yssens;

/**
 * What an error log is about: a missing parameter, the configuration, the call order, or a page
 * parameter's contents.
 */
enum LogCategory {
    /**
     * These names are written as they stand into error log lines (see SensorUtils.logError), so
     * renaming one changes the logs.
     */
    MSTPARAM,
    CONFIG,
    ORDER,
    PRMCONTEXT
}
