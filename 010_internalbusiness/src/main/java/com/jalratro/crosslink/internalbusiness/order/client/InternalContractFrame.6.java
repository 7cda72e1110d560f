package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Set;
import javax.swing.JPanel;

public class InternalContractFrame extends MasterDetailFrame {
  private JdbTextField textField;

  private JdbComboBox isSpotCombo;

  private JdbComboBox implByInsCombo;

  private JdbComboBox multiImplCombo;

  private JdbComboBox drDiffJgdCombo;

  private JdbTextField delivWarehNumField;

  private JdbTable bxiTable;

  private JPanel bxiPanel;

  private JdbComboBox bxiEnabledCombo;

  private JdbComboBox rqdCtrlCombo;

  private JdbTextField rcvWarehNumField;

  private JdbComboBox ibcTypeCombo;

  private TdDataSet bxiDataSet;

  private StorageDataSet storageDataSet;

  private StorageDataSet ibcTypeDataSet;

  private StorageDataSet auxStorageDataSet;

  // Semicolon-separated list of master columns that must be filled in
  private String highlightLabelCodes;

  private boolean allowFallbackPrice = false;

  private BigDecimal defaultTaxRate;

  private String priceMethod = "";

  private BigDecimal[] cachedPartyIds = new BigDecimal[4];

  private boolean bindOwnerWhenSat = false;

  private boolean bindOwnerWhenNoSat = false;

  private boolean freeProductBxiEnabled = true;

  private IbcTypeControl ibcTypeControl = new IbcTypeControl();

  private Record productRecord = null;

  private Record bxiRecord = null;

  private JdbComboBox receiveCombo;

  private BigDecimal lastDelivWarehId = null;

  private BigDecimal lastRcvWarehId = null;

  private BigDecimal lastProdClsId = null;

  private PriceValue currentPrice = null;

  private PriceValue marketPrice = null;

