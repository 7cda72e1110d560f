package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

    @Override
    public boolean register(Object taskKey, HashMap<String, Object> options,
            VariantHolder<String> errMsg) {
        try {
            // taskKey must be an Object array holding, in order, the interface dictionary, process
            // id, document type, unit id as BigDecimal and document number; a wrong type or a
            // shorter array fails here and rolls back.
            String intfDict = (String) (((Object[]) taskKey)[0]);
            String processId = (String) (((Object[]) taskKey)[1]);
            String taskDocType = (String) (((Object[]) taskKey)[2]);
            BigDecimal taskDocUnitId = (BigDecimal) (((Object[]) taskKey)[3]);
            String taskDocNum = (String) (((Object[]) taskKey)[4]);
            // The statement uses the connection of the current transaction unit, so its writes
            // commit or roll back together with the caller's work.
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            SysInformationHome sysInformation = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);

            // One time value from the system information service stamps HANDLED_TIME on update and
            // JOIN_TIME on insert, so both match for a newly created task.
            Date now = sysInformation.now();

            // 先更新已有的任务记录
            st
                    .prepare("UPDATE EXT_INTF_DOC_TASK SET DELIV_UNIT_ID = :DELIV_UNIT_ID, DELIV_WAREH_ID = :DELIV_WAREH_ID, RCV_UNIT_ID = :RCV_UNIT_ID, RCV_WAREH_ID = :RCV_WAREH_ID, TASK_SRC_DOC_TYPE = :TASK_SRC_DOC_TYPE, TASK_SRC_DOC_UNIT_ID = :TASK_SRC_DOC_UNIT_ID, TASK_SRC_DOC_NUM = :TASK_SRC_DOC_NUM, TTL_QTY = :TTL_QTY, TTL_VAL = :TTL_VAL, IMPL_TIMES = IMPL_TIMES + 1 , JOIN_TIME = JOIN_TIME, HANDLED_STATUS = :HANDLED_STATUS, HANDLED_LOG = :HANDLED_LOG, HANDLED_TIME = :HANDLED_TIME, REL_DOC_TYPE = :REL_DOC_TYPE, REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID, REL_DOC_NUM = :REL_DOC_NUM, REL_SRC_DOC_TYPE = :REL_SRC_DOC_TYPE, REL_SRC_DOC_UNIT_ID = :REL_SRC_DOC_UNIT_ID, REL_SRC_DOC_NUM = :REL_SRC_DOC_NUM, REMARKS = :REMARKS WHERE INTF_DICT = :INTF_DICT AND PROCESS_ID = :PROCESS_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM ");
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNum);
            // Each optional id is bound as SQL NULL when it is absent or null, so an update clears
            // any value stored before instead of keeping it.
            if ((options.containsKey("DELIV_UNIT_ID"))
                    && (options.get("DELIV_UNIT_ID") != null))
                st.setBigDecimal("DELIV_UNIT_ID",
                        (BigDecimal) (options.get("DELIV_UNIT_ID")));
            else
                st.setBigDecimal("DELIV_UNIT_ID", null);
            if ((options.containsKey("DELIV_WAREH_ID"))
                    && (options.get("DELIV_WAREH_ID") != null))
                st.setBigDecimal("DELIV_WAREH_ID",
                        (BigDecimal) (options.get("DELIV_WAREH_ID")));
            else
                st.setBigDecimal("DELIV_WAREH_ID", null);
            if ((options.containsKey("RCV_UNIT_ID"))
                    && (options.get("RCV_UNIT_ID") != null))
                st.setBigDecimal("RCV_UNIT_ID",
                        (BigDecimal) (options.get("RCV_UNIT_ID")));
            else
                st.setBigDecimal("RCV_UNIT_ID", null);
            if ((options.containsKey("RCV_WAREH_ID"))
                    && (options.get("RCV_WAREH_ID") != null))
                st.setBigDecimal("RCV_WAREH_ID",
                        (BigDecimal) (options.get("RCV_WAREH_ID")));
            else
                st.setBigDecimal("RCV_WAREH_ID", null);
            st
                    .setString(
                            "TASK_SRC_DOC_TYPE",
                            options.get("TASK_SRC_DOC_TYPE") == null ? null
                                    : (String) options.get("TASK_SRC_DOC_TYPE"));
            if ((options.containsKey("TASK_SRC_DOC_UNIT_ID"))
                    && (options.get("TASK_SRC_DOC_UNIT_ID") != null))
                st.setBigDecimal("TASK_SRC_DOC_UNIT_ID",
                        (BigDecimal) (options.get("TASK_SRC_DOC_UNIT_ID")));
            else
                st.setBigDecimal("TASK_SRC_DOC_UNIT_ID", null);
            st
                    .setString(
                            "TASK_SRC_DOC_NUM",
                            options.get("TASK_SRC_DOC_NUM") == null ? null
                                    : (String) options.get("TASK_SRC_DOC_NUM"));

            // Missing totals are written as zero rather than null on both update and insert.
            st
                    .setBigDecimal("TTL_QTY",
                            options.get("TTL_QTY") == null ? BigDecimal.ZERO
                                    : (BigDecimal) options.get("TTL_QTY"));
            st
                    .setBigDecimal("TTL_VAL",
                            options.get("TTL_VAL") == null ? BigDecimal.ZERO
                                    : (BigDecimal) options.get("TTL_VAL"));
            // A task without an explicit status is set back to pending, even when the row already
            // existed with another status.
            st
                    .setString(
                            "HANDLED_STATUS",
                            options.get("HANDLED_STATUS") == null ? ExtInterfaceResult.PEND
                                    : (String) options.get("HANDLED_STATUS"));
            st.setTimestamp("HANDLED_TIME", new Timestamp(now.getTime()));

            // 当HANDLED_LOG的长度不超过500个字符时，保留HANDLED_LOG，否则，截取前500个字符
            String handledLog = options.get("HANDLED_LOG") == null ? null
                    : (String) options.get("HANDLED_LOG");
            // The length check uses the trimmed text but the cut does not, so a value of 600
            // characters with 120 of leading or trailing spaces (480 after trim) passes through
            // unchanged at 600.
            handledLog = handledLog == null
                    ? null
                    : (handledLog.trim().length() > 500
                            ? handledLog.substring(0, 500)
                            : handledLog);
            st.setString("HANDLED_LOG", handledLog);

            st
                    .setString(
                            "REL_DOC_TYPE",
                            options.get("REL_DOC_TYPE") == null ? null
                                    : (String) options.get("REL_DOC_TYPE"));
            if ((options.containsKey("REL_DOC_UNIT_ID"))
                    && (options.get("REL_DOC_UNIT_ID") != null))
                st.setBigDecimal("REL_DOC_UNIT_ID",
                        (BigDecimal) (options.get("REL_DOC_UNIT_ID")));
            else
                st.setBigDecimal("REL_DOC_UNIT_ID", null);
            st
                    .setString(
                            "REL_DOC_NUM",
                            options.get("REL_DOC_NUM") == null ? null
                                    : (String) options.get("REL_DOC_NUM"));
            st
                    .setString(
                            "REL_SRC_DOC_TYPE",
                            options.get("REL_SRC_DOC_TYPE") == null ? null
                                    : (String) options.get("REL_SRC_DOC_TYPE"));
            if ((options.containsKey("REL_SRC_DOC_UNIT_ID"))
                    && (options.get("REL_SRC_DOC_UNIT_ID") != null))
                st.setBigDecimal("REL_SRC_DOC_UNIT_ID",
                        (BigDecimal) (options.get("REL_SRC_DOC_UNIT_ID")));
            else
                st.setBigDecimal("REL_SRC_DOC_UNIT_ID", null);
            st
                    .setString(
                            "REL_SRC_DOC_NUM",
                            options.get("REL_SRC_DOC_NUM") == null ? null
                                    : (String) options.get("REL_SRC_DOC_NUM"));

            // 当REMARKS的长度不超过200个字符时，保留REMARKS，否则，截取前200个字符
            String remarks = options.get("REMARKS") == null ? null
                    : (String) options.get("REMARKS");
            // Same rule as the log: the check trims, the cut does not, so a 250-character value of
            // which 60 are surrounding spaces is kept whole at 250.
            remarks = remarks == null
                    ? null
                    : (remarks.trim().length() > 200
                            ? remarks.substring(0, 200)
                            : remarks);
            st.setString("REMARKS", remarks);
            // A zero row count means no task with this five-part key exists yet, so the insert
            // below runs; any non-zero count means the existing row was updated in place and no
            // insert happens.
            boolean exist = st.executeUpdate() != 0;
            st.close();

            // 原数据不存在时添加数据
            if (!exist) {
                // 执行TaskDoc的写入操作
                st
                        .prepare("INSERT INTO EXT_INTF_DOC_TASK (INTF_DICT, PROCESS_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, TASK_DOC_NUM, TASK_DOC_DATE, DELIV_UNIT_ID, DELIV_WAREH_ID, RCV_UNIT_ID, RCV_WAREH_ID, TASK_SRC_DOC_TYPE, TASK_SRC_DOC_UNIT_ID, TASK_SRC_DOC_NUM, TTL_QTY, TTL_VAL, IMPL_TIMES, JOIN_TIME, HANDLED_STATUS, HANDLED_LOG, HANDLED_TIME, REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM, REL_SRC_DOC_TYPE, REL_SRC_DOC_UNIT_ID, REL_SRC_DOC_NUM, REMARKS)  VALUES  (:INTF_DICT, :PROCESS_ID, :TASK_DOC_TYPE, :TASK_DOC_UNIT_ID, :TASK_DOC_NUM, :TASK_DOC_DATE, :DELIV_UNIT_ID, :DELIV_WAREH_ID, :RCV_UNIT_ID, :RCV_WAREH_ID, :TASK_SRC_DOC_TYPE, :TASK_SRC_DOC_UNIT_ID, :TASK_SRC_DOC_NUM, :TTL_QTY, :TTL_VAL, :IMPL_TIMES, :JOIN_TIME, :HANDLED_STATUS, :HANDLED_LOG, :HANDLED_TIME, :REL_DOC_TYPE, :REL_DOC_UNIT_ID, :REL_DOC_NUM, :REL_SRC_DOC_TYPE, :REL_SRC_DOC_UNIT_ID, :REL_SRC_DOC_NUM, :REMARKS) ");
                st.setString("INTF_DICT", intfDict);
                st.setString("PROCESS_ID", processId);
                st.setString("TASK_DOC_TYPE", taskDocType);
                st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
                st.setString("TASK_DOC_NUM", taskDocNum);
                // The cast requires TASK_DOC_DATE to be a java.sql.Date or null; a java.util.Date
                // or Timestamp here throws ClassCastException and the whole registration is rolled
                // back.
                st.setDate("TASK_DOC_DATE",
                        (java.sql.Date) options.get("TASK_DOC_DATE"));
                if ((options.containsKey("DELIV_UNIT_ID"))
                        && (options.get("DELIV_UNIT_ID") != null))
                    st.setBigDecimal("DELIV_UNIT_ID",
                            (BigDecimal) (options.get("DELIV_UNIT_ID")));
                else
                    st.setBigDecimal("DELIV_UNIT_ID", null);
                if ((options.containsKey("DELIV_WAREH_ID"))
                        && (options.get("DELIV_WAREH_ID") != null))
                    st.setBigDecimal("DELIV_WAREH_ID",
                            (BigDecimal) (options.get("DELIV_WAREH_ID")));
                else
                    st.setBigDecimal("DELIV_WAREH_ID", null);
                if ((options.containsKey("RCV_UNIT_ID"))
                        && (options.get("RCV_UNIT_ID") != null))
                    st.setBigDecimal("RCV_UNIT_ID",
                            (BigDecimal) (options.get("RCV_UNIT_ID")));
                else
                    st.setBigDecimal("RCV_UNIT_ID", null);
                if ((options.containsKey("RCV_WAREH_ID"))
                        && (options.get("RCV_WAREH_ID") != null))
                    st.setBigDecimal("RCV_WAREH_ID",
                            (BigDecimal) (options.get("RCV_WAREH_ID")));
                else
                    st.setBigDecimal("RCV_WAREH_ID", null);
                st
                        .setString(
                                "TASK_SRC_DOC_TYPE",
                                options.get("TASK_SRC_DOC_TYPE") == null ? null
                                        : (String) options
                                                .get("TASK_SRC_DOC_TYPE"));
                if ((options.containsKey("TASK_SRC_DOC_UNIT_ID"))
                        && (options.get("TASK_SRC_DOC_UNIT_ID") != null))
                    st.setBigDecimal("TASK_SRC_DOC_UNIT_ID",
                            (BigDecimal) (options.get("TASK_SRC_DOC_UNIT_ID")));
                else
                    st.setBigDecimal("TASK_SRC_DOC_UNIT_ID", null);
                st
                        .setString(
                                "TASK_SRC_DOC_NUM",
                                options.get("TASK_SRC_DOC_NUM") == null ? null
                                        : (String) options
                                                .get("TASK_SRC_DOC_NUM"));
                st.setBigDecimal(
                        "TTL_QTY",
                        options.get("TTL_QTY") == null ? BigDecimal.ZERO
                                : (BigDecimal) options.get("TTL_QTY"));
                st.setBigDecimal(
                        "TTL_VAL",
                        options.get("TTL_VAL") == null ? BigDecimal.ZERO
                                : (BigDecimal) options.get("TTL_VAL"));
                // A new task starts from IMPL_TIMES in options, or zero when none is given; later
                // register calls add one through the update instead of reading this option.
                st.setBigDecimal("IMPL_TIMES",
                        options.get("IMPL_TIMES") == null ? BigDecimal.ZERO
                                : (BigDecimal) options.get("IMPL_TIMES"));
                // JOIN_TIME is set only when the row is first created; the update above writes
                // JOIN_TIME = JOIN_TIME, so a second register call keeps the original join time.
                st.setTimestamp("JOIN_TIME", new Timestamp(now.getTime()));
                st
                        .setString(
                                "HANDLED_STATUS",
                                options.get("HANDLED_STATUS") == null
                                        ? ExtInterfaceResult.PEND
                                        : (String) options.get("HANDLED_STATUS"));
                // On insert HANDLED_TIME comes from options and may stay null, while the update
                // path always stamps it with the current system time.
                st
                        .setTimestamp(
                                "HANDLED_TIME",
                                options.get("HANDLED_TIME") == null ? null
                                        : (Timestamp) options
                                                .get("HANDLED_TIME"));
                st.setString("HANDLED_LOG", handledLog);
                st
                        .setString(
                                "REL_DOC_TYPE",
                                options.get("REL_DOC_TYPE") == null ? null
                                        : (String) options.get("REL_DOC_TYPE"));
                if ((options.containsKey("REL_DOC_UNIT_ID"))
                        && (options.get("REL_DOC_UNIT_ID") != null))
                    st.setBigDecimal("REL_DOC_UNIT_ID",
                            (BigDecimal) (options.get("REL_DOC_UNIT_ID")));
                else
                    st.setBigDecimal("REL_DOC_UNIT_ID", null);
                st
                        .setString(
                                "REL_DOC_NUM",
                                options.get("REL_DOC_NUM") == null ? null
                                        : (String) options.get("REL_DOC_NUM"));
                st
                        .setString(
                                "REL_SRC_DOC_TYPE",
                                options.get("REL_SRC_DOC_TYPE") == null ? null
                                        : (String) options
                                                .get("REL_SRC_DOC_TYPE"));
                if ((options.containsKey("REL_SRC_DOC_UNIT_ID"))
                        && (options.get("REL_SRC_DOC_UNIT_ID") != null))
                    st.setBigDecimal("REL_SRC_DOC_UNIT_ID",
                            (BigDecimal) (options.get("REL_SRC_DOC_UNIT_ID")));
                else
                    st.setBigDecimal("REL_SRC_DOC_UNIT_ID", null);
                st
                        .setString(
                                "REL_SRC_DOC_NUM",
                                options.get("REL_SRC_DOC_NUM") == null ? null
                                        : (String) options
                                                .get("REL_SRC_DOC_NUM"));
                st.setString("REMARKS", remarks);
                st.executeUpdate();
                st.close();
            }
            // 执行WEDGE
            WedgeManager.run(
                    new StringBuilder(ExtInterfaceDocTaskWaiter.class.getName())
                            .append(".register").toString(),
                    new Object[] { taskDocType, taskDocUnitId, taskDocNum,
                            intfDict, processId });

            return true;
        } catch (Exception e) {
            // Every failure is reported through errMsg and marks the surrounding transaction for
            // rollback instead of throwing, so callers must check the boolean result.
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /*
     * 功能：将单据从数据库中注销，即删除
     */
    @Override
    public boolean deregister(Object taskKey, VariantHolder<String> errMsg) {
        try {
            // The key layout is the same five-element array as in register; the delete matches all
            // five parts, and deleting nothing still returns true.
            String intfDict = (String) (((Object[]) taskKey)[0]);
            String processId = (String) (((Object[]) taskKey)[1]);
            String taskDocType = (String) (((Object[]) taskKey)[2]);
            BigDecimal taskDocUnitId = (BigDecimal) (((Object[]) taskKey)[3]);
            String taskDocNum = (String) (((Object[]) taskKey)[4]);
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st
                    .prepare("DELETE FROM EXT_INTF_DOC_TASK  WHERE TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM AND INTF_DICT = :INTF_DICT AND PROCESS_ID = :PROCESS_ID ");
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNum);
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.executeUpdate();
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean terminate(String taskDocType, BigDecimal taskDocUnitId,
            String taskDocNumber, String intfDict, String processId,
            VariantHolder<String> errMsg) {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            // This statement targets LUOLAI_RMS_ORDER_TASK, not EXT_INTF_DOC_TASK, and lowers both
            // IMPL_TIMES and HANDLED_TIMES by one for the matching key.
            st
                    .prepare(
                            "UPDATE LUOLAI_RMS_ORDER_TASK SET IMPL_TIMES = IMPL_TIMES - 1, HANDLED_TIMES = HANDLED_TIMES - 1 WHERE TASK_DOC_TYPE = :TASK_DOC_TYPE "
                                    + "AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM AND INTF_DICT = :INTF_DICT AND PROCESS_ID = :PROCESS_ID");
            // MULTI_IMPL does not appear in the SQL text above.
            st.setString("MULTI_IMPL", "T");
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNumber);
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.executeUpdate();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean registerImplTimes(Object taskKey, String handledLog,
            VariantHolder<String> errMsg) {
        try {
            String intfDict = (String) (((Object[]) taskKey)[0]);
            String processId = (String) (((Object[]) taskKey)[1]);
            String taskDocType = (String) (((Object[]) taskKey)[2]);
            BigDecimal taskDocUnitId = (BigDecimal) (((Object[]) taskKey)[3]);
            String taskDocNum = (String) (((Object[]) taskKey)[4]);

            SysInformationHome sysInformation = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);

            Date now = sysInformation.now();

            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st
                    .prepare("SELECT IMPL_TIMES FROM EXT_INTF_DOC_TASK WHERE TASK_DOC_TYPE = :TASK_DOC_TYPE "
                            + "AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM AND INTF_DICT = :INTF_DICT AND PROCESS_ID = :PROCESS_ID");
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNum);
            // The query and update are separate statements, so the status is decided from the
            // count seen here even if another call changes the row between them.
            ResultSet rs = st.executeQuery();

            int implTimes = 0;
            // When no task row matches, the count stays 0 and the status is pending; the later
            // update then changes no rows.
            if (rs.next())
                implTimes = rs.getInt("IMPL_TIMES");
            rs.close();

            // 达到系统参数设定的执行次数后，任务标记为失败
            int execImplTimes = 2;
            SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            String lachaRmsTaskExecTimes = sysParameter
                    .getValue("EXT_INTF_TASK_EXEC_TIMES");
            // A blank or missing parameter keeps the default of 2; a non-numeric value throws
            // NumberFormatException and the call returns false with a rollback.
            if (lachaRmsTaskExecTimes != null
                    && lachaRmsTaskExecTimes.trim().length() > 0)
                execImplTimes = Integer.valueOf(lachaRmsTaskExecTimes);

            String handledStatus = ExtInterfaceResult.PEND;
            // Example: with the parameter unset the limit is 2, so a task read with IMPL_TIMES 0
            // or 1 stays pending and one read with 2 or more is marked failed. The count compared
            // is the value before this call adds one.
            if (implTimes < execImplTimes)
                handledStatus = ExtInterfaceResult.PEND;
            else
                handledStatus = ExtInterfaceResult.FAIL;

            // 当HANDLED_LOG的长度不超过500个字符时，保留HANDLED_LOG，否则，截取前500个字符
            handledLog = handledLog == null
                    ? null
                    : (handledLog.trim().length() > 500
                            ? handledLog.substring(0, 500)
                            : handledLog);
            st
                    .prepare("UPDATE EXT_INTF_DOC_TASK SET IMPL_TIMES = IMPL_TIMES + 1, HANDLED_LOG = :HANDLED_LOG, HANDLED_STATUS = :HANDLED_STATUS, "
                            + " HANDLED_TIME = :HANDLED_TIME "
                            + " WHERE TASK_DOC_TYPE = :TASK_DOC_TYPE "
                            + "AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM AND INTF_DICT = :INTF_DICT AND PROCESS_ID = :PROCESS_ID");
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNum);
            st.setString("HANDLED_LOG", handledLog);
            st.setString("HANDLED_STATUS", handledStatus);
            st.setTimestamp("HANDLED_TIME", new Timestamp(now.getTime()));
            st.executeUpdate();

            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean registerImplTimesAsyn(Object taskKey, String handledLog,
            VariantHolder<String> errMsg) {
        try {
            ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory
                    .getWaiter(ExtInterfaceDocTaskHome.class);
            // The call goes through the waiter obtained from the factory rather than this
            // instance, and a false result is turned into an exception so the error text and
            // rollback follow the same path as other failures.
            if (!scalerInterfaceDocTaskHome.registerImplTimes(taskKey, handledLog, errMsg))
                throw new Exception(errMsg.value);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

}
