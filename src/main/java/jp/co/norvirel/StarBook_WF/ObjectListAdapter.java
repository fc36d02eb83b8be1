/*
 * Supplies list rows in one of two modes, fixed by the constructor used. In object mode, each row
 * shows a label, a sub-label and an icon from parallel arrays; night mode tints the icon red. In
 * type mode, each row shows a type name, a julian date string and a star name. A tap on any row
 * reports the search type and row position, plus the julian string in type mode, to the registered
 * ItemClickListener.
 */
package jp.co.norvirel.StarBook_WF;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ObjectListAdapter extends BaseAdapter {
	
	public interface ItemClickListener {
		public abstract void onItemClick(SearchType type, int objId, String julian, boolean isObject);
	}
	
	public static enum SearchType {
		OBJTYPE,	//オブジェクトタイプ検索
		GOTOOBJ,//天体
		MESSIER,//メシエ天体
		NGC,	//ＮＧＣ天体
		IC,		//ＩＣ天体
		SOLAR,	//太陽系天体
		STAR_NAME, //恒星の正式名称
		SEIZA_BY, //星座索引BY
		SEIZA_FR, //星座索引fr
		SEIZA,	//星座：星座一覧
		FAMOUSOBJ,//有名な天体
		COMET, //彗星
		USER, //ユーザビュー
		HOME,	//ホームポジション
		NGC_NO, //NGCNo
		IC_NO, //ICNo
		STAR_BY, //恒星揃
		STAR_FR, //恒星fr
		STAR_BY_END, //恒星揃
		STAR_FR_END, //恒星fr
		CHART_CENTER, //チャートの中心
		ALIGN, //三星見合わせ
		NON;
		/**
		 * Returns a new array holding every constant in declaration order, with NON last.
		 */
		public static SearchType[] all() {
				return new SearchType[] { OBJTYPE, GOTOOBJ, MESSIER, NGC, IC, SOLAR, STAR_NAME, SEIZA_BY, SEIZA_FR, SEIZA, FAMOUSOBJ,
					COMET, USER, HOME, NGC_NO, IC_NO, STAR_BY, STAR_FR, STAR_BY_END, STAR_FR_END, CHART_CENTER, ALIGN, NON };
		}
    }
	
	public SearchType searchType;
	public ItemClickListener listener;
	/**
	 * Selects which array set getCount and getView read; only the type-mode constructor clears it.
	 */
	public boolean objectMode = true;
	/**
	 * Static, so it is shared by all adapters and replaced by each constructor call.
	 */
	public static LayoutInflater inflater = null;
	public Context context;
	
	//for object mode
	public String subLabels[];
	/**
	 * Object mode: labels sets the row count, so subLabels and imageIds must be at least as long.
	 */
	public String labels[];
	public int imageIds[];
	//for type mode
	public String typeNames[];
	/**
	 * Type mode: starNames sets the row count, so typeNames and julianDates must be at least as
	 * long.
	 */
	public String julianDates[];
	public String starNames[];
	
	public Resources r;
	public boolean tablet;
	public boolean nightMode = false;
	
	public ObjectListAdapter(StarBook_WF context, SearchType type, String[] subLabels, String labels[], int imageIds[],
							 Resources r, boolean tablet, boolean nightMode) {
		this.searchType = type;
		this.subLabels = subLabels;
		this.labels = labels;
		this.context = context;
		this.imageIds = imageIds;
		this.r = r;
		this.tablet = tablet;
		this.nightMode = nightMode;
	    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public ObjectListAdapter(StarBook_WF context, SearchType type,
							 String[] typeNames, String[] julianDates, String[] starNames,
							 Resources r, boolean tablet, boolean nightMode) {
		super();
		objectMode = false;
		this.context = context;
		this.searchType = type;
		this.typeNames = typeNames;
		this.julianDates = julianDates;
		this.starNames = starNames;
		this.r = r;
		this.tablet = tablet;
		this.nightMode = nightMode;
	    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public class ObjectViewHolder{
		public TextView title;
		public TextView subtitle;
		public ImageView image;
	}
	public class TypeViewHolder{
		public TextView typeView;
		public TextView julianView;
		public TextView nameView;
	}
	
	@Override
	public int getCount() {
		// In each mode, the arrays of the other mode are never assigned, so only the active mode's
		// arrays are read here.
		if (objectMode) return labels.length;
		else return starNames.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A new view is inflated on every call and convertView is ignored, so the holders are only
		// local shorthand and are never stored as tags.
		ObjectViewHolder objHolder = null;
		TypeViewHolder typeHolder = null;
		View vi = null;
		
		if (objectMode) {
			objHolder = new ObjectViewHolder();
		    if (tablet) vi = inflater.inflate(R.layout.object_list_tablet, null);		    
		    else vi = inflater.inflate(R.layout.object_list, null);
		    // Only the first row gets a background colour, which differs between modes and between
		    // day and night.
		    if (position == 0) {
		    	vi.setBackgroundColor(nightMode ? Color.rgb(40, 0, 0) : Color.rgb(30, 60, 128));	    	
		    }
		    objHolder.title = (TextView)vi.findViewById(R.id.textView);
		    objHolder.subtitle = (TextView)vi.findViewById(R.id.textViewlize);
		    objHolder.image = (ImageView)vi.findViewById(R.id.imageView);

			objHolder.subtitle.setText(subLabels[position]);
			objHolder.subtitle.setTextColor(nightMode ? Color.rgb(100, 0, 0) : Color.WHITE);
			objHolder.title.setText(labels[position]);
			objHolder.title.setTextColor(nightMode ? Color.rgb(100, 0, 0) : Color.WHITE);

			// リソースからビットマップを読み込む
			Bitmap bitmap = BitmapFactory.decodeResource(r, imageIds[position]);
			// decodeResource can yield null, and tintBitmap passes null through unchanged.
			objHolder.image.setImageBitmap(tintBitmap(bitmap, nightMode));
		} else {
			typeHolder = new TypeViewHolder();
		    if (tablet) vi = inflater.inflate(R.layout.object_list_tablet2, null);		    
		    else vi = inflater.inflate(R.layout.object_list2, null);
		    if (position == 0) {
		    	vi.setBackgroundColor(nightMode ? Color.rgb(40, 0, 0) : Color.rgb(0, 40, 90));	    	
		    }
		    typeHolder.typeView = (TextView)vi.findViewById(R.id.textViewType);
		    typeHolder.julianView = (TextView)vi.findViewById(R.id.textViewJulian);
		    typeHolder.nameView = (TextView)vi.findViewById(R.id.textViewName);
			typeHolder.typeView.setText(typeNames[position]);
			typeHolder.julianView.setText(julianDates[position]);
			typeHolder.nameView.setText(starNames[position]);
			typeHolder.typeView.setTextColor(nightMode ? Color.rgb(100, 0, 0) : Color.WHITE);
			typeHolder.julianView.setTextColor(nightMode ? Color.rgb(100, 0, 0) : Color.WHITE);
			typeHolder.nameView.setTextColor(nightMode ? Color.rgb(100, 0, 0) : Color.WHITE);
		}
		
		// objId is the row position, not an object number. Object mode sends an empty julian
		// string, and type mode sends julianDates for that row.
		vi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (objectMode) listener.onItemClick(searchType, position, "", objectMode);
				else listener.onItemClick(searchType, position, julianDates[position], objectMode);
			}
		});

		return vi;
	}
	
	/**
	 * With flag set, copies the image into a new ARGB_8888 bitmap and paints half-opaque dark red
	 * over it. With the default source-over blend, a white pixel (255,255,255) becomes about
	 * (191,127,127). The input bitmap is left untouched.
	 */
	public final Bitmap tintBitmap(Bitmap bitmap, boolean flag) {
		
		if (!flag || bitmap == null) return bitmap;

		//画像加工用にビットマップの変数定義
	    Bitmap alteredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		//画像加工用にビットマップのキャンバス変数定義
	    Canvas canvas = new Canvas(alteredBitmap);
	    Paint paint = new Paint();
		
	    canvas.drawBitmap(bitmap, 0, 0, paint);
	    canvas.drawARGB(128, 128, 0, 0);

	    return alteredBitmap;
	}
	
	public void setListener(ItemClickListener listener) {
		this.listener = listener;
	}
}
