/*
 * Reads and writes the app's preferences in one private file named "settings". Each getter returns
 * the stored value or a fixed default, such as "1" for the last amount, "USD" for the target
 * currency and "EUR" for the base currency. Writes are gathered by an Editor whose setters each
 * return that same Editor, so calls chain as openEditor().setPremium(true).commit(), and nothing
 * reaches the file until commit(). The starred list is the one value kept in a derived form: a
 * comma-joined string that getSelectedCurrencies splits back into a list.
 */
package uk.co.pelrelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's stored settings, kept in SharedPreferences. Changes go through openEditor() and are
 * written on commit().
 */
public class Settings {

    /**
     * Keys in the preferences file. If a key is renamed, the value stored under the old key can no
     * longer be reached, and its getter falls back to the default.
     */
    private static final String PREFS = "settings";
    private static final String LAST_AMOUNT = "last_amount";
    private static final String TO_CURRENCY = "to_currency";
    private static final String SELECTED_CURRENCIES = "selected_currencies";
    private static final String LAST_TAB = "last_tab";
    private static final String INSTALL_TIME = "install_time";
    private static final String APP_VERSION = "app_version";
    private static final String NUM_OF_LAUNCHES = "num_of_launches";
    private static final String NUM_OF_SECONDARY_LAUNCHES = "num_of_secondary_launches";
    private static final String LATER = "later";
    private static final String DISABLE_RATE = "disable_rate";
    private static final String PREMIUM = "premium";
    private static final String LAST_REFRESH = "last_refresh";
    private static final String BASE_CURRENCY = "base_currency";

    private final SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on every call, but every wrapper reads the same file, so a commit made
     * through one is seen by the getters of another.
     */
    public static Settings getInstance(Context context) {
        return new Settings(context);
    }

    public String getLastAmount() {
        return preferences.getString(LAST_AMOUNT, "1");
    }

    public String getToCurrency() {
        return preferences.getString(TO_CURRENCY, "USD");
    }

    /**
     * Shortcuts of the starred currencies, in the order they were added.
     */
    public ArrayList<String> getSelectedCurrencies() {
        // An empty string means nothing is starred, for example after setSelectedCurrencies was
        // given an empty list.
        String stored = preferences.getString(SELECTED_CURRENCIES, "");
        ArrayList<String> selected = new ArrayList<>();
        // Without this check, splitting "" yields one empty element, so the list would hold a
        // single blank shortcut instead of being empty; "JPY,USD" becomes [JPY, USD].
        if (!stored.isEmpty()) {
            selected.addAll(Arrays.asList(stored.split(",")));
        }
        return selected;
    }

    public String getLastTab() {
        return preferences.getString(LAST_TAB, "all_currencies");
    }

    public int getAppVersion() {
        return preferences.getInt(APP_VERSION, 0);
    }

    public int getNumOfLaunches() {
        return preferences.getInt(NUM_OF_LAUNCHES, 0);
    }

    public int getNumOfSecondaryLaunches() {
        return preferences.getInt(NUM_OF_SECONDARY_LAUNCHES, 0);
    }

    public boolean getLater() {
        return preferences.getBoolean(LATER, false);
    }

    public boolean getDisableRate() {
        return preferences.getBoolean(DISABLE_RATE, false);
    }

    public boolean isPremium() {
        return preferences.getBoolean(PREMIUM, false);
    }

    public long getLastRefresh() {
        return preferences.getLong(LAST_REFRESH, 0L);
    }

    public String getBaseCurrency() {
        return preferences.getString(BASE_CURRENCY, "EUR");
    }

    /**
     * Each call starts a separate batch of changes, and its setters are not visible to the getters
     * until that Editor's commit().
     */
    public Editor openEditor() {
        return new Editor(preferences.edit());
    }

    public static class Editor {

        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor setLastAmount(String amount) {
            editor.putString(LAST_AMOUNT, amount);
            return this;
        }

        public Editor setToCurrency(String shortcut) {
            editor.putString(TO_CURRENCY, shortcut);
            return this;
        }

        /**
         * Joins with commas, so [JPY, USD] is stored as "JPY,USD" and an empty list as "". A
         * shortcut that contains a comma would come back split in two.
         */
        public Editor setSelectedCurrencies(ArrayList<String> selected) {
            editor.putString(SELECTED_CURRENCIES, TextUtils.join(",", selected));
            return this;
        }

        public Editor setLastTab(String tab) {
            editor.putString(LAST_TAB, tab);
            return this;
        }

        public Editor setInstallTime(long time) {
            editor.putLong(INSTALL_TIME, time);
            return this;
        }

        public Editor setAppVersion(int version) {
            editor.putInt(APP_VERSION, version);
            return this;
        }

        public Editor setNumOfLaunches(int launches) {
            editor.putInt(NUM_OF_LAUNCHES, launches);
            return this;
        }

        public Editor setNumOfSecondaryLaunches(int launches) {
            editor.putInt(NUM_OF_SECONDARY_LAUNCHES, launches);
            return this;
        }

        public Editor setLater(boolean later) {
            editor.putBoolean(LATER, later);
            return this;
        }

        public Editor setDisableRate(boolean disable) {
            editor.putBoolean(DISABLE_RATE, disable);
            return this;
        }

        public Editor setPremium(boolean premium) {
            editor.putBoolean(PREMIUM, premium);
            return this;
        }

        public Editor setLastRefresh(long time) {
            editor.putLong(LAST_REFRESH, time);
            return this;
        }

        public Editor setBaseCurrency(String shortcut) {
            editor.putString(BASE_CURRENCY, shortcut);
            return this;
        }

        /**
         * SharedPreferences.Editor.commit writes to disk synchronously on the calling thread, and
         * its success flag is not passed on to the caller.
         */
        public void commit() {
            editor.commit();
        }
    }
}
