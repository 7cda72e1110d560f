/*
 * Keeps the PROD_UID_FILE table of product UIDs. It registers, validates, looks up and lists UIDs,
 * saves edited rows and generates new serial-numbered UIDs. Validation reads the
 * PRODUCT_UID_VALIDATION_MODE parameter. It then either parses the UID and resolves the product by
 * code or number, or requires the UID to already be in the file. Mode "A" also registers parsed
 * UIDs it has not seen before. Every statement runs on TxUnit's connection, and on failure flush,
 * generate and both validateExt methods call TxUnit.setRollback. Results and errors come back
 * through VariantHolder out-parameters.
 */
package com.jalratro.crosslink.product.uid.waiter;

import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDCalculatorHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDFileHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDParserHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Title: 产品UID文件waiter (waiter for product UID file)
 */
@SuppressWarnings("unchecked")
public class ProductUIDFileWaiter implements ProductUIDFileHome {

    /**
     * Loaded from the "Res" bundle in this class's package; beforeDelete takes its refusal message
     * from here.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle((ProductUIDFileWaiter.class
            .getPackage().getName() + ".Res"));

    /**
     * Ends with a trailing space and no WHERE, so callers append a WHERE clause directly. The left
     * outer joins keep UID rows whose warehouse or product is missing, with nulls in those
     * columns.
     */
    String baseSelectSql =
            "SELECT A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, E.PROD_ID, "
                    + "E.PROD_CODE, F.PROD_NAME, F.BRAND_ID, E.COLOR_ID, E.EDITION, E.SPEC_ID, A.PROD_UID, A.CONFLICTED FROM "
                    + "(((((PROD_UID_FILE A LEFT OUTER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT C ON (B.WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.WAREH_ID = D.UNIT_ID AND B.OWNER_ID = D.OWNER_ID)) "
                    + "LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
                    + "LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) ";

    /**
     * Inserts one row with CONFLICTED forced to "F". Any failure is rethrown as a plain Exception
     * that carries only the message, not the original type or cause.
     */
    @Override
    public void register(String prodUid, BigDecimal prodId) throws Exception {

        try {

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("INSERT INTO PROD_UID_FILE (PROD_UID, PROD_ID, CONFLICTED) VALUES(:PROD_UID, :PROD_ID, :CONFLICTED)");

            stmt.setString("PROD_UID", prodUid);
            stmt.setBigDecimal("PROD_ID", prodId);
            stmt.setString("CONFLICTED", "F");

            stmt.executeUpdate();

            stmt.close();

        } catch (Exception ex) {

            throw new Exception(ex.getMessage());
        }
    }

    @Override
    public boolean validate(String prodUid,
            VariantHolder<Object> prodRsHolder,
            VariantHolder<Boolean> parsedHolder,
            VariantHolder<String> errMsgHolder) {

        // Same as validateEr with no field name or value, which are passed straight through to the
        // ProductHome lookups.
        return this.validateEr(null, null, prodUid, prodRsHolder, parsedHolder, errMsgHolder);
    }

