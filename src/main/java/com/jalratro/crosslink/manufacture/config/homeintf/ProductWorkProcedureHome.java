package com.jalratro.crosslink.manufacture.config.homeintf;

import com.jalratro.crosslink.manufacture.config.intf.ProductWorkProcedure;

/**
 * Home interface for <code>ProductWorkProcedure</code>.
 */
public interface ProductWorkProcedureHome extends ProductWorkProcedure {}
