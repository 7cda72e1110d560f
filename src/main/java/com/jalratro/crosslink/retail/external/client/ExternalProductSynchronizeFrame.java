/*
 * Reuses the shared retail synchronization window, changing only its title and privilege key, and
 * runs the server's product synchronization over RMI with the parameters it is given.
 */
package com.jalratro.crosslink.retail.external.client;

import com.jalratro.crosslink.retail.external.intf.ExternalProductSynchronize;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.util.HashMap;

public class ExternalProductSynchronizeFrame extends RetailExternalSynchronizeFrame {

	public ExternalProductSynchronizeFrame() {

		super();

		initComponents3();
	}

	private void initComponents3() {

		setTitle(res.getString("EX_SYS_PROD_SYNC"));
	}

	@Override
	protected void checkPrivileges() throws Exception {

		VariantHolder pmsgHolder = new VariantHolder();

		// Only canView is set from the EXTERNAL_PRODUCT_SYNCHRONIZE check; the message holder is
		// dropped.
		canView = SysUserPaHelper.validate(null, "EXTERNAL_PRODUCT_SYNCHRONIZE", Global.UNKNOWN_ID, pmsgHolder);
	}

	@Override
	protected void process(String exSysId, HashMap<String, Object> params) throws Exception {

		VariantHolder<String> pmsgHolder = new VariantHolder<String>();

		ExternalProductSynchronize eps = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ExternalProductSynchronize.class);

		boolean result = eps.execute(exSysId, params, pmsgHolder);

		// The server's false result becomes an exception that holds its message.
		if (!result) {
			throw new Exception(pmsgHolder.value);
		}
	}
}
