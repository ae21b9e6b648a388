// Stand-in for the emoji library's EmojiEditText: an EditText that shows and hides the soft keyboard
// and tells its listeners.
package br.com.instachat.emojilibrary.model.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmojiEditText extends AppCompatEditText {
    private final List<OnSoftKeyboardListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mSoftKeyboardVisible;

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        mListeners.add(listener);
    }

    public boolean isSoftKeyboardVisible() {
        return mSoftKeyboardVisible;
    }

    public void showSoftKeyboard() {
        requestFocus();
        setSoftKeyboardVisible(true);
    }

    public void hideSoftKeyboard() {
        setSoftKeyboardVisible(false);
    }

    private void setSoftKeyboardVisible(boolean visible) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        mSoftKeyboardVisible = visible;
        for (OnSoftKeyboardListener listener : mListeners) {
            if (visible) {
                listener.onSoftKeyboardDisplay();
            } else {
                listener.onSoftKeyboardHidden();
            }
        }
    }

    public interface OnSoftKeyboardListener {
        void onSoftKeyboardDisplay();

        void onSoftKeyboardHidden();
    }
}
