/*
 * Checks the star chart's astronomy and view logic against known sky events and fixed counts.
 * chart() builds a chart the way the main screen does, with catalogues loaded, an ephemeris
 * attached and one frame drawn, and most tests start from it. Times are built in UTC by utc(), and
 * the chart's clock then reads their fields according to the zone it is set to. separationDeg()
 * compares two positions as an angle on the sphere.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.norvirel.StarBook_WF.Live;


@RunWith(RobolectricTestRunner.class)
public class StarChartTest {

    /**
     * Calendar months start at 0, so m - 1 is stored. clear() zeroes the seconds and milliseconds
     * so the times are exact.
     */
    static Calendar utc(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m - 1, d, h, min, 0);
        return c;
    }

    /** The chart as the main screen has it: catalogues loaded, ephemeris set, GL host callbacks run. */
    static StarChartGLSurfaceView chart() {
        Context ctx = RuntimeEnvironment.getApplication();
        Live.loadCatalogues();
        StarChartGLSurfaceView view = new StarChartGLSurfaceView(ctx, null);
        view.planetData = new PlanetEphemeris();
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, 480, 800);
        view.renderer.onDrawFrame(null);
        return view;
    }

    static double separationDeg(ChartState.SkyCoord a, ChartState.SkyCoord b) {
        ChartState cs = new ChartState();
        ChartState.Vector u = cs.toVector(cs.spherical(1.0, a.longitude, a.latitude));
        ChartState.Vector v = cs.toVector(cs.spherical(1.0, b.longitude, b.latitude));
        // The angle comes from the dot product of the two unit vectors. min(1.0) caps rounding
        // just above 1, which would otherwise make acos return NaN for equal positions.
        return Math.toDegrees(Math.acos(Math.min(1.0, u.x * v.x + u.y * v.y + u.z * v.z)));
    }

    @Test
    public void timeAndPlaceGiveSiderealTimeAndHorizonPositions() {
        // GMST at 2000-01-01 12:00 UT is 18h41m50.5s.
        long noon = StarChartGLSurfaceView.toMillis(utc(2000, 1, 1, 12, 0), 0.0);
        // The angle is converted to degrees and then divided by 15 to give hours: 18h41m50.5s = 18
        // + 41/60 + 50.5/3600 ≈ 18.6974 h.
        assertEquals(18.6974, Math.toDegrees(StarChartGLSurfaceView.siderealAngle(noon, 0.0)) / 15.0, 0.002);

        StarChartGLSurfaceView view = chart();
        view.setLocation(0.0, 35.0, 139.0);
        view.setHorizonTime(utc(2024, 3, 1, 12, 0));
        double lst = Math.toDegrees(view.siderealTime);
        // At latitude 35°, the point at RA = local sidereal time and Dec 35° is the zenith. The
        // point at Dec 0° on the same meridian stands 90 − 35 = 55° high, due south at azimuth
        // 180°.
        ChartState.SkyCoord zenith = view.toHorizontal(lst, 35.0);
        assertEquals(90.0, Math.toDegrees(zenith.latitude), 0.01);
        ChartState.SkyCoord south = view.toHorizontal(lst, 0.0);
        assertEquals(55.0, Math.toDegrees(south.latitude), 0.01);
        assertEquals(180.0, Math.toDegrees(south.longitude), 0.01);
        // Six hours of RA past the meridian puts a Dec 0° point on the horizon due east, at
        // azimuth 90°. The inverse conversion must return that RA, taken modulo 360.
        ChartState.SkyCoord east = view.toHorizontal(lst + 90.0, 0.0);
        assertEquals(0.0, Math.toDegrees(east.latitude), 0.01);
        assertEquals(90.0, Math.toDegrees(east.longitude), 0.01);
        ChartState.SkyCoord back = view.toEquatorial(90.0, 0.0);
        assertEquals((lst + 90.0) % 360.0, Math.toDegrees(back.longitude), 0.01);
    }

    @Test
    public void sunMoonPlanetsAndCometsMatchPublishedPositions() {
        PlanetEphemeris eph = new PlanetEphemeris();
        ChartState cs = new ChartState();
        // The March equinox of 2024, 03:06 UT: the Sun at RA 0h, Dec 0°.
        eph.rotation = cs.precession(2000.0, 2024.2);
        eph.setTimeAndLocation(StarChartGLSurfaceView.toMillis(utc(2024, 3, 20, 3, 6), 0.0), 0.0, 35.0);
        eph.computePositions();
        ChartState.SkyCoord sun = eph.positions[PlanetEphemeris.Planet.SUN.getIndex()];
        assertEquals(0.0, Math.toDegrees(sun.latitude), 0.02);
        // IEEEremainder maps 359.99° to −0.01°, so an RA just below 0h and one just above both
        // compare with 0.
        assertEquals(0.0, Math.IEEEremainder(Math.toDegrees(sun.longitude), 360.0), 0.05);

        // The great conjunction of 2020-12-21 18:00 UT: Jupiter and Saturn 0.1° apart near
        // RA 20h10m, Dec -20.5°.
        eph.rotation = cs.precession(2000.0, 2020.97);
        eph.setTimeAndLocation(StarChartGLSurfaceView.toMillis(utc(2020, 12, 21, 18, 0), 0.0), 0.0, 35.0);
        eph.computePositions();
        ChartState.SkyCoord jupiter = eph.positions[PlanetEphemeris.Planet.JUPITER.getIndex()];
        ChartState.SkyCoord saturn = eph.positions[PlanetEphemeris.Planet.SATURN.getIndex()];
        // An RA of 20.17 h is about 20h10m.
        assertEquals(20.17, Math.toDegrees(jupiter.longitude) / 15.0, 0.02);
        assertEquals(-20.5, Math.toDegrees(jupiter.latitude), 0.2);
        assertEquals(0.1, separationDeg(jupiter, saturn), 0.05);
        assertEquals(5.9, jupiter.distance, 0.05);

        // The total lunar eclipse of 2022-11-08, 10:59 UT: the Moon opposite the Sun.
        eph.setTimeAndLocation(StarChartGLSurfaceView.toMillis(utc(2022, 11, 8, 10, 59), 0.0), 0.0, 90.0);
        eph.computePositions();
        ChartState.SkyCoord s = eph.positions[PlanetEphemeris.Planet.SUN.getIndex()];
        // The point opposite the Sun has its RA turned by 180° and its Dec negated.
        ChartState.SkyCoord antiSun = cs.spherical(1.0, s.longitude + Math.PI, -s.latitude);
        assertEquals(0.0, separationDeg(eph.positions[PlanetEphemeris.Planet.MOON.getIndex()], antiSun), 1.2);

        // A comet on Mars's orbit (J2000 elements) is where Mars is.
        double a = 1.52371034, e = 0.09339410, meanAnomaly = -4.55343205 + 23.94362959;
        // The time of perihelion is the epoch day 51544.5 minus the mean anomaly divided by the
        // daily motion. Here M ≈ 19.39° and n ≈ 0.524°/day, so perihelion falls about 37 days
        // earlier.
        double perihelion = 51544.5 - meanAnomaly / Math.toDegrees(0.01720209895 / Math.pow(a, 1.5));
        CometCatalog.CometElements comet = new CometCatalog.CometElements();
        comet.epochJd = perihelion;
        comet.argPerihelion = Math.toRadians(49.55953891); // the node, in the lists' order
        comet.ascendingNode = Math.toRadians(-23.94362959 - 49.55953891);
        comet.inclination = Math.toRadians(1.84969142);
        // The perihelion distance is q = a(1 − e).
        comet.perihelionDistance = a * (1.0 - e);
        comet.eccentricity = e;
        eph.comets.add(comet);
        eph.rotation = null;
        eph.setTimeAndLocation(StarChartGLSurfaceView.toMillis(utc(2000, 2, 1, 0, 0), 0.0), 0.0, 35.0);
        eph.computePositions();
        assertEquals(0.0, separationDeg(comet.style, eph.positions[PlanetEphemeris.Planet.MARS.getIndex()]), 0.01);
    }

    @Test
    public void theRendererFillsTheStarPlanetAndCometBuffers() {
        StarChartGLSurfaceView view = chart();
        int stars = 0;
        // counts holds one number per group of stars, so the sum is the total number of stars
        // placed.
        for (int n : view.starField.counts) stars += n;
        assertEquals(60, stars);
        // There is one sprite for each planet from the first index up to and including Pluto.
        assertEquals(PlanetEphemeris.Planet.PLUTO.getIndex() + 1, view.planets.sprites.size());
        assertTrue(view.constellations.stars.size() > 40);

        view.planetData.addDefaultComets();
        view.updateTime(utc(2018, 9, 10, 12, 0));
        view.requestCometRefresh();
        // Several frames are drawn after the refresh request, before the markers are counted.
        for (int i = 0; i < 5; i++) view.renderer.onDrawFrame(null);
        assertEquals(3, view.comets.markers.size()); // two comets and the selection's copy
        assertTrue(((CometCatalog.CometElements) view.planetData.comets.get(0)).style.distance < 1.0);
    }

    @Test
    public void zoomAndDragTurnTheView() {
        StarChartGLSurfaceView view = chart();
        view.setViewDirection(180.0, 30.0);
        view.setZoom(2.0F, true);
        // The field of view is 90° divided by the zoom, so a zoom of 2 gives 45°.
        assertEquals(45.0F, view.fov, 1e-4);
        float lookX = view.lookDirection.x, lookZ = view.lookDirection.z;
        android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 10, 10, 0);
        view.onScroll(down, down, 100.0F, -50.0F);
        // 100 px at half the field of view turns 5° in azimuth and 2.5° in altitude.
        assertEquals(175.0, view.azimuth, 1e-3);
        assertEquals(32.5, view.altitude, 1e-3);
        assertTrue(lookX != view.lookDirection.x || lookZ != view.lookDirection.z);

        // a drag up near the zenith stops there, the view not turned over
        view.setViewDirection(180.0, 88.5);
        view.onScroll(down, down, 0.0F, -100.0F);
        // 88.5° plus a 5° drag would pass the zenith, but the view holds at 89°.
        assertEquals(89.0, view.altitude, 1e-9);
        assertTrue(view.lookDirection.y > 0);

        // the grid's labels are rebuilt when its step changes, and only then
        view.scaleGridChanged = false; // as the frame that rebuilt them leaves it
        view.setZoom(2.0F, true);
        assertEquals(false, view.scaleGridChanged);
        view.setZoom(4.0F, true); // the step goes from 10° to 5°
        assertEquals(true, view.scaleGridChanged);
    }

    @Test
    public void theGridsMeridiansLieOnTheSphereAndTheMessierRowsCarryTheirNumbers() {
        CoordinateGrid grid = new CoordinateGrid();
        // Entry 3 of the grid's lines is read as a meridian. Its vertices are packed as x, y, z
        // triplets, and each must lie on a sphere of radius 10.
        CoordinateGrid.GridLine meridian = (CoordinateGrid.GridLine) grid.lines.get(3);
        for (int i = 0; i < meridian.vertexCount; i++) {
            float x = meridian.vertices.get(3 * i), y = meridian.vertices.get(3 * i + 1), z = meridian.vertices.get(3 * i + 2);
            assertEquals("vertex " + i, 10.0, Math.sqrt(x * x + y * y + z * z), 1e-4);
        }
        CatalogSet sky = CatalogSet.getInstance();
        for (CatalogSet.SeizaEntry[] list : new CatalogSet.SeizaEntry[][] {sky.messierSubset, sky.messierObjects}) {
            for (CatalogSet.SeizaEntry m : list) {
                // Entries numbered 0 or less are not Messier objects. For the rest, the first word
                // of the first name and the whole second name must both read like "M31".
                if (m.messierNumber <= 0) continue;
                assertEquals("M" + m.messierNumber, m.names[0].split(" ")[0]);
                assertEquals("M" + m.messierNumber, m.names[1]);
            }
        }
    }

    @Test
    public void theMoonsPhaseFollowsItsAngleFromTheSun() {
        StarChartGLSurfaceView view = chart(); // its clock is in zone +9
        view.updateTime(utc(2024, 1, 11, 20, 57)); // new Moon, 11:57 UT
        assertEquals(0.0, Math.toDegrees(view.moonModel.separationAngle), 6.0);
        view.updateTime(utc(2022, 11, 8, 19, 59)); // full Moon in the total lunar eclipse, 10:59 UT
        // Near full Moon the Sun–Moon angle is near 180°, and the tolerance is tighter than the 6°
        // allowed at new Moon.
        assertEquals(180.0, Math.toDegrees(view.moonModel.separationAngle), 1.5);
        assertTrue(view.moonModel.shadowRadius > 0);
    }

    @Test
    public void searchAtFindsPlanetsMessierObjectsAndNamedStarsAcrossRaZero() {
        unnamed.AppSettings.language = 1; // an English screen
        StarChartGLSurfaceView view = chart();
        view.setZoom(8.0F, true); // a search radius of 1°
        jp.co.norvirel.StarBook_WF.StarCatalog hits = jp.co.norvirel.StarBook_WF.StarCatalog.getInstance();

        ChartState.SkyCoord jupiter = view.planetData.positions[PlanetEphemeris.Planet.JUPITER.getIndex()];
        view.searchAt(new double[] {Math.toDegrees(jupiter.longitude), Math.toDegrees(jupiter.latitude)});
        // The search appends what it finds to StarCatalog's shared entries, and Jupiter is
        // expected as the last entry.
        assertEquals("Jupiter", ((jp.co.norvirel.StarBook_WF.StarCatalog.Star) hits.entries.get(hits.entries.size() - 1)).name);

        DeepSkyLayer.Messier m31 = null;
        for (DeepSkyLayer.Messier m : view.deepSky.objects) if (m.number == 31) m31 = m;
        // A point 0.3° off M31 in RA still lies inside the 1° radius, and the object is listed
        // under both its names.
        view.searchAt(new double[] {Math.toDegrees(m31.position.longitude) + 0.3, Math.toDegrees(m31.position.latitude)});
        List<String> names = new ArrayList<>();
        for (Object o : hits.entries) names.add(((jp.co.norvirel.StarBook_WF.StarCatalog.Star) o).name);
        assertTrue(names.toString(), names.containsAll(List.of("M31", "NGC224")));

        // Alpheratz sits just east of RA 0h: a tap 3° west of it, across 0h, finds it.
        view.setZoom(2.0F, true); // a search radius of 5°
        StarLayer.StarMarker alpheratz = null;
        for (Object o : view.constellations.stars) {
            StarLayer.StarMarker m = (StarLayer.StarMarker) o;
            if (m.names[1].equals("Alpheratz")) alpheratz = m;
        }
        double ra = Math.toDegrees(alpheratz.coords.longitude) - 3.0;
        // Negative RAs are wrapped into 0–360. For example, an RA of 2° minus 3° gives −1°, which
        // becomes 359°.
        String[] found = view.searchAt(new double[] {ra < 0 ? ra + 360.0 : ra, Math.toDegrees(alpheratz.coords.latitude)});
        assertEquals("Alpheratz", found[0]);

        view.setZoom(8.0F, true);
        // Near Dec −85° at RA 90° nothing lies within 1°. The search returns "---" and leaves the
        // shared entries empty.
        assertEquals("---", view.searchAt(new double[] {90.0, -85.0})[0]);
        assertEquals(0, hits.entries.size());
        unnamed.AppSettings.language = 0;
    }

    @Test
    public void riseFlagsFollowTheSkyAtTheSite() {
        StarChartGLSurfaceView view = chart();
        // The first argument is the time zone in hours, here +9.
        view.setLocation(9.0, 35.0, 139.0);
        // Read as local time in zone +9, these fields mean 15:00 UT on 21 December, when the Sun
        // is down at longitude 139°.
        Calendar midnight = utc(2020, 12, 22, 0, 0); // the fields are local time, zone +9
        view.updateTime(midnight);
        assertTrue(!view.getPlanetRizeStat()[PlanetEphemeris.Planet.SUN.getIndex()]);
        // This is local noon at the site, when the Sun is up.
        view.updateTime(utc(2020, 12, 21, 12, 0));
        assertTrue(view.getPlanetRizeStat()[PlanetEphemeris.Planet.SUN.getIndex()]);

        view.updateTime(midnight);
        unnamed.ConstellationCatalog.Constellation[] cons = unnamed.ConstellationCatalog.getInstance().constellations;
        CatalogSet list = CatalogSet.getInstance();
        // Two entries replace the extra objects, with their catalogType set to the constellation's
        // index. The rise flags come back in the same order: Orion first, then Scorpius.
        list.extraObjects = new CatalogSet.SeizaEntry[2];
        for (int i = 0; i < cons.length; i++) {
            // The eighth name is compared against "Ori" and "Sco" to find the two constellations.
            String abbrev = cons[i].names[7];
            if (abbrev.equals("Ori") || abbrev.equals("Sco")) {
                CatalogSet.SeizaEntry e = new CatalogSet.SeizaEntry();
                e.catalogType = i;
                list.extraObjects[abbrev.equals("Ori") ? 0 : 1] = e;
            }
        }
        boolean[] risen = view.getSeizaRizeStat();
        assertTrue(risen[0]);   // Orion at midnight in December
        assertTrue(!risen[1]);  // Scorpius below the horizon
    }
}
