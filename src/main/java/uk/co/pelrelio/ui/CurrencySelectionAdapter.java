/*
 * Draws picker rows showing each Currency's flag, shortcut and name, reusing rows through a
 * view-holder tag. The list given to the constructor backs the adapter directly. A caller that
 * changes that list and then calls notifyDataSetChanged sees the change on screen.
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

import uk.co.pelrelio.R;
import uk.co.pelrelio.models.Currency;

public class CurrencySelectionAdapter extends ArrayAdapter<Currency> {

    private double baseCurrencyValue;

    public CurrencySelectionAdapter(@NonNull Context context, List<Currency> currencyList) {
        super(context, 0, currencyList);
    }

    /**
     * Because the backing list is the one passed to the constructor, clear and addAll here change
     * that same list.
     */
    public void updateItems(List<Currency> items) {
        this.clear();
        this.addAll(items);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The holder is built only when a row is inflated and is reused through the tag when a row
        // is recycled.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.row_currency_selection, parent, false);
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        Log.d("pos=", "pos:" + position);
        Log.d("it:", "count=" + getCount());
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        final Currency currency = getItem(position);

        holder.flag.setImageResource(currency.getFlagResource());

        holder.shortcut.setText(currency.getShortcut());

        holder.name.setText(currency.getName());

        return convertView;
    }

    public double getBaseCurrencyValue() {
        return baseCurrencyValue;
    }

    public void setBaseCurrencyValue(double baseCurrencyValue) {
        this.baseCurrencyValue = baseCurrencyValue;
    }

    private static class ViewHolder {

        public ImageView flag;
        public TextView shortcut;
        public TextView name;

        public ViewHolder(View v) {
            flag = v.findViewById(R.id.currency_flag);
            shortcut = v.findViewById(R.id.currency_shortcut);
            name = v.findViewById(R.id.currency_name);
        }
    }
}
