/*
 * Reads and saves brand records along with their logo images. getStructure returns only the column
 * layout, while get and list load rows that are not in status "D" and that the current user may
 * see according to UserBrandHome.listValidated. flush checks rights, writes logos to files, stamps
 * operator and time, and saves through ResolveHelper. The BLOB_SAVING_MODE and BLOB_FILE_PATH
 * parameters decide whether logos go to files named "BRAND.LOGO.<BRAND_ID>.file". flush writes
 * those files and loadLogoFiles reads them back into LOGO after get and list.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.BrandHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class BrandWaiter implements BrandHome {
	/**
	 * The left joins keep brands that have no operator, holding unit or manager, with the joined
	 * columns null. B and D both alias SYS_PRSNL, for the operator and the manager. The text ends
	 * in ")" with no space, so callers append "WHERE ..." directly.
	 */
	private static final String BASE_QUERY = "SELECT A.BRAND_ID, A.BRAND_NAME, A.DESCRIPTION, A.LOGO, "
			+ "A.MAIN_BRAND_ID, A.SEQ_NUM, A.BRAND_STATUS, A.OPR_ID, B.PRSNL_CODE AS OPR_CODE, "
			+ "B.FULL_NAME AS OPR_NAME, A.UPD_TIME,"
			+ "A.HOLD_UNIT_ID, C.UNIT_CODE AS HOLD_UNIT_CODE, C.UNIT_NAME AS HOLD_UNIT_NAME,"
			+ "A.MAN_ID, D.PRSNL_CODE AS MAN_CODE, D.FULL_NAME AS MAN_NAME "
			+"FROM (((BRAND A " +
					"LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID))" +
					"LEFT OUTER JOIN SYS_UNIT C ON (A.HOLD_UNIT_ID = C.UNIT_ID))"+
					"LEFT OUTER JOIN SYS_PRSNL D ON (A.MAN_ID = D.PRSNL_ID))";

	public boolean getStructure(VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) {
		try {
			// Creating the record set when the holder is empty lets callers pass a blank holder
			// and receive the structure in it.
			if (recordSetHolder.value == null) {
				recordSetHolder.value = new TransientRecordSet();
			}
			
			RecordSet recordSet = (RecordSet) recordSetHolder.value;
			
			Connection db =TxUnit.getConnection();
			NamedStatement namedStatement = new NamedStatement(db);
			// "1 = 2" matches no row, so loadFromResultSet builds only the fields from the result
			// columns.
			namedStatement.prepare(BASE_QUERY + "WHERE 1 = 2");
			ResultSet resultSet = namedStatement.executeQuery();
			RecordSetHelper.loadFromResultSet(resultSet, recordSet);
		      namedStatement.close();		
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			return false;
		}
	}

	public boolean get(Object context, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// The context must be the brand id string; a null recordSetHolder turns the call into
			// an existence check only.
			String id = (String)context;

			if (recordSetHolder != null && recordSetHolder.value == null) {
				recordSetHolder.value = new TransientRecordSet();
			}
			
			RecordSet recordSet = recordSetHolder != null ? (RecordSet) recordSetHolder.value : null;

			String cause="";
			VariantHolder _isAdmin = new VariantHolder();
			VariantHolder _brandArray = new VariantHolder();
			UserBrandHome userBrand = WaiterFactory.getWaiter(UserBrandHome.class);
			// listValidated fills _isAdmin and _brandArray; on failure its message is thrown and
			// leaves as a RemoteException.
			if (!userBrand.listValidated(null, _isAdmin, _brandArray, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			// Non-admins get an extra filter with quotes doubled, e.g. ids {"B1","O'K"} give "
			// AND(A.BRAND_ID IS NULL OR A.BRAND_ID IN ('B1','O''K'))", and an empty array gives "
			// AND A.BRAND_ID IS NULL ".
			if (!(Boolean)_isAdmin.value){
				String brandId[] = (String[])_brandArray.value;
				if (brandId.length>0){
					cause+=" AND(A.BRAND_ID IS NULL OR A.BRAND_ID IN (";
					for (int i = 0; i < brandId.length; i++) {
						if (i>0) cause+=",";
						cause+="'"+String.valueOf(brandId[i]).replace("'", "''")+"'";
					}
					cause+="))";
				} else {
					cause+=" AND A.BRAND_ID IS NULL ";
				}
			}
			Connection db =TxUnit.getConnection();
			NamedStatement namedStatement = new NamedStatement(db);
			namedStatement.prepare(BASE_QUERY + "WHERE A.BRAND_ID = :BRAND_ID AND " + "A.BRAND_STATUS <> :BRAND_STATUS"+cause);
			namedStatement.setString("BRAND_ID", id);
			namedStatement.setString("BRAND_STATUS", "D");
			ResultSet resultSet = namedStatement.executeQuery();
			boolean recordFound = false;

			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				recordFound = recordSet.recordCount() > 0;
			} else {
				// No record need be loaded
				recordFound = resultSet.next();
				resultSet.close();
			}

			namedStatement.close();

			if (!recordFound) {
				// The inner format puts the BRAND caption into the sentence, and the outer one
				// puts the id into it; a missing record returns false with this message instead of
				// throwing.
				errorHolder.value = MessageFormat.format(MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_DOES_NOT_EXIST"), DataModel
								.getDefault().getCaption("BRAND")), id);
			}
			if (recordSet != null) {
				// Logos are filled only after recordFound is set, so logo loading never affects
				// the found result.
				loadLogoFiles(recordSet);
			}
			return recordFound;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object context, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) {
		try {
			// Unlike get, a missing record set is not created here, so the holder must already
			// hold one.
			RecordSet recordSet = (RecordSet) recordSetHolder.value;
			// Maps record field names to the qualified columns of BASE_QUERY so composeSql can
			// turn the context's criteria into conditions on the joined query.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("BRAND_ID", "A.BRAND_ID");
			fieldMap.put("BRAND_NAME", "A.BRAND_NAME");
			fieldMap.put("DESCRIPTION", "A.DESCRIPTION");
			fieldMap.put("LOGO", "A.LOGO");
			fieldMap.put("MAIN_BRAND_ID", "A.MAIN_BRAND_ID");
			fieldMap.put("SEQ_NUM", "A.SEQ_NUM");
			fieldMap.put("BRAND_STATUS", "A.BRAND_STATUS");
			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OPR_CODE", "B.PRSNL_CODE");
			fieldMap.put("OPR_NAME", "B.FULL_NAME");
			fieldMap.put("UPD_TIME", "A.UPD_TIME");
			fieldMap.put("HOLD_UNIT_ID", "A.HOLD_UNIT_ID");
			fieldMap.put("HOLD_UNIT_CODE", "C.UNIT_CODE");
			fieldMap.put("HOLD_UNIT_NAME", "C.UNIT_NAME");
			fieldMap.put("MAN_ID", "A.MAN_ID");
			fieldMap.put("MAN_CODE", "D.PRSNL_CODE");
			fieldMap.put("MAN_NAME", "D.FULL_NAME");
			
			String cause="";
			VariantHolder _isAdmin = new VariantHolder();
			VariantHolder _brandArray = new VariantHolder();
			UserBrandHome userBrand = WaiterFactory.getWaiter(UserBrandHome.class);
			if (!userBrand.listValidated(null, _isAdmin, _brandArray, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			// Same visibility filter as in get.
			if (!(Boolean)_isAdmin.value){
				String brandId[] = (String[])_brandArray.value;
				if (brandId.length>0){
					cause+=" AND(A.BRAND_ID IS NULL OR A.BRAND_ID IN (";
					for (int i = 0; i < brandId.length; i++) {
						if (i>0) cause+=",";
						cause+="'"+String.valueOf(brandId[i]).replace("'", "''")+"'";
					}
					cause+="))";
				} else {
					cause+=" AND A.BRAND_ID IS NULL ";
				}
			}
			Connection db =TxUnit.getConnection();
			NamedStatement namedStatement = new NamedStatement(db);
			// The status condition and the visibility filter are passed in as the fixed condition,
			// with "BRAND_ID" and the field map given alongside the caller's context.
			ProvideHelper.composeSql(namedStatement, BASE_QUERY, "A.BRAND_STATUS <> :BRAND_STATUS "+cause, "", "", "BRAND_ID",
					context, fieldMap);
			// Bound after composeSql because the named parameter exists only once the statement is
			// composed.
			namedStatement.setString("BRAND_STATUS", "D");
			ResultSet resultSet = namedStatement.executeQuery();
			RecordSetHelper.loadFromResultSet(resultSet, recordSet);
			namedStatement.close();
			loadLogoFiles(recordSet);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	public boolean flush(Object context, VariantHolder<Object> deltaResultHolder,
			VariantHolder<String> errorHolder) {
		try {
			boolean isAdd = false;
			boolean isModify = false;
			boolean isDelete = false;

			// The context must be a DeltaRecordSet whose row states 1, 2 and 3 are checked against
			// BRAND_ADD, BRAND_MODIFY and BRAND_DELETE.
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet) context;

			{
				SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
				// Each right is validated at most once per batch, e.g. fifty modified rows cause
				// one BRAND_MODIFY check. The loop stops once all three have passed.
				for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
					if (deltaRecordSet.getState(i) == 1 && !isAdd) {
						if (!sysUserPa.validate(null, "BRAND_ADD", Global.UNKNOWN_ID, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						isAdd = true;
					}
					if (deltaRecordSet.getState(i) == 2 && !isModify) {
						if (!sysUserPa.validate( null, "BRAND_MODIFY",
								Global.UNKNOWN_ID, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						isModify = true;
					}
					if (deltaRecordSet.getState(i) == 3 && !isDelete) {
						if (!sysUserPa.validate( null, "BRAND_DELETE",
								Global.UNKNOWN_ID, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						isDelete = true;
					}
					if (isAdd && isModify && isDelete)
						break;
				}
			}
				
			// One timestamp is taken for the whole batch, so every changed row gets the same
			// UPD_TIME.
			Date updTime = WaiterFactory.getWaiter(SysInformationHome.class).now();
			
			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			String mode = sysParameter.getValue("BLOB_SAVING_MODE");
			String path = sysParameter.getValue("BLOB_FILE_PATH");
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				// Only added and modified rows get a logo file and the operator stamp; deleted
				// rows pass through unchanged.
				if (deltaRecordSet.getState(i) == 1	|| deltaRecordSet.getState(i) == 2) {					
					// In mode "FL" or "DF" a non-null LOGO is written out, e.g. brand "B01" goes
					// to path + "BRAND.LOGO.B01.file".
					if ((mode != null) && (mode.equals("FL")||
											mode.equals("DF"))&& 
						!deltaRecordSet.getNewRecord(i).getField("LOGO").isNull()){
						String filename = "BRAND.LOGO." +deltaRecordSet.getNewRecord(i).getField("BRAND_ID").getString()+".file";
						FileOutputStream fileOutputStream=null;
						// Adds a trailing separator when it is missing, e.g. "/data/blob" becomes
						// "/data/blob/".
						if (path!=null&&path.length()>0&&path.charAt(path.length()-1) != File.separatorChar){
							path+=File.separator; 
						}
						if (!isPlainFileName(filename)) {
							// Throwing here reaches the catch, which rolls back the whole batch.
							throw new IllegalArgumentException("Invalid file name: " + filename);
						}
						fileOutputStream=new FileOutputStream(path+filename);
						fileOutputStream.write(deltaRecordSet.getNewRecord(i).getField("LOGO").getBinary());
						fileOutputStream.close();
					}				
					// Operator id, code and name come from the session topics USER_ID, USER_CODE
					// and USER_NAME.
					deltaRecordSet.getNewRecord(i).getField("OPR_ID").setNumber(
							(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
									"USER_ID"));
					deltaRecordSet.getNewRecord(i).getField("OPR_CODE")
						.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
					deltaRecordSet.getNewRecord(i).getField("OPR_NAME")
							.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
					deltaRecordSet.getNewRecord(i).getField("UPD_TIME").setTimestamp(updTime);

					// A row saved without a status gets "A".
					if (deltaRecordSet.getNewRecord(i).getField("BRAND_STATUS").isNull()) {
							deltaRecordSet.getNewRecord(i).getField("BRAND_STATUS").setString(
								"A");
					}
				}
			}

			ResolveHelper resolveHelper=new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "BRAND";
			// Rows in UNIT_BRAND and USER_BRAND are passed to the helper as children of BRAND.
			resolveHelper.childTables = new String[] {"UNIT_BRAND","USER_BRAND"};
			resolveHelper.option = 1;
			HashMap<String, String> deletedMarks = new HashMap<String, String>();
			// "D" is the same status that get and list exclude.
			deletedMarks.put("BRAND_STATUS", "D");
			resolveHelper.deletedMarks = deletedMarks;
			if ((mode != null) && (mode.equals("FL"))){
				// In "FL" mode the LOGO column is left out of the save, so the image is kept only
				// in its file. "DF" saves it in both places.
				resolveHelper.omitFields = new String[]{"LOGO"};
			}		
			resolveHelper.save(deltaRecordSet);
			
			RecordSet recordSet = new DeltaRecordSet();
			// Callers receive a fresh DeltaRecordSet copied from the saved delta rather than the
			// context object.
			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet, (DeltaRecordSet) recordSet);
			deltaResultHolder.value = recordSet;
			
			// Registers a download entry for BRAND under Global.GLOBAL_ID after every successful
			// save.
			WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
					null,Global.GLOBAL_ID,"BRAND",
					"*","*","O");	

			//审计追踪
			SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				// Deletions are audited with BRAND_NAME taken from the row's new record.
				if (deltaRecordSet.getState(i) == 3) {					
					sysAudit.audit( null, "BRAND_DELETE",deltaRecordSet.getNewRecord(i).getField("BRAND_NAME").getString());
				}
			}	
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			// Marks the enclosing transaction for rollback; the method then reports failure
			// through errorHolder and false.
			TxUnit.setRollback();
			return false;
		}
	}

	private static boolean isPlainFileName(String filename) {
		// A name passes only if it has no '/', '\\' or platform separator and File.getName returns
		// it unchanged, e.g. "BRAND.LOGO.a/b.file" fails.
		return filename.indexOf('/') < 0 && filename.indexOf('\\') < 0
				&& filename.indexOf(File.separatorChar) < 0
				&& new File(filename).getName().equals(filename);
	}

	/**
	 * Fills LOGO only in rows where it is null and only in mode "FL" or "DF", reading from the
	 * same file names flush writes.
	 */
	private void loadLogoFiles(RecordSet recordSet) throws RemoteException{
		try {
			SysParameterHome sysParameter = WaiterFactory
					.getWaiter(SysParameterHome.class);

			String mode = sysParameter.getValue("BLOB_SAVING_MODE");
				String path = sysParameter.getValue("BLOB_FILE_PATH");
			if ((mode != null)
					&& (mode.equals("FL") || mode
							.equals("DF"))) {
				
				for (int i = 0; i < recordSet.recordCount(); i++) {
					if (recordSet.getRecord(i).getField("LOGO").isNull()) {
						String filename = "BRAND.LOGO." +recordSet.getRecord(i).getField("BRAND_ID").getString()+".file";
						File file = null;
						if (path!=null&&path.length()>0&&path.charAt(path.length()-1) != File.separatorChar){
							path+=File.separator; 
						}
						// A name that fails the check leaves file null, so that row keeps a null
						// LOGO without an error, unlike flush, which throws.
						if (isPlainFileName(filename)) {
							file = new File(path+filename);
						}

						if (file != null && file.exists()) {
							FileInputStream fis = null;
							fis=new FileInputStream(file);
							ByteArrayOutputStream baos=null;
							baos=new ByteArrayOutputStream(1024);
							byte[] data = new byte[1024];
							int size = 0;
							int count = 0;
							// Copies the file in 1024-byte chunks into memory until read returns
							// -1.
							while ((size = fis.read(data)) != -1) {
								baos.write(data,0,size);
							}								
							recordSet.getRecord(i).getField("LOGO").setBinary(
									baos.toByteArray());
							fis.close();
							baos.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any read failure becomes a RemoteException, which get rethrows and list turns into
			// false with a message.
			throw new RemoteException(ExceptionFormat.format(ex));
		}
	}
}
