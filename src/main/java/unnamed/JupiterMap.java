/*
 * Fills a flat, row-major colour table once, at construction, and it never changes afterwards.
 * Latitude rows fall into alternating zone and belt bands, and the colour does not vary with
 * longitude.
 */
package unnamed;

/**
 * Jupiter's surface map for PlanetRenderer: 61 rows (latitude) of 180 columns (2° of longitude),
 * three entries (blue, green, red) each. A plain map of light zones and darker belts.
 */
public class JupiterMap
{
   public int[] map = new int[61 * 180 * 3 + 10];

   public JupiterMap()
   {
      for (int row = 0; row < 61; row++)
      {
         // Bands are six rows wide: rows 0–5 are zone, 6–11 belt, and so on, and row 60 starts an
         // eleventh band, which is a zone.
         boolean belt = (row / 6) % 2 == 1;
         for (int col = 0; col < 180; col++)
         {
            // Three entries per cell, so row 1, column 2 starts at (180 + 2) × 3 = 546.
            int i = (row * 180 + col) * 3;
            map[i] = belt ? 90 : 170;
            map[i + 1] = belt ? 130 : 205;
            map[i + 2] = belt ? 170 : 225;
         }
      }
   }
}
