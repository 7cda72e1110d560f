package com.jalratro.crosslink.sales.document.homeintf;

import com.jalratro.crosslink.sales.document.intf.SalesAgreement;

/**
 * <p>Description: Entity Proxy Interface</p>
 */
public interface SalesAgreementHome extends SalesAgreement {



}
