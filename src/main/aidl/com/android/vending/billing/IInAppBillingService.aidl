package com.android.vending.billing;

import android.os.Bundle;

/**
 * The app's interface to the Play Store's in-app billing service (API version 3).
 * Each call answers a Bundle whose RESPONSE_CODE is 0 on success.
 */
interface IInAppBillingService {
    /** Details of the products named in skusBundle's ITEM_ID_LIST, as JSON strings in DETAILS_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** BUY_INTENT: a PendingIntent that starts the store's purchase flow for sku. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /** The products the user owns, in INAPP_PURCHASE_ITEM_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
}
