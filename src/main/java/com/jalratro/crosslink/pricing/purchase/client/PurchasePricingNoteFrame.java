/*
 * Edits purchase pricing notes in a master-detail frame. Each note row holds scope, export type,
 * validity dates and workflow state. Below it sit two detail sets: product lines with unit price,
 * discount rate and final price, and the vendors the note applies to. prepareData fetches code
 * lists and parameters, and prepared loads them into the lookup sets behind the pick lists. Column
 * listeners look up products and vendors as codes are entered, and keep the three prices
 * consistent through recalcPrices. Workflow actions call a remote method of the same name on a
 * worker and reload each note; the copy action fills buffers that afterInsert drains into the next
 * new note.
 */
package com.jalratro.crosslink.pricing.purchase.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductClassInputListener;
import com.jalratro.crosslink.assistant.client.ProductClassInputPanel;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePricingNote;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

/**
 * 采购价格单Frame
 */
public class PurchasePricingNoteFrame extends MasterDetailFrame {
  /**
   * Container placed at the north of the detail footer; it holds the product-class input
   * assistant, which stays hidden until the assistant check box is ticked.
   */
  private JPanel assisInputPanel;

  /**
   * Input assistant for product lines. The listener installed in the constructor turns each record
   * it delivers into a detail line. Its accumulative switch is hidden, but the listener still
   * reads it.
   */
  private ProductClassInputPanel productClassInputPanel;

  /**
   * Holds the assistant record for the line being inserted by the assistant listener. It is set
   * back to null when the record matched an existing line instead of creating one.
   */
  private Record inputRecord = null;

/** 采购价格单编号 */
  private JLabel ppnNumLabel;
/** 采购价格单编号 */
  private JdbTextField ppnNumField;

  private JLabel docDateLabel;

  private JdbTextField docDateField;

  private JMenuItem confirmMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem abolishMenuItem;

  private JMenuItem executeMenuItem;

  private JMenuItem resumeMenuItem;
/** 左页脚面板 */
  private JPanel footerLeftPanel;

  private JdbLabel progressDescLabel;

  private JLabel suspendedLabel;

  private JLabel cancelledLabel;
/** 右页脚面板 */
  private JPanel footerRightPanel;

  private JLabel oprLabel;

  private JdbLabel oprNumLabel;

  private JdbLabel oprNameLabel;

  private JLabel chkrLabel;

  private JdbLabel chkrNumLabel;

  private JdbLabel chkrNameLabel;

  private JLabel extrLabel;

  private JdbLabel extrNumLabel;

  private JdbLabel extrNameLabel;

  private JPanel summaryPanel;

  private JLabel prcRsnLabel;

  private JdbComboBox prcRsnComboBox;

  private JLabel prcScpLabel;

  private JdbComboBox prcScpComboBox;

  private JLabel rsvUnitLabel;

  private JdbComboBox rsvUnitComboBox;

  private StorageDataSet progressDataSet;

  private StorageDataSet xpTypeDataSet;

  private StorageDataSet prcScpDataSet;

  private StorageDataSet prcPlcyDataSet;

  private StorageDataSet booleanDataSet;

  private StorageDataSet prcRsnDataSet;

  /**
   * Product record chosen in a dialog or a batch and shared with the product-code change listener.
   * When its code equals the value being validated, the listener reuses it instead of calling
   * ProductClassHelper. The listener sets it back to null after filling the line.
   */
  private Record prodClsRecord = null;

  /**
   * Vendor record shared in the same way between the vendor dialogs and the vendor-number change
   * listener. It is cleared only after a vendor passes the permission check and its id and name
   * have been written.
   */
  private Record venderRecord = null;

  /**
   * Name of the column whose change started the running recalcPrices call, or null when no
   * calculation is under way.
   */
  private String calcColumnName = null;

  private JLabel opTimeLabel;

  private JdbTextField opTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField chkTimeField;

  private JButton scpBatchButton;

  private JdbDatePicker expdDatePicker;

  private JdbTextField execTimeField;

  private JdbDatePicker effDatePicker;
/** 备注 */
  private JdbTextArea remarksArea;

  private JLabel expdDateLabel;

  private JLabel effDateLabel;

  private JLabel rowCountValueLabel;
/** 备注 */
  private JScrollPane remarksScrollPane;
/** 适用供应商 */
  private JPanel scpCountPanel;
/** 适用供应商 */
  private JPanel scpFlowPanel;
/** 适用供应商 */
  private JPanel scpFooterPanel;

  private StorageDataSet editionDataSet;
/** 输入助手选项 */
  private JCheckBox assisInputCheckBox;
/** 备注 */
  private JPanel remarksPanel;
/** 适用供应商 */
  private JPanel scpPanel;
/** 基本信息 */
  private JPanel basicPanel;

  private JLabel xpTypeLabel;

  private JdbComboBox xpTypeComboBox;

/** 适用供应商 */
  private StorageDataSet scpDataSet;
/** 基本信息 */
  private JPanel basicFillerPanel;
/** 适用供应商 */
  private JdbTable scpTable;
/** 适用供应商 */
  private TableScrollPane scpTableScrollPane;

  private JButton scpClearButton;

  private JButton scpDeleteButton;

  private JButton scpNewButton;
/** 适用供应商 */
  private JToolBar scpToolBar;

  private JLabel execTimeLabel;

  private JLabel rowCountLabel;

  /**
   * Pricing-policy code records kept from prepareData. The code of the first record is the default
   * policy for batch-added lines and for lines saved without a policy.
   */
  private RecordSet prcPlcyRecords = null;

/** 日期筛选器缺省值（过去几天），小于等于0表示不设默认值 */
  private int defaultDaysInDocFilter = -1;

  /**
   * Whether product-class input locks on a wrong formula. It is read from a patterned parameter
   * under the key "PPN" and handed to the input assistant in prepared.
   */
  private boolean freezeAtWrong;

  /**
   * Formula for the extended product-class columns of this note type. The same value is used to
   * add, clear and fill those columns in the detail set.
   */
  private String productClassFormula;

  /**
   * Copy of the current master row made by the copy action, with number, date, checker, executor,
   * times and state fields cleared. afterInsert writes it into the new row and then sets it back
   * to null.
   */
  private Record dittoRecord = null;

  /**
   * Product lines saved by the copy action, or null when the source note had none; afterInsert
   * consumes it and resets it.
   */
  private RecordSet dittoDetailRecords = null;

  /**
   * Vendor rows saved by the copy action, handled the same way as the copied product lines.
   */
  private RecordSet dittoScpRecords = null;

  /**
   * The action objects are created by field initializers, which run before the constructor body,
   * so initComponents can attach them to menu items and buttons. invokeNoteAction tells them apart
   * by their class.
   */
  private ExecuteAction executeAction = new ExecuteAction();

  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  private DittoAction dittoAction = new DittoAction();

  private ScpNewAction scpNewAction = new ScpNewAction();

  private ScpBatchAction scpBatchAction = new ScpBatchAction();

  private ScpDeleteAction scpDeleteAction = new ScpDeleteAction();

  private ScpClearAction scpClearAction = new ScpClearAction();
/** 复制 */
  private JMenuItem dittoMenuItem;

