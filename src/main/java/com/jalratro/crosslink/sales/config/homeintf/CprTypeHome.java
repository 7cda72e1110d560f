/*
 * Home-side type for CprType entities, adding no members of its own.
 */
package com.jalratro.crosslink.sales.config.homeintf;

import com.jalratro.crosslink.sales.config.intf.CprType;

public interface CprTypeHome
    extends CprType {
}
