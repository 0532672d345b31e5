/*
 * Callbacks AllCurrenciesFragment implements to reload rates and redraw the base amount and
 * currency.
 */
package uk.co.pelrelio.ui;

public interface OnRatesRefreshListener {

    void refreshRates();
    void updateBaseValue();
    void updateBaseCurrency();
}
