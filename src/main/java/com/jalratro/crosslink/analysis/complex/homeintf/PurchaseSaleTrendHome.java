/*
 * Declares a member-free interface that inherits only PurchaseSaleTrend's list call, unchanged.
 */
package com.jalratro.crosslink.analysis.complex.homeintf;

import com.jalratro.crosslink.analysis.complex.intf.PurchaseSaleTrend;

public interface PurchaseSaleTrendHome extends PurchaseSaleTrend {

}
