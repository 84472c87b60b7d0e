/*
 * Track record with start and end times and a selected flag; only the two times have accessors,
 * and they can be changed after construction through the setters.
 */
package media.player;

public class TrackInfo {
    private String title;
    private int startTime;
    private int endTime;
    private boolean selected;
    public TrackInfo(){}

    public TrackInfo(int trackId,int startTime,int endTime,boolean selected){
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.selected = selected;
    }

    public int getStartTime(){
        return startTime;
    }

    public int getEndTime(){
        return endTime;
    }

    public void setStartTime(int startTime){
        this.startTime = startTime;
    }

    public void setEndTime(int endTime){
        this.endTime = endTime;
    }
}
