/*
 * Extends Forwarder without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.Forwarder;

public interface ForwarderHome extends Forwarder {
    

}
