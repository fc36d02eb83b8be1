/*
 * Fills a flat, row-major colour table once, at construction: white over four rows at each pole,
 * red-orange everywhere else, with no change along longitude.
 */
package unnamed;

/**
 * Mars's surface map for PlanetRenderer: 61 rows (latitude) of 180 columns (2° of longitude),
 * three entries (blue, green, red) each. A plain red-orange map with white polar caps.
 */
public class MarsMap
{
   public int[] map = new int[61 * 180 * 3 + 10];

   public MarsMap()
   {
      for (int row = 0; row < 61; row++)
      {
         // Rows 0–3 and 57–60 form the caps.
         boolean cap = row < 4 || row > 56;
         for (int col = 0; col < 180; col++)
         {
            int i = (row * 180 + col) * 3;
            map[i] = cap ? 240 : 60;
            map[i + 1] = cap ? 240 : 100;
            map[i + 2] = cap ? 240 : 200;
         }
      }
   }
}
