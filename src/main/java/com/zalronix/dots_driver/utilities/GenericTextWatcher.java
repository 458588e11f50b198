/*
 * Moves focus along four one-character OTP boxes as the user types or deletes, then joins every
 * box's text and hands the result to ChangeCallback. One instance is attached per box, and view
 * tells it which box it watches. The editText array must hold the boxes in order and have at least
 * four entries.
 */
package com.zalronix.dots_driver.utilities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.zalronix.dots_driver.R;

public class GenericTextWatcher implements TextWatcher {

    private View view;
    private final EditText[] editText;
    private ChangeCallback changeCallback;
    public GenericTextWatcher( View view, EditText[] editText, ChangeCallback changeCallback) {
        this.editText = editText;
        this.view = view;
        this.changeCallback = changeCallback;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        // The first box only moves forward and the last box only moves back; any other id just
        // skips to the callback.
        switch (view.getId()) {

            case R.id.etOtp1:
                if (text.length() == 1)
                    editText[1].requestFocus();
                break;
            case R.id.etOtp2:
                // Example: typing one digit into etOtp2 moves focus to editText[2], and clearing
                // it moves focus to editText[0]. The length must be exactly 1, so pasting two
                // characters leaves focus where it is.
                if (text.length() == 1)
                    editText[2].requestFocus();
                else if (text.length() == 0)
                    editText[0].requestFocus();
                break;
            case R.id.etOtp3:
                if (text.length() == 1)
                    editText[3].requestFocus();
                else if (text.length() == 0)
                    editText[1].requestFocus();
                break;

            case R.id.etOtp4:
                if (text.length() == 0)
                    editText[2].requestFocus();

                break;
        }

        // Boxes are joined in array order, empties included; for example, "12" followed by two
        // empty boxes gives "12". The callback runs on every edit, including deletions.
        String otp="";
        for (EditText edText: editText){
            otp=otp+edText.getText().toString();
        }
        changeCallback.changeCallback(otp);

    }
}
