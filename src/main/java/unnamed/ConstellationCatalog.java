/*
 * Holds a fixed constellation catalog in memory. Each record has a three-component direction and
 * nine name strings, and a separate flat table of id pairs describes boundary lines. The
 * constructor fills both arrays from literals, so all data exists as soon as an instance is built
 * and nothing is loaded or computed later. getInstance lazily creates one shared catalog and
 * returns that same object to later callers, while the public constructor still allows separate
 * copies. Callers read the public arrays directly: names and coordinates are indexed by position
 * inside each record, and the boundary table is walked two values at a time until its terminating
 * pair.
 */
package unnamed;

/**
 * A plain data holder with no lookup methods, so callers search constellations themselves, for
 * example by comparing names[7] with an abbreviation, and walk boundaryIndices by hand. Every
 * field is public and non-final. Code that replaces or edits one of these arrays therefore changes
 * what every holder of the shared instance sees.
 */
public class ConstellationCatalog
{
   /**
    * Filled once by the constructor in a fixed order that doubles as each record's index, and no
    * entry is null once the constructor returns. Serpens appears twice, first as a head entry and
    * later as a tail entry. The two share every name except slot 0 and slot 8, so a search by
    * English name or by the abbreviation Ser matches two records.
    */
   public Constellation[] constellations;

   /**
    * An inner (non-static) class, so each instance holds a reference to the catalog that created
    * it. Inside the catalog constructor the catalog itself is the implicit outer object. Code
    * elsewhere would need the form catalog.new Constellation(...) to make one. Each record is just
    * two fixed-size arrays filled once by its constructor.
    */
   public class Constellation
   {
      /**
       * Always length 9, in the order the constructor assigns. Slots 5 and 6 usually match but not
       * always: one entry holds Canes Venatici and Canis Venatici, another Ophiuchus and
       * Ophiucheus, so a lookup that should accept either Latin spelling has to compare both
       * slots. Slot 0 and slot 8 can differ in script; the Andromeda entry has katakana in slot 0
       * and hiragana in slot 8.
       */
      public String[] names; // ja, en, fr, de, it, two further Latin forms, abbrev, kana
      /**
       * Always length 3, holding x, y, z. The triples have length 1. For the first entry,
       * 0.919158² + 0.334546² + 0.207912² ≈ 0.844852 + 0.111921 + 0.043227 = 1.000000, and
       * Reticulum gives 0.0625 + 0.1875 + 0.75 = 1 exactly. So each triple is a direction on the
       * unit sphere, and the dot product of two records' coordinates is directly the cosine of the
       * angle between them, with no normalising step.
       */
      public double[] coordinates;

      /**
       * Takes the three components first, then the nine names in their storage order. All
       * parameters are positional and nine of them are adjacent Strings, so swapping two name
       * arguments compiles without complaint and only shows up as wrong text. Nothing is
       * validated: null names and vectors of any length are stored exactly as given.
       */
      public Constellation(double x, double y, double z,
                           String nameJa, String nameEn,
                           String nameFr, String nameDe, String nameIt,
                           String nameLa, String nameLaAlt,
                           String abbrev, String kana)
      {
         // A new array for every record, so two records never share coordinate storage even when
         // built with equal values. A caller that writes into coordinates changes only that one
         // record.
         coordinates = new double[3];
         coordinates[0] = x;
         coordinates[1] = y;
         coordinates[2] = z;

         // Sized to exactly the nine slots assigned below. Adding another name form means raising
         // this size, adding a parameter and updating every row in the catalog constructor.
         // Otherwise an assignment to names[9] throws ArrayIndexOutOfBoundsException.
         names = new String[9];
         // No named constants map name forms to slots, so these assignments are the only
         // definition of the layout. Any reader of names must use the same bare indices, such as 1
         // for the English name and 7 for the abbreviation.
         names[0] = nameJa;
         names[1] = nameEn;
         names[2] = nameFr;
         names[3] = nameDe;
         names[4] = nameIt;
         names[5] = nameLa;
         names[6] = nameLaAlt;
         // Every row passes a three-letter code here, several in mixed case such as CMa, TrA and
         // CVn, so an exact equals() lookup must match that casing. The code is not unique: both
         // Serpens rows store Ser, and a lookup that stops at the first match always returns the
         // head entry.
         names[7] = abbrev;
         // In the rows shown this slot is written in hiragana. Where slot 0 already is, the same
         // text is passed twice, as in the Pisces row. Where slot 0 uses katakana or kanji, this
         // slot holds a different string; the Serpens head entry has a kanji character in slot 0
         // but pure hiragana here.
         names[8] = kana;
      }
   }

   // Pairs of ids; a 0, 1 pair separates groups and 0, 0 ends the list.
   public long[] boundaryIndices;

   /**
    * Shared catalog returned by getInstance, null until the first call. It is public and writable.
    * Setting it to null makes the next getInstance build a fresh catalog, and storing another
    * object here makes getInstance return that object instead.
    */
   public static ConstellationCatalog instance;

   /**
    * Builds the catalog on the first call and returns the same object on every later call, so all
    * callers see one set of arrays. The first call carries the whole construction cost, allocating
    * every record and the boundary table. Later calls only read the field.
    */
   public static ConstellationCatalog getInstance()
   {
      // Only a null field triggers construction, so a catalog placed here by other code is
      // returned unchanged.
      if (instance == null)
         instance = new ConstellationCatalog();

      return instance;
   }

