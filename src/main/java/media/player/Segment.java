package media.player;

public class Segment {
    private boolean enabled;
    private float volume;
    public Segment(){}

    public Segment(boolean enabled, float volume){
        this.enabled = enabled;
        this.volume = volume;
    }

    public float getVolume(){
        return volume;
    }

    public boolean isEnabled(){
        return enabled;
    }

}
