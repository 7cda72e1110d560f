/*
 * Lists checked sales intents (SLI rows with their PSI) and internal intents (IBI rows) for the
 * session's owner unit. It also turns one chosen intent into a sales contract or an internal
 * contract that covers whatever quantity and boxes are still uncontracted. Each list method builds
 * a filtered query from a fixed join, a map of client field names to columns, and the client's
 * condition, then loads the rows into the RecordSet the caller put in dataHolder. Each generate
 * method checks the operation permission, loads the intent and its type defaults, and builds
 * header, detail and box-item record sets in the contract layout. Those sets go to the contract
 * home's add as deltas, optionally followed by confirm and check, while a passkey is granted and
 * the session OWNER_ID topic points at the intent's unit. Both the passkey and OWNER_ID are
 * restored in a finally block, and every failure ends as a message in errorHolder with a false
 * return.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.internalbusiness.config.homeintf.IbcTypeHome;
import com.jalratro.crosslink.internalbusiness.intent.homeintf.InternalIntentHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.partner.config.homeintf.PscTypeHome;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairContractGenerateHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Apart from its two SQL string constants the class keeps no state. Every method takes its
 * connection from TxUnit and its owner unit from the session context, so results depend on the
 * surrounding transaction and session.
 */
public class SalesFairContractGenerateWaiter 
implements SalesFairContractGenerateHome {

    // Base query for the sales intent list
    private static final String SLI_LIST_SQL = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.SLI_NUM, A.PSI_NUM, B.DOC_DATE, A.SLI_TYPE, B.PSI_TYPE, B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, B.VDE_INVD, B.PUI_AUTO_GEN, B.PUI_AUTO_CHK, B.PUI_GEN, B.VENDEE_ID, N.UNIT_NUM AS VENDEE_NUM, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME, B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, B.TFR_NUM, M.TFR_NAME, M.TTL_ELTD_QTY, B.RQD_CTRL, B.REQD_DATE, B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.REMARKS, B.TRAN_UNIT_ID, O.UNIT_NUM AS TRAN_UNIT_NUM, P.UNIT_NAME AS TRAN_UNIT_NAME, A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED FROM (((((((((((((((SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.UNIT_ID AND B.VENDER_ID = N.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.VENDER_ID = G.OWNER_ID AND B.DELIV_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (B.VENDER_ID = I.OWNER_ID AND B.OPR_ID = I.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN TFR M ON (B.VENDER_ID = M.VENDER_ID AND B.TFR_NUM = M.TFR_NUM))  LEFT OUTER JOIN SYS_UNIT_OWNER O ON (B.VENDER_ID = O.OWNER_ID AND B.TRAN_UNIT_ID = O.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT P ON (B.TRAN_UNIT_ID = P.UNIT_ID))";
    // Base query for the internal intent list
    private static final String IBI_LIST_SQL = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.IBI_NUM, A.DOC_DATE, A.IBI_TYPE, A.DELIV_WAREH_ID, C.UNIT_NUM AS DELIV_WAREH_NUM, D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID, E.UNIT_NUM AS RCV_WAREH_NUM, F.UNIT_NAME AS RCV_WAREH_NAME, A.TFR_NUM, O.TFR_NAME, O.TTL_ELTD_QTY, A.RQD_CTRL, A.REQD_DATE,  A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV, A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, L.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM ((((((((((((IBI A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN WAREH D1 ON (A.DELIV_WAREH_ID = D1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN WAREH F1 ON (A.RCV_WAREH_ID = F1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER E ON (F1.WAREH_ID = E.UNIT_ID AND F1.OWNER_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.CHKR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) LEFT OUTER JOIN TFR O ON (A.TFR_NUM = O.TFR_NUM)) ";

    /* (non-Javadoc)
     * @see com.jalratro.crosslink.sales.fair.homeintf.SalesFairContractGenerateHome#listSli(java.lang.String, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
     */
    public boolean listSli(
            String selectName, 
            Object selectCondition, 
            VariantHolder<Object> dataHolder, 
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // Runs before any database work. If this check raises an exception, it lands in the
            // catch below and the method returns false with the message in errorHolder.
            AttributeJudger.checkEnabled("SALES.FAIR");
            
            // The caller owns the result container: rows are loaded into this existing RecordSet,
            // not a new one. If dataHolder.value is not a RecordSet, the cast throws and the
            // method returns false.
            RecordSet list = (RecordSet)dataHolder.value;

            // Set the mapping between the select name and database field name
            HashMap<String, String> mapping = new HashMap<String, String>();
            
            // Keys are the field names a client may use in selectCondition, and values are the
            // qualified columns composeSql puts in their place. For example, a condition on
            // VENDEE_NAME becomes a test on F.UNIT_NAME. DELETED, CHECKED and CLOSED point at the
            // TFR alias M, which the fixed filter also tests.
            mapping.put("UNIT_ID", 	  "A.UNIT_ID");
            mapping.put("UNIT_CODE",  "C.UNIT_CODE");
            mapping.put("UNIT_NAME",  "C.UNIT_NAME");
            mapping.put("SLI_NUM",    "A.SLI_NUM");
            mapping.put("PSI_NUM",    "A.PSI_NUM");
            mapping.put("DOC_DATE",   "B.DOC_DATE");
            mapping.put("SLI_TYPE",	  "A.SLI_TYPE");	
        	mapping.put("PSI_TYPE",   "B.PSI_TYPE");
        	mapping.put("VENDEE_ID",     "B.VENDEE_ID");
        	mapping.put("VENDEE_NUM",    "N.UNIT_NUM");
        	mapping.put("VENDEE_CODE",   "F.UNIT_CODE");
        	mapping.put("VENDEE_NAME",   "F.UNIT_NAME");
        	mapping.put("VDE_INVD",      "B.VDE_INVD");
        	mapping.put("RCV_WAREH_ID",  "B.RCV_WAREH_ID");
        	mapping.put("RCV_WAREH_NUM", "D.UNIT_NUM");
        	mapping.put("RCV_WAREH_NAME","E.UNIT_NAME");
        	mapping.put("PUI_AUTO_GEN","B.PUI_AUTO_GEN");
        	mapping.put("PUI_AUTO_CHK","B.PUI_AUTO_CHK");
        	mapping.put("PUI_GEN","B.PUI_GEN");
        	mapping.put("DELIV_WAREH_ID",  "B.DELIV_WAREH_ID");
        	mapping.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
        	mapping.put("DELIV_WAREH_NAME","H.UNIT_NAME");
        	mapping.put("SLI_AUTO_GEN","B.SLI_AUTO_GEN");
        	mapping.put("SLI_AUTO_CHK","B.SLI_AUTO_CHK");
        	mapping.put("TFR_NUM",	 "B.TFR_NUM");
        	mapping.put("TFR_NAME",	 "M.TFR_NAME");
        	mapping.put("TTL_ELTD_QTY",	 "M.TTL_ELTD_QTY");
        	mapping.put("RQD_CTRL", 		 "B.RQD_CTRL");	
        	mapping.put("REQD_DATE", 		 "B.REQD_DATE");	
        	mapping.put("BXI_ENABLED","B.BXI_ENABLED");	
        	mapping.put("TTL_QTY", 		 "B.TTL_QTY");	
            mapping.put("TTL_BOX", 		 "B.TTL_BOX");	
            mapping.put("TTL_VAL", 		 "B.TTL_VAL");	
            mapping.put("TTL_TAX", 		 "B.TTL_TAX");	
            mapping.put("TTL_MKV", 		 "B.TTL_MKV");		
            mapping.put("OPR_ID",            "B.OPR_ID");	
            mapping.put("OPR_NUM",		 "I.PRSNL_NUM");	
            mapping.put("OPR_NAME",	   	 "J.FULL_NAME");	
            mapping.put("OP_TIME",		 "B.OP_TIME");
            mapping.put("REMARKS", 		 "B.REMARKS");
            mapping.put("CHKR_ID",	   	 "A.CHKR_ID");
        	mapping.put("CHKR_NUM",		 "K.PRSNL_NUM");
        	mapping.put("CHKR_NAME", 	 "L.FULL_NAME");			
        	mapping.put("CHK_TIME", 	 "A.CHK_TIME");			
        	mapping.put("SUSPENDED", 	 "A.SUSPENDED");				
        	mapping.put("EFFECTIVE", 	 "B.EFFECTIVE");
        	mapping.put("PROGRESS", 	 "B.PROGRESS");
        	mapping.put("CANCELLED",     "B.CANCELLED");
        	mapping.put("DELETED",       "M.DELETED");
        	mapping.put("CHECKED",       "M.CHECKED");
        	mapping.put("CLOSED",        "M.CLOSED");
        	
        	// TRAN_UNIT_* resolve through aliases O and P, the last two joins of the FROM clause.
        	// Any new entry must name an alias that appears in that clause.
        	mapping.put("TRAN_UNIT_ID",  	 "B.TRAN_UNIT_ID");
        	mapping.put("TRAN_UNIT_NUM", 	 "O.UNIT_NUM");
        	mapping.put("TRAN_UNIT_NAME",	 "P.UNIT_NAME");
            
            // Set the SQL statement (include the mapping) and input parameter
            NamedStatement nsThrill = new NamedStatement(TxUnit.getConnection());
            		
        	ProvideHelper.composeSql(nsThrill,
        			"SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.SLI_NUM, A.PSI_NUM, "
                    + "B.DOC_DATE, A.SLI_TYPE, B.PSI_TYPE, B.RCV_WAREH_ID, D.UNIT_NUM AS "
                    + "RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, B.VDE_INVD, B.PUI_AUTO_GEN, "
                    + "B.PUI_AUTO_CHK, B.PUI_GEN, B.VENDEE_ID, N.UNIT_NUM AS VENDEE_NUM, "
                    + "F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME, B.DELIV_WAREH_ID, "
                    + "G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, B.SLI_AUTO_GEN, "
                    + "B.SLI_AUTO_CHK, B.TFR_NUM, M.TFR_NAME, M.TTL_ELTD_QTY, B.RQD_CTRL, B.REQD_DATE, "
                    + "B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.OPR_ID, "
                    + "I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, B.OP_TIME, "     
                    + "B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.REMARKS, B.TRAN_UNIT_ID, "
                    + "O.UNIT_NUM AS TRAN_UNIT_NUM, P.UNIT_NAME AS TRAN_UNIT_NAME, "
                    + "A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, "
                    + "A.CHK_TIME, A.SUSPENDED " 
                    
                    + "FROM (((((((((((((((SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
                    // Query for unit_code and unit_name 
                    + "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
                    // Query for rcv_warehouse_num in current vendee's unit
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER D "
                    + "ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) "
                    // Query for rcv_warehouse_name
                    + "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) "                   
                    // Query for vendee_code & vendee_name 
                    + "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) "                     
                    // Query for vendee_num in current vender's unit 
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER N "
                    + "ON (B.VENDEE_ID = N.UNIT_ID AND B.VENDER_ID = N.OWNER_ID)) "
                    // Query for deliv_warehouse_num in current vender's unit
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER G "
                    + "ON (B.VENDER_ID = G.OWNER_ID AND B.DELIV_WAREH_ID = G.UNIT_ID)) "
                    // Query for deliv_warehouse_name
                    + "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) "
                    // Query for operator_num in current vender's unit  
                    + "LEFT OUTER JOIN SYS_PRSNL_OWNER I "
                    + "ON (B.VENDER_ID = I.OWNER_ID AND B.OPR_ID = I.PRSNL_ID)) "
                    // Query for operator_name
                    + "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " 
                    
                    // Query for checker_num in current unit
                    + "LEFT OUTER JOIN SYS_PRSNL_OWNER K "
                    + "ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
                    // Query for checker_name
                    + "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "                    
                    + "LEFT OUTER JOIN TFR M ON (B.VENDER_ID = M.VENDER_ID AND B.TFR_NUM = M.TFR_NUM)) "
                    
                    // Query for tran_unit_num in current vender's unit
                    + " LEFT OUTER JOIN SYS_UNIT_OWNER O "
                    + "ON (B.VENDER_ID = O.OWNER_ID AND B.TRAN_UNIT_ID = O.UNIT_ID)) "
                    // Query for tran_unit_name
                    + "LEFT OUTER JOIN SYS_UNIT P ON (B.TRAN_UNIT_ID = P.UNIT_ID))"
                    ,
                    "A.UNIT_ID = :UNIT_ID AND A.SUSPENDED = :SUSPENDED AND B.CANCELLED = :CANCELLED "
                    + "AND B.PROGRESS = :PROGRESS AND M.CHECKED = :CHECKED AND M.CLOSED = :CLOSED AND M.DELETED = :DELETED"
                    ,
                    "",
                    "",
                    "C.UNIT_CODE, A.SLI_NUM",
                    selectCondition,
                    mapping);
            // Limits the list to intents whose UNIT_ID is the unit registered under the session
            // topic OWNER_ID. That topic value must be a BigDecimal, or the cast throws into the
            // catch.
            nsThrill.setBigDecimal("UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID"));
            // Fixed filter values. Only intents that are not suspended and not cancelled, whose
            // PSI PROGRESS is CK, and whose TFR is checked, not closed and not deleted are listed.
            nsThrill.setString("SUSPENDED", "F");
            nsThrill.setString("CANCELLED", "F");
            nsThrill.setString("CHECKED", "T");
            nsThrill.setString("PROGRESS", "CK");
            nsThrill.setString("CLOSED", "F");
            nsThrill.setString("DELETED", "F");
            // Execute the query and transfer the data into a RecordSet object
            // using RecordSetHelper.
            
            RecordSetHelper.loadFromResultSet(nsThrill.executeQuery(), list);
            // By this point loadFromResultSet has copied every row into list, so the statement is
            // no longer needed.
            nsThrill.close();
            
            return true;
        } catch (Exception e) {
            // Any failure, including the feature check or a bad cast, becomes a message in
            // errorHolder. This method only reads, and no rollback is requested.
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }
    /*
     * @see com.jalratro.crosslink.sales.fair.homeintf.SalesFairContractGenerateHome#generateSlc(java.math.BigDecimal, java.lang.String, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
     */
    public boolean generateSlc(
            BigDecimal unitId, 
            String sliNum, 
            Object params, 
            VariantHolder<Object> dataHolder, 
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            AttributeJudger.checkEnabled("SALES.FAIR");
            
	        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
	        
	        // Checks permission for the SALES_FAIR_CONTRACT_GENERATE operation, passing
	        // Global.UNKNOWN_ID as the id. validate leaves its message in errorHolder, and that
	        // message is rethrown so the outer catch reports it before anything is written.
	        if (!sysUserPaHome.validate(
	                null,
	                "SALES_FAIR_CONTRACT_GENERATE",
	                Global.UNKNOWN_ID,
	                errorHolder)) {
	            throw new Exception(errorHolder.value);
	        }
	
	        // One NamedStatement serves every query in this method. Each prepare replaces the
	        // previous SQL, so parameters must be set after the prepare they belong to.
	        NamedStatement nsThrill = new NamedStatement(TxUnit.getConnection());
	        
	        // From here on, dataHolder refers to a local holder that passes record sets to other
	        // homes. Nothing placed in it reaches the caller.
	        dataHolder = new VariantHolder();
	        
	        // SalesIntentHome.get fills these three sets for the intent keyed by unit id and SLI
	        // number. Only index 0 is read below; its first record supplies PSI_TYPE and
	        // BXI_ENABLED.
	        dataHolder.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };
	        
	        SalesIntentHome salesLrIntentHome = WaiterFactory.getWaiter(SalesIntentHome.class);
	
	        if (!salesLrIntentHome.get( new Object[]{unitId, sliNum} , dataHolder , errorHolder )) {
	            throw new IllogicException(errorHolder.value);
	        }
	
	        RecordSet rsSli = ((RecordSet[])dataHolder.value)[0];          
	        
	        // getRecord(0) relies on get having returned at least one header record.
	        String psiType = rsSli.getRecord(0).getField("PSI_TYPE").getString();
	        
	        // For the intent's PSI type, looks up the PSC type, the SLC type joined to it, and
	        // that SLC type's AF_REQD value.
	        nsThrill.prepare("SELECT A.PSC_TYPE, B.SLC_TYPE, B.AF_REQD "    
                    + "FROM (PSI_TYPE A  INNER JOIN SLC_TYPE B "
                    + "ON (A.PSC_TYPE = B.PSC_TYPE)) "     
                    + "WHERE PSI_TYPE = :PSI_TYPE" );
	        
	        nsThrill.setString("PSI_TYPE", psiType );
	        
	        ResultSet rs = nsThrill.executeQuery();
	        
	        String pscType	= "" ;
	        String slcType = "";
	        String afReqd = ""; 
	        	        
	        // Only the first row is used. If no SLC_TYPE row matches, the three strings keep their
	        // initial values and are passed on unchanged to PscTypeHome.get and the contract
	        // header.
	        if (rs.next()) {
	        	pscType	= rs.getString("PSC_TYPE");
	        	slcType = rs.getString("SLC_TYPE");
	        	afReqd  = rs.getString("AF_REQD");
	        }
	        
	        // Reuses the holder with a single RecordSet for the PSC type definition. Record 0 of
	        // that set seeds the contract header.
	        dataHolder.value = new RecordSet();	
	        
	        if (!WaiterFactory.getWaiter(PscTypeHome.class).
	        		get(pscType, dataHolder, errorHolder)){
	        	throw new IllogicException(
	        			errorHolder.value);
	        }
	        
	        RecordSet rsPscType = (RecordSet)dataHolder.value;
	        
	        SalesContractHome salesContractHome = WaiterFactory.getWaiter(SalesContractHome.class);
	        
	        // getStructure fills four empty sets with the contract layout, read below as header,
	        // detail, box items and misc. add later receives deltas in this same order.
	        dataHolder.value = new RecordSet[] { new RecordSet(), new RecordSet(),
                    new RecordSet(), new RecordSet()};
	        
	        if (!salesContractHome.getStructure(dataHolder, errorHolder)) {
	            throw new Exception(errorHolder.value);
	        }
	        
	        RecordSet rsSlc = ((RecordSet[])dataHolder.value)[0];
	        RecordSet rsSlcDtl = ((RecordSet[])dataHolder.value)[1];
	        RecordSet rsSlcBxi = ((RecordSet[])dataHolder.value)[2];
	        RecordSet rsMisc = ((RecordSet[])dataHolder.value)[3];
	    
	        // Set familiar fields map between pscType & slcType
	        HashMap<String, String> mapping = new HashMap<String, String>();
	        // DOC_DATE, CHKR_ID and CHK_TIME are entered with a null counterpart in both maps.
	        // mapping has no other entries, so every other field is left to copyFrom's default
	        // handling.
	        mapping.put("DOC_DATE", null);
	        mapping.put("CHKR_ID", null);
	        mapping.put("CHK_TIME", null);
	        
	        HashMap<String, String> fieldsMap = new HashMap<String, String>();
	        // fieldsMap also pairs VDE_WAREH_ID with RCV_WAREH_ID and VDR_WAREH_ID with
	        // DELIV_WAREH_ID, because the contract and the intent name these warehouse fields
	        // differently.
	        fieldsMap.put("VDE_WAREH_ID", "RCV_WAREH_ID");
	        fieldsMap.put("VDR_WAREH_ID", "DELIV_WAREH_ID");
	        fieldsMap.put("DOC_DATE", null);
	        fieldsMap.put("CHKR_ID", null);
	        fieldsMap.put("CHK_TIME", null);
	        
	        // The header is a single appended record filled in three layers: PSC type defaults,
	        // then the intent's fields, then the explicit values below. Where two layers write the
	        // same field, the later one is kept.
	        Record rcdSlc = rsSlc.append();
	        
	        rcdSlc.copyFrom(rsPscType.getRecord(0), mapping);
	        
	        rcdSlc.copyFrom(rsSli.getRecord(0), fieldsMap);
	        
	        rcdSlc.getField(
	        	"SLC_TYPE").setString(slcType);
	        rcdSlc.getField(
	        	"AF_REQD").setString(afReqd);
	        rcdSlc.getField("SL_BRDG_MODE").setString("D");
            rcdSlc.getField("IS_SL_ITMD").setString("F");
	        // The SRC_DOC_TYPE, SRC_DOC_UNIT_ID and SRC_DOC_NUM triple ties the contract to this
	        // intent. The detail and box queries below subtract quantities from non-cancelled PSC
	        // rows that carry this same triple. So once this contract is added, a later run for
	        // the same intent only offers what is still left.
	        rcdSlc.getField("SRC_DOC_TYPE").setString("SLI");
            rcdSlc.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
            rcdSlc.getField("SRC_DOC_NUM").setString(sliNum);
	        // Commits the header edits into rsSlc before rsSlc is turned into a delta.
	        rcdSlc.post();
	        
	        // BXI_ENABLED on the intent decides two things: whether box items are generated, and
	        // how the detail query matches specs.
	        boolean bxiEnabled = BoolStr
					.getBoolean(rsSli.getRecord(0)
						.getField("BXI_ENABLED").getString());

			// Selects the remaining detail lines. A PSI_DTL line is kept only if an elected
			// TFR_DTL row of the same TFR and product class matches it; colour and edition must
			// agree unless MULTI_COLOR or MULTI_EDITION is F. With box items off, the spec must
			// agree or MULTI_SPEC must be F; with box items on, only MULTI_SPEC = F matches. P
			// sums QTY per product over non-cancelled PSC lines sourced from this SLI. Example:
			// QTY 100, FNL_PRICE 2.5 and 30 already contracted give QTY 70 and VAL 175. If P is
			// missing it counts as 0, and a line with 100 contracted is dropped.
			nsThrill.prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE, "
                    + "A.PROD_NAME, A.QTY_DIGIT, A.COLOR_ID, A.EDITION, A.SPEC_GRP_ID, A.SPEC_ID, "
                    + "A.LINE_NUM, A.ROW_NUM, A.REQD_DATE, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, "
                    + "A.TAX_RATE, A.MK_UNIT_PRICE, A.QTY - $IIF$(P.QTY IS NULL, 0 ,P.QTY) AS QTY, "                                                     
					+ "(A.QTY - $IIF$(P.QTY IS NULL, 0 ,P.QTY)) * A.FNL_PRICE AS VAL, A.TAX, A.MKV, A.REMARKS "        
                    + "FROM (((SELECT 'SLI' AS DOC_TYPE, A.UNIT_ID, A.SLI_NUM, B.PROD_ID, "
                    + "E.TFR_NUM, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
                    + "D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, "
                    + "B.ROW_NUM, B.REQD_DATE, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, "
					+ "B.MK_UNIT_PRICE, B.QTY, B.VAL, B.TAX, B.MKV, B.REMARKS "        
                    + "FROM ((((SLI A INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM)) "        
                    + "INNER JOIN PSI E ON (A.PSI_NUM = E.PSI_NUM)) " 
                    + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D "
					+ "ON (C.PROD_CLS_ID = D.PROD_CLS_ID))) A "
                    + "INNER JOIN (SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.TFR_NUM, "
					+ "B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC " 
					+ "FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) "
                    + "WHERE A.ELECTED = 'T') B "
                    + "ON (A.TFR_NUM = B.TFR_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND "
                    + "(A.COLOR_ID = B.COLOR_ID OR B.MULTI_COLOR = 'F') AND (A.EDITION = B.EDITION "
					+ "OR B.MULTI_EDITION = 'F') AND (" 
					+ (bxiEnabled ? "" : "A.SPEC_ID = B.SPEC_ID OR ") + "B.MULTI_SPEC = '" + "F" + "'))) "  
                    + "LEFT OUTER JOIN "
                    + "(SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID, SUM(B.QTY) "
					+ "AS QTY " 
					+ "FROM (PSC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM)) " 
					+ "WHERE A.CANCELLED = :PSC_CANCELLED "
                    + "GROUP BY A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID) P "
                    + "ON (P.SRC_DOC_TYPE = A.DOC_TYPE AND P.SRC_DOC_UNIT_ID = A.UNIT_ID " 
                    + "AND P.SRC_DOC_NUM = A.SLI_NUM AND A.PROD_ID = P.PROD_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM AND A.QTY - $IIF$(P.QTY IS NULL, 0 ,P.QTY) > 0"
					);
			// UNIT_ID and SLI_NUM pick the intent. PSC_CANCELLED = F keeps cancelled contracts out
			// of the sums, so their quantity becomes available again.
			nsThrill.setBigDecimal("UNIT_ID", unitId);
			nsThrill.setString("SLI_NUM", sliNum);
			nsThrill.setString("PSC_CANCELLED", "F");

			RecordSet psiDtl = new RecordSet();
			RecordSetHelper.loadFromResultSet(nsThrill.executeQuery(), psiDtl);

			// After clearing, the header's null entries no longer apply, and detail rows copy with
			// an empty map.
			mapping.clear();
			
			for (int i = 0; i < psiDtl.recordCount(); i++) {
				Record rcdSlcDtl = rsSlcDtl.append();
				rcdSlcDtl.copyFrom(psiDtl.getRecord(i), mapping);
				// RTNA_RATE is not among the selected columns, so each detail line gets zero here.
				// post then commits the line to rsSlcDtl.
				rcdSlcDtl.getField("RTNA_RATE").setNumber(BigDecimal.ZERO);
				rcdSlcDtl.post();
			}

			if (bxiEnabled) {
				// Selects the remaining box items, only when box items are enabled. PSI_BXI rows
				// are matched to elected TFR_DTL rows by the same colour and edition rules, but
				// only where MULTI_SPEC is F. P sums BOX over non-cancelled PSC_BXI rows from this
				// SLI, grouped by product class, colour, edition and EGN_STR. Example: BOX 12 with
				// 5 already contracted gives 7, and rows that reach 0 are dropped.
				nsThrill.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, "
                        + "A.SAT_ID, A.UNIT_QTY, A.REQD_DATE, A.BOX - $IIF$(P.BOX IS NULL, 0 ,P.BOX) AS BOX, " 
						+ "A.REMARKS "
						+ "FROM (((SELECT 'SLI' AS DOC_TYPE, A.UNIT_ID, A.SLI_NUM, B.PSI_NUM, E.TFR_NUM, "
                        + "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
                        + "B.LINE_NUM, B.SAT_ID, B.UNIT_QTY, B.REQD_DATE, B.BOX, B.REMARKS "

                        + "FROM ((SLI A INNER JOIN PSI_BXI B ON (A.PSI_NUM = B.PSI_NUM))  " 
                        + "INNER JOIN PSI E ON (A.PSI_NUM = E.PSI_NUM))  ) A "  

						+ "INNER JOIN (SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.TFR_NUM, "                                    
						+ "B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC "                                  
						+ "FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) " 
                        + "WHERE A.ELECTED = 'T') B "
						+ "ON (A.TFR_NUM = B.TFR_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND " 
						+ "(A.COLOR_ID = B.COLOR_ID OR B.MULTI_COLOR = 'F') AND (A.EDITION = B.EDITION "
						+ "OR B.MULTI_EDITION = 'F') AND (B.MULTI_SPEC = 'F'))) " 
						+ "LEFT OUTER JOIN "
						+ "(SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, " 
						+ "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, SUM(B.BOX) AS BOX "       
						+ "FROM (PSC A INNER JOIN PSC_BXI B ON (A.PSC_NUM = B.PSC_NUM)) " 
						+ "WHERE A.CANCELLED = :PSC_CANCELLED " 
						+ "GROUP BY A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, "  
						+ "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) P "   
						+ "ON (P.SRC_DOC_TYPE = A.DOC_TYPE AND P.SRC_DOC_UNIT_ID = A.UNIT_ID "    
						+ "AND P.SRC_DOC_NUM = A.SLI_NUM AND A.PROD_CLS_ID = P.PROD_CLS_ID AND " 
						+ "A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION "
						+ "AND A.EGN_STR = P.EGN_STR)) WHERE A.UNIT_ID = :UNIT_ID "
						+ "AND A.SLI_NUM = :SLI_NUM AND A.BOX - $IIF$(P.BOX IS NULL, 0, P.BOX) > 0" 
						);
				// The parameters are set again because prepare replaced the detail query and its
				// bindings.
				nsThrill.setBigDecimal("UNIT_ID", unitId);
				nsThrill.setString("SLI_NUM", sliNum);
				nsThrill.setString("PSC_CANCELLED", "F");

				RecordSet psiBxi = new RecordSet();
				RecordSetHelper.loadFromResultSet(nsThrill.executeQuery(), psiBxi);				

				mapping.clear();				

				for (int i = 0; i < psiBxi.recordCount(); i++) {
					Record rcdSlcBxi = rsSlcBxi.append();
					rcdSlcBxi.copyFrom(psiBxi.getRecord(i), mapping);
					rcdSlcBxi.post();
				}
			}

			// When no detail line remains, nothing is added. The method returns true without
			// calling add, even if box rows were found, and no contract key is produced.
			if (rsSlcDtl.recordCount() == 0) {
				nsThrill.close();
				return true;
			}

			// The deltas keep the order header, detail, box items, misc that getStructure
			// produced. rsMisc is passed on as getStructure left it.
			DeltaRecordSet[] deltaRecordSet = { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(rsSlc, deltaRecordSet[0]);
			RecordSetHelper.saveToDeltaRecordSet(rsSlcDtl, deltaRecordSet[1]);
			RecordSetHelper.saveToDeltaRecordSet(rsSlcBxi, deltaRecordSet[2]);
			RecordSetHelper.saveToDeltaRecordSet(rsMisc, deltaRecordSet[3]);
			
			// add writes the new contract's key into keyHolder, and that key is the only handle
			// confirm and check receive. returnHolder is filled by add but not read here.
			VariantHolder<Object> returnHolder = new VariantHolder<Object>();
            VariantHolder<Object> keyHolder = new VariantHolder<Object>();
			
			// Protect from owner unit illegal access
            boolean isHasPasskey = sysUserPaHome.hasPasskey();
			// The prior passkey state and OWNER_ID are saved before the switch so the finally
			// block can restore both exactly.
			BigDecimal ownerUnitId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
            
			try {
				// While this block runs, add, confirm and check see a granted passkey and find the
				// intent's unit id under OWNER_ID instead of the session's own unit.
				sysUserPaHome.grantPasskey();
			    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);          
			    
				// add stores the four deltas as a new contract. On a false return, the message in
				// errorHolder is rethrown.
				if (!salesContractHome.add(null, deltaRecordSet, keyHolder,
						returnHolder, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
                
                // params must be a HashMap holding a PROGRESS string. That value decides how far
                // the new contract is taken.
                String progress = (String)(((HashMap)params).get("PROGRESS"));
               
                // CN confirms the new contract, and RK confirms and then checks it. Any other
                // value leaves the contract as add created it, and check only ever runs after a
                // successful confirm.
                if (progress.equals("CN") && 
                    !salesContractHome.confirm(keyHolder.value, null, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
                
                if (progress.equals("RK")) {
                    
                    if (!salesContractHome.confirm
                            (keyHolder.value, null, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                    if (!salesContractHome.check
                            (keyHolder.value, null, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }
			} finally {
				// The passkey is revoked only if this method granted it, so a caller that already
				// held one keeps it. OWNER_ID is restored whether add, confirm or check succeeded
				// or threw.
				if (!isHasPasskey) {
					sysUserPaHome.revokePasskey();
				}
				
			    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerUnitId);
			}
            
            nsThrill.close();
        
        return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            // Unlike the list methods, a failure here also calls TxUnit.setRollback. This matters
            // when add has already succeeded and a later confirm or check fails.
            TxUnit.setRollback();
            return false;
        }
    }
    
    /*
     * @see com.jalratro.crosslink.sales.fair.homeintf.
     	SalesFairContractGenerateHome#listIbi(java.lang.String, 
     	java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, 
     	com.jalratro.econnect.dataformat.VariantHolder)
     */
    public boolean listIbi(
            String selectName, 
            Object selectCondition, 
            VariantHolder<Object> dataHolder, 
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // Same feature guard as listSli.
            AttributeJudger.checkEnabled("SALES.FAIR");
            
            // As in listSli, rows go into the caller's existing RecordSet, which must already sit
            // in dataHolder.value.
            RecordSet list = (RecordSet)dataHolder.value;

            // Set the mapping between the select name and database field name
            HashMap mapping = new HashMap();
            // Client field names map to IBI columns on alias A. Unit code and name come from B,
            // and the TFR status fields come from O, the alias the fixed filter tests.
            mapping.put("UNIT_ID", 		    "A.UNIT_ID");
            mapping.put("UNIT_CODE", 		"B.UNIT_CODE");
            mapping.put("UNIT_NAME", 		"B.UNIT_NAME");
            mapping.put("IBI_NUM",          "A.IBI_NUM");	
            mapping.put("DOC_DATE", 		"A.DOC_DATE");
            mapping.put("IBI_TYPE",         "A.IBI_TYPE");
            
            mapping.put("DELIV_WAREH_ID", 	"A.DELIV_WAREH_ID");
            // Warehouse numbers are resolved through WAREH (aliases D1 and F1), whose OWNER_ID
            // picks the SYS_UNIT_OWNER row. In listSli they are resolved through the vender or
            // vendee instead.
            mapping.put("DELIV_WAREH_NUM", 	"C.UNIT_NUM");
            mapping.put("DELIV_WAREH_NAME", "D.UNIT_NAME");
            mapping.put("RCV_WAREH_ID",	   	"A.RCV_WAREH_ID");
            mapping.put("RCV_WAREH_NUM", 	"E.UNIT_NUM");
            mapping.put("RCV_WAREH_NAME", 	"F.UNIT_NAME");
        	mapping.put("TFR_NUM",	 		"A.TFR_NUM");
        	mapping.put("TFR_NAME",	 		"O.TFR_NAME");
        	mapping.put("TTL_ELTD_QTY",	 	"O.TTL_ELTD_QTY");
        	mapping.put("DELETED",       	"O.DELETED");
        	mapping.put("CHECKED",       	"O.CHECKED");
        	mapping.put("CLOSED",        	"O.CLOSED");
        	mapping.put("RQD_CTRL", 		"A.RQD_CTRL");	
        	mapping.put("REQD_DATE", 		"A.REQD_DATE");	
        	mapping.put("BXI_ENABLED",      "A.BXI_ENABLED");	
        	mapping.put("TTL_QTY", 			"A.TTL_QTY");	
            mapping.put("TTL_BOX", 			"A.TTL_BOX");	
            mapping.put("TTL_VAL", 			"A.TTL_VAL");	
            mapping.put("TTL_TAX", 			"A.TTL_TAX");	
            mapping.put("TTL_MKV", 			"A.TTL_MKV");		
            mapping.put("OPR_ID",           "A.OPR_ID");	
            mapping.put("OPR_NUM",			"K.PRSNL_NUM");	
            mapping.put("OPR_NAME",	   		"L.FULL_NAME");	
            mapping.put("OP_TIME",			"A.OP_TIME");
	         	
        	mapping.put("CHKR_ID", 	   	"A.CHKR_ID");
			mapping.put("CHKR_NUM",		"M.PRSNL_NUM");
			mapping.put("CHKR_NAME",		"N.FULL_NAME");			
			mapping.put("CHK_TIME", 		"A.CHK_TIME");			
			
			mapping.put("EFFECTIVE", 	"A.EFFECTIVE");
        	mapping.put("PROGRESS", 	"A.PROGRESS");
            mapping.put("SUSPENDED", 	"A.SUSPENDED");
        	mapping.put("CANCELLED", 	"A.CANCELLED");
        	
        	mapping.put("REMARKS",       "A.REMARKS");

            // Set the SQL statement (include the mapping) and input parameter
            NamedStatement namedStatement = new NamedStatement(TxUnit.
                    getConnection());
        	// Composed the same way as listSli, ordered by B.UNIT_CODE, A.IBI_NUM. The IBI row
        	// itself carries CANCELLED and PROGRESS, and TFR O is joined on TFR_NUM alone. Its
        	// CHECKED, CLOSED and DELETED tests again drop intents that find no TFR row.
        	ProvideHelper.composeSql(namedStatement, 
        			"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.IBI_NUM, A.DOC_DATE, A.IBI_TYPE, A.DELIV_WAREH_ID, "
                    + "C.UNIT_NUM AS DELIV_WAREH_NUM, D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID, E.UNIT_NUM AS RCV_WAREH_NUM, "
                    + "F.UNIT_NAME AS RCV_WAREH_NAME, A.TFR_NUM, O.TFR_NAME, O.TTL_ELTD_QTY, A.RQD_CTRL, A.REQD_DATE,  "
                    + "A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV, A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, "
                    + "L.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME, "
					+ "A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "      
                    
                    + "FROM ((((((((((((IBI A INNER JOIN SYS_UNIT B "          
                    + "ON (A.UNIT_ID = B.UNIT_ID)) "    

                    + "LEFT OUTER JOIN WAREH D1 "
                    + "ON (A.DELIV_WAREH_ID = D1.WAREH_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER C "
                    + "ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
                    
                    + "LEFT OUTER JOIN SYS_UNIT D "
                    + "ON (A.DELIV_WAREH_ID = D.UNIT_ID)) "

                    + "LEFT OUTER JOIN WAREH F1 "
                    + "ON (A.RCV_WAREH_ID = F1.WAREH_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER E "
                    + "ON (F1.WAREH_ID = E.UNIT_ID AND F1.OWNER_ID = E.OWNER_ID)) "

                    // Query for rcv_warehouse_name
                    + "LEFT OUTER JOIN SYS_UNIT F "
                    + "ON (A.RCV_WAREH_ID = F.UNIT_ID)) "
                    // Query for operator_num
                    + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
                    // Query for operator_name
                    + "LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) " 
					// Query for checker_num
                    + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.CHKR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) "
                    // Query for checker_name
                    + "LEFT OUTER JOIN SYS_PRSNL N ON (A.CHKR_ID = N.PRSNL_ID)) "  
                    + "LEFT OUTER JOIN TFR O ON (A.TFR_NUM = O.TFR_NUM)) " 
					,
					"A.UNIT_ID = :UNIT_ID AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED = :CANCELLED "
					+ "AND A.PROGRESS = :PROGRESS AND O.CHECKED = :CHECKED AND O.CLOSED = :CLOSED AND O.DELETED = :DELETED"
					,
					"",
					"",
					"B.UNIT_CODE, A.IBI_NUM",   
					selectCondition, 
					mapping);

            // Only intents of the unit registered under the session topic OWNER_ID are listed.
            namedStatement.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("OWNER_ID"));
            
            // Same fixed values as listSli: not suspended, not cancelled, PROGRESS CK, and a TFR
            // that is checked, not closed and not deleted.
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("CHECKED", "T");
            namedStatement.setString("PROGRESS", "CK");
            namedStatement.setString("CLOSED", "F");
            namedStatement.setString("DELETED", "F");

            // Execute the query and transfer the data into a RecordSet object
            // using RecordSetHelper.
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
                    list);
            
            namedStatement.close();
            
                       
            // Return 'true' to make the waiter pass the 'list' result to the
            // client
            return true;
        } catch (Exception e) {
            // Return an error message to the client
            ExceptionFormat.format(e, errorHolder);

            return false;
        }
    }
    
    /*
     * @see com.jalratro.crosslink.sales.fair.homeintf.
     	SalesFairContractGenerateHome#generateIbc(java.math.BigDecimal, 
     	java.lang.String, java.lang.Object, com.jalratro.econnect.dataformat.
     	VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
     */
    public boolean generateIbc(
            BigDecimal unitId, 
            String ibiNum, 
            Object params, 
            VariantHolder<Object> dataHolder, 
            VariantHolder<String> errorHolder) throws RemoteException {

        try {
        	// Same feature check as generateSlc, and the same SALES_FAIR_CONTRACT_GENERATE
        	// permission follows. A refusal is rethrown before anything is read.
        	AttributeJudger.checkEnabled("SALES.FAIR");
        	
        	SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            
            if (!sysUserPaHome.validate(
                    null,
                    "SALES_FAIR_CONTRACT_GENERATE",
                    Global.UNKNOWN_ID,
                    errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // As in generateSlc, one statement serves every query and is prepared again for each
            // one.
            NamedStatement nsThrill = new NamedStatement(TxUnit.getConnection());
            
            // A local holder again; the holder the caller passed is not filled with the contract.
            dataHolder = new VariantHolder();
            
            dataHolder.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };
            
            InternalIntentHome internalIntentHome = WaiterFactory.getWaiter(InternalIntentHome.class);

            // InternalIntentHome.get fills the three sets for the unit id and IBI number. Record 0
            // of index 0 is the intent header, read for IBI_TYPE and BXI_ENABLED.
            if (!internalIntentHome.get( new Object[]{unitId, ibiNum} , dataHolder , errorHolder )) {
                throw new IllogicException(errorHolder.value);
            }

            RecordSet rsIbi = ((RecordSet[])dataHolder.value)[0];          
            
            String ibiType = rsIbi.getRecord(0).getField("IBI_TYPE").getString();

            nsThrill.prepare("SELECT A.IBC_TYPE "    
                    + "FROM IBI_TYPE A  "
                    + "WHERE A.IBI_TYPE = :IBI_TYPE" );
            
            nsThrill.setString("IBI_TYPE", ibiType );
	        
	        ResultSet rs = nsThrill.executeQuery();
	        
	        String ibcType	= "" ;
	        	        
	        // Only the first row counts. If the IBI type has no row, ibcType keeps its initial
	        // value and is passed on as it is.
	        if (rs.next()) {
	        	ibcType	= rs.getString("IBC_TYPE");
	        }
	        
	        dataHolder.value = new RecordSet();	
	        
	        // IbcTypeHome.get loads the contract type definition, whose record 0 seeds the header.
	        if (!WaiterFactory.getWaiter(IbcTypeHome.class).
	        		get(ibcType, dataHolder, errorHolder)){
	        	throw new IllogicException(
	        			errorHolder.value);
	        }
	        
	        RecordSet rsIbcType = (RecordSet)dataHolder.value;
	        
	        InternalContractHome internalContractHome = WaiterFactory.getWaiter(InternalContractHome.class);
	        
	        dataHolder.value = new RecordSet[] { new RecordSet(), new RecordSet(),
                    new RecordSet(), new RecordSet() };
	        
	        // Uses the same four-set layout as generateSlc: header, detail, box items, misc.
	        if (!internalContractHome.getStructure(dataHolder, errorHolder)) {
	            throw new Exception(errorHolder.value);
	        }

	        RecordSet rsIbc = ((RecordSet[])dataHolder.value)[0];
	        RecordSet rsIbcDtl = ((RecordSet[])dataHolder.value)[1];
	        RecordSet rsIbcBxi = ((RecordSet[])dataHolder.value)[2];
	        RecordSet rsMisc = ((RecordSet[])dataHolder.value)[3];

	        // Set familiar fields map between ibiType & ibcType
	        HashMap<String, String> mapping = new HashMap<String, String>();
	        // One map serves both header copies here. There are no warehouse renames, so apart
	        // from the three null entries the fields go to copyFrom's default handling.
	        mapping.put("DOC_DATE", null);
	        mapping.put("CHKR_ID", null);
	        mapping.put("CHK_TIME", null);

	        Record rcdIbc = rsIbc.append();
	        
	        // Type defaults are copied first, then the intent, then the fixed values below. Where
	        // two of these write the same field, the later write is kept.
	        rcdIbc.copyFrom(rsIbcType.getRecord(0), mapping);
	        rcdIbc.copyFrom(rsIbi.getRecord(0), mapping);

	        rcdIbc.getField("IBC_TYPE").setString(ibcType);
	        // PLAN_CTRL is always F for these generated contracts. The SRC_DOC triple with type
	        // IBI is what the IBC subqueries below match, so repeated runs only see what is left.
	        rcdIbc.getField("PLAN_CTRL").setString("F");
	        rcdIbc.getField("SRC_DOC_TYPE").setString("IBI");
            rcdIbc.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
            rcdIbc.getField("SRC_DOC_NUM").setString(ibiNum);
	        
	        // As in generateSlc, this flag decides whether box items are generated and how the
	        // detail query matches specs.
	        boolean bxiEnabled = BoolStr
					.getBoolean(rsIbi.getRecord(0)
						.getField("BXI_ENABLED").getString());

			// Selects the remaining IBI_DTL lines, joined to the intent by both UNIT_ID and
			// IBI_NUM. They are filtered by elected TFR_DTL rows with the same colour, edition and
			// spec rules as generateSlc, minus QTY already on non-cancelled IBC lines sourced from
			// this IBI. Example: QTY 40 with 15 contracted yields QTY 25 and VAL 25 times
			// FNL_PRICE. Only key, price and quantity columns are selected, no product codes or
			// names.
			nsThrill.prepare("SELECT A.PROD_ID, A.LINE_NUM, A.ROW_NUM, "
					+ "A.REQD_DATE, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE,"
						+ "A.TAX_RATE, A.MK_UNIT_PRICE, A.QTY - $IIF$(P.QTY IS NULL, 0 ,P.QTY) AS QTY, "                                                     
						+ "(A.QTY - $IIF$(P.QTY IS NULL, 0 ,P.QTY)) * A.FNL_PRICE AS VAL, A.TAX, A.MKV, A.REMARKS "        
						+ "FROM (((SELECT 'IBI' AS DOC_TYPE, A.UNIT_ID, A.IBI_NUM, "                    
						+ "B.PROD_ID, A.TFR_NUM, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, "                                  
						+ "C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.REQD_DATE, B.UNIT_PRICE, "
                    + "B.FNL_PRICE, B.DISC_RATE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, B.TAX, B.MKV, B.REMARKS "        
                    + "FROM (((IBI A INNER JOIN IBI_DTL B "        
                    + "ON (A.UNIT_ID = B.UNIT_ID AND A.IBI_NUM = B.IBI_NUM)) " 
                    + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D "
					+ "ON (C.PROD_CLS_ID = D.PROD_CLS_ID))) A "
                    + "INNER JOIN (SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.TFR_NUM, "
					+ "B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC " 
					+ "FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) "
                    + "WHERE A.ELECTED = 'T') B "
                    + "ON (A.TFR_NUM = B.TFR_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND "
                    + "(A.COLOR_ID = B.COLOR_ID OR B.MULTI_COLOR = 'F') AND (A.EDITION = B.EDITION "
					+ "OR B.MULTI_EDITION = 'F') AND (" 
					+ (bxiEnabled ? "" : "A.SPEC_ID = B.SPEC_ID OR ") + "B.MULTI_SPEC = '" + "F" + "'))) "  
                    + "LEFT OUTER JOIN "
                    + "(SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID, SUM(B.QTY) "
					+ "AS QTY " 
					+ "FROM (IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) " 
					+ "WHERE A.CANCELLED = :IBC_CANCELLED "
                    + "GROUP BY A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID) P "
                    + "ON (P.SRC_DOC_TYPE = A.DOC_TYPE AND P.SRC_DOC_UNIT_ID = A.UNIT_ID " 
                    + "AND P.SRC_DOC_NUM = A.IBI_NUM AND A.PROD_ID = P.PROD_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM = :IBI_NUM AND A.QTY - $IIF$(P.QTY IS NULL, 0 ,P.QTY) > 0"
					);
			nsThrill.setBigDecimal("UNIT_ID", unitId);
			nsThrill.setString("IBI_NUM", ibiNum);
			// IBC_CANCELLED = F keeps cancelled internal contracts out of the subtraction.
			nsThrill.setString("IBC_CANCELLED", "F");

			RecordSet psiDtl = new RecordSet();
			RecordSetHelper.loadFromResultSet(nsThrill.executeQuery(), psiDtl);

			mapping.clear();
			
			// Each remaining row becomes a detail line copied with the cleared, empty map.
			for (int i = 0; i < psiDtl.recordCount(); i++) {
				rsIbcDtl.append().copyFrom(psiDtl.getRecord(i), mapping);				
			}

			if (bxiEnabled) {
				// Runs only when BXI_ENABLED is set. IBI_BXI rows are matched to elected TFR_DTL
				// rows where MULTI_SPEC is F. BOX already on non-cancelled IBC_BXI rows for the
				// same source, class, colour, edition and EGN_STR is subtracted, and only positive
				// remainders are kept.
				nsThrill.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, "
                        + "A.SAT_ID, A.UNIT_QTY, A.REQD_DATE, A.BOX - $IIF$(P.BOX IS NULL, 0 ,P.BOX) AS BOX, " 
						+ "A.REMARKS "
						+ "FROM (((SELECT 'IBI' AS DOC_TYPE, A.UNIT_ID, A.IBI_NUM, A.TFR_NUM, "
                        + "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
                        + "B.LINE_NUM, B.SAT_ID, B.UNIT_QTY, B.REQD_DATE, B.BOX, B.REMARKS "

                        + "FROM (IBI A INNER JOIN IBI_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBI_NUM = B.IBI_NUM))) A "  

						+ "INNER JOIN (SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.TFR_NUM, "                                    
						+ "B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC "                                  
						+ "FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) " 
                        + "WHERE A.ELECTED = 'T') B "
						+ "ON (A.TFR_NUM = B.TFR_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND " 
						+ "(A.COLOR_ID = B.COLOR_ID OR B.MULTI_COLOR = 'F') AND (A.EDITION = B.EDITION "
						+ "OR B.MULTI_EDITION = 'F') AND (B.MULTI_SPEC = 'F'))) " 
						+ "LEFT OUTER JOIN "
						+ "(SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, " 
						+ "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, SUM(B.BOX) AS BOX "       
						+ "FROM (IBC A INNER JOIN IBC_BXI B ON (A.IBC_NUM = B.IBC_NUM)) " 
						+ "WHERE A.CANCELLED = :IBC_CANCELLED " 
						+ "GROUP BY A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, "  
						+ "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) P "   
						+ "ON (P.SRC_DOC_TYPE = A.DOC_TYPE AND P.SRC_DOC_UNIT_ID = A.UNIT_ID "    
						+ "AND P.SRC_DOC_NUM = A.IBI_NUM AND A.PROD_CLS_ID = P.PROD_CLS_ID AND " 
						+ "A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION "
						+ "AND A.EGN_STR = P.EGN_STR)) WHERE A.UNIT_ID = :UNIT_ID "
						+ "AND A.IBI_NUM = :IBI_NUM AND A.BOX - $IIF$(P.BOX IS NULL, 0 ,P.BOX) > 0" 
						);
				nsThrill.setBigDecimal("UNIT_ID", unitId);
				nsThrill.setString("IBI_NUM", ibiNum);
				nsThrill.setString("IBC_CANCELLED", "F");

				RecordSet psiBxi = new RecordSet();
				RecordSetHelper.loadFromResultSet(nsThrill.executeQuery(), psiBxi);				

				mapping.clear();				

				for (int i = 0; i < psiBxi.recordCount(); i++) {
					rsIbcBxi.append().copyFrom(psiBxi.getRecord(i), mapping);
				}
			}

			// When no detail line remains, the method returns true without adding a contract and
			// without closing the intent.
			if (rsIbcDtl.recordCount() == 0) {
				nsThrill.close();
				return true;
			}

			// The deltas follow the header, detail, box-item, misc order of the four record sets.
			DeltaRecordSet[] deltaRecordSet = { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(rsIbc, deltaRecordSet[0]);
			RecordSetHelper.saveToDeltaRecordSet(rsIbcDtl, deltaRecordSet[1]);
			RecordSetHelper.saveToDeltaRecordSet(rsIbcBxi, deltaRecordSet[2]);
			RecordSetHelper.saveToDeltaRecordSet(rsMisc, deltaRecordSet[3]);
			
			VariantHolder<Object> returnHolder = new VariantHolder<Object>();
            VariantHolder<Object> keyHolder = new VariantHolder<Object>();
			
			// Protect from owner unit illegal access
            boolean isHasPasskey = sysUserPaHome.hasPasskey();
			// The prior passkey state and OWNER_ID are saved before the switch so that the finally
			// block can restore them.
			BigDecimal ownerUnitId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
            
			try {
				// This window covers more than add, confirm and check: the progress read and the
				// intent close below also run with the passkey and the intent's unit as OWNER_ID.
				sysUserPaHome.grantPasskey();
			    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);          
			    
				if (!internalContractHome.add(null, deltaRecordSet, keyHolder,
						returnHolder, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
                
                // params must be a HashMap holding a PROGRESS string.
                String progress = (String)(((HashMap)params).get("PROGRESS"));
               
                if (progress.equals("CN") && 
                    !internalContractHome.confirm(keyHolder.value, null, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
                
                // CN confirms the new contract, and CK confirms and then checks it. Any other
                // value leaves it as added.
                if (progress.equals("CK")) {
                    
                    if (!internalContractHome.confirm
                            (keyHolder.value, null, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                    if (!internalContractHome.check
                            (keyHolder.value, null, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }
                
                // The intent's PROGRESS is read only after add and any confirm or check have run,
                // and the value decides whether the close below is needed.
                nsThrill.prepare("SELECT PROGRESS FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM"); 
    			nsThrill.setBigDecimal("UNIT_ID", unitId); 
    			nsThrill.setString("IBI_NUM", ibiNum); 
    			
    			rs = nsThrill.executeQuery(); 
    			rs.next(); 
    			String progressValue = rs.getString("PROGRESS"); 
    			rs.close(); 
                // Closing the statement here, inside the try, ends its use on the successful path
                // before the intent is closed.
                nsThrill.close();
    			
    			// Close the source intent unless it is already closed
    			if(progressValue != null && !progressValue.equals("CL")){    				
    				// close receives the same intent key used for get. A false return is rethrown,
    				// so the outer catch reports it and calls setRollback.
    				if (!internalIntentHome.close(new Object[]{unitId, ibiNum}, errorHolder)) {
    					throw new Exception(errorHolder.value);
    				}
    				
    			}
                
			} finally {
				// The passkey is revoked only if this method granted it, and the caller's OWNER_ID
				// is put back whether the block succeeded or threw.
				if (!isHasPasskey) {
					sysUserPaHome.revokePasskey();
				}
				
			    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerUnitId);
			}
                    	        
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            // As in generateSlc, a failure after add succeeded still calls TxUnit.setRollback
            // before returning false.
            TxUnit.setRollback();
            return false;
        }
        // Reached only when every step inside the try finished without throwing.
        return true;
    }
}
