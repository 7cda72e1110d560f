package com.jalratro.crosslink.victor.counterInlet.homeintf;

import com.jalratro.crosslink.victor.counterInlet.intf.ExtCounterInletValidate;

/**
 * Server-side view of ExtCounterInletValidate.
 */
public interface ExtCounterInletValidateHome extends ExtCounterInletValidate {
}
