package jp.co.norvirel.StarBook_WF.StarChart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Catalog;
import unnamed.ObservationTable;
import unnamed.SkyCatalog;

@RunWith(RobolectricTestRunner.class)
public class StarChartTest {

    static Calendar utc(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m - 1, d, h, min, 0);
        return c;
    }

    /** The chart as the main screen has it: catalogues loaded, ephemeris set, GL host callbacks run. */
    static StarChartGLSurfaceView chart() {
        Context ctx = RuntimeEnvironment.getApplication();
        AssetManager assets = ctx.getAssets();
        SkyCatalog.instance = null;
        while (SkyCatalog.getInstance().loadNext(assets)) { }
        Catalog.getInstance().loadAssets(assets);
        ObservationTable.load();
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
        return Math.toDegrees(Math.acos(Math.min(1.0, u.x * v.x + u.y * v.y + u.z * v.z)));
    }

    @Test
    public void timeAndPlaceGiveSiderealTimeAndHorizonPositions() {
        // GMST at 2000-01-01 12:00 UT is 18h41m50.5s.
        long noon = StarChartGLSurfaceView.toMillis(utc(2000, 1, 1, 12, 0), 0.0);
        assertEquals(18.6974, Math.toDegrees(StarChartGLSurfaceView.siderealAngle(noon, 0.0)) / 15.0, 0.002);

        StarChartGLSurfaceView view = chart();
        view.setLocation(0.0, 35.0, 139.0);
        view.setHorizonTime(utc(2024, 3, 1, 12, 0));
        double lst = Math.toDegrees(view.siderealTime);
        ChartState.SkyCoord zenith = view.toHorizontal(lst, 35.0);
        assertEquals(90.0, Math.toDegrees(zenith.latitude), 0.01);
        ChartState.SkyCoord south = view.toHorizontal(lst, 0.0);
        assertEquals(55.0, Math.toDegrees(south.latitude), 0.01);
        assertEquals(180.0, Math.toDegrees(south.longitude), 0.01);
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
        assertEquals(0.0, Math.IEEEremainder(Math.toDegrees(sun.longitude), 360.0), 0.05);

        // The great conjunction of 2020-12-21 18:00 UT: Jupiter and Saturn 0.1° apart near
        // RA 20h10m, Dec -20.5°.
        eph.rotation = cs.precession(2000.0, 2020.97);
        eph.setTimeAndLocation(StarChartGLSurfaceView.toMillis(utc(2020, 12, 21, 18, 0), 0.0), 0.0, 35.0);
        eph.computePositions();
        ChartState.SkyCoord jupiter = eph.positions[PlanetEphemeris.Planet.JUPITER.getIndex()];
        ChartState.SkyCoord saturn = eph.positions[PlanetEphemeris.Planet.SATURN.getIndex()];
        assertEquals(20.17, Math.toDegrees(jupiter.longitude) / 15.0, 0.02);
        assertEquals(-20.5, Math.toDegrees(jupiter.latitude), 0.2);
        assertEquals(0.1, separationDeg(jupiter, saturn), 0.05);
        assertEquals(5.9, jupiter.distance, 0.05);

        // The total lunar eclipse of 2022-11-08, 10:59 UT: the Moon opposite the Sun.
        eph.setTimeAndLocation(StarChartGLSurfaceView.toMillis(utc(2022, 11, 8, 10, 59), 0.0), 0.0, 90.0);
        eph.computePositions();
        ChartState.SkyCoord s = eph.positions[PlanetEphemeris.Planet.SUN.getIndex()];
        ChartState.SkyCoord antiSun = cs.spherical(1.0, s.longitude + Math.PI, -s.latitude);
        assertEquals(0.0, separationDeg(eph.positions[PlanetEphemeris.Planet.MOON.getIndex()], antiSun), 1.2);

        // A comet on Mars's orbit (J2000 elements) is where Mars is.
        double a = 1.52371034, e = 0.09339410, meanAnomaly = -4.55343205 + 23.94362959;
        double perihelion = 51544.5 - meanAnomaly / Math.toDegrees(0.01720209895 / Math.pow(a, 1.5));
        CometCatalog.CometElements comet = new CometCatalog.CometElements();
        comet.epochJd = perihelion;
        comet.ascendingNode = Math.toRadians(49.55953891);
        comet.argPerihelion = Math.toRadians(-23.94362959 - 49.55953891);
        comet.inclination = Math.toRadians(1.84969142);
        comet.perihelionDistance = a * (1.0 - e);
        comet.eccentricity = e;
        eph.comets.add(comet);
        eph.rotation = null;
        eph.setTimeAndLocation(StarChartGLSurfaceView.toMillis(utc(2000, 2, 1, 0, 0), 0.0), 0.0, 35.0);
        eph.computePositions();
        assertEquals(0.0, separationDeg(comet.style, eph.positions[PlanetEphemeris.Planet.MARS.getIndex()]), 0.01);
    }
}
