package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class CheckingReportFrame extends MasterDetailFrame {

  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();

  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();

  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  private BoxClearAction boxClearAction = new BoxClearAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxNewAction boxNewAction = new BoxNewAction();

  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
  private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
  private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();

  private JLabel ckrNumLabel;
  private JdbTextField ckrNumField;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JdbButton gdnNumButton;
  private JLabel bxiEnabledLabel;
  private JLabel boxReqdLabel;
  private JdbComboBox boxReqdComboBox;
  private JdbComboBox bxiEnabledComboBox;
  private JdbTextField gdnNumField;
  private JPanel gdnNumPanel;
  private JLabel gdnNumLabel;
  private JLabel rckrNameLabel;
  private JdbTextField rckrNameField;
  private JdbButton rckrNumButton;
  private JdbTextField rckrNumField;
  private JPanel rckrNumPanel;
  private JLabel rckrNumLabel;
  private JPanel footerSpacerPanel;
  private JdbLabel ttlBoxSumLabel;
  private JLabel footerTtlBoxCaptionLabel;
  private JdbLabel ttlQtySumLabel;
  private JLabel footerTtlQtyLabel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private BoxInputPanel boxInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel bxiInputPanelHolder;
  private JPanel boxInputPanelHolder;
  private JCheckBox bxiAssisInputCheckBox;
  private JCheckBox boxAssisInputCheckBox;
  private JPanel contentPanel;
  private JdbTextArea remarksTextArea;
  private JScrollPane remarksScrollPane;
  private JPanel remarksPanel;
  private JCheckBox autoRefreshCheckBox;
  private JCheckBox detailAssisInputCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JPanel buttonPanel;
  private JPanel footerWestPanel;
  private JdbLabel oprNumLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JdbLabel progressDescLabel;
  private JLabel suspendedLabel;
  private JdbLabel detailQtySumLabel;
  private JLabel detailTtlQtyLabel;
  private JPanel detailSummarySpacerPanel;
  private JdbLabel bxiTtlBoxLabel;
  private JLabel bxiTtlBoxCaptionLabel;
  private JLabel bxiLineCountLabel;
  private JLabel bxiLineCountCaptionLabel;
  private JPanel bxiSummaryEastPanel;
  private JPanel bxiSummaryWestPanel;
  private JPanel bxiSouthPanel;
  private JPanel bxiPanel;
  private JdbTable auxTable;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiClearButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JButton bxiBatchButton;
  private JToolBar bxiToolBar;
  private JdbTable boxTable;
  private TableScrollPane boxTableScrollPane;
  private JLabel boxLineCountLabel;
  private JLabel boxLineCountCaptionLabel;
  private JPanel boxSummaryEastPanel;
  private JPanel boxSummaryWestPanel;
  private JPanel boxLastPanel;
  private JButton boxClearButton;
  private JButton boxNewButton;
  private JButton boxDeleteButton;
  private JToolBar boxToolBar;
  private JPanel boxPanel;
  private JPanel basicInfoPanel;
  private JPanel basicInfoSpacerPanel;
  private JPanel basicInfoEastSpacerPanel;
  private JLabel ttlQtyLabel;
  private JdbTextField ttlQtyField;
  private JLabel ttlBoxLabel;
  private JdbTextField ttlBoxField;
  private JLabel bxiTtlQtyCaptionLabel;
  private JdbLabel bxiTtlQtyLabel;
  private JMenuItem redoMenuItem;
  private JLabel searchCkrNumLabel;
  private JTextField ckrNumField2;
  private JPanel searchSpacerPanel;
  private JLabel uidRowCountLabel;
  private JLabel uidRowCountCaptionLabel;
  private JPanel uidSummaryGridPanel;
  private JPanel uidSummaryPanel;
  private JdbTable uidTable;
  private TableScrollPane uidTableScrollPane;
  private JButton uidClearButton;
  private JButton uidDeleteButton;
  private JToolBar uidToolBar;
  private JPanel rckUidPanel;
  private JButton detailImportFromDcButton;
  private JButton bxiImportFromDcButton;
  private JButton boxImportFromDcButton;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem confirmMenuItem;
  private StorageDataSet uidDataSet;
  private StorageDataSet logDataSet;
  private StorageDataSet progressCodeDataSet;
  private StorageDataSet editionCodeDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet bxiDataSet2;
  private StorageDataSet boxDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet tempDataSet;
  private TdDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;
  private JPanel controlInfoSpacerPanel;
  private JPanel controlInfoTabPanel;
  private JPanel searchFieldPanel;
  private JButton ckrNumSearchButton;

  /**
   * Keeps the box input panel's visibility in step with the box assistance checkbox, so it starts
   * hidden (see the setup in initComponents) and appears only on request.
   */
  private class BoxAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent event) {
      // The box input panel is shown only while the box assistance checkbox is selected, and it is
      // hidden again as soon as the box is cleared.
      boxInputPanel.setVisible(boxAssisInputCheckBox.isSelected());
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

    /**
     * BXI color codes are edited with the same editor as detail color codes, so both tables behave
     * the same. This only works when the detail COLOR_CODE column has a custom edit listener,
     * which initComponents attaches before this is ever called. Without one, l is null and the
     * call below throws a NullPointerException.
     */
    public Variant customEdit(DataSet set, Column column){
      // Delegates to the color code editor of the detail data set.
      ColumnCustomEditListener l = detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener();
      return l.customEdit(set, column);
    }
  }

  /**
   * Builds every data set before any Swing component, because the components bind to columns by
   * name (for example "QTY_SUM" or "TTL_BOX_SUM"). Each data set is given its columns before it is
   * opened. Listeners on a column are attached while the column is built, so they are in place
   * before the data set opens.
   */
  private void initComponents() throws Exception {
    // Pick list sources for the code descriptions.
    this.logDataSet = new StorageDataSet() ;
    this.progressCodeDataSet = new StorageDataSet() ;
    this.editionCodeDataSet = new StorageDataSet() ;
    this.satDataSet = new StorageDataSet() ;

    Column unit_id = new Column();
    unit_id.setVisible(0);
    unit_id.setModel("CKR.UNIT_ID");
    Column unit_code = new Column();
    unit_code.setModel("SYS_UNIT.UNIT_CODE");
    unit_code.setVisible(0);
    Column unit_name = new Column();
    unit_name.setVisible(0);
    unit_name.setModel("SYS_UNIT.UNIT_NAME");
    Column ckr_num = new Column();
    ckr_num.setModel("CKR.CKR_NUM");
    Column doc_date = new Column();
    doc_date.setModel("CKR.DOC_DATE");
    Column gdn_num = new Column();
    gdn_num.addColumnChangeListener(new MasterDataSetGdnNumColumnChangeListener());
    gdn_num.addColumnCustomEditListener(new MasterDataSetGdnNumColumnCustomEditListener());
    gdn_num.setModel("CKR.GDN_NUM");
    Column wareh_id = new Column();
    wareh_id.setVisible(0);
    wareh_id.setModel("STB.WAREH_ID");
    Column wareh_num = new Column();
    wareh_num.setVisible(0);
    wareh_num.setModel("WAREH.WAREH_NUM");
    Column wareh_name = new Column();
    wareh_name.setVisible(0);
    wareh_name.setModel("WAREH.WAREH_NAME");
    Column wareh_uid_adopted = new Column();
    wareh_uid_adopted.setModel("WAREH.UID_ADOPTED");
    wareh_uid_adopted.setVisible(0);
    Column uid_adopted_desc = new Column();
    uid_adopted_desc.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
    // Shows DESCRIPTION from logDataSet for the row whose CODE equals this row's UID_ADOPTED. The
    // other *_DESC columns below follow the same pattern, each keyed on its own code column.
    uid_adopted_desc.setPickList(new PickListDescriptor(logDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"UID_ADOPTED"}, "DESCRIPTION", true));
    Column wareh_rck_uid_reqd = new Column();
    wareh_rck_uid_reqd.setVisible(0);
    wareh_rck_uid_reqd.setModel("WAREH.RCK_UID_REQD");
    Column rck_uid_reqd_desc = new Column();
    rck_uid_reqd_desc.setPickList(new PickListDescriptor(logDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"RCK_UID_REQD"}, "DESCRIPTION", true));
    rck_uid_reqd_desc.setModel("SYS_CODE_DESC.RCK_UID_REQD_DESC");
    Column bxi_enabled = new Column();
    bxi_enabled.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    bxi_enabled.setVisible(0);
    bxi_enabled.setModel("STB.BXI_ENABLED");
    Column bxi_enabled_desc = new Column();
    bxi_enabled_desc.setPickList(new PickListDescriptor(logDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
    bxi_enabled_desc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    Column box_reqd = new Column();
    box_reqd.addColumnChangeListener(new MasterDataSetBoxReqdColumnChangeListener());
    box_reqd.setVisible(0);
    box_reqd.setModel("STB.BOX_REQD");
    Column box_reqd_desc = new Column();
    box_reqd_desc.setPickList(new PickListDescriptor(logDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"BOX_REQD"}, "DESCRIPTION", true));
    box_reqd_desc.setModel("SYS_CODE_DESC.BOX_REQD_DESC");
    Column ttl_qty = new Column();
    ttl_qty.setModel("CKR.TTL_QTY");
    Column ttl_box = new Column();
    ttl_box.setModel("CKR.TTL_BOX");
    Column rckr_id = new Column();
    rckr_id.setVisible(0);
    rckr_id.setModel("CKR.RCKR_ID");
    Column rckr_num = new Column();
    rckr_num.addColumnChangeListener(new MasterDataSetRckrNumColumnChangeListener());
    rckr_num.addColumnCustomEditListener(new MasterDataSetRckrNumColumnCustomEditListener());
    rckr_num.setModel("RCKR.RCKR_NUM");
    Column rckr_name = new Column();
    rckr_name.setModel("RCKR.RCKR_NAME");
    Column opr_id = new Column();
    opr_id.setVisible(0);
    opr_id.setModel("CKR.OPR_ID");
    Column opr_num = new Column();
    opr_num.setModel("OPR.OPR_NUM");
    Column opr_name = new Column();
    opr_name.setModel("OPR.OPR_NAME");
    Column op_time = new Column();
    op_time.setModel("CKR.OP_TIME");
    Column progress_code = new Column();
    progress_code.setVisible(0);
    progress_code.setModel("CKR.PROGRESS");
    Column progress_desc = new Column();
    progress_desc.setPickList(new PickListDescriptor(progressCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PROGRESS"}, "DESCRIPTION", true));
    progress_desc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column suspended = new Column();
    suspended.setVisible(0);
    suspended.setModel("CKR.SUSPENDED");
    Column suspended_desc = new Column();
    suspended_desc.setPickList(new PickListDescriptor(logDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"SUSPENDED"}, "DESCRIPTION", true));
    suspended_desc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column remarks = new Column();
    remarks.setModel("CKR.REMARKS");
    // TTL_QTY_SUM and TTL_BOX_SUM take their model from the per-row total columns but are renamed.
    // This keeps them from clashing with TTL_QTY and TTL_BOX, and lets the footer labels bind to
    // them by name.
    Column ttl_qty_sum = new Column();
    ttl_qty_sum.setModel("CKR.TTL_QTY");
    ttl_qty_sum.setColumnName("TTL_QTY_SUM");
    // Sums TTL_QTY over all master rows, for example rows of 10 and 15 give 25. The aggregate uses
    // no grouping columns (null), so it covers the whole data set.
    ttl_qty_sum.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    ttl_qty_sum.setCalcType(2);
    Column ttl_box_sum = new Column();
    ttl_box_sum.setModel("CKR.TTL_BOX");
    ttl_box_sum.setColumnName("TTL_BOX_SUM");
    ttl_box_sum.setAgg(new AggDescriptor(null, "TTL_BOX", new SumAggOperator()));
    ttl_box_sum.setCalcType(2);

    // The edit listener is attached before the columns are set and the data set is opened.
    this.masterDataSet.addEditListener(new MasterDataSetEditListener());
    this.masterDataSet.setColumns(new Column[] {unit_id, unit_code, unit_name, ckr_num, doc_date, gdn_num, ttl_qty, ttl_box,
        bxi_enabled, bxi_enabled_desc, box_reqd, box_reqd_desc, opr_id, opr_num, opr_name, op_time,  rckr_id, wareh_id,
        wareh_num, wareh_name, wareh_uid_adopted, uid_adopted_desc, wareh_rck_uid_reqd, rck_uid_reqd_desc,
        rckr_num, rckr_name, progress_code, progress_desc, suspended, suspended_desc,
        remarks, ttl_qty_sum, ttl_box_sum,});
    this.masterDataSet.open();

    // Pick list sources for colors and specs.
    this.tempDataSet = new StorageDataSet() ;
    this.specDataSet = new StorageDataSet() ;

    Column prod_id = new Column();
    prod_id.setVisible(0);
    prod_id.setModel("CKR_DTL.PROD_ID");
    Column prod_code = new Column();
    prod_code.setCustomEditable(true);
    prod_code.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    prod_code.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    prod_code.setModel("PRODUCT.PROD_CODE");
    Column prod_cls_id = new Column();
    prod_cls_id.setVisible(0);
    prod_cls_id.setModel("PROD_CLS.PROD_CLS_ID");
    Column prod_cls_code = new Column();
    prod_cls_code.setCustomEditable(true);
    prod_cls_code.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    prod_cls_code.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    prod_cls_code.setVisible(0);
    prod_cls_code.setModel("PROD_CLS.PROD_CLS_CODE");
    Column prod_name = new Column();
    prod_name.setEditable(false);
    prod_name.setModel("PROD_CLS.PROD_NAME");
    Column prod_cls_uid_adopted = new Column();
    prod_cls_uid_adopted.setModel("PROD_CLS.UID_ADOPTED");
    prod_cls_uid_adopted.setEditable(false);
    prod_cls_uid_adopted.setVisible(0);
    Column spec_grp_id = new Column();
    spec_grp_id.setVisible(0);
    spec_grp_id.setModel("PROD_CLS.SPEC_GRP_ID");
    Column qty_digit = new Column();
    qty_digit.setVisible(0);
    qty_digit.setModel("PROD_CLS.QTY_DIGIT");
    Column color_id = new Column();
    color_id.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    color_id.setVisible(0);
    color_id.setModel("PRODUCT.COLOR_ID");
    Column color_code = new Column();
    color_code.setCustomEditable(true);
    color_code.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // Turns COLOR_ID into COLOR_CODE for display through tempDataSet. COLOR_NAME below uses the
    // same key, so the code and the name always come from the same color row.
    color_code.setPickList(new PickListDescriptor(tempDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    color_code.setVisible(0);
    color_code.setModel("COLOR.COLOR_CODE");
    Column color_name = new Column();
    color_name.setPickList(new PickListDescriptor(tempDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    color_name.setEditable(false);
    color_name.setModel("COLOR.COLOR_NAME");
    Column edition = new Column();
    edition.setModel("PRODUCT.EDITION");
    edition.setCustomEditable(true);
    edition.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    edition.setVisible(0);
    Column edition_desc = new Column();
    edition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
    edition_desc.setEditable(false);
    edition_desc.setPickList(new PickListDescriptor(editionCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EDITION"}, "DESCRIPTION", true));
    Column spec_id = new Column();
    spec_id.setScale(0);
    spec_id.setVisible(0);
    spec_id.setModel("PRODUCT.SPEC_ID");
    Column spec_code = new Column();
    spec_code.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
        new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    spec_code.setVisible(0);
    spec_code.setModel("SPEC.SPEC_CODE");
    Column spec_num = new Column();
    spec_num.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    spec_num.setWidth(6);
    spec_num.setVisible(0);
    spec_num.setModel("SPEC.SPEC_NUM");
    Column spec_name = new Column();
    spec_name.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    spec_name.setModel("SPEC.SPEC_NAME");
    spec_name.setEditable(false);
    Column line_num = new Column();
    line_num.setVisible(0);
    line_num.setModel("CKR_DTL.LINE_NUM");
    Column row_num = new Column();
    row_num.setModel("CKR_DTL.ROW_NUM");
    row_num.setVisible(0);
    Column qty = new Column();
    qty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    qty.setModel("CKR_DTL.QTY");
    Column remarks_x = new Column();
    remarks_x.setModel("CKR_DTL.REMARKS");
    // Holds the highest LINE_NUM in the data set. With precision 6 and scale 0 it fits whole
    // numbers of up to six digits, so values up to 999999.
    Column max_line_num = new Column();
    max_line_num.setVisible(0);
    max_line_num.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    max_line_num.setCalcType(2);
    max_line_num.setScale(0);
    max_line_num.setPrecision(6);
    max_line_num.setDataType(10);
    max_line_num.setColumnName("MAX_LINE_NUM");
    // Holds the highest ROW_NUM. It is declared the same way as MAX_LINE_NUM.
    Column max_row_num = new Column();
    max_row_num.setVisible(0);
    max_row_num.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    max_row_num.setCalcType(2);
    max_row_num.setScale(0);
    max_row_num.setPrecision(6);
    max_row_num.setDataType(10);
    max_row_num.setColumnName("MAX_ROW_NUM");
    // Sums QTY over every detail row and is shown by detailQtySumLabel. For example, quantities 3,
    // 4 and 5 show 12.
    Column qty_sum = new Column();
    qty_sum.setModel("CKR_DTL.QTY");
    qty_sum.setColumnName("QTY_SUM");
    qty_sum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    qty_sum.setCalcType(2);

    // Every column is set at once before open(). The column names here must match the names the
    // bound labels and tables use.
    this.detailDataSet.setColumns(new Column[] {prod_id, prod_code, prod_cls_id, prod_cls_code, prod_name, prod_cls_uid_adopted, spec_grp_id, qty_digit,
        color_id, color_code, color_name, edition, edition_desc, spec_id, spec_code, spec_num, spec_name,
        line_num, row_num, qty, remarks_x, max_line_num, max_row_num, qty_sum});
    this.detailDataSet.open();
    // These listeners are attached only after the detail data set has been opened.
    this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    this.detailDataSet.addEditListener(new DetailDataSetEditListener());

    this.bxiDataSet2 = new StorageDataSet() ;
    Column bxi_prod_id = new Column();
    bxi_prod_id.setVisible(0);
    bxi_prod_id.setModel("CKR_DTL.PROD_ID");
    Column bxi_prod_code = new Column();
    // BXI rows use the same PRODUCT and PROD_CLS models as detail rows, but they live in their own
    // storage set, bxiDataSet2.
    bxi_prod_code.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    bxi_prod_code.setCustomEditable(true);
    bxi_prod_code.setModel("PRODUCT.PROD_CODE");
    Column bxi_prod_cls_id = new Column();
    bxi_prod_cls_id.setVisible(0);
    bxi_prod_cls_id.setModel("CKR_BXI.PROD_CLS_ID");
    Column bxi_prod_cls_code = new Column();
    bxi_prod_cls_code.setCustomEditable(true);
    bxi_prod_cls_code.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxi_prod_cls_code.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    bxi_prod_cls_code.setModel("PROD_CLS.PROD_CLS_CODE");
    Column bxi_prod_name = new Column();
    bxi_prod_name.setEditable(false);
    bxi_prod_name.setModel("PROD_CLS.PROD_NAME");
    Column bxi_prod_cls_uid_adopted = new Column();
    bxi_prod_cls_uid_adopted.setModel("PROD_CLS.UID_ADOPTED");
    bxi_prod_cls_uid_adopted.setEditable(false);
    bxi_prod_cls_uid_adopted.setVisible(0);
    Column bxi_spec_grp_id = new Column();
    bxi_spec_grp_id.setVisible(0);
    bxi_spec_grp_id.setModel("PROD_CLS.SPEC_GRP_ID");
    Column bxi_qty_digit = new Column();
    bxi_qty_digit.setVisible(0);
    bxi_qty_digit.setModel("PROD_CLS.QTY_DIGIT");
    Column bxi_color_id = new Column();
    bxi_color_id.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxi_color_id.setModel("CKR_BXI.COLOR_ID");
    bxi_color_id.setVisible(0);
    Column bxi_color_code = new Column();
    bxi_color_code.setCustomEditable(true);
    bxi_color_code.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxi_color_code.setVisible(0);
    bxi_color_code.setPickList(new PickListDescriptor(tempDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    bxi_color_code.setModel("COLOR.COLOR_CODE");
    Column bxi_color_name = new Column();
    bxi_color_name.setPickList(new PickListDescriptor(tempDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    bxi_color_name.setModel("COLOR.COLOR_NAME");
    bxi_color_name.setEditable(false);
    Column bxi_edition = new Column();
    bxi_edition.setModel("PRODUCT.EDITION");
    bxi_edition.setCustomEditable(true);
    bxi_edition.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    bxi_edition.setVisible(0);
    Column bxi_edition_desc = new Column();
    bxi_edition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxi_edition_desc.setEditable(false);
    bxi_edition_desc.setPickList(new PickListDescriptor(editionCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EDITION"}, "DESCRIPTION", true));
    // EGN_STR is stored with the BXI row. BOX.EGN_STR in the box data set uses the same name.
    Column egn_str = new Column();
    egn_str.setModel("CKR_BXI.EGN_STR");
    Column bxi_line_num = new Column();
    bxi_line_num.setVisible(0);
    bxi_line_num.setModel("CKR_BXI.LINE_NUM");
    Column sat_id = new Column();
    sat_id.setVisible(0);
    sat_id.setModel("CKR_BXI.SAT_ID");
    Column sat_num = new Column();
    sat_num.setModel("SAT.SAT_NUM");
    Column sat_name = new Column();
    sat_name.setModel("SAT.SAT_NAME");
    sat_name.setPickList(new PickListDescriptor(satDataSet,
        new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
        new String[] {"SAT_ID"}, "SAT_NAME", true));
    sat_name.setEditable(false);
    sat_name.setVisible(0);
    // The spec columns that belong to this block are renamed with the BLK_ prefix. Without the
    // rename they would collide with the SPEC_ID and SPEC_NUM columns in the same data set.
    Column blk_spec_id = new Column();
    blk_spec_id.setModel("SPEC.SPEC_ID");
    blk_spec_id.setColumnName("BLK_SPEC_ID");
    blk_spec_id.setVisible(0);
    Column blk_spec_num = new Column();
    blk_spec_num.setModel("SPEC.SPEC_NUM");
    blk_spec_num.setColumnName("BLK_SPEC_NUM");
    blk_spec_num.setCustomEditable(true);
    blk_spec_num.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    blk_spec_num.setVisible(0);
    Column blk_spec_name = new Column();
    blk_spec_name.setModel("SPEC.SPEC_NAME");
    blk_spec_name.setColumnName("BLK_SPEC_NAME");
    blk_spec_name.setEditable(false);
    // The spec name is looked up in specDataSet by BLK_SPEC_ID, not SPEC_ID, so it follows the
    // block spec rather than the product spec.
    blk_spec_name.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    blk_spec_name.setVisible(0);
    Column bxi_unit_code = new Column();
    bxi_unit_code.setEditable(false);
    bxi_unit_code.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column bxi_unit_name = new Column();
    bxi_unit_name.setEditable(false);
    bxi_unit_name.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column unit_qty = new Column();
    unit_qty.setModel("CKR_BXI.UNIT_QTY");
    unit_qty.setVisible(0);
    Column bxi_box = new Column();
    bxi_box.setModel("CKR_BXI.BOX");
    // BOX_QTY is a per-row calculated column (calc type 1), so it cannot be edited. BOX_QTY_SUM
    // below adds it up across rows.
    Column box_qty = new Column();
    box_qty.setModel("CKR_DTL.QTY");
    box_qty.setColumnName("BOX_QTY");
    box_qty.setEditable(false);
    box_qty.setCalcType(1);
    Column bxi_spec_id = new Column();
    bxi_spec_id.setVisible(0);
    bxi_spec_id.setModel("PRODUCT.SPEC_ID");
    Column bxi_spec_num = new Column();
    bxi_spec_num.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    bxi_spec_num.setVisible(0);
    bxi_spec_num.setModel("SPEC.SPEC_NUM");

    Column bxi_qty = new Column();
    bxi_qty.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    bxi_qty.setModel("EGN_TBL_DTL.QTY");
    Column bxi_remarks = new Column();
    bxi_remarks.setModel("CKR_BXI.REMARKS");
    // This column has the same name, MAX_LINE_NUM, as the one in the detail data set. Each one is
    // computed only within its own data set.
    Column bxi_max_line_num = new Column();
    bxi_max_line_num.setVisible(0);
    bxi_max_line_num.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    bxi_max_line_num.setCalcType(2);
    bxi_max_line_num.setScale(0);
    bxi_max_line_num.setPrecision(6);
    bxi_max_line_num.setDataType(10);
    bxi_max_line_num.setColumnName("MAX_LINE_NUM");
    Column box_sum = new Column();
    box_sum.setVisible(0);
    box_sum.setModel("CKR_BXI.BOX");
    box_sum.setColumnName("BOX_SUM");
    // Sums BOX over all BXI rows, for example 2 and 3 boxes give 5.
    box_sum.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    box_sum.setCalcType(2);
    Column box_qty_sum = new Column();
    box_qty_sum.setVisible(0);
    box_qty_sum.setModel("CKR_DTL.QTY");
    box_qty_sum.setColumnName("BOX_QTY_SUM");
    // Aggregates the calculated BOX_QTY column rather than a stored one, so it changes whenever a
    // row's BOX_QTY is recalculated.
    box_qty_sum.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    box_qty_sum.setCalcType(2);
    // The column order here sets the default column order of the BXI table.
    this.bxiDataSet2.setColumns(new Column[] {bxi_prod_id, bxi_prod_code, bxi_prod_cls_id, bxi_prod_cls_code, bxi_prod_name, bxi_prod_cls_uid_adopted,
        bxi_spec_grp_id, bxi_qty_digit, bxi_color_id, bxi_color_code, bxi_color_name, bxi_edition, bxi_edition_desc,
        bxi_line_num, sat_id, sat_num, sat_name, unit_qty, egn_str, blk_spec_id, blk_spec_num, blk_spec_name,
        bxi_spec_id, bxi_spec_num, bxi_unit_code, bxi_unit_name, bxi_qty,
        bxi_box, box_qty, bxi_remarks, bxi_max_line_num, box_sum, box_qty_sum});
    this.bxiDataSet2.open();

    this.boxDataSet = new StorageDataSet() ;
    // The box edit listener is attached before the columns are set and the data set is opened.
    this.boxDataSet.addEditListener(new BoxDataSetEditListener());
    Column stb_box_code = new Column();
    stb_box_code.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
    stb_box_code.setModel("STB_BOX.BOX_CODE");
    Column line_num_x_x_x_x = new Column();
    line_num_x_x_x_x.setVisible(0);
    line_num_x_x_x_x.setModel("STB_BOX.LINE_NUM");
    Column box = new Column();
    box.setVisible(0);
    box.setModel("STB_BOX.BOX");
    Column bxi_enabled_x = new Column();
    bxi_enabled_x.setVisible(0);
    bxi_enabled_x.setModel("BOX.BXI_ENABLED");
    Column prod_cls_id_x = new Column();
    prod_cls_id_x.setVisible(0);
    prod_cls_id_x.setModel("BOX.PROD_CLS_ID");
    Column color_id_x = new Column();
    color_id_x.setModel("BOX.COLOR_ID");
    color_id_x.setVisible(0);
    Column egn_str_x = new Column();
    egn_str_x.setVisible(0);
    egn_str_x.setModel("BOX.EGN_STR");
    Column sat_id_x = new Column();
    sat_id_x.setVisible(0);
    sat_id_x.setModel("BOX.SAT_ID");
    Column max_line_num_x = new Column();
    max_line_num_x.setVisible(0);
    // Holds the highest LINE_NUM among the box rows.
    max_line_num_x.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    max_line_num_x.setCalcType(2);
    max_line_num_x.setScale(0);
    max_line_num_x.setPrecision(6);
    max_line_num_x.setDataType(10);
    max_line_num_x.setColumnName("MAX_LINE_NUM");
    this.boxDataSet.setColumns(new Column[] {stb_box_code, line_num_x_x_x_x, box, bxi_enabled_x, prod_cls_id_x, color_id_x, egn_str_x, sat_id_x, max_line_num_x});
    this.boxDataSet.open();

    // UID rows can only be deleted here, not inserted or edited.
    this.uidDataSet = new StorageDataSet() ;
    this.uidDataSet.addEditListener(new UidDataSetEditListener());
    // Inserting and updating are switched off, so the UID table can only view or delete rows.
    uidDataSet.setEnableInsert(false);
    uidDataSet.setEnableUpdate(false);
    Column prod_uid = new Column();
    prod_uid.setModel("CKR_UID.PROD_UID");
    Column prod_id_x = new Column();
    prod_id_x.setModel("CKR_UID.PROD_ID");
    prod_id_x.setVisible(0);
    Column line_num_x_x = new Column();
    line_num_x_x.setModel("RLB_UID.LINE_NUM");
    line_num_x_x.setVisible(0);
    this.uidDataSet.setColumns(new Column[] {prod_uid, prod_id_x, line_num_x_x});
    this.uidDataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("CKR"));

    formFooterPanel.setLayout(new BorderLayout());

    GridBagLayout gridBagLayout = new GridBagLayout();
    // The columns and rows of width 5 act as fixed gaps around the summary cells.
    gridBagLayout.rowHeights = new int[] {5, 5, 5};
    gridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout);

    formPane.setResizeWeight(0);
    gridBagLayout = new GridBagLayout();
    // The gap columns are 0, 3, 6 and 9. Labels go in columns 1, 4 and 7, and fields in 2, 5 and
    // 8, as the constraints below use. The 5-wide rows 1 and 3 separate rows 0 and 2.
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout.rowHeights = new int[] {0, 5, 0, 5};
    masterPanel.setLayout(gridBagLayout);

    // The list table's preferred size is a multiple of the row height, 12 wide and 10 high. With a
    // 20-pixel row, for example, this gives 240 by 200.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                                                     listTable.getRowHeight() * 10));

    gridBagLayout = new GridBagLayout();
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout);

    // The detail table's preferred size is 32 by 13 row heights. The BXI, box and UID tables use
    // the same size, so the tabs keep one size as you switch between them.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
                                                       detailTable.getRowHeight() * 13));

    ckrNumLabel = new JLabel();
    ckrNumLabel.setText(DataModel.getDefault().getLabel("CKR.CKR_NUM"));
    masterPanel.add(ckrNumLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    ckrNumField = new JdbTextField();
    ckrNumField.setDataSet(masterDataSet);
    // The number is shown but cannot be typed into here.
    ckrNumField.setEditable(false);
    ckrNumField.setColumnName("CKR_NUM");
    masterPanel.add(ckrNumField,
        new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("CKR.DOC_DATE"));
    masterPanel.add(docDateLabel,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    masterPanel.add(docDateField,
        new GridBagConstraints(5, 0, 1, 1, 0.3, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    gdnNumLabel = new JLabel();
    // Only the GDN label uses the active caption color, which sets it apart from the other master
    // labels.
    gdnNumLabel.setForeground(SystemColor.activeCaption);
    gdnNumLabel.setText(DataModel.getDefault().getLabel("CKR.GDN_NUM"));
    masterPanel.add(gdnNumLabel,
        new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
            0, 0));
    gdnNumPanel = new JPanel();
    gdnNumPanel.setLayout(new BorderLayout());
    masterPanel.add(gdnNumPanel,
        new GridBagConstraints(8, 0, 1, 1, 0.3, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    // The field sits in the center of gdnNumPanel and the find button sits east of it, so the
    // field takes up the extra width.
    gdnNumField = new JdbTextField();
    gdnNumField.addMouseListener(new GdnNumMouseListener());
    gdnNumField.setColumns(8);
    gdnNumField.setDataSet(masterDataSet);
    gdnNumField.setColumnName("GDN_NUM");
    gdnNumPanel.add(gdnNumField);
    gdnNumButton = new JdbButton();
    // The button is bound to the GDN_NUM column, which has a custom edit listener.
    gdnNumButton.setDataSet(masterDataSet);
    gdnNumButton.setColumnName("GDN_NUM");
    gdnNumButton.setMargin(new Insets(0, 0, 0, 0));
    gdnNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    gdnNumPanel.add(gdnNumButton, BorderLayout.EAST);
    rckrNumLabel = new JLabel();
    rckrNumLabel.setText(DataModel.getDefault().getLabel("RCKR.RCKR_NUM"));
    masterPanel.add(rckrNumLabel,
        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
            0, 0));
    rckrNumPanel = new JPanel();
    rckrNumPanel.setLayout(new BorderLayout());
    masterPanel.add(rckrNumPanel,
        new GridBagConstraints(2, 2, 1, 1, 0.2, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    rckrNumField = new JdbTextField();
    rckrNumField.setDataSet(masterDataSet);
    rckrNumField.setColumnName("RCKR_NUM");
    rckrNumPanel.add(rckrNumField);
    rckrNumButton = new JdbButton();
    rckrNumButton.setDataSet(masterDataSet);
    rckrNumButton.setColumnName("RCKR_NUM");
    rckrNumButton.setMargin(new Insets(0, 0, 0, 0));
    rckrNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    rckrNumPanel.add(rckrNumButton, BorderLayout.EAST);
    rckrNameLabel = new JLabel();
    rckrNameLabel.setText(DataModel.getDefault().getLabel("RCKR.RCKR_NAME"));
    masterPanel.add(rckrNameLabel,
        new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    rckrNameField = new JdbTextField();
    rckrNameField.setDataSet(masterDataSet);
    rckrNameField.setColumnName("RCKR_NAME");
    rckrNameField.setEditable(false);
    masterPanel.add(rckrNameField,
        new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));

    detailToolBar.addSeparator();
    detailImportFromDcButton = new JButton();
    detailImportFromDcButton.setAction(detailImportFromDcAction);
    // The text is cleared after setAction, because setAction copies the action's name onto the
    // button. Clearing it leaves the button showing only its icon. The same applies to the other
    // toolbar buttons.
    detailImportFromDcButton.setText("");
    detailToolBar.add(detailImportFromDcButton);
    detailToolBar.addSeparator();
    detailAssisInfoCheckBox = new JCheckBox();
    detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheckBox);
    detailAssisInputCheckBox = new JCheckBox();
    detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheckBox);
    autoRefreshCheckBox = new JCheckBox();
    autoRefreshCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    // This checkbox reacts through an action listener, unlike the item listeners on the assistance
    // checkboxes.
    autoRefreshCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(autoRefreshCheckBox);

    contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(contentPanel, BorderLayout.NORTH);

    pssInfoPanel = new PssInfoPanel();
    contentPanel.add(pssInfoPanel, BorderLayout.NORTH);
    // The info and input panels start hidden, and their checkboxes show them.
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    contentPanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);

    detailTtlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlQtyLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_QTY"));
    detailQtySumLabel = new JdbLabel();
    detailQtySumLabel.setDataSet(detailDataSet);
    detailQtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(detailQtySumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    detailSummarySpacerPanel = new JPanel();
    // The spacer has weight 1.0, so it takes the extra width and keeps the sum labels packed to
    // the left.
    detailSummaryExtendedPanel.add(detailSummarySpacerPanel,
        new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));

    footerWestPanel = new JPanel();
    formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
    progressDescLabel = new JdbLabel();
    footerWestPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    suspendedLabel = new JLabel();
    // The suspended caption is drawn in red.
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    footerWestPanel.add(suspendedLabel);

    buttonPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {5, 5, 5};
    gridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5};
    buttonPanel.setLayout(gridBagLayout);
    formFooterPanel.add(buttonPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    buttonPanel.add(oprLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    buttonPanel.add(oprNumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    oprNameLabel = new JdbLabel();
    buttonPanel.add(oprNameLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);

    // The toolbar title is the TOOL_BAR_OF caption pattern filled in with the BXI caption.
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiBatchAction);
    bxiBatchButton.setText("");
    bxiToolBar.add(bxiBatchButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();
    bxiImportFromDcButton = new JButton();
    bxiImportFromDcButton.setAction(bxiImportFromDcAction);
    bxiImportFromDcButton.setText("");
    bxiToolBar.add(bxiImportFromDcButton);
    bxiToolBar.addSeparator();
    bxiAssisInputCheckBox = new JCheckBox();
    bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheckBox);

    bxiTableScrollPane = new TableScrollPane();
    bxiPanel.add(bxiTableScrollPane);
    auxTable = new JdbTable();
    auxTable.setName("bxiTable");

    // The detail table view gets its own navigation and key validation listeners.
    this.detailTdDataSet = new TdDataSet();
    this.detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    this.detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

    // Table view over the BXI storage data set.
    bxiDataSet = new TdDataSet();
    bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    bxiDataSet.setDataSet(bxiDataSet2);

    bxiTableScrollPane.setViewportView(auxTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(auxTable.getRowHeight() * 32,
        auxTable.getRowHeight() * 13));
    // The BXI table shows the table view, not bxiDataSet2 directly.
    auxTable.setDataSet(bxiDataSet);
    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

    bxiSummaryWestPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {5, 5, 5};
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    bxiSummaryWestPanel.setLayout(gridBagLayout);
    bxiSouthPanel.add(bxiSummaryWestPanel, BorderLayout.WEST);
    bxiTtlBoxCaptionLabel = new JLabel();
    bxiSummaryWestPanel.add(bxiTtlBoxCaptionLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    bxiTtlBoxCaptionLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_BOX"));
    bxiTtlBoxLabel = new JdbLabel();
    bxiTtlBoxLabel.setDataSet(bxiDataSet);
    // Shows 0 until a value is set. No column name is bound to this label here.
    bxiTtlBoxLabel.setText("0");
    bxiSummaryWestPanel.add(bxiTtlBoxLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    bxiTtlQtyCaptionLabel = new JLabel();
    bxiTtlQtyCaptionLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_QTY"));
    bxiSummaryWestPanel.add(bxiTtlQtyCaptionLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    bxiTtlQtyLabel = new JdbLabel();
    bxiTtlQtyLabel.setDataSet(bxiDataSet);
    bxiSummaryWestPanel.add(bxiTtlQtyLabel,
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    bxiTtlQtyLabel.setText("0");

    bxiSummaryEastPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {5, 5, 5};
    gridBagLayout.columnWidths = new int[] {5, 5, 5, 5};
    bxiSummaryEastPanel.setLayout(gridBagLayout);
    bxiSouthPanel.add(bxiSummaryEastPanel, BorderLayout.EAST);
    bxiLineCountCaptionLabel = new JLabel();
    bxiLineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiSummaryEastPanel.add(bxiLineCountCaptionLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    bxiLineCountLabel = new JLabel();
    // The line and row counts are plain labels that start at 0. Nothing here binds them to a data
    // set.
    bxiLineCountLabel.setText("0");
    bxiSummaryEastPanel.add(bxiLineCountLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));

    boxPanel = new JPanel();
    boxPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"), null, boxPanel, null);
    boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BOX")));
    // PAGE_START and PAGE_END are the same as NORTH and SOUTH in a left-to-right layout.
    boxPanel.add(boxToolBar, BorderLayout.PAGE_START);
    boxNewButton = new JButton();
    boxNewButton.setAction(boxNewAction);
    boxNewButton.setText("");
    boxToolBar.add(boxNewButton);
    boxDeleteButton = new JButton();
    boxDeleteButton.setAction(boxDeleteAction);
    boxDeleteButton.setText("");
    boxToolBar.add(boxDeleteButton);
    boxClearButton = new JButton();
    boxClearButton.setAction(boxClearAction);
    boxClearButton.setText("");
    boxToolBar.add(boxClearButton);
    boxToolBar.addSeparator();
    boxImportFromDcButton = new JButton();
    boxImportFromDcButton.setAction(boxImportFromDcAction);
    boxImportFromDcButton.setText("");
    boxToolBar.add(boxImportFromDcButton);
    boxToolBar.addSeparator();
    boxAssisInputCheckBox = new JCheckBox();
    boxAssisInputCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
    boxAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    boxToolBar.add(boxAssisInputCheckBox);

    boxLastPanel = new JPanel();
    boxLastPanel.setLayout(new BorderLayout());
    boxPanel.add(boxLastPanel, BorderLayout.PAGE_END);

    boxSummaryWestPanel = new JPanel();
    boxLastPanel.add(boxSummaryWestPanel);
    boxSummaryEastPanel = new JPanel();
    boxLastPanel.add(boxSummaryEastPanel, BorderLayout.EAST);
    boxLineCountCaptionLabel = new JLabel();
    boxLineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    boxSummaryEastPanel.add(boxLineCountCaptionLabel);
    boxLineCountLabel = new JLabel();
    boxLineCountLabel.setText("0");
    boxSummaryEastPanel.add(boxLineCountLabel);

    boxTableScrollPane = new TableScrollPane();
    boxPanel.add(boxTableScrollPane, BorderLayout.CENTER);
    boxTable = new JdbTable();
    boxTable.setName("boxTable");
    boxTable.setDataSet(boxDataSet);
    boxTableScrollPane.setViewportView(boxTable);
    boxTableScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32,
        boxTable.getRowHeight() * 13));
    // The BXI input panel sits above the BXI summary, and the box input panel above the box
    // summary. Both start hidden until their checkboxes are selected.
    bxiInputPanelHolder = new JPanel();
    bxiInputPanelHolder.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiInputPanelHolder, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputPanelHolder.add(productBxiInputPanel, BorderLayout.SOUTH);
    productBxiInputPanel.setVisible(false);
    boxInputPanelHolder = new JPanel();
    boxInputPanelHolder.setLayout(new BorderLayout());
    boxLastPanel.add(boxInputPanelHolder, BorderLayout.NORTH);
    boxInputPanel = new BoxInputPanel();
    boxInputPanelHolder.add(boxInputPanel, BorderLayout.SOUTH);
    boxInputPanel.setVisible(false);

    rckUidPanel = new JPanel();
    rckUidPanel.setLayout(new BorderLayout());
    // The tab caption is the INFO_OF pattern filled in with the UID caption.
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("UID")), null, rckUidPanel, null);

    uidToolBar = new JToolBar();
    rckUidPanel.add(uidToolBar, BorderLayout.NORTH);
    uidDeleteButton = new JButton();
    uidDeleteButton.setAction(uidDeleteAction);
    uidDeleteButton.setText("");
    uidToolBar.add(uidDeleteButton);
    uidClearButton = new JButton();
    uidClearButton.setAction(uidClearAction);
    uidClearButton.setText("");
    uidToolBar.add(uidClearButton);

    uidTableScrollPane = new TableScrollPane();
    rckUidPanel.add(uidTableScrollPane, BorderLayout.CENTER);
    uidTable = new JdbTable();
    uidTable.setName("uidTable");
    uidTable.setDataSet(uidDataSet);
    uidTableScrollPane.setViewportView(uidTable);
    uidTableScrollPane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 32,
        uidTable.getRowHeight() * 13));
    uidSummaryPanel = new JPanel();
    uidSummaryPanel.setLayout(new BorderLayout());
    rckUidPanel.add(uidSummaryPanel, BorderLayout.PAGE_END);
    uidSummaryGridPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {5, 0, 5};
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
    uidSummaryGridPanel.setLayout(gridBagLayout);
    uidSummaryPanel.add(uidSummaryGridPanel, BorderLayout.EAST);
    uidRowCountCaptionLabel = new JLabel();
    uidRowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    uidSummaryGridPanel.add(uidRowCountCaptionLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    uidRowCountLabel = new JLabel();
    uidRowCountLabel.setText("0");
    uidSummaryGridPanel.add(uidRowCountLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));

    basicInfoPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {5, 5, 5, 5, 5};
    gridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    basicInfoPanel.setLayout(gridBagLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumnName("TTL_QTY");
    basicInfoPanel.add(ttlQtyField,
        new GridBagConstraints(2, 1, 1, 1, 0.4, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    ttlBoxField = new JdbTextField();
    ttlBoxField.setColumns(8);
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setEditable(false);
    ttlBoxField.setColumnName("TTL_BOX");
    basicInfoPanel.add(ttlBoxField,
        new GridBagConstraints(5, 1, 1, 1, 0.6, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("CKR.OP_TIME"));
    basicInfoPanel.add(opTimeLabel,
        new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setEditable(false);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumns(12);
    opTimeField.setColumnName("OP_TIME");
    basicInfoPanel.add(opTimeField,
        new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    basicInfoEastSpacerPanel = new JPanel();
    // This spacer has weight 1.0 horizontally and takes up the remaining width.
    basicInfoPanel.add(basicInfoEastSpacerPanel,
        new GridBagConstraints(7, 1, 2, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    basicInfoSpacerPanel = new JPanel();
    // This spacer spans five columns with vertical weight 1.0, pushing the fields to the top of
    // the tab.
    basicInfoPanel.add(basicInfoSpacerPanel,
        new GridBagConstraints(1, 4, 5, 1, 0.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
            0, 0));

    controlInfoTabPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {5, 0, 5};
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    controlInfoTabPanel.setLayout(gridBagLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoTabPanel, null);

    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("STB.BXI_ENABLED"));
    controlInfoTabPanel.add(bxiEnabledLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    bxiEnabledComboBox = new JdbComboBox();
    bxiEnabledComboBox.setDataSet(masterDataSet);
    // The prototype value of ten 'A' characters sets the combo box width, whatever the
    // descriptions are. These combos are disabled, so they only display values.
    bxiEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    bxiEnabledComboBox.setEnabled(false);
    bxiEnabledComboBox.setColumnName("BXI_ENABLED_DESC");
    controlInfoTabPanel.add(bxiEnabledComboBox,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    boxReqdLabel = new JLabel();
    boxReqdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_REQD"));
    controlInfoTabPanel.add(boxReqdLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    boxReqdComboBox = new JdbComboBox();
    boxReqdComboBox.setEnabled(false);
    boxReqdComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    boxReqdComboBox.setDataSet(masterDataSet);
    boxReqdComboBox.setColumnName("BOX_REQD_DESC");
    controlInfoTabPanel.add(boxReqdComboBox,
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    controlInfoSpacerPanel = new JPanel();
    controlInfoSpacerPanel.setLayout(new BorderLayout());
    // The spacer fills in both directions and keeps the two combo boxes at the top left.
    controlInfoTabPanel.add(controlInfoSpacerPanel,
        new GridBagConstraints(6, 1, 1, 2, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
            0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("CKR.REMARKS"), null, remarksPanel, null);

    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksTextArea = new JdbTextArea();
    remarksTextArea.setDataSet(masterDataSet);
    remarksTextArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksTextArea);

    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    redoMenuItem = new JMenuItem();
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);

    extOpMenu.addSeparator();

    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);

    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    extOpMenu.add(resumeMenuItem);

    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {0, 5};
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
    searchPanel.setLayout(gridBagLayout);
    searchCkrNumLabel = new JLabel();
    searchCkrNumLabel.setText(DataModel.getDefault().getLabel("CKR.CKR_NUM"));
    searchPanel.add(searchCkrNumLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    searchFieldPanel = new JPanel();
    searchFieldPanel.setLayout(new BorderLayout());
    searchPanel.add(searchFieldPanel,
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    // This search field is not bound to any data set. Its text is read by the search button's
    // listener.
    ckrNumField2 = new JTextField();
    ckrNumField2.setColumns(10);
    searchFieldPanel.add(ckrNumField2, BorderLayout.CENTER);
    ckrNumSearchButton = new JButton();
    ckrNumSearchButton.addActionListener(new CkrNumSearchButtonAction());
    ckrNumSearchButton.setMargin(new Insets(0, 0, 0, 0));
    ckrNumSearchButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    searchFieldPanel.add(ckrNumSearchButton, BorderLayout.EAST);
    searchSpacerPanel = new JPanel();
    searchSpacerPanel.setLayout(new BorderLayout());
    searchPanel.add(searchSpacerPanel,
        new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));

    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    ttlQtySumLabel = new JdbLabel();
    ttlQtySumLabel.setDataSet(masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    ttlQtySumLabel.setText("0");
    footerExtendedPanel.add(ttlQtySumLabel,
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    footerTtlBoxCaptionLabel = new JLabel();
    footerTtlBoxCaptionLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_BOX"));
    footerExtendedPanel.add(footerTtlBoxCaptionLabel,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    ttlBoxSumLabel = new JdbLabel();
    ttlBoxSumLabel.setDataSet(masterDataSet);
    ttlBoxSumLabel.setColumnName("TTL_BOX_SUM");
    ttlBoxSumLabel.setText("0");
    footerExtendedPanel.add(ttlBoxSumLabel,
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    footerSpacerPanel = new JPanel();
    // The footer spacer has weight 1.0 and takes the extra width to the right of the totals.
    footerExtendedPanel.add(footerSpacerPanel,
        new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));

    ttlBoxSumLabel = new JdbLabel();
    ttlBoxSumLabel.setDataSet(masterDataSet);
    ttlBoxSumLabel.setColumnName("TTL_BOX_SUM");
    ttlBoxSumLabel.setText("0");
    footerExtendedPanel.add(ttlBoxSumLabel,
        new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
  }
}
