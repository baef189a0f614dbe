/*
 * Raw ArrayList subtype used as the links list; its constructors only forward to ArrayList's.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;
import java.util.Collection;

public class YSSensList extends ArrayList
{

    public YSSensList() {
        super();
    }

    public YSSensList(int initialCapacity) {
        super(initialCapacity);
    }

    public YSSensList(Collection c) {
        super(c);
    }

}
