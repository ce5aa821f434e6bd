/*
 * Provides vector arithmetic, distance tests, terrain height lookup and small lookup tables as
 * static methods. Most vector operations return nothing and write into the shared static result
 * array, so a caller must copy result out before the next operation overwrites it, as offsetAlong
 * does with scratch. For terrain height, cellOf and cellCenter map a coordinate to a grid index
 * and back, and quadrantOf picks one of four sectors around the cell centre. heightAt then solves
 * the plane through that centre with the sector's normal from MathUtil.
 */
import java.util.Random;

public final class VectorMath {
    private static int cellIndex;
    public static float[] normal = new float[3];
    public static float[] result = new float[3];
    public static float[] negated = new float[3];
    private static float[] scratch = {0.0f,0.0f,0.0f};

    /**
     * Scratch values for heightAt, overwritten by each call.
     */
    private static float cellHeight,cellX,cellZ,dx,dz,slope,blendedHeight,blendedX;
    private static int quadrant;

    public static float length(float[] v) {
        return (float)Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
    }

    public static void normalize(float[] v) {
        // A zero-length vector gives mag 0 and so NaN components.
        float mag = length(v);
        result[0] = v[0] / mag;
        result[1] = v[1] / mag;
        result[2] = v[2] / mag;
    }

    public static void cross(float[] A, float[] B) {
        result[0] = A[1] * B[2] - A[2] * B[1];
        result[1] = A[2] * B[0] - A[0] * B[2];
        result[2] = A[0] * B[1] - A[1] * B[0];
    }

    public static boolean isUpwardCross(float[] A, float[] B) {
        // Computes only the y component of A × B, leaving result[0] and result[2] untouched.
        result[1] = A[2] * B[0] - A[0] * B[2];
        if(result[1] > 0f) {
            return true;
        }
        return false;
    }

    public static float dot(float[] A, float[] B) {
        return A[0] * B[0] + A[1] * B[1] + A[2] * B[2];
    }

    private static void negate(float[] v) {
        result[0] = v[0] * -1f;
        result[1] = v[1] * -1f;
        result[2] = v[2] * -1f;
    }

    public static void subtract(float[] A, float[] B) {
        result[0] = A[0] - B[0];
        result[1] = A[1] - B[1];
        result[2] = A[2] - B[2];
    }

    public static void add(float[] A, float[] B) {
        result[0] = A[0] + B[0];
        result[1] = A[1] + B[1];
        result[2] = A[2] + B[2];
    }

    public static void scale(float scalar, float[] v) {
        result[0] = v[0] * scalar;
        result[1] = v[1] * scalar;
        result[2] = v[2] * scalar;
    }

    /**
     * Writes A + offset × unit(B − A) into result; A=(0,0,0), B=(3,4,0) and offset 2 give (1.2,
     * 1.6, 0). Each intermediate is copied from result into scratch before the next call writes
     * result.
     */
    public static void offsetAlong(float[] A, float[] B, float offset) {
        VectorMath.subtract(B,A);
        System.arraycopy(VectorMath.result,0,scratch,0,3);
        VectorMath.normalize(scratch);
        System.arraycopy(VectorMath.result,0,scratch,0,3);
        VectorMath.scale(offset,scratch);
        System.arraycopy(VectorMath.result,0,scratch,0,3);
        VectorMath.add(A,scratch);
    }

    public static float slopeAngle(int dzi,float dx,float dy) {
        double slope;
        // dzi goes through tangentOf, so an odd or out-of-table dzi contributes 0 and makes the
        // angle 0.
        slope = (tangentOf(dzi) * (dy / dx));
        return (float)Math.toDegrees(slope);
    }

    public static int cellOf(float y) {
        // The cast truncates toward zero, so any y with magnitude below 0.50797117 gives 0 before
        // the offset. Positive y then lands in cell 5 and non-positive y in cell 4: 0.3 gives 5,
        // -0.3 gives 4 and 0.6 gives 6.
        cellIndex = (int)(y / 0.50797117f);
        if 	(y > 0f) {
            cellIndex += 5;
        } else {
            cellIndex += 4;
        }
        return cellIndex;
    }

    // Terrain height under pos within grid cell (zi, xi); 100 outside the grid.
    public static float heightAt(float[] pos, int zi,int xi) {
        if(xi <= 9 && zi <= 9 && xi >=0 && zi >= 0) {
            cellHeight = MathUtil.cellHeightAt(zi,xi) * 0.02539856f;
            cellX = cellCenter(xi);
            cellZ = cellCenter(zi);
            dx = pos[0] -  cellX;
            dz = pos[2] -  cellZ;
            slope = dz / dx;
            quadrant = quadrantOf(dx,dz,slope);
            // Replaces the static normal reference with the array cellNormal returns.
            normal = MathUtil.cellNormal(zi,xi,quadrant);
            // Solving normal·(p − centre) = 0 for y, with centre (cellX, cellHeight, cellZ), gives
            // the expression returned below, which needs normal[1] to be non-zero.
            blendedHeight   = normal[0] * cellX + normal[1] * cellHeight + normal[2] * cellZ;
            blendedX        = normal[0] * pos[0] + normal[2] * pos[2];
            return (blendedHeight - blendedX) / normal[1];
        }
        return 100.0f;
    }

    /**
     * Inverse of cellOf: returns the centre of cell i, so 5 gives 0.254 and 4 gives -0.254.
     */
    public static float cellCenter(int i) {
        if(i > 4) {
            return (0.25398558f + (i - 5) * 0.50797117f);
        } else {
            return (-0.25398558f + (i - 4) * 0.50797117f);
        }
    }

