/*
 * Static bridge Unity calls to open and close a text-entry dialog over the current Unity activity.
 * show_input_view hops to the UI thread, sets the activity window to adjust-pan and adds a new
 * InputDialog with type, maxLength and defaultText as arguments; hide_input_view dismisses the
 * newest dialog. The constants give the text type codes read by InputDialog and KeyboardActivity
 * and the Unity object and method names InputDialog sends to. viewList logs the class names of a
 * view tree.
 */
package com.melvodor.yparty.unityplugin;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class FormHelperKeyboardPlugin {
    public static final String TAG = FormHelperKeyboardPlugin.class.getName();

    /**
     * Both fields are overwritten on each show, so hide_input_view reaches only the dialog from
     * the latest show.
     */
    private static Activity activity;
    private static InputDialog inputDialog;

    // 外部設定変数
    public static final int TEXT_TYPE_MAIL = 1;
    /**
     * Only TEXT_TYPE_MAIL is tested; any other value, this one included, gets the password input
     * type.
     */
    public static final int TEXT_TYPE_PASSWD = 2;
    /**
     * Target GameObject name for every UnitySendMessage the dialog makes.
     */
    public static final String UNITY_RECV_OBJ = "ChatComponent";
    public static final String UNITY_SEND_FUNC = "onTextSend";
    public static final String UNITY_IMAGE_FUNC = "onChangeToImageMode";



    /**
     * 入力欄を隠す
     */
    public static void hide_input_view() {
        // Null until the first show has run on the UI thread, so an earlier hide does nothing.
        if (inputDialog != null) {
            inputDialog.dismiss();
        }

    }

    /**
     * 入力欄の表示
     * @param type 入力欄のタイプ
     * @param defaultText 初期テキスト
     */
    public static void show_input_view(final int type, final String defaultText, final int maxLength) {
        // Read on the calling thread, before the hop to the UI thread.
        activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                inputDialog = new InputDialog();

                Bundle params = new Bundle();
                // Keys must match those InputDialog.setArguments reads.
                params.putInt("type", type);
                params.putInt("maxLength", maxLength);
                params.putString("defaultText", defaultText);
                inputDialog.setArguments(params);

                FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
                // Added with no container, so DialogFragment shows its own dialog; the back stack
                // entry lets Back pop it.
                fragmentTransaction.add(inputDialog, null);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }

    private static void log(String log) {
        Log.e(TAG, log);
    }

    /**
     * Walks depth-first, logging each view before its children: a FrameLayout holding a
     * LinearLayout with one EditText logs FrameLayout, then LinearLayout, then EditText.
     */
    public static void viewList(View v) {
        if (v == null) return;
        log(v.getClass().getCanonicalName());
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            int count = vg.getChildCount();
            if (count > 0) {
                for (int i=0;i < count;i++) {
                    viewList(vg.getChildAt(i));
                }
            }
        }
    }
}
