/*
 * Holds the star chart's lists of selectable sky objects in one shared instance: famous objects, a
 * nebula subset, a Messier subset, the full Messier list, the planets and a comet list built at
 * run time. Every row is a SeizaEntry. Its constructor turns "h m s / ° ’" text into degrees when
 * the entry's number is 0, and it picks up its text from the static descriptions array by index.
 * The lists are built when getInstance first creates the object. localizePlanets needs a Context
 * to swap in planet names, and loadComets must be called with a PlanetEphemeris before comets
 * holds anything.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.content.Context;
import android.util.Log;

import jp.co.norvirel.StarBook_WF.R;

public class CatalogSet {

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * list edit (localizePlanets, loadComets) is seen by all callers. All the entry arrays below
	 * are built at that first call.
	 */
	static public CatalogSet getInstance() {
		if (instance == null) instance = new CatalogSet();
		return instance;
	}

	/**
	 * Public and static, so code can also replace or clear it directly, and getInstance then
	 * builds a fresh set with unlocalized planet names and no comets.
	 */
	public static CatalogSet instance;

	// 彗星選択リスト（loadComets で作成）
	public SeizaEntry comets[];
	public SeizaEntry extraObjects[];
	public SeizaEntry otherObjects[];
	/**
	 * The first row is a list header (number -1, description index -1). Rows with number 0 get
	 * their coordinates parsed from the seventh argument. Rows that carry a Messier number (27,
	 * 31, 42, ...) skip parsing and keep 0.0 for both angles, whatever text they give. The last
	 * argument indexes descriptions, so it must stay between 0 and 32.
	 */
	public SeizaEntry famousObjects[] = {
		new SeizaEntry(" 有名な天体 (☆印は空に昇っている天体)","FamousObject", "", 0, "blue_ball", -1, "", 0,0,-1),
		new SeizaEntry("コートハンガー星団","Coathanger", "", 0, "coathanger", 0, "19h26m13.25s/+20°05’51.2", 135,600,0),
		new SeizaEntry("バンビの横顔","Bambi's profile", "", 0, "banbi", 0, "18h15m30.77s/-18°39’41.7", 80,300,1),
		new SeizaEntry("h-χ二重星団","h-χ", "", 0, "h_x", 0, "2h20m33s/+57°4’0.0", 100,300,2),
		new SeizaEntry("マルカリアンの鎖","Markarian's Chain", "", 0, "markarian", 0, "12h25m53.26s/+12°47’49.1", 300, 600,3),
		new SeizaEntry("北極星とハートの指輪","The Polestar and Heart Ring", "", 0, "np_hart", 0, "2h46m0.0s/+88°55’0.0", 500,800,30),
		new SeizaEntry("アンタレス付近の暗黒星雲・散光星雲","Dark nebula and diffused nebula near Antares", "", 0, "antares", 0, "16h34m24s/-26°0’0", 50,300,32),
		new SeizaEntry("干潟星雲&三裂星雲","Lagoon Nebula & Trifid Nebula", "", 0, "m8_m22", 0, "18h03m12.70s/-23°33’33.5", 200, 600,4),
		new SeizaEntry("わし星雲&オメガ星雲","Eagle Nebula & Omega Nebula", "", 0, "m16_m17", 0, "18h20m15.30s/-14°50’48.8", 200, 400,5),
		new SeizaEntry("あれい星雲","Dumbbell Nebula", "", 0, "m27", 27, "19h59m35s/+22°43’0", 300,0,6),
		new SeizaEntry("アンドロメダ銀河","Andromeda Galaxy", "", 0, "m31", 31, "0h42m44s/+41°16’9", 100,600,7),
		new SeizaEntry("オリオン大星雲","Orion Nebula", "", 0, "m42", 42, "5h35m17.3s/-5°23’28", 100,600,8),
		new SeizaEntry("プレセペ星団","Beehive Cluster", "", 0, "m44", 44, "8h40m24s/+19°59’0", 100,400,9),
		new SeizaEntry("すばる", "Pleiades", "", 0, "m45", 45, "3h47m24s/+24°7’0", 100,600,10),
		new SeizaEntry("ヒアデス星団","Hyades star cluster", "", 0, "hyades", 0, "4h26m54s/+15°52’0.0", 50,200,11),
		new SeizaEntry("子持ち銀河","Whirlpool galaxy", "", 0, "m51", 51, "13h29m53s/+47°11’0", 500,1000,12),
		new SeizaEntry("環状星雲","Ring Nebula", "", 0, "m57", 57, "18h53m35s/+33°1’0", 500,2000,13),
		new SeizaEntry("ボーデの銀河&葉巻銀河","M81 M82", "", 0, "m81_m82", 0, "9h55m43s/+69°22’21.0", 200,500,14),
		new SeizaEntry("バーナードループ","Barnard's Loop", "", 0, "barnardloop", 0, "5h38m0s/-2°30’0.0", 50,100,15),
		new SeizaEntry("ハート星雲&胎児星雲","Heart nebula", "", 0, "heart_soul", 0, "2h44m31.02s/+60°53’06.3", 50,100,17),
		new SeizaEntry("モンキー星雲&くらげ星雲","Monkey Nebula", "", 0, "monky_kurage", 0, "6h13m48s/+21°30’30.7", 50,100,18),
		new SeizaEntry("回転花火銀河","Pinwheel Galaxy", "", 0, "m101", 101, "14h3m13s/+54°20’0", 300,900,19),
		new SeizaEntry("さんかく座の渦巻銀河 M33","Spiral galaxy M33", "", 0, "m33", 33, "1h33m50s/+30°39’0", 100,500,20),
		new SeizaEntry("北アメリカ星雲&ペリカン星雲","North America Nebula", "", 0, "north_america", 0, "21h00m38s/+44°10’12", 50,200,21),
		new SeizaEntry("カリフォルニア星雲","California Nebula", "NGC1499", 2, "california", 0, "4h1m48s/+36°39’48", 100,300,22),
		new SeizaEntry("ソンブレロ銀河","Sombrero galaxy", "", 0, "m104", 104, "12h39m59s/-11°37’0", 500,2000,23),
		new SeizaEntry("ばら星雲","Rosette Nebula", "NGC2246", 2, "bara", 0, "6h31m12s/+5°02’12", 100,300,24),
		new SeizaEntry("馬頭星雲と燃える木","Horsehead Nebula", "", 0, "horsehead", 0, "5h41m21s/-2°9’30", 200,500,26),
		new SeizaEntry("サドル付近の散光星雲","Diffused Nebula near the saddle", "", 0, "sadr", 0, "20h22m13.71s/+40°15’24.0", 200,500,27),
		new SeizaEntry("ちょうこくしつ座の渦巻銀河 NGC253","Spiral galaxy NGC253", "NGC253", 1, "ngc253", 0, "0h47m33s/-25°17’18", 200,1200,28),
		new SeizaEntry("ヘルクレス座の球状星団 M13","Globular cluster in Hercules M13", "", 0, "m13", 13, "16h41m41s/+36°27’0", 300,1000,29),
		new SeizaEntry("かに星雲 M1","Crab Nebula M1", "", 0, "m1", 1, "5h34m32s/22°0’52", 400,0,31),
	};

	// 星雲をさらにサブセット
	public SeizaEntry nebulaObjects[] = {
		new SeizaEntry("ハート星雲","-", "IC1805", 2, "-", 0, "2h33m22s/+61°26’36",0,0,-1),
		new SeizaEntry("胎児星雲","-", "IC1848", 2, "-", 0, "2h55m24s/+60°24’36",0,0,-1),
		new SeizaEntry("モンキー星雲","-", "NGC2174", 2, "-", 0, "6h9m42s/+20°30’00",0,0,-1),
		new SeizaEntry("くらげ星雲","-", "IC443", 2, "-", 0, "6h17m13s/+22°31’05",0,0,-1),
		new SeizaEntry("北アメリカ星雲","-", "NGC7000", 2, "-", 0, "21h10m8s/+43°59’23",0,0,-1),
		new SeizaEntry("ペリカン星雲","-", "IC5067", 2, "-", 0, "20h50m48s/+44°21’00",0,0,-1),
		new SeizaEntry("馬頭星雲","-", "IC434", 2, "-", 0, "5h40m59s/-2°27’30",0,0,-1),
		new SeizaEntry("燃える木星雲","-", "NGC2024", 2, "-", 0, "5h41m43s/-1°50’30",0,0,-1),

		new SeizaEntry("h-χ二重星団h","-", "NGC869", 2, "-", 0, "2h19m6s/+57°0’0",0,0,-1),
		new SeizaEntry("h-χ二重星団χ","-", "NGC884", 2, "-", 0, "2h22m0s/+57°8’0",0,0,-1),
		new SeizaEntry("KIC9832227","-", "KIC9832227", 2, "-", 0, "19h29m15.948s/+46°37’19.89",0,0,-1),
	};

	// メシエをさらにサブセット
	public SeizaEntry messierSubset[] = {
		new SeizaEntry(" 星雲","Nebula", "", 0, "blue_ball", -1, "", 0,0,-1),
		new SeizaEntry("M8", "M8", "", 0, "m8", 8, "",0,0,-1),
		new SeizaEntry("M20", "M20", "", 0, "m20", 20, "",0,0,-1),
		new SeizaEntry("M27", "M27", "", 0, "m27", 27, "",0,0,-1),
		new SeizaEntry("M42", "M42", "", 0, "m42", 42, "",0,0,-1),
		new SeizaEntry("M43", "M43", "", 0, "m43", 43, "",0,0,-1),
		new SeizaEntry("M57", "M57", "", 0, "m57", 57, "",0,0,-1),

		new SeizaEntry(" 星団","Cluster", "", 0, "blue_ball", -1, "", 0,0,-1),
		new SeizaEntry("M6", "M6", "", 0, "m6", 6, "",0,0,-1),
		new SeizaEntry("M7", "M7", "", 0, "m7", 7, "",0,0,-1),
		new SeizaEntry("M13", "M13", "", 0, "m13", 13, "",0,0,-1),
		new SeizaEntry("M22", "M22", "", 0, "m22", 22, "",0,0,-1),
		new SeizaEntry("M34", "M34", "", 0, "m34", 34, "",0,0,-1),
		new SeizaEntry("M35", "M35", "", 0, "m35", 35, "",0,0,-1),
		new SeizaEntry("M36", "M36", "", 0, "m36", 36, "",0,0,-1),
		new SeizaEntry("M37", "M37", "", 0, "m37", 37, "",0,0,-1),
		new SeizaEntry("M38", "M38", "", 0, "m38", 38, "",0,0,-1),
		new SeizaEntry("M41", "M41", "", 0, "m41", 41, "",0,0,-1),
		new SeizaEntry("M44", "M44", "", 0, "m44", 44, "",0,0,-1),
		new SeizaEntry("M45", "M45", "", 0, "m45", 45, "",0,0,-1),
		new SeizaEntry("M46", "M46", "", 0, "m46", 46, "",0,0,-1),
		new SeizaEntry("M47", "M47", "", 0, "m47", 47, "",0,0,-1),

		new SeizaEntry(" 銀河","Galaxy", "", 0, "blue_ball", -1, "", 0,0,-1),
		new SeizaEntry("M31", "M31", "", 0, "m31", 31, "",0,0,-1),
		new SeizaEntry("M32", "M32", "", 0, "m32", 32, "",0,0,-1),
		new SeizaEntry("M33", "M33", "", 0, "m33", 33, "",0,0,-1),
		new SeizaEntry("M51", "M51", "", 0, "m51", 51, "",0,0,-1),
		new SeizaEntry("M81", "M81", "", 0, "m81", 81, "",0,0,-1),
		new SeizaEntry("M82", "M82", "", 0, "m82", 82, "",0,0,-1),
		new SeizaEntry("M104", "M104", "", 0, "m104", 104, "",0,0,-1),
	};

	// メシエ天体一覧
	public SeizaEntry messierObjects[] = {
		new SeizaEntry(" メシエ天体 (☆印は空に昇っている天体)", "Messier", "", 0, "blue_ball", -1, "",0,0,-1),
		new SeizaEntry("M1 おうし座", "M1", "", 0, "m1", 1, "",0,0,-1),
		new SeizaEntry("M2 みずがめ座", "M2", "", 0, "m2", 2, "",0,0,-1),
		new SeizaEntry("M3 りょうけん座", "M3", "", 0, "m3", 3, "",0,0,-1),
		new SeizaEntry("M4 さそり座", "M4", "", 0, "m4", 4, "",0,0,-1),
		new SeizaEntry("M5 へび座", "M5", "", 0, "m5", 5, "",0,0,-1),
		new SeizaEntry("M6 さそり座", "M6", "", 0, "m6", 6, "",0,0,-1),
		new SeizaEntry("M7 さそり座", "M7", "", 0, "m7", 7, "",0,0,-1),
		new SeizaEntry("M8 いて座", "M8", "", 0, "m8", 8, "",0,0,-1),
		new SeizaEntry("M9 へびつかい座", "M9", "", 0, "m9", 9, "",0,0,-1),
		new SeizaEntry("M10 へびつかい座", "M10", "", 0, "m10", 10, "",0,0,-1),
		new SeizaEntry("M11 たて座", "M11", "", 0, "m11", 11, "",0,0,-1),
		new SeizaEntry("M12 へびつかい座", "M12", "", 0, "em12", 12, "",0,0,-1),
		new SeizaEntry("M13 ヘルクレス座", "M13", "", 0, "m13", 13, "",0,0,-1),
		new SeizaEntry("M14 へびつかい座", "M14", "", 0, "m14", 14, "",0,0,-1),
		new SeizaEntry("M15 ペガサス座", "M15", "", 0, "m15", 15, "",0,0,-1),
		new SeizaEntry("M16 へび座", "M16", "", 0, "m16", 16, "",0,0,-1),
		new SeizaEntry("M17 いて座", "M17", "", 0, "m17", 17, "",0,0,-1),
		new SeizaEntry("M18 いて座", "M18", "", 0, "m18", 18, "",0,0,-1),
		new SeizaEntry("M19 へびつかい座", "M19", "", 0, "m19", 19, "",0,0,-1),
		new SeizaEntry("M20 いて座 三裂星雲", "M20", "", 0, "m20", 20, "",0,0,-1),
		new SeizaEntry("M21 いて座", "M21", "", 0, "m21", 21, "",0,0,-1),
		new SeizaEntry("M22 いて座", "M22", "", 0, "m22", 22, "",0,0,-1),
		new SeizaEntry("M23 いて座", "M23", "", 0, "m23", 23, "",0,0,-1),
		new SeizaEntry("M24 いて座", "M24", "", 0, "m24", 24, "",0,0,-1),
		new SeizaEntry("M25 いて座", "M25", "", 0, "m25", 25, "",0,0,-1),
		new SeizaEntry("M26 いて座", "M26", "", 0, "m26", 26, "",0,0,-1),
		new SeizaEntry("M27 こぎつね座 あれい星雲", "M27", "", 0, "m27", 27, "",0,0,-1),
		new SeizaEntry("M28 いて座", "M28", "", 0, "m28", 28, "",0,0,-1),
		new SeizaEntry("M29 はくちょう座", "M29", "", 0, "m29", 29, "",0,0,-1),
		new SeizaEntry("M30 やぎ座", "M30", "", 0, "m30", 30, "",0,0,-1),
		new SeizaEntry("M31 アンドロメダ座 アンドロメダ銀河", "M31", "", 0, "m31", 31, "",0,0,-1),
		new SeizaEntry("M32 アンドロメダ座 アンドロメダ伴銀河", "M32", "", 0, "m32", 32, "",0,0,-1),
		new SeizaEntry("M33 さんかく座", "M33", "", 0, "m33", 33, "",0,0,-1),
		new SeizaEntry("M34 ペルセウス座", "M34", "", 0, "m34", 34, "",0,0,-1),
		new SeizaEntry("M35 ふたご座", "M35", "", 0, "m35", 35, "",0,0,-1),
		new SeizaEntry("M36 ぎょしゃ座", "M36", "", 0, "m36", 36, "",0,0,-1),
		new SeizaEntry("M37 ぎょしゃ座", "M37", "", 0, "m37", 37, "",0,0,-1),
		new SeizaEntry("M38 ぎょしゃ座", "M38", "", 0, "m38", 38, "",0,0,-1),
		new SeizaEntry("M39 はくちょう座", "M39", "", 0, "m39", 39, "",0,0,-1),
		new SeizaEntry("M41 おおいぬ座", "M41", "", 0, "m41", 41, "",0,0,-1),
		new SeizaEntry("M42 オリオン座 オリオン大星雲", "M42", "", 0, "m42", 42, "",0,0,-1),
		new SeizaEntry("M43 オリオン座", "M43", "", 0, "m43", 43, "",0,0,-1),
		new SeizaEntry("M44 かに座", "M44", "", 0, "m44", 44, "",0,0,-1),
		new SeizaEntry("M45 おうし座", "M45", "", 0, "m45", 45, "",0,0,-1),
		new SeizaEntry("M46 とも座", "M46", "", 0, "m46", 46, "",0,0,-1),
		new SeizaEntry("M47 とも座", "M47", "", 0, "m47", 47, "",0,0,-1),
		new SeizaEntry("M48 うみへび座", "M48", "", 0, "m48", 48, "",0,0,-1),
		new SeizaEntry("M49 おとめ座", "M49", "", 0, "m49", 49, "",0,0,-1),
		new SeizaEntry("M50 いっかくじゅう座", "M50", "", 0, "m50", 50, "",0,0,-1),
		new SeizaEntry("M51 りょうけん座 子持ち銀河", "M51", "", 0, "m51", 51, "",0,0,-1),
		new SeizaEntry("M52 カシオペア座", "M52", "", 0, "m52", 52, "",0,0,-1),
		new SeizaEntry("M53 かみのけ座", "M53", "", 0, "m53", 53, "",0,0,-1),
		new SeizaEntry("M54 いて座", "M54", "", 0, "m54", 54, "",0,0,-1),
		new SeizaEntry("M55 いて座", "M55", "", 0, "m55", 55, "",0,0,-1),
		new SeizaEntry("M56 こと座", "M56", "", 0, "m56", 56, "",0,0,-1),
		new SeizaEntry("M57 こと座 環状星雲", "M57", "", 0, "m57", 57, "",0,0,-1),
		new SeizaEntry("M58 おとめ座", "M58", "", 0, "m58", 58, "",0,0,-1),
		new SeizaEntry("M59 おとめ座", "M59", "", 0, "m59", 59, "",0,0,-1),
		new SeizaEntry("M60 おとめ座", "M60", "", 0, "m60", 60, "",0,0,-1),
		new SeizaEntry("M61 おとめ座", "M61", "", 0, "m61", 61, "",0,0,-1),
		new SeizaEntry("M62 へびつかい座", "M62", "", 0, "m62", 62, "",0,0,-1),
		new SeizaEntry("M63 りょうけん座", "M63", "", 0, "m63", 63, "",0,0,-1),
		new SeizaEntry("M64 かみのけ座", "M64", "", 0, "m64", 64, "",0,0,-1),
		new SeizaEntry("M65 しし座", "M65", "", 0, "m65", 65, "",0,0,-1),
		new SeizaEntry("M66 しし座", "M66", "", 0, "m66", 66, "",0,0,-1),
		new SeizaEntry("M67 かに座", "M67", "", 0, "m67", 67, "",0,0,-1),
		new SeizaEntry("M68 うみへび座", "M68", "", 0, "m68", 68, "",0,0,-1),
		new SeizaEntry("M69 いて座", "M69", "", 0, "m69", 69, "",0,0,-1),
		new SeizaEntry("M70 いて座", "M70", "", 0, "m70", 70, "",0,0,-1),
		new SeizaEntry("M71 や座", "M71", "", 0, "m71", 71, "",0,0,-1),
		new SeizaEntry("M72 みずがめ座", "M72", "", 0, "m72", 72, "",0,0,-1),
		new SeizaEntry("M73 みずがめ座", "M73", "", 0, "m73", 73, "",0,0,-1),
		new SeizaEntry("M74 うお座", "M74", "", 0, "m74", 74, "",0,0,-1),
		new SeizaEntry("M75 いて座", "M75", "", 0, "m75", 75, "",0,0,-1),
		new SeizaEntry("M76 ペルセウス座", "M76", "", 0, "m76", 76, "",0,0,-1),
		new SeizaEntry("M77 くじら座", "M77", "", 0, "m77", 77, "",0,0,-1),
		new SeizaEntry("M78 オリオン座", "M78", "", 0, "m78", 78, "",0,0,-1),
		new SeizaEntry("M79 うさぎ座", "M79", "", 0, "m79", 79, "",0,0,-1),
		new SeizaEntry("M80 さそり座", "M80", "", 0, "m80", 80, "",0,0,-1),
		new SeizaEntry("M81 おおぐま座", "M81", "", 0, "m81", 81, "",0,0,-1),
		new SeizaEntry("M82 おおぐま座 葉巻銀河", "M82", "", 0, "m82", 82, "",0,0,-1),
		new SeizaEntry("M83 うみへび座", "M83", "", 0, "m83", 83, "",0,0,-1),
		new SeizaEntry("M84 おとめ座", "M84", "", 0, "m84", 84, "",0,0,-1),
		new SeizaEntry("M85 かみのけ座", "M85", "", 0, "m85", 85, "",0,0,-1),
		new SeizaEntry("M86 おとめ座", "M86", "", 0, "m86", 86, "",0,0,-1),
		new SeizaEntry("M87 おとめ座", "M87", "", 0, "m87", 87, "",0,0,-1),
		new SeizaEntry("M88 かみのけ座", "M88", "", 0, "m88", 88, "",0,0,-1),
		new SeizaEntry("M89 おとめ座", "M89", "", 0, "m89", 89, "",0,0,-1),
		new SeizaEntry("M90 おとめ座", "M90", "", 0, "m90", 90, "",0,0,-1),
		new SeizaEntry("M91 かみのけ座", "M91", "", 0, "m91", 91, "",0,0,-1),
		new SeizaEntry("M92 ヘルクレス座", "M92", "", 0, "m92", 92, "",0,0,-1),
		new SeizaEntry("M93 とも座", "M93", "", 0, "m93", 93, "",0,0,-1),
		new SeizaEntry("M94 りょうけん座", "M94", "", 0, "m94", 94, "",0,0,-1),
		new SeizaEntry("M95 しし座", "M95", "", 0, "m95", 95, "",0,0,-1),
		new SeizaEntry("M96 しし座", "M96", "", 0, "m96", 96, "",0,0,-1),
		new SeizaEntry("M97 おおぐま座 ふくろう星雲", "M97", "", 0, "m97", 97, "",0,0,-1),
		new SeizaEntry("M98 かみのけ座", "M98", "", 0, "m98", 98, "",0,0,-1),
		new SeizaEntry("M99 かみのけ座", "M99", "", 0, "m99", 99, "",0,0,-1),
		new SeizaEntry("M100 かみのけ座", "M100", "", 0, "m100", 100, "",0,0,-1),
		new SeizaEntry("M101 おおぐま座 回転花火銀河", "M101", "", 0, "m101", 101, "",0,0,-1),
		new SeizaEntry("M103 カシオペア座", "M103", "", 0, "m103", 103, "",0,0,-1),
		new SeizaEntry("M104 おとめ座", "M104", "", 0, "m104", 104, "",0,0,-1),
		new SeizaEntry("M105 しし座", "M105", "", 0, "m105", 105, "",0,0,-1),
		new SeizaEntry("M106 りょうけん座", "M106", "", 0, "m106", 106, "",0,0,-1),
		new SeizaEntry("M107 へびつかい座", "M107", "", 0, "m107", 107, "",0,0,-1),
		new SeizaEntry("M108 おおぐま座", "M108", "", 0, "m108", 108, "",0,0,-1),
		new SeizaEntry("M109 おおぐま座", "M109", "", 0, "m109", 109, "",0,0,-1),
		new SeizaEntry("M110 アンドロメダ座 アンドロメダ伴銀河", "M110", "", 0, "m110", 110, "",0,0,-1),
	};

	// 惑星リスト（名前は localizePlanets で差し替え）
	public SeizaEntry[] planets = {
		new SeizaEntry(" 惑星 (☆印は空に昇っている惑星)","Planet", "", 0, "blue_ball", -1, "", 0,0,-1),

		new SeizaEntry("SUN", "SUN", "---", 100,  "sun", 0, "---", 0,0,-1),
		new SeizaEntry("MOON", "MOON", "---", 101, "moon", 0, "---", 0,0,-1),
		new SeizaEntry("MERCURY", "MERCURY", "---", 102,  "mercury", 0, "---", 0,0,-1),
		new SeizaEntry("VENUS", "VENUS", "---", 103, "venus", 0, "---", 0,0,-1),
		new SeizaEntry("MARS", "MARS", "---", 104, "mars", 0, "---", 0,0,-1),
		new SeizaEntry("JUPITER", "JUPITER", "---", 105, "jupiter", 0, "---", 0,0,-1),
		new SeizaEntry("SATURN", "SATURN", "---", 106, "saturn", 0, "---", 0,0,-1),
		new SeizaEntry("URANUS", "URANUS", "---", 107, "uranus", 0, "---", 0,0,-1),
		new SeizaEntry("NEPTUNE", "NEPTUNE", "---", 108, "neptune", 0, "---", 0,0,-1),
		new SeizaEntry("PLUTO", "PLUTO", "---", 109, "pluto", 0, "---", 0,0,-1),
	};

	/**
	 * Rebuilds comets from the session's comet list: two fixed header rows, then one row per comet
	 * with a non-empty name. Each call replaces the previous array.
	 */
	public void loadComets(PlanetEphemeris currentSession) {
		// Sized for every comet, so when some names are empty the unused slots at the end stay
		// null; readers must expect nulls after the last filled row.
		comets = new SeizaEntry[2 + currentSession.comets.size()];

		// 表題　＠戻る選択
		comets[0] = new SeizaEntry(" 彗星選択の解除","Go Back", "", 0, "arrow_192", -100, "", 0,0,-1);

		// 表題　＠彗星
		comets[1] = new SeizaEntry(" 彗星 (☆印は空に昇っている彗星)","FamousObject", "", 0, "blue_ball", -1, "", 0,0,-1);

		// Kept apart from n because skipped comets must not leave holes in the middle of the
		// array.
		int listIndex=2;
		for (int n = 0; n < currentSession.comets.size(); n++) {
			// Each element of the session list is cast to CometCatalog.CometElements, so any other
			// element type throws ClassCastException here.
			CometCatalog.CometElements comet = (CometCatalog.CometElements) currentSession.comets.get(n);
			if (!comet.name.equals("")) {
				// Number 100 is non-zero, so the constructor skips coordinate parsing and both
				// angles stay 0.0.
				comets[listIndex] = new SeizaEntry("彗星","Comet", "", 0, "comettail_105", 100, "", 0,0,-1);
				// 表示名は「名前 (符号)」
				comets[listIndex].names[0] = comet.name + " (" + comet.cometId + ")";
				// Only names[0] carries the designation. For example, a comet named X with id Y
				// shows "X (Y)" there, while names[1] and names[2] hold just X.
				comets[listIndex].names[1] = comet.name;
				comets[listIndex].names[2] = comet.name;

				// 彗星番号は一覧の位置 + 200
				comets[listIndex].messierNumber = n+200;

				comets[listIndex].sizeMax = 0;

				listIndex++;
			}
		}
	}

	/**
	 * One list row: up to three names, an icon name, parsed position in degrees, a type code, a
	 * number that also steers parsing, two size values, a description and a flag.
	 */
	public static class SeizaEntry {
		/**
		 * Always three slots. names[0] is the one that localizePlanets and loadComets rewrite for
		 * display.
		 */
		public String[] names;
		public String iconName;
		/**
		 * Degrees from 0 up to 360, converted from hours; 0.0 when the number was non-zero or
		 * parsing failed.
		 */
		public double rightAscension;
		/**
		 * Signed degrees; 0.0 in the same cases as rightAscension.
		 */
		public double declination;
		/**
		 * Set as given. Planets use 100 to 109 in list order, and some famous and nebula rows use
		 * 1 or 2.
		 */
		public int catalogType;
		/**
		 * 0 means "parse coordinates"; -1 marks header rows, -100 the comet "go back" row, and
		 * comets get their list position plus 200.
		 */
		public int messierNumber;
		public int sizeMin;
		public int sizeMax;
		/**
		 * -1 means no description; otherwise an index into descriptions.
		 */
		public int descriptionIndex;
		public String description;
		public boolean flagged;

		/**
		 * Stores the names and codes, parses the coordinate text only when number is 0, then
		 * attaches the description. A description index past the end of descriptions throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public SeizaEntry(String name1, String name2, String name3, int type, String icon, int number, String celestialCoordinates, int min, int max, int descrip) {
			names = new String[3];
			names[0] = name1;
			names[1] = name2;
			names[2] = name3;
			catalogType = type;
			iconName = icon;
			messierNumber = number;
			// Non-zero numbers leave both angles at their default 0.0 and log nothing.
			if(number==0) {
				// Labeled so a full parse can jump past the fallback below; every other path drops
				// through to it.
				coordinates: {
					if (!celestialCoordinates.equals("")) {
						// "時分秒/度分秒" を度に変換
						String[] arrParentheses = celestialCoordinates.split("/");
						if (arrParentheses.length == 2) {

							// 赤経
							String[] aryRightAscension = arrParentheses[0].split("[hms]", 0);
							// These parses sit outside the try, so a bad number in the
							// right-ascension part throws NumberFormatException out of the
							// constructor instead of reaching the fallback.
							if (aryRightAscension.length == 3) {

								// Folds seconds into minutes and minutes into hours, then scales
								// hours to degrees by 360/24. For 19h26m13.25s: 13.25/60 = 0.2208,
								// (0.2208+26)/60 = 0.4370, +19 = 19.4370 h, ×15 = 291.56°.
								rightAscension = Float.parseFloat(aryRightAscension[2]) / 60;
								rightAscension = (rightAscension + Float.parseFloat(aryRightAscension[1])) / 60;
								rightAscension += Float.parseFloat(aryRightAscension[0]);
								rightAscension = rightAscension / 24 * 360;

								// 赤緯
								String[]  aryDeclination = arrParentheses[1].split("[°’]", 0);
								if (aryDeclination.length == 3) {
									try {
										float plus = 1;
										// The sign comes from the degrees part only, and the
										// minutes-and-seconds fraction takes that same sign so it
										// adds to the magnitude.
										if (Float.parseFloat(aryDeclination[0]) < 0) {
											plus = -1;
										}

										// For -18°39’41.7: 41.7/60 = 0.695, (0.695+39)/60 =
										// 0.6616, ×-1 = -0.6616, plus -18 gives -18.6616°. For
										// +20°05’51.2 the result is 20.0976°.
										declination = Float.parseFloat(aryDeclination[2]) / 60;
										declination = (declination + Float.parseFloat(aryDeclination[1])) / 60 * plus;
										declination += Float.parseFloat(aryDeclination[0]);
										// Success leaves the block and skips the reset that
										// follows it.
										break coordinates;

									} catch (Exception exception) {
										// A failed declination parse only logs here and then drops
										// through to the zeroing below, which also wipes the right
										// ascension already computed.
										Log.d("Moon", "Error!");
									}
								}
							}
						}
					}
					// 座標を解析できなければ 0 にする
					rightAscension = 0.0;
					declination = 0.0;
					// Reached for every number-0 row whose text is empty, has the wrong number of
					// pieces or fails declination parsing. Each planet row logs here on
					// construction.
					Log.d("Nebula", "Error: " + name1);
				}
			}
			sizeMin = min;
			sizeMax = max;
			descriptionIndex = descrip;
			// Negative indices get an empty string; otherwise the text is looked up at once, so
			// descriptions must already be filled, which holds because it is a static field.
			description = descrip<0?"":getDescriptions()[descriptionIndex];
			flagged = false;
		}

		/**
		 * Leaves all three names null, description null instead of empty, and every number at 0.
		 * Callers must fill these in before display.
		 */
		public SeizaEntry(){
			names = new String[3];
			iconName = "empty";
		}
	}

	// 惑星名を端末の言語に合わせる
	public void localizePlanets(Context context){
		// Relies on the fixed order of planets: the header first, then the sun, moon and planets
		// in indices 1 to 10. Reordering that array would mislabel rows. Only names[0] changes;
		// the English and "---" names stay.
		planets[0].names[0] = context.getString(R.string.selobj_5);
		planets[1].names[0] = context.getString(R.string.solar_sun);
		planets[2].names[0] = context.getString(R.string.solar_moon);
		planets[3].names[0] = context.getString(R.string.solar_mercury);
		planets[4].names[0] = context.getString(R.string.solar_venus);
		planets[5].names[0] = context.getString(R.string.solar_mars);
		planets[6].names[0] = context.getString(R.string.solar_jupiter);
		planets[7].names[0] = context.getString(R.string.solar_saturn);
		planets[8].names[0] = context.getString(R.string.solar_uranus);
		planets[9].names[0] = context.getString(R.string.solar_neptune);
		planets[10].names[0] = context.getString(R.string.solar_pluto);
	}
	public static String[] getDescriptions() {
		// Hands out the shared static array itself, so a change to one element shows up in every
		// entry built afterwards.
		return descriptions;
	}

	// 有名な天体の解説（descriptionIndex で参照）
	public static String[] descriptions = {
			"夏の一等星ベガとアルタイルを結んだ中間、ややアルタイル寄りにある小さな散開星団。双眼鏡を向けると、天の川の中に小さな星ぼしがハンガー型に並んだ可愛らしい姿を楽しめます。",
			"いて座付近の天の川が特に濃く見える部分。まるで子鹿(バンビ)が横を向いているように見えるところからこの名で呼ばれています。目で見るよりもカメラで撮影した方が分かりやすい領域です。",
			"ペルセウス座にある大型の散開星団。二つの星団が寄り添うように並んでいるようすが見事です。肉眼でも天の川が濃くなった部分のように見えますが、双眼鏡やカメラを向けるとより美しさが引き立ちます。",
			"おとめ座とかみのけ座の境に位置する銀河の集団。いくつもの銀河が鎖のように連なり、マルカリアン・チェーンとも呼ばれています。これらの銀河のうちいくつかは重力で引き合い、集団で同じ方向に動いているところです。",
			"いて座の天の川の中に浮かぶ大型の散光星雲(M8＆M20)。カメラでは二つの星雲を同時に捉えることができます。干潟星雲の赤い色、三裂星雲の青と赤の色のコントラストも見どころです。",
			"へび座といて座の境にある二つの散光星雲(M16＆M17)。星雲のガスがそれぞれワシやω(オメガ)の形に写ることから名づけられました。わし星雲と重なるように散開星団があり、そちらの星の並びもよい被写体となります。",
			"夏の大三角の中、こぎつね座にある惑星状星雲(M27)。鉄アレイのように見えるためこの名がつきましたが、むしろセンベイの両端をかじったような形にも見えます。大型で写真写りのよい天体のひとつです。",
			"アンドロメダ座の銀河(M31)で、長辺は実に満月の5倍もの大きさがあります。短時間露出では中心部しか写らないものの、露出を伸ばすにしたがって周辺部もよく写るようになります。伴銀河のM32とM110も一緒に写すことができます。",
			"オリオン座にある、とても大きく明るい散光星雲(M42＆M43)。肉眼でも存在が分かり、カメラならばどんな焦点距離でも素晴らしい写りを得られます。三ツ星や小三ツ星といった周辺の星々をどのように構図に収めるかを考えるのも楽しいものです。",
			"かに座の甲羅に位置する散開星団(M44)。肉眼でもぼんやりとしたガスのように見えます。あまり拡大しすぎない方が星団らしさを表現できるでしょう。",
			"おうし座の散開星団(M45)。プレヤデス星団とも呼ばれますが、日本では古来より「すばる」と呼ばれて愛されてきました。約1000年前の宙ガール、清少納言もお気に入りだった美しい星々の集まりです。",
			"おうし座の顔に位置する散開星団。V字型に星が並び、300mmで画面いっぱいになるほど広い範囲に星々が散らばっています。赤い一等星アルデバランは偶然この星団の中に見えているだけで、実際はもっと地球に近いところに位置しています。",
			"りょうけん座の銀河(M51)。大小二つの銀河がつながっているように見えるため、この名前がついています。少し焦点距離が長めのレンズを向けると、銀河から伸びる腕のようすが写ってきます。",
			"リング星雲とも呼ばれる、こと座の惑星状星雲(M57)。見た目の大きさはかなり小さいものの、焦点距離の長いレンズで露出を控えめにすると中心が黒く抜けたように写ります。色彩が豊かで写真映えのする天体です。",
			"おおぐま座にある比較的大型の銀河(M81＆M82)。楕円形をしたM81と、細長く伸びたM82の二つの銀河がカタカナの「ハ」の字に並ぶ姿が印象的な光景です。",
			"オリオン座中心部の東側を弧状に取り巻く散光星雲で、標準レンズでも写すことができるほどの大きさがあります。かつて起きた超新星爆発の残骸です。",
			"オリオン座の頭に位置する散光星雲。熱帯魚のエンゼルフィッシュのような形をしているところからこう呼ばれています。その姿はまるで天の川の中をゆらゆらと泳いでいるようです。",
			"カシオペヤ座にある散光星雲。その名の通りハート形と胎児形の二つの星雲が並んでいます。天の川の中に位置しているため、周りは微恒星で埋め尽くされています。",
			"ふたご座とオリオン座の境にある散光星雲。サルの横顔に似た星雲(NGC2174)と、クラゲのような星雲(IC443)が夜空に浮かんでいるようすを写しだすことができます。近くの散開星団M35も構図に収めれば、星雲と星団の写りの違いも楽しめることでしょう。",
			"おおぐま座の銀河(M101)。円盤状の銀河に対して真上から見ているため、銀河の星々が渦巻きを描いているようすが分かりやすい天体です。淡い天体なので空の暗い場所で撮影してみましょう。",
			"さんかく座に位置し、アンドロメダ銀河・M31と並ぶ秋の代表的な銀河のひとつです。大きさの割に淡く、慣れないうちは双眼鏡で見つけるのにも苦労します。しかし写真写りは素晴らしく、銀河の渦巻きも写しやすい天体です。",
			"はくちょう座の散光星雲。一等星デネブのすぐそばにあり、カメラの写野に収めるのは比較的簡単です。特に北アメリカ星雲(NGC7000)は本当に北アメリカ大陸にそっくりで驚かされます。",
			"ペルセウス座の足の部分にある散光星雲(NGC1499)。カリフォルニア州の形によく似ています。アップで撮影するのも良いものですが、標準～中望遠レンズですばる(M45)と同じ画面に収めると、赤と青の色のコントラストに目を奪われることでしょう。",
			"おとめ座とからす座の境にある銀河(M104)。銀河の中心を暗黒帯が横切っている様子が、メキシコのつばの広い帽子「ソンブレロ」のようにも見えます。",
			"いっかくじゅう座の散光星雲。写真に写すとあたかも夜空に一輪のバラの花が咲いているように見え、その名前に納得させられます。星雲と重なるように散開星団も存在し、そのコラボレーションは見事なものです。",
			"はくちょう座の翼の部分にある散光星雲。複雑に絡み合った網状の構造をしており、リングの一部が途切れて二つの部分に分かれています。バーナードループと同様、超新星爆発の名残といわれています。",
			"オリオン座の三ツ星のひとつ、アルニタクの近くに広がる散光星雲。赤い散光星雲をバックにして黒い暗黒星雲が馬の首のシルエットを形づくる馬頭星雲(IC434)、そしてめらめらと音を立てて燃えているような燃える木星雲(NGC2024)がダイナミックな光景を作り出しています。",
			"はくちょう座のサドル付近に広がる様々な星雲。この付近は天の川の中のため、複雑な星雲のほかにも星団や微恒星なども数多く写り、とても写真映えのする領域となっています。",
			"ちょうこくしつ座の銀河。低空のため条件の良い時が少ないものの、秋の夜空を代表する銀河のひとつです。押しつぶしたS字型の構造も写しだすことができます。",
			"ヘルクレス座の球状星団(M13)。北天の球状星団の中では最大であり、しかも日本からはとても見やすい位置に上ってくるため、たいへん見栄えのする天体です。望遠レンズで撮影すれば周辺部を星の粒に分離することができます。",
			"北極星を頂点として星ぼしがハート形に連なり、まるでダイヤモンドをあしらった指輪のように見えます。大きさは小さめなので、少し拡大して露出アンダー気味に写した方が分かりやすいでしょう。",
			"約1000年前におうし座の方向で観測された、超新星爆発の残骸(M1)です。暗いため天体望遠鏡で見るのは少し難しいですが、カメラでは佐渡島のような形が意外とよく写ります。おうし座ζ星を目印にすると見つけやすいです。",
			"アンタレス付近は天の川中心部に近く、数多くの天体が存在します。\tとても写真映えのする領域で、特に中望遠レンズでは赤青黄とカラフルな散光星雲や、天の川の中に食い込む暗黒星雲の詳細を写し撮ることができます。",
	};
}
