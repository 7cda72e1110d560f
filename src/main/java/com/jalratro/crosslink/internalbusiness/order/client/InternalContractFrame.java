package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.DocAdjustedPreviewDialog;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.internalbusiness.fair.client.InternalFairFrame;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.internalbusiness.intent.intf.InternalIntent;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Maintenance form for one IBC document: a master record, its IBC_DTL lines, and a box-level
 * (IBC_BXI) breakdown, each with its own tab, toolbar and state-transition menu items.
 */
public class InternalContractFrame extends MasterDetailFrame {
  private static ResourceBundle messageBundle = ResourceBundle
      .getBundle(InternalContractFrame.class.getPackage().getName() + ".Res");

	private JLabel contractNumLabel;
  private JdbComboBox ibcTypeComboBox;
  private JLabel ibcTypeLabel;

  /**
   * Builds every column, data set and widget of the form. Datasets must be given their columns and
   * opened before any control is bound to them, so the three setColumns/open blocks come first and
   * the layout code after.
   */
  private void jbInit() throws Exception {
      // Lookup data sets behind the pick lists. They are created empty here and must exist before
      // any PickListDescriptor below refers to them.
      ibcTypeDataSet = new StorageDataSet();
      tempDataSet = new StorageDataSet();
      lookupDataSet1 = progressDataSet = new StorageDataSet();
      adjustDataSet = rqdCtrlDataSet = new StorageDataSet();
      lookupDataSet3 = drDiffJgdDataSet = new StorageDataSet();
      auxDataSet = delivMthdDataSet = new StorageDataSet();
      ibcDataSet = srcDocTypeDataSet = new StorageDataSet();
      lookupDataSet7 = colorDataSet = new StorageDataSet();
      lookupDataSet8 = specDataSet = new StorageDataSet();
      lookupDataSet12 = editionDataSet = new StorageDataSet();
      lookupDataSet16 = satDataSet = new StorageDataSet();
      lookupDataSet13 = prodCatDataSet = new StorageDataSet();
      lookupDataSet14 = ordTypeDataSet = new StorageDataSet();
      lookupDataSet15 = puCtrlDataSet = new StorageDataSet();
      ibcAttr1DataSet = new StorageDataSet();
      ibcAttr2DataSet = new StorageDataSet();
      // Each master column takes its type, caption and constraints from the DataModel entry named
      // in setModel, so the column name seen by bound controls is the part after the dot (for
      // example "IBC_NUM").
      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("IBC.UNIT_ID");
      Column column2 = new Column();
      column2.setVisible(0);
      column2.setModel("SYS_UNIT.UNIT_CODE");
      Column column3 = new Column();
      column3.setVisible(0);
      column3.setModel("SYS_UNIT.UNIT_NAME");
      Column column4 = new Column();
      column4.setModel("IBC.IBC_NUM");
      Column column5 = new Column();
      column5.setModel("IBC.DOC_DATE");
      Column column6 = new Column();
      // Changing the type code fires this listener, so any dependent field reacts whether the
      // change came from the combo box or from code.
      column6.addColumnChangeListener(new MasterDataSetIbcTypeColumnChangeListener());
      column6.setVisible(0);
      column6.setModel("IBC.IBC_TYPE");

      Column column7 = new Column();
      // The stored IBC_TYPE code is shown as its DESCRIPTION text. Controls bind to IBC_TYPE_DESC,
      // and a choice there writes the matching code back into IBC_TYPE.
      column7.setPickList(new PickListDescriptor(ibcTypeDataSet, new String[] {"IBC_TYPE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"IBC_TYPE"},
                                                      "DESCRIPTION", true));
      column7.setModel("IBC_TYPE.IBC_TYPE_DESC");
      Column column8 = new Column();
      column8.setVisible(0);
      column8.setModel("IBC.DELIV_FSCL_UNIT_ID");
      Column column9 = new Column();
      column9.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE");
      Column column10 = new Column();
      column10.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");
      Column column11 = new Column();
      column11.setVisible(0);
      column11.setModel("IBC.DELIV_WAREH_ID");
      Column column12 = new Column();

      // The warehouse number has both a change listener and a custom-edit listener. The find
      // button bound to DELIV_WAREH_NUM opens the custom editor, and typing a number fires the
      // change listener.
      column12.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
      column12.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());

      column12.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
      Column column13 = new Column();
      column13.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("IBC.RCV_FSCL_UNIT_ID");
      Column column15 = new Column();
      column15.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE");
      Column column16 = new Column();
      column16.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME");
      Column column17 = new Column();
      column17.setVisible(0);
      column17.setModel("IBC.RCV_WAREH_ID");
      Column column18 = new Column();

      // Same pairing as the delivering warehouse: the find button and typed input both end up in
      // listeners on RCV_WAREH_NUM.
      column18.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
      column18.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());

