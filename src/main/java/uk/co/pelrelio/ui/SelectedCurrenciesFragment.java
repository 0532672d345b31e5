/*
 * Lists the user's selected currencies, each converted from one typed base amount. Selected
 * shortcuts live in MainActivity.getSelected() and are written to Settings whenever rows are added
 * or removed. initSelectedCurrencies rebuilds the adapter's items from MainActivity's full
 * currency list, and updateBaseValue pushes the parsed amount into the adapter and redraws it. The
 * amount is shared with the one-currency screen through Settings.lastAmount. The fragment assumes
 * its host is MainActivity.
 */
package uk.co.pelrelio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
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

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import uk.co.pelrelio.R;
import uk.co.pelrelio.Settings;
import uk.co.pelrelio.models.Currency;

public class SelectedCurrenciesFragment extends Fragment implements OnRatesRefreshListener, OnPlusClickListener, OnMenuUpdate {

    /**
     * Filled in the order of getAllCurrencies, not the order in which currencies were added; it is
     * handed to the adapter, which copies it.
     */
    private ArrayList<Currency> selectedCurrencies;
    private ImageView baseFlag;
    private TextView baseShortcut;
    private TextView baseName;
    private ImageView clearBtn;

    private EditText inputValue;
    private ListView listView;

    private LinearLayout baseCurrencyLayout;

    private SelectedCurrenciesAdapter adapter;

    public static SelectedCurrenciesFragment newInstance() {
        return new SelectedCurrenciesFragment();
    }

    public SelectedCurrenciesFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selected_currencies, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectedCurrencies = new ArrayList<>();

        baseFlag = view.findViewById(R.id.currency_flag);
        baseShortcut = view.findViewById(R.id.currency_shortcut);
        baseName = view.findViewById(R.id.currency_name);
        clearBtn = view.findViewById(R.id.clear);
        inputValue = view.findViewById(R.id.value);

        listView = view.findViewById(R.id.list);
        adapter = new SelectedCurrenciesAdapter(getActivity());
        adapter.setListener(new OnCurrencyRemovedListener() {
            @Override
            public void onCurrencyRemoved(String shortcut) {
                // The adapter has already removed the row; this updates the shared selection and
                // saves it.
                if (((MainActivity) getActivity()).getSelected().contains(shortcut)){
                    ((MainActivity) getActivity()).getSelected().remove(shortcut);
                }
                Settings.getInstance(getActivity()).openEditor().setSelectedCurrencies(((MainActivity) getActivity()).getSelected()).commit();
            }

            @Override
            public void onBaseSelected(String shortcut) {
                ((MainActivity) getActivity()).setBaseCurrency(shortcut);
                ((MainActivity) getActivity()).recalculateCurrencyRates();
                updateBaseCurrency();
            }
        });
        listView.setAdapter(adapter);

