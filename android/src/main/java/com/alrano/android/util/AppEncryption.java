/*
 * Encrypts request text for the "ref" field with the same AES that the module cache uses for its
 * files.
 */
package com.alrano.android.util;

import android.util.Base64;

import com.alrano.android.module.AppModuleCache;

import java.nio.charset.Charset;

public class AppEncryption {

	/**
	 * The "ref" form field: the text's UTF-8 bytes through the SDK's AES, in Base64.
	 */
	public static String encrypt(String text) {
		byte[] data = AppModuleCache.encryptDataWithKey(text.getBytes(Charset.forName("UTF-8")));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

}
