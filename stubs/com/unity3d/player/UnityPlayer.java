/*
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt): it keeps the current activity and, in place of the
 * C# side, prints each UnitySendMessage and queues it, so that the host part (the example, the tests) can wait for it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {

	public static Activity currentActivity;
	public static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

	public UnityPlayer(Activity activity){
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String message){
		String line = gameObject + "." + method + ": " + message;
		System.out.println(line);
		messages.add(line);
	}
}
