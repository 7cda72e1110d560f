/*
 * Serves account book data for company units: it looks up one company's profile with its delivery
 * and receipt cost modes, lists companies and the units under a hierarchy owner, and steps to the
 * next or previous fiscal period. It also maps a date to a fiscal period and checks whether a
 * fiscal date may be posted for a unit. Every method opens its own NamedStatement on the TxUnit
 * connection, so all of them run inside the caller's transaction. Only get turns failures into
 * RemoteException; the other methods return false and write the formatted error into the message
 * holder.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * AccountBook Waiter Implementation
 */
public class AccountBookWaiter implements AccountBookHome {

	/**
	 * Loads the "Res" bundle from this class's package; it holds the texts for the period and
	 * fiscal date errors raised below.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(AccountBookWaiter.class.getPackage().getName() +
					".Res");

	/**
	 * Starts from COMPANY and left-joins the fiscal unit, the AB_PF profile and the operator, so a
	 * company with no profile still yields a row whose AB_ fields are null. Callers append their
	 * own WHERE clause.
	 */
	private static final String accountBookQuery = 
		"SELECT B.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.FSCL_UNIT_ID, C.UNIT_CODE AS FSCL_UNIT_CODE, C.UNIT_NAME AS FSCL_UNIT_NAME, D.AB_TYPE, D.INIT_FSCL_YEAR, D.INIT_FSCL_PERD, D.CUR_FSCL_YEAR, D.CUR_FSCL_PERD, D.COST_MODE, D.MULTI_COST_GRP, D.AB_STATUS, D.OPR_ID, F.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, D.OP_TIME, D.REMARKS FROM ((((COMPANY A INNER JOIN SYS_UNIT B ON (A.COMPANY_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.FSCL_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN AB_PF D ON (A.COMPANY_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL E ON (D.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (D.UNIT_ID = F.OWNER_ID AND D.OPR_ID = F.PRSNL_ID)";

	/**
	 * Fills result.value with three record sets: profile, delivery modes, receipt modes. A
	 * BigDecimal key is matched as COMPANY_ID and any other key as a unit code. It returns false
	 * with a message when nothing matches.
	 */
	public boolean get(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// A caller-supplied array is reused as given. A null holder only checks that the
			// company exists.
			if (result != null && result.value == null) {
				result.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}

			RecordSet accountBookData = null;
			if (result != null) {
				accountBookData = ((RecordSet[]) result.value)[0];
			}
			RecordSet deliveryModeData = null;
			if (result != null) {
				deliveryModeData = ((RecordSet[]) result.value)[1];
			}
			RecordSet receiptModeData = null;
			if (result != null) {
				receiptModeData = ((RecordSet[]) result.value)[2];
			}

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			statement.prepare(accountBookQuery
					+ " WHERE "
					+ (key instanceof BigDecimal ? "A.COMPANY_ID = :UNIT_ID"
							: "B.UNIT_CODE = :UNIT_CODE"));
			if (key instanceof BigDecimal) {
				statement.setBigDecimal("UNIT_ID", (BigDecimal) key);
			} else {
				statement.setString("UNIT_CODE", (String) key);
			}

			boolean exists = true;
			BigDecimal unitId = null;
			// Without a target record set the query only tests for a first row and reads UNIT_ID;
			// a null message holder would fail here on a miss.
			if (accountBookData != null) {
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						accountBookData);
				exists = accountBookData.recordCount() > 0;
				if (exists) {
					unitId = accountBookData.getRecord(0).getField("UNIT_ID")
							.getNumber();
				}
			} else {
				ResultSet resultSet = statement.executeQuery();
				exists = resultSet.next();
				if (exists) {
					unitId = resultSet.getBigDecimal("UNIT_ID");
				}
				resultSet.close();
			}
			if (!exists) {
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("AB_PF"), key);

