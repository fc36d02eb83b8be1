/*
 * setTimeAndLocation only stores the time, sidereal time and latitude. computePositions then fills
 * positions[], centralMeridian, jupiterPhase and each comet's style from them. The planets and
 * comets go from J2000 heliocentric ecliptic vectors, less the Earth's, through the obliquity and
 * the optional rotation to RA/Dec of date. The Moon takes its own path through the ecliptic of
 * date and then the observer's parallax. computeMoon and JupiterLayer read these results, so they
 * must run after computePositions.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

/**
 * Positions of the Sun, the Moon, the planets and the comets for a time and place, by low-precision
 * methods: the planets from mean Keplerian elements (J2000 ecliptic, valid 1800-2050), the Moon
 * from its main periodic terms, the comets from their orbital elements. positions[] holds RA
 * (longitude) and Dec (latitude) of date in radians and the distance in AU; the Moon is
 * topocentric.
 */
public class PlanetEphemeris extends CometCatalog {

    public enum Planet {
        SUN("Sun"), MOON("Moon"), MERCURY("Mercury"), VENUS("Venus"), MARS("Mars"), JUPITER("Jupiter"),
        SATURN("Saturn"), URANUS("Uranus"), NEPTUNE("Neptune"), PLUTO("Pluto"), END("");

        private final String englishName;
        /**
         * One array shared by all constants and indexed by ordinal; its 11 slots cover SUN through
         * END.
         */
        private static final String[] localNames = new String[11];

        Planet(String englishName) {
            this.englishName = englishName;
        }

        public int getIndex() {
            return ordinal();
        }

        public static Planet fromIndex(int index) {
            // An index outside 0..10 throws ArrayIndexOutOfBoundsException.
            return values()[index];
        }

        /** The name in the app's language (set from the string resources), else the English one. */
        public String getJapaneseName() {
            return localNames[ordinal()] != null ? localNames[ordinal()] : englishName;
        }

        public static void setJapaneseName(int index, String name) {
            localNames[index] = name;
        }

        public String label() {
            return getJapaneseName();
        }

        public String subLabel() {
            return englishName;
        }
    }

    /**
     * END's ordinal, 10, sizes the array to cover SUN through PLUTO.
     */
    public ChartState.SkyCoord[] positions = new ChartState.SkyCoord[Planet.END.getIndex()];
    /** J2000 to date; null counts as none. */
    public ChartState.Matrix rotation;
    /** East longitude in degrees added to the sidereal time for the parallax; nothing sets it. */
    public double longitude;
    /** Jupiter's central meridian (System II) in radians. */
    public float centralMeridian;
    /** Jupiter's phase angle less the Earth's Jovicentric longitude term (ψ - B), degrees. */
    public double jupiterPhase;

    public long timeMillis;
    public double siderealTime;
    public double latitude;

    private final ChartState cs = new ChartState();
    private static final double OBLIQUITY = Math.toRadians(23.4392911);
    /**
     * Gaussian gravitational constant: the mean motion in radians per day for a = 1 AU, scaled by
     * a^-1.5 for other orbits.
     */
    private static final double GAUSS_K = 0.01720209895;
    /**
     * Equatorial Earth radius in AU, about 4.2635e-5.
     */
    private static final double EARTH_RADIUS_AU = 6378.14 / 1.4959787E08;

    // a, e, I, L, long. perihelion, long. node and their rates per century (Standish, J2000).
    private static final double[][] ELEMENTS = {
            {0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593,
                    0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081},
            {0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255,
                    0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418},
            {1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
                    0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0},
            {1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
                    0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343},
            {5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
                    -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106},
            {9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
                    -0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794},
            {19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503,
                    -0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589},
            {30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574,
                    0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664},
            {39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684,
                    -0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482},
    };
    // Row of ELEMENTS for MERCURY..PLUTO; row 2 is the Earth-Moon barycentre.
    private static final int[] ROW = {0, 1, 3, 4, 5, 6, 7, 8};

