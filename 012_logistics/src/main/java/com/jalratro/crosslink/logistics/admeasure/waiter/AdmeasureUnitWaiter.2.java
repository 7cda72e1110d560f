package com.jalratro.crosslink.logistics.admeasure.waiter;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

// listTask builds the column mapping and the query for the units and warehouses
// concerned, applies the sales-contract visibility rules, and loads the result into the record set.
public class AdmeasureUnitWaiter implements AdmeasureUnitHome {
	public boolean listTask(java.math.BigDecimal warehId, Object criteria,
		com.jalratro.econnect.dataformat.VariantHolder<Object> recordSetHolder,
		com.jalratro.econnect.dataformat.VariantHolder<String> errorCodeHolder)
		throws RemoteException {
		try {
			com.jalratro.econnect.dataformat.RecordSet rsTgt = (com.jalratro.econnect.dataformat.RecordSet) recordSetHolder.value;

			// Maps each column name a caller may use in criteria to the SQL expression it stands
			// for in the outer query. DOC_DATE is put twice with the same value, so the second put
			// changes nothing.
			java.util.HashMap transferMap = new java.util.HashMap();
			transferMap.put("DOC_DATE", "A.DOC_DATE");
			transferMap.put("DOC_TYPE", "A.DOC_TYPE");
			transferMap.put("DOC_NUM", "A.DOC_NUM");
			transferMap.put("BXI_ENABLED", "A.BXI_ENABLED");
			transferMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			transferMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
			// Must match the RCV_UNIT_NUM expression in the outer select, so that a filter on this
			// column matches what is shown.
			transferMap.put("RCV_UNIT_NUM",
						   "$IIF$(A.DOC_TYPE = 'SLC', B.UNIT_NUM, C.UNIT_CODE)");
			transferMap.put("RCV_UNIT_NAME", "C.UNIT_NAME");
			transferMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			transferMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
			transferMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
			transferMap.put("END_UNIT_ID", "A.END_UNIT_ID");
			transferMap.put("END_UNIT_NUM", "T2.UNIT_NUM");
			transferMap.put("END_UNIT_NAME", "T.UNIT_NAME");
			transferMap.put("END_WAREH_ID", "A.END_WAREH_ID");
			transferMap.put("END_WAREH_NUM", "G.UNIT_NUM");
			transferMap.put("END_WAREH_NAME", "H.UNIT_NAME");
			transferMap.put("TTL_QTY", "A.TTL_QTY");
			transferMap.put("TTL_VAL", "A.TTL_VAL");
			transferMap.put("JOB_DOC_TYPE", "A.JOB_DOC_TYPE");
			transferMap.put("JOB_DOC_NUM", "A.JOB_DOC_NUM");
			transferMap.put("ADM_CNT", "A.ADM_CNT");
			transferMap.put("REMARKS", "A.REMARKS");
			transferMap.put("DELIV_PSTD", "A.DELIV_PSTD");
			transferMap.put("DELIV_PVN", "A.DELIV_PVN");
			transferMap.put("DELIV_CTY", "A.DELIV_CTY");
			transferMap.put("DELIV_DIST", "A.DELIV_DIST");
			transferMap.put("DELIV_ADDR", "A.DELIV_ADDR");
			transferMap.put("RCVR_NAME", "A.RCVR_NAME");
			transferMap.put("RCVR_TEL_NUM", "A.RCVR_TEL_NUM");
			transferMap.put("DOC_DATE", "A.DOC_DATE");
			transferMap.put("IS_SPOT", "A.IS_SPOT");
			transferMap.put("ORD_TYPE", "A.ORD_TYPE");
			transferMap.put("CHK_TIME", "A.CHK_TIME");
			transferMap.put("OPR_ID", "A.OPR_ID");
			transferMap.put("OPR_NUM", "P.PRSNL_NUM");
			transferMap.put("OPR_NAME", "Q.FULL_NAME");

			com.jalratro.econnect.db.NamedStatement ns = new com.jalratro.econnect.db.NamedStatement(com.
				jalratro.econnect.plant.TxUnit.getConnection());

			// ownerId, userId and warehId are joined straight into the SQL text, and a null prints
			// as "null".
			java.math.BigDecimal ownerId = (BigDecimal) com.jalratro.econnect.plant.WaiterFactory.getSession().
				getContext().getTopic("OWNER_ID");

			java.math.BigDecimal userId = (BigDecimal) com.jalratro.econnect.plant.WaiterFactory.getSession().
				getContext().getTopic("USER_ID");

			com.jalratro.workbench.config.homeintf.SysParameterHome sysParameterHome =
				(com.jalratro.workbench.config.homeintf.
				 SysParameterHome) com.jalratro.econnect.plant.WaiterFactory.
				getWaiter(com.jalratro.workbench.config.homeintf.SysParameterHome.class);

			// When the plan is not shared, only allocation orders made by the current user count
			// as in progress. ADM_CNT still counts every user's orders that are not cancelled.
			boolean sharedBetweenUsers = com.jalratro.workbench.types.BoolStr.getBoolean(sysParameterHome.
				getValue("ADMEASURE_PLAN_SHARED_BETWEEN_USERS"));

			String priviledgeField = sysParameterHome.getValue(
				"SALES_DATA_PRIVILEGE_FIELD");

                        StringBuffer privilegeSql = new StringBuffer("");

                        // examine fills viewAll with a Boolean and ids with a BigDecimal[]; both
                        // are cast below without further checks.
                        com.jalratro.econnect.dataformat.VariantHolder viewAll = new com.jalratro.econnect.dataformat.VariantHolder();
                        com.jalratro.econnect.dataformat.VariantHolder ids = new com.jalratro.econnect.dataformat.VariantHolder();

                        if (!((com.jalratro.workbench.security.homeintf.SysUserPaHome) com.jalratro.econnect.plant.
                              WaiterFactory.getWaiter(com.jalratro.workbench.security.homeintf.
                                                      SysUserPaHome.class)).
                            examine(null, "SALES_CONTRACT_VIEW", viewAll, ids, errorCodeHolder))
                            throw new Exception( (String) errorCodeHolder.value);


                        // The privilege filter is only built when the user may not view every
                        // sales contract. It references alias B, so it is appended only to the SLC
                        // branch; IBC rows are never narrowed by it.
                        if( !(Boolean) viewAll.value){

                          java.math.BigDecimal[] idArray = (java.math.BigDecimal[])ids.value;
                          StringBuffer idStr = new StringBuffer();

                          // Joins the permitted ids into a comma list, for example ids 12 and 40
                          // give "12,40". If the list is empty, the condition becomes "IN ()".
                          for( int i = 0; i < idArray.length; i++){
                            if( i > 0){
                              idStr.append(",");
                            }

                            idStr.append( idArray[i]);
                          }

                          privilegeSql.append(" AND (");

                          // priviledgeField is compared without a null check, so the parameter
                          // must be set whenever the user lacks full view rights.
                          if( priviledgeField.equals("VENDEE")) {
                            privilegeSql.append("B.VENDEE_ID IN (");
                            privilegeSql.append( idStr + ")");
                          } else if( priviledgeField.equals("WAREHOUSE")) {
                            privilegeSql.append("B.VDR_WAREH_ID IN (");
                            privilegeSql.append( idStr + ")");
                          } else if( priviledgeField.equals( "VENDEE AND WAREHOUSE")) {
                            privilegeSql.append("B.VENDEE_ID IN (");
                            privilegeSql.append( idStr + ") ");

                            privilegeSql.append("AND B.VDR_WAREH_ID IN (");

                            privilegeSql.append( idStr + ")");

                          } else {
                            privilegeSql.append("B.VENDEE_ID IN (");
                            privilegeSql.append( idStr + ") ");
                            privilegeSql.append("OR B.VDR_WAREH_ID IN (");
			    privilegeSql.append( idStr + ")");
                          }

                          privilegeSql.append(")");
                        }

			// Both branches of the UNION ALL must list the same columns in the same order; the
			// outer query reads them by the aliases of this first branch.
			String slcSql = "SELECT 'SLC' AS DOC_TYPE, " +
							"A.UNIT_ID, " +
							"A.SLC_NUM AS DOC_NUM, " +
							"B.DOC_DATE, " +
							"B.IS_SPOT, " +
							"B.BXI_ENABLED, " +
							"B.VENDER_ID, " +
							"B.VDR_WAREH_ID AS DELIV_WAREH_ID, " +
							"B.VENDEE_ID AS RCV_UNIT_ID, " +
							"B.VDE_WAREH_ID AS RCV_WAREH_ID, " +
							"B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, " +
							"B.END_UNIT_ID, " +
							"B.END_WAREH_ID, " +
							"B.ORD_TYPE, " +
							"B.TTL_QTY, " +
							"B.TTL_VAL, " +
							"B.TTL_DELIV_QTY, " +
							"B.TTL_DELIV_VAL, " +
							"B.DELIV_PSTD, " +
							"B.DELIV_PVN, " +
							"B.DELIV_CTY, " +
							"B.DELIV_DIST, " +
							"B.DELIV_ADDR, " +
							"B.RCVR_NAME, " +
							"B.RCVR_TEL_NUM, " +
							"$IIF$(D.SLO_NUM IS NULL, '', 'SLO') AS JOB_DOC_TYPE, " +
							"D.UNIT_ID AS JOB_DOC_UNIT_ID, " +
							"D.SLO_NUM AS JOB_DOC_NUM, " +
							"C.PROGRESS, " +
							"E.ADM_CNT, " +
							"B.OPR_ID, " +
							"A.CHK_TIME, " +
							"$IIF$(C.PSO_NUM IS NULL, B.REMARKS, C.REMARKS) AS REMARKS " +
							"FROM $@ACCESS@(((($SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)$@ACCESS@)$ " +
							"LEFT OUTER JOIN PSO C ON (B.PSC_NUM = C.PSC_NUM AND C.PROGRESS IN ('" +
						    "PG" + "', '" +
						    "CN" + "') " +
							"AND C.CANCELLED = '" +
							"F" + "'" +
							(sharedBetweenUsers ? "" : " AND C.OPR_ID = " + userId) +
							")$@ACCESS@)$ " +
							"LEFT OUTER JOIN SLO D ON (C.PSO_NUM = D.PSO_NUM)$@ACCESS@)$ " +
							"LEFT OUTER JOIN " +
							"(SELECT Z.PSC_NUM, COUNT(1) AS ADM_CNT FROM PSO Z WHERE Z.CANCELLED = '" +
							"F" +
							"' GROUP BY Z.PSC_NUM) E " +
							"ON (B.PSC_NUM = E.PSC_NUM)$@ACCESS@)$ " +
							"WHERE A.UNIT_ID = " + ownerId + " " +
							"AND B.IMPL_BY_INS = '" +
							"T" + "' " +
							"AND B.IS_PU_ITMD = '" +
							"F" + "' " +
							"AND B.IS_SL_ITMD = '" +
							"F" + "' " +
							"AND B.PROGRESS = '" +
							"CK" + "' " +
							"AND A.SUSPENDED = '" +
							"F" + "' " +
							"AND B.CANCELLED = '" +
							"F" + "' " +
							"AND (B.VDR_WAREH_ID = " + warehId + " OR B.VDR_WAREH_ID IS NULL)" +
							" AND B.EFFECTIVE = '" +
						    "T" + "'" +
						    privilegeSql.toString();
			// Internal transfers have no end customer, so END_UNIT_ID and END_WAREH_ID are filled
			// with Global.UNKNOWN_ID, and the owner itself stands in as vendor and receiving unit.
			String ibcSql = "SELECT 'IBC' AS DOC_TYPE, " +
							"A.UNIT_ID, " +
							"A.IBC_NUM AS DOC_NUM, " +
							"A.DOC_DATE, " +
							"A.IS_SPOT, " +
							"A.BXI_ENABLED, " +
							"A.UNIT_ID AS VENDER_ID, " +
							"A.DELIV_WAREH_ID, " +
							"A.UNIT_ID AS RCV_UNIT_ID, " +
							"A.RCV_WAREH_ID, " +
							"A.RCV_FSCL_UNIT_ID, " +
							com.jalratro.crosslink.types.Global.UNKNOWN_ID + " AS END_UNIT_ID, " +
							com.jalratro.crosslink.types.Global.UNKNOWN_ID + " AS END_WAREH_ID, " +
							"A.ORD_TYPE, " +
							"A.TTL_QTY, " +
							"A.TTL_VAL, " +
							"A.TTL_DELIV_QTY, " +
							"A.TTL_DELIV_VAL, " +
							"A.DELIV_PSTD, " +
							"A.DELIV_PVN, " +
							"A.DELIV_CTY, " +
							"A.DELIV_DIST, " +
							"A.DELIV_ADDR, " +
							"A.RCVR_NAME, " +
							"A.RCVR_TEL_NUM, " +
							"$IIF$(B.IBO_NUM IS NULL, '', '" +
							"IBO" + "') AS JOB_DOC_TYPE, " +
							"B.UNIT_ID AS JOB_DOC_UNIT_ID, " +
							"B.IBO_NUM AS JOB_DOC_NUM, " +
							"B.PROGRESS, " +
							"E.ADM_CNT, " +
							"A.OPR_ID, " +
							"A.CHK_TIME, " +
							"$IIF$(B.IBO_NUM IS NULL, A.REMARKS, B.REMARKS) AS REMARKS " +
							"FROM $@ACCESS@((" +
							"$IBC A " +
							"LEFT OUTER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM " +
							"AND B.PROGRESS IN ('" +
						    "PG" + "', '" +
						    "CN" + "') " +
							"AND B.CANCELLED = '" +
							"F" + "'" +
							(sharedBetweenUsers ? "" : " AND B.OPR_ID = " + userId) +
							")$@ACCESS@)$ " +
							"LEFT OUTER JOIN " +
							"(SELECT Z.UNIT_ID, Z.IBC_NUM, COUNT(1) AS ADM_CNT FROM IBO Z WHERE Z.CANCELLED = '" +
							"F" +
							"' GROUP BY Z.UNIT_ID, Z.IBC_NUM) E " +
							"ON (A.UNIT_ID = E.UNIT_ID AND A.IBC_NUM = E.IBC_NUM)$@ACCESS@)$ " +
							"WHERE A.UNIT_ID = " + ownerId + " " +
							"AND A.IMPL_BY_INS = '" +
							"T" + "' " +
							"AND A.PROGRESS = '" +
							"CK" + "' " +
							"AND A.SUSPENDED = '" +
							"F" + "' " +
							"AND A.CANCELLED = '" +
							"F" + "' " +
							"AND (A.DELIV_WAREH_ID = " + warehId + " OR A.DELIV_WAREH_ID IS NULL)" +
							" AND A.EFFECTIVE = '" +
						    "T" + "'";

			// The rows of both document kinds are joined to unit, warehouse and personnel names.
			// Every join is a left outer join, so a missing master record leaves the name empty
			// and keeps the row. The result is sorted by document type and then number.
			com.jalratro.econnect.db.ProvideHelper.composeSql(ns,
					"SELECT A.DOC_TYPE, A.DOC_NUM, A.DOC_DATE, " +
					"A.RCV_UNIT_ID, " +
					"$IIF$(A.DOC_TYPE = 'SLC', B.UNIT_NUM, C.UNIT_CODE) AS RCV_UNIT_NUM, " +
					"C.UNIT_NAME AS RCV_UNIT_NAME, A.PROGRESS, A.RCV_WAREH_ID, A.RCV_FSCL_UNIT_ID, " +
					"D.UNIT_NUM AS RCV_WAREH_NUM, " +
					"E.UNIT_NAME AS RCV_WAREH_NAME, " +
					"A.END_UNIT_ID, " +
					"T2.UNIT_NUM AS END_UNIT_NUM, " +
					"T.UNIT_NAME AS END_UNIT_NAME, " +
					"A.END_WAREH_ID, " +
					"G.UNIT_NUM AS END_WAREH_NUM, " +
					"H.UNIT_NAME AS END_WAREH_NAME, " +
					"A.ORD_TYPE, A.TTL_QTY, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.JOB_DOC_TYPE, " +
					"A.JOB_DOC_UNIT_ID, A.JOB_DOC_NUM, A.ADM_CNT, A.CHK_TIME, A.OPR_ID, " +
					"P.PRSNL_NUM AS OPR_NUM, " +
					"Q.FULL_NAME AS OPR_NAME, " +
					"A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, " +
					"A.RCVR_NAME, A.RCVR_TEL_NUM, A.REMARKS " +
					"FROM $@ACCESS@((((((((((($(" +
						slcSql + " UNION ALL " + ibcSql +
					") A LEFT OUTER JOIN SYS_UNIT_OWNER B " +
					"ON (A.RCV_UNIT_ID = B.UNIT_ID AND A.UNIT_ID = B.OWNER_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_UNIT_ID = C.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN WAREH F ON (A.RCV_WAREH_ID = F.WAREH_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER D " +
					"ON (F.WAREH_ID = D.UNIT_ID AND F.OWNER_ID = D.OWNER_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER T2 " +
					"ON (A.RCV_UNIT_ID = T2.OWNER_ID AND A.END_UNIT_ID = T2.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT T ON (A.END_UNIT_ID = T.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER G " +
					"ON (A.END_UNIT_ID = G.OWNER_ID AND A.END_WAREH_ID = G.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT H ON (A.END_WAREH_ID = H.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.VENDER_ID = P.OWNER_ID AND A.OPR_ID = P.PRSNL_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID)$@ACCESS@)$ ",
					"", "", "", "A.DOC_TYPE, A.DOC_NUM", criteria, transferMap);

			// The rows are loaded into the RecordSet the caller passed in through recordSetHolder;
			// no new set is created.
			com.jalratro.econnect.dataformat.RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsTgt);

			// The statement is only closed on success; if an exception is thrown, this close is
			// skipped.
			ns.close();

			return true;
		} catch (Exception ex) {
			com.jalratro.econnect.util.ExceptionFormat.format(ex,
					errorCodeHolder);

			return false;
		}
	}

}
