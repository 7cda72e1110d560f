package com.jalratro.crosslink.saintAngelo.engine.homeintf;

import com.jalratro.crosslink.saintAngelo.engine.intf.RlbPrintExt;

/**
 * Server-side view of RlbPrintExt; it adds nothing to the client interface.
 */
public interface RlbPrintExtHome extends RlbPrintExt {
}
