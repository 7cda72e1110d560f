package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

public class AdmeasureUnitWaiter  implements AdmeasureUnitHome {
	private static final ResourceBundle messageBundle =
		ResourceBundle.getBundle(AdmeasureUnitWaiter.class.getPackage()
			.getName() + ".Res");

	private String[] buildFrozenQtyQueries(NamedStatement ns,
		String propKeyRules, BigDecimal unitId, String[] docNums)
		throws Exception {
		String wspg = "";
		String asspg = "";
		String[] rules = propKeyRules.split(";");
		
		HashMap<String,Integer> propKeys = new HashMap<String,Integer>();
		for (String rule : rules) {
			String[] rule_segs = rule.split("=");
			String propKey = rule_segs[0];
			int priority = Integer.MAX_VALUE;
			if (rule_segs.length >= 2) {
				try {
					priority = Integer.parseInt(rule_segs[1]);
				} catch (NumberFormatException e) {
				}
			}
			propKeys.put(propKey, priority);
		}
		
		String slcNums = docNums[0];
		String iboNums = docNums[1];
		int propKeyPriority = Integer.MIN_VALUE;
		RecordSet rs = new RecordSet();
		
		for (int loop = 0; loop < 2; ++loop) {
			if (loop == 0 && iboNums.length() > 0) {
				ns.prepare("SELECT DISTINCT ('IBC@IS_SPOT:' $+$ B.IS_SPOT"
					+ ") AS PROP_KEY FROM IBO"
					+ " A INNER JOIN IBC"
					+ " B ON (A.UNIT_ID = B.UNIT_ID"
					+ " AND A.IBC_NUM = B.IBC_NUM"
					+ ") WHERE A.UNIT_ID = :UNIT_ID"
					+ " AND A.IBO_NUM IN " + iboNums);
				ns.setBigDecimal("UNIT_ID", unitId);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			} else if (loop == 1 && slcNums.length() > 0) {
				ns.prepare("SELECT DISTINCT ('SLC@IS_SPOT:' $+$ C.IS_SPOT"
					+ ") AS PROP_KEY FROM (SLO"
					+ " A INNER JOIN PSO"
					+ " B ON (A.PSO_NUM = B."
					+ "PSO_NUM)) INNER JOIN PSC"
					+ " C ON (B.PSC_NUM = C."
					+ "PSC_NUM) WHERE A.UNIT_ID = :"
					+ "UNIT_ID AND A.SLO_NUM IN "
					+ slcNums);
				ns.setBigDecimal("UNIT_ID", unitId);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			} else {
				rs.clear();
			}
			// Get the max value of propKey
			for (int row = 0; row < rs.recordCount(); ++row) {
				Integer i = propKeys.get(rs.getRecord(row).getField("PROP_KEY").getString());
				// If it is not defined in propKeys, use the default priority
				int priority = Integer.MAX_VALUE;
				if (i != null) {
					priority = i;
				}
				if (propKeyPriority < priority) {
					propKeyPriority = priority;
				}
			}
		}
		// Collect the rules whose priority is below the highest one found, grouped by document type
		HashMap<String,ArrayList<String>> values = new HashMap<String,ArrayList<String>>();
		for (String rule : propKeys.keySet()) {
			int priority = propKeys.get(rule);
			if (priority < propKeyPriority) {
				String[] ruleSegs = rule.split("@");
				// It may contain many properties
				String docType = ruleSegs[0];
				ArrayList<String> propValues = values.get(docType);
				
				if (propValues == null) {
					propValues = new ArrayList<String>();
					values.put(docType, propValues);
				}
				if (ruleSegs.length > 1 && ruleSegs[1].length() > 0) {
					propValues.add(ruleSegs[1]);
				}
			}
		}
		// Quote the document types and separate them by commas
		if (values.size() > 0) {
			String docTypes = "";
			for (String docType : values.keySet()) {
				if (docTypes.length() > 0) {
					docTypes += ",";
				}
				docTypes += "'" + docType + "'";
			}
			String slcGroups = "";
			String ibcGroups = "";
			for (int t = 0; t < 2; ++t) {
				String docType = (t == 0) ? "SLC" : "IBC";
				ArrayList<String> objValues = values.get(docType);
				if (objValues != null && objValues.size() != 0) {
					String tableName = (t == 0) ? "C" : "D";
					String groups = "";
					for (String values_ : objValues) {
						String group = "";
						for (String value : values_.split("\\|")) {
							String[] vs = value.split(":");
							if (vs.length > 1) {
								if (group.length() > 0) {
									group += " AND ";
								}
								group += tableName + "." + vs[0] + "='" + vs[1] + "'";
							}
						}
						if (group.length() > 0) {
							if (groups.length() > 0) {
								groups += " OR ";
							}
							groups += "(" + group + ")";
						}
					}
					if (t == 0) {
						slcGroups = groups;
					} else {
						ibcGroups = groups;
					}
				}
			}
			
			String selectStr = slcGroups.length() > 0
				? "LEFT OUTER JOIN SLC B ON (A.DOC_UNIT_ID"
					+ " = B.UNIT_ID AND A.DOC_NUM"
					+ " = B.SLC_NUM)) "
					+ "LEFT OUTER JOIN PSC"
					+ " C ON (B.PSC_NUM"
					+ " = C.PSC_NUM)) "
				: "";
			selectStr += ibcGroups.length() > 0
				? "LEFT OUTER JOIN IBC D ON (A.DOC_UNIT_ID"
					+ " = D.UNIT_ID AND A.DOC_NUM"
					+ " = D.IBC_NUM)) "
				: "";
			selectStr += "WHERE A.STK_TYPE = 'BK' "
				+ "AND A.DOC_TYPE IN ("
				+ docTypes
				+ ") "	
				+ ((slcGroups.length() <= 0 && ibcGroups.length() <= 0) ? "" :
					("AND ((A.DOC_TYPE = 'SLC"
						+ "'" + ((slcGroups.length() > 0) ? (" AND C.PSC_NUM"
						+ " IS NOT NULL AND ("
						+ slcGroups + ")") : "") + ") OR (A.DOC_TYPE = '"
						+ "IBC'" + ((ibcGroups.length() > 0) ? (" AND D.IBC_NUM"
						+ " IS NOT NULL AND ("
						+ ibcGroups + ")") : "") + ")) "));
			wspg = "SELECT A.WAREH_ID, A.PROD_ID"
				+ ", SUM(A.QTY) AS QTY_FRZ FROM "
				+ (ibcGroups.length() > 0 ? "(" : "") + (slcGroups.length() > 0 ? "((" : "")
				+ "WAREH_STK_PG A "
				+ selectStr
				+ "GROUP BY A.WAREH_ID, A.PROD_ID";
			
			asspg = "SELECT A.WAREH_ID, A.PROD_CLS_ID"
				+ ", A.COLOR_ID, A.EDITION, A." 
				+ "EGN_STR, SUM(A.QTY) AS QTY_FRZ FROM "
				+ (ibcGroups.length() > 0 ? "(" : "") + (slcGroups.length() > 0 ? "((" : "")
				+ "WAREH_AST_PG A "
				+ selectStr
				+ "GROUP BY A.WAREH_ID, A.PROD_CLS_ID"
				+ ", A.COLOR_ID, A.EDITION, A." 
				+ "EGN_STR";
		}

		return new String[] {wspg, asspg};
	}

