/*
 * Drives the converter's main screen: three tab layouts swap fragments into R.id.content, and
 * whichever fragment sits there gets toolbar actions, search text and rate updates through the
 * listener interfaces it implements. Rates come from IDataApiImpl when the stored last refresh is
 * over 30 minutes old, and from DataRepository otherwise or after a network error. In either case
 * serializeCurrencyData rebuilds the shared lists, recalculateCurrencyRates converts them to the
 * base currency, and only then is the fragment told to refresh. Fragments read these live lists
 * through the public getters. A banner ad is hidden for premium users, and Settings counters
 * schedule a rate prompt.
 */
package uk.co.pelrelio.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.kobakei.ratethisapp.RateThisApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import uk.co.pelrelio.R;
import uk.co.pelrelio.Settings;
import uk.co.pelrelio.api.impl.IDataApiImpl;
import uk.co.pelrelio.database.repository.DataRepository;
import uk.co.pelrelio.models.Currency;
import uk.co.pelrelio.models.Data;
import uk.co.pelrelio.models.response.RatesResponse;

/**
 * Registers itself as BillingProcessor's handler so it hears when purchase history is restored;
 * the other billing callbacks have empty bodies.
 */
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
  /**
   * Launch counts at which the rate prompt opens. The primary count applies from a reset, and the
   * secondary one only after the user has chosen later once.
   */
  private static final int PRIMARY_NUM_OF_LAUNCHES = 10;
  private static final int SECONDARY_NUM_OF_LAUNCHES = 5;
  private static final long SHOW_RATE_DELAY = 1000L * 60L * 60 * 120; // 120 hours
  /**
   * Minimum age of the stored last refresh before a network fetch is made; younger data is served
   * from DataRepository, and the refresh menu shows a ban message inside this window.
   */
  private static final long REFRESH_BAN_INTERVAL = 1000L * 60L * 30; // 30 minutes
  private static final long RESUME_BAN_INTERVAL = 1000L * 60L * 60; // 60 minutes

  /**
   * Request code for the base currency picker. Only this code is handled by onActivityResult here,
   * which expects the chosen code in the "currency" extra.
   */
  public static final int BASE_CURRENCY_REQUEST = 1;
  public static final int SELECTED_CURRENCY_REQUEST = 2;
  public static final int TO_CURRENCY_REQUEST = 3;
  /**
   * SKU looked for among owned products in onPurchaseHistoryRestored to turn on premium.
   */
  public static final String PREMIUM_SKU = "fastcurrencyconverter";

  /**
   * Compared with the version stored in Settings on each onCreate. A mismatch resets the install
   * time, both launch counters and the later and disable flags of the rate prompt, then stores
   * this value so the reset happens once per change.
   */
  public static final int APP_VERSION = 3;
  /**
   * Kept from onCreateOptionsMenu so clearCurrencyFilter can empty the query; it is null until the
   * menu exists.
   */
  private SearchView searchViewAndroidActionBar;
  private BillingProcessor bp;

  /**
   * Points at an element of allCurrencies, chosen by the code stored in Settings; every rateToBase
   * is computed relative to it.
   */
  private Currency baseCurrency;
  /**
   * Cleared and refilled in place by serializeCurrencyData on every load, so fragments holding
   * this list through getAllCurrencies see the new contents without a new reference.
   */
  private ArrayList<Currency> allCurrencies;
  /**
   * Subset of allCurrencies shown under the current search; reset to all of them on each load and
   * by clearCurrencyFilter.
   */
  private ArrayList<Currency> filteredCurrencies;
  /**
   * Codes of the user's chosen currencies as read from Settings in onCreate; serializeCurrencyData
   * and initSelected mark matching Currency objects from it.
   */
  private ArrayList<String> selected;
  /**
   * Formats the feed date for the rates label with the English month name, a two-digit day and a
   * four-digit year.
   */
  private final static SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);

  private LinearLayout allCurrenciesLayout;
  private LinearLayout selectedCurrenciesLayout;
  private LinearLayout oneCurrencyLayout;
  /**
   * Stored so showSearchMenu, showPlusItem and showOneCurrencyMenu can toggle them; they stay null
   * until onCreateOptionsMenu runs.
   */
  private MenuItem plusItem;
  private MenuItem swapItem;
  private MenuItem searchItem;
  /**
   * Static, so it is shared by every instance and outlives activity recreation. It is set true
   * when a refresh fetched new rates or found the cache still fresh, and the refresh menu action
   * consumes it to show the up-to-date message once.
   */
  private static boolean ratesUpToDate = false;
  private FrameLayout mAdFrameLayout;
  private TextView ratesOf;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Setup toolbar
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ratesOf = findViewById(R.id.rates_date);

    // Currency lists, filled once rates are loaded
    allCurrencies = new ArrayList<>();
    filteredCurrencies = new ArrayList<>();

    // Get selected currencies from prefs
    selected = Settings.getInstance(this).getSelectedCurrencies();

    // Layouts
    allCurrenciesLayout = findViewById(R.id.allCurrenciesLayout);
    selectedCurrenciesLayout = findViewById(R.id.selectedCurrenciesLayout);
    oneCurrencyLayout = findViewById(R.id.oneCurrencyLayout);

    // Each tab handler first checks isActivated so tapping the current tab does not rebuild its
    // fragment. Otherwise it deactivates the other two tabs, replaces the fragment under a tag and
    // saves that tag as the last tab, which the switch below reads on the next onCreate.
    allCurrenciesLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if(!allCurrenciesLayout.isActivated()){
          selectedCurrenciesLayout.setActivated(false);
          oneCurrencyLayout.setActivated(false);
          allCurrenciesLayout.setActivated(true);
          // Set fragment
          getSupportFragmentManager().
              beginTransaction().
              replace(R.id.content, AllCurrenciesFragment.newInstance(), "all_currencies").
              commit();

          Settings.getInstance(MainActivity.this).openEditor().setLastTab("all_currencies")
              .commit();
        }
      }
    });

    selectedCurrenciesLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if(!selectedCurrenciesLayout.isActivated()){
          allCurrenciesLayout.setActivated(false);
          oneCurrencyLayout.setActivated(false);
          selectedCurrenciesLayout.setActivated(true);
          // Set fragment
          getSupportFragmentManager().
              beginTransaction().
              replace(R.id.content, SelectedCurrenciesFragment.newInstance(), "selected_currencies").
              commit();
          Settings.getInstance(MainActivity.this).openEditor()
              .setLastTab("selected_currencies").commit();
        }
      }
    });

    oneCurrencyLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if(!oneCurrencyLayout.isActivated()){
          allCurrenciesLayout.setActivated(false);
          selectedCurrenciesLayout.setActivated(false);
          oneCurrencyLayout.setActivated(true);
          // Set fragment
          getSupportFragmentManager().
              beginTransaction().
              replace(R.id.content,
                  OneCurrencyFragment.newInstance(), "one_currency").
              commit();
          Settings.getInstance(MainActivity.this).openEditor().setLastTab("one_currency")
              .commit();
        }
      }
    });

    // Check last active tab
    switch (Settings.getInstance(this).getLastTab()){
      // Restores the saved tab by simulating a click, which runs the same handler as a user tap.
      // An unknown stored value lands in default, which runs on into the all-currencies case.
      case "selected_currencies":
        selectedCurrenciesLayout.performClick();
        break;
      case "one_currency":
        oneCurrencyLayout.performClick();
        break;
      default:
      case "all_currencies":
        allCurrenciesLayout.performClick();
    }

    // Initialize mobile ads
    MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
    // Add banner ads
    mAdFrameLayout = findViewById(R.id.ad_view_layout);
    // The banner is built in code and added to the frame, so onResume can hide the whole frame for
    // premium users. SMART_BANNER sizes the ad to the screen width.
    AdView mAdView = new AdView(this);
    mAdView.setDrawingCacheBackgroundColor(0xFF666666);
    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
    mAdView.setAdSize(AdSize.SMART_BANNER);
    mAdFrameLayout.addView(mAdView);

    mAdView.loadAd(new AdRequest.Builder().build());

    // Pan mode moves the window instead of resizing it when the keyboard opens; onResume later
    // calls setSoftInputMode again with a hidden-keyboard state.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    ImageView settings = findViewById(R.id.settings);
    settings.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
      }
    });

    // Reset rate dialog counters when the stored app version differs
    if (Settings.getInstance(this).getAppVersion() != APP_VERSION) {
      Settings.getInstance(this).openEditor()
              .setInstallTime(new Date().getTime())
              .setNumOfLaunches(0)
              .setNumOfSecondaryLaunches(0)
              .setLater(false)
              .setDisableRate(false)
              .setAppVersion(APP_VERSION)
              .commit();
    }

    // Increment launch counter
    Settings.getInstance(this).openEditor()
            .setNumOfLaunches(Settings.getInstance(this).getNumOfLaunches()+1)
            .setNumOfSecondaryLaunches(Settings.getInstance(this).getNumOfSecondaryLaunches() + 1)
        .commit();

    // Show dialogue "Rate this app" after a number of launches
    RateThisApp.onCreate(this);
    RateThisApp.Config config = new RateThisApp.Config();
    config.setTitle(R.string.rate_title);
    config.setMessage(R.string.rate_description);
    config.setYesButtonText(R.string.rate_yes);
    config.setNoButtonText(R.string.rate_no);
    config.setCancelButtonText(R.string.rate_later);
    RateThisApp.init(config);

    // Set a callback to handle user action
    RateThisApp.setCallback(new RateThisApp.Callback() {
      @Override
      public void onYesClicked() {
        final String appPackageName = getPackageName(); // package name of the app
        // Tries the store app's market scheme first. If no activity handles it, startActivity
        // throws ActivityNotFoundException and the web page of the same listing is opened instead;
        // either way the prompt is disabled afterwards.
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        Settings.getInstance(MainActivity.this).openEditor().setDisableRate(true).commit();
      }

      @Override
      public void onNoClicked() {
        // Declining opens the contact page in a browser and also disables further prompts.
        Intent contactIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.app-vendor.example/contact/"));
        startActivity(contactIntent);
        Settings.getInstance(MainActivity.this).openEditor().setDisableRate(true).commit();
      }

      @Override
      public void onCancelClicked() {
        // The first cancel defers the prompt by setting later and restarting the secondary count.
        // A cancel while later is already set disables it.
        if(Settings.getInstance(MainActivity.this).getLater()){
          Settings.getInstance(MainActivity.this).openEditor().setDisableRate(true).commit();
        }
        else{
          Settings.getInstance(MainActivity.this).openEditor().setLater(true)
              .setNumOfSecondaryLaunches(0).commit();
        }
      }
    });
    // The counters were just incremented, so after a reset the tenth onCreate shows the prompt,
    // and any recreation of the activity counts as a launch too. Because the test is equality, the
    // eleventh launch does not show it. After one cancel, later is true and the secondary counter
    // restarts at 0, so the fifth launch after that shows the prompt again. A second cancel, or
    // yes or no, sets disableRate and stops it until APP_VERSION changes.
    if(!Settings.getInstance(this).getDisableRate() && ((Settings.getInstance(this).getNumOfLaunches() == PRIMARY_NUM_OF_LAUNCHES) ||
        (Settings.getInstance(this).getLater() && (Settings.getInstance(this).getNumOfSecondaryLaunches() == SECONDARY_NUM_OF_LAUNCHES)))) {
      RateThisApp.showRateDialog(this, R.style.RateDialogStyle);
    }

    // Create Billing Processor
    bp = new BillingProcessor(this, null, this);
  }

  @Override
  public void onResume(){
    super.onResume();
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    // Runs on every resume, including a return from SettingsActivity, so rates are reloaded each
    // time; refreshRates itself picks network or cache from the stored refresh time.
    refreshRates(true);

    // Rechecked on each resume, so a premium flag set by a restored purchase hides the ad frame
    // without a restart.
    if (Settings.getInstance(this).isPremium()){
      mAdFrameLayout.setVisibility(View.GONE);
    }
    else{
      mAdFrameLayout.setVisibility(View.VISIBLE);
    }
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // setBaseCurrency stores and looks up the returned code and already notifies the fragment
    // once, before the rates change. The second notification here comes after
    // recalculateCurrencyRates, so it is the one that sees converted values.
    if (requestCode == BASE_CURRENCY_REQUEST) {
      if (resultCode == RESULT_OK) {
        setBaseCurrency(data.getStringExtra("currency"));
        recalculateCurrencyRates();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof OnRatesRefreshListener) {
          ((OnRatesRefreshListener) fragment).updateBaseCurrency();
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main_menu, menu);
    // The items are cached in fields because fragments later call the show methods to change their
    // visibility.
    plusItem = menu.findItem(R.id.action_plus);
    searchItem = menu.findItem(R.id.action_search);
    swapItem = menu.findItem(R.id.action_swap);

    searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(searchItem);
    // Removes the width cap so the expanded search field can fill the toolbar.
    searchViewAndroidActionBar.setMaxWidth(Integer.MAX_VALUE);
    ImageView imgSearch = searchViewAndroidActionBar.findViewById(R.id.search_button);
    imgSearch.setImageResource(R.drawable.search_icon);


    // Submitting only drops focus, which hides the keyboard, and returns true to mark the submit
    // handled. Each text change is forwarded to the current fragment when it filters, and
    // returning false leaves the default handling to SearchView.
    searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override public boolean onQueryTextSubmit(String query) {
        searchViewAndroidActionBar.clearFocus();
        return true;
      }

      @Override public boolean onQueryTextChange(String newText) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if(fragment instanceof OnCurrencyFilterListener){
          ((OnCurrencyFilterListener) fragment).onCurrencyFiltered(newText);
        }
        return false;
      }
    });

    // The fragment may have been attached before this menu was created, when the show methods had
    // no items to change. It is asked to update now so the new items get its visibility.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
    if (fragment != null){
      if(fragment instanceof OnMenuUpdate) {
        ((OnMenuUpdate) fragment).updateMenu();
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    Fragment fragment;
    // Plus and swap forward only to a fragment that implements the matching interface, and they
    // report the click as handled either way.
    switch (item.getItemId()) {
      case R.id.action_plus:
        fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if(fragment instanceof OnPlusClickListener){
          ((OnPlusClickListener) fragment).onPlusClicked();
        }
        return true;
      case R.id.action_swap:
        fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if(fragment instanceof OnSwapListener){
          ((OnSwapListener) fragment).onSwapClicked();
        }
        return true;
      case R.id.action_refresh:
        // A previous refresh that left ratesUpToDate true only shows the up-to-date message and
        // clears the flag, so the next press goes on to the time check. For example, a last
        // network refresh 10 minutes ago gives the ban message, while one 40 minutes ago calls
        // refreshRates, which fetches. At exactly 30 minutes this check passes, but refreshRates
        // needs strictly more and takes its cached branch.
        if(ratesUpToDate) {
          Toast.makeText(this, R.string.rates_up_to_date, Toast.LENGTH_LONG).show();
          ratesUpToDate = false;
          return true;
        }
        if(new Date().getTime() - Settings.getInstance(this).getLastRefresh() < REFRESH_BAN_INTERVAL){
          Toast toast = Toast.makeText(this, R.string.rates_refresh_ban, Toast.LENGTH_LONG);
          // Toast.getView can return null, in which case the text is left uncentered; otherwise
          // the standard message view is centered.
          TextView textView = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);

          // If this is a valid textView
          if (textView != null) {
            // Center text
            textView.setGravity(Gravity.CENTER);
          }
          toast.show();
        }else{
          refreshRates(true);
        }

        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * showSearchMenu hides both plus and swap, showPlusItem shows only plus, and showOneCurrencyMenu
   * shows only swap; none of them touch the search item. Each checks for null because a fragment
   * can call them before the menu is created.
   */
  public void showSearchMenu(){
    if(plusItem != null)
      plusItem.setVisible(false);
    if(swapItem != null)
      swapItem.setVisible(false);
  }

  public void showPlusItem(){
    if(plusItem != null)
      plusItem.setVisible(true);
    if(swapItem != null)
      swapItem.setVisible(false);
  }

  public void showOneCurrencyMenu(){
    if(plusItem != null)
      plusItem.setVisible(false);
    if(swapItem != null){
      swapItem.setVisible(true);
    }
  }

  /**
   * Initialization, purchases and errors are not acted on, so in this class premium is granted
   * only from restored history.
   */
  @Override
  public void onBillingInitialized() {

  }

  @Override
  public void onProductPurchased(String productId, TransactionDetails details) {

  }

  @Override
  public void onPurchaseHistoryRestored() {
    // Sets premium when PREMIUM_SKU is among the owned products; nothing here sets it back to
    // false when the product is absent.
    for(String sku : bp.listOwnedProducts()) {
      if(sku.equals(PREMIUM_SKU))
          Settings.getInstance(this).openEditor().setPremium(true).commit();
    }
  }

  @Override
  public void onBillingError(int errorCode, Throwable error) {
  }

  @Override
  public void onDestroy() {
    // Releases the billing connection before the activity is torn down; the null check covers the
    // case where bp was never assigned.
    if (bp != null) {
      bp.release();
    }
    super.onDestroy();
  }

  /**
   * isButton only decides whether a fresh network result records the refresh time and shows the
   * success message, and both callers here pass true. A network load happens only when the stored
   * last refresh is more than 30 minutes old. Otherwise the cached response is shown and
   * ratesUpToDate is set, so the refresh menu reports it.
   */
  private void refreshRates(final boolean isButton) {
    if(new Date().getTime() - Settings.getInstance(MainActivity.this).getLastRefresh() >
        REFRESH_BAN_INTERVAL) {
      // Get latest rates from API
      new IDataApiImpl().getRates(this)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<Data<RatesResponse>>() {
            @Override public void onCompleted() {
              Log.d(">>>", "completed");
            }

            // On failure the error message is shown and the cached response, when one exists, is
            // loaded as in the cache branch. ratesUpToDate is cleared, so the next refresh press
            // goes on to the time check.
            @Override public void onError(Throwable e) {
              Toast toast = Toast.makeText(MainActivity.this, R.string.network_error,
                  Toast.LENGTH_LONG);
              TextView textView = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);

              // If this is a valid textView
              if (textView != null) {
                // Center text
                textView.setGravity(Gravity.CENTER);
              }
              toast.show();
              // show cached values
              RatesResponse data = new DataRepository(MainActivity.this).get();
              if(data != null){
                // Build currency list and update views
                serializeCurrencyData(data);
                // Convert rates to current base currency
                recalculateCurrencyRates();

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
                if (fragment instanceof OnRatesRefreshListener) {
                  ((OnRatesRefreshListener) fragment).refreshRates();
                }
                ratesUpToDate = false;

              }
            }

            // A null payload is ignored. The order matters: serializeCurrencyData replaces the
            // lists and the base, recalculateCurrencyRates fills rateToBase, and only then is the
            // fragment told to refresh so it reads converted values.
            @Override public void onNext(Data<RatesResponse> data) {
              if (data.data != null) {
                // Build currency list and update views
                serializeCurrencyData(data.data);
                // Convert rates to current base currency
                recalculateCurrencyRates();

                // Only a response that did not come from cache counts as a refresh. It stamps the
                // time that both the menu's refresh ban and the next refreshRates call compare
                // against.
                if (isButton && !data.isCached) {
                  // If response was not cached - update refresh time
                  ratesUpToDate = true;
                  // Update last refresh time in preferences
                  Settings.getInstance(MainActivity.this).openEditor()
                      .setLastRefresh(new Date().getTime())
                      .commit();
                  // Show success message
                  Toast toast = Toast.makeText(MainActivity.this, R.string.rates_updated,
                      Toast.LENGTH_LONG);
                  TextView textView = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                  // If this is a valid textView
                  if (textView != null) {
                    // Center text
                    textView.setGravity(Gravity.CENTER);
                  }
                  toast.show();
                }
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
                if (fragment instanceof OnRatesRefreshListener) {
                  ((OnRatesRefreshListener) fragment).refreshRates();
                }
              }

            }
          });
    }else{
      // show cached values
      RatesResponse data = new DataRepository(MainActivity.this).get();
      // Same rebuild as a network load but without touching the refresh time. When the repository
      // has no stored response, nothing is done.
      if(data != null){
        // Build currency list and update views
        serializeCurrencyData(data);
        // Convert rates to current base currency
        recalculateCurrencyRates();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof OnRatesRefreshListener) {
          ((OnRatesRefreshListener) fragment).refreshRates();
        }
        ratesUpToDate = true;

      }
    }
  }

  /**
   * Persists the code before the lookup, so the stored choice changes even when no loaded currency
   * matches, and baseCurrency then keeps its previous object. For example, before any rates load
   * allCurrencies is empty and only the setting changes. The fragment is notified in either case.
   */
  public void setBaseCurrency(String name){
    Settings.getInstance(this).openEditor().setBaseCurrency(name).commit();

    for (Currency currency : allCurrencies) {
      if (currency.getShortcut().equals(name)) {
        baseCurrency = currency;
        break;
      }
    }

    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
    if (fragment instanceof OnRatesRefreshListener) {
      ((OnRatesRefreshListener) fragment).updateBaseCurrency();
    }
  }

  /**
   * Each map value is read by position: index 0 is the display name, and 1 and 2 are decimal
   * strings parsed into rateFromEur and rateToEur. A value with fewer than three items, or a rate
   * that is not a number, throws. The lists are cleared and refilled in place rather than
   * replaced. The entry whose code equals the stored base becomes baseCurrency, and
   * setBaseCurrency afterwards saves the same code again and notifies the fragment.
   */
  private void serializeCurrencyData(RatesResponse data) {
    // Get last used base currency
    String lastBaseCurrency = Settings.getInstance(MainActivity.this).getBaseCurrency();

    allCurrencies.clear();
    filteredCurrencies.clear();

    for(Map.Entry<String, List<String>> entry : data.getCurrencyData().entrySet()){
      Currency currency = new Currency();
      currency.setShortcut(entry.getKey());
      currency.setName(entry.getValue().get(0));
      currency.setRateFromEur(Double.parseDouble(entry.getValue().get(1)));
      currency.setRateToEur(Double.parseDouble(entry.getValue().get(2)));
      currency.setFlagResource(determineFlagResource(entry.getKey()));

      // Update selected prop
      if(selected.contains(currency.getShortcut()))
        currency.setSelected(true);

      allCurrencies.add(currency);

      if(entry.getKey().equals(lastBaseCurrency)){
        baseCurrency = currency;
      }
    }

    // After each load the filtered list holds every currency; a search that was active is not
    // reapplied here.
    filteredCurrencies.addAll(allCurrencies);

    setBaseCurrency(lastBaseCurrency);

    // The label reads the rates_of string, a space, then the feed date formatted by df.
    ratesOf.setText(getString(R.string.rates_of) + " " +
        df.format(data.getFeedDate()));
  }

  /**
   * Each currency's rateToBase is its rateFromEur times the base's rateToEur, and the base itself
   * gets exactly 1.0, matched by code rather than by reference. For example, a base with rateToEur
   * 0.9 and another currency with rateFromEur 0.85 give that currency a rateToBase of 0.85 × 0.9 =
   * 0.765. This expects baseCurrency to be set, as serializeCurrencyData does when the stored code
   * is in the data.
   */
  public void recalculateCurrencyRates(){
    for (Currency currency : allCurrencies){
      if(!currency.getShortcut().equals(baseCurrency.getShortcut())) {
        double baseRate = baseCurrency.getRateToEur();
        currency.setRateToBase(currency.getRateFromEur() * baseRate);
      }
      else{
        currency.setRateToBase(1.0);
      }
    }
  }

  /**
   * Unlike serializeCurrencyData, this also clears the flag on currencies no longer in selected.
   * It resyncs the existing objects after selected changes, without reloading rates.
   */
  public void initSelected(){
    for(Currency currency : allCurrencies){
      if(selected.contains(currency.getShortcut())){
        currency.setSelected(true);
      }
      else{
        currency.setSelected(false);
      }
    }
  }

  /**
   * setQuery with false changes the text without submitting it. The filtered list is then refilled
   * in place with every currency.
   */
  public void clearCurrencyFilter() {
    if(searchViewAndroidActionBar != null)
      searchViewAndroidActionBar.setQuery("", false);
    filteredCurrencies.clear();
    filteredCurrencies.addAll(allCurrencies);
  }

  /**
   * Getters and setters
   */
  public Currency getBaseCurrency() {
    return baseCurrency;
  }

  /**
   * Sets the field directly, without the save to Settings or the fragment notification of the
   * String version.
   */
  public void setBaseCurrency(Currency currency){
    baseCurrency = currency;
  }

  /**
   * Returns the live list, not a copy; serializeCurrencyData clears and refills this same object
   * on every load.
   */
  public ArrayList<Currency> getAllCurrencies() {
    return allCurrencies;
  }

  /**
   * This is the object that clearCurrencyFilter refills and serializeCurrencyData rebuilds, unless
   * setFilteredCurrencies has swapped it.
   */
  public ArrayList<Currency> getFilteredCurrencies() {
    return filteredCurrencies;
  }

  /**
   * Replaces the reference, so later clears and refills operate on the list passed in.
   */
  public void setFilteredCurrencies(ArrayList<Currency> filteredCurrencies) {
    this.filteredCurrencies = filteredCurrencies;
  }

  public ArrayList<String> getSelected() {
    return selected;
  }

  /**
   * Replaces the list that serializeCurrencyData and initSelected match against; nothing here
   * writes it back to Settings.
   */
  public void setSelected(ArrayList<String> selected) {
    this.selected = selected;
  }

  /**
   * Maps a currency code to a flag drawable through a string switch, falling back to icon_noflag
   * for any code not listed. Several codes share one image, such as CUC and CUP, MRO and MRU, STD
   * and STN, AWB and AWG, and BTC with XBT. The method is static, so other classes can use it
   * without an activity instance.
   */
  public static int determineFlagResource(String currency) {
    int drawableResourceId = R.drawable.icon_noflag;

    switch (currency) {
      case "DZD":
        drawableResourceId = R.drawable.algeria;
        break;
      case "AOA":
        drawableResourceId = R.drawable.angola;
        break;
      case "AED":
        drawableResourceId = R.drawable.uae;
        break;
      case "ARS":
        drawableResourceId = R.drawable.argentina;
        break;
      case "AUD":
        drawableResourceId = R.drawable.australia;
        break;
      case "BSD":
        drawableResourceId = R.drawable.bahamas;
        break;
      case "BHD":
        drawableResourceId = R.drawable.bahrain;
        break;
      case "BDT":
        drawableResourceId = R.drawable.bangladesh;
        break;
      case "BBD":
        drawableResourceId = R.drawable.barbados;
        break;
      case "BWP":
        drawableResourceId = R.drawable.botsvana;
        break;
      case "BRL":
        drawableResourceId = R.drawable.brasil;
        break;
      case "GBP":
        drawableResourceId = R.drawable.uk;
        break;
      case "BND":
        drawableResourceId = R.drawable.brunei;
        break;
      case "BGN":
        drawableResourceId = R.drawable.bulgaria;
        break;
      case "XAF":
        drawableResourceId = R.drawable.cameroon;
        break;
      case "KHR":
        drawableResourceId = R.drawable.cambodia;
        break;
      case "CAD":
        drawableResourceId = R.drawable.canada;
        break;
      case "CLP":
        drawableResourceId = R.drawable.chile;
        break;
      case "CNY":
        drawableResourceId = R.drawable.china;
        break;
      case "COP":
        drawableResourceId = R.drawable.colombia;
        break;
      case "CRC":
        drawableResourceId = R.drawable.costa_rica;
        break;
      case "HRK":
        drawableResourceId = R.drawable.croatia;
        break;
      case "CZK":
        drawableResourceId = R.drawable.czech_republic;
        break;
      case "DKK":
        drawableResourceId = R.drawable.denmark;
        break;
      case "DOP":
        drawableResourceId = R.drawable.dominican_republic;
        break;
      case "XCD":
        drawableResourceId = R.drawable.east_carribean;
        break;
      case "EGP":
        drawableResourceId = R.drawable.egypt;
        break;
      case "EUR":
        drawableResourceId = R.drawable.eu;
        break;
      case "FJD":
        drawableResourceId = R.drawable.fiji;
        break;
      case "GHS":
        drawableResourceId = R.drawable.ghana;
        break;
      case "GTQ":
        drawableResourceId = R.drawable.guatemala;
        break;
      case "HNL":
        drawableResourceId = R.drawable.honduras;
        break;
      case "HKD":
        drawableResourceId = R.drawable.hong_kong;
        break;
      case "HUF":
        drawableResourceId = R.drawable.hungary;
        break;
      case "ISK":
        drawableResourceId = R.drawable.iceland;
        break;
      case "INR":
        drawableResourceId = R.drawable.india;
        break;
      case "IDR":
        drawableResourceId = R.drawable.indonesia;
        break;
      case "IRR":
        drawableResourceId = R.drawable.iran;
        break;
      case "IQD":
        drawableResourceId = R.drawable.iraq;
        break;
      case "ILS":
        drawableResourceId = R.drawable.israel;
        break;
      case "JMD":
        drawableResourceId = R.drawable.jamaica;
        break;
      case "JPY":
        drawableResourceId = R.drawable.japan;
        break;
      case "JOD":
        drawableResourceId = R.drawable.jordan;
        break;
      case "KZT":
        drawableResourceId = R.drawable.kz;
        break;
      case "KES":
        drawableResourceId = R.drawable.kenya;
        break;
      case "KWD":
        drawableResourceId = R.drawable.kuwait;
        break;
      case "LAK":
        drawableResourceId = R.drawable.laos;
        break;
      case "LVL":
        drawableResourceId = R.drawable.latvia;
        break;
      case "MWK":
        drawableResourceId = R.drawable.malawi;
        break;
      case "MYR":
        drawableResourceId = R.drawable.malaysia;
        break;
      case "MUR":
        drawableResourceId = R.drawable.mauritus;
        break;
      case "MXN":
        drawableResourceId = R.drawable.mexico;
        break;
      case "MAD":
        drawableResourceId = R.drawable.morocco;
        break;
      case "MMK":
        drawableResourceId = R.drawable.myanmar;
        break;
      case "NPR":
        drawableResourceId = R.drawable.nepal;
        break;
      case "ANG":
        drawableResourceId = R.drawable.net_antilles;
        break;
      case "NZD":
        drawableResourceId = R.drawable.nz;
        break;
      case "NGN":
        drawableResourceId = R.drawable.nigeria;
        break;
      case "NOK":
        drawableResourceId = R.drawable.norway;
        break;
      case "OMR":
        drawableResourceId = R.drawable.oman;
        break;
      case "PKR":
        drawableResourceId = R.drawable.pakistan;
        break;
      case "PAB":
        drawableResourceId = R.drawable.panama;
        break;
      case "PEN":
        drawableResourceId = R.drawable.peru;
        break;
      case "PHP":
        drawableResourceId = R.drawable.ph;
        break;
      case "PLN":
        drawableResourceId = R.drawable.poland;
        break;
      case "QAR":
        drawableResourceId = R.drawable.qatar;
        break;
      case "RON":
        drawableResourceId = R.drawable.romania;
        break;
      case "RUB":
        drawableResourceId = R.drawable.russia;
        break;
      case "SAR":
        drawableResourceId = R.drawable.saudi_arabia;
        break;
      case "SGD":
        drawableResourceId = R.drawable.singapore;
        break;
      case "ZAR":
        drawableResourceId = R.drawable.south_africa;
        break;
      case "KRW":
        drawableResourceId = R.drawable.south_korea;
        break;
      case "LKR":
        drawableResourceId = R.drawable.sri_lanka;
        break;
      case "SEK":
        drawableResourceId = R.drawable.sweden;
        break;
      case "CHF":
        drawableResourceId = R.drawable.sw;
        break;
      case "TWD":
        drawableResourceId = R.drawable.taiwan;
        break;
      case "THB":
        drawableResourceId = R.drawable.thailand;
        break;
      case "TTD":
        drawableResourceId = R.drawable.tt;
        break;
      case "TND":
        drawableResourceId = R.drawable.tunisia;
        break;
      case "TRY":
        drawableResourceId = R.drawable.turkey;
        break;
      case "UAH":
        drawableResourceId = R.drawable.ukraine;
        break;
      case "USD":
        drawableResourceId = R.drawable.usa;
        break;
      case "UYU":
        drawableResourceId = R.drawable.uruguay;
        break;
      case "VES":
        drawableResourceId = R.drawable.venezuela;
        break;
      case "VND":
        drawableResourceId = R.drawable.vietnam;
        break;
      case "MKD":
        drawableResourceId = R.drawable.macedonia;
        break;
      case "XOF":
        drawableResourceId = R.drawable.senegal;
        break;
      case "ETB":
        drawableResourceId = R.drawable.ethiopia;
        break;
      case "AFN":
        drawableResourceId = R.drawable.afghanistan;
        break;
      case "ALL":
        drawableResourceId = R.drawable.albania;
        break;
      case "AMD":
        drawableResourceId = R.drawable.armenia;
        break;
      case "AWB":
        drawableResourceId = R.drawable.aruba;
        break;
      case "AZN":
        drawableResourceId = R.drawable.azerbaijan;
        break;
      case "BAM":
        drawableResourceId = R.drawable.bosnia;
        break;
      case "BIF":
        drawableResourceId = R.drawable.burundi;
        break;
      case "BMD":
        drawableResourceId = R.drawable.bermuda;
        break;
      case "BOB":
        drawableResourceId = R.drawable.bolivia;
        break;
      case "BTN":
        drawableResourceId = R.drawable.bhutan;
        break;
      case "BYN":
        drawableResourceId = R.drawable.belarus;
        break;
      case "BZD":
        drawableResourceId = R.drawable.belize;
        break;
      case "CDF":
        drawableResourceId = R.drawable.cdf;
        break;
      case "CUC":
        drawableResourceId = R.drawable.cuba;
        break;
      case "CUP":
        drawableResourceId = R.drawable.cuba;
        break;
      case "CVE":
        drawableResourceId = R.drawable.cape_verde;
        break;
      case "DJF":
        drawableResourceId = R.drawable.djibouti;
        break;
      case "EEK":
        drawableResourceId = R.drawable.estonia;
        break;
      case "ERN":
        drawableResourceId = R.drawable.eritrea;
        break;
      case "FKP":
        drawableResourceId = R.drawable.falkland_islands;
        break;
      case "GEL":
        drawableResourceId = R.drawable.georgia;
        break;
      case "GGP":
        drawableResourceId = R.drawable.ggp;
        break;
      case "GIP":
        drawableResourceId = R.drawable.gibraltar;
        break;
      case "GMD":
        drawableResourceId = R.drawable.gambia;
        break;
      case "GNF":
        drawableResourceId = R.drawable.guinea;
        break;
      case "GYD":
        drawableResourceId = R.drawable.guyana;
        break;
      case "HTG":
        drawableResourceId = R.drawable.haiti;
        break;
      case "IMP":
        drawableResourceId = R.drawable.imp;
        break;
      case "JEP":
        drawableResourceId = R.drawable.jep;
        break;
      case "KGS":
        drawableResourceId = R.drawable.kyrgyzstan;
        break;
      case "KMF":
        drawableResourceId = R.drawable.comoros;
        break;
      case "KPW":
        drawableResourceId = R.drawable.north_korea;
        break;
      case "KYD":
        drawableResourceId = R.drawable.cayman_islands;
        break;
      case "LBP":
        drawableResourceId = R.drawable.lebanon;
        break;
      case "LRD":
        drawableResourceId = R.drawable.liberia;
        break;
      case "LSL":
        drawableResourceId = R.drawable.lesotho;
        break;
      case "LYD":
        drawableResourceId = R.drawable.lyd;
        break;
      case "MDL":
        drawableResourceId = R.drawable.moldova;
        break;
      case "MGA":
        drawableResourceId = R.drawable.madagascar;
        break;
      case "MNT":
        drawableResourceId = R.drawable.mongolia;
        break;
      case "MOP":
        drawableResourceId = R.drawable.mop;
        break;
      case "MRO":
        drawableResourceId = R.drawable.mauritania;
        break;
      case "MRU":
        drawableResourceId = R.drawable.mauritania;
        break;
      case "MTL":
        drawableResourceId = R.drawable.malta;
        break;
      case "MVR":
        drawableResourceId = R.drawable.maldives;
        break;
      case "MZN":
        drawableResourceId = R.drawable.mozambique;
        break;
      case "NAD":
        drawableResourceId = R.drawable.namibia;
        break;
      case "NIO":
        drawableResourceId = R.drawable.nicaragua;
        break;
      case "PGK":
        drawableResourceId = R.drawable.papua_new_guinea;
        break;
      case "PYG":
        drawableResourceId = R.drawable.paraguay;
        break;
      case "RSD":
        drawableResourceId = R.drawable.serbia_and_montenegro;
        break;
      case "RWF":
        drawableResourceId = R.drawable.rwanda;
        break;
      case "SBD":
        drawableResourceId = R.drawable.soloman_islands;
        break;
      case "SCR":
        drawableResourceId = R.drawable.seychelles;
        break;
      case "SDG":
        drawableResourceId = R.drawable.sudan;
        break;
      case "SHP":
        drawableResourceId = R.drawable.shp;
        break;
      case "SLL":
        drawableResourceId = R.drawable.sierra_leone;
        break;
      case "SOS":
        drawableResourceId = R.drawable.somalia;
        break;
      case "SRD":
        drawableResourceId = R.drawable.suriname;
        break;
      case "SSP":
        drawableResourceId = R.drawable.ssp;
        break;
      case "STD":
        drawableResourceId = R.drawable.sao_tome;
        break;
      case "STN":
        drawableResourceId = R.drawable.sao_tome;
        break;
      case "SVC":
        drawableResourceId = R.drawable.el_salvador;
        break;
      case "SYP":
        drawableResourceId = R.drawable.syria;
        break;
      case "SZL":
        drawableResourceId = R.drawable.swaziland;
        break;
      case "TJS":
        drawableResourceId = R.drawable.tajikistan;
        break;
      case "TMT":
        drawableResourceId = R.drawable.turkmenistan;
        break;
      case "TOP":
        drawableResourceId = R.drawable.tonga;
        break;
      case "TZS":
        drawableResourceId = R.drawable.tanzania;
        break;
      case "UGX":
        drawableResourceId = R.drawable.uganda;
        break;
      case "UZS":
        drawableResourceId = R.drawable.uzbekistan;
        break;
      case "VUV":
        drawableResourceId = R.drawable.vanuatu;
        break;
      case "WST":
        drawableResourceId = R.drawable.samoa;
        break;
      case "XPF":
        drawableResourceId = R.drawable.french_polynesia;
        break;
      case "YER":
        drawableResourceId = R.drawable.yemen;
        break;
      case "ZMW":
        drawableResourceId = R.drawable.zambia;
        break;
      case "ZWL":
        drawableResourceId = R.drawable.zwl;
        break;
      // Shares the drawable used for AWB above.
      case "AWG":
        drawableResourceId = R.drawable.aruba;
        break;
      // Both codes fall through to one case body, so they get the same drawable.
      case "BTC":
      case "XBT":
        drawableResourceId = R.drawable.flag_bitcoin;
        break;
    }

    return drawableResourceId;
  }


}
