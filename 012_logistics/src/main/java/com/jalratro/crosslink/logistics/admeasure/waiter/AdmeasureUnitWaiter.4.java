package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Server-side handler for admeasure jobs: validates stock for, confirms, redoes and checks a mixed
 * list of SLO and IBO orders belonging to the session owner.
 */
public class AdmeasureUnitWaiter
    implements AdmeasureUnitHome {
  
  // Resource bundle for localized messages.
  private static final ResourceBundle  messageBundle = ResourceBundle
      .getBundle(AdmeasureUnitWaiter.class.getPackage().getName() + ".Res");

  /**
   * Each row of mixedOrderList is {type, number}, where type is "SLO" or "IBO"; other types are
   * ignored. remainQtyDetail.value must already hold a RecordSet, and it receives the shortage
   * rows. Returns false only when an exception occurs, with the text in errorMsg.
   */
  public boolean validateJob(Object[][] mixedOrderList,
							 String facilityClass,
                             VariantHolder<Boolean> canConfirm,
							 VariantHolder<Boolean> canJustConfirm,
                             VariantHolder<Object> remainQtyDetail,
                             VariantHolder<String> errorMsg) {
    try {
	  // All queries are scoped to the session's OWNER_ID, so orders of other units never match.
	  BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
		  .getTopic("OWNER_ID");
	  RecordSet detailInfo = (RecordSet)remainQtyDetail.value;
	  NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
	  
	  /*
	   * Step 1.
	   * Generate SQL for query.
	   */
	  String sloNums = "";
	  String iboNums = "";
	  // Builds two quoted IN lists, one per order type. For example, SLO numbers A1 and B'2 give
	  // ('A1','B''2').
	  for (int i = 0; i < mixedOrderList.length; i++) {
		if (((String)mixedOrderList[i][0]).equals("SLO")) {
		  sloNums += ((sloNums.length() > 0) ? ",'" : "'");
		  // Single quotes are doubled so that a number containing ' stays one SQL string literal.
		  sloNums += String.valueOf((String)mixedOrderList[i][1]).replace("'", "''") + "'";
		} else if (((String)mixedOrderList[i][0]).equals("IBO")) {
		  iboNums += ((iboNums.length() > 0) ? ",'" : "'");
		  iboNums += String.valueOf((String)mixedOrderList[i][1]).replace("'", "''") + "'";
		}
	  }
	  if (sloNums.length() > 0) {
		sloNums = '(' + sloNums + ") ";
	  }
	  if (iboNums.length() > 0) {
		iboNums = '(' + iboNums + ") ";
	  }
	  
	  String stmtCmd = "";
	  // BULK facilities are checked per product in quantity (PSO_DTL/IBO_DTL against WAREH_STK).
	  // Other facilities are checked per class/color/edition/EGN_STR in boxes (PSO_BXI/IBO_BXI
	  // against WAREH_AST).
	  if (facilityClass.equals(StockForm.BULK)) {
		// When a type has no numbers, its branch uses "1 = 2" so the UNION ALL half returns
		// nothing instead of producing an empty IN (). Demand from both order types is summed per
		// warehouse and item before it is compared with stock. Only shortage rows are returned:
		// available stock (on hand minus committed) is less than the demand, and a missing stock
		// row counts as 0 available. For example, on hand 10, committed 4 and demand 7 gives
		// DIFF_QTY -1, and the row is returned.
		stmtCmd =
			"SELECT A.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, " +
			"F.UNIT_NAME AS WAREH_NAME, A.PROD_ID, " +
			"D.PROD_CODE, E.PROD_CLS_CODE, " +
			"E.PROD_NAME, E.SPEC_GRP_ID, " +
			"D.COLOR_ID, D.EDITION, " +
			"D.SPEC_ID, A.QTY AS TASK_QTY, " +
			"B.STK_ON_HAND, B.QTY_CMTD, " +
			"(B.STK_ON_HAND - B.QTY_CMTD) AS QTY_ACBL, " +
			"B.STK_ON_HAND - B.QTY_CMTD - A.QTY AS DIFF_QTY, " +
			"C.NEG_ATK " +
			"FROM $@ACCESS@(((((($ " +
			"(SELECT A.WAREH_ID, A.PROD_ID, SUM(A.QTY) AS QTY FROM ( " +
			"SELECT B.DELIV_WAREH_ID AS WAREH_ID, C.PROD_ID, C.QTY " +
			"FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
			"INNER JOIN PSO_DTL C ON (B.PSO_NUM = C.PSO_NUM) " +
			"WHERE A.UNIT_ID = " + ownerId + " AND " +
			((sloNums.length() > 0) ? ("A.SLO_NUM IN " + sloNums) : "1 = 2") +
			" AND B.DELIV_WAREH_ID IS NOT NULL " +
			"UNION ALL " +
			"SELECT A.DELIV_WAREH_ID AS WAREH_ID, B.PROD_ID, B.QTY " +
			"FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " +
			"WHERE A.UNIT_ID = " + ownerId + " AND " +
			((iboNums.length() > 0) ? ("A.IBO_NUM IN " + iboNums) : "1 = 2") +
			" AND A.DELIV_WAREH_ID IS NOT NULL " +
			") A " +
			"GROUP BY A.WAREH_ID, A.PROD_ID " +
			") A " +
			"LEFT OUTER JOIN WAREH_STK B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN SYS_UNIT F ON (A.WAREH_ID = F.UNIT_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (C.WAREH_ID = G.UNIT_ID AND C.OWNER_ID = G.OWNER_ID)$@ACCESS@)$ " +
			"WHERE $IIF$(B.PROD_ID IS NULL, 0, B.STK_ON_HAND - B.QTY_CMTD) < A.QTY";
	  } else {
		// Same shape as the bulk query, but grouped by box attributes. SAT_ID is not part of the
		// key, so MAX picks a single value per group.
		stmtCmd =
			"SELECT A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, " +
			"E.UNIT_NAME AS WAREH_NAME, A.PROD_CLS_ID, " +
			"D.PROD_CLS_CODE, D.PROD_NAME, " +
			"D.SPEC_GRP_ID, A.COLOR_ID, " +
			"A.EDITION, A.EGN_STR, " +
			"A.SAT_ID, A.BOX AS TASK_BOX, " +
			"B.STK_ON_HAND, B.QTY_CMTD, " +
			"(B.STK_ON_HAND - B.QTY_CMTD) AS QTY_ACBL, " +
			"B.STK_ON_HAND - B.QTY_CMTD - A.BOX AS DIFF_BOX, " +
			"C.NEG_ATK " +
			"FROM $@ACCESS@((((($ " +
			"(SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MAX(A.SAT_ID) AS SAT_ID, SUM(A.BOX) AS BOX FROM ( " +
			"SELECT B.DELIV_WAREH_ID AS WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.BOX " +
			"FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
			"INNER JOIN PSO_BXI C ON (B.PSO_NUM = C.PSO_NUM) " +
			"WHERE A.UNIT_ID = " + ownerId + " AND " +
			((sloNums.length() > 0) ? ("A.SLO_NUM IN " + sloNums) : "1 = 2") +
			" AND B.DELIV_WAREH_ID IS NOT NULL " +
			"UNION ALL " +
			"SELECT A.DELIV_WAREH_ID AS WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.BOX " +
			"FROM IBO A INNER JOIN IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " +
			"WHERE A.UNIT_ID = " + ownerId + " AND " +
			((iboNums.length() > 0) ? ("A.IBO_NUM IN " + iboNums) : "1 = 2") +
			" AND A.DELIV_WAREH_ID IS NOT NULL " +
			") A " +
			"GROUP BY A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR " +
			") A " +
			"LEFT OUTER JOIN WAREH_AST B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID " +
			"AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)$@ACCESS@)$ " +
			"LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN SYS_UNIT_OWNER F ON (C.WAREH_ID = F.UNIT_ID AND C.OWNER_ID = F.OWNER_ID)$@ACCESS@)$ " +
			"WHERE $IIF$(B.PROD_CLS_ID IS NULL, 0, B.STK_ON_HAND - B.QTY_CMTD) < A.BOX";
	  }

	  /*
	   * Step 2.
	   * Executes the query.
	   */
	  stmt.prepare(stmtCmd);
	  // The shortage rows are appended into the caller's RecordSet.
	  RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailInfo);
	  stmt.close();

	  /*
	   * Step 3.
	   * Validates the query result.
	   */
	  if (detailInfo.recordCount() <= 0) {
		// An empty result means no shortage was found, and canConfirm is then left false.
		canConfirm.value = Boolean.valueOf(false);
	    return true;
	  }
	  canConfirm.value = Boolean.valueOf(true);
	  
	  // canJustConfirm stays true only if every short warehouse has NEG_ATK set, meaning negative
	  // stock is allowed there. The first warehouse without it ends the scan.
	  canJustConfirm.value = Boolean.valueOf(true);
	  int i;
	  for (i = 0; i < detailInfo.recordCount(); i++) {
	    if (!BoolStr.getBoolean(detailInfo.getRecord(i).getField("NEG_ATK").getString())) {
		  canJustConfirm.value = Boolean.valueOf(false);
		  break;
		}
	  }
      return true;
    } catch (Exception E) {
      ExceptionFormat.format(E, errorMsg);
      return false;
    }
  }

  /**
   * Confirms every listed order inside the current transaction. Any failure marks the whole
   * transaction for rollback, so earlier confirmations are undone too.
   */
  public boolean confirmJob(Object[][] mixedOrderList, VariantHolder<String> errorMsg) throws
      RemoteException {
    SysUserPaHome authorizer = null;
    boolean isPassGrantedBefore = false;

    try {
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
		  .getTopic("OWNER_ID");

      /*
       * Step 1.
       * Validates the command execution pass privilege.
       */
      authorizer = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.
          class);
      // Either DOCUMENT_ADMEASURE or PRODUCT_ADMEASURE is enough. If both fail, errorMsg holds the
      // message from the second check.
      if (!authorizer.validate(null, "DOCUMENT_ADMEASURE",
                               Global.UNKNOWN_ID, errorMsg) &&
          !authorizer.validate(null, "PRODUCT_ADMEASURE",
                               Global.UNKNOWN_ID, errorMsg)) {
		throw new Exception((String)errorMsg.value);
	  }

	  /*
	   * Step 2.
	   * Declare some useful variables and open a NamedStatement.
	   */
	  NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
      SalesOrderHome slo = (SalesOrderHome)WaiterFactory.getWaiter(SalesOrderHome.class);
      InternalOrderHome ibo = (InternalOrderHome)WaiterFactory.getWaiter(InternalOrderHome.class);

      // The passkey is granted around the downstream order calls. It is revoked in finally only if
      // it was not already held, so a caller's own grant survives.
      isPassGrantedBefore = authorizer.hasPasskey();
      authorizer.grantPasskey();

      /*
	   * Step 3.
	   * Confirms the orders.
	   */
	  String number;
      String type;
      Object[] orderInfo;
	  // Orders are processed in list order. An order that fails stops the loop, and the later
	  // orders are not touched.
	  for (int i = 0; i < mixedOrderList.length; i++) {
		type = (String)mixedOrderList[i][0];
		number = (String)mixedOrderList[i][1];
		orderInfo = new Object[] {ownerId, number};
		if (type.equals("SLO")) {
		  nstmt.prepare("SELECT COUNT(*) AS CNT " +
            "FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
            "INNER JOIN PSO_DTL C ON (B.PSO_NUM = C.PSO_NUM) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
		  nstmt.setBigDecimal("UNIT_ID", ownerId);
		  nstmt.setString("SLO_NUM", number);
		  ResultSet rs = nstmt.executeQuery();
		  int cnt = 0;
		  if (rs.next()) {
			cnt = rs.getInt("CNT");
		  }
		  rs.close();
		  // An order with no detail lines is skipped quietly in a multi-order job. It is an error
		  // only when it is the sole order in the list.
		  if (cnt == 0) {
		    if (mixedOrderList.length > 1) {
			  continue;
			}
			throw new Exception(MessageFormat.format(
			    messageBundle.getString("MSG_EMPTY_JOB_CAN_NOT_BE_SUBMITTED"),
				new Object[] {number}));
		  }
		  if (!slo.confirm(orderInfo, null, errorMsg)) {
			throw new Exception((String)errorMsg.value);
		  }
		} else if (type.equals("IBO")) {
		  nstmt.prepare(
			  "SELECT COUNT(*) AS CNT " +
			  "FROM IBO_DTL " +
			  "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
		  nstmt.setBigDecimal("UNIT_ID", ownerId);
		  nstmt.setString("IBO_NUM", number);
		  ResultSet rs = nstmt.executeQuery();
		  int cnt = 0;
		  if (rs.next()) {
			cnt = rs.getInt("CNT");
		  }
		  rs.close();
		  if (cnt == 0) {
			if (mixedOrderList.length > 1) {
			  continue;
			}
			throw new Exception(MessageFormat.format(
			    messageBundle.getString("MSG_EMPTY_JOB_CAN_NOT_BE_SUBMITTED"),
				new Object[] {number}));
		  }
		  if (!ibo.confirm(orderInfo, null, errorMsg)) {
			throw new Exception((String)errorMsg.value);
		  }
		}
	  }
	  nstmt.close();
	  return true;
    } catch (Exception E) {
	  ExceptionFormat.format(E, errorMsg);
	  // This rolls back every confirmation already made in this call, not just the failing one.
	  TxUnit.setRollback();
      return false;
    } finally {
      // authorizer is assigned at the first step of the try block.
      if (!isPassGrantedBefore) {
        authorizer.revokePasskey();
      }
    }
  }
  
  /**
   * Redoes each listed order in list order under the same privilege and passkey rules as
   * confirmJob. Any failure rolls back the whole transaction.
   */
  public boolean redoJob(Object[][] mixedOrderList, VariantHolder<String> errorMsg) throws
      RemoteException {
    SysUserPaHome authorizer = null;
    boolean isPassGrantedBefore = false;

    try {
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");

      /*
       * Step 1.
       * Validates the command execution pass privilege.
       */
      authorizer = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.
          class);
      if (!authorizer.validate(null, "DOCUMENT_ADMEASURE",
                               Global.UNKNOWN_ID, errorMsg) &&
          !authorizer.validate(null, "PRODUCT_ADMEASURE",
                               Global.UNKNOWN_ID, errorMsg)) {
		throw new Exception((String)errorMsg.value);
	  }

	  /*
	   * Step 2.
	   * Declare some useful variables and open a NamedStatement.
	   */
	  NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
	  SalesOrderHome slo = (SalesOrderHome)WaiterFactory.getWaiter(SalesOrderHome.class);
	  InternalOrderHome ibo = (InternalOrderHome)WaiterFactory.getWaiter(InternalOrderHome.class);

      isPassGrantedBefore = authorizer.hasPasskey();
      authorizer.grantPasskey();

	  /*
	   * Step 3.
	   * Redoes the orders.
	   */
	  String number;
	  String type;
      Object[] orderInfo;
	  for (int i = 0; i < mixedOrderList.length; i++) {
		type = (String)mixedOrderList[i][0];
		number = (String)mixedOrderList[i][1];
		orderInfo = new Object[] {ownerId, number};
		if (type.equals("SLO")) {
		  if (!slo.redo(orderInfo, null, errorMsg)) {
		    throw new Exception((String)errorMsg.value);
		  }
		} else if (type.equals("IBO")) {
		  if (!ibo.redo(orderInfo, null, errorMsg)) {
			throw new Exception((String)errorMsg.value);
		  }
		}
	  }
	  nstmt.close();
	  return true;
	} catch (Exception E) {
	  ExceptionFormat.format(E, errorMsg);
	  TxUnit.setRollback();
	  return false;
    } finally {
      if (!isPassGrantedBefore) {
        authorizer.revokePasskey();
      }
    }
  }

  /**
   * Checks each listed order. Orders still in progress PG are confirmed first, because check
   * follows confirm.
   */
  public boolean checkJob(Object[][] mixedOrderList, VariantHolder<String> errorMsg) throws
      RemoteException {
    SysUserPaHome authorizer = null;
    boolean isPassGrantedBefore = false;
    
    try {
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");

      /*
       * Step 1.
       * Validates the command execution pass privilege.
       */
      authorizer = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.
          class);
      if (!authorizer.validate(null, "DOCUMENT_ADMEASURE",
                               Global.UNKNOWN_ID, errorMsg) &&
          !authorizer.validate(null, "PRODUCT_ADMEASURE",
                               Global.UNKNOWN_ID, errorMsg)) {
		throw new Exception((String)errorMsg.value);
	  }
	  
      /*
       * Step 2.
       * Declare some useful variables and open a NamedStatement.
       */
      NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
      isPassGrantedBefore = authorizer.hasPasskey();
      authorizer.grantPasskey();

      /*
       * Step 3.
       * Checks the orders.
       */
      String number;
      String type;
      Object[] orderInfo;
	  ResultSet rs;
	  int cnt;
	  for (int i = 0; i < mixedOrderList.length; i++) {
        type = (String) mixedOrderList[i][0];
        number = (String) mixedOrderList[i][1];
        orderInfo = new Object[] {ownerId, number};
        if (type.equals("SLO")) {
		  nstmt.prepare(
			  "SELECT COUNT(*) AS CNT " +
              "FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
              "INNER JOIN PSO_DTL C ON (B.PSO_NUM = C.PSO_NUM) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
		  nstmt.setBigDecimal("UNIT_ID", ownerId);
          nstmt.setString("SLO_NUM", number);
          rs = nstmt.executeQuery();
          cnt = 0;
          if (rs.next()) {
            cnt = rs.getInt("CNT");
          }
          rs.close();
		  // The statement is closed after the count query and re-prepared for the progress query
		  // that follows.
		  nstmt.close();
		  // The same rule as in confirmJob applies: an empty order is skipped in a batch but
		  // rejected when it is alone.
		  if (cnt == 0) {
		    if (mixedOrderList.length > 1) {
			  continue;
			}
            throw new Exception(MessageFormat.format(
                messageBundle.getString("MSG_EMPTY_JOB_CAN_NOT_BE_SUBMITTED"),
                new Object[] {number}));
		  }
		  SalesOrderHome slo = (SalesOrderHome)WaiterFactory.getWaiter(SalesOrderHome.class);

		  // 进度为 PG 的订单先确认，再审核
		  nstmt.prepare(
			  "SELECT B.PROGRESS " +
			  "FROM SLO A " +
			  "INNER JOIN PSO B ON(A.PSO_NUM = B.PSO_NUM) " +
			  "WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
		  nstmt.setBigDecimal("UNIT_ID", ownerId);
		  nstmt.setString("SLO_NUM", number);
		  rs = nstmt.executeQuery();
		  // The count above found detail rows through this same SLO/PSO join, so one progress row
		  // is expected here.
		  rs.next();
		  // A PG order is confirmed before it is checked. Orders at any other progress go straight
		  // to check.
		  if (rs.getString("PROGRESS").equals("PG")) {
			if (!slo.confirm(orderInfo, null, errorMsg)) {
			  throw new Exception((String)errorMsg.value);
			}
		  }
		  rs.close();
		  if (!slo.check(orderInfo, null, errorMsg)) {
			throw new Exception((String)errorMsg.value);
		  }
		} else if (type.equals("IBO")) {
          nstmt.prepare("SELECT COUNT(*) AS CNT FROM IBO_DTL WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
          nstmt.setBigDecimal("UNIT_ID", ownerId);
          nstmt.setString("IBO_NUM", number);
          rs = nstmt.executeQuery();
          cnt = 0;
          if (rs.next()) {
            cnt = rs.getInt("CNT");
          }
          rs.close();
          nstmt.close();
          if (cnt == 0) {
            if (mixedOrderList.length > 1) {
              continue;
            }
            throw new Exception(MessageFormat.format(
                messageBundle.getString("MSG_EMPTY_JOB_CAN_NOT_BE_SUBMITTED"),
                new Object[] {number}));
          }
		  InternalOrderHome ibo = (InternalOrderHome)WaiterFactory.getWaiter(InternalOrderHome.class);
		  nstmt.prepare("SELECT PROGRESS FROM IBO WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
		  nstmt.setBigDecimal("UNIT_ID", ownerId);
		  nstmt.setString("IBO_NUM", number);
		  rs = nstmt.executeQuery();
		  // The IBO_DTL count above implies that the IBO header row exists, so one progress row is
		  // expected here.
		  rs.next();
		  if (rs.getString("PROGRESS").equals("PG")) {
			if (!ibo.confirm(orderInfo, null, errorMsg)) {
			  throw new Exception((String)errorMsg.value);
			}
		  }
		  rs.close();
		  if (!ibo.check(orderInfo, null, errorMsg)) {
			throw new Exception((String) errorMsg.value);
		  }
		}
	  }
	  return true;
	} catch (Exception E) {
	  ExceptionFormat.format(E, errorMsg);
	  // A failed check or confirm rolls back every order already handled in this call.
	  TxUnit.setRollback();
	  return false;
    } finally {
      if (!isPassGrantedBefore) {
        authorizer.revokePasskey();
      }
    }
  }
}
