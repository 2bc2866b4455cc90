// Stand-in for the sign-in SDK's client handle (not served by any registry here): it holds nothing,
// as no server is reached.
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
