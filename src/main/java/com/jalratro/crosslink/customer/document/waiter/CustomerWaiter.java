/*
 * Reads, lists, adds, modifies and soft-removes customer records. A customer is a personnel row
 * plus a CUST row keyed by CUST_ID and OWNER_ID, with child rows in CUST_ITEM, CARD, CUST_BRAND,
 * CUST_ATTR and CUST_EA. Callers pass an array of up to seven record sets whose slot order (main
 * row, items, cards, brands, portrait, attributes, external addresses) is set by getStructure and
 * the select constants at the end of the class, and get, add and modify rely on it. Writes go
 * first through the personnel and personnel-owner waiters, then through ResolveHelper on the
 * transaction connection. On any exception, add, modify and remove call TxUnit.setRollback and
 * return false with the message filled.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerExternalHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.customer.document.homeintf.DepositAccountHome;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.crosslink.customer.types.CustomerServiceScopeParser;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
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
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.econnect.util.UnitManager;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelOwnerHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelTypeHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * CustomerHome 接口实现类
 * 
 */
public class CustomerWaiter implements CustomerHome {

	/**
	 * Gives the caller empty record sets that carry the column layout of each slot, so a client
	 * can build delta sets with matching fields. A slot left null in a caller-supplied array is
	 * skipped, which lets a caller ask for only some of the seven layouts. Any exception is
	 * written into message and the method returns false instead of throwing.
	 */
	public boolean getStructure(VariantHolder<Object> structure,
			VariantHolder<String> message) throws RemoteException {
		try {
			// With no array supplied, seven transient sets are created so every slot gets a
			// layout.
			if (structure.value == null) {
				structure.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			} // fi
			// Slot positions are fixed here and must match get, add and modify: 0 main customer
			// row, 1 items, 2 cards, 3 brands, 4 portrait, 5 attributes, 6 external addresses.
			RecordSet recordSet0 = ((RecordSet[]) structure.value)[0];
			RecordSet recordSet1 = ((RecordSet[]) structure.value)[1];
			RecordSet recordSet2 = ((RecordSet[]) structure.value)[2];
			RecordSet recordSet3 = ((RecordSet[]) structure.value)[3];
			RecordSet recordSet4 = ((RecordSet[]) structure.value)[4];
			RecordSet recordSet5 = ((RecordSet[]) structure.value)[5];
			RecordSet recordSet6 = ((RecordSet[]) structure.value)[6];
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			if (recordSet0 != null) {
				// The WHERE 1 = 2 condition matches no rows, so the query returns only column
				// metadata and loadFromResultSet leaves the set with fields but no records.
				statement.prepare(baseSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recordSet0);
			} // fi
			if (recordSet1 != null) {
				statement.prepare(itemSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recordSet1);
			} // fi
			if (recordSet2 != null) {
				statement.prepare(cardSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recordSet2);
			} // fi
			if (recordSet3 != null) {
				statement.prepare(brandSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recordSet3);
			} // fi
			if (recordSet4 != null) {
				statement.prepare(portraitSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recordSet4);
			} // fi
			if (recordSet5 != null) {
				statement.prepare(attrSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recordSet5);
			} // fi
			if (recordSet6 != null) {
				statement.prepare(eaSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recordSet6);
			} // fi
			// One statement is re-prepared for every slot and closed only after the last query, on
			// the success path.
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
		} // yrt
		return false;
	} // method

