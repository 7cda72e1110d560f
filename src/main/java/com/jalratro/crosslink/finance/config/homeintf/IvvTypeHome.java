/*
 * Empty interface carrying every IvvType method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.IvvType;

public interface IvvTypeHome extends IvvType {
}
