/*
 * Reads shift rows from table WTT_SHF for one unit. get looks up a single shift by unit and shift
 * id, and list loads every shift of the unit named by the session's OWNER_ID topic. Both take the
 * transaction's connection from TxUnit and run one NamedStatement with named parameters. get
 * reports errors by throwing RemoteException, while list puts the error text in anomalousMessage
 * and returns false.
 */
package com.jalratro.crosslink.humanresource.config.waiter;

import com.jalratro.crosslink.humanresource.config.homeintf.ShiftHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class ShiftWaiter implements ShiftHome{
	/**
	 * key must be an Object[] of {unit id as BigDecimal, shift id as String}. When no row matches,
	 * the method returns false and writes a formatted message into anomalousMessage, so that
	 * holder must not be null then.
	 */
	public boolean get(Object key, VariantHolder<Object> record,
			VariantHolder<String> anomalousMessage) throws RemoteException {
		boolean result;
		try {
			final BigDecimal unitId=(BigDecimal) ((Object[]) key)[0];
			final String shfId=(String) ((Object[]) key)[1];
			// An empty holder gets a new record set to fill. A null holder means the caller only
			// asks whether the row exists.
			if(record != null && record.value == null){
				record.value=new TransientRecordSet();
			}
			final RecordSet rs=record != null ?(RecordSet) record.value : null;
			final Connection db=TxUnit.getConnection();
			final NamedStatement ns=new NamedStatement(db);
			final String sql="SELECT WTT_ID, SHF_ID, SHF_NAME, FROM_TIME, TO_TIME," +
					" INV_DAYS, DESCRIPTION FROM WTT_SHF WHERE UNIT_ID = :UNIT_ID" +
					" AND SHF_ID = :SHF_ID";
			ns.prepare(sql);
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SHF_ID", shfId);
			final ResultSet rset=ns.executeQuery();
			if(rs != null){
				RecordSetHelper.loadFromResultSet(rset, rs);
				result=rs.recordCount() > 0;
			}else{
				// For an existence check, a single next() is enough to answer, and the result set
				// is closed here because nothing else reads it.
				result=rset.next();
				rset.close();
			}
			ns.close();
			if(!result){
				anomalousMessage.value=MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"),DataModel.getDefault()
						.getCaption("WTT_SHF"),shfId);
			}
		} catch (final Exception ex) {
			throw new RemoteException(ExceptionFormat.format(ex));
		}
		return result;
	}

	public boolean list(Object virtualKey, VariantHolder<Object> list,
			VariantHolder<String> anomalousMessage) throws RemoteException {
		try {
			// list.value must already hold a RecordSet, because unlike get this method allocates
			// nothing.
			final RecordSet rs=(RecordSet) list.value;
			final Connection db=TxUnit.getConnection();
			final NamedStatement ns=new NamedStatement(db);
			final String field = "SHF_ID";
			final String sql = "SELECT SHF_ID, WTT_ID, SHF_NAME, FROM_TIME, " +
					"TO_TIME, INV_DAYS, DESCRIPTION FROM WTT_SHF";
			final String cond = "UNIT_ID = :UNIT_ID";
			// composeSql builds the statement from the base select, the unit condition and
			// virtualKey applied to SHF_ID. UNIT_ID is bound after the statement is composed, so
			// the binding must follow this call.
			ProvideHelper.composeSql(ns,sql,cond,"","",field,virtualKey,null);	
			ns.setBigDecimal("UNIT_ID",(BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID"));
			RecordSetHelper.loadFromResultSet(ns.executeQuery(),rs);	
			ns.close();
			return true;
		} catch (final Exception ex){
			ExceptionFormat.format(ex,anomalousMessage);
			return false;
		}
	}
}
