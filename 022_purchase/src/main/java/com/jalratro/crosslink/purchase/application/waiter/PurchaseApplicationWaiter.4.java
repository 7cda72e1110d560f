package com.jalratro.crosslink.purchase.application.waiter;
import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings({"rawtypes","unchecked"})
public class PurchaseApplicationWaiter implements PurchaseApplicationHome {
	
	@Override
	public boolean list(Object inParam,VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			RecordSet resultSet = (RecordSet) resultHolder.value;
			// Maps each name a caller may use in inParam to its aliased column in the query below,
			// so composeSql can turn filters and sorts into SQL. A name missing here cannot be
			// used from the client side.
			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("PUA_NUM", "A.PUA_NUM");
			fieldMap.put("PSX_TYPE", "X.PSX_TYPE");
			fieldMap.put("VENDEE_ID", "X.VENDEE_ID");
			fieldMap.put("DOC_DATE", "X.DOC_DATE");
			fieldMap.put("PUA_TYPE", "A.PUA_TYPE");
			fieldMap.put("RCV_WAREH_ID", "X.RCV_WAREH_ID");
			fieldMap.put("RCV_WAREH_NUM", "RC.UNIT_NUM");
			fieldMap.put("RCV_WAREH_NAME", "RD.UNIT_NAME");
			fieldMap.put("DEPT_ID", "A.DEPT_ID");
			fieldMap.put("DEPT_NUM", "O.UNIT_NUM");
			fieldMap.put("DEPT_NAME", "P.UNIT_NAME");
			fieldMap.put("ST_UNIT_ID", "X.ST_UNIT_ID");
			fieldMap.put("ST_UNIT_NUM", "I2.UNIT_NUM");
			fieldMap.put("ST_UNIT_NAME", "I.UNIT_NAME");
			fieldMap.put("ST_WAREH_ID", "X.ST_WAREH_ID");
			fieldMap.put("ST_WAREH_NUM", "J.UNIT_NUM");
			fieldMap.put("ST_WAREH_NAME", "K.UNIT_NAME");
			fieldMap.put("RQD_CTRL", "X.RQD_CTRL");
			fieldMap.put("REQD_DATE", "X.REQD_DATE");
			fieldMap.put("BXI_ENABLED", "X.BXI_ENABLED");
			fieldMap.put("PUA_AUTO_GEN", "X.PUA_AUTO_GEN");
			fieldMap.put("PUA_AUTO_CHK", "X.PUA_AUTO_CHK");
			fieldMap.put("VENDER_ID", "X.VENDER_ID");
			fieldMap.put("VENDER_CODE", "VR.UNIT_CODE");
			fieldMap.put("VENDER_NUM", "A1.UNIT_NUM");
			fieldMap.put("VENDER_NAME", "VR.UNIT_NAME");
			fieldMap.put("DELIV_WAREH_ID", "X.DELIV_WAREH_ID");
			fieldMap.put("DELIV_WAREH_NUM", "DC.UNIT_NUM");
			fieldMap.put("DELIV_WAREH_NAME", "DD.UNIT_NAME");
			fieldMap.put("END_UNIT_ID", "X.END_UNIT_ID");
			fieldMap.put("END_UNIT_NUM", "L2.UNIT_NUM");
			fieldMap.put("END_UNIT_NAME", "L.UNIT_NAME");
			fieldMap.put("END_WAREH_ID", "X.END_WAREH_ID");
			fieldMap.put("END_WAREH_NUM", "M.UNIT_NUM");
			fieldMap.put("END_WAREH_NAME", "N.UNIT_NAME");
			fieldMap.put("VDR_INVD", "X.VDR_INVD");
			fieldMap.put("SLA_GEN", "X.SLA_GEN");
			fieldMap.put("PROD_CAT_ID", "X.PROD_CAT_ID");
			fieldMap.put("PROD_CAT_NAME", "CA.PROD_CAT_NAME");
			fieldMap.put("ORD_TYPE", "X.ORD_TYPE");
			fieldMap.put("SLA_AUTO_GEN", "X.SLA_AUTO_GEN");
			fieldMap.put("SLA_AUTO_CHK", "X.SLA_AUTO_CHK");
			fieldMap.put("TTL_QTY", "X.TTL_QTY");
			fieldMap.put("TTL_BOX", "X.TTL_BOX");
			fieldMap.put("TTL_VAL", "X.TTL_VAL");
			fieldMap.put("TTL_MKV", "X.TTL_MKV");
			fieldMap.put("OPR_ID", "X.OPR_ID");
			fieldMap.put("OPR_CODE", "F.PRSNL_CODE");
			fieldMap.put("OPR_NAME", "F.FULL_NAME");
			fieldMap.put("OP_TIME", "X.OP_TIME");
			fieldMap.put("CHKR_ID", "A.CHKR_ID");
			fieldMap.put("CHKR_NUM", "G.PRSNL_NUM");
			fieldMap.put("CHKR_NAME", "H.FULL_NAME");
			fieldMap.put("CHK_TIME", "A.CHK_TIME");
			fieldMap.put("EFFECTIVE", "X.EFFECTIVE");
			fieldMap.put("PROGRESS", "X.PROGRESS");
			fieldMap.put("SUSPENDED", "A.SUSPENDED");
			fieldMap.put("CANCELLED", "X.CANCELLED");
			fieldMap.put("REMARKS", "X.REMARKS");
			
			// 获取授权信息
			String p = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			StringBuffer filterBuffer = new StringBuffer();
			// Every query is bound to the owner taken from the session, so rows of other units
			// never appear whatever inParam asks for.
			filterBuffer.append("A.UNIT_ID = :UNIT_ID");
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// 获取商家编码
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			// 取得授权
			VariantHolder rtnFlag = new VariantHolder();
			VariantHolder out = new VariantHolder();
			SysUserPaHome iSysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!iSysUserPaHome.examine(null, "PURCHASE_APPLICATION_VIEW", rtnFlag, out, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}
			// When the flag is false the user may only see rows tied to the owner keys returned in
			// out; when true no extra row filter is added.
			if (!((Boolean) rtnFlag.value).booleanValue()) {
				BigDecimal[] rtnOwnerKeys = (BigDecimal[]) out.value;
				// filterBuffer already holds the unit test, so this check always passes here; it
				// keeps the join correct if that first clause is ever removed.
				if (filterBuffer.length() > 0) {
					filterBuffer.append(" AND ");
				}
				StringBuffer unitIdFilterBuffer = new StringBuffer();
				// The granted keys are joined by commas, e.g. keys 10 and 25 give "10,25". An
				// empty array leaves "IN ()", which the database will reject, and the error then
				// returns through errorHolder.
				for (int i = 0; i < rtnOwnerKeys.length; i++) {
					if (i > 0)
						unitIdFilterBuffer.append(",");
					unitIdFilterBuffer.append(rtnOwnerKeys[i]);
				}
				// The parentheses keep an OR from the fallback branch from binding past the
				// leading "A.UNIT_ID = :UNIT_ID" test.
				filterBuffer.append("(");
				// An unset parameter makes p null and this call throws, so the method returns
				// false with the message in errorHolder.
				if (p.equals("VENDER")) {
					filterBuffer.append("X.VENDER_ID IN (");
					filterBuffer.append(unitIdFilterBuffer+")");
				} else if (p.equals("WAREHOUSE")) {
					filterBuffer.append("X.RCV_WAREH_ID IN (");
					filterBuffer.append(unitIdFilterBuffer+")");
				} else if (p.equals("VENDER AND WAREHOUSE")) {
					filterBuffer.append("X.VENDER_ID IN (");
					filterBuffer.append(unitIdFilterBuffer+") ");
					filterBuffer.append("AND X.RCV_WAREH_ID IN (");
					filterBuffer.append(unitIdFilterBuffer+")");
				} else {
					// Any value other than the three above, including an empty string, falls
					// through to this branch, the widest one: a row passes if either the vendor or
					// the receiving warehouse is granted.
					filterBuffer.append("X.VENDER_ID IN (");
					filterBuffer.append(unitIdFilterBuffer+") ");
					filterBuffer.append("OR X.RCV_WAREH_ID IN (");
					filterBuffer.append(unitIdFilterBuffer+")");
				}
				filterBuffer.append(")");
			}
			VariantHolder startingDate = new VariantHolder();
			if (!iSysUserPaHome.getStartingDate(null, startingDate, errorHolder))
				throw new Exception((String) errorHolder.value);
			// With no starting date set, documents of every date are shown.
			if (startingDate.value != null) {
				if (filterBuffer.length() > 0)
					filterBuffer.append(" AND ");
				// The date is written as an eight-digit yyyyMMdd literal, e.g. 20240105, for
				// $STRTODATE$ to convert, and only documents on or after it are listed.
				filterBuffer.append(
						"(X.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value) + "'))");
			}
			// Every joined lookup table is a left outer join, so a document is still listed when a
			// warehouse, vendor, person or category row is missing; those name columns then come
			// back null. Only PSX and SYS_UNIT B are inner joins, so a PUA row without either is
			// dropped.
			String sql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PUA_NUM, A.PSX_NUM, "
					+ "X.DOC_DATE, X.PSX_TYPE, X.VENDEE_ID,A.PUA_TYPE, X.VDE_INVD, X.RCV_WAREH_ID,"
					+ " RC.UNIT_NUM AS RCV_WAREH_NUM, RD.UNIT_NAME AS RCV_WAREH_NAME, A.DEPT_ID, O.UNIT_NUM AS DEPT_NUM,"
					+ " P.UNIT_NAME AS DEPT_NAME, X.ST_UNIT_ID, I2.UNIT_NUM AS ST_UNIT_NUM, I.UNIT_NAME AS ST_UNIT_NAME,"
					+ " X.ST_WAREH_ID, J.UNIT_NUM AS ST_WAREH_NUM, K.UNIT_NAME AS ST_WAREH_NAME, X.PUA_AUTO_GEN, X.PUA_GEN,"
					+ " X.PUA_AUTO_CHK, X.VDR_INVD, X.VENDER_ID, VR.UNIT_CODE AS VENDER_CODE, VR.UNIT_NAME AS VENDER_NAME,"
					+ " A1.UNIT_NUM AS VENDER_NUM, X.DELIV_WAREH_ID, DC.UNIT_NUM AS DELIV_WAREH_NUM, DD.UNIT_NAME AS DELIV_WAREH_NAME,"
					+ " X.END_UNIT_ID, L2.UNIT_NUM AS END_UNIT_NUM, L.UNIT_NAME AS END_UNIT_NAME, X.END_WAREH_ID,"
					+ " M.UNIT_NUM AS END_WAREH_NUM, N.UNIT_NAME AS END_WAREH_NAME, X.SLA_AUTO_GEN, X.SLA_GEN,"
					+ " X.SLA_AUTO_CHK, X.RQD_CTRL, X.PROD_CAT_ID, CA.PROD_CAT_NAME, X.ORD_TYPE,"
					+ " X.REQD_DATE, X.BXI_ENABLED, X.TTL_QTY, X.TTL_BOX, X.TTL_VAL, X.TTL_MKV,"
					+ " X.OPR_ID, F.PRSNL_CODE AS OPR_CODE, F.FULL_NAME AS OPR_NAME, X.OP_TIME,"
					+ " A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, X.EFFECTIVE,"
					+ " X.PROGRESS, A.SUSPENDED, X.CANCELLED, X.REMARKS FROM (((((((((((((((((((((((("
					+ "PUA A INNER JOIN PSX X ON (A.PSX_NUM = X.PSX_NUM)) INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
					+ " LEFT OUTER JOIN WAREH R ON (X.RCV_WAREH_ID = R.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER RC ON (R.OWNER_ID = RC.OWNER_ID AND R.WAREH_ID = RC.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT RD ON (X.RCV_WAREH_ID = RD.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT VR ON (X.VENDER_ID = VR.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (X.VENDEE_ID = A1.OWNER_ID AND X.VENDER_ID = A1.UNIT_ID)) LEFT OUTER JOIN WAREH D ON (X.DELIV_WAREH_ID = D.WAREH_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER DC ON (D.OWNER_ID = DC.OWNER_ID AND D.WAREH_ID = DC.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT DD ON (X.DELIV_WAREH_ID = DD.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_PRSNL F ON (X.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID))"
					+ " LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER I2 ON (X.VENDER_ID = I2.OWNER_ID AND X.ST_UNIT_ID = I2.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT I ON (X.ST_UNIT_ID = I.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER J ON (X.ST_UNIT_ID = J.OWNER_ID AND X.ST_WAREH_ID = J.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT K ON (X.ST_WAREH_ID = K.UNIT_ID))" 
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER L2 ON (X.VENDEE_ID = L2.OWNER_ID AND X.END_UNIT_ID = L2.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT L ON (X.END_UNIT_ID = L.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER M ON (X.END_UNIT_ID = M.OWNER_ID AND X.END_WAREH_ID = M.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT N ON (X.END_WAREH_ID = N.UNIT_ID))" 
					+ " LEFT OUTER JOIN PROD_CAT CA ON (X.PROD_CAT_ID = CA.PROD_CAT_ID))" 
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER O ON (A.DEPT_ID = O.UNIT_ID AND A.UNIT_ID = O.OWNER_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT P ON (A.DEPT_ID = P.UNIT_ID)) ";
			// 加入行过滤条件
			ProvideHelper.composeSql(namedStatement,
					sql, 
					filterBuffer.toString(),
					"", "", 
					"A.PUA_NUM", inParam, fieldMap);
			// The UNIT_ID placeholder is bound after composeSql has built the final statement
			// text.
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			ResultSet resultSetObject = namedStatement.executeQuery();
			// Rows are loaded into the RecordSet the caller placed in resultHolder; no new set is
			// created.
			RecordSetHelper.loadFromResultSet(resultSetObject, resultSet);
			// The statement is closed only on success; if an earlier step throws it stays open.
			namedStatement.close();
		} catch (Exception e) {
			// Every failure, including a refused permission check, is reported through errorHolder
			// and a false return, never as a thrown exception.
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
		return true;
	}
}
