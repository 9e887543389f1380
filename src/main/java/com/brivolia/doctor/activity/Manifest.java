/*
 * Declares the string constant naming the app's MIPUSH_RECEIVE permission.
 */
package com.brivolia.doctor.activity;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.brivolia.doctor.activity.permission.MIPUSH_RECEIVE";
    }
}
