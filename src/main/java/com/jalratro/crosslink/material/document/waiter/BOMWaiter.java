/*
 * Serves bill-of-materials documents made of one header row in BOM, component rows in BOM_DTL and
 * derived requirement rows in BOM_CALC. Reads fill caller-supplied or fresh TransientRecordSet
 * pairs from the two shared SELECT templates. Writes take a pair of DeltaRecordSets and pass them
 * to ResolveHelper, after a SysUserPaHome permission check. Every statement is scoped to the
 * session's OWNER_ID, and rows whose BOM_STATUS is D are hidden from reads. calculate flattens a
 * BOM into BOM_CALC and sets CALCULATED to T, but refuses while any sub-BOM is still F; modify
 * calls markDirty, which sets CALCULATED back to F for the BOM and, recursively, for every
 * calculated BOM that uses it.
 */
package com.jalratro.crosslink.material.document.waiter;

import com.jalratro.crosslink.material.document.homeintf.BOMHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Bill of materials.
 *
 * <p>物料清单。
 */
public class BOMWaiter implements BOMHome {
	/**
	 * The resource bundle.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(BOMWaiter.class.getPackage().getName() + ".Res");

	/**
	 * The default SQL query for the header record set.
	 */
	private static final String headerQuery = "SELECT A.UNIT_ID, A.BOM_ID, A.BOM_NUM, A.DESCRIPTION, A.CALCULATED,"
			+ " A.BOM_STATUS, A.OPR_ID, B.PRSNL_CODE AS OPR_CODE, B.FULL_NAME AS OPR_NAME, A.UPD_TIME, A.REMARKS"
			+ " FROM (BOM A LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID))";

	/**
	 * The default SQL query for the component record set.
	 */
	private static final String componentQuery = "SELECT A.COMP_ID, A.COMP_NAME, A.PARN_COMP_ID, A.COMP_LVL, A.COMP_TYPE,"
			+ " A.MTRL_SRC, A.WST_RATE,"
			+ " A.MTRL_ID, B.PROD_CODE AS MTRL_CODE, C.PROD_NAME AS MTRL_NAME,"
			+ " A.SUB_BOM_ID, D.BOM_NUM AS SUB_BOM_NUM, D.DESCRIPTION AS SUB_BOM_DESC,"
			+ " A.FLTR_COND, A.BOM_QTY_BASE,"
			+ " A.MIN_BASE, A.MAX_BASE, A.COMP_QTY"
			+ " FROM (((BOM_DTL A"
			+ " LEFT OUTER JOIN PRODUCT B ON (A.MTRL_ID = B.PROD_ID))"
			+ " LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN BOM D ON (A.UNIT_ID = D.UNIT_ID AND A.SUB_BOM_ID = D.BOM_ID)) ";

	/**
	 * Get the data structure of this document. The data structure for this
	 * class is an array of two record sets.
	 *
	 * <p>取得该单据的数据结构。本类的数据结构为一组两个记录集。
	 *
	 * @param      dataHolder The <code>VariantHolder</code> of the data
	 *             structure.
	 *
	 * <p>数据结构的可变参数持有者。
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * <p>错误消息的可变参数持有者。
	 *
	 * @return     <code>true</code> if the operation succeeded;
	 * otherwise <code>false</code>.
	 *
	 * <p>如果操作成功则为 <code>true</code>，否则为 <code>false</code>。
	 */
	@Override
	public boolean getStructure(final VariantHolder<Object> dataHolder, final VariantHolder<String> errorHolder) {

		// Only column metadata is loaded: each template gets the always-false WHERE 1 = 2, so it
		// returns no rows, but its result set still describes every column and type.
		try {
			// A null holder value is replaced by a fresh pair of empty transient sets. A
			// caller-supplied array is reused as is and must hold at least two elements, header
			// first.
			if (dataHolder.value == null) {
				dataHolder.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), };
			}

			final RecordSet rsHeader = ((RecordSet[]) dataHolder.value)[0];

			final RecordSet rsComponent = ((RecordSet[]) dataHolder.value)[1];

			final NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare(BOMWaiter.headerQuery + "WHERE 1 = 2");

			final ResultSet rs = ns.executeQuery();

			// A null slot skips that set, so a caller can ask for only the header structure or
			// only the component structure; the header query runs either way.
			if (rsHeader != null) {
				RecordSetHelper.loadFromResultSet(rs, rsHeader);
			}

