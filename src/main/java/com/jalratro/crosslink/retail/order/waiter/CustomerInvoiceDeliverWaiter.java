/*
 * Lists delivery (CDO) rows that still need a CIV, and for chosen rows either creates a CIV or
 * moves an existing one forward through confirm, check and post, then for delivery way "D" also
 * builds and consigns a CRR receipt. list adds a row filter to BASE_SQL that ties rows to the
 * session's OWNER_ID topic and the user's starting date. Its output rows carry the fields generate
 * later reads from cds. generate does all its work on the transaction connection from TxUnit. It
 * grants a passkey and switches the session OWNER_ID topic per row, and finally blocks restore
 * both.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.transport.homeintf.CourierReceiptHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerInvoiceDeliverHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerInvoiceHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * CustomerInvoiceDeliverWaiter是实现CustomerInvoiceDeliverHome接口的Waiter。
 * 
 * @see CustomerInvoiceDeliverHome
 * 
 */
public class CustomerInvoiceDeliverWaiter implements CustomerInvoiceDeliverHome {

	/**
	 * BASE_SQL是数模对应的基本SQL申明常量。
	 */
	private final static String BASE_SQL = "SELECT  "
			+ "A.CDO_NUM, A.DOC_DATE, A.CUO_NUM, A.DELIV_UNIT_ID, " + // 0-3
			" A.DELIV_WAREH_ID, C1.UNIT_NUM AS DELIV_WAREH_NUM, B.UNIT_NAME AS DELIV_WAREH_NAME, " + // 4-6
			" A.DELIV_FSCL_UNIT_ID, D1.UNIT_NUM AS DELIV_FSCL_UNIT_NUM, " + // 7-8
			" D.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, D.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, " + // 9-10
			" A.REQD_DATE, A.DELIV_WAY, A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, " + // 11-17
			" A.CUST_COM, A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, A.CRR_NUM, " + // 18-22
			" H.UNIT_ID AS CUO_UNIT_ID, H.RCC_ID, H.CIV_TITLE, H.CIV_CNT, H.CIV_REQD, " + // 23-27
			" H.FWDR_ID, E1.UNIT_NUM AS FWDR_NUM, E.UNIT_CODE AS FWDR_CODE, E.UNIT_NAME AS FWDR_NAME, " + // 28-31
			" A.CIV_NUM, A.TTL_QTY, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, " + // 32-36
			" A.TTL_RTN_QTY, A.TTL_RTN_VAL, A.PNT_PS, " + // 37-39
			" A.OPR_ID , F.PRSNL_CODE AS OPR_CODE, F1.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, " + // 40-44
			" A.CHKR_ID, G1.PRSNL_NUM AS CHKR_NUM, G.PRSNL_CODE AS CHKR_CODE, G.FULL_NAME AS CHKR_NAME, " + // 45-48
			" A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " + // 49-54
			" FROM ((((((((((((((CDO A " +
			" INNER JOIN CUO H ON (A.CUO_NUM = H.CUO_NUM)) " +
			" LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID  = C.WAREH_ID)) " +
			" LEFT OUTER JOIN SYS_UNIT_OWNER C1 ON (C.WAREH_ID = C1.UNIT_ID AND C.OWNER_ID = C1.OWNER_ID)) " +
			" LEFT OUTER JOIN SYS_UNIT B ON (A.DELIV_WAREH_ID = B.UNIT_ID)) " +
			" LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_FSCL_UNIT_ID  = D.UNIT_ID)) " +
			" LEFT OUTER JOIN SYS_UNIT_OWNER D1 ON (D.UNIT_ID = D1.UNIT_ID AND D.CTRL_UNIT_ID = D1.OWNER_ID)) " +
			" LEFT OUTER JOIN SYS_UNIT E ON (H.FWDR_ID = E.UNIT_ID)) " +
			" LEFT OUTER JOIN SYS_UNIT_OWNER E1 ON (E.UNIT_ID = E1.UNIT_ID AND E.CTRL_UNIT_ID = E1.OWNER_ID)) " +
			" LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) " +
			" LEFT OUTER JOIN SYS_PRSNL_OWNER F1 ON (F.PRSNL_ID = F1.PRSNL_ID AND F.CTRL_UNIT_ID = F1.OWNER_ID)) " +
			" LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) " +
			" LEFT OUTER JOIN SYS_PRSNL_OWNER G1 ON (G.PRSNL_ID = G1.PRSNL_ID AND G.CTRL_UNIT_ID = G1.OWNER_ID)) " +
			" LEFT OUTER JOIN RCC J ON (H.RCC_ID = J.RCC_ID)) " +
			" LEFT OUTER JOIN SHOP K ON (J.MAIN_STORE_ID = K.SHOP_ID))";

