/*
 * Extends DeliveryMode without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.DeliveryMode;

public interface DeliveryModeHome extends DeliveryMode {
    

}
