/*
 * Loads a batch of product rows into product classes and their product details, after checking
 * that the user may perform PRODUCT_LOAD. With SPEC_MODE RANGE or SCOPE, each input row is first
 * expanded into one row per matching spec of its spec group or spec scope; otherwise the rows are
 * used as given. The rows are then walked in ix.list() order. Each run of rows that share a class
 * code, and for flagged rows a color, edition or spec, is merged into one class and handed to
 * ProductClassHome add or modify as delta record sets.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.config.homeintf.SpecGroupHome;
import com.jalratro.crosslink.product.config.homeintf.SpecScopeHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.document.homeintf.ProductLoadHome;
import com.jalratro.crosslink.product.document.util.ProductFieldGenerator;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Has no fields, so each generate call works only on its arguments and on the homes it obtains
 * from WaiterFactory.
 */
public class ProductLoadWaiter implements ProductLoadHome {
    /**
     * o is cast to a HashMap carrying SPEC_MODE and data to a RecordSet of product rows. Returns
     * true once every group is saved, and false with errorInfo filled when any step throws. A null
     * SPEC_MODE is one such case, since equals is called on it. An index that lists no records is
     * another, since records[0] is read unconditionally.
     */
    public boolean generate(Object o, Object data,
                            VariantHolder<String> errorInfo) throws
            RemoteException {
        try {

            final HashMap params = (HashMap) o;
            final String specMode = (String) params.get(
                    "SPEC_MODE");

            final SysUserPaHome sysUserPaHome = WaiterFactory.
                                     getWaiter(SysUserPaHome.class);
            // The permission check runs before any data is touched; a refusal is rethrown with its
            // errorInfo text so it goes through the common catch and rollback.
            if (!sysUserPaHome.
                    validate(null, "PRODUCT_LOAD",
                             Global.UNKNOWN_ID, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            RecordSet rs = (RecordSet) data;

            // 如果按规格组或规格范围生成,先解析生成RecordSet
            // 再生成产品字段,再进行保存

            RecordSet rsRangeSpec = new RecordSet( (RecordFormat) rs.getFormat().
                    clone()); // 解析记录集

            // The grouping loop compares each record only with the one before it in ix.list(), so
            // rows of one class are saved as one group only if they come out adjacent in that
            // order.
            Index ix = new Index(new String[] {
                    "PROD_CLS_ID", "PROD_CLS_CODE", "COLOR_ID",
                    "EDITION", "SPEC_ID"});

            // RANGE: each input row names a spec group and a start and end spec number, and
            // becomes one row per group member inside that range; the input row itself is not
            // kept.
            if (specMode.equals("RANGE")) {
                final SpecGroupHome specGroupHome = WaiterFactory.
                        getWaiter(SpecGroupHome.class);
                // Holder passed to specGroupHome.get; the group's member specs are read back from
                // slot 1 after each call.
                VariantHolder vh = new VariantHolder();
                vh.value = new TransientRecordSet[2];
                ( (TransientRecordSet[]) vh.value)[1] = new TransientRecordSet();
                // Starting from an empty id means the first row triggers a fetch unless its
                // SPEC_GRP_ID is itself empty, in which case currentSpecGroup stays an empty
                // RecordSet and that row yields no rows.
                String currentGroupId = "";
                TransientRecordSet[] head = null;
                RecordSet currentSpecGroup = new RecordSet();
                Record wRecord = null;
                Record wrecordRangeSpec = null;
                for (int i = 0; i < rs.recordCount(); i++) {
                    wRecord = rs.getRecord(i);
                    // The group is fetched again only when SPEC_GRP_ID differs from the previous
                    // row's, so consecutive rows of one group share one lookup; a failed lookup
                    // aborts the whole load.
                    if (! (currentGroupId.equals(wRecord.getField("SPEC_GRP_ID").
                                                 getString()))) {
                        currentGroupId = wRecord.getField("SPEC_GRP_ID").getString();
                        if (! (specGroupHome.get(currentGroupId, vh, errorInfo))) {
                            throw new Exception(errorInfo.value);
                        }
                        currentSpecGroup = ( (RecordSet[]) vh.value)[1];
                    }
                    // 确定号码起止范围
                    final String spec_num_S = wRecord.getField("SPEC_NUM_S")
                                              .getString();
                    final String spec_num_E = wRecord.getField("SPEC_NUM_E")
                                              .getString();
                    // 循环规格组
                    for (int j = 0; j < currentSpecGroup.recordCount();
                         j++) {
                        // Bounds are inclusive and compared as strings: with SPEC_NUM_S "03" and
                        // SPEC_NUM_E "05", members "03", "04" and "05" pass, while "06" is above
                        // the end and is skipped.
                        final Record wrecordspecGroup = currentSpecGroup.
                                getRecord(j);
                        // 只读取号码符合规则的数据
                        if (! (wrecordspecGroup.
                               getField("SPEC_NUM").getString().
                               compareTo(spec_num_S) < 0 ||
                               wrecordspecGroup.getField("SPEC_NUM").
                               getString().compareTo(spec_num_E) > 0
                        )) {
                            // rsRangeSpec was built on a clone of the input format, so copyFrom
                            // can take every input field and the spec fields overwritten next
                            // exist in it.
                            wrecordRangeSpec = rsRangeSpec.append();
                            wrecordRangeSpec.copyFrom(wRecord, null);
                            // 覆盖代码编号和名称
                            wrecordRangeSpec.getField("SPEC_ID").setNumber(
                                    wrecordspecGroup.getField("SPEC_ID")
                                    .getNumber());
                            wrecordRangeSpec.getField("SPEC_CODE").setString(
                                    wrecordspecGroup.
                                    getField("SPEC_CODE").getString());
                            wrecordRangeSpec.getField("SPEC_NUM").setString(
                                    wrecordspecGroup.
                                    getField("SPEC_NUM").getString());
                            wrecordRangeSpec.getField("SPEC_NAME").
                                    setString(
                                            wrecordspecGroup.
                                            getField("SPEC_NAME").getString());
                            // SPEC_DESC is filled from the member's DESCRIPTION field, the column
                            // name used in the spec group data.
                            wrecordRangeSpec.getField("SPEC_DESC")
                                    .setString(
                                            wrecordspecGroup.
                                            getField("DESCRIPTION").
                                            getString());
                            wrecordRangeSpec.post();
                        }
                    }
                }
                // Only the expanded rows are indexed, so the raw input rows carrying the group and
                // range columns are never saved themselves.
                ix.build(rsRangeSpec);
            } else if (specMode.equals("SCOPE")) {
                // SCOPE: like RANGE but keyed by SPEC_SCP_ID, and every spec of the scope is used
                // with no number filter; a row whose scope has three specs becomes three rows.
                final SpecScopeHome specScopeHome = WaiterFactory.
                        getWaiter(SpecScopeHome.class);
                VariantHolder vh = new VariantHolder();
                vh.value = new TransientRecordSet[2];
                ( (TransientRecordSet[]) vh.value)[1] = new TransientRecordSet();
                String currentScopeId = "";
                TransientRecordSet[] head = null;
                RecordSet currentSpecScope = new RecordSet();
                Record wRecord = null;
                Record wrecordRangeSpec = null;
                for (int i = 0; i < rs.recordCount(); i++) {
                    wRecord = rs.getRecord(i);
                    if (!currentScopeId.equals(wRecord.getField("SPEC_SCP_ID").
                                               getString())) {
                        currentScopeId = wRecord.getField("SPEC_SCP_ID").
                                         getString();
                        if (! (specScopeHome.get(currentScopeId, vh, errorInfo))) {
                            throw new Exception(errorInfo.value);
                        }
                        currentSpecScope = ( (RecordSet[]) vh.value)[1];
                    }
                    // 循环规格范围
                    for (int j = 0; j < currentSpecScope.recordCount();
                         j++) {
                        final Record wrecordspecGroup = currentSpecScope.
                                getRecord(j);
                        wrecordRangeSpec = rsRangeSpec.append();
                        wrecordRangeSpec.copyFrom(wRecord, null);
                        // 覆盖代码编号和名称
                        wrecordRangeSpec.getField("SPEC_ID").setNumber(wrecordspecGroup.
                                getField("SPEC_ID").
                                getNumber());
                        wrecordRangeSpec.getField("SPEC_CODE").setString(
                                wrecordspecGroup.
                                getField("SPEC_CODE").getString());
                        wrecordRangeSpec.getField("SPEC_NUM").setString(wrecordspecGroup.
                                getField("SPEC_NUM").getString());
                        wrecordRangeSpec.getField("SPEC_NAME").setString(wrecordspecGroup.
                                getField("SPEC_NAME").getString());
                        wrecordRangeSpec.getField("SPEC_DESC").setString(wrecordspecGroup.
                                getField("DESCRIPTION").getString());
                        wrecordRangeSpec.post();
                    }
                }
                ix.build(rsRangeSpec);
            } else {
                // Any other mode indexes the input rows as given, so each row is saved with the
                // spec fields it already carries.
                ix.build(rs);
            }

            RecordSet dms = new RecordSet();
            RecordSet dmsMultiColor = new RecordSet();
            DeltaRecordSet dDms = new DeltaRecordSet();
            DeltaRecordSet dDmsMultiColor = new DeltaRecordSet();

            // Start values come from the first listed record, so the first loop pass never breaks
            // a group.
            Record[] records = ix.list();
            boolean toMultiColor = false;
            boolean toMultiSpec = false;
            boolean toMultiEdition = false;
            // Holds the PROD_CLS_ID of the record before the current one; when a group is saved it
            // is the id of that group's last record.
            BigDecimal prodClsId = records[0].getField("PROD_CLS_ID").getNumber();
            String prodClsCode =
                    records[0].getField("PROD_CLS_CODE").getString();
            String colorCode =
                    records[0].getField("COLOR_CODE").getString();
            String edition =
                    records[0].getField("EDITION").getString();
            String specCode =
                    records[0].getField("SPEC_CODE").getString();
            BigDecimal nextProdClsId = null;
            String prodClsCode_nextEntry = null;
            String colorCode_nextEntry = null;
            String edition_nextEntry = null;
            String specCode_nextEntry = null;
            // first and prev bound the group being built, inclusive: first moves to i after each
            // save and prev follows i on every pass.
            int first = 0;
            int prev = 0;

            // Maps a class code as given in the input to the PROD_CLS_CODE that
            // ProductClassHome.add stored for it, so later rows with the input code are looked up
            // under the stored code.
            HashMap prodClsMap = new HashMap();

            VariantHolder vh = new VariantHolder();
            VariantHolder resultHolder = new VariantHolder();
            VariantHolder changeOutput = new VariantHolder();

            // Remembers whether a passkey was already held, so the finally block revokes only a
            // passkey granted here and leaves a caller's in place.
            boolean isPasskey = sysUserPaHome.hasPasskey();
            try {
                sysUserPaHome.grantPasskey();

                final ProductClassHome classHome = WaiterFactory.
                                             getWaiter(ProductClassHome.class);

                final ProductFieldGenerator productFieldGenerator = new
                        ProductFieldGenerator();
                final
                        SysParameterHome sysParameterHome = WaiterFactory.
                        getWaiter(SysParameterHome.class);
                final HashMap params1 = new HashMap();
                // The product coding rule parameter is given to the generator once, before the
                // loop, and serves every blank PROD_CODE.
                params1.put("PRODUCT_CODING_RULE",
                            sysParameterHome.getValue(
                                    "PRODUCT_CODING_RULE"));
                productFieldGenerator.prepare(
                        params1);
                // One statement on the transaction's connection is reused for every class id
                // lookup.
                final NamedStatement prodClsstmt = new NamedStatement(TxUnit.
                        getConnection());

                // Runs one pass past the last record. At i == records.length no record is read and
                // the next-entry values keep those of the last record. The i == records.length
                // test in the break condition then forces the final group to be saved.
                for (int i = 0; i <= records.length; i++) {
                    if (i != (records.length)) {
                        // A blank PROD_CODE is generated from the record by the coding rule and
                        // written back, so the detail match by PROD_CODE below uses it. A null
                        // result aborts the load with a message naming the product code caption.
                        if (records[i].getField("PROD_CODE").getString().length() ==
                            0) {
                            {
                                final HashMap results = productFieldGenerator.
                                        calculate(
                                                records[i], null,
                                                new String[] {
                                                "PROD_CODE"});
                                if (results == null) {
                                    throw new Exception(
                                            MessageFormat.format(
                                                    DataModel.getDefault().
                                                    getSentence(
                                                    "MSG_ITEM_HAS_NOT_BEEN_SET"),
                                                    new Object[] {
                                                    DataModel.getDefault().
                                                    getCaption(
                                                    "PRODUCT.PROD_CODE")}));
                                }
                                records[i].getField("PROD_CODE").setString(
                                        (String) results.get("PROD_CODE"));
                            }
                        }
                        // The multi flags used by the break test are those of record i, not of the
                        // group being built.
                        toMultiColor = BoolStr.getBoolean(records[i].getField(
                                "MULTI_COLOR").
                                getString());
                        toMultiSpec = BoolStr.getBoolean(records[i].getField(
                                "MULTI_SPEC").getString());
                        toMultiEdition = BoolStr.getBoolean(records[i].
                                getField("MULTI_EDITION").
                                getString());
                        nextProdClsId = records[i].getField("PROD_CLS_ID").
                                        getNumber();
                        prodClsCode_nextEntry =
                                records[i].getField("PROD_CLS_CODE").getString();
                        // A class code already added in this load is replaced by its stored code,
                        // keeping it comparable with prodClsCode for rows of the same class.
                        if (prodClsMap.get(prodClsCode_nextEntry) != null) {
                            prodClsCode_nextEntry =
                                    (String) prodClsMap.get(prodClsCode_nextEntry);
                        }
                        colorCode_nextEntry =
                                records[i].getField("COLOR_CODE").getString();
                        edition_nextEntry =
                                records[i].getField("EDITION").getString();
                        specCode_nextEntry =
                                records[i].getField("SPEC_CODE").getString();
                    }
                    // 系列号码,颜色号码，版本号,规格号码有一处不相同,或到最后一条记录
                    // 对上一条记录做保存
                    if (! ( (prodClsCode.equals(prodClsCode_nextEntry)) &&
                           (((!toMultiColor) ? true :
                             colorCode.equals(colorCode_nextEntry))) &&
                           (((!toMultiEdition) ? true :
                             edition.equals(edition_nextEntry))) &&
                           (((!toMultiSpec) ? true :
                             specCode.equals(specCode_nextEntry))))
                        || (i == (records.length))) {
                        // A break happens when the class code differs from the previous record's.
                        // It also happens when, for color, edition or spec with its multi flag set
                        // on record i, the value differs from the one kept since the group began;
                        // a cleared flag leaves that value out. Example: with MULTI_COLOR Y, rows
                        // A/red then A/blue break after red; with N they stay one group. These
                        // values are reset here to record i, the first of the next group.
                        colorCode = colorCode_nextEntry;
                        specCode = specCode_nextEntry;
                        edition = edition_nextEntry;
                        // Fresh holders for each group, so results of the previous class's get,
                        // add or modify do not carry into this one.
                        vh.value = new TransientRecordSet[] {
                                   new TransientRecordSet(),
                                   new TransientRecordSet()};
                        resultHolder.value = new TransientRecordSet[] {
                                new TransientRecordSet(),
                                new TransientRecordSet()};
                        changeOutput.value = new Object();
                        boolean exist = false;
                        RecordSet recordSetMaster = null;
                        RecordSet recordSetDetail = null;
                        Record classRecord = null;
                        Record tempRecord = null;
                        // Class-level settings come from the group's last record, records[prev],
                        // which is also the row merged into the class record.
                        String _multiColor = records[prev].getField("MULTI_COLOR").getString();
                        String _multiSpec = records[prev].getField("MULTI_SPEC").getString();
                        String _multiEdition = records[prev].getField("MULTI_EDITION").getString();
                        // A failed get is treated as a class not yet stored: an empty structure is
                        // fetched and a new master row is filled from records[prev]. Only a
                        // getStructure failure aborts.
                        if (! (classHome.
                               get(prodClsCode,
                                   vh, (VariantHolder) errorInfo)
                            )) {
                            if (! (classHome.
                                   getStructure(vh,
                                           (VariantHolder) errorInfo))) {
                                throw new Exception(errorInfo.value);
                            }
                            recordSetMaster = ( (RecordSet[]) vh.value)[0];
                            recordSetDetail = ( (RecordSet[]) vh.value)[1];
                            exist = false;
                            classRecord = recordSetMaster.append();
                            classRecord.copyFrom(records[prev], null);
                        } else {
                            exist = true;
                            recordSetMaster = ( (RecordSet[]) vh.value)[0];
                            recordSetDetail = ( (RecordSet[]) vh.value)[1];
                            // An existing class keeps its control unit; a row naming another
                            // CTRL_UNIT_ID aborts the load with the class code in the message.
                            classRecord = recordSetMaster.getRecord(0);
                            // 新增产品验证控制单位不可以修改
                            if ( (classRecord.getField("CTRL_UNIT_ID").
                                  getNumber().
                                  compareTo(records[prev].
                                            getField(
                                                    "CTRL_UNIT_ID").
                                            getNumber()) != 0)) {
                                throw new Exception(
                                        MessageFormat.format(
                                                DataModel.getDefault().
                                                getSentence(
                                                "MSG_OBJECT_CAN_NOT_BE_MODIFIED"),
                                                new Object[] {prodClsCode,
                                                DataModel.getDefault().getCaption(
                                                "CTRL_UNIT")}));
                            }
                            // A null SUITE_PROP in the incoming row keeps the stored value instead
                            // of clearing it.
                            final HashMap ignoreMap = new HashMap();
                            if (records[prev].getField("SUITE_PROP").isNull()) {
                                ignoreMap.put("SUITE_PROP", null);
                            }
                            // Old multi flags and STK_ADOPTED are read before copyTo overwrites
                            // them. A change in any multi flag deletes every existing detail row,
                            // from the last index down so the remaining indices stay valid.
                            // STK_ADOPTED is then restored, so a load never changes it.
                            String multiColorOld = classRecord.getField("MULTI_COLOR").getString();
                            String multiEditionOld = classRecord.getField("MULTI_EDITION").getString();
                            String multiSpecOld = classRecord.getField("MULTI_SPEC").getString();
                            String stkAdopted = classRecord.getField("STK_ADOPTED").getString();
                            records[prev].copyTo(classRecord, ignoreMap);
                            if (! ( (_multiColor.equals(multiColorOld)) && (_multiSpec.equals(multiSpecOld)) && _multiEdition.equals(multiEditionOld)) ) {
                                for (int k = recordSetDetail.recordCount() - 1; k >= 0; k--) {
                                    recordSetDetail.delete(k);
                                }
                            }
                            classRecord.getField("STK_ADOPTED").setString(stkAdopted);
                        }

                        // 如果系列产品为多种颜色,把颜色设为未知
                        if (BoolStr.getBoolean(_multiColor)) {
                            classRecord.getField("COLOR_ID").setNumber(Global.
                                    UNKNOWN_ID);
                            classRecord.getField("COLOR_CMT").setString("");
                        }

                        // 如果系列产品为多种规格,把规格设为未知
                        if (BoolStr.getBoolean(_multiSpec)) {
                            classRecord.getField("SPEC_ID").setNumber(Global.
                                    UNKNOWN_ID);
                            classRecord.getField("SPEC_CMT").setString("");
                        }

                        // 如果系列产品为多种版本,把版本字段设为#
                        if (BoolStr.getBoolean(_multiEdition)) {
                            classRecord.getField("EDITION").setString("#");
                            classRecord.getField("EDITION_CMT").setString("");
                        }
                        classRecord.post();
                        recordSetMaster.post();
                        DeltaRecordSet deltaProdClsRS = new DeltaRecordSet(recordSetMaster.getFormat());
                        DeltaRecordSet deltaProdsRS = new DeltaRecordSet(recordSetDetail.getFormat());
                        RecordSetHelper.saveToDeltaRecordSet(recordSetMaster, deltaProdClsRS);
                        // When the master set shows no changes, the class row is appended to the
                        // delta as a pair of clones with tracing off, so add or modify still
                        // receives the class row.
                        if (deltaProdClsRS.recordCount() <= 0) {
                            deltaProdClsRS.setTrace(false);
                            deltaProdClsRS.append(0, 2, (Record) classRecord.clone(), (Record) classRecord.clone());
                            deltaProdClsRS.setTrace(true);
                        }
                        for (int k = first; k <= prev; k++) { // 保存主体下的明细
                            // Details are matched on PROD_CODE, which by now is filled for every
                            // record of the group, generated codes included; unmatched records are
                            // appended as new details.
                            final int ll = recordSetDetail.locate(0, "PROD_CODE", records[k].getField("PROD_CODE").getString(), 0);
                            Record tempRS = null;
                            if (ll >= 0) { // 如果编号相同，执行修改
                                tempRS = recordSetDetail.getRecord(ll);
                                final HashMap ignoreMap = new HashMap();
                                final String[] ignoreFileds = {
                                        "PROD_ID", "INTL_BC", "DELETED",
                                        "INNER_BC"};
                                for (int n = 0; n < ignoreFileds.length; n++) {
                                    // The null test is done on records[k], so each detail keeps
                                    // the stored value of any of these fields that it leaves
                                    // empty.
                                    if (records[k].getField(ignoreFileds[n]).isNull()) {
                                        ignoreMap.put(ignoreFileds[n], null);
                                    }
                                }
                                {
                                    tempRS.copyFrom(records[k], ignoreMap);
                                }
                            } else {
                                tempRS = recordSetDetail.append();
                                tempRS.copyFrom(records[k], null);
                            }
                            tempRS.post();
                        }
                        recordSetDetail.post();
                        RecordSetHelper.saveToDeltaRecordSet(recordSetDetail, deltaProdsRS);
                        // A new class is added and its stored code is recorded in prodClsMap under
                        // the input code; an existing class is modified by its id.
                        if (!exist) {
                             if (! (classHome.
                                   add(
                                           null,
                                           new DeltaRecordSet[] {
                                           deltaProdClsRS, deltaProdsRS},
                                           changeOutput,
                                           resultHolder,
                                           (VariantHolder) errorInfo
                                   ))) {
                               throw new Exception(errorInfo.value);
                            }
                            // Slot 0 of resultHolder holds the saved class delta, and its first
                            // new record gives the code the class was stored under.
                            prodClsMap.put(prodClsCode,
                                           ( (DeltaRecordSet[]) resultHolder.value)[0].
                                           getNewRecord(0).getField(
                                                   "PROD_CLS_CODE").getString()
                            );
                        } else {
                            // An id that is null or not positive is looked up by class code; if no
                            // row matches, prodClsId keeps its value and is passed to modify as it
                            // is.
                            if ((prodClsId == null) || (prodClsId.intValue() <= 0)) { //  如果id为空从数据库中获取
                                // try to get prodCls's id
                                prodClsstmt.prepare(
                                        "SELECT PROD_CLS_ID FROM PROD_CLS WHERE PROD_CLS_CODE = :PROD_CLS_CODE");
                                prodClsstmt.setString("PROD_CLS_CODE",
                                                      prodClsCode);
                                final ResultSet subrs = prodClsstmt.
                                                        executeQuery();
                                if (subrs.next()) {
                                    prodClsId = subrs.getBigDecimal(
                                            "PROD_CLS_ID");
                                }
                                subrs.close();
                            }
                            if (! (classHome.modify(prodClsId,
                                   new DeltaRecordSet[] {deltaProdClsRS,
                                   deltaProdsRS}, changeOutput,
                                   resultHolder,
                                   (VariantHolder) errorInfo))) {
                                throw new Exception(errorInfo.value);
                            }
                        }
                        // The record that caused the break starts the next group.
                        first = i;
                    }
                    prev = i;
                    prodClsId = nextProdClsId;
                    // prodClsCode follows record i after every pass, mapped like
                    // prodClsCode_nextEntry, so the break test compares the class codes of
                    // consecutive records.
                    prodClsCode = (prodClsMap.get(prodClsCode_nextEntry) != null)
                            ? (String) prodClsMap.get(prodClsCode_nextEntry)
                            : prodClsCode_nextEntry;
                }
                prodClsstmt.close();
                return true;
            } finally {
                // Runs before the catch below, so a passkey granted here is dropped on failure as
                // well.
                if (! (isPasskey)) {
                    sysUserPaHome.revokePasskey();
                }
            }
        } catch (Exception ex) {
            // Any failure, whether thrown here or reported by a home call, fills errorInfo from
            // the exception and marks the transaction for rollback before returning false.
            ExceptionFormat.format(ex, errorInfo);
            TxUnit.setRollback();
            return false;
        }

    }

}
