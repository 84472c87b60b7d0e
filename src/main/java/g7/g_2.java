package g7;

import java.util.Collection;

/**
 * Joins Collection of f_2 with a7.a_2 and declares no members of its own.
 */
public interface g_2 extends Collection<f_2>, a7.a_2 {}
