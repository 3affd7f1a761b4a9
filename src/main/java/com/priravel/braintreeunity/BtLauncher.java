/*
 * Runs a one-time PayPal payment through Braintree inside its own activity and reports the outcome
 * to a callback supplied by the caller. Call stores the amount, currency, description and
 * authorization token on the static instance, keeps the callback, and starts this activity.
 * onCreate then builds the Braintree fragment, submits the payment request and starts device-data
 * collection. Braintree answers through the three listener methods, and each of them posts the
 * callback on mainActivity's UI thread and finishes the activity, so mainActivity must be set
 * before any outcome arrives.
 */
package com.priravel.braintreeunity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalLineItem;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;

public class BtLauncher extends AppCompatActivity implements
        PaymentMethodNonceCreatedListener,
        BraintreeCancelListener,
        BraintreeErrorListener {

    /**
     * Shared holder for the request parameters and device data. Call writes to this object, and
     * the launched activity reads its token, amount and other values from here rather than from
     * its own fields.
     */
    private static BtLauncher instance = new BtLauncher();

    /**
     * Outcome codes: 0 comes with the nonce, device data and country code; 1 has "Cancelled" in
     * every string; 2 has "ERROR" in every string.
     */
    public interface PaypalCallback {
        void onStartLoading(int code,String result,String deviceData,String countryCode) ;
    }

    private static final int REQUEST_CODE = 1234;
    private BraintreeFragment mBraintreeFragment;
    private String deviceData;

    public static Activity mainActivity;

    /**
     * Static and replaced on every Call, so a second Call before the first flow ends redirects the
     * first flow's outcome to the newer callback.
     */
    private static PaypalCallback paymentCallback = null;
    private String amount;
    private String countryCode;
    private String currencyCode;
    private String description;
    private String token;

    private String sandboxToken="YOUR_SANDBOX_TOKENIZATION_KEY";

    public static Context cnt;


    public static BtLauncher getInstance() {
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);

        setContentView(R.layout.layout);

        OpenBrainTree();


    }

    /**
     * Only records the parameters and launches the activity; the payment itself starts later, when
     * onCreate runs OpenBrainTree.
     */
    public static void Call( Activity _mainActivity, String amount, String currencyCode, String description, String token, PaypalCallback callback) {
        instance.amount = amount;
        instance.currencyCode=currencyCode;
        instance.description=description;
        instance.token = token;

        paymentCallback = callback;

        cnt = _mainActivity.getApplicationContext();
        Intent intent = new Intent(_mainActivity,BtLauncher.class);
        _mainActivity.startActivity(intent);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }



    public void OpenBrainTree() {

        try {
            // On a rejected authorization string the fragment stays null and the error is reported
            // as code 2 through onError, which finishes the activity. The null check below then
            // skips the request.
            mBraintreeFragment = BraintreeFragment.newInstance(this, instance.token);
        } catch (InvalidArgumentException e) {
            // There was an issue with the authorization string.
            e.printStackTrace();
            onError(e);
        }

        if ( mBraintreeFragment != null ) {

            // Request a one-time PayPal payment for the stored amount
            PayPalRequest request = new PayPalRequest(instance.amount)
                    .currencyCode(instance.currencyCode);

            // A single line item of kind "debit" with quantity "1" and a unit amount equal to the
            // whole amount, so the item total matches the request; an amount of "9.99" gives one
            // item of 9.99.
            PayPalLineItem payPalLineItem = new PayPalLineItem("debit", instance.description, "1", instance.amount);
            ArrayList<PayPalLineItem> items = new ArrayList<PayPalLineItem>();
            items.add(payPalLineItem);
            request.lineItems(items);

            // Starts the PayPal flow; its result comes back to this activity's listener methods,
            // which is why the activity implements them.
            PayPal.requestOneTimePayment(mBraintreeFragment, request);

            // Device data arrives asynchronously. onPaymentMethodNonceCreated passes whatever
            // deviceData holds at that moment, which is null if this response has not come yet.
            DataCollector.collectDeviceData(mBraintreeFragment, new BraintreeResponseListener<String>() {
                @Override
                public void onResponse(String s) {
                    instance.deviceData=s;
                }
            });
        }


    }



    /************************************************************
     ************************************************************
     *********************  CALLBACK'S **************************
     ************************************************************
     ************************************************************/


    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        final String nonce = paymentMethodNonce.getNonce();

        if (paymentMethodNonce instanceof PayPalAccountNonce) {
            PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;

            // Access additional information
            payPalAccountNonce.getEmail();
            payPalAccountNonce.getFirstName();
            payPalAccountNonce.getLastName();
            payPalAccountNonce.getPhone();
            payPalAccountNonce.getBillingAddress();
            payPalAccountNonce.getShippingAddress();
        }
        // An unset country code is sent to the callback as an empty string rather than null.
        if (instance.countryCode==null) {
            instance.countryCode="";
        }

        // The callback runs on the host activity's UI thread, not on this activity's.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                paymentCallback.onStartLoading(0,nonce,instance.deviceData,instance.countryCode);
            }
        });


        // Closing this activity returns the user to the caller; onCancel and onError end the same
        // way after posting their codes.
        this.finish();

    }



    @Override
    public void onCancel(int requestCode) {

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                paymentCallback.onStartLoading(1,"Cancelled","Cancelled","Cancelled");
            }
        });

        this.finish();

    }

    @Override
    public void onError(Exception error) {

        if (error instanceof ErrorWithResponse) {
            ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
            BraintreeError cardErrors = errorWithResponse.errorFor("creditCard");
            if (cardErrors != null) {
                // There is an issue with the credit card.
                cardErrors.errorFor("expirationMonth");
            }
        }


        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                paymentCallback.onStartLoading(2,"ERROR","ERROR","ERROR");
            }
        });


        this.finish();

    }


}
