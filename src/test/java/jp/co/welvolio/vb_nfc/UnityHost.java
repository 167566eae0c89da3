package jp.co.welvolio.vb_nfc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
		// The queue is static and outlives each test, so it is emptied first.
		UnityPlayer.messages.clear();
		// NFC hardware and feature are set before setup(), which starts the activity that takes
		// the adapter.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(activity.mNfcAdapter).setEnabled(true);
		activity._initialize("NFCManager");
		activity._SetToastMessages("ready", "start", "end", "retry");
	}

	/* Contacts of the toys, one right after another; returns the messages Unity got, up to the contacts' end */
	protected List<String> present(Toy... toys) throws InterruptedException {
		// Threads alive before the contacts; any thread found afterwards is taken as a worker they
		// started.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		for (Toy toy : toys)
			controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
					.putExtra(NfcAdapter.EXTRA_TAG, toy.contact())
					.putExtra(NfcAdapter.EXTRA_ID, toy.uid));
		Set<Thread> workers = new HashSet<>(Thread.getAllStackTraces().keySet());
		workers.removeAll(running);
		//the workers send their last messages from their own threads, so wait for them to end
		for (Thread worker : workers) worker.join(20000);
		List<String> got = new ArrayList<>();
		// Runs work posted to the main thread, such as toasts, before the messages are drained.
		shadowOf(Looper.getMainLooper()).idle();
		// Draining empties the queue, so the next call returns only its own messages.
		UnityPlayer.messages.drainTo(got);
		return got;
	}
}
