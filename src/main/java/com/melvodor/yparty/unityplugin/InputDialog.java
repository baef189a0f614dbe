/*
 * Text-entry dialog for the Unity chat: it takes its settings from arguments, builds its view from
 * the keyboard layout found by name, forces the soft keyboard open and reports to Unity. Send
 * posts the text and keeps the dialog open with the field cleared. The stamp button and a
 * background tap dismiss, hide the keyboard and send a message. Back and Enter dismiss without
 * telling Unity.
 */
package com.melvodor.yparty.unityplugin;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

public class InputDialog extends DialogFragment {
    /**
     * Filled in setArguments rather than onCreate; without arguments they keep 0, null and 0.
     */
    private int type;
    private String defaultText;
    private int maxLength;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if ( args != null) {
            // getInt gives 0 for a missing key, which later selects the password type.
            type =args.getInt("type");
            defaultText = args.getString("defaultText");
            maxLength = args.getInt("maxLength");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Window wnd = getDialog().getWindow();

        // The dialog's own window resizes for the keyboard, while the plugin set the activity
        // window to pan.
        wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // キーボードレイアウト
        View root = null;

        // レイアウトXMLを直読みしてレイアウトを作成
        int id = getResources().getIdentifier("keyboard","layout",getActivity().getPackageName());
        // getIdentifier returns 0 when no such resource exists, and inflating id 0 throws.
        root = inflater.inflate(id,container,false);

        // ソフトキーのテキスト部分作成
        id = getResources().getIdentifier("et_keyboard_text", "id", getActivity().getPackageName());
        // The layout's et_keyboard_text must be a DetectBackKeyPreImeEditText or this cast fails.
        final DetectBackKeyPreImeEditText et = (DetectBackKeyPreImeEditText)root.findViewById(id);

        // 入力タイプの設定
        int dispType;
        // Mail gets plain text here, without the email variation KeyboardActivity uses; every
        // other type, including 0, becomes a password field.
        if (type == FormHelperKeyboardPlugin.TEXT_TYPE_MAIL) {
            dispType = InputType.TYPE_CLASS_TEXT;
        } else {
            dispType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        et.setInputType(dispType);
        if (defaultText != null) {
            et.setText(defaultText);
            // Puts the caret after the preset text.
            et.setSelection(defaultText.length());
        }
        if (maxLength > 0) {
            // Replaces any filters from the layout; with maxLength 20 a 25-character paste keeps
            // its first 20, and zero or less sets no limit.
            et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }
        
        et.setOnBackKeyListener(new DetectBackKeyPreImeEditText.OnBackKeyListener() {
            @Override
            public void onBackKeyPressed() {
                // The EditText has already hidden the keyboard before this runs.
                dismiss();
            }
        });
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Fires on both key down and up, so only the down closes; returning false lets the
                // EditText still handle Enter.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Dismisses without sending the text to Unity.
                    hide(et);
                }
                return false;
            }
        });
        et.requestFocus();

        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the keyboard open as soon as the view is built.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // 送信ボタンの設定
        id = getResources().getIdentifier("ib_btn_send", "id", getActivity().getPackageName());
        View sendButton = root.findViewById(id);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendButtonClick(et);

            }
        });

        // スタンプボタンの設定
        id = getResources().getIdentifier("ib_btn_stampmode", "id", getActivity().getPackageName());
        View changeModeButton = root.findViewById(id);
        changeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToImageMode();
            }
        });

        // 背景をクリックした時の処理
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click handled by root closes the dialog and sends onTextInputCancel with an
                // empty string, unlike Back and Enter, which send nothing.
                dismiss();
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                UnityPlayer.UnitySendMessage(FormHelperKeyboardPlugin.UNITY_RECV_OBJ, "onTextInputCancel", "");
            }
        });

        return root;
    }

    /**
     * Used by the Enter key: dismiss, then toggle the keyboard with HIDE_IMPLICIT_ONLY.
     */
    private void hide(EditText et) {
        dismiss();
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }
    private void sendButtonClick(EditText et) {
        // Sends the current text even when empty, then clears the field and leaves the dialog open
        // for the next message.
        UnityPlayer.UnitySendMessage(FormHelperKeyboardPlugin.UNITY_RECV_OBJ, FormHelperKeyboardPlugin.UNITY_SEND_FUNC, et.getText().toString());

        et.setText("");
    }

    private void changeToImageMode() {
        dismiss();
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        // The argument is a single space, not the empty string used for cancel.
        UnityPlayer.UnitySendMessage(FormHelperKeyboardPlugin.UNITY_RECV_OBJ, FormHelperKeyboardPlugin.UNITY_IMAGE_FUNC, " ");
    }
}
