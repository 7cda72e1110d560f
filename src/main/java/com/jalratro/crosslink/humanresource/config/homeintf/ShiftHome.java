/*
 * Extends Shift and adds no members of its own.
 */
package com.jalratro.crosslink.humanresource.config.homeintf;

import com.jalratro.crosslink.humanresource.config.intf.Shift;

public interface ShiftHome extends Shift {}
