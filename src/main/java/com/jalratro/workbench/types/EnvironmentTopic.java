/*
 * Each value equals its constant's name, which gives one shared spelling for the keys under which
 * login details about the user, owner and machine are kept.
 */
package com.jalratro.workbench.types;

/**
 * Names of the session context topics and client env values set at login.
 */
public interface EnvironmentTopic {
    String USER_ID = "USER_ID";

    String USER_CODE = "USER_CODE";

    String USER_NAME = "USER_NAME";

    String USER_NUMBER = "USER_NUMBER";

    String OWNER_ID = "OWNER_ID";

    String OWNER_CODE = "OWNER_CODE";

    String OWNER_NAME = "OWNER_NAME";

    String MACHINE_ID = "MACHINE_ID";
}
