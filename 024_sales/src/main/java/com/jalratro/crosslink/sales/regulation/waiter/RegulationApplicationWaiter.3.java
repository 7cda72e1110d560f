package com.jalratro.crosslink.sales.regulation.waiter;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class RegulationApplicationWaiter implements RegulationApplicationHome {

	public boolean close(Object params, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
			String rgaNum = (String) ((Object[]) params)[1];
			Connection conn = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(conn);
			// The no-op update (SUSPENDED set to itself) row-locks the application and doubles as
			// the check that it exists and is not suspended; zero rows means either failure.
			ns.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
	        ns.setBigDecimal("UNIT_ID", unitId);
	        ns.setString("RGA_NUM", rgaNum);
	        ns.setString("SUSPENDED", "F");
	        if (ns.executeUpdate() == 0) {
	        	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), 
	        			DataModel.getDefault().getCaption("RGA"), rgaNum));
	        }
	        ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID, C.UNIT_CODE AS SRC_UNIT_CODE, D.UNIT_CODE AS DEST_UNIT_CODE FROM (((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN SYS_UNIT C ON (B.SRC_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON (B.DEST_UNIT_ID = D.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
	        ns.setBigDecimal("UNIT_ID", unitId);
	        ns.setString("RGA_NUM", rgaNum);
	        ResultSet rs = ns.executeQuery();
	        // The result of next() is not checked; the row is expected to exist because the update
	        // above just matched this application, and the inner join also requires its GBA row.
	        rs.next();
	        String gbaNum = rs.getString("GBA_NUM");
	        BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
	        BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
	        String srcUnitCode = rs.getString("SRC_UNIT_CODE");
	        String destUnitCode = rs.getString("DEST_UNIT_CODE");
	        rs.close();
	        {
		        SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
		        SysParameterHome parameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
		        String value = parameterHome.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
		        // The parameter value is dereferenced directly, so the
		        // REGULATION_DATA_PRIVILEGE_FIELD parameter must return a non-null string.
		        if (value.equals("DELIVER")) {
		        	if (!userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", srcUnitId, errorHolder)) {
		        		throw new Exception(errorHolder.value);
		        	}
		        } else if (value.equals("RECEIVER")) {
		        	if (!userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", destUnitId, errorHolder)) {
		        		throw new Exception(errorHolder.value);
		        	}
		        } else if (value.equals("DELIVER AND RECEIVER")) {
		        	// With "DELIVER AND RECEIVER" both units must pass; the short-circuit skips
		        	// the second check once the first fails, so errorHolder holds the first
		        	// failure.
		        	if (!userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", srcUnitId, errorHolder) || !userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", destUnitId, errorHolder)) {
		        		throw new Exception(errorHolder.value);
		        	}
		        } else {
		        	// Any other parameter value needs only one unit to pass; errorHolder ends up
		        	// with the receiving unit's message when both fail.
		        	if (!userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", srcUnitId, errorHolder) && !userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", destUnitId, errorHolder)) {
		        		throw new Exception(errorHolder.value);
		        	}
		        }
	        }
	        // Closing is allowed only from progress CK on an uncancelled GBA; the progress
	        // condition in the WHERE clause makes a concurrent second close match zero rows.
	        ns.prepare("UPDATE GBA SET PROGRESS = :NEW_PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
	        ns.setString("GBA_NUM", gbaNum);
	        ns.setString("PROGRESS", "CK");
	        ns.setString("NEW_PROGRESS", "CL");
	        ns.setString("CANCELLED", "F");
	        if (ns.executeUpdate() == 0) {
	        	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), 
	        			DataModel.getDefault().getCaption("GBA"), gbaNum));
	        }
	        ns.close();
	        SysMessageHome messageHome = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
	        // The broadcast and audit run only after both updates succeed, so a rejected close
	        // emits neither.
	        messageHome.broadcast("REGULATION_APPLICATION_CLOSED", unitId, Global.GLOBAL_ID, new Object[] {rgaNum, srcUnitCode, destUnitCode}, 
	        		new StringBuilder().append("UNIT_ID=").append(unitId).append(";RGA_NUM=").append(rgaNum).toString());
	        Object[] auditArgs = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), rgaNum};
	        SysAuditHome auditHome = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
		    auditHome.audit(null, "REGULATION_APPLICATION_CLOSE", auditArgs);
			// With a null resultHolder the caller wants only success; otherwise the refreshed
			// document is loaded through the home interface using the same params.
			return resultHolder == null ? true :
				((RegulationApplicationHome) WaiterFactory.getWaiter(RegulationApplicationHome.class)).get(
						params, resultHolder, errorHolder);
		} catch (Exception e) {
			// Every failure, including failed privilege checks, marks the shared transaction for
			// rollback, so the earlier row updates are undone as well.
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Confirms the application: moves the GBA from PG to CN, applies the edition and detail rules,
	 * and may generate the income and outgo applications in the same transaction.
	 */
	public boolean confirm(Object params, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
			String rgaNum = (String) ((Object[]) params)[1];
			Connection conn = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(conn);
			ns.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
	        ns.setBigDecimal("UNIT_ID", unitId);
	        ns.setString("RGA_NUM", rgaNum);
	        ns.setString("SUSPENDED", "F");
	        if (ns.executeUpdate() == 0) {
	        	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), 
	        			DataModel.getDefault().getCaption("RGA"), rgaNum));
	        }
	        ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.RIA_GEN, B.RIA_AUTO_GEN, B.ROA_GEN, B.ROA_AUTO_GEN, C.UNIT_CODE AS SRC_UNIT_CODE, D.UNIT_CODE AS DEST_UNIT_CODE FROM (((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN SYS_UNIT C ON (B.SRC_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON (B.DEST_UNIT_ID = D.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
	        ns.setBigDecimal("UNIT_ID", unitId);
	        ns.setString("RGA_NUM", rgaNum);
	        ResultSet rs = ns.executeQuery();
	        rs.next();
	        String gbaNum = rs.getString("GBA_NUM");
	        boolean riaGen = BoolStr.getBoolean(rs.getString("RIA_GEN"));
	        boolean roaGen = BoolStr.getBoolean(rs.getString("ROA_GEN"));
	        boolean riaAutoGen = BoolStr.getBoolean(rs.getString("RIA_AUTO_GEN"));
	        boolean roaAutoGen = BoolStr.getBoolean(rs.getString("ROA_AUTO_GEN"));
	        BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
	        BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
	        String srcUnitCode = rs.getString("SRC_UNIT_CODE");
	        String destUnitCode = rs.getString("DEST_UNIT_CODE");
	        rs.close();
        	SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
    		SysParameterHome parameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
    		String value = parameterHome.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
    		if (value.equals("DELIVER")) {
    			if (!userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", srcUnitId, errorHolder)) {
    				throw new Exception(errorHolder.value);
    			}
    		} else if (value.equals("RECEIVER")) {
    			if (!userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", destUnitId, errorHolder)) {
    				throw new Exception(errorHolder.value);
    			}
    		} else if (value.equals("DELIVER AND RECEIVER")) {
    			if (!userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", srcUnitId, errorHolder) || !userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", destUnitId, errorHolder)) {
    				throw new Exception(errorHolder.value);
    			}
    		} else {
    			if (!userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", srcUnitId, errorHolder) && !userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", destUnitId, errorHolder)) {
    				throw new Exception(errorHolder.value);
    			}
    		}
	        ns.prepare("UPDATE GBA SET PROGRESS = :NEW_PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
	        ns.setString("GBA_NUM", gbaNum);
	        ns.setString("PROGRESS", "PG");
	        ns.setString("CANCELLED", "F");
	        ns.setString("NEW_PROGRESS", "CN");
	        if (ns.executeUpdate() == 0) {
	        	// This message reuses the RGA caption and number even though the row that failed
	        	// to update is the GBA.
	        	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), 
	        			DataModel.getDefault().getCaption("RGA"), rgaNum));
	        }
	    	String productGlobalEdition = parameterHome.getValue("PRODUCT_GLOBAL_EDITION");
	    	PatternedCodeTable table = new PatternedCodeTable(parameterHome.getValue("DOC_GLOBAL_EDITION_ENABLED"));
	    	boolean globalEditionEnabled = BoolStr.getBoolean(table.get(new String[] {"RGA"}, null));
	    	// An empty PRODUCT_GLOBAL_EDITION turns this check off; otherwise confirmation is
	    	// refused while any detail line uses that edition, unless global edition is enabled
	    	// for RGA documents.
	    	if (productGlobalEdition.length() > 0 && !globalEditionEnabled) {
	    		ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.GBA_NUM = :GBA_NUM AND B.EDITION = :EDITION");
	    		ns.setString("GBA_NUM", gbaNum);
	    		ns.setString("EDITION", productGlobalEdition);
	    		ResultSet rsCnt = ns.executeQuery();
	    		if (rsCnt.next() && rsCnt.getInt("CNT") > 0) {
	    			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"), DataModel.getDefault().getCaption("RGA"), rgaNum));
	    		}
	    	}
	    	table = new PatternedCodeTable(parameterHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
	        boolean clearZeroDetail = BoolStr.getBoolean(table.get(new String[] {"RGA"}, null));
	        table = new PatternedCodeTable(parameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
	        boolean emptyDetailCheck = BoolStr.getBoolean(table.get(new String[] {"RGA"}, null));
	        // Zero-quantity detail lines and zero-box lines are removed before the empty check, so
	        // a document holding only zero lines fails that check when both settings are on.
	        if (clearZeroDetail) {
	        	ns.prepare("DELETE FROM GBA_DTL WHERE GBA_NUM = :GBA_NUM AND QTY = 0");
		        ns.setString("GBA_NUM", gbaNum);
		        ns.executeUpdate();
		        ns.prepare("DELETE FROM GBA_BXI WHERE GBA_NUM = :GBA_NUM AND BOX = 0");
		        ns.setString("GBA_NUM", gbaNum);
		        ns.executeUpdate();
	        }
	        if (emptyDetailCheck) {
	        	ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_DTL WHERE GBA_NUM = :GBA_NUM");
	        	ns.setString("GBA_NUM", gbaNum);
	        	ResultSet rsCnt = ns.executeQuery();
	        	// The holder is set before throwing, but the catch block formats the exception
	        	// into errorHolder again anyway.
	        	if (!rsCnt.next() || rsCnt.getInt("CNT") == 0) {
	        		errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), 
		        			DataModel.getDefault().getCaption("RGA"), rgaNum);
	        		throw new Exception(errorHolder.value);
	        	}
	        	rsCnt.close();
	        }
	        // An income application is generated only when it was not already generated and
	        // auto-generation is flagged on the GBA.
	        if (!riaGen && riaAutoGen) {
	        	// The passkey state is saved so that the finally block revokes only a passkey
	        	// granted here and leaves one the caller already held.
	        	boolean hasPasskey = userPaHome.hasPasskey();
	        	try {
	        		userPaHome.grantPasskey();
	        		// confirmCandidate reads OWNER_ID to decide which unit owns the new document,
	        		// so the context is switched to the receiving unit and restored to unitId
	        		// afterwards even when generation fails.
	        		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", destUnitId);
	        		if (!((RegulationIncomeApplicationHome) WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class)).confirmCandidate(gbaNum, 
	        				new VariantHolder(), errorHolder)) {
	        			throw new Exception(errorHolder.value);
	        		}
	        	} finally {
	        		if (!hasPasskey) {
	        			userPaHome.revokePasskey();
	        		}
	        		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
	        	}
	        }
	        if (!roaGen && roaAutoGen) {
	        	boolean hasPasskey = userPaHome.hasPasskey();
	        	try {
	        		userPaHome.grantPasskey();
	        		// The outgo application belongs to the sending unit, so OWNER_ID is switched
	        		// to srcUnitId for this call.
	        		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", srcUnitId);
	        		if (!((RegulationOutgoApplicationHome) WaiterFactory.getWaiter(RegulationOutgoApplicationHome.class)).confirmCandidate(gbaNum, 
	        				new VariantHolder(), errorHolder)) {
	        			throw new Exception(errorHolder.value);
	        		}
	        	} finally {
	        		if (!hasPasskey) {
	        			userPaHome.revokePasskey();
	        		}
	        		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
	        	}
	        }
	        SysMessageHome messageHome = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
	        messageHome.broadcast("REGULATION_APPLICATION_CONFIRMED", unitId, Global.GLOBAL_ID, new Object[] {rgaNum, srcUnitCode, destUnitCode}, 
	        		new StringBuilder().append("UNIT_ID=").append(unitId).append(";RGA_NUM=").append(rgaNum).toString());
	        ns.close();
			return resultHolder == null ? true :
				((RegulationApplicationHome) WaiterFactory.getWaiter(RegulationApplicationHome.class)).get(
						params, resultHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Creates an RGA for a confirmed GBA; params is the GBA number, and the new document is owned
	 * by the session's OWNER_ID, which callers may switch first.
	 */
	public boolean confirmCandidate(Object params, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			String gbaNum = (String) params;
			Connection conn = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(conn);
			// Marking RGA_GEN from F to T on a CN GBA claims generation; a GBA that is not
			// confirmed or already has an RGA updates zero rows, which blocks duplicates.
			ns.prepare("UPDATE GBA SET RGA_GEN = :NEW_RGA_GEN, RGA_AUTO_GEN = :NEW_RGA_AUTO_GEN WHERE GBA_NUM = :GBA_NUM AND PROGRESS = " +
					":PROGRESS AND  RGA_GEN = :RGA_GEN");
			ns.setString("NEW_RGA_GEN", "T");
			ns.setString("NEW_RGA_AUTO_GEN", "T");
			ns.setString("GBA_NUM", gbaNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("RGA_GEN", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"), 
						DataModel.getDefault().getCaption("GBA"), gbaNum, DataModel.getDefault().getCaption("RGA")));
			}
			// The left join leaves RGA_TYPE null when no RGA type maps to the GBA type, and that
			// null is inserted as it is.
			ns.prepare("SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID, A.RGA_TYPE FROM GBA B LEFT OUTER JOIN RGA_TYPE A ON (A.GBA_TYPE = B.GBA_TYPE) WHERE B.GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gbaNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			String rgaType = rs.getString("RGA_TYPE");
			rs.close();
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysParameterHome parameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			String value = parameterHome.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
			if (value.equals("DELIVER")) {
				if (!userPaHome.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else if (value.equals("RECEIVER")) {
				if (!userPaHome.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else if (value.equals("DELIVER AND RECEIVER")) {
				if (!userPaHome.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, errorHolder) || !userPaHome.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else {
				if (!userPaHome.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, errorHolder) && !userPaHome.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}
			SysRefNumberHome refNumberHome = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
			String candidateNum = "";
			String rgaNum;
			// With uniquely numbered documents the RGA reuses the GBA number; otherwise one number
			// is fetched from the RGA_NUM sequence of the owner unit.
			if (BoolStr.getBoolean(parameterHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
				rgaNum = (String) gbaNum;
			} else {
				rgaNum = (String) refNumberHome.fetch("RGA_NUM", ownerId, 1);
			}
			// resultHolder is dereferenced without a null check, so callers must pass a holder;
			// the confirm path always passes a new VariantHolder.
			resultHolder.value = new Object[] {ownerId, rgaNum};
			// New applications start unchecked and not suspended, which is the state close and
			// confirm require.
			ns.prepare("INSERT INTO RGA (UNIT_ID, RGA_NUM, RGA_TYPE, GBA_NUM, CHECKED, SUSPENDED) VALUES (:UNIT_ID, :RGA_NUM, :RGA_TYPE, :GBA_NUM, :CHECKED, :SUSPENDED)");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("RGA_NUM", rgaNum);
			ns.setString("GBA_NUM", gbaNum);
			ns.setString("RGA_TYPE", rgaType);
			ns.setString("SUSPENDED", "F");
			ns.setString("CHECKED", "F");
			ns.executeUpdate();
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

}
