/*
 * Parses the deep-sky catalogue file into entry arrays shared through a lazily created instance.
 * loadAssets reads each line into an entry, sorts it into an NGC, IC or other list by its first
 * column, and notes its Messier number. Only after the whole file has parsed does it replace the
 * arrays, order the entries as NGC, IC, then other, and rebuild the Messier index against that
 * order.
 */
package unnamed;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The NGC and IC catalogues with the Messier index, read from the asset ngcic.csv. entries holds
 * every object (the NGC ones, then IC, then those in neither); indexByNumber[m] is the index in
 * entries of Messier object m, -1 when there is none.
 */
public class Catalog
{
   public static class CatalogEntry
   {
      public int number;       // NGC or IC number, 0 for neither
      public int type;         // 1 galaxy, 2 nebula, 3 planetary nebula, 4 open cluster, 5 globular cluster
      public int group;        // size group, 0 to leave it off the chart
      public float[] position; // J2000 unit vector
   }

   public CatalogEntry[] firstEntries = new CatalogEntry[0];  // NGC
   public CatalogEntry[] secondEntries = new CatalogEntry[0]; // IC
   public CatalogEntry[] entries = new CatalogEntry[0];
   public int[] indexByNumber = new int[111];

   public static Catalog instance;

   public static Catalog getInstance()
   {
      if (instance == null)
         instance = new Catalog();

      return instance;
   }

   /** Reads ngcic.csv; false (and the catalogue left as it was) when it can't be read. */
   public boolean loadAssets(AssetManager assets)
   {
      ArrayList<CatalogEntry> ngc = new ArrayList<>(), ic = new ArrayList<>(), other = new ArrayList<>();
      ArrayList<CatalogEntry> read = new ArrayList<>();
      ArrayList<Integer> messier = new ArrayList<>();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(assets.open("ngcic.csv"), StandardCharsets.UTF_8)))
      {
         String line;
         while ((line = in.readLine()) != null)
         {
            if (line.startsWith("#") || line.trim().isEmpty())
               continue;
            // The columns are the catalogue letter, number, type, group, RA in hours, Dec in
            // degrees, and a Messier number that counts only when above 0.
            String[] f = line.split(",");
            CatalogEntry e = new CatalogEntry();
            e.number = Integer.parseInt(f[1]);
            e.type = Integer.parseInt(f[2]);
            e.group = Integer.parseInt(f[3]);
            // Hours times 15 give degrees, so 6 h is 90°; with a Dec of 0 the vector is (0, 1, 0).
            double ra = Math.toRadians(Double.parseDouble(f[4]) * 15.0);
            double dec = Math.toRadians(Double.parseDouble(f[5]));
            e.position = new float[] { (float) (Math.cos(dec) * Math.cos(ra)),
                  (float) (Math.cos(dec) * Math.sin(ra)), (float) Math.sin(dec) };
            (f[0].equals("N") ? ngc : f[0].equals("I") ? ic : other).add(e);
            read.add(e);
            messier.add(Integer.parseInt(f[6]));
         }
      }
      catch (IOException | RuntimeException e)
      {
         Log.d("Moon", "ngcic.csv: " + e);
         return false;
      }
      firstEntries = ngc.toArray(new CatalogEntry[0]);
      secondEntries = ic.toArray(new CatalogEntry[0]);
      ArrayList<CatalogEntry> all = new ArrayList<>(ngc);
      all.addAll(ic);
      all.addAll(other);
      entries = all.toArray(new CatalogEntry[0]);
      Arrays.fill(indexByNumber, -1);
      for (int i = 0; i < read.size(); i++)
         if (messier.get(i) > 0)
            indexByNumber[messier.get(i)] = all.indexOf(read.get(i));
      return true;
   }
}
