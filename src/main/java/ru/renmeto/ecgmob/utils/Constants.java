/*
 * Two integer request codes for login flows, distinct from each other.
 */
package ru.renmeto.ecgmob.utils;

public class Constants {
    public static final int REQUEST_FACEBOOK_LOGIN = 10122;
    public static final int REQUEST_GPLUS_LOGIN = 10123;
}
