/*
 * Builds the named-star table lazily, once, from a fixed list of rows, and regroups the rows by
 * constellation using ConstellationCatalog's list as it stands at build time. getInstance owns the
 * one built table, and load only triggers that build early. The public constructor copies the
 * table's two array references, so every view shares the same arrays. Readers walk entries from
 * starOffsets[c] up to starOffsets[c + 1] and follow catalogIndex into SkyCatalog.stars.
 */
package unnamed;

/**
 * The named-star table: per star its names by language (0 ja, 1 en, 2 fr, 3 de, 4 it, 5 es), its
 * Bayer label, its Flamsteed number and its index in the star catalogue (SkyCatalog.stars). Rows
 * are kept in constellation order; starOffsets[c] is the first row of constellation c (the index
 * in ConstellationCatalog.constellations) and starOffsets[c + 1] the row after its last.
 */
public class ObservationTable
{
   /**
    * An inner, non-static class, so each entry belongs to the ObservationTable instance that
    * creates it, here the one the private constructor builds.
    */
   public class StarEntry
   {
      public String[] names;
      public String designation; // Bayer label, "" when none
      public int rank;           // Flamsteed number, 0 when none
      public int catalogIndex;   // index in SkyCatalog.stars
      public String constellation; // abbreviation, as ConstellationCatalog names[7]

      /** The proper name stands in every language but Japanese. */
      public StarEntry(String constellation, String nameJa, String name,
                       String designation, int rank, int catalogIndex)
      {
         // Slots 1–5 hold the same string, so any language index from 1 to 5 returns the proper
         // name; rows that have only a Bayer label carry "" in every slot.
         names = new String[] { nameJa, name, name, name, name, name };
         this.designation = designation;
         this.rank = rank;
         this.catalogIndex = catalogIndex;
         this.constellation = constellation;
      }
   }

   /**
    * After the build every row appears exactly once, and the array has exactly one slot per row.
    */
   public StarEntry[] entries;
   /**
    * Has constellations.length + 1 slots; the last one marks where the rows whose abbreviation
    * matches no constellation begin, and those rows run to the end of entries.
    */
   public int[] starOffsets;

   public static ObservationTable instance;

   /** Builds the table once; the splash calls it before anything reads the table. */
   public static void load()
   {
      getInstance();
   }

   public static ObservationTable getInstance()
   {
      if (instance == null)
         instance = new ObservationTable(true);

      return instance;
   }

   /** A view of the loaded table. */
   public ObservationTable()
   {
      // Calling getInstance here builds the shared table if nothing has built it yet, so a view
      // never holds null arrays.
      entries = getInstance().entries;
      starOffsets = getInstance().starOffsets;
   }

