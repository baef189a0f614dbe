/*
 * Deprecated subclass of YSmartSensor that adds a mutable static base URL.
 */
package jp.co.weltalin.android.yssens;

@Deprecated
public class YSSens extends YSmartSensor
{
    @Deprecated
    public static String BASE_URL = "http://beacon.example";
}
