/*
 * Abstract hooks that a module's plug-in implements for building a new database and for emptying
 * data.
 */
package com.jalratro.workbench.maintenance.waiter;

/**
 * What a module adds when a database is built (build: the rows every domain needs) and when data are
 * emptied (initialize: args is a HashMap of flags). The module's subclass is named by the system
 * parameter PLUG_IN.SysCreatorPlugInWaiter.
 */
public abstract class SysCreatorPlugInWaiter {
    /**
     * Adds the module's base rows when a database is built.
     */
    public abstract void build(Object args) throws Exception;

    /**
     * Clears the module's data; args carries the flags.
     */
    public abstract void initialize(Object args) throws Exception;
}
