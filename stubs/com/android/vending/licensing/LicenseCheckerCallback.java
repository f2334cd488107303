// Stand-in for the licensing library's callback interface (no registry serves the library): only the members the game calls.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	public void allow();
	public void dontAllow();
	public void applicationError(ApplicationErrorCode errorCode);

	public enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
	}
}
