/*
 * Kind codes for the PSO_KIND set: T for task and P for plan.
 */
package com.jalratro.crosslink.partner.types;

public interface PsoKind {
    String ID_STRING = "PSO_KIND";

    String TASK = "T";

    String PLAN = "P";
}