	@Override
	public boolean getTask(BigDecimal warehId, String docType, String docNum,
			VariantHolder<Object> doc, VariantHolder<String> err) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) doc.value;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			BigDecimal ownerUnitId = (BigDecimal) WaiterFactory.getSession().getContext()
				.getTopic("OWNER_ID");
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext()
				.getTopic("USER_ID");
			boolean share_between_users = BoolStr.getBoolean(((SysParameterHome)WaiterFactory
				.getWaiter(SysParameterHome.class)).getValue(
					"ADMEASURE_PLAN_SHARED_BETWEEN_USERS"));

			String commonSelectSQLSLC = "SELECT 'SLC' AS DOC_TYPE"
				+ ", A.UNIT_ID"
				+ ", A.SLC_NUM AS DOC_NUM, B.DOC_DATE"
				+ ", B.IS_SPOT"
				+ ", B.BXI_ENABLED"
				+ ", B.VDR_WAREH_ID AS DELIV_WAREH_ID"
				+ ", B.VENDEE_ID AS RCV_UNIT_ID"
				+ ", B.VDE_WAREH_ID AS RCV_WAREH_ID"
				+ ", B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID"
				+ ", $IIF$(MIN(D.SLO_NUM) IS NULL, '', 'SLO') AS JOB_DOC_TYPE"
				+ ", MIN(D.SLO_NUM) AS JOB_DOC_NUM"
				+ ", C.OPR_ID"
				+ ", B.REMARKS"
				+ " FROM $@ACCESS@((($SLC A"
				+ " INNER JOIN PSC B ON (A.PSC_NUM = B."
				+ "PSC_NUM)$@ACCESS@)$"
				+ " LEFT OUTER JOIN PSO C ON (B.PSC_NUM = C."
				+ "PSC_NUM AND C.PROGRESS = 'PG'"
				+ " AND C.CANCELLED = 'F'"
				+ (share_between_users ? "" : (" AND C.OPR_ID = " + userId)) + ")$@ACCESS@)$ "
				+ "LEFT OUTER JOIN SLO D ON (C.PSO_NUM = D."
				+ "PSO_NUM)$@ACCESS@)$ "
				+ "WHERE A.UNIT_ID = " + ownerUnitId
				+ " AND A.SLC_NUM = :DOC_NUM"
				+ " AND B.IMPL_BY_INS = 'T'"
				+ " AND B.IS_PU_ITMD = 'F'"
				+ " AND B.IS_SL_ITMD = 'F'"
				+ " AND B.PROGRESS = 'CK'"
				+ " AND A.SUSPENDED = 'F'"
				+ " AND B.CANCELLED = 'F'"
				+ " AND (B.VDR_WAREH_ID = " + warehId
				+ " OR B.VDR_WAREH_ID IS NULL) "
				+ "GROUP BY A.UNIT_ID, A.SLC_NUM"
				+ ", B.DOC_DATE, B.IS_SPOT, "
				+ "B.BXI_ENABLED, B.VDR_WAREH_ID, "
				+ "B.VENDEE_ID, B.VDE_WAREH_ID, B.VDE_FSCL_UNIT_ID"
				+ ", C.OPR_ID, B.REMARKS";
			
			String commonSelectSQLIBC = "SELECT 'IBC' AS DOC_TYPE, A.UNIT_ID"
				+ ", A.IBC_NUM AS DOC_NUM, A.DOC_DATE"
				+ ", A.IS_SPOT"	
				+ ", A.BXI_ENABLED"		
				+ ", A.DELIV_WAREH_ID"
				+ ", A.UNIT_ID AS RCV_UNIT_ID"
				+ ", A.RCV_WAREH_ID"
				+ ", A.RCV_FSCL_UNIT_ID"
				+ ", $IIF$(MIN(B.IBO_NUM) IS NULL, '', 'IBO') AS JOB_DOC_TYPE"
				+ ", MIN(B.IBO_NUM) AS JOB_DOC_NUM"
				+ ", B.OPR_ID"
				+ ", A.REMARKS"
				+ " FROM $@ACCESS@($IBC A"
				+ " LEFT OUTER JOIN IBO B ON (A.UNIT_ID = B."
				+ "UNIT_ID AND A.IBC_NUM = B.IBC_NUM"
				+ " AND B.PROGRESS = 'PG'"
				+ " AND B.CANCELLED = 'F'"
				+ (share_between_users ? "" : (" AND B.OPR_ID = " + userId)) + ")$@ACCESS@)$ "
			    + "WHERE A.UNIT_ID = " + ownerUnitId
			    + " AND A.IBC_NUM = :DOC_NUM"
			    + " AND A.IMPL_BY_INS = 'T'"
				+ " AND A.PROGRESS = 'CK'"
				+ " AND A.SUSPENDED = 'F'"
				+ " AND A.CANCELLED = 'F'"
			    + " AND (A.DELIV_WAREH_ID = " + warehId
			    + " OR A.DELIV_WAREH_ID IS NULL) "
			    + "GROUP BY A.UNIT_ID, A.IBC_NUM"
			    + ", A.DOC_DATE, A.IS_SPOT, "
			    + "A.BXI_ENABLED, A.DELIV_WAREH_ID, "
			    + "A.UNIT_ID, A.RCV_WAREH_ID, A.RCV_FSCL_UNIT_ID"
			    + ", B.OPR_ID, A.REMARKS";
			
			String sqlText = "SELECT A.DOC_TYPE"
				+ ", A.DOC_NUM"
				+ ", A.RCV_UNIT_ID"
				+ ", $IIF$(A.JOB_DOC_TYPE"
				+ " = 'SLO', B.UNIT_NUM, C." 
				+ "UNIT_CODE) AS RCV_UNIT_NUM"
				+ ", C.UNIT_NAME AS RCV_UNIT_NAME"
				+ ", A.RCV_WAREH_ID"
				+ ", D.UNIT_NUM AS RCV_WAREH_NUM"
				+ ", E.UNIT_NAME AS RCV_WAREH_NAME"
				+ ", A.RCV_FSCL_UNIT_ID"
				+ ", A.JOB_DOC_TYPE"
				+ ", A.JOB_DOC_NUM"
				+ ", A.REMARKS"
			    + " FROM $@ACCESS@((((($("
			    + (docType.equals("SLC") ? commonSelectSQLSLC : commonSelectSQLIBC) + ") A"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.RCV_UNIT_ID"
				+ " = B.UNIT_ID AND A.UNIT_ID"
				+ " = B.OWNER_ID)$@ACCESS@)$ "
				+ "LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_UNIT_ID"
				+ " = C.UNIT_ID)$@ACCESS@)$ "
				+ "LEFT OUTER JOIN WAREH F ON (A.RCV_WAREH_ID"
				+ " = F.WAREH_ID)$@ACCESS@)$ "
				+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (F.WAREH_ID"
				+ " = D.UNIT_ID AND F.OWNER_ID"
				+ " = D.OWNER_ID)$@ACCESS@)$ "
				+ "LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID"
				+ " = E.UNIT_ID)$@ACCESS@)$ ";

			ns.prepare(sqlText);
			ns.setString("DOC_NUM", docNum);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			
			boolean result = rs.recordCount() > 0;
			if (!result) {
				err.value = MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_DOC_DOES_NOT_EXIST"),
					new Object[] {DataModel.getDefault().getCaption(docType.equals("SLC") ? "SLC" : "IBC"),
						docNum});
			}
			return result;
		} catch (Exception e) {
			ExceptionFormat.format(e, err);
			return false;
		}
	}
}
