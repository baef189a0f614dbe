/*
 * Raw LinkedHashMap subtype, so its entries keep insertion order; each constructor only forwards
 * to the matching LinkedHashMap constructor.
 */
package jp.co.weltalin.android.yssens;

import java.util.LinkedHashMap;
import java.util.Map;

public class YSSensMap extends LinkedHashMap
{

    public YSSensMap() {
        super();
    }

    public YSSensMap(int initialCapacity) {
        super(initialCapacity);
    }

    public YSSensMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public YSSensMap(Map m) {
        super(m);
    }

}
