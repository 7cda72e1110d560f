/*
 * Holds three posting-status codes; POSTED is "D", not "P", since "P" is POSTING's code.
 */
package com.jalratro.crosslink.logistics.types;

/**
 * <p>Title: 交易链库存系统</p>
 * <p>Description: 入账状态</p>
 *
 *
 */
public class PostControl {
    public final static String ID_STRING = "POST_CTRL";

    public final static String UNPOSTED  = "U";

    public final static String POSTING   = "P";

    public final static String POSTED    = "D";

}
