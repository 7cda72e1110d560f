package com.jalratro.crosslink.waiter;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DataDictionary;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.exchange.waiter.SysDataExchangeWaiter;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class SysDataExchangePlugInWaiter
	extends com.jalratro.workbench.exchange.waiter.SysDataExchangePlugInWaiter
{
	/**
	 * Serves one exchange request for the data set named by dataName and fills result with a map
	 * from table name to RecordSet. The criteria record must carry UNIT_ID, FROM_KEY and TO_KEY. A
	 * key of "*" means that end of the range is open. For the paged sets (PRODUCT, UNIT_PRODUCT,
	 * RETAIL_PRICE_LIST), lastKey carries the paging position between calls: it is null on the
	 * first call, and it is set back to null once the last segment has been returned. If dataName
	 * matches no branch, result and nextKey are left null.
	 */
	public void download(String subsysId, String dataName, Object criteria,
		VariantHolder<Object> result, VariantHolder<String> nextKey, VariantHolder<Object> lastKey)
		throws Exception
	{
		// One statement serves every query in this method. Each prepare() replaces the previous
		// SQL, so all named parameters must be bound again after each prepare(). Binding only once
		// per branch would leave the later queries unbound.
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
		Record criteriaRec = (Record) criteria;

		BigDecimal unitId = criteriaRec.getField("UNIT_ID").getNumber();
		String fromKey = criteriaRec.getField("FROM_KEY").getString();
		String toKey = criteriaRec.getField("TO_KEY").getString();
		// fromFlag and toFlag are 0 when that end of the range is "*". Branches that build
		// separate >= and <= conditions use them to drop only the open end.
		int fromFlag = fromKey.equals("*") ? 0 : 1;
		int toFlag = toKey.equals("*") ? 0 : 1;
		// rangeFlag is 1 only when both keys are "*". Branches that use BETWEEN test only
		// rangeFlag. When just one key is "*", those branches still add the BETWEEN condition and
		// bind "*" as that bound.
		int rangeFlag = fromFlag == 0 && toFlag == 0 ? 1 : 0;
		
		SysRefNumberHome refNumberHome = (SysRefNumberHome) WaiterFactory
				.getWaiter(SysRefNumberHome.class);
		
		SysParameterHome parameterHome = (SysParameterHome) WaiterFactory
			.getWaiter(SysParameterHome.class);

		// The parameter holds a per-data-name table of row limits. The lookup below is keyed by
		// dataName.
		PatternedCodeTable maxRowsTable = 
			new PatternedCodeTable(parameterHome.getValue("DATA_EXCHANGE_MAX_ROWS"));

		// -1 means no limit. With -1, the paged branches add no {TOP=n} prefix and read every row.
		int maxRows = -1;

		try
		{
			// A missing entry, a null value or a non-numeric value all throw here. Any of these
			// leaves maxRows at -1, so a bad setting turns paging off instead of failing the
			// download. A configured 0 or negative value also counts as no limit, because every
			// check below needs maxRows > 0.
			maxRows = Integer.parseInt((String) maxRowsTable.get(
				new String[] { dataName }, null));
		}
		catch (Exception e)
		{
			// no valid limit configured: rows are not limited
		}

		// nextKey is cleared up front. Only branches that track a sync serial number set it again.
		// Every other branch returns it as null, which tells the caller there is no follow-up key.
		if (nextKey != null)
			nextKey.value = null;

		// Cleared so that an unrecognised dataName returns null instead of a value left over from
		// the caller.
		result.value = null;
		
		// Keys are table names and values are the loaded RecordSets. The receiving side identifies
		// each table by its key, so the put() names must match the target table names.
		HashMap dataSets = new HashMap();
		RecordSet dataSet;
		
		if (dataName.equals("AREA"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement,
				new String[] { "AREA", "AREA_DTL" });
		}
		else
		if (dataName.equals("COMPANY"))
		{
			// COMPANY rows are filtered by the unit code of the matching SYS_UNIT row, because
			// COMPANY_ID is joined to UNIT_ID.
			statement.prepare("SELECT A.* FROM (COMPANY A INNER JOIN SYS_UNIT B ON (A.COMPANY_ID = B.UNIT_ID))"
				+ (rangeFlag == 1 ? "" : " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

			dataSets.put("COMPANY", dataSet);
			
			// Uses the same join and filter as the COMPANY query, so the SYS_UNIT rows returned
			// are exactly those of the companies sent.
			statement.prepare("SELECT B.* FROM COMPANY A INNER JOIN SYS_UNIT B ON (A.COMPANY_ID = B.UNIT_ID)"
				+ (rangeFlag == 1 ? "" : " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

			dataSets.put("SYS_UNIT", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("BRAND"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement, new String[] { "BRAND" });
		}
		else
		if (dataName.equals("BRAND_GROUP"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement,
				new String[] { "BG", "BG_DTL" });
		}
		else
		if (dataName.equals("PRODUCT_CATEGORY"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement,
					new String[] { "PROD_CAT" });
		}
		else
		if (dataName.equals("COLOR"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement,
				new String[] { "COLOR" });
		}
		else
		if (dataName.equals("SPEC"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement,
				new String[] { "SPEC_GRP", "SPEC" });
		}
		else
		if (dataName.equals("SPEC_SCOPE"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement,
				new String[] { "SPEC_SCP", "SPEC_SCP_DTL" });
		}
		else
		if (dataName.equals("PRODUCT"))
		{
			// The position where the previous segment ended: the SYN_SN of the last PROD_CLS row
			// that was sent. It is null on the first call. lastKey itself may be null when the
			// caller does not page.
			BigDecimal lastSegKey = (BigDecimal) (lastKey != null ? lastKey.value : null);
			
			// A list of PROD_CLS column names to leave out of the exchange. The code assumes
			// entries are separated by ';'. An empty value selects every column.
			String omittedFieldNames = parameterHome.getValue("PRODUCT_EXCHANGE_OMITTED_FIELDS");

			String prodClsColumnNames;
			
			if (omittedFieldNames.length() > 0)
			{
				// The trailing ';' lets every entry, including the last one, be matched as
				// "NAME;". For example, "PRICE;COST" becomes "PRICE;COST;", so the column COST
				// matches "COST;".
				omittedFieldNames += ';';
				prodClsColumnNames = "";

				// The column list is read from the live data dictionary, so columns added to
				// PROD_CLS later are exported unless they are listed as omitted.
				for (String column : new DataDictionary(TxUnit.getConnection())
					.getColumnNames("PROD_CLS"))
				{
					// An entry matches when the column name followed by ';' occurs in the list.
					// The match is made on the text, not on list items.
					if (omittedFieldNames.indexOf(column + ';') < 0)
						prodClsColumnNames += ((prodClsColumnNames.length() > 0 ? "," : "") + "A." + column);
				}
			}
			else
				prodClsColumnNames = "A.*";

			// {TOP=n} is a NamedStatement directive that is placed ahead of the SELECT. The ORDER
			// BY SYN_SN is what makes the "SYN_SN > LAST_SEG_KEY" resume condition pick up just
			// after the previous segment. PROD_CLS_ID is a second sort key that gives a fixed
			// order among equal SYN_SN values.
			statement.prepare((maxRows > 0 ? ("{TOP=" + maxRows + "}") : "")
				+ "SELECT " + prodClsColumnNames + " FROM PROD_CLS A "
				+ "WHERE 1 = 1" 
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY")
				+ (lastSegKey != null ? " AND A.SYN_SN > :LAST_SEG_KEY" : "")
				+ " ORDER BY A.SYN_SN, A.PROD_CLS_ID");

			// In the SYN_SN branches the keys are parsed as numbers. A non-numeric key other than
			// "*" throws NumberFormatException here.
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
			
			if (lastSegKey != null)
				statement.setBigDecimal("LAST_SEG_KEY", lastSegKey);

			dataSet = new TransientRecordSet();
			// The last argument limits how many rows are read into dataSet. This is passed in
			// addition to the {TOP=n} prefix.
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet,
				null, null, maxRows);

			// A segment that is full (maxRows rows were read) is taken to mean more rows may
			// follow. A shorter segment is the last one, and lastKey is cleared.
			if (maxRows > 0 && maxRows <= dataSet.recordCount())
			{
				// Example: with maxRows = 100, if row 100 has SYN_SN 5230, then lastKey becomes
				// 5230, the next call selects SYN_SN > 5230, and nextKey becomes "5231".
				BigDecimal curSegKey = dataSet.getRecord(maxRows - 1).getField("SYN_SN").getNumber();
				lastKey.value = curSegKey;
				// nextKey is the first serial number not yet covered, which is the last sent
				// SYN_SN plus 1.
				nextKey.value = curSegKey.add(BigDecimal.ONE).toPlainString();
			}
			else
				lastKey.value = null;

			dataSets.put("PROD_CLS", dataSet);
			
			// PRODUCT rows are chosen through their PROD_CLS parent, using the same range and
			// segment bounds. This way the products sent match the PROD_CLS rows of this segment.
			statement.prepare("SELECT B.* FROM PROD_CLS A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)"
				+ " WHERE 1 = 1" 
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY")
				+ (lastSegKey != null ? " AND A.SYN_SN > :LAST_SEG_KEY" : "")
				+ (lastKey.value != null ? " AND A.SYN_SN <= :CUR_SEG_KEY" : "")
				+ " ORDER BY A.PROD_CLS_ID");

			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
			
			if (lastSegKey != null)
				statement.setBigDecimal("LAST_SEG_KEY", lastSegKey);

			// lastKey.value now holds this segment's end key, which is not the previous segment's
			// key held in lastSegKey.
			if (lastKey.value != null)
				statement.setBigDecimal("CUR_SEG_KEY", (BigDecimal) lastKey.value);

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

			dataSets.put("PRODUCT", dataSet);
			
			result.value = dataSets;
			
			// Applies only to an open-ended request that has finished. nextKey is set to one past
			// the current global PROD_CLS serial counter, so the next incremental download starts
			// after everything that exists now.
			if (toFlag == 0 && lastKey.value == null)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("PROD_CLS_SYN_SN",
					Global.GLOBAL_ID)).add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("UNIT_PRODUCT"))
		{
			// Paging here follows PRODUCT: the key is the SYN_SN of the last row sent.
			BigDecimal lastSegKey = (BigDecimal) (lastKey != null ? lastKey.value : null);
			
			// B.SYN_SN is selected so that each UNIT_PROD_CLS row carries its class's serial
			// number. The segment-end code below reads that column.
			statement.prepare((maxRows > 0 ? ("{TOP=" + maxRows + "}") : "")
				+ "SELECT A.*, B.SYN_SN "
				+ "FROM UNIT_PROD_CLS A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
				+ "WHERE A.UNIT_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND B.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND B.SYN_SN <= :TO_KEY")
				+ (lastSegKey != null ? " AND B.SYN_SN > :LAST_SEG_KEY" : "")
				+ " ORDER BY B.SYN_SN, B.PROD_CLS_ID");
			
			statement.setBigDecimal("UNIT_ID", unitId);

			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
			
			if (lastSegKey != null)
				statement.setBigDecimal("LAST_SEG_KEY", lastSegKey);

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet,
				null, null, maxRows);

			// Same segment-end rule as PRODUCT: only a full segment sets lastKey and nextKey.
			if (maxRows > 0 && maxRows <= dataSet.recordCount())
			{
				BigDecimal curSegKey = dataSet.getRecord(maxRows - 1).getField("SYN_SN").getNumber();
				lastKey.value = curSegKey;
				nextKey.value = curSegKey.add(BigDecimal.ONE).toPlainString();
			}
			else
				lastKey.value = null;

			dataSets.put("UNIT_PROD_CLS", dataSet);
			
			result.value = dataSets;
			
			// The counter comes from the global PROD_CLS_SYN_SN, not from one kept per unit,
			// because the range is based on PROD_CLS.SYN_SN.
			if (toFlag == 0 && lastKey.value == null)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("PROD_CLS_SYN_SN",
					Global.GLOBAL_ID)).add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("UNIT_BRAND_PRIVILEGE"))
		{
			// Only UNIT_ID is sent for SYS_UNIT in this set. It lists the units covered, next to
			// their brand and brand-group rows.
			statement.prepare("SELECT A.UNIT_ID FROM SYS_UNIT A"
				+ (rangeFlag == 1 ? "" : " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

			dataSets.put("SYS_UNIT", dataSet);
			
			statement.prepare("SELECT B.* FROM SYS_UNIT A INNER JOIN UNIT_BRAND B ON (A.UNIT_ID = B.UNIT_ID)"
				+ (rangeFlag == 1 ? "" : " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

			dataSets.put("UNIT_BRAND", dataSet);
			
			statement.prepare("SELECT B.* FROM SYS_UNIT A INNER JOIN UNIT_BG B ON (A.UNIT_ID = B.UNIT_ID)"
				+ (rangeFlag == 1 ? "" : " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

			dataSets.put("UNIT_BG", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("USER_BRAND_PRIVILEGE"))
		{
			// Users are filtered by the personnel number held for them under the requesting owner.
			// The join matches both owner and user.
			statement.prepare("SELECT A.USER_ID, A.OWNER_ID FROM SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.USER_ID = B.PRSNL_ID)"
				+ " WHERE A.OWNER_ID = :UNIT_ID" + (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));

			statement.setBigDecimal("UNIT_ID", unitId);

			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

			dataSets.put("SYS_USER", dataSet);
			
			// USER_BRAND and USER_BG below reuse this join and filter, so each set holds only rows
			// for the users listed in SYS_USER.
			statement.prepare("SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.USER_ID = B.PRSNL_ID)) INNER JOIN USER_BRAND C ON (A.USER_ID = C.USER_ID AND A.OWNER_ID = C.OWNER_ID)"
				+ " WHERE A.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));

			statement.setBigDecimal("UNIT_ID", unitId);

			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

			dataSets.put("USER_BRAND", dataSet);
			
			statement.prepare("SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.USER_ID = B.PRSNL_ID)) INNER JOIN USER_BG C ON (A.USER_ID = C.USER_ID AND A.OWNER_ID = C.OWNER_ID)"
				+ " WHERE A.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));

			statement.setBigDecimal("UNIT_ID", unitId);

			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

			dataSets.put("USER_BG", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("VENDEE"))
		{
			// The LEFT OUTER JOIN to COMPANY does not filter rows. The INNER JOIN to SYS_UNIT
			// supplies UNIT_CODE for the range, and drops vendees that have no SYS_UNIT row.
			statement.prepare("SELECT O.* FROM (((VENDEE O INNER JOIN PARTNER A ON (O.VENDEE_ID = A.PTNR_ID AND O.OWNER_ID = A.OWNER_ID)) LEFT OUTER JOIN COMPANY B ON (A.PTNR_ID = B.COMPANY_ID)) INNER JOIN SYS_UNIT C ON (A.PTNR_ID = C.UNIT_ID))"
				+ " WHERE O.VENDEE_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND C.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("VENDEE", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("VENDER"))
		{
			statement.prepare("SELECT O.* FROM (((VENDER O INNER JOIN PARTNER A ON (O.VENDER_ID = A.PTNR_ID AND O.OWNER_ID = A.OWNER_ID)) LEFT OUTER JOIN COMPANY B ON (A.PTNR_ID = B.COMPANY_ID)) INNER JOIN SYS_UNIT C ON (A.PTNR_ID = C.UNIT_ID))"
				+ " WHERE O.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND C.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("VENDER", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("TRADE_FAIR"))
		{
			// The trade fair header is filtered by VENDER_ID. Every detail query below joins back
			// to TFR with the same filter, so the detail rows follow exactly the headers sent.
			statement.prepare("SELECT A.* FROM TFR A"
				+ " WHERE A.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR", dataSet);
			
			statement.prepare("SELECT A.* FROM TFR_DTL A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR_DTL", dataSet);
			
			statement.prepare("SELECT A.* FROM TFR_PGP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR_PGP", dataSet);
			
			statement.prepare("SELECT A.* FROM TFR_PTP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR_PTP", dataSet);
			
			statement.prepare("SELECT A.* FROM TFR_WAVE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR_WAVE", dataSet);
			
			statement.prepare("SELECT A.* FROM TFR_DTL_DVD A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR_DTL_DVD", dataSet);
			
			statement.prepare("SELECT A.* FROM TFR_DTL_SCP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR_DTL_SCP", dataSet);
			
			statement.prepare("SELECT A.* FROM TFR_SPCT A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR_SPCT", dataSet);
			
			statement.prepare("SELECT A.* FROM TFR_PTP_SPCT A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR_PTP_SPCT", dataSet);
			
			statement.prepare("SELECT A.* FROM TFR_PSE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR_PSE", dataSet);
			
			statement.prepare("SELECT A.* FROM TFR_IBE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFR_IBE", dataSet);
			
			statement.prepare("SELECT A.* FROM TFB A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)"
				+ " WHERE B.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFB", dataSet);
			
			// TFB_DTL reaches TFR through TFB, which is two joins away.
			statement.prepare("SELECT A.* FROM TFB_DTL A INNER JOIN TFB B ON (A.TFB_NUM = B.TFB_NUM) INNER JOIN TFR C ON (B.TFR_NUM = C.TFR_NUM)"
				+ " WHERE C.VENDER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND C.TFR_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TFB_DTL", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("WAREHOUSE"))
		{
			// Warehouses are the units owned by the requesting unit. The range applies to the
			// owner-side UNIT_NUM.
			statement.prepare("SELECT A.* FROM WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("WAREH", dataSet);
			
			statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SYS_UNIT", dataSet);
			
			statement.prepare("SELECT B.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID))"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SYS_UNIT_OWNER", dataSet);
			
			// Only the four listed unit-type codes are exported for SYS_UNIT_CLSF. The codes are
			// bound as parameters, not written into the SQL.
			statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_UNIT_CLSF C ON (B.UNIT_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID AND C.UNIT_TYPE IN (:UNIT_TYPE_1, :UNIT_TYPE_2, :UNIT_TYPE_3, :UNIT_TYPE_4)"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("UNIT_TYPE_1", "WH");
			statement.setString("UNIT_TYPE_2", "VW");
			statement.setString("UNIT_TYPE_3", "CW");
			statement.setString("UNIT_TYPE_4", "DW");
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SYS_UNIT_CLSF", dataSet);
			
			statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN WAREH_ZONE C ON (A.WAREH_ID = C.WAREH_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("WAREH_ZONE", dataSet);
			
			statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN WAREH_LOC C ON (A.WAREH_ID = C.WAREH_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("WAREH_LOC", dataSet);
			
			statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN WAREH_DMODE C ON (A.WAREH_ID = C.WAREH_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("WAREH_DMODE", dataSet);
			
			statement.prepare("SELECT C.* FROM (WAREH A INNER JOIN SYS_UNIT_OWNER B ON (A.WAREH_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN WAREH_RMODE C ON (A.WAREH_ID = C.WAREH_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("WAREH_RMODE", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("CUSTOMER_GRADE"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement,
				new String[] { "CUST_GRD" });
		}
		else
		if (dataName.equals("CUSTOMER_MARKETING_ACTIVITY"))
		{
			statement.prepare("SELECT A.* FROM CMA A"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("CMA", dataSet);
			
			statement.prepare("SELECT B.* FROM CMA A INNER JOIN CMA_SHOP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.CMA_NUM = B.CMA_NUM)"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("CMA_SHOP", dataSet);
			
			statement.prepare("SELECT B.* FROM CMA A INNER JOIN CMA_CGD B ON (A.RETAILER_ID = B.RETAILER_ID AND A.CMA_NUM = B.CMA_NUM)"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("CMA_CGD", dataSet);
			
			statement.prepare("SELECT B.* FROM CMA A INNER JOIN CMA_CUST B ON (A.RETAILER_ID = B.RETAILER_ID AND A.CMA_NUM = B.CMA_NUM)"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("CMA_CUST", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("GIFT"))
		{
			// GIFT is the only branch here that filters on PROD_CLS_CODE. Its keys are bound as
			// strings, so the comparison is the database's string ordering.
			statement.prepare("SELECT A.* FROM GIFT A INNER JOIN PROD_CLS B ON (A.GIFT_ID = B.PROD_CLS_ID)"
				+ " WHERE 1 = 1"
				+ (fromFlag == 0 ? "" : " AND B.PROD_CLS_CODE >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND B.PROD_CLS_CODE <= :TO_KEY"));
			
			if (fromFlag != 0)
				statement.setString("FROM_KEY", fromKey);
			
			if (toFlag != 0)
				statement.setString("TO_KEY", toKey);
		
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("GIFT", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("POINT_ENCASH_BILL"))
		{
			// PEB and its detail tables are selected by SYN_SN range, so any later call with
			// FROM_KEY set to the returned nextKey resumes incrementally.
			statement.prepare("SELECT A.* FROM PEB A"
				+ " WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("PEB", dataSet);
			
			// The SQL text joins the closing parenthesis directly to "WHERE", with no space
			// between them. The same joining appears in the later detail queries.
			statement.prepare("SELECT B.* FROM PEB A INNER JOIN PEB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("PEB_DTL", dataSet);
			
			statement.prepare("SELECT B.* FROM PEB A INNER JOIN PEB_UID B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("PEB_UID", dataSet);
			
			result.value = dataSets;
	
			// An open-ended request reports one past the unit's PEB serial counter as the next
			// start key. A bounded request leaves nextKey null.
			if (toFlag == 0)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("PEB_SYN_SN", unitId))
					.add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("PAYMENT_MODE"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement, new String[]
				{ "PAY_MODE", "PAY_MODE_CURR" });
		}
		else
		if (dataName.equals("SHOP"))
		{
			// Same pattern as WAREHOUSE: the owned units are filtered by owner-side UNIT_NUM, and
			// each related table reuses the same join.
			statement.prepare("SELECT A.* FROM SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SHOP", dataSet);
			
			statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SYS_UNIT", dataSet);
			
			statement.prepare("SELECT B.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID))"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SYS_UNIT_OWNER", dataSet);
			
			// Only the four listed shop type codes are exported for SYS_UNIT_CLSF.
			statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_UNIT_CLSF C ON (B.UNIT_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID AND C.UNIT_TYPE IN (:UNIT_TYPE_1, :UNIT_TYPE_2, :UNIT_TYPE_3, :UNIT_TYPE_4)"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("UNIT_TYPE_1", "SH");
			statement.setString("UNIT_TYPE_2", "SS");
			statement.setString("UNIT_TYPE_3", "SM");
			statement.setString("UNIT_TYPE_4", "ST");
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SYS_UNIT_CLSF", dataSet);
			
			statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SHOP_CPTR C ON (A.SHOP_ID = C.SHOP_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SHOP_CPTR", dataSet);
			
			statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SHOP_EMP C ON (A.SHOP_ID = C.SHOP_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SHOP_EMP", dataSet);
			
			statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SHOP_PAY_MODE C ON (A.SHOP_ID = C.SHOP_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SHOP_PAY_MODE", dataSet);
			
			statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SHOP_RENT_VAL C ON (A.SHOP_ID = C.SHOP_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SHOP_RENT_VAL", dataSet);
			
			statement.prepare("SELECT C.* FROM (SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SHOP_SP_FML C ON (A.SHOP_ID = C.SHOP_ID)"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND B.UNIT_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SHOP_SP_FML", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("DEPARTMENT_STORE"))
		{
			// DPS_ID is compared with the string-bound keys using BETWEEN.
			statement.prepare("SELECT A.* FROM DPS A"
				+ " WHERE A.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.DPS_ID BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("DPS", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("CASH_REGISTER"))
		{
			// Cash registers are linked to the owner through their shop's SYS_UNIT_OWNER row.
			statement.prepare("SELECT A.* FROM ((CASH_REG A INNER JOIN SHOP C ON (A.SHOP_ID = C.SHOP_ID)) INNER JOIN SYS_UNIT_OWNER B ON (C.SHOP_ID = B.UNIT_ID AND C.OWNER_ID = B.OWNER_ID))"
				+ " WHERE B.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.CASH_REG_ID BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("CASH_REG", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("SELLER_GROUP"))
		{
			// The derived table pairs every unit with every personnel record under the same owner.
			// SHOP_SG then keeps the pairs where the unit is the shop and the person is the seller
			// group.
			statement.prepare("SELECT B.* FROM (SELECT A.OWNER_ID, A.UNIT_ID, B.PRSNL_ID, B.PRSNL_NUM FROM SYS_UNIT_OWNER A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID)) A INNER JOIN SHOP_SG B ON (A.UNIT_ID = B.SHOP_ID AND A.PRSNL_ID = B.SG_ID)"
				+ " WHERE A.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SHOP_SG", dataSet);
			
			statement.prepare("SELECT C.* FROM ((SELECT A.OWNER_ID, A.UNIT_ID, B.PRSNL_ID, B.PRSNL_NUM FROM SYS_UNIT_OWNER A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID)) A INNER JOIN SHOP_SG B ON (A.UNIT_ID = B.SHOP_ID AND A.PRSNL_ID = B.SG_ID)) INNER JOIN SHOP_SG_DTL C ON (B.SHOP_ID = C.SHOP_ID AND B.SG_ID = C.SG_ID)"
				+ " WHERE A.OWNER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SHOP_SG_DTL", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("COMPETITOR"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement, new String[]
				{ "COMPETITOR" });
		}
		else
		if (dataName.equals("RETAIL_BILL"))
		{
			// Headers are ordered by shop and bill number. The detail queries below are not
			// ordered.
			statement.prepare("SELECT A.* FROM RLB A"
				+ " WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY")
				+ " ORDER BY A.SHOP_ID, A.RLB_NUM");
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("RLB", dataSet);
			
			statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("RLB_DTL", dataSet);
			
			statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("RLB_PAY", dataSet);
			
			statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_UID B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("RLB_UID", dataSet);
			
			statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_SLR B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("RLB_SLR", dataSet);
			
			statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_BRAND B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("RLB_BRAND", dataSet);
			
			statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_CII B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("RLB_CII", dataSet);
			
			statement.prepare("SELECT B.* FROM RLB A INNER JOIN RLB_TPP B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("RLB_TPP", dataSet);
			
			result.value = dataSets;
	
			// Same rule as PEB, using the unit's RLB serial counter.
			if (toFlag == 0)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("RLB_SYN_SN", unitId))
					.add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("GIFT_COUPON_BILL"))
		{
			statement.prepare("SELECT A.* FROM GCB A"
				+ " WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("GCB", dataSet);
			
			statement.prepare("SELECT B.* FROM GCB A INNER JOIN GCB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.GCB_NUM = B.GCB_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("GCB_DTL", dataSet);
			
			result.value = dataSets;
	
			// Same rule, using the GCB counter.
			if (toFlag == 0)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("GCB_SYN_SN", unitId))
					.add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("SHOP_CASH_VOUCHER"))
		{
			statement.prepare("SELECT A.* FROM SCV A"
				+ " WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY") +
				" ORDER BY A.SHOP_ID, A.SCV_NUM");
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SCV", dataSet);
			
			statement.prepare("SELECT B.* FROM SCV A INNER JOIN SCV_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.SCV_NUM = B.SCV_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SCV_PAY", dataSet);
			
			result.value = dataSets;
	
			// Same rule, using the SCV counter.
			if (toFlag == 0)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("SCV_SYN_SN", unitId))
					.add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("AD"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement, new String[]
				{ "AD" });
		}
		else
		if (dataName.equals("AD_SCHEDULE"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement, new String[]
				{ "ADS", "ADS_DTL" });
		}
		else
		if (dataName.equals("SHOP_WEATHER"))
		{
			// SHOP_ID is written without an alias. It resolves to A because SHOP_WTHR is the only
			// table in the query.
			statement.prepare("SELECT A.* FROM SHOP_WTHR A"
				+ " WHERE SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SHOP_WTHR", dataSet);
			
			result.value = dataSets;
	
			// Same rule, using the SHOP_WTHR counter.
			if (toFlag == 0)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("SHOP_WTHR_SYN_SN", unitId))
					.add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("SHOP_CUSTOMER_FLOW"))
		{
			statement.prepare("SELECT A.* FROM SHOP_CF A"
				+ " WHERE SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SHOP_CF", dataSet);
			
			result.value = dataSets;
	
			// Same rule, using the SHOP_CF counter.
			if (toFlag == 0)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("SHOP_CF_SYN_SN", unitId))
					.add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("MARKET_FEEDBACK_NOTE"))
		{
			statement.prepare("SELECT A.* FROM MKF A"
				+ " WHERE SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("MKF", dataSet);
			
			result.value = dataSets;
	
			// Same rule, using the MKF counter.
			if (toFlag == 0)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("MKF_SYN_SN", unitId))
					.add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("COMPETITOR_INFORMATION_NOTE"))
		{
			statement.prepare("SELECT A.* FROM CSG A"
				+ " WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("CSG", dataSet);
			
			statement.prepare("SELECT B.* FROM CSG A INNER JOIN CSG_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.CSG_NUM = B.CSG_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("CSG_DTL", dataSet);
			
			result.value = dataSets;
	
			// Same rule, using the CSG counter.
			if (toFlag == 0)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("CSG_SYN_SN", unitId))
					.add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("CASHIER_DR_BILL"))
		{
			statement.prepare("SELECT A.* FROM CDR A"
				+ " WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("CDR", dataSet);
			
			statement.prepare("SELECT B.* FROM CDR A INNER JOIN CDR_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.CDR_NUM = B.CDR_NUM)"
				+ "WHERE A.SHOP_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("CDR_DTL", dataSet);
			
			result.value = dataSets;
	
			// Same rule, using the CDR counter.
			if (toFlag == 0)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("CDR_SYN_SN", unitId))
					.add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("RETAIL_PRICE_LIST"))
		{
			// In this branch, lastKey holds an Object[3] holding {SHOP_ID as BigDecimal, TP_TYPE
			// as String, PROD_CLS_ID as BigDecimal}, not a single number.
			Object[] lastKeyValues = (Object[]) (lastKey != null ? lastKey.value : null);

			// GLOBAL_ID is always in the list, so the IN clause is never empty. Prices stored
			// under it are sent along with the prices of each offline unit of this subsystem.
			String shopIds = String.valueOf(Global.GLOBAL_ID);
			
			statement.prepare("SELECT UNIT_ID FROM SYS_OFFLINE_UNIT WHERE SUBSYS_ID = :SUBSYS_ID");
			statement.setString("SUBSYS_ID", subsysId);

			ResultSet resultSet = statement.executeQuery();

			// The IDs are written as plain numbers, with toPlainString to avoid exponent notation.
			// For example, a GLOBAL_ID of 0 plus offline units 12 and 15 gives "0,12,15".
			while (resultSet.next())
				shopIds += ("," + resultSet.getBigDecimal("UNIT_ID").toPlainString());
			
			// This result set is closed before the statement is prepared again for the TPL query.
			resultSet.close();

			// paging key: (SHOP_ID, TP_TYPE, PROD_CLS_ID) of the last row of the previous segment
			statement.prepare((maxRows > 0 ? ("{TOP=" + maxRows + "}") : "")
				+ "SELECT A.* FROM TPL A "
				+ "WHERE A.RETAILER_ID = :UNIT_ID AND A.SHOP_ID IN (" + shopIds + ")"
				+ (fromFlag == 0 ? "" : " AND A.SYN_SN >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.SYN_SN <= :TO_KEY")
				+ (lastKeyValues != null ? " AND ((A.SHOP_ID > :LAST_SHOP_ID_1) OR (A.SHOP_ID = :LAST_SHOP_ID_2 AND A.TP_TYPE > :LAST_TP_TYPE_2) OR (A.SHOP_ID = :LAST_SHOP_ID_3 AND A.TP_TYPE = :LAST_TP_TYPE_3 AND A.PROD_CLS_ID > :LAST_PROD_CLS_ID_3))" : "")
				+ " ORDER BY A.RETAILER_ID, A.SHOP_ID, A.TP_TYPE, A.PROD_CLS_ID");

			// Each occurrence of the last key in the OR condition has its own parameter name (_1,
			// _2, _3), and each is bound separately below.
			statement.setBigDecimal("UNIT_ID", unitId);

			if (fromFlag != 0)
				statement.setBigDecimal("FROM_KEY", new BigDecimal(fromKey));
				
			if (toFlag != 0)
				statement.setBigDecimal("TO_KEY", new BigDecimal(toKey));
			
			if (lastKeyValues != null)
			{
				// The resume condition is "row after (shop, type, class)" in the ORDER BY order,
				// taken one column at a time. RETAILER_ID is fixed by the WHERE clause, so it does
				// not need a term.
				statement.setBigDecimal("LAST_SHOP_ID_1", (BigDecimal) lastKeyValues[0]);
				statement.setBigDecimal("LAST_SHOP_ID_2", (BigDecimal) lastKeyValues[0]);
				statement.setString("LAST_TP_TYPE_2", (String) lastKeyValues[1]);
				statement.setBigDecimal("LAST_SHOP_ID_3", (BigDecimal) lastKeyValues[0]);
				statement.setString("LAST_TP_TYPE_3", (String) lastKeyValues[1]);
				statement.setBigDecimal("LAST_PROD_CLS_ID_3", (BigDecimal) lastKeyValues[2]);
			}

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet,
				null, null, maxRows);
			
			// A full segment records the composite key of its last row for the next call.
			if (maxRows > 0 && maxRows <= dataSet.recordCount())
			{
				lastKeyValues = new Object[3];
				lastKeyValues[0] = dataSet.getRecord(maxRows - 1).getField("SHOP_ID").getNumber();
				lastKeyValues[1] = dataSet.getRecord(maxRows - 1).getField("TP_TYPE").getString();
				lastKeyValues[2] = dataSet.getRecord(maxRows - 1).getField("PROD_CLS_ID").getNumber();
				lastKey.value = lastKeyValues;
				// Unlike PRODUCT, nextKey here is the last row's SYN_SN itself, without adding 1.
				// Rows are not ordered by SYN_SN, so this value is not a bound on the rows sent.
				nextKey.value = dataSet.getRecord(maxRows - 1).getField("SYN_SN")
					.getNumber().toPlainString();
			}
			else
				lastKey.value = null;

			dataSets.put("TPL", dataSet);
			
			result.value = dataSets;
			
			// Applies only when an open-ended request has finished. It uses the unit's TPL counter
			// plus 1.
			if (toFlag == 0 && lastKey.value == null)
				nextKey.value = ((BigDecimal) refNumberHome.inquire("TPL_SYN_SN", unitId))
					.add(BigDecimal.ONE).toPlainString();
		}
		else
		if (dataName.equals("RETAIL_PRICE_NOTE"))
		{
			// TPN_NUM is compared with the string keys using >= and <=, so a single "*" drops only
			// that end of the range.
			statement.prepare("SELECT A.* FROM TPN A"
				+ " WHERE A.UNIT_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.TPN_NUM >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.TPN_NUM <= :TO_KEY")
				+ " ORDER BY A.UNIT_ID, A.TPN_NUM");

			statement.setBigDecimal("UNIT_ID", unitId);

			if (fromFlag != 0)
				statement.setString("FROM_KEY", fromKey);
				
			if (toFlag != 0)
				statement.setString("TO_KEY", toKey);

			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);

			dataSets.put("TPN", dataSet);
			
			statement.prepare("SELECT B.* FROM TPN A INNER JOIN TPN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM)"
				+ "WHERE A.UNIT_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.TPN_NUM >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.TPN_NUM <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setString("FROM_KEY", fromKey);
				
			if (toFlag != 0)
				statement.setString("TO_KEY", toKey);
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TPN_DTL", dataSet);
			
			statement.prepare("SELECT B.* FROM TPN A INNER JOIN TPN_SCP B ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM)"
				+ "WHERE A.UNIT_ID = :UNIT_ID"
				+ (fromFlag == 0 ? "" : " AND A.TPN_NUM >= :FROM_KEY")
				+ (toFlag == 0 ? "" : " AND A.TPN_NUM <= :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (fromFlag != 0)
				statement.setString("FROM_KEY", fromKey);
				
			if (toFlag != 0)
				statement.setString("TO_KEY", toKey);
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TPN_SCP", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("RETAIL_PROMOTION_POLICY"))
		{
			// Promotion policy headers and the five detail tables below share the RETAILER_ID and
			// TPP_NUM filter. This keeps the details consistent with the headers.
			statement.prepare("SELECT A.* FROM TPP A"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TPP", dataSet);
			
			statement.prepare("SELECT B.* FROM TPP A INNER JOIN TPP_DTL B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TPP_DTL", dataSet);
			
			statement.prepare("SELECT B.* FROM TPP A INNER JOIN TPP_SHOP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TPP_SHOP", dataSet);

			statement.prepare("SELECT B.* FROM TPP A INNER JOIN TPP_CGD B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TPP_CGD", dataSet);

			statement.prepare("SELECT B.* FROM TPP A INNER JOIN TPP_CUST B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TPP_CUST", dataSet);

			statement.prepare("SELECT B.* FROM TPP A INNER JOIN TPP_ATTR B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TPP_ATTR", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("RETAIL_SUITE"))
		{
			statement.prepare("SELECT A.* FROM TSU A"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TSU", dataSet);
			
			// The details join on TSU_ID, while the range filters on the header's TSU_NUM.
			statement.prepare("SELECT B.* FROM TSU A INNER JOIN TSU_DTL B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TSU_ID = B.TSU_ID)"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TSU_DTL", dataSet);
			
			statement.prepare("SELECT B.* FROM TSU A INNER JOIN TSU_SHOP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TSU_ID = B.TSU_ID)"
				+ " WHERE A.RETAILER_ID = :UNIT_ID"
				+ (rangeFlag == 1 ? "" : " AND A.TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("UNIT_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("TSU_SHOP", dataSet);
			
			result.value = dataSets;
		}
		else
		if (dataName.equals("CURRENCY"))
		{
			result.value = SysDataExchangeWaiter.fetchTables(statement, new String[]
				{ "CURR_TYPE" });
		}
		else
		if (dataName.equals("EMPLOYEE"))
		{
			// The owner parameter is named OWNER_ID here but is bound to the same unitId.
			statement.prepare("SELECT A.* FROM (EMPLOYEE A INNER JOIN SYS_PRSNL_OWNER B ON (A.EMPL_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID))"
				+ " WHERE A.OWNER_ID = :OWNER_ID"
				+ (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("OWNER_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("EMPLOYEE", dataSet);

			// The SYS_PRSNL rows are reached through SYS_PRSNL_OWNER, so only personnel with an
			// employee record under this owner are sent.
			statement.prepare("SELECT C.* FROM (EMPLOYEE A INNER JOIN SYS_PRSNL_OWNER B ON (A.EMPL_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_PRSNL C ON (B.PRSNL_ID = C.PRSNL_ID)"
				+ " WHERE A.OWNER_ID = :OWNER_ID"
				+ (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("OWNER_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SYS_PRSNL", dataSet);

			statement.prepare("SELECT B.* FROM (EMPLOYEE A INNER JOIN SYS_PRSNL_OWNER B ON (A.EMPL_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID))"
				+ " WHERE A.OWNER_ID = :OWNER_ID"
				+ (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setBigDecimal("OWNER_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SYS_PRSNL_OWNER", dataSet);

			// Only classification rows with the "EM" personnel type are exported.
			statement.prepare("SELECT C.* FROM (EMPLOYEE A INNER JOIN SYS_PRSNL_OWNER B ON (A.EMPL_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_PRSNL_CLSF C ON (B.PRSNL_ID = C.PRSNL_ID AND B.OWNER_ID = C.OWNER_ID)"
				+ " WHERE C.PRSNL_TYPE = :PRSNL_TYPE AND A.OWNER_ID = :OWNER_ID"
				+ (rangeFlag == 1 ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
		
			statement.setString("PRSNL_TYPE", "EM");
			statement.setBigDecimal("OWNER_ID", unitId);
	
			if (rangeFlag == 0)
			{
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
			}
	
			dataSet = new TransientRecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
	
			dataSets.put("SYS_PRSNL_CLSF", dataSet);
			
			result.value = dataSets;
		}
		
		// The statement is closed only on normal return. An exception thrown above skips this
		// call.
		statement.close();
	}
}
