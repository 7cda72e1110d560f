/*
 * Reads, lists, edits and posts rows of the DMD_BXI table, where each row is keyed by unit, demand
 * document type and number, product class, color, edition and EGN_STR. get and list share one
 * join, BASE_SELECT_SQL, which adds product, SAT, vendor and DMD_PROP header columns to each line.
 * arrange saves a client delta through ResolveHelper, and the inner adapter checks each updated
 * row and keeps SD_STK_BXI in step with STK_BOX changes. register reads the company's DMD_DEF
 * policy for the document type. Under rule "KP" it adds quantities to DMD_BXI, and under "BK" it
 * expands them into per-product demand for DemandHome. deregister unbinds a document's bindings
 * and registers negated quantities to cancel what was posted. arrange, register and deregister
 * report failure by returning false with a message and calling TxUnit.setRollback.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class DemandBxiWaiter implements DemandBxiHome {

    /**
     * The innermost derived table joins DMD_BXI to PROD_CLS with an inner join, so a line whose
     * product class row is missing never appears, and to SAT with an outer join, so SAT_NUM may be
     * null. The outer joins then add the vendor from UNIT_PROD_CLS, the vendor's number under the
     * owning unit from SYS_UNIT_OWNER, the vendor name from SYS_UNIT, the header from DMD_PROP and
     * the demand unit from a second SYS_UNIT. Missing vendor or header rows therefore give nulls
     * instead of dropping the line. The string ends after the FROM group, so get appends its WHERE
     * clause directly.
     */
    private static final String BASE_SELECT_SQL =
            "SELECT " +
                "A.UNIT_ID, " +
                "A.DMD_DOC_TYPE, " +
                "A.DMD_DOC_NUM, " +
                "A.PROD_CLS_ID, " +
                "A.PROD_CLS_CODE, " +
                "A.PROD_NAME, " +
                "A.COLOR_ID, " +
                "A.EDITION, " +
                "A.EGN_STR, " +
                "A.SAT_ID, " +
                "A.SAT_NUM, " +
                "A.UNIT_QTY, " +
                "A.DMD_BOX, " +
                "A.STK_BOX, " +
                "A.EXPD_EXT_BOX, " +
                "A.EXT_BOX, " +
                "A.EXPD_BND_BOX, " +
                "A.BND_BOX, " +
                "A.CLOSED," +
                "B.VENDER_ID, " +
                "C.UNIT_NUM AS VENDER_NUM, " +
                "D.UNIT_NAME AS VENDER_NAME, " +
                "E.DOC_DATE, " +
                "E.DMD_UNIT_ID, " +
                "F.UNIT_CODE AS DMD_UNIT_NUM, " +
                "F.UNIT_NAME AS DMD_UNIT_NAME, " +
                "E.DOC_PROP_1, " +
                "E.DOC_PROP_2, " +
                "E.DOC_PROP_3, " +
                "E.DOC_PROP_4, " +
                "E.DOC_PROP_5 " +
            "FROM ((((((" +
                "SELECT " +
                    "A.UNIT_ID, " +
                    "A.DMD_DOC_TYPE, " +
                    "A.DMD_DOC_NUM, " +
                    "A.PROD_CLS_ID, " +
                    "B.PROD_CLS_CODE, " +
                    "B.PROD_NAME, " +
                    "A.COLOR_ID, " +
                    "A.EDITION, " +
                    "A.EGN_STR, " +
                    "A.SAT_ID, " +
                    "C.SAT_NUM, " +
                    "A.UNIT_QTY, " +
                    "A.DMD_BOX, " +
                    "A.STK_BOX, " +
                    "A.EXPD_EXT_BOX, " +
                    "A.EXT_BOX, " +
                    "A.EXPD_BND_BOX, " +
                    "A.BND_BOX, " +
                    "A.CLOSED " +
                "FROM ((DMD_BXI A  " +
                    "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                    "LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID))" +
                ") A " +
                "LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID AND B.VENDER_ID = C.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT D ON (B.VENDER_ID = D.UNIT_ID)) " +
                "LEFT OUTER JOIN DMD_PROP E ON (" +
                        "A.UNIT_ID = E.UNIT_ID " +
                        "AND A.DMD_DOC_TYPE = E.DMD_DOC_TYPE " +
                        "AND A.DMD_DOC_NUM = E.DMD_DOC_NUM)" +
                ") " +
                "LEFT OUTER JOIN SYS_UNIT F ON (E.DMD_UNIT_ID = F.UNIT_ID)" +
            ") ";

    /**
     * Loaded once for the class from the "Res" bundle in this package. It supplies the texts of
     * the IllogicException messages thrown by register and the adapter, and a missing key raises
     * MissingResourceException at the point of use.
     */
    private final static ResourceBundle messageBundle = ResourceBundle.getBundle(
            DemandBxiWaiter.class.getPackage().getName() + ".Res");

    /**
     * parms must be an Object[] holding, in order, unitID, dmdDocType, dmdDocNum, prodClsID,
     * colorID, edition and egnStr. A shorter array or a wrong element type throws, and the error
     * comes back as a RemoteException. The method returns whether a DMD_BXI line with exactly that
     * key exists.
     */
    public boolean get(Object parms, VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) parms)[0];
            String dmdDocType = (String) ((Object[]) parms)[1];
            String dmdDocNum = (String) ((Object[]) parms)[2];
            BigDecimal prodClsID = (BigDecimal) ((Object[]) parms)[3];
            BigDecimal colorID = (BigDecimal) ((Object[]) parms)[4];
            String edition = (String) ((Object[]) parms)[5];
            String egnStr = (String) ((Object[]) parms)[6];

            // A holder without a record set gets a fresh TransientRecordSet, so matching rows can
            // be loaded into it. A null holder turns the call into a pure existence check.
            if (result != null && result.value == null) {
                result.value = new TransientRecordSet();
            }

            boolean read = false;

            RecordSet recordSet = (result != null ? (RecordSet) result.value : null);

            Connection db = TxUnit.getConnection();
            NamedStatement statement = new NamedStatement(db);

            // The conditions name the A alias of the outer query, which is the derived table over
            // DMD_BXI, so the seven values together form the full line key. Each condition is an
            // equality, so in standard SQL a null key value matches no row.
            statement.prepare(BASE_SELECT_SQL +
                    " WHERE A.UNIT_ID = :UNIT_ID " +
                    "AND A.DMD_DOC_TYPE = :DMD_DOC_TYPE " +
                    "AND A.DMD_DOC_NUM = :DMD_DOC_NUM " +
                    "AND A.PROD_CLS_ID = :PROD_CLS_ID " +
                    "AND A.COLOR_ID = :COLOR_ID " +
                    "AND A.EDITION = :EDITION " +
                    "AND A.EGN_STR = :EGN_STR");
            statement.setBigDecimal("UNIT_ID", unitID);
            statement.setString("DMD_DOC_TYPE", dmdDocType);
            statement.setString("DMD_DOC_NUM", dmdDocNum);
            statement.setBigDecimal("PROD_CLS_ID", prodClsID);
            statement.setBigDecimal("COLOR_ID", colorID);
            statement.setString("EDITION", edition);
            statement.setString("EGN_STR", egnStr);
            ResultSet resultSet = statement.executeQuery();

            // With a record set, all matching rows are loaded and the record count decides the
            // result. Without one, only the first row is probed and the cursor is closed straight
            // away.
            if (recordSet != null) {
                RecordSetHelper.loadFromResultSet(resultSet, recordSet);
                read = recordSet.recordCount() > 0;
            } else {
                read = resultSet.next();
                resultSet.close();
            }

            statement.close();

            // The message lists only three parts of the key. For example, prodClsID 101, colorID 7
            // and egnStr "S" fill the sentence's argument as "101:7:S", next to the DMD_BXI
            // caption. message must be non-null here, or the call fails inside the try.
            if (!read) {
                message.value = MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        new Object[] {
                            DataModel.getDefault().getCaption("DMD_BXI"),
                            prodClsID + ":" + colorID + ":" + egnStr });
            }

            return read;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Returns the owner's DMD_BXI lines that match criteria, loaded into the RecordSet the caller
     * already placed in result. Failures are formatted into message and the method returns false.
     * No rollback is requested, because the method only reads.
     */
    public boolean list(Object criteria, VariantHolder<Object> result,
                        VariantHolder<String> message) {
        try {
            // This runs before the permission check. Any exception it raises is caught below and
            // reaches the caller through message.
            AttributeJudger.checkEnabled("SD-BALANCE");

            // Maps the column names the client may filter on to the qualified columns of
            // BASE_SELECT_SQL. For example, a criterion on DOC_DATE becomes a condition on
            // E.DOC_DATE, and one on VENDER_NUM a condition on C.UNIT_NUM.
            HashMap fieldMap = new HashMap();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("DMD_DOC_TYPE", "A.DMD_DOC_TYPE");
            fieldMap.put("DMD_DOC_NUM", "A.DMD_DOC_NUM");
            fieldMap.put("DOC_DATE", "E.DOC_DATE");
            fieldMap.put("DMD_UNIT_ID", "E.DMD_UNIT_ID");
            fieldMap.put("DMD_UNIT_NUM", "F.UNIT_CODE");
            fieldMap.put("DMD_UNIT_NAME", "F.UNIT_NAME");
            fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "A.PROD_NAME");
            fieldMap.put("COLOR_ID", "A.COLOR_ID");
            fieldMap.put("EDITION", "A.EDITION");
            fieldMap.put("EGN_STR", "A.EGN_STR");
            fieldMap.put("SAT_ID", "A.SAT_ID");
            fieldMap.put("SAT_NUM", "A.SAT_NUM");
            fieldMap.put("UNIT_QTY", "A.UNIT_QTY");
            fieldMap.put("DMD_BOX", "A.DMD_BOX");
            fieldMap.put("STK_BOX", "A.STK_BOX");
            fieldMap.put("EXPD_EXT_BOX", "A.EXPD_EXT_BOX");
            fieldMap.put("EXT_BOX", "A.EXT_BOX");
            fieldMap.put("EXPD_BND_BOX", "A.EXPD_BND_BOX");
            fieldMap.put("BND_BOX", "A.BND_BOX");
            fieldMap.put("CLOSED", "A.CLOSED");
            fieldMap.put("VENDER_ID", "B.VENDER_ID");
            fieldMap.put("VENDER_NUM", "C.UNIT_NUM");
            fieldMap.put("VENDER_NAME", "D.UNIT_NAME");

            boolean listed = false;
            RecordSet recordSet = (RecordSet) result.value;
            // The owning unit comes from the session context topic OWNER_ID. It later fixes which
            // unit's lines are returned.
            BigDecimal ownerID = (BigDecimal)
                    WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Viewing is checked against Global.UNKNOWN_ID rather than the owner. When validate
            // refuses, the text it put in message becomes the exception text, and the catch
            // formats it back into message.
            if (sysUserPa.validate(null, "DEMAND_BXI_VIEW",
                    Global.UNKNOWN_ID, message)) {
                Connection db = TxUnit.getConnection();
                NamedStatement statement = new NamedStatement(db);

                // The fixed condition carries the :UNIT_ID parameter that is bound right after.
                // The composed statement therefore always limits rows to one unit, whatever
                // criteria adds.
                ProvideHelper.composeSql(statement,
                  BASE_SELECT_SQL,
                  "A.UNIT_ID = :UNIT_ID",
                  "",
                  "",
                  "A.PROD_CLS_ID",
                  criteria,
                  fieldMap);
                // Binding the session owner here means criteria cannot widen the listing to
                // another unit's lines.
                statement.setBigDecimal("UNIT_ID", ownerID);
                ResultSet resultSet = statement.executeQuery();

                // listed becomes true once loading succeeds, even when no row matched. An empty
                // record set is still a successful listing.
                RecordSetHelper.loadFromResultSet(resultSet, recordSet);
                statement.close();
                listed = true;
            } else {
                throw new Exception(message.value);
            }

            return listed;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * Applies a client delta of DMD_BXI changes after the DEMAND_BXI_MODIFY check against the
     * session owner. The result holder receives a DeltaRecordSet that
     * RecordSetHelper.saveToDeltaRecordSet builds from the applied delta.
     */
    public boolean arrange(Object delta, VariantHolder<Object> result,
                           VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal ownerID = (BigDecimal)
                    WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (sysUserPa.validate(null, "DEMAND_BXI_MODIFY",
                    ownerID, message)) {
                // This statement belongs to the adapter, which prepares it again for each policy
                // lookup and stock adjustment. It is closed only after save finishes successfully.
                NamedStatement statement = new NamedStatement(TxUnit.getConnection());
                ResolveHelper helper = new ResolveHelper();

                helper.db = TxUnit.getConnection();
                helper.table = "DMD_BXI";
                helper.option = 1;
                // The adapter validates each updated row before it is written and adjusts
                // SD_STK_BXI after it. That makes the adapter the only place where the box-balance
                // rules of a manual edit are enforced.
                helper.listener = new DemandBxiAdapter(statement);
                // Of the sixteen DMD_BXI columns inserted by register, twelve are listed here.
                // That leaves DMD_BOX, STK_BOX, EXPD_EXT_BOX and EXPD_BND_BOX, which are exactly
                // the four columns the adapter normalises and checks on the new record.
                helper.omitFields = new String[] {
                    "UNIT_ID",
                    "DMD_DOC_TYPE",
                    "DMD_DOC_NUM",
                    "PROD_CLS_ID",
                    "COLOR_ID",
                    "EDITION",
                    "EGN_STR",
                    "SAT_ID",
                    "UNIT_QTY",
                    "EXT_BOX",
                    "BND_BOX",
                    "CLOSED",
                };
                // Exceptions raised during save, including the DataException the adapter throws on
                // a failed check, skip the result copy and reach the catch. The catch marks the
                // whole transaction for rollback.
                helper.save((DeltaRecordSet) delta);

                DeltaRecordSet resultSet = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet((DeltaRecordSet) delta,
                        resultSet);
                result.value = resultSet;

                statement.close();

                return true;
            } else {
                throw new Exception(message.value);
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * demand is a RecordSet whose records carry PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID,
     * UNIT_QTY and QTY. QTY may be negative, and deregister relies on this to cancel earlier
     * postings. The method returns true without changes when the set is empty, when no usable
     * policy exists or when the rule is neither "KP" nor "BK".
     */
    public boolean register(BigDecimal unitID, String dmdDocType,
                            String dmdDocNum, Object demand,
                            VariantHolder<String> message) {
        try {
            RecordSet recordSet = (RecordSet) demand;

            if (recordSet.recordCount() == 0)
                return true;

            // One statement is reused through the method: first for the policy lookup, then for
            // DMD_PROP maintenance and the final header delete under KP, or for the product
            // queries under BK.
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            String prodFormRule = null;
            String dfltSupMode = null;
            String propFml = null;

            // The policy is the DMD_DEF row for the document type under the SD_PLCY_ID of the
            // company whose COMPANY_ID equals unitID. If several rows match, only the first is
            // read.
            statement.prepare(
                    "SELECT " +
                        "A.DFLT_SUP_MODE, " +
                        "A.PROD_FORM_RULE, " +
                        "A.PROP_FML " +
                    "FROM (DMD_DEF A " +
                    "INNER JOIN COMPANY B ON (A.SD_PLCY_ID = B.SD_PLCY_ID)) " +
                    "WHERE A.DOC_TYPE = :DOC_TYPE " +
                    "AND B.COMPANY_ID = :COMPANY_ID");
            statement.setString("DOC_TYPE", dmdDocType);
            statement.setBigDecimal("COMPANY_ID", unitID);

            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                prodFormRule = resultSet.getString("PROD_FORM_RULE");
                dfltSupMode = resultSet.getString("DFLT_SUP_MODE");
                propFml = resultSet.getString("PROP_FML");
            }
            resultSet.close();
            statement.close();

            if (prodFormRule == null || dfltSupMode == null) {
                // No product form rule or default supply mode defined, nothing to do.
                return true;
            }

            // Under KP the method first makes sure a DMD_PROP header exists for the document. It
            // then adds each line's QTY to DMD_BXI and, in supply mode S, to SD_STK_BXI. Lines
            // whose six box columns all end at zero are deleted, and the header is deleted once no
            // line of the document remains.
            if (prodFormRule.equals("KP")) {
                String propertyMappingsSpec = null;

                // PROP_FML holds ";"-separated entries, and the first one of the form "MAP=spec"
                // supplies the mapping spec. For example, "A=1;MAP=ORD_DATE:DOC_DATE" gives the
                // spec "ORD_DATE:DOC_DATE". Entries with no "=" are skipped, and only the text
                // between the first and second "=" is kept.
                if (propFml != null && propFml.length() > 0) {
                    String[] formulas = propFml.split(";");

                    for (String formula: formulas) {
                        String[] items = formula.split("=");
                        if (items.length >= 2
                                && items[0].equals("MAP")) {
                            propertyMappingsSpec = items[1];
                            break;
                        }
                    }
                }

                HashMap fieldMap = null;

                if (propertyMappingsSpec != null &&
                        propertyMappingsSpec.length() > 0) {
                    fieldMap = new HashMap();

                    // The "+" is escaped because split takes a regular expression. Each
                    // "source:target" pair is stored as target to source, so
                    // "ORD_DATE:DOC_DATE+BUYER:DMD_UNIT_ID" yields {DOC_DATE→ORD_DATE,
                    // DMD_UNIT_ID→BUYER}. Pairs without ":" are ignored, and a repeated target
                    // keeps the last source.
                    for (String mapping: propertyMappingsSpec.split("\\+")) {
                        String[] items = mapping.split(":");
                        if (items.length >= 2) {
                            fieldMap.put(items[1], items[0]);
                        }
                    }
                }

                Record propRecord = null;
                // fields holds the DMD_PROP column names, which are the targets, in HashMap key
                // order. That order is unspecified, but the same array drives both the column list
                // and the value list, and values are bound by name.
                String[] fields = (fieldMap != null ?
                        (String[]) fieldMap.keySet().toArray(new String[0]) :
                        new String[0]);

                // The document's own waiter class is resolved by name through DocIntf.getHome and
                // asked for the document by unitID and dmdDocNum. Only slot 0 of the four-element
                // holder array is allocated, and its first record becomes the header source. If
                // get returns false, propRecord stays null, every mapped column is inserted as
                // NULL and message may keep get's text while registration continues.
                if (fields.length > 0) {
                    EntityMonoReadable entityWaiter = (EntityMonoReadable)
                            WaiterFactory.getWaiter(Class.forName(
                            DocIntf.getHome(dmdDocType)));
                    VariantHolder vh = new VariantHolder();
                    vh.value = new RecordSet[4];
                    ((RecordSet[]) vh.value)[0] = new RecordSet();

                    if (entityWaiter.get(new Object[] { unitID, dmdDocNum },
                            vh, message)) {
                        propRecord = ((RecordSet[]) vh.value)[0].
                                getRecord(0);
                    }
                }

                // Setting DOC_DATE to itself changes nothing and only tests whether the header row
                // exists. A zero update count triggers the insert below, so an existing header is
                // never refreshed from the document.
                statement.prepare(
                        "UPDATE DMD_PROP " +
                        "SET DOC_DATE = DOC_DATE " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
                        "AND DMD_DOC_NUM = :DMD_DOC_NUM");
                statement.setBigDecimal("UNIT_ID", unitID);
                statement.setString("DMD_DOC_TYPE", dmdDocType);
                statement.setString("DMD_DOC_NUM", dmdDocNum);

                if (statement.executeUpdate() == 0) {
                    // For fields {DOC_DATE, DMD_UNIT_ID} this builds "INSERT INTO DMD_PROP
                    // (UNIT_ID, DMD_DOC_TYPE, DMD_DOC_NUM, DOC_DATE, DMD_UNIT_ID) VALUES
                    // (:UNIT_ID, :DMD_DOC_TYPE, :DMD_DOC_NUM, :DOC_DATE, :DMD_UNIT_ID)". Target
                    // names from PROP_FML are placed into the SQL text as written.
                    StringBuffer sql = new StringBuffer();

                    sql.append("INSERT INTO DMD_PROP ");
                    sql.append("(UNIT_ID, DMD_DOC_TYPE, DMD_DOC_NUM");

                    for (String field: fields) {
                        sql.append(", " + field);
                    }

                    sql.append(") VALUES ");
                    sql.append("(:UNIT_ID, :DMD_DOC_TYPE, :DMD_DOC_NUM");

                    for (String field: fields) {
                        sql.append(", :" + field);
                    }

                    sql.append(")");
                    statement.prepare(sql.toString());
                    statement.setBigDecimal("UNIT_ID", unitID);
                    statement.setString("DMD_DOC_TYPE", dmdDocType);
                    statement.setString("DMD_DOC_NUM", dmdDocNum);

                    // The bind type depends on the target column: DOC_DATE binds as an SQL date,
                    // DMD_UNIT_ID as a number and every other column as a string. A null source
                    // field, a null value or a missing header record binds a typed NULL instead.
                    for (String field: fields) {
                        RecordField rf = (propRecord != null ?
                                propRecord.getField((String) fieldMap.get(field)) :
                                null);
                        boolean isNull = (rf == null || rf.isNull());

                        if (field.equals("DOC_DATE")) {
                            if (!isNull) {
                                // The document value is converted to java.sql.Date through its
                                // millisecond time.
                                statement.setDate(field, new Date(rf.getDate().
                                        getTime()));
                            } else {
                                statement.setNull(field,
                                        java.sql.Types.DATE);
                            }
                        } else if (field.equals("DMD_UNIT_ID")) {
                            if (!isNull) {
                                statement.setBigDecimal(field, rf.getNumber());
                            } else {
                                statement.setNull(field,
                                        java.sql.Types.NUMERIC);
                            }
                        } else {
                            if (!isNull) {
                                statement.setString(field, rf.getString());
                            } else {
                                statement.setNull(field,
                                        java.sql.Types.VARCHAR);
                            }
                        }
                    }

                    statement.executeUpdate();
                }

                // The six line statements are prepared once and reused for every record. The
                // parameters shared by all lines are bound here, and the per-line key and amounts
                // are rebound inside the loop.
                NamedStatement stkUpdateStatement = new NamedStatement(TxUnit.getConnection());

                // Stock is reduced by the demanded amount. When no stock row exists, the insert
                // below stores BOX as the negated amount, so demand 5 against a missing row leaves
                // BOX -5, the same as 0 - 5.
                stkUpdateStatement.prepare("UPDATE SD_STK_BXI " +
                        "SET BOX = BOX - :BOX " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND PROD_CLS_ID = :PROD_CLS_ID " +
                        "AND COLOR_ID = :COLOR_ID " +
                        "AND EDITION = :EDITION " +
                        "AND EGN_STR = :EGN_STR");
                stkUpdateStatement.setBigDecimal("UNIT_ID", unitID);

                NamedStatement stkInsertStatement = new NamedStatement(TxUnit.getConnection());

                stkInsertStatement.prepare("INSERT INTO SD_STK_BXI (" +
                        "UNIT_ID, " +
                        "PROD_CLS_ID, COLOR_ID, EDITION, " +
                        "EGN_STR, SAT_ID, UNIT_QTY, " +
                        "BOX) VALUES (" +
                        ":UNIT_ID, " +
                        ":PROD_CLS_ID, :COLOR_ID, :EDITION, " +
                        ":EGN_STR, :SAT_ID, :UNIT_QTY, " +
                        ":BOX)");
                stkInsertStatement.setBigDecimal("UNIT_ID", unitID);

                NamedStatement dmdUpdateStatement = new NamedStatement(TxUnit.getConnection());

                // DMD_BOX, STK_BOX and both expected amounts are increments, while CLOSED is
                // overwritten. EXT_BOX and BND_BOX are never touched by this update.
                dmdUpdateStatement.prepare("UPDATE DMD_BXI " +
                        "SET " +
                            "DMD_BOX = DMD_BOX + :DMD_BOX, " +
                            "STK_BOX = STK_BOX + :STK_BOX, " +
                            "EXPD_EXT_BOX = EXPD_EXT_BOX + :EXPD_EXT_BOX, " +
                            "EXPD_BND_BOX = EXPD_BND_BOX + :EXPD_BND_BOX, " +
                            "CLOSED = :CLOSED " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
                        "AND DMD_DOC_NUM = :DMD_DOC_NUM " +
                        "AND PROD_CLS_ID = :PROD_CLS_ID " +
                        "AND COLOR_ID = :COLOR_ID " +
                        "AND EDITION = :EDITION " +
                        "AND EGN_STR = :EGN_STR ");
                dmdUpdateStatement.setBigDecimal("UNIT_ID", unitID);
                dmdUpdateStatement.setString("DMD_DOC_TYPE", dmdDocType);
                dmdUpdateStatement.setString("DMD_DOC_NUM", dmdDocNum);

                NamedStatement dmdInsertStatement = new NamedStatement(TxUnit.getConnection());

                dmdInsertStatement.prepare("INSERT INTO DMD_BXI (" +
                        "UNIT_ID, DMD_DOC_TYPE, DMD_DOC_NUM, " +
                        "PROD_CLS_ID, COLOR_ID, EDITION, " +
                        "EGN_STR, SAT_ID, UNIT_QTY, " +
                        "DMD_BOX, STK_BOX, " +
                        "EXPD_EXT_BOX, EXT_BOX, " +
                        "EXPD_BND_BOX, BND_BOX, " +
                        "CLOSED) VALUES (" +
                        ":UNIT_ID, :DMD_DOC_TYPE, :DMD_DOC_NUM, " +
                        ":PROD_CLS_ID, :COLOR_ID, :EDITION, " +
                        ":EGN_STR, :SAT_ID, :UNIT_QTY, " +
                        ":DMD_BOX, :STK_BOX, " +
                        ":EXPD_EXT_BOX, :EXT_BOX, " +
                        ":EXPD_BND_BOX, :BND_BOX, " +
                        ":CLOSED)");
                dmdInsertStatement.setBigDecimal("UNIT_ID", unitID);
                dmdInsertStatement.setString("DMD_DOC_TYPE", dmdDocType);
                dmdInsertStatement.setString("DMD_DOC_NUM", dmdDocNum);

                NamedStatement dmdSelectStatement = new NamedStatement(TxUnit.getConnection());

                // The line is read back after the update or insert so the totals can be checked
                // and a fully zeroed line removed.
                dmdSelectStatement.prepare("SELECT " +
                        "DMD_BOX, STK_BOX, EXPD_EXT_BOX, EXT_BOX, EXPD_BND_BOX, BND_BOX " +
                        "FROM DMD_BXI " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
                        "AND DMD_DOC_NUM = :DMD_DOC_NUM " +
                        "AND PROD_CLS_ID = :PROD_CLS_ID " +
                        "AND COLOR_ID = :COLOR_ID " +
                        "AND EDITION = :EDITION " +
                        "AND EGN_STR = :EGN_STR");
                dmdSelectStatement.setBigDecimal("UNIT_ID", unitID);
                dmdSelectStatement.setString("DMD_DOC_TYPE", dmdDocType);
                dmdSelectStatement.setString("DMD_DOC_NUM", dmdDocNum);

                NamedStatement dmdDeleteStatement = new NamedStatement(TxUnit.getConnection());

                dmdDeleteStatement.prepare("DELETE FROM DMD_BXI " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
                        "AND DMD_DOC_NUM = :DMD_DOC_NUM " +
                        "AND PROD_CLS_ID = :PROD_CLS_ID " +
                        "AND COLOR_ID = :COLOR_ID " +
                        "AND EDITION = :EDITION " +
                        "AND EGN_STR = :EGN_STR ");
                dmdDeleteStatement.setBigDecimal("UNIT_ID", unitID);
                dmdDeleteStatement.setString("DMD_DOC_TYPE", dmdDocType);
                dmdDeleteStatement.setString("DMD_DOC_NUM", dmdDocNum);

                // These hold the per-line increments and, after the read-back, the stored totals.
                // The Sup variables are only reset and never read.
                BigDecimal stkBox = BigDecimal.ZERO;
                BigDecimal extBox = BigDecimal.ZERO;
                BigDecimal bndBox = BigDecimal.ZERO;
                BigDecimal expdExtBox = BigDecimal.ZERO;
                BigDecimal expdBndBox = BigDecimal.ZERO;
                BigDecimal stkSupStkBox = BigDecimal.ZERO;
                BigDecimal extSupExtBox = BigDecimal.ZERO;
                BigDecimal bndSupBndBox = BigDecimal.ZERO;
                // CLOSED starts as "F". Since dfltSupMode is fixed for the call, every line gets
                // the same CLOSED value: "T" in mode S and "F" otherwise.
                String closed = "F";

                // Example in mode S: a stored line with DMD_BOX 6 and STK_BOX 6, posted with QTY
                // 4, becomes 10/10 with CLOSED T, and the stock BOX drops by 4. A later call with
                // QTY -10 brings both to 0. If the other four columns are also 0, the line is
                // deleted.
                for (int i = 0; i < recordSet.recordCount(); i++) {
                    Record record = recordSet.getRecord(i);
                    BigDecimal prodClsID = record.getField("PROD_CLS_ID").getNumber();
                    BigDecimal colorID = record.getField("COLOR_ID").getNumber();
                    String edition = record.getField("EDITION").getString();
                    String egnStr = record.getField("EGN_STR").getString();
                    BigDecimal satID = record.getField("SAT_ID").getNumber();
                    BigDecimal unitQty = record.getField("UNIT_QTY").getNumber();
                    BigDecimal dmdBox = record.getField("QTY").getNumber();

                    // The supply mode decides which counter receives the line quantity. Any mode
                    // other than S, E or B raises only DMD_BOX and writes CLOSED as F.
                    if (dfltSupMode.equals("S")) {
                        // Stock supply.
                        stkBox = dmdBox;
                        closed = "T";

                        stkUpdateStatement.setBigDecimal("PROD_CLS_ID", prodClsID);
                        stkUpdateStatement.setBigDecimal("COLOR_ID", colorID);
                        stkUpdateStatement.setString("EDITION", edition);
                        stkUpdateStatement.setString("EGN_STR", egnStr);
                        stkUpdateStatement.setBigDecimal("BOX", dmdBox);

                        if (stkUpdateStatement.executeUpdate() == 0) {
                            stkInsertStatement.setBigDecimal("PROD_CLS_ID", prodClsID);
                            stkInsertStatement.setBigDecimal("COLOR_ID", colorID);
                            stkInsertStatement.setString("EDITION", edition);
                            stkInsertStatement.setString("EGN_STR", egnStr);
                            stkInsertStatement.setBigDecimal("SAT_ID", satID);
                            stkInsertStatement.setBigDecimal("UNIT_QTY", unitQty);
                            stkInsertStatement.setBigDecimal("BOX", dmdBox.negate());
                            stkInsertStatement.executeUpdate();
                        }
                    } else if (dfltSupMode.equals("E")) {
                        // External supply.
                        expdExtBox = dmdBox;
                        closed = "F";
                    } else if (dfltSupMode.equals("B")) {
                        // Bind supply.
                        expdBndBox = dmdBox;
                        closed = "F";
                    }

                    dmdUpdateStatement.setBigDecimal("PROD_CLS_ID", prodClsID);
                    dmdUpdateStatement.setBigDecimal("COLOR_ID", colorID);
                    dmdUpdateStatement.setString("EDITION", edition);
                    dmdUpdateStatement.setString("EGN_STR", egnStr);
                    dmdUpdateStatement.setBigDecimal("DMD_BOX", dmdBox);
                    dmdUpdateStatement.setBigDecimal("STK_BOX", stkBox);
                    dmdUpdateStatement.setBigDecimal("EXPD_EXT_BOX", expdExtBox);
                    dmdUpdateStatement.setBigDecimal("EXPD_BND_BOX", expdBndBox);
                    dmdUpdateStatement.setString("CLOSED", closed);

                    // A zero count means the line is new, so it is inserted with the same amounts
                    // as its starting values and with zero EXT_BOX and BND_BOX.
                    if (dmdUpdateStatement.executeUpdate() == 0) {
                        dmdInsertStatement.setBigDecimal("PROD_CLS_ID", prodClsID);
                        dmdInsertStatement.setBigDecimal("COLOR_ID", colorID);
                        dmdInsertStatement.setString("EDITION", edition);
                        dmdInsertStatement.setString("EGN_STR", egnStr);
                        dmdInsertStatement.setBigDecimal("SAT_ID", satID);
                        dmdInsertStatement.setBigDecimal("UNIT_QTY", unitQty);
                        dmdInsertStatement.setBigDecimal("DMD_BOX", dmdBox);
                        dmdInsertStatement.setBigDecimal("STK_BOX", stkBox);
                        dmdInsertStatement.setBigDecimal("EXPD_EXT_BOX", expdExtBox);
                        dmdInsertStatement.setBigDecimal("EXT_BOX", BigDecimal.ZERO);
                        dmdInsertStatement.setBigDecimal("EXPD_BND_BOX", expdBndBox);
                        dmdInsertStatement.setBigDecimal("BND_BOX", BigDecimal.ZERO);
                        dmdInsertStatement.setString("CLOSED", closed);
                        dmdInsertStatement.executeUpdate();
                    }

                    dmdSelectStatement.setBigDecimal("PROD_CLS_ID", prodClsID);
                    dmdSelectStatement.setBigDecimal("COLOR_ID", colorID);
                    dmdSelectStatement.setString("EDITION", edition);
                    dmdSelectStatement.setString("EGN_STR", egnStr);

                    // A row is expected here because the update or insert just above has written
                    // it.
                    resultSet = dmdSelectStatement.executeQuery();
                    resultSet.next();
                    dmdBox = resultSet.getBigDecimal("DMD_BOX");
                    stkBox = resultSet.getBigDecimal("STK_BOX");
                    expdExtBox = resultSet.getBigDecimal("EXPD_EXT_BOX");
                    extBox = resultSet.getBigDecimal("EXT_BOX");
                    expdBndBox = resultSet.getBigDecimal("EXPD_BND_BOX");
                    bndBox = resultSet.getBigDecimal("BND_BOX");
                    resultSet.close();

                    // A negative DMD_BOX, such as a stored 3 posted with -5 giving -2, throws
                    // IllogicException, and the catch then marks rollback. The other columns are
                    // not checked for sign here. A line is deleted only when all six columns are
                    // zero.
                    if (dmdBox.compareTo(BigDecimal.ZERO) < 0) {
                        throw new IllogicException(messageBundle.getString("MSG_DMD_BOX_MUST_BE_NO_LESS_THAN_ZERO"));
                    } else if (dmdBox.compareTo(BigDecimal.ZERO) == 0
                            && stkBox.compareTo(BigDecimal.ZERO) == 0
                            && expdExtBox.compareTo(BigDecimal.ZERO) == 0
                            && extBox.compareTo(BigDecimal.ZERO) == 0
                            && expdBndBox.compareTo(BigDecimal.ZERO) == 0
                            && bndBox.compareTo(BigDecimal.ZERO) == 0) {
                        dmdDeleteStatement.setBigDecimal("PROD_CLS_ID", record.getField("PROD_CLS_ID").getNumber());
                        dmdDeleteStatement.setBigDecimal("COLOR_ID", record.getField("COLOR_ID").getNumber());
                        dmdDeleteStatement.setString("EDITION", record.getField("EDITION").getString());
                        dmdDeleteStatement.setString("EGN_STR", record.getField("EGN_STR").getString());
                        dmdDeleteStatement.executeUpdate();
                    }

                    // These resets are needed because the read-back overwrote the increment
                    // variables with stored totals. Without them, a later line in mode E could add
                    // an earlier line's STK_BOX total as its own increment.
                    dmdBox = BigDecimal.ZERO;
                    stkBox = BigDecimal.ZERO;
                    expdExtBox = BigDecimal.ZERO;
                    expdBndBox = BigDecimal.ZERO;
                    stkSupStkBox = BigDecimal.ZERO;
                    bndSupBndBox = BigDecimal.ZERO;
                }

                // The line statements are closed only when every line succeeded. A thrown
                // exception jumps straight to the catch.
                stkUpdateStatement.close();
                stkInsertStatement.close();
                dmdUpdateStatement.close();
                dmdInsertStatement.close();
                dmdDeleteStatement.close();
                dmdSelectStatement.close();

                // The header is removed only when the document has no DMD_BXI line left. That
                // happens, for example, after deregister has reversed every line to zero and each
                // line was deleted.
                statement.prepare("DELETE FROM DMD_PROP " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
                        "AND DMD_DOC_NUM = :DMD_DOC_NUM " +
                        "AND NOT EXISTS (SELECT 1 FROM DMD_BXI " +
                        "WHERE DMD_PROP.UNIT_ID = DMD_BXI.UNIT_ID " +
                        "AND DMD_PROP.DMD_DOC_TYPE = DMD_BXI.DMD_DOC_TYPE " +
                        "AND DMD_PROP.DMD_DOC_NUM = DMD_BXI.DMD_DOC_NUM)");
                statement.setBigDecimal("UNIT_ID", unitID);
                statement.setString("DMD_DOC_TYPE", dmdDocType);
                statement.setString("DMD_DOC_NUM", dmdDocNum);
                statement.executeUpdate();
                statement.close();

                return true;
            } else if (prodFormRule.equals("BK")) {
                statement.prepare("SELECT PROD_ID, DMD_QTY AS QTY " +
                        "FROM DMD " +
                        "WHERE 1 = 2");

                RecordSet product = new RecordSet();

                product.setTrace(false);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), product);
                // This finds the products of the line's class, color and edition that have an
                // EGN_TBL_DTL row for the line's EGN_STR. A line without such products adds
                // nothing to the result.
                statement.prepare("SELECT A.PROD_ID, B.QTY " +
                        "FROM PRODUCT A " +
                        "INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) " +
                        "WHERE A.PROD_CLS_ID = :PROD_CLS_ID " +
                        "AND A.COLOR_ID = :COLOR_ID " +
                        "AND A.EDITION = :EDITION " +
                        "AND B.EGN_STR = :EGN_STR");

                for (int i = 0; i < recordSet.recordCount(); i++) {
                    Record dmdRecord = recordSet.getRecord(i);

                    statement.setBigDecimal("PROD_CLS_ID", dmdRecord.getField("PROD_CLS_ID").getNumber());
                    statement.setBigDecimal("COLOR_ID", dmdRecord.getField("COLOR_ID").getNumber());
                    statement.setString("EDITION", dmdRecord.getField("EDITION").getString());
                    statement.setString("EGN_STR", dmdRecord.getField("EGN_STR").getString());

                    resultSet = statement.executeQuery();

                    while (resultSet.next()) {
                        Record record = product.append();

                        record.getField("PROD_ID").setNumber(resultSet.getBigDecimal("PROD_ID"));
                        // The quantity is the table QTY times the line QTY. For a line with QTY 3,
                        // a product with table QTY 2 gets 6.
                        record.getField("QTY").setNumber(resultSet.getBigDecimal("QTY").multiply(dmdRecord.getField("QTY").getNumber()));
                        dmdRecord.post();
                    }

                    resultSet.close();
                }

                statement.close();
                // Rows are merged by PROD_ID with QTY summed, so P1 6 from one line and P1 4 from
                // another become P1 10 before DemandHome.register sees them.
                product = RecordSetHelper.aggregateRecordSet(product,
                        new String[] { "PROD_ID" }, new String[] { "QTY" });

                if (!WaiterFactory.getWaiter(DemandHome.class).
                        register(unitID, dmdDocType, dmdDocNum, product, message)) {
                    throw new Exception(message.value);
                }

                return true;
            } else {
                return true;
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Cancels a document's demand. It first unbinds the document's binding rows and then registers
     * the negated quantities through the waiter for the same rule. Only PROD_FORM_RULE is read
     * here, and the register call looks up the full policy again.
     */
    public boolean deregister(BigDecimal unitID, String dmdDocType,
                              String dmdDocNum, VariantHolder<String> message) {
        try {
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            String prodFormRule = null;

            statement.prepare("SELECT A.PROD_FORM_RULE " +
                    "FROM (DMD_DEF A " +
                    "INNER JOIN COMPANY B ON (A.SD_PLCY_ID = B.SD_PLCY_ID))" +
                    "WHERE A.DOC_TYPE = :DOC_TYPE " +
                    "AND B.COMPANY_ID = :COMPANY_ID");
            statement.setString("DOC_TYPE", dmdDocType);
            statement.setBigDecimal("COMPANY_ID", unitID);

            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                prodFormRule = resultSet.getString("PROD_FORM_RULE");
            }
            resultSet.close();

            // The statement is closed here because this early return skips the close at the end.
            if (prodFormRule == null) {
                // There's no product form rule defined, nothing to do.
                statement.close();
                return true;
            }

            if (prodFormRule.equals("KP")) {
                // Under KP, the binding rows of the document come from SD_BND_BXI and are handed
                // whole to SdBindingBxiHome.unbind.
                statement.prepare(
                        "SELECT " +
                            "SUP_DOC_TYPE, " +
                            "SUP_DOC_NUM, " +
                            "DMD_DOC_TYPE, " +
                            "DMD_DOC_NUM, " +
                            "PROD_CLS_ID, " +
                            "COLOR_ID, " +
                            "EDITION, " +
                            "EGN_STR, " +
                            "SAT_ID, " +
                            "UNIT_QTY, " +
                            "BOX " +
                        "FROM SD_BND_BXI " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
                        "AND DMD_DOC_NUM = :DMD_DOC_NUM ");
                statement.setBigDecimal("UNIT_ID", unitID);
                statement.setString("DMD_DOC_TYPE", dmdDocType);
                statement.setString("DMD_DOC_NUM", dmdDocNum);

                RecordSet recordSet = new RecordSet();

                RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);

                // The unbind runs with a passkey granted. hasPasskey is checked first so the
                // finally block revokes only a passkey granted here, which leaves a passkey held
                // by an outer caller in place.
                SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
                boolean passkeyExistent = sysUserPa.hasPasskey();

                try {
                    sysUserPa.grantPasskey();

                    if (!WaiterFactory.getWaiter(
                            SdBindingBxiHome.class).unbind(recordSet, message)) {
                        throw new Exception(message.value);
                    }
                } finally {
                    if (!passkeyExistent) {
                        sysUserPa.revokePasskey();
                    }
                }

                // Each DMD_BXI line is read with QTY set to -DMD_BOX. Registering these through
                // DemandBxiHome brings DMD_BOX to zero, and in mode S it also returns the amount
                // to SD_STK_BXI and zeroes STK_BOX.
                statement.prepare("SELECT " +
                        "PROD_CLS_ID, " +
                        "COLOR_ID, " +
                        "EDITION, " +
                        "EGN_STR, " +
                        "SAT_ID, " +
                        "UNIT_QTY, " +
                        "(0 - DMD_BOX) AS QTY " +
                        "FROM DMD_BXI " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
                        "AND DMD_DOC_NUM = :DMD_DOC_NUM ");
                statement.setBigDecimal("UNIT_ID", unitID);
                statement.setString("DMD_DOC_TYPE", dmdDocType);
                statement.setString("DMD_DOC_NUM", dmdDocNum);

                RecordSet demand = new RecordSet();

                RecordSetHelper.loadFromResultSet(statement.executeQuery(), demand);
                // hasPasskey is read again because the previous finally block may have revoked the
                // passkey it granted.
                passkeyExistent = sysUserPa.hasPasskey();

                try {
                    sysUserPa.grantPasskey();

                    if (!WaiterFactory.getWaiter(
                            DemandBxiHome.class).register(unitID, dmdDocType,
                            dmdDocNum, demand, message)) {
                        throw new Exception(message.value);
                    }
                } finally {
                    if (!passkeyExistent) {
                        sysUserPa.revokePasskey();
                    }
                }
            } else if (prodFormRule.equals("BK")) {
                // Under BK, the document's SD_BND rows are unbound through SdBindingHome, and then
                // the negated DMD quantities by PROD_ID go to DemandHome.register, with the same
                // passkey handling.
                statement.prepare(
                        "SELECT " +
                            "SUP_DOC_TYPE, " +
                            "SUP_DOC_NUM, " +
                            "DMD_DOC_TYPE, " +
                            "DMD_DOC_NUM, " +
                            "PROD_ID, " +
                            "QTY " +
                        "FROM SD_BND " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
                        "AND DMD_DOC_NUM = :DMD_DOC_NUM ");
                statement.setBigDecimal("UNIT_ID", unitID);
                statement.setString("DMD_DOC_TYPE", dmdDocType);
                statement.setString("DMD_DOC_NUM", dmdDocNum);

                RecordSet recordSet = new RecordSet();

                RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);

                SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
                boolean passkeyExistent = sysUserPa.hasPasskey();

                try {
                    sysUserPa.grantPasskey();

                    if (!WaiterFactory.getWaiter(
                            SdBindingHome.class).unbind(recordSet, message)) {
                        throw new Exception(message.value);
                    }
                } finally {
                    if (!passkeyExistent) {
                        sysUserPa.revokePasskey();
                    }
                }

                statement.prepare("SELECT " +
                        "PROD_ID, " +
                        "(0 - DMD_QTY) AS QTY " +
                        "FROM DMD " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND DMD_DOC_TYPE = :DMD_DOC_TYPE " +
                        "AND DMD_DOC_NUM = :DMD_DOC_NUM ");
                statement.setBigDecimal("UNIT_ID", unitID);
                statement.setString("DMD_DOC_TYPE", dmdDocType);
                statement.setString("DMD_DOC_NUM", dmdDocNum);

                RecordSet demand = new RecordSet();

                RecordSetHelper.loadFromResultSet(statement.executeQuery(), demand);
                passkeyExistent = sysUserPa.hasPasskey();

                try {
                    sysUserPa.grantPasskey();

                    if (!WaiterFactory.getWaiter(
                            DemandHome.class).register(unitID, dmdDocType,
                            dmdDocNum, demand, message)) {
                        throw new Exception(message.value);
                    }
                } finally {
                    if (!passkeyExistent) {
                        sysUserPa.revokePasskey();
                    }
                }
            }

            // Rules other than KP and BK fall through to here and succeed without changes.
            statement.close();
            return true;
        } catch (Exception e) {
            // An unbind or register failure thrown above lands here, so the transaction is marked
            // for rollback even when the first step had already succeeded.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * This is the ResolveHelper listener used by arrange. It holds arrange's statement and a cache
     * of supply flags per demand document type, and both live only for one arrange call, so a
     * policy change is seen on the next call.
     */
    private class DemandBxiAdapter extends ResolveAdapter {

        /**
         * Maps a demand document type to a HashMap of three Boolean flags. The company is always
         * the session owner, so the document type alone is enough as the key.
         */
        private HashMap<String, Object> supFlagCache = new HashMap<String, Object>();
        private NamedStatement statement;

        public DemandBxiAdapter(NamedStatement statement) throws SQLException {
            this.statement = statement;
        }

        /**
         * Returns false without looking at the record, so inserted rows get none of the checks
         * applied to updates.
         */
        public boolean beforeInsert(Record newRecord) throws DataException {
            return false;
        }

        /**
         * Checks an edited line in a fixed order: it must belong to the session owner, null boxes
         * become zero, the boxes must balance and the policy must allow each nonzero allocation.
         * For example, DMD_BOX 10 passes with STK_BOX 4, EXPD_EXT_BOX 3, old EXT_BOX 1,
         * EXPD_BND_BOX 2 and old BND_BOX 0, since 4+3+1+2+0=10. Raising STK_BOX to 5 gives 11 and
         * throws MSG_INVALID_BOX_ARRANGED.
         */
        public boolean beforeUpdate(Record newRecord, Record oldRecord)
                throws DataException {
            try {
                BigDecimal ownerID = (BigDecimal)
                        WaiterFactory.getSession().getContext().
                        getTopic("OWNER_ID");

                // A line of another unit throws an IllegalArgumentException with no message, which
                // reaches the caller as a DataException with a null message. A null OWNER_ID also
                // fails here.
                if (oldRecord.getField("UNIT_ID").getNumber().compareTo(
                        ownerID) != 0) {
                    throw new IllegalArgumentException();
                }

                // Nulls are set to zero on the new record before the arithmetic. EXT_BOX and
                // BND_BOX are taken from oldRecord, so any new values for them in the delta play
                // no part in the balance.
                if (newRecord.getField("DMD_BOX").isNull())
                    newRecord.getField("DMD_BOX").setNumber(BigDecimal.ZERO);
                if (newRecord.getField("STK_BOX").isNull())
                    newRecord.getField("STK_BOX").setNumber(BigDecimal.ZERO);
                if (newRecord.getField("EXPD_EXT_BOX").isNull())
                    newRecord.getField("EXPD_EXT_BOX").setNumber(BigDecimal.ZERO);
                if (newRecord.getField("EXPD_BND_BOX").isNull())
                    newRecord.getField("EXPD_BND_BOX").setNumber(BigDecimal.ZERO);

                BigDecimal dmdBox = newRecord.getField("DMD_BOX").getNumber();
                BigDecimal stkBox = newRecord.getField("STK_BOX").getNumber();
                BigDecimal expdExtBox = newRecord.getField("EXPD_EXT_BOX").getNumber();
                BigDecimal extBox = oldRecord.getField("EXT_BOX").getNumber();
                BigDecimal expdBndBox = newRecord.getField("EXPD_BND_BOX").getNumber();
                BigDecimal bndBox = oldRecord.getField("BND_BOX").getNumber();

                if (dmdBox.compareTo(stkBox.add(expdExtBox).add(extBox).add(expdBndBox).add(bndBox)) != 0) {
                    throw new IllogicException(
                            messageBundle.getString("MSG_INVALID_BOX_ARRANGED")
                            );
                }

                String dmdDocType = oldRecord.getField("DMD_DOC_TYPE").getString();
                boolean sdPlcyStkSupEnabled = false;
                boolean sdPlcyExtSupEnabled = false;
                boolean sdPlcyBndSupEnabled = false;

                // On a cache hit, the three flags are unboxed from the stored map without another
                // query.
                if (supFlagCache.get(dmdDocType) != null) {
                    sdPlcyStkSupEnabled = (Boolean)
                            ((HashMap) supFlagCache.get(dmdDocType)).get("STK_SUP_ENABLED");
                    sdPlcyExtSupEnabled = (Boolean)
                            ((HashMap) supFlagCache.get(dmdDocType)).get("EXT_SUP_ENABLED");
                    sdPlcyBndSupEnabled = (Boolean)
                            ((HashMap) supFlagCache.get(dmdDocType)).get("BND_SUP_ENABLED");
                } else {
                    statement.prepare("SELECT " +
                            "A.STK_SUP_ENABLED, " +
                            "A.EXT_SUP_ENABLED, " +
                            "A.BND_SUP_ENABLED " +
                            "FROM (DMD_DEF A INNER JOIN COMPANY B ON (A.SD_PLCY_ID = B.SD_PLCY_ID))" +
                            "WHERE A.DOC_TYPE = :DOC_TYPE " +
                            "AND B.COMPANY_ID = :COMPANY_ID");
                    statement.setString("DOC_TYPE", dmdDocType);
                    statement.setBigDecimal("COMPANY_ID", ownerID);

                    ResultSet resultSet = statement.executeQuery();

                    // If no DMD_DEF row matches, all three flags stay false and are cached. Every
                    // nonzero STK_BOX, EXPD_EXT_BOX or EXPD_BND_BOX for that document type is then
                    // rejected.
                    if (resultSet.next()) {
                        sdPlcyStkSupEnabled = BoolStr.
                                getBoolean(resultSet.getString("STK_SUP_ENABLED"));
                        sdPlcyExtSupEnabled = BoolStr.
                                getBoolean(resultSet.getString("EXT_SUP_ENABLED"));
                        sdPlcyBndSupEnabled = BoolStr.
                                getBoolean(resultSet.getString("BND_SUP_ENABLED"));
                    }
                    resultSet.close();

                    HashMap flagMap = new HashMap();
                    flagMap.put("STK_SUP_ENABLED", sdPlcyStkSupEnabled);
                    flagMap.put("EXT_SUP_ENABLED", sdPlcyExtSupEnabled);
                    flagMap.put("BND_SUP_ENABLED", sdPlcyBndSupEnabled);
                    supFlagCache.put(dmdDocType, flagMap);
                }

                // Only the first violated rule is reported. A zero amount is always allowed, even
                // when its supply kind is disabled.
                if (!sdPlcyStkSupEnabled
                        && stkBox.compareTo(BigDecimal.ZERO) != 0) {
                    throw new IllogicException(
                            messageBundle.getString("MSG_STK_BOX_IN_DEMAND_MUST_BE_ZERO")
                            );
                } else if (!sdPlcyExtSupEnabled
                        && expdExtBox.compareTo(BigDecimal.ZERO) != 0) {
                    throw new IllogicException(
                            messageBundle.getString("MSG_EXPD_EXT_BOX_IN_DEMAND_MUST_BE_ZERO")
                            );
                } else if (!sdPlcyBndSupEnabled
                        && expdBndBox.compareTo(BigDecimal.ZERO) != 0) {
                    throw new IllogicException(
                            messageBundle.getString("MSG_EXPD_BND_BOX_IN_DEMAND_MUST_BE_ZERO")
                            );
                }

                // Reached only when every check passed.
                return false;
            } catch (Exception e) {
                // Every failure, including SQL errors and the IllogicException texts, is converted
                // to a DataException that carries only the message.
                throw new DataException(e.getMessage());
            }
        }

        /**
         * Returns false without any check on the deleted row and without adjusting SD_STK_BXI.
         */
        public boolean beforeDelete(Record oldRecord) {
            return false;
        }

        /**
         * When STK_BOX changed, stock is reduced by the difference between new and old. Old 4 and
         * new 6 lower BOX by 2, while new 2 raises it by 2. A missing stock row is inserted with
         * the negated difference, so it ends where an update from 0 would. The keys, SAT_ID and
         * UNIT_QTY come from oldRecord.
         */
        public void afterUpdate(Record newRecord, Record oldRecord) throws DataException {
            try {
                if (newRecord.getField("STK_BOX").getNumber().compareTo(oldRecord.getField("STK_BOX").getNumber()) != 0) {
                    // The statement shared with beforeUpdate is prepared again here, so the
                    // statement state left by a policy lookup cannot leak into this update.
                    statement.prepare("UPDATE SD_STK_BXI " +
                            "SET BOX = BOX - :BOX " +
                            "WHERE UNIT_ID = :UNIT_ID " +
                            "AND PROD_CLS_ID = :PROD_CLS_ID " +
                            "AND COLOR_ID = :COLOR_ID " +
                            "AND EDITION = :EDITION " +
                            "AND EGN_STR = :EGN_STR ");
                    statement.setBigDecimal("UNIT_ID", oldRecord.getField("UNIT_ID").getNumber());
                    statement.setBigDecimal("PROD_CLS_ID", oldRecord.getField("PROD_CLS_ID").getNumber());
                    statement.setBigDecimal("COLOR_ID", oldRecord.getField("COLOR_ID").getNumber());
                    statement.setString("EDITION", oldRecord.getField("EDITION").getString());
                    statement.setString("EGN_STR", oldRecord.getField("EGN_STR").getString());
                    statement.setBigDecimal("BOX", newRecord.getField("STK_BOX").getNumber().subtract(oldRecord.getField("STK_BOX").getNumber()));

                    if (statement.executeUpdate() == 0) {
                        statement.prepare("INSERT INTO SD_STK_BXI (" +
                                "UNIT_ID, " +
                                "PROD_CLS_ID, COLOR_ID, EDITION, " +
                                "EGN_STR, SAT_ID, UNIT_QTY, " +
                                "BOX) VALUES (" +
                                ":UNIT_ID, " +
                                ":PROD_CLS_ID, :COLOR_ID, :EDITION, " +
                                ":EGN_STR, :SAT_ID, :UNIT_QTY, " +
                                ":BOX)");
                        statement.setBigDecimal("UNIT_ID", oldRecord.getField("UNIT_ID").getNumber());
                        statement.setBigDecimal("PROD_CLS_ID", oldRecord.getField("PROD_CLS_ID").getNumber());
                        statement.setBigDecimal("COLOR_ID", oldRecord.getField("COLOR_ID").getNumber());
                        statement.setString("EDITION", oldRecord.getField("EDITION").getString());
                        statement.setString("EGN_STR", oldRecord.getField("EGN_STR").getString());
                        statement.setBigDecimal("SAT_ID", oldRecord.getField("SAT_ID").getNumber());
                        statement.setBigDecimal("UNIT_QTY", oldRecord.getField("UNIT_QTY").getNumber());
                        statement.setBigDecimal("BOX", newRecord.getField("STK_BOX").getNumber().subtract(oldRecord.getField("STK_BOX").getNumber()).negate());
                        statement.executeUpdate();
                    }
                }
            } catch (Exception e) {
                // As in beforeUpdate, the error reaches ResolveHelper as a DataException with only
                // the message text, and arrange's catch then marks rollback.
                throw new DataException(e.getMessage());
            }
        }
    }
}