	/**
	 * The key is an Object[] of {customer key, unit key}. A BigDecimal customer key is matched
	 * against CUST_ID, and any other value is cast to String and matched against the
	 * owner-specific number Y.PRSNL_NUM. A String unit key is resolved to an owner id through
	 * SYS_UNIT_HIER_DTL, and any other unit key is cast to BigDecimal. The method returns whether
	 * the customer was found. Unlike the other methods here, exceptions are rethrown as
	 * RemoteException rather than returned as false.
	 */
	public boolean get(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			Object custKey = ((Object[]) key)[0];
			Object unitKey = ((Object[]) key)[1];
			// result may be null, in which case only existence is checked. A caller-supplied array
			// may be shorter than seven; remove passes a one-element array so only the main row is
			// loaded.
			if (result != null && result.value == null) {
				result.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			} // fi
			// OFFLINE and CUSTOMER_SYSTEM_AGENT_NAME are read on the first call and kept in static
			// fields for the life of the class, so a later parameter change is not seen by this
			// waiter.
			if (offlineMode == null) {
				SysParameterHome sysParameterHome = WaiterFactory
						.getWaiter(SysParameterHome.class);
				offlineMode = BoolStr.getBoolean(sysParameterHome
						.getValue("OFFLINE"));
				sessionAgentName = sysParameterHome
						.getValue("CUSTOMER_SYSTEM_AGENT_NAME");
			} // fi
			// In offline mode the whole request is forwarded unchanged to the Customer service
			// reached through the named client session, and its result is returned as is. The
			// session goes back to the pool in finally, even when the remote call throws.
			if (offlineMode) {
				ClientSession session = Agency
						.getSession(sessionAgentName);
				try {
					Customer customer = new RMIProxy(session)
							.newStub(Customer.class);
					return customer.get(key, result, message);
				} finally {
					Agency.returnSession(sessionAgentName, session);
				} // yrt
			} // fi
			BigDecimal custId = null;
			BigDecimal ownerId = null;
			String custGrd = null;
			RecordSet custs = null;
			RecordSet items = null;
			RecordSet cards = null;
			RecordSet custBrands = null;
			RecordSet imgs = null;
			RecordSet attrs = null;
			RecordSet eas = null;
			// Each local reference is set only when the array is long enough to hold that slot.
			// Any slot left null skips its child query further down.
			if (result != null && ((RecordSet[]) result.value).length > 0) {
				custs = ((RecordSet[]) result.value)[0];
			} // fi
			if (result != null && ((RecordSet[]) result.value).length > 1) {
				items = ((RecordSet[]) result.value)[1];
			} // fi
			if (result != null && ((RecordSet[]) result.value).length > 2) {
				cards = ((RecordSet[]) result.value)[2];
			} // fi
			if (result != null && ((RecordSet[]) result.value).length > 3) {
				custBrands = ((RecordSet[]) result.value)[3];
			} // fi
			if (result != null && ((RecordSet[]) result.value).length > 4) {
				imgs = ((RecordSet[]) result.value)[4];
			} // fi
			if (result != null && ((RecordSet[]) result.value).length > 5) {
				attrs = ((RecordSet[]) result.value)[5];
			} // fi
			if (result != null && ((RecordSet[]) result.value).length > 6) {
				eas = ((RecordSet[]) result.value)[6];
			} // fi
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			if (unitKey instanceof String) {
				// A hierarchy row with a null OWNER_ID is taken as the one that names the unit
				// owning the hierarchy.
				statement
						.prepare("SELECT UNIT_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID IS NULL");
				statement.setString("UNIT_HIER_ID", (String) unitKey);
				ResultSet rs = statement.executeQuery();
				if (rs.next()) {
					ownerId = rs.getBigDecimal("UNIT_ID");
				} else {
					// With no matching hierarchy row the owner falls back to Global.UNKNOWN_ID, so
					// the customer query below normally finds nothing and the not-found message is
					// produced.
					ownerId = Global.UNKNOWN_ID;
				} // fi
				rs.close();
			} else {
				ownerId = (BigDecimal) unitKey;
			} // fi
			// Rows whose customer or personnel status is "D" are excluded, the same value add,
			// modify and remove register as the ResolveHelper deleted mark. The owner filter on Y
			// ties the lookup number to this owner.
			String custSql = baseSelectSql
					+ " WHERE A.CUST_STATUS <> :CUST_STATUS AND B.PRSNL_STATUS <> :PRSNL_STATUS AND Y.OWNER_ID = :OWNER_ID AND ";
			if (custKey instanceof BigDecimal) {
				custSql += "A.CUST_ID = :CUST_ID";
			} else {
				custSql += "Y.PRSNL_NUM = :CUST_NUM";
			} // fi
			statement.prepare(custSql);
			statement.setString("CUST_STATUS", "D");
			statement.setString("PRSNL_STATUS", "D");
			statement.setBigDecimal("OWNER_ID", ownerId);
			if (custKey instanceof BigDecimal) {
				statement.setBigDecimal("CUST_ID", (BigDecimal) custKey);
			} else {
				statement.setString("CUST_NUM", (String) custKey);
			} // fi
			ResultSet rs = statement.executeQuery();
			boolean found;
			// When the main slot is present, the rows are loaded into it and the first record
			// supplies CUST_ID and CUST_GRD. Otherwise the result set is only probed for a first
			// row and closed here, because loadFromResultSet is not called to consume it.
			if (custs != null) {
				RecordSetHelper.loadFromResultSet(rs, custs);
				found = custs.recordCount() > 0;
				if (found) {
					custId = custs.getRecord(0).getField("CUST_ID")
							.getNumber();
					custGrd = custs.getRecord(0).getField("CUST_GRD")
							.getString();
				} // fi
			} else {
				found = rs.next();
				if (found) {
					custId = rs.getBigDecimal("CUST_ID");
					custGrd = rs.getString("CUST_GRD");
				} // fi
				rs.close();
			} // fi
			// Every child query is keyed by the CUST_ID found above together with the resolved
			// owner id. None of them runs when the customer was not found.
			if (found && items != null) {
				statement
						.prepare("SELECT ITEM_TYPE, ITEM_CODE FROM CUST_ITEM WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
				statement.setBigDecimal("CUST_ID", custId);
				statement.setBigDecimal("OWNER_ID", ownerId);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						items);
			} // fi
			if (found && cards != null) {
				statement
						.prepare("SELECT CARD_NUM, CARD_TYPE, OPEN_DATE, EXPD_DATE, CARD_STATUS FROM CARD WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
				statement.setBigDecimal("CUST_ID", custId);
				statement.setBigDecimal("OWNER_ID", ownerId);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						cards);
			} // fi
			if (found && custBrands != null) {
				statement
						.prepare("SELECT BRAND_ID, CST_ADD_UP, PNT_ADD_UP, PNT_AVL, LAST_TX_DATE, LAST_TX_VAL, TX_FREQ, RATING_DATE, RATING_PNT, CUST_GRD, DISC_RATE FROM CUST_BRAND WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
				statement.setBigDecimal("CUST_ID", custId);
				statement.setBigDecimal("OWNER_ID", ownerId);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						custBrands);
			} // fi
			// BLOB_SAVING_MODE decides where the portrait comes from. When it is unset or is
			// neither "FL" nor "DF", the PORTRAIT column of CUST is read. For "FL" or "DF" the
			// portrait is read from a file named after the customer id, in the folder given by
			// BLOB_FILE_PATH.
			if (found && imgs != null) {
				SysParameterHome parameterHome = WaiterFactory
						.getWaiter(SysParameterHome.class);
				String BlobSavingMode = parameterHome
						.getValue("BLOB_SAVING_MODE");
				String BlobFilePath = parameterHome
						.getValue("BLOB_FILE_PATH");
				if (BlobSavingMode == null
						|| (!BlobSavingMode.equals("FL") && !BlobSavingMode
								.equals("DF"))) {
					statement
							.prepare("SELECT PORTRAIT FROM CUST  WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
					statement.setBigDecimal("CUST_ID", custId);
					statement.setBigDecimal("OWNER_ID", ownerId);
					RecordSetHelper.loadFromResultSet(statement.executeQuery(),
							imgs);
				} else {
					// The empty query gives imgs its PORTRAIT field layout, so the record appended
					// below has a field to receive the file bytes.
					statement.prepare("SELECT PORTRAIT FROM CUST  WHERE "
							+ " 1 = 2");
					RecordSetHelper.loadFromResultSet(statement.executeQuery(),
							imgs);
					// 从文件中读取头像
					String portrail_filename = "CUST.PORTRAIT."
							+ custId.toString() + ".file";
					// The path gets a trailing separator when it lacks one. For example, "blobs"
					// becomes "blobs" + File.separator, and for customer 42 the file opened is
					// that folder plus "CUST.PORTRAIT.42.file". A path that already ends in the
					// separator is left unchanged.
					if (BlobFilePath != null
							&& BlobFilePath.length() > 0
							&& BlobFilePath.charAt(BlobFilePath.length() - 1) != File.separatorChar) {
						BlobFilePath += File.separator;
					} // fi
					FileInputStream fis = null;
					ByteArrayOutputStream baos = null;
					byte b[] = null;
					File codeFile = new File(BlobFilePath + portrail_filename);
					// When no portrait file exists, imgs stays empty and no error is raised.
					if (codeFile != null && codeFile.exists()) {
						b = null;
						Record rec = imgs.append();
						fis = new FileInputStream(codeFile);
						baos = new ByteArrayOutputStream(1024);
						b = new byte[1024];
						int n = 0;
						// The file is copied in 1024-byte chunks into a growing buffer. Each read
						// may return fewer bytes, so only the first n bytes of the chunk are
						// written.
						while ((n = fis.read(b)) != -1) {
							baos.write(b, 0, n);
						} // wend
						b = baos.toByteArray();
						rec.getField("PORTRAIT").setBinary(b);
						rec.post();
						fis.close();
						baos.close();
					}
				} // fi
			} // fi
			if (found && attrs != null) {
				statement
						.prepare("SELECT ATTR_TYPE, ATTR_VAL FROM CUST_ATTR WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
				statement.setBigDecimal("CUST_ID", custId);
				statement.setBigDecimal("OWNER_ID", ownerId);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						attrs);
			} // fi
			if (found && eas != null) {
				statement
						.prepare("SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
				statement.setBigDecimal("CUST_ID", custId);
				statement.setBigDecimal("OWNER_ID", ownerId);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						eas);
			} // fi
			// CUSTOMER_GRADES_EXTERNAL is cached on first use with a trailing ';' so that every
			// code, including the last, ends in ';'. For example, "G1;G2" becomes "G1;G2;", and a
			// customer grade "G2" is then found by looking for "G2;". An empty parameter stays
			// empty and turns the external lookup off.
			if (externalGradeCodes == null) {
				externalGradeCodes = WaiterFactory
						.getWaiter(SysParameterHome.class)
						.getValue("CUSTOMER_GRADES_EXTERNAL");
				if (externalGradeCodes.length() > 0) {
					externalGradeCodes += ';';
				} // fi
			} // fi
			// For a customer whose grade is in the external list, CustomerExternalHome is queried
			// with the same key. Each returned map entry whose name is a field of the main set
			// overwrites that field of the first record. Names that are not fields are ignored,
			// and the lookup is skipped when the main slot was not requested.
			if (externalGradeCodes.length() > 0
					&& externalGradeCodes.indexOf(custGrd + ';') >= 0
					&& custs != null) {
				CustomerExternalHome home = WaiterFactory
						.getWaiter(CustomerExternalHome.class);
				VariantHolder variant = new VariantHolder();
				if (home.get(key, variant, message)) {
					HashMap values = (HashMap) variant.value;
					for (String fieldName : (Set<String>) values.keySet()) {
						if (custs.getFormat().getField(fieldName) != null) {
							custs.getRecord(0).getField(fieldName)
									.setAsObject(values.get(fieldName));
						} // fi
					} // next
				} // fi
			} // fi
			// If a CustomerDataHandle unit is registered, it receives all result record sets after
			// loading, so it can adjust them before they are returned.
			if (found) {
				CustomerDataHandle handle = (CustomerDataHandle) UnitManager
						.getUnit(CustomerDataHandle.class);
				if (handle != null) {
					handle.handle((RecordSet[]) result.value);
				} // fi
			} // fi
			// The not-found message names the field that was searched on: the CUST_ID caption for
			// a numeric key, the CUST_NUM caption otherwise.
			if (!found) {
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"),
						(custKey instanceof BigDecimal) ? DataModel
								.getDefault().getCaption("CUST.CUST_ID")
								: DataModel.getDefault().getCaption(
										"CUST.CUST_NUM"), custKey);
			} // fi
			statement.close();
			return found;
		} catch (Exception e) {
			// Converting to RemoteException makes a database or file failure reach the caller as
			// an exception, while a plain miss is reported as false.
			throw new RemoteException(ExceptionFormat.format(e));
		} // yrt
	} // method

	public CustomerWaiter() {
		super();
	} // constructor

	public boolean search(Object key, VariantHolder<Object> results,
			VariantHolder<String> message) {
		// "S" selects the search variant. It is looked up in CUSTOMER_GLOBAL_VISIBLE and skips the
		// service-unit restriction applied for lists.
		return queryCustomers("S", key, results, message);
	} // method

	public boolean list(Object key, VariantHolder<Object> results,
			VariantHolder<String> message) {
		// "L" selects the list variant, which is subject to the CUSTOMER_VIEW service-unit
		// restriction when the user's rights are limited.
		return queryCustomers("L", key, results, message);
	} // method

	/**
	 * Builds the owner-scope and rights filter for the session, then lets ProvideHelper.composeSql
	 * add the caller's criteria from key. fieldMap translates logical field names in the criteria
	 * into SQL expressions. results.value must already hold a RecordSet, which is filled with the
	 * matching rows. Failures are written into message and false is returned.
	 */
	private boolean queryCustomers(String operation, Object key,
			VariantHolder<Object> results, VariantHolder<String> message) {
		try {
			RecordSet recordSet = (RecordSet) results.value;
			// The session's OWNER_ID topic sets the scope. When it is missing and the session is
			// not a service link, UNKNOWN_ID is used. When it is missing on a service link,
			// ownerId stays null and no owner or rights filter is added, leaving only the status
			// filters.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			if (ownerId == null && !WaiterFactory.getSession().isServiceLink()) {
				ownerId = Global.UNKNOWN_ID;
			} // fi
			String subUnitIds = "";
			boolean globalVisible = true;
			StringBuffer whereClause = new StringBuffer(
					"A.CUST_STATUS <> :CUST_STATUS AND B.PRSNL_STATUS <> :PRSNL_STATUS");
			if (ownerId != null) {
				SysParameterHome sysParameterHome = WaiterFactory
						.getWaiter(SysParameterHome.class);
				// The scope parser is asked about "C". Element 1 says whether customers of
				// sub-hierarchies are visible, and element 2 optionally limits which hierarchy ids
				// count (null means every joined hierarchy).
				Object[] pattern = CustomerServiceScopeParser.parse(
						sysParameterHome
								.getValue("CUSTOMER_SERVICE_SCOPE"), "C");
				boolean pattern2 = ((Boolean) pattern[1]).booleanValue();
				String[] pattern3 = (String[]) pattern[2];

				// CUSTOMER_GLOBAL_VISIBLE is a pattern table keyed by the operation code, so lists
				// and searches can differ. When it is false, sub-hierarchy customers are visible
				// only if they were registered by this owner.
				globalVisible = BoolStr.getBoolean((new PatternedCodeTable(
					sysParameterHome
						.getValue("CUSTOMER_GLOBAL_VISIBLE"))).get(new String[] {operation}, null));

				subUnitIds = "";
				if (pattern2) {
					SysUnitHierarchyHome home = WaiterFactory
							.getWaiter(SysUnitHierarchyHome.class);
					VariantHolder v = new VariantHolder();
					v.value = new RecordSet();
					boolean success = home.listJoined(ownerId, v, message);
					if (!success) {
						throw new Exception(message.value);
					} // fi
					RecordSet rs = (RecordSet) v.value;

					// Builds a comma-separated list of quoted hierarchy ids from the hierarchies
					// joined by this owner. For example, joined ids H1, H2 and H3 with an allowed
					// list {h1, h3} give "'H1','H3'", because the comparison ignores case. With no
					// allowed list, every joined id is included.
					for (int i = 0; i < rs.recordCount(); i++) {
						String j = rs.getRecord(i).getField("UNIT_HIER_ID")
								.getString();
						if (pattern3 != null) {
							boolean found = false;
							for (String unitHier : pattern3) {
								if (unitHier.equalsIgnoreCase(j)) {
									found = true;
									break;
								} // fi
							} // next
							if (!found) {
								continue;
							} // fi
						} // fi

						if (subUnitIds.length() > 0) {
							subUnitIds += ",";
						} // fi
						subUnitIds += "'" + j + "'";
					} // rof
				} // fi
				// With subUnitIds "'H1'" and globalVisible false, this appends " AND (A.OWNER_ID =
				// :OWNER_ID_1 OR (A.REG_UNIT_ID = :OWNER_ID_2 AND A.UNIT_HIER_ID IN ('H1')))".
				// With no sub-units it appends only " AND (A.OWNER_ID = :OWNER_ID_1)".
				whereClause
						.append(" AND (A.OWNER_ID = :OWNER_ID_1"
								+ ((subUnitIds.length() > 0) ? " OR ("
										+ (globalVisible ? "" : "A.REG_UNIT_ID = :OWNER_ID_2 AND ")
										+ "A.UNIT_HIER_ID IN (" + subUnitIds
										+ "))" : "") + ")");
				SysUserPaHome home = WaiterFactory
						.getWaiter(SysUserPaHome.class);
				VariantHolder v1 = new VariantHolder();
				VariantHolder v2 = new VariantHolder();
				// The CUSTOMER_VIEW check returns in v1 whether the user may view customers of
				// every unit, and in v2 the array of service unit ids the user may view otherwise.
				if (!home.examine(null,
						"CUSTOMER_VIEW", v1, v2, message)) {
					throw new Exception(message.value);
				} // fi
				// The empty branch means no service-unit filter is added, either because the user
				// is unrestricted or because this is a search. Otherwise the permitted ids are
				// inlined. For example, {3, 7} adds " AND (A.SV_UNIT_ID IN (3,7) OR A.SV_UNIT_ID
				// IS NULL)", so customers with no service unit stay visible.
				if (((Boolean) v1.value).booleanValue() || operation.equals("S")) {

				} else {
					BigDecimal[] j = (BigDecimal[]) v2.value;
					StringBuffer k = new StringBuffer();
					for (int i = 0; i < j.length; i++) {
						if (i > 0) {
							k.append(",");
						} // fi
						k.append(j[i]);
					} // rof
					whereClause.append(" AND (A.SV_UNIT_ID IN (" + k
							+ ") OR A.SV_UNIT_ID IS NULL)");
				} // fi
			} // fi
			// Maps every logical field a client may filter or sort on to its column in
			// baseSelectSql, using the same table aliases. SOL_BHDY is month * 100 + day of
			// BIRTHDAY, so 15 March gives 315. LNR_BHDY keeps the last four digits of LNR_BHDT.
			HashMap fieldMap = new HashMap();
			fieldMap.put("CUST_ID", "A.CUST_ID");
			fieldMap.put("OWNER_ID", "A.OWNER_ID");
			fieldMap.put("CUST_CODE", "B.PRSNL_CODE");
			fieldMap.put("CUST_NUM", "Y.PRSNL_NUM");
			fieldMap.put("CUST_NAME", "B.FULL_NAME");
			fieldMap.put("SURNAME", "B.SURNAME");
			fieldMap.put("GIVEN_NAME", "B.GIVEN_NAME");
			fieldMap.put("GENDER", "B.GENDER");
			fieldMap.put("ID_TYPE", "B.ID_TYPE");
			fieldMap.put("ID_NUM", "B.ID_NUM");
			fieldMap.put("OFFICE_NUM", "B.OFFICE_NUM");
			fieldMap.put("MOBILE_NUM", "B.MOBILE_NUM");
			fieldMap.put("HOME_NUM", "B.HOME_NUM");
			fieldMap.put("FAX_NUM", "B.FAX_NUM");
			fieldMap.put("EMAIL_ADDR", "B.EMAIL_ADDR");
			fieldMap.put("IM_ID", "B.IM_ID");
			fieldMap.put("POSTCODE", "B.POSTCODE");
			fieldMap.put("PROVINCE", "B.PROVINCE");
			fieldMap.put("CITY", "B.CITY");
			fieldMap.put("DISTRICT", "B.DISTRICT");
			fieldMap.put("ADDRESS", "B.ADDRESS");
			fieldMap.put("INPUT_CODE", "B.INPUT_CODE");
			fieldMap.put("SHARED", "B.SHARED");
			fieldMap.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
			fieldMap.put("CTRL_UNIT_CODE", "C.UNIT_CODE");
			fieldMap.put("CTRL_UNIT_NAME", "C.UNIT_NAME");
			fieldMap.put("SEQ_NUM", "B.SEQ_NUM");
			fieldMap.put("PRSNL_STATUS", "B.PRSNL_STATUS");
			fieldMap.put("REMARKS", "B.REMARKS");
			fieldMap.put("CUST_TYPE", "A.CUST_TYPE");
			fieldMap.put("BIRTHDAY", "A.BIRTHDAY");
			fieldMap.put("LNR_BHDT", "A.LNR_BHDT");
			fieldMap.put("SOL_BHDY", "$MONTH$(A.BIRTHDAY)  * 100 + $DAY$(A.BIRTHDAY)");
			fieldMap.put("LNR_BHDY", "$MOD$(A.LNR_BHDT, 10000)");
			fieldMap.put("BHDY_CAL", "A.BHDY_CAL");
			fieldMap.put("OCCUPATION", "A.OCCUPATION");
			fieldMap.put("ACAD_DEG", "A.ACAD_DEG");
			fieldMap.put("COMPANY", "A.COMPANY");
			fieldMap.put("JOB_POS", "A.JOB_POS");
			fieldMap.put("STATION", "A.STATION");
			fieldMap.put("INC_LVL", "A.INC_LVL");
			fieldMap.put("CST_LVL", "A.CST_LVL");
			fieldMap.put("CCR_LVL", "A.CCR_LVL");
			fieldMap.put("DAY_1", "A.DAY_1");
			fieldMap.put("DAY_2", "A.DAY_2");
			fieldMap.put("AREA_1", "A.AREA_1");
			fieldMap.put("AREA_2", "A.AREA_2");
			fieldMap.put("SMS_ENABLED", "A.SMS_ENABLED");
			fieldMap.put("BRAND_ID", "A.BRAND_ID");
			fieldMap.put("EX_CUST_TYPE", "A.EX_CUST_TYPE");
			fieldMap.put("ITDR_ID", "A.ITDR_ID");
			fieldMap.put("ITDR_NUM", "I.PRSNL_NUM");
			fieldMap.put("ITDR_NAME", "J.FULL_NAME");
			fieldMap.put("CST_ADD_UP", "A.CST_ADD_UP");
			fieldMap.put("PNT_ADD_UP", "A.PNT_ADD_UP");
			fieldMap.put("PNT_AVL", "A.PNT_AVL");
			fieldMap.put("BS_DA_ID", "A.BS_DA_ID");
			fieldMap.put("LAST_TX_DATE", "A.LAST_TX_DATE");
			fieldMap.put("LAST_TX_VAL", "A.LAST_TX_VAL");
			fieldMap.put("TX_FREQ", "A.TX_FREQ");
			fieldMap.put("DISC_RATE", "A.DISC_RATE");
			fieldMap.put("RATING_DATE", "A.RATING_DATE");
			fieldMap.put("RATING_PNT", "A.RATING_PNT");
			fieldMap.put("CUST_GRD", "A.CUST_GRD");
			fieldMap.put("REG_DATE", "A.REG_DATE");
			fieldMap.put("REG_UNIT_ID", "A.REG_UNIT_ID");
			fieldMap.put("REG_UNIT_CODE", "D.UNIT_CODE");
			fieldMap.put("REG_UNIT_NAME", "D.UNIT_NAME");
			fieldMap.put("BOOKER_ID", "A.BOOKER_ID");
			fieldMap.put("BOOKER_CODE", "F.PRSNL_CODE");
			fieldMap.put("BOOKER_NAME", "F.FULL_NAME");
			fieldMap.put("SV_UNIT_ID", "A.SV_UNIT_ID");
			fieldMap.put("SV_UNIT_CODE", "E.UNIT_CODE");
			fieldMap.put("SV_UNIT_NAME", "E.UNIT_NAME");
			fieldMap.put("WAITER_ID", "A.WAITER_ID");
			fieldMap.put("WAITER_CODE", "G.PRSNL_CODE");
			fieldMap.put("WAITER_NAME", "G.FULL_NAME");
			fieldMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			fieldMap.put("CUST_STATUS", "A.CUST_STATUS");
			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OPR_CODE", "H.PRSNL_CODE");
			fieldMap.put("OPR_NAME", "H.FULL_NAME");
			fieldMap.put("UPD_TIME", "A.UPD_TIME");
			// The X_ fields compare against ANY of the customer's CUST_BRAND rows, so a filter on
			// brand or grade matches when at least one brand row satisfies it.
			fieldMap.put(
					"X_BRAND_ID",
					"ANY(SELECT BRAND_ID FROM CUST_BRAND WHERE A.CUST_ID = CUST_BRAND.CUST_ID AND A.OWNER_ID = CUST_BRAND.OWNER_ID)");
			fieldMap.put(
					"X_CUST_GRD",
					"ANY(SELECT CUST_GRD FROM CUST_BRAND WHERE A.CUST_ID = CUST_BRAND.CUST_ID AND A.OWNER_ID = CUST_BRAND.OWNER_ID)");
			// Parameters are bound only after composeSql, because the statement it prepares is
			// what carries the named placeholders from whereClause.
			ProvideHelper.composeSql(statement, baseSelectSql, whereClause
					.toString(), "", "", "Y.PRSNL_NUM", key, fieldMap);
			statement.setString("CUST_STATUS", "D");
			statement.setString("PRSNL_STATUS", "D");
			if (ownerId != null) {
				statement.setBigDecimal("OWNER_ID_1", ownerId);
			} // fi
			// OWNER_ID_2 is bound under exactly the condition that placed it in the clause above.
			// Binding it otherwise would name a placeholder that does not exist.
			if (subUnitIds.length() > 0 && !globalVisible) {
				statement.setBigDecimal("OWNER_ID_2", ownerId);
			} // fi
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					recordSet);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
		} // yrt
		return false;
	} // method

	/**
	 * custUnitKey is null to create a new personnel row, or an Object[] whose first element is an
	 * existing personnel id to reuse. deltaRecordSets must hold at least six sets in the
	 * getStructure slot order. Slot 2 is not read, and slot 6 is optional. Steps run in order:
	 * rights check, owner resolution, personnel save, CUST save, portrait, owner number and type,
	 * optional deposit account and card, child tables, initial points, result sets, optional SMS,
	 * and the wedge hook. primaryKey receives {customer id, owner id}.
	 */
	public boolean add(Object custUnitKey, Object deltaRecordSets,
				VariantHolder<Object> primaryKey, VariantHolder<Object> deltaRecordSets2,
				VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet deltaRecordSet1 = ((DeltaRecordSet[]) deltaRecordSets)[0];
			DeltaRecordSet item = ((DeltaRecordSet[]) deltaRecordSets)[1];
			DeltaRecordSet brands = ((DeltaRecordSet[]) deltaRecordSets)[3];
			DeltaRecordSet deltaRecordSet3 = ((DeltaRecordSet[]) deltaRecordSets)[4];
			DeltaRecordSet deltaRecordSet4 = ((DeltaRecordSet[]) deltaRecordSets)[5];
			DeltaRecordSet deltaRecordSet5 = ((DeltaRecordSet[]) deltaRecordSets).length >= 7 ? ((DeltaRecordSet[]) deltaRecordSets)[6]
					: null;
			// The requested service unit, or UNKNOWN_ID when none is given, is both the unit
			// checked for CUSTOMER_ADD and the card opening shop further down.
			BigDecimal unitId = Global.UNKNOWN_ID;
			if (!deltaRecordSet1.getNewRecord(0).getField("SV_UNIT_ID")
					.isNull()) {
				unitId = deltaRecordSet1.getNewRecord(0)
						.getField("SV_UNIT_ID").getNumber();
			} // fi
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			boolean validated = sysUserPaHome.validate(null,
					"CUSTOMER_ADD", unitId, message);
			if (!validated) {
				throw new Exception(message.value);
			} // fi
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			BigDecimal currentUnitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			HashMap fieldsMap = new HashMap();
			SysPersonnelHome pesonnelHome = WaiterFactory
					.getWaiter(SysPersonnelHome.class);
			SysPersonnelOwnerHome personnelOwnerHome = WaiterFactory
					.getWaiter(SysPersonnelOwnerHome.class);
			SysPersonnelTypeHome SysPersonnelType = WaiterFactory
					.getWaiter(SysPersonnelTypeHome.class);
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date curTime = sysInformationHome.now();
			Date today = DateUtilities.getDateSection(curTime);
			// Owner precedence: the session's OWNER_ID, replaced by the record's OWNER_ID when
			// set, replaced in turn by the root unit of UNIT_HIER_ID when a hierarchy is given.
			BigDecimal ownerId = currentUnitId;
			if (!deltaRecordSet1.getNewRecord(0).getField("OWNER_ID").isNull()) {
				ownerId = deltaRecordSet1.getNewRecord(0).getField("OWNER_ID")
						.getNumber();
			} // fi
			String unitHierId = deltaRecordSet1.getNewRecord(0)
					.getField("UNIT_HIER_ID").getString();
			if (unitHierId != null && unitHierId.length() > 0) {
				SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory
						.getWaiter(SysUnitHierarchyHome.class);
				RecordSet recordSet = new RecordSet();
				VariantHolder vh = new VariantHolder();
				vh.value = recordSet;
				boolean retrieved = sysUnitHierarchyHome.getRoot(unitHierId,
						vh, message);
				if (!retrieved) {
					throw new Exception(message.value);
				} // fi
				ownerId = recordSet.getRecord(0).getField(
						"UNIT_ID").getNumber();
				// The controlling unit defaults to the hierarchy root only when the client left
				// CTRL_UNIT_ID empty.
				if (deltaRecordSet1.getNewRecord(0).getField("CTRL_UNIT_ID")
						.isNull()) {
					deltaRecordSet1.getNewRecord(0).getField("CTRL_UNIT_ID")
							.setNumber(
									recordSet.getRecord(0).getField("UNIT_ID").getNumber());
					deltaRecordSet1.getNewRecord(0).getField("CTRL_UNIT_CODE")
							.setString(
									recordSet.getRecord(0).getField("UNIT_CODE").getString());
					deltaRecordSet1.getNewRecord(0).getField("CTRL_UNIT_NAME")
							.setString(
									recordSet.getRecord(0).getField("UNIT_NAME").getString());
				} // fi
			} // fi

			VariantHolder vh1 = new VariantHolder();
			RecordSet recordSet1 = new RecordSet();
			vh1.value = recordSet1;
			boolean retrieved1 = false;
			BigDecimal primaryKey2 = custUnitKey != null ? (BigDecimal) ((Object[]) custUnitKey)[0]
					: null;
			// Without an existing personnel id, an empty personnel record is appended to a fresh
			// structure. With one, the current personnel record is loaded, so the copy below
			// overwrites its fields.
			if (primaryKey2 == null) {
				retrieved1 = pesonnelHome.getStructure(vh1, message);
				if (!retrieved1) {
					throw new Exception(message.value);
				} // fi
				((RecordSet) vh1.value).append();
			} else {
				retrieved1 = pesonnelHome.get(primaryKey2, vh1, message);
				if (!retrieved1) {
					throw new Exception(message.value);
				} // fi
			} // fi
			String curCustNum = deltaRecordSet1.getNewRecord(0)
					.getField("CUST_NUM").getString();
			// An empty CUST_NUM is replaced by the next "CUST_NUM" reference number for the owner.
			// In both branches an empty CUST_CODE takes the customer number.
			if (curCustNum.length() == 0) {
				SysRefNumberHome sysRefNumberHome = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				String number = (String) sysRefNumberHome.fetch("CUST_NUM",
						ownerId, 1);
				deltaRecordSet1.getNewRecord(0).getField("CUST_NUM").setString(
						number);
				if (deltaRecordSet1.getNewRecord(0).getField("CUST_CODE")
						.getString().length() == 0) {
					deltaRecordSet1.getNewRecord(0).getField("CUST_CODE")
							.setString(number);
				} // fi
			} else {
				if (deltaRecordSet1.getNewRecord(0).getField("CUST_CODE")
						.getString().length() == 0) {
					deltaRecordSet1.getNewRecord(0).getField("CUST_CODE")
							.setString(
									deltaRecordSet1.getNewRecord(0).getField(
											"CUST_NUM").getString());
				} // fi
			} // fi
			RecordSet recordSet2 = (RecordSet) vh1.value;
			// copyFrom fills personnel fields from the customer record. Keys are personnel names
			// and values are customer names, so PRSNL_CODE takes CUST_CODE and FULL_NAME takes
			// CUST_NAME.
			fieldsMap.clear();
			fieldsMap.put("PRSNL_ID", "CUST_ID");
			fieldsMap.put("PRSNL_CODE", "CUST_CODE");
			fieldsMap.put("FULL_NAME", "CUST_NAME");
			fieldsMap.put(null, "OPR_ID");
			fieldsMap.put(null, "OPR_CODE");
			fieldsMap.put(null, "OPR_NAME");
			fieldsMap.put(null, "UPD_TIME");
			recordSet2.getRecord(0).copyFrom(deltaRecordSet1.getNewRecord(0),
					fieldsMap);
			DeltaRecordSet rsPersonnel = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(recordSet2, rsPersonnel);
			// The passkey is granted around the personnel writes and revoked afterwards only if
			// the caller did not already hold it, so an outer holder keeps theirs.
			boolean hasPasskey = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();
				VariantHolder vh6 = new VariantHolder();
				vh6.value = new DeltaRecordSet();
				boolean saved = false;
				VariantHolder vh2 = new VariantHolder();
				if (primaryKey2 == null) {
					saved = pesonnelHome.add(primaryKey2, rsPersonnel, vh2, vh6,
							message);
					if (!saved) {
						throw new Exception(message.value);
					} // fi
					primaryKey2 = (BigDecimal) vh2.value;
				} else if (rsPersonnel.recordCount() == 1) {
					BigDecimal ownerIdBackup = (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic(
									"OWNER_ID");
					try {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID",
								recordSet2.getRecord(0).getField("CTRL_UNIT_ID")
										.getNumber());
						saved = pesonnelHome.modify(primaryKey2, rsPersonnel, vh2,
								vh6, message);
						if (!saved) {
							throw new Exception(message.value);
						} // fi
					} finally {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", ownerIdBackup);
					} // yrt
				} // fi
				// Values the personnel waiter wrote back in its result delta are merged into
				// recordSet2, so the copy into the customer record below sees them.
				RecordSetHelper.backfillFromDeltaRecordSet(recordSet2,
						(DeltaRecordSet) vh6.value);
			} finally {
				if (!hasPasskey) {
					sysUserPaHome.revokePasskey();
				} // fi
			} // yrt
			// The new personnel id becomes CUST_ID. It is also the foreign key for every table
			// saved below.
			primaryKey.value = new Object[] { primaryKey2, ownerId };
			// This copy runs in the other direction, personnel to customer. The OPR_ and UPD_TIME
			// entries carry null values, while the audit fields are set explicitly after it.
			fieldsMap.clear();
			fieldsMap.put("PRSNL_ID", "CUST_ID");
			fieldsMap.put("PRSNL_CODE", "CUST_CODE");
			fieldsMap.put("FULL_NAME", "CUST_NAME");
			fieldsMap.put("OPR_ID", null);
			fieldsMap.put("OPR_CODE", null);
			fieldsMap.put("OPR_NAME", null);
			fieldsMap.put("UPD_TIME", null);
			recordSet2.getRecord(0).copyTo(deltaRecordSet1.getNewRecord(0),
					fieldsMap);
			deltaRecordSet1.getNewRecord(0).getField("OWNER_ID").setNumber(
					ownerId);
			// REG_UNIT_ID and its code and name come from the session's unit at registration time,
			// which can differ from the resolved ownerId.
			deltaRecordSet1.getNewRecord(0).getField("REG_UNIT_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));
			SysUnitHome sysUnitHome = WaiterFactory
					.getWaiter(SysUnitHome.class);
			VariantHolder vh3 = new VariantHolder();
			vh3.value = new RecordSet();
			// The unit record fetched here is not read afterwards; only a failed lookup of ownerId
			// matters, because it aborts the add.
			boolean retrieved2 = sysUnitHome.get(ownerId, vh3, message);
			if (!retrieved2) {
				throw new Exception(message.value);
			} // fi
			deltaRecordSet1.getNewRecord(0).getField("REG_UNIT_CODE")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("OWNER_CODE"));
			deltaRecordSet1.getNewRecord(0).getField("REG_UNIT_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("OWNER_NAME"));
			// A missing REG_DATE defaults to today, the date part of the server time from
			// SysInformationHome. RATING_DATE then copies REG_DATE.
			if (deltaRecordSet1.getNewRecord(0).getField("REG_DATE").isNull()) {
				deltaRecordSet1.getNewRecord(0).getField("REG_DATE").setDate(
						today);
			} // fi
			deltaRecordSet1.getNewRecord(0).getField("RATING_DATE").setDate(
					deltaRecordSet1.getNewRecord(0).getField("REG_DATE")
							.getDate());
			deltaRecordSet1.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			deltaRecordSet1.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_CODE"));
			deltaRecordSet1.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			deltaRecordSet1.getNewRecord(0).getField("UPD_TIME").setTimestamp(
					new Timestamp(curTime.getTime()));
			// The counters start at zero whatever the client sent. The initial points loop later
			// adds to these zeros.
			deltaRecordSet1.getNewRecord(0).getField("CST_ADD_UP").setNumber(
					BigDecimal.ZERO);
			deltaRecordSet1.getNewRecord(0).getField("PNT_ADD_UP").setNumber(
					BigDecimal.ZERO);
			deltaRecordSet1.getNewRecord(0).getField("PNT_AVL").setNumber(
					BigDecimal.ZERO);
			// SLP_DATE is stamped with today when the status is "I" and cleared for any other
			// status.
			if (deltaRecordSet1.getNewRecord(0).getField("CUST_STATUS")
					.getString().equals("I")) {
				deltaRecordSet1.getNewRecord(0).getField("SLP_DATE").setDate(
						today);
			} else {
				deltaRecordSet1.getNewRecord(0).getField("SLP_DATE").clear();
			} // fi
			// 更新CUST表
			ResolveHelper helper = new ResolveHelper();
			// The helper writes the main row to CUST. The LAST_TX fields and TX_FREQ are left out
			// of the write, and foreignKeyValues supplies CUST_ID and OWNER_ID. The same helper
			// object is reconfigured for every later table, so each property a later save depends
			// on is reset before that save.
			helper.db = TxUnit.getConnection();
			helper.table = "CUST";
			helper.childTables = new String[] { "CUST_ITEM", "CUST_BRAND" };
			helper.option = 1;
			helper.omitFields = new String[] { "LAST_TX_DATE", "LAST_TX_VAL",
					"TX_FREQ" };
			HashMap map0 = new HashMap();
			map0.put("CUST_STATUS", "D");
			helper.deletedMarks = map0;
			HashMap fHashMap1 = new HashMap();
			fHashMap1.put("CUST_ID", primaryKey2);
			fHashMap1.put("OWNER_ID", ownerId);
			helper.foreignKeyValues = fHashMap1;
			helper.save(deltaRecordSet1);

			// 更新(头像)数据表
			for (int i2 = 0; i2 < deltaRecordSet3.recordCount(); i2++) {
				// Every portrait record is put into state 2 whatever state the client gave it,
				// before the option-2 save below writes it against the CUST row.
				deltaRecordSet3.setState(i2, 2);
			} // rof
			if (deltaRecordSet3.recordCount() > 0) {
				String BlobSavingMode = sysParameterHome
						.getValue("BLOB_SAVING_MODE");
				String BlobFilePath = sysParameterHome
						.getValue("BLOB_FILE_PATH");
				// In "FL" or "DF" mode the first portrait record's bytes go to
				// CUST.PORTRAIT.<customer id>.file under BLOB_FILE_PATH, with the same separator
				// handling as in get. A null PORTRAIT writes no file.
				if (BlobSavingMode != null
						&& (BlobSavingMode.equals("FL") || BlobSavingMode
								.equals("DF"))) {
					// 添加至文件或文件夹中!
					String portrail_filename = "CUST.PORTRAIT."
							+ primaryKey2.toString() + ".file";
					if (BlobFilePath != null
							&& BlobFilePath.length() > 0
							&& BlobFilePath.charAt(BlobFilePath.length() - 1) != File.separatorChar) {
						BlobFilePath += File.separator;
					} // fi
					FileOutputStream fos = null;
					byte b[] = null;
					File codeFile = null;
					if (!deltaRecordSet3.getNewRecord(0).getField("PORTRAIT")
							.isNull()) {
						fos = new FileOutputStream(BlobFilePath
								+ portrail_filename);
						b = null;
						b = deltaRecordSet3.getNewRecord(0).getField(
								"PORTRAIT").getBinary();
						fos.write(b);
						fos.close();
					} // fi
				} // fi
				// 添加值至数据表
				if (BlobSavingMode == null
						|| !BlobSavingMode.equals("FL")) {
					// This runs for every mode except "FL". "DF" therefore stores the portrait
					// both in the file and in the PORTRAIT column, and an unset or other mode
					// stores only the column.
					helper.table = "CUST";
					helper.option = 2;
					helper.childTables = null;
					helper.deletedMarks = null;
					helper.foreignKeyValues = fHashMap1;
					helper.save(deltaRecordSet3);
				} // fi
			} // fi

			// 登记人员所属单位及编号
			VariantHolder vh4 = new VariantHolder();
			boolean save4 = false;
			RecordSet recordSet4 = new RecordSet();
			vh4.value = recordSet4;
			// When the personnel row already has an owner entry for this owner, its number is
			// updated. Otherwise a new owner entry is added with the customer number.
			save4 = personnelOwnerHome.list(primaryKey2, vh4, message);
			if (!save4) {
				throw new Exception(message.value);
			} // fi
			recordSet4 = (RecordSet) vh4.value;
			boolean hasOwnerId = false;
			for (int i2 = 0; i2 < recordSet4.recordCount(); i2++) {
				if (recordSet4.getRecord(i2).getField("OWNER_ID")
						.getNumber().equals(ownerId)) {
					hasOwnerId = true;
					break;
				} // fi
			} // rof
			if (hasOwnerId) {
				boolean success = personnelOwnerHome.setNumber(primaryKey2,
						ownerId, deltaRecordSet1.getNewRecord(0).getField(
								"CUST_NUM").getString(), message);
				if (!success) {
					throw new Exception(message.value);
				} // fi
			} else {
				personnelOwnerHome.add(primaryKey2,
						ownerId,
						deltaRecordSet1.getNewRecord(0).getField("CUST_NUM")
								.getString());
			} // fi
			// add personnelType
			SysPersonnelType.add(primaryKey2, ownerId,
					"CU");

			// Create deposit account automatically while needed
			HashMap lHashMap = new HashMap();
			// lHashMap supplies OWNER_ID to getValueByEnv, so the deposit, card, brand, points and
			// SMS parameters can vary per owner.
			lHashMap.put("OWNER_ID", ownerId);
			BigDecimal bsDaId = null;
			// A deposit account is created only when the CUSTOMER.DEPOSIT attribute is enabled and
			// CUSTOMER_BS_DA_AUTO_GENERATE is true for the owner. Its type comes from
			// CUSTOMER_BS_DA_TYPE. Optional fields are copied only when the account structure has
			// them.
			if (AttributeJudger.isEnabled("CUSTOMER.DEPOSIT")
					&& BoolStr
							.getBoolean(sysParameterHome
									.getValueByEnv(
											"CUSTOMER_BS_DA_AUTO_GENERATE",
											lHashMap))) {
				DepositAccountHome home2 = WaiterFactory
						.getWaiter(DepositAccountHome.class);
				VariantHolder vh5 = new VariantHolder();
				RecordSet recordSet5 = new RecordSet();
				vh5.value = recordSet5;
				boolean retrieved5 = home2.getStructure(vh5, message);
				if (!retrieved5) {
					throw new Exception(message.value);
				} // fi
				recordSet5 = (RecordSet) vh5.value;
				recordSet5.append();
				recordSet5.getRecord(0).getField("OWNER_ID").setNumber(ownerId);
				if (deltaRecordSet1.getNewRecord(0).getField("UNIT_HIER_ID")
						.isNull()) {
					recordSet5.getRecord(0).getField("UNIT_HIER_ID").setString(
							null);
				} else {
					recordSet5.getRecord(0).getField("UNIT_HIER_ID").setString(
							deltaRecordSet1.getNewRecord(0).getField(
									"UNIT_HIER_ID").getString());
				} // fi
				recordSet5.getRecord(0).getField("CUST_ID").setNumber(
						primaryKey2);
				recordSet5.getRecord(0).getField("CUST_OWNER_ID").setNumber(
						ownerId);
				recordSet5.getRecord(0).getField("DA_TYPE").setString(
						sysParameterHome.getValueByEnv(
								"CUSTOMER_BS_DA_TYPE", lHashMap));
				recordSet5.getRecord(0).getField("DA_STATUS").setString(
						"A");
				if (recordSet5.getRecord(0).getField("REG_UNIT_ID") != null) {
					recordSet5.getRecord(0).getField("REG_UNIT_ID").setNumber(
							deltaRecordSet1.getNewRecord(0).getField(
									"REG_UNIT_ID").getNumber());
				} // fi
				if (recordSet5.getRecord(0).getField("BOOKER_ID") != null) {
					recordSet5.getRecord(0).getField("BOOKER_ID").setNumber(
							deltaRecordSet1.getNewRecord(0).getField(
									"BOOKER_ID").getNumber());
				} // fi
				if (recordSet5.getRecord(0).getField("SV_UNIT_ID") != null) {
					recordSet5.getRecord(0).getField("SV_UNIT_ID").setNumber(
							deltaRecordSet1.getNewRecord(0).getField(
									"SV_UNIT_ID").getNumber());
				} // fi
				if (recordSet5.getRecord(0).getField("WAITER_ID") != null) {
					recordSet5.getRecord(0).getField("WAITER_ID").setNumber(
							deltaRecordSet1.getNewRecord(0).getField(
									"WAITER_ID").getNumber());
				} // fi
				VariantHolder vh7 = new VariantHolder();
				VariantHolder vh8 = new VariantHolder();
				DeltaRecordSet deltaRecordSet6 = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(recordSet5,
						deltaRecordSet6);
				boolean saved2 = home2.add(null, deltaRecordSet6, vh7, vh8,
						message);
				if (!saved2) {
					throw new Exception(message.value);
				} // fi
				// The new account id is written to the CUST row with a direct UPDATE, because that
				// row was already saved. It is also set in the record so the returned delta shows
				// it.
				bsDaId = (BigDecimal) vh7.value;
				NamedStatement namedStatement3 = new NamedStatement(TxUnit
						.getConnection());
				namedStatement3
						.prepare("UPDATE CUST SET BS_DA_ID = :BS_DA_ID WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
				namedStatement3.setBigDecimal("CUST_ID", primaryKey2);
				namedStatement3.setBigDecimal("BS_DA_ID", bsDaId);
				namedStatement3.setBigDecimal("OWNER_ID", ownerId);
				namedStatement3.executeUpdate();
				namedStatement3.close();
				deltaRecordSet1.getNewRecord(0).getField("BS_DA_ID").setNumber(
						bsDaId);
			} // fi
			// A membership card is created when CUSTOMER_CARD_AUTO_GENERATE is true and the client
			// gave no card number. The card number equals CUST_CODE. It is first registered as a
			// one-card range with status "B" and par value zero, then opened for the customer as
			// type "M" with DEFAULT_CARD_PASSWORD and REG_DATE as opening date.
			if (BoolStr
					.getBoolean(sysParameterHome.getValueByEnv(
							"CUSTOMER_CARD_AUTO_GENERATE", lHashMap))
					&& ((deltaRecordSet1.getNewRecord(0).getField("CARD_NUM") == null)
					|| (deltaRecordSet1.getNewRecord(0).getField("CARD_NUM")
							.getString().length() == 0))) {
				CardHome home3 = WaiterFactory
						.getWaiter(CardHome.class);
				HashMap lHashMap6 = new HashMap();
				lHashMap6.put("FROM_CARD_NUM", deltaRecordSet1
						.getNewRecord(0).getField("CUST_CODE").getString());
				lHashMap6.put("CARD_STATUS", "B");
				lHashMap6.put("TO_CARD_NUM", deltaRecordSet1
						.getNewRecord(0).getField("CUST_CODE").getString());
				lHashMap6.put("PAR_VAL", BigDecimal.ZERO);
				boolean registered = home3.register(lHashMap6, message);
				if (!registered) {
					throw new Exception(message.value);
				} // fi
				lHashMap6.clear();
				lHashMap6.put("CARD_NUM", deltaRecordSet1.getNewRecord(0)
						.getField("CUST_CODE").getString());
				lHashMap6.put("CUST_ID", primaryKey2);
				lHashMap6.put("OWNER_ID", ownerId);
				// The opening shop is set only when a real service unit was supplied, and the
				// account only when one was created above.
				if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
					lHashMap6.put("OPEN_SHOP_ID", unitId);
				} // fi
				if (bsDaId != null) {
					lHashMap6.put("DA_ID", bsDaId);
				} // fi
				lHashMap6.put("CARD_TYPE", "M");
				lHashMap6.put("CARD_PSWD", sysParameterHome
						.getValue("DEFAULT_CARD_PASSWORD"));
				lHashMap6.put("OPEN_DATE", deltaRecordSet1
						.getNewRecord(0).getField("REG_DATE").getDate());
				boolean opened = home3.open(null, lHashMap6, message);
				if (!opened) {
					throw new Exception(message.value);
				} // fi
				if (deltaRecordSet1.getNewRecord(0).getField("CARD_NUM") != null) {
					deltaRecordSet1.getNewRecord(0).getField("CARD_NUM")
							.setString(
									deltaRecordSet1.getNewRecord(0).getField(
											"CUST_CODE").getString());
				} // fi
			} // fi
			// Child tables are saved after CUST. foreignKeyValues still holds the CUST_ID and
			// OWNER_ID map set for the main save, and deletedMarks and childTables are cleared
			// before each child save.
			helper.deletedMarks = null;
			helper.table = "CUST_ITEM";
			helper.childTables = null;
			helper.save(item);
			helper.deletedMarks = null;
			helper.table = "CUST_BRAND";
			helper.childTables = null;
			helper.omitFields = new String[] { "LAST_TX_DATE", "LAST_TX_VAL",
					"TX_FREQ" };
			// New brand rows start with zero counters, and the transaction fields stay out of the
			// write, matching the main row.
			HashMap lHashMap3 = new HashMap();
			lHashMap3.put("CST_ADD_UP", BigDecimal.ZERO);
			lHashMap3.put("PNT_ADD_UP", BigDecimal.ZERO);
			lHashMap3.put("PNT_AVL", BigDecimal.ZERO);
			helper.initValues = lHashMap3;
			helper.save(brands);

			// 更新CUST_ATTR表
			helper.deletedMarks = null;
			helper.table = "CUST_ATTR";
			helper.childTables = null;
			// CUST_ATTR is saved even when slot 5 is empty, so slot 5 must not be null. CUST_EA is
			// saved only when slot 6 exists and has records.
			helper.save(deltaRecordSet4);

			// 更新CUST_EA
			if (deltaRecordSet5 != null && deltaRecordSet5.recordCount() > 0) {
				helper.deletedMarks = null;
				helper.table = "CUST_EA";
				helper.childTables = null;
				helper.save(deltaRecordSet5);
			} // fi
			// 积分增长
			BatchPointAdjustmentBillHome pointAdjustmentBillHome = WaiterFactory
					.getWaiter(BatchPointAdjustmentBillHome.class);
			VariantHolder vh8 = new VariantHolder();
			vh8.value = new RecordSet[] { new RecordSet(), new RecordSet() };
			boolean retrieved3 = pointAdjustmentBillHome.getStructure(vh8,
					message);
			if (!retrieved3) {
				throw new Exception(message.value);
			} // fi
			// With brand control on, the loop runs once per brand record and looks up
			// CUSTOMER_INITIAL_POINTS by BRAND_ID. With it off, the loop runs once with no key. A
			// missing or unparsable value throws inside the silent catch, leaves pointCount null,
			// and no bill is made. For example, values "100" for B1 and "0" for B2 produce one
			// bill for B1, and both totals rise by 100.
			boolean brandsEnabled = BoolStr
					.getBoolean(sysParameterHome.getValueByEnv(
							"CUSTOMER_BRAND_CONTROL", lHashMap));
			String parameterValue = sysParameterHome.getValueByEnv(
					"CUSTOMER_INITIAL_POINTS", lHashMap);
			PatternedCodeTable uidSpcTable = new PatternedCodeTable(
					parameterValue);
			BigDecimal PNT_ADD_UP = deltaRecordSet1.getNewRecord(
					0).getField("PNT_ADD_UP").getNumber();
			BigDecimal PNT_AVL = deltaRecordSet1.getNewRecord(0)
					.getField("PNT_AVL").getNumber();
			for (int j1 = 0; j1 < (brandsEnabled ? brands.recordCount()
					: 1); j1++) {
				String brandId = brandsEnabled ? brands
						.getNewRecord(j1).getField("BRAND_ID").getString()
						: null;
				BigDecimal pointCount = null;
				try {
					if (brandsEnabled) {
						pointCount = new BigDecimal(uidSpcTable
								.get(new String[] { brandId }, null));
					} else {
						pointCount = new BigDecimal(uidSpcTable
								.get(null, null));
					} // fi
				} catch (Exception e) {
				}
				if (pointCount == null
						|| pointCount.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				} // fi
				RecordSet recordSet7 = ((RecordSet[]) vh8.value)[0];
				RecordSet recordSet8 = ((RecordSet[]) vh8.value)[1];
				// Each bill has a header with brand and hierarchy, and one detail line that
				// credits pointCount in PNT_PS and zero in PNT_ENC to this customer.
				Record requestRec = recordSet7.append();
				if (brandId != null) {
					requestRec.getField("BRAND_ID").setString(brandId);
				} // fi
				if (deltaRecordSet1.getNewRecord(0).getField("UNIT_HIER_ID")
						.isNull()) {
					requestRec.getField("UNIT_HIER_ID").setString(null);
				} else {
					requestRec.getField("UNIT_HIER_ID").setString(
							deltaRecordSet1.getNewRecord(0).getField(
									"UNIT_HIER_ID").getString());
				} // fi
				requestRec.post();
				Record detailRec = recordSet8.append();
				detailRec.getField("CUST_ID").setNumber(primaryKey2);
				detailRec.getField("CUST_OWNER_ID").setNumber(ownerId);
				detailRec.getField("PNT_PS").setNumber(pointCount);
				detailRec.getField("PNT_ENC").setNumber(BigDecimal.ZERO);
				detailRec.post();
				VariantHolder vh9 = new VariantHolder();
				DeltaRecordSet billDeltaRecordSets[] = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(recordSet7,
						billDeltaRecordSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(recordSet8,
						billDeltaRecordSets[1]);
				// The bill goes through add, confirm, check and execute in that order under a
				// passkey. The chain stops at the first false, and its message aborts the whole
				// add.
				boolean user_pa_home_hasPasskey = sysUserPaHome.hasPasskey();
				try {
					sysUserPaHome.grantPasskey();
					boolean ok = pointAdjustmentBillHome.add(null,
							billDeltaRecordSets, vh9,
							new VariantHolder(), message);
					if (ok) {
						ok = pointAdjustmentBillHome.confirm(vh9.value,
								null, message);
					} // fi
					if (ok) {
						ok = pointAdjustmentBillHome.check(vh9.value, null,
								message);
					} // fi
					if (ok) {
						ok = pointAdjustmentBillHome.execute(vh9.value,
								null, message);
					} // fi
					if (!ok) {
						throw new Exception(message.value);
					} // fi
				} finally {
					if (!user_pa_home_hasPasskey) {
						sysUserPaHome.revokePasskey();
					} // fi
				} // yrt
				// The brand record shows the points granted, so the returned brand delta matches
				// what the bill booked.
				if (brandsEnabled) {
					brands.getNewRecord(j1).getField("PNT_ADD_UP").setNumber(
							pointCount);
					brands.getNewRecord(j1).getField("PNT_AVL").setNumber(
							pointCount);
				} // fi
				PNT_ADD_UP = PNT_ADD_UP.add(pointCount);
				PNT_AVL = PNT_AVL.add(pointCount);
			} // rof
			// The accumulated totals replace the zero counters set earlier, but only in the
			// returned record. The CUST row was saved before the points loop.
			deltaRecordSet1.getNewRecord(0).getField("PNT_ADD_UP").setNumber(
					PNT_ADD_UP);
			deltaRecordSet1.getNewRecord(0).getField("PNT_AVL").setNumber(
					PNT_AVL);

			// The result mirrors the input slots. Slot 2 stays null, items are returned as an
			// empty set, and brands with the counters and points stored for them.
			DeltaRecordSet resultDeltaRecordSets[] = new DeltaRecordSet[7];
			resultDeltaRecordSets[0] = new DeltaRecordSet();
			resultDeltaRecordSets[1] = new DeltaRecordSet();
			resultDeltaRecordSets[3] = new DeltaRecordSet();
			resultDeltaRecordSets[4] = new DeltaRecordSet();
			resultDeltaRecordSets[5] = new DeltaRecordSet();
			resultDeltaRecordSets[6] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet1,
					resultDeltaRecordSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(brands,
					resultDeltaRecordSets[3]);
			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet3,
					resultDeltaRecordSets[4]);
			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet4,
					resultDeltaRecordSets[5]);
			if (deltaRecordSet5 != null) {
				RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet5,
						resultDeltaRecordSets[6]);
			} // fi
			// deltaRecordSets2 may be null when the caller does not need the resulting records.
			if (deltaRecordSets2 != null) {
				deltaRecordSets2.value = resultDeltaRecordSets;
			} // fi

			// 短信处理
			String SMSTriggerEvents = sysParameterHome
					.getValueByEnv("CUSTOMER_SMS_TRIGGER_POINTS", lHashMap)
					.toUpperCase()
					+ ';';
			String EventTag = "REGISTER";
			if (SMSTriggerEvents.indexOf(EventTag + ';') >= 0) {
				// 取得顾客发送地址
				String way = (new PatternedCodeTable(
						sysParameterHome.getValueByEnv(
								"CUSTOMER_SMS_WAYS", lHashMap)))
						.get(new String[] { EventTag }, null);
				// Delivery ways default to "SMS" and are split on '+'. For example, "SMS+X" gives
				// ["SMS", "X"].
				if (way == null || way.length() == 0) {
					way = "SMS";
				} // fi
				String ways[] = way.split("\\+");
				// 检查客户信息
				StringBuffer toNum = new StringBuffer();
				String custNum = null;
				String custName = null;
				String svUnitCode = null;
				String svTelNum = null;
				// 客户手机号码(SMS)
				String custMobileNum = null;
				// 客户注册组织ID
				BigDecimal regUnitId = null;
				// The row is read back from the database after all the writes above. The mobile
				// number is kept only when SMS_ENABLED is true, while number, name and service
				// unit details are read regardless.
				NamedStatement ns = new NamedStatement(TxUnit
						.getConnection());
				// 查询接收短信地址
				ns
						.prepare("SELECT A.SMS_ENABLED, A.REG_UNIT_ID, B.MOBILE_NUM, C.PRSNL_NUM AS CUST_NUM, B.FULL_NAME AS CUST_NAME, D.UNIT_CODE AS SV_UNIT_CODE, D.TEL_NUM AS SV_TEL_NUM FROM ((CUST A LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.SV_UNIT_ID = D.UNIT_ID) WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");
				ns.setBigDecimal("CUST_ID", primaryKey2);
				ns.setBigDecimal("OWNER_ID", ownerId);
				ResultSet rs = ns.executeQuery();
				rs.next();
				if (BoolStr.getBoolean(rs.getString("SMS_ENABLED"))) {
					custMobileNum = rs.getString("MOBILE_NUM");
				} // fi
				custNum = rs.getString("CUST_NUM");
				custName = rs.getString("CUST_NAME");
				regUnitId = rs.getBigDecimal("REG_UNIT_ID");
				svUnitCode = rs.getString("SV_UNIT_CODE");
				svTelNum = rs.getString("SV_TEL_NUM");
				rs.close();
				// 查询EA
				RecordSet eaRecords = new RecordSet();
				ns
						.prepare("SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
				ns.setBigDecimal("CUST_ID", primaryKey2);
				ns.setBigDecimal("OWNER_ID", ownerId);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(),
						eaRecords);
				// 组合接收地址
				int pos = -1;
				// "SMS" adds the mobile number. Any other way adds the first CUST_EA row of that
				// EA_TYPE as "type:id". Entries are joined by ';'. For example, ways SMS and X
				// with mobile m and address e give "m;X:e". A way with no address adds nothing.
				for (String way2 : ways) {
					if (way2.equals("SMS")) {
						if (custMobileNum != null
								&& custMobileNum.length() > 0) {
							toNum.append(toNum.length() > 0 ? ";" : "");
							toNum.append(custMobileNum);
						} // fi
					} else {
						pos = eaRecords.locate(0, "EA_TYPE", way2, 0);
						if (pos >= 0) {
							toNum.append(toNum.length() > 0 ? ";" : "");
							toNum
									.append(way2
											+ ":"
											+ eaRecords.getRecord(pos).getField(
													"EA_ID").getString());
						} // fi
					} // fi
				} // rof
				ns.close();
				// A message is queued only when at least one recipient address was found.
				if (toNum != null
						&& toNum.toString().length() > 0) {
					String senderStr = (new PatternedCodeTable(
							sysParameterHome.getValueByEnv(
									"CUSTOMER_SMS_SENDER", lHashMap)))
							.get(new String[] { EventTag }, null);
					// CUSTOMER_SMS_SENDER picks the sending unit: "BIZ_UNIT_SA" uses the session's
					// unit, and "REG_UNIT_SA" uses the registering unit or ownerId when it is
					// null. Any other value, or none, becomes "OWNER_SA", which uses ownerId.
					if (senderStr == null
							|| (!senderStr.equalsIgnoreCase("REG_UNIT_SA") && !senderStr
									.equalsIgnoreCase("BIZ_UNIT_SA"))) {
						senderStr = "OWNER_SA";
					} // fi
					if (regUnitId == null) {
						regUnitId = ownerId;
					} // fi
					BigDecimal sender = senderStr.equalsIgnoreCase("BIZ_UNIT_SA") ? currentUnitId
							: (senderStr.equalsIgnoreCase("REG_UNIT_SA") ? regUnitId
									: ownerId);
					SmsQueueHome smsQueueHome = WaiterFactory
							.getWaiter(SmsQueueHome.class);
					HashMap hm = new HashMap();
					VariantHolder vh5 = new VariantHolder();
					HashMap tokens = new HashMap();
					tokens.put("CUST_NUM", custNum);
					tokens.put("CUST_NAME", custName);
					tokens.put("SV_UNIT_CODE", svUnitCode);
					tokens.put("SV_TEL_NUM", svTelNum);
					tokens.put("TX_TIME", new SimpleDateFormat(
							"yyyy-MM-dd kk:mm:ss").format(curTime));
					String smsTemplet = WaiterFactory
							.getWaiter(SysCodeHome.class)
							.getCodeDescription("CUST_SMS_TEMPLET", EventTag);
					// The REGISTER template from CUST_SMS_TEMPLET is copied piece by piece. Text
					// between tokens is kept, and each '{'...'}' token the parser finds is
					// replaced by the tokens entry named by parser.getNet(), or by nothing when no
					// entry matches. The text after the last token is appended at the end.
					SymbolParser parser = new SymbolParser(smsTemplet, '{',
							'}');
					int pos1 = 0;
					String content1 = "";
					while (parser.find()) {
						content1 += smsTemplet.substring(pos1, parser
								.getBeginIndex());
						Object token = tokens.get(parser.getNet());
						if (token != null) {
							content1 += token;
						} // fi
						pos1 = parser.getEndIndex();
					} // wend
					content1 += smsTemplet.substring(pos1);
					hm.put("UNIT_ID", sender);
					hm.put("SNDR_ID", null);
					hm.put("TO_NUM", toNum.toString());
					hm.put("CONTENT", content1);
					smsQueueHome.post(hm, vh5, message);
				} // fi
			} // fi
			// Registered wedges for "<class name>.add" run with the new key only after every write
			// has succeeded.
			WedgeManager.run(CustomerWaiter.class.getName() + ".add",
					primaryKey.value);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Marking the transaction for rollback undoes the database writes made above. Portrait
			// files already written stay on disk.
			TxUnit.setRollback();
		} // yrt
		return false;
	} // method

	/**
	 * key is {customer id, current owner id}. The customer id never changes, but the owner can
	 * move when OWNER_ID or UNIT_HIER_ID points elsewhere. Such a move is refused once the
	 * customer has transactions. primaryKey receives {customer id, new owner id} before any write.
	 */
	public boolean modify(Object key, Object deltaRecordSets,
			VariantHolder<Object> primaryKey, VariantHolder<Object> deltaRecordSets2,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet deltaRecordSet1 = ((DeltaRecordSet[]) deltaRecordSets)[0];
			DeltaRecordSet item = ((DeltaRecordSet[]) deltaRecordSets)[1];
			DeltaRecordSet deltaRecordSet2 = ((DeltaRecordSet[]) deltaRecordSets)[2];
			DeltaRecordSet brands = ((DeltaRecordSet[]) deltaRecordSets)[3];
			DeltaRecordSet deltaRecordSet3 = ((DeltaRecordSet[]) deltaRecordSets)[4];
			DeltaRecordSet deltaRecordSet4 = ((DeltaRecordSet[]) deltaRecordSets)[5];
			DeltaRecordSet deltaRecordSet5 = ((DeltaRecordSet[]) deltaRecordSets).length >= 7 ? ((DeltaRecordSet[]) deltaRecordSets)[6]
					: null;
			BigDecimal custId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal ownerId = (BigDecimal) ((Object[]) key)[1];
			// The record's OWNER_ID is the target owner, replaced by the hierarchy root when
			// UNIT_HIER_ID is set, as in add.
			BigDecimal new_OWNER_ID = deltaRecordSet1
					.getNewRecord(0).getField("OWNER_ID").getNumber();
			BigDecimal new_CUST_ID = custId;

			String unitHierId = deltaRecordSet1.getNewRecord(0).getField(
					"UNIT_HIER_ID").getString();
			if (unitHierId != null && unitHierId.length() > 0) {
				SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory
						.getWaiter(SysUnitHierarchyHome.class);
				RecordSet recordSet = new RecordSet();
				VariantHolder vh = new VariantHolder();
				vh.value = recordSet;
				boolean retrieved = sysUnitHierarchyHome.getRoot(unitHierId,
						vh, message);
				if (!retrieved) {
					throw new Exception(message.value);
				} // fi
				new_OWNER_ID = recordSet.getRecord(0).getField(
						"UNIT_ID").getNumber();
			} // fi
			primaryKey.value = new Object[] { new_CUST_ID, new_OWNER_ID };
			// owner_changed decides the transaction check and the re-keying. hierId_changed
			// decides whether deposit accounts follow the new hierarchy.
			boolean owner_changed = ownerId.compareTo(new_OWNER_ID) != 0;
			boolean hierId_changed = deltaRecordSet1.getNewRecord(0).getField(
					"UNIT_HIER_ID").getString().equals(
					deltaRecordSet1.getOldRecord(0).getField("UNIT_HIER_ID")
							.getString()) ? false : true;
			BigDecimal unitId = Global.UNKNOWN_ID;
			if (!deltaRecordSet1.getNewRecord(0).getField("SV_UNIT_ID")
					.isNull()) {
				unitId = deltaRecordSet1.getNewRecord(0).getField(
						"SV_UNIT_ID").getNumber();
			} // fi
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			boolean validated = sysUserPaHome.validate(null,
					"CUSTOMER_MODIFY", unitId, message);
			if (!validated) {
				throw new Exception(message.value);
			} // fi
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			// These UPDATEs set a column to itself, so they change nothing. Their row counts
			// reveal a CUST row with non-zero counters, or a DA row with deposits or payments. Any
			// count above zero refuses the owner change with a message naming CUST_NUM.
			if (owner_changed) {
				// 如果客户已产生交易就不能直接修改常客组织ID，需要做单位调整
				boolean processed = false;
				// 至少发生一笔消费或储值
				if (!processed) {
					// 计数器累加就可以判断是否发生交易
					namedStatement
							.prepare("UPDATE CUST SET CUST_STATUS = CUST_STATUS "
									+ "WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID "
									+ "AND (CST_ADD_UP <> 0 OR PNT_ADD_UP <> 0)");
					namedStatement.setBigDecimal("CUST_ID", custId);
					namedStatement.setBigDecimal("OWNER_ID", ownerId);
					namedStatement.executeUpdate();
					processed = namedStatement.executeUpdate() > 0 ? true
							: false;
				} // fi
				if(!processed) {
					namedStatement
					.prepare("UPDATE DA SET DA_STATUS = DA_STATUS "
							+ "WHERE CUST_ID = :CUST_ID AND CUST_OWNER_ID = :CUST_OWNER_ID "
							+ "AND (DEP_CNT <> 0 OR PAY_CNT <> 0)");
			namedStatement.setBigDecimal("CUST_ID", custId);
			namedStatement.setBigDecimal("CUST_OWNER_ID", ownerId);
			namedStatement.executeUpdate();
			processed = namedStatement.executeUpdate() > 0 ? true : false;
				}
				if (processed) {
					// 产生了交易不能修改顾客组织ID
					throw new Exception(MessageFormat.format(messages
							.getString("MSG_CUSTOMER_OWNER_CAN_NOT_BE_CHANGED_"
									+ "DUE_TO_TRANSACTION_HAPPENED"),deltaRecordSet1.getNewRecord(0)
							.getField("CUST_NUM").getString()));
				} // fi
			} // fi
			SysPersonnelHome sysPersonnelHome = WaiterFactory
					.getWaiter(SysPersonnelHome.class);
			SysPersonnelOwnerHome sysPersonnelOwnerHome = WaiterFactory
					.getWaiter(SysPersonnelOwnerHome.class);
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// date() supplies the date used for REG_DATE and SLP_DATE defaults. UPD_TIME takes
			// now() further down.
			Date today = sysInformationHome.date();
			boolean retrieved = false;
			VariantHolder vh1 = new VariantHolder();
			RecordSet recordSet = new RecordSet();
			vh1.value = recordSet;
			// The personnel row is reloaded and given the new code and name, then modified under a
			// passkey with the session OWNER_ID switched to its CTRL_UNIT_ID. Both the passkey and
			// the topic are restored in finally.
			retrieved = sysPersonnelHome.get(custId, vh1, message);
			if (!retrieved) {
				throw new Exception(message.value);
			} // fi
			recordSet = (RecordSet) vh1.value;
			HashMap fieldsMap = new HashMap();
			fieldsMap.clear();
			fieldsMap.put("PRSNL_CODE", "CUST_CODE");
			fieldsMap.put("FULL_NAME", "CUST_NAME");
			fieldsMap.put("OPR_ID", null);
			fieldsMap.put("OPR_CODE", null);
			fieldsMap.put("OPR_NAME", null);
			fieldsMap.put("UPD_TIME", null);
			recordSet.getRecord(0).copyFrom(deltaRecordSet1.getNewRecord(0),
					fieldsMap);
			DeltaRecordSet deltaRecordSet_tmp = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(recordSet, deltaRecordSet_tmp);
			// The personnel waiter is called only when the delta built from the record holds
			// exactly one record.
			if (deltaRecordSet_tmp.recordCount() == 1) {
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				BigDecimal ownerIdBackup = (BigDecimal) WaiterFactory
						.getSession().getContext().getTopic(
								"OWNER_ID");
				try {
					sysUserPaHome.grantPasskey();
					WaiterFactory
							.getSession()
							.getContext()
							.registerTopic(
									"OWNER_ID",
									recordSet.getRecord(0).getField(
											"CTRL_UNIT_ID").getNumber());
					VariantHolder deltaRecordSetsVariant = new VariantHolder();
					deltaRecordSetsVariant.value = new DeltaRecordSet();
					boolean saved = sysPersonnelHome.modify(custId,
							deltaRecordSet_tmp, new VariantHolder(),
							deltaRecordSetsVariant, message);
					if (!saved) {
						throw new Exception(message.value);
					} // fi
					RecordSetHelper.backfillFromDeltaRecordSet(recordSet,
							(DeltaRecordSet) deltaRecordSetsVariant.value);
				} finally {
					WaiterFactory
							.getSession()
							.getContext()
							.registerTopic("OWNER_ID",
									ownerIdBackup);
					if (!hasPasskey) {
						sysUserPaHome.revokePasskey();
					} // fi
				} // yrt
			} // fi

			// Code and name are copied back from the saved personnel record, so the CUST delta
			// carries the values the personnel waiter kept.
			fieldsMap.clear();
			fieldsMap.put("PRSNL_CODE", "CUST_CODE");
			fieldsMap.put("FULL_NAME", "CUST_NAME");
			recordSet.getRecord(0).copyTo(deltaRecordSet1.getNewRecord(0),
					fieldsMap);
			deltaRecordSet1.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			deltaRecordSet1.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_CODE"));
			deltaRecordSet1.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			deltaRecordSet1.getNewRecord(0).getField("UPD_TIME").setTimestamp(
					new Timestamp(sysInformationHome.now().getTime()));
			if (deltaRecordSet1.getNewRecord(0).getField("REG_DATE").isNull()) {
				deltaRecordSet1.getNewRecord(0).getField("REG_DATE").setDate(
						today);
			} // fi
			if (deltaRecordSet1.getNewRecord(0).getField("CUST_STATUS")
					.getString().equals("I")) {
				deltaRecordSet1.getNewRecord(0).getField("SLP_DATE").setDate(
						today);
			} else {
				deltaRecordSet1.getNewRecord(0).getField("SLP_DATE").clear();
			} // fi
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			// For an update, CARD and DA are also listed as child tables. The omitted fields keep
			// counters, the registering unit and rating data out of client edits. When the owner
			// changed, changeKey moves the row, for example from {42, 1} to {42, 5}.
			helper.table = "CUST";
			helper.childTables = new String[] { "CUST_ITEM", "CUST_BRAND",
					"CARD", "DA" };
			helper.option = 1;
			helper.omitFields = new String[] { "REG_UNIT_ID", "CST_ADD_UP",
					"PNT_ADD_UP", "PNT_AVL", "LAST_TX_DATE", "LAST_TX_VAL",
					"TX_FREQ", "RATING_DATE", "RATING_PNT" };
			if (!Arrays.equals((Object[]) key, (Object[]) primaryKey.value)) {
				helper.changeKey(key, primaryKey.value);
			} // fi
			HashMap map0 = new HashMap();
			map0.put("CUST_STATUS", "D");
			helper.deletedMarks = map0;
			HashMap fHashMap1 = new HashMap();
			fHashMap1.put("CUST_ID", new_CUST_ID);
			fHashMap1.put("OWNER_ID", new_OWNER_ID);
			helper.foreignKeyValues = fHashMap1;
			helper.save(deltaRecordSet1);

			// 更新(头像)数据表
			if (deltaRecordSet3.recordCount() > 0) {

				// Portrait handling matches add. Files are named after the unchanged customer id,
				// so a new portrait replaces the old file.
				String BlobSavingMode = sysParameterHome
						.getValue("BLOB_SAVING_MODE");
				String BlobFilePath = sysParameterHome
						.getValue("BLOB_FILE_PATH");
				if (BlobSavingMode != null
						&& (BlobSavingMode.equals("FL") || BlobSavingMode
								.equals("DF"))) {
					// 添加至文件或文件夹中!
					String portrail_filename = "CUST.PORTRAIT."
							+ custId.toString() + ".file";
					if (BlobFilePath != null
							&& BlobFilePath.length() > 0
							&& BlobFilePath.charAt(BlobFilePath.length() - 1) != File.separatorChar) {
						BlobFilePath += File.separator;
					} // fi
					FileOutputStream fos = null;
					byte b[] = null;
					File codeFile = null;
					// Blob值!
					if (!deltaRecordSet3.getNewRecord(0).getField("PORTRAIT")
							.isNull()) {
						fos = new FileOutputStream(BlobFilePath
								+ portrail_filename);
						b = null;
						b = deltaRecordSet3.getNewRecord(0).getField(
								"PORTRAIT").getBinary();
						fos.write(b);
						fos.close();
					} // fi
				} // fi
				if (BlobSavingMode == null
						|| !BlobSavingMode.equals("FL")) {
					helper.table = "CUST";
					helper.option = 2;
					helper.childTables = null;
					helper.deletedMarks = null;
					helper.foreignKeyValues = fHashMap1;
					helper.save(deltaRecordSet3);
				} // fi
			} // fi

			// When the hierarchy changed, every deposit account of the customer takes the new
			// UNIT_HIER_ID, or null when the customer's is null. The accounts are matched by the
			// new key.
			if (hierId_changed) {
				namedStatement
						.prepare("UPDATE DA SET UNIT_HIER_ID = :UNIT_HIER_ID WHERE CUST_ID = :CUST_ID AND CUST_OWNER_ID = :CUST_OWNER_ID");
				namedStatement.setString("UNIT_HIER_ID", (deltaRecordSet1
						.getNewRecord(0).getField("UNIT_HIER_ID").isNull() ? null
						: deltaRecordSet1.getNewRecord(0)
								.getField("UNIT_HIER_ID").getString()));
				namedStatement.setBigDecimal("CUST_ID", new_CUST_ID);
				namedStatement.setBigDecimal("CUST_OWNER_ID", new_OWNER_ID);
				namedStatement.executeUpdate();
			} // fi
			// With an unchanged key, the owner number is rewritten only if CUST_NUM changed. After
			// an owner move, the old owner entry is removed and one is added for the new owner.
			if (custId.compareTo(new_CUST_ID) == 0
					&& ownerId.compareTo(new_OWNER_ID) == 0) {
				if (!deltaRecordSet1.getNewRecord(0).getField("CUST_NUM")
						.getString().equals(
								deltaRecordSet1.getOldRecord(0).getField(
										"CUST_NUM").getString())) {
					boolean success = sysPersonnelOwnerHome.setNumber(custId,
							ownerId, deltaRecordSet1.getNewRecord(0).getField(
									"CUST_NUM").getString(), message);
					if (!success) {
						throw new Exception(message.value);
					} // fi
				} // fi
			} else {
				sysPersonnelOwnerHome.remove(custId, ownerId);
				sysPersonnelOwnerHome.add(new_CUST_ID, new_OWNER_ID,
						deltaRecordSet1.getNewRecord(0).getField("CUST_NUM")
								.getString());
			} // fi

			helper.deletedMarks = null;
			helper.table = "CUST_ITEM";
			helper.childTables = null;
			helper.save(item);

			// A record in state 2 whose BRAND_ID differs between its old and new values is
			// rejected. A record in state 3 with non-zero PNT_AVL is rejected too. These checks
			// run before any brand row is saved.
			for (int i1 = 0; i1 < brands.recordCount(); i1++) {
				if (brands.getState(i1) == 2) {
					if (!brands.getNewRecord(i1).getField("BRAND_ID")
							.getString().equals(
									brands.getOldRecord(i1).getField(
											"BRAND_ID").getString())) {
						// 禁止修改已经使用过的品牌
						throw new Exception(
								messages.getString("MSG_CUSTOMER_BRAND_CAN_NOT_BE_CHANGED"));
					}
				} else if (brands.getState(i1) == 3) {
					if (brands.getNewRecord(i1).getField("PNT_AVL")
							.getNumber().compareTo(BigDecimal.ZERO) != 0) {
						throw new Exception(
								messages.getString("MSG_NON_EMPTY_CUSTOMER_CAN_NOT_BE_DELETED"));
					} // fi
				} // fi
			} // rof
			helper.deletedMarks = null;
			helper.table = "CUST_BRAND";
			helper.childTables = null;
			helper.omitFields = new String[] { "CST_ADD_UP", "PNT_ADD_UP",
					"PNT_AVL", "LAST_TX_DATE", "LAST_TX_VAL", "TX_FREQ",
					"RATING_DATE", "RATING_PNT" };
			HashMap lHashMap = new HashMap();
			lHashMap.put("CST_ADD_UP", BigDecimal.ZERO);
			lHashMap.put("PNT_ADD_UP", BigDecimal.ZERO);
			lHashMap.put("PNT_AVL", BigDecimal.ZERO);
			helper.initValues = lHashMap;
			helper.save(brands);

			// Card rows are saved with number, type and opening date left out of the write. The
			// listener set here is cleared right after, so it does not affect the attribute and
			// address saves.
			helper.table = "CARD";
			helper.childTables = null;
			helper.omitFields = new String[] { "CARD_NUM", "CARD_TYPE",
					"OPEN_DATE" };
			helper.listener = new ResolveAdapter() {
				public boolean beforeInsert(Record record)
						throws DataException {
					return true;
				} // method

				public boolean beforeDelete(Record record)
						throws DataException {
					return true;
				} // method
			};
			helper.save(deltaRecordSet2);
			helper.listener = null;

			// Here CUST_ATTR is written only when slot 5 has records. foreignKeyValues is set
			// again to the new key map.
			if (deltaRecordSet4 != null && deltaRecordSet4.recordCount() > 0) {
				helper.deletedMarks = null;
				helper.table = "CUST_ATTR";
				helper.childTables = null;
				helper.foreignKeyValues = fHashMap1;
				helper.save(deltaRecordSet4);
			} // fi
			if (deltaRecordSet5 != null && deltaRecordSet5.recordCount() > 0) {
				helper.deletedMarks = null;
				helper.table = "CUST_EA";
				helper.childTables = null;
				helper.foreignKeyValues = fHashMap1;
				helper.save(deltaRecordSet5);
			} // fi
			// The environment map uses the owner from the incoming key, not the new owner.
			HashMap lHashMap1 = new HashMap();
			lHashMap1.put("OWNER_ID", ownerId);

			// On modify, initial points are booked only under brand control and only for brand
			// records in state 1, with the same lookup, skipping and bill sequence as add. Unlike
			// add, no passkey is granted around the bill calls here.
			if (BoolStr
					.getBoolean(sysParameterHome.getValueByEnv(
							"CUSTOMER_BRAND_CONTROL", lHashMap1))) {
				// 强制品牌控制的时候需要处理积分初始值问题
				String parameterValue = sysParameterHome
						.getValueByEnv("CUSTOMER_INITIAL_POINTS", lHashMap1);
				PatternedCodeTable uidSpcTable = new PatternedCodeTable(
						parameterValue);

				// 执行新增积分调整单
				BatchPointAdjustmentBillHome pointAdjustmentBillHome = WaiterFactory
						.getWaiter(BatchPointAdjustmentBillHome.class);
				VariantHolder vh2 = new VariantHolder();
				vh2.value = new RecordSet[] { new RecordSet(), new RecordSet() };
				boolean retrieved2 = pointAdjustmentBillHome.getStructure(vh2,
						message);
				if (!retrieved2) {
					throw new Exception(message.value);
				} // fi

				BigDecimal PNT_ADD_UP = deltaRecordSet1
						.getNewRecord(0).getField("PNT_ADD_UP").getNumber();
				BigDecimal PNT_AVL = deltaRecordSet1.getNewRecord(
						0).getField("PNT_AVL").getNumber();
				for (int i1 = 0; i1 < brands.recordCount(); i1++) {
					if (brands.getState(i1) == 1) {
						String brandId = brands.getNewRecord(i1)
								.getField("BRAND_ID").getString();

						BigDecimal pointCount = null;
						try {
							pointCount = new BigDecimal(
									uidSpcTable.get(
											new String[] { brandId }, null));
						} catch (Exception e) {
						}
						if (pointCount == null
								|| pointCount.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						} // fi
						RecordSet recordSet2 = ((RecordSet[]) vh2.value)[0];
						RecordSet recordSet3 = ((RecordSet[]) vh2.value)[1];
						Record requestRec = recordSet2.append();
						requestRec.getField("BRAND_ID").setString(brandId);
						if (deltaRecordSet1.getNewRecord(0).getField(
								"UNIT_HIER_ID").isNull()) {
							requestRec.getField("UNIT_HIER_ID").setString(null);
						} else {
							requestRec.getField("UNIT_HIER_ID").setString(
									deltaRecordSet1.getNewRecord(0).getField(
											"UNIT_HIER_ID").getString());
						} // fi
						requestRec.post();
						Record detailRec = recordSet3.append();
						// The bill detail names the customer by the incoming key's owner id.
						detailRec.getField("CUST_ID").setNumber(custId);
						detailRec.getField("CUST_OWNER_ID").setNumber(ownerId);
						detailRec.getField("PNT_PS").setNumber(pointCount);
						detailRec.getField("PNT_ENC").setNumber(
								BigDecimal.ZERO);
						detailRec.post();
						VariantHolder vh3 = new VariantHolder();
						DeltaRecordSet billDeltaRecordSets[] = new DeltaRecordSet[] {
								new DeltaRecordSet(), new DeltaRecordSet() };
						RecordSetHelper.saveToDeltaRecordSet(recordSet2,
								billDeltaRecordSets[0]);
						RecordSetHelper.saveToDeltaRecordSet(recordSet3,
								billDeltaRecordSets[1]);
						boolean ok = pointAdjustmentBillHome.add(null,
								billDeltaRecordSets, vh3,
								new VariantHolder(), message);
						if (ok) {
							ok = pointAdjustmentBillHome.confirm(vh3.value,
									null, message);
						} // fi
						if (ok) {
							ok = pointAdjustmentBillHome.check(vh3.value,
									null, message);
						} // fi
						if (ok) {
							ok = pointAdjustmentBillHome.execute(vh3.value,
									null, message);
						} // fi
						if (!ok) {
							throw new Exception(message.value);
						} // fi

						brands.getNewRecord(i1).getField("PNT_ADD_UP")
								.setNumber(pointCount);
						brands.getNewRecord(i1).getField("PNT_AVL").setNumber(
								pointCount);

						PNT_ADD_UP = PNT_ADD_UP.add(pointCount);
						PNT_AVL = PNT_AVL.add(pointCount);
					} // fi
				} // rof
				deltaRecordSet1.getNewRecord(0).getField("PNT_ADD_UP")
						.setNumber(PNT_ADD_UP);
				deltaRecordSet1.getNewRecord(0).getField("PNT_AVL").setNumber(
						PNT_AVL);
			} // fi

			namedStatement.close();
			// All seven slots are allocated here. Slots 1 and 2 come back as empty sets.
			DeltaRecordSet resultDeltaRecordSets[] = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet1,
					resultDeltaRecordSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(brands,
					resultDeltaRecordSets[3]);
			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet3,
					resultDeltaRecordSets[4]);
			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet4,
					resultDeltaRecordSets[5]);
			if (deltaRecordSet5 != null) {
				RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet5,
						resultDeltaRecordSets[6]);
			} // fi
			if (deltaRecordSets2 != null) {
				deltaRecordSets2.value = resultDeltaRecordSets;
			} // fi
			// Wedges for "<class name>.modify" receive the new key after every write has
			// succeeded.
			WedgeManager.run(CustomerWaiter.class.getName() + ".modify",
					primaryKey.value);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
		} // yrt
		return false;
	} // method

	/**
	 * key is {customer id, owner id}. The customer must pass the CUSTOMER_DELETE check for its
	 * service unit and hold no available points. Its deposit accounts must have zero BALANCE and
	 * EGC_BAL before they are removed, and its open cards are closed. The CUST row and its item,
	 * brand and address children are then removed with "D" as the deleted mark, the "CU" type is
	 * dropped, and an audit entry is written.
	 */
	public boolean remove(Object key, VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal ownerId;
			BigDecimal custId = (BigDecimal) ((Object[]) key)[0];
			ownerId = (BigDecimal) ((Object[]) key)[1];
			// 执行删除限制
			NamedStatement namedStatement2 = new NamedStatement(TxUnit
					.getConnection());
			namedStatement2
					.prepare("SELECT SV_UNIT_ID FROM CUST WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
			namedStatement2.setBigDecimal("CUST_ID", custId);
			namedStatement2.setBigDecimal("OWNER_ID", ownerId);
			ResultSet rs = namedStatement2.executeQuery();
			// UNKNOWN_ID is kept only when no CUST row exists. A row with a null SV_UNIT_ID passes
			// null to validate.
			BigDecimal unitId = Global.UNKNOWN_ID;
			if (rs.next()) {
				unitId = rs.getBigDecimal("SV_UNIT_ID");
			} // fi
			rs.close();
			namedStatement2.close();
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			boolean validated = sysUserPaHome.validate(null,
					"CUSTOMER_DELETE", unitId, message);
			if (!validated) {
				throw new Exception(message.value);
			} // fi
			CustomerHome custHome = WaiterFactory
					.getWaiter(CustomerHome.class);
			// A one-element array makes get load only the main row, which is enough to read
			// PNT_AVL.
			VariantHolder vh = new VariantHolder();
			TransientRecordSet recordSet = new TransientRecordSet();
			vh.value = new TransientRecordSet[] { recordSet };
			boolean get = custHome.get(key, vh, message);
			if (!get) {
				throw new Exception(message.value);
			} // fi
			// 如果有积分，则为非空客户
			if (((RecordSet[]) vh.value)[0].getRecord(0).getField(
					"PNT_AVL").getNumber().compareTo(BigDecimal.ZERO) != 0) {
				throw new Exception(
						messages.getString("MSG_NON_EMPTY_CUSTOMER_CAN_NOT_BE_DELETED"));
			} // fi
			// A passkey is granted for the account removals and card closings, because they run
			// through other waiters' rights checks. It is revoked only if the caller did not hold
			// it before.
			boolean user_pa_home_hasPasskey = sysUserPaHome.hasPasskey();
			sysUserPaHome.grantPasskey();
			try {
				DepositAccountHome home2 = WaiterFactory
						.getWaiter(DepositAccountHome.class);
				VariantHolder vh5 = new VariantHolder();
				vh5.value = new RecordSet();
				boolean retrieved2 = home2.listByCustomer(custId, ownerId, vh5,
						message);
				if (!retrieved2) {
					throw new Exception(message.value);
				} // fi
				RecordSet recordSetx = (RecordSet) vh5.value;
				if (recordSetx.recordCount() > 0) {
					// deletedDa stops an account id that appears on several rows from being
					// removed twice. The balance checks still run for every row.
					HashMap deletedDa = new HashMap();
					for (int i = 0; i < recordSetx.recordCount(); i++) {
						if (recordSetx.getRecord(i).getField("BALANCE")
								.getNumber().compareTo(BigDecimal.ZERO) != 0
								|| recordSetx.getRecord(i).getField("EGC_BAL")
										.getNumber().compareTo(BigDecimal.ZERO) != 0) {
							throw new Exception(
									messages.getString("MSG_NON_EMPTY_DEPOSIT_ACCOUNT_CAN_NOT_BE_DELETED"));
						} // fi
						BigDecimal daId = recordSetx.getRecord(i)
								.getField("DA_ID").getNumber();
						if (deletedDa.get(daId) == null) {
							retrieved2 = home2.remove(daId, message);
							if (!retrieved2) {
								throw new Exception(message.value);
							} // fi
							deletedDa.put(daId, "D");
						} // fi
					} // rof
				} // fi
				CardHome cardHome = WaiterFactory
						.getWaiter(CardHome.class);
				vh5.value = new RecordSet();
				boolean retrieved4 = cardHome.listByCustomer(custId, ownerId,
						vh5, message);
				if (!retrieved4) {
					throw new Exception(message.value);
				} // fi
				RecordSet cardrecordSet = (RecordSet) vh5.value;
				// cardmap is reused across cards. CLS_SHOP_ID is overwritten for each card before
				// close is called.
				HashMap cardmap = new HashMap();
				for (int i = 0; i < cardrecordSet.recordCount(); i++) {
					if (!cardrecordSet.getRecord(i).getField("CARD_STATUS")
							.getString().equals("C")) {
						cardmap.put("CLS_SHOP_ID", cardrecordSet.getRecord(i).getField(
								"CLS_SHOP_ID").getNumber());
						retrieved4 = cardHome.close(cardrecordSet.getRecord(
								i).getField("CARD_NUM").getString(), cardmap,
								message);
						if (!retrieved4) {
							throw new Exception(message.value);
						} // fi
					} // fi
				} // rof
			} finally {
				if (!user_pa_home_hasPasskey) {
					sysUserPaHome.revokePasskey();
				} // fi
			} // yrt
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "CUST";
			helper.childTables = new String[] { "CUST_ITEM", "CUST_BRAND",
					"CUST_EA" };
			HashMap map = new HashMap();
			map.put("CUST_STATUS", "D");
			helper.deletedMarks = map;
			helper.removeByKey(key);
			SysPersonnelOwnerHome personnelOwnerHome = WaiterFactory
					.getWaiter(SysPersonnelOwnerHome.class);
			SysPersonnelTypeHome personnelTypeHome = WaiterFactory
					.getWaiter(SysPersonnelTypeHome.class);
			// The owner entry is removed only when no personnel type is left for this owner. The
			// personnel row itself is not removed here.
			personnelTypeHome.remove(custId, ownerId, "CU");
			VariantHolder vh5 = new VariantHolder();
			vh5.value = new RecordSet();
			boolean retrieved1 = personnelTypeHome.list(custId, ownerId, vh5,
					message);
			if (!retrieved1) {
				throw new Exception(message.value);
			} // fi
			if (((RecordSet) vh5.value).recordCount() == 0) {
				personnelOwnerHome.remove(custId, ownerId);
			} // fi
			String custNum = personnelOwnerHome.getNumber(custId,
					ownerId);
			// The audit entry for CUSTOMER_DELETE gets the session's OWNER_CODE and the customer
			// number, in that order.
			Object[] subst = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"),
					custNum };
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "CUSTOMER_DELETE", subst);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
		} // yrt
		return false;
	} // method

	/**
	 * The bundle "<this package>.Res" is loaded when the class initialises and supplies the
	 * refusal messages used by modify and remove.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(CustomerWaiter.class.getPackage().getName() + ".Res");

	/**
	 * The main customer query. INNER joins require an owner entry, a personnel row and a
	 * controlling unit, so a customer without any of these is not returned. The optional units,
	 * people and the active type-"M" card are LEFT joins. Column aliases give the customer field
	 * names used by get, queryCustomers and the fieldMap.
	 */
	private static final String baseSelectSql = "SELECT A.CUST_ID, A.OWNER_ID, B.PRSNL_CODE AS CUST_CODE, Y.PRSNL_NUM AS CUST_NUM, B.FULL_NAME AS CUST_NAME, B.SURNAME, B.GIVEN_NAME, B.GENDER, B.ID_TYPE, B.ID_NUM, B.OFFICE_NUM, B.MOBILE_NUM, B.HOME_NUM, B.FAX_NUM, B.EMAIL_ADDR, B.IM_ID, B.POSTCODE, B.PROVINCE, B.CITY, B.DISTRICT, B.ADDRESS, B.INPUT_CODE, B.SHARED, B.CTRL_UNIT_ID, C.UNIT_CODE AS CTRL_UNIT_CODE, C.UNIT_NAME AS CTRL_UNIT_NAME, B.SEQ_NUM, B.PRSNL_STATUS, B.REMARKS, A.CUST_TYPE, A.BIRTHDAY, A.LNR_BHDT, A.BHDY_CAL, A.OCCUPATION, A.ACAD_DEG, A.COMPANY, A.JOB_POS, A.STATION, A.INC_LVL, A.CST_LVL, A.CCR_LVL, A.DAY_1, A.DAY_2, A.AREA_1, A.AREA_2, A.SMS_ENABLED, A.BRAND_ID, A.EX_CUST_TYPE, A.ITDR_ID, I.PRSNL_NUM AS ITDR_NUM, J.FULL_NAME AS ITDR_NAME, A.CST_ADD_UP, A.PNT_ADD_UP, A.PNT_AVL, A.BS_DA_ID, A.LAST_TX_DATE, "
			+ " A.LAST_TX_VAL, A.TX_FREQ, A.DISC_RATE, A.DISC_RATE AS EXT_DISC_RATE, A.RATING_DATE, A.RATING_PNT, A.CUST_GRD, A.REG_DATE, A.REG_UNIT_ID, D.UNIT_CODE AS REG_UNIT_CODE, D.UNIT_NAME AS REG_UNIT_NAME, A.BOOKER_ID, F.PRSNL_CODE AS BOOKER_CODE, F.FULL_NAME AS BOOKER_NAME, A.SV_UNIT_ID, E.UNIT_CODE AS SV_UNIT_CODE, E.UNIT_NAME AS SV_UNIT_NAME, A.WAITER_ID, G.PRSNL_CODE AS WAITER_CODE, G.FULL_NAME AS WAITER_NAME, A.UNIT_HIER_ID, A.SLP_DATE, A.CUST_STATUS, A.OPR_ID, H.PRSNL_CODE AS OPR_CODE, H.FULL_NAME AS OPR_NAME, A.UPD_TIME, K.CARD_NUM FROM ((((((((((CUST A INNER JOIN SYS_PRSNL_OWNER Y ON (A.CUST_ID = Y.PRSNL_ID AND A.OWNER_ID = Y.OWNER_ID)) INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) INNER JOIN SYS_UNIT C ON (B.CTRL_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.REG_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.SV_UNIT_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL F ON (A.BOOKER_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (A.WAITER_ID = G.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.ITDR_ID = I.PRSNL_ID AND A.OWNER_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.ITDR_ID = J.PRSNL_ID)) LEFT OUTER JOIN CARD K ON (A.CUST_ID = K.CUST_ID AND A.OWNER_ID = K.OWNER_ID AND K.CARD_TYPE = 'M' AND K.CARD_STATUS = 'A')";

	/**
	 * Only getStructure uses this, with WHERE 1 = 2, to shape the portrait slot. get builds its
	 * own portrait queries.
	 */
	private static final String portraitSelectSql = "SELECT PORTRAIT FROM CUST ";

	private static final String itemSelectSql = "SELECT ITEM_TYPE, ITEM_CODE FROM CUST_ITEM";

	private static final String cardSelectSql = "SELECT CARD_NUM, CARD_TYPE, OPEN_DATE, EXPD_DATE, CARD_STATUS FROM CARD";

	private static final String brandSelectSql = "SELECT BRAND_ID, CST_ADD_UP, PNT_ADD_UP, PNT_AVL, LAST_TX_DATE, LAST_TX_VAL, TX_FREQ, RATING_DATE, RATING_PNT, CUST_GRD, DISC_RATE FROM CUST_BRAND";

	private static final String attrSelectSql = "SELECT ATTR_TYPE, ATTR_VAL FROM CUST_ATTR";

	private static final String eaSelectSql = "SELECT EA_TYPE, EA_ID FROM CUST_EA";

	/**
	 * Null until the first get call reads OFFLINE. After that it holds the cached flag for the
	 * life of the class.
	 */
	private static Boolean offlineMode = null;

	/**
	 * Client session agent used for forwarding when offlineMode is true; it is set together with
	 * offlineMode.
	 */
	private static String sessionAgentName = null;

	/**
	 * Null until the first get call reads CUSTOMER_GRADES_EXTERNAL. After that it holds the list
	 * with a trailing ';', or stays empty when the parameter is empty.
	 */
	private static String externalGradeCodes = null;

} // class
