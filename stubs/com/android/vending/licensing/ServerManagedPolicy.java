// Stand-in for the licensing library's policy: with the stand-in licence server, which always refuses,
// the policy never grants access.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}

	public boolean allowAccessEx() {
		return false;
	}
}