    public PlanetEphemeris() {
        // Placeholders at distance 1 with RA and Dec 0, so readers see no nulls before the first
        // computePositions.
        for (int i = 0; i < positions.length; i++) positions[i] = cs.spherical(1.0, 0.0, 0.0);
    }

    /** Time as UT milliseconds from MJD 0, local sidereal time in radians, latitude in degrees. */
    public void setTimeAndLocation(long timeMillis, double siderealTime, double latitude) {
        this.timeMillis = timeMillis;
        this.siderealTime = siderealTime;
        this.latitude = latitude;
    }

    private double mjd() {
        return timeMillis / 86400000.0;
    }

    private double centuries() {
        // Julian centuries from J2000: MJD 60310.5 gives 8766 / 36525 = 0.24.
        return (mjd() - 51544.5) / 36525.0;
    }

    /** Heliocentric J2000 ecliptic position of an ELEMENTS row. */
    private ChartState.Vector heliocentric(int row, double t) {
        double[] el = ELEMENTS[row];
        // Each element is its J2000 value plus its rate per century times t.
        double a = el[0] + el[6] * t, e = el[1] + el[7] * t, i = Math.toRadians(el[2] + el[8] * t);
        double l = el[3] + el[9] * t, peri = el[4] + el[10] * t, node = el[5] + el[11] * t;
        // The argument of perihelion is the longitude of perihelion less the node, and the mean
        // anomaly is the mean longitude less the longitude of perihelion.
        double omega = Math.toRadians(peri - node), bigOmega = Math.toRadians(node);
        double m = Math.toRadians(l - peri);
        double ecc = kepler(m, e);
        // Position in the orbital plane with perihelion on +x, taken from the eccentric anomaly.
        double x = a * (Math.cos(ecc) - e), y = a * Math.sqrt(1.0 - e * e) * Math.sin(ecc);
        return orbitToEcliptic(x, y, omega, bigOmega, i);
    }

    private static double kepler(double m, double e) {
        // Reduces M to [-π, π] so the Newton start M + e sin M lies close to the root.
        m = Math.IEEEremainder(m, 2.0 * Math.PI);
        double ecc = m + e * Math.sin(m);
        for (int n = 0; n < 30; n++) {
            // Newton step on E - e sin E = M; the loop stops when a step falls under 1e-12 or
            // after 30 steps.
            double d = (ecc - e * Math.sin(ecc) - m) / (1.0 - e * Math.cos(ecc));
            ecc -= d;
            if (Math.abs(d) < 1e-12) break;
        }
        return ecc;
    }

    private static ChartState.Vector orbitToEcliptic(double x, double y, double w, double node, double i) {
        double cw = Math.cos(w), sw = Math.sin(w), cn = Math.cos(node), sn = Math.sin(node);
        double ci = Math.cos(i), si = Math.sin(i);
        // Product of frame turns by -ω about z, -i about x and -Ω about z, which carries the
        // orbital-plane x, y into the ecliptic.
        return new ChartState.Vector(
                (cw * cn - sw * sn * ci) * x + (-sw * cn - cw * sn * ci) * y,
                (cw * sn + sw * cn * ci) * x + (-sw * sn + cw * cn * ci) * y,
                (sw * si) * x + (cw * si) * y);
    }

    /** J2000 ecliptic vector to RA/Dec of date with its length as the distance. */
    private ChartState.SkyCoord toEquatorialOfDate(ChartState.Vector v) {
        // A turn about x by the J2000 obliquity takes ecliptic coordinates to the J2000 equator.
        ChartState.Vector eq = new ChartState.Vector(v.x,
                v.y * Math.cos(OBLIQUITY) - v.z * Math.sin(OBLIQUITY),
                v.y * Math.sin(OBLIQUITY) + v.z * Math.cos(OBLIQUITY));
        if (rotation != null) eq = cs.apply(rotation, eq);
        return cs.toSpherical(eq);
    }

