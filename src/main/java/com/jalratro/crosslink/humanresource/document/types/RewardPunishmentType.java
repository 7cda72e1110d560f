package com.jalratro.crosslink.humanresource.document.types;

/**
 * Type definition interface of human resources management system reward and punishment type (RWD_PUN_TYPE).
 */
public interface RewardPunishmentType {

    /**
     * Type identifier for reward or punishment codes, R and P.
     */
    public static final String ID_STRING = "RWD_PUN_TYPE";

    public static final String REWARD = "R";

    public static final String PUNISHMENT = "P";

}
