/*
 * Stand-in for the toy (a device, not rebuilt): an NFC-A tag with pages 0x00..0xDF (header = pages 4..7), a 4-byte
 * password and a 7-byte uid. Commands: 30 pp reads pages pp..pp+3; A2 pp b0..b3 writes page pp and answers 0A;
 * 1B p0..p3 answers a 2-byte PACK for the right password, else NAK 00. Pages 8 and above answer NAK 00 until a
 * password auth succeeded on this contact; anything else fails the transceive. Each contact() hands out a new Tag.
 * It is provisioned as the maker would: a character whose blocks hold their checksums, encrypted for its uid with the
 * plug-in's own cipher, and the password that MainActivity derives for that uid.
 */
package toy;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

import jp.co.welvolio.vb_nfc.MainActivity;
import jp.co.welvolio.vb_nfc.Util;

public class Toy implements InvocationHandler {

	private static final byte[] NAK = { 0x00 };

	public final byte[] uid;
	public final byte[] plain = new byte[864];   //the character it was provisioned with
	public final byte[][] pages = new byte[0xE0][4];
	public byte[] password;
	private boolean authed;

	/* prodNo 2, 3 or 4; status 1 and operation status 1 (ready to be read) */
	public Toy(byte[] uid, int prodNo, int dim) throws Exception {
		this.uid = uid;
		Random random = new Random(Arrays.hashCode(uid));
		byte[] header = { 0x42, 0x41, 0x4E, 0x54, 0, (byte) prodNo, 0, 1, 1, 1, 1, 0, 1, 0, 0, 0 };
		if (prodNo == 4) {
			header[10] = (byte) (dim >> 8);
			header[11] = (byte) dim;
		} else {
			header[9] = (byte) dim;
		}
		for (int i = 13; i < 16; i++) header[i] = (byte) random.nextInt();
		random.nextBytes(plain);
		List<byte[]> map = (List<byte[]>) Util.convert(Util.DataType.MEMORY_MAP_DATA, plain);
		map.get(26)[2] = (byte) (dim >> 8);
		map.get(26)[3] = (byte) dim;
		for (int page = 8; page < 0xE0; page += 4) Util.updateChecksum(page, map);
		for (int page = 8; page < 0xE0; page++) System.arraycopy(map.get(page), 0, plain, (page - 8) * 4, 4);

		String[] keys = Util.getKeys(prodNo);
		byte[] mem = Util.crypt(Cipher.ENCRYPT_MODE, uid, plain, keys[0], keys[1], prodNo);
		for (int i = 0; i < 16; i++) pages[4 + i / 4][i % 4] = header[i];
		for (int i = 0; i < mem.length; i++) pages[8 + i / 4][i % 4] = mem[i];
		Method createPass = MainActivity.class.getDeclaredMethod("createPass", byte[].class, int.class);
		createPass.setAccessible(true);
		password = (byte[]) createPass.invoke(new MainActivity(), uid, prodNo);
	}

	/* The tag of one contact with the phone */
	public Tag contact(){
		authed = false;
		Bundle extras = new Bundle();
		extras.putShort("sak", (short) 0);
		extras.putByteArray("atqa", new byte[]{ 0x44, 0x00 });
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[]{ INfcTag.class }, this);
		Tag tag = new Tag(uid, new int[]{ TagTechnology.NFC_A }, new Bundle[]{ extras }, 1, 1L, service);
		tag.setConnectedTechnology(TagTechnology.NFC_A);
		return tag;
	}

	/* Pages 8..0xDF as stored (encrypted) */
	public byte[] memory(){
		byte[] mem = new byte[864];
		for (int i = 0; i < mem.length; i++) mem[i] = pages[8 + i / 4][i % 4];
		return mem;
	}

	private byte[] answer(byte[] cmd){
		if (cmd[0] == 0x1B && cmd.length == 5) {
			authed = Arrays.equals(Arrays.copyOfRange(cmd, 1, 5), password);
			return authed ? new byte[]{ 0x00, 0x00 } : NAK;
		}
		int page = cmd.length > 1 ? Byte.toUnsignedInt(cmd[1]) : 0xFF;
		boolean read = cmd[0] == 0x30 && cmd.length == 2 && page <= 0xDC;
		boolean write = cmd[0] == (byte) 0xA2 && cmd.length == 6 && page < 0xE0;
		if (!read && !write) return null;
		if (page >= 8 && !authed) return NAK;
		if (write) {
			System.arraycopy(cmd, 2, pages[page], 0, 4);
			return new byte[]{ 0x0A };
		}
		byte[] res = new byte[16];
		for (int i = 0; i < 16; i++) res[i] = pages[page + i / 4][i % 4];
		return res;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args){
		switch (method.getName()) {
			case "transceive":
				byte[] res = answer((byte[]) args[1]);
				return new TransceiveResult(res == null ? TransceiveResult.RESULT_FAILURE : TransceiveResult.RESULT_SUCCESS, res);
			// Always 1000 here, whatever setTimeout was given, unlike the Android tag service.
			case "getTimeout": return 1000;
			case "getMaxTransceiveLength": return 253;
			case "isPresent": case "isTagUpToDate": return true;
			default:
				Class<?> type = method.getReturnType();
				// Other calls, connect and close among them, get 0, false or null, so they succeed
				// with no radio behind them.
				return type == int.class ? 0 : type == boolean.class ? false : null;
		}
	}
}