    /** Computes every body and comet for the time set; false if the time was never set. */
    public boolean computePositions() {
        // A zero time counts as unset and leaves every earlier result unchanged.
        if (timeMillis == 0L) return false;
        double t = centuries();
        // Row 2, the Earth-Moon barycentre, stands for the Earth.
        ChartState.Vector earth = heliocentric(2, t);
        // The geocentric Sun is the Earth's heliocentric vector reversed.
        positions[Planet.SUN.getIndex()] = toEquatorialOfDate(new ChartState.Vector(-earth.x, -earth.y, -earth.z));
        for (int p = Planet.MERCURY.getIndex(); p <= Planet.PLUTO.getIndex(); p++) {
            ChartState.Vector h = heliocentric(ROW[p - Planet.MERCURY.getIndex()], t);
            // The geocentric vector is the planet's less the Earth's, and its length in AU becomes
            // the distance.
            positions[p] = toEquatorialOfDate(cs.subtract(h, earth));
        }
        // The loop starts at MERCURY and so skips the Moon, which gets its own series here.
        positions[Planet.MOON.getIndex()] = applyObserverParallax(moonOfDate(t), longitude);
        // Also sets jupiterPhase as a side effect.
        centralMeridian = (float) jupiterCentralMeridian();
        for (Object o : comets) {
            CometElements c = (CometElements) o;
            // Comets take the same path as the planets, and the result is stored in c.style.
            c.style = toEquatorialOfDate(cs.subtract(cometHeliocentric(c), earth));
        }
        return true;
    }

    /** Geocentric Moon of date (ecliptic of date turned to the equator of date). */
    private ChartState.SkyCoord moonOfDate(double t) {
        // In degrees; each sine is one periodic term of the longitude, with its amplitude in
        // front.
        double lon = 218.32 + 481267.881 * t + 6.29 * sinD(135.0 + 477198.87 * t) - 1.27 * sinD(259.3 - 413335.36 * t)
                + 0.66 * sinD(235.7 + 890534.22 * t) + 0.21 * sinD(269.9 + 954397.74 * t)
                - 0.19 * sinD(357.5 + 35999.05 * t) - 0.11 * sinD(186.5 + 966404.03 * t);
        double lat = 5.13 * sinD(93.3 + 483202.02 * t) + 0.28 * sinD(228.2 + 960400.89 * t)
                - 0.28 * sinD(318.3 + 6003.15 * t) - 0.17 * sinD(217.6 - 407332.21 * t);
        double parallax = 0.9508 + 0.0518 * cosD(135.0 + 477198.87 * t) + 0.0095 * cosD(259.3 - 413335.36 * t)
                + 0.0078 * cosD(235.7 + 890534.22 * t) + 0.0028 * cosD(269.9 + 954397.74 * t);
        // Distance from the horizontal parallax: at the mean 0.9508°, 4.2635e-5 / sin(0.9508°) ≈
        // 0.002569 AU, about 384,400 km.
        double distance = EARTH_RADIUS_AU / Math.sin(Math.toRadians(parallax));
        // Obliquity of date, dropping 0.0130042° per century; the series is already of date, so
        // rotation is not applied here.
        double eps = OBLIQUITY - Math.toRadians(0.0130042 * t);
        ChartState.Vector v = cs.toVector(cs.spherical(distance, Math.toRadians(lon), Math.toRadians(lat)));
        return cs.toSpherical(new ChartState.Vector(v.x, v.y * Math.cos(eps) - v.z * Math.sin(eps),
                v.y * Math.sin(eps) + v.z * Math.cos(eps)));
    }

    private static double sinD(double d) {
        return Math.sin(Math.toRadians(d));
    }

    private static double cosD(double d) {
        return Math.cos(Math.toRadians(d));
    }

    /** A geocentric position seen from the observer (latitude, sidereal time + longitude east). */
    public ChartState.SkyCoord applyObserverParallax(ChartState.SkyCoord position, double longitude) {
        double theta = siderealTime + Math.toRadians(longitude), phi = Math.toRadians(latitude);
        ChartState.Vector observer = new ChartState.Vector(EARTH_RADIUS_AU * Math.cos(phi) * Math.cos(theta),
                EARTH_RADIUS_AU * Math.cos(phi) * Math.sin(theta), EARTH_RADIUS_AU * Math.sin(phi));
        // The observer sits one Earth radius out (a spherical Earth) toward its latitude and local
        // sidereal time, and subtracting moves the origin there; position's distance must be in AU
        // to match.
        return cs.toSpherical(cs.subtract(cs.toVector(position), observer));
    }