   /**
    * Public, so code may build independent catalogs beside the shared one. Each call allocates new
    * copies of every record and of the boundary table, and edits to one copy never reach another.
    * The constructor does not store itself into instance, so getInstance never returns a catalog
    * built this way unless some caller assigns it there.
    */
   public ConstellationCatalog()
   {
      // The row order here becomes the index into constellations. Inserting or removing a row
      // shifts the index of every later record, so anything that keeps such indices has to change
      // together with this list. Integer literals, like the 0 in the last row's y component, are
      // widened to double by the constructor's parameter types. The trailing comma after the final
      // row is allowed in a Java array initialiser and adds no element.
      constellations = new Constellation[]
      {
         new Constellation(0.919158082448998, 0.334546182596635, 0.207911690817759, "うお", "Pisces", "Poissons", "Fische", "Pesci", "Pisces", "Pisces", "Psc", "うお" ),
         new Constellation(0.84482101711783, 0.0739122617062507, -0.529919264233205, "ちょうこくしつ", "Sculptor", "Sculpteur", "Bildhauer", "Scultore", "Sculptor", "Sculptor", "Scl", "ちょうこくしつ" ),
         new Constellation(0.781269212370688, 0.102856043096739, 0.615661475325658, "アンドロメダ", "Andromeda", "Andromède", "Andromeda", "Andromeda", "Andromeda", "Andromeda", "And", "あんどろめだ" ),
         new Constellation(0.39044836208773, 0.161729006983099, 0.90630778703665, "カシオペヤ", "Cassiopeia", "Cassiopée", "Kassiopeia", "Cassiopea", "Cassiopeia", "Cassiopeia", "Cas", "かしおぺあ" ),
         new Constellation(0.658965008919963, 0.116193310415384, -0.743144825477394, "ほうおう", "Phoenix", "Phénix", "Phönix", "Fenice", "Phoenix", "Phoenix", "Phe", "ほうおう" ),
         new Constellation(0.916993074574261, 0.379830968090862, -0.121869343405147, "くじら", "Cetus", "Baleine", "Walfisch", "Balena", "Cetus", "Cetus", "Cet", "くじら" ),
         new Constellation(0.715236509936233, 0.455655909924117, 0.529919264233205, "さんかく", "Triangulum", "Triangle", "Dreieck", "Triangolo", "Triangulum", "Triangulum", "Tri", "さんかく" ),
         new Constellation(0.23247018804254, 0.148099843326228, -0.961261695938319, "みずへび", "Hydrus", "Hydre Australe", "Südl.Wasserschlange", "Hydrus", "Hydrus", "Hydrus", "Hyi", "みずへび" ),
         new Constellation(0.649642531558259, 0.545114808627609, -0.529919264233205, "ろ", "Fornax", "Fourneau", "Fornax", "Fornace", "Fornax", "Fornax", "For", "ろ" ),
         new Constellation(0.728551559399996, 0.611327344786169, 0.309016994374947, "おひつじ", "Aries", "Bélier", "Widder", "Ariete", "Aries", "Aries", "Ari", "おひつじ" ),
         new Constellation(0.405579787672639, 0.579227965339569, 0.707106781186547, "ペルセウス", "Perseus", "Persée", "Perseus", "Perseo", "Perseus", "Perseus", "Per", "ぺるせうす" ),
         new Constellation(0.395739568100668, 0.471624052015652, -0.788010753606722, "とけい", "Horologium", "Horloge", "Pendeluhr", "Orologio", "Horologium", "Horologium", "Hor", "とけい" ),
         new Constellation(0.469846310392954, 0.813797681349374, -0.342020143325669, "エリダヌス", "Eridanus", "Eridan", "Eridanus", "Eridano", "Eridanus", "Eridanus", "Eri", "えりだぬす" ),
         new Constellation(0.25, 0.433012701892219, -0.866025403784439, "レチクル", "Reticulum", "Réticule", "Netz", "Reticolo", "Reticulum", "Reticulum", "Ret", "れちくる" ),
         new Constellation(0.446014910776881, 0.856786671965029, 0.258819045102521, "おうし", "Taurus", "Taureau", "Stier", "Toro", "Taurus", "Taurus", "Tau", "おうし" ),
         new Constellation(0.269515550890739, 0.740487890264179, -0.615661475325658, "ちょうこくぐ", "Caelum", "Burin", "Grabstichel", "Bulino", "Caelum", "Caelum", "Cae", "ちょうこくぐ" ),
         new Constellation(0.186277520816594, 0.511793282195579, -0.838670567945424, "かじき", "Dorado", "Dorade", "Schwertfisch", "Dorado", "Dorado", "Dorado", "Dor", "かじき" ),
         new Constellation(0.0870362988312832, 0.994829447880333, 0.0523359562429438, "オリオン", "Orion", "Orion", "Orion", "Orione", "Orion", "Orion", "Ori", "おりおん" ),
         new Constellation(0.0818996083190893, 0.936116806662859, -0.342020143325669, "うさぎ", "Lepus", "Lièvre", "Hase", "Lepre", "Lepus", "Lepus", "Lep", "うさぎ" ),
         new Constellation(0.0524516353395159, 0.599524935296032, -0.798635510047293, "がか", "Pictor", "Peintre", "Maler", "Pittore", "Pictor", "Pictor", "Pic", "がか" ),
         new Constellation(0.0551627524676707, 0.419002703925548, 0.90630778703665, "きりん", "Camelopardalis", "Girafe", "Griraffe", "Giraffa", "Camelopardalis", "Camelopardalis", "Cam", "きりん" ),
         new Constellation(0.0696056710628266, 0.79559646081691, -0.601815023152048, "はと", "Columba", "Colombe", "Taube", "Colomba", "Columba", "Columba", "Col", "はと" ),
         new Constellation(0.0196057762232084, 0.224095047667507, -0.974370064785235, "テーブルさん", "Mensa", "Table", "Tafelberg", "Mensa", "Mensa", "Mensa", "Men", "てーぶるさん" ),
         new Constellation(0.031901200411999, 0.730657614949941, 0.681998360062498, "ぎょしゃ", "Auriga", "Cocher", "Fuhrmann", "Auriga", "Auriga", "Auriga", "Aur", "ぎょしゃ" ),
         new Constellation(-0.157378695624263, 0.89253893528903, -0.422618261740699, "おおいぬ", "Canis Major", "Grand Chien", "Gr.Hund", "Cane Maggiore", "Canis Major", "Canis Major", "CMa", "おおいぬ" ),
         new Constellation(-0.285988210106283, 0.907038720710245, 0.309016994374947, "ふたご", "Gemini", "Gémeaux", "Zwillinge", "Gemelli", "Gemini", "Gemini", "Gem", "ふたご" ),
         new Constellation(-0.258464342596353, 0.96460205851448, -0.0523359562429438, "いっかくじゅう", "Monoceros", "Licorne", "Einhorn", "Unicorno", "Monoceros", "Monoceros", "Mon", "いっかくじゅう" ),
         new Constellation(-0.457254907472355, 0.878378504724249, 0.139173100960065, "こいぬ", "Canis Minor", "Petit Chien", "Kl.Hund", "Cane Minore", "Canis Minor", "Canis Minor", "CMi", "こいぬ" ),
         new Constellation(-0.293152516836974, 0.70773278199163, -0.642787609686539, "とも", "Puppis", "Poupe", "Schiffsheck", "Poppa", "Puppis", "Puppis", "Pup", "とも" ),
         new Constellation(-0.201275975926507, 0.315939996432086, -0.927183854566787, "とびうお", "Volans", "Poisson volant", "Fliegender Fisch", "Pesce Volante", "Volans", "Volans", "Vol", "とびうお" ),
         new Constellation(-0.379928196590915, 0.596367810529018, 0.707106781186547, "やまねこ", "Lynx", "Lynx", "Luchs", "Lince", "Lynx", "Lynx", "Lyn", "やまねこ" ),
         new Constellation(-0.587215701058083, 0.699816421363698, 0.4067366430758, "かに", "Cancer", "Cancer", "Krebs", "Cancro", "Cancer", "Cancer", "Cnc", "かに" ),
         new Constellation(-0.244689485386212, 0.470044128084685, -0.848048096156426, "りゅうこつ", "Carina", "Carène", "Schiffskiel", "Carena", "Carina", "Carina", "Car", "りゅうこつ" ),
         new Constellation(-0.59966055956455, 0.59966055956455, -0.529919264233205, "らしんばん", "Pyxis", "Boussole", "Kompass", "Bussola", "Pyxis", "Pyxis", "Pyx", "らしんばん" ),
         new Constellation(-0.5308570016459, 0.40734090412049, -0.743144825477394, "ほ", "Vela", "Voiles", "Segel", "Vela", "Vela", "Vela", "Vel", "ほ" ),
         new Constellation(-0.726596737304422, 0.378242320479085, -0.573576436351046, "ポンプ", "Antlia", "Machine Pneumatique", "Luftpumpe", "Macchina Pneumatica", "Antlia", "Antlia", "Ant", "ぽんぷ" ),
         new Constellation(-0.90630778703665, 0.422618261740699, 0.0, "ろくぶんぎ", "Sextans", "Sextant", "Sextant", "Sestante", "Sextans", "Sextans", "Sex", "ろくぶんぎ" ),
         new Constellation(-0.760093666487388, 0.35443749759818, 0.544639035015027, "こじし", "Leo Minor", "Petit Lion", "Kl.Löwe", "Leoncino", "Leo Minor", "Leo Minor", "LMi", "こじし" ),
         new Constellation(-0.903290522317386, 0.328770863018299, 0.275637355816999, "しし", "Leo", "Lion", "Löwe", "Leone", "Leo", "Leo", "Leo", "しし" ),
         new Constellation(-0.875393853802358, 0.115247787225736, -0.469471562785891, "うみへび", "Hydra", "Hydre", "Wasserschlange", "Hydra", "Hydra", "Hydra", "Hya", "うみへび" ),
         new Constellation(-0.192085355716343, 0.0795643594709694, -0.978147600733806, "カメレオン", "Chamaeleon", "Caméléon", "Chamäleon", "Camaleonte", "Chamaeleon", "Chamaeleon", "Cha", "かめれおん" ),
         new Constellation(-0.620885153014846, 0.166365675342802, 0.766044443118978, "おおぐま", "Ursa Major", "Grande Ourse", "Gr.Bär", "Orsa Maggiore", "Ursa Major", "Ursa Major", "UMa", "おおぐま" ),
         new Constellation(-0.962250186899058, 0.0841859828293692, -0.258819045102521, "コップ", "Crater", "Coupe", "Becher", "Cratere", "Crater", "Crater", "Crt", "こっぷ" ),
         new Constellation(-0.936607830800249, -0.165149230912913, -0.309016994374947, "からす", "Corvus", "Corbeau", "Rabe", "Corvo", "Corvus", "Corvus", "Crv", "からす" ),
         new Constellation(-0.462339234850303, -0.0815228813442159, -0.882947592858927, "みなみじゅうじ", "Crux", "Croix du Sud", "Kreuz d.Südens", "Croce del Sud", "Crux", "Crux", "Cru", "みなみじゅうじ" ),
         new Constellation(-0.282409380467853, -0.0756713654313348, -0.956304755963035, "はえ", "Musca", "Mouche", "Fliege", "Mosca", "Musca", "Musca", "Mus", "はえ" ),
         new Constellation(-0.891890782619024, -0.197727426167072, 0.4067366430758, "かみのけ", "Coma Berenices", "Chevelure de Bérénice", "Haar d.Berenice", "Chioma di Berenice", "Coma Berenices", "Coma Berenices", "Com", "かみのけ" ),
         new Constellation(-0.708749816918624, -0.223467958892643, 0.669130606358858, "りょうけん", "Canis Venatici", "Chiens de Chasse", "Jagdhunde", "Cani da caccia", "Canes Venatici", "Canis Venatici", "CVn", "りょうけん" ),
         new Constellation(-0.936116806662859, -0.34071865342161, -0.0871557427476582, "おとめ", "Virgo", "Vierge", "Jungfrau", "Vergine", "Virgo", "Virgo", "Vir", "おとめ" ),
         new Constellation(-0.690345527079855, -0.153045918733031, -0.707106781186547, "ケンタウルス", "Centaurus", "Centaure", "Zentaur", "Centauro", "Centaurus", "Centaurus", "Cen", "けんたうるす" ),
         new Constellation(-0.723268325690435, -0.506437933796758, 0.469471562785891, "うしかい", "Bootes", "Bouvier", "Bärenhüter", "Bovaro", "Bootes", "Bootes", "Boo", "うしかい" ),
         new Constellation(-0.358008265742849, -0.390697463858238, -0.848048096156426, "コンパス", "Circinus", "Compas", "Zirkel", "Compasso", "Circinus", "Circinus", "Cir", "こんぱす" ),
         new Constellation(-0.445219924508504, -0.580221902113928, -0.681998360062498, "おおかみ", "Lupus", "Loup", "Wolf", "Lupo", "Lupus", "Lupus", "Lup", "おおかみ" ),
         new Constellation(-0.585078282343165, -0.638500903312103, -0.5, "てんびん", "Libra", "Balance", "Waage", "Bilancia", "Libra", "Libra", "Lib", "てんびん" ),
         new Constellation(-0.606444907981242, -0.790334391311505, 0.0871557427476582, "へび（頭）", "Serpens", "Serpent", "Schlange", "Serpente", "Serpens", "Serpens", "Ser", "へびあたま" ),
         new Constellation(-0.450617367689085, -0.707327582860205, 0.544639035015027, "かんむり", "Corona Borealis", "Couronne Boréale", "Nördl.Krone", "Corona Boreale", "Corona Borealis", "Corona Borealis", "CrB", "かんむり" ),
         new Constellation(-0.122787803968973, -0.122787803968973, 0.984807753012208, "こぐま", "Ursa Minor", "Petite Ourse", "Kl.Bär", "Orsa Minore", "Ursa Minor", "Ursa Minor", "UMi", "こぐま" ),
         new Constellation(-0.180419556727682, -0.346582743829938, -0.92050485345244, "みなみのさんかく", "Triangulum Australe", "Triangle Austral", "Südl.Dreieck", "Triangolo Australe", "Triangulum Australe", "Triangulum Australe", "TrA", "みなみのさんかく" ),
         new Constellation(-0.251486319131856, -0.483100724230062, -0.838670567945424, "じょうぎ", "Norma", "Régle", "Winkelmann", "Regolo", "Norma", "Norma", "Nor", "じょうぎ" ),
         new Constellation(-0.112475527171933, -0.194813327669881, -0.974370064785235, "ふうちょう", "Apus", "Oiseau du Paradis", "Paradiesvogel", "Uccello del Paradiso", "Apus", "Apus", "Aps", "ふうちょう" ),
         new Constellation(-0.286842227851714, -0.788092543968642, -0.544639035015027, "さそり", "Scorpius", "Scorpion", "Skorpion", "Scorpione", "Scorpius", "Scorpius", "Sco", "さそり" ),
         new Constellation(-0.0815228813442158, -0.462339234850303, 0.882947592858927, "りゅう", "Draco", "Dragon", "Drache", "Dragone", "Draco", "Draco", "Dra", "りゅう" ),
         new Constellation(-0.0803599480708374, -0.610394406057443, -0.788010753606722, "さいだん", "Ara", "Autel", "Altar", "Altare", "Ara", "Ara", "Ara", "さいだん" ),
         new Constellation(-0.214826305876997, -0.969018844729679, -0.121869343405147, "へびつかい", "Ophiucheus", "Ophiucus", "Schlangenträger", "Ofiuco", "Ophiuchus", "Ophiucheus", "Oph", "へびつかい" ),
         new Constellation(-0.120149993441224, -0.912629806825074, 0.390731128489274, "ヘルクレス", "Hercules", "Hercule", "Herkules", "Ercole", "Hercules", "Hercules", "Her", "へるくれす" ),
         new Constellation(0.130526192220051, -0.99144486137381, 0.0, "へび（尾）", "Serpens", "Serpent", "Schlange", "Serpente", "Serpens", "Serpens", "Ser", "へびお" ),
         new Constellation(0.290049531394481, -0.796904538029732, -0.529919264233205, "いて", "Sagittarius", "Sagittaire", "Schütze", "Sagittario", "Sagittarius", "Sagittarius", "Sgr", "いて" ),
         new Constellation(0.0969998643375988, -0.7367871184761, -0.669130606358858, "みなみのかんむり", "Corona Australis", "Couronne Australe", "Südl.Krone", "Corona Australe", "Corona Australis", "Corona Australis", "CrA", "みなみのかんむり" ),
         new Constellation(0.169853548356705, -0.963287340792942, -0.207911690817759, "たて", "Scutum", "Ecu", "Schild", "Scudo", "Scutum", "Scutum", "Sct", "たて" ),
         new Constellation(0.126998237516133, -0.720242795548736, 0.681998360062498, "こと", "Lyra", "Lyre", "Leier", "Lira", "Lyra", "Lyra", "Lyr", "こと" ),
         new Constellation(0.210568626030974, -0.578532545265687, -0.788010753606722, "ぼうえんきょう", "Telescopium", "Télescope", "Teleskop", "Telescopio", "Telescopium", "Telescopium", "Tel", "ぼうえんきょう" ),
         new Constellation(0.216777843069669, -0.416426362060195, -0.882947592858927, "くじゃく", "Pavo", "Paon", "Pfau", "Pavone", "Pavo", "Pavo", "Pav", "くじゃく" ),
         new Constellation(0.422039078100902, -0.905065723712857, 0.0523359562429438, "わし", "Aquila", "Aigle", "Adler", "Aquila", "Aquila", "Aquila", "Aql", "わし" ),
         new Constellation(0.363953572029015, -0.878661649666579, 0.309016994374947, "や", "Sagitta", "Flèche", "Pfeil", "Freccia", "Sagitta", "Sagitta", "Sge", "や" ),
         new Constellation(0.523988148039328, -0.748332629178859, 0.4067366430758, "こぎつね", "Vulpecula", "Renard", "Füchschen", "Volpetta", "Vulpecula", "Vulpecula", "Vul", "こぎつね" ),
         new Constellation(0.517532124369573, -0.564787206900955, 0.642787609686539, "はくちょう", "Cygnus", "Cygne", "Schwan", "Cigno", "Cygnus", "Cygnus", "Cyg", "はくちょう" ),
         new Constellation(0.6365320448553, -0.758589351257642, 0.139173100960065, "いるか", "Delphinus", "Dauphin", "Delfin", "Delfino", "Delphinus", "Delphinus", "Del", "いるか" ),
         new Constellation(0.6601410503592, -0.660141050359201, -0.3583679495453, "やぎ", "Capricornus", "Capricorne", "Steinbock", "Capricorno", "Capricornus", "Capricornus", "Cap", "やぎ" ),
         new Constellation(0.579227965339569, -0.579227965339569, -0.573576436351046, "けんびきょう", "Microscopium", "Microscope", "Mikroskop", "Microscopio", "Microscopium", "Microscopium", "Mic", "けんびきょう" ),
         new Constellation(0.0754790873051735, -0.0435778713738292, -0.996194698091746, "はちぶんぎ", "Octans", "Octant", "Oktant", "Ottante", "Octans", "Octans", "Oct", "はちぶんぎ" ),
         new Constellation(0.731781783343252, -0.670554460655485, 0.121869343405147, "こうま", "Equuleus", "Petit Cheval", "Füllen", "Cavallino", "Equuleus", "Equuleus", "Equ", "こうま" ),
         new Constellation(0.502821934615751, -0.460751413668163, -0.73135370161917, "インデアン", "Indus", "Indien", "Inder", "Indiano", "Indus", "Indus", "Ind", "いんであん" ),
         new Constellation(0.346582743829938, -0.180419556727682, 0.92050485345244, "ケフェウス", "Cepheus", "Céphée", "Kepheus", "Cefeo", "Cepheus", "Cepheus", "Cep", "けふぇうす" ),
         new Constellation(0.760316681568908, -0.395795812409617, -0.515038074910054, "みなみのうお", "Piscis Austrinus", "Poisson Austral", "Südl.Fisch", "Pesce Australe", "Piscis Austrinus", "Piscis Austrinus", "PsA", "みなみのうお" ),
         new Constellation(0.900200559946775, -0.372875280785809, -0.224951054343865, "みずがめ", "Aquarius", "Verseau", "Wassermann", "Acquario", "Aquarius", "Aquarius", "Aqr", "みずがめ" ),
         new Constellation(0.618196071791816, -0.256065197141942, -0.743144825477394, "つる", "Grus", "Grue", "Kranich", "Gru", "Grus", "Grus", "Gru", "つる" ),
         new Constellation(0.664583318453635, -0.275279423830414, 0.694658370458997, "とかげ", "Lacerta", "Lézard", "Eidechse", "Lucertola", "Lacerta", "Lacerta", "Lac", "とかげ" ),
         new Constellation(0.893700790312909, -0.325280486014079, 0.309016994374947, "ペガスス", "Pegasus", "Pégase", "Pegasus", "Pegaso", "Pegasus", "Pegasus", "Peg", "ぺがすす" ),
         new Constellation(0.453990499739547, 0, -0.891006524188368, "きょしちょう", "Tucana", "Toucan", "Tukan", "Tucano", "Tucana", "Tucana", "Tuc", "きょしちょう" ),
      };

      // Read from index 0 in steps of two, each step giving a segment between two ids. Within a
      // group, consecutive pairs often share an endpoint, so 39396→55011, 55011→55004, 55004→54950
      // continues one line, and some groups close a loop, as with 129172→154967, 154967→154915,
      // 154915→129172. Groups can also branch: 38356→38401 is followed by 39065→39381, which
      // restarts from an id reached earlier in that group. Drawing every pair as its own segment
      // handles branches, whereas joining pairs into one path would not.
      boundaryIndices = new long[]
      {
         39396, 55011, 55011, 55004, 55004, 54950, 54950, 69141, 69141, 69184, 69184, 83955,
         83955, 84096, 84096, 83911, 83911, 83791, 83791, 83541, 83541, 83418, 83418, 99212, 99212,
         98930, 98930, 98832, 98832, 98921, 98921, 99053, 0, 1, 129172, 154967, 154967, 154915, 154915,
         129172, 0, 1, 54350, 39065, 39065, 39047, 39047, 38845, 38845, 38356, 38356, 38401, 39065,
         39381, 39381, 24505, 24505, 24837, 39381, 39244, 39244, 23906, 23906, 24152, 24152, 24516, 0,
         1, 12171, 12555, 12555, 5261, 5261, 13062, 13062, 5673, 0, 1, 155363, 155282, 155282, 155137,
         155137, 155138, 155137, 155087, 0, 1, 84456, 84643, 84643, 84471, 84471, 84320, 84320, 84456,
         84456, 84424, 84424, 100273, 100273, 114868, 114868, 114533, 114533, 114359, 114359, 99356,
         100273, 115274, 0, 1, 55276, 40030, 40030, 40118, 40118, 55276, 0, 1, 174637, 179287, 179287,
         179562, 179562, 174637, 0, 1, 130199, 145545, 0, 1, 69922, 55393, 55393, 55291, 55291, 69354,
         0, 1, 13570, 14112, 14112, 14212, 14212, 25761, 25761, 25598, 25598, 25585, 25585, 40644,
         40644, 40489, 25761, 26004, 26004, 26027, 26027, 41200, 41200, 41213, 41213, 41167, 26004,
         26258, 26258, 26318, 26318, 14680, 0, 1, 155975, 166297, 166297, 174782, 0, 1, 166110,
         166219, 166219, 155550, 155550, 155591, 155591, 155656, 155656, 155742, 155742, 145776, 145776,
         145810, 145810, 145976, 145976, 146039, 146039, 130956, 130956, 130495, 130495, 130370, 130370,
         130258, 130258, 130125, 130125, 130032, 130032, 115281, 115281, 100576, 100576, 100730, 100730,
         100870, 100870, 100973, 100973, 115830, 115830, 101264, 101264, 101653, 101653, 101942, 0, 1,
         174974, 174905, 174905, 174937, 174937, 166627, 166627, 174974, 0, 1, 56994, 70474, 70474,
         70422, 70422, 70393, 70393, 70259, 70259, 56231, 70259, 84879, 70393, 85304, 70393, 70544,
         70544, 57131, 0, 1, 156126, 146070, 146070, 146173, 0, 1, 166624, 166683, 166683, 175206, 0,
         1, 71651, 71741, 71741, 86772, 86772, 86671, 86671, 86208, 86671, 102491, 102491, 102574,
         102574, 102034, 102034, 102292, 102292, 86208, 86208, 70711, 70711, 85677, 85677, 85663, 85663,
         85694, 85694, 85743, 0, 1, 116885, 131497, 131497, 131698, 131698, 131809, 131809, 116885,
         116885, 116634, 116634, 131258, 131258, 131497, 0, 1, 175434, 167023, 167023, 167010, 167010,
         156273, 156273, 166718, 0, 1, 1866, 6609, 6609, 6653, 6653, 15088, 0, 1, 146325, 146377,
         146377, 146458, 146458, 146519, 0, 1, 179755, 179660, 179660, 179653, 179653, 179699, 179699,
         179755, 0, 1, 27008, 27518, 27518, 42729, 42729, 56994, 56994, 41760, 41760, 27008, 27008,
         26805, 26805, 26815, 0, 1, 118231, 118183, 118183, 118377, 118377, 118231, 118231, 118031,
         118031, 117891, 117891, 117657, 117891, 132408, 117891, 132843, 132843, 132934, 132934, 146942,
         146942, 146675, 118031, 133046, 133046, 133185, 133185, 132934, 133185, 133550, 0, 1, 72364,
         72232, 72232, 58512, 58512, 58709, 58709, 59005, 59005, 43984, 43984, 58213, 58213, 57899,
         57899, 57765, 0, 1, 87160, 102977, 87160, 103244, 87160, 104090, 104090, 104626, 87160, 87359,
         0, 1, 88857, 88596, 0, 1, 147822, 134406, 134406, 134091, 134091, 147229, 147229, 156895,
         156895, 167351, 167351, 157324, 157324, 157591, 157591, 147822, 0, 1, 175896, 175775, 175775,
         175519, 175519, 179842, 179842, 175720, 175720, 175775, 0, 1, 44950, 44931, 44931, 29177,
         29177, 28888, 28888, 15918, 0, 1, 74171, 74033, 74033, 59566, 59566, 59593, 74033, 89519, 0,
         1, 167201, 167953, 167953, 168397, 168397, 176088, 176088, 175941, 176088, 167201, 176088,
         176229, 176229, 176295, 176295, 176343, 176343, 176218, 0, 1, 135127, 148338, 148338, 148312,
         0, 1, 158460, 158174, 158174, 158094, 158094, 157738, 157738, 168115, 168115, 168439, 168439,
         168541, 168541, 168799, 168799, 169254, 169254, 159471, 159471, 159387, 159387, 159177, 159177,
         158723, 158723, 158460, 0, 1, 149479, 149250, 149250, 148792, 0, 1, 106568, 106431, 106431,
         106766, 0, 1, 45604, 45441, 45441, 45306, 0, 1, 59962, 60058, 60058, 60107, 60107, 60269,
         60269, 60297, 60297, 74694, 74694, 74705, 74705, 91020, 91020, 74507, 74705, 75130, 75130,
         75364, 75364, 60633, 60633, 74694, 75130, 75186, 75186, 91401, 0, 1, 90094, 89912, 89912,
         89863, 89863, 89845, 89845, 89965, 89965, 90094, 90094, 90308, 90308, 106189, 106189, 106168,
         106168, 121001, 121001, 121202, 121202, 121349, 121349, 121550, 121550, 136874, 136874, 149737,
         149737, 149864, 149864, 138152, 138152, 138598, 138598, 139055, 0, 1, 179945, 180149, 180149,
         180319, 0, 1, 8053, 17232, 17232, 17445, 17445, 17541, 17541, 17705, 17705, 17841, 17841,
         30947, 8053, 7724, 7724, 7501, 7501, 16898, 16898, 17232, 7724, 16898, 16898, 16829, 16829,
         29194, 29194, 29165, 17445, 30239, 30239, 30028, 30028, 29752, 29752, 29713, 0, 1, 121637,
         121819, 121819, 121861, 121861, 107307, 136939, 121864, 121864, 122015, 122015, 122106, 121864,
         121819, 0, 1, 137489, 137503, 137503, 137739, 137739, 122360, 122360, 122251, 122251, 137503,
         0, 1, 176936, 170321, 170445, 170202, 0, 1, 177012, 180383, 180383, 180346, 180346, 176982,
         176982, 176884, 176884, 176693, 0, 1, 75872, 61383, 61383, 61077, 0, 1, 46293, 30525, 0, 1,
         108224, 122806, 122806, 108037, 108037, 107806, 107806, 107651, 107651, 91628, 107806, 92084,
         92084, 75826, 0, 1, 177542, 177388, 177388, 170846, 170846, 160937, 160937, 160892, 160892,
         150765, 160892, 150431, 150431, 150252, 170846, 160666, 160666, 160937, 160666, 160336, 160336,
         170135, 170135, 176615, 161490, 161282, 161282, 160967, 0, 1, 76298, 76151, 76464, 76298,
         76298, 46933, 46933, 46934, 46934, 31117, 31117, 18133, 46934, 31421, 31421, 47221, 47221,
         61976, 61976, 76298, 0, 1, 171507, 177548, 177548, 171547, 0, 1, 171466, 161341, 161341,
         161483, 161483, 161736, 161736, 161901, 161901, 151541, 0, 1, 139204, 123460, 123460, 109036,
         109036, 123833, 123833, 123964, 0, 1, 76936, 77019, 77019, 76956, 76956, 76936, 76936, 76855,
         76855, 93209, 93209, 93260, 93260, 93257, 93257, 109316, 109316, 109533, 95514, 110508, 110508,
         110316, 0, 1, 62523, 62481, 62481, 62420, 62420, 62372, 62372, 62315, 62315, 62260, 62260,
         47340, 0, 1, 101, 912, 912, 865, 865, 3553, 3553, 3632, 3632, 3492, 3492, 3424, 3424, 3553,
         0, 1, 178043, 177840, 177840, 177701, 177701, 178043, 0, 1, 172114, 162428, 0, 1, 181748,
         180537, 180537, 180553, 180537, 180725, 180725, 180740, 0, 1, 124048, 139775, 139775, 139755,
         139775, 140055, 140055, 140100, 140100, 151906, 151906, 151919, 151919, 162820, 162820, 163044,
         163044, 163378, 163378, 163519, 163519, 152487, 152487, 152364, 0, 1, 19219, 19100, 19100,
         19083, 19083, 19236, 19236, 19219, 19219, 10020, 10020, 4164, 4164, 4072, 4072, 3932, 3932,
         9552, 9552, 9404, 9404, 9206, 9206, 18609, 18609, 18435, 18435, 8655, 8655, 3168, 3168, 8149,
         0, 1, 163291, 172618, 172618, 172619, 172619, 178195, 172416, 172423, 172423, 172418, 172418,
         172351, 172619, 172418, 0, 1, 140621, 124549, 124549, 124839, 124839, 110316, 110316, 94446,
         94446, 94378, 94378, 77938, 77938, 93866, 93866, 93623, 93623, 109533, 109533, 109565, 109565,
         109653, 109653, 124307, 124307, 124273, 124307, 124549, 0, 1, 77288, 77251, 77251, 62714,
         62714, 63156, 63156, 77727, 77727, 62714, 62714, 47826, 47826, 47990, 47990, 63156, 63156,
         63330, 63330, 63509, 63509, 48598, 47826, 47838, 47838, 48124, 48124, 47990, 48124, 48208,
         48208, 48568, 48568, 32721, 47838, 32107, 32107, 31999, 31999, 31904, 31904, 31788, 0, 1,
         164330, 164337, 164337, 142051, 142051, 142108, 142108, 141959, 141959, 141830, 141830, 141589,
         141589, 141393, 141589, 141501, 141501, 153074, 153074, 153009, 141501, 152848, 0, 1, 153459,
         153542, 153542, 153565, 153565, 153573, 153573, 164244, 164244, 164214, 164214, 164104, 0, 1,
         110824, 111001, 111001, 125792, 125792, 125458, 125458, 110532, 110532, 110824, 0, 1, 49208,
         49087, 49087, 49203, 49203, 49208, 49208, 49307, 49307, 49467, 49467, 49389, 49389, 49208, 0,
         1, 163921, 163936, 163936, 173538, 0, 1, 173617, 178770, 178770, 178862, 178770, 178674,
         178674, 178453, 178453, 178238, 178238, 180905, 180905, 181014, 181014, 178770, 0, 1, 112000,
         96494, 96494, 96408, 96408, 79904, 79904, 79240, 96408, 95961, 95961, 111148, 0, 1, 79814,
         79936, 79936, 80152, 79936, 79826, 0, 1, 64986, 65489, 65489, 65942, 0, 1, 35433, 35060,
         35060, 50600, 50600, 50464, 50464, 65022, 19914, 20041, 20041, 34432, 34432, 35060, 35060,
         51713, 51713, 52195, 52195, 67120, 0, 1, 80783, 80796, 80796, 80819, 80819, 80889, 80889,
         80993, 80993, 80950, 80950, 80855, 80855, 80819, 0, 1, 126861, 126902, 126902, 127363, 127363,
         127511, 127511, 127656, 127656, 127715, 127715, 127678, 127678, 143694, 143694, 143504, 143504,
         143358, 143358, 143284, 143284, 127001, 127001, 126902, 0, 1, 154209, 154268, 154268, 154355,
         154355, 164991, 164991, 164826, 164826, 154209, 0, 1, 181955, 181751, 181751, 181167, 181167,
         181955, 0, 1, 97675, 97752, 97752, 97659, 97659, 97616, 97616, 97675, 0, 1, 164772, 173718,
         173718, 173969, 0, 1, 10824, 4416, 4416, 4800, 4800, 11537, 11537, 21917, 21917, 10824, 0,
         1, 144421, 154832, 154832, 154823, 154823, 154721, 154721, 154617, 154617, 154494, 154494,
         144082, 144082, 144300, 144300, 144421, 0, 1, 128235, 128198, 128198, 128061, 128061, 113278,
         113278, 127871, 127871, 112893, 112893, 113178, 113178, 113322, 113322, 113375, 113375, 113426,
         113426, 113716, 113716, 113728, 113728, 128595, 128595, 144623, 144653, 128653, 113426, 113547,
         113547, 144520, 113178, 113278, 0, 1, 165223, 165401, 165401, 165542, 165542, 165529, 154530,
         154606, 154606, 165271, 165271, 165331, 165331, 165401, 165401, 174155, 174155, 174185, 0, 1,
         22106, 22219, 22219, 37251, 37251, 37326, 37326, 37190, 37190, 37349, 37349, 53055, 53055,
         53085, 0, 1, 82545, 67987, 67987, 54350, 54350, 68612, 68612, 82545, 82545, 82319, 82319,
         97979, 97979, 81495, 67987, 67787, 67787, 52997, 67987, 67821, 67821, 67395, 67395, 67128, 0,
         1, 178993, 174250, 174250, 179244, 0, 0,
      };
   }
}
