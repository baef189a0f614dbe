/*
 * Opens OneTapActivity in the host app, passing either the screen rectangle the animation starts
 * from or a gray-mode flag, and can broadcast a launcher shortcut to that same activity. The
 * public start methods differ only in how they get the rectangle, and all of them end in
 * startOneTap.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

public class OneTapOptimizer {

    private Activity mActivity;

    public OneTapOptimizer(Activity activity) {
        mActivity = activity;
    }


    /**
     * Broadcasts the launcher INSTALL_SHORTCUT intent whose target is OneTapActivity in this app,
     * named with a fixed label and using the drawable found by getIconResouceId.
     */
    public void createHomeIcon() {
        // 「Androidのバージョンが3.x以降」「ホームアイコンが実装されたバージョン」を考慮しない実装
        Intent shortcutIntent = new Intent();
        shortcutIntent.setClassName(mActivity.getApplicationContext(), OneTapActivity.class.getName());

        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 起動アクティビティ
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // アイコンの名前
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "1タップ最適化");

        // アイコンのイメージ
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
                mActivity.getApplicationContext(),
                getIconResouceId());
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        intent.putExtra("duplicate", true);

        // アイコンを作成
        mActivity.sendBroadcast(intent);
    }

    /**
     * 渡したViewからアニメーションを生成
     *
     * @param view
     */
    public void startAnimationOn(View view) {
        Rect buttonRect = new Rect();
        // getGlobalVisibleRect fills buttonRect with the visible part of the view in global
        // coordinates, which is what OneTapActivity receives as BUTTON_RECT.
        view.getGlobalVisibleRect(buttonRect);
        startOneTap(mActivity, buttonRect);
    }

    /**
     * 渡したRectからアニメーションを生成
     *
     * @param buttonRect
     */
    public void startAnimationOnToRect(Rect buttonRect) {
        startOneTap(mActivity, buttonRect);
    }

    /**
     * 渡した画面の座標からアニメーションを開始
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void startAnimationOnToPosition(int left, int top, int right, int bottom) {
        Rect buttonRect = new Rect(left, top, right, bottom);
        startOneTap(mActivity, buttonRect);
    }


    public void startGrayModeAnimationOn() {
        // A null rectangle is what makes startOneTap choose gray mode.
        startOneTap(mActivity, null);
    }

    /**
     * 1タップ画面を起動
     *
     * @param activity
     * @param buttonRect
     */
    private void startOneTap(Activity activity, Rect buttonRect) {
        Uri uri = Uri.parse("yjsmarttool://onetap_optimize");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setClassName makes the intent explicit, so it always opens OneTapActivity in this app
        // and the URI only travels along as data.
        intent.setClassName(activity.getApplicationContext(), OneTapActivity.class.getName());

        // 矩形が存在しなければ、param_gray_modeキーを付与する
        if (buttonRect == null) {
            intent.putExtra(OneTapActivity.PARAM_GRAY_MODE, true);
        } else {
            intent.putExtra(OneTapActivity.BUTTON_RECT, buttonRect);
        }
        activity.startActivity(intent);
    }

    public int getIconResouceId(){
        // Looks up the drawable "one_tap_icon1" by name in the activity's package; getIdentifier
        // returns 0 when no such resource exists.
        return mActivity.getResources().getIdentifier("one_tap_icon1", "drawable", mActivity.getPackageName());
    }

}
