/*
 * Checks MainActivity's session handling: foreground dispatch at start, the NFC-enabled check,
 * header validation, a 4-byte uid, a repeated contact during a transfer, cancel, timeout and the
 * retry limit after a failed password. Tags go through present, and the returned messages are
 * compared. A closed session ends with FINISH.
 */
package jp.co.welvolio.vb_nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import toy.Toy;

/* Start, NFC check, read header, session control */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends UnityHost {

	static final byte[] UID = { 4, 17, 34, 51, 68, 85, 102 };
	static final String FINISH = "NFCManager.OnNFCProgressFinished: finish";

	@Test
	public void startSetsUpForegroundDispatchForThisPackage(){
		assertEquals("jp.co.welvolio.vb_nfc", activity.getPackageName());
		assertSame(activity, shadowOf(activity.mNfcAdapter).getEnabledActivity());
	}

	@Test
	public void nfcCheckNeedsAnEnabledAdapter(){
		assertTrue(MainActivity._isNFCEnabled());
		assertTrue(activity._CheckNFC());
		// With the adapter off, both the static and the instance check report false.
		shadowOf(activity.mNfcAdapter).setEnabled(false);
		assertFalse(MainActivity._isNFCEnabled());
		assertFalse(activity._CheckNFC());
	}

	@Test
	public void readHeaderAcceptsOnlyTheTargetFamilyWithTheMagicBytes() throws Exception {
		activity._SetTargetProductID(3);
		activity._CallReadHeader();
		assertEquals(Arrays.asList("NFCManager.OnNFCReadHeaderFinished: 42414E54000400010101012C01B08E47",
				"NFCManager.OnNFCProgressFinished: tag closed", FINISH), present(new Toy(UID, 4, 300)));

		activity._CallReadHeader();
		// A product 2 toy is refused while the target is 3.
		assertEquals("NFCManager.OnNFCError: 10010:wrong toy selected", present(new Toy(UID, 2, 5)).get(0));

		Toy blank = new Toy(UID, 4, 300);
		// Zeroing the first header byte makes the header check fail.
		blank.pages[4][0] = 0;
		activity._CallReadHeader();
		assertEquals("NFCManager.OnNFCError: 10001:nfc tag is failed", present(blank).get(0));
	}

	@Test
	public void aTagWithAFourByteUidIsRead() throws Exception {
		activity._SetTargetProductID(3);
		activity._CallReadHeader();
		List<String> got = present(new Toy(new byte[]{ 8, 1, 2, 3 }, 4, 300));
		assertTrue(got.get(0), got.get(0).startsWith("NFCManager.OnNFCReadHeaderFinished: 42414E5400040001"));
	}

	@Test
	public void aSecondTagDuringATransferIsIgnored() throws Exception {
		// Each transceive counts down and then waits. If the activity started a second worker for
		// the second contact, both reads would meet; otherwise the lone read waits 2 s.
		CountDownLatch bothReading = new CountDownLatch(2);
		Toy toy = new Toy(UID, 4, 300) {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args){
				//the first read waits for a second worker's read, or 2 s when there is none
				if (method.getName().equals("transceive")) {
					bothReading.countDown();
					try {
						bothReading.await(2, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
				return super.invoke(proxy, method, args);
			}
		};
		activity._SetTargetProductID(3);
		activity._CallReadHeader();
		assertEquals(Arrays.asList("NFCManager.OnNFCReadHeaderFinished: 42414E54000400010101012C01B08E47",
				"NFCManager.OnNFCProgressFinished: tag closed", FINISH), present(toy, toy));
	}

	@Test
	public void cancelEndsTheSession(){
		activity._CallReadHeader();
		activity._CancelNFC();
		// No tag is presented, so the queue is read directly rather than through present.
		assertEquals(Arrays.asList("NFCManager.OnNFCError: 200: user cancel", FINISH),
				new ArrayList<>(UnityPlayer.messages));
	}

	@Test
	public void aTagAfterTheTimeLimitEndsTheSession() throws Exception {
		activity._CallReadHeader();
		// Moving tcount past maxtime makes the next contact time out.
		activity.tcount = activity.maxtime + 1;
		List<String> got = present(new Toy(UID, 4, 300));
		assertTrue(got.get(0), got.get(0).startsWith("NFCManager.OnNFCError: 0: time out"));
		assertTrue(got.contains(FINISH));
	}

	@Test
	public void aWrongPasswordKeepsTheSessionOpenUntilTheSixthContact() throws Exception {
		Toy toy = new Toy(UID, 4, 300);
		// A password that differs from the derived one, so every auth gets NAK.
		toy.password = new byte[]{ 1, 2, 3, 4 };
		activity._SetTargetProductID(3);
		activity._CallReadChara(0);
		// Each of five contacts closes the tag, shows the fourth toast text given in setup, and
		// leaves the session ready.
		for (int i = 0; i < 5; i++) {
			assertEquals(Arrays.asList("NFCManager.OnNFCProgressFinished: tag closed"), present(toy));
			assertEquals("retry", ShadowToast.getTextOfLatestToast());
			assertTrue(activity.readyf);
		}
		// The sixth failed contact ends the session.
		assertEquals(Arrays.asList("NFCManager.OnNFCError: 50000: restart count over", FINISH), present(toy));
	}
}
