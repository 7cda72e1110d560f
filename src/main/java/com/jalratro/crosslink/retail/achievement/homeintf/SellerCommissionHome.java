/*
 * Home interface that inherits SellerCommission unchanged and adds no members.
 */
package com.jalratro.crosslink.retail.achievement.homeintf;

import com.jalratro.crosslink.retail.achievement.intf.SellerCommission;

public interface SellerCommissionHome extends SellerCommission {

}
