/*
 * Manages warehouse delivery tasks stored in WAREH_DELIV_TASK, one row per owner unit, task
 * document type, task document unit and task document number, and turns them into goods delivery
 * notes. register creates a task row, or refreshes the totals of an existing one, and may run
 * generation at once. get and list read tasks through the shared baseQuery, and list is narrowed
 * by the user's warehouse and delivery-mode grants. generate consumes tasks, either deleting the
 * row or counting IMPL_TIMES up, while suspend, resume, terminate and deregister change or remove
 * the row directly. Every method works on the TxUnit connection, and most read the session's
 * OWNER_ID topic, which register temporarily replaces when it generates automatically.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.document.homeintf.DeliveryModeHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Waiter for the delivery task home. Every method opens its own NamedStatement on the transaction
 * connection. Apart from get, which throws RemoteException, failures are reported through the
 * message holder and a false return, and the writing methods also mark the transaction for
 * rollback.
 */
public class GoodsDeliveryTaskWaiter implements
		GoodsDeliveryTaskHome {
    
    /**
     * The shared select behind get and list. The innermost select replaces a logical warehouse
     * with its physical warehouse from WAREH_CLU_DTL, so WAREH_ID is physical and LGC_WAREH_ID
     * keeps the logical id. The outer joins add unit codes and names from SYS_UNIT, and numbers
     * from SYS_UNIT_OWNER scoped to the owning unit. RCV_UNIT_NUM shows '*' when the receiver is
     * the owner unit itself. The aliases A to J are referenced by get's WHERE clause and by the
     * list mappings, so renaming an alias breaks both.
     */
    private final static String baseQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, " +
							                                    "A.TASK_DOC_TYPE, A.TASK_DOC_NUM, A.TASK_DOC_DATE, A.DELIV_MODE, " +
							                                    "A.TASK_DOC_UNIT_ID, D.UNIT_CODE AS TASK_DOC_UNIT_CODE, D.UNIT_NAME AS TASK_DOC_UNIT_NAME, " +
							                                    "A.WAREH_ID, E.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME," +
							                                    "A.RCV_UNIT_ID, $IIF$(A.RCV_UNIT_ID = A.UNIT_ID, '*', G.UNIT_NUM) AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
							                                    "A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, I.UNIT_NAME AS RCV_WAREH_NAME, " +
							                                    "A.MULTI_IMPL, A.IMPL_TIMES, " +
							                                    "A.TASK_PROP_1, A.TASK_PROP_2, A.TASK_PROP_3, A.TASK_PROP_4, A.TASK_PROP_5, " +
							                                    "A.TTL_QTY, A.TTL_VAL, " +
							                                    "A.JOIN_TIME, $DATEVALUE$(A.JOIN_TIME) AS JOIN_DATE, A.SUSPENDED, " +
							                                    "A.REMARKS " + 
							                             " FROM (((((((( " +
							                             			    "(SELECT A.UNIT_ID, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, A.TASK_DOC_NUM, A.TASK_DOC_DATE, " +
							                             			    "$IIF$(B.PHY_WAREH_ID IS NULL, A.WAREH_ID, B.PHY_WAREH_ID) AS WAREH_ID, B.LGC_WAREH_ID, " +
							                             			    "A.DELIV_MODE, A.RCV_UNIT_ID, A.RCV_WAREH_ID, A.TASK_PROP_1, A.TASK_PROP_2, A.TASK_PROP_3, " +
							                             			    "A.TASK_PROP_4, A.TASK_PROP_5,  " +
							                             			    "A.TTL_QTY, A.TTL_VAL, " +
							                             			    "A.MULTI_IMPL, A.IMPL_TIMES, " +
							                             			    "A.JOIN_TIME, A.SUSPENDED, A.REMARKS " +
							                             			    "FROM WAREH_DELIV_TASK A " +
							                             			    "LEFT OUTER JOIN WAREH_CLU_DTL B ON (A.WAREH_ID = B.LGC_WAREH_ID)) A " +
							                        				 " INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
							                        				 "LEFT OUTER JOIN SYS_UNIT D ON (A.TASK_DOC_UNIT_ID = D.UNIT_ID)) " +
							                             			 "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.UNIT_ID = E.OWNER_ID AND A.WAREH_ID = E.UNIT_ID)) " +
							                             			 "LEFT OUTER JOIN SYS_UNIT F ON (A.WAREH_ID = F.UNIT_ID)) " +
							                                         "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.UNIT_ID = G.OWNER_ID AND A.RCV_UNIT_ID = G.UNIT_ID)) " +
							                                         "LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)) " +
							                                         "LEFT OUTER JOIN SYS_UNIT I ON (A.RCV_WAREH_ID = I.UNIT_ID)) " +
							                                         "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_UNIT_ID = J.OWNER_ID AND A.RCV_WAREH_ID = J.UNIT_ID))";
	
	/**
	 * Package resource bundle named Res, which supplies the MSG_DELIV_TASK_*, MSG_MIXED_* and
	 * box/BXI message texts thrown by generate. It is loaded once when the class initialises, so a
	 * missing bundle fails class initialisation rather than a single call.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(GoodsDeliveryTaskWaiter.class.getPackage().getName()
					+ ".Res");

	// GoodsDeliveryTaskHome implementation

	public boolean get(Object keys, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		// keys must be an Object[] of four values: owner unit id, task document type, task
		// document unit id and task document number. A shorter array or wrong element types fail
		// the casts and come back as a RemoteException.
		try {
			// keys
			
			BigDecimal recvUnitId = (BigDecimal) ((Object[]) keys)[0];
			// Although named recvUnitId, element 0 is bound to A.UNIT_ID, the owning unit of the
			// task row.
			String taskDocType = (String) ((Object[]) keys)[1];
			BigDecimal taskDocUnitId = (BigDecimal) ((Object[]) keys)[2];
			String taskDocNum = (String) ((Object[]) keys)[3];

            // result
			
			if (result != null && result.value == null) {
				// A holder with no value gets a fresh TransientRecordSet so rows can be returned;
				// a null holder turns the call into an existence check that loads nothing.
				result.value = new TransientRecordSet();
			}
			// record is null only when the caller passed no result holder.
			RecordSet record = result != null ? (RecordSet) result.value : null;
			
			// fetch the record set
			
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The four key columns identify at most one task row, so a match yields exactly one
			// record.
			statement
					.prepare(baseQuery +
					         " WHERE A.UNIT_ID = :UNIT_ID" +
			                 " AND A.TASK_DOC_TYPE = :TASK_DOC_TYPE" +
			                 " AND A.TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID" +
			                 " AND A.TASK_DOC_NUM = :TASK_DOC_NUM");
			statement.setBigDecimal("UNIT_ID", recvUnitId);										
			statement.setString("TASK_DOC_TYPE", taskDocType);
			statement.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
			statement.setString("TASK_DOC_NUM", taskDocNum);			
			ResultSet resultSet = statement.executeQuery();
			
			// retrieved is true when the task row was found by either branch below.
			boolean retrieved;
			if (record != null) {
				// With a target set, all matching rows are loaded and the count decides retrieved.
				// Without one, only the first row is probed and the result set is closed directly.
				RecordSetHelper.loadFromResultSet(resultSet, record);
				retrieved = record.recordCount() > 0;
			} else {
				retrieved = resultSet.next();
				resultSet.close();
			}
			
			// generate the message
			
			if (!retrieved) {
				// Not finding the task fills the message and returns false rather than throwing.
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("WAREH_DELIV_TASK"),
						taskDocNum);
			}
			// message is written only on a miss, so a caller that may miss must pass a non-null
			// message holder.
			statement.close();
									
			return retrieved;

		} catch (Exception e) {
			// Any failure, including bad key casts or SQL errors, is rethrown with its formatted
			// text; no rollback is requested because get only reads.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists tasks of the session owner unit into the RecordSet already held in result.value. The
	 * selection is narrowed by the user's grants and by the criteria in keys, whose field names
	 * are translated through mappings.
	 */
	public boolean list(Object keys, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// result.value must already hold a RecordSet; loaded rows are added to it, and it is
			// not created here.
			RecordSet deliveryTask = (RecordSet) result.value;

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// Maps filter field names used by callers to column expressions of baseQuery's
			// aliases, e.g. a filter on JOIN_DATE is applied to A.JOIN_TIME.
			HashMap<String, String> mappings = new HashMap<String, String>();			
			mappings.put("TASK_DOC_UNIT_CODE", "D.UNIT_CODE");			
			mappings.put("TASK_DOC_UNIT_NAME", "D.UNIT_NAME");
			// The WAREH_NUM mapping keeps tasks without a warehouse when filtering on warehouse
			// number.
			mappings.put("WAREH_NUM", "A.WAREH_ID IS NULL OR E.UNIT_NUM");
			mappings.put("WAREH_NAME", "F.UNIT_NAME");
			mappings.put("JOIN_DATE", "A.JOIN_TIME");			
			mappings.put("JOIN_TIME", "A.JOIN_TIME");
			mappings.put("RCV_UNIT_NUM", "G.UNIT_NUM");
			mappings.put("RCV_UNIT_NAME", "H.UNIT_NAME");
			mappings.put("RCV_WAREH_NUM", "J.UNIT_NUM");
			mappings.put("RCV_WAREH_NAME", "I.UNIT_NAME");
			mappings.put("DELIV_MODE", "A.DELIV_MODE");
			mappings.put("TASK_DOC_NUM", "A.TASK_DOC_NUM");			
			mappings.put("SUSPENDED", "A.SUSPENDED");	
			mappings.put("REMARKS", "A.REMARKS");
			
			// The query always restricts to the session owner unit bound to UNIT_ID.
			final BigDecimal OWNER_ID = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// The mode-privilege parameter is read up front but matters only when the plain
			// GOODS_DELIVERY_TASK check fails.
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			boolean modePrivilegeEnabled = BoolStr.getBoolean(sysParameterHome
					.getValue("GOODS_DELIVERY_NOTE_PRIVILEGE_BY_MODE"));

			// The clause always starts non-empty, so every later grant fragment is joined with
			// AND. Example with warehouse grants 5 and 7 and owner 7: "A.UNIT_ID = :UNIT_ID AND
			// (A.WAREH_ID IN (5,7) OR A.WAREH_ID IS NULL)".
			StringBuffer clazz = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			
			// Get grants to GOODS_DELIVERY_TASK. 
			VariantHolder<Boolean> all = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> whIds = new VariantHolder<BigDecimal[]>();
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Without full access, the list is limited to granted warehouses; an empty grant
			// becomes Global.UNKNOWN_ID, and the owner's own id also admits tasks with no
			// warehouse.
			if (sysUserPaHome.examine(null, "GOODS_DELIVERY_TASK", all, whIds, message)) {
				// all.value true means the user may see every warehouse, so no warehouse fragment
				// is added.
				if (!all.value) {
					StringBuffer cond = new StringBuffer("");
					BigDecimal[] inArray = whIds.value;
					
					if (clazz.length() > 0) {
						clazz.append(" AND ");
					}
					
					clazz.append("(A.WAREH_ID IN (");
					boolean isOwner = false;
					for (int j = 0; j < inArray.length; j++) {
						if (j > 0) {
							cond.append(",");
						}
						// Granted ids are written into the SQL text as numbers, not bound as
						// parameters.
						cond.append(inArray[j]);
						
						// compareTo is used instead of equals so ids that differ only in scale,
						// such as 7 and 7.0, still count as the owner.
						if (inArray[j].compareTo(OWNER_ID) == 0) {
							isOwner = true;
						}
					}
					
					if (cond.length() == 0) {
						cond.append(Global.UNKNOWN_ID);
					}
					
					clazz.append(cond);					
					clazz.append(")");
					
					if (isOwner) {
						clazz.append(" OR A.WAREH_ID IS NULL");
					}
					
					clazz.append(")");
				}
				
			} else {
				// The denial text is kept because the listSummary and examine calls below
				// overwrite message.
				boolean hasPrivilege = false;
				String msg = message.value;

				// Under mode privileges, each grant "GOODS_DELIVERY_TASK@MODE" adds an OR branch
				// for that delivery mode, each limited by its own warehouse grants; with no
				// branches the original denial is thrown.
				if (modePrivilegeEnabled) {					
					ConditionTree tree = new ConditionTree();
					tree.setRoot(new ConditionJointNode("AND"));		
					// The leaf selects PRIV_ID rows by the GOODS_DELIVERY_TASK@ prefix value;
					// listSummary then returns the user's matching privilege ids in a
					// TransientRecordSet.
					ConditionLeafNode leaf = new ConditionLeafNode("PRIV_ID", RecordFieldFormat.STRING, "LL");			
	            	leaf.setString( "GOODS_DELIVERY_TASK" + "@" );
					tree.addChildLast(tree.getRoot(), leaf);
					HashMap<String, Object> criteria = new HashMap<String, Object>();
					criteria.put("bound", tree);
					
					VariantHolder<Object> privResults = new VariantHolder<Object>();
					privResults.value = new TransientRecordSet();
					// A failing privilege listing aborts the call with its own message rather than
					// the original denial.
					if (!sysUserPaHome.listSummary(null, criteria, privResults, message)) {
						throw new Exception(message.value);
					}
					RecordSet records = (RecordSet) privResults.value;
                    
					int matchNum = 0;						
					if (records.recordCount() > 0) {							
						if (clazz.length() > 0) {
							clazz.append(" AND ");
						}
						
						clazz.append("(");
						
						for (int i = 0; i < records.recordCount(); i++) {
							String privId = records.getRecord(i).getField(
									"PRIV_ID").getString();
							// A privilege id such as "GOODS_DELIVERY_TASK@CMSL" splits into two
							// parts, and areas[1], here CMSL, becomes the mode in the branch; an
							// id with nothing after '@' adds no branch.
							String[] areas = privId.split("@");
							if (areas.length > 1) {
								if (matchNum++ > 0) {
									clazz.append(" OR ");
								}

								// The mode text from the privilege id is spliced into the SQL
								// inside single quotes.
								clazz.append("(A.DELIV_MODE = '"
										+ areas[1] + "'");

								// examine reuses the all and whIds holders. When it returns false,
								// the branch stays limited by delivery mode alone, with no
								// warehouse fragment.
								if (sysUserPaHome.examine(null, privId, all, whIds, message)) {
									if (!all.value) {
										StringBuffer cond = new StringBuffer("");
										BigDecimal[] inArray = whIds.value;
										
										if (clazz.length() > 0) {
											clazz.append(" AND ");
										}
										
										clazz.append("(A.WAREH_ID IN (");
										boolean isOwner = false;
										for (int j = 0; j < inArray.length; j++) {
											if (j > 0) {
												cond.append(",");
											}
											cond.append(inArray[j]);
											
											if (inArray[j].compareTo(OWNER_ID) == 0) {
												isOwner = true;
											}
										}
										
										if (cond.length() == 0) {
											cond.append(Global.UNKNOWN_ID);
										}
										
										clazz.append(cond);											
										clazz.append(")");
										
										if (isOwner) {
											clazz.append(" OR A.WAREH_ID IS NULL");
										}
										
										clazz.append(")");
									}										
								}

								// Closes this mode's branch, which reads like "(A.DELIV_MODE =
								// 'CMSL' AND (A.WAREH_ID IN (...)))".
								clazz.append(")");
							}
						}
						
						clazz.append(")");
						
						// hasPrivilege is true only when at least one branch was added, so
						// privilege ids without a mode part still lead to the denial below.
						hasPrivilege = matchNum > 0;
					}
				}

				if (!hasPrivilege) {
					// No privilege.
					throw new Exception(msg);
				}
			}
			
			// Builds the final statement from baseQuery, the grant clause, the caller's criteria
			// in keys translated through mappings, and A.JOIN_TIME.
			ProvideHelper.composeSql(statement, baseQuery, clazz.toString(), "", "", "A.JOIN_TIME", keys, mappings);
			// UNIT_ID is bound only after composing, because its placeholder lives in the grant
			// clause passed to composeSql.
			statement.setBigDecimal("UNIT_ID", OWNER_ID);
			
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					deliveryTask);			
			statement.close();

			return true;

		} catch (Exception e) {
			// Failures, including a denied privilege, come back as false with the formatted
			// message. No rollback is requested since list only reads.
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * The three arrays are parallel, and element i of each names one task document; their lengths
	 * must be at least that of taskDocNums, which drives every loop. With more than one task and
	 * MERGE set, one total note plus one note per document is written; otherwise each document
	 * gets its own note.
	 */
	public boolean generate(
			String[] taskDocTypes, BigDecimal[] taskDocUnitIds, String[] taskDocNums, HashMap<String, Object> params, 
			VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {		
		// parameters
		
		try {
			// The session owner unit; every task row read or changed here is looked up under it.
			final BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// Without a WAREH_ID parameter the owner unit itself is the delivering warehouse,
			// which later turns off all delivery-mode box, pick and rack flags.
			final BigDecimal whId = params.get("WAREH_ID")!=null ? (BigDecimal)params.get("WAREH_ID") : ownerId;
			// FSCL_DATE, when given, overrides the fiscal date on every header; AUTO_EXEC, GEN_DTL
			// and MERGE are read as "T"/"F" style strings through BoolStr.
			final Date fsclDate = (Date) params.get("FSCL_DATE");
			final boolean autoExecuted = BoolStr.getBoolean((String)params.get("AUTO_EXEC"));
			boolean genDtl = BoolStr.getBoolean((String)params.get("GEN_DTL"));
			final boolean merged = BoolStr.getBoolean((String)params.get("MERGE"));
			
			// reject suspended tasks
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
			// The no-op update matches only rows already suspended, so an update count of 1 means
			// the task is suspended and generation must stop before anything is written.
			statement.prepare("UPDATE WAREH_DELIV_TASK SET SUSPENDED = SUSPENDED" +
							  " WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM" +
					          " AND SUSPENDED = :SUSPENDED");					
			// SUSPENDED is bound once to "T"; only the key columns change per task in the loop.
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setString("SUSPENDED", "T");
			
			for (int i=0; i<taskDocNums.length; i++) {
				statement.setString("TASK_DOC_TYPE", taskDocTypes[i]);
				statement.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitIds[i]);
				statement.setString("TASK_DOC_NUM", taskDocNums[i]);
				// Every task is checked before any splitting or merging, so one suspended task
				// fails the whole request.
				if (statement.executeUpdate() == 1) {
					throw new Exception(messages.getString("MSG_DELIV_TASK_HAS_BEEN_SUSPENDED"));
				}
			}
			
			// Without MERGE, several tasks are generated one at a time through the waiter, each
			// producing its own note; the returned note numbers are joined with semicolons, e.g.
			// "N1;N2".
			if (!merged && taskDocNums.length > 1) {
				String docNums = "";
				// Each inner call goes through the waiter obtained here and receives the same
				// params, so MERGE and AUTO_EXEC apply to every single-task call, and each one
				// runs its own automatic confirmation.
				GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
				
				for (int i=0; i<taskDocNums.length; i++) {
					// The single-string overload wraps one number into one-element arrays, so the
					// inner call never takes this split branch again.
					if (!goodsDeliveryTaskHome.generate(taskDocTypes[i], taskDocUnitIds[i], taskDocNums[i], 
						params, result, message)) {
						throw new Exception(message.value);
					}
					if (docNums.length() > 0) {
						docNums += ";";
					}
					// A single generate returns an array of unit id and number when the note
					// belongs to another unit, otherwise just the number; element 1 is the number
					// in the array case.
					if (result.value.getClass().isArray()) {
						docNums += (String) ((Object[])result.value)[1];
					} else {
						docNums += (String) result.value;
					}
				}
				
				// result
				
				result.value = docNums;
				
				return true;
			}
			
			// Automatic execution always needs detail lines, since the note is confirmed and
			// delivered immediately afterwards.
			if (autoExecuted) {
				genDtl = true;
			}
			
			// parameters
			
			RecordSet d = (RecordSet) params.get("DTL");
			RecordSet b = (RecordSet) params.get("BXI");
			RecordSet x = (RecordSet) params.get("BOX");
			// Supplied detail (DTL) means the caller dictates quantities, so the task document's
			// own open quantities are not used for matched lines.
			final boolean ignoreExistingDtl = d!=null;
						
			// The same parameter home supplies the mode-privilege switch, pricing, box and
			// default-flag parameters used throughout generation.
			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			boolean modePrivilegeEnabled = BoolStr.getBoolean(sysParameter
					.getValue("GOODS_DELIVERY_NOTE_PRIVILEGE_BY_MODE"));
			
			// First check
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// When the warehouse-level grant fails, a mode-based privilege (any privilege id
			// starting with "GOODS_DELIVERY_TASK@") is accepted instead, but only if that
			// parameter is enabled; otherwise the original denial message is thrown.
			if (!sysUserPaHome.validate(null, "GOODS_DELIVERY_TASK", whId, message)) {
				boolean hasPrivilege = false;
				String msg = message.value;
				
				if (modePrivilegeEnabled) {							
					ConditionTree tree = new ConditionTree();
					tree.setRoot(new ConditionJointNode("AND"));		
					ConditionLeafNode leaf = new ConditionLeafNode("PRIV_ID", RecordFieldFormat.STRING, "LL");			
	            	leaf.setString( "GOODS_DELIVERY_TASK" + "@" );
					tree.addChildLast(tree.getRoot(), leaf);
					HashMap<String, Object> criteria = new HashMap<String, Object>();
					criteria.put("bound", tree);
					
					VariantHolder<Object> privResults = new VariantHolder<Object>();
					privResults.value = new TransientRecordSet();
					if (!sysUserPaHome.listSummary(null, criteria, privResults, message)) {
						throw new Exception(message.value);
					}
					// Here any privilege id with the GOODS_DELIVERY_TASK@ prefix is enough,
					// whatever delivery mode the task itself has.
					hasPrivilege = ((RecordSet)privResults.value).recordCount() > 0;					
				}
				
				if (!hasPrivilege) {
					throw new Exception(msg);
				}
			}
			
			// fetch GOODS_DELIVERY_NOTE structure
			
			GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory
			.getWaiter(GoodsDeliveryNoteHome.class);
			// getStructure fills four empty record sets with the note's header, detail, BXI and
			// box formats. g, h, e and v then hold one per-document note at a time and are cleared
			// after each add.
			VariantHolder<Object> content = new VariantHolder<Object>();
			RecordSet[] taskDocs = new RecordSet[taskDocNums.length];
			RecordSet[] taskDocsDtl = new RecordSet[taskDocNums.length];
			RecordSet[] taskDocsBxi = new RecordSet[taskDocNums.length];
			RecordSet[] taskDocsUCst = new RecordSet[taskDocNums.length];
			content.value = new RecordSet[] {new RecordSet(), 
					new RecordSet(), new RecordSet(), new RecordSet()};
			if (!goodsDeliveryNoteHome.getStructure(content, message)) {
				throw new Exception(message.value);
			}
			RecordSet g = ((RecordSet[])content.value)[0];
			RecordSet h = ((RecordSet[])content.value)[1];
			RecordSet e = ((RecordSet[])content.value)[2];
			RecordSet v = ((RecordSet[])content.value)[3];
			
			// total records
			final RecordSet g1 = (RecordSet)g.clone();
			final RecordSet h1 = (RecordSet)h.clone();
			final RecordSet e1 = (RecordSet)e.clone();
			final RecordSet v1 = (RecordSet)v.clone();
						
			boolean autoStl = false;
			BigDecimal locId = null;
			// The delivering warehouse's location settings are stamped on every header; with no
			// WAREH row, autoStl stays false and locId null.
			statement.prepare("SELECT LOC_ADOPTED, DELIV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
			statement.setBigDecimal("WAREH_ID", whId);
			ResultSet rs1 = statement.executeQuery();
			if(rs1.next()){
				autoStl = BoolStr.getBoolean(rs1.getString("LOC_ADOPTED"));
				locId = rs1.getBigDecimal("DELIV_LOC_ID");
			}
			rs1.close();
			
			// An empty price unit parameter disables market price lookups. "R" takes the price
			// from the receiving unit and warehouse when the header has a receiver, and any other
			// value uses the delivering unit and warehouse.
			String priceUnit = sysParameter.getValue("GOODS_DELIVERY_NOTE_RETAIL_PRICE_UNIT");
			boolean boxIgnorable = BoolStr.getBoolean(sysParameter.getValue("GOODS_RECEIVING_TASK_BOX_IGNORABLE"));
			// An empty source falls back to "NM", which neither the TP nor the ZR pricing branch
			// acts on, so the document's own prices stay.
			String virPriceSrc = sysParameter.getValue("EXTERNAL_VIRTUAL_STOCK_BILL_PRICE_SOURCE");
			if(virPriceSrc == null || virPriceSrc.length() == 0)
				virPriceSrc = "NM";
			// Prepared once and reused for every list-price lookup, then closed at the end of a
			// successful run.
			NamedStatement prodClsPriceStmt = new NamedStatement(TxUnit.getConnection());
			prodClsPriceStmt.prepare("SELECT LST_PRICE FROM PROD_CLS WHERE PROD_CLS_ID = :PROD_CLS_ID");
			
			// The prev* flags carry the first document's BXI and box-scheduled modes into later
			// iterations; tnNum stays null unless a total note is created.
			boolean bxiEnabled = false;
			boolean prevBxiEnabled = false;
			boolean prevBoxSchd = false;
			String tnNum = null;
			
			// All task documents are fetched before any note is created, so a missing document
			// fails the whole call before any row is touched.
			for (int i=0; i<taskDocNums.length; i++) {
				// fetch task document
				EntityMonoReadable taskDoc;
				// DocIntf.getHome turns the type code into a home class name that is loaded by
				// reflection; the resulting waiter must implement EntityMonoReadable.
				taskDoc = (EntityMonoReadable) WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(taskDocTypes[i])));
				// A fresh set of four empty record sets is given to each document: header, detail,
				// BXI and unit cost.
				content.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
				if (!taskDoc.get(new Object[] {
						taskDocUnitIds[i], taskDocNums[i] }, content,
						message)) {
					throw new Exception(message.value);
				}
				// Header, detail, BXI and unit-cost sets are kept per document index for the
				// generation loop below.
				taskDocs[i] = ((RecordSet[])content.value)[0];
				taskDocsDtl[i] = ((RecordSet[])content.value)[1];
				taskDocsBxi[i] = ((RecordSet[])content.value)[2];
				taskDocsUCst[i] = ((RecordSet[])content.value)[3];
			}
			
			// generate GOODS_DELIV_NOTE from each task doc.
		
			for (int i=0; i<taskDocNums.length; i++) {			
				// claim an ownership to the task
				statement.prepare("UPDATE WAREH_DELIV_TASK SET IMPL_TIMES = IMPL_TIMES" +
								" WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");
				// The no-op update touches the task row under the owner unit; an update count
				// other than 1 means no such task remains, for example after another call consumed
				// it.
				statement.setBigDecimal("UNIT_ID", ownerId);
				statement.setString("TASK_DOC_TYPE", taskDocTypes[i]);
				statement.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitIds[i]);			
				statement.setString("TASK_DOC_NUM", taskDocNums[i]);
				if (statement.executeUpdate() != 1) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("WAREH_DELIV_TASK"),
							taskDocNums[i]));
				}
						
				// fetch task definition
				
				statement
						.prepare("SELECT $IIF$(B.PHY_WAREH_ID IS NULL, A.WAREH_ID, B.PHY_WAREH_ID) AS WAREH_ID, " +
								 "B.LGC_WAREH_ID, A.DELIV_MODE, A.MULTI_IMPL " +
								 "FROM WAREH_DELIV_TASK A " +
								 "LEFT OUTER JOIN WAREH_CLU_DTL B ON (A.WAREH_ID = B.LGC_WAREH_ID) " +
		                         "WHERE A.UNIT_ID = :UNIT_ID AND A.TASK_DOC_TYPE = :TASK_DOC_TYPE AND A.TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND A.TASK_DOC_NUM = :TASK_DOC_NUM");
				statement.setBigDecimal("UNIT_ID", ownerId);
				statement.setString("TASK_DOC_TYPE", taskDocTypes[i]);
				statement.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitIds[i]);
				statement.setString("TASK_DOC_NUM", taskDocNums[i]);
				RecordSet t = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), t);
				// A task bound to another physical warehouse (after mapping a logical warehouse to
				// its cluster's physical one) cannot be delivered from whId; a null warehouse is
				// allowed.
				if (!t.getRecord(0).getField("WAREH_ID").isNull() &&
					t.getRecord(0).getField("WAREH_ID").getNumber().compareTo(whId)!=0) {
					throw new Exception(messages.getString("MSG_DELIV_TASK_DOES_NOT_BELONG_TO_THE_WAREH"));
				}
				
				// logWhId is null for an unclustered warehouse. It is used for the box summary
				// lookup and rules out virtual pricing when set.
				final BigDecimal logWhId = t.getRecord(0).getField("LGC_WAREH_ID").isNull() ? null : t.getRecord(0).getField("LGC_WAREH_ID").getNumber();
				final String deliveryMode = t.getRecord(0).getField("DELIV_MODE").getString();
				// multiImpl decides the final step for this task: count IMPL_TIMES up instead of
				// deleting the row.
				final boolean multiImpl = BoolStr.getBoolean(t.getRecord(0).getField("MULTI_IMPL").getString());
				
				// header mapping info.
				HashMap<String, String> docMap = new HashMap<String, String>(); /* key: official doc. field, value: src doc. field */
				// Mapping these header fields to null keeps them from being copied from the source
				// document, so the note gets its own values.
				docMap.put("DOC_DATE", null);
				docMap.put("FSCL_UNIT_ID", null);
				docMap.put("RCV_FSCL_UNIT_ID", null);
				docMap.put("PROGRESS", null);
				docMap.put("EFFECTIVE", null);
				docMap.put("SUSPENDED", null);
				docMap.put("CANCELLED", null);		
				HashMap<String, String> dtlMap = new HashMap<String, String>(); /* key: official doc. field, value: src doc. field */
				
				// detail mapping info.
				String[] quantFields = null;
				String[] rtnQuantFields = null;
				String[] bxQuantFields = null;
				String[] rtnBxQuantFields = null;
								
				// Each branch maps the note's receiver, receiving warehouse and bridge mode to the
				// source header's own column names for that document type.
				if (taskDocTypes[i].equals("SLC")) {
					docMap.put("RCV_UNIT_ID", "VENDEE_ID");
					docMap.put("RCV_WAREH_ID", "VDE_WAREH_ID");
					docMap.put("BRDG_MODE", "SL_BRDG_MODE");
					
					// A sales contract sourced from a return order uses the DVA quantity columns
					// when present, with nothing subtracted; otherwise open quantity is QTY minus
					// DELIV_QTY.
					if (taskDocs[i].getRecord(0).getField(
							"SRC_DOC_TYPE").getString().equals("RGO")
							&& taskDocsDtl[i].getFormat().getField("DVA_QTY") != null
							&& taskDocsBxi[i].getFormat().getField("DVA_BOX") != null) {
						quantFields = new String[] { "DVA_QTY" };
						bxQuantFields = new String[] { "DVA_BOX" };
					} else {
						quantFields = new String[] { "QTY" };
						bxQuantFields = new String[] { "BOX" };
						rtnQuantFields = new String[] { "DELIV_QTY" };
						rtnBxQuantFields = new String[] { "DELIV_BOX" };
					}
				} else if (taskDocTypes[i].equals("SLO")) {
					docMap.put("RCV_UNIT_ID", "VENDEE_ID");
					docMap.put("BRDG_MODE", "SL_BRDG_MODE");
					
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				} else if (taskDocTypes[i].equals("PRC")) {
					docMap.put("RCV_UNIT_ID", "VENDER_ID");
					docMap.put("RCV_WAREH_ID", "VDR_WAREH_ID");
					docMap.put("BRDG_MODE", "PR_BRDG_MODE");
					
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				} else if (taskDocTypes[i].equals("CPR")) {
					docMap.put("RCV_UNIT_ID", "VENDEE_ID");
					
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				} else if (taskDocTypes[i].equals("IBC")) {
					docMap.put("RCV_UNIT_ID", "UNIT_ID");					
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				} else if (taskDocTypes[i].equals("IBO")) {
					docMap.put("RCV_UNIT_ID", "UNIT_ID");
					
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				} else if (taskDocTypes[i].equals("IRC")) {
					docMap.put("RCV_UNIT_ID", "UNIT_ID");
					
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				} else if (taskDocTypes[i].equals("TFN")) {
					docMap.put("RCV_UNIT_ID", "RCV_UNIT_ID");
					
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				} else if (taskDocTypes[i].equals("ARQ")) {
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				} else if (taskDocTypes[i].equals("ALO")) {
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				} else if (taskDocTypes[i].equals("MRO")) {
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				} else if (taskDocTypes[i].equals("MRQ")) {
					quantFields = new String[] { "QTY" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
				} else if (taskDocTypes[i].equals("MGB")) {
					quantFields = new String[] { "QTY" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
				} else if (taskDocTypes[i].equals("SDO")) {
					quantFields = new String[] { "QTY" };
					bxQuantFields = new String[] { "BOX" };
					rtnQuantFields = new String[] { "DELIV_QTY" };
					rtnBxQuantFields = new String[] { "DELIV_BOX" };
				}
				
				// All flags start false and stay false when delivering from the owner unit itself.
				boolean boxScheduled = false;
				boolean boxRequired = false;
				boolean picked = false;
				boolean rockConfirmationRequired = false;
				boolean installationRequired = false;
				
				// Delivery-mode flags apply only when delivering from a warehouse other than the
				// owner unit itself; otherwise every box/pick/check flag stays false.
				if (whId.compareTo(ownerId)!=0){
					// fetch delivery mode
					final DeliveryModeHome deliveryModeHome = WaiterFactory.getWaiter(DeliveryModeHome.class);
					// The delivery mode record is looked up by warehouse and mode; its first
					// record supplies the BOX_SCHD, BOX_REQD, PICK_REQD, RCK_REQD and INST_STL
					// flags.
					content.value = new RecordSet();
					if (!deliveryModeHome.get(whId, deliveryMode, content, message)) {
						throw new Exception(message.value);
					}
					final RecordSet dm = (RecordSet)content.value;
					boxScheduled = BoolStr.getBoolean(dm.getRecord(0).getField("BOX_SCHD").getString());
					if (!boxScheduled) {
						// For the listed modes, a task without scheduled boxes in its mode still
						// counts as box scheduled when the document already has DOC_BOX rows.
						String[] modes = sysParameter.getValue("BOX_SCHEDULED_TRYING_DELIVERY_MODES").split(String.valueOf(';')); 
						for (String mode : modes) {
							if (mode.equals(deliveryMode)) {
								statement.prepare("SELECT COUNT(1) AS CNT FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
								statement.setString("DOC_TYPE", taskDocTypes[i]);
								statement.setBigDecimal("DOC_UNIT_ID", taskDocUnitIds[i]);
								statement.setString("DOC_NUM", taskDocNums[i]);
								RecordSet binds = new RecordSet();
								RecordSetHelper.loadFromResultSet(statement.executeQuery(), binds);
								if (binds.getRecord(0).getField("CNT").getNumber().compareTo(BigDecimal.ZERO) > 0) {
									boxScheduled = true;
								}
								break;
							}
						}
					}
					
					// A box-scheduled task always requires boxes; otherwise the mode's BOX_REQD
					// flag decides.
					if(boxScheduled) {
						boxRequired = true;
					}else{
						boxRequired = BoolStr.getBoolean(dm.getRecord(0).getField("BOX_REQD").getString());
					}
					
					// A caller-supplied box list forces boxing unless the system allows boxes to
					// be ignored.
					if (x != null && !boxIgnorable) {
						boxScheduled = true;
						boxRequired = true;
					}
					
					// Picking, rack confirmation and installation flags come straight from the
					// delivery mode record.
					picked = BoolStr.getBoolean(dm.getRecord(0).getField("PICK_REQD").getString());
					rockConfirmationRequired = BoolStr.getBoolean(dm.getRecord(0).getField("RCK_REQD").getString());
					installationRequired = BoolStr.getBoolean(dm.getRecord(0).getField("INST_STL").getString());
				}
				
				// A header without a BXI_ENABLED column leaves bxiEnabled at its value from the
				// previous document, which is false for the first.
				if (taskDocs[i].getRecord(0).getField("BXI_ENABLED") != null) {
					bxiEnabled = BoolStr.getBoolean(taskDocs[i].getRecord(0).getField("BXI_ENABLED").getString());
				}
				
				// All merged task documents must share the same BXI mode and box-scheduled mode;
				// the first document sets the reference values.
				if (i > 0) {
					if (bxiEnabled != prevBxiEnabled) {
						throw new Exception(messages.getString("MSG_MIXED_BUSINESS_MODE_IS_NOT_ALLOWED"));
					}
					
					if (boxScheduled != prevBoxSchd) {
						throw new Exception(messages.getString("MSG_MIXED_BOX_SCHEDULED_MODE_IS_NOT_ALLOWED"));
					}
				} else if (ignoreExistingDtl) {
					if (x != null && d == null) {
						throw new IllegalArgumentException();
					} else if (b != null && d == null) {
						throw new IllegalArgumentException();
					}
					
					if (bxiEnabled && d != null && b == null) {
						throw new Exception(messages.getString("MSG_BXI_IS_REQUIRED"));
					} else if (!bxiEnabled && b != null) {
						throw new Exception(messages.getString("MSG_BXI_IS_NOT_REQUIRED"));
					}
					
					if (boxScheduled && d != null && x == null) {
						throw new Exception(messages.getString("MSG_BOX_IS_REQUIRED"));
					}
					
					// Repeats the forcing of box flags for supplied boxes so the first document's
					// checks and saved modes agree.
					if(x != null && !boxIgnorable) {
						boxScheduled = true;
						boxRequired = true;
					}
				}
				// Saved after the checks, so the first document sets the reference that later
				// documents are compared against.
				prevBxiEnabled = bxiEnabled;
				prevBoxSchd = boxScheduled;
				
				// Box-scheduled tasks take their detail, BXI and boxes from the box summary of the
				// document in the logical warehouse when one exists, replacing d, b and x for
				// later iterations.
				if (boxScheduled && !ignoreExistingDtl) {
					final BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);				
					content.value = new RecordSet[]{ new RecordSet(),
							  						  new RecordSet(),
							  						  new RecordSet() };
					// The summary is taken in the logical warehouse when the task has one,
					// otherwise in whId; the three returned sets are detail, BXI and boxes, in
					// that order.
					if (!boxHome.sumUpByDoc(taskDocTypes[i], taskDocUnitIds[i],
						taskDocNums[i], (logWhId!=null?logWhId:whId), "CM", "F", content, message)) {
						throw new Exception(message.value);
				    }	
					
					d = ((RecordSet[])content.value)[0];
					b = ((RecordSet[])content.value)[1];
					x = ((RecordSet[])content.value)[2];
				}
				
				// Automatic execution skips picking and rack confirmation, and keeps box
				// requirement only for box-scheduled delivery.
				if (autoExecuted) {
					boxRequired = boxScheduled ? boxRequired : false;
					picked = false;
					rockConfirmationRequired = false;
				}
				
				// With several task documents, a total note is created first from the first
				// document; its number (tnNum) is stored on every per-document note as LDG_STB_NUM
				// and is what the caller receives.
				if(taskDocNums.length > 1){
					if(i == 0){
						// map header
						Record gdnHdr = g1.append();
						gdnHdr.copyFrom(taskDocs[i].getRecord(0), docMap);
						if (fsclDate != null) {
							gdnHdr.getField("FSCL_DATE").setDate(fsclDate);
						}
						// keep only the header values shared by all task documents
						for (int k = 1; k < taskDocs.length; k++) {
							Record hr = new Record(gdnHdr.getFormat());
							hr.copyFrom(taskDocs[k].getRecord(0), docMap);
							for (int l = 0; l < gdnHdr.getFormat().fieldCount(); l++) {
								if (!(gdnHdr.getField(l).isNull())
								      && !(gdnHdr.getField(l).isSameAs(hr
								      .getField(l)))) {
									gdnHdr.getField(l).clear();									
								}
							}
						}
						// The total header carries the first document's box, pick and rack flags,
						// never requires vehicles or consignment, and is marked as sourced from
						// GDN with number "*".
						gdnHdr.getField("UNIT_ID").setNumber(ownerId);
						gdnHdr.getField("WAREH_ID").setNumber(whId);
						gdnHdr.getField("DELIV_MODE").setString(deliveryMode);
						gdnHdr.getField("FSCL_DELIV_MODE").setString(deliveryMode);
						gdnHdr.getField("BXI_ENABLED")
								.setString(BoolStr.getString(bxiEnabled));
						gdnHdr.getField("BOX_SCHD")
							.setString(BoolStr.getString(boxScheduled));
						gdnHdr.getField("BOX_REQD")
							.setString(BoolStr.getString(boxRequired));
						gdnHdr.getField("PICK_REQD")
		                	.setString(BoolStr.getString(picked));
						gdnHdr.getField("RCK_REQD")
		                	.setString(BoolStr.getString(rockConfirmationRequired));
						gdnHdr.getField("INST_STL").setString(BoolStr.getString(installationRequired));
						// FSCL_DATE_APTD is "T" only when a fiscal date ended up set, from the
						// FSCL_DATE parameter or the source header.
						gdnHdr.getField("FSCL_DATE_APTD").setString(gdnHdr.getField("FSCL_DATE").isNull()?"F":"T");
						gdnHdr.getField("VEH_REQD").setString("F");
						gdnHdr.getField("CNSN_REQD").setString("F");
						gdnHdr.getField("SRC_DOC_TYPE").setString("GDN");
						gdnHdr.getField("SRC_DOC_UNIT_ID").setNumber(ownerId);
						gdnHdr.getField("SRC_DOC_NUM").setString("*");
						gdnHdr.getField("LOC_ADOPTED").setString(BoolStr.getString(autoStl));
						gdnHdr.getField("LOC_ID").setNumber(locId);
						
						gdnHdr.post();
						
						VariantHolder<Object> gdnDocType = new VariantHolder<Object>();
						// Delta sets are built in header, detail, BXI and box order, matching
						// getStructure; only the header has rows at this point.
						DeltaRecordSet[] drg1 = new DeltaRecordSet[4];
						drg1[0] = new DeltaRecordSet();
						drg1[1] = new DeltaRecordSet();
						drg1[2] = new DeltaRecordSet();
						drg1[3] = new DeltaRecordSet();
						RecordSetHelper.saveToDeltaRecordSet(g1, drg1[0]);
						RecordSetHelper.saveToDeltaRecordSet(h1, drg1[1]);
						RecordSetHelper.saveToDeltaRecordSet(e1, drg1[2]);
						RecordSetHelper.saveToDeltaRecordSet(v1, drg1[3]);
						
						// add the GOODS_DELIV_NOTE document
						
						VariantHolder<Object> gdnDocRef1 = new VariantHolder<Object>();
						// gdnDocType receives the new note's unit id and number, and gdnDocRef1
						// the deltas used for backfilling.
						if (!goodsDeliveryNoteHome.add(null, drg1,
								gdnDocType, gdnDocRef1, message)) {
							throw new Exception(message.value);
						}				
						
						// Backfilling copies server-assigned keys into g1, which is needed later
						// to read and modify the total note.
						RecordSetHelper.backfillFromDeltaRecordSet(g1, ((DeltaRecordSet[])gdnDocRef1.value)[0]);
						
						// The caller gets the total note number as a string, or the unit id and
						// number pair when the note belongs to another unit.
						tnNum = (String) ((Object[])gdnDocType.value)[1];
						if(ownerId.compareTo((BigDecimal) ((Object[])gdnDocType.value)[0])!=0){
							result.value = gdnDocType.value;					
						} else {
							result.value = tnNum;
						}
					}
					// clear the receiver when the task documents have different receivers
					if (g1.recordCount() > 0
					    && !g1.getRecord(0).getField("RCV_UNIT_ID").isNull()) {
						// Only document types that map RCV_UNIT_ID are compared. Example: vendee
						// 11 on document 0 and 12 on document i clears the total receiver, so the
						// market price lookup below falls back to the total note's own unit and
						// warehouse.
						if (docMap.get("RCV_UNIT_ID") != null
						    && docMap.get("RCV_UNIT_ID").length() > 0){
							if(taskDocs[i].getRecord(0)
												  .getField(docMap.get("RCV_UNIT_ID"))
												          .getNumber()
												          .compareTo(
												               taskDocs[0]
												              .getRecord(0)
												         .getField(docMap.get("RCV_UNIT_ID"))
												              .getNumber()) != 0){
								g1.getRecord(0).getField("RCV_UNIT_ID").setNumber(null);
								g1.getRecord(0).getField("RCV_UNIT_ID").setNumber(null);
								g1.getRecord(0).post();
							}
						   } 
					}
				}
				
				// Consignment and vehicle requirements are looked up per delivery mode in pattern
				// tables held in system parameters.
				boolean cnsnRequired = BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("GOODS_DELIVERY_NOTE_DEFAULT_CNSN_REQD"))
						.get(new String[] { deliveryMode }, null));
				boolean vehRequired = BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("GOODS_DELIVERY_NOTE_DEFAULT_VEH_REQD"))
						.get(new String[] { deliveryMode }, null));
				
				// external documents take their prices from the virtual stock bill price source
				boolean virtualPricing = false;
				// Virtual pricing applies to documents of another unit, outside consignment modes
				// and logical warehouses, and not to note types GDN, GRN, RTI or RTO.
				if (!deliveryMode.equals("CMSL") && !deliveryMode.equals("CDPR") && logWhId == null && taskDocTypes[i] != null
						&& !taskDocTypes[i].equals("GDN") && !taskDocTypes[i].equals("GRN") && !taskDocTypes[i].equals("RTI")
						&& !taskDocTypes[i].equals("RTO") && taskDocUnitIds[i] != null && ownerId.compareTo(taskDocUnitIds[i]) != 0) {
					virtualPricing = true;
				}
				
				// map header of the task document's note
				Record docHdr = g.append();
				docHdr.copyFrom(taskDocs[i].getRecord(0), docMap);
				if (fsclDate != null) {
					docHdr.getField("FSCL_DATE").setDate(fsclDate);
				}
				docHdr.getField("UNIT_ID").setNumber(ownerId);
				docHdr.getField("WAREH_ID").setNumber(whId);
				if (logWhId != null) {
					docHdr.getField("LGC_WAREH_ID").setNumber(logWhId);
				}
				docHdr.getField("DELIV_MODE").setString(deliveryMode);
				docHdr.getField("FSCL_DELIV_MODE").setString(deliveryMode);
				docHdr.getField("BXI_ENABLED").setString(BoolStr.getString(bxiEnabled));
				docHdr.getField("BOX_SCHD").setString(BoolStr.getString(boxScheduled));
				// In a merged set the per-document notes never require picking or rack checks;
				// those are carried on the total note.
				if (taskDocNums.length > 1) {
					docHdr.getField("BOX_REQD").setString(boxScheduled ? BoolStr.getString(boxRequired) : "F");
					docHdr.getField("PICK_REQD").setString("F");
					docHdr.getField("RCK_REQD").setString("F");
				} else {
					docHdr.getField("BOX_REQD").setString(BoolStr.getString(boxRequired));
					docHdr.getField("PICK_REQD").setString(BoolStr.getString(picked));
					docHdr.getField("RCK_REQD").setString(BoolStr.getString(rockConfirmationRequired));
				}
				docHdr.getField("INST_STL").setString(BoolStr.getString(installationRequired));
				// Same rule as the total header: "T" only when a fiscal date ended up on this
				// header.
				docHdr.getField("FSCL_DATE_APTD").setString(docHdr.getField("FSCL_DATE").isNull()?"F":"T");
				docHdr.getField("VEH_REQD").setString(BoolStr.getString(vehRequired));
				docHdr.getField("CNSN_REQD").setString(BoolStr.getString(cnsnRequired));
				docHdr.getField("SRC_DOC_TYPE").setString(taskDocTypes[i]);
				docHdr.getField("SRC_DOC_UNIT_ID").setNumber(taskDocUnitIds[i]);
				docHdr.getField("SRC_DOC_NUM").setString(taskDocNums[i]);
				// Links the note to the total note; tnNum is null for a single document, leaving
				// LDG_STB_NUM empty.
				docHdr.getField("LDG_STB_NUM").setString(tnNum);
				docHdr.getField("LOC_ADOPTED").setString(BoolStr.getString(autoStl));
				docHdr.getField("LOC_ID").setNumber(locId);
				// Sales orders copy their PSC_NUM into the note's CNTR_NUM.
				if (taskDocTypes[i].equals("SLO")) {
					docHdr.getField("CNTR_NUM").setString(taskDocs[i].getRecord(0).getField("PSC_NUM").getString());
				}
				docHdr.post();
				
				// Detail is built when asked for, and always in a merged set, since totals are
				// accumulated from it.
				if (genDtl || taskDocNums.length > 1) {
					// matchIdx is shared by the detail and BXI loops and holds the last locate
					// result.
					int matchIdx = -1;
					VariantHolder<Object> priceHolder = new VariantHolder<Object>();
					priceHolder.value = new PriceValue();
					// unitPrice and lastProdCls cache the TP list price per product class;
					// lastProdCls starts at Global.UNKNOWN_ID so the first TP line always queries.
					BigDecimal unitPrice = BigDecimal.ZERO;
					BigDecimal lastProdCls = Global.UNKNOWN_ID;
					// Lines are visited in PROD_CLS_ID, PROD_ID order so that price lookups and
					// list-price queries repeat only when the class changes.
					Index index = new Index(new String[] { "PROD_CLS_ID", "PROD_ID" });
					index.build(taskDocsDtl[i]);
					Record[] dtlRecords = index.list();
					for (int j = 0; j < dtlRecords.length; j++) {
						Record dtlRecord = dtlRecords[j];
						BigDecimal prodClsId = dtlRecord.getField("PROD_CLS_ID").getNumber();
						// filter out unrequested quantities
						double quant = 0.0;
						
						// locate returns a negative index when no supplied line has this PROD_ID.
						// d may also come from the box summary even without supplied DTL.
						if (ignoreExistingDtl || d != null) {
							matchIdx = d.locate(0, "PROD_ID", dtlRecord.getField("PROD_ID").getNumber(), 0);
						}
						
						// With a single document and supplied DTL, the quantity comes from DTL
						// (zero when unmatched); an unmatched line under supplied DTL also gets
						// zero; otherwise quantity is ordered minus already delivered, e.g. 10 - 4
						// = 6.
						if ((taskDocNums.length <= 1 && d != null) || (ignoreExistingDtl && matchIdx < 0)) {
							if (taskDocNums.length == 1 && d != null) {
								if (matchIdx >= 0) {
									quant = d.getRecord(matchIdx).getField("QTY").getDouble();
								}
							}
						} else {
							if (quantFields != null) {
								for (String quantField : quantFields) {
									quant += dtlRecord.getField(quantField).getDouble();
								}
							}
							if (rtnQuantFields != null) {
								for (String quantField : rtnQuantFields) {
									quant -= dtlRecord.getField(quantField).getDouble();
								}
							}
						}
						
						// Merged totals add each document's open quantity per product; VAL, TAX
						// and MKV are added only for an existing total line, because a new line
						// copies them from the source record.
						if (taskDocNums.length > 1 && ((ignoreExistingDtl && matchIdx >= 0) || quant != 0.0)) {
							// accumulate details of the merged note
							
							Record dtlRecord2;
							// Total lines are keyed by PROD_ID, so the same product from several
							// documents lands on one h1 line.
							int ttlIdx = h1.locate(0, "PROD_ID", dtlRecord.getField("PROD_ID").getNumber(), 0);
							
							if (ttlIdx >= 0) {
								dtlRecord2 = h1.getRecord(ttlIdx);
							} else {
								dtlRecord2 = h1.append();
								// A new total line copies the source line and clears QTY, and the
								// quantity is then set by the addition below.
								dtlRecord2.copyFrom(dtlRecord, dtlMap);
								dtlRecord2.getField("QTY").clear();
								
								//if零售支持
								if(priceUnit != null && priceUnit.length() > 0){
									// The market price is cached per product class in priceHolder.
									// A failed lookup stores a null price for that class so the
									// lookup is not repeated.
									BigDecimal priceUnitId = g1.getRecord(0).getField("UNIT_ID").getNumber();
									BigDecimal priceWhId = g1.getRecord(0).getField("WAREH_ID").getNumber();
									if(priceUnit.equals("R") && !g1.getRecord(0).getField("RCV_UNIT_ID").isNull()){
										priceUnitId = g1.getRecord(0).getField("RCV_UNIT_ID").getNumber();
										priceWhId = g1.getRecord(0).getField("RCV_WAREH_ID").getNumber();
									}
									if(!prodClsId.equals(((PriceValue)priceHolder.value).prodClsId)){
										RetailPriceHome rph = WaiterFactory.getWaiter(RetailPriceHome.class);
										if (!rph.get(priceUnitId, priceWhId, "PB", prodClsId, (VariantHolder) priceHolder, message)) {
											((PriceValue)priceHolder.value).prodClsId = prodClsId;
											((PriceValue)priceHolder.value).finalPrice = null;
										}
									}
									dtlRecord2.getField("MK_UNIT_PRICE").setNumber(((PriceValue)priceHolder.value).finalPrice);				
								}
							}
							
							// convert record value
							dtlRecord2.getField("QTY").setNumber(
								dtlRecord2.getField("QTY").getNumber().add(new BigDecimal(quant)));
							// The total line's expected quantity mirrors its accumulated quantity.
							dtlRecord2.getField("EXPD_QTY").setNumber(dtlRecord2.getField("QTY").getNumber());		
							if (ttlIdx >= 0) {
								// Tax is extracted from a tax-inclusive value: tax = VAL / (1 +
								// rate) * rate, e.g. 113 at 0.13 gives 13.00.
								dtlRecord2.getField("VAL").setNumber(dtlRecord2.getField("VAL").getNumber().add(new BigDecimal(dtlRecord2.getField("FNL_PRICE").getDouble()*quant).setScale(2, BigDecimal.ROUND_HALF_UP)));
								dtlRecord2.getField("TAX").setNumber(dtlRecord2.getField("TAX").getNumber().add(new BigDecimal(dtlRecord2.getField("VAL").getDouble()/(1 + dtlRecord2.getField("TAX_RATE").getDouble())*dtlRecord2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP)));
								dtlRecord2.getField("MKV").setNumber(dtlRecord2.getField("MKV").getNumber().add(new BigDecimal(dtlRecord2.getField("MK_UNIT_PRICE").getDouble()*quant).setScale(2, BigDecimal.ROUND_HALF_UP)));
							}
							dtlRecord2.post();
						}
						
						// capture details
						if ((ignoreExistingDtl && matchIdx >= 0) || quant != 0.0) {							
							Record dtlRecord2 = h.append();
							dtlRecord2.copyFrom(dtlRecord, dtlMap);
							
							//if零售支持
							if(priceUnit != null && priceUnit.length() > 0){
								// Here the price unit and warehouse come from the current
								// per-document header, record 0 of g.
								BigDecimal priceUnitId = g.getRecord(0).getField("UNIT_ID").getNumber();
								BigDecimal priceWhId = g.getRecord(0).getField("WAREH_ID").getNumber();
								if(priceUnit.equals("R") && !g.getRecord(0).getField("RCV_UNIT_ID").isNull()){
									priceUnitId = g.getRecord(0).getField("RCV_UNIT_ID").getNumber();
									priceWhId = g.getRecord(0).getField("RCV_WAREH_ID").getNumber();
								}
								if(!prodClsId.equals(((PriceValue)priceHolder.value).prodClsId)){
									RetailPriceHome rph = WaiterFactory.getWaiter(RetailPriceHome.class);
									if (!rph.get(priceUnitId, priceWhId, "PB", prodClsId, (VariantHolder) priceHolder, message)) {
										((PriceValue)priceHolder.value).prodClsId = prodClsId;
										((PriceValue)priceHolder.value).finalPrice = null;
									}
								}
								dtlRecord2.getField("MK_UNIT_PRICE").setNumber(((PriceValue)priceHolder.value).finalPrice);				
							}
							// EXPD_QTY keeps the open quantity before the merged-mode zeroing
							// below.
							dtlRecord2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(quant));
							// In a merged set the per-document note keeps the expected quantity
							// but gets zero actual quantity, so the real quantity lives only on
							// the total note.
							if(taskDocNums.length > 1){
								 quant = 0.0;
							}
							if(virtualPricing){
								// For "TP" the unit price is the product class's list price,
								// queried once per class; for "ZR" unitPrice stays zero; other
								// sources keep the document's price.
								if(virPriceSrc.equals("TP") && !lastProdCls.equals(prodClsId)){
									prodClsPriceStmt.setBigDecimal("PROD_CLS_ID", prodClsId);
									ResultSet rs = prodClsPriceStmt.executeQuery();
									// The list-price query is expected to return a row for every
									// product class it is asked about.
									rs.next();
									unitPrice = rs.getBigDecimal("LST_PRICE");
									rs.close();
									lastProdCls = prodClsId;
								}
								if(virPriceSrc.equals("TP") || virPriceSrc.equals("ZR")){
									// TP and ZR replace the line's price with the class list price
									// or zero, with no discount (rate 1).
									dtlRecord2.getField("UNIT_PRICE").setNumber(unitPrice);
									dtlRecord2.getField("DISC_RATE").setNumber(BigDecimal.ONE);
									dtlRecord2.getField("FNL_PRICE").setNumber(unitPrice);
								}
							}
														
							dtlRecord2.getField("QTY").setNumber(BigDecimal.valueOf(quant));
							
							// A missing discount rate defaults to 1, meaning no discount.
							if (dtlRecord2.getField("DISC_RATE").isNull()) {
								dtlRecord2.getField("DISC_RATE").setNumber(BigDecimal.ONE);
							}
							
							if (dtlRecord2.getField("FNL_PRICE").isNull()) {
							    // A missing final price is derived as unit price times discount
							    // rate, e.g. 50 * 0.8 = 40.
							    dtlRecord2.getField("FNL_PRICE")
							              .setNumber(new BigDecimal(dtlRecord2
							            	  .getField("UNIT_PRICE").getDouble()
							                  * dtlRecord2.getField("DISC_RATE")
							                              .getDouble()));
							}
							
							// VAL is final price times quantity, rounded half-up to two places,
							// e.g. 40 × 6 = 240.00; a merged per-document line has quantity 0, so
							// its VAL, TAX and MKV are 0.
							dtlRecord2.getField("VAL").setNumber(new BigDecimal(dtlRecord2.getField("FNL_PRICE").getDouble()*quant).setScale(2, BigDecimal.ROUND_HALF_UP));
							// A missing tax rate becomes 0, so TAX below is 0.
							if (dtlRecord2.getField("TAX_RATE").isNull()) {
								dtlRecord2.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
							}
							dtlRecord2.getField("TAX").setNumber(new BigDecimal(dtlRecord2.getField("VAL").getDouble()/(1 + dtlRecord2.getField("TAX_RATE").getDouble())*dtlRecord2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							// MKV values the line at the market unit price looked up above.
							dtlRecord2.getField("MKV").setNumber(new BigDecimal(dtlRecord2.getField("MK_UNIT_PRICE").getDouble()*quant).setScale(2, BigDecimal.ROUND_HALF_UP));
							
							// The approved price is copied from the unit-cost set by product
							// class, only when that set has an APP_COST column.
							if (taskDocsUCst[i] != null && taskDocsUCst[i].recordCount()>0 && taskDocsUCst[i].getFormat().getField("APP_COST")!=null) {
								int k = taskDocsUCst[i].locate(0, "PROD_CLS_ID", 
										dtlRecord.getField("PROD_CLS_ID").getNumber(), 0);
								if (k >= 0) {
								   dtlRecord2.getField("APP_PRICE").setNumber(
									taskDocsUCst[i].getRecord(k).getField("APP_COST").getNumber());
								}
							}
							
							dtlRecord2.post();
						}
					}
					// BXI lines follow the same rules as detail lines, keyed by product class,
					// colour, edition and EGN_STR instead of product.
					if (taskDocsBxi[i] != null){
						for (int m = 0; m < taskDocsBxi[i].recordCount(); m++) {
							// filter out unrequested
							int bxRcv = 0;
							
							if (ignoreExistingDtl || b != null) {
								matchIdx = b.locate(0, 
										new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, 
										new Object[] {taskDocsBxi[i].getRecord(m).getField("PROD_CLS_ID").getNumber(), 
														   taskDocsBxi[i].getRecord(m).getField("COLOR_ID").getNumber(),
														   taskDocsBxi[i].getRecord(m).getField("EDITION").getString(),
														   taskDocsBxi[i].getRecord(m).getField("EGN_STR").getString()}, 0);
							}

							// Same quantity rule as detail lines: a single document with supplied
							// BXI takes its QTY, otherwise open boxes are BOX minus DELIV_BOX.
							if ((taskDocNums.length <= 1 && b != null) || (ignoreExistingDtl && matchIdx < 0)) {
								if (taskDocNums.length == 1 && b != null) {
									if(matchIdx >= 0){
										bxRcv = b.getRecord(matchIdx).getField("QTY").getInt();
									}
								}
							} else {
								if (bxQuantFields != null) {
									for (String quantField : bxQuantFields) {
										bxRcv += taskDocsBxi[i].getRecord(m).getField(quantField).getInt();
									}
								}
								if (rtnBxQuantFields != null) {
									for (String quantField : rtnBxQuantFields) {
										bxRcv -= taskDocsBxi[i].getRecord(m).getField(quantField).getInt();
									}
								}
							}
							
							if (taskDocNums.length > 1 && ((ignoreExistingDtl && matchIdx >= 0) || bxRcv != 0)) {
								// accumulate details of the merged note
								
								Record bxRecord2;
								// Total BXI lines are keyed by the same four fields used to match
								// supplied BXI.
								int ttlIdx = e1.locate(0, 
										new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, 
										new Object[] {taskDocsBxi[i].getRecord(m).getField("PROD_CLS_ID").getNumber(), 
														   taskDocsBxi[i].getRecord(m).getField("COLOR_ID").getNumber(),
														   taskDocsBxi[i].getRecord(m).getField("EDITION").getString(),
														   taskDocsBxi[i].getRecord(m).getField("EGN_STR").getString()}, 0);
								
								if (ttlIdx >= 0) {
									bxRecord2 = e1.getRecord(ttlIdx);
								} else {
									bxRecord2 = e1.append();
									// The whole source BXI line is copied with a null field map,
									// and then BOX is cleared before accumulation.
									bxRecord2.copyFrom(taskDocsBxi[i].getRecord(m), null);
									bxRecord2.getField("BOX").clear();
								}
								
								// convert record value
								bxRecord2.getField("BOX").setNumber(bxRecord2.getField("BOX").getNumber().add(new BigDecimal(bxRcv)));
								// The total BXI line's expected boxes mirror its accumulated
								// boxes.
								bxRecord2.getField("EXPD_BOX").setNumber(bxRecord2.getField("BOX").getNumber());
								
								bxRecord2.post();
							}
							
							// capture details
							
							if ((ignoreExistingDtl && matchIdx >= 0) || bxRcv != 0) {
								Record bxRecord2 = e.append();
								bxRecord2.copyFrom(taskDocsBxi[i].getRecord(m), null);
								// EXPD_BOX keeps the open boxes before the merged-mode zeroing
								// that follows.
								bxRecord2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(bxRcv));
								if(taskDocNums.length > 1){
									bxRcv = 0;
								}
								bxRecord2.getField("BOX").setNumber(BigDecimal.valueOf(bxRcv));
								// LINE_NUM follows the position in the source BXI set, so
								// numbering can have gaps where lines were filtered out.
								bxRecord2.getField("LINE_NUM").setNumber(new BigDecimal(m+1));
								
								bxRecord2.post();
							}
						}
					}
									
					// Boxes are attached only when a box is required; a box row tagged with a
					// document goes only to that document's note.
					if (x != null && boxRequired) {				

						for (int n = 0; n < x.recordCount(); n++) {

							Record boxRecord = x.getRecord(n);
							// The total note keeps one row per BOX_CODE, each counted as one box,
							// however many documents list it.
							if(taskDocNums.length > 1){
								Record boxRecord2 = null;
								int idx3 = v1.locate(0, "BOX_CODE", boxRecord.getField("BOX_CODE").getString(), 0);
								if (idx3 >= 0) {
									boxRecord2 = v1.getRecord(idx3);
								} else {
									boxRecord2 = v1.append();
								}
								boxRecord2.getField("BOX_CODE").setString(boxRecord.getField("BOX_CODE").getString());
								boxRecord2.getField("BOX").setNumber(BigDecimal.ONE);
								boxRecord2.getField("EXPD_BOX").setNumber(boxRecord2.getField("BOX").getNumber());
								boxRecord2.post();
							}
								
							boolean toBox = true;
								
							// When the box set has no DOC_TYPE column, every box goes to every
							// note.
							if (boxRecord.getField("DOC_TYPE") != null) {
								toBox = boxRecord.getField("DOC_TYPE").getString().equals(taskDocTypes[i])
								 	 &&	boxRecord.getField("DOC_NUM").getString().equals(taskDocNums[i])
								 	 && boxRecord.getField("DOC_UNIT_ID").getNumber().compareTo(taskDocUnitIds[i])==0;
							}
								
							if (toBox) {
								Record boxRecord2 = v.append();
								boxRecord2.getField("BOX_CODE").setString(x.getRecord(n).getField(
								"BOX_CODE").getString());
								boxRecord2.getField("EXPD_BOX").setNumber(BigDecimal.ONE);
								// In a merged set the per-document note expects the box but holds
								// zero of it, like detail quantities.
								boxRecord2.getField("BOX").setNumber(taskDocNums.length > 1 ? BigDecimal.ZERO : BigDecimal.ONE);
								boxRecord2.post();
							}
						}
					}
				}
				
				VariantHolder<Object> gdnDocKey = new VariantHolder<Object>();
				DeltaRecordSet[] drg = new DeltaRecordSet[4];
				drg[0] = new DeltaRecordSet();
				drg[1] = new DeltaRecordSet();
				drg[2] = new DeltaRecordSet();
				drg[3] = new DeltaRecordSet();
				// The per-document note is saved as four deltas in the same header, detail, BXI
				// and box order as the structure.
				RecordSetHelper.saveToDeltaRecordSet(g, drg[0]);
				RecordSetHelper.saveToDeltaRecordSet(h, drg[1]);
				RecordSetHelper.saveToDeltaRecordSet(e, drg[2]);
				RecordSetHelper.saveToDeltaRecordSet(v, drg[3]);
				
				// add the GOODS_DELIV_NOTE document
				
				if (!goodsDeliveryNoteHome.add(null, drg,
						gdnDocKey, new VariantHolder<Object>(), message)) {
					throw new Exception(message.value);
				}				
				
				// For a single document the note key becomes the result, as a string number or,
				// for another unit, the unit id and number pair.
				if(taskDocNums.length == 1){
					if(ownerId.compareTo((BigDecimal) ((Object[])gdnDocKey.value)[0])!=0){
						result.value = gdnDocKey.value;					
					} else {
						result.value = (String) ((Object[])gdnDocKey.value)[1];
					}
				}
				// Tracing is turned off while clearing so the removals are not recorded as
				// deletions in the next document's delta.
				g.setTrace(false);
				h.setTrace(false);
				e.setTrace(false);
				v.setTrace(false);
				g.clear();
				h.clear();
				e.clear();
				v.clear();
				g.setTrace(true);
				h.setTrace(true);
				e.setTrace(true);
				v.setTrace(true);
				
				// claim delivery task
				
				if (multiImpl) {
					statement
							.prepare("UPDATE WAREH_DELIV_TASK SET IMPL_TIMES = IMPL_TIMES+1 WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");
				} else {
					statement
							.prepare("DELETE FROM WAREH_DELIV_TASK WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");
				}
				statement.setBigDecimal("UNIT_ID", ownerId);
				statement.setString("TASK_DOC_TYPE", taskDocTypes[i]);
				statement.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitIds[i]);	
				statement.setString("TASK_DOC_NUM", taskDocNums[i]);
				statement.executeUpdate();
				
				// process the dependents
					
				WedgeManager.run("com.jalratro.crosslink.logistics.delivering.waiter.GoodsDeliveryTaskWaiter.generate", gdnDocKey.value);
			}
			// The total note is rewritten at the end: unit price becomes average value per
			// quantity, and quantity comes from DTL when given, e.g. VAL 120 over 8 gives 15.00.
			if(taskDocNums.length > 1){
				// Each total line is repriced from its accumulated values. TAX is VAL × rate / (1
				// + rate), e.g. 113 × 0.13 / 1.13 = 13.00.
				for (int i = 0; i < h1.recordCount(); i++) {
					// UNIT_PRICE
					BigDecimal qty = h1.getRecord(i).getField("QTY").getNumber();
					BigDecimal val = h1.getRecord(i).getField("VAL").getNumber();
					if(qty.compareTo(BigDecimal.ZERO) != 0)
						h1.getRecord(i).getField("UNIT_PRICE").setNumber(val.divide(qty, 2, BigDecimal.ROUND_HALF_UP));
					else{
						h1.getRecord(i).getField("UNIT_PRICE").setNumber(BigDecimal.ZERO);
					}
					h1.getRecord(i).getField("DISC_RATE").setNumber(BigDecimal.ONE);				
					h1.getRecord(i).getField("FNL_PRICE").setNumber(h1.getRecord(i).getField("UNIT_PRICE").getNumber());
							
					// With supplied DTL the total quantity is reset to the supplied QTY, or to
					// zero when the product is not supplied.
					if(d != null){
						int matchIdx2 = d.locate(0, "PROD_ID", h1.getRecord(i).getField("PROD_ID").getNumber(), 0);
						if(matchIdx2 >= 0){
							qty = d.getRecord(matchIdx2).getField("QTY").getNumber();
						} else
							qty = BigDecimal.ZERO;
					}
					h1.getRecord(i).getField("QTY").setNumber(qty);			
					h1.getRecord(i).getField("VAL").setNumber(h1.getRecord(i).getField("FNL_PRICE").getNumber().multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP));
					if (h1.getRecord(i).getField("TAX_RATE").isNull()) {
						h1.getRecord(i).getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					}
					
					h1.getRecord(i).getField("TAX").setNumber(h1.getRecord(i).getField("VAL").getNumber().multiply(h1.getRecord(i).getField("TAX_RATE").getNumber()).divide(BigDecimal.ONE.add(h1.getRecord(i).getField("TAX_RATE").getNumber()),2, BigDecimal.ROUND_HALF_UP));
					h1.getRecord(i).getField("MKV").setNumber(h1.getRecord(i).getField("MK_UNIT_PRICE").getNumber().multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP));
							
					h1.post();
				}
				// Box counts on the total BXI come from supplied BXI, using BOX when present and
				// QTY otherwise; unmatched lines get zero.
				if(b != null){
					for (int j = 0; j < e1.recordCount(); j++) {
						int matchIdx2 = b.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, 
								new Object[] {e1.getRecord(j).getField("PROD_CLS_ID").getNumber(), 
													   e1.getRecord(j).getField("COLOR_ID").getNumber(),
													   e1.getRecord(j).getField("EDITION").getString(),
													   e1.getRecord(j).getField("EGN_STR").getString()}, 0);
						BigDecimal box = BigDecimal.ZERO;
						if(matchIdx2 >= 0){
							if(b.getRecord(matchIdx2).getField("BOX") != null)
								box = b.getRecord(matchIdx2).getField("BOX").getNumber();
							else if(b.getRecord(matchIdx2).getField("QTY") != null)
								box = b.getRecord(matchIdx2).getField("QTY").getNumber();
						}
						e1.getRecord(j).getField("BOX").setNumber(box);
						e1.post();				
					}
				}
				// Only the header set is pre-allocated because only the saved total header is
				// needed from the reread.
				RecordSet[] s1 = new RecordSet[4];
				s1[0] = new RecordSet();
				content.value = s1;
				if (!goodsDeliveryNoteHome.get(new Object[] { ownerId, tnNum}, content, message)) {
					throw new Exception(message.value);
				}
				RecordSet og1 = ((RecordSet[])content.value)[0];				
				// OPR_ID is cleared before modifying the total note.
				og1.getRecord(0).getField("OPR_ID").clear();		
				DeltaRecordSet[] dms = new DeltaRecordSet[4];
				dms[0] = new DeltaRecordSet();
				dms[1] = new DeltaRecordSet();
				dms[2] = new DeltaRecordSet();
				dms[3] = new DeltaRecordSet();
				// The reread header is sent with the rebuilt total detail, BXI and boxes.
				RecordSetHelper.saveToDeltaRecordSet(og1, dms[0]);
				RecordSetHelper.saveToDeltaRecordSet(h1, dms[1]);
				RecordSetHelper.saveToDeltaRecordSet(e1, dms[2]);
				RecordSetHelper.saveToDeltaRecordSet(v1, dms[3]);
				
				// The total note was written earlier with only a header; this modify adds its
				// accumulated lines.
				if (!goodsDeliveryNoteHome.modify(new Object[] { ownerId, tnNum}, dms, new VariantHolder<Object>(), new VariantHolder<Object>(), message)) {
					throw new Exception(message.value);
				}
				
				// process the dependents
					
				WedgeManager.run("com.jalratro.crosslink.logistics.delivering.waiter.GoodsDeliveryTaskWaiter.generate", new Object[] { ownerId, tnNum });
			}
			
			// auto executed
			final Object[] keys1 = result.value.getClass().isArray()?(Object[])result.value:new Object[] {ownerId,(String)result.value};
			if (autoExecuted) {
				// Confirmation runs first, and deliver is not attempted when it fails.
				if (!goodsDeliveryNoteHome.confirm(keys1, null, message)
						|| !goodsDeliveryNoteHome.deliver(keys1, null, message)) {
					throw new Exception(message.value);
				}
			}
			prodClsPriceStmt.close();
			statement.close();
			
			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			
			// Any failure marks the whole transaction for rollback, undoing all notes and task
			// changes made so far.
			TxUnit.setRollback();
			
			return false;
		}
	}

	/**
	 * Creates a task row, or only refreshes TTL_QTY and TTL_VAL when the row exists. It then
	 * either generates at once, queues generation, or broadcasts arrival of a new task. params
	 * carries WAREH_ID, DELIV_MODE, TTL_QTY, TTL_VAL, TASK_DOC_DATE as java.sql.Date, and optional
	 * RCV_UNIT_ID, RCV_WAREH_ID, MULTI_IMPL, REMARKS and AUTO_EXEC.
	 */
	public boolean register(BigDecimal unitId, String docType, BigDecimal docUnitId, String docNum, HashMap<String, Object> params,
			VariantHolder<String> message) {
		try {
			final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			final Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();   
			final SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			
			// parameter
			BigDecimal whId = (BigDecimal)params.get("WAREH_ID");
			String deliveryMode = (String)params.get("DELIV_MODE");
			
			// try update
			statement.prepare("UPDATE WAREH_DELIV_TASK SET TTL_QTY = :TTL_QTY, TTL_VAL = :TTL_VAL WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);	
			statement.setString("TASK_DOC_TYPE", docType);
			statement.setBigDecimal("TASK_DOC_UNIT_ID", docUnitId);
			statement.setString("TASK_DOC_NUM", docNum);
			statement.setBigDecimal("TTL_QTY", (BigDecimal)params.get("TTL_QTY"));
			statement.setBigDecimal("TTL_VAL", (BigDecimal)params.get("TTL_VAL"));
			// An existing row keeps its warehouse, mode, receiver and join time; only the totals
			// change, and no arrival broadcast is sent later.
			boolean isUpdate = statement.executeUpdate() != 0;
			
			if (!isUpdate) {
				HashMap<String, String> docMap = new HashMap<String, String>(); /* key: official doc. field, value: src doc. field */
				// The doc map parameter lists "source:target" pairs joined by "+", chosen by
				// document type; each target column is added to the insert and filled as text from
				// the source header, or null.
				String maps = sysParameter.getValue("WAREHOUSE_DELIVERY_TASK_DOC_MAP");
				maps = (new PatternedCodeTable(maps)).get(new String[] {docType}, null);
				if (maps != null && maps.length() > 0) {					
					// Example: "SRC_A:COL_X+SRC_B:COL_Y" maps column COL_X from field SRC_A and
					// COL_Y from SRC_B; pieces without ':' are skipped.
					for (String it : maps.split("\\+")) {
						String[] itAry = it.split(":");
						if (itAry.length >= 2) {																
							docMap.put(itAry[1], itAry[0]);
						}
					}
				}
				
				String tfr[] = docMap.keySet().toArray(new String[0]);
				Record srcRd = null;
				// The source header is fetched only when extra columns exist. A failed fetch
				// leaves srcRd null, and every extra column is then written as null.
				if (tfr.length > 0){
					// fetch task document
					
					EntityMonoReadable taskDoc = (EntityMonoReadable) WaiterFactory
							.getWaiter(Class.forName(DocIntf.getHome(docType)));
					VariantHolder<Object> content = new VariantHolder<Object>();
					RecordSet[] s = new RecordSet[4];
					s[0] = new RecordSet();
					content.value = s;
					if (taskDoc.get(new Object[] { docUnitId,
							docNum }, content, message)) {
						srcRd = ((RecordSet[])content.value)[0].getRecord(0);
					}
				}
				StringBuffer sb = new StringBuffer();			
				sb.append("INSERT INTO WAREH_DELIV_TASK ");
				sb.append("(UNIT_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, TASK_DOC_NUM, TASK_DOC_DATE, WAREH_ID, DELIV_MODE, ");
				sb.append("RCV_UNIT_ID, RCV_WAREH_ID, MULTI_IMPL, IMPL_TIMES, TTL_QTY, TTL_VAL, JOIN_TIME, SUSPENDED, REMARKS");
				for (String key : tfr) {
					sb.append(", " + key);
				}
				sb.append(") VALUES ");
				sb.append("(:UNIT_ID, :TASK_DOC_TYPE, :TASK_DOC_UNIT_ID, :TASK_DOC_NUM, :TASK_DOC_DATE, :WAREH_ID, :DELIV_MODE, ");
				sb.append(":RCV_UNIT_ID, :RCV_WAREH_ID, :MULTI_IMPL, :IMPL_TIMES, :TTL_QTY, :TTL_VAL, :JOIN_TIME, :SUSPENDED, :REMARKS");
				// Each extra column gets a named placeholder with the column's own name, bound in
				// the loop further down.
				for (String key : tfr) {
					sb.append(", :" + key);
				}
				sb.append(")");
				
				statement.prepare(sb.toString());
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("TASK_DOC_TYPE", docType);
				statement.setBigDecimal("TASK_DOC_UNIT_ID", docUnitId);
				statement.setString("TASK_DOC_NUM", docNum);
				statement.setDate("TASK_DOC_DATE", (java.sql.Date)params.get("TASK_DOC_DATE"));
				statement.setBigDecimal("WAREH_ID", whId);
				
				if (params.containsKey("RCV_UNIT_ID") && params.get("RCV_UNIT_ID") != null) {
					statement.setBigDecimal("RCV_UNIT_ID", (BigDecimal)params.get("RCV_UNIT_ID"));
				} else {
					statement.setBigDecimal("RCV_UNIT_ID", null);
				}
				
				if (params.containsKey("RCV_WAREH_ID") && params.get("RCV_WAREH_ID") != null) {
					statement.setBigDecimal("RCV_WAREH_ID", (BigDecimal)params.get("RCV_WAREH_ID"));
				} else {
					statement.setBigDecimal("RCV_WAREH_ID", null);
				}				
				statement.setString("DELIV_MODE", deliveryMode);
				// MULTI_IMPL defaults to "F"; a given value is stored through toString.
				if(!params.containsKey("MULTI_IMPL")){
					statement.setString("MULTI_IMPL", "F");
				}else{
					statement.setString("MULTI_IMPL", params.get("MULTI_IMPL").toString());
				}
				// A new task starts with zero implementations, the server's current time as
				// JOIN_TIME, and not suspended.
				statement.setBigDecimal("IMPL_TIMES", BigDecimal.ZERO);
				statement.setBigDecimal("TTL_QTY", (BigDecimal)params.get("TTL_QTY"));
				statement.setBigDecimal("TTL_VAL", (BigDecimal)params.get("TTL_VAL"));
				statement.setTimestamp("JOIN_TIME", new Timestamp(now.getTime()));
				statement.setString("SUSPENDED", "F");
				statement.setString("REMARKS", (String)params.get("REMARKS"));
				
				for (String key : tfr) {
					// Values are stored as text, e.g. a numeric source field 12 becomes "12".
					RecordField rf = srcRd != null ? srcRd.getField(docMap.get(key)) : null;										
					String value = null;
		    		if (rf != null && !rf.isNull()) {
		    			value = rf.getAsObject().toString();		    			
		    		}
		    		
		    		if (value != null) {		    			
						statement.setString(key, value);
		    		} else {
		    			statement.setNull(key, Types.VARCHAR);
		    		}
				}		
				
				statement.executeUpdate();
			}
			
        	// Automatic generating
			boolean auto = false;
			// An explicit AUTO_EXEC wins; otherwise tasks on the unit's own warehouse run
			// automatically and others follow the delivery mode's AUTO_EXEC flag.
			if (params.get("AUTO_EXEC") != null) {				
				auto = BoolStr.getBoolean((String) params.get("AUTO_EXEC"));
			} else {
				// check the delivery expeditions mode property
				
				if (whId != null) {
					if (whId.compareTo(unitId) == 0) {
						auto = true;
					} else {
						DeliveryModeHome dm = WaiterFactory.getWaiter(DeliveryModeHome.class);
						VariantHolder<Object> dmc = new VariantHolder<Object>();
						dmc.value = new RecordSet();
						if (!dm.get(whId, deliveryMode, dmc, message)) {
							throw new Exception(message.value);
						}
						auto = BoolStr.getBoolean(((RecordSet)dmc.value).getRecord(0).getField("AUTO_EXEC").getString());
					}
				}				
			}
			
			if(auto){
				// execute
				HashMap<String,Object> as = new HashMap<String,Object>();
				// With no warehouse, generation delivers from the unit itself.
				if (whId == null) {
					whId = unitId;
				}
				
				// check logical warehouse in internal warehouse cluster
				
				statement.prepare("SELECT PHY_WAREH_ID FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
				statement.setBigDecimal("LGC_WAREH_ID", whId);
				ResultSet rs = statement.executeQuery();
				if (rs.next()) {
					whId = rs.getBigDecimal("PHY_WAREH_ID");
				}
				rs.close();	

				// Automatic generation always executes the note and builds its detail.
				as.put("WAREH_ID", whId);
				as.put("AUTO_EXEC", "T");
				as.put("GEN_DTL", "T");
				// When a STOCK_TASK_DAM list is present in the environment, generation is queued
				// there instead of run now.
				ArrayList<Object[]> flating = (ArrayList<Object[]>)WaiterFactory.getEnv("STOCK_TASK_DAM");
				if (flating != null) {
					// Queued entries hold unit id, "D", document type, document unit id, document
					// number and the generation parameters, in that order.
					flating.add(new Object[] { unitId, "D", docType, docUnitId, docNum, as });
				} else{
					SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
					boolean prevPasskey = sysUserPaHome.hasPasskey();
					BigDecimal prevOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

					// Generation runs under the task's unit with a passkey; the finally block
					// restores the previous owner and revokes the passkey only if it was not held
					// before.
					try {
						sysUserPaHome.grantPasskey();
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);

						GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory
								.getWaiter(GoodsDeliveryTaskHome.class);
						// docNum goes to the single-string overload, so a value containing ';'
						// would be split into several tasks.
						if (!goodsDeliveryTaskHome.generate(docType, docUnitId,
								docNum, as, new VariantHolder<Object>(),
								message)) {
							throw new Exception(message.value);
						}
						
					} finally {
						if (!prevPasskey) {
							sysUserPaHome.revokePasskey();
						}

						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prevOwnerId);						
					}
				}
								
			} else if(!isUpdate){
				//notify delivery task departments to generate GDN.
				final SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
				// Only a newly inserted, non-automatic task broadcasts, to the unit and warehouse,
				// with a filter text like "UNIT_ID=1;TASK_DOC_TYPE=SLO;TASK_DOC_NUM=N1".
				sysMessageHome.broadcast("GOODS_DELIVERY_TASK_ARRIVED", unitId, whId, 
						new Object[] {docType, docNum}, 
						"UNIT_ID=" + unitId + ";"+ "TASK_DOC_TYPE=" + docType
						 + ";" + "TASK_DOC_NUM=" + docNum);
			}
		
			// process the dependents
			
			Object waiterKeys = new Object[] { unitId, docType, docUnitId, docNum };
			// Dependents receive the task key as unit id, document type, document unit id and
			// document number.
			WedgeManager.run("com.jalratro.crosslink.logistics.delivering.waiter.GoodsDeliveryTaskWaiter.register", waiterKeys);
			
			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			
			TxUnit.setRollback();
			
			return false;
		}
	}

	/**
	 * Deletes the task row by its four key values; a row that does not exist is not an error, and
	 * dependents still run.
	 */
	public boolean deregister(BigDecimal unitId, String docType, BigDecimal docUnitId, String docNum, 
			VariantHolder<String> message) {
		try {
			final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("DELETE FROM WAREH_DELIV_TASK WHERE UNIT_ID = :UNIT_ID" +
								 " AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);	
			statement.setString("TASK_DOC_TYPE", docType);
			statement.setBigDecimal("TASK_DOC_UNIT_ID", docUnitId);
			statement.setString("TASK_DOC_NUM", docNum);
			statement.executeUpdate();			
		
			//process the dependents
			
			Object waiterKeys = new Object[] { unitId, docType, docUnitId, docNum};
			WedgeManager.run("com.jalratro.crosslink.logistics.delivering.waiter.GoodsDeliveryTaskWaiter.deregister", waiterKeys);
			
			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			
			TxUnit.setRollback();
			
			return false;
		}
	}

	/**
	 * Marks the task suspended so that generate refuses it; a missing row is not an error.
	 */
	public boolean suspend(BigDecimal unitId, String docType, BigDecimal docUnitId,
			String docNum, HashMap<String, Object> params, VariantHolder<String> exception) {
		try {
			final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("UPDATE WAREH_DELIV_TASK SET SUSPENDED = :SUSPENDED WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");
			statement.setString("SUSPENDED", "T");
			statement.setBigDecimal("UNIT_ID", unitId);	
			statement.setString("TASK_DOC_TYPE", docType);
			statement.setBigDecimal("TASK_DOC_UNIT_ID", docUnitId);
			statement.setString("TASK_DOC_NUM", docNum);
			statement.executeUpdate(); 

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, exception);
			
			TxUnit.setRollback();
			
			return false;
		}	
	}

	/**
	 * Clears the suspended mark so generate accepts the task again; a missing row is not an error.
	 */
	public boolean resume(BigDecimal unitId, String docType, BigDecimal docUnitId,
			String docNum, VariantHolder<String> exception) {
		try {
			final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("UPDATE WAREH_DELIV_TASK SET SUSPENDED = :SUSPENDED WHERE UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM");
			statement.setString("SUSPENDED", "F");	
			statement.setBigDecimal("UNIT_ID", unitId);	
			statement.setString("TASK_DOC_TYPE", docType);
			statement.setBigDecimal("TASK_DOC_UNIT_ID", docUnitId);
			statement.setString("TASK_DOC_NUM", docNum);
			statement.executeUpdate();

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, exception);
			
			TxUnit.setRollback();
			
			return false;
		}
	}
	
	/**
	 * Counts IMPL_TIMES down by one for a multi-use task, reversing the increment made by
	 * generate.
	 */
	public boolean terminate(BigDecimal unitId, String docType, BigDecimal docUnitId,
			String docNum, VariantHolder<String> exception) {
		try {
			final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Only multi-implementation tasks are counted down here; single tasks are left
			// unchanged.
			statement.prepare("UPDATE WAREH_DELIV_TASK SET IMPL_TIMES = IMPL_TIMES-1" +
			                  " WHERE MULTI_IMPL = :MULTI_IMPL AND UNIT_ID = :UNIT_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM ");
			statement.setString("MULTI_IMPL", "T");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("TASK_DOC_TYPE", docType);
			statement.setBigDecimal("TASK_DOC_UNIT_ID", docUnitId);
			statement.setString("TASK_DOC_NUM", docNum);
			statement.executeUpdate();

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, exception);
			
			TxUnit.setRollback();
			
			return false;
		}
	}

	/**
	 * Counts unsuspended tasks of one unit, optionally within a set of warehouses. The count goes
	 * into count and the filter tree, marshalled, into filter.
	 */
	public boolean enquireTodo(Object key, String recvType, BigDecimal[] wh, VariantHolder<Integer> count, VariantHolder<String> filter,
			VariantHolder<String> exception) {
		try {
			// The receiving unit is taken from element 1 of the key.
			BigDecimal recvUnitId = (BigDecimal)((Object[])key)[1];
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());	
			ConditionTree tree = new ConditionTree();
	        tree.setRoot(new ConditionJointNode("AND"));		
	    	ConditionLeafNode clsf = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");			
	    	clsf.setString( "F" );
			tree.addChildLast(tree.getRoot(), clsf);
			// When warehouses are given, only unsuspended tasks in any of them are counted; the
			// marshalled filter is returned so the caller can list the same tasks.
			if(wh != null && wh.length > 0){
				// Each warehouse adds an equality leaf under one OR node, so a task in any listed
				// warehouse counts.
				ConditionJointNode orNode = new ConditionJointNode("OR");
				tree.addChildLast(tree.getRoot(), orNode);
				for(int j=0; j<wh.length; j++){
					clsf = new ConditionLeafNode("WAREH_ID", RecordFieldFormat.NUMBER, "=");
					clsf.setNumber(wh[j]);
					tree.addChildLast(orNode, clsf);
				}
			}
			tree.shear();
			
			HashMap<String, Object> bound = new HashMap<String, Object>();
			bound.put("filter", tree);
			// UNIT_ID is the only bound parameter; the SUSPENDED and warehouse conditions come
			// from the tree passed as "filter".
			ProvideHelper.composeSql(statement, "SELECT COUNT(*) AS CNT FROM WAREH_DELIV_TASK", "UNIT_ID = :UNIT_ID", "", "", "", bound, null);
			statement.setBigDecimal("UNIT_ID", recvUnitId);					
			ResultSet rs = statement.executeQuery();					
			if (rs.next()) {
                count.value = rs.getInt("CNT");	
            } else{
            	count.value = 0;
            }
			statement.close();
			// The marshalled bytes are turned into text with the platform default charset.
			filter.value = new String(tree.marshal());
			return true;

		} catch (Exception e) {
			// Failures return false without filling the message.
			return false;
		}
	}	
	
	public boolean generate(
			String taskDocType, BigDecimal taskDocUnitId, String taskNoteNums, HashMap<String, Object> params,
			VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		
		// Splits a semicolon-separated list of task document numbers and pairs each with the same
		// type and unit id, then delegates to the array form; "A;B" yields two tasks of one type,
		// merged or not according to the MERGE parameter.
		String[] noteNums = taskNoteNums.split(String.valueOf(';'));
		// Even an empty string splits into one element, so at least one task is always passed on.
		String[] taskDocTypes = new String[noteNums.length];
		for(int i =0;i<taskDocTypes.length;i++){
			taskDocTypes[i] = taskDocType;
		}
		BigDecimal[] taskDocUnitIds = new BigDecimal[noteNums.length];
		for(int i =0;i<taskDocUnitIds.length;i++){
			taskDocUnitIds[i] = taskDocUnitId;
		}
		return generate(taskDocTypes, taskDocUnitIds, noteNums, params, result, message);
	}
}
