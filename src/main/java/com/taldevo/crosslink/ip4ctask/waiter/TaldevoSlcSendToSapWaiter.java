/*
 * Reads the sales return contract and its return contract lines inside the caller's transaction,
 * fills the JCo function's header structure and item table from them, and runs the function once
 * over a connection opened for this call. A non-blank EV_MSG is handled like any other failure.
 * Every failure, from logon through the queries to the call, ends in one catch that writes msg,
 * logs it, marks the TxUnit for rollback and returns false; success returns true.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.sap.mw.jco.JCO;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSlcSendToSapHome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * Sends a checked sales return contract (task type TALDEVO_SLC_SEND, the SRC in the task's source
 * document) to SAP through its RFC ZDRP_TO_SAP_JMYH: the header structure CS_JMYH_HEADER and the
 * item table IT_JMYH_ITEM, laid out as SlcUploadRfcTest lays them out. The SAP logon comes from
 * the server settings (sap.client, sap.user, sap.password, sap.language, sap.host, sap.sysnr).
 * SAP answers in EV_MSG: empty when the return was taken, its reason otherwise; a failure rolls
 * back the caller's transaction (the sales return check).
 */
public class TaldevoSlcSendToSapWaiter implements TaldevoSlcSendToSapHome {
    private static final Logger log = LoggerFactory.getLogger(TaldevoSlcSendToSapWaiter.class);

