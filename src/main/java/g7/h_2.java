package g7;

import java.util.List;

/**
 * i_2 implements this, and k_2.c builds it after a successful find.
 */
public interface h_2 {
    List<String> a();
}
