/*
 * Checks how MainActivity loads rates under Robolectric against a local TestSupport server. One
 * test covers the first download, which fills DataRepository; another covers the toasts shown on
 * manual refresh; a third covers falling back to the stored rates when the server is gone. launch
 * waits for a toast as the sign that loading has finished.
 */
package uk.co.pelrelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.pelrelio.R;
import uk.co.pelrelio.Settings;
import uk.co.pelrelio.database.repository.DataRepository;

@RunWith(RobolectricTestRunner.class)
public class RatesTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetRatesUpToDate();
        server = TestSupport.startServer(TestSupport.RATES);
    }

    @After
    public void tearDown() {
        // serverDownShowsNetworkErrorAndStoredRates stops the server itself and sets the field to
        // null, so only a server that is still running is stopped here.
        if (server != null) server.stop(0);
    }

    private MainActivity launch() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    @Test
    public void loadRatesFetchesStoresAndListsEveryCurrency() throws Exception {
        // Nothing is stored before the first launch, so the rows listed afterwards must come from
        // the download.
        assertNull(new DataRepository(RuntimeEnvironment.getApplication()).get());
        MainActivity activity = launch();

        assertEquals("Rates updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Rates of March 01, 2026", ((TextView) activity.findViewById(R.id.rates_date)).getText().toString());
        assertEquals("EUR", activity.getBaseCurrency().getShortcut());
        ListView list = activity.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        // Row 1 is expected to be US Dollar, shown with the usa flag drawable.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("US Dollar", ((TextView) row.findViewById(R.id.currency_name)).getText().toString());
        assertEquals(R.drawable.usa,
                shadowOf(((ImageView) row.findViewById(R.id.currency_flag)).getDrawable()).getCreatedFromResId());
        // All four currencies are saved, one row each.
        assertEquals(4, new DataRepository(activity).get().getCurrencyData().size());
    }

    @Test
    public void refreshSaysUpToDateThenBansForThirtyMinutes() throws Exception {
        MainActivity activity = launch();

        // Right after a successful launch, the first manual refresh only reports that the rates
        // are current, and a second refresh gets the rates_refresh_ban message.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("Rates are up to date", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(activity.getString(R.string.rates_refresh_ban), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownShowsNetworkErrorAndStoredRates() throws Exception {
        // The first launch stores the rates. The server is then stopped so that the second
        // launch's download fails.
        launch();
        server.stop(0);
        server = null;
        // The last refresh time is set back to 0 before relaunching, and the toast record is
        // cleared so only the second launch's toast counts.
        Settings.getInstance(RuntimeEnvironment.getApplication()).openEditor().setLastRefresh(0).commit();
        ShadowToast.reset();

        MainActivity activity = launch();

        // IDataApiImpl emits the stored rates before it tries the network, so the four rows and
        // their date still show alongside the network error.
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(4, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Rates of March 01, 2026", ((TextView) activity.findViewById(R.id.rates_date)).getText().toString());
    }
}
