/*
 * Interface that adds nothing to BusinessType and only inherits its methods.
 */
package com.jalratro.crosslink.config.homeintf;

import com.jalratro.crosslink.config.intf.BusinessType;

public interface BusinessTypeHome extends BusinessType {
}
