/*
 * Shows one conversion: the amount typed for MainActivity's base currency is multiplied by a
 * chosen target currency's rate to base and shown in the result view. onViewCreated binds the
 * views and opens currency selection from either header. It also feeds edits through a debounced
 * stream into updateBaseValue, then fills the base and target headers. The target's shortcut is
 * stored in Settings, and initToCurrency resolves it against MainActivity's full currency list.
 * The typed amount is saved in onPause and restored in onResume, and the fragment assumes its host
 * is MainActivity, casting getActivity() throughout.
 */
package uk.co.pelrelio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import uk.co.pelrelio.R;
import uk.co.pelrelio.Settings;
import uk.co.pelrelio.models.Currency;

public class OneCurrencyFragment extends Fragment implements OnRatesRefreshListener, OnMenuUpdate, OnSwapListener {

    private ImageView baseFlag;
    private TextView baseShortcut;
    private TextView baseName;
    private TextView toShortcut;
    private TextView toName;
    private ImageView clearBtn;

    private EditText inputValue;
    private TextView toValue;

    private ImageView toFlag;
    private LinearLayout toCurrencyLayout;
    private LinearLayout baseCurrencyLayout;

    /**
     * Null until initToCurrency finds a match; while it is null, updateBaseValue throws inside its
     * try block and the result shows "0.00".
     */
    private Currency toCurrency;

    public static OneCurrencyFragment newInstance() {
        return new OneCurrencyFragment();
    }

    public OneCurrencyFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_one_currency, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        baseFlag = view.findViewById(R.id.currency_flag);
        baseShortcut = view.findViewById(R.id.currency_shortcut);
        baseName = view.findViewById(R.id.currency_name);
        clearBtn = view.findViewById(R.id.clear);
        inputValue = view.findViewById(R.id.value);

        toFlag = view.findViewById(R.id.to_currency_flag);
        toShortcut = view.findViewById(R.id.to_currency_shortcut);
        toName = view.findViewById(R.id.to_currency_name);
        toValue = view.findViewById(R.id.to_value);

