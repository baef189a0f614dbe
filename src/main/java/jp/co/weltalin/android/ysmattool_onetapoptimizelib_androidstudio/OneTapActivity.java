/*
 * Runs a one-tap memory and cache optimization behind an animated overlay, then shows how much was
 * freed and closes itself. onCreate places an icon at the launch rectangle or at screen center and
 * plays a scale animation; when it ends, a flash circle spins, an ad may slide in, and a worker
 * thread widens a background strip before a progress gauge starts ticking. At the same time,
 * optimize() runs cache cleaning (only on the third launch of a day, and never in gray mode),
 * memory freeing and a 1.7 s timer, joined by a CountDownLatch of three. Worker callbacks write
 * mOptimizeParcent and mCleanCacheSize, and the main thread reads them once the latch opens.
 * mProgressPercent drives the gauge until it is set to -1. All layout, id and drawable lookups go
 * by name through unityActivity's resources, and tracking beacons are sent for page views, the ad,
 * the button and window taps.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import jp.co.weltalin.android.ysmarttool.lib.cache.YStCacheUtil;
import jp.co.weltalin.android.ysmarttool.lib.cache.data.YStCache;
import jp.co.weltalin.android.ysmarttool.lib.cache.data.YStCacheData;
import jp.co.weltalin.android.ysmarttool.lib.cache.listener.CacheCleanProcessListener;
import jp.co.weltalin.android.ysmarttool.lib.cache.listener.CacheLoadProcessListener;
import jp.co.weltalin.android.ysmarttool.lib.memory.MemoryInfo;
import jp.co.weltalin.android.ysmarttool.lib.memory.MemoryInfoFactory;
import jp.co.weltalin.android.ysmarttool.lib.memory.OnGetMemoryInfoCallback;
import jp.co.weltalin.android.ysmarttool.lib.memory.opt.MemoryOptimizer;
import jp.co.weltalin.android.ysmarttool.lib.memory.opt.OnFinishOptimizeCallback;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.OneTapAdImageView;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model.OnetapBannerAdInfoLoader;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.optimize.IgnorePackageList;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.ShowSize;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.UILabelUtil;
import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensLinkModuleCreator;
import jp.co.weltalin.android.yssens.YSSensList;
import jp.co.weltalin.android.yssens.YSSensMap;
import jp.co.weltalin.android.yssens.YSmartSensor;

/**
 * Each launch runs one full cycle from onCreate; pausing, a user-leave hint or a back press all
 * finish the activity, so it never resumes mid-cycle.
 */
public class OneTapActivity extends FragmentActivity {


	/** ワンタップマネージャーから起動するときの、起点となるアイコンの表示位置を示すパラメータキー */
	public static final String BUTTON_RECT = "BUTTON_RECT";


	/**
	 * Boolean extra key. When true, the icon is centered, the container gets a translucent black
	 * background, and cache cleaning is skipped in optimize().
	 */
	public static final String PARAM_GRAY_MODE = "param_gray_mode";

	public static final String PARAM_REFERRER = "param_referrer";



	/** dpをpxに変換する */
	public static int getPixel(final Context context, final int dip) {
		// Converts dp to pixels with the display density and truncates toward zero; for example 82
		// dp at density 3.0 gives 246 px.
		Resources r = context.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}


	/**
	 * Result and progress panels looked up by resource name in onCreate; each is switched between
	 * visible, invisible and gone as the cycle advances.
	 */
	View mOptimizingLayout;
	View mResultDisplayView;
	View mAlreadyOptimizationView;
	View mMemoryOptimizeLayout;
	View mCacheCleanLayout;
	/**
	 * Digit images for the random gauge number and the gauge bar, whose width
	 * setmOptimizingGaugeBackground scales by the progress percent.
	 */
	ImageView mOptimizingGaugeDigit10;
	ImageView mOptimizingGaugeDigit1;
	ImageView mOptimizingGauge;
	ImageView mMemoryDigit10;
	ImageView mMemoryDigit1;
	/**
	 * Four digits, from thousands down to units, plus a unit image for the freed cache size filled
	 * by displayFreeCacheSize.
	 */
	ImageView mCacheDigit1000;
	ImageView mCacheDigit100;
	ImageView mCacheDigit10;
	ImageView mCacheDigit1;
	ImageView mCacheSizeUnit;
	/**
	 * Root container, hidden until placement is done; finishWithAnimation later fades it, and a
	 * tap on it closes the screen.
	 */
	ViewGroup mLayoutContainer;

	/** ゲージの更新間隔[ms]と1回あたりの増加量[%] */
	private static final int GAUGE_PROGRESS_UPDATE_INTERVAL = 20;
	/**
	 * With 20 ms ticks and 3 % steps, the gauge draws at 0, 3, …, 99, which is 34 ticks or about
	 * 680 ms, and stops drawing at 102.
	 */
	private static final int GAUGE_PROGRESS_INCREMENT_UNIT = 3;

	/**
	 * SharedPreferences file and keys used by isNeedCacheClear: the last run date as yyyyMMdd and
	 * the number of runs on that date.
	 */
	private static final String CACHE_TIMING_MANAGE_FILE = "cache_timing_manage";
	private static final String CACHE_TIMING_MANAGE_KEY = "cache_timing_manage_key";
	private static final String CACHE_TRIALS_NUM = "cache_trials_num";
	private static final String SPACEID = "YOUR_SPACE_ID"; //スペースID

	/**
	 * Subtracted from the button rectangle's top so the icon's vertical position is measured below
	 * a 25 dp band.
	 */
	private static final int STATUS_BAR_HEIGHT_DP = 25;

	/** キャッシュクリアで開放した容量を保持 */
	private long mCleanCacheSize = 0;

	/** メモリ解放で開放した領域率[%]を保持 */
	private int mOptimizeParcent = 0;

	/** オプティマイズ中画面のプログレス表示率 */
	private int mProgressPercent = 0;

	/**
	 * Set from PARAM_GRAY_MODE; it forces centered placement and suppresses cache cleaning.
	 */
	private boolean mIsGrayBack;

	/**
	 * This captures UnityPlayer.currentActivity when the object is created. If no Unity activity
	 * is current then (opened from the home shortcut), the screen looks its resources up itself.
	 */
	private Activity unityActivity = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity : this;

