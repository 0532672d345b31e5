/*
 * Checks a first start of MainActivity under Robolectric. The all-currencies tab must be active
 * with AllCurrenciesFragment in the content frame, and the list and the search action must exist.
 * The ad frame must be visible with one child, and the launch counter in Settings must have
 * reached 1.
 */
package uk.co.pelrelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import uk.co.pelrelio.R;
import uk.co.pelrelio.Settings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheMainScreenOnTheDefaultTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.allCurrenciesLayout).isActivated());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AllCurrenciesFragment);
        assertNotNull(activity.findViewById(R.id.list));
        assertNotNull(Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView());
        FrameLayout ads = activity.findViewById(R.id.ad_view_layout);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        // Robolectric starts each test with empty preferences, so the counter goes from 0 to 1 on
        // this single start.
        assertEquals(1, Settings.getInstance(activity).getNumOfLaunches());
    }
}
