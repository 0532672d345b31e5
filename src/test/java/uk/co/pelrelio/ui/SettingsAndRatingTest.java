/*
 * Drives MainActivity and SettingsActivity under Robolectric and checks what they write to the
 * Settings singleton: whether the ad banner shows, and when the rate dialog appears. Each test
 * first seeds Settings through openEditor()…commit(). It then calls launch() for a fresh
 * MainActivity and reads Settings back. The dialog's buttons are pressed through press(), which
 * also drains the main looper so the click's effects are stored before the asserts run.
 */
package uk.co.pelrelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import uk.co.pelrelio.R;
import uk.co.pelrelio.Settings;

/**
 * Jobs 11 and 12: the settings screen with "Remove ads" (billing answers unpaid here), premium
 * hiding the banner, and the rate dialog's launch counters.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndRatingTest {

    /**
     * One Settings obtained from the Robolectric application; the tests both seed it and read back
     * from it what the activities stored.
     */
    private final Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());

    private MainActivity launch() {
        // Clearing the shadow's record makes getLatestDialog return null unless this launch shows
        // a dialog; without it, the assertNull checks would see a dialog left from an earlier
        // launch.
        ShadowDialog.reset();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void removeAdsGoesThroughBillingWhichAnswersUnpaid() {
        MainActivity activity = launch();
        activity.findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settingsActivity.findViewById(R.id.remove_ads).performClick();
        // Runs work the click posted to the main thread, so isPremium is read after the billing
        // flow has stored its answer.
        ShadowLooper.idleMainLooper();
        assertFalse(settings.isPremium());
        shadowOf(settingsActivity).clickMenuItem(android.R.id.home);
        assertTrue(settingsActivity.isFinishing());
        // A new MainActivity still shows the banner because premium stayed false.
        assertEquals(View.VISIBLE, launch().findViewById(R.id.ad_view_layout).getVisibility());
    }

    @Test
    public void premiumHidesTheBanner() {
        settings.openEditor().setPremium(true).commit();
        assertEquals(View.GONE, launch().findViewById(R.id.ad_view_layout).getVisibility());
    }

    /**
     * The latest dialog is cast to the support AlertDialog to reach its buttons; idling afterwards
     * lets the listener's posted work land before the caller asserts.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Seeds the stored launch count together with MainActivity.APP_VERSION as the stored version.
     */
    private void launchesDone(int launches) {
        settings.openEditor().setAppVersion(MainActivity.APP_VERSION).setNumOfLaunches(launches).commit();
    }

    @Test
    public void rateDialogYesOpensTheStoreAndNoTheContactPage() {
        // With 9 launches stored, this launch is the tenth, which the other test shows is the
        // first to get the dialog.
        launchesDone(9);
        MainActivity activity = launch();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=uk.co.pelrelio", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(settings.getDisableRate());

        // Clears the opt-out and reseeds the count so a second dialog appears for the No button.
        settings.openEditor().setDisableRate(false).commit();
        launchesDone(9);
        activity = launch();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://www.app-vendor.example/contact/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(settings.getDisableRate());
    }

    @Test
    public void rateDialogOnLaunchTenThenFiveAfterLaterThenNever() {
        launchesDone(8);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(settings.getLater());

        // After Later, launches one to four show nothing; the fifth shows the dialog again.
        for (int i = 0; i < 4; i++) {
            launch();
            assertNull(ShadowDialog.getLatestDialog());
        }
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(settings.getDisableRate());
        // Resetting the secondary count to 4 makes the next launch the fifth, so the missing
        // dialog shows disableRate is what stops it, not the count.
        settings.openEditor().setNumOfSecondaryLaunches(4).commit();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
