/*
 * Full-screen translucent activity holding the same keyboard layout, with its input type and
 * preset text taken from intent extras. A global layout listener on root compares the window's
 * visible frame with the root view height to tell whether the soft keyboard is up. It finishes the
 * activity once the keyboard has been seen and then goes away.
 */
package com.melvodor.yparty.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardActivity extends Activity {
    /**
     * Cleared once the keyboard is first seen and never set back.
     */
    private boolean first = true;
    private Resources resources;

    private DetectBackKeyPreImeEditText editText;

    /**
     * When true, the layout and ids are looked up by name at runtime; when false, the generated R
     * constants are used.
     */
    boolean useGetIdentifier = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        resources = getResources();
        if (useGetIdentifier) {
            setContentView(resources.getIdentifier("keyboard","layout",getPackageName()));
        } else {
            setContentView(R.layout.keyboard);
        }

        if (useGetIdentifier) {
            editText = (DetectBackKeyPreImeEditText)findViewById(resources.getIdentifier("et_keyboard_text","id",getPackageName()));
        } else {
            editText = (DetectBackKeyPreImeEditText)findViewById(R.id.et_keyboard_text);
        }
        // A non-null listener makes the EditText consume the first Back release and hide the
        // keyboard; the layout listener then sees the keyboard gone and finishes the activity.
        // After that one Back the listener is cleared.
        editText.setOnBackKeyListener(new DetectBackKeyPreImeEditText.OnBackKeyListener() {
            @Override
            public void onBackKeyPressed() {
            }
        });

        Intent i = getIntent();
        Bundle params = i.getExtras();

        if (params != null ) {
            // A missing type reads as 0 and takes the password branch.
            int type = params.getInt("type");

            if (type == FormHelperKeyboardPlugin.TEXT_TYPE_MAIL) {
                // メールアドレス
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else {
                // パスワード
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }

            String defaultText = params.getString("defaultText");
            if (defaultText != null) {
                editText.setText(defaultText);
                editText.setSelection(defaultText.length());
            }

        }

        final View root;
        if (useGetIdentifier) {
            // root must exist in the layout; findViewById returns null otherwise and the next call
            // throws.
            root = findViewById(resources.getIdentifier("root", "id", getPackageName()));
        } else {
            root = findViewById(R.id.root);
        }
        // あえてロケーションを計算するためのGlobalLayoutListenerをつける
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //ビュー領域のサイズを取得
                        Rect r = new Rect();
                        // Worked example: root view 1920 tall and visible frame top 0, bottom 1000
                        // give heightDiff 920, above 1920/3 = 640, so the keyboard counts as
                        // visible; a bottom of 1800 gives 120 and counts as hidden.
                        root.getWindowVisibleDisplayFrame(r);
                        //ビューの高さを取得
                        int screenHeight = root.getRootView().getHeight();
                        //画面内のビュー可視域のサイズから、キーボードの高さを算出
                        int heightDiff = screenHeight - (r.bottom - r.top);
                        //とりあえず無駄にLogを出す
                        Log.d("Keyboard Size", "Size: " + heightDiff);
                        //キーボードの高さが画面の高さの1/3位まで上がってきた時を「キーボードが出た」ということにする
                        boolean visible = heightDiff > screenHeight / 3;

                        //初回開き直し時、KeyboardActivityが起動されてすぐにこのListenerに引っかかるため、
                        //閉じる処理になってしまう。初回のみ閉じないようにしないとダメ。
                        if(!first && !visible) {
                            // A hidden result while first is still true does nothing, so the
                            // activity stays open until the keyboard has appeared once.
                            finish();
                        }
                        if (visible) {
                            first = false;
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
