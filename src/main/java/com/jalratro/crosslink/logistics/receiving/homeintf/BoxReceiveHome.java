/*
 * Home-side type that adds no members to BoxReceive and inherits both of its methods.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.crosslink.logistics.receiving.intf.BoxReceive;

public interface BoxReceiveHome extends BoxReceive {
}
