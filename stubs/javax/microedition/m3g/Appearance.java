/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** Holds rendering attributes; nothing reads them in this stand-in. */
public class Appearance extends Object3D {

    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Material material;
    private final Texture2D[] textures = new Texture2D[2];

    public Appearance() {
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    Object3D duplicateObject() {
        Appearance copy = new Appearance();
        copy.compositingMode = compositingMode;
        copy.polygonMode = polygonMode;
        copy.material = material;
        for (int i = 0; i < textures.length; i++) {
            copy.textures[i] = textures[i];
        }
        return copy;
    }
}
