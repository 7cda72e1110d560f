/*
 * Serves customer marketing activities, each a header row in CMA keyed by retailer id and activity
 * number, with detail rows in CMA_CUST, CMA_SHOP and CMA_CGD. Callers pass the key as an Object[]
 * of {retailer id, activity number} and pass record sets in the fixed order header, customers,
 * shops, customer grades. All work runs on the TxUnit connection through NamedStatement. The write
 * methods check the session owner and a user permission, and save through ResolveHelper. They then
 * register the activity for download to subsystem domains; on any failure they mark the
 * transaction for rollback and return false. check and uncheck switch the status that
 * listValidActivity filters on, so an activity reaches that lookup only after check.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerMarketingActivityHome;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Every query string below is extended with a WHERE clause by each caller, so none of them may
 * contain its own WHERE.
 */
public class CustomerMarketingActivityWaiter implements
		CustomerMarketingActivityHome {
	/**
	 * Header query. Both joins are outer, so an activity whose OPR_ID has no personnel row, or no
	 * owner mapping for this retailer, still comes back with null OPR_NUM and OPR_NAME.
	 */
	private final static String cmaQuery = 
		"SELECT A.RETAILER_ID, A.CMA_NUM, A.CMA_NAME, A.FROM_DATE, A.TO_DATE, " +
			"A.FROM_TIME,A.UNIT_HIER_ID," +
			" A.TO_TIME, A.UNLIMITED, A.CMA_STATUS, A.CUST_LMT, A.OPR_ID, " +
			"C.PRSNL_NUM AS OPR_NUM, B.FULL_NAME AS OPR_NAME, A.UPD_TIME " +
		"FROM ((CMA A LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID)) " +
			"LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.RETAILER_ID = C.OWNER_ID AND A.OPR_ID = C.PRSNL_ID))";
	
	/**
	 * Shop detail query. SHOP (alias D) is joined only to find the shop's owner, so SYS_UNIT_OWNER
	 * can supply the shop number under that owner; the joins are outer so shop rows survive
	 * missing lookups.
	 */
	private final static String shopQuery = 
		"SELECT A.RETAILER_ID, A.CMA_NUM, A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME " +
		"FROM (((CMA_SHOP A LEFT OUTER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID)) " +
			"LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) " +
			"LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D.SHOP_ID = C.UNIT_ID AND D.OWNER_ID = C.OWNER_ID))";
	
	/**
	 * Customer-grade detail query; it reads CMA_CGD alone, with no lookups.
	 */
	private final static String custGradeQuery = 
		"SELECT A.RETAILER_ID, A.CMA_NUM, A.CUST_GRD FROM CMA_CGD A";
	
	/**
	 * Customer detail query. These joins are inner, so a customer row with no matching SYS_PRSNL
	 * or SYS_PRSNL_OWNER row is left out of the result.
	 */
	private final static String custQuery = 
		"SELECT A.RETAILER_ID, A.CMA_NUM, A.CUST_ID, A.CUST_OWNER_ID, " +
			"C.PRSNL_NUM AS CUST_NUM, B.FULL_NAME AS CUST_NAME " +
		"FROM ((CMA_CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) " +
				"INNER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND A.CUST_OWNER_ID = C.OWNER_ID))";

	/**
	 * Fills the caller's record sets with column layouts only, so a client can build empty forms.
	 * A null holder value is replaced by four new TransientRecordSets. Null slots in a supplied
	 * array are skipped, but the array must have at least four entries or the index reads fail.
	 */
	public boolean getStructure(VariantHolder<Object> recordSetsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (recordSetsHolder.value == null)
				recordSetsHolder.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
				new TransientRecordSet()
				};
			
			RecordSet cma = ((RecordSet[])recordSetsHolder.value)[0];
			RecordSet cust = ((RecordSet[])recordSetsHolder.value)[1];
			RecordSet shop = ((RecordSet[])recordSetsHolder.value)[2];
			RecordSet custGrade = ((RecordSet[])recordSetsHolder.value)[3];						

			// One statement object is re-prepared for each query and closed once at the end.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			if (cma != null) {
				// "1 = 2" is never true, so the query returns its columns and no rows, which gives
				// loadFromResultSet the layout without data.
				ns.prepare(
						cmaQuery + " WHERE 1 = 2");
				
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), cma);
			}					
			
			if (shop != null) {
				ns.prepare(
						shopQuery + " WHERE 1 = 2");
				
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), shop);
			}
			
			if (custGrade != null) {
				ns.prepare(
						custGradeQuery + " WHERE 1 = 2");
				
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), custGrade);
			}			
			
			if (cust != null) {
				ns.prepare(
						custQuery + " WHERE 1 = 2");
				
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), cust);
			}				
			
			ns.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			
			return false;		
		}
	}

	/**
	 * Loads one activity and its details by key. Unlike the other methods, a failure is rethrown
	 * as RemoteException, while a missing activity gives false plus a message in errorHolder. A
	 * null recordSetsHolder is allowed and turns the call into an existence test.
	 */
	public boolean get(Object key, VariantHolder<Object> recordSetsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal retailerId = (BigDecimal)((Object[])key)[0];			
			String cmaNum = (String)((Object[])key)[1];
			
			// A holder with a null value gets four new record sets. A shorter array supplied by
			// the caller is accepted, because the length tests below treat the missing slots as
			// not wanted.
			if (recordSetsHolder != null && recordSetsHolder.value == null) {
				recordSetsHolder.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };				
			}
			
			RecordSet cma = recordSetsHolder != null ? ((RecordSet[])recordSetsHolder.value)[0] : null;
			RecordSet cust = recordSetsHolder != null && ((RecordSet[])recordSetsHolder.value).length > 1 ? ((RecordSet[])recordSetsHolder.value)[1] : null;
			RecordSet shop = recordSetsHolder != null && ((RecordSet[])recordSetsHolder.value).length > 2 ? ((RecordSet[])recordSetsHolder.value)[2] : null;
			RecordSet custGrade = recordSetsHolder != null && ((RecordSet[])recordSetsHolder.value).length > 3 ? ((RecordSet[])recordSetsHolder.value)[3] : null;

			Connection db = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(db);
			
			boolean found;
			
			ns.prepare( 
				cmaQuery + " WHERE A.RETAILER_ID = :RETAILER_ID AND A.CMA_NUM = :CMA_NUM");
			ns.setBigDecimal("RETAILER_ID", retailerId);						
			ns.setString("CMA_NUM", cmaNum);
			
			// The header query always runs, even with no header record set, because it alone
			// decides whether the activity exists.
			ResultSet rs = ns.executeQuery();
			
			// With a header set, existence is the loaded row count. Without one, a single
			// rs.next() answers the same question and the result set is closed by hand.
			if (cma != null) {
				RecordSetHelper.loadFromResultSet(rs, cma);			
				
				found = cma.recordCount() > 0;
			} else {
				found = rs.next();
				
				rs.close();
			}
			
			// The detail sets are filled whether or not the header was found; for an unknown key
			// they simply load no rows.
			if (shop != null) {
				ns.prepare(
						shopQuery + " WHERE A.RETAILER_ID = :RETAILER_ID AND A.CMA_NUM = :CMA_NUM");
				ns.setBigDecimal("RETAILER_ID", retailerId);
				ns.setString("CMA_NUM", cmaNum);
				
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), shop);								
			}
			
			
			if (custGrade != null) {
				ns.prepare(
						custGradeQuery + " WHERE A.RETAILER_ID = :RETAILER_ID AND A.CMA_NUM = :CMA_NUM");
				ns.setBigDecimal("RETAILER_ID", retailerId);
				ns.setString("CMA_NUM", cmaNum);
				
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), custGrade);							
			}			
			
			if (cust != null) {
				ns.prepare(
						custQuery + " WHERE A.RETAILER_ID = :RETAILER_ID AND A.CMA_NUM = :CMA_NUM");
				ns.setBigDecimal("RETAILER_ID", retailerId);
				ns.setString("CMA_NUM", cmaNum);
				
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), cust);												
			}							
			
			ns.close();
			
			// The message is built from the data model's MSG_UNKNOWN_OBJECT sentence, with the
			// CMA.CMA_NUM caption and the requested number as its arguments.
			if (!found)
				errorHolder.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("CMA.CMA_NUM"), cmaNum);
			
			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists activity headers for the session's owner into the caller's record set, applying the
	 * caller's filter through ProvideHelper.
	 */
	public boolean list(Object filter, VariantHolder<Object> recordsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			RecordSet records = (RecordSet)recordsHolder.value;
			
			// Maps the field names a filter may use to the qualified columns of cmaQuery, so
			// composeSql can translate filter terms. A field missing here cannot be filtered on.
			HashMap fm = new HashMap();
			
			fm.put("RETAILER_ID", "A.RETAILER_ID");						
			fm.put("CMA_NUM", "A.CMA_NUM");
			fm.put("CMA_NAME", "A.CMA_NAME");
			fm.put("FROM_DATE", "A.FROM_DATE");			
			fm.put("TO_DATE", "A.TO_DATE");
			fm.put("FROM_TIME", "A.FROM_TIME");						
			fm.put("TO_TIME", "A.TO_TIME");
			fm.put("UNLIMITED", "A.UNLIMITED");			
			fm.put("CUST_LMT", "A.CUST_LMT");
			fm.put("CMA_STATUS", "A.CMA_STATUS");
			fm.put("OPR_ID", "A.OPR_ID");			
			fm.put("OPR_NUM", "C.PRSNL_NUM");
			fm.put("OPR_NAME", "B.FULL_NAME");
			fm.put("UPD_TIME", "A.UPD_TIME");
			
			// The retailer is always the session's OWNER_ID; callers cannot list another
			// retailer's activities.
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().
				getContext().getTopic("OWNER_ID");
			
			// The permission check writes its reason into errorHolder. Rethrowing that text sends
			// it through the same catch path as every other failure.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(
							null,
							"CUSTOMER_MARKETING_ACTIVITY_VIEW",
							Global.UNKNOWN_ID,
							errorHolder)) {
				throw new Exception(
						errorHolder.value);
			}
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// The fixed condition limits rows to the owner and drops rows whose status is "D";
			// composeSql adds the filter to the cmaQuery base.
			ProvideHelper.composeSql(ns, cmaQuery, "A.RETAILER_ID = :UNIT_ID AND A.CMA_STATUS <> :CMA_STATUS", "",
					"", "A.CMA_NUM", filter, fm);
			
			ns.setBigDecimal("UNIT_ID", ownerId);			
			ns.setString("CMA_STATUS", "D");
			
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), records);
			
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * Creates one activity. The header delta must hold exactly one record in state 1, or
	 * IllegalArgumentException is thrown before any permission check or write. On success
	 * keyHolder gets the real key, and deltaRecordSetsHolder, if given, gets copies of the saved
	 * deltas.
	 */
	public boolean add(Object key, Object deltaRecordSets,
			VariantHolder<Object> keyHolder,
			VariantHolder<Object> deltaRecordSetsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// All four delta sets must be present, because each one's recordCount() is read below.
			DeltaRecordSet cma = ((DeltaRecordSet[])deltaRecordSets)[0];
			DeltaRecordSet cust = ((DeltaRecordSet[])deltaRecordSets)[1];
			DeltaRecordSet shop = ((DeltaRecordSet[])deltaRecordSets)[2];
			DeltaRecordSet custGrade = ((DeltaRecordSet[])deltaRecordSets)[3];			
			
			if(!(cma.recordCount() == 1 && cma.getState(0) == 1))
				throw new IllegalArgumentException();
			
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().
				getContext().getTopic("OWNER_ID");
			
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(
							null,
							"CUSTOMER_MARKETING_ACTIVITY_ADD",
							Global.UNKNOWN_ID,
							errorHolder)) {
				throw new Exception(
						errorHolder.value);
			}			
			
			String cmaNum;
			
			// A number in key[1] is used as given. Otherwise the next number in the "CMA_NUM"
			// sequence for this owner is fetched. key[0] is never read, because the retailer
			// always comes from the session.
			if (key != null && ((Object[])key)[1] != null) {
				cmaNum = (String)((Object[])key)[1];
			} else {
				cmaNum = (String)
					WaiterFactory.getWaiter(SysRefNumberHome.class).fetch(
						"CMA_NUM", ownerId, 1);
			} 
			
			keyHolder.value = new Object[] { ownerId, cmaNum };
			
			Date now = 
				WaiterFactory.getWaiter(SysInformationHome.class).now();
			
			// The operator and update-time fields are overwritten from the session user and the
			// server clock, whatever the client sent.
			cma.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().
					getContext().getTopic("USER_ID"));
			cma.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().
					getContext().getTopic("USER_NUMBER"));			
			cma.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().
					getContext().getTopic("USER_NAME"));
			cma.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
			
			// Read before saving; it chooses how the download domains are worked out at the end.
			String unitHierId = cma.getNewRecord(0).getField("UNIT_HIER_ID").getString();		
			
			// One ResolveHelper is reused for all four tables. The header is saved first with its
			// child tables named, then table and childTables are switched for each detail table.
			// The same key map goes to every save, so the detail rows are tied to this retailer
			// and number.
			ResolveHelper rh = new ResolveHelper();
			
			rh.db = TxUnit.getConnection();
			rh.table = "CMA";
			rh.option = 1;
			rh.childTables = new String[] { "CMA_SHOP", "CMA_CGD", "CMA_CUST" };
			
			HashMap fkv = new HashMap();
			
			fkv.put("RETAILER_ID", ownerId);
			fkv.put("CMA_NUM", cmaNum);
			
			rh.foreignKeyValues = fkv;
			
			rh.save(cma);
			
			// Detail tables with no delta rows are skipped entirely.
			if (shop.recordCount() > 0) {
				rh.table = "CMA_SHOP";
				rh.childTables = null;
				
				rh.save(shop);
			} 
			
			if (cust.recordCount() > 0) {
				rh.table = "CMA_CUST";
				rh.childTables = null;
				
				rh.save(cust);										
			}
			
			if (custGrade.recordCount() > 0) {
				rh.table = "CMA_CGD";
				rh.childTables = null;
				
				rh.save(custGrade);										
			}
			
			if (deltaRecordSetsHolder != null) {
				// The copies mirror the input order (header, customers, shops, grades) in the
				// first four slots of the returned array.
				DeltaRecordSet[] cloneDRSes = new DeltaRecordSet[] 
					{ new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet()};
				
				RecordSetHelper.saveToDeltaRecordSet(cma, cloneDRSes[0]);
				RecordSetHelper.saveToDeltaRecordSet(cust, cloneDRSes[1]);
				RecordSetHelper.saveToDeltaRecordSet(shop, cloneDRSes[2]);
				RecordSetHelper.saveToDeltaRecordSet(custGrade, cloneDRSes[3]);
				
				deltaRecordSetsHolder.value = cloneDRSes;
			}
			
			SysDataExchangePlugInHome sdep =
				WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
			
			SysDownloadControlHome sdch =
				WaiterFactory.getWaiter(SysDownloadControlHome.class);		
			
			ArrayList domainArrayList = null;
			
			String[] domainArray;
			
			// With a unit hierarchy set, the target domains are the offline subsystems of the
			// owner and of every unit below it in that hierarchy. Without one, the data-exchange
			// plug-in's domain map for the owner is used.
			if (unitHierId.length() > 0) {
				NamedStatement ns = new NamedStatement(TxUnit.getConnection());
				
				ns.prepare(
						"SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				
				ns.setString("UNIT_HIER_ID", unitHierId);
				ns.setBigDecimal("UNIT_ID", ownerId);
				
				ResultSet rs = ns.executeQuery();					
					
				// "#" is used when the owner has no row in this hierarchy, so the LIKE pattern
				// below is still built from a defined string.
				String uhdHierarchy = "#";
					
				if (rs.next()) 
					uhdHierarchy = rs.getString("HIERARCHY");
					
				domainArrayList = new ArrayList();
				
				ns.prepare(
						"SELECT D.SUBSYS_ID " +
						"FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID)) " +
								"INNER JOIN SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID)) " +
								"INNER JOIN SYS_OFFLINE_UNIT D ON (C.UNIT_ID = D.UNIT_ID) " +
						"WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND " +
							"(A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY)");
			
				ns.setString("UNIT_HIER_ID", unitHierId);
				ns.setBigDecimal("UNIT_ID", ownerId);
				// The "|%" suffix matches descendants only. For example, a HIERARCHY of "P" gives
				// the pattern "P|%", which matches "P|Q" but not "PQ"; the owner itself is matched
				// by the UNIT_ID test instead.
				ns.setString("HIERARCHY", uhdHierarchy + "|%");
					
				rs = ns.executeQuery();
					
				while (rs.next()) 
					domainArrayList.add(rs.getString("SUBSYS_ID"));
				
				ns.close();
				
				domainArray = (String[])domainArrayList.toArray(new String[0]);
		
			} else 
				domainArray = sdep.getDomainMap(ownerId);	
			
			// Registers the new activity under type CUSTOMER_MARKETING_ACTIVITY with code "O" for
			// every domain found; an empty domain array registers for no domain.
			sdch.register(domainArray, ownerId,
					"CUSTOMER_MARKETING_ACTIVITY", cmaNum,
					cmaNum, "O");			
						
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();
			
			return false;
		}
	}

	/**
	 * Updates one activity. The header delta must hold one record in state 2, and the key's
	 * retailer must equal the session owner. When the unit hierarchy changes, the activity is
	 * withdrawn from the old domains ("D") before it is registered to the new ones ("O").
	 */
	public boolean modify(Object key, Object deltaRecordSets,
			VariantHolder<Object> keyHolder,
			VariantHolder<Object> deltaRecordSetsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal retailerId = (BigDecimal)((Object[])key)[0];
			String cmaNum = (String)((Object[])key)[1];
			DeltaRecordSet cma = ((DeltaRecordSet[])deltaRecordSets)[0];
			DeltaRecordSet cust = ((DeltaRecordSet[])deltaRecordSets)[1];
			DeltaRecordSet shop = ((DeltaRecordSet[])deltaRecordSets)[2];
			DeltaRecordSet custGrade = ((DeltaRecordSet[])deltaRecordSets)[3];
							
			if(!(cma.recordCount() == 1 && cma.getState(0) == 2))
				throw new IllegalArgumentException();								
			
			// The key cannot change on modify, so the incoming key is passed back as it is.
			keyHolder.value = key;
			
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(retailerId))
				throw new IllegalArgumentException();			
				
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(
							null,
							"CUSTOMER_MARKETING_ACTIVITY_MODIFY",
							Global.UNKNOWN_ID,
							errorHolder)) {
				throw new Exception(
						errorHolder.value);
			}										

			// Both old and new hierarchy ids come from the header delta, not the database, so they
			// are only as accurate as the record the client sent.
			String oldUnitHierId = cma.getOldRecord(0).getField("UNIT_HIER_ID").getString();
			String newUnitHierId = cma.getNewRecord(0).getField("UNIT_HIER_ID").getString();
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			ArrayList oldDomainArrayList = null;
			
			String[] oldDomainArray = null;
			
			// Old domains are collected only when there was an old hierarchy and it differs from
			// the new one. An unchanged hierarchy leaves oldDomainArray null, so no removal is
			// registered.
			if (oldUnitHierId.length() > 0 && 
					!oldUnitHierId.equals(newUnitHierId)) {
				

				oldDomainArrayList = new ArrayList();		
				
				ns.prepare(
						"SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				
				ns.setString("UNIT_HIER_ID", oldUnitHierId);
				ns.setBigDecimal("UNIT_ID", retailerId);
				
				ResultSet rs = ns.executeQuery();					
					
				String uhdHierarchy = "#";
					
				if (rs.next()) 
					uhdHierarchy = rs.getString("HIERARCHY");		
				
				ns.prepare(
						"SELECT D.SUBSYS_ID " +
						"FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID)) " +
								"INNER JOIN SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID)) " +
								"INNER JOIN SYS_OFFLINE_UNIT D ON (C.UNIT_ID = D.UNIT_ID) " +
						"WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND " +
							"(A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY)");
			
				ns.setString("UNIT_HIER_ID", oldUnitHierId);
				ns.setBigDecimal("UNIT_ID", retailerId);
				ns.setString("HIERARCHY", uhdHierarchy + "|%");
					
				rs = ns.executeQuery();
					
				while (rs.next()) 
					oldDomainArrayList.add(rs.getString("SUBSYS_ID"));
				
				ns.close();
				
				oldDomainArray = 
					(String[])oldDomainArrayList.toArray(new String[0]);
			
			}
			
			ResolveHelper rh = new ResolveHelper();
			
			rh.db = TxUnit.getConnection();
			rh.table = "CMA";
			// Same save order as add: header first, then each non-empty detail table with
			// childTables cleared.
			rh.childTables = new String[] { "CMA_SHOP", "CMA_CGD", "CMA_CUST" };
			rh.option = 1;
			
			HashMap fkv = new HashMap();
			
			fkv.put("RETAILER_ID", retailerId);
			fkv.put("CMA_NUM", cmaNum);
			
			rh.foreignKeyValues = fkv;
			
			rh.save(cma);
			
			if (shop.recordCount() > 0) {			
				rh.table = "CMA_SHOP";
				rh.childTables = null;
				rh.foreignKeyValues = fkv;
				
				rh.save(shop);
			}
			
			if (cust.recordCount() > 0) {
				rh.table = "CMA_CUST";
				rh.childTables = null;
				rh.foreignKeyValues = fkv;
				
				rh.save(cust);						
			}
			
			if (custGrade.recordCount() > 0) {
				rh.table = "CMA_CGD";
				rh.childTables = null;
				rh.foreignKeyValues = fkv;
				
				rh.save(custGrade);						
			}						
			
			ns.close();
			
			if (deltaRecordSetsHolder != null) {
				DeltaRecordSet[] cloneDRSes = new DeltaRecordSet[] 
					{ new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet()};
				
				RecordSetHelper.saveToDeltaRecordSet(cma, cloneDRSes[0]);
				RecordSetHelper.saveToDeltaRecordSet(cust, cloneDRSes[1]);
				RecordSetHelper.saveToDeltaRecordSet(shop, cloneDRSes[2]);
				RecordSetHelper.saveToDeltaRecordSet(custGrade, cloneDRSes[3]);				
				
				deltaRecordSetsHolder.value = cloneDRSes;
			}
			
			SysDataExchangePlugInHome sdep =
				WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
			
			SysDownloadControlHome sdch =
				WaiterFactory.getWaiter(SysDownloadControlHome.class);		
			
			ArrayList newDomainArrayList = null;
			
			String[] newDomainArray = null;
			
			// Same domain resolution as add, applied to the new hierarchy. An empty new hierarchy
			// falls back to the plug-in's domain map even when an old hierarchy existed.
			if (newUnitHierId.length() > 0) {				
				ns.prepare(
						"SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				
				ns.setString("UNIT_HIER_ID", newUnitHierId);
				ns.setBigDecimal("UNIT_ID", retailerId);
				
				ResultSet rs = ns.executeQuery();					
					
				String uhdHierarchy = "#";
					
				if (rs.next()) 
					uhdHierarchy = rs.getString("HIERARCHY");
					
				newDomainArrayList = new ArrayList();
				
				ns.prepare(
						"SELECT D.SUBSYS_ID " +
						"FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID)) " +
								"INNER JOIN SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID)) " +
								"INNER JOIN SYS_OFFLINE_UNIT D ON (C.UNIT_ID = D.UNIT_ID) " +
						"WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND " +
							"(A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY)");
			
				ns.setString("UNIT_HIER_ID", newUnitHierId);
				ns.setBigDecimal("UNIT_ID", retailerId);
				ns.setString("HIERARCHY", uhdHierarchy + "|%");
					
				rs = ns.executeQuery();
					
				while (rs.next()) 
					newDomainArrayList.add(rs.getString("SUBSYS_ID"));
				
				newDomainArray = 
					(String[])newDomainArrayList.toArray(new String[0]);
		
			} else 
				newDomainArray = sdep.getDomainMap(retailerId);	
						
			ns.close();
			
			// The "D" registration to the old domains runs first, then the "O" registration to the
			// new domains. A domain in both lists gets both entries in that order.
			if (oldDomainArray != null)
				sdch.register(oldDomainArray, retailerId,
					"CUSTOMER_MARKETING_ACTIVITY", cmaNum,
					cmaNum, "D");			
			
			sdch.register(newDomainArray, retailerId,
					"CUSTOMER_MARKETING_ACTIVITY", cmaNum,
					cmaNum, "O");						
					
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();
			
			return false;
		}
	}
	
	/**
	 * Deletes an activity with its detail rows, registers the deletion for download, and writes an
	 * audit entry with the session's OWNER_CODE and the activity number.
	 */
	public boolean remove(Object key, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			BigDecimal retailerId = (BigDecimal)((Object[])key)[0];						
			String cmaNum = (String)((Object[])key)[1];
			
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(retailerId))
				throw new IllegalArgumentException();				
			
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(
							null,
							"CUSTOMER_MARKETING_ACTIVITY_DELETE",
							Global.UNKNOWN_ID,
							errorHolder)) {
				throw new Exception(
						errorHolder.value);
			}
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// UNIT_HIER_ID must be read before removeByKey, because afterwards the row is gone and
			// the download domains could not be worked out.
			ns.prepare(
					"SELECT UNIT_HIER_ID FROM CMA WHERE RETAILER_ID = :RETAILER_ID AND CMA_NUM = :CMA_NUM");
			
			ns.setBigDecimal("RETAILER_ID", retailerId);
			ns.setString("CMA_NUM", cmaNum);
			
			ResultSet unitHierIdRS = ns.executeQuery();
			
			String unitHierId = "";
			
			if (unitHierIdRS.next())
				unitHierId = unitHierIdRS.getString("UNIT_HIER_ID");
			
			unitHierIdRS.close();
			
			// A missing row and a null column are both treated as "no hierarchy", which sends
			// domain resolution to the plug-in map.
			if (unitHierId == null) unitHierId = "";
			
			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "CMA";
			rh.childTables = new String[] { "CMA_SHOP", "CMA_CGD", "CMA_CUST" };
			rh.option = 1;
			
			// Removal goes by the caller's key through ResolveHelper configured with the three
			// child tables, the same set add and modify name.
			rh.removeByKey(key);
			
			String[] domainArray;
			
			if (unitHierId.length() > 0) {
				ns.prepare(
						"SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				
				ns.setString("UNIT_HIER_ID", unitHierId);
				ns.setBigDecimal("UNIT_ID", retailerId);
				
				ResultSet rs = ns.executeQuery();
				
				String uhdHierarchy = "#";
				
				if (rs.next()) 
					uhdHierarchy = rs.getString("HIERARCHY");
				
				ArrayList domainArrayList = new ArrayList();
				
				ns.prepare(
						"SELECT D.SUBSYS_ID " +
						"FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID)) " +
								"INNER JOIN SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID)) " +
								"INNER JOIN SYS_OFFLINE_UNIT D ON (C.UNIT_ID = D.UNIT_ID) " +
						"WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND " +
							"(A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY)");
				
				ns.setString("UNIT_HIER_ID", unitHierId);
				ns.setBigDecimal("UNIT_ID", retailerId);
				ns.setString("HIERARCHY", uhdHierarchy + "|%");
				
				rs = ns.executeQuery();
				
				while (rs.next()) 
					domainArrayList.add(rs.getString("SUBSYS_ID"));
				
				domainArray = (String[])domainArrayList.toArray(new String[0]);
			} else 
				domainArray = WaiterFactory.getWaiter(
						SysDataExchangePlugInHome.class).getDomainMap(retailerId);
			
			// Deletion is registered with code "D" to the same domains an add would have targeted
			// for this hierarchy.
			WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
					domainArray, retailerId,
					"CUSTOMER_MARKETING_ACTIVITY", cmaNum,
					cmaNum, "D");
			
			ns.close();
			
			// The audit entry is written only after a delete and registration that did not throw.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null,
					"CUSTOMER_MARKETING_ACTIVITY_DELETE",
					new Object[] { WaiterFactory.getSession().getContext().
							getTopic("OWNER_CODE"), cmaNum });					
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();
			
			return false;
		}
	}
	
	/**
	 * Marks an activity checked: it sets status "A" and stamps the checker and the server time.
	 * Only status "A" rows are returned by listValidActivity, so this is what makes an activity
	 * usable there.
	 */
	public boolean check(Object key, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			BigDecimal retailerId = (BigDecimal)((Object[])key)[0];						
			String cmaNum = (String)((Object[])key)[1];
			
			Date now = 
				WaiterFactory.getWaiter(SysInformationHome.class).now();			
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(retailerId))
				throw new IllegalArgumentException();
			
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(
							null,
							"CUSTOMER_MARKETING_ACTIVITY_CHECK",
							Global.UNKNOWN_ID,
							errorHolder)) {
				throw new Exception(
						errorHolder.value);
			}
			
			// The update does not test the current status. Checking an already checked activity
			// succeeds again and refreshes CHKR_ID and CHK_TIME.
			ns.prepare(
				"UPDATE CMA SET CMA_STATUS = :CMA_STATUS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
				"WHERE RETAILER_ID = :RETAILER_ID AND CMA_NUM = :CMA_NUM");
			
			ns.setString("CMA_STATUS", "A");

			ns.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().
					getContext().getTopic("USER_ID"));
			ns.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			
			ns.setBigDecimal("RETAILER_ID", retailerId);
			ns.setString("CMA_NUM", cmaNum);
			
			// Zero updated rows means no activity has this key; that is raised as IllogicException
			// with the MSG_DOC_CAN_NOT_BE_CHECKED sentence, so the caller gets false and a
			// rollback.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), 
						DataModel.getDefault().getCaption("CMA"), cmaNum));
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();
			
			return false;
		}
	}
	
	/**
	 * Reverses check: it sets status "I" and clears the checker and check time, which removes the
	 * activity from listValidActivity results. As with check, the current status is not tested and
	 * a missing key fails with a sentence from the data model.
	 */
	public boolean uncheck(Object key, VariantHolder<String> errorHolder)
		throws RemoteException {
		try {
			BigDecimal retailerId = (BigDecimal)((Object[])key)[0];						
			String cmaNum = (String)((Object[])key)[1];
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(retailerId))
				throw new IllegalArgumentException();
			
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(
							null,
							"CUSTOMER_MARKETING_ACTIVITY_UNCHECK",
							Global.UNKNOWN_ID,
							errorHolder)) {
				throw new Exception(
						errorHolder.value);
			}
			
			ns.prepare(
				"UPDATE CMA SET CMA_STATUS = :CMA_STATUS, CHKR_ID = NULL, CHK_TIME = NULL " +
				"WHERE RETAILER_ID = :RETAILER_ID AND CMA_NUM = :CMA_NUM");
			
			ns.setString("CMA_STATUS", "I");
			
			ns.setBigDecimal("RETAILER_ID", retailerId);
			ns.setString("CMA_NUM", cmaNum);
			
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), 
						DataModel.getDefault().getCaption("CMA"), cmaNum));
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();
			
			return false;
		}
	}
	
	/**
	 * Finds the activities that apply to a shop on a given date and loads them into the caller's
	 * record set. Only status "A" is returned, and FROM_DATE and TO_DATE bound the date
	 * inclusively on both ends. FROM_TIME and TO_TIME are returned but not filtered here.
	 */
	public boolean listValidActivity(BigDecimal shopId, Date txDate, VariantHolder<Object> recordsHolder,
			VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			RecordSet records = (RecordSet)recordsHolder.value;
			
			Connection db = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(db);
			
			// If the shop is unknown, ownerId stays Global.UNKNOWN_ID, and the branches keyed on
			// the retailer then look up activities under that id.
			BigDecimal ownerId = Global.UNKNOWN_ID;
			
			ns.prepare("SELECT OWNER_ID FROM SHOP WHERE SHOP_ID = :SHOP_ID");
			ns.setBigDecimal("SHOP_ID", shopId);
			
			ResultSet rs = ns.executeQuery();
			
			if (rs.next()) {
				ownerId = rs.getBigDecimal("OWNER_ID");
			}
			
			// A UNION of four branches. (1) The owner's own activities with UNLIMITED "T". (2) The
			// owner's "F" activities that list this shop. (3) "T" activities from any retailer
			// whose unit hierarchy places the shop's owner below that retailer. (4) "F" activities
			// that list this shop, where the shop unit itself sits below the activity's retailer
			// in the activity's hierarchy. UNION drops duplicates across branches. The outer left
			// join then gives one row per customer grade, with a null CUST_GRD for an activity
			// that has no grades.
			ns.prepare(
					"SELECT A.RETAILER_ID, A.CMA_NUM, A.CMA_NAME, A.CUST_LMT, C.CUST_GRD, A.FROM_DATE, A.TO_DATE, " +
						"A.FROM_TIME, A.TO_TIME FROM (" +

					"SELECT A.RETAILER_ID, A.CMA_NUM, A.CMA_NAME, A.CUST_LMT, A.FROM_DATE, A.TO_DATE, " +
								"A.FROM_TIME, A.TO_TIME " +
					"FROM CMA A WHERE A.RETAILER_ID = :RETAILER_ID_1 AND A.UNLIMITED = :UNLIMITED_1 AND " +
						"(A.FROM_DATE <= :TX_DATE_1_1 AND A.TO_DATE >= :TX_DATE_1_2) AND A.CMA_STATUS = :CMA_STATUS_1 " +

					"UNION SELECT A.RETAILER_ID, A.CMA_NUM, A.CMA_NAME, A.CUST_LMT, A.FROM_DATE, A.TO_DATE, " +
								"A.FROM_TIME, A.TO_TIME " +
					"FROM (CMA A INNER JOIN CMA_SHOP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.CMA_NUM = B.CMA_NUM)) " +
					"WHERE A.RETAILER_ID = :RETAILER_ID_2 AND A.UNLIMITED = :UNLIMITED_2 AND " +
						"B.SHOP_ID = :SHOP_ID_2 AND " +
						"(A.FROM_DATE <= :TX_DATE_2_1 AND A.TO_DATE >= :TX_DATE_2_2) AND A.CMA_STATUS = :CMA_STATUS_2 " +

					"UNION SELECT A.RETAILER_ID, A.CMA_NUM, A.CMA_NAME, A.CUST_LMT, A.FROM_DATE, A.TO_DATE, " +
								"A.FROM_TIME, A.TO_TIME " +
					"FROM ((CMA A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.RETAILER_ID = B.UNIT_ID)) " +
							"INNER JOIN SYS_UNIT_HIER_DTL C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID)) " +
					"WHERE A.UNLIMITED = :UNLIMITED_3 AND " +
						"C.UNIT_ID = :RETAILER_ID_3 AND " +
						"C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '|%' AND " +
						"(A.FROM_DATE <= :TX_DATE_3_1 AND A.TO_DATE >= :TX_DATE_3_2) AND A.CMA_STATUS = :CMA_STATUS_3 " +

					"UNION SELECT A.RETAILER_ID, A.CMA_NUM, A.CMA_NAME, A.CUST_LMT, A.FROM_DATE, A.TO_DATE, " +
								"A.FROM_TIME, A.TO_TIME " +
					"FROM (((CMA A INNER JOIN CMA_SHOP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.CMA_NUM = B.CMA_NUM)) " +
							"INNER JOIN SYS_UNIT_HIER_DTL C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID AND A.RETAILER_ID = C.UNIT_ID)) " +
							"INNER JOIN SYS_UNIT_HIER_DTL D ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID)) " +
					"WHERE A.UNLIMITED = :UNLIMITED_4 AND " +
					"B.SHOP_ID = :SHOP_ID_4_1 AND " +
					"D.UNIT_ID = :SHOP_ID_4_2 AND " +
					"D.HIERARCHY LIKE C.HIERARCHY $+$ $NUMBERTOSTR$(C.UNIT_ID) $+$ '|%' AND " +
					"(A.FROM_DATE <= :TX_DATE_4_1 AND A.TO_DATE >= :TX_DATE_4_2) AND A.CMA_STATUS = :CMA_STATUS_4 " +
				") A LEFT OUTER JOIN CMA_CGD C ON (A.RETAILER_ID = C.RETAILER_ID AND A.CMA_NUM = C.CMA_NUM)");
			
			// Every placeholder appears once in the SQL, so each branch gets its own copies of the
			// retailer, shop, date and status values, even where they are equal. The date is
			// passed as a java.sql.Date built from txDate's millisecond value.
			ns.setBigDecimal("RETAILER_ID_1", ownerId);
			ns.setString("UNLIMITED_1", "T");
			ns.setDate("TX_DATE_1_1", new java.sql.Date(txDate.getTime()));
			ns.setDate("TX_DATE_1_2", new java.sql.Date(txDate.getTime()));
			ns.setString("CMA_STATUS_1", "A");
			
			ns.setString("UNLIMITED_2", "F");
			ns.setBigDecimal("RETAILER_ID_2", ownerId);
			ns.setBigDecimal("SHOP_ID_2", shopId);
			ns.setDate("TX_DATE_2_1", new java.sql.Date(txDate.getTime()));
			ns.setDate("TX_DATE_2_2", new java.sql.Date(txDate.getTime()));
			ns.setString("CMA_STATUS_2", "A");
			
			ns.setString("UNLIMITED_3", "T");
			ns.setBigDecimal("RETAILER_ID_3", ownerId);
			ns.setDate("TX_DATE_3_1", new java.sql.Date(txDate.getTime()));
			ns.setDate("TX_DATE_3_2", new java.sql.Date(txDate.getTime()));
			ns.setString("CMA_STATUS_3", "A");
			
			ns.setString("UNLIMITED_4", "F");
			ns.setBigDecimal("SHOP_ID_4_1", shopId);
			ns.setBigDecimal("SHOP_ID_4_2", shopId);			
			ns.setDate("TX_DATE_4_1", new java.sql.Date(txDate.getTime()));
			ns.setDate("TX_DATE_4_2", new java.sql.Date(txDate.getTime()));
			ns.setString("CMA_STATUS_4", "A");			
			
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), records);
			
			ns.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			
			return false;
		}
	}
	
	/**
	 * Tells whether a customer, identified by id and owner id, is listed on the given activity.
	 * The answer goes in valid; the return value is false only when the lookup itself fails. An
	 * activity with no customer rows gives valid = false for every customer.
	 */
	public boolean validateCustomer(BigDecimal custId, BigDecimal custOwnerId, BigDecimal retailerId, String cmaNum,
			VariantHolder<Boolean> valid, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			Connection db = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(db);
			
			ns.prepare(
					"SELECT 1 FROM CMA_CUST WHERE RETAILER_ID = :RETAILER_ID AND CMA_NUM = :CMA_NUM " +
					"AND CUST_ID = :CUST_ID AND CUST_OWNER_ID = :CUST_OWNER_ID");
			
			ns.setBigDecimal("RETAILER_ID", retailerId);
			ns.setString("CMA_NUM", cmaNum);
			ns.setBigDecimal("CUST_ID", custId);
			ns.setBigDecimal("CUST_OWNER_ID", custOwnerId);
			
			ResultSet rs = ns.executeQuery();
			
			// Any matching row makes the customer valid; the selected constant 1 is never read.
			valid.value = rs.next();
			
			rs.close();
			
			ns.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			
			return false;
		}
	}	
}
