/*
 * Holds the app's custom permission name as a string constant.
 */
package com.melvolin.esiatalk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melvolin.esiatalk.permission.C2D_MESSAGE";
    }
}
