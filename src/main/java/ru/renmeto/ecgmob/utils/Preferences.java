/*
 * Lists the stored user and settings keys; Preferences_ exposes each one as a typed field with a
 * default.
 */
package ru.renmeto.ecgmob.utils;

public interface Preferences {

    boolean loggedIn();
    int ecgTime();
    String userFirstName();
    String userSecondName();
    String email();
    String userBirthday();
    int contractId();
    String agentToken();
    String snils();
    boolean userGender();
    boolean audioPosition();
    boolean polarity();
    boolean enable25Hz();

}
