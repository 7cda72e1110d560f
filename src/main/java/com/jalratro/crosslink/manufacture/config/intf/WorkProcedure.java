/*
 * Marker type that joins EntityReadable and EntityFlushable, adding no members.
 */
package com.jalratro.crosslink.manufacture.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public abstract interface WorkProcedure
  extends EntityReadable, EntityFlushable
{}
