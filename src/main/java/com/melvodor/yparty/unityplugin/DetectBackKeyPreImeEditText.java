/*
 * EditText that catches the Back key release before the input method handles it, hides the soft
 * keyboard and calls a listener that fires once and is then cleared.
 */
package com.melvodor.yparty.unityplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DetectBackKeyPreImeEditText extends EditText {

    public DetectBackKeyPreImeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DetectBackKeyPreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectBackKeyPreImeEditText(Context context) {
        super(context);
    }

    public interface OnBackKeyListener {
        void onBackKeyPressed();
    }

    /**
     * While null, Back events go to the normal pre-IME dispatch.
     */
    private OnBackKeyListener onBackKeyListener;

    public void setOnBackKeyListener(OnBackKeyListener onBackKeyListener) {
        this.onBackKeyListener = onBackKeyListener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Returning true consumes the Back release so the input method never sees it.
        boolean ret = true;
        // Only ACTION_UP matches; the ACTION_DOWN of the same press still goes to super.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()
                && onBackKeyListener != null) {
            hideSoftKeyboard();

            onBackKeyListener.onBackKeyPressed();
            // Cleared after one call, so a later Back is handled normally until a listener is set
            // again.
            onBackKeyListener = null;
        } else {
            ret = super.dispatchKeyEventPreIme(event);
        }
        return ret;
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