    /**
     * Splits the cell along its diagonals by comparing |dz| with |dx|: 0 faces +x, 1 faces +z, 2
     * faces -x, 3 faces -z. dx=0.1, dz=0.05 gives slope 0.5 and sector 0; dx=-0.1, dz=0.3 gives
     * slope -3 and sector 1.
     */
    private static int quadrantOf(float dx, float dz, float slope) {
        int q;
        if (dx > 0) {
            if (dz > 0) {
                if (slope < 1) {
                    q = 0;
                } else {
                    q = 1;
                }
            } else {
                if (slope > -1) {
                    q = 0;
                } else {
                    q = 3;
                }
            }
        } else {
            if (dz > 0) {
                if (slope < -1) {
                    q = 1;
                } else {
                    q = 2;
                }
            } else {
                if (slope < 1) {
                    q = 2;
                } else {
                    q = 3;
                }
            }
        }
        return q;
    }

    public static void scaleSigned(float scalar,float[] v) {
        // The else branch negates v and scales by |scalar|, which gives the same product; a scalar
        // of 0 also takes it.
        if(scalar > 0) {
            scale(scalar,v);
        } else {
            negate(v);
            System.arraycopy(VectorMath.result,0,negated,0,3);
            scale(Math.abs(scalar),negated);
        }
    }

    /**
     * Returns a fixed value for each even magnitude from 0 to 34, negated for a negative angle;
     * any other magnitude yields 0.
     */
    private static float tangentOf(int angle) {
        float a = 0f;
        int i = Math.abs(angle);
        switch(i) {
            case 0: {
                a =  0f;
                break;
            }
            case 2: {
                a = 0.03492f;
                break;
            }
            case 4: {
                a = 0.0699268f;
                break;
            }
            case 6: {
                a = 0.1051042f;
                break;
            }
            case 8: {
                a = 0.14054f;
                break;
            }
            case 10: {
                a = 0.176327f;
                break;
            }
            case 12: {
                a = 0.212556f;
                break;
            }
            case 14: {
                a = 0.249328f;
                break;
            }
            case 16: {
                a = 0.28674f;
                break;
            }
            case 18: {
                a = 0.32492f;
                break;
            }
            case 20: {
                a = 0.36397f;
                break;
            }
            case 22: {
                a = 0.404f;
                break;
            }
            case 24: {
                a = 0.44523f;
                break;
            }
            case 26: {
                a = 0.4877f;
                break;
            }
            case 28: {
                a = 0.53171f;
                break;
            }
            case 30: {
                a = 0.57735f;
                break;
            }
            case 32: {
                a = 0.6248f;
                break;
            }
            case 34: {
                a = 0.6745f;
                break;
            }
        }
        if(angle >= 0) {
            return a;
        } else {
            return (0f - a);
        }
    }

    /**
     * Maps a value back to an even tangentOf index, namely the first entry it lies below, so 0.05
     * gives 4 and 0.03 gives 2. Values under 0.01, negatives included, and values of 0.6745 or
     * more give 0.
     */
    public static int angleIndexOf(float tangent) {
        if(tangent < 0.01f) {
            return 0;
        } else if(tangent < 0.03492f) {
            return 2;
        } else if(tangent < 0.0699268f) {
            return 4;
        } else if(tangent < 0.1051042f) {
            return 6;
        } else if(tangent < 0.14054f) {
            return 8;
        } else if(tangent < 0.176327f) {
            return 10;
        } else if(tangent < 0.212556f) {
            return 12;
        } else if(tangent < 0.249328f) {
            return 14;
        } else if(tangent < 0.28674f) {
            return 16;
        } else if(tangent < 0.32492f) {
            return 18;
        } else if(tangent < 0.36397f) {
            return 20;
        } else if(tangent < 0.404f) {
            return 22;
        } else if(tangent < 0.44523f) {
            return 24;
        } else if(tangent < 0.4877f) {
            return 26;
        } else if(tangent < 0.53171f) {
            return 28;
        } else if(tangent < 0.57735) {
            return 30;
        } else if(tangent < 0.62486f) {
            return 32;
        } else if(tangent < 0.6745f) {
            return 34;
        }
        return 0;
    }

    public static int nextRandom(int limit) {
        // Clearing the sign bit keeps the remainder in 0 to limit - 1; a limit of 0 throws
        // ArithmeticException, and random must be assigned before the first call.
        return ((random.nextInt() & 0x7fffffff) % limit);
    }

    public static float cosBetween(float[] A, float[] B) {
        return VectorMath.dot (A,B) / (length(A) * length(B));
    }

    public static boolean withinDistance(float rA, float rB, float[] posA, float[] posB) {
        VectorMath.subtract (posA,posB);
        // Compares squared lengths, so no square root is needed. The test is strict: radii 1 and 2
        // at distance exactly 3 give 9 < 9, which is false.
        if((result[0] * result[0]) + (result[1] * result[1]) + (result[2] * result[2]) < (rA + rB) * (rA + rB)) {
            return true;
        }
        return false;
    }

    public static boolean withinRadius(float r, float[] posA, float[] posB) {
        VectorMath.subtract (posA,posB);
        if((result[0] * result[0]) + (result[1] * result[1]) + (result[2] * result[2]) < r * r) {
            return true;
        }
        return false;
    }

    public static Random random;
}
