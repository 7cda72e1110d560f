/*
 * Serves the per-unit product prefix settings stored in PROD_CTRL, joined to SYS_UNIT for each
 * unit's code and name. getStructure returns an empty record set with the column layout, get looks
 * up one unit's row, list runs a criteria query after a view permission check, and flush checks
 * add, modify and delete permissions, saves a delta, then audits deletions. Each method works on
 * the transaction's connection from TxUnit. list and flush report failures through the message
 * holder and return false, while get throws RemoteException.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.document.homeintf.ProductControlHome;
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
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

public class ProductControlWaiter implements ProductControlHome {
  private static final java.util.ResourceBundle messages = java.util.ResourceBundle.
      getBundle(ProductControlWaiter.class.getPackage().getName() + ".Res");
  /**
   * The query shared by every read. IS_GLOBAL is 'T' when UNIT_ID equals Global.GLOBAL_ID and 'F'
   * otherwise, through the $IIF$ placeholder. The left join keeps control rows that have no
   * matching unit, with a null code and name.
   */
  private static final
      String baseSql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, " +
                       "$IIF$(A.UNIT_ID = " + Global.GLOBAL_ID + ", '" +
                       "T" + "', '" + "F" + "') AS IS_GLOBAL, " +
                       "A.PROD_PREFIX " +
                       "FROM (PROD_CTRL A " +
                       "LEFT JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) ";

  public boolean getStructure(VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) {
    try {
      // A caller may pass an empty holder; a new TransientRecordSet is created so the column
      // layout has somewhere to load.
      if (resultHolder.value == null) {
        resultHolder.value = new TransientRecordSet();
      }
      RecordSet _rs = (RecordSet)resultHolder.value;
      NamedStatement _ns = new NamedStatement(TxUnit.getConnection());
      if (_rs != null) {
        // A.UNIT_ID <> A.UNIT_ID matches no row, so only the column layout is loaded into _rs.
        _ns.prepare(baseSql + " WHERE A.UNIT_ID <> A.UNIT_ID");
        RecordSetHelper.loadFromResultSet(_ns.executeQuery(), _rs);
      }
      _ns.close();
      return true;
    }
    catch (Exception _ex) {
      ExceptionFormat.format(_ex, messageHolder);
      return false;
    }
  }

  public boolean get(Object data, VariantHolder<Object> resultHolder,
                     VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // data must be a BigDecimal unit id; any other type raises ClassCastException, which is
      // rethrown as RemoteException below.
      BigDecimal _unitID = (BigDecimal)data;
      // With a null resultHolder the call only tests whether the unit exists: _rs stays null and
      // the else branch reads a single row.
      if ((resultHolder != null) && (resultHolder.value == null)) {
        resultHolder.value = new TransientRecordSet();
      }
      RecordSet _rs = resultHolder == null ? null : (RecordSet)resultHolder.
          value;
      java.sql.Connection _con = TxUnit.getConnection();
      NamedStatement _ns = new NamedStatement(_con);
      _ns.prepare(baseSql + " WHERE A.UNIT_ID = :UNIT_ID");
      _ns.setBigDecimal("UNIT_ID", _unitID);
      java.sql.ResultSet _resultSet = _ns.executeQuery();
      boolean _result;
      if (_rs != null) {
        RecordSetHelper.loadFromResultSet(_resultSet, _rs);
        // True when at least one row was loaded for the unit.
        _result = (_rs.recordCount() > 0);
      }
      else {
        _result = _resultSet.next();
        _resultSet.close();
      }
      _ns.close();
      // messageHolder must be non-null here, because a missing unit writes the formatted message
      // with the unit id into it.
      if (!_result) {
        messageHolder.value = java.text.MessageFormat.format(messages.getString(
            "MSG_UNKNOWN_PROD_PREFIX"), _unitID);
      }
      return _result;
    }
    catch (Exception _ex) {
      throw new RemoteException(ExceptionFormat.format(_ex));
    }
  }

  public boolean list(Object criteria, VariantHolder<Object> resultHolder,
                      VariantHolder<String> messageHolder) {
    try {
      // resultHolder.value must already hold a RecordSet, because unlike get this method does not
      // create one.
      RecordSet _rs = (RecordSet)resultHolder.value;
      SysUserPaHome _ph = WaiterFactory.getWaiter(SysUserPaHome.
          class);
      // The view permission is checked before any query. On denial, the validator's message is
      // thrown and then caught below, which copies it back into messageHolder.
      if (!_ph.validate(null, "PRODUCT_CONTROL_VIEW", Global.UNKNOWN_ID,
                        messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      // Maps criteria field names to SQL expressions so composeSql can filter on them. IS_GLOBAL
      // repeats the $IIF$ expression because the alias is not a table column.
      HashMap _extraMap = new HashMap();
      _extraMap.put("UNIT_ID", "A.UNIT_ID");
      _extraMap.put("UNIT_CODE", "B.UNIT_CODE");
      _extraMap.put("UNIT_NAME", "B.UNIT_NAME");
      _extraMap.put("IS_GLOBAL",
                    "$IIF$(A.UNIT_ID =" + Global.GLOBAL_ID + ", '" +
                    "T" + "', '" + "F" + "')");
      _extraMap.put("PROD_PREFIX", "A.PROD_PREFIX");
      java.sql.Connection _con = TxUnit.getConnection();
      NamedStatement _ns = new NamedStatement(_con);
      ProvideHelper.composeSql(_ns, baseSql, "", "", "", "", criteria, _extraMap);
      RecordSetHelper.loadFromResultSet(_ns.executeQuery(), _rs);
      _ns.close();
      return true;
    }
    catch (Exception _ex) {
      ExceptionFormat.format(_ex, messageHolder);
      return false;
    }
  }

  public boolean flush(Object data, VariantHolder<Object> resultHolder,
                       VariantHolder<String> messageHolder) {
    try {
      // These flags validate each permission at most once per call, however many rows share a
      // state.
      boolean
          _has_Add = false,
          _has_Modify = false,
          _has_Delete = false;
      DeltaRecordSet _drs = (DeltaRecordSet)data;
      //此处为权限验证
      SysUserPaHome _pahome = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysUnitHome _unithome = WaiterFactory.getWaiter(SysUnitHome.class);      
      // Row states 1, 2 and 3 need the add, modify and delete permissions. For example, a delta
      // with two state-2 rows and one state-3 row validates MODIFY once and DELETE once.
      for (int i = 0; i < _drs.recordCount(); i++) {
        if ( (_drs.getState(i) == 1) && !_has_Add) {
          if (!_pahome.validate(null, "PRODUCT_CONTROL_ADD", Global.UNKNOWN_ID,
                                messageHolder)) {
            throw new Exception(messageHolder.value);
          }
          else {
            _has_Add = true;
          }
        }
        if ( (_drs.getState(i) == 2) && !_has_Modify) {
          if (!_pahome.validate(null, "PRODUCT_CONTROL_MODIFY",
                                Global.UNKNOWN_ID,
                                messageHolder)) {
            throw new Exception(messageHolder.value);
          }
          else {
            _has_Modify = true;
          }
        }
        if ( (_drs.getState(i) == 3) && !_has_Delete) {
          if (!_pahome.validate(null, "PRODUCT_CONTROL_DELETE",
                                Global.UNKNOWN_ID,
                                messageHolder)) {
            throw new Exception(messageHolder.value);
          }
          else {
            _has_Delete = true;
          }
        }
        // The scan stops once all three permissions are confirmed, since no later row can need
        // another check.
        if (_has_Add && _has_Modify && _has_Delete) {
          break;
        }
      }
      // The delta is saved only after every needed permission has passed, and resultHolder is then
      // cleared.
      ResolveHelper _helper = new ResolveHelper();
      _helper.db = TxUnit.getConnection();
      _helper.table = "PROD_CTRL";
      _helper.option = 1;
      _helper.save( (DeltaRecordSet)data);
      resultHolder.value = null;

      SysAuditHome _audithome = WaiterFactory.getWaiter(SysAuditHome.class);        
      // The second pass runs after the save and audits only state-3 (deleted) rows, reading their
      // fields through getNewRecord.
      for (int i = 0; i < _drs.recordCount(); i++) {
        if (_drs.getState(i) == 3){
          BigDecimal _unitid = _drs.getNewRecord(i).getField("UNIT_ID").getNumber();
          String _unitcode = "";
          // A global row is audited as "*"; any other row is audited with the unit code from
          // SysUnitHome.
          if (BoolStr.getBoolean(_drs.getNewRecord(i).getField("IS_GLOBAL").getString())){
            _unitcode = "*";  
          } else {
            _unitcode = _unithome.getCode(_unitid);  
          }
          _audithome.audit(null, "PRODUCT_CONTROL_DELETE", _unitcode);  
        }        
      }
      return true;
    }
    catch (Exception _ex) {
      ExceptionFormat.format(_ex, messageHolder);
      // Any failure, whether from a permission check, the save or the audit, marks the transaction
      // for rollback and returns false with the message.
      TxUnit.setRollback();
      return false;
    }
  }
}
