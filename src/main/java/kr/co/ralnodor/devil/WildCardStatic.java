package kr.co.ralnodor.devil;

/**
 * Values cached once per process by WildCardConstructor.
 */
public class WildCardStatic {
    /**
     * One sketch unit in pixels; -1 until the first construction sets it.
     */
    public static int dp1 = -1;
}