  /**
   * 创建采购价格单Frame实例。 <br>
   * 主要完成关联表格和数据集、定义字段、打开表格、设置标题、设置界面、<br>
   * 生成菜单以及工具栏。
   */
  public PurchasePricingNoteFrame() {
    // pack() below resizes the frame to the preferred sizes set in initComponents, so mainly the
    // origin of these bounds remains.
    setBounds(0, 0, 800, 600);

    // A failure while building the components is printed and not rethrown, so construction
    // continues with whatever was created before the exception.
    try {
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();

    // Registered after initComponents has opened and bound the data sets. The listener fills unit,
    // export type, scope and reserve unit on each inserted note.
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    // Only the accumulative switch is hidden from the user; the listener below still asks
    // isAccumulative to choose between reusing a line and inserting one.
    productClassInputPanel.setAccumulativeVisible(false);
    productClassInputPanel.listener = new ProductClassInputListener() {
      public void input(RecordSet recs) {
        // Assistant input is ignored, without any message, while the detail table is not editable.
        if (!detailTable.isEditable())
          return;

        // The row being edited is posted first, so the new lines are not mixed into a half-filled
        // row.
        detailDataSet.post();

        // A one-column DataRow on PROD_CLS_CODE serves as the search key for locate when
        // accumulating.
        DataRow row = new DataRow(detailDataSet, "PROD_CLS_CODE");
        for (int i = 0; i < recs.recordCount(); ++ i) {
          inputRecord = recs.getRecord(i);
          String prodClsCode = inputRecord.getField("PROD_CLS_CODE").getString();

          // True when the code already has a line, which means no new row is inserted for this
          // record.
          boolean flag = false;
          if (productClassInputPanel.isAccumulative()) {
            row.setString("PROD_CLS_CODE", prodClsCode);
            if (detailDataSet.locate(row, 32)) {
              flag = true;

              // The matching line is put into edit mode and posted again without any column being
              // written between the two calls.
              detailDataSet.editRow();

              detailDataSet.post();

              inputRecord = null;

              // Moves to the row the cursor already stands on, the located line, before the next
              // record is handled.
              detailDataSet.goToRow(detailDataSet.getRow());
            }
          }

          if (!flag) {
            // Setting PROD_CLS_CODE on the new row triggers the product-code change listener.
            // Unless prodClsRecord still holds a record with this same code, that listener looks
            // the code up and fills id, name, edition and prices before the post.
            detailDataSet.insertRow(false);
            inputRecord = recs.getRecord(i);
            detailDataSet.setString("PROD_CLS_CODE", prodClsCode);
            detailDataSet.post();
          }
        }
      }
    };
  }

  /**
   * Defines the columns of the master, product-line and vendor data sets and opens them. It then
   * builds the master form, the detail tabs, the footers and the extra operations menu. Each code
   * column is paired with a visible description column. Its pick list maps a CODE from a lookup
   * set to its DESCRIPTION and writes the chosen code back. Those lookup sets stay empty until
   * prepared fills them.
   */
  private void initComponents() throws Exception {

    /**
     * 采购价格单加载数据集
     */
    booleanDataSet = new StorageDataSet();
    xpTypeDataSet = new StorageDataSet();
    prcScpDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    prcPlcyDataSet = new StorageDataSet();
    prcRsnDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();

    // The columns of UNIT_ID, PRC_SCP, RSV_UNIT, PRC_RSN and the person ids hold codes or ids.
    // Users see and choose the matching description or number columns instead.
    Column column = new Column();
    column.setVisible(0);
    column.setModel("PPN.UNIT_ID");
    Column column2 = new Column();
    column2.setModel("PPN.PPN_NUM");
    Column column3 = new Column();
    column3.setModel("PPN.DOC_DATE");
    Column column4 = new Column();
    // Any change of PRC_SCP empties the vendor rows and refreshes the row status through this
    // listener.
    column4.addColumnChangeListener(new MasterDataSetPrcScpColumnChangeListener());
    column4.setVisible(0);
    column4.setModel("PPN.PRC_SCP");
    Column column5 = new Column();
    // Picking a scope description from prcScpDataSet writes its CODE into PRC_SCP, which fires the
    // scope listener attached above.
    column5.setPickList(
        new PickListDescriptor(prcScpDataSet,
                               new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"PRC_SCP"},
                               "DESCRIPTION",
                               true));
    column5.setModel("SYS_CODE_DESC.PRC_SCP_DESC");
    Column column5a = new Column();
    column5a.setModel("PPN.XP_TYPE");
    Column column5b = new Column();
    column5b.setPickList(
        new PickListDescriptor(xpTypeDataSet,
                               new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"XP_TYPE"},
                               "DESCRIPTION", true));
    column5b.setModel("SYS_CODE_DESC.XP_TYPE_DESC");
    Column column6 = new Column();
    column6.setVisible(0);
    column6.setModel("PPN.RSV_UNIT");
    Column column7 = new Column();
    column7.setPickList(
        new PickListDescriptor(booleanDataSet,
                               new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"RSV_UNIT"},
                               "DESCRIPTION",
                               true));
    column7.setModel("SYS_CODE_DESC.RSV_UNIT_DESC");
    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("PPN.PRC_RSN");
    Column column9 = new Column();
    column9.setPickList(
        new PickListDescriptor(prcRsnDataSet,
                               new String[] {"CODE"},
                               new String[] {"DESCRIPTION"},
                               new String[] {"PRC_RSN"},
                               "DESCRIPTION",
                               true));
    column9.setModel("SYS_CODE_DESC.PRC_RSN_DESC");
    Column column10 = new Column();
    column10.setModel("PPN.EFF_DATE");
    Column column11 = new Column();
    column11.setModel("PPN.EXPD_DATE");
    Column column12 = new Column();
    column12.setVisible(0);
    column12.setModel("PPN.OPR_ID");
    Column column13 = new Column();
    column13.setModel("OPR.OPR_NUM");
    Column column14 = new Column();
    column14.setModel("OPR.OPR_NAME");
    Column column15 = new Column();
    column15.setModel("PPN.OP_TIME");
    Column column16 = new Column();
    column16.setVisible(0);
    column16.setModel("PPN.CHKR_ID");
    Column column17 = new Column();
    column17.setModel("CHKR.CHKR_NUM");
    Column column18 = new Column();
    column18.setModel("CHKR.CHKR_NAME");
    Column column19 = new Column();
    column19.setModel("PPN.CHK_TIME");
    Column column20 = new Column();
    column20.setVisible(0);
    column20.setModel("PPN.EXTR_ID");
    Column column21 = new Column();
    column21.setModel("EXTR.EXTR_NUM");
    Column column22 = new Column();
    column22.setModel("EXTR.EXTR_NAME");
    Column column23 = new Column();
    column23.setModel("PPN.EXEC_TIME");
    Column column24 = new Column();
    column24.setVisible(0);
    column24.setModel("PPN.EFFECTIVE");
    Column column25 = new Column();
    column25.setPickList(
        new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
    column25.setCalcType(3);
    column25.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column column25a = new Column();
    column25a.setVisible(0);
    column25a.setModel("PPN.PROGRESS");
    Column column26 = new Column();
    column26.setPickList(
        new PickListDescriptor(progressDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"}, "DESCRIPTION", true));
    column26.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column column27 = new Column();
    column27.setVisible(0);
    column27.setModel("PPN.SUSPENDED");
    Column column28 = new Column();
    column28.setPickList(
        new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"}, "DESCRIPTION", true));
    column28.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column column29 = new Column();
    column29.setVisible(0);
    column29.setModel("PPN.CANCELLED");
    Column column30 = new Column();
    column30.setPickList(
        new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"}, "DESCRIPTION", true));
    column30.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column column31 = new Column();
    column31.setModel("PPN.REMARKS");
    masterDataSet.setColumns(new Column[] {column, column2, column3, column4,
                             column5, column5a, column5b, column6, column7, column8,column9,column10,column11,
                             column12, column13, column14, column15, column16, column17, column18,
                             column19, column20, column21, column22, column23, column24, column25, column25a,
                             column26, column27, column28, column29, column30, column31
    });

    // Opened with the column list complete, before the form controls below bind to its columns by
    // name.
    masterDataSet.open();

    /**
     * 采购价格单调价明细加载数据集
     */
    Column column32 = new Column();
    column32.setVisible(0);
    column32.setModel("PPN_DTL.PROD_CLS_ID");
    Column column33 = new Column();
    // Custom editing lets the product code cell open ProductClassSelectDialog through the custom
    // edit listener. The change listener then validates whatever code results, whether chosen or
    // typed.
    column33.setCustomEditable(true);
    column33.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    column33.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column33.setModel("PROD_CLS.PROD_CLS_CODE");
    Column column35 = new Column();
    column35.setModel("PROD_CLS.PROD_NAME");
    // Product name, edition and list price are read-only because the product-code listener fills
    // them from the product record.
    column35.setEditable(false);
    Column column35a = new Column();
    column35a.setModel("PROD_CLS.EDITION");
    column35a.setVisible(0);

    Column column35b = new Column();
    column35b.setModel("SYS_CODE_DESC.EDITION_DESC");
    column35b.setEditable(false);
    column35b.setPickList(
        new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
    column35b.setVisible(0);

    Column column37 = new Column();
    column37.setModel("PROD_CLS.LST_PRICE");
    column37.setEditable(false);
    Column column39 = new Column();
    column39.setVisible(0);
    column39.setModel("PPN_DTL.LINE_NUM");
    Column column39a = new Column();
    // A change of pricing policy clears the rate and the final price unless the new policy is "D".
    column39a.addColumnChangeListener(new DetailDataSetPrcPlcyColumnChangeListener());
    column39a.setVisible(0);
    column39a.setModel("PPN_DTL.PRC_PLCY");
    Column column39b = new Column();
    column39b.setPickList(
        new PickListDescriptor(prcPlcyDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PRC_PLCY"}, "DESCRIPTION", true));
    column39b.setModel("SYS_CODE_DESC.PRC_PLCY_DESC");
    Column column41 = new Column();
    // Unit price, rate and final price each have a listener that feeds recalcPrices; the tax rate
    // listener only checks the range of the value.
    column41.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    column41.setModel("PPN_DTL.UNIT_PRICE");
    Column column43 = new Column();
    column43.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
    column43.setModel("PPN_DTL.DISC_RATE");
    Column column45 = new Column();
    column45.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
    column45.setModel("PPN_DTL.TAX_RATE");
    Column column47 = new Column();
    column47.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
    column47.setModel("PPN_DTL.FNL_PRICE");
    Column column49 = new Column();
    column49.setVisible(0);
    column49.setModel("PPN_DTL.SPEC_OFR");
    Column column61 = new Column();
    column61.setPickList(
        new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SPEC_OFR"}, "DESCRIPTION", true));
    column61.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
    Column column63 = new Column();
    column63.setModel("PPN_DTL.REMARKS");
    detailDataSet.setColumns(new Column[] {column32, column33, column39,column35,column35a,column35b,
                             column37, column39a, column39b, column41, column43,
                             column47, column45, column49, column61, column63});

    detailDataSet.open();

    /**
     * 采购价格单适用供应商加载数据集
     */
    scpDataSet = new StorageDataSet();

    Column columnx67 = new Column();
    columnx67.setVisible(0);
    columnx67.setModel("PPN_SCP.VENDER_ID");
    Column columnx69 = new Column();
    // The vendor number opens the owner-unit dialog when custom edited. It is then checked by the
    // vendor-number listener, which fills VENDER_ID and VENDER_NAME.
    columnx69.setCustomEditable(true);
    columnx69.addColumnCustomEditListener(new ScpDataSetVenderNumColumnCustomEditListener());
    columnx69.addColumnChangeListener(new ScpDataSetVenderNumColumnChangeListener());
    columnx69.setModel("VENDER.VENDER_NUM");
    Column columnx71 = new Column();
    columnx71.setModel("VENDER.VENDER_NAME");
    columnx71.setEditable(false);
    scpDataSet.setColumns(new Column[] {columnx67, columnx69, columnx71});
    scpDataSet.open();

    // The window title is the data model caption for "PPN".
    setTitle(DataModel.getDefault().getCaption("PPN"));

    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {
      5, 0, 5, 5, 5, 5};
    gridBagLayout.columnWidths = new int[] {
      0, 5, 5, 5, 5};
    masterPanel.setLayout(gridBagLayout);

    formPane.setResizeWeight(0.0);

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // In the layout masterPanel ends up with, columns 0, 3, 6 and 9 are 5-pixel spacers around
    // three label/field pairs at columns 1-2, 4-5 and 7-8. Rows 1, 3 and 5 are 5-pixel gaps below
    // the field rows 0, 2 and 4. For example, the document date label sits at column 4, row 0, and
    // its field at column 5.
    gridBagLayout1.columnWidths = new int[] {
      5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout1.rowHeights = new int[] {
      0, 5, 0, 5, 0, 5};
    masterPanel.setLayout(gridBagLayout1);

    // Preferred sizes are counted in table row heights so they follow the font. With a row height
    // of 20 pixels the list pane asks for 240 by 200 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));

    // The same scheme at 25 by 13 rows gives 500 by 260 pixels at a row height of 20.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 13));

    // The check box shows or hides productClassInputPanel through
    // DetailAssisInputCheckItemListener.
    assisInputCheckBox = new JCheckBox();
    assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(assisInputCheckBox);

    assisInputPanel = new JPanel();
    assisInputPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(assisInputPanel, BorderLayout.NORTH);

    productClassInputPanel = new ProductClassInputPanel();
    assisInputPanel.add(productClassInputPanel, BorderLayout.SOUTH);
    // Hidden until the assistant check box is ticked.
    productClassInputPanel.setVisible(false);

    listPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

    ppnNumLabel = new JLabel();
    ppnNumLabel.setText(DataModel.getDefault().getLabel("PPN.PPN_NUM"));
    masterPanel.add(ppnNumLabel,
                  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                         GridBagConstraints.BOTH,
                                         new Insets(0, 0, 0, 0), 0, 0));

    ppnNumField = new JdbTextField();
    // Fields get weightx 1.0 and labels 0.0, so extra width goes to the fields. The internal
    // padding of 60 widens the number field beyond its eight text columns.
    masterPanel.add(ppnNumField,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 60, 0));
    // Read-only here; prepareData also registers this field in masterComponents with the
    // DOC_NUMBER_EDITABLE setting for "PPN".
    ppnNumField.setDataSet(masterDataSet);
    ppnNumField.setColumnName("PPN_NUM");
    ppnNumField.setEditable(false);
    ppnNumField.setColumns(8);

    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("PPN.DOC_DATE"));
    masterPanel.add(docDateLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    masterPanel.add(docDateField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 50, 0));

    prcScpLabel = new JLabel();
    // The three labels drawn in the active caption color (scope, export type and reserve unit) are
    // exactly the fields that validateMaster requires.
    prcScpLabel.setForeground(SystemColor.activeCaption);
    prcScpLabel.setText(DataModel.getDefault().getLabel("PPN.PRC_SCP"));
    masterPanel.add(prcScpLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0), 0, 0));

    // Bound to the scope description column; showRowStatus enables it only when updates are
    // allowed and the user holds both the insert and the global add rights.
    prcScpComboBox = new JdbComboBox();
    prcScpComboBox.setDataSet(masterDataSet);
    prcScpComboBox.setColumnName("PRC_SCP_DESC");
    // An eight-letter prototype value fixes the width of the combo box, whatever the length of the
    // descriptions.
    prcScpComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
    masterPanel.add(prcScpComboBox,
         new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));

    xpTypeLabel = new JLabel();
    xpTypeLabel.setForeground(SystemColor.activeCaption);
    xpTypeLabel.setText(DataModel.getDefault().getLabel("PPN.XP_TYPE"));
    masterPanel.add(xpTypeLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    xpTypeComboBox = new JdbComboBox();
    xpTypeComboBox.setDataSet(masterDataSet);
    xpTypeComboBox.setColumnName("XP_TYPE_DESC");
    xpTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
    masterPanel.add(xpTypeComboBox,
         new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));

    effDateLabel = new JLabel();
    effDateLabel.setText(DataModel.getDefault().getLabel("PPN.EFF_DATE"));
    masterPanel.add(effDateLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    // The effective and expiry dates are edited through date pickers bound directly to EFF_DATE
    // and EXPD_DATE of the master set.
    effDatePicker = new JdbDatePicker();
    effDatePicker.setDataSet(masterDataSet);
    effDatePicker.setColumnName("EFF_DATE");
    masterPanel.add(effDatePicker,
         new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));

    expdDateLabel = new JLabel();
    expdDateLabel.setText(DataModel.getDefault().getLabel("PPN.EXPD_DATE"));
    masterPanel.add(expdDateLabel,
                    new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    expdDatePicker = new JdbDatePicker();
    expdDatePicker.setDataSet(masterDataSet);
    expdDatePicker.setColumnName("EXPD_DATE");
    masterPanel.add(expdDatePicker,
         new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));

    rsvUnitLabel = new JLabel();
    rsvUnitLabel.setText(DataModel.getDefault().getLabel("PPN.RSV_UNIT"));
    rsvUnitLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(rsvUnitLabel,
                    new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    // Bound to the reserve-unit description; showRowStatus enables it only when the scope is "D"
    // and the master set allows updates.
    rsvUnitComboBox = new JdbComboBox();
    rsvUnitComboBox.setDataSet(masterDataSet);
    rsvUnitComboBox.setColumnName("RSV_UNIT_DESC");
    rsvUnitComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',4));
    masterPanel.add(rsvUnitComboBox,
         new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));

    // Vendor tab. showRowStatus disables it unless the scope is "U", and moves the selection off
    // it when disabled.
    scpPanel = new JPanel();
    scpPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("PPN_SCP"), null, scpPanel, null);

    scpToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("PPN_SCP")));
    scpPanel.add(scpToolBar, BorderLayout.NORTH);

    scpNewButton = new JButton();
    scpNewButton.setAction(scpNewAction);
    // The text is emptied after setAction, so the buttons show only the action icon, with the
    // action's short description as their tooltip.
    scpNewButton.setText("");
    scpToolBar.add(scpNewButton);

    scpBatchButton = new JButton();
    scpBatchButton.setAction(scpBatchAction);
    scpBatchButton.setText("");
    scpToolBar.add(scpBatchButton);

    scpDeleteButton = new JButton();
    scpDeleteButton.setAction(scpDeleteAction);
    scpDeleteButton.setText("");
    scpToolBar.add(scpDeleteButton);

    scpClearButton = new JButton();
    scpClearButton.setAction(scpClearAction);
    scpClearButton.setText("");
    scpToolBar.add(scpClearButton);

    scpTableScrollPane = new TableScrollPane();
    scpPanel.add(scpTableScrollPane);

    scpTable = new JdbTable();
    scpTable.setName("scpTable");
    scpTable.setDataSet(scpDataSet);
    scpTableScrollPane.setViewportView(scpTable);

    // Sized like the product-line pane, 25 by 13 row heights.
    scpTableScrollPane.setPreferredSize(new Dimension(scpTable.getRowHeight() * 25, scpTable.getRowHeight() * 13));

    scpFooterPanel = new JPanel();
    scpFooterPanel.setLayout(new BorderLayout());
    scpPanel.add(scpFooterPanel, BorderLayout.SOUTH);

    scpFlowPanel = new JPanel();
    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setAlignment(FlowLayout.LEADING);
    scpFlowPanel.setLayout(flowLayout);
    scpFooterPanel.add(scpFlowPanel);

    scpCountPanel = new JPanel();
    // The count label is registered in detailRowCountLabels for the vendor set by
    // linkDetailDataSets, and reads 0 until it is updated.
    scpFooterPanel.add(scpCountPanel, BorderLayout.EAST);

    rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    scpCountPanel.add(rowCountLabel);

    rowCountValueLabel = new JLabel();
    rowCountValueLabel.setText("0");
    scpCountPanel.add(rowCountValueLabel);

    basicPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {
      5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {
      5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicPanel.setLayout(gridBagLayout2);
    // Basic tab holding the pricing reason and the operation, check and execution times.
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC"), null, basicPanel, null);

    prcRsnLabel = new JLabel();
    prcRsnLabel.setText(DataModel.getDefault().getLabel("PPN.PRC_RSN"));
    basicPanel.add(prcRsnLabel,
                   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));

    prcRsnComboBox = new JdbComboBox();
    prcRsnComboBox.setDataSet(masterDataSet);
    prcRsnComboBox.setColumnName("PRC_RSN_DESC");
    basicPanel.add(prcRsnComboBox,
                   new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("PPN.OP_TIME"));
    basicPanel.add(opTimeLabel,
                   new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(12);
    basicPanel.add(opTimeField,
                   new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));

    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("PPN.CHK_TIME"));
    basicPanel.add(chkTimeLabel,
                   new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));

    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setColumns(10);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");

    basicPanel.add(chkTimeField,
                   new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));

    execTimeLabel = new JLabel();
    execTimeLabel.setText(DataModel.getDefault().getLabel("PPN.EXEC_TIME"));
    basicPanel.add(execTimeLabel,
                   new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));

    execTimeField = new JdbTextField();
    execTimeField.setDataSet(masterDataSet);
    execTimeField.setEditable(false);
    execTimeField.setColumnName("EXEC_TIME");
    basicPanel.add(execTimeField,
                   new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));

    basicFillerPanel = new JPanel();
    // The filler spans all ten columns of row 4 with both weights at 1.0. It takes up spare space
    // so the fields stay at the top of the tab.
    basicPanel.add(basicFillerPanel,
                   new GridBagConstraints(0, 4, 10, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                          GridBagConstraints.BOTH,
                                          new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    // Remarks tab, with a text area bound to the master REMARKS column.
    detailPane.addTab(DataModel.getDefault().getCaption("PPN.REMARKS"), null, remarksPanel, null);

    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);

    remarksArea = new JdbTextArea();
    remarksArea.setColumnName("REMARKS");
    remarksArea.setDataSet(masterDataSet);
    remarksScrollPane.setViewportView(remarksArea);

    dittoMenuItem = new JMenuItem();
    dittoMenuItem.setAction(dittoAction);
    dittoMenuItem.setText(DataModel.getDefault().getCaption("DITTO"));
    // Extra operations menu, grouped by separators: copy; confirm and redo; check and uncheck;
    // suspend and resume; abolish; execute.
    extOpMenu.add(dittoMenuItem);

    extOpMenu.addSeparator();

    confirmMenuItem = new JMenuItem();
    // setAction replaces this text with the action name. Both come from the same caption key, so
    // the label reads the same either way.
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);

    extOpMenu.addSeparator();

    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);

    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);

    extOpMenu.addSeparator();

    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);

    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);

    extOpMenu.addSeparator();

    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    extOpMenu.addSeparator();

    executeMenuItem = new JMenuItem();
    executeMenuItem.setAction(executeAction);
    executeMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
    extOpMenu.add(executeMenuItem);

    footerLeftPanel = new JPanel();
    // Left footer: the progress description bound to PROGRESS_DESC, plus red labels for suspended
    // and cancelled notes. prepared and showRowStatus set the visibility of those labels.
    formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

    progressDescLabel = new JdbLabel();
    footerLeftPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    footerLeftPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    footerLeftPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));

    // Sets the width of the document date field, which was left unset when the field was created.
    docDateField.setColumns(10);

    footerRightPanel = new JPanel();
    GridBagLayout gridBagLayout2x = new GridBagLayout();
    gridBagLayout2x.rowHeights = new int[] {
      5, 0, 5};
    // Right footer: operator, checker and executor each take a caption, a number and a name. The
    // 5-pixel columns 0, 3, 5, 8, 10, 13 and 15 separate the pieces.
    gridBagLayout2x.columnWidths = new int[] {
      5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    footerRightPanel.setLayout(gridBagLayout2x);
    formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

    oprLabel = new JLabel();
    footerRightPanel.add(oprLabel,
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    footerRightPanel.add(oprNumLabel,
                         new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    oprNameLabel = new JdbLabel();
    footerRightPanel.add(oprNameLabel,
                         new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    chkrLabel = new JLabel();
    footerRightPanel.add(chkrLabel,
                         new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    footerRightPanel.add(chkrNumLabel,
                         new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    chkrNameLabel = new JdbLabel();
    footerRightPanel.add(chkrNameLabel,
                         new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    extrLabel = new JLabel();
    footerRightPanel.add(extrLabel,
                         new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));

    extrNumLabel = new JdbLabel();
    extrNumLabel.setDataSet(masterDataSet);
    extrNumLabel.setColumnName("EXTR_NUM");
    footerRightPanel.add(extrNumLabel,
                         new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    extrNameLabel = new JdbLabel();
    footerRightPanel.add(extrNameLabel,
                         new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel.setDataSet(masterDataSet);
    extrNameLabel.setColumnName("EXTR_NAME");

    summaryPanel = new JPanel();
    // An empty summary panel placed at column 8, row 1 of the detail summary area.
    detailSummaryExtendedPanel.add(summaryPanel,
                                         new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * 重新计算单价、折扣率、最终价格。
   */
  private void recalcPrices(Column column) {
    // Re-entrancy guard: setting FNL_PRICE, UNIT_PRICE or DISC_RATE below fires their own column
    // change listeners, which call back here; while calcColumnName is non-null those nested calls
    // return at once instead of recursing.
    if (this.calcColumnName != null) {
      return;
    }

    calcColumnName = column.getColumnName();

    try {
      // Reads and writes the current row of the data set the column belongs to.
      DataSet ds = column.getDataSet();

      // Editing the unit price or discount rate derives the final price; editing the final price
      // derives the discount rate (or the unit price when none exists). Example: 120.00 × 0.85
      // gives FNL_PRICE 102.0000.
      if (calcColumnName.equals("UNIT_PRICE") || calcColumnName.equals("DISC_RATE")) {
        // If either factor is missing, the final price becomes null rather than zero.
        if (ds.isNull("UNIT_PRICE") || ds.isNull("DISC_RATE")) {
          ds.setAssignedNull("FNL_PRICE");
        } else {
          // The product is taken through double and rounded half-up to four decimals, so binary
          // rounding can show in the fifth place before the scale is applied.
          ds.setBigDecimal("FNL_PRICE",
                           new BigDecimal(ds.getBigDecimal("UNIT_PRICE").doubleValue() *
                                          ds.getBigDecimal("DISC_RATE").doubleValue()).setScale(4,BigDecimal.ROUND_HALF_UP));
        }
      } else {
        if (ds.isNull("FNL_PRICE")) {
          // A cleared final price also clears the unit price and the rate.
          ds.setAssignedNull("UNIT_PRICE");
          ds.setAssignedNull("DISC_RATE");
        } else {
          // A null or zero unit price cannot be divided by, so the final price becomes the unit
          // price and the rate is set to exactly 1.
          if (ds.isNull("UNIT_PRICE") || ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
            ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
            ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
          } else {
            // Example: FNL_PRICE 90 over UNIT_PRICE 120 gives DISC_RATE 0.7500; a rate that does
            // not divide evenly is rounded half-up to four places.
            ds.setBigDecimal("DISC_RATE", new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue() /
                ds.getBigDecimal("UNIT_PRICE").doubleValue()).setScale(4,BigDecimal.ROUND_HALF_UP));
          }
        }
      }

      // Under policy "R" the rate and final price are always cleared after any calculation, so
      // only the unit price survives for such rows.
      if (ds.getString("PRC_PLCY").equals("R")) {
        ds.setBigDecimal("DISC_RATE", null);
        ds.setBigDecimal("FNL_PRICE", null);
      }
    } finally {
      // Cleared in finally so an exception thrown mid-calculation does not leave the guard set and
      // silently disable every later recalculation.
      calcColumnName = null;
    }
  }

  /**
   * 对选中的单据调用与动作同名的远程操作，并重新加载结果。
   */
  private void invokeNoteAction(final Action action) {
    // Selected view rows, their internal rows and keys are taken now, on the event thread, so the
    // worker never moves the shared cursor; view positions may shift once rows are reloaded.
    final int[] rows = listTable.getSelectedRows();
    final long internalRow = masterDataSet.getInternalRow();
    // Null marks the single-selection path; with one row the current master row is used directly.
    final long[] internalRows = rows.length > 1 ? new long[rows.length] : null;
    // Three selected rows give three keys. A single selection gives one key, built from the
    // current master row.
    final Object[] keys = new Object[internalRows != null ? rows.length : 1];

    if (internalRows != null) {
      // masterLoading is raised and dataset events are disabled while the cursor is moved row by
      // row, so navigation does not trigger the normal row-change handling; both are restored in
      // finally.
      boolean masterLoading2 = masterLoading;
      masterLoading = true;

      masterDataSet.enableDataSetEvents(false);
      try {
        for (int i = 0; i < internalRows.length; ++i) {
          masterDataSet.goToRow(rows[i]);

          internalRows[i] = masterDataSet.getInternalRow();
          keys[i] = buildKey();
        }
      } finally {
        // The original row is restored even on failure, so the user's current position survives.
        masterDataSet.goToInternalRow(internalRow);
        masterLoading = masterLoading2;
        masterDataSet.enableDataSetEvents(true);
      }
    } else {
      keys[0] = buildKey();
    }

    // work returns either one RecordSet array or an Object[] holding one array per row. The hook
    // below tells the two shapes apart by whether internalRows is null.
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws java.lang.Throwable {
        // The action class selects a remote method of the same name on PurchasePricingNote, each
        // taking (key, message, success) holders. Adding a new action class here requires a
        // matching service method, otherwise getMethod throws.
        String action2 = "";
        if (action instanceof ConfirmAction) {
          action2 = "confirm";
        } else if (action instanceof RedoAction) {
          action2 = "redo";
        } else if (action instanceof CheckAction) {
          action2 = "check";
        } else if (action instanceof UncheckAction) {
          action2 = "uncheck";
        } else if (action instanceof SuspendAction) {
          action2 = "suspend";
        } else if (action instanceof ResumeAction) {
          action2 = "resume";
        } else if (action instanceof AbolishAction) {
          action2 = "abolish";
        } else if (action instanceof ExecuteAction) {
          action2 = "execute";
        }
        Method method = PurchasePricingNote.class.getMethod(
            action2,
            new Class[] {
            Object.class,
            VariantHolder.class, VariantHolder.class});
        // A service stub is made on each run from the session of the default consumer.
        PurchasePricingNote service = new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(PurchasePricingNote.class);
        // success receives the error text when a call returns false, and message receives the
        // reloaded note. Both holders are reused for every row in the loop.
        VariantHolder success = new VariantHolder();
        VariantHolder message = new VariantHolder();

        if (internalRows != null) {
          Object[] result2 = new Object[internalRows.length];
          for (int i = 0; i < internalRows.length; ++i) {
            // The service fills this holder with the reloaded entity; the slot layout of one
            // filled master set plus two empty slots is expected by loadEntity.
            message.value = new TransientRecordSet[] {new TransientRecordSet(), null, null};

            if (!((Boolean) method.invoke(service,
                                          new Object[] {
                                          keys[i], message, success})).booleanValue()) {
              // The first failing row aborts the loop; rows already processed on the server stay
              // processed, but their results are not loaded because the hook never receives
              // them.
              throw new RemoteException( (String) success.value);
            }

            result2[i] = message.value;
          }

          // One RecordSet array per selected row, in the same order as internalRows.
          return result2;
        } else {
          message.value = new TransientRecordSet[] {new TransientRecordSet(), null, null};

          if (!((Boolean) method.invoke(service,
                                        new Object[] {
                                        keys[0], message, success})).booleanValue()) {
            throw new RemoteException((String) success.value);
          }

          return message.value;
        }
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object input) {
        // The hook removes itself so a later unrelated worker run does not reload entities with
        // stale row indexes.
        worker.setHook(null);

        if (internalRows != null) {
          boolean masterLoading2 = masterLoading;
          masterLoading = true;

          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; ++i) {
              masterDataSet.goToInternalRow(internalRows[i]);

              // Results are applied by internal row rather than view position, matching the order
              // captured before start.
              loadEntity( ( (RecordSet[]) ( (Object[]) input)[i]));
            }
          } finally {
            masterDataSet.goToInternalRow(internalRow);
            masterLoading = masterLoading2;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity( (RecordSet[]) input);
        }

        // Recomputes the action states from the reloaded notes.
        showStatus();
      }
    });
    worker.start();
  }

  /**
   * 检查权限。
   */
  protected void checkPrivileges() throws Exception {
    // One holder collects the refusal text of each check in turn; only the last text is left in
    // it, and none of them is shown here.
    VariantHolder message = new VariantHolder();

    // Rights checked under Global.UNKNOWN_ID, not tied to any unit, decide viewing, adding,
    // changing and deleting.
    canView = SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_VIEW",
                                       Global.UNKNOWN_ID, message);
    canInsert = SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_ADD",
                                         Global.UNKNOWN_ID, message);
    canModify = SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_MODIFY",
                                         Global.UNKNOWN_ID, message);
    canDelete = SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_DELETE",
                                         Global.UNKNOWN_ID, message);
    // Adding under the global id decides whether the user may create notes whose scope is "D"; it
    // also bypasses the per-vendor permission check on scope vendors.
    canAddGlobally = SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_ADD",
                                         Global.GLOBAL_ID, message);
  }

   private boolean canAddGlobally = false;

  /**
   * 显示状态时相关本类动作状态
   */
   @Override
   protected void showStatus() {
     // The base status is applied first, then this class corrects its own actions on top of it.
     super.showStatus();
     // Copying needs both permission to create a new note and a current note to copy from.
     boolean enableDA = this.newAction.isEnabled() && !masterDataSet.isEmpty();
     // Each enable flag is set to its opposite first and then to the real value, so a property
     // change event always fires even if the state is unchanged.
     dittoAction.setEnabled(!enableDA);
     dittoAction.setEnabled(enableDA);

     // With no current or new row, every workflow action is turned off; otherwise showRowStatus
     // decides them per row.
     if (this.masterDataSet.isEditingNewRow() || !masterDataSet.isEmpty()) {
      ;
     }
     else {
       this.confirmAction.setEnabled(false);
       this.redoAction.setEnabled(false);
       this.checkAction.setEnabled(false);
       this.uncheckAction.setEnabled(false);
       this.suspendAction.setEnabled(false);
       this.resumeAction.setEnabled(false);
       this.abolishAction.setEnabled(false);
       this.executeAction.setEnabled(false);
     }
   }

   /**
    * Example: PROGRESS "CN" gives false. PROGRESS "PG" with SUSPENDED and CANCELLED both false
    * gives true, unless the scope is "D" and canAddGlobally is false.
    */
   @Override
   protected boolean canModifyRow() {
    	String progress = masterDataSet.getString("PROGRESS");
      boolean suspended = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
      boolean cancelled = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

      // Only notes still in progress "PG" that are neither suspended nor cancelled may be edited;
      // scope "D" notes additionally need the global add right.
      boolean modifiable = progress.equals("PG") && !suspended && !cancelled;
      if(!canAddGlobally && masterDataSet.getString("PRC_SCP").equals("D"))
        modifiable = false;
    return modifiable;
  }

  /**
   * Deletion accepts two states, "PG" and "CN", where editing accepts only "PG". Any other
   * progress, such as "CK" or "EX", refuses deletion.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    //单据状态允许删除
    if (!progress.equals("PG") && !progress.equals("CN")) {
      return false;
    }
    //被锁定的和被废弃的不允许删除
    if (suspended || cancelled) {
      return false;
    }
    return true;
  }

   /**
    * 准备数据
    */
  protected Object prepareData() throws Exception {
    // The same interface is used by invokeNoteAction to build its remote stub.
    this.entityClass = PurchasePricingNote.class;
    // The note is keyed by owning unit plus note number; detail rows by product class, scope rows
    // by vendor, so a duplicate product or vendor clashes on its key.
    this.keyColumns = new String[] { "UNIT_ID", "PPN_NUM"};

    this.detailKeyColumns.put(detailDataSet, new String[] { "PROD_CLS_ID"});
    this.detailKeyColumns.put(scpDataSet, new String[] { "VENDER_ID"});

    // Seven code lists are fetched; prepared loads each into a lookup set by its position in the
    // returned array.
    RecordSet rsBL = SysCodeHelper.getRecordSet("BOOLEAN");
    RecordSet rsPP = SysCodeHelper.getRecordSet("PPN_PROG");
    RecordSet rsPS = SysCodeHelper.getRecordSet("PRC_SCP");
    RecordSet rsPPL = SysCodeHelper.getRecordSet("PRC_PLCY");
    RecordSet rsPR = SysCodeHelper.getRecordSet("PRC_RSN");
    RecordSet rsXP = SysCodeHelper.getRecordSet("XP_TYPE");
    RecordSet rsed = SysCodeHelper.getRecordSet("EDITION");
    //商品型号公式错误时是否锁定输入
    PatternedCodeTable pct1 = new PatternedCodeTable(SysParameterHelper.
        getValue("PRODUCT_CLASS_INPUT_LOCKED_AT_WRONG_FORMULA"));
    // The patterned parameter is read for the key "PPN", and BoolStr turns its text into the flag.
    freezeAtWrong = BoolStr.getBoolean(pct1.get(new String[] {
                                                  "PPN"}, null));
    //采购价格单单号可编辑性控制
    PatternedCodeTable pct2 = new PatternedCodeTable(SysParameterHelper.
        getValue("DOC_NUMBER_EDITABLE"));
    masterComponents.put(ppnNumField, BoolStr.getBoolean(pct2.get(new String[] {
        "PPN"}, null)));
    //加载商品型号计算字段
    productClassFormula = DocProductClassColumnsExtender.getFormula("PPN");
    try {
      // A missing or non-numeric parameter leaves the default of -1, which turns off the
      // pre-filled date range.
      defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception ex) {}
    // The order of this array is relied on by prepared(): index 3 is the pricing-policy codes,
    // kept for default policy lookups.
    return new RecordSet[] {rsBL, rsPP, rsPS,rsPPL,rsPR,rsXP,rsed};
  }

  /**
   * Index map: 0 boolean, 1 progress, 2 scope, 3 policy, 4 reason, 5 export type, 6 edition.
   * Reordering the array in prepareData would load codes into the wrong pick lists.
   */
  protected void prepared(Object data) {
    RecordSet[] rs = (RecordSet[])data;
    prcPlcyRecords = rs[3];
    DataSetHelper.loadFromRecordSet(this.booleanDataSet,rs[0]);
    DataSetHelper.loadFromRecordSet(this.progressDataSet,rs[1]);
    DataSetHelper.loadFromRecordSet(this.prcScpDataSet,rs[2]);
    DataSetHelper.loadFromRecordSet(this.prcPlcyDataSet,rs[3]);
    DataSetHelper.loadFromRecordSet(this.prcRsnDataSet,rs[4]);
    DataSetHelper.loadFromRecordSet(this.xpTypeDataSet,rs[5]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet,rs[6]);
    // Both state labels start hidden; showRowStatus shows them for each row.
    this.suspendedLabel.setVisible(false);
    this.cancelledLabel.setVisible(false);
    // Extended product-class columns are added to the detail set here, after its own columns were
    // defined in initComponents.
    DocProductClassColumnsExtender.extend(productClassFormula, detailDataSet, null, null);
    productClassInputPanel.setFreezeAtWrong(freezeAtWrong);
  }

  /**
   * 批量增加详细信息。
   */
  protected void detailBatch() {
    // A multi-select product dialog; each chosen product becomes a new line with the default
    // policy.
    RecordSet rs;

    // A cancelled dialog returns null and leaves the detail rows untouched.
    if ( (rs = ProductClassSelectDialog.select(this, null, true, false)) == null) {
      return;
    }

    // An empty new row with no product is discarded rather than posted, so it does not fail
    // validation before the batch is inserted.
    if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_CLS_ID")) {
      detailDataSet.cancel();
    } else {
      detailDataSet.post();
    }

    for (int i = 0; i < rs.recordCount(); ++i) {

      // Kept in the field so the product-code change listener can reuse this record instead of
      // looking the code up again.
      prodClsRecord = rs.getRecord(i);
      // Setting the code fires the product-code listener. It finds prodClsRecord holding the same
      // code, skips the lookup, fills the line and sets prodClsRecord to null before the next
      // pass.
      detailDataSet.insertRow(false);
      detailDataSet.setString("PROD_CLS_CODE",prodClsRecord.getField("PROD_CLS_CODE").getString());
      // The first pricing-policy code becomes the default; "D" is used only when that code list is
      // empty.
      if(this.prcPlcyRecords.recordCount() > 0)
      detailDataSet.setString("PRC_PLCY",prcPlcyRecords.getRecord(0).getField("CODE").getString());
      else
      detailDataSet.setString("PRC_PLCY","D");
      // Each line is posted before the next one is inserted.
      detailDataSet.post();
    }


  }

  /**
   * Checks and completes a row before it is stored. For a product line the order is: product code,
   * policy default, unit price, policy-specific rate and final price, the SPEC_OFR default, then
   * DocChecker.validatePrice. Vendor rows only need a vendor number.
   */
  protected void validateDetail(DataSet ds, ReadWriteRow row, ReadRow dbRow) throws
      Exception {
    if (ds == this.detailDataSet) {
      // Validation also fills defaults: a missing policy takes the first code, and a missing
      // SPEC_OFR becomes "F", so saved rows always carry both.
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), this.detailTable);
      }
      if (row.isNull("PRC_PLCY")) {
      	if(this.prcPlcyRecords.recordCount() > 0)
         row.setString("PRC_PLCY",prcPlcyRecords.getRecord(0).getField("CODE").getString());
        else
         row.setString("PRC_PLCY","D");
      }
      if (row.isNull("UNIT_PRICE")) {
      	   throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"), this.detailTable);
      }
      // For policy "D" a missing rate defaults to 1 and the rate is recomputed from the final
      // price; for other policies rate and final price are always stored null.
      if (row.getString("PRC_PLCY").equals("D")) {
        if(row.isNull("DISC_RATE")){
      	   row.setBigDecimal("DISC_RATE",BigDecimal.ONE);
        	}
        if(row.isNull("FNL_PRICE")){
        	   throw new ColumnRequiredException(row.getColumn("FNL_PRICE"), this.detailTable);
        	}
        // Example: UNIT_PRICE 200, FNL_PRICE 150 and a defaulted rate of 1 give a recomputed
        // DISC_RATE of 0.7500, which replaces the default.
        this.recalcPrices(row.getColumn("FNL_PRICE"));
      } else {
         if(!row.isNull("DISC_RATE")){
        	 row.setAssignedNull("DISC_RATE");
          	}
         if(!row.isNull("FNL_PRICE")){
        	 row.setAssignedNull("FNL_PRICE");
          	}
      }
      if(row.isNull("SPEC_OFR"))
      row.setString("SPEC_OFR","F");

      DocChecker.validatePrice(row, null);
    } else if (ds == this.scpDataSet) {
      if (row.getString("VENDER_NUM").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("VENDER_NUM"), this.scpTable);
      }
    }
  }

  protected void prepareReport() {
    VariantHolder message = new VariantHolder();

    // Registers printing of this note, keyed by its unit and number. A refusal aborts the report
    // with the returned text as a RuntimeException.
    if (!DocPrintHelper.register("PPN", this.masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("PPN_NUM"), message)) {
      throw new RuntimeException((String) message.value);
    }
  }

  /**
   * Example: a detailIndex of "1" selects the first entry of detailDataSets.
   */
  protected Object buildReportDataSource(String reportCode) {
    // The report property is 1-based while detailDataSets is 0-based; a missing or non-numeric
    // property throws NumberFormatException.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("PPN",
        reportCode, "detailIndex")) - 1);
  }

  protected void validateMaster(ReadWriteRow row, ReadRow dbRow)
   throws Exception {
 // Only the first missing required field is reported, checked in the order export type, scope,
 // reserve unit.
 if(row.isNull("XP_TYPE")){
	 throw new ColumnRequiredException(row.getColumn("XP_TYPE"), this.xpTypeComboBox);
   }else if(row.isNull("PRC_SCP")){
	   // The error names PRC_SCP_DESC, the column the combo box shows, rather than the hidden code
	   // column.
	   throw new ColumnRequiredException(row.getColumn("PRC_SCP_DESC"), this.prcScpComboBox);
   }else if(row.isNull("RSV_UNIT")){
	   throw new ColumnRequiredException(row.getColumn("RSV_UNIT_DESC"), this.rsvUnitComboBox);
   }
 }

 /**
  * When copy buffers are set, fills the newly inserted current note, its lines and its vendor rows
  * from them. With all three buffers null it only resets them.
  */
 protected void afterInsert() {
  // Copying fills the new row from the stored record. Only columns with calc type 0 are copied, so
  // calculated and lookup columns are rebuilt instead of overwritten.
  if (dittoRecord != null) {
    // masterLoading suppresses the usual change handling while copied values are written,
    // including the scope listener that would empty the vendor rows.
    masterLoading = true;
    try {
      // Each column value is taken from the field of the same name in the copied record.
      for (int i = 0; i < masterDataSet.getColumnCount();i++) {
        if (masterDataSet.getColumn(i).getCalcType() == 0) {
          Variant v = new Variant();
          DataSetHelper.loadValueFromField(0,
                 v,
                 dittoRecord.getField(masterDataSet.getColumn(i).
                                      getColumnName()));
          masterDataSet.setVariant(i,v);
        }
      }
    }finally{
      masterLoading = false;
    }
  }
  if (dittoDetailRecords != null) {
   // The loading flag is set per detail set so its listeners, such as the vendor check, skip
   // lookups for copied rows.
   detailLoadings.put(detailDataSet, true);
   try {
      for (int i = 0; i < dittoDetailRecords.recordCount(); i++) {
        // Each copied line is inserted, filled column by column and posted before the next one.
        detailDataSet.insertRow(false);
        for (int j = 0; j < detailDataSet.getColumnCount(); j++) {
          if (detailDataSet.getColumn(j).getCalcType() == 0) {
            Variant v = new Variant();

            DataSetHelper.loadValueFromField(0,
                v,
                dittoDetailRecords.getRecord(i).getField(detailDataSet.getColumn(j).getColumnName()));
            detailDataSet.setVariant(j, v);
          }
        }
        this.detailDataSet.post();
      }
    } finally {
      detailLoadings.put(detailDataSet, false);
    }
  }
  if (dittoScpRecords != null) {
    this.detailLoadings.put(scpDataSet, true);
    try {
      for (int i = 0; i < dittoScpRecords.recordCount(); i++) {
        // Vendor rows are copied the same way, one insert and post per row.
        scpDataSet.insertRow(false);
        for (int j = 0; j < scpDataSet.getColumnCount(); j++) {
          if (scpDataSet.getColumn(j).getCalcType() == 0) {
            Variant v = new Variant();

            DataSetHelper.loadValueFromField(0,
                v,
                dittoScpRecords.getRecord(i).getField(scpDataSet.getColumn(j).getColumnName()));
            scpDataSet.setVariant(j, v);
          }
        }
        this.scpDataSet.post();
      }
    } finally {
      this.detailLoadings.put(scpDataSet, false);
    }
  }

  // Copy buffers are cleared after use so an ordinary later insert starts blank.
  this.dittoRecord = null;
  this.dittoDetailRecords = null;
 this.dittoScpRecords = null;
}

  /**
   * 设置查询条件初始值
   */
