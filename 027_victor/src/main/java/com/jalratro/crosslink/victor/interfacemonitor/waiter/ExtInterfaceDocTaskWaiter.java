package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Server-side waiter for external interface document tasks.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {
    /**
     * The bundle name is built from this class's package name plus ".Res", so the resource file
     * must stay in the same package as this class.
     */
    private static final ResourceBundle res = ResourceBundle
            .getBundle(ExtInterfaceDocTaskWaiter.class.getPackage().getName()
                    + ".Res");

    private static final String SQL_SELECT = " SELECT A.INTF_DICT, A.PROCESS_ID, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, A.TASK_DOC_NUM, A.TASK_DOC_DATE, A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, A.TASK_SRC_DOC_TYPE, A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, A.TASK_SRC_DOC_NUM, A.TTL_QTY, A.TTL_VAL, A.IMPL_TIMES, A.JOIN_TIME, A.HANDLED_STATUS, A.HANDLED_LOG, A.HANDLED_TIME, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM, A.REL_SRC_DOC_TYPE, A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, A.REL_SRC_DOC_NUM, A.REMARKS FROM ((((((((EXT_INTF_DOC_TASK A LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) ";

    private String USER_CODE = "INTF_USER";

    @Override
    public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg) {
        try {
            // A caller may pass an empty holder. A new TransientRecordSet is then created and
            // handed back through data.value, so the caller must read the result from the holder,
            // not from its own reference.
            if (data.value == null)
                data.value = new TransientRecordSet();

            RecordSet ds = (RecordSet) data.value;

            Connection db = TxUnit.getConnection();

            NamedStatement st = new NamedStatement(db);

            // The query returns no rows; only the column structure is loaded.
            st
                    .prepare(" SELECT A.INTF_DICT, A.PROCESS_ID, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, A.TASK_DOC_NUM, A.TASK_DOC_DATE, A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, A.TASK_SRC_DOC_TYPE, A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, A.TASK_SRC_DOC_NUM, A.TTL_QTY, A.TTL_VAL, A.IMPL_TIMES, A.JOIN_TIME, A.HANDLED_STATUS, A.HANDLED_LOG, A.HANDLED_TIME, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM, A.REL_SRC_DOC_TYPE, A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, A.REL_SRC_DOC_NUM, A.REMARKS FROM ((((((((EXT_INTF_DOC_TASK A LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) "
                            + " WHERE 1 = 2");

            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

            // The statement is closed only after its result set has been read into ds.
            st.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);

            return false;
        }
    }

    @Override
    public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            // The key must be an Object[] of five values in this order: interface dict, process
            // id, task doc type, task doc unit id (a BigDecimal) and task doc number. A key of the
            // wrong shape or type throws, and that is rethrown below as a RemoteException, not
            // returned as false.
            String intfDict = (String) ((Object[]) key)[0];

            String processId = (String) ((Object[]) key)[1];

            String taskDocType = (String) ((Object[]) key)[2];

            BigDecimal taskDocUnitId = (BigDecimal) ((Object[]) key)[3];

            String taskDocNum = (String) ((Object[]) key)[4];

            RecordSet ds = (RecordSet) data.value;

            boolean found = false;

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            st
                    .prepare(" SELECT A.INTF_DICT, A.PROCESS_ID, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, A.TASK_DOC_NUM, A.TASK_DOC_DATE, A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, A.TASK_SRC_DOC_TYPE, A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, A.TASK_SRC_DOC_NUM, A.TTL_QTY, A.TTL_VAL, A.IMPL_TIMES, A.JOIN_TIME, A.HANDLED_STATUS, A.HANDLED_LOG, A.HANDLED_TIME, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM, A.REL_SRC_DOC_TYPE, A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, A.REL_SRC_DOC_NUM, A.REMARKS FROM ((((((((EXT_INTF_DOC_TASK A LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) "
                            + " WHERE A.INTF_DICT = :INTF_DICT AND A.PROCESS_ID  = :PROCESS_ID "
                            + " AND A.TASK_DOC_TYPE = :TASK_DOC_TYPE AND A.TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND A.TASK_DOC_NUM = :TASK_DOC_NUM ");

            st.setString("INTF_DICT", intfDict);

            st.setString("PROCESS_ID", processId);

            st.setString("TASK_DOC_TYPE", taskDocType);

            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);

            st.setString("TASK_DOC_NUM", taskDocNum);

            ResultSet rs = st.executeQuery();

            // A caller that passes no record set only asks whether the task exists. The row is
            // then probed with rs.next() and never loaded.
            if (ds != null) {
                RecordSetHelper.loadFromResultSet(rs, ds);

                // Found means at least one row was loaded. The five key columns are all matched
                // for equality, so a match is expected to be a single task.
                found = ds.recordCount() > 0;
            } else {
                found = rs.next();
            }

            // errMsg is written only when nothing matched. On success it keeps whatever value the
            // caller put there.
            if (!found)
                errMsg.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("EXT_INTF_DOC_TASK"),
                        taskDocNum);

            rs.close();

            st.close();

            return found;
        } catch (Exception e) {
            // Unlike getStructure and list, get reports failures by throwing, so callers must
            // handle RemoteException and not just a false result.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            HashMap<String, String> fieldMap = new HashMap<>();

            fieldMap.put("INTF_DICT", "A.INTF_DICT");

            fieldMap.put("PROCESS_ID", "A.PROCESS_ID");

            fieldMap.put("TASK_DOC_TYPE", "A.TASK_DOC_TYPE");

            fieldMap.put("TASK_DOC_UNIT_ID", "A.TASK_DOC_UNIT_ID");

            // Because every SYS_UNIT join is a LEFT OUTER JOIN, a task whose unit id has no
            // SYS_UNIT row is still listed, with null code and name. A filter on these columns
            // will therefore never match such a task.
            fieldMap.put("TASK_DOC_UNIT_CODE", "B.UNIT_CODE");

            fieldMap.put("TASK_DOC_UNIT_NAME", "B.UNIT_NAME");

            fieldMap.put("TASK_DOC_NUM", "A.TASK_DOC_NUM");

            fieldMap.put("TASK_DOC_DATE", "A.TASK_DOC_DATE");

            fieldMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");

            fieldMap.put("DELIV_UNIT_CODE", "C.UNIT_CODE");

            fieldMap.put("DELIV_UNIT_NAME", "C.UNIT_NAME");

            fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");

            fieldMap.put("DELIV_WAREH_CODE", "D.UNIT_CODE");

            fieldMap.put("DELIV_WAREH_NAME", "D.UNIT_NAME");

            fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");

            fieldMap.put("RCV_UNIT_CODE", "E.UNIT_CODE");

            fieldMap.put("RCV_UNIT_NAME", "E.UNIT_NAME");

            fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");

            fieldMap.put("RCV_WAREH_CODE", "F.UNIT_CODE");

            fieldMap.put("RCV_WAREH_NAME", "F.UNIT_NAME");

            fieldMap.put("TASK_SRC_DOC_TYPE", "A.TASK_SRC_DOC_TYPE");

            fieldMap.put("TASK_SRC_DOC_UNIT_ID", "A.TASK_SRC_DOC_UNIT_ID");

            fieldMap.put("TASK_SRC_DOC_UNIT_CODE", "G.UNIT_CODE");

            fieldMap.put("TASK_SRC_DOC_UNIT_NAME", "G.UNIT_NAME");

            fieldMap.put("TASK_SRC_DOC_NUM", "A.TASK_SRC_DOC_NUM");

            fieldMap.put("TTL_QTY", "A.TTL_QTY");

            fieldMap.put("TTL_VAL", "A.TTL_VAL");

            fieldMap.put("IMPL_TIMES", "A.IMPL_TIMES");

            fieldMap.put("JOIN_TIME", "A.JOIN_TIME");

            fieldMap.put("HANDLED_STATUS", "A.HANDLED_STATUS");

            fieldMap.put("HANDLED_LOG", "A.HANDLED_LOG");

            fieldMap.put("HANDLED_TIME", "A.HANDLED_TIME");

            fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");

            fieldMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");

            fieldMap.put("REL_DOC_UNIT_CODE", "H.UNIT_CODE");

            fieldMap.put("REL_DOC_UNIT_NAME", "H.UNIT_NAME");

            fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");

            fieldMap.put("REL_SRC_DOC_TYPE", "A.REL_SRC_DOC_TYPE");

            fieldMap.put("REL_SRC_DOC_UNIT_ID", "A.REL_SRC_DOC_UNIT_ID");

            fieldMap.put("REL_SRC_DOC_UNIT_CODE", "I.UNIT_CODE");

            fieldMap.put("REL_SRC_DOC_UNIT_NAME", "I.UNIT_NAME");

            fieldMap.put("REL_SRC_DOC_NUM", "A.REL_SRC_DOC_NUM");

            fieldMap.put("REMARKS", "A.REMARKS");

            RecordSet ds = (RecordSet) list.value;

            Connection db = TxUnit.getConnection();

            NamedStatement st = new NamedStatement(db);

            // Rows are grouped by interface and process and then ordered by JOIN_TIME, so tasks
            // come out in the order they joined. The remaining task key columns break ties between
            // tasks that joined at the same time.
            String orderBy = " A.INTF_DICT, A.PROCESS_ID, A.JOIN_TIME, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, A.TASK_DOC_NUM ";

            // The column list and joins here must stay identical to those in getStructure and get.
            // Otherwise a listed record set will not match the structure clients load.
            ProvideHelper
                    .composeSql(
                            st,
                            " SELECT A.INTF_DICT, A.PROCESS_ID, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, A.TASK_DOC_NUM, A.TASK_DOC_DATE, A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, A.TASK_SRC_DOC_TYPE, A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, A.TASK_SRC_DOC_NUM, A.TTL_QTY, A.TTL_VAL, A.IMPL_TIMES, A.JOIN_TIME, A.HANDLED_STATUS, A.HANDLED_LOG, A.HANDLED_TIME, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM, A.REL_SRC_DOC_TYPE, A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, A.REL_SRC_DOC_NUM, A.REMARKS FROM ((((((((EXT_INTF_DOC_TASK A LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) ",
                            "", "", "", orderBy, filter, fieldMap);

            // The list is loaded into the caller's record set, so list.value must already hold a
            // RecordSet, for example one prepared by getStructure.
            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

            st.close();

            return true;
        } catch (Exception e) {
            // Failures are reported through errMsg and a false result, not by throwing.
            ExceptionFormat.format(e, errMsg);

            return false;
        }
    }
}
