/*
 * Interface adding nothing to UserBusinessType; it only inherits its methods.
 */
package com.jalratro.crosslink.config.homeintf;

import com.jalratro.crosslink.config.intf.UserBusinessType;

public interface UserBusinessTypeHome extends UserBusinessType {
}
