/*
 * Lists customer orders and delivery orders, computes how much of each delivered product can still
 * be returned, and creates customer return orders from delivery-order lines. The two returnable
 * queries share one SQL text that nets delivered amounts against returned and in-flight return
 * amounts, filtered either by customer order or by a single delivery order. generate and
 * submitByCdo both get an empty three-set structure (header, detail, extra) from
 * CustomerReturnOrderHome, fill it, convert it to delta record sets and call add followed by
 * confirm and possibly check. Both grant a passkey for the work and revoke it in a finally block
 * only when the caller did not already hold one. Most methods report failures by writing aMessage
 * and returning false; the two listBy methods throw RemoteException instead.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderReturnHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerReturnOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no fields: every method fetches its collaborating homes from WaiterFactory on each call,
 * and all SQL runs on the TxUnit connection.
 */
public class CustomerOrderReturnWaiter implements CustomerOrderReturnHome {
	/**
	 * Delegates to CustomerOrderHome.list with the "CUO" entry of the clue map, so aClue must be a
	 * HashMap or the cast fails and is reported as a RemoteException.
	 */
	public boolean listByClue(Object aClue, VariantHolder<Object> aDataSet, VariantHolder<String> aMessage)
			throws RemoteException {
		try {
			HashMap clue = (HashMap) aClue;
			if (!WaiterFactory.getWaiter(CustomerOrderHome.class)
					.list(clue.get("CUO"), aDataSet, aMessage)) {
				throw new RemoteException(aMessage.value);
			}

			return true;
		} catch (Exception e) {
			// The RemoteException thrown for a false list result is also caught here and rewrapped
			// through ExceptionFormat.format, so callers always receive the formatted form.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * 查询客户销售订单中可退货的产品
	 * 
	 * @param aCuoNum
	 * @param aClue
	 * @param aDataSet
	 * @param aMessage
	 */
	public boolean listReturnable(String aCuoNum, Object aClue, VariantHolder<Object> aDataSet,
			VariantHolder<String> aMessage) {
		// Fills the caller's RecordSet with one row per delivery-order detail line of the customer
		// order aCuoNum, each row carrying delivered, returned, in-flight and still-returnable
		// quantities and values.
		try {
			AttributeJudger.checkEnabled("RETAIL.ORDER");
			NamedStatement lStatement = new NamedStatement(TxUnit.getConnection());
			// aDataSet.value must already hold a RecordSet. This method loads rows into that set
			// and does not create a new one.
			RecordSet lRecordSet = (RecordSet) aDataSet.value;
			SysUserPaHome lSysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Checks the CUSTOMER_ORDER_RETURN permission against Global.UNKNOWN_ID, whereas
			// generate checks it against the session's OWNER_ID. A false result becomes an
			// exception so the catch block reports aMessage.
			if (!lSysUserPaHome.validate(null, "CUSTOMER_ORDER_RETURN", Global.UNKNOWN_ID, aMessage))
				throw new Exception(aMessage.value);
			// Maps the field names used in aClue to qualified columns of the joined tables, so
			// composeSql can turn clue filters into conditions on the right aliases.
			HashMap lFieldMap = new HashMap();
			lFieldMap.put("CDO_NUM", "B.CDO_NUM");
			lFieldMap.put("CUO_NUM", "B.CUO_NUM");
			lFieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
			lFieldMap.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
			lFieldMap.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
			lFieldMap.put("DELIV_UNIT_ID", "B.DELIV_UNIT_ID");
			lFieldMap.put("DELIV_FSCL_UNIT_ID", "B.DELIV_FSCL_UNIT_ID");
			lFieldMap.put("PROD_ID", "A.PROD_ID");
			lFieldMap.put("PROD_CODE", "P.PROD_CODE");
			lFieldMap.put("PROD_CLS_CODE", "PC.PROD_CLS_CODE");
			lFieldMap.put("PROD_NAME", "PC.PROD_NAME");
			String lFilter = "";
			// RTV_QTY is delivered minus already returned minus in-flight (F) quantity, with each
			// NULL counted as 0 through $IIF$. For example, DELIV_QTY 10, RTN_QTY 3 and an
			// F.RTG_QTY of 2 give RTV_QTY 5. F sums CRO_DTL lines of uncancelled return orders
			// whose PROGRESS is PG, CN or CK, or SB with differing receive and register
			// warehouses, per product and delivery order. The outer joins keep lines that have no
			// warehouse data or no pending returns.
			final String lSql = "SELECT B.CDO_NUM, B.CUO_NUM, B.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, B.DELIV_WAY, B.DELIV_UNIT_ID, B.DELIV_FSCL_UNIT_ID, A.PROD_ID, P.PROD_CODE, PC.PROD_CLS_ID, PC.PROD_CLS_CODE, PC.PROD_NAME, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, "
					+ "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) AS DELIV_QTY, $IIF$(A.DELIV_VAL IS NULL, 0, A.DELIV_VAL) AS DELIV_VAL, $IIF$(A.RTN_QTY IS NULL, 0, A.RTN_QTY) AS RTN_QTY, $IIF$(A.RTN_VAL IS NULL, 0, A.RTN_VAL) AS RTN_VAL,"
					+ "$IIF$(F.RTG_QTY IS NULL, 0, F.RTG_QTY) AS RTG_QTY, $IIF$(F.RTG_VAL IS NULL, 0, F.RTG_VAL) AS RTG_VAL, ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(A.RTN_QTY IS NULL, 0, A.RTN_QTY) - $IIF$(F.RTG_QTY IS NULL, 0, F.RTG_QTY)) AS RTV_QTY, ($IIF$(A.DELIV_VAL IS NULL, 0, A.DELIV_VAL)"
					+ "- $IIF$(A.RTN_VAL IS NULL, 0, A.RTN_VAL) -$IIF$(F.RTG_VAL IS NULL, 0, F.RTG_VAL)) AS RTV_VAL "
					+ "FROM (((((((CDO_DTL A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM)) INNER JOIN PRODUCT P ON (A.PROD_ID = P.PROD_ID)) INNER JOIN PROD_CLS PC ON (P.PROD_CLS_ID = PC.PROD_CLS_ID)"
					+ ") LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)"
					+ ") LEFT OUTER JOIN SYS_UNIT E ON (B.DELIV_WAREH_ID = E.UNIT_ID))"
					+ " " + "LEFT OUTER JOIN (SELECT A.PROD_ID,SUM(A.QTY) AS RTG_QTY, SUM(A.VAL) AS RTG_VAL, B.CDO_NUM FROM (CRO_DTL A INNER JOIN CRO B ON (A.CRO_NUM = B.CRO_NUM)) WHERE B.CANCELLED = 'F' AND (B.PROGRESS = 'PG' OR B.PROGRESS = 'CN' OR B.PROGRESS = 'CK' OR (B.PROGRESS = 'SB' AND B.RCV_WAREH_ID <> B.REG_WAREH_ID)) GROUP BY A.PROD_ID, B.CDO_NUM) F ON(A.CDO_NUM= F.CDO_NUM AND A.PROD_ID=F.PROD_ID))";

			// Keeps only effective, uncancelled, unsuspended delivery orders of the requested
			// customer order. :CUO_NUM is a named parameter that is bound after composition.
			final String lRestrict = "B.CUO_NUM =  :CUO_NUM AND B.EFFECTIVE ='T' AND B.CANCELLED = 'F' AND B.SUSPENDED = 'F' ";
			// The statement must be composed before setString, because the :CUO_NUM placeholder
			// only exists in the composed text.
			ProvideHelper.composeSql(lStatement, lSql, lRestrict, "", "", "A.PROD_ID", aClue, lFieldMap);
			lStatement.setString("CUO_NUM", aCuoNum);
			RecordSetHelper.loadFromResultSet(lStatement.executeQuery(), lRecordSet);
			lStatement.close();
			return true;
		} catch (Exception e) {
			// Unlike listByClue, failures here go into aMessage with a false return rather than a
			// thrown exception.
			ExceptionFormat.format(e, aMessage);
			return false;
		}
	}

	/**
	 * 自动生成客户销售退货订单
	 * 
	 * @param aCuoNum
	 * @param aHeaderInfo
	 * @param aCdoDataSet
	 * @param aRecordSet
	 * @param aMessage
	 */
	public boolean generate(String aCuoNum, Object aHeaderInfo, Object aCdoDataSet, VariantHolder<Object[]> aRecordSet,
							VariantHolder<String> aMessage) {
		// Starts as false outside the try block so the finally clause can read it whichever step
		// fails.
		boolean lKeepPasskeyFlag = false;
		SysUserPaHome lSysUserHome = null;
		try {

			lSysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Validates against the session's current OWNER_ID topic. The loop below later
			// overwrites that topic for each created order.
			if (!lSysUserHome.validate(null, "CUSTOMER_ORDER_RETURN", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID"), aMessage))
				throw new Exception(aMessage.value);
			// 获取参数
			HashMap lHeaderInfo = (HashMap) aHeaderInfo;
			// These two header values are read again for each delivery order (206, 216), because
			// the loop replaces the locals with per-order defaults that must not carry over to the
			// next order.
			BigDecimal lRegWarehId = (BigDecimal) lHeaderInfo.get("REG_WAREH_ID");
			BigDecimal lRcvWarehId = (BigDecimal) lHeaderInfo.get("RCV_WAREH_ID");
			String lRtnWay = (String) lHeaderInfo.get("RTN_WAY");
			String lProgress = (String) lHeaderInfo.get("PROGRESS");
			String lRtnKind = (String) lHeaderInfo.get("RTN_KIND");
			String lRtnRsn = (String) lHeaderInfo.get("RTN_RSN");
			String lRtnDesc = (String) lHeaderInfo.get("RTN_DESC");
			BigDecimal lFwdrId = (BigDecimal) lHeaderInfo.get("FWDR_ID");
			String lTrkNum = (String) lHeaderInfo.get("TRK_NUM");

			String lCustPstd = (String) lHeaderInfo.get("CUST_PSTD");
			String lCustPvn = (String) lHeaderInfo.get("CUST_PVN");
			String lCustCty = (String) lHeaderInfo.get("CUST_CTY");
			String lCustDist = (String) lHeaderInfo.get("CUST_DIST");
			String lCustAddr = (String) lHeaderInfo.get("CUST_ADDR");

			// Groups the input rows by CDO_NUM, so each return order receives exactly the lines of
			// one delivery order.
			final Index lCdoIndex = new Index(new String[] { "CDO_NUM" });
			RecordSet lOrderList = (RecordSet) aCdoDataSet;
			lCdoIndex.build(lOrderList);

			// Remembers whether a passkey was already held before granting one; finally revokes
			// only a passkey granted here.
			lKeepPasskeyFlag = lSysUserHome.hasPasskey();
			lSysUserHome.grantPasskey();

			ArrayList lCdoNumList = new ArrayList();
			String lCdoNum = "";
			// Collects distinct CDO_NUMs in first-appearance order using a linear search. For
			// example, rows with CDO_NUM A, B, A yield [A, B], and therefore two return orders.
			for (int i = 0; i < lOrderList.recordCount(); i++) {
				lCdoNum = lOrderList.getRecord(i).getField("CDO_NUM").getString();
				boolean lExistFlag = false;
				// 判断CDO_NUM是否已存在
				for (int j = 0; j < lCdoNumList.size(); j++) {
					if (lCdoNumList.get(j).equals(lCdoNum)) {
						lExistFlag = true;
						break;
					}
				}
				if (lExistFlag == false)
					lCdoNumList.add(lCdoNum);
			}
			// getStructure fills the three empty sets. Index 0 serves as the header, 1 as detail
			// and 2 as extra in every step below.
			VariantHolder lVariant = new VariantHolder();
			lVariant.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
			CustomerReturnOrderHome lCroHome = WaiterFactory
					.getWaiter(CustomerReturnOrderHome.class);
			if (!lCroHome.getStructure(lVariant, aMessage))
				throw new Exception(aMessage.value);
			RecordSet lMainSet = ((RecordSet[]) lVariant.value)[0];
			RecordSet lDetailSet = ((RecordSet[]) lVariant.value)[1];
			RecordSet lExtraSet = ((RecordSet[]) lVariant.value)[2];

			RecordSet lRecordSetA = null;
			RecordSet lRecordSetB = null;
			RecordSet lRecordSetC = null;
			// 生成订单
			WarehouseHome lWarehHome = WaiterFactory.getWaiter(WarehouseHome.class);
			// One holder is reused for both warehouse lookups. Each get replaces its content, so
			// the owner is read immediately after each call.
			VariantHolder lInfo = new VariantHolder();
			lInfo.value = new RecordSet();
			for (int i = 0; i < lCdoNumList.size(); i++) {
				String lCurrentCdoNum = (String) lCdoNumList.get(i);
				Record[] lRecordArray = lCdoIndex.list(lCurrentCdoNum);
				// A delivery order with no indexed rows produces no return order.
				if (lRecordArray == null) {
					continue;
				}
				int lIndex = -1;
				// Merges input rows with the same PROD_CODE into one detail line by summing
				// quantities and values. For example, two rows of one product with APP_QTY 2 and 3
				// become a single line with QTY 5. locate is only called once the detail set has
				// at least one line.
				for (int j = 0; j < lRecordArray.length; j++) {
					if (lDetailSet.recordCount() > 0) {
						lIndex = lDetailSet.locate(0, "PROD_CODE", lRecordArray[j].getField("PROD_CODE").getString(), 0);
					}
					if (lIndex >= 0) {
						lDetailSet.getRecord(lIndex).getField("QTY")
								.setNumber(lDetailSet.getRecord(lIndex).getField("QTY").getNumber()
										.add((lRecordArray[j].getField("APP_QTY").getNumber())));
						lDetailSet.getRecord(lIndex).getField("VAL")
								.setNumber(lDetailSet.getRecord(lIndex).getField("VAL").getNumber()
										.add((lRecordArray[j].getField("APP_VAL").getNumber())));
					} else {
						// A new detail line copies the source fields, mapping QTY from APP_QTY and
						// VAL from APP_VAL.
						final Record lCurrentRecord = lDetailSet.append();
						HashMap fieldNameMap = new HashMap();
						fieldNameMap.put("QTY", "APP_QTY");
						fieldNameMap.put("VAL", "APP_VAL");
						lCurrentRecord.copyFrom(lRecordArray[j], fieldNameMap);
						lCurrentRecord.post();
					}
				}
				// When the header gives no registering warehouse, the delivery warehouse of the
				// order's first row is used. The receiving warehouse defaults the same way at 217.
				lRegWarehId = (BigDecimal) lHeaderInfo.get("REG_WAREH_ID");
				if (lRegWarehId == null) {
					lRegWarehId = lRecordArray[0].getField("DELIV_WAREH_ID").getNumber();
				}
				BigDecimal lRegUnitId = null;
				// 查找注册仓库的所有者
				if (!lWarehHome.get(lRegWarehId, lInfo, aMessage)) {
					throw new Exception(aMessage.value);
				}
				// The OWNER_ID of the first warehouse record becomes the registering unit. The
				// receiving unit is taken the same way at 225.
				lRegUnitId = ((RecordSet) lInfo.value).getRecord(0).getField("OWNER_ID").getNumber();
				lRcvWarehId = (BigDecimal) lHeaderInfo.get("RCV_WAREH_ID");
				if (lRcvWarehId == null) {
					lRcvWarehId = lRecordArray[0].getField("DELIV_WAREH_ID").getNumber();
				}
				BigDecimal lRcvUnitId = null;
				// 查找接收仓库的所有者
				if (!lWarehHome.get(lRcvWarehId, lInfo, aMessage)) {
					throw new Exception(aMessage.value);
				}
				lRcvUnitId = ((RecordSet) lInfo.value).getRecord(0).getField("OWNER_ID").getNumber();
				final Record lMainRecord = lMainSet.append();
				lMainRecord.getField("CUO_NUM").setString(lRecordArray[0].getField("CUO_NUM").getString());
				lMainRecord.getField("RCV_WAREH_ID").setNumber(lRcvWarehId);
				lMainRecord.getField("RCV_UNIT_ID").setNumber(lRcvUnitId);
				lMainRecord.getField("REG_WAREH_ID").setNumber(lRegWarehId);
				lMainRecord.getField("REG_UNIT_ID").setNumber(lRegUnitId);
				lMainRecord.getField("CDO_NUM").setString(lCurrentCdoNum);
				lMainRecord.getField("RTN_WAY").setString(lRtnWay);
				lMainRecord.getField("RTN_KIND").setString(lRtnKind);
				lMainRecord.getField("RTN_RSN").setString(lRtnRsn);
				lMainRecord.getField("RTN_DESC").setString(lRtnDesc);
				// FWDR_ID is written only when supplied. The other header strings are written even
				// when they are null.
				if (lFwdrId != null) {
					lMainRecord.getField("FWDR_ID").setNumber(lFwdrId);
				}
				lMainRecord.getField("TRK_NUM").setString(lTrkNum);
				lMainRecord.getField("CUST_PSTD").setString(lCustPstd);//set CUST_PSTD
				lMainRecord.getField("CUST_PVN").setString(lCustPvn);//set CUST_PVN
				lMainRecord.getField("CUST_CTY").setString(lCustCty);//set CUST_CTY
				lMainRecord.getField("CUST_DIST").setString(lCustDist);//set CUST_DIST
				lMainRecord.getField("CUST_ADDR").setString(lCustAddr);//set CUST_ADDR
				lMainRecord.post();

				// Switches the session's OWNER_ID topic to this order's registering unit before
				// add. The topic is not restored afterwards, so it keeps the last order's unit
				// when the method returns.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", lRegUnitId);

				// Four delta sets are passed to add; only the first three are filled from the
				// structure, and the fourth stays empty.
				DeltaRecordSet[] lRecordSets23 = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(lMainSet, lRecordSets23[0]);
				RecordSetHelper.saveToDeltaRecordSet(lDetailSet, lRecordSets23[1]);
				RecordSetHelper.saveToDeltaRecordSet(lExtraSet, lRecordSets23[2]);
				VariantHolder lKey = new VariantHolder();
				VariantHolder lCrtCdoNumList = new VariantHolder();
				// add places the new return order's key in lKey, and confirm, check and the wedge
				// job all use that key.
				if (!lCroHome.add(null, lRecordSets23, lKey, lCrtCdoNumList, aMessage)) {
					throw new Exception(aMessage.value);
				}
				// PROGRESS "CK" runs confirm then check, while any other value runs confirm only.
				// Because || short-circuits, check is skipped when confirm fails.
				if (lProgress.equals("CK")) {
					if (!lCroHome.confirm(lKey.value, null, aMessage) || !lCroHome.check(lKey.value, null, aMessage)) {
						throw new Exception(aMessage.value);
					}
				} else {
					if (!lCroHome.confirm(lKey.value, null, aMessage)) {
						throw new Exception(aMessage.value);
					}
				}

				// The structure is cleared so the next delivery order starts empty; otherwise this
				// order's header and lines would be saved again with the next one.
				lMainSet.clear();
				lDetailSet.clear();
				lExtraSet.clear();
				// Posts a wedge job named after this class plus ".generate", carrying the new
				// return order's key.
				String lJobClassName = CustomerOrderReturnWaiter.class.getName() + ".generate";
				// Post the wedge job;
				WedgeManager.run(lJobClassName, lKey.value);

			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, aMessage);
			// Any failure marks the TxUnit transaction for rollback in addition to filling
			// aMessage.
			TxUnit.setRollback();
			return false;
		} finally {
			// Revokes only when no passkey was held before this call.
			if (!lKeepPasskeyFlag) {
				lSysUserHome.revokePasskey();
			}
		}
	}

	/**
	 * 查询客户发货订单
	 * 
	 * @param aClue
	 * @param aDataSet
	 * @param aMessage
	 * @return
	 * @throws RemoteException
	 */
	public boolean listCdoByClue(Object aClue, VariantHolder<Object> aDataSet, VariantHolder<String> aMessage)
			throws RemoteException {
		// Delegates to CustomerDeliveryOrderHome.list with the "CDO" entry of the clue map,
		// converting a false result or any exception into a RemoteException.
		try {
			HashMap clue = (HashMap) aClue;

			if (!WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class).list(
					clue.get("CDO"), aDataSet, aMessage)) {
				throw new RemoteException(aMessage.value);
			}

			return true;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean listCdoReturnable(String aCdoNum, Object aClue, VariantHolder<Object> aDataSet,
			VariantHolder<String> aMessage) throws RemoteException {
		// Runs the same returnable-quantity query as listReturnable, but restricted to the single
		// delivery order aCdoNum. Errors go to aMessage with a false return despite the throws
		// clause.
		try {
			AttributeJudger.checkEnabled("RETAIL.ORDER");
			NamedStatement lStatement = new NamedStatement(TxUnit.getConnection());
			RecordSet lRecordSet = (RecordSet) aDataSet.value;

			SysUserPaHome lSysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!lSysUserPaHome.validate(null, "CUSTOMER_ORDER_RETURN", Global.UNKNOWN_ID, aMessage))
				throw new Exception(aMessage.value);

			HashMap lFieldMap = new HashMap();
			lFieldMap.put("CDO_NUM", "B.CDO_NUM");
			lFieldMap.put("CUO_NUM", "B.CUO_NUM");
			lFieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
			lFieldMap.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
			lFieldMap.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
			lFieldMap.put("DELIV_UNIT_ID", "B.DELIV_UNIT_ID");
			lFieldMap.put("DELIV_FSCL_UNIT_ID", "B.DELIV_FSCL_UNIT_ID");
			lFieldMap.put("PROD_ID", "A.PROD_ID");
			lFieldMap.put("PROD_CODE", "P.PROD_CODE");
			lFieldMap.put("PROD_CLS_CODE", "PC.PROD_CLS_CODE");
			lFieldMap.put("PROD_NAME", "PC.PROD_NAME");
			String lFilter = "";
			final String lSql = "SELECT B.CDO_NUM, B.CUO_NUM, B.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, B.DELIV_WAY, B.DELIV_UNIT_ID, B.DELIV_FSCL_UNIT_ID, A.PROD_ID, P.PROD_CODE, PC.PROD_CLS_ID, PC.PROD_CLS_CODE, PC.PROD_NAME, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, "
					+ "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) AS DELIV_QTY, $IIF$(A.DELIV_VAL IS NULL, 0, A.DELIV_VAL) AS DELIV_VAL, $IIF$(A.RTN_QTY IS NULL, 0, A.RTN_QTY) AS RTN_QTY, $IIF$(A.RTN_VAL IS NULL, 0, A.RTN_VAL) AS RTN_VAL,"
					+ "$IIF$(F.RTG_QTY IS NULL, 0, F.RTG_QTY) AS RTG_QTY, $IIF$(F.RTG_VAL IS NULL, 0, F.RTG_VAL) AS RTG_VAL, ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(A.RTN_QTY IS NULL, 0, A.RTN_QTY) - $IIF$(F.RTG_QTY IS NULL, 0, F.RTG_QTY)) AS RTV_QTY, ($IIF$(A.DELIV_VAL IS NULL, 0, A.DELIV_VAL)"
					+ "- $IIF$(A.RTN_VAL IS NULL, 0, A.RTN_VAL) -$IIF$(F.RTG_VAL IS NULL, 0, F.RTG_VAL)) AS RTV_VAL "
					+ "FROM (((((((CDO_DTL A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM)) INNER JOIN PRODUCT P ON (A.PROD_ID = P.PROD_ID)) INNER JOIN PROD_CLS PC ON (P.PROD_CLS_ID = PC.PROD_CLS_ID)"
					+ ") LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)"
					+ ") LEFT OUTER JOIN SYS_UNIT E ON (B.DELIV_WAREH_ID = E.UNIT_ID))"
					+ " "
					+ "LEFT OUTER JOIN (SELECT A.PROD_ID,SUM(A.QTY) AS RTG_QTY, SUM(A.VAL) AS RTG_VAL, B.CDO_NUM FROM (CRO_DTL A INNER JOIN CRO B ON (A.CRO_NUM = B.CRO_NUM)) WHERE B.CANCELLED = 'F' AND (B.PROGRESS = 'PG' OR B.PROGRESS = 'CN' OR B.PROGRESS = 'CK' OR (B.PROGRESS = 'SB' AND B.RCV_WAREH_ID <> B.REG_WAREH_ID)) GROUP BY A.PROD_ID, B.CDO_NUM) F ON(A.CDO_NUM= F.CDO_NUM AND A.PROD_ID=F.PROD_ID))";

			// The effective, cancelled and suspended flags are bound as named parameters here,
			// whereas listReturnable writes them as literals.
			final String lRestrict = "B.CDO_NUM = :CDO_NUM AND B.EFFECTIVE = :EFFECTIVE AND B.CANCELLED = :CANCELLED AND B.SUSPENDED = :SUSPENDED";
			ProvideHelper.composeSql(lStatement, lSql, lRestrict, "", "", "A.PROD_ID", aClue, lFieldMap);

			lStatement.setString("CDO_NUM", aCdoNum);
			lStatement.setString("EFFECTIVE", "T");
			lStatement.setString("CANCELLED", "F");
			lStatement.setString("SUSPENDED", "F");
			RecordSetHelper.loadFromResultSet(lStatement.executeQuery(), lRecordSet);
			lStatement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, aMessage);
			return false;
		}
	}

	/**
	 * 生成客户发货订单退货
	 * 
	 * @param aCdoKey
	 * @param aHeaderInfo
	 * @param aDetailInfo
	 * @param aKey
	 * @param aMessage
	 * @return
	 * @throws RemoteException
	 */
	public boolean submitByCdo(String aCdoKey, Object aHeaderInfo, Object aDetailInfo, VariantHolder<String> aKey,
			VariantHolder<String> aMessage) throws RemoteException {
		// Creates one return order for delivery order aCdoKey from the header map and two detail
		// sets, then adds, confirms, checks, optionally undertakes, and finally submits it.
		try {
			HashMap lHeaderInfo = (HashMap) aHeaderInfo;
			// aDetailInfo must hold at least two RecordSets: [0] supplies detail lines and [1]
			// supplies extra lines. The same array is passed unchanged to submit at the end.
			RecordSet[] lDetailInfo = (RecordSet[]) aDetailInfo;
			CustomerReturnOrderHome lCroHome = WaiterFactory
					.getWaiter(CustomerReturnOrderHome.class);
			SysUserPaHome lSysHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			boolean lMark = lSysHome.hasPasskey();
			String lCrtCroKey = null;
			// The inner try block exists so the passkey is revoked before submit runs, whether the
			// creation steps succeed or fail.
			try {
				lSysHome.grantPasskey();

				NamedStatement lStatement = new NamedStatement(TxUnit.getConnection());
				// The inner join with CUO means a delivery order whose customer order row is
				// missing is reported as not existing.
				lStatement
						.prepare("SELECT A.CUO_NUM, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
				lStatement.setString("CDO_NUM", aCdoKey);
				ResultSet lResultSet = lStatement.executeQuery();
				if (!lResultSet.next()) {
					// Builds the not-found message from the MSG_DOC_DOES_NOT_EXIST sentence,
					// filled with the CDO caption and the requested key.
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("CDO"), aCdoKey));
				}
				String lCuoNum = lResultSet.getString("CUO_NUM");
				BigDecimal lCdoUnitId = lResultSet.getBigDecimal("DELIV_UNIT_ID");
				BigDecimal lCdoWarehId = lResultSet.getBigDecimal("DELIV_WAREH_ID");
				lResultSet.close();

				VariantHolder lRoot = new VariantHolder();
				lRoot.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
				boolean lSuccessFlag = lCroHome.getStructure(lRoot, aMessage);
				if (!lSuccessFlag) {
					throw new Exception(aMessage.value);
				}
				RecordSet lMainRecord = ((RecordSet[]) lRoot.value)[0];
				RecordSet lDetailRecord = ((RecordSet[]) lRoot.value)[1];
				RecordSet lExtraRecord = ((RecordSet[]) lRoot.value)[2];
				Record lHeaderRecord = lMainRecord.append();
				lHeaderRecord.getField("CUO_NUM").setString(lCuoNum);
				// Both the receiving and the registering unit and warehouse come from the delivery
				// order, and RTN_WAY is always "S".
				lHeaderRecord.getField("RCV_UNIT_ID").setNumber(lCdoUnitId);
				lHeaderRecord.getField("RCV_WAREH_ID").setNumber(lCdoWarehId);
				lHeaderRecord.getField("REG_UNIT_ID").setNumber(lCdoUnitId);
				lHeaderRecord.getField("REG_WAREH_ID").setNumber(lCdoWarehId);
				lHeaderRecord.getField("CDO_NUM").setString(aCdoKey);
				lHeaderRecord.getField("RTN_WAY").setString("S");
				lHeaderRecord.getField("RTN_KIND").setString((String) lHeaderInfo.get("RTN_KIND"));
				lHeaderRecord.getField("RTN_RSN").setString((String) lHeaderInfo.get("RTN_RSN"));
				lHeaderRecord.getField("RTN_DESC").setString((String) lHeaderInfo.get("RTN_DESC"));
				lHeaderRecord.post();

				for (int i = 0; i < lDetailInfo[0].recordCount(); i++) {
					// Lines whose QTY compares unequal to zero are copied, so a QTY of 0 is
					// dropped while 2 or -1 is kept. copyFrom receives no field-name map here.
					if (lDetailInfo[0].getRecord(i).getField("QTY").getNumber().compareTo(BigDecimal.ZERO) != 0) {
						Record lSourceRecord = lDetailInfo[0].getRecord(i);
						Record lTargetRecord = lDetailRecord.append();
						lTargetRecord.copyFrom(lSourceRecord, null);
						lTargetRecord.post();
					}
				}
				for (int j = 0; j < lDetailInfo[1].recordCount(); j++) {
					if (lDetailInfo[1].getRecord(j).getField("QTY").getNumber().compareTo(BigDecimal.ZERO) != 0) {
						Record lSourceRecord = lDetailInfo[1].getRecord(j);
						Record lTargetRecord = lExtraRecord.append();
						lTargetRecord.copyFrom(lSourceRecord, null);
						lTargetRecord.post();
					}
				}

				DeltaRecordSet[] lRecord = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(lMainRecord, lRecord[0]);
				RecordSetHelper.saveToDeltaRecordSet(lDetailRecord, lRecord[1]);
				RecordSetHelper.saveToDeltaRecordSet(lExtraRecord, lRecord[2]);

				VariantHolder lKey = new VariantHolder();
				// Short-circuit evaluation stops at the first failing step, leaving that step's
				// text in aMessage.
				if (!lCroHome.add(null, lRecord, lKey, null, aMessage)
						|| !lCroHome.confirm(lKey.value, null, aMessage)
						|| !lCroHome.check(lKey.value, null, aMessage)) {
					throw new Exception(aMessage.value);
				}

				lCrtCroKey = (String) lKey.value;
				SysParameterHome lSysParamHome = WaiterFactory.getWaiter(SysParameterHome.class);
				// undertake runs only when the parameter equals "M"; a null or any other value
				// skips it.
				String lUndertakeControl = lSysParamHome.getValue("CUSTOMER_RETURN_ORDER_UNDERTAKE_CONTROL");
				if (lUndertakeControl != null && lUndertakeControl.equals("M")
						&& !lCroHome.undertake(lCrtCroKey, null, aMessage)) {
					throw new Exception(aMessage.value);
				}
			} finally {
				// Revokes only when the caller held no passkey before this method granted one.
				if (!lMark) {
					lSysHome.revokePasskey();
				}
			}

			// submit runs after the passkey block has finished. lCrtCroKey is always set at this
			// point, because any earlier failure jumps straight to the catch block.
			if (!lCroHome.submit(lCrtCroKey, null, aDetailInfo, aMessage)) {
				throw new Exception(aMessage.value);
			}
			return true;
		} catch (Exception e) {
			// Failures are returned as false with the formatted text in aMessage, so the
			// RemoteException in the signature is never thrown from here.
			ExceptionFormat.format(e, aMessage);
			return false;
		}
	}
}
