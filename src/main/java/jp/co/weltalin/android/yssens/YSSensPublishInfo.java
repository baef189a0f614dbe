/*
 * Deprecated holder of publish status, URL, result, user agent and cookie.
 */
package jp.co.weltalin.android.yssens;

@Deprecated
public class YSSensPublishInfo {
    public int status;
    public String url;
    public int result;
    public String userAgent;
    public String cookie;
}
