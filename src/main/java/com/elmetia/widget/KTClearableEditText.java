package com.elmetia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.elmetia.sdk.R;

/**
 * EditText that shows a clear icon in the right compound drawable slot.
 */
public class KTClearableEditText extends EditText {

    public KTClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field initializer runs after super(), so compoundDrawables holds the drawables set
        // from XML attributes.
        if (this.compoundDrawables == null) {
            this.compoundDrawables = new Drawable[4];
        }
        this.clearIcon = context.getResources().getDrawable(R.drawable.lanvotec_clear_input_button);
        setupClearButton(context);
    }

    public interface OnClearListener {

        void onClear(KTClearableEditText me);
    }

    /**
     * User-provided listener to be called when the clear button is clicked
     * while the text is empty.
     */
    private OnClearListener clearListener;

    /**
     * Saves the result from getCompoundDrawables(), which returns the four
     * drawables used around the text input.
     */
    private Drawable[] compoundDrawables = getCompoundDrawables();

    /**
     * The icon to be used for the "clear" button in the text input.
     */
    private Drawable clearIcon;

    /**
     * Sets an OnClearListener to detect clicks on the "clear" button.
     */
    public void setOnClearListener(OnClearListener l) {
        clearListener = l;
    }

    private void setupClearButton(Context context) {
        // set the initial state
        updateClearIcon(false, true);

        // if the clear icon is touched, clear the input text box
        this.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View urlText, MotionEvent motionEvent) {
                // Touches do nothing while no right drawable is shown.
                if (getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // The hit area is the icon's intrinsic width inside the right padding, not its
                // drawn iconSize.
                if (motionEvent.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                    // A tap clears the text first. A tap on already empty text notifies the
                    // listener instead.
                    if (!TextUtils.isEmpty(getText())) {
                        setText("");
                    } else {
                        if (clearListener != null) {
                            clearListener.onClear(KTClearableEditText.this);
                        }
                    }
                }
                // Returns false so EditText still handles the touch, for cursor placement and
                // focus.
                return false;
            }
        });

        // if the text changes, show or hide the "X"
        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon(false, false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    /**
     * show or hide the clear "X"
     */
    private void updateClearIcon(boolean onlyHide, boolean clearAll) {
        // Every captured drawable is sized to 1.5 times the text size. For example, 20px text
        // gives 30px icons.
        int iconSize = Float.valueOf(getTextSize() * 1.5f).intValue();
        for (int i = 0; i < 4; i++) {
            Drawable drawable = compoundDrawables[i];
            if (drawable != null) {
                drawable.setBounds(0, 0, iconSize, iconSize);
            }
        }
        clearIcon.setBounds(0, 0, iconSize, iconSize);

        Drawable clearIconActivated = clearIcon;

        // With a listener set, the icon stays visible even on empty text, so the listener can
        // still be reached.
        if (clearListener == null) {
            // without a listener, hide the icon when asked to or when the text is empty
            if (!(!onlyHide && !TextUtils.isEmpty(getText().toString()))) {
                clearIconActivated = null;
            }
        }

        // only update when forced or when the right drawable actually changes
        if (clearAll || clearIconActivated != getCompoundDrawables()[2]) {
            setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], clearIconActivated, compoundDrawables[3]);
        }
    }

    /**
     * Watches for lost focus events to hide the clear "X"
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus hides the icon, unless a listener keeps it shown.
        updateClearIcon(!focused, true);
    }

}
