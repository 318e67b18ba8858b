/*
 * Drives a custom numeric on-screen keyboard that types into one EditText and restricts the text
 * to address-like input of digits and dots. The constructor loads the keyboard layout from
 * resources, attaches it to the KeyboardView found in the activity's layout and installs the key
 * listener. Each key press edits the text at the cursor and, for non-delete keys, rolls the
 * insertion back when the resulting text fails isAddressOk.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.obvovan.mfc.brprint_usb.R;

/**
 * Class name: KeyBoardUtil
 *
 *
 * Class description: KeyBoardUtil
 * 1. 提供打开自定义键盘的方法
 */

public class KeyBoardUtil {


    private Keyboard k1;// 自定义键盘
    private KeyboardView keyboardView;// KeyboardView是自定义键盘View
    /**
     * The only target of key presses; it is fixed at construction.
     */
    private EditText edit;

    /**
     * The activity's current layout must contain a view with id keyboard_view, or findViewById
     * returns null and setKeyboard throws.
     */
    public KeyBoardUtil(Activity act, EditText edit) {
        this.edit = edit;
        k1 = new Keyboard(act, R.xml.number);
        keyboardView = (KeyboardView) act.findViewById(R.id.keyboard_view);
        keyboardView.setKeyboard(k1);// 设置键盘
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);// 禁用预览效果
        // The listener field is initialised before this constructor body runs, as instance
        // initialisers are, so it is non-null here.
        keyboardView.setOnKeyboardActionListener(listener);
    }

    /**
     * Only onKey acts; swipes, presses, releases and text input are ignored.
     */
    private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onKey(int primaryCode, int[] ketCodes) {
            Editable editable = edit.getText();
            int start = edit.getSelectionStart();
            // -5 matches Keyboard.KEYCODE_DELETE.
            if (primaryCode == -5) {    // 回退键
                if (null != editable && editable.length() > 0) {
                    // With the cursor at position 0 there is nothing before it, so nothing is
                    // deleted.
                    if (start > 0) {
                        editable.delete(start - 1, start);
                    }
                }
            } else {    // 将键盘上的内容输入到Edittext中
                // Each key's code is inserted as a single character at the cursor.
                editable.insert(start, Character.toString((char) primaryCode));
                CharSequence address = editable.subSequence(0, editable.length());
                if(!isAddressOk(address)){
                    // Undoes the insertion just made, removing exactly the one character at start.
                    editable.delete(start,start+1);
                }
            }
        }
    };

    /**
     * Text shorter than 4 characters always passes; otherwise every window of 4 consecutive
     * characters must contain a dot and the total dot count must be at most 3. For example
     * "192.168" passes (windows "192.", "92.1", "2.16", ".168" each contain a dot, one dot in
     * all), while "1921" fails because its only window has no dot.
     */
    boolean isAddressOk(CharSequence address){
        if (address.length() < 4){
            return true;
        }
        for(int i = 0; i+3 < address.length(); i++){
            if(address.charAt(i) == '.' || address.charAt(i + 1) == '.'
                    || address.charAt(i + 2) == '.' || address.charAt(i+3) == '.'){
                continue;
            }
            else{
                return false;
            }
        }
        int count = 0;
        for(int i = 0; i < address.length(); i++) {
            if (address.charAt(i) == '.'){
                count ++;
            }
        }
        return count <= 3;
    }

    /**
     * function description：
     * 显示键盘
     */
    public void showKeyboard() {
        // Only makes a hidden keyboard visible; an already visible one is left untouched.
        int visibility = keyboardView.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            keyboardView.setVisibility(View.VISIBLE);
        }
    }
}
