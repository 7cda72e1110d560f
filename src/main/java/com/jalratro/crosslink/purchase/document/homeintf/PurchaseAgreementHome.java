package com.jalratro.crosslink.purchase.document.homeintf;

import com.jalratro.crosslink.purchase.document.intf.PurchaseAgreement;

/**
 * <small>Home interface for PurchaseAgreement.</small>
 */
public interface PurchaseAgreementHome extends PurchaseAgreement {
}