  protected void validateMaster(ReadWriteRow row, ReadRow param)
      throws Exception {
    // The checks run in a fixed order, and only the first empty field is reported, focused on its
    // own combo box.
    if (row.getString("IBC_TYPE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("IBC_TYPE"),
          ibcTypeCombo);
    }
    if (row.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
          bxiEnabledCombo);
    }
    if (row.getString("RQD_CTRL").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RQD_CTRL"), rqdCtrlCombo);
    }
    if (row.getString("DR_DIFF_JGD").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD"),
          drDiffJgdCombo);
    }
    if (row.getString("MULTI_IMPL").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("MULTI_IMPL"),
          multiImplCombo);
    }
    if (row.getString("IMPL_BY_INS").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("IMPL_BY_INS"),
          implByInsCombo);
    }
    if (row.getString("IS_SPOT").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("IS_SPOT"), isSpotCombo);
    }
    if (row.getString("SPL_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SPL_ENABLED"),
          receiveCombo);
    }
    // Whether the delivery or receiving warehouse is required depends on IBC_TYPE. These rules
    // must therefore be loaded before the two warehouse checks below.
    ibcTypeControl.loadByIbcType(row.getString("IBC_TYPE"), ibcTypeDataSet);
    if (ibcTypeControl.delivWarehReqd
        && row.getString("DELIV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
          delivWarehNumField);
    }
    if (ibcTypeControl.rcvWarehReqd
        && row.getString("RCV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"),
          rcvWarehNumField);
    }
    // The same warehouse on both sides is rejected only when a delivery warehouse is given. Two
    // empty values pass.
    if (row.getString("DELIV_WAREH_NUM").length() != 0
        && row.getString("DELIV_WAREH_NUM").equals(
            row.getString("RCV_WAREH_NUM"))) {
      throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
          DataModel.getDefault().getCaption("RCV_WAREH"),
          DataModel.getDefault().getCaption("DELIV_WAREH")));
    }

    // Codes are separated by ";", and empty entries or unknown column names are skipped. A string
    // column holding only spaces counts as empty.
    if (highlightLabelCodes != null && highlightLabelCodes.length() > 0) {
      for (String code : highlightLabelCodes.split(";")) {
        // data type 16 is a string column
        if (code.length() != 0 && masterDataSet.hasColumn(code) != null
            && (masterDataSet.isNull(code) || masterDataSet.getColumn(code).getDataType() == 16 && masterDataSet.getString(code).trim().equals(""))) {
          Component cpt = null;
          // This finds the bound master component for the column so the tab containing it can be
          // brought forward. If none is found, the exception carries a null component.
          for (DataSetAware dsa : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
            if (dsa instanceof ColumnAware && ((ColumnAware) dsa).getColumnName() != null && ((ColumnAware) dsa).getColumnName().equals(code) && (Object) dsa instanceof Component) {
              cpt = (Component) (Object) dsa;
              break;
            }
          }
          if (cpt != null) {
            for (Component cc : detailPane.getComponents()) {
              if (cc instanceof Container && ((Container)cc).isAncestorOf(cpt)) {
                detailPane.setSelectedComponent(cc);
                break;
              }
            }
          }
          throw new ColumnRequiredException(row.getColumn(code),
                                            cpt);
        }
      }
    }
  }

  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
                                ReadRow param) throws Exception {
    if (dataSet == detailDataSet) {
      if (row.getString("PROD_CODE").length() == 0) {
        // This switches to the detail tab first so the table cell named in the exception is
        // visible.
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
            detailTable);
      }
      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
            detailTable);
      }
      if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
            detailTable);
      }
      if (row.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("FNL_PRICE"),
            detailTable);
      }
      if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TAX_RATE"),
            detailTable);
      }
      if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
      }
      // Every newly inserted row is renumbered to MAX_LINE_NUM + 1, even if LINE_NUM was already
      // filled, so with a maximum of 7 the new row gets 8. Edited rows keep their number unless it
      // is null.
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
                          dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // ROW_NUM is assigned only when null, so an existing value survives even on new rows.
      if (row.isNull("ROW_NUM")) {
        row.setBigDecimal("ROW_NUM",
                          dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }
      // Price consistency is checked only after every required price column is known to be
      // non-null.
      DocChecker.validatePrice(row, null);

    } else if (dataSet == bxiDataSet) {
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
            bxiTable);
      }
      if (row.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        // COLOR_ID is what gets tested, but the error points at COLOR_CODE, the column the user
        // edits.
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
            bxiTable);
      }
      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"), bxiTable);
      }
      if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("DISC_RATE"), bxiTable);
      }
      if (row.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("FNL_PRICE"), bxiTable);
      }
      if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("TAX_RATE"), bxiTable);
      }
      if (row.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("BOX"), bxiTable);
      }
      // Without free bxi a size assortment is required
      if (!freeProductBxiEnabled  && row.isNull("SAT_ID")) {
          throw new ColumnRequiredException(row.getColumn("SAT_NUM"), bxiTable);
      }
      // Without an assortment, the eigen string is built from the per-spec quantities. With one,
      // the stored string is used with its owner stripped. Either way, an empty result means no
      // quantities were entered.
      String egnStr = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(row,
          "SPEC_GRP_ID", "QTY") : SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
      if (egnStr.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("EGN_STR"), bxiTable);
      }
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
                          dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // UNIT_QTY takes the summed quantity so that checkFreeBxi below sees the line total.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

      // EGN_STR is written back only when a receiving warehouse is set. Binding the owner also
      // requires no BLK_SPEC_ID, and the bind flags decide which assortment case gets bound.
      if (!masterDataSet.isNull("RCV_WAREH_ID")) {
        if (row.isNull("BLK_SPEC_ID")) {
          if (row.isNull("SAT_ID")) {
            SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
            if (bindOwnerWhenNoSat) {
                egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                        masterDataSet.getBigDecimal("RCV_WAREH_ID"));
            }
          }
          else {
            if (bindOwnerWhenSat) {
                egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                        masterDataSet.getBigDecimal("RCV_WAREH_ID"));
            }
          }
        }
        row.setString("EGN_STR", egnStr);

      }
      DocChecker.validatePrice(row, null);
    }
  }

  private void applyPrice(DataSet del) throws Exception {
    BigDecimal purchSpecDepId = masterDataSet.getBigDecimal("UNIT_ID");
    // A missing warehouse falls back to Global.GLOBAL_ID, and a missing fiscal unit falls back to
    // the contract's UNIT_ID. With both fiscal units empty, the seller and buyer are therefore
    // equal.
    BigDecimal sellerWarehId = masterDataSet.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID
        : masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    BigDecimal sellerId = masterDataSet.isNull("DELIV_FSCL_UNIT_ID") ? purchSpecDepId
        : masterDataSet.getBigDecimal("DELIV_FSCL_UNIT_ID");
    BigDecimal buyerWarehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID
        : masterDataSet.getBigDecimal("RCV_WAREH_ID");
    BigDecimal buyerId = masterDataSet.isNull("RCV_FSCL_UNIT_ID") ? purchSpecDepId
        : masterDataSet.getBigDecimal("RCV_FSCL_UNIT_ID");
    boolean isSpot = BoolStr.getBoolean(masterDataSet.getString("IS_SPOT"));
    BigDecimal prodClsId = del.getBigDecimal("PROD_CLS_ID");
    VariantHolder message = new VariantHolder();

    // Prices are cached across calls. The server is asked again only when the seller warehouse,
    // buyer warehouse or product class differs from the last successful call, or no price is held
    // yet. Otherwise the cached currentPrice and marketPrice are written to the row unchanged.
    if (!sellerWarehId.equals(lastDelivWarehId) || !buyerWarehId.equals(lastRcvWarehId) || !prodClsId.equals(lastProdClsId) || currentPrice == null) {
      VariantHolder priceValueHolder = new VariantHolder();
      priceValueHolder.value = new PriceValue();
      marketPrice = null;
      // Different fiscal units on each side mean a sale between parties, priced by SalesPrice. The
      // same unit on both sides means an internal move, priced by priceMethod, and its tax rate is
      // forced to zero further down.
      if (!sellerId.equals(buyerId)) {
        // cachedPartyIds holds the seller and buyer that were queried in slots 0 and 1, and the
        // resolved vendor and vendee in slots 2 and 3. The agreement is looked up again only when
        // that pair changes.
        if (cachedPartyIds[0] == null || cachedPartyIds[0].compareTo(sellerId) != 0 || cachedPartyIds[1] == null || cachedPartyIds[1].compareTo(buyerId) != 0) {
          cachedPartyIds[0] = sellerId;
          cachedPartyIds[1] = buyerId;
          VariantHolder rsh = new VariantHolder();
          rsh.value = new TransientRecordSet();
          PsAgreement sag = (PsAgreement)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PsAgreement.class);
          if (sag.listByPair(sellerId, buyerId, rsh, message)) {
            if (((RecordSet)rsh.value).recordCount() > 0) {
              Record rec = ((RecordSet)rsh.value).getRecord(0);
              cachedPartyIds[2] = rec.getField("VENDER_ID").getNumber();
              cachedPartyIds[3] = rec.getField("VENDEE_ID").getNumber();
            } else {
              // With no agreement for the pair, the seller and buyer act as vendor and vendee
              // themselves.
              cachedPartyIds[2] = sellerId;
              cachedPartyIds[3] = buyerId;
            }
          }
        }

        SalesPrice salesPrice = (SalesPrice) new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(SalesPrice.class);
        // A spot contract asks for price type "SP", and any other contract asks for "FT".
        if (salesPrice.get(cachedPartyIds[2], cachedPartyIds[3],
            isSpot ? "SP" : "FT", null, prodClsId, priceValueHolder, message)) {
          currentPrice = (PriceValue) priceValueHolder.value;
        } else if (allowFallbackPrice) {
          ((PriceValue) priceValueHolder.value).prodClsId = prodClsId;
          ((PriceValue) priceValueHolder.value).unitPrice = BigDecimal.ZERO;
          ((PriceValue) priceValueHolder.value).discountRate = BigDecimal.ONE;
          ((PriceValue) priceValueHolder.value).finalPrice = BigDecimal.ZERO;
          ((PriceValue) priceValueHolder.value).taxRate = defaultTaxRate;
          currentPrice = (PriceValue) priceValueHolder.value;
        } else {
          throw new Exception((String) message.value);
        }
      } else {
        // priceMethod is compared after trimming. Any value other than PP, SP, UC or TP, including
        // the empty default, uses the retail "PB" price.
        if (priceMethod.trim().equals("PP")) {
          PurchasePrice purchPrice=(PurchasePrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchasePrice.class);
          if (purchPrice.get(purchSpecDepId, Global.GLOBAL_ID, isSpot ? "SP" : "FT", null,
                             prodClsId, priceValueHolder, message)) {
            currentPrice = (PriceValue) priceValueHolder.value;
          } else if (allowFallbackPrice) {
            ((PriceValue) priceValueHolder.value).prodClsId = prodClsId;
            ((PriceValue) priceValueHolder.value).unitPrice = BigDecimal.ZERO;
            ((PriceValue) priceValueHolder.value).discountRate = BigDecimal.ONE;
            ((PriceValue) priceValueHolder.value).finalPrice = BigDecimal.ZERO;
            ((PriceValue) priceValueHolder.value).taxRate = defaultTaxRate;
            currentPrice = (PriceValue) priceValueHolder.value;
          } else {
            throw new Exception((String) message.value);
          }
         } else if (priceMethod.trim().equals("SP")) {
            SalesPrice salesPrice = (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(SalesPrice.class);
            if (salesPrice.get(purchSpecDepId, Global.GLOBAL_ID, isSpot ? "SP" : "FT", null,
                        prodClsId, priceValueHolder, message)) {
                currentPrice = (PriceValue) priceValueHolder.value;
            } else if (allowFallbackPrice) {
                ((PriceValue) priceValueHolder.value).prodClsId = prodClsId;
                ((PriceValue) priceValueHolder.value).unitPrice = BigDecimal.ZERO;
                ((PriceValue) priceValueHolder.value).discountRate = BigDecimal.ONE;
                ((PriceValue) priceValueHolder.value).finalPrice = BigDecimal.ZERO;
                ((PriceValue) priceValueHolder.value).taxRate = defaultTaxRate;
                currentPrice = (PriceValue) priceValueHolder.value;
            } else {
              throw new Exception((String) message.value);
            }

         } else if (priceMethod.trim().equals("UC")){
          StockCost stockCost = (StockCost) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
          VariantHolder vh = new VariantHolder();
          // Unit cost gives one value used as both unit and final price, with discount rate 1.
          if (stockCost.getByUnit(purchSpecDepId, Global.GLOBAL_ID,
             prodClsId, vh, message)) {
              currentPrice = new PriceValue();
              currentPrice.unitPrice = (BigDecimal)vh.value;
              currentPrice.discountRate=BigDecimal.ONE;
              currentPrice.finalPrice = (BigDecimal)vh.value;
          } else if (allowFallbackPrice) {
            ((PriceValue) priceValueHolder.value).prodClsId = prodClsId;
            ((PriceValue) priceValueHolder.value).unitPrice = BigDecimal.ZERO;
            ((PriceValue) priceValueHolder.value).discountRate = BigDecimal.ONE;
            ((PriceValue) priceValueHolder.value).finalPrice = BigDecimal.ZERO;
            ((PriceValue) priceValueHolder.value).taxRate = defaultTaxRate;
            currentPrice = (PriceValue) priceValueHolder.value;
          } else {
            throw new Exception((String) message.value);
          }
        }
        else if (priceMethod.trim().equals("TP")) {
            // The list price comes from productRecord, then bxiRecord, and only when both are null
            // from a lookup by PROD_CLS_CODE. The lookup takes record 0 of the first returned set.
            Record prodRec = productRecord != null ? productRecord : bxiRecord;
            try {
                if (prodRec == null) {
                    VariantHolder rss = new VariantHolder();
                    TransientRecordSet[] sets = new TransientRecordSet[2];
                    sets[0] = new TransientRecordSet();
                    rss.value = sets;
                    if (!ProductClassHelper.get(del.getString("PROD_CLS_CODE"), true, this, rss, message))
                        throw new Exception((String)message.value);
                    prodRec = ((RecordSet[])rss.value)[0].getRecord(0);
                }
                currentPrice = new PriceValue();
                currentPrice.unitPrice = prodRec.getField("LST_PRICE").getNumber();
                currentPrice.discountRate = BigDecimal.ONE;
                currentPrice.finalPrice = prodRec.getField("LST_PRICE").getNumber();
            }
            finally {
                prodRec = null;
            }
        }
         else {
          RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(RetailPrice.class);
          if (retailPrice.get(purchSpecDepId, buyerWarehId, "PB", prodClsId,
                              priceValueHolder, message)) {
            currentPrice = (PriceValue) priceValueHolder.value;
            marketPrice = currentPrice;
          } else if (allowFallbackPrice) {
            ((PriceValue) priceValueHolder.value).prodClsId = prodClsId;
            ((PriceValue) priceValueHolder.value).unitPrice = BigDecimal.ZERO;
            ((PriceValue) priceValueHolder.value).discountRate = BigDecimal.ONE;
            ((PriceValue) priceValueHolder.value).finalPrice = BigDecimal.ZERO;
            ((PriceValue) priceValueHolder.value).taxRate = defaultTaxRate;
            currentPrice = (PriceValue) priceValueHolder.value;
          } else {
            throw new Exception((String) message.value);
          }
        }

        // This applies to every price method in this branch, including fallback prices that
        // carried defaultTaxRate.
        currentPrice.taxRate = BigDecimal.ZERO;
      }
      // The retail "PB" lookup has already filled marketPrice only in the retail branch above. If
      // this second lookup fails, marketPrice stays null and MK_UNIT_PRICE is left untouched.
      if (marketPrice == null) {
        RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(RetailPrice.class);
        if (retailPrice.get(purchSpecDepId, buyerWarehId, "PB", prodClsId,
                            priceValueHolder, message)) {
          marketPrice = (PriceValue) priceValueHolder.value;
        }
      }

    }

    // These keys are stored only after a price was obtained, because every failure path above
    // throws before reaching here.
    lastDelivWarehId = sellerWarehId;
    lastRcvWarehId = buyerWarehId;
    lastProdClsId = prodClsId;
    del.setBigDecimal("UNIT_PRICE", currentPrice.unitPrice);
    del.setBigDecimal("DISC_RATE", currentPrice.discountRate);
    del.setBigDecimal("FNL_PRICE", currentPrice.finalPrice);
    del.setBigDecimal("TAX_RATE", currentPrice.taxRate);
    if (marketPrice != null) {
      del.setBigDecimal("MK_UNIT_PRICE", marketPrice.finalPrice);
    }
  }

}
