/*
 * Declares no members; it only inherits the CustomerOwnerChange contract.
 */
package com.jalratro.crosslink.document.homeintf;

import com.jalratro.crosslink.document.intf.CustomerOwnerChange;

public interface CustomerOwnerChangeHome extends CustomerOwnerChange {
  ;
}
