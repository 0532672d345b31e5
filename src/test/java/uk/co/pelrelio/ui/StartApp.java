/*
 * Builds MainActivity as a normal start would and prints what the main screen shows. It waits for
 * a toast, then prints that toast, the rates date, the base currency's code, name and amount, and
 * then one line for each list item. It is a runnable check for a person reading the output, not an
 * assertion-based test.
 */
package uk.co.pelrelio.ui;

import static uk.co.pelrelio.ui.TestSupport.text;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.co.pelrelio.R;

/**
 * Starts the app as its host does and prints what the main screen shows. Not part of the test
 * run: scripts/start.sh runs it against the stand-in rates server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView ratesOf = activity.findViewById(R.id.rates_date);
        // waitUntil gives up after 100 polls 50 ms apart; if no toast appears, printing still goes
        // ahead and shows null.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println(ratesOf.getText());
        System.out.println("Base: " + text(activity.findViewById(R.id.content), R.id.currency_shortcut) + " "
                + text(activity.findViewById(R.id.content), R.id.currency_name) + " amount "
                + text(activity.findViewById(R.id.content), R.id.value));
        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built through the adapter with no recycled view, instead of reading the
            // ListView's children, so every item prints whether or not it was laid out.
            View row = adapter.getView(i, null, list);
            System.out.println(text(row, R.id.currency_shortcut) + "  " + text(row, R.id.currency_name)
                    + "  " + text(row, R.id.value));
        }
    }
}
