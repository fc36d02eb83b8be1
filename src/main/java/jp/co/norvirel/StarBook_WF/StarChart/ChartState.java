/*
 * Supplies the vector and matrix arithmetic the chart layers share. It provides 3x3 frame
 * rotations, which multiply composes and inverse inverts, and matrix-vector products in double and
 * in float. It also converts between cartesian vectors and (distance, longitude, latitude). Every
 * method allocates a new result and leaves its arguments unchanged, so the instance holds no state
 * beyond base. Callers build a rotation in double precision and narrow it with toFloatMatrix for
 * the float path. Points move through toVector, apply and toSpherical.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

/**
 * Coordinate maths of the chart: 3x3 rotation matrices, cartesian and spherical coordinates.
 * Angles are radians. A spherical coordinate is (distance, longitude, latitude); its cartesian
 * form is (cos lat cos lon, cos lat sin lon, sin lat) times the distance.
 * The rotations are frame rotations (the coordinates of a fixed vector in a frame turned by the
 * angle), as in the astronomers' R1, R2, R3. base turns the right-handed equatorial frame into the
 * left-handed one in which hour angle and compass azimuth both grow westward from the meridian, so
 * rotateZ(PI) * rotateY(PI/2 - lat) * rotateZ(-sidereal) * base takes RA/Dec to compass azimuth
 * (longitude) and altitude (latitude).
 */
public class ChartState {

    public static class Matrix {
        /**
         * Row-major: m[row][col] is the layout that matrix() fills and that multiply and apply
         * read.
         */
        public double[][] m = new double[3][3];
    }

    public static class FloatMatrix {
        public float[][] m = new float[3][3];
    }

    public static class Vector {
        public double x, y, z;

