/*
 * Serves a TSU header, its TSU_DTL lines and its TSU_SHOP links as one three-part unit behind
 * RetailSuiteHome. Reads fill slots 0, 1 and 2 of a RecordSet array from the three join queries
 * below. Writes take a matching DeltaRecordSet array and save the header, then the details, then
 * the shops through one ResolveHelper that shares the key values, and can return the saved deltas.
 * Each write checks a permission through SysUserPaHome, and modify and remove also require the
 * session OWNER_ID to match the key. Failures mark the transaction for rollback, and every write
 * ends by registering the TSU number with SysDownloadControlHome for a list of subsystems.
 */
package com.jalratro.crosslink.pricing.promotion.waiter;

import com.jalratro.crosslink.pricing.promotion.homeintf.RetailSuiteHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Slot order 0 header, 1 details, 2 shops is fixed across every method here, so callers must build
 * the data and delta arrays in that order.
 */
public class RetailSuiteWaiter implements RetailSuiteHome {

	/**
	 * Header query with no WHERE clause; each caller appends its own filter. The outer joins add
	 * the operator's number and name, so a header whose OPR_ID has no matching person still
	 * returns, with OPR_NUM and OPR_NAME empty. The output column names are the ones list maps in
	 * fieldLabels.
	 */
	private static final String tsuQuery = "SELECT A.RETAILER_ID, A.TSU_ID, " +
			"A.TSU_NUM, A.TSU_NAME, A.TSU_TYPE, A.UNLIMITED, A.TTL_QTY, " +
			"A.TTL_VAL, A.TSU_STATUS, A.OPR_ID," +
			"A.UNIT_HIER_ID, " +
			"C.PRSNL_NUM AS OPR_NUM, B.FULL_NAME AS OPR_NAME, " +
			"A.UPD_TIME FROM ((TSU A LEFT OUTER JOIN SYS_PRSNL B ON " +
			"(A.OPR_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON " +
			"(A.RETAILER_ID = C.OWNER_ID AND A.OPR_ID = C.PRSNL_ID))";

	/**
	 * Detail query that joins each line to its product class for code, name, brand and edition;
	 * callers append the RETAILER_ID and TSU_ID filter.
	 */
	private static final String tsuDtlQuery = "SELECT A.PROD_CLS_ID, " +
			"B.PROD_CLS_CODE, B.PROD_NAME, B.BRAND_ID, " +
			"B.UID_ADOPTED, B.EDITION, A.UNIT_PRICE, A.DISC_RATE, " +
			"A.FNL_PRICE, A.QTY, A.VAL " +
			"FROM (TSU_DTL A LEFT OUTER JOIN PROD_CLS B ON " +
			"(A.PROD_CLS_ID = B.PROD_CLS_ID))";

