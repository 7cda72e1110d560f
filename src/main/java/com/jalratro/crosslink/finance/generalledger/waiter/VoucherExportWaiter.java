package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.VoucherExportHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class VoucherExportWaiter implements VoucherExportHome {
	// The SQL statement to return voucher list.
	private static final String voucherListSql =
		"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.VCH_NUM, A.DOC_DATE, " +
		"A.FSCL_DATE, A.VCH_KIND, A.DTL_CNT, A.TTL_DB_VAL, A.TTL_CR_VAL, " +
		"A.ATTACHMENTS, A.OPR_ID, D.PRSNL_NUM AS OPR_NUM, " +
		"E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, " +
		"G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, H.PRSNL_NUM AS ACCK_NUM, " +
		"I.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, " +
		"A.SUSPENDED, A.CANCELLED, A.REMARKS " +
		"FROM (((((((VCH A INNER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER D ON " +
		"(A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER F ON " +
		"(A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER H ON " +
		"(A.ACCK_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL I ON (A.ACCK_ID = I.PRSNL_ID)) " +
		"WHERE NOT EXISTS (" +
		"SELECT 1 FROM (SELECT R.* FROM VCH_EXP_LST R WHERE EXISTS (" +
		"SELECT 1 FROM VCH_EXP S WHERE R.UNIT_ID=S.UNIT_ID AND R.VCH_EXP_ID=S.VCH_EXP_ID AND S.CANCELLED='F'" +
		")) U WHERE A.UNIT_ID= U.UNIT_ID AND A.VCH_NUM= U.VCH_NUM" +
		") ";
	// The SQL statement to return voucher detail line list.
	private static final String voucherLineSql =
		"SELECT A.DOC_DATE, A.UNIT_ID, A.VCH_NUM, B.LINE_NUM, B.AC_ID, C.AC_NUM, C.AC_NAME, " +
		"B.DB_VAL, B.CR_VAL, B.REMARKS " +
		"FROM ((VCH A INNER JOIN VCH_DTL B ON " +
		" (A.UNIT_ID = B.UNIT_ID AND A.VCH_NUM = B.VCH_NUM)) " +
		"INNER JOIN ACCOUNT C ON(B.AC_ID=C.AC_ID)) " +
		"WHERE NOT EXISTS (" +
		"SELECT 1 FROM (SELECT R.* FROM VCH_EXP_LST R WHERE EXISTS (" +
		"SELECT 1 FROM VCH_EXP S WHERE R.UNIT_ID=S.UNIT_ID AND R.VCH_EXP_ID=S.VCH_EXP_ID AND S.CANCELLED='F'" +
		")) U WHERE A.UNIT_ID= U.UNIT_ID AND A.VCH_NUM= U.VCH_NUM" +
		") ";
	// The SQL statement to return voucher item link line list.
	private static final String voucherItemSql =  	
		"SELECT A.DOC_DATE, A.UNIT_ID, A.VCH_NUM, B.LINE_NUM, B.AC_ITEM_ID, " +
		"C.AC_TYPE, C.AC_ITEM_NUM, C.AC_ITEM_NAME " +
		"FROM ((VCH A INNER JOIN VCH_ITEM B ON " +
		" (A.UNIT_ID = B.UNIT_ID AND A.VCH_NUM = B.VCH_NUM)) " +
		"INNER JOIN AC_ITEM C ON (B.UNIT_ID = C.UNIT_ID AND B.AC_ITEM_ID = C.AC_ITEM_ID)) " +
		"WHERE NOT EXISTS (" +
		"SELECT 1 FROM (SELECT R.* FROM VCH_EXP_LST R WHERE EXISTS (" +
		"SELECT 1 FROM VCH_EXP S WHERE R.UNIT_ID=S.UNIT_ID AND R.VCH_EXP_ID=S.VCH_EXP_ID AND S.CANCELLED='F'" +
		")) U WHERE A.UNIT_ID= U.UNIT_ID AND A.VCH_NUM= U.VCH_NUM" +
		") ";

	/**
	 * Returns the voucher exporter list (in a "VCH_EPR" RecordSet).
	 *
	 * @param result a VariantHolder for returning the object
	 * @param error a VariantHolder for returning the details of the error
	 * @return true if the operation succeeded, otherwise false
	 * @throws RemoteException remote exception
	 */
	public boolean listExporter(VariantHolder<Object> result,
								VariantHolder<String> error)
		throws RemoteException {
		try {
			String exporters =
				WaiterFactory.getWaiter(
				SysParameterHome.class).getValue("VOUCHER_EXPORTERS");

			RecordFormat format = (RecordFormat)DataModel.getDefault().
											getFormatTable().getRecord("VCH_EPR").
											clone();
			RecordSet rst = new RecordSet(format);
			if (exporters.length() > 0) {
				String[] exporterArray = exporters.split(";");
				VoucherExporter exporter = null;
				
				rst.setTrace(false);
				Record rec = null;
				for(String exporterId : exporterArray) {
					rec = rst.append();
					exporter = VoucherExporterFactory.getDevice(exporterId);
					rec.getField("VXP_ID").setString(exporter.getId());
					rec.getField("VXP_NAME").setString(exporter.getName());
					rec.getField("FILE_HOST").setString(exporter.getFileHost());
					rec.getField("AUTO_PATH").setString(BoolStr.getString(exporter.isAutoPath()));
					rec.post();
				}
				rst.setTrace(true);
				rst.applyUpdates();
			}
			result.value = rst;
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Export the not yet exported vouchers of a unit and date range using the exporter identified by "exporterId".
	 * The exporter's file host decides where the data goes: if it is "A", the data is written to the
	 * host file, if "C" (client), the path and the byte array are returned to the client.
	 *
	 * @param unitId business unit identifier
	 * @param exporterId exporter identifier
	 * @param para a HashMap holding the "FROM_DATE" and "TO_DATE" of the vouchers to export
	 * @param pathHolder a VariantHolder for file name/full path which is used to store data
	 * @param contentHolder a VariantHolder for file content which return to client
	 * @param error a VariantHolder for returning the details of the error
	 * @return true if the export succeeded, otherwise false
	 * @throws RemoteException remote exception
	 */
	public boolean export(BigDecimal unitId, String exporterId, Object para, VariantHolder<String> pathHolder, 
			VariantHolder<Object> contentHolder, VariantHolder<String> error)
		throws RemoteException {
		
		try {
			// Throws an exception if the attribute "FINANCE.GENERAL-LEDGER" is not enabled.
			AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
			
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(null, "VOUCHER_EXPORT", unitId, error))
				throw new Exception(error.value);

			HashMap parameter = (HashMap) para;
			parameter.put("UNIT_ID", unitId);
			Date fromDate = (Date) parameter.get("FROM_DATE"); 
			Date toDate = (Date) parameter.get("TO_DATE"); 

			VariantHolder<RecordSet[]> vouchers = new VariantHolder<RecordSet[]>();
			
			// Fetch VCH, VCH_DTL, VCH_ITEM record sets
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			RecordSet  vchRst = new RecordSet();
			
			// Fetch the VCH information
			stmt.prepare(voucherListSql+" AND A.UNIT_ID = :UNIT_ID AND A.DOC_DATE >= :FROM_DATE AND A.DOC_DATE <= :TO_DATE ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			stmt.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), vchRst);
			
			// Fetch the VCH_DTL information
			RecordSet  voucherRst = new RecordSet();
			stmt.prepare(voucherLineSql+ " AND A.UNIT_ID = :UNIT_ID AND A.DOC_DATE >= :FROM_DATE AND A.DOC_DATE <= :TO_DATE ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			stmt.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), voucherRst);
			
			// Fetch the VCH_ITEM information
			RecordSet  itemLnkRst = new RecordSet();
			stmt.prepare(voucherItemSql+ " AND A.UNIT_ID = :UNIT_ID AND A.DOC_DATE >= :FROM_DATE AND A.DOC_DATE <= :TO_DATE ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			stmt.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), itemLnkRst);
			
			vouchers.value = new RecordSet[] {vchRst, voucherRst, itemLnkRst};
			stmt.close();
			
			VoucherExporter exporter = VoucherExporterFactory.getDevice(exporterId);
			byte[] content = exporter.export(vouchers.value);

			String fileName = "";
			if(exporter.isAutoPath())
				fileName = exporter.getPath();
			else 
				fileName = pathHolder.value.toString();
			
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdft = new SimpleDateFormat("yyyyMMddHHmmss");

			// Replace the special identifiers in the path
			if(exporter.isAutoPath() && fileName != null && fileName.trim().length() > 0) {
				if(fileName.contains("{UNIT_CODE}"))
					fileName = fileName.replace("{UNIT_CODE}", WaiterFactory.getWaiter(SysUnitHome.class).getCode(unitId));
				if(fileName.contains("{FROM_DATE}"))
					fileName = fileName.replace("{FROM_DATE}", sdfd.format(fromDate).toString());
				if(fileName.contains("{TO_DATE}"))
					fileName = fileName.replace("{TO_DATE}", sdfd.format(toDate).toString());
				if(fileName.contains("{NOW}"))
					fileName = fileName.replace("{NOW}", sdft.format(now).toString());
			}
				
			// Write the content to the host file, or return it to the client
			if(exporter.getFileHost().equals("A")) {
				File file = new File(fileName);
				// A path typed on the client stays inside the server's working folder
				if(!exporter.isAutoPath()) {
					File folder = new File(".").getCanonicalFile();
					file = folder.toPath().resolve(fileName).toFile().getCanonicalFile();
					if(!file.toPath().startsWith(folder.toPath()))
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_INVALID_VALUE"),
								DataModel.getDefault().getCaption("PATH"), fileName));
				}
				FileOutputStream os = new FileOutputStream(file);
				os.write(content);
				os.close();
			} else if(exporter.getFileHost().equals("C")) {
				pathHolder.value = fileName;
				contentHolder.value = content;
			}

			// Inserts to VCH_EXP
			NamedStatement insVxpstmt = new NamedStatement(TxUnit.getConnection());
			NamedStatement insVxplstmt = new NamedStatement(TxUnit.getConnection());
			
			insVxpstmt.prepare("INSERT INTO VCH_EXP"+
						"(UNIT_ID,"+
						"VCH_EXP_ID,"+
						"OPR_ID,"+             	
						"OP_TIME,"+          	
						"CANCELLED,"+           	
						"MDR_ID,"+              	
						"REMARKS) VALUES("+
						":UNIT_ID,"+
						":VCH_EXP_ID,"+
						":OPR_ID,"+             	
						":OP_TIME,"+          	
						":CANCELLED,"+           	
						":MDR_ID,"+              	
						":REMARKS)");
			
			BigDecimal vchExpId = (BigDecimal)WaiterFactory.getWaiter(
			SysRefNumberHome.class).fetch("VCH_EXP_ID", unitId, 1);

			insVxpstmt.setBigDecimal("UNIT_ID", unitId);
			insVxpstmt.setBigDecimal("VCH_EXP_ID", vchExpId);
			insVxpstmt.setBigDecimal("OPR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
										"USER_ID"));	
			insVxpstmt.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
			insVxpstmt.setString("CANCELLED", "F");
			insVxpstmt.setBigDecimal("MDR_ID", null);
			insVxpstmt.setString("REMARKS", null);

			insVxpstmt.executeUpdate();
			insVxpstmt.close();
			
			// Inserts to VCH_EXP_LST
			insVxplstmt.prepare("INSERT INTO VCH_EXP_LST"+
					"(UNIT_ID,"+
					"VCH_EXP_ID,"+
					"VCH_UNIT_ID,"+
					"VCH_NUM) VALUES("+
					":UNIT_ID,"+
					":VCH_EXP_ID,"+
					":VCH_UNIT_ID,"+
					":VCH_NUM)");
			
			// One VCH_EXP_LST line for each exported voucher
			for(int i=0; i<vchRst.recordCount(); i++) {
				Record rec = vchRst.getRecord(i);
				insVxplstmt.setBigDecimal("UNIT_ID", unitId);
				insVxplstmt.setBigDecimal("VCH_EXP_ID", vchExpId);
				insVxplstmt.setBigDecimal("VCH_UNIT_ID", rec.getField("UNIT_ID").getNumber());
				insVxplstmt.setString("VCH_NUM", rec.getField("VCH_NUM").getString());
				
				insVxplstmt.executeUpdate();
			}
			insVxplstmt.close();
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}
	
	/**
	 * Discard the export operation
	 *
	 * @param para an array of the unit identifier and the voucher export identifier
	 * @param error a VariantHolder for returning the details of the error
	 * @return true if the operation succeeded, otherwise false
	 * @throws RemoteException remote exception
	 */
	public boolean unexport(Object para, VariantHolder<String> error)
		throws RemoteException {
		
		try {
			BigDecimal unitId = (BigDecimal)((Object[])para)[0];
			BigDecimal vchExpId = (BigDecimal)((Object[])para)[1];

			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(null, "VOUCHER_UNEXPORT", unitId, error))
				throw new Exception(error.value);
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare("UPDATE VCH_EXP SET CANCELLED = :CANCELLED, MDR_ID=:MDR_ID " +
						 "WHERE UNIT_ID = :UNIT_ID AND VCH_EXP_ID = :VCH_EXP_ID");
			stmt.setString("CANCELLED", "T");
			stmt.setBigDecimal("MDR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
					"USER_ID"));
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("VCH_EXP_ID", vchExpId);

			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
					 DataModel.getDefault().getSentence(
					 "MSG_DOC_CAN_NOT_BE_REDONE"),
					 DataModel.getDefault().getCaption("VCH_EXP"),
					 vchExpId));
			}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

}
