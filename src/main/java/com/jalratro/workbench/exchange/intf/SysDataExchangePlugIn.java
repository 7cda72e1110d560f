package com.jalratro.workbench.exchange.intf;

/**
 * Which offline subsystems must receive the changes of a domain, a user or a unit.
 */
public interface SysDataExchangePlugIn {
}
