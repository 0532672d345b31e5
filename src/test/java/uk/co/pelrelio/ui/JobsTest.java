/*
 * Drives MainActivity under Robolectric the way a user would, and checks both the numbers shown
 * and what Settings stores. Each test starts a local HTTP server from TestSupport that serves the
 * rates above, launches the activity and waits for a toast, which it treats as the end of the
 * first rate load. Helpers find a list row by shortcut and type characters one key at a time.
 * Another helper completes a picker started for result by running CurrencySelectionActivity,
 * clicking the wanted row and delivering the picker's result back. Worked values follow from the
 * rates: with base EUR and amount 1, USD shows 2.00.
 */
package uk.co.pelrelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.pelrelio.ui.TestSupport.text;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import uk.co.pelrelio.R;
import uk.co.pelrelio.Settings;
import uk.co.pelrelio.models.Currency;

/**
 * Jobs 4 to 10 as a user does them, through MainActivity and its fragments, against a rates
 * server with EUR 1, USD 2, GBP 0.8 and JPY 1000 per euro.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetRatesUpToDate();
        server = TestSupport.startServer(TestSupport.RATES);
        launch();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void launch() throws Exception {
        // The toast record is cleared first, so the wait below stops on this launch's toast and
        // not on one left from an earlier launch.
        ShadowToast.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    private View row(String shortcut) {
        // Builds each row afresh with no recycled view, so rows the list has not laid out are
        // found too. A shortcut that is not listed fails the test.
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            if (text(row, R.id.currency_shortcut).equals(shortcut)) return row;
        }
        throw new AssertionError(shortcut + " not listed");
    }

    private void type(String keys) throws Exception {
        EditText value = activity.findViewById(R.id.value);
        // Appends one character at a time so the text watcher formats after every key, then waits
        // for the debounce before results are read.
        for (char key : keys.toCharArray()) value.append(String.valueOf(key));
        TestSupport.waitForDebounce();
    }

    /** Picks the currency in the picker that the last tap opened, and hands its result back. */
    private int pick(String shortcut) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        CurrencySelectionActivity picker =
                Robolectric.buildActivity(CurrencySelectionActivity.class, started.intent).setup().get();
        ListView list = picker.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Currency) list.getAdapter().getItem(i)).getShortcut().equals(shortcut)) {
                // Clicks every row with that shortcut, and the click is expected to set the
                // picker's result.
                list.performItemClick(null, i, i);
            }
        }
        // Hands the picker's result code and intent to the activity as if the picker had finished.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // Keeps only the low 16 bits, so the code the caller chose compares equal even when a
        // fragment started the picker and bits were added above them.
        return started.requestCode & 0xffff;
    }

    @Test
    public void convertIntoAllCurrencies() throws Exception {
        activity.findViewById(R.id.clear).performClick();
        assertEquals("0", text(activity.findViewById(R.id.content), R.id.value));
        // After clear the amount is 0, so every converted value shows 0.00.
        assertEquals("0.00", text(row("USD"), R.id.value));

        type("1234.5");
        // Typing 1234.5 shows grouped as 1,234.5. USD is 1234.5 × 2 = 2,469.00 and JPY is 1234.5 ×
        // 1000 = 1,234,500.00.
        assertEquals("1,234.5", text(activity.findViewById(R.id.content), R.id.value));
        assertEquals("2,469.00", text(row("USD"), R.id.value));
        assertEquals("1,234,500.00", text(row("JPY"), R.id.value));
    }

    @Test
    public void searchFiltersByNameOrCode() {
        SearchView search = (SearchView)
                shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Matching ignores case: "DOLLAR" leaves one row, "gbp" finds GBP by its code, and an
        // empty query brings back all four.
        search.setQuery("DOLLAR", false);
        assertEquals(1, list().getAdapter().getCount());
        search.setQuery("gbp", false);
        assertEquals("GBP", text(list().getAdapter().getView(0, null, list()), R.id.currency_shortcut));
        search.setQuery("", false);
        assertEquals(4, list().getAdapter().getCount());
    }

    @Test
    public void starTogglesAndPersistsTheSelection() {
        ImageView star = row("USD").findViewById(R.id.star);
        star.performClick();
        // One tap stores ["USD"] and shows the selected star, and a second tap empties the list.
        // EUR, the base, keeps the ic_star_main icon.
        assertEquals(Arrays.asList("USD"), Settings.getInstance(activity).getSelectedCurrencies());
        assertEquals(R.drawable.ic_star_selected, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertTrue(Settings.getInstance(activity).getSelectedCurrencies().isEmpty());
        assertEquals(R.drawable.ic_star_main,
                shadowOf(((ImageView) row("EUR").findViewById(R.id.star)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changeTheBaseFromThePickerOrByLongPress() throws Exception {
        activity.findViewById(R.id.base_currency_layout).performClick();
        assertEquals(MainActivity.BASE_CURRENCY_REQUEST, pick("GBP"));
        assertEquals("GBP", text(activity.findViewById(R.id.content), R.id.currency_shortcut));
        // With GBP as the base and amount 1, USD shows 2 / 0.8 = 2.50 and GBP itself shows 1.00,
        // and the choice is saved.
        assertEquals("2.50", text(row("USD"), R.id.value));
        assertEquals("1.00", text(row("GBP"), R.id.value));
        assertEquals("GBP", Settings.getInstance(activity).getBaseCurrency());

        // A long press on a row's name makes that currency the base. USD then shows 2 / 1000 =
        // 0.002, which rounds to 0.00.
        row("JPY").findViewById(R.id.currency_name).performLongClick();
        assertEquals("JPY", activity.getBaseCurrency().getShortcut());
        assertEquals("0.00", text(row("USD"), R.id.value));
        assertEquals("JPY", Settings.getInstance(activity).getBaseCurrency());
    }

    @Test
    public void pickerFiltersAndUpClosesWithoutChange() {
        activity.findViewById(R.id.base_currency_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CurrencySelectionActivity picker =
                Robolectric.buildActivity(CurrencySelectionActivity.class, intent).setup().get();
        SearchView search = (SearchView)
                shadowOf(picker).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Search in the picker also filters, leaving one currency for "yen".
        search.setQuery("yen", false);
        assertEquals(1, ((ListView) picker.findViewById(R.id.list)).getAdapter().getCount());

        // Up finishes the picker without setting a result, so the result code stays
        // RESULT_CANCELED.
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void selectedTabAddsAndRemovesCurrencies() throws Exception {
        activity.findViewById(R.id.selectedCurrenciesLayout).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // The selected tab starts empty because nothing is starred yet.
        assertEquals(0, list().getAdapter().getCount());

        // Both the floating button and the plus menu item open the picker. Picks are appended in
        // order, giving [JPY, USD], and USD shows 2.00 for amount 1.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(MainActivity.SELECTED_CURRENCY_REQUEST, pick("JPY"));
        shadowOf(activity).clickMenuItem(R.id.action_plus);
        pick("USD");
        assertEquals(Arrays.asList("JPY", "USD"), Settings.getInstance(activity).getSelectedCurrencies());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("2.00", text(row("USD"), R.id.value));

        TestSupport.waitForDebounce();
        // The test expects JPY as the second visible child.
        View swipe = list().getChildAt(1);
        assertEquals("JPY", text(swipe, R.id.currency_shortcut));
        // Dragging from x 400 to x 100 moves the row 300 pixels left, which must leave the
        // SwipeRevealLayout open and its remove button reachable.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 10, 0));
        assertTrue(((SwipeRevealLayout) swipe).isOpened());
        swipe.findViewById(R.id.remove).performClick();

        // Removing JPY leaves one row and ["USD"] in Settings.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(Arrays.asList("USD"), Settings.getInstance(activity).getSelectedCurrencies());
    }

    @Test
    public void oneCurrencyTabPicksTargetAndSwaps() throws Exception {
        activity.findViewById(R.id.oneCurrencyLayout).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        View content = activity.findViewById(R.id.content);
        // The target currency defaults to USD, so amount 1 converts to 2.00.
        assertEquals("USD", text(content, R.id.to_currency_shortcut));
        assertEquals("2.00", text(content, R.id.to_value));

        content.findViewById(R.id.to_currency_layout).performClick();
        assertEquals(MainActivity.TO_CURRENCY_REQUEST, pick("GBP"));
        // With GBP as the target, the value is 1 × 0.8 = 0.80, and GBP is stored as the target
        // currency.
        assertEquals("0.80", text(content, R.id.to_value));
        assertEquals("GBP", Settings.getInstance(activity).getToCurrency());

        shadowOf(activity).clickMenuItem(R.id.action_swap);
        // Swap exchanges the base and target, so GBP converts to EUR at 1 / 0.8 = 1.25.
        assertEquals("GBP", text(content, R.id.currency_shortcut));
        assertEquals("EUR", text(content, R.id.to_currency_shortcut));
        assertEquals("1.25", text(content, R.id.to_value));
    }

    @Test
    public void stateSurvivesSwitchingTabsAndRestarting() throws Exception {
        // Sets the amount to 5, stars USD, makes GBP the base by long-pressing its flag, switches
        // tab and then destroys the activity.
        activity.findViewById(R.id.clear).performClick();
        type("5");
        row("USD").findViewById(R.id.star).performClick();
        row("GBP").findViewById(R.id.currency_flag).performLongClick();
        activity.findViewById(R.id.oneCurrencyLayout).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("5", text(activity.findViewById(R.id.content), R.id.value));
        controller.pause().stop().destroy();

        // After the relaunch, the tab, amount, base and starred list come back from Settings. The
        // target is still the default USD, so the value is 5 × 2 / 0.8 = 12.50.
        launch();
        View content = activity.findViewById(R.id.content);
        assertTrue(activity.findViewById(R.id.oneCurrencyLayout).isActivated());
        assertEquals("5", text(content, R.id.value));
        assertEquals("GBP", text(content, R.id.currency_shortcut));
        assertEquals("12.50", text(content, R.id.to_value));
        assertEquals(Arrays.asList("USD"), activity.getSelected());
    }
}