    /** Heliocentric J2000 ecliptic position of a comet (elliptic, parabolic or hyperbolic). */
    private ChartState.Vector cometHeliocentric(CometElements c) {
        // At dt = 0 every branch puts the body at perihelion (x = q, y = 0).
        double dt = mjd() - c.epochJd, q = c.perihelionDistance, e = c.eccentricity;
        double x, y;
        // An eccentricity within 1e-6 of 1 is treated as parabolic.
        if (Math.abs(e - 1.0) < 1e-6) {
            double w = 3.0 * GAUSS_K / Math.sqrt(2.0 * q * q * q) * dt;
            // Solves Barker's equation s³ + 3s = w for s = tan(ν/2) in closed form, as s = Y - 1/Y
            // with Y this cube root.
            double s = Math.cbrt(w / 2.0 + Math.sqrt(w * w / 4.0 + 1.0));
            s = s - 1.0 / s;
            x = q * (1.0 - s * s);
            y = 2.0 * q * s;
        } else if (e < 1.0) {
            double a = q / (1.0 - e);
            // The mean motion k / a^1.5 times days gives the mean anomaly.
            double ecc = kepler(GAUSS_K / Math.pow(a, 1.5) * dt, e);
            x = a * (Math.cos(ecc) - e);
            y = a * Math.sqrt(1.0 - e * e) * Math.sin(ecc);
        } else {
            double a = q / (e - 1.0), m = GAUSS_K / Math.pow(a, 1.5) * dt;
            // Starting guess for the hyperbolic anomaly, with the same sign as m.
            double h = Math.log(2.0 * Math.abs(m) / e + 1.8) * Math.signum(m);
            for (int n = 0; n < 50; n++) {
                // Newton step on e sinh H - H = M, stopping below 1e-12 or after 50 steps.
                double d = (e * Math.sinh(h) - h - m) / (e * Math.cosh(h) - 1.0);
                h -= d;
                if (Math.abs(d) < 1e-12) break;
            }
            x = a * (e - Math.cosh(h));
            y = a * Math.sqrt(e * e - 1.0) * Math.sinh(h);
        }
        // The comet lists keep MPC's column order: the argument of perihelion in ascendingNode
        // and the node in argPerihelion (the element editor shows them so).
        return orbitToEcliptic(x, y, c.ascendingNode, c.argPerihelion, c.inclination);
    }

    /** The Earth's latitude over Saturn's ring plane (the ring opening) as latitude, radians. */
    public ChartState.SkyCoord computeSaturnRingOrientation() {
        double t = centuries();
        ChartState.Vector earth = heliocentric(2, t);
        ChartState.Vector g = cs.subtract(heliocentric(ROW[Planet.SATURN.getIndex() - Planet.MERCURY.getIndex()], t), earth);
        ChartState.SkyCoord ecl = cs.toSpherical(g);
        // Ring-plane inclination and node on the J2000 ecliptic, each with its drift per century.
        double inc = Math.toRadians(28.075216 - 0.012998 * t), node = Math.toRadians(169.508470 + 1.394681 * t);
        // Saturnicentric latitude of the Earth over the ring plane, from Saturn's geocentric
        // ecliptic longitude and latitude.
        double b = Math.asin(Math.sin(inc) * Math.cos(ecl.latitude) * Math.sin(ecl.longitude - node)
                - Math.cos(inc) * Math.sin(ecl.latitude));
        // Only the latitude carries a result.
        return cs.spherical(1.0, 0.0, b);
    }