	/**
	 * Order matters: window feature and content view first, then tracking start and page beacon,
	 * ad setup, view lookup, placement, the entry animation, and finally optimize(). The animation
	 * and the optimization run concurrently and meet in the onFinish callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before content is set, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getIdentifier returns 0 for a missing name, so each lookup depends on the host package
		// containing these exact resource names.
		setContentView(unityActivity.getResources().getIdentifier("fragment_main","layout",unityActivity.getPackageName()));
		// Passing 0 and 0 turns off the default window transition so the overlay appears in place.
		overridePendingTransition(0, 0);

		Properties properties = new Properties();
		properties.setProperty("CONFIG_KEY_APP_SPACEID", SPACEID);
		properties.setProperty("CONFIG_KEY_APP_NAME", "jp.co.weltalin.android.ysmarttool");
		YSmartSensor yssens = YSmartSensor.getInstance();
		yssens.start(this, properties);
		yssens.setBatchParam("service", "ysmarttool");
		yssens.setBatchParam("opttype","smartphone");



		YSSensLinkModuleCreator linkModuleCreator;
		YSSensMap linkModule;

		YSSensList linkData;
		// Static beaconer reused later by the button click (sdk/button) and the window tap
		// (sdk/window), matching the links registered just below.
		onetapBeaconer = new YSSensBeaconer(this, "", SPACEID);
		////////////////ワンタップビーコン／ページビュー
		linkModuleCreator = new YSSensLinkModuleCreator("sdk");
		linkModuleCreator.addLinks("button", "0");
		linkModuleCreator.addLinks("window", "0");
		linkModule = linkModuleCreator.get();
		HashMap<String, String> oneTapPageParam = new HashMap<String, String>();
		oneTapPageParam.put("pkgName", getPackageName());//クライアントパッケージ名

		linkData = new YSSensList();
		linkData.add(linkModule);
		// Sends the page-view beacon with the host package name before any view is shown.
		onetapBeaconer.doViewBeacon("", linkData, oneTapPageParam);

		/** 広告制御画像(黄色枠やセール画像等の表示) */
		OneTapAdImageView adView = (OneTapAdImageView)this.findViewById(unityActivity.getResources().getIdentifier("ad","id",unityActivity.getPackageName()));

		/** 広告クリック時のリスナーを設定する */
		adView.setOnClickAdListener(new OneTapAdImageView.OnClickAdListener(){

			@Override
			public void onClick(final String adId) {
				// Uses the static adImageBeaconer, which is created in onShow when the ad is
				// displayed.
				adImageBeaconer.doClickBeacon("", "sdkpromo", "image");
			}
		});

		//広告バーナー読み込み
		OnetapBannerAdInfoLoader loader = new OnetapBannerAdInfoLoader(getApplicationContext());
		//dailyDownload内でバナー情報が無ければダウンロード、また有効なバナー情報が無ければキャッシュのクリアを行う。
		loader.dailyDownload();

		/* レイアウトから各要素のViewを取得 */
		mLayoutContainer = (ViewGroup) findViewById(unityActivity.getResources().getIdentifier("LayoutConteiner","id",unityActivity.getPackageName()));
		mLayoutContainer.setVisibility(View.INVISIBLE); // 表示準備が整うまでinvisibleにする

		mResultDisplayView = findViewById(unityActivity.getResources().getIdentifier("result_display_layout","id",unityActivity.getPackageName()));
		mAlreadyOptimizationView = findViewById(unityActivity.getResources().getIdentifier("already_optimization_layout","id",unityActivity.getPackageName()));
		mMemoryOptimizeLayout = findViewById(unityActivity.getResources().getIdentifier("memory_optimize_layout","id",unityActivity.getPackageName()));
		mCacheCleanLayout = findViewById(unityActivity.getResources().getIdentifier("cache_clean_layout","id",unityActivity.getPackageName()));
		mOptimizingLayout = findViewById(unityActivity.getResources().getIdentifier("optimizing_layout","id",unityActivity.getPackageName()));

		// 数字や単位を表示する画像のViewを取得
		mOptimizingGaugeDigit10 = (ImageView) findViewById(unityActivity.getResources().getIdentifier("optimizing_gauge_digit_10","id",unityActivity.getPackageName()));
		mOptimizingGaugeDigit1 = (ImageView) findViewById(unityActivity.getResources().getIdentifier("optimizing_gauge_digit_1","id",unityActivity.getPackageName()));
		mOptimizingGauge = (ImageView) findViewById(unityActivity.getResources().getIdentifier("one_tap_window_gauge","id",unityActivity.getPackageName()));
		mMemoryDigit10 = (ImageView) findViewById(unityActivity.getResources().getIdentifier("memory_digit_10","id",unityActivity.getPackageName()));
		mMemoryDigit1 = (ImageView) findViewById(unityActivity.getResources().getIdentifier("memory_digit_1","id",unityActivity.getPackageName()));
		mCacheDigit1000 = (ImageView) findViewById(unityActivity.getResources().getIdentifier("cache_digit_1000","id",unityActivity.getPackageName()));
		mCacheDigit100 = (ImageView) findViewById(unityActivity.getResources().getIdentifier("cache_digit_100","id",unityActivity.getPackageName()));
		mCacheDigit10 = (ImageView) findViewById(unityActivity.getResources().getIdentifier("cache_digit_10","id",unityActivity.getPackageName()));
		mCacheDigit1 = (ImageView) findViewById(unityActivity.getResources().getIdentifier("cache_digit_1","id",unityActivity.getPackageName()));
		mCacheSizeUnit = (ImageView) findViewById(unityActivity.getResources().getIdentifier("cache_size_unit","id",unityActivity.getPackageName()));

		/** メモリの情報を取得するクラスを生成 */
		mMemoryInfoFactory = new MemoryInfoFactory(this);

		/** 各種メモリ解放処理を行う、オプティマイザのユーティリティクラス得 */
		mMemoryOptimizer = new MemoryOptimizer(this);

