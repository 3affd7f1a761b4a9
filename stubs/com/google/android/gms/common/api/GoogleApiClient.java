// Stand-in for Google Play services' GoogleApiClient, which is not served: only the nested
// types that the Braintree SDK's classes name, so that the JVM can load them. Tests only.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener {
    }
}
