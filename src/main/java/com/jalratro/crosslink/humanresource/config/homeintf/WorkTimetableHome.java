/*
 * Extends WorkTimetable and adds no members of its own.
 */
package com.jalratro.crosslink.humanresource.config.homeintf;

import com.jalratro.crosslink.humanresource.config.intf.WorkTimetable;

public interface WorkTimetableHome extends WorkTimetable {}
