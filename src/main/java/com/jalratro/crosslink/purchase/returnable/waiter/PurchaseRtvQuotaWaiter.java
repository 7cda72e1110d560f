/*
 * Serves the purchase-side return quota table RTV_QTA for the owner held in the session topic
 * OWNER_ID. It reads the table's structure, single rows and filtered lists through one joined
 * SELECT, and it saves client delta record sets through ResolveHelper, where an inner adapter
 * guards each insert, update and delete. The quota operations calculate, accumulate, consume,
 * freeze and defreeze look up the vendor's PSA_CTLR in VENDER and forward to the PsRtvQuotaHome
 * waiter only when that value is "E". Every method takes its connection from TxUnit, so it must
 * run inside a session and a transaction. Write paths report failure by filling message, marking
 * rollback and returning false.
 */
package com.jalratro.crosslink.purchase.returnable.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtvQuotaHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtvQuotaHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class PurchaseRtvQuotaWaiter implements PurchaseRtvQuotaHome {

	/**
	 * The bundle is named after this package plus ".Res", and the adapter and calculate read their
	 * error texts from it; if the bundle is missing, ResourceBundle.getBundle throws during class
	 * initialization and the class cannot load.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(PurchaseRtvQuotaWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * The inner joins return a quota row only when the vendor has a SYS_UNIT row and a
	 * SYS_UNIT_OWNER row with the vendee as owner. The column list defines the record structure
	 * used by getStructure and list. The trailing space lets callers append a WHERE clause
	 * directly.
	 */
	private static final String BASE_SELECT_SQL = 
		"SELECT " +
		" A.VENDER_ID, B.UNIT_NAME AS VENDER_NAME, C.UNIT_NUM AS VENDER_NUM, " +
		" A.PSA_CTLR, " +
		" A.RTV_QTA, A.ADJ_QTA, A.USED_VAL, A.FRZ_VAL " +
		" FROM ((RTV_QTA A INNER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID))" +
		"  INNER JOIN SYS_UNIT_OWNER C ON (A.VENDER_ID = C.UNIT_ID AND A.VENDEE_ID = C.OWNER_ID)) ";

	/**
	 * Get the return quota table structure.
	 * @param structure
	 *            Holder of the record set to store the table structure; a
	 *            transient record set is created when empty
	 * @param message
	 *            The error message
	 * @return <code>true</code> if get the structure; <code>false</code>
	 *         otherwise
	 * @throws RemoteException
	 */
	public boolean getStructure(VariantHolder<Object> structure,
			VariantHolder<String> message) throws RemoteException {
		try {
			// An empty holder gets a new transient set, and a set the caller already placed in the
			// holder is reused and filled.
			if (structure.value == null)
				structure.value = new TransientRecordSet();

			RecordSet structureSet = (RecordSet) structure.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			if (structureSet != null) {
				// The condition 1 = 2 matches no row, so the load yields an empty set that has
				// only the columns of BASE_SELECT_SQL.
				stmt.prepare(BASE_SELECT_SQL + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						structureSet);
			}
			stmt.close();

			return true;
		} catch (Exception ex) {
			// Errors come back as message text and a false return rather than a RemoteException,
			// unlike get.
			ExceptionFormat.format(ex, message);

			return false;
		}
	}

	/**
	 * Get a return quota row according to given row key.
	 * @param key
	 *            Table row key (vender id, vendee id, PSA controller)
	 * @param structure
	 *            Holder of the record set to store the row; could be
	 *            <code>null</code>
	 * @param message
	 *            The error message
	 * @return <code>true</code> if the row which specified by <code>key</code>
	 *         exists, if the given record set is not <code>null</code>, it will
	 *         be set to the row values; <code>false</code> otherwise
	 * @throws RemoteException
	 */
	public boolean get(Object key, VariantHolder<Object> structure,
			VariantHolder<String> message) throws RemoteException {
		try {
			// The key must be an Object[] of at least three elements: BigDecimal, BigDecimal,
			// String. Any other shape throws a cast or index exception, which the catch below
			// turns into a RemoteException.
			BigDecimal V = (BigDecimal) ((Object[]) key)[0];
			BigDecimal E = (BigDecimal) ((Object[]) key)[1];
			String P = (String) ((Object[]) key)[2];

			// A null holder means a pure existence check. A holder with a null value gets a fresh
			// transient set.
			if (structure != null && structure.value == null)
				structure.value = new TransientRecordSet();

			RecordSet structureSet = structure != null ? (RecordSet) structure.value
					: null;

			boolean exists;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

// Repeats the BASE_SELECT_SQL text and filters on all three key columns, so at most the rows for
// one vendor, vendee and controller are loaded.
stmt.prepare("SELECT " +
				       " A.VENDER_ID, B.UNIT_NAME AS VENDER_NAME, C.UNIT_NUM AS VENDER_NUM, " +
				       " A.PSA_CTLR, " +
				       " A.RTV_QTA, A.ADJ_QTA, A.USED_VAL, A.FRZ_VAL " +
				       " FROM ((RTV_QTA A INNER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID))" +
				       "  INNER JOIN SYS_UNIT_OWNER C ON (A.VENDER_ID = C.UNIT_ID AND A.VENDEE_ID = C.OWNER_ID)) " +
                    "WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR=:PSA_CTLR");

			stmt.setBigDecimal("VENDER_ID", V);
			stmt.setBigDecimal("VENDEE_ID", E);
			stmt.setString("PSA_CTLR", P);

			ResultSet rs = stmt.executeQuery();

			// With a target set, existence is judged by its record count after loading; without
			// one, only the first row is probed and the result set is closed here.
			if (structureSet != null) {
				RecordSetHelper.loadFromResultSet(rs, structureSet);
				exists = structureSet.recordCount() > 0;
			} else {
				exists = rs.next();
				rs.close();
			}

			stmt.close();

			// A missing row returns false with a DataModel sentence in message, filled with the
			// RTV_QTA caption and E; it raises no exception.
			if (!exists)
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("RTV_QTA"), E);

			return exists;
		} catch (Exception ex) {
			// Every failure, including a malformed key, becomes a RemoteException, so a false
			// return always means the row was not found.
			throw new RemoteException(ExceptionFormat.format(ex));
		}
	}

	/**
	 * List the return quota rows of the current owner according to given
	 * selecting criteria.
	 * @param criteria
	 *            Criteria for specify records to get
	 * @param records
	 *            The target <code>RecordSet</code>
	 * @param message
	 *            Error message
	 * @return <code>true</code> if success; <code>false</code> otherwise
	 * @throws RemoteException
	 */
	public boolean list(Object criteria, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			// records.value must already hold a RecordSet; unlike getStructure, this method never
			// creates one.
			RecordSet structureSet = (RecordSet) records.value;

			// Apply filter fields mapping
			HashMap<String,String> fieldMap = new HashMap<String,String>();
			// Maps the column names that criteria may use to the qualified columns of the joined
			// query, so filters on VENDER_NAME or VENDER_NUM reach tables B and C.
			fieldMap.put("VENDER_ID", "A.VENDER_ID");
			fieldMap.put("VENDER_NAME", "B.UNIT_NAME");
			fieldMap.put("VENDER_NUM", "C.UNIT_NUM");
			fieldMap.put("PSA_CTLR", "A.PSA_CTLR");
			fieldMap.put("RTV_QTA", "A.RTV_QTA");
			fieldMap.put("ADJ_QTA", "A.ADJ_QTA");
			fieldMap.put("USED_VAL", "A.USED_VAL");
			fieldMap.put("FRZ_VAL", "A.FRZ_VAL");

			// get function from SysUserPa
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "PURCHASE_RTV_QUOTA_VIEW",
					Global.UNKNOWN_ID, message)) {
				// The VIEW permission is checked before any query runs; a denial becomes an
				// exception and ends in a false return with the validator's text.
				throw new Exception(message.value);
			}
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The fixed condition on VENDEE_ID is always part of the composed SQL, so whatever the
			// criteria say, the list holds only the current owner's rows.
			ProvideHelper.composeSql(stmt, BASE_SELECT_SQL, "A.VENDEE_ID = :VENDEE_ID", "", "", "VENDER_ID", criteria, fieldMap);

			// Set value for custom criteria
			stmt.setBigDecimal("VENDEE_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), structureSet);

			stmt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);

			return false;
		}
	}

	/**
	 * Update the return quota table.
	 * @param arguments
	 *            The delta record set holding the changes to save
	 * @param changes
	 *            Receives the saved changes as a delta record set
	 * @param message
	 *            The error message
	 * @return <code>true</code> if success; <code>false</code> otherwise
	 * @throws RemoteException
	 */
	public boolean flush(Object arguments, VariantHolder<Object> changes,
			VariantHolder<String> message) throws RemoteException {
		try {
			// Each flag ensures that its permission is validated at most once per call, however
			// many rows share that state.
			boolean add = false;
			boolean modi = false;
			boolean delete = false;

			DeltaRecordSet record = (DeltaRecordSet) arguments;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
		
			// Get function type from SysUserPa
			for(int i=0;i<record.recordCount();i++){
				// Row state 1 needs the ADD permission, 2 needs MODIFY and 3 needs DELETE. Any
				// denial aborts before save, so no row is written. For example, states [2, 2, 3]
				// validate MODIFY once and DELETE once and never ADD.
				if(record.getState(i) == 1 && add == false){
					if (!sysUserPaHome.validate(null, "PURCHASE_RTV_QUOTA_ADD", Global.UNKNOWN_ID, message)) {
						throw new Exception(message.value);
					}
					
					add = true;
				}
				
				if(record.getState(i) == 2 && modi == false){
					if (!sysUserPaHome.validate(null, "PURCHASE_RTV_QUOTA_MODIFY", Global.UNKNOWN_ID, message)) {
						throw new Exception(message.value);
					}
					
					modi = true;
				}
				
				if(record.getState(i) == 3 && delete == false){
					if (!sysUserPaHome.validate(null, "PURCHASE_RTV_QUOTA_DELETE", Global.UNKNOWN_ID, message)) {
						throw new Exception(message.value);
					}
					
					delete = true;
				}
					
				// The scan stops early once all three permissions have passed, since nothing more
				// can be checked.
				if(add == true && modi == true && delete == true)
					break;
			}
		
			// The owner id comes from the session, not the client, and becomes the VENDEE_ID of
			// every saved row.
			BigDecimal E = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// Create resolve helper instance
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			// The adapter's before hooks run for the rows being saved and enforce the PSA_CTLR and
			// zero-amount rules.
			resolveHelper.listener = new PurchaseRtqQuotaAdapter();
			resolveHelper.table = "RTV_QTA";
			resolveHelper.option = 1;

			HashMap<String,BigDecimal> initValues = new HashMap<String,BigDecimal>();
			// The three amount columns appear both as zero initValues and as omitFields, and
			// beforeInsert also zeroes them, so a new row never starts with a client-supplied
			// quota, use or freeze.
			initValues.put("RTV_QTA", BigDecimal.ZERO);
			initValues.put("USED_VAL", BigDecimal.ZERO);
			initValues.put("FRZ_VAL", BigDecimal.ZERO);

			resolveHelper.initValues = initValues;
			resolveHelper.omitFields = new String[] { "RTV_QTA", "USED_VAL", "FRZ_VAL" };

			HashMap<String,BigDecimal> foreignKeyValues = new HashMap<String,BigDecimal>();
			foreignKeyValues.put("VENDEE_ID", E);  // OWNER_ID

			resolveHelper.foreignKeyValues = foreignKeyValues;

			// Save changes data
			resolveHelper.save((DeltaRecordSet) arguments);

			DeltaRecordSet drs = new DeltaRecordSet();
			// The caller gets a new delta set copied from the saved arguments rather than the
			// argument object itself.
			RecordSetHelper.saveToDeltaRecordSet((DeltaRecordSet) arguments, drs);

			changes.value = drs;

			SysCodeHome sysCodeHome = WaiterFactory.getWaiter(SysCodeHome.class);
			SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			
			// Auditing runs only after a successful save. Only rows in state 3 are audited, with
			// the owner code, the vendor number and the PS_ROLE description of PSA_CTLR, all read
			// through getNewRecord.
			for (int i = 0; i < record.recordCount(); i++) {
				// Audit deleted rows
				int state = record.getState(i);
				String peNum, role;

				if (state == 3) {
					peNum = record.getNewRecord(i).getField("VENDER_NUM").getString();
					role = sysCodeHome.getCodeDescription("PS_ROLE", record.getNewRecord(i).getField("PSA_CTLR").getString());
					sysAuditHome.audit(null, "PURCHASE_RTV_QUOTA_DELETE", new Object[] {
						WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
						peNum,
						role
					});
				}
			}

			return true;
		} catch (Exception ex) {
			// Any failure, whether a denied permission, an adapter DataException or an audit
			// error, marks the transaction for rollback so earlier writes in it are not kept.
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * After the CALCULATE permission check, looks up the vendor's controller and delegates to
	 * PsRtvQuotaHome.calculate only for "E" with an existing PSA row. The broadcast and audit run
	 * in every non-failing path, including when VENDER has no row.
	 */
	public boolean calculate(BigDecimal V, HashMap<String, Object> usingRanges, VariantHolder<String> message) {
		try {
			// get function from SysUserPa
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "PURCHASE_RTV_QUOTA_CALCULATE",
					Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stmt	= new NamedStatement(TxUnit.getConnection());
			BigDecimal E = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// P starts empty, so when VENDER has no row the role lookup below runs with an empty
			// code instead of a null.
			String P = "";

			// Get PSA_CTLR
			stmt.prepare("SELECT PSA_CTLR FROM VENDER " +
					     " WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID");
			stmt.setBigDecimal("VENDER_ID", V);
			stmt.setBigDecimal("OWNER_ID", E);

			ResultSet result = stmt.executeQuery();
			if (result.next()) {
				P = result.getString("PSA_CTLR");

				// Any controller other than "E" skips the calculation and goes straight to the
				// broadcast and audit.
				if (P.equals("E")) {
					// Get RTN_CTRL
					stmt.prepare("SELECT RTN_CTRL FROM PSA " +
					             " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR");
					stmt.setBigDecimal("VENDER_ID", V);
					stmt.setBigDecimal("VENDEE_ID", E);
					stmt.setString("PSA_CTLR", P);

					ResultSet result1 = stmt.executeQuery();
					if (result1.next()) {
						// RTN_CTRL must be "V", or the call fails with a bundle message and rolls
						// back. If no PSA row exists, both this check and the calculation are
						// skipped.
						if (!result1.getString("RTN_CTRL").equals("V")) {
							throw new IllogicException(messages.getString("MSG_RTN_MUST_BE_UNDER_VAL_CTRL"));
						}

						// The delegate fills message on failure, and that text is rethrown so it
						// reaches the caller through the catch.
						if (!WaiterFactory.getWaiter(PsRtvQuotaHome.class).calculate(V, E, P, usingRanges,
								message)) {
							throw new IllogicException(message.value);
						}
					}
				}
			}

			// The last argument joins the owner and vendor ids; for example, E = 10 and V = 25
			// give "UNIT_ID=10;VENDER_ID=25".
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
				"PURCHASE_RTV_QUOTA_CALCULATED",
				E, // OWNER_ID
				Global.UNKNOWN_ID,
				new Object[] { V }, // VENDER_ID
				"UNIT_ID=" + E + ";VENDER_ID=" + V
			);

			SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
			// The vendor number for the audit comes from SysUnitOwner using the vendor and owner
			// ids, not from the quota row.
			String vNum = sysUnitOwnerHome.getNumber(V, E); // VENDER_ID, OWNER_ID

			SysCodeHome sysCodeHome = WaiterFactory.getWaiter(SysCodeHome.class);
			String role = sysCodeHome.getCodeDescription("PS_ROLE", P); // PS_ROLE

			/*AUDIT*/
			Object[] argument = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				vNum,
				role};

			SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "PURCHASE_RTV_QUOTA_CALCULATE", argument);

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Forwards deltaValue to PsRtvQuotaHome.accumulate only when the vendor's PSA_CTLR is "E". It
	 * has no permission check, broadcast or audit, and it returns true without doing anything when
	 * VENDER has no row or holds another controller.
	 */
	public boolean accumulate(BigDecimal V, BigDecimal deltaValue, VariantHolder<String> message) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			BigDecimal E = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			String P = "";

			// Get PSA_CTLR
			stmt.prepare("SELECT PSA_CTLR FROM VENDER " +
					     " WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID");
			stmt.setBigDecimal("VENDER_ID", V);
			stmt.setBigDecimal("OWNER_ID", E);

			ResultSet result = stmt.executeQuery();
			if (result.next()) {
				P = result.getString("PSA_CTLR");

				if (P.equals("E")) {
					if (!WaiterFactory.getWaiter(PsRtvQuotaHome.class).accumulate(V, E, P, deltaValue,
							message)) {
						// A false from the delegate becomes an exception so that the catch marks
						// rollback and keeps the delegate's message.
						throw new IllogicException(message.value);
					}
				}
			}

			// These closes run only on the success path.
			result.close();
			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Follows the same rule as accumulate but forwards to PsRtvQuotaHome.consume; any other
	 * controller, or a missing VENDER row, returns true with no change.
	 */
	public boolean consume(BigDecimal V, BigDecimal deltaValue, VariantHolder<String> message) {
		try{
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			BigDecimal E = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			String P = "";

			// Get PSA_CTLR
			stmt.prepare("SELECT PSA_CTLR FROM VENDER " +
					     " WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID");
			stmt.setBigDecimal("VENDER_ID", V);
			stmt.setBigDecimal("OWNER_ID", E);

			ResultSet result = stmt.executeQuery();
			if (result.next()) {
				P = result.getString("PSA_CTLR");

				if (P.equals("E")) {
					if (!WaiterFactory.getWaiter(PsRtvQuotaHome.class).consume(V, E, P, deltaValue,
							message)) {
						throw new IllogicException(message.value);
					}
				}
			}

			result.close();
			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Follows the same controller rule, passing psuNum, orderId and plntNum along with deltaValue
	 * to PsRtvQuotaHome.freeze.
	 */
	public boolean freeze(BigDecimal V, String psuNum, BigDecimal orderId, String plntNum, BigDecimal deltaValue, VariantHolder<String> message) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			BigDecimal E = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			String P = "";

			// Get PSA_CTLR
			stmt.prepare("SELECT PSA_CTLR FROM VENDER " +
					     " WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID");
			stmt.setBigDecimal("VENDER_ID", V);
			stmt.setBigDecimal("OWNER_ID", E);

			ResultSet result = stmt.executeQuery();
			if (result.next()) {
				P = result.getString("PSA_CTLR");

				if (P.equals("E")) {
					if (!WaiterFactory.getWaiter(PsRtvQuotaHome.class).freeze(V, E, P, psuNum, orderId,
							plntNum, deltaValue, message)) {
						throw new IllogicException(message.value);
					}
				}
			}

			result.close();
			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Follows the same controller rule but takes no amount; it forwards psuNum, orderId and
	 * plntNum to PsRtvQuotaHome.defreeze.
	 */
	public boolean defreeze(BigDecimal V, String psuNum, BigDecimal orderId, String plntNum, VariantHolder<String> message) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			BigDecimal E = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			String P = "";

			// Get PSA_CTLR
			stmt.prepare("SELECT PSA_CTLR FROM VENDER " +
					     " WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID");
			stmt.setBigDecimal("VENDER_ID", V);
			stmt.setBigDecimal("OWNER_ID", E);

			ResultSet result = stmt.executeQuery();
			if (result.next()) {
				P = result.getString("PSA_CTLR");

				if (P.equals("E")) {
					if (!WaiterFactory.getWaiter(PsRtvQuotaHome.class).defreeze(V, E, P, psuNum, orderId,
							plntNum, message)) {
						throw new IllogicException(message.value);
					}
				}
			}

			result.close();
			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Validation database operation.
	 */
	private class PurchaseRtqQuotaAdapter extends ResolveAdapter {
		/**
		 * Before insert operation.
		 * @param record
		 *            The source record which will be inserted to the quota table
		 * @return always <code>false</code>
		 * @throws DataException
		 */
		public boolean beforeInsert(Record record) throws DataException {
			try{
				// Only rows whose PSA_CTLR is "E" may be inserted; any other value stops the save
				// with the bundle message.
				if (!record.getField("PSA_CTLR").toString().equals("E"))
					throw new DataException(messages.getString("MSG_RTV_QTA_CAN_NOT_BE_SAVED"));

				// A missing ADJ_QTA becomes zero, and it is the only amount the client can set on
				// insert.
				if (record.getField("ADJ_QTA").isNull())
					record.getField("ADJ_QTA").setNumber(BigDecimal.ZERO);

				// Default value
				record.getField("PSA_CTLR").setString("E");
				// The quota, used and frozen amounts are forced to zero whatever the record
				// carried, matching the initValues set in flush.
				record.getField("RTV_QTA").setNumber(BigDecimal.ZERO);
				record.getField("USED_VAL").setNumber(BigDecimal.ZERO);
				record.getField("FRZ_VAL").setNumber(BigDecimal.ZERO);

				// Every path that does not throw returns false.
				return false;
			} catch (Exception ex) {
				// Every failure, including the DataException thrown above, is rewrapped with only
				// its message, and that text ends up in flush's message holder.
				throw new DataException(ex.getMessage());
			}
		}

		/**
		 * Before update operation.
		 * @param newRecord
		 *            The updated record
		 * @param oldRecord
		 *            The original record data
		 * @return always <code>false</code>
		 * @throws DataException
		 */
		public boolean beforeUpdate(Record newRecord, Record oldRecord) throws DataException {
			try {
				// The stored row must belong to the "E" controller, and the edited row must still
				// name it, so an update can neither touch other rows nor move a row away.
				if (!oldRecord.getField("PSA_CTLR").toString().equals("E"))
					throw new DataException(messages.getString("MSG_RTV_QTA_CAN_NOT_BE_UPDATED"));

				if (!newRecord.getField("PSA_CTLR").toString().equals("E"))
					throw new DataException(messages.getString("MSG_RTV_QTA_CAN_NOT_BE_SELECTED"));

				return false;
			} catch (Exception ex) {
				throw new DataException(ex.getMessage());
			}
		}

		/**
		 * Before delete operation.
		 * @param record
		 *            The existing record which will be deleted
		 * @return always <code>false</code>
		 */
		public boolean beforeDelete(Record record) {
			try {
				// Deletion requires the "E" controller and no positive quota, used or frozen
				// amount. Because intValue truncates, a USED_VAL of 0.4 counts as 0 and does not
				// block the delete.
				if (!record.getField("PSA_CTLR").toString().equals("E"))
					throw new DataException(messages.getString("MSG_RTV_QTA_CAN_NOT_BE_DELETED"));

				if (record.getField("RTV_QTA").getNumber().intValue() > 0
						|| record.getField("USED_VAL").getNumber().intValue() > 0
						|| record.getField("FRZ_VAL").getNumber().intValue() > 0)
					throw new DataException(messages.getString("MSG_RTV_QTA_CAN_NOT_BE_DELETED"));

				return false;
			} catch (Exception ex) {
				throw new DataException(ex.getMessage());
			}
		}
	}

}
