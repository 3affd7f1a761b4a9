/*
 * Drives the BtLauncher payment screen under Robolectric against a test Braintree gateway and
 * checks what reaches the game's callback. pay calls BtLauncher.Call, checks that it started the
 * BtLauncher activity and builds that activity from the started intent; the callback appends each
 * report to results as code|result|deviceData|countryCode. The gateway is a loopback ServerSocket
 * whose port goes into a Base64 client token, and exchange serves one HTTP request from it while
 * idling the main looper. Tests that leave the SDK's configuration request open close the gateway
 * and then call awaitSdkError, so that request has failed before the test ends.
 */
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
import com.braintreepayments.api.models.BraintreeRequestCodes;
import com.braintreepayments.api.models.PayPalAccountNonce;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BtLauncherTest {

    /**
     * One entry per callback call, the four values joined with "|", so a whole run can be compared
     * through toString.
     */
    private final List<String> results = new ArrayList<>();
    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The static mainActivity is pointed at each test's fresh host activity.
        BtLauncher.mainActivity = host;
    }

    /** A client token whose configUrl is on 127.0.0.1, on a port where nothing listens. */
    public static String unreachableClientToken() throws Exception {
        // Port 0 lets the system choose a free port; the socket closes on leaving the try, so the
        // returned token names a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return clientToken(socket.getLocalPort());
        }
    }

    static String clientToken(int port) {
        String json = "{\"configUrl\":\"http://127.0.0.1:" + port + "/config\",\"authorizationFingerprint\":\"test\"}";
        // NO_WRAP keeps the encoded token on one line, with no line breaks.
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    private BtLauncher pay(String token) {
        BtLauncher.Call(host, "10.00", "USD", "Chips", token,
                (code, result, deviceData, countryCode) -> results.add(code + "|" + result + "|" + deviceData + "|" + countryCode));
        // Call must have started an activity; its intent is taken here and reused below, so
        // BtLauncher is created with what Call put into it.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(BtLauncher.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BtLauncher.class, started).setup().get();
    }

    /** Runs the main looper until the SDK's configuration fetch has failed, so none is left running. */
    private void awaitSdkError() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s: the sleep gives the SDK's background request time
        // to fail, and idle runs the callbacks it posts to the main looper.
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
        // The error is reported once, not once per failed attempt.
        assertEquals(1, results.size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelThroughTheSdkReportsCancelledAndCloses() throws Exception {
        // the gateway holds the configuration request until it closes, then the SDK reports its error
        try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BtLauncher screen = pay(clientToken(gateway.getLocalPort()));
            BraintreeFragment fragment = (BraintreeFragment) screen.getFragmentManager().findFragmentByTag(BraintreeFragment.TAG);
            // Hands the fragment a PayPal return with RESULT_CANCELED, as if the user had backed
            // out.
            fragment.onActivityResult(BraintreeRequestCodes.PAYPAL, Activity.RESULT_CANCELED, null);
            // Code 1, with "Cancelled" in all three text fields; the config request is still
            // pending, so no error has been added yet.
            assertEquals("[1|Cancelled|Cancelled|Cancelled]", results.toString());
            assertTrue(screen.isFinishing());
        }
        // Closing the gateway fails the pending request, so results ends with the cancel entry
        // followed by the error entry.
        awaitSdkError();
    }

    @Test
    public void payPalIsAskedForTheAmountInItsCurrencyAndTheNonceReachesTheGame() throws Exception {
        try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String api = "http://127.0.0.1:" + gateway.getLocalPort();
            BtLauncher screen = pay(clientToken(gateway.getLocalPort()));
            // The first request is the configuration fetch; it is answered with PayPal enabled and
            // a PayPal currency of EUR.
            exchange(gateway, "{\"clientApiUrl\":\"" + api + "\",\"environment\":\"test\",\"merchantId\":\"m\",\"paypalEnabled\":true,"
                    + "\"paypal\":{\"displayName\":\"d\",\"privacyUrl\":\"" + api + "\",\"userAgreementUrl\":\"" + api
                    + "\",\"environment\":\"offline\",\"currencyIsoCode\":\"EUR\"}}");
            // The second request is left unanswered; only its body is needed.
            String payment = exchange(gateway, null);
            // The amount and currency come from Call (10.00 USD), not from the EUR in the
            // configuration.
            assertTrue(payment, payment.contains("\"amount\":\"10.00\",\"currency_iso_code\":\"USD\""));

            screen.onPaymentMethodNonceCreated(PayPalAccountNonce.fromJson(
                    "{\"paypalAccounts\":[{\"nonce\":\"fake-paypal-nonce\",\"type\":\"PayPalAccount\",\"description\":\"PayPal\",\"details\":{}}]}"));
            // Code 0 with the nonce, device data "{}" and an empty country code.
            assertEquals("[0|fake-paypal-nonce|{}|]", results.toString());
            assertTrue(screen.isFinishing());
        }
        awaitSdkError();
    }

    /** Runs the main looper until the SDK's next request reaches the gateway, answers it with json (if any) and returns its body. */
    private static String exchange(ServerSocket gateway, String json) throws Exception {
        // A 10 ms accept timeout lets each failed accept idle the main looper, so requests the SDK
        // posts from it can go out; 500 tries give about 5 s plus idling.
        gateway.setSoTimeout(10);
        for (int i = 0; i < 500; i++) {
            try (Socket socket = gateway.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                int length = 0;
                // Headers end at the first empty line; only Content-Length is kept.
                for (String line; !(line = in.readLine()).isEmpty(); )
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                char[] body = new char[length];
                // read may return fewer chars than asked, so it loops until the body is full.
                for (int n = 0; n < length; ) n += in.read(body, n, length - n);
                if (json != null) socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + json.length() + "\r\n\r\n" + json).getBytes());
                // The socket closes when the try ends, after any answer has been written.
                return new String(body);
            } catch (SocketTimeoutException e) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        throw new AssertionError("no request reached the gateway");
    }

    @Test
    public void refusedTokenReportsAnErrorAndCloses() {
        // A string that is not a Base64 client token is refused at once, without a network
        // request.
        BtLauncher screen = pay("not a client token");
        // A single idle is enough here, with no waiting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2|ERROR|ERROR|ERROR]", results.toString());
        assertTrue(screen.isFinishing());
        // The Braintree fragment was never added, or was removed again.
        assertNull(screen.getFragmentManager().findFragmentByTag(BraintreeFragment.TAG));
    }
}
