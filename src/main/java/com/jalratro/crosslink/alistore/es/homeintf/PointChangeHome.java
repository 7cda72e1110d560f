/*
 * Home interface that exposes the PointChange operation, adding no members.
 */
package com.jalratro.crosslink.alistore.es.homeintf;

import com.jalratro.crosslink.alistore.es.intf.PointChange;

public interface PointChangeHome extends PointChange {
}
