package com.jalratro.crosslink.manufacture.config.homeintf;

import com.jalratro.crosslink.manufacture.config.intf.WorkProcedure;

/**
 * Home interface for <code>WorkProcedure</code>.
 */
public interface WorkProcedureHome extends WorkProcedure {}
