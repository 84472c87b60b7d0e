package media.player;

import k6.i_2;

public class PlayerHolder {
    public static i_2.d_2 playerCallback;
    public static i_2 player;
}
