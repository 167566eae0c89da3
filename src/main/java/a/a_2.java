package a;

import com.unity3d.player.UnityPlayer;

/*
 * Unityへのコールバック
 */
public class a_2 {

	//コールバック先のGameObject名
	public String a;

	public a_2(String callback){
		a = callback;
	}

	//エラー通知
	public void a(String message){
		UnityPlayer.UnitySendMessage(a, "OnNFCError", message);
	}
}
