// Stand-in for the licensing library's checker and the licence server behind it: there is no server to
// ask here, so every check is refused (dontAllow). There is no key and no way past it.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public void onDestroy() {
	}
}
