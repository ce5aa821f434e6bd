/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** Stores shininess and the ambient, diffuse, emissive and specular colours. */
public class Material extends Object3D {

    private float shininess;
    private final int[] colors = new int[4];

    public Material() {
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    public void setColor(int target, int argb) {
        // JSR 184 targets are bit flags: AMBIENT 1024, DIFFUSE 2048, EMISSIVE 4096, SPECULAR 8192.
        for (int i = 0; i < 4; i++) {
            // Bits outside the four flags are ignored, where JSR 184 throws.
            if ((target & (1024 << i)) != 0) {
                colors[i] = argb;
            }
        }
    }

    Object3D duplicateObject() {
        Material copy = new Material();
        copy.shininess = shininess;
        System.arraycopy(colors, 0, copy.colors, 0, 4);
        return copy;
    }
}
