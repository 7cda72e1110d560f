/*
 * Declares no members of its own and only extends SrpType.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.SrpType;

public interface SrpTypeHome extends SrpType {
}
