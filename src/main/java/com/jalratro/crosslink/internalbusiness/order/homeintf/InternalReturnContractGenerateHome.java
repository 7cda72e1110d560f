/*
 * Home-side type adding nothing to InternalReturnContractGenerate, so callers get only
 * listReturnable and generate.
 */
package com.jalratro.crosslink.internalbusiness.order.homeintf;

import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContractGenerate;

public interface InternalReturnContractGenerateHome
    extends InternalReturnContractGenerate {

}
