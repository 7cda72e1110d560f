package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureSchemeHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class AdmeasureSchemeWaiter implements AdmeasureSchemeHome {

	public boolean listAvailableTask(Object queryConditions, Object params,
			Object pageInfo, VariantHolder<Object> data,
			VariantHolder<String> error) throws RemoteException {
		try {
			RecordSet recordSet = (RecordSet) data.value;
			// params must be a HashMap. The same BXI_ENABLED value is bound to both union branches
			// further down.
			HashMap hm = (HashMap) params;
			String bxiEnabled = (String) hm.get("BXI_ENABLED");
			// This maps outer query field names to qualified column expressions, which composeSql
			// uses for query conditions and paging. DOC_DATE is put twice with the same value, and
			// the second put simply overwrites the first.
			HashMap<String, String> expressions = new HashMap<String, String>();
			expressions.put("DOC_DATE", "A.DOC_DATE");
			expressions.put("DOC_TYPE", "A.DOC_TYPE");
			expressions.put("DOC_NUM", "A.DOC_NUM");
			expressions.put("BXI_ENABLED", "A.BXI_ENABLED");
			expressions.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			expressions.put("DELIV_WAREH_NUM", "DD.UNIT_NUM");
			expressions.put("DELIV_WAREH_NAME", "DE.UNIT_NAME");
			expressions.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
			expressions.put("RCV_UNIT_NUM", "B.UNIT_NUM");
			expressions.put("RCV_UNIT_NAME", "C.UNIT_NAME");
			expressions.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			expressions.put("RCV_WAREH_NUM", "D.UNIT_NUM");
			expressions.put("RCV_WAREH_NAME", "E.UNIT_NAME");
			expressions.put("END_UNIT_ID", "A.END_UNIT_ID");
			expressions.put("END_UNIT_NUM", "T2.UNIT_NUM");
			expressions.put("END_UNIT_NAME", "T.UNIT_NAME");
			expressions.put("END_WAREH_ID", "A.END_WAREH_ID");
			expressions.put("END_WAREH_NUM", "G.UNIT_NUM");
			expressions.put("END_WAREH_NAME", "H.UNIT_NAME");
			expressions.put("TTL_QTY", "A.TTL_QTY");
			expressions.put("TTL_VAL", "A.TTL_VAL");
			expressions.put("REMARKS", "A.REMARKS");
			expressions.put("DOC_DATE", "A.DOC_DATE");
			expressions.put("IS_SPOT", "A.IS_SPOT");
			expressions.put("ORD_TYPE", "A.ORD_TYPE");
			expressions.put("CHK_TIME", "A.CHK_TIME");
			expressions.put("OPR_ID", "A.OPR_ID");
			expressions.put("OPR_NUM", "P.PRSNL_NUM");
			expressions.put("OPR_NAME", "Q.FULL_NAME");
			String sql = "";
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The owner id is concatenated straight into both branches rather than bound, so a
			// null topic becomes the literal "null" in SQL.
			BigDecimal myId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			String myWherePn = "";
	           SysParameterHome sysparameterwaiter = (SysParameterHome) WaiterFactory
	                    .getWaiter(SysParameterHome.class);
	            String SALES_DATA_PRIVILEGE_FIELD = sysparameterwaiter.getValue("SALES_DATA_PRIVILEGE_FIELD");
	            StringBuffer sbPn = new StringBuffer("");
	            VariantHolder allUnitsVH = new VariantHolder();
	            VariantHolder unitIdsVH = new VariantHolder();
	            SysUserPaHome sysuserpawaiter = (SysUserPaHome) WaiterFactory
	                    .getWaiter(SysUserPaHome.class);
	            if (!sysuserpawaiter.examine(null,
	                    "SALES_CONTRACT_VIEW", allUnitsVH, unitIdsVH, error))
	                throw new Exception((String) error.value);
	            // Row-level restriction applies only when the user is not granted all units. The
	            // unit ids are joined with commas, for example {101, 205} becomes "101,205". If
	            // the list is empty this produces "IN ()".
	            if(!(Boolean) allUnitsVH.value)
	            {
	                BigDecimal[] newIds = (BigDecimal[])unitIdsVH.value;
	                StringBuffer sbIds = new StringBuffer();
	                for (int i = 0; i < newIds.length; i++) {
	                    if (i > 0)
	                        sbIds.append(",");
	                    sbIds.append(newIds[i]);
	                }
	                sbPn.append(" AND (");
	                // An unrecognised or unmatched setting falls through to the else branch, which
	                // means vendee OR warehouse. The value of the parameter is compared
	                // case-sensitively, and a null value throws here before any SQL runs.
	                if(SALES_DATA_PRIVILEGE_FIELD.equals("VENDEE"))
	            	{
	                	sbPn.append("B.VENDEE_ID IN (");
	                	sbPn.append(sbIds + ")");
	                }
	                else if(SALES_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")){
	                	sbPn.append("B.VDR_WAREH_ID IN (");
	                	sbPn.append(sbIds + ")");
	                }
	                else if(SALES_DATA_PRIVILEGE_FIELD.equals("VENDEE AND WAREHOUSE")){
	                	sbPn.append("B.VENDEE_ID IN (");
	                	sbPn.append(sbIds + ") ");
	                	sbPn.append("AND B.VDR_WAREH_ID IN (");
	                	sbPn.append(sbIds + ")");
	                }
	                else{
	                	sbPn.append("B.VENDEE_ID IN (");
	                	sbPn.append(sbIds + ") ");
	                	sbPn.append("OR B.VDR_WAREH_ID IN (");
	                	sbPn.append(sbIds + ")");
	                }
	                sbPn.append(")");
	                myWherePn = sbPn.toString();
	            }
			// The shared BXI_ENABLED parameter is bound once but appears in both branches, and
			// both branches are limited to the current owner's unit. myWherePn must stay last here
			// because it begins with " AND (" and ends with ")". The whole filter is wrapped in
			// brackets so an OR from the default case cannot escape the other conditions.
			String sqlSlc = "SELECT 'SLC' AS DOC_TYPE, A.UNIT_ID, A.SLC_NUM AS DOC_NUM"
					+ ", B.DOC_DATE, B.IS_SPOT, B.BXI_ENABLED, B.VENDER_ID"
					+ ", B.VDR_WAREH_ID AS DELIV_WAREH_ID, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID"
					+ ", B.END_UNIT_ID, B.END_WAREH_ID, B.ORD_TYPE"
					+ ", B.TTL_QTY, B.TTL_VAL, B.TTL_DELIV_QTY, B.TTL_DELIV_VAL"
					+ ", B.OPR_ID, A.CHK_TIME, B.REMARKS "
					+ "FROM $@ACCESS@($SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)$@ACCESS@)$ "
					+ "WHERE A.UNIT_ID = " + myId + " AND B.IMPL_BY_INS = '"
					+ "T" + "' AND B.IS_PU_ITMD = '" + "F"
					+ "' AND B.IS_SL_ITMD = '" + "F"
					+ "' AND B.PROGRESS = '" + "CK"
					+ "' AND B.BXI_ENABLED = :BXI_ENABLED"
					+ " AND A.SUSPENDED = '" + "F"
					+ "' AND B.CANCELLED = '" + "F"
					+ "' AND B.EFFECTIVE = '" + "T" + "'"
                    +myWherePn;
			// Internal orders carry no end unit, so Global.UNKNOWN_ID fills END_UNIT_ID and
			// END_WAREH_ID. The sending unit itself fills VENDER_ID and RCV_UNIT_ID, which keeps
			// the column list aligned with the SLC branch. The privilege filter in myWherePn is
			// appended only to the SLC branch, never to this one.
			String sqlIbc = "SELECT 'IBC' AS DOC_TYPE, UNIT_ID, IBC_NUM AS DOC_NUM"
					+ ", DOC_DATE, IS_SPOT, BXI_ENABLED, UNIT_ID AS VENDER_ID"
					+ ", DELIV_WAREH_ID, UNIT_ID AS RCV_UNIT_ID, RCV_WAREH_ID, RCV_FSCL_UNIT_ID"
					+ ", "
					+ Global.UNKNOWN_ID
					+ " AS END_UNIT_ID, "
					+ Global.UNKNOWN_ID
					+ " AS END_WAREH_ID"
					+ ", ORD_TYPE"
					+ ", TTL_QTY, TTL_VAL, TTL_DELIV_QTY, TTL_DELIV_VAL"
					+ ", OPR_ID, CHK_TIME, REMARKS "
					+ "FROM IBC A WHERE UNIT_ID = "
					+ myId
					+ " AND IMPL_BY_INS = '"
					+ "T"
					+ "' AND PROGRESS = '"
					+ "CK"
					+ "' AND SUSPENDED = '"
					+ "F"
					+ "' AND CANCELLED = '"
					+ "F"
					+ "' AND EFFECTIVE = '"
					+ "T"
					+ "' AND BXI_ENABLED = :BXI_ENABLED";
			sql = "SELECT A.DOC_TYPE, A.DOC_NUM, A.DOC_DATE"
					+ ", A.DELIV_WAREH_ID, DD.UNIT_NUM AS DELIV_WAREH_NUM, DE.UNIT_NAME AS DELIV_WAREH_NAME"
					+ ", A.RCV_UNIT_ID, B.UNIT_NUM AS RCV_UNIT_NUM, C.UNIT_NAME AS RCV_UNIT_NAME"
					+ ", A.RCV_WAREH_ID, A.RCV_FSCL_UNIT_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME"
					+ ", A.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME"
					+ ", A.END_WAREH_ID, G.UNIT_NUM AS END_WAREH_NUM, H.UNIT_NAME AS END_WAREH_NAME"
					+ ", A.ORD_TYPE"
					+ ", A.TTL_QTY, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL"
					+ ", A.CHK_TIME, A.OPR_ID, P.PRSNL_NUM AS OPR_NUM, Q.FULL_NAME AS OPR_NAME"
					+ ", A.REMARKS "
					+ "FROM $@ACCESS@(((((((((((($("
					+ sqlSlc
					+ " UNION ALL "
					+ sqlIbc
					+ ") A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.RCV_UNIT_ID = B.UNIT_ID AND A.UNIT_ID = B.OWNER_ID)$@ACCESS@)$ "

					+ "LEFT OUTER JOIN SYS_UNIT_OWNER DD ON (A.DELIV_WAREH_ID = DD.UNIT_ID AND A.UNIT_ID = DD.OWNER_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_UNIT DE ON (A.DELIV_WAREH_ID = DE.UNIT_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_UNIT_ID = C.UNIT_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.RCV_WAREH_ID = D.UNIT_ID AND A.RCV_UNIT_ID = D.OWNER_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)$@ACCESS@)$ "
					// Fetch end user info
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (A.RCV_UNIT_ID = T2.OWNER_ID AND A.END_UNIT_ID = T2.UNIT_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_UNIT T ON (A.END_UNIT_ID = T.UNIT_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.END_UNIT_ID = G.OWNER_ID AND A.END_WAREH_ID = G.UNIT_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_UNIT H ON (A.END_WAREH_ID = H.UNIT_ID)$@ACCESS@)$ "
					// Fetch operator info
					+ "LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.VENDER_ID = P.OWNER_ID AND A.OPR_ID = P.PRSNL_ID)$@ACCESS@)$ "
					+ "LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID)$@ACCESS@)$ ";
			// The two row sources are combined with UNION ALL, so every column that the outer
			// SELECT reads as A.x must appear in the same position in both sqlSlc and sqlIbc.
			// Adding a field to one branch without adding it to the other breaks the union.
			ProvideHelper.composeSql(ns, sql, "", "", "",
					"A.DOC_TYPE, A.DOC_NUM", pageInfo, expressions);
			// The parameter is bound after composeSql because composeSql prepares the statement
			// from the final SQL text.
			ns.setString("BXI_ENABLED", bxiEnabled);
			RecordSetHelper
					.loadFromResultSet(ns.executeQuery(), recordSet);
			// The statement is closed only on success. When an exception is thrown, the error is
			// formatted into error and false is returned.
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * params is an Object[] of {unit id, ADM number}. Products are listed under the product
	 * classes of that document, and their shape depends on the document's BXI_ENABLED flag.
	 */
	public boolean listProduct(Object params, Object queryConditions,
			Object pageInfo, VariantHolder<Object> data,
			VariantHolder<String> error) throws RemoteException {
		
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
			String admNum = (String) ((Object[]) params)[1];
			
			RecordSet rd = (RecordSet) data.value;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			String sql = "SELECT BXI_ENABLED " +
					"FROM ADM " +
					"WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
			ns.prepare(sql);
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ADM_NUM", admNum);
			ResultSet rs = ns.executeQuery();
			// This assumes the document exists. If no row comes back, getString throws and the
			// method returns false with the error filled in.
			rs.next();
			boolean BxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			rs.close();
			// When BXI is enabled, rows come per spec assortment (SAT) of each class's spec group.
			// Otherwise rows come per individual product of the class. The column sets therefore
			// differ between the two modes.
			if(BxiEnabled){
				sql = "SELECT DISTINCT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, B.QTY_DIGIT" +
						", C.SAT_ID, C.SAT_NUM, C.SAT_NAME, C.EGN_STR, C.TTL_QTY AS UNIT_QTY " +
						"FROM ((ADM_PROD_CLS A " +
						"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
						"INNER JOIN SAT C ON (B.SPEC_GRP_ID = C.SPEC_GRP_ID)) ";
			}
			else{
				sql = "SELECT DISTINCT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, B.QTY_DIGIT" +
						", C.PROD_ID, C.PROD_CODE, C.COLOR_ID, C.EDITION, C.SPEC_ID " +
						"FROM ((ADM_PROD_CLS A " +
						"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
						"INNER JOIN PRODUCT C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";
			}
			// The ADM_PROD_CLS rows are not restricted to unitId/admNum in this SQL. The only
			// narrowing comes from whatever conditions composeSql adds, and the results are sorted
			// by product class.
			ProvideHelper.composeSql(ns, sql, "", "", "",
					"A.PROD_CLS_ID", pageInfo, null);
			//Save data to rd
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rd);
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

}
