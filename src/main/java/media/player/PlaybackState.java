/*
 * Mutable holder for the player's audio format and playback state. The constructor starts at speed
 * 1.0, index 0 and not paused. Channel count is fixed once built, while sample rate, speed, index
 * and paused can be changed through setters.
 */
package media.player;

public class PlaybackState {
    private int channelCount;
    private int sampleRate;
    private float speed;
    private int index;
    private boolean paused;

    public PlaybackState(int channelCount,int sampleRate){
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.speed = 1.0f;
        this.index = 0;
        this.paused = false;
    }

    public float getSpeed(){
        return speed;
    }

    public int getIndex(){
        return index;
    }

    public int getChannelCount(){
        return channelCount;
    }

    public int getSampleRate(){
        return sampleRate;
    }

    public boolean isPaused(){
        return paused;
    }

    public void setSpeed(float speed){
        this.speed = speed;
    }

    public void setIndex(int index){
        this.index = index;
    }

    public void setPaused(boolean paused){
        this.paused = paused;
    }

    public void setSampleRate(int sampleRate){
        this.sampleRate = sampleRate;
    }
}
