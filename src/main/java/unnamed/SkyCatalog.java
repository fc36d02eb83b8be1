/*
 * Holds one fixed-size array of stars, indexed by star id and prefilled with a placeholder, which
 * loadNext overwrites one asset chunk at a time. Callers keep calling loadNext until it returns
 * false. chunksLoaded both names the next file and counts the chunks read successfully.
 */
package unnamed;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The star catalogue: one slot per star id (the constellation figures and the named-star table
 * index it directly), each with a J2000 unit vector and its magnitude times ten. The stars come
 * from the assets stars/stars1.csv, stars2.csv, … one chunk per loadNext call; a slot that no
 * chunk fills holds a faint placeholder at the pole, so that no id meets a missing star.
 */
public class SkyCatalog
{
   /**
    * Every id must be below this value; a line whose id is not ends up in the RuntimeException
    * handler and ends that chunk's load.
    */
   public static final int SIZE = 182000;

   public static class Star
   {
      public double[] coordinates; // x, y, z: x towards RA 0h, z towards the north pole
      public long magnitude;       // visual magnitude x 10

      public Star(double[] coordinates, long magnitude)
      {
         this.coordinates = coordinates;
         this.magnitude = magnitude;
      }
   }

   public Star[] stars;
   public int chunksLoaded;

   public static SkyCatalog instance;

   public static SkyCatalog getInstance()
   {
      if (instance == null)
         instance = new SkyCatalog();

      return instance;
   }

   public SkyCatalog()
   {
      stars = new Star[SIZE];
      // Every slot shares one placeholder Star object with magnitude 990 (99.0), and that value is
      // how a slot no chunk filled can be told apart.
      Arrays.fill(stars, new Star(new double[] { 0.0, 0.0, 1.0 }, 990L));
   }

   /**
    * Reads the next chunk of stars; false once there is none left (or it can't be read).
    */
   public boolean loadNext(AssetManager assets)
   {
      // The first call reads stars1.csv; because chunksLoaded grows only on success, the same file
      // is asked for again after a failure.
      String name = "stars/stars" + (chunksLoaded + 1) + ".csv";
      try (BufferedReader in = new BufferedReader(new InputStreamReader(assets.open(name), StandardCharsets.UTF_8)))
      {
         String line;
         while ((line = in.readLine()) != null)
         {
            if (line.startsWith("#") || line.trim().isEmpty())
               continue;
            // Columns are id, right ascension in hours, declination in degrees, and magnitude.
            String[] f = line.split(",");
            // Hours times 15 gives degrees: 6.75 h becomes 101.25°, so Sirius at Dec -16.7° gets x
            // ≈ 0.958 × -0.195 ≈ -0.187.
            double ra = Math.toRadians(Double.parseDouble(f[1]) * 15.0);
            double dec = Math.toRadians(Double.parseDouble(f[2]));
            stars[Integer.parseInt(f[0].trim())] = new Star(new double[] {
                  Math.cos(dec) * Math.cos(ra), Math.cos(dec) * Math.sin(ra), Math.sin(dec) },
                  Math.round(Double.parseDouble(f[3]) * 10.0));
         }
      }
      catch (FileNotFoundException e)
      {
         // A missing file is the normal end of the chunk list, so it returns false without
         // logging.
         return false;
      }
      catch (IOException | RuntimeException e)
      {
         // A bad line stops the chunk midway, and the stars already written from that chunk stay
         // in place.
         Log.d("Moon", "star chunk " + name + ": " + e);
         return false;
      }
      chunksLoaded++;
      return true;
   }
}
