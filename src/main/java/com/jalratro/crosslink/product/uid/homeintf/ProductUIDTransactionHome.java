/*
 * Home interface that adds nothing beyond the listable product UID transaction interface.
 */
package com.jalratro.crosslink.product.uid.homeintf;

import com.jalratro.crosslink.product.uid.intf.ProductUIDTransaction;

public interface ProductUIDTransactionHome extends ProductUIDTransaction {

}
