/*
 * Provides DES encryption and decryption of text carried as Base64, plus a byte-masking routine
 * that XORs a string's code-page bytes with a key chosen by the detected interface version. The
 * constructor derives the DES key and initializes two static ciphers. The static encrypt and
 * decrypt methods use those ciphers, so an instance must be constructed before either is called.
 * Every method catches its own exceptions and returns null, or a partly processed result, instead
 * of throwing.
 */
package com.lanvovik.apa.internal;

import com.lanvovik.apa.ApaPlugin;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import java.util.Base64;

public class ApaEncryptDecrypt {

	/**
	 * Supplies the version strings that hideString compares to choose its branch.
	 */
	VersionCompatibility compat = new VersionCompatibility();

	/**
	 * Static, so every instance shares both ciphers and each new instance re-initializes them with
	 * the same derived key.
	 */
	private static Cipher encryptionCipher;
	private static Cipher decryptionCipher;

	public ApaEncryptDecrypt() {

		SecretKeyFactory keyFactory = null;
		try {
			String encryptionKey = "";

			StringBuilder tempVal = new StringBuilder(encryptionKey);
			encryptionKey = tempVal.reverse().toString();

			byte[] bEncryptionKey = encryptionKey.getBytes();

			// XOR with 64 flips bit 6 of each byte of the reversed key text before it becomes the
			// DES key material.
			for (int i = 0; i < bEncryptionKey.length; i++) {
				bEncryptionKey[i] = (byte) (bEncryptionKey[i] ^ 64);
			}

			DESKeySpec keySpec = new DESKeySpec(bEncryptionKey);
			keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);
			encryptionCipher = Cipher.getInstance("DES");
			decryptionCipher = Cipher.getInstance("DES");
			encryptionCipher.init(Cipher.ENCRYPT_MODE, key);
			decryptionCipher.init(Cipher.DECRYPT_MODE, key);
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	public static String apaEncrypt(String plainText) {
		String encodedString = null;
		try {
			// Text is encoded as UTF-8 before encryption, and apaDecrypt decodes with UTF-8 too,
			// so non-ASCII characters survive the round trip.
			byte[] utf8PlainText = plainText.getBytes("UTF8");
			byte[] encryptedString = encryptionCipher.doFinal(utf8PlainText);
			encodedString = Base64.getEncoder().encodeToString(encryptedString);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return encodedString;
	}

	public static String apaDecrypt(String encryptedText) {
		String decryptedString = null;
		try {
			// The MIME decoder ignores line separators and other characters outside the Base64
			// alphabet, so wrapped input still decodes.
			byte[] decodedText = Base64.getMimeDecoder()
					.decode(encryptedText);
			byte[] decryptedText = decryptionCipher.doFinal(decodedText);
			decryptedString = new String(decryptedText, "UTF8");
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return decryptedString;
	}

	/**
	 * method: hideString hides a string via the EBCIDIC codePage value & a
	 * static key value
	 */
	public byte[] hideString(String inputString) {
		// The code page comes from the plugin preferences, so the same input can give different
		// bytes when that setting changes.
		String ebcidicCodePage = ApaPlugin.getDefault().getPreferenceStore().getString("codePage");
		byte[] buf = null;
		byte[] key = {};
		String keyString = null;
		int keyStringLength = 8;
		int j = 0;

		/*Check the zOS_dlgui version and perform the operation on inputString accordingly*/
		compat.setZosDlgGui();

		try {
			
			// compareToIgnoreCase compares the version strings character by character, not number
			// by number.
			if(compat.zOS_dlgui.compareToIgnoreCase(compat.guiVersion_11_1_0_2) <= 0){
				keyString = "";
				key = null;
				buf = inputString.toUpperCase().getBytes(ebcidicCodePage);
				key = keyString.getBytes(ebcidicCodePage);
			}
			
			if(compat.zOS_dlgui.compareToIgnoreCase(compat.guiVersion_11_1_0_3) == 0){
				buf = inputString.getBytes(ebcidicCodePage);
			}
				
			if(compat.zOS_dlgui.compareToIgnoreCase(compat.guiVersion_11_1_0_3) > 0){
				keyString = "";
				keyStringLength = keyString.length();
				key = null;
				buf = inputString.getBytes(ebcidicCodePage);
				key = keyString.getBytes(ebcidicCodePage);
			}			

			// j cycles through 0 to keyStringLength-1, so byte i is XORed with key[i mod
			// keyStringLength]. For example, with length 8, byte 9 uses key[1].
			for (int i = 0; i < buf.length; i++) {
				buf[i] ^= key[j];
				if (j >= keyStringLength - 1) {
					j = 0;
				} else {
					j++;
				}
			}

		} catch (Exception e) {
		}
		return buf;
	}
}
