/*
 * Generates voucher data from up to four SQL statements taken from the generator's properties, so
 * loadProperties must run before generate. generate binds the unit id and the FROM_DATE/TO_DATE
 * period from the parameter map. It reads source documents into an Object[][], then loads voucher
 * headers, details and items as record sets for VoucherGenerateWaiter. All queries reuse one
 * statement on the transaction connection, which is closed at the end.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class VoucherSQLBaseGenerator extends VoucherAbstractGenerator {
    /**
     * Queries from sql_src_doc, sql_vch, sql_vch_dtl and sql_vch_item. The first two bind UNIT_ID,
     * FROM_DATE and TO_DATE by exact name; the last two bind by name prefix.
     */
    private String srcDocSql;
    private String voucherSql;
    private String voucherDetailSql;
    private String voucherItemSql;

    @Override
    public void loadProperties(Properties prop) {
        super.loadProperties(prop); 
        srcDocSql = prop.getProperty("sql_src_doc");
        voucherSql = prop.getProperty("sql_vch");
        voucherDetailSql = prop.getProperty("sql_vch_dtl");
        voucherItemSql = prop.getProperty("sql_vch_item");
    }
    
    
    /* (non-Javadoc)
     * @see com.jalratro.crosslink.finance.generalledger.waiter.VoucherGenerator#generate(java.util.HashMap, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
     */
    public void generate(HashMap<String, Object> genparam, VariantHolder<Object[][]> docLst,
            VariantHolder<RecordSet[]> dataLst)
            throws Exception {
        BigDecimal unitId = (BigDecimal) genparam.get("UNIT_ID");
        // FROM_DATE and TO_DATE must be non-null Dates, since getTime is called on both for every
        // query.
        Date fromDate = (Date) genparam.get("FROM_DATE"); 
        Date toDate = (Date) genparam.get("TO_DATE");
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        
        RecordSet srcDocs = new RecordSet();
        ns.prepare(srcDocSql);
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
        ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), srcDocs);
        // Each source row becomes {SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM}, the order
        // VoucherGenerateWaiter writes to VCH_GEN_SRC, so the query must return those three
        // columns.
        Object[][] arrDocs = new Object[srcDocs.recordCount()][];
        for (int i = 0; i < srcDocs.recordCount(); i++) {
            Record r = srcDocs.getRecord(i);
            arrDocs[i] = new Object[]{r.getField("SRC_DOC_TYPE").getString(),
                    r.getField("SRC_DOC_UNIT_ID").getNumber(),
                    r.getField("SRC_DOC_NUM").getString() };
        }
        
        RecordSet vouchers = new RecordSet();
        ns.prepare(voucherSql);
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
        ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), vouchers);
        
        RecordSet vchdtl = new RecordSet();
        // A blank detail query leaves vchdtl empty. Parameters are bound by prefix, so one query
        // can repeat a value under several names; for example, UNIT_ID and UNIT_ID2 both get
        // unitId.
        if (voucherDetailSql.length() > 0) {
            ns.prepare(voucherDetailSql);
            for (String k : ns.getParameterNames()) {
                if (k.startsWith("UNIT_ID")) ns.setBigDecimal(k, unitId);
                if (k.startsWith("FROM_DATE")) ns.setDate(k, new java.sql.Date(fromDate.getTime()));
                if (k.startsWith("TO_DATE")) ns.setDate(k, new java.sql.Date(toDate.getTime()));
            }
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), vchdtl);
        } 

        RecordSet vchitem = new RecordSet();
        // Item lines follow the same rules as details: optional, and bound by name prefix.
        if (voucherItemSql.length() > 0) {
            ns.prepare(voucherItemSql);
            for (String k : ns.getParameterNames()) {
                if (k.startsWith("UNIT_ID")) ns.setBigDecimal(k, unitId);
                if (k.startsWith("FROM_DATE")) ns.setDate(k, new java.sql.Date(fromDate.getTime()));
                if (k.startsWith("TO_DATE")) ns.setDate(k, new java.sql.Date(toDate.getTime()));
            }
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), vchitem);
        }
        
        
        docLst.value = arrDocs;
        // The order header, detail, item matches elements 0, 1 and 2, which VoucherGenerateWaiter
        // reads and indexes by VCH_NUM.
        dataLst.value = new RecordSet[]{ vouchers, vchdtl, vchitem };
        ns.close();
    }

}
