/*
 * Callbacks for a removed currency and a newly chosen base, both by shortcut.
 */
package uk.co.pelrelio.ui;

public interface OnCurrencyRemovedListener {

    void onCurrencyRemoved(String shortcut);

    void onBaseSelected(String shortcut);
}