protected void initializeFilter(com.borland.dx.dataset.DataSet set) {
    // With the default of -1, or any value of zero or less, the filter values are left as they
    // are.
    if(this.defaultDaysInDocFilter > 0 ) {
      java.util.Calendar cal = java.util.Calendar.getInstance();
      String col = "DOC_DATE#TO_DATE";
      // Only filter sets that have the column get a value.
      if(set.hasColumn(col) != null) {
        set.setDate(col, new Date(cal.getTimeInMillis()));
      }
      col = "DOC_DATE#FROM_DATE";
      if(set.hasColumn(col) != null) {
        // The range includes today: with 7 days, FROM_DATE is 6 days back, so 7 calendar dates are
        // covered.
        cal.add(Calendar.DATE, -(this.defaultDaysInDocFilter - 1));
        set.setDate(col, new Date(cal.getTimeInMillis()));
      }
    }
  }

  /**
   * 显示某个确定的行时的状态。
   */
  protected void showRowStatus() {
    // The scope decides the state of the tab and the combo boxes first; the workflow flags follow.
    String prcScp = masterDataSet.getString("PRC_SCP");

    int c = this.detailPane.indexOfComponent(scpPanel);
    // The vendor tab is usable only for scope "U"; if it is disabled while selected, the first tab
    // is shown instead.
    this.detailPane.setEnabledAt(c, prcScp.equals("U"));

    if (!this.detailPane.isEnabledAt(c) && this.detailPane.getSelectedIndex() == c) {
      this.detailPane.setSelectedIndex(0);
    }
    // The reserve-unit choice is editable only for scope "D"; the scope itself needs both insert
    // and global-add rights.
    this.rsvUnitComboBox.setEnabled(this.masterDataSet.isEnableUpdate() && prcScp.equals("D"));
    this.prcScpComboBox.setEnabled(this.masterDataSet.isEnableUpdate() && this.canInsert && this.canAddGlobally);

   	String progress = masterDataSet.getString("PROGRESS");
      boolean suspended = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
      boolean cancelled = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

      // The state labels follow the current row, even when several rows are selected.
      suspendedLabel.setVisible(suspended);
      cancelledLabel.setVisible(cancelled);

    /**
     * 处理审批动作
     */
      boolean canConfirm = false;
      boolean canRedo = false;
      boolean canCheck = false;
      boolean canUncheck = false;
      boolean canSuspend = false;
      boolean canResume = false;
      boolean canAbolish = false;
      boolean canExecute = false;

      // Holds refusal text from the permission checks; it is overwritten by each check and not
      // shown.
      VariantHolder message = new VariantHolder();

      // Workflow actions stay off while there are unsaved changes, since a remote action would
      // work on the stored state.
      if (!isModified()) {
        // Example: with a "PG" note and a "CN" note selected, confirm, redo and check stay off,
        // since each holds for only one of them. Suspend and abolish stay on if permitted.
        if (this.listTable.getSelectedRowCount() > 1) {
          boolean masterLoading2 = masterLoading;
          masterLoading = true;

          masterDataSet.enableDataSetEvents(false);
          int row = masterDataSet.getRow();
          try {
            int[] rows = listTable.getSelectedRows();

            // With several selected notes an action is allowed only if every selected note allows
            // it; each flag starts true and is ANDed per row.
            canConfirm = canRedo = canCheck = canUncheck = canSuspend = canResume
                        = canAbolish = canExecute = true;

            for (int i = 0; i < rows.length; ++i) {
              masterDataSet.goToRow(rows[i]);

              progress = masterDataSet.getString("PROGRESS");
              suspended = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString(
                  "SUSPENDED"));
              cancelled = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString(
                  "CANCELLED"));

              // Transitions: PG→confirm, CN→redo or check, CK→uncheck or execute; suspend needs
              // any state but EX; abolish needs PG, CN or CK. All need not suspended and not
              // cancelled, except resume, which needs suspended.
              canConfirm = (canConfirm && progress.equals("PG") && !suspended &&
                            !cancelled && SysUserPaHelper.validate(null,
                  "PURCHASE_PRICING_NOTE_CONFIRM", Global.UNKNOWN_ID, message));

              canRedo = (canRedo && progress.equals("CN") && !suspended &&
                         !cancelled
                         && SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_REDO",
                  Global.UNKNOWN_ID, message));

              canCheck = (canCheck && progress.equals("CN") && !suspended &&
                          !cancelled
                          && SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_CHECK",
                  Global.UNKNOWN_ID, message));

              canUncheck = (canUncheck && progress.equals("CK") && !suspended &&
                            !cancelled
                            && SysUserPaHelper.validate(null,
                  "PURCHASE_PRICING_NOTE_UNCHECK", Global.UNKNOWN_ID, message));

              canSuspend = (canSuspend && !suspended && !cancelled &&
                            !progress.equals("EX") &&
                            SysUserPaHelper.validate(null,
                  "PURCHASE_PRICING_NOTE_SUSPEND", Global.UNKNOWN_ID, message));

              canResume = (canResume && suspended && !cancelled &&
                           SysUserPaHelper.validate(null,
                  "PURCHASE_PRICING_NOTE_RESUME", Global.UNKNOWN_ID, message));

              canAbolish = (canAbolish && !suspended && !cancelled &&
                            (progress.equals("PG") || progress.equals("CN") ||
                            		progress.equals("CK")) &&
                            		SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_ABOLISH",
                  Global.UNKNOWN_ID, message));

              canExecute = (canExecute && progress.equals("CK") && !suspended &&
                            !cancelled
                            && SysUserPaHelper.validate(null,
                  "PURCHASE_PRICING_NOTE_EXECUTE", Global.UNKNOWN_ID, message));
            }

          }
          finally {
            // Restores the row by view index, since no internal rows were taken in this loop.
            masterDataSet.goToRow(row);
            masterDataSet.enableDataSetEvents(true);

            masterLoading = masterLoading2;
          }
        } else {
          // A single selection uses the progress and flags already read from the current row
          // above.
          canConfirm = progress.equals("PG") && !suspended &&
              !cancelled && SysUserPaHelper.validate(null,
              "PURCHASE_PRICING_NOTE_CONFIRM", Global.UNKNOWN_ID, message);
          canRedo = progress.equals("CN") && !suspended && !cancelled &&
              SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_REDO", Global.UNKNOWN_ID,
                                       message);
          canCheck = progress.equals("CN") && !suspended && !cancelled &&
              SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_CHECK", Global.UNKNOWN_ID,
                                       message);
          canUncheck = progress.equals("CK") && !suspended && !cancelled &&
              SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_UNCHECK",
                                       Global.UNKNOWN_ID, message);
          canSuspend = !suspended && !cancelled && !progress.equals("EX") &&
              SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_SUSPEND",
                                       Global.UNKNOWN_ID, message);
          canResume = suspended && !cancelled && SysUserPaHelper.validate(null,
              "PURCHASE_PRICING_NOTE_RESUME", Global.UNKNOWN_ID, message);
          canAbolish = !suspended && !cancelled &&
              (progress.equals("PG") || progress.equals("CN")||progress.equals("CK"))
              && SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_ABOLISH",
                                       Global.UNKNOWN_ID, message);
          canExecute = progress.equals("CK") && !suspended && !cancelled &&
              SysUserPaHelper.validate(null, "PURCHASE_PRICING_NOTE_EXECUTE", Global.UNKNOWN_ID,
                                       message);
        }
      }

      // Each pair flips the flag and then sets the real value, forcing a property change event on
      // every call.
      this.confirmAction.setEnabled(!canConfirm);
      this.confirmAction.setEnabled(canConfirm);
      this.redoAction.setEnabled(!canRedo);
      this.redoAction.setEnabled(canRedo);
      this.checkAction.setEnabled(!canCheck);
      this.checkAction.setEnabled(canCheck);
      this.uncheckAction.setEnabled(!canUncheck);
      this.uncheckAction.setEnabled(canUncheck);
      this.suspendAction.setEnabled(!canSuspend);
      this.suspendAction.setEnabled(canSuspend);
      this.resumeAction.setEnabled(!canResume);
      this.resumeAction.setEnabled(canResume);
      this.abolishAction.setEnabled(!canAbolish);
      this.abolishAction.setEnabled(canAbolish);
      this.executeAction.setEnabled(!canExecute);
      this.executeAction.setEnabled(canExecute);

  }


  /**
   * 有关从表的表格.数据集的关联处理。
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    // The vendor set is added after the base detail sets, so its position in detailDataSets comes
    // after the product details.
    detailDataSets.add(scpDataSet);

    // The vendor toolbar actions are registered against the vendor set, alongside the actions of
    // the base detail sets.
    detailNewActions.put(scpDataSet, scpNewAction);
    detailBatchActions.put(scpDataSet, scpBatchAction);
    detailDeleteActions.put(scpDataSet, scpDeleteAction);
    detailClearActions.put(scpDataSet, scpClearAction);

    detailRowCountLabels.put(scpDataSet, this.rowCountValueLabel);
  }

  /**
   * 为操作者、检核者、执行者条件绑定人员选择器。
   */
  protected void prepareConditions() {
    // Binds one person picker to the operator, checker and executor number conditions.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {"OPR_NUM", "CHKR_NUM", "EXTR_NUM"},
        new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
        Object value = null;
        String name = item.name;
        // The dialog is opened for the owner unit taken from the consumer environment.
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        RecordSet rs;
        if ((name.equals("OPR_NUM") || name.equals("CHKR_NUM") || name.equals("EXTR_NUM"))
            && (rs = SysOwnerPersonnelSelectDialog.select(PurchasePricingNoteFrame.this, ownerId, "US", null,
                true, true)) != null) {
          // More than one chosen person fills the condition with an array of numbers; one person
          // fills it with a single string.
          int count = rs.recordCount();
          if (count > 1) {
            String[] nums = new String[count];
            for (int i = 0; i < count; i++) {
              nums[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
            }
            value = nums;
          } else {
            value = rs.getRecord(0).getField("PRSNL_NUM").getString();
          }
        }
        // A cancelled dialog leaves the holder unchanged and makes pick return false.
        if (value != null) {
          holder.value = value;
        }
        if (value != null) {
          return true;
        }
        return false;
      }
    });
  }

  /**
   * 清除适用供应商行的动作。
   */
  private class ScpClearAction extends AbstractAction {
    ScpClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        // Icons are loaded only at runtime, so a design tool can build the action without the
        // resource on its class path.
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                                  getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every vendor row in one call, with no confirmation.
      scpDataSet.deleteAllRows();
    }
  }

  /**
   * 新增适用供应商行的动作。
   */
  private class ScpNewAction extends AbstractAction {
    ScpNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                                  getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // Adds an empty vendor row; its number is then typed or chosen through the custom editor.
        scpDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // Without registered exception listeners the error is rethrown instead of being lost.
        if (DataSetException.getExceptionListeners() != null) {
          // The error is dispatched with the vendor set and table as its source, so the registered
          // listeners can handle it.
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(scpDataSet, scpTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * 删除适用供应商行的动作。
   */
  private class ScpDeleteAction extends AbstractAction {
    ScpDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                                  getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      boolean multiRows = scpTable.getSelectedRowCount() > 1;
      if (multiRows) {
        int[] rows = scpTable.getSelectedRows();
        long[] internalRows = new long[rows.length];

        // All internal rows are collected before deleting, because each deletion shifts the view
        // indexes of later rows.
        for (int i = 0; i < rows.length; ++i) {
          scpDataSet.goToRow(rows[i]);
          internalRows[i] = scpDataSet.getInternalRow();
        }

        for (long internalRow : internalRows) {
          scpDataSet.goToInternalRow(internalRow);
          scpDataSet.deleteRow();
        }
      } else {
        // With zero or one selected row, the current row is deleted.
        scpDataSet.deleteRow();
      }
    }
  }
  /**
   * 批量新增适用供应商行的动作。
   */
  private class ScpBatchAction extends AbstractAction {
    ScpBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                                  getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      RecordSet rs;
      try {
      // Opens the owner-unit dialog with type "VD" and the add right name. A cancelled dialog
      // changes nothing.
      if ((rs = SysOwnerUnitSelectDialog.select(
          PurchasePricingNoteFrame.this, (BigDecimal)
          Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          "VD", null, true, true,
          "PURCHASE_PRICING_NOTE_ADD")) != null) {
        // An empty new row with no vendor is discarded, not posted, so it does not fail the
        // required vendor check.
        if (scpDataSet.isEditingNewRow() && scpDataSet.isNull("VENDER_ID")) {
          scpDataSet.cancel();
        } else {
          scpDataSet.post();
        }
        for (int i = 0; i < rs.recordCount(); ++i) {
        	// Stored so the vendor-number change listener reuses this record instead of looking it
        	// up again.
        	venderRecord = rs.getRecord(i);
          scpDataSet.insertRow(false);
          // Setting the number fires the vendor-number listener. It finds venderRecord matching,
          // skips the lookup, checks the per-vendor right and fills id and name.
          scpDataSet.setString("VENDER_NUM", venderRecord.getField("UNIT_NUM").getString());
          scpDataSet.post();
        }
      }
      } catch (DataSetException ex) {
              if (DataSetException.getExceptionListeners() != null) {
                DataSetException.getExceptionListeners().dispatch(new
                    ExceptionEvent(scpDataSet, scpTable, ex));
              } else {
                throw ex;
              }
            }

    }
  }
  /**
   * 定价政策变更实现
   */
  private class DetailDataSetPrcPlcyColumnChangeListener extends ColumnChangeAdapter {

    /**
     * Switching to "D" keeps the existing values; nothing is recalculated until the next price
     * edit.
     */
    public void changed(DataSet ds, Column column, Variant newValue) {
      // Any policy other than "D" drops the rate and final price, matching what validation stores.
      if(!(newValue.toString()).equals("D"))
      {ds.setAssignedNull("DISC_RATE");
       ds.setAssignedNull("FNL_PRICE");
      }

    }
  }
  /**
  * 单价更新实现
  */
 private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
   /**
    * 字段内容变更后调用此方法。
    *
    * @param ds :
    *            响应其相应方法的DataSet。
    * @param column :
    *            变更的字段。
    * @param newValue :
    *            字段的新内容。
    */
   public void changed(DataSet ds, Column column, Variant newValue) {
     // Unlike the rate and final-price listeners, this one recalculates under every policy.
     // recalcPrices then clears the rate and final price itself for policy "R".
     recalcPrices(column);
   }
 }
  /**
   * 最终价格实现
   */
  private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
    /**
     *
     * 此方法 在更新发起时被调用。
     *
     * @param ds :
     *            响应其相应方法的DataSet。
     * @param column :
     *            进行字段内容检验的字段。
     * @param newValue :
     *            字段的新内容。
     * @exception Exception:
     *                检验字段内容，如果出错，则抛出异常，显示该异常信息。
     */
    public void validate(DataSet ds, Column column, Variant newValue) throws
        Exception {
      // The final price may not exceed the unit price; with a null unit price any value passes.
      if (!ds.isNull("UNIT_PRICE") && !newValue.isNull() && newValue.getBigDecimal().compareTo(ds.getBigDecimal("UNIT_PRICE")) > 0) {
             // Example: with UNIT_PRICE 120, entering 130 throws the formatted message, while 120
             // or 90 pass.
             throw new Exception(MessageFormat.format(
                 DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                 DataModel.getDefault().getCaption("PPN_DTL.FNL_PRICE"),
                 DataModel.getDefault().getCaption("PPN_DTL.UNIT_PRICE")
                 ));
           }
    }

    /**
     * 字段内容变更后调用此方法。
     *
     * @param ds :
     *            响应其相应方法的DataSet。
     * @param column :
     *            变更的字段。
     * @param newValue :
     *            字段的新内容。
     */
    public void changed(DataSet ds, Column column, Variant newValue) {
      // Policy "D" is the only one that derives prices, so other policies keep the final price as
      // entered.
      if(ds.getString("PRC_PLCY").equals("D"))
        recalcPrices(column);
    }
  };
  /**
   * 折扣率实现
   */
  private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
    /**
     *
     * 此方法 在更新发起时被调用。
     *
     * @param ds :
     *            响应其相应方法的DataSet。
     * @param column :
     *            进行字段内容检验的字段。
     * @param newValue :
     *            字段的新内容。
     * @exception Exception:
     *                检验字段内容，如果出错，则抛出异常，显示该异常信息。
     */
    public void validate(DataSet ds, Column column, Variant newValue) throws
        Exception {
      // A rate above 1 is rejected; example: 1.05 fails, 1 and 0.95 pass.
      if (!newValue.isNull() && newValue.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
             throw new Exception(MessageFormat.format(
                     DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                     DataModel.getDefault().getCaption("PPN_DTL.DISC_RATE"), BigDecimal.ONE.toString()));
           }
    }

    /**
     * 字段内容变更后调用此方法。
     *
     * @param ds :
     *            响应其相应方法的DataSet。
     * @param column :
     *            变更的字段。
     * @param newValue :
     *            字段的新内容。
     */
    public void changed(DataSet ds, Column column, Variant newValue) {
      // Only policy "D" recalculates. Under other policies the rate is left as set, and the policy
      // listener and validateDetail clear it.
      if(ds.getString("PRC_PLCY").equals("D"))
        recalcPrices(column);
    }
  }
   /**
    * 税率实现
    */
   private class DetailDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
     /**
      *
      * 此方法 在更新发起时被调用。
      *
      * @param ds :
      *            响应其相应方法的DataSet。
      * @param column :
      *            进行字段内容检验的字段。
      * @param newValue :
      *            字段的新内容。
      * @exception Exception:
      *                检验字段内容，如果出错，则抛出异常，显示该异常信息。
      */
     public void validate(DataSet ds, Column column, Variant newValue) throws
         Exception {
       // Example: 0.17 passes and 1.17 is rejected. The tax rate takes no part in recalcPrices.
       if (newValue.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
              throw new Exception(MessageFormat.format(
                      DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                      DataModel.getDefault().getCaption("PPN_DTL.TAX_RATE"), BigDecimal.ONE.toString()));
            }
     }
   }

