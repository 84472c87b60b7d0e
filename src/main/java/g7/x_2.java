package g7;

/**
 * The class l_2 extends; it has nothing of its own.
 */
public class x_2 {}
