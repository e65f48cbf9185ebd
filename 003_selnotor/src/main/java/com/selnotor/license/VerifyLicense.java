/*
 * Verifies a license file with the de.schlichtherle LicenseManager. Three anonymous parameter
 * objects supply it with a public-certificate keystore read from the classpath, a cipher key
 * password, and license settings with subject "ganji" and a per-user preferences node. install
 * finds the directory holding Ganji.class, or holding the jar that contains it, and installs
 * ganji.lic from there. Every failure propagates as an exception for the caller to interpret.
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

public class VerifyLicense {
		  
	// 公钥库参数
    KeyStoreParam privateKeyStoreParam = new KeyStoreParam() {  
	      
	    public InputStream getStream() throws IOException   
	    {  
	    	String resourceName = "/publicCerts.store";
	    	// The store is read from the classpath root; if it is absent, getStream throws
	    	// FileNotFoundException.
	    	InputStream in = this.getClass().getResourceAsStream(resourceName);  
	        if (in == null)   
	            throw new FileNotFoundException(resourceName);  
	        return in;  
	    }  
	      
	    public String getAlias()   
	    {  
	        return "publiccert";  
	    }  
	      
	    public String getStorePwd()   
	    {  
	        return "STORE_PASSWORD_PLACEHOLDER";  
	    }  
	      
	    public String getKeyPwd()   
	    {  
	        return null;  
	    }  
	};  
	
	// 密钥密码
    CipherParam cipherParam = new CipherParam()  
    {  
        public String getKeyPwd()  
        {  
            return "CIPHER_PASSWORD_PLACEHOLDER";  
        }  
    };  
	
	// 证书参数
    LicenseParam licenseParam = new LicenseParam()  
    {  
        public String getSubject()  
        {  
            return "ganji";  
        }  
      
        public Preferences getPreferences()  
        {  
            // The Preferences node tied to this class's package is handed to the license manager.
            return Preferences.userNodeForPackage(VerifyLicense.class);  
        }  
      
        public KeyStoreParam getKeyStoreParam()  
        {  
            return privateKeyStoreParam;  
        }  
      
        public CipherParam getCipherParam()  
        {  
            return cipherParam;  
        }  
    };  

    /**
     * 安装证书
     * @throws Exception 当证书不合法或者过期后抛出异常
     */
    public void install() throws Exception {
		LicenseManager licenseManage = new LicenseManager(licenseParam);
		
		String compareClass = "com/selnotor/di/trans/steps/ganji/Ganji.class";
		
		// If Ganji.class cannot be found, location is null and the next line throws, so callers
		// see a general error.
		URL location = this.getClass().getClassLoader().getResource(compareClass);
		String path = location.toString();		
		// Keeps only the prefix before the class path, e.g.
		// "jar:file:/C:/kettle/plugins/kettle-ganji.jar!/".
		path = path.substring(0, path.indexOf(compareClass));
		
		// Strips the 6-character "file:/" or the 10-character "jar:file:/" scheme, giving
		// "C:/kettle/plugins/kettle-ganji.jar!/".
		if (path.startsWith("file:/")) path = path.substring(6);
		else if (path.startsWith("jar:file:/")) {
			path = path.substring(10);
		}
		
		if (path.indexOf("kettle-ganji.jar") > -1) {
			// Cuts at the jar name, minus one character to drop the separator, leaving
			// "C:/kettle/plugins".
			path = path.substring(0, path.indexOf("kettle-ganji.jar") - 1);
		}
		
		// The license is expected beside the jar or class folder, e.g.
		// "C:/kettle/plugins/ganji.lic".
		path += "/ganji.lic";
		
		File licenseKey = new File(path);
		
		licenseManage.install(licenseKey);
	}

    /**
     * 测试
     */
	public static void main(String[] args) {
		// Runs install once and prints any exception's stack trace.
		VerifyLicense verifyLicense = new VerifyLicense();
		try {
			verifyLicense.install();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
