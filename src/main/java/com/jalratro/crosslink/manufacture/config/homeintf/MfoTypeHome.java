package com.jalratro.crosslink.manufacture.config.homeintf;

import com.jalratro.crosslink.manufacture.config.intf.MfoType;

/**
 * Home interface for <code>MfoType</code>.
 */
public interface MfoTypeHome extends MfoType {}
