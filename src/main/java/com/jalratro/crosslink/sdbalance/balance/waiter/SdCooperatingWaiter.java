/*
 * For each record, moves a quantity on a supply line in SUP from expected external quantity
 * (EXPD_EXT_QTY) to external quantity (EXT_QTY), then does the same on a demand line in DMD. The
 * lines are keyed by unit, document type, document number and product. Each update is read back
 * through the same NamedStatement and checked before the next step. Any exception, including a
 * refused permission check, is written into errorMsg, marks the transaction for rollback, and
 * makes the call return false.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

import com.jalratro.crosslink.sdbalance.balance.homeintf.SdCooperatingHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ResourceBundle;

public class SdCooperatingWaiter implements SdCooperatingHome {
  private static final ResourceBundle messages = 
      ResourceBundle.getBundle(SdCooperatingWaiter.class.getPackage()
          .getName() + ".Res");
  
  /**
   * Moves one bound quantity: with qty 4, expected 10 and external 2 become 6 and 6, so the row's
   * total stays 12.
   */
  private static final String updateSupSql = "UPDATE " + "SUP"
    + " SET EXPD_EXT_QTY = EXPD_EXT_QTY - :EXPD_EXT_QTY, EXT_QTY = EXT_QTY"
    + " + :EXT_QTY WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE"
    + " AND SUP_DOC_NUM = :SUP_DOC_NUM AND PROD_ID = :PROD_ID";
  /**
   * Demand-side twin of the supply update, matched on the demand document and the same product.
   */
  private static final String updateDmdSql = "UPDATE " + "DMD"
    + " SET EXPD_EXT_QTY = EXPD_EXT_QTY - :EXPD_EXT_QTY, EXT_QTY = EXT_QTY"
    + " + :EXT_QTY WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE"
    + " AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_ID = :PROD_ID";

  public boolean cooperate(Object objMLinkChannels, VariantHolder<String> errorMsg) throws RemoteException {
		try {

			// check enabled
			AttributeJudger.checkEnabled("SD-BALANCE");

      // The argument must be a RecordSet; otherwise the cast throws and the catch below returns
      // false.
      RecordSet recordSet = (RecordSet) objMLinkChannels;
      NamedStatement stat = new NamedStatement(TxUnit.getConnection());

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Checks the user against the "SD_BXI" code for the session's OWNER_ID, which is also
			// bound as UNIT_ID in every statement below.
			boolean flag = userPaHome.validate(null, "SD_BXI", ownerId, errorMsg);
			if (!flag) {
				throw new Exception(errorMsg.value);
			}
      
      String supDocTypeId = "";
      String supDocNum = "";
      String dmdDocTypeId = "";
      String dmdDocNum = "";
      BigDecimal prodId = null;
      BigDecimal qty = null;

      // Records are processed in order; a failure on a later record stops the loop, and rollback
      // is requested for the whole call.
      for (int i = 0; i < recordSet.recordCount(); i++) {
        Record record = recordSet.getRecord(i);
        supDocTypeId = record.getField("SUP_DOC_TYPE").getString();
        supDocNum = record.getField("SUP_DOC_NUM").getString();
        dmdDocTypeId = record.getField("DMD_DOC_TYPE").getString();
        dmdDocNum = record.getField("DMD_DOC_NUM").getString();
        prodId = record.getField("PROD_ID").getNumber();
        qty = record.getField("QTY").getNumber();

        // 1. update SUP
        stat.prepare(updateSupSql);
        // The same qty goes into both parameters, so what leaves the expected column is exactly
        // what enters the external column.
        stat.setBigDecimal("EXPD_EXT_QTY", qty);
        stat.setBigDecimal("EXT_QTY", qty);
        stat.setBigDecimal("UNIT_ID", ownerId);
        stat.setString("SUP_DOC_TYPE", supDocTypeId);
        stat.setString("SUP_DOC_NUM", supDocNum);
        stat.setBigDecimal("PROD_ID", prodId);
        // No matching supply row means the document or product is unknown for this unit, so the
        // method stops before reading back.
        int affectedRows = stat.executeUpdate();
        if (affectedRows == 0)
          throw new IllogicException(messages.getString("MSG_UNKNOWN_SUPPLY"));

        // 2. check the SUP memo of expd_ext_qty and ext_qty
        stat.prepare("SELECT EXPD_EXT_QTY, EXT_QTY FROM SUP WHERE UNIT_ID = "
                      + ":UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND"
                      + " SUP_DOC_NUM = :SUP_DOC_NUM AND PROD_ID = :PROD_ID");
        stat.setBigDecimal("UNIT_ID", ownerId);
        stat.setString("SUP_DOC_TYPE", supDocTypeId);
        stat.setString("SUP_DOC_NUM", supDocNum);
        stat.setBigDecimal("PROD_ID", prodId);
        ResultSet supRset = stat.executeQuery();
        // The row is assumed present because the update just matched this key; the next() result
        // is not checked.
        supRset.next();

        BigDecimal expdExtQty = supRset.getBigDecimal("EXPD_EXT_QTY");
        BigDecimal extQty = supRset.getBigDecimal("EXT_QTY");
        // Fails when expected quantity has gone negative while external is positive: qty 4 on
        // expected 3 and external 0 gives -1 and 4.
        if (expdExtQty.compareTo(BigDecimal.ZERO) < 0
            && extQty.compareTo(BigDecimal.ZERO) > 0)
          throw new IllogicException(messages.getString("MSG_INSUFFECIENT_EXPD_EXT_QTY_IN_SUPPLY"));
        else if (extQty.compareTo(BigDecimal.ZERO) < 0
            && qty.compareTo(BigDecimal.ZERO) > 0)
          throw new IllogicException(messages.getString("MSG_EXT_QTY_IN_SUPPLY_MUST_BE_NO_LESS_THAN_ZERO"));

        // 3. update DMD
        stat.prepare(updateDmdSql);
        stat.setBigDecimal("EXPD_EXT_QTY", qty);
        stat.setBigDecimal("EXT_QTY", qty);
        stat.setBigDecimal("UNIT_ID", ownerId);
        stat.setString("DMD_DOC_TYPE", dmdDocTypeId);
        stat.setString("DMD_DOC_NUM", dmdDocNum);
        stat.setBigDecimal("PROD_ID", prodId);
        // The demand row is updated only after the supply row passed both checks.
        affectedRows = stat.executeUpdate();
        if (affectedRows == 0)
          throw new IllogicException(messages.getString("MSG_UNKNOWN_DMD"));

        // 4. check the DMD memo of expd_ext_qty and ext_qty
        stat.prepare("SELECT EXPD_EXT_QTY, EXT_QTY FROM DMD WHERE UNIT_ID ="
                       + " :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE AND"
                       + " DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_ID = :PROD_ID");
        stat.setBigDecimal("UNIT_ID", ownerId);
        stat.setString("DMD_DOC_TYPE", dmdDocTypeId);
        stat.setString("DMD_DOC_NUM", dmdDocNum);
        stat.setBigDecimal("PROD_ID", prodId);
        ResultSet dmdRset = stat.executeQuery();
        dmdRset.next();

        BigDecimal dmdexpdExtQty = dmdRset.getBigDecimal("EXPD_EXT_QTY");
        BigDecimal dmdextQty = dmdRset.getBigDecimal("EXT_QTY");
        // The demand totals are held to the same two rules and the same message keys as the supply
        // totals.
        if (dmdexpdExtQty.compareTo(BigDecimal.ZERO) < 0
            && dmdextQty.compareTo(BigDecimal.ZERO) > 0)
          throw new IllogicException(messages.getString("MSG_INSUFFECIENT_EXPD_EXT_QTY_IN_SUPPLY"));
        else if (dmdextQty.compareTo(BigDecimal.ZERO) < 0
            && qty.compareTo(BigDecimal.ZERO) > 0)
          throw new IllogicException(messages.getString("MSG_EXT_QTY_IN_SUPPLY_MUST_BE_NO_LESS_THAN_ZERO"));
      }

			stat.close();

			return true;
		} catch (Exception e) {
			// Any failure is reported through errorMsg, and the transaction is marked for
			// rollback.
			ExceptionFormat.format(e, errorMsg);

			TxUnit.setRollback();
      return false;
		}
	}
}
