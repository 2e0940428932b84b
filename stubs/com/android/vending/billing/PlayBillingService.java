package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Play Store's in-app billing service, the other side of IInAppBillingService,
 * which no registry serves. It answers unpaid: nothing is owned unless a test's own call marks an
 * item owned, and its buy screen charges nothing and makes nothing owned.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
    private static final List<String> PRODUCTS = Arrays.asList("unlock", "donate1", "donate2", "donate3");

    private final Context context;
    private final ArrayList<String> owned = new ArrayList<>();

    public PlayBillingService(Context context) {
        this.context = context;
    }

    /** For a test's own call only. */
    public void markOwned(String productId) {
        owned.add(productId);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (PRODUCTS.contains(productId)) {
                try {
                    // Only productId goes in; the Play service's details also carry fields such as
                    // price, title and type.
                    details.add(new JSONObject().put("productId", productId).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle bundle = ok();
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("productId", sku);
        Bundle bundle = ok();
        // Buy intents differ only in their extras: a request code per sku keeps each its own
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = ok();
        // Only the item list is returned: the Play service also sends purchase data and signature
        // lists, and here continuationToken is ignored.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return bundle;
    }

    private static Bundle ok() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        return bundle;
    }
}
