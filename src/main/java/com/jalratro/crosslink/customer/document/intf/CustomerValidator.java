/*
 * Declares one READ-mode remote call that takes a unit id and mobile number and returns a string
 * through out.
 */
package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Customer validator.
 */
public interface CustomerValidator {

  @TxMode(TxMode.READ)
	boolean smsDynamicIdString(BigDecimal unitId, String mobile,
			VariantHolder<String> out) throws RemoteException;
	
} // CustomerValidator
