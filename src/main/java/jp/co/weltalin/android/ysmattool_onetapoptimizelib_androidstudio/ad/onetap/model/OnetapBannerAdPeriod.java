/*
 * Holds the time window in which a banner may be shown and tests whether the current moment falls
 * inside it; a missing start or end is filled in at construction, so the check never meets null.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model;

import android.support.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;

/**
 * バナーの表示期間
 */
class OnetapBannerAdPeriod {

    private Date mStartDate;
    private Date mEndDate;

    /**
     * 開始日、終了日で生成する
     * 開始日はnullableで指定した場合はロード直後よりも前の時刻になるように指定する
     * 終了日は指定がある場合には、それぞれセットし、ない場合は無限後の時刻になるようにする
     * @param startDate 開始日
     * @param endDate 終了日
     */
    OnetapBannerAdPeriod(@Nullable Date startDate, @Nullable Date endDate) {
        // セット
        mStartDate = startDate;
        mEndDate = endDate;
        if (mStartDate == null) {
            // 指定がない場合は最も古い時刻(エポック)に
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(0);
            mStartDate = calendar.getTime();
        }
        if (mEndDate == null) {
            // 指定がない場合は表現できる最も遅い時刻に
            Calendar calendar = Calendar.getInstance();
            // Long.MAX_VALUE milliseconds is the latest instant a Date can hold, so a period with
            // no end stays valid for any realistic clock.
            calendar.setTimeInMillis(Long.MAX_VALUE);
            mEndDate = calendar.getTime();
        }
    }

    /**
     * 適切な期間であるかを判定する
     * @return 適切な期間の場合にはtrue
     */
    public boolean hasSuitableDate() {
        final Date now = new Date();
        // Both comparisons are strict, so at the exact start or end millisecond the period is not
        // suitable.
        final boolean isAfterStartDate = mStartDate.before(now);
        final boolean isBeforeEndDate = mEndDate.after(now);
        return isAfterStartDate && isBeforeEndDate;
    }

}
