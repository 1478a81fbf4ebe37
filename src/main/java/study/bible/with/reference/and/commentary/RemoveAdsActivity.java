/*
 * Shows whether ads removal has been bought and lets the user buy it through BillingStandIn. On
 * open it asks billing whether the product is owned and, if so, stores the purchase again. The
 * status text then comes from the stored isPurchased flag, so a purchase saved earlier shows as
 * done even when billing answers no. A tap starts the purchase, and its result sets the text; the
 * purchase is stored only on a paid result.
 */
package study.bible.with.reference.and.commentary;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import study.bible.with.reference.and.commentary.billing.BillingStandIn;

/**
 * The purchase that removes the ads. Only a paid answer from billing stores the keys the screens
 * read to hide ads ("isPurchased", "purchaseInfo", "removeAds").
 */
public class RemoveAdsActivity extends BaseActivity {

    private final AppUtils appUtils = AppUtils.INSTANCE;
    private TextView statusView;
    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        setTitle(R.string.remove_ads_title);
        statusView = findViewById(R.id.purchase_status);
        // The same product id is used for the ownership check and for the purchase.
        productId = getString(R.string.product_id);

        if (BillingStandIn.isPurchased(productId)) {
            storePurchase(BillingStandIn.getPurchaseInfo(productId));
        }
        // This is read after the possible store, and apply updates the in-memory preferences at
        // once, so the value just written is seen here.
        boolean purchased = appUtils.getPreferences(this).getBoolean("isPurchased", false);
        statusView.setText(purchased ? R.string.purchase_done : R.string.purchase_unpaid);

        Button purchaseButton = findViewById(R.id.purchase_button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingStandIn.purchase(RemoveAdsActivity.this, productId, new BillingStandIn.Listener() {
                    @Override
                    public void onResult(boolean paid, String purchaseInfo) {
                        if (paid) {
                            storePurchase(purchaseInfo);
                        }
                        // An unpaid answer shows unpaid even if an earlier purchase is stored.
                        statusView.setText(paid ? R.string.purchase_done : R.string.purchase_unpaid);
                    }
                });
            }
        });
    }

    /**
     * All three keys are written in one edit, so readers see them change together. Nothing in this
     * class clears them.
     */
    private void storePurchase(String purchaseInfo) {
        appUtils.getPreferences(this).edit()
                .putBoolean("isPurchased", true)
                .putString("purchaseInfo", purchaseInfo)
                .putInt("removeAds", 1)
                .apply();
    }
}