        toCurrencyLayout = view.findViewById(R.id.to_currency_layout);
        toCurrencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CurrencySelectionActivity.class);
                intent.putParcelableArrayListExtra(CurrencySelectionActivity.ARG_CURRENCIES, ((MainActivity) getActivity()).getAllCurrencies());
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult, which handles only TO_CURRENCY_REQUEST.
                startActivityForResult(intent, MainActivity.TO_CURRENCY_REQUEST);
            }
        });

        baseCurrencyLayout = view.findViewById(R.id.base_currency_layout);
        baseCurrencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CurrencySelectionActivity.class);
                intent.putParcelableArrayListExtra(CurrencySelectionActivity.ARG_CURRENCIES, ((MainActivity) getActivity()).getAllCurrencies());
                // Started through the activity, so the base-currency result goes to the activity's
                // onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, MainActivity.BASE_CURRENCY_REQUEST);
            }
        });

        // debounce waits until typing has paused for 300 ms before emitting the latest event, and
        // its timer runs off the main thread, so observeOn must switch back before updateBaseValue
        // touches views.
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
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done hides the keyboard and makes the field unfocusable; the touch listener
                    // below makes it focusable in touch mode again, so tapping the field reopens
                    // editing.
                    InputMethodManager inputManager = (InputMethodManager) OneCurrencyFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, 0);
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
                // Returning false lets the EditText handle the touch as usual, placing the cursor.
                return false;
            }
        });
        inputValue.addTextChangedListener(new NumberTextWatcherForThousand(inputValue));

        // Restores the last saved amount and puts the cursor at its end.
        inputValue.setText(Settings.getInstance(getActivity()).getLastAmount());
        inputValue.setSelection(inputValue.getText().toString().length());
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the amount to "0" and recomputes at once rather than waiting out the 300
                // ms debounce.
                inputValue.setText("0");
                inputValue.setSelection(1);
                updateBaseValue();
            }
        });

        // updateBaseCurrency runs before the target is resolved, so its value is "0.00" until
        // initToCurrency sets toCurrency and recomputes.
        updateMenu();
        updateBaseCurrency();
        initToCurrency(Settings.getInstance(getActivity()).getToCurrency());
    }

    @Override
    public void updateBaseValue() {
        try {
            // Commas are stripped before parsing, and empty or unparsable text falls to the catch
            // branch. Example: 1250.5 at a rate of 0.8 gives 1000.4, formatted as "1000.40".
            double base = Double.parseDouble(NumberTextWatcherForThousand.trimCommaOfString(inputValue.getText().toString()));
            // Locale.US keeps the decimal point as '.' whatever the device locale, so the grouping
            // formatter gets a stable input.
            String value = String.format(Locale.US, "%.2f", base * toCurrency.getRateToBase());
            toValue.setText(NumberTextWatcherForThousand.getDecimalFormattedString(value));
        } catch (Exception e) {
            toValue.setText("0.00");
        }
    }

    @Override
    public void updateBaseCurrency() {
        // With no base currency the header is left as it was, but the value is still recomputed.
        if (((MainActivity) getActivity()).getBaseCurrency() != null) {
            baseFlag.setImageResource(MainActivity.determineFlagResource(((MainActivity) getActivity()).getBaseCurrency().getShortcut()));
            baseShortcut.setText(((MainActivity) getActivity()).getBaseCurrency().getShortcut());
            baseName.setText("(" + ((MainActivity) getActivity()).getBaseCurrency().getName() + ")");
        }
        updateBaseValue();
    }

    @Override
    public void refreshRates() {
        // Resolves the stored shortcut again, so toCurrency points at the current list's object
        // and its rate.
        initToCurrency(Settings.getInstance(getActivity()).getToCurrency());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.TO_CURRENCY_REQUEST && resultCode == Activity.RESULT_OK) {
            // The "currency" extra holds the chosen shortcut; it is saved first so refreshRates
            // and later launches pick it up.
            Settings.getInstance(getActivity()).openEditor().setToCurrency(data.getStringExtra("currency")).commit();
            initToCurrency(data.getStringExtra("currency"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initToCurrency(String shortcut) {
        // A linear search by shortcut; with no match, toCurrency keeps its previous value and the
        // header is left unchanged.
        for (Currency currency : ((MainActivity) getActivity()).getAllCurrencies()) {
            if (currency.getShortcut().equals(shortcut)) {
                toCurrency = currency;
                break;
            }
        }
        if (toCurrency != null) {
            toFlag.setImageResource(MainActivity.determineFlagResource(toCurrency.getShortcut()));
            toShortcut.setText(toCurrency.getShortcut());
            toName.setText("(" + toCurrency.getName() + ")");
            updateBaseValue();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Both fragments write lastAmount in onPause, so the amount typed on either screen appears
        // here.
        inputValue.setText(Settings.getInstance(getActivity()).getLastAmount());
        inputValue.setSelection(inputValue.getText().length());
        updateBaseValue();
        // After 100 ms the keyboard is hidden; the getContext check skips this if the fragment has
        // been detached in the meantime.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getContext() != null) {
                    InputMethodManager imm = (InputMethodManager) OneCurrencyFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputValue.getWindowToken(), 0);
                }
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        Settings.getInstance(getActivity()).openEditor().setLastAmount(inputValue.getText().toString()).commit();
    }

    @Override
    public void updateMenu() {
       ((MainActivity) getActivity()).showOneCurrencyMenu();
    }

    @Override
    public void onSwapClicked() {
        if(toCurrency != null) {
            // The old base is captured before setBaseCurrency replaces it. Example: base GBP and
            // target EUR become base EUR and target GBP.
            Currency oldBase = ((MainActivity) getActivity()).getBaseCurrency();
            ((MainActivity) getActivity()).setBaseCurrency(toCurrency.getShortcut());
            ((MainActivity) getActivity()).recalculateCurrencyRates();
            // Rates are recalculated for the new base before the old base is resolved as the
            // target, so the shown value uses the new rates.
            Settings.getInstance(getActivity()).openEditor().setToCurrency(oldBase.getShortcut()).commit();
            initToCurrency(oldBase.getShortcut());
        }
    }
}
