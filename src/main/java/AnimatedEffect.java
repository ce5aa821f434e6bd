/*
 * Runs a timed effect attached to a racer. start adds the sprite to the owner's kartGroup. update
 * is called with the current time and returns false while the effect lasts; once it has expired it
 * returns true, detaches the sprite and resets the owner's flags by type, and some types also mark
 * a secondGroupFree slot available again. start must run before update, because update
 * dereferences owner and only the first constructor sets it.
 */
import javax.microedition.m3g.Node;

public final class AnimatedEffect extends Obstacle {

    
    private Racer owner;

    public AnimatedEffect(Racer owner, Node sprite, long startTime, int type) {
        super(sprite,startTime,type);
        this.owner = owner;
    }

    public AnimatedEffect(Node sprite) {
        super(sprite);
    }

    public AnimatedEffect(Node sprite, int type) {
        super(sprite,type);
    }

    public final void start(Racer owner, long now, int duration) {
        super.start(now,duration);
        this.owner = owner;
        this.owner.kartGroup.addChild(sprite);
    }

    public final void start(Racer owner, long now) {
        super.start(now);
        this.owner = owner;
        this.owner.kartGroup.addChild(sprite);
    }

    public final boolean update(long now) {
        if(now > deadline) {
            owner.kartGroup.removeChild(sprite);
            switch(type) {
                case 28: {
                    owner.invincible = false;
                    owner.boosting = false;
                    owner.boostFactor = 0;
                    // A speed of exactly 0 matches neither test and leaves forward and reverse as
                    // they were.
                    if(owner.speed > 0) {
                        owner.forward = true;
                        owner.reverse = false;
                    }
                    if(owner.speed < 0) {
                        owner.forward = false;
                        owner.reverse = true;
                    }
                    break;
                }
                case 29: {
                    owner.armoured = false;
                    // type - 28 maps types 29, 30 and 31 to secondGroupFree indices 1, 2 and 3.
                    ShipPlacer.secondGroupFree[type - 28] = true;
                    break;    
                }
                case 30: {
                    owner.strongHits = false;
                    ShipPlacer.secondGroupFree[type - 28] = true;
                    break;    
                }
                case 31: {
                    // While the owner is still invincible the boost is left running; the type 28
                    // branch clears invincible, boosting and boostFactor together when that effect
                    // ends.
                    if(!owner.invincible) {
                        owner.boosting = false;
                        owner.boostFactor = 0;    
                    }
                    ShipPlacer.secondGroupFree[type - 28] = true;
                    break;
                }
                case 40: {
                    owner.canUseItem = true;
                    break;
                }
            }
            return true;
        } else {
            if(type == 28) {
                // For the first 800 time units the animation time is half the elapsed time, so 500
                // elapsed gives animate(250); after that it is held at 600.
                if(now < startTime + 800) {
                    sprite.animate((int)(now - startTime) / 2);
                } else {
                    sprite.animate(600);
                }
            }
        }

        return false;
    }
}
