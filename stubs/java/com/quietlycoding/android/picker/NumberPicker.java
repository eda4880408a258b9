// Stand-in for com.quietlycoding.android.picker.NumberPicker, with the app's additions
// notifyEditText() and hideKeyboard(Context). A vertical LinearLayout inflating
// R.layout.number_picker: an increment button (R.id.increment), the value field
// (R.id.timepicker_input, an EditText) and a decrement button (R.id.decrement). The value stays
// within the range set by setRange (values outside it are clamped); the buttons step it by one and
// stop at the ends. Text typed into the field is taken on notifyEditText(), on the Done key and
// when the field loses focus. User changes are reported to the OnChangedListener; setCurrent and
// setRange are not.
package com.quietlycoding.android.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsatix.R;

public class NumberPicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private final EditText input;
    private int start = 0;
    private int end = Integer.MAX_VALUE;
    private int current = 0;
    private OnChangedListener listener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);

        input = (EditText) findViewById(R.id.timepicker_input);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    notifyEditText();
                }
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                notifyEditText();
                return false;
            }
        });

        findViewById(R.id.increment).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                notifyEditText();
                changeCurrent(current + 1);
            }
        });
        findViewById(R.id.decrement).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                notifyEditText();
                changeCurrent(current - 1);
            }
        });
        updateView();
    }

    public void setOnChangeListener(OnChangedListener listener) {
        this.listener = listener;
    }

    /** Sets the allowed values, start to end inclusive; the current value is clamped into them. */
    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        current = clamp(current);
        updateView();
    }

    public void setCurrent(int value) {
        current = clamp(value);
        updateView();
    }

    public int getCurrent() {
        return current;
    }

    /**
     * Takes the number typed into the field as the value (clamped into the range, reported to
     * the listener when it changed). Text that is not a number is replaced by the current value.
     */
    public void notifyEditText() {
        String text = input.getText().toString().trim();
        try {
            changeCurrent(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            updateView();
        }
    }

    /** Hides the soft keyboard shown for the value field. */
    public void hideKeyboard(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private void changeCurrent(int value) {
        int old = current;
        current = clamp(value);
        updateView();
        if (old != current && listener != null) {
            listener.onChanged(this, old, current);
        }
    }

    private int clamp(int value) {
        if (value < start) {
            return start;
        }
        return value > end ? end : value;
    }

    private void updateView() {
        String text = String.valueOf(current);
        if (!text.equals(input.getText().toString())) {
            input.setText(text);
            input.setSelection(text.length());
        }
    }
}