    /**
     * The Moon as seen from the Earth: the optical libration in longitude and latitude (radians)
     * and, as distance, the direction of the ecliptic around the Moon, as the longitude in the frame
     * that puts the Moon at the pole.
     */
    public ChartState.SkyCoord computeMoon() {
        double t = centuries();
        // Reads the Moon from the last computePositions.
        ChartState.SkyCoord moon = positions[Planet.MOON.getIndex()];
        ChartState.Vector mv = cs.toVector(cs.spherical(1.0, moon.longitude, moon.latitude));
        // Ecliptic longitude and latitude of the Moon.
        ChartState.Vector ev = new ChartState.Vector(mv.x, mv.y * Math.cos(OBLIQUITY) + mv.z * Math.sin(OBLIQUITY),
                -mv.y * Math.sin(OBLIQUITY) + mv.z * Math.cos(OBLIQUITY));
        ChartState.SkyCoord ecl = cs.toSpherical(ev);
        // Inclination of the lunar equator to the ecliptic, the mean ascending node and the
        // argument of latitude F, turned from degrees to radians.
        double inc = Math.toRadians(1.54242);
        double node = Math.toRadians(125.0445479 - 1934.1362891 * t);
        double f = Math.toRadians(93.2720950 + 483202.0175233 * t);
        double w = ecl.longitude - node;
        // A is the Moon's longitude measured in the lunar-equator frame, and A - F gives the
        // libration in longitude.
        double a = Math.atan2(Math.sin(w) * Math.cos(ecl.latitude) * Math.cos(inc) - Math.sin(ecl.latitude) * Math.sin(inc),
                Math.cos(w) * Math.cos(ecl.latitude));
        // Wrapped into [-π, π].
        double libLon = Math.IEEEremainder(a - f, 2.0 * Math.PI);
        double libLat = Math.asin(-Math.sin(w) * Math.cos(ecl.latitude) * Math.sin(inc) - Math.sin(ecl.latitude) * Math.cos(inc));
        // Ecliptic north pole in equatorial coordinates, at the J2000 obliquity.
        ChartState.Vector pole = new ChartState.Vector(0.0, -Math.sin(OBLIQUITY), Math.cos(OBLIQUITY));
        // pole × Moon points along the ecliptic at the Moon; rotateZ(lon) followed by rotateY(π/2
        // - lat) puts the Moon at +z, so this vector's longitude there is its direction around the
        // Moon.
        ChartState.Vector along = cs.apply(cs.multiply(cs.rotateY(Math.PI / 2 - moon.latitude), cs.rotateZ(moon.longitude)),
                new ChartState.Vector(pole.y * mv.z - pole.z * mv.y, pole.z * mv.x - pole.x * mv.z, pole.x * mv.y - pole.y * mv.x));
        return cs.spherical(cs.toSpherical(along).longitude, libLon, libLat);
    }

    /** Jupiter's System II central meridian, radians. */
    private double jupiterCentralMeridian() {
        double d = mjd() - 51544.5;
        // v is a long-period term, m the Earth's mean anomaly and n Jupiter's.
        double v = 172.74 + 0.00111588 * d, m = 357.529 + 0.9856003 * d;
        double n = 20.020 + 0.0830853 * d + 0.329 * sinD(v), j = 66.115 + 0.9025179 * d - 0.329 * sinD(v);
        // Equations of centre for the Earth (a) and for Jupiter (b).
        double a = 1.915 * sinD(m) + 0.020 * sinD(2 * m), b = 5.555 * sinD(n) + 0.168 * sinD(2 * n);
        double k = j + a - b;
        double r = 1.00014 - 0.01671 * cosD(m) - 0.00014 * cosD(2 * m);
        double rj = 5.20872 - 0.25208 * cosD(n) - 0.00611 * cosD(2 * n);
        // Earth-Jupiter distance by the law of cosines, from the radii r and rj and the angle k
        // between them.
        double delta = Math.sqrt(rj * rj + r * r - 2 * rj * r * cosD(k));
        // Phase angle psi, in degrees.
        double psi = Math.toDegrees(Math.asin(r / delta * sinD(k)));
        // Rotation angle with the light time delta / 173 days taken off.
        double w2 = 187.23 + 870.1869088 * (d - delta / 173.0) + psi - b;
        jupiterPhase = psi - b;
        // The double modulo keeps negative angles in [0, 360): -10 gives 350.
        return Math.toRadians(((w2 % 360.0) + 360.0) % 360.0);
    }
}
