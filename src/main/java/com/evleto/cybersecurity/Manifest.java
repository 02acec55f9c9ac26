/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.evleto.cybersecurity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evleto.cybersecurity.permission.C2D_MESSAGE";
    }
}
