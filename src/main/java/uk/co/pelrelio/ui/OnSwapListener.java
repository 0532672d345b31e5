/*
 * Declares a single no-argument callback, onSwapClicked, which carries no data.
 */
package uk.co.pelrelio.ui;

public interface OnSwapListener {

    void onSwapClicked();
}
