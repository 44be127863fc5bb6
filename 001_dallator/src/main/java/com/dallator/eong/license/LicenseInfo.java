package com.dallator.eong.license;

import com.dallator.eong.Editor;
import com.dallator.util.url.URLToolkit;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The licence check of the editor. The licence key is an XML file, found relative to the code
 * base ("licensekey.xml" unless the LICENSEKEY parameter names another), whose elements name the
 * licensee (<code>licensee</code>, <code>company</code>, <code>address</code>,
 * <code>country</code>), the <code>serial</code> number and the licence <code>type</code>, and
 * whose <code>signature</code> element holds the issuer's signature (SHA256withRSA, Base64) over
 * these six values joined by '|'. A key counts only when that signature verifies with the
 * issuer's public key, which ships beside this class as <code>license.der</code>.
 * <p>
 * Without a key file, with a key whose signature does not verify, or without the issuer's public
 * key, the licence is of type {@link #UNLICENSED}, {@link #getMessage()} tells why, and the editor
 * runs in demo mode.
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

	private static final String PUBLIC_KEY = "license.der";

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
			Document key;
			InputStream in = keyUrl.openStream();
			try {
				key = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
			String[] values = { value(key, "licensee"), value(key, "company"), value(key, "address"),
					value(key, "country"), value(key, "serial"), value(key, "type") };
			if (!verify(String.join("|", values), value(key, "signature"))) {
				message = "The license key " + keyUrl + " is not valid.";
				return;
			}
			licenseeName = values[0];
			companyName = values[1];
			licenseeAddress = values[2];
			licenseeCountry = values[3];
			serialNumber = Long.parseLong(values[4]);
			licenseType = Integer.parseInt(values[5]);
			message = "Licensed to " + licenseeName + ".";
		} catch (Exception e) {
			message = "No valid license key found at " + (keyUrl != null ? keyUrl.toString() : keyLocation) + ".";
			editor.getLogger().fine(message + " " + e);
		}
	}

	private static String value(Document key, String name) {
		NodeList elements = key.getElementsByTagName(name);
		return elements.getLength() > 0 ? elements.item(0).getTextContent().trim() : "";
	}

	/**
	 * Checks the issuer's signature over the key's values. Fails when the issuer's public key is
	 * not at hand.
	 */
	private static boolean verify(String data, String signature) throws Exception {
		URL publicKeyUrl = URLToolkit.getResource(LicenseInfo.class, PUBLIC_KEY);
		if (publicKeyUrl == null || signature.length() == 0) {
			return false;
		}
		InputStream in = publicKeyUrl.openStream();
		PublicKey publicKey;
		try {
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
		} finally {
			in.close();
		}
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(publicKey);
		verifier.update(data.getBytes(StandardCharsets.UTF_8));
		return verifier.verify(Base64.getDecoder().decode(signature));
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
