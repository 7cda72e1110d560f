/*
 * Reads and saves shop cash account rows (table SC), joined to shop, unit, owner and hall account
 * data, behind the ShopCashHome interface. The read methods share the SELECT in BASE_SQL.
 * getStructure runs it with a condition that matches nothing, get fetches one shop/currency pair,
 * and list and listLower add owner and permission filters through ProvideHelper. flush checks each
 * changed row against SysUserPaHome permissions, saves the delta through ResolveHelper with hooks
 * that check the linked hall account, and then audits the deleted rows. Work runs on the TxUnit
 * connection, and flush marks the transaction for rollback when an exception reaches its handler.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.finance.config.homeintf.CurrencyHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopCashHome;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

@SuppressWarnings("rawtypes")
public class ShopCashWaiter implements ShopCashHome {

  /**
   * Bundle named Res in this class's package, holding the texts of the DataExceptions raised by
   * the resolve hooks and checkHaLink.
   */
  private static final ResourceBundle messages =
      ResourceBundle.getBundle(ShopCashWaiter.class.getPackage().getName()
          + ".Res");

  /**
   * Left outer joins keep an SC row even when its shop, unit, owner-unit or hall account row is
   * missing, so those joined columns come back null. C is matched on both the shop id and the
   * shop's own OWNER_ID, so SHOP_NUM is the number registered under that owner.
   */
  private static final String BASE_SQL =
      "SELECT A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME, "
          + "A.CURR_ID, A.BALANCE, A.UNIT_ID, A.HA_ID, G.HA_NUM "
          + "FROM ((((SC A LEFT OUTER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D.SHOP_ID = C.UNIT_ID AND D.OWNER_ID = C.OWNER_ID)) "
          + "LEFT OUTER JOIN HA G ON(A.UNIT_ID = G.UNIT_ID AND A.HA_ID = G.HA_ID))";

  public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> message)
      throws RemoteException {
    try {
      // Reuses a record set supplied by the caller and creates one only when none is given.
      if (result.value == null) {
        result.value = new TransientRecordSet();
      }

      RecordSet recordSet = (RecordSet) result.value;

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      // The condition 1 = 2 matches no row, so loading the result yields an empty record set that
      // has the same columns as get and list return.
      stmt.prepare(BASE_SQL + " WHERE 1 = 2");

      ResultSet rs = stmt.executeQuery();

      RecordSetHelper.loadFromResultSet(rs, recordSet);
      stmt.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);

      return false;
    }
  }

  /**
   * requirements must be a BigDecimal array with the shop id at index 0 and the currency id at
   * index 1. A null result turns the call into an existence test.
   */
  public boolean get(Object requirements, VariantHolder<Object> result,
                     VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal shopID = ((BigDecimal[]) requirements)[0];
      BigDecimal currID = ((BigDecimal[]) requirements)[1];

      if ((result != null) && (result.value == null)) {
        result.value = new TransientRecordSet();
      }

      RecordSet recordSet = (result != null) ? (RecordSet) result.value : null;

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      stmt.prepare(BASE_SQL + " WHERE A.SHOP_ID = :SHOP_ID AND A.CURR_ID = :CURR_ID");
      stmt.setBigDecimal("SHOP_ID", shopID);
      stmt.setBigDecimal("CURR_ID", currID);

      ResultSet rs = stmt.executeQuery();

      boolean validated;

      // With a record set, the rows are loaded and success means at least one row arrived. Without
      // one, only the first row is probed.
      if (recordSet != null) {
        RecordSetHelper.loadFromResultSet(rs, recordSet);
        validated = recordSet.recordCount() > 0;
      }
      else {
        validated = rs.next();
        rs.close();
      }

      stmt.close();

      // ----- If validation failed, return a descriptive MESSAGE ----- //
      if (!validated)
        message.value = MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_UNKNOWN_OBJECT"),
            new Object[] { shopID, currID });

      // ----- Return TRUE if validation succeed ----- //
      return validated;
    }
    catch (Exception e) {
      // Unlike the other methods, failures here surface as a RemoteException instead of a false
      // return.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object requirements, VariantHolder<Object> resultSet,
                      VariantHolder<String> message) throws RemoteException {
    try {
      RecordSet recordSet = (RecordSet) resultSet.value;
      // Maps each output field name to the qualified column it comes from, for composeSql to use
      // together with requirements.
      Map fieldMap = new HashMap();

      fieldMap.put("SHOP_ID", "A.SHOP_ID");
      fieldMap.put("SHOP_NUM", "C.UNIT_NUM");
      fieldMap.put("SHOP_NAME", "B.UNIT_NAME");
      fieldMap.put("CURR_ID", "A.CURR_ID");
      fieldMap.put("BALANCE", "A.BALANCE");
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("HA_ID", "A.HA_ID");

      // The condition starts with the owner filter, so the length test below is true and " AND "
      // is added. For example, owned ids 5 and 9 give C.OWNER_ID = :OWNER_ID AND (A.SHOP_ID IN
      // (5,9)).
      StringBuffer condition = new StringBuffer("C.OWNER_ID = :OWNER_ID");
      SysUserPaHome userPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      VariantHolder allAccess = new VariantHolder();
      VariantHolder ownedIDs = new VariantHolder();

      // examine fills allAccess with a Boolean and ownedIDs with a BigDecimal array. A false
      // return is turned into an exception carrying its message.
      if (!userPaHome.examine(null, "SHOP_CASH_VIEW", allAccess, ownedIDs,
                              message))
        throw new Exception(message.value);

      if (!((Boolean) allAccess.value).booleanValue()) {
        BigDecimal[] entIDs = (BigDecimal[]) ownedIDs.value;

        if (condition.length() > 0)
          condition.append(" AND ");

        condition.append("(A.SHOP_ID IN (");
        for (int i = 0; i < entIDs.length; i++) {
          if (i > 0) // NOT first entry
            condition.append(",");

          condition.append(entIDs[i]);
        }
        condition.append("))");
      }
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Orders by C.UNIT_NUM. The OWNER_ID parameter is bound only after composeSql has prepared
      // the statement.
      ProvideHelper.composeSql(stmt, BASE_SQL,
          condition.toString(), "", "", "C.UNIT_NUM", requirements, fieldMap);
      stmt.setBigDecimal("OWNER_ID",
    		  (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
      stmt.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);

      return false;
    }
  }

  public boolean flush(Object toResolve, VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException {
    try {
      DeltaRecordSet says = (DeltaRecordSet) toResolve;
      BigDecimal shopID;
      SysUserPaHome userPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // This first pass only checks permissions, so a single refused row aborts the call before
      // anything is written.
      for (int i = 0; i < says.recordCount(); i++) {
        shopID = says.getNewRecord(i).getField("SHOP_ID")
            .getNumber();

        // ----- Sanity check for AUTH CONTROL logic ----- //
        if (says.getState(i) == 1) { // CREATED

          if (!userPaHome.validate(null, "SHOP_CASH_ADD", shopID, message))
            throw new Exception(message.value);
        }

        if (says.getState(i) == 2) { // MODIFIED

          // A modified row is checked against its old shop id, because the second pass below puts
          // the old SHOP_ID back into the new record.
          if (!userPaHome.validate(null, "SHOP_CASH_MODIFY",
              says.getOldRecord(i).getField("SHOP_ID").getNumber(), message))
            throw new Exception(message.value);
        }

        if (says.getState(i) == 3) { // DELETED

          if (!userPaHome.validate(null, "SHOP_CASH_DELETE", shopID, message))
            throw new Exception(message.value);
        }
      } // end for

      // ----- Rule check logic ----- //
      NamedStatement resolveStatement = new NamedStatement(TxUnit
          .getConnection());

      // ResolveHelper writes the delta into SC on the transaction connection. The listener hooks
      // run per row during save.
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "SC";
      resolveHelper.option = 1;
      resolveHelper.listener = new ResolveAdapter() {
        public boolean beforeInsert(Record record) throws DataException {
          return checkHaLink(resolveStatement, record);
        }

        public boolean beforeUpdate(Record oldRecord, Record record)
           throws DataException {
            return checkHaLink(resolveStatement, record);
        }
        
        // Deletion is refused for any nonzero balance. compareTo ignores scale, so a balance of
        // 0.00 counts as zero.
        public boolean beforeDelete(Record record) {
            try {
            	BigDecimal balance = record.getField("BALANCE").getNumber();
            	
            	if(balance.compareTo(BigDecimal.ZERO)!=0)
                    throw new DataException(messages.getString("MSG_SC_CAN_NOT_BE_DELETED_DUE_TO_NONZERO_BALANCE"));
            	
                return false;
            }
            catch (Exception e) {
                // Wraps every failure, including the nonzero-balance DataException, into a
                // DataException carrying the same message.
                throw new DataException(e.getMessage());
            }

        }
        
      };
      resolveStatement.close();
      
      // This is the same object as says, so the edits made here are what save writes.
      DeltaRecordSet dirtyDeltaRecordSet = (DeltaRecordSet) toResolve;
      for (int i = 0; i < dirtyDeltaRecordSet.recordCount(); i++) {
    	  // New rows get a zero balance whatever the client sent, and modified rows keep their old
    	  // SHOP_ID and CURR_ID, so an update cannot change the key pair. Because checkHaLink runs
    	  // on these edited records, inserting a row linked to a hall account whose balance is 100
    	  // compares 100 with 0 and is rejected.
    	  if (dirtyDeltaRecordSet.getState(i) == 1) {
    		  dirtyDeltaRecordSet.getNewRecord(i).getField("BALANCE").setNumber(BigDecimal.ZERO);
    	  }else if(dirtyDeltaRecordSet.getState(i) == 2){ 
          dirtyDeltaRecordSet.getNewRecord(i).getField("SHOP_ID").setNumber(dirtyDeltaRecordSet.getOldRecord(i).getField("SHOP_ID").getNumber());
          dirtyDeltaRecordSet.getNewRecord(i).getField("CURR_ID").setNumber(dirtyDeltaRecordSet.getOldRecord(i).getField("CURR_ID").getNumber());
    	  }
      }
      
      resolveHelper.save(dirtyDeltaRecordSet);
      
      // Return the result
      DeltaRecordSet drs = new DeltaRecordSet();

      // The caller receives a new DeltaRecordSet filled from the saved set by
      // saveToDeltaRecordSet.
      RecordSetHelper.saveToDeltaRecordSet((DeltaRecordSet) toResolve, drs);
      result.value = drs;
      CurrencyHome currencyHome = WaiterFactory.getWaiter(CurrencyHome.class);
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      String dcColumn = "";
      VariantHolder tempResult = new VariantHolder();
      // Auditing runs only after save has succeeded. Each deleted row is logged with its shop
      // number and currency name.
      for (int i = 0; i < says.recordCount(); i++) {
        // ----- Log CONTROL logic ----- //
        shopID = says.getNewRecord(i).getField("SHOP_ID")
            .getNumber();

        if (says.getState(i) == 3) { // DELETED
          dcColumn = says.getNewRecord(i).getField("SHOP_NUM")
              .getString();
          tempResult.value = new TransientRecordSet();
          String currencyName = "";
          // The currency name stays empty when the currency lookup returns false.
          if(currencyHome.get((says.getNewRecord(i).getField("CURR_ID").getNumber()), tempResult, message))
        	  currencyName = ((RecordSet) tempResult.value).getRecord(0).getField("CURR_NAME").getString();
        
          sysAuditHome.audit(null, "SHOP_CASH_DELETE", new Object[] {dcColumn, currencyName});
        }
      } // end for

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      // Marks the transaction for rollback so that rows already written by save are not committed.
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Insert and update hook. It requires a linked hall account to hold the same balance as the SC
   * row, and no other shop may link to that account.
   */
  private boolean checkHaLink(NamedStatement resolveStatement, Record record)
      {
    try {
      // Without both UNIT_ID and HA_ID there is no hall account link, so both checks are skipped.
      if((record.getField("UNIT_ID").isNull())||(record.getField("HA_ID").isNull()))
    	  return false;
    	  
      BigDecimal unitId = record.getField("UNIT_ID").getNumber();
      BigDecimal haId = record.getField("HA_ID").getNumber();

      resolveStatement
          .prepare("SELECT BALANCE FROM HA WHERE UNIT_ID=:UNIT_ID AND HA_ID=:HA_ID");
      resolveStatement.setBigDecimal("UNIT_ID", unitId);
      resolveStatement.setBigDecimal("HA_ID", haId);

      ResultSet rs = resolveStatement.executeQuery();

      if (rs != null) {
        if (rs.next()) {
          // Equality is tested with compareTo, so 50 and 50.00 match. A hall account row that does
          // not exist skips this check.
          if(rs.getBigDecimal("BALANCE").compareTo(record.getField("BALANCE").getNumber())!=0)
            throw new DataException(messages.getString("MSG_UNMATCHED_BALANCE_BETWEEN_SC_AND_HA"));
          }
      }
      // A hall account may be linked with only one shop cash account
      resolveStatement.prepare("SELECT COUNT(SHOP_ID) AS CNT FROM SC WHERE UNIT_ID = :UNIT_ID AND HA_ID = :HA_ID AND SHOP_ID <> :SHOP_ID");
      resolveStatement.setBigDecimal("UNIT_ID", unitId);
      resolveStatement.setBigDecimal("HA_ID", haId);
      // Excluding the row's own shop keeps an update of the account that already holds the link
      // from counting itself.
      resolveStatement.setBigDecimal("SHOP_ID", record.getField("SHOP_ID").getNumber());
      
      ResultSet scRs = resolveStatement.executeQuery();
      
      if(scRs.next()){
    	 if(scRs.getBigDecimal("CNT").compareTo(BigDecimal.ZERO)>0)
          throw new DataException(messages.getString("MSG_HA_CAN_NOT_LINK_WITH_MORE_THAN_ONE_SC"));		  
      }
      scRs.close();
      resolveStatement.close();
      return false;
    }
    catch (SQLException e) {
      // SQL failures are converted to DataException so they can leave the listener hooks.
      throw new DataException (e.getMessage());
    }
  }
  
  /**
   * lowerID is a unit hierarchy id. The result holds the owner's own shop cash rows plus those of
   * shops placed below the owner in that hierarchy, narrowed by permissions when access is
   * partial.
   */
  public boolean listLower(String lowerID, Object requirement, VariantHolder<Object> lowerRS, VariantHolder<String> message) throws RemoteException {
	    try {
	      SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
	      VariantHolder allAccess = new VariantHolder();
	      VariantHolder ownedIDs = new VariantHolder();

	      if (!userPaHome.examine(null, "SHOP_CASH_VIEW", allAccess, ownedIDs, message))
	        throw new Exception(message.value);
	      
	      RecordSet recordSet = (RecordSet) lowerRS.value;
	      Map fieldMap = new HashMap();

	      fieldMap.put("SHOP_ID", "A.SHOP_ID");
	      fieldMap.put("SHOP_NUM", "C.UNIT_NUM");
	      fieldMap.put("SHOP_NAME", "B.UNIT_NAME");
	      fieldMap.put("CURR_ID", "A.CURR_ID");
	      fieldMap.put("BALANCE", "A.BALANCE");
	      fieldMap.put("UNIT_ID", "A.UNIT_ID");
	      fieldMap.put("HA_ID", "A.HA_ID");
	      
	      // The inner join with Z keeps only shops that have a SYS_UNIT_HIER_DTL row, and supplies
	      // the path that the hierarchy LIKE tests use.
	      String baseSql = BASE_SQL + " INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.SHOP_ID = Z.UNIT_ID)"; 
	      String ownerHierarchy = null;
	      NamedStatement stmt = null;
          ResultSet rs = null;
	      
          stmt = new NamedStatement(TxUnit.getConnection());
          BigDecimal ownerID =  (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
          // Reads the session owner's path in the requested hierarchy. ownerHierarchy stays null
          // when the owner has no entry there.
          stmt.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
          stmt.setString("UNIT_HIER_ID", lowerID);
          stmt.setBigDecimal("UNIT_ID", ownerID);
          rs = stmt.executeQuery();
          if(rs.next())
              ownerHierarchy = rs.getString("HIERARCHY");
          
          rs.close();
	      
	      // Starts empty here, unlike list, so no " AND " is added before the first clause.
	      StringBuffer condition = new StringBuffer();
          if (!((Boolean) allAccess.value).booleanValue()) {
            BigDecimal[] entIDs = (BigDecimal[]) ownedIDs.value;

            if (condition.length() > 0)
              condition.append(" AND ");

            condition.append("(A.SHOP_ID IN (");
            for (int i = 0; i < entIDs.length; i++) {
              if (i > 0) 
                condition.append(",");

              condition.append(entIDs[i]);
            }
            condition.append(")");
            // Owned units that are themselves owners of other units in this hierarchy also open
            // their subtree. The EXISTS test keeps only the units listed as some row's OWNER_ID.
            if (lowerID != null) {
              StringBuffer hierarchySql = new StringBuffer();
              hierarchySql.append("SELECT A.UNIT_ID, A.HIERARCHY ");
              hierarchySql.append("FROM SYS_UNIT_HIER_DTL A ");
              hierarchySql.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");
              for (int i = 0; i < entIDs.length; i++)
              {
                  if (i > 0)
                  hierarchySql.append(",");

                  hierarchySql.append(entIDs[i]);
              }
              hierarchySql.append(")");

              hierarchySql.append(" AND EXISTS (");
              hierarchySql.append("SELECT 1 FROM SYS_UNIT_HIER_DTL B ");
              hierarchySql.append("WHERE A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.OWNER_ID)");

              stmt.prepare(hierarchySql.toString());
              stmt.setString("UNIT_HIER_ID", lowerID);
              RecordSet hierarchyRS = new RecordSet();
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), hierarchyRS);

              for (int i = 0; i < hierarchyRS.recordCount(); i++)
                condition.append(" OR Z.HIERARCHY LIKE '" + hierarchyRS.getRecord(i).getField("HIERARCHY").getString() + hierarchyRS.getRecord(i).getField("UNIT_ID").getNumber() + '|' + "%'");

            }
            // Closes the group opened by "(A.SHOP_ID IN (", so the subtree OR clauses stay inside
            // the permission filter.
            condition.append(")");
          }
          if (condition.length() > 0)
            condition.append(" AND ");
          // A row passes when the session owner owns the shop, or when the shop sits below the
          // owner in the lowerID hierarchy.
          condition.append("(C.OWNER_ID = :OWNER_ID OR (Z.UNIT_HIER_ID = :UNIT_HIER_ID AND Z.HIERARCHY LIKE :HIERARCHY))");
          
	      ProvideHelper.composeSql(stmt, baseSql, condition.toString(), "", "", "C.UNIT_NUM", requirement, fieldMap);
	      stmt.setBigDecimal("OWNER_ID", ownerID);
	      stmt.setString("UNIT_HIER_ID", lowerID);
	      // The prefix is the owner's path followed by its id. For example, path 1| and owner 4
	      // give 1|4|%.
	      stmt.setString("HIERARCHY", ownerHierarchy + ownerID + '|' + "%");
	      
	      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
	      stmt.close();

	      return true;
	    }
	    catch (Exception e) {
	      ExceptionFormat.format(e, message);

	      return false;
	    }
	}

}
