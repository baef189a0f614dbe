/*
 * Checks IgnorePackageList, a list of package names kept in storage: remove returns a new list and
 * leaves the one it was called on unchanged. Only save makes a change visible to the next load.
 * Also covers applyOldData, which moves entries from an older settings entry, and
 * applyDefaultData, which adds a fixed set of packages.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.optimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IgnorePackageListTest {
    /**
     * One of the packages applyDefaultData adds.
     */
    private static final String DEFAULT = "com.wsandroid.suite";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The older settings file whose "kill_ignore_app_list" entry applyOldData reads.
     */
    private final SharedPreferences old = context.getSharedPreferences("pref_onetaplib_settings", Context.MODE_PRIVATE);

    @Test
    public void addRemoveAndSaveKeepTheListAcrossLoads() {
        assertTrue(IgnorePackageList.load(context).toStringList().isEmpty());
        // add keeps duplicates in order. remove drops only the first match: [a.b, c.d, a.b, e.f]
        // minus a.b and e.f gives [c.d, a.b].
        IgnorePackageList list = IgnorePackageList.load(context).add("a.b").add("c.d").add("a.b").add("e.f");
        IgnorePackageList unsaved = list.remove("a.b").remove("e.f");
        assertEquals(List.of("c.d", "a.b"), unsaved.toStringList());
        assertEquals(List.of("a.b", "c.d", "a.b", "e.f"), list.toStringList());
        // Nothing reaches storage until save.
        assertTrue(IgnorePackageList.load(context).toStringList().isEmpty());

        unsaved.save();
        IgnorePackageList loaded = IgnorePackageList.load(context);
        assertEquals(List.of("c.d", "a.b"), loaded.toStringList());
        assertTrue(loaded.contains("c.d"));
        loaded.remove("c.d").remove("a.b").save();
        // After saving an emptied list, a load holds only what is added to it.
        assertEquals(List.of("x.y"), IgnorePackageList.load(context).add("x.y").toStringList());
    }

    @Test
    public void applyOldDataMovesTheOldListWhenSaved() {
        old.edit().putString("kill_ignore_app_list", "old.one\u00a5001ysmarttool\u00a5002old.two").commit();
        // Of the old value, only old.one and old.two come out as packages, and they go after the
        // current list.
        IgnorePackageList moved = IgnorePackageList.load(context).add("a.b").applyOldData();
        assertEquals(List.of("a.b", "old.one", "old.two"), moved.toStringList());
        // The old entry is removed only on save. After that, applyOldData adds nothing.
        assertTrue(old.contains("kill_ignore_app_list"));

        moved.save();
        assertFalse(old.contains("kill_ignore_app_list"));
        assertEquals(List.of("a.b", "old.one", "old.two"), IgnorePackageList.load(context).applyOldData().toStringList());
    }

    @Test
    public void applyDefaultDataAddsEachDefaultOnce() {
        IgnorePackageList withDefaults = IgnorePackageList.load(context).applyDefaultData();
        List<String> defaults = withDefaults.toStringList();
        // Nine defaults. Applying them to a new load gives the same list, so no default is added
        // twice.
        assertEquals(9, defaults.size());
        assertTrue(withDefaults.contains(DEFAULT));
        assertEquals(defaults, IgnorePackageList.load(context).applyDefaultData().toStringList());

        // A default that was removed and saved is not added back by later applyDefaultData and
        // save, so defaults are applied once rather than on every run.
        withDefaults.remove(DEFAULT).save();
        List<String> kept = new ArrayList<>(defaults);
        kept.remove(DEFAULT);
        for (int i = 0; i < 2; i++) {
            IgnorePackageList.load(context).applyDefaultData().save();
            assertEquals(kept, IgnorePackageList.load(context).toStringList());
        }
    }
}