			// The same statement object is prepared a second time for the component template.
			if (rsComponent != null) {
				ns.prepare(BOMWaiter.componentQuery + "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsComponent);
			}

			ns.close();

			return true;
		} catch (final Exception e) {
			// Any failure is formatted into errorHolder and reported as false rather than thrown.
			// This includes a ClassCastException from a holder value that is not a RecordSet
			// array.
			ExceptionFormat.format(e, errorHolder);

			return false;
		}

	}

	/**
	 * Get data.
	 *
	 * <p>取得数据。
	 *
	 * @param      key The key to the document: a <code>BigDecimal</code> of
	 *             the <code>BOM_ID</code> or a <code>String</code> of the
	 *             <code>BOM_NUM</code>.
	 *
	 * <p>单据的关键字：为 <code>BOM_ID</code> 对应的 <code>BigDecimal</code>
	 * 或者是 <code>BOM_NUM</code> 对应的 <code>String</code>。
	 *
	 * @param      dataHolder The <code>VariantHolder</code> of the returned
	 *             data. The returned data is an array of two
	 *             <code>RecordSet</code>s that contain the header and
	 *             component records of this document. Can be <code>null</code>
	 *             to indicate that only check the key without actually
	 *             returning data.
	 *
	 * <p>返回结果的可变参数持有者。返回结果是一组两个 <code>RecordSet</code>，
	 * 对应于单据的主表头和明细表的记录集。如果为 <code>null</code> 则表示只
	 * 校验关键字而并不真正返回结果数据。
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * <p>错误消息的可变参数持有者。
	 *
	 * @return     <code>true</code> if the document exists;
	 * otherwise <code>false</code>.
	 *
	 * <p>如果单据存在则为 <code>true</code>，否则为 <code>false</code>。
	 */
	@Override
	public boolean get(final Object key, final VariantHolder<Object> dataHolder, final VariantHolder<String> errorHolder)
			throws RemoteException {

		// Unlike the other reads, failures here are rethrown as RemoteException. The false return
		// is kept for a key that matches no live header.
		try {
			// With a null dataHolder the method only tests existence: both sets stay null, and the
			// header cursor is merely probed.
			if ((dataHolder != null) && (dataHolder.value == null)) {
				dataHolder.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), };
			}

			final RecordSet rsHeader = dataHolder != null ? ((RecordSet[]) dataHolder.value)[0] : null;

			final RecordSet rsComponent = dataHolder != null ? ((RecordSet[]) dataHolder.value)[1] : null;

			// Rows of other owners and rows marked deleted (BOM_STATUS D) are never found. The key
			// column follows the key's runtime type: BigDecimal 42 is matched against BOM_ID, and
			// the String "B-001" against BOM_NUM.
			var sql = BOMWaiter.headerQuery + "WHERE A.UNIT_ID = :UNIT_ID AND A.BOM_STATUS <> :BOM_STATUS AND ";

			// OWNER_ID from the session context scopes both queries of this call.
			final var ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			final NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			if (key instanceof BigDecimal) {
				sql += "A.BOM_ID = :BOM_ID ";
			} else {
				sql += "A.BOM_NUM = :BOM_NUM ";
			}

			ns.prepare(sql);

			ns.setBigDecimal("UNIT_ID", ownerId);

			ns.setString("BOM_STATUS", "D");

			// Any key that is not a BigDecimal is cast to String here. Another type, such as
			// Integer, therefore fails with ClassCastException, which surfaces as RemoteException.
			if (key instanceof BigDecimal) {
				ns.setBigDecimal("BOM_ID", (BigDecimal) key);
			} else {
				ns.setString("BOM_NUM", (String) key);
			}

			ResultSet rs = ns.executeQuery();

			var validKey = true;

			// When loading, existence means at least one header row was loaded. Only the first
			// loaded record supplies the BOM_ID used for the components below.
			if (rsHeader != null) {
				RecordSetHelper.loadFromResultSet(rs, rsHeader);
				validKey = rsHeader.recordCount() > 0;
			} else {
				// Without a target set, one next() call is enough to prove existence. The cursor
				// is closed at once because nothing is read from it.
				validKey = rs.next();
				rs.close();
			}

			// Components can only be loaded when the header was found:
			if (rsComponent != null && validKey) {
				// Components are selected by the BOM_ID of the loaded header, so a BOM_NUM key
				// also yields its components. Ordering by COMP_LVL and then PARN_COMP_ID returns
				// the rows level by level.
				ns.prepare(BOMWaiter.componentQuery + "WHERE A.UNIT_ID= :UNIT_ID AND A.BOM_ID = :BOM_ID"
						+ " ORDER BY A.COMP_LVL, A.PARN_COMP_ID");
				ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setBigDecimal("BOM_ID", rsHeader.getRecord(0).getField("BOM_ID").getNumber());
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsComponent);
			}

			ns.close();

			// A missing document is reported through errorHolder plus the false return, not as an
			// exception. The message names the key column chosen for the key's type and the key
			// itself.
			if (!validKey) {
				errorHolder.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						key instanceof BigDecimal ? DataModel.getDefault().getCaption("BOM.BOM_ID")
								: DataModel.getDefault().getCaption("BOM.BOM_NUM"),
						key);
			}

			return validKey;
		} catch (final Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}

	}

	/**
	 * List the documents.
	 *
	 * <p>列出单据记录。
	 *
	 * @param      keyValue The key value to the records to be listed, used
	 *             by record filter.
	 *
	 * <p>列出单据记录的关键字值，用于单据过滤。
	 *
	 * @param      dataHolder The <code>VariantHolder</code> of the returned
	 *             header record set.
	 *
	 * <p>返回的单据列表记录集的可变参数持有者。
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * <p>错误消息的可变参数持有者。
	 *
	 * @return     <code>true</code> if the operation succeeded;
	 * otherwise <code>false</code>.
	 *
	 * <p>如果操作成功则为 <code>true</code>，否则为 <code>false</code>。
	 */
	@Override
	public boolean list(final Object keyValue, final VariantHolder<Object> dataHolder,
			final VariantHolder<String> errorHolder) {

		try {
			// This check runs before anything else; if it throws, the catch below reports the
			// failure as false.
			AttributeJudger.checkEnabled("MATERIAL");

			// The holder must already carry a RecordSet. It is filled in place and not replaced.
			final RecordSet rs = (RecordSet) dataHolder.value;

			final var ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			// Base filter kept by every listing: the session's owner only, with deleted rows
			// excluded. composeSql adds whatever keyValue contributes.
			final var predicate = new StringBuffer("A.UNIT_ID= :UNIT_ID AND A.BOM_STATUS <> :BOM_STATUS");

			// Translates the result column names of headerQuery into their qualified or aliased
			// SQL expressions, for use by composeSql. OPR_CODE and OPR_NAME map to SYS_PRSNL
			// columns, the rest to BOM columns.
			final HashMap<String, String> columnMap = new HashMap<>();

			columnMap.put("UNIT_ID", "A.UNIT_ID");
			columnMap.put("BOM_ID", "A.BOM_ID");
			columnMap.put("BOM_NUM", "A.BOM_NUM");
			columnMap.put("DESCRIPTION", "A.DESCRIPTION");
			columnMap.put("CALCULATED", "A.CALCULATED");
			columnMap.put("BOM_STATUS", "A.BOM_STATUS");
			columnMap.put("OPR_ID", "A.OPR_ID");
			columnMap.put("OPR_CODE", "B.PRSNL_CODE");
			columnMap.put("OPR_NAME", "B.FULL_NAME");
			columnMap.put("UPD_TIME", "A.UPD_TIME");
			columnMap.put("REMARKS", "A.REMARKS");

			final var secur = WaiterFactory.getWaiter(SysUserPaHome.class);

			// A rejected permission leaves its reason in errorHolder. Rethrowing it sends that
			// message through the common catch, so list returns false.
			if (!secur.validate(null, "BOM_VIEW", Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			final NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// composeSql prepares ns itself from the header template, the base predicate,
			// A.BOM_NUM and keyValue. This is why UNIT_ID and BOM_STATUS can only be bound after
			// this call.
			ProvideHelper.composeSql(ns, BOMWaiter.headerQuery, predicate.toString(), "", "", "A.BOM_NUM", keyValue,
					columnMap);
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("BOM_STATUS", "D");
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();
		} catch (final Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}

		return true;
	}

	/**
	 * Add a document.
	 *
	 * <p>增加单据。
	 *
	 * @param      key The key (document number) of the document. The
	 *             implementation is allowed to choose to use this key or
	 *             generate its own key.
	 *
	 * <p>单据的关键字（单据号）。实现本方法的业务服务器允许选用该关键字或者
	 * 自行生成本地关键字。
	 *
	 * @param      dataIn The data of the document to be added. The
	 *             input data is an array of two
	 *             <code>DeltaRecordSet</code>s that contain the header and
	 *             component records of this document.
	 *
	 * <p>要增加的单据数据。输入的数据是一组两个 <code>DeltaRecordSet</code>，
	 * 对应于单据的主表和明细表的记录集。
	 *
	 * @param      keyHolder The hoder of the key of the added document. The
	 *             returned key is locally generated.
	 *
	 * <p>返回增加单据的关键字的可变参数持有者。返回的关键字是本地生成的。
	 *
	 * @param      dataHolder The <code>VariantHolder</code> of the returned
	 *             data. The returned data is an array of two
	 *             <code>DeltaRecordSet</code>s that contain the header and
	 *             component records of this document. Can be <code>null</code>
	 *             to indicate that no data is returned from server site.
	 *
	 * <p>返回结果的可变参数持有者。返回结果是一组两个 <code>DeltaRecordSet</code>，
	 * 对应于单据的主表头和明细表的记录集。如果为 <code>null</code> 则表示不需要
	 * 返回结果数据。
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * <p>错误消息的可变参数持有者。
	 *
	 * @return     <code>true</code> if the operation succeeded;
	 * otherwise <code>false</code>.
	 *
	 * <p>如果操作成功则为 <code>true</code>，否则为 <code>false</code>。
	 */
	@Override
	public boolean add(final Object key, final Object dataIn, final VariantHolder<Object> keyHolder,
			final VariantHolder<Object> dataHolder, final VariantHolder<String> errorHolder) {

		try {
			// The holder is set to the incoming key first, so it is filled even if an early step
			// fails. A generated BOM_ID overwrites it below, so the caller's key is never stored
			// as the id.
			keyHolder.value = key;

			// One helper serves both tables. It is first set up for BOM with BOM_DTL as its child,
			// then reconfigured for BOM_DTL before the component save, so the order of these
			// assignments matters.
			final var helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "BOM";
			helper.childTables = new String[] { "BOM_DTL" };
			helper.option = 1;

			// dataIn must be a DeltaRecordSet array with the header delta at 0 and the component
			// delta at 1. The header edits below assume the header's new record 0 exists.
			final DeltaRecordSet deltaHeader = ((DeltaRecordSet[]) dataIn)[0];
			final DeltaRecordSet deltaComponent = ((DeltaRecordSet[]) dataIn)[1];

			final var ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			final var secur = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!secur.validate(null, "BOM_ADD", Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			final var info = WaiterFactory.getWaiter(SysInformationHome.class);

			final var sysref = WaiterFactory.getWaiter(SysRefNumberHome.class);

			// One number is drawn from the BOM_ID series under Global.GLOBAL_ID. It becomes both
			// the returned key and the BOM_ID handed to the helper as a foreign key value.
			keyHolder.value = (BigDecimal) sysref.fetch("BOM_ID", Global.GLOBAL_ID, 1);
			// CALCULATED:
			deltaHeader.getNewRecord(0).getField("CALCULATED").setString("F");
			// OPR_ID, OPR_CODE, OPR_NAME:
			deltaHeader.getNewRecord(0).getField("OPR_ID")
					.setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			// The display columns are filled together with OPR_ID, so the returned delta shows the
			// operator the way headerQuery would have joined it from SYS_PRSNL.
			deltaHeader.getNewRecord(0).getField("OPR_CODE")
					.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			deltaHeader.getNewRecord(0).getField("OPR_NAME")
					.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			// UPD_TIME:
			deltaHeader.getNewRecord(0).getField("UPD_TIME").setTimestamp(info.now());

			// Save header record:
			final HashMap<String, Object> keyValues = new HashMap<>();
			// The owner and the generated id come from the server, not the client delta. The map
			// stays assigned to the helper for the component save as well, because it is never
			// reset.
			keyValues.put("UNIT_ID", ownerId);
			keyValues.put("BOM_ID", keyHolder.value);
			helper.foreignKeyValues = keyValues;
			final HashMap<String, String> deletedValues = new HashMap<>();
			// The deleted mark pairs BOM_STATUS with D, the value every read in this class
			// excludes; it is cleared again before the component save.
			deletedValues.put("BOM_STATUS", "D");
			helper.deletedMarks = deletedValues;
			helper.save(deltaHeader);

			// Save component records:
			helper.table = "BOM_DTL";
			// Components are saved with no deleted mark and no child tables.
			helper.deletedMarks = null;
			helper.childTables = null;
			// Links each client-side COMP_ID of a state-1 row to its generated COMP_ID, so parent
			// references can be rewritten in the second pass.
			final HashMap<BigDecimal, BigDecimal> componentMap = new HashMap<>();

			final var recs = deltaComponent.recordCount();

			for (var i = 0; i < recs; ++i) {
				// Only state-1 rows get a new COMP_ID and have the columns that do not fit their
				// COMP_TYPE cleared; other rows keep their ids.
				if (deltaComponent.getState(i) == 1) {
					// Replace the temporary key with a generated one, remembering the mapping:
					final BigDecimal newKey = (BigDecimal) sysref.fetch("PROD_ID", Global.GLOBAL_ID, 1);
					// The mapping must be recorded before the overwrite on the next step, because
					// afterwards the temporary value is gone.
					componentMap.put(deltaComponent.getNewRecord(i).getField("COMP_ID").getNumber(), newKey);
					deltaComponent.getNewRecord(i).getField("COMP_ID").setNumber(newKey);

					// COMP_TYPE S keeps neither material nor sub-BOM columns, M keeps only the
					// material columns, and B keeps only the sub-BOM columns. A null COMP_TYPE
					// throws NullPointerException here and fails the whole add.
					if (deltaComponent.getNewRecord(i).getField("COMP_TYPE").getString().equals("S")) {
						deltaComponent.getNewRecord(i).getField("MTRL_ID").setNumber(null);
						deltaComponent.getNewRecord(i).getField("MTRL_CODE").setString(null);
						deltaComponent.getNewRecord(i).getField("MTRL_NAME").setString(null);
						deltaComponent.getNewRecord(i).getField("SUB_BOM_ID").setNumber(null);
						deltaComponent.getNewRecord(i).getField("SUB_BOM_NUM").setString(null);
						deltaComponent.getNewRecord(i).getField("SUB_BOM_DESC").setString(null);
					} else if (deltaComponent.getNewRecord(i).getField("COMP_TYPE").getString()
							.equals("M")) {
						deltaComponent.getNewRecord(i).getField("SUB_BOM_ID").setNumber(null);
						deltaComponent.getNewRecord(i).getField("SUB_BOM_NUM").setString(null);
						deltaComponent.getNewRecord(i).getField("SUB_BOM_DESC").setString(null);
					} else if (deltaComponent.getNewRecord(i).getField("COMP_TYPE").getString()
							.equals("B")) {
						deltaComponent.getNewRecord(i).getField("MTRL_ID").setNumber(null);
						deltaComponent.getNewRecord(i).getField("MTRL_CODE").setString(null);
						deltaComponent.getNewRecord(i).getField("MTRL_NAME").setString(null);
					}
				}
			}

			// Scan parent/child relations:
			for (var i = 0; i < recs; ++i) {
				// This runs as a second pass, after every new id is known, because a child row may
				// come before its parent in the delta. Example: a child with PARN_COMP_ID -3,
				// whose parent was sent with COMP_ID -3 and received 1050, ends with PARN_COMP_ID
				// 1050.
				if ((deltaComponent.getState(i) == 1)
						|| (deltaComponent.getState(i) == 2)) {
					final BigDecimal parn = deltaComponent.getNewRecord(i).getField("PARN_COMP_ID").getNumber();

					// Non-negative parents already name stored rows and are left alone. A negative
					// id with no state-1 match in this delta maps to null.
					if (parn != null && parn.intValue() < 0) {
						deltaComponent.getNewRecord(i).getField("PARN_COMP_ID").setNumber(componentMap.get(parn));
					}
				}
			}

			// Set the initial value of BOM_QTY_BASE:
			final HashMap<String, String> initValues = new HashMap<>();
			// S is handed to the helper as the initial value of BOM_QTY_BASE for the component
			// save; modify sets no such value.
			initValues.put("BOM_QTY_BASE", "S");
			helper.initValues = initValues;

			helper.save(deltaComponent);

			// The returned deltas are built from the edited inputs. They therefore carry the
			// generated COMP_ID and PARN_COMP_ID values, the cleared columns, the operator fields
			// and UPD_TIME.
			if (dataHolder != null) {
				final DeltaRecordSet[] drs = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), };
				// Construct new record set:
				RecordSetHelper.saveToDeltaRecordSet(deltaHeader, drs[0]);
				RecordSetHelper.saveToDeltaRecordSet(deltaComponent, drs[1]);
				dataHolder.value = drs;
			}

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// The transaction unit is marked for rollback on any failure, so a header already
			// saved before a failing component save is rolled back with it.
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Modify a document.
	 *
	 * <p>更改单据。
	 *
	 * @param      key The key (document number) of the document. The
	 *             implementation is <B>not</B> allowed to change the
	 *             <I>key</I> value.
	 *
	 * <p>单据的关键字（单据号）。实现本方法的服务器<B>不</B>允许更改该<I>关键字</I>值。
	 *
	 * @param      dataIn The data of the document to be modified. The
	 *             input data is an array of two
	 *             <code>DeltaRecordSet</code>s that contain the header and
	 *             component records of this document.
	 *
	 * <p>要更改的单据数据。输入的数据是一组两个 <code>DeltaRecordSet</code>，
	 * 对应于单据的主表和明细表的记录集。
	 *
	 * @param      keyHolder The hoder of the key of the modified document.
	 *
	 * <p>返回更改单据的关键字的可变参数持有者。
	 *
	 * @param      dataHolder The <code>VariantHolder</code> of the returned
	 *             data. The returned data is an array of two
	 *             <code>DeltaRecordSet</code>s that contain the header and
	 *             component records of this document. Can be <code>null</code>
	 *             to indicate that no data is returned from server site.
	 *
	 * <p>返回结果的可变参数持有者。返回结果是一组两个 <code>DeltaRecordSet</code>，
	 * 对应于单据的主表头和明细表的记录集。如果为 <code>null</code> 则表示不需要
	 * 返回结果数据。
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * <p>错误消息的可变参数持有者。
	 *
	 * @return     <code>true</code> if the operation succeeded;
	 * otherwise <code>false</code>.
	 *
	 * <p>如果操作成功则为 <code>true</code>，否则为 <code>false</code>。
	 */
	@Override
	public boolean modify(final Object key, final Object dataIn, final VariantHolder<Object> keyHolder,
			final VariantHolder<Object> dataHolder, final VariantHolder<String> errorHolder) {

		// A key already in keyHolder wins over the key argument and becomes the BOM_ID for the
		// saves. markDirty below uses the key argument, so both are expected to name the same BOM.
		if (keyHolder.value == null) {
			keyHolder.value = key;
		}

		try {
			final var helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "BOM";
			helper.childTables = new String[] { "BOM_DTL" };
			helper.option = 1;

			final var ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			final var secur = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!secur.validate(null, "BOM_MODIFY", Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			final var info = WaiterFactory.getWaiter(SysInformationHome.class);

			final var sysref = WaiterFactory.getWaiter(SysRefNumberHome.class);

			// Unlike add, the header's CALCULATED value is not touched here; markDirty resets it
			// in the database after the saves.
			final DeltaRecordSet deltaHeader = ((DeltaRecordSet[]) dataIn)[0];
			final DeltaRecordSet deltaComponent = ((DeltaRecordSet[]) dataIn)[1];

			// OPR_ID, OPR_CODE, OPR_NAME:
			deltaHeader.getNewRecord(0).getField("OPR_ID")
					.setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			deltaHeader.getNewRecord(0).getField("OPR_CODE")
					.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			deltaHeader.getNewRecord(0).getField("OPR_NAME")
					.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			// UPD_TIME:
			deltaHeader.getNewRecord(0).getField("UPD_TIME").setTimestamp(info.now());

			// Save header record:
			final HashMap<String, Object> keyValues = new HashMap<>();
			keyValues.put("UNIT_ID", ownerId);
			keyValues.put("BOM_ID", keyHolder.value);
			helper.foreignKeyValues = keyValues;
			// No deleted mark is assigned on this helper, so both saves run without the D mark
			// that add and remove supply.
			helper.save(deltaHeader);

			// Save component records:
			helper.table = "BOM_DTL";
			helper.childTables = null;
			final HashMap<BigDecimal, BigDecimal> componentMap = new HashMap<>();

			final var recs = deltaComponent.recordCount();

			// Same two-pass id handling as add: state-1 components get COMP_IDs from the PROD_ID
			// series and have their type-dependent columns cleared, while existing rows keep their
			// ids.
			for (var i = 0; i < recs; ++i) {
				if (deltaComponent.getState(i) == 1) {
					// Replace the temporary key with a generated one, remembering the mapping:
					final BigDecimal newKey = (BigDecimal) sysref.fetch("PROD_ID", Global.GLOBAL_ID, 1);
					componentMap.put(deltaComponent.getNewRecord(i).getField("COMP_ID").getNumber(), newKey);
					deltaComponent.getNewRecord(i).getField("COMP_ID").setNumber(newKey);

					if (deltaComponent.getNewRecord(i).getField("COMP_TYPE").getString().equals("S")) {
						deltaComponent.getNewRecord(i).getField("MTRL_ID").setNumber(null);
						deltaComponent.getNewRecord(i).getField("MTRL_CODE").setString(null);
						deltaComponent.getNewRecord(i).getField("MTRL_NAME").setString(null);
						deltaComponent.getNewRecord(i).getField("SUB_BOM_ID").setNumber(null);
						deltaComponent.getNewRecord(i).getField("SUB_BOM_NUM").setString(null);
						deltaComponent.getNewRecord(i).getField("SUB_BOM_DESC").setString(null);
					} else if (deltaComponent.getNewRecord(i).getField("COMP_TYPE").getString()
							.equals("M")) {
						deltaComponent.getNewRecord(i).getField("SUB_BOM_ID").setNumber(null);
						deltaComponent.getNewRecord(i).getField("SUB_BOM_NUM").setString(null);
						deltaComponent.getNewRecord(i).getField("SUB_BOM_DESC").setString(null);
					} else if (deltaComponent.getNewRecord(i).getField("COMP_TYPE").getString()
							.equals("B")) {
						deltaComponent.getNewRecord(i).getField("MTRL_ID").setNumber(null);
						deltaComponent.getNewRecord(i).getField("MTRL_CODE").setString(null);
						deltaComponent.getNewRecord(i).getField("MTRL_NAME").setString(null);
					}
				}
			}

			// Scan parent/child relations:
			for (var i = 0; i < recs; ++i) {
				// State-2 rows are scanned too. An existing row placed under a component inserted
				// in this same call therefore has its temporary negative parent id replaced.
				if ((deltaComponent.getState(i) == 1)
						|| (deltaComponent.getState(i) == 2)) {
					final BigDecimal parn = deltaComponent.getNewRecord(i).getField("PARN_COMP_ID").getNumber();

					if (parn != null && parn.intValue() < 0) {
						deltaComponent.getNewRecord(i).getField("PARN_COMP_ID").setNumber(componentMap.get(parn));
					}
				}
			}

			// Components are saved with BOM_DTL as the table, no child tables, and no initial
			// values.
			helper.save(deltaComponent);

			// Construct returned deltas:
			if (dataHolder != null) {
				final DeltaRecordSet[] drs = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), };
				// Construct new record set:
				RecordSetHelper.saveToDeltaRecordSet(deltaHeader, drs[0]);
				RecordSetHelper.saveToDeltaRecordSet(deltaComponent, drs[1]);
				dataHolder.value = drs;
			}

			// Any edit invalidates stored calculations: markDirty sets CALCULATED to F here and in
			// every calculated BOM that includes this one. Its failure is rethrown so the whole
			// modify rolls back. The returned deltas were built earlier, so their CALCULATED still
			// holds the value sent in.
			if (!markDirty(key, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Remove a document.
	 *
	 * <p>删除单据。
	 *
	 * @param      key The key (document number) of the document.
	 *
	 * <p>单据的关键字（单据号）。
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * <p>错误消息的可变参数持有者。
	 *
	 * @return     <code>true</code> if the operation succeeded;
	 * otherwise <code>false</code>.
	 *
	 * <p>如果操作成功则为 <code>true</code>，否则为 <code>false</code>。
	 */
	@Override
	public boolean remove(final Object key, final VariantHolder<String> errorHolder) {

		try {
			// remove accepts only a BigDecimal BOM_ID; a BOM_NUM string fails this cast and the
			// method returns false.
			final var id = (BigDecimal) key;

			final var helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			final var ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			final var secur = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!secur.validate(null, "BOM_DELETE", Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// Key values are positional, with the owner first and the BOM_ID second.
			final var keyValues = new Object[] { ownerId, key, };
			helper.table = "BOM";
			// BOM_DTL and BOM_CALC are listed as children, so removeByKey covers the components
			// and the stored calculation along with the header. BOM_STATUS D is handed over as the
			// deleted mark.
			helper.childTables = new String[] { "BOM_DTL", "BOM_CALC", };
			helper.option = 1;
			final var deletedValues = new HashMap<String, String>();
			deletedValues.put("BOM_STATUS", "D");
			helper.deletedMarks = deletedValues;
			helper.removeByKey(keyValues);

			// ---- AUDIT ----:
			final var objs = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), id, };
			// The audit runs inside the same transaction unit; if it throws, the catch rolls back
			// the removal too.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(ownerId, "BOM_DELETE", objs);

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Check this document.
	 *
	 * <p>将该单据置为审核状态。
	 *
	 * @param      key The key (document number) of the document.
	 *
	 * <p>单据的关键字（单据号）。
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * <p>错误消息的可变参数持有者。
	 *
	 * @return     <code>true</code> if the operation succeeded;
	 * otherwise <code>false</code>.
	 *
	 * <p>如果操作成功则为 <code>true</code>，否则为 <code>false</code>。
	 */
	@Override
	public boolean check(final Object key, final VariantHolder<String> errorHolder) throws RemoteException {

		try {
			final var id = (BigDecimal) key;
			final var ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			final var secur = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!secur.validate(null, "BOM_CHECK", Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// The time comes from SysInformationHome rather than the local clock. getTime converts
			// it into a JDBC Timestamp for binding.
			final var now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			// Check the records:
			final var ns = new NamedStatement(TxUnit.getConnection());
			// The status test in the WHERE clause does the transition in one statement. Only a
			// live, not yet checked BOM is set to A and stamped with checker and time, so no
			// separate read is needed.
			ns.prepare("UPDATE BOM SET BOM_STATUS = :BOM_STATUS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME"
					+ " WHERE UNIT_ID = :UNIT_ID AND BOM_ID = :BOM_ID AND BOM_STATUS NOT IN ('A', 'D')");

			ns.setString("BOM_STATUS", "A");
			ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			ns.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setBigDecimal("BOM_ID", id);

			// Zero affected rows covers an unknown id, another owner's BOM, a deleted BOM and one
			// already in status A. All of these report the same cannot-be-checked message, which
			// rolls the transaction back.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("BOM"), id));
			}

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Uncheck this document.
	 *
	 * <p>将该单据去除审核状态。
	 *
	 * @param      key The key (document number) of the document.
	 *
	 * <p>单据的关键字（单据号）。
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * <p>错误消息的可变参数持有者。
	 *
	 * @return     <code>true</code> if the operation succeeded;
	 * otherwise <code>false</code>.
	 *
	 * <p>如果操作成功则为 <code>true</code>，否则为 <code>false</code>。
	 */
	@Override
	public boolean uncheck(final Object key, final VariantHolder<String> errorHolder) throws RemoteException {

		try {
			final var id = (BigDecimal) key;
			final var ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			final var secur = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!secur.validate(null, "BOM_UNCHECK", Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// Uncheck the records:
			final var ns = new NamedStatement(TxUnit.getConnection());
			// Only a BOM in status A is moved back, to I, and its checker and check time are
			// cleared; a BOM in any other state matches no row.
			ns.prepare("UPDATE BOM SET BOM_STATUS = :BOM_STATUS, CHKR_ID = NULL, CHK_TIME = NULL"
					+ " WHERE UNIT_ID = :UNIT_ID AND BOM_ID = :BOM_ID AND BOM_STATUS = 'A'");

			ns.setString("BOM_STATUS", "I");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setBigDecimal("BOM_ID", id);

			// Zero affected rows means the BOM was unknown, belonged to another owner or was not
			// in status A.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("BOM"), id));
			}

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Calculate the total required material quantities of this BOM.
	 *
	 * <p>计算该物料清单下的物料需求数量。
	 *
	 * @param      key The key (document number) of the BOM.
	 *
	 * <p>物料清单的关键字（单据号）。
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * <p>错误消息的可变参数持有者。
	 *
	 * @return     <code>true</code> if the operation succeeded;
	 * otherwise <code>false</code>.
	 *
	 * <p>如果操作成功则为 <code>true</code>，否则为 <code>false</code>。
	 */
	@Override
	public boolean calculate(final Object key, final VariantHolder<String> errorHolder) throws RemoteException {

		try {
			final var ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			final var id = (BigDecimal) key;

			final var secur = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!secur.validate(null, "BOM_CALCULATE", Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			final var ns = new NamedStatement(TxUnit.getConnection());

			// Check if sub-BOMs has been calculated:
			ns.prepare("SELECT B.SUB_BOM_ID"
					+ " FROM ((BOM A"
					+ " INNER JOIN BOM_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.BOM_ID = B.BOM_ID))"
					+ " INNER JOIN BOM C ON(B.UNIT_ID = C.UNIT_ID AND B.SUB_BOM_ID = C.BOM_ID))"
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.BOM_ID = :BOM_ID AND C.CALCULATED = :CALCULATED");

			// Finds any sub-BOM used by this BOM whose CALCULATED is still F. One such row is
			// enough to refuse, because the sub-BOM totals read below come from BOM_CALC.
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setBigDecimal("BOM_ID", id);
			ns.setString("CALCULATED", "F");

			// Callers must therefore calculate sub-BOMs before the BOMs that use them, working
			// bottom-up.
			if (ns.executeQuery().next()) {
				throw new Exception(BOMWaiter.messages.getString("MSG_SUB_BOM_HAS_NOT_BEEN_CALCULATED"));
			}

			// Delete the old records:
			ns.prepare("DELETE FROM BOM_CALC WHERE UNIT_ID = :UNIT_ID AND BOM_ID = :BOM_ID");
			// The old results are deleted first, so the rows inserted below form the complete set
			// and are numbered again from 1.
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setBigDecimal("BOM_ID", id);
			ns.executeUpdate();

			// Calculate the total required quantities of material components:
			final var mtrl = new RecordSet();

			// Physical components:
			var partSql = "SELECT A.UNIT_ID, A.BOM_ID, A.MTRL_ID, A.MTRL_SRC, A.FLTR_COND, A.BOM_QTY_BASE, A.MIN_BASE, A.MAX_BASE, A.COMP_QTY,"
					+ " $IIF$(B.COMP_ID IS NULL, 1, B.COMP_QTY * (1 + B.WST_RATE)) * A.COMP_QTY * (1 + A.WST_RATE) AS REQD_QTY FROM BOM_DTL A LEFT OUTER JOIN BOM_DTL B ON"
					+ " (A.UNIT_ID = B.UNIT_ID AND A.BOM_ID = B.BOM_ID AND A.PARN_COMP_ID = B.COMP_ID)"
					+ " WHERE A.UNIT_ID = " + ownerId + " AND A.BOM_ID = " + id + " AND A.COMP_TYPE = '"
					+ "M" + "' ";

			// Sub-BOM components:
			partSql += "UNION ALL "
					+ "SELECT A.UNIT_ID, A.BOM_ID, B.MTRL_ID, B.MTRL_SRC, B.FLTR_COND, B.BOM_QTY_BASE, B.MIN_BASE, B.MAX_BASE, B.COMP_QTY,"
					+ " B.REQD_QTY * A.COMP_QTY * (1 + A.WST_RATE) AS REQD_QTY "
					+ "FROM (BOM_DTL A "
					+ " INNER JOIN BOM_CALC B ON (A.UNIT_ID = B.UNIT_ID AND A.SUB_BOM_ID = B.BOM_ID)) "
					+ "WHERE A.UNIT_ID = " + ownerId + " AND A.BOM_ID = " + id + " AND A.COMP_TYPE = '"
					+ "B" + "' ";

			// The first branch takes each M component with REQD_QTY = parent factor × COMP_QTY ×
			// (1 + WST_RATE). The parent factor is 1 for a top-level row, otherwise the immediate
			// parent's COMP_QTY × (1 + WST_RATE). Example: COMP_QTY 2 and WST_RATE 0.05 under a
			// parent with COMP_QTY 3 and WST_RATE 0.1 gives 3 × 1.1 × 2 × 1.05 = 6.93.
			ns.prepare(partSql);
			// The second branch expands each B component into its sub-BOM's stored BOM_CALC rows,
			// scaling their REQD_QTY by the B row's COMP_QTY × (1 + WST_RATE). Example: a sub-BOM
			// line needing 4 under a B row with COMP_QTY 5 and WST_RATE 0 becomes 20. Identical
			// materials are not summed.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), mtrl);

			ns.prepare("INSERT INTO BOM_CALC (UNIT_ID, BOM_ID, LINE_NUM, MTRL_ID, MTRL_SRC, FLTR_COND,"
					+ " BOM_QTY_BASE, MIN_BASE, MAX_BASE, COMP_QTY, REQD_QTY)"
					+ " VALUES (:UNIT_ID, :BOM_ID, :LINE_NUM, :MTRL_ID, :MTRL_SRC, :FLTR_COND,"
					+ " :BOM_QTY_BASE, :MIN_BASE, :MAX_BASE, :COMP_QTY, :REQD_QTY) ");

			// UNIT_ID and BOM_ID are bound once and stay set for every execution of the insert;
			// only the per-row parameters change inside the loop.
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setBigDecimal("BOM_ID", id);
			// LINE_NUM counts up from 1 in the order the union returned its rows; the query has no
			// ORDER BY.
			var line = BigDecimal.ZERO;

			for (var i = 0; i < mtrl.recordCount(); ++i) {
				final Record rec = mtrl.getRecord(i);
				line = line.add(BigDecimal.ONE);
				ns.setBigDecimal("LINE_NUM", line);
				ns.setBigDecimal("MTRL_ID", rec.getField("MTRL_ID").getNumber());
				ns.setString("MTRL_SRC", rec.getField("MTRL_SRC").getString());
				ns.setString("BOM_QTY_BASE", rec.getField("BOM_QTY_BASE").getString());
				ns.setString("FLTR_COND", rec.getField("FLTR_COND").getString());
				ns.setBigDecimal("MIN_BASE", rec.getField("MIN_BASE").getNumber());
				ns.setBigDecimal("MAX_BASE", rec.getField("MAX_BASE").getNumber());
				ns.setBigDecimal("COMP_QTY", rec.getField("COMP_QTY").getNumber());
				ns.setBigDecimal("REQD_QTY", rec.getField("REQD_QTY").getNumber());
				ns.executeUpdate();
			}

			// Mark the BOM as calculated:
			ns.prepare("UPDATE BOM SET CALCULATED = :CALCULATED WHERE UNIT_ID = :UNIT_ID AND BOM_ID = :BOM_ID");

			// Setting CALCULATED to T is what lets BOMs that use this one pass their own sub-BOM
			// check.
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setBigDecimal("BOM_ID", id);
			ns.setString("CALCULATED", "T");
			ns.executeUpdate();

			ns.close();

			// ---- AUDIT ----:
			final var objs = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), id, };
			// The audit runs in the same transaction unit, so a failure here also rolls back the
			// new BOM_CALC rows.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(ownerId, "BOM_CALCULATE", objs);

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * List the calculated total required material quantities of this BOM.
	 *
	 * <p>列出该物料清单下的物料需求数量。
	 *
	 * @param      key The key (document number) of the BOM.
	 *
	 * <p>物料清单的关键字（单据号）。
	 *
	 * @param      dataHolder The field data structure with data records
	 *             filled (the output data). The calculation result is one
	 *             record of record set.
	 *
	 * <p>字段数据结构及填充的数据记录（输出数据）。计算结果为记录集中的记录。
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * <p>错误消息的可变参数持有者。
	 *
	 * @return     <code>true</code> if the operation succeeded;
	 * otherwise <code>false</code>.
	 *
	 * <p>如果操作成功则为 <code>true</code>，否则为 <code>false</code>。
	 */
	@Override
	public boolean listCalculated(final Object key, final VariantHolder<Object> dataHolder,
			final VariantHolder<String> errorHolder) throws RemoteException {

		try {
			// The caller's RecordSet is filled in place with BOM_CALC as it stands. After
			// markDirty the previous results are still returned until calculate runs again.
			final RecordSet rs = (RecordSet) dataHolder.value;

			final var id = (BigDecimal) key;

			final var ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			final var ns = new NamedStatement(TxUnit.getConnection());

			// Only six columns are read; LINE_NUM, FLTR_COND and the base columns stay in the
			// table. No ORDER BY is given.
			ns.prepare("SELECT UNIT_ID, BOM_ID, MTRL_ID, MTRL_SRC, COMP_QTY, REQD_QTY"
					+ " FROM BOM_CALC WHERE UNIT_ID = :UNIT_ID AND BOM_ID = :BOM_ID");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setBigDecimal("BOM_ID", id);

			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

			ns.close();
		} catch (final Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}

		return true;
	}

	/**
	 * Mark the calculated information of this BOM as <B>dirty</B> -
	 * <code>CALCULATED</code> = <code>false</code>.
	 *
	 * @param      key The key (document number) of the BOM.
	 *
	 * @param      errorHolder The <code>VariantHolder</code> of the error
	 *             message.
	 *
	 * @return     <code>true</code> if the operation succeeded;
	 * otherwise <code>false</code>.
	 */
	@Override
	public boolean markDirty(final Object key, final VariantHolder<String> errorHolder) {

		try {
			final var ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			final var id = (BigDecimal) key;

			final var ns = new NamedStatement(TxUnit.getConnection());

			// Mark this BOM dirty:
			ns.prepare("UPDATE BOM SET CALCULATED = :CALCULATED WHERE UNIT_ID = :UNIT_ID AND BOM_ID = :BOM_ID");
			// The update is unconditional: the row is set to F even when it already is, and an
			// unknown id simply updates nothing.
			ns.setString("CALCULATED", "F");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setBigDecimal("BOM_ID", id);
			ns.executeUpdate();

			// Mark upper-level BOMs dirty:
			ns.prepare("SELECT A.BOM_ID, A.CALCULATED FROM (BOM A INNER JOIN BOM_DTL B ON"
					+ "(A.UNIT_ID = B.UNIT_ID AND A.BOM_ID = B.BOM_ID)) WHERE B.SUB_BOM_ID = :BOM_ID");
			// Parents are the BOMs whose components name this BOM as SUB_BOM_ID.
			ns.setBigDecimal("BOM_ID", id);

			final var rs = ns.executeQuery();

			// Recursion climbs the sub-BOM graph one level per call, and only parents still at T
			// recurse. Example: if X uses Y and Y uses Z, markDirty(Z) sets Z to F, finds Y at T
			// and recurses, which sets Y and then X to F. Each BOM is set to F before its parents
			// are read, so a cycle stops when it meets a BOM already at F.
			while (rs.next()) {
				if (rs.getString("CALCULATED").equals("T")) {
					if (!markDirty(rs.getBigDecimal("BOM_ID"), errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
			}

			rs.close();
			ns.close();

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, errorHolder);

			// The rollback is marked here as well, which also covers the modify that called this
			// method.
			TxUnit.setRollback();

			return false;
		}

	}

}