				return false;
			}

			// Both mode queries key on the UNIT_ID read from the profile row, so a unit code key
			// still works for them.
			if (deliveryModeData != null) {
				statement
						.prepare("SELECT DELIV_MODE FROM COST_DMODE WHERE UNIT_ID = :UNIT_ID");
				statement.setBigDecimal("UNIT_ID", unitId);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						deliveryModeData);
			}
			if (receiptModeData != null) {
				statement
						.prepare("SELECT RCV_MODE FROM COST_RMODE WHERE UNIT_ID = :UNIT_ID");
				statement.setBigDecimal("UNIT_ID", unitId);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						receiptModeData);
			}

			statement.close();

			return true;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * The vocabulary maps exposed column names to the qualified columns of accountBookQuery, so
	 * composeSql can turn the key into conditions on the right tables. result.value must already
	 * hold a RecordSet.
	 */
	public boolean list(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			RecordSet resultSet = (RecordSet) result.value;

			Map<String, String> vacabulary = new HashMap<String, String>();
			vacabulary.put("UNIT_ID", "B.UNIT_ID");
			vacabulary.put("UNIT_CODE", "B.UNIT_CODE");
			vacabulary.put("UNIT_NAME", "B.UNIT_NAME");
			vacabulary.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
			vacabulary.put("FSCL_UNIT_CODE", "C.UNIT_CODE");
			vacabulary.put("FSCL_UNIT_NAME", "C.UNIT_NAME");
			vacabulary.put("OPR_NAME", "E.FULL_NAME");

			Connection conn = TxUnit.getConnection();

			NamedStatement statement = new NamedStatement(conn);
			// B.UNIT_CODE sits in the position where listSubordinate passes its ordering columns.
			ProvideHelper.composeSql(statement, accountBookQuery, "", "", "",
					"B.UNIT_CODE", key, vacabulary);

			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					resultSet);

			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Lists the session owner and its descendants in the given unit hierarchy. Only units not in
	 * status "D" whose profile status is "N" are returned, and the rows are ordered by hierarchy
	 * path and unit number.
	 */
	public boolean listSubordinate(String unitHierId, Object key,
			VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			Map<String, String> vacabulary = new HashMap<String, String>();
			RecordSet resultSet = (RecordSet) result.value;

			// Get OWNER_ID
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// Get HIERARCHY of OWNER_ID
			statement
					.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", ownerId);
			ResultSet rs = statement.executeQuery();
			String hierarchy;
			// The descendant pattern is the owner's own path plus its id. For example, HIERARCHY
			// "|1|" and owner 5 give "|1|5|%".
			if (rs.next()) {
				hierarchy = rs.getString("HIERARCHY")
						+ ownerId
						+ "|%";
			} else {
				// "*" has no LIKE wildcard, so when the owner is not in the hierarchy only the
				// owner's own row can match, through UNIT_ID.
				hierarchy = "*";
			}

			ProvideHelper
					.composeSql(
							statement,
							"SELECT A.UNIT_ID, A.OWNER_ID, F.UNIT_CODE AS OWNER_CODE, F.UNIT_NAME AS OWNER_NAME, A.HIERARCHY, B.UNIT_NAME, B.UNIT_CODE, $IIF$(C.UNIT_NUM IS NULL, B.UNIT_CODE, C.UNIT_NUM) AS UNIT_NUM, H.AB_TYPE, H.INIT_FSCL_YEAR, H.INIT_FSCL_PERD, H.CUR_FSCL_YEAR, H.CUR_FSCL_PERD, H.COST_MODE, H.MULTI_COST_GRP, H.AB_STATUS FROM ((((SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.OWNER_ID = C.OWNER_ID AND A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.OWNER_ID = F.UNIT_ID)) LEFT OUTER JOIN AB_PF H ON (A.UNIT_ID = H.UNIT_ID))",
							"A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY) AND B.UNIT_STATUS <> :UNIT_STATUS AND H.AB_STATUS = :AB_STATUS",
							"", "", "A.HIERARCHY, C.UNIT_NUM", key, vacabulary);
			// Parameters are bound after composeSql because it prepares the statement, which would
			// discard earlier bindings.
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setString("UNIT_STATUS", "D");
			statement.setString("HIERARCHY", hierarchy);
			statement.setString("AB_STATUS", "N");

			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					resultSet);

			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Finds the earliest global fiscal period after the unit's current one. Rows are grouped per
	 * later year with that year's smallest period, and ascending year order makes the first row
	 * the answer. For example, year 7 period 12 with twelve periods per year gives no row for year
	 * 7, so the result is year 8 period 1.
	 */
	public boolean getNextPeriod(BigDecimal unitId,
			VariantHolder<BigDecimal> fsclYear,
			VariantHolder<BigDecimal> fsclPerd, VariantHolder<String> message)
			throws RemoteException {
		try {
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement.prepare(
				"SELECT FSCL_YEAR AS NEXT_FSCL_YEAR, " +
				"MIN(FSCL_PERD) AS NEXT_FSCL_PERD FROM FSCL_PERD A " +
				"INNER JOIN AB_PF B " +
				"ON ((A.FSCL_YEAR = B.CUR_FSCL_YEAR AND A.FSCL_PERD > B.CUR_FSCL_PERD) " +
				"OR (A.FSCL_YEAR > B.CUR_FSCL_YEAR)) " +
				"WHERE A.UNIT_ID = :GLOBAL_ID AND B.UNIT_ID = :UNIT_ID " +
				"GROUP BY FSCL_YEAR ORDER BY FSCL_YEAR"
			);
			statement.setBigDecimal(
					"GLOBAL_ID", Global.GLOBAL_ID);
			statement.setBigDecimal(
					"UNIT_ID", unitId);
			
			ResultSet resultSet = statement.executeQuery();
			// With no later period in the global calendar, the bundle message becomes the returned
			// error.
			if (!resultSet.next()) {
				throw new Exception(
						resourceBundle.getString("MSG_NEXT_PERIOD_NOT_FOUND")
				);
			}
			
			fsclYear.value = resultSet.getBigDecimal("NEXT_FSCL_YEAR");
			fsclPerd.value = resultSet.getBigDecimal("NEXT_FSCL_PERD");
			
			resultSet.close();
			statement.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Mirrors getNextPeriod backwards. It takes the largest period of the latest earlier year, but
	 * never goes below the unit's initial period. For example, current year 8 period 1 and initial
	 * year 7 period 4 give year 7's highest period. If the current period is the initial one, no
	 * row exists and an error is returned.
	 */
	public boolean getPreviousPeriod(BigDecimal unitId,
			VariantHolder<BigDecimal> fsclYear,
			VariantHolder<BigDecimal> fsclPerd, VariantHolder<String> message)
			throws RemoteException {
		try {
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement.prepare(
				"SELECT FSCL_YEAR AS PREV_FSCL_YEAR, " +
				"MAX(FSCL_PERD) AS PREV_FSCL_PERD FROM FSCL_PERD A " +
				"INNER JOIN AB_PF B " +
				"ON (((A.FSCL_YEAR = B.CUR_FSCL_YEAR AND A.FSCL_PERD < B.CUR_FSCL_PERD) " +
				"OR (A.FSCL_YEAR < B.CUR_FSCL_YEAR)) " +
				"AND ((A.FSCL_YEAR = B.INIT_FSCL_YEAR AND A.FSCL_PERD >= B.INIT_FSCL_PERD) " +
				"OR (A.FSCL_YEAR > B.INIT_FSCL_YEAR))) " +
				"WHERE A.UNIT_ID = :GLOBAL_ID AND B.UNIT_ID = :UNIT_ID " +
				"GROUP BY FSCL_YEAR ORDER BY FSCL_YEAR DESC"
			);
			statement.setBigDecimal(
					"GLOBAL_ID", Global.GLOBAL_ID);
			statement.setBigDecimal(
					"UNIT_ID", unitId);
			
			ResultSet resultSet = statement.executeQuery();
			if (!resultSet.next()) {
				throw new Exception(
					resourceBundle.getString("MSG_PREVIOUS_PERIOD_NOT_FOUND")
				);
			}
			
			fsclYear.value = resultSet.getBigDecimal("PREV_FSCL_YEAR");
			fsclPerd.value = resultSet.getBigDecimal("PREV_FSCL_PERD");

			resultSet.close();
			statement.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

    /**
     * Finds the global period whose date range holds the date. A unit row for the same year and
     * period, when present, replaces the global FROM_DATE and TO_DATE. Only the first matching row
     * is used. A miss returns false with a message that quotes the date, and no exception is
     * raised.
     */
    public boolean getPeriodByDate(
    		BigDecimal unitId,
    		Date date,
    		VariantHolder<BigDecimal> fsclYear,
    		VariantHolder<BigDecimal> fsclPerd,
    		VariantHolder<String>message){
        try {
            NamedStatement statement = new NamedStatement(
            		TxUnit.getConnection()
            );
            // unitId is written into the join text and not bound, unlike the other values.
            statement.prepare(
                    "SELECT A.FSCL_YEAR, A.FSCL_PERD, B.FSCL_YEAR AS UNIT_FSCL_YEAR, B.FSCL_PERD AS UNIT_FSCL_PERD FROM " +
                    "(FSCL_PERD A " +
                    "LEFT OUTER JOIN FSCL_PERD B " +
                    "ON (A.FSCL_YEAR = B.FSCL_YEAR AND A.FSCL_PERD = B.FSCL_PERD " +
                        "AND B.UNIT_ID = " + unitId + "))" +
                    " WHERE A.UNIT_ID = :UNIT_ID AND " +
                    "$IIF$(B.FROM_DATE IS NULL, A.FROM_DATE, B.FROM_DATE) <= :DATE_1 AND " +
                    "$IIF$(B.TO_DATE IS NULL, A.TO_DATE, B.TO_DATE) >= :DATE_2"
            );
            statement.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
            statement.setDate("DATE_1", new java.sql.Date(date.getTime()));
            statement.setDate("DATE_2", new java.sql.Date(date.getTime()));

            ResultSet resultSet = statement.executeQuery();

            boolean success = false;
            if (resultSet.next()) {
                BigDecimal unitFsclYear = resultSet.getBigDecimal("UNIT_FSCL_YEAR");
                BigDecimal unitFsclPerd = resultSet.getBigDecimal("UNIT_FSCL_PERD");
                // The unit columns are null when no unit row joined, so the global year and period
                // are used instead.
                if (unitFsclYear == null || unitFsclPerd == null) {
                    unitFsclYear = resultSet.getBigDecimal("FSCL_YEAR");
                    unitFsclPerd = resultSet.getBigDecimal("FSCL_PERD");
                }
                if (unitFsclYear == null || unitFsclPerd == null) {
                    success = false;
                } else {
                    success = true;
                    fsclYear.value = unitFsclYear;
                    fsclPerd.value = unitFsclPerd;
                }
            }

            resultSet.close();
            statement.close();

            if (!success) {
                message.value = MessageFormat.format(
                        resourceBundle.getString(
                                "MSG_FSCL_DATE_NOT_SETUP_FSCL_PERD"),
                        date);
            }
            return success;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

	/**
	 * Validates posting on fsclDate for unitId and returns false with a message on any rule
	 * failure. result.value ends true only when the unit has no usable profile and none is
	 * required. A null fsclDate skips every date check and leaves only the profile status checks.
	 */
	public boolean precheck(BigDecimal unitId, Date fsclDate,
			VariantHolder<Boolean> result, VariantHolder<String> message) {
		
		try {
			
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			
//			Check if the fiscal date is advanced
			if (fsclDate != null && !BoolStr.getBoolean(sysParameterHome.getValue(
					"ADVANCED_FISCAL_DATE_ALLOWED")
			)) {
				
				SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
				
				if (sysInformationHome.date().compareTo(fsclDate) < 0) {
					String dateFormat = "yyyy-MM-dd";
					throw new Exception(MessageFormat.format(
						resourceBundle.getString("MSG_INVALID_FSCL_DATE"),
						new SimpleDateFormat(dateFormat).format(fsclDate)
					));
				}
			}
			
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection()
			);
			
//			Check if before ARCHIVE_DATE
			if (fsclDate != null) {
				Date archiveDate = null;
				// A missing or non-yyyyMMdd ARCHIVE_DATE leaves archiveDate null, which silently
				// skips this check.
				try {
					archiveDate = new SimpleDateFormat("yyyyMMdd").parse(
							sysParameterHome.getValue(
									"ARCHIVE_DATE"
							)
					);
				} catch (Exception e) {
				}
				// The comparison uses ">=", so a date equal to the archive date is rejected too.
				if (
						archiveDate != null &&
							archiveDate.getTime() >= fsclDate.getTime()
				) {
					String dateFormat = "yyyy-MM-dd";
					throw new Exception(MessageFormat.format(
						resourceBundle.getString("MSG_INVALID_FSCL_DATE"),
						new SimpleDateFormat(dateFormat).format(fsclDate)
					));
				}

//				Check if on or before the latest archived fiscal date
				statement.prepare(
						"SELECT MAX(FSCL_DATE) AS ARCH_DATE FROM AB_ARCH"
				);
				ResultSet resultSet = statement.executeQuery();
				if (resultSet.next()) {
					Date archDate = resultSet.getDate("ARCH_DATE");
					if (
							archDate != null &&
								archDate.getTime() >= fsclDate.getTime()
					) {
						String dateFormat = "yyyy-MM-dd";
						throw new Exception(MessageFormat.format(
							resourceBundle.getString("MSG_INVALID_FSCL_DATE"),
							new SimpleDateFormat(dateFormat).format(fsclDate)
						));
					}
				}
				resultSet.close();
			}
			
			if (result != null) {
				result.value = false;
			}
			
			int statusIndex = 0;
			String status = null;
			// A row is found only when the company is its own fiscal unit and has a profile;
			// otherwise status stays null and statusIndex stays 0.
			statement.prepare(
					"SELECT B.AB_STATUS " +
							"FROM COMPANY A " +
							"INNER JOIN AB_PF B " +
							"ON (A.COMPANY_ID = B.UNIT_ID) " +
							"WHERE A.COMPANY_ID = :UNIT_ID " +
							"AND A.COMPANY_ID = A.FSCL_UNIT_ID"
					);
			statement.setBigDecimal("UNIT_ID", unitId);

			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				status = resultSet.getString("AB_STATUS");
				if (status.equals("C")) {
					statusIndex = 0;
				} else {
					statusIndex = 1;
				}
			}
			resultSet.close();

			statement.close();
			
//			No account book profile for the fiscal unit, or status "C"
			if (statusIndex == 0) {
				// When result is null, a missing profile is always an error, even if
				// ACCOUNT_BOOK_PROFILE_REQUIRED is false.
				boolean required = BoolStr.getBoolean(
					sysParameterHome.getValue(
						"ACCOUNT_BOOK_PROFILE_REQUIRED"
					)
				);
				if (result != null && !required) {
					result.value = true;
					return true;
				}
				throw new Exception(
					resourceBundle.getString("MSG_ACCOUNT_BOOK_PROFILE_REQUIRED")
				);
			}			
			
//			Reject account book status "C" or "O"
			if (status.equals("C") ||
					status.equals("O")) {
				throw new Exception(
					resourceBundle.getString("MSG_INVALID_ACCOUNT_BOOK_STATUS")
				);
			}
			
//			Check the date against the current fiscal period
			if (fsclDate != null) {
				// The current period's dates come from the unit's own FSCL_PERD row when one
				// exists, and from the global calendar (C) otherwise. With no global row for the
				// current period, the record set is empty and the date is rejected.
				statement.prepare(
						"SELECT " +
							"$IIF$(B.FROM_DATE IS NULL, C.FROM_DATE, B.FROM_DATE) AS FROM_DATE, " +
							"$IIF$(B.TO_DATE IS NULL, C.TO_DATE, B.TO_DATE) AS TO_DATE " +
						"FROM ((AB_PF A " +
						"LEFT OUTER JOIN FSCL_PERD B " +
							"ON (A.UNIT_ID = B.UNIT_ID " +
								"AND A.CUR_FSCL_YEAR = B.FSCL_YEAR " +
								"AND A.CUR_FSCL_PERD = B.FSCL_PERD)) " +
						"LEFT OUTER JOIN FSCL_PERD C " +
							"ON (A.CUR_FSCL_YEAR = C.FSCL_YEAR " +
							"AND A.CUR_FSCL_PERD = C.FSCL_PERD)) " +
						"WHERE (A.UNIT_ID = :UNIT_ID_1 " +
							"AND C.UNIT_ID = :UNIT_ID_2)"
				);
				statement.setBigDecimal("UNIT_ID_1", unitId);
				statement.setBigDecimal("UNIT_ID_2", Global.GLOBAL_ID);
				RecordSet periodData = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), periodData);
				// In status "N" the date must not fall before the current period starts. In status
				// "L" or "D" it must fall after the period ends, because a TO_DATE on or after the
				// date rejects it.
				if (periodData.recordCount() <=0 ||
						(
								status.equals("N") &&
								periodData.getRecord(0).getField("FROM_DATE").getDate().compareTo(fsclDate) > 0
						) ||
						(
								(
										status.equals("L") ||
										status.equals("D")
								) &&
								periodData.getRecord(0).getField("TO_DATE").getDate().compareTo(fsclDate) >= 0
						)) {
					String dateFormat = "yyyy-MM-dd";
					throw new Exception(MessageFormat.format(
						resourceBundle.getString("MSG_INVALID_FSCL_DATE"),
						new SimpleDateFormat(dateFormat).format(fsclDate)
					));
				}
			}
			
			statement.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

}
