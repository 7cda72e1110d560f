/*
 * Records employee attendance in TIME_BOOK. register clocks an employee in or out against the
 * nearest shift of their work timetable. getStructure, get, list and flush give generic read and
 * save access to the same rows. Every method takes its JDBC connection from TxUnit, so its
 * statements run in the caller's transaction; register and flush mark that transaction for
 * rollback on any failure. The session context supplies OWNER_ID as the unit for all rows, and
 * flush also reads the operator's details from it. Results and messages travel back through
 * VariantHolder arguments, with a boolean for success.
 */
package com.jalratro.crosslink.humanresource.timebook.waiter;

import com.jalratro.crosslink.humanresource.timebook.homeintf.RollLogHome;
import com.jalratro.crosslink.humanresource.timebook.homeintf.TimeBookHome;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TimeBookWaiter implements TimeBookHome {
	/**
	 * Messages used by register for its own errors, loaded from the Res bundle in this class's
	 * package.
	 */
	private static final java.util.ResourceBundle messages = java.util.ResourceBundle
			.getBundle(TimeBookWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Shared projection for getStructure, get and list, which each append their own WHERE clause.
	 * It adds employee number and name and operator number and name to the TIME_BOOK columns; the
	 * outer joins keep a row even when no personnel record matches.
	 */
	private static final String baseSelectSql =
	/*@mc-ignore*/
	"SELECT A.UNIT_ID, A.EMPL_ID, C.PRSNL_NUM AS EMPL_NUM, B.FULL_NAME AS EMPL_NAME, A.WORK_DATE, A.SHF_ID, A.ARV_TIME, A.DPT_TIME, A.ARV_STATUS, A.DPT_STATUS, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, D.FULL_NAME AS OPR_NAME, A.UPD_TIME, A.REMARKS FROM (((TIME_BOOK A LEFT OUTER JOIN SYS_PRSNL B ON (A.EMPL_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.EMPL_ID = C.PRSNL_ID AND C.OWNER_ID=A.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID)";

	/**
	 * Picks the shift that the current time is closest to, then decides whether this is an arrival
	 * ("from") or a departure ("to"). It then inserts or updates that shift's TIME_BOOK row for
	 * today and logs the event through RollLogHome.
	 */
	@Override
	public boolean register(BigDecimal emplId, VariantHolder<String> msgHolder)
			throws RemoteException {
		try {
			// Check whether this function is enabled
			AttributeJudger.checkEnabled("HUMAN-RESOURCE.TIMEBOOK");
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			Date now = WaiterFactory.getWaiter(
					SysInformationHome.class).now();
			SimpleDateFormat sdf = new SimpleDateFormat(com.jalratro.workbench.clientutil.Pattern.DATE);
			// The format/parse round trip drops the time of day, so workDate compares equal to the
			// WORK_DATE column.
			Date workDate = sdf.parse(sdf.format(now));
			// From here on sdf uses the time pattern; every later sdf.parse(sdf.format(...))
			// strips the date so only times of day are compared.
			sdf = new SimpleDateFormat(com.jalratro.workbench.clientutil.Pattern.TIME);
			Date nowTime = sdf.parse(sdf.format(now));
			RecordSet rs = new RecordSet();
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			// None of the cases ends in a break, so starting at 1 runs every step in order down to
			// the close in case 4.
			switch (1) {
				case 1:
					// Retrieve the shifts of the employee's work timetable from WTT_SHF
					stmt.prepare(/*@mc-ignore*/
							"SELECT A.SHF_ID, B.WTT_ID, A.FROM_TIME, A.TO_TIME, A.INV_DAYS FROM (WTT_SHF A INNER JOIN EMPLOYEE B ON (A.WTT_ID = B.WTT_ID AND A.UNIT_ID = B.OWNER_ID))"
							+ "WHERE B.EMPL_ID = :EMPL_ID AND B.OWNER_ID = :OWNER_ID ORDER BY A.FROM_TIME, A.TO_TIME");
					stmt.setBigDecimal("EMPL_ID", emplId);
					stmt.setBigDecimal("OWNER_ID", ownerId);
					RecordSetHelper.loadFromResultSet(stmt
							.executeQuery(), rs);
					// An employee with no timetable shifts cannot be registered; the exception
					// becomes the returned message and rolls back the transaction.
					if (rs.recordCount() == 0) {
						throw new Exception(
								messages.getString("MSG_EMPLOYEE_WORK_TIMETABLE_NOT_FOUND"));
					}
				// Finds today's latest row whose departure is still "U"; arrivals are inserted
				// that way, so this is the open clock-in, if any.
				case 2:
					// Check last registration from TIME_BOOK
					stmt.prepare(/*@mc-ignore*/
							"SELECT SHF_ID, ARV_TIME FROM TIME_BOOK WHERE UNIT_ID = :UNIT_ID AND EMPL_ID = :EMPL_ID AND WORK_DATE = :WORK_DATE AND DPT_STATUS = :DPT_STATUS ORDER BY ARV_TIME DESC");
					stmt.setBigDecimal("UNIT_ID", ownerId);
					stmt.setBigDecimal("EMPL_ID", emplId);
					stmt.setDate("WORK_DATE", new java.sql.Date(workDate.getTime()));
					stmt.setString("DPT_STATUS", "U");
					ResultSet lastRs = stmt.executeQuery();
					Date lastArvTime = null;
					String lastShfId = null;
					String shfId = null;
					Date shfFromTime = null;
					Date shfToTime = null;
					if (lastRs.next()) {
						lastShfId = lastRs.getString("SHF_ID");
						lastArvTime = sdf.parse(sdf.format(lastRs.getTime("ARV_TIME")));
					}
					lastRs.close();
					// Retrieve closest work-time setting
					long[] beginGap = new long[rs.recordCount()];
					long[] endGap = new long[rs.recordCount()];
					long closestGap = Long.MAX_VALUE;
					int arrayIndex = -1;
					String closest = "#";
					for (int i = 0; i < rs.recordCount(); i++) {
						Record rec = rs.getRecord(i);
						Date shiftBeginTime = sdf.parse(sdf.format(
								rec.getField("FROM_TIME").getTime()));
						Date shiftEndTime = sdf.parse(sdf.format(
								rec.getField("TO_TIME").getTime()));
						beginGap[i] = nowTime.getTime() - shiftBeginTime.getTime();
						endGap[i] = nowTime.getTime() - shiftEndTime.getTime();
						// Example: shifts 08:00-12:00 and 13:00-17:00, now 12:10. The begin gaps
						// are +250 and -50 minutes and the end gaps are +10 and -290 minutes.
						// closestGap is 10 minutes, the end of the first shift.
						closestGap = Math.min(closestGap, Math.min(Math.abs(beginGap[i]), Math.abs(endGap[i])));
					}
					int firstIndex = -1;
					int lastIndex = -1;
					int count = 0;
					long newGap = Long.MAX_VALUE;
					// Second pass over the gaps that equal closestGap. Start matches count
					// candidates and keep the first. End matches set lastIndex under the rules
					// below.
					for (int i = 0; i < rs.recordCount(); i++) {
						if (closestGap == Math.abs(beginGap[i])) {
							if (firstIndex < 0) {
								firstIndex = i;
							}
							++count;
						}
						if (closestGap == Math.abs(endGap[i])) {
							// An end match on the shift of the open arrival wins outright. It
							// clears any start match so the result is a departure for that shift.
							if (rs.getRecord(i).getField("SHF_ID").getString().equals(lastShfId)) {
								lastIndex = i;
								firstIndex = -1;
								count = 0;
								break;
							} else if (lastShfId != null
									&& lastArvTime != null
									&& lastShfId.equals("#")) {
								// The open arrival was stored under the ambiguous "#" shift. Among
								// end-matching shifts, choose the one whose FROM_TIME lies nearest
								// that arrival time.
								Date tmp = sdf.parse(sdf.format(rs.getRecord(i).getField(
										"FROM_TIME").getTime()));
								long interval = Math.abs(tmp.getTime() - lastArvTime.getTime());
								if (interval < newGap) {
									newGap = interval;
									lastIndex = i;
								}
							} else {
								// Otherwise the first end-matching shift is kept.
								if (lastIndex < 0) {
									lastIndex = i;
								}
							}
						}
					}
					String matchOn;
					// When a start and an end tie, an open arrival makes this a departure; without
					// one it is an arrival.
					if (firstIndex >= 0 && lastIndex >= 0) {
						if (lastShfId != null && lastArvTime != null) {
							arrayIndex = lastIndex;
							matchOn = "to";
						} else {
							arrayIndex = firstIndex;
							matchOn = "from";
						}
					} else if (firstIndex >= 0) {
						arrayIndex = firstIndex;
						matchOn = "from";
					} else if (lastIndex >= 0) {
						arrayIndex = lastIndex;
						matchOn = "to";
					} else {
						// Fallback when neither loop chose an index: treat the call as an arrival
						// on the first shift.
						arrayIndex = 0;
						matchOn = "from";
					}
					shfId = rs.getRecord(arrayIndex).getField("SHF_ID").getString();
					BigDecimal invalidDays = rs.getRecord(arrayIndex).getField("INV_DAYS").
							getNumber();
					shfFromTime = sdf.parse(sdf.format(rs.getRecord(arrayIndex).getField("FROM_TIME").
							getTime()));
					shfToTime = sdf.parse(sdf.format(rs.getRecord(arrayIndex).getField("TO_TIME").
							getTime()));
					if (matchOn.equals("from")) {
						// Several shifts start equally close to now, so the arrival is stored
						// under "#". The departure step later resolves it through the branch
						// above.
						if (count > 1) {
							// Has two or more closest alternatives
							shfId = "#";
						}
					} else if (matchOn.equals("to")) {
						// Before recording the departure, move the open arrival row to the chosen
						// shift. Its status is recomputed against that shift's start: "L" if it
						// came after FROM_TIME, else "N". This update uses today's date, before
						// the INV_DAYS shift below.
						if (lastShfId != null && lastArvTime != null) {
							// Update last incomplete registration
							String newArvStatus;
							if (lastArvTime.after(
									sdf.parse(sdf.format(rs.getRecord(arrayIndex).getField("FROM_TIME").
											getTime())))) {
								newArvStatus = "L";
							} else {
								newArvStatus = "N";
							}
							stmt.prepare(/*@mc-ignore*/
									"UPDATE TIME_BOOK SET SHF_ID = :NEW_SHF_ID, ARV_STATUS = :ARV_STATUS WHERE UNIT_ID = :UNIT_ID AND EMPL_ID = :EMPL_ID AND WORK_DATE = :WORK_DATE AND SHF_ID = :SHF_ID");
							stmt.setString("NEW_SHF_ID", shfId);
							stmt.setString("ARV_STATUS", newArvStatus);
							stmt.setBigDecimal("UNIT_ID", ownerId);
							stmt.setBigDecimal("EMPL_ID", emplId);
							stmt.setDate("WORK_DATE", new java.sql.Date(workDate.getTime()));
							stmt.setString("SHF_ID", lastShfId);
							stmt.executeUpdate();
						}
					}
					// For departures, INV_DAYS moves the work date back. For example, INV_DAYS 1
					// with a departure on the 2nd targets the row dated the 1st. A zero value
					// leaves the date unchanged.
					if (matchOn.equals("to") && invalidDays.compareTo(BigDecimal.ZERO) != 0) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(workDate);
						calendar.add(Calendar.DAY_OF_MONTH, -invalidDays.intValue());
						workDate = calendar.getTime();
					}

					/*@mc-ignore*/
					stmt.prepare("SELECT COUNT(*) AS ROW_COUNT FROM TIME_BOOK WHERE UNIT_ID = :UNIT_ID AND EMPL_ID = :EMPL_ID AND WORK_DATE = :WORK_DATE AND SHF_ID = :SHF_ID");
					// rs is reused from here; everything still needed from the shift rows has
					// already been copied into shfId, shfFromTime, shfToTime and invalidDays.
					stmt.setBigDecimal("UNIT_ID", ownerId);
					stmt.setBigDecimal("EMPL_ID", emplId);
					stmt.setDate("WORK_DATE", new java.sql.Date(workDate.getTime()));
					stmt.setString("SHF_ID", shfId);
					RecordSetHelper.loadFromResultSet(stmt
							.executeQuery(), rs);
					// An existing row for this unit, employee, date and shift is updated;
					// otherwise a new row is inserted.
					if (rs.getRecord(0).getField("ROW_COUNT").getInt() > 0) {
						// UPDATE
						stmt.prepare(/*@mc-ignore*/
								"SELECT ARV_TIME, DPT_TIME, ARV_STATUS, DPT_STATUS FROM TIME_BOOK WHERE UNIT_ID = :UNIT_ID AND EMPL_ID = :EMPL_ID AND WORK_DATE = :WORK_DATE AND SHF_ID = :SHF_ID");
						stmt.setBigDecimal("UNIT_ID", ownerId);
						stmt.setBigDecimal("EMPL_ID", emplId);
						stmt.setDate("WORK_DATE", new java.sql.Date(workDate.getTime()));
						stmt.setString("SHF_ID", shfId);
						RecordSetHelper.loadFromResultSet(stmt
								.executeQuery(), rs);
						if (matchOn.equals("from")) {
							// The stored arrival is replaced only when it is missing, still "U",
							// or later than now, so the earliest arrival is kept. The status is
							// "L" when now is past the shift start.
							if (rs.getRecord(0).getField("ARV_TIME").isNull() ||
									rs.getRecord(0).getField("ARV_STATUS").getString().equals("U") ||
									nowTime.before(rs.getRecord(0).getField("ARV_TIME").getTime())) {
								stmt.
										prepare(/*@mc-ignore*/
												"UPDATE TIME_BOOK SET ARV_TIME = :ARV_TIME, ARV_STATUS = :ARV_STATUS WHERE UNIT_ID = :UNIT_ID AND EMPL_ID = :EMPL_ID AND WORK_DATE = :WORK_DATE AND SHF_ID = :SHF_ID");
								stmt.setTime("ARV_TIME", new Time(nowTime.getTime()));
								stmt.setString("ARV_STATUS",
											   nowTime.after(shfFromTime) ? "L" : "N");
								stmt.setBigDecimal("UNIT_ID", ownerId);
								stmt.setBigDecimal("EMPL_ID", emplId);
								stmt.setDate("WORK_DATE", new java.sql.Date(workDate.getTime()));
								stmt.setString("SHF_ID", shfId);
								stmt.executeUpdate();
							}
						} else if (matchOn.equals("to")) {
							// The stored departure is replaced only when it is missing, still "U",
							// or earlier than now, so the latest departure is kept. The status is
							// "E" when now is before the shift end.
							if (rs.getRecord(0).getField("DPT_TIME").isNull() ||
									rs.getRecord(0).getField("DPT_STATUS").getString().equals("U") ||
									nowTime.after(rs.getRecord(0).getField("DPT_TIME").getTime())) {
								stmt.
										prepare(/*@mc-ignore*/
												"UPDATE TIME_BOOK SET DPT_TIME = :DPT_TIME, DPT_STATUS = :DPT_STATUS WHERE UNIT_ID = :UNIT_ID AND EMPL_ID = :EMPL_ID AND WORK_DATE = :WORK_DATE AND SHF_ID = :SHF_ID");
								stmt.setTime("DPT_TIME", new Time(nowTime.getTime()));
								stmt.setString("DPT_STATUS",
											   nowTime.before(shfToTime) ? "E" : "N");
								stmt.setBigDecimal("UNIT_ID", ownerId);
								stmt.setBigDecimal("EMPL_ID", emplId);
								stmt.setDate("WORK_DATE", new java.sql.Date(workDate.getTime()));
								stmt.setString("SHF_ID", shfId);
								stmt.executeUpdate();
							}
						}
					} else {
						// INSERT
						if (matchOn.equals("from")) {
							// A new arrival row leaves DPT_STATUS "U"; that is what the
							// open-arrival query at the start of case 2 finds on the next call.
							stmt.prepare(/*@mc-ignore*/
									"INSERT INTO TIME_BOOK (UNIT_ID, EMPL_ID, WORK_DATE, SHF_ID, ARV_TIME, ARV_STATUS, DPT_STATUS) VALUES(:UNIT_ID, :EMPL_ID, :WORK_DATE, :SHF_ID, :ARV_TIME, :ARV_STATUS, :DPT_STATUS)");
							stmt.setBigDecimal("UNIT_ID", ownerId);
							stmt.setBigDecimal("EMPL_ID", emplId);
							stmt.setDate("WORK_DATE", new java.sql.Date(workDate.getTime()));
							stmt.setString("SHF_ID", shfId);
							stmt.setTime("ARV_TIME", new Time(nowTime.getTime()));
							stmt.setString("ARV_STATUS",
										   nowTime.after(shfFromTime) ? "L" : "N");
							stmt.setString("DPT_STATUS", "U");
							stmt.executeUpdate();
						} else if (matchOn.equals("to")) {
							// A departure without any arrival row gets ARV_STATUS "U".
							stmt.prepare(/*@mc-ignore*/
									"INSERT INTO TIME_BOOK (UNIT_ID, EMPL_ID, WORK_DATE, SHF_ID, DPT_TIME, ARV_STATUS, DPT_STATUS) VALUES (:UNIT_ID, :EMPL_ID, :WORK_DATE, :SHF_ID, :DPT_TIME, :ARV_STATUS, :DPT_STATUS)");
							stmt.setBigDecimal("UNIT_ID", ownerId);
							stmt.setBigDecimal("EMPL_ID", emplId);
							stmt.setDate("WORK_DATE", new java.sql.Date(workDate.getTime()));
							stmt.setString("SHF_ID", shfId);
							stmt.setTime("DPT_TIME", new Time(nowTime.getTime()));
							stmt.setString("ARV_STATUS", "U");
							stmt.setString("DPT_STATUS",
										   nowTime.before(shfToTime) ? "E" : "N");
							stmt.executeUpdate();
						}
					}
				case 4:
					// Close
					stmt.close();
				case 5:
					break;
				default:
					break;
			}

			// The roll-log entry shares this transaction; if it fails, its message is rethrown so
			// the catch rolls back the TIME_BOOK changes too.
			if (!WaiterFactory.getWaiter(
					RollLogHome.class).register(emplId, now, msgHolder)) {
				throw new Exception(msgHolder.value);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msgHolder);
			// Any failure in the steps above undoes every statement issued by this call.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Fills rsHolder with the column layout of baseSelectSql and no rows, creating a
	 * TransientRecordSet when none is supplied.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> rsHolder, VariantHolder<String> msgHolder)
			throws RemoteException {
		try {
			if (rsHolder.value == null) {
				rsHolder.value = new TransientRecordSet();
			}

			RecordSet rs = (RecordSet) rsHolder.value;
			Connection db = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(db);
			/*@mc-ignore*/
			stmt.
					prepare(baseSelectSql +
							" WHERE 1 = 2");
			// WHERE 1 = 2 never matches, so only the result metadata is loaded.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msgHolder);
			return false;
		}
	}

	/**
	 * key must be an Object[] of UNIT_ID, EMPL_ID, WORK_DATE and SHF_ID in that order. Unlike the
	 * other methods, failures are thrown as RemoteException rather than returned as false.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> rsHolder, VariantHolder<String> msgHolder)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal emplId = (BigDecimal) ((Object[]) key)[1];
			java.util.Date workDate = (java.util.Date) ((Object[]) key)[2];
			String shfId = (String) ((Object[]) key)[3];

			// A null rsHolder turns the call into an existence check: rows are only probed, never
			// loaded.
			if (rsHolder != null && rsHolder.value == null) {
				rsHolder.value = new TransientRecordSet();
			}

			RecordSet rs = rsHolder != null ? (RecordSet) rsHolder.value : null;
			Connection db = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(db);
			/*@mc-ignore*/
			stmt.
					prepare(baseSelectSql
							+
							" WHERE A.UNIT_ID = :UNIT_ID AND A.EMPL_ID = :EMPL_ID AND A.WORK_DATE = :WORK_DATE AND A.SHF_ID = :SHF_ID");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("EMPL_ID", emplId);
			stmt.setDate("WORK_DATE", new java.sql.Date(workDate.getTime()));
			stmt.setString("SHF_ID", shfId);
			ResultSet rset = stmt.executeQuery();

			boolean done;

			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rset, rs);
				// done is true when at least one row matched the full key.
				done = rs.recordCount() > 0;
			} else {
				done = rset.next();
				rset.close();
			}

			stmt.close();

			// A miss is reported through the data model's MSG_UNKNOWN_OBJECT sentence, with the
			// key values joined by colons.
			if (!done) {
				msgHolder.value = java.text.MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("TIME_BOOK"),
						emplId + ":" + ":" + workDate + ":" + shfId);
			}

			return done;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Loads rows matching the caller's condition into rsHolder.value, which must already hold a
	 * RecordSet. Results are always limited to the session's unit.
	 */
	@Override
	public boolean list(Object condition, VariantHolder<Object> rsHolder,
						VariantHolder<String> msgHolder) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("HUMAN-RESOURCE.TIMEBOOK");
			RecordSet rs = (RecordSet) rsHolder.value;

			// aliases map the field names a condition may use to the qualified columns of
			// baseSelectSql, so composeSql can translate the condition into SQL.
			java.util.HashMap aliases = new java.util.HashMap();
			aliases.put("UNIT_ID", "A.UNIT_ID");
			aliases.put("EMPL_ID", "A.EMPL_ID");
			aliases.put("EMPL_NUM", "C.PRSNL_NUM");
			aliases.put("EMPL_NAME", "B.FULL_NAME");
			aliases.put("WORK_DATE", "A.WORK_DATE");
			aliases.put("SHF_ID", "A.SHF_ID");
			aliases.put("ARV_TIME", "A.ARV_TIME");
			aliases.put("DPT_TIME", "A.DPT_TIME");
			aliases.put("ARV_STATUS", "A.ARV_STATUS");
			aliases.put("DPT_STATUS", "A.DPT_STATUS");
			aliases.put("OPR_ID", "A.OPR_ID");
			aliases.put("OPR_NUM", "E.PRSNL_NUM");
			aliases.put("OPR_NAME", "D.FULL_NAME");
			aliases.put("UPD_TIME", "A.UPD_TIME");
			aliases.put("REMARKS", "A.REMARKS");

			SysUserPaHome home =
					WaiterFactory.getWaiter(SysUserPaHome.class);
			// The caller needs the TIME_BOOK_VIEW right; on refusal, validate's message is
			// rethrown and returned.
			if (!home.validate(null, "TIME_BOOK_VIEW",
							   Global.UNKNOWN_ID,
							   msgHolder)) {
				throw new Exception(msgHolder.value);
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			/*@mc-ignore*/
			ProvideHelper.composeSql(stmt,
									 baseSelectSql,
									 "A.UNIT_ID = :UNIT_ID",
									 "", "", "A.EMPL_ID", condition, aliases);
			// Binds the fixed UNIT_ID filter passed to composeSql to the session owner.
			stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID")
					);
			RecordSetHelper.loadFromResultSet(stmt
					.executeQuery(), rs);
			stmt.close();

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, msgHolder);
			return false;
		}
	}

	/**
	 * Saves a DeltaRecordSet of added, modified and deleted TIME_BOOK rows. It checks rights
	 * first, stamps the operator fields, writes through ResolveHelper, returns a copy of the delta
	 * and audits the deletions.
	 */
	@Override
	public boolean flush(Object data, VariantHolder<Object> resultHolder,
						 VariantHolder<String> msgHolder) throws RemoteException {
		try {

			DeltaRecordSet drs = (DeltaRecordSet) data;
			Date now = WaiterFactory.getWaiter(
					SysInformationHome.class).now();
			boolean hasInsert = false;
			boolean hasUpdate = false;
			boolean hasDelete = false;

			SysUserPaHome home =
					WaiterFactory.getWaiter(SysUserPaHome.class);
			// Record states: 1 = added, 2 = modified, 3 = deleted
			for (int i = 0; i < drs.recordCount(); i++) {
				// Each right (add, modify, delete) is checked once, at the first record that needs
				// it; the has flags stop repeated validate calls.
				if (drs.getState(i) == 1 && !hasInsert) {
					if (!home.validate(null, "TIME_BOOK_ADD",
									   Global.UNKNOWN_ID,
									   msgHolder)) {
						throw new Exception(msgHolder.value);
					}
					hasInsert = true;
				}
				if (drs.getState(i) == 2 && !hasUpdate) {
					if (!home.validate(null, "TIME_BOOK_MODIFY",
									   Global.UNKNOWN_ID,
									   msgHolder)) {
						throw new Exception(msgHolder.value);
					}
					hasUpdate = true;
				}
				if (drs.getState(i) == 3 && !hasDelete) {
					if (!home.validate(null, "TIME_BOOK_DELETE",
									   Global.UNKNOWN_ID,
									   msgHolder)) {
						throw new Exception(msgHolder.value);
					}
					hasDelete = true;
				}
				// Added and modified rows get the session user's id, number and name and the
				// server time, overwriting any client-supplied values.
				if (drs.getState(i) == 1 ||
						drs.getState(i) == 2) {
					drs.getNewRecord(i).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							 "USER_ID"));
					drs.getNewRecord(i).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic(
							 "USER_NUMBER"));
					drs.getNewRecord(i).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic(
							 "USER_NAME"));
					drs.getNewRecord(i).getField("UPD_TIME").setTimestamp(now);
				}
			}
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "TIME_BOOK";
			// UNIT_ID is taken from the session owner and passed as a foreign-key value to the
			// save.
			HashMap fkv = new HashMap();
			fkv.put("UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
					 "OWNER_ID"));
			rh.foreignKeyValues = fkv;
			rh.option = 4;
			rh.save( (DeltaRecordSet) data);

			// The caller receives a new DeltaRecordSet copied from drs after the save.
			DeltaRecordSet result = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(drs, result);
			resultHolder.value = result;

			SysAuditHome auditHome = WaiterFactory.getWaiter(
					SysAuditHome.class);
			// Deletions are audited with the owner code, employee number, work date and shift,
			// after the save has succeeded.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 3) {
					auditHome.audit(null ,"TIME_BOOK_DELETE",
									new Object[] {
									WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
									drs.getNewRecord(i).getField("EMPL_NUM").getString(),
									drs.getNewRecord(i).getField("WORK_DATE").getDate(),
									drs.getNewRecord(i).getField("SHF_ID").getString()
					});
				}
			}

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, msgHolder);
			// A failure at any stage rolls back the save as well as anything else in the
			// transaction.
			TxUnit.setRollback();
			return false;
		}
	}

}
