package com.jalratro.crosslink.retail.repair.waiter;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class RepairOrderWaiter implements RepairOrderHome {
  private static final ResourceBundle bundle = ResourceBundle.getBundle(
      RepairOrderWaiter.class.getPackage().getName() + ".Res"); // $NON-NLS-1$

  public boolean settle(Object in, Object ambience, VariantHolder<Object> out, VariantHolder<String> xc) throws RemoteException {
    try {
      String rpo_num = (String) in;

      // Get global SysUserPaHome waiter
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

      // Validate if user has privilege to settle a repair order
      BigDecimal unit_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); // $NON-NLS-1$

      if (!sysUserPaHome.validate(null, "REPAIR_ORDER_SETTLE", unit_id, xc)) { // $NON-NLS-1$
        throw new Exception((String) xc.value);
      }

      SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
          .getWaiter(SysParameterHome.class);

      String param = sysParameterHome.getValue("REPAIR_STOCK_MANAGEMENT"); // $NON-NLS-1$
      boolean repair_stock_management = BoolStr.getBoolean(param);

      param = sysParameterHome.getValue("REPAIR_AUTO_RETURN_WHEN_SETTLED"); // $NON-NLS-1$
      boolean repair_auto_return_when_settled = BoolStr.getBoolean(param);

      param = sysParameterHome.getValue("CUSTOMER_BRAND_CONTROL"); // $NON-NLS-1$
      boolean customer_brand_control = BoolStr.getBoolean(param);

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Change RPO's progress into 'ST' when it is neither suspended nor cancelled
      // and its progress is the final one for its judge result.
      stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS WHERE RPO_NUM = "
                   + ":RPO_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED "
                   + "AND ((JDG_RSLT=:JDG_RSLT_1 AND PROGRESS = :PROGRESS_1 ) OR (JDG_RSLT=:JDG_RSLT_2 "
                   + "AND PROGRESS = :PROGRESS_2 ) OR (JDG_RSLT=:JDG_RSLT_3 AND PROGRESS = :PROGRESS_3) "
                   + "OR (JDG_RSLT=:JDG_RSLT_4 AND PROGRESS = :PROGRESS_4 ))"); // $NON-NLS-1$
      stmt.setString("RPO_NUM", rpo_num); // $NON-NLS-1$
      stmt.setString("SUSPENDED", "F"); // $NON-NLS-1$
      stmt.setString("CANCELLED", "F"); // $NON-NLS-1$
      stmt.setString("NEW_PROGRESS", "ST"); // $NON-NLS-1$
      stmt.setString("JDG_RSLT_1", "P"); // $NON-NLS-1$
      stmt.setString("PROGRESS_1", "RP"); // $NON-NLS-1$
      stmt.setString("JDG_RSLT_2", "R"); // $NON-NLS-1$
      stmt.setString("PROGRESS_2", "RL"); // $NON-NLS-1$
      stmt.setString("JDG_RSLT_3", "L"); // $NON-NLS-1$
      stmt.setString("PROGRESS_3", "RI"); // $NON-NLS-1$
      stmt.setString("JDG_RSLT_4", "J"); // $NON-NLS-1$
      stmt.setString("PROGRESS_4", "JD"); // $NON-NLS-1$

      // The UPDATE doubles as the state check: zero rows means the order is unknown, suspended,
      // cancelled, or not at the final progress for its judge result (P→RP, R→RL, L→RI, J→JD), so
      // nothing else runs.
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SETTLED"),
            DataModel.getDefault().getCaption("RPO"), rpo_num));
      }

      stmt.prepare("SELECT A.REP_PROD_ID, A.JDG_RSLT, A.RPL_PROD_ID, A.PAID_IN_ADV, A.REP_FEE, "
                   + "A.VAL_DIFF, A.STL_VAL, A.REP_KIND, A.OPR_ID, A.LAST_STEP_NUM, A.REG_WAREH_ID, "
                   + "A.REMARKS, B.OP_WAREH_ID, B.RPO_OP, B.IS_REV, A.UNIT_ID, B.OP_UNIT_ID "
                   + "FROM RPO A LEFT OUTER JOIN RPO_OP B ON (A.RPO_NUM = B.RPO_NUM AND A.LAST_STEP_NUM = B.STEP_NUM)"
                   + "WHERE A.RPO_NUM=:RPO_NUM"); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$
      stmt.setString("RPO_NUM", rpo_num); // $NON-NLS-1$
      ResultSet            rs                = stmt.executeQuery();

      // The row is assumed to exist because the previous UPDATE matched it; the outer join leaves
      // the RPO_OP columns null when no step matches LAST_STEP_NUM.
      rs.next();

      BigDecimal rep_prod_id      = rs.getBigDecimal("REP_PROD_ID"); // $NON-NLS-1$
      String   jdg_rslt         = rs.getString("JDG_RSLT"); // $NON-NLS-1$
      BigDecimal       stl_val            = rs.getBigDecimal("STL_VAL"); // $NON-NLS-1$
      String   rep_kind         = rs.getString("REP_KIND"); // $NON-NLS-1$
      BigDecimal       rpr_id             = rs.getBigDecimal("OPR_ID"); // $NON-NLS-1$
      BigDecimal       last_step_num      = rs.getBigDecimal("LAST_STEP_NUM"); // $NON-NLS-1$
      BigDecimal       op_wareh_id        = rs.getBigDecimal("OP_WAREH_ID"); // $NON-NLS-1$
      String   rpo_op            = rs.getString("RPO_OP"); // $NON-NLS-1$
      String   is_rev            = rs.getString("IS_REV"); // $NON-NLS-1$
      BigDecimal       unit_id_            = rs.getBigDecimal("UNIT_ID"); // $NON-NLS-1$
      BigDecimal       op_unit_id          = rs.getBigDecimal("OP_UNIT_ID"); // $NON-NLS-1$

      rs.close();

      // WAREH_ID comes from the caller's ambience map, not the session; it must be present, since
      // compareTo below dereferences it and op_wareh_id.
      BigDecimal warehId = (BigDecimal) ((HashMap) ambience).get("WAREH_ID"); // $NON-NLS-1$

      // Settle only where the last operation took place in this warehouse, was not an
      // unreversed transfer out, and, for internal repairs, was done by the owning unit.
      if(((op_wareh_id.compareTo(warehId)==0) && (!rpo_op.equals("TO") || BoolStr.getBoolean(is_rev))) && (!rep_kind.equals("I") || unit_id_.compareTo(op_unit_id)==0)){ // $NON-NLS-1$
          // Progress jumps to RT here unless stock-managed customer repairs still have to go
          // through a return; those with JDG_RSLT other than R stay at ST and may be returned
          // automatically further down.
          if( !repair_stock_management || !rep_kind.equals("C") || jdg_rslt.equals("R")) {  // $NON-NLS-1$
          stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS WHERE RPO_NUM = "+":RPO_NUM"); // $NON-NLS-1$ $NON-NLS-2$
          stmt.setString("RPO_NUM", rpo_num); // $NON-NLS-1$
          stmt.setString("NEW_PROGRESS", "RT"); // $NON-NLS-1$
          stmt.executeUpdate();
          }

          //Settle to customer with the payment rowset RPO_SPY
          RecordSet rpo_spy   = (RecordSet) ((HashMap) ambience).get("RPO_SPY"); // $NON-NLS-1$
          String  rtn_mode    = (String)    ((HashMap) ambience).get("RTN_MODE"); // $NON-NLS-1$
          String  rtn_trk_num = (String)    ((HashMap) ambience).get("RTN_TRK_NUM"); // $NON-NLS-1$

          //Insert into rpo_spy, use loop to set param & execute for every row in rpo_spy
          BigDecimal pay_total = BigDecimal.ZERO;

          stmt.prepare("INSERT INTO RPO_SPY(RPO_NUM,LINE_NUM,PAY_MODE_ID,CURR_ID,CARD_NUM,ORG_PAY_VAL," // $NON-NLS-1$
                       + "EXCH_RATE,PAY_VAL, REF_NUM,SWF_NUM,CARD_VALD) VALUES (:RPO_NUM,:LINE_NUM,:PAY_MODE_ID,:CURR_ID,"
                       + ":CARD_NUM,:ORG_PAY_VAL,:EXCH_RATE,:PAY_VAL,:REF_NUM,:SWF_NUM,:CARD_VALD)"); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$ $NON-NLS-8$ $NON-NLS-9$ $NON-NLS-10$ $NON-NLS-11$ $NON-NLS-12$ $NON-NLS-13$ $NON-NLS-14$

          // LINE_NUM is renumbered 1..n from the record order, ignoring any line numbers the
          // caller supplied; an empty payment set inserts nothing and leaves pay_total at zero.
          for (int i = 0; i < rpo_spy.recordCount(); i++) {
            stmt.setString     ("RPO_NUM",    rpo_num);                                             // $NON-NLS-1$
            stmt.setBigDecimal ("LINE_NUM",   new BigDecimal(i+1));                                   // $NON-NLS-1$
            stmt.setBigDecimal ("PAY_MODE_ID",rpo_spy.getRecord(i).getField("PAY_MODE_ID").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
            stmt.setBigDecimal ("CURR_ID",    rpo_spy.getRecord(i).getField("CURR_ID").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
            stmt.setString     ("CARD_NUM",   rpo_spy.getRecord(i).getField("CARD_NUM").getString()); // $NON-NLS-1$ $NON-NLS-2$
            stmt.setBigDecimal ("ORG_PAY_VAL",rpo_spy.getRecord(i).getField("ORG_PAY_VAL").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
            stmt.setBigDecimal ("EXCH_RATE",  rpo_spy.getRecord(i).getField("EXCH_RATE").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
            stmt.setBigDecimal ("PAY_VAL",    rpo_spy.getRecord(i).getField("PAY_VAL").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
            stmt.setString     ("REF_NUM",    (rpo_spy.getRecord(i).getField("REF_NUM"))     != null ?rpo_spy.getRecord(i).getField("REF_NUM").getString() : null); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$
            stmt.setString     ("SWF_NUM",    (rpo_spy.getRecord(i).getField("SWF_NUM"))     != null ?rpo_spy.getRecord(i).getField("SWF_NUM").getString() : null ); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$
            stmt.setString     ("CARD_VALD",  (rpo_spy.getRecord(i).getField("CARD_VALD"))   != null ?rpo_spy.getRecord(i).getField("CARD_VALD").getString(): null); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$

            stmt.executeUpdate();

            // PAY_VAL is summed after the insert, so a null value fails the add here and the whole
            // settlement rolls back through the catch block.
            pay_total = pay_total.add(rpo_spy.getRecord(i).getField("PAY_VAL").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
          }

          // judge stl_val=rpo_spy settle value
          if (pay_total.compareTo(stl_val == null ? BigDecimal.ZERO : stl_val) != 0) {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"), //$NON-NLS-1$
                DataModel.getDefault().getCaption("CRA.STL_VAL"), DataModel.getDefault().getCaption("CRA_SPY"))); //$NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
          }

          //如果启用品牌控制
          String brand_id = null;
          // The brand id is captured outside this block so it can be passed into the payment
          // booking; it stays null when brand control is off.
          if (customer_brand_control) {
            // Get the brand id of the repair order's product
            stmt.prepare("SELECT C.BRAND_ID FROM "
                         + "(RPO A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                         + "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.RPO_NUM = :RPO_NUM");
            stmt.setString("RPO_NUM", rpo_num);
            rs = stmt.executeQuery();
            rs.next();
            brand_id = rs.getString("BRAND_ID");
            rs.close();

            //Get the point pay mode id
            BigDecimal point_pay_mode_id   = Global.UNKNOWN_ID;
            String  point_pay_mode_code = sysParameterHome.getValue("POINT_PAY_MODE_CODE");

            // With no POINT_PAY_MODE_CODE configured the check below runs against
            // Global.UNKNOWN_ID, which the shown code never assigns to a payment line.
            if (point_pay_mode_code.length()>0) {
              //Get global PaymentModeHome waiter
              PaymentModeHome pmh = (PaymentModeHome) WaiterFactory.getWaiter(PaymentModeHome.class);
              VariantHolder tmp = new VariantHolder();
              RecordSet[] pmSets = new RecordSet[2];
              pmSets[0] = new RecordSet();
              tmp.value = pmSets;
              // pmh.get fills pmSets[0]; the first record is read without checking that any was
              // returned.
              if (!pmh.get(point_pay_mode_code, tmp, xc)) {
                throw new Exception((String) xc.value);
              }
              point_pay_mode_id = ((RecordSet[]) tmp.value)[0].getRecord(0).
                                  getField("PAY_MODE_ID").getNumber();
            }

            //Reject point encashments whose SWF_NUM is not the product's brand
            stmt.prepare("SELECT COUNT(*) AS CNT FROM RPO_SPY A "
                         + "WHERE A.RPO_NUM = :RPO_NUM AND A.PAY_MODE_ID = :PAY_MODE_ID "
                         + "AND (A.SWF_NUM IS NULL OR A.SWF_NUM <> :BRAND_ID)");
            stmt.setString("RPO_NUM", rpo_num);
            stmt.setBigDecimal("PAY_MODE_ID", point_pay_mode_id);
            stmt.setString("BRAND_ID", brand_id);

            rs = stmt.executeQuery();
            if (rs.next() && rs.getInt("CNT") > 0) {
              throw new Exception(bundle.getString("MSG_ILLEGAL_POINT_ENCASHMENT"));
            }
            rs.close();
          }

          //GET STL_TIME and STL_FSCL_DATE
          SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.
              getWaiter(SysInformationHome.class);
          // One timestamp is reused for STL_TIME, the fiscal date and OP_TIME so all settlement
          // records agree.
          Date now = sysInformationHome.now();
          Date stl_fscl_date = DateUtilities.getDateSection(now);

          //update rpo
          stmt.prepare("UPDATE RPO SET STL_FSCL_UNIT_ID = :STL_FSCL_UNIT_ID, "
                       + "RTN_MODE=:RTN_MODE, RTN_TRK_NUM=:RTN_TRK_NUM, STL_WAREH_ID =:STL_WAREH_ID,"
                       + "STLR_ID =:STLR_ID, STL_TIME=:STL_TIME, STL_FSCL_DATE=:STL_FSCL_DATE "
                       + "WHERE RPO_NUM = :RPO_NUM"); // $NON-NLS-1$

          WarehouseHome warehouseHome = (WarehouseHome) WaiterFactory.getWaiter(WarehouseHome.class);
          VariantHolder tmp           = new VariantHolder();
          BigDecimal fscalUnitId = null;

          tmp.value = new RecordSet();

          if (!warehouseHome.get(warehId, tmp, xc)) {
            throw new Exception((String) xc.value);
          }

          // A null FSCL_UNIT_ID on the warehouse leaves STL_FSCL_UNIT_ID null rather than failing.
          if (!((RecordSet) tmp.value).getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
            fscalUnitId = ((RecordSet) tmp.value).getRecord(0).getField(
                "FSCL_UNIT_ID").getNumber();
          }

          stmt.setString("RPO_NUM", rpo_num); // $NON-NLS-1$
          stmt.setBigDecimal("STL_FSCL_UNIT_ID",fscalUnitId); // $NON-NLS-1$ $NON-NLS-2$
          stmt.setString("RTN_MODE", rtn_mode); // $NON-NLS-1$
          stmt.setString("RTN_TRK_NUM", rtn_trk_num); // $NON-NLS-1$
          stmt.setBigDecimal("STL_WAREH_ID", warehId); // $NON-NLS-1$
          stmt.setBigDecimal("STLR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID")); // $NON-NLS-1$ // $NON-NLS-2$
          stmt.setTimestamp("STL_TIME", new Timestamp(now.getTime())); // $NON-NLS-1$
          stmt.setDate("STL_FSCL_DATE", new java.sql.Date(stl_fscl_date.getTime())); // $NON-NLS-1$

          stmt.executeUpdate();

          // book the settled payments of customer repairs
          if (rep_kind.equals("C")) { // $NON-NLS-1$
            // Only customer repairs (REP_KIND C) book payments; the fiscal date and brand id
            // computed above feed the booking.
            bookRepairOrderPayments(rpo_num, unit_id, fscalUnitId, stl_fscl_date, brand_id, rpr_id, null, "RPO_SPY", false); // $NON-NLS-1$
          }

          // Add a new RPO_OP record for settlement
          stmt.prepare("INSERT INTO RPO_OP (RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, "
                       + "RPO_OP, IS_REV, CPD_UNIT_ID,CPD_WAREH_ID, PROD_ID, REL_DOC_TYPE, "
                       + "REL_DOC_UNIT_ID, REL_DOC_NUM, OPR_ID, OP_TIME, REMARKS )"
                       + "VALUES (:RPO_NUM,:STEP_NUM,:OP_UNIT_ID,:OP_WAREH_ID,:RPO_OP,:IS_REV,"
                       + ":CPD_UNIT_ID,:CPD_WAREH_ID,:PROD_ID,:REL_DOC_TYPE,:REL_DOC_UNIT_ID,"
                       + ":REL_DOC_NUM,:OPR_ID,:OP_TIME,:REMARKS) "); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$ $NON-NLS-8$ $NON-NLS-9$ $NON-NLS-10$ $NON-NLS-11$ $NON-NLS-12$ $NON-NLS-13$ $NON-NLS-14$ $NON-NLS-15$ $NON-NLS-16$ $NON-NLS-17$ $NON-NLS-18$

          stmt.setString     ("RPO_NUM", rpo_num); // $NON-NLS-1$
          // The new step is LAST_STEP_NUM + 1, e.g. 4 → 5; LAST_STEP_NUM is updated to the same
          // value just after, keeping the RPO row pointing at this ST step.
          stmt.setBigDecimal ("STEP_NUM", last_step_num.add(BigDecimal.ONE)); // $NON-NLS-1$
          stmt.setBigDecimal ("OP_UNIT_ID", unit_id); // $NON-NLS-1$
          stmt.setBigDecimal ("OP_WAREH_ID", warehId); // $NON-NLS-1$
          stmt.setString     ("RPO_OP", "ST"); // $NON-NLS-1$
          stmt.setString     ("IS_REV", "F"); // $NON-NLS-1$
          stmt.setBigDecimal ("CPD_UNIT_ID", null); // $NON-NLS-1$
          stmt.setBigDecimal ("CPD_WAREH_ID", null); // $NON-NLS-1$
          stmt.setBigDecimal ("PROD_ID", rep_prod_id); // $NON-NLS-1$
          stmt.setString     ("REL_DOC_TYPE", null); // $NON-NLS-1$
          stmt.setBigDecimal ("REL_DOC_UNIT_ID", null); // $NON-NLS-1$
          stmt.setString     ("REL_DOC_NUM", null); // $NON-NLS-1$
          stmt.setBigDecimal ("OPR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID")); // $NON-NLS-1$ // $NON-NLS-2$
          stmt.setTimestamp  ("OP_TIME", new Timestamp(now.getTime())); // $NON-NLS-1$
          stmt.setString     ("REMARKS", null); // $NON-NLS-1$

          stmt.executeUpdate();

          // update LAST_STEP_NUM
          stmt.prepare("UPDATE RPO SET LAST_STEP_NUM =:LAST_STEP_NUM"+" WHERE RPO_NUM = :RPO_NUM"); // $NON-NLS-1$ $NON-NLS-2$
          stmt.setString("RPO_NUM", rpo_num); // $NON-NLS-1$
          stmt.setBigDecimal("LAST_STEP_NUM", last_step_num.add(BigDecimal.ONE)); // $NON-NLS-1$

          stmt.executeUpdate();

          // This is the complement of the RT update above for stock-managed customer repairs,
          // limited to when auto return is enabled.
          if (repair_stock_management && rep_kind.equals("C") && !jdg_rslt.equals("R") && repair_auto_return_when_settled) { // $NON-NLS-1$
            // Return customer repair products automatically when repair stock management
            // and auto return on settlement are enabled, REP_KIND='C' and JDG_RSLT<>'R'
            RepairOrderHome rpoHome = (RepairOrderHome) WaiterFactory.getWaiter(RepairOrderHome.class);
            HashMap        ambience2 = new HashMap();

            ambience2.put("WAREH_ID", warehId);
            ambience2.put("REP_OP", "RT");
            ambience2.put("IS_REV", "F");

            // The return reuses the same warehouse and runs as another process call, so it sees
            // the ST step just written; a failure rethrows and rolls back the whole settlement.
            if (!rpoHome.process(new String[] { (String) in },
                                                       ambience2, xc)) {
              throw new RemoteException((String) xc.value);
            }
          }

          // compute the take-home value of the payments in RPO_SPY
          DocumentCalculator.paymentTakeHome(TxUnit.getConnection(), warehId, "RPO", "RPO_SPY",
                                             new String[] {
                                             "RPO_NUM"}, new Object[] {rpo_num},
                                             "SP_TH_VAL" // $NON-NLS-1$
              );

          // run the wedges registered for settlement
          WedgeManager.run(RepairOrderWaiter.class.getName() + ".settle", in); // $NON-NLS-1$

          // write audit
          Object[] trigObj = {rpo_num};
          SysAuditHome sysAuditHome = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);

          sysAuditHome.audit(null, "REPAIR_ORDER_SETTLE", trigObj); // $NON-NLS-1$

          // When out is null the caller needs no data back; otherwise the settled order is
          // reloaded so the result reflects every update made above.
          return (out == null ? true : ((RepairOrderHome) WaiterFactory.getWaiter(RepairOrderHome.class)).get(in, out, xc));
      } else {
     // Reached when the last step was in another warehouse, an unreversed TO transfer, or, for
     // internal repairs, done by a unit other than the owner; the earlier progress change to ST is
     // undone by the rollback.
     throw new Exception(MessageFormat.format(DataModel.getDefault().
         getSentence("MSG_DOC_CAN_NOT_BE_SETTLED"), DataModel.getDefault().getCaption("RPO"), rpo_num));
      }
    } catch (Exception ex) {
      // Every failure, including privilege and validation errors, is reported through xc and marks
      // the transaction for rollback instead of propagating.
      ExceptionFormat.format(ex, xc);
      TxUnit.setRollback();
      return false;
    }
  }
}
