package jp.co.weltalin.android.yssens;

/**
 * A plain ParamMap, used for the parts of a record that are neither page params nor click context,
 * such as a link module and its links.
 */
class JsonParams extends ParamMap {
}
