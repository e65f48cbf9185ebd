/*
 * Installs and checks the "pfr" license file with a TrueLicense LicenseManager. The manager gets
 * its settings from licenseParam, which points back to the two other parameter objects through the
 * outer instance. install finds the directory that holds the classpath root, then installs pfr.lic
 * from that directory.
 */
package com.selnotor.license;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.prefs.Preferences;

public class VerifyPFRLicense {

	KeyStoreParam privateKeyStoreParam = new KeyStoreParam() {
		public InputStream getStream() throws IOException {
			String resourceName = "/publicCerts.store";
			// The leading slash resolves the name from the classpath root. A missing store raises
			// FileNotFoundException instead of passing null on.
			InputStream in = getClass().getResourceAsStream(resourceName);
			if (in == null) {
				throw new FileNotFoundException(resourceName);
			}
			return in;
		}

		public String getAlias() {
			return "publiccert";
		}

		public String getStorePwd() {
			return "STORE_PASSWORD";
		}

		public String getKeyPwd() {
			return null;
		}
	};

	CipherParam cipherParam = new CipherParam() {
		public String getKeyPwd() {
			return "CIPHER_PASSWORD";
		}
	};

	LicenseParam licenseParam = new LicenseParam() {
		public String getSubject() {
			return "pfr";
		}

		public Preferences getPreferences() {
			// The installed license is kept under the user preferences node for VerifyLicense's
			// package.
			return Preferences.userNodeForPackage(VerifyLicense.class);
		}

		public KeyStoreParam getKeyStoreParam() {
			return VerifyPFRLicense.this.privateKeyStoreParam;
		}

		public CipherParam getCipherParam() {
			return VerifyPFRLicense.this.cipherParam;
		}
	};

	public void install() throws Exception {
		LicenseManager lm = new LicenseManager(licenseParam);
		// If this resource is missing, u is null and the next statement throws
		// NullPointerException.
		URL u = getClass().getClassLoader().getResource(
				"com/selnotor/ketl/trans/step/commonfilereader/CommonFileReaderMeta");
		// For "jar:file:/opt/lib/pdf-filereader-1.0.jar!/com/…", dir becomes
		// "jar:file:/opt/lib/pdf-filereader-1.0.jar!/".
		String
				dir =
						u
								.toString()
								.substring(
										0,
										u
												.toString()
												.indexOf(
														"com/selnotor/ketl/trans/step/commonfilereader/CommonFileReaderMeta"));
		if (dir.startsWith("file:/")) {
			dir = dir.substring("file:/".length());
		} else if (dir.startsWith("jar:file:/")) {
			dir = dir.substring("jar:file:/".length());
		}
		// The minus one also drops the separator before the jar name, so
		// "opt/lib/pdf-filereader-1.0.jar!/" becomes "opt/lib".
		if (dir.indexOf("pdf-filereader-1.0.jar") > -1) {
			dir =
					dir.substring(0, dir.indexOf("pdf-filereader-1.0.jar") - 1);
		}
		String fileName = dir + "/pfr.lic";
		File licenseFile = new File(fileName);
		// Any failure to read or check the license propagates to the caller as an exception.
		lm.install(licenseFile);

	}

	public static void main(String[] args) {

		VerifyLicense g = new VerifyLicense();
		try {
			g.install();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