		final Intent intent = getIntent();
		if (getIntent() != null) {

			/** 最適化アイコン(?)のデフォルトの横幅(dp)  */
			int optimizedIconSize = getPixel(this, 208);

			/** ワンタップアイコンの幅 */
			int onetapOptimizeIconWidth =  getPixel(this, 82);

			/** ワンタップアイコンの高さ */
			int onetapOptimizeIconHeight = getPixel(this, 82);

			/** ワンタップアイコンの表示起点位置  */
			Rect buttonRect;

			// An explicit BUTTON_RECT extra wins; otherwise the intent's source bounds are used,
			// and a null result falls back to centered placement.
			if (intent.hasExtra(BUTTON_RECT)) {
				buttonRect = (Rect)intent.getExtras().get(BUTTON_RECT);
			}
			else {
				buttonRect = intent.getSourceBounds();
			}

			mIsGrayBack = intent.getBooleanExtra(PARAM_GRAY_MODE, false);
			/** インテントで渡された、呼び出し元コンポーネント情報 */
			intent.getStringExtra(PARAM_REFERRER);

			/* アイコンの表示系の、各種値を用意する */
			int showAreaWidthDps = (getDisplayWidth() - onetapOptimizeIconWidth) / 2;
			int showAreaHeightDps = getDisplayHeghit() + onetapOptimizeIconHeight;
			int buttonLeftDips = 0;
			int buttonTopDips = 0;

			// Centered when gray mode is on or no launch rectangle exists; in that case
			// buttonLeftDips and buttonTopDips stay 0.
			Boolean isShowAtCenter = (mIsGrayBack || buttonRect == null);
			// グレーモードでなく起点位置がある場合は、ボタンの位置を基準にする
			if (!isShowAtCenter) {
				showAreaWidthDps = buttonRect.width();
				showAreaHeightDps = buttonRect.height();

				buttonLeftDips = buttonRect.left;
				// Rectangle coordinates are used as they are for left; top is moved up by the
				// status-bar height in pixels.
				buttonTopDips = buttonRect.top - getPixel(this, STATUS_BAR_HEIGHT_DP);
			}

			if (mIsGrayBack) {
				// Alpha 200 of 255 gives a mostly opaque black backdrop.
				mLayoutContainer.setBackgroundColor(Color.argb(200, 0, 0, 0));
			}


			/* 各Viewを取得 */

			final View iconView = findViewById(unityActivity.getResources().getIdentifier("icon","id",unityActivity.getPackageName()));

			// 各種情報表示のViewを取得
			final View infoView = findViewById(unityActivity.getResources().getIdentifier("info","id",unityActivity.getPackageName()));

			// 横に広がる背景画像のView
			final View backgroundImage = findViewById(unityActivity.getResources().getIdentifier("background","id",unityActivity.getPackageName()));

			// 出現した後に回転し続ける背景の円
			final View flashCircleView = this.findViewById(unityActivity.getResources().getIdentifier("flash_circle","id",unityActivity.getPackageName()));

			// ワンタップアイコンの読み込み
			final ImageView buttonView = (ImageView)this.findViewById(unityActivity.getResources().getIdentifier("button","id",unityActivity.getPackageName()));

			// ワンタップアイコンと背景の円を囲う範囲
			final View showAreaView = this.findViewById(unityActivity.getResources().getIdentifier("showzone","id",unityActivity.getPackageName()));

			// 広告画面
			final View viewAbove = this.findViewById(unityActivity.getResources().getIdentifier("viewAbove","id",unityActivity.getPackageName()));
			final View viewBelow = this.findViewById(unityActivity.getResources().getIdentifier("viewBelow","id",unityActivity.getPackageName()));

			// Hidden here and made visible only after the strip finishes growing (info) or the
			// scale animation ends (flash circle).
			infoView.setVisibility(View.GONE); // 情報は出現アニメーションの際に表示するので非表示に設定
			flashCircleView.setVisibility(View.GONE); // 出現アニメーション終了時に表示する

			// 背景画像の横幅をアイコンの幅に合わせる
			ViewGroup.LayoutParams layoutParamsBackground = backgroundImage.getLayoutParams();
			// The strip starts exactly as wide as the icon and is widened toward optimizedIconSize
			// by the growth thread.
			layoutParamsBackground.width = onetapOptimizeIconWidth;
			backgroundImage.setLayoutParams(layoutParamsBackground);

			// ワンタップアイコンの横幅を取得
			Drawable drawable  = getResources().getDrawable(unityActivity.getResources().getIdentifier("one_tap_icon_push","drawable",unityActivity.getPackageName()));

			int showAreaLeft;
			// Centers the drawable vertically on the area. Centered example: (1920 + 246) / 2 + 0
			// - h/2 = 1083 - h/2.
			int showAreaTop = showAreaHeightDps / 2 + buttonTopDips - drawable.getIntrinsicHeight() / 2;

			// 画像表示（枠）のleftマージンを決める
			if (isShowAtCenter) {

				// Centered: left equals half the free width, e.g. 417 px on a 1080 px screen with
				// a 246 px icon.
				showAreaLeft = showAreaWidthDps + buttonLeftDips;
			}
			else {
				// Centers the drawable over the button; e.g. left 100 and width 200 with a 246 px
				// drawable gives 100 + 100 - 123 = 77.
				showAreaLeft = showAreaWidthDps / 2 + buttonLeftDips - drawable.getIntrinsicWidth() / 2;
			}

			// Tall or square areas move up by 10 % of their height; the compound assignment casts
			// back to int, e.g. 2166 * 0.1 = 216.6 makes top 216 px smaller.
			if (showAreaWidthDps <= showAreaHeightDps) {//押したボタンが縦長の場合
				//上にずらす
				showAreaTop -= ((double)showAreaHeightDps * 0.1);
			}

			// 表示範囲の位置を設定する
			FrameLayout.LayoutParams showAreaParams = (FrameLayout.LayoutParams)showAreaView.getLayoutParams();

			int leftMargin=0,topMargin=0;

			leftMargin = showAreaLeft;
			topMargin = showAreaTop;

			// With NO_GRAVITY the FrameLayout places the area by these margins measured from its
			// top-left corner.
			showAreaParams.setMargins(leftMargin, topMargin, 0, 0); // x,y
			showAreaParams.gravity = Gravity.NO_GRAVITY;
			showAreaView.setLayoutParams(showAreaParams);


			// 画面の表示状態を切り替える
			mLayoutContainer.setVisibility(View.VISIBLE);

			// 以下、アイコンの配置で利用するboolean値を生成する
			final boolean isRightPos = buttonLeftDips + showAreaWidthDps / 2 > getDisplayWidth() / 2;

			// Right-half areas anchor the icon to the strip's right edge, so the strip grows
			// leftward; that is why the growth loop moves the area's left margin by 1 px per step
			// in this case.
			if (isRightPos) {
				// 画面右半分の場合

				// 各種情報を表示するLayoutの開始点をアイコンの"Rightマージン"として用意されている分内側に寄せる
				RelativeLayout.LayoutParams layoutParamsInfo = (RelativeLayout.LayoutParams)infoView.getLayoutParams();

				// rightMarginが背景の広がる方向であるため、それをAndroidOSプログラムの単位dp(densityPixel)から
				// 現実的なpxの単位に変換してから、leftMarginに代入する
				layoutParamsInfo.setMargins(
						layoutParamsInfo.rightMargin + getPixel(this, 2),
						layoutParamsInfo.topMargin,
						layoutParamsInfo.leftMargin,
						layoutParamsInfo.bottomMargin);

				// The original right margin, plus 2 dp, becomes the left margin, so info sits
				// inside the leftward-growing strip.
				infoView.setLayoutParams(layoutParamsInfo);

				// ワンタップアイコンを表示するLayoutを背景が出現完了したときに画面右端に配置するように“Rule”で記述する
				RelativeLayout.LayoutParams layoutParamsIcon = (RelativeLayout.LayoutParams)iconView.getLayoutParams();
				layoutParamsIcon.addRule(RelativeLayout.ALIGN_RIGHT, unityActivity.getResources().getIdentifier("background","id",unityActivity.getPackageName()));
			}

			// 以下、アイコンの配置で利用するboolean値を生成する
			final boolean isAbovePos = buttonTopDips + showAreaHeightDps / 2 < getDisplayHeghit() / 2;

			// The push image shows first and is replaced by the animated image 300 ms later on the
			// main thread.
			buttonView.setImageResource(unityActivity.getResources().getIdentifier("one_tap_icon_push","drawable",unityActivity.getPackageName()));

			Handler handler = new Handler(getMainLooper()); // mainThreadのLooperを指定
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					buttonView.setImageResource(unityActivity.getResources().getIdentifier("one_tap_icon_anime","drawable",unityActivity.getPackageName()));
				}
			}, 300);

			// アイコンを表示するLayoutViewをアニメーションさせる、ScaleAnimationを生成する
			ScaleAnimation scaleAnimation = new ScaleAnimation(0.6f, 1f, 0.6f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			// 200 ms scale from 60 % to full size around the center; fillAfter keeps the final
			// size so the icon does not snap back.
			scaleAnimation.setDuration(200);
			scaleAnimation.setFillAfter(true);
			// アイコンが大きくなるアニメーションの終了段階に、フラッシュ効果のアニメーションと広告の表示、背景の拡大を開始する
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {

				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				// Runs on the main thread once the icon is full size and starts three things: the
				// flash circle, ad placement, and the strip-growth thread.
				@Override
				public void onAnimationEnd(Animation arg0) {
					// flashCircleViewのvisibilityを（GoneからVisibleへ）変更し、表示する。
					flashCircleView.setVisibility(View.VISIBLE);
					// 背景用の画像の透明度を高速(0.25秒)で心拍するように操作する。
					AlphaAnimation alphaAnimation = new AlphaAnimation(0.30f, 1.0f);
					alphaAnimation.setDuration(250);
					// 背景の画像を回転させる。
					Drawable d = getResources().getDrawable(unityActivity.getResources().getIdentifier("one_tap_flashanime","drawable",unityActivity.getPackageName()));
					int imw = d.getIntrinsicWidth();
					int imh = d.getIntrinsicHeight();
					// The pivot is given in absolute pixels relative to the view, taken as half
					// the flash drawable's intrinsic size.
					RotateAnimation rotateAnimation = new RotateAnimation(0, 360, imw / 2, imh / 2);
					rotateAnimation.setDuration(250);
					rotateAnimation.setInterpolator(new LinearInterpolator());// 等速回転にします。
					rotateAnimation.setRepeatCount(Animation.INFINITE);// 無限ループ。

					// 透明度アニメーションと回転アニメーションの同時実行用に AnimationSet を生成します。
					AnimationSet animationSet = new AnimationSet(false);
					// false lets each child keep its own interpolator, so the rotation stays
					// linear.
					animationSet.addAnimation(alphaAnimation);
					animationSet.addAnimation(rotateAnimation);

					// 合成されたアニメーションを実行します。
					flashCircleView.startAnimation(animationSet);

					LinearLayout.LayoutParams aboveParams = (LinearLayout.LayoutParams)viewAbove.getLayoutParams();
					LinearLayout.LayoutParams belowParams = (LinearLayout.LayoutParams)viewBelow.getLayoutParams();
					FrameLayout.LayoutParams adParams = (FrameLayout.LayoutParams)adView.getLayoutParams();

					// 広告の出現位置を上か下かで決定する
					if (isAbovePos) {
						// isAbovePos gives weight 7 to one spacer and 0 to the other; in the lower
						// case the ad is also moved to bottom center.
						aboveParams.weight = 7;
						belowParams.weight = 0;
						viewAbove.setLayoutParams(aboveParams);
						viewBelow.setLayoutParams(belowParams);
					} else {
						aboveParams.weight = 0;
						belowParams.weight = 7;
						adParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
						viewAbove.setLayoutParams(aboveParams);
						viewBelow.setLayoutParams(belowParams);
						adView.setLayoutParams(adParams);
					}
					// onShow plays the slide animation and sends the ad view beacon; the other two
					// outcomes do nothing.
					adView.showIfNeed(new OneTapAdImageView.OnShowAdCallback() {

						@Override
						public void onShow(final String adId) {
							// The slide direction follows the same isAbovePos decision as the
							// spacer weights.
							int animId = isAbovePos ? unityActivity.getResources().getIdentifier("anim_one_tap_ad_upward","anim",unityActivity.getPackageName())
									       : unityActivity.getResources().getIdentifier("anim_one_tap_ad_downward","anim",unityActivity.getPackageName());
							Animation translate = AnimationUtils.loadAnimation(adView.getContext(), animId);
							translate.setFillAfter(true);
							adView.startAnimation(translate);
							// Assigned to the static field so the click listener set earlier can
							// send its click beacon.
							adImageBeaconer = new YSSensBeaconer(OneTapActivity.this, "", SPACEID);
							////////////////ワンタップ広告ビーコン／ページビュー
							YSSensLinkModuleCreator adLinkModuleCreator = new YSSensLinkModuleCreator("sdkpromo");
							adLinkModuleCreator.addLinks("image");
							YSSensMap adLinkModule = adLinkModuleCreator.get();


							HashMap<String, String> imagePageParam = new HashMap<String, String>();

							imagePageParam.put("adId", adId);
							imagePageParam.put("pkgName", getPackageName());//クライアントパッケージ名

							YSSensList adLinkData = new YSSensList();
							adLinkData.add(adLinkModule);
							adImageBeaconer.doViewBeacon("", adLinkData, imagePageParam);
						}

						@Override
						public void onNotShow() {
						}
						@Override
						public void onAlreadyShow(final String adId) {
						}
					});


					// 背景用の画像をズルっと大きくする。
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							int lastWidth = optimizedIconSize;

							// The sleep in ms is 100 divided by the target width; for any target
							// above 100 px it truncates to 0 and becomes 1 ms, e.g. 100 / 416 = 0.
							int interval = 100 / lastWidth;
							if (interval <= 0) {
								interval = 1;
							}
							// getWidth() is read from a background thread, and the main-thread
							// posts that grow the width lag behind the loop. More increments than
							// needed can be queued, so the final post below resets the width to
							// the exact target. Leaving the screen hides the layout, so the width
							// stops growing; the loop then ends as the screen finishes.
							while (backgroundImage.getWidth() < lastWidth && !isFinishing()) {

								// The loop also exits once the activity is finishing, so the
								// thread ends with the screen.
								try {
									Thread.sleep(interval);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// インターバル時間ごとに背景に指定しているwidthの値を上昇(1pxずつ)させる
								new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										ViewGroup.LayoutParams lp = backgroundImage.getLayoutParams();
										// Each post widens the strip by exactly 1 px; posts run in
										// order on the main thread.
										lp.width++;
										backgroundImage.setLayoutParams(lp);

										// Centered strips grow on both sides, so the margin moves
										// left only on odd widths, which is half the growth; e.g.
										// 247 moves it, 248 does not.
										boolean isOdd = (lp.width % 2 == 1) ? true : false;

										if (isRightPos || (isShowAtCenter && isOdd)) { //右合わせ時と中央時
											// 表示範囲を左に1pxずらす
											FrameLayout.LayoutParams fLayoutParams = (FrameLayout.LayoutParams)showAreaView.getLayoutParams();
											// Keeps the icon's right edge fixed in right-aligned
											// mode and the strip centered in centered mode.
											fLayoutParams.setMargins(fLayoutParams.leftMargin-1, fLayoutParams.topMargin, 0, 0);
											showAreaView.setLayoutParams(fLayoutParams);
										}
									}
								});
							}

							// 最終的に横に広がった背景画像の横幅と中央位置を調整する
							new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									ViewGroup.LayoutParams lp = backgroundImage.getLayoutParams();
									// Queued posts may overshoot, so the width is set back to the
									// exact target here.
									lp.width = lastWidth;
									backgroundImage.setLayoutParams(lp);

									if(isRightPos){ //右合わせ時
										FrameLayout.LayoutParams fLayoutParams = (FrameLayout.LayoutParams)showAreaView.getLayoutParams();
										// Right-aligned: e.g. showAreaLeft 800, target 416 and
										// icon 246 gives 800 - 170 = 630, so the right edge stays
										// where the icon began.
										fLayoutParams.setMargins(showAreaLeft-(lastWidth - iconView.getWidth()), fLayoutParams.topMargin, 0, 0);
										showAreaView.setLayoutParams(fLayoutParams);
									}
									if (isShowAtCenter) {
										// 画面の中央に配置する
										FrameLayout.LayoutParams fLayoutParams = (FrameLayout.LayoutParams)showAreaView.getLayoutParams();
										// Centered: e.g. (1080 - 416) / 2 = 332.
										fLayoutParams.setMargins((getDisplayWidth()-lastWidth)/2, fLayoutParams.topMargin, 0, 0);
										showAreaView.setLayoutParams(fLayoutParams);
									}
								}
							});

							// LayoutViewの再描画と情報の表示
							new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									// Forces a redraw and relayout after the size and margin
									// changes.
									showAreaView.invalidate();
									showAreaView.forceLayout();

									// 情報を表示する
									infoView.setVisibility(View.VISIBLE); // .GONEだったのをVisibleに
									infoView.forceLayout();

									// 表示された説明画像へのアニメーションエフェクト
									AlphaAnimation aAlpha = new AlphaAnimation(0.2f, 1.0f);
									aAlpha.setDuration(100);
									infoView.startAnimation(aAlpha);

									// Hides every result panel and shows only the optimizing panel
									// and gauge; posted after the margin fix so it follows the
									// final width.
									mOptimizingLayout.setVisibility(View.INVISIBLE);
									mAlreadyOptimizationView.setVisibility(View.INVISIBLE);
									mCacheCleanLayout.setVisibility(View.INVISIBLE);
									mMemoryOptimizeLayout.setVisibility(View.INVISIBLE);
									mOptimizingLayout.setVisibility(View.VISIBLE);
									mOptimizingGauge.setVisibility(View.VISIBLE);
								}
							});

							// ゲージの進捗を一定間隔で更新する(mProgressPercentが-1になるまで)
							Handler handler = new Handler(Looper.getMainLooper());

							handler.post(new Runnable() {
								@Override
								public void run() {
									if (mProgressPercent != -1) {
										if (mProgressPercent <= 100) {
											setmOptimizingGaugeBackground(mProgressPercent);
										}
										mProgressPercent += GAUGE_PROGRESS_INCREMENT_UNIT;

										if (mProgressPercent % (GAUGE_PROGRESS_INCREMENT_UNIT * 2) == 0) {
											setmOptimizingGaugePercent(new Random().nextInt(100));
										}

										handler.postDelayed(this, GAUGE_PROGRESS_UPDATE_INTERVAL);
									}
								}
							});

						}
					});

					// Started from onAnimationEnd on the main thread; the thread itself only
					// sleeps and posts UI work.
					thread.start();
				}

			});
			// Starting the scale animation triggers the rest of the entry sequence through its end
			// listener.
			showAreaView.startAnimation(scaleAnimation);

			// オプティマイズ処理 呼び出し
			optimize(new OnOptimizeListener() {
				// Normally called on the main thread through a post in optimize(); it is called
				// directly on the worker thread only if waiting on the latch is interrupted.
				@Override
				public void onFinish(final Context context, final boolean isAlreadyOptimized) {

					// オプティマイズ完了後、ゲージが100%に達するまで待ってから結果を表示する
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							// Setting -1 stops the gauge loop on its next tick, because it reposts
							// only while the value is not -1.
							mOptimizingLayout.setVisibility(View.GONE);

							mProgressPercent = -1;
							// 背景の円をフェードアウトし、ボタン画像を切り替える
							new Handler(getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									// One-second fade that replaces the endless flash animation;
									// fillAfter keeps the circle hidden.
									AlphaAnimation aAlpha = new AlphaAnimation(1.0f, 0.0f);
									aAlpha.setDuration(1000);
									aAlpha.setFillAfter(true);
									flashCircleView.startAnimation(aAlpha);

									final ImageView buttonView = (ImageView)findViewById(unityActivity.getResources().getIdentifier("button","id",unityActivity.getPackageName()));

									buttonView.setImageResource(unityActivity.getResources().getIdentifier("one_tap_icon_on","drawable",unityActivity.getPackageName()));
								}
							});

							// ボタン押下時はスマートツールを起動する
							buttonView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Sends the button click beacon, then launches the other tool
									// and finishes only when client.isSmartTool() is true;
									// otherwise the screen stays open.
									onetapBeaconer.doClickBeacon("", "sdk", "button", "0");
									LibClientPackage client = new LibClientPackage(context);
									if (client.isSmartTool()) {
										client.launchIfSmartTool();
										finish();
									}
								}
							});

							// 結果を表示する
							Thread resultThread = new Thread(new Runnable() {
								// The thread only posts the result work back to the main thread,
								// where all view changes happen.
								@Override
								public void run() {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											// すでに最適化されている場合
											if (isAlreadyOptimized) {

												// Nothing was freed: the message fades in over 1.5 s
												// and the screen begins closing after 3 s.
												mAlreadyOptimizationView.setVisibility(View.VISIBLE);

												AlphaAnimation aAlpha = new AlphaAnimation(0, 1);
												aAlpha.setDuration(1500);
												aAlpha.setFillAfter(true);
												mAlreadyOptimizationView.startAnimation(aAlpha);

												// 完結
												finishWithAnimation(3000);
											}
											// すでに最適化されていない場合
											else {

												// Shows the freed memory percent and cache size.
												// With no cache freed it closes after 8 s; otherwise
												// it switches to the cache panel at 3 s and closes
												// after 11 s.
												mMemoryOptimizeLayout.setVisibility(View.VISIBLE);

												AlphaAnimation aAlpha = new AlphaAnimation(0, 1);
												aAlpha.setDuration(1500);
												aAlpha.setFillAfter(true);
												mMemoryOptimizeLayout.startAnimation(aAlpha);

												displayFreeMemoryPercent(mOptimizeParcent);
												displayFreeCacheSize(mCleanCacheSize);

												if(mCleanCacheSize == 0)
												{
													// 完結
													finishWithAnimation(8000);
												}
												else if(mCleanCacheSize != 0)
												{
													swithMemoryResultToCacheResult(3000);
													// 完結
													finishWithAnimation(11000);
												}
												else
												{
													swithMemoryResultToCacheResult(3000);
													// 完結
													finishWithAnimation(8000);
												}
											}


									        // 画面タップで閉じる
									        findViewById(unityActivity.getResources().getIdentifier("LayoutConteiner","id",unityActivity.getPackageName())).setOnClickListener(new View.OnClickListener() {

									            @Override
									            public void onClick(View v) {
									        // Closing by tap hides the root at once and sends the
									        // window click beacon before finishing; any delayed
									        // finish still queued may run afterward.
									        findViewById(unityActivity.getResources().getIdentifier("LayoutConteiner","id",unityActivity.getPackageName())).setVisibility(View.GONE);
									        onetapBeaconer.doClickBeacon("", "sdk", "window", "0");

									        finish();
									            }
									        });
										}
									});
								}
							});
							// Starts the thread that posts the result display.
							resultThread.start();


						}
					},(100 - mProgressPercent) * 20);

				}
			});
		}
	}

	/**********************
	 *   Memory情報取得
	 **********************/
	/** メモリの各種統計情報 */
	private MemoryInfoFactory mMemoryInfoFactory;

	/** メモリ領域の最適化処理を担うユーティリティ */
	private MemoryOptimizer mMemoryOptimizer;


	/** アニメーション完了後に画面を離脱 */
	void finishWithAnimation(final int delayTime) {
		// 終了時のアニメーション付き
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// After the delay, fades the root out over 500 ms and finishes when the fade ends.
				final View mLayoutContainer = findViewById(unityActivity.getResources().getIdentifier("LayoutConteiner","id",unityActivity.getPackageName()));
				AlphaAnimation aAlpha = new AlphaAnimation(1, 0);
				aAlpha.setDuration(500); //500固定
				aAlpha.setFillAfter(true);
				aAlpha.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation arg0) {
						finish();
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {

					}
				});
				mLayoutContainer.startAnimation(aAlpha);
			}
		}, delayTime);
	}


	/*
	 * メモリ解放結果表示からキャッシュ解放結果表示へ切り替え
	 */
	void swithMemoryResultToCacheResult(final int delayTime)
	{
		// Fades memory out over 300 ms, and the cache fade-in starts at a 300 ms offset so the two
		// panels do not overlap.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				AlphaAnimation memoryResultAnimation = new AlphaAnimation(1, 0);
				memoryResultAnimation.setDuration(300);
				memoryResultAnimation.setFillAfter(true);
				mMemoryOptimizeLayout.startAnimation(memoryResultAnimation);
				AlphaAnimation cacheResultAnimation = new AlphaAnimation(0, 1);
				cacheResultAnimation.setDuration(300);
				cacheResultAnimation.setStartOffset(300);
				cacheResultAnimation.setFillAfter(true);
				mCacheCleanLayout.startAnimation(cacheResultAnimation);
			}
		}, delayTime );

	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause, such as another activity coming in front, hides the overlay and ends the
		// screen instead of keeping it paused.
		if (mLayoutContainer != null) {
			mLayoutContainer.setVisibility(View.GONE);
		}

		finish();
	}


	@Override
	protected void onUserLeaveHint() {
		// Pressing Home or a similar user-initiated leave also ends the screen.
		super.onUserLeaveHint();
		finish();
	}

	/** 画面の横幅を取得する */
	@SuppressLint("NewApi")
	private int getDisplayWidth()
	{
		// Size in pixels: getSize from API 13 onward, the older getWidth below that.
		Display d = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width = 0;
		if (Build.VERSION.SDK_INT >= 13) {
			d.getSize(size);
			width = size.x;
		} else {
			width = d.getWidth();
		}

		return width;
	}

	/** 画面の縦幅を取得する */
	@SuppressLint("NewApi")
	private int getDisplayHeghit()
	{
		Display d = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int height = 0;
		if (Build.VERSION.SDK_INT >= 13) {
			d.getSize(size);
			height = size.y;
		} else {
			height = d.getHeight();
		}

		return height;
	}

	/**
	 * Completion callback for optimize(); isAlreadyOptimized is true when no memory gain was
	 * measured.
	 */
	private interface OnOptimizeListener {
		/** オプティマイズ処理完了時の処理 */
		public void onFinish(Context context, boolean isAlreadyOptimized);
	}

	/**
	 * 最適化処理を行う
	 */
	private void optimize(final OnOptimizeListener onOptimizeListener) {

		// 最適化処理をスレッドで開始
		final Activity activity = this;
		// The coordinator runs off the main thread because it blocks on the latch.
		Thread optimizeThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// Three counts: the cache step (or an immediate count when skipped), the memory
				// step, and a 1.7 s timer, so results never appear sooner than 1.7 s.
				final CountDownLatch countDownLatch=new CountDownLatch(3);

				// キャッシュ開放処理を行う
				Date currentDate = new Date();
				// isNeedCacheClear is called first, so the daily run count grows even in gray
				// mode.
				if (isNeedCacheClear(currentDate) && !mIsGrayBack) {
					Thread cleanCacheThread = new Thread(new Runnable() {
						@Override
						public void run() {
							cleanCacheSync(countDownLatch);
						}

					});

					cleanCacheThread.start();
				}
				else {
					// Cache cleaning is skipped, so its count is used up here to keep the latch
					// total at three.
					countDownLatch.countDown();
				}

				//メモリ解放処理
				Thread optimizeMemoryThread = new Thread(new Runnable() {
					@Override
					public void run() {
						optimizeMemorySync(countDownLatch);
					}
				});

				optimizeMemoryThread.start();

				//タイマー起動
				Thread timer = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1700);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						finally{
							// finally counts down even if the sleep is interrupted, so the timer
							// never blocks the latch.
							countDownLatch.countDown();
						}
					}
				});
				timer.start();


				try {
					// Returns once every step has counted down; if interrupted, it reports already
					// optimized directly from this thread.
					countDownLatch.await();
				} catch (InterruptedException e) {
					onOptimizeListener.onFinish(activity, true);
					return;
				}

				new Handler(activity.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Reads the gain after the latch opens; countDown in the workers
						// happens-before await returns, so their writes are visible here.
						final boolean isAlreadyOptimized = mOptimizeParcent == 0;
						onOptimizeListener.onFinish(activity, isAlreadyOptimized);
					}
				});
			}
		});

		optimizeThread.start();

	}

	/**
	 * キャッシュを開放する(同期)
	 */
	private void cleanCacheSync(final CountDownLatch countDownLatch) {
		// Loads cache statistics first. Success records the total of internal and external sizes
		// as the freed amount, then cleans internal cache; the latch is counted by
		// OneTapCleanListener or by onError.
		final Context context = getApplicationContext();

		// キャッシュ情報を読み込む
		YStCacheUtil.loadCache(context, new CacheLoadProcessListener() {

			@Override
			public void onProgressInternalLoad(final int percentage) {
			}
			@Override
			public void onProgressExternalLoad(final int percentage) {
			}

			/** 読み込みに成功した場合に呼び出される */
			@Override
			public void onFinish(final YStCache cache) {
				// キャッシュ情報を元にキャッシュをクリーンする
				mCleanCacheSize = cache.getTotalIntrenalSize() + cache.getTotalExternalSize();
				YStCacheUtil.cleanInternalCache(context, new OneTapCleanListener(countDownLatch));

			}

			/** 警告発生時に呼び出される */
			@Override
			public void onWarning(final String message) {
			}

			/** エラー発生時に呼び出される */
			@Override
			public void onError(final Exception error) {
				// A load error counts as nothing freed and still releases the latch so optimize()
				// can continue.
				mCleanCacheSize = 0;
				countDownLatch.countDown();
			}
		});
	}

	/**
	 * キャッシュクリアの進捗を受け取るリスナー
	 */
	public class OneTapCleanListener implements CacheCleanProcessListener{
		/**
		 * Latch handed over from cleanCacheSync; only onFinish and onError count it down.
		 */
		private CountDownLatch mLatch;

		/** コンストラクタ */
		public OneTapCleanListener(CountDownLatch latch){
			mLatch = latch;
		}

		@Override
		public void onFinishInternal() {
		}
		@Override
		public void onFinishExternal() {
		}
		@Override
		public void onFinish() {
			// Called once cleaning completes, releasing the cache step's count.
			mLatch.countDown();
		}
		@Override
		public void onProgressExternalClean(final int progress, final YStCacheData yStCacheData) {
		}
		@Override
		public void onError(final Exception e) {
			// A clean failure zeroes the freed size so displayFreeCacheSize shows the fallback
			// images.
			mCleanCacheSize = 0;
			mLatch.countDown();
		}
	}

	/**
	 * メモリ領域を解放する(同期)
	 */
	private void optimizeMemorySync(final CountDownLatch countDownLatch) {
		// Builds the ignore list, then resets the gain to 0 before measuring, so each failure path
		// leaves 0.
		final Context context = getApplicationContext();
		// あらかじめ登録完了した無視リストを取り出す
		// The old version's list is moved over and saved; the defaults need no save (applyDefaultData).
		final IgnorePackageList ignoreAppList = IgnorePackageList.load(context).applyOldData().save().applyDefaultData();
		mOptimizeParcent = 0;

		// 解放処理の直前のメモリ情報を取得
		mMemoryInfoFactory.get(new OnGetMemoryInfoCallback() {

			@Override
			public void onSuccess(final MemoryInfo beforeOptimize) {

				beforeOptimize.getRawTotalMemory();
				beforeOptimize.getRawFreeMemory(context);
				// 現在の空きメモリを百分率で表現して保持
				final int percentBefore = beforeOptimize.getFreeMemoryByteSize().getRateOf(beforeOptimize.getTotalMemoryByteSize());

				// 最適化処理を行う
				mMemoryOptimizer.optimize(
					// 無視リストを渡す
					ignoreAppList.toStringList(),
					// 完了後処理
					new OnFinishOptimizeCallback() {

						@Override
						public void onFinishOptimize(final List<String> killedPackages) {
							// 解放後のメモリ情報を取得
							mMemoryInfoFactory.get(new OnGetMemoryInfoCallback() {

								@Override
								public void onSuccess(final MemoryInfo afterOptimize) {
									// 新たな空きメモリを百分率で表現して保持
									final int percentAfter = afterOptimize.getFreeMemoryByteSize().getRateOf(afterOptimize.getTotalMemoryByteSize());
									// Gain in percentage points, e.g. 30 % free before and 42 %
									// after gives 12; a zero or negative gain is stored as 0 and
									// shown as already optimized.
									final int percentDiff = percentAfter - percentBefore;
									mOptimizeParcent = percentDiff <= 0 ? 0 : percentDiff;
									// Each success or failure branch in this method counts the
									// latch down exactly once.
									countDownLatch.countDown();
								}

								@Override
								public void onFailre() {
									// A failed measurement after optimizing counts as no gain.
									mOptimizeParcent = 0;
									countDownLatch.countDown();
								}
							});
						}

						@Override
						public void onFailure() {
							// A failed optimization counts as no gain.
							mOptimizeParcent = 0;
							countDownLatch.countDown();
						}
					});
			}

			@Override
			public void onFailre() {
				// A failed measurement before optimizing counts as no gain, and the optimizer is
				// not run.
				mOptimizeParcent = 0;
				countDownLatch.countDown();
			}
		});
	}

	/** ゲージの数字画像を設定 */
	private void setmOptimizingGaugePercent(final int percent)
	{
		Resources res = getResources();
		String packageName = getPackageName();
		// e.g. 47 sets images _4 and _7. Below 10 the tens image is left as it was, so an earlier
		// tens digit can remain visible.
		if(percent >= 10)
		{
			mOptimizingGaugeDigit10.setImageResource(res.getIdentifier("one_tap_contents_" + percent / 10,"drawable",packageName));
		}
		mOptimizingGaugeDigit1.setImageResource(res.getIdentifier("one_tap_contents_" + percent % 10,"drawable",packageName));
	}


	private void setmOptimizingGaugeBackground(final int progressPercent)
	{
		// Bar width is 117 dp times the percent; at density 2.0, 51 % gives 234 * 0.51 = 119.34,
		// so 119 px.
		int maxGaugeWidth = getPixel(OneTapActivity.this, 117);
		ViewGroup.LayoutParams lp = mOptimizingGauge.getLayoutParams();
		lp.width = (int) (((double) maxGaugeWidth * ((double) progressPercent / (double) 100)));
		mOptimizingGauge.setLayoutParams(lp);
	}

	/** 解放領域率を表示 */
	private void displayFreeMemoryPercent(final int percentFree) {
		// 表示パーセンテージの各桁の数値を準備
		final int digitsPercentFree = 2;
		int tmp = percentFree;
		// The divider starts at 10 and drops to 1, so 47 splits into [4, 7] and 5 into [0, 5].
		int divider = (int)Math.pow(10, digitsPercentFree - 1);
		final int[] display = new int[digitsPercentFree];
	    for (int i = 0; i < digitsPercentFree; i++) {
	        if (i == digitsPercentFree) {
	        	break;
	        } else {
				display[i] = tmp / divider;
				tmp = tmp % divider;
				divider /= 10;
	        }
	    }

	    Resources res = getResources();
	    String packageName = getPackageName();

	    // A zero tens digit leaves the tens view with whatever image it already had.
	    if(display[0] != 0)
		{
	    	mMemoryDigit10.setImageResource(res.getIdentifier("one_tap_contents_" + display[0],"drawable",packageName));
		}
		mMemoryDigit1.setImageResource(res.getIdentifier("one_tap_contents_" + display[1],"drawable",packageName));
	}

	/** キャッシュクリア容量を表示 */
	private void displayFreeCacheSize(final long cleanCacheSize)
	{
		//キャッシュのサイズから表示単位を決定

		ShowSize size = UILabelUtil.calculateShowSize(cleanCacheSize);
		// calculateShowSize picks the value and unit; the value is rounded half up to an integer,
		// e.g. 12.5 gives 13.
		BigDecimal displaySizeBig = new BigDecimal(size.getValue());
		displaySizeBig = displaySizeBig.setScale(0, BigDecimal.ROUND_HALF_UP);
		int displayNum = displaySizeBig.intValue();

			// 表示サイズの各桁の数値を準備
			final int digitsPercentFree = 4;
			int tmp = displayNum;
			// The divider starts at 1000, so 345 splits into [0, 3, 4, 5].
			int divider = (int)Math.pow(10, digitsPercentFree - 1);
			final int[] display = new int[digitsPercentFree];
		    for (int i = 0; i < digitsPercentFree; i++) {
		        if (i == digitsPercentFree) {
		        	break;
		    	}
		    	else
		        {
					display[i] = tmp / divider;
					tmp = tmp % divider;
					divider /= 10;
		        }
		    }

		    Resources res = getResources();
		    String packageName = getPackageName();

		// The unit is shown by default and hidden only in the fallback branch below.
		mCacheSizeUnit.setVisibility(View.VISIBLE);

		//表示単位の設定
		if("KB".equals(size.getUnit()))
	    {
			mCacheSizeUnit.setImageResource(unityActivity.getResources().getIdentifier("one_tap_open_kb","drawable",unityActivity.getPackageName()));

	    }
	    else if("MB".equals(size.getUnit()))
	    {
	    	mCacheSizeUnit.setImageResource(unityActivity.getResources().getIdentifier("one_tap_open_mb","drawable",unityActivity.getPackageName()));
	    }
	    else if("GB".equals(size.getUnit()))
	    {
	    	mCacheSizeUnit.setImageResource(unityActivity.getResources().getIdentifier("one_tap_open_gb","drawable",unityActivity.getPackageName()));
	    }
	    else
	    {
	    	mCacheDigit1000.setImageResource(unityActivity.getResources().getIdentifier("one_tap_contents_0m","drawable",unityActivity.getPackageName()));
	    	mCacheDigit100.setImageResource(unityActivity.getResources().getIdentifier("one_tap_contents_0m","drawable",unityActivity.getPackageName()));
	    	mCacheDigit10.setImageResource(unityActivity.getResources().getIdentifier("one_tap_contents_0m","drawable",unityActivity.getPackageName()));
	    	mCacheDigit1.setImageResource(unityActivity.getResources().getIdentifier("one_tap_contents_0m","drawable",unityActivity.getPackageName()));
	    	mCacheSizeUnit.setVisibility(View.GONE);
	    }

	    // 上位桁のゼロは表示しない
	    if(display[0] != 0)
	    {
	    		// Leading zeros are skipped: for 345 only the hundreds, tens and units views
	    		// change, and the thousands view keeps its image.
	    		mCacheDigit1000.setImageResource(res.getIdentifier("one_tap_contents_" + display[0] + "m","drawable",packageName));
	    }

		if(display[0] != 0 || display[1] != 0)
		{
				mCacheDigit100.setImageResource(res.getIdentifier("one_tap_contents_" + display[1] + "m","drawable",packageName));
		}

		if(display[0] != 0 || display[1] != 0 || display[2] != 0)
		{
			mCacheDigit10.setImageResource(res.getIdentifier("one_tap_contents_" + display[2] + "m","drawable",packageName));
		}

		// The units digit is always set, so a value of 0 still shows one digit.
		mCacheDigit1.setImageResource(res.getIdentifier("one_tap_contents_" + display[3] + "m","drawable",packageName));
	}

	/**
	 *<pre>
	 * キャッシュクリア処理を行うべきかを判定するためのメソッド
	 * キャッシュクリア処理を行う場合はtrueを返す
	 * キャッシュクリア処理を行わない場合はfalseを返す
	 * 保存された日付が現在の日付と同じで、その日の試行回数が3回目の場合のみtrueを返す。
	 * 日付が異なる場合は日付を保存し、試行回数を1にしてfalseを返す。
	 *</pre>
	 */
	boolean isNeedCacheClear(final Date currentDate)
	{
	    // Tracks runs per calendar day in the default time zone.
	    SharedPreferences preference = getSharedPreferences(CACHE_TIMING_MANAGE_FILE, Context.MODE_PRIVATE);

	    String preferenceDateStr = preference.getString(CACHE_TIMING_MANAGE_KEY, "");
	    String currentDateStr = getDateStr(currentDate);

	    // Same day: the count goes up and only the third run returns true. Example: run 1 false,
	    // run 2 false, run 3 true, run 4 false.
	    if (preferenceDateStr.equals(currentDateStr)) {
	    	int cnt = preference.getInt(CACHE_TRIALS_NUM, 0);

	    	SharedPreferences.Editor editor = preference.edit();
	    	// apply() writes asynchronously, but the in-memory preference updates at once, so the
	    	// next run reads the new count.
	    	editor.putInt(CACHE_TRIALS_NUM, ++cnt).apply();
	    	if(cnt != 3)
	    	{
	    		return false;
	    	}
	    } else {
	    	// New day (or first run ever): stores the date, resets the count to 1 and returns
	    	// false.
	    	saveDateToPreference(currentDate);

	    	SharedPreferences.Editor editor = preference.edit();
	    	editor.putInt(CACHE_TRIALS_NUM, 1).apply();
	        return false;
	    }
	    return true;
	}

	/**
	 *<pre>
	 * 時刻をyyyyMMdd形式の文字列に変換して、SharedPreferenceに保存する
	 * - currentDate 時刻
	 *</pre>
	 */
	void saveDateToPreference(Date currentDate) {
		// Shares the file and key that isNeedCacheClear compares against.
		SharedPreferences preference = getSharedPreferences(CACHE_TIMING_MANAGE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		String currentDateStr = getDateStr(currentDate);
		editor.putString(CACHE_TIMING_MANAGE_KEY, currentDateStr).apply();
	}

	/**
	 * 時刻をyyyyMMdd形式の文字列に変換して返す
	 * - currentDate 時刻
	 */
    private String getDateStr(final Date currentDate) {
    	// A fixed pattern with a fixed locale keeps the stored string comparable across runs.
    	SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
        return dataFormat.format(currentDate);
	}

    /**
     * Static, so these beaconers are shared by all instances; adImageBeaconer is assigned only
     * when an ad is shown.
     */
    private static YSSensBeaconer adImageBeaconer;
    private static YSSensBeaconer onetapBeaconer;
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// Hides the overlay at once so no content stays visible while the screen closes.
		if (mLayoutContainer != null) {
			mLayoutContainer.setVisibility(View.GONE);
		}

		finish();
	}

}
