/*
 * Chat input bar combining a length-limited emoji text field, a button that toggles between the
 * soft keyboard and an emoji keyboard, and a send button. The isEmojiKeyboardVisible flag is
 * shared by the click handlers, the soft-keyboard listener and the back-press handler to decide
 * which keyboard to open or close. setData must run before any emoji toggling takes effect,
 * because showEmojiKeyboard and hideEmojiKeyboard return early while mEmojiKeyboard is null.
 * Sending goes through the listener passed to setData.
 */
package org.obmeto.firechat.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.instachat.emojilibrary.controller.EmojiKeyboard;
import br.com.instachat.emojilibrary.model.layout.EmojiCompatActivity;
import br.com.instachat.emojilibrary.model.layout.EmojiEditText;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.obmeto.firechat.R;

public class WhatsAppPanel extends LinearLayout {

    private PanelEventListener mListener;

    /**
     * Set only by showEmojiKeyboard, hideEmojiKeyboard and the back handler.
     */
    private Boolean isEmojiKeyboardVisible = false;

    /**
     * Milliseconds slept before hiding the emoji layout when the soft keyboard appears.
     */
    private static final int KEYBOARD_DELAY = 10;

    private EmojiEditText mInput;
    private ImageView mEmojiButton;
    private EmojiKeyboard mEmojiKeyboard;

    public WhatsAppPanel(Context context) {
        this(context, null);
    }

    public WhatsAppPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        int maxLength;
        // Attributes are read before inflation, and the TypedArray is recycled in finally even if
        // reading throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WhatsAppPanel, 0, 0);
        try {
            // Defaults to 65536 characters when the layout gives no maxLength.
            maxLength = a.getInteger(R.styleable.WhatsAppPanel_maxLength, 65536);
        } finally {
            a.recycle();
        }


        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.firechat_view_whatsapp_panel, this, true);
        }

        mInput = findViewById(R.id.input);
        // setFilters replaces any filters the inflated field already had with this single length
        // filter.
        mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        mEmojiButton = findViewById(R.id.emojiButton);

        FloatingActionButton sendButton = findViewById(R.id.send);

        // Keeps the two keyboards from showing together: opening the soft keyboard closes the
        // emoji layout after KEYBOARD_DELAY.
        mInput.addOnSoftKeyboardListener(new EmojiEditText.OnSoftKeyboardListener() {
            @Override
            public void onSoftKeyboardDisplay() {

                //auto hide emoji keyboard
                if (isEmojiKeyboardVisible) {
                    hideEmojiKeyboard(KEYBOARD_DELAY);
                }

            }

            @Override
            public void onSoftKeyboardHidden() {

            }
        });

        mEmojiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mInput.isSoftKeyboardVisible()) {  //keyboard is visible, so we have to close the keyboard first, and then show the emoji

                    mInput.hideSoftKeyboard();

                    // 50 ms, spent in a blocking sleep on the calling thread before the emoji
                    // layout appears.
                    showEmojiKeyboard(50);  //we wait 50 milliseconds to give time for keyboard close down

                } else if (isEmojiKeyboardVisible) { //emoji is visible, so we close emoji and open up keyboard

                    // Soft keyboard is requested first, then the emoji layout is hidden with no
                    // wait.
                    mInput.showSoftKeyboard();

                    hideEmojiKeyboard(0);

                } else { //simple use case, nothing is open

                    // Hidden again even though it is not reported visible, before showing emoji
                    // without delay.
                    mInput.hideSoftKeyboard();

                    showEmojiKeyboard(0);

                }

            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no listener, the typed text is neither sent nor cleared.
                if(mListener != null){

                    // The text is read before clearing, so the listener gets what was typed.
                    mListener.onSendClicked(mInput.getText().toString());

                    mInput.setText("");

                }

            }
        });

        View vCurtain = findViewById(R.id.curtain);
        vCurtain.setVisibility(GONE);

    }

    /**
     * Registers a back handler that consumes the press only while emoji is showing. It then binds
     * a new EmojiKeyboard to the activity and input and hides it, so the panel starts with the
     * emoji icon. Calling it again replaces the listener, handler and keyboard.
     */
    public void setData(EmojiCompatActivity emojiCompatActivity, PanelEventListener listener){

        emojiCompatActivity.setOnBackPressed(new EmojiCompatActivity.OnBackPressed() {
            @Override
            public Boolean onBackPressed() {

                if (isEmojiKeyboardVisible) {

                    isEmojiKeyboardVisible = false;

                    hideEmojiKeyboard(0);

                    return true;
                }

                return false;

            }
        });
        this.mListener = listener;

        mEmojiKeyboard = new EmojiKeyboard(emojiCompatActivity, mInput);

        hideEmojiKeyboard(0);

    }

    /**
     * A positive delay blocks the calling thread with Thread.sleep, and an interruption only
     * prints the trace before continuing. The button icon switches to a keyboard icon so it shows
     * what the next tap will open.
     */
    private void showEmojiKeyboard(int millis) {
        if (mEmojiKeyboard == null) {
            return;
        }

        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mEmojiButton.setImageResource(R.drawable.ic_keyboard_grey600_24dp);

        isEmojiKeyboardVisible = true;

        mEmojiKeyboard.getEmojiKeyboardLayout().setVisibility(VISIBLE);
    }

    /**
     * Mirrors showEmojiKeyboard: same early return and blocking delay, then it restores the emoji
     * icon, clears the flag and sets the layout to GONE.
     */
    private void hideEmojiKeyboard(int millis) {
        if (mEmojiKeyboard == null) {
            return;
        }

        if (millis > 0) {

            try {

                Thread.sleep(millis);

            } catch (InterruptedException e) {

                e.printStackTrace();

            }

        }

        mEmojiButton.setImageResource(R.drawable.input_emoji);

        isEmojiKeyboardVisible = false;

        mEmojiKeyboard.getEmojiKeyboardLayout().setVisibility(GONE);

    }

    public interface PanelEventListener {

        /**
         * Receives the input text as it was at the moment send was tapped.
         */
        void onSendClicked(String message);

        void onPhotoClicked();

    }

}
