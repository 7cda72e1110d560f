package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.DelivererTdfEventHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

public class DelivererTdfEventWaiter implements DelivererTdfEventHome {

	/**
	 * Closes a transit difference event where the deliverer is responsible. The event moves from
	 * in progress ("PR") to closed ("CL"), and the closer and close time are recorded.
	 */
	public boolean close(Object keys, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) {
        try {
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "DELIVERER_TDF_EVENT_CLOSE", Global.UNKNOWN_ID, messageHolder))
                throw new Exception((String) messageHolder.value);
            
            // The keys must be an Object[] of {delivering unit id, document type, document
            // number}, in that order. Any other shape fails with a cast or index exception, which
            // is reported as a normal failure.
            BigDecimal delivUnitId = (BigDecimal) ((Object[]) keys)[0];
            String delivDocType = (String) ((Object[]) keys)[1];
            String delivDocNum = (String) ((Object[]) keys)[2];
            // The closer is the session's current user, and the close time comes from the system
            // information service rather than the local clock.
            BigDecimal clsrId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            Date clsTime = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();

            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            namedStatement.prepare("UPDATE TRAN_DIFF_EVT " +
                                   "SET PROGRESS = :NEW_PROGRESS, CLSR_ID = :CLSR_ID, CLS_TIME = :CLS_TIME " +
                                   "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID " +
                                   "AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE " +
                                   "AND DELIV_DOC_NUM = :DELIV_DOC_NUM " +
                                   "AND PROGRESS = :PROGRESS " +                                           
                                   "AND RSP_UNIT = :RSP_UNIT " );
            namedStatement.setString("NEW_PROGRESS", "CL");
            namedStatement.setBigDecimal("CLSR_ID", clsrId);
            namedStatement.setTimestamp("CLS_TIME", new Timestamp(clsTime.getTime()));
            namedStatement.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
            namedStatement.setString("DELIV_DOC_TYPE", delivDocType);
            namedStatement.setString("DELIV_DOC_NUM", delivDocNum);
            namedStatement.setString("PROGRESS", "PR");
            namedStatement.setString("RSP_UNIT", "D");
            
            // Zero updated rows means no row with this key is in progress ("PR") with
            // responsibility "D", so it is already closed or not the deliverer's. Raising here
            // sends the request to the catch, which rolls the transaction back.
            if (namedStatement.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), delivDocNum));
            namedStatement.close();

            // When resultHolder is null, success is reported without reloading the row. Otherwise
            // the refreshed event is fetched through the home interface and put into resultHolder.
            return resultHolder == null ?
              true :
              ((DelivererTdfEventHome) WaiterFactory.getWaiter(DelivererTdfEventHome.class)).get(keys, resultHolder, messageHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, messageHolder);
            // Every failure, including a failed permission check, marks the transaction for
            // rollback, so no partial close is ever committed. The caller only gets false and the
            // formatted message.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reopens a closed deliverer event: its progress goes back to "PR" and the closer and close
     * time are cleared. For settlement methods other than "MA", reverseProcess is then run with a
     * passkey granted.
     */
    public boolean unclose(Object keys, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) {
        try {
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null, "DELIVERER_TDF_EVENT_UNCLOSE", Global.UNKNOWN_ID, messageHolder))
                throw new Exception((String) messageHolder.value);

            BigDecimal delivUnitId = (BigDecimal) ((Object[]) keys)[0];
            String delivDocType = (String) ((Object[]) keys)[1];
            String delivDocNum = (String) ((Object[]) keys)[2];
            String stlMthd = "";

            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            namedStatement.prepare("SELECT TDF_STL_MTHD " +
            		               "FROM TRAN_DIFF_EVT " +
                                   "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID " +
                                   "AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE " +
                                   "AND DELIV_DOC_NUM = :DELIV_DOC_NUM " +
                                   "AND PROGRESS = :PROGRESS_CLOSED " +                                           
                                   "AND RSP_UNIT = :RSP_UNIT");
            namedStatement.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
            namedStatement.setString("DELIV_DOC_TYPE", delivDocType);
            namedStatement.setString("DELIV_DOC_NUM", delivDocNum);
            namedStatement.setString("PROGRESS_CLOSED", "CL");
            namedStatement.setString("RSP_UNIT", "D");
            ResultSet resultSet = namedStatement.executeQuery();
            if (!resultSet.next())
                throw new IllogicException("The result is not found！");
            // The settlement method is read before the progress is changed back, because the
            // select matches only rows still closed ("CL") and would find nothing once the update
            // has run.
            stlMthd = resultSet.getString("TDF_STL_MTHD").trim();
            resultSet.close();

            namedStatement.prepare("UPDATE TRAN_DIFF_EVT " +
            		               "SET PROGRESS = :NEW_PROGRESS, CLSR_ID = :CLSR_ID, CLS_TIME = :CLS_TIME " +
					               "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID " +
					               "AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE " +
					               "AND DELIV_DOC_NUM = :DELIV_DOC_NUM " +
					               "AND PROGRESS = :PROGRESS " +
					               "AND RSP_UNIT = :RSP_UNIT ");
            
            namedStatement.setString("NEW_PROGRESS", "PR");
            // Nulls are bound so that reopening erases the close record written by close.
            namedStatement.setBigDecimal("CLSR_ID", null);
            namedStatement.setTimestamp("CLS_TIME", null);
            namedStatement.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
            namedStatement.setString("DELIV_DOC_TYPE", delivDocType);
            namedStatement.setString("DELIV_DOC_NUM", delivDocNum);
            namedStatement.setString("PROGRESS", "CL");
            namedStatement.setString("RSP_UNIT", "D");

            if (namedStatement.executeUpdate() == 0)
                throw new Exception("unclose fail!");
            namedStatement.close();
            // Settlement methods other than manual ("MA") are reversed automatically
            if (!stlMthd.equals("MA")) {
                // Remember whether the caller already held the passkey, so the finally block only
                // revokes a grant made here and never strips one the caller had before.
                boolean hasPasskey = sysUserPaHome.hasPasskey();
                try {
                    sysUserPaHome.grantPasskey();
                    // The reversal runs inside the same transaction, so a failure here rolls back
                    // the progress reset as well.
                    if (!reverseProcess(keys, resultHolder, messageHolder))
                        throw new Exception((String) messageHolder.value);
                } finally {
                    if (!hasPasskey)
                    	sysUserPaHome.revokePasskey();
                }                    
            }
            namedStatement.close();

            return resultHolder == null ?
              true :
              ((DelivererTdfEventHome) WaiterFactory.getWaiter(DelivererTdfEventHome.class)).get(keys, resultHolder, messageHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }
    
}
