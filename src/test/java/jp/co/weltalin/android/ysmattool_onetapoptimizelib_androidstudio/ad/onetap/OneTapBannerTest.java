/*
 * Drives the banner-ad flow against a BannerAdServer. OnetapBannerAdInfoLoader.dailyDownload
 * fetches the ad JSON and the image for the screen's density into app files, and getList builds
 * ads from that cached JSON. OneTapAdImageView.showIfNeed then picks one valid ad by weight and
 * shows it once a day. Each test fixes SystemClock at noon and points the static JSON_URL at a new
 * server; a test moves to the next day by adding DAY to the clock. Smaller tests cover
 * FileUtils.writeFile on a stream that breaks and StringUtil.parseDate.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model.OnetapBannerAdInfo;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model.OnetapBannerAdInfoList;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model.OnetapBannerAdInfoLoader;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.FileUtils;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.BannerAdServer;

// The library's package is instrumented so that its clock and the framework's (DateUtils) are one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio")
public class OneTapBannerTest {
    /**
     * 86,400,000 ms. Adding it to noon puts the clock on the next day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The running API level. Tests set OS version bounds just above it, just below it, and equal
     * to it.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> shown = new ArrayList<>();
    /**
     * Records each shown ad id in shown; the other two callbacks do nothing.
     */
    private final OneTapAdImageView.OnShowAdCallback callback = new OneTapAdImageView.OnShowAdCallback() {
        public void onShow(String id) { shown.add(id); }
        public void onNotShow() { }
        public void onAlreadyShow(String id) { }
    };
    private BannerAdServer server;
    private byte[] png;
    private long noon;

    @Before
    public void setUp() throws IOException {
        // A fixed clock gives the once-a-day checks a known day; tests later step it forward by
        // DAY.
        noon = new GregorianCalendar(2024, Calendar.JUNE, 15, 12, 0).getTimeInMillis();
        SystemClock.setCurrentTimeMillis(noon);
        // The image bytes served for every ad that is given one.
        png = getClass().getResourceAsStream("/banner.png").readAllBytes();
        server = new BannerAdServer();
        // JSON_URL is static, so each test repoints it at its own server before any download.
        OnetapBannerAdInfoLoader.JSON_URL = Uri.parse(server.url(BannerAdServer.JSON_PATH));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds an ad to the server's "others" list, with a package name and market link built from the
     * id. Tests edit the returned object, such as its "optional" entries, before downloading.
     */
    private JSONObject ad(String id, int weight) throws JSONException {
        return server.addAd("others", id, "com.example." + id, weight, "market://details?id=" + id, png);
    }

    /** dailyDownload, then waits for the JSON's thread, its answer, and the images' threads. */
    private void dailyDownload() throws InterruptedException {
        // Threads alive before the call, so only threads started by dailyDownload are joined.
        Set<Thread> seen = new HashSet<>(Thread.getAllStackTraces().keySet());
        new OnetapBannerAdInfoLoader(context).dailyDownload();
        // Two passes. The first joins the JSON thread and idles the main looper so its answer is
        // handled, which starts the image threads. The second pass joins those image threads.
        for (int i = 0; i < 2; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // seen.add is true only for a thread not met before; "Thread-" is the prefix Java
                // gives threads created without a name.
                if (seen.add(t) && t.getName().startsWith("Thread-")) {
                    // Waits at most 10 seconds for each thread.
                    t.join(10000);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private OneTapAdImageView show() {
        // A new view each time, so a later call shows whether the once-a-day rule still lets an ad
        // through.
        OneTapAdImageView view = new OneTapAdImageView(context, null);
        view.showIfNeed(callback);
        return view;
    }

    @Test
    public void dailyDownloadFetchesTheJsonAndThisDensitysImageOnceADay() throws Exception {
        ad("a", 1);
        dailyDownload();
        // At the default density only the low image is fetched. It is saved under the file name
        // StringUtil.toFileName makes from its URL.
        assertEquals(1, server.hits(BannerAdServer.JSON_PATH));
        assertEquals(1, server.hits("/img/a_low.png"));
        assertEquals(0, server.hits("/img/a_high.png"));
        assertTrue(context.getFileStreamPath(StringUtil.toFileName(Uri.parse(server.url("/img/a_low.png")))).length() > 0);

        // A second run on the same day sends no JSON request; a run one DAY later sends one.
        dailyDownload();
        assertEquals(1, server.hits(BannerAdServer.JSON_PATH));
        SystemClock.setCurrentTimeMillis(noon + DAY);
        dailyDownload();
        assertEquals(2, server.hits(BannerAdServer.JSON_PATH));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void denseScreensGetTheHighImage() throws Exception {
        ad("a", 1);
        dailyDownload();
        assertEquals(0, server.hits("/img/a_low.png"));
        assertEquals(1, server.hits("/img/a_high.png"));
        // The ad's image URI follows the density too.
        assertEquals(server.url("/img/a_high.png"), new OnetapBannerAdInfoLoader(context).getList().getRandom().getImageUri().toString());
    }

    @Test
    public void getListBuildsTheAdsFromTheCachedJsonOnly() throws Exception {
        // With no cached JSON before any download, the list is empty.
        assertTrue(new OnetapBannerAdInfoLoader(context).getList().isEmpty());
        ad("a", 2);
        // The ad without "uri" and the "smarttool" ad both weigh 1000, yet getRandom returns "a",
        // so neither is in the list. The ad added after the download is missing too, because
        // getList reads only the cached JSON.
        ad("noUri", 1000).remove("uri");
        server.addAd("smarttool", "tool", "com.example.tool", 1000, "market://details?id=tool", png);
        dailyDownload();
        server.addAd("others", "later", "com.example.later", 1000, "market://details?id=later", png);

        OnetapBannerAdInfo a = new OnetapBannerAdInfoLoader(context).getList().getRandom();
        assertEquals("a", a.getId());
        assertEquals(2, a.getWeight());
        assertEquals(Uri.parse("market://details?id=a"), a.getUri());
        assertTrue(a.isValid());
    }

    @Test
    public void showIfNeedShowsAnAdOnceADayAndItsClickOpensIt() throws Exception {
        ad("a", 1);
        dailyDownload();
        OneTapAdImageView view = new OneTapAdImageView(context, null);
        List<String> clicked = new ArrayList<>();
        // The click listener receives the ad id.
        view.setOnClickAdListener(clicked::add);
        view.showIfNeed(callback);
        assertEquals(List.of("a"), shown);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNotNull(view.getDrawable());

        view.performClick();
        assertEquals(List.of("a"), clicked);
        // The click also starts an ACTION_VIEW activity for the ad's market URI.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=a", opened.getDataString());

        // Another view on the same day stays GONE. After DAY, a view shows again and reports the
        // id a second time.
        assertEquals(View.GONE, show().getVisibility());
        SystemClock.setCurrentTimeMillis(noon + DAY);
        assertEquals(View.VISIBLE, show().getVisibility());
        assertEquals(List.of("a", "a"), shown);
    }

    @Test
    public void onlyAnAdThatPassesEveryRuleIsShown() throws Exception {
        ad("installed", 1);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        // Installing the ad's package is the rule the "installed" ad breaks.
        shadowOf(context.getPackageManager()).installPackage(installed);
        // Each ad from here on breaks one rule: term ended, term not started, OS too old or too
        // new, weight -1 or 0, or no image.
        ad("ended", 1).getJSONObject("optional").put("term_end", "2001/01/01 00:00");
        ad("notYet", 1).getJSONObject("optional").put("term_start", "2998/01/01 00:00");
        ad("newerOs", 1).getJSONObject("optional").put("minOsVersion", SDK + 1);
        ad("olderOs", 1).getJSONObject("optional").put("maxOsVersion", SDK - 1);
        ad("off", -1);
        ad("zero", 0);
        server.addAd("others", "noImage", "com.example.noImage", 1, "market://details?id=noImage", null);
        // The bounds are inclusive: an OS version equal to both min and max passes, and so does a
        // term that spans the clock.
        ad("edge", 1).getJSONObject("optional").put("term_start", "2001/01/01 00:00")
                .put("term_end", "2998/01/01 00:00").put("minOsVersion", SDK).put("maxOsVersion", SDK);
        dailyDownload();

        // Only "edge" is valid, so it is shown. The next view on the same day stays GONE with no
        // drawable and reports no id.
        assertEquals(View.VISIBLE, show().getVisibility());
        assertEquals(List.of("edge"), shown);
        OneTapAdImageView none = show();
        assertEquals(View.GONE, none.getVisibility());
        assertNull(none.getDrawable());
        assertEquals(List.of("edge"), shown);
    }

    @Test
    public void adsArePickedByWeight() throws Exception {
        ad("heavy", 3);
        ad("light", 1);
        ad("zero", 0);
        dailyDownload();
        // validities() keeps only valid ads; the loop checks that weight 0 is never drawn.
        OnetapBannerAdInfoList list = new OnetapBannerAdInfoLoader(context).getList().validities();
        int heavy = 0;
        // With weights 3 and 1, 4000 draws expect about 3000 "heavy". The bounds 2700 to 3300
        // leave room for chance.
        for (int i = 0; i < 4000; i++) {
            String id = list.getRandom().getId();
            assertTrue(id, !id.equals("zero"));
            heavy += id.equals("heavy") ? 1 : 0;
        }
        assertTrue("heavy " + heavy, heavy > 2700 && heavy < 3300);
        // getRandom on an empty list returns null.
        assertNull(new OnetapBannerAdInfoList().getRandom());
    }

    @Test
    public void aSaveWhoseDownloadBreaksOffFails() {
        // The stream yields the whole image and then throws on the next read, as a connection
        // dropped mid-download would.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream(png), new InputStream() {
            public int read() throws IOException { throw new IOException("connection reset"); }
        });
        // writeFile must pass the IOException on rather than return normally.
        assertThrows(IOException.class, () -> FileUtils.writeFile(context, broken, "banner.png"));
    }

    @Test
    public void datesParseOnlyInTheirOneForm() {
        Calendar parsed = Calendar.getInstance();
        // Slash-separated date with hours and minutes is the one accepted form. Dashes, the empty
        // string and null all give null.
        parsed.setTime(StringUtil.parseDate("2020/01/31 09:05"));
        assertEquals(new GregorianCalendar(2020, Calendar.JANUARY, 31, 9, 5).getTime(), parsed.getTime());
        assertNull(StringUtil.parseDate("2020-01-31 09:05"));
        assertNull(StringUtil.parseDate(""));
        assertNull(StringUtil.parseDate(null));
    }
}
