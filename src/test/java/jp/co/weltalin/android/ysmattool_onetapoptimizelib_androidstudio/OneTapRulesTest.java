/*
 * Checks two rules of the one-tap screen. The first is how a byte count becomes the value and unit
 * of a size label. The second is how isNeedCacheClear counts its calls within one day to decide
 * when the cache is cleared.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.ShowSize;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.UILabelUtil;

@RunWith(RobolectricTestRunner.class)
public class OneTapRulesTest {

    /**
     * Joins the value and unit that calculateShowSize returns, so each assertion compares one
     * string such as "1.5 KB".
     */
    private static String shown(long bytes) {
        ShowSize size = UILabelUtil.calculateShowSize(bytes);
        return size.getValue() + " " + size.getUnit();
    }

    @Test
    public void cacheSizesAreShownInTheLargestWholeUnitOf1024() {
        assertEquals("1023.0 B", shown(1023));
        assertEquals("1.0 KB", shown(1024));
        assertEquals("1.5 KB", shown(1536));
        // One byte short of 1024 * 1024 stays in KB: its value, 1023.999..., is shown as 1024.0.
        assertEquals("1024.0 KB", shown(1024 * 1024 - 1));
        assertEquals("2.5 MB", shown(5L * 512 * 1024));
        // 1610612736 is 1.5 * 1024 * 1024 * 1024 bytes.
        assertEquals("1.5 GB", shown(1610612736L));
    }

    @Test
    public void theCacheIsClearedOnlyOnTheThirdRunOfADay() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The screen is only created with get(), not taken through its lifecycle, so
        // isNeedCacheClear runs on a bare instance.
        OneTapActivity screen = Robolectric.buildActivity(OneTapActivity.class).get();
        Date morning = new GregorianCalendar(2024, 4, 1, 0, 5).getTime();
        Date night = new GregorianCalendar(2024, 4, 1, 23, 55).getTime();
        Date nextDay = new GregorianCalendar(2024, 4, 2, 0, 5).getTime();

        List<Boolean> runs = new ArrayList<>();
        for (Date date : new Date[]{morning, morning, night, night, nextDay, nextDay, nextDay}) {
            runs.add(screen.isNeedCacheClear(date));
        }
        // Calls are counted per calendar day. The third call on the first day gives true and the
        // fourth gives false. The count starts over on the next day, where the third call is true
        // again.
        assertEquals(Arrays.asList(false, false, true, false, false, false, true), runs);
    }
}
