/*
 * Runs the splash's loading steps under Robolectric against the app's real assets and checks that
 * the catalogues line up. The star ids used by constellation figures and by the named-star table
 * must land on loaded stars, and the Messier index must resolve. A framework-only AssetManager
 * checks that both loaders report failure when their files are absent.
 */
package jp.co.norvirel.StarBook_WF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Catalog;
import unnamed.ConstellationCatalog;
import unnamed.ObservationTable;
import unnamed.SkyCatalog;

/** The master data as the splash loads it. */
@RunWith(RobolectricTestRunner.class)
public class CatalogLoadingTest {
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void namedStarsStandUnderTheirConstellationsAndPointAtTheirStars() throws Exception {
        // Clearing the singleton makes the chunks get read afresh instead of reusing a catalogue
        // that an earlier test left behind.
        SkyCatalog.instance = null;
        SkyCatalog stars = SkyCatalog.getInstance();
        // Reads chunks until loadNext reports that none are left.
        while (stars.loadNext(assets)) { }
        SkyCatalog.Star sirius = SkyCatalog.getInstance().stars[1];
        // -15 means the asset lists Sirius between -1.55 and -1.45, stored times ten and rounded.
        assertEquals(-15, sirius.magnitude);
        // RA 6h45m, Dec -16.7°: x = cos δ cos α, y = cos δ sin α, z = sin δ
        assertArrayEquals(new double[] {-0.1872, 0.9395, -0.2876}, sirius.coordinates, 1e-3);
        // Every id that a constellation figure uses lands on a star.
        for (long id : ConstellationCatalog.getInstance().boundaryIndices) {
            assertNotNull(SkyCatalog.getInstance().stars[(int) id]);
        }
        ObservationTable.load();
        ObservationTable table = new ObservationTable();
        ConstellationCatalog.Constellation[] cons = ConstellationCatalog.getInstance().constellations;
        // One offset per constellation, plus a closing one.
        assertEquals(cons.length + 1, table.starOffsets.length);
        // A last offset equal to the entry count means no row fell into the bucket for unmatched
        // abbreviations.
        assertEquals(table.entries.length, table.starOffsets[cons.length]);
        int orion = -1;
        for (int c = 0; c < cons.length; c++) {
            if (cons[c].names[7].equals("Ori")) orion = c;
            for (int i = table.starOffsets[c]; i < table.starOffsets[c + 1]; i++) {
                assertEquals(cons[c].names[7], table.entries[i].constellation);
                // A value below 990 means a chunk filled the slot, not the placeholder.
                assertTrue(stars.stars[table.entries[i].catalogIndex].magnitude < 990);
            }
        }
        List<String> orionNames = new ArrayList<>();
        for (int i = table.starOffsets[orion]; i < table.starOffsets[orion + 1]; i++) {
            orionNames.add(table.entries[i].names[1]);
        }
        // containsAll ignores order and any extra Orion rows.
        assertTrue(orionNames.containsAll(List.of("Betelgeuse", "Rigel", "Bellatrix")));
    }

    @Test
    public void ngcIcAndTheMessierIndexComeFromTheAsset() {
        Catalog catalog = new Catalog();
        assertTrue(catalog.loadAssets(assets));
        // indexByNumber is read by Messier number, so M31 and M45 must resolve to entries whose
        // number fields are 224 and 0.
        Catalog.CatalogEntry m31 = catalog.entries[catalog.indexByNumber[31]];
        assertEquals(224, m31.number);
        assertEquals(1, m31.type);
        Catalog.CatalogEntry m45 = catalog.entries[catalog.indexByNumber[45]];
        assertEquals(0, m45.number);
        // Every Messier number from 1 to 110 must resolve to an index.
        for (int m = 1; m <= 110; m++) assertTrue("M" + m, catalog.indexByNumber[m] >= 0);
        assertEquals(4715, catalog.entries[catalog.indexByNumber[24]].number);
        for (Catalog.CatalogEntry e : catalog.secondEntries) assertTrue(e.number > 0);
        assertTrue(catalog.firstEntries.length > 100);
    }

    @Test
    public void aMissingAssetFailsTheLoad() {
        AssetManager none = new AssetManager(); // the framework's assets alone
        Catalog catalog = new Catalog();
        assertFalse(catalog.loadAssets(none));
        // A failed load leaves firstEntries empty rather than null.
        assertEquals(0, catalog.firstEntries.length);
        SkyCatalog.instance = null;
        // The same bare manager has no first star chunk either, so loadNext returns false.
        assertFalse(SkyCatalog.getInstance().loadNext(none));
    }
}
