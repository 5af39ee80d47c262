package com.velvovex.alfa.titoyo;

/**
 * Wrapper class for Manifest constants.
 * 
 */
public final class Manifest {
    /**
     * Each constant is a full permission name prefixed with the package name.
     */
    public static final class permission {
        /**
         * Allows the app to receive the Google Maps Android API v2 service
         * messages
         */
        public static final String MAPS_RECEIVE = "com.velvovex.alfa.titoyo.permission.MAPS_RECEIVE";
    }
}
