package com.jalratro.crosslink.sales.intent.waiter;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SalesIntentWaiter implements SalesIntentHome {
	
	@Override
	public boolean resume(Object args, VariantHolder<Object> output,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal  ownerId = (BigDecimal)((Object[]) args)[0];
			String      sliNum  = (String)((Object[]) args)[1];
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// resume suspended SLI
			
			stmt.prepare("UPDATE SLI"
					+ " SET   SUSPENDED = :NEW_SUSPENDED"
					+ " WHERE UNIT_ID   = :UNIT_ID"
					+ "   AND SLI_NUM   = :SLI_NUM"
					+ "   AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID",     ownerId);
			stmt.setString("SLI_NUM",     sliNum);
			stmt.setString("SUSPENDED",   "T");
			stmt.setString("NEW_SUSPENDED", "F");
			
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			
			// get PSI_NUM
			stmt.prepare("SELECT   A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID"
					+" FROM       (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
					+"WHERE       A.UNIT_ID   = :UNIT_ID"
					+" AND         A.SLI_NUM   = :SLI_NUM");
			stmt.setBigDecimal("UNIT_ID",     ownerId);
			stmt.setString("SLI_NUM",     sliNum);
			
			ResultSet rs = stmt.executeQuery();
			
			rs.next();
			String      psiNum  = rs.getString("PSI_NUM");
			BigDecimal  vendeeId= rs.getBigDecimal("VENDEE_ID");
			BigDecimal  delivWarehId= rs.getBigDecimal("DELIV_WAREH_ID");
			
			rs.close();
			
			/* 获取单据查看权限字段 */
			String privilegeField=((SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class)).getValue("SALES_DATA_PRIVILEGE_FIELD");
			/* 验证 单据操作单位的权限 */
			SysUserPaHome sysUserPaHome=(SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if(privilegeField.equals("VENDEE")){
				if(!sysUserPaHome.validate(null, "SALES_INTENT_RESUME", vendeeId, errMsg)){
					throw new Exception((String)errMsg.value);
				}
			}
			else if(privilegeField.equals("WAREHOUSE")){
				if(!sysUserPaHome.validate(null, "SALES_INTENT_RESUME", delivWarehId, errMsg)){
					throw new Exception((String)errMsg.value);
				}
			}
			else if(privilegeField.equals("VENDEE AND WAREHOUSE")){
				boolean result= sysUserPaHome.validate(null, "SALES_INTENT_RESUME", vendeeId, errMsg)
						&& sysUserPaHome.validate(null, "SALES_INTENT_RESUME", delivWarehId, errMsg);
				if(!result){
					throw new Exception((String)errMsg.value);
				}
			}
			else{
				boolean result=sysUserPaHome.validate(null, "SALES_INTENT_RESUME", vendeeId, errMsg)
						|| sysUserPaHome.validate(null, "SALES_INTENT_RESUME", delivWarehId, errMsg);
				if(!result){
					throw new Exception((String)errMsg.value);
				}
			}
			
			// check PSI is not cancelled
			stmt.prepare("UPDATE PSI"
					+ " SET   PROGRESS = PROGRESS"
					+ " WHERE PSI_NUM  = :PSI_NUM"
					+ " AND   CANCELLED = :CANCELLED");
			stmt.setString("PSI_NUM",  psiNum);
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			
			/* Audit event */
			Object[] eventArgs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE")
					, sliNum
			};
			
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "SALES_INTENT_RESUME", eventArgs);
			
			stmt.close();
			
			return	output == null ?
					true : ((SalesIntentHome) WaiterFactory.getWaiter
							(SalesIntentHome.class)).get(args, output, errMsg);
			
		} catch (Exception e) {
			
			ExceptionFormat.format(e, errMsg);
			
			TxUnit.setRollback();
			
			return false;
			
		}
	}

	@Override
	public boolean close(Object args, VariantHolder<String> output) {
		
		try {
			
			
			BigDecimal  unitId = (BigDecimal)((Object[]) args)[0];
			String      sliNum  = (String)((Object[]) args)[1];
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// check SLI is not suspended
			
			stmt.prepare("UPDATE SLI"
					+ " SET   SUSPENDED = SUSPENDED"
					+ " WHERE UNIT_ID   = :UNIT_ID"
					+ "   AND SLI_NUM   = :SLI_NUM"
					+ "   AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID",     unitId);
			stmt.setString("SLI_NUM",     sliNum);
			stmt.setString("SUSPENDED",   "F");
			
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			// get PSI_NUM
			
			stmt.prepare("SELECT   A.PSI_NUM, B.VENDEE_ID, B.PUI_GEN"
					+" FROM       (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
					+"WHERE       A.UNIT_ID   = :UNIT_ID"
					+" AND         A.SLI_NUM   = :SLI_NUM");
			stmt.setBigDecimal("UNIT_ID",     unitId);
			stmt.setString("SLI_NUM",     sliNum);
			
			ResultSet rs = stmt.executeQuery();
			
			rs.next();
			
			String      psiNum  = rs.getString("PSI_NUM");
			BigDecimal  ownerId = rs.getBigDecimal("VENDEE_ID");
			boolean     puiGen  = BoolStr.getBoolean(rs.getString("PUI_GEN"));
			
			rs.close();
			
			// update PSI PROGRESS
			
			stmt.prepare("UPDATE PSI"
					+ " SET   PROGRESS = :NEW_PROGRESS"
					+ " WHERE PSI_NUM  = :PSI_NUM"
					+ " AND   PROGRESS = :PROGRESS"
					+ " AND   CANCELLED = :CANCELLED");
			stmt.setString("PSI_NUM",  psiNum);
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS",  "CL");
			stmt.setString("PROGRESS", "CK");
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			// vender closed
			if (puiGen) {
				
				if (!((PurchaseIntentHome) WaiterFactory.getWaiter
						(PurchaseIntentHome.class)).venderClosed(psiNum, output)) {
					
					throw new Exception((String) output.value);
					
				}
				
			}
			
			/* Broadcast SALES_INTENT_CLOSED message */
			
			((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class))
			.broadcast("SALES_INTENT_CLOSED", unitId, ownerId,
					new Object[] { sliNum }, "UNIT_ID=" + unitId + ";SLI_NUM=" + sliNum);
			
			
			stmt.close();
			
			return true;
			
			
		} catch (Exception e) {
			
			ExceptionFormat.format(e, output);
			
			TxUnit.setRollback();
			
			return false;
			
		}
	}

	@Override
	public boolean reuse(Object args, VariantHolder<String> output) {
		try {
			
			
			BigDecimal  unitId = (BigDecimal)((Object[]) args)[0];
			String      sliNum  = (String)((Object[]) args)[1];
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// check SLI is not suspended
			
			stmt.prepare("UPDATE SLI"
					+ " SET   SUSPENDED = SUSPENDED"
					+ " WHERE UNIT_ID   = :UNIT_ID"
					+ "   AND SLI_NUM   = :SLI_NUM"
					+ "   AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID",     unitId);
			stmt.setString("SLI_NUM",     sliNum);
			stmt.setString("SUSPENDED",   "F");
			
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			// get PSI_NUM
			
			stmt.prepare("SELECT   B.PSI_NUM, B.PUI_GEN"
					+ " FROM       SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM) "
					+ " WHERE       A.UNIT_ID   = :UNIT_ID"
					+ " AND         A.SLI_NUM   = :SLI_NUM");
			stmt.setBigDecimal("UNIT_ID",     unitId);
			stmt.setString("SLI_NUM",     sliNum);
			
			ResultSet rs = stmt.executeQuery();
			
			rs.next();
			
			String      psiNum  = rs.getString("PSI_NUM");
			boolean     puiGen  = BoolStr.getBoolean(rs.getString("PUI_GEN"));
			
			rs.close();
			
			// update PSI PROGRESS
			
			stmt.prepare("UPDATE PSI"
					+ " SET   PROGRESS = :NEW_PROGRESS"
					+ " WHERE PSI_NUM  = :PSI_NUM"
					+ " AND   CANCELLED = :CANCELLED"
					+ " AND PROGRESS = :PROGRESS");
			stmt.setString("PSI_NUM",  psiNum);
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CK");
			stmt.setString("PROGRESS", "CL");
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			// vender reused
			if (puiGen) {
				
				if (!((PurchaseIntentHome) WaiterFactory.getWaiter
						(PurchaseIntentHome.class)).venderReused(psiNum, output)) {
					
					throw new Exception((String) output.value);
					
				}
				
			}
			
			stmt.close();
			
			return true;
			
			
		} catch (Exception e) {
			
			ExceptionFormat.format(e, output);
			
			TxUnit.setRollback();
			
			return false;
			
		}
	}

	@Override
	public boolean abolish(Object args, VariantHolder<Object> output, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			
			
			BigDecimal  ownerId = (BigDecimal)((Object[]) args)[0];
			String      sliNum  = (String)((Object[]) args)[1];
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// check SLI is not suspended
			
			stmt.prepare("UPDATE SLI"
					+ " SET   SUSPENDED = SUSPENDED"
					+ " WHERE UNIT_ID   = :UNIT_ID"
					+ "   AND SLI_NUM   = :SLI_NUM"
					+ "   AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID",     ownerId);
			stmt.setString("SLI_NUM",     sliNum);
			stmt.setString("SUSPENDED",   "F");
			
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			
			// get PSI_NUM
			
			stmt.prepare("SELECT   A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUI_GEN"
					+" FROM       (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
					+"WHERE       A.UNIT_ID   = :UNIT_ID"
					+" AND         A.SLI_NUM   = :SLI_NUM");
			stmt.setBigDecimal("UNIT_ID",     ownerId);
			stmt.setString("SLI_NUM",     sliNum);
			
			ResultSet rs = stmt.executeQuery();
			
			rs.next();
			
			String      psiNum  = rs.getString("PSI_NUM");
			BigDecimal  vendeeId= rs.getBigDecimal("VENDEE_ID");
			BigDecimal  delivWarehId= rs.getBigDecimal("DELIV_WAREH_ID");
			boolean     puiGen  = BoolStr.getBoolean(rs.getString("PUI_GEN"));
			
			rs.close();
			
			/* 获取单据查看权限字段 */
			String privilegeField=((SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class)).getValue("SALES_DATA_PRIVILEGE_FIELD");
			/* 验证 单据操作单位的权限 */
			SysUserPaHome sysUserPaHome=(SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if(privilegeField.equals("VENDEE")){
				if(!sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", vendeeId, errMsg)){
					throw new Exception((String)errMsg.value);
				}
			}
			else if(privilegeField.equals("WAREHOUSE")){
				if(!sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", delivWarehId, errMsg)){
					throw new Exception((String)errMsg.value);
				}
			}
			else if(privilegeField.equals("VENDEE AND WAREHOUSE")){
				boolean result=sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", vendeeId, errMsg)
						&& sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", delivWarehId, errMsg);
				if(!result){
					throw new Exception((String)errMsg.value);
				}
			}
			else{
				boolean result=sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", vendeeId, errMsg)
						|| sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", delivWarehId, errMsg);
				if(!result){
					throw new Exception((String)errMsg.value);
				}
			}
			
			
			// update PSI CANCELLED
			
			stmt.prepare("UPDATE PSI"
					+ " SET   CANCELLED = :NEW_CANCELLED"
					+ ", EFFECTIVE = :NEW_EFFECTIVE "
					+ " WHERE PSI_NUM  = :PSI_NUM"
					+ " AND   PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)"
					+ " AND   CANCELLED = :CANCELLED");
			stmt.setString("PSI_NUM",  psiNum);
			stmt.setString("PROG_1",  "PG");
			stmt.setString("PROG_2",  "CN");
			stmt.setString("PROG_3",  "CK");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");
			stmt.setString("NEW_EFFECTIVE", "F");
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			// vender abolished
			boolean lockerPasskey = sysUserPaHome.hasPasskey();
			
			try {
				
				sysUserPaHome.grantPasskey();
				
				if (puiGen) {
					
					if (!((PurchaseIntentHome) WaiterFactory.getWaiter
							(PurchaseIntentHome.class)).venderAbolished(psiNum, errMsg)) {
						
						throw new Exception((String) errMsg.value);
						
					}
					
				}
				
			} finally {
				
				if (!lockerPasskey) {
					
					sysUserPaHome.revokePasskey();
					
				}
				
			}
			
			/* Audit event */
			Object[] eventArgs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE")
					, sliNum
			};
			
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "SALES_INTENT_ABOLISH", eventArgs);
			
			
			WedgeManager.run(SalesIntentWaiter.class.getName()
					+ ".abolish", args);
			
			
			
			stmt.close();
			
			return	output == null ?
					true : ((SalesIntentHome) WaiterFactory.getWaiter
							(SalesIntentHome.class)).get(args, output, errMsg);
			
		} catch (Exception e) {
			
			ExceptionFormat.format(e, errMsg);
			
			TxUnit.setRollback();
			
			return false;
			
		}
	}

	@Override
	public boolean listCandidate(Object queryParam, VariantHolder<Object> returnValue,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			
			RecordSet returnSet = (RecordSet)returnValue.value;
			
			HashMap map = new HashMap();
			
			map.put("PSI_NUM", "A.PSI_NUM");
			
			map.put("DOC_DATE", "A.DOC_DATE");
			
			map.put("VENDEE_ID", "A.VENDEE_ID");
			
			map.put("VENDEE_NUM", "B1.UNIT_NUM");
			
			map.put("VENDEE_NAME", "B.UNIT_NAME");
			
			map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			
			map.put("RCV_WAREH_NUM", "C.UNIT_NUM ");
			
			map.put("RCV_WAREH_NAME", "D.UNIT_NAME");
			
			map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			
			map.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
			
			map.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
			
			map.put("TTL_QTY", "A.TTL_QTY");
			
			map.put("TTL_BOX", "A.TTL_BOX");
			
			map.put("TTL_VAL", "A.TTL_VAL");
			
			map.put("TTL_TAX", "A.TTL_TAX");
			
			map.put("TTL_MKV", "A.TTL_MKV");
			
			map.put("REMARKS", "A.REMARKS");
			
			String groupBySql = " SELECT A.PSI_NUM, A.DOC_DATE, A.VENDEE_ID, B.UNIT_CODE AS VENDEE_CODE, B.UNIT_NAME AS VENDEE_NAME, " +
					"A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, " +
					"A.DELIV_WAREH_ID, E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_BOX, " +
					"A.TTL_VAL, A.TTL_TAX, A.TTL_MKV, A.REMARKS FROM ((((((PSI A " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (A.VENDER_ID = B1.OWNER_ID AND A.VENDEE_ID = B1.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.VENDEE_ID = C.OWNER_ID AND A.RCV_WAREH_ID = C.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.VENDER_ID = E.OWNER_ID AND A.DELIV_WAREH_ID = E.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID))";
			
					
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// add visit privilege check
			
			/* 获取单据查看权限字段 */
			String privilegeField=((SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class)).getValue("SALES_DATA_PRIVILEGE_FIELD");
			
			VariantHolder isAdmin = new VariantHolder();
			
			VariantHolder privilegeOwnerIds = new VariantHolder();
			
			SysUserPaHome userPA = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			
			/* Init WHERE Clause */
			StringBuffer whereClause = new StringBuffer();
			
			if (!userPA.examine(null, "SALES_INTENT_VIEW", isAdmin, privilegeOwnerIds, errMsg)) {
				throw new Exception((String)errMsg.value);
			}
			if (!((Boolean)isAdmin.value).booleanValue()) {
				BigDecimal[] idCollection = (BigDecimal[])privilegeOwnerIds.value;
				/* Add to where clause */
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				
				StringBuffer ids= new StringBuffer();
				for(int i=0;i<idCollection.length;i++){
					if(i>0){
						ids.append(",");
					}
					ids.append(idCollection[i]);
				}
				whereClause.append("(");
				if(privilegeField.equals("VENDEE")){
					whereClause.append("A.VENDEE_ID IN (");
					whereClause.append(ids+")");
				}
				else if(privilegeField.equals("WAREHOUSE")){
					whereClause.append("A.DELIV_WAREH_ID IN (");
					whereClause.append(ids+")");
				}
				else if(privilegeField.equals("VENDEE AND WAREHOUSE")){
					whereClause.append("A.VENDEE_ID IN (");
					whereClause.append(ids+") ");
					whereClause.append("AND A.DELIV_WAREH_ID IN (");
					whereClause.append(ids+")");
				}
				else{
					whereClause.append("A.VENDEE_ID IN (");
					whereClause.append(ids+") ");
					whereClause.append("OR A.DELIV_WAREH_ID IN (");
					whereClause.append(ids+")");
				}
				whereClause.append(")");
				whereClause.append(" AND");
			}
			
			
			ProvideHelper.composeSql(stmt, groupBySql,
			              whereClause.toString() + " A.VENDER_ID = :VENDER_ID AND A.VDR_INVD = :VDR_INVD AND " +
					      "A.SLI_GEN = :SLI_GEN AND A.PROGRESS = :PROGRESS AND " +
					      "A.CANCELLED = :CANCELLED"
					      , "", "", "PSI_NUM", (Object)queryParam, (HashMap)map);
			
			
			stmt.setBigDecimal("VENDER_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			stmt.setString("VDR_INVD",  "T");
			stmt.setString("SLI_GEN",  "F");
			stmt.setString("PROGRESS",  "CN");
			stmt.setString("CANCELLED", "F");


			ResultSet resultSet = stmt.executeQuery();
			
			RecordSetHelper.loadFromResultSet(resultSet, returnSet);
			
			stmt.close();
			
			return true;
			
		} catch (Exception e) {
			
			ExceptionFormat.format(e, errMsg);
			
			return false;
			
		}
	}

}
