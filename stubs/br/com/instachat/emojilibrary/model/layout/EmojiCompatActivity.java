// Stand-in for the emoji library's EmojiCompatActivity: an AppCompatActivity whose back press can be consumed first.
package br.com.instachat.emojilibrary.model.layout;

import androidx.appcompat.app.AppCompatActivity;

public class EmojiCompatActivity extends AppCompatActivity {
    private OnBackPressed mOnBackPressed;

    public void setOnBackPressed(OnBackPressed onBackPressed) {
        mOnBackPressed = onBackPressed;
    }

    @Override
    public void onBackPressed() {
        if (mOnBackPressed == null || !Boolean.TRUE.equals(mOnBackPressed.onBackPressed())) {
            super.onBackPressed();
        }
    }

    public interface OnBackPressed {
        /** Returns true when the press was consumed. */
        Boolean onBackPressed();
    }
}
