package uk.co.pelrelio.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.StringTokenizer;

/**
 * Reformats an EditText's number with comma thousands separators as the user types.
 */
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
            // Detached while the text is rewritten, otherwise setText would re-enter this method.
            // It is re-attached on both the normal and the exception path.
            editText.removeTextChangedListener(this);
            String value = editText.getText().toString();

            if (value != null && !value.equals("")) {

                // A leading dot becomes "0.".
                if (value.startsWith(".")) {
                    editText.setText("0.");
                }
                // Drops a leading zero unless a dot follows it: "05" -> "5", while "0.5" stays.
                if (value.startsWith("0") && editable.length() > 1 && !editable.toString().substring(1, 2).equals(".")) {
                    editText.setText(editable.toString().substring(1));
                    editText.setSelection(editText.getText().toString().length());
                }
                String str = editText.getText().toString().replaceAll(",", "");
                if (!value.equals("")) {
                    editText.setText(getDecimalFormattedString(str));
                }
                editText.setSelection(editText.getText().toString().length());
            }
            editText.addTextChangedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            editText.addTextChangedListener(this);
        }
    }

    /**
     * Groups the integer part in threes from the right and keeps the fraction. Example:
     * "1234567.89" -> "1,234,567.89", and "12." stays "12.".
     */
    public static String getDecimalFormattedString(String value) {
        StringTokenizer lst = new StringTokenizer(value, ".");
        String str1 = value;
        String str2 = "";
        if (lst.countTokens() > 1) {
            str1 = lst.nextToken();
            str2 = lst.nextToken();
        }
        String str3 = "";
        int i = 0;
        int j = -1 + str1.length();
        if (str1.charAt(-1 + str1.length()) == '.') {
            j--;
            str3 = ".";
        }
        for (int k = j; ; k--) {
            if (k < 0) {
                if (str2.length() > 0)
                    str3 = str3 + "." + str2;
                return str3;
            }
            if (i == 3) {
                str3 = "," + str3;
                i = 0;
            }
            str3 = str1.charAt(k) + str3;
            i++;
        }
    }

    /**
     * Removes every comma, e.g. "1,234.5" -> "1234.5".
     */
    public static String trimCommaOfString(String string) {

        if (string.contains(",")) {
            return string.replace(",", "");

        }
        return string;
    }
}
