/*
 * For each record of a record set, moves a box count from a supply line's expected external boxes
 * (EXPD_EXT_BOX) to its external boxes (EXT_BOX) in SUP_BXI, then does the same for a demand line
 * in DMD_BXI. Each update is read back and checked at once. The permission check, the four
 * statements per record and the checks share one NamedStatement and the caller's transaction
 * connection. The first exception on any record ends the loop, is written into errorMsg, marks the
 * transaction for rollback, and makes the call return false.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

import com.jalratro.crosslink.sdbalance.balance.homeintf.SdCooperatingBxiHome;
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

public class SdCooperatingBxiWaiter implements SdCooperatingBxiHome {
  /**
   * Loaded from the bundle named after this class's package plus ".Res"; every error text thrown
   * below comes from it by key.
   */
  private static final ResourceBundle messages = 
      ResourceBundle.getBundle(SdCooperatingBxiWaiter.class.getPackage()
          .getName() + ".Res");
  
  /**
   * Subtracts the same bound amount from EXPD_EXT_BOX that it adds to EXT_BOX, so their sum does
   * not change: with a box of 5, expected 8 and external 1 become 3 and 6. The line is matched on
   * unit, supply document, product class, colour, edition and EGN_STR.
   */
  private static final String updateSupBxiSql = "UPDATE " + "SUP_BXI"
    + " SET EXPD_EXT_BOX = EXPD_EXT_BOX - :EXPD_EXT_BOX, EXT_BOX = EXT_BOX"
    + " + :EXT_BOX WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE"
    + " AND SUP_DOC_NUM = :SUP_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND"
    + " COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR";
  /**
   * Same transfer as the supply statement, but on the demand line named by the demand document
   * type and number with the same item key.
   */
  private static final String updateDmdBxiSql = "UPDATE " + "DMD_BXI"
    + " SET EXPD_EXT_BOX = EXPD_EXT_BOX - :EXPD_EXT_BOX, EXT_BOX = EXT_BOX"
    + " + :EXT_BOX WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE"
    + " AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND"
    + " COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR";

  public boolean cooperate(Object objMLinkChannels, VariantHolder<String> errorMsg) throws RemoteException {
		try {

			// check enabled
			AttributeJudger.checkEnabled("SD-BALANCE");

      // A non-RecordSet argument fails this cast; the exception is caught below and the call
      // returns false.
      RecordSet recordSet = (RecordSet) objMLinkChannels;
      NamedStatement stat = new NamedStatement(TxUnit.getConnection());

      // The session's OWNER_ID is bound as UNIT_ID in every statement, so only that unit's rows
      // are changed or read.
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Checks the current user against the "SD_MATCH_BXI" code for this unit; on refusal
			// the message left in errorMsg is rethrown so it goes through the same catch path as
			// other failures.
			boolean flag = userPaHome.validate(null, "SD_MATCH_BXI", ownerId, errorMsg);
			if (!flag) {
				throw new Exception(errorMsg.value);
			}
      
      String supDocTypeId = "";
      String supDocNum = "";
      String dmdDocTypeId = "";
      String dmdDocNum = "";
      BigDecimal prodClassId = null;
      BigDecimal colorId = null;
      String edition = "";
      String egnStr = "";
      BigDecimal box =  null;

      // An empty record set runs no statements, and the call returns true once the permission
      // check passes.
      for (int i = 0; i < recordSet.recordCount(); i++) {
        Record record = recordSet.getRecord(i);
        supDocTypeId = record.getField("SUP_DOC_TYPE").getString();
        supDocNum = record.getField("SUP_DOC_NUM").getString();
        dmdDocTypeId = record.getField("DMD_DOC_TYPE").getString();
        dmdDocNum = record.getField("DMD_DOC_NUM").getString();
        prodClassId = record.getField("PROD_CLS_ID").getNumber();
        colorId = record.getField("COLOR_ID").getNumber();
        edition = record.getField("EDITION").getString();
        egnStr = record.getField("EGN_STR").getString();
        box = record.getField("BOX").getNumber();

        // 1. update SUP
        stat.prepare(updateSupBxiSql);
        // Both parameters get the same box value, which is what keeps the transfer balanced.
        stat.setBigDecimal("EXPD_EXT_BOX", box);
        stat.setBigDecimal("EXT_BOX", box);
        stat.setBigDecimal("UNIT_ID", ownerId);
        stat.setString("SUP_DOC_TYPE", supDocTypeId);
        stat.setString("SUP_DOC_NUM", supDocNum);
        stat.setBigDecimal("COLOR_ID", colorId);
        stat.setString("EDITION", edition);
        stat.setString("EGN_STR", egnStr);
        stat.setBigDecimal("PROD_CLS_ID", prodClassId);
        // Zero rows means no supply line matches the full key, so the record is rejected before
        // the demand side is touched.
        int affectedRows = stat.executeUpdate();
        if (affectedRows == 0)
          throw new IllogicException(messages.getString("MSG_UNKNOWN_SUPPLY"));

        // 2. check the SUP memo of expd_ext_box and ext_box
        stat.prepare("SELECT EXPD_EXT_BOX, EXT_BOX FROM SUP_BXI "
          + "WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE"
          + " AND SUP_DOC_NUM = :SUP_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID"
          + " AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR"
          + " = :EGN_STR");
        stat.setBigDecimal("UNIT_ID", ownerId);
        stat.setString("SUP_DOC_TYPE", supDocTypeId);
        stat.setString("SUP_DOC_NUM", supDocNum);
        stat.setBigDecimal("COLOR_ID", colorId);
        stat.setString("EDITION", edition);
        stat.setString("EGN_STR", egnStr);
        stat.setBigDecimal("PROD_CLS_ID", prodClassId);
        ResultSet supBxiRset = stat.executeQuery();
        // The result of next() is not checked; the update above has just matched this key, so a
        // row is expected here.
        supBxiRset.next();

        BigDecimal supExpdExtBox = supBxiRset.getBigDecimal("EXPD_EXT_BOX");
        BigDecimal supExtBox = supBxiRset.getBigDecimal("EXT_BOX");
        // Rejects a transfer that leaves expected boxes negative while external boxes are
        // positive: box 5 on expected 3 and external 0 gives -2 and 5, which throws.
        if (supExpdExtBox.compareTo(BigDecimal.ZERO) < 0
            && supExtBox.compareTo(BigDecimal.ZERO) > 0)
          throw new IllogicException(messages.getString("MSG_INSUFFECIENT_EXPD_EXT_BOX_IN_SUPPLY"));
        else if (supExtBox.compareTo(BigDecimal.ZERO) < 0
            && box.compareTo(BigDecimal.ZERO) > 0)
          throw new IllogicException(messages.getString("MSG_EXT_BOX_IN_SUPPLY_MUST_BE_NO_LESS_THAN_ZERO"));

        // 3. update DMD
        stat.prepare(updateDmdBxiSql);
        stat.setBigDecimal("EXPD_EXT_BOX", box);
        stat.setBigDecimal("EXT_BOX", box);
        stat.setBigDecimal("UNIT_ID", ownerId);
        stat.setString("DMD_DOC_TYPE", dmdDocTypeId);
        stat.setString("DMD_DOC_NUM", dmdDocNum);
        stat.setBigDecimal("COLOR_ID", colorId);
        stat.setString("EDITION", edition);
        stat.setString("EGN_STR", egnStr);
        stat.setBigDecimal("PROD_CLS_ID", prodClassId);
        // Runs only after the supply side passed its checks; zero rows here throws the
        // unknown-demand message.
        affectedRows = stat.executeUpdate();
        if (affectedRows == 0)
          throw new IllogicException(messages.getString("MSG_UNKNOWN_DMD"));

        // 4. check the DMD memo of expd_ext_box and ext_box
        stat.prepare("SELECT EXPD_EXT_BOX, EXT_BOX FROM DMD_BXI "
          + "WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE"
          + " AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID"
          + " AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR"
          + " = :EGN_STR");
        stat.setBigDecimal("UNIT_ID", ownerId);
        stat.setString("DMD_DOC_TYPE", dmdDocTypeId);
        stat.setString("DMD_DOC_NUM", dmdDocNum);
        stat.setBigDecimal("COLOR_ID", colorId);
        stat.setString("EDITION", edition);
        stat.setString("EGN_STR", egnStr);
        stat.setBigDecimal("PROD_CLS_ID", prodClassId);
        ResultSet dmdBxiRset = stat.executeQuery();
        dmdBxiRset.next();

        BigDecimal dmdExpdExtBox = dmdBxiRset.getBigDecimal("EXPD_EXT_BOX");
        BigDecimal dmdExtBox = dmdBxiRset.getBigDecimal("EXT_BOX");
        // The demand totals are held to the same two rules as the supply totals and use the same
        // message keys.
        if (dmdExpdExtBox.compareTo(BigDecimal.ZERO) < 0
            && dmdExtBox.compareTo(BigDecimal.ZERO) > 0)
          throw new IllogicException(messages.getString("MSG_INSUFFECIENT_EXPD_EXT_BOX_IN_SUPPLY"));
        else if (dmdExtBox.compareTo(BigDecimal.ZERO) < 0
            && box.compareTo(BigDecimal.ZERO) > 0)
          throw new IllogicException(messages.getString("MSG_EXT_BOX_IN_SUPPLY_MUST_BE_NO_LESS_THAN_ZERO"));
      }

			// The statement is closed only on this success path.
			stat.close();

			return true;
		} catch (Exception e) {
			// The exception text is written into errorMsg for the caller, and the transaction is
			// marked for rollback.
			ExceptionFormat.format(e, errorMsg);

			TxUnit.setRollback();
      return false;
		}
	}
}
