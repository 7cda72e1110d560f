package com.jalratro.crosslink.logistics.stocktake.waiter;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import java.util.ResourceBundle;

/**
 * Server-side implementation of StocktakeHome. The query constants pair each stocktake table with
 * its lookup tables, so the loaded record sets carry display columns such as codes, numbers and
 * names next to the stored IDs.
 */
public class StocktakeWaiter implements StocktakeHome {

    /**
     * Query SQL string for the AST table of the STT data.
     */
    private static final String astQuery = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, " +
                                           "B.PROD_NAME, B.QTY_DIGIT, B.SPEC_GRP_ID," +
                                           "A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                                           "A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, " +
                                           "A.EXPD_BOX, A.ACT_BOX, A.LOC_ID, " +
                                           "C.LOC_NUM, C.LOC_NAME " +
                                           "FROM (((STT_AST A INNER JOIN PROD_CLS B " +
                                           "ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                                           "LEFT OUTER JOIN WAREH_LOC C ON " +
                                           "(A.LOC_ID = C.LOC_ID)) " +
                                           "LEFT OUTER JOIN SAT D " +
                                           "ON (A.SAT_ID = D.SAT_ID))";

    /**
     * Query SQL string for the BST table of the STT data.
     */
    private static final String bstQuery = "SELECT A.BOX_CODE, A.LOC_ID, B.LOC_NUM, " +
                                           "B.LOC_NAME, A.EXPD_BOX, A.ACT_BOX FROM " +
                                           "(STT_BST A LEFT OUTER JOIN WAREH_LOC B ON " +
                                           "(A.LOC_ID = B.LOC_ID)) ";

    /**
     * Query SQL string for the STT table of the STT data.
     */
    private static final String stocktakeQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, " +
                                                 "A.STT_NUM, A.DOC_DATE, A.FSCL_DATE, " +
                                                 "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, " +
                                                 "D.UNIT_NAME AS WAREH_NAME, " +
                                                 "A.FSCL_UNIT_ID, E.UNIT_CODE AS FSCL_UNIT_CODE, " +
                                                 "E.UNIT_NAME AS FSCL_UNIT_NAME, " +
                                                 "A.LOC_ADOPTED, A.AST_ADOPTED, " +
                                                 "A.BST_ADOPTED, A.STT_AREA_SCP, " +
                                                 "A.STT_PROD_SCP, A.IS_FRML, " +
                                                 "A.SNPT_TIME, A.TTL_EXPD_QTY, " +
                                                 "A.TTL_EXPD_BOX, A.TTL_ACT_QTY, " +
                                                 "A.TTL_ACT_BOX, A.OPR_ID, " +
                                                 "F.PRSNL_NUM AS OPR_NUM, " +
                                                 "G.FULL_NAME AS OPR_NAME, " +
                                                 "A.OP_TIME, A.CHKR_ID, " +
                                                 "H.PRSNL_NUM AS CHKR_NUM, " +
                                                 "I.FULL_NAME AS CHKR_NAME, " +
                                                 "A.CHK_TIME, A.ACCK_ID, " +
                                                 "J.PRSNL_NUM AS ACCK_NUM, " +
                                                 "K.FULL_NAME AS ACCK_NAME, " +
                                                 "A.POST_TIME, A.EFFECTIVE, " +
                                                 "A.PROGRESS, A.SUSPENDED, " +
                                                 "A.CANCELLED, A.REMARKS " +
                                                 "FROM (((((((((((STT A INNER JOIN SYS_UNIT B " +
                                                 "ON (A.UNIT_ID = B.UNIT_ID)) " +
                                                 "LEFT OUTER JOIN WAREH L ON (A.WAREH_ID = L.WAREH_ID)) " +
                                                 "LEFT OUTER JOIN SYS_UNIT_OWNER C ON " +
                                                 "(L.WAREH_ID = C.UNIT_ID AND L.OWNER_ID = C.OWNER_ID)) " +
                                                 "LEFT OUTER JOIN SYS_UNIT D ON " +
                                                 "(A.WAREH_ID = D.UNIT_ID)) " +
                                                 "LEFT OUTER JOIN SYS_UNIT E ON " +
                                                 "(A.FSCL_UNIT_ID = E.UNIT_ID)) " +
                                                 "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON " +
                                                 "(A.OPR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) " +
                                                 "LEFT OUTER JOIN SYS_PRSNL G ON " +
                                                 "(A.OPR_ID = G.PRSNL_ID)) " +
                                                 "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON " +
                                                 "(A.CHKR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) " +
                                                 "LEFT OUTER JOIN SYS_PRSNL I ON " +
                                                 "(A.CHKR_ID = I.PRSNL_ID))" +
                                                 "LEFT OUTER JOIN SYS_PRSNL_OWNER J ON " +
                                                 "(A.ACCK_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) " +
                                                 "LEFT OUTER JOIN SYS_PRSNL K ON " +
                                                 "(A.ACCK_ID = K.PRSNL_ID))";

