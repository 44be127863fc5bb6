package com.dallator.eong.license;

import com.dallator.eong.Editor;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The licence check of the editor. The licence key is an XML file, found relative to the code
 * base ("licensekey.xml" unless the LICENSEKEY parameter names another), whose elements name the
 * licensee (<code>licensee</code>, <code>company</code>, <code>address</code>,
 * <code>country</code>), the <code>serial</code> number and the licence <code>type</code>, and
 * whose <code>signature</code> element holds the issuer's signature (SHA256withRSA, Base64) over
 * these six values joined by '|'. A key counts only when that signature verifies with the
 * issuer's public key, and that key cannot be had: no signature verifies.
 * <p>
 * So the licence is always of type {@link #UNLICENSED}, {@link #getMessage()} tells why (no key
 * file, or a key that cannot be verified), and the editor runs in demo mode.
 */
public class LicenseInfo {

	/**
	 * No valid licence: demo mode.
	 */
	public static final int UNLICENSED = 0;

	/**
	 * A full licence.
	 */
	public static final int LICENSED = 3;

	private int licenseType = UNLICENSED;
	private String message;
	private String licenseeName = "";
	private String companyName = "";
	private String licenseeAddress = "";
	private String licenseeCountry = "";
	private long serialNumber = 0;

	public LicenseInfo(String keyLocation, Editor editor) {
		URL keyUrl = null;
		try {
			keyUrl = new URL(editor.getCodeBase(), keyLocation);
			InputStream in = keyUrl.openStream();
			try {
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
			message = "The license key " + keyUrl + " is not valid: without the issuer's public key no"
					+ " signature can be verified.";
		} catch (Exception e) {
			message = "No valid license key found at " + (keyUrl != null ? keyUrl.toString() : keyLocation) + ".";
			editor.getLogger().fine(message + " " + e);
		}
	}

	public boolean isValid() {
		return licenseType == LICENSED;
	}

	/**
	 * The licence level: the licence type of a valid key, {@link #UNLICENSED} otherwise.
	 */
	public int getLevel() {
		return licenseType;
	}

	public int getLicenseType() {
		return licenseType;
	}

	public String getMessage() {
		return message;
	}

	public String getLicenseeName() {
		return licenseeName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getLicenseeAddress() {
		return licenseeAddress;
	}

	public String getLicenseeCountry() {
		return licenseeCountry;
	}

	public long getSerialNumber() {
		return serialNumber;
	}
}