/**
 * 从表选择商品
 */
private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
  /**
   * Runs when the product code cell is custom edited. The returned string becomes the new value
   * and then goes through the change listener's validate.
   */
  public Variant customEdit(DataSet ds, Column column) {
    RecordSet rs;

    if ( (rs = ProductClassSelectDialog.select(PurchasePricingNoteFrame.this, null, false, false)) == null) {
      return null;
    }



    // Only the first chosen product is used; the record is kept so the change listener can skip a
    // second lookup.
    prodClsRecord = rs.getRecord(0);

    Variant value = new Variant(Variant.STRING);
    value.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());

    return value;
  }

};


/**
 * Validates a product code whenever it changes and fills the whole line from the matching product
 * record.
 */
private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
  public void validate(DataSet ds, Column column, Variant newValue) throws
      Exception{
    String value = newValue.getString();

    // An empty code clears the product id, name, edition and extended columns, and leaves the
    // prices as they are.
    if (value.length() == 0) {
      ds.setAssignedNull("PROD_CLS_ID");
      ds.setAssignedNull("PROD_NAME");
      DocProductClassColumnsExtender.clearExtendedColumnValues(productClassFormula, (StorageDataSet)ds);
      ds.setAssignedNull("EDITION");
    } else {
      VariantHolder message = new VariantHolder();

      // A lookup is done only when the code was typed by hand or differs from the record chosen in
      // the dialog; the found code replaces the typed value.
      if (prodClsRecord == null || !prodClsRecord.getField("PROD_CLS_CODE").getString().equals(value)) {
        VariantHolder r = new VariantHolder();

        // The holder gets a two-slot array; the first record of the first slot, as filled by the
        // helper, is used.
        r.value = new TransientRecordSet[] {new TransientRecordSet(), null};

        // A failed lookup throws with the helper's message, which rejects the typed code.
        if (!ProductClassHelper.get(value, true,PurchasePricingNoteFrame.this, r, message)) {
          throw new Exception((String)message.value);
        }

        prodClsRecord = ( (RecordSet[]) r.value)[0].getRecord(0);
        newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
      }
      PurchasePrice boi = new
          RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(PurchasePrice.class);
      BigDecimal ValueX = prodClsRecord.getField("PROD_CLS_ID").getNumber();

     // message1 receives the PriceValue of the stored price and message the error text. A false
     // result leaves PU_UNIT_PRICE as it was.
     VariantHolder message1 = new VariantHolder();
    // The stored purchase price for this owner and export type, when found, replaces PU_UNIT_PRICE
    // on the record and so takes priority in the unit price below.
    if(boi.get((BigDecimal)
             Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
             Global.GLOBAL_ID,
             masterDataSet.getString("XP_TYPE"),
             "",
             ValueX,
             message1,
             message))
   {prodClsRecord.getField("PU_UNIT_PRICE").setNumber(((PriceValue) message1.value).finalPrice);}

      // The record's id, code and name are written to the line, so a typed code is replaced by its
      // stored spelling.
      ds.setBigDecimal("PROD_CLS_ID",
                       prodClsRecord.getField(
          "PROD_CLS_ID").getNumber());

      ds.setString("PROD_CLS_CODE",
                       prodClsRecord.getField(
          "PROD_CLS_CODE").getString());
      ds.setString("PROD_NAME",
                       prodClsRecord.getField(
          "PROD_NAME").getString());
      DocProductClassColumnsExtender.fillInExtendedColumnValues(productClassFormula, (StorageDataSet)ds, prodClsRecord);

      ds.setBigDecimal("LST_PRICE", prodClsRecord.getField("LST_PRICE").getNumber());
      ds.setString("EDITION",prodClsRecord.getField("EDITION").getString());
      // Unit price is taken in order: purchase price, then list price, then 1 when both are null.
      // The rate is set to 1, so the final price starts equal to the unit price.
      ds.setBigDecimal("UNIT_PRICE", prodClsRecord.getField("PU_UNIT_PRICE").isNull()?
    		  prodClsRecord.getField("LST_PRICE").isNull()?
    		  null
    		  :prodClsRecord.getField("LST_PRICE").getNumber():prodClsRecord.getField("PU_UNIT_PRICE").getNumber());
      // Example: PU_UNIT_PRICE null and LST_PRICE 45 give UNIT_PRICE 45, DISC_RATE 1 and FNL_PRICE
      // 45. With both prices null the unit price becomes 1.
      if(ds.isNull("UNIT_PRICE"))
        ds.setBigDecimal("UNIT_PRICE",new BigDecimal(1));
      ds.setBigDecimal("DISC_RATE",new BigDecimal(1));
      // Exact BigDecimal multiplication is used here, unlike in recalcPrices, so 45 × 1 stays 45
      // with no rounding to four places.
      ds.setBigDecimal("FNL_PRICE", ds.getBigDecimal("UNIT_PRICE").multiply(
              ds.getBigDecimal("DISC_RATE")));
              // Every newly chosen product resets SPEC_OFR to "F".
              ds.setString("SPEC_OFR","F");
      // Cleared so the next edit of this column looks its code up again.
      prodClsRecord = null;
    }
  }
}


