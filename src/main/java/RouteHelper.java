/**
 * Steering of computer racers along their route: the bearing to the waypoint cell and the steer
 * that turns the direction of travel onto it.
 */
public final class RouteHelper {
    /** Steer returned when the waypoint lies behind the direction of travel. */
    private static final int TOO_SHARP = 36;
    private static float[] travel = new float[3];

    /** Points pathDirection from the kart to the centre of its waypoint cell, on the ground plane. */
    public static void applyRoute(Racer racer) {
        // lastSafeCell is {row, column}: the column gives x and the row gives z.
        racer.pathDirection[0] = VectorMath.cellCenter(racer.lastSafeCell[1]) - racer.sensorPoints[4][0];
        racer.pathDirection[1] = 0.0F;
        racer.pathDirection[2] = VectorMath.cellCenter(racer.lastSafeCell[0]) - racer.sensorPoints[4][2];
    }

    /**
     * Steer in the even degrees of VectorMath: positive turns left. Past 34 degrees it is a full
     * 34, and a waypoint behind gives TOO_SHARP. When reversing, the steer that turns the rear
     * toward the waypoint has the opposite sign.
     */
    public static int steerFor(Racer racer) {
        applyRoute(racer);
        // When reversing, the direction of travel is flipped, so the rear is steered onto the
        // waypoint.
        float sign = racer.speed < 0.0F ? -1.0F : 1.0F;
        travel[0] = racer.upAxis[0] * sign;
        travel[1] = 0.0F;
        travel[2] = racer.upAxis[2] * sign;
        float cosine = VectorMath.cosBetween(travel, racer.pathDirection);
        // Written as !(cosine > 0), so a NaN cosine also counts as too sharp.
        if (!(cosine > 0.0F)) {
            return TOO_SHARP;
        }
        VectorMath.cross(travel, racer.pathDirection);
        float sine = VectorMath.length(VectorMath.result) / (VectorMath.length(travel) * VectorMath.length(racer.pathDirection));
        // 0.6745 is the tangent of 34 degrees, so larger ratios give the full 34.
        int steer = sine / cosine < 0.6745F ? VectorMath.angleIndexOf(sine / cosine) : 34;
        boolean left = VectorMath.isUpwardCross(travel, racer.pathDirection);
        // Turning left while going forward is positive, and the sign flips when reversing.
        return left == sign > 0.0F ? steer : -steer;
    }

    /** True for cells that share a side. */
    public static boolean isAdjacent(int row1, int col1, int row2, int col2) {
        return Math.abs(row1 - row2) + Math.abs(col1 - col2) == 1;
    }
}