    @Override
    public boolean validateEr(String fieldName,
            Object fieldValue,
            String prodUid,
            VariantHolder<Object> prodRsHolder,
            VariantHolder<Boolean> parsedHolder,
            VariantHolder<String> errMsgHolder) {

        try {

            // The value is upper-cased, and anything other than N, V or A falls back to "N". If
            // the parameter is null, toUpperCase throws and the catch below reports it.
            String valMode = WaiterFactory.getWaiter(SysParameterHome.class).getValue("PRODUCT_UID_VALIDATION_MODE");
            valMode = valMode.toUpperCase();
            if (!valMode.equals("N") && !valMode.equals("V") && !valMode.equals("A")) {

                valMode = "N";
            }

            ProductHome prodHome = WaiterFactory.getWaiter(ProductHome.class);

            // Modes N and A derive the product from the UID itself. Mode V, in the else branch,
            // only accepts UIDs already stored in PROD_UID_FILE.
            if (valMode.equals("N") || valMode.equals("A")) {

                ProductUIDParserHome prodUidParser = WaiterFactory.getWaiter(ProductUIDParserHome.class);

                // Layout as built by the parser: [0] is "T" or "F" for parsed, [1] the base-code
                // type, [2] the key value. When parsing fails, [1] is null and [2] is the whole
                // UID.
                String[] parsed = prodUidParser.parse(prodUid);

                // Set before any lookup, so the caller sees the parse flag even when the product
                // lookup fails.
                parsedHolder.value = BoolStr.getBoolean(parsed[0]);

                String keyType = parsed[1];
                String keyVal = parsed[2];

                boolean ok = false;

                if (parsedHolder.value) {

                    if (keyType != null && keyType.equals("PROD_CODE")) {

                        ok = prodHome.getEr(fieldName, fieldValue, keyVal, prodRsHolder, errMsgHolder);

                    } else {

                        // The UID parsed but the base code is not PROD_CODE, so the parsed key is
                        // looked up as a product number.
                        ok = prodHome.getByNumberEr(fieldName, fieldValue, keyVal, prodRsHolder, errMsgHolder);
                    }

                } else {

                    // Unparsed UIDs, for example ones shorter than the coding rule's MIN_LEN, are
                    // looked up whole as a product number.
                    ok = prodHome.getByNumberEr(fieldName, fieldValue, keyVal, prodRsHolder, errMsgHolder);
                }

                // Auto-registration happens only in mode A, only for a parsed UID, and only after
                // the product lookup succeeded. The existence query first prevents a duplicate
                // insert.
                if (ok && valMode.equals("A") && parsedHolder.value) {

                    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
                    stmt.prepare("SELECT PROD_UID FROM PROD_UID_FILE WHERE PROD_UID = :PROD_UID");

                    stmt.setString("PROD_UID", prodUid);

                    ResultSet rs = stmt.executeQuery();
                    boolean ex = rs.next();
                    rs.close();
                    stmt.close();

                    if (!ex) {

                        // PROD_ID comes from the first record that the successful ProductHome
                        // lookup left in prodRsHolder.
                        BigDecimal prodId = ((RecordSet) prodRsHolder.value).getRecord(0).getField("PROD_ID").getNumber();


                        WaiterFactory.getWaiter(ProductUIDFileHome.class).register(prodUid, prodId);
                    }
                }

                // In modes N and A the result is the lookup's own result, and the lookup has
                // filled errMsgHolder on failure.
                return ok;

            } else {

                BigDecimal prodId = null;

                NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
                stmt.prepare("SELECT PROD_ID FROM PROD_UID_FILE WHERE PROD_UID = :PROD_UID");

                stmt.setString("PROD_UID", prodUid);

                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {

                    prodId = rs.getBigDecimal("PROD_ID");
                }

                rs.close();
                stmt.close();

                // In mode V a UID found in the file counts as parsed, and the product is then
                // fetched by its stored PROD_ID.
                if (prodId != null) {

                    parsedHolder.value = Boolean.valueOf(true);

                    return prodHome.getEr(fieldName, fieldValue, prodId, prodRsHolder, errMsgHolder);

                } else {

                    // The exception is caught just below and formatted into errMsgHolder, so an
                    // unknown UID makes the method return false.
                    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                            DataModel.getDefault().getCaption("PROD_UID_FILE.PROD_UID"),
                            prodUid));
                }
            }

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errMsgHolder);
        }

        return false;
    }

    /**
     * Fills the holder's record set, created if absent, with the columns of baseSelectSql only.
     * WHERE 1 = 2 matches no row, so no data is loaded.
     */
    @Override
    public boolean getStructure(VariantHolder<Object> recordSetHolder,
            VariantHolder<String> errMsgHolder) throws RemoteException {

        try {

            if (recordSetHolder.value == null) {
                recordSetHolder.value = new TransientRecordSet();
            }
            RecordSet rs = (RecordSet) recordSetHolder.value;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(baseSelectSql + "WHERE 1 = 2");
            ResultSet result = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(result, rs);

            stmt.close();

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errMsgHolder);
            return false;
        }

        return true;
    }

    /**
     * The key is an Object[] whose first element is the UID. With a null recordSetHolder the
     * method only tests whether the UID exists.
     */
    @Override
    public boolean get(Object key,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> errMsgHolder) throws RemoteException {

        try {

            Object[] keys = (Object[]) key;

            String prodUid = (String) keys[0];

            if (recordSetHolder != null && recordSetHolder.value == null) {
                recordSetHolder.value = new TransientRecordSet();
            }
            RecordSet rs = (recordSetHolder != null ? (RecordSet) recordSetHolder.value : null);

            boolean ret = false;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(baseSelectSql + "WHERE A.PROD_UID = :PROD_UID");

            stmt.setString("PROD_UID", prodUid);

            ResultSet result = stmt.executeQuery();

            // Found means at least one loaded record, or, without a record set, that the cursor
            // has a first row.
            if (rs != null) {

                RecordSetHelper.loadFromResultSet(result, rs);
                ret = rs.recordCount() > 0;

            } else {
                ret = result.next();
                result.close();
            }

            stmt.close();

            // On a miss, errMsgHolder must be non-null, because the message is written into it.
            // Exceptions, unlike in the other lookups, surface as RemoteException rather than a
            // false return.
            if (ret == false) {

                errMsgHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("PROD_UID_FILE.PROD_UID"), prodUid);
            }

            return ret;

        } catch (Exception ex) {

            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Needs recordSetHolder.value to already hold a RecordSet, because none is created here.
     */
    @Override
    public boolean list(Object listKey,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> errMsgHolder) throws RemoteException {

        try {

            RecordSet rs = (RecordSet) recordSetHolder.value;

            // Maps each result column name to its qualified SQL column; the map is passed to
            // ProvideHelper.composeSql together with listKey.
            HashMap<String, Object> fieldMap = new HashMap<String, Object>();
            fieldMap.put("WAREH_ID", "A.WAREH_ID");
            fieldMap.put("WAREH_NUM", "D.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "C.UNIT_NAME");
            fieldMap.put("PROD_ID", "E.PROD_ID");
            fieldMap.put("PROD_CODE", "E.PROD_CODE");
            fieldMap.put("PROD_NAME", "F.PROD_NAME");
            fieldMap.put("BRAND_ID", "F.BRAND_ID");
            fieldMap.put("COLOR_ID", "E.COLOR_ID");
            fieldMap.put("EDITION", "E.EDITION");
            fieldMap.put("SPEC_ID", "E.SPEC_ID");
            fieldMap.put("PROD_UID", "A.PROD_UID");
            fieldMap.put("CONFLICTED", "A.CONFLICTED");

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The base condition limits rows to warehouses owned by the session's owner, or to
            // UIDs with no warehouse at all.
            ProvideHelper.composeSql(stmt, this.baseSelectSql,
                    "D.OWNER_ID = :UNIT_ID OR A.WAREH_ID IS NULL",
                    "",
                    "", "A.PROD_ID", listKey, fieldMap);

            // The session context topic OWNER_ID supplies the :UNIT_ID parameter used in that base
            // condition.
            stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

            ResultSet result = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(result, rs);

            stmt.close();

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errMsgHolder);
            return false;
        }

        return true;
    }

    /**
     * Checks the user's rights for the kinds of change present, saves the delta through
     * ResolveHelper with a listener, then audits each deletion. Any failure marks the transaction
     * for rollback and returns false.
     */
    @Override
    public boolean flush(Object deltas,
            VariantHolder<Object> fresherHolder,
            VariantHolder<String> errHolder) throws RemoteException {

        DeltaRecordSet deltaRecordSet = (DeltaRecordSet) deltas;

        try {

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            boolean allowedForInsert = false;
            boolean allowedForDelete = false;

            // State 1 rows need PRODUCT_UID_FILE_ADD and state 3 rows need
            // PRODUCT_UID_FILE_DELETE. Each right is checked at most once, and other states need
            // neither. The loop stops early once both rights are granted.
            for (int i = 0; i < deltaRecordSet.recordCount(); ++i) {

                // 1 = inserted
                if (deltaRecordSet.getState(i) == 1) {

                    if (allowedForInsert == false) {

                        if (userPa.validate(null, "PRODUCT_UID_FILE_ADD", Global.UNKNOWN_ID,
                                errHolder) == false) {

                            // The denial message that userPa.validate wrote into errHolder becomes
                            // the exception text, and the catch formats it back into errHolder.
                            throw new Exception((errHolder.value));
                        }

                        allowedForInsert = true;
                    }

                // 3 = deleted
                } else if (deltaRecordSet.getState(i) == 3) {

                    if (allowedForDelete == false) {

                        if (userPa.validate(null, "PRODUCT_UID_FILE_DELETE", Global.UNKNOWN_ID,
                                errHolder) == false) {

                            throw new Exception((errHolder.value));
                        }

                        allowedForDelete = true;
                    }
                }

                if (allowedForInsert && allowedForDelete) {

                    break;
                }
            }

            // 判断是否有流水(若有流水则不允许删除)
            final NamedStatement stmtCounter = new NamedStatement(TxUnit.getConnection());
            // One prepared counter statement is reused for every deleted row, rebinding PROD_UID
            // each time.
            stmtCounter.prepare("SELECT COUNT(*) AS CNT FROM PROD_UID_TX WHERE PROD_UID = :PROD_UID");

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "PROD_UID_FILE";
            rh.option = 1;
            rh.listener = new ResolveAdapter() {

                @Override
                public boolean beforeInsert(Record rec) throws DataException {

                    // 强制设置缺省值
                    rec.getField("CONFLICTED").setString("F");

                    return false;
                }

                @Override
                public boolean beforeUpdate(Record rec, Record original) {

                    return true;
                }

                // Refuses to delete a UID that has any PROD_UID_TX rows. The inner catch rewraps
                // every failure, this refusal included, as a DataException that keeps only the
                // message.
                @Override
                public boolean beforeDelete(Record rec) throws DataException {

                    try {

                        String prodUid = rec.getField("PROD_UID").getString();

                        stmtCounter.setString("PROD_UID", prodUid);
                        ResultSet rsC = stmtCounter.executeQuery();
                        rsC.next();
                        int cnt = rsC.getInt("CNT");

                        if (cnt > 0) {

                            throw new DataException(MessageFormat.format(ProductUIDFileWaiter.resourceBundle.getString("MSG_ACTIVE_PROD_UID_CAN_NOT_BE_DELETED"),
                                    prodUid));
                        }

                        rsC.close();

                        return false;

                    } catch (Exception ex) {

                        throw new DataException(ex.getMessage());
                    }
                }
            ;
            };

            // A DataException from the listener leaves save and reaches the outer catch, so the
            // whole flush is rolled back.
            rh.save(deltaRecordSet);

            // 记录Audit
            SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);

            // Runs only after a successful save, adding one PRODUCT_UID_PROFILE_DELETE audit entry
            // per deleted row, keyed by its UID.
            for (int i = 0; i < deltaRecordSet.recordCount(); ++i) {

                if (deltaRecordSet.getState(i) == 3) {

                    sysAudit.audit(null, "PRODUCT_UID_PROFILE_DELETE", new Object[] { deltaRecordSet.getNewRecord(i).getField("PROD_UID").getString() });
                }
            }

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errHolder);

            TxUnit.setRollback();

            return false;
        }

        fresherHolder = null;

        return true;
    }

    /**
     * prods and cnts are parallel arrays, and cnts needs at least prods.length entries. For each
     * product, cnts[i] is added to PRODUCT.MAX_SN, and the calculator then builds that many UIDs
     * from the old serial.
     */
    @Override
    public boolean generate(BigDecimal[] prods, int[] cnts, boolean save,
            VariantHolder<String[][]> prodUidsHolder, VariantHolder<String> errMsgHolder) {

        try {

            // The add right is needed only when saving; preview-only generation skips the check.
            if (save
                    && !WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "PRODUCT_UID_FILE_ADD", Global.UNKNOWN_ID,
                            errMsgHolder)) {

                throw new Exception((errMsgHolder.value));
            }

            ProductUIDCalculatorHome calc = WaiterFactory.getWaiter(ProductUIDCalculatorHome.class);

            NamedStatement stmtProdSn = new NamedStatement(TxUnit.getConnection());
            // A null MAX_SN counts as 0, so the first call for a product with cnt 5 leaves MAX_SN
            // at 5.
            stmtProdSn.prepare("UPDATE PRODUCT SET MAX_SN = $IIF$(MAX_SN IS NULL, 0, MAX_SN) + :CNT WHERE PROD_ID = :PROD_ID");

            NamedStatement stmtProdInf = new NamedStatement(TxUnit.getConnection());
            stmtProdInf.prepare("SELECT PROD_CODE, INNER_BC, INTL_BC, MAX_SN FROM PRODUCT WHERE PROD_ID = :PROD_ID");

            NamedStatement stmtUid = new NamedStatement(TxUnit.getConnection());
            stmtUid.prepare("SELECT PROD_ID FROM PROD_UID_FILE WHERE PROD_UID = :PROD_UID");

            NamedStatement stmtUidIns = new NamedStatement(TxUnit.getConnection());
            stmtUidIns.prepare("INSERT INTO PROD_UID_FILE (PROD_UID, PROD_ID, CONFLICTED) VALUES (:PROD_UID, :PROD_ID, :CONFLICTED)");
            // CONFLICTED is bound once here and stays bound for every insert in the loop.
            stmtUidIns.setString("CONFLICTED", "F");

            String[][] prodUids = null;
            // The UID array is built only if a caller wants it or rows will be saved. With
            // neither, the loop just advances each product's MAX_SN.
            if (prodUidsHolder != null || save) {

                prodUids = new String[prods.length][];
                if (prodUidsHolder != null) {
                    prodUidsHolder.value = prodUids;
                }
            }

            // Reused across products; each iteration overwrites its three keys before the
            // calculator reads them.
            HashMap<String, Object> fieldMap = new HashMap<String, Object>();

            for (int i = 0; i < prods.length; ++i) {

                BigDecimal prodId = prods[i];
                int cnt = cnts[i];

                stmtProdSn.setBigDecimal("PROD_ID", prodId);
                stmtProdSn.setBigDecimal("CNT", new BigDecimal(cnt));

                // An update count other than 1 means PROD_ID matched no product, so the whole call
                // fails and rolls back.
                if (stmtProdSn.executeUpdate() != 1) {

                    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                            DataModel.getDefault().getCaption("PRODUCT.PROD_ID"),
                            prodId));
                }

                stmtProdInf.setBigDecimal("PROD_ID", prodId);
                ResultSet rsProdInf = stmtProdInf.executeQuery();
                // Read after the update on the same connection, so MAX_SN already includes this
                // call's cnt.
                rsProdInf.next();

                fieldMap.put("PROD_CODE", rsProdInf.getString("PROD_CODE"));
                fieldMap.put("INNER_BC", rsProdInf.getString("INNER_BC"));
                fieldMap.put("INTL_BC", rsProdInf.getString("INTL_BC"));

                BigDecimal maxSn = rsProdInf.getBigDecimal("MAX_SN");
                rsProdInf.close();

                if (prodUids != null) {

                    // The start is the serial before this call. For example, MAX_SN 10 and cnt 5
                    // update MAX_SN to 15, and the calculator gets start 15 - 5 = 10 and count 5.
                    String[] puids = calc.calculate((HashMap) fieldMap, maxSn.intValue() - cnt, cnt);
                    prodUids[i] = puids;

                    if (save) {

                        stmtUidIns.setBigDecimal("PROD_ID", prodId);

                        // A UID already filed for the same product is skipped silently. One filed
                        // for a different product aborts the call, and the rollback also undoes
                        // the MAX_SN increments.
                        for (int j = 0; j < puids.length; ++j) {

                            BigDecimal existingProdId = null;

                            stmtUid.setString("PROD_UID", puids[j]);
                            ResultSet rsUid = stmtUid.executeQuery();
                            if (rsUid.next()) {
                                existingProdId = rsUid.getBigDecimal("PROD_ID");
                            }
                            rsUid.close();

                            if (existingProdId == null) {

                                stmtUidIns.setString("PROD_UID", puids[j]);
                                stmtUidIns.executeUpdate();

                            } else if (prodId.compareTo(existingProdId) != 0) {

                                throw new Exception(MessageFormat.format(DataModel
                                        .getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel
                                                .getDefault().getCaption("PROD_UID_FILE.PROD_UID"), puids[j]));
                            }
                        }
                    }
                }
            }

            stmtProdSn.close();
            stmtProdInf.close();
            stmtUid.close();
            stmtUidIns.close();

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errMsgHolder);

            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * The WedgeManager hook receives the wedge key and the UID and may return a replacement UID. A
     * null result keeps the original, which is then validated as usual.
     */
    @Override
    public boolean validateExt(String wedgeKey, String prodUid,
            VariantHolder<Object> prodRsHolder, VariantHolder<Boolean> parsedHolder,
            VariantHolder<String> errMsgHolder) {

        try {

            Object result = WedgeManager.run(ProductUIDFileWaiter.class.getName() + ".validateExt",
                    new Object[] { wedgeKey, prodUid });

            return this.validate((result == null ? prodUid : (String) result), prodRsHolder, parsedHolder, errMsgHolder);

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errMsgHolder);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Uses the same ".validateExt" hook name as validateExt, then validates the possibly replaced
     * UID with the field name and value.
     */
    @Override
    public boolean validateExtEr(String wedgeKey, String fieldName, Object fieldValue, String prodUid,
            VariantHolder<Object> prodRsHolder, VariantHolder<Boolean> parsedHolder,
            VariantHolder<String> errMsgHolder) {

        try {

            Object result = WedgeManager.run(ProductUIDFileWaiter.class.getName() + ".validateExt",
                    new Object[] { wedgeKey, prodUid });

            if (!this.validateEr(fieldName, fieldValue,
                    (result == null ? prodUid : (String) result), prodRsHolder, parsedHolder, errMsgHolder)) {

                // A failed validation is turned into an exception so it goes through the rollback
                // path, and the catch re-formats the message.
                throw new Exception((errMsgHolder.value));
            }

            // On success with a replaced UID, errMsgHolder carries "NEW_PROD_UID=" plus the new
            // UID so the caller learns of the swap. Otherwise it is left as validateEr left it.
            if (result != null) {

                errMsgHolder.value = "NEW_PROD_UID=" + (String) result;
            }

            return true;

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errMsgHolder);

            TxUnit.setRollback();

            return false;
        }
    }
}
