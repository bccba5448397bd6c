package com.valdevik.app;

/**
 * Exposes the app's custom permission name as a code constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valdevik.app.permission.C2D_MESSAGE";
    }
}