private class DetailAssisInputCheckItemListener implements ItemListener {
  public void itemStateChanged(ItemEvent e) {
    // The assistant panel is shown exactly while the check box is selected.
    productClassInputPanel.setVisible(assisInputCheckBox.isSelected());
  }
}

private class ExecuteAction
    extends AbstractAction {
  /**
   * No icon or tooltip is set; the menu item takes its text from this name.
   */
  ExecuteAction() {
    super(DataModel.getDefault().getCaption("RUN"), null);

  }

  public void actionPerformed(ActionEvent e) {
    // Passes its own instance, so invokeNoteAction maps the class to the remote method execute.
    invokeNoteAction(executeAction);
  }
}

private class ConfirmAction
    extends AbstractAction {
  ConfirmAction() {
    super(DataModel.getDefault().getCaption("CONFIRM"), null);

  }

  public void actionPerformed(ActionEvent e) {
    // Maps to the remote method confirm; showRowStatus enables it only for "PG" notes.
    invokeNoteAction(confirmAction);
  }
}

private class RedoAction
    extends AbstractAction {
  RedoAction() {
    super(DataModel.getDefault().getCaption("REDO"), null);

  }

  public void actionPerformed(ActionEvent e) {
    // Maps to the remote method redo; it is enabled only for "CN" notes.
    invokeNoteAction(redoAction);
  }
}

