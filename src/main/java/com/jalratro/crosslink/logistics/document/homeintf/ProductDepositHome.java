/*
 * Extends ProductDeposit without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.ProductDeposit;

public interface ProductDepositHome extends ProductDeposit {
    

}
