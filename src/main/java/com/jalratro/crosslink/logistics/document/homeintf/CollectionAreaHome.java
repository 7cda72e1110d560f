/*
 * Adds three operations to CollectionArea: find, annotated TxMode.READ, which takes a collection
 * plan id and a criteria map, and hold and release, both annotated TxMode.COMMIT. Each one returns
 * a boolean and takes a VariantHolder for a message, and find takes a second holder for the found
 * record.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.CollectionArea;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.HashMap;

public interface CollectionAreaHome extends CollectionArea {
	@TxMode(TxMode.READ)
	public boolean find(BigDecimal collectionPlanId,
            HashMap<String, Object> criteria, VariantHolder<BigDecimal> foundRecord,
            VariantHolder<String> message);
	
	@TxMode(TxMode.COMMIT)
	public boolean hold(BigDecimal warehouseId, String itemNumber, BigDecimal heldQuantity,
            String remarks, RecordSet branchWarehouses, VariantHolder<String> message);
	
	@TxMode(TxMode.COMMIT)
    public boolean release(BigDecimal warehouseId, VariantHolder<String> message);
	

}
