/*
 * Exposes one Cordova action, "encrypt", which RSA-encrypts the first string argument with the
 * public key of a certificate bundled as a raw resource. The ciphertext is Base64-encoded and
 * returned to JavaScript with a client descriptor built from the device model and Android release.
 * The key is read from resources again on every call, and any exception is sent back through the
 * callback as an error carrying its text.
 */
package com.solnenex.plugins.cryptogap;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

import net.iharder.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CryptoGap extends CordovaPlugin {
	private static final String actionEncrypt = "encrypt";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Any other action returns false without touching the callback, which Cordova treats as an
		// unrecognised action.
		if (action.equals(actionEncrypt)) {
			String value = args.getString(0);
			try {
				Cipher cipher;
				PublicKey publicKey;
				String cipherAsString;

				Context context = cordova.getActivity();
				Resources res = context.getResources();
				String packageName = context.getPackageName();

				// The public key is shipped as an X.509 certificate in res/raw/public_key
				CertificateFactory cf = CertificateFactory.getInstance("X509");
				// getIdentifier looks the resource up by name at runtime, scoped to the app's own
				// package name.
				InputStream is = res.openRawResource(res.getIdentifier("public_key", "raw", packageName));
				Certificate certificate = cf.generateCertificate(is);
				is.close();
		        publicKey = certificate.getPublicKey();

				cipher = Cipher.getInstance("RSA/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);

		        // getBytes() uses the platform default charset, and with NoPadding the input must
		        // be no longer than the key's modulus.
		        byte[] outputBytes = cipher.doFinal(value.getBytes());
				cipherAsString = Base64.encodeBytes(outputBytes);

				// Spaces become hyphens, so a "Pixel 7" on Android 13 gives
				// "Pixel-7::APPMOVIL::ANDROID-13::V2.1".
				String model = Build.MODEL.replaceAll(" ", "-");
                String os = "ANDROID-" + Build.VERSION.RELEASE;
                String client = model + "::APPMOVIL" + "::" + os + "::" + "V2.1";

				JSONObject result =  new JSONObject();
				result.put("cipher", cipherAsString);
				result.put("client", client);
				callbackContext.success(result);

		        return true;

			} catch(Exception e) {
				// The error reaches JavaScript through this result, so the false return below does
				// not also need to report it.
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));

				return false;
			}
		}

		return false;
	}
}
