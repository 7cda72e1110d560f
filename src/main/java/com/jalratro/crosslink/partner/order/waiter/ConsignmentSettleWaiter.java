/*
 * Settles consignment goods between a vendor unit and a vendee unit by turning signed per-product
 * quantities into matching delivery and receipt notes. listSettlable picks one of four stock or
 * document queries by settleType and loads per-product quantities into the caller's record set.
 * freeSettle prices those lines by product class, splits them by sign, then adds, confirms and
 * posts up to four notes, each under the owning unit's OWNER_ID. regularSettle chains the two,
 * keeping only nonzero quantities. Every method reports failure as false with a formatted message
 * instead of throwing; freeSettle also marks the transaction for rollback.
 */
package com.jalratro.crosslink.partner.order.waiter;

import com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionedWarehouseHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.partner.order.homeintf.ConsignmentSettleHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

/**
 * Keeps no fields. Each call fetches its collaborators from WaiterFactory and works inside the
 * current TxUnit connection and session context.
 */
public class ConsignmentSettleWaiter implements ConsignmentSettleHome {
  /**
   * lineSet must be a RecordSet whose records carry at least PROD_CLS_ID and QTY. A positive QTY
   * becomes a sale line and a negative QTY a return line; zero is dropped. setupParams must be a
   * HashMap, and a cast failure ends in the catch and returns false.
   */
  public boolean freeSettle(BigDecimal defaultVdrUnitId,
                            BigDecimal defaultVdeUnitId, Object setupParams,
                            /*RecordSet*/Object lineSet,
                            VariantHolder<String> message) {
    try {
      // Its result is not used. Any exception it raises lands in the catch below, so the method
      // returns false before any lookup runs.
      AttributeJudger.checkEnabled("FINANCE.CONSIGMENT");

      HashMap params = (HashMap)setupParams;
      BigDecimal vdrFscalUnitId = (BigDecimal)params.get("VDR_FSCL_UNIT_ID");
      BigDecimal vdeFscalUnitId = (BigDecimal)params.get("VDE_FSCL_UNIT_ID");
      BigDecimal tranUnitId = (BigDecimal)params.get("TRAN_UNIT_ID");
      String vdrBridgeMode = (String)params.get("VDR_BRDG_MODE");
      String vdeBridgeMode = (String)params.get("VDE_BRDG_MODE");
      Date fscalDate = (Date)params.get("FSCL_DATE");

      // The bridge mode defaults to "D" when absent. It is written as BRDG_MODE on the notes of
      // the matching side.
      if(vdrBridgeMode == null) vdrBridgeMode = "D";
      if(vdeBridgeMode == null) vdeBridgeMode = "D";

      // A fiscal unit id, when given, replaces the caller's default unit. The raw fiscal ids,
      // which may be null, are still written separately as FSCL_UNIT_ID on the note headers.
      BigDecimal vdrUnitId = (vdrFscalUnitId == null) ? defaultVdrUnitId :
        vdrFscalUnitId;
      BigDecimal vdeUnitId = (vdeFscalUnitId == null) ? defaultVdeUnitId :
        vdeFscalUnitId;

      SysDomainHome sysDomainHome = WaiterFactory.getWaiter(SysDomainHome.class);
      // Each boolean decides whether that side gets a warehouse and its notes. A false result does
      // not abort the method. Both calls write into the shared message holder, which later
      // failures overwrite.
      boolean vdrIsDomain = sysDomainHome.get(vdrUnitId, null, message);
      boolean vdeIsDomain = sysDomainHome.get(vdeUnitId, null, message);

      // The holders start with empty RecordSets for the commission warehouse lookups to fill.
      VariantHolder/*RecordSet*/ vendeeWarehHolder = new VariantHolder();
      vendeeWarehHolder.value = new RecordSet();
      VariantHolder/*RecordSet*/ venderWarehHolder = new VariantHolder();
      venderWarehHolder.value = new RecordSet();

      BigDecimal vdrWarehId = null;
      // Only when the vendor is a domain is its commission warehouse looked up. Only the first
      // returned record's WAREH_ID is used.
      if(vdrIsDomain) {
        if(!WaiterFactory.getWaiter(
            CommissionWarehouseHome.class).getByVendee(new Object[] {vdeUnitId, vdrUnitId}, vendeeWarehHolder, message)) {
          throw new Exception(message.value);
        }
        vdrWarehId = ((RecordSet)vendeeWarehHolder.value).
            getRecord(0).getField("WAREH_ID").getNumber();
      }

      // vdeWarehId stays null when the vendee is not a domain, and every note owned by the vendee
      // is then skipped below.
      BigDecimal vdeWarehId = null;
      if(vdeIsDomain) {
        if(!WaiterFactory.getWaiter(
            CommissionedWarehouseHome.class).getByVender(new Object[] {vdrUnitId, vdeUnitId}, venderWarehHolder, message)) {
          throw new Exception(message.value);
        }
        vdeWarehId = ((RecordSet)venderWarehHolder.value).
            getRecord(0).getField("WAREH_ID").getNumber();
      }

      NamedStatement statement = new NamedStatement(
          TxUnit.getConnection());

      // When the vendor is a domain, PSA_CTLR comes from the VENDEE row the vendor owns. Otherwise
      // it comes from the VENDER row the vendee owns. psaCtlr stays null if no row matches.
      String psaCtlr = null;
      if(vdrIsDomain) /* Vendee */ {
      statement.prepare(
          "SELECT PSA_CTLR" +
          " FROM VENDEE WHERE VENDEE_ID = :VENDEE_ID" +
          " AND OWNER_ID = :OWNER_ID");
      statement.setBigDecimal("VENDEE_ID", vdeUnitId);
      statement.setBigDecimal("OWNER_ID", vdrUnitId);
    }
    else /* Vendor */ {
      statement.prepare(
          "SELECT PSA_CTLR" +
          " FROM VENDER WHERE VENDER_ID = :VENDER_ID" +
          " AND OWNER_ID = :OWNER_ID");
      statement.setBigDecimal("VENDER_ID", vdrUnitId);
      statement.setBigDecimal("OWNER_ID", vdeUnitId);
    }
    ResultSet resultSet = statement.executeQuery();
      if(resultSet.next()) psaCtlr = resultSet.getString("PSA_CTLR");
      resultSet.close();

      String pscType = null;

      // pscType is the largest PSC_TYPE flagged IS_CMS = "T" for this vendor, vendee and
      // controller. It stays null when nothing matches and is then passed to the price lookups as
      // is.
      statement.prepare("SELECT MAX(A.PSC_TYPE) AS PSC_TYPE" +
                        " FROM PSA_DR A INNER JOIN PSC_TYPE B" +
                        " ON (A.PSC_TYPE = B.PSC_TYPE)" +
                        " WHERE A.VENDER_ID = :VENDER_ID" +
                        " AND A.VENDEE_ID = :VENDEE_ID" +
                        " AND A.PSA_CTLR = :PSA_CTLR" +
                        " AND B.IS_CMS = :IS_CMS");
      statement.setBigDecimal("VENDER_ID", vdrUnitId);
      statement.setBigDecimal("VENDEE_ID", vdeUnitId);
      statement.setString("PSA_CTLR", psaCtlr);
      statement.setString("IS_CMS", "T");
      resultSet = statement.executeQuery();
      if(resultSet.next()) pscType = resultSet.getString("PSC_TYPE");

        resultSet.close();
      // The statement is used only for these two lookups and is closed before any note is written.
      statement.close();

      GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
      VariantHolder/*RecordSet[]*/ recordSetsHolder = new VariantHolder();
      // Only the header [0] and detail [1] sets are requested, and only their formats are kept, as
      // templates for the notes built below.
      recordSetsHolder.value = new RecordSet[] {new RecordSet(), new RecordSet(), null, null, null};
      if(!goodsDeliveryNoteHome.getStructure(recordSetsHolder, message)) {
        throw new Exception(message.value);
      }

      RecordFormat dnFmt = ((RecordSet[])recordSetsHolder.value)[0].getFormat();
      RecordFormat dnDtlFmt = ((RecordSet[])recordSetsHolder.value)[1].getFormat();

      GoodsReceiptNoteHome goodsReceiptNoteHome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
      // The holder is reused for the receipt structure, and only its header format is taken.
      // Receipt notes reuse the delivery detail sets, so their details stay in dnDtlFmt.
      recordSetsHolder.value = new RecordSet[] {new RecordSet(), null, null, null, null};
      if(!goodsReceiptNoteHome.getStructure(recordSetsHolder, message)) {
        throw new Exception(message.value);
      }

      RecordFormat rcnFmt = ((RecordSet[])recordSetsHolder.value)[0].getFormat();

      // sellDtlRcdSet collects lines with positive quantities. purtDtlRcdSet collects lines whose
      // negative quantities are negated to positive.
      RecordSet sellDtlRcdSet = new RecordSet(dnDtlFmt);
      RecordSet purtDtlRcdSet = new RecordSet(dnDtlFmt);

      SalesPriceHome salesPriceHome = WaiterFactory.getWaiter(SalesPriceHome.class);
      PurchasePriceHome purchasePriceHome = WaiterFactory.getWaiter(PurchasePriceHome.class);

      // One PriceValue is reused for every line, so a line whose class matches the previous line's
      // keeps the price already fetched.
      VariantHolder/*PriceValue*/ priceValueHolder = new VariantHolder();
      priceValueHolder.value = new PriceValue();

      // The price cache below compares each line only with the previous line's class. Lines of one
      // class must be adjacent in this listing to share a single lookup; otherwise the class is
      // looked up again.
      Index index = new Index(new String[] {"PROD_CLS_ID"});
      index.build((RecordSet)lineSet);
      Record[] records = index.list();

      // Starting from Global.UNKNOWN_ID makes the first line fetch a price.
      BigDecimal lastProdClsId = Global.UNKNOWN_ID;
      for(int i = 0; i < records.length; i++) {
        // The line is copied into a new record in the delivery detail layout, and the caller's
        // records are only read.
        Record lineRcd = new Record(dnDtlFmt);
        lineRcd.copyFrom(records[i], null);

        if(lastProdClsId.compareTo(lineRcd.getField("PROD_CLS_ID").getNumber()) != 0) {
          if(vdrIsDomain) {
            // A domain vendor prices with its sales price toward the vendee. Otherwise the
            // vendee's purchase price from the vendor is used. Both use price kind "CM" and
            // pscType.
            if(!salesPriceHome.get(vdrUnitId, vdeUnitId, "CM", pscType, lineRcd.getField("PROD_CLS_ID").getNumber(), priceValueHolder, message)) {
              throw new Exception(message.value);
            }

          }
          else {
            if(!purchasePriceHome.get(vdeUnitId, vdrUnitId, "CM", pscType, lineRcd.getField("PROD_CLS_ID").getNumber(), priceValueHolder, message)) {
              throw new Exception(message.value);
            }
          }
        }

        // The price fields are filled before the quantity check, so zero-quantity lines receive
        // them too but are never appended.
        lineRcd.getField("UNIT_PRICE").setNumber(((PriceValue)priceValueHolder.value).unitPrice);
        lineRcd.getField("DISC_RATE").setNumber(((PriceValue)priceValueHolder.value).discountRate);
        lineRcd.getField("FNL_PRICE").setNumber(((PriceValue)priceValueHolder.value).finalPrice);
        lineRcd.getField("TAX_RATE").setNumber(((PriceValue)priceValueHolder.value).taxRate);

        // QTY is read from the caller's record, and its sign picks the detail set.
        BigDecimal qty = records[i].getField("QTY").getNumber();
        if(qty.compareTo(BigDecimal.ZERO) > 0) {
          // The record is appended first. QTY, EXPD_QTY, VAL and TAX are set after this branch,
          // and the record is posted last.
          sellDtlRcdSet.append(lineRcd);
        }
        else if(qty.compareTo(BigDecimal.ZERO) < 0) {
          // For example, a QTY of -3 is stored as 3 in the return set, so return notes always
          // carry positive quantities.
          qty = qty.negate();
          purtDtlRcdSet.append(lineRcd);
        }
        else {
          // A zero line also leaves lastProdClsId unchanged, so the next line is compared with the
          // class before it.
          continue;
        }

        lineRcd.getField("QTY").setNumber(qty);
        lineRcd.getField("EXPD_QTY").setNumber(qty);

        // VAL is finalPrice × qty, rounded half-up to 2 places. For example, 12.345 × 3 = 37.035
        // becomes 37.04.
        BigDecimal val = ((PriceValue)priceValueHolder.value).finalPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
        lineRcd.getField("VAL").setNumber(val);
        // TAX is the tax portion already inside VAL: VAL / (1 + rate) × rate, computed in double
        // and rounded half-up to 2 places. For example, VAL 113.00 at rate 0.13 gives 100 × 0.13 =
        // 13.00.
        lineRcd.getField("TAX").setNumber(new BigDecimal(val.doubleValue() / (1 + ((PriceValue)priceValueHolder.value).taxRate.doubleValue()) * ((PriceValue)priceValueHolder.value).taxRate.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));

        lineRcd.post();

        // The class is remembered only for lines that reach this point, which drives the price
        // cache above.
        lastProdClsId = lineRcd.getField("PROD_CLS_ID").getNumber();
      }

      // The session's current OWNER_ID is saved so each note block can restore it in its finally
      // clause.
      BigDecimal instOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().
                               getTopic("OWNER_ID");

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The existing passkey state is recorded so that each block revokes only a passkey it
      // granted itself.
      boolean hasPasskey = sysUserPaHome.hasPasskey();

      // Slots 0 and 1 are replaced by each note block with header and detail deltas. Slots 2 to 4
      // stay empty. The array and uidHolder are shared by all four blocks, and each add overwrites
      // the uid.
      DeltaRecordSet[] recordSets = new DeltaRecordSet[] {null, null, new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      VariantHolder/*String*/ uidHolder = new VariantHolder();

      // First note: the vendor delivers the positive lines as "SELL". This needs the vendor's
      // warehouse; the receiving warehouse is null when the vendee is not a domain.
      if(vdrWarehId != null && sellDtlRcdSet.recordCount() > 0) {
        RecordSet rcdSet = new RecordSet(dnFmt);
        Record rcd = rcdSet.append();
        rcd.getField("UNIT_ID").setNumber(vdrUnitId);
        rcd.getField("WAREH_ID").setNumber(vdrWarehId);
        rcd.getField("RCV_UNIT_ID").setNumber(vdeUnitId);
        rcd.getField("RCV_WAREH_ID").setNumber(vdeWarehId);
        rcd.getField("DELIV_MODE").setString("SELL"); // 销货 "SELL"
        rcd.getField("FSCL_DELIV_MODE").setString("SELL");
        // Every flag starts as "F". FSCL_DATE_APTD turns to "T" below only when a fiscal date was
        // supplied.
        rcd.getField("LOC_ADOPTED").setString("F");
        rcd.getField("PICK_REQD").setString("F");
        rcd.getField("RCK_REQD").setString("F");
        rcd.getField("VEH_REQD").setString("F");
        rcd.getField("CNSN_REQD").setString("F");
        rcd.getField("BXI_ENABLED").setString("F");
        rcd.getField("BOX_REQD").setString("F");
        rcd.getField("BOX_SCHD").setString("F");
        rcd.getField("FSCL_DATE_APTD").setString("F");
        rcd.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
        // The raw VDR_FSCL_UNIT_ID is written here, not the resolved vdrUnitId, so it is null when
        // no fiscal unit was given.
        rcd.getField("FSCL_UNIT_ID").setNumber(vdrFscalUnitId);
        rcd.getField("BRDG_MODE").setString(vdrBridgeMode);
        rcd.getField("SRC_DOC_TYPE").setString("*");

        if(fscalDate != null) {
          rcd.getField("FSCL_DATE").setDate(fscalDate);
          rcd.getField("FSCL_DATE_APTD").setString("T");
        }
        rcd.post();

        // New deltas are built for each note, so no rows from an earlier note carry over.
        recordSets[0] = new DeltaRecordSet(rcdSet.getFormat());
        recordSets[1] = new DeltaRecordSet(sellDtlRcdSet.getFormat());

        RecordSetHelper.saveToDeltaRecordSet(rcdSet, recordSets[0]);
        RecordSetHelper.saveToDeltaRecordSet(sellDtlRcdSet, recordSets[1]);

        //grant passkey temporarily to each waiter method invoked in this block
        boolean addSuccessful;
        try {
          // The passkey and OWNER_ID are switched to the delivering unit before any note call.
          // add, confirm and deliver run in that order and stop at the first false, which throws
          // with its message.
          sysUserPaHome.grantPasskey();
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", vdrUnitId);

          // add writes the new note's id into uidHolder, and confirm and deliver use that id.
          addSuccessful = goodsDeliveryNoteHome.add(null, recordSets, uidHolder, null, message);
          if(!addSuccessful ||
             !goodsDeliveryNoteHome.confirm(uidHolder.value, null, message) ||
             !goodsDeliveryNoteHome.deliver(uidHolder.value, null, message)) {
            throw new Exception(message.value);
          }
        } finally {
          // This runs even when a call throws. It revokes only a passkey granted here and always
          // restores the saved owner.
          if(!hasPasskey) sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", instOwnerId);
        }

      }

      // Second note: the vendee receives the same positive lines as "PURC", with a header in the
      // receipt layout. It runs after the vendor's delivery has been posted.
      if(vdeWarehId != null && sellDtlRcdSet.recordCount() > 0) {
        RecordSet rcdSet = new RecordSet(rcnFmt);
        Record rcd = rcdSet.append();
        rcd.getField("UNIT_ID").setNumber(vdeUnitId);
        rcd.getField("WAREH_ID").setNumber(vdeWarehId);
        rcd.getField("DELIV_UNIT_ID").setNumber(vdrUnitId);
        rcd.getField("DELIV_WAREH_ID").setNumber(vdrWarehId);
        rcd.getField("RCV_MODE").setString("PURC"); // 采购 "PURC"
        rcd.getField("FSCL_RCV_MODE").setString("PURC");
        rcd.getField("LOC_ADOPTED").setString("F");
        rcd.getField("ACPT_REQD").setString("F");
        rcd.getField("PA_REQD").setString("F");
        rcd.getField("BXI_ENABLED").setString("F");
        rcd.getField("BOX_REQD").setString("F");
        rcd.getField("BOX_SCHD").setString("F");
        rcd.getField("FSCL_DATE_APTD").setString("F");
        rcd.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
        // The vendee side uses its own raw fiscal unit and bridge mode.
        rcd.getField("FSCL_UNIT_ID").setNumber(vdeFscalUnitId);
        rcd.getField("BRDG_MODE").setString(vdeBridgeMode);
        rcd.getField("SRC_DOC_TYPE").setString("*");

        if(fscalDate != null) {
          rcd.getField("FSCL_DATE").setDate(fscalDate);
          rcd.getField("FSCL_DATE_APTD").setString("T");
        }
        rcd.post();

        recordSets[0] = new DeltaRecordSet(rcdSet.getFormat());
        recordSets[1] = new DeltaRecordSet(sellDtlRcdSet.getFormat());

        RecordSetHelper.saveToDeltaRecordSet(rcdSet, recordSets[0]);
        RecordSetHelper.saveToDeltaRecordSet(sellDtlRcdSet, recordSets[1]);

        //grant passkey temporarily to each waiter method invoked in this block
        boolean addSuccessful;
        try {
          sysUserPaHome.grantPasskey();
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", vdeUnitId);

          addSuccessful = goodsReceiptNoteHome.add(null, recordSets, uidHolder, null, message);
          if(!addSuccessful ||
             !goodsReceiptNoteHome.confirm(uidHolder.value, null, message) ||
             !goodsReceiptNoteHome.receive(uidHolder.value, null, message)) {
            throw new Exception(message.value);
          }
        } finally {
          if(!hasPasskey) sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", instOwnerId);
        }

      }

      // Third note: the vendee delivers the returned lines back as "PURT". It needs the vendee's
      // warehouse and runs under the vendee's OWNER_ID.
      if(vdeWarehId != null && purtDtlRcdSet.recordCount() > 0) {
        RecordSet rcdSet = new RecordSet(dnFmt);
        Record rcd = rcdSet.append();
        rcd.getField("UNIT_ID").setNumber(vdeUnitId);
        rcd.getField("WAREH_ID").setNumber(vdeWarehId);
        rcd.getField("RCV_UNIT_ID").setNumber(vdrUnitId);
        rcd.getField("RCV_WAREH_ID").setNumber(vdrWarehId);
        // The vendor is the receiver here, so RCV_WAREH_ID is vdrWarehId, which is null when the
        // vendor is not a domain.
        rcd.getField("DELIV_MODE").setString("PURT"); // 采退 "PURT"
        rcd.getField("FSCL_DELIV_MODE").setString("PURT");
        rcd.getField("LOC_ADOPTED").setString("F");
        rcd.getField("PICK_REQD").setString("F");
        rcd.getField("RCK_REQD").setString("F");
        rcd.getField("VEH_REQD").setString("F");
        rcd.getField("CNSN_REQD").setString("F");
        rcd.getField("BXI_ENABLED").setString("F");
        rcd.getField("BOX_REQD").setString("F");
        rcd.getField("BOX_SCHD").setString("F");
        rcd.getField("FSCL_DATE_APTD").setString("F");
        rcd.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
        rcd.getField("FSCL_UNIT_ID").setNumber(vdeFscalUnitId);
        rcd.getField("BRDG_MODE").setString(vdeBridgeMode);
        rcd.getField("SRC_DOC_TYPE").setString("*");

        if(fscalDate != null) {
          rcd.getField("FSCL_DATE").setDate(fscalDate);
          rcd.getField("FSCL_DATE_APTD").setString("T");
        }
        rcd.post();

        recordSets[0] = new DeltaRecordSet(rcdSet.getFormat());
        recordSets[1] = new DeltaRecordSet(purtDtlRcdSet.getFormat());

        RecordSetHelper.saveToDeltaRecordSet(rcdSet, recordSets[0]);
        RecordSetHelper.saveToDeltaRecordSet(purtDtlRcdSet, recordSets[1]);

        //grant passkey temporarily to each waiter method invoked in this block
        boolean addSuccessful;
        try {
          sysUserPaHome.grantPasskey();
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", vdeUnitId);

          // The same uidHolder is reused and now holds this return delivery's id.
          addSuccessful = goodsDeliveryNoteHome.add(null, recordSets, uidHolder, null, message);
          if(!addSuccessful ||
             !goodsDeliveryNoteHome.confirm(uidHolder.value, null, message) ||
             !goodsDeliveryNoteHome.deliver(uidHolder.value, null, message)) {
            throw new Exception(message.value);
          }
        } finally {
          if(!hasPasskey) sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", instOwnerId);
        }

      }

      // Fourth note: the vendor receives the returned lines as "SLRT" under its own OWNER_ID. It
      // runs after the vendee's return delivery.
      if(vdrWarehId != null && purtDtlRcdSet.recordCount() > 0) {
        RecordSet rcdSet = new RecordSet(rcnFmt);
        Record rcd = rcdSet.append();
        rcd.getField("UNIT_ID").setNumber(vdrUnitId);
        rcd.getField("WAREH_ID").setNumber(vdrWarehId);
        rcd.getField("DELIV_UNIT_ID").setNumber(vdeUnitId);
        rcd.getField("DELIV_WAREH_ID").setNumber(vdeWarehId);
        rcd.getField("RCV_MODE").setString("SLRT"); // 销退 "SLRT"
        rcd.getField("FSCL_RCV_MODE").setString("SLRT");
        rcd.getField("LOC_ADOPTED").setString("F");
        rcd.getField("ACPT_REQD").setString("F");
        rcd.getField("PA_REQD").setString("F");
        rcd.getField("BXI_ENABLED").setString("F");
        rcd.getField("BOX_REQD").setString("F");
        rcd.getField("BOX_SCHD").setString("F");
        rcd.getField("FSCL_DATE_APTD").setString("F");
        rcd.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
        rcd.getField("FSCL_UNIT_ID").setNumber(vdrFscalUnitId);
        rcd.getField("BRDG_MODE").setString(vdrBridgeMode);
        rcd.getField("SRC_DOC_TYPE").setString("*");

        if(fscalDate != null) {
          rcd.getField("FSCL_DATE").setDate(fscalDate);
          rcd.getField("FSCL_DATE_APTD").setString("T");
        }
        rcd.post();

        recordSets[0] = new DeltaRecordSet(rcdSet.getFormat());
        recordSets[1] = new DeltaRecordSet(purtDtlRcdSet.getFormat());

        RecordSetHelper.saveToDeltaRecordSet(rcdSet, recordSets[0]);
        RecordSetHelper.saveToDeltaRecordSet(purtDtlRcdSet, recordSets[1]);

        //grant passkey temporarily to each waiter method invoked in this block
        boolean addSuccessful;
        try {
          sysUserPaHome.grantPasskey();
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", vdrUnitId);

          addSuccessful = goodsReceiptNoteHome.add(null, recordSets, uidHolder, null, message);
          if(!addSuccessful ||
             !goodsReceiptNoteHome.confirm(uidHolder.value, null, message) ||
             !goodsReceiptNoteHome.receive(uidHolder.value, null, message)) {
            throw new Exception(message.value);
          }
        } finally {
          if(!hasPasskey) sysUserPaHome.revokePasskey();
          WaiterFactory.getSession().getContext().
              registerTopic("OWNER_ID", instOwnerId);
        }
      }

      // The method also returns true when no note was made, for example when neither side is a
      // domain or every quantity is zero.
      return true;
    } catch(Exception e) {
      // The exception text goes into message. The transaction is marked for rollback so notes
      // already posted in this call are not kept.
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * resultSet.value must be the RecordSet that receives the rows. queryArgs and the column map go
   * to ProvideHelper.composeSql with each base query. Each row has product columns plus a signed
   * QTY in the sign convention that freeSettle expects.
   */
  public boolean listSettlable(BigDecimal defaultVdrUnitId,
                               BigDecimal defaultVdeUnitId, String settleType, Object setupParams,
                               Object queryArgs,
                               VariantHolder<Object> resultSet,
                               VariantHolder<String> message) {
    try {
      AttributeJudger.checkEnabled("FINANCE.CONSIGMENT");

      HashMap params = (HashMap)setupParams;
      Object objHolder = params.get("CMP_CMS_MODE");
      // CMP_CMS_MODE defaults to false. When true, the queries stop requiring a row in the vendee
      // warehouse's stock.
      boolean cssIsCmp = (objHolder != null) ? ((Boolean)objHolder).booleanValue() : false;
      BigDecimal vdrFscalUnitId = (BigDecimal)params.get("VDR_FSCL_UNIT_ID");
      BigDecimal vdeFscalUnitId = (BigDecimal)params.get("VDE_FSCL_UNIT_ID");
      // FROM_DATE and TO_DATE are used only by "STB" and "RLB". If either is missing there,
      // getTime throws and the method returns false.
      Date fromDate = (Date)params.get("FROM_DATE");
      Date toDate = (Date)params.get("TO_DATE");

      BigDecimal vdrUnitId = (vdrFscalUnitId == null) ? defaultVdrUnitId :
        vdrFscalUnitId;
      BigDecimal vdeUnitId = (vdeFscalUnitId == null) ? defaultVdeUnitId :
        vdeFscalUnitId;

      SysDomainHome sysDomainHome = WaiterFactory.getWaiter(SysDomainHome.class);
      boolean vdrIsDomain = sysDomainHome.get(vdrUnitId, null, message);
      boolean vdeIsDomain = sysDomainHome.get(vdeUnitId, null, message);

      VariantHolder/*RecordSet*/ vendeeWarehHolder = new VariantHolder();
      vendeeWarehHolder.value = new RecordSet();
      VariantHolder/*RecordSet*/ venderWarehHolder = new VariantHolder();
      venderWarehHolder.value = new RecordSet();

      // The warehouse lookup works as in freeSettle: the first record's WAREH_ID, and only for a
      // side that is a domain.
      BigDecimal vdrWarehId = null;
      if(vdrIsDomain) {
        if(!WaiterFactory.getWaiter(
            CommissionWarehouseHome.class).getByVendee(new Object[] {vdeUnitId, vdrUnitId}, vendeeWarehHolder, message)) {
          throw new Exception(message.value);
        }
        vdrWarehId = ((RecordSet)vendeeWarehHolder.value).
            getRecord(0).getField("WAREH_ID").getNumber();
      }

      BigDecimal vdeWarehId = null;
      if(vdeIsDomain) {
        if(!WaiterFactory.getWaiter(
            CommissionedWarehouseHome.class).getByVender(new Object[] {vdrUnitId, vdeUnitId}, venderWarehHolder, message)) {
          throw new Exception(message.value);
        }
        vdeWarehId = ((RecordSet)venderWarehHolder.value).
            getRecord(0).getField("WAREH_ID").getNumber();
      }

      // Query rows are loaded straight into the caller's record set.
      RecordSet fctdRcdSet = (RecordSet)resultSet.value;

      NamedStatement statement = new NamedStatement(
          TxUnit.getConnection());

      // The map gives each result column the SQL expression behind it and is passed to composeSql
      // with queryArgs. QTY is added in each branch because its expression depends on settleType.
      HashMap columns = new HashMap();
      columns.put("PROD_ID", "A.PROD_ID");
      columns.put("PROD_CODE", "B.PROD_CODE");
      columns.put("PROD_CLS_ID", "B.PROD_CLS_ID");
      columns.put("PROD_NAME", "C.PROD_NAME");
      columns.put("BRAND_ID", "C.BRAND_ID");
      columns.put("SPEC_GRP_ID", "C.SPEC_GRP_ID");
      columns.put("COLOR_ID", "B.COLOR_ID");
      columns.put("EDITION", "B.EDITION");
      columns.put("SPEC_ID", "B.SPEC_ID");
      columns.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
      columns.put("YEAR_VAL", "C.YEAR_VAL");
      columns.put("SEASON", "C.SEASON");

      VariantHolder/*boolean*/ reqdHolder = new VariantHolder();
      VariantHolder/*String[]*/ availBranModels = new VariantHolder();

      // listValidated fills reqdHolder with a Boolean and availBranModels with a String[] of brand
      // ids.
      if(!WaiterFactory.getWaiter(UserBrandHome.class).
         listValidated(null, reqdHolder, availBranModels, message)) {
        throw new Exception(message.value);
      }

      StringBuffer branModelFilter = new StringBuffer();

      // No brand filter is added when the Boolean is true. Otherwise a product must have no brand
      // or an allowed brand. For example, {"A","B'C"} gives (C.BRAND_ID IS NULL OR C.BRAND_ID IN
      // ('A','B''C')), and an empty list allows only products with no brand.
      if(!((Boolean) reqdHolder.value).booleanValue()) {
        String[] branModels = (String[]) availBranModels.value;
        if(branModels.length > 0) {
          branModelFilter.append("(C.BRAND_ID IS NULL OR C.BRAND_ID IN (");
          for(int i = 0; i < branModels.length; i++) {
            if(i > 0) branModelFilter.append(",");
            branModelFilter.append("'" + branModels[i].replace("'", "''") + "'");
          }
          branModelFilter.append("))");
        }
        else {
          branModelFilter.append("(C.BRAND_ID IS NULL)");
        }
      }

      // "STOCK" negates on-hand stock in one warehouse: stock of 5 becomes QTY -5, a return line
      // in freeSettle, and -2 becomes 2, a sale line. The warehouse is the vendee's when the
      // vendee is a domain, otherwise the vendor's.
      if(settleType.equals("STOCK")) /*实物结算*/ {
        columns.put("QTY", "- A.STK_ON_HAND");
        ProvideHelper.composeSql(statement,
                                 "SELECT A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, " +
                                 "C.PROD_NAME, C.BRAND_ID, C.SPEC_GRP_ID, " +
                                 "B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
                                 "- A.STK_ON_HAND AS QTY " +
                                 "FROM ((WAREH_STK A " +
                                 "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
                                 "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))",
                                 "A.WAREH_ID = :WAREH_ID AND A.STK_ON_HAND <> 0" +
                                 ((branModelFilter.length() > 0) ? (" AND " + branModelFilter) : ""),
                                 "", "", "B.PROD_CODE",
                                 queryArgs, columns);

        if(vdeIsDomain) {
          statement.setBigDecimal("WAREH_ID", vdeWarehId);
        }
        else {
          statement.setBigDecimal("WAREH_ID", vdrWarehId);
        }
      }
      else if(settleType.equals("STK_DIFF")) /*暂存结算*/ {
        // "STK_DIFF" sums STK_ON_HAND + QTY_HLDN over every warehouse of the vendee's fiscal unit
        // and negates the total, so 3 + 1 gives QTY -4. Unless cssIsCmp is set, the product must
        // also have a stock row in the vendee's warehouse.
        columns.put("QTY", "- Z.QTY");
        ProvideHelper.composeSql(statement,
                                 "SELECT Z.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, " +
                                 "C.PROD_NAME, C.BRAND_ID, C.SPEC_GRP_ID, " +
                                 "B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
                                 "- Z.QTY AS QTY " +
                                 "FROM ((" + ((cssIsCmp) ? "" : "(WAREH_STK A INNER JOIN ") +
                                 "(" +
                                 "SELECT B.PROD_ID, SUM(B.STK_ON_HAND + B.QTY_HLDN) AS QTY " +
                                 "FROM (WAREH A INNER JOIN WAREH_STK B ON (A.WAREH_ID = B.WAREH_ID)) " +
                                 "WHERE A.FSCL_UNIT_ID = :FSCL_UNIT_ID " +
                                 "GROUP BY B.PROD_ID" +
                                 ") Z " +
                                 ((cssIsCmp) ? "" : "ON (A.PROD_ID = Z.PROD_ID)) ") +
                                 "INNER JOIN PRODUCT B ON (Z.PROD_ID = B.PROD_ID)) " +
                                 "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
                                 ,
                                 ((cssIsCmp) ? "" : "A.WAREH_ID = :WAREH_ID AND ") +
                                 "Z.QTY <> 0" +
                                 ((branModelFilter.length() > 0) ? (" AND " + branModelFilter) : ""),
                                 "", "", "B.PROD_CODE", queryArgs, columns);
        statement.setBigDecimal("FSCL_UNIT_ID", vdeUnitId);
        if(!cssIsCmp) statement.setBigDecimal("WAREH_ID", vdeWarehId);
      }
      else if(settleType.equals("STB")) /*受托结算*/ {
        // With S = STK_ON_HAND + QTY_HLDN in the vendee's warehouse, QTY is Z when Z ≤ 0 or Z <
        // -S, else -S if -S > 0, else 0. For Z=3, S=-4 this gives 3; Z=10, S=-4 gives 4; Z=10, S=5
        // gives 0. In cssIsCmp mode, a product with no stock row gets Z when Z ≤ 0 and 0
        // otherwise.
        columns.put("QTY", "$IIF$(Z.QTY <= 0 OR " +
                    ((cssIsCmp) ? "(A.PROD_ID IS NOT NULL AND " : "") +
                    "Z.QTY < - (A.STK_ON_HAND + A.QTY_HLDN)" +
                    ((cssIsCmp) ? ")" : "") +
                    ", Z.QTY" +
                    ", $IIF$(" +
                    ((cssIsCmp) ? "A.PROD_ID IS NOT NULL AND " : "") +
                    "(- (A.STK_ON_HAND + A.QTY_HLDN)) > 0, " +
                    "- (A.STK_ON_HAND + A.QTY_HLDN), " +
                    "0))");
        // Z nets effective STB detail quantities for the vendee's fiscal unit within the date
        // range. DR_TYPE "D" adds and other types subtract. It skips documents linked to a GDN or
        // GRN whose fiscal mode is in the listed purchase, "DIPR"/"DIPU" or "TRAN" modes. The
        // WHERE part is only the brand filter and may be empty.
        ProvideHelper.composeSql(statement,
                                 "SELECT Z.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, " +
                                 "C.PROD_NAME, C.BRAND_ID, C.SPEC_GRP_ID, " +
                                 "B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
                                 "$IIF$(Z.QTY <= 0 OR " +
                                 ((cssIsCmp) ? "(A.PROD_ID IS NOT NULL AND " : "") +
                                 "Z.QTY < - (A.STK_ON_HAND + A.QTY_HLDN)" +
                                 ((cssIsCmp) ? ")" : "") +
                                 ", Z.QTY" +
                                 ", $IIF$(" +
                                 ((cssIsCmp) ? "A.PROD_ID IS NOT NULL AND " : "") +
                                 "(- (A.STK_ON_HAND + A.QTY_HLDN)) > 0, " +
                                 "- (A.STK_ON_HAND + A.QTY_HLDN), " +
                                 "0)) AS QTY " +
                                 "FROM (((" +
                                 "(SELECT B.PROD_ID, SUM($IIF$(A.DR_TYPE = '" + "D" +
                                 "', B.QTY, - B.QTY)) AS QTY " +
                                 "FROM (((STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) " +
                                 "LEFT OUTER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GDN_NUM)) " +
                                 "LEFT OUTER JOIN GRN D ON (A.UNIT_ID = D.UNIT_ID AND A.STB_NUM = D.GRN_NUM)) " +
                                 "WHERE A.FSCL_UNIT_ID = :FSCL_UNIT_ID AND " +
                                 "A.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE AND " +
                                 "A.EFFECTIVE = :EFFECTIVE AND " +
                                 "(C.FSCL_DELIV_MODE IS NULL OR C.FSCL_DELIV_MODE NOT IN ('" +
                                 "PURT" + "', '" +
                                 "DIPR" + "', '" +
                                 "TRAN" + "')) AND " +
                                 "(D.FSCL_RCV_MODE IS NULL OR D.FSCL_RCV_MODE NOT IN ('" +
                                 "PURC" + "', '" +
                                 "DIPU" + "', '" +
                                 "TRAN" + "')) " +
                                 "GROUP BY B.PROD_ID " +
                                 ") Z " +
                                 ((cssIsCmp) ? "LEFT OUTER" : "INNER") +
                                 " JOIN WAREH_STK A ON (A.WAREH_ID = :WAREH_ID AND A.PROD_ID = Z.PROD_ID)) " +
                                 "INNER JOIN PRODUCT B ON (Z.PROD_ID = B.PROD_ID)) " +
                                 "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
                                 ,
                                 branModelFilter.toString(),
                                 "", "", "B.PROD_CODE", queryArgs, columns);
        statement.setBigDecimal("FSCL_UNIT_ID", vdeUnitId);
        // The dates are converted to java.sql.Date for binding, which keeps only the millisecond
        // instant of each Date.
        statement.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
        statement.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
        statement.setString("EFFECTIVE", "T");
        statement.setBigDecimal("WAREH_ID", vdeWarehId);
      }
      else if(settleType.equals("RLB")) /*寄库结算*/ {
        // "RLB" uses the same capping of Z against the vendee warehouse's stock as "STB", so the
        // QTY expression must stay in step with its SELECT copy below.
        columns.put("QTY", "$IIF$(Z.QTY <= 0 OR " +
                    ((cssIsCmp) ? "(A.PROD_ID IS NOT NULL AND " : "") +
                    "Z.QTY < - (A.STK_ON_HAND + A.QTY_HLDN)" +
                    ((cssIsCmp) ? ")" : "") +
                    ", Z.QTY" +
                    ", $IIF$(" +
                    ((cssIsCmp) ? "A.PROD_ID IS NOT NULL AND " : "") +
                    "(- (A.STK_ON_HAND + A.QTY_HLDN)) > 0, " +
                    "- (A.STK_ON_HAND + A.QTY_HLDN), " +
                    "0))");
        // Z sums, per product, RLB lines of kind "S", PEB lines and CDO delivered quantities,
        // minus CRO received quantities. Each source is effective, dated within the range and tied
        // to a warehouse of the vendee's fiscal unit.
        ProvideHelper.composeSql(statement,
                                 "SELECT Z.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, " +
                                 "C.PROD_NAME, C.BRAND_ID, C.SPEC_GRP_ID, " +
                                 "B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
                                 "$IIF$(Z.QTY <= 0 OR " +
                                 ((cssIsCmp) ? "(A.PROD_ID IS NOT NULL AND " : "") +
                                 "Z.QTY < - (A.STK_ON_HAND + A.QTY_HLDN)" +
                                 ((cssIsCmp) ? ")" : "") +
                                 ", Z.QTY" +
                                 ", $IIF$(" +
                                 ((cssIsCmp) ? "A.PROD_ID IS NOT NULL AND " : "") +
                                 "(- (A.STK_ON_HAND + A.QTY_HLDN)) > 0, " +
                                 "- (A.STK_ON_HAND + A.QTY_HLDN), " +
                                 "0)) AS QTY " +
                                 "FROM (((" +
                                 "(SELECT X.PROD_ID, SUM(X.QTY) AS QTY FROM (" +
                                 "SELECT B.PROD_ID, B.QTY " +
                                 "FROM (RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                                 "INNER JOIN WAREH C ON (A.SHOP_ID = C.WAREH_ID) " +
                                 "WHERE A.RLB_KIND = :RLB_KIND AND " +
                                 "A.EFFECTIVE = :EFFECTIVE_1 AND " +
                                 "C.FSCL_UNIT_ID = :FSCL_UNIT_ID_1 AND " +
                                 "A.FSCL_DATE BETWEEN :FROM_DATE_1 AND :TO_DATE_1 " +
                                 "UNION ALL " +
                                 "SELECT B.PROD_ID, B.QTY " +
                                 "FROM (PEB A INNER JOIN PEB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)) " +
                                 "INNER JOIN WAREH C ON (A.SHOP_ID = C.WAREH_ID) " +
                                 "WHERE A.EFFECTIVE = :EFFECTIVE_2 AND " +
                                 "C.FSCL_UNIT_ID = :FSCL_UNIT_ID_2 AND " +
                                 "A.FSCL_DATE BETWEEN :FROM_DATE_2 AND :TO_DATE_2 " +
                                 "UNION ALL " +
                                 "SELECT B.PROD_ID, B.DELIV_QTY AS QTY " +
                                 "FROM (CDO A INNER JOIN CDO_DTL B ON (A.CDO_NUM = B.CDO_NUM)) " +
                                 "INNER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID) " +
                                 "WHERE A.EFFECTIVE = :EFFECTIVE_3 AND " +
                                 "C.FSCL_UNIT_ID = :FSCL_UNIT_ID_3 AND " +
                                 "A.FSCL_DATE BETWEEN :FROM_DATE_3 AND :TO_DATE_3 " +
                                 "UNION ALL " +
                                 "SELECT B.PROD_ID, - B.RCV_QTY AS QTY " +
                                 "FROM (CRO A INNER JOIN CRO_DTL B ON (A.CRO_NUM = B.CRO_NUM)) " +
                                 "INNER JOIN WAREH C ON (A.RCV_WAREH_ID = C.WAREH_ID) " +
                                 "WHERE A.EFFECTIVE = :EFFECTIVE_4 AND " +
                                 "C.FSCL_UNIT_ID = :FSCL_UNIT_ID_4 AND " +
                                 "A.FSCL_DATE BETWEEN :FROM_DATE_4 AND :TO_DATE_4 " +
                                 ") X GROUP BY X.PROD_ID" +
                                 ") Z " +
                                 ((cssIsCmp) ? "LEFT OUTER" : "INNER") +
                                 " JOIN WAREH_STK A ON (A.WAREH_ID = :WAREH_ID AND A.PROD_ID = Z.PROD_ID)) " +
                                 "INNER JOIN PRODUCT B ON (Z.PROD_ID = B.PROD_ID)) " +
                                 "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
                                 ,
                                 branModelFilter.toString(),
                                 "", "", "B.PROD_CODE", queryArgs, columns);
        // Each UNION ALL branch has its own suffixed parameter names, so every copy is bound here
        // separately to the same values.
        statement.setString("RLB_KIND", "S");
        statement.setString("EFFECTIVE_1", "T");
        statement.setBigDecimal("FSCL_UNIT_ID_1", vdeUnitId);
        statement.setDate("FROM_DATE_1", new java.sql.Date(fromDate.getTime()));
        statement.setDate("TO_DATE_1", new java.sql.Date(toDate.getTime()));
        statement.setString("EFFECTIVE_2", "T");
        statement.setBigDecimal("FSCL_UNIT_ID_2", vdeUnitId);
        statement.setDate("FROM_DATE_2", new java.sql.Date(fromDate.getTime()));
        statement.setDate("TO_DATE_2", new java.sql.Date(toDate.getTime()));
        statement.setString("EFFECTIVE_3", "T");
        statement.setBigDecimal("FSCL_UNIT_ID_3", vdeUnitId);
        statement.setDate("FROM_DATE_3", new java.sql.Date(fromDate.getTime()));
        statement.setDate("TO_DATE_3", new java.sql.Date(toDate.getTime()));
        statement.setString("EFFECTIVE_4", "T");
        statement.setBigDecimal("FSCL_UNIT_ID_4", vdeUnitId);
        statement.setDate("FROM_DATE_4", new java.sql.Date(fromDate.getTime()));
        statement.setDate("TO_DATE_4", new java.sql.Date(toDate.getTime()));
        statement.setBigDecimal("WAREH_ID", vdeWarehId);
      }

      // The query runs only after a branch has composed it. Unlike freeSettle, a failure here does
      // not mark the transaction for rollback.
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), fctdRcdSet);
      statement.close();

      return true;
    } catch(Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * Runs a listing and a free settlement together with the same params, so params must hold the
   * keys that both methods read.
   */
  public boolean regularSettle(BigDecimal defaultVdrUnitId,
                               BigDecimal defaultVdeUnitId, String settleType, Object params,
                               VariantHolder<String> message) {
    try {
      AttributeJudger.checkEnabled("FINANCE.CONSIGMENT");

      // The filter QTY != 0 is passed under "filter" in queryArgs, so zero rows are excluded from
      // the listing before they reach freeSettle.
      ConditionTree filter = new ConditionTree();
      filter.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = new ConditionLeafNode("QTY", 1,
          "!=");
      node.setNumber(BigDecimal.ZERO);
      filter.addChildFirst(filter.getRoot(), node);
      HashMap listArgs = new HashMap();
      listArgs.put("filter", filter);
      VariantHolder/*RecordSet*/ resultSet = new VariantHolder();
      resultSet.value = new RecordSet();

      // Both steps go through the waiter from WaiterFactory rather than direct calls on this
      // instance.
      ConsignmentSettleHome waiter = WaiterFactory.getWaiter(ConsignmentSettleHome.class);

      // The listing fills resultSet.value, which then becomes freeSettle's lineSet. freeSettle
      // runs only if the listing succeeded, and either failure throws with the message it set.
      if(
        !waiter.listSettlable(defaultVdrUnitId, defaultVdeUnitId, settleType,
                              params, listArgs, resultSet, message) ||
        !waiter.freeSettle(defaultVdrUnitId, defaultVdeUnitId, params, resultSet.value, message)
        ) {
        throw new Exception(message.value);
      }

      return true;
    } catch(Exception ex) {
      // No rollback is marked here; freeSettle marks its own when it fails.
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

}
