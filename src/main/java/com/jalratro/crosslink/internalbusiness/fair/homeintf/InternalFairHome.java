/*
 * Adds nothing of its own; carries exactly the InternalFair methods.
 */
package com.jalratro.crosslink.internalbusiness.fair.homeintf;

import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;

public interface InternalFairHome extends InternalFair {
}