	/**
	 * Shop query resolving each shop's number through SYS_UNIT_OWNER keyed by the shop's own
	 * owner, and its name through SYS_UNIT.
	 */
	private static final String tsuShopQuery = "SELECT A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM," +
			" B.UNIT_NAME AS SHOP_NAME FROM (((TSU_SHOP A LEFT OUTER JOIN SHOP D ON " +
			"(A.SHOP_ID = D.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) " +
			"LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D.SHOP_ID = C.UNIT_ID AND D.OWNER_ID = C.OWNER_ID))"; 		
	
	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailSuiteHome#getStructure(com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> dataHolder, 
			VariantHolder<String> errorHolder) throws RemoteException{
		// Any failure is written into errorHolder and reported as false rather than thrown.
		try {
			// A caller can pass its own array; a null slot in that array is skipped below, so only
			// the wanted parts get a structure.
			if (dataHolder.value==null){
				dataHolder.value = new RecordSet[3];
				((RecordSet[]) dataHolder.value)[0] = new TransientRecordSet();
				((RecordSet[]) dataHolder.value)[1] = new TransientRecordSet();
				((RecordSet[]) dataHolder.value)[2] = new TransientRecordSet();
			}
			
			RecordSet tsuSet = ((RecordSet[]) dataHolder.value)[0];
			RecordSet tsuDtlSet = ((RecordSet[]) dataHolder.value)[1];
			RecordSet tsuShopSet = ((RecordSet[]) dataHolder.value)[2];
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// The condition 1 = 2 matches no row, so loading only copies the column layout into
			// the record set and leaves it empty.
			stmt.prepare(tsuQuery + " WHERE 1 = 2");
			
			ResultSet rs = stmt.executeQuery();
			
			if (tsuSet != null)
				RecordSetHelper.loadFromResultSet(rs, tsuSet);
			
			if (tsuDtlSet != null){
				stmt.prepare(tsuDtlQuery + " WHERE 1 = 2");
				rs = stmt.executeQuery();
				
				RecordSetHelper.loadFromResultSet(rs, tsuDtlSet);				
			}
			
			if (tsuShopSet != null){
				stmt.prepare(tsuShopQuery + " WHERE 1 = 2");
				
				rs = stmt.executeQuery();
				
				RecordSetHelper.loadFromResultSet(rs, tsuShopSet);				
			}
			
			stmt.close();
			
			return true;
		} catch (Exception e){
			// Unlike get, this method reports errors through the holder and does not throw.
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailSuiteHome#get(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try{
			BigDecimal unitId = null;
			
			Object tsuId = null;
			
			String tsuNum = null;
			
			// The key has two shapes: an Object[] of {retailer id, TSU_ID as BigDecimal or TSU_NUM
			// as String}, as returned by add in dataHolder, or a plain String TSU_NUM.
			if (key.getClass().isArray()){
				unitId = (BigDecimal) ((Object[]) key)[0];
				tsuId = ((Object[]) key)[1];
			} else {
				tsuNum = (String) key;
			}
			
			// A null dataHolder is allowed and turns the call into an existence check: all three
			// record sets stay null and only the first header row is read.
			if (dataHolder != null && dataHolder.value == null){
				dataHolder.value = new RecordSet[3];
				((RecordSet[]) dataHolder.value)[0] = new TransientRecordSet();
				((RecordSet[]) dataHolder.value)[1] = new TransientRecordSet();
				((RecordSet[]) dataHolder.value)[2] = new TransientRecordSet();
			}
			
			RecordSet tsuSet = dataHolder!=null?((RecordSet[]) dataHolder.value)[0]:null;
			RecordSet tsuDtlSet = dataHolder!=null?((RecordSet[]) dataHolder.value)[1]:null;
			RecordSet tsuShopSet = dataHolder!=null?((RecordSet[]) dataHolder.value)[2]:null;
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// Rows with status 'D' are never returned, the same rule list applies.
			String qry = tsuQuery + "WHERE A.TSU_STATUS <> :TSU_STATUS";
			
			
			// With an array key the search is limited to that retailer; a plain String key matches
			// TSU_NUM across all retailers and the first row found decides the ids used below.
			if (tsuNum == null){
				qry = qry + " AND A.RETAILER_ID = :UNIT_ID";

				// Example: key {5, 12} with 12 a BigDecimal filters on TSU_ID = 12; key {5, "S01"}
				// filters on TSU_NUM = 'S01'.
				if (tsuId instanceof BigDecimal){								
					qry = qry + " AND A.TSU_ID = :TSU_ID";
				} else {
					qry = qry + " AND A.TSU_NUM = :TSU_NUM";
				}
			} else {
				qry = qry + " AND A.TSU_NUM = :TSU_NUM";
			}
			
			stmt.prepare(qry);
			
			stmt.setString("TSU_STATUS", "D");
			
			// Parameters are bound after prepare and must mirror the branches above, one value for
			// each name that the text uses.
			if (tsuNum == null){
				stmt.setBigDecimal("UNIT_ID", unitId);
				if (tsuId instanceof BigDecimal){								
					stmt.setBigDecimal("TSU_ID", (BigDecimal) tsuId);
				} else {
					stmt.setString("TSU_NUM", (String) tsuId);
				}
			} else {
				stmt.setString("TSU_NUM", tsuNum);
			}
			
			ResultSet rs = null;

			BigDecimal tmpTsuId = null;
			
			boolean ret = false;
			
			rs = stmt.executeQuery();
			
			// The details and shops are looked up by the retailer and TSU_ID read from the first
			// found header, not by the key, so a number key still reaches the child rows.
			if (tsuSet != null) {
				RecordSetHelper.loadFromResultSet(rs, tsuSet);
				
				ret = tsuSet.recordCount() > 0;
				
				if (ret) {
					unitId = tsuSet.getRecord(0).getField("RETAILER_ID").getNumber();
					tmpTsuId = tsuSet.getRecord(0).getField("TSU_ID").getNumber();
				}
				
			} else {
				// Without a record set only the first row is read, then the cursor is closed
				// before the statement is prepared again.
				ret = rs.next();
				
				if (ret) {
					unitId = rs.getBigDecimal("RETAILER_ID");
					tmpTsuId = rs.getBigDecimal("TSU_ID");
				}
				
				rs.close();
			}
			
			// If no header was found, tmpTsuId is still null here, and with a number key unitId is
			// null too.
			if (tsuDtlSet != null){
				stmt.prepare(tsuDtlQuery + " WHERE A.RETAILER_ID = :UNIT_ID AND A.TSU_ID = :TSU_ID");
				
				stmt.setBigDecimal("UNIT_ID", unitId);
				
				stmt.setBigDecimal("TSU_ID", tmpTsuId);
				
				rs = stmt.executeQuery();
				
				RecordSetHelper.loadFromResultSet(rs, tsuDtlSet);				
			}
			
			if (tsuShopSet != null){
				stmt.prepare(tsuShopQuery + " WHERE A.RETAILER_ID = :UNIT_ID AND A.TSU_ID = :TSU_ID");
				
				stmt.setBigDecimal("UNIT_ID", unitId);
				
				stmt.setBigDecimal("TSU_ID", tmpTsuId);
				
				rs = stmt.executeQuery();
				
				RecordSetHelper.loadFromResultSet(rs, tsuShopSet);				
			}
			
			// A missing TSU is reported as a false result with a formatted message naming the key,
			// not as an exception.
			if (ret == false) {
				errorHolder.value = MessageFormat.format(com.jalratro.econnect.
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						com.jalratro.econnect.DataModel.getDefault().getCaption("TSU"),
						tsuNum==null?tsuId:tsuNum);
			}
			
			stmt.close();
			
			return ret;
		}catch(Exception e){
			// Exceptions here are rethrown as RemoteException, while the other methods return
			// false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailSuiteHome#list(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean list(Object constraint, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try{
			// Here dataHolder.value must be a single RecordSet, not the three-slot array used by
			// get.
			RecordSet tsuSet = (RecordSet) dataHolder.value;
			
			// Maps each output column name to its qualified SQL expression so composeSql can turn
			// filters on names such as OPR_NAME into valid conditions on the joined tables.
			HashMap<String, String> fieldLabels = new HashMap<String, String>();
			fieldLabels.put("RETAILER_ID", "A.RETAILER_ID");
			fieldLabels.put("TSU_ID", "A.TSU_ID");
			fieldLabels.put("TSU_NUM", "A.TSU_NUM");
			fieldLabels.put("TSU_NAME", "A.TSU_NAME");
			fieldLabels.put("TSU_TYPE", "A.TSU_TYPE");
			fieldLabels.put("UNLIMITED", "A.UNLIMITED");
			fieldLabels.put("TTL_QTY", "A.TTL_QTY");
			fieldLabels.put("TTL_VAL", "A.TTL_VAL");
			fieldLabels.put("TSU_STATUS", "A.TSU_STATUS");
			fieldLabels.put("OPR_ID", "A.OPR_ID");
			fieldLabels.put("OPR_NUM", "C.PRSNL_NUM");
			fieldLabels.put("OPR_NAME", "B.FULL_NAME");
			fieldLabels.put("UPD_TIME", "A.UPD_TIME");
			
			// Rows are always limited to the session's OWNER_ID, whatever the constraint holds.
			BigDecimal ownerId = (BigDecimal) com.jalratro.econnect.plant.WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			// When validate fails it has already put a message in errorHolder; the thrown
			// Exception carries that text to the catch below, which formats it back into the
			// holder.
			if (!com.jalratro.econnect.plant.WaiterFactory.
					getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class).
					validate(null, "RETAIL_SUITE_VIEW", Global.UNKNOWN_ID, errorHolder)){
				throw new Exception(errorHolder.value);
			}
			
			
			NamedStatement stmt= new NamedStatement(TxUnit.getConnection());
			
			ProvideHelper.composeSql(stmt, tsuQuery, 
					"A.RETAILER_ID = :UNIT_ID AND A.TSU_STATUS <> :TSU_STATUS", "", "", "A.TSU_NUM", constraint, fieldLabels);
			
			stmt.setBigDecimal("UNIT_ID", ownerId);
			
			stmt.setString("TSU_STATUS", "D");
			
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), tsuSet);
			
			stmt.close();
			
			return true;
		} catch (Exception e){
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailSuiteHome#add(java.lang.Object, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean add(Object constraint, Object delta,
			VariantHolder<Object> dataHolder,
			VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder)
			throws RemoteException {
		try{
			// delta must be a DeltaRecordSet array in the same header, details, shops order; a
			// shorter array ends in the catch with a rollback.
			DeltaRecordSet tsuSet = ((DeltaRecordSet[]) delta)[0]; 
			
			DeltaRecordSet tsuDtlSet = ((DeltaRecordSet[]) delta)[1]; 
			
			DeltaRecordSet tsuShopSet = ((DeltaRecordSet[]) delta)[2]; 
					
			// Exactly one header record with state 1 is accepted; anything else throws and is
			// reported through errorHolder.
			if (tsuSet.recordCount() != 1 || tsuSet.getState(0) != 1){
				throw new IllegalArgumentException();
			}
			
			BigDecimal ownerId = (BigDecimal) com.jalratro.econnect.plant.WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			if (!com.jalratro.econnect.plant.WaiterFactory.
					getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class).
					validate(null, "RETAIL_SUITE_ADD", Global.UNKNOWN_ID, errorHolder)){
				throw new Exception(errorHolder.value);
			}			
			
			SysRefNumberHome refNum = com.jalratro.econnect.plant.WaiterFactory.getWaiter(com.jalratro.workbench.config.homeintf.SysRefNumberHome.class);
			
			// TSU_ID is drawn from SysRefNumberHome under the owner, so ids are scoped per
			// retailer like the RETAILER_ID and TSU_ID pair used as key everywhere else.
			BigDecimal tsuId = (BigDecimal) refNum.fetch("TSU_ID", ownerId, 1);
			
			// Handed back as the key shape that get, modify and remove expect, even if a later
			// step fails.
			dataHolder.value = new Object[]{ownerId, tsuId};
			
			Date now = com.jalratro.econnect.plant.WaiterFactory.getWaiter(com.jalratro.workbench.homeintf.SysInformationHome.class).now();
			
			String tsuType = tsuSet.getNewRecord(0).getField("TSU_TYPE").getString();
			
			// For type FC the totals start at zero and are filled from the details after they are
			// saved below.
			if (tsuType.equals("FC")){
				tsuSet.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
				tsuSet.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
			}
			
			// The operator and update time are written into the new record before the save, so
			// they are stored and also returned in resultHolder.
			tsuSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));

			tsuSet.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			
			tsuSet.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			
			tsuSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);					
			
			String tsuNum = tsuSet.getNewRecord(0).getField("TSU_NUM").getString();
			
			// Read before saving so the download targets can be chosen at the end; an empty value
			// selects the owner's domain map instead of a hierarchy lookup.
			String unitHierId = tsuSet.getNewRecord(0).getField("UNIT_HIER_ID").getString();
			
			ResolveHelper pmRslv = new ResolveHelper();
			
			pmRslv.db = TxUnit.getConnection();
			
			pmRslv.table = "TSU";
			
			pmRslv.option = 1;
			
			// The same map stays on the helper when table is switched to TSU_DTL and TSU_SHOP, so
			// all three saves receive the same RETAILER_ID and TSU_ID values.
			HashMap<String, Object> fkValues = new HashMap<String, Object>();
		
			fkValues.put("RETAILER_ID", ownerId);
			
			fkValues.put("TSU_ID", tsuId);			
			
			pmRslv.foreignKeyValues = fkValues;
			
			pmRslv.save(tsuSet);
			
			if (tsuDtlSet.recordCount() > 0){
				pmRslv.table = "TSU_DTL";
				
				// For other types every line gets the header's average price, so the header totals
				// must be set by the caller.
				if (!tsuType.equals("FC")){
					BigDecimal ttlVal = tsuSet.getNewRecord(0).getField("TTL_VAL").getNumber();
					
					BigDecimal ttlQty = tsuSet.getNewRecord(0).getField("TTL_QTY").getNumber();
					
					// Example: TTL_VAL 300 and TTL_QTY 4 give 75; a line with UNIT_PRICE 100 gets
					// DISC_RATE 0.75 and FNL_PRICE 75. A zero TTL_QTY or UNIT_PRICE yields an
					// infinite or NaN double, which BigDecimal.valueOf rejects with
					// NumberFormatException, rolling the whole add back.
					double avgPrice = ttlVal.doubleValue()/ttlQty.doubleValue();
					double discRate;
					for (int i = 0; i < tsuDtlSet.recordCount(); i++){
						discRate = avgPrice / tsuDtlSet.getNewRecord(i).getField("UNIT_PRICE").getDouble();
						tsuDtlSet.getNewRecord(i).getField("DISC_RATE").setNumber(BigDecimal.valueOf(discRate));
						tsuDtlSet.getNewRecord(i).getField("FNL_PRICE").setNumber(BigDecimal.valueOf(avgPrice));
					}
					
					// The prices are set on the new records before this save, so the stored lines
					// carry them.
					pmRslv.save(tsuDtlSet);
				} else {
					pmRslv.save(tsuDtlSet);
					
					// The two results come back in aggrs order, index 0 from QTY into TTL_QTY and
					// index 1 from VAL into TTL_VAL, and are copied into the header record so the
					// returned delta carries them.
					ResolveHelper.Aggregate[] aggrs = new ResolveHelper.Aggregate[2];
					
					aggrs[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
					
					aggrs[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
					
					Object[] result = pmRslv.aggregate(aggrs, "TSU");
					
					if (tsuSet.recordCount() == 1){
						tsuSet.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) result[0]);
						tsuSet.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) result[1]);
					}
				}
			}
			
			if (tsuShopSet.recordCount() > 0){
				pmRslv.table = "TSU_SHOP";
				
				pmRslv.save(tsuShopSet);
			}
			
			// Optional; when given, it receives copies of the three deltas as they stand after the
			// saves, including the generated and computed fields.
			if (resultHolder != null){
				DeltaRecordSet[] result = new DeltaRecordSet[3];
				result[0] = new DeltaRecordSet();
				result[1] = new DeltaRecordSet();
				result[2] = new DeltaRecordSet();
				
				RecordSetHelper.saveToDeltaRecordSet(tsuSet, result[0]);
				
				RecordSetHelper.saveToDeltaRecordSet(tsuDtlSet, result[1]);
				
				RecordSetHelper.saveToDeltaRecordSet(tsuShopSet, result[2]);
				
				resultHolder.value = result;
			}			 
			
			com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome dataExchangePlugIn = com.jalratro.econnect.plant.WaiterFactory.getWaiter(com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome.class);
			
			com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome downloadControl = 
				com.jalratro.econnect.plant.WaiterFactory.getWaiter(com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome.class);
			
			String[] subsysIdMap = null;
			
			
			
			// With a unit hierarchy, targets are the subsystems of the owner's unit and of every
			// unit below it in that hierarchy.
			if (unitHierId.length() > 0){
				NamedStatement stmt = new NamedStatement(TxUnit.getConnection());				

				
				stmt.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				
				stmt.setString("UNIT_HIER_ID", unitHierId);
				
				stmt.setBigDecimal("UNIT_ID", ownerId);

				ResultSet hierRes = stmt.executeQuery();
				
				// If the owner is not in the hierarchy, the path stays "#", so the pattern becomes
				// "#|%".
				String hierarchy = "#";
				
				if(hierRes.next()){
					hierarchy = hierRes.getString("HIERARCHY");
				}
				List<String> subsysIds = new ArrayList<String>();
				// A unit qualifies if it is the owner itself or its HIERARCHY starts with the
				// owner's path plus '|'; its domain is then followed through SYS_UNIT_OWNER to
				// each offline unit's SUBSYS_ID.
				stmt.prepare("SELECT D.SUBSYS_ID FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON " + 
				"(A.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON " +
				"(B.UNIT_ID = C.OWNER_ID)) INNER JOIN SYS_OFFLINE_UNIT D ON " + 
				"(C.UNIT_ID = D.UNIT_ID) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR " + 
				"A.HIERARCHY LIKE :HIERARCHY)"); 

				stmt.setString("UNIT_HIER_ID", unitHierId);
				
				stmt.setBigDecimal("UNIT_ID", ownerId);
				
				// Example: an owner path "A|B" gives the pattern "A|B|%", which matches "A|B|C"
				// and "A|B|C|D" but not "A|BX".
				stmt.setString("HIERARCHY", hierarchy + '|' + "%");
				
				hierRes = stmt.executeQuery();
				
				while(hierRes.next()){
					subsysIds.add(hierRes.getString("SUBSYS_ID"));
				}
				
				stmt.close();
								
				subsysIdMap = subsysIds.toArray(new String[0]);
			} else {
				subsysIdMap = dataExchangePlugIn.getDomainMap(ownerId);
			}
			
			
			// The TSU number is passed as both key arguments with code "O".
			downloadControl.register(subsysIdMap, 
					ownerId, "RETAIL_SUITE", tsuNum, tsuNum, "O");
			
			return true;
		} catch (Exception e){
			ExceptionFormat.format(e, errorHolder);
			
			// Every save above runs on TxUnit's connection, so marking rollback also drops the
			// header, detail and shop rows already written in this call.
			TxUnit.setRollback();
			
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailSuiteHome#modify(java.lang.Object, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean modify(Object constraint, Object delta,
			VariantHolder<Object> dataHolder,
			VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder)
			throws RemoteException {
		try{
			// The key is also handed back through dataHolder, in the same form add returns.
			if (dataHolder.value == null){
				dataHolder.value = constraint;
			}
						
			BigDecimal ownerId = (BigDecimal) ((Object[])constraint)[0];
			
			BigDecimal tsuId = (BigDecimal) ((Object[])constraint)[1];
			
			DeltaRecordSet tsuSet = ((DeltaRecordSet[]) delta)[0]; 
			
			DeltaRecordSet tsuDtlSet = ((DeltaRecordSet[]) delta)[1]; 
			
			DeltaRecordSet tsuShopSet = ((DeltaRecordSet[]) delta)[2];
			
			// Exactly one header record with state 2 is accepted here, the state add rejects.
			if (tsuSet.recordCount() != 1 || tsuSet.getState(0) != 2){
				throw new IllegalArgumentException();
			}
			
			Object ownerId2 = com.jalratro.econnect.plant.WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		
			// The key's owner must equal the session OWNER_ID by BigDecimal.equals, which also
			// compares scale, so 5 and 5.0 do not match.
			if (!ownerId2.equals(ownerId)){
				throw new IllegalArgumentException();
			}
			
			if (!com.jalratro.econnect.plant.WaiterFactory.
					getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class).
					validate(null, "RETAIL_SUITE_MODIFY", Global.UNKNOWN_ID, errorHolder)){
				throw new Exception(errorHolder.value);
			}
			
			String tsuType = tsuSet.getNewRecord(0).getField("TSU_TYPE").getString();
				
			// Old values are read before the save so the previous download targets can still be
			// found.
			String unitHierId = tsuSet.getOldRecord(0).getField("UNIT_HIER_ID").getString();
			
			String oldTsuNum = tsuSet.getOldRecord(0).getField("TSU_NUM").getString();
			
			String newUnitHierId = null;
			
			newUnitHierId = tsuSet.getNewRecord(0).getField("UNIT_HIER_ID").getString();
			
			String tsuNum = tsuSet.getNewRecord(0).getField("TSU_NUM").getString();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());				

			String[] subsysIdMap1 = null;
			
			// Old targets are needed only if the old hierarchy was set and has changed, or if the
			// number changed; otherwise subsysIdMap1 stays null and no "D" entry is registered.
			if ((unitHierId.length() > 0 && !unitHierId.equals(newUnitHierId))
					|| !oldTsuNum.equals(tsuNum)){
				List<String> subsysIds = new ArrayList<String>();
				stmt.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				stmt.setString("UNIT_HIER_ID", unitHierId);
				stmt.setBigDecimal("UNIT_ID", ownerId);
				
				ResultSet hierRes = stmt.executeQuery();
				
				String hierarchy = "#";
				
				if(hierRes.next()){
					hierarchy = hierRes.getString("HIERARCHY");
				}
				
				stmt.prepare("SELECT D.SUBSYS_ID FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON " + 
				"(A.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON " +
				"(B.UNIT_ID = C.OWNER_ID)) INNER JOIN SYS_OFFLINE_UNIT D ON " + 
				"(C.UNIT_ID = D.UNIT_ID) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR " + 
				"A.HIERARCHY LIKE :HIERARCHY)"); 

				stmt.setString("UNIT_HIER_ID", unitHierId);
				
				stmt.setBigDecimal("UNIT_ID", ownerId);
				
				// Built from the old UNIT_HIER_ID, so the targets are those that received the
				// number before this change.
				stmt.setString("HIERARCHY", hierarchy + '|' + "%");
				
				hierRes = stmt.executeQuery();
				
				while(hierRes.next()){
					subsysIds.add(hierRes.getString("SUBSYS_ID"));
				}
				
				stmt.close();
								
				// The query results are used only when the old hierarchy is non-empty; a number
				// change without a hierarchy falls back to the owner's domain map.
				subsysIdMap1 = unitHierId.length() > 0 ? subsysIds.toArray(new String[0]) : com.jalratro.econnect.plant.WaiterFactory.getWaiter(com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome.class).getDomainMap(ownerId);				
			}
			
			ResolveHelper pmRslv = new ResolveHelper();
			
			pmRslv.db = TxUnit.getConnection();
			
			pmRslv.table = "TSU";
			
			pmRslv.option = 1;
			
			dataHolder.value = constraint;
			
			HashMap<String, Object> fkValues = new HashMap<String, Object>();
		
			fkValues.put("RETAILER_ID", ownerId);
			
			fkValues.put("TSU_ID", tsuId);			
			
			pmRslv.foreignKeyValues = fkValues;
			
			pmRslv.save(tsuSet);
			
			if (tsuDtlSet.recordCount() > 0){
				pmRslv.table = "TSU_DTL";
				
				// For FC the totals are then taken from the details as in add; other types keep
				// the header totals as sent, and line prices are not recomputed here.
				pmRslv.save(tsuDtlSet);
				
				if (tsuType.equals("FC")){
					ResolveHelper.Aggregate[] aggrs = new ResolveHelper.Aggregate[2];
					
					aggrs[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
					
					aggrs[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
					
					Object[] result = pmRslv.aggregate(aggrs, "TSU");
					
					if (tsuSet.recordCount() == 1){
						tsuSet.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) result[0]);
						tsuSet.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) result[1]);
					}
				}
			}
			
			if (tsuShopSet.recordCount() > 0){
				pmRslv.table = "TSU_SHOP";
				
				pmRslv.save(tsuShopSet);
			}
			
			if (resultHolder != null){
				DeltaRecordSet[] result = new DeltaRecordSet[3];
				result[0] = new DeltaRecordSet();
				result[1] = new DeltaRecordSet();
				result[2] = new DeltaRecordSet();
				
				RecordSetHelper.saveToDeltaRecordSet(tsuSet, result[0]);
				
				RecordSetHelper.saveToDeltaRecordSet(tsuDtlSet, result[1]);
				
				RecordSetHelper.saveToDeltaRecordSet(tsuShopSet, result[2]);
				
				resultHolder.value = result;
			}			 
			
			com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome dataExchangePlugIn = com.jalratro.econnect.plant.WaiterFactory.getWaiter(com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome.class);
			
			com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome downloadControl = 
				com.jalratro.econnect.plant.WaiterFactory.getWaiter(com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome.class);
			
			String[] subsysIdMap2 = null;
			
			// New targets come from the new UNIT_HIER_ID by the same two-query walk, or from the
			// domain map when it is empty.
			if (newUnitHierId.length() > 0){
				stmt.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				
				stmt.setString("UNIT_HIER_ID", newUnitHierId);
				
				stmt.setBigDecimal("UNIT_ID", ownerId);

				ResultSet hierRes = stmt.executeQuery();
				
				String hierarchy = "#";
				
				if(hierRes.next()){
					hierarchy = hierRes.getString("HIERARCHY");
				}
				List<String> subsysIds = new ArrayList<String>();
				stmt.prepare("SELECT D.SUBSYS_ID FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON " + 
				"(A.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON " +
				"(B.UNIT_ID = C.OWNER_ID)) INNER JOIN SYS_OFFLINE_UNIT D ON " + 
				"(C.UNIT_ID = D.UNIT_ID) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR " + 
				"A.HIERARCHY LIKE :HIERARCHY)"); 

				stmt.setString("UNIT_HIER_ID", newUnitHierId);
				
				stmt.setBigDecimal("UNIT_ID", ownerId);
				
				stmt.setString("HIERARCHY", hierarchy + '|' + "%");
				
				hierRes = stmt.executeQuery();
				
				while(hierRes.next()){
					subsysIds.add(hierRes.getString("SUBSYS_ID"));
				}
								
				subsysIdMap2 = subsysIds.toArray(new String[0]);
			} else {
				subsysIdMap2 = dataExchangePlugIn.getDomainMap(ownerId);
			}
			
			stmt.close();
			
			// The old number is registered with code "D" to the old targets before the new number
			// is registered with code "O" to the new ones.
			if (subsysIdMap1 != null){
				downloadControl.register(subsysIdMap1, 
						ownerId, "RETAIL_SUITE", oldTsuNum, oldTsuNum, "D");
			}
			
			downloadControl.register(subsysIdMap2, 
					ownerId, "RETAIL_SUITE", tsuNum, tsuNum, "O");
			
			return true;
		} catch (Exception e){
			ExceptionFormat.format(e, errorHolder);
			
			TxUnit.setRollback();
			
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailSuiteHome#remove(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean remove(Object constraint, VariantHolder<String> errorHolder)
			throws RemoteException {
		try{
			// constraint is the {owner, TSU_ID} pair from add; it is also passed whole to
			// removeByKey below.
			BigDecimal ownerId = (BigDecimal) ((Object[])constraint)[0];
			
			BigDecimal tsuId = (BigDecimal) ((Object[])constraint)[1];
			
			Object ownerId2 = com.jalratro.econnect.plant.WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		
			if (!ownerId2.equals(ownerId)){
				throw new IllegalArgumentException();
			}
			
			if (!com.jalratro.econnect.plant.WaiterFactory.
					getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class).
					validate(null, "RETAIL_SUITE_DELETE", Global.UNKNOWN_ID, errorHolder)){
				throw new Exception(errorHolder.value);
			}
	
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// The number and hierarchy are read before the delete because afterwards they are gone
			// and are still needed for download registration and the audit entry.
			stmt.prepare("SELECT TSU_NUM, UNIT_HIER_ID FROM TSU WHERE RETAILER_ID = :RETAILER_ID AND TSU_ID = :TSU_ID");
			
			stmt.setBigDecimal("RETAILER_ID", ownerId);
			
			stmt.setBigDecimal("TSU_ID", tsuId);
			
			ResultSet rs = stmt.executeQuery();
			
			String tsuNum = "";
			
			String unitHierId = "";
			
			// If no row matches, tsuNum and unitHierId stay empty, so targets come from the domain
			// map and an empty number is registered.
			if (rs.next()){
				tsuNum = rs.getString("TSU_NUM");
				unitHierId = rs.getString("UNIT_HIER_ID");
			}
			
			rs.close();
			
			ResolveHelper pmRslv = new ResolveHelper();
			
			pmRslv.db = TxUnit.getConnection();
			
			pmRslv.table = "TSU";
			
			// Naming TSU_DTL and TSU_SHOP as child tables lets one removeByKey call cover the
			// detail and shop rows with the header.
			pmRslv.childTables = new String[]{"TSU_DTL", "TSU_SHOP"}; 
			
			pmRslv.option = 1;
			
			pmRslv.removeByKey(constraint);
			
			com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome dataExchangePlugIn = com.jalratro.econnect.plant.WaiterFactory.getWaiter(com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome.class);
			
			com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome downloadControl = 
				com.jalratro.econnect.plant.WaiterFactory.getWaiter(com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome.class);
			
			String[] subsysIdMap = null;
			
			if (unitHierId.length() > 0){
				stmt.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				
				stmt.setString("UNIT_HIER_ID", unitHierId);
				
				stmt.setBigDecimal("UNIT_ID", ownerId);

				ResultSet hierRes = stmt.executeQuery();
				
				String hierarchy = "#";
				
				if(hierRes.next()){
					hierarchy = hierRes.getString("HIERARCHY");
				}
				List<String> subsysIds = new ArrayList<String>();
				stmt.prepare("SELECT D.SUBSYS_ID FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON " + 
				"(A.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON " +
				"(B.UNIT_ID = C.OWNER_ID)) INNER JOIN SYS_OFFLINE_UNIT D ON " + 
				"(C.UNIT_ID = D.UNIT_ID) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR " + 
				"A.HIERARCHY LIKE :HIERARCHY)"); 

				stmt.setString("UNIT_HIER_ID", unitHierId);
				
				stmt.setBigDecimal("UNIT_ID", ownerId);
				
				stmt.setString("HIERARCHY", hierarchy + '|' + "%");
				
				hierRes = stmt.executeQuery();
				
				while(hierRes.next()){
					subsysIds.add(hierRes.getString("SUBSYS_ID"));
				}
				
								
				subsysIdMap = subsysIds.toArray(new String[0]);
			} else {
				subsysIdMap = dataExchangePlugIn.getDomainMap(ownerId);
			}
			
			stmt.close();
			
			// Only code "D" is registered here, with the number read before the delete.
			downloadControl.register(subsysIdMap, 
					ownerId, "RETAIL_SUITE", tsuNum, tsuNum, "D");
			
			com.jalratro.workbench.monitor.homeintf.SysAuditHome audit = com.jalratro.econnect.plant.WaiterFactory.
					getWaiter(com.jalratro.workbench.monitor.homeintf.SysAuditHome.class);
			
			// The audit entry records the session's OWNER_CODE and the removed number under the
			// same name as the permission checked above.
			audit.audit(null, "RETAIL_SUITE_DELETE", new Object[]{com.jalratro.econnect.plant.WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), tsuNum});
			
			return true;
		} catch (Exception e){
			ExceptionFormat.format(e, errorHolder);
			// The rollback also covers the delete and the registration when the audit step fails.
			TxUnit.setRollback();
			return false;
		}
	}

}
