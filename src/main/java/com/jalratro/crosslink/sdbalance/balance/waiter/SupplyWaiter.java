/*
 * Reads, edits, registers and reverses supply rows in SUP, keyed by unit, supply document type,
 * supply document number and product. get and list run the shared supplyQuery join, with extra
 * filters appended or composed onto it. arrange saves caller-edited rows through ResolveHelper,
 * and SupplyAdapter checks each update and moves stock-up changes into SD_STK. register posts
 * demand quantities into SUP, SD_STK and SUP_PROP according to the document type's default demand
 * mode. deregister unbinds the document's SD_BND rows and then calls register with negated
 * quantities to reverse it. All statements run on the TxUnit connection, and the writing methods
 * mark the transaction for rollback on any failure.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingHome;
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
 * Errors come back as text in the message holder. get rethrows them as RemoteException, while the
 * other methods catch them and return false.
 */
public class SupplyWaiter implements SupplyHome {
	/**
	 * param must be an Object[] holding unitId, supDocType, supDocNum and prodId in that order. A
	 * wrong type fails the cast, and the catch below turns that into a RemoteException. result may
	 * be null, which asks only whether the row exists.
	 */
	public boolean get(Object param, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[])
				param)[0];
			String supDocType = (String) ((Object[])
				param)[1];
			String supDocNum = (String) ((Object[])
				param)[2];
			BigDecimal prodId = (BigDecimal) ((Object[])
				param)[3];
			// A new TransientRecordSet is created only when the holder exists but is empty, so a
			// record set supplied by the caller is filled in place.
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}
			RecordSet ds = result != null ? (RecordSet) result.value : null;
			Connection cn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(cn);

			// supplyQuery ends with a space, so appending the WHERE clause is valid. The four keys
			// select at most the one supply row of a product on a document.
			stmt.
				prepare(
				supplyQuery
				+ " WHERE A.UNIT_ID = :UNIT_ID AND "
				+ "A.SUP_DOC_TYPE = :SUP_DOC_TYPE AND "
				+ "A.SUP_DOC_NUM = :SUP_DOC_NUM AND "
				+ "A.PROD_ID = :PROD_ID");
			stmt.
				setBigDecimal("UNIT_ID", unitId);
			stmt.
				setString("SUP_DOC_TYPE", supDocType);
			stmt.
				setString("SUP_DOC_NUM", supDocNum);
			stmt.
				setBigDecimal("PROD_ID", prodId);
			ResultSet rs = stmt.executeQuery();

			boolean b;
			// With a record set, every matching row is loaded and success means at least one was
			// found. Without one, only the first row is probed.
			if (ds != null) {
				RecordSetHelper.loadFromResultSet(rs, ds);
				b = ds.recordCount() > 0;
			}
			else {
				boolean next = rs.next();
				rs.close();
				b = next;
			}

			stmt.close();

			// When no row is found, the message is built from the MSG_UNKNOWN_OBJECT sentence, the
			// SUP caption and the product id, and false is returned.
			if (b == false) {
				message.value = MessageFormat.
					format(DataModel.getDefault().getSentence(
					"MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption(
					"SUP"),
						   prodId);
			}

			return b;
		}
		catch (Exception ex) {
			throw new RemoteException(ExceptionFormat.format(ex));
		}
	}

	/**
	 * result.value must already hold a RecordSet. criteria is handed to ProvideHelper together
	 * with fieldMap, which turns caller field names into the qualified columns of supplyQuery.
	 */
	public boolean list(Object criteria, VariantHolder<Object> result,
						VariantHolder<String> message) {
		try {
			AttributeJudger.checkEnabled("SD-BALANCE");

			// Keys are the names callers use in criteria; values use the aliases of supplyQuery. A
			// is the SUP subquery, B is UNIT_PROD_CLS, C is SYS_UNIT_OWNER, D is the vendor's
			// SYS_UNIT, E is SUP_PROP and F is the supplier's SYS_UNIT.
			HashMap fieldMap = new HashMap();
			// 供应来源单据
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("SUP_DOC_TYPE", "A.SUP_DOC_TYPE");
			fieldMap.put("SUP_DOC_NUM", "A.SUP_DOC_NUM");
			// 供应来源单据属性
			fieldMap.put("DOC_DATE", "E.DOC_DATE");
			fieldMap.put("SUP_UNIT_ID", "E.SUP_UNIT_ID");
			fieldMap.put("SUP_UNIT_NUM", "F.UNIT_CODE");
			fieldMap.put("SUP_UNIT_NAME", "F.UNIT_NAME");
			// 供应产品
			fieldMap.put("PROD_ID", "A.PROD_ID");
			fieldMap.put("PROD_CODE", "A.PROD_CODE");
			fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
			fieldMap.put("PROD_NAME", "A.PROD_NAME");
			fieldMap.put("COLOR_ID", "A.COLOR_ID");
			fieldMap.put("SPEC_ID", "A.SPEC_ID");
			fieldMap.put("EDITION", "A.EDITION");
			fieldMap.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
			// 供应
			fieldMap.put("SUP_QTY", "A.SUP_QTY");
			fieldMap.put("STK_QTY", "A.STK_QTY");
			fieldMap.put("EXPD_EXT_QTY", "A.EXPD_EXT_QTY");
			fieldMap.put("EXT_QTY", "A.EXT_QTY");
			fieldMap.put("EXPD_BND_QTY", "A.EXPD_BND_QTY");
			fieldMap.put("BND_QTY", "A.BND_QTY");
			fieldMap.put("CLOSED", "A.CLOSED");
			// 代销供应商
			fieldMap.put("VENDER_ID", "B.VENDER_ID");
		    fieldMap.put("VENDER_NUM", "C.UNIT_NUM");
		    fieldMap.put("VENDER_NAME", "D.UNIT_NAME");

			RecordSet ds = (RecordSet) result.value;

			Connection cn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(cn);
			// The session's OWNER_ID topic limits the listing to the current owner's unit and is
			// bound to :UNIT_ID after composing.
			BigDecimal al = (BigDecimal)
			WaiterFactory.getSession().getContext().getTopic(
				"OWNER_ID");

			SysUserPaHome sysUserPaHome = WaiterFactory.
				getWaiter(SysUserPaHome.class);
			// The SUPPLY_VIEW check passes Global.UNKNOWN_ID as the unit. When the check fails,
			// its message becomes the exception text, which the catch hands back with false.
			if (sysUserPaHome.validate(null, "SUPPLY_VIEW",
									   Global.UNKNOWN_ID, message) == false) {
				throw new Exception(message.value);
			}

			// The statement is prepared inside composeSql from supplyQuery, the fixed unit filter
			// and the criteria. For that reason UNIT_ID can only be bound after this call.
			ProvideHelper.composeSql(stmt,
									 supplyQuery, "A.UNIT_ID = :UNIT_ID",
									 "", "", "A.PROD_ID", criteria, fieldMap);
			stmt.setBigDecimal("UNIT_ID", al);
			ResultSet rs = stmt.executeQuery();

			RecordSetHelper.loadFromResultSet(rs, ds);

			stmt.close();

			return true;
		}
		catch (Exception ex) {
			// Only reads happen here, so a failure just reports the message and returns false
			// without marking rollback.
			ExceptionFormat.format(ex, message);

			return false;
		}
	}

	/**
	 * delta must be a DeltaRecordSet of edited SUP rows. After it is saved, result receives a new
	 * DeltaRecordSet copied from it.
	 */
	public boolean arrange(Object delta, VariantHolder<Object> result,
						   VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal al = (BigDecimal)
			WaiterFactory.getSession().getContext().getTopic(
				"OWNER_ID");

			SysUserPaHome sysUserPaHome = WaiterFactory.
				getWaiter(SysUserPaHome.class);
			// Unlike list, the SUPPLY_MODIFY check passes the owner's unit id.
			if (sysUserPaHome.validate(null, "SUPPLY_MODIFY",
									   al, message) == false) {
				throw new Exception(message.value);
			}

			// This statement is shared with SupplyAdapter for its policy lookups and SD_STK
			// writes. It is closed only after save has returned.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "SUP";
			resolveHelper.option = 1;
			resolveHelper.listener = new SupplyAdapter(stmt);
			// The key columns and EXT_QTY, BND_QTY and CLOSED are passed as omitted fields.
			// beforeUpdate likewise reads EXT_QTY and BND_QTY from the old record, not the edited
			// one.
			resolveHelper.omitFields = new String[] {
				"UNIT_ID", "SUP_DOC_TYPE", "SUP_DOC_NUM", "PROD_ID", "EXT_QTY",
				"BND_QTY", "CLOSED"};

			resolveHelper.save( (DeltaRecordSet) delta);

			DeltaRecordSet newDelta = new DeltaRecordSet();

			// The saved delta is copied into a fresh set, and that copy is what the caller gets
			// back.
			RecordSetHelper.saveToDeltaRecordSet( (DeltaRecordSet) delta,
												 newDelta);

			result.value = newDelta;

			stmt.close();

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			// Marking rollback undoes any SUP and SD_STK writes made by earlier rows of the same
			// delta.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Listener for one arrange call. policyCache maps a document type to its three enable flags,
	 * so many rows of one type query SUP_DEF once. afterUpdate relies on entries that beforeUpdate
	 * has filled.
	 */
	private class SupplyAdapter
			extends ResolveAdapter {
		private NamedStatement stmt;
		private HashMap<String, Object> policyCache = new HashMap<>();

		public SupplyAdapter(NamedStatement stmt) throws SQLException {
			this.stmt = stmt;
		}

		public boolean beforeInsert(Record record) throws DataException {
			return false;
		}

		/**
		 * Checks ownership, turns null quantities into zero, enforces the balance rule and then
		 * the document type's policy. Any failure becomes a DataException.
		 */
		public boolean beforeUpdate(Record newRecord, Record oldRecord) throws
				DataException {
			try {
				// 确认维护权限
				BigDecimal al = (BigDecimal)
				WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID");

				// The row's unit must equal the session owner. A mismatch throws without a
				// message, so the resulting DataException carries a null message.
				if (oldRecord.getField("UNIT_ID").getNumber().compareTo(al) !=
					0) {
					throw new IllegalArgumentException();
				}

				// 校正数值格式
				if (newRecord.getField("SUP_QTY").isNull()) {
					// Null quantities are set to zero on the edited record itself, so the sum
					// below never meets null and zero is what gets saved.
					newRecord.getField("SUP_QTY").setNumber(BigDecimal.ZERO);
				}
				if (newRecord.getField("STK_QTY").isNull()) {
					newRecord.getField("STK_QTY").setNumber(BigDecimal.ZERO);
				}
				if (newRecord.getField("EXPD_EXT_QTY").isNull()) {
					newRecord.getField("EXPD_EXT_QTY").setNumber(BigDecimal.ZERO);
				}
				if (newRecord.getField("EXPD_BND_QTY").isNull()) {
					newRecord.getField("EXPD_BND_QTY").setNumber(BigDecimal.ZERO);
				}

				// 检查调配的正确性
				BigDecimal supQty = newRecord.getField("SUP_QTY").getNumber();
				BigDecimal stkQty = newRecord.getField("STK_QTY").getNumber();
				BigDecimal expdExtQty = newRecord.getField("EXPD_EXT_QTY").getNumber();
				// EXT_QTY and BND_QTY come from oldRecord, the values before the edit.
				BigDecimal extQty = oldRecord.getField("EXT_QTY").getNumber();
				BigDecimal expdBndQty = newRecord.getField("EXPD_BND_QTY").getNumber();
				BigDecimal bndQty = oldRecord.getField("BND_QTY").getNumber();
				// SUP_QTY must equal the sum of the five parts. Example: SUP 10 with STK 3,
				// EXPD_EXT 2, EXT 1, EXPD_BND 4 and BND 0 sums to 10 and passes; raising STK to 4
				// gives 11 and fails with MSG_INVALID_QTY_ARRANGED.
				if (supQty.compareTo(stkQty.add(expdExtQty).add(extQty).add(expdBndQty).add(bndQty)) != 0) {
					throw new IllogicException(messages.
						getString("MSG_INVALID_QTY_ARRANGED"));
				}

				// 检查是否允许备货或预订调配
				String supDocType = oldRecord.getField("SUP_DOC_TYPE").getString();
				// All flags start false. If SUP_DEF has no row for the type under the company's
				// policy, every nonzero staged quantity is rejected.
				boolean stkDmdEnabled = false, extDmdEnabled = false, bndDmdEnabled = false;
				if (policyCache.get(supDocType) != null) {
					stkDmdEnabled = (Boolean)((HashMap)policyCache.get(supDocType)).get(
						"STK_DMD_ENABLED");
					extDmdEnabled = (Boolean)((HashMap)policyCache.get(supDocType)).get(
						"EXT_DMD_ENABLED");
					bndDmdEnabled = (Boolean)((HashMap)policyCache.get(supDocType)).get(
						"BND_DMD_ENABLED");
				}
				else {
					// The owner id is bound as COMPANY_ID to find the company's supply-demand
					// policy.
					stmt.
						prepare(
						"SELECT A.STK_DMD_ENABLED, A.EXT_DMD_ENABLED, A.BND_DMD_ENABLED "
						+ "FROM (SUP_DEF A INNER JOIN COMPANY B ON "
						+ "(A.SD_PLCY_ID = B.SD_PLCY_ID))"
						+ "WHERE A.DOC_TYPE = :DOC_TYPE AND B.COMPANY_ID = :COMPANY_ID");
					stmt.setString("DOC_TYPE", supDocType);
					stmt.setBigDecimal("COMPANY_ID", al);
					ResultSet rs = stmt.executeQuery();

					if (rs.next()) {
						stkDmdEnabled = BoolStr.getBoolean(rs.getString(
								"STK_DMD_ENABLED"));
						extDmdEnabled = BoolStr.getBoolean(rs.getString(
								"EXT_DMD_ENABLED"));
						bndDmdEnabled = BoolStr.getBoolean(rs.getString(
								"BND_DMD_ENABLED"));
					}
					rs.close();

					// The flags are cached even when no row was found, so the false result is also
					// remembered for later rows.
					HashMap hm = new HashMap();
					hm.put("STK_DMD_ENABLED", Boolean.valueOf(stkDmdEnabled));
					hm.put("EXT_DMD_ENABLED", Boolean.valueOf(extDmdEnabled));
					hm.put("BND_DMD_ENABLED", Boolean.valueOf(bndDmdEnabled));
					policyCache.put(supDocType, hm);
				}
				// Each staged quantity must stay zero unless the policy enables that kind of
				// demand.
				if (!stkDmdEnabled && stkQty.compareTo(BigDecimal.ZERO) != 0) {
					throw new IllogicException(messages.
						getString("MSG_STK_QTY_IN_SUPPLY_MUST_BE_ZERO"));
				}
				if (!extDmdEnabled && expdExtQty.compareTo(BigDecimal.ZERO) != 0) {
					throw new IllogicException(messages.
					getString("MSG_EXPD_EXT_QTY_IN_SUPPLY_MUST_BE_ZERO"));
				}
				if (!bndDmdEnabled && expdBndQty.compareTo(BigDecimal.ZERO) != 0) {
					throw new IllogicException(messages.
					getString("MSG_EXPD_BND_QTY_IN_SUPPLY_MUST_BE_ZERO"));
				}

			}
			catch (Exception ex) {
				throw new DataException(ex.getMessage());
			}
			return false;
		}

		// 仅在调配备货数量时更新备货资源
		public void afterUpdate(Record newRecord, Record oldRecord) throws DataException {
			try {
				// Only a change in STK_QTY matters. new minus old is added to SD_STK for the unit
				// and product; for example, STK_QTY going from 3 to 5 adds 2. Nothing happens
				// unless the cached policy for the type enables stock-up.
				if (newRecord.getField("STK_QTY").getNumber().compareTo(
					oldRecord.getField("STK_QTY").getNumber()) != 0) {
					String supDocType = oldRecord.getField("SUP_DOC_TYPE").
							getString();
					if (policyCache.get(supDocType) != null &&
						(Boolean) ((HashMap) policyCache.get(supDocType)).get(
							"STK_DMD_ENABLED")) {
						stmt.
							prepare(
							"UPDATE SD_STK SET QTY = QTY + :QTY "
							+ "WHERE UNIT_ID = :UNIT_ID AND PROD_ID = :PROD_ID");
						stmt.setBigDecimal("UNIT_ID", oldRecord.getField(
								"UNIT_ID").getNumber());
						stmt.setBigDecimal("PROD_ID", oldRecord.getField(
								"PROD_ID").getNumber());
						stmt.
							setBigDecimal("QTY", newRecord.getField(
								"STK_QTY").getNumber().subtract(oldRecord.
								getField("STK_QTY").getNumber()));
						// Zero updated rows means the unit has no SD_STK row for the product yet,
						// so one is inserted with the difference as its quantity.
						if (stmt.executeUpdate() == 0) {
							stmt.
								prepare(
								"INSERT INTO SD_STK (UNIT_ID, PROD_ID, QTY) "
								+ "VALUES (:UNIT_ID, :PROD_ID, :QTY)");
							stmt.setBigDecimal("UNIT_ID", oldRecord.getField(
									"UNIT_ID").getNumber());
							stmt.setBigDecimal("PROD_ID", oldRecord.getField(
									"PROD_ID").getNumber());
							stmt.
								setBigDecimal("QTY", newRecord.getField(
									"STK_QTY").getNumber().subtract(oldRecord.
									getField("STK_QTY").getNumber()));
							stmt.executeUpdate();
						}
					}
				}
			}
			catch (Exception ex) {
				throw new DataException(ex.getMessage());
			}
		}

		public boolean beforeDelete(Record record) {
			return false;
		}
	}

	// 登记供应事务，即将业务请购转化为备货、预订、外请购任务
	public boolean register(BigDecimal unitId, String docType, String docNum, Object dmd, VariantHolder<String> message) {
		try {
			// dmd must be a RecordSet with PROD_ID and QTY per row, and negative QTY reverses
			// earlier registrations, as deregister does. An empty set returns true without
			// touching the database.
			RecordSet dmdSet = (RecordSet) dmd;

			if (dmdSet.recordCount() == 0) {
				return true;
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ResultSet rs;

			// 获取供应来源单据类型的缺省供需模式、供应来源单据属性取值规则
			String dfltDmdMode = null, propFml = null;
			// Reads the type's default demand mode and property formula under the policy of
			// company unitId. No row, or a null mode, registers nothing and returns true.
			stmt.prepare("SELECT A.DFLT_DMD_MODE, A.PROP_FML "
					 + "FROM (SUP_DEF A INNER JOIN COMPANY B ON "
					 + "(A.SD_PLCY_ID = B.SD_PLCY_ID)) "
					 + "WHERE A.DOC_TYPE = :DOC_TYPE AND B.COMPANY_ID = :COMPANY_ID");
			stmt.setString("DOC_TYPE", docType);
			stmt.setBigDecimal("COMPANY_ID", unitId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				dfltDmdMode = rs.getString("DFLT_DMD_MODE");
				propFml = rs.getString("PROP_FML");
			}
			rs.close();
			stmt.close();

			if (dfltDmdMode == null) {
				return true;
			}

			// 获取供应来源单据属性取值规则中的映射规则
			// FORMAT: 供应单据原属性标识:来源单据属性标识+供应单据原属性标识:来源单据属性标识+...
			String mapFml = null;			if (propFml != null && propFml.length() > 0) {
				// Terms are separated by ';' and split on '='; the first MAP term supplies the
				// mapping. Example: "X=1;MAP=BILL_DATE:DOC_DATE" gives mapFml
				// "BILL_DATE:DOC_DATE".
				String[] terms = propFml.split(";");
				for (String term : terms) {
					String[] subterms = term.split("=");
					if (subterms.length >= 2 && subterms[0].equals("MAP")) {
						mapFml = subterms[1];
						break;
					}
				}
			}
			// 构造供应来源单据属性字段与来源单据属性字段的映射表
			HashMap fieldMap = null;
			if (mapFml != null && mapFml.length() > 0) {
				fieldMap = new HashMap();
				// '+' is escaped because split takes a regular expression.
				String[] fstTerms = mapFml.split("\\+");
				for (String fstTerm : fstTerms) {
					String[] sndTerms = fstTerm.split(":");
					if (sndTerms.length >= 2) {
						// The part after the colon becomes the key, a SUP_PROP column. The part
						// before it is the source document field. Example: "BILL_DATE:DOC_DATE"
						// fills SUP_PROP.DOC_DATE from the document's BILL_DATE. A repeated column
						// keeps the last term.
						fieldMap.put(sndTerms[1], sndTerms[0]);
					}
				}
			}

			// 获取来源单据
			Record doc = null;
			String[] fieldNames = fieldMap == null ? new String[0] :
				(String[])fieldMap.keySet().toArray(new String[0]);
			if (fieldNames.length > 0) {
				// The document is read only when a mapping exists. Its home class name comes from
				// DocIntf.getHome(docType), and it is fetched with {unitId, docNum} into a
				// four-slot array whose first slot is prepared. If get fails, doc stays null and
				// every mapped column is stored as NULL.
				EntityMonoReadable docHome = (EntityMonoReadable)WaiterFactory.
					getWaiter(Class.forName(DocIntf.getHome(docType)));
				VariantHolder docRsh = new VariantHolder();

				docRsh.value = new RecordSet[4];
				((RecordSet[])docRsh.value)[0] = new RecordSet();
				if (docHome.get(new Object[] {unitId, docNum}, docRsh, message)) {
					doc = ((RecordSet[])docRsh.value)[0].getRecord(0);
				}
			}

			// 插入或更新供应来源单据属性
			stmt.prepare("UPDATE SUP_PROP SET DOC_DATE = DOC_DATE "
						 + "WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM");
			// Setting DOC_DATE to itself changes nothing. Its affected-row count tests whether a
			// SUP_PROP row exists, so an existing row is never refreshed, only a missing one
			// inserted.
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("SUP_DOC_TYPE", docType);
			stmt.setString("SUP_DOC_NUM", docNum);
			if (stmt.executeUpdate() == 0) {
				// Example: fieldNames [DOC_DATE, SUP_UNIT_ID] gives "INSERT INTO SUP_PROP
				// (UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM, DOC_DATE, SUP_UNIT_ID) VALUES (:UNIT_ID,
				// :SUP_DOC_TYPE, :SUP_DOC_NUM, :DOC_DATE, :SUP_UNIT_ID)". Binding is by name, so
				// the key order of the map does not matter.
				StringBuffer sql = new StringBuffer();
				sql.append("INSERT INTO SUP_PROP ");
				sql.append("(UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM");
				for (String fieldName : fieldNames) {
					sql.append(", " + fieldName);
				}
				sql.append(") VALUES ");
				sql.append("(:UNIT_ID, :SUP_DOC_TYPE, :SUP_DOC_NUM");
				for (String fieldName : fieldNames) {
					sql.append(", :" + fieldName);
				}
				sql.append(")");
				stmt.prepare(sql.toString());

				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("SUP_DOC_TYPE", docType);
				stmt.setString("SUP_DOC_NUM", docNum);
				for (String fieldName : fieldNames) {
					// DOC_DATE is bound as a date, SUP_UNIT_ID as a number and every other column
					// as a string. A missing document, a missing field or a null field binds a
					// typed NULL.
					RecordField docField = doc == null ? null:
							doc.getField((String) fieldMap.get(fieldName));
					boolean isNull = docField == null || docField.isNull();
					if (fieldName.equals("DOC_DATE")) {
						if (!isNull) {
							// The date is converted to java.sql.Date through its millisecond
							// value.
							stmt.setDate(fieldName, new Date(docField.getDate().getTime()));
						}
						else {
							stmt.setNull(fieldName, Types.DATE);
						}

					}
					else if (fieldName.equals("SUP_UNIT_ID")) {
						if (!isNull) {
							stmt.setBigDecimal(fieldName, docField.getNumber());
						}
						else {
							stmt.setNull(fieldName, Types.NUMERIC);
						}
					}
					else {
						if (!isNull) {
							stmt.setString(fieldName, docField.getString());
						}
						else {
							stmt.setNull(fieldName, Types.VARCHAR);
						}
					}
				}

				stmt.executeUpdate();
			}

			// 更新或插入供应资源
			NamedStatement stmtStkUpdate = new NamedStatement(TxUnit.
				getConnection());
			// All six statements are prepared once before the loop and the fixed keys bound here.
			// Inside the loop only the product and quantities are set.
			stmtStkUpdate.
				prepare(
				"UPDATE SD_STK SET QTY = QTY + :QTY "
				+ "WHERE UNIT_ID = :UNIT_ID AND PROD_ID = :PROD_ID ");
			stmtStkUpdate.setBigDecimal("UNIT_ID", unitId);
			NamedStatement stmtStkInsert = new NamedStatement(TxUnit.
				getConnection());
			stmtStkInsert.
				prepare(
				"INSERT INTO SD_STK (UNIT_ID, PROD_ID, QTY) "
				+ "VALUES (:UNIT_ID, :PROD_ID, :QTY)");
			stmtStkInsert.setBigDecimal("UNIT_ID", unitId);

			// 更新或插入供应
			NamedStatement stmtSupUpdate = new NamedStatement(TxUnit.
				getConnection());
			// Quantities are added to an existing row, while CLOSED is overwritten with this
			// call's value.
			stmtSupUpdate.
				prepare(
				"UPDATE SUP SET SUP_QTY = SUP_QTY + :SUP_QTY"
				+ ", STK_QTY = STK_QTY + :STK_QTY"
				+ ", EXPD_EXT_QTY = EXPD_EXT_QTY + :EXPD_EXT_QTY"
				+ ", EXPD_BND_QTY = EXPD_BND_QTY + :EXPD_BND_QTY"
				+ ", CLOSED = :CLOSED "
				+ "WHERE UNIT_ID = :UNIT_ID AND "
				+ "SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM AND "
				+ "PROD_ID = :PROD_ID ");
			stmtSupUpdate.setBigDecimal("UNIT_ID", unitId);
			stmtSupUpdate.setString("SUP_DOC_TYPE", docType);
			stmtSupUpdate.setString("SUP_DOC_NUM", docNum);
			NamedStatement stmtSupInsert = new NamedStatement(TxUnit.
				getConnection());
			// A new row starts with EXT_QTY and BND_QTY at zero; only the demand mode's bucket and
			// SUP_QTY carry the quantity.
			stmtSupInsert.
				prepare(
				"INSERT INTO SUP"
				+ " (UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM, PROD_ID"
				+ ", SUP_QTY, STK_QTY, EXPD_EXT_QTY, EXT_QTY, EXPD_BND_QTY, BND_QTY, CLOSED) "
				+ "VALUES"
				+ "(:UNIT_ID, :SUP_DOC_TYPE, :SUP_DOC_NUM, :PROD_ID"
				+ ", :SUP_QTY, :STK_QTY, :EXPD_EXT_QTY, :EXT_QTY, :EXPD_BND_QTY, :BND_QTY, :CLOSED)");
			stmtSupInsert.setBigDecimal("UNIT_ID", unitId);
			stmtSupInsert.setString("SUP_DOC_TYPE", docType);
			stmtSupInsert.setString("SUP_DOC_NUM", docNum);
			NamedStatement stmtSupSelect = new NamedStatement(TxUnit.
					getConnection());
			stmtSupSelect.
			prepare(
			"SELECT SUP_QTY, STK_QTY, EXPD_EXT_QTY, EXT_QTY, EXPD_BND_QTY, BND_QTY "
			+ "FROM SUP "
			+ "WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM "
			+ "AND PROD_ID = :PROD_ID ");
			stmtSupSelect.setBigDecimal("UNIT_ID", unitId);
			stmtSupSelect.setString("SUP_DOC_TYPE", docType);
			stmtSupSelect.setString("SUP_DOC_NUM", docNum);
			NamedStatement stmtSupDelete = new NamedStatement(TxUnit.
					getConnection());
			stmtSupDelete.
			prepare(
			"DELETE FROM SUP WHERE UNIT_ID = :UNIT_ID AND "
			+ "SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM "
			+ "AND PROD_ID = :PROD_ID ");
			stmtSupDelete.setBigDecimal("UNIT_ID", unitId);
			stmtSupDelete.setString("SUP_DOC_TYPE", docType);
			stmtSupDelete.setString("SUP_DOC_NUM", docNum);

			BigDecimal supQty = BigDecimal.ZERO, extQty = BigDecimal.ZERO;
			BigDecimal stkQty = BigDecimal.ZERO, expdExtQty = BigDecimal.ZERO;
			BigDecimal expdBndQty = BigDecimal.ZERO, bndQty = BigDecimal.ZERO;
			// closed stays "F" unless mode S sets it to "T". The mode is fixed for the whole loop,
			// so every row gets the same value.
			BigDecimal tmpQty; String closed = "F";
			for (int i = 0; i < dmdSet.recordCount(); ++i) {
				// 获取情求产品及数量
				Record dmdRecord = dmdSet.getRecord(i);
				BigDecimal prodId = dmdRecord.getField("PROD_ID").getNumber();
				tmpQty = dmdRecord.getField("QTY").getNumber();
				supQty = tmpQty;

				// 更新备货中供应资源及本次备货生成的供应
				if (dfltDmdMode.equals("S")) {
					// Example with QTY 5: mode S adds 5 to SUP_QTY and STK_QTY, sets CLOSED 'T'
					// and adds 5 to SD_STK. Mode E adds 5 to EXPD_EXT_QTY, mode B adds 5 to
					// EXPD_BND_QTY, and any other mode changes only SUP_QTY.
					stkQty = tmpQty; closed = "T";
					stmtStkUpdate.setBigDecimal("PROD_ID", prodId);
					stmtStkUpdate.setBigDecimal("QTY", tmpQty);
					if (stmtStkUpdate.executeUpdate() == 0) {
						stmtStkInsert.setBigDecimal("PROD_ID", prodId);
						stmtStkInsert.setBigDecimal("QTY", tmpQty);
						stmtStkInsert.executeUpdate();
					}
				// 本次预订生成的供应
				} else if (dfltDmdMode.equals("E")) {
					expdExtQty = tmpQty; closed = "F";
				// 本次外请购生成的供应
				} else if (dfltDmdMode.equals("B")) {
					expdBndQty = tmpQty; closed = "F";
				}

				stmtSupUpdate.setBigDecimal("PROD_ID", prodId);
				stmtSupUpdate.setBigDecimal("SUP_QTY", supQty);
				stmtSupUpdate.setBigDecimal("STK_QTY", stkQty);
				stmtSupUpdate.setBigDecimal("EXPD_EXT_QTY", expdExtQty);
				stmtSupUpdate.setBigDecimal("EXPD_BND_QTY", expdBndQty);
				stmtSupUpdate.setString("CLOSED", closed);
				if (stmtSupUpdate.executeUpdate() == 0) {
					stmtSupInsert.setBigDecimal("PROD_ID", prodId);
					stmtSupInsert.setBigDecimal("SUP_QTY", supQty);
					stmtSupInsert.setBigDecimal("STK_QTY", stkQty);
					stmtSupInsert.setBigDecimal("EXPD_EXT_QTY", expdExtQty);
					stmtSupInsert.setBigDecimal("EXT_QTY", BigDecimal.ZERO);
					stmtSupInsert.setBigDecimal("EXPD_BND_QTY", expdBndQty);
					stmtSupInsert.setBigDecimal("BND_QTY", BigDecimal.ZERO);
					stmtSupInsert.setString("CLOSED", closed);
					stmtSupInsert.executeUpdate();
				}

				// 检查供应的正确性
				stmtSupSelect.setBigDecimal("PROD_ID", prodId);
				// The row was just written by the update or insert, so it exists and is re-read to
				// check the totals. A negative SUP_QTY, such as 3 reversed by -5, aborts the whole
				// call and marks rollback.
				rs = stmtSupSelect.executeQuery();
				rs.next();
				supQty = rs.getBigDecimal("SUP_QTY");
				stkQty = rs.getBigDecimal("STK_QTY");
				expdExtQty = rs.getBigDecimal("EXPD_EXT_QTY");
				extQty = rs.getBigDecimal("EXT_QTY");
				expdBndQty = rs.getBigDecimal("EXPD_BND_QTY");
				bndQty = rs.getBigDecimal("BND_QTY");
				rs.close();
				if (supQty.compareTo(BigDecimal.ZERO) < 0) {
					throw new IllogicException(
							messages.getString("MSG_SUP_QTY_MUST_BE_NO_LESS_THAN_ZERO"));
				}

				// 对于供应数量、备货数量、预订数量、外请购数量均为零的供应，删除供应
				if (supQty.compareTo(BigDecimal.ZERO) == 0 &&
					stkQty.compareTo(BigDecimal.ZERO) == 0 &&
					expdExtQty.compareTo(BigDecimal.ZERO) == 0 &&
					extQty.compareTo(BigDecimal.ZERO) == 0 &&
					expdBndQty.compareTo(BigDecimal.ZERO) == 0 &&
					bndQty.compareTo(BigDecimal.ZERO) == 0) {
					// A row whose six quantities are all zero is removed. Example: SUP_QTY 5 and
					// STK_QTY 5 in mode S, reversed with -5, become zero and are deleted.
					stmtSupDelete.setBigDecimal("PROD_ID", prodId);
					stmtSupDelete.executeUpdate();
				}

				// Resetting makes each product start from zero in the buckets its mode does not
				// assign.
				supQty = BigDecimal.ZERO;
				stkQty = BigDecimal.ZERO;
				expdExtQty = BigDecimal.ZERO;
				expdBndQty = BigDecimal.ZERO;
				supQty = BigDecimal.ZERO;
				supQty = BigDecimal.ZERO;
			}
			stmtStkUpdate.close();
			stmtStkInsert.close();
			stmtSupUpdate.close();
			stmtSupInsert.close();
			stmtSupDelete.close();
			stmtSupSelect.close();

			// 删除无用的供应来源单据属性
			stmt.prepare("DELETE FROM SUP_PROP WHERE "
						 + "UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM AND "
						 + "NOT EXISTS (SELECT 1 FROM SUP WHERE "
						 + "SUP_PROP.UNIT_ID = SUP.UNIT_ID AND "
						 + "SUP_PROP.SUP_DOC_TYPE = SUP.SUP_DOC_TYPE AND "
						 + "SUP_PROP.SUP_DOC_NUM = SUP.SUP_DOC_NUM)");
			// The document's SUP_PROP row is removed once no SUP row for it remains, for example
			// after a full reversal deleted them all.
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("SUP_DOC_TYPE", docType);
			stmt.setString("SUP_DOC_NUM", docNum);
			stmt.executeUpdate();

			stmt.close();

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();

			return false;
		}
	}

	// 登记供应注销事务，即解除一组相关业务请购任务，并注销供应来源单据
	public boolean deregister(BigDecimal unitId, String docType, String docNum, VariantHolder<String> message) {
		try {
			// Unbinding runs first; the reversal query then reads SUP within the same transaction
			// after it has finished.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// 查询指定供应来源单据所有已绑定的备货任务，并解除业务绑定关系
			stmt.prepare("SELECT SUP_DOC_TYPE, SUP_DOC_NUM, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_ID, QTY "
				 + "FROM SD_BND WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("SUP_DOC_TYPE", docType);
			stmt.setString("SUP_DOC_NUM", docNum);
			RecordSet bnd = new RecordSet();
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bnd);
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Whether the caller already held a passkey is recorded first. The passkey is granted
			// for the call, and the finally block revokes it only if this method granted it, even
			// when the call fails.
			boolean hasPasskey = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();
				if (!WaiterFactory.getWaiter(SdBindingHome.class).unbind(bnd, message)) {
					throw new Exception(message.value);
				}
			}
			finally {
				if (!hasPasskey) {
					sysUserPaHome.revokePasskey();
				}
			}

			// 生成供应注销请求数据集
			stmt.prepare("SELECT PROD_ID, (0 - SUP_QTY) AS QTY FROM SUP "
				 + "WHERE UNIT_ID = :UNIT_ID AND SUP_DOC_TYPE = :SUP_DOC_TYPE AND SUP_DOC_NUM = :SUP_DOC_NUM ");
			// 0 - SUP_QTY builds a demand set in register's shape. Example: SUP_QTY 8 gives QTY
			// -8, which register adds back to bring SUP_QTY to 0.
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("SUP_DOC_TYPE", docType);
			stmt.setString("SUP_DOC_NUM", docNum);
			RecordSet dmd = new RecordSet();
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dmd);
			// The passkey state is read again because the first block may have revoked it.
			hasPasskey = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();
				if (!WaiterFactory.getWaiter(SupplyHome.class).register(unitId, docType, docNum, dmd, message)) {
					throw new Exception(message.value);
				}
			}
			finally {
				if (!hasPasskey) {
					sysUserPaHome.revokePasskey();
				}
			}

			stmt.close();

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Inner joins drop SUP rows whose product or product class is missing. Left joins keep rows
	 * without a vendor setting or document properties, with nulls in those columns. There is no
	 * WHERE clause; callers add one, and the trailing space keeps the appended text apart.
	 */
	private static final String supplyQuery =
			"SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE"
		 + ", A.PROD_NAME, A.COLOR_ID, A.SPEC_ID, A.EDITION, A.SPEC_GRP_ID"
		 + ", A.SUP_QTY, A.STK_QTY, A.EXPD_EXT_QTY, A.EXT_QTY"
		 + ", A.EXPD_BND_QTY, A.BND_QTY, A.CLOSED"
		 + ",B.VENDER_ID, C.UNIT_NUM AS VENDER_NUM, D.UNIT_NAME AS VENDER_NAME"
		 // 供应来源单据
		 + ",  A.SUP_DOC_TYPE, A.SUP_DOC_NUM, E.DOC_DATE, E.SUP_UNIT_ID"
		 + ", F.UNIT_CODE AS SUP_UNIT_NUM, F.UNIT_NAME AS SUP_UNIT_NAME"
		 + ", E.DOC_PROP_1, E.DOC_PROP_2, E.DOC_PROP_3, E.DOC_PROP_4, E.DOC_PROP_5"
		 + " FROM ((((("
		 + "(SELECT A.UNIT_ID, A.SUP_DOC_TYPE, A.SUP_DOC_NUM, A.PROD_ID"
		 + ", B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME"
		 + ", B.COLOR_ID, B.SPEC_ID, B.EDITION, C.SPEC_GRP_ID"
		 + ", A.SUP_QTY, A.STK_QTY, A.EXPD_EXT_QTY, A.EXT_QTY"
		 + ", A.EXPD_BND_QTY, A.BND_QTY, A.CLOSED"
		 + " FROM ((SUP A "
		 + " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))) A "
		 + "LEFT OUTER JOIN UNIT_PROD_CLS B ON "
		 + "(A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)"
		 + ") LEFT OUTER JOIN SYS_UNIT_OWNER C ON "
		 + "(B.UNIT_ID = C.OWNER_ID AND B.VENDER_ID = C.UNIT_ID)"
		 + ") LEFT OUTER JOIN SYS_UNIT D ON "
		 + "(B.VENDER_ID = D.UNIT_ID)"
		 // 供应来源单据属性
		 + ") LEFT OUTER JOIN SUP_PROP E ON "
		 + "(A.UNIT_ID = E.UNIT_ID AND A.SUP_DOC_TYPE = E.SUP_DOC_TYPE AND A.SUP_DOC_NUM = E.SUP_DOC_NUM)"
		 + ") LEFT OUTER JOIN SYS_UNIT F ON "
		 + "(E.SUP_UNIT_ID = F.UNIT_ID))"
		 + " ";

	/**
	 * The bundle named Res in this package is loaded when the class initializes. A missing key
	 * throws MissingResourceException, which ends in the same failure path as other errors.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle(
		SupplyWaiter.class.getPackage().getName() + ".Res");
}
