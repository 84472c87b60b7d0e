/*
 * Immutable point at a float position, flagged as rest or not; the no-arg constructor leaves false
 * and 0.
 */
package media.player;

public class Segment {
    private boolean rest;
    private float position;
    public Segment(){}

    public Segment(boolean rest, float position){
        this.rest = rest;
        this.position = position;
    }

    public float getPosition(){
        return position;
    }

    public boolean isRest(){
        return rest;
    }

}
