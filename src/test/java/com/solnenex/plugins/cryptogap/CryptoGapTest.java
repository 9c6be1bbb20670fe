/*
 * Runs the CryptoGap plugin through a real Cordova PluginManager with one string argument,
 * captures the reply it sends back, and checks its status. For encryption, it also checks the JSON
 * payload against a raw RSA computation using the bundled certificate key.
 */
package com.solnenex.plugins.cryptogap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CryptoGapTest {
	/**
	 * Set by the overridden sendPluginResult. Each exec call overwrites it and returns it right
	 * after PluginManager.exec, so a reply sent later than that would be missed.
	 */
	private PluginResult result;

	private PluginResult exec(String action, String value) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigXmlParser config = new ConfigXmlParser();
		config.parse(activity);
		CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
			@Override
			public void sendPluginResult(PluginResult cr, String callbackId) {
				result = cr;
			}
		};
		// Arguments go as a one-element JSON array string, with "id" as the callback id.
		new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries())
				.exec("CryptoGap", action, "id", new JSONArray().put(value).toString());
		return result;
	}

	@Test
	public void encryptsWithCertificateKey() throws Exception {
		// With model "Pixel 8", the expected client string has the space replaced by a hyphen.
		ShadowBuild.setModel("Pixel 8");
		PluginResult r = exec("encrypt", "secret");
		assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
		JSONObject json = new JSONObject(r.getMessage());
		assertEquals("Pixel-8::APPMOVIL::ANDROID-15::V2.1", json.getString("client"));
		RSAPublicKey key = (RSAPublicKey)CertificateFactory.getInstance("X509")
				.generateCertificate(new FileInputStream("src/main/res/raw/public_key")).getPublicKey();
		// The plaintext bytes, read as an unsigned integer, are raised to the public exponent
		// modulo the modulus, so the decoded cipher must equal this value exactly.
		BigInteger expected = new BigInteger(1, "secret".getBytes()).modPow(key.getPublicExponent(), key.getModulus());
		assertEquals(expected, new BigInteger(1, Base64.getDecoder().decode(json.getString("cipher"))));
	}

	@Test
	public void valueLongerThanKeyIsAnError() {
		// The plugin must report ERROR for a 300-character value rather than throw.
		assertEquals(PluginResult.Status.ERROR.ordinal(), exec("encrypt", "x".repeat(300)).getStatus());
	}

	@Test
	public void unknownActionIsInvalid() {
		// The plugin does not handle "decrypt" and must answer INVALID_ACTION.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("decrypt", "secret").getStatus());
	}
}
