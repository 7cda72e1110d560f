package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Load product data from external system
 * <p>
 * 1. Create product_stk to each inst_id for each product<br>
 * 2. Maintain product_cs, create it if not exists<br>
 * 
 * format:<br>
 * <br>
 * <b>criteria </b><br>
 * DataSet (existing product info with product_ext) fields: product_ext, symbol,
 * pitch<br>
 * <br>
 * <b>options </b><br>
 * EntityFormat optional fields: ptn, code, extra<br>
 * format fields: DataSet per row: HashMap per key/value is new product_ext_fmt
 */
public interface ProductLoad {
	/**
	 * TxMode(1), unlike the lookup interfaces, which are TxMode(0). Returns false and fills errMsg
	 * on failure.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generate(Object contents, Object options, VariantHolder<String> errMsg)
			throws RemoteException;
}
