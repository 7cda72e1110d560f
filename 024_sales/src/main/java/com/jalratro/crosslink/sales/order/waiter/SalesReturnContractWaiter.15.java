package com.jalratro.crosslink.sales.order.waiter;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtqQuotaHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtvQuotaHome;
import com.jalratro.crosslink.sales.supplyquota.homeintf.SupplyQuotaHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class SalesReturnContractWaiter implements SalesReturnContractHome {

  private static final ResourceBundle resourceBundle =
      ResourceBundle.getBundle(SalesReturnContractWaiter.class.getPackage()
          .getName()
          + ".Res");

  @Override
  public boolean receive(Object key, Object initData, VariantHolder<String> Message) {

    try {
      BigDecimal ownerId =
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String srcNum = (String) ((Object[]) key)[1];
      final RecordSet dtl = ((RecordSet[]) initData)[0];
      final RecordSet bxi = ((RecordSet[]) initData)[1];

      final NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // This is a no-op update that checks the receipt exists and is not suspended. It should also
      // hold the row lock for the rest of the transaction. Zero affected rows means the document
      // is missing or suspended, so receiving is refused.
      st
          .prepare("UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("SRC_NUM", srcNum);
      st.setString("SUSPENDED", "F");
      if (st.executeUpdate() == 0) {
        throw new IllogicException(java.text.MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"), DataModel
            .getDefault().getCaption("SRC"), srcNum));
      }

      st
          .prepare("SELECT A.RTC_NUM, B.VENDER_ID, B.VENDEE_ID, B.VDE_INVD, B.VDR_WAREH_ID, B.MULTI_IMPL, B.TRAN_UNIT_ID, B.PSC_NUM, "
              + "B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.RTC_TYPE, B.BXI_ENABLED, B.PRC_GEN, B.SPL_ENABLED, B.IS_CMS, B.SRC_DOC_TYPE, "
              + "B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, B.ACC_VAL, B.TTL_VAL, $IIF$(B.TTL_RCV_VAL IS NULL, 0, B.TTL_RCV_VAL) AS OLD_RCV_VAL, "
              + "B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.END_RTC_NUM FROM "
              + "(SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM AND A.SUSPENDED = :SUSPENDED");

      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("SRC_NUM", srcNum);
      st.setString("SUSPENDED", "F");
      ResultSet rs = st.executeQuery();

      if (rs.next()) {
        String rtcNum = rs.getString("RTC_NUM");
        String rtcType = rs.getString("RTC_TYPE");
        boolean prcGen = BoolStr.getBoolean(rs.getString("PRC_GEN"));
        BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
        final BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
        boolean isBxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));

        boolean accEnabled = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
        BigDecimal accVal = rs.getBigDecimal("ACC_VAL");
        final String rtnAccSite = rs.getString("RTN_ACC_SITE");
        final boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));

        BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
        final BigDecimal oldRcvValue = rs.getBigDecimal("OLD_RCV_VAL");
        final BigDecimal ttlValue = rs.getBigDecimal("TTL_VAL");

        if (vdrWarehId == null) {
          vdrWarehId = venderId;
        }
        String pscNum = rs.getString("PSC_NUM");

        boolean isMultiImplemented =
            BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
        String execRtcNum = rs.getString("EXEC_RTC_NUM");
        boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
        final BigDecimal vdrFscalUnitId =
            rs.getBigDecimal("VDR_FSCL_UNIT_ID");
        final BigDecimal vdeFscalUnitId =
            rs.getBigDecimal("VDE_FSCL_UNIT_ID");
        final BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
        final String srcDocType = rs.getString("SRC_DOC_TYPE");
        final String srcDocNum = rs.getString("SRC_DOC_NUM");
        final BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
        boolean sisNum = BoolStr.getBoolean(rs.getString("SPL_ENABLED"));
        final String acountType =
            BoolStr.getBoolean(rs.getString("IS_CMS")) ? "CM" : "SP";
        boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
        boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
        String itmdNum = rs.getString("ITMD_RTC_NUM");
        String endNume = rs.getString("END_RTC_NUM");

        rs.close();
        st
            .prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, TASKS_IN_RCV = TASKS_IN_RCV - 1 "
                + "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");

        st.setString("RTC_NUM", rtcNum);
        // A contract with a single implementation and no execution contract moves from RG to RD.
        // Any other contract must already be in CK and stays there. Both paths reduce TASKS_IN_RCV
        // by one. Zero rows means the progress had already changed or the contract was cancelled.
        if (!isMultiImplemented && execRtcNum == null) {
          st.setString("NEW_PROGRESS", "RD");
          st.setString("PROGRESS", "RG");
        } else {
          st.setString("NEW_PROGRESS", "CK");
          st.setString("PROGRESS", "CK");
        }
        st.setString("CANCELLED", "F");
        if (st.executeUpdate() == 0) {
          throw new IllogicException(java.text.MessageFormat.format(DataModel
              .getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"), DataModel
              .getDefault().getCaption("SRC"), srcNum));
        }

        SysParameterHome sph =
            (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
        String productEdition = sph.getValue("PRODUCT_GLOBAL_EDITION");
        // Edition pricing applies only when PRODUCT_GLOBAL_EDITION is non-empty and the pattern
        // table enables it for SRC. The empty check comes first, so the table is not consulted
        // when no edition is configured.
        boolean docEditionEnabled =
            productEdition.length() <= 0 ? false : BoolStr
                .getBoolean(new PatternedCodeTable(sph
                    .getValue("DOC_GLOBAL_EDITION_ENABLED")).get(new String[] {
                    "SRC" }, null));

        ResolveHelper rsh = new ResolveHelper();
        Map<String, String> rm = new HashMap<String, String>();

        rsh.db = TxUnit.getConnection();

        rsh.table = "RTC_DTL";

        Map<String, Object> pk = new HashMap<String, Object>();
        pk.put("RTC_NUM", rtcNum);
        rsh.foreignKeyValues = pk;

        final Map<String, Object> initValues = new HashMap<String, Object>();

        // This listener gives unit prices to receipt lines that have no RTC_DTL row yet. Lines
        // inserted this way start with zero ordered QTY, VAL, TAX and MKV.
        class DetailAdapter extends ResolveAdapter {

          NamedStatement pst;
          ResultSet prs;
          RecordSet dtl1;
          BigDecimal prodClsId1;
          BigDecimal colorId1;
          BigDecimal specId1;
          SalesPriceHome sph;
          RetailPriceHome rph;
          VariantHolder<PriceValue> pvh;
          PriceValue sprice;
          PriceValue rprice;
          VariantHolder<String> Message;

          public DetailAdapter() throws Exception {
            pst = new NamedStatement(TxUnit.getConnection());
            pst
                .prepare("SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
            dtl1 = null;
            prodClsId1 = null;
            colorId1 = null;
            specId1 = null;
            sph =
                (SalesPriceHome) WaiterFactory
                    .getWaiter(SalesPriceHome.class);
            rph =
                (RetailPriceHome) WaiterFactory
                    .getWaiter(RetailPriceHome.class);
            pvh = new VariantHolder<PriceValue>();
            sprice = new PriceValue();
            rprice = new PriceValue();
            Message = new VariantHolder<String>();
          }

          @Override
          public boolean beforeInsert(Record newRec) throws DataException {
            try {
              pst.setBigDecimal("PROD_ID",
                  newRec.getField("PROD_ID").getNumber());
              prs = pst.executeQuery();
              if (prs.next()) {
                prodClsId1 = prs.getBigDecimal("PROD_CLS_ID");
                colorId1 = prs.getBigDecimal("COLOR_ID");
                specId1 = prs.getBigDecimal("SPEC_ID");
              } else {
                prodClsId1 = null;
                colorId1 = null;
                specId1 = null;
              }
              prs.close();

              // The zero values are reset before every insert because initValues is shared with
              // ResolveHelper. Price keys from the previous row are overwritten further down.
              initValues.put("VAL", BigDecimal.ZERO);
              initValues.put("QTY", BigDecimal.ZERO);
              initValues.put("TAX", BigDecimal.ZERO);
              initValues.put("MKV", BigDecimal.ZERO);

              // 启用版次时，优先沿用本单中同款同色同规格的全局版次价格
              if (docEditionEnabled) {
                // The same-edition lines of this contract are loaded only once per adapter and
                // reused for every inserted row.
                if (dtl1 == null) {
                  NamedStatement stex1 = new NamedStatement(TxUnit.getConnection());

                  stex1
                      .prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                          + "WHERE A.RTC_NUM = :RTC_NUM AND B.EDITION = :EDITION");
                  stex1.setString("RTC_NUM", rtcNum);
                  stex1.setString("EDITION", productEdition);

                  ResultSet frs = stex1.executeQuery();
                  dtl1 = new RecordSet();
                  RecordSetHelper.loadFromResultSet(frs, dtl1);
                  stex1.close();
                }
                // A line of the current edition with the same class, colour and spec supplies its
                // prices as they stand. This keeps one price per style, colour and spec across
                // editions, and skips the price lookups.
                int rec =
                    dtl1.locate(0, new String[] { "PROD_CLS_ID", "COLOR_ID",
                        "SPEC_ID" }, new Object[] { prodClsId1, colorId1,
                        specId1 }, 0);
                if (rec >= 0) {
                  Record device = dtl1.getRecord(rec);
                  initValues.put("UNIT_PRICE",
                      device.getField("UNIT_PRICE").getNumber());
                  initValues.put("DISC_RATE",
                      device.getField("DISC_RATE").getNumber());
                  initValues.put("FNL_PRICE",
                      device.getField("FNL_PRICE").getNumber());
                  initValues.put("TAX_RATE",
                      device.getField("TAX_RATE").getNumber());
                  initValues.put("MK_UNIT_PRICE",
                      device.getField("MK_UNIT_PRICE").getNumber());
                  return false;
                }
              }

              // Without an edition match, a new line is allowed only when SPL_ENABLED is set and
              // the product exists. Otherwise the receipt is rejected.
              if (!sisNum || prodClsId1 == null) {
                throw new IllogicException(java.text.MessageFormat.format(
                    resourceBundle.getString("MSG_DOC_IS_NOT_SPL_ENABLED"),
                    DataModel.getDefault().getCaption("SRC"), srcNum));
              } else {
                // Prices are fetched again only when the product class changes from the previous
                // row. Rows of the same class reuse sprice and rprice. Both lookups must succeed
                // before either cached value is replaced.
                if (!prodClsId1.equals(sprice.prodClsId)) {
                  if (!sph.get(venderId, vendeeId, acountType, rtcType,
                      prodClsId1, pvh, Message)) {
                    throw new Exception(Message.value);
                  }
                  sprice = pvh.value;

                  // The retail price is looked up at the vender under Global.GLOBAL_ID with type
                  // PB. Its final price becomes MK_UNIT_PRICE.
                  if (!rph.get(venderId, Global.GLOBAL_ID, "PB", prodClsId1,
                      pvh, Message)) {
                    throw new Exception(Message.value);
                  }
                  rprice = pvh.value;
                }
              }

              initValues.put("UNIT_PRICE", sprice.unitPrice);
              initValues.put("DISC_RATE", sprice.discountRate);
              initValues.put("FNL_PRICE", sprice.finalPrice);
              initValues.put("TAX_RATE", sprice.taxRate);
              initValues.put("MK_UNIT_PRICE", rprice.finalPrice);
              return false;
            } catch (Exception e) {
              throw new DataException(e.getMessage());
            }
          }

        }

        rsh.listener = new DetailAdapter();
        rsh.initValues = initValues;
        rsh.map = rm;

        // The received quantities in dtl are written into the RCV_* columns. The listed ordered
        // fields only seed new rows through initValues.
        rm.put("RCV_QTY", "QTY");
        rm.put("RCV_VAL", "VAL");
        rm.put("RCV_TAX", "TAX");
        rm.put("RCV_MKV", "MKV");

        rsh.fillIn(dtl, new String[] { "QTY", "VAL", "TAX", "MKV" }, null);
        // The map is cleared so that the box step below starts from its own mapping.
        rm.clear();
        ResolveHelper.Aggregate[] aggr =
            new ResolveHelper.Aggregate[] {
                new ResolveHelper.Aggregate(
                    0, "RCV_QTY", "TTL_RCV_QTY"),
                new ResolveHelper.Aggregate(
                    0, "RCV_VAL", "TTL_RCV_VAL"),
                new ResolveHelper.Aggregate(
                    0, "RCV_TAX", "TTL_RCV_TAX"),
                new ResolveHelper.Aggregate(
                    0, "RCV_MKV", "TTL_RCV_MKV") };
        // Each RCV_* column is summed into the matching TTL_RCV_* total on RTC after the details
        // are written. The later value delta relies on TTL_RCV_VAL being current here.
        rsh.aggregate(aggr, "RTC");

        if (isBxiEnabled) {

          class BxiAdapter extends ResolveAdapter {

            public BxiAdapter() throws Exception {

            }

            @Override
            public boolean beforeInsert(Record newRec) throws DataException {
              try {
                // New box rows get zero ordered BOX. Only the received boxes come from bxi.
                initValues.put("BOX", BigDecimal.ZERO);
                return false;
              } catch (Exception e) {
                throw new DataException(e.getMessage());
              }
            }
          }

          rsh.listener = new BxiAdapter();
          rsh.table = "RTC_BXI";

          rm.put("RCV_BOX", "QTY");

          rsh.fillIn(bxi, new String[] { "QTY" }, null);
          rm.clear();
          aggr =
              new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                  0, "RCV_BOX", "TTL_RCV_BOX") };
          rsh.aggregate(aggr, "RTC");
        }

        // 超量接收检查
        if (!sisNum) {
          // A line is over-received when RCV_QTY - QTY > QTY * EXBL_RATE. For example, QTY 100,
          // rate 0.05 and RCV_QTY 106 gives 6 > 5, which is rejected. Lines with zero QTY are
          // skipped by the query.
          st
              .prepare("SELECT C.PROD_ID, C.PROD_CODE FROM ((RTC A "
                  + "INNER JOIN RTC_DTL B "
                  + "ON (A.RTC_NUM = B.RTC_NUM))"
                  + "INNER JOIN PRODUCT C " + "ON (B.PROD_ID = C.PROD_ID))"
                  + "WHERE A.RTC_NUM = :RTC_NUM AND B.QTY <> 0 "
                  + "AND (B.RCV_QTY - B.QTY > B.QTY * A.EXBL_RATE) ");
          st.setString("RTC_NUM", rtcNum);
          rs = st.executeQuery();

          ArrayList<String> selected = new ArrayList<String>();
          while (rs.next()) {
            String product =
                rs.getString("PROD_CODE");
            // Only products present in this receipt are reported. Excess left by earlier receipts
            // on other products does not block this one.
            int rec =
                dtl.locate(0, "PROD_ID",
                    rs.getBigDecimal("PROD_ID"), 0);
            if (rec >= 0) {
              selected.add(product);
            }
          }
          rs.close();

          if (selected != null && selected.size() > 0) {
            StringBuffer msg =
                new StringBuffer(
                    resourceBundle.getString("MSG_RCV_QTY_EXCEEDS_LIMIT"));
            String[] rows = selected.toArray(new String[0]);
            Arrays.sort(rows);
            // Product codes are sorted and listed ten per line, separated by commas, with a line
            // break before each group of ten.
            for (int i = 0; i < rows.length; i++) {
              if (i % 10 == 0) {
                msg.append(System.getProperty("line.separator"));
              }
              if (i % 10 != 0) {
                msg.append(", ");
              }
              msg.append(rows[i]);
            }
            throw new IllogicException(java.text.MessageFormat.format(msg
                .toString(), DataModel.getDefault().getCaption("SRC"), srcNum));
          }
        }

        // When enabled, sdmrEnable ends up true only if some quantity is still outstanding. It
        // then decides below between keeping the receipt open (registering pending stock, booking
        // partially, re-registering the task) and finishing it.
        boolean sdmrEnable =
            BoolStr.getBoolean(sph
                .getValue("SALES_RETURN_CONTRACT_SDMR_ENABLED"));
        if (sdmrEnable) {
          // In edition mode without VDE_INVD, outstanding lines of other editions count first.
          // When none exist, the grouped query below is used.
          if (docEditionEnabled && !vdeInvd) {
            st
                .prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                    + "WHERE A.RTC_NUM = :RTC_NUM AND A.QTY > $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AND B.EDITION <> :EDITION");
            st.setString("RTC_NUM", rtcNum);
            st.setString("EDITION", productEdition);

            ResultSet tRs = st.executeQuery();
            sdmrEnable = tRs.next() && tRs.getInt("CNT") > 0;
            tRs.close();
            if (!sdmrEnable) {
              // This counts current-edition lines whose QTY is still more than the over-receipt on
              // other editions of the same class, colour and spec. For example, QTY 10 with 4
              // excess received on an older edition still counts, because 10 > 4.
              st
                  .prepare("SELECT COUNT(*) AS CNT FROM "
                      + "(SELECT A.PROD_ID FROM "
                      + "((RTC_DTL A "
                      + "INNER JOIN PRODUCT B "
                      + "ON (A.PROD_ID = B.PROD_ID)) "
                      + "INNER JOIN RTC_DTL A2 "
                      + "ON (A.RTC_NUM = A2.RTC_NUM)) "
                      + "INNER JOIN PRODUCT B2 "
                      + "ON (A2.PROD_ID = B2.PROD_ID) "
                      + "WHERE A.RTC_NUM = :RTC_NUM "
                      + "AND B.EDITION = :EDITION "
                      + "AND B.PROD_CLS_ID = B2.PROD_CLS_ID "
                      + "AND B.COLOR_ID = B2.COLOR_ID "
                      + "AND B.SPEC_ID = B2.SPEC_ID "
                      + "GROUP BY A.PROD_ID, A.QTY "
                      + "HAVING A.QTY > SUM($IIF$(B2.EDITION <> B.EDITION AND A2.RCV_QTY > A2.QTY, A2.RCV_QTY - A2.QTY, 0))) A");
              st.setString("RTC_NUM", rtcNum);
              st.setString("EDITION", productEdition);

              ResultSet gRs = st.executeQuery();
              sdmrEnable = gRs.next() && gRs.getInt("CNT") > 0;
              gRs.close();
            }
          } else {
            // With VDE_INVD the expected amount is DELIV_QTY, otherwise QTY. Only lines that have
            // delivered something are counted.
            st
                .prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL "
                    + "WHERE RTC_NUM = :RTC_NUM AND DELIV_QTY > 0 AND "
                    + (vdeInvd ? "$IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)"
                        : "QTY")
                    + " > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
            st.setString("RTC_NUM", rtcNum);

            ResultSet tRs = st.executeQuery();
            sdmrEnable = tRs.next() && tRs.getInt("CNT") > 0;
            tRs.close();
          }
        }

        SalesContractHome sch =
            (SalesContractHome) WaiterFactory
                .getWaiter(SalesContractHome.class);
        // The linked sales contract receives the same initData in the same transaction. Its
        // failure rolls back everything.
        if (pscNum != null) {
          if (!sch.returnReceive(pscNum, initData, Message)) {
            throw new Exception(
                (String) Message.value);
          }
        }

        // 协议退货额度控制
        if (!isSrItmd && !isPrItmd) {
          if (rtnaInvd) {
            new RecordSet();
            SalesAgreementHome sah =
                (SalesAgreementHome) WaiterFactory
                    .getWaiter(SalesAgreementHome.class);
            VariantHolder vh = new VariantHolder();
            vh.value =
                new RecordSet[] { new RecordSet(), null, null, null };
            if (!sah.getByVender(vendeeId, vh, Message)) {
              throw new Exception((String) Message.value);
            }
            String rtnCtrl =
                ((RecordSet[]) vh.value)[0].getRecord(0).getField("RTN_CTRL")
                    .getString();
            if (rtnCtrl.equals("Q")) {
              SalesRtqQuotaHome srqh =
                  (SalesRtqQuotaHome) WaiterFactory
                      .getWaiter(SalesRtqQuotaHome.class);

              RecordSet rqtaDtl =
                  RecordSetHelper.aggregateRecordSet(dtl,
                      new String[] { "PROD_CLS_ID" }, new String[] { "QTY" });
              // Under multiple implementation the consumed quantity is frozen as a negative
              // amount, which releases only this part. Otherwise the whole freeze for this receipt
              // is released. The quota is consumed afterwards in both cases.
              if (isMultiImplemented) {
                RecordSet rqtaDtlm = (RecordSet) rqtaDtl.clone();
                for (int j = 0; j < rqtaDtlm.recordCount(); j++) {
                  rqtaDtlm.getRecord(j).getField("QTY").setNumber(
                      rqtaDtlm.getRecord(j).getField("QTY").getNumber()
                          .negate());
                }
                if (!srqh.freeze(vendeeId, "SRC", unitId, srcNum, rqtaDtlm,
                    Message)) {
                  throw new Exception((String) Message.value);
                }
              } else {
                if (!srqh.defreeze(vendeeId, "SRC", unitId, srcNum, Message)) {
                  throw new Exception((String) Message.value);
                }
              }
              if (!srqh.consume(vendeeId, rqtaDtl, Message)) {
                throw new Exception((String) Message.value);
              }
            } else if (rtnCtrl.equals("V")) {
              SalesRtvQuotaHome srvh =
                  (SalesRtvQuotaHome) WaiterFactory
                      .getWaiter(SalesRtvQuotaHome.class);

              st.prepare("SELECT TTL_RCV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
              st.setString("RTC_NUM", rtcNum);
              rs = st.executeQuery();
              rs = st.executeQuery();
              rs.next();
              BigDecimal ttlRcvValue = rs.getBigDecimal("TTL_RCV_VAL");
              rs.close();
              if (ttlRcvValue == null) {
                ttlRcvValue = BigDecimal.ZERO;
              }
              // This is the value received in this call. For example, an old total of 1000 and a
              // new total of 1600 gives 600.
              BigDecimal rqtaDtlm = ttlRcvValue.subtract(oldRcvValue);

              if (isMultiImplemented) {
                if (!srvh.freeze(vendeeId, "SRC", unitId, srcNum,
                    rqtaDtlm.negate(), Message)) {
                  throw new Exception((String) Message.value);
                }
              } else {
                if (!srvh.defreeze(vendeeId, "SRC", unitId, srcNum, Message)) {
                  throw new Exception((String) Message.value);
                }
              }
              if (!srvh.consume(vendeeId, rqtaDtlm, Message)) {
                throw new Exception((String) Message.value);
              }
            }
          }
        }

        // 按用户组累计供货额度
        if (!isSrItmd && !isPrItmd) {

          // Received quantities per product class are added to every user group the receiving unit
          // belongs to. A unit in no group adds nothing.
          st.prepare("SELECT UG_ID FROM SYS_UG_DTL WHERE MBR_ID = :MBR_ID");
          st.setBigDecimal("MBR_ID", unitId);
          RecordSet ugs = new RecordSet();
          RecordSetHelper.loadFromResultSet(st.executeQuery(), ugs);
          st
              .prepare("SELECT C.PROD_CLS_ID, SUM($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY "
                  + "FROM ((RTC_DTL A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM)) "
                  + "LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
                  + "WHERE B.UNIT_ID = :UNIT_ID AND B.SRC_NUM = :SRC_NUM "
                  + "GROUP BY C.PROD_CLS_ID ");
          st.setBigDecimal("UNIT_ID", unitId);
          st.setString("SRC_NUM", srcNum);
          RecordSet usrDtl = new RecordSet();
          RecordSetHelper.loadFromResultSet(st.executeQuery(), usrDtl);
          SupplyQuotaHome sqh =
              (SupplyQuotaHome) WaiterFactory
                  .getWaiter(SupplyQuotaHome.class);
          for (int g = 0; g < ugs.recordCount(); g++) {
            if (!sqh.accumulate(unitId, ugs.getRecord(g).getField("UG_ID")
                .getNumber(), usrDtl, Message)) {
              throw new Exception((String) Message.value);
            }
          }
        }

        // 登记或注销待处理库存
        if (!isSrItmd && !isPrItmd) {

          // IT is used when VDE_INVD is set, otherwise EP. The same type is used when registering
          // and when deregistering.
          String stockType = null;
          if (vdeInvd) {
            stockType = "IT";
          } else {
            stockType = "EP";
          }
          if (isBxiEnabled) {
            AssortedStockHome assh =
                (AssortedStockHome) WaiterFactory
                    .getWaiter(AssortedStockHome.class);
            // A finished receipt removes its pending stock. An open one registers what is still
            // pending, from bxi or dtl.
            if (!isMultiImplemented && !sdmrEnable) {
              if (!assh.deregisterPending(vdrWarehId, stockType, "SRC", unitId,
                  srcNum, Message)) {
                throw new Exception((String) Message.value);
              }
            } else {
              if (!assh.registerPending(vdrWarehId, stockType, "SRC", unitId,
                  srcNum, bxi, true, Message)) {
                throw new Exception((String) Message.value);
              }
            }
          } else {
            StockHome sh =
                (StockHome) WaiterFactory.getWaiter(StockHome.class);
            if (!isMultiImplemented && !sdmrEnable) {
              if (!sh.deregisterPending(vdrWarehId, stockType, "SRC", unitId,
                  srcNum, Message)) {
                throw new Exception((String) Message.value);
              }
            } else {
              if (!sh.registerPending(vdrWarehId, stockType, "SRC", unitId,
                  srcNum, dtl, true, Message)) {
                throw new Exception((String) Message.value);
              }
            }
          }
        }

        // 登记接收数量与单据数量的差异
        RecordSet supplyDtlt = new RecordSet();
        // Differences between received and ordered amounts are registered only when the receipt is
        // final. Zero differences are filtered out.
        if (!isSrItmd && !isPrItmd && !isMultiImplemented && !sdmrEnable) {
          if (isBxiEnabled) {
            st
                .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX AS QTY FROM RTC_BXI "
                    + "WHERE RTC_NUM = :RTC_NUM AND ($IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX) <> 0");
            st.setString("RTC_NUM", rtcNum);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), supplyDtlt);
            SupplyBxiHome sbh =
                (SupplyBxiHome) WaiterFactory
                    .getWaiter(SupplyBxiHome.class);
            if (!sbh.register(unitId, "SRC", srcNum, supplyDtlt, Message)) {
              throw new Exception((String) Message.value);
            }
          } else {
            st
                .prepare("SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY FROM RTC_DTL A WHERE A.RTC_NUM = :RTC_NUM "
                    + "AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
            st.setString("RTC_NUM", rtcNum);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), supplyDtlt);
            SupplyHome sh =
                (SupplyHome) WaiterFactory.getWaiter(SupplyHome.class);
            if (!sh.register(unitId, "SRC", srcNum, supplyDtlt, Message)) {
              throw new Exception((String) Message.value);
            }
          }
        }

        // 往来账记账
        if (((isSrItmd || isPrItmd) && sph.getValue(
            "INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I"))
            || (!isSrItmd
                && !isPrItmd
                && itmdNum != null && sph.getValue(
                "INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))
            || (!isSrItmd && !isPrItmd && itmdNum == null)) {
          String potmcm =
              sph.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");

          // In transit control mode T, the transit unit is the counter party when one is set.
          final BigDecimal fsclUnitId =
              ((tranUnitId != null) && (potmcm.equals("T"))) ? tranUnitId
                  : vdeFscalUnitId;

          // Booking needs two different fiscal units and ACC_ENABLED.
          if (vdrFscalUnitId != null && fsclUnitId != null
              && vdrFscalUnitId.compareTo(fsclUnitId) != 0 && accEnabled) {
            final CurrentAccountBookerHome cabh =
                (CurrentAccountBookerHome) WaiterFactory
                    .getWaiter(CurrentAccountBookerHome.class);
            final String eventType = "RV";
            final String accountSubType = null;
            final Date bookDate =
                ((SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class)).date();

            if (!isMultiImplemented && !sdmrEnable) {
              if (!cabh.revoke(vdrFscalUnitId, Global.GLOBAL_ID, bookDate,
                  "SRC", unitId, srcNum, eventType, accountSubType, "",
                  Message)) {
                throw new Exception((String) Message.value);
              }
            } else {
              BigDecimal accountId =
                  getCurrentAccountId(vdrFscalUnitId, fsclUnitId);
              if (accountId != null) {
                // 按本次接收金额的变化计算折让金额
                BigDecimal accVal2 = BigDecimal.ZERO;

                st
                    .prepare("SELECT $IIF$(TTL_RCV_VAL IS NULL, 0, TTL_RCV_VAL) AS RCV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
                st.setString("RTC_NUM", rtcNum);

                rs = st.executeQuery();
                rs = st.executeQuery();
                rs.next();
                BigDecimal rcvValue = rs.getBigDecimal("RCV_VAL");
                rs.close();
                final BigDecimal oldStmtVal = oldRcvValue;
                final BigDecimal stmtVal = rcvValue;

                if (accVal == null) {
                  accVal = BigDecimal.ZERO;
                }

                // For CK the allowance is prorated over the total value. For example, old 0, new
                // 500, ACC_VAL 100 and TTL_VAL 1000 give (0-500)*100/1000 = -50.00. A zero TTL_VAL
                // leaves 0 and nothing is booked. For DD the allowance is the received value
                // change itself, rounded to cents.
                if (rtnAccSite.equals("CK")) {
                  if (ttlValue.compareTo(BigDecimal.ZERO) != 0) {
                    accVal2 = oldStmtVal.subtract(stmtVal).multiply(accVal)//
                        .divide(ttlValue, 2, BigDecimal.ROUND_HALF_UP);
                  }
                } else if (rtnAccSite.equals("DD")) {
                  accVal2 =
                      new BigDecimal(oldStmtVal.doubleValue()
                          - stmtVal.doubleValue()).setScale(2,
                          BigDecimal.ROUND_HALF_UP);
                }
                if (accVal2.compareTo(BigDecimal.ZERO) != 0) {
                  if (!cabh.accredit(vdrFscalUnitId,
                      accountId,
                      bookDate,
                      "SRC",
                      unitId,
                      srcNum,
                      eventType,
                      accountSubType,
                      BigDecimal.ZERO,
                      accVal2,
                      "",
                      Message)) {
                    throw new Exception((String) Message.value);
                  }
                }
              }
            }
          }
        }

        if (prcGen) {
          SysUserPaHome userpa =
              (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
          boolean bh = userpa.hasPasskey();
          // The purchase side runs with the vendee as owner and with a passkey. Both are restored
          // in finally even if the call fails, and a passkey held beforehand is kept.
          try {
            userpa.grantPasskey();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                vendeeId);
            PurchaseReturnContractHome prch =
                (PurchaseReturnContractHome) WaiterFactory
                    .getWaiter(PurchaseReturnContractHome.class);
            if (!prch.venderReceived(rtcNum, initData, Message)) {
              throw new Exception((String) Message.value);
            }
          } finally {
            if (!bh)
              userpa.revokePasskey();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                unitId);
          }
        } else {
          // Without a generated purchase contract, what was received counts as delivered, both on
          // lines and on totals.
          st
              .prepare("UPDATE RTC_DTL SET DELIV_QTY = RCV_QTY,"
                  + "DELIV_VAL = RCV_VAL, " + "DELIV_TAX = RCV_TAX,"
                  + "DELIV_MKV = RCV_MKV " + "WHERE RTC_NUM = :RTC_NUM");
          st.setString("RTC_NUM", rtcNum);
          st.executeUpdate();

          st.prepare("UPDATE RTC_BXI SET DELIV_BOX = RCV_BOX "
              + "WHERE RTC_NUM = :RTC_NUM");
          st.setString("RTC_NUM", rtcNum);
          st.executeUpdate();

          st
              .prepare("UPDATE RTC SET TTL_DELIV_QTY = TTL_RCV_QTY,"
                  + "TTL_DELIV_VAL = TTL_RCV_VAL,"
                  + "TTL_DELIV_TAX = TTL_RCV_TAX,"
                  + "TTL_DELIV_MKV = TTL_RCV_MKV,"
                  + "TTL_DELIV_BOX = TTL_RCV_BOX "
                  + "WHERE RTC_NUM = :RTC_NUM");
          st.setString("RTC_NUM", rtcNum);
          st.executeUpdate();
        }

        if (srcDocType != null
            && srcDocUnitId != null
            && srcDocUnitId.compareTo(venderId) == 0
            && srcDocType.equals("RGO")) {
          Object[] docKey = new Object[] { srcDocUnitId, srcDocNum };
          RegulationOrderHome rsh1 =
              (RegulationOrderHome) WaiterFactory
                  .getWaiter(RegulationOrderHome.class);
          if (!rsh1.transferUnitReceived(docKey, initData, Message)) {
            throw new Exception((String) Message.value);
          }
        }

        // 判断是否需要自动关闭
        boolean close = false;
        if (BoolStr.getBoolean(sph
            .getValue("RTC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED"))) {
          if (isMultiImplemented) {
            st
                .prepare("SELECT TASKS_IN_DELIV, TASKS_IN_RCV FROM RTC "
                    + "WHERE RTC_NUM = :RTC_NUM");
            st.setString("RTC_NUM", rtcNum);
            rs = st.executeQuery();
            rs.next();
            BigDecimal tasksInDeliv = rs.getBigDecimal("TASKS_IN_DELIV");
            BigDecimal tasksInRcv;
            tasksInRcv = rs.getBigDecimal("TASKS_IN_RCV");
            rs.close();
            // Auto close is considered only after no delivery or receiving tasks remain. The
            // counts then check for outstanding quantity, using the same edition logic as above.
            if (tasksInDeliv.intValue() == 0 && tasksInRcv.intValue() == 0) {
              int count = 0;
              if (docEditionEnabled) {
                st
                    .prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTC_NUM = :RTC_NUM AND A.QTY > $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AND B.EDITION <> :EDITION");
                st.setString("RTC_NUM", rtcNum);
                st.setString("EDITION", productEdition);

                ResultSet tRs = st.executeQuery();
                if (tRs.next()) {
                  count = tRs.getInt("CNT");
                }
                tRs.close();
                if (count == 0) {
                  st
                      .prepare("SELECT COUNT(*) AS CNT FROM "
                          + "(SELECT A.PROD_ID FROM "
                          + "((RTC_DTL A "
                          + "INNER JOIN PRODUCT B "
                          + "ON (A.PROD_ID = B.PROD_ID)) "
                          + "INNER JOIN RTC_DTL A2 "
                          + "ON (A.UNIT_ID = A2.UNIT_ID AND A.RTC_NUM = A2.RTC_NUM)) "
                          + "INNER JOIN PRODUCT B2 "
                          + "ON (A2.PROD_ID = B2.PROD_ID) "
                          + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTC_NUM = :RTC_NUM "
                          + "AND B.EDITION = :EDITION "
                          + "AND B.PROD_CLS_ID = B2.PROD_CLS_ID "
                          + "AND B.COLOR_ID = B2.COLOR_ID "
                          + "AND B.SPEC_ID = B2.SPEC_ID "
                          + "GROUP BY A.PROD_ID, A.QTY "
                          + "HAVING A.QTY > SUM($IIF$(B2.EDITION <> B.EDITION AND A2.RCV_QTY > A2.QTY, A2.RCV_QTY - A2.QTY, 0))) A");
                  st.setString("RTC_NUM", rtcNum);
                  st.setString("EDITION", productEdition);

                  ResultSet gRs = st.executeQuery();
                  if (gRs.next()) {
                    count = gRs.getInt("CNT");
                  }
                  gRs.close();
                }
              } else {
                st
                    .prepare("SELECT COUNT(1) AS CNT FROM RTC_DTL "
                        + "WHERE RTC_NUM = :RTC_NUM AND QTY > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
                st.setString("RTC_NUM", rtcNum);

                ResultSet tRs = st.executeQuery();
                if (tRs.next()) {
                  count = tRs.getInt("CNT");
                }
                tRs.close();
              }
              if (count == 0) {
                VariantHolder<Object> vh = new VariantHolder<Object>();
                vh.value = new TransientRecordSet[] { new TransientRecordSet(),
                    null, null, null };
                if (!((SalesReturnContractHome) WaiterFactory
                    .getWaiter(SalesReturnContractHome.class)).close(key, vh,
                    Message)) {
                  throw new Exception(
                      (String) Message.value);
                }
                close = true;
              }
            }
          }
        }

        // 判断是否需要生成配送差异任务
        if (!isSrItmd && !isPrItmd) {

          // A difference event is raised only for finished, single-implementation receipts with a
          // generated purchase contract where delivered and received quantities differ. A missing
          // warehouse is taken from the effective stock bill of the peer for D and of this receipt
          // for R.
          if (!sdmrEnable) {
            st
                .prepare("SELECT B.DR_DIFF_JGD, B.VDE_WAREH_ID, B.VDR_WAREH_ID FROM "
                    + "((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))INNER JOIN "
                    + "RTC_DTL C ON (B.RTC_NUM = C.RTC_NUM))WHERE "
                    + "A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM AND "
                    + "B.PRC_GEN = :PRC_GEN AND B.MULTI_IMPL = :MULTI_IMPL AND $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("SRC_NUM", srcNum);
            st.setString("PRC_GEN", "T");
            st.setString("MULTI_IMPL", "F");
            rs = st.executeQuery();
            if (rs.next()) {
              TdfEventHome eventHome =
                  (TdfEventHome) WaiterFactory
                      .getWaiter(TdfEventHome.class);
              Object[] eventKey =
                  new Object[] { (BigDecimal) ((Object[]) getPeerKey(key))[0],
                      getPeerType(), (String) ((Object[]) getPeerKey(key))[1],
                      unitId, "SRC", srcNum };

              Map parameters = new HashMap();

              BigDecimal deliv_warehId = rs.getBigDecimal("VDE_WAREH_ID");
              BigDecimal vdr_warehId = rs.getBigDecimal("VDR_WAREH_ID");

              String drDiffJgd = rs.getString("DR_DIFF_JGD");

              rs.close();

              parameters.put("DR_DIFF_JGD", drDiffJgd);

              if (deliv_warehId == null) {

                st
                    .prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
                st.setBigDecimal("SRC_DOC_UNIT_ID",
                    (BigDecimal) eventKey[0]);
                st.setString("SRC_DOC_TYPE", (String) eventKey[1]);
                st.setString("SRC_DOC_NUM", (String) eventKey[2]);
                st.setString("DR_TYPE", "D");
                st.setString("EFFECTIVE", "T");
                ResultSet rsWarehId = st.executeQuery();
                if (rsWarehId.next()) {
                  deliv_warehId = rsWarehId.getBigDecimal("WAREH_ID");
                }
                rsWarehId.close();

              }
              if (vdr_warehId == null) {
                st
                    .prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
                st.setBigDecimal("SRC_DOC_UNIT_ID",
                    (BigDecimal) eventKey[3]);
                st.setString("SRC_DOC_TYPE", (String) eventKey[4]);
                st.setString("SRC_DOC_NUM", (String) eventKey[5]);
                st.setString("DR_TYPE", "R");
                st.setString("EFFECTIVE", "T");
                ResultSet rsWarehId = st.executeQuery();
                if (rsWarehId.next()) {
                  vdr_warehId = rsWarehId.getBigDecimal("WAREH_ID");
                }

                rsWarehId.close();
              }

              parameters.put("DELIV_WAREH_ID", deliv_warehId);

              parameters.put("RCV_WAREH_ID", vdr_warehId);

              if (!eventHome.register(eventKey, parameters, Message)) {
                throw new Exception((String) Message.value);
              }
            }

          }
        }

        if (!isSrItmd && !isPrItmd) {
          if (itmdNum != null) {
            st.prepare("SELECT UNIT_ID, SRC_NUM FROM SRC WHERE RTC_NUM = :RTC_NUM");
            st.setString("RTC_NUM", itmdNum);
            rs = st.executeQuery();
            rs.next();
            final BigDecimal peerUnitId = rs.getBigDecimal("UNIT_ID");
            final String peerSrcNum = rs.getString("SRC_NUM");
            rs.close();
            final SalesReturnContractHome srch =
                (SalesReturnContractHome) WaiterFactory
                    .getWaiter(SalesReturnContractHome.class);
            Object[] key1 = new Object[] { peerUnitId, peerSrcNum };
            // The intermediate receipt is received under its own unit as owner. The original owner
            // is restored afterwards.
            try {
              // 改变“操作者”记录账户所属机构
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                  peerUnitId);
              if (!srch.receive(key1, initData, Message)) {
                throw new Exception((String) Message.value);
              }
            } finally {
              // 恢复“操作者”账户所属机构
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                  ownerId);
            }
          }
        }

        if (!isSrItmd && !isPrItmd) {
          if (isMultiImplemented) {
            // An open multi-implementation receipt keeps its receiving task while deliveries still
            // exceed receipts. With VDE_INVD and nothing outstanding, the task is removed. Without
            // VDE_INVD the task is always re-registered.
            if (endNume == null) {
              if (!close) {
                boolean strue = false;
                if (vdeInvd) {
                  st
                      .prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
                  st.setString("RTC_NUM", rtcNum);
                  ResultSet tRs = st.executeQuery();
                  if (!tRs.next() || tRs.getInt("CNT") <= 0) {
                    strue = true;
                  }
                  tRs.close();
                }
                if (strue) {
                  deregisterReceivingTask(key);
                } else {
                  registerReceivingTask(key, false);
                }
              }
            }
          } else if (sdmrEnable) {
            // A single-implementation receipt with outstanding quantity goes back to DD or CK so
            // that it can be received again.
            st
                .prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS WHERE RTC_NUM = :RTC_NUM");
            st.setString("RTC_NUM", rtcNum);
            st.setString("NEW_PROGRESS", vdeInvd ? "DD" : "CK");
            st.executeUpdate();
            registerReceivingTask(key, false);
          }
        }

        // 生成执行单
        if (endNume != null) {
          st
              .prepare("SELECT A.UNIT_ID, A.PRC_NUM, B.DOC_DATE, B.MULTI_IMPL, "
                  + "B.IS_CMS, B.VDE_WAREH_ID, B.VENDER_ID, B.VDR_WAREH_ID, B.TTL_QTY, "
                  + "B.TTL_VAL, B.REMARKS FROM (PRC A  "
                  + "INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                  + "WHERE B.RTC_NUM = :RTC_NUM ");
          st.setString("RTC_NUM", endNume);
          rs = st.executeQuery();
          if (rs.next()) {
            BigDecimal execUnitId =
                rs.getBigDecimal("UNIT_ID");
            String execNum =
                rs.getString("PRC_NUM");
            BigDecimal wid =
                rs.getBigDecimal("VDE_WAREH_ID");
            Map<String, Object> dtlMap = new HashMap<String, Object>();
            dtlMap.put("AUTO_EXEC", "F");
            dtlMap.put("WAREH_ID", wid);
            dtlMap.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
            dtlMap.put("DELIV_MODE",//
                BoolStr.getBoolean(rs.getString("IS_CMS")) ? "CDPR"
                    : "PURT");
            dtlMap.put("RCV_UNIT_ID", rs.getBigDecimal("VENDER_ID"));
            dtlMap.put("RCV_WAREH_ID", rs.getBigDecimal("VDR_WAREH_ID"));
            dtlMap.put("MULTI_IMPL", rs.getString("MULTI_IMPL"));
            dtlMap.put("TTL_QTY", rs.getBigDecimal("TTL_QTY"));
            dtlMap.put("TTL_VAL", rs.getBigDecimal("TTL_VAL"));
            dtlMap.put("REMARKS", rs.getString("REMARKS"));
            rs.close();
            GoodsDeliveryTaskHome gdth =
                (GoodsDeliveryTaskHome) WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class);
            if (!gdth.register(unitId, "PRC", execUnitId,//
                execNum, dtlMap, Message)) {
              throw new Exception(
                  (String) Message.value);
            }
            // First a manual delivery task is registered for the execution contract. It is then
            // generated automatically from this receipt's details, using the latest fiscal date of
            // its effective stock bill.
            VariantHolder vh = new VariantHolder();
            dtlMap.clear();
            dtlMap.put("WAREH_ID", wid);
            st
                .prepare("SELECT FSCL_DATE FROM STB WHERE SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM AND EFFECTIVE = :EFFECTIVE ORDER BY FSCL_DATE DESC");
            st.setString("SRC_DOC_TYPE", "SRC");
            st.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
            st.setString("SRC_DOC_NUM", srcNum);
            st.setString("EFFECTIVE", "T");
            rs = st.executeQuery();
            if (rs.next()) {
              dtlMap.put("FSCL_DATE", rs.getDate("FSCL_DATE"));
            }
            rs.close();
            dtlMap.put("AUTO_EXEC", "T");
            dtlMap.put("DTL", dtl);
            if (isBxiEnabled) {
              dtlMap.put("BXI", bxi);
            }
            if (!gdth.generate("PRC", execUnitId,//
                execNum, dtlMap, vh, Message))
              throw new Exception(
                  (String) Message.value);
          }
        }

        st.close();

        ((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class))
            .broadcast("SALES_RETURN_CONTRACT_RECEIVED", unitId, vendeeId,
                new Object[] { srcNum }, "UNIT_ID=" + unitId + ";SRC_NUM="
                    + srcNum);

        return true;
      } else {
        throw new IllogicException(java.text.MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"), DataModel
            .getDefault().getCaption("SRC"), srcNum));
      }
    } catch (Exception e) {
      // Every failure is reported through Message and marks the whole transaction for rollback,
      // including calls to other waiters.
      ExceptionFormat.format(e, Message);
      TxUnit.setRollback();
      return false;
    }
  }
}
