/*
 * Defines the three-letter document codes used across the program as string constants, grouped by
 * business area. It also builds a table that ties each code to a module path, a class name, a
 * config module and an optional type name. The constants are compile-time values that callers can
 * read without starting interface initialization, whereas the first read of map runs begin$map
 * during that initialization. The table rows repeat the codes as literals rather than referring to
 * the constants, so a code and its row must be edited together.
 */
package com.jalratro.crosslink.types;

/**
 * As interface members all fields here are implicitly public, static and final, so the repeated
 * modifiers change nothing. Each code is three uppercase letters. Because the codes are
 * compile-time constants, their values are inlined into callers, which must be recompiled if a
 * value changes.
 */
public interface DocType {
  /**
   * Unlike the codes, this value is eight characters long, and no row in map carries it.
   */
  static final String ID_STRING = "DOC_TYPE";

  /* ----------------------------------------------------------
   *            PRD
   ---------------------------------------------------------- */
  static final String PRODUCT_SALES_PLAN = "PSP";
  /**
   * Declared second in its group but placed first in map (row 0, ahead of PSP at row 1), so the
   * declaration order here does not give the row order.
   */
  static final String PRODUCT_UID_ADJUSTMENT_NOTE = "UAN";

   /* ----------------------------------------------------------
   *            MAT
   ---------------------------------------------------------- */
  static final String MATERIAL_REQUISITION = "MRQ";
  /**
   * MRQ and MRN go to the material.selfsupply module in map, while MAV and MGB go to
   * material.customersupply; all four rows carry a type name.
   */
  static final String MATERIAL_RETURN_NOTE = "MRN";
  static final String MATERIAL_ARRIVAL_NOTE = "MAV";
  static final String MATERIAL_GIVE_BACK_NOTE = "MGB";

  /* ----------------------------------------------------------
   *            MAN
   ---------------------------------------------------------- */
  static final String MANUFACTURE_ORDER = "MFO";
  /**
   * MFO and MRO share manufacture.order and are the only manufacturing rows with a type name
   * (MfoType, MroType); the four codes after them have null there.
   */
  static final String MANUFACTURE_REWORK_ORDER = "MRO";
  static final String WORKSHOP_JOB = "WSJ";
  static final String WORKSHOP_TRANSFER_NOTE = "WST";
  static final String TALLY_NOTE = "TLN";
  static final String MANUFACTURE_COSTING_SHEET = "MCS";

  /* ----------------------------------------------------------
   *            PUR
   ---------------------------------------------------------- */
  static final String PURCHASE_FAIR_BALLOT = "PFB";
  static final String PURCHASE_APPLICATION = "PUA";
  static final String PURCHASE_INTENT = "PUI";
  static final String PURCHASE_CONTRACT = "PUC";
  /**
   * PUC, PUO, PRC and CPE all map to purchase.order, yet the PUO row has a null type name while
   * the other three carry PucType, PrcType and CpeType.
   */
  static final String PURCHASE_ORDER = "PUO";
  static final String PURCHASE_RETURN_CONTRACT = "PRC";
  /**
   * CPE here and CPR in the sales group differ only in the last letter, and their constant names
   * differ only in VENDEE versus VENDER. The CPE row goes to purchase.order and the CPR row to
   * sales.order.
   */
  static final String VENDEE_COMPLIMENTARY_NOTE = "CPE";
  /**
   * RIQ, RIA, ROQ and ROA all map to purchase.regulation, and each row carries its own type name.
   */
  static final String REGULATION_IQ_NOTE = "RIQ";
  static final String REGULATION_INCOME_APPLICATION = "RIA";
  static final String REGULATION_OQ_NOTE = "ROQ";
  static final String REGULATION_OUTGO_APPLICATION = "ROA";
  static final String PURCHASE_COSTING_SHEET = "PCS";

