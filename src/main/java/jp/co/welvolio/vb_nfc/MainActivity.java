package jp.co.welvolio.vb_nfc;

import a.UnityCallback;
import a.WebApiClient;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

	//ログ用タグ
	public String mtag = MainActivity.class.getSimpleName();
	public int debugf = 0;

	//セッションモード
	public enum SessionMode{ReadHeader, ReadCharacter, ReturnCheck, ReturnCheck2, ReturnCharacter};
	//対象デバイス・製品ID
	private int targetDeviceID;
	private int targetProductID;
	public String updateParamsJson;
	//動作デバイスタイプ
	public enum ToyType{
		Digimon(2), CHARACTERS(3), VBBE(4);
		public final int value;
		private ToyType(int value){
			this.value = value;
		}
		public static ToyType fromValue(int val) {
			for(ToyType t : all()) {
				if(t.value == val) { return t; }
			}
			return null;
		}
		public static ToyType[] all(){
			return new ToyType[] {Digimon, CHARACTERS, VBBE};
		}
	}

	//== インスタンス関連
	public static Activity currentActivity;  //現在のアクティビティ
	private UnityCallback unityCallback;         //コールバック用クラス
	public UnityPlayer unityplayer;
	public static Application appMain;     //メインアプリケーション
	public Context mcontext;               //コンテキスト
	private WebApiClient webApiClient;

	public int dimno;                        //アクセス用dim番号
	private int ipID;
	private String gs2UserID;

	public SessionMode smode;                //セッションモード
	public final int maxtime = 25;            //タイムアウトまでの時間（秒）

	//戻り値
	public String encstring = null;
	public byte[] datab = null;
	//トースト文言
	private String readyToast;
	private String startToast;
	private String endToast;
	private String retryToast;

	public byte[] iuidb = null;
	public byte[] toySessionId = null;

	//== アンテナ関連
	public NfcAdapter mNfcAdapter;
	public TimerTask ctt;
	public Timer mtimer;
	public int tcount;
	public int pretry, retrycnt;
	public int startp, endp;
	public String encmem;
	public String[][] techList;

	//状態フラグ
	public boolean mpaused, readyf;
	//モバイル端末からの処理状態を覚えるための変数
	public int stat = 0;
	//同一タグの判定用
	public byte[] uidbprev;

	public int errno = 0;

	//フォアグラウンドディスパッチ用
	public PendingIntent mPendingIntent;
	public IntentFilter[] mIntentFilters;
	public NfcA nfca;
	public byte[] mem4p;

	public MainActivity(){
		nfca = null;
		unityCallback = null;
	}
	//NFCが利用可能かどうかをチェックします。
	public static boolean _isNFCEnabled() {
		Activity currentActivity = UnityPlayer.currentActivity;
		if (currentActivity != null) {
			NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(currentActivity);
			if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		unityplayer = mUnityPlayer;
		//インスタンス：メインアクティビティ
		currentActivity = UnityPlayer.currentActivity;
		appMain = getApplication();
		mcontext = getApplicationContext();

		//トースト文言の初期値
		readyToast = "nfc_ready";
		startToast = "nfc_start";
		endToast = "nfc_end";
		retryToast = "nfc_retry";
		//アンテナ処理
		NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		mNfcAdapter = manager.getDefaultAdapter();

		Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// API 31以降はmutable指定
			mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
		} else {
			mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		}
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mIntentFilters = new IntentFilter[]{ndef};
		techList = new String[][]{ new String[] {
				NfcA.class.getName(),
				MifareClassic.class.getName(),
				MifareUltralight.class.getName()
		}};
		//タイマー
		mtimer = null;
		mpaused = false;
		readyf = false;
	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
			return;

		if(!readyf)
			return;
		// A tag that arrives while a worker still holds nfca is ignored and not counted, so two runs
		// never share it.
		if(nfca != null)
			return;
		// Each delivered tag intent counts as one attempt. The sixth attempt ends the session
		// before any I/O happens.
		pretry++;
		if(pretry > 5){
			unityCallback.sendError(errno + ": restart count over");
			endNFCSession();
			return;
		}

		// tcount is advanced once a second by the session timer. This check also stops a tag that
		// arrives after maxtime seconds, even if the timer task has not fired yet.
		if(tcount > maxtime){
			unityCallback.sendError(errno + ": time out");
			endNFCSession();
			return;
		}

		errno = 1000;
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		nfca = NfcA.get(tag);
		if(nfca == null){
			unityCallback.sendError(errno + ": tag not discovered");
			endNFCSession();
			return;
		}

		errno = 2000;
		//タグIDの取得
		byte[] uidb = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		byte[] data = new byte[8];
		// The tag ID (at most its first 7 bytes, so a 4-byte ID fits too) is copied from byte 1 of
		// an 8-byte buffer, so the leading zero byte makes the big-endian long non-negative.
		System.arraycopy(uidb, 0, data, 1, Math.min(uidb.length, 7));
		long uid = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getLong();
		Util.logDebug(uidb, 0);
		// A different tag resets stat and stores a copy of its ID, so re-presenting the same tag
		// keeps the current stat.
		if(!Arrays.equals(uidbprev, uidb)){
			stat = 0;
			uidbprev = Arrays.copyOf(uidb, uidb.length);
		}

		// Tag I/O runs on a worker thread so the UI thread never blocks on transceive. The worker
		// closes its own tag, even after endNFCSession has cleared nfca.
		NfcA tagNfca = nfca;
		new Thread(new Runnable(){
			@Override
			public void run(){
				nfca.getTimeout();
				nfca.getMaxTransceiveLength();
				try{
					errno = 3000;
					nfca.connect();

					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							Toast.makeText(currentActivity, startToast, Toast.LENGTH_SHORT).show();
						}
					});
					/*
						モード毎の処理
					 */
					switch(smode){
						case ReadHeader: readHeader(); break;
						case ReadCharacter: readCharacter(uidb); break;
						case ReturnCheck: {
							returnCheck(uidb);
						}
						break;
						case ReturnCheck2: {
							returnCheck(uidb, true);
						}
						break;
						case ReturnCharacter: {
							returnCharacter(uidb);
						}
						break;
						default:break;
					}
					endNFCSession();
				}catch(IOException e) {
					String estr = errno + ":" + e.getLocalizedMessage();
					Log.e(mtag, estr);
					// Only failures of the final status write (12002 in read, 12004 in return) end
					// the session on an IOException. Any other IOException just shows the retry
					// toast and leaves the session open, so the user can tap again within the
					// retry and time limits.
					if (errno == 12002 || errno == 12004) {
						//ここに入ってきたらIOExceptionで失敗したということ
						unityCallback.sendError(estr);
						endNFCSession();
					}else
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(currentActivity, retryToast, Toast.LENGTH_SHORT).show();
							}
						});
				}catch(Exception e1){
					String estr = errno + ":" + e1.getLocalizedMessage();
					Log.e(mtag, estr);
					unityCallback.sendError(estr);
					endNFCSession();
				}finally{
					try{
						tagNfca.close();
					}catch(Exception e2) {
						Log.e(mtag, e2.getLocalizedMessage());
					}
					// This runs after every attempt, even a successful one, so Unity gets a
					// progress-finished message per tag contact as well as the one sent from
					// endNFCSession.
					UnityPlayer.UnitySendMessage(unityCallback.gameObject, "OnNFCProgressFinished", "tag closed");
					// A new session's tag may already be in nfca; only this worker's own tag is cleared.
					if(nfca == tagNfca) nfca = null;
				}
			}
		}).start();
	}

	//ポーズ/レジューム対応
	@Override
	public void onPause()
	{
		super.onPause();
		mpaused = true;
		if(isFinishing()){
			if (mNfcAdapter != null) mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mpaused = false;
		if (mNfcAdapter != null) mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, techList);
	}
	/*
	 * 前処理
	 */
	private void checkHeaderResponse(byte[] headResp) throws Exception {
		Util.logDebug(headResp, 0);
		int errno = 0;
		SessionMode smode = this.smode;
		int targetDeviceID = this.targetDeviceID;

		boolean validTag = false;
		// The header read must be exactly 16 bytes and begin with four fixed magic bytes, or the
		// tag is rejected before any field is read.
		if(headResp.length != 16) errno = 10000;
		else if( headResp[0] != 0x42
				|| headResp[1] != 0x41
				|| headResp[2] != 0x4E
				|| headResp[3] != 0x54
		) errno = 10001;
		else {
			int dType = headResp[5];
			int dNo = headResp[7];
			int status = headResp[8];
			int doStatus = headResp[10];
			// For product type 0x04 the operation status is at byte 9 instead of byte 10.
			if(dType == 0x04)doStatus = headResp[9]; //VBBE

			boolean validStatus = true;
			// Allowed status values depend on the mode and product type. ReturnCharacter accepts
			// 0x03, or 0x07 for type 0x04. ReturnCheck2 only tests bit 0. The other modes accept
			// 0x01, or 0x05 for type 0x04. Any unknown type only needs bit 0 set.
			if(smode == SessionMode.ReturnCharacter) {
				if(dType == 0x04) {
					if(status != 0x03 && status != 0x07) {
						validStatus = false;
					}
				}else if (dType == 0x03) {
					if(status != 0x03) {
						validStatus = false;
					}
				}else if((status & 0x01) != 0x01) {
					validStatus = false;
				}
			} else if (smode == SessionMode.ReturnCheck2) {
				if((status & 0x01) != 0x01) {
					validStatus = false;
				}
			} else {
				if(dType == 0x04) {
					if(status != 0x01 && status != 0x05) {
						validStatus = false;
					}
				}else if (dType == 0x03) {
					if (status != 0x01) {
						validStatus = false;
					}
				}else if((status & 0x01) != 0x01) {
					validStatus = false;
				}
			}
			//DoStatusのチェック
			if(!validStatus) errno = 10002;
			else if((smode==SessionMode.ReturnCheck ||smode==SessionMode.ReturnCheck2)&&doStatus != 0x01) errno = 10004;
			else {
				// targetDeviceID picks the allowed hardware. 1 accepts type 0x02 except device 6,
				// plus all of type 0x03. 2 accepts only type 0x02 device 6. 3 accepts only type
				// 0x04. Any other value rejects every tag.
				if (targetDeviceID == 1) {
					if ((dType == 0x02 && dNo != 6) || dType == 0x03) validTag = true;
				} else if (targetDeviceID == 2) {
					if (dType == 0x02 && dNo == 6) validTag = true;
				} else if (targetDeviceID == 3) {
					//VBBE
					if (dType == 0x04) validTag = true;
				}
				if (!validTag) errno = 10010;
			}
		}
		// The local errno is copied to the field before throwing, so the caller's error text
		// reports the header check code. When errno stays 0 the method returns normally.
		this.errno = errno;
		if(errno == 10000){
			throw new Exception("response failed");
		}else if (errno == 10001){
			throw new Exception("nfc tag is failed");
		}else if (errno == 10002){
			throw new Exception("toy is not ready");
		}else if (errno == 10004 || errno == 10005){
			throw new Exception("illegal operation");
		}else if (errno == 10010){
			throw new Exception("wrong toy selected");
		}
	}

	/*
	 * ヘッダー読み取り
	 */
	private void readHeader() throws Exception {
		errno = 10000;
		byte[] headResp;
		String mess;
		// 0x30 is the read command for page 4. It returns 16 bytes, which is four 4-byte pages
		// starting at the header page.
		byte[] com = { 0x30, 0x04 };
		try{
			headResp = nfca.transceive(com);
		}catch(Exception e1){
			Log.e(mtag, e1.getLocalizedMessage());
			throw new IOException("nfc read header failed");
		}
		checkHeaderResponse(headResp);
		mem4p = Arrays.copyOf(headResp, headResp.length);
		mess =	Util.toHex(headResp);
		UnityPlayer.UnitySendMessage(unityCallback.gameObject, "OnNFCReadHeaderFinished", mess);
		return;
	}

	/*
	 * キャラクター読み取り処理
	 */
	private void readCharacter(byte[] uidb) throws Exception {
		byte[] headResp, allres, tres, data, statusResp, statusCommand;
		String estr;
		int devNo, devVer, prodNo, cnumber =-1;
		boolean sts;
		errno = 10000;
		try{
			tres = new byte[2];
			tres[0] = 0x30; tres[1] = 0x04;
			headResp = nfca.transceive(tres);
		}catch(Exception e1){
			estr = e1.getLocalizedMessage();
			Log.e(mtag, estr);
			throw new IOException("nfc read header failed");
		}

		checkHeaderResponse(headResp);

		mem4p = Arrays.copyOf(headResp, headResp.length);
		byte[] dno = new byte[2];
		System.arraycopy(headResp, 4, dno, 0, 2);
		// Bytes 4-5 give the product number and bytes 6-7 give the device number, both as
		// big-endian signed shorts.
		prodNo = ByteBuffer.wrap(dno).order(ByteOrder.BIG_ENDIAN).getShort();
		System.arraycopy(headResp, 6, dno, 0, 2);
		devNo = ByteBuffer.wrap(dno).order(ByteOrder.BIG_ENDIAN).getShort();
		devVer = Byte.toUnsignedInt(headResp[12]);

		errno = 12001;
		try {
			// Action 1 is written to the status page before the password check and the memory
			// transfer. The tag must answer with the single byte 0x0A.
			statusCommand = getStatusChangeTransceiveCommand(prodNo, headResp, (byte) 1);
			statusResp = nfca.transceive(statusCommand);
		} catch (Exception e1) {
			estr = e1.getLocalizedMessage();
			Log.e(mtag, estr);
			throw new IOException("An unexpected error occurred.");
		}
		data = statusResp;
		cnumber = data[0];
		if(cnumber != 0x0a)throw new IOException("response failed");

		errno = 50000;
		try {
			// The password reply is accepted only when it is longer than one byte. A one-byte
			// reply is taken as a rejection.
			if (passwordAuth(uidb, prodNo) == 1) throw new IOException("Auth failed");
		} catch (Exception e1) {
			e1.getLocalizedMessage();
			Log.getStackTraceString(e1);
			throw e1;
		}
		startp = 0x08;
		endp = 0xdc;
		allres = new byte[0];
		int respbsize = 4;
		// Pages 0x08 to 0xDC are read in steps of 4, one 16-byte block per read. That is 54 reads
		// giving 864 bytes, and the result is always a multiple of 16.
		for (int cidx = startp; cidx <= endp; cidx += respbsize) {
			errno = cidx + 30000;
			data = new byte[2];
			data[0] = 0x30;
			data[1] = (byte) cidx;
			int retrycount = 0;
			boolean f = false;
			do {
				try {
					tres = nfca.transceive(data);
					f = (tres.length == 16);
				} catch (IOException ex) {
					// A lost tag sets the counter past the limit, so the loop stops and throws on
					// the first failure instead of retrying.
					if("Tag was lost.".equals(ex.getMessage())) retrycount = 10;
					estr = ex.getLocalizedMessage();
					Log.e(mtag, estr);
					f = false;
				}
			} while (++retrycount < 5 && !f);
			if (!f) {
				throw new IOException("read retry failed");
			}
			int templen = allres.length + tres.length;
			byte[] tempres = new byte[templen];
			System.arraycopy(allres, 0, tempres, 0, allres.length);
			System.arraycopy(tres, 0, tempres, allres.length, tres.length);
			allres = Arrays.copyOf(tempres, tempres.length);
		}

		data = allres;
		errno = 19000;
		int blockSize = 16;

		if (data.length % blockSize != 0) {
			errno = 19001;
			throw new Exception("read data length error");
		}
		byte[] decdata;
		try {
			decdata = Util.decrypt(uidb, data, prodNo);
		}catch(Exception cryptexp) {
			errno = 19003;
			Log.getStackTraceString(cryptexp);
			throw new Exception(cryptexp.getLocalizedMessage());
		}

		if(!Util.verifyChecksums(decdata, prodNo)){
			errno = 19010;
			throw new Exception("Not supported dim");
		}
		//対応dimのチェック
		if (validDimNumberList.length > 0){
			List<byte[]> decList = (List<byte[]>) Util
					.convert(Util.DataType.MEMORY_MAP_DATA, decdata);
			int dimId = -1;
			// The dim ID is bytes 2-3 of map entry 26, read as an unsigned big-endian short. For
			// example, bytes 0x01 0x2C give 300.
			if(decList.size() > 26 && decList.get(26).length >= 4){
				byte[] byteArray = new byte[2];
				System.arraycopy(decList.get(26), 2, byteArray, 0, 2);
				ByteBuffer buff = ByteBuffer.wrap(byteArray);
				buff.order(ByteOrder.BIG_ENDIAN);
				dimId = buff.getShort() & 0xFFFF;
			}
			else {
				Log.e("Util", "Can not get dimID from memoryMap.");
			}

			sts = false;
			if (dimId >= 0) {
				for (int j = 0; j < validDimNumberList.length; j++){
					if(dimId == validDimNumberList[j]){
						sts = true;
						break;
					}
				}
			} else {
				sts = false;
			}
			if (!sts) {
				errno = 19002;
				throw new Exception("Not supported dim.");
			}
		}

		String mess = Util.toHex(decdata);
		encmem = Util.toHex(data);
		Util.logDebug(data, 0);
		// The result is a comma-joined record: the tag ID, the device number, the device version,
		// the header, the decoded memory, the raw memory, and an empty last field, so the text
		// ends with a comma.
		encstring = String.join(",", Util.toHex(uidb), Integer.toString(devNo), Integer.toString(devVer),
				Util.toHex(mem4p), mess, encmem, "");
		// With debug level 2 the data is returned without writing the closing status, so the toy
		// is left in the state set by action 1.
		if(debugf == 2){
			UnityPlayer.UnitySendMessage(unityCallback.gameObject, "OnNFCReadFinished", encstring);
			return;
		}
		errno = 12002;
		try {
			statusCommand = getStatusChangeTransceiveCommand(prodNo, mem4p, (byte) 2);
			Util.logDebug(statusCommand, 0);
			statusResp = nfca.transceive(statusCommand);
		} catch (Exception e1) {
			estr = e1.getLocalizedMessage();
			Log.e(mtag, estr);
			throw new IOException("An unexpected error occurred.");
		}

		data = statusResp;

		cnumber = data[0];
		if(cnumber != 0x0A) throw new IOException("response failed");

		UnityPlayer.UnitySendMessage(unityCallback.gameObject, "OnNFCReadFinished", encstring);
	}

	/*
	 * 戻し系の処理部分
	 */
	private void returnCharacter(byte[] uidb) throws Exception {
		byte[] headResp, tres, data, statusCommand, statusResp, writes, packdata;
		String estr;
		int devNo, prodNo, cnumber =-1;
		errno = 10000;
		try{
			tres = new byte[2];
			tres[0] = 0x30; tres[1] = 0x04;
			headResp = nfca.transceive(tres);
		}catch(Exception e1){
			estr = e1.getLocalizedMessage();
			Log.e(mtag, estr);
			throw new IOException("nfc read header failed");
		}

		checkHeaderResponse(headResp);
		byte[] seid = new byte[3];
		System.arraycopy(headResp, 13, seid, 0, 3);
		Util.logDebug(toySessionId, 0);
		Util.logDebug(seid, 0);

		// The session ID in header bytes 13-15 has to match the one stored by the earlier return
		// check. This ties the write to that same toy session.
		if (!Arrays.equals(toySessionId, seid)) {
			errno = 10005;
			throw new Exception("toy is not ready");
		}

		byte[] dno = new byte[2];
		System.arraycopy(headResp, 4, dno, 0, 2);
		prodNo = ByteBuffer.wrap(dno).order(ByteOrder.BIG_ENDIAN).getShort();
		System.arraycopy(headResp, 6, dno, 0, 2);
		devNo = ByteBuffer.wrap(dno).order(ByteOrder.BIG_ENDIAN).getShort();

		// check device id.
		boolean result = Util.isDeviceMatch(this.targetProductID, this.targetDeviceID, prodNo, devNo);
		if (!result) {
			errno = 10015;
			throw new Exception("device not match");
		}

		// For type VBBE the dim number is bytes 10-11 as a big-endian short. For the other types
		// it is the single byte at 9.
		int dimid = 0;
		ToyType type = ToyType.fromValue(prodNo);
		if (type == ToyType.VBBE) {
			System.arraycopy(headResp, 10, dno, 0, 2);
			dimid = ByteBuffer.wrap(dno).order(ByteOrder.BIG_ENDIAN).getShort();
		} else {
			dimid = headResp[9];
		}
		if (dimid != this.dimno) {
			errno = 10003;
			throw new Exception("dim not match");
		}

		mem4p = Arrays.copyOf(headResp, headResp.length);

		errno = 9000;
		// When the target tag differs from the tag the data came from, the data is re-keyed to the
		// target ID before it is updated and written.
		if (!Arrays.equals(iuidb, uidb)) {
			// 読み込んだキャラクタとユーザーIDが異なる場合
			// データ書き込み前に書き戻すユーザーIDで変換する
			convertCharacterData(uidb, prodNo);
		}

		try{
			errno = 41000;
			// updateMemoryData re-encrypts datab, and the page loop below writes that result.
			updateMemoryData(uidb,prodNo);
		} catch (Exception e1) {
			estr = e1.getLocalizedMessage();
			Log.getStackTraceString(e1);
			throw e1;
		}

		errno = 12001;
		try {
			statusCommand = getStatusChangeTransceiveCommand(prodNo, mem4p, (byte) 1);
			statusResp = nfca.transceive(statusCommand);
		} catch (Exception e1) {
			estr = e1.getLocalizedMessage();
			Log.e(mtag, estr);
			throw new IOException("An unexpected error occurred.");
		}

		data = statusResp;
		cnumber = data[0];
		if(cnumber != 0x0A)throw new IOException("response failed");

		errno = 50000;
		try {
			if (passwordAuth(uidb, prodNo) == 1) throw new IOException("Auth failed");
		} catch (Exception e1) {
			estr = e1.getLocalizedMessage();
			Log.getStackTraceString(e1);
			throw e1;
		}

		//書き込み始め
		startp = 0x08;
		endp = 0xdc;
		for (int cidx = startp; cidx <= endp; cidx += 4) {
			// Each page holds 4 bytes of datab, so page p maps to offset (p - 8) * 4. For example,
			// page 0x0C starts at offset 16. datab must hold at least (0xDF - 8) * 4 + 4 = 864
			// bytes.
			int tempcindx = (cidx - 8) * 4;
			for (int k = 0; k < 4; k++) {
				errno = 40000 + cidx + k;
				packdata = new byte[6];
				// 0xA2 writes one 4-byte page, so each group of 4 pages needs 4 separate writes.
				packdata[0] = (byte) 0xa2;
				packdata[1] = (byte) (cidx + k);
				int retrycount = 0;
				for (int l = 2; l < 6; l++) {
					packdata[l] = datab[tempcindx];
					tempcindx++;
				}
				boolean bsucc = false;
				do {
					try {
						writes = nfca.transceive(packdata);
						bsucc = (writes[0] == 0x0a);
					} catch (IOException e) {
						if("Tag was lost.".equals(e.getMessage())) retrycount = 10;
						estr = e.getLocalizedMessage();
						Log.e(mtag, estr);
						bsucc = false;
					}
				} while (++retrycount < 5 && !bsucc);
				if (!bsucc) {
					throw new IOException("write retry failed");
				}
			}
		}
		// encstring stays "failed" unless the closing action-4 status write succeeds.
		encstring = "failed";

		errno = 12004;
		try {
			statusCommand = getStatusChangeTransceiveCommand(prodNo, mem4p, (byte) 4);
			statusResp = nfca.transceive(statusCommand);
		} catch (Exception e1) {
			estr = e1.getLocalizedMessage();
			Log.e(mtag, estr);
			throw new IOException("An unexpected error occurred.");
		}

		data = statusResp;
		cnumber = data[0];
		if(cnumber != 0x0A)throw new IOException("response failed");

		encstring = "success";
		UnityPlayer.UnitySendMessage(unityCallback.gameObject, "OnNFCReturnCharacterFinished", "success");
	}

	/*
	 * お返し系処理
	 */
	private void returnCheck(byte[] uidb) throws Exception {
		returnCheck(uidb, false);
	}

	private void returnCheck(byte[] uidb, boolean isReturnMode)throws Exception {
		byte[] headResp, allres, tres, data, statusCommand, statusResp;
		String estr, mem4s;
		int devNo, devVer, prodNo, cnumber =-1;
		// ReturnCheck2 is only allowed for the same tag ID that was passed to _CallReturnCheck.
		if (isReturnMode && !Arrays.equals(iuidb, uidb)){
			errno = 9000;
			throw new Exception("uid check failed");
		}
		errno = 10000;
		try{
			tres = new byte[2];
			tres[0] = 0x30; tres[1] = 0x04;
			headResp = nfca.transceive(tres);
		}catch(Exception e1){
			estr = e1.getLocalizedMessage();
			Log.e(mtag, estr);
			throw new IOException("nfc read header failed");
		}
		checkHeaderResponse(headResp);
		byte[] seid = new byte[3];
		System.arraycopy(headResp, 13, seid, 0, 3);
		// The header session ID is stored so a later ReturnCharacter can confirm that the same toy
		// session is still open.
		this.toySessionId = seid;

		byte[] dno = new byte[2];
		System.arraycopy(headResp, 4, dno, 0, 2);
		prodNo = ByteBuffer.wrap(dno).order(ByteOrder.BIG_ENDIAN).getShort();
		System.arraycopy(headResp, 6, dno, 0, 2);
		devNo = ByteBuffer.wrap(dno).order(ByteOrder.BIG_ENDIAN).getShort();

		int dimid = 0;
		ToyType type = ToyType.fromValue(prodNo);

		if (type == ToyType.VBBE) {
			System.arraycopy(headResp, 10, dno, 0, 2);
			dimid = ByteBuffer.wrap(dno).order(ByteOrder.BIG_ENDIAN).getShort();
		} else {
			dimid = headResp[9];
		}
		// The dim number only has to match when status byte 8 is 3.
		if (headResp[8] == 3 && dimid != this.dimno) {
			errno = 10003;
			throw new Exception("dim not match");
		}

		// check device id.
		boolean result = Util.isDeviceMatch(this.targetProductID, this.targetDeviceID, prodNo, devNo);
		if (!result) {
			errno = 10015;
			throw new Exception("device not match");
		}

		devVer = Byte.toUnsignedInt(headResp[12]);
		mem4p = Arrays.copyOf(headResp, headResp.length);
		if (!isReturnMode) {
			errno = 12001;
			try {
				statusCommand = getStatusChangeTransceiveCommand(prodNo, headResp, (byte) 1);
				statusResp = nfca.transceive(statusCommand);
			} catch (Exception e1) {
				estr = e1.getLocalizedMessage();
				Log.e(mtag, estr);
				throw new IOException("An unexpected error occurred.");
			}

			data = statusResp;
			cnumber = data[0];
			if (cnumber != 0x0a) throw new IOException("response failed");
			errno = 50000;
			try {
				if (passwordAuth(uidb, prodNo) == 1) throw new IOException("Auth failed");
			} catch (Exception e1) {
				estr = e1.getLocalizedMessage();
				Log.getStackTraceString(e1);
				throw e1;
			}

			startp = 0x08;
			endp = 220;
			allres = new byte[0];
			int respbsize = 4;
			for (int cidx = startp; cidx <= endp; cidx += respbsize) {
				errno = cidx + 30000;
				data = new byte[2];
				data[0] = 0x30;
				data[1] = (byte) cidx;
				int retrycount = 0;
				boolean f = false;
				do {
					try {
						tres = nfca.transceive(data);
						f = (tres.length == 16);
					} catch (IOException ex) {
						if("Tag was lost.".equals(ex.getMessage())) retrycount = 10;
						estr = ex.getLocalizedMessage();
						Log.e(mtag, estr);
						f = false;
					}
				} while (++retrycount < 5 && !f);
				if (!f) {
					throw new IOException("read retry failed");
				}
				int templen = allres.length + tres.length;
				byte[] tempres = new byte[templen];
				System.arraycopy(allres, 0, tempres, 0, allres.length);
				System.arraycopy(tres, 0, tempres, allres.length, tres.length);
				allres = Arrays.copyOf(tempres, tempres.length);
			}

			data = allres;
			errno = 20000;
			int blockSize = 16;

			if (data.length % blockSize != 0) {
				errno = 20001;
				throw new Exception("read data length error");
			}

			byte[] decdata;
			try {
				decdata = Util.decrypt(uidb, data, prodNo);
			}catch(Exception cryptexp) {
				errno = 19003;
				Log.getStackTraceString(cryptexp);
				throw new Exception(cryptexp.getLocalizedMessage());
			}
			// Entry 103 holds a two-byte version. The pair 1,0 is rejected when dimno is 0 and the
			// product is VBBE (Util.isVBBE).
			if(Util.isVBBE(prodNo) && this.dimno ==0 ) {
				List<byte[]> decList = (List<byte[]>)Util.convert(Util.DataType.MEMORY_MAP_DATA, decdata);
				byte[] versionData = decList.get(103);
				int mv1 = Byte.toUnsignedInt(versionData[0]);
				int mv2 = Byte.toUnsignedInt(versionData[1]);
				if (mv1 == 1 && mv2 == 0) {
					errno = 10100;
					throw new Exception("Invalid Software Version.");
				}
			}

			mem4s = Base64.encodeToString(decdata, Base64.DEFAULT).replace("\n", "");
			encmem = Base64.encodeToString(data, Base64.DEFAULT).replace("\n", "");
			encstring = String.join(",", Util.toHex(uidb), Integer.toString(devNo), Integer.toString(devVer), Util.toHex(mem4p), mem4s, encmem, "");
		} else {
			mem4s = "";
			encmem = "";
			encstring = String.join(",", Util.toHex(uidb), Integer.toString(devNo), Integer.toString(devVer), Util.toHex(mem4p), mem4s, encmem, "");
		}

		errno = 12003;
		try {
			// The closing action-3 command puts dimno into the status page instead of the value
			// read from the header.
			statusCommand = getStatusChangeTransceiveCommand(prodNo, mem4p, (byte) 3, dimno);
			statusResp = nfca.transceive(statusCommand);
		} catch (Exception e1) {
			estr = e1.getLocalizedMessage();
			Log.e(mtag, estr);
			throw new IOException("An unexpected error occurred.");
		}
		data = statusResp;
		cnumber = data[0];
		if (cnumber != 0x0A) throw new IOException("response failed");

		UnityPlayer.UnitySendMessage(unityCallback.gameObject, "OnNFCReturnCheckFinished", encstring);
	}

	//メモリデータの更新
	private void updateMemoryData(byte[] uidb, int prodNo) throws Exception {
		JSONObject jObject = new JSONObject(updateParamsJson);
		int abilityID = jObject.getInt("abilityID");//能力ID
		int abilityRarity = jObject.getInt("abilityRarity");//レアリティ
		int mentalValue = jObject.getInt("mentalValue");//BPゲージ
		int vitalValue = jObject.getInt("vitalValue");//AP保存量
		long nextTimer = jObject.getLong("nextTimer");//次回反映時間
		int hpPlus = jObject.getInt("hpPlus");//hp上昇量
		int apPlus = jObject.getInt("apPlus");//ap上昇量
		int bpPlus = jObject.getInt("bpPlus");//bp上昇量
		long trainingLimit = jObject.getLong("trainingLimit");//訓練上昇限界量

		// 復号
		boolean isLothamDim = Util.isVBBE(prodNo);
		// datab is decoded with the target tag ID, so convertCharacterData must run first when the
		// IDs differ.
		byte[] memBytes = Util.decrypt(uidb, Arrays.copyOf(datab, datab.length), prodNo);
		List<byte[]> memList = (List<byte[]>)Util.convert(Util.DataType.MEMORY_MAP_DATA, memBytes);

		if(isLothamDim){
			//能力ID
			memList.get(80)[2] = (byte)abilityRarity;
			ByteBuffer arbuff = ByteBuffer.allocate(2);
			arbuff.order(ByteOrder.BIG_ENDIAN);
			arbuff.putShort((short)abilityID);
			byte[] arbytes = arbuff.array();
			memList.get(81)[2] = arbytes[0];
			memList.get(81)[3] = arbytes[1];
			Util.updateChecksum(80, memList);
		}
		//MB(BP)
		if(mentalValue > 100)mentalValue = 100;
		memList.get(40)[1] = (byte)mentalValue;
		//AP
		ByteBuffer appbuff = ByteBuffer.allocate(2);
		appbuff.order(ByteOrder.BIG_ENDIAN);
		appbuff.putShort((short)vitalValue);
		byte[] appbytes = appbuff.array();
		memList.get(41)[0] = appbytes[0];
		memList.get(41)[1] = appbytes[1];
		//次回反映時間
		if(nextTimer < 0)nextTimer = 0;
		ByteBuffer nxbuff = ByteBuffer.allocate(2);
		nxbuff.order(ByteOrder.BIG_ENDIAN);
		nxbuff.putShort((short)nextTimer);
		byte[] nxbytes = nxbuff.array();
		memList.get(43)[1] = nxbytes[0];
		memList.get(43)[2] = nxbytes[1];
		Util.updateChecksum(40, memList);
		//HP
		if(isLothamDim){
			//hp
			if(hpPlus>999)hpPlus = 999;
			ByteBuffer cphpbuff = ByteBuffer.allocate(2);
			cphpbuff.order(ByteOrder.BIG_ENDIAN);
			cphpbuff.putShort((short)hpPlus);
			byte[] cphpbytes = cphpbuff.array();
			memList.get(72)[0] = cphpbytes[0];
			memList.get(72)[1] = cphpbytes[1];
			//ap
			if(apPlus>999)apPlus = 999;
			ByteBuffer cpapbuff = ByteBuffer.allocate(2);
			cpapbuff.order(ByteOrder.BIG_ENDIAN);
			cpapbuff.putShort((short)apPlus);
			byte[] cpapbytes = cpapbuff.array();
			memList.get(72)[2] = cpapbytes[0];
			memList.get(72)[3] = cpapbytes[1];
			//bp
			if(bpPlus>999)bpPlus = 999;
			ByteBuffer cpbpbuff = ByteBuffer.allocate(2);
			cpbpbuff.order(ByteOrder.BIG_ENDIAN);
			cpbpbuff.putShort((short)bpPlus);
			byte[] cpbpbytes = cpbpbuff.array();
			memList.get(73)[0] = cpbpbytes[0];
			memList.get(73)[1] = cpbpbytes[1];
			//訓練上限値
			if(trainingLimit>6000)trainingLimit = 6000;
			ByteBuffer cplbuff = ByteBuffer.allocate(2);
			cplbuff.order(ByteOrder.BIG_ENDIAN);
			cplbuff.putShort((short)trainingLimit);
			byte[] limitbytes = cplbuff.array();
			memList.get(74)[2] = limitbytes[0];
			memList.get(74)[3] = limitbytes[1];
			Util.updateChecksum(72, memList);
		}

		List<Byte> lb = new ArrayList<>();
		for(int i=0; i<memList.size(); i++){
			// Entries 0-7 are skipped, so the bytes rebuilt here start at the same page 8 that the
			// write loop begins with.
			if(i>7){
				byte[] curentb = memList.get(i);
				for(byte b : curentb){
					lb.add(b);
				}
			}
		}
		byte[] bytes = new byte[lb.size()];
		for(int i=0; i<lb.size(); i++){
			bytes[i] = lb.get(i);
		}

		String[] keys = Util.getKeys(prodNo);
		String encryptkey = keys[0];
		String hashkey = keys[1];
		datab = Util.crypt(Cipher.ENCRYPT_MODE, uidb, bytes, encryptkey, hashkey, prodNo);
		datab = Arrays.copyOf(datab, datab.length);
	}

	/*キャラクター変換処理*/
	public void convertCharacterData(byte[] uidb, int prodNo) throws Exception {
		byte[] data = Arrays.copyOf(datab, datab.length);
		byte[] edata = Util.decrypt(iuidb, data, prodNo);
		String[] keys = Util.getKeys(prodNo);
		String encryptkey = keys[0];
		String hashkey = keys[1];
		datab = Util.crypt(Cipher.ENCRYPT_MODE, uidb, edata, encryptkey, hashkey, prodNo);
		datab = Arrays.copyOf(datab, datab.length);
	}

	/*
	 * パスワード生成
	 */
	private byte[] createPass(byte[] uidb, int prodNo)throws Exception {
		String[] keys = Util.getKeys(prodNo);
		String encryptkey = keys[0];
		String hashkey = keys[1];
		byte[] passBytes = new byte[4];
		if (encryptkey == null || hashkey == null) {
			errno = 10020;
			throw new IOException("An unexpected error occurred.");
		}
		final int mbyteleng = 4;
		byte[] encryptbyte = encryptkey.getBytes();
		byte[] keybyte = hashkey.getBytes();

		try {
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret_key = new SecretKeySpec(encryptbyte ,
					"HmacSHA256");
			sha256_HMAC.init(secret_key);
			byte[] byteData = sha256_HMAC.doFinal(uidb);

			//前半
			Util.logVerbose(byteData, 0);

			byte[] MergeBin = Util.mergeHalves(byteData, Util.isVBBE(prodNo));
			//後半
			Util.logVerbose(MergeBin, 0);
			Mac sha256_HMAC2 = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret_key2 = new SecretKeySpec(keybyte, "HmacSHA256");
			sha256_HMAC2.init(secret_key2);

			byte[] rawHmac = sha256_HMAC2.doFinal(MergeBin);
			Util.logVerbose(rawHmac, 0);

			// The password is the last 4 bytes (28-31) of the second 32-byte HMAC-SHA256.
			System.arraycopy(rawHmac, 28, passBytes, 0, mbyteleng);
			Util.logVerbose(passBytes, 0);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return passBytes;
	}

	private byte[] createPass(byte[] iuidb, byte[] toyInfo) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		try {
			String passwordResponse = webApiClient.requestPassword(iuidb, toyInfo);
			return java.util.Base64.getDecoder().decode(passwordResponse);
		} catch (Exception ex) {
			errno = 50100;
			throw ex;
		}
	}

	private byte[] getStatusChangeTransceiveCommand(int prodNo, byte[] headResp, byte action) {
		byte[] psch = new byte[0];
		if (ToyType.fromValue(prodNo) == ToyType.Digimon ||
				ToyType.fromValue(prodNo) == ToyType.CHARACTERS) {
			// Byte 0x06 is the status page, and the action byte goes in a different slot per type:
			// slot 4 for Digimon and CHARACTERS, slot 3 for VBBE. An unknown product type gives an
			// empty command.
			psch = new byte[] { (byte) 0xa2, (byte) 0x06, headResp[8], headResp[9], action, headResp[11] };
		} else if (ToyType.fromValue(prodNo) == ToyType.VBBE) {
			psch = new byte[] { (byte) 0xa2, (byte) 0x06, headResp[8], action, headResp[10], headResp[11] };
		}
		return psch;
	}

	private byte[] getStatusChangeTransceiveCommand(int prodNo, byte[] headResp, byte action, int dim) {
		// The dim number is written big-endian. For example, 300 becomes 0x01 0x2C, and only the
		// low byte is used for the non-VBBE types.
		byte[] dimBr = ByteBuffer.allocate(2).putShort((short) dim).array();
		byte[] psch = new byte[0];
		if (ToyType.fromValue(prodNo) == ToyType.Digimon ||
				ToyType.fromValue(prodNo) == ToyType.CHARACTERS) {
			psch = new byte[] { (byte) 0xa2, (byte) 0x06, headResp[8], (byte) dim, action, headResp[11] };
		} else if (ToyType.fromValue(prodNo) == ToyType.VBBE) {
			psch = new byte[] { (byte) 0xa2, (byte) 0x06, headResp[8], action, dimBr[0], dimBr[1] };
		}
		return psch;
	}

	private int passwordAuth(byte[] uidb, int prodNo)throws Exception {
		byte[] pwd = createPass(uidb, prodNo);
		Util.logDebug(pwd, 0);
		byte[] authPdata = new byte[] { 0x1B, pwd[0], pwd[1], pwd[2], pwd[3] };
		byte[] authResp = nfca.transceive(authPdata);
		return authResp.length;
	}

	private int passwordAuth(byte[] iuidb, byte[] toyInfo) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		byte[] pwd = createPass(iuidb, toyInfo);
		Util.logDebug(pwd, 0);
		byte[] authPdata = new byte[] { 0x1B, pwd[0], pwd[1], pwd[2], pwd[3] };
		byte[] authResp = nfca.transceive(authPdata);
		return authResp.length;
	}

	//===== Util =====================================================================================
	//NFCが利用可能かどうかをチェックします。
	public boolean _CheckNFC(){
		if(mNfcAdapter == null){
			Log.e(mtag, "nfc is not available");
			return false;
		}
		if(!mNfcAdapter.isEnabled()) return false;
		return true;
	}

	/*
	 * NFCセッション開始（タイムアウト監視と状態リセット）
	 */
	public void beginNFCSession(){
		if( mtimer != null) {
			mtimer.cancel();
			mtimer.purge();
		}
		ctt =
				new TimerTask() {
					@Override
					public void run() {
						tcount++;
						// The timer only ends the session while no tag is connected, so a transfer
						// in progress is never cut off by the timeout.
						if(readyf && nfca == null)
							if (tcount > maxtime) {
								unityCallback.sendError(errno + ": time out.");
								endNFCSession();
								return;
							}
					}
				};
		// This is a daemon timer, so it cannot keep the process alive. It first fires after 1
		// second and then every second.
		mtimer = new Timer(true);
		mtimer.schedule(ctt,1000,1000);
		tcount = 0;
		pretry = 0;
		retrycnt = 5;
		encstring = "";
		errno = 0;
		stat = 0;
		if (nfca != null) {
			try{
				nfca.close();
			}catch(IOException e1){
				e1.printStackTrace();
			}
		}
		nfca = null;
		readyf = true;
		if (mNfcAdapter != null) {
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, techList);
		}
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Toast.makeText(currentActivity, readyToast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/*
	 * NFCセッション終了（タイマー停止と状態リセット）
	 */
	public void endNFCSession(){
		if( mtimer != null){
			mtimer.cancel();
			mtimer.purge();
		}
		tcount = 0;
		mtimer = null;
		nfca = null;
		smode = null;
		datab = null;
		readyf = false;
		// disableForegroundDispatch throws IllegalStateException when the activity is not resumed,
		// which can happen when this is called from a worker or timer thread. That exception is
		// ignored.
		try {
			if (mNfcAdapter != null) mNfcAdapter.disableForegroundDispatch(this);
		}catch(IllegalStateException e){
		}
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Toast.makeText(currentActivity, endToast, Toast.LENGTH_SHORT).show();
				UnityPlayer.UnitySendMessage(unityCallback.gameObject, "OnNFCProgressFinished", "finish");
			}
		});
	}
	/*
	 * セッションモードを設定して開始
	 */
	public void _CallReadHeader(){
		debugf = 1;
		smode = SessionMode.ReadHeader;
		startp = 0;
		endp = 0;
		datab = null;
		beginNFCSession();
	}

	public void _CallReadChara(int debug){
		debugf = debug;
		smode = SessionMode.ReadCharacter;
		startp = 0;
		endp = 0;
		datab = null;
		toySessionId = null;
		beginNFCSession();
	}

	public void _CallReturnCheck(byte[] iuidb, int dim, int num, boolean ch2, boolean debug){
		debugf = debug ? 1 : 0;
		smode = !ch2 ? SessionMode.ReturnCheck : SessionMode.ReturnCheck2;
		startp = 0;
		endp = 0;
		this.iuidb = iuidb;
		datab = null;
		this.dimno = dim;
		this.targetProductID = num;
		this.toySessionId = null;
		beginNFCSession();
	}

	public void _CallReturnCharacter(byte[] iuidb, byte[] data, int dim, int tProductId, String json, boolean debug){
		this.debugf = debug ? 1 : 0;
		smode = SessionMode.ReturnCharacter;
		startp = 0;
		endp = 0;
		this.datab = data;
		this.iuidb = iuidb;
		this.dimno = dim;
		this.targetProductID = tProductId;
		this.updateParamsJson = json;
		beginNFCSession();
	}

	private int[] validDimNumberList = new int[0];

	private void setDimNumberList(String list) {
		if(list.length() > 0) {
			// The list is parsed as comma-separated integers, and a bad item throws
			// NumberFormatException. An empty string leaves the previous list unchanged.
			String[] chunks = list.split(",");
			int[] dnums = new int[chunks.length];
			if (dnums.length > 0) {
				for (int i = 0; i < dnums.length; i++) {
					dnums[i] = Integer.parseInt(chunks[i]);
				}
				validDimNumberList = dnums;
			} else {
				validDimNumberList = new int[0];
			}
			Arrays.toString(validDimNumberList);
		}
	}

	public void _SetToastMessages(String ready, String start, String end, String retry){
		readyToast = ready;
		startToast = start;
		endToast = end;
		retryToast = retry;
	}

	public void _SetTargetProductID(int productId){
		this.targetDeviceID = productId;
	}

	public void _SetTransferSetting(int tProductId, String dimNumber,
			String transferUrl, int ipId, String gs2UserId){
		this.targetDeviceID = tProductId;
		setDimNumberList(dimNumber);
		this.ipID = ipId;
		this.gs2UserID = gs2UserId;
		this.webApiClient = new WebApiClient(transferUrl);
	}

	public void _CancelNFC(){
		//タグ処理中はキャンセルしない
		if (readyf && nfca != null) {
			return;
		}
		errno = 200;
		unityCallback.sendError(errno + ": user cancel");
		endNFCSession();
	}

	public void _initialize(String callback){
		this.unityCallback = new UnityCallback(callback);
	}
}
