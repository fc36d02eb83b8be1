/*
 * Backs a list view in which each row shows one string from the supplied list. Every getView call
 * inflates a fresh one-TextView row. Its text size follows the public large flag and its colour
 * follows the night-mode flag fixed at construction. A tap on a row hands that row's position to
 * the OnChoiceListener, so setListener must be called before any row can be tapped.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.norvirel.StarBook_WF.R;

public class CometListAdapter extends BaseAdapter {
	/**
	 * Each adapter inflates its rows with its own context.
	 */
	private LayoutInflater inflater;
	private OnChoiceListener listener;
	private boolean nightMode;
	public boolean large = false;

	public void setListener(OnChoiceListener lst) {
		listener = lst;
	}

	public static OnChoiceListener getListener(CometListAdapter adapter) {
		return adapter.listener;
	}

	public interface OnChoiceListener {
		void onItemSelected(int pos) ;
	}

	private Context context;
	/**
	 * Each element is cast to CharSequence when its row is drawn, so every element must be a
	 * CharSequence such as a String.
	 */
	private final List items;

	public CometListAdapter(Context context, List items, boolean nightMode) {
		super();
		this.items = items;
		this.context = context;
		this.nightMode = nightMode;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the element; a caller that needs the text must index
		// the items list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ItemHolder holder;
		holder = new ItemHolder();
		v = inflater.inflate(R.layout.object_list1, null);
		holder.label = (TextView) v.findViewById(R.id.textView);
		// setTextSize(float) takes scaled pixels, so the large flag picks 20 sp and normal mode
		// picks 14 sp.
		float tsize = large ? 20 : 14;
		holder.label.setTextSize(tsize);
		holder.label.setText((CharSequence)items.get(position));
		int c = nightMode ? Color.rgb(200, 100, 0) : Color.WHITE;
		holder.label.setTextColor(c);

		// Itemをクリックした時
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				getListener(CometListAdapter.this).onItemSelected(position);
			}
		});
		return v;
	}

	public class ItemHolder {
		public TextView label;
	}
}
