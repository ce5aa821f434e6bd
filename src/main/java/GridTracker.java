/*
 * Holds a collectible placed on a grid cell. start copies its position and cell and shows the
 * sprite, and update, called each tick, returns true once the item is gone. The item ends at its
 * deadline, or when findTarget finds a live racer whose sensor point lies within radius plus
 * bodyRadius of it; that racer then receives pickUpItem(type). In both cases release gives the
 * cell, slot and group count back to ShipPlacer.
 */
import javax.microedition.m3g.Node;

public final class GridTracker extends Obstacle {

    
    public Racer target;
    private float radius;
    private int[] cell = new int[2]; 
    private float[] pos = new float[3]; 

    public GridTracker(Node sprite, int type) {
        super(sprite,type);
    }

    public final void start(long lifetime, float[] position, int[] cell, float radius) {
        super.start(lifetime);
        // Copies the caller's arrays instead of keeping them, so the caller may reuse them.
        System.arraycopy(position,0,this.pos,0,3);
        System.arraycopy(cell,0,this.cell,0,2);
        this.radius = radius;
        group.addChild(sprite);
        sprite.setUserID(103);
        sprite.setTranslation(position[0],position[1],position[2]);
    }

    public final boolean update(long now) {
        if(now > deadline) { 
            release();
            return true;
        }
        target = findTarget();
        if(target == null) {
            return false;
        }
        release();
        target.pickUpItem(type);
        return true;
    }

    private Racer findTarget() {
        for(int j = 0; j < GameCanvas.liveCount; j++) {
            target = (Racer)MathUtil.racers.elementAt(j);
            if(VectorMath.withinDistance(radius,target.bodyRadius,pos,target.sensorPoints[5])) {
                return target;
            }
        }
        return null;
    }

    
    private void release() {
        ShipPlacer.freeCells[cell[0]][cell[1]] = true;
        // Types start at 5, so type 12 frees slotFree[7] and, being in 11 to 13, decrements
        // thirdGroupCount.
        ShipPlacer.slotFree[(type - 5)] = true;
        group.removeChild(sprite);
        if(type >= 5 && type <= 10) {
            ShipPlacer.firstGroupCount--;
        } else if(type >= 11 && type <= 13) {
            ShipPlacer.thirdGroupCount--;
        } else if(type >= 14 && type <= 18) {
            ShipPlacer.secondGroupCount--;
        }
    }
}
