/*
 * Names the data-privilege fields for stock bills; the combined values join CPD_UNIT and WAREHOUSE
 * with AND or OR, matching TransportDataPrivilegeField's four values.
 */
package com.jalratro.crosslink.logistics.types;

public class StockBillDataPrivilegeField {
    /**
     * 仓库字段
     */
    public static final String WAREHOUSE                = "WAREHOUSE";

    /**
     * 会计单位字段
     */
    public static final String CPD_UNIT                 = "CPD_UNIT";

    /**
     * 会计单位AND仓库
     */
    public static final String CPD_UNIT_AND_WAREHOUSE   = "CPD_UNIT AND WAREHOUSE";

    /**
     * 会计单位OR仓库
     */
    public static final String CPD_UNIT_OR_WAREHOUSE    = "CPD_UNIT OR WAREHOUSE";
}
