/*
 * Robolectric tests for the keyboard plugin. FormHelperKeyboardPlugin's static show and hide calls
 * put an InputDialog fragment on the running activity, while KeyboardActivity takes the same
 * settings from intent extras. Messages to the game are observed as log lines under UnityPlayer's
 * tag, which sentToGame collects. setUp clears the log, so each test can compare the full list.
 * The main looper is idled after each call that posts work, because the dialog is shown and closed
 * through it.
 */
package com.melvodor.yparty.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardPluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        // show_input_view is given no activity, yet the dialog is looked for in this activity's
        // fragment manager.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowLog.clear();
    }

    /** The messages that reached the game, as "object.method(message)". */
    public static List<String> sentToGame() {
        // Keeps the log's order, so tests compare the exact sequence of messages.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private InputDialog show(int type, String text) {
        FormHelperKeyboardPlugin.show_input_view(type, text, 20);
        // The dialog fragment is added through the main looper, so it is found only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first InputDialog on the activity, or null when none was added.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof InputDialog) {
                return (InputDialog) f;
            }
        }
        return null;
    }

    private View find(View root, String name) {
        // Resolves a view id from its resource name in the activity's package at run time.
        return root.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void typedTextIsSentToTheGameAndTheFieldCleared() {
        InputDialog dialog = show(FormHelperKeyboardPlugin.TEXT_TYPE_MAIL, "hello");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        EditText et = (EditText) find(dialog.getView(), "et_keyboard_text");
        assertEquals("hello", et.getText().toString());
        // The cursor is placed after the default text: 5 is the length of "hello".
        assertEquals(5, et.getSelectionStart());
        // TEXT_TYPE_MAIL gives the dialog a plain text class with no variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, et.getInputType());

        et.setText("hello world");
        // Send passes the field's current text, "hello world", not the text that was given to
        // show.
        find(dialog.getView(), "ib_btn_send").performClick();

        assertEquals(List.of("ChatComponent.onTextSend(hello world)"), sentToGame());
        // After a send the field is emptied, but the dialog stays open for the next message.
        assertEquals("", et.getText().toString());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void otherTypesGetAPasswordField() {
        // A null default text leaves the field empty.
        InputDialog dialog = show(FormHelperKeyboardPlugin.TEXT_TYPE_PASSWD, null);
        EditText et = (EditText) find(dialog.getView(), "et_keyboard_text");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, et.getInputType());
        assertEquals("", et.getText().toString());
    }

    @Test
    public void stampButtonClosesAndSwitchesToImageMode() {
        InputDialog dialog = show(1, "");
        // The stamp button reports the mode switch, whose argument is a single space, and
        // dismisses the dialog; getDialog returns null once the fragment is dismissed.
        find(dialog.getView(), "ib_btn_stampmode").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ChatComponent.onChangeToImageMode( )"), sentToGame());
        assertNull(dialog.getDialog());
    }

    @Test
    public void backgroundTapCancels() {
        InputDialog dialog = show(1, "");
        // A click on the dialog's root view cancels input and closes the dialog.
        dialog.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ChatComponent.onTextInputCancel()"), sentToGame());
        assertNull(dialog.getDialog());
    }

    @Test
    public void backAndEnterCloseWithoutAMessage() {
        InputDialog dialog = show(1, "x");
        DetectBackKeyPreImeEditText et = (DetectBackKeyPreImeEditText) find(dialog.getView(), "et_keyboard_text");
        // Back is handled before the input method sees it: dispatchKeyEventPreIme returns true and
        // the dialog closes.
        assertTrue(et.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog.getDialog());

        // The first dialog is closed, so a new one is shown to try Enter.
        dialog = show(1, "x");
        et = (DetectBackKeyPreImeEditText) find(dialog.getView(), "et_keyboard_text");
        // Enter on key down closes the dialog as well. Neither path sends anything to the game,
        // even though the field holds "x".
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog.getDialog());
        assertTrue(sentToGame().isEmpty());
    }

    @Test
    public void hideClosesTheDialogAndIsSafeBeforeShow() {
        // Hiding while no dialog is shown must not throw.
        FormHelperKeyboardPlugin.hide_input_view();
        InputDialog dialog = show(1, "");
        FormHelperKeyboardPlugin.hide_input_view();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog.getDialog());
    }

    @Test
    public void keyboardActivityOpensWithItsExtras() {
        Intent intent = new Intent(activity, KeyboardActivity.class)
                .putExtra("type", 2).putExtra("defaultText", "secret");
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, intent).setup().get();
        EditText et = (EditText) keyboard.findViewById(keyboard.getResources().getIdentifier("et_keyboard_text", "id", keyboard.getPackageName()));
        assertEquals("secret", et.getText().toString());
        // A selection end of 6 is the length of "secret", so the cursor sits after the text.
        assertEquals(6, et.getSelectionEnd());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, et.getInputType());
        // The activity stays open after setup.
        assertFalse(keyboard.isFinishing());

        // The same intent with type 1 gives an email address field, so the type extra alone picks
        // the input variation.
        keyboard = Robolectric.buildActivity(KeyboardActivity.class, intent.putExtra("type", 1)).setup().get();
        et = (EditText) keyboard.findViewById(keyboard.getResources().getIdentifier("et_keyboard_text", "id", keyboard.getPackageName()));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, et.getInputType());
    }
}
