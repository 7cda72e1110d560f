/*
 * Marker interface that extends UserBrand without adding any methods.
 */
package com.jalratro.crosslink.product.security.homeintf;

import com.jalratro.crosslink.product.security.intf.UserBrand;

public interface UserBrandHome extends UserBrand {
}
