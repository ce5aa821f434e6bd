/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/**
 * Base of Node and Texture2D. The composite transform is T * R * S * M
 * (translation, orientation, scale, general matrix), as in JSR 184.
 * The orientation is kept as a unit quaternion (qx, qy, qz, qw).
 */
public abstract class Transformable extends Object3D {

    float tx, ty, tz;
    double qx, qy, qz, qw = 1.0;
    float sx = 1.0f, sy = 1.0f, sz = 1.0f;
    final Transform matrix = new Transform();

    Transformable() {
    }

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void translate(float dx, float dy, float dz) {
        tx += dx;
        ty += dy;
        tz += dz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        double[] q = quaternion(angle, ax, ay, az);
        qx = q[0];
        qy = q[1];
        qz = q[2];
        qw = q[3];
    }

    /** Writes angle (degrees) then axis; a zero rotation gives angle 0 and axis (0, 0, 1). */
    public void getOrientation(float[] angleAxis) {
        checkArray(angleAxis, 4);
        double x = qx, y = qy, z = qz, w = qw;
        if (w < 0.0) {
            x = -x;
            y = -y;
            z = -z;
            w = -w;
        }
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len < 1e-9) {
            angleAxis[0] = 0.0f;
            angleAxis[1] = 0.0f;
            angleAxis[2] = 0.0f;
            angleAxis[3] = 1.0f;
            return;
        }
        if (w > 1.0) {
            w = 1.0;
        }
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.acos(w));
        angleAxis[1] = (float) (x / len);
        angleAxis[2] = (float) (y / len);
        angleAxis[3] = (float) (z / len);
    }

    /** R = Rnew * R: the new rotation is applied outside the current one. */
    public void preRotate(float angle, float ax, float ay, float az) {
        double[] q = quaternion(angle, ax, ay, az);
        setQuaternion(q[0], q[1], q[2], q[3], qx, qy, qz, qw);
    }

    /** R = R * Rnew: the new rotation is applied inside the current one. */
    public void postRotate(float angle, float ax, float ay, float az) {
        double[] q = quaternion(angle, ax, ay, az);
        setQuaternion(qx, qy, qz, qw, q[0], q[1], q[2], q[3]);
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    /** Sets the general matrix component M; null means identity. */
    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    /** out = T * R * S * M */
    void compositeMatrix(float[] out) {
        float[] a = new float[16];
        double x = qx, y = qy, z = qz, w = qw;
        a[0] = (float) (1.0 - 2.0 * (y * y + z * z)) * sx;
        a[1] = (float) (2.0 * (x * y - z * w)) * sy;
        a[2] = (float) (2.0 * (x * z + y * w)) * sz;
        a[3] = tx;
        a[4] = (float) (2.0 * (x * y + z * w)) * sx;
        a[5] = (float) (1.0 - 2.0 * (x * x + z * z)) * sy;
        a[6] = (float) (2.0 * (y * z - x * w)) * sz;
        a[7] = ty;
        a[8] = (float) (2.0 * (x * z - y * w)) * sx;
        a[9] = (float) (2.0 * (y * z + x * w)) * sy;
        a[10] = (float) (1.0 - 2.0 * (x * x + y * y)) * sz;
        a[11] = tz;
        a[15] = 1.0f;
        Transform.multiply(a, matrix.m, out);
    }

    void copyTransformable(Transformable from) {
        tx = from.tx;
        ty = from.ty;
        tz = from.tz;
        qx = from.qx;
        qy = from.qy;
        qz = from.qz;
        qw = from.qw;
        sx = from.sx;
        sy = from.sy;
        sz = from.sz;
        matrix.set(from.matrix);
    }

    /** this quaternion = a * b, normalised. */
    private void setQuaternion(double ax, double ay, double az, double aw,
                               double bx, double by, double bz, double bw) {
        double x = aw * bx + ax * bw + ay * bz - az * by;
        double y = aw * by - ax * bz + ay * bw + az * bx;
        double z = aw * bz + ax * by - ay * bx + az * bw;
        double w = aw * bw - ax * bx - ay * by - az * bz;
        double len = Math.sqrt(x * x + y * y + z * z + w * w);
        qx = x / len;
        qy = y / len;
        qz = z / len;
        qw = w / len;
    }

    private static double[] quaternion(float angle, float ax, float ay, float az) {
        double[] q = new double[] {0.0, 0.0, 0.0, 1.0};
        if (angle == 0.0f) {
            return q;
        }
        double len = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        if (len == 0.0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double half = Math.toRadians(angle) / 2.0;
        double s = Math.sin(half) / len;
        q[0] = ax * s;
        q[1] = ay * s;
        q[2] = az * s;
        q[3] = Math.cos(half);
        return q;
    }

    private static void checkArray(float[] a, int length) {
        if (a == null) {
            throw new NullPointerException();
        }
        if (a.length < length) {
            throw new IllegalArgumentException();
        }
    }
}
