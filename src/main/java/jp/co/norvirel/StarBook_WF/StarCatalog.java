/*
 * Holds star records in one lazily created shared instance: a 100-slot array of Star objects, all
 * null until filled, plus an untyped list.
 */
package jp.co.norvirel.StarBook_WF;

import java.util.ArrayList;

public class StarCatalog {
	public static StarCatalog instance = null;
	public static class Star implements Cloneable {
		public double ra;
		public double dec;
		public String name;
		public String designation;
		public int code; //番号
		public int level; //等級
		
		public Star() {}
		
		public Star(double ra, double dec, String name, String designation, int code, int level) {
			this.ra = ra;
			this.dec = dec;
			this.name = name;
			this.designation = designation;
			this.code = code;
			this.level = level;
		}
		
		/**
		 * Shallow copy, so the strings are shared with the source. Returns null if super.clone
		 * throws.
		 */
		@Override
		public Star clone(){
			Star star = null;
			try {
				star = (Star)super.clone();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return star;
		}
	}
	
	public Star[] stars;
	public final int capacity = 100;
	public ArrayList entries = new ArrayList();
	
	/**
	 * Creates the instance on the first call. The public constructor still allows separate
	 * instances.
	 */
	public static StarCatalog getInstance() {
		if (instance == null) instance = new StarCatalog();
		return instance;
	}
	
	public StarCatalog() {
		stars = new Star[100];
	}
}
