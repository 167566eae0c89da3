/*
 * Drives MainActivity's Unity-facing calls against Toy tags and checks the comma-separated
 * messages Unity receives. It also checks the status bytes left in header page 6 and the memory
 * written back. The tests cover dim filtering on read, session marking and uid matching on return
 * check, and re-encryption, field placement and clamping on return character. The last test ties
 * decryption to the uid and the checksums to block integrity.
 */
package jp.co.welvolio.vb_nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import toy.Toy;

/* Read character, return check, return character; and the memory rules they rest on */
@RunWith(RobolectricTestRunner.class)
public class CharacterTest extends UnityHost {

	/**
	 * Toy seeds its data from the uid, so these two toys hold different characters, headers and
	 * passwords.
	 */
	static final byte[] UID_A = { 4, 17, 34, 51, 68, 85, 102 };
	static final byte[] UID_B = { 4, 1, 2, 3, 4, 5, 6 };
	static final String URL = "http://127.0.0.1:8080/transfer";

	@Test
	public void readCharacterGivesTheDecryptedRecordForAListedDim() throws Exception {
		Toy toy = new Toy(UID_A, 4, 300);
		activity._SetTargetProductID(3);   //no dim list yet: every dim is accepted
		activity._CallReadChara(0);
		// Seven fields: uid, two "1"s, header, decrypted data, stored encrypted data, and an empty
		// tail that split with -1 keeps.
		assertArrayEquals(new String[]{ "NFCManager.OnNFCReadFinished: " + Util.toHex(UID_A), "1", "1",
				"42414E54000400010101012C01B08E47", Util.toHex(toy.plain), Util.toHex(toy.memory()), "" },
				present(toy).get(0).split(",", -1));
		// The read moves the operation status byte of page 6 from 1 to 2.
		assertEquals(2, toy.pages[6][1]);

		activity._SetTransferSetting(3, "300,301", URL, 1, "user");
		activity._CallReadChara(0);
		assertTrue(present(toy).get(0).startsWith("NFCManager.OnNFCReadFinished: "));

		activity._SetTransferSetting(3, "301", URL, 1, "user");
		activity._CallReadChara(0);
		// The list no longer holds the toy's dim 300.
		assertEquals("NFCManager.OnNFCError: 19002:Not supported dim.", present(toy).get(0));
	}

	@Test
	public void returnCheckKeepsTheSessionAndMarksTheDim() throws Exception {
		Toy toy = new Toy(UID_B, 4, 300);
		activity._SetTargetProductID(3);
		activity._CallReturnCheck(UID_B, 300, 4, false, false);
		Base64.Encoder base64 = Base64.getEncoder();
		assertArrayEquals(new String[]{ "NFCManager.OnNFCReturnCheckFinished: " + Util.toHex(UID_B), "1", "1",
				"42414E54000400010101012C01862A26", base64.encodeToString(toy.plain),
				base64.encodeToString(toy.memory()), "" }, present(toy).get(0).split(",", -1));
		// Page 6 becomes 1, 3, 1, 44: the status byte is 3 and the last two bytes hold dim 300 as
		// 0x012C.
		assertArrayEquals(new byte[]{ 1, 3, 1, 44 }, toy.pages[6]);

		Toy other = new Toy(UID_A, 4, 300);
		// With the fourth argument true, both data fields come back empty.
		activity._CallReturnCheck(UID_A, 300, 4, true, false);
		assertEquals("NFCManager.OnNFCReturnCheckFinished: " + Util.toHex(UID_A)
				+ ",1,1,42414E54000400010101012C01B08E47,,,", present(other).get(0));

		activity._CallReturnCheck(UID_B, 300, 4, true, false);
		// The check asks for UID_B while the presented toy has UID_A.
		assertEquals("NFCManager.OnNFCError: 9000:uid check failed", present(other).get(0));
	}

	@Test
	public void returnCharacterRekeysAndWritesTheValues() throws Exception {
		Toy source = new Toy(UID_A, 4, 300);
		Toy target = new Toy(UID_B, 4, 300);
		activity._SetTargetProductID(3);
		activity._CallReturnCheck(UID_B, 300, 4, false, false);
		present(target);
		target.pages[6][0] = 3;   //the toy's user sets it ready to receive
		String json = "{\"abilityID\":513,\"abilityRarity\":2,\"mentalValue\":150,\"vitalValue\":500,\"nextTimer\":60,"
				+ "\"hpPlus\":1200,\"apPlus\":20,\"bpPlus\":30,\"trainingLimit\":7000}";
		// UID_A's encrypted image is written onto the UID_B toy.
		activity._CallReturnCharacter(UID_A, source.memory(), 300, 4, json, false);
		assertEquals("NFCManager.OnNFCReturnCharacterFinished: success", present(target).get(0));
		// A finished write sets the status byte to 4.
		assertEquals(4, target.pages[6][1]);

		byte[] mem = Util.decrypt(UID_B, target.memory(), 4);
		assertTrue(Util.verifyChecksums(mem, 4));
		// The first 128 bytes, pages 8 to 39, are carried over unchanged.
		assertArrayEquals(Arrays.copyOf(source.plain, 128), Arrays.copyOf(mem, 128));
		List<byte[]> map = (List<byte[]>) Util.convert(Util.DataType.MEMORY_MAP_DATA, mem);
		assertEquals(2, map.get(80)[2]);
		assertEquals(513, ByteBuffer.wrap(map.get(81)).getShort(2));
		// The expected values show clamping: mentalValue 150 is stored as 100, hpPlus 1200 as 999
		// and trainingLimit 7000 as 6000; the other fields are kept as sent.
		assertEquals(100, map.get(40)[1]);
		assertEquals(500, ByteBuffer.wrap(map.get(41)).getShort(0));
		// nextTimer is read at offset 1 of page 43.
		assertEquals(60, ByteBuffer.wrap(map.get(43)).getShort(1));
		assertEquals(999, ByteBuffer.wrap(map.get(72)).getShort(0));
		assertEquals(20, ByteBuffer.wrap(map.get(72)).getShort(2));
		assertEquals(30, ByteBuffer.wrap(map.get(73)).getShort(0));
		assertEquals(6000, ByteBuffer.wrap(map.get(74)).getShort(2));

		// Changing header page 7 after the check makes the next return refused.
		target.pages[7][1]++;   //another session on the toy
		activity._CallReturnCharacter(UID_A, source.memory(), 300, 4, json, false);
		assertEquals("NFCManager.OnNFCError: 10005:toy is not ready", present(target).get(0));
	}

	@Test
	public void onlyTheRightUidAndIntactBlocksGiveTheCharacter() throws Exception {
		Toy toy = new Toy(UID_A, 4, 300);
		// The same image decrypted under the other uid does not give the plain data.
		assertFalse(Arrays.equals(toy.plain, Util.decrypt(UID_B, toy.memory(), 4)));
		byte[] damaged = toy.plain.clone();
		// Byte 100 lies inside the block at offset 96 and is not its sum byte, so only that
		// block's check fails.
		damaged[100]++;
		assertFalse(Util.verifyChecksums(damaged, 4));
	}
}
