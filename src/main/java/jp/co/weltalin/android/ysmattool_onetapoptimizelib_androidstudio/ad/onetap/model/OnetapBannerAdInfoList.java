/*
 * Holds a list of ads whose filter methods each copy the matching ads into a new list, leaving the
 * receiver unchanged, so calls can be chained as OneTapAdImageView does. getRandom then picks one
 * remaining ad by weight.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public class OnetapBannerAdInfoList {
    /**
     * Both constructors replace this initial list with a copy of the given collection, so later
     * changes to that collection do not reach this list.
     */
    private List<OnetapBannerAdInfo> mList = new ArrayList<OnetapBannerAdInfo>();

    public OnetapBannerAdInfoList(final Collection<OnetapBannerAdInfo> list) {
        mList = new ArrayList<OnetapBannerAdInfo>(list);
    }

    public OnetapBannerAdInfoList() {
        this(new ArrayList<OnetapBannerAdInfo>());
    }

    public OnetapBannerAdInfoList validities()  {
        ArrayList<OnetapBannerAdInfo> list = new ArrayList<>();
        for(OnetapBannerAdInfo ad : mList) {
            // isValid checks the image cache, so the same ads can pass here after an image
            // download that failed before it.
            if (ad.isValid()) {
                list.add(ad);
            }
        }
        return new OnetapBannerAdInfoList(list);
    }

    @NonNull
    public OnetapBannerAdInfoList suitableDate() {
        ArrayList<OnetapBannerAdInfo> list = new ArrayList<>();
        for(OnetapBannerAdInfo ad : mList) {
            if (ad.hasSuitableDate()) {
                list.add(ad);
            }
        }
        return new OnetapBannerAdInfoList(list);
    }

    @NonNull
    public OnetapBannerAdInfoList suitableOsVersions() {
        ArrayList<OnetapBannerAdInfo> list = new ArrayList<>();
        for(OnetapBannerAdInfo ad : mList) {
            if (ad.hasSuitableOsVersion()) {
                list.add(ad);
            }
        }
        return new OnetapBannerAdInfoList(list);
    }

    @NonNull
    public OnetapBannerAdInfoList notShowedTodayList() {
        ArrayList<OnetapBannerAdInfo> list = new ArrayList<>();
        for(OnetapBannerAdInfo ad : mList) {
            if (! ad.isAlreadyShownToday()) {
                list.add(ad);
            }
        }
        return new OnetapBannerAdInfoList(list);
    }

    @NonNull
    public OnetapBannerAdInfoList notInstalled(Context context) {
        ArrayList<OnetapBannerAdInfo> list = new ArrayList<>();
        for(OnetapBannerAdInfo ad : mList) {
            // Each isAlreadyInstalled call fetches the whole installed-app list again, so the cost
            // grows with the number of ads times the number of installed apps.
            if (! ad.isAlreadyInstalled(context)) {
                list.add(ad);
            }
        }
        return new OnetapBannerAdInfoList(list);
    }

    @Nullable
    public OnetapBannerAdInfo getRandom() {
        if (mList.size() == 0) {
            return null;
        } else {
            // 重みつけしたものからランダムにチョイス
            ArrayList<OnetapBannerAdInfo> extended = new ArrayList<>();
            // Each ad is added weight times, so a uniform index gives a weighted draw: A with
            // weight 3 and B with weight 1 give four entries, and A is picked with probability
            // 3/4.
            for(OnetapBannerAdInfo ad : mList) {
                // Zero or negative weights add no entries.
                for (int i = 0; i < ad.getWeight(); i++) {
                    extended.add(ad);
                }
            }
            // 重みがすべて0以下の場合は選べるものがない
            if (extended.isEmpty()) {
                return null;
            }
            int rand = new Random().nextInt(extended.size());
            return extended.get(rand);
        }
    }

    public boolean isEmpty() {
        return mList == null || mList.size() == 0;
    }
}
