/*
 * Reads and maintains supply box-item rows (SUP_BXI) of one owning unit, together with the
 * unit-wide stock rows in SD_STK_BXI and one SUP_PROP property row per supply document. get and
 * list share one joined query: get looks up a row by its full seven-part key, and list filters by
 * caller criteria limited to the session owner. arrange saves client-edited box splits through a
 * ResolveHelper whose inner adapter checks ownership, the box balance and per-document-type demand
 * flags, and copies stock changes into SD_STK_BXI. register posts a document's quantities by the
 * PROD_FORM_RULE its SUP_DEF row gives: KP rows are written here, and BK rows are expanded to
 * products and passed to SupplyHome. deregister releases a document's bindings and registers its
 * remaining quantities again with the sign flipped.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Every public method runs on TxUnit's current connection. Failures come back as false with text
 * in message, except in get, which wraps them in RemoteException. The writing methods also call
 * TxUnit.setRollback, so partial updates made in the transaction are undone.
 */
public class SupplyBxiWaiter implements SupplyBxiHome {
	
	/**
	 * Shared read query with no WHERE clause, so callers append one. The inner subquery
	 * inner-joins SUP_BXI to PROD_CLS, so a row whose PROD_CLS_ID has no product class never
	 * appears, and it outer-joins SAT for SAT_NUM. The outer level outer-joins the vendor
	 * (UNIT_PROD_CLS, SYS_UNIT_OWNER, SYS_UNIT) and the document properties (SUP_PROP, plus
	 * SYS_UNIT for the supplier), so missing ones come back as nulls. Aliases A to F are reused at
	 * both levels. An appended condition sees only the outer ones, where A is the subquery, so
	 * A.PROD_CLS_CODE is valid there.
	 */
	private static final String baseSelectSql = 
			"SELECT A.UNIT_ID, " +
			"A.SUP_DOC_TYPE, " +
			"A.SUP_DOC_NUM, " +
			"A.PROD_CLS_ID, " +
			"A.PROD_CLS_CODE, " +
			"A.PROD_NAME, " +
			"A.COLOR_ID, " +
			"A.EDITION, " +
			"A.EGN_STR, " +
			"A.SAT_ID, " +
			"A.SAT_NUM, " +
			"A.UNIT_QTY, " +
			"A.SUP_BOX, " +
			"A.STK_BOX, " +
			"A.EXPD_EXT_BOX, " +
			"A.EXT_BOX, " +
			"A.EXPD_BND_BOX, " +
			"A.BND_BOX, " +
			"A.CLOSED," +
			"B.VENDER_ID, " +
			"C.UNIT_NUM AS VENDER_NUM, " +
			"D.UNIT_NAME AS VENDER_NAME, " +
			"E.DOC_DATE, " +
			"E.SUP_UNIT_ID, " +
			"F.UNIT_CODE AS SUP_UNIT_NUM, " +
			"F.UNIT_NAME AS SUP_UNIT_NAME, " +
			"E.DOC_PROP_1, " +
			"E.DOC_PROP_2, " +
			"E.DOC_PROP_3, " +
			"E.DOC_PROP_4, " +
			"E.DOC_PROP_5 " +
			"FROM ((((((SELECT A.UNIT_ID, " +
			"A.SUP_DOC_TYPE, " +
			"A.SUP_DOC_NUM, " +
			"A.PROD_CLS_ID, " +
			"B.PROD_CLS_CODE, " +
			"B.PROD_NAME, " +
			"A.COLOR_ID, " +
			"A.EDITION, " +
			"A.EGN_STR, " +
			"A.SAT_ID, " +
			"C.SAT_NUM, " +
			"A.UNIT_QTY, " +
			"A.SUP_BOX, " +
			"A.STK_BOX, " +
			"A.EXPD_EXT_BOX, " +
			"A.EXT_BOX, " +
			"A.EXPD_BND_BOX, " +
			"A.BND_BOX, " +
			"A.CLOSED " +
			"FROM ((SUP_BXI A " +
			" INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
			"LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID))) A " +
			"LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
			"LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID AND B.VENDER_ID = C.UNIT_ID)) " +
			"LEFT OUTER JOIN SYS_UNIT D ON (B.VENDER_ID = D.UNIT_ID)) " +
			"LEFT OUTER JOIN SUP_PROP E ON (A.UNIT_ID = E.UNIT_ID AND A.SUP_DOC_TYPE = E.SUP_DOC_TYPE AND A.SUP_DOC_NUM = E.SUP_DOC_NUM)) " +
			"LEFT OUTER JOIN SYS_UNIT F ON (E.SUP_UNIT_ID = F.UNIT_ID)) ";
	
	/**
	 * Localized texts for the balance-rule errors raised by register and the adapter, loaded once
	 * from the bundle named after this package plus ".Res".
	 */
	private static final ResourceBundle messages =
		ResourceBundle.getBundle(SupplyBxiWaiter.class.getPackage().getName()+".Res");
	
