/*
 * Adds nothing of its own; carries exactly the InternalFairOrderList methods.
 */
package com.jalratro.crosslink.internalbusiness.fair.homeintf;

import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFairOrderList;

public interface InternalFairOrderListHome extends InternalFairOrderList {
}
