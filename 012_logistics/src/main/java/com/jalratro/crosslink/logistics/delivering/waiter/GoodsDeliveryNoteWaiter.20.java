package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.product.document.homeintf.ProductBxiHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {

    /**
     * Loading is delegated, filtered on the FSCL_UNIT_ID column. The shape of criteria is whatever
     * loadDeliveryNotes accepts.
     */
    public boolean listByFiscalUnit(Object criteria,
            VariantHolder<Object> dataHolder,
            VariantHolder<String> messageHolder) {
        return loadDeliveryNotes("FSCL_UNIT_ID", criteria, dataHolder,
                messageHolder);
    }

    /**
     * Validates that box boxCode may be packed into the delivery note identified by docKey. The
     * key is an Object[] of {unit id as BigDecimal, document number as String}. Nothing is written
     * here. On success it returns true; on failure it fills messageHolder, marks the transaction
     * for rollback and returns false.
     */
    public boolean boxUp(Object docKey, String boxCode, boolean bypassChecks,
            VariantHolder<String> messageHolder) {
        try {
            BigDecimal stb_unit_id = (BigDecimal) ((Object[]) docKey)[0];
            String stb_num = (String) ((Object[]) docKey)[1];

            ResultSet resultSet;
            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            // The note must exist in both STB and GDN, have SUSPENDED = 'F', and be at progress
            // "FI". BOX_REQD is selected but never read in this method.
            namedStatement
                    .prepare("SELECT A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD FROM (STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SUSPENDED = :SUSPENDED AND B.PROGRESS = :PROGRESS ");
            namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
            namedStatement.setString("STB_NUM", stb_num);
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("PROGRESS", "FI");
            resultSet = namedStatement.executeQuery();
            // No matching row means the note does not exist, is suspended, or is not at progress
            // "FI". All three cases produce the same "document not valid" message.
            if (!resultSet.next()) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                        DataModel.getDefault().getCaption("GDN"), stb_num));
            }
            boolean bxiReqd = BoolStr.getBoolean(resultSet
                    .getString("BXI_ENABLED"));
            boolean boxSchd = BoolStr.getBoolean(resultSet
                    .getString("BOX_SCHD"));
            resultSet.close();
            // When bypassChecks is true, every content check below is skipped. Only the header
            // check above still runs.
            if (!bypassChecks) {
                // With BOX_SCHD set, the box must already be listed in STB_BOX for this note.
                // Unscheduled notes accept any box code.
                if (boxSchd) {
                    namedStatement
                            .prepare("SELECT BOX_CODE FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND BOX_CODE = :BOX_CODE");
                    namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                    namedStatement.setString("STB_NUM", stb_num);
                    namedStatement.setString("BOX_CODE", boxCode);
                    resultSet = namedStatement.executeQuery();
                    if (!resultSet.next()) {
                        throw new IllogicException(MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_BOX_NOT_FOUND_IN_DOC"), DataModel
                                        .getDefault().getCaption("GDN"),
                                stb_num, boxCode));
                    }
                    resultSet.close();
                }
                if (bxiReqd) {
                    // The condition on B.UNIT_ID and B.STB_NUM sits in the WHERE clause, so a BOX
                    // row with no STB_BXI match at all is filtered out. Only rows where the join
                    // matched and B.BOX is NULL are reported.
                    namedStatement
                            .prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.BOX FROM (BOX A LEFT OUTER JOIN STB_BXI B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR))"
                                    + "WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM AND A.BOX_CODE = :BOX_CODE AND B.BOX IS NULL");
                    namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                    namedStatement.setString("STB_NUM", stb_num);
                    namedStatement.setString("BOX_CODE", boxCode);
                    resultSet = namedStatement.executeQuery();
                    // Only the first offending row is reported. ProductBxiHome is looked up only
                    // when a row is found, and only to turn the four-part key into a readable
                    // description for the message.
                    if (resultSet.next()) {
                        ProductBxiHome bxiHome = (ProductBxiHome) WaiterFactory
                                .getWaiter(ProductBxiHome.class);
                        Object[] bxiKey = { resultSet.getBigDecimal("PROD_CLS_ID"),
                                resultSet.getBigDecimal("COLOR_ID"), resultSet.getString("EDITION"),
                                resultSet.getString("EGN_STR") };
                        throw new IllogicException(MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_BXI_NOT_FOUND_IN_DOC"), DataModel
                                        .getDefault().getCaption("GDN"),
                                stb_num, bxiHome.getDescription(bxiKey)));
                    }
                    resultSet.close();
                }
                // The same WHERE-on-outer-join pattern applies here. A BOX_DTL product with no
                // STB_DTL line for this note does not appear in the results. Only lines with a
                // NULL QTY trigger the error, and this check runs regardless of the BXI and
                // BOX_SCHD flags.
                namedStatement
                        .prepare("SELECT C.PROD_CODE, B.QTY FROM ((BOX_DTL A LEFT OUTER JOIN STB_DTL B ON (A.PROD_ID = B.PROD_ID))LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) WHERE A.BOX_CODE = :BOX_CODE AND B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM AND B.QTY IS NULL");
                namedStatement.setString("BOX_CODE", boxCode);
                namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                namedStatement.setString("STB_NUM", stb_num);
                resultSet = namedStatement.executeQuery();
                if (resultSet.next()) {
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_PRODUCT_NOT_FOUND_IN_DOC"), DataModel
                                    .getDefault().getCaption("GDN"), stb_num,
                            resultSet.getString("PROD_CODE")));
                }
                resultSet.close();
            }
            // namedStatement is closed only on the success path. Every throw above jumps to the
            // catch block without reaching this close.
            namedStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Validates that every box, BXI line and product on picking list pknNum belongs to the
     * delivery note. It follows the same pattern as boxUp, but the checks cannot be bypassed and
     * the contents come from the PKN_* tables.
     */
    public boolean pick(Object docKey, String pknNum,
            VariantHolder<String> messageHolder) {
        try {
            BigDecimal stb_unit_id = (BigDecimal) ((Object[]) docKey)[0];
            String stb_num = (String) ((Object[]) docKey)[1];

            ResultSet resultSet;
            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            namedStatement
                    .prepare("SELECT A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD FROM (STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SUSPENDED = :SUSPENDED AND B.PROGRESS = :PROGRESS ");
            namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
            namedStatement.setString("STB_NUM", stb_num);
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("PROGRESS", "FI");
            resultSet = namedStatement.executeQuery();
            if (!resultSet.next()) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                        DataModel.getDefault().getCaption("GDN"), stb_num));
            }
            boolean bxiReqd = BoolStr.getBoolean(resultSet
                    .getString("BXI_ENABLED"));
            boolean boxSchd = BoolStr.getBoolean(resultSet
                    .getString("BOX_SCHD"));
            resultSet.close();
            // UNIT_ID and STB_UNIT_ID are both bound to the note's unit id. This means the picking
            // list is looked up under the same unit as the note.
            if (boxSchd) {
                // The STB_BOX conditions sit in the WHERE clause. As a result, a PKN_BOX row with
                // no STB_BOX match for this note is filtered out rather than reported. Only
                // matched rows with a NULL BOX raise the error.
                namedStatement
                        .prepare("SELECT A.BOX_CODE, B.BOX FROM (PKN_BOX A LEFT OUTER JOIN STB_BOX B ON (A.BOX_CODE = B.BOX_CODE))"
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.BOX IS NULL");
                namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                namedStatement.setString("PKN_NUM", pknNum);
                namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
                namedStatement.setString("STB_NUM", stb_num);
                resultSet = namedStatement.executeQuery();
                // The message names only the first such box code, even if several are affected.
                if (resultSet.next()) {
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_BOX_NOT_FOUND_IN_DOC"), DataModel
                                    .getDefault().getCaption("GDN"), stb_num,
                            resultSet.getString("BOX_CODE")));
                }
                resultSet.close();
            }
            if (bxiReqd) {
                // The join is on all four of PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR. All four
                // form the key passed to getDescription.
                namedStatement
                        .prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.BOX FROM (PKN_BXI A LEFT OUTER JOIN STB_BXI B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR))"
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.BOX IS NULL");
                namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                namedStatement.setString("PKN_NUM", pknNum);
                namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
                namedStatement.setString("STB_NUM", stb_num);
                resultSet = namedStatement.executeQuery();
                if (resultSet.next()) {
                    ProductBxiHome bxiHome = (ProductBxiHome) WaiterFactory
                            .getWaiter(ProductBxiHome.class);
                    Object[] bxiKey = { resultSet.getBigDecimal("PROD_CLS_ID"),
                            resultSet.getBigDecimal("COLOR_ID"), resultSet.getString("EDITION"),
                            resultSet.getString("EGN_STR") };
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_BXI_NOT_FOUND_IN_DOC"), DataModel
                                    .getDefault().getCaption("GDN"),
                            stb_num, bxiHome.getDescription(bxiKey)));
                }
                resultSet.close();
            }
            // The product check runs whatever the BXI_ENABLED and BOX_SCHD flags say.
            namedStatement
                    .prepare("SELECT C.PROD_CODE, B.QTY FROM ((PKN_DTL A LEFT OUTER JOIN STB_DTL B ON (A.PROD_ID = B.PROD_ID))LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.QTY IS NULL");
            namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
            namedStatement.setString("PKN_NUM", pknNum);
            namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
            namedStatement.setString("STB_NUM", stb_num);
            resultSet = namedStatement.executeQuery();
            if (resultSet.next()) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_PRODUCT_NOT_FOUND_IN_DOC"), DataModel
                                .getDefault().getCaption("GDN"), stb_num,
                        resultSet.getString("PROD_CODE")));
            }
            resultSet.close();
            namedStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * The same validation as pick, but for recheck document ckrNum, reading the CKR_BOX, CKR_BXI
     * and CKR_DTL tables. The note must still be unsuspended and at progress "FI".
     */
    public boolean recheck(Object docKey, String ckrNum,
            VariantHolder<String> messageHolder) {
        try {
            BigDecimal stb_unit_id = (BigDecimal) ((Object[]) docKey)[0];
            String stb_num = (String) ((Object[]) docKey)[1];

            ResultSet resultSet;
            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            namedStatement
                    .prepare("SELECT A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD FROM (STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SUSPENDED = :SUSPENDED AND B.PROGRESS = :PROGRESS ");
            namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
            namedStatement.setString("STB_NUM", stb_num);
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("PROGRESS", "FI");
            resultSet = namedStatement.executeQuery();
            if (!resultSet.next()) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                        DataModel.getDefault().getCaption("GDN"), stb_num));
            }
            boolean bxiReqd = BoolStr.getBoolean(resultSet
                    .getString("BXI_ENABLED"));
            boolean boxSchd = BoolStr.getBoolean(resultSet
                    .getString("BOX_SCHD"));
            resultSet.close();
            if (boxSchd) {
                // As in pick, the unit id is bound to both UNIT_ID and STB_UNIT_ID. CKR_BOX rows
                // with no STB_BOX match for this note are filtered out by the WHERE clause and are
                // not reported.
                namedStatement
                        .prepare("SELECT A.BOX_CODE, B.BOX FROM (CKR_BOX A LEFT OUTER JOIN STB_BOX B ON (A.BOX_CODE = B.BOX_CODE))"
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.BOX IS NULL");
                namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                namedStatement.setString("CKR_NUM", ckrNum);
                namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
                namedStatement.setString("STB_NUM", stb_num);
                resultSet = namedStatement.executeQuery();
                if (resultSet.next()) {
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_BOX_NOT_FOUND_IN_DOC"), DataModel
                                    .getDefault().getCaption("GDN"), stb_num,
                            resultSet.getString("BOX_CODE")));
                }
                resultSet.close();
            }
            if (bxiReqd) {
                namedStatement
                        .prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.BOX FROM (CKR_BXI A LEFT OUTER JOIN STB_BXI B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR))"
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.BOX IS NULL");
                namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                namedStatement.setString("CKR_NUM", ckrNum);
                namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
                namedStatement.setString("STB_NUM", stb_num);
                resultSet = namedStatement.executeQuery();
                // Only the first offending BXI key is described in the message.
                if (resultSet.next()) {
                    ProductBxiHome bxiHome = (ProductBxiHome) WaiterFactory
                            .getWaiter(ProductBxiHome.class);
                    Object[] bxiKey = { resultSet.getBigDecimal("PROD_CLS_ID"),
                            resultSet.getBigDecimal("COLOR_ID"), resultSet.getString("EDITION"),
                            resultSet.getString("EGN_STR") };
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_BXI_NOT_FOUND_IN_DOC"), DataModel
                                    .getDefault().getCaption("GDN"),
                            stb_num, bxiHome.getDescription(bxiKey)));
                }
                resultSet.close();
            }
            // The check reports the first CKR_DTL product whose matched STB_DTL line has a NULL
            // QTY.
            namedStatement
                    .prepare("SELECT C.PROD_CODE, B.QTY FROM ((CKR_DTL A LEFT OUTER JOIN STB_DTL B ON (A.PROD_ID = B.PROD_ID))LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.QTY IS NULL");
            namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
            namedStatement.setString("CKR_NUM", ckrNum);
            namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
            namedStatement.setString("STB_NUM", stb_num);
            resultSet = namedStatement.executeQuery();
            if (resultSet.next()) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_PRODUCT_NOT_FOUND_IN_DOC"), DataModel
                                .getDefault().getCaption("GDN"), stb_num,
                        resultSet.getString("PROD_CODE")));
            }
            resultSet.close();
            namedStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Moves a delivery note from progress "DD" to "VI" and records vwcNum in a single guarded
     * UPDATE. The WHERE clause requires VEH_REQD = 'T', the current progress "DD" and a matching
     * STB row that is neither suspended nor cancelled. Checking and updating in one statement
     * means a concurrent caller cannot slip in between them.
     */
    public boolean startVehicle(Object docKey, String vwcNum,
            VariantHolder<String> messageHolder) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
            String docNum = (String) ((Object[]) docKey)[1];

            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            namedStatement
                    .prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, VWC_NUM = :VWC_NUM WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND VEH_REQD = :VEH_REQD AND PROGRESS = :PROGRESS AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            namedStatement.setString("NEW_PROGRESS", "VI");
            namedStatement.setString("PROGRESS", "DD");
            namedStatement.setString("VWC_NUM", vwcNum);
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("GDN_NUM", docNum);
            namedStatement.setString("VEH_REQD", "T");
            // Any count other than exactly 1 fails the call. This covers a missing note, the wrong
            // progress, VEH_REQD not 'T', and a suspended or cancelled STB row. The message does
            // not say which condition failed.
            if (namedStatement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_START_ACTION"), DataModel
                                .getDefault().getCaption("GDN"), docNum,
                        DataModel.getDefault().getCaption("DEPART")));
            }
            namedStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * This is the reverse of startVehicle: "VI" goes back to "DD" and VWC_NUM is cleared to NULL.
     * Unlike startVehicle, it does not require VEH_REQD = 'T'.
     */
    public boolean stopVehicle(Object docKey,
            VariantHolder<String> messageHolder) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
            String docNum = (String) ((Object[]) docKey)[1];

            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            namedStatement
                    .prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, VWC_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            namedStatement.setString("NEW_PROGRESS", "DD");
            namedStatement.setString("PROGRESS", "VI");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("GDN_NUM", docNum);
            // Zero rows means the note is not in "VI", does not exist, or its STB row is suspended
            // or cancelled. The caller gets one generic message and the transaction is marked for
            // rollback.
            if (namedStatement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_STOP_ACTION"), DataModel
                                .getDefault().getCaption("GDN"), docNum,
                        DataModel.getDefault().getCaption("CONSIGN")));
            }
            namedStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

}