	/**
	 * keys must be an Object[] holding UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM, PROD_CLS_ID, COLOR_ID,
	 * EDITION and EGN_STR in that order. A wrong element type or a short array fails here and
	 * surfaces as RemoteException. With a result holder, the joined row is loaded into it; with
	 * result null, only existence is tested.
	 */
	public boolean get(Object keys, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) keys)[0]);
			String supDocType = ((String) ((Object[]) keys)[1]);
			String supDocNum = ((String) ((Object[]) keys)[2]);
			BigDecimal prodClsId = ((BigDecimal) ((Object[]) keys)[3]);
			BigDecimal colorId = ((BigDecimal) ((Object[]) keys)[4]);
			String edition = ((String) ((Object[]) keys)[5]);
			String egnStr = ((String) ((Object[]) keys)[6]);
			// An empty holder gets a fresh TransientRecordSet. A record set already in the holder
			// is loaded into as it stands.
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}
			RecordSet rs = (result != null) ? (RecordSet) result.value: null;
			
			boolean loaded;
			Connection connection = TxUnit.getConnection();
			NamedStatement connectionStatement = new NamedStatement(connection);
			// Every key part is compared with '=', so a null key part matches no row and the
			// lookup reports not found.
			connectionStatement.prepare(baseSelectSql + " WHERE " +
					"A.UNIT_ID = :UNIT_ID AND " +
					"A.SUP_DOC_TYPE = :SUP_DOC_TYPE AND " +
					"A.SUP_DOC_NUM = :SUP_DOC_NUM AND " +
					"A.PROD_CLS_ID = :PROD_CLS_ID AND " +
					"A.COLOR_ID = :COLOR_ID AND " +
					"A.EDITION = :EDITION AND " +
					"A.EGN_STR = :EGN_STR");
			connectionStatement.setBigDecimal("UNIT_ID", unitId);
			connectionStatement.setString("SUP_DOC_TYPE", supDocType);
			connectionStatement.setString("SUP_DOC_NUM", supDocNum);
			connectionStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
			connectionStatement.setBigDecimal("COLOR_ID", colorId);
			connectionStatement.setString("EDITION", edition);
			connectionStatement.setString("EGN_STR", egnStr);
			ResultSet resultSet = connectionStatement.executeQuery();
			// With a record set, the rows are copied into it and success means at least one row
			// arrived. Without one, the first next() alone decides, and the result set is closed
			// here because nothing else reads it.
			if(rs != null) {
				RecordSetHelper.loadFromResultSet(resultSet, rs);
				loaded = (rs.recordCount() > 0);
			} else {
				loaded = resultSet.next();
				resultSet.close();
			}
			connectionStatement.close();
			
			// The not-found text names the SUP_BXI caption and shows the item as
			// prodClsId:colorId:egnStr, for example 12:3:S1 for those key parts. The method still
			// returns false rather than throwing.
			if (!loaded) {
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SUP_BXI"),
						prodClsId + ":" + colorId + ":" + egnStr);
			}
			
			return loaded;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	
	
	/**
	 * Loads every SUP_BXI row of the session's owner that matches criteria into the RecordSet
	 * already held in result.value, which must not be null. The SD-BALANCE feature check and the
	 * SUPPLY_BXI_VIEW permission run first. If either fails, the method returns false with the
	 * reason in message before any row is read.
	 */
	public boolean list(Object criteria, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			AttributeJudger.checkEnabled("SD-BALANCE");
			
			// Maps the field names a caller uses in criteria to the qualified columns of
			// baseSelectSql, so a filter on VENDER_NAME becomes a condition on D.UNIT_NAME and one
			// on SUP_UNIT_NUM a condition on F.UNIT_CODE.
			HashMap<String, String> columnMap = new HashMap<String, String>();
			columnMap.put("UNIT_ID", "A.UNIT_ID");
			columnMap.put("SUP_DOC_TYPE", "A.SUP_DOC_TYPE");
			columnMap.put("SUP_DOC_NUM", "A.SUP_DOC_NUM");
			columnMap.put("DOC_DATE", "E.DOC_DATE");
			columnMap.put("SUP_UNIT_ID", "E.SUP_UNIT_ID");
			columnMap.put("SUP_UNIT_NUM", "F.UNIT_CODE");
			columnMap.put("SUP_UNIT_NAME", "F.UNIT_NAME");
			columnMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			columnMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
			columnMap.put("PROD_NAME", "A.PROD_NAME");
			columnMap.put("COLOR_ID", "A.COLOR_ID");
			columnMap.put("EDITION", "A.EDITION");
			columnMap.put("EGN_STR", "A.EGN_STR");
			columnMap.put("SAT_ID", "A.SAT_ID");
			columnMap.put("SAT_NUM", "A.SAT_NUM");
			columnMap.put("UNIT_QTY", "A.UNIT_QTY");
			columnMap.put("SUP_BOX", "A.SUP_BOX");
			columnMap.put("STK_BOX", "A.STK_BOX");
			columnMap.put("EXPD_EXT_BOX", "A.EXPD_EXT_BOX");
			columnMap.put("EXT_BOX", "A.EXT_BOX");
			columnMap.put("EXPD_BND_BOX", "A.EXPD_BND_BOX");
			columnMap.put("BND_BOX", "A.BND_BOX");
			columnMap.put("CLOSED", "A.CLOSED");
			columnMap.put("VENDER_ID", "B.VENDER_ID");
			columnMap.put("VENDER_NUM", "C.UNIT_NUM");
			columnMap.put("VENDER_NAME", "D.UNIT_NAME");
			
			RecordSet rs = (RecordSet) result.value;
			Connection connection = TxUnit.getConnection();
			NamedStatement connectionStatement = new NamedStatement(connection);
			// OWNER_ID comes from the session context, not from criteria, and is tied to A.UNIT_ID
			// by the fixed condition given to composeSql below.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The view permission is checked with Global.UNKNOWN_ID as the unit. A refusal leaves
			// its reason in message, and the thrown Exception carries that text into the catch.
			if (!sysUserPaHome.validate(null, "SUPPLY_BXI_VIEW", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			
			// Builds the full query into connectionStatement from baseSelectSql, the fixed owner
			// condition, A.PROD_CLS_ID and the criteria mapped through columnMap. The :UNIT_ID
			// parameter can be bound only after this call, because nothing else prepares the
			// statement.
			ProvideHelper.composeSql(
					connectionStatement,
					baseSelectSql,
					"A.UNIT_ID = :UNIT_ID",
					"", "", "A.PROD_CLS_ID", criteria, columnMap);
			
			connectionStatement.setBigDecimal("UNIT_ID", ownerId);
			RecordSetHelper.loadFromResultSet(
					connectionStatement.executeQuery(),
					rs);
			connectionStatement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
		return true;
	}
	
	/**
	 * Saves client edits of SUP_BXI rows held in delta, which must be a DeltaRecordSet. The
	 * session owner must hold SUPPLY_BXI_MODIFY. Each changed row passes through SupplyBxiAdapter,
	 * which validates it and keeps SD_STK_BXI in step. On success, result.value receives a new
	 * DeltaRecordSet copied from delta after saving. On any failure the transaction is marked for
	 * rollback and false is returned.
	 */
	public boolean arrange(Object delta, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "SUPPLY_BXI_MODIFY", ownerId, message)) {
				throw new Exception(message.value);
			}
			
			// This statement is handed to the adapter and re-prepared by its hooks for every row,
			// so it stays open until the whole delta is saved.
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "SUP_BXI";
			resolveHelper.option = 1;
			resolveHelper.listener = new SupplyBxiAdapter(statement);
			// Every SUP_BXI column except SUP_BOX, STK_BOX, EXPD_EXT_BOX and EXPD_BND_BOX is
			// listed here. Those four are the ones the adapter defaults and checks, while EXT_BOX
			// and BND_BOX are read from the old record.
			resolveHelper.omitFields = new String[] { "UNIT_ID", "SUP_DOC_TYPE", "SUP_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "SAT_ID", "UNIT_QTY", "EXT_BOX", "BND_BOX", "CLOSED" };
			resolveHelper.save((DeltaRecordSet) delta);
			
			DeltaRecordSet resultRecordSet = new DeltaRecordSet();
			// The result is a separate DeltaRecordSet filled from delta after the save, not delta
			// itself.
			RecordSetHelper.saveToDeltaRecordSet((DeltaRecordSet) delta, resultRecordSet);
			result.value = resultRecordSet;
			statement.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		} // end of try catch
	} // end of arrange()
	
	/**
	 * Adds one supply document's quantities to the balance tables. data must be a RecordSet whose
	 * layout depends on the document's PROD_FORM_RULE in SUP_DEF, found through the company's SD
	 * policy. KP rows need PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY and QTY. BK
	 * rows need the four item keys plus QTY. A negative QTY subtracts, which is how deregister
	 * reverses a document.
	 */
	public boolean register(BigDecimal unitId, String supDocType, String supDocNum, Object data, VariantHolder<String> message) {
		try {
			RecordSet resultRs = (RecordSet) data;
			
			// An empty record set counts as success without any SUP_DEF lookup or write.
			if(resultRs.recordCount() == 0) {
				return true;
			}
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Only the first matching SUP_DEF row is read. With none, all three settings stay null
			// and the method returns true without writing anything.
			statement.prepare("SELECT A.DFLT_DMD_MODE, A.PROD_FORM_RULE, A.PROP_FML " +
					"FROM (SUP_DEF A INNER JOIN COMPANY B ON (A.SD_PLCY_ID = B.SD_PLCY_ID)) " +
					"WHERE A.DOC_TYPE = :DOC_TYPE AND B.COMPANY_ID = :COMPANY_ID");
			
			statement.setString("DOC_TYPE", supDocType);
			statement.setBigDecimal("COMPANY_ID", unitId);
			ResultSet defRs = statement.executeQuery();
			
			String prodFormRule = null;
			String dfltDmdMode = null;
			String propFml = null;
			if(defRs.next()) {
				prodFormRule = defRs.getString("PROD_FORM_RULE");
				dfltDmdMode = defRs.getString("DFLT_DMD_MODE");
				propFml = defRs.getString("PROP_FML");
			}
			defRs.close();
			statement.close();
			
			if(prodFormRule != null && dfltDmdMode != null) { 
				// register process takes place only if dflt_dmd_mode & prod_form_rule are given.
				
				if(prodFormRule.equals("KP")) {
					// KP items take their SUP_PROP mapping from the MAP entry of the properties formula.
					String mapSchema = null;
					// propFml is a ';'-separated list of KEY=VALUE entries, and only the first MAP
					// entry counts. For example, X=1;MAP=A:DOC_PROP_1+B:DOC_PROP_2 gives mapSchema
					// A:DOC_PROP_1+B:DOC_PROP_2. An entry without '=' is skipped.
					if(propFml != null && propFml.length() > 0) {
						String[] props = propFml.split(";");
						for(String prop : props) {
							String[] kv = prop.split("=");
							if(kv.length >= 2 && kv[0].equals("MAP")) {
								mapSchema = kv[1];
								break;
							}
						}
					}
					
					HashMap<String, String> mapSchemaParse = null;
					String[] suppPropToDocPropMap;
					if(mapSchema != null && mapSchema.length() > 0) {
						mapSchemaParse = new HashMap<String, String>();
						// Each '+'-separated pair is docField:supPropColumn and is stored
						// reversed, keyed by the SUP_PROP column. With the example above, the map
						// becomes DOC_PROP_1 to A and DOC_PROP_2 to B. A pair without ':' is
						// dropped, and a repeated SUP_PROP column keeps the last pair.
						for(String mapEntry : mapSchema.split("\\+")) {
							String[] parts = mapEntry.split(":");
							if(parts.length >= 2) {
								mapSchemaParse.put(parts[1], parts[0]);
							}
						}
					}
					
					Record docPropRec = null;
					// The SUP_PROP column names come from one keySet snapshot, so the INSERT
					// column list and its parameter list use the same order even though HashMap
					// order is arbitrary. With no MAP entry the array is empty and no document is
					// read.
					suppPropToDocPropMap = (mapSchemaParse != null) ? mapSchemaParse.keySet().toArray(new String[0]) : new String[0];
					if(suppPropToDocPropMap.length > 0) {
						// get record set from business doc by pre-defined map obj list
						EntityMonoReadable mapDocWaiter = (EntityMonoReadable) WaiterFactory.getWaiter(((Class<Object>)Class.forName(DocIntf.getHome(supDocType))));
						VariantHolder<Object> mapDocRsHolder = new VariantHolder<Object>();
						mapDocRsHolder.value = new RecordSet[4];
						((RecordSet[]) mapDocRsHolder.value)[0] = new RecordSet();
						// Only slot 0 of the four-slot array is prepared, and its first record
						// becomes the source of mapped values. If get returns false, docPropRec
						// stays null and every mapped column is inserted as NULL.
						if(mapDocWaiter.get(
								new Object[] {unitId, supDocNum},
								mapDocRsHolder,
								message)) {
							docPropRec = ((RecordSet[]) mapDocRsHolder.value)[0].getRecord(0);
						}
					}
					
					// Register sup_prop
					statement.prepare("UPDATE SUP_PROP SET DOC_DATE = DOC_DATE WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("SUP_DOC_TYPE", supDocType);
					statement.setString("SUP_DOC_NUM", supDocNum);
					// This UPDATE sets DOC_DATE to itself and only counts matching rows. An
					// existing SUP_PROP row is left as it was, and only a zero count leads to the
					// INSERT, so mapped values are captured once per document.
					if (statement.executeUpdate() == 0) {
						 // SUP_PROP not exists yet, insert one
						StringBuffer sb = new StringBuffer();
						// The INSERT always has the three key columns, then one column and one
						// same-named parameter per SUP_PROP column. For example: (UNIT_ID,
						// SUP_DOC_TYPE, SUP_DOC_NUM, DOC_PROP_1) VALUES (:UNIT_ID, :SUP_DOC_TYPE,
						// :SUP_DOC_NUM, :DOC_PROP_1).
						sb.append("INSERT INTO SUP_PROP ");           
						sb.append("(UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM");             
						for (String colName : suppPropToDocPropMap) {
							sb.append(", " + colName);
						}       
						sb.append(") VALUES ");     
						sb.append("(:UNIT_ID, :SUP_DOC_TYPE, :SUP_DOC_NUM");   
						for (String colName : suppPropToDocPropMap) {
							sb.append(", :" + colName);
						}  
						sb.append(")");              
						statement.prepare(sb.toString());
						statement.setBigDecimal("UNIT_ID", unitId);
						statement.setString("SUP_DOC_TYPE", supDocType);
						statement.setString("SUP_DOC_NUM", supDocNum);
						
						for (String suppPropFieldName : suppPropToDocPropMap) {
							// The value comes from the document field the map names. A missing
							// document record, a missing field or a null field each give a NULL of
							// the SQL type the column's branch below would use.
							RecordField rf = (docPropRec != null) ? docPropRec.getField(mapSchemaParse.get(suppPropFieldName)) : null;
							boolean fNull = (rf == null || rf.isNull());
							
							// DOC_DATE is stored as a date, SUP_UNIT_ID as a number, all others as strings.
							if (suppPropFieldName.equals("DOC_DATE")) {
								if(!fNull) {
									// The record's date is rewrapped as java.sql.Date with the
									// same millisecond value.
									statement.setDate(suppPropFieldName, new Date(rf.getDate().getTime()));
								} else {
									statement.setNull(suppPropFieldName, Types.DATE);
								}
							} else if (suppPropFieldName.equals("SUP_UNIT_ID")) {
								if(!fNull) {
									statement.setBigDecimal(suppPropFieldName, rf.getNumber());
								} else {
									statement.setNull(suppPropFieldName, Types.NUMERIC);
								}
							} else {	// String-based logical field
								if(!fNull) {
									statement.setString(suppPropFieldName, rf.getString());
								} else {
									statement.setNull(suppPropFieldName, Types.VARCHAR);
								}
							}
						} // end of prop fields setting
						
						statement.executeUpdate();
					} // end of insert new sup_prop rec
					
					// The five statements below are prepared once with the fixed key parts bound,
					// then reused for each item with only the item keys and amounts rebound.
					// supBxiUpdateStmt and supBxiInsertStmt maintain SD_STK_BXI; the statements
					// named with 2 and supBxiSelectStmt work on SUP_BXI.
					NamedStatement supBxiUpdateStmt = new NamedStatement(TxUnit.getConnection());
					supBxiUpdateStmt.prepare("UPDATE SD_STK_BXI SET BOX = BOX + :BOX WHERE UNIT_ID = :UNIT_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR ");
					supBxiUpdateStmt.setBigDecimal("UNIT_ID", unitId);
					NamedStatement supBxiInsertStmt = new NamedStatement(TxUnit.getConnection());
					supBxiInsertStmt.prepare("INSERT INTO SD_STK_BXI (UNIT_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX) VALUES (:UNIT_ID, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :SAT_ID, :UNIT_QTY, :BOX)");
					supBxiInsertStmt.setBigDecimal("UNIT_ID", unitId);
					NamedStatement supBxiUpdateStmt2 = new NamedStatement(TxUnit.getConnection());
					supBxiUpdateStmt2
							.prepare("UPDATE SUP_BXI "
									+ "SET SUP_BOX = SUP_BOX + :SUP_BOX, "
											+ "STK_BOX = STK_BOX + :STK_BOX, "
											+ "EXPD_EXT_BOX = EXPD_EXT_BOX + :EXPD_EXT_BOX, "
											+ "EXPD_BND_BOX = EXPD_BND_BOX + :EXPD_BND_BOX, "
											+ "CLOSED = :CLOSED "
									+ "WHERE UNIT_ID = :UNIT_ID AND "
											+ "SUP_DOC_TYPE = :SUP_DOC_TYPE AND "
											+ "SUP_DOC_NUM = :SUP_DOC_NUM AND "
											+ "PROD_CLS_ID = :PROD_CLS_ID AND "
											+ "COLOR_ID = :COLOR_ID AND "
											+ "EDITION = :EDITION AND "
											+ "EGN_STR = :EGN_STR ");
					supBxiUpdateStmt2.setBigDecimal("UNIT_ID", unitId);
					supBxiUpdateStmt2.setString("SUP_DOC_TYPE", supDocType);
					supBxiUpdateStmt2.setString("SUP_DOC_NUM", supDocNum);
					NamedStatement supBxiInsertStmt2 = new NamedStatement(TxUnit.getConnection());
					supBxiInsertStmt2
							.prepare("INSERT INTO SUP_BXI (UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, SUP_BOX, STK_BOX, EXPD_EXT_BOX, EXT_BOX, EXPD_BND_BOX, BND_BOX, CLOSED) "
									+ "VALUES (:UNIT_ID, :SUP_DOC_TYPE, :SUP_DOC_NUM, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :SAT_ID, :UNIT_QTY, :SUP_BOX, :STK_BOX, :EXPD_EXT_BOX, :EXT_BOX, :EXPD_BND_BOX, :BND_BOX, :CLOSED)");
					supBxiInsertStmt2.setBigDecimal("UNIT_ID", unitId);
					supBxiInsertStmt2.setString("SUP_DOC_TYPE", supDocType);
					supBxiInsertStmt2.setString("SUP_DOC_NUM", supDocNum);
					NamedStatement supBxiSelectStmt = new NamedStatement(TxUnit.getConnection());
					supBxiSelectStmt
							.prepare("SELECT SUP_BOX, STK_BOX, EXPD_EXT_BOX, EXT_BOX, EXPD_BND_BOX, BND_BOX "
									+ "FROM SUP_BXI "
									+ "WHERE UNIT_ID = :UNIT_ID AND "
											+ "SUP_DOC_TYPE = :SUP_DOC_TYPE AND "
											+ "SUP_DOC_NUM = :SUP_DOC_NUM AND "
											+ "PROD_CLS_ID = :PROD_CLS_ID AND "
											+ "COLOR_ID = :COLOR_ID AND "
											+ "EDITION = :EDITION AND "
											+ "EGN_STR = :EGN_STR ");
					supBxiSelectStmt.setBigDecimal("UNIT_ID", unitId);
					supBxiSelectStmt.setString("SUP_DOC_TYPE", supDocType);
					supBxiSelectStmt.setString("SUP_DOC_NUM", supDocNum);
					NamedStatement supBxiDeleteStmt2 = new NamedStatement(TxUnit.getConnection());
					supBxiDeleteStmt2
							.prepare("DELETE FROM SUP_BXI "
									+ "WHERE UNIT_ID = :UNIT_ID AND "
											+ "SUP_DOC_TYPE = :SUP_DOC_TYPE AND "
											+ "SUP_DOC_NUM = :SUP_DOC_NUM AND "
											+ "PROD_CLS_ID = :PROD_CLS_ID AND "
											+ "COLOR_ID = :COLOR_ID AND "
											+ "EDITION = :EDITION AND "
											+ "EGN_STR = :EGN_STR ");
					supBxiDeleteStmt2.setBigDecimal("UNIT_ID", unitId);
					supBxiDeleteStmt2.setString("SUP_DOC_TYPE", supDocType);
					supBxiDeleteStmt2.setString("SUP_DOC_NUM", supDocNum);
					
					// The mode-dependent amounts start at zero and CLOSED starts at "F" before the
					// first item. SUP_BOX is bound straight from qty.
					BigDecimal supBox = BigDecimal.ZERO;
					BigDecimal stkBox = BigDecimal.ZERO;
					BigDecimal expdExtBox = BigDecimal.ZERO;
					BigDecimal extBox = BigDecimal.ZERO;
					BigDecimal expdBndBox = BigDecimal.ZERO;
					BigDecimal bndBox = BigDecimal.ZERO;
					BigDecimal unitQty = BigDecimal.ZERO;
					String closed = "F";
					
					// Each item is applied as a delta. The update runs first and the insert only
					// when it matched no row, so an item seen for the first time gets a row whose
					// amounts equal the deltas.
					for(int i = 0; i < resultRs.recordCount(); i++) {
						Record rec = resultRs.getRecord(i);
						BigDecimal prodClsId = rec.getField("PROD_CLS_ID").getNumber();
						BigDecimal colorId = rec.getField("COLOR_ID").getNumber();
						String edition = rec.getField("EDITION").getString();
						String egnStr = rec.getField("EGN_STR").getString();
						BigDecimal satId = rec.getField("SAT_ID").getNumber();
						unitQty = rec.getField("UNIT_QTY").getNumber();
						BigDecimal qty = rec.getField("QTY").getNumber();
						
						// dfltDmdMode decides where qty goes besides SUP_BOX. With S it is added
						// to STK_BOX and to SD_STK_BXI.BOX, and CLOSED becomes "T". With E it goes
						// to EXPD_EXT_BOX and with B to EXPD_BND_BOX, both keeping CLOSED "F". Any
						// other mode changes only SUP_BOX. For example, qty 5 in mode E turns
						// SUP_BOX 10 and EXPD_EXT_BOX 4 into 15 and 9.
						if (dfltDmdMode.equals("S")) {
							stkBox = qty;
							closed = "T";
							supBxiUpdateStmt.setBigDecimal("PROD_CLS_ID", prodClsId);
							supBxiUpdateStmt.setBigDecimal("COLOR_ID", colorId);
							supBxiUpdateStmt.setString("EDITION", edition);
							supBxiUpdateStmt.setString("EGN_STR", egnStr);
							supBxiUpdateStmt.setBigDecimal("BOX", qty);
							// SD_STK_BXI is keyed without the document, so stock from every supply
							// document of this unit for the same item adds up in one BOX.
							if (supBxiUpdateStmt.executeUpdate() == 0) {
								// SD_STK_BXI not exists yet, insert one
								supBxiInsertStmt.setBigDecimal("PROD_CLS_ID", prodClsId);
								supBxiInsertStmt.setBigDecimal("COLOR_ID", colorId);
								supBxiInsertStmt.setString("EDITION", edition);
								supBxiInsertStmt.setString("EGN_STR", egnStr);
								supBxiInsertStmt.setBigDecimal("SAT_ID", satId);
								supBxiInsertStmt.setBigDecimal("UNIT_QTY", unitQty);
								supBxiInsertStmt.setBigDecimal("BOX", qty);
								supBxiInsertStmt.executeUpdate();
							}
						} else if (dfltDmdMode.equals("E")) {
							expdExtBox = qty;
							closed = "F";
						} else if (dfltDmdMode.equals("B")) {
							expdBndBox = qty;
							closed = "F";
						}
						
						supBxiUpdateStmt2.setBigDecimal("PROD_CLS_ID", prodClsId);
						supBxiUpdateStmt2.setBigDecimal("COLOR_ID", colorId);
						supBxiUpdateStmt2.setString("EDITION", edition);
						supBxiUpdateStmt2.setString("EGN_STR", egnStr);
						// Every amount is added to the stored one, while CLOSED is overwritten
						// with the mode's value on each call.
						supBxiUpdateStmt2.setBigDecimal("SUP_BOX", qty);
						supBxiUpdateStmt2.setBigDecimal("STK_BOX", stkBox);
						supBxiUpdateStmt2.setBigDecimal("EXPD_EXT_BOX", expdExtBox);
						supBxiUpdateStmt2.setBigDecimal("EXPD_BND_BOX", expdBndBox);
						supBxiUpdateStmt2.setString("CLOSED", closed);
						// A new SUP_BXI row starts with the deltas as its amounts and with zero
						// EXT_BOX and BND_BOX, which register never raises.
						if (supBxiUpdateStmt2.executeUpdate() == 0) {
							// SUP_BXI not exists yet, insert one
							supBxiInsertStmt2.setBigDecimal("PROD_CLS_ID", prodClsId);
							supBxiInsertStmt2.setBigDecimal("COLOR_ID", colorId);
							supBxiInsertStmt2.setString("EDITION", edition);
							supBxiInsertStmt2.setString("EGN_STR", egnStr);
							supBxiInsertStmt2.setBigDecimal("SAT_ID", satId);
							supBxiInsertStmt2.setBigDecimal("UNIT_QTY", unitQty);
							supBxiInsertStmt2.setBigDecimal("SUP_BOX", qty);
							supBxiInsertStmt2.setBigDecimal("STK_BOX", stkBox);
							supBxiInsertStmt2.setBigDecimal("EXPD_EXT_BOX", expdExtBox);
							supBxiInsertStmt2.setBigDecimal("EXT_BOX", BigDecimal.ZERO);
							supBxiInsertStmt2.setBigDecimal("EXPD_BND_BOX", expdBndBox);
							supBxiInsertStmt2.setBigDecimal("BND_BOX", BigDecimal.ZERO);
							supBxiInsertStmt2.setString("CLOSED", closed);
							supBxiInsertStmt2.executeUpdate();
						}
						supBxiSelectStmt.setBigDecimal("PROD_CLS_ID", prodClsId);
						supBxiSelectStmt.setBigDecimal("COLOR_ID", colorId);
						supBxiSelectStmt.setString("EDITION", edition);
						supBxiSelectStmt.setString("EGN_STR", egnStr);
						// The totals are read back after the write. The row is sure to exist
						// because the update or insert just ran, so the result of next() is not
						// checked.
						ResultSet rs_select = supBxiSelectStmt.executeQuery();
						rs_select.next();
						BigDecimal supBoxSum = rs_select.getBigDecimal("SUP_BOX");
						BigDecimal stkBoxSum = rs_select.getBigDecimal("STK_BOX");
						BigDecimal expdExtBoxSum = rs_select.getBigDecimal("EXPD_EXT_BOX");
						BigDecimal extBoxSum = rs_select.getBigDecimal("EXT_BOX");
						BigDecimal expdBndBoxSum = rs_select.getBigDecimal("EXPD_BND_BOX");
						BigDecimal bndBoxSum = rs_select.getBigDecimal("BND_BOX");
						rs_select.close();
						
						// A negative SUP_BOX total aborts the whole call and rolls the transaction
						// back. For example, qty -6 against a stored SUP_BOX of 5 leaves -1.
						if (supBoxSum.compareTo(BigDecimal.ZERO) < 0) {
							// 供货数不能小于零
							throw new IllogicException(messages.getString("MSG_SUP_BOX_MUST_BE_NO_LESS_THAN_ZERO"));
						}
						// A row whose six amounts are all zero after the change is removed, and
						// CLOSED plays no part in this test. For example, with SUP_BOX and
						// EXPD_EXT_BOX both 5, qty -5 in mode E brings both to 0 and clears the
						// item.
						if (supBoxSum.compareTo(BigDecimal.ZERO) == 0
							&& stkBoxSum.compareTo(BigDecimal.ZERO) == 0
							&& expdExtBoxSum.compareTo(BigDecimal.ZERO) == 0
							&& extBoxSum.compareTo(BigDecimal.ZERO) == 0
							&& expdBndBoxSum.compareTo(BigDecimal.ZERO) == 0
							&& bndBoxSum.compareTo(BigDecimal.ZERO) == 0) {
							// 供货明细项全部处理完毕，删除供货明细
							supBxiDeleteStmt2.setBigDecimal("PROD_CLS_ID", prodClsId);
							supBxiDeleteStmt2.setBigDecimal("COLOR_ID", colorId);
							supBxiDeleteStmt2.setString("EDITION", edition);
							supBxiDeleteStmt2.setString("EGN_STR", egnStr);
							supBxiDeleteStmt2.executeUpdate();
						}
						
						// Resetting keeps an amount the mode did not set at zero for the next
						// item.
						supBox = BigDecimal.ZERO;
						stkBox = BigDecimal.ZERO;
						expdExtBox = BigDecimal.ZERO;
						expdBndBox = BigDecimal.ZERO;
						extBox = BigDecimal.ZERO;
						bndBox = BigDecimal.ZERO;
					}
					supBxiUpdateStmt.close();
					supBxiInsertStmt.close();
					supBxiUpdateStmt2.close();
					supBxiInsertStmt2.close();
					supBxiDeleteStmt2.close();
					supBxiSelectStmt.close();
					
					// After the items are applied, the document's SUP_PROP row is deleted if no
					// SUP_BXI row of that document is left, so a fully reversed document leaves no
					// property row behind.
					statement.prepare("DELETE FROM SUP_PROP WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM AND NOT EXISTS (SELECT 1 FROM SUP_BXI WHERE SUP_PROP.UNIT_ID = SUP_BXI.UNIT_ID AND SUP_PROP.SUP_DOC_TYPE = SUP_BXI.SUP_DOC_TYPE AND SUP_PROP.SUP_DOC_NUM = SUP_BXI.SUP_DOC_NUM)");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("SUP_DOC_TYPE", supDocType);
					statement.setString("SUP_DOC_NUM", supDocNum);
					statement.executeUpdate();
				} else if(prodFormRule.equals("BK")) {
					// BK item must be converted to the standard SPU/SKU item record set.
					// then call supply.register() to do the rest.
					
					statement.prepare("SELECT PROD_ID, DMD_QTY AS QTY FROM DMD WHERE 1 = 2");
					// The DMD query with WHERE 1 = 2 returns no rows. It runs only so the empty
					// record set gets PROD_ID and QTY fields with DMD's column types to append
					// into.
					RecordSet remapedRs = new RecordSet();
					remapedRs.setTrace(false);	// need not do record logging
					RecordSetHelper.loadFromResultSet(statement.executeQuery(), remapedRs);
					
					// Each item is expanded into products of the same class, color and edition
					// whose spec has an EGN_TBL_DTL row for the item's EGN_STR, each with its
					// per-spec QTY.
					statement.prepare("SELECT A.PROD_ID, B.QTY " +
							"FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) " +
							"WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR");
					for(int i = 0; i < resultRs.recordCount(); i++) {
						Record rec = resultRs.getRecord(i);
						statement.setBigDecimal("PROD_CLS_ID", rec.getField("PROD_CLS_ID").getNumber());
						statement.setBigDecimal("COLOR_ID", rec.getField("COLOR_ID").getNumber());
						statement.setString("EDITION", rec.getField("EDITION").getString());
						statement.setString("EGN_STR", rec.getField("EGN_STR").getString());
						ResultSet rsKPProdList = statement.executeQuery();
						
						while(rsKPProdList.next()) {
							// for every sku, declare a new buffered record in mapped record set
							Record buffRec = remapedRs.append();
							// The product quantity is the spec QTY times the item QTY, so spec QTY
							// 2 and item QTY 3 give 6. An item with no matching product adds
							// nothing.
							buffRec.getField("PROD_ID").setNumber(rsKPProdList.getBigDecimal("PROD_ID"));
							buffRec.getField("QTY").setNumber(rsKPProdList.getBigDecimal("QTY").multiply(rec.getField("QTY").getNumber()));
							rec.post();
						}
						rsKPProdList.close();
					}
					statement.close();
					
					// aggregateRecordSet is given PROD_ID as the key field and QTY as the value
					// field, and its returned record set replaces remapedRs.
					remapedRs = RecordSetHelper.aggregateRecordSet(
											remapedRs, 
											new String[] { "PROD_ID" },
											new String[] { "QTY" });
					// SupplyHome.register does the product-level posting. A false result becomes
					// an exception, so this method also rolls back and returns false with that
					// message.
					SupplyHome supAdapterHome = WaiterFactory.getWaiter(SupplyHome.class);
					if(!supAdapterHome.register(unitId, supDocType, supDocNum, remapedRs, message)) {
						throw new Exception(message.value);
					}
				}
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		} // end of try block
	} // end of register() method
	
	/**
	 * Per-row hooks for ResolveHelper.save in arrange. They check that an edited row belongs to
	 * the session owner and keeps the box balance, and they copy STK_BOX changes into SD_STK_BXI.
	 * One instance lives for one arrange call, so its cache of demand flags lasts just that long.
	 */
	private class SupplyBxiAdapter extends ResolveAdapter {
		private NamedStatement statement;
		/**
		 * Document type mapped to a map of STK_DMD_ENABLED, EXT_DMD_ENABLED and BND_DMD_ENABLED
		 * Boolean values, filled on first use of each type.
		 */
		private HashMap<String, Object> dmdFlagsByDocType = new HashMap<String, Object>();
		
		public SupplyBxiAdapter(NamedStatement statement) throws SQLException {
			this.statement = statement;
		}
		
		public boolean beforeInsert(Record newRecord) throws DataException {
			return false;
		}
		
		/**
		 * Throws DataException with the cause's message if the row belongs to another unit, the
		 * box balance fails, or a disabled demand kind has a nonzero amount. Null box counts in
		 * the new record are set to zero first, so the checks never see null.
		 */
		public boolean beforeUpdate(Record newRecord, Record oldRecord) throws DataException {
			try {
				// 1. 检查当前用户是否有权限编辑该条供货明细项
				BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
				// The owner is compared on the old record. A mismatch throws
				// IllegalArgumentException without a message, so the resulting DataException
				// carries no text.
				if (oldRecord.getField("UNIT_ID").getNumber().compareTo(ownerId) != 0) {
					throw new IllegalArgumentException();
				}
				
				// 2. 检查修改供货明细项箱数时的逻辑是否正确
				if (newRecord.getField("SUP_BOX").isNull()) {
					newRecord.getField("SUP_BOX").setNumber(BigDecimal.ZERO);
				}
				if (newRecord.getField("STK_BOX").isNull()) {
					newRecord.getField("STK_BOX").setNumber(BigDecimal.ZERO);
				}
				if (newRecord.getField("EXPD_EXT_BOX").isNull()) {
					newRecord.getField("EXPD_EXT_BOX").setNumber(BigDecimal.ZERO);
				}
				if (newRecord.getField("EXPD_BND_BOX").isNull()) {
					newRecord.getField("EXPD_BND_BOX").setNumber(BigDecimal.ZERO);
				}
				// EXT_BOX and BND_BOX come from the old record because they are not edited here.
				// For example, SUP 10 passes with STK 4, EXPD_EXT 3, EXT 1, EXPD_BND 2 and BND 0,
				// but STK 5 makes the sum 11 and fails. compareTo ignores scale, so 10 and 10.00
				// match.
				BigDecimal supBox = newRecord.getField("SUP_BOX").getNumber();
				BigDecimal stkBox = newRecord.getField("STK_BOX").getNumber();
				BigDecimal expdExtBox = newRecord.getField("EXPD_EXT_BOX").getNumber();
				BigDecimal extBox = oldRecord.getField("EXT_BOX").getNumber();
				BigDecimal expdBndBox = newRecord.getField("EXPD_BND_BOX").getNumber();
				BigDecimal bndBox = oldRecord.getField("BND_BOX").getNumber();
				if (supBox.compareTo(stkBox.add(expdExtBox).add(extBox).add(expdBndBox).add(bndBox)) != 0) {
					// 请保证供货项箱数成立，即“供应数 = 留存数 + 预发出数 + 外发数 + 预发远发分配数 + 远发分配数”
					throw new IllogicException(messages.getString("MSG_INVALID_BOX_ARRANGED"));
				}
				
				// 3. 检查修改供货明细项箱数时的逻辑是否正确(可选)
				String docType = oldRecord.getField("SUP_DOC_TYPE").getString();
				// Flags default to false. A document type with no SUP_DEF row for the owner's
				// policy is cached as all false, so any nonzero STK_BOX, EXPD_EXT_BOX or
				// EXPD_BND_BOX is then refused.
				boolean stkDmdEnabled = false;
				boolean extDmdEnabled = false;
				boolean bndDmdEnabled = false;
				if (dmdFlagsByDocType.get(docType) != null) {
					stkDmdEnabled = (Boolean) ((HashMap<?, ?>) dmdFlagsByDocType.get(docType)).get("STK_DMD_ENABLED");
					extDmdEnabled = (Boolean) ((HashMap<?, ?>) dmdFlagsByDocType.get(docType)).get("EXT_DMD_ENABLED");
					bndDmdEnabled = (Boolean) ((HashMap<?, ?>) dmdFlagsByDocType.get(docType)).get("BND_DMD_ENABLED");
				} else {
					// The session owner is used as COMPANY_ID, and the first check has already
					// tied it to the row's UNIT_ID.
					statement.prepare("SELECT A.STK_DMD_ENABLED, A.EXT_DMD_ENABLED, A.BND_DMD_ENABLED "
							+ "FROM (SUP_DEF A INNER JOIN COMPANY B ON (A.SD_PLCY_ID = B.SD_PLCY_ID))"
							+ "WHERE A.DOC_TYPE = :DOC_TYPE AND B.COMPANY_ID = :COMPANY_ID");
					statement.setString("DOC_TYPE", docType);
					statement.setBigDecimal("COMPANY_ID", ownerId);
					ResultSet rs = statement.executeQuery();
					if (rs.next()) {
						stkDmdEnabled = BoolStr.getBoolean(rs.getString("STK_DMD_ENABLED"));
						extDmdEnabled = BoolStr.getBoolean(rs.getString("EXT_DMD_ENABLED"));
						bndDmdEnabled = BoolStr.getBoolean(rs.getString("BND_DMD_ENABLED"));
					}
					rs.close();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("STK_DMD_ENABLED", stkDmdEnabled);
					map.put("EXT_DMD_ENABLED", extDmdEnabled);
					map.put("BND_DMD_ENABLED", bndDmdEnabled);
					dmdFlagsByDocType.put(docType, map);
				}
				
				// Only the first disabled kind with a nonzero amount is reported, checked in the
				// order STK, EXT, BND.
				if (!stkDmdEnabled && stkBox.compareTo(BigDecimal.ZERO) != 0) {
					// 供货项停用了留存需求，因此留存数必须为零
					throw new IllogicException(messages.getString("MSG_STK_BOX_IN_SUPPLY_MUST_BE_ZERO"));
				} else if (!extDmdEnabled && expdExtBox.compareTo(BigDecimal.ZERO) != 0) {
					// 供货项停用了预发出需求，因此预发出数必须为零
					throw new IllogicException(messages.getString("MSG_EXPD_EXT_BOX_IN_SUPPLY_MUST_BE_ZERO"));
				} else if (!bndDmdEnabled && expdBndBox.compareTo(BigDecimal.ZERO) != 0) {
					// 供货项停用了远发需求，因此预发远发分配数必须为零
					throw new IllogicException(messages.getString("MSG_EXPD_BND_BOX_IN_SUPPLY_MUST_BE_ZERO"));
				}
			} catch (Exception e) {
				// Every failure, including SQL errors in the flag lookup, leaves as a
				// DataException carrying only the cause's message.
				throw new DataException(e.getMessage()); // 调整失败
			}
			
			return false;
		}
		
		/**
		 * Applies only the change in STK_BOX to SD_STK_BXI, keyed by the old record's unit and
		 * item. For example, STK_BOX going from 4 to 6 adds 2 to BOX, and from 6 to 4 adds -2. An
		 * unchanged STK_BOX writes nothing.
		 */
		public void afterUpdate(Record newRecord, Record oldRecord) throws DataException {
			try {
				if (newRecord.getField("STK_BOX").getNumber().compareTo(oldRecord.getField("STK_BOX").getNumber()) != 0) {
					// 1. 处理 SD_STK_BXI 表
					statement.prepare("UPDATE SD_STK_BXI SET BOX = BOX + :BOX WHERE UNIT_ID = :UNIT_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR ");
					statement.setBigDecimal("UNIT_ID", oldRecord.getField("UNIT_ID").getNumber());
					statement.setBigDecimal("PROD_CLS_ID", oldRecord.getField("PROD_CLS_ID").getNumber());
					statement.setBigDecimal("COLOR_ID", oldRecord.getField("COLOR_ID").getNumber());
					statement.setString("EDITION", oldRecord.getField("EDITION").getString());
					statement.setString("EGN_STR", oldRecord.getField("EGN_STR").getString());
					statement.setBigDecimal("BOX", newRecord.getField("STK_BOX").getNumber().subtract(oldRecord.getField("STK_BOX").getNumber()));
					// With no SD_STK_BXI row for the item yet, the difference itself becomes BOX
					// of a new row, with SAT_ID and UNIT_QTY copied from the old record.
					if (statement.executeUpdate() == 0) {
						// SD_STK_BXI not exists yet, insert one
						statement.prepare("INSERT INTO SD_STK_BXI (UNIT_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX) VALUES (:UNIT_ID, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :SAT_ID, :UNIT_QTY, :BOX)");
						statement.setBigDecimal("UNIT_ID", oldRecord.getField("UNIT_ID").getNumber());
						statement.setBigDecimal("PROD_CLS_ID", oldRecord.getField("PROD_CLS_ID").getNumber());
						statement.setBigDecimal("COLOR_ID", oldRecord.getField("COLOR_ID").getNumber());
						statement.setString("EDITION", oldRecord.getField("EDITION").getString());
						statement.setString("EGN_STR", oldRecord.getField("EGN_STR").getString());
						statement.setBigDecimal("SAT_ID", oldRecord.getField("SAT_ID").getNumber());
						statement.setBigDecimal("UNIT_QTY", oldRecord.getField("UNIT_QTY").getNumber());
						statement.setBigDecimal("BOX", newRecord.getField("STK_BOX").getNumber().subtract(oldRecord.getField("STK_BOX").getNumber()));
						statement.executeUpdate();
					}
				}
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}
		
		public boolean beforeDelete(Record oldRecord) {
			return false;
		}
	}
	
	/*
	 * Unbinds the bindings of the supply document, then registers the negated
	 * supply quantities to reverse them.
	 */
	public boolean deregister(BigDecimal unitId, String supDocType, String supDocNum, VariantHolder<String> message) {
		// PROD_FORM_RULE chooses the tables: KP works on SD_BND_BXI and SUP_BXI, BK on SD_BND and
		// SUP. Without a SUP_DEF row nothing is done and true is returned. Failures roll back the
		// transaction and return false with message.
		try {
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("SELECT A.PROD_FORM_RULE FROM (SUP_DEF A INNER JOIN COMPANY B ON (A.SD_PLCY_ID = B.SD_PLCY_ID))" +
					"WHERE A.DOC_TYPE = :DOC_TYPE AND B.COMPANY_ID = :COMPANY_ID");
			statement.setString("DOC_TYPE", supDocType);
			statement.setBigDecimal("COMPANY_ID", unitId);
			ResultSet rs = statement.executeQuery();
			String prodFormRule = null;
			if(rs.next()) {
				prodFormRule = rs.getString("PROD_FORM_RULE");
			}
			rs.close();
			
			if(prodFormRule != null) {
				if(prodFormRule.equals("KP")) {
					// The document's bindings are loaded in full into a record set before any of
					// them is unbound.
					statement.prepare("SELECT SUP_DOC_TYPE, SUP_DOC_NUM, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX FROM SD_BND_BXI " +
							"WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM ");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("SUP_DOC_TYPE", supDocType);
					statement.setString("SUP_DOC_NUM", supDocNum);
					RecordSet copyRs = new RecordSet();
					RecordSetHelper.loadFromResultSet(statement.executeQuery(), copyRs);
					
					//解绑BXI
					SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
					// The passkey is granted for the duration of the call and revoked afterwards
					// only if the caller did not hold one on entry. The finally block revokes even
					// when unbind fails.
					boolean hasThePassKey = sysUserPaHome.hasPasskey();
					try {
						sysUserPaHome.grantPasskey();
						SdBindingBxiHome sdBindingBxiHome = WaiterFactory.getWaiter(SdBindingBxiHome.class);
						if (!sdBindingBxiHome.unbind(copyRs, message))
							throw new Exception(message.value);
					} finally {
						if (hasThePassKey == false) {
							sysUserPaHome.revokePasskey();
						}
					}
					//恢复采购BXI可绑定数
					statement.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, (0 - SUP_BOX) AS QTY FROM SUP_BXI " +
							"WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM ");
					// QTY is 0 - SUP_BOX, so registering these rows subtracts each item's
					// remaining supply. For example, SUP_BOX 5 gives QTY -5, which brings SUP_BOX
					// to 0 and lets register delete the row once its other amounts are zero too.
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("SUP_DOC_TYPE", supDocType);
					statement.setString("SUP_DOC_NUM", supDocNum);
					RecordSet resultRs = new RecordSet();
					RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultRs);
					// The passkey state is read again, because the finally block above may have
					// revoked it.
					hasThePassKey = sysUserPaHome.hasPasskey();
					try {
						sysUserPaHome.grantPasskey();
						// The home is fetched through WaiterFactory, and a false result becomes an
						// exception so the rollback path below is taken.
						SupplyBxiHome supplyBxiHome = WaiterFactory.getWaiter(SupplyBxiHome.class);
						if(!supplyBxiHome.register(unitId, supDocType, supDocNum, resultRs, message)) {
							throw new Exception(message.value);
						}
					} finally {
						if (hasThePassKey == false) {
							sysUserPaHome.revokePasskey();
						}
					}
					
				} else if(prodFormRule.equals("BK")) {
					// On the BK path, bindings come from SD_BND, and the reversal reads SUP per
					// PROD_ID with QTY = 0 - SUP_QTY before calling SupplyHome.register, with the
					// same passkey handling as the KP path.
					statement.prepare("SELECT SUP_DOC_TYPE, SUP_DOC_NUM, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_ID, QTY FROM SD_BND " +
							"WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM ");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("SUP_DOC_TYPE", supDocType);
					statement.setString("SUP_DOC_NUM", supDocNum);
					RecordSet copyRs = new RecordSet();
					RecordSetHelper.loadFromResultSet(statement.executeQuery(), copyRs);
					
					//解绑绑定
					SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
					boolean hasThePassKey = sysUserPaHome.hasPasskey();
					try {
						sysUserPaHome.grantPasskey();
						SdBindingHome sdBindingHome = WaiterFactory.getWaiter(SdBindingHome.class);
						if(!sdBindingHome.unbind(copyRs, message)) {
							throw new Exception(message.value);
						}
					} finally {
						if (hasThePassKey == false) {
							sysUserPaHome.revokePasskey();
						}
					}
					
					//恢复采购可绑定数
					statement.prepare("SELECT PROD_ID, (0 - SUP_QTY) AS QTY FROM SUP " +
							"WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM ");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("SUP_DOC_TYPE", supDocType);
					statement.setString("SUP_DOC_NUM", supDocNum);
					RecordSet supRs = new RecordSet();
					RecordSetHelper.loadFromResultSet(statement.executeQuery(), supRs);
					
					hasThePassKey = sysUserPaHome.hasPasskey();
					try {
						sysUserPaHome.grantPasskey();
						SupplyHome supplyHome = WaiterFactory.getWaiter(SupplyHome.class);
						if(!supplyHome.register(unitId, supDocType, supDocNum, supRs, message)) {
							throw new Exception(message.value);
						}
					} finally {
						if (hasThePassKey == false) {
							sysUserPaHome.revokePasskey();
						}
					}
				}
			}
			
			// Reached only on success, and the same statement served every query above.
			statement.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
