/*
 * Lets the user pick one currency from a list passed in by intent, with a toolbar search that
 * narrows it. The full list is kept alongside a filtered copy. The adapter is built over the
 * filtered copy, so a search rewrites that list in place and then notifies the adapter. Tapping a
 * row returns its shortcut as the "currency" extra with RESULT_OK, while the up button finishes
 * with no result set.
 */
package uk.co.pelrelio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.pelrelio.R;
import uk.co.pelrelio.models.Currency;

public class CurrencySelectionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Intent extra key for the ArrayList of Currency parcelables; it must be present, since the
     * filtered copy is built from it.
     */
    public static final String ARG_CURRENCIES = "currencies";
    private List<Currency> currencies;
    private List<Currency> filteredCurrencies;
    private ListView currenciesList;
    private CurrencySelectionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_selection);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Choose Currency");
        currencies = this.getIntent().getParcelableArrayListExtra(ARG_CURRENCIES);
        // The adapter gets this copy, not the received list, so filtering never changes the
        // currencies passed in.
        filteredCurrencies = new ArrayList<>(currencies);
        currenciesList = findViewById(R.id.list);
        adapter = new CurrencySelectionAdapter(this, filteredCurrencies);
        currenciesList.setAdapter(adapter);
        currenciesList.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.currency_search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);

        final SearchView actionSearchView = (SearchView) MenuItemCompat.getActionView(item);
        // Lets the expanded search field take the full toolbar width.
        actionSearchView.setMaxWidth(Integer.MAX_VALUE);
        ImageView searchIcon = actionSearchView.findViewById(R.id.search_button);
        searchIcon.setImageResource(R.drawable.search_icon);

        actionSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                actionSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Uses the same case-insensitive, trimmed substring test on name or shortcut as
                // the main list; an empty query brings back every currency.
                filteredCurrencies.clear();

                for (Currency currency : currencies) {
                    if (currency.getName().toLowerCase().trim().contains(s.toLowerCase().trim())
                            || currency.getShortcut().toLowerCase().trim().contains(s.toLowerCase().trim())) {
                        filteredCurrencies.add(currency);
                    }
                }
                adapter.notifyDataSetChanged();
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Intent returnIntent = new Intent();
        // Reads through the adapter so the position refers to the filtered list the user sees.
        returnIntent.putExtra("currency", adapter.getItem(position).getShortcut());
        setResult(Activity.RESULT_OK, returnIntent);

        finish();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
