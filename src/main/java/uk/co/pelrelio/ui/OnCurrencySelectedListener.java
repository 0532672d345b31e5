/*
 * Row callbacks from CurrencyAdapter: star taps toggle selection, long presses choose the base.
 */
package uk.co.pelrelio.ui;

public interface OnCurrencySelectedListener {

    void onCurrencySelected(String shortcut);
    void onBaseSelected(String shortcut);
}
