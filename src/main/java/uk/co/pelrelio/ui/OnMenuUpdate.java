/*
 * Single callback that AllCurrenciesFragment uses to make its host show the search menu.
 */
package uk.co.pelrelio.ui;

public interface OnMenuUpdate {
    void updateMenu();
}
