package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.sales.config.homeintf.SrcTypeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * <p>Title: ExtInterfaceDocTaskWaiter</p>
 *
 * <p>Description: 接口单据处理任务服务端实现类。</p>
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

    private String USER_CODE = "INTF_USER";
    /**
     * 根据接口退货数据生成销售退货合同，并回填关联单据信息
     *
     * @param option
     * @param backfill
     * @param errMsg
     * @return 成功返回 true，失败返回 false 并设置 errMsg
     * @throws Exception
     */
    private boolean generateSrc(HashMap<String, Object> option,
                                VariantHolder<Object> backfill,
                                VariantHolder<String> errMsg) throws Exception {
        SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
        // Captured before anything changes the session, so the finally block can restore the
        // caller's OWNER_ID.
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        // Remembered so the finally block can tell whether this method granted the passkey or the
        // caller already had it.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            // All documents created below run under the interface user code rather than the
            // caller's.
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            RecordSet stbDs = (RecordSet) option.get("MASTER");
            RecordSet stbDtlDs = (RecordSet) option.get("DTL");
            RecordSet stbBoxDs = (RecordSet) option.get("BOX");
            RecordSet stbBoxDtlDs = (RecordSet) option.get("BOX_DTL");
            // Computed from the BOX and BOX_DTL options, both of which must be non-null and
            // non-empty for it to be true.
            boolean boxReqd = stbBoxDs != null && stbBoxDs.recordCount() > 0 && stbBoxDtlDs != null && stbBoxDtlDs.recordCount() > 0;

            SalesReturnContractHome salesReturnContractHome =
                (SalesReturnContractHome) WaiterFactory.getWaiter(SalesReturnContractHome.class);
            SysUnitHome sysUnitHome = (SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class);
            SysParameterHome sysParameter =
                (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            ProductHome productHome = (ProductHome) WaiterFactory.getWaiter(ProductHome.class);
            RetailPriceHome retailPriceHome =
                (RetailPriceHome) WaiterFactory.getWaiter(RetailPriceHome.class);
            VariantHolder<PriceValue> price = new VariantHolder();
            VariantHolder<Object> data = new VariantHolder();
            // Holder for the contract structure; getStructure fills the slots, of which index 0 is
            // the header, 1 the detail lines and 2 the box information.
            data.value = new TransientRecordSet[] {new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(),
                new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet()};
            if (!salesReturnContractHome.getStructure(data, errMsg))
                throw new Exception( (String) errMsg.value);
            // 销售退货合同
            RecordSet ds = ( (RecordSet[]) data.value)[0];
            // 销售退货合同明细记录集
            RecordSet dtlDs = ( (RecordSet[]) data.value)[1];
            // 箱信息记录集
            RecordSet bxiDs = ( (RecordSet[]) data.value)[2];
            Record targetRecord = null;
            Record sourceRecord = null;

            BigDecimal rcvUnitId = null;
            BigDecimal rcvWarehId = null;
            BigDecimal delivUnitId = null;
            BigDecimal delivWarehId = null;
            boolean autoExec = false;

            String extSysDocNum = "";
            // The header is built only when exactly one master row is supplied; with none or
            // several, no header record is appended and the add call later receives an empty
            // header delta.
            if (stbDs != null && stbDs.recordCount() == 1) {
                sourceRecord = stbDs.getRecord(0);
                targetRecord = ds.append();
                rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();
                delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber();
                // A positive warehouse id wins: the unit is looked up as the warehouse owner,
                // otherwise the unit id given in the source row is used. The delivering side below
                // follows the same rule.
                if (rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
                } else {
                    rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();
                }
                if (delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
                } else {
                    delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
                }
                sourceRecord.getField("EXT_SYS_ID").getString();
                String extDocNum = sourceRecord.getField("GDN_NUM").getString();
                extSysDocNum = extDocNum;
                // From here on, services resolve the session owner as the delivering unit, which
                // is the vendee of the return contract and the unit the document number is
                // generated under.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
                autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());
                String busiType = sourceRecord.getField("BUSI_TYPE").getString();
                String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("SLC");
                // A blank or missing business type falls back to the default type configured for
                // document type SLC.
                busiType = (busiType == null || busiType.trim().length() == 0) ? deftBusiType : busiType;
                // 销售退货合同业务类型获取
                VariantHolder<Object> srcList = new VariantHolder();
                srcList.value = new TransientRecordSet();
                SrcTypeHome srcTypeHome = (SrcTypeHome) WaiterFactory.getWaiter(SrcTypeHome.class);
                if (!srcTypeHome.get(busiType, srcList, errMsg))
                    throw new Exception( (String) errMsg.value);
                RecordSet srcTypeRcdSet = (RecordSet) srcList.value;
                // Assumes the business type exists; srcTypeHome.get returning true with no rows
                // would fail here and roll the whole call back.
                Record srcTypeRcd = srcTypeRcdSet.getRecord(0);
                String rtcType = srcTypeRcd.getField("RTC_TYPE").getString();
                targetRecord.getField("RTC_TYPE").setString(rtcType);
                // The delivering unit becomes the vendee and the receiving unit the vendor, since
                // the goods flow back from deliverer to receiver.
                targetRecord.getField("PSC_REQD").setString("F");
                targetRecord.getField("VENDEE_ID").setNumber(delivUnitId);
                targetRecord.getField("VDE_FSCL_UNIT_ID").setNumber(delivUnitId);
                targetRecord.getField("VDE_WAREH_ID").setNumber(delivWarehId);
                targetRecord.getField("VDE_INVD").setString("F");
                targetRecord.getField("VENDER_ID").setNumber(rcvUnitId);
                targetRecord.getField("VDR_FSCL_UNIT_ID").setNumber(rcvUnitId);
                targetRecord.getField("VDR_WAREH_ID").setNumber(rcvWarehId);
                targetRecord.getField("VDR_INVD").setString("F");

                targetRecord.getField("PRC_AUTO_GEN").setString(srcTypeRcd.getField("PRC_AUTO_GEN").getString());
                targetRecord.getField("PRC_GEN").setString("F");
                targetRecord.getField("PRC_AUTO_CHK").setString(srcTypeRcd.getField("PRC_AUTO_CHK").getString());
                targetRecord.getField("IS_PR_ITMD").setString(srcTypeRcd.getField("IS_PR_ITMD").getString());

                targetRecord.getField("SRC_AUTO_GEN").setString(srcTypeRcd.getField("SRC_AUTO_GEN").getString());
                targetRecord.getField("SRC_GEN").setString("F");
                targetRecord.getField("SRC_AUTO_CHK").setString(srcTypeRcd.getField("SRC_AUTO_CHK").getString());
                targetRecord.getField("IS_SR_ITMD").setString("F");

                targetRecord.getField("DR_DIFF_JGD").setString(srcTypeRcd.getField("DR_DIFF_JGD").getString());
                targetRecord.getField("MULTI_IMPL").setString(srcTypeRcd.getField("MULTI_IMPL").getString());
                targetRecord.getField("PRC_SITE").setString(srcTypeRcd.getField("PRC_SITE").getString());
                targetRecord.getField("SPL_ENABLED").setString(srcTypeRcd.getField("SPL_ENABLED").getString());
                targetRecord.getField("EXBL_RATE").setNumber(srcTypeRcd.getField("EXBL_RATE").getNumber());
                targetRecord.getField("IS_CMS").setString(srcTypeRcd.getField("IS_CMS").getString());
                targetRecord.getField("SRC_DOC_TYPE").setString("");
                targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(null);
                targetRecord.getField("SRC_DOC_NUM").setString(extDocNum);
                targetRecord.getField("RTN_TYPE").setString("");
                targetRecord.getField("BXI_ENABLED").setString(srcTypeRcd.getField("BXI_ENABLED").getString());
                targetRecord.getField("RTNA_INVD").setString("F");
                targetRecord.getField("ACC_ENABLED").setString("F");
                // Only the quantity total is copied from the source; value, tax and market value
                // totals start at zero while the detail lines below carry their own amounts.
                targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
                targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_VAL").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_TAX").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_MKV").setNumber(BigDecimal.ZERO);
                targetRecord.getField("SRC_TYPE").setString(busiType);
                targetRecord.getField("SR_BRDG_MODE").setString("D");
                targetRecord.getField("AC_REQD").setString("F");
                targetRecord.getField("AC_BND").setString("F");
                targetRecord.getField("PR_FWDD").setString("F");
                String remarks = sourceRecord.getField("REMARKS").getString();
                targetRecord.getField("REMARKS").setString(remarks);
                targetRecord.post();
            }
          if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
              // Line numbers are assigned sequentially from 1 in the order of the detail rows,
              // ignoring any numbering in the source.
              BigDecimal lineNum = new BigDecimal(0);
              HashMap<BigDecimal, PriceValue> priceMap = new HashMap<BigDecimal, PriceValue>();
              for (int i = 0; i < stbDtlDs.recordCount(); i++) {
                  sourceRecord = stbDtlDs.getRecord(i);
                  targetRecord = dtlDs.append();
                  BigDecimal prodClsId = getProdClsId(sourceRecord.getField("PROD_ID").getNumber());
                  // Prices are cached per product class, so the retail price is fetched once per
                  // class rather than once per line.
                  PriceValue priceValue = priceMap.get(prodClsId);
                  if (priceValue == null || priceValue.prodClsId.compareTo(prodClsId) != 0) {
                      // Uses the global retail price list of type PB; the detail rows carry no
                      // price, so every line is priced from this list with discount rate 1 and tax
                      // 0.
                      if (!retailPriceHome.get(null, Global.GLOBAL_ID, "PB", prodClsId, price, errMsg))
                          throw new Exception( (String) errMsg.value);
                      priceMap.put(prodClsId,(PriceValue) price.value);
                      priceValue = (PriceValue) price.value;
                  }
                  BigDecimal qty = sourceRecord.getField("QTY").getNumber();
                  targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
                  lineNum = lineNum.add(BigDecimal.ONE);
                  targetRecord.getField("LINE_NUM").setNumber(lineNum);
                  targetRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
                  targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                  targetRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                  targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                  targetRecord.getField("MK_UNIT_PRICE").setNumber(priceValue.unitPrice);
                  targetRecord.getField("QTY").setNumber(qty);
                  // Value is final price times quantity rounded half-up to 2 decimals, e.g. 19.995
                  // x 3 = 59.985 becomes 59.99; market value below uses the unit price the same
                  // way.
                  targetRecord.getField("VAL").setNumber(priceValue.finalPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));
                  targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
                  targetRecord.getField("MKV").setNumber(priceValue.unitPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));
                  targetRecord.getField("REMARKS").setString("");
                  targetRecord.post();
              }
          }
          // 保存数据
          DeltaRecordSet[] delta = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet()};
          RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
          RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
          RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);
          VariantHolder<Object> newKey = new VariantHolder();
          String newDocNum = "";
          // An external document number is reused as the contract number; only when it is blank is
          // a new number fetched from the SRC_NUM sequence of the delivering unit and prefixed
          // with CP_.
          if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
              newDocNum = extSysDocNum;
          } else {
              // 生成销售退货合同单号
              SysRefNumberHome generator =
                   (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.
                       class);
               String docNum = (String) generator.fetch("SRC_NUM",
                   delivUnitId, 1);
              newDocNum = "CP_" + docNum;
          }
          Object[] docKey = {delivUnitId, newDocNum};
          data.value = new TransientRecordSet[] {new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet()};
          // add returns the real key in newKey, which confirm, check and getPeerKey below use
          // instead of docKey.
          if (!salesReturnContractHome.add(docKey, delta, newKey, null, errMsg))
              throw new Exception( (String) errMsg.value);
          // 确认并审核销售退货合同
          if (!salesReturnContractHome.
              confirm(newKey.value, null, errMsg))
              throw new Exception( (String) errMsg.value);
          // check refills data, and slot 0 of its result is the header read back in the manual
          // branch below.
          if(!salesReturnContractHome.check(newKey.value, data, errMsg))
              throw new Exception( (String) errMsg.value);
          RecordSet taskDs = ( (RecordSet[]) data.value)[0];
          Object srcKey = newKey.value;
          BigDecimal srcUnitId = (BigDecimal) ( (Object[]) srcKey)[0];
          String srcNum = (String) ( (Object[]) srcKey)[1];

          // The peer key identifies the PRC document paired with this contract; its unit and
          // number feed the remarks and the delivery-note lookup.
          Object prcKey = salesReturnContractHome.getPeerKey(newKey.value);
          BigDecimal prcUnitId = (BigDecimal) ( (Object[]) prcKey)[0];
          String prcNum = (String) ( (Object[]) prcKey)[1];

          Object gdnKey = new Object();
          BigDecimal gdnUnitId = null;
          String gdnNum = "";

            Object grnKey = new Object();
            BigDecimal grnUnitId = null;
            String grnNum = "";
            BigDecimal ttlQty = null;
            BigDecimal ttlVal = null;
            String relDocType = null;
            BigDecimal relDocUnitId = null;
            String relDocNum = null;
            String relSrcDocType = "";
            BigDecimal relSrcDocUnitId = null;
            String relSrcDocNum = "";
            String remarks = "";
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        // Appends both generated numbers to the remarks of the RTC that the new SRC points to, for
        // example "|SRC:CP_0001|PRC:P0001".
        remarks = "|SRC:" + srcNum + "|PRC:" + prcNum;
          st.prepare("UPDATE RTC SET REMARKS = REMARKS $+$ :REMARKS "
                      + " WHERE RTC_NUM = (SELECT RTC_NUM FROM SRC WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM) ");
          st.setBigDecimal("UNIT_ID", srcUnitId);
          st.setString("SRC_NUM", srcNum);
            st.setString("REMARKS", remarks);
            st.executeUpdate();
             st.close();
          // Without automatic execution the backfill points at the contract itself; with it, a
          // delivery note is found or created for the PRC and the backfill points at that note.
          if (!autoExec) {
              Record record = taskDs.getRecord(0);
              rcvUnitId = record.getField("VENDER_ID").getNumber();
              rcvWarehId = record.getField("VDR_WAREH_ID").getNumber();
              ttlQty = record.getField("TTL_QTY").getNumber();
              ttlVal = record.getField("TTL_VAL").getNumber();
              relDocType = "SRC";
              relDocUnitId = srcUnitId;
              relDocNum = srcNum;
              relSrcDocType = null;
              relSrcDocUnitId = null;
              relSrcDocNum = null;
              remarks = record.getField("REMARKS").getString();
          } else {
          // An existing delivery note for the PRC is reused; a new one is created only when the
          // lookup yields no complete unit/number pair.
          gdnKey = DataHelper.getGdnDocBySrcDoc("PRC", prcKey);

              if (gdnKey != null && ((Object[]) gdnKey)[0] != null && ((Object[]) gdnKey)[1] != null) {
              } else {
                  // Reasserted before creating the delivery note so it is owned by the delivering
                  // unit.
                  WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                      delivUnitId);
                      if (!excuteGdnTask("PRC", prcUnitId, prcNum, delivWarehId, option, backfill, errMsg))
                          throw new Exception( (String) errMsg.value);
                      // The created delivery note's number is read from the REL_DOC_NUM entry that
                      // excuteGdnTask leaves in backfill; this whole map is replaced at the end of
                      // the method.
                      HashMap<String, Object> map = (HashMap)backfill.value;
                      gdnNum = (String) map.get("REL_DOC_NUM");
                      gdnKey = new Object[] {prcUnitId, gdnNum};
              }
              GoodsDeliveryNoteHome goodsDeliveryNoteHome =
                      (GoodsDeliveryNoteHome) WaiterFactory.
              getWaiter(GoodsDeliveryNoteHome.class);

              gdnUnitId = (BigDecimal) ((Object[]) gdnKey)[0];
          gdnNum = (String) ((Object[]) gdnKey)[1];
              data.value = new TransientRecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet()};
              if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg))
                  throw new Exception((String) errMsg.value);
              RecordSet gdnDs = ((RecordSet[]) data.value)[0];
              Record record = gdnDs.getRecord(0);
              rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
              rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
              ttlQty = record.getField("TTL_QTY").getNumber();
              ttlVal = record.getField("TTL_VAL").getNumber();
              relDocType = "GDN";
              relDocUnitId = gdnUnitId;
              relDocNum = gdnNum;
              relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
              relSrcDocUnitId = prcUnitId;
              relSrcDocNum = prcNum;
              remarks = record.getField("REMARKS").getString();
          }

            // The result handed back to the caller through backfill; its REL_* keys name the
            // contract or the delivery note, depending on the branch above.
            HashMap<String, Object> regOptions = new HashMap<String, Object>();
            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", delivWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("TTL_QTY", ttlQty);
            regOptions.put("TTL_VAL", ttlVal);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            regOptions.put("REMARKS", "SW发起的退货生成：【" + relDocType + "_" + relDocNum + "】 ");
          backfill.value = regOptions;
          } catch (Exception e) {
              ExceptionFormat.format(e, errMsg);
              // Any failure marks the surrounding transaction for rollback, so the contract, its
              // confirm/check and the RTC remarks update are all undone together; the caller sees
              // only false plus the formatted message in errMsg.
              TxUnit.setRollback();
              return false;
          } finally {
              if (!hasPasskey) {
                  sysUserPa.revokePasskey();
          }
              // OWNER_ID is switched to the delivering unit while the contract and delivery note
              // are built; it is always put back to the value captured on entry, on success and on
              // failure.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                  unitId);
          }
          return true;
    }

}
