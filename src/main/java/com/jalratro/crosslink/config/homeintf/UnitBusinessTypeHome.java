/*
 * Interface adding nothing to UnitBusinessType; it only inherits its methods.
 */
package com.jalratro.crosslink.config.homeintf;

import com.jalratro.crosslink.config.intf.UnitBusinessType;

public interface UnitBusinessTypeHome extends UnitBusinessType {
}