        public Vector(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static class FloatVector {
        public float x, y, z;

        public FloatVector(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static class SkyCoord {
        public double distance, longitude, latitude;

        public SkyCoord(double distance, double longitude, double latitude) {
            this.distance = distance;
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }

    public static class AltAz {
        public double altitude, azimuth;
    }

    /**
     * Negates y only, which mirrors the frame; its determinant is -1, so any product that includes
     * it is a reflection, not a rotation.
     */
    public final Matrix base = matrix(1, 0, 0, 0, -1, 0, 0, 0, 1);

    private static Matrix matrix(double... v) {
        Matrix r = new Matrix();
        // Fills row by row: v[i] goes to row i/3, column i%3, so the nine arguments read as three
        // rows.
        for (int i = 0; i < 9; i++) r.m[i / 3][i % 3] = v[i];
        return r;
    }

    public Matrix rotateX(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return matrix(1, 0, 0, 0, c, s, 0, -s, c);
    }

    public Matrix rotateY(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return matrix(c, 0, -s, 0, 1, 0, s, 0, c);
    }

    public Matrix rotateZ(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        // For a = PI/2 this maps the x axis (1,0,0) to (0,-1,0): a fixed vector's longitude drops
        // by a, which is the frame-rotation sign the class comment describes.
        return matrix(c, s, 0, -s, c, 0, 0, 0, 1);
    }

    public Matrix multiply(Matrix a, Matrix b) {
        Matrix r = new Matrix();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r.m[i][j] = a.m[i][0] * b.m[0][j] + a.m[i][1] * b.m[1][j] + a.m[i][2] * b.m[2][j];
        return r;
    }

    public Matrix inverse(Matrix a) {
        double[][] m = a.m;
        // Cofactor expansion along the first row; for the rotations built here det is 1 and the
        // result equals the transpose.
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        Matrix r = new Matrix();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                // The cyclic indices give the cofactor of element [j][i] with its sign built in,
                // so the transposed adjugate comes out directly; e.g. i = j = 0 uses rows 1,2 and
                // columns 1,2, giving m11 m22 - m12 m21.
                int r0 = (j + 1) % 3, r1 = (j + 2) % 3, c0 = (i + 1) % 3, c1 = (i + 2) % 3;
                // A singular matrix (det 0) yields infinite or NaN entries here rather than an
                // exception.
                r.m[i][j] = (m[r0][c0] * m[r1][c1] - m[r0][c1] * m[r1][c0]) / det;
            }
        return r;
    }

    /**
     * Precession (IAU 1976) from one epoch to another, in years (e.g. 2000.0 to 2024.5), applied to
     * equatorial unit vectors.
     */
    public Matrix precession(double fromEpoch, double toEpoch) {
        // t0 is centuries from J2000 to the start epoch and t the centuries spanned; from 2000.0
        // to 2024.5, t0 = 0 and t = 0.245, so zeta comes to about 565.04 arcseconds and theta to
        // about 491.03.
        double t0 = (fromEpoch - 2000.0) / 100.0, t = (toEpoch - fromEpoch) / 100.0;
        double arcsec = Math.PI / 180.0 / 3600.0;
        double w = 2306.2181 + 1.39656 * t0 - 0.000139 * t0 * t0;
        double zeta = (w * t + (0.30188 - 0.000344 * t0) * t * t + 0.017998 * t * t * t) * arcsec;
        double z = (w * t + (1.09468 + 0.000066 * t0) * t * t + 0.018203 * t * t * t) * arcsec;
        double theta = ((2004.3109 - 0.85330 * t0 - 0.000217 * t0 * t0) * t
                - (0.42665 + 0.000217 * t0) * t * t - 0.041833 * t * t * t) * arcsec;
        // Rightmost first: turn by zeta about z, tilt by theta about y, then turn by z, all as
        // frame rotations.
        return multiply(rotateZ(-z), multiply(rotateY(theta), rotateZ(-zeta)));
    }

    public Vector apply(Matrix a, Vector v) {
        double[][] m = a.m;
        return new Vector(m[0][0] * v.x + m[0][1] * v.y + m[0][2] * v.z,
                m[1][0] * v.x + m[1][1] * v.y + m[1][2] * v.z,
                m[2][0] * v.x + m[2][1] * v.y + m[2][2] * v.z);
    }

    public Vector vector(double x, double y, double z) {
        return new Vector(x, y, z);
    }

    public Vector subtract(Vector a, Vector b) {
        return new Vector(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /** Where a lies seen from b: the vector from b to a. */
    public Vector cross(Vector a, Vector b) {
        return new Vector(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public Vector toVector(SkyCoord s) {
        double c = Math.cos(s.latitude) * s.distance;
        // The distance multiplies every component, so a zero distance gives the zero vector
        // whatever the angles.
        return new Vector(c * Math.cos(s.longitude), c * Math.sin(s.longitude), Math.sin(s.latitude) * s.distance);
    }

    /** Longitude in [0, 2π), latitude in [-π/2, π/2]. */
    public SkyCoord toSpherical(Vector v) {
        double r = Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        // atan2 returns values in (-π, π]; adding 2π moves the western half into [π, 2π).
        double lon = Math.atan2(v.y, v.x);
        if (lon < 0.0) lon += 2.0 * Math.PI;
        // The clamp stops rounding from pushing v.z / r past ±1 into asin's NaN range; a zero
        // vector gets longitude 0 and latitude 0.
        return new SkyCoord(r, lon, r == 0.0 ? 0.0 : Math.asin(Math.max(-1.0, Math.min(1.0, v.z / r))));
    }

    public SkyCoord spherical(double distance, double longitude, double latitude) {
        return new SkyCoord(distance, longitude, latitude);
    }

    public SkyCoord copy(SkyCoord s) {
        return new SkyCoord(s.distance, s.longitude, s.latitude);
    }

    /** Wraps the longitude into [0, 2π). */
    public SkyCoord normalize(SkyCoord s) {
        // Java's % keeps the dividend's sign: 7.0 gives about 0.717, while -0.5 stays -0.5 and
        // becomes about 5.783 on the next line.
        double lon = s.longitude % (2.0 * Math.PI);
        if (lon < 0.0) lon += 2.0 * Math.PI;
        return new SkyCoord(s.distance, lon, s.latitude);
    }

    public FloatVector floatVector(float x, float y, float z) {
        return new FloatVector(x, y, z);
    }

    public FloatMatrix toFloatMatrix(Matrix a) {
        FloatMatrix r = new FloatMatrix();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) r.m[i][j] = (float) a.m[i][j];
        return r;
    }

    public FloatVector transform(FloatMatrix a, FloatVector v) {
        float[][] m = a.m;
        return new FloatVector(m[0][0] * v.x + m[0][1] * v.y + m[0][2] * v.z,
                m[1][0] * v.x + m[1][1] * v.y + m[1][2] * v.z,
                m[2][0] * v.x + m[2][1] * v.y + m[2][2] * v.z);
    }

    public AltAz toAltAz(SkyCoord s) {
        AltAz a = new AltAz();
        // No conversion happens here: s must already be in the horizontal frame the class comment
        // builds, where latitude is the altitude and longitude the compass azimuth.
        a.altitude = s.latitude;
        a.azimuth = s.longitude;
        return a;
    }

    /** The unit vector of an altitude and azimuth, as floats. */
    public FloatVector project(AltAz a) {
        // Same formula as toVector with distance 1, computed in double and narrowed only at the
        // end.
        return new FloatVector((float) (Math.cos(a.altitude) * Math.cos(a.azimuth)),
                (float) (Math.cos(a.altitude) * Math.sin(a.azimuth)), (float) Math.sin(a.altitude));
    }
}
