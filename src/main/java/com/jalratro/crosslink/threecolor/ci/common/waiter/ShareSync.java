/*
 * Helpers shared by sync waiters that move records between a central database and per-data-id
 * databases. They build named INSERT and UPDATE statements from a table's live column list and
 * fill their parameters from records. They map unit, shop, product and product-class ids between
 * the two sides, and they resolve document types, product categories and limits from system
 * parameters and the resource bundle. A caller sets the current data id for its thread with
 * setDefaultDs before any mapping call: getMapUnit keys its lookups on that id, and
 * parseMapProduct connects to the data source it names. Unit maps and type maps are cached in
 * static fields on first use and shared by all threads; nothing in this class reloads them.
 */
package com.jalratro.crosslink.threecolor.ci.common.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class ShareSync {
	// Constants
	public static final String DATA_ID = "DataId";
	/**
	 * Prefix of the per-thread data source name; setDefaultDs appends the data id, so id "abc"
	 * gives "InterLink.DB.Localabc".
	 */
	public static final String DATABASE = "InterLink.DB.Local";
	/**
	 * The unit-map loaders connect to this data source only when a file with this name plus ".ds"
	 * exists in the launch directory.
	 */
	public static final String INTERFACE_DATABASE = "Interface.DB.Local";

	/**
	 * System parameter read by enableDataIdMap.
	 */
	public static final String INTF_CI_DATA_ID_MAP_ENABLED = "INTF_CI_DATA_ID_MAP_ENABLED";
	public static final String LOG_TYPE = "LOG_TYPE";
	public static final String LOG_TYPE_VALUE = "\u4e09\u5f69\u8865\u5355;\u4e3d\u96ea\u8865\u5355;\u4f0a\u5e03\u90fd\u8865\u5355";

	/**
	 * Cache of INTF_UNIT_MAP, loaded by the first getSeparator call.
	 */
	public static RecordSet sepUnitMapRs = null;
	/**
	 * Cache of the UNIT table, loaded by whichever of getMapUnit or getDomainMapUnit runs first.
	 */
	public static RecordSet unitMapRs = null;

	/**
	 * Caches built by getIntfPscTypeMap and getIntfRtcTypeMap.
	 */
	public static HashMap<String, String> intfPscDocTypeMap = null;
	public static HashMap<String, String> intfRtcDocTypeMap = null;

	/**
	 * Each of these names is both a resource bundle key and a system parameter key, and the two
	 * values are merged into one map.
	 */
	public static final String INTF_CI_PSC_TYPE_MAP = "INTF_CI_PSC_TYPE_MAP";
	public static final String INTF_CI_RTC_TYPE_MAP = "INTF_CI_RTC_TYPE_MAP";

	public static final String INTF_IC_ORD_TYPE_MAP = "INTF_IC_ORD_TYPE_MAP";
	public static final String INTF_IC_CRN_TYPE_MAP = "INTF_IC_CRN_TYPE_MAP";

	/**
	 * Code type passed to SysCodeHome.getCodeDescription in getProdCatId.
	 */
	public static final String INTF_PRODUCT_CATEGORY = "INTF_PRODUCT_CATEGORY";

	/**
	 * System parameter read by getMaxProdClsId, which falls back to 200000.
	 */
	public static final String INTF_MAX_PROD_CLS_ID = "INTF_MAX_PROD_CLS_ID";

	/**
	 * Per-thread values that setDefaultDs always sets together, so the data source name and the
	 * data id stay in step.
	 */
	protected static ThreadLocal<String> defaultDs = new ThreadLocal<String>();
	protected static ThreadLocal<String> defaultDataId = new ThreadLocal<String>();
	// 資源綁定檔
	public static ResourceBundle res = ResourceBundle
			.getBundle(ShareSync.class.getPackage().getName() + ".Res");

	/**
	 * Prepares an INSERT with one named parameter per table column, leaving out any column listed
	 * in omitFieldName; null means none is left out.
	 */
	public static void buildInsertSql(NamedStatement st, String tableName,
			String[] omitFieldName) throws Throwable {
		// The condition 1 = 2 returns no rows but still gives the column metadata, so the
		// statement follows the table's current columns.
		st.prepare("SELECT * FROM " + tableName+" WHERE 1 = 2");
		RecordSet ds = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

		String fieldName = "";
		ArrayList<String> omitList = new ArrayList<String>();
		if (omitFieldName != null) {
			for (String name : omitFieldName) {
				omitList.add(name);
			}
		}
		String sql1 = "";
		String sql2 = "";
		for (int i = 0; i < ds.getFormat().fieldCount(); i++) {
			fieldName = ds.getFormat().getFields().get(i)
					.getName();
			// For columns A, B, C with B omitted, the result is INSERT INTO T (A, C) VALUES (:A,
			// :C).
			if (omitList.indexOf(fieldName) < 0) {
				if (sql1.length() > 0) {
					sql1 += ", ";
					sql2 += ", ";
				}
				sql1 += fieldName;
				sql2 += ":" + fieldName;
			}
		}
		// Re-preparing st replaces the probe query; the caller then sets the parameters, for
		// example through setParameters.
		st.prepare("INSERT INTO " + tableName + " (" + sql1 + ") VALUES ("
				+ sql2 + ")");
	}

	/**
	 * Prepares an UPDATE whose WHERE clause matches the key columns and whose SET list holds every
	 * other column not omitted. keyFieldNames is iterated without a null check, so it must be
	 * given.
	 */
	public static void buildUpdateSql(NamedStatement st, String tableName,
			String[] keyFieldNames, String[] omitFieldName) throws Throwable {
		st.prepare("SELECT * FROM " + tableName+" WHERE 1 = 2");
		RecordSet ds = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

		String fieldName = "";
		ArrayList<String> keyFieldList = new ArrayList<String>();
		for (String keyName : keyFieldNames) {
			keyFieldList.add(keyName);
		}
		ArrayList<String> omitList = new ArrayList<String>();
		if (omitFieldName != null) {
			for (String name : omitFieldName) {
				omitList.add(name);
			}
		}

		String sql = "";
		for (int i = 0; i < ds.getFormat().fieldCount(); i++) {
			fieldName = ds.getFormat().getFields().get(i)
					.getName();
			// For columns ID, NAME, QTY with key ID, the result is UPDATE T SET NAME = :NAME, QTY
			// = :QTY WHERE ID = :ID.
			if (keyFieldList.indexOf(fieldName) < 0
					&& omitList.indexOf(fieldName) < 0) {
				if (sql.length() > 0) {
					sql += ", ";
				}
				sql += fieldName + " = :" + fieldName;
			}
		}
		String where = "";
		// Key conditions are joined with AND in the order of keyFieldNames.
		for (int i = 0; i < keyFieldNames.length; i++) {
			String keyFieldName = keyFieldNames[i];
			if (i > 0) {
				where += " AND ";
			}
			where += keyFieldName + " = :" + keyFieldName;
		}
		st.prepare("UPDATE " + tableName + " SET " + sql + " WHERE " + where);
	}

	/**
	 * Fills st's named parameters in three passes, each able to overwrite the one before: values
	 * of the original destination record when overByOriginal is set, then the given key values,
	 * then the fields of srcRc. fieldMap maps a destination column name to the srcRc field name it
	 * is read from.
	 */
	public static void setParameters(NamedStatement st, Record srcRc,
			String[] keyNames, Object[] keyValues, Boolean overByOriginal,
			Record destOriRc, RecordFormat destOriFormat,
			HashMap<String, String> fieldMap) throws Throwable {
		String[] parameters = st.getParameterNames();
		ArrayList<String> parmList = new ArrayList<String>();
		for (String name : parameters) {
			// overByOriginal is unboxed here, so it must not be null. When it is true, every
			// parameter first takes its value from destOriRc, or from a blank Record of
			// destOriFormat when none is given, so parameters that srcRc does not cover still get
			// a value.
			if (overByOriginal) {
				if (destOriRc == null) {
					destOriRc = new Record(destOriFormat);
				}
				ResolveHelper.setParameter(st, name, destOriRc.getField(name));
			}
			parmList.add(name);
		}
		// keyNames and keyValues are paired by position; names that are not parameters of st are
		// skipped.
		if (keyValues != null) {
			for (int i = 0; i < keyNames.length; i++) {
				String name = keyNames[i];
				int index = parmList.indexOf(name);
				if (index >= 0) {
					ResolveHelper.setParameter(st, name, keyValues[i]);
				}
			}
		}
		if (srcRc != null) {
			// When destOriFormat is null the column list comes from destOriRc, so one of the two
			// must be given whenever srcRc is.
			if (destOriFormat == null) {
				destOriFormat = destOriRc.getFormat();
			}
			for (int i = 0; i < destOriFormat.fieldCount(); i++) {
				String name = destOriFormat.getFields()
						.get(i).getName();
				String fieldName = name;
				if (fieldMap != null) {
					// With fieldMap {QTY=AMOUNT}, :QTY is set from srcRc's AMOUNT field. A column
					// mapped to null is skipped and keeps its value from the earlier passes.
					if (fieldMap.containsKey(name)) {
						fieldName = fieldMap.get(name);
					}
				}
				if (fieldName != null) {
					RecordField field = srcRc.getField(fieldName);
					// Columns with no matching field in srcRc also keep their earlier value.
					if (field != null) {
						int index = parmList.indexOf(name);
						if (index >= 0) {
							ResolveHelper.setParameter(st, name, field);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns "@" unless unitId is listed in INTF_UNIT_MAP; sepIndex 0 selects the SEP column and
	 * any other value selects SEP2.
	 */
	public static String getSeparator(BigDecimal unitId, int sepIndex)
			throws Throwable {
		String sep = "@";
		// Loaded once from the default connection and kept for the life of the process.
		if (sepUnitMapRs == null) {
			RecordSet mapRs = new RecordSet();
			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// Load the unit separator map once
			st.prepare("SELECT * FROM INTF_UNIT_MAP");
			RecordSetHelper.loadFromResultSet(st.executeQuery(), mapRs);
			st.close();
			sepUnitMapRs = mapRs;
		}
		int index = sepUnitMapRs.locate(0, "UNIT_ID", unitId, 0);
		if (index >= 0) {
			sep = sepUnitMapRs.getRecord(index)
					.getField(sepIndex == 0 ? "SEP" : "SEP2").getString();
		}
		return sep;

	}

	/**
	 * Appends a line with a millisecond timestamp, "#", and the stack trace of e to the file.
	 * Write failures are printed and swallowed, so logging never throws back into the caller.
	 */
	public static void regErrorLog(Throwable e, String logFileName) {
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		e.printStackTrace(pw);
		File file = new File(logFileName);
		Calendar calendar = Calendar.getInstance();
		try {
			BufferedWriter Out = new BufferedWriter(new FileWriter(file, true));
			Out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS")
					.format(calendar.getTime()) + "#");
			Out.write(writer.toString());
			Out.newLine();
			Out.close();
			Out = null;
			file = null;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Forward direction, from the N_ columns to the O_ columns.
	 */
	public static BigDecimal getMapUnit(Object unitIds) throws Throwable {
		return getMapUnit(unitIds, false);
	}

	/*
	 * Maps a unit id (BigDecimal) or a unit/shop id pair (BigDecimal[])
	 * between the two systems for the current data id.
	 */
	@SuppressWarnings("resource")
	public static BigDecimal getMapUnit(Object unitIds, boolean reversed)
			throws Throwable {
		BigDecimal mapId = null;

		// Reads the map from the interface database when its .ds file exists, otherwise from the
		// default connection; the result is cached for all later calls of both mapping methods.
		if (unitMapRs == null) {
			RecordSet mapRs = new RecordSet();
			NamedStatement st = null;

			String fileName = LaunchDirectory
					.getFileName(ShareSync.INTERFACE_DATABASE + ".ds");
			if (new File(fileName).exists()) {
				st = new NamedStatement(TxUnit
						.getConnection(ShareSync.INTERFACE_DATABASE));
			} else {
				st = new NamedStatement(TxUnit.getConnection());
			}

			// Load the unit map once
			st.prepare("SELECT N_UNIT_ID, N_UNIT_NUM, N_SHOP_ID, N_SHOP_NUM, DATA_ID, "
					+ "O_UNIT_ID, O_UNIT_NUM, O_SHOP_ID, O_SHOP_NUM, STATUS "
					+ "FROM UNIT");
			RecordSetHelper.loadFromResultSet(st.executeQuery(), mapRs);
			st.close();
			unitMapRs = mapRs;
		}

		int index = -1;
		// A single BigDecimal maps a unit. Any other argument is cast to BigDecimal[], with
		// element 0 as the unit id and element 1 as the shop id.
		if (unitIds instanceof BigDecimal) {
			// Forward searches the N_ columns and returns the O_ value; reversed searches the O_
			// columns and returns the N_ value. For a row with DATA_ID d, N_UNIT_ID 5 and
			// O_UNIT_ID 9, forward maps 5 to 9 and reversed maps 9 to 5, but only while the
			// thread's data id is d.
			if (reversed) {
				index = unitMapRs.locate(0, new String[] { "DATA_ID",
						"O_UNIT_ID" },
						new Object[] { defaultDataId.get(), unitIds }, 0);
			} else {
				index = unitMapRs.locate(0, new String[] { "DATA_ID",
						"N_UNIT_ID" },
						new Object[] { defaultDataId.get(), unitIds }, 0);
			}
			// A unit with no row for the current data id raises an error, with the message key
			// chosen by direction.
			if (index < 0) {
				String msg = "";
				if (reversed) {
					msg = MessageFormat.format(
							res.getString("MSG_MAP_UNIT_CROSSLINK_NOT_EXISTS"),
							defaultDataId.get(), unitIds);
				} else {
					msg = MessageFormat.format(
							res.getString("MSG_MAP_UNIT_INTERLINK_NOT_EXISTS"),
							defaultDataId.get(), unitIds);
				}
				throw new Exception(msg);
			}

			mapId = unitMapRs.getRecord(index).getField(
					reversed ? "N_UNIT_ID" : "O_UNIT_ID").getNumber();
		} else {
			if (reversed) {
				index = unitMapRs.locate(0, new String[] { "DATA_ID",
						"O_UNIT_ID", "O_SHOP_ID" },
						new Object[] { defaultDataId.get(),
								((BigDecimal[]) unitIds)[0],
								((BigDecimal[]) unitIds)[1] }, 0);
			} else {
				index = unitMapRs.locate(0, new String[] { "DATA_ID",
						"N_UNIT_ID", "N_SHOP_ID" },
						new Object[] { defaultDataId.get(),
								((BigDecimal[]) unitIds)[0],
								((BigDecimal[]) unitIds)[1] }, 0);
			}
			if (index < 0) {
				String msg = "";
				if (reversed) {
					msg = MessageFormat
							.format(res
									.getString("MSG_MAP_WAREH_CROSSLINK_NOT_EXISTS"),
									defaultDataId.get(),
									((BigDecimal[]) unitIds)[0],
									((BigDecimal[]) unitIds)[1]);
				} else {
					msg = MessageFormat
							.format(res
									.getString("MSG_MAP_WAREH_INTERLINK_NOT_EXISTS"),
									defaultDataId.get(),
									((BigDecimal[]) unitIds)[0],
									((BigDecimal[]) unitIds)[1]);
				}
				throw new Exception(msg);
			}
			// For a unit/shop pair the result is the shop id on the other side.
			mapId = unitMapRs.getRecord(index).getField(
					reversed ? "N_SHOP_ID" : "O_SHOP_ID").getNumber();
		}

		return mapId;
	}

	/*
	 * Like getMapUnit, but always returns the mapped unit id, also for a
	 * unit/shop id pair.
	 */
	@SuppressWarnings("resource")
	public static BigDecimal getDomainMapUnit(Object unitIds, boolean reversed)
			throws Throwable {
		BigDecimal mapId = null;

		if (unitMapRs == null) {
			RecordSet mapRs = new RecordSet();
			NamedStatement st = null;

			String fileName = LaunchDirectory
					.getFileName(ShareSync.INTERFACE_DATABASE + ".ds");
			if (new File(fileName).exists()) {
				st = new NamedStatement(TxUnit
						.getConnection(ShareSync.INTERFACE_DATABASE));
			} else {
				st = new NamedStatement(TxUnit.getConnection());
			}

			// Load the unit map once
			st.prepare("SELECT N_UNIT_ID, N_UNIT_NUM, N_SHOP_ID, N_SHOP_NUM, DATA_ID, "
					+ "O_UNIT_ID, O_UNIT_NUM, O_SHOP_ID, O_SHOP_NUM, STATUS "
					+ "FROM UNIT");
			RecordSetHelper.loadFromResultSet(st.executeQuery(), mapRs);
			st.close();
			unitMapRs = mapRs;
		}

		int index = -1;
		if (unitIds instanceof BigDecimal) {
			if (reversed) {
				index = unitMapRs.locate(0, new String[] { "DATA_ID",
						"O_UNIT_ID" },
						new Object[] { defaultDataId.get(), unitIds }, 0);
			} else {
				index = unitMapRs.locate(0, new String[] { "DATA_ID",
						"N_UNIT_ID" },
						new Object[] { defaultDataId.get(), unitIds }, 0);
			}
			if (index < 0) {
				String msg = "";
				if (reversed) {
					msg = MessageFormat.format(
							res.getString("MSG_MAP_UNIT_CROSSLINK_NOT_EXISTS"),
							defaultDataId.get(), unitIds);
				} else {
					msg = MessageFormat.format(
							res.getString("MSG_MAP_UNIT_INTERLINK_NOT_EXISTS"),
							defaultDataId.get(), unitIds);
				}
				throw new Exception(msg);
			}

			mapId = unitMapRs.getRecord(index).getField(
					reversed ? "N_UNIT_ID" : "O_UNIT_ID").getNumber();
		} else {
			if (reversed) {
				index = unitMapRs.locate(0, new String[] { "DATA_ID",
						"O_UNIT_ID", "O_SHOP_ID" },
						new Object[] { defaultDataId.get(),
								((BigDecimal[]) unitIds)[0],
								((BigDecimal[]) unitIds)[1] }, 0);
			} else {
				index = unitMapRs.locate(0, new String[] { "DATA_ID",
						"N_UNIT_ID", "N_SHOP_ID" },
						new Object[] { defaultDataId.get(),
								((BigDecimal[]) unitIds)[0],
								((BigDecimal[]) unitIds)[1] }, 0);
			}
			if (index < 0) {
				String msg = "";
				if (reversed) {
					msg = MessageFormat
							.format(res
									.getString("MSG_MAP_WAREH_CROSSLINK_NOT_EXISTS"),
									defaultDataId.get(),
									((BigDecimal[]) unitIds)[0],
									((BigDecimal[]) unitIds)[1]);
				} else {
					msg = MessageFormat
							.format(res
									.getString("MSG_MAP_WAREH_INTERLINK_NOT_EXISTS"),
									defaultDataId.get(),
									((BigDecimal[]) unitIds)[0],
									((BigDecimal[]) unitIds)[1]);
				}
				throw new Exception(msg);
			}
			// This is the only difference from getMapUnit: the shop id only narrows the match, and
			// the mapped unit id is returned.
			mapId = unitMapRs.getRecord(index).getField(
					reversed ? "N_UNIT_ID" : "O_UNIT_ID").getNumber();
		}

		return mapId;
	}

	public static String getDefaultDs() {
		return defaultDs.get();
	}

	/**
	 * A null or empty name clears both thread values; otherwise the data id is kept and the data
	 * source name is derived from it.
	 */
	public static void setDefaultDs(String name) {
		if (name == null || name.length() <= 0) {
			defaultDs.set(null);
			defaultDataId.set(null);
		} else {
			defaultDs.set(ShareSync.DATABASE + name);
			defaultDataId.set(name);
		}
	}

	public static String getDataId() {
		return defaultDataId.get();
	}

	/**
	 * Forward direction: ids in rs are central-database ids, and they are replaced with ids from
	 * the data id's database.
	 */
	public static void parseMapProduct(RecordSet rs) throws Throwable {
		parseMapProduct(rs, false);
	}

	/*
	 * Replaces the PROD_ID values in rs with the ids of the products having
	 * the same code in the other database.
	 */
	public static void parseMapProduct(RecordSet rs, boolean reversed)
			throws Throwable {
		if (rs == null || rs.recordCount() <= 0) {
			return;
		}
		// crosslinkSt uses the default connection and st uses the current thread's data source, so
		// setDefaultDs must have been called.
		NamedStatement crosslinkSt = new NamedStatement(TxUnit.getConnection());
		NamedStatement st = new NamedStatement(
				TxUnit.getConnection(getDefaultDs()));

		StringBuffer prodIdSql = new StringBuffer();
		BigDecimal tempProdId = null;

		// Every PROD_ID in rs goes into one IN list.
		for (int i = 0; i < rs.recordCount(); i++) {
			tempProdId = rs.getRecord(i).getField("PROD_ID").getNumber();
			if (prodIdSql.length() > 0) {
				prodIdSql.append(", ");
			}
			prodIdSql.append(tempProdId.intValue() + "");
		}
		RecordSet prodCodeRs = new RecordSet();

		// PROD_NUM is aliased to PROD_CODE so the code columns from both databases share one name
		// for the lookups below.
		if (reversed) {
			st.prepare("SELECT PROD_ID, PROD_NUM AS PROD_CODE FROM PRODUCT WHERE PROD_ID IN ("
					+ prodIdSql.toString() + ")");
			RecordSetHelper.loadFromResultSet(st.executeQuery(), prodCodeRs);
		} else {
			crosslinkSt
					.prepare("SELECT PROD_ID, PROD_CODE FROM PRODUCT WHERE PROD_ID IN ("
							+ prodIdSql.toString() + ")");
			RecordSetHelper.loadFromResultSet(crosslinkSt.executeQuery(),
					prodCodeRs);
		}

		StringBuffer prodCodeSql = new StringBuffer();
		Map<BigDecimal, String> prodMap = new HashMap<BigDecimal, String>();
		String tempProdCode = "";

		for (int i = 0; i < prodCodeRs.recordCount(); i++) {
			tempProdCode = prodCodeRs.getRecord(i).getField("PROD_CODE")
					.getString();
			if (prodCodeSql.length() > 0) {
				prodCodeSql.append(", ");
			}
			// Each code is quoted, with any single quote doubled, to build the IN list for the
			// other database.
			prodCodeSql.append("'"
					+ (tempProdCode == null ? null : tempProdCode.replace("'", "''"))
					+ "'");
			// prodMap maps each source id to its code so every record in rs can find its code
			// later.
			prodMap.put(
					prodCodeRs.getRecord(i).getField("PROD_ID").getNumber(),
					tempProdCode);
		}
		RecordSet prodRs = new RecordSet();
		// If no codes were found, prodRs stays empty and the loop below throws for the first
		// record.
		if (prodCodeSql != null && prodCodeSql.toString().trim().length() > 0) {
			if (reversed) {
				crosslinkSt
						.prepare("SELECT PROD_ID, PROD_CODE FROM PRODUCT WHERE PROD_CODE IN ("
								+ prodCodeSql.toString() + ")");
				RecordSetHelper.loadFromResultSet(crosslinkSt.executeQuery(),
						prodRs);
			} else {
				st.prepare("SELECT PROD_ID, PROD_NUM AS PROD_CODE FROM PRODUCT WHERE PROD_NUM IN ("
						+ prodCodeSql.toString() + ")");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), prodRs);
			}
		}
		int index = -1;
		for (int i = 0; i < rs.recordCount(); i++) {
			tempProdId = rs.getRecord(i).getField("PROD_ID").getNumber();
			tempProdCode = prodMap.get(tempProdId);
			// A code with no product on the other side stops the whole call with
			// MSG_UNKNOWN_OBJECT. For example, PROD_ID 12 with code "A1" whose match on the other
			// side has id 340 becomes 340.
			if ((index = prodRs.locate(0, "PROD_CODE", tempProdCode, 0)) < 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
								.getCaption("PRODUCT"), tempProdCode));
			}
			rs.getRecord(i).getField("PROD_ID").setNumber(
					prodRs.getRecord(index).getField("PROD_ID").getNumber());
		}
		// The ids are changed in rs itself, and post applies the edits to the record set.
		rs.post();
		crosslinkSt.close();
		st.close();
	}

	/**
	 * Replaces the PROD_CLS_ID values in rs with the ids of the product
	 * classes having the same code in the default data source.
	 * 
	 * @param rs
	 * @throws Throwable
	 */
	public static void parseMapProdCls(RecordSet rs) throws Throwable {
		// Forward only: PROD_CLS_CODE from the default connection is matched against PROD_CLS_NUM
		// in the current thread's data source, following the same steps as parseMapProduct.
		if (rs == null || rs.recordCount() <= 0) {
			return;
		}
		NamedStatement crosslinkSt = new NamedStatement(TxUnit.getConnection());
		NamedStatement st = new NamedStatement(
				TxUnit.getConnection(getDefaultDs()));

		StringBuffer prodIdSql = new StringBuffer();
		BigDecimal tempProdId = null;

		for (int i = 0; i < rs.recordCount(); i++) {
			tempProdId = rs.getRecord(i).getField("PROD_CLS_ID").getNumber();
			if (prodIdSql.length() > 0) {
				prodIdSql.append(", ");
			}
			prodIdSql.append(tempProdId.intValue() + "");
		}
		RecordSet prodClsCodeRs = new RecordSet();
		crosslinkSt
				.prepare("SELECT PROD_CLS_ID, PROD_CLS_CODE FROM PROD_CLS WHERE PROD_CLS_ID IN ("
						+ prodIdSql.toString() + ")");
		RecordSetHelper
				.loadFromResultSet(crosslinkSt.executeQuery(), prodClsCodeRs);

		StringBuffer prodClsCodeSql = new StringBuffer();
		Map<BigDecimal, String> prodMap = new HashMap<BigDecimal, String>();
		String tempProdClsCode = "";

		for (int i = 0; i < prodClsCodeRs.recordCount(); i++) {
			tempProdClsCode = prodClsCodeRs.getRecord(i)
					.getField("PROD_CLS_CODE").getString();
			if (prodClsCodeSql.length() > 0) {
				prodClsCodeSql.append(", ");
			}
			prodClsCodeSql.append("'"
					+ (tempProdClsCode == null ? null : tempProdClsCode.replace("'", "''"))
					+ "'");
			prodMap.put(prodClsCodeRs.getRecord(i).getField("PROD_CLS_ID")
					.getNumber(), tempProdClsCode);
		}
		RecordSet prodClsRs = new RecordSet();
		if (prodClsCodeSql != null && prodClsCodeSql.toString().trim().length() > 0) {
				st.prepare("SELECT PROD_CLS_ID, PROD_CLS_NUM AS PROD_CLS_CODE FROM PROD_CLS WHERE PROD_CLS_NUM IN ("
						+ prodClsCodeSql.toString() + ")");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), prodClsRs);
		}
		int index = -1;
		for (int i = 0; i < rs.recordCount(); i++) {
			tempProdId = rs.getRecord(i).getField("PROD_CLS_ID").getNumber();
			tempProdClsCode = prodMap.get(tempProdId);
			if ((index = prodClsRs.locate(0, "PROD_CLS_CODE", tempProdClsCode,
					0)) < 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
								.getCaption("PROD_CLS"), tempProdClsCode));
			}
			rs.getRecord(i).getField("PROD_CLS_ID").setNumber(
					prodClsRs.getRecord(index).getField("PROD_CLS_ID")
							.getNumber());
		}
		rs.post();
		crosslinkSt.close();
		st.close();
	}

	/**
	 * True when the system parameter INTF_CI_DATA_ID_MAP_ENABLED is "T".
	 */
	public static boolean enableDataIdMap() throws Exception {
		SysParameterHome sysParameter = WaiterFactory
				.getWaiter(SysParameterHome.class);
		String intfCIDataIdMapEnabled = sysParameter
				.getValue(INTF_CI_DATA_ID_MAP_ENABLED);
		// Any value other than exactly "T", such as "t" or " T", gives false.
		if (intfCIDataIdMapEnabled == null
				|| intfCIDataIdMapEnabled.length() <= 0
				|| !"T".equals(intfCIDataIdMapEnabled)) {
			return false;
		}
		return true;

	}

	/**
	 * Returns a new BigDecimal with the constant 1 on each call.
	 */
	public static BigDecimal getIntfUser() {
		return new BigDecimal(1);
	}

	/**
	 * Sales Document Map For Interlink
	 */
	public static HashMap<String, String> getIntfPscTypeMap() throws Exception {
		// Built on the first call and reused afterwards; later changes to the parameters are not
		// seen until intfPscDocTypeMap is set back to null.
		if (intfPscDocTypeMap == null) {
			HashMap<String, String> typeMap = new HashMap<String, String>();
			SysParameterHome sysParameter = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String intfCiPscTypeMap = sysParameter
					.getValue(INTF_CI_PSC_TYPE_MAP);
			String intfIcOrdTypeMap = sysParameter
					.getValue(INTF_IC_ORD_TYPE_MAP);

			// Entries "from=to" separated by ";"; later sources override earlier ones
			String[] pscTypeMaps = { res.getString(INTF_CI_PSC_TYPE_MAP),
					res.getString(INTF_IC_ORD_TYPE_MAP), intfCiPscTypeMap,
					intfIcOrdTypeMap };
			String[] types = null;
			String[] pair = null;
			// For "A=B;C=D;bad;=E;X=Y=Z" only A=B and C=D are kept: "bad" and "X=Y=Z" do not split
			// into exactly two parts, and "=E" has an empty key. Keys and values are trimmed.
			for (String pscTypeMap : pscTypeMaps) {
				if (pscTypeMap != null && pscTypeMap.trim().length() > 0) {
					types = pscTypeMap.split(";");
					for (String type : types) {
						if (type == null || type.trim().length() == 0) {
							continue;
						}
						pair = type.split("=");
						if (pair.length != 2) {
							continue;
						}
						if (pair[0] == null || pair[0].trim().length() <= 0) {
							continue;
						}
						if (pair[1] == null || pair[1].trim().length() <= 0) {
							continue;
						}
						typeMap.put(pair[0].trim(), pair[1].trim());
					}
				}
			}
			intfPscDocTypeMap = typeMap;
		}
		return intfPscDocTypeMap;
	}

	/**
	 * Return Document Map For Interlink
	 */
	public static HashMap<String, String> getIntfRtcTypeMap() throws Exception {
		// Same cache and parsing rules as getIntfPscTypeMap, built from the return-document
		// sources.
		if (intfRtcDocTypeMap == null) {
			HashMap<String, String> typeMap = new HashMap<String, String>();
			SysParameterHome sysParameter = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String intfCiRtcTypeMap = sysParameter
					.getValue(INTF_CI_RTC_TYPE_MAP);
			String intfIcCrnTypeMap = sysParameter
					.getValue(INTF_IC_CRN_TYPE_MAP);

			// Entries "from=to" separated by ";"; later sources override earlier ones
			String[] pscTypeMaps = { res.getString(INTF_CI_RTC_TYPE_MAP),
					res.getString(INTF_IC_CRN_TYPE_MAP), intfCiRtcTypeMap,
					intfIcCrnTypeMap };
			String[] types = null;
			String[] pair = null;
			for (String pscTypeMap : pscTypeMaps) {
				if (pscTypeMap != null && pscTypeMap.trim().length() > 0) {
					types = pscTypeMap.split(";");
					for (String type : types) {
						if (type == null || type.trim().length() == 0) {
							continue;
						}
						pair = type.split("=");
						if (pair.length != 2) {
							continue;
						}
						if (pair[0] == null || pair[0].trim().length() <= 0) {
							continue;
						}
						if (pair[1] == null || pair[1].trim().length() <= 0) {
							continue;
						}
						typeMap.put(pair[0].trim(), pair[1].trim());
					}
				}
			}
			intfRtcDocTypeMap = typeMap;
		}
		return intfRtcDocTypeMap;
	}

	/**
	 * The lookup uses docType as given, while the map keys are trimmed, so it must match a key
	 * exactly. A null, blank or unmapped type throws MSG_PSC_DOC_TYPE_MAP_NOT_EXISTS.
	 */
	public static String getPscDocType(String docType) throws Throwable {
		String value = null;
		if (docType != null && docType.trim().length() > 0) {
			Map<String, String> map = getIntfPscTypeMap();
			if (map != null && map.size() > 0) {
				value = map.get(docType);
			}
		}
		if (value == null || value.trim().length() == 0) {
			throw new Exception(MessageFormat.format(res
					.getString("MSG_PSC_DOC_TYPE_MAP_NOT_EXISTS"), docType));
		}
		return value;
	}

	/**
	 * Same rules as getPscDocType, using the return map and MSG_RTC_DOC_TYPE_MAP_NOT_EXISTS.
	 */
	public static String getRtcDocType(String docType) throws Throwable {
		String value = null;
		if (docType != null && docType.trim().length() > 0) {
			Map<String, String> map = getIntfRtcTypeMap();
			if (map != null && map.size() > 0) {
				value = map.get(docType);
			}
		}
		if (value == null || value.trim().length() == 0) {
			throw new Exception(MessageFormat.format(res
					.getString("MSG_RTC_DOC_TYPE_MAP_NOT_EXISTS"), docType));
		}
		return value;
	}

	/**
	 * Looks up the description of prodCatId under the INTF_PRODUCT_CATEGORY code type and returns
	 * it trimmed. A blank id or a missing or empty description throws.
	 */
	public static String getProdCatId(String prodCatId) throws Throwable {
		String value = null;
		if (prodCatId != null && prodCatId.trim().length() > 0) {
			SysCodeHome sysCodeHome = WaiterFactory
					.getWaiter(SysCodeHome.class);
			value = sysCodeHome.getCodeDescription(INTF_PRODUCT_CATEGORY,
					prodCatId);
		}
		if (value == null || value.length() == 0) {
			throw new Exception(MessageFormat.format(res
					.getString("MSG_PROD_CAT_ID_NOT_EXISTS"), prodCatId));
		}
		return value.trim();
	}

	/**
	 * A missing or empty parameter falls back to 200000; a non-numeric value makes the BigDecimal
	 * constructor throw NumberFormatException.
	 */
	public static BigDecimal getMaxProdClsId() throws Throwable {
		String value = null;
		SysParameterHome sysParameterHome = WaiterFactory
				.getWaiter(SysParameterHome.class);
		value = sysParameterHome.getValue(INTF_MAX_PROD_CLS_ID);
		if (value == null || value.length() == 0) {
			value = "200000";
		}
		return new BigDecimal(value);
	}
}