      column18.setModel("RCV_WAREH.RCV_WAREH_NUM");
      Column column19 = new Column();
      column19.setModel("RCV_WAREH.RCV_WAREH_NAME");
      Column column20 = new Column();
      column20.setVisible(0);
      column20.setModel("IBC.DR_DIFF_JGD");
      Column column21 = new Column();
      column21.setPickList(new PickListDescriptor(drDiffJgdDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"DR_DIFF_JGD"},
                                                      "DESCRIPTION", true));
      column21.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

      Column column22 = new Column();
      column22.setVisible(0);
      column22.setModel("IBC.MULTI_IMPL");
      Column column23 = new Column();
      // Several yes/no style codes share tempDataSet as their CODE/DESCRIPTION source, so it must
      // hold every code these columns can take.
      column23.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"MULTI_IMPL"},
                                                      "DESCRIPTION", true));
      column23.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");

      Column column24 = new Column();

      column24.addColumnChangeListener(new MasterDataSetImplByInsColumnChangeListener());

      column24.setVisible(0);
      column24.setModel("IBC.IMPL_BY_INS");

      Column column25 = new Column();
      column25.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"IMPL_BY_INS"},
                                                      "DESCRIPTION", true));
      column25.setModel("SYS_CODE_DESC.IMPL_BY_INS_DESC");

      Column column26 = new Column();

      column26.addColumnChangeListener(new MasterDataSetIsSpotColumnChangeListener());

      column26.setVisible(0);
      column26.setModel("IBC.IS_SPOT");
      Column column27 = new Column();
      column27.setVisible(0);
      column27.setModel("IBC.TASKS_IN_RCV");
      Column column28 = new Column();
      column28.setVisible(0);
      column28.setModel("IBC.TASKS_IN_DELIV");
      Column column29 = new Column();
      column29.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"IS_SPOT"},
                                                      "DESCRIPTION", true));
      column29.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
      Column column30 = new Column();

      column30.addColumnChangeListener(new MasterDataSetRqdCtrlColumnChangeListener());

      column30.setVisible(0);
      column30.setModel("IBC.RQD_CTRL");
      Column column31 = new Column();
      column31.setPickList(new PickListDescriptor(rqdCtrlDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"RQD_CTRL"},
                                                      "DESCRIPTION", true));
      column31.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");
      Column column32 = new Column();
      column32.setModel("IBC.REQD_DATE");
      Column column321 = new Column();
      column321.setVisible(0);
      column321.setModel("IBC.SPL_ENABLED");
      Column column322 = new Column();
      column322.setPickList(new PickListDescriptor(tempDataSet,new String[] {"CODE"},
          new String[] {"DESCRIPTION"},
          new String[] {"SPL_ENABLED"},"DESCRIPTION", true));
      column322.setModel("SYS_CODE_DESC.SPL_ENABLED_DESC");

      Column column34 = new Column();
      column34.setModel("IBC.EXBL_RATE");

      Column column42 = new Column();
      column42.setVisible(0);
      column42.setModel("IBC.PLAN_CTRL");

      Column column43 = new Column();
      column43.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"PLAN_CTRL"},
                                                      "DESCRIPTION", true));
      column43.setModel("SYS_CODE_DESC.PLAN_CTRL_DESC");

      Column column45 = new Column();
      column45.setModel("TFR.TFR_NUM");
      column45.addColumnCustomEditListener(new MasterDataSetTfrNumColumnCustomEditListener());
      column45.addColumnChangeListener(new MasterDataSetTfrNumColumnChangeListener());
      Column sourceDocTypeColumn = new Column();
      sourceDocTypeColumn.setVisible(0);
      sourceDocTypeColumn.setModel("IBC.SRC_DOC_TYPE");

      Column sourceDocTypeDescColumn = new Column();
      sourceDocTypeDescColumn.setPickList(new PickListDescriptor(srcDocTypeDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"SRC_DOC_TYPE"},
                                                      "DESCRIPTION", true));
      sourceDocTypeDescColumn.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
      // The listener is attached after the description column is built. Both columns go into the
      // same setColumns call, so the order of these two statements does not matter.
      sourceDocTypeColumn.addColumnChangeListener(new MasterDataSetSrcDocTypeColumnListener());

      Column column48 = new Column();
      column48.setVisible(0);
      column48.setModel("IBC.SRC_DOC_UNIT_ID");

      Column column49 = new Column();
      column49.setVisible(0);
      column49.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
      Column column50 = new Column();
      column50.setVisible(0);
      column50.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

      Column column51 = new Column();

      column51.setModel("IBC.SRC_DOC_NUM");

      column51.addColumnCustomEditListener(new MasterDataSetSrcDocNumColumnCustomEditListener());
      column51.addColumnChangeListener(new MasterDataSetSrcDocNumColumnChangeListener());
      Column column52 = new Column();
      // Marked custom-editable so the find button bound to PROD_CAT_ID opens the lookup editor
      // instead of plain text entry.
      column52.setCustomEditable(true);
      column52.addColumnCustomEditListener(new
                                           MasterDataSetProdCatIdColumnCustomEditListener());
      column52.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeListener());
      column52.setVisible(0);
      column52.setModel("IBC.PROD_CAT_ID");
      Column column53 = new Column();
      // Calc type 3 is a lookup: PROD_CAT_NAME is filled from prodCatDataSet by matching
      // PROD_CAT_ID and is not stored with the record.
      column53.setCalcType(3);
      column53.setPickList(new PickListDescriptor(prodCatDataSet, new String[] {"PROD_CAT_ID"},
                                                      new String[] {"PROD_CAT_NAME"},
                                                      new String[] {"PROD_CAT_ID"},
                                                      "PROD_CAT_NAME", true));
      column53.setModel("PROD_CAT.PROD_CAT_NAME");
      Column column54 = new Column();
      column54.setModel("PSC.ORD_TYPE");
      column54.setVisible(0);
      Column column55 = new Column();
      column55.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
      column55.setPickList(new PickListDescriptor(ordTypeDataSet,
                                                      new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"ORD_TYPE"}, "DESCRIPTION",
                                                      true));
      Column column56 = new Column();
      column56.setModel("IBC.EXPD_DATE");
      Column column57 = new Column();
      column57.setVisible(0);
      column57.setModel("IBC.DELIV_MTHD");
      Column column58 = new Column();
      column58.setPickList(new PickListDescriptor(delivMthdDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"DELIV_MTHD"},
                                                      "DESCRIPTION", true));
      column58.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
      Column column59 = new Column();
      column59.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());

      column59.setVisible(0);
      column59.setModel("IBC.BXI_ENABLED");
       Column column60 = new Column();
       column60.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                       new String[] {"DESCRIPTION"},
                                                       new String[] {"BXI_ENABLED"},
                                                       "DESCRIPTION", true));
       column60.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

      Column column61 = new Column();
      column61.setModel("IBC.TTL_QTY");
      Column column62 = new Column();
      column62.setModel("IBC.TTL_BOX");
      Column column63 = new Column();
      column63.setModel("IBC.TTL_VAL");
      Column column64 = new Column();
      column64.setModel("IBC.TTL_TAX");
      Column column65 = new Column();
      column65.setModel("IBC.TTL_MKV");
      Column column66 = new Column();
      column66.setModel("IBC.TTL_DELIV_QTY");
      Column column67 = new Column();
      column67.setModel("IBC.TTL_DELIV_BOX");
      Column column68 = new Column();
      column68.setModel("IBC.TTL_DELIV_VAL");
      Column column69 = new Column();
      column69.setModel("IBC.TTL_DELIV_TAX");
      Column column70 = new Column();
      column70.setModel("IBC.TTL_DELIV_MKV");
      Column column71 = new Column();
      column71.setModel("IBC.TTL_RCV_QTY");
      Column column72 = new Column();
      column72.setModel("IBC.TTL_RCV_BOX");
      Column column73 = new Column();
      column73.setModel("IBC.TTL_RCV_VAL");
      Column column74 = new Column();
      column74.setModel("IBC.TTL_RCV_TAX");
      Column column75 = new Column();
      column75.setModel("IBC.TTL_RCV_MKV");
      Column column77 = new Column();
      column77.setModel("IBC.TTL_RR_QTY");
      Column column78 = new Column();
      column78.setModel("IBC.TTL_RR_BOX");
      Column column79 = new Column();
      column79.setModel("IBC.TTL_RR_VAL");
      Column column80 = new Column();
      column80.setModel("IBC.TTL_RR_TAX");
      Column column81 = new Column();
      column81.setModel("IBC.TTL_RR_MKV");
      Column column82 = new Column();
      column82.setModel("IBC.TTL_RD_QTY");
      Column column83 = new Column();
      column83.setModel("IBC.TTL_RD_BOX");
      Column column84 = new Column();
      column84.setModel("IBC.TTL_RD_VAL");
      Column column85 = new Column();
      column85.setModel("IBC.TTL_RD_TAX");
      Column column86 = new Column();
      column86.setModel("IBC.TTL_RD_MKV");
      Column co = new Column();
      co.setVisible(0);
      co.setModel("IBC.OPR_ID");
      Column co1 = new Column();
      co1.setModel("OPR.OPR_NUM");
      Column co2 = new Column();
      co2.setModel("OPR.OPR_NAME");
      Column co3 = new Column();
      co3.setModel("IBC.OP_TIME");
      Column co4 = new Column();
      co4.setVisible(0);
      co4.setModel("IBC.CHKR_ID");
      Column co5 = new Column();
      co5.setModel("CHKR.CHKR_NUM");
      Column co6 = new Column();
      co6.setModel("CHKR.CHKR_NAME");
      Column co7 = new Column();
      co7.setModel("IBC.CHK_TIME");
      Column co18 = new Column();
      co18.setVisible(0);
      co18.setModel("IBC.EFFECTIVE");

      Column co19 = new Column();
      co19.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"EFFECTIVE"},
                                                      "DESCRIPTION", true));
      co19.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
      Column co20 = new Column();
      co20.setVisible(0);
      co20.setModel("IBC.PROGRESS");
      Column co21 = new Column();
      co21.setPickList(new PickListDescriptor(progressDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"PROGRESS"},
                                                      "DESCRIPTION", true));
      co21.setModel("SYS_CODE_DESC.PROGRESS_DESC");
      Column co22 = new Column();
      co22.setVisible(0);
      co22.setModel("IBC.SUSPENDED");
      Column co23 = new Column();
      co23.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"SUSPENDED"},
                                                      "DESCRIPTION", true));
      co23.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
      Column co24 = new Column();
      co24.setVisible(0);
      co24.setModel("IBC.CANCELLED");
      Column co25 = new Column();
      co25.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"CANCELLED"},
                                                      "DESCRIPTION", true));
      co25.setModel("SYS_CODE_DESC.CANCELLED_DESC");
      Column co26 = new Column();
      co26.setVisible(0);
      co26.setModel("IBC.PU_CTRL");
      Column co27 = new Column();
      co27.setPickList(new PickListDescriptor(puCtrlDataSet, new String[] {"CODE"},
                                                     new String[] {"DESCRIPTION"},
                                                     new String[] {"PU_CTRL"},
                                                     "DESCRIPTION", true));
     co27.setModel("SYS_CODE_DESC.PU_CTRL_DESC");

      Column co28 = new Column();
      co28.setVisible(0);
      co28.setModel("IBC.PU_FWDD");
      Column co281= new Column();
      co281.setVisible(0);
      co281.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"PU_FWDD"},
      "DESCRIPTION", true));
      co281.setModel("SYS_CODE_DESC.PU_FWDD_DESC");

      Column co29 = new Column();
      co29.setVisible(0);
      co29.setModel("IBC.RENEWED");
      Column co30 = new Column();
      co30.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"RENEWED"},
                                                      "DESCRIPTION", true));
      co30.setModel("SYS_CODE_DESC.RENEWED_DESC");
      Column co33 = new Column();
      co33.setModel("IBC.REMARKS");
      Column column = new Column();
      // Aggregate column over the whole master set. It reuses the IBC.TTL_QTY model for formatting
      // but is renamed TTL_QTY_SUM so it does not clash with the real TTL_QTY column. The footer
      // label reads this name.
      column.setModel("IBC.TTL_QTY");
      column.setColumnName("TTL_QTY_SUM");
      // A null group means one sum over all loaded master rows. For example, rows with TTL_QTY 10
      // and 25 show 35.
      column.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
      // Calc type 2 is an aggregate, so the value is recomputed by the data set and never edited.
      column.setCalcType(2);
      Column column1111 = new Column();
      column1111.setModel("IBC.TTL_VAL");
      column1111.setColumnName("TTL_VAL_SUM");
      column1111.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
      column1111.setCalcType(2);

      Column column2111 = new Column();
      column2111.setModel("IBC.BASE_IBC_NUM");

      // The array sets the column order of masterDataSet. Any control bound by column name must
      // find its name in this list, or binding fails when the form is shown.
      masterDataSet.setColumns(new Column[] {column1, column2, column3, column4, column5, column6,
              column7, column8,column9,column10,column11,column12,column13,column14,
              column15, column16,column17,column18,column19,column20,column21,column22,
              column23,column24,column25,column26,column29,column27,column28,column30,
              column31,column32,column321,column322,column34,
              column42,
              column43, column45,sourceDocTypeColumn, sourceDocTypeDescColumn,
              column48, column49,column50, column51, column52, column53,
              column54,column55, column56,column57,column58, column59,column60,
              column61, column62, column63, column64, column65, column66, column67, column68, column69,
              column70, column71, column72, column73, column74,column75,column75,column77,column78,column79,
              column80,column81,column82,column83,column84,column85,column86,co,
              co1, co2, co3, co4, co5, co6, co7,  co18, co19, co20, co21, co22, co23, co24, co25, co26,
              co27, co28, co281,co29, co30,co33,column,column1111, column2111
      });
      // Opened here so the detail columns below can be added and later bound to a live data set.
      masterDataSet.open();

  // Detail (IBC_DTL) columns. The price chain UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE and QTY
  // each carry a change listener, while VAL, TAX and MKV are read-only and filled by those
  // listeners.
  Column column87 = new Column();
  column87.setVisible(0);
  column87.setModel("IBC_DTL.PROD_ID");
  Column column88 = new Column();
  column88.setCustomEditable(true);
  column88.addColumnCustomEditListener(new
      DetailDataSetProdCodeColumnCustomEditListener());
  column88.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
  column88.setModel("PRODUCT.PROD_CODE");
  Column column88_1 = new Column();
  // Scale 0 keeps the class id an integer whatever the model declares.
  column88_1.setScale(0);
  column88_1.setVisible(0);
  column88_1.setModel("PROD_CLS.PROD_CLS_ID");
  Column column89 = new Column();
  column89.setCustomEditable(true);
  column89.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
  column89.addColumnCustomEditListener(new
      DetailDataSetProdClsCodeColumnCustomEditListener());
  column89.setVisible(0);
  column89.setModel("PROD_CLS.PROD_CLS_CODE");

  Column column90 = new Column();
  column90.setEditable(false);
  column90.setModel("PROD_CLS.PROD_NAME");
  Column column90_1 = new Column();
  column90_1.setVisible(0);
  column90_1.setModel("PROD_CLS.SPEC_GRP_ID");
  Column column90_2 = new Column();
  column90_2.setVisible(0);
  column90_2.setModel("PROD_CLS.QTY_DIGIT");

  Column column91 = new Column();

  column91.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());

  column91.setVisible(0);
  column91.setModel("PRODUCT.COLOR_ID");

  Column column92 = new Column();
  column92.setCustomEditable(true);
  // Colour codes are forced to upper case on entry, so lookups against colorDataSet compare in
  // upper case.
  column92.setCharacterCase(CharacterCase.upperCase);
  column92.addColumnCustomEditListener(new
                                       DetailDataSetColorCodeColumnCustomEditListener());
  // Lookup from COLOR_ID to COLOR_CODE. The custom-edit listener handles typed codes and the pick
  // list only renders the code for an existing id.
  column92.setCalcType(3);
  column92.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"},
                                                  new String[] {"COLOR_CODE"},
                                                  new String[] {"COLOR_ID"},
                                                  "COLOR_CODE", true));
  column92.setVisible(0);
  column92.setModel("COLOR.COLOR_CODE");
  Column column93 = new Column();
  column93.setEditable(false);
  column93.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"},
                                                  new String[] {"COLOR_NAME"},
                                                  new String[] {"COLOR_ID"},
                                                  "COLOR_NAME", true));
  column93.setModel("COLOR.COLOR_NAME");
  Column column1231 = new Column();
  column1231.setVisible(0);
  column1231.setModel("PRODUCT.SPEC_ID");
  Column column95 = new Column();
  column95.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
                                                  new String[] {"SPEC_CODE"},
                                                  new String[] {"SPEC_ID"},
                                                  "SPEC_CODE", true));
  column95.setVisible(0);
  column95.setModel("SPEC.SPEC_CODE");
  Column column96 = new Column();
  column96.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
                                                  new String[] {"SPEC_NUM"},
                                                  new String[] {"SPEC_ID"},
                                                  "SPEC_NUM", true));
  column96.setVisible(0);
  column96.setModel("SPEC.SPEC_NUM");
  Column column97 = new Column();
  column97.setEditable(false);
  column97.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
                                                  new String[] {"SPEC_NAME"},
                                                  new String[] {"SPEC_ID"},
                                                  "SPEC_NAME", true));
  column97.setModel("SPEC.SPEC_NAME");
  Column column98 = new Column();
  column98.setModel("PRODUCT.EDITION");
  column98.setVisible(0);

  Column column99 = new Column();
  column99.setModel("SYS_CODE_DESC.EDITION_DESC");
  column99.setEditable(false);
  column99.setPickList(new PickListDescriptor(editionDataSet,new String[] {"CODE"},
     new String[] {"DESCRIPTION"},
     new String[] {"EDITION"},
     "DESCRIPTION", true));
  Column column100 = new Column();
  column100.setVisible(0);
  column100.setModel("IBC_DTL.LINE_NUM");
  Column column101 = new Column();

   column101.setModel("IBC_DTL.ROW_NUM");
 column101.setVisible(0);

  Column column102 = new Column();
  column102.setModel("IBC_DTL.REQD_DATE");
  Column column123 = new Column();

  column123.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
  column123.setModel("IBC_DTL.UNIT_PRICE");
  Column column1231_1 = new Column();
  column1231_1.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
  column1231_1.setModel("IBC_DTL.DISC_RATE");
  Column column1231_2 = new Column();
  column1231_2.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
  column1231_2.setModel("IBC_DTL.FNL_PRICE");
  Column taxRateColumn = new Column();
  taxRateColumn.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
  taxRateColumn.setModel("IBC_DTL.TAX_RATE");
  Column column1231_3 = new Column();
  column1231_3.setEditable(false);
  column1231_3.setModel("IBC_DTL.MK_UNIT_PRICE");

  Column qtyColumn = new Column();

  qtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

  qtyColumn.setModel("IBC_DTL.QTY");
  Column valColumn = new Column();
  valColumn.setEditable(false);
  valColumn.setModel("IBC_DTL.VAL");
  Column taxColumn1 = new Column();
  taxColumn1.setEditable(false);
  taxColumn1.setModel("IBC_DTL.TAX");
  // TAX is not editable by the user, yet it still has a change listener, so code that sets TAX
  // also triggers follow-on work.
  taxColumn1.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
  Column column134 = new Column();
  column134.setEditable(false);
  column134.setModel("IBC_DTL.MKV");
  Column column1231_4 = new Column();
  column1231_4.setEditable(false);
  column1231_4.setModel("IBC_DTL.DELIV_QTY");

  Column column_1231_5 = new Column();
  column_1231_5.setEditable(false);
  column_1231_5.setModel("IBC_DTL.DELIV_VAL");

  Column column_1231_6 = new Column();
  column_1231_6.setEditable(false);
  column_1231_6.setModel("IBC_DTL.DELIV_TAX");

  Column column_1231_7 = new Column();
  column_1231_7.setEditable(false);
  column_1231_7.setModel("IBC_DTL.DELIV_MKV");

  Column column_1231_8 = new Column();
  column_1231_8.setEditable(false);
  column_1231_8.setModel("IBC_DTL.RCV_QTY");

  Column column_1231_9 = new Column();
  column_1231_9.setEditable(false);
  column_1231_9.setModel("IBC_DTL.RCV_VAL");

  Column column_1231_10 = new Column();
  column_1231_10.setEditable(false);
  column_1231_10.setModel("IBC_DTL.RCV_TAX");

  Column column_1231_11 = new Column();
  column_1231_11.setEditable(false);
  column_1231_11.setModel("IBC_DTL.RCV_MKV");

  Column column_1231_12 = new Column();
  column_1231_12.setEditable(false);
  column_1231_12.setModel("IBC_DTL.RR_QTY");
  Column column_1231_13 = new Column();
  column_1231_13.setEditable(false);
  column_1231_13.setModel("IBC_DTL.RR_VAL");
  Column column_1231_14 = new Column();
  column_1231_14.setEditable(false);
  column_1231_14.setModel("IBC_DTL.RR_TAX");

  Column column_1231_15 = new Column();
  column_1231_15.setEditable(false);
  column_1231_15.setModel("IBC_DTL.RR_MKV");

  Column column_1231_16 = new Column();
  column_1231_16.setEditable(false);
  column_1231_16.setModel("IBC_DTL.RD_QTY");

  Column column_1231_17 = new Column();
  column_1231_17.setEditable(false);
  column_1231_17.setModel("IBC_DTL.RD_VAL");

  Column column_1231_18 = new Column();
  column_1231_18.setEditable(false);
  column_1231_18.setModel("IBC_DTL.RD_TAX");

  Column column_1231_19 = new Column();
  column_1231_19.setEditable(false);
  column_1231_19.setModel("IBC_DTL.RD_MKV");

  Column remarksColumn = new Column();
  remarksColumn.setModel("IBC_DTL.REMARKS");
  Column column_maxLIneNum = new Column();

  column_maxLIneNum.setVisible(0);
  // Highest LINE_NUM among the detail rows. It is read when a new line needs the next number, for
  // example max 7 gives a new line number of 8. On an empty set the aggregate has no value.
  column_maxLIneNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
  column_maxLIneNum.setCalcType(2);
  column_maxLIneNum.setScale(0);
  column_maxLIneNum.setPrecision(6);
  // Type, precision and scale are set by hand because this column has no model to take them from.
  column_maxLIneNum.setDataType(10);
  column_maxLIneNum.setColumnName("MAX_LINE_NUM");
  Column column_maxRowNum = new Column();
  column_maxRowNum.setVisible(0);
  column_maxRowNum.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
  column_maxRowNum.setCalcType(2);
  column_maxRowNum.setScale(0);
  column_maxRowNum.setPrecision(6);
  column_maxRowNum.setDataType(10);
  column_maxRowNum.setColumnName("MAX_ROW_NUM");
  // Totals shown in the detail summary panel. The names QTY_SUM, VAL_SUM, TAX_SUM and MKV_SUM are
  // the ones the labels bind to below.
  Column column_sumOfQty = new Column();
  column_sumOfQty.setModel("IBC_DTL.QTY");
  column_sumOfQty.setColumnName("QTY_SUM");
  column_sumOfQty.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
  column_sumOfQty.setCalcType(2);
  Column column_sumOfVal = new Column();
  column_sumOfVal.setModel("IBC_DTL.VAL");
  column_sumOfVal.setColumnName("VAL_SUM");
  column_sumOfVal.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
  column_sumOfVal.setCalcType(2);
  Column column_sumOfTax = new Column();
  column_sumOfTax.setModel("IBC_DTL.TAX");
  column_sumOfTax.setColumnName("TAX_SUM");
  column_sumOfTax.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
  column_sumOfTax.setCalcType(2);
  Column column_sumOfMkv = new Column();
  column_sumOfMkv.setModel("IBC_DTL.MKV");
  column_sumOfMkv.setColumnName("MKV_SUM");
  column_sumOfMkv.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
  column_sumOfMkv.setCalcType(2);

  // The column set of detailDataSet. The aggregate columns go last so they refer to LINE_NUM,
  // ROW_NUM, QTY, VAL, TAX and MKV, which are defined earlier in the same array.
  detailDataSet.setColumns(new Column[] {column87, column88, column88_1, column89,
                           column90_1,column90, column90_2, column91, column92,column93,
                           column1231, column95, column96,column97, column98,column99,
                           column100, column101,  column102, column123,
                           column1231_1, column1231_2, taxRateColumn, column1231_3,qtyColumn,
                           valColumn, taxColumn1, column134, column1231_4,
                           column_1231_5, column_1231_6,column_1231_7,column_1231_8,
                           column_1231_9, column_1231_10,column_1231_11,column_1231_12,
                           column_1231_13, column_1231_15,column_1231_14,column_1231_16,
                           column_1231_17, column_1231_19,column_1231_18,remarksColumn,column_maxLIneNum,column_maxRowNum,
                           column_sumOfQty,column_sumOfVal, column_sumOfTax, column_sumOfMkv});

  detailDataSet.open();

  // Moving between detail rows fires this listener, which keeps the detail-dependent panels in
  // step with the current row.
  detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

  // Box-level breakdown. Quantity and value columns reuse IBC_DTL models for formatting but get
  // distinct column names such as BOX_QTY and DELIV_BOX_QTY.
  bxiDataSet2 = bxiDataSet = new TdDataSet();
  Column column113 = new Column();
  column113.setVisible(0);
  column113.setModel("IBC_DTL.PROD_ID");
  Column column114 = new Column();
  column114.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
  column114.setCustomEditable(true);
  column114.setModel("PRODUCT.PROD_CODE");
  Column column115 = new Column();
  column115.setVisible(0);
  column115.setModel("IBC_BXI.PROD_CLS_ID");
  Column column116 = new Column();
  column116.setCustomEditable(true);
  column116.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
  column116.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
  column116.setModel("PROD_CLS.PROD_CLS_CODE");

  Column column117 = new Column();
  column117.setEditable(false);
  column117.setModel("PROD_CLS.PROD_NAME");
  Column column117_1 = new Column();
  column117_1.setVisible(0);
  column117_1.setModel("PROD_CLS.SPEC_GRP_ID");
  Column column117_2 = new Column();
  column117_2.setVisible(0);
  column117_2.setModel("PROD_CLS.QTY_DIGIT");

  Column column118 = new Column();

  column118.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());

  column118.setModel("IBC_BXI.COLOR_ID");
  column118.setVisible(0);

  Column column119 = new Column();
  column119.setCustomEditable(true);
  column119.addColumnCustomEditListener(new
                                        BxiDataSetColorCodeColumnCustomEditListener());
  column119.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"},
                                                   new String[] {"COLOR_CODE"},
                                                   new String[] {"COLOR_ID"},
                                                   "COLOR_CODE", true));
  column119.setModel("COLOR.COLOR_CODE");

  Column column120 = new Column();

  column120.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"},
                                                   new String[] {"COLOR_NAME"},
                                                   new String[] {"COLOR_ID"},
                                                   "COLOR_NAME", true));
  column120.setModel("COLOR.COLOR_NAME");
  column120.setEditable(false);
  Column column120_1 = new Column();
  column120_1.setModel("PRODUCT.EDITION");
  column120_1.setVisible(0);

  Column column120_2 = new Column();
  column120_2.setModel("SYS_CODE_DESC.EDITION_DESC");
  column120_2.setEditable(false);
  column120_2.setPickList(new PickListDescriptor(editionDataSet,new String[] {"CODE"},
     new String[] {"DESCRIPTION"},
     new String[] {"EDITION"},
     "DESCRIPTION", true));
  Column column121 = new Column();
  column121.setVisible(0);
  column121.setModel("IBC_BXI.EGN_STR");
  Column column121_1 = new Column();
  column121_1.setVisible(0);
  column121_1.setModel("IBC_BXI.SAT_ID");

  Column column121_2 = new Column();
  column121_2.setModel("SAT.SAT_NUM");

  Column column121_3 = new Column();
  column121_3.setModel("SAT.SAT_NAME");
  column121_3.setPickList(new PickListDescriptor(satDataSet, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
                                      new String[] {"SAT_ID"},"SAT_NAME", true));
  column121_3.setEditable(false);
  column121_3.setVisible(0);
  // The spec columns carry the BLK_ prefix so they can live next to the plain SPEC_ID and SPEC_NUM
  // columns in the same set without a name clash.
  Column column121x = new Column();
  column121x.setModel("SPEC.SPEC_ID");
  column121x.setColumnName("BLK_SPEC_ID");
  column121x.setVisible(0);
  Column column121y = new Column();
  column121y.setModel("SPEC.SPEC_NUM");
  column121y.setColumnName("BLK_SPEC_NUM");
  column121y.setCustomEditable(true);
  column121y.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
  column121y.setVisible(0);
  Column column121z = new Column();
  column121z.setModel("SPEC.SPEC_NAME");
  column121z.setColumnName("BLK_SPEC_NAME");
  column121z.setEditable(false);
  // The pick list matches specDataSet.SPEC_ID against this set's BLK_SPEC_ID, not SPEC_ID.
  column121z.setPickList(new PickListDescriptor(specDataSet ,
     new String[] {"SPEC_ID"},
     new String[] {"SPEC_NAME"},
     new String[] {"BLK_SPEC_ID"},
     "SPEC_NAME", true));
  column121z.setVisible(0);
  Column column121_4 = new Column();
  column121_4.setEditable(false);
  column121_4.setModel("BXI_UNIT.BXI_UNIT_CODE");
  Column column121_5 = new Column();
  column121_5.setEditable(false);
  column121_5.setModel("BXI_UNIT.BXI_UNIT_NAME");
  Column column122 = new Column();
  column122.setVisible(0);
  column122.setModel("IBC_BXI.UNIT_QTY");

  Column reqDateCol = new Column();
  reqDateCol.setModel("IBC_BXI.REQD_DATE");

  Column col2 = new Column();

  col2.setModel("IBC_BXI.BOX");

  Column boxQtyCol = new Column();
  boxQtyCol.setModel("IBC_DTL.QTY");
  boxQtyCol.setColumnName("BOX_QTY");
  boxQtyCol.setEditable(false);
  // Calc type 1 means a calculated column. Its value comes from the data set's calc handling, not
  // from the user.
  boxQtyCol.setCalcType(1);

  Column boxValCol = new Column();
  boxValCol.setModel("IBC_DTL.VAL");
  boxValCol.setColumnName("BOX_VAL");
  boxValCol.setEditable(false);
  boxValCol.setCalcType(1);

  Column bxiSpecIdColumn = new Column();
  bxiSpecIdColumn.setVisible(0);
  bxiSpecIdColumn.setModel("SPEC.SPEC_ID");
  Column bxiSpecNumColumn = new Column();
  bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
                                                  new String[] {"SPEC_NUM"},
                                                  new String[] {"SPEC_ID"},
                                                  "SPEC_NUM", true));
  bxiSpecNumColumn.setVisible(0);
  bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
  Column column123_1 = new Column();
  column123_1.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
  column123_1.setModel("EGN_TBL_DTL.QTY");
  Column column123_2 = new Column();
  column123_2.setEditable(false);
  column123_2.setModel("IBC_DTL.VAL");
  Column column124 = new Column();
  column124.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
  column124.setModel("IBC_DTL.UNIT_PRICE");
  Column column124_1 = new Column();

  column124_1.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
  column124_1.setModel("IBC_DTL.DISC_RATE");
  Column column124_2 = new Column();
  column124_2.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());

  column124_2.setModel("IBC_DTL.FNL_PRICE");
  Column column124_3 = new Column();
  column124_3.setEditable(false);

  column124_3.setModel("IBC_DTL.TAX");
  Column column124_4 = new Column();
  column124_4.setEditable(false);
  column124_4.setModel("IBC_DTL.MKV");
  Column column124_5 = new Column();

  column124_5.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
  column124_5.setModel("IBC_DTL.TAX_RATE");
  Column column124_6 = new Column();
  column124_6.setEditable(false);
  column124_6.setModel("IBC_DTL.MK_UNIT_PRICE");

  Column bxiDelivBoxColumn = new Column();
  bxiDelivBoxColumn.setEditable(false);
  bxiDelivBoxColumn.setModel("IBC_BXI.DELIV_BOX");

  Column deliveBoxQtyColumn = new Column();
  deliveBoxQtyColumn.setModel("IBC_DTL.DELIV_QTY");
  deliveBoxQtyColumn.setColumnName("DELIV_BOX_QTY");
  deliveBoxQtyColumn.setEditable(false);
  deliveBoxQtyColumn.setCalcType(1);

  Column delivBoxValColumn = new Column();
  delivBoxValColumn.setModel("IBC_DTL.DELIV_VAL");
  delivBoxValColumn.setColumnName("DELIV_BOX_VAL");
  delivBoxValColumn.setEditable(false);
  delivBoxValColumn.setCalcType(1);

  Column bxiRcBoxColumn = new Column();
  bxiRcBoxColumn.setEditable(false);
  bxiRcBoxColumn.setModel("IBC_BXI.RCV_BOX");

  Column RcvBoxQtyColumn = new Column();
  RcvBoxQtyColumn.setModel("IBC_DTL.RCV_QTY");
  RcvBoxQtyColumn.setColumnName("RCV_BOX_QTY");
  RcvBoxQtyColumn.setEditable(false);
  RcvBoxQtyColumn.setCalcType(1);

  Column rcvBoxValColumn = new Column();
  rcvBoxValColumn.setModel("IBC_DTL.RCV_VAL");
  rcvBoxValColumn.setColumnName("RCV_BOX_VAL");
  rcvBoxValColumn.setEditable(false);
  rcvBoxValColumn.setCalcType(1);

  Column rrBoxColumn = new Column();
  rrBoxColumn.setEditable(false);
  rrBoxColumn.setModel("IBC_BXI.RR_BOX");

  Column rrBoxQtyColumn = new Column();
  rrBoxQtyColumn.setModel("IBC_DTL.RR_QTY");
  rrBoxQtyColumn.setColumnName("RR_BOX_QTY");
  rrBoxQtyColumn.setEditable(false);
  rrBoxQtyColumn.setCalcType(1);

  Column rrBoxValColumn = new Column();
  rrBoxValColumn.setModel("IBC_DTL.RR_VAL");
  rrBoxValColumn.setColumnName("RR_BOX_VAL");
  rrBoxValColumn.setEditable(false);
  rrBoxValColumn.setCalcType(1);

  Column rdBoxColumn = new Column();
  rdBoxColumn.setEditable(false);
  rdBoxColumn.setModel("IBC_BXI.RD_BOX");

  Column rdBoxQtyColumn = new Column();
  rdBoxQtyColumn.setModel("IBC_DTL.RD_QTY");
  rdBoxQtyColumn.setColumnName("RD_BOX_QTY");
  rdBoxQtyColumn.setEditable(false);
  rdBoxQtyColumn.setCalcType(1);

  Column rdBoxValColumn = new Column();
  rdBoxValColumn.setModel("IBC_DTL.RD_VAL");
  rdBoxValColumn.setColumnName("RD_BOX_VAL");
  rdBoxValColumn.setEditable(false);
  rdBoxValColumn.setCalcType(1);

  Column BxiRemarksColumn = new Column();
  BxiRemarksColumn.setModel("IBC_BXI.REMARKS");

  Column col20 = new Column();
  col20.setModel("IBC_BXI.LINE_NUM");
  col20.setVisible(0);
  Column maxBxiLineNumCol = new Column();

  maxBxiLineNumCol.setVisible(0);
  // Same next-line-number aggregate as on the detail set, over IBC_BXI.LINE_NUM.
  maxBxiLineNumCol.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
  maxBxiLineNumCol.setCalcType(2);
  maxBxiLineNumCol.setScale(0);
  maxBxiLineNumCol.setPrecision(6);
  maxBxiLineNumCol.setDataType(10);
  maxBxiLineNumCol.setColumnName("MAX_LINE_NUM");

  // Sums BOX across all box rows into BOX_SUM. The calculated BOX_QTY and BOX_VAL are summed the
  // same way into BOX_QTY_SUM and BOX_VAL_SUM.
  Column bxiBox =new Column();
  bxiBox.setVisible(0);
  bxiBox.setModel("IBC_BXI.BOX");
  bxiBox.setColumnName("BOX_SUM");
  bxiBox.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
  bxiBox.setCalcType(2);

  Column bxiSumOfQty = new Column();
  bxiSumOfQty.setVisible(0);
  bxiSumOfQty.setModel("IBC_DTL.QTY");
  bxiSumOfQty.setColumnName("BOX_QTY_SUM");
  bxiSumOfQty.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
  bxiSumOfQty.setCalcType(2);

  Column bxiSumOfVal = new Column();
  bxiSumOfVal.setVisible(0);
  bxiSumOfVal.setModel("IBC_DTL.VAL");
  bxiSumOfVal.setColumnName("BOX_VAL_SUM");
  bxiSumOfVal.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
  bxiSumOfVal.setCalcType(2);

  // The column order of bxiDataSet. Aggregates come last so the columns they sum are already
  // defined.
  bxiDataSet.setColumns(new Column[] {column113, column114, column115,column116,column117,
                         column117_1, column117_2, column118,column119, column120,column120_1,
                         column120_2, column124, column124_1, column124_2, column124_3,
                         column124_4, column124_5, column124_6, reqDateCol,
                         col20, column121, column121_1,
                         column121_2, column121_3,
                         column122, column121x, column121y, column121z,bxiSpecIdColumn,
                         bxiSpecNumColumn, column121_4, column121_5,
                         column123_1, column123_2,
                         col2, boxQtyCol, boxValCol,bxiDelivBoxColumn,
                         deliveBoxQtyColumn, delivBoxValColumn, bxiRcBoxColumn,RcvBoxQtyColumn,
                         rcvBoxValColumn, rrBoxColumn,rrBoxQtyColumn,rrBoxValColumn,
                         rdBoxColumn, rdBoxQtyColumn,rdBoxValColumn,
                         BxiRemarksColumn, maxBxiLineNumCol, bxiBox, bxiSumOfQty, bxiSumOfVal});

  bxiDataSet.open();

  // Layout starts only after all three data sets are open.
  this.setTitle(DataModel.getDefault().getCaption("IBC"));
  GridBagLayout gridBagLayout9 = new GridBagLayout();
  // In the gridBagLayout arrays, the 5-pixel entries are spacer rows and columns. The widgets sit
  // at the zero-width indices, for example columns 1–2, 4–5 and 7–8.
  gridBagLayout9.rowHeights = new int[] {5, 0, 5};
  gridBagLayout9.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0};

  detailSummaryExtendedPanel.setLayout(gridBagLayout9);
  formPane.setResizeWeight(0);
  GridBagLayout gridBagLayout5 = new GridBagLayout();
  gridBagLayout5.rowHeights = new int[] {0, 5, 0, 5, 0,5};
  gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};

  masterPanel.setLayout(gridBagLayout5);
  // Sizes are in row heights, so the panes scale with the table font. The list pane is 10 by 10
  // row heights.
  listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *10,
                                               listTable.getRowHeight() * 10));

  GridBagLayout gridBagLayout4 = new GridBagLayout();
  gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};

  footerExtendedPanel.setLayout(gridBagLayout4);
  detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 28,
                                                 detailTable.getRowHeight() * 13));

  infoLabel = new JLabel();
  infoLabel.setText(DataModel.getDefault().getLabel("IBC.IBC_NUM"));
  masterPanel.add(infoLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  docNumberField = new JdbTextField();
  docNumberField.setDataSet(masterDataSet);
  docNumberField.setColumnName("IBC_NUM");
  docNumberField.setEditable(false);
  docNumberField.setColumns(8);
  masterPanel.add(docNumberField,
                  new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                                         ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
      0, 0), 0, 0));
  docDateLabel = new JLabel();
  docDateLabel.setText(DataModel.getDefault().getLabel("IBC.DOC_DATE"));
  masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                                        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  docDateField = new JdbTextField();
  docDateField.setDataSet(masterDataSet);
  docDateField.setColumnName("DOC_DATE");
  docDateField.setEditable(false);
  docDateField.setColumns(8);
  masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
                                         ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
      0, 0), 0, 0));

  ibcTypeLabel = new JLabel();
  ibcTypeLabel.setForeground(SystemColor.activeCaption);
  ibcTypeLabel.setText(DataModel.getDefault().getLabel("IBC.IBC_TYPE"));
  masterPanel.add(ibcTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  ibcTypeCombo = ibcTypeComboBox = new JdbComboBox();
  // An eight-character prototype fixes the combo width, so it does not resize with the longest
  // description.
  ibcTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
  ibcTypeComboBox.setDataSet(masterDataSet);
  ibcTypeComboBox.setColumnName("IBC_TYPE_DESC");
  masterPanel.add(ibcTypeComboBox,
                  new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  statusLabel = delWarehNumLabel = new JLabel();
  delWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
  masterPanel.add(delWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  delWarehPanel = new JPanel();
  delWarehPanel.setLayout(new BorderLayout());
  masterPanel.add(delWarehPanel,
                  new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  delivWarehNumField = delWarehNumField = new JdbTextField();
  delWarehNumField.setDataSet(masterDataSet);
  delWarehNumField.setColumnName("DELIV_WAREH_NUM");
  delWarehPanel.add(delWarehNumField);
  delWarehFindButton = new JdbButton();
  delWarehFindButton.setDataSet(masterDataSet);
  delWarehFindButton.setColumnName("DELIV_WAREH_NUM");
  // The icon path is resolved through the class loader. If the resource is absent, getResource
  // returns null.
  delWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/find.png")));
  delWarehFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
  delWarehPanel.add(delWarehFindButton, "East");

  delWarehNameLabel = new JLabel();
  delWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
  masterPanel.add(delWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  delivWarehNameField = delWarehNameField = new JdbTextField();
  delWarehNameField.setDataSet(masterDataSet);
  delWarehNameField.setColumnName("DELIV_WAREH_NAME");
  delWarehNameField.setEditable(false);
  masterPanel.add(delWarehNameField,
                  new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  rcvWarehNumLabel = new JLabel();
  rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
  masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  rcvWarehPanel = new JPanel();
  rcvWarehPanel.setLayout(new BorderLayout());
  masterPanel.add(rcvWarehPanel,
                  new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  rcvWarehNumField = new JdbTextField();
  rcvWarehNumField.setDataSet(masterDataSet);
  rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
  rcvWarehPanel.add(rcvWarehNumField);
  rcvWarehFindButton = new JdbButton();
  rcvWarehFindButton.setDataSet(masterDataSet);
  rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
  rcvWarehFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
  rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/find.png")));
  rcvWarehPanel.add(rcvWarehFindButton, "East");

  rcvWarehNameLabel = new JLabel();
  rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
  masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ibcAttr2TextField = rcvWarehNameField= new JdbTextField();
  rcvWarehNameField.setDataSet(masterDataSet);
  rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
  rcvWarehNameField.setEditable(false);
  masterPanel.add(rcvWarehNameField,
                  new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  // Caption and combo for IBC_ATTR_1 and IBC_ATTR_2 start hidden and have no column bound here, so
  // they stay empty until set up elsewhere.
  this.ibcAttr1Caption = new JLabel();
  this.ibcAttr1Caption.setVisible(false);
  this.ibcAttr1Caption.setText(DataModel.getDefault().getLabel("IBC.IBC_ATTR_1"));
  masterPanel.add(this.ibcAttr1Caption, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0
	      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  this.ibcAttr1Combo = new JdbComboBox();
  this.ibcAttr1Combo.setVisible(false);
  masterPanel.add(this.ibcAttr1Combo,
                  new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  this.ibcAttr2Caption = new JLabel();
  this.ibcAttr2Caption.setVisible(false);
  this.ibcAttr2Caption.setText(DataModel.getDefault().getLabel("IBC.IBC_ATTR_2"));
  masterPanel.add(this.ibcAttr2Caption, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0
	      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  this.ibcAttr2Combo = new JdbComboBox();
  this.ibcAttr2Combo.setVisible(false);
  masterPanel.add(this.ibcAttr2Combo,
                  new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  detailTtlQtyLabel = new JLabel();
  detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_QTY"));
  detailQtySumValue = new JdbLabel();
  detailQtySumValue.setDataSet(detailDataSet);
  detailQtySumValue.setColumnName("QTY_SUM");
  detailSummaryExtendedPanel.add(detailQtySumValue,
                  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlValLabel = new JLabel();
  detailSummaryExtendedPanel.add(detailTtlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_VAL"));
  detailValSumValue = new JdbLabel();
  detailValSumValue.setDataSet(detailDataSet);
  detailValSumValue.setColumnName("VAL_SUM");
  detailSummaryExtendedPanel.add(detailValSumValue,
                  new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlTaxLabel = new JLabel();
  detailSummaryExtendedPanel.add(detailTtlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_TAX"));
  detailTaxSumValue = new JdbLabel();
  detailTaxSumValue.setDataSet(detailDataSet);
  detailTaxSumValue.setColumnName("TAX_SUM");
  detailSummaryExtendedPanel.add(detailTaxSumValue,
                  new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlMkvLabel = new JLabel();
  detailSummaryExtendedPanel.add(detailTtlMkvLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_MKV"));
  detailMkvSumValue = new JdbLabel();
  detailMkvSumValue.setDataSet(detailDataSet);
  detailMkvSumValue.setColumnName("MKV_SUM");
  detailSummaryExtendedPanel.add(detailMkvSumValue,
                  new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  detailToolBar.addSeparator();

  detailImportFromDcButton = new JButton();
  detailImportFromDcButton.setAction(detailImportFromDcAction);
  // Clearing the text after setAction leaves icon-only buttons. setAction would otherwise copy the
  // action's name into the button.
  detailImportFromDcButton.setText("");
  detailToolBar.add(detailImportFromDcButton);

  detailToolBar.addSeparator();
  ibcLinkButton = detailAdjustPreviewButton= new JButton();
  detailAdjustPreviewButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

  detailAdjustPreviewButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/adjust.png")));
  detailAdjustPreviewButton.addActionListener(new DetailAdjustPreviewActionListener());
  detailToolBar.add(detailAdjustPreviewButton);

  detailToolBar.addSeparator();
  this.assistInfoCheckBox = new JCheckBox();
  assistInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());

  assistInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
  detailToolBar.add(assistInfoCheckBox);
  this.productInputCheckBox = new JCheckBox();
  productInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
  productInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
  detailToolBar.add(productInputCheckBox);

  spreadCheckBox = new JCheckBox();
  spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
  // An action listener rather than an item listener, so this runs only on user clicks, unlike the
  // item listeners on the other checkboxes.
  spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());

  detailToolBar.add(spreadCheckBox);
  detailSummaryRightPanel = new JPanel();
  detailSummaryRightPanel.setLayout(new BorderLayout());
  detailSummaryExtendedPanel.add(detailSummaryRightPanel, new GridBagConstraints(12, 1, 1, 3, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  formFooterLeftPanel = new JPanel();
  formFooterPanel.add(formFooterLeftPanel, BorderLayout.WEST);
  progressLabel = new JdbLabel();
  progressLabel.setDataSet(masterDataSet);
  progressLabel.setColumnName("PROGRESS_DESC");
  formFooterLeftPanel.add(progressLabel);
  suspendedLabel = new JLabel();
  suspendedLabel.setForeground(SystemColor.RED);
  suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
  formFooterLeftPanel.add(suspendedLabel);
  cancelledLabel = new JLabel();
  cancelledLabel.setForeground(SystemColor.RED);
  cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
  formFooterLeftPanel.add(cancelledLabel);
  formFooterRightPanel = new JPanel();
  GridBagLayout gridBagLayout11 = new GridBagLayout();
  gridBagLayout11.rowHeights = new int[] {5, 0, 5};
  gridBagLayout11.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};

  formFooterRightPanel.setLayout(gridBagLayout11);
  formFooterPanel.add(formFooterRightPanel, java.awt.BorderLayout.EAST);

  oprLabel = new JLabel();
  oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
  formFooterRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  oprNumValue = new JdbLabel();
  oprNumValue.setDataSet(masterDataSet);
  oprNumValue.setColumnName("OPR_NUM");

  formFooterRightPanel.add(oprNumValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  oprNameValue = new JdbLabel();
  oprNameValue.setDataSet(masterDataSet);
  oprNameValue.setColumnName("OPR_NAME");
  formFooterRightPanel.add(oprNameValue, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  chkrLabel = new JLabel();
  chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
  formFooterRightPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  chkrNumValue = new JdbLabel();
  chkrNumValue.setDataSet(masterDataSet);
  chkrNumValue.setColumnName("CHKR_NUM");
  formFooterRightPanel.add(chkrNumValue, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  chkrNameValue = new JdbLabel();
  chkrNameValue.setDataSet(masterDataSet);
  chkrNameValue.setColumnName("CHKR_NAME");
  formFooterRightPanel.add(chkrNameValue, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  detailInputHolderPanel = new JPanel();
  detailInputHolderPanel.setLayout(new BorderLayout());
  detailFooterPanel.add(detailInputHolderPanel, java.awt.BorderLayout.NORTH);
  // The helper panels start hidden, and the checkboxes above toggle them.
  this.pssInfoPanel = new PssInfoPanel();
  pssInfoPanel.setVisible(false);

  detailInputHolderPanel.add(pssInfoPanel, java.awt.BorderLayout.NORTH);
  productInputPanel = new ProductInputPanel();
  productInputPanel.setVisible(false);
  detailInputHolderPanel.add(productInputPanel, java.awt.BorderLayout.SOUTH);

  bxiPanel = bxiDetailPanel = new JPanel();
  bxiDetailPanel.setLayout(new BorderLayout());
  detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiDetailPanel, null);

  bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
  bxiDetailPanel.add(bxiToolBar, BorderLayout.NORTH);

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

  baseIbcLinkButton = bxiAdjustPreviewButton = new JButton();
  bxiAdjustPreviewButton.setMargin(new java.awt.Insets(0,0,0,0));
  bxiAdjustPreviewButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/adjust.png")));
  bxiAdjustPreviewButton.addActionListener(new BxiAdjustPreviewActionListener());
  bxiToolBar.add(bxiAdjustPreviewButton);

  bxiToolBar.addSeparator();
  bxiAssistInputCheckBox = bxiAssisInputCheckBox = new JCheckBox();
  bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
  bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
  bxiToolBar.add(bxiAssisInputCheckBox);

  bxiTablePane = new TableScrollPane();
  bxiDetailPanel.add(bxiTablePane);
  // Table-view wrappers over the detail and box data sets. Their listeners validate keys and map
  // between the flat view and the stored rows.
  productDataSet = detailTdDataSet = new TdDataSet();
  detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
  detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
  bxiTable = new JdbTable();
  bxiTable.setName("bxiTable");
  this.bxiTdDataSet = new TdDataSet();
  this.bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
  bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
  this.bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
  this.bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
  // The wrapper's listeners are attached before setDataSet, so they are in place when rows are
  // first loaded.
  bxiTdDataSet.setDataSet(bxiDataSet);
  bxiTablePane.setViewportView(bxiTable);
  bxiTablePane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 28,
                                                 bxiTable.getRowHeight() * 13));
  // The table shows the wrapper, not bxiDataSet directly, so edits pass through the load and store
  // listeners.
  bxiTable.setDataSet(bxiTdDataSet);

  this.bxiFooterPanel = new JPanel();
  bxiFooterPanel.setLayout(new BorderLayout());
  bxiDetailPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
  bxiFooterWestPanel = new JPanel();
  GridBagLayout bxiFooterWestLayout = new GridBagLayout();
  bxiFooterWestLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
  bxiFooterWestLayout.rowHeights = new int[] {5, 0, 5};

  bxiFooterWestPanel.setLayout(bxiFooterWestLayout);
  bxiFooterPanel.add(bxiFooterWestPanel, BorderLayout.WEST);

  bxiTtlBoxLabel = new JLabel();
  bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_BOX"));
  bxiFooterWestPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  boxSumLabel = bxiBoxSumLabel = new JdbLabel();
  bxiBoxSumLabel.setDataSet(bxiTdDataSet);
  // Starts at "0" because no column name is bound. Code elsewhere has to set the text.
  bxiBoxSumLabel.setText("0");
  bxiFooterWestPanel.add(bxiBoxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  bxiTtlQtyLabel = new JLabel();
  bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_QTY"));
  bxiFooterWestPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  boxQtySumLabel = bxiQtySumLabel = new JdbLabel();
  bxiQtySumLabel.setDataSet(bxiTdDataSet);
  bxiFooterWestPanel.add(bxiQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  bxiQtySumLabel.setText("0");

  bxiTtlValLabel = new JLabel();
  bxiTtlValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_VAL"));
  bxiFooterWestPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  boxValSumLabel = bxiValSumLabel = new JdbLabel();

  bxiValSumLabel.setDataSet(bxiTdDataSet);
  bxiFooterWestPanel.add(bxiValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  bxiValSumLabel.setText("0");

  bxiFooterEastPanel = new JPanel();
  bxiFooterEastPanel.setLayout(new GridBagLayout());
  ((GridBagLayout) bxiFooterEastPanel.getLayout()).
      columnWidths = new int[] {0, 7};
  bxiFooterPanel.add(bxiFooterEastPanel, BorderLayout.EAST);

  lineCountCaptionLabel = new JLabel();
  lineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
  bxiFooterEastPanel.add(lineCountCaptionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  bxiRowCountLabel = lineCountLabel = new JLabel();
  lineCountLabel.setText("0");
  bxiFooterEastPanel.add(lineCountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  bxiInputHolderPanel = new JPanel();
  bxiFooterPanel.add(bxiInputHolderPanel, BorderLayout.NORTH);
  bxiInputHolderPanel.setLayout(new BorderLayout());

  productBxiInputPanel = new ProductBxiInputPanel();
  productBxiInputPanel.setVisible(false);

  bxiInputHolderPanel.add(productBxiInputPanel, BorderLayout.SOUTH);

  basePanel = new JPanel();

  GridBagLayout gridBagLayout32 = new GridBagLayout();
  gridBagLayout32.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 0};
  gridBagLayout32.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};

  basePanel.setLayout(gridBagLayout32);
  detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basePanel, null);

  ttlQtyLabel = new JLabel();
  ttlQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_QTY"));
  basePanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlQtyField = new JdbTextField();
  ttlQtyField.setEditable(false);
  ttlQtyField.setDataSet(masterDataSet);
  ttlQtyField.setColumnName("TTL_QTY");
  basePanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlValLabel = new JLabel();
  ttlValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_VAL"));
  basePanel.add(ttlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlValField = new JdbTextField();
  ttlValField.setEditable(false);
  ttlValField.setDataSet(masterDataSet);
  ttlValField.setColumnName("TTL_VAL");
  basePanel.add(ttlValField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlTaxLabel = new JLabel();
  ttlTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_TAX"));
  basePanel.add(ttlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlTaxField = new JdbTextField();
  ttlTaxField.setEditable(false);
  ttlTaxField.setDataSet(masterDataSet);
  ttlTaxField.setColumnName("TTL_TAX");
  basePanel.add(ttlTaxField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlMkvLabel = new JLabel();
  ttlMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_MKV"));
  basePanel.add(ttlMkvLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlMkvField = new JdbTextField();
  ttlMkvField.setEditable(false);
  ttlMkvField.setDataSet(masterDataSet);
  ttlMkvField.setColumnName("TTL_MKV");
  basePanel.add(ttlMkvField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlBoxLabel = new JLabel();
  ttlBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_BOX"));
  basePanel.add(ttlBoxLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlBoxField = new JdbTextField();
  ttlBoxField.setEditable(false);
  ttlBoxField.setDataSet(masterDataSet);
  ttlBoxField.setColumnName("TTL_BOX");
  basePanel.add(ttlBoxField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlDelivQtyLabel = new JLabel();
  basePanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_DELIV_QTY"));
  ttlDelivQtyField = new JdbTextField();
  ttlDelivQtyField.setEditable(false);
  ttlDelivQtyField.setDataSet(masterDataSet);
  ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
  basePanel.add(ttlDelivQtyField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivValLabel = new JLabel();
  basePanel.add(ttlDelivValLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_DELIV_VAL"));
  ttlDelivValField = new JdbTextField();
  ttlDelivValField.setEditable(false);
  ttlDelivValField.setDataSet(masterDataSet);
  ttlDelivValField.setColumnName("TTL_DELIV_VAL");
  basePanel.add(ttlDelivValField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlDelivTaxLabel = new JLabel();
  basePanel.add(ttlDelivTaxLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_DELIV_TAX"));
  ttlDelivTaxField = new JdbTextField();
  ttlDelivTaxField.setEditable(false);
  ttlDelivTaxField.setDataSet(masterDataSet);
  ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
  basePanel.add(ttlDelivTaxField, new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlDelivMkvLabel = new JLabel();
  basePanel.add(ttlDelivMkvLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_DELIV_MKV"));
  ttlDelivMkvField = new JdbTextField();
  ttlDelivMkvField.setEditable(false);
  ttlDelivMkvField.setDataSet(masterDataSet);
  ttlDelivMkvField.setColumnName("TTL_DELIV_MKV");
  basePanel.add(ttlDelivMkvField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivBoxLabel = new JLabel();
  ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_DELIV_BOX"));
  basePanel.add(ttlDelivBoxLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivBoxField = new JdbTextField();
  ttlDelivBoxField.setEditable(false);
  ttlDelivBoxField.setDataSet(masterDataSet);
  ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
  basePanel.add(ttlDelivBoxField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvQtyLabel = new JLabel();
  basePanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RCV_QTY"));
  ttlRcvQtyField = new JdbTextField();

  ttlRcvQtyField.setEditable(false);
  ttlRcvQtyField.setDataSet(masterDataSet);
  ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
  basePanel.add(ttlRcvQtyField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvValLabel = new JLabel();
  basePanel.add(ttlRcvValLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RCV_VAL"));
  ttlRcvValField = new JdbTextField();
  ttlRcvValField.setEditable(false);
  ttlRcvValField.setDataSet(masterDataSet);
  ttlRcvValField.setColumnName("TTL_RCV_VAL");
  basePanel.add(ttlRcvValField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRcvTaxLabel = new JLabel();
  basePanel.add(ttlRcvTaxLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RCV_TAX"));
  ttlRcvTaxField = new JdbTextField();
  ttlRcvTaxField.setEditable(false);
  ttlRcvTaxField.setDataSet(masterDataSet);
  ttlRcvTaxField.setColumnName("TTL_RCV_TAX");
  basePanel.add(ttlRcvTaxField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRcvMkvLabel = new JLabel();
  basePanel.add(ttlRcvMkvLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RCV_MKV"));
  ttlRcvMkvField = new JdbTextField();
  ttlRcvMkvField.setEditable(false);
  ttlRcvMkvField.setDataSet(masterDataSet);
  ttlRcvMkvField.setColumnName("TTL_RCV_MKV");
  basePanel.add(ttlRcvMkvField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvBoxLabel = new JLabel();
  ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RCV_BOX"));
  basePanel.add(ttlRcvBoxLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvBoxField = new JdbTextField();
  ttlRcvBoxField.setEditable(false);
  ttlRcvBoxField.setDataSet(masterDataSet);
  ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
  basePanel.add(ttlRcvBoxField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  opTimeLabel = new JLabel();
  opTimeLabel.setText(DataModel.getDefault().getLabel("IBC.OP_TIME"));
  basePanel.add(opTimeLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  opTimeField = new JdbTextField();
  opTimeField.setDataSet(this.masterDataSet);
  opTimeField.setColumnName("OP_TIME");
  opTimeField.setEditable(false);
  basePanel.add(opTimeField, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  chkTimeLabel = new JLabel();
  chkTimeLabel.setText(DataModel.getDefault().getLabel("IBC.CHK_TIME"));
  basePanel.add(chkTimeLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  chkTimeField = new JdbTextField();
  chkTimeField.setDataSet(this.masterDataSet);

  chkTimeField.setColumnName("CHK_TIME");
  chkTimeField.setEditable(false);
  basePanel.add(chkTimeField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  baseBottomPanel = new JPanel();
  baseBottomPanel.setLayout(new BorderLayout());
  basePanel.add(baseBottomPanel, new GridBagConstraints(1, 14, 8, 1, 0.0, 1.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

  returnPanel = new JPanel();
  GridBagLayout gridBagLayout33 = new GridBagLayout();
  // Twenty-four spacer rows. Widgets occupy rows 1, 3, 5 and 7, and the filler panel takes row 8.
  gridBagLayout33.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
  gridBagLayout33.columnWidths = new int[] {5, 5, 0, 5, 5, 0, 5, 5, 0, 5};
  returnPanel.setLayout(gridBagLayout33);

  detailPane.addTab(DataModel.getDefault().getCaption("RETURN"), null, returnPanel, null);
  ttlRrQtyLabel = new JLabel();
  ttlRrQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RR_QTY"));
  returnPanel.add(ttlRrQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRrQtyField = new JdbTextField();
  ttlRrQtyField.setEditable(false);
  ttlRrQtyField.setDataSet(masterDataSet);
  ttlRrQtyField.setColumnName("TTL_RR_QTY");
  returnPanel.add(ttlRrQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRrBoxLabel = new JLabel();
  ttlRrBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RR_BOX"));
  returnPanel.add(ttlRrBoxLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRrBoxField = new JdbTextField();
  ttlRrBoxField.setEditable(false);
  ttlRrBoxField.setDataSet(masterDataSet);
  ttlRrBoxField.setColumnName("TTL_RR_BOX");
  returnPanel.add(ttlRrBoxField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRrValLabel = new JLabel();
  ttlRrValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RR_VAL"));
  returnPanel.add(ttlRrValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRrValField = new JdbTextField();
  ttlRrValField.setEditable(false);
  ttlRrValField.setDataSet(masterDataSet);
  ttlRrValField.setColumnName("TTL_RR_VAL");
  returnPanel.add(ttlRrValField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRrTaxLabel = new JLabel();
  ttlRrTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RR_TAX"));
  returnPanel.add(ttlRrTaxLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRrTaxField = new JdbTextField();
  ttlRrTaxField.setEditable(false);
  ttlRrTaxField.setDataSet(masterDataSet);
  ttlRrTaxField.setColumnName("TTL_RR_TAX");
  returnPanel.add(ttlRrTaxField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRrMkvLabel = new JLabel();
  ttlRrMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RR_MKV"));
  returnPanel.add(ttlRrMkvLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRrMkvField = new JdbTextField();
  ttlRrMkvField.setEditable(false);
  ttlRrMkvField.setDataSet(masterDataSet);
  ttlRrMkvField.setColumnName("TTL_RR_MKV");
  returnPanel.add(ttlRrMkvField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRdQtyLabel = new JLabel();
  ttlRdQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RD_QTY"));
  returnPanel.add(ttlRdQtyLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdQtyField = new JdbTextField();
  ttlRdQtyField.setEditable(false);
  ttlRdQtyField.setDataSet(masterDataSet);
  ttlRdQtyField.setColumnName("TTL_RD_QTY");
  returnPanel.add(ttlRdQtyField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRdBoxLabel = new JLabel();
  ttlRdBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RD_BOX"));
  returnPanel.add(ttlRdBoxLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdBoxField = new JdbTextField();
  ttlRdBoxField.setEditable(false);
  ttlRdBoxField.setDataSet(masterDataSet);
  ttlRdBoxField.setColumnName("TTL_RD_BOX");
  returnPanel.add(ttlRdBoxField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdValLabel = new JLabel();
  ttlRdValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RD_VAL"));
  returnPanel.add(ttlRdValLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdValField = new JdbTextField();
  ttlRdValField.setEditable(false);
  ttlRdValField.setDataSet(masterDataSet);
  ttlRdValField.setColumnName("TTL_RD_VAL");
  returnPanel.add(ttlRdValField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdTaxLabel = new JLabel();
  ttlRdTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RD_TAX"));
  returnPanel.add(ttlRdTaxLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdTaxField = new JdbTextField();
  ttlRdTaxField.setEditable(false);
  ttlRdTaxField.setDataSet(masterDataSet);
  ttlRdTaxField.setColumnName("TTL_RD_TAX");
  returnPanel.add(ttlRdTaxField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRdMkvLabel = new JLabel();
  ttlRdMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RD_MKV"));
  returnPanel.add(ttlRdMkvLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdMkvField = new JdbTextField();
  ttlRdMkvField.setEditable(false);
  ttlRdMkvField.setDataSet(masterDataSet);
  ttlRdMkvField.setColumnName("TTL_RD_MKV");
  returnPanel.add(ttlRdMkvField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  this.returnSpacerPanel = new JPanel();
  // The filler spans the full width with weight 1.0, pushing the fields to the top left.
  returnPanel.add(this.returnSpacerPanel, new GridBagConstraints(1, 8, 10, 1, 1.0, 1.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

  controlPanel = new JPanel();
  GridBagLayout gridBagLayout31 = new GridBagLayout();
  gridBagLayout31.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 7, 7, 5};
  gridBagLayout31.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
  controlPanel.setLayout(gridBagLayout31);
  detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlPanel, null);

  bxiEnabledLabel = new JLabel();
  bxiEnabledLabel.setForeground(SystemColor.activeCaption);
  bxiEnabledLabel.setText(DataModel.getDefault().getLabel("IBC.BXI_ENABLED"));
  controlPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  bxiEnabledCombo = bxiEnabledComboBox = new JdbComboBox();
  bxiEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
  bxiEnabledComboBox.setDataSet(masterDataSet);
  bxiEnabledComboBox.setColumnName("BXI_ENABLED_DESC");
  controlPanel.add(bxiEnabledComboBox,
                   new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  rqdCtrlLabel = new JLabel();
  rqdCtrlLabel.setForeground(SystemColor.activeCaption);
  rqdCtrlLabel.setText(DataModel.getDefault().getLabel("IBC.RQD_CTRL"));
  controlPanel.add(rqdCtrlLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  rqdCtrlCombo = rqdCtrlComboBox = new JdbComboBox();
  rqdCtrlComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
  rqdCtrlComboBox.setDataSet(masterDataSet);
  rqdCtrlComboBox.setColumnName("RQD_CTRL_DESC");
  controlPanel.add(rqdCtrlComboBox,
                   new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  reqdDateLabel = requiredDateLabel = new JLabel();
  requiredDateLabel.setText(DataModel.getDefault().getLabel("IBC.REQD_DATE"));
  controlPanel.add(requiredDateLabel, new GridBagConstraints( 7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  reqdDatePicker = requiredDateField = new JdbDatePicker();
  requiredDateField.setDataSet(masterDataSet);
  requiredDateField.setColumnName("REQD_DATE");
  ((JTextField)requiredDateField.getTextEditor()).setColumns(4);
  controlPanel.add(requiredDateField,
                   new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  drDiffJgdLabel = new JLabel();
  drDiffJgdLabel.setForeground(SystemColor.activeCaption);
  drDiffJgdLabel.setText(DataModel.getDefault().getLabel("IBC.DR_DIFF_JGD"));
  controlPanel.add(drDiffJgdLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  drDiffJgdCombo = drDiffJgdComboBox = new JdbComboBox();
  drDiffJgdComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
  drDiffJgdComboBox.setDataSet(masterDataSet);
  drDiffJgdComboBox.setColumnName("DR_DIFF_JGD_DESC");
  controlPanel.add(drDiffJgdComboBox,
                   new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  multiImplLabel = new JLabel();
  multiImplLabel.setForeground(SystemColor.activeCaption);
  multiImplLabel.setText(DataModel.getDefault().getLabel("IBC.MULTI_IMPL"));
  controlPanel.add(multiImplLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  multiImplCombo = multiImplComboBox = new JdbComboBox();
  multiImplComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
  multiImplComboBox.setDataSet(masterDataSet);
  multiImplComboBox.setColumnName("MULTI_IMPL_DESC");
  controlPanel.add(multiImplComboBox,
                   new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  delivWarehNumLabel = implByInsLabel = new JLabel();
  implByInsLabel.setText(DataModel.getDefault().getLabel("IBC.IMPL_BY_INS"));
  implByInsLabel.setForeground(SystemColor.activeCaption);
  controlPanel.add(implByInsLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  implByInsCombo = implByInsComboBox = new JdbComboBox();

  implByInsComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
  implByInsComboBox.setDataSet(masterDataSet);
  implByInsComboBox.setColumnName("IMPL_BY_INS_DESC");
  controlPanel.add(implByInsComboBox,
                   new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  isSpotLabel = new JLabel();
  isSpotLabel.setForeground(SystemColor.activeCaption);
  isSpotLabel.setText(DataModel.getDefault().getLabel("IBC.IS_SPOT"));
  controlPanel.add(isSpotLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  isSpotCombo = new JdbComboBox();
  isSpotCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
  isSpotCombo.setDataSet(masterDataSet);
  isSpotCombo.setColumnName("IS_SPOT_DESC");
  controlPanel.add(isSpotCombo,
                   new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  splEnabledLabel = new JLabel();
  splEnabledLabel.setForeground(SystemColor.activeCaption);
  splEnabledLabel.setText(DataModel.getDefault().getLabel("IBC.SPL_ENABLED"));
  controlPanel.add(splEnabledLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  receiveCombo = splEnabledComboBox = new JdbComboBox();
  splEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
  splEnabledComboBox.setDataSet(masterDataSet);
  splEnabledComboBox.setColumnName("SPL_ENABLED_DESC");
  controlPanel.add(splEnabledComboBox, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  exchangeRateLabel = new JLabel();
  exchangeRateLabel.setText(DataModel.getDefault().getLabel("IBC.EXBL_RATE"));
  controlPanel.add(exchangeRateLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  exblRateField = new JdbTextField();
  exblRateField.setDataSet(masterDataSet);
  exblRateField.setColumnName("EXBL_RATE");
  controlPanel.add(exblRateField,
                   new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  planCtrlLabel = new JLabel();
  planCtrlLabel.setForeground(SystemColor.activeCaption);
  planCtrlLabel.setText(DataModel.getDefault().getLabel("IBC.PLAN_CTRL"));
  controlPanel.add(planCtrlLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  ibcDirectionCombo = planCtrlComboBox = new JdbComboBox();
  planCtrlComboBox.setColumnName("PLAN_CTRL_DESC");
  planCtrlComboBox.setDataSet(masterDataSet);
  controlPanel.add(planCtrlComboBox, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  puCtrlLabel = new JLabel();
  puCtrlLabel.setText(DataModel.getDefault().getLabel("IBC.PU_CTRL"));
  controlPanel.add(puCtrlLabel, new GridBagConstraints( 4, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  puCtrlField = new JdbTextField();
  puCtrlField.setEditable(false);
  puCtrlField.setDataSet(masterDataSet);
  puCtrlField.setColumnName("PU_CTRL_DESC");
  controlPanel.add(puCtrlField,
                   new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  controlBottomPanel = new JPanel();
  controlBottomPanel.setLayout(new BorderLayout());
  controlPanel.add(controlBottomPanel, new GridBagConstraints(1, 8, 8, 1, 1.0, 1.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

  otherInfoPanel = new JPanel();
  GridBagLayout gridBagLayout25 = new GridBagLayout();
  gridBagLayout25.rowHeights = new int[] {5,0,5,0,5,0,5,0,5,0,5};
  gridBagLayout25.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
  otherInfoPanel.setLayout(gridBagLayout25);
  detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);

  prodCatIdLabel = new JLabel();
  prodCatIdLabel.setText(DataModel.getDefault().getLabel("IBC.PROD_CAT_ID"));
  otherInfoPanel.add(prodCatIdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  prodCatIdPanel = new JPanel();
  prodCatIdPanel.setLayout(new BorderLayout());
  otherInfoPanel.add(prodCatIdPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ibcNumField = prodCatIdField = new JdbTextField();
  prodCatIdField.setDataSet(masterDataSet);
  prodCatIdField.setColumnName("PROD_CAT_ID");
  prodCatIdPanel.add(prodCatIdField);

  ibcNumSelectButton = prodCatIdFindButton = new JdbButton();
  prodCatIdFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/find.png")));
  prodCatIdFindButton.setDataSet(masterDataSet);
  prodCatIdFindButton.setColumnName("PROD_CAT_ID");
  prodCatIdFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
  prodCatIdPanel.add(prodCatIdFindButton, "East");

  prodCatNameLabel = new JLabel();
  prodCatNameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
  otherInfoPanel.add(prodCatNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  prodCatNameField = new JdbTextField();
  prodCatNameField.setEditable(false);
  prodCatNameField.setDataSet(masterDataSet);
  prodCatNameField.setColumnName("PROD_CAT_NAME");
  otherInfoPanel.add(prodCatNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ordTypeLabel = pscOrdTypeLabel = new JLabel();
  pscOrdTypeLabel.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
  otherInfoPanel.add(pscOrdTypeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  pscOrdTypeComboBox = new JdbComboBox();
  pscOrdTypeComboBox.setDataSet(masterDataSet);
  pscOrdTypeComboBox.setColumnName("ORD_TYPE_DESC");
  otherInfoPanel.add(pscOrdTypeComboBox,
               new GridBagConstraints( 8, 1, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  srcDocTypeLabel = new JLabel();

  srcDocTypeLabel.setText(DataModel.getDefault().getLabel("IBC.SRC_DOC_TYPE"));
  otherInfoPanel.add(srcDocTypeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  srcDocTypeComboBox = new JdbComboBox();
  srcDocTypeComboBox.setPrototypeDisplayValue("");
  srcDocTypeComboBox.setDataSet(masterDataSet);
  srcDocTypeComboBox.setColumnName("SRC_DOC_TYPE_DESC");
  otherInfoPanel.add(srcDocTypeComboBox,
               new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  srcDocNumLabel = new JLabel();
  srcDocNumLabel.setText(DataModel.getDefault().getLabel("IBC.SRC_DOC_NUM"));
  otherInfoPanel.add(srcDocNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  srcDocNumPanel = new JPanel();
  srcDocNumPanel.setLayout(new BorderLayout());
  srcDocNumField = new JdbTextField();
  srcDocNumField.setColumns(8);
  srcDocNumField.setDataSet(masterDataSet);
  srcDocNumField.setColumnName("SRC_DOC_NUM");
  srcDocNumField.addMouseListener(new SrcDocNumMouseListener());
  srcDocNumPanel.add(srcDocNumField);

  srcDocSelectButton = srcDocNumFindButton = new JdbButton();
  srcDocNumFindButton.setDataSet(masterDataSet);
  srcDocNumFindButton.setColumnName("SRC_DOC_NUM");
  srcDocNumFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
  srcDocNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/find.png")));
  srcDocNumPanel.add(srcDocNumFindButton, java.awt.BorderLayout.EAST);

  otherInfoPanel.add(srcDocNumPanel, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  tfrNumLabel = productLabel = new JLabel();
  tfrNumLabel.setText(DataModel.getDefault().getLabel("PSC.TFR_NUM"));
  otherInfoPanel.add(tfrNumLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  tfrNumPanel = new JPanel();
  tfrNumPanel.setLayout(new BorderLayout());
  tfrNumField = new JdbTextField();
  tfrNumField.setDataSet(masterDataSet);
  tfrNumField.setColumnName("TFR_NUM");
  tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
  tfrNumPanel.add(tfrNumField);
  tfrNumFindButton = new JdbButton();
  tfrNumFindButton.setDataSet(masterDataSet);
  tfrNumFindButton.setColumnName("TFR_NUM");

  tfrNumFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
  tfrNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/find.png")));
  tfrNumPanel.add(tfrNumFindButton, java.awt.BorderLayout.EAST);

  otherInfoPanel.add(tfrNumPanel, new GridBagConstraints(8,3, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  delivFsclUnitCodeLabel = new JLabel();
  delivFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE"));
  otherInfoPanel.add(delivFsclUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  delivFsclUnitCodeField = new JdbTextField();
  delivFsclUnitCodeField.setEditable(false);
  delivFsclUnitCodeField.setDataSet(masterDataSet);
  delivFsclUnitCodeField.setColumnName("DELIV_FSCL_UNIT_CODE");
  otherInfoPanel.add(delivFsclUnitCodeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  delivFsclUnitNameLabel = new JLabel();
  delivFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME"));
  otherInfoPanel.add(delivFsclUnitNameLabel, new GridBagConstraints( 4, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  delivFsclUnitNameField = new JdbTextField();
  delivFsclUnitNameField.setEditable(false);
  delivFsclUnitNameField.setDataSet(masterDataSet);
  delivFsclUnitNameField.setColumnName("DELIV_FSCL_UNIT_NAME");

  otherInfoPanel.add(delivFsclUnitNameField, new GridBagConstraints(5, 5, 4, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  rcvFsclUnitCodeLabel = new JLabel();
  rcvFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE"));
  otherInfoPanel.add(rcvFsclUnitCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  rcvFsclUnitCodeField = new JdbTextField();
  rcvFsclUnitCodeField.setEditable(false);
  rcvFsclUnitCodeField.setDataSet(masterDataSet);
  rcvFsclUnitCodeField.setColumnName("RCV_FSCL_UNIT_CODE");
  otherInfoPanel.add(rcvFsclUnitCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  rcvFsclUnitNameLabel = new JLabel();
  rcvFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME"));
  otherInfoPanel.add(rcvFsclUnitNameLabel, new GridBagConstraints( 4, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  rcvFsclUnitNameField = new JdbTextField();
  rcvFsclUnitNameField.setEditable(false);
  rcvFsclUnitNameField.setDataSet(masterDataSet);

  rcvFsclUnitNameField.setColumnName("RCV_FSCL_UNIT_NAME");
  otherInfoPanel.add(rcvFsclUnitNameField, new GridBagConstraints(5, 7, 4, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  baseIbcNumLabel = attributeLabel = new JLabel();
  baseIbcNumLabel.setText(DataModel.getDefault().getLabel("IBC.BASE_IBC_NUM"));
  otherInfoPanel.add(baseIbcNumLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  baseIbcNumField = new JdbTextField();
  baseIbcNumField.setColumns(8);
  baseIbcNumField.setDataSet(masterDataSet);
  baseIbcNumField.setEditable(false);
  baseIbcNumField.setColumnName("BASE_IBC_NUM");
  baseIbcNumField.addMouseListener(new BaseIbcNumFieldMouseListener());
  otherInfoPanel.add(baseIbcNumField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  otherInfoBottomPanel = new JPanel();
  otherInfoBottomPanel.setLayout(new BorderLayout());
  // A bottom filler with weighty 1.0 keeps the rows above packed at the top of the tab.
  otherInfoPanel.add(otherInfoBottomPanel, new GridBagConstraints( 1, 10, 8, 1, 0.0, 1.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

  remarkPanel = new JPanel();
  remarkPanel.setLayout(new BorderLayout());
  detailPane.addTab(DataModel.getDefault().getCaption("IBC.REMARKS"), null, remarkPanel, null);

  footerTtlQtyLabel = new JLabel();
  footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
  footerExtendedPanel.add(footerTtlQtyLabel,
                          new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  footerTtlQtyValue = new JdbLabel();
  footerTtlQtyValue.setText("0");
  footerTtlQtyValue.setDataSet(masterDataSet);
  // Binds to the master aggregate, so it shows the total over all loaded documents rather than the
  // current row.
  footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
  footerExtendedPanel.add(footerTtlQtyValue,
                          new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  footerTtlValLabel = new JLabel();
  footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
  footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  footerTtlValValue = new JdbLabel();
  footerTtlValValue.setText("0");
  footerTtlValValue.setDataSet(masterDataSet);
  footerTtlValValue.setColumnName("TTL_VAL_SUM");
  footerExtendedPanel.add(footerTtlValValue, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  footerSpacerPanel = new JPanel();
  footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  remarksScrollPane = new JScrollPane();
  remarkPanel.add(remarksScrollPane, BorderLayout.CENTER);
  remarkArea = remarksJdbTextArea = new JdbTextArea();
  remarksJdbTextArea.setDataSet(masterDataSet);
  remarksJdbTextArea.setColumnName("REMARKS");
  remarksScrollPane.setViewportView(remarksJdbTextArea);
  confirmMenuItem = new JMenuItem();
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
  closeMenuItem = new JMenuItem();
  closeMenuItem.setAction(closeAction);
  closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
  extOpMenu.add(closeMenuItem);
  reuseMenuItem = new JMenuItem();
  reuseMenuItem.setAction(reuseAction);
  reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
  extOpMenu.add(reuseMenuItem);

  extOpMenu.addSeparator();
  joinPurchaseMenuItem = new JMenuItem();
  joinPurchaseMenuItem.setAction(joinPurchaseAction);
  // The caption is two captions joined with no separator, "JOIN" followed by "PURCHASE".
  joinPurchaseMenuItem.setText(new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("JOIN"))).append(DataModel.getDefault().getCaption("PURCHASE")).toString());
  extOpMenu.add(joinPurchaseMenuItem);

  breakAwayPurchaseMenuItem = quitPurchaseMenuItem = new JMenuItem();
  quitPurchaseMenuItem.setAction(quitPurchaseAction);
  quitPurchaseMenuItem.setText(new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("BREAK_AWAY"))).append(DataModel.getDefault().getCaption("PURCHASE")).toString());
  extOpMenu.add(quitPurchaseMenuItem);

  finishActionMenuItem = finishPurchaseMenuItem = new JMenuItem();
  finishPurchaseMenuItem.setAction(finishPurchaseAction);
  // FINISH_ACTION is a MessageFormat pattern, and {0} is filled with the PURCHASE caption.
  finishPurchaseMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"), DataModel.getDefault().getCaption("PURCHASE")));
  extOpMenu.add(finishPurchaseMenuItem);

  restartActionMenuItem = restartPurchaseMenuItem = new JMenuItem();
  restartPurchaseMenuItem.setAction(restartPurchaseAction);
  restartPurchaseMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"), DataModel.getDefault().getCaption("PURCHASE")));
  extOpMenu.add(restartPurchaseMenuItem);

  extOpMenu.addSeparator();
  adjustMenuItem = new JMenuItem();
  adjustMenuItem.setAction(adjustAction);
  adjustMenuItem.setText(DataModel.getDefault().getCaption("ADJUST"));
  extOpMenu.add(adjustMenuItem);

  adjustHistoryMenuItem = new JMenuItem();
  adjustHistoryMenuItem.setAction(adjustHistoryAction);
  adjustHistoryMenuItem.setText(DataModel.getDefault().getCaption("HISTORY"));
  extOpMenu.add(adjustHistoryMenuItem);
  extOpMenu.addSeparator();
  abolishMenuItem = new JMenuItem();
  abolishMenuItem.setAction(abolishAction);
  abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
  extOpMenu.add(abolishMenuItem);

  extOpMenu.addSeparator();
  // These items have no setText, so their text comes entirely from the actions.
  completeReceiveMenuItem = new JMenuItem();
  completeReceiveMenuItem.setAction(completeReceiveAction);
  extOpMenu.add(completeReceiveMenuItem);
  restartReceiveMenuItem = new JMenuItem();
  restartReceiveMenuItem.setAction(restartReceiveAction);
  extOpMenu.add(restartReceiveMenuItem);

  this.extOpMenu.addSeparator();
  importSrcDocMenuItem = new JMenuItem();
  importSrcDocMenuItem.setAction(importSrcDocAction);
  extOpMenu.add(importSrcDocMenuItem);
}
  private JdbTextField ibcNumField;

  private com.borland.dbswing.JdbComboBox isSpotCombo;

  private JdbComboBox implByInsComboBox;

  private JdbComboBox multiImplComboBox;

  private JdbComboBox drDiffJgdComboBox;

  private JLabel implByInsLabel;

  private JLabel multiImplLabel;

  private JLabel drDiffJgdLabel;

  private JdbButton delWarehFindButton;

  private JdbTextField delWarehNumField;

  private JdbTextField delWarehNameField;

  private JLabel delWarehNameLabel;

  private JPanel delWarehPanel;

  private JLabel delWarehNumLabel;

  private JButton detailImportFromDcButton;

  private com.borland.dbswing.JdbComboBox implByInsCombo;
  private JLabel ibcNumLabel;
  private JPanel headerPanel;
  private JdbButton delivWarehButton;
  private JdbTextField delivWarehNumField;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehLabel;
  private JdbComboBox priceTypeComboBox;
  private JPanel delivWarehPanel;
  private JLabel priceTypeLabel;
  private JLabel remarksLabel;
  private JdbTextField totalQtyField;
  private JdbTextField totalValueField;
  private JdbTextField totalAmountField;
  private JdbTextField totalTaxField;
  private JdbTextField totalDeliveredQtyField;
  private JdbTextField totalReceivedQtyField;
  private JdbTextField totalCanceledQtyField;
  private JLabel totalQtyLabel;
  private JLabel totalValueLabel;
  private JLabel totalAmountLabel;
  private JLabel totalTaxLabel;
  private JLabel totalDeliveredQtyLabel;
  private JLabel totalReceivedQtyLabel;
  private JLabel totalCanceledQtyLabel;
  private JPanel totalPanel;
  private JdbTextField creatorField;
  private JLabel creatorLabel;
  private JdbTextField createTimeField;
  private JLabel createTimeLabel;
  private JdbTextField modifierField;
  private JLabel modifierLabel;
  private JdbTextField modifyTimeField;
  private JLabel modifyTimeLabel;
  private JdbTextField checkerField;
  private JLabel checkerLabel;
  private JdbTextField checkTimeField;
  private JLabel checkTimeLabel;
  private JdbTextField closerField;
  private JLabel closerLabel;
  private JdbTextField closeTimeField;
  private JLabel closeTimeLabel;
  private JdbLabel progressLabel;

  private JPanel formFooterRightPanel;

  private JPanel formFooterLeftPanel;

  private JPanel detailSummaryRightPanel;

  private JdbLabel detailMkvSumValue;
  private JdbLabel progressValueLabel;
  private JLabel statusLabel;
  private JdbLabel statusValueLabel;
  private JPanel auditPanel;
  private JdbTextField rcvWarehNumField;

  private JdbComboBox ibcTypeCombo;
  private JdbTextField rcvWarehNameField;

  private JLabel rcvWarehNameLabel;

  private JdbButton rcvWarehFindButton;
  private JdbTextField docDateField;
  private JdbTextField srcDocNumField;

  private JPanel srcDocNumPanel;

  private JdbButton srcDocNumFindButton;

  private JdbComboBox srcDocTypeComboBox;

  private JdbTextField tfrNumField;

  private JdbButton srcDocSelectButton;

  private JPanel tfrNumPanel;

  private JdbButton tfrNumFindButton;

  private JLabel tfrNumLabel;

  private JLabel rcvFsclUnitNameLabel;

  private JLabel rcvFsclUnitCodeLabel;

  private JLabel delivFsclUnitNameLabel;

  private JLabel delivFsclUnitCodeLabel;
  private JdbTextField operatorNameField;
  private JPanel rcvWarehPanel;
  private JdbButton rcvWarehButton;
  private JdbComboBox currencyComboBox;
  private JdbTextField operatorNumField;
  private JPanel operatorPanel;
  private JdbButton operatorButton;
  private JLabel rcvWarehLabel;
  private JLabel docDateLabel;
  private JLabel srcDocNumLabel;

  private JLabel srcDocTypeLabel;

  private JLabel isSpotLabel;

  private JLabel bxiRowCountLabel;

  private JdbTable bxiTable;

  private JButton bxiClearButton;

  private JButton bxiDeleteButton;

  private JButton bxiNewButton;

  private JButton bxiBatchButton;

  private JPanel bxiFooterPanel;

  private JToolBar bxiToolBar;

  private TableScrollPane bxiTablePane;

  private JPanel bxiDetailPanel;
  private JLabel currencyLabel;
  private JLabel operatorLabel;
  private JLabel deliveryModeLabel;
  private JLabel transportModeLabel;
  private JLabel settlementModeLabel;
  private JdbComboBox deliveryModeComboBox;
  private JdbComboBox transportModeComboBox;
  private JdbComboBox settlementModeComboBox;
  private JdbComboBox urgencyComboBox;
  private JLabel urgencyLabel;
  private JLabel deptLabel;
  private JLabel deptHintLabel;
  private JdbButton deptButton;
  private JdbTextField deptNumField;
  private JdbTextField deptNameField;
  private JLabel projectLabel;
  private JPanel deptPanel;
  private JLabel priceHintLabel;
  private JButton priceButton;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem joinPurchaseMenuItem;

  private JMenuItem breakAwayPurchaseMenuItem;

  private JMenuItem finishActionMenuItem;

  private JMenuItem restartActionMenuItem;

  private JdbLabel boxSumLabel;
  private JMenuItem restartPurchaseMenuItem;
  private JMenuItem quitPurchaseMenuItem;
  private JMenuItem finishPurchaseMenuItem;
  private JMenuItem closeMenuItem;
  private JMenuItem reuseMenuItem;
  private JMenuItem abolishMenuItem;
  private JMenuItem completeReceiveMenuItem;
  private JMenuItem restartReceiveMenuItem;
  private JMenuItem adjustMenuItem;
  private JMenuItem adjustHistoryMenuItem;

  private JdbTextArea remarksJdbTextArea;
  private JdbTextArea remarksTextArea;
  private JScrollPane remarksScrollPane;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JPanel remarkPanel;

  private JPanel basePanel;

  private JLabel lineCountLabel;

  private JLabel lineCountCaptionLabel;

  private JdbLabel bxiBoxSumLabel;

  private JLabel bxiTtlBoxLabel;

  private JPanel bxiFooterEastPanel;

  private JPanel bxiFooterWestPanel;
  private JdbTextField contactField;
  private JLabel contactLabel;
  private JdbTextField phoneField;
  private JLabel phoneLabel;
  private JLabel detailQtyLabel;
  private JLabel detailValueLabel;
  private JdbLabel detailQtyValueLabel;
  private JLabel detailAmountLabel;
  private JPanel detailSummaryPanel;
  private JPanel detailTablePanel;
  private JdbTable productTable;
  private JButton newLineButton;
  private JButton deleteLineButton;
  private JButton clearTableButton;
  private JButton importButton;
  private JPanel detailToolPanel;
  private TableScrollPane productTableScrollPane;
  private JPanel productInputContainer;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;

  private JLabel cancelledLabel;

  private JLabel suspendedLabel;

  private com.borland.dbswing.JdbComboBox bxiEnabledCombo;

  private JdbLabel costLabel;

  private JLabel detailTtlMkvLabel;

  private JdbLabel detailTaxSumValue;

  private JLabel detailTtlTaxLabel;

  private JdbLabel detailValSumValue;

  private JLabel detailTtlValLabel;

  private JdbLabel detailQtySumValue;

  private JLabel detailTtlQtyLabel;

  private JdbTextField docNumberField;

  private JLabel attributeLabel;

  private TdDataSet bxiTdDataSet;
  private PssInfoPanel pssInfoPanel;

  private JPanel detailInputHolderPanel;

  private JPanel bxiInputHolderPanel;

  private JLabel chkrLabel;

  private JLabel oprLabel;

  private JdbLabel chkrNameValue;

  private JdbLabel chkrNumValue;

  private JdbLabel oprNameValue;

  private JdbLabel oprNumValue;
  private JPanel bxiPanel;
  private JPanel bxiSummaryPanel;
  private JLabel bxiQtyLabel;
  private JLabel bxiBoxLabel;
  private JdbLabel bxiQtyValueLabel;
  private JdbLabel bxiBoxValueLabel;
  private JdbLabel bxiAmountValueLabel;
  private JdbLabel bxiDiffValueLabel;
  private JLabel bxiAmountLabel;
  private JLabel bxiDiffLabel;
  private JdbLabel bxiStatusValueLabel;
  private JPanel bxiInputContainer;
  private JPanel bxiTablePanel;
  private JPanel summaryPanel;
  private JdbLabel sumQtyValueLabel;
  private JLabel sumQtyLabel;
  private JdbLabel sumValueValueLabel;
  private JLabel sumValueLabel;
  private JdbLabel sumAmountValueLabel;
  private JLabel sumAmountLabel;
  private JdbLabel sumTaxValueLabel;
  private JLabel sumTaxLabel;
  private JCheckBox spreadCheckBox;

	private JdbTextField remarkField;

  private JCheckBox productInputCheckBox;

  private JCheckBox bxiAssistInputCheckBox;
  private JCheckBox autoLocateCheckBox;
  private JCheckBox assistInfoCheckBox;

  private JCheckBox bxiAssisInputCheckBox;

  private JdbComboBox bxiEnabledComboBox;

  private JLabel bxiEnabledLabel;

  private JdbDatePicker requiredDateField;

  private JLabel requiredDateLabel;
  private JCheckBox continuousInputCheckBox;
  private JdbComboBox rqdCtrlComboBox;
  private JLabel rqdCtrlLabel;
  private JdbDatePicker reqdDatePicker;

  private com.borland.dbswing.JdbComboBox rqdCtrlCombo;
  private JLabel reqdDateLabel;

  private JdbTextField ibcAttr2TextField;

  private StorageDataSet bxiDataSet2;

  private JdbLabel ttlValueLabel;

  private JLabel ttlCostLabel;

  private JLabel ibcAttr1Caption;

  private JdbComboBox ibcAttr1Combo;

  private JLabel ibcAttr2Caption;

  private JdbComboBox ibcAttr2Combo;
  private JdbComboBox paymentTermComboBox;
  private JdbTextField carrierNumField;
  private JLabel carrierLabel;
  private JdbButton carrierButton;
  private JdbTextField carrierNameField;
  private JPanel carrierPanel;
  private JdbComboBox freightTypeComboBox;
  private JLabel freightTypeLabel;
  private JdbTextField freightField;
  private JLabel freightLabel;
  private JdbTextField insuranceField;
  private JLabel insuranceLabel;
  private JLabel paymentTermLabel;
  private JLabel noteLabel;
  private StorageDataSet summaryDataSet;
  private JPanel receiveSummaryPanel;
  private JdbLabel receivedQtyValueLabel;
  private JLabel receivedQtyLabel;
  private JdbLabel receivedAmountValueLabel;
  private JLabel receivedAmountLabel;
  private JPanel receivePanel;
  private JPanel boxCodePanel;
  private JLabel boxCodeLabel;
  private JdbTextField boxCodeField;
  private JButton boxCodeApplyButton;
  private JButton boxCodeClearButton;
  private JLabel ibcSubTypeLabel;
  private JdbComboBox ibcSubTypeComboBox;
  private JLabel businessModeLabel;
  private JdbComboBox businessModeComboBox;
  private TdDataSet productDataSet;
  private TdDataSet bxiDataSet;
  // Widgets and data sets that the layout code builds (their declarations were missing).
  private JButton bxiAdjustPreviewButton, detailAdjustPreviewButton;
  private JLabel baseIbcNumLabel, footerTtlQtyLabel, footerTtlValLabel, rcvWarehNumLabel,
      splEnabledLabel, ttlRdBoxLabel, ttlRdMkvLabel, ttlRdQtyLabel, ttlRdTaxLabel,
      ttlRdValLabel, ttlRrBoxLabel, ttlRrMkvLabel, ttlRrQtyLabel, ttlRrTaxLabel,
      ttlRrValLabel;
  private JMenuItem importSrcDocMenuItem;
  private JPanel controlBottomPanel, controlPanel, footerSpacerPanel, returnPanel,
      returnSpacerPanel;
  private JdbComboBox splEnabledComboBox;
  private JdbLabel footerTtlQtyValue, footerTtlValValue;
  private JdbTextField baseIbcNumField, exblRateField, ttlRdBoxField, ttlRdMkvField,
      ttlRdQtyField, ttlRdTaxField, ttlRdValField, ttlRrBoxField, ttlRrMkvField,
      ttlRrQtyField, ttlRrTaxField, ttlRrValField;
  private StorageDataSet colorDataSet, delivMthdDataSet, drDiffJgdDataSet, editionDataSet,
      ordTypeDataSet, prodCatDataSet, progressDataSet, puCtrlDataSet, rqdCtrlDataSet,
      satDataSet, specDataSet, srcDocTypeDataSet;
  private TdDataSet detailTdDataSet;

  private StorageDataSet storageDataSet;

  private StorageDataSet lookupDataSet8;

  private StorageDataSet lookupDataSet7;

  private StorageDataSet lookupDataSet1;
  private StorageDataSet lookupDataSet;
  private StorageDataSet optionDataSet;
  private StorageDataSet currencyDataSet;
  private StorageDataSet tempDataSet;
  //業務控制
  private StorageDataSet       ibcTypeDataSet;

  private StorageDataSet auxStorageDataSet;
  private StorageDataSet adjustDataSet;

  private StorageDataSet lookupDataSet3;
  private StorageDataSet deliveryModeDataSet;
  private StorageDataSet auxDataSet;

  private String currentPriceColumn = null;

  private String currentAmountColumn = null;

  private String dataCollectorDevice = null;

  private String dataCollectorFormatFile = null;

  private boolean autoCheckEnabled = false;
  private StorageDataSet ibcDataSet;

  private StorageDataSet lookupDataSet13;

  private StorageDataSet lookupDataSet14;

  private StorageDataSet lookupDataSet15;

  private StorageDataSet lookupDataSet16;
  private StorageDataSet transportModeDataSet;
  private StorageDataSet settlementModeDataSet;
  private StorageDataSet urgencyDataSet;
  private StorageDataSet freightTypeDataSet;
  private StorageDataSet ibcAttr1DataSet;
  private StorageDataSet ibcAttr2DataSet;

  private StorageDataSet lookupDataSet12;

  private String priceMethod = "";

  private BigDecimal[] cachedPartyIds = new BigDecimal[4];
  private StorageDataSet paymentTermDataSet;

  private String lastWarehouseCode = null;
  private String lastCheckedCode = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  /**
   * When false, box quantities below zero are not accepted.
   */
  private boolean allowNegativeBox = false;
  // Semicolon-separated list of master columns that must be filled in
  private String highlightLabelCodes;

  private boolean allowFallbackPrice = false;

  private String contractRole;

  private boolean businessPriceAbsentable = false;
  private String lastRcvWarehCode = null;
  private String lastDeptCode = null;
  /**
   * Tracks whether the box code has been edited since it was last applied or cleared.
   */
  private boolean boxCodeModified = false;
  private BigDecimal defaultTaxRate;

  private boolean receiveEnabled = false;

  private ConditionTree conditionTree = new ConditionTree();

  private boolean rowStatusFrozen = false;

  private String deliverWarehTypes;

  private boolean              applyingIbcDefaults  = false;

  private String               lastSelectedIbcType;

  private String ownerUnitNum;
  /**
   * masterChanging and detailChanging are set while the frame itself writes into the master or
   * detail set.
   */
  private boolean masterChanging = false;
  private boolean detailChanging = false;
  private ConditionTree productCondition = new ConditionTree();
  private boolean productConditionReady = false;
  private String productFilter = "";
  /**
   * Set separately from priceTypeComboBox, which is bound to the data set.
   */
  private String priceType;
  /**
   * Four running totals kept in one array, matching the quantity, value, amount and tax summary
   * labels.
   */
  private BigDecimal[] sumValues = new BigDecimal[4];
  private String qtyFormat;
  private String amountFormat;
  private JPanel exchangeRatePanel;
  private JLabel rcvAuxLabel;
  private JdbTextField rcvAuxField;
  private JLabel auxLabelA;
  private JdbTextField extraFieldA;
  private JLabel extraLabelA;
  private JdbTextField extraFieldB;
  private JLabel extraLabelB;
  private JdbTextField extraFieldC;
  private JLabel extraLabelC;
  private JdbTextField extraFieldD;
  private JLabel extraLabelD;
  private JdbTextField extraFieldE;
  private JLabel extraLabelE;
  private JdbTextField extraFieldF;
  private JLabel extraLabelF;
  private JdbTextField extraFieldG;
  private JLabel extraLabelG;
  private JdbTextField extraFieldH;
  private JLabel extraLabelH;
  private JdbTextField extraFieldI;
  private JPanel extraPanel;

  // Rebuilds the unit scope of the assistant panels when the delivering warehouse has changed.
  private void syncDelivWarehScope() {
    // Stays null when the master row has no delivering warehouse, and the method then returns
    // without touching any panel.
    BigDecimal warehId = null;

    if (!this.masterDataSet.isNull("DELIV_WAREH_ID")) {
      warehId = this.masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    }

    if (warehId == null) {
      return;

    }
    // Skips the rebuild when a scope is already loaded and was built for this same warehouse, so
    // repeated calls with an unchanged warehouse do no work. compareTo is used rather than equals
    // because BigDecimal equals also compares scale, so 12 and 12.0 would count as different
    // warehouses.
    if ((this.pssInfoPanel.getUnitScope().recordCount() > 0)
        && (this.scopeWarehId.compareTo(warehId) == 0)) {
      return;

    }
    // The scope is rebuilt from the owner id held in the default consumer's environment, not from
    // the ownerId field, so it reflects that environment at call time.
    BigDecimal ownerId = (BigDecimal) com.jalratro.econnect.client.Consumer
        .getDefaultConsumer().getEnv("OWNER_ID");

    // Order matters here: the scope is cleared, filled with the owner company and its warehouses,
    // and refreshed before a unit can be selected in it.
    this.pssInfoPanel.clearUnitScope();
    this.pssInfoPanel.addCompany(ownerId);
    this.pssInfoPanel.addWarehouses(ownerId);
    this.pssInfoPanel.refreshUnitScope();
    if (warehId != null) {
      this.pssInfoPanel.setUnitId(warehId);
      // scopeWarehId is only updated after a successful rebuild. It starts as Global.UNKNOWN_ID,
      // so the first call with a loaded warehouse always rebuilds.
      this.scopeWarehId = warehId;
    }
    // Both input panels share the assistant panel's scope and must refresh after it has been
    // refilled, or they would keep offering units from the previous warehouse.
    this.productInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
    this.productInputPanel.refreshUnitScope();
    this.productBxiInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
    this.productBxiInputPanel.refreshUnitScope();

    // Each panel's unit is set again only when there is a current master row or one is being
    // added, so an empty master set leaves the unit selections as they are.
    if ((!this.masterDataSet.isEmpty()) || (this.masterDataSet.isEditingNewRow())) {
      if (!this.masterDataSet.isNull("DELIV_WAREH_ID")) {
        this.pssInfoPanel.setUnitId(this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        this.productInputPanel.setUnitId(this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        this.productBxiInputPanel.setUnitId(this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      }
    }
  }

  /**
   * Sends the current product to the assistant panel, but only while the assist-info box is
   * ticked. With spreading on, the key is class, color and edition from the product set; otherwise
   * it is the single PROD_ID of the current detail row.
   */
  private void sendProductScopeEvent() {
    if (this.assistInfoCheckBox.isSelected()) {
      // A new map is built on every call, so keys from the other mode are never carried over.
      HashMap map = new HashMap();
      if (this.spreadCheckBox.isSelected()) {
        map.put("PROD_CLS_ID", this.productDataSet.getBigDecimal("PROD_CLS_ID"));
        map.put("COLOR_ID", this.productDataSet.getBigDecimal("COLOR_ID"));
        map.put("EDITION", this.productDataSet.getString("EDITION"));
      } else {
        map.put("PROD_ID", this.detailDataSet.getBigDecimal("PROD_ID"));
      }
      this.pssInfoPanel.sendEvent(map);
    }
  }

  /**
   * productFreezeAtWrong and bxiFreezeAtWrong choose whether input stops on a wrong entry in the
   * product table or in the box table.
   */
  private boolean productFreezeAtWrong;
  private boolean bxiFreezeAtWrong;
  private JMenuItem extraMenuItem;
  private boolean purchaseControl;

  private boolean bindOwnerWhenSat = false;

  private boolean bindOwnerWhenNoSat = false;
  private boolean bxiEnabledFlag = false;

  private boolean detailEditable = false;
  private boolean bxiUnitVisible = false;
  private boolean freeProductBxiEnabled = true; // 自由商品包装分录能否录入
  private boolean bulkBxiEnabled = true; // 呆滞品(未勾选)能否录入包装分录
  private String lastKey = "";
  private boolean taxDirectlyEditable = false;
  private boolean taxIncluded = false;

  private String extendedColumnsKey;

  private String productStockLimit;

  private String bxiStockLimit;

  private String ibcAttributes = "";
  private String defaultCurrency;
  private boolean loading = false;
  private String delivWarehCode;
  private String rcvWarehCode;
  /**
   * Holds the warehouse the current unit scope was built for. UNKNOWN_ID never matches a real
   * warehouse, so the scope is built on first use.
   */
  private BigDecimal scopeWarehId = Global.UNKNOWN_ID;
  private String lastProdCode = "";
  /**
   * Read once when the frame is created; syncDelivWarehScope reads the environment again instead
   * of using this field.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private int defaultDaysInDocFilter = -1;
  /**
   * A column taken out of the table is kept here together with its old index so it can be put back
   * at the same place. Index -1 means no column is hidden.
   */
  private TableColumn hiddenPriceColumn = null;
  private int hiddenPriceColumnIndex = -1;
  private TableColumn hiddenAmountColumn = null;
  private int hiddenAmountColumnIndex = -1;
  /**
   * -1 means no row has been selected yet.
   */
  private int lastSelectedRow = -1;
  /**
   * Each action is created once per frame. The action object itself is passed to executeAction, so
   * the handler can tell which menu command ran from that reference.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  /**
   * Each action delegates to executeAction with its own instance, so the frame can tell which one
   * fired.
   */
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private JoinPurchaseAction joinPurchaseAction = new JoinPurchaseAction();
  private RestartPurchaseAction restartPurchaseAction = new RestartPurchaseAction();
  private QuitPurchaseAction quitPurchaseAction = new QuitPurchaseAction();
  private FinishPurchaseAction finishPurchaseAction = new FinishPurchaseAction();
  private CloseAction closeAction = new CloseAction();
  private ReuseAction reuseAction = new ReuseAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
  private AdjustAction adjustAction = new AdjustAction();
  private AdjustHistoryAction adjustHistoryAction = new AdjustHistoryAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private IbcTypeControl ibcTypeControl = new IbcTypeControl();

  @Override
  protected void showRowStatus() {
    // While frozen the whole refresh is skipped, leaving the action states and column layout
    // as they were.
    if (rowStatusFrozen) {
      return;
    }

    // The product condition is rebuilt on each refresh, so a category from a previously shown
    // row never carries over; with an empty PROD_CAT_ID the tree holds only an empty AND root.
    conditionTree.setRoot(new ConditionJointNode("AND"));

    String prodCatId = masterDataSet.getString("PROD_CAT_ID");

    if (prodCatId.length() != 0) {
      ConditionLeafNode prodCatIdLeaf = new ConditionLeafNode(
        "PROD_CAT_ID", 22, "LL");

      prodCatIdLeaf.setString(prodCatId);
      conditionTree.addChildLast(conditionTree.getRoot(), prodCatIdLeaf);
    }

    // Both product input panels share the same tree, so they are always bound by the same
    // category condition.
    productInputPanel.setBound(conditionTree);
    productBxiInputPanel.setBound(conditionTree);
    ibcTypeControl.loadByIbcType(masterDataSet.getString("IBC_TYPE"),
      ibcTypeDataSet);
    delivWarehNumLabel.setForeground(ibcTypeControl.implByIns ? SystemColor.activeCaption
      : null);
    statusLabel.setForeground(ibcTypeControl.delivWarehReqd ? SystemColor.activeCaption
      : null);
    detailDataSet.getColumn("UNIT_PRICE")
           .setEditable(!ibcTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("DISC_RATE")
           .setEditable(!ibcTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("FNL_PRICE")
           .setEditable(!ibcTypeControl.fixedUnitPrice);
    // Tax rate stays editable when prices are fixed as long as prices exclude tax; tax itself
    // also needs taxDirectlyEditable.
    detailDataSet.getColumn("TAX_RATE")
           .setEditable(!ibcTypeControl.fixedUnitPrice ||
        !taxIncluded);
    detailDataSet.getColumn("TAX")
           .setEditable((!ibcTypeControl.fixedUnitPrice ||
        !taxIncluded) && taxDirectlyEditable);
    bxiDataSet.getColumn("UNIT_PRICE")
          .setEditable(!ibcTypeControl.fixedUnitPrice);
    bxiDataSet.getColumn("DISC_RATE")
          .setEditable(!ibcTypeControl.fixedUnitPrice);
    bxiDataSet.getColumn("FNL_PRICE")
          .setEditable(!ibcTypeControl.fixedUnitPrice);
    bxiDataSet.getColumn("TAX_RATE")
          .setEditable(!ibcTypeControl.fixedUnitPrice ||
        !taxIncluded);
    // The contract number and its select button are only editable when the contract type
    // carries no product category.
    ibcNumField.setEditable(masterDataSet.isEnableUpdate() &&
      ((ibcTypeControl.prodCatId == null) ||
        (ibcTypeControl.prodCatId.length() <= 0)));
    ibcNumSelectButton.setEnabled(masterDataSet.isEnableUpdate() &&
      ((ibcTypeControl.prodCatId == null) ||
        (ibcTypeControl.prodCatId.length() <= 0)));
    receiveCombo.setEnabled(masterDataSet.isEnableUpdate() &&
      ibcTypeControl.rcvWarehReqd);
    drDiffJgdCombo.setEnabled(masterDataSet.isEnableUpdate() &&
      ibcTypeControl.drDiffJgdAlt);
    multiImplCombo.setEnabled(masterDataSet.isEnableUpdate() &&
      ibcTypeControl.multiImplAlt);
    implByInsCombo.setEnabled(masterDataSet.isEnableUpdate() &&
      ibcTypeControl.implByInsAlt);
    isSpotCombo.setEnabled(masterDataSet.isEnableUpdate() &&
      ibcTypeControl.isSpotAlt);
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() &&
      ibcTypeControl.bxiEnabledAlt);

    boolean bxiEnabled = com.jalratro.workbench.types.BoolStr.getBoolean(
        masterDataSet.getString("BXI_ENABLED"));

    // When box items are turned off while their tab is shown, the detail tab is selected first
    // so the tab is not left active once disabled below.
    if (!bxiEnabled && (detailPane.getSelectedComponent() == bxiPanel)) {
      detailPane.setSelectedComponent(detailPanel);
    }

    ibcDirectionCombo.setEnabled(masterDataSet.isEnableUpdate() &&
      ibcTypeControl.planCtrlAlt);
    rqdCtrlCombo.setEnabled(masterDataSet.isEnableUpdate() &&
      ibcTypeControl.rqdCtrlAlt);
    reqdDatePicker.setEnabled(masterDataSet.getString("RQD_CTRL")
                         .equals("SG"));

    // REQD_DATE per line is shown only under RQD_CTRL PD; otherwise the column is removed from
    // each table's view and kept with its old index so it can be put back where it was.
    if (!masterDataSet.getString("RQD_CTRL").equals("PD")) {
      for (int i = detailTable.getColumnModel().getColumnCount() - 1;
          i >= 0; i--) {
        javax.swing.table.TableColumn column = detailTable.getColumnModel()
                                  .getColumn(i);

        if (column.getIdentifier().equals("REQD_DATE")) {
          detailReqdColumn = column;
          detailReqdColumnIndex = i;

          detailTable.getColumnModel().removeColumn(column);

          break;
        }
      }

      for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0;
          i--) {
        javax.swing.table.TableColumn column = bxiTable.getColumnModel()
                                 .getColumn(i);

        if (column.getIdentifier().equals("REQD_DATE")) {
          subReqdColumn = column;
          subReqdColumnIndex = i;

          bxiTable.getColumnModel().removeColumn(column);

          break;
        }
      }
    } else {
      // The column is re-added only if it was removed before and is not already present,
      // which keeps repeated refreshes from adding it twice.
      if (detailReqdColumn != null) {
        boolean found = false;

        for (int i = detailTable.getColumnModel().getColumnCount() - 1;
            i >= 0; i--) {
          if (detailTable.getColumnModel().getColumn(i).getIdentifier()
                     .equals("REQD_DATE")) {
            found = true;

            break;
          }
        }

        if (!found) {
          detailTable.getColumnModel().addColumn(detailReqdColumn);

          // addColumn appends at the end; the move puts it back at its old index,
          // skipped if that index is no longer within the column count.
          if (detailReqdColumnIndex < detailTable.getColumnModel()
                                 .getColumnCount()) {
            detailTable.getColumnModel().moveColumn(detailTable
              .getColumnModel().getColumnCount() - 1,
              detailReqdColumnIndex);
          }
        }
      }

      if (subReqdColumn != null) {
        boolean found = false;

        for (int i = bxiTable.getColumnModel().getColumnCount() - 1;
            i >= 0; i--) {
          if (bxiTable.getColumnModel().getColumn(i).getIdentifier()
                  .equals("REQD_DATE")) {
            found = true;

            break;
          }
        }

        if (!found) {
          bxiTable.getColumnModel().addColumn(subReqdColumn);

          if (subReqdColumnIndex < bxiTable.getColumnModel()
                             .getColumnCount()) {
            bxiTable.getColumnModel().moveColumn(bxiTable
              .getColumnModel().getColumnCount() - 1,
              subReqdColumnIndex);
          }
        }
      }
    }

    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
      bxiEnabled);

    // 执行条件
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = com.jalratro.workbench.types.BoolStr.getBoolean(
        masterDataSet.getString("SUSPENDED"));
    boolean cancelled = com.jalratro.workbench.types.BoolStr.getBoolean(
        masterDataSet.getString("CANCELLED"));
    VariantHolder whRight = new VariantHolder();
    String puCtrl = masterDataSet.getString("PU_CTRL");
    boolean effective = com.jalratro.workbench.types.BoolStr.getBoolean(
        masterDataSet.getString("EFFECTIVE"));

    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);

    // 具体状态
    boolean confirmed = false;
    boolean redoAllowed = false;
    boolean checkAllowed = false;
    boolean uncheckAllowed = false;
    boolean suspendAllowed = false;
    boolean resumeAllowed = false;
    boolean closeAllowed = false;
    boolean reuse_Allowed = false;
    boolean abolishAllowed = false;
    boolean completeReceiveAllowed = false;
    boolean restartReceiveAllowed = false;
    boolean adjustAllowed = false;
    boolean adjustHistoryAllowed = false;
    boolean hasBaseIbc = masterDataSet.getString("BASE_IBC_NUM").length() > 0;
    boolean joinPurchaseAllowed = false;
    boolean quitPurchaseAllowed = false;
    boolean finishPurchaseAllowed = false;
    boolean restartPurchaseAllowed = false;

    // Action flags are only computed when the frame holds no unsaved edits; with pending
    // changes every flag keeps its false default, so all workflow actions below stay disabled.
    if (!isModified()) {
      if (listTable.getSelectedRowCount() > 1) {
        boolean lastMasterLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);

        // The multi-selection branch walks every selected list row on masterDataSet
        // itself, so the current row is saved here and restored in the finally block;
        // events are switched off and masterLoading is set so that moving the cursor does
        // not re-enter row handling or reload details.
        int currentRow = masterDataSet.getRow();

        try {
          // Each flag starts true and is ANDed row by row, so an action is enabled only
          // if every selected row allows it; one failing row disables it for the whole
          // selection.
          confirmed = true;
          redoAllowed = true;
          checkAllowed = true;
          uncheckAllowed = true;
          suspendAllowed = true;
          resumeAllowed = true;
          closeAllowed = true;
          reuse_Allowed = true;
          abolishAllowed = true;
          // The two receive flags start from receiveEnabled instead of true, so with
          // receiving switched off they stay false whatever the rows hold.
          completeReceiveAllowed = receiveEnabled;
          restartReceiveAllowed = receiveEnabled;

          for (int r : listTable.getSelectedRows()) {
            masterDataSet.goToRow(r);

            String rowProgress = masterDataSet.getString(
                "PROGRESS");

            // A row counts as suspended only while its progress is neither RD nor CL,
            // so a suspended flag on a row in RD or CL does not block the other
            // actions for that row here.
            boolean rowSuspended = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString(
                  "SUSPENDED")) &&
              !rowProgress.equals("RD") &&
              !rowProgress.equals("CL");
            boolean rowCancelled = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString(
                  "CANCELLED"));
            String rowPuCtrl = masterDataSet.getString("PU_CTRL");
            boolean rowEffective = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString(
                  "EFFECTIVE"));

            confirmed = confirmed && rowProgress.equals("PG") &&
              !rowSuspended && (!rowCancelled &&
              checkWarehousePermission("INTERNAL_CONTRACT_CONFIRM",
                whRight));
            redoAllowed = redoAllowed && rowProgress.equals("CN") &&
              !rowSuspended && (!rowCancelled &&
              checkWarehousePermission("INTERNAL_CONTRACT_REDO",
                whRight));
            checkAllowed = checkAllowed && rowProgress.equals("CN") &&
              !rowSuspended && (!rowCancelled &&
              checkWarehousePermission("INTERNAL_CONTRACT_CHECK",
                whRight));
            uncheckAllowed = uncheckAllowed &&
              rowProgress.equals("CK") && !rowSuspended &&
              (!rowCancelled &&
              checkWarehousePermission("INTERNAL_CONTRACT_UNCHECK",
                whRight));
            suspendAllowed = suspendAllowed && !rowSuspended &&
              !rowCancelled && !rowProgress.equals("RD") &&
              !rowProgress.equals("CL") &&
              checkWarehousePermission("INTERNAL_CONTRACT_SUSPEND",
                whRight);
            reuse_Allowed = reuse_Allowed &&
              rowProgress.equals("CL") && !rowSuspended &&
              (!rowCancelled &&
              checkWarehousePermission("INTERNAL_CONTRACT_REUSE",
                whRight));
            resumeAllowed = resumeAllowed && rowSuspended &&
              !rowCancelled &&
              checkWarehousePermission("INTERNAL_CONTRACT_RESUME",
                whRight);
            abolishAllowed = abolishAllowed &&
              !rowSuspended && !rowCancelled &&
              (rowProgress.equals("PG") ||
                rowProgress.equals("CN") ||
                rowProgress.equals("CK")) &&
              checkWarehousePermission("INTERNAL_CONTRACT_ABOLISH",
                whRight);
            closeAllowed = closeAllowed && rowProgress.equals("CK") &&
              !rowSuspended && (!rowCancelled &&
              checkWarehousePermission("INTERNAL_CONTRACT_CLOSE",
                whRight));
            completeReceiveAllowed = completeReceiveAllowed &&
              !rowSuspended && !rowCancelled &&
              rowProgress.equals("DD");
            restartReceiveAllowed = restartReceiveAllowed &&
              !rowSuspended && !rowCancelled &&
              rowProgress.equals("RD");
            // The four purchase flags start false and are only ever ANDed, so in the
            // multi-selection branch they always end false and the purchase actions
            // are disabled for any multi-row selection.
            joinPurchaseAllowed = joinPurchaseAllowed &&
              rowEffective && !rowSuspended &&
              rowPuCtrl.equals("I") &&
              checkWarehousePermission("INTERNAL_CONTRACT_JOIN_PURCHASE",
                whRight);
            quitPurchaseAllowed = quitPurchaseAllowed &&
              !rowSuspended && rowPuCtrl.equals("P") &&
              checkWarehousePermission("INTERNAL_CONTRACT_QUIT_PURCHASE",
                whRight);
            finishPurchaseAllowed = finishPurchaseAllowed &&
              !rowSuspended && rowPuCtrl.equals("P") &&
              checkWarehousePermission("INTERNAL_CONTRACT_FINISH_PURCHASE",
                whRight);
            restartPurchaseAllowed = restartPurchaseAllowed &&
              rowEffective && !rowSuspended &&
              rowPuCtrl.equals("F") &&
              checkWarehousePermission("INTERNAL_CONTRACT_RESTART_PURCHASE",
                whRight);
          }

          // Adjust never applies to a multi-row selection; adjust history still depends
          // only on the current row having no base contract.
          adjustAllowed = false;
          adjustHistoryAllowed = !hasBaseIbc;
        } finally {
          // Restoring the row before re-enabling events leaves the dataset on the row
          // the user had before the loop.
          masterDataSet.goToRow(currentRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = lastMasterLoading;
        }
      } else {
        // Single-row rules: each action first needs its progress state (PG confirm, CN
        // redo/check, CK uncheck/close, CL reuse), not suspended and not cancelled, and is
        // then ANDed with its own warehouse permission below.
        confirmed = progress.equals("PG") && !suspended && !cancelled;
        redoAllowed = progress.equals("CN") && !suspended &&
          !cancelled;
        checkAllowed = progress.equals("CN") && !suspended &&
          !cancelled;
        uncheckAllowed = progress.equals("CK") && !suspended &&
          !cancelled;
        // Suspend is refused once progress reaches RD or CL; abolish only applies in PG,
        // CN or CK.
        suspendAllowed = !suspended && !cancelled &&
          !progress.equals("RD") && !progress.equals("CL");
        resumeAllowed = suspended && !cancelled;
        closeAllowed = progress.equals("CK") && !suspended &&
          !cancelled;
        reuse_Allowed = progress.equals("CL") && !suspended &&
          !cancelled;
        abolishAllowed = !suspended && !cancelled &&
          (progress.equals("PG") || progress.equals("CN") ||
            progress.equals("CK"));
        confirmed = confirmed &&
          checkWarehousePermission("INTERNAL_CONTRACT_CONFIRM",
            whRight);
        redoAllowed = redoAllowed &&
          checkWarehousePermission("INTERNAL_CONTRACT_REDO",
            whRight);
        checkAllowed = checkAllowed &&
          checkWarehousePermission("INTERNAL_CONTRACT_CHECK",
            whRight);
        uncheckAllowed = uncheckAllowed &&
          checkWarehousePermission("INTERNAL_CONTRACT_UNCHECK",
            whRight);
        suspendAllowed = suspendAllowed &&
          checkWarehousePermission("INTERNAL_CONTRACT_SUSPEND",
            whRight);
        reuse_Allowed = reuse_Allowed &&
          checkWarehousePermission("INTERNAL_CONTRACT_REUSE",
            whRight);
        resumeAllowed = resumeAllowed &&
          checkWarehousePermission("INTERNAL_CONTRACT_RESUME",
            whRight);
        abolishAllowed = abolishAllowed &&
          checkWarehousePermission("INTERNAL_CONTRACT_ABOLISH",
            whRight);
        closeAllowed = closeAllowed &&
          checkWarehousePermission("INTERNAL_CONTRACT_CLOSE",
            whRight);
        // The receive actions need no warehouse permission check, only the receiveEnabled
        // setting plus progress DD to complete or RD to restart.
        completeReceiveAllowed = receiveEnabled && !suspended &&
          !cancelled && progress.equals("DD");
        restartReceiveAllowed = receiveEnabled && !suspended &&
          !cancelled && progress.equals("RD");
        // Adjust needs autoCheckEnabled, progress CK and a contract with no base contract
        // number; it also checks no warehouse permission.
        adjustAllowed = autoCheckEnabled && progress.equals("CK") &&
          !suspended && !cancelled && !hasBaseIbc;
        adjustHistoryAllowed = !hasBaseIbc;

        joinPurchaseAllowed = effective && !suspended &&
          puCtrl.equals("I") &&
          checkWarehousePermission("INTERNAL_CONTRACT_JOIN_PURCHASE",
            whRight);
        quitPurchaseAllowed = !suspended && puCtrl.equals("P") &&
          checkWarehousePermission("INTERNAL_CONTRACT_QUIT_PURCHASE",
            whRight);
        finishPurchaseAllowed = !suspended && puCtrl.equals("P") &&
          checkWarehousePermission("INTERNAL_CONTRACT_FINISH_PURCHASE",
            whRight);
        restartPurchaseAllowed = effective && !suspended &&
          puCtrl.equals("F") &&
          checkWarehousePermission("INTERNAL_CONTRACT_RESTART_PURCHASE",
            whRight);
      }
    }

    // Each action is first set to the opposite value and then to the real one, so the enabled
    // value always changes and a property change is raised even when the flag matches the
    // previous state.
    confirmAction.setEnabled(!confirmed);
    confirmAction.setEnabled(confirmed);
    redoAction.setEnabled(!redoAllowed);
    redoAction.setEnabled(redoAllowed);
    checkAction.setEnabled(!checkAllowed);
    checkAction.setEnabled(checkAllowed);
    uncheckAction.setEnabled(!uncheckAllowed);
    uncheckAction.setEnabled(uncheckAllowed);
    suspendAction.setEnabled(!suspendAllowed);
    suspendAction.setEnabled(suspendAllowed);
    resumeAction.setEnabled(!resumeAllowed);
    resumeAction.setEnabled(resumeAllowed);
    closeAction.setEnabled(!closeAllowed);
    closeAction.setEnabled(closeAllowed);
    reuseAction.setEnabled(!reuse_Allowed);
    reuseAction.setEnabled(reuse_Allowed);
    abolishAction.setEnabled(!abolishAllowed);
    abolishAction.setEnabled(abolishAllowed);
    completeReceiveAction.setEnabled(!completeReceiveAllowed);
    completeReceiveAction.setEnabled(completeReceiveAllowed);
    restartReceiveAction.setEnabled(!restartReceiveAllowed);
    restartReceiveAction.setEnabled(restartReceiveAllowed);
    adjustAction.setEnabled(adjustAllowed);
    adjustHistoryAction.setEnabled(adjustHistoryAllowed);
    joinPurchaseAction.setEnabled(!joinPurchaseAllowed);
    joinPurchaseAction.setEnabled(joinPurchaseAllowed);
    quitPurchaseAction.setEnabled(!quitPurchaseAllowed);
    quitPurchaseAction.setEnabled(quitPurchaseAllowed);
    finishPurchaseAction.setEnabled(!finishPurchaseAllowed);
    finishPurchaseAction.setEnabled(finishPurchaseAllowed);
    restartPurchaseAction.setEnabled(!restartPurchaseAllowed);
    restartPurchaseAction.setEnabled(restartPurchaseAllowed);
    // The link button is only enabled when a base contract exists and box items are off; the
    // base link button needs just the base contract.
    ibcLinkButton.setEnabled(hasBaseIbc && !bxiEnabled);
    baseIbcLinkButton.setEnabled(hasBaseIbc);

    // A contract derived from a base contract always has its master fields locked, applied
    // after every other enable setting above.
    if (hasBaseIbc) {
      disableMasterComponents();
    }
  }

  private com.borland.dbswing.JdbComboBox ibcDirectionCombo;

  private com.borland.dbswing.JdbButton ibcNumSelectButton;

  /**
   * Menu action whose caption comes from the data model; it only forwards itself to executeAction.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    } // ConfirmAction

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.confirmAction);
    }
  }

  private class DetailAdjustPreviewActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return buildPreviewRecords();
        }
      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object obj) {
          // The hook clears itself so that this result is processed only once.
          worker.setHook(null);
          HashMap matchRules = new HashMap();
          matchRules.put("editable", detailTable.getDataSet().isEditable());
          matchRules.put("bxiUnitVisible",
              Boolean.valueOf(bxiUnitVisible));
          // The worker result holds two record sets, which are passed to the dialog as its two
          // previews.
          RecordSet[][] previewRecords = (RecordSet[][]) obj;
          DeltaRecordSet detailChanges = DocAdjustedPreviewDialog
              .preview(getTopLevelAncestor(), matchRules,
                  previewRecords[0], previewRecords[1]);
          if (detailChanges != null
              && detailChanges.recordCount() != 0) {
            DataRow row = new DataRow(detailDataSet, "PROD_ID");
            for (int i = 0; i < detailChanges.recordCount(); i++) {
              int state = detailChanges.getState(i);
              // pass 0 applies the new record, pass 1 takes back the old one
              for (int j = 0; j < 2; j++) {
                BigDecimal qty = BigDecimal.ZERO;
                if (j == 0
                    && (state == 1 || state == 2)) {
                  qty = detailChanges.getNewRecord(i).getField("QTY")
                      .getNumber();
                } else if (j == 0
                    && state == 3) {
                  qty = detailChanges.getNewRecord(i).getField("QTY")
                      .getNumber().negate();
                } else if (j == 1
                    && state == 2) {
                  qty = detailChanges.getOldRecord(i).getField("QTY")
                      .getNumber().negate();
                }

                // A zero delta touches no row, so state-1 and state-3 records do nothing on pass
                // 1.
                if (qty.compareTo(BigDecimal.ZERO) != 0) {
                  Record recordData = (j == 0 ? detailChanges
                      .getNewRecord(i) : detailChanges.getOldRecord(i));
                  row.setBigDecimal("PROD_ID", recordData
                      .getField("PROD_ID").getNumber());
                  // Reuse the existing row for this PROD_ID; otherwise insert one that starts from
                  // the row's current QTY before the delta is added.
                  if (detailDataSet.locate(row, 0x20)) {
                    detailDataSet.editRow();
                  } else {
                    detailDataSet.insertRow(false);
                    detailDataSet.setString("PROD_CODE",
                        recordData.getField("PROD_CODE")
                            .getString());
                    // A price is applied only to newly inserted rows, and only when the table is
                    // showing bxiTdDataSet.
                    if (detailTable.getDataSet() == bxiTdDataSet) {
                      try {
                        applyPrice(detailDataSet);
                      } catch (Exception e) {
                        throw new DataSetException(e
                            .getMessage());
                      }
                    }
                  }
                  detailDataSet.setBigDecimal("QTY", detailDataSet
                      .getBigDecimal("QTY").add(qty));
                  // A row whose accumulated quantity drops to exactly zero is removed instead of
                  // being posted with QTY 0.
                  if (detailDataSet.getBigDecimal("QTY").compareTo(
                      BigDecimal.ZERO) == 0) {
                    detailDataSet.deleteRow();
                  } else {
                    detailDataSet.post();
                  }
                }
              }
            }

            // Moving to the current row again refreshes the table after the bulk edits. It is
            // skipped on an empty set.
            if (detailTable.getDataSet().getRowCount() > 0) {
              detailTable.getDataSet().goToRow(
                  detailTable.getDataSet().getRow());
            }
          }
        }
      });

      worker.start();
    }
  }

  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
      // Assist data is loaded only when the panel becomes visible.
      if (pssInfoPanel.isVisible()) {
        syncDelivWarehScope();
        sendProductScopeEvent();
      }
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(productInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        syncDelivWarehScope();
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet colorRS;
      if (ds.isNull("PROD_CLS_ID")) {
        colorRS = ProductColorSelectDialog.select(
            InternalContractFrame.this, null, false, false);
      } else {
        colorRS = ColorInProductSelectDialog.select(
            InternalContractFrame.this, ds
                .getBigDecimal("PROD_CLS_ID"), false);
      }

      if (colorRS != null) {
        // The chosen record is held so the COLOR_ID validator can use it instead of fetching it
        // again.
        colorRecord = colorRS.getRecord(0);
        // Holds the chosen color code as a string Variant, which becomes the edited value.
        Variant varCodeValue = new Variant(16);
        varCodeValue.setString(colorRecord
            .getField("COLOR_CODE").getString());
        return varCodeValue;
      }
      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newColorId)
        throws RemoteException {
      // This runs only for manual color entry. When a product or bxi record is driving the edit,
      // it is skipped, and a null color is also ignored.
      if (productRecord == null && bxiRecord == null
          && !newColorId.isNull()) {
        if (colorRecord == null) {
          // Without a product class the color cannot be fetched, so PROD_CLS_CODE is reported as
          // required.
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet
                .getColumn("PROD_CLS_CODE"));
          } else {
            VariantHolder colorVH = new VariantHolder();
            VariantHolder errorVH = new VariantHolder();
            if (!ProductColorHelper.get(new Object[] {
                dataSet.getBigDecimal("PROD_CLS_ID"),
                newColorId.getBigDecimal() }, colorVH, errorVH)) {
              throw new RuntimeException((String) errorVH.value);
            }
            colorRecord = ((RecordSet) colorVH.value).getRecord(0);
          }
        }

        try {
          // Product class fields are copied from the color only when the row has no class yet.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
                colorRecord.getField("PROD_CLS_ID")
                    .getNumber());
            dataSet.setString("PROD_CLS_CODE",
                colorRecord.getField("PROD_CLS_CODE")
                    .getString());
            dataSet.setString("PROD_NAME",
                colorRecord.getField("PROD_NAME")
                    .getString());
            dataSet.setString("SPEC_GRP_ID",
                colorRecord.getField("SPEC_GRP_ID")
                    .getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                colorRecord.getField("QTY_DIGIT")
                    .getNumber());
          }

          // EDITION is overwritten only when the color has a single edition that is set and
          // differs from the row's edition.
          String edition = BoolStr.getBoolean(colorRecord
              .getField("MULTI_EDITION").getString())
              || colorRecord.getField("EDITION")
                  .isNull()
              || colorRecord.getField("EDITION")
                  .getString().equals(dataSet.getString("EDITION")) ? null
              : colorRecord.getField("EDITION")
                  .getString();
          
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // The color record is cleared even when a copy fails, so a later edit never reuses it.
          colorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      calcPrices(column);
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // Prices are recomputed before amounts, because the amounts depend on them.
      calcPrices(column);
      calcAmounts(column);
    }
  }

  private class DetailDataSetNavigationListener implements
      NavigationListener {
    public void navigated(NavigationEvent e) {
      // While the spread box is checked, moving between rows does not refresh the PSS info.
      if (!spreadCheckBox.isSelected()) {
        sendProductScopeEvent();
      }
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    } // RedoAction

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.redoAction);
    }
  }

  private class MasterDataSetRcvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet record = null;
      // Unit access is checked only when this frame acts as a receiver. The access key depends on
      // whether the row is being added or modified.
      boolean bCheckAccess = false;
      if (contractRole.equals("RECEIVER") ||
          contractRole.equals("DELIVER AND RECEIVER")) {
        bCheckAccess = true;
      }

      record = SysOwnerUnitSelectDialog.select(InternalContractFrame.this,
                                               dataSet.getBigDecimal("UNIT_ID"),
                                               ownerUnitNum,
                                               "WAREH_OF_RCV_MODE", "ITOD", null,
                                               false, true,
                                               bCheckAccess? (dataSet.isEditingNewRow()? "INTERNAL_CONTRACT_ADD" : "INTERNAL_CONTRACT_MODIFY") : "");
      if (record != null) {
        rcvWarehRecord = record.getRecord(0);
        Variant retVal = new Variant(Variant.STRING);
        retVal.setString(record.getRecord(0).getField("UNIT_NUM").getString());
        return retVal;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetRcvWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      // Changing the warehouse may clear detail lines. If the user declines, the old value is put
      // back and nothing else changes.
      if (!confirmClearDetail(
          DataModel.getDefault().getCaption("RCV_WAREH.RCV_WAREH_NUM"))) {
        variant.setString(dataSet.getString("RCV_WAREH_NUM"));
        return;
      }

      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");

        dataSet.setAssignedNull("RCV_FSCL_UNIT_ID");
        dataSet.setAssignedNull("RCV_FSCL_UNIT_CODE");
        dataSet.setAssignedNull("RCV_FSCL_UNIT_NAME");
      }
      else {
        // The receiving and delivering warehouse numbers must differ.
        if (variant.getString().trim().equals(masterDataSet.getString(
            "DELIV_WAREH_NUM"))) {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence(
                                                 "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                                                 new Object[] {
              DataModel.getDefault().getCaption("RCV_WAREH.RCV_WAREH_NUM"),
              DataModel.getDefault().getCaption("DELIV_WAREH.DELIV_WAREH_NUM")}));
        }

        VariantHolder vhRecordSet = new VariantHolder();
        VariantHolder vhErrMsg = new VariantHolder();

        // A typed value is looked up on the server. A value that matches the picked record reuses
        // that record.
        if (rcvWarehRecord == null ||
            ( ! (rcvWarehRecord.getField("UNIT_NUM").getString().
                 equals(variant.getString())))) {

          vhRecordSet.value = new TransientRecordSet();

          try {
            if (!
                SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                  variant.toString(),
                                  ownerUnitNum, true,
                                  InternalContractFrame.this, vhRecordSet,
                                  vhErrMsg)) {
              throw new Exception( (String) vhErrMsg.value);
            }

            rcvWarehRecord = ( (RecordSet) vhRecordSet.value).getRecord(0);
            // The value is replaced by the number as the server returns it.
            variant.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column, rcvWarehNumField);
          }
        }

        // Default delivery warehouse of the receiving shop
        Shop shop = null;
        shop = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                       newStub(Shop.class));
        // The shop lookup fills several record sets, and only the first is read.
        TransientRecordSet[] shopRecordSets = new TransientRecordSet[8];
        shopRecordSets[0] = new TransientRecordSet();
        vhRecordSet.value = shopRecordSets;

        if (shop.get(rcvWarehRecord.getField("UNIT_ID").getNumber(), vhRecordSet, vhErrMsg)) {
          Record record = ((RecordSet[]) vhRecordSet.value)[0].getRecord(0);
          if (!record.getField("DFLT_SV_WAREH_ID").isNull()) {
            dataSet.setBigDecimal("DELIV_WAREH_ID", record.getField("DFLT_SV_WAREH_ID").getNumber());
            dataSet.setString("DELIV_WAREH_NUM", record.getField("DFLT_SV_WAREH_NUM").getString());
            dataSet.setString("DELIV_WAREH_NAME", record.getField("DFLT_SV_WAREH_NAME").getString());
          }
        }

        // RCV_FSCL_UNIT_ID
        Warehouse warehouse = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class));
        vhRecordSet.value = new TransientRecordSet();
        // Unlike the shop lookup, a failed warehouse lookup aborts validation with the server
        // message.
        if (!warehouse.get(rcvWarehRecord.getField("UNIT_ID").getNumber(), vhRecordSet, vhErrMsg)) {
          throw new Exception( (String) vhErrMsg.value);
        }

        Record record1 = ((RecordSet) vhRecordSet.value).getRecord(0);
        // Fiscal unit fields are set only when the warehouse has one. Otherwise the previous
        // values remain.
        if (!record1.getField("FSCL_UNIT_ID").isNull()) {
          dataSet.setBigDecimal("RCV_FSCL_UNIT_ID", record1.getField("FSCL_UNIT_ID").getNumber());
          dataSet.setString("RCV_FSCL_UNIT_CODE", record1.getField("FSCL_UNIT_CODE").getString());
          dataSet.setString("RCV_FSCL_UNIT_NAME", record1.getField("FSCL_UNIT_NAME").getString());
        }

        // RCV_WAREH_ID
        dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME").getString());

        // The cache is cleared so the next edit is validated again.
        rcvWarehRecord = null;
      }
    }
  }

  private class MasterDataSetProdCatIdColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet record = null;

      record = (new ProductCategoryFrame()).select(InternalContractFrame.this,
          false, false);

      if (record != null) {
        prodCatRecord = record.getRecord(0);
        Variant retVal = new Variant(Variant.STRING);
        retVal.setString(record.getRecord(0).getField("PROD_CAT_ID").
                         getString());
        return retVal;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetProdCatIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception, DataSetException {
      // An empty category only clears the name, with no confirmation. It still falls through so
      // the product bounds are reset to unrestricted.
      if (variant.getString().length() == 0) {
        dataSet.setAssignedNull("PROD_CAT_NAME");
      }
      else {
        if (!confirmClearDetail(
      		  DataModel.getDefault().getCaption("PROD_CAT.PROD_CAT_ID"))) {
          variant.setString(dataSet.getString("PROD_CAT_ID"));
          return;
        }

        if (prodCatRecord == null ||
            ( ! (prodCatRecord.getField("PROD_CAT_ID").getString().
                 equals(variant.getString())))) {

          ProductCategory m_dbo =
              (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                 newStub(ProductCategory.class));
          VariantHolder vhRecordSet = new VariantHolder();
          vhRecordSet.value = new TransientRecordSet();
          VariantHolder vhErrMsg = new VariantHolder();

          if (!m_dbo.get(variant.getString(), vhRecordSet, vhErrMsg)) {
            throw new Exception( (String) vhErrMsg.value);
          }

          prodCatRecord = ( (RecordSet) vhRecordSet.value).getRecord(0);
        }

        dataSet.setString("PROD_CAT_NAME",
                          prodCatRecord.getField("PROD_CAT_NAME").
                          getString());
        // The cached category is dropped after use so a later edit is looked up again.
        prodCatRecord = null;
      }

      // The shared bound tree is rebuilt on every change. A non-empty category adds a single "LL"
      // match on PROD_CAT_ID, and both product panels get the same tree.
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = null;
      String prodCatId = variant.getString();

      if (prodCatId.length() != 0) {
        node = new ConditionLeafNode("PROD_CAT_ID",
                                     22,
                                     "LL");
        node.setString(prodCatId);
        conditionTree.addChildLast(conditionTree.getRoot(), node);
      }

      productInputPanel.setBound(conditionTree);
      productBxiInputPanel.setBound(conditionTree);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    } // CheckAction

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    } // ResumeAction

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.resumeAction);
    }
  }

  /**
   * The caption joins two data-model captions with no separator between them.
   */
  private class JoinPurchaseAction extends AbstractAction {
    JoinPurchaseAction() {
      super(DataModel.getDefault().getCaption("JOIN") + //$NON-NLS-1$
          DataModel.getDefault().getCaption("PURCHASE"), //$NON-NLS-1$
          null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.joinPurchaseAction);
    }
  }

  /**
   * The caption is a data-model pattern with the purchase caption filled into placeholder {0}.
   */
  private class RestartPurchaseAction extends AbstractAction {
    RestartPurchaseAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
                                 new Object[] {DataModel.getDefault().getCaption("PURCHASE")}),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.restartPurchaseAction);
    }
  }

  // Keeps unit price, discount rate and final price consistent; guarded against re-entry.
  private void calcPrices(final Column column) {
    // The column name acts as a re-entry flag: setting FNL_PRICE here triggers this method
    // again through column events, and that nested call returns at once. The finally block
    // clears the flag even when a setter throws.
    if (currentPriceColumn != null) return;
    currentPriceColumn = column.getColumnName();
    try {
      DataSet ds = column.getDataSet();
      // Changing UNIT_PRICE or DISC_RATE gives FNL_PRICE = UNIT_PRICE × DISC_RATE, for
      // example 50 × 0.8 = 40. If either one is null, FNL_PRICE is nulled. The math is done
      // in double, so the stored BigDecimal carries binary rounding digits.
      if (currentPriceColumn.equals("UNIT_PRICE") || currentPriceColumn.equals("DISC_RATE")) if (!ds.isNull("UNIT_PRICE") && !ds.isNull("DISC_RATE")) ds.setBigDecimal("FNL_PRICE", new BigDecimal(ds.getBigDecimal("UNIT_PRICE").doubleValue() * ds.getBigDecimal("DISC_RATE").doubleValue())); else ds.setAssignedNull("FNL_PRICE");
      if (currentPriceColumn.equals("FNL_PRICE")) if (ds.isNull("FNL_PRICE")) {
        ds.setAssignedNull("UNIT_PRICE");
        ds.setAssignedNull("DISC_RATE");
      } else {
        // With no usable unit price, the final price becomes the unit price and the rate
        // is set to 1. This also avoids dividing by zero in the else branch, for example
        // FNL 40 / UNIT 50 gives a rate of 0.8.
        if (ds.isNull("UNIT_PRICE") || ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0.0) {
          ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
          ds.setBigDecimal("DISC_RATE", BigDecimal.ONE);
        } else ds.setBigDecimal("DISC_RATE", new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue() / ds.getBigDecimal("UNIT_PRICE").doubleValue()));
      }
    } finally {
      currentPriceColumn = null;
    }
  }

  // Recomputes value, tax and market value from quantity and prices; guarded against re-entry.
  private void calcAmounts(final Column column) {
    if (currentAmountColumn != null) return;
    DataSet ds = column.getDataSet();
    // A null quantity clears all three derived amounts without setting the re-entry flag.
    if (ds.isNull("QTY")) {
      ds.setAssignedNull("VAL");
      ds.setAssignedNull("TAX");
      ds.setAssignedNull("MKV");
      return;
    }
    try {
      currentAmountColumn = column.getColumnName();
      if (currentAmountColumn.equals("QTY") || currentAmountColumn.equals("FNL_PRICE")) if (ds.isNull("FNL_PRICE")) ds.setAssignedNull("VAL"); else ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue() * ds.getBigDecimal("QTY").doubleValue()));
      // TAX is taken as included in VAL: TAX = VAL / (1 + rate) × rate. For example, VAL 113
      // at rate 0.13 gives TAX 13. This reads VAL, which the line above has just set for QTY
      // and FNL_PRICE changes.
      if (currentAmountColumn.equals("QTY") || currentAmountColumn.equals("TAX_RATE") || currentAmountColumn.equals("FNL_PRICE")) if (ds.isNull("TAX_RATE") || ds.isNull("FNL_PRICE")) ds.setAssignedNull("TAX"); else ds.setBigDecimal("TAX", new BigDecimal(ds.getBigDecimal("VAL").doubleValue() / (1.0 + ds.getBigDecimal("TAX_RATE").doubleValue()) * ds.getBigDecimal("TAX_RATE").doubleValue()));
      // Editing TAX back-derives the rate as TAX / (VAL − TAX), for example 13 / 100 = 0.13.
      // There is no null check on VAL or TAX here.
      if (currentAmountColumn.equals("TAX")) ds.setBigDecimal("TAX_RATE", new BigDecimal(ds.getBigDecimal("TAX").doubleValue() / ds.getBigDecimal("VAL").subtract(ds.getBigDecimal("TAX")).doubleValue()));
      if (currentAmountColumn.equals("QTY") || currentAmountColumn.equals("MK_UNIT_PRICE")) if (ds.isNull("MK_UNIT_PRICE")) ds.setAssignedNull("MKV"); else ds.setBigDecimal("MKV", new BigDecimal(ds.getBigDecimal("MK_UNIT_PRICE").doubleValue() * ds.getBigDecimal("QTY").doubleValue()));
    } finally {
      currentAmountColumn = null;
    }
  }

  private void clearReqdDates(final Column column) {
    DataSet ds = column.getDataSet();
    // "SG" clears REQD_DATE on every detail row, in the spread or plain detail set, and in
    // bxiDataSet, with events off so that no per-row handlers run. The loops stop at atLast(),
    // so the last row of each set is not cleared.
    if (ds.getString("RQD_CTRL").equals("SG")) {
      if (spreadCheckBox.isSelected()) {
        bxiTdDataSet.enableDataSetEvents(false);
        try {
          bxiTdDataSet.first();
          for (; !bxiTdDataSet.atLast(); bxiTdDataSet.next())
            bxiTdDataSet.setAssignedNull("REQD_DATE");
        } finally {
          bxiTdDataSet.enableDataSetEvents(true);
        }
      } else {
        detailDataSet.enableDataSetEvents(false);
        try {
          detailDataSet.first();
          for (; !detailDataSet.atLast(); detailDataSet.next())
            detailDataSet.setAssignedNull("REQD_DATE");
        } finally {
          detailDataSet.enableDataSetEvents(true);
        }
      }
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.first();
        for (; !bxiDataSet.atLast(); bxiDataSet.next())
          bxiDataSet.setAssignedNull("REQD_DATE");
      } finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    } else if (ds.getString("RQD_CTRL").equals("PD")) {
      if (spreadCheckBox.isSelected())
        bxiTdDataSet.post();
      else
        detailDataSet.post();
      bxiDataSet.post();
      ds.setAssignedNull("REQD_DATE");
    }
  }

  // Calls the remote contract operation matching the action for every selected row, then reloads them.
  private void executeAction(final Action action) {
    final int[] selectedRows = listTable.getSelectedRows();
    final long originalInternalRow = masterDataSet.getInternalRow();
    // A selection of more than one row uses the batch path, and this array later receives each
    // row's internal id. For zero or one selected row it stays null, and only the current
    // master row is sent.
    final long[] selectedInternalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";
        if (action instanceof ConfirmAction)
          methodName = "confirm";
        else if (action instanceof RedoAction)
          methodName = "redo";
        else if (action instanceof CheckAction)
          methodName = "check";
        else if (action instanceof UncheckAction)
          methodName = "uncheck";
        else if (action instanceof SuspendAction)
          methodName = "suspend";
        else if (action instanceof ResumeAction)
          methodName = "resume";
        else if (action instanceof CloseAction)
          methodName = "close";
        else if (action instanceof ReuseAction)
          methodName = "reuse";
        else if (action instanceof AbolishAction)
          methodName = "abolish";
        else if (action instanceof CompleteReceiveAction)
          methodName = "completeReceive";
        else if (action instanceof RestartReceiveAction)
          methodName = "restartReceive";
        else if (action instanceof JoinPurchaseAction)
          methodName = "joinPurchase";
        else if (action instanceof QuitPurchaseAction)
          methodName = "quitPurchase";
        else if (action instanceof FinishPurchaseAction)
          methodName = "finishPurchase";
        else if (action instanceof RestartPurchaseAction)
          methodName = "restartPurchase";
        // The operation is looked up by name on InternalContract. Each name chosen above
        // must match a method taking (Object, VariantHolder, VariantHolder) that returns
        // Boolean. If no branch matches, the name stays "" and getMethod throws
        // NoSuchMethodException.
        Method method = InternalContract.class.getMethod(methodName, new Class[] { Object.class, VariantHolder.class, VariantHolder.class });
        VariantHolder messageHolder = new VariantHolder();
        VariantHolder resultHolder = new VariantHolder();
        InternalContract jb = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(InternalContract.class);
        if (selectedInternalRows != null) {
          // masterLoading is forced true and master events are disabled while the cursor
          // moves across the selection, so row-change handlers do not fire for each
          // visited row. The earlier flag value is restored in finally.
          boolean masterLoading_ = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] resultHolders = new Object[selectedInternalRows.length];
          try {
            for (int i = 0; i < selectedInternalRows.length; i++) {
              // Rows are visited by view position but remembered by internal row id,
              // so the reload step can find each contract again even if the view
              // order shifts after an update.
              masterDataSet.goToRow(selectedRows[i]);
              selectedInternalRows[i] = masterDataSet.getInternalRow();
              // The result holder is pre-filled with a four-slot array whose first
              // slot is an empty TransientRecordSet. A fresh array is made for every
              // row, so each entry in resultHolders is a separate object.
              TransientRecordSet[] sets = new TransientRecordSet[4];
              sets[0] = new TransientRecordSet();
              resultHolder.value = sets;
              // Each remote method returns false to signal a business failure, with
              // the text in messageHolder. This is raised as a RemoteException, so
              // the first failing row ends the batch and no reload runs.
              if (!((Boolean) method.invoke(jb, new Object[] { buildKey(), resultHolder, messageHolder })).booleanValue()) throw new RemoteException((String) messageHolder.value);
              resultHolders[i] = resultHolder.value;
            }
          } finally {
            // The cursor always returns to the row that was current before the loop,
            // including when a remote call fails partway. Rows already processed keep
            // their server-side effect.
            masterDataSet.goToInternalRow(originalInternalRow);
            masterLoading = masterLoading_;
            masterDataSet.enableDataSetEvents(true);
          }
          return resultHolders;
        } else {
          TransientRecordSet[] sets = new TransientRecordSet[4];
          sets[0] = new TransientRecordSet();
          resultHolder.value = sets;
          if (!((Boolean) method.invoke(jb, new Object[] { buildKey(), resultHolder, messageHolder })).booleanValue()) throw new RemoteException((String) messageHolder.value);
          return resultHolder.value;
        }
      } // work
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself first, so a later worker run does not reload rows with
        // this action's results.
        worker.setHook(null);
        if (selectedInternalRows != null) {
          boolean masterLoading_ = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < selectedInternalRows.length; i++) {
              masterDataSet.goToInternalRow(selectedInternalRows[i]);
              // result[i] belongs to selectedInternalRows[i]; both arrays were
              // filled in the same loop order.
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(originalInternalRow);
            masterLoading = masterLoading_;
            masterDataSet.enableDataSetEvents(true);
          }
        } else
          loadEntity(((RecordSet[]) result));
        showStatus();
      }
    });
    worker.start();
  }

  private class QuitPurchaseAction extends AbstractAction {
    QuitPurchaseAction() {
      // The caption is two captions joined with no separator.
      super(DataModel.getDefault().getCaption("BREAK_AWAY")
                  + DataModel.getDefault().getCaption("PURCHASE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.quitPurchaseAction);
    }
  }

  private class FinishPurchaseAction extends AbstractAction {
    FinishPurchaseAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
                                 new Object[] {DataModel.getDefault().getCaption("PURCHASE")}),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.finishPurchaseAction);
    }
  }

  private class MasterDataSetIbcTypeColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant changedTo) {
      showRowStatus();
    }

    public void validate(DataSet dataSet, Column column, Variant toValidate)
        throws Exception, DataSetException {
      // If the user declines to clear the detail rows, the pending value is replaced by the
      // current one, so the type does not change.
      if (!confirmClearDetail(DataModel.getDefault().getCaption(
          "IBC.IBC_TYPE"))) {
        toValidate.setString(dataSet.getString("IBC_TYPE"));
        return;
      }
      // A contract built on a base document keeps its own settings; type defaults are applied
      // only when BASE_IBC_NUM is empty.
      if (dataSet.getString("BASE_IBC_NUM").length() > 0) {
        return;
      }
      ibcTypeControl.loadByIbcType(toValidate.getString(), ibcTypeDataSet);
      // rowStatusFrozen and applyingIbcDefaults are set while the defaults are written, so
      // listeners on those columns can tell a bulk default from a user edit; the finally block
      // resets both even if a set fails.
      rowStatusFrozen = true;
      try {
        applyingIbcDefaults = true;
        dataSet.setString("DR_DIFF_JGD", ibcTypeControl.drDiffJgd);
        dataSet.setString("MULTI_IMPL",
            BoolStr.getString(ibcTypeControl.multiImpl));
        dataSet.setString("IMPL_BY_INS",
            BoolStr.getString(ibcTypeControl.implByIns));
        dataSet.setString("IS_SPOT",
            BoolStr.getString(ibcTypeControl.isSpot));
        dataSet.setString("SPL_ENABLED",
            BoolStr.getString(ibcTypeControl.splEnabled));
        dataSet.setBigDecimal("EXBL_RATE", ibcTypeControl.exblRate);
        dataSet.setString("RQD_CTRL", ibcTypeControl.rqdCtrl);
        dataSet.setString("PLAN_CTRL",
            BoolStr.getString(ibcTypeControl.planCtrl));
        dataSet.setString("BXI_ENABLED",
            BoolStr.getString(ibcTypeControl.bxiEnabled));
        // An empty or null category from the type is stored as an assigned null, not as an
        // empty string.
        if (ibcTypeControl.prodCatId != null
            && ibcTypeControl.prodCatId.length() > 0) {
          dataSet.setString("PROD_CAT_ID", ibcTypeControl.prodCatId);
        }
        else {
          dataSet.setAssignedNull("PROD_CAT_ID");
        }
      }
      finally {
        rowStatusFrozen = false;
        applyingIbcDefaults = false;
      }
    }
  }

  private class MasterDataSetImplByInsColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant changedTo) {
      // Turning on implementation by instruction forces multiple implementation on, but not
      // while type defaults are being applied, so the type's own MULTI_IMPL value is kept.
      if (com.jalratro.workbench.types.BoolStr.getBoolean(changedTo
          .toString())
          && !applyingIbcDefaults) {
        dataSet.setString("MULTI_IMPL", "T");
      }
    }
  }

  private class MasterDataSetIsSpotColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant toValidate) {
      if (!confirmClearDetail(DataModel.getDefault()
          .getCaption("IBC.IS_SPOT"))) {
        // Declining to clear the detail rows puts the old IS_SPOT value back.
        toValidate.setString(dataSet.getString("IS_SPOT"));
        return;
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      boolean validate = false;
      // Only a deliver-side role passes the add or modify permission name to the dialog; other
      // roles pass an empty string.
      if (contractRole.equals("DELIVER")
          || contractRole.equals("DELIVER AND RECEIVER")) {
        validate = true;
      }
      RecordSet result = SysOwnerUnitSelectDialog.select(
          com.jalratro.crosslink.internalbusiness.order.client.InternalContractFrame.this,
          dataSet.getBigDecimal("UNIT_ID"), //$NON-NLS-1$
          deliverWarehTypes, "WAREH_OF_DELIV_MODE", //$NON-NLS-1$
          "ITOD", null, false, true, //$NON-NLS-1$
          (validate ?
              (dataSet.isEditingNewRow() ?
                  "INTERNAL_CONTRACT_ADD" : //$NON-NLS-1$
                  "INTERNAL_CONTRACT_MODIFY") : //$NON-NLS-1$
                  ""));
      if (result != null) {
        // The chosen record is kept so validate can skip the server lookup for the same
        // number.
        currentUnitRecord = result.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(result.getRecord(0).getField("UNIT_NUM")
            .getString());
        return value;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * The warehouse info is reloaded only while a panel that shows it is visible.
     */
    public void changed(DataSet dataSet, Column column, Variant changedTo) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        syncDelivWarehScope();
      }
      showRowStatus();
    }
    public void validate(DataSet dataSet, Column column, Variant toValidate)
    throws Exception, Exception {
      // An empty number clears the warehouse and its fiscal unit, and the value is stored as an
      // assigned null.
      if (toValidate.getString().length() == 0) {
        // 1: assigned null
        toValidate.setNull(1);
        // Clearing these ids and names keeps a blanked warehouse number from leaving the
        // previous warehouse's details on the row.
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
        dataSet.setAssignedNull("DELIV_FSCL_UNIT_ID");
        dataSet.setAssignedNull("DELIV_FSCL_UNIT_CODE");
        dataSet.setAssignedNull("DELIV_FSCL_UNIT_NAME");
      }
      else {
        VariantHolder unitHolder = new VariantHolder();
        VariantHolder errorHolder = new VariantHolder();
        // A warehouse just picked in the selection dialog is already in currentUnitRecord, so
        // the server lookup runs only for a typed number that differs from it.
        if (currentUnitRecord == null || !currentUnitRecord.getField("UNIT_NUM").getString().equals(toValidate.getString())) {
          unitHolder.value = new TransientRecordSet();
          try {
            if (!SysUnitHelper.get( dataSet.getBigDecimal("UNIT_ID" ),
               toValidate.toString(), 
               deliverWarehTypes, 
               true, 
               InternalContractFrame.this, // parent
               unitHolder,
               errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }
          currentUnitRecord = ((RecordSet)unitHolder.value).getRecord(0);
          // The stored value is replaced with the number the lookup returned, so the column
          // holds that spelling rather than what was typed.
          toValidate.setString(currentUnitRecord.getField("UNIT_NUM").getString());
          }
          catch(Exception e){
            // Lookup failures are rethrown as a DataAwareException bound to this column and
            // the warehouse field.
            throw new DataAwareException(1004,
                e.getMessage(), column, delivWarehNumField);
          }
        }

        Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(Warehouse.class);

        unitHolder.value = new TransientRecordSet();
        // The fiscal unit is read from the warehouse record, because the unit record selected
        // or looked up above does not carry it.
        if (!warehouse.get(currentUnitRecord.getField("UNIT_ID").getNumber(),
                  unitHolder,
                  errorHolder)) {
          throw new Exception((String) errorHolder.value);
        }

        Record warehouseDetailRecord = ((RecordSet) unitHolder.value).getRecord(0);

        // With no fiscal unit on the warehouse, the DELIV_FSCL_UNIT columns are left as they
        // were, so a previous warehouse's values can remain.
        if (!warehouseDetailRecord.getField("FSCL_UNIT_ID").isNull()) {
          dataSet.setBigDecimal("DELIV_FSCL_UNIT_ID", warehouseDetailRecord.getField("FSCL_UNIT_ID").getNumber());
          dataSet.setString("DELIV_FSCL_UNIT_CODE", warehouseDetailRecord.getField("FSCL_UNIT_CODE").getString());
          dataSet.setString("DELIV_FSCL_UNIT_NAME", warehouseDetailRecord.getField("FSCL_UNIT_NAME").getString());
        }
        dataSet.setBigDecimal("DELIV_WAREH_ID", currentUnitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("DELIV_WAREH_NAME", currentUnitRecord.getField("UNIT_NAME").getString());

        // Clearing the cached record makes the next validation look the number up again unless
        // the dialog has just set it.
        currentUnitRecord = null;
      }
      // Both input panels follow the delivery warehouse; after a blank value they receive the
      // null id.
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
    }
  }

  private class MasterDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant changedTo) {
      // The detail and bxi grids are used one at a time: switching bxi on empties the plain
      // detail rows, and switching it off empties the bxi rows.
      if (BoolStr.getBoolean(changedTo.getString())) {
        detailDataSet.deleteAllRows();
      }
      else {
        bxiDataSet.deleteAllRows();
      }
      if (BoolStr.getBoolean(changedTo.getString())
          && detailPane.getSelectedComponent() == detailPanel) {
        detailPane.setSelectedComponent(bxiPanel);
      }
      showRowStatus();
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    } // CloseAction

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.closeAction);
    }
  }

  private class ReuseAction extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.reuseAction);
    }
  }

  /**
   * The only action here that asks the user first. executeAction runs only when the dialog returns
   * 0; closing or cancelling the dialog returns a different value and nothing happens.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    } // AbolishAction

    public void actionPerformed(ActionEvent e) {
      // The arguments 0 and 3 are the Swing option and message type constants for a yes/no dialog
      // with a question icon, assuming this dialog class follows javax.swing.JOptionPane.
      if (JOptionPane
          .showConfirmDialog(InternalContractFrame.this,
                             MessageFormat
                             .format(DataModel.getDefault()
                                     .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                     new Object[] {DataModel.getDefault().getCaption("IBC")}),
                             InternalContractFrame.this.getTitle(), 0, 3) != 0) {

        return;
      }

      InternalContractFrame.this.executeAction(InternalContractFrame.this.abolishAction);
    }
  }

  /**
   * 调整
   */
  private class AdjustAction extends AbstractAction {
    AdjustAction() {
      super(DataModel.getDefault().getCaption("ADJUST"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      DataRow masterBackupDataRow = new DataRow(masterDataSet);
      // The selected header row is copied before newButton is clicked, because creating a new
      // contract moves the master data set off that row.
      masterDataSet.getDataRow(listTable.getSelectedRow(), masterBackupDataRow);
      RecordFormat masterRecordFormat = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(masterDataSet, masterRecordFormat);
      Record masterRecord = new Record(masterRecordFormat);
      DataSetHelper.saveRowToRecord(masterBackupDataRow, masterRecord);

      newButton.doClick(); // 相当于新增一张合同

      HashMap<String, String> fieldMap = new HashMap<String, String> ();
      // A null mapping excludes IBC_NUM and DOC_DATE from the copy, so the new contract keeps its
      // own generated number and date.
      fieldMap.put("IBC_NUM", null); // 单号及日期使用新单资料
      fieldMap.put("DOC_DATE", null);
      DataSetHelper.loadRowFromRecord(masterDataSet, masterRecord, true,
                                      fieldMap);
      // The new contract points back to the contract it adjusts through BASE_IBC_NUM. That link is
      // what AdjustHistoryAction and buildPreviewRecords query on.
      masterDataSet.setString("BASE_IBC_NUM",
                              masterRecord.getField("IBC_NUM").getString());
      masterDataSet.setString("BXI_ENABLED",
                              masterRecord.getField("BXI_ENABLED").getString());
      // After copying, the header fields stay locked so that an adjustment can change only the
      // lines. The remark field stays editable.
      disableMasterComponents();
    }

  }

  /**
   * 调整历史
   */
  private class AdjustHistoryAction extends AbstractAction {
    AdjustHistoryAction() {
      super(DataModel.getDefault().getCaption("HISTORY"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      ConditionTree conTree = new ConditionTree();
      conTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode conLeafNode1 = new ConditionLeafNode("BASE_IBC_NUM", 22,
          "=");
      // The history list shows contracts whose BASE_IBC_NUM is this contract's number, limited to
      // those with progress CK.
      conLeafNode1.setString(masterDataSet.getString("IBC_NUM"));
      conTree.addChildLast(conTree.getRoot(), conLeafNode1);

      ConditionLeafNode progressConNode = new ConditionLeafNode("PROGRESS", 22,
          "=");
      progressConNode.setString("CK");
      conTree.addChildLast(conTree.getRoot(), progressConNode);

      DocHelper.show(InternalContractFrame.this, "IBC", conTree);
    }

  }

  private class BaseIbcNumFieldMouseListener extends MouseAdapter {

    public void mouseClicked(MouseEvent event) {
      // Opening the base contract needs a double click, a loaded row and a non-blank BASE_IBC_NUM.
      // A blank or whitespace value means this contract is not an adjustment.
      if (event.getClickCount() >= 2 && masterDataSet.rowCount() > 0 &&
          !masterDataSet.getString("BASE_IBC_NUM").trim().equals("")) {
        DocHelper.showByKey(InternalContractFrame.this, "IBC",
                  new Object[] {
                  masterDataSet.getBigDecimal("UNIT_ID"),
                  masterDataSet.getString("BASE_IBC_NUM")});
      }
    }

  }

  /**
   * BXI指标调整预览事件
   */
  private class BxiAdjustPreviewActionListener implements ActionListener {

    public void actionPerformed(ActionEvent actionEvent) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return buildPreviewRecords();
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook is cleared first so that this shared worker does not run this preview handler
          // again on a later, unrelated start.
          worker.setHook(null);
          HashMap attribute = new HashMap();
          attribute.put("editable",
                        bxiTable.getDataSet().isEditable()); // BXI明细当前显示结果是否可编辑
          attribute.put("bxiUnitVisible", bxiUnitVisible); // 是否显示BXI明细单位栏位
          DeltaRecordSet deltaRecordSet = DocAdjustedPreviewDialog.preview(
              getTopLevelAncestor(),
              attribute, ( (RecordSet[][]) result)[0]/* 原单单据资料 */,
              ( (RecordSet[][]) result)[1]/* 组装后资料 */);
          if (deltaRecordSet == null || deltaRecordSet.recordCount() == 0) {
            return;
          }
          // This row holds only the four key columns that the locate below matches on. Rows that
          // differ only in other columns are treated as one line, and their BOX values are merged.
          DataRow dataRow = new DataRow(bxiDataSet,
                                        new String[] {"PROD_CLS_ID",
                                        "COLOR_ID", "EDITION", "EGN_STR"});
          for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
            int state = deltaRecordSet.getState(i);
            // Each delta row is applied in two passes: j=0 with the new record, j=1 with the old
            // one. State 1 or 2 adds the new BOX, state 3 subtracts the new BOX, and state 2
            // subtracts the old BOX on the second pass. An update from 3 to 5 boxes therefore
            // gives +5 for the new key and -3 for the old key, a net +2 when the key is unchanged.
            for (int j = 0; j < 2; j++) { // j=0时新值,j=1时旧值
              BigDecimal box = BigDecimal.ZERO;
              if (j == 0 && (state == 1 ||
                             state == 2)) { //新增及更新时，为新值(+)
                box = deltaRecordSet.getNewRecord(i).getField("BOX").getNumber();
              }
              else if (j == 0 &&
                       state == 3) { //删除时，为取负新值(-)
                box = deltaRecordSet.getNewRecord(i).getField("BOX").getNumber().
                    negate();
              }
              else if (j == 1 &&
                       state == 2) { // 更新时，取负旧值(-)
                box = deltaRecordSet.getOldRecord(i).getField("BOX").getNumber().
                    negate();
              }
              // A zero amount is skipped here, so no empty BXI row is ever inserted just to hold a
              // zero change.
              if (box.compareTo(BigDecimal.ZERO) == 0) { // 不等于0才进行处理
                continue;
              }

              Record record = (j == 0) ? deltaRecordSet.getNewRecord(i) : //如果是j=0，取新纪录集，否则取旧纪录集
                  deltaRecordSet.getOldRecord(i);
              dataRow.setBigDecimal("PROD_CLS_ID",
                                    record.getField("PROD_CLS_ID").getNumber());
              dataRow.setBigDecimal("COLOR_ID",
                                    record.getField("COLOR_ID").getNumber());
              dataRow.setString("EDITION",
                                record.getField("EDITION").getString());
              dataRow.setString("EGN_STR",
                                record.getField("EGN_STR").getString());
              // When a row with the same product, color, edition and eigen string already exists,
              // the change is applied to its BOX. Otherwise a new row is inserted first with the
              // codes and quantities taken from the record.
              if (bxiDataSet.locate(dataRow, 32)) { //存在时, 在原来的纪录集基础上进行增减调整
                bxiDataSet.editRow();
              }
              else { // 不存在则新增纪录集 (into the view the box grid shows, with its boxes)
                bxiTdDataSet.insertRow(false);
                bxiTdDataSet.setString("PROD_CLS_CODE",
                                     record.getField("PROD_CLS_CODE").getString());
                bxiTdDataSet.setString("COLOR_CODE",
                                     record.getField("COLOR_CODE").getString());
                if (bxiTdDataSet.isNull("COLOR_ID")) {
                  bxiTdDataSet.setBigDecimal("COLOR_ID",
                                           record.getField("COLOR_ID").getNumber());
                }
                bxiTdDataSet.setString("EDITION",
                                     record.getField("EDITION").getString());
                SpecHelper.fillInEigenString(record.getField("EGN_STR").
                                             getString(),
                                             bxiTdDataSet, "QTY", true);
                bxiTdDataSet.setString("EGN_STR",
                                     record.getField("EGN_STR").getString());
                bxiTdDataSet.setBigDecimal("BOX", box);
                bxiTdDataSet.post();
                continue;
              }
              bxiDataSet.setBigDecimal("BOX",
                                       bxiDataSet.getBigDecimal("BOX").add(box));
              // A row whose box count reaches exactly zero is removed rather than kept as an empty
              // line. Negative totals are still posted.
              if (bxiDataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) ==
                  0) { // 数箱为0则删除该笔记录
                bxiDataSet.deleteRow();
              }
              else {
                bxiDataSet.post();
              }
            }
          }
          // goToRow on the current row re-fires navigation so that bound views refresh after the
          // batch of edits. It is skipped on an empty set.
          if (bxiDataSet.getRowCount() > 0) {
            bxiDataSet.goToRow(bxiDataSet.getRow());
          }
        }
      });
      worker.start();
    }

  }

  private class BxiAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent itemEvent) {
      productBxiInputPanel.setVisible(bxiAssistInputCheckBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        syncDelivWarehScope();
      }
    }

  }

  /**
   * 批量新增BXI指标明细
   */
  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      RecordSet bxiRecordSet = null;
      HashMap attribute = new HashMap();
      attribute.put("BULK_BXI_ENABLED", bulkBxiEnabled);
      if ( (bxiRecordSet = ProductBxiSelectDialog.select(
          InternalContractFrame.this, conditionTree, attribute, true, false)) !=
          null) {
        // An untouched new row with no product class is dropped rather than posted, so an empty
        // line is not left before the batch of selected rows.
        if (bxiDataSet.isEditingNewRow() &&
            bxiDataSet.isNull("PROD_CLS_ID")) {
          bxiDataSet.cancel();
        }
        else {
          bxiDataSet.post();
        }
        bxiDataSet.last(); // 移到最后
        for (int i = 0; i < bxiRecordSet.recordCount(); i++) {
          bxiRecord = bxiRecordSet.getRecord(i);
          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
          String edition = bxiRecord.getField("EDITION").getString().length() == 0 ? null : bxiRecord.getField("EDITION").getString();
          String egnStr = bxiRecord.getField("EGN_STR").getString();
          String satNum = bxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();

          bxiTdDataSet.insertRow(false);
          // The class is looked up as when typed: the box item list carries no LST_PRICE for applyPrice.
          bxiRecord = null;
          bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiTdDataSet.setString("EDITION", edition);
          bxiTdDataSet.setString("EGN_STR", egnStr);
          // SAT_NUM takes priority over BLK_SPEC_NUM. Only when both are empty are the quantities
          // filled from the eigen string.
          if (satNum.length() > 0) {
            bxiTdDataSet.setString("SAT_NUM", satNum);
          }
          else if (blkSpecNum.length() > 0) {
            bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          }
          else {
            SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
          }
          // Each selected record becomes its own new row with one box, even when an existing row
          // has the same product key.
          bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE); // 数箱栏位默认一箱
          bxiTdDataSet.post();
        }
      }
    }

  }

  /**
   * 清除所有BXI指标明细
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      bxiDataSet.deleteAllRows();
    }

  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet specRecordSet = null;
      if ( (specRecordSet = SpecInProductSelectDialog.select(
          InternalContractFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"),
          false)) != null) {
        // The selected spec is kept in specRecord. Only the first selected record is used, and
        // cancelling returns null, which leaves the cell unchanged.
        specRecord = specRecordSet.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(specRecordSet.getRecord(0).getField("SPEC_NUM").getString());
        return v;
      }
      return null;
    }

  }

  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // Color, product class and product code editing on BXI lines delegate to the detail set's
      // listeners, so both grids follow the same lookup and validation rules.
      return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().
          customEdit(dataSet, column);
    }

  }

  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newVariant)
        throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
          dataSet, column, newVariant);
    }

  }

  /**
   * 计算指标明细价格
   */
  private class BxiDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVariant) {
      calcPrices(column);
    }

  }

  /**
   * 计算指标明细价格及金额
   */
  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVariant) {
      // Prices are recalculated before amounts, because the amount calculation uses the updated
      // prices.
      calcPrices(column);
      calcAmounts(column);
    }

  }

  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVariant) throws
        Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
          validate(dataSet, column, newVariant);
    }

  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").
          getColumnCustomEditListener().customEdit(dataSet, column);
    }

  }

  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVariant) throws
        Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
          dataSet, column, newVariant);
    }

  }

  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVariant) {
      calcAmounts(column);
    }

    public void validate(DataSet dataSet, Column column, Variant newVariant) {
      if (!newVariant.isNull()) {
        // The quantity is rounded half-up to the row's QTY_DIGIT scale before it is stored. With
        // QTY_DIGIT 2, a value of 1.005 becomes 1.01.
        newVariant.setBigDecimal(newVariant.getBigDecimal().setScale(dataSet.
            getBigDecimal("QTY_DIGIT").
            intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }

  }

  private class BxiDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVariant) {
      calcAmounts(column);
    }

  }

  private class BxiDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVariant) {
      calcAmounts(column);
    }

  }

  /**
   * 删除BXI指标明细
   */
  private class BxiDeleteAction
      extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // Internal row ids are collected before anything is deleted, because deleting a row shifts
      // the visible row indexes of the rows after it.
      if (bxiTable.getSelectedRowCount() > 1) { // 用于处理多选时的删除
        // 把所有删除之明细的行用int数组表示出来
        int[] selRows = bxiTable.getSelectedRows();
        // 根据行号取出所有明细行的InternalRow
        long[] internalRows = new long[selRows.length];
        for (int i = 0; i < selRows.length; i++) {
          bxiDataSet.goToRow(selRows[i]);
          internalRows[i] = bxiDataSet.getInternalRow();
        }
        // 把所有删除之明细的行用long数组表示出来
        long[] deleteInternalRows = internalRows;
        // 根据内部InternalRow逐个删除
        for (long internalRow : deleteInternalRows) {
          bxiDataSet.goToInternalRow(internalRow);
          bxiDataSet.deleteRow();
        }
      }
      else {
        // With one row or no selection, only the current row of the data set is deleted.
        bxiDataSet.deleteRow();
      }
    }

  }

  private class CompleteReceiveAction extends AbstractAction {
    CompleteReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"), DataModel.getDefault().getCaption("RECEIVE")), null);
    } // CompleteReceiveAction

    public void actionPerformed(ActionEvent e) {
      executeAction(completeReceiveAction);
    }
  }

  private class RestartReceiveAction extends AbstractAction {
    RestartReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"), DataModel.getDefault().getCaption("RECEIVE")), null);
    } // RestartReceiveAction

    public void actionPerformed(ActionEvent e) {
      executeAction(restartReceiveAction);
    }
  }

  /**
   * These records cache the last looked-up warehouse, department, operator, carrier, document
   * type, product and price, each null until a lookup fills it.
   */
  private Record currentUnitRecord = null;

  private JLabel         extraInfoLabel;

  /**
   * Per-type business settings read from ibcTypeDataSet. Each *Alt flag sits next to the setting
   * it belongs to, and the comments on them mark whether that setting may be modified.
   */
  class IbcTypeControl {
    String     ibcType;
    boolean    delivWarehReqd;
    //是否要收貨倉庫
    boolean    rcvWarehReqd;
    String     drDiffJgd; 
    boolean    drDiffJgdAlt;
    boolean    multiImpl;
    //是否可修改多PO
    boolean    multiImplAlt;
    boolean    implByIns;
    boolean    implByInsAlt;
    boolean    isSpot;
    boolean    isSpotAlt;
    boolean    fixedUnitPrice;
    boolean    splEnabled;
    //是否可修改特價框
    boolean    splEnabledAlt;

    BigDecimal exblRate;
    String     rqdCtrl;
    boolean    rqdCtrlAlt;
    boolean    planCtrl;
    boolean    planCtrlAlt;
    boolean    bxiEnabled;
    boolean    bxiEnabledAlt;
    String     prodCatId;

    /**
     * Defaults used when no type is loaded or the type is not found: fixed unit price on,
     * everything else off, and each setting allowed to change.
     */
    void resetDefaults() {
      delivWarehReqd = false;
      rcvWarehReqd = false;
      drDiffJgd = "D";
      drDiffJgdAlt = true;
      multiImpl = false;
      multiImplAlt = true;
      implByIns = false;
      implByInsAlt = true;
      isSpot = false;
      isSpotAlt = true;
      fixedUnitPrice = true;
      splEnabled = false;
      splEnabledAlt = true;
      exblRate = null;
      rqdCtrl = "SG";
      rqdCtrlAlt = true;
      planCtrl = false;
      planCtrlAlt = true;
      bxiEnabled = false;
      bxiEnabledAlt = true;
      prodCatId = ""; 
    }

    IbcTypeControl() {
      this.resetDefaults();
    }

    /**
     * The type is stored first, then every field is reset, so a type missing from ibcTypeDataSet
     * still gets the defaults rather than the previous type's values.
     */
    void loadByIbcType(String ibcType, DataSet ibcTypeDataSet) {
      this.ibcType = ibcType;
      this.resetDefaults();
      DataRow row = new DataRow(ibcTypeDataSet, new String[] { "IBC_TYPE" });
      row.setString("IBC_TYPE", ibcType);
      // 32: locate the first matching row
      if (ibcTypeDataSet.locate(row, 32)) {
        this.delivWarehReqd = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("DELIV_WAREH_REQD"));
        this.rcvWarehReqd = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("RCV_WAREH_REQD"));
        this.drDiffJgd = ibcTypeDataSet.getString("DR_DIFF_JGD");
        this.drDiffJgdAlt = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("DR_DIFF_JGD_ALT"));
        this.multiImpl = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("MULTI_IMPL"));
        this.multiImplAlt = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("MULTI_IMPL_ALT"));
        this.implByIns = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("IMPL_BY_INS"));
        this.implByInsAlt = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("IMPL_BY_INS_ALT"));
        this.isSpot = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("IS_SPOT"));
        this.isSpotAlt = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("IS_SPOT_ALT"));
        this.fixedUnitPrice = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("FIXED_UNIT_PRICE"));
        this.splEnabled = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("SPL_ENABLED"));
        this.splEnabledAlt = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("SPL_ENABLED_ALT"));
        this.exblRate = ibcTypeDataSet.getBigDecimal("EXBL_RATE");
        this.rqdCtrl = ibcTypeDataSet.getString("RQD_CTRL");
        this.rqdCtrlAlt = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("RQD_CTRL_ALT"));
        this.planCtrl = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("PLAN_CTRL"));
        this.planCtrlAlt = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("PLAN_CTRL_ALT"));
        this.bxiEnabled = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("BXI_ENABLED"));
        this.bxiEnabledAlt = com.jalratro.workbench.types.BoolStr
            .getBoolean(ibcTypeDataSet.getString("BXI_ENABLED_ALT"));
        this.prodCatId = ibcTypeDataSet.getString("PROD_CAT_ID");
      }
    }
  }

  private class ImportSrcDocAction extends AbstractAction {

    ImportSrcDocAction() {
      super(
          MessageFormat.format(DataModel.getDefault().getCaption(
              "IMPORT_OBJECT"), //$NON-NLS-1$
          DataModel.getDefault().getCaption("SOURCE_DOCUMENT")), //$NON-NLS-1$
          null);
    }

    public void actionPerformed(ActionEvent e) {
      // The business type must be chosen before importing; a null or blank value is rejected
      // with the required-field message.
      if (masterDataSet.isNull("IBC_TYPE")
          || masterDataSet.getString("IBC_TYPE").trim().length() == 0) {
        throw new RuntimeException(
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault() //$NON-NLS-1$
                .getCaption("IBC.IBC_TYPE"))); //$NON-NLS-1$
      }

      Object entity = null;
      String srcDocType = masterDataSet.getString("SRC_DOC_TYPE"); //$NON-NLS-1$
      final String srcDocNum = masterDataSet.getString("SRC_DOC_NUM");
      // Only IBI and SRC source documents can be imported; any other type returns without doing
      // anything.
      if (srcDocType.equals("IBI")) {
        entity = (InternalIntent) new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(InternalIntent.class);
      }
      else if (srcDocType.equals("SRC")) {
        entity = (SalesReturnContract) new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(SalesReturnContract.class);
      }
      else {
        return;
      }

      final Object sourceEntity = entity;

      if (srcDocNum.trim().length() == 0) {
        throw new RuntimeException(
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault() //$NON-NLS-1$
                .getCaption("PSC.SRC_DOC_NUM"))); //$NON-NLS-1$
      }

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder p1 = new VariantHolder();
          VariantHolder p2 = new VariantHolder();
          // The server fills the first three record sets: master at index 0, detail at 1, bxi
          // at 2. The last two slots are passed as null.
          p1.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(),
              null,
              null
          };
          Object[] p0 = new Object[] {
              (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_ID"), srcDocNum };

          // On failure the server's error text comes back in p2.
          if (!((EntityReadable) sourceEntity).get(p0, p1, p2)) {
            throw new RuntimeException((String) p2.value);
          }

          return p1.value;
        }
      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook removes itself so a later run of the shared worker does not repeat this
          // import.
          worker.setHook(null);
          RecordSet[] loadRecordSet = (RecordSet[]) result;
          RecordSet mrs = loadRecordSet[0];
          String srcDocType = masterDataSet.getString("SRC_DOC_TYPE"); //$NON-NLS-1$
          String tfrNum = masterDataSet.getString("TFR_NUM"); //$NON-NLS-1$
          // An IBI source with a transfer number set imports only rows whose ELECTED flag is
          // true; otherwise every row is imported.
          boolean selectionRequired = (srcDocType != null
              && srcDocType.equals("IBI") && tfrNum != null && tfrNum //$NON-NLS-1$
              .length() > 0);

          boolean srcDocBxiEnabled = mrs.getRecord(0).getField("BXI_ENABLED").getString().equals("T");
          boolean curDocBxiEnabled = masterDataSet.getString("BXI_ENABLED").equals("T"); //$NON-NLS-1$ //$NON-NLS-2$
          // A bxi-enabled contract cannot take a source without bxi data; a plain contract
          // can take either, using the plain detail rows.
          if (!srcDocBxiEnabled && curDocBxiEnabled) {
            throw new RuntimeException(messageBundle
                           .getString("MSG_SOURCE_DOC_IS_NOT_BXI_ENABLED")); //$NON-NLS-1$
          }

          RecordSet detailRecordSet = loadRecordSet[1];
          RecordSet bxiRecordSet = loadRecordSet[2];
          if (srcDocBxiEnabled) {
            // Existing bxi rows are removed even when the current contract is not
            // bxi-enabled.
            bxiDataSet.deleteAllRows();
            bxiDataSet.post();
            if (curDocBxiEnabled) {
              for (int i = 0; i < bxiRecordSet.recordCount(); i++) {
                // The bxi loop tests ELECTED on the detail record at the same index, which
                // assumes the detail and bxi sets line up row by row.
                if (!selectionRequired
                    || BoolStr.getBoolean(detailRecordSet
                        .getRecord(i).getField("ELECTED") //$NON-NLS-1$
                        .getString())) {
                  bxiTdDataSet.insertRow(false);
                  // The spec string is spread into quantity columns of the bxi row before
                  // its assortment is loaded: a size typed on a row of an assortment drops it.
                  SpecHelper.fillInEigenString(bxiRecordSet.getRecord(
                      i).getField("EGN_STR").getString(), bxiTdDataSet, //$NON-NLS-1$
                      "QTY", true);
                  DataSetHelper
                      .loadRowFromRecord(bxiTdDataSet, bxiRecordSet
                          .getRecord(i));
                  bxiTdDataSet.post();
                }
              }
            }
            else {
              detailDataSet.deleteAllRows();
              detailDataSet.post();
              for (int i = 0; i < detailRecordSet.recordCount(); i++) {
                if (!selectionRequired
                    || BoolStr.getBoolean(detailRecordSet
                        .getRecord(i).getField("ELECTED") //$NON-NLS-1$
                        .getString())) {
                  // Only product code, quantity and remarks are copied; other detail
                  // columns are left for the dataset's own defaults and listeners.
                  detailDataSet.insertRow(false);
                  detailDataSet.setString(
                      "PROD_CODE", detailRecordSet.getRecord(i) //$NON-NLS-1$
                          .getField("PROD_CODE").getString()); //$NON-NLS-1$
                  detailDataSet.setBigDecimal("QTY", detailRecordSet //$NON-NLS-1$
                      .getRecord(i).getField("QTY").getNumber()); //$NON-NLS-1$
                  detailDataSet.setString(
                      "REMARKS", detailRecordSet.getRecord(i) //$NON-NLS-1$
                          .getField("REMARKS").getString()); //$NON-NLS-1$
                }
              }
            }
          }
          else {
            detailDataSet.deleteAllRows();
            detailDataSet.post();
            for (int i = 0; i < detailRecordSet.recordCount(); i++) {
              if (!selectionRequired
                  || BoolStr.getBoolean(detailRecordSet.getRecord(i)
                      .getField("ELECTED").getString())) { //$NON-NLS-1$
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE", detailRecordSet //$NON-NLS-1$
                    .getRecord(i).getField("PROD_CODE").getString()); //$NON-NLS-1$
                detailDataSet.setBigDecimal("QTY",
                    detailRecordSet.getRecord(i).getField("QTY") //$NON-NLS-1$
                        .getNumber());
                detailDataSet.setString(
                    "REMARKS", detailRecordSet.getRecord(i) //$NON-NLS-1$
                        .getField("REMARKS").getString()); //$NON-NLS-1$
              }
            }
          }
          showStatus();
        }
      });

      worker.start();
    }

  }
  private Record delivWarehRecord = null;
  /**
   * These cache the last record chosen in a picker. Each validator compares the cached record with
   * the entered value to avoid a server lookup.
   */
  private Record rcvWarehRecord = null;

  private Record prodCatRecord = null;

  private Record tfrRecord = null;

  private Record srcDocRecord = null;

  private class MasterDataSetSrcDocNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant val = null;

      // Only IBI and IBC open a picker. Any other type returns null, which leaves the column
      // unchanged.
      String sel_key = null;
      String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
      if (srcDocType.equals("IBI") || srcDocType.equals("IBC")) {
        if (srcDocType.equals("IBI")) {
          sel_key = "IBI_NUM";
        }
        else if (srcDocType.equals("IBC")) {
          sel_key = "IBC_NUM";
        }
      }
      else {
        return val;
      }

      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = null;

      node = new ConditionLeafNode("EFFECTIVE", 22, "=");
      node.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), node);

      RecordSet selRecordSet = DocHelper.select(InternalContractFrame.this,
          srcDocType, conditionTree, false, true);
      if (selRecordSet != null) {
        val = new Variant(Variant.STRING);
        // The chosen record is cached, so the validate listener can accept the same number without
        // a server call.
        srcDocRecord = selRecordSet.getRecord(0);
        val.setString(selRecordSet.getRecord(0).getField(sel_key).getString());
      }

      return val;
    }
  }

  private class SrcDocNumMouseListener
      extends MouseAdapter {
    public void mouseClicked(MouseEvent mouseEvent) {
      // Single clicks are ignored, so only a double click opens the document.
      if (mouseEvent.getClickCount() < 2) {
        return;
      }

      // A double click opens the source document, but only when a row exists and the field is not
      // blank.
      if (masterDataSet.getRowCount() > 0
          && srcDocNumField.getText().trim().length() > 0) {
        String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
        BigDecimal unitId = masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");

        DocHelper.showByKey(InternalContractFrame.this, srcDocType,
                            new Object[] {unitId, srcDocNumField.getText()});
      }
    }
  }

  private class TfrNumFieldMouseListener
      extends MouseAdapter {
    public void mouseClicked(MouseEvent mouseEvent) {
      if (mouseEvent.getClickCount() < 2) {
        return;
      }
      // A blank transfer number opens nothing.
      if (masterDataSet.rowCount() > 0 &&
          ! (masterDataSet.getString("TFR_NUM").trim().equals(""))) {

        InternalFairFrame internalFairFrame = new InternalFairFrame();
        internalFairFrame.showByKey(InternalContractFrame.this,
                                    masterDataSet.getString("TFR_NUM").trim());
      }
    }
  }

  private class MasterDataSetSrcDocTypeColumnListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {

      // The source number is reset only when the new type string differs from the current number.
      // For IBI, the source picker button and the transfer field are disabled.
      if (! (masterDataSet.getString("SRC_DOC_NUM").equals(variant.getString()))) {
        dataSet.setAssignedNull("SRC_DOC_NUM");
        masterDataSet.setString("SRC_DOC_NUM", "");
        srcDocSelectButton.setEnabled(!variant.getString().equals("IBI"));
        tfrNumField.setEnabled(!variant.getString().equals("IBI"));
      }
    }
  }

  private class MasterDataSetRqdCtrlColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      clearReqdDates(column);
      showRowStatus();
    }
  }

  private class MasterDataSetSrcDocNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      String theValue = variant.getString().trim();
      if (theValue.trim().length() == 0) {
        dataSet.setAssignedNull("SRC_DOC_UNIT_ID");
        dataSet.setAssignedNull("SRC_DOC_NUM");
      }
      else {
        String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
        String docNum = null;
        if (srcDocType.equals("IBI")) {
          docNum = "IBI_NUM";
        }
        else if (srcDocType.equals("SRC")) {
          docNum = "SRC_NUM";
        }

        // The server lookup is skipped only when the value equals what the picker just returned. A
        // typed value always triggers a fresh lookup.
        if (srcDocRecord == null ||
            ( ! (srcDocRecord.getField(docNum).getString().equals(variant.
            getString())))) {

          // Check validity
          Object entityReadable = null;
          if (srcDocType.equals("IBI")) {
            entityReadable = (InternalIntent) (new RMIProxy(Consumer.
                getDefaultConsumer().getSession())).newStub(InternalIntent.class);
          }
          else if (srcDocType.equals("SRC")) {
            entityReadable = (SalesReturnContract) (new RMIProxy(Consumer.
                getDefaultConsumer().getSession())).
                newStub(SalesReturnContract.class);
          }

          VariantHolder vhRecordSet = new VariantHolder();
          TransientRecordSet[] recordSets = new TransientRecordSet[5];
          recordSets[0] = new TransientRecordSet();
          vhRecordSet.value = recordSets;
          Object[] key = new Object[] {
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              theValue};
          VariantHolder vhErrMsg = new VariantHolder();

          try {
            if (! (((EntityReadable) entityReadable).get(
                key, vhRecordSet, vhErrMsg))) {
              throw new Exception( (String) vhErrMsg.value);
            }

            // The lookup fills an array of record sets, and only the first one, the master record,
            // is read here.
            srcDocRecord = ( (RecordSet[]) vhRecordSet.value)[0].getRecord(0);

            if (srcDocRecord.getField("EFFECTIVE").getString().equals("F")) {
              srcDocRecord = null;
              throw new Exception(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
                  new Object[] {DataModel.getDefault().getCaption("IBC"),
                  variant.toString()}));
            }
          }
          catch (Exception e) {
            // Every lookup or validity failure is rethrown as a data-aware error tied to the
            // source number field, so the UI can focus that field.
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         srcDocNumField);
          }
        }

        // The unit id and number are copied from the looked-up record, so the stored number is the
        // server's spelling of it.
        masterDataSet.setBigDecimal("SRC_DOC_UNIT_ID",
                                    srcDocRecord.getField("UNIT_ID").getNumber());
        masterDataSet.setString("SRC_DOC_NUM", srcDocRecord.getField(docNum).getString());
        // A new source document invalidates any lines already entered, so detail and bxi rows are
        // both discarded.
        detailDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
      }
    }
  }

  private class MasterDataSetTfrNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {

      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = null;

      node = new ConditionLeafNode("CHECKED", 22, "=");
      node.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), node);

      node = new ConditionLeafNode("CLOSED", 22, "=");
      node.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), node);

      // Only checked, unclosed fair records are offered for selection.
      RecordSet record = (new InternalFairFrame()).
          select(InternalContractFrame.this, conditionTree, false);
      if (record != null) {
        tfrRecord = record.getRecord(0);
        Variant retVal = new Variant(Variant.STRING);
        retVal.setString(tfrRecord.getField("TFR_NUM").getString());
        return retVal;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetTfrNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // An empty transfer number is stored as null rather than an empty string.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
      }
      else {
        if (tfrRecord == null ||
            (!tfrRecord.getField("TFR_NUM").getString().equals(variant.
            getString()))) {

          // Check validity
          InternalFair inFair =
              (new RMIProxy(Consumer.getDefaultConsumer().
                                           getSession()).newStub(
              InternalFair.class));
          VariantHolder vhRecordSet = new VariantHolder();
          vhRecordSet.value = new TransientRecordSet();
          VariantHolder vhErrMsg = new VariantHolder();

          try {
            if (! (inFair.get(variant.getString(), vhRecordSet,
                              vhErrMsg))) {
              throw new Exception( (String) vhErrMsg.value);
            }

            tfrRecord = ( (RecordSet) vhRecordSet.value).getRecord(0);
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         tfrNumField);
          }
        }
        // The cached tfr record is cleared once the value has been checked. The next edit is then
        // looked up again unless the picker sets it afresh.
        tfrRecord = null;
      }
    }
  }
  private Record deptRecord = null;
  private Record operatorRecord = null;
  private Record carrierRecord = null;
  private Record ibcTypeRecord = null;
  private Record productRecord = null;

  protected void prepareReport() {
    VariantHolder errMsg = new VariantHolder();

    // Registering the print fails the report with the message placed in errMsg.
    if (!com.jalratro.crosslink.assistant.client.DocPrintHelper.register(
          "IBC", masterDataSet.getBigDecimal("UNIT_ID"),
          masterDataSet.getString("IBC_NUM"), errMsg)) {
      throw new RuntimeException((String) errMsg.value);
    }
  }

  protected Object buildReportDataSource(String reportName) {
    // The report's detailIndex property counts from 1, while detailDataSets is indexed from 0;
    // a property of 1 selects the first detail dataset.
    return detailDataSets.get(Integer.parseInt(
        ReportBuilder.getProperty("IBC", reportName, "detailIndex")) -
      1);
  }

  private Record bxiRecord = null;

  private Record productLookupRecord = null;

  private Record colorRecord = null;

  private Record specRecord = null;

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // The new row is inserted without a prior post, into the view the box grid shows.
        bxiTdDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // Errors go to the registered exception listeners when there are any. Otherwise they are
        // rethrown to the caller.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiDataSet, bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column col, Variant value) {
      // The view's price columns lost the box data set's price listeners: a typed price, discount
      // or final price is worked out here (the view has no QTY; its box value is calculated).
      // Its edits reach the box data set only when the line is posted, so the screen is marked
      // changed here, as the piece grid's edits mark it at once.
      setModified(true);
      String name = col.getColumnName();
      if (name.equals("UNIT_PRICE") || name.equals("DISC_RATE") || name.equals("FNL_PRICE")) {
        calcPrices(col);
        DataSetHelper.sharePrices(ds, bxiDataSet, false);
      } else if (name.equals("COLOR_ID") || name.equals("EDITION")) {
        DataSetHelper.sharePrices(ds, bxiDataSet, true);
      }
    }

    public void validate(DataSet ds, Column col, Variant newValue) {
      // Any SAT_NUM edit clears SAT_ID first. An empty number therefore leaves the row with no
      // assortment.
      if (col.getColumnName().equals("SAT_NUM")) {
        ds.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0) {
          return;
        }

        // A row that was set by a single spec loses its spec number when an assortment is chosen.
        if (!ds.isNull("BLK_SPEC_ID")) {
          ds.setAssignedNull("BLK_SPEC_NUM");
        }

        Record satRecord = SatHelper.getBySatNumber(
            ds.getString("SPEC_GRP_ID"), newValue.getString());
        // The assortment's eigen string spreads quantities over the QTY$ columns and is kept in
        // EGN_STR for saving.
        String eigenStr = satRecord.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(eigenStr, ds, "QTY", true);
        ds.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
            .getNumber());
        ds.setString("EGN_STR", eigenStr);
      }else if(col.getColumnName().equals("BLK_SPEC_NUM")){
    	  // Clearing the spec number drops SAT_ID only when it holds the UNKNOWN_ID marker, which
    	  // means the row came from a spec and not from a real assortment.
    	  if(newValue.isNull() || newValue.getString().length() == 0){
    		  ds.setAssignedNull("BLK_SPEC_ID");
    		  BigDecimal satId = ds.getBigDecimal("SAT_ID");
    		  if(!ds.isNull("SAT_ID") && satId.compareTo(Global.UNKNOWN_ID) == 0){
    			  ds.setAssignedNull("SAT_ID");
    		  }
    	  }else {
    		  // When specRecord was not filled beforehand, the spec is looked up by product number
    		  // with the spec number prefixed by "#".
    		  if(specRecord == null) {
    			 VariantHolder recordSet = new VariantHolder();
    		     recordSet.value = new TransientRecordSet();
    		     VariantHolder error = new VariantHolder();
    		     try {
    		     if(!ProductHelper.getByNumber(new Object[] {
    		         ds.getString("PROD_CLS_CODE"),
    		         ds.getString("COLOR_CODE"),
    		         "#" + newValue.getString(),
    		         ds.getString("EDITION") }, false, null, recordSet,
    		         error)) {
    		    	 throw new Exception((String)error.value);
    		     }
    		     specRecord = ((RecordSet)recordSet.value).getRecord(0);
    		    }catch(Exception e) {throw new DataSetException(e.getMessage());}
    		  }
    		  BigDecimal specId = specRecord.getField("SPEC_ID").getNumber();
    		  // The record serves a single edit, so the next edit looks up the spec again.
    		  specRecord = null;
    		  // SAT_NUM and BLK_SPEC_ID are cleared before the new values are written, so the set
    		  // below does not keep stale values.
    		  ds.setAssignedNull("SAT_NUM");
    		  ds.setAssignedNull("BLK_SPEC_ID");
    		  // A single spec becomes an eigen string of one unit, so spec id 42 gives "42=1".
    		  String eigenString = specId + "=1";
    		  SpecHelper.fillInEigenString(eigenString, ds, "QTY", true);
    		  // UNKNOWN_ID in SAT_ID marks a row that was built from one spec and not from an
    		  // assortment.
    		  ds.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
    		  ds.setString("EGN_STR", eigenString);
    		  ds.setBigDecimal("BLK_SPEC_ID", specId);
    	  
    	  }
      }else if(col.getColumnName().startsWith("QTY$")) {
    	  // A quantity edit that changes the value or its nullness on an assortment-based row
    	  // breaks the assortment, so the assortment and any spec number are cleared.
    	  if(!ds.isNull("SAT_ID") && 
    		 (newValue.getBigDecimal().compareTo(ds.getBigDecimal(col.getColumnName())) !=0 ||
    		   newValue.isNull() != ds.isNull(col.getColumnName()))) {
    		ds.setAssignedNull("SAT_ID");
            ds.setAssignedNull("SAT_NUM");
            
            if(!ds.isNull("BLK_SPEC_ID")){
            ds.setAssignedNull("BLK_SPEC_NUM");
            }
    	  }
      }else if (col.getColumnName().equals("BOX")
          && !newValue.isNull()
          && !allowNegativeBox
          && newValue.getBigDecimal()
              .compareTo(BigDecimal.ZERO) < 0) {
        throw new DataSetException(MessageFormat.format(DataModel
            .getDefault().getSentence(
                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel
            .getDefault().getCaption("IBC_BXI.BOX"),
            Integer.valueOf(0)));
      }
    }
  }

  /**
   * Rebuilds the display-only columns when a row is loaded: the color code, the QTY$ cells from
   * EGN_STR, and the spec fields.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int row, ReadWriteRow rowBuf) {
      // If the color lookup fails, it is ignored and COLOR_CODE keeps its loaded value.
      try {
        rowBuf
            .setString(
                "COLOR_CODE",
                ColorHelper.getByColorId(
                    rowBuf.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
                    .getString());
      } catch (Exception ex) {
      }

      String eigenString = rowBuf.getString("EGN_STR");
      SpecHelper.fillInEigenString(eigenString, rowBuf, "QTY", true);
      // For a spec-based row the eigen string has the form "specId=1", so the spec id is the text
      // before "=".
      if (!rowBuf.isNull("SAT_ID") && rowBuf.getBigDecimal("SAT_ID")
          .compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);
        rowBuf.setBigDecimal("BLK_SPEC_ID", specId);
        Record specRecord = SpecHelper.getBySpecId(specId);
        rowBuf.setString("BLK_SPEC_NUM", specRecord
            .getField("SPEC_NUM").getString());
      } else {
        rowBuf.setAssignedNull("BLK_SPEC_ID");
        rowBuf.setAssignedNull("BLK_SPEC_NUM");
      }

      // The secondary set is reset with its events off, so listeners do not react to the reset.
      // The finally block turns them back on even when reset fails.
      bxiDataSet2.enableDataSetEvents(false);
      try {
        bxiDataSet2.reset();
      } finally {
        bxiDataSet2.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent e) {
      bxiDataSet2.enableDataSetEvents(false);
      try {
        bxiDataSet2.reset();
      } finally {
        bxiDataSet2.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow testRow) {
      // Key validation is delegated to bxiTdDataSet's own validator.
      bxiTdDataSet.getKeysValidateListener().validate(dataSet, testRow);
    }
  }

  /**
   * 校验仓库权限
   * @param userId String
   * @param err VariantHolder
   * @return boolean
   */
  private boolean checkWarehousePermission(String userId,
      VariantHolder<String> err) {
    // The role decides which warehouses must be permitted. DELIVER checks only the delivering
    // warehouse, RECEIVER checks only the receiving one, and DELIVER AND RECEIVER requires both.
    // Any other role passes when either warehouse is permitted.
    if (contractRole.equals("DELIVER")) { // 只验证发货方仓库权限
      return SysUserPaHelper.validate(null, userId,
          masterDataSet.getBigDecimal("DELIV_WAREH_ID"), err);
    } else if (contractRole.equals("RECEIVER")) { // 只验证收货方仓库权限
      return SysUserPaHelper.validate(null, userId,
          masterDataSet.getBigDecimal("RCV_WAREH_ID"), err);
    } else {
      if (contractRole.equals("DELIVER AND RECEIVER")) { // 同时验证发货方和收货方仓库权限
        if (SysUserPaHelper.validate(null, userId,
            masterDataSet.getBigDecimal("DELIV_WAREH_ID"), err) &&
            SysUserPaHelper.validate(null, userId,
                masterDataSet.getBigDecimal("RCV_WAREH_ID"), err)) {
          return true;
        } else {
          return false;
        }
      } else { // 验证发货方与收货方只要其中一个有权限即可
        // With ||, the receiving warehouse is checked only after the delivering check fails, so
        // err may hold the message from the second check.
        if (SysUserPaHelper.validate(null, userId,
            masterDataSet.getBigDecimal("DELIV_WAREH_ID"), err) ||
            SysUserPaHelper.validate(null, userId,
                masterDataSet.getBigDecimal("RCV_WAREH_ID"), err)) {
          return true;
        } else {
          return false;
        }

      }
    }
  }

  /**
   * 确认清除卡片里的明细
   * @param caption String
   * @return boolean
   */
  private boolean confirmClearDetail(String caption) {
    // Nothing is asked when both the detail and BXI sets are empty, and the method returns true at
    // once. When the user declines, the lines are kept and the method returns false.
    if (detailDataSet.getRowCount() > 0 || bxiDataSet.getRowCount() > 0) {
      if (JOptionPane.showConfirmDialog(
          InternalContractFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                               caption),
          getTitle(), 0,
          3) == 0) {
        detailDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
        // adjustDataSet is cleared along with the other two sets, so no adjustment rows remain for
        // lines that no longer exist.
        adjustDataSet.deleteAllRows();
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * 禁用单头正文组件(备注除外)
   */
  private void disableMasterComponents() {
    // The component map is cloned so that the shared masterComponents map keeps remarkArea when it
    // is removed from the copy.
    HashMap tmpComponents = new HashMap();
    tmpComponents = (HashMap) masterComponents.clone();
    tmpComponents.remove(remarkArea);
    DataSetHelper.enableDataAwareComponents(tmpComponents, false);
  }

  /**
   * 查询并组建数据结果
   * @return RecordSet[][]
   * @throws Exception
   */
  private RecordSet[][] buildPreviewRecords() throws Exception {

    VariantHolder record = new VariantHolder();
    TransientRecordSet[] transientRecordSets = new TransientRecordSet[5];
    transientRecordSets[1] = new TransientRecordSet();
    transientRecordSets[2] = new TransientRecordSet();
    record.value = transientRecordSets;
    VariantHolder err = new VariantHolder();
    InternalContract internalContract = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
            InternalContract.class);
    if (!internalContract.get(new Object[] {
                              masterDataSet.getBigDecimal("UNIT_ID"),
                              masterDataSet.getString("BASE_IBC_NUM")}, record,
                              err)) {
      throw new RuntimeException((String) err.value);
    }
    // Slot 1 of the fetched arrays holds the original header and slot 2 its BXI lines. Only these
    // two slots are filled before the call, and the other slots of the five stay null.
    RecordSet masterRecordSet = ( (RecordSet[]) record.value)[1]; // 原合同单头recordset
    RecordSet masterBxiRecordSet = null; // 原合同指标recordset
    // BXI data is read only when the current header has BXI enabled. Otherwise both BXI record
    // sets stay null in the result.
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) { //如果BXI已启用,才取BXI数据
      masterBxiRecordSet = ( (RecordSet[]) record.value)[2];
    }
    RecordSet detailRecordSet = new RecordSet(); // 组装合同明细recordset
    // Pending edits are posted before saving, so rows still being edited are included in the
    // assembled preview.
    detailDataSet.post();
    DataSetHelper.saveToRecordSet(detailDataSet, detailRecordSet, true, null);
    RecordSet detailBxiRecordSet = null; // 组装合同指标明细recordset
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) { //如果BXI已启用,才取BXI数据
      detailBxiRecordSet = new RecordSet();
      bxiDataSet.post();
      DataSetHelper.saveToRecordSet(bxiDataSet, detailBxiRecordSet, true, null);
    }

    // Row 0 holds the original contract and its BXI lines, and row 1 holds the data as currently
    // edited. The preview dialog compares these two rows.
    return new RecordSet[][] { {
        masterRecordSet, masterBxiRecordSet}, { // 原单源数据
        detailRecordSet, detailBxiRecordSet} // 组装后的明细数据
    };
  }

  private class MasterDataSetEditListener extends EditAdapter {
    @Override
    public void inserted(final DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
      // The type is filled in only when exactly one contract type is available. The write is
      // deferred to the event queue so it runs after the insert event has finished, rather
      // than inside it.
      if (ibcTypeDataSet.rowCount() == 1) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            dataSet.setString("IBC_TYPE", ibcTypeDataSet.getString("IBC_TYPE"));
          }
        });
      }
    }
  }

  public InternalContractFrame() {
    setBounds(0, 0, 800, 600);
    try { jbInit(); } catch (Exception E) { E.printStackTrace(); }
    pack();

    // UI
    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      @Override
      public boolean isEditable(int row, String column) {
        // A row is price-locked when the master has a BASE_IBC_NUM or the contract type
        // fixes the unit price; locked rows keep their price columns read-only.
        boolean fix = (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_IBC_NUM")) || ibcTypeControl.fixedUnitPrice;

        if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") || column.equals("FNL_PRICE")) {
          return !fix;
        } else if (column.equals("TAX_RATE")) {
          // When the lock applies and the tax setting is tied to the unit price, the tax
          // rate is locked too; otherwise it stays editable even on locked rows.
          if (fix && taxIncluded) {
            return false;
          }
          return true;
        } else if (column.equals("TAX")) {
          if (fix && taxIncluded) {
            return false;
          } else {
            // Outside the lock, TAX is editable only when DOC_TAX_DIRECTLY_EDITABLE is
            // set, unlike TAX_RATE which is editable by default.
            return taxDirectlyEditable;
          }
        }

        return true;
      }
    });

    bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
      @Override
      public boolean isEditable(int row, String column) {
        // Same lock rule as the product detail table, but TAX itself is not checked here,
        // so it falls through to editable.
        boolean fix = (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_IBC_NUM")) || ibcTypeControl.fixedUnitPrice;

        if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") || column.equals("FNL_PRICE")) {
          return !fix;
        } else if (column.equals("TAX_RATE")) {
          if (fix && taxIncluded) {
            return false;
          }
          return true;
        }

        return true;
      }
    });

    // Listener
    UIHelper.enableHyperlink(srcDocNumLabel, true);
    UIHelper.enableHyperlink(productLabel, true);
    UIHelper.enableHyperlink(attributeLabel, true);
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    productInputPanel.quantityLoader =
        new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    productInputPanel.listener = new ProductInputListener() {
      @Override
      public void input(RecordSet set) {
        if (!detailTable.isEditable()) {
          return;
        }

        // Posts any pending edit first so the locate below searches committed rows and the
        // insert does not clash with a half-edited row.
        detailDataSet.post();
        DataRow row = new DataRow(detailDataSet, "PROD_CODE");
        final boolean accumulative = productInputPanel.isAccumulative();
        final boolean overwrite = productInputPanel.isOverwrite();
        for (int i = 0; i < set.recordCount(); i++) {
          productRecord = set.getRecord(i);

          String prodCode = productRecord.getField("PROD_CODE").getString();
          BigDecimal qty = productRecord.getField("QTY").getNumber();

          // Find out if existed
          boolean existed = false;
          row.setString("PROD_CODE", prodCode);
          // Rows are matched on PROD_CODE alone, the detail key set in prepareData.
          if (detailDataSet.locate(row, 32)) {
            // With neither accumulate nor overwrite set, a duplicate product aborts
            // the whole batch with an exception. Records before it in the set stay
            // applied. Example: existing QTY 3 plus input 2 gives 5 when accumulating,
            // and 2 when overwriting.
            if (accumulative || overwrite) {
              existed = true;

              // Update
              detailDataSet.editRow();
              detailDataSet.setBigDecimal("QTY", accumulative ?
                  detailDataSet.getBigDecimal("QTY").add(qty) : qty);
              detailDataSet.post();
              // Cleared so code reacting to the edit does not treat this update as a
              // fresh product insert.
              productRecord = null;
            } else {
              throw new DataSetException(
                  MessageFormat.format(
                      DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                      DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                      prodCode
                  )
              );
            }
            // Re-selects the current row after the update.
            detailDataSet.goToRow(detailDataSet.getRow());
          }

          // Insert
          if (!existed) {
            BigDecimal[] priceData = null;

            // Price data is copied only when the detail table is bound to bxiTdDataSet
            // and its current row has the same product class. Otherwise pricing is
            // either computed by applyPrice or left to the dataset's own defaults.
            if (detailTable.getDataSet() == bxiTdDataSet) {
              if (bxiTdDataSet.getBigDecimal("PROD_CLS_ID")
                  .equals(productRecord.getField("PROD_CLS_ID").getNumber())) {
                priceData = new BigDecimal[]{
                    bxiTdDataSet.getBigDecimal("UNIT_PRICE"),
                    bxiTdDataSet.getBigDecimal("DISC_RATE"),
                    bxiTdDataSet.getBigDecimal("FNL_PRICE"),
                    bxiTdDataSet.getBigDecimal("TAX_RATE"),
                    bxiTdDataSet.getBigDecimal("MK_UNIT_PRICE")
                };
              }
            }

            // Insert a new row
            detailDataSet.insertRow(false);
            // productRecord is set again after insertRow, so listeners fired by the
            // PROD_CODE assignment see the record currently being inserted.
            productRecord = set.getRecord(i);
            detailDataSet.setString("PROD_CODE", prodCode);

            // Unit price
            if (priceData != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", priceData[0]);
              detailDataSet.setBigDecimal("DISC_RATE", priceData[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", priceData[2]);
              detailDataSet.setBigDecimal("TAX_RATE", priceData[3]);
              detailDataSet.setBigDecimal("MK_UNIT_PRICE", priceData[4]);
            } else if (detailTable.getDataSet() == bxiTdDataSet) {
              try {
                productRecord = set.getRecord(i);
                applyPrice(detailDataSet);
              } catch (Exception E) {
                // Any pricing failure is rethrown as a DataSetException so the
                // input panel handles it like other dataset errors.
                throw new DataSetException(E.getMessage());
              }
            }

            // Quantity
            detailDataSet.setBigDecimal("QTY", qty);
            detailDataSet.post();
          }
        }
      }
    };

    productBxiInputPanel.quantityLoader =
        new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, null,
            null, null, null, null);
    productBxiInputPanel.listener = new ProductBxiInputListener() {
      @Override
      public void input(RecordSet set) {
        if (!bxiTable.isEditable()) {
          return;
        }

        // Posts the pending box-item edit before searching, for the same reason as in the
        // product listener.
        bxiDataSet.post();
        // The search key matches the bxiDataSet detail key: product class, color, edition
        // and eigen string.
        DataRow row = new DataRow(bxiDataSet, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
        final boolean accumulative = productBxiInputPanel.isAccumulative();
        final boolean overwrite = productBxiInputPanel.isOverwrite();
        for (int i = 0; i < set.recordCount(); i++) {
          bxiRecord = set.getRecord(i);

          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
          String colorCode = bxiRecord.getField("COLOR_CODE").getString();
          String edition = bxiRecord.getField("EDITION").getString().length() == 0 ? null : bxiRecord.getField("EDITION").getString();
          String eigenString = bxiRecord.getField("EGN_STR").getString();
          String satNum = bxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal box = bxiRecord.getField("BOX").getNumber();

          // Find out if existed
          boolean existed = false;
          row.setString("PROD_CLS_CODE", prodClsCode);
          row.setBigDecimal("COLOR_ID", colorId);
          row.setString("EDITION", edition);
          row.setString("EGN_STR", eigenString);
          if (bxiDataSet.locate(row, 32)) {
            if (accumulative || overwrite) {
              existed = true;

              // Update
              bxiDataSet.editRow();
              // Example: an existing BOX of 4 with input 1 becomes 5 when
              // accumulating, and 1 when overwriting.
              bxiDataSet.setBigDecimal("BOX", accumulative ?
                  bxiDataSet.getBigDecimal("BOX").add(box) : box);
              bxiDataSet.post();
            } else {
              // The duplicate message shows the concatenated key parts, so the user
              // can see which box item clashed.
              throw new DataSetException(
                  MessageFormat.format(
                      DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                      DataModel.getDefault().getCaption("BXI"),
                      prodClsCode + colorCode + (edition == null ? "" : edition) + eigenString
                  )
              );
            }
            bxiDataSet.goToRow(bxiDataSet.getRow());
          }

          // Insert
          if (!existed) {
            // Insert a new row
            bxiTdDataSet.insertRow(false);
            bxiRecord = set.getRecord(i);
            bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiRecord = set.getRecord(i);
            bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiTdDataSet.setString("EDITION", edition);
            bxiTdDataSet.setString("EGN_STR", eigenString);
            // A SAT number takes precedence, then a bulk spec number. With neither,
            // the quantities are spread out from the eigen string. Both strings must
            // be non-null here, or length() throws.
            if (satNum.length() > 0) {
              bxiTdDataSet.setString("SAT_NUM", satNum);
            } else if (blkSpecNum.length() > 0) {
              bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            } else {
              SpecHelper.fillInEigenString(eigenString, bxiTdDataSet,"QTY", true);
            }

            // Box
            bxiTdDataSet.setBigDecimal("BOX", box);
            bxiTdDataSet.post();
          }
        }
      }
    };
  }

  public void register(String menuId) {
    // Ignores menuId and always shows the frame.
    show(null, true);
  }

  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();

    // Registers the box-item dataset as a second detail dataset and wires its actions and
    // row-count label, so the base frame treats it like the product detail.
    detailDataSets.add(bxiDataSet);
    detailNewActions.put(bxiDataSet, bxiNewAction);
    detailBatchActions.put(bxiDataSet, bxiBatchAction);
    detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
    detailClearActions.put(bxiDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiDataSet, bxiRowCountLabel);
    // The box grid shows the view: a save posts the line being typed there.
    detailTdDataSets.put(bxiDataSet, bxiTdDataSet);
  }

  /**
   * Loads lookup data and reads the system parameters for the IBC document. The array index
   * order must match what the frame's lookup binding expects.
   */
  protected Object prepareData() throws Exception {
    entityClass = InternalContract.class;
    // Master rows are keyed by owner unit and contract number. These keys must be set before
    // the base frame opens any data.
    keyColumns = new String[]{"UNIT_ID", "IBC_NUM"};
    detailKeyColumns.put(detailDataSet, new String[]{"PROD_CODE"});
    detailKeyColumns.put(bxiDataSet, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

    try {
      // If the parameter is absent or not numeric, the value stays at -1.
      defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception E) { }

    // Slots 17 and 18 stay null unless IBC_ATTRIBUTES lists IBC_ATTR_1 or IBC_ATTR_2.
    Object data[] = new Object[19];
    data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    data[1] = SysCodeHelper.getRecordSet("IBC_PROG");
    data[2] = SysCodeHelper.getRecordSet("RQD_CTRL");
    data[3] = SysCodeHelper.getRecordSet("DR_ROLE");
    data[4] = SysCodeHelper.getRecordSet("DELIV_MTHD");
    data[5] = SysCodeHelper.getRecordSet("DOC_TYPE");
    data[6] = BusinessTypeHelper.getByUserDocType(null, "IBC");
    data[7] = ColorHelper.getRecordSet();
    data[8] = SpecHelper.getRecordSet();
    data[9] = SpecHelper.getSpecValues();
    data[10] = SpecHelper.getSpecCaptions();
    data[11] = SpecHelper.getDefaultSpecNumber();
    data[12] = SysCodeHelper.getRecordSet("EDITION");
    data[13] = ProductCategoryHelper.getRecordSet();
    data[14] = SysCodeHelper.getRecordSet("ORD_TYPE");
    data[15] = SysCodeHelper.getRecordSet("PU_CTRL");
    data[16] = SatHelper.getRecordSet();

    ibcAttributes = SysParameterHelper.getValue("IBC_ATTRIBUTES");
    if (ibcAttributes != null && ibcAttributes.length() > 0) {
      // The parameter is a semicolon-separated list. Unknown entries are ignored.
      for (String e : ibcAttributes.split(";")) {
        if (e.equals("IBC_ATTR_1")) {
          data[17] = SysCodeHelper.getRecordSet(ownerId, e);
        } else if (e.equals("IBC_ATTR_2")) {
          data[18] = SysCodeHelper.getRecordSet(ownerId, e);
        }
      }
    }

    productStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {"IBC"}, null);
    bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {"IBC"}, null);

    receiveEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_CONTRACT_SDMR_ENABLED"));

    // Mandatory fields
    highlightLabelCodes = SysParameterHelper.getValue("IBC_MANDATORY_FIELDS");

    String key = "DOC_DTL";

    // Data collector
    dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] {key}, null);
    dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {key}, null);
    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // Compiled at load time, so an invalid BOX_CODE_MATCHING_RULE makes prepareData fail.
    boxCodePattern = Pattern.compile(boxCodeMatchingRule);

    // Negative quantity allowed
    allowNegativeBox = BoolStr.getBoolean(
        new PatternedCodeTable(
            SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")
        ).get(new String[]{"IBC" }, null)
    );

    // Business price
    businessPriceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));

    // Default tax rate
    try {
      // A missing or malformed DEFAULT_TAX_RATE falls back to zero.
      defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
    } catch (Exception e) {
      defaultTaxRate = BigDecimal.ZERO;
    }

    // Deliver warehouse types
    deliverWarehTypes = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] { "IBC" }, null);
    if (deliverWarehTypes != null && deliverWarehTypes.length() > 0) {
      // The configured list uses "|" as a separator and is converted to ";". Example:
      // "WH|SH" becomes "WH;SH". Empty or missing values default to "WH".
      deliverWarehTypes = deliverWarehTypes.replaceAll("\\|", ";");
    } else {
      deliverWarehTypes = "WH";
    }

    // Receivable warehouse types
    ownerUnitNum = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] { "IBC" }, null);
    if (ownerUnitNum != null && ownerUnitNum.length() > 0) {
      // Same conversion and "WH" default as the deliverable types, applied to
      // RECEIVABLE_WAREHOUSE_TYPES.
      ownerUnitNum = ownerUnitNum.replaceAll("\\|", ";");
    } else {
      ownerUnitNum = "WH";
    }

    // Input wrong formula freeze
    productFreezeAtWrong = BoolStr.getBoolean(
        new PatternedCodeTable(
            SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
            .get(new String[]{"IBC"}, null));
    bxiFreezeAtWrong = BoolStr.getBoolean(
        new PatternedCodeTable(
            SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
            .get(new String[]{"IBC"}, null));

    purchaseControl = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_CONTRACT_PURCHASE_CONTROL"));

    // Doc bxi unit binding
    PatternedCodeTable tmp = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    // Owner binding is looked up separately for the "F" and "V" sub-keys under IBC.
    bindOwnerWhenSat = BoolStr.getBoolean(tmp.get(new String[] {"IBC", "F"}, null));
    bindOwnerWhenNoSat = BoolStr.getBoolean(tmp.get(new String[] {"IBC", "V"}, null));

    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "IBC" }, null));

    freeProductBxiEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"));

    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] { "IBC" }, null));

    lastKey = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "IBC" }, null);
    // Normalised to an empty string so later comparisons never see null.
    if (lastKey == null) {
      lastKey = "";
    }

    taxDirectlyEditable = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));

    // This flag drives the tax-rate lock in both editable checkers.
    taxIncluded = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));

    // Whether the document number field can be edited depends on the IBC entry of
    // DOC_NUMBER_EDITABLE.
    masterComponents.put(docNumberField,
        BoolStr.getBoolean(
            new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[]{"IBC" }, null)
        )
    );

    extendedColumnsKey = DocProductClassColumnsExtender.getFormula("IBC");

    return data;
  }
  private Record priceRecord = null;

  private JLabel ibcStatusLabel;
  private JdbComboBox receiveCombo;
  private JLabel exchangeRateLabel;

  private JLabel hintLabel;

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet detailDataSet, Column prodClsCodeColumn,
				Variant prodClsCode) throws Exception {
			// This lookup runs only while no product record is being applied, so setting
			// PROD_CLS_CODE from the product listener does not start a second, class-only fill.
			if (productRecord == null && productLookupRecord == null) {
				String prodClsNum = prodClsCode.getString();

				if (prodClsNum.length() == 0) {
					detailDataSet.setAssignedNull("PROD_CLS_ID");
          detailDataSet.setAssignedNull("PROD_NAME");
          detailDataSet.setAssignedNull("SPEC_GRP_ID");
          detailDataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender.clearExtendedColumnValues(
              extendedColumnsKey, (StorageDataSet) detailDataSet);
          detailDataSet.setAssignedNull("COLOR_ID");
          detailDataSet.setAssignedNull("EDITION");
				} else {
					// bxiRecord is already set when the value came from the selection dialog, so
					// the lookup is skipped then. It is cleared in the finally block, so a typed
					// value is always looked up again.
					if (bxiRecord == null) {
            VariantHolder productClassesVH = new VariantHolder();
            productClassesVH.value = new RecordSet[] { new RecordSet(), null };
						VariantHolder messageVH = new VariantHolder();
              if (!ProductClassHelper.get(prodClsNum,
                  true, InternalContractFrame.this, productClassesVH, messageVH)) {
								throw new Exception((String) messageVH.value);
							}
              bxiRecord = ((RecordSet[]) productClassesVH.value)[0]
                  .getRecord(0);

              // Writing the code back replaces what the user typed with the code of the record
              // that was found.
              prodClsCode.setString(bxiRecord.getField("PROD_CLS_CODE")
									.getString());
						}

					String prodCatId = masterDataSet.getString("PROD_CAT_ID");

					// An empty PROD_CAT_ID on the master places no limit. Otherwise the item's
					// category id must start with it, so a master category of "01" accepts "0103"
					// but not "02".
					if (prodCatId.length() != 0
              && !bxiRecord.getField("PROD_CAT_ID").getString().startsWith(
									prodCatId)) {
						throw new Exception(MessageFormat.format(messageBundle.getString(
								"MSG_PRODUCT_UNMATCH_WITH_PROD_CAT_ID"),
								new Object[] { prodClsNum, prodCatId }));
					}

					try {
            detailDataSet.setBigDecimal("PROD_CLS_ID",
                bxiRecord.getField("PROD_CLS_ID")
								.getNumber());

            applyPrice(detailDataSet);
            detailDataSet.setString("PROD_NAME",
                bxiRecord.getField("PROD_NAME")
								.getString());
            detailDataSet.setString("SPEC_GRP_ID",
                bxiRecord.getField("SPEC_GRP_ID")
								.getString());
            detailDataSet.setBigDecimal("QTY_DIGIT",
                bxiRecord.getField("QTY_DIGIT")
								.getNumber());
						DocProductClassColumnsExtender
                .fillInExtendedColumnValues(extendedColumnsKey,
                    (StorageDataSet) detailDataSet, bxiRecord);

            // A colour or edition is copied only when the class has a single one, meaning not
            // flagged multi and not null; otherwise any value already in the row is kept.
            BigDecimal colorId = (BoolStr.getBoolean(bxiRecord.getField(
                "MULTI_COLOR").getString()) || bxiRecord.getField("COLOR_ID")
                .isNull()) ? null : bxiRecord.getField("COLOR_ID")
								.getNumber();
            String edition = (BoolStr.getBoolean(bxiRecord.getField("MULTI_EDITION")
								.getString()) || bxiRecord.getField("EDITION")
								.isNull()) ? null : bxiRecord.getField("EDITION")
								.getString();

						if (colorId != null) {
              detailDataSet.setBigDecimal("COLOR_ID", colorId);
						}

						if (edition != null) {
              detailDataSet.setString("EDITION", edition);
						}
					} finally {
						bxiRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet detailDataSet, Column prodClsCodeColumn) {
			RecordSet recordSet;
      if ((recordSet = ProductClassSelectDialog.select(
          InternalContractFrame.this, conditionTree, false, false)) != null) {
        bxiRecord = recordSet.getRecord(0);
        Variant prodClsCode = new Variant(Variant.STRING);
        prodClsCode.setString(bxiRecord.getField("PROD_CLS_CODE").getString());

				return prodClsCode;
			} else {
				return null;
			}
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet detailDataSet, Column prodCodeColumn,
				Variant prodCode) throws Exception {
			String prodNum = prodCode.getString();

			if (prodNum.length() == 0) {
				detailDataSet.setAssignedNull("PROD_ID");
				detailDataSet.setAssignedNull("PROD_CLS_ID");
				detailDataSet.setAssignedNull("PROD_CLS_CODE");
				detailDataSet.setAssignedNull("PROD_NAME");
        detailDataSet.setAssignedNull("SPEC_GRP_ID");
        detailDataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
            extendedColumnsKey, (StorageDataSet) detailDataSet);
				detailDataSet.setAssignedNull("COLOR_ID");
				detailDataSet.setAssignedNull("SPEC_ID");
				detailDataSet.setAssignedNull("EDITION");
			} else {
				// A product record chosen in the dialog, or found by the spread key listener, is
				// reused only when its code equals the entered code; any other code is looked up
				// again.
				if (productRecord == null
						|| !productRecord.getField("PROD_CODE").getString()
								.equals(prodNum)) {
					VariantHolder productsVH = new VariantHolder();
					productsVH.value = new TransientRecordSet();
					VariantHolder messageVH = new VariantHolder();
					if (!ProductHelper.getByNumber(prodNum, true,
              InternalContractFrame.this, productsVH, messageVH)) {
						throw new Exception((String) messageVH.value);
					}
					productRecord = ((RecordSet) productsVH.value)
							.getRecord(0);

					prodCode.setString(productRecord.getField("PROD_CODE")
							.getString());
				}

				String prodCatId = masterDataSet.getString("PROD_CAT_ID");

				if (prodCatId.length() != 0
						&& !productRecord.getField("PROD_CAT_ID").getString()
								.startsWith(prodCatId)) {
					throw new Exception(MessageFormat.format(messageBundle.getString(
							"MSG_PRODUCT_UNMATCH_WITH_PROD_CAT_ID"),
							new Object[] { prodNum, prodCatId }));
				}

				try {
					detailDataSet.setBigDecimal("PROD_ID", productRecord
							.getField("PROD_ID").getNumber());
					detailDataSet.setBigDecimal("PROD_CLS_ID", productRecord
							.getField("PROD_CLS_ID").getNumber());
					detailDataSet.setString("PROD_CLS_CODE", productRecord
							.getField("PROD_CLS_CODE").getString());
					detailDataSet.setString("PROD_NAME", productRecord
							.getField("PROD_NAME").getString());
					detailDataSet.setBigDecimal("QTY_DIGIT", productRecord
							.getField("QTY_DIGIT").getNumber());
          detailDataSet.setString("SPEC_GRP_ID", productRecord
              .getField("SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(
              extendedColumnsKey, (StorageDataSet) detailDataSet, productRecord);
					detailDataSet.setBigDecimal("COLOR_ID", productRecord
							.getField("COLOR_ID").getNumber());
					detailDataSet.setBigDecimal("SPEC_ID", productRecord
							.getField("SPEC_ID").getNumber());
					detailDataSet.setString("EDITION", productRecord
							.getField("EDITION").getString());

          // The price is applied only when the change is on the frame's own detail dataset while
          // the table shows it directly. It is skipped in spread mode, where the table shows the
          // spread view.
          if ((detailDataSet == InternalContractFrame.this.detailDataSet)
              && (detailTable.getDataSet() == InternalContractFrame.this.detailDataSet)) {
            applyPrice(detailDataSet);
          }
				} finally {
					// Clearing the record in finally means the next edit always looks the code up
					// again, even when filling the row fails partway.
					productRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet detailDataSet, Column prodCodeColumn) {
			RecordSet recordSet;

      if ((recordSet = ProductSelectDialog
          .select(InternalContractFrame.this, conditionTree, false, false)) != null) {
        productRecord = recordSet.getRecord(0);

				Variant prodCode = new Variant(Variant.STRING);

        prodCode.setString(productRecord.getField("PROD_CODE").getString());

				return prodCode;
			} else {
				return null;
			}
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet detailDataSet, Column qtyNumColumn,
				Variant qtyNum) {
			calcAmounts(qtyNumColumn);
		}

		public void validate(DataSet detailDataSet, Column qtyNumColumn,
				Variant qtyNum) {
			if (!qtyNum.isNull()) {
				// The quantity is rounded half up to the product's QTY_DIGIT places, so 2.345 with
				// 2 digits becomes 2.35. QTY_DIGIT must already be set on the row.
				qtyNum.setBigDecimal(qtyNum.getBigDecimal().setScale(
						detailDataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));

				if (!allowNegativeBox && qtyNum.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							new Object[] { DataModel.getDefault().getCaption("IBC_DTL.QTY"), 0 }));
				}
			}
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet detailDataSet, Column untaxUnitPriceColumn,
				Variant unitPriceVias) {
			calcPrices(untaxUnitPriceColumn);
		}
	}

	private class DetailDataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet detailDataSet, Column taxRateColumn,
				Variant taxRate) {
			calcAmounts(taxRateColumn);
		}
	}

	private class DetailDataSetTaxColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet detailDataSet, Column taxColumn, Variant tax) {
			calcAmounts(taxColumn);
		}

		public void validate(DataSet detailDataSet, Column taxColumn,
				Variant tax) throws Exception, DataSetException {
			// A tax cleared to null becomes zero only when both VAL and TAX_RATE are present;
			// otherwise it stays null.
			if (tax.isNull()) {
				if (!detailDataSet.isNull("VAL")
						&& !detailDataSet.isNull("TAX_RATE")) {
					tax.setBigDecimal(BigDecimal.ZERO);
				}
			} else if (tax.getBigDecimal().abs().compareTo(detailDataSet
							.getBigDecimal("VAL").abs()) >= 0) {

        tax.setBigDecimal(new BigDecimal(
            detailDataSet.getBigDecimal("VAL").doubleValue() / 2));
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow tdKeysBufferRow) {
      // A product is resolved only when both the class code and the spec number are filled in.
      // Otherwise PROD_CODE is cleared, so a half-entered key never leaves a stale product.
      if ((tdKeysBufferRow.getString("PROD_CLS_CODE").length() != 0)
          && (tdKeysBufferRow.getString("SPEC_NUM").length() != 0)) {
				VariantHolder productsVH = new VariantHolder();

				productsVH.value = new TransientRecordSet();

				VariantHolder messageVH = new VariantHolder();

				try {
					if (!ProductHelper.getByNumber(new Object[] {
              tdKeysBufferRow.getString("PROD_CLS_CODE"),
              tdKeysBufferRow.getString("COLOR_CODE"),
              "#" + tdKeysBufferRow.getString("SPEC_NUM"),
              tdKeysBufferRow.getString("EDITION") }, false, null,
              productsVH, messageVH)) {
						throw new Exception((String) messageVH.value);
					}

					// Keeping the found record lets the PROD_CODE listener reuse it instead of
					// looking the code up again.
					productRecord = ((RecordSet) productsVH.value).getRecord(0);

          tdDataSet.getDataSet().setString("PROD_CODE",
              productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			} else {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			}
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent actionEvent) {
			try {
				// The pending edit is posted before the view is switched. If posting fails, the
				// checkbox is set back and the view is left as it was.
				detailTable.getDataSet().post();
			} catch (DataSetException dse) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

				if (DataSetException.getExceptionListeners() != null) {
          DataSetException
              .getExceptionListeners()
              .dispatch(
									new ExceptionEvent(detailDataSet, detailTable, dse));
					return;
				} else {
					throw dse;
				}
			}

			if (spreadCheckBox.isSelected()) {
        // In spread mode the table shows the spread dataset built over the detail dataset, and the
        // pair is registered in detailTdDataSets. Turning spread mode off undoes both steps.
        bxiTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(bxiTdDataSet);
        detailTdDataSets.put(detailDataSet, bxiTdDataSet);
			} else {
        bxiTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
			}

			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
      // Going to the current row again refreshes whatever depends on navigation in the view now
      // showing.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showRowStatus();
			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(NavigationEvent navigationEvent) {
			if (spreadCheckBox.isSelected()) {
				sendProductScopeEvent();
			}
		}
	}

  private class DetailImportFromDcAction extends AbstractAction {
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // A pending edit is posted before the import starts, so the rows that get merged include it.
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }

      final ObjectHolder state = new ObjectHolder();

      state.object = new Integer(0);

      final ProcessingDialog pd = new ProcessingDialog();
      Thread t = new Thread(new Runnable() {
        public void run() {
          String errorMessage = null;

          try {
            String fileName = DataCollectorFactory.getDevice(
                dataCollectorDevice).
                uploadFile();
            InputStream isFormat = ResourceLocater.loadStream
                (dataCollectorFormatFile + ".format");
            FormattedData fd = new FormattedData(isFormat);

            // One stream reads the format definition; it is then closed and reopened on the
            // uploaded data file.
            isFormat.close();
            isFormat = new FileInputStream(fileName);
            fd.load(isFormat);
            isFormat.close();

            RecordSet dataRS = fd.getData();
            VariantHolder messageVH = new VariantHolder();
            VariantHolder products0VH = new VariantHolder();

            products0VH.value = new TransientRecordSet();

            Box box = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession())
                .newStub(Box.class);
            VariantHolder products1VH = new VariantHolder();

            products1VH.value = new TransientRecordSet[] {
                null, new TransientRecordSet(), null };

            final DataRow detailLocateRow = new DataRow(detailDataSet, "PROD_CODE");
            final int[] postedCount = new int[1];

            // Rows are processed only while the shared state stays 0; any other value means the
            // progress dialog or this loop has asked the import to stop.
            for (int iDataRow = 0;
                iDataRow < dataRS.recordCount()
                    && ( (Integer) state.object).intValue() == 0;
                iDataRow++) {
              final ObjectHolder infoFlag = new ObjectHolder();
              infoFlag.object = Boolean.TRUE;
              final Record dataR = dataRS.getRecord(iDataRow);

              // Each data row is applied on the event thread and this thread blocks until it
              // finishes, so the detail dataset is only ever touched from the event thread.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String importedProdCode = dataR.getField("PROD_CODE")
                        .getString();
                    BigDecimal importedQty = dataR.getField("QTY").getNumber();
                    boolean isBox = false;
                    RecordSet prodOrBoxRS;

                    // A code counts as a box only when it matches the box code pattern and the box
                    // lookup succeeds; otherwise it is looked up as a single product, and when
                    // neither lookup succeeds the message from the last lookup is thrown.
                    if (boxCodePattern.matcher(importedProdCode)
                        .matches()
                        && box.get(importedProdCode, products1VH,
                                  messageVH)) {
                      prodOrBoxRS = ( (RecordSet[]) products1VH.value)[1];
                      isBox = true;
                    }
                    else if (ProductHelper.getByNumber(importedProdCode,
                            false, null,
                            products0VH,
                        messageVH)) {
                      prodOrBoxRS = (RecordSet) products0VH.value;
                    }
                    else {
                      throw new Exception( (String) messageVH.value);
                    }

                    for (int iProdOrBoxRecord = postedCount[0];
                        iProdOrBoxRecord < prodOrBoxRS.recordCount();
                        iProdOrBoxRecord++) {
                      Record prodOrBoxRecord = prodOrBoxRS.
                          getRecord(iProdOrBoxRecord);
                      String prodCode = prodOrBoxRecord.getField("PROD_CODE").
                          getString();
                      BigDecimal qty;

                      detailLocateRow.setString("PROD_CODE", prodCode);

                      // Locating on PROD_CODE merges repeated codes into one detail row: an
                      // existing row has the quantity added to it, and a new row is inserted only
                      // for a code not yet present.
                      if (detailDataSet.locate(detailLocateRow, 32)) {
                        detailDataSet.editRow();
                        // For a box, each contained product adds its box quantity times the
                        // imported count, so a box holding 6 units imported with a count of 3 adds
                        // 18; a plain product adds the imported count as it stands.
                        qty = detailDataSet.getBigDecimal("QTY").
                            add(isBox
                                ? prodOrBoxRecord.getField("QTY").getNumber()
                                .multiply(importedQty)
                                : importedQty);
                      }
                      else {
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        // The price is applied right after PROD_CODE is set, so the new row
                        // already holds a price before QTY is assigned and the amounts are
                        // calculated.
                        applyPrice(detailDataSet);

                        qty = isBox
                            ? prodOrBoxRecord.getField("QTY").getNumber().
                            multiply(importedQty)
                            : importedQty;
                      }

                      detailDataSet.setBigDecimal("QTY", qty);
                      detailDataSet.post();
                      postedCount[0]++;
                    }
                  }
                  catch (Exception e) {
                    // Cancel drops the half-edited row before the failure is reported, so a partly
                    // filled row is never posted.
                    detailDataSet.cancel();
                    pd.request(e.getMessage());

                    infoFlag.object = Boolean.FALSE;
                  }
                }
              });

              // A row that went through without error moves straight on; only a failed row waits
              // below for the user's answer through the shared state.
              if ( ( (Boolean) infoFlag.object).booleanValue()) {
                postedCount[0] = 0;
                continue;
              }

              // The loop waits until the dialog sets a nonzero state. An interrupt leaves the wait
              // with the state unchanged, and that case falls through to the abort branch below.
              synchronized (state) {
                while ( ( (Integer) state.object).intValue() == 0) {
                  try {
                    state.wait();
                  }
                  catch (InterruptedException ie) {
                    break;
                  }
                }
              }

              // 2: retry the same record, 3: skip it, otherwise abort
              if ( ( (Integer) state.object).intValue() == 2) {
                state.object = new Integer(0);
                // Decrementing the index makes the for loop's increment land on the same data
                // record again.
                iDataRow--;
              }
              else if ( ( (Integer) state.object).intValue() == 3) {
                state.object = new Integer(0);
                postedCount[0] = 0;
              }
              else {
                // A state of 4 marks the import as ended by the loop itself, not by the dialog.
                state.object = new Integer(4);
                break;
              }
            }
          }
          catch (Exception e) {
            if (! (e instanceof InterruptedException)) {
              errorMessage = ExceptionFormat.format(e);
            }
          }

          try {
            // The dialog is closed and the current row is refreshed on the event thread, whether
            // the import finished, failed or was stopped.
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                pd.close();
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          }
          catch (Exception e) {
          }

          if (errorMessage != null) {
            final String errMsg = errorMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(InternalContractFrame.this,
                    errMsg,
                    getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });

      pd.start(InternalContractFrame.this, state,
               messageBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), t);
    }
  }

  /**
   * Called once the frame's data has arrived. The param is an Object[] whose slots are read by
   * fixed index: 0 to 8 and 12 to 16 are RecordSets for the lookup sets, 9 to 11 feed the spec
   * expansion of both box-item sets, and 17 and 18 are read only when ibcAttributes lists
   * IBC_ATTR_1 or IBC_ATTR_2.
   */
  protected void prepared(Object param) {
    Object[] objs = (Object[]) param;
    DataSetHelper.loadFromRecordSet(tempDataSet, (RecordSet) objs[0]);
    DataSetHelper.loadFromRecordSet(adjustDataSet, (RecordSet) objs[2]);
    DataSetHelper.loadFromRecordSet(lookupDataSet3, (RecordSet) objs[3]);
    DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet) objs[4]);
    DataSetHelper.loadFromRecordSet(ibcDataSet, (RecordSet) objs[5]);
    DataSetHelper.loadFromRecordSet(ibcTypeDataSet, (RecordSet) objs[6]);
    DataSetHelper.loadFromRecordSet(lookupDataSet7, (RecordSet) objs[7]);
    DataSetHelper.loadFromRecordSet(lookupDataSet8, (RecordSet) objs[8]);
    RecordSet specGroupRecordSet = (RecordSet) objs[1];
    DataSetHelper.loadFromRecordSet(lookupDataSet1, specGroupRecordSet);
    DataSetHelper.loadFromRecordSet(lookupDataSet15, (RecordSet) objs[15]);
    DataSetHelper.loadFromRecordSet(lookupDataSet16, (RecordSet) objs[16]);
    // ibcAttributes is a ";"-separated list, and an empty or null value skips every attribute
    // step below. The same list drives the column creation and combo setup further down.
    if (ibcAttributes != null && ibcAttributes.length() > 0) {
      for (String attr : ibcAttributes.split(";")) {
        // 代吸码属性
        if (attr.equals("IBC_ATTR_1")) {
          DataSetHelper.loadFromRecordSet(ibcAttr1DataSet, (RecordSet) objs[17]);
        } else if (attr.equals("IBC_ATTR_2")) {
          DataSetHelper.loadFromRecordSet(ibcAttr2DataSet, (RecordSet) objs[18]);
        }
      }
    }
    // Keep only rows whose code is empty or "IBI"
    for (int i = 0; i < ibcDataSet.rowCount(); i++) {
      ibcDataSet.goToRow(i);
      String code = ibcDataSet.getString("CODE");
      if (code.trim().length() > 0 && !code.equals("IBI")) {
        ibcDataSet.deleteRow();
        ibcDataSet.post();
        i--;
      }
    }
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // The extender may append product-class columns to caption, so it must run before caption
    // is used in the key spec. Otherwise the extra columns would not join the PROD_CLS_CODE
    // key group.
    StringBuffer caption = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
    DocProductClassColumnsExtender.extend(this.extendedColumnsKey, detailDataSet, caption, null);
    detailTdDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + caption.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "EDITION:#*=EDITION_DESC", "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
    detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "TAX=S","MKV=S","DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S",
        "DELIV_MKV=S", "RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S","RCV_MKV=S" });
    detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "TAX","MKV" });
    detailTdDataSet.setExpandedKeyValues((ArrayList) objs[9]);
    detailTdDataSet.setExpandedKeyCaptions((HashMap) objs[10]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant) objs[11]);
    // This read-only flag is set to false again further down, after the calc listener is
    // installed.
    bxiDataSet2.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

    StringBuffer caption2 = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(this.extendedColumnsKey, bxiDataSet2, caption2, null);
    // 是否允许呆滞品录入多包装
    if (bulkBxiEnabled) {
      bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    // 售达方多包装录入模式
    boolean lastKeyEN = lastKey.equalsIgnoreCase("N") || lastKey.equalsIgnoreCase("B");
    if (lastKeyEN) {
      bxiDataSet2.getColumn("SAT_NAME").setVisible(1); // SAT_NAME可见
    }
    // 自由商品多包装录入详情表是否可见
    boolean bxiDetailVisible = freeProductBxiEnabled || !lastKey.equalsIgnoreCase("N");
    productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
    bxiTdDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + caption2.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;RR_BOX;RR_BOX_QTY;RR_BOX_VAL;RD_BOX;RD_BOX_QTY;RD_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
    // 是否按数量录入
    if (bxiDetailVisible) {
      bxiTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    } else {
      bxiTdDataSet.setValueColumns(new String[] { "QTY=S" });
    }
    bxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    bxiTdDataSet.setExpandedKeyValues((ArrayList) objs[9]);
    bxiTdDataSet.setExpandedKeyCaptions((HashMap) objs[10]);
    bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    bxiTdDataSet.setDefaultExpandedKeyValue((Variant) objs[11]);
    try {
      // The existing calc listener is detached and called first from the new one. This keeps
      // its results and lets the box figures below overwrite any BOX_* values it set. Adding
      // a second listener without removing the first would not chain them the same way.
      final CalcFieldsListener oldListener = bxiTdDataSet.getCalcFieldsListener(); // 先存下原有计算事件
      if (oldListener != null)
        bxiTdDataSet.removeCalcFieldsListener(oldListener);
      bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow row, DataRow dataRow, boolean useLookupValues) {
          if (oldListener != null) // 先调用原有计算事件
            oldListener.calcFields(row, dataRow, useLookupValues);
          // 订货箱数(&金额)
          if (row.isNull("BOX")) {
            dataRow.setAssignedNull("BOX_QTY");
            dataRow.setAssignedNull("BOX_VAL");
          } else {
            dataRow.setBigDecimal("BOX_QTY", row.getBigDecimal("BOX").multiply(
                dataRow.getBigDecimal("QTY$SUM")));
            if (row.isNull("FNL_PRICE"))
              dataRow.setAssignedNull("BOX_VAL");
            else
              dataRow.setBigDecimal("BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(
                  dataRow.getBigDecimal("BOX_QTY")));
          }
          // 调拨箱数(&金额)
          if (row.isNull("DELIV_BOX")) {
            dataRow.setAssignedNull("DELIV_BOX_QTY");
            dataRow.setAssignedNull("DELIV_BOX_VAL");
          } else {
            dataRow.setBigDecimal("DELIV_BOX_QTY", row.getBigDecimal("DELIV_BOX").multiply(
                dataRow.getBigDecimal("QTY$SUM")));
            dataRow.setBigDecimal("DELIV_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(
                dataRow.getBigDecimal("DELIV_BOX_QTY")));
          }
          // 收货箱数(&金额)
          if (row.isNull("RCV_BOX")) {
            dataRow.setAssignedNull("RCV_BOX_QTY");
            dataRow.setAssignedNull("RCV_BOX_VAL");
          } else {
            dataRow.setBigDecimal("RCV_BOX_QTY", row.getBigDecimal("RCV_BOX").multiply(
                dataRow.getBigDecimal("QTY$SUM")));
            dataRow.setBigDecimal("RCV_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(
                dataRow.getBigDecimal("RCV_BOX_QTY")));
          }
          // 退货箱数(&金额)
          if (row.isNull("RR_BOX")) {
            dataRow.setAssignedNull("RR_BOX_QTY");
            dataRow.setAssignedNull("RR_BOX_VAL");
          } else {
            dataRow.setBigDecimal("RR_BOX_QTY", row.getBigDecimal("RR_BOX").multiply(
                dataRow.getBigDecimal("QTY$SUM")));
            dataRow.setBigDecimal("RR_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(
                dataRow.getBigDecimal("RR_BOX_QTY")));
          }
          // 发货箱数(&金额)
          if (row.isNull("RD_BOX")) {
            dataRow.setAssignedNull("RD_BOX_QTY");
            dataRow.setAssignedNull("RD_BOX_VAL");
          } else {
            dataRow.setBigDecimal("RD_BOX_QTY", row.getBigDecimal("RD_BOX").multiply(
                dataRow.getBigDecimal("QTY$SUM")));
            dataRow.setBigDecimal("RD_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(
                dataRow.getBigDecimal("RD_BOX_QTY")));
          }
        }
      });
    } catch (Exception e) {
    }
    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");
    bxiDataSet2.getColumn("QTY").setReadOnly(false);
    if (ibcAttributes != null && ibcAttributes.length() > 0) {
      for (String attr : ibcAttributes.split(";")) {
        // Every listed attribute gets a hidden IBC column on the master. Only IBC_ATTR_1
        // and IBC_ATTR_2 also get a _DESC column with a pick list, and the combos bind to
        // those columns.
        Column c = new Column();
        c.setModel("IBC." + attr);
        c.setVisible(0);
        masterDataSet.addColumn(c);
        c = new Column();
        c.setModel("SYS_CODE_DESC." + attr + "_DESC");// 代吸码及其属性在这里
        if (attr.equals("IBC_ATTR_1") || attr.equals("IBC_ATTR_2")) {
          // 确定pickList
          c.setPickList(new PickListDescriptor(attr.equals("IBC_ATTR_1") ? ibcAttr1DataSet : ibcAttr2DataSet,
              new String[] { "CODE" }, new String[] { "DESCRIPTION" },
              new String[] { attr }, "DESCRIPTION", true));
          masterDataSet.addColumn(c);
        }
      }
      // The combos are shown and bound only after their _DESC columns exist on
      // masterDataSet.
      for (String attr : ibcAttributes.split(";")) {
        if (attr.equals("IBC_ATTR_1")) {
          ibcAttr1Combo.setVisible(true);
          ibcAttr1Caption.setVisible(true);
          ibcAttr1Combo.setDataSet(masterDataSet);
          ibcAttr1Combo.setColumnName("IBC_ATTR_1_DESC");
        } else if (attr.equals("IBC_ATTR_2")) {
          ibcAttr2Combo.setVisible(true);
          ibcAttr2Caption.setVisible(true);
          ibcAttr2Combo.setDataSet(masterDataSet);
          ibcAttr2Combo.setColumnName("IBC_ATTR_2_DESC");
        }
      }
      // Data-aware components are listed again so the newly bound combos are registered. The
      // map must hold the master set and every detail set, and an empty component map is
      // created for any detail set that has none.
      HashMap map = new HashMap();
      map.put(masterDataSet, masterComponents);
      for (StorageDataSet ds : (ArrayList<StorageDataSet>) (ArrayList) detailDataSets) {
        HashMap mp = (HashMap) detailComponents.get(ds);
        if (mp == null)
          detailComponents.put(ds, mp = new HashMap());
        map.put(ds, mp);
      }
      // 再调用一次listDataAwareComponents添加COMBOBOX
      DataSetHelper.listDataAwareComponents(this.getContentPane(), map);
    }
    // When an attribute combo stays hidden, the field beside it is widened to gridwidth 4 to
    // take its space. This must run after the visibility loop above.
    GridBagLayout lout = (GridBagLayout) masterPanel.getLayout();
    if (!ibcAttr1Combo.isVisible()) {
      GridBagConstraints constraint = lout.getConstraints(delivWarehNameField);
      constraint.gridwidth = 4;
      lout.setConstraints(delivWarehNameField, constraint);
    }
    if (!ibcAttr2Combo.isVisible()) {
      GridBagConstraints constraint = lout.getConstraints(ibcAttr2TextField);
      constraint.gridwidth = 4;
      lout.setConstraints(ibcAttr2TextField, constraint);
    }
    DataSetHelper.loadFromRecordSet(lookupDataSet12, (RecordSet) objs[12]);
    DataSetHelper.loadFromRecordSet(lookupDataSet13, (RecordSet) objs[13]);
    DataSetHelper.loadFromRecordSet(lookupDataSet14, (RecordSet) objs[14]);
    suspendedLabel.setVisible(false);
    cancelledLabel.setVisible(false);
    if (!purchaseControl) {
      // The menu entry just before joinPurchaseMenuItem is taken to be its separator and is
      // hidden with the purchase items.
      Component separator = this.extOpMenu.getComponent(this.extOpMenu.getComponentIndex(joinPurchaseMenuItem) - 1);
      separator.setVisible(false);
      joinPurchaseMenuItem.setVisible(false);
      breakAwayPurchaseMenuItem.setVisible(false);
      finishActionMenuItem.setVisible(false);
      restartActionMenuItem.setVisible(false);
    }
    boolean viewControl = BoolStr
        .getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
    VariantHolder 库存成本视图唯一角色组件 = new VariantHolder();
    // Cost data is hidden only when the view-control parameter is on and the user fails the
    // DOC_STOCK_COST_VIEW check. The price, value, tax and market-value columns are hidden on
    // the detail, box-item and master sets.
    if (viewControl
        && !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID,
            库存成本视图唯一角色组件)) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("MKV").setVisible(0);
      detailDataSet.getColumn("TAX_RATE").setVisible(0);
      detailDataSet.getColumn("TAX").setVisible(0);
      detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      detailDataSet.getColumn("DELIV_TAX").setVisible(0);
      detailDataSet.getColumn("DELIV_MKV").setVisible(0);
      detailDataSet.getColumn("RCV_VAL").setVisible(0);
      detailDataSet.getColumn("RCV_TAX").setVisible(0);
      detailDataSet.getColumn("RCV_MKV").setVisible(0);
      detailDataSet.getColumn("RR_VAL").setVisible(0);
      detailDataSet.getColumn("RR_TAX").setVisible(0);
      detailDataSet.getColumn("RR_MKV").setVisible(0);
      detailDataSet.getColumn("RD_VAL").setVisible(0);
      detailDataSet.getColumn("RD_TAX").setVisible(0);
      detailDataSet.getColumn("RD_MKV").setVisible(0);
      detailTtlValLabel.setVisible(false);
      detailValSumValue.setVisible(false);
      detailTtlTaxLabel.setVisible(false);
      detailTaxSumValue.setVisible(false);
      detailTtlMkvLabel.setVisible(false);
      costLabel.setVisible(false);
      bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
      bxiDataSet.getColumn("DISC_RATE").setVisible(0);
      bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
      bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_MKV").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
      masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
      masterDataSet.getColumn("TTL_RR_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_RR_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_RR_MKV").setVisible(0);
      masterDataSet.getColumn("TTL_RD_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_RD_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_RD_MKV").setVisible(0);
      ttlCostLabel.setVisible(false);
      ttlValueLabel.setVisible(false);
      // Setting the column name to null unbinds these fields, so they no longer show dataset
      // values.
      ttlValField.setColumnName(null);
      discRateField.setColumnName(null);
      fnlPriceField.setColumnName(null);
      taxRateField.setColumnName(null);
      mkUnitPriceField.setColumnName(null);
      reqdDateField.setColumnName(null);
      contractNumField.setColumnName(null);
      qtyDigitField.setColumnName(null);
      specGroupField.setColumnName(null);
    }
    priceMethod = SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
    contractRole = SysParameterHelper.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
    // doClick fires the check box's listeners just as a user click would. Because it toggles
    // the box, these defaults assume each box starts unchecked.
    if(BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))){
      spreadCheckBox.doClick();
    } // 默认摊分
    if(BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      productInputCheckBox.doClick();
    } // 默认显示商品编辑框
    if(BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssistInputCheckBox.doClick();
    } // 默认显示商品多包装编辑框
    // 变色标注处理
    if (this.highlightLabelCodes != null && this.highlightLabelCodes.length() > 0) {
      Object[][] ref = {
         { "EXBL_RATE", this.exchangeRateLabel }
        ,{ "REQD_DATE", this.reqdDateLabel }
        ,{ "SRC_DOC_TYPE", this.srcDocTypeLabel }
        ,{ "SRC_DOC_NUM", this.srcDocNumLabel }
        ,{ "PROD_CAT_ID", this.prodCatIdLabel }
        ,{ "ORD_TYPE", this.ordTypeLabel }
      };
      HashMap<String,JLabel> labelMap = new HashMap<String,JLabel>();
      for (int i = 0; i < ref.length; i++) {
        labelMap.put(ref[i][0].toString(), (JLabel)ref[i][1]);
      }
      for (String code:this.highlightLabelCodes.split(";")) {
        if (code.length() == 0 || !labelMap.containsKey(code)) {
          continue;
        }
        labelMap.get(code).setForeground(SystemColor.activeCaption);
      }
    }
    // contractRole must be non-null here, since equals is called on it. Only "DELIVER" or
    // "RECEIVER" sets the matching privilege variable; any other value leaves both null.
    this.dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH",
        this.contractRole.equals("DELIVER") ? "INTERNAL_CONTRACT_VIEW" : null);
    this.dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
        this.contractRole.equals("RECEIVER") ? "INTERNAL_CONTRACT_VIEW" : null);
    this.dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", this.deliverWarehTypes);
    // RCV_WAREH_TYPES is filled from ownerUnitNum, not from a warehouse-type field.
    this.dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", this.ownerUnitNum);
    this.productInputPanel.setStockLimit(this.productStockLimit);
    this.productBxiInputPanel.setStockLimit(this.bxiStockLimit);
    this.productInputPanel.setFreezeAtWrong(this.productFreezeAtWrong);
    this.productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);
    // The box-item unit columns are hidden unless bxiUnitVisible was turned on before this
    // call.
    if (!this.bxiUnitVisible) {
      this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }
  private JdbTextField exchangeRateField;
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
  private ImportSrcDocAction importSrcDocAction = new ImportSrcDocAction();

    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
          new String[] {
          "DELIV_FSCL_UNIT_CODE",
          "RCV_FSCL_UNIT_CODE",
          "SRC_DOC_UNIT_CODE",
          "DELIV_WAREH_NUM",
          "RCV_WAREH_NUM",
          "OPR_NUM",
          "CHKR_NUM"
        }, new ConditionValuePickable() {
          public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
            Object value = null;
            // endsWith also matches any name ending in SRC_DOC_UNIT_CODE; among the names bound
            // above, only SRC_DOC_UNIT_CODE itself does.
            if (item.name.equals("DELIV_FSCL_UNIT_CODE") ||
                item.name.equals("RCV_FSCL_UNIT_CODE") ||
                item.name.endsWith("SRC_DOC_UNIT_CODE")) {
              RecordSet result;
              if ((result = SysOwnerUnitSelectDialog.select(
                  InternalContractFrame.this, (BigDecimal) Consumer.
                  getDefaultConsumer().getEnv("OWNER_ID"), "PT",
                  null, true, true)) != null) {
                // Several selected units give a String[] of codes, and a single one gives a plain
                // String, so the condition holder may receive either type.
                if (result.recordCount() > 1) {
                  value = new String[result.recordCount()];
                  for (int index = 0; index < result.recordCount(); index++)
                    ( (String[]) value)[index] =
                        result.getRecord(index).
                        getField("UNIT_CODE").
                        getString();
                }
                else
                  value = result.getRecord(0).
                      getField("UNIT_CODE").
                      getString();
              }
            }
            else if (item.name.equals("DELIV_WAREH_NUM") ||
                     item.name.equals("RCV_WAREH_NUM")) {
              RecordSet result;
              if ((result = SysOwnerUnitSelectDialog.select(
                  InternalContractFrame.this, (BigDecimal) Consumer.
                  getDefaultConsumer().getEnv("OWNER_ID"), "WH",
                  null, true, true, item.name.equals("RCV_WAREH_NUM") ? "INTERNAL_CONTRACT_VIEW" : null)) != null) {
                if (result.recordCount() > 1) {
                  value = new String[result.recordCount()];
                  for (int index = 0; index < result.recordCount(); index++)
                    ( (String[]) value)[index] =
                        result.getRecord(index).
                        getField("UNIT_NUM").
                        getString();
                }
                else
                  value = result.getRecord(0).
                      getField("UNIT_NUM").
                      getString();
              }
            }
            else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
              RecordSet result;
              if ((result = SysOwnerPersonnelSelectDialog.select(
                  InternalContractFrame.this, (BigDecimal) Consumer.
                  getDefaultConsumer().getEnv("OWNER_ID"), "US",
                  null, true, true)) !=
                  null) {
                if (result.recordCount() > 1) {
                  value = new String[result.recordCount()];
                  for (int index = 0; index < result.recordCount(); index++)
                    ( (String[]) value)[index] =
                        result.getRecord(index).
                        getField("PRSNL_NUM").
                        getString();
                }
                else
                  value = result.getRecord(0).
                      getField("PRSNL_NUM").
                      getString();
              }
            }
            // A cancelled dialog leaves value null, so the holder keeps its previous value and
            // false is returned.
            if (value != null)
              holder.value = value;
            return value != null;
          }
        });
    }

  /**
   * When box entry (BXI_ENABLED) is on, the detail rows are rebuilt from the box data set before
   * saving, so any detail edits made directly are replaced.
   */
  protected boolean beforeSave() {
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      // Stays true when the master row is unmodified, so the detail is reset rather than cleared
      // in that case.
      boolean requireReset = true;
      // row status bit 2: the master row has been modified
      if ( (masterDataSet.getStatus() & 2) != 0) {
        DataRow originalRow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, originalRow);
        // Reset only if box entry was already on before this edit; if it has just been switched
        // on, the old detail rows are deleted, so none survive alongside the merged box
        // quantities.
        requireReset = BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"));
      }
      if (requireReset)
        detailDataSet.reset();
      else
        detailDataSet.deleteAllRows();
      // The box QTY is merged into detail QTY using product class, color, spec and edition as the
      // key, and PROD_ID and PROD_CODE are carried over.
      DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
          new String[] {"QTY"}, new String[] {"BOX"},
          detailDataSet,
          new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
          new String[] {"PROD_ID", "PROD_CODE", "UNIT_PRICE", "DISC_RATE", "FNL_PRICE", "TAX_RATE", "MK_UNIT_PRICE"},
          new String[] {"QTY"}
          );
    }
    // Saving is never blocked here; the method always returns true.
    return true;
  }

    protected void checkPrivileges() throws Exception {
        VariantHolder result = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "INTERNAL_CONTRACT_VIEW", Global.UNKNOWN_ID, result);
        canInsert = SysUserPaHelper.validate(null, "INTERNAL_CONTRACT_ADD", Global.UNKNOWN_ID, result);
        canModify = SysUserPaHelper.validate(null, "INTERNAL_CONTRACT_MODIFY", Global.UNKNOWN_ID, result);
        canDelete = SysUserPaHelper.validate(null, "INTERNAL_CONTRACT_DELETE", Global.UNKNOWN_ID, result);
        // The adjust privilege also drives autoCheckEnabled, and the same holder is reused for
        // every check.
        autoCheckEnabled = SysUserPaHelper.validate(null, "INTERNAL_CONTRACT_ADJUST", Global.UNKNOWN_ID, result);
    }

  @Override
  protected void showStatus() {
    super.showStatus();
    // Only when there is no current row and none is being added are all workflow actions and both
    // link buttons turned off; otherwise their state is left to other code.
    if ( ! masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      closeAction.setEnabled(false);
      reuseAction.setEnabled(false);
      abolishAction.setEnabled(false);
      completeReceiveAction.setEnabled(false);
      restartReceiveAction.setEnabled(false);
      adjustAction.setEnabled(false);
      adjustHistoryAction.setEnabled(false);
      joinPurchaseAction.setEnabled(false);
      quitPurchaseAction.setEnabled(false);
      finishPurchaseAction.setEnabled(false);
      restartPurchaseAction.setEnabled(false);

        ibcLinkButton.setEnabled(false);
        baseIbcLinkButton.setEnabled(false);
    }
  }

  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString(
        "BXI_ENABLED"));
    // Detail rows are read-only while box entry is on, because beforeSave rebuilds them from the
    // box data set.
    detailEditables.put(detailDataSet, !bxiEnabled);
    super.showDetailStatus();
    // && binds tighter than ||, so this is (new and batch both enabled) or box-new enabled.
    boolean importEnabled = detailNewAction.isEnabled() &&
           detailBatchAction.isEnabled() || bxiNewAction.isEnabled();
    importSrcDocAction.setEnabled(!importEnabled);
    importSrcDocAction.setEnabled(importEnabled);

    // Import from a data collector needs detail insertion allowed and both a device and a format
    // file configured; null and empty strings both count as unset.
    boolean detailImportEnabled = detailNewAction.isEnabled() &&
        dataCollectorDevice != null && dataCollectorDevice.length() > 0 &&
        dataCollectorFormatFile != null && dataCollectorFormatFile.length() > 0;
    detailImportFromDcAction.setEnabled(!detailImportEnabled);
    detailImportFromDcAction.setEnabled(detailImportEnabled);
  }

    /**
     * Editing is allowed only when PROGRESS is "PG" and the row is neither suspended nor
     * cancelled.
     */
    protected boolean canModifyRow() {
        String progress=masterDataSet.getString("PROGRESS"); //状态
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                "SUSPENDED"));  //暂停状态
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
                         "CANCELLED"));  //作废状态
               // 合同处于结束状态，合同不可更改；单据取消，合同不可更改
               // 修改的标准是合同处于准备状态，且没有暂停、作废情况才可以继续修改
        if ((progress.equals("PG")) && !suspended && !cancelled){
                    return true;
                }
        return false;
    }

    /**
     * Deletion also accepts PROGRESS "CN", so a row can be deletable while no longer modifiable.
     */
    protected boolean canDeleteRow() {
        String progress=masterDataSet.getString("PROGRESS");    //状态
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                "SUSPENDED"));  //暂停状态
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
                         "CANCELLED"));  //作废状态
               // 合同处于结束状态，合同不可删除
               // 删除的标准是合同处于准备或已确认状态，且没有暂停、作废的情况才可以继续删除
        if (((progress.equals("PG")) || progress.equals("CN")) && !suspended && !cancelled){
            return true;
        }
        return false;
    }
  /**
   * The last chosen ids are kept so a change can be noticed by comparing against them. null means
   * nothing has been chosen yet.
   */
  private BigDecimal lastDelivWarehId = null;
  private BigDecimal lastRcvWarehId = null;
  private BigDecimal lastProdClsId = null;

  /**
   * Both prices are null until a price is worked out for the current line.
   */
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
      // The per-spec quantities are the cells of the box grid's row (the view), which is being stored here.
      String egnStr = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(bxiTdDataSet,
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
      row.setBigDecimal("UNIT_QTY", bxiTdDataSet.getBigDecimal("QTY$SUM"));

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
          PsAgreement sag = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PsAgreement.class);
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

        SalesPrice salesPrice = new RMIProxy(Consumer.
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
          PurchasePrice purchPrice=new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchasePrice.class);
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
            SalesPrice salesPrice = new RMIProxy(Consumer.getDefaultConsumer().getSession())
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
          StockCost stockCost = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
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
          RetailPrice retailPrice = new RMIProxy(Consumer.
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
        RetailPrice retailPrice = new RMIProxy(Consumer.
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

  private JdbTextField contractNumField;

	private JdbTextField codeField;

  private com.borland.dbswing.JdbComboBox multiImplCombo;

  private com.borland.dbswing.JdbComboBox drDiffJgdCombo;

  private javax.swing.JLabel delivWarehNumLabel;

  private JdbTextField reqdDateField;

  private JdbTextField mkUnitPriceField;

  private JdbTextField taxRateField;

  private JdbLabel boxQtySumLabel;

  private JdbLabel boxValSumLabel;

  private JLabel productLabel;

  private JLabel ordTypeLabel;

  private JLabel prodCatIdLabel;

  private JdbTextField ttlRcvBoxField;

  private JdbTextField ttlDelivBoxField;

  private JdbTextField ttlBoxField;

  private JdbTextField ttlMkvField;

  private JdbTextField ttlTaxField;

  private JdbTextField fnlPriceField;

  private JdbTextField discRateField;

  private JdbTextField ttlValField;

  private JdbTextField ttlQtyField;

  private JLabel ttlRcvBoxLabel;

  private JLabel ttlDelivBoxLabel;

  private JLabel ttlBoxLabel;

  private JLabel ttlMkvLabel;

  private JLabel ttlTaxLabel;

  private JLabel ttlValLabel;

  private JLabel ttlQtyLabel;

  private JPanel baseBottomPanel;

  private JdbTextField ttlRcvMkvField;

  private JLabel ttlRcvMkvLabel;

  private JdbTextField ttlRcvTaxField;

  private JLabel ttlRcvTaxLabel;

  private JdbTextField ttlRcvValField;

  private JLabel ttlRcvValLabel;

  private JdbTextField ttlRcvQtyField;

  private JLabel ttlRcvQtyLabel;

  private JdbTextField ttlDelivMkvField;

  private JLabel ttlDelivMkvLabel;

  private JdbTextField ttlDelivTaxField;

  private JLabel ttlDelivTaxLabel;

  private JdbTextField ttlDelivValField;

  private JLabel ttlDelivValLabel;

  private JdbTextField ttlDelivQtyField;

  private JLabel ttlDelivQtyLabel;

  private JLabel bxiTtlQtyLabel;

  private JdbLabel bxiQtySumLabel;

  private JLabel bxiTtlValLabel;

  private JdbLabel bxiValSumLabel;

  private JPanel otherInfoBottomPanel;

  private JdbTextField rcvFsclUnitNameField;

  private JdbTextField rcvFsclUnitCodeField;

  private JdbTextField delivFsclUnitNameField;

  private JdbTextField delivFsclUnitCodeField;

  private JLabel headerLabel;

  private JLabel infoLabel;

  private JButton ibcLinkButton;

  @Override
  protected void initializeFilter(com.borland.dx.dataset.DataSet filterDataSet) {
    // A filter default of zero or less leaves the date filters untouched.
    if (defaultDaysInDocFilter > 0) {
      java.util.Calendar toDay = java.util.Calendar.getInstance();
      String toDateColumnName = "DOC_DATE#TO_DATE";

      if ((filterDataSet.hasColumn(toDateColumnName) != null)) {
        filterDataSet.setDate(toDateColumnName,
          new java.sql.Date(toDay.getTimeInMillis()));
      }

      String fromDateColumnName = "DOC_DATE#FROM_DATE";

      if ((filterDataSet.hasColumn(fromDateColumnName) != null)) {
        // The range includes today, so N days go back N-1 days; with 7 the from date is
        // six days before the to date.
        toDay.add(java.util.Calendar.DATE, -(defaultDaysInDocFilter -
          1));
        filterDataSet.setDate(fromDateColumnName,
          new java.sql.Date(toDay.getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    RecordSet productRecordSet;

    // Nothing happens when the dialog returns null; otherwise an empty new detail row with no
    // product is dropped and any other pending row is posted first, so inserts below start
    // from a clean state.
    if ((productRecordSet = ProductSelectDialog.select(this, conditionTree,
          true, false)) != null) {
      if (detailDataSet.isEditingNewRow() &&
          detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }

      for (int i = 0; i < productRecordSet.recordCount(); i++) {
        productRecord = productRecordSet.getRecord(i);

        // Each chosen product becomes one new detail row with quantity 1, posted one at a
        // time.
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE",
          productRecord.getField("PROD_CODE").getString());

        // Prices are applied only while the detail table shows bxiTdDataSet; any failure
        // is rethrown as a DataSetException carrying the original message.
        if (detailTable.getDataSet() == bxiTdDataSet) {
          try {
            applyPrice(detailDataSet);
          } catch (Exception e) {
            throw new com.borland.dx.dataset.DataSetException(e.getMessage());
          }
        }

        detailDataSet.setBigDecimal("QTY",
          java.math.BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  private javax.swing.table.TableColumn detailReqdColumn = null;

  private int detailReqdColumnIndex = -1;

  private javax.swing.table.TableColumn subReqdColumn = null;

  private int subReqdColumnIndex = -1;

  private JButton baseIbcLinkButton;

  private JdbTextField specGroupField;

  private JdbTextField qtyDigitField;

  private JdbTextField textField;

  private JdbComboBox planCtrlComboBox;

  private JLabel planCtrlLabel;

  private JdbTextField puCtrlField;

  private JLabel puCtrlLabel;

  private JPanel otherInfoPanel;

  private JdbButton prodCatIdFindButton;

  private JdbTextField prodCatIdField;

  private JdbTextField prodCatNameField;

  private JLabel pscOrdTypeLabel;

  private JdbComboBox pscOrdTypeComboBox;

  private JPanel prodCatIdPanel;

  private JLabel prodCatNameLabel;

  private JdbTextArea remarkArea;
}