	// ~ Methods
	// ==========================================================================================

	/**
	 * list方法实现。
	 * 
	 * @see CustomerInvoiceDeliverHome#list
	 */
	public boolean list(Object filter, VariantHolder<Object> result, VariantHolder<String> message) {
		// Rows are loaded into the RecordSet the caller put in result.value, since it is cast
		// rather than created here. The method returns true on success; on any exception it fills
		// message and returns false.
		try {
			// 检查是否启用了该模数的模数设定
			AttributeJudger.checkEnabled("RETAIL.ORDER");
			// RecordSet。
			RecordSet out = (RecordSet) result.value;
			// Maps field names that may appear in filter to the qualified column expressions of
			// the joined query, so ProvideHelper can turn filter conditions into SQL on the right
			// table alias.
			HashMap alias = new HashMap();
			alias.put("CDO_NUM", "A.CDO_NUM");
			alias.put("DOC_DATE", "A.DOC_DATE");
			alias.put("CUO_NUM", "A.CUO_NUM");
			alias.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			alias.put("DELIV_WAREH_NUM", "C1.UNIT_NUM");
			alias.put("DELIV_WAREH_CODE", "C.UNIT_CODE");
			alias.put("DELIV_WAREH_NAME", "C.UNIT_NAME");
			alias.put("DELIV_FSCL_UNIT_ID", "A.DELIV_FSCL_UNIT_ID");
			alias.put("DELIV_FSCL_UNIT_NUM", "D1.UNIT_NUM");
			alias.put("DELIV_FSCL_UNIT_CODE", "D.UNIT_CODE");
			alias.put("DELIV_FSCL_UNIT_NAME", "D.UNIT_NAME");
			alias.put("REQD_DATE", "A.REQD_DATE");
			alias.put("DELIV_WAY", "A.DELIV_WAY");
			alias.put("FWDR_ID", "A.FWDR_ID");
			alias.put("FWDR_NUM", "E1.UNIT_NUM");
			alias.put("FWDR_CODE", "E.UNIT_CODE");
			alias.put("FWDR_NAME", "E.UNIT_NAME");
			alias.put("CUST_PSTD", "A.CUST_PSTD");
			alias.put("CUST_PVN", "A.CUST_PVN");
			alias.put("CUST_CTY", "A.CUST_CTY");
			alias.put("CUST_DIST", "A.CUST_DIST");
			alias.put("CUST_ADDR", "A.CUST_ADDR");
			alias.put("CUST_COM", "A.CUST_COM");
			alias.put("CUST_NAME", "A.CUST_NAME");
			alias.put("CUST_TEL_NUM", "A.CUST_TEL_NUM");
			alias.put("CUST_MBL_NUM", "A.CUST_MBL_NUM");
			alias.put("CRR_NUM", "A.CRR_NUM");
			alias.put("CIV_REQD", "H.CIV_REQD");
			alias.put("CIV_NUM", "A.CIV_NUM");
			alias.put("TTL_QTY", "A.TTL_QTY");
			alias.put("TTL_VAL", "A.TTL_VAL");
			alias.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
			alias.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
			alias.put("TTL_RTN_QTY", "A.TTL_RTN_QTY");
			alias.put("TTL_RTN_VAL", "A.TTL_RTN_VAL");
			alias.put("PNT_PS", "A.PNT_PS");
			alias.put("OPR_ID", "A.OPR_ID");
			alias.put("OPR_NUM", "F1.PRSNL_NUM");
			alias.put("OPR_CODE", "F.PRSNL_CODE");
			alias.put("OPR_NAME", "F.FULL_NAME");
			alias.put("OP_TIME", "A.OP_TIME");
			alias.put("CHKR_ID", "A.CHKR_ID");
			alias.put("CHKR_NUM", "G1.PRSNL_NUM");
			alias.put("CHKR_CODE", "G.PRSNL_CODE");
			alias.put("CHKR_NAME", "G.FULL_NAME");
			alias.put("CHK_TIME", "A.CHK_TIME");
			alias.put("EFFECTIVE", "A.EFFECTIVE");
			alias.put("PROGRESS", "A.PROGRESS");
			alias.put("SUSPENDED", "A.SUSPENDED");
			alias.put("CANCELLED", "A.CANCELLED");
			alias.put("REMARKS", "A.REMARKS");

			// 准备数据库Connection
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// A row is visible only when its RCC's RT_SITE matches one of three values and the
			// column tied to that value equals the session owner: A.DELIV_UNIT_ID for "WH",
			// H.UNIT_ID for "SH", K.OWNER_ID for "MS". generate uses the same three-way rule to
			// pick the owner of the CIV.
			StringBuffer securityFilter = new StringBuffer();
			securityFilter
					.append("((J.RT_SITE = :RT_SITE_1 AND A.DELIV_UNIT_ID = :UNIT_ID_1)");
			securityFilter
					.append(" OR (J.RT_SITE = :RT_SITE_2 AND H.UNIT_ID = :UNIT_ID_2) ");
			securityFilter
					.append(" OR (J.RT_SITE = :RT_SITE_3 AND K.OWNER_ID = :UNIT_ID_3))");
			// Keeps only CDOs whose CUO has CIV_REQD "T", that have no CIV_NUM yet, are effective
			// and not suspended, and whose delivered value differs from the returned value. For
			// example 100 delivered and 100 returned is dropped, because the CIV amount generate
			// computes would be zero.
			securityFilter.append(" AND H.CIV_REQD = :CIV_REQD ");
			securityFilter.append(" AND A.CIV_NUM IS NULL ");
			securityFilter.append(" AND A.EFFECTIVE = :EFFECTIVE ");
			securityFilter.append(" AND A.SUSPENDED = :SUSPENDED ");
			securityFilter.append(" AND A.TTL_DELIV_VAL <> A.TTL_RTN_VAL ");
			// The session's OWNER_ID topic is bound to all three UNIT_ID parameters below.
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

			// A failed permission check throws its message, which the catch block formats before
			// returning false.
			if (!userPa.validate(null, "CUSTOMER_DELIVERY_ORDER_VIEW", userId, message))
				throw new Exception(message.value);

			// 检查有效数据开始日期属性值，获得SQL Filter子句。
			VariantHolder dataAttr = new VariantHolder();
			// getStartingDate leaves dataAttr.value null when no starting date applies, and then
			// no date condition is added.
			if (!userPa.getStartingDate(null, dataAttr, message))
				throw new Exception(message.value);

			if (dataAttr.value != null) {
				// 生成附加查询条件
				if (securityFilter.length() > 0) {
					securityFilter.append(" AND ");
				}

				// The date is written as eight digits, year then month then day, inside
				// $STRTODATE$(...) as a string literal, not as a bound parameter.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				securityFilter.append(
						"(A.DOC_DATE >= $STRTODATE$('" + sdf.format((Date) dataAttr.value) + "'))");
			}

			// 使用ProvideHelper生成查询动态SQL语句。
			ProvideHelper.composeSql(stmt, BASE_SQL, securityFilter.toString(), "", "", "A.CDO_NUM",
					filter, alias);
			// 装载过滤参数。
			stmt.setString("RT_SITE_1", "WH");
			// These values are bound after composeSql has put securityFilter, with its named
			// placeholders, into stmt.
			stmt.setBigDecimal("UNIT_ID_1", userId);
			stmt.setString("RT_SITE_2", "SH");
			stmt.setBigDecimal("UNIT_ID_2", userId);
			stmt.setString("RT_SITE_3", "MS");
			stmt.setBigDecimal("UNIT_ID_3", userId);
			// CIV_REQD and EFFECTIVE must be "T" and SUSPENDED must be "F".
			stmt.setString("CIV_REQD", "T");
			stmt.setString("EFFECTIVE", "T");
			stmt.setString("SUSPENDED", "F");

			// 执行查询。
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), out);
			// 关闭数据库资源。
			stmt.close();
		} catch (Exception x) {
			// 格式化异常。
			ExceptionFormat.format(x, message);
			return false;
		}
		return true;
	}

	/**
	 * generate方法实现。
	 * 
	 * @see CustomerInvoiceDeliverHome#generate
	 */
	public boolean generate(Object pars, Object cds, VariantHolder<ArrayList<Object[]>> createdDocList,
			VariantHolder<String> message) {
		// pars is a HashMap whose optional DELIV_WAY and FWDR_ID entries override each row's
		// values. cds holds rows laid out as list returns them. Each created document is reported
		// as {cdoNum, type, key}.
		try {
			HashMap parsRsList = (HashMap) pars;
			RecordSet cdoList = (RecordSet) cds;

			// 准备数据库Connection
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			ArrayList createdDocs = new ArrayList();
			// The list is assigned before the loop, so after a failure the caller still holds the
			// entries added so far, even though false is returned.
			createdDocList.value = createdDocs;
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Records whether a passkey was already held, so the finally block revokes only one
			// granted here.
			boolean passedCheck = userPa.hasPasskey();
			try {
				userPa.grantPasskey();
				CustomerInvoiceHome civWaiter = WaiterFactory
						.getWaiter(CustomerInvoiceHome.class);
				CourierReceiptHome crrWaiter = WaiterFactory
						.getWaiter(CourierReceiptHome.class);
				VariantHolder recordSetHolder = new VariantHolder();// 初始化RecordSet。
				recordSetHolder.value = new RecordSet();
				VariantHolder keyValueHolder = new VariantHolder();
				VariantHolder crrStructHolder = new VariantHolder();

				// Fills recordSetHolder with an empty CIV record set. Its format is reused for
				// every new CIV built in the loop.
				if (!civWaiter.getStructure(recordSetHolder, message))
					throw new Exception(message.value);

				// 循环数据集中所有记录
				for (int i = 0; i < cdoList.recordCount(); i++) {
					// Every record in cds must have DELIV_UNIT_ID, CDO_NUM, CUO_NUM, TTL_QTY,
					// TTL_DELIV_VAL, TTL_RTN_VAL, DELIV_WAREH_ID and the customer address fields.
					BigDecimal delivUnitId = cdoList.getRecord(i).getField("DELIV_UNIT_ID").getNumber();
					String cdoNum = cdoList.getRecord(i).getField("CDO_NUM").getString();
					String cuoNum = cdoList.getRecord(i).getField("CUO_NUM").getString();
					String archiveFunc = null;
					BigDecimal cuoUnitId = null;
					// These defaults stay when the CUO query finds no row. An rtSite of "" matches
					// no owner branch, so the owner registered later is null.
					String rccId = "";
					String rtSite = "";
					String civTitle = "";
					String civCnt = "";
					BigDecimal fwdrId = null;
					String freePstg = "";
					BigDecimal shopOwnerId = null;
					// 提取客户订单的归属单位、零售渠道、开票及承运信息。
					stmt.prepare("SELECT A.UNIT_ID, A.RCC_ID, B.RT_SITE, B.MAIN_STORE_ID, C.OWNER_ID, A.CIV_TITLE, A.CIV_CNT,"
							+ " A.FWDR_ID, A.FREE_PSTG " + " FROM ((CUO A " + " LEFT OUTER JOIN RCC B ON (A.RCC_ID = B.RCC_ID)) "
							+ " LEFT OUTER JOIN SHOP C ON (B.MAIN_STORE_ID = C.SHOP_ID)) " + " WHERE A.CUO_NUM = :CUO_NUM");
					stmt.setString("CUO_NUM", cuoNum);
					// Only the first matching CUO row is read.
					ResultSet rs = stmt.executeQuery();

					if (rs.next()) {
						cuoUnitId = rs.getBigDecimal("UNIT_ID");
						rccId = rs.getString("RCC_ID");
						rtSite = rs.getString("RT_SITE");
						civTitle = rs.getString("CIV_TITLE");
						civCnt = rs.getString("CIV_CNT");
						fwdrId = rs.getBigDecimal("FWDR_ID");
						freePstg = rs.getString("FREE_PSTG");
						shopOwnerId = rs.getBigDecimal("OWNER_ID");
					}

					// 取发货方式与发货承运商Id值
					String delivWay = parsRsList.get("DELIV_WAY") == null
							? cdoList.getRecord(i).getField("DELIV_WAY").getString()
							: (String) parsRsList.get("DELIV_WAY");
					// A FWDR_ID in pars replaces the CUO's value, both for a new CIV and for the
					// CRR receipt.
					if (parsRsList.get("FWDR_ID") != null) {
						fwdrId = (BigDecimal) parsRsList.get("FWDR_ID");
					}
					// 检查客户开票单状态
					stmt.prepare("SELECT A.CIV_NUM, A.PROGRESS" + " FROM CIV A" + " WHERE A.CDO_NUM = :CDO_NUM"
							+ " AND A.CANCELLED = :CANCELLED AND A.PROGRESS <> :PROGRESS" + " ORDER BY A.DOC_DATE");
					// Looks for a non-cancelled CIV of this CDO whose progress is not "PS". With
					// several, the one with the earliest DOC_DATE wins.
					stmt.setString("CDO_NUM", cdoNum);
					stmt.setString("CANCELLED", "F");
					stmt.setString("PROGRESS", "PS");
					rs = stmt.executeQuery();

					// 初始化记录集对象
					DeltaRecordSet cuoDeltaRecordSet = null;
					String civNum = "";
					String progress = "";
					if (rs.next()) {
						civNum = rs.getString("CIV_NUM");
						progress = rs.getString("PROGRESS");
					}
					// Both are closed before the waiter calls, and stmt is prepared again on the
					// next pass.
					rs.close();
					stmt.close();
					// 如果没有找到客户开票单，生成客户开票单单据，否则推进其进度。
					boolean findCiv = false;
					// An existing CIV is only advanced. Otherwise a new one-row CIV is built from
					// the CDO and CUO data.
					if (civNum != null && civNum.length() != 0)
						findCiv = true;
					else {
						RecordSet out = new RecordSet(((RecordSet) recordSetHolder.value).getFormat());
						Record record = out.append();
						record.getField("CUO_NUM").setString(cdoList.getRecord(i).getField("CUO_NUM").getString());
						record.getField("CDO_NUM").setString(cdoList.getRecord(i).getField("CDO_NUM").getString());
						record.getField("DELIV_WAY").setString(delivWay);
						record.getField("CIV_TITLE").setString(civTitle);
						record.getField("CIV_CNT").setString(civCnt);
						// TTL_VAL below is delivered value minus returned value. For example 500
						// delivered and 120 returned gives 380.
						record.getField("TTL_QTY").setNumber(cdoList.getRecord(i).getField("TTL_QTY").getNumber());
						// 计算开票金额
						record.getField("TTL_VAL").setNumber(cdoList.getRecord(i).getField("TTL_DELIV_VAL").getNumber()
								.subtract(cdoList.getRecord(i).getField("TTL_RTN_VAL").getNumber()));
						record.getField("FWDR_ID").setNumber(fwdrId);
						record.post();
						// 保存客户开票单到DeltaRecordSet，并标记为新增记录
						cuoDeltaRecordSet = new DeltaRecordSet();
						RecordSetHelper.saveToDeltaRecordSet(out, cuoDeltaRecordSet);
						// Marks record 0 as a new row, so civWaiter.add inserts it.
						cuoDeltaRecordSet.setState(0, 1);
					}

					// 按零售渠道确定客户开票单的归属单位
					BigDecimal oldOwnerId = null;
					// Any other RT_SITE value leaves the owner null.
					if (rtSite.equals("WH")) {
						oldOwnerId = delivUnitId;
					} else if (rtSite.equals("SH")) {
						oldOwnerId = cuoUnitId;
					} else if (rtSite.equals("MS")) {
						oldOwnerId = shopOwnerId;
					}

					// 临时切换当前归属单位处理客户开票单
					BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
					try {
						// The CIV calls below run under the chosen owner. The finally block puts
						// the caller's owner back even when a call fails.
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);

						// "PG" runs confirm, check and post, "CN" runs check and post, and "CK"
						// runs only post. Any other progress leaves the CIV as it is. The || chain
						// stops at the first step that fails and throws its message.
						if (findCiv) {
							// 读取进度属性
							if (progress.equals("PG")) {
								// 确认、审核、过帐
								if (!civWaiter.confirm(civNum, null, message)
										|| !civWaiter.check(civNum, null, message)
										|| !civWaiter.post(civNum, null, message))
									throw new Exception(message.value);
							} else if (progress.equals("CN")) {
								// 审核、过帐
								if (!civWaiter.check(civNum, null, message) || !civWaiter.post(civNum, null, message))
									throw new Exception(message.value);
							} else if (progress.equals("CK")) {
								// 过帐
								if (!civWaiter.post(civNum, null, message))
									throw new Exception(message.value);
							}
							// Puts the found number in keyValueHolder, so docRecord reports it the
							// same way as a number returned by add.
							keyValueHolder.value = civNum;
						} else {
							// 保存客户开票单
							if (!civWaiter.add(null, cuoDeltaRecordSet, keyValueHolder, null, message)
									|| !civWaiter.confirm(keyValueHolder.value, null, message)
									|| !civWaiter.check(keyValueHolder.value, null, message)
									|| !civWaiter.post(keyValueHolder.value, null, message))
								throw new Exception(message.value);
						}
					} finally {
						// Restores the owner that was read before the switch.
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldUserId);
					}
					// 记录创建的客户开票单单据
					Object[] docRecord = new Object[] { cdoNum, "CIV", keyValueHolder.value };
					// A CIV entry is recorded for every processed CDO, whether the CIV was new or
					// already existed.
					createdDocs.add(docRecord);

					// 如果发货方式为D，生成快递收据
					if ("D".equals(delivWay)) {
						// The CRR is made only when the effective delivery way, after the pars
						// override, is "D".
						WarehouseHome who = WaiterFactory.getWaiter(WarehouseHome.class);
						VariantHolder dataFrame = new VariantHolder();
						dataFrame.value = new RecordSet();
						// 根据仓库Id值查出该仓库，并创建快递收据单据。
						if (!who.get(cdoList.getRecord(i).getField("DELIV_WAREH_ID").getNumber(), dataFrame, message))
							throw new Exception(message.value);

						// The first warehouse record supplies the sender data. CITY fills both
						// ORIGIN and FROM_CTY, and TEL_NUM fills both sender phone fields.
						Record record = ((RecordSet) dataFrame.value).getRecord(0);

						// Fresh sets for each CDO, [0] for the receipt header and [1] for its
						// items, so rows from an earlier CRR do not carry over.
						crrStructHolder.value = new RecordSet[] { new RecordSet(), new RecordSet() };

						if (!crrWaiter.getStructure(crrStructHolder, message))
							throw new Exception(message.value);

						RecordSet out = ((RecordSet[]) crrStructHolder.value)[0];
						Record receiptRecord = out.append(); // 添加快递收据单记录
						receiptRecord.getField("WAREH_ID").setNumber(cdoList.getRecord(i).getField("DELIV_WAREH_ID").getNumber());
						receiptRecord.getField("RCC_ID").setString(rccId);
						receiptRecord.getField("FREE_PSTG").setString(freePstg);
						// With no forwarder from the CUO or from pars, FWDR_ID stays unset.
						if (fwdrId != null)
							receiptRecord.getField("FWDR_ID").setNumber(fwdrId);
						receiptRecord.getField("ORIGIN").setString(record.getField("CITY").getString());
						receiptRecord.getField("FROM_PSTD").setString(record.getField("POSTCODE").getString());
						receiptRecord.getField("FROM_PVN").setString(record.getField("PROVINCE").getString());
						receiptRecord.getField("FROM_CTY").setString(record.getField("CITY").getString());
						receiptRecord.getField("FROM_DIST").setString(record.getField("DISTRICT").getString());
						receiptRecord.getField("FROM_ADDR").setString(record.getField("ADDRESS").getString());
						receiptRecord.getField("FROM_COM").setString(record.getField("CTRL_UNIT_NAME").getString());
						receiptRecord.getField("SNDR_NAME").setString(record.getField("LM_NAME").getString());
						receiptRecord.getField("SNDR_TEL_NUM").setString(record.getField("TEL_NUM").getString());
						receiptRecord.getField("SNDR_MBL_NUM").setString(record.getField("TEL_NUM").getString());
						// The customer city serves as both DESTINATION and TO_CTY.
						receiptRecord.getField("DESTINATION").setString(cdoList.getRecord(i).getField("CUST_CTY").getString());
						receiptRecord.getField("TO_PSTD").setString(cdoList.getRecord(i).getField("CUST_PSTD").getString());
						receiptRecord.getField("TO_PVN").setString(cdoList.getRecord(i).getField("CUST_PVN").getString());
						receiptRecord.getField("TO_CTY").setString(cdoList.getRecord(i).getField("CUST_CTY").getString());
						receiptRecord.getField("TO_DIST").setString(cdoList.getRecord(i).getField("CUST_DIST").getString());
						receiptRecord.getField("TO_ADDR").setString(cdoList.getRecord(i).getField("CUST_ADDR").getString());
						receiptRecord.getField("TO_COM").setString(cdoList.getRecord(i).getField("CUST_COM").getString());
						receiptRecord.getField("RCVR_NAME").setString(cdoList.getRecord(i).getField("CUST_NAME").getString());
						receiptRecord.getField("RCVR_TEL_NUM").setString(cdoList.getRecord(i).getField("CUST_TEL_NUM").getString());
						receiptRecord.getField("RCVR_MBL_NUM").setString(cdoList.getRecord(i).getField("CUST_MBL_NUM").getString());
						receiptRecord.getField("REMARKS").setString(cdoList.getRecord(i).getField("REMARKS").getString());
						receiptRecord.post();

						out = ((RecordSet[]) crrStructHolder.value)[1];
						Record crrItmRecord = out.append();

						// 添加快递收据物品记录
						crrItmRecord.getField("SRC_DOC_TYPE").setString("CDO");
						crrItmRecord.getField("SRC_DOC_UNIT_ID").setNumber(delivUnitId);
						crrItmRecord.getField("SRC_DOC_NUM").setString(cdoList.getRecord(i).getField("CDO_NUM").getString());
						crrItmRecord.post();

						// 保存快递收据单及物品列表到DeltaRecordSet
						DeltaRecordSet[] dataExts = new DeltaRecordSet[2];
						// Each set is converted separately, keeping header then items, the order
						// crrWaiter.add receives.
						dataExts[0] = new DeltaRecordSet();
						RecordSetHelper.saveToDeltaRecordSet(((RecordSet[]) crrStructHolder.value)[0], dataExts[0]);
						dataExts[1] = new DeltaRecordSet();
						RecordSetHelper.saveToDeltaRecordSet(((RecordSet[]) crrStructHolder.value)[1], dataExts[1]);

						// 初始化快递收据及物品列表对象，接收Add方法返回值。
						VariantHolder crrHolder = new VariantHolder();
						crrHolder.value = new Object[2];

						// add returns the new receipt's key in crrHolder.value, and confirm,
						// check, pack and consign then act on that key in order.
						if (!crrWaiter.add(null, dataExts, crrHolder, new VariantHolder(), message)
								|| !crrWaiter.confirm(crrHolder.value, new VariantHolder(), message)
								|| !crrWaiter.check(crrHolder.value, null, message)
								|| !crrWaiter.pack(crrHolder.value, new VariantHolder(), message)
								|| !crrWaiter.consign(crrHolder.value, new VariantHolder(), message))
							throw new Exception(message.value);

						// The CRR entry follows its CIV entry in createdDocs.
						Object[] aryCrr = new Object[3];
						aryCrr[0] = cdoNum;
						aryCrr[1] = "CRR";
						aryCrr[2] = crrHolder.value;
						createdDocs.add(aryCrr);
					}
				}
			} finally {
				// 恢复原有的Passkey状态
				if (!passedCheck) {
					// Runs even after an exception, so a passkey granted here never outlives the
					// call.
					userPa.revokePasskey();
				}
			}// end of try
			// After the loop the statement has already been closed inside the last pass, or never
			// executed when cds is empty.
			stmt.close();
		} catch (Exception x) {
			// 格式化异常。
			ExceptionFormat.format(x, message);
			// 回滚事务。
			TxUnit.setRollback();
			// Marks the transaction for rollback, so the CIVs and CRRs created before the failure
			// are not kept with it.
			return false;
		}// end of try

		return true;
	}
}