    /**
     * Query SQL string for the ZONE table of the STT data.
     */
    private static final String zoneQuery = "SELECT A.ZONE_ID, B.ZONE_NUM, B.ZONE_NAME, " +
                                            "B.FLOOR, B.LOCATION, B.DESCRIPTION FROM " +
                                            "STT_ZONE A LEFT OUTER JOIN WAREH_ZONE B " +
                                            "ON (A.ZONE_ID = B.ZONE_ID) ";

    /**
     * Query SQL string for the LOC table of the STT data.
     */
    private static final String locQuery = "SELECT A.LOC_ID, B.LOC_NUM, B.LOC_NAME " +
                                           "FROM STT_LOC A LEFT OUTER JOIN WAREH_LOC B " +
                                           "ON (A.LOC_ID = B.LOC_ID) ";

    /**
     * Query SQL string for the PROD_CAT table of the STT data.
     */
    private static final String prodCatQuery = "SELECT A.PROD_CAT_ID, B.PROD_CAT_NAME " +
                                               "FROM STT_PROD_CAT A INNER JOIN PROD_CAT B " +
                                               "ON (A.PROD_CAT_ID = B.PROD_CAT_ID) ";

    /**
     * Query SQL string for the PROD_CLS table of the STT data.
     */
    private static final String prodClsQuery = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, " +
                                               "B.PROD_NAME , B.LST_PRICE " +
                                               "FROM STT_PROD_CLS A INNER JOIN PROD_CLS B " +
                                               "ON (A.PROD_CLS_ID = B.PROD_CLS_ID) ";

    /**
     * Query SQL string for the BRAND table of the STT data.
     */
    private static final String brandQuery = "SELECT A.BRAND_ID FROM STT_BRAND A ";

    /**
     * ResourceBundle for looking up localized messages.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(StocktakeWaiter.class.
            getPackage().getName() + ".Res");


    /**
     * Fills the column structure of the stocktake record sets without reading any data. The same
     * output array can be passed again; existing record sets are loaded in place rather than
     * replaced. Returns true on success.
     */
    public boolean getStructure(VariantHolder<Object> output,
                                VariantHolder<String> errorHolder) throws RemoteException {

        // The initialization and all six loads share one try block, so a failure in any section
        // stops the remaining ones.
        try {
            // initialize
            if (output.value == null) {
                // A caller that passes no array gets six empty record sets, one per section. The
                // positions are fixed: 0 STT, 1 ZONE, 2 LOC, 3 PROD_CAT, 4 PROD_CLS, 5 BRAND. The
                // AST and BST queries have no slot and are never described here.
                output.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet()};
            }

            // A caller-supplied array must hold at least six elements, or this cast and indexing
            // throw. The exception is caught below and reported through errorHolder. A null
            // element skips that section, so a caller can ask for only the structures it needs.
            RecordSet stocktakeRecordSet = ((RecordSet[]) output.value)[0];
            RecordSet zoneRecordSet = ((RecordSet[]) output.value)[1];
            RecordSet locRecordSet = ((RecordSet[]) output.value)[2];
            RecordSet prodCatRecordSet = ((RecordSet[]) output.value)[3];
            RecordSet prodClsRecordSet = ((RecordSet[]) output.value)[4];
            RecordSet brandRecordSet = ((RecordSet[]) output.value)[5];

            // One statement is reused for every section; each prepare replaces the previous query
            // before it is executed.
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // STT structure
            if (stocktakeRecordSet != null) {
                // Appending "WHERE 1 = 2" makes the query return no rows, so only the column
                // layout is loaded into the record set. Each query here ends without a WHERE
                // clause, which is why the condition can be appended directly; adding a WHERE to a
                // query constant would require changing this to AND.
                statement.prepare(stocktakeQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), stocktakeRecordSet);
            }

            // ZONE structure
            if (zoneRecordSet != null) {
                // Left outer join keeps zone rows even when no matching WAREH_ZONE entry exists;
                // the zone number, name and the other B columns are then null.
                statement.prepare(zoneQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), zoneRecordSet);
            }

            // LOC structure
            if (locRecordSet != null) {
                statement.prepare(locQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), locRecordSet);
            }

            // PROD_CAT structure
            if (prodCatRecordSet != null) {
                // Inner join: a category with no PROD_CAT row would be dropped from results,
                // unlike the zone and location queries.
                statement.prepare(prodCatQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), prodCatRecordSet);
            }

            // PROD_CLS structure
            if (prodClsRecordSet != null) {
                // Inner join on PROD_CLS, so only product classes present in both tables appear;
                // LST_PRICE comes from PROD_CLS.
                statement.prepare(prodClsQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), prodClsRecordSet);
            }

            // BRAND structure
            if (brandRecordSet != null) {
                // BRAND has no lookup join, so its structure is just the BRAND_ID column.
                statement.prepare(brandQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), brandRecordSet);
            }

            // Close is only reached on success. If any query fails, control jumps to the catch
            // without closing the statement.
            statement.close();
            return true;

        } catch (Exception ex) {
            // Every failure, including a bad cast or a database error, becomes a formatted message
            // in errorHolder and a false result instead of a thrown exception.
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }

}
