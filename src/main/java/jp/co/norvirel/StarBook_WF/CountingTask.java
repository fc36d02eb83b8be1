/*
 * Runs catalog loading on a background thread and relays a running count to one listener on the UI
 * thread, which receives each published count and then the final count plus 100 through the same
 * onProgress callback.
 */
package jp.co.norvirel.StarBook_WF;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import unnamed.SkyCatalog;

/**
 * Calls catalog.loadNext until it returns false, counting successful loads upward from the
 * starting value n[0].
 */
public class CountingTask extends AsyncTask<Integer, Integer, Integer> {
	
	public interface ProgressListener {
		public void onProgress(int progress);
	}
	
	public ProgressListener listener;
	
	public AssetManager assets;
	public SkyCatalog catalog;
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		reportProgress(values);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		notifyDone(result);
	}
	
	@Override
	protected Integer doInBackground(Integer... n) {
		// 読み込みが続く間、進捗を1ずつ進める
		while (catalog.loadNext(assets)) {
			Log.d("debug", "" + n[0]);
			n[0]++;
			publishProgress(n[0]);
		}
		return n[0];
    }
	
	public void reportProgress(Integer... values) {
		if (listener != null) {
			listener.onProgress(values[0]);
		}
	}
	
	public void notifyDone(Integer result) {
		if (listener != null) {
			// The final count is offset by 100 on the progress callback: starting at 0 with three
			// successful loads, the listener sees 1, 2, 3 and then 103.
			listener.onProgress(result + 100);
		}
	}
	
	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}
}
