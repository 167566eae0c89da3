package jp.co.welvolio.vb_nfc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import toy.Toy;

/* Unity's part: starts MainActivity on a phone with NFC, and hands it the toys' contacts */
public abstract class UnityHost {

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void start(){
		UnityPlayer.messages.clear();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(activity.mNfcAdapter).setEnabled(true);
		activity._initialize("NFCManager");
		activity._SetToastMessages("ready", "start", "end", "retry");
	}

	/* One contact of the toy; returns the messages Unity got, up to the contact's end */
	protected List<String> present(Toy toy) throws InterruptedException {
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, toy.contact())
				.putExtra(NfcAdapter.EXTRA_ID, toy.uid));
		List<String> got = new ArrayList<>();
		String m;
		do {
			m = UnityPlayer.messages.poll(20, TimeUnit.SECONDS);
			got.add(m);
		} while (m != null && !m.endsWith("tag closed") && !m.endsWith("finish"));
		while (activity.nfca != null) Thread.sleep(10);   //the worker lets go of the tag after its last message
		shadowOf(Looper.getMainLooper()).idle();
		UnityPlayer.messages.drainTo(got);
		return got;
	}
}
