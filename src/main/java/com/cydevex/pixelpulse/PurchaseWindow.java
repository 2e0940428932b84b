/*
 * Shows a donation screen whose three buttons each start an in-app purchase of a fixed item id,
 * and whose dismiss button closes the screen. The billing service is bound in onResume and
 * released in onPause. The ServiceConnection stores the connected interface in billingService and
 * clears it on disconnect. purchase reads that field: with a live service it looks up the item's
 * details and, when a returned product id matches, launches the store's buy flow. Without one it
 * shows a toast and swaps in a new ServiceConnection for the next resume to bind.
 */
package com.cydevex.pixelpulse;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class PurchaseWindow extends AppCompatActivity {



    /**
     * Null until onServiceConnected runs and again after a disconnect; purchase treats null as the
     * service being unavailable.
     */
    IInAppBillingService billingService;
    private ServiceConnection serviceConnection;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_window);

        // Must exist before onResume, which binds with whatever connection this field holds.
        serviceConnection = new ServiceConnection() {
            public final void onServiceDisconnected(ComponentName name) {
                billingService = null;
                return;
            }

            public final void onServiceConnected(ComponentName name, IBinder binder) {
                billingService = IInAppBillingService.Stub.asInterface(binder);
                return;
            }
        };

        findViewById(R.id.dismissMessage3).setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        // Each donate button passes its own item id, which must equal a product id returned by the
        // service for a purchase to start.
        findViewById(R.id.donate1).setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                purchase("donate1");
            }
        });
        findViewById(R.id.donate2).setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                purchase("donate2");
            }
        });
        findViewById(R.id.donate3).setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                purchase("donate3");
            }
        });


    }


    @Override
    public void onResume(){
        super.onResume();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package makes this an explicit bind intent, which the platform requires for
        // bindService since Android 5.
        intent.setPackage("com.android.vending");
        // The bind is repeated on every resume.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    @Override

    public void onPause(){
        super.onPause();
        // Unbinds only while connected; the IllegalArgumentException thrown for a connection that
        // is not registered is ignored.
        if(billingService != null) {
            try {
                unbindService(serviceConnection);
            }
            catch(IllegalArgumentException e) {
            }
            return;
        }
    }

    /**
     * Looks up the item with getSkuDetails, finds the entry whose productId matches, then gets a
     * buy intent and starts it for a result.
     */
    private void purchase(String item){

        ArrayList<String> skuList = new ArrayList<String> ();

        skuList.add(item);
        Bundle querySkus = new Bundle();
        // The request carries the ids under this key; here the list holds only the one item.
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        if(billingService != null) {
            try {
                Bundle skuDetails = billingService.getSkuDetails(3, this.getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                // 0 is the success code; any other code shows the error toast.
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        org.json.JSONObject object = new org.json.JSONObject(thisResponse);

                        String sku = object.getString("productId");
                        // Only a matching entry starts a buy flow; if none matches, nothing
                        // happens and no message is shown.
                        if(sku.equals(item)){
                            Bundle buyIntentBundle;
                            Intent intent = new Intent();
                            // The empty string is the developer payload, so no extra data goes
                            // with the purchase.
                            buyIntentBundle = this.billingService.getBuyIntent(3, this.getPackageName(), sku, "inapp", "");
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            // Request code 1001 comes back with the purchase result in
                            // onActivityResult; the empty Intent and the three zeros add no
                            // fill-in data or flags.
                            this.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, intent, 0, 0, 0);
                        }
                    }
                    } else {
                    //handle error
                    Toast.makeText(this, "Error contacting billing service", android.widget.Toast.LENGTH_SHORT).show();
                }
            }
            catch(RemoteException e) {
                // Remote, JSON and send failures are only logged, and the user sees no message.
                e.printStackTrace();
            }
            catch(org.json.JSONException e) {
                e.printStackTrace();
            }
            catch(IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
            return;
        }
        // Reached only when billingService is null.
        Toast toast = Toast.makeText(this, "In app billing service currently unavailable.  Please try again in a few minutes.", android.widget.Toast.LENGTH_LONG);
        toast.show();
        // This connection is not bound here; it replaces the field, so the next onResume binds
        // with it, and its callbacks set billingService as the one in onCreate does.
        serviceConnection = new ServiceConnection() {
            public final void onServiceDisconnected(ComponentName name) {
                billingService = null;
                return;
            }

            public final void onServiceConnected(ComponentName name, IBinder binder) {
                billingService = IInAppBillingService.Stub.asInterface(binder);
                return;
            }
        };
    }
}