  /* ----------------------------------------------------------
   *            SAL
   ---------------------------------------------------------- */
  static final String SALES_FAIR_BALLOT = "SFB";
  static final String SALES_APPLICATION = "SLA";
  static final String SALES_INTENT = "SLI";
  /**
   * SQN has a module of its own, sales.supplyquota, and a null type name.
   */
  static final String SUPPLY_QUOTA_NOTE = "SQN";
  static final String SALES_CONTRACT = "SLC";
  static final String SALES_ORDER = "SLO";
  static final String SALES_RETURN_CONTRACT = "SRC";
  static final String VENDER_COMPLIMENTARY_NOTE = "CPR";
  static final String REGULATION_APPLICATION = "RGA";
  static final String REGULATION_ORDER = "RGO";
  /**
   * Declared in the sales group with code ESP; its row (34) points to sales.assess with the class
   * VendeeSalesPlan, so the code letters do not spell out the constant name.
   */
  static final String VENDEE_SALES_PLAN = "ESP";

  /* ----------------------------------------------------------
   *            INB
   ---------------------------------------------------------- */
  static final String INTERNAL_FAIR_BALLOT = "IFB";
  /**
   * Each deprecated name holds the same string as the name right after it, so values read through
   * either compare equal and match the same row in map. Removing a deprecated name breaks only
   * callers that still refer to it by name.
   */
  @Deprecated
  static final String INTERNAL_BUSINESS_INTENT = "IBI"; //Obsoleted
  /**
   * The IBI row uses the class name InternalIntent, matching this newer name rather than the
   * deprecated one; the same holds for IBC and IBO below.
   */
  static final String INTERNAL_INTENT = "IBI";
  @Deprecated
  static final String INTERNAL_BUSINESS_CONTRACT = "IBC"; //Obsoleted
  static final String INTERNAL_CONTRACT = "IBC";
  @Deprecated
  static final String INTERNAL_BUSINESS_ORDER = "IBO"; //Obsoleted
  static final String INTERNAL_ORDER = "IBO";
  static final String INTERNAL_RETURN_CONTRACT = "IRC";
  /**
   * Listed under the INB heading, but its row (40) belongs to logistics.transfer with
   * logistics.config. It is the only logistics row with a type name, TfnType.
   */
  static final String TRANSFER_NOTE = "TFN";

  /* ----------------------------------------------------------
   *            LOG
   ---------------------------------------------------------- */
  static final String SPECIAL_RECEIPT_ORDER = "SRO";
  static final String GOODS_RECEIPT_NOTE = "GRN";
  static final String RECEIVING_REPORT = "RCR";
  static final String PUT_AWAY_NOTE = "PAN";
  static final String SPECIAL_DELIVERY_ORDER = "SDO";
  static final String GOODS_DELIVERY_NOTE = "GDN";
  static final String PICKING_NOTE = "PKN";
  static final String CHECKING_REPORT = "CKR";
  static final String VEHICLE_WORK_CARD = "VWC";
  static final String CONSIGNMENT_BILL = "CSB";
  static final String DELIVERER_CONSIGNMENT_BILL = "DCS";
  static final String COURIER_RECEIPT = "CRR";
  static final String STOCKTAKE = "STT";
  static final String STOCKTAKE_LIST = "STL";
  static final String STOCK_ADJUSTMENT_NOTE = "SAN";
  static final String PENDING_STOCK_ADJUSTMENT_NOTE = "SPA";
  static final String GOODS_MOVING_APPLICATION = "GMA";
  static final String GOODS_MOVING_NOTE = "GMN";
  static final String ASSEMBLY_NOTE = "ASN";
  static final String DISASSEMBLY_NOTE = "DAN";
  static final String BOX_NOTE = "BXN";
  static final String UNBOX_NOTE = "UBN";
  /**
   * BOX shares logistics.box with BXN and UBN, and its class name is just Box.
   */
  static final String BOX = "BOX";
  static final String PACKING_NOTE = "PCK";
  static final String UNPACKING_NOTE = "UPK";

  /* ----------------------------------------------------------
   *            RTL
   ---------------------------------------------------------- */

