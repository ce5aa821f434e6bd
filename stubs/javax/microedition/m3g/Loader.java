/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Reads a placeholder model: a UTF-8 text resource with one object per line,
 * "kind userID x y z" (kind is mesh, group, camera or light). Blank lines and
 * lines starting with '#' are skipped. Returns a single World holding every
 * object as a direct child.
 */
public class Loader {

    private Loader() {
    }

    /**
     * Unlike JSR 184, which loads M3G or PNG data from a URI, this reads only the text format
     * described above.
     */
    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        // The running MIDlet's suite holds the resource; in tests there is none and the class path does.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        InputStream in = (midlet != null ? midlet.getClass() : Loader.class).getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        World world = new World();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            int lineNumber = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                world.addChild(parseLine(line, name, lineNumber));
            }
        } finally {
            reader.close();
        }
        return new Object3D[] {world};
    }

    private static Node parseLine(String line, String name, int lineNumber) throws IOException {
        StringTokenizer tokens = new StringTokenizer(line);
        if (tokens.countTokens() != 5) {
            throw malformed(name, lineNumber, line);
        }
        String kind = tokens.nextToken();
        Node node;
        if (kind.equals("mesh")) {
            node = new Mesh();
        } else if (kind.equals("group")) {
            node = new Group();
        } else if (kind.equals("camera")) {
            node = new Camera();
        } else if (kind.equals("light")) {
            node = new Light();
        } else {
            throw malformed(name, lineNumber, line);
        }
        try {
            node.setUserID(Integer.parseInt(tokens.nextToken()));
            float x = Float.parseFloat(tokens.nextToken());
            float y = Float.parseFloat(tokens.nextToken());
            float z = Float.parseFloat(tokens.nextToken());
            node.setTranslation(x, y, z);
        } catch (NumberFormatException e) {
            throw malformed(name, lineNumber, line);
        }
        return node;
    }

    private static IOException malformed(String name, int lineNumber, String line) {
        return new IOException(name + ":" + lineNumber + ": malformed line: " + line);
    }
}
