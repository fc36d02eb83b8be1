/*
 * Downloads a text file off the UI thread and leaves the outcome in public fields for a caller
 * that polls them. doInBackground returns the body or null. onPostExecute runs on the UI thread
 * and turns that into result plus finished, or into failed. Both flags stay false while the task
 * runs.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the URL in args[0] in the background, in HttpPostTask's style. The caller polls: on a 200
 * the body, with its line breaks, is in result and finished is set; on any failure failed is set.
 */
public class DownloadTask extends AsyncTask<Object, Void, String> {

	public boolean finished;
	public boolean failed;
	public String result = "";

	public DownloadTask(Context context) {
	}

	@Override
	protected String doInBackground(Object... args) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL((String) args[0]).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			// Any status other than 200 returns null, which sets failed.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			StringBuilder body = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, the last one too, ends with \n, whatever line breaks the server
				// sent.
				body.append(line).append('\n');
			}
			reader.close();
			return body.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String body) {
		if (body == null) {
			failed = true;
		} else {
			result = body;
			finished = true;
		}
	}
}
