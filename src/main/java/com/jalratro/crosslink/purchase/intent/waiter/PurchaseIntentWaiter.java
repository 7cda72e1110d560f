/*
 * Runs the purchase-intent document service. Each PUI row, keyed by unit id and PUI number, points
 * through PSI_NUM at a PSI row that holds the header, with PSI_DTL product lines and PSI_BXI box
 * lines beneath it. Most operations follow the same order: a self-assigning UPDATE that tests and
 * holds an unsuspended PUI, a read of the linked PSI, a data-privilege check chosen by
 * PURCHASE_DATA_PRIVILEGE_FIELD, then a guarded UPDATE of PSI.PROGRESS whose row count decides
 * success. Failures become a message in the error holder and mark the shared TxUnit transaction
 * for rollback, which also undoes earlier steps of the same call. Linked sales intents are kept in
 * step through SalesIntentHome, while generateSli, attach, detach and the vender* notifications
 * handle the other side of that link.
 */
package com.jalratro.crosslink.purchase.intent.waiter;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import java.util.ResourceBundle;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PurchaseIntentWaiter implements PurchaseIntentHome {
	/**
	 * Message bundle from this package's Res resource; confirmCandidate formats
	 * MSG_PUI_GENERATING_FAILED from it with the document number as the argument.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(PurchaseIntentWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Closes an intent by moving its PSI from progress CK to CL. argsIn is Object[]{unit id, PUI
	 * number}. When the PSI has SLI_GEN set, the sales intent is told through vendeeClosed, and
	 * PURCHASE_INTENT_CLOSED is then broadcast.
	 */
	public boolean close(Object argsIn, VariantHolder<String> errorHolder) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) argsIn)[0];// Vendee Id.
			String puiNum = (String) ((Object[]) argsIn)[1];

			// Every statement runs on the TxUnit connection, so all updates in this method share
			// the transaction that the catch below marks for rollback.
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

			// The update assigns SUSPENDED to itself, so no data changes, but it matches only an
			// existing PUI with SUSPENDED F. A count of 0 means the row is missing or suspended,
			// and the close stops. The update also holds the matched row for the rest of the
			// transaction.
			nstmt.prepare("UPDATE PUI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM AND SUSPENDED = :SUSPENDED");
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("PUI_NUM", puiNum);
			nstmt.setString("SUSPENDED", "F");
			
			if (nstmt.executeUpdate() == 0) {					
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), DataModel
							.getDefault().getCaption("PUI"), puiNum));
			}

			// Joins the PUI to its PSI to read the PSI number to update, the vendor that receives
			// the broadcast, and SLI_GEN, which decides whether the sales side is notified.
			nstmt.prepare("SELECT A.PSI_NUM, B.VENDER_ID, B.SLI_GEN "
						+ "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" 
						+ "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM");

			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("PUI_NUM", puiNum);

			ResultSet rs = nstmt.executeQuery();
			rs.next();

			String psiNum = rs.getString("PSI_NUM");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");		
			boolean sliGen = BoolStr.getBoolean(rs.getString("SLI_GEN"));
			
			rs.close();
			
			// 置购货凭证进度
			nstmt.prepare("UPDATE PSI SET PROGRESS = :NEW_PROGRESS WHERE PSI_NUM = :PSI_NUM AND " + "PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");

			// Only a PSI that is still at CK and not cancelled matches. Any other progress, for
			// example one already at CL, leaves the count at 0 and the close fails, so a second
			// close is refused.
			nstmt.setString("PSI_NUM", psiNum);
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_PROGRESS", "CL");
			nstmt.setString("PROGRESS", "CK");

			if (nstmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), DataModel
						.getDefault().getCaption("PUI"), puiNum));
			}
			
			// 调用SalesIntentHome.vendeeClosed()
            if (sliGen) {
                // A false result from the sales intent is rethrown with its message, so this
                // method's catch rolls back the PSI progress change as well.
                SalesIntentHome salesIntentHome = WaiterFactory.getWaiter(SalesIntentHome.class);
                
                if (!salesIntentHome.vendeeClosed(psiNum,errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

			// 广播消息		
			SysMessageHome messageHome = WaiterFactory.getWaiter(SysMessageHome.class);

			// Broadcasts from the PUI unit to the vendor, passing the PUI number as an argument
			// and a link string; for example unit 5 and PUI P001 give UNIT_ID=5;PUI_NUM=P001.
			messageHome.broadcast("PURCHASE_INTENT_CLOSED", unitId,venderId, new Object[]{puiNum}, "UNIT_ID=" + unitId + ";PUI_NUM="
					+ puiNum);
			
			nstmt.close();

			return true;
		} catch (Exception e) {
			// Every failure ends here, including the IllogicException raised for a zero row count.
			// ExceptionFormat writes the text into errorHolder, and setRollback stops the
			// transaction from committing.
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Reverse of close: after the same unsuspended-PUI test, moves the PSI from CL back to CK and
	 * calls vendeeReused when SLI_GEN is set. Unlike close, it sends no broadcast.
	 */
	public boolean reuse(Object argsIn, VariantHolder<String> errorHolder) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) argsIn)[0];// Vendee Id.
			String puiNum = (String) ((Object[]) argsIn)[1];


			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

			// 锁定采购意向文档
			nstmt.prepare("UPDATE PUI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM AND SUSPENDED = :SUSPENDED");

			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("PUI_NUM", puiNum);
			nstmt.setString("SUSPENDED", "F");

			// A missing or suspended PUI gives a count of 0 and the reuse stops with
			// MSG_DOC_CAN_NOT_BE_REUSED.
			if (nstmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"), DataModel
						.getDefault().getCaption("PUI"), puiNum));
			}

         	// Only PSI_NUM and SLI_GEN are taken from this row.
         	nstmt.prepare("SELECT A.PSI_NUM, B.VENDER_ID, B.SLI_GEN "
					+ "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" 
					+ "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM");

			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("PUI_NUM", puiNum);

			ResultSet rs = nstmt.executeQuery();
			rs.next();

			String psiNum = rs.getString("PSI_NUM");		
			boolean sliGen = BoolStr.getBoolean(rs.getString("SLI_GEN"));
			
			rs.close();
			
			// 恢复购货凭证进度
			nstmt.prepare("UPDATE PSI SET PROGRESS = :NEW_PROGRESS WHERE PSI_NUM = :PSI_NUM AND "
						+ "PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");


			// The guard matches only progress CL on an uncancelled PSI, so a document that was
			// never closed cannot be reused.
			nstmt.setString("PSI_NUM", psiNum);
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_PROGRESS", "CK");
			nstmt.setString("PROGRESS", "CL");

			if (nstmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"), DataModel
						.getDefault().getCaption("PUI"), puiNum));
			}

         // 调用SalesIntentHome.vendeeReused()
            if (sliGen) {
                // Any failure message from vendeeReused is rethrown so that the rollback also
                // covers the CL-to-CK change.
                SalesIntentHome salesIntentHome = WaiterFactory.getWaiter(SalesIntentHome.class);
                
                if (!salesIntentHome.vendeeReused(psiNum,errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }
			
			nstmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Abolishes an intent: sets CANCELLED T and EFFECTIVE F on a PSI at progress PG, CN or CK,
	 * after the PUI test and a PURCHASE_INTENT_ABOLISH privilege check. It then notifies a
	 * generated sales intent while a passkey is held, writes an audit entry and runs the wedge
	 * registered under this class name plus .abolish. When resultHolder is non-null, it reloads
	 * the document into it through get.
	 */
	public boolean abolish(Object argsIn, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) argsIn)[0];// Vendee Id.
			String puiNum = (String) ((Object[]) argsIn)[1];


			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

			nstmt.prepare("UPDATE PUI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM AND SUSPENDED = :SUSPENDED");

			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("PUI_NUM", puiNum);
			nstmt.setString("SUSPENDED", "F");

			// A suspended PUI cannot be abolished; the no-op update finds nothing, and the method
			// fails with MSG_DOC_CAN_NOT_BE_ABOLISHED.
			if (nstmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("PUI"), puiNum));
			}		

			// Besides the PSI number and SLI_GEN, this query reads the vendor and receiving
			// warehouse that the privilege check needs.
			nstmt.prepare("SELECT A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID, B.SLI_GEN "
						+ "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" 
						+ "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM");

			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("PUI_NUM", puiNum);

			ResultSet rs = nstmt.executeQuery();
			rs.next();

			String psiNum = rs.getString("PSI_NUM");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			// The receiving warehouse is used only as the object of the warehouse branch of the
			// privilege check.
			BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
			boolean sliGen = BoolStr.getBoolean(rs.getString("SLI_GEN"));
			
			rs.close();
			
		      //进行权限验证
			String value=(WaiterFactory.getWaiter(SysParameterHome.class)).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			SysUserPaHome userHome=WaiterFactory.getWaiter(SysUserPaHome.class);
			
            // PURCHASE_DATA_PRIVILEGE_FIELD picks what the user must hold. VENDER checks the
            // vendor. WAREHOUSE checks the receiving warehouse. VENDER AND WAREHOUSE needs both,
            // and the warehouse is tried only after the vendor passes. Any other value needs
            // either one, so the warehouse is tried only when the vendor fails. validate fills
            // errorHolder, and that text becomes the thrown message.
            if(value.equals("VENDER")){
            	if(!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", venderId,errorHolder))
            		throw new Exception(errorHolder.value);
            }  
            else if(value.equals("WAREHOUSE")){
            	if(!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", warehId,errorHolder))
            		throw new Exception(errorHolder.value);
            }
            else if(value.equals("VENDER AND WAREHOUSE")){
            	// Both grants are needed; for example, a user granted vendor 3 but not warehouse 8
            	// fails for a document with vendor 3 and warehouse 8.
            	if(!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", venderId,errorHolder)||
            			!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", warehId,errorHolder))
            		throw new Exception(errorHolder.value);
            }
            else  {
            	// Either grant is enough: the same user and document as above passes here because
            	// the vendor check succeeds, and the warehouse is never checked.
            	if(!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", venderId,errorHolder)&&
            			!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", warehId,errorHolder))
            		throw new Exception(errorHolder.value);
            }
//			 置购货凭证的已作废/生效标志 
			nstmt.prepare("UPDATE PSI SET "
						+ "CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE "
						+ "PSI_NUM = :PSI_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND CANCELLED = :CANCELLED");

			// Abolish is allowed only from PG, CN or CK on an uncancelled PSI. A PSI at CL, or one
			// already abolished, leaves the count at 0.
			nstmt.setString("PSI_NUM", psiNum);
			nstmt.setString("PROG_1", "PG");
			nstmt.setString("PROG_2", "CN");
			nstmt.setString("PROG_3", "CK");
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_CANCELLED", "T");
			nstmt.setString("NEW_EFFECTIVE", "F");

			if (nstmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("PUI"), puiNum));
			}
			
			// 调用SalesIntentHome.vendeeAbolished()
			boolean initialPasskeyAcqStat = userHome.hasPasskey();

			// The passkey state is recorded before the grant so that the finally block revokes
			// only a passkey this call added. A caller that already held one keeps it even if
			// vendeeAbolished fails.
			try {
				userHome.grantPasskey();
			    if (sliGen) {
	                SalesIntentHome salesIntentHome = WaiterFactory.getWaiter(SalesIntentHome.class);
	
	                if (!salesIntentHome.vendeeAbolished(psiNum,errorHolder)) {
	                    throw new Exception(errorHolder.value);
	                }
	            }				
			} finally {
				// The revoke runs in finally so that an exception from the sales side cannot leave
				// a passkey granted by this method in place.
				if (!initialPasskeyAcqStat) {
					userHome.revokePasskey();
				}
			}

			// 调用SysAuditHome.audit()
			Object[] argsObj = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), puiNum };

			// The audit entry carries the session's OWNER_CODE and the PUI number under the
			// PURCHASE_INTENT_ABOLISH action.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PURCHASE_INTENT_ABOLISH", argsObj);

			 // 调用WedgeManager.run()
			WedgeManager.run(PurchaseIntentWaiter.class.getName() + ".abolish", argsIn);

			nstmt.close();

			// A null resultHolder means the caller needs only the outcome. Otherwise the abolished
			// document is reloaded through the home interface's get, and that call's result
			// becomes the return value.
			return resultHolder == null ? true
					: WaiterFactory.getWaiter(PurchaseIntentHome.class).get(argsIn, resultHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Lists PSI documents that can still become purchase intents for the session's unit: VENDEE_ID
	 * equal to OWNER_ID, VDE_INVD T, PUI_GEN F, progress CN and not cancelled. The caller's
	 * criteria in argsIn are merged by ProvideHelper.composeSql, and the rows are loaded into the
	 * RecordSet that the caller placed in resultHolder.
	 */
	@SuppressWarnings("unchecked")
	public boolean listCandidate(Object argsIn, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// The caller must supply the target RecordSet in resultHolder.value; this method fills
			// it and does not create a new one.
			RecordSet rs = (RecordSet) resultHolder.value;
			// Maps the field names callers may use in criteria to the aliased SQL columns below;
			// for example, VENDER_NAME resolves to B.UNIT_NAME and RCV_WAREH_NUM to C.UNIT_NUM.
			HashMap properties = new HashMap();

			properties.put("PSI_NUM", "A.PSI_NUM");
			properties.put("DOC_DATE", "A.DOC_DATE");
			properties.put("VENDER_ID", "A.VENDER_ID");
			properties.put("VENDER_CODE", "B.UNIT_CODE");
			properties.put("VENDER_NUM", "A1.UNIT_NUM");
			properties.put("VENDER_NAME", "B.UNIT_NAME");
			properties.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			properties.put("RCV_WAREH_NUM", "C.UNIT_NUM ");
			properties.put("RCV_WAREH_NAME", "D.UNIT_NAME");
			properties.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			properties.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
			properties.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
			properties.put("TTL_QTY", "A.TTL_QTY");
			properties.put("TTL_BOX", "A.TTL_BOX");
			properties.put("TTL_VAL", "A.TTL_VAL");
			properties.put("TTL_TAX", "A.TTL_TAX");
			properties.put("TTL_MKV", "A.TTL_MKV");
			properties.put("REMARKS", "A.REMARKS");

			String sql = 
				"SELECT A.PSI_NUM, A.DOC_DATE, A.VENDER_ID, B.UNIT_CODE AS VENDER_CODE, B.UNIT_NAME AS VENDER_NAME, A1.UNIT_NUM AS VENDER_NUM, "+
				" A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_WAREH_ID, "+
	            "E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, "+
	            "A.TTL_MKV, A.REMARKS FROM ((((((((PSI A LEFT OUTER JOIN SYS_UNIT B ON "+
	            "(A.VENDER_ID = B.UNIT_ID)) LEFT OUTER JOIN WAREH D1 ON (A.RCV_WAREH_ID = D1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C "+
	            "ON (D1.OWNER_ID = C.OWNER_ID AND D1.WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON "+
	            "(A.RCV_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN WAREH F1 ON (A.DELIV_WAREH_ID = F1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER E ON "+
	            "(F1.OWNER_ID = E.OWNER_ID AND F1.WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID)) "+
	            "LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (A.VENDEE_ID = A1.OWNER_ID AND A.VENDER_ID = A1.UNIT_ID))";
			
			String value=(WaiterFactory.getWaiter(SysParameterHome.class)).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			
			StringBuffer strBuf = new StringBuffer();
			VariantHolder pvHolder=new VariantHolder();
			VariantHolder plHolder=new VariantHolder();
	        // examine puts in pvHolder whether the user may view everything, and otherwise puts
	        // the allowed ids in plHolder; a failed examine aborts the listing with its message.
	        if(!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null,"PURCHASE_INTENT_VIEW",pvHolder,plHolder,errorHolder)) 
	        	throw new Exception(errorHolder.value);
	         // 未拥有“超级用户权限”
	        if(!(Boolean)pvHolder.value){
	        	// This branch runs only for a restricted user, whose id list is written into the
	        	// SQL as text before the fixed conditions.
	        	BigDecimal[] warehIds=(BigDecimal[])plHolder.value;

	        	if(strBuf.length()>0)
					strBuf.append(" AND ");
				
				StringBuffer idStrBuf=new StringBuffer();
	            // Joins the ids with commas; for example, ids 3 and 8 give 3,8.
	            for(int i=0;i<warehIds.length;i++){
	            	if(i>0)
	            		idStrBuf.append(",");
	            	idStrBuf.append(warehIds[i]);
	            }
	            strBuf.append("(");
	            // Uses the same four modes as the privilege checks, applied to A.VENDER_ID and
	            // A.RCV_WAREH_ID. For example, under VENDER the ids 3 and 8 give (A.VENDER_ID IN
	            // (3,8)) AND, followed by the fixed conditions.
	            if(value.equals("VENDER")){
	            	strBuf.append("A.VENDER_ID IN (");
	            	strBuf.append(idStrBuf+")");
	            }  
	            else if(value.equals("WAREHOUSE")){
	            	strBuf.append("A.RCV_WAREH_ID IN (");
	            	strBuf.append(idStrBuf+")");              	
	            }
	            else if(value.equals("VENDER AND WAREHOUSE")){
	            	strBuf.append("A.VENDER_ID IN (");
	            	strBuf.append(idStrBuf+") ");
	            	strBuf.append("AND A.RCV_WAREH_ID IN (");
	            	strBuf.append(idStrBuf+")");         		
	            }
	            else  {
	            	// Any other setting allows rows matching either column: (A.VENDER_ID IN (3,8)
	            	// OR A.RCV_WAREH_ID IN (3,8)).
	            	strBuf.append("A.VENDER_ID IN (");
	            	strBuf.append(idStrBuf+") ");
	            	strBuf.append("OR A.RCV_WAREH_ID IN (");
	            	strBuf.append(idStrBuf+")");         		
	            }
	            strBuf.append(")");
	            // 与后续的固定条件相连
	            strBuf.append(" AND ");
			}

			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

			// The privilege text ends in AND, so it attaches directly to the fixed conditions.
			// When the user may see everything, strBuf is empty and only the fixed conditions
			// remain.
			ProvideHelper.composeSql(nstmt, sql, 
					strBuf.toString()
					+ "A.VENDEE_ID = :VENDEE_ID AND A.VDE_INVD = :VDE_INVD AND "
					+ "A.PUI_GEN = :PUI_GEN AND A.PROGRESS = :PROGRESS AND "
					+ "A.CANCELLED = :CANCELLED", "", "", "PSI_NUM", argsIn, properties);
			
			// The vendee comes from the session OWNER_ID, not from argsIn, so a caller sees only
			// candidates addressed to its own unit.
			nstmt.setBigDecimal("VENDEE_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			nstmt.setString("VDE_INVD", "T");
			nstmt.setString("PUI_GEN", "F");
			nstmt.setString("PROGRESS", "CN");
			nstmt.setString("CANCELLED", "F");

			// Runs the composed query and loads every returned row into the caller's RecordSet.
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), rs);
			nstmt.close();

			return true;
		} catch (Exception e) {
			// This method only reads, so an error is reported without flagging a rollback.
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * Turns a candidate PSI from listCandidate into a purchase intent. argsIn is the PSI number,
	 * although the local variable is named puiNum. The method flips PUI_GEN from F to T under the
	 * conditions listCandidate filters on, checks PURCHASE_INTENT_ADD, picks a PUI number and
	 * inserts the PUI row. resultHolder receives {vendee id, new PUI number}.
	 */
	public boolean confirmCandidate(Object argsIn, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			// argsIn is a bare String here, not the Object[] key used by the other methods.
			String puiNum = (String) argsIn;
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			
			// Setting PUI_GEN first also claims the PSI. A second confirmCandidate on the same PSI
			// finds PUI_GEN already T, updates nothing and fails with MSG_PUI_GENERATING_FAILED.
			nstmt.prepare("UPDATE PSI SET PUI_GEN = :NEW_PUI_GEN WHERE "
						+"PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND VDE_INVD = :VDE_INVD AND PUI_GEN = :PUI_GEN");

			nstmt.setString("NEW_PUI_GEN", "T");
			nstmt.setString("PSI_NUM", puiNum);
			nstmt.setString("PROGRESS", "CN");
			nstmt.setString("VDE_INVD", "T");
			nstmt.setString("PUI_GEN", "F");

			if (nstmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(bundle.getString("MSG_PUI_GENERATING_FAILED"), puiNum));
			}
			
			// PUI_TYPE comes from the PUI_TYPE row that has the PSI's PSI_TYPE; the left join
			// leaves it null when no such mapping exists.
			nstmt.prepare("SELECT A.VENDER_ID, A.VENDEE_ID, A.RCV_WAREH_ID, B.PUI_TYPE FROM PSI A "
					+ "LEFT OUTER JOIN PUI_TYPE B ON (A.PSI_TYPE = B.PSI_TYPE) WHERE PSI_NUM = :PSI_NUM");
			
			nstmt.setString("PSI_NUM", puiNum);
			ResultSet rs = nstmt.executeQuery();
			rs.next();
			
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			String puiType = rs.getString("PUI_TYPE");

			rs.close();
			
			// A missing vendor or missing type mapping fails with the generating message, and the
			// catch's rollback undoes the PUI_GEN change above.
			if (venderId == null || puiType == null) {
				throw new IllogicException(MessageFormat.format(bundle.getString("MSG_PUI_GENERATING_FAILED"), puiNum));
			}
			//进行权限验证
			SysParameterHome parmHome=(WaiterFactory.getWaiter(SysParameterHome.class));
			String value=parmHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			SysUserPaHome userHome=WaiterFactory.getWaiter(SysUserPaHome.class);
			
            // Same four-way privilege rule as abolish, checked against the vendor and receiving
            // warehouse read from the PSI.
            if(value.equals("VENDER")){
            	if(!userHome.validate(null, "PURCHASE_INTENT_ADD", venderId,errorHolder))
            		throw new Exception(errorHolder.value);
            }  
            else if(value.equals("WAREHOUSE")){
            	if(!userHome.validate(null, "PURCHASE_INTENT_ADD", rcvWarehId,errorHolder))
            		throw new Exception(errorHolder.value);
            }
            else if(value.equals("VENDER AND WAREHOUSE")){
            	if(!userHome.validate(null, "PURCHASE_INTENT_ADD", venderId,errorHolder)||
            			!userHome.validate(null, "PURCHASE_INTENT_ADD", rcvWarehId,errorHolder))
            		throw new Exception(errorHolder.value);
            }
            else  {
            	if(!userHome.validate(null, "PURCHASE_INTENT_ADD", venderId,errorHolder)&&
            			!userHome.validate(null, "PURCHASE_INTENT_ADD", rcvWarehId,errorHolder))
            		throw new Exception(errorHolder.value);
            }
			
			SysRefNumberHome refnumber = WaiterFactory.getWaiter(SysRefNumberHome.class);			
			
			//生成新的“采购意向文档编号”
	        String newDocNum="";
	        // With PS_DOCUMENT_UNIQUED_NUMBERED true, the PUI takes the PSI's own number, so PSI
	        // S100 gives PUI S100. Otherwise a number is fetched from the PUI_NUM sequence of the
	        // vendee unit.
	        if(BoolStr.getBoolean(parmHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
	        	newDocNum=puiNum;
	        }else{
				newDocNum = (String)refnumber.fetch("PUI_NUM", vendeeId, 1);
	        }
			
			// resultHolder is filled before the insert, so after a later failure it still holds
			// the key; the false return is what signals the failure.
			resultHolder.value = new Object[] { vendeeId, newDocNum };
			
			// The PUI row is keyed by the vendee unit, which matches get and list, as both select
			// by A.UNIT_ID; SUSPENDED starts at F.
			nstmt.prepare("INSERT INTO PUI "
					+ "(UNIT_ID, PUI_NUM, PSI_NUM, PUI_TYPE, SUSPENDED) VALUES "
					+ "(:UNIT_ID, :PUI_NUM, :PSI_NUM, :PUI_TYPE, :SUSPENDED)");
			
			nstmt.setBigDecimal("UNIT_ID", vendeeId);
			nstmt.setString("PUI_NUM", newDocNum);
			nstmt.setString("PSI_NUM", puiNum);
			nstmt.setString("PUI_TYPE", puiType);
			nstmt.setString("SUSPENDED", "F");
			
			// The insert's row count is not examined, so a failed insert surfaces only through the
			// exception that the catch handles.
			nstmt.executeUpdate();
			nstmt.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}
	
	// Intent headers joined with their PSI document, units, warehouses, staff and the start/end PSI of the chain
	private static final String intentHeaderQuery =  
        "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, "   
        + "A.PUI_NUM, A.PSI_NUM, "  
        + "B.DOC_DATE, A.PUI_TYPE, B.PSI_TYPE, "  
        + "B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, "  
        + "B.PUI_GEN, "  
        + "B.PUI_AUTO_GEN, B.PUI_AUTO_CHK, "  
        + "B.VENDEE_ID,  B.VENDER_ID, F.UNIT_CODE AS VENDER_CODE, F.UNIT_NAME AS VENDER_NAME, A1.UNIT_NUM AS VENDER_NUM,  "  
        + "B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, "  
        + "B.VDR_INVD, B.SLI_GEN, B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, "  
        + "B.TFR_NUM, M.TFR_NAME, "  
        + "B.RQD_CTRL, B.REQD_DATE, B.BXI_ENABLED, "  
        + "B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, Q.UNIT_NAME AS SRC_DOC_UNIT_NAME, B.SRC_DOC_NUM, B.PROD_CAT_ID, CA.PROD_CAT_NAME, "  
        + "B.ORD_TYPE,  "  
        + "B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, "  
        + "B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME, "  
        + "B.EFFECTIVE, B.PROGRESS, B.CANCELLED, "  
        + "B.ST_PSI_NUM, B.END_PSI_NUM, "  
        + "SP.VENDER_ID AS ST_UNIT_ID, SF.UNIT_NAME AS ST_UNIT_NAME, SF1.UNIT_NUM AS ST_UNIT_NUM, "  
        + "SP.DELIV_WAREH_ID AS ST_WAREH_ID, SG.UNIT_NUM AS ST_WAREH_NUM, SH.UNIT_NAME AS ST_WAREH_NAME, "  
        + "EP.VENDEE_ID AS END_UNIT_ID, EF.UNIT_NAME AS END_UNIT_NAME, EF1.UNIT_NUM AS END_UNIT_NUM, "  
        + "EP.RCV_WAREH_ID AS END_WAREH_ID, EG.UNIT_NUM AS END_WAREH_NUM, EH.UNIT_NAME AS END_WAREH_NAME, "  
        + "B.TRAN_UNIT_ID, N.UNIT_NUM AS TRAN_UNIT_NUM, O.UNIT_NAME AS TRAN_UNIT_NAME, "  
        + "A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, "  
        + "A.CHK_TIME, A.SUSPENDED, B.REMARKS "  
        + "FROM (((((((((((((((((((((((((((((("  
        + "PUI A "  
        + "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "  
        + "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "  
        + "LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID)) "  
        + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) "  
        + "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) "  
        + "LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (B.VENDEE_ID = A1.OWNER_ID AND B.VENDER_ID = A1.UNIT_ID)) "
        + "LEFT OUTER JOIN WAREH H1 ON (B.DELIV_WAREH_ID = H1.WAREH_ID)) "  
        + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (H1.OWNER_ID = G.OWNER_ID AND H1.WAREH_ID = G.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) "  
        + "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) "  
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "  
        + "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "  
        + "LEFT OUTER JOIN TFR M ON (B.TFR_NUM = M.TFR_NUM))  "  
        + "LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.OWNER_ID AND B.TRAN_UNIT_ID = N.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT O ON (B.TRAN_UNIT_ID = O.UNIT_ID)) "  
        + "LEFT OUTER JOIN SYS_UNIT Q ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID)) "  
        + "LEFT OUTER JOIN PSI SP ON (B.ST_PSI_NUM = SP.PSI_NUM))  "  
        + "LEFT OUTER JOIN SYS_UNIT SF ON (SP.VENDER_ID = SF.UNIT_ID)) "  
        + "LEFT OUTER JOIN SYS_UNIT_OWNER SF1 ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID)) "
        + "LEFT OUTER JOIN WAREH SW ON (SP.DELIV_WAREH_ID = SW.WAREH_ID)) "  
        + "LEFT OUTER JOIN SYS_UNIT_OWNER SG ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT SH ON (SP.DELIV_WAREH_ID = SH.UNIT_ID)) "  
        + "LEFT OUTER JOIN PSI EP ON (B.END_PSI_NUM = EP.PSI_NUM))  "  
        + "LEFT OUTER JOIN SYS_UNIT EF ON (EP.VENDER_ID = EF.UNIT_ID)) "  
        + "LEFT OUTER JOIN SYS_UNIT_OWNER EF1 ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID)) "
        + "LEFT OUTER JOIN WAREH EW ON (EP.RCV_WAREH_ID = EW.WAREH_ID)) "  
        + "LEFT OUTER JOIN SYS_UNIT_OWNER EG ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT EH ON (EP.RCV_WAREH_ID = EH.UNIT_ID)) "  
        + "LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID))";  

	
	// Product lines of an intent; :TFR_NUM selects the template whose ELECTED flag is joined in
	private static final String intentProductDetailQuery =  
        "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.REQD_DATE, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, B.TAX, B.MKV, B.REMARKS, E.ELECTED "  
        + "FROM ((((PUI A INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM)) "  
        + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "  
        + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "  
        + "LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) E "  
        + "ON (C.PROD_CLS_ID = E.PROD_CLS_ID AND (C.COLOR_ID = E.COLOR_ID OR E.MULTI_COLOR = 'F') AND (C.EDITION = E.EDITION OR E.MULTI_EDITION = 'F') AND (C.SPEC_ID = E.SPEC_ID OR E.MULTI_SPEC = 'F')))";  
	
	// Box lines of an intent; prices come from the product lines of the same class, the box unit from the part of EGN_STR after '@'
	private static final String intentBxiDetailQuery = 
		"SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.REQD_DATE, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV, F.ELECTED "  
        + "FROM ((((((PUI A INNER JOIN PSI_BXI B ON (A.PSI_NUM = B.PSI_NUM)) "  
        + "INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "  
        + "LEFT OUTER JOIN (SELECT A.PSI_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX , MAX(A.MKV) AS MKV FROM PSI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.PSI_NUM, B.PROD_CLS_ID) D "  
        + "ON (B.PSI_NUM = D.PSI_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) "  
        + "LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) "  
        + "LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) F "  
        + "ON (B.PROD_CLS_ID = F.PROD_CLS_ID AND (B.COLOR_ID = F.COLOR_ID OR F.MULTI_COLOR = 'F') AND (B.EDITION = F.EDITION OR F.MULTI_EDITION = 'F') AND (F.MULTI_SPEC = 'F'))) "  
        + "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))";  

	private static final ResourceBundle B = 
		ResourceBundle.getBundle(PurchaseIntentWaiter.class.getPackage().
			getName() + ".Res");

	public boolean remove(Object key, VariantHolder<String> error)
		throws RemoteException {
		try {
			BigDecimal unitId =  (BigDecimal)((Object[])key)[0]; 
			String puiNum = (String)((Object[])key)[1];
			//Suspended check and set.
			NamedStatement statement = new NamedStatement(
				TxUnit.getConnection()
			);
			
			// The no-op update assigns SUSPENDED to itself; it tests for an unsuspended PUI and
			// holds that row for the rest of the transaction.
			statement.prepare(
                "UPDATE PUI SET SUSPENDED = SUSPENDED "
                + "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM "
                + "AND SUSPENDED = :SUSPENDED"
			);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PUI_NUM", puiNum);
            statement.setString("SUSPENDED", "F");

            // Exactly one row must match here. Close, confirm and the other state changes only
            // reject a count of zero.
            if (statement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                	DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_DELETED"),
					DataModel.getDefault().getCaption("PUI"),
					puiNum
				));
            }
                                   
			//Load the related PSI.
			statement.prepare(
				"SELECT A.PSI_NUM, B.SLI_AUTO_GEN, B.SLI_GEN, B.RCV_WAREH_ID, " +
					"B.VENDER_ID, B.END_PSI_NUM " +
				"FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" +
				"WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM"
			);
			// END_PSI_NUM is the downstream link written by attach. SLI_AUTO_GEN and SLI_GEN
			// decide which rows are deleted below.
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PUI_NUM", puiNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			String psiNum = rs.getString("PSI_NUM");  
			boolean sliAutoGen =  BoolStr.getBoolean(
				rs.getString("SLI_AUTO_GEN")
			);
			boolean sliGen =  BoolStr.getBoolean(
				rs.getString("SLI_GEN")
			);
			BigDecimal vendorId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			String endPsiNum = rs.getString("END_PSI_NUM");
			rs.close();

			//Check the limition data on privilege field.
			String privilegeField = WaiterFactory.getWaiter(
					SysParameterHome.class
				).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPa = WaiterFactory.getWaiter(
				SysUserPaHome.class
			);

			// Same four-way privilege rule as the other operations, here under the
			// PURCHASE_INTENT_DELETE action.
			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_DELETE", 
					vendorId, error
				)) {
					throw new Exception(error.value);
				}
			} 
			else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_DELETE", 
					warehouseId, error
				)) {
					throw new Exception(error.value);
				}
			} 
			else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_DELETE", 
						vendorId, error
					) ||
					!userPa.validate(
						null, "PURCHASE_INTENT_DELETE", 
						warehouseId, error
					)
				) {
					throw new Exception(error.value);
				}
			} 
			else {
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_DELETE", 
						vendorId, error
					)
					&&
					!userPa.validate(
						null, "PURCHASE_INTENT_DELETE",
						warehouseId, error
					)
				) {
					throw new Exception(error.value);
				}
			}

			//Reset the PUI generation flag of the related PSI.
			statement.prepare(
				"UPDATE PSI SET PUI_GEN = :PUI_GEN " +
				"WHERE PSI_NUM = :PSI_NUM AND " +
					"(PROGRESS = :PROG1 OR PROGRESS = :PROG2) AND " + 
					"CANCELLED = :CANCELLED"
			);
			// Only an uncancelled PSI at PG or CN can lose its intent, so a checked document at CK
			// cannot be deleted. If the PSI survives, PUI_GEN F makes it match listCandidate's
			// PUI_GEN condition again.
			statement.setString("PSI_NUM", psiNum);
			statement.setString("PROG1", "PG");
			statement.setString("PROG2", "CN");
			statement.setString("CANCELLED", "F");
			statement.setString("PUI_GEN", "F");
			// Exactly one PSI must match; any other count rejects the delete with
			// MSG_DOC_CAN_NOT_BE_DELETED.
			if (statement.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("PUI"), puiNum
				));
			}
            
			//Delete the PUI record.
            ResolveHelper helper = new ResolveHelper();
            // removeByKey receives the same Object[]{unit id, PUI number} key that was passed in,
            // so the PUI row is deleted by its primary key.
            helper.db = TxUnit.getConnection();
            helper.table = "PUI";
            helper.removeByKey(key);

			//Delete the AUTO generated SLI documents.
			if (
				sliAutoGen && sliGen
			) {
				statement.prepare(
					"DELETE FROM SLI WHERE PSI_NUM = :PSI_NUM"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
				sliGen = false;
			} 

			//Delete source data.
			if (!sliGen) {
				// Product lines and box lines are deleted before the PSI header they belong to.
				statement.prepare(
					"DELETE FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
			
				statement.prepare(
					"DELETE FROM PSI_BXI WHERE PSI_NUM = :PSI_NUM"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
			
				statement.prepare(
					"DELETE FROM PSI WHERE PSI_NUM = :PSI_NUM"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
			} 

			//Detach the end sales intent.
			if(endPsiNum!=null){
				// The end sales intent's key is found from END_PSI_NUM with getKeyByInnerId and
				// passed to SalesIntentHome.detach; a failure there rolls back the whole delete.
				SalesIntentHome salesIntentHome = WaiterFactory.getWaiter(SalesIntentHome.class);
				if(!salesIntentHome.detach(salesIntentHome.getKeyByInnerId(endPsiNum),error)) throw new Exception(error.value);  
			}

			//Audit.
			Object[] auditParams = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				puiNum
			};
			// The audit entry is written with the session OWNER_CODE and the PUI number under
			// PURCHASE_INTENT_DELETE.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
				null, "PURCHASE_INTENT_DELETE", auditParams
			);
			
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean confirm(Object key, VariantHolder<Object> result,
		VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0]; 
			String puiNum = (String)((Object[])key)[1];
      
			//Suspended check and set.
			NamedStatement statement = new NamedStatement(
				TxUnit.getConnection()
			);
			
			statement.prepare(
                "UPDATE PUI SET SUSPENDED = SUSPENDED "
                + "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM "
                + "AND SUSPENDED = :SUSPENDED"
			);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PUI_NUM", puiNum);
            statement.setString("SUSPENDED", "F");

            // A missing or suspended PUI gives a count of 0 and stops the confirm with
            // MSG_DOC_CAN_NOT_BE_CONFIRMED.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                	DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
					DataModel.getDefault().getCaption("PUI"),
					puiNum
				));
            }
      
			//Load the related PSI.
			statement.prepare(
				"SELECT A.PSI_NUM, B.BXI_ENABLED, B.VDR_INVD, B.VENDER_ID, " +
					"B.RCV_WAREH_ID, B.SLI_GEN, " +
					"B.SLI_AUTO_GEN, B.VENDEE_ID, B.TRAN_UNIT_ID " +
				"FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" +
				"WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM"
			);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PUI_NUM", puiNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			boolean bxiEnabled = BoolStr.getBoolean(
				rs.getString("BXI_ENABLED")
			);
			BigDecimal vendorId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			boolean vdrInvd = BoolStr.getBoolean(rs.getString("VDR_INVD"));
			boolean sliGen =  BoolStr.getBoolean(rs.getString("SLI_GEN"));
			boolean sliAutoGen = BoolStr.getBoolean(
				rs.getString("SLI_AUTO_GEN")
			);
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");	
			rs.close();	
			
			//Check the transport Unit
			if(tranUnitId != null){
				if(tranUnitId.equals(vendorId) || tranUnitId.equals(vendeeId)){
					throw new Exception(B.getString(
						"MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE"
					));  
				}
			}
			
			//Get configuration
	    	SysParameterHome config = WaiterFactory.getWaiter(SysParameterHome.class);                                       
			String privilegeField = config.getValue(
				"PURCHASE_DATA_PRIVILEGE_FIELD"
			);
			
			//Check the limition data on privilege field.
			SysUserPaHome userPa = WaiterFactory.getWaiter(
				SysUserPaHome.class
			);

			// Same four-way privilege rule, under PURCHASE_INTENT_CONFIRM, against the vendor and
			// receiving warehouse.
			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_CONFIRM", 
					vendorId, error
				)) {
					throw new Exception(error.value);
				}
			} 
			else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_CONFIRM", 
					warehouseId, error
				)) {
					throw new Exception(error.value);
				}
			} 
			else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_CONFIRM", 
						vendorId, error
					) ||
					!userPa.validate(
						null, "PURCHASE_INTENT_CONFIRM", 
						warehouseId, error
					)
				) {
					throw new Exception(error.value);
				}
			} 
			else {
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_CONFIRM", 
						vendorId, error
					)
					&&
					!userPa.validate(
						null, "PURCHASE_INTENT_CONFIRM",
						warehouseId, error
					)
				) {
					throw new Exception(error.value);
				}
			}
			
			//Read the detail line options applied on confirmation.
			boolean clearZeroDetail = BoolStr.getBoolean(
				new PatternedCodeTable(config.getValue(
					"DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"
				)).get(new String[] { "PUI" }, null)
			);
              		
			// Each parameter holds a pattern table; get with key PUI returns that document type's
			// entry, which BoolStr reads as a flag.
			boolean emptyDetailCheck = BoolStr.getBoolean(
				new PatternedCodeTable(config.getValue(
					"DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"
				)).get(new String[] { "PUI" }, null)
			);
			
			// Zero lines are removed before the empty check. With both options on, a document
			// whose two lines both have QTY 0 is left with a count of 0 and is refused. Box lines
			// are dropped when BOX is 0.
			if (clearZeroDetail) {
				statement.prepare(
					"DELETE FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM AND QTY = 0"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
				statement.prepare(
					"DELETE FROM PSI_BXI WHERE PSI_NUM = :PSI_NUM AND BOX = 0"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
			}
			
			//Check Empty Detail
			if (emptyDetailCheck) {
				statement.prepare(
					"SELECT COUNT(*) AS CNT FROM PSI_DTL WHERE PSI_NUM = "
						+ ":PSI_NUM"
				);
				statement.setString("PSI_NUM", psiNum);
				ResultSet countSet = statement.executeQuery();
				// Only PSI_DTL rows are counted, so a document with box lines but no product lines
				// still counts as empty.
				if (!countSet.next() || countSet.getInt("CNT") == 0) {
					error.value = MessageFormat
						.format(
							DataModel
								.getDefault()
								.getSentence(
									"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("PUI"),
							psiNum);
					// error.value is set before the throw; the catch then formats the exception's
					// message into it again.
					throw new Exception(error.value);
				}
				countSet.close();
			}
			
			
			//Update progress to 'confirmed'.
			statement.prepare(
				"UPDATE PSI SET PROGRESS = :NEW_PROGRESS " +
				"WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND " +
					"CANCELLED = :CANCELLED"
			);
			// Only an uncancelled PSI at PG can be confirmed. A second confirm finds CN, updates
			// nothing and fails.
			statement.setString("PSI_NUM", psiNum);
			statement.setString("PROGRESS", "PG");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("PUI"), psiNum
				));
			}                                   			

			statement.close();
			
			//Check BXI if BXI enabled
			if (bxiEnabled) {
				// The box-against-detail comparison runs after the progress update; if
				// DocumentChecker throws, the catch rolls back the progress change and any line
				// deletions.
				DocumentChecker.checkBxiAgainstDetail(
					TxUnit.getConnection(),
					"PSI_BXI", "PSI_DTL",
					new String[] { "PSI_NUM" },
					new Object[] { psiNum },
					new String[] { "BOX" }, new String[] { "QTY" }
				);
			}
	
			// Auto generate sales intent if needed.
			if (
				vendorId != null && vdrInvd && sliAutoGen && !sliGen
			) {
				// Auto-generation needs a vendor, VDR_INVD, SLI_AUTO_GEN and no sales intent yet.
				// The session's OWNER_ID is switched to the vendor so that
				// SalesIntentHome.confirmCandidate acts as that unit, and the call runs with a
				// passkey held.
				boolean hasPasskey = userPa.hasPasskey();
				try {
					userPa.grantPasskey();
					//Act as the vendor unit while confirming the sales
					//intent candidate.
					WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", vendorId
					);

					SalesIntentHome salesIntentHome = WaiterFactory.getWaiter(SalesIntentHome.class);;
					if (!salesIntentHome.confirmCandidate(
						psiNum,
						new VariantHolder<Object>(),
						error)) {
						throw new IllogicException(error.value);
					}
				} finally {
					if (!hasPasskey) {
						userPa.revokePasskey();
					}
					// Runs in finally, so even a failed sales-intent call leaves OWNER_ID set to
					// this PUI's unit id; it restores that id rather than a value saved
					// beforehand.
					WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", unitId
					);
				}
			}			
          
			//Send confirm message			 
			WaiterFactory.getWaiter(SysMessageHome.class).
				broadcast(
					"PURCHASE_INTENT_CONFIRMED", 
					unitId, 
					vendorId, 
					new Object[] { puiNum },
					"UNIT_ID=" + unitId + ";PUI_NUM=" + puiNum
				);
			// A null result returns true. Otherwise the confirmed document is loaded through the
			// home interface's get, and that call decides the return value.
			return result == null ? true :
				WaiterFactory.getWaiter(
					PurchaseIntentHome.class
				).get(key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Returns a confirmed intent to PG. After the PUI test and the PURCHASE_INTENT_REDO check,
	 * only an uncancelled PSI at CN is moved back. No sales-intent, message or audit calls are
	 * made.
	 */
	public boolean redo(Object key, VariantHolder<Object> result, 
		VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId =  (BigDecimal)((Object[])key)[0]; 
			String puiNum = (String)((Object[])key)[1];
                                    
			//Suspended check and set.
			NamedStatement statement = new NamedStatement(
				TxUnit.getConnection()
			);
			
			statement.prepare(
                "UPDATE PUI SET SUSPENDED = SUSPENDED "
                + "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM "
                + "AND SUSPENDED = :SUSPENDED"
			);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PUI_NUM", puiNum);
            statement.setString("SUSPENDED", "F");

            // A missing or suspended PUI gives a count of 0 and stops the redo with
            // MSG_DOC_CAN_NOT_BE_REDONE.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                	DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_REDONE"),
					DataModel.getDefault().getCaption("PUI"),
					puiNum
				));
            }
      	
			//Load the related PSI.
			statement.prepare(
				"SELECT A.PSI_NUM, B.BXI_ENABLED, B.VDR_INVD, B.VENDER_ID, " +
					"B.RCV_WAREH_ID, B.SLI_GEN, " +
					"B.SLI_AUTO_GEN, C.SLI_NUM " +
				" FROM ((PUI A INNER JOIN " +
					" PSI B ON (A.PSI_NUM = B.PSI_NUM))" +
				"LEFT OUTER JOIN SLI C ON (A.PSI_NUM = C.PSI_NUM))" +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM"
			);
			// Of the columns this query returns, only PSI_NUM, VENDER_ID and RCV_WAREH_ID are
			// read.
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PUI_NUM", puiNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			BigDecimal vendorId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			rs.close();
			
			//Check the limition data on privilege field.
			String privilegeField = WaiterFactory.getWaiter(
					SysParameterHome.class
				).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPa = WaiterFactory.getWaiter(
				SysUserPaHome.class
			);

			// Same four-way privilege rule as the other operations, under PURCHASE_INTENT_REDO.
			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_REDO", 
					vendorId, error
				)) {
					throw new Exception(error.value);
				}
			} 
			else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_REDO", 
					warehouseId, error
				)) {
					throw new Exception(error.value);
				}
			} 
			else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_REDO", 
						vendorId, error
					) ||
					!userPa.validate(
						null, "PURCHASE_INTENT_REDO", 
						warehouseId, error
					)
				) {
					throw new Exception(error.value);
				}
			} 
			else {
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_REDO", 
						vendorId, error
					)
					&&
					!userPa.validate(
						null, "PURCHASE_INTENT_REDO",
						warehouseId, error
					)
				) {
					throw new Exception(error.value);
				}
			}
			
			//Return progress to pending.
			statement.prepare(
				"UPDATE PSI SET PROGRESS = :NEW_PROGRESS " +
				"WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND " +
					"CANCELLED = :CANCELLED"
			);
			statement.setString("PSI_NUM", psiNum);
			// A document that has moved on to CK or further no longer matches CN, so the count is
			// 0 and the redo fails.
			statement.setString("PROGRESS", "CN");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "PG");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("PUI"), puiNum
				));
			}

			statement.close();	
          
			// With a non-null result, the reloaded document is returned through get; otherwise
			// true.
			return result == null ? true :
				WaiterFactory.getWaiter(
					PurchaseIntentHome.class
				).get(key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Fills the header, detail and box record sets with the empty column
	 * structure of their queries ("WHERE 1 = 2" returns no rows).
	 */
	public boolean getStructure(VariantHolder<Object> recordSets,
															VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// A null value gets three new transient sets. A caller-supplied array may hold null
			// entries, and the checks below then skip those sets.
			if (recordSets.value == null) {
				recordSets.value = new RecordSet[] {new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}
			// Index 0 is the header, 1 the product lines and 2 the box lines, in the same order
			// that get and add use.
			RecordSet headerRecords = ( (RecordSet[]) recordSets.value)[0];
			RecordSet productRecords = ( (RecordSet[]) recordSets.value)[1];
			RecordSet bxiRecords = ( (RecordSet[]) recordSets.value)[2];

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The column list here matches get and list, so a structure loaded here fits records
			// those methods return.
			if (headerRecords != null) {
				statement.
						prepare("SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.PUI_NUM, A.PSI_NUM, "
										+ "B.DOC_DATE, A.PUI_TYPE, B.PSI_TYPE, B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, "
										+ "B.PUI_GEN, B.PUI_AUTO_GEN, B.PUI_AUTO_CHK, B.VENDEE_ID,  B.VENDER_ID, F.UNIT_CODE AS VENDER_CODE, "
										+ "F.UNIT_NAME AS VENDER_NAME, A1.UNIT_NUM AS VENDER_NUM,  B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, "
										+ "B.VDR_INVD, B.SLI_GEN, B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, B.TFR_NUM, M.TFR_NAME, B.RQD_CTRL, B.REQD_DATE, B.BXI_ENABLED, "
										+ "B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, Q.UNIT_NAME AS SRC_DOC_UNIT_NAME, B.SRC_DOC_NUM, "
										+ "B.PROD_CAT_ID, CA.PROD_CAT_NAME, B.ORD_TYPE,  B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, "
										+ "B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED, "
										+ "B.ST_PSI_NUM, B.END_PSI_NUM, SP.VENDER_ID AS ST_UNIT_ID, SF.UNIT_NAME AS ST_UNIT_NAME, SF1.UNIT_NUM AS ST_UNIT_NUM, "
										+ "SP.DELIV_WAREH_ID AS ST_WAREH_ID, SG.UNIT_NUM AS ST_WAREH_NUM, SH.UNIT_NAME AS ST_WAREH_NAME, "
										+ "EP.VENDEE_ID AS END_UNIT_ID, EF.UNIT_NAME AS END_UNIT_NAME, EF1.UNIT_NUM AS END_UNIT_NUM, "
										+ "EP.RCV_WAREH_ID AS END_WAREH_ID, EG.UNIT_NUM AS END_WAREH_NUM, EH.UNIT_NAME AS END_WAREH_NAME, "
										+ "B.TRAN_UNIT_ID, N.UNIT_NUM AS TRAN_UNIT_NUM, O.UNIT_NAME AS TRAN_UNIT_NAME, "
										+ "A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, B.REMARKS "
										+ "FROM ((((((((((((((((((((((((((((((PUI A "
										+ "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
										+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
										+ "LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (B.VENDEE_ID = A1.OWNER_ID AND B.VENDER_ID = A1.UNIT_ID)) "
										+ "LEFT OUTER JOIN WAREH H1 ON (B.DELIV_WAREH_ID = H1.WAREH_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (H1.OWNER_ID = G.OWNER_ID AND H1.WAREH_ID = G.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) "
										+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
										+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
										+ "LEFT OUTER JOIN TFR M ON (B.TFR_NUM = M.TFR_NUM))  "
										+ "LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.OWNER_ID AND B.TRAN_UNIT_ID = N.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT O ON (B.TRAN_UNIT_ID = O.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT Q ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID)) "
										+ "LEFT OUTER JOIN PSI SP ON (B.ST_PSI_NUM = SP.PSI_NUM))  "
										+ "LEFT OUTER JOIN SYS_UNIT SF ON (SP.VENDER_ID = SF.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT_OWNER SF1 ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID)) "
										+ "LEFT OUTER JOIN WAREH SW ON (SP.DELIV_WAREH_ID = SW.WAREH_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT_OWNER SG ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT SH ON (SP.DELIV_WAREH_ID = SH.UNIT_ID)) "
										+ "LEFT OUTER JOIN PSI EP ON (B.END_PSI_NUM = EP.PSI_NUM))  "
										+ "LEFT OUTER JOIN SYS_UNIT EF ON (EP.VENDER_ID = EF.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT_OWNER EF1 ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID)) "
										+ "LEFT OUTER JOIN WAREH EW ON (EP.RCV_WAREH_ID = EW.WAREH_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT_OWNER EG ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID)) "
										+ "LEFT OUTER JOIN SYS_UNIT EH ON (EP.RCV_WAREH_ID = EH.UNIT_ID)) "
										+ "LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID)) "
										+ "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
																					headerRecords);

			}
			if (productRecords != null) {
				statement.prepare(
						"SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, " +
						"C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.REQD_DATE, " +
						"B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, B.TAX, B.MKV, B.REMARKS, " +
						"E.ELECTED " +
						"FROM ((((PUI A " +
						"INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM)) " +
						"INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
						"INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, " +
						"B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC " +
						"FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) " +
						"WHERE A.TFR_NUM = :TFR_NUM) E ON (C.PROD_CLS_ID = E.PROD_CLS_ID " +
						"AND (C.COLOR_ID = E.COLOR_ID OR E.MULTI_COLOR = 'F') " +
						"AND (C.EDITION = E.EDITION OR E.MULTI_EDITION = 'F') " +
						"AND (C.SPEC_ID = E.SPEC_ID OR E.MULTI_SPEC = 'F'))) " +
						"WHERE 1 = 2");

				// The subquery's :TFR_NUM parameter must still be bound even though no rows come
				// back; null is enough to describe the columns.
				statement.setString("TFR_NUM", null);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
																					productRecords);
			}
			// The box structure includes the price columns taken from the grouped product lines
			// and the BXI_UNIT columns resolved from EGN_STR.
			if (bxiRecords != null) {
				statement.prepare(
						"SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, " +
						"B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, " +
						"B.REQD_DATE, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.REMARKS, " +
						"D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV, " +
						"F.ELECTED " +
						"FROM ((((((PUI A " +
						"INNER JOIN PSI_BXI B ON (A.PSI_NUM = B.PSI_NUM)) " +
						"INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN (SELECT A.PSI_NUM, B.PROD_CLS_ID, " +
						"MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, " +
						"MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +
						"MAX(A.TAX) AS TAX , MAX(A.MKV) AS MKV " +
						"FROM PSI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
						"GROUP BY A.PSI_NUM, B.PROD_CLS_ID) D ON (B.PSI_NUM = D.PSI_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) " +
						"LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, " +
						"B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC " +
						"FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) " +
						"WHERE A.TFR_NUM = :TFR_NUM) F ON (B.PROD_CLS_ID = F.PROD_CLS_ID " +
						"AND (B.COLOR_ID = F.COLOR_ID OR F.MULTI_COLOR = 'F') " +
						"AND (B.EDITION = F.EDITION OR F.MULTI_EDITION = 'F') " +
						"AND (F.MULTI_SPEC = 'F'))) " +
						"LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) " +
						"WHERE 1 = 2");

				statement.setString("TFR_NUM", null);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiRecords);
			}
			statement.close();

			return true;
		}
		catch (Exception e) {
			// Structure loading only reads, so an error is reported without flagging a rollback.
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}

	// Looks up a purchase intent document and fills the header, product detail and BXI detail
	// record sets.
	public boolean get(Object arguments, VariantHolder<Object> resultSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) arguments)[0];
			String puiNum = (String) ((Object[]) arguments)[1];

			// A null resultSets means an existence check only. A holder with a null value gets
			// three new sets. A caller-supplied array is used as given, with entries beyond the
			// third ignored.
			if (resultSets != null && resultSets.value == null) {
				resultSets.value = new RecordSet[] {new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet()
				};
			}

			RecordSet headerRS = resultSets != null ? ((RecordSet[]) resultSets.value)[0] :
					null;
			RecordSet productRS = resultSets != null ? ((RecordSet[]) resultSets.value)[1] :
					null;
			RecordSet bxiRS = resultSets != null ? ((RecordSet[]) resultSets.value)[2] :
					null;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			boolean found = false;
			String tfrNum = null;

			// Same joined header columns as list and getStructure, restricted to the one PUI
			// identified by unit id and number.
			ns.prepare("SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.PUI_NUM, " +
								 "A.PSI_NUM, B.DOC_DATE, A.PUI_TYPE, B.PSI_TYPE, B.RCV_WAREH_ID, " +
								 "D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, B.PUI_GEN, " +
								 "B.PUI_AUTO_GEN, B.PUI_AUTO_CHK, B.VENDEE_ID,  B.VENDER_ID, " +
								 "F.UNIT_CODE AS VENDER_CODE, F.UNIT_NAME AS VENDER_NAME, A1.UNIT_NUM AS VENDER_NUM, " +
								 " B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, " +
								 "B.VDR_INVD, B.SLI_GEN, B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, B.TFR_NUM, M.TFR_NAME, B.RQD_CTRL, " +
								 "B.REQD_DATE, B.BXI_ENABLED, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, " +
								 "Q.UNIT_NAME AS SRC_DOC_UNIT_NAME, B.SRC_DOC_NUM, B.PROD_CAT_ID, CA.PROD_CAT_NAME, B.ORD_TYPE, " +
								 " B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, " +
								 "J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.ST_PSI_NUM, " +
								 "B.END_PSI_NUM, SP.VENDER_ID AS ST_UNIT_ID, SF.UNIT_NAME AS ST_UNIT_NAME, " +
								 "SF1.UNIT_NUM AS ST_UNIT_NUM, SP.DELIV_WAREH_ID AS ST_WAREH_ID, SG.UNIT_NUM AS ST_WAREH_NUM, " +
								 "SH.UNIT_NAME AS ST_WAREH_NAME, EP.VENDEE_ID AS END_UNIT_ID, EF.UNIT_NAME AS END_UNIT_NAME, " +
								 "EF1.UNIT_NUM AS END_UNIT_NUM, EP.RCV_WAREH_ID AS END_WAREH_ID, EG.UNIT_NUM AS END_WAREH_NUM, " +
								 "EH.UNIT_NAME AS END_WAREH_NAME, B.TRAN_UNIT_ID, N.UNIT_NUM AS TRAN_UNIT_NUM, " +
								 "O.UNIT_NAME AS TRAN_UNIT_NAME, A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, " +
								 "L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, B.REMARKS " +
								 "FROM ((((((((((((((((((((((((((((((" +
								 "PUI A " +
								 "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) " +
								 "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
								 "LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (B.VENDEE_ID = A1.OWNER_ID AND B.VENDER_ID = A1.UNIT_ID)) " +
								 "LEFT OUTER JOIN WAREH H1 ON (B.DELIV_WAREH_ID = H1.WAREH_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (H1.OWNER_ID = G.OWNER_ID AND H1.WAREH_ID = G.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
								 "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
								 "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
								 "LEFT OUTER JOIN TFR M ON (B.TFR_NUM = M.TFR_NUM))  " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.OWNER_ID AND B.TRAN_UNIT_ID = N.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT O ON (B.TRAN_UNIT_ID = O.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT Q ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID)) " +
								 "LEFT OUTER JOIN PSI SP ON (B.ST_PSI_NUM = SP.PSI_NUM))  " +
								 "LEFT OUTER JOIN SYS_UNIT SF ON (SP.VENDER_ID = SF.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER SF1 ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID)) " +
								 "LEFT OUTER JOIN WAREH SW ON (SP.DELIV_WAREH_ID = SW.WAREH_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER SG ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT SH ON (SP.DELIV_WAREH_ID = SH.UNIT_ID)) " +
								 "LEFT OUTER JOIN PSI EP ON (B.END_PSI_NUM = EP.PSI_NUM))  " +
								 "LEFT OUTER JOIN SYS_UNIT EF ON (EP.VENDER_ID = EF.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER EF1 ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID)) " +
								 "LEFT OUTER JOIN WAREH EW ON (EP.RCV_WAREH_ID = EW.WAREH_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER EG ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT EH ON (EP.RCV_WAREH_ID = EH.UNIT_ID)) " +
								 "LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID)) " +
								 "WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PUI_NUM", puiNum);
			ResultSet rs = ns.executeQuery();
			// With a header set, found comes from its record count. Without one, the raw cursor's
			// first row decides, so existence can be tested without loading data.
			if (headerRS != null) {
				RecordSetHelper.loadFromResultSet(rs, headerRS);
				found = headerRS.recordCount() > 0;
				if (found) {
					// The header's TFR_NUM drives the ELECTED join in both line queries. When
					// nothing is found, tfrNum stays null and the line queries are still run.
					tfrNum = headerRS.getRecord(0).getField("TFR_NUM").getString();
				}
			} else {
				found = rs.next();
				if (found) {
					tfrNum = rs.getString("TFR_NUM");
				}
			}

			if (productRS != null) {
				// The product-line query goes through DocProductClassSQLExtender with the PUI
				// formula and the PROD_CLS alias D; the key filter is appended after that call
				// returns.
				ns.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("PUI"),
						"SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, " +
						"D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, " +
						"C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.REQD_DATE, B.UNIT_PRICE, " +
						"B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, " +
						"B.TAX, B.MKV, B.REMARKS, E.ELECTED FROM ((((PUI A " +
						"INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM)) " +
						"INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
						"INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, " +
						"B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC FROM (TFR_DTL A " +
						"INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) E " +
						"ON (C.PROD_CLS_ID = E.PROD_CLS_ID AND (C.COLOR_ID = E.COLOR_ID OR E.MULTI_COLOR = 'F') AND " +
						"(C.EDITION = E.EDITION OR E.MULTI_EDITION = 'F') AND (C.SPEC_ID = E.SPEC_ID OR E.MULTI_SPEC = 'F')))",
						"D") +
									 " WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("PUI_NUM", puiNum);
				// Binds the template number read from the header, so ELECTED reflects the
				// document's own TFR_NUM.
				ns.setString("TFR_NUM", tfrNum);
				rs = ns.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, productRS);
			}

			if (bxiRS != null) {
				// Box lines use the same extension with alias C, which is the PROD_CLS alias in
				// this query.
				ns.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("PUI"),
						"SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, " +
						"B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, " +
						"B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.REQD_DATE, G.UNIT_CODE AS BXI_UNIT_CODE, " +
						"G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, " +
						"D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV, F.ELECTED FROM ((((((PUI A " +
						"INNER JOIN PSI_BXI B ON (A.PSI_NUM = B.PSI_NUM)) " +
						"INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN (SELECT A.PSI_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
						"MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, " +
						"MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX , MAX(A.MKV) AS MKV FROM " +
						"PSI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
						"GROUP BY A.PSI_NUM, B.PROD_CLS_ID) D " +
						"ON (B.PSI_NUM = D.PSI_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) " +
						"LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, " +
						"A.SPEC_ID, A.ELECTED, B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC " +
						"FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) " +
						"WHERE A.TFR_NUM = :TFR_NUM) F " +
						"ON (B.PROD_CLS_ID = F.PROD_CLS_ID AND (B.COLOR_ID = F.COLOR_ID OR F.MULTI_COLOR = 'F') " +
						"AND (B.EDITION = F.EDITION OR F.MULTI_EDITION = 'F') AND (F.MULTI_SPEC = 'F'))) " +
						"LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, " +
						"$STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))",
						"C") +
									 " WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("PUI_NUM", puiNum);
				ns.setString("TFR_NUM", tfrNum);
				rs = ns.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, bxiRS);
			}

			// A missing document returns false with MSG_DOC_DOES_NOT_EXIST in message, without an
			// exception. The line sets are left as the queries filled them.
			if (!found) {
				message.value = MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_DOES_NOT_EXIST"),
																						 new Object[] {DataModel.getDefault().getCaption("PUI"),
																						 puiNum});
			}
			ns.close();
			return found;
		} catch (Exception e) {
			// Unlike the other methods, get throws errors to the caller as RemoteException instead
			// of reporting them through the holder, and it flags no rollback.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/*
	 * Fills the purchase intent record set, applying the user's data-privilege
	 * restrictions and the starting-date filter to the selection.
	 */
	public boolean list(Object criteria, VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			RecordSet result = (RecordSet) resultHolder.value;
			// Maps criteria field names to the aliased columns of the query below; for example,
			// END_UNIT_NAME filters on EF.UNIT_NAME and ST_WAREH_ID on SP.RCV_WAREH_ID.
			HashMap fieldMap = new HashMap();

			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
			fieldMap.put("PUI_NUM", "A.PUI_NUM");
			fieldMap.put("PSI_NUM", "A.PSI_NUM");
			fieldMap.put("DOC_DATE", "B.DOC_DATE");
			fieldMap.put("PUI_TYPE", "A.PUI_TYPE");
			fieldMap.put("PSI_TYPE", "B.PSI_TYPE");
			fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
			fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
			fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
			fieldMap.put("PUI_GEN", "B.PUI_GEN");
			fieldMap.put("PUI_AUTO_GEN", "B.PUI_AUTO_GEN");
			fieldMap.put("PUI_AUTO_CHK", "B.PUI_AUTO_CHK");
			fieldMap.put("VENDEE_ID", "B.VENDEE_ID");
			fieldMap.put("VENDER_ID", "B.VENDER_ID");
			fieldMap.put("VENDER_CODE", "F.UNIT_CODE");
			fieldMap.put("VENDER_NUM", "A1.UNIT_NUM");
			fieldMap.put("VENDER_NAME", "F.UNIT_NAME");
			fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
			fieldMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
			fieldMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
			fieldMap.put("VDR_INVD", "B.VDR_INVD");
			fieldMap.put("SLI_GEN", "B.SLI_GEN");
			fieldMap.put("SLI_AUTO_GEN", "B.SLI_AUTO_GEN");
			fieldMap.put("SLI_AUTO_CHK", "B.SLI_AUTO_CHK");
			fieldMap.put("TFR_NUM", "B.TFR_NUM");
			fieldMap.put("TFR_NAME", "M.TFR_NAME");
			fieldMap.put("RQD_CTRL", "B.RQD_CTRL");
			fieldMap.put("REQD_DATE", "B.REQD_DATE");
			fieldMap.put("BXI_ENABLED", "B.BXI_ENABLED");
			fieldMap.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
			fieldMap.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");
			fieldMap.put("SRC_DOC_UNIT_CODE", "Q.UNIT_CODE");
			fieldMap.put("SRC_DOC_UNIT_NAME", "Q.UNIT_NAME");
			fieldMap.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");
			fieldMap.put("PROD_CAT_ID", "B.PROD_CAT_ID");
			fieldMap.put("PROD_CAT_NAME", "CA.PROD_CAT_NAME");
			fieldMap.put("ORD_TYPE", "B.ORD_TYPE");
			fieldMap.put("TTL_QTY", "B.TTL_QTY");
			fieldMap.put("TTL_BOX", "B.TTL_BOX");
			fieldMap.put("TTL_VAL", "B.TTL_VAL");
			fieldMap.put("TTL_TAX", "B.TTL_TAX");
			fieldMap.put("TTL_MKV", "B.TTL_MKV");
			fieldMap.put("OPR_ID", "B.OPR_ID");
			fieldMap.put("OPR_CODE", "J.PRSNL_CODE");
			fieldMap.put("OPR_NAME", "J.FULL_NAME");
			fieldMap.put("OP_TIME", "B.OP_TIME");
			fieldMap.put("EFFECTIVE", "B.EFFECTIVE");
			fieldMap.put("PROGRESS", "B.PROGRESS");
			fieldMap.put("CANCELLED", "B.CANCELLED");
			fieldMap.put("ST_PSI_NUM", "B.ST_PSI_NUM");
			fieldMap.put("END_PSI_NUM", "B.END_PSI_NUM");
			fieldMap.put("END_UNIT_ID", "EP.VENDEE_ID");
			fieldMap.put("END_UNIT_NAME", "EF.UNIT_NAME");
			fieldMap.put("END_UNIT_NUM", "EF1.UNIT_NUM");
			fieldMap.put("END_WAREH_ID", "EP.RCV_WAREH_ID");
			fieldMap.put("END_WAREH_NUM", "EG.UNIT_NUM");
			fieldMap.put("END_WAREH_NAME", "EH.UNIT_NAME");
			fieldMap.put("ST_UNIT_ID", "SP.VENDER_ID");
			fieldMap.put("ST_UNIT_NAME", "SF.UNIT_NAME");
			fieldMap.put("ST_UNIT_NUM", "SF1.UNIT_NUM");
			fieldMap.put("ST_WAREH_ID", "SP.RCV_WAREH_ID");
			fieldMap.put("ST_WAREH_NUM", "SG.UNIT_NUM");
			fieldMap.put("ST_WAREH_NAME", "SH.UNIT_NAME");
			fieldMap.put("REMARKS", "B.REMARKS");
			fieldMap.put("CHKR_ID", "A.CHKR_ID");
			fieldMap.put("CHKR_NUM", "K.PRSNL_NUM");
			fieldMap.put("CHKR_NAME", "L.FULL_NAME");
			fieldMap.put("CHK_TIME", "A.CHK_TIME");
			fieldMap.put("SUSPENDED", "A.SUSPENDED");
			fieldMap.put("TRAN_UNIT_ID", "B.TRAN_UNIT_ID");
			fieldMap.put("TRAN_UNIT_NUM", "N.UNIT_NUM");
			fieldMap.put("TRAN_UNIT_NAME", "O.UNIT_NAME");
			//加上用户数据权限
			SysParameterHome sysParameter=WaiterFactory.getWaiter(SysParameterHome.class);
			String fieldName=sysParameter.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			// The WHERE clause starts with the unit filter, which is bound later from the session
			// OWNER_ID, so list returns only intents of the current unit.
			StringBuffer sbWhere=new StringBuffer("A.UNIT_ID = :UNIT_ID");
			SysUserPaHome sysUserPaHome= WaiterFactory.getWaiter(SysUserPaHome.class);
			BigDecimal owner_id = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			VariantHolder isAll=new VariantHolder();
			VariantHolder owners=new VariantHolder();
			// examine reports in isAll whether the user sees all data, and in owners which ids are
			// allowed otherwise; a false return aborts the list.
			boolean resulta = sysUserPaHome.examine((BigDecimal)null,"PURCHASE_INTENT_VIEW", isAll,
																	 owners,errorHolder);
			if (!resulta) {
				throw new Exception(errorHolder.value);
			}
			// A restricted user's ids are written into the SQL text after an AND, inside
			// parentheses, so the OR mode cannot widen the unit filter.
			if(!((Boolean) isAll.value).booleanValue()){
				BigDecimal[] onwers=(BigDecimal[])(owners.value);
				if(sbWhere.length()>0){
					sbWhere.append(" AND ");
				}
				StringBuffer str=new StringBuffer();
				// Joins the allowed ids with commas; for example, ids 3 and 8 give 3,8.
				for(int i=0; i<onwers.length; i++){
					if(i>0){
						str.append(",");
					}
					str.append(onwers[i]);
				}
				sbWhere.append("(");
				// Same four modes as the privilege checks, applied to B.VENDER_ID and
				// B.RCV_WAREH_ID. For example, WAREHOUSE with ids 3 and 8 gives A.UNIT_ID =
				// :UNIT_ID AND (B.RCV_WAREH_ID IN (3,8)).
				if(fieldName.equals("VENDER")){
					sbWhere.append("B.VENDER_ID IN (");
					sbWhere.append(str+")");
				}else if(fieldName.equals("WAREHOUSE")){
					sbWhere.append("B.RCV_WAREH_ID IN (");
					sbWhere.append(str+")");
				}else if(fieldName.equals("VENDER AND WAREHOUSE")){
					sbWhere.append("B.VENDER_ID IN (");
					sbWhere.append(str+") ");
					sbWhere.append("AND B.RCV_WAREH_ID IN (");
					sbWhere.append(str+")");
				}else{
					sbWhere.append("B.VENDER_ID IN (");
					sbWhere.append(str+") ");
					sbWhere.append("OR B.RCV_WAREH_ID IN (");
					sbWhere.append(str+")");
				}
				sbWhere.append(")");
			}
			//加上统一起始日期控制 Begin
			VariantHolder startingDate = new VariantHolder();
			// getStartingDate supplies an optional cut-off; when it is set, documents dated before
			// it are left out. A failed lookup aborts the listing.
			boolean result1 = sysUserPaHome.getStartingDate((BigDecimal)null,startingDate,errorHolder);
			if (!result1) {
				throw new Exception(errorHolder.value);
			}
			if(startingDate.value!=null){
				if(sbWhere.length()>0){
					sbWhere.append(" AND ");
				}
				// The date is written as yyyyMMdd text inside the $STRTODATE$ placeholder, so the
				// cut-off compares by whole day against B.DOC_DATE.
				sbWhere.append("(B.DOC_DATE >= $STRTODATE$('"+new SimpleDateFormat("yyyyMMdd").format((Date)startingDate.value)+"'))");
			}
		 //加上统一起始日期控制 End
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// composeSql merges the caller's criteria with the built WHERE text, and uses fieldMap
			// to translate field names into columns.
			ProvideHelper.composeSql(stmt,
							"SELECT A.UNIT_ID, " +
							"C.UNIT_CODE, " +
							"C.UNIT_NAME, " +
						 "A.PUI_NUM, " +
						 "A.PSI_NUM, " +
						 "B.DOC_DATE, " +
						 "A.PUI_TYPE, " +
						 "B.PSI_TYPE, " +
						 "B.RCV_WAREH_ID, " +
						 "D.UNIT_NUM AS RCV_WAREH_NUM, " +
						 "E.UNIT_NAME AS RCV_WAREH_NAME, " +
						 "B.PUI_GEN, " +
						 "B.PUI_AUTO_GEN, " +
						 "B.PUI_AUTO_CHK, " +
						 "B.VENDEE_ID, " +
						 " B.VENDER_ID, " +
						 "F.UNIT_CODE AS VENDER_CODE, " +
						 "F.UNIT_NAME AS VENDER_NAME, " +
						 "A1.UNIT_NUM AS VENDER_NUM, " +
						 " B.DELIV_WAREH_ID, " +
						 "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
						 "H.UNIT_NAME AS DELIV_WAREH_NAME, " +
						 "B.VDR_INVD, " +
						 "B.SLI_GEN, " +
						 "B.SLI_AUTO_GEN, " +
						 "B.SLI_AUTO_CHK, " +
						 "B.TFR_NUM, " +
						 "M.TFR_NAME, " +
						 "B.RQD_CTRL, " +
						 "B.REQD_DATE, " +
						 "B.BXI_ENABLED, " +
						 "B.SRC_DOC_TYPE, " +
						 "B.SRC_DOC_UNIT_ID, " +
						 "Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, " +
						 "Q.UNIT_NAME AS SRC_DOC_UNIT_NAME, " +
						 "B.SRC_DOC_NUM, " +
						 "B.PROD_CAT_ID, " +
						 "CA.PROD_CAT_NAME, " +
						 "B.ORD_TYPE,  " +
						 "B.TTL_QTY, " +
						 "B.TTL_BOX, " +
						 "B.TTL_VAL, " +
						 "B.TTL_TAX, " +
						 "B.TTL_MKV, " +
						 "B.OPR_ID, " +
						 "J.PRSNL_CODE AS OPR_CODE, " +
						 "J.FULL_NAME AS OPR_NAME, " +
						 "B.OP_TIME, " +
						 "B.EFFECTIVE, " +
						 "B.PROGRESS, " +
						 "B.CANCELLED, " +
						 "B.ST_PSI_NUM, " +
						 "B.END_PSI_NUM, " +
						 "SP.VENDER_ID AS ST_UNIT_ID, " + //起始单位
						 "SF.UNIT_NAME AS ST_UNIT_NAME, " +
						 "SF1.UNIT_NUM AS ST_UNIT_NUM, " +
						 "SP.DELIV_WAREH_ID AS ST_WAREH_ID, " + //起始仓库
						 "SG.UNIT_NUM AS ST_WAREH_NUM, " +
						 "SH.UNIT_NAME AS ST_WAREH_NAME, " +
						 "EP.VENDEE_ID AS END_UNIT_ID, " + //终止单位
						 "EF.UNIT_NAME AS END_UNIT_NAME, " +
						 "EF1.UNIT_NUM AS END_UNIT_NUM, " +
						 "EP.RCV_WAREH_ID AS END_WAREH_ID, " + //终止仓库
						 "EG.UNIT_NUM AS END_WAREH_NUM, " +
						 "EH.UNIT_NAME AS END_WAREH_NAME, " +
						 "B.TRAN_UNIT_ID, " +
						 "N.UNIT_NUM AS TRAN_UNIT_NUM, " +
						 "O.UNIT_NAME AS TRAN_UNIT_NAME, " +
						 "A.CHKR_ID,  " +
						 "K.PRSNL_NUM AS CHKR_NUM, " +
						 "L.FULL_NAME AS CHKR_NAME, " +
						 "A.CHK_TIME, " +
						 "A.SUSPENDED, " +
						 "B.REMARKS " +
						 "FROM " +
						 "((((((((((((((((((((((((((((((PUI A " +
						 "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) " +
						 "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
						 "LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (B.VENDEE_ID = A1.OWNER_ID AND B.VENDER_ID = A1.UNIT_ID)) " +
						 "LEFT OUTER JOIN WAREH H1 ON (B.DELIV_WAREH_ID = H1.WAREH_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (H1.OWNER_ID = G.OWNER_ID AND H1.WAREH_ID = G.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
						 "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
						 "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
						 "LEFT OUTER JOIN TFR M ON (B.TFR_NUM = M.TFR_NUM)) " +
						 " LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.OWNER_ID AND B.TRAN_UNIT_ID = N.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT O ON (B.TRAN_UNIT_ID = O.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT Q ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID)) " +
						 "LEFT OUTER JOIN PSI SP ON (B.ST_PSI_NUM = SP.PSI_NUM)) " +
						 " LEFT OUTER JOIN SYS_UNIT SF ON (SP.VENDER_ID = SF.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT_OWNER SF1 ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID)) " +
						 "LEFT OUTER JOIN WAREH SW ON (SP.DELIV_WAREH_ID = SW.WAREH_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT_OWNER SG ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT SH ON (SP.DELIV_WAREH_ID = SH.UNIT_ID)) " +
						 "LEFT OUTER JOIN PSI EP ON (B.END_PSI_NUM = EP.PSI_NUM)) " +
						 " LEFT OUTER JOIN SYS_UNIT EF ON (EP.VENDER_ID = EF.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT_OWNER EF1 ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID)) " +
						 "LEFT OUTER JOIN WAREH EW ON (EP.RCV_WAREH_ID = EW.WAREH_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT_OWNER EG ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID)) " +
						 "LEFT OUTER JOIN SYS_UNIT EH ON (EP.RCV_WAREH_ID = EH.UNIT_ID)) " +
						 "LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID))", sbWhere.toString(),
							"", "", "PUI_NUM", criteria,fieldMap);

			// UNIT_ID is the only named parameter bound here; the privilege ids and the date are
			// already literal text in the SQL.
			stmt.setBigDecimal("UNIT_ID", owner_id);

			// Rows go into the RecordSet that the caller placed in resultHolder.value.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(),result);
			stmt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);

			return false;
		}
	}

	/**
	 * Creates an intent from three delta sets: header, product lines and box lines. It checks
	 * PURCHASE_INTENT_ADD, assigns PSI and PUI numbers, and fills system-owned header fields. It
	 * then saves the PSI and PUI rows, saves the lines with recomputed totals, and can return the
	 * saved sets in retrievedRecords. storedKey receives {unit id, PUI number}.
	 */
	public boolean add(Object key, Object records, VariantHolder<Object> storedKey,
			VariantHolder<Object> retrievedRecords, VariantHolder<String> error)
			throws RemoteException {
		try {
			DeltaRecordSet head = ((DeltaRecordSet[]) records)[0];
			DeltaRecordSet detail = ((DeltaRecordSet[]) records)[1];
			DeltaRecordSet box = ((DeltaRecordSet[]) records)[2];

			// Exactly one header record in state 1 is accepted. Any other count or state raises
			// IllegalArgumentException, which the catch reports like other errors.
			if (head.recordCount() != 1 || head.getState(0) != 1)
				throw new IllegalArgumentException();
            
			// The new intent belongs to the session's OWNER_ID unit; from key, only the PUI number
			// in position 1 is read.
			BigDecimal unitID = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysParameterHome parameter = WaiterFactory
					.getWaiter(SysParameterHome.class);
			/**
			 * Check Data Privilege
			 */
			String dataPrivilegeField = parameter
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			// Vendor and receiving warehouse come from the incoming header, because no stored PSI
			// exists yet.
			BigDecimal venderID = head.getNewRecord(0).getField("VENDER_ID")
					.getNumber();
			BigDecimal warehouseID = head.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Same four-way privilege rule as the other operations, under PURCHASE_INTENT_ADD.
			if (dataPrivilegeField.equals("VENDER")) {
				if (!userPa.validate(null, "PURCHASE_INTENT_ADD", venderID,
						error))
					throw new Exception(error.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null, "PURCHASE_INTENT_ADD",
						warehouseID, error))
					throw new Exception(error.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!userPa.validate(null, "PURCHASE_INTENT_ADD", venderID,
						error)
						|| !userPa.validate(null, "PURCHASE_INTENT_ADD",
								warehouseID, error))
					throw new Exception(error.value);
			} else {
				if (!userPa.validate(null, "PURCHASE_INTENT_ADD", venderID,
						error)
						&& !userPa.validate(null, "PURCHASE_INTENT_ADD",
								warehouseID, error))
					throw new Exception(error.value);
			}

			/**
			 * Fetch number
			 */
			boolean uniqueNumbered = BoolStr.getBoolean(parameter
					.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
			SysRefNumberHome refNumber = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
			// Numbering cases: a supplied PUI number is kept and, with unique numbering, also
			// replaces the PSI number. With no supplied number, unique numbering uses the fetched
			// PSI number as the PUI number. Otherwise the PUI number comes from the unit's PUI_NUM
			// sequence. For example, unique numbering, no key and a fetched S200 give PSI S200 and
			// PUI S200.
			String psiNum = (String) refNumber.fetch("PSI_NUM", Global.GLOBAL_ID, 1);
			String puiNum;
			if (key != null && ((Object[]) key)[1] != null) {
				puiNum = (String) ((Object[]) key)[1];
				if (uniqueNumbered)
					psiNum = puiNum;
			} else if (uniqueNumbered) {
				puiNum = psiNum;
			} else {
				puiNum = (String) refNumber.fetch("PUI_NUM", unitID, 1);
			}
			// storedKey is set before anything is saved; on a later failure the method returns
			// false, and the rollback discards the rows.
			storedKey.value = new Object[] { unitID, puiNum };

			/**
			 * Retrieve sytem date
			 */
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// A blank DOC_DATE defaults to the system time from SysInformationHome; a supplied
			// date is kept.
			if (head.getNewRecord(0).getField("DOC_DATE").isNull()) {
				head.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			/**
			 * Set purchase intent number
			 */
			head.getNewRecord(0).getField("PSI_NUM").setString(psiNum);
			/**
			 * Set vender invoiced
			 */
			VariantHolder isDomainPart = new VariantHolder();
			isDomainPart.value = null;
			// The boolean that SysDomainHome.get returns for the vendor becomes VDR_INVD. When it
			// is false, SLI_AUTO_GEN and SLI_AUTO_CHK are forced to F, so confirm's
			// auto-generation condition cannot hold.
			boolean venderInvoiced = WaiterFactory
					.getWaiter(SysDomainHome.class).get(venderID,
							isDomainPart, error);
			head.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(venderInvoiced));

			/**
			 * Set automatic register slip to false if vender invoiced is false
			 */
			if ( !venderInvoiced) {
				head.getNewRecord(0).getField("SLI_AUTO_GEN")
						.setString("F");
				head.getNewRecord(0).getField("SLI_AUTO_CHK")
				.setString("F");
			}
			/**
			 * Set invoice not generated
			 */
			head.getNewRecord(0).getField("SLI_GEN").setString("F");

			/**
			 * Set purchase intent generated
			 */
			head.getNewRecord(0).getField("PUI_GEN").setString("T");

			/**
			 * Reset totals
			 */
			head.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			// The totals are zeroed before the header is saved; the aggregate calls below write
			// the sums from the saved lines into PSI and copy them back into the header record.
			head.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
			head.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
			head.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
			head.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);

			/**
			 * Set operator and operation time
			 */
			head.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			head.getNewRecord(0).getField("OPR_CODE").setString((String)WaiterFactory.getSession()
					.getContext().getTopic("USER_CODE"));
			head.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession()
					.getContext().getTopic("USER_NAME"));
			// OPR_ID, OPR_CODE and OPR_NAME come from the session user, and OP_TIME uses the same
			// time value as the default DOC_DATE.
			head.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			/**
			 * Set effective false
			 */
			head.getNewRecord(0).getField("EFFECTIVE").setString("F");
			// A new document starts at progress PG, unsuspended and uncancelled, which is the
			// state that modify and confirm require.
			head.getNewRecord(0).getField("PROGRESS").setString("PG");
			head.getNewRecord(0).getField("SUSPENDED")
					.setString("F");
			head.getNewRecord(0).getField("CANCELLED")
					.setString("F");

			// One helper saves every table; table, listener and the foreignKeyValues map are
			// switched between saves.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			HashMap map = new HashMap();

			/*
			 * Save PSI and PUI
			 */
			map.put("UNIT_ID", unitID);
			map.put("PUI_NUM", puiNum);
			map.put("VENDEE_ID", unitID);
			map.put("VDE_INVD", "T");
			// foreignKeyValues supplies the columns missing from the header record. The same map
			// object stays attached to the helper, so clearing and refilling it below changes the
			// values used for the line tables.
			helper.foreignKeyValues = map;
			helper.table = "PSI";
			helper.option = 1;
			// The checker fields are left out because only check and uncheck write them.
			helper.omitFields = new String[] { "CHKR_ID", "CHK_TIME" };
			helper.save(head);

			// The same header record is saved again into PUI, with UNIT_ID and PUI_NUM supplied
			// from the map.
			helper.table = "PUI";
			helper.save(head);

			/**
			 * Save detail
			 */
			Object[] aggregates = null;
			// Line tables are saved only when the delta set holds records; without lines, the zero
			// totals written above stay in place.
			if (detail.recordCount() > 0) {
				helper.table = "PSI_DTL";
				map.clear();
				map.put("PSI_NUM", psiNum);
				helper.save(detail);
				// Four aggregates fill TTL_QTY, TTL_VAL, TTL_TAX and TTL_MKV on PSI from the line
				// columns QTY, VAL, TAX and MKV, in that order. The returned values are copied
				// into the header so that retrievedRecords shows them.
				ResolveHelper.Aggregate[] ratios = new ResolveHelper.Aggregate[4];
				ratios[0] = new ResolveHelper.Aggregate(0,
						"QTY", "TTL_QTY");
				ratios[1] = new ResolveHelper.Aggregate(0,
						"VAL", "TTL_VAL");
				ratios[2] = new ResolveHelper.Aggregate(0,
						"TAX", "TTL_TAX");
				ratios[3] = new ResolveHelper.Aggregate(0,
						"MKV", "TTL_MKV");
				aggregates = helper.aggregate(ratios, "PSI");
				if (head.recordCount() == 1) {
					head.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) aggregates[0]);
					head.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) aggregates[1]);
					head.getNewRecord(0).getField("TTL_TAX").setNumber(
							(BigDecimal) aggregates[2]);
					head.getNewRecord(0).getField("TTL_MKV").setNumber(
							(BigDecimal) aggregates[3]);
				}
			}

			/**
			 * Save box
			 */
			if (box.recordCount() > 0) {
				helper.table = "PSI_BXI";
				map.clear();
				map.put("PSI_NUM", psiNum);
				// The EigenStringHome listener is attached only while box lines are saved and is
				// cleared afterwards, so it does not act on later saves with this helper.
				helper.listener = WaiterFactory
								.getWaiter(EigenStringHome.class)
								.getResolveListener();
				helper.save(box);
				helper.listener = null;
				ResolveHelper.Aggregate[] ratios = new ResolveHelper.Aggregate[1];
				ratios[0] = new ResolveHelper.Aggregate(0,
						"BOX", "TTL_BOX");
				// The box aggregate fills TTL_BOX from BOX and is copied into the header the same
				// way.
				aggregates = helper.aggregate(ratios, "PSI");
				if (head.recordCount() == 1) {
					head.getNewRecord(0).getField("TTL_BOX").setNumber(
							(BigDecimal) aggregates[0]);
				}
			}
			// When retrievedRecords is non-null, the three saved sets are copied into new delta
			// sets for the caller, including the numbers and totals filled in here.
			if (retrievedRecords != null) {
				DeltaRecordSet[] recordSets = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(head, recordSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(detail, recordSets[1]);
				RecordSetHelper.saveToDeltaRecordSet(box, recordSets[2]);
				retrievedRecords.value = recordSets;
			}

		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
		// true is reached only when the try finished without an exception.
		return true;
	}

	/**
	 * Saves changes to an existing intent whose header is one record in state 2. If storedKey
	 * carries a different key, the PUI is renumbered first; with unique numbering, the PSI, its
	 * children and any generated SLI are renumbered as well. The owner, PURCHASE_INTENT_MODIFY,
	 * PUI and PG-progress checks then run before the header, PUI and line rows are saved and
	 * totals are recomputed.
	 */
	public boolean modify(Object key, Object records, VariantHolder<Object> storedKey,
			VariantHolder<Object> retrievedRecords, VariantHolder<String> error)
			throws RemoteException {
		try {
			DeltaRecordSet head = ((DeltaRecordSet[]) records)[0];
			DeltaRecordSet detail = ((DeltaRecordSet[]) records)[1];
			DeltaRecordSet box = ((DeltaRecordSet[]) records)[2];
			// Exactly one header record in state 2 is accepted; anything else raises
			// IllegalArgumentException.
			if (head.recordCount() != 1 || head.getState(0) != 2)
				throw new IllegalArgumentException();
			SysParameterHome parameter = WaiterFactory
					.getWaiter(SysParameterHome.class);
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			// The vendor comes from the new header values and is used both for the privilege check
			// and for VDR_INVD.
			BigDecimal venderID = head.getNewRecord(0).getField("VENDER_ID")
					.getNumber();
			String puiNum = (String) ((Object[]) key)[1];
			String psiNum = null;
			/**
			 * Change key if the stored key differs
			 */
			if (storedKey.value == null) {
				// A null storedKey means the key is unchanged, and it is echoed back as the stored
				// key.
				storedKey.value = key;
			} else {
				BigDecimal oldUnitID = (BigDecimal) ((Object[]) storedKey.value)[0];
				String oldPUINum = (String) ((Object[]) storedKey.value)[1];
				// The key counts as changed when the unit differs in value (compareTo ignores
				// scale) or the PUI number differs; changeKey then receives key and
				// storedKey.value in that order.
				if (((BigDecimal) ((Object[]) key)[0]).compareTo(oldUnitID) != 0
						|| !puiNum.equals(oldPUINum)) {
					helper.table = "PUI";
					helper.changeKey(key, storedKey.value);
					boolean uniqueNumberd = BoolStr.getBoolean(
							parameter.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
					// With unique numbering, the PSI number equals the PUI number, so the PSI and
					// its SLI, PSI_DTL and PSI_BXI children are renumbered too, and psiNum takes
					// the number from storedKey.
					if (uniqueNumberd) {
						helper.table = "PSI";
						helper.childTables = new String[] { "SLI", "PSI_DTL",
								"PSI_BXI" };
						helper.changeKey(puiNum, oldPUINum);
						psiNum = oldPUINum;
						helper.childTables = null;
						String ttlSlip = head.getOldRecord(0).getField(
								"SLI_GEN").getString();
						// An SLI keyed by vendor and number is renumbered as well when the old
						// header shows SLI_GEN set.
						if (BoolStr.getBoolean(ttlSlip)) {
							helper.table = "SLI";
							helper.changeKey(new Object[] { venderID, puiNum },
									new Object[] { venderID, oldPUINum });
						}

					}

				}
			}
			// From here on, the key in storedKey is the one used for every check and save.
			BigDecimal unitID = (BigDecimal) ((Object[]) storedKey.value)[0];
			puiNum = (String) ((Object[]) storedKey.value)[1];
			// Without renumbering, the PSI number is taken from the old header record and written
			// into the new one, so the save targets the existing PSI.
			psiNum = psiNum != null ? psiNum : head.getOldRecord(0).getField(
					"PSI_NUM").getString();
			head.getNewRecord(0).getField("PSI_NUM").setString(psiNum);

			// The session must own the stored unit. The topic object's equals is used, so a
			// BigDecimal with a different scale counts as a different unit.
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitID))
				throw new IllegalArgumentException();

			/**
			 * Check Data Privilege
			 */
			String dataPrivilegeField = parameter
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			SysUserPaHome userPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			BigDecimal warehouseID = head.getNewRecord(0).getField("RCV_WAREH_ID")
					.getNumber();
			// Same four-way privilege rule, under PURCHASE_INTENT_MODIFY, against the new vendor
			// and receiving warehouse.
			if (dataPrivilegeField.equals("VENDER")) {
				if (!userPa.validate(null, "PURCHASE_INTENT_MODIFY",
						venderID, error))
					throw new Exception(error.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null, "PURCHASE_INTENT_MODIFY",
						warehouseID, error))
					throw new Exception(error.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!userPa.validate(null, "PURCHASE_INTENT_MODIFY",
						venderID, error)
						|| !userPa.validate(null, "PURCHASE_INTENT_MODIFY",
								warehouseID, error))
					throw new Exception(error.value);
			} else {
				if (!userPa.validate(null, "PURCHASE_INTENT_MODIFY",
						venderID, error)
						&& !userPa.validate(null, "PURCHASE_INTENT_MODIFY",
								warehouseID, error))
					throw new Exception(error.value);
			}

			/**
			 * PUI SUSPENDED is false?
			 */
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare("UPDATE PUI SET SUSPENDED = SUSPENDED"
							+ " WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitID);
			stmt.setString("PUI_NUM", puiNum);
			stmt.setString("SUSPENDED", "F");
			// The PUI must exist and be unsuspended, with exactly one row matching.
			if (stmt.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("PUI"), puiNum));
			/**
			 * PSI is only progress and not cancelled?
			 */
			stmt
					.prepare("UPDATE PSI SET PROGRESS = PROGRESS"
							+ " WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			// Only an uncancelled PSI at PG can be edited; after confirm moves it to CN, edits
			// fail until redo.
			stmt.setString("PSI_NUM", psiNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("PUI"),
								puiNum));

			/**
			 * Retrieve system date
			 */
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// A blank DOC_DATE is filled with the current system time, as in add.
			if (head.getNewRecord(0).getField("DOC_DATE").isNull()) {
				head.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			/**
			 * Set operator and operation time
			 */
			head.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			head.getNewRecord(0).getField("OPR_CODE").setString((String)WaiterFactory.getSession()
					.getContext().getTopic("USER_CODE"));
			head.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession()
					.getContext().getTopic("USER_NAME"));
			head.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			VariantHolder isDomainPart = new VariantHolder();
			isDomainPart.value = null;
			// VDR_INVD is recomputed because the vendor may have changed; a vendor that is not
			// invoiced forces the automatic sales-intent flags to F.
			boolean venderInvoiced = WaiterFactory
					.getWaiter(SysDomainHome.class).get(venderID,
							isDomainPart, error);
			head.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(venderInvoiced));
			if ( !venderInvoiced) {
				head.getNewRecord(0).getField("SLI_AUTO_GEN")
						.setString("F");
				head.getNewRecord(0).getField("SLI_AUTO_CHK")
				.setString("F");
			}
            
			helper.table = "PSI";
			helper.option = 1;
			HashMap map = new HashMap();
			map.put("PSI_NUM", psiNum);
			helper.foreignKeyValues = map;
			// Fields owned by the state-changing operations are left out of the PSI save, so an
			// edit cannot alter progress, flags, checker, suspension or cancellation.
			helper.omitFields = new String[] { "VENDEE_ID", "VDE_INVD",
					"PUI_AUTO_GEN", "PUI_GEN", "PUI_AUTO_CHK",
					"SLI_GEN", "SLI_AUTO_CHK", "CHKR_ID", "CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED"};
			helper.save(head);
			// The shared map is cleared and refilled with the PUI key before the same header is
			// saved into PUI.
			map.clear();
			map.put("UNIT_ID", unitID);
			map.put("PUI_NUM", puiNum);
			helper.foreignKeyValues = map;
			helper.table = "PUI";
			helper.save(head);
			Object[] aggregates = null;
			// Line saves and totals follow the same steps as in add, with PSI_NUM taken from the
			// possibly renumbered psiNum.
			if (detail.recordCount() > 0) {
				helper.table = "PSI_DTL";
				map.clear();
				map.put("PSI_NUM", psiNum);
				helper.save(detail);
				ResolveHelper.Aggregate[] ratios = new ResolveHelper.Aggregate[4];
				ratios[0] = new ResolveHelper.Aggregate(0,
						"QTY", "TTL_QTY");
				ratios[1] = new ResolveHelper.Aggregate(0,
						"VAL", "TTL_VAL");
				ratios[2] = new ResolveHelper.Aggregate(0,
						"TAX", "TTL_TAX");
				ratios[3] = new ResolveHelper.Aggregate(0,
						"MKV", "TTL_MKV");
				aggregates = helper.aggregate(ratios, "PSI");
				if (head.recordCount() == 1) {
					head.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) aggregates[0]);
					head.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) aggregates[1]);
					head.getNewRecord(0).getField("TTL_TAX").setNumber(
							(BigDecimal) aggregates[2]);
					head.getNewRecord(0).getField("TTL_MKV").setNumber(
							(BigDecimal) aggregates[3]);
				}
			}
			// Box lines are saved with the EigenStringHome listener attached, and TTL_BOX is then
			// refreshed as in add.
			if (box.recordCount() > 0) {
				helper.table = "PSI_BXI";
				map.clear();
				map.put("PSI_NUM", psiNum);
				helper.listener = WaiterFactory
								.getWaiter(EigenStringHome.class)
								.getResolveListener();
				helper.save(box);
				helper.listener = null;
				ResolveHelper.Aggregate[] ratios = new ResolveHelper.Aggregate[1];
				ratios[0] = new ResolveHelper.Aggregate(0,
						"BOX", "TTL_BOX");
				aggregates = helper.aggregate(ratios, "PSI");
				if (head.recordCount() == 1) {
					head.getNewRecord(0).getField("TTL_BOX").setNumber(
							(BigDecimal) aggregates[0]);
				}
			}
			if (retrievedRecords != null) {
				DeltaRecordSet[] recordSets = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(head, recordSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(detail, recordSets[1]);
				RecordSetHelper.saveToDeltaRecordSet(box, recordSets[2]);
				retrievedRecords.value = recordSets;
			}
			// stmt stays open until the end because it is created before the saves and closed only
			// on the success path.
			stmt.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * Checks an intent from progress CN or RK. From CN it goes to EK with EFFECTIVE F, and from RK
	 * to CK with EFFECTIVE T. It then records the checker and time, informs a generated sales
	 * intent, broadcasts, audits, runs the check wedge and can reload the document. A PSI with a
	 * TFR_NUM also requires an unfinished TFR_PTP row for this unit.
	 */
	public boolean check(Object findKey, VariantHolder<Object> data,
			VariantHolder<String> errorLog) throws RemoteException {
		try {
			Object keys[] = (Object[]) findKey;
			BigDecimal unitId = (BigDecimal) keys[0];
			String puiNum = (String) keys[1];
			// This time value becomes CHK_TIME on the PUI.
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			String psiNum = null;
			NamedStatement stat = null;
			ResultSet rs = null;
			BigDecimal vendorId = null;
			BigDecimal warehouseId = null;
			String tfrNum = null;
			boolean sliGen = false;
			int count = 0;
			String progress = null;
			String effective = null;

			stat = new NamedStatement(TxUnit.getConnection());

			stat.prepare(
				"UPDATE PUI "
				+ "	SET SUSPENDED = SUSPENDED "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
				+ "	  AND SUSPENDED = :SUSPENDED"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.setString("SUSPENDED", "F");

			// A missing or suspended PUI gives a count of 0 and stops the check with
			// MSG_DOC_CAN_NOT_BE_CHECKED.
			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			// PROGRESS is read here, before the guarded update below, and decides the target state
			// later.
			stat.prepare(
				"SELECT A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID, B.SLI_GEN, B.TFR_NUM, B.PROGRESS "
				+ "	FROM PUI A "
				+ "	INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM) "
				+ " WHERE UNIT_ID = :UNIT_ID "
				+ "	 AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);

			rs = stat.executeQuery();

			rs.next();
			psiNum = rs.getString("PSI_NUM");
			vendorId = rs.getBigDecimal("VENDER_ID");
			warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			tfrNum = rs.getString("TFR_NUM");
			sliGen = BoolStr.getBoolean(rs.getString("SLI_GEN"));
			progress = rs.getString("PROGRESS");
			rs.close();

			// If no unfinished TFR_PTP row exists for this template and unit, count stays 0 and
			// the check fails with MSG_INVALID_OBJECT, naming the unit as PSI.VENDEE_ID.
			if (tfrNum != null) {
				stat.prepare(
					"SELECT COUNT(*) AS CNT "
					+ "FROM TFR_PTP "
					+ "WHERE TFR_NUM = :TFR_NUM "
					+ "  AND PTP_ID = :PTP_ID "
					+ "  AND FINISHED = :FINISHED"
				);
				stat.setString("TFR_NUM", tfrNum);
				stat.setBigDecimal("PTP_ID", unitId);
				stat.setString("FINISHED", "F");
				rs = stat.executeQuery();
				while (rs.next()) {
					count = rs.getInt("CNT");
				}
				rs.close();

				if (count == 0)
					throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_INVALID_OBJECT"),
						DataModel.getDefault().getCaption("PSI.VENDEE_ID"),
						unitId));
			}

			SysParameterHome paramHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String dataPrivilegeField = paramHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			// 检查权限，执行时用户的权限跟数据权限的客户或者仓库比较
			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Same four-way privilege rule, under PURCHASE_INTENT_CHECK, against the vendor and
			// receiving warehouse.
			if (dataPrivilegeField.equals("VENDER")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
						vendorId, errorLog))
					throw new Exception(errorLog.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
						warehouseId, errorLog))
					throw new Exception(errorLog.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
						vendorId, errorLog)
						|| !userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
								warehouseId, errorLog))
					throw new Exception(errorLog.value);
			} else {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
						vendorId, errorLog)
						&& !userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
								warehouseId, errorLog))
					throw new Exception(errorLog.value);
			}

			// The touch update matches only an uncancelled PSI at CN or RK; any other progress
			// leaves the count at 0.
			stat.prepare(
				"UPDATE PSI"
				+ "	SET PROGRESS = PROGRESS "
				+ " WHERE PSI_NUM = :PSI_NUM"
				+ "   AND PROGRESS IN (:PROG_1, :PROG_2)"
				+ "	  AND CANCELLED = :CANCELLED"
			);

			stat.setString("PSI_NUM", psiNum);
			stat.setString("PROG_1", "CN");
			stat.setString("PROG_2", "RK");
			stat.setString("CANCELLED", "F");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			// For example, a PSI read at RK becomes CK with EFFECTIVE T, and one read at CN
			// becomes EK with EFFECTIVE F.
			if (progress.equals("CN")) {
				progress = "EK";
				effective = "F";
			} else {
				progress = "CK";
				effective = "T";
			}

			stat.prepare(
				"UPDATE PUI "
				+ "	SET CHKR_ID = :CHKR_ID, "
				+ "		CHK_TIME = :CHK_TIME "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			// CHKR_ID comes from the session USER_ID, and CHK_TIME is built from the time read at
			// the start of the method.
			stat.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			stat.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			stat.executeUpdate();

			// 更新采购意向单据状态
				stat.prepare(
						"UPDATE PSI " +
							"	SET PROGRESS = :PROGRESS, " +
							"		EFFECTIVE = :EFFECTIVE " +
							" WHERE PSI_NUM = :PSI_NUM"
						);
				// This final update has no progress guard; the guarded touch above already
				// confirmed CN or RK within the same transaction.
				stat.setString("PSI_NUM", psiNum);
				stat.setString("PROGRESS", progress);
				stat.setString("EFFECTIVE", effective);
				stat.executeUpdate();
				stat.close();

			// Same passkey handling as abolish: vendeeChecked runs with a passkey held, and only a
			// passkey granted here is revoked in finally.
			boolean grantedPasskey = userPaHome.hasPasskey();

			try {
				userPaHome.grantPasskey();

				if (sliGen) {
					SalesIntentHome salesIntentHome = WaiterFactory
							.getWaiter(SalesIntentHome.class);
					if (!salesIntentHome.vendeeChecked(psiNum, errorLog))
						throw new IllogicException(errorLog.value);
				}
			} finally {
				if (!grantedPasskey)
					userPaHome.revokePasskey();
			}

			// The checked broadcast goes from the unit to the vendor, with the same
			// UNIT_ID=...;PUI_NUM=... link string as close.
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("PURCHASE_INTENT_CHECKED", unitId, vendorId,
							new Object[] { puiNum },
							new StringBuilder("UNIT_ID=").append(unitId)
									.append(";PUI_NUM=").append(puiNum)
									.toString());
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "PURCHASE_INTENT_CHECK", new Object[] {
							WaiterFactory.getSession().getContext()
									.getTopic("OWNER_CODE"), puiNum });

			 // The wedge runs under this class name plus .check and receives the original key.
			 WedgeManager.run(new StringBuilder(PurchaseIntentWaiter.class
			 .getName()).append(".check").toString(), findKey);
			// With data null the caller only wants success; otherwise the fresh record is loaded
			// into data through the home interface.
			return data == null ? true : WaiterFactory
					.getWaiter(PurchaseIntentHome.class).get(findKey, data,
					errorLog);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorLog);
			TxUnit.setRollback();

		}

		// Reached only after an exception; successful paths return from inside the try.
		return false;
	}

	/**
	 * Reverses check: CK goes back to RK and EK back to CN, both with EFFECTIVE F, and the PUI
	 * checker fields are cleared. A generated sales intent is told through vendeeUnchecked while a
	 * passkey is held. The action is audited and the uncheck wedge is run, without a broadcast.
	 */
	public boolean uncheck(Object findKey, VariantHolder<Object> data,
			VariantHolder<String> errorLog) throws RemoteException {
		try {
			Object keys[] = (Object[]) findKey;
			BigDecimal unitId = (BigDecimal) keys[0];
			String puiNum = (String) keys[1];
			String psiNum = null;
			NamedStatement stat = null;
			ResultSet rs = null;
			BigDecimal vendorId = null;
			BigDecimal warehouseId = null;
			boolean sliGen = false;
			String progress = null;
			String effective = null;

			stat = new NamedStatement(TxUnit.getConnection());

			stat.prepare(
				"UPDATE PUI "
				+ "	SET SUSPENDED = SUSPENDED "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
				+ "	  AND SUSPENDED = :SUSPENDED"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.setString("SUSPENDED", "F");

			// A missing or suspended PUI gives a count of 0 and stops the uncheck.
			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			stat.prepare(
				"SELECT A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID, B.SLI_GEN, B.PROGRESS "
				+ " FROM PUI A "
				+ "	INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)"
				+ " WHERE UNIT_ID = :UNIT_ID "
				+ "	 AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);

			rs = stat.executeQuery();

			rs.next();
			psiNum = rs.getString("PSI_NUM");
			vendorId = rs.getBigDecimal("VENDER_ID");
			warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			sliGen = BoolStr.getBoolean(rs.getString("SLI_GEN"));
			progress = rs.getString("PROGRESS");
			rs.close();

			// 检查权限，执行时用户的权限跟数据权限的客户或者仓库比较
			SysParameterHome paramHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String dataPrivilegeField = paramHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Same four-way privilege rule, under PURCHASE_INTENT_UNCHECK.
			if (dataPrivilegeField.equals("VENDER")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
						vendorId, errorLog))
					throw new Exception(errorLog.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
						warehouseId, errorLog))
					throw new Exception(errorLog.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
						vendorId, errorLog)
						|| !userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
								warehouseId, errorLog))
					throw new Exception(errorLog.value);
			} else {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
						vendorId, errorLog)
						&& !userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
								warehouseId, errorLog))
					throw new Exception(errorLog.value);
			}

			// Only an uncancelled PSI at EK or CK can be unchecked.
			stat.prepare(
				"UPDATE PSI"
				+ "	SET PROGRESS = PROGRESS "
				+ " WHERE PSI_NUM = :PSI_NUM"
				+ "   AND PROGRESS IN (:PROG_1, :PROG_2)"
				+ "	  AND CANCELLED = :CANCELLED"
			);

			stat.setString("PSI_NUM", psiNum);
			stat.setString("PROG_1", "EK");
			stat.setString("PROG_2", "CK");
			stat.setString("CANCELLED", "F");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			// For example, CK becomes RK, while EK, the other value the guard allows, becomes CN;
			// EFFECTIVE is F either way.
			if (progress.equals("CK")) {
				progress = "RK";
				effective = "F";
			} else {
				progress = "CN";
				effective = "F";
			}

			// Clearing CHKR_ID and CHK_TIME puts the PUI back to its unchecked state.
			stat.prepare(
				"UPDATE PUI "
				+ "	SET CHKR_ID = NULL, "
				+ "		CHK_TIME = NULL "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.executeUpdate();

			// 更新采购意向单据状态
			stat.prepare(
				"UPDATE PSI " +
					"	SET PROGRESS = :PROGRESS, " +
					"		EFFECTIVE = :EFFECTIVE " +
					" WHERE PSI_NUM = :PSI_NUM"
				);

			// Writes the progress chosen above without a guard, relying on the guarded touch
			// earlier in the same transaction.
			stat.setString("PSI_NUM", psiNum);
			stat.setString("PROGRESS", progress);
			stat.setString("EFFECTIVE", effective);
			stat.executeUpdate();

			// The passkey is revoked afterwards only if this call was the one that granted it.
			boolean grantedPasskey = userPaHome.hasPasskey();

			try {
				userPaHome.grantPasskey();

				if (sliGen) {
					SalesIntentHome salesIntentHome = WaiterFactory
							.getWaiter(SalesIntentHome.class);
					if (!salesIntentHome.vendeeUnchecked(psiNum, errorLog))
						throw new IllogicException(errorLog.value);
				}
			} finally {
				if (!grantedPasskey)
					userPaHome.revokePasskey();
			}

			// Audited as PURCHASE_INTENT_UNCHECK; the wedge then runs under this class name plus
			// .uncheck.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "PURCHASE_INTENT_UNCHECK", new Object[] {
							WaiterFactory.getSession().getContext()
									.getTopic("OWNER_CODE"), puiNum });
			 WedgeManager.run(new StringBuilder(PurchaseIntentWaiter.class
			 .getName()).append(".uncheck").toString(), findKey);
			stat.close();
			return data == null ? true : WaiterFactory
					.getWaiter(PurchaseIntentHome.class).get(findKey, data,
					errorLog);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorLog);
			TxUnit.setRollback();

		}

		// Reached only after an exception.
		return false;
	}

	/**
	 * Suspends an intent by changing SUSPENDED from F to T, then requires PURCHASE_INTENT_SUSPEND
	 * and an uncancelled PSI. The flag is written before those checks, so a failing check relies
	 * on the rollback flagged in catch to undo it. Most other operations here then fail their
	 * SUSPENDED = F guard.
	 */
	public boolean suspend(Object findKey, VariantHolder<Object> data,
			VariantHolder<String> errorLog) throws RemoteException {
		try {
			Object keys[] = (Object[]) findKey;
			BigDecimal unitId = (BigDecimal) keys[0];
			String puiNum = (String) keys[1];
			String psiNum = null;
			NamedStatement stat = null;
			ResultSet rs = null;
			BigDecimal vendorId = null;
			BigDecimal warehouseId = null;

			stat = new NamedStatement(TxUnit.getConnection());

			// This update both tests and changes the flag: only an unsuspended PUI matches, so
			// suspending twice fails.
			stat.prepare(
				"UPDATE PUI "
				+ "	SET SUSPENDED = :NEW_SUSPENDED "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
				+ "   AND SUSPENDED = :SUSPENDED"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.setString("SUSPENDED", "F");
			stat.setString("NEW_SUSPENDED", "T");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			// Reads the PSI number, vendor and receiving warehouse needed for the privilege check.
			stat.prepare(
				"SELECT A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID "
				+ "FROM (PUI A "
				+ "	INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
				+ "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);

			rs = stat.executeQuery();

			rs.next();
			psiNum = rs.getString("PSI_NUM");
			vendorId = rs.getBigDecimal("VENDER_ID");
			warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			rs.close();

			// 检查权限，执行时用户的权限跟数据权限的客户或者仓库比较
			SysParameterHome paramHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String dataPrivilegeField = paramHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Same four-way privilege rule, under PURCHASE_INTENT_SUSPEND.
			if (dataPrivilegeField.equals("VENDER")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
						vendorId, errorLog))
					throw new Exception(errorLog.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
						warehouseId, errorLog))
					throw new Exception(errorLog.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
						vendorId, errorLog)
						|| !userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
								warehouseId, errorLog))
					throw new Exception(errorLog.value);
			} else {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
						vendorId, errorLog)
						&& !userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
								warehouseId, errorLog))
					throw new Exception(errorLog.value);
			}

			// Touches the PSI only to confirm it is not cancelled; progress is not restricted, so
			// a document at any progress can be suspended.
			stat.prepare(
				"UPDATE PSI"
				+ " SET PROGRESS = PROGRESS "
				+ " WHERE PSI_NUM = :PSI_NUM"
				+ " AND CANCELLED = :CANCELLED"
			);

			stat.setString("PSI_NUM", psiNum);
			stat.setString("CANCELLED", "F");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "PURCHASE_INTENT_SUSPEND", new Object[] {
							WaiterFactory.getSession().getContext()
									.getTopic("OWNER_CODE"), puiNum });

			stat.close();
			// With data null the call returns true; otherwise the reloaded document comes back
			// through get.
			return data == null ? true : WaiterFactory
					.getWaiter(PurchaseIntentHome.class).get(findKey, data,
					errorLog);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorLog);
			TxUnit.setRollback();

		}

		return false;
	}

	/**
	 * Mirror of suspend: changes SUSPENDED from T to F, then requires PURCHASE_INTENT_RESUME and
	 * an uncancelled PSI, and is audited as PURCHASE_INTENT_RESUME.
	 */
	public boolean resume(Object findKey, VariantHolder<Object> data,
			VariantHolder<String> errorLog) throws RemoteException {
		try {
			Object keys[] = (Object[]) findKey;
			BigDecimal unitId = (BigDecimal) keys[0];
			String puiNum = (String) keys[1];
			String psiNum = null;
			NamedStatement stat = null;
			ResultSet rs = null;
			BigDecimal vendorId = null;
			BigDecimal warehouseId = null;

			stat = new NamedStatement(TxUnit.getConnection());

			// Only a suspended PUI matches, so resuming one that is not suspended gives a count of
			// 0 and fails.
			stat.prepare(
				"UPDATE PUI "
				+ "	SET SUSPENDED = :NEW_SUSPENDED "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
				+ "   AND SUSPENDED = :SUSPENDED"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.setString("SUSPENDED", "T");
			stat.setString("NEW_SUSPENDED", "F");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			stat.prepare(
				"SELECT A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID "
				+ "FROM (PUI A "
				+ "	INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
				+ "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);

			rs = stat.executeQuery();

			rs.next();
			psiNum = rs.getString("PSI_NUM");
			vendorId = rs.getBigDecimal("VENDER_ID");
			warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			rs.close();

			// 检查权限，执行时用户的权限跟数据权限的客户或者仓库比较
			SysParameterHome paramHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String dataPrivilegeField = paramHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (dataPrivilegeField.equals("VENDER")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
						vendorId, errorLog))
					throw new Exception(errorLog.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
						warehouseId, errorLog))
					throw new Exception(errorLog.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
						vendorId, errorLog)
						|| !userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
								warehouseId, errorLog))
					throw new Exception(errorLog.value);
			} else {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
						vendorId, errorLog)
						&& !userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
								warehouseId, errorLog))
					throw new Exception(errorLog.value);
			}

			// As in suspend, this tests only that the PSI is not cancelled, whatever its progress.
			stat.prepare(
				"UPDATE PSI"
				+ " SET PROGRESS = PROGRESS "
				+ " WHERE PSI_NUM = :PSI_NUM"
				+ " AND CANCELLED = :CANCELLED"
			);

			stat.setString("PSI_NUM", psiNum);
			stat.setString("CANCELLED", "F");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "PURCHASE_INTENT_RESUME", new Object[] {
							WaiterFactory.getSession().getContext()
									.getTopic("OWNER_CODE"), puiNum });

			stat.close();
			return data == null ? true : WaiterFactory
					.getWaiter(PurchaseIntentHome.class).get(findKey, data,
					errorLog);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorLog);
			TxUnit.setRollback();

		}

		return false;
	}

	// 根据采购意向单生成销售意向单 --------------------------------------------------------------------------
	public boolean generateSli(Object pk /* Object[unitId, puiNum] */,
			Object intentData /* HashMap: VENDEE_ID, RCV_WAREH_ID, DELIV_WAREH_ID, TRAN_UNIT_ID,
													 VDR_WAREH_ID, PROGRESS */,
			VariantHolder<Object> resultHolder,
			VariantHolder<String> errorMsgHolder) throws RemoteException {
		try {
			// Creates, confirms and links a sales intent for this purchase intent. pk is {unit id,
			// PUI number}. intentData supplies VENDEE_ID, RCV_WAREH_ID, DELIV_WAREH_ID,
			// TRAN_UNIT_ID, VDR_WAREH_ID and PROGRESS for the new document. The PUI must be
			// unsuspended, and its PSI must be uncancelled, at RK or CK, and not yet linked,
			// meaning END_PSI_NUM is null.
			BigDecimal unitId = (BigDecimal) ((Object[])pk)[0];
			String puiNum = (String) ((Object[])pk)[1];
			HashMap sliData = (HashMap) intentData;

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("UPDATE PUI SET SUSPENDED = SUSPENDED WHERE " +
					"UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM AND SUSPENDED = :SUSPENDED");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("PUI_NUM", puiNum);
			namedStatement.setString("SUSPENDED", "F");
			// An unsuspended PUI is required; otherwise the method fails with
			// MSG_OBJECT_IS_NOT_VALID.
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
						DataModel.getDefault().getCaption("PUI"), puiNum));
			}

			// The document is loaded through the home interface's get. Four record sets are
			// supplied, and get fills the first three.
			PurchaseIntentHome purchaseIntentHome = WaiterFactory.getWaiter(PurchaseIntentHome.class);
			VariantHolder intentDataHolder = new VariantHolder();
			intentDataHolder.value = new RecordSet[] {
															 new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
			if(!purchaseIntentHome.get(pk, intentDataHolder, errorMsgHolder)) {
				throw new Exception(errorMsgHolder.value);
			}

			// Index 0 is the header, 1 the product lines and 2 the box lines.
			RecordSet intentMaster = ((RecordSet[])intentDataHolder.value)[0];
			RecordSet intentList = ((RecordSet[])intentDataHolder.value)[1];
			RecordSet intentCount = ((RecordSet[])intentDataHolder.value)[2];

			String psiType = "FT";

			// The PUI's VENDEE_ID becomes vendorId, the seller of the new sales intent, matching
			// the copy mapping below, which fills VENDER_ID from VENDEE_ID.
			BigDecimal vendorId=intentMaster.getRecord(0).getField("VENDEE_ID").getNumber(); 
			String pui_psi_num=intentMaster.getRecord(0).getField("PSI_NUM").getString();
			String vendorPsiType=intentMaster.getRecord(0).getField("PSI_TYPE").getString();
      
			// 锁定并校验对应的 PSI 记录状态
			namedStatement.prepare("UPDATE PSI SET PROGRESS = PROGRESS WHERE " +
					"PSI_NUM = :PSI_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND " +
					"CANCELLED = :CANCELLED AND END_PSI_NUM IS NULL");
			// The PSI must be at RK or CK, not cancelled, and not already linked; END_PSI_NUM IS
			// NULL stops a second sales intent from being generated for one PSI.
			namedStatement.setString("PROG_1", "RK");
			namedStatement.setString("PROG_2", "CK");
			namedStatement.setString("PSI_NUM", pui_psi_num);
			namedStatement.setString("CANCELLED", "F");
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
						DataModel.getDefault().getCaption("PUI"), puiNum));
			}      
      
			// SLI_TYPE comes from the SLI_TYPE mapping for this PSI's PSI_TYPE and becomes the
			// type of the new document.
			namedStatement.prepare("SELECT B.SLI_TYPE FROM (PSI A LEFT OUTER JOIN SLI_TYPE B ON " +
					"(A.PSI_TYPE = B.PSI_TYPE)) LEFT OUTER JOIN SLI C ON " +
					"(A.PSI_NUM = C.PSI_NUM) WHERE A.PSI_NUM = :PSI_NUM ");
			namedStatement.setString("PSI_NUM", pui_psi_num);
			ResultSet rs = namedStatement.executeQuery();
			rs.next();
			String sliType = rs.getString("SLI_TYPE");
			rs.close();
      

			SalesIntentHome sliwaiter = WaiterFactory.getWaiter(SalesIntentHome.class);

			//先获取销售意向单的数据表计描述
			VariantHolder sliDataHolder = new VariantHolder();
			sliDataHolder.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };
			DeltaRecordSet[] sliDeltaData = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
			// getStructure fills empty sets with the sales-intent columns, so copied fields match
			// the target layout.
			if(!sliwaiter.getStructure(sliDataHolder, errorMsgHolder)) {
				throw new Exception(errorMsgHolder.value);
			}

			RecordSet sliMaster = ((RecordSet[])sliDataHolder.value)[0];
			RecordSet sliList = ((RecordSet[])sliDataHolder.value)[1];
			RecordSet sliCount = ((RecordSet[])sliDataHolder.value)[2];

			// 复制主表时的字段映射
			HashMap fromValsMatch = new HashMap();
			// In the copy map, VENDER_ID takes the source VENDEE_ID and the other keys are given
			// null. VENDEE_ID, RCV_WAREH_ID, DELIV_WAREH_ID and TRAN_UNIT_ID are then set from
			// intentData.
			fromValsMatch.put("VENDER_ID", "VENDEE_ID");
			fromValsMatch.put("DELIV_WAREH_ID", null);
			fromValsMatch.put("VENDEE_ID", null);
			fromValsMatch.put("RCV_WAREH_ID",null);
			fromValsMatch.put("CANCELLED", null);
			fromValsMatch.put("SRC_DOC_TYPE", null);
			fromValsMatch.put("SRC_DOC_UNIT_ID", null);
			fromValsMatch.put("SRC_DOC_NUM", null);
			fromValsMatch.put("TRAN_UNIT_ID", null);
			fromValsMatch.put("ST_PSI_NUM",null);
			fromValsMatch.put("END_PSI_NUM", null);

			//填充主数据
			BigDecimal vendeeId = (BigDecimal)sliData.get("VENDEE_ID");
			// One header record is appended to the sales-intent set and filled from the intent
			// header through the copy map.
			Record sliMasterRecord = sliMaster.append();
			sliMasterRecord.copyFrom(intentMaster.getRecord(0), fromValsMatch);
			// The new document's buyer and warehouses come from intentData rather than from the
			// purchase intent.
			sliMasterRecord.getField("VENDEE_ID").setNumber(vendeeId);
			sliMasterRecord.getField("RCV_WAREH_ID").setNumber((BigDecimal)sliData.get("RCV_WAREH_ID"));
			sliMasterRecord.getField("DELIV_WAREH_ID").setNumber((BigDecimal)sliData.get("DELIV_WAREH_ID"));
			sliMasterRecord.getField("TRAN_UNIT_ID").setNumber((BigDecimal)sliData.get("TRAN_UNIT_ID"));
			sliMasterRecord.getField("SLI_TYPE").setString(sliType);
			// Posting completes the header record before the line loop reads VENDEE_ID and
			// VDE_WAREH_ID from it.
			sliMasterRecord.post();

			//获取销售报价和零售报价等相关信息
			// 先处理采购商品明细列表
			//需要根据设置的价格来源决定如何求取价格和税率
			SalesPriceHome salesPriceWaiter = WaiterFactory.getWaiter(SalesPriceHome.class);
			RetailPriceHome retailPriceWaiter = WaiterFactory.getWaiter(RetailPriceHome.class);
			// prodClsPrice starts as an empty PriceValue, so the first line's class differs from
			// it and triggers a price lookup.
			PriceValue prodClsPrice = new PriceValue();

			//获取产品类别信息
			namedStatement.prepare("SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			String priceSource = sysParameterHome.getValue("PSC_RETAIL_PRICE_SOURCE");
			// SALES_PRICE_ABSENTABLE decides whether a missing sales price fails the generation or
			// falls back to a zero price.
			boolean allowSalesPriceNotExists= BoolStr.getBoolean(
																			sysParameterHome.getValue("SALES_PRICE_ABSENTABLE"));
			BigDecimal defaultTaxRate = null;
			boolean exists = false;
			// A DEFAULT_TAX_RATE that is missing or does not parse falls back to zero.
			try {
				defaultTaxRate = new BigDecimal(sysParameterHome.getValue("DEFAULT_TAX_RATE"));
			} catch (Exception ex) {
				defaultTaxRate = BigDecimal.ZERO;
			}
			PriceValue retailPrice = null;
			// The retail lookup defaults to this PUI's unit; price source E switches it to the new
			// document's vendee.
			BigDecimal clientUnitId = unitId;
			BigDecimal vendorWarehId;
			// Retail price source E looks up retail prices for the new vendee and its
			// VDE_WAREH_ID, using the global id when that field is empty.
			if(priceSource.equals("E")) {
				 clientUnitId = sliMasterRecord.getField("VENDEE_ID").getNumber();
				 vendorWarehId = sliMasterRecord.getField("VDE_WAREH_ID").isNull() ?
												 Global.GLOBAL_ID :
												 sliMasterRecord.getField("VDE_WAREH_ID").getNumber();
			}
			else{
				// Any other source uses the VDR_WAREH_ID from intentData, or the global id when it
				// is absent.
				vendorWarehId = sliData.get("VDR_WAREH_ID")==null?Global.GLOBAL_ID:(BigDecimal)sliData.get("VDR_WAREH_ID");
			}      
			BigDecimal prodClsID=null;

			// Each intent product line becomes one sales-intent line with prices recomputed for
			// the seller and buyer.
			for (int k = 0; k < intentList.recordCount(); k++) {
 
				Record sliRecord = sliList.append();
				// A null map copies fields directly from the intent line into the new line.
				sliRecord.copyFrom(intentList.getRecord(k), null);

				// A line without PROD_CLS_ID gets its class from PRODUCT through the statement
				// prepared before the loop.
				if(sliRecord.getField("PROD_CLS_ID").isNull()){
					namedStatement.setBigDecimal("PROD_ID", sliRecord.getField("PROD_ID").getNumber());
					ResultSet rs1=namedStatement.executeQuery();
					rs1.next();
					prodClsID=rs1.getBigDecimal("PROD_CLS_ID");
					rs1.close();
				}
				else{
					prodClsID=sliRecord.getField("PROD_CLS_ID").getNumber();
				}
				// Prices are fetched only when the class differs from the previous line's, so runs
				// of one class reuse both prices. For example, classes 10, 10, 20 need two
				// lookups, and 10, 20, 10 need three.
				if (prodClsPrice==null || !prodClsID.equals(prodClsPrice.prodClsId)) {
						 VariantHolder salesPriceHolder = new VariantHolder();
						 salesPriceHolder.value = new PriceValue();
						 exists = salesPriceWaiter.get(vendorId, vendeeId, "FT", vendorPsiType,
														prodClsID, salesPriceHolder, errorMsgHolder);
						 // Without a sales price and without SALES_PRICE_ABSENTABLE, the lookup's
						 // message fails the call. Otherwise the price becomes unit price zero,
						 // discount rate one, final price zero and the default tax rate.
						 if(!exists){
							 if(!allowSalesPriceNotExists){
								 throw new Exception(errorMsgHolder.value);
							 }
							 else{
                
									((PriceValue)salesPriceHolder.value).prodClsId=prodClsID;
									((PriceValue)salesPriceHolder.value).unitPrice=BigDecimal.ZERO;
									((PriceValue)salesPriceHolder.value).discountRate=BigDecimal.ONE;
									((PriceValue)salesPriceHolder.value).finalPrice=BigDecimal.ZERO;
									((PriceValue)salesPriceHolder.value).taxRate=defaultTaxRate;
							 }
						 }
						 prodClsPrice = (PriceValue) salesPriceHolder.value;

						 //获取零售价和税率
						 VariantHolder retailPriceHolder = new VariantHolder();
						 retailPriceHolder.value = new PriceValue();
						 // The retail lookup uses the PB type; when none exists, retailPrice is
						 // null and MK_UNIT_PRICE is cleared for these lines.
						 exists = retailPriceWaiter.get(clientUnitId, vendorWarehId, "PB",
																						prodClsID, retailPriceHolder, errorMsgHolder);

						 if (exists) {
							 retailPrice = (PriceValue)retailPriceHolder.value;
						 }
						 else {
							 retailPrice = null;
						 }
					 }

				// The sales price fields overwrite the copied purchase prices on every line.
				sliRecord.getField("UNIT_PRICE").setNumber(prodClsPrice.unitPrice);
				sliRecord.getField("DISC_RATE").setNumber(prodClsPrice.discountRate);
				sliRecord.getField("FNL_PRICE").setNumber(prodClsPrice.finalPrice);
				sliRecord.getField("TAX_RATE").setNumber(prodClsPrice.taxRate);
				// 参考售价
				if (retailPrice != null) {
					// The reference price is the retail final price.
					sliRecord.getField("MK_UNIT_PRICE").setNumber(retailPrice.finalPrice);
				}
				else {
					sliRecord.getField("MK_UNIT_PRICE").setNumber(null);
				}

				// VAL is the final price times QTY. TAX treats VAL as tax-inclusive: VAL / (1 +
				// rate) × rate, computed in double and stored as that double's exact binary value.
				// For example, price 11.7, QTY 10 and rate 0.17 give VAL 117 and TAX close to 17.
				BigDecimal qty = sliRecord.getField("QTY").getNumber();
				sliRecord.getField("VAL").setNumber(
						prodClsPrice.finalPrice.multiply(qty));
				sliRecord.getField("TAX").setNumber(
						new BigDecimal(sliRecord.getField("VAL").getNumber().doubleValue() /
												 (1.0 + prodClsPrice.taxRate.doubleValue()) *
												 prodClsPrice.taxRate.doubleValue()));
				// MKV is the reference unit price times QTY.
				sliRecord.getField("MKV").setNumber(sliRecord.getField("MK_UNIT_PRICE").getNumber().multiply(qty));
			}
			namedStatement.close();

			// Box lines are copied unchanged; they carry no prices of their own.
			if (intentCount != null) {
				for (int k = 0; k < intentCount.recordCount(); k++) {
					sliCount.append().copyFrom(intentCount.getRecord(k), null);
				}
			}

			// Each filled set is turned into a delta set for SalesIntentHome.add.
			RecordSetHelper.saveToDeltaRecordSet(sliMaster, sliDeltaData[0]);
			RecordSetHelper.saveToDeltaRecordSet(sliList, sliDeltaData[1]);
			RecordSetHelper.saveToDeltaRecordSet(sliCount, sliDeltaData[2]);

			// add stores the sales intent, with resultHolder receiving its key, and confirm runs
			// on that key. Only if both succeed are the documents linked both ways: this PSI's
			// END_PSI_NUM through attach, and the sales intent through its own attach with this
			// PSI number.
			if (sliwaiter.add(null, sliDeltaData, resultHolder, null, errorMsgHolder) &&
					sliwaiter.confirm(resultHolder.value, null, errorMsgHolder)) {
				if (!purchaseIntentHome.attach(pk, sliDeltaData[0].getNewRecord(0).getField("PSI_NUM").
																		 getString(), errorMsgHolder)) {
					throw new Exception(errorMsgHolder.value);
				}
        
				if (!sliwaiter.attach(resultHolder.value, pui_psi_num , errorMsgHolder)) {
					throw new Exception(errorMsgHolder.value);
				}
				// PROGRESS CK in intentData also checks the new sales intent; any other value
				// leaves it confirmed only.
				if (sliData.get("PROGRESS").toString().equals("CK")) {
					if (!sliwaiter.check(resultHolder.value, null, errorMsgHolder)) {
						throw new Exception(errorMsgHolder.value);
					}
				}
			}
			else {
				// A failed add or confirm rethrows its message so the catch rolls back everything,
				// including the PSI touch.
				throw new Exception(errorMsgHolder.value);
			}

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorMsgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// -------------------------------------------------------------------------------------------------
	// 返回下游单据主控服务名
	public String getPeerType() throws RemoteException {
		// Names SLI as the service type of the downstream document.
		return "SLI";
	}

	// 获取下游单据键
	public Object getPeerKey(Object pk /* Object[unitId, puiNum] */)
			throws RemoteException {
		// Reads the PUI's PSI number and asks SalesIntentHome for the key it maps that inner id
		// to. Any failure, including a missing PUI, yields null instead of an error.
		try {
				 BigDecimal unitId = (BigDecimal) ((Object[])pk)[0];
				 String puiNum = (String) ((Object[])pk)[1];
				 NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				 namedStatement.prepare("SELECT PSI_NUM FROM PUI WHERE " +
																	"UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM");
				 namedStatement.setBigDecimal("UNIT_ID", unitId);
				 namedStatement.setString("PUI_NUM", puiNum);
				 ResultSet result = namedStatement.executeQuery();
				 result.next();
				 String psiNum = result.getString("PSI_NUM");
				 result.close();
				 namedStatement.close();
         
				 // 通过销售意向单服务按内部标识获取键
				 SalesIntentHome salesIntentHome =
						 WaiterFactory.getWaiter(SalesIntentHome.class);
			 return salesIntentHome.getKeyByInnerId(psiNum);
		}
		catch (Exception e) {
			return null;
		}
	}

	// 根据内部标识获取主键（返回null时表示未找到相应记录）
	public Object getKeyByInnerId(Object innerId /* String psiNum */)
			throws RemoteException {
		// Maps a PSI number back to {unit id, PUI number}. It returns null when no PUI references
		// that number or on any error; when several rows match, only the first read is used.
		try {
			String psiNum = (String) innerId;
			Object[] psiKey = null;

			NamedStatement namedStatement = new NamedStatement(TxUnit.
					getConnection());
			namedStatement.prepare("SELECT UNIT_ID, PUI_NUM FROM PUI WHERE " +
															 "PSI_NUM = :PSI_NUM");
			namedStatement.setString("PSI_NUM", psiNum);
			ResultSet result = namedStatement.executeQuery();
			if (result.next()) {
				BigDecimal unitId = result.getBigDecimal("UNIT_ID");
				String puiNum = result.getString("PUI_NUM");
				psiKey = new Object[] {unitId, puiNum};                
			}
			result.close();

			namedStatement.close();
			return psiKey;
		}
		catch (Exception e) {
			return null;
		}
	}

	// 附加到下游单据
	public boolean attach(Object pk /* Object[unitId, puiNum] */,
												Object downKey /* String psiNum */,
												VariantHolder<String> errorMsgHolder) {
		// Links this intent to a downstream document by writing downKey into its PSI's
		// END_PSI_NUM.
		try {
				 BigDecimal unitId = (BigDecimal) ((Object[])pk)[0];
				 String puiNum = (String) ((Object[])pk)[1];

				 String psiNum = (String)downKey;
        
				 NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				namedStatement.prepare("SELECT A.PSI_NUM FROM PUI A INNER JOIN PSI B " +
															 " ON (A.PSI_NUM = B.PSI_NUM ) " +
															 " WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM");
				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setString("PUI_NUM", puiNum);
				ResultSet rs = namedStatement.executeQuery();
				rs.next();
				String pui_psi_num = rs.getString("PSI_NUM");
				rs.close();
 
				// The update has no guard, so an existing END_PSI_NUM is overwritten.
				namedStatement.prepare("UPDATE PSI SET END_PSI_NUM = :END_PSI_NUM WHERE " +
																"PSI_NUM = :PSI_NUM" );
				namedStatement.setString("END_PSI_NUM", psiNum);
				namedStatement.setString("PSI_NUM", pui_psi_num);
				namedStatement.executeUpdate();

				namedStatement.close();

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorMsgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// 从下游单据分离
	public boolean detach(Object pk /* Object[unitId, puiNum] */,
												VariantHolder<String> errorMsgHolder) {
		// Clears END_PSI_NUM on this intent's PSI, which makes generateSli's END_PSI_NUM IS NULL
		// condition match again.
		try {
				 BigDecimal unitId = (BigDecimal) ((Object[])pk)[0];
				 String puiNum = (String) ((Object[])pk)[1];

				 NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				namedStatement.prepare("SELECT A.PSI_NUM FROM PUI A INNER JOIN PSI B " +
															 " ON (A.PSI_NUM = B.PSI_NUM) " +
															 " WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM");
				namedStatement.setBigDecimal("UNIT_ID",unitId);
				namedStatement.setString("PUI_NUM", puiNum);
				ResultSet rs = namedStatement.executeQuery();
				rs.next();
				String pui_psi_num = rs.getString("PSI_NUM");
				rs.close();

				namedStatement.prepare("UPDATE PSI SET END_PSI_NUM = NULL WHERE " +
															 "PSI_NUM = :PSI_NUM");
				namedStatement.setString("PSI_NUM", pui_psi_num);
				namedStatement.executeUpdate();

				namedStatement.close();
        
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorMsgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// 其它通知 ------------------------------------------------
	// 供货方审核成功通知
	// 若采购意向单设为自动审核，则自动审核；否则广播通知

	public boolean venderChecked(Object innerId /* String psiNum */,
															 VariantHolder<String> errorMsgHolder) {
		// Handles the notice that the vendor checked. Nothing happens unless the PSI is at RK.
		// With PUI_AUTO_CHK set, the intent is checked through the home interface, which moves RK
		// to CK. Otherwise PURCHASE_INTENT_VENDER_CHECKED is broadcast from the unit to the
		// vendor.
		try {
			String psiNum = (String) innerId;
			boolean autoCheck = false;
			String progress = null;
			BigDecimal unitId = null;
			String puiNum = null;
			BigDecimal venderId = null;

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("SELECT B.UNIT_ID, B.PUI_NUM, A.VENDER_ID, A.PUI_AUTO_CHK, A.PROGRESS " +
					"FROM (PSI A INNER JOIN PUI B ON (A.PSI_NUM = B.PSI_NUM)) WHERE " +
					"A.PSI_NUM = :PSI_NUM");
			namedStatement.setString("PSI_NUM", psiNum);
			ResultSet result = namedStatement.executeQuery();
			result.next();
			autoCheck = BoolStr.getBoolean(result.getString("PUI_AUTO_CHK"));
			progress = result.getString("PROGRESS");
			unitId = result.getBigDecimal("UNIT_ID");
			puiNum = result.getString("PUI_NUM");
			venderId = result.getBigDecimal("VENDER_ID");
			result.close();
    
			Object[] pk = new Object[] {unitId, puiNum};
      
			// Any progress other than RK returns true without action.
			if (progress.equals("RK")) {
				if (autoCheck) {
					PurchaseIntentHome purchaseIntentHome = WaiterFactory.getWaiter(PurchaseIntentHome.class);
					if(!purchaseIntentHome.check(pk, null, errorMsgHolder)) throw new Exception(errorMsgHolder.value);
				}
				else{
							SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
							sysMessageHome.broadcast("PURCHASE_INTENT_VENDER_CHECKED", unitId, venderId, 
												new Object[] {puiNum}, "UNIT_ID=" + unitId + ";" + "PUI_NUM=" + puiNum); 
				}
			} 

			namedStatement.close();
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorMsgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// 供货方取消审核通知
	public boolean venderUnchecked(Object innerId /* String psiNum */,
																 VariantHolder<String> errorMsgHolder) {
		// Handles the notice that the vendor unchecked. Only when PUI_AUTO_CHK is set and the PSI
		// is at EK does it call uncheck, which moves EK back to CN; in every other case it returns
		// true unchanged.
		try {
			String psiNum = (String) innerId;
			String puiNum = null;
			String progress = null;
			BigDecimal unitId = null; 
			boolean autoCheck = false;

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("SELECT B.UNIT_ID, B.PUI_NUM, A.PUI_AUTO_CHK, A.PROGRESS " +
														 "FROM (PSI A INNER JOIN PUI B ON (A.PSI_NUM = B.PSI_NUM))" +
														 "WHERE A.PSI_NUM = :PSI_NUM");
			namedStatement.setString("PSI_NUM", psiNum);
			ResultSet result = namedStatement.executeQuery();
			result.next();
			autoCheck = BoolStr.getBoolean(result.getString("PUI_AUTO_CHK"));
			progress = result.getString("PROGRESS");
			unitId = result.getBigDecimal("UNIT_ID");
			puiNum = result.getString("PUI_NUM"); 
			result.close();
      
			Object[] pk = new Object[] {unitId, puiNum};       

			// Both conditions must hold, so an intent checked by hand is left as it is.
			if (autoCheck && progress.equals("EK")) {
				PurchaseIntentHome purchaseIntentHome = WaiterFactory.getWaiter(PurchaseIntentHome.class);
				if (!purchaseIntentHome.uncheck(pk, null, errorMsgHolder)) {
					throw new Exception(errorMsgHolder.value);
				}
			}
      
			namedStatement.close();
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorMsgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// 供货方关闭通知
	public boolean venderClosed(Object innerId /* String psiNum */, VariantHolder<String> errorMsgHolder) {    
		// The vendor close notice is accepted without any change here.
		return true;
	}

	// 供货方重开通知
	public boolean venderReused(Object innerId /* String psiNum */, 
																		 VariantHolder<String> errorMsgHolder) {
		// The vendor reuse notice is accepted without any change.
		return true;
	}

	// 供货方废弃通知
	public boolean venderAbolished(Object innerId /* String psiNum */,
																 VariantHolder<String> errorMsgHolder) {
		// The vendor abolish notice is accepted without any change.
		return true;
	}

	// 查询待办事宜
	public boolean enquireTodo(Object pk /* Object[userId, unitId] */,
														 String todoType,
														 BigDecimal[] venderIds,
														 VariantHolder<Integer> itemCountHolder,
														 VariantHolder<String> filterHolder,
														 VariantHolder<String> errorMsgHolder) {
		// Counts the intents of unit pk[1] for a to-do type and returns the filter as marshalled
		// text. Types ending in TO_CONFIRM match progress PG, and types ending in TO_CHECK match
		// CN or RK. Any other type applies the ISN operator to PROGRESS. All require CANCELLED F
		// and SUSPENDED F, plus VENDER_ID equal to one of venderIds when any are given.
		try {
			BigDecimal unitId = (BigDecimal) ((Object[])pk)[1];

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			ConditionTree conTree = new ConditionTree();
			// 条件树根节点为空节点(AND操作)，不需要再设条件，只需添加节点即可
			conTree.setRoot(new ConditionJointNode("AND"));
			// 生成相应todo标志类型的语句
			if (todoType.endsWith("TO_CONFIRM")) {
				// For a confirm to-do, only documents still at PG count.
				ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				leaf.setString("PG");
				conTree.addChildLast(conTree.getRoot(), leaf);        
			}
			else if (todoType.endsWith("TO_CHECK")) {
				// 待审核：进度为 CN 或 RK
				ConditionJointNode leaf = new ConditionJointNode("OR");
				// For a check to-do, an OR node under the AND root holds the two progress leaves.
				conTree.addChildLast(conTree.getRoot(), leaf);
				ConditionLeafNode leafSubSub = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				leafSubSub.setString("CN");
				conTree.addChildLast(leaf, leafSubSub);
				leafSubSub = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				leafSubSub.setString("RK");
				conTree.addChildLast(leaf, leafSubSub);
			}
			else {
				// Any other to-do type adds a single PROGRESS leaf with the ISN operator and no
				// value.
				ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
				conTree.addChildLast(conTree.getRoot(), leaf);
			}
			// The cancelled and suspended leaves apply to every to-do type.
			ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			leaf.setString("F");
			conTree.addChildLast(conTree.getRoot(), leaf);
			leaf = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			leaf.setString("F");
			conTree.addChildLast(conTree.getRoot(), leaf);
			// For example, venderIds {4, 9} add an OR node holding VENDER_ID = 4 and VENDER_ID = 9
			// under the AND root; a null or empty array adds no vendor filter.
			if (venderIds != null && venderIds.length > 0) {
				// 参数组建时的'或'操作
				ConditionJointNode leafSub = new ConditionJointNode("OR");
				conTree.addChildLast(conTree.getRoot(), leafSub);

				// 子结点全为叶节点
				for (int k = 0; k < venderIds.length; k++) {
					leaf = new ConditionLeafNode("VENDER_ID", RecordFieldFormat.NUMBER, "=");
					leaf.setNumber(venderIds[k]);
					conTree.addChildLast(leafSub, leaf);
				}
			}

			HashMap param = new HashMap();
			// The condition tree goes to composeSql under the key filter, and the unit clause is
			// combined with it.
			param.put("filter", conTree);
			ProvideHelper.composeSql(namedStatement,
					"SELECT COUNT(*) AS CNT FROM PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)",
					"A.UNIT_ID = :UNIT_ID", "", "", "", param, null);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			ResultSet rs = namedStatement.executeQuery();
			// COUNT(*) returns one row, and its CNT becomes the item count; no row sets the count
			// to 0.
			if (rs.next()) {
				itemCountHolder.value = rs.getInt("CNT");
			}
			else {
				itemCountHolder.value = 0;
			}

			namedStatement.close();

			// The marshalled filter is returned so that the caller can reuse the same conditions
			// when opening the list.
			filterHolder.value = new String(conTree.marshal());

			return true;
		}
		catch (Exception ex) {
			// A failure returns false without writing a message into errorMsgHolder.
			return false;
		}
	}
}
