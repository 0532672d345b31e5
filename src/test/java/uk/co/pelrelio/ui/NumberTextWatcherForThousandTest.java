/*
 * Checks the thousands formatting that NumberTextWatcherForThousand applies to an EditText as its
 * text changes, with example inputs and the text each one leaves.
 */
package uk.co.pelrelio.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberTextWatcherForThousandTest {

    /**
     * setText fires the watcher, and the returned string is what the watcher left in the field.
     */
    private String typed(String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.addTextChangedListener(new NumberTextWatcherForThousand(editText));
        editText.setText(text);
        return editText.getText().toString();
    }

    @Test
    public void groupsThousandsAndKeepsTheFraction() {
        assertEquals("1,234,567", typed("1234567"));
        // Input that already has separators is regrouped to the same result, and a trailing dot is
        // kept so a fraction can still be typed.
        assertEquals("12,345.67", typed("12,345.67"));
        assertEquals("1,000.", typed("1000."));
        assertEquals("999", typed("999"));
    }

    @Test
    public void dropsALeadingZeroButNotBeforeTheDot() {
        // A leading zero is dropped when a digit follows but kept before a dot, and a lone 0
        // stays.
        assertEquals("5", typed("05"));
        assertEquals("0.5", typed("0.5"));
        assertEquals("0", typed("0"));
    }

    @Test
    public void aLeadingDotBecomesZeroDot() {
        assertEquals("0.", typed("."));
    }
}
