/*
 * Wraps a list of segments together with a repeat flag; the list stays null until setSegments is
 * called, and repeat has no getter.
 */
package media.player;

import java.util.ArrayList;

public class SegmentList {
    private ArrayList<Segment> segments;
    private boolean repeat;

    public SegmentList(){}

    public SegmentList(boolean repeat){
        this.repeat = repeat;
    }

    public ArrayList<Segment> getSegments(){
        return segments;
    }

    public void setSegments(ArrayList<Segment> segments){
        this.segments = segments;
    }
}
