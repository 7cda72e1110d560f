package com.jalratro.crosslink.manufacture.config.homeintf;

import com.jalratro.crosslink.manufacture.config.intf.SubWorkProcedure;

/**
 * Home interface for <code>SubWorkProcedure</code>.
 */
public interface SubWorkProcedureHome extends SubWorkProcedure {}
