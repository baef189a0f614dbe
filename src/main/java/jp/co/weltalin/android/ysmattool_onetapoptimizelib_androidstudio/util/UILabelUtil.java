/*
 * Picks a display unit for a byte count by trying GB, then MB, then KB, then B, and keeping the
 * first whose value is at least 1, rounded half-up to one decimal place.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util;

import java.math.BigDecimal;

/**
 * UIラベルクラス
 */

public final class UILabelUtil {

    /**
     * No instances are made; the class is only used through its static method.
     */
    private UILabelUtil() {
    }

    /**
     * 画面に表示するutil
     * @param valueByte ファイルサイズ（Byte）
     * @return 計算表示するサイズ
     */
    public static ShowSize calculateShowSize(long valueByte) {
        // Example: 1,572,864 bytes gives valueGb of about 0.0015, which is below 1, so the MB
        // branch gives 1.5 and the unit "MB".
        float valueGb = (float) valueByte / 1024 / 1024 / 1024;
        ShowSize showSize = new ShowSize();
        if (valueGb >= 1) {
            showSize.setValue(new BigDecimal(valueGb).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
            showSize.setUnit("GB");
        } else {
            float valueMb = (float) valueByte / 1024 / 1024;
            if (valueMb >= 1) {
                showSize.setValue(new BigDecimal(valueMb).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
                showSize.setUnit("MB");
            } else {
                float valueKb = (float) valueByte / 1024;
                if (valueKb >= 1) {
                    showSize.setValue(new BigDecimal(valueKb).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
                    showSize.setUnit("KB");
                } else {
                    // Counts under 1024 keep the raw value, such as 0 giving 0.0 B, and negative
                    // counts also land here because every comparison fails.
                    showSize.setValue(new BigDecimal(valueByte).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
                    showSize.setUnit("B");
                }
            }
        }

        return showSize;
    }
}
