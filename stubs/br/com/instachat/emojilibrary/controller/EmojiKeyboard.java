// Stand-in for the emoji library's EmojiKeyboard: a row of emoji keys, built in code, that type into the input.
package br.com.instachat.emojilibrary.controller;

import android.text.Editable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.instachat.emojilibrary.model.layout.EmojiCompatActivity;
import br.com.instachat.emojilibrary.model.layout.EmojiEditText;

public class EmojiKeyboard {
    private static final String[] EMOJI = {
        "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE09",
        "\uD83D\uDE22", "\uD83D\uDC4D", "\u2764", "\uD83C\uDF89"
    };

    private final LinearLayout mLayout;

    /** Builds the keyboard hidden (GONE) at the bottom of the input's nearest vertical LinearLayout ancestor. */
    public EmojiKeyboard(EmojiCompatActivity activity, EmojiEditText input) {
        mLayout = new LinearLayout(activity);
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        for (String emoji : EMOJI) {
            TextView key = new TextView(activity);
            key.setText(emoji);
            key.setTextSize(24);
            key.setGravity(Gravity.CENTER);
            key.setOnClickListener(v -> insert(input, emoji));
            mLayout.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        mLayout.setVisibility(LinearLayout.GONE);
        ViewParent parent = input.getParent();
        while (parent != null && !(parent instanceof LinearLayout
                && ((LinearLayout) parent).getOrientation() == LinearLayout.VERTICAL)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((LinearLayout) parent).addView(mLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public LinearLayout getEmojiKeyboardLayout() {
        return mLayout;
    }

    /** Replaces the input's selection (or inserts at its cursor) with the emoji and puts the cursor after it. */
    private static void insert(EmojiEditText input, String emoji) {
        Editable text = input.getText();
        if (text == null) {
            return;
        }
        int start = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
        int end = Math.max(0, Math.max(input.getSelectionStart(), input.getSelectionEnd()));
        text.replace(start, end, emoji);
        input.setSelection(Math.min(start + emoji.length(), text.length()));
    }
}
