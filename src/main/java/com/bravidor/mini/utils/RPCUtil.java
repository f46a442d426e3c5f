/*
 * AES helpers sharing one fixed key: encrypt turns a plain message into cipher bytes, and decrypt
 * buffers a whole response stream before turning it back.
 */
package com.bravidor.mini.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Body cipher of the vendor RPC: the request message after the plain header, and the whole
 * answer, are AES with the client's fixed key.
 */
public class RPCUtil {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final byte[] KEY = "bravidor-mini-qb".getBytes();

	/**
	 * Builds a fresh Cipher on each call, so no Cipher object is shared between calls or threads.
	 * Security exceptions, such as bad padding on a corrupt answer, come out as IOException, so
	 * callers handle a single exception type.
	 */
	private static byte[] run(int mode, byte[] data) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static byte[] encrypt(byte[] plain) throws IOException {
		return run(Cipher.ENCRYPT_MODE, plain);
	}

	/**
	 * Reads the stream to its end and decrypts all of it.
	 */
	public static byte[] decrypt(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.pump(in, out);
		return run(Cipher.DECRYPT_MODE, out.toByteArray());
	}
}
