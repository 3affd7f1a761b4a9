// Stand-in for Google Play services' Api, which is not served: only the nested type
// that the Braintree SDK's classes name, so that the JVM can load them. Tests only.
package com.google.android.gms.common.api;

public final class Api {
    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }
}
