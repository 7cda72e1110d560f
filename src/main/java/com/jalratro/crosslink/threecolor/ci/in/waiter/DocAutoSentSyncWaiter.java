/*
 * Runs one UPDATE on INTF_DOC_SYN_TASK over the connection TxUnit.getConnection() returns,
 * touching only rows whose SUSPENDED is 'F' and whose IS_PASS is null.
 */
package com.jalratro.crosslink.threecolor.ci.in.waiter;

import com.jalratro.crosslink.threecolor.ci.in.homeintf.DocAutoSentSyncHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

public class DocAutoSentSyncWaiter implements DocAutoSentSyncHome {

	@Override
	public boolean syncList(VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("UPDATE INTF_DOC_SYN_TASK SET SUSPENDED = 'F' WHERE SUSPENDED = 'F' AND IS_PASS IS NULL");
			st.executeUpdate();
			
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

}
