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

    public void postScale(float sx, float sy, float sz) {
        float[] s = new float[16];
        identity(s);
        s[0] = sx;
        s[5] = sy;
        s[10] = sz;
        multiply(m, s, m);
    }

    /**
     * Package-private in this stub, whereas JSR 184 declares set(Transform) public; like the
     * library, it copies all 16 elements, and a null argument throws NullPointerException when
     * other.m is read.
     */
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
