package com.ralletro.shakesfidget;

import android.app.Activity;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The login screen, which alarms for an account that is not logged in open.
 */
public class sfLoginActivity extends Activity {

	/** The lower-case hex MD5 of the text. */
	public static String getMd5Digest(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
