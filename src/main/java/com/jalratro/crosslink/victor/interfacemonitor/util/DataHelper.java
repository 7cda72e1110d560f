package com.jalratro.crosslink.victor.interfacemonitor.util;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.Service;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Server-side lookups shared by the interface waiters and wedges. Every method runs inside a
 * server call, on the connection of its TxUnit (logErr excepted).
 */
public class DataHelper {

    /** The owner unit of a warehouse (WAREH.OWNER_ID), null when the warehouse is unknown. */
    public static BigDecimal getOwnerIdByWareh(BigDecimal warehId) throws Exception {
        return Sql.number("SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID", "WAREH_ID", warehId);
    }

    /** The owner unit of the warehouse with that unit code, null when there is none. */
    public static BigDecimal getOwnerIdByWareh(String warehCode) throws Exception {
        return Sql.number("SELECT A.OWNER_ID FROM WAREH A INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)"
                + " WHERE B.UNIT_CODE = :UNIT_CODE", "UNIT_CODE", warehCode);
    }

    /** The unit code of a warehouse's owner, null when the warehouse is unknown. */
    public static String getOwnerCodeByWareh(BigDecimal warehId) throws Exception {
        return Sql.string("SELECT B.UNIT_CODE FROM WAREH A INNER JOIN SYS_UNIT B ON (A.OWNER_ID = B.UNIT_ID)"
                + " WHERE A.WAREH_ID = :WAREH_ID", "WAREH_ID", warehId);
    }

    /** Whether EXT_WAREH_ROUTER routes the warehouse to the center platform (CP). */
    public static boolean isCpWareh(BigDecimal warehId) throws Exception {
        return isRouted(warehId, "CP");
    }

    /** Whether EXT_WAREH_ROUTER routes the warehouse to the SW system. */
    public static boolean isSwWareh(BigDecimal warehId) throws Exception {
        return isRouted(warehId, "SW");
    }

    private static boolean isRouted(BigDecimal warehId, String extSysId) throws Exception {
        return warehId != null && Sql.value("SELECT 1 FROM EXT_WAREH_ROUTER WHERE WAREH_ID = :WAREH_ID"
                + " AND EXT_SYS_ID = :EXT_SYS_ID", "WAREH_ID", warehId, "EXT_SYS_ID", extSysId) != null;
    }

    /**
     * Whether documents of the exchange process run on automatically: system parameter
     * EXT_AUTO_EXECUTE_PROCESS_ID lists those process ids separated by ';' (as the wedges read it).
     */
    public static boolean isAutoExcute(String processId) throws Exception {
        return listed(parameter("EXT_AUTO_EXECUTE_PROCESS_ID"), processId) != null;
    }

    /**
     * The business type an interface document of docType gets when the message names none:
     * system parameter EXT_INTF_DOC_DEFAULT_BUSI_TYPE lists DOC_TYPE=BUSI_TYPE pairs separated
     * by ';'. Null when the document type has none.
     */
    public static String getDefaultBusiTypeByDocType(String docType) throws Exception {
        String pair = listed(parameter("EXT_INTF_DOC_DEFAULT_BUSI_TYPE"), docType + "=");
        return pair == null ? null : pair.substring(docType.length() + 1).trim();
    }

    private static String parameter(String id) throws Exception {
        return WaiterFactory.getWaiter(SysParameterHome.class).getValue(id);
    }

    /** The entry of the ';' list equal to item, or starting with it when item ends with '='. */
    private static String listed(String list, String item) {
        if (list == null) {
            return null;
        }
        for (String entry : list.split(";")) {
            if (item.endsWith("=") ? entry.trim().startsWith(item) : entry.equals(item)) {
                return entry.trim();
            }
        }
        return null;
    }

    /**
     * The business type of a document: column <DOC_TYPE>_TYPE of its table <DOC_TYPE> (e.g.
     * SLC.SLC_TYPE), "" when the document or that column does not exist.
     */
    public static String getDocBusinessType(String docType, BigDecimal unitId, String docNum) throws Exception {
        if (docType == null || !docType.matches("[A-Z]{2,6}")) {
            return "";
        }
        RecordSet doc = Sql.load(null, "SELECT * FROM " + docType + " WHERE UNIT_ID = :UNIT_ID AND " + docType
                + "_NUM = :DOC_NUM", "UNIT_ID", unitId, "DOC_NUM", docNum);
        RecordField type = doc.recordCount() == 0 ? null : doc.getRecord(0).getField(docType + "_TYPE");
        return type == null ? "" : type.getString();
    }

