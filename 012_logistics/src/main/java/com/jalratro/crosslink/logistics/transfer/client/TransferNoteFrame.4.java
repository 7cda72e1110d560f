package com.jalratro.crosslink.logistics.transfer.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.config.client.DocAttributeDefinitionHelper;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.regex.Pattern;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TransferNoteFrame extends MasterDetailFrame {
  private JdbTextField docNumberField;
  private JPanel panel;
  private JLabel statusLabel;
  private TdDataSet classDataSet;
  private String bxiCode = null;
  private boolean transferOrderSdmrEnabled = false;
  private boolean allowNegativeQty = false;
  private String bxiSerial = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodeMatchingPattern = null;
  private String stockCondition = "";
  private String delivWarehTypes;
  private String rcvWarehTypes;
  private String productInputStockLimit;
  private String bxiStockLimit;
  private boolean productInputLockedAtWrongFormula;
  private boolean bxiFreezeAtWrong;

  private boolean bxiUnitBindingFixed = false; // 绑定固定数量箱码
  private boolean bxiUnitBindingVariable = false; // 绑定可变数量箱码

  private boolean bxiUnitEnabled = false;
  private boolean freeProductBxiEnabled = true;
  private boolean bulkBxiEnabled = true;
  private String productBxiDisplayMode = "";

  private String extenderName;

  private String tfnAttributes = "";
  private boolean globalTransferEnabled = false;
  private int dateRangeDays = -1;
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private boolean addressManualEditingDisabled = false;
  private PatternedCodeTable codeTable = null;
  private String pssWarehouseScope = "";

  /**
   * Loads every lookup and system parameter the frame needs before it is built. The returned array
   * is positional, so each slot index must stay aligned with the column it feeds, as the trailing
   * comments name.
   */
  protected Object prepareData() throws Exception {
    entityClass = TransferNote.class;
    keyColumns = new String[] {"UNIT_ID", "TFN_NUM"};
    detailKeyColumns.put(detailDataSet, new String[] {"PROD_CODE"});
    // Class rows are keyed by product class, color, edition and EGN_STR together, so two rows that
    // differ only in edition stay distinct.
    detailKeyColumns.put(
        classDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

    try {
      // A missing or non-numeric parameter throws here and leaves dateRangeDays at -1.
      dateRangeDays = Integer.valueOf(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
      // keep the default when the parameter is missing or invalid
    }

    Object[] os = new Object[16];
    os[0] = SysCodeHelper.getRecordSet("BOOLEAN"); // BOOLEAN
    os[1] = SysCodeHelper.getRecordSet("TFN_PROG"); // PROG_TYPE
    os[2] = SysCodeHelper.getRecordSet("DR_ROLE"); // DR_ROLE
    os[3] = SysCodeHelper.getRecordSet("DELIV_MTHD"); // DEL_MTHD
    os[4] = BusinessTypeHelper.getByUserDocType(null, "TFN"); // BIZ_TYPE_ID
    os[5] = ColorHelper.getRecordSet(); // COLOR_ID
    os[6] = SpecHelper.getRecordSet(); // SPEC_CODE
    os[7] = SpecHelper.getSpecValues(); // SPEC_VALUE
    os[8] = SpecHelper.getSpecCaptions(); // SPEC_CAPTION
    os[9] = SpecHelper.getDefaultSpecNumber(); // SPEC_NUMBER
    os[10] = SysCodeHelper.getRecordSet("EDITION");
    os[11] = SatHelper.getRecordSet();
    os[12] = SysUnitHierarchyHelper.getJoinedRecordSet();
    tfnAttributes = SysParameterHelper.getValue("TFN_ATTRIBUTES");
    if (tfnAttributes != null && tfnAttributes.length() > 0) {
      // the parameter lists the enabled attribute codes separated by ';'
      String[] attributes = tfnAttributes.split(";");
      for (int i = 0; i < attributes.length; i++) {
        String attribute = attributes[i];
        if (attribute.equals("TFN_ATTR_1")) {
          // Slots 13 and 14 are filled only when TFN_ATTRIBUTES lists that code; otherwise they
          // stay null. Codes other than these two are ignored, and a repeated code just reloads
          // the same slot.
          os[13] = SysCodeHelper.getRecordSet(ownerId, attribute);
        } else if (attribute.equals("TFN_ATTR_2")) {
          os[14] = SysCodeHelper.getRecordSet(ownerId, attribute);
        }
      }
    }
    os[15] = DocAttributeDefinitionHelper.getRecordSet("TFN");

    bxiCode =
        new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"))
            .get(new String[] {"DOC_DTL"}, null);
    bxiSerial =
        new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))
            .get(new String[] {"DOC_DTL"}, null);
    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // Compiled once here and reused for every box code. A null parameter value or invalid regex
    // makes this throw, which aborts the whole data preparation.
    boxCodeMatchingPattern = Pattern.compile(boxCodeMatchingRule);

    transferOrderSdmrEnabled =
        BoolStr.getBoolean(SysParameterHelper.getValue("TRANSFER_ORDER_SDMR_ENABLED"));
    allowNegativeQty =
        BoolStr.getBoolean(
            new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
                .get(new String[] {"TFN"}, null));

    stockCondition = SysParameterHelper.getValue("TFN_STOCK_LIMIT_WHEN_PRODUCT_SELECTING");
    delivWarehTypes =
        new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"))
            .get(new String[] {"TFN"}, null);
    if (delivWarehTypes != null && delivWarehTypes.length() > 0) {
      // The parameter separates warehouse types with '|', and this frame keeps them ';'-separated,
      // so "WH|SH" becomes "WH;SH". An empty or absent value falls back to "WH" alone.
      delivWarehTypes = delivWarehTypes.replaceAll("\\|", ";");
    } else {
      delivWarehTypes = "WH";
    }
    rcvWarehTypes =
        new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES"))
            .get(new String[] {"TFN"}, null);
    if (rcvWarehTypes != null && rcvWarehTypes.length() > 0) {
      // Same conversion and "WH" fallback as for the delivering side.
      rcvWarehTypes = rcvWarehTypes.replaceAll("\\|", ";");
    } else {
      rcvWarehTypes = "WH";
    }
    productInputStockLimit =
        new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
            .get(new String[] {"TFN"}, null);
    bxiStockLimit =
        new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
            .get(new String[] {"TFN"}, null);
    productInputLockedAtWrongFormula =
        BoolStr.getBoolean(
            new PatternedCodeTable(
                    SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] {"TFN"}, null));
    bxiFreezeAtWrong =
        BoolStr.getBoolean(
            new PatternedCodeTable(
                    SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] {"TFN"}, null));

    // One table read once and queried twice, with key paths ("TFN","F") and ("TFN","V"), for the
    // fixed and variable binding flags.
    PatternedCodeTable doc_bxi_unit_binding =
        new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));

    bxiUnitBindingFixed =
        BoolStr.getBoolean(doc_bxi_unit_binding.get(new String[] {"TFN", "F"}, null));
    bxiUnitBindingVariable =
        BoolStr.getBoolean(doc_bxi_unit_binding.get(new String[] {"TFN", "V"}, null));

    bxiUnitEnabled =
        BoolStr.getBoolean(
            new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
                .get(new String[] {"TFN"}, null));

    // The field starts as true, but this assignment always replaces it with the parameter's value,
    // so the initializer never survives this method.
    freeProductBxiEnabled =
        BoolStr.getBoolean(
            new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
                .get(new String[] {"TFN"}, null));
    // Same as above: the initial true is always overwritten here.
    bulkBxiEnabled =
        BoolStr.getBoolean(
            new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
                .get(new String[] {"TFN"}, null));
    productBxiDisplayMode =
        new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
            .get(new String[] {"TFN"}, null);
    // Normalized to "" so later comparisons never see null.
    if (productBxiDisplayMode == null) {
      productBxiDisplayMode = "";
    }

    globalTransferEnabled =
        BoolStr.getBoolean(SysParameterHelper.getValue("GLOBAL_TRANSFER_ENABLED"));

    // Whether the document number field is editable is decided per document type through the TFN
    // entry of the parameter table.
    this.masterComponents.put(
        docNumberField,
        BoolStr.getBoolean(
            new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
                .get(new String[] {"TFN"}, null)));

    extenderName = DocProductClassColumnsExtender.getFormula("TFN");

    addressManualEditingDisabled =
        BoolStr.getBoolean(
            new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"))
                .get(new String[] {"TFN"}, null));
    // Kept as the whole table rather than one resolved value, so later code can query it by its
    // own key paths.
    codeTable =
        new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED"));
    pssWarehouseScope =
        new PatternedCodeTable(SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE"))
            .get(new String[] {"TFN"}, null);
    // An empty or absent scope defaults to "C".
    if (pssWarehouseScope == null || pssWarehouseScope.length() == 0) {
      pssWarehouseScope = "C";
    }
    // Slots left unset above, such as 13 and 14, are returned as null.
    return os;
  }

}
