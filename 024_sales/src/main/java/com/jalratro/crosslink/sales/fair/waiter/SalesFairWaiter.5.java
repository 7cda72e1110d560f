package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SalesFairWaiter implements SalesFairHome {
	
	public boolean reuse(Object docId, VariantHolder<Object> headerRecordSet,
            VariantHolder<String> sysMsg) {
        boolean _success = false;

        try {
            String _docId = (String)docId;
            // 检查单据重启权限 //
            if (!((SysUserPaHome)WaiterFactory.getWaiter(
                    SysUserPaHome.class)).validate(null, "SALES_FAIR_REOPEN",
                    Global.UNKNOWN_ID, sysMsg)) throw new Exception((String)sysMsg.value);

            NamedStatement _ns = new NamedStatement(TxUnit.getConnection());

            // Only a closed, undeleted fair of the current owner is reopened; the CLOSED = 'T'
            // condition makes a second call match no row and fail with the not-reusable message.
            _ns.prepare("UPDATE TFR SET CLOSED = :NWE_CLOSED WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CLOSED = :CLOSED");
            _ns.setBigDecimal("VENDER_ID", (BigDecimal)WaiterFactory.getSession().getContext()
                                                                    .getTopic("OWNER_ID"));
            _ns.setString("TFR_NUM", _docId);
            _ns.setString("NWE_CLOSED", "F");
            _ns.setString("DELETED", "F");
            _ns.setString("CLOSED", "T");

            if (_ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                                                                         .getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                    DataModel.getDefault().getCaption("TFR"), _docId));
            }

            _ns.close();
            // A null holder means the caller wants no refreshed header; otherwise the result of
            // reloading the header decides success.
            _success = (headerRecordSet == null) ? true
                                       : ((SalesFairHome)WaiterFactory.getWaiter(
                                           SalesFairHome.class)).get(docId, headerRecordSet,
                                               sysMsg);
        } catch (Exception _e) {
            ExceptionFormat.format(_e, sysMsg);
            // Marks the transaction for rollback so a reopen is never kept when the permission
            // check or the reload fails.
            TxUnit.setRollback();
        }

        return _success;
    }
    
	public boolean listParticipantGroup(Object docId,
            Object masterKeyValues, VariantHolder<Object> headerRecordSet,
            VariantHolder<String> sysMsg) {
        boolean _success = false;

        try {
            String _docId = (String)docId;
            RecordSet _headerRS = (RecordSet)headerRecordSet.value;
            NamedStatement _ns = new NamedStatement(TxUnit.getConnection());
            HashMap _fieldMap = new HashMap();

            _fieldMap.put("TFR_NUM", "A.TFR_NUM");
            _fieldMap.put("PGP_NUM", "A.PGP_NUM");
            _fieldMap.put("PGP_NAME", "C.PGP_NAME");
            _fieldMap.put("PGP_TYPE", "A.PGP_TYPE");
            // The field map turns client-side filter field names into qualified columns. PGP_NAME
            // maps to C.PGP_NAME, but the query has no alias C.
            ProvideHelper.composeSql(_ns,
                "SELECT A.TFR_NUM, A.PGP_NUM, A.PGP_NAME, A.PGP_TYPE FROM (TFR_PGP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ",
                "A.TFR_NUM = :TFR_NUM", "", "", "", masterKeyValues, _fieldMap);
            _ns.setString("TFR_NUM", _docId);

            ResultSet _rs = _ns.executeQuery();

            // Rows are appended into the caller's record set, so its columns must match the
            // selected ones.
            RecordSetHelper.loadFromResultSet(_rs, _headerRS);
            _ns.close();
            _success = true;
        } catch (Exception _e) {
            ExceptionFormat.format(_e, sysMsg);
        }

        return _success;
    }
    
	public boolean flushParticipantGroup(Object docId,
            Object detailRecordSet, VariantHolder<Object> headerRecordSet,
            VariantHolder<String> sysMsg) {
        boolean _success = false;

        try {
            // 刷新参与者组信息 //
            String _docId = (String)docId;
            // read params ---
            String _tfr_checked_updatable_data = ((SysParameterHome)WaiterFactory
                .getWaiter(SysParameterHome.class)).getValue(
                    "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
            ArrayList _canChange = new ArrayList();
            // The parameter is a semicolon-separated list of table names, e.g. "TFR_PGP;TFR_PTP"
            // gives two entries; a null value throws here and the save fails.
            String[] _tableNames = _tfr_checked_updatable_data.split(";");
            for (String _table_name : _tableNames) {
                _canChange.add(_table_name);
            }
            // Membership is an exact, case-sensitive match against "TFR_PGP"; entries with spaces
            // around them do not match.
            boolean _tfr_pgp_updatable = _canChange.contains("TFR_PGP");

            NamedStatement _ns = new NamedStatement(TxUnit.getConnection());

            // Setting CHECKED to itself changes nothing; the update only proves the fair exists,
            // belongs to the current owner, is not deleted or closed and is in an allowed check
            // state, and it locks the header row for the rest of the transaction.
            _ns.prepare("UPDATE TFR SET CHECKED = CHECKED WHERE TFR_NUM = :TFR_NUM AND VENDER_ID = :VENDER_ID " +
                "AND DELETED = :DELETED AND CHECKED IN (:CHECKED_1, :CHECKED_2) AND CLOSED = :CLOSED");
            _ns.setBigDecimal("VENDER_ID", (BigDecimal)WaiterFactory.getSession().getContext()
                                                                    .getTopic("OWNER_ID"));
            _ns.setString("TFR_NUM", _docId);
            _ns.setString("DELETED", "F");
            _ns.setString("CHECKED_1", "T");
            // CHECKED_2 decides whether an unchecked fair may be edited too: "F" lets an unchecked
            // fair (CHECKED = 'F') through, while "T" repeats CHECKED_1 so only a checked fair
            // matches. So "F" is bound when TFR_PGP appears in the updatable-data parameter.
            _ns.setString("CHECKED_2", _tfr_pgp_updatable ? "T" : "F");
            _ns.setString("CLOSED", "F");

            if (_ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                                                                         .getSentence("MSG_DOC_IS_NOT_VALID"),
                    DataModel.getDefault().getCaption("TFR"), _docId));
            }

            ResolveHelper _helper = new ResolveHelper();
            _helper.db = TxUnit.getConnection();
            _helper.table = "TFR_PGP";
            // Option 1 is handed to ResolveHelper as is; its meaning is defined there.
            _helper.option = 1;

            DeltaRecordSet _dataDS = (DeltaRecordSet)detailRecordSet;
            HashMap foreignKeys = new HashMap();
            // Every saved participant group row is bound to this fair's number, whatever TFR_NUM
            // the client sent.
            foreignKeys.put("TFR_NUM", _docId);
            _helper.foreignKeyValues = foreignKeys;
            _helper.save(_dataDS);
            _ns.close();

            DeltaRecordSet _headerDS = new DeltaRecordSet();
            // The applied delta is copied into a fresh DeltaRecordSet returned to the caller, so
            // the client can merge the saved changes back.
            RecordSetHelper.saveToDeltaRecordSet(_dataDS, _headerDS);
            headerRecordSet.value = _headerDS;
            _success = true;

        } catch (Exception _e) {
            ExceptionFormat.format(_e, sysMsg);
            // Any failure, including the state check above, rolls back the whole transaction, so
            // no group changes are kept.
            TxUnit.setRollback();
        }

        return _success;
    }
    
	public boolean listParticipant(Object docId,
            Object masterKeyValues, VariantHolder<Object> headerRecordSet,
            VariantHolder<String> sysMsg) {
        boolean _success = false;

        try {
            String _docId = (String)docId;
            RecordSet _headerRS = (RecordSet)headerRecordSet.value;
            NamedStatement _ns = new NamedStatement(TxUnit.getConnection());
            
            // 获取单据对应的组织结构ID //
            String _unitHierId = null;
            
            // A fair that is not found leaves the hierarchy id null, so the query without a
            // hierarchy is used and simply returns no rows.
            _ns.prepare("SELECT UNIT_HIER_ID FROM TFR WHERE TFR_NUM = :TFR_NUM");
            _ns.setString("TFR_NUM", _docId);
            
            ResultSet _rs = _ns.executeQuery();
            
            if (_rs.next()) {
                _unitHierId = _rs.getString("UNIT_HIER_ID");
            }
            
            _rs.close();
            
            HashMap _fieldMap = new HashMap();

            _fieldMap.put("TFR_NUM", "A.TFR_NUM");
            _fieldMap.put("PTP_ID", "A.PTP_ID");
            _fieldMap.put("PTP_CODE", "B.UNIT_CODE");
            _fieldMap.put("PTP_NUM", "C.UNIT_NUM");
            _fieldMap.put("PTP_NAME", "B.UNIT_NAME");
            _fieldMap.put("PTP_TYPE", "A.PTP_TYPE");
            _fieldMap.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
            _fieldMap.put("CTRL_UNIT_CODE", "D.UNIT_CODE");
            _fieldMap.put("CTRL_UNIT_NAME", "D.UNIT_NAME");
            _fieldMap.put("PROD_PGP_NUM", "A.PROD_PGP_NUM");
            _fieldMap.put("SPCT_PGP_NUM", "A.SPCT_PGP_NUM");
            _fieldMap.put("WAVE_PGP_NUM", "A.WAVE_PGP_NUM");
            _fieldMap.put("DVD_PGP_NUM", "A.DVD_PGP_NUM");
            
            _fieldMap.put("FINISHED", "A.FINISHED");
            
            // Without a unit hierarchy the participants are ordered by code, else by their place in the hierarchy
            String _genericSql = _unitHierId == null ?
              "SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, B.UNIT_CODE AS PTP_CODE, C.UNIT_NUM AS PTP_NUM, B.UNIT_NAME AS PTP_NAME, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS " +
              "CTRL_UNIT_NAME, A.ORD_TYPE, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.PROD_PGP_NUM, A.SPCT_PGP_NUM, A.WAVE_PGP_NUM, A.DVD_PGP_NUM, A.FINISHED FROM " +
              "((((((SELECT A.VENDER_ID, B.* FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)) A INNER JOIN SYS_UNIT B ON (A.PTP_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (A.PTP_ID = C.UNIT_ID AND A.VENDER_ID = C.OWNER_ID)) INNER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.PTP_ID = F.OWNER_ID AND A.RCV_WAREH_ID = F.UNIT_ID)) "
              : 
              "SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, B.UNIT_CODE AS PTP_CODE, C.UNIT_NUM AS PTP_NUM, B.UNIT_NAME AS PTP_NAME, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS " +
              "CTRL_UNIT_NAME, A.ORD_TYPE, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.PROD_PGP_NUM, A.SPCT_PGP_NUM, A.WAVE_PGP_NUM, A.DVD_PGP_NUM, A.FINISHED, " +
              "Z.HIERARCHY FROM (((((((SELECT A.UNIT_HIER_ID, B.* FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)) A INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.UNIT_HIER_ID = Z.UNIT_HIER_ID AND A.PTP_ID = Z.UNIT_ID)) INNER JOIN SYS_UNIT B ON (Z.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (Z.UNIT_ID = C.UNIT_ID AND " +
              "Z.OWNER_ID = C.OWNER_ID)) INNER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.PTP_ID = F.OWNER_ID AND A.RCV_WAREH_ID = F.UNIT_ID)) ";
              
            // The sort order must fit the chosen query: Z exists only in the hierarchy form, and
            // UNIT_CODE breaks ties between units at the same hierarchy position.
            ProvideHelper.composeSql(_ns, _genericSql,
                "A.TFR_NUM = :TFR_NUM", "", "",
                _unitHierId == null ? "B.UNIT_CODE" : "Z.HIERARCHY, B.UNIT_CODE", masterKeyValues, _fieldMap);
            _ns.setString("TFR_NUM", _docId);

            ResultSet _rs2 = _ns.executeQuery();

            RecordSetHelper.loadFromResultSet(_rs2, _headerRS);
            _ns.close();
            _success = true;
        } catch (Exception _e) {
            ExceptionFormat.format(_e, sysMsg);
        }

        return _success;
    }
}
