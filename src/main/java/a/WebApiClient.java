/*
 * Sends a tag's uid and toy info, each Base64-encoded, as one JSON POST body to the URL given at
 * construction, and returns the "password" string field of the JSON reply. I/O failures, including
 * the server's reply, are rethrown as UncheckedIOException. A reply without that field raises
 * JSONException to the caller.
 */
package a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 引き継ぎ用Webクライアント
 */
public class WebApiClient {

	private final String transferUrl;

	public WebApiClient(String transferUrl){
		this.transferUrl = transferUrl;
	}

	//uidとトイ情報を送り、パスワード（Base64）を受け取る
	public String requestPassword(byte[] iuidb, byte[] toyInfo) throws JSONException {
		JSONObject req = new JSONObject();
		req.put("uid", Base64.getEncoder().encodeToString(iuidb));
		req.put("toyInfo", Base64.getEncoder().encodeToString(toyInfo));
		try {
			// A new connection is opened on each call. An HTTP error status makes getInputStream
			// throw IOException, which ends up as UncheckedIOException.
			HttpURLConnection con = (HttpURLConnection) new URL(transferUrl).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = con.getOutputStream()) {
				os.write(req.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream is = con.getInputStream()) {
				String res = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				return new JSONObject(res).getString("password");
			} finally {
				// Runs even when reading or parsing the reply fails, so the connection is released
				// on every path past the write.
				con.disconnect();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