private  class CheckAction
    extends AbstractAction {
  CheckAction() {
    super(DataModel.getDefault().getCaption("CHECK"), null);

  }

  public void actionPerformed(ActionEvent e) {
    // Maps to the remote method check; it is enabled only for "CN" notes.
    invokeNoteAction(checkAction);
  }
}

private class UncheckAction
    extends AbstractAction {
  UncheckAction() {
    super(DataModel.getDefault().getCaption("UNCHECK"), null);
  }

  public void actionPerformed(ActionEvent e) {
    // Maps to the remote method uncheck; it is enabled only for "CK" notes.
    invokeNoteAction(uncheckAction);
  }
}

private class SuspendAction
    extends AbstractAction {
  SuspendAction() {
    super(DataModel.getDefault().getCaption("SUSPEND"), null);
  }

  public void actionPerformed(ActionEvent e) {
    // Maps to the remote method suspend; it is enabled for any note not suspended, cancelled or in
    // "EX".
    invokeNoteAction(suspendAction);
  }
}

private class ResumeAction
    extends AbstractAction {
  ResumeAction() {
    super(DataModel.getDefault().getCaption("RESUME"), null);
  }

  public void actionPerformed(ActionEvent e) {
    // Maps to the remote method resume; it is enabled only for suspended notes that are not
    // cancelled.
    invokeNoteAction(resumeAction);
  }
}

