public class TouchRegion {

/** Region type passed to the constructor. */
public  byte type;
public byte group;

/** Top-left x coordinate of the region. */
public int x;
/** Top-left y coordinate of the region. */
public int y;
/** Width of the region in pixels. */
public int width;
/** Height of the region in pixels. */
public int height;

public byte state;
public int tag;
/** Set to {@code true} when the region is created. */
public boolean enabled;
public boolean selected;

boolean[] pointersInside;
boolean hovered;
boolean[] pointersDown;
int pressCount;
short ptrId;
/** Time of creation, taken from {@link GameCanvas#currentTimeMillis()}. */
long timestamp;

/**
 * One lock shared by every region, so commits of different regions also exclude each other.
 */
static private final Object lock = new Object();

boolean pressed;
Controllable handler;

byte pendingAction;
boolean pendingPressed;
boolean pendingReleased;

/** Values copied from the pending fields by {@link #commit()}. */
byte action;
boolean action_pressed;
boolean action_released;

public TouchRegion (byte type,byte group){ this.type = type; this.group=group; enabled = true; timestamp = GameCanvas.currentTimeMillis(); }

public static TouchRegion swipeable(  byte grp, int gx, int gy, int w, int h) {
	TouchRegion tr = new TouchRegion( (byte) 0, grp );
	tr.x=gx;
	tr.y=gy;
	tr.width=w;
	tr.height=h;
	return tr;
}
public static TouchRegion clickable( byte grp, int gx, int gy, int w, int h) {
	TouchRegion tr = new TouchRegion( (byte) 1, grp );
	tr.x=gx;
	tr.y=gy;
	tr.width=w;
	tr.height=h;
	return tr;
}

/**
 * Left and top edges are inside, right and bottom edges are not, so a 10 by 10 region at 0,0
 * accepts 9 but rejects 10.
 */
public boolean isInside(int px, int py) {
	if(px<x || px>=x+width ) return false;
	if(py<y || py>=y+height ) return false;
	return true;
}

/**
 * Copies the pending input under the shared lock so a reader never sees a mix of old and new
 * values.
 */
void commit() {
    synchronized (lock) {
        action = pendingAction;
        action_pressed = pendingPressed;
        action_released = pendingReleased;

        // Clear pending flags only after consuming
        pendingAction = 0;
        
        // pendingPressed is not reset here and carries over into the next commit.
        pendingReleased = false;
    }
}

}
