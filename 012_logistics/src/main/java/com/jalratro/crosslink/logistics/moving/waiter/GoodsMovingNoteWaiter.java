package com.jalratro.crosslink.logistics.moving.waiter;
import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;

/**
 * Server-side reader for goods moving notes; each query below supplies one of the four record sets
 * that make up a note.
 */
public class GoodsMovingNoteWaiter implements GoodsMovingNoteHome {
    /**
     * The inner join to SYS_UNIT drops notes whose unit row is missing. The outer joins keep a
     * note even when its warehouse, mover, operator or executor is absent; those name columns then
     * come back null. Personnel numbers are matched by the note's own UNIT_ID as owner.
     */
    private static final String HEADER_QUERY =
            "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.GMN_NUM, A.DOC_DATE, " +
            "A.GMA_NUM, A.GMN_TYPE," +
            "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, " +
            "A.ALLOC_STK_FORM, A.DEST_STK_FORM, A.ACT_STK_FORM, " +
            "A.TTL_ALLOC_QTY, A.TTL_ACT_QTY, " +
            "A.TTL_ALLOC_BOX , A.TTL_ACT_BOX ," +
            " O.LOC_ADOPTED, " +
            "A.MOVER_ID, " +
            "E.PRSNL_NUM AS MOVER_NUM, " +
            "F.FULL_NAME AS MOVER_NAME, " +
            "A.OPR_ID, " +
            "G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
            "A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, " +
            "A.EXEC_TIME, " +
            "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, " +
            "A.REMARKS " +
            "FROM ((((((((((GMN A " +
            "INNER JOIN SYS_UNIT B " +
            "ON (A.UNIT_ID = B.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH O " +
            "ON (A.WAREH_ID = O.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER C " +
            "ON (O.WAREH_ID = C.UNIT_ID AND O.OWNER_ID = C.OWNER_ID)) "+
            "LEFT OUTER JOIN SYS_UNIT D " +
            "ON (A.WAREH_ID = D.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER E " +
            "ON (A.MOVER_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL F " +
            "ON (A.MOVER_ID = F.PRSNL_ID))" +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER G " +
            "ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL H " +
            "ON (A.OPR_ID = H.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER M " +
            "ON (A.EXTR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL N " +
            "ON (A.EXTR_ID = N.PRSNL_ID))";
    /**
     * Pairs each note with every location of its own warehouse. Joining lines through this means a
     * location code and name resolve only when the location belongs to the note's warehouse;
     * otherwise they stay null.
     */
    private static final String GMN_WAREH_LOC_SELECT =
            "SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, G.LOC_ID, G.LOC_NUM, G.LOC_NAME " +
            "FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ";
    /**
     * Inner joins to PRODUCT and PROD_CLS drop any line whose product or class row is missing.
     * From and to locations are outer joins, so a line with no location still appears.
     */
    private static final String DETAIL_QUERY =
            "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, " +
            "C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, " +
            "B.EDITION, B.SPEC_ID, " +
            "A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, A.ACT_QTY, A.REMARKS, " +
            "A.FROM_LOC_ID, " +
            "D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME, " +
            "A.TO_LOC_ID, " +
            "E.LOC_NUM AS TO_LOC_NUM, E.LOC_NAME AS TO_LOC_NAME " +
            "FROM ((((GMN_DTL A " +
            "INNER JOIN PRODUCT B " +
            "ON (A.PROD_ID = B.PROD_ID)) " +
            "INNER JOIN PROD_CLS C " +
            "ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") D "+
            "ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID)) " +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") E " +
            "ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID)) ";
    /**
     * Box-item lines are keyed by product class rather than product. SAT is an outer join, so
     * SAT_NUM is null when SAT_ID has no match.
     */
    private static final String BXI_QUERY =
            "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, " +
            "B.QTY_DIGIT,B.SPEC_GRP_ID, " +
            "A.COLOR_ID, A.EDITION, A.EGN_STR, " +
            "A.LINE_NUM, A.SAT_ID, F.SAT_NUM, A.UNIT_QTY, " +
            "A.ALLOC_BOX,A.ACT_BOX,A.REMARKS, " +
            "A.FROM_LOC_ID, " +
            "D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME," +
            "A.TO_LOC_ID, " +
            "E.LOC_NUM AS TO_LOC_NUM, E.LOC_NAME AS TO_LOC_NAME " +
            "FROM ((((GMN_BXI A " +
            "INNER JOIN PROD_CLS B " +
            "ON (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") D "+
            "ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID)) " +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") E " +
            "ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID)) " +
             "LEFT OUTER JOIN SAT F " +
            "ON (A.SAT_ID = F.SAT_ID))";
     /**
      * BOX is an outer join, so a box code with no BOX row still appears, with null box
      * attributes.
      */
     private static final String BOX_QUERY =
             "SELECT A.BOX_CODE, " +
             "F.BXI_ENABLED, F.PROD_CLS_ID, F.COLOR_ID, F.EDITION, F.EGN_STR, F.SAT_ID, " +
             "A.LINE_NUM, A.FROM_LOC_ID, " +
            "D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME, " +
            "A.TO_LOC_ID, " +
            "E.LOC_NUM AS TO_LOC_NUM, E.LOC_NAME AS TO_LOC_NAME, " +
            "A.ALLOC_BOX, A.ACT_BOX, A.REMARKS " +
            "FROM ((GMN_BOX A " +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") D "+
            "ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID)) " +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") E " +
            "ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID)) " +
            "LEFT OUTER JOIN BOX F ON (A.BOX_CODE= F.BOX_CODE)";

     /**
      * Loads only the column layout into up to four record sets, in the fixed order header,
      * detail, box items, boxes. A null holder value gets four new sets; a null entry in a
      * caller-supplied array is skipped. Any failure is formatted into error and returns false.
      */
     public boolean getStructure(VariantHolder<Object> struct, VariantHolder<String> error) throws com.jalratro.econnect.session.RemoteException{
         try {
             if(struct.value==null){
                 struct.value=new RecordSet[]{
                                              new TransientRecordSet(),
                                              new TransientRecordSet(),
                                              new TransientRecordSet(),
                                              new TransientRecordSet(),
                 };
             }

             // The casts assume the holder carries a RecordSet array of at least four entries.
             RecordSet gmns=((RecordSet[])struct.value)[0];
             RecordSet dtls=((RecordSet[])struct.value)[1];
             RecordSet bxis=((RecordSet[])struct.value)[2];
             RecordSet box=((RecordSet[])struct.value)[3];
             NamedStatement ns = new NamedStatement(TxUnit.getConnection());

             // "WHERE 1 = 2" returns no rows, so only the column structure is loaded
             if(gmns!=null){
                 ns.prepare(HEADER_QUERY+
                            " WHERE 1 = 2");
                 com.jalratro.econnect.dataformat.RecordSetHelper.
                         loadFromResultSet(ns.executeQuery(), gmns);
             }

             if(dtls!=null){
               ns.prepare(DETAIL_QUERY+" WHERE 1 = 2");
                 com.jalratro.econnect.dataformat.RecordSetHelper.
                         loadFromResultSet(ns.executeQuery(), dtls);
               }
             if(bxis!=null){
                 ns.prepare(BXI_QUERY+" WHERE 1 = 2");
                 com.jalratro.econnect.dataformat.RecordSetHelper.
                         loadFromResultSet(ns.executeQuery(), bxis);
             }

             if(box!=null){
                 ns.prepare(BOX_QUERY+" WHERE 1 = 2");
                 com.jalratro.econnect.dataformat.RecordSetHelper.
                         loadFromResultSet(ns.executeQuery(), box);
                 }
             // Reached only when every prepare and load succeeds.
             ns.close();
         } catch (Exception ex) {
             ExceptionFormat.format(ex, error);
             return false;
         }
         return true;
     }

    // Renumbers LINE_NUM and copies every record into the delta set as an appended record.
    private void copyToDelta(RecordSet from, DeltaRecordSet to){
        // Posting first commits any pending edit so it is part of the copy.
        from.post();
        to.clear();
        // Tracing is turned off so the clear and the appends are not recorded as changes of their
        // own. The caller's trace setting is put back at the end.
        boolean b=to.getTrace();
        to.setTrace(false);
        // The target takes the source's format, so both sets have the same columns.
        to.clear(from.getFormat());
        for(int i=0;i<from.recordCount();i++){
            // Lines are renumbered from zero in the source before cloning, so the source and the
            // copy agree. Three records get 0, 1 and 2, whatever their numbers were before.
            from.getRecord(i).getField("LINE_NUM").setNumber(new BigDecimal(i));
            Record r=(Record)from.getRecord(i).clone();
            r.applyUpdates();
            // The source's record id is kept, so each copy can be matched back to its source row.
            to.append(from.getRecordId(i),1,r,null);

        }
        to.setTrace(b);
    }


}
