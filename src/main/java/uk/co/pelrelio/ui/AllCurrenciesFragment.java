/*
 * Shows every currency converted from a base amount the user types, with a header for the base
 * currency and one list row per currency. Typed text passes through a thousands-separator watcher
 * for display. After a debounce it reaches updateBaseValue, which parses it into the
 * CurrencyAdapter's base value, and the adapter multiplies that by each rate when drawing rows.
 * Currency lists, selection and the base currency live on the host, which must be a MainActivity
 * since every callback casts to it. The last amount is saved to Settings on pause and restored on
 * view creation and on resume.
 */
package uk.co.pelrelio.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;

import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import uk.co.pelrelio.R;
import uk.co.pelrelio.Settings;
import uk.co.pelrelio.models.Currency;

public class AllCurrenciesFragment extends Fragment
        implements OnRatesRefreshListener, OnMenuUpdate, OnCurrencyFilterListener {

    private ImageView baseFlag;
    private TextView baseShortcut;
    private LinearLayout baseCurrencyLayout;
    private ListView listView;
    private CurrencyAdapter adapter;
    private TextView baseName;
    private EditText inputValue;
    private ImageView clearBtn;

    public static AllCurrenciesFragment newInstance() {
        return new AllCurrenciesFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_currencies, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        baseFlag = view.findViewById(R.id.currency_flag);
        baseShortcut = view.findViewById(R.id.currency_shortcut);
        baseName = view.findViewById(R.id.currency_name);
        clearBtn = view.findViewById(R.id.clear);

        inputValue = view.findViewById(R.id.value);
        listView = view.findViewById(R.id.list);
        // The adapter must exist before the listeners and updates below run, since updateBaseValue
        // and updateBaseCurrency write into it.
        adapter = new CurrencyAdapter(getContext());
        listView.setAdapter(adapter);
        baseCurrencyLayout = view.findViewById(R.id.base_currency_layout);

        // Tapping the header opens the picker with the host's full currency list; the result goes
        // to the host activity under BASE_CURRENCY_REQUEST, not to this fragment.
        baseCurrencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CurrencySelectionActivity.class);
                intent.putParcelableArrayListExtra(
                        CurrencySelectionActivity.ARG_CURRENCIES,
                        ((MainActivity) getActivity()).getAllCurrencies());
                getActivity().startActivityForResult(intent, MainActivity.BASE_CURRENCY_REQUEST);
            }
        });

        // Waits for 300 ms without further edits before recomputing, so typing "1234" quickly
        // redraws the list once rather than four times. Results are moved to the main thread
        // because the adapter and views must be touched there.
        RxTextView.afterTextChangeEvents(inputValue).
                debounce(300, TimeUnit.MILLISECONDS).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<TextViewAfterTextChangeEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(TextViewAfterTextChangeEvent onTextChangeEvent) {
                        // Exceptions from the recompute are caught here so they never leave
                        // onNext.
                        try {
                            updateBaseValue();
                        } catch (Exception e) {
                        }
                    }
                });

        // Reformats the field with comma grouping after each change; updateBaseValue strips the
        // commas again before parsing.
        inputValue.addTextChangedListener(new NumberTextWatcherForThousand(inputValue));

        inputValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the keyboard is toggled and the field made unfocusable so the caret
                // leaves it; the touch listener below makes it focusable again.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 0);
                    inputValue.setFocusable(false);
                    return true;
                }
                return false;
            }
        });

        inputValue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputValue.setFocusableInTouchMode(true);

                // Returning false lets the EditText still handle the touch, so focus and caret
                // placement work as usual.
                return false;
            }
        });
        adapter.setSelectedListener(new OnCurrencySelectedListener() {
            @Override
            public void onCurrencySelected(String cur) {
                // Toggles the shortcut in the host's selected collection, then writes the whole
                // collection to Settings so the choice is kept.
                if (((MainActivity) getActivity()).getSelected().contains(cur)) {
                    ((MainActivity) getActivity()).getSelected().remove(cur);
                } else {
                    ((MainActivity) getActivity()).getSelected().add(cur);
                }
                Settings.getInstance(getActivity())
                        .openEditor()
                        .setSelectedCurrencies(((MainActivity) getActivity()).getSelected())
                        .commit();

            }

            @Override
            public void onBaseSelected(String cur) {
                ((MainActivity) getActivity()).setBaseCurrency(cur);
                ((MainActivity) getActivity()).recalculateCurrencyRates();
                // Runs after the host recalculates rates, so the header and the row values use the
                // new base.
                updateBaseCurrency();
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to "0" with the caret after it, then recomputes at once instead of
                // waiting for the debounce.
                inputValue.setText("0");
                inputValue.setSelection(1);
                updateBaseValue();
            }
        });
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        updateMenu();
        // Restores the saved amount and puts the caret at its end. This comes first because
        // updateBaseCurrency and refreshRates below read this text through updateBaseValue.
        inputValue.setText(Settings.getInstance(getActivity()).getLastAmount());
        inputValue.setSelection(inputValue.getText().toString().length());
        updateBaseCurrency();
        refreshRates();

    }

    /**
     * Rebuilds the host's selection, reloads the host's full currency list into the adapter, then
     * recomputes amounts so rows show current rates.
     */
    public void refreshRates() {
        ((MainActivity) getActivity()).initSelected();
        adapter.updateItems(((MainActivity) getActivity()).getAllCurrencies());
        updateBaseValue();
        adapter.notifyDataSetChanged();

    }

    /**
     * Parses the field after removing commas, so "1,250.5" becomes 1250.5. Empty or unparsable
     * text sets the base value to 0, and rows then show 0.00.
     */
    public void updateBaseValue() {
        try {
            adapter.setBaseCurrencyValue(Double.parseDouble(NumberTextWatcherForThousand.trimCommaOfString(inputValue.getText().toString())));
        } catch (Exception e) {
            adapter.setBaseCurrencyValue(0);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateBaseCurrency() {
        // Header views and the adapter's base shortcut change only when the host has a base
        // currency; the amount is recomputed either way.
        if (((MainActivity) getActivity()).getBaseCurrency() != null) {
            baseFlag.setImageResource(MainActivity.determineFlagResource(((MainActivity) getActivity()).getBaseCurrency().getShortcut()));
            baseShortcut.setText(((MainActivity) getActivity()).getBaseCurrency().getShortcut());
            baseName.setText("(" + ((MainActivity) getActivity()).getBaseCurrency().getName() + ")");
            adapter.setBaseCurrencyShortcut(((MainActivity) getActivity()).getBaseCurrency().getShortcut());
            adapter.notifyDataSetChanged();
        }
        updateBaseValue();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the displayed text with its commas; on restore the watcher regroups it and
        // updateBaseValue strips them. The host's filter is cleared on leaving.
        Settings.getInstance(getActivity()).openEditor()
                .setLastAmount(inputValue.getText().toString())
                .commit();
        ((MainActivity) getActivity()).clearCurrencyFilter();
    }

    @Override
    public void onResume() {
        super.onResume();
        inputValue.setText(Settings.getInstance(getActivity()).getLastAmount());
        inputValue.setSelection(inputValue.getText().length());
        updateBaseValue();
        // Hiding the keyboard waits 100 ms and is skipped if the fragment has lost its context by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getContext() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputValue.getWindowToken(), 0);
                }
            }
        }, 100);

    }

    @Override
    public void updateMenu() {
        ((MainActivity) getActivity()).showSearchMenu();
    }

    @Override
    public void onCurrencyFiltered(String s) {
        ((MainActivity) getActivity()).getFilteredCurrencies().clear();

        for (Currency currency : ((MainActivity) getActivity()).getAllCurrencies()) {
            if (currency.getName().toLowerCase().trim().contains(s.toLowerCase().trim())
                    || currency.getShortcut().toLowerCase().trim().contains(s.toLowerCase().trim())) {
                ((MainActivity) getActivity()).getFilteredCurrencies().add(currency);
            }
        }

        adapter.updateItems(((MainActivity) getActivity()).getFilteredCurrencies());
        adapter.notifyDataSetChanged();
    }
}
