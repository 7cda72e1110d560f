/*
 * Builds a record set of the unit hierarchies that an owner unit's CUSTOMER_SERVICE_SCOPE
 * parameter lets it serve for a given business type. The parameter is read directly for the
 * session's owner, or through getValueByEnv for any other owner. CustomerServiceScopeParser splits
 * it into a private flag, a public flag and an optional list of unit IDs. Result rows reuse the
 * format of the joined hierarchy under the root unit: a private pseudo-row and/or copies of
 * matching hierarchy rows. The class is registered with BufferPool under its clear method, which
 * holds no state to reset.
 */
package com.jalratro.crosslink.customer.document.client;

import com.jalratro.crosslink.customer.types.CustomerServiceScopeParser;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Description: 客户服务范围辅助类
 *              根据配置参数CUSTOMER_SERVICE_SCOPE获得所能服务的单位层次列表
 *              指定业务类型获取相关单位
 */
public class CustomerServiceScopeHelper {
    /**
     * Business-type codes passed through to CustomerServiceScopeParser.parse.
     */
    public static String BUSINESS_CUSTOMER = "C";

    public static String BUSINESS_DEPOSIT = "D";

    static {
        BufferPool.register(CustomerServiceScopeHelper.class, "clear");
    }

    /**
     * Builds one record set with all defaults and discards it.
     */
    public static synchronized void load() {
        getRecordSet();
    }

    public static synchronized void clear() {
    }

    public static RecordSet getRecordSet() {
        return getRecordSet(null, null);
    }

    public static RecordSet getRecordSet(BigDecimal ownerID, String business) {
        return getRecordSet(ownerID, null, business);
    }

    /**
     * A null ownerID means the session's OWNER_ID, and a null rootID means the owner, so
     * getRecordSet(null, null) reads the current owner's own hierarchy.
     */
    public static RecordSet getRecordSet(BigDecimal ownerID, BigDecimal rootID,
            String business) {
        if (ownerID == null)
            ownerID = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_ID");

        if (rootID == null)
            rootID = ownerID;

        RecordSet hierarchy = SysUnitHierarchyHelper.getJoinedRecordSet(rootID);
        String scope;

        // compareTo ignores BigDecimal scale, so an owner passed as 5.0 still counts as the
        // session owner 5.
        if (ownerID.compareTo((BigDecimal) Consumer.getDefaultConsumer()
                .getEnv("OWNER_ID")) == 0)
            scope = SysParameterHelper.getValue("CUSTOMER_SERVICE_SCOPE");
        else {
            HashMap params = new HashMap();

            params.put("OWNER_ID", ownerID);
            scope = SysParameterHelper.getValueByEnv("CUSTOMER_SERVICE_SCOPE",
                    params);
        }

        // segs holds the private flag, the public flag, and either a String[] of unit IDs or null.
        Object[] segs = CustomerServiceScopeParser.parse(scope, business);
        boolean priPart = ((Boolean) segs[0]).booleanValue();
        boolean pubPart = ((Boolean) segs[1]).booleanValue();
        String[] unitIDs = (String[]) segs[2];
        RecordSet result = new RecordSet(hierarchy.getFormat());
        Record priRecord = null;

        // The private pseudo-row has no UNIT_HIER_ID, the PRIVATE caption as its name and the
        // owner as its root. It is built once and the same object is appended for each "#" entry.
        if (priPart == true) {
            priRecord = new Record(result.getFormat());
            priRecord.getField("UNIT_HIER_ID").setString(null);
            priRecord.getField("UNIT_HIER_NAME").setString(
                    DataModel.getDefault().getCaption("PRIVATE"));
            priRecord.getField("ROOT_UNIT_ID").setNumber(ownerID);
        }

        // With a list, output follows the list order; IDs absent from the hierarchy are dropped.
        // For example, {"#", "12"} with both flags set gives the private row and then unit 12's
        // row.
        if (unitIDs != null) {
            for (int i = 0; i < unitIDs.length; i++) {
                // "#" marks the private part
                if (unitIDs[i].equals("#")) {
                    if (priPart == true)
                        result.append(priRecord);
                } else {
                    if (pubPart == true) {
                        int index = hierarchy.locate(0, "UNIT_HIER_ID",
                                unitIDs[i], 0);

                        if (index >= 0) {
                            Record record = new Record(result.getFormat());

                            record.getField("UNIT_HIER_ID").setString(
                                    hierarchy.getRecord(index).getField(
                                            "UNIT_HIER_ID").getString());
                            record.getField("UNIT_HIER_NAME").setString(
                                    hierarchy.getRecord(index).getField(
                                            "UNIT_HIER_NAME").getString());
                            record.getField("ROOT_UNIT_ID").setNumber(
                                    hierarchy.getRecord(index).getField(
                                            "ROOT_UNIT_ID").getNumber());
                            result.append(record);
                        }
                    }
                }
            }
        } else {
            // Without a list, the private row comes first and then every hierarchy row when the
            // public flag is set.
            if (priPart == true) {
                Record record = new Record(result.getFormat());

                record.getField("UNIT_HIER_ID").setString(null);
                record.getField("UNIT_HIER_NAME").setString(
                        DataModel.getDefault().getCaption("PRIVATE"));
                record.getField("ROOT_UNIT_ID").setNumber(ownerID);
                result.append(record);
            }

            if (pubPart == true) {
                try {
                    RecordSetHelper.appendFromRecordSet(result, hierarchy);
                } catch (InterruptedException ee) {
                    // Rethrows the interruption unchecked, keeping only its message, because this
                    // method declares no checked exceptions.
                    throw new RuntimeException(ee.getMessage());
                }
            }
        }

        return result;
    }
}
