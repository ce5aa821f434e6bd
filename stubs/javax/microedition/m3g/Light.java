/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** A light node; its parameters are only stored. */
public class Light extends Node {

    private int mode;
    private float intensity = 1.0f;
    private int color = 0x00FFFFFF;
    private float constant = 1.0f, linear, quadratic;

    public Light() {
    }

    /**
     * An unknown mode is stored, while JSR 184 throws IllegalArgumentException.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setAttenuation(float constant, float linear, float quadratic) {
        this.constant = constant;
        this.linear = linear;
        this.quadratic = quadratic;
    }

    Object3D duplicateObject() {
        Light copy = new Light();
        copy.copyNode(this);
        copy.mode = mode;
        copy.intensity = intensity;
        copy.color = color;
        copy.setAttenuation(constant, linear, quadratic);
        return copy;
    }
}
