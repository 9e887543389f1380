/* Stand-in for VerificationCodeView (com.jyn.vcview; library not served by any registry): a row
   of 6 one-digit EditText boxes built in code (they are this view's children). Typing moves the
   focus to the next box (pasted text spreads over the following boxes), delete on an empty box
   goes back, and when every box holds a digit the listener receives the whole code. */
package com.jyn.vcview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class VerificationCodeView extends LinearLayout {

    public interface OnCodeFinishListener {
        void onComplete(String content);
    }

    private static final int CODE_LENGTH = 6;

    private final EditText[] boxes = new EditText[CODE_LENGTH];
    private OnCodeFinishListener listener;
    private boolean reported;

    /**
     * The box count is fixed at six, and no custom attributes are read from attrs. Any count or
     * style attributes set in a layout XML have no effect on this view.
     */
    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < CODE_LENGTH; i++) {
            EditText box = new EditText(context);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setGravity(Gravity.CENTER);
            box.setSingleLine(true);
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(margin, 0, margin, 0);
            box.addTextChangedListener(new BoxWatcher(i));
            box.setOnKeyListener(new BoxKeyListener(i));
            boxes[i] = box;
            addView(box, lp);
        }
    }

    public void setOnCodeFinishListener(OnCodeFinishListener listener) {
        this.listener = listener;
    }

    private void checkComplete() {
        StringBuilder code = new StringBuilder();
        for (EditText box : boxes) {
            if (box.length() != 1) {
                reported = false;
                return;
            }
            code.append(box.getText());
        }
        if (!reported) {
            reported = true;
            if (listener != null) {
                listener.onComplete(code.toString());
            }
        }
    }

    private final class BoxWatcher implements TextWatcher {
        private final int index;

        BoxWatcher(int index) {
            this.index = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 1) {
                String rest = s.subSequence(1, s.length()).toString();
                s.delete(1, s.length());
                if (index + 1 < CODE_LENGTH) {
                    boxes[index + 1].setText(rest);
                }
                return;
            }
            if (s.length() == 1 && index + 1 < CODE_LENGTH) {
                EditText next = boxes[index + 1];
                next.requestFocus();
                next.setSelection(next.length());
            }
            checkComplete();
        }
    }

    private final class BoxKeyListener implements View.OnKeyListener {
        private final int index;

        BoxKeyListener(int index) {
            this.index = index;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && boxes[index].length() == 0 && index > 0) {
                EditText previous = boxes[index - 1];
                previous.setText("");
                previous.requestFocus();
                return true;
            }
            return false;
        }
    }
}