        baseCurrencyLayout = view.findViewById(R.id.base_currency_layout);
        baseCurrencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CurrencySelectionActivity.class);
                intent.putParcelableArrayListExtra(CurrencySelectionActivity.ARG_CURRENCIES, ((MainActivity) getActivity()).getAllCurrencies());
                // Sent through the activity, so this fragment's onActivityResult never sees
                // BASE_CURRENCY_REQUEST.
                getActivity().startActivityForResult(intent, MainActivity.BASE_CURRENCY_REQUEST);
            }
        });


        // The debounce waits until typing has paused for 300 ms, and observeOn moves the result to
        // the main thread before the adapter is updated.
        RxTextView.afterTextChangeEvents(inputValue)
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TextViewAfterTextChangeEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(TextViewAfterTextChangeEvent textViewAfterTextChangeEvent) {
                        try {
                            updateBaseValue();
                        } catch (Exception e) {

                        }
                    }
                });


        inputValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and makes the field unfocusable; the touch listener
                // below makes it focusable in touch mode again.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputManager = (InputMethodManager) SelectedCurrenciesFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, 0);
                    inputValue.setFocusable(false);
                    return true;
                }
                return false;
            }
        });
        inputValue.addTextChangedListener(new NumberTextWatcherForThousand(inputValue));
        inputValue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputValue.setFocusableInTouchMode(true);
                return false;
            }
        });

        FloatingActionButton plus = view.findViewById(R.id.fab);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CurrencySelectionActivity.class);
                intent.putParcelableArrayListExtra(CurrencySelectionActivity.ARG_CURRENCIES, ((MainActivity) getActivity()).getAllCurrencies());
                // Started from the fragment so that SELECTED_CURRENCY_REQUEST returns to this
                // fragment's onActivityResult.
                startActivityForResult(intent, MainActivity.SELECTED_CURRENCY_REQUEST);
            }
        });

        inputValue.setText(Settings.getInstance(getActivity()).getLastAmount());
        inputValue.setSelection(inputValue.getText().toString().length());
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to "0" and recomputes at once rather than waiting out the debounce.
                inputValue.setText("0");
                inputValue.setSelection(1);
                updateBaseValue();
            }
        });

        // Fills the header and amount before building the rows; refreshRates also rebuilds the
        // list.
        updateMenu();
        updateBaseCurrency();
        refreshRates();
        initSelectedCurrencies();

        // Keeps the keyboard from opening when the window first shows, even though the input may
        // take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void initSelectedCurrencies() {
        // Cleared first so repeated calls replace the rows rather than appending duplicates.
        selectedCurrencies.clear();
        for (Currency curr : ((MainActivity) getActivity()).getAllCurrencies()) {
            // Membership is checked by shortcut against the selection held by MainActivity.
            if (((MainActivity) getActivity()).getSelected().contains(curr.getShortcut())) {
                selectedCurrencies.add(curr);
            }
        }
        adapter.updateItems(selectedCurrencies);
        // Redraws the rows after the list is replaced.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshRates() {
        updateBaseValue();
        initSelectedCurrencies();
    }

    @Override
    public void updateBaseCurrency() {
        if (((MainActivity) getActivity()).getBaseCurrency() != null) {
            baseFlag.setImageResource(MainActivity.determineFlagResource(((MainActivity) getActivity()).getBaseCurrency().getShortcut()));
            baseShortcut.setText(((MainActivity) getActivity()).getBaseCurrency().getShortcut());
            baseName.setText("(" + ((MainActivity) getActivity()).getBaseCurrency().getName() + ")");
        }
        updateBaseValue();
    }

    @Override
    public void updateBaseValue() {
        try {
            // Commas are stripped before parsing. Example: a parsed amount of 250 sets
            // baseCurrencyValue to 250.0, and each row shows 250.0 times its rate.
            double base = Double.parseDouble(NumberTextWatcherForThousand.trimCommaOfString(inputValue.getText().toString()));
            adapter.setBaseCurrencyValue(base);
        } catch (Exception e) {
            // Empty or unparsable text becomes 0, so every row shows "0.00".
            adapter.setBaseCurrencyValue(0d);
        }
        // Needed because rows compute their values only when bound.
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.SELECTED_CURRENCY_REQUEST && resultCode == Activity.RESULT_OK) {
            ((MainActivity) getActivity()).getSelected().add(data.getStringExtra("currency"));
            initSelectedCurrencies();
            Settings.getInstance(getActivity()).openEditor().setSelectedCurrencies(((MainActivity) getActivity()).getSelected()).commit();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        Settings.getInstance(getActivity()).openEditor().setLastAmount(inputValue.getText().toString()).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        inputValue.setText(Settings.getInstance(getActivity()).getLastAmount());
        inputValue.setSelection(inputValue.getText().length());
        updateBaseValue();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getContext() != null) {
                    InputMethodManager imm = (InputMethodManager) SelectedCurrenciesFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputValue.getWindowToken(), 0);
                }
            }
        }, 100);
    }

    /**
     * Does the same as the floating button, for when the host's plus menu item is used.
     */
    @Override
    public void onPlusClicked() {
        Intent intent = new Intent(getActivity(), CurrencySelectionActivity.class);
        intent.putParcelableArrayListExtra(CurrencySelectionActivity.ARG_CURRENCIES, ((MainActivity) getActivity()).getAllCurrencies());
        startActivityForResult(intent, MainActivity.SELECTED_CURRENCY_REQUEST);

    }

    @Override
    public void updateMenu() {
        ((MainActivity) getActivity()).showPlusItem();
    }


}
