/*
 * Home interface that exposes the Cust operations, adding no members.
 */
package com.jalratro.crosslink.alistore.es.homeintf;

import com.jalratro.crosslink.alistore.es.intf.Cust;

public interface CustHome extends Cust {
}