   private ObservationTable(boolean build)
   {
      StarEntry[] rows = new StarEntry[]
      {
         new StarEntry("CMa", "シリウス", "Sirius", "α", 9, 1),
         new StarEntry("Car", "カノープス", "Canopus", "α", 0, 2),
         new StarEntry("Boo", "アークトゥルス", "Arcturus", "α", 16, 3),
         new StarEntry("Lyr", "ベガ", "Vega", "α", 3, 4),
         new StarEntry("Aur", "カペラ", "Capella", "α", 13, 5),
         new StarEntry("Ori", "リゲル", "Rigel", "β", 19, 6),
         new StarEntry("CMi", "プロキオン", "Procyon", "α", 10, 7),
         new StarEntry("Ori", "ベテルギウス", "Betelgeuse", "α", 58, 8),
         new StarEntry("Eri", "アケルナル", "Achernar", "α", 0, 9),
         new StarEntry("Aql", "アルタイル", "Altair", "α", 53, 10),
         new StarEntry("Tau", "アルデバラン", "Aldebaran", "α", 87, 11),
         new StarEntry("Sco", "アンタレス", "Antares", "α", 21, 12),
         new StarEntry("Vir", "スピカ", "Spica", "α", 67, 13),
         new StarEntry("Gem", "ポルックス", "Pollux", "β", 78, 14),
         new StarEntry("PsA", "フォーマルハウト", "Fomalhaut", "α", 24, 15),
         new StarEntry("Cyg", "デネブ", "Deneb", "α", 50, 16),
         new StarEntry("Leo", "レグルス", "Regulus", "α", 32, 17),
         new StarEntry("Gem", "カストル", "Castor", "α", 66, 18),
         new StarEntry("Ori", "ベラトリックス", "Bellatrix", "γ", 24, 19),
         new StarEntry("UMi", "ポラリス", "Polaris", "α", 1, 20),
         new StarEntry("UMa", "ドゥーベ", "Dubhe", "α", 50, 21),
         new StarEntry("UMa", "アルカイド", "Alkaid", "η", 85, 22),
         new StarEntry("UMa", "ミザール", "Mizar", "ζ", 79, 23),
         new StarEntry("UMa", "アリオト", "Alioth", "ε", 77, 24),
         new StarEntry("And", "アルフェラッツ", "Alpheratz", "α", 21, 25),
         new StarEntry("And", "ミラク", "Mirach", "β", 43, 26),
         new StarEntry("Per", "アルゴル", "Algol", "β", 26, 27),
         new StarEntry("Per", "ミルファク", "Mirfak", "α", 33, 28),
         new StarEntry("Cas", "シェダル", "Schedar", "α", 18, 29),
         new StarEntry("Ari", "ハマル", "Hamal", "α", 13, 30),
         new StarEntry("Leo", "デネボラ", "Denebola", "β", 94, 31),
         new StarEntry("Ori", "アルニラム", "Alnilam", "ε", 46, 32),
         new StarEntry("Ori", "アルニタク", "Alnitak", "ζ", 50, 33),
         new StarEntry("Ori", "ミンタカ", "Mintaka", "δ", 34, 34),
         new StarEntry("Ori", "サイフ", "Saiph", "κ", 53, 35),
         new StarEntry("Cru", "アクルックス", "Acrux", "α", 0, 36),
         new StarEntry("Sco", "シャウラ", "Shaula", "λ", 35, 37),
         new StarEntry("Cyg", "アルビレオ", "Albireo", "β", 6, 38),
         new StarEntry("Oph", "ラスアルハゲ", "Rasalhague", "α", 55, 39),
         new StarEntry("Peg", "マルカブ", "Markab", "α", 54, 40),
         new StarEntry("Dra", "トゥバン", "Thuban", "α", 11, 41),
         new StarEntry("UMi", "コカブ", "Kochab", "β", 7, 42),
         new StarEntry("Hya", "アルファルド", "Alphard", "α", 30, 43),
         new StarEntry("Cet", "メンカル", "Menkar", "α", 92, 44),
         new StarEntry("Cet", "ディフダ", "Diphda", "β", 16, 45),
         new StarEntry("Cas", "", "", "β", 11, 46),
         new StarEntry("Cas", "", "", "γ", 27, 47),
         new StarEntry("Cas", "", "", "δ", 37, 48),
         new StarEntry("Cas", "", "", "ε", 45, 49),
         new StarEntry("UMa", "", "", "β", 48, 50),
         new StarEntry("UMa", "", "", "γ", 64, 51),
         new StarEntry("UMa", "", "", "δ", 69, 52),
         new StarEntry("Lyr", "", "", "β", 10, 53),
         new StarEntry("Lyr", "", "", "γ", 14, 54),
         new StarEntry("Cyg", "", "", "γ", 37, 55),
         new StarEntry("Sco", "", "", "δ", 7, 56),
         new StarEntry("Sco", "", "", "β", 8, 57),
         new StarEntry("Gem", "", "", "γ", 24, 58),
         new StarEntry("Tau", "", "", "β", 112, 59),
         new StarEntry("Leo", "", "", "γ", 41, 60),
      };

      // Sort the rows into constellation order (a row goes to the first constellation under its
      // abbreviation) and mark where each constellation's rows begin.
      ConstellationCatalog.Constellation[] constellations = ConstellationCatalog.getInstance().constellations;
      // owner[i] is the index of the constellation that row i is filed under.
      int[] owner = new int[rows.length];
      for (int i = 0; i < rows.length; i++)
      {
         // The default, constellations.length, is a bucket past every real constellation and takes
         // any row whose abbreviation matches none.
         owner[i] = constellations.length;
         // The scan runs downward, so the match written last is the lowest index, and with a
         // duplicated abbreviation the first constellation wins: matches at 12 and 40 leave owner
         // 12.
         for (int c = constellations.length - 1; c >= 0; c--)
            if (rows[i].constellation.equals(constellations[c].names[7]))
               owner[i] = c;
      }
      entries = new StarEntry[rows.length];
      starOffsets = new int[constellations.length + 1];
      int n = 0;
      // c runs up to and including constellations.length, so unmatched rows are copied too. Within
      // a constellation the rows keep their list order, so Orion's seven come out as Rigel,
      // Betelgeuse, Bellatrix, Alnilam, Alnitak, Mintaka, Saiph. The cost is rows ×
      // (constellations + 1) comparisons.
      for (int c = 0; c <= constellations.length; c++)
      {
         // The offset is recorded before the copy, so a constellation with no rows gets
         // starOffsets[c] == starOffsets[c + 1], an empty range.
         starOffsets[c] = n;
         for (int i = 0; i < rows.length; i++)
            if (owner[i] == c)
               entries[n++] = rows[i];
      }
   }
}
