package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.ShowSize;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.UILabelUtil;

public class OneTapRulesTest {

    private static String shown(long bytes) {
        ShowSize size = UILabelUtil.calculateShowSize(bytes);
        return size.getValue() + " " + size.getUnit();
    }

    @Test
    public void cacheSizesAreShownInTheLargestWholeUnitOf1024() {
        assertEquals("1023.0 B", shown(1023));
        assertEquals("1.0 KB", shown(1024));
        assertEquals("1.5 KB", shown(1536));
        assertEquals("1024.0 KB", shown(1024 * 1024 - 1));
        assertEquals("2.5 MB", shown(5L * 512 * 1024));
        assertEquals("1.5 GB", shown(1610612736L));
    }
}
