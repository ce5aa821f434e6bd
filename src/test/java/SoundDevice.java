/*
 * Supplies a javax.sound mixer provider with one mixer, built as a dynamic proxy that has this
 * object as its handler. The mixer's getLine returns a Clip proxy with the same handler, and every
 * call made on a clip adds its method name to calls. The handler answers everything else with
 * fixed defaults.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Test helper: a sound device whose one mixer hands out clips that note what they are told. */
public class SoundDevice extends MixerProvider implements InvocationHandler {
    /** The calls made on clips, by name. */
    static final Vector calls = new Vector();
    /**
     * The empty anonymous subclass is needed because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // Each call returns a new proxy, but all of them share this handler and the calls vector.
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] {Mixer.class}, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Class type = method.getReturnType();
        // Only calls on clips are recorded; on the mixer, getLine is what creates a clip.
        if (proxy instanceof Clip) {
            calls.addElement(name);
        } else if (name.equals("getLine")) {
            return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] {Clip.class}, this);
        }
        if (type == boolean.class) {
            // Booleans answer false except isLineSupported, which answers true so that callers
            // accept the line.
            return Boolean.valueOf(name.equals("isLineSupported"));
        }
        // Ints answer -1, longs 0 and Mixer.Info the shared INFO; void and other return types get
        // null.
        return type == int.class ? Integer.valueOf(-1) : type == long.class ? (Object) Long.valueOf(0L) : type == Mixer.Info.class ? INFO : null;
    }
}
