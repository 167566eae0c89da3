/*
 * Byte-level helpers for a toy's memory image. convert splits the image from page 8 onward into a
 * list of 4-byte pages indexed by absolute page number. updateChecksum and verifyChecksums keep a
 * one-byte sum at the end of each 16-byte block. crypt runs AES/CBC with a key and IV cut from
 * HMAC-SHA256 of the tag uid under per-product key strings. Page lists from convert are new
 * arrays, so edits must be copied back into a flat image before encrypting, as Toy does.
 */
package jp.co.welvolio.vb_nfc;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * ユーティリティ
 * メモリはページ0x08～0xDF（1ページ4バイト、16バイト1ブロック）。各ブロックの16バイト目はチェックサム。
 */
public class Util {

	private static final String mtag = "Util";
	private static final int firstPage = 8;

	public enum DataType { MEMORY_MAP_DATA }

	//メモリマップ（ページ番号順のリスト、0～7ページは空）
	public static Object convert(DataType type, byte[] mem){
		List<byte[]> map = new ArrayList<>();
		// Eight empty pages pad the front so that map.get(n) is page n; mem[0..3] lands at index
		// 8.
		for (int i = 0; i < firstPage; i++) map.add(new byte[4]);
		// A trailing remainder shorter than 4 bytes is dropped; an 864-byte image gives 8 + 216 =
		// 224 entries, up to page 0xDF.
		for (int i = 0; i + 4 <= mem.length; i += 4) {
			byte[] page = new byte[4];
			System.arraycopy(mem, i, page, 0, 4);
			map.add(page);
		}
		return map;
	}

	//pageから始まるブロックのチェックサムを再計算
	public static void updateChecksum(int page, List<byte[]> map){
		int sum = 0;
		// Byte i of the block sits in page page+i/4 at offset i%4, so i = 14 is page+3, offset 2.
		// page must start a block (8, 12, …) for the result to match verifyChecksums.
		for (int i = 0; i < 15; i++) sum += Byte.toUnsignedInt(map.get(page + i / 4)[i % 4]);
		// Only the low 8 bits are kept: a sum of 300 stores 44.
		map.get(page + 3)[3] = (byte) sum;
	}

	//全ブロックのチェックサム確認
	public static boolean verifyChecksums(byte[] mem, int prodNo){
		// Blocks start at offset 0 of mem; a trailing partial block is not checked, and an empty
		// array passes.
		for (int k = 0; k + 16 <= mem.length; k += 16) {
			int sum = 0;
			for (int i = 0; i < 15; i++) sum += Byte.toUnsignedInt(mem[k + i]);
			// The comparison is between bytes, so the sum counts modulo 256, as updateChecksum
			// stores it.
			if ((byte) sum != mem[k + 15]) return false;
		}
		return true;
	}

	//製品ごとのキー {encryptKey, hashKey}
	public static String[] getKeys(int prodNo){
		switch (prodNo) {
			case 2: return new String[]{ "vb-nfc-digimon-encrypt", "vb-nfc-digimon-hash" };
			case 3: return new String[]{ "vb-nfc-characters-encrypt", "vb-nfc-characters-hash" };
			case 4: return new String[]{ "vb-nfc-vbbe-encrypt", "vb-nfc-vbbe-hash" };
			// Any other product gets a pair of nulls.
			default: return new String[]{ null, null };
		}
	}

	//能力・訓練・バージョン項目を持つ製品（VBBE）
	public static boolean isVBBE(int prodNo){
		return prodNo == MainActivity.ToyType.VBBE.value;
	}

	//HMACの前半と後半のXOR（reverseで逆順）
	public static byte[] mergeHalves(byte[] hmac, boolean reverse){
		byte[] merged = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Byte i is XORed with byte i+16, so hmac needs at least 32 bytes; with reverse the
			// result for i is stored at 15 − i.
			merged[reverse ? 15 - i : i] = (byte) (hmac[i] ^ hmac[i + 16]);
		}
		return merged;
	}

	//AES/CBC（mode 1:暗号化 2:復号）
	public static byte[] crypt(int mode, byte[] uid, byte[] data, String encryptKey, String hashKey, int prodNo)
			throws GeneralSecurityException {
		// Without padding, data must be a multiple of 16 bytes; the 864-byte image is 54 blocks.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		// The key is the first 16 bytes of HMAC(encryptKey, uid) and the IV the first 16 of
		// HMAC(hashKey, uid), so each uid gets its own key and IV. mode is Cipher.ENCRYPT_MODE (1)
		// or DECRYPT_MODE (2).
		cipher.init(mode, new SecretKeySpec(hmac(encryptKey, uid), 0, 16, "AES"),
				new IvParameterSpec(hmac(hashKey, uid), 0, 16));
		return cipher.doFinal(data);
	}

	//復号
	public static byte[] decrypt(byte[] uid, byte[] data, int prodNo) throws GeneralSecurityException {
		String[] keys = getKeys(prodNo);
		return crypt(Cipher.DECRYPT_MODE, uid, data, keys[0], keys[1], prodNo);
	}

	//デバイス一致チェック
	public static boolean isDeviceMatch(int targetProductID, int targetDeviceID, int prodNo, int devNo){
		return targetProductID == prodNo;
	}

	//16進文字列
	public static String toHex(byte[] bytes){
		StringBuilder sb = new StringBuilder();
		// Two upper-case digits per byte: {4, -1} gives "04FF".
		for (byte b : bytes) sb.append(String.format("%02X", b));
		return sb.toString();
	}

	//デバッグ出力
	public static void logDebug(byte[] bytes, int offset){
		Log.d(mtag, dump(bytes, offset));
	}

	public static void logVerbose(byte[] bytes, int offset){
		Log.v(mtag, dump(bytes, offset));
	}

	private static String dump(byte[] bytes, int offset){
		// offset may range from 0 to bytes.length; a larger one makes copyOfRange throw.
		return bytes == null ? "null" : toHex(Arrays.copyOfRange(bytes, offset, bytes.length));
	}

	private static byte[] hmac(String key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		// The key string becomes bytes in the platform default charset.
		mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
		return mac.doFinal(data);
	}
}
