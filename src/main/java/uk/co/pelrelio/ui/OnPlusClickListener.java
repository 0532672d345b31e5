/*
 * Declares a single no-argument callback, onPlusClicked, which carries no data.
 */
package uk.co.pelrelio.ui;

public interface OnPlusClickListener {

    void onPlusClicked();
}
