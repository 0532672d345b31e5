/*
 * Callback that receives a search string for filtering currencies.
 */
package uk.co.pelrelio.ui;

public interface OnCurrencyFilterListener {
    void onCurrencyFiltered(String s);
}
