// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads, pre-20.0 API), which is not
// available here. There is no ad network: a request built here is never sent anywhere.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {
		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
