/*
 * An ArrayAdapter that lays out one row per selected currency. Each row shows the shared
 * baseCurrencyValue multiplied by that currency's rate to base. A swipe reveals a remove button,
 * and a long press on the flag, code or name reports that currency as the new base through the
 * listener. The owner sets baseCurrencyValue and then calls notifyDataSetChanged, since row values
 * are computed only when getView binds them.
 */
package uk.co.pelrelio.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.util.List;
import java.util.Locale;

import uk.co.pelrelio.R;
import uk.co.pelrelio.models.Currency;

public class SelectedCurrenciesAdapter extends ArrayAdapter<Currency> {

    /**
     * The typed base amount; every row multiplies it by its own rate when bound.
     */
    private double baseCurrencyValue;
    private final ViewBinderHelper binderHelper = new ViewBinderHelper();
    private OnCurrencyRemovedListener listener;

    public SelectedCurrenciesAdapter(Context context) {
        // Resource id 0 is never used, because getView inflates its own row layout.
        super(context, 0);
        // Opening one row's swipe panel closes any other open row.
        binderHelper.setOpenOnlyOne(true);
    }

    /**
     * The items are copied into the adapter's own storage, so clear does not empty the caller's
     * list.
     */
    public void updateItems(List<Currency> items) {
        clear();
        addAll(items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given; the ViewHolder kept in the tag avoids
        // repeated findViewById calls.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_selected_currency, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        Log.d("pos=","pos:"+position);
        Log.d("it:","count="+getCount());
        ViewHolder holder = (ViewHolder) convertView.getTag();
        final Currency currency = getItem(position);
        if (currency != null) {
            // The binder id is the currency's shortcut, so a rebound row keeps its open state.
            binderHelper.bind(holder.swipeLayout, currency.getShortcut());

            holder.flag.setImageResource(currency.getFlagResource());
            // Listeners are set again on every bind, because a recycled row may hold listeners for
            // a different currency.
            holder.flag.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onBaseSelected(currency.getShortcut());
                    }
                    return true;
                }
            });

            holder.shortcut.setText(currency.getShortcut());
            holder.shortcut.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onBaseSelected(currency.getShortcut());
                    }
                    return true;
                }
            });


            holder.name.setText(currency.getName());
            holder.name.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onBaseSelected(currency.getShortcut());
                    }
                    return true;
                }
            });

            // Example: a base value of 100 at a rate of 1.25 gives 125.0, shown as "125.00".
            double value = baseCurrencyValue * currency.getRateToBase();
            String num = String.format(Locale.US, "%.2f", value);
            holder.value.setText(NumberTextWatcherForThousand.getDecimalFormattedString(num));
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops the row from this adapter only; the listener lets the owner update the
                    // stored selection.
                    remove(currency);
                    if (listener != null) {
                        listener.onCurrencyRemoved(currency.getShortcut());
                    }
                }
            });
        }
        return convertView;
    }

    public double getBaseCurrencyValue() {
        return baseCurrencyValue;
    }

    public void setBaseCurrencyValue(double baseCurrencyValue) {
        this.baseCurrencyValue = baseCurrencyValue;
    }

    private static class ViewHolder {

        public LinearLayout removeButton;
        public SwipeRevealLayout swipeLayout;
        public ImageView flag;
        public TextView shortcut;
        public TextView name;
        public TextView value;

        public ViewHolder(View view) {
            flag = view.findViewById(R.id.currency_flag);
            shortcut = view.findViewById(R.id.currency_shortcut);
            name = view.findViewById(R.id.currency_name);
            value = view.findViewById(R.id.value);
            swipeLayout = view.findViewById(R.id.swipe_layout);
            removeButton = view.findViewById(R.id.remove);
        }
    }

    public OnCurrencyRemovedListener getListener() {
        return listener;
    }

    public void setListener(OnCurrencyRemovedListener listener) {
        this.listener = listener;
    }
}
