/*
 * Keeps an EditText showing a number with comma thousands groups while the user types. It also
 * provides the static helpers that add those commas for display and strip them for parsing.
 */
package uk.co.pelrelio.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.StringTokenizer;

public class NumberTextWatcherForThousand implements TextWatcher {
    EditText editText;

    public NumberTextWatcherForThousand(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            // The watcher is detached while rewriting because each setText would call this method
            // again. It is re-added on both the normal and the exception path.
            editText.removeTextChangedListener(this);
            String value = editText.getText().toString();

            if (value != null && !value.equals("")) {

                // A leading dot becomes "0.". A leading zero followed by anything but a dot is
                // dropped, so "05" becomes "5" while "0.5" stays.
                if (value.startsWith(".")) {
                    editText.setText("0.");
                }
                if (value.startsWith("0") && editable.length() > 1 && !editable.toString().substring(1, 2).equals(".")) {
                    editText.setText(editable.toString().substring(1));
                    editText.setSelection(editText.getText().toString().length());
                }
                String withoutCommas = editText.getText().toString().replaceAll(",", "");
                if (!value.equals("")) {
                    editText.setText(getDecimalFormattedString(withoutCommas));
                }
                // setText resets the caret, so it is moved back to the end.
                editText.setSelection(editText.getText().toString().length());
            }
            editText.addTextChangedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            editText.addTextChangedListener(this);
        }
    }

    /**
     * Groups the integer digits in threes from the right and keeps the part after the first dot,
     * so "1234567.5" gives "1,234,567.5". "12." gives "12.", so a trailing dot survives while
     * typing. Input is expected to be non-empty and free of commas.
     */
    public static String getDecimalFormattedString(String value) {
        StringTokenizer tokenizer = new StringTokenizer(value, ".");
        String integerPart = value;
        String fractionPart = "";
        if (tokenizer.countTokens() > 1) {
            integerPart = tokenizer.nextToken();
            fractionPart = tokenizer.nextToken();
        }
        String formatted = "";
        int digitsInGroup = 0;
        int lastDigit = integerPart.length() - 1;
        if (integerPart.charAt(integerPart.length() - 1) == '.') {
            lastDigit--;
            formatted = ".";
        }
        for (int k = lastDigit; ; k--) {
            if (k < 0) {
                if (fractionPart.length() > 0)
                    formatted = formatted + "." + fractionPart;
                return formatted;
            }
            if (digitsInGroup == 3) {
                formatted = "," + formatted;
                digitsInGroup = 0;
            }
            formatted = integerPart.charAt(k) + formatted;
            digitsInGroup++;
        }
    }

    /**
     * Removes every comma, so "1,250.5" becomes "1250.5"; strings without commas are returned
     * unchanged.
     */
    public static String trimCommaOfString(String string) {

        if (string.contains(",")) {
            return string.replace(",", "");

        }
        return string;
    }
}