    /** The brand of a product class (PROD_CLS.BRAND_ID), "" when it has none. */
    public static String getBrandIdByProdCls(BigDecimal prodClsId) throws Exception {
        String brandId = Sql.string("SELECT BRAND_ID FROM PROD_CLS WHERE PROD_CLS_ID = :PROD_CLS_ID",
                "PROD_CLS_ID", prodClsId);
        return brandId == null ? "" : brandId;
    }

    /** The key {UNIT_ID, GDN_NUM} of the live goods delivery note made from the source document. */
    public static Object[] getGdnDocBySrcDoc(String srcDocType, Object srcDocKey) throws Exception {
        return getStbBySrcDoc("GDN", srcDocType, srcDocKey);
    }

    /** The key {UNIT_ID, GRN_NUM} of the live goods receipt note made from the source document. */
    public static Object[] getGrnDocBySrcDoc(String srcDocType, Object srcDocKey) throws Exception {
        return getStbBySrcDoc("GRN", srcDocType, srcDocKey);
    }

    /**
     * Stock bills carry their source document in STB; a cancelled bill does not count. srcDocKey
     * is {unit id, document number}; null when there is no such bill.
     */
    private static Object[] getStbBySrcDoc(String table, String srcDocType, Object srcDocKey) throws Exception {
        Object[] key = (Object[]) srcDocKey;
        if (key == null) {
            return null;
        }
        RecordSet bills = Sql.load(null, "SELECT A.UNIT_ID, A." + table + "_NUM FROM " + table + " A INNER JOIN STB B"
                + " ON (A.UNIT_ID = B.UNIT_ID AND A." + table + "_NUM = B.STB_NUM) WHERE B.SRC_DOC_TYPE = :SRC_DOC_TYPE"
                + " AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM"
                + " AND (B.CANCELLED IS NULL OR B.CANCELLED <> 'T') ORDER BY A." + table + "_NUM",
                "SRC_DOC_TYPE", srcDocType, "SRC_DOC_UNIT_ID", key[0], "SRC_DOC_NUM", key[1]);
        if (bills.recordCount() == 0) {
            return null;
        }
        Record bill = bills.getRecord(0);
        return new Object[] {bill.getField(0).getNumber(), bill.getField(1).getString()};
    }

    /**
     * Appends one row to the structure record set (as an added row) with the message's values,
     * converted to the fields' types. Keys the structure lacks and empty values are left out.
     */
    public static void bulidMasterData(RecordSet recordSet, Map<String, ?> values) {
        Record record = recordSet.append();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            RecordField field = record.getField(entry.getKey());
            Object value = entry.getValue();
            if (field != null && value != null && value.toString().trim().length() > 0) {
                field.setString(value.toString().trim());
            }
        }
        record.post();
    }

    /** bulidMasterData for each map of the list, in order. */
    public static void bulidDetailData(RecordSet recordSet, List<? extends Map<String, ?>> rows) {
        for (Map<String, ?> row : rows) {
            bulidMasterData(recordSet, row);
        }
    }

    /**
     * Writes an EXT_INTF_ERR_LOG row (INTF_CODE, LOG of the map) in a transaction of its own, so
     * it stays when the failed call rolls back. A failure to log goes to the server log instead
     * of being thrown: the caller is already reporting an error of its own.
     */
    public static void logErr(Map<String, Object> map) {
        try {
            TxUnit.execute(WaiterFactory.getSession(), 1, () -> {
                String logNum = (String) WaiterFactory.getWaiter(SysRefNumberHome.class)
                        .fetch("LOG_NUM", null, 1);
                Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
                String log = (String) map.get("LOG");
                Sql.update("INSERT INTO EXT_INTF_ERR_LOG (LOG_NUM, INTF_CODE, LOG, REG_TIME, REG_DATE) VALUES"
                        + " (:LOG_NUM, :INTF_CODE, :LOG, :REG_TIME, :REG_DATE)", "LOG_NUM", logNum,
                        "INTF_CODE", map.get("INTF_CODE"), "LOG", log != null && log.length() > 200
                        ? log.substring(0, 200) : log, "REG_TIME", now, "REG_DATE", new java.sql.Date(now.getTime()));
                return null;
            });
        } catch (Exception e) {
            Service service = WaiterFactory.getSession().getOwner();
            String text = "EXT_INTF_ERR_LOG not written (" + map + "): " + e;
            if (service != null) {
                service.log(text, true);
            } else {
                System.err.println(text);
            }
        }
    }
}
