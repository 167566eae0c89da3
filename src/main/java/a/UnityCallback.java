/*
 * Forwards error text to the Unity GameObject named at construction, as its OnNFCError message.
 */
package a;

import com.unity3d.player.UnityPlayer;

/*
 * Unityへのコールバック
 */
public class UnityCallback {

	//コールバック先のGameObject名
	public String gameObject;

	public UnityCallback(String callback){
		gameObject = callback;
	}

	//エラー通知
	public void sendError(String message){
		UnityPlayer.UnitySendMessage(gameObject, "OnNFCError", message);
	}
}
