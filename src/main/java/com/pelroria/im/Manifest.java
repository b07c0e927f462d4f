/*
 * Exposes the app's C2D_MESSAGE permission name as a nested string constant.
 */
package com.pelroria.im;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelroria.im.permission.C2D_MESSAGE";
    }
}
