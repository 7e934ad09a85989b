// Stand-in for the AndroidSwipeLayout library's Attributes (com.daimajia.swipe.util).
package com.daimajia.swipe.util;

public class Attributes {
    /**
     * Single: opening a row's SwipeLayout closes the others; Multiple: rows open independently.
     */
    public enum Mode {
        Single, Multiple
    }
}
