/*
 * Extends ReceivingMode without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.ReceivingMode;

public interface ReceivingModeHome extends ReceivingMode {
    

}
