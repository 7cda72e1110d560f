package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerRatingHome;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerInvoiceHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.DateMatcher;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {
	private static final java.util.ResourceBundle messages = ResourceBundle.getBundle(new StringBuilder().append(CustomerDeliveryOrderWaiter.class.getPackage().getName())
			.append(".Res").toString());

	// Settles a delivery order: checks or records the delivered quantities, books points and balances,
	// and voids or creates the customer invoice when needed.
	private void settleDeliveryOrder(String cdoNum, boolean postable, boolean postAdmeasureAndBentography, RecordSet[] receipt) throws Exception {
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
		Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
		BigDecimal defaultOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

		ns.prepare(new StringBuilder().append("SELECT A.DELIV_UNIT_ID, A.DELIV_FSCL_UNIT_ID, A.DELIV_WAY, A.DOC_DATE,")
				.append(" A.FSCL_DATE, A.CUO_NUM, B.UNIT_ID AS CUO_UNIT_ID, A.CIV_NUM, A.PNT_PS, A.TTL_VAL, B.SHOP_ID,")
				.append(" B.CUST_ID, B.CIV_REQD, B.CUST_OWNER_ID, B.CARD_NUM, D.RT_SITE, E.OWNER_ID AS MAIN_STORE_OWNER_ID,")
				.append(" $IIF$(C.REG_UNIT_ID IS NULL, C.OWNER_ID, C.REG_UNIT_ID) AS CUST_REG_UNIT_ID, B.AP_TH_RATE")
				.append(" FROM ((((CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM))")
				.append(" LEFT OUTER JOIN CUST C ON (B.CUST_ID = C.CUST_ID AND B.CUST_OWNER_ID = C.OWNER_ID))")
				.append(" LEFT OUTER JOIN RCC D ON (B.RCC_ID = D.RCC_ID))")
				.append(" LEFT OUTER JOIN SHOP E ON (D.MAIN_STORE_ID = E.SHOP_ID))")
				.append(" WHERE A.CDO_NUM = :CDO_NUM").toString());
		ns.setString("CDO_NUM", cdoNum);
		ResultSet rs = ns.executeQuery();

		// Assumes the delivery order exists; the result of next() is not checked, so a missing
		// CDO_NUM fails on the first getter rather than with a message.
		rs.next();
		String cuoNum = rs.getString("CUO_NUM");
		BigDecimal financeUnitId = rs.getBigDecimal("DELIV_FSCL_UNIT_ID");
		BigDecimal ownerId = rs.getBigDecimal("DELIV_UNIT_ID");
		BigDecimal mainStoreOwnerId = rs.getBigDecimal("MAIN_STORE_OWNER_ID");
		BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
		rs.getBigDecimal("PNT_PS");
		BigDecimal custId = rs.getBigDecimal("CUST_ID");
		BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
		Date fsclDate = rs.getDate("FSCL_DATE");
		// Points and the birthday window use the fiscal date, falling back to the document date
		// when no fiscal date has been set.
		if (fsclDate == null)
			fsclDate = rs.getDate("DOC_DATE");
		String cardNum = rs.getString("CARD_NUM");
		String docCivNum = rs.getString("CIV_NUM");
		String civReqd = rs.getString("CIV_REQD");
		BigDecimal regUnitId = rs.getBigDecimal("CUST_REG_UNIT_ID");
		String rtSite = rs.getString("RT_SITE");
		BigDecimal cuoUnitId = rs.getBigDecimal("CUO_UNIT_ID");
		BigDecimal apThRate = rs.getBigDecimal("AP_TH_RATE");
		String delivWay = rs.getString("DELIV_WAY");
		rs.close();

		RecordSet cdoDtls = receipt[0];
		RecordSet cdoUids;
		// When receipt has only one element there are no serial-number lines; every later step
		// treats a null cdoUids the same as an empty one.
		if (receipt.length > 1)
			cdoUids = receipt[1];
		else
			cdoUids = null;

		//处理实际交货数量
		if (postable) {
			RecordSet cdoDtlsTemp = new RecordSet();

			ns.prepare(new StringBuilder().append("SELECT A.PROD_ID, A.DELIV_QTY AS QTY, B.PROD_CODE").append(" FROM (CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))")
					.append(" WHERE A.CDO_NUM = :CDO_NUM").toString());
			ns.setString("CDO_NUM", cdoNum);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), cdoDtlsTemp);

			int delivQtyIndex = -1;

			// The delivered quantities must match the given ones
			for (int i = 0; i < cdoDtlsTemp.recordCount(); i++) {
				BigDecimal prodId = cdoDtlsTemp.getRecord(i).getField("PROD_ID").getNumber();
				BigDecimal orderQty = cdoDtlsTemp.getRecord(i).getField("QTY").getNumber();
				int recno = cdoDtls.locate(0, "PROD_ID", prodId, 0);
				if (recno < 0)
					throw new Exception(MessageFormat.format(messages.getString("MSG_DELIV_QTY_NOT_EQUAL_DOC_QTY"), cdoDtlsTemp.getRecord(i).getField("PROD_CODE").getString()));
				else if (cdoDtls.getRecord(recno).getField("QTY").getNumber().compareTo(orderQty) != 0)
					throw new Exception(MessageFormat.format(messages.getString("MSG_DELIV_QTY_NOT_EQUAL_DOC_QTY"), cdoDtlsTemp.getRecord(i).getField("PROD_CODE").getString()));
			}

			// Serial numbers are compared only when the receipt carries them; stored CDO_UID rows
			// are otherwise ignored.
			if (cdoUids != null && cdoUids.recordCount() > 0) {
				RecordSet cdoUidsTemp = new RecordSet();

				ns.prepare("SELECT PROD_UID, PROD_ID, QTY FROM CDO_UID WHERE CDO_NUM = :CDO_NUM");
				ns.setString("CDO_NUM", cdoNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), cdoUidsTemp);

				int delivQtyIndex1 = -1;

				for (int i = 0; i < cdoUidsTemp.recordCount(); i++) {
					BigDecimal prodUid = cdoUidsTemp.getRecord(i).getField("PROD_UID").getNumber();
					BigDecimal orderQty = cdoUidsTemp.getRecord(i).getField("QTY").getNumber();
					int recno = cdoUids.locate(0, "PROD_UID", prodUid, 0);
					if (recno < 0)
						throw new Exception(MessageFormat.format(messages.getString("MSG_DELIV_QTY_NOT_EQUAL_DOC_QTY"), prodUid));
					else if (cdoUids.getRecord(recno).getField("QTY").getNumber().compareTo(orderQty) != 0)
						throw new Exception(MessageFormat.format(messages.getString("MSG_DELIV_QTY_NOT_EQUAL_DOC_QTY"), prodUid));
				}
			}
		} else {
			ResolveHelper rhCdoDtls = new ResolveHelper();

			HashMap map = new HashMap();
			rhCdoDtls.db = TxUnit.getConnection();
			rhCdoDtls.table = "CDO_DTL";
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("CDO_NUM", cdoNum);
			rhCdoDtls.foreignKeyValues = foreignKeyValues;
			map.put("DELIV_QTY", "QTY");
			map.put("DELIV_VAL", "VAL");
			rhCdoDtls.map = map;
			// Receipt QTY and VAL are copied into DELIV_QTY and DELIV_VAL, and the aggregate below
			// then rolls them up into TTL_DELIV_QTY and TTL_DELIV_VAL on the CDO header, so the
			// header totals read later reflect this receipt.
			rhCdoDtls.fillIn(cdoDtls, new String[] { "QTY", "VAL" }, null);
			map.clear();
			rhCdoDtls.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(0, "DELIV_QTY", "TTL_DELIV_QTY"), new ResolveHelper.Aggregate(0, "DELIV_VAL", "TTL_DELIV_VAL") }, "CDO");

			PatternedCodeTable deliveryQtyControlPct = new PatternedCodeTable(sysParameter.getValue("CUSTOMER_DELIVERY_ORDER_DELIV_QTY_CONTROL"));

			// The control rule is looked up by delivery way; only "EQ" demands exact equality, and
			// any other or absent value only forbids delivering more than ordered.
			String deliveryQtyControl = deliveryQtyControlPct.get(new String[] { delivWay }, null);
			ResultSet rsQty;
			if (deliveryQtyControl != null && deliveryQtyControl.equals("EQ")) {
				ns.prepare(new StringBuilder().append("SELECT COUNT(*) AS CNT FROM CDO_DTL A").append(" WHERE A.CDO_NUM = :CDO_NUM AND A.DELIV_QTY <> A.QTY").toString());
				ns.setString("CDO_NUM", cdoNum);
				rsQty = ns.executeQuery();
				if (rsQty.next())
					if (rsQty.getInt("CNT") > 0)
						throw new Exception(messages.getString("MSG_DELIV_QTY_MUST_BE_EQUAL_TO_QTY"));
			} else {
				ns.prepare(new StringBuilder().append("SELECT COUNT(*) AS CNT FROM CDO_DTL A").append(" WHERE A.CDO_NUM = :CDO_NUM AND A.DELIV_QTY > A.QTY").toString());
				ns.setString("CDO_NUM", cdoNum);
				rsQty = ns.executeQuery();
				if (rsQty.next())
					if (rsQty.getInt("CNT") > 0)
						throw new Exception(messages.getString("MSG_DELIV_QTY_CAN_NOT_GREATER_THAN_QTY"));
			}
			// Only the statement from whichever branch ran is closed here; both branches assign
			// rsQty, so it is never null at this point.
			rsQty.close();

			//处理串号
			if (cdoUids != null && cdoUids.recordCount() > 0) {
				NamedStatement imei = new NamedStatement(TxUnit.getConnection());
				imei.prepare(new StringBuilder().append("UPDATE CDO_UID SET QTY = :QTY").append(" WHERE CDO_NUM = :CDO_NUM AND PROD_UID = :PROD_UID").toString());
				imei.setString("CDO_NUM", cdoNum);

				ns.prepare(new StringBuilder().append("INSERT INTO CDO_UID (CDO_NUM, PROD_UID, PROD_ID, QTY)")
						.append(" VALUES (:CDO_NUM, :PROD_UID, :PROD_ID, :QTY)").toString());
				ns.setString("CDO_NUM", cdoNum);
				for (int i = 0; i < cdoUids.recordCount(); i++) {
					String prodUid = cdoUids.getRecord(i).getField("PROD_UID").getString();
					BigDecimal prodId = cdoUids.getRecord(i).getField("PROD_ID").getNumber();
					BigDecimal qty = cdoUids.getRecord(i).getField("QTY").getNumber();
					imei.setBigDecimal("QTY", qty);
					imei.setString("PROD_UID", prodUid);
					// Update first and insert only when no row matched, so a serial number already
					// on the order keeps one row and gets the new quantity.
					if (imei.executeUpdate() == 0) {
						ns.setString("PROD_UID", prodUid);
						ns.setBigDecimal("PROD_ID", prodId);
						ns.setBigDecimal("QTY", qty);
						ns.executeUpdate();
					}
				}
				imei.close();
			}
		}

		// Counted after the delivered quantities are settled by either branch; any line still
		// differing from the order quantity makes the customer order be re-measured below.
		ns.prepare("SELECT COUNT(*) AS CNT FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM AND QTY <> DELIV_QTY");
		ns.setString("CDO_NUM", cdoNum);
		ResultSet rsQty2 = ns.executeQuery();

		int accounts = 0;
		if (rsQty2.next()) {
			accounts = rsQty2.getInt("CNT");
		}
		rsQty2.close();

		//过账或更改数量
		ns.close();
		VariantHolder sqlResult = new VariantHolder();

		//如果数量不一致，更新原始订单数量
		if (accounts > 0) {
			CustomerOrderHome customerOrder = (CustomerOrderHome) WaiterFactory.getWaiter(CustomerOrderHome.class);
			if (!customerOrder.postAdmeasure(cuoNum, receipt, false, sqlResult))
				throw new Exception((String) sqlResult.value);
		}

		//积分
		if (postAdmeasureAndBentography) {
			ns.prepare("SELECT TTL_DELIV_VAL FROM CDO WHERE CDO_NUM = :CDO_NUM");
			ns.setString("CDO_NUM", cdoNum);
			ResultSet rs1 = ns.executeQuery();
			rs1.next();
			BigDecimal sumDoc = rs1.getBigDecimal("TTL_DELIV_VAL");
			rs1.close();
			// The settled total is the header value refreshed by the aggregate above, not TTL_VAL
			// read at the top.
			BigDecimal ttlVal = sumDoc;

			//更新STL_TH_VAL
			BigDecimal stlThVal = ttlVal.multiply(apThRate == null ? BigDecimal.ZERO : apThRate);
			if (stlThVal.compareTo(BigDecimal.ZERO) != 0)
				stlThVal = stlThVal.setScale(2, BigDecimal.ROUND_HALF_UP);

			ns.prepare(new StringBuilder().append("UPDATE CDO SET EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME,")
					.append(" STL_TH_VAL = :STL_TH_VAL WHERE CDO_NUM = :CDO_NUM ").toString());
			ns.setString("CDO_NUM", cdoNum);
			ns.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			ns.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));
			ns.setBigDecimal("STL_TH_VAL", stlThVal);

			// No row updated means the CDO vanished inside this transaction, so the whole
			// settlement is aborted.
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_COMPLETE"), DataModel.getDefault().getCaption("CDO"), cdoNum));

			HashMap sysParameters = sysParameter.getKeysMap(new String[] { "RETAIL_DATA_PRIVILEGE_FIELD", "OFFLINE", "CUSTOMER_SYSTEM_AGENT_NAME", "CUSTOMER_BSP_DATE_SCOPE_FORMULA",
					"POINT_PAY_MODE_CODE", "DEPOSIT_PAY_MODE_CODE", "EGC_PAY_MODE_CODE", "EGC_PRESENTATION_FORMULA", "POINT_ACCUMULATION_FORMULA", "POINT_ROUND_RULE",
					"POINT_UNRELATED_PAY_MODES" });

			//如果客户不为空，进行客户积分计算
			String custGrd = null;
			String bspDateScope = "DAILY";
			BigDecimal keptDiscRate = BigDecimal.ONE;

			// Customer grade, discount rate and the birthday scope stay at their defaults
			// ("DAILY", rate 1) when the order has no customer.
			if (custId != null && custOwnerId != null) {
				//得到客户信息
				VariantHolder custResult = new VariantHolder();
				String custAgentName = null;
				ClientSession session = null;
				boolean offline = BoolStr.getBoolean((String) sysParameters.get("OFFLINE"));
				try {
					Customer customerIntf;
					// In offline mode the customer is read from a remote agent session, which is
					// always handed back in the finally block even if the read fails.
					if (offline) {
						custAgentName = (String) sysParameters.get("CUSTOMER_SYSTEM_AGENT_NAME");
						session = Agency.getSession(custAgentName);
						customerIntf = (Customer) new RMIProxy(session).newStub(Customer.class);
					} else
						customerIntf = (Customer) WaiterFactory.getWaiter(CustomerHome.class);

					custResult.value = new TransientRecordSet[] { new TransientRecordSet(), null, null, null };
					if (!customerIntf.get(new Object[] { custId, custOwnerId }, custResult, sqlResult))
						throw new Exception((String) sqlResult.value);
				} finally {
					if (custAgentName != null && session != null)
						Agency.returnSession(custAgentName, session);
				}
				RecordSet cust = ((TransientRecordSet[]) custResult.value)[0];
				Record custRecord = cust.getRecord(0);
				String unitHierId = custRecord.getField("UNIT_HIER_ID").getString();
				custGrd = cust.getRecord(0).getField("CUST_GRD").getString();
				keptDiscRate = cust.getRecord(0).getField("DISC_RATE").getNumber();

				//客户附属信息(生日)

				DateMatcher bspMatcher = new DateMatcher((String) sysParameters.get("CUSTOMER_BSP_DATE_SCOPE_FORMULA"));
				HashMap done = new HashMap();
				if (!custRecord.getField("BIRTHDAY").isNull())
					done.put("BIRTHDAY", DateMatcher.getNearestAnnualDate(custRecord.getField("BIRTHDAY").getDate(), fsclDate));
				if (!custRecord.getField("DAY_1").isNull())
					done.put("DAY_1", DateMatcher.getNearestAnnualDate(custRecord.getField("DAY_1").getDate(), fsclDate));
				if (!custRecord.getField("DAY_2").isNull())
					done.put("DAY_2", DateMatcher.getNearestAnnualDate(custRecord.getField("DAY_2").getDate(), fsclDate));

				// bspDateScope becomes "BIRTHDAY" when the fiscal date falls in the configured
				// window around the nearest anniversary of the birthday or either memorial day; it
				// feeds the point formula lookup.
				if (bspMatcher.match(done, fsclDate))
					bspDateScope = "BIRTHDAY";

				//判断当前的所有者是否有权操作登录公司范围内的客户
				if (custOwnerId.compareTo(defaultOwnerId) != 0) {
					if (unitHierId != null && unitHierId.length() > 0) {
						SysUnitHierarchyHome unitHier = (SysUnitHierarchyHome) WaiterFactory.getWaiter(SysUnitHierarchyHome.class);

						custResult.value = new RecordSet();
						Object unitTrialRecord = null;
						if (!unitHier.listJoined(defaultOwnerId, custResult, sqlResult))
							throw new Exception((String) sqlResult.value);
						RecordSet unitHierList = (RecordSet) custResult.value;

						int re = unitHierList.locate(0, new String[] { "UNIT_HIER_ID" }, new Object[] { unitHierId }, 0);
						if (re < 0)
							throw new Exception(messages.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));
					}
				}
			}

			//计算品牌
			RoundUnit pointRoundUnit = null;

			HashMap params = new HashMap();
			params.put("OWNER_ID", custOwnerId);
			HashMap singleParaMap = sysParameter.getKeysMapByEnv(new String[] { "CUSTOMER_BRAND_CONTROL", "CUSTOMER_RATING_POINT_SOURCE", "CUSTOMER_GLOBAL_BRAND_ID",
					"SHOP_BRAND_CUSTOMER_BINDING", "CUSTOMER_BRAND_SOURCE", "POINT_EFFECTIVE_SCOPE" }, params);

			boolean brandControl = BoolStr.getBoolean((String) singleParaMap.get("CUSTOMER_BRAND_CONTROL"));
			String globalBrandId = (String) singleParaMap.get("CUSTOMER_GLOBAL_BRAND_ID");
			if (globalBrandId != null) {
				globalBrandId = globalBrandId.trim();
				if (globalBrandId.length() == 0)
					globalBrandId = null;
			}
			String brandSource = (String) singleParaMap.get("CUSTOMER_BRAND_SOURCE");
			// An empty brand source falls back to shop brand ("SH") when shop-brand binding is on;
			// brandSource must not be null here.
			if (brandSource.length() == 0 && BoolStr.getBoolean((String) singleParaMap.get("SHOP_BRAND_CUSTOMER_BINDING")))
				brandSource = "SH";

			RecordSet teaStatement = new RecordSet();
			if (brandControl && brandSource.equalsIgnoreCase("SH")) {
				// The (DELIV_VAL - DELIV_VAL) columns give zero-valued PNT_PS and PNT_ENC fields
				// of the right numeric type, filled in later by the point calculation.
				ns.prepare(new StringBuilder().append("SELECT $IIF$(D.BRAND_ID IS NULL, C.BRAND_ID, D.BRAND_ID) AS BRAND_ID,")
						.append(" F.PROD_CAT_ID, A.DISC_RATE, A.DELIV_VAL, (A.DELIV_VAL - A.DELIV_VAL) AS PNT_PS,")
						.append(" (A.DELIV_VAL - A.DELIV_VAL) AS PNT_ENC FROM (((((CDO_DTL A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM))")
						.append("INNER JOIN CUO G ON (B.CUO_NUM = G.CUO_NUM))  INNER JOIN SHOP C ON (G.SHOP_ID = C.SHOP_ID))")
						.append(" LEFT OUTER JOIN SHOP D ON (B.DELIV_WAREH_ID = D.SHOP_ID))")
						.append(" LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID))")
						.append(" LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID) WHERE A.CDO_NUM = :CDO_NUM ORDER BY $IIF$(D.BRAND_ID IS NULL, C.BRAND_ID, D.BRAND_ID)").toString());
			} else if (brandControl && brandSource.equalsIgnoreCase("MB"))
				ns.prepare(new StringBuilder().append("SELECT D.MAIN_BRAND_ID AS BRAND_ID, C.PROD_CAT_ID,")
						.append(" A.DISC_RATE, A.DELIV_VAL, (A.DELIV_VAL - A.DELIV_VAL) AS PNT_PS,")
						.append(" (A.DELIV_VAL - A.DELIV_VAL) AS PNT_ENC")
						.append(" FROM ((CDO_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))")
						.append(" LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))")
						.append(" LEFT OUTER JOIN BRAND D ON (C.BRAND_ID = D.BRAND_ID) WHERE A.CDO_NUM = :CDO_NUM ORDER BY C.BRAND_ID").toString());
			else
				ns.prepare(new StringBuilder().append("SELECT C.BRAND_ID, C.PROD_CAT_ID, A.DISC_RATE, A.DELIV_VAL,")
						.append(" (A.DELIV_VAL - A.DELIV_VAL) AS PNT_PS, (A.DELIV_VAL - A.DELIV_VAL) AS PNT_ENC")
						.append(" FROM (CDO_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))")
						.append(" LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)")
						.append(" WHERE A.CDO_NUM = :CDO_NUM ORDER BY C.BRAND_ID").toString());
			ns.setString("CDO_NUM", cdoNum);

			RecordSetHelper.loadFromResultSet(ns.executeQuery(), teaStatement);

			RecordSet brands = new RecordSet();
			if (brandControl) {
				if (brandSource.equalsIgnoreCase("SH")) {
					// Under shop brand the whole order total is one brand line, taken from the
					// shop's brand; a shop with no brand yields no line.
					ns.prepare(new StringBuilder().append("SELECT B.BRAND_ID, A.TTL_DELIV_VAL AS VAL,")
							.append(" (A.TTL_DELIV_VAL - A.TTL_DELIV_VAL) AS PNT_PS,")
							.append(" A.TTL_DELIV_VAL - A.TTL_DELIV_VAL AS PNT_ENC")
							.append(" FROM ((CDO A INNER JOIN CUO C ON (A.CUO_NUM = C.CUO_NUM ))")
							.append("INNER JOIN SHOP B ON (C.SHOP_ID = B.SHOP_ID)) WHERE A.CDO_NUM = :CDO_NUM AND B.BRAND_ID IS NOT NULL").toString());
					ns.setString("CDO_NUM", cdoNum);
				} else if (brandSource.equalsIgnoreCase("MB")) {
					ns.prepare(new StringBuilder().append("SELECT D.MAIN_BRAND_ID AS BRAND_ID, SUM(A.DELIV_VAL) AS VAL,")
							.append(" SUM(A.DELIV_VAL - A.DELIV_VAL) AS PNT_PS,")
							.append(" SUM(A.DELIV_VAL - A.DELIV_VAL) AS PNT_ENC FROM ((CDO_DTL A")
							.append(" LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))")
							.append(" LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))")
							.append(" LEFT OUTER JOIN BRAND D ON (C.BRAND_ID = D.BRAND_ID) WHERE A.CDO_NUM = :CDO_NUM GROUP BY D.MAIN_BRAND_ID ORDER BY D.MAIN_BRAND_ID").toString());
					ns.setString("CDO_NUM", cdoNum);
				} else {
					ns.prepare(new StringBuilder().append("SELECT C.BRAND_ID, SUM(A.DELIV_VAL) AS VAL, SUM(A.DELIV_VAL - A.DELIV_VAL) AS PNT_PS,")
							.append(" SUM(A.DELIV_VAL - A.DELIV_VAL) AS PNT_ENC FROM (CDO_DTL A")
							.append(" LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))")
							.append(" LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)")
							.append(" WHERE A.CDO_NUM = :CDO_NUM GROUP BY C.BRAND_ID ORDER BY C.BRAND_ID").toString());
					ns.setString("CDO_NUM", cdoNum);
				}
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), brands);
			}
			//积分计算

			BigDecimal pntPs = BigDecimal.ZERO;

			BigDecimal globalBrandPntPs = BigDecimal.ZERO;

			// Points are booked only for a real customer; the global customer id earns none.
			if (custId != null && custId.compareTo(Global.GLOBAL_ID) != 0 && custOwnerId != null) {
				String pntFlm = null;

				ns.prepare(new StringBuilder().append("SELECT PNT_ACC_FML, EGC_PS_FML FROM SHOP_GP_FML")
						.append(" WHERE SHOP_ID = :SHOP_ID AND FROM_DATE <= :DATE_1 AND TO_DATE >= :DATE_2").toString());
				ns.setBigDecimal("SHOP_ID", shopId);
				ns.setDate("DATE_1", new java.sql.Date(fsclDate.getTime()));
				ns.setDate("DATE_2", new java.sql.Date(fsclDate.getTime()));
				ResultSet fmlrs = ns.executeQuery();

				if (fmlrs.next())
					pntFlm = fmlrs.getString("PNT_ACC_FML");
				fmlrs.close();

				// Formula precedence: shop-group formula valid on the fiscal date, then the shop's
				// own formula, then the system default.
				if ((pntFlm == null) || pntFlm.trim().equals("")) {
					ns.prepare("SELECT PNT_ACC_FML FROM SHOP WHERE SHOP_ID = :SHOP_ID");
					ns.setBigDecimal("SHOP_ID", shopId);

					ResultSet fmlrs1 = ns.executeQuery();
					if (fmlrs1.next())
						if ((pntFlm == null) || pntFlm.trim().equals(""))
							pntFlm = fmlrs1.getString("PNT_ACC_FML");

					fmlrs1.close();
				}

				//判断是否有默认
				if ((pntFlm == null) || pntFlm.trim().equals(""))
					pntFlm = (String) sysParameters.get("POINT_ACCUMULATION_FORMULA");

				if (pntFlm.length() > 0) {
					String[] temp = pntFlm.split("\\|");
					pntFlm = "";
					for (int i = 0; i < temp.length; i++) {
						String formula = temp[i].trim();
						// A segment whose '$' is not at index 1 is taken as the single rule;
						// otherwise a segment starting with C (as in "C$...") is the
						// delivery-order rule and its first two characters are dropped.
						if (formula.indexOf('$') != 1) {// 说明是单参数
							pntFlm = formula;
							break;
						}
						//多参数且第一参数是CDO则就是提货单积分规则

						if (Character.toUpperCase(formula.charAt(0)) == 'C') {
							pntFlm = formula.substring(2);
							break;
						}
					}
				}

				if (pntFlm.length() > 0)
					//如果登陆客户所属公司不是注册公司，则积分不能是注册专属
					if (defaultOwnerId.compareTo(regUnitId) != 0) {
						PatternedCodeTable pct_point_effective_scope = new PatternedCodeTable((String) singleParaMap.get("POINT_EFFECTIVE_SCOPE"));
						String point_effective_scope = pct_point_effective_scope.get(new String[] { "PS" }, null);
						if (point_effective_scope != null && point_effective_scope.equalsIgnoreCase("R"))
							pntFlm = "";
					}

				if (pntFlm.length() > 0) {
					//客户当前品牌等级作变量

					String poR = (String) sysParameters.get("POINT_ROUND_RULE");
					if (poR != null && poR.length() > 0)
						pointRoundUnit = new RoundUnit(poR);
					BigDecimal totalDoc = sumDoc;
					PatternedCodeTable pct = new PatternedCodeTable(pntFlm);
					//如果按品牌积分

					RecordSet custBrandRS = null;
					if (brandControl) {
						custBrandRS = new RecordSet();
						ns.prepare("SELECT BRAND_ID, CUST_GRD FROM CUST_BRAND WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
						ns.setBigDecimal("CUST_ID", custId);
						ns.setBigDecimal("OWNER_ID", custOwnerId);
						RecordSetHelper.loadFromResultSet(ns.executeQuery(), custBrandRS);
					}

					//只要有一个品牌其积分单位取Brand-Amount-Formula，则其他品牌系数1也没有意义

					boolean errorMessage = false;
					boolean globalWarning = false;
					for (int i = 0; i < teaStatement.recordCount(); i++) {
						Record rec = teaStatement.getRecord(i);
						String brandId = rec.getField("BRAND_ID").getString();
						String prodCatId = rec.getField("PROD_CAT_ID").getString();
						BigDecimal keptDiscRate1 = rec.getField("DISC_RATE").getNumber();
						BigDecimal sumDoc1 = rec.getField("DELIV_VAL").getNumber();

						String custBrandGrd = custGrd;
						if (custBrandRS != null) {
							int recno = custBrandRS.locate(0, "BRAND_ID", brandId, 0);
							if (recno >= 0)
								custBrandGrd = custBrandRS.getRecord(recno).getField("CUST_GRD").getString();
						}

						//根据品牌去转换积分

						String answer = pct.get(new String[] { brandId, custBrandGrd, bspDateScope, prodCatId }, new BigDecimal[] { sumDoc1.abs(), keptDiscRate1 });
						String globalRatios = null;
						if (answer != null && brandControl && globalBrandId != null) {
							// An answer like "2+1@G" splits into the brand ratio (2) and the
							// global-brand ratio (1, marked @G).
							String[] points = answer.split("\\+");
							for (String point : points) {
								String trimmedPoint = point.trim();
								String brandType = "";
								int mark = trimmedPoint.indexOf('@');
								if (mark >= 0) {
									brandType = trimmedPoint.substring(mark + 1);
									trimmedPoint = trimmedPoint.substring(0, mark);
								}
								if (brandType.equalsIgnoreCase("G"))
									globalRatios = trimmedPoint;
								else
									answer = trimmedPoint;
							}
						}
						if (answer != null && answer.length() > 0) {
							String[] ratios = answer.split(":");
							BigDecimal pointEgc = BigDecimal.ZERO;
							// A "per:points" ratio cannot be applied per line, so it only flags
							// that points must be recomputed per brand or on the total further
							// below.
							if (ratios.length == 2)
								errorMessage = true;
							else if (ratios.length == 1) {
								// A single number is a multiplier per line, e.g. 300.00 delivered
								// x 2 gives 600 points.
								BigDecimal brandPntPs = sumDoc1.multiply(new BigDecimal(ratios[0].trim()));
								rec.getField("PNT_PS").setNumber(brandPntPs);
								rec.post();

								// Under brand control, lines without a brand add nothing to the
								// total.
								if (!brandControl || brandId.length() != 0)
									pntPs = pntPs.add(brandPntPs);
							}
						}

						if (brandControl && globalBrandId != null && globalRatios != null && globalRatios.length() > 0) {
							String[] ratio = globalRatios.split(":");
							BigDecimal brandPntEgc = BigDecimal.ZERO;

							if (ratio.length == 2)
								globalWarning = true;
							else if (ratio.length == 1) {
								BigDecimal brandPntPs = sumDoc1.multiply(new BigDecimal(ratio[0].trim()));

								globalBrandPntPs = globalBrandPntPs.add(brandPntPs);
							}
						}
					}
					//比率1:XX，则BRAND合并总额后进行计算

					//如果按品牌算，还要加上G后按全局品牌加进去

					if (!errorMessage && brandControl) {
						for (int i = 0; i < teaStatement.recordCount(); i++) {
							Record rec = teaStatement.getRecord(i);
							int recno = brands.locate(0, "BRAND_ID", rec.getField("BRAND_ID").getString(), 0);
							if (recno >= 0)
								brands.getRecord(recno).getField("PNT_PS").setNumber(brands.getRecord(recno).getField("PNT_PS").getNumber().add(rec.getField("PNT_PS").getNumber()));
						}
					}

					if (errorMessage) {
						pntPs = BigDecimal.ZERO;
						if (brandControl)
							for (int i = 0; i < brands.recordCount(); i++) {
								Record rec = brands.getRecord(i);
								String brandId = rec.getField("BRAND_ID").getString();
								BigDecimal val = rec.getField("VAL").getNumber();

								String custBrandGrd = custGrd;
								if (custBrandRS != null) {
									int recno = custBrandRS.locate(0, "BRAND_ID", brandId, 0);
									if (recno >= 0)
										custBrandGrd = custBrandRS.getRecord(recno).getField("CUST_GRD").getString();
								}

								String answer = pct.get(new String[] { brandId, custBrandGrd, bspDateScope, null }, new BigDecimal[] { val.abs(), null });

								if (answer != null) {
									String[] points = answer.split("\\+");
									for (String point : points) {
										String trimmedPoint = point.trim();
										String brandType = "";
										int mark = trimmedPoint.indexOf('@');
										if (mark >= 0) {
											brandType = trimmedPoint.substring(mark + 1);
											trimmedPoint = trimmedPoint.substring(0, mark);
										}
										if (!brandType.equalsIgnoreCase("G"))
											answer = trimmedPoint;
									}
								}

								if (answer != null && answer.length() > 0) {
									String[] ratios = answer.split(":");
									BigDecimal brandPntPs = BigDecimal.ZERO;
									if (ratios.length == 2)
										brandPntPs = val.divide(new BigDecimal(ratios[0].trim()), 0, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(ratios[1].trim()));
									else if (ratios.length == 1)
										brandPntPs = val.multiply(new BigDecimal(ratios[0].trim()));

									rec.getField("PNT_PS").setNumber(brandPntPs);
									rec.post();

									pntPs = pntPs.add(brandPntPs);
								}
							}
						else {
							// Without brand control the ratio rule is applied to the whole order
							// total; the answer must hold both parts or indexing fails.
							String[] answer = pct.get(new String[] { null, custGrd, bspDateScope, null }, new BigDecimal[] { totalDoc.abs(), null }).split(":");
							pntPs = totalDoc.divide(new BigDecimal(answer[0].trim()), 0, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(answer[1].trim()));
						}
					}
					if (brandControl && globalBrandId != null) {
						if (globalWarning) {
							globalBrandPntPs = BigDecimal.ZERO;
							for (int i = 0; i < brands.recordCount(); i++) {
								Record rec = brands.getRecord(i);
								String brandId = rec.getField("BRAND_ID").getString();
								BigDecimal val = rec.getField("VAL").getNumber();

								String custBrandGrd = custGrd;
								if (custBrandRS != null) {
									int recno = custBrandRS.locate(0, "BRAND_ID", brandId, 0);
									if (recno >= 0)
										custBrandGrd = custBrandRS.getRecord(recno).getField("CUST_GRD").getString();
								}

								String answer = pct.get(new String[] { brandId, custBrandGrd, bspDateScope, null }, new BigDecimal[] { val.abs(), null });

								String globalRatios = null;
								if (answer != null) {
									String[] points = answer.split("\\+");
									for (String point : points) {
										String trimmedPoint = point.trim();
										String brandType = "";
										int mark = trimmedPoint.indexOf('@');
										if (mark >= 0) {
											brandType = trimmedPoint.substring(mark + 1);
											trimmedPoint = trimmedPoint.substring(0, mark);
										}
										if (brandType.equalsIgnoreCase("G"))
											globalRatios = trimmedPoint;
									}
								}

								if ((globalRatios != null) && (globalRatios.length() > 0)) {
									String[] ratios = globalRatios.split(":");
									BigDecimal brandPntPs = BigDecimal.ZERO;
									if (ratios.length == 2)
										brandPntPs = val.divide(new BigDecimal(ratios[0].trim()), 0, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(ratios[1].trim()));
									else if (ratios.length == 1)
										brandPntPs = val.multiply(new BigDecimal(ratios[0].trim()));
									globalBrandPntPs = globalBrandPntPs.add(brandPntPs);
								}
							}
						}

						//全局品牌汇总积分数

						if (globalBrandPntPs.compareTo(BigDecimal.ZERO) != 0) {
							int recno = brands.locate(0, "BRAND_ID", globalBrandId, 0);
							if (recno >= 0) {
								brands.getRecord(recno).getField("PNT_PS").setNumber(brands.getRecord(recno).getField("PNT_PS").getNumber().add(globalBrandPntPs));
							} else {
								Record rec = brands.append();
								rec.getField("BRAND_ID").setString(globalBrandId);
								rec.getField("VAL").setNumber(BigDecimal.ZERO);
								rec.getField("PNT_PS").setNumber(globalBrandPntPs);
								rec.getField("PNT_ENC").setNumber(BigDecimal.ZERO);
								rec.post();
							}
						}
					}
				}
				// Under brand control the order total is rebuilt from the rounded brand rows, so
				// header and brand bookings agree.
				if (brandControl) {
					pntPs = BigDecimal.ZERO;

					for (int i = 0; i < brands.recordCount(); i++) {
						Record rec = brands.getRecord(i);
						BigDecimal brandPntPs = rec.getField("PNT_PS").getNumber();

						//小数位数和点值

						if (pointRoundUnit != null) {
							brandPntPs = pointRoundUnit.round(brandPntPs);
							rec.getField("PNT_PS").setNumber(brandPntPs);
							rec.post();
						}

						pntPs = pntPs.add(brandPntPs);
					}
				} else if (pointRoundUnit != null) {
					pntPs = pointRoundUnit.round(pntPs);
				}

				//更新CDO
				BigDecimal dot = pntPs.setScale(2, BigDecimal.ROUND_HALF_UP);

				ns.prepare("UPDATE CDO SET PNT_PS = :PNT_PS WHERE CDO_NUM = :CDO_NUM");
				ns.setString("CDO_NUM", cdoNum);
				ns.setBigDecimal("PNT_PS", dot);
				ns.executeUpdate();

				PointAccountBookerHome pointAccountBookerHome = (PointAccountBookerHome) WaiterFactory.getWaiter(PointAccountBookerHome.class);

				if (brandControl) {
					ArrayList copies = new ArrayList();
					ArrayList species = new ArrayList();
					for (int i = 0; i < brands.recordCount(); i++) {
						Record rec = brands.getRecord(i);
						BigDecimal brandPntPs = rec.getField("PNT_PS").getNumber();
						if (brandPntPs.compareTo(BigDecimal.ZERO) != 0) {
							copies.add(rec.getField("BRAND_ID").getString());
							species.add(rec.getField("PNT_PS").getNumber());
						}
					}
					// Only brands with non-zero points are booked; nothing is called when none
					// remain.
					if ((copies.size() > 0) && (!pointAccountBookerHome.updateBrandsBalance(cuoUnitId, custId, custOwnerId, financeUnitId, fsclDate, cardNum, "CDO", defaultOwnerId, cdoNum,
							(String[]) copies.toArray(new String[0]), (BigDecimal[]) species.toArray(new BigDecimal[0]), null, "", sqlResult)))
						throw new Exception((String) sqlResult.value);
				} else if ((dot != null) && (dot.compareTo(BigDecimal.ZERO) != 0))
					if (!pointAccountBookerHome.updateBalance(cuoUnitId, custId, custOwnerId, null, financeUnitId, fsclDate, cardNum, "CDO", defaultOwnerId, cdoNum, dot, BigDecimal.ZERO, "",
							sqlResult))
						throw new Exception((String) sqlResult.value);

				if (brandControl) {
					ns.prepare(new StringBuilder().append("INSERT INTO CDO_BRAND (CDO_NUM, BRAND_ID, VAL, PNT_PS)").append(" VALUES (:CDO_NUM, :BRAND_ID, :VAL, :PNT_PS)").toString());
					ns.setString("CDO_NUM", cdoNum);
					for (int i = 0; i < brands.recordCount(); i++) {
						Record rec = brands.getRecord(i);
						// Brand rows are saved only when they have a brand and either value or
						// points, so the zero-value global row is still kept.
						if (rec.getField("BRAND_ID").getString().length() > 0 && (rec.getField("VAL").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("PNT_PS").getNumber().compareTo(
								BigDecimal.ZERO) != 0)) {
							ns.setString("BRAND_ID", rec.getField("BRAND_ID").getString());
							ns.setBigDecimal("VAL", rec.getField("VAL").getNumber());
							ns.setBigDecimal("PNT_PS", rec.getField("PNT_PS").getNumber());
							ns.executeUpdate();
						}
					}
				}

				String ratingPointSource = (String) singleParaMap.get("CUSTOMER_RATING_POINT_SOURCE");
				ns.prepare(new StringBuilder().append("UPDATE CUST SET CST_ADD_UP = CST_ADD_UP + :CST_ADD_UP,")
						.append(" RATING_PNT = $IIF$(RATING_PNT IS NULL, 0, RATING_PNT) + :RATING_PNT, LAST_TX_VAL = :LAST_TX_VAL, LAST_TX_DATE = :LAST_TX_DATE")
						.append(" WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID").toString());
				ns.setBigDecimal("CST_ADD_UP", sumDoc);
				ns.setBigDecimal("RATING_PNT", ratingPointSource.equalsIgnoreCase("CST_ADD_UP") ? sumDoc : BigDecimal.ZERO);
				ns.setBigDecimal("LAST_TX_VAL", sumDoc);
				ns.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
				ns.setBigDecimal("CUST_ID", custId);
				ns.setBigDecimal("OWNER_ID", custOwnerId);
				// Brand totals are updated only when exactly one customer row matched.
				if (ns.executeUpdate() == 1 && brandControl) {
					String customerInitialGrade = (String) singleParaMap.get("CUSTOMER_INITIAL_GRADE");
					NamedStatement ns2 = null;
					NamedStatement ns3 = null;
					for (int i = 0; i < brands.recordCount(); i++) {
						Record rec = brands.getRecord(i);
						if ((rec.getField("BRAND_ID").getString().length() > 0) && (rec.getField("VAL").getNumber().compareTo(BigDecimal.ZERO) != 0)) {
							BigDecimal val = rec.getField("VAL").getNumber();
							String brandId = rec.getField("BRAND_ID").getString();

							if (ns2 == null) {
								ns2 = new NamedStatement(TxUnit.getConnection());
								ns2.prepare(new StringBuilder().append("UPDATE CUST_BRAND SET CST_ADD_UP = CST_ADD_UP + :CST_ADD_UP,")
										.append(" RATING_PNT = $IIF$(RATING_PNT IS NULL, 0, RATING_PNT) + :RATING_PNT, LAST_TX_VAL = :LAST_TX_VAL, LAST_TX_DATE = :LAST_TX_DATE")
										.append(" WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND BRAND_ID = :BRAND_ID").toString());
								ns2.setBigDecimal("CUST_ID", custId);
								ns2.setBigDecimal("OWNER_ID", custOwnerId);
							}
							ns2.setBigDecimal("CST_ADD_UP", val);
							ns2.setBigDecimal("RATING_PNT", ratingPointSource.equalsIgnoreCase("CST_ADD_UP") ? val : BigDecimal.ZERO);
							ns2.setBigDecimal("LAST_TX_VAL", val);
							ns2.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
							ns2.setString("BRAND_ID", brandId);

							// No CUST_BRAND row yet: one is created with the brand's initial grade
							// and that grade's discount rate; if no grade is configured, the
							// customer's grade and rate from earlier are used.
							if (ns2.executeUpdate() == 0) {
								if ((customerInitialGrade != null) && (customerInitialGrade.length() > 0)) {
									PatternedCodeTable pct = new PatternedCodeTable((String) singleParaMap.get("CUSTOMER_INITIAL_GRADE"));
									custGrd = pct.get(new String[] { brandId }, null);

									if ((custGrd != null) && (custGrd.length() > 0)) {
										ns.prepare("SELECT DISC_RATE FROM CUST_GRD WHERE CUST_GRD = :CUST_GRD");
										ns.setString("CUST_GRD", custGrd);
										ResultSet temp = ns.executeQuery();
										if (temp.next())
											keptDiscRate = temp.getBigDecimal("DISC_RATE");
										temp.close();
									}
								}

								if (ns3 == null) {
									ns3 = new NamedStatement(TxUnit.getConnection());
									ns3.prepare(new StringBuilder().append("INSERT INTO CUST_BRAND (CUST_ID, OWNER_ID, BRAND_ID,")
											.append(" CST_ADD_UP, PNT_ADD_UP, PNT_AVL, RATING_PNT, LAST_TX_VAL, LAST_TX_DATE, CUST_GRD, DISC_RATE) VALUES")
											.append(" (:CUST_ID, :OWNER_ID, :BRAND_ID, :CST_ADD_UP, 0, 0, :RATING_PNT, :LAST_TX_VAL, :LAST_TX_DATE, :CUST_GRD, :DISC_RATE)").toString());
									ns3.setBigDecimal("CUST_ID", custId);
									ns3.setBigDecimal("OWNER_ID", custOwnerId);
								}
								ns3.setString("BRAND_ID", brandId);
								ns3.setBigDecimal("CST_ADD_UP", val);
								ns3.setBigDecimal("RATING_PNT", ratingPointSource.equalsIgnoreCase("CST_ADD_UP") ? val : BigDecimal.ZERO);
								ns3.setBigDecimal("LAST_TX_VAL", val);
								ns3.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
								ns3.setString("CUST_GRD", custGrd);
								ns3.setBigDecimal("DISC_RATE", keptDiscRate);
								ns3.executeUpdate();
							}
						}
					}
					if (ns2 != null)
						ns2.close();
					if (ns3 != null)
						ns3.close();
				}

				//即时升/降级

				params = new HashMap();
				params.put("OWNER_ID", custOwnerId);
				if (BoolStr.getBoolean(sysParameter.getValueByEnv("CUSTOMER_INSTANT_RATING", params))) {
					CustomerRatingHome custRating = (CustomerRatingHome) WaiterFactory.getWaiter(CustomerRatingHome.class);
					HashMap kwargs = new HashMap();
					VariantHolder result = new VariantHolder();

					if (brandControl)
						for (int i = 0; i < brands.recordCount(); i++) {
							Record rec = brands.getRecord(i);
							kwargs.put("BRAND_ID", rec.getField("BRAND_ID").getString());
							kwargs.put("CST_VAL", rec.getField("VAL").getNumber());
							if (!custRating.instantRate(new Object[] { custId, custOwnerId }, kwargs, result, sqlResult))
								throw new Exception((String) sqlResult.value);
						}
					else {
						kwargs.put("CST_VAL", sumDoc);

						if (!custRating.instantRate(new Object[] { custId, custOwnerId }, kwargs, result, sqlResult))
							throw new Exception((String) sqlResult.value);
					}
				}
			}

			//作废增值税发票

			if (docCivNum != null && docCivNum.length() > 0) {
				// The existing invoice is voided only when some line was delivered short (a null
				// delivered quantity counting as zero).
				ns.prepare(new StringBuilder().append("SELECT COUNT(*) AS CNT FROM (CDO A")
						.append(" INNER JOIN CDO_DTL B ON (A.CDO_NUM = B.CDO_NUM))")
						.append(" WHERE A.CDO_NUM = :CDO_NUM AND B.QTY <> $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY)").toString());
				ns.setString("CDO_NUM", cdoNum);
				ResultSet rs2 = ns.executeQuery();
				boolean cnt = false;
				if (rs2.next())
					if (rs2.getInt("CNT") > 0)
						cnt = true;
				rs2.close();

				if (cnt) {
					// The invoice belongs to the unit given by the retail site: shop unit for
					// "SH", main store owner for "MS", otherwise the delivering unit. OWNER_ID is
					// switched for the call and restored in finally.
					BigDecimal stoUnitId = rtSite.equals("SH") ? cuoUnitId : rtSite.equals("MS") ? mainStoreOwnerId : ownerId;
					CustomerInvoiceHome cold = (CustomerInvoiceHome) WaiterFactory.getWaiter(CustomerInvoiceHome.class);
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", stoUnitId);
					try {
						if (!cold.abolish(docCivNum, null, sqlResult))
							throw new Exception((String) sqlResult.value);
					} finally {
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", defaultOwnerId);
					}
				}
			}

			String autoGenSite = sysParameter.getValue("CUSTOMER_INVOICE_AUTO_GENERATE_SITE");
			BigDecimal totalQty = new BigDecimal(0);
			for (int i = 0; i < cdoDtls.recordCount(); i++)
				totalQty = totalQty.add(cdoDtls.getRecord(i).getField("QTY").getNumber());
			// An invoice is generated only when required, the auto-generate site is "SD" or "TA",
			// none exists yet and the receipt quantities do not sum to zero.
			if (BoolStr.getBoolean(civReqd) && (autoGenSite.equals("SD") || autoGenSite.equals("TA")) && docCivNum == null && totalQty.compareTo(BigDecimal.ZERO) != 0)
				createInvoiceFromOrder(cdoNum);

			if (cuoNum != null && cuoNum.length() > 0) {
				CustomerOrderHome customerOrder = (CustomerOrderHome) WaiterFactory.getWaiter(CustomerOrderHome.class);

				if (!customerOrder.takeAway(cuoNum, receipt, sqlResult))
					throw new Exception((String) sqlResult.value);
			}

			// Deducts the settled value and rounded threshold value from the customer order
			// balances; both come from this run, so a second call would deduct again.
			ns.prepare(new StringBuilder().append("UPDATE CUO SET AP_BAL = AP_BAL - :AP_BAL, AP_TH_BAL = AP_TH_BAL - :AP_TH_BAL").append(" WHERE CUO_NUM = :CUO_NUM ").toString());
			ns.setString("CUO_NUM", cuoNum);
			ns.setBigDecimal("AP_BAL", ttlVal);
			ns.setBigDecimal("AP_TH_BAL", stlThVal);
			ns.executeUpdate();

		}

		ns.close();
	}

}
