/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.norbelor.ezygas;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norbelor.ezygas.permission.C2D_MESSAGE";
    }
}