  static final String CARD_REGISTER_BILL = "CRB";
  static final String CARD_ISSUE_BILL = "CIB";
  static final String CARD_DRAW_BILL = "CDB";
  static final String CARD_WITHDRAW_BILL = "CWB";
  /**
   * CLB and CYB sit next to each other here, but in map the UTN row falls between them: CLB is row
   * 70, UTN row 71 and CYB row 72.
   */
  static final String CARD_RECLAIM_BILL = "CLB";
  static final String CARD_RECYCLE_BILL = "CYB";
  static final String CARD_MAINTAIN_BILL = "CTB";
  static final String POINT_ENCASH_BILL = "PEB";
  static final String BATCH_POINT_ADJUSTMENT_BILL = "BPB";
  /**
   * DPB and BDB are the only card, point or deposit rows with type names, DpbType and BdbType.
   */
  static final String DEPOSIT_BILL = "DPB";
  static final String BATCH_DEPOSIT_BILL = "BDB";

  static final String CUSTOMER_ORDER = "CUO";
  static final String CUSTOMER_DELIVERY_ORDER = "CDO";
  static final String CUSTOMER_RETURN_ORDER = "CRO";
  static final String CUSTOMER_PAYMENT_ORDER = "CPO";
  static final String CUSTOMER_INVOICE = "CIV";
  /**
   * RLB and SCV map to retail.counter while GCB between them maps to retail.coupon, so the rows of
   * one module are not always contiguous in map.
   */
  static final String RETAIL_BILL = "RLB";
  static final String GIFT_COUPON_BILL = "GCB";
  static final String SHOP_CASH_VOUCHER = "SCV";
  static final String REPAIR_ORDER = "RPO";
  static final String REPAIR_TRANSFER_OUT_ORDER = "RTO";
  static final String REPAIR_TRANSFER_IN_ORDER = "RTI";
  static final String REPAIR_SETTLE_ORDER = "RPS";

  static final String CUSTOMER_REPAIR_APPLICATION = "CRA";
  static final String FAULT_REPORT_NOTE = "FRN";

  /**
   * CDR and SDR both map to retail.counter, yet only SDR carries a type (SdrType); SRP maps to
   * retail.receiptpayment with SrpType.
   */
  static final String CASHIER_DR_BILL = "CDR";
  static final String SHOP_DR_BILL = "SDR";
  static final String SHOP_RP_BILL = "SRP";

  static final String MARKET_FEEDBACK_NOTE = "MKF";
  static final String SHOP_SALES_PLAN = "HSP";
  static final String SELLER_SALES_PLAN = "SSP";
  static final String COMPETITOR_SALES_GATHERING_FORM = "CSG";


  /* ----------------------------------------------------------
   *            PRC
   ---------------------------------------------------------- */
  static final String PURCHASE_PRICING_NOTE = "PPN";
  static final String SALES_PRICING_NOTE = "SPN";
  /**
   * TPN and UTN share the module pricing.retail, and every row for these four pricing codes has a
   * null type name.
   */
  static final String RETAIL_PRICING_NOTE = "TPN";
  /**
   * UTN has its row in the table among the card rows rather than after TPN.
   */
  static final String UID_RETAIL_PRICING_NOTE = "UTN";

  /* ----------------------------------------------------------
   *            FIN
   ---------------------------------------------------------- */
  static final String VOUCHER = "VCH";
  /**
   * CAV, PYO, RCV and SBV are the finance rows with type names; VCH, INV, IVV and the cashbook and
   * costing rows have null.
   */
  static final String CURRENT_ACCOUNT_VOUCHER = "CAV";
  static final String PAYMENT_ORDER = "PYO";
  static final String RECEIPT_VOUCHER = "RCV";
  static final String SUBSIDY_VOUCHER = "SBV";
  static final String INVOICE = "INV";
  static final String INVOICE_VERIFICATION = "IVV";
  static final String CASH_ACCOUNT_RP_BILL = "HRP";
  static final String CASH_ACCOUNT_TRANSFER_NOTE = "HTN";
  static final String STOCK_COST_ADJUSTMENT_BILL = "CAB";
  static final String STOCK_COST_AMORTIZATION_BILL = "CMB";

  /* ----------------------------------------------------------
   *            HUR
   ---------------------------------------------------------- */
  static final String PAY_LIST = "PYL";

