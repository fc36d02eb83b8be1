/*
 * Sends one string as a UTF-8 text/plain POST body on a background thread and hands the response
 * body to a Callback on the UI thread. The caller passes the URL and the body as the two execute
 * arguments. doInBackground returns the response lines joined together, an empty string on a
 * non-200 status or a malformed URL, or null on a read timeout. onPostExecute forwards that value
 * to callback.onResult.
 */
package jp.co.norvirel.StarBook_WF;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpPostTask extends AsyncTask<String, Void, String> {
	
	public static abstract class Callback {
		public void onResult(String result) { }
	}
	
	public Callback callback;
	/**
	 * Milliseconds, used only as the read timeout; no connect timeout is set.
	 */
	public int timeout = 5 * 1000;
	
	@Override
	protected String doInBackground(String... args) {
		
		String url = args[0];
		String data = args[1];
		
		// これをレスポンスとして返す
		StringBuffer response = new StringBuffer("");
		
		HttpURLConnection connection = null;
		try {
			URL obj = new URL(url);
			connection = (HttpURLConnection) obj.openConnection();
			connection.setRequestMethod("POST");

			// POST で送信するときは必ずこの設定が必要!
			connection.setDoOutput(true);

			// Redirects are not followed, so a 3xx reply fails the 200 check below and yields an
			// empty string.
			connection.setInstanceFollowRedirects(false);
			connection.setReadTimeout(timeout);
			connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
			// Counts encoded bytes, not characters: a one-character body "星" gives a length of 3.
			connection.setRequestProperty("Content-Length", String.valueOf(data.getBytes("UTF-8").length));

			connection.connect();

			PrintStream ps = new PrintStream(connection.getOutputStream(), false, "UTF-8");
			ps.print(data);
			ps.close();

			// HTTP の 200 以外は URLConnection$getInputStream() が例外を吐くことに注意。
			int status = connection.getResponseCode();
			
			if (status == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				// readLine drops line terminators, so a multi-line body comes back as one string
				// with no newlines.
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			// onPostExecute hands the null to the callback, once, on the UI thread.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return response.toString();
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// setCallback must have been called before the task finishes, because onResult is invoked
		// without a null check.
		callback.onResult(result);
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