    @Override
    public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
        TaskEntity task = (TaskEntity) key;
        try {
            Properties settings = WaiterFactory.getSession().getOwner().getParameters();
            String sapClient = settings.getProperty("sap.client");
            // Logon values are read from the owner's parameters on every call; only the language
            // has a default, ZH, so a missing client, user, host or system number reaches
            // JCO.createClient as null.
            JCO.Client connection = JCO.createClient(sapClient, settings.getProperty("sap.user"),
                    settings.getProperty("sap.password"), settings.getProperty("sap.language", "ZH"),
                    settings.getProperty("sap.host"), settings.getProperty("sap.sysnr"));
            connection.connect();
            // The try starts after connect, so the disconnect in its finally runs only for a
            // connection that was opened, whether the function succeeds or throws.
            try {
                JCO.Function function = new JCO.Repository("myRepository", connection)
                        .getFunctionTemplate("ZDRP_TO_SAP_JMYH").getFunction();
                // TxUnit's connection ties these reads to the caller's transaction, the same one
                // that TxUnit.setRollback marks on failure.
                NamedStatement st = new NamedStatement(TxUnit.getConnection());
                // The INNER JOIN to RTC reports a contract whose RTC_NUM has no RTC row as not
                // existing, while the outer unit joins leave a missing unit's code null.
                st.prepare("SELECT A.SRC_NUM, A.SRC_TYPE, A.RTC_NUM, B.DOC_DATE, C.UNIT_CODE AS VENDEE_CODE, "
                        + "D.UNIT_CODE AS SELLER_CODE FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                        + "LEFT OUTER JOIN SYS_UNIT C ON (B.VENDEE_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D "
                        + "ON (A.UNIT_ID = D.UNIT_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
                st.setBigDecimal("UNIT_ID", task.getSrcDocUnitId());
                st.setString("SRC_NUM", task.getSrcDocNum());
                ResultSet rs = st.executeQuery();
                if (!rs.next()) {
                    throw new Exception("Sales return contract " + task.getSrcDocNum() + " does not exist.");
                }
                String rtcNum = rs.getString("RTC_NUM");
                JCO.Structure header = function.getImportParameterList().getStructure("CS_JMYH_HEADER");
                header.setValue(sapClient, "MANDT");
                header.setValue(task.getSrcDocNum(), "YHNO");
                header.setValue(rs.getString("VENDEE_CODE"), "KUNNR");
                // Header fields that have no database source are still set explicitly, to empty
                // strings.
                header.setValue("", "KUNNR2");
                header.setValue(rs.getString("SELLER_CODE"), "SALES_ORG");
                header.setValue(rs.getString("SRC_TYPE"), "TYPE");
                header.setValue("", "STATUS");
                header.setValue(rtcNum, "VGBEL");
                header.setValue(task.getSrcDocNum(), "VBELN");
                // DOC_DATE is sent as eight digits in year, month, day order; a null date is sent
                // as an empty string.
                header.setValue(rs.getDate("DOC_DATE") == null ? ""
                        : new SimpleDateFormat("yyyyMMdd").format(rs.getDate("DOC_DATE")), "DOC_DAT");
                header.setValue("", "ERDAT");
                header.setValue("", "ERNAME");
                header.setValue("", "AEDAT");
                header.setValue("", "AENAME");
                header.setValue("", "SP_NAME");
                header.setValue("", "SP_DAT");
                header.setValue("", "REJ_RESON");
                // The result set is closed before st is prepared again for the lines, because the
                // same NamedStatement serves both queries.
                rs.close();

                st.prepare("SELECT A.LINE_NUM, B.PROD_CODE, A.QTY, A.FNL_PRICE, A.VAL FROM RTC_DTL A INNER JOIN "
                        + "PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.RTC_NUM = :RTC_NUM ORDER BY A.LINE_NUM");
                st.setString("RTC_NUM", rtcNum);
                rs = st.executeQuery();
                JCO.Table items = function.getTableParameterList().getTable("IT_JMYH_ITEM");
                // These are running totals of QTY and VAL over the lines, with null counting as
                // zero: lines of QTY 2 and 3 with VAL 10 and 15 give AMOUNT 5 and SUM_VALUE 25.
                BigDecimal amount = BigDecimal.ZERO, sumValue = BigDecimal.ZERO;
                while (rs.next()) {
                    // toPlainString keeps the text free of exponent form, so 1E+1 reads 10; the
                    // same text fills ITEM, VGPOS and POSNR.
                    String line = rs.getBigDecimal("LINE_NUM").toPlainString();
                    items.appendRow();
                    items.setValue(sapClient, "MANDT");
                    items.setValue(task.getSrcDocNum(), "YHNO");
                    items.setValue(line, "ITEM");
                    items.setValue(rs.getString("PROD_CODE"), "MATNR");
                    items.setValue(rs.getBigDecimal("QTY"), "QTY");
                    items.setValue(rs.getBigDecimal("FNL_PRICE"), "PRICE");
                    items.setValue(rtcNum, "VGBEL");
                    items.setValue(line, "VGPOS");
                    items.setValue(task.getSrcDocNum(), "VBELN");
                    items.setValue(line, "POSNR");
                    amount = amount.add(rs.getBigDecimal("QTY") == null ? BigDecimal.ZERO : rs.getBigDecimal("QTY"));
                    sumValue = sumValue.add(rs.getBigDecimal("VAL") == null ? BigDecimal.ZERO : rs.getBigDecimal("VAL"));
                }
                rs.close();
                st.close();
                // The totals go into the header only after every line has been read, and before
                // execute sends the function.
                header.setValue(amount, "AMOUNT");
                header.setValue(sumValue, "SUM_VALUE");

                connection.execute(function);
                String evMsg = function.getExportParameterList().getString("EV_MSG");
                if (evMsg != null && evMsg.trim().length() > 0) {
                    // Throwing inside the try sends a non-blank EV_MSG down the same path as a
                    // database or connection failure: disconnect first, then the catch.
                    throw new Exception("SAP ZDRP_TO_SAP_JMYH: " + evMsg);
                }
            } finally {
                connection.disconnect();
            }
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, msg);
            // ExceptionFormat first fills msg.value from e, and the text is then prefixed with the
            // document type, number and unit; for example, type SRC, number X1 and unit 5 open it
            // as "SRC X1 (unit 5)".
            msg.value = String.format("%s %s (unit %s) was not sent to SAP: %s", task.getSrcDocType(),
                    task.getSrcDocNum(), task.getSrcDocUnitId(), msg.value);
            log.error(msg.value);
            // Marking rollback undoes whatever the caller's transaction wrote before this call,
            // not only this method's work.
            TxUnit.setRollback();
            return false;
        }
    }
}
