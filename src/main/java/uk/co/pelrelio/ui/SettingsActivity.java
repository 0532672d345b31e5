/*
 * Shows the settings layout with an up arrow and wires its remove_ads view to a BillingProcessor.
 * A click starts the purchase flow, and the flow's result comes back through onActivityResult. The
 * processor then calls onProductPurchased, which records premium in Settings only for
 * MainActivity.PREMIUM_SKU. The processor is created in onCreate and released in onDestroy.
 */
package uk.co.pelrelio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import uk.co.pelrelio.R;
import uk.co.pelrelio.Settings;

/**
 * The settings screen. Its one setting is premium: "Remove ads" buys MainActivity.PREMIUM_SKU
 * through billing, and a completed purchase turns the ads off.
 */
public class SettingsActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private BillingProcessor bp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);

        bp = new BillingProcessor(this, null, this);
        findViewById(R.id.remove_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bp.purchase(SettingsActivity.this, MainActivity.PREMIUM_SKU);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees the result first, and only results it does not claim go to
        // the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Other product ids are ignored. The flag is committed at once, so any screen that reads
        // Settings afterwards sees premium.
        if (MainActivity.PREMIUM_SKU.equals(productId)) {
            Settings.getInstance(this).openEditor().setPremium(true).commit();
        }
    }

    /**
     * Restored history, billing errors and initialization change nothing on this screen.
     */
    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onDestroy() {
        // Frees the processor before the superclass teardown runs.
        bp.release();
        super.onDestroy();
    }
}
