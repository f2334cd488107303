// Stand-in for the licensing library's obfuscator: it only keeps what it is given, since the licence
// stand-in stores no response to obfuscate.
package com.android.vending.licensing;

public class AESObfuscator {
	final byte[] m_nSalt;
	final String m_szPkg;
	final String m_szDevice;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		m_nSalt = salt;
		m_szPkg = applicationId;
		m_szDevice = deviceId;
	}
}
