package com.jalratro.crosslink.manufacture.config.homeintf;

import com.jalratro.crosslink.manufacture.config.intf.MroType;

/**
 * Home interface for <code>MroType</code>.
 */
public interface MroTypeHome extends MroType {}
