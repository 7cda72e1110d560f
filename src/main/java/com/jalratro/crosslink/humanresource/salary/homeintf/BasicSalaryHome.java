/*
 * Declares no members of its own; only inherits SalaryItem under this package.
 */
package com.jalratro.crosslink.humanresource.salary.homeintf;

public interface BasicSalaryHome extends com.jalratro.crosslink.humanresource.config.intf.SalaryItem {
}
