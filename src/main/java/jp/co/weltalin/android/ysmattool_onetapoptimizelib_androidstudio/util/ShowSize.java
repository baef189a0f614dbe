package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util;

/**
 * A size as it is shown: a value and its unit ("B", "KB", "MB" or "GB"), made by
 * UILabelUtil.calculateShowSize.
 */
public class ShowSize {

    /**
     * Fields read as 0 and null until set. Read the value with its unit, e.g. 1.5 with "GB".
     */
    private float mValue;
    private String mUnit;

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = value;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }
}
