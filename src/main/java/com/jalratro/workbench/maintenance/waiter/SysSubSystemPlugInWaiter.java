package com.jalratro.workbench.maintenance.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;

/**
 * What a module does for an offline subsystem: generate its first download control rows and tell the
 * domains, users and machines it serves. The module's subclass is named by the system parameter
 * PLUG_IN.SysSubSystemPlugInWaiter.
 */
public abstract class SysSubSystemPlugInWaiter {
    public abstract void generate(String subSysId, Object params) throws Exception;

    public abstract void getDomainList(String subSysId, VariantHolder<Object> holder) throws Exception;

    public abstract void getUserList(String subSysId, VariantHolder<Object> holder) throws Exception;

    public abstract void getMachineList(String subSysId, VariantHolder<Object> holder) throws Exception;
}
