/*
 * Home-side type that adds nothing to InternalContractBatchAdjust and only re-exposes listSource
 * and execute.
 */
package com.jalratro.crosslink.internalbusiness.order.homeintf;

import com.jalratro.crosslink.internalbusiness.order.intf.InternalContractBatchAdjust;

public interface InternalContractBatchAdjustHome
    extends InternalContractBatchAdjust {

}
