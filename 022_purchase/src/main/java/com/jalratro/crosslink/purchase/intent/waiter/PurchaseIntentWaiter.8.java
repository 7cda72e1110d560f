package com.jalratro.crosslink.purchase.intent.waiter;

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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class PurchaseIntentWaiter implements PurchaseIntentHome {

	private static final ResourceBundle bundle;

	static {
		bundle = ResourceBundle.getBundle(PurchaseIntentWaiter.class.getPackage().getName() + ".Res");
	}

	public boolean close(Object argsIn, VariantHolder<String> errorHolder) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) argsIn)[0];// Vendee Id.
			String puiNum = (String) ((Object[]) argsIn)[1];

			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

			nstmt.prepare("UPDATE PUI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM AND SUSPENDED = :SUSPENDED");
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("PUI_NUM", puiNum);
			nstmt.setString("SUSPENDED", "F");
			
			if (nstmt.executeUpdate() == 0) {					
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), DataModel
							.getDefault().getCaption("PUI"), puiNum));
			}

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
                SalesIntentHome salesIntentHome = (SalesIntentHome) WaiterFactory.getWaiter(SalesIntentHome.class);
                
                if (!salesIntentHome.vendeeClosed(psiNum,errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

			// 广播消息		
			SysMessageHome messageHome = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);

			messageHome.broadcast("PURCHASE_INTENT_CLOSED", unitId,venderId, new Object[]{puiNum}, "UNIT_ID=" + unitId + ";PUI_NUM="
					+ puiNum);
			
			nstmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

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

			if (nstmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"), DataModel
						.getDefault().getCaption("PUI"), puiNum));
			}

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
                SalesIntentHome salesIntentHome = (SalesIntentHome) WaiterFactory.getWaiter(SalesIntentHome.class);
                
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

	public boolean abolish(Object argsIn, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) argsIn)[0];// Vendee Id.
			String puiNum = (String) ((Object[]) argsIn)[1];


			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

			nstmt.prepare("UPDATE PUI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM AND SUSPENDED = :SUSPENDED");

			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("PUI_NUM", puiNum);
			nstmt.setString("SUSPENDED", "F");

			if (nstmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("PUI"), puiNum));
			}		

			nstmt.prepare("SELECT A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID, B.SLI_GEN "
						+ "FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" 
						+ "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM");

			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("PUI_NUM", puiNum);

			ResultSet rs = nstmt.executeQuery();
			rs.next();

			String psiNum = rs.getString("PSI_NUM");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
			boolean sliGen = BoolStr.getBoolean(rs.getString("SLI_GEN"));
			
			rs.close();
			
		      //进行权限验证
			String value=((SysParameterHome)(WaiterFactory.getWaiter(SysParameterHome.class))).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			SysUserPaHome userHome=(SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			
            if(value.equals("VENDER")){
            	if(!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", venderId,errorHolder))
            		throw new Exception(errorHolder.value);
            }  
            else if(value.equals("WAREHOUSE")){
            	if(!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", warehId,errorHolder))
            		throw new Exception(errorHolder.value);
            }
            else if(value.equals("VENDER AND WAREHOUSE")){
            	if(!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", venderId,errorHolder)||
            			!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", warehId,errorHolder))
            		throw new Exception(errorHolder.value);
            }
            else  {
            	if(!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", venderId,errorHolder)&&
            			!userHome.validate(null, "PURCHASE_INTENT_ABOLISH", warehId,errorHolder))
            		throw new Exception(errorHolder.value);
            }
//			 置购货凭证的已作废/生效标志 
			nstmt.prepare("UPDATE PSI SET "
						+ "CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE "
						+ "PSI_NUM = :PSI_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND CANCELLED = :CANCELLED");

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
			
			// 调用SalesIntentHome.vendeeReused()
			boolean initialPasskeyAcqStat = userHome.hasPasskey();

			try {
				userHome.grantPasskey();
			    if (sliGen) {
	                SalesIntentHome salesIntentHome = (SalesIntentHome) WaiterFactory.getWaiter(SalesIntentHome.class);
	
	                if (!salesIntentHome.vendeeReused(psiNum,errorHolder)) {
	                    throw new Exception(errorHolder.value);
	                }
	            }				
			} finally {
				if (!initialPasskeyAcqStat) {
					userHome.revokePasskey();
				}
			}

			// 调用SysAuditHome.audit()
			Object[] argsObj = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), puiNum };

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "PURCHASE_INTENT_ABOLISH", argsObj);

			 // 调用WedgeManager.run()
			WedgeManager.run(PurchaseIntentWaiter.class.getName() + ".abolish", argsIn);

			nstmt.close();

			return resultHolder == null ? true
					: ((PurchaseIntentHome) WaiterFactory.getWaiter(PurchaseIntentHome.class)).get(argsIn, resultHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public boolean listCandidate(Object argsIn, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) resultHolder.value;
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
			
			String value=((SysParameterHome)(WaiterFactory.getWaiter(SysParameterHome.class))).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			
			StringBuffer strBuf = new StringBuffer();
			VariantHolder pvHolder=new VariantHolder();
			VariantHolder plHolder=new VariantHolder();
	        if(!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).examine(null,"PURCHASE_INTENT_VIEW",pvHolder,plHolder,errorHolder)) 
	        	throw new Exception((String)errorHolder.value);
	         // 未拥有“超级用户权限”
	        if(!(Boolean)pvHolder.value){
	        	BigDecimal[] warehIds=(BigDecimal[])plHolder.value;

	        	if(strBuf.length()>0)
					strBuf.append(" AND ");
				
				StringBuffer idStrBuf=new StringBuffer();
	            for(int i=0;i<warehIds.length;i++){
	            	if(i>0)
	            		idStrBuf.append(",");
	            	idStrBuf.append(warehIds[i]);
	            }
	            strBuf.append("(");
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

			ProvideHelper.composeSql(nstmt, sql, 
					strBuf.toString()
					+ "A.VENDEE_ID = :VENDEE_ID AND A.VDE_INVD = :VDE_INVD AND "
					+ "A.PUI_GEN = :PUI_GEN AND A.PROGRESS = :PROGRESS AND "
					+ "A.CANCELLED = :CANCELLED", "", "", "PSI_NUM", argsIn, properties);
			
			nstmt.setBigDecimal("VENDEE_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			nstmt.setString("VDE_INVD", "T");
			nstmt.setString("PUI_GEN", "F");
			nstmt.setString("PROGRESS", "CN");
			nstmt.setString("CANCELLED", "F");

			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), rs);
			nstmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	public boolean confirmCandidate(Object argsIn, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			String puiNum = (String) argsIn;
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			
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
			
			if (venderId == null || puiType == null) {
				throw new IllogicException(MessageFormat.format(bundle.getString("MSG_PUI_GENERATING_FAILED"), puiNum));
			}
			//进行权限验证
			SysParameterHome parmHome=((SysParameterHome)(WaiterFactory.getWaiter(SysParameterHome.class)));
			String value=parmHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			SysUserPaHome userHome=(SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			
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
			
			SysRefNumberHome refnumber = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);			
			
			//生成新的“采购意向文档编号”
	        String newDocNum="";
	        if(BoolStr.getBoolean(parmHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
	        	newDocNum=puiNum;
	        }else{
				newDocNum = (String)refnumber.fetch("PUI_NUM", vendeeId, 1);
	        }
			
			resultHolder.value = new Object[] { vendeeId, newDocNum };
			
			nstmt.prepare("INSERT INTO PUI "
					+ "(UNIT_ID, PUI_NUM, PSI_NUM, PUI_TYPE, SUSPENDED) VALUES "
					+ "(:UNIT_ID, :PUI_NUM, :PSI_NUM, :PUI_TYPE, :SUSPENDED)");
			
			nstmt.setBigDecimal("UNIT_ID", vendeeId);
			nstmt.setString("PUI_NUM", newDocNum);
			nstmt.setString("PSI_NUM", puiNum);
			nstmt.setString("PUI_TYPE", puiType);
			nstmt.setString("SUSPENDED", "F");
			
			nstmt.executeUpdate();
			nstmt.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}
}
