/*
 * Extends RetailPromotionPolicy with two activate-code operations for the home layer. Both carry
 * TxMode.COMMIT, like the parent's state-changing methods, and declare plain Exception rather than
 * RemoteException.
 */
package com.jalratro.crosslink.pricing.promotion.homeintf;

import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionPolicy;
import com.jalratro.econnect.plant.TxMode;

public interface RetailPromotionPolicyHome extends RetailPromotionPolicy {
	/**
	 * The policy object and the symbol table are typed Object, so callers must pass whatever
	 * runtime types the implementation casts to.
	 */
	@TxMode(TxMode.COMMIT)
	void registerActivateCode(String activateCode, Object wPolicy,
			Object symbolTable) throws Exception;

	/**
	 * Pairs with registerActivateCode but takes no symbol table, only the code and the policy
	 * object.
	 */
	@TxMode(TxMode.COMMIT)
	void deregisterActivateCode(String activateCode, Object wPolicy) throws Exception;
}