private class AbolishAction
    extends AbstractAction {
  AbolishAction() {
    super(DataModel.getDefault().getCaption("ABOLISH"), null);
  }

  public void actionPerformed(ActionEvent e) {
    // 0: 是/否选项，3: 询问消息，返回 0 表示“是”
    if (JOptionPane.showConfirmDialog(PurchasePricingNoteFrame.this,
                                      MessageFormat.format(DataModel.getDefault().
        getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption(
        "PPN")),
                                      PurchasePricingNoteFrame.this.getTitle(),
                                      0,
                                      3) !=
        0) {
      return;
    }
    // Reached only when the user answered yes in the confirmation dialog.
    invokeNoteAction(abolishAction);
  }
}

private class MasterDataSetEditListener extends EditAdapter {
  public void inserted(DataSet ds) {
    // The owner unit from the consumer environment becomes the note's UNIT_ID, one half of the
    // note key.
    ds.setBigDecimal("UNIT_ID",(BigDecimal) Consumer.
                                        getDefaultConsumer().
                                        getEnv("OWNER_ID"));
    // New notes take the first export type and scope codes; "SP" and "D" are used only when those
    // lists are empty. Without the global add right the scope is always "U".
    if(xpTypeDataSet.isEmpty())
      ds.setString("XP_TYPE","SP");
    else
    {xpTypeDataSet.first();
     ds.setString("XP_TYPE",xpTypeDataSet.getString("CODE"));
    }

    if(prcScpDataSet.isEmpty())
      ds.setString("PRC_SCP","D");
    else if(!canAddGlobally)
      ds.setString("PRC_SCP","U");
    else
    {prcScpDataSet.first();
     ds.setString("PRC_SCP",prcScpDataSet.getString("CODE"));
    }

    // Every new note starts with reserve unit "T".
    ds.setString("RSV_UNIT","T");

  }
}
private class MasterDataSetPrcScpColumnChangeListener extends ColumnChangeAdapter {
  public void changed(DataSet ds, Column column, Variant newValue) {
    // A scope change always discards the vendor rows, so vendors chosen under one scope never
    // carry over to another.
    scpDataSet.deleteAllRows();
    // Under scope "U" the reserve unit is reset to "T", and showRowStatus then disables its combo
    // box.
    if(newValue.getString().equals("U"))
      ds.setString("RSV_UNIT","T");
    showRowStatus();
  }
}

