import javax.microedition.m3g.Node;

/** Mine models dropped for ammo types 19 to 21: six copies of each kind, filled by SceneLoader.loadPlatforms. */
public final class PlatformNodes {
    /**
     * Indexed [kind][copy] with kind = type - 19; the copies are handed out in turn by
     * MathUtil.moveTowards.
     */
    public static Node[][] nodes = new Node[3][6];
}
