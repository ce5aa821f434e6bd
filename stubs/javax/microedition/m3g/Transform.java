/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** A 4x4 matrix, stored row-major: elements 3, 7 and 11 are the translation. */
public class Transform {

    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        identity(m);
    }

    public void set(float[] matrix) {
        if (matrix == null) {
            throw new NullPointerException();
        }
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix == null) {
            throw new NullPointerException();
        }
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * other */
    public void postMultiply(Transform other) {
        if (other == null) {
            throw new NullPointerException();
        }
        multiply(m, other.m, m);
    }

    public void postScale(float sx, float sy, float sz) {
        float[] s = new float[16];
        identity(s);
        s[0] = sx;
        s[5] = sy;
        s[10] = sz;
        multiply(m, s, m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        float[] t = new float[16];
        identity(t);
        t[3] = tx;
        t[7] = ty;
        t[11] = tz;
        multiply(m, t, m);
    }

    /** Post-multiplies by a rotation of angle degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] r = new float[16];
        rotation(angle, ax, ay, az, r);
        multiply(m, r, m);
    }

    /** Replaces this matrix with its inverse; ArithmeticException if it is singular. */
    public void invert() {
        invert(m, m);
    }

    void set(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    static void identity(float[] out) {
        for (int i = 0; i < 16; i++) {
            out[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    /** out = a * b; out may be a or b. */
    static void multiply(float[] a, float[] b, float[] out) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += a[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        System.arraycopy(r, 0, out, 0, 16);
    }

    /** Rotation matrix for angle degrees about (ax, ay, az); the axis need not be unit length. */
    static void rotation(float angle, float ax, float ay, float az, float[] out) {
        identity(out);
        if (angle == 0.0f) {
            return;
        }
        double len = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        if (len == 0.0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double x = ax / len;
        double y = ay / len;
        double z = az / len;
        double rad = Math.toRadians(angle);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double t = 1.0 - c;
        out[0] = (float) (t * x * x + c);
        out[1] = (float) (t * x * y - s * z);
        out[2] = (float) (t * x * z + s * y);
        out[4] = (float) (t * x * y + s * z);
        out[5] = (float) (t * y * y + c);
        out[6] = (float) (t * y * z - s * x);
        out[8] = (float) (t * x * z - s * y);
        out[9] = (float) (t * y * z + s * x);
        out[10] = (float) (t * z * z + c);
    }

    /** out = inverse(a), by Gauss-Jordan elimination with partial pivoting; out may be a. */
    static void invert(float[] a, float[] out) {
        double[][] w = new double[4][8];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                w[r][c] = a[r * 4 + c];
            }
            w[r][4 + r] = 1.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(w[r][col]) > Math.abs(w[pivot][col])) {
                    pivot = r;
                }
            }
            if (Math.abs(w[pivot][col]) < 1e-12) {
                throw new ArithmeticException("matrix is not invertible");
            }
            double[] tmp = w[col];
            w[col] = w[pivot];
            w[pivot] = tmp;
            double p = w[col][col];
            for (int c = 0; c < 8; c++) {
                w[col][c] /= p;
            }
            for (int r = 0; r < 4; r++) {
                if (r != col) {
                    double f = w[r][col];
                    if (f != 0.0) {
                        for (int c = 0; c < 8; c++) {
                            w[r][c] -= f * w[col][c];
                        }
                    }
                }
            }
        }
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                out[r * 4 + c] = (float) w[r][4 + c];
            }
        }
    }
}
