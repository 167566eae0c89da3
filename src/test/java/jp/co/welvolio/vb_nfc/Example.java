/*
 * Runs the tag jobs in order as Unity would: an NFC check, a header read and a character read on
 * toy A, then a return check and a character return onto toy B. Each message Unity receives is
 * printed. The encrypted image passed to the return is the sixth field of toy A's read message,
 * hex-decoded.
 */
package jp.co.welvolio.vb_nfc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import toy.Toy;

/* Unity's calls for the four tag jobs, with two toys; UnityPlayer prints each message Unity gets */
@RunWith(RobolectricTestRunner.class)
public class Example extends UnityHost {

	@Test
	public void run() throws Exception {
		Toy toyA = new Toy(new byte[]{ 4, 17, 34, 51, 68, 85, 102 }, 4, 300);
		Toy toyB = new Toy(new byte[]{ 4, 1, 2, 3, 4, 5, 6 }, 4, 300);
		activity._SetTransferSetting(3, "300,301", "http://127.0.0.1:8080/transfer", 1, "user");
		System.out.println("_CheckNFC: " + activity._CheckNFC());

		activity._CallReadHeader();
		present(toyA);

		activity._CallReadChara(0);
		String[] record = present(toyA).get(0).split(",");

		activity._CallReturnCheck(toyB.uid, 300, 4, false, false);
		present(toyB);

		// A return is accepted only after the status byte is set to 3.
		toyB.pages[6][0] = 3;   //the toy's user sets it ready to receive
		activity._CallReturnCharacter(toyA.uid, hex(record[5]), 300, 4,
				"{\"abilityID\":12,\"abilityRarity\":2,\"mentalValue\":80,\"vitalValue\":500,\"nextTimer\":60,"
				+ "\"hpPlus\":10,\"apPlus\":20,\"bpPlus\":30,\"trainingLimit\":3000}", false);
		present(toyB);
	}

	static byte[] hex(String s){
		byte[] b = new byte[s.length() / 2];
		// Two hex digits per byte, with an odd trailing digit ignored; "FF" parses to 255 and is
		// stored as -1.
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
