package com.priravel.braintreeunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.models.PayPalAccountNonce;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BtLauncherTest {

    private final List<String> results = new ArrayList<>();
    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        BtLauncher.mainActivity = host;
    }

    /** A client token whose configUrl is on 127.0.0.1, on a port where nothing listens. */
    public static String unreachableClientToken() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return clientToken(socket.getLocalPort());
        }
    }

    static String clientToken(int port) {
        String json = "{\"configUrl\":\"http://127.0.0.1:" + port + "/config\",\"authorizationFingerprint\":\"test\"}";
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    private BtLauncher pay(String token) {
        BtLauncher.Call(host, "10.00", "USD", "Chips", token,
                (i, result, deviceData, countryCode) -> results.add(i + "|" + result + "|" + deviceData + "|" + countryCode));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(BtLauncher.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BtLauncher.class, started).setup().get();
    }

    /** Runs the main looper until the SDK's configuration fetch has failed, so none is left running. */
    private void awaitSdkError() throws InterruptedException {
        for (int i = 0; i < 500 && !results.contains("2|ERROR|ERROR|ERROR"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(results.toString(), results.contains("2|ERROR|ERROR|ERROR"));
    }

    @Test
    public void unreachableGatewayReportsTheSdkErrorAndCloses() throws Exception {
        BtLauncher screen = pay(unreachableClientToken());
        awaitSdkError();
        assertEquals(1, results.size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelThroughTheSdkReportsCancelledAndCloses() throws Exception {
        // the gateway holds the configuration request until it closes, then the SDK reports its error
        try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BtLauncher screen = pay(clientToken(gateway.getLocalPort()));
            BraintreeFragment fragment = (BraintreeFragment) screen.getFragmentManager().findFragmentByTag(BraintreeFragment.TAG);
            fragment.onActivityResult(13591, Activity.RESULT_CANCELED, null);
            assertEquals("[1|Cancelled|Cancelled|Cancelled]", results.toString());
            assertTrue(screen.isFinishing());
        }
        awaitSdkError();
    }

    @Test
    public void payPalNonceReachesTheGameAndCloses() throws Exception {
        try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BtLauncher screen = pay(clientToken(gateway.getLocalPort()));
            screen.onPaymentMethodNonceCreated(PayPalAccountNonce.fromJson(
                    "{\"paypalAccounts\":[{\"nonce\":\"fake-paypal-nonce\",\"type\":\"PayPalAccount\",\"description\":\"PayPal\",\"details\":{}}]}"));
            assertEquals("[0|fake-paypal-nonce|null|]", results.toString());
            assertTrue(screen.isFinishing());
        }
        awaitSdkError();
    }

    @Test
    public void refusedTokenNeitherCrashesNorCallsBack() {
        BtLauncher screen = pay("not a client token");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertNull(screen.getFragmentManager().findFragmentByTag(BraintreeFragment.TAG));
    }
}