private class ScpDataSetVenderNumColumnCustomEditListener implements ColumnCustomEditListener {
  /**
   * Single-selection unit dialog of type "VD". The first record is kept in venderRecord so
   * validate can skip its own lookup.
   */
  public Variant customEdit(DataSet ds, Column column) {
    RecordSet rs;

    if ( (rs = SysOwnerUnitSelectDialog.select(
        PurchasePricingNoteFrame.this, (BigDecimal)
        Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
        "VD", null, false, true,
        "PURCHASE_PRICING_NOTE_ADD")) == null) {
      return null;
    }



    venderRecord = rs.getRecord(0);

    Variant value = new Variant(Variant.STRING);
    value.setString(venderRecord.getField("UNIT_NUM").getString());

    return value;
  }

};

private class ScpDataSetVenderNumColumnChangeListener extends
    ColumnChangeAdapter {
  /**
   * Checks a vendor number when it changes and fills the id and name from the matching unit.
   */
  public void validate(DataSet ds, Column column, Variant newValue) throws
      Exception {
    // Copied vendor rows already carry id and name, so lookup and permission checks are skipped
    // while they load.
    if(detailLoadings.get(scpDataSet))
      return;
    String value = newValue.getString();

    // An empty number is stored as null and clears the vendor id and name.
    if (value.length() == 0) {
      newValue.setNull(1);
      ds.setAssignedNull("VENDER_ID");
      ds.setAssignedNull("VENDER_NAME");
    } else {
      if (venderRecord == null ||
          !venderRecord.getField("UNIT_NUM").getString().equals(value)) {
        VariantHolder r = new VariantHolder();
        r.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();
        try {
          // The lookup uses the owner unit and the entered number, with type "VD". The found
          // record replaces the entered number with its stored form.
          if (!SysUnitHelper.get(
          		(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              newValue.toString(), "VD", true, PurchasePricingNoteFrame.this, r, message)) {
            throw new Exception( (String) message.value);
          }
          venderRecord = ( (RecordSet) r.value).getRecord(0);

          newValue.setString(venderRecord.getField("UNIT_NUM").getString());
        }
        catch (Exception exception) {
          // Any lookup failure, including the exception thrown just above, is rethrown as a
          // DataAwareException tied to this column.
          throw new DataAwareException(1004,
                                       exception.getMessage(),
                                       column, null);
        }
      }
        VariantHolder message = new VariantHolder();
       // A vendor is accepted only if the user may add notes globally or for that vendor unit;
       // otherwise the entry fails and no id is set.
       if (canAddGlobally||
            SysUserPaHelper.validate(null,
                               "PURCHASE_PRICING_NOTE_ADD",
                               venderRecord.getField("UNIT_ID").getNumber(),
                               message)) {
            ds.setBigDecimal("VENDER_ID",
                             venderRecord.getField(
              "UNIT_ID").getNumber());
            ds.setString("VENDER_NAME",
                             venderRecord.getField(
              "UNIT_NAME").getString());
            // Cleared only on success. After a refused vendor the record stays, and re-entering
            // the same number skips the lookup.
            venderRecord = null;
        }
                 else {
                throw new DataAwareException(1004,
                                             (String)message.value, column,null);
          }


    }
  }
}

private class DittoAction extends AbstractAction {
  DittoAction() {
    super(DataModel.getDefault().getCaption("DITTO"), null);
    putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DITTO"));
  }

  /**
   * Saves the current note, its lines and its vendor rows into the copy buffers, then clicks New
   * so that afterInsert copies them into a new note.
   */
  public void actionPerformed(java.awt.event.ActionEvent e) {
    DataRow dr = new DataRow(masterDataSet);
    masterDataSet.getDataRow(dr);
    // The record format is built from the master set's column metadata, so every master column
    // name has a field.
    RecordFormat rf = new RecordFormat("@");
    DataSetHelper.saveMetaToRecordFormat(masterDataSet,rf);
    dittoRecord = new Record(rf);
    DataSetHelper.saveRowToRecord(dr,dittoRecord);

    //单据的克隆需要排除一些不需要的字段,包括审核结果 业务细节
    dittoRecord.getField("PPN_NUM").clear();
    dittoRecord.getField("DOC_DATE").clear();
    dittoRecord.getField("CHKR_ID").clear();
    dittoRecord.getField("CHKR_NUM").clear();
    dittoRecord.getField("CHKR_NAME").clear();
    dittoRecord.getField("CHK_TIME").clear();
    dittoRecord.getField("EXTR_ID").clear();
    dittoRecord.getField("EXTR_NUM").clear();
    dittoRecord.getField("EXTR_NAME").clear();
    dittoRecord.getField("EXEC_TIME").clear();
    dittoRecord.getField("EFFECTIVE").clear();
    dittoRecord.getField("PROGRESS").clear();
    dittoRecord.getField("SUSPENDED").clear();
    dittoRecord.getField("CANCELLED").clear();



    // An empty line or vendor set leaves its buffer null, and afterInsert then copies nothing for
    // it.
    if (detailDataSet != null && !detailDataSet.isEmpty()) {
      dittoDetailRecords = new RecordSet();
      DataSetHelper.saveToRecordSet(detailDataSet, dittoDetailRecords, true, null);
    }
    if (scpDataSet != null && !scpDataSet.isEmpty()) {
            dittoScpRecords = new RecordSet();
            DataSetHelper.saveToRecordSet(scpDataSet,dittoScpRecords, true, null);
          }

    // Clicking New inserts the row, and afterInsert then fills it from the copy buffers.
    newButton.doClick();
  }
}

}
