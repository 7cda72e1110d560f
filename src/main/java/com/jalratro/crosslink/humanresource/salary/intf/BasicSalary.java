/*
 * Declares no members; gathers the EntityMonoReadable, EntityReadable and EntityFlushable plant
 * contracts into one entity type.
 */
package com.jalratro.crosslink.humanresource.salary.intf;

public interface BasicSalary extends com.jalratro.econnect.plant.EntityMonoReadable,
                                     com.jalratro.econnect.plant.EntityReadable,
                                     com.jalratro.econnect.plant.EntityFlushable {
}