  /* ----------------------------------------------------------
   *            GAF
   ---------------------------------------------------------- */
  static final String ARTICLE_REQUISITION = "ARQ";
  /**
   * ARQ, ARN and ALO all share generalaffairs.article, and each of their rows has a type name.
   */
  static final String ARTICLE_RETURN_NOTE = "ARN";
  static final String ARTICLE_LENDING_ORDER = "ALO";

  /* ----------------------------------------------------------
   *            ECM
   ---------------------------------------------------------- */
  static final String ECOMMERCE_ORDER = "ECO";
  /**
   * Both ecommerce rows shorten the class name to an Ecom prefix (EcomOrder, EcomPickingNote), so
   * class names cannot always be built from the constant names.
   */
  static final String ECOMMERCE_PICKING_NOTE = "EPN";


  /**
   * Filled once during interface initialization by begin$map. Rows are reached by position; for
   * example, map[40][0] is "TFN" and map[40][4] is "TfnType".
   */
  public static final String[][] map = begin$map();

  // Each entry: doc type, module, class name, config module, type name (null when the doc has no type)
  static String[][] begin$map() {
      // The size must equal the number of rows assigned below: with 119, indexes run 0 to 118.
      // Assigning map[119] would throw ArrayIndexOutOfBoundsException, and an index left
      // unassigned would stay null, so adding a code means raising this number and adding a row.
      String[][] map = new String[119][];

      // In every row the config module is the first segment of the module path followed by
      // .config; here product.uid gives product.config.
      map[0] = new String[]{"UAN", "product.uid", "ProductUIDAdjustmentNote", "product.config", null};
      map[1] = new String[]{"PSP", "product.assess", "ProductSalesPlan", "product.config", null};
      // Where a type name is present, it is the code with only its first letter capitalized,
      // followed by Type: MRQ becomes Mrq, then MrqType.
      map[2] = new String[]{"MRQ", "material.selfsupply", "MaterialRequisition", "material.config", "MrqType"};
      map[3] = new String[]{"MRN", "material.selfsupply", "MaterialReturnNote", "material.config", "MrnType"};
      map[4] = new String[]{"MAV", "material.customersupply", "MaterialArrivalNote", "material.config", "MavType"};
      map[5] = new String[]{"MGB", "material.customersupply", "MaterialGiveBackNote", "material.config", "MgbType"};
      map[6] = new String[]{"MFO", "manufacture.order", "ManufactureOrder", "manufacture.config", "MfoType"};
      map[7] = new String[]{"MRO", "manufacture.order", "ManufactureReworkOrder", "manufacture.config", "MroType"};
      map[8] = new String[]{"WSJ", "manufacture.job", "WorkshopJob", "manufacture.config", null};
      map[9] = new String[]{"WST", "manufacture.job", "WorkshopTransferNote", "manufacture.config", null};
      map[10] = new String[]{"TLN", "manufacture.tally", "TallyNote", "manufacture.config", null};
      map[11] = new String[]{"MCS", "manufacture.costing", "ManufactureCostingSheet", "manufacture.config", null};
      map[12] = new String[]{"PFB", "purchase.fair", "PurchaseFairBallot", "purchase.config", null};
      map[13] = new String[]{"PUA", "purchase.application", "PurchaseApplication", "purchase.config", "PuaType"};
      map[14] = new String[]{"PUI", "purchase.intent", "PurchaseIntent", "purchase.config", "PuiType"};
      map[15] = new String[]{"PUC", "purchase.order", "PurchaseContract", "purchase.config", "PucType"};
      map[16] = new String[]{"PUO", "purchase.order", "PurchaseOrder", "purchase.config", null};
      map[17] = new String[]{"PRC", "purchase.order", "PurchaseReturnContract", "purchase.config", "PrcType"};
      map[18] = new String[]{"CPE", "purchase.order", "VendeeComplimentaryNote", "purchase.config", "CpeType"};
      map[19] = new String[]{"RIQ", "purchase.regulation", "RegulationIqNote", "purchase.config", "RiqType"};
      map[20] = new String[]{"RIA", "purchase.regulation", "RegulationIncomeApplication", "purchase.config", "RiaType"};
      map[21] = new String[]{"ROQ", "purchase.regulation", "RegulationOqNote", "purchase.config", "RoqType"};
      map[22] = new String[]{"ROA", "purchase.regulation", "RegulationOutgoApplication", "purchase.config", "RoaType"};
      map[23] = new String[]{"PCS", "purchase.costing", "PurchaseCostingSheet", "purchase.config", null};
      map[24] = new String[]{"SFB", "sales.fair", "SalesFairBallot", "sales.config", null};
      map[25] = new String[]{"SLA", "sales.application", "SalesApplication", "sales.config", "SlaType"};
      map[26] = new String[]{"SLI", "sales.intent", "SalesIntent", "sales.config", "SliType"};
      map[27] = new String[]{"SQN", "sales.supplyquota", "SupplyQuotaNote", "sales.config", null};
      // Rows 28 to 31 put a space after new String[], which has no effect on the array built.
      map[28] = new String[] {"SLC", "sales.order", "SalesContract", "sales.config", "SlcType"};
      map[29] = new String[] {"SLO", "sales.order", "SalesOrder", "sales.config", null};
      map[30] = new String[] {"SRC", "sales.order", "SalesReturnContract", "sales.config", "SrcType"};
      map[31] = new String[] {"CPR", "sales.order", "VenderComplimentaryNote", "sales.config", "CprType"};
      map[32] = new String[]{"RGA", "sales.regulation", "RegulationApplication", "sales.config", "RgaType"};
      map[33] = new String[]{"RGO", "sales.regulation", "RegulationOrder", "sales.config", "RgoType"};
      map[34] = new String[]{"ESP", "sales.assess", "VendeeSalesPlan", "sales.config", null};
      map[35] = new String[]{"IFB", "internalbusiness.fair", "InternalFairBallot", "internalbusiness.config", null};
      map[36] = new String[]{"IBI", "internalbusiness.intent", "InternalIntent", "internalbusiness.config", "IbiType"};
      map[37] = new String[]{"IBC", "internalbusiness.order", "InternalContract", "internalbusiness.config", "IbcType"};
      map[38] = new String[]{"IBO", "internalbusiness.order", "InternalOrder", "internalbusiness.config", null};
      map[39] = new String[]{"IRC", "internalbusiness.order", "InternalReturnContract", "internalbusiness.config", "IrcType"};
      map[40] = new String[]{"TFN", "logistics.transfer", "TransferNote", "logistics.config", "TfnType"};
      map[41] = new String[]{"SRO", "logistics.receiving", "SpecialReceiptOrder", "logistics.config", null};
      map[42] = new String[]{"GRN", "logistics.receiving", "GoodsReceiptNote", "logistics.config", null};
      map[43] = new String[]{"RCR", "logistics.receiving", "ReceivingReport", "logistics.config", null};
      map[44] = new String[]{"PAN", "logistics.receiving", "PutAwayNote", "logistics.config", null};
      map[45] = new String[]{"SDO", "logistics.delivering", "SpecialDeliveryOrder", "logistics.config", null};
      map[46] = new String[]{"GDN", "logistics.delivering", "GoodsDeliveryNote", "logistics.config", null};
      map[47] = new String[]{"PKN", "logistics.delivering", "PickingNote", "logistics.config", null};
      map[48] = new String[]{"CKR", "logistics.delivering", "CheckingReport", "logistics.config", null};
      map[49] = new String[]{"VWC", "logistics.transport", "VehicleWorkCard", "logistics.config", null};
      map[50] = new String[]{"CSB", "logistics.transport", "ConsignmentBill", "logistics.config", null};
      map[51] = new String[]{"DCS", "logistics.transport", "DelivererConsignmentBill", "logistics.config", null};
      map[52] = new String[]{"CRR", "logistics.transport", "CourierReceipt", "logistics.config", null};
      map[53] = new String[]{"STT", "logistics.stocktake", "Stocktake", "logistics.config", null};
      map[54] = new String[]{"STL", "logistics.stocktake", "StocktakeList", "logistics.config", null};
      map[55] = new String[]{"SAN", "logistics.stocktake", "StockAdjustmentNote", "logistics.config", null};
      map[56] = new String[]{"SPA", "logistics.stocktake", "PendingStockAdjustmentNote", "logistics.config", null};
      map[57] = new String[]{"GMA", "logistics.moving", "GoodsMovingApplication", "logistics.config", null};
      map[58] = new String[]{"GMN", "logistics.moving", "GoodsMovingNote", "logistics.config", null};
      map[59] = new String[]{"ASN", "logistics.assembly", "AssemblyNote", "logistics.config", null};
      map[60] = new String[]{"DAN", "logistics.assembly", "DisassemblyNote", "logistics.config", null};
      map[61] = new String[]{"BXN", "logistics.box", "BoxNote", "logistics.config", null};
      map[62] = new String[]{"UBN", "logistics.box", "UnboxNote", "logistics.config", null};
      map[63] = new String[]{"BOX", "logistics.box", "Box", "logistics.config", null};
      map[64] = new String[]{"PCK", "logistics.packing", "PackingNote", "logistics.config", null};
      map[65] = new String[]{"UPK", "logistics.packing", "UnpackingNote", "logistics.config", null};
      map[66] = new String[]{"CRB", "customer.card", "CardRegisterBill", "customer.config", null};
      map[67] = new String[]{"CIB", "customer.card", "CardIssueBill", "customer.config", null};
      map[68] = new String[]{"CDB", "customer.card", "CardDrawBill", "customer.config", null};
      map[69] = new String[]{"CWB", "customer.card", "CardWithdrawBill", "customer.config", null};
      map[70] = new String[]{"CLB", "customer.card", "CardReclaimBill", "customer.config", null};
      // This row belongs to the pricing module but sits among the card rows; a linear search for
      // "UTN" still finds it here.
      map[71] = new String[]{"UTN", "pricing.retail", "UIDRetailPricingNote", "pricing.config", null};
      // Because UTN took index 71, every later card, point and deposit row sits one index higher
      // than its place in the card sequence alone; CYB is 72 rather than 71.
      map[72] = new String[]{"CYB", "customer.card", "CardRecycleBill", "customer.config", null};
      map[73] = new String[]{"CTB", "customer.card", "CardMaintainBill", "customer.config", null};
      map[74] = new String[]{"PEB", "customer.point", "PointEncashBill", "customer.config", null};
      map[75] = new String[]{"BPB", "customer.point", "BatchPointAdjustmentBill", "customer.config", null};
      map[76] = new String[]{"DPB", "customer.deposit", "DepositBill", "customer.config", "DpbType"};
      map[77] = new String[]{"BDB", "customer.deposit", "BatchDepositBill", "customer.config", "BdbType"};
      // Rows 78 to 98 all map to a retail module with retail.config; among them only the SDR and
      // SRP rows carry a type name.
      map[78] = new String[]{"CUO", "retail.order", "CustomerOrder", "retail.config", null};
      map[79] = new String[]{"CDO", "retail.order", "CustomerDeliveryOrder", "retail.config", null};
      map[80] = new String[]{"CRO", "retail.order", "CustomerReturnOrder", "retail.config", null};
      map[81] = new String[]{"CPO", "retail.order", "CustomerPaymentOrder", "retail.config", null};
      map[82] = new String[]{"CIV", "retail.order", "CustomerInvoice", "retail.config", null};
      map[83] = new String[]{"RLB", "retail.counter", "RetailBill", "retail.config", null};
      map[84] = new String[]{"GCB", "retail.coupon", "GiftCouponBill", "retail.config", null};
      map[85] = new String[]{"SCV", "retail.counter", "ShopCashVoucher", "retail.config", null};
      map[86] = new String[]{"RPO", "retail.repair", "RepairOrder", "retail.config", null};
      map[87] = new String[]{"RTO", "retail.repair", "RepairTransferOutOrder", "retail.config", null};
      map[88] = new String[]{"RTI", "retail.repair", "RepairTransferInOrder", "retail.config", null};
      map[89] = new String[]{"RPS", "retail.repair", "RepairSettleOrder", "retail.config", null};
      map[90] = new String[]{"CRA", "retail.repair", "CustomerRepairApplication", "retail.config", null};
      map[91] = new String[]{"FRN", "retail.repair", "FaultReportNote", "retail.config", null};
      map[92] = new String[]{"CDR", "retail.counter", "CashierDrBill", "retail.config", null};
      map[93] = new String[]{"SDR", "retail.counter", "ShopDrBill", "retail.config", "SdrType"};
      map[94] = new String[]{"SRP", "retail.receiptpayment", "ShopRpBill", "retail.config", "SrpType"};
      map[95] = new String[]{"MKF", "retail.information", "MarketFeedbackNote", "retail.config", null};
      map[96] = new String[]{"HSP", "retail.assess", "ShopSalesPlan", "retail.config", null};
      map[97] = new String[]{"SSP", "retail.assess", "SellerSalesPlan", "retail.config", null};
      map[98] = new String[]{"CSG", "retail.competitor", "CompetitorSalesGatheringForm", "retail.config", null};
      // The three pricing rows here each use a separate module (pricing.purchase, pricing.sales,
      // pricing.retail), all under pricing.config.
      map[99] = new String[]{"PPN", "pricing.purchase", "PurchasePricingNote", "pricing.config", null};
      map[100] = new String[]{"SPN", "pricing.sales", "SalesPricingNote", "pricing.config", null};
      map[101] = new String[]{"TPN", "pricing.retail", "RetailPricingNote", "pricing.config", null};
      // VCH is the only generalledger row; the next six finance rows all share
      // finance.currentaccounting.
      map[102] = new String[]{"VCH", "finance.generalledger", "Voucher", "finance.config", null};
      map[103] = new String[]{"CAV", "finance.currentaccounting", "CurrentAccountVoucher", "finance.config", "CavType"};
      map[104] = new String[]{"PYO", "finance.currentaccounting", "PaymentOrder", "finance.config", "PyoType"};
      map[105] = new String[]{"RCV", "finance.currentaccounting", "ReceiptVoucher", "finance.config", "RcvType"};
      map[106] = new String[]{"SBV", "finance.currentaccounting", "SubsidyVoucher", "finance.config", "SbvType"};
      map[107] = new String[]{"INV", "finance.currentaccounting", "Invoice", "finance.config", null};
      map[108] = new String[]{"IVV", "finance.currentaccounting", "InvoiceVerification", "finance.config", null};
      map[109] = new String[]{"HRP", "finance.cashbook", "CashAccountRpBill", "finance.config", null};
      map[110] = new String[]{"HTN", "finance.cashbook", "CashAccountTransferNote", "finance.config", null};
      // CAB and CMB both map to finance.costing with null type names.
      map[111] = new String[]{"CAB", "finance.costing", "StockCostAdjustmentBill", "finance.config", null};
      map[112] = new String[]{"CMB", "finance.costing", "StockCostAmortizationBill", "finance.config", null};
      // PYL is the only humanresource row and has no type name.
      map[113] = new String[]{"PYL", "humanresource.salary", "PayList", "humanresource.config", null};
      map[114] = new String[]{"ARQ", "generalaffairs.article", "ArticleRequisition", "generalaffairs.config", "ArqType"};
      map[115] = new String[]{"ARN", "generalaffairs.article", "ArticleReturnNote", "generalaffairs.config", "ArnType"};
      map[116] = new String[]{"ALO", "generalaffairs.article", "ArticleLendingOrder", "generalaffairs.config", "AloType"};
      map[117] = new String[]{"ECO", "ecommerce.order", "EcomOrder", "ecommerce.config", null };
      // Last row, at index 118, one less than the array size set above.
      map[118] = new String[]{"EPN", "ecommerce.picking", "EcomPickingNote", "ecommerce.config", null};
      // Each call builds and returns a new 119-row array; the one stored in map comes from the
      // single call made during initialization.
      return map;
  }
}
