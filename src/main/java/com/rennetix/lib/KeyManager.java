/*
 * prepareForHandShake makes a fresh RSA pair and clears any main key. decryptHandShakeResponse
 * then unwraps the server's main key with the stored private key and saves it along with the
 * device id. Later requests and answers pass through DES3ede with that main key. Every value lives
 * in one private SharedPreferences file, written with apply.
 */
package com.rennetix.lib;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * The SDK's keys: an RSA pair made for the handshake, the 3DES main key the server sends back wrapped in
 * it (answer field DES3Key, with the deviceId), the card ranges and the last answer, kept in private prefs.
 */
public class KeyManager {

	private final SharedPreferences store;

	public KeyManager(Context context) {
		store = context.getSharedPreferences("com.rennetix.keys", Context.MODE_PRIVATE);
	}

	public void prepareForHandShake() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			KeyPair pair = generator.generateKeyPair();
			RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
			// Modulus and exponent are stored as lower-case hex (exponent 65537 is 10001) and the
			// private key as one-line Base64 PKCS#8. Removing mainKey makes isMainKeyAvailable
			// false until a new answer is unwrapped.
			store.edit().putString("modulus", publicKey.getModulus().toString(16))
					.putString("exponent", publicKey.getPublicExponent().toString(16))
					.putString("private", Base64.encodeToString(pair.getPrivate().getEncoded(), false))
					.remove("mainKey").apply();
		} catch (Exception e) {
			// On failure nothing is written, so the previous pair and main key stay.
			TRACE.i("prepareForHandShake: " + e);
		}
	}

	public String getEncryptedPublicKey() {
		return store.getString("modulus", "");
	}

	public String getEncryptedExponent() {
		return store.getString("exponent", "");
	}

	public JSONObject decryptHandShakeResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("DES3Key")) {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
						android.util.Base64.decode(store.getString("private", ""), android.util.Base64.DEFAULT))));
				byte[] mainKey = rsa.doFinal(android.util.Base64.decode(json.getString("DES3Key"), android.util.Base64.DEFAULT));
				// Upper-case hex with two digits per byte, so a 16-byte key uses %032X and keeps
				// its leading zero bytes.
				store.edit().putString("mainKey", String.format("%0" + mainKey.length * 2 + "X", new BigInteger(1, mainKey)))
						.apply();
				// Removed so the wrapped key does not travel on in the returned JSON.
				json.remove("DES3Key");
			}
			if (json.has("deviceId")) {
				insertDeviceId(json.getString("deviceId"));
			}
			return json;
		} catch (Exception e) {
			// Bad JSON, no stored private key or a failed unwrap all return null, and deviceId is
			// then not saved.
			TRACE.i("decryptHandShakeResponse: " + e);
			return null;
		}
	}

	public boolean isMainKeyAvailable() {
		return store.contains("mainKey");
	}

	public String getEncryptedMainKey() {
		return store.getString("mainKey", "");
	}

	public String encryptRequest(String request) {
		return DES3ede.ED(getEncryptedMainKey(), request);
	}

	public JSONObject decryptResponse(String response) {
		try {
			// Any decryption or parsing error gives null, which ConnectionManager replaces with a
			// message.
			return new JSONObject(DES3ede.DD(getEncryptedMainKey(), response));
		} catch (Exception e) {
			TRACE.i("decryptResponse: " + e);
			return null;
		}
	}

	public String encryptImage(byte[] image, SecretKey key) {
		try {
			// Single DES in ECB mode with PKCS5 padding; the result is one-line Base64, or empty
			// on any error.
			Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
			des.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeToString(des.doFinal(image), false);
		} catch (Exception e) {
			TRACE.i("encryptImage: " + e);
			return "";
		}
	}

	public void insertPinSHA1(String pin) {
		try {
			// String.valueOf turns a null pin into the text "null", which is then hashed; the
			// digest is stored as 40 lower-case hex digits.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(pin).getBytes("UTF-8"));
			store.edit().putString("pinSHA1", String.format("%040x", new BigInteger(1, digest))).apply();
		} catch (Exception e) {
			TRACE.i("insertPinSHA1: " + e);
		}
	}

	public void insertBins(String bins) {
		store.edit().putString("bins", bins).apply();
	}

	public String getBins() {
		// Null until insertBins has run.
		return store.getString("bins", null);
	}

	public void insertResponseJsonString(String json) {
		store.edit().putString("response", json).apply();
	}

	public String getDeviceId() {
		return store.getString("deviceId", "");
	}

	public void insertDeviceId(String deviceId) {
		store.edit().putString("deviceId", deviceId).apply();
	}
}
