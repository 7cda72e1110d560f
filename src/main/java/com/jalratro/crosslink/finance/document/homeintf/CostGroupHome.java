package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.CostGroup;

/**
 * <p>
 * Title: CostGroup
 * </p>
 */
public interface CostGroupHome extends CostGroup {

}
