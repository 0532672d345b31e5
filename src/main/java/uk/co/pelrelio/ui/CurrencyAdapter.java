/*
 * Draws one row per Currency for the converted-amounts list: flag, shortcut, name, the base amount
 * times that currency's rate, and a star marking the base, a selected or a plain currency. Callers
 * push state in through setBaseCurrencyValue and setBaseCurrencyShortcut, then call
 * notifyDataSetChanged to redraw. Long presses and star taps go to the OnCurrencySelectedListener,
 * which can change the base or the selection on the host.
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
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import uk.co.pelrelio.R;
import uk.co.pelrelio.models.Currency;

public class CurrencyAdapter extends ArrayAdapter<Currency> {

    /**
     * The amount typed for the base currency; each row multiplies it by its own rate.
     */
    private double baseCurrencyValue;
    /**
     * Compared with each row's shortcut to choose the base row's star; null matches no row.
     */
    private String baseCurrencyShortcut;
    private OnCurrencySelectedListener selectedListener;

    public CurrencyAdapter(@NonNull Context context) {
        // Passes resource 0 because getView inflates its own row layout.
        super(context, 0);
    }

    /**
     * Replaces the contents with copies of the given items' references. The adapter keeps its own
     * list, so later changes to the caller's list need another call.
     */
    public void updateItems(List<Currency> items) {
        this.clear();
        this.addAll(items);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A holder is built only for newly inflated rows and stored as the view's tag; recycled
        // rows reuse it, so the tag read below is never null.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.row_currency, parent, false);
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        Log.d("pos=", "pos:" + position);
        Log.d("it:", "count=" + getCount());
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        final Currency currency = getItem(position);


        holder.flag.setImageResource(currency.getFlagResource());
        // Listeners are set again on every bind because a recycled row must act on the currency
        // now at this position, not the one it showed before.
        holder.flag.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedListener != null)
                    selectedListener.onBaseSelected(currency.getShortcut());
                return true;
            }
        });
        holder.shortcut.setText(currency.getShortcut());
        holder.shortcut.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedListener != null)
                    selectedListener.onBaseSelected(currency.getShortcut());
                return true;
            }
        });
        holder.name.setText(currency.getName());
        holder.name.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedListener != null)
                    selectedListener.onBaseSelected(currency.getShortcut());
                return true;
            }
        });
        // Locale.US keeps the decimal mark a dot, which getDecimalFormattedString splits on. For
        // example, a base of 1000 and a rate of 1.25 give "1250.00", shown as "1,250.00".
        holder.value.setText(NumberTextWatcherForThousand.getDecimalFormattedString(String.format(
                Locale.US, "%.2f", baseCurrencyValue * currency.getRateToBase())));

        // The base currency always gets the main star, whatever its selected flag.
        if (currency.getShortcut().equals(baseCurrencyShortcut))
            holder.starView.setImageResource(R.drawable.ic_star_main);
        else
            holder.starView.setImageResource(
                    currency.isSelected() ?
                            R.drawable.ic_star_selected : R.drawable.ic_star
            );
        holder.starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifies the listener first, then flips the currency's own flag and redraws the
                // star here, since no notifyDataSetChanged follows; the base row keeps its main
                // star.
                if (selectedListener != null)
                    selectedListener.onCurrencySelected(currency.getShortcut());
                currency.setSelected(!currency.isSelected());
                if (!currency.getShortcut().equals(baseCurrencyShortcut))
                    holder.starView.setImageResource(
                            currency.isSelected() ?
                                    R.drawable.ic_star_selected : R.drawable.ic_star
                    );
            }
        });

        return convertView;
    }

    public double getBaseCurrencyValue() {
        return baseCurrencyValue;
    }

    public void setBaseCurrencyValue(double baseCurrencyValue) {
        this.baseCurrencyValue = baseCurrencyValue;
    }

    public String getBaseCurrencyShortcut() {
        return baseCurrencyShortcut;
    }

    public void setBaseCurrencyShortcut(String baseCurrencyShortcut) {
        this.baseCurrencyShortcut = baseCurrencyShortcut;
    }

    public OnCurrencySelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(OnCurrencySelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    private static class ViewHolder {

        public ImageView starView;
        public ImageView flag;
        public TextView shortcut;
        public TextView name;
        public TextView value;

        public ViewHolder(View v) {
            starView = v.findViewById(R.id.star);
            flag = v.findViewById(R.id.currency_flag);
            shortcut = v.findViewById(R.id.currency_shortcut);
            name = v.findViewById(R.id.currency_name);
            value = v.findViewById(R.id.value);
        }
    }
}
