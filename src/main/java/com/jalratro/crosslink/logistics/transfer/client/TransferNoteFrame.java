package com.jalratro.crosslink.logistics.transfer.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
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
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.clientutil.AddressEditor;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.config.client.DocAttributeDefinitionHelper;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 调拨单主从窗口。
 */
public class TransferNoteFrame extends MasterDetailFrame {
   /**
    * The bundle is named from this class's package plus ".Res", so moving the class to another
    * package also moves where its resources are looked up.
    */
   private static ResourceBundle bundle = ResourceBundle
         .getBundle(TransferNoteFrame.class.getPackage().getName()
               + ".Res");
   private JdbDatePicker datePicker;
   // Widgets and lookup data sets created in this frame's layout code
   private StorageDataSet tfnTypeDataSet;
   private StorageDataSet booleanDataSet;
   private StorageDataSet drDiffJgdDataSet;
   private StorageDataSet delivMthdDataSet;
   private StorageDataSet progressDataSet;
   private StorageDataSet satDataSet;
   private StorageDataSet unitHierDataSet;
   private StorageDataSet lookupDataSet;
   private StorageDataSet auxLookupDataSet;
   private StorageDataSet docAttrDataSet;
   private TdDataSet detailTdDataSet;
   private TdDataSet bxiTdDataSet;
   private JLabel ttlRcvWgtLabel;
   private JdbTextField ttlRcvWgtField;
   private JPanel otherInfoPanel;
   private JPanel otherInfoFillerPanel;
   private JPanel controlInfoFillerPanel;
   private JPanel propertyPanel;
   private JPanel propertyFillerPanel;
   private JdbLabel footerTtlQtySumLabel;
   private JdbLabel footerTtlValSumLabel;
   private JLabel fsclDateLabel;

   private JLabel unitHierLabel;
   private JLabel label2;
   private JdbComboBox comboBox1;
   private JdbTextField textField1;
   private JLabel label3;
   private JLabel label4;
   private JdbTextField textField2;
   private JLabel label5;
   private JdbTextField textField3;
   private JdbTextField ttlValField;

   private JLabel ttlValLabel;

   private JLabel ttlDelivValLabel;
   private JLabel label6;
   private JLabel label7;
   private JdbTextField ttlDelivValField;

   private JLabel ttlRcvValLabel;
   private JLabel label8;
   private JdbTextField ttlRcvValField;
   private JdbTextField ttlTaxField;

   private JLabel ttlTaxLabel;

   private JLabel ttlDelivTaxLabel;
   private JLabel label9;
   private JLabel label10;
   private JdbTextField ttlDelivTaxField;

   private JLabel ttlRcvTaxLabel;
   private JLabel label11;
   private JdbTextField ttlRcvTaxField;
   private JdbTextField ttlMkvField;

   private JLabel ttlMkvLabel;

   private JLabel ttlDelivMkvLabel;
   private JLabel label12;
   private JLabel label13;
   private JdbTextField ttlDelivMkvField;

   private JLabel ttlRcvMkvLabel;
   private JLabel label14;
   private JdbTextField ttlRcvMkvField;

   private JdbTextField ttlBoxField;

   private JLabel ttlBoxLabel;

   private JLabel ttlDelivBoxLabel;

   private JdbTextField ttlDelivBoxField;

   private JLabel ttlRcvBoxLabel;

   private JdbTextField ttlRcvBoxField;

   private JPanel basicInfoFillerPanel;
   private JdbTextField textField13;
   private JLabel label15;
   private JLabel delivBoxLabel;
   private JdbTextField delivBoxField;
   private JLabel label17;
   private JdbTextField rcvBoxField;
   private JPanel fillerPanel;
   private JdbTextField chkTimeField;
   private JLabel chkTimeLabel;
   private JdbTextField opTimeField;

   private JLabel opTimeLabel;

   private JLabel tfnNumLabel;

   private JdbTextField tfnNumField;

   private JLabel docDateLabel;
   private JLabel label19;
   private JLabel label20;
   private JdbTextField docNumberField;
   private JLabel label21;
   private JdbTextField docDateField;

   private JLabel tfnTypeLabel;
   private JLabel label22;
   private JdbComboBox tfnTypeCombo;
   private JdbTextField delivWarehNameField;
   private JLabel delivWarehNameLabel;

   private JdbButton delivWarehNumButton;
   private JdbButton button1;
   private JdbTextField delivWarehNumField;

   private JPanel delivWarehNumPanel;
   private JPanel delivWarehPanel;
   private JLabel delivWarehNumLabel;
   private JdbTextField rcvWarehNameField;

   private JLabel rcvWarehNameLabel;

   private JdbButton rcvWarehNumButton;
   private JLabel label25;
   private JdbButton button2;
   private JdbTextField rcvWarehNumField;

   private JPanel rcvWarehNumPanel;

   private JLabel rcvWarehNumLabel;
   private JPanel panel3;
   private JLabel label26;
   private JdbComboBox bxiEnabledCombo;
   private JLabel bxiEnabledLabel;
   private JLabel drDiffJgdLabel;

   private JdbComboBox drDiffJgdCombo;

   private JLabel reqdDateLabel;

   private JdbDatePicker reqdDatePicker;
   private JdbComboBox comboBox4;
   private JLabel label29;
   private JdbDatePicker datePicker2;
   private JLabel delivMthdLabel;

   private JdbComboBox delivMthdCombo;

   private JCheckBox detailAssisInputCheck;

   private JCheckBox bxiAssisInputCheck;

   private JCheckBox detailAssisInfoCheck;
   private JdbComboBox comboBox5;
   private JCheckBox bxiCheck;
   private JCheckBox checkBox1;
   private JCheckBox checkBox3;
   private PssInfoPanel pssInfoPanel;
   private ProductInputPanel productInputPanel;
   private ProductBxiInputPanel productBxiInputPanel;

   private JLabel summaryTtlQtyLabel;

   private JLabel summaryTtlMkvLabel;

   private JLabel summaryTtlTaxLabel;

   private JdbLabel qtySumLabel;

   private JdbLabel mkvSumLabel;

   private JdbLabel taxSumLabel;

   private JLabel summaryTtlValLabel;

   private JdbLabel valSumLabel;

   private JPanel basicInfoPanel;
   private JLabel detailTtlQtyLabel;
   private JLabel detailTtlMkvLabel;
   private JLabel detailTtlTaxLabel;
   private JdbLabel dbLabel1;
   private JdbLabel dbLabel2;
   private JdbLabel dbLabel3;
   private JLabel detailTtlValLabel;
   private JdbLabel dbLabel4;
   private JPanel panel;

   private JPanel cardPanel;

   private JdbTable bxiTable;

   private JPanel bxiInputPanel;
   private JLabel delivFsclUnitCodeLabel;
   private JdbTextField delivFsclUnitCodeField;
   private JLabel delivFsclUnitNameLabel;
   private JdbTextField delivFsclUnitNameField;
   private JLabel delivUnitCodeLabel;
   private JdbTextField delivUnitCodeField;
   private JLabel delivUnitNameLabel;
   private JdbTextField delivUnitNameField;

   private JLabel rcvFsclUnitCodeLabel;
   private JLabel label39;
   private JdbTextField rcvFsclUnitCodeField;

   private JLabel rcvFsclUnitNameLabel;
   private JLabel label40;
   private JdbTextField rcvFsclUnitNameField;

   private JLabel rcvUnitCodeLabel;
   private JLabel label41;
   private JdbTextField rcvUnitCodeField;

   private JLabel rcvUnitNameLabel;
   private JLabel label42;
   private JdbTextField rcvUnitNameField;
   private JPanel bxiPanel;
   private JdbLabel chkrNameLabel;

   private JdbLabel oprNumLabel;

   private JPanel operatorPanel;

   private JPanel progressPanel;

   private JdbLabel progressDescLabel;

   private JLabel cancelledLabel;

   private JLabel suspendedLabel;

   private JCheckBox detailSpreadedCheck;

   private JLabel lineCountValueLabel;

   private JLabel lineCountLabel;
   private JdbLabel dbLabel6;
   private JPanel contentPanel;
   private JPanel footerLeftPanel;
   private JdbLabel dbLabel7;
   private JLabel bulkSpecNameLabel;
   private JLabel bulkSpecLabel;
   private JCheckBox autoRefreshCheckBox;

   private JdbTable boxTable;
   private JLabel label45;
   private JLabel label46;
   private JPanel lineCountPanel;
   private JPanel bxiSummaryPanel;
   private JPanel bxiSouthPanel;
   private JPanel panel11;
   private TableScrollPane bxiTableScrollPane;

   private JButton bxiBatchButton;

   private JButton bxiClearButton;

   private JButton bxiNewButton;

   private JButton bxiDeleteButton;
   private JButton button3;
   private JButton button4;
   private JButton button5;
   private JButton button6;
   private JToolBar bxiToolBar;
   private JLabel chkrLabel;

   private JdbLabel oprNameLabel;

   private JLabel oprLabel;

   private JButton detailImportFromDcButton;

   private JComboBox unitHierFilterCombo;

   private JLabel unitHierFilterLabel;
   private JdbLabel dbLabel8;
   private JLabel label48;
   private JButton button7;
   private JdbComboBox unitHierCombo;

   private JLabel label44;

   private TdDataSet itemDataSet;

   private JdbTextField ttlQtyField;

   private JLabel ttlQtyLabel;

   private JLabel ttlDelivQtyLabel;

   private JdbTextField ttlDelivQtyField;

   private JLabel ttlRcvQtyLabel;

   private JdbTextField ttlRcvQtyField;
   private JLabel label49;
   private JLabel bxiTtlBoxLabel;
   private JdbLabel boxSumLabel;

   private JPanel remarksPanel;

   private JPanel assisPanel;
   private JPanel panel12;
   private JPanel auxPanel;
   private JdbTextArea remarksArea;
   private JScrollPane remarksScrollPane;
   private JMenuItem abolishMenuItem;

   private JMenuItem completeReceiveMenuItem;

   private JMenuItem restartReceiveMenuItem;

   private JMenuItem resumeMenuItem;

   private JMenuItem suspendMenuItem;

   private JMenuItem uncheckMenuItem;
   private JMenuItem extOpMenuItemA;
   private JMenuItem extOpMenuItemB;
   private JMenuItem menuItem4;
   private JMenuItem menuItem5;
   private JMenuItem menuItem6;
   private JMenuItem checkMenuItem;

   private JMenuItem redoMenuItem;
   private JMenuItem menuItem8;
   private JMenuItem confirmMenuItem;

   private JPanel summaryFillerPanel;
   private JPanel detailSummaryTrailPanel;
   private JLabel tfnAttr1Label;
   private JdbComboBox tfnAttr1Combo;
   private JLabel tfnAttr2Label;
   private JdbComboBox tfnAttr2Combo;
   private JPanel delivAddrPanel;

   private JdbButton delivAddrButton;
   private JdbButton dbButton2;
   private JdbTextField delivAddrField;

   private JLabel delivAddrLabel;
   private JLabel statusLabel;

   private TdDataSet classDataSet;
   private JdbTextField delivPstdField;
   private JLabel delivPstdLabel;
   private JLabel delivPvnLabel;
   private JdbTextField delivPvnField;
   private JLabel delivCtyLabel;
   private JdbTextField delivCtyField;
   private JLabel delivDistLabel;
   private JdbTextField delivDistField;

   private JLabel rcvrNameLabel;
   private JLabel label58;
   private JdbTextField rcvrNameField;

   private JLabel rcvrTelNumLabel;
   private JLabel label59;
   private JdbTextField rcvrTelNumField;

   private JdbComboBox otherDelivMthdCombo;

   private JLabel otherDelivMthdLabel;

   private JLabel ttlWgtLabel;

   private JdbTextField ttlWgtField;

   private JLabel ttlDelivWgtLabel;

   private JdbTextField ttlDelivWgtField;

   /**
    * Builds every data set, column, panel, tab, menu item and toolbar control of the transfer note
    * frame. Order matters: each data set gets its columns and is opened before any control is bound
    * to it, and detailTdDataSet and bxiTdDataSet must exist before the labels and table that read
    * from them.
    */
   private void buildComponents() throws Exception {
      // The lookup data sets are created empty here. The pick lists declared below hold references
      // to these exact instances, so they must never be replaced later by new objects or the lookups
      // would stop resolving.
      tfnTypeDataSet = productClassDataSet = new StorageDataSet();
      booleanDataSet = storageDataSet5 = new StorageDataSet();
      drDiffJgdDataSet = rcvWarehDataSet = new StorageDataSet();
      delivMthdDataSet = storageDataSet8 = new StorageDataSet();
      progressDataSet = deliverWarehDataSet = new StorageDataSet();
      editionDataSet = new StorageDataSet();
      satDataSet = new StorageDataSet();
      unitHierDataSet = storageDataSet9 = new StorageDataSet();
      lookupDataSet = storageDataSet12 = new StorageDataSet();
      auxLookupDataSet = storageDataSet13 = new StorageDataSet();
      // Id columns are hidden from grids and joined to code and name columns. The user edits the
      // code or picks a name, and the listeners keep the id in step.
      Column unitIdColumn = new Column();
      unitIdColumn.setModel("TFN.UNIT_ID");
      unitIdColumn.setVisible(0);
      Column unitCodeColumn = new Column();
      unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
      unitCodeColumn.setVisible(0);
      Column unitNameColumn = new Column();
      unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
      unitNameColumn.setVisible(0);
      Column fsclUnitIdColumn = new Column();
      fsclUnitIdColumn.setModel("TFN.FSCL_UNIT_ID");
      fsclUnitIdColumn.setVisible(0);
      Column fsclUnitCodeColumn = new Column();
      fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
      Column fsclUnitNameColumn = new Column();
      fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
      Column unitHierIdColumn = new Column();
      // Changing the unit hierarchy id fires a listener, so any value written here, including one
      // written while a row loads, can trigger that listener's side effects.
      unitHierIdColumn.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
      unitHierIdColumn.setVisible(0);
      unitHierIdColumn.setModel("TFN.UNIT_HIER_ID");
      Column unitHierNameColumn = new Column();
      // Pick list: UNIT_HIER_ID on this row is matched to UNIT_HIER_ID in unitHierDataSet, and
      // UNIT_HIER_NAME is shown. Choosing a name writes the matching id back into the row.
      unitHierNameColumn.setPickList(new PickListDescriptor(unitHierDataSet, new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"}, new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
      unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
      Column tfnNumColumn = new Column();
      tfnNumColumn.setModel("TFN.TFN_NUM");
      Column docDateColumn = new Column();
      docDateColumn.setModel("TFN.DOC_DATE");
      Column fsclDateColumn = new Column();
      fsclDateColumn.setModel("TFN.FSCL_DATE");
      Column tfnTypeColumn = new Column();
      tfnTypeColumn.setModel("TFN.TFN_TYPE");
      // The type listener is attached before the description pick list, so a type chosen through
      // TFN_TYPE_DESC still reaches it through the id column.
      tfnTypeColumn.addColumnChangeListener(new MasterDataSetTfnTypeColumnChangeListener());
      tfnTypeColumn.setVisible(0);
      Column tfnTypeDescColumn = new Column();
      tfnTypeDescColumn.setModel("TFN_TYPE.TFN_TYPE_DESC");
      // TFN_TYPE_DESC shows DESCRIPTION from tfnTypeDataSet. Picking a description writes TFN_TYPE
      // back into the row. If the type code is not in tfnTypeDataSet, the description stays blank.
      tfnTypeDescColumn.setPickList(new PickListDescriptor(tfnTypeDataSet, new String[] {"TFN_TYPE"}, new String[] {"DESCRIPTION"}, new String[] {"TFN_TYPE"},"DESCRIPTION", true));
      Column delivFsclUnitIdColumn = new Column();
      delivFsclUnitIdColumn.setModel("TFN.DELIV_FSCL_UNIT_ID");
      delivFsclUnitIdColumn.setVisible(0);
      Column delivFsclUnitCodeColumn = new Column();
      delivFsclUnitCodeColumn.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE");
      // Codes typed here are forced to upper case, so a lower-case entry still matches stored codes.
      delivFsclUnitCodeColumn.setCharacterCase(CharacterCase.upperCase);
      Column delivFsclUnitNameColumn = new Column();
      delivFsclUnitNameColumn.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");
      Column delivUnitIdColumn = new Column();
      delivUnitIdColumn.setVisible(0);
      delivUnitIdColumn.setModel("TFN.DELIV_UNIT_ID");
      Column delivUnitCodeColumn = new Column();
      delivUnitCodeColumn.setModel("DELIV_UNIT.DELIV_UNIT_CODE");
      // Issuing and receiving unit code and name are read-only. They only follow from the chosen
      // warehouse or from loaded data.
      delivUnitCodeColumn.setEditable(false);
      Column delivUnitNameColumn = new Column();
      delivUnitNameColumn.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
      delivUnitNameColumn.setEditable(false);
      Column delivWarehIdColumn = new Column();
      delivWarehIdColumn.setModel("TFN.DELIV_WAREH_ID");
      // Two listeners watch the issuing warehouse: one on the id and one on the number. Editing
      // either one can cause work on the other, so any new logic must tolerate being called twice.
      delivWarehIdColumn.addColumnChangeListener(new MasterDataSetDelivWarehIdColumnChangeListener());
      delivWarehIdColumn.setVisible(0);
      Column delivWarehNumColumn = new Column();
      delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
      delivWarehNumColumn.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
      // The custom edit listener drives the find button beside the warehouse number field. JdbButton
      // is bound to the same column, so clicking it raises this listener.
      delivWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
      Column delivWarehNameColumn = new Column();
      delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
      Column rcvFsclUnitIdColumn = new Column();
      rcvFsclUnitIdColumn.setModel("TFN.RCV_FSCL_UNIT_ID");
      rcvFsclUnitIdColumn.setVisible(0);
      Column rcvFsclUnitCodeColumn = new Column();
      rcvFsclUnitCodeColumn.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE");
      Column rcvFsclUnitNameColumn = new Column();
      rcvFsclUnitNameColumn.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME");
      Column rcvUnitIdColumn = new Column();
      rcvUnitIdColumn.setVisible(0);
      rcvUnitIdColumn.setModel("TFN.RCV_UNIT_ID");
      Column rcvUnitCodeColumn = new Column();
      rcvUnitCodeColumn.setEditable(false);
      rcvUnitCodeColumn.setModel("RCV_UNIT.RCV_UNIT_CODE");
      Column rcvUnitNameColumn = new Column();
      rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
      rcvUnitNameColumn.setEditable(false);
      Column rcvWarehIdColumn = new Column();
      rcvWarehIdColumn.setModel("TFN.RCV_WAREH_ID");
      rcvWarehIdColumn.setVisible(0);
      Column rcvWarehNumColumn = new Column();
      rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
      // The receiving warehouse has no id listener, unlike the issuing one. Only a change to its
      // number is observed.
      rcvWarehNumColumn.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
      rcvWarehNumColumn.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
      Column rcvWarehNameColumn = new Column();
      rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
      Column drDiffJgdColumn = new Column();
      drDiffJgdColumn.setModel("TFN.DR_DIFF_JGD");
      drDiffJgdColumn.setVisible(0);
      Column drDiffJgdDescColumn = new Column();
      drDiffJgdDescColumn.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
      // The boolean-style lookups (BXI_ENABLED, EFFECTIVE, SUSPENDED, CANCELLED) all share
      // booleanDataSet. Changing the codes in that one set changes every one of these descriptions.
      drDiffJgdDescColumn.setPickList(new PickListDescriptor(drDiffJgdDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DR_DIFF_JGD"},"DESCRIPTION", true));
      Column reqdDateColumn = new Column();
      reqdDateColumn.setModel("TFN.REQD_DATE");
      Column delivMthdColumn = new Column();
      delivMthdColumn.setModel("TFN.DELIV_MTHD");
      delivMthdColumn.setVisible(0);
      Column delivMthdDescColumn = new Column();
      delivMthdDescColumn.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
      delivMthdDescColumn.setPickList(new PickListDescriptor(delivMthdDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DELIV_MTHD"},"DESCRIPTION", true));
      Column delivPstdColumn = new Column();
      delivPstdColumn.setModel("TFN.DELIV_PSTD");
      Column delivPvnColumn = new Column();
      delivPvnColumn.setModel("TFN.DELIV_PVN");
      Column delivCtyColumn = new Column();
      delivCtyColumn.setModel("TFN.DELIV_CTY");
      Column delivDistColumn = new Column();
      delivDistColumn.setModel("TFN.DELIV_DIST");
      Column delivAddrColumn = new Column();
      delivAddrColumn.setModel("TFN.DELIV_ADDR");
      // DELIV_ADDR has a custom edit listener, so the button beside the address field opens an
      // external picker and does not edit the text in place.
      delivAddrColumn.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());
      Column rcvrNameColumn = new Column();
      rcvrNameColumn.setModel("TFN.RCVR_NAME");
      Column rcvrTelNumColumn = new Column();
      rcvrTelNumColumn.setModel("TFN.RCVR_TEL_NUM");
      Column bxiEnabledColumn = new Column();
      bxiEnabledColumn.setModel("TFN.BXI_ENABLED");
      // Switching BXI_ENABLED fires a listener, so the assorted tab and the detail input may react
      // every time this flag changes, including while a row loads.
      bxiEnabledColumn.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
      bxiEnabledColumn.setVisible(0);
      Column bxiEnabledDescColumn = new Column();
      bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
      bxiEnabledDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"},"DESCRIPTION", true));
      Column ttlQtyColumn = new Column();
      ttlQtyColumn.setModel("TFN.TTL_QTY");
      Column ttlBoxColumn = new Column();
      ttlBoxColumn.setModel("TFN.TTL_BOX");
      Column ttlValColumn = new Column();
      ttlValColumn.setModel("TFN.TTL_VAL");
      Column ttlTaxColumn = new Column();
      ttlTaxColumn.setModel("TFN.TTL_TAX");
      Column ttlMkvColumn = new Column();
      ttlMkvColumn.setModel("TFN.TTL_MKV");
      Column ttlWgtColumn = new Column();
      ttlWgtColumn.setModel("TFN.TTL_WGT");
      Column ttlDelivQtyColumn = new Column();
      ttlDelivQtyColumn.setModel("TFN.TTL_DELIV_QTY");
      Column ttlDelivBoxColumn = new Column();
      ttlDelivBoxColumn.setModel("TFN.TTL_DELIV_BOX");
      Column ttlDelivValColumn = new Column();
      ttlDelivValColumn.setModel("TFN.TTL_DELIV_VAL");
      Column ttlDelivTaxColumn = new Column();
      ttlDelivTaxColumn.setModel("TFN.TTL_DELIV_TAX");
      Column ttlDelivMkvColumn = new Column();
      ttlDelivMkvColumn.setModel("TFN.TTL_DELIV_MKV");
      Column ttlDelivWgtColumn = new Column();
      ttlDelivWgtColumn.setModel("TFN.TTL_DELIV_WGT");
      Column ttlRcvQtyColumn = new Column();
      ttlRcvQtyColumn.setModel("TFN.TTL_RCV_QTY");
      Column ttlRcvBoxColumn = new Column();
      ttlRcvBoxColumn.setModel("TFN.TTL_RCV_BOX");
      Column ttlRcvValColumn = new Column();
      ttlRcvValColumn.setModel("TFN.TTL_RCV_VAL");
      Column ttlRcvTaxColumn = new Column();
      ttlRcvTaxColumn.setModel("TFN.TTL_RCV_TAX");
      Column ttlRcvMkvColumn = new Column();
      ttlRcvMkvColumn.setModel("TFN.TTL_RCV_MKV");
      Column ttlRcvWgtColumn = new Column();
      ttlRcvWgtColumn.setModel("TFN.TTL_RCV_WGT");
      Column oprIdColumn = new Column();
      oprIdColumn.setModel("TFN.OPR_ID");
      oprIdColumn.setVisible(0);
      Column oprNumColumn = new Column();
      oprNumColumn.setModel("OPR.OPR_NUM");
      Column oprNameColumn = new Column();
      oprNameColumn.setModel("OPR.OPR_NAME");
      Column opTimeColumn = new Column();
      opTimeColumn.setModel("TFN.OP_TIME");
      Column chkrIdColumn = new Column();
      chkrIdColumn.setModel("TFN.CHKR_ID");
      chkrIdColumn.setVisible(0);
      Column chkrNumColumn = new Column();
      chkrNumColumn.setModel("CHKR.CHKR_NUM");
      Column chkrNameColumn = new Column();
      chkrNameColumn.setModel("CHKR.CHKR_NAME");
      Column chkTimeColumn = new Column();
      chkTimeColumn.setModel("TFN.CHK_TIME");
      Column effectiveColumn = new Column();
      effectiveColumn.setModel("TFN.EFFECTIVE");
      effectiveColumn.setVisible(0);
      Column effectiveDescColumn = new Column();
      effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
      effectiveDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"},"DESCRIPTION", true));
      Column progressColumn = new Column();
      progressColumn.setModel("TFN.PROGRESS");
      progressColumn.setVisible(0);
      Column progressDescColumn = new Column();
      progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
      progressDescColumn.setPickList(new PickListDescriptor(progressDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"},"DESCRIPTION", true));
      Column suspendedColumn = new Column();
      suspendedColumn.setModel("TFN.SUSPENDED");
      suspendedColumn.setVisible(0);
      Column suspendedDescColumn = new Column();
      suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
      suspendedDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"},"DESCRIPTION", true));
      Column cancelledColumn = new Column();
      cancelledColumn.setModel("TFN.CANCELLED");
      cancelledColumn.setVisible(0);
      Column cancelledDescColumn = new Column();
      cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
      cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"},"DESCRIPTION", true));
      Column remarksColumn = new Column();
      remarksColumn.setModel("TFN.REMARKS");
      // Footer totals: these reuse the TFN.TTL_QTY and TFN.TTL_VAL models but are renamed, so they
      // do not clash with the row columns. With a null group they sum over every master row loaded
      // in the list, not just the current note. Example: three loaded notes with TTL_QTY 10, 5 and 0
      // show 15.
      Column ttlQtySumColumn = new Column();
      ttlQtySumColumn.setModel("TFN.TTL_QTY");
      ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
      ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
      // Calc type 2 goes with setAgg. Without it the sum descriptor would not be evaluated.
      ttlQtySumColumn.setCalcType( 2);
      Column ttlValSumColumn = new Column();
      ttlValSumColumn.setModel("TFN.TTL_VAL");
      ttlValSumColumn.setColumnName("TTL_VAL_SUM");
      ttlValSumColumn.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
      ttlValSumColumn.setCalcType( 2);

      // Columns are set in a single call, and a column's position in this array is its default
      // position in grids. Every name bound to a control below must appear here, or binding by name
      // will fail at run time.
      this.masterDataSet.setColumns(new Column[] {tfnNumColumn, docDateColumn, fsclDateColumn, unitIdColumn, unitCodeColumn,
                                           unitNameColumn, fsclUnitIdColumn, fsclUnitCodeColumn, fsclUnitNameColumn,
                                           tfnTypeColumn, tfnTypeDescColumn, unitHierIdColumn, unitHierNameColumn, rcvWarehIdColumn,
                                           delivWarehIdColumn, delivFsclUnitIdColumn, delivFsclUnitCodeColumn,
                                           delivFsclUnitNameColumn, rcvFsclUnitIdColumn, rcvFsclUnitCodeColumn, rcvFsclUnitNameColumn,
                                           delivUnitIdColumn, delivUnitCodeColumn, delivUnitNameColumn, delivWarehNumColumn,
                                           delivWarehNameColumn, rcvUnitIdColumn, rcvUnitCodeColumn, rcvUnitNameColumn,
                                           rcvWarehNumColumn, rcvWarehNameColumn, drDiffJgdColumn, drDiffJgdDescColumn,
                                           reqdDateColumn, delivMthdColumn, delivMthdDescColumn, delivPstdColumn, delivPvnColumn,
                                           delivCtyColumn, delivDistColumn, delivAddrColumn,
                                           rcvrNameColumn, rcvrTelNumColumn, bxiEnabledColumn, bxiEnabledDescColumn, ttlQtyColumn,
                                           ttlBoxColumn, ttlValColumn, ttlTaxColumn,
                                           ttlMkvColumn, ttlWgtColumn, ttlDelivQtyColumn, ttlDelivBoxColumn, ttlDelivValColumn,
                                           ttlDelivTaxColumn, ttlDelivMkvColumn, ttlDelivWgtColumn,
                                           ttlRcvQtyColumn, ttlRcvBoxColumn, ttlRcvValColumn, ttlRcvTaxColumn, ttlRcvMkvColumn,
                                           ttlRcvWgtColumn, oprIdColumn, oprNumColumn,
                                           oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,
                                           effectiveColumn, effectiveDescColumn,
                                           progressColumn, progressDescColumn, suspendedColumn, suspendedDescColumn, cancelledColumn,
                                           cancelledDescColumn, remarksColumn, ttlQtySumColumn, ttlValSumColumn});
      // The data set must be open before controls bind to it and before detail or list logic reads
      // it.
      this.masterDataSet.open();

      // This local shadows the field on purpose, so the many bindings below read the same instance
      // without repeating this.
      StorageDataSet masterDataSet = this.masterDataSet;
      colorDataSet = new StorageDataSet();
      specDataSet = new StorageDataSet();
      Column detailProdIdColumn = new Column();
      detailProdIdColumn.setModel("TFN_DTL.PROD_ID");
      detailProdIdColumn.setVisible(0);
      Column detailProdCodeColumn = new Column();
      detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
      // Product code has both change and custom edit listeners. Typing a code and picking from a
      // dialog both end in the same change handling.
      detailProdCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
      detailProdCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
      detailProdCodeColumn.setCustomEditable(true);
      Column detailProdClsIdColumn = new Column();
      detailProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
      detailProdClsIdColumn.setVisible(0);
      Column detailProdClsCodeColumn = new Column();
      detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
      detailProdClsCodeColumn.setCustomEditable(true);
      detailProdClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
      detailProdClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
      // The class code is hidden but still editable through its custom editor, so its listeners stay
      // active in spread-out or assisted views that show it.
      detailProdClsCodeColumn.setVisible(0);
      Column detailProdNameColumn = new Column();
      detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
      detailProdNameColumn.setEditable(false);
      Column detailSpecGrpIdColumn = new Column();
      detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
      detailSpecGrpIdColumn.setVisible(0);
      Column detailQtyDigitColumn = new Column();
      detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
      detailQtyDigitColumn.setVisible(0);
      Column detailColorIdColumn = new Column();
      detailColorIdColumn.setModel("PRODUCT.COLOR_ID");
      detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
      detailColorIdColumn.setVisible(0);
      Column detailColorCodeColumn = new Column();
      detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
      detailColorCodeColumn.setCustomEditable(true);
      detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
      // Colour code is a lookup-style column (calc type 3) backed by colorDataSet through COLOR_ID.
      // Its value comes from the id and is not stored separately.
      detailColorCodeColumn.setCalcType( 3);
      detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"},"COLOR_CODE", true));
      detailColorCodeColumn.setVisible(0);
      Column detailColorNameColumn = new Column();
      detailColorNameColumn.setModel("COLOR.COLOR_NAME");
      detailColorNameColumn.setEditable(false);
      // Colour name, spec code, spec number and spec name are all shown through pick lists keyed by
      // id. When colorDataSet or specDataSet does not hold the row's id, they show blank and do not
      // fail.
      detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"},"COLOR_NAME", true));
      Column detailSpecIdColumn = new Column();
      detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
      detailSpecIdColumn.setVisible(0);
      Column detailSpecCodeColumn = new Column();
      detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
      detailSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"},"SPEC_CODE", true));
      detailSpecCodeColumn.setVisible(0);
      Column detailSpecNumColumn = new Column();
      detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
      detailSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"},"SPEC_NUM", true));
      detailSpecNumColumn.setVisible(0);
      Column detailSpecNameColumn = new Column();
      detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
      detailSpecNameColumn.setEditable(false);
      detailSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"},"SPEC_NAME", true));
      Column detailEditionColumn = new Column();
      detailEditionColumn.setModel("PRODUCT.EDITION");
      detailEditionColumn.setCustomEditable(true);
      detailEditionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
      detailEditionColumn.setVisible(0);
      Column detailEditionDescColumn = new Column();
      detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
      detailEditionDescColumn.setEditable(false);
      detailEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"},"DESCRIPTION", true));
      Column detailLineNumColumn = new Column();
      detailLineNumColumn.setModel("TFN_DTL.LINE_NUM");
      detailLineNumColumn.setVisible(0);
      Column detailRowNumColumn = new Column();
      detailRowNumColumn.setModel("TFN_DTL.ROW_NUM");
      detailRowNumColumn.setVisible(0);
      Column detailUnitPriceColumn = new Column();
      detailUnitPriceColumn.setModel("TFN_DTL.UNIT_PRICE");
      // The unit price cannot be edited in the detail grid, yet it still has a change listener. It
      // reacts to values set in code, such as when a product is resolved.
      detailUnitPriceColumn.setEditable(false);
      detailUnitPriceColumn.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
      Column detailTaxRateColumn = new Column();
      detailTaxRateColumn.setModel("TFN_DTL.TAX_RATE");
      // Tax rate, discount rate, final price, market unit price and quantity each have a listener.
      // Changing any one of them can lead to others being recalculated. A listener that writes back
      // into a column it also watches risks a loop, so any new cross-update needs a guard.
      detailTaxRateColumn.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
      Column detailDiscRateColumn = new Column();
      detailDiscRateColumn.setModel("TFN_DTL.DISC_RATE");
      detailDiscRateColumn.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
      Column detailFnlPriceColumn = new Column();
      detailFnlPriceColumn.setModel("TFN_DTL.FNL_PRICE");
      detailFnlPriceColumn.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
      Column detailMkUnitPriceColumn = new Column();
      detailMkUnitPriceColumn.setModel("TFN_DTL.MK_UNIT_PRICE");
      detailMkUnitPriceColumn.setEditable(false);
      detailMkUnitPriceColumn.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
      Column detailQtyColumn = new Column();
      detailQtyColumn.setModel("TFN_DTL.QTY");
      detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
      // Value, tax and market value are read-only because they are derived from price and quantity
      // by the listeners. Only TAX has its own listener among them.
      Column detailValColumn = new Column();
      detailValColumn.setModel("TFN_DTL.VAL");
      detailValColumn.setEditable(false);
      Column detailTaxColumn = new Column();
      detailTaxColumn.setModel("TFN_DTL.TAX");
      detailTaxColumn.setEditable(false);
      detailTaxColumn.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
      Column detailMkvColumn = new Column();
      detailMkvColumn.setModel("TFN_DTL.MKV");
      detailMkvColumn.setEditable(false);
      // Issued and received amounts are read-only on this form. They are only shown here.
      Column detailDelivQtyColumn = new Column();
      detailDelivQtyColumn.setModel("TFN_DTL.DELIV_QTY");
      detailDelivQtyColumn.setEditable(false);
      Column detailDelivValColumn = new Column();
      detailDelivValColumn.setModel("TFN_DTL.DELIV_VAL");
      detailDelivValColumn.setEditable(false);
      Column detailDelivTaxColumn = new Column();
      detailDelivTaxColumn.setModel("TFN_DTL.DELIV_TAX");
      detailDelivTaxColumn.setEditable(false);
      Column detailDelivMkvColumn = new Column();
      detailDelivMkvColumn.setModel("TFN_DTL.DELIV_MKV");
      detailDelivMkvColumn.setEditable(false);
      Column detailRcvQtyColumn = new Column();
      detailRcvQtyColumn.setModel("TFN_DTL.RCV_QTY");
      detailRcvQtyColumn.setEditable(false);
      Column detailRcvValColumn = new Column();
      detailRcvValColumn.setModel("TFN_DTL.RCV_VAL");
      detailRcvValColumn.setEditable(false);
      Column detailRcvTaxColumn = new Column();
      detailRcvTaxColumn.setModel("TFN_DTL.RCV_TAX");
      detailRcvTaxColumn.setEditable(false);
      Column detailRcvMkvColumn = new Column();
      detailRcvMkvColumn.setModel("TFN_DTL.RCV_MKV");
      detailRcvMkvColumn.setEditable(false);
      Column detailRemarksColumn = new Column();
      detailRemarksColumn.setModel("TFN_DTL.REMARKS");
      // MAX_LINE_NUM holds the largest LINE_NUM over all detail rows, so a new row can take the next
      // number. Example: with lines 1, 2 and 5 present it holds 5, and the next line gets 6. With no
      // rows it is empty, so callers must treat that as zero.
      Column detailMaxLineNumColumn = new Column();
      detailMaxLineNumColumn.setVisible(0);
      detailMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      detailMaxLineNumColumn.setCalcType( 2);
      detailMaxLineNumColumn.setScale(0);
      // Precision 6 and scale 0 make this a whole number of up to six digits. That caps line numbers
      // at 999999.
      detailMaxLineNumColumn.setPrecision(6);
      detailMaxLineNumColumn.setDataType(10);
      detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
      // MAX_ROW_NUM plays the same role for ROW_NUM, which is numbered separately from LINE_NUM.
      Column detailMaxRowNumColumn = new Column();
      detailMaxRowNumColumn.setVisible(0);
      detailMaxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
      detailMaxRowNumColumn.setCalcType( 2);
      detailMaxRowNumColumn.setScale(0);
      detailMaxRowNumColumn.setPrecision(6);
      detailMaxRowNumColumn.setDataType(10);
      detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");
      // Detail sums with a null group span every row in detailDataSet. That data set holds only the
      // current note's lines, so the labels show per-note totals.
      Column detailQtySumColumn = new Column();
      detailQtySumColumn.setModel("TFN_DTL.QTY");
      detailQtySumColumn.setColumnName("QTY_SUM");
      detailQtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
      detailQtySumColumn.setCalcType( 2);
      Column detailValSumColumn = new Column();
      detailValSumColumn.setModel("TFN_DTL.VAL");
      detailValSumColumn.setColumnName("VAL_SUM");
      detailValSumColumn.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
      detailValSumColumn.setCalcType( 2);
      Column detailMkvSumColumn = new Column();
      detailMkvSumColumn.setModel("TFN_DTL.MKV");
      detailMkvSumColumn.setColumnName("MKV_SUM");
      detailMkvSumColumn.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
      detailMkvSumColumn.setCalcType( 2);
      Column detailTaxSumColumn = new Column();
      detailTaxSumColumn.setModel("TFN_DTL.TAX");
      detailTaxSumColumn.setColumnName("TAX_SUM");
      detailTaxSumColumn.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
      detailTaxSumColumn.setCalcType( 2);

      // The order in this array is the default grid order for the detail table. Hidden columns may
      // sit anywhere in it.
      detailDataSet.setColumns(new Column[] {detailProdIdColumn, detailProdCodeColumn, detailProdClsIdColumn,
            detailProdClsCodeColumn, detailProdNameColumn, detailSpecGrpIdColumn, detailQtyDigitColumn,
            detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn, detailSpecIdColumn, detailSpecCodeColumn,
            detailSpecNumColumn, detailSpecNameColumn, detailEditionColumn, detailEditionDescColumn, detailLineNumColumn,
            detailRowNumColumn, detailUnitPriceColumn, detailTaxRateColumn, detailDiscRateColumn, detailFnlPriceColumn,
            detailMkUnitPriceColumn, detailQtyColumn, detailValColumn, detailMkvColumn, detailTaxColumn,
            detailDelivQtyColumn, detailDelivValColumn, detailDelivMkvColumn, detailDelivTaxColumn, detailRcvQtyColumn,
            detailRcvValColumn, detailRcvMkvColumn, detailRcvTaxColumn, detailRemarksColumn, detailMaxLineNumColumn,
            detailMaxRowNumColumn, detailQtySumColumn, detailValSumColumn, detailMkvSumColumn, detailTaxSumColumn});
      detailDataSet.open();
      // The navigation listener is added after open so it does not fire on the empty initial state.
      detailDataSet.addNavigationListener(new DeatilDataSetNavigationListener());

      // bxiDataSet holds assorted (box) lines. It repeats many TFN_DTL models, so the same product,
      // price and quantity rules apply per box line.
      bxiDataSet = bxiStorageDataSet = new StorageDataSet();
      Column bxiProdIdColumn = new Column();
      bxiProdIdColumn.setModel("TFN_DTL.PROD_ID");
      bxiProdIdColumn.setVisible(0);
      Column bxiProdCodeColumn = new Column();
      bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
      bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
      bxiProdCodeColumn.setCustomEditable(true);
      Column bxiProdClsIdColumn = new Column();
      bxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
      bxiProdClsIdColumn.setVisible(0);
      Column bxiProdClsCodeColumn = new Column();
      bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
      bxiProdClsCodeColumn.setCustomEditable(true);
      bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
      bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
      Column bxiProdNameColumn = new Column();
      bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
      bxiProdNameColumn.setEditable(false);
      Column bxiSpecGrpIdColumn = new Column();
      bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
      bxiSpecGrpIdColumn.setVisible(0);
      Column bxiQtyDigitColumn = new Column();
      bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
      bxiQtyDigitColumn.setVisible(0);
      Column bxiColorIdColumn = new Column();
      bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
      bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
      bxiColorIdColumn.setVisible(0);
      Column bxiColorCodeColumn = new Column();
      bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
      bxiColorCodeColumn.setCustomEditable(true);
      bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
      bxiColorCodeColumn.setVisible(0);
      bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"},"COLOR_CODE", true));
      Column bxiColorNameColumn = new Column();
      bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
      bxiColorNameColumn.setEditable(false);
      bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"},"COLOR_NAME", true));
      Column bxiEditionColumn = new Column();
      bxiEditionColumn.setModel("PRODUCT.EDITION");
      bxiEditionColumn.setCustomEditable(true);
      bxiEditionColumn.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
      bxiEditionColumn.setVisible(0);
      Column bxiEditionDescColumn = new Column();
      bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
      bxiEditionDescColumn.setEditable(false);
      bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"},"DESCRIPTION", true));
      // EGN_STR and SAT_ID identify the assortment that a box line uses. Both are hidden and are
      // kept up by logic outside this method.
      Column bxiEgnStrColumn = new Column();
      bxiEgnStrColumn.setModel("TFN_BXI.EGN_STR");
      bxiEgnStrColumn.setVisible(0);
      Column bxiLineNumColumn = new Column();
      bxiLineNumColumn.setModel("TFN_BXI.LINE_NUM");
      bxiLineNumColumn.setVisible(0);
      Column bxiSatIdColumn = new Column();
      bxiSatIdColumn.setModel("TFN_BXI.SAT_ID");
      bxiSatIdColumn.setVisible(0);
      Column bxiSatNumColumn = new Column();
      bxiSatNumColumn.setModel("SAT.SAT_NUM");
      Column bxiSatNameColumn = new Column();
      bxiSatNameColumn.setModel("SAT.SAT_NAME");
      bxiSatNameColumn.setPickList(new PickListDescriptor(satDataSet, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {"SAT_ID"},"SAT_NAME", true));
      bxiSatNameColumn.setEditable(false);
      bxiSatNameColumn.setVisible(0);
      // The box spec columns reuse SPEC models but are renamed BLK_SPEC_*, so they do not collide
      // with the product's own SPEC_ID and SPEC_NUM in the same row.
      Column bxiBlkSpecIdColumn = new Column();
      bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
      bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
      bxiBlkSpecIdColumn.setVisible(0);
      Column bxiBlkSpecNumColumn = new Column();
      bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
      bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
      bxiBlkSpecNumColumn.setCustomEditable(true);
      bxiBlkSpecNumColumn.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
      bxiBlkSpecNumColumn.setVisible(0);
      Column bxiBlkSpecNameColumn = new Column();
      bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
      bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
      bxiBlkSpecNameColumn.setEditable(false);
      // The pick list matches this row's BLK_SPEC_ID against SPEC_ID in specDataSet. The target key
      // differs in name from the source key, so renaming either one breaks the lookup.
      bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"BLK_SPEC_ID"},"SPEC_NAME", true));
      bxiBlkSpecNameColumn.setVisible(0);
      Column bxiUnitCodeColumn = new Column();
      bxiUnitCodeColumn.setEditable(false);
      bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
      Column bxiUnitNameColumn = new Column();
      bxiUnitNameColumn.setEditable(false);
      bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
      Column bxiUnitQtyColumn = new Column();
      bxiUnitQtyColumn.setModel("TFN_BXI.UNIT_QTY");
      bxiUnitQtyColumn.setVisible(0);
      Column bxiBoxColumn = new Column();
      bxiBoxColumn.setModel("TFN_BXI.BOX");
      // BOX_QTY and BOX_VAL are calculated columns (type 1), filled by a calc handler per row and
      // not stored. Example: a row with 3 boxes of 12 units each would give 36, if the handler
      // multiplies BOX by UNIT_QTY.
      Column bxiBoxQtyColumn = new Column();
      bxiBoxQtyColumn.setModel("TFN_DTL.QTY");
      bxiBoxQtyColumn.setColumnName("BOX_QTY");
      bxiBoxQtyColumn.setEditable(false);
      bxiBoxQtyColumn.setCalcType( 1);
      Column bxiBoxValColumn = new Column();
      bxiBoxValColumn.setModel("TFN_DTL.VAL");
      bxiBoxValColumn.setColumnName("BOX_VAL");
      bxiBoxValColumn.setEditable(false);
      bxiBoxValColumn.setCalcType( 1);
      Column bxiSpecIdColumn = new Column();
      bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
      bxiSpecIdColumn.setVisible(0);
      Column bxiSpecNumColumn = new Column();
      bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
      bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"},"SPEC_NUM", true));
      bxiSpecNumColumn.setVisible(0);
      // The box quantity has a listener, and unit price, market unit price, discount rate, final
      // price and tax rate are editable here and each have listeners. This differs from the detail
      // grid, where unit price is read-only.
      Column bxiQtyColumn = new Column();
      bxiQtyColumn.setModel("TFN_DTL.QTY");
      bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
      Column bxiValColumn = new Column();
      bxiValColumn.setModel("TFN_DTL.VAL");
      bxiValColumn.setEditable(false);
      Column bxiUnitPriceColumn = new Column();
      bxiUnitPriceColumn.setModel("TFN_DTL.UNIT_PRICE");
      bxiUnitPriceColumn.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
      Column bxiMkUnitPriceColumn = new Column();
      bxiMkUnitPriceColumn.setModel("TFN_DTL.MK_UNIT_PRICE");
      bxiMkUnitPriceColumn.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
      Column bxiTaxColumn = new Column();
      bxiTaxColumn.setModel("TFN_DTL.TAX");
      bxiTaxColumn.setEditable(false);
      bxiTaxColumn.setVisible(0);
      Column bxiMkvColumn = new Column();
      bxiMkvColumn.setModel("TFN_DTL.MKV");
      bxiMkvColumn.setEditable(false);
      bxiMkvColumn.setVisible(0);
      Column bxiDiscRateColumn = new Column();
      bxiDiscRateColumn.setModel("TFN_DTL.DISC_RATE");
      bxiDiscRateColumn.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
      bxiDiscRateColumn.setVisible(0);
      Column bxiFnlPriceColumn = new Column();
      bxiFnlPriceColumn.setModel("TFN_DTL.FNL_PRICE");
      bxiFnlPriceColumn.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
      bxiFnlPriceColumn.setVisible(0);
      Column bxiTaxRateColumn = new Column();
      bxiTaxRateColumn.setModel("TFN_DTL.TAX_RATE");
      bxiTaxRateColumn.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
      Column bxiDelivBoxColumn = new Column();
      bxiDelivBoxColumn.setModel("TFN_BXI.DELIV_BOX");
      Column bxiDelivBoxQtyColumn = new Column();
      bxiDelivBoxQtyColumn.setModel("TFN_DTL.DELIV_QTY");
      bxiDelivBoxQtyColumn.setColumnName("DELIV_BOX_QTY");
      bxiDelivBoxQtyColumn.setEditable(false);
      bxiDelivBoxQtyColumn.setCalcType( 1);
      Column bxiDelivBoxValColumn = new Column();
      bxiDelivBoxValColumn.setModel("TFN_DTL.DELIV_VAL");
      bxiDelivBoxValColumn.setColumnName("DELIV_BOX_VAL");
      bxiDelivBoxValColumn.setEditable(false);
      bxiDelivBoxValColumn.setCalcType( 1);
      // This belongs with the issued box column above: it is set read-only after the calculated
      // columns are defined, so issued boxes cannot be edited here.
      bxiDelivBoxColumn.setEditable(false);
      Column bxiRcvBoxColumn = new Column();
      bxiRcvBoxColumn.setModel("TFN_BXI.RCV_BOX");
      bxiRcvBoxColumn.setEditable(false);
      Column bxiRcvBoxQtyColumn = new Column();
      bxiRcvBoxQtyColumn.setModel("TFN_DTL.RCV_QTY");
      bxiRcvBoxQtyColumn.setColumnName("RCV_BOX_QTY");
      bxiRcvBoxQtyColumn.setEditable(false);
      bxiRcvBoxQtyColumn.setCalcType( 1);
      Column bxiRcvBoxValColumn = new Column();
      bxiRcvBoxValColumn.setModel("TFN_DTL.RCV_VAL");
      bxiRcvBoxValColumn.setColumnName("RCV_BOX_VAL");
      bxiRcvBoxValColumn.setEditable(false);
      bxiRcvBoxValColumn.setCalcType( 1);
      Column bxiRemarksColumn = new Column();
      bxiRemarksColumn.setModel("TFN_BXI.REMARKS");
      Column bxiMaxLineNumColumn = new Column();
      bxiMaxLineNumColumn.setVisible(0);
      bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      bxiMaxLineNumColumn.setCalcType( 2);
      bxiMaxLineNumColumn.setScale(0);
      bxiMaxLineNumColumn.setPrecision(6);
      bxiMaxLineNumColumn.setDataType(10);
      bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
      // Box sums span all rows of bxiDataSet. BOX_QTY_SUM and BOX_VAL_SUM add up the calculated
      // per-row columns, so they are only right once the calc handler has run for every row.
      Column bxiBoxSumColumn = new Column();
      bxiBoxSumColumn.setVisible(0);
      bxiBoxSumColumn.setModel("TFN_BXI.BOX");
      bxiBoxSumColumn.setColumnName("BOX_SUM");
      bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
      bxiBoxSumColumn.setCalcType( 2);
      Column bxiBoxQtySumColumn = new Column();
      bxiBoxQtySumColumn.setVisible(0);
      bxiBoxQtySumColumn.setModel("TFN_DTL.QTY");
      bxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
      bxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
      bxiBoxQtySumColumn.setCalcType( 2);
      Column bxiBoxValSumColumn = new Column();
      bxiBoxValSumColumn.setVisible(0);
      bxiBoxValSumColumn.setModel("TFN_DTL.VAL");
      bxiBoxValSumColumn.setColumnName("BOX_VAL_SUM");
      bxiBoxValSumColumn.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
      bxiBoxValSumColumn.setCalcType( 2);
      bxiDataSet.setColumns(new Column[] {bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn, bxiProdClsCodeColumn,
            bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn, bxiColorCodeColumn,
            bxiColorNameColumn, bxiEditionColumn, bxiEditionDescColumn, bxiUnitPriceColumn, bxiDiscRateColumn,
            bxiFnlPriceColumn, bxiTaxRateColumn, bxiTaxColumn, bxiMkUnitPriceColumn, bxiMkvColumn, bxiLineNumColumn,
            bxiEgnStrColumn, bxiSatIdColumn, bxiSatNumColumn, bxiSatNameColumn, bxiUnitQtyColumn, bxiBlkSpecIdColumn,
            bxiBlkSpecNumColumn, bxiBlkSpecNameColumn, bxiSpecIdColumn, bxiSpecNumColumn, bxiUnitCodeColumn,
            bxiUnitNameColumn, bxiQtyColumn, bxiValColumn, bxiBoxColumn, bxiBoxQtyColumn, bxiBoxValColumn,
            bxiDelivBoxColumn, bxiDelivBoxQtyColumn, bxiDelivBoxValColumn, bxiRcvBoxColumn, bxiRcvBoxQtyColumn,
            bxiRcvBoxValColumn, bxiRemarksColumn, bxiMaxLineNumColumn, bxiBoxSumColumn, bxiBoxQtySumColumn,
            bxiBoxValSumColumn});
      // This must be open before bxiTdDataSet wraps it further down.
      bxiDataSet.open();

      docAttrDataSet = attrDataSet = new StorageDataSet();
      // The load listener is added before the columns and open, so it also sees the first load.
      // Attribute types and values fill the two optional attribute combos, which start hidden.
      docAttrDataSet.addLoadListener(new DocAttrDataSetLoadListener());
      Column attrTypeColumn = new Column();
      attrTypeColumn.setModel("DOC_ATTR.ATTR_TYPE");
      Column attrValColumn = new Column();
      attrValColumn.setModel("DOC_ATTR.ATTR_VAL");
      docAttrDataSet.setColumns(new Column[] {attrTypeColumn, attrValColumn});
      docAttrDataSet.open();

      // The title comes from the data model caption for TFN, so it follows the model's language.
      setTitle(DataModel.getDefault().getCaption("TFN"));
      formFooterPanel.setLayout(new BorderLayout());

      GridBagLayout detailSummaryLayout = new GridBagLayout();
      // GridBag spacing: fixed 5-pixel rows and columns alternate with 0-width cells that size to
      // their content. Controls are placed only at odd columns and the inner indexes. Example: label
      // at column 1, field at 2, gap at 3.
      detailSummaryLayout.rowHeights = new int[] {5, 0, 5};
      detailSummaryLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
      detailSummaryExtendedPanel.setLayout(detailSummaryLayout);

      // A resize weight of 0 gives all extra height to the lower pane when the split pane grows.
      formPane.setResizeWeight(0.0);

      GridBagLayout masterLayout = new GridBagLayout();
      masterLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
      masterLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
      masterPanel.setLayout(masterLayout);

      // Preferred sizes are multiples of row height, so they scale with font size. Example: a row
      // height of 20 gives the list 240 by 200 pixels.
      listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
      detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));

      GridBagLayout footerExtendedLayout = new GridBagLayout();
      footerExtendedLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
      footerExtendedPanel.setLayout(footerExtendedLayout);

      tfnNumLabel = new JLabel();
      tfnNumLabel.setText(DataModel.getDefault().getLabel("TFN.TFN_NUM"));
      masterPanel.add(tfnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      tfnNumField = docNumberField = new JdbTextField();
      tfnNumField.setDataSet(masterDataSet);
      tfnNumField.setEditable(false);
      tfnNumField.setColumnName("TFN_NUM");
      tfnNumField.setColumns(8);
      masterPanel.add(tfnNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      docDateLabel = new JLabel();
      docDateLabel.setText(DataModel.getDefault().getLabel("TFN.DOC_DATE"));
      masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      docDateField = new JdbTextField();
      docDateField.setDataSet(masterDataSet);
      docDateField.setColumnName("DOC_DATE");
      docDateField.setEditable(false);
      docDateField.setColumns(8);
      masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      tfnTypeLabel = new JLabel();
      tfnTypeLabel.setForeground(SystemColor.activeCaption);
      tfnTypeLabel.setText(DataModel.getDefault().getLabel("TFN.TFN_TYPE"));
      masterPanel.add(tfnTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      tfnTypeCombo = new JdbComboBox();
      tfnTypeCombo.setDataSet(masterDataSet);
      tfnTypeCombo.setColumnName("TFN_TYPE_DESC");
      // The prototype value of eight 'A' characters fixes the combo width, so it does not resize to
      // the longest description.
      tfnTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
      masterPanel.add(tfnTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivWarehNumLabel = new JLabel();
      delivWarehNumLabel.setForeground(SystemColor.activeCaption);
      delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
      masterPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
      delivWarehNumPanel = new JPanel();
      delivWarehNumPanel.setLayout(new BorderLayout());
      masterPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      delivWarehNumField = new JdbTextField();
      delivWarehNumField.setDataSet(masterDataSet);
      delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
      delivWarehNumPanel.add(delivWarehNumField);
      delivWarehNumButton = new JdbButton();
      delivWarehNumButton.setDataSet(masterDataSet);
      delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
      delivWarehNumButton.setMargin(new Insets(0,0,0,0));
      // The icon is loaded from the classpath. If the resource is missing, getResource returns null
      // and constructing the ImageIcon fails, which aborts building the frame.
      delivWarehNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
      delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);
      delivWarehNameLabel = new JLabel();
      delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
      masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      delivWarehNameField = new JdbTextField();
      delivWarehNameField.setDataSet(masterDataSet);
      delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
      delivWarehNameField.setEditable(false);
      masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      tfnAttr1Label = new JLabel();
      // The attribute label and combo start hidden. They are meant to be shown only when document
      // attributes are loaded.
      tfnAttr1Label.setVisible(false);
      tfnAttr1Label.setText(DataModel.getDefault().getLabel("TFN.TFN_ATTR_1"));
      masterPanel.add(tfnAttr1Label, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      tfnAttr1Combo = new JdbComboBox();
      tfnAttr1Combo.setVisible(false);
      masterPanel.add(tfnAttr1Combo, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      rcvWarehNumLabel = new JLabel();
      rcvWarehNumLabel.setForeground(SystemColor.activeCaption);
      rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
      masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      rcvWarehNumPanel = new JPanel();
      rcvWarehNumPanel.setLayout(new BorderLayout());
      masterPanel.add(rcvWarehNumPanel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      rcvWarehNumField = new JdbTextField();
      rcvWarehNumField.setDataSet(masterDataSet);
      rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
      rcvWarehNumPanel.add(rcvWarehNumField);
      rcvWarehNumButton = new JdbButton();
      rcvWarehNumButton.setDataSet(masterDataSet);
      rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
      rcvWarehNumButton.setMargin(new Insets(0,0,0,0));
      rcvWarehNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
      rcvWarehNumPanel.add(rcvWarehNumButton, BorderLayout.EAST);
      rcvWarehNameLabel = new JLabel();
      rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
      masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      rcvWarehNameField = new JdbTextField();
      rcvWarehNameField.setDataSet(masterDataSet);
      rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
      rcvWarehNameField.setEditable(false);
      masterPanel.add(rcvWarehNameField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      tfnAttr2Label = new JLabel();
      tfnAttr2Label.setVisible(false);
      tfnAttr2Label.setText(DataModel.getDefault().getLabel("TFN.TFN_ATTR_2"));
      masterPanel.add(tfnAttr2Label, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      tfnAttr2Combo = new JdbComboBox();
      tfnAttr2Combo.setVisible(false);
      masterPanel.add(tfnAttr2Combo, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      summaryTtlQtyLabel = new JLabel();
      detailSummaryExtendedPanel.add(summaryTtlQtyLabel,
            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_QTY"));
      qtySumLabel = new JdbLabel();
      qtySumLabel.setDataSet(detailDataSet);
      qtySumLabel.setColumnName("QTY_SUM");
      detailSummaryExtendedPanel.add(qtySumLabel,
            new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      summaryTtlValLabel = detailTtlValLabel = new JLabel();
      detailSummaryExtendedPanel.add(summaryTtlValLabel,
            new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      summaryTtlValLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_VAL"));
      valSumLabel = dbLabel4 = new JdbLabel();
      valSumLabel.setDataSet(detailDataSet);
      valSumLabel.setColumnName("VAL_SUM");
      detailSummaryExtendedPanel.add(valSumLabel,
            new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      summaryTtlTaxLabel = detailTtlTaxLabel = new JLabel();
      detailSummaryExtendedPanel.add(summaryTtlTaxLabel,
            new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      summaryTtlTaxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_TAX"));
      taxSumLabel = dbLabel3 = new JdbLabel();
      taxSumLabel.setDataSet(detailDataSet);
      taxSumLabel.setColumnName("TAX_SUM");
      detailSummaryExtendedPanel.add(taxSumLabel,
            new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      summaryTtlMkvLabel = detailTtlMkvLabel = new JLabel();
      detailSummaryExtendedPanel.add(summaryTtlMkvLabel,
            new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      summaryTtlMkvLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_MKV"));
      mkvSumLabel = dbLabel2 = new JdbLabel();
      mkvSumLabel.setDataSet(detailDataSet);
      mkvSumLabel.setColumnName("MKV_SUM");
      detailSummaryExtendedPanel.add(mkvSumLabel,
            new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      bxiPanel = new JPanel();
      bxiPanel.setLayout(new BorderLayout());
      // The assorted tab is added first, so it takes the next index in detailPane after any tabs the
      // base frame already added.
      detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
            DataModel.getDefault().getCaption("ASSORTED")), null, bxiPanel, null);
      bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
            DataModel.getDefault().getCaption("BXI")));
      bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
      bxiNewButton = new JButton();
      bxiNewButton.setAction(bxiNewAction);
      // The text is cleared after setAction, because setAction copies the action's name onto the
      // button. Only the icon stays visible.
      bxiNewButton.setText("");
      bxiToolBar.add(bxiNewButton);
      bxiDeleteButton = new JButton();
      bxiDeleteButton.setAction(bxiDeleteAction);
      bxiDeleteButton.setText("");
      bxiToolBar.add(bxiDeleteButton);
      bxiClearButton = new JButton();
      bxiClearButton.setAction(bxiClearAction);
      bxiClearButton.setText("");
      bxiToolBar.add(bxiClearButton);
      bxiBatchButton = new JButton();
      bxiBatchButton.setAction(bxiBatchAction);
      bxiBatchButton.setText("");
      bxiToolBar.add(bxiBatchButton);
      bxiTableScrollPane = new TableScrollPane();
      bxiPanel.add(bxiTableScrollPane);
      bxiTable = boxTable = new JdbTable();
      bxiTable.setName("bxiTable");
      // detailTdDataSet is created here although it is not bound in this method. Its navigation and
      // key validation listeners are registered so any later binding gets them.
      detailTdDataSet = batchDataSet = new TdDataSet();
      detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
      detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
      bxiTdDataSet = classDataSet = bxiDetailDataSet = boxDataSet = itemDataSet = detailTdSet = new TdDataSet();
      bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
      bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
      bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
      // The load-row and store listeners translate between the flat bxiDataSet rows and the rows
      // shown in bxiTable. Attach them before setDataSet so the first load goes through them.
      bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
      bxiTdDataSet.setDataSet(bxiDataSet);
      bxiTableScrollPane.setViewportView(bxiTable);
      bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
      // The table binds to the wrapper bxiTdDataSet, not to bxiDataSet directly. Edits in the table
      // therefore pass through its key validation and column change listeners.
      bxiTable.setDataSet(bxiTdDataSet);

      bxiSouthPanel = new JPanel();
      bxiSouthPanel.setLayout(new BorderLayout());
      bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);
      bxiSummaryPanel = new JPanel();
      GridBagLayout bxiSummaryLayout = new GridBagLayout();
      bxiSummaryLayout.rowHeights = new int[] {5, 0, 5};
      bxiSummaryLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
      bxiSummaryPanel.setLayout(bxiSummaryLayout);
      bxiSouthPanel.add(bxiSummaryPanel, BorderLayout.WEST);
      bxiInputPanel = new JPanel();
      bxiInputPanel.setLayout(new BorderLayout());
      bxiSouthPanel.add(bxiInputPanel, BorderLayout.NORTH);

      bxiAssisInputCheck = new JCheckBox();
      bxiAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
      bxiAssisInputCheck.addItemListener(new BxiAssisInputCheckItemListener());
      bxiToolBar.add(bxiAssisInputCheck);

      productBxiInputPanel = new ProductBxiInputPanel();
      bxiInputPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
      // The assisted input panels start hidden. They appear only when their check box is ticked.
      productBxiInputPanel.setVisible(false);

      bxiTtlBoxLabel = new JLabel();
      bxiSummaryPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
      bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_BOX"));
      boxSumLabel = new JdbLabel();
      boxSumLabel.setDataSet(bxiTdDataSet);
      // The initial text "0" is only a placeholder. The box summary labels bind to bxiTdDataSet
      // without a column name here, so their text must be updated by other logic.
      boxSumLabel.setText("0");
      bxiSummaryPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      bxiTtlQtyLabel = new JLabel();
      bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_QTY"));
      bxiSummaryPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
      boxQtySumLabel = new JdbLabel();
      boxQtySumLabel.setDataSet(bxiTdDataSet);
      bxiSummaryPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
      boxQtySumLabel.setText("0");

      boxValLabel = new JLabel();
      boxValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_VAL"));
      bxiSummaryPanel.add(boxValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
      boxValSumLabel = new JdbLabel();
      boxValSumLabel.setDataSet(bxiTdDataSet);
      bxiSummaryPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
      boxValSumLabel.setText("0");

      lineCountPanel = new JPanel();
      GridBagLayout lineCountLayout = new GridBagLayout();
      lineCountLayout.rowHeights = new int[] {5, 0, 5};
      lineCountLayout.columnWidths = new int[] {5, 0, 0, 5};
      lineCountPanel.setLayout(lineCountLayout);
      bxiSouthPanel.add(lineCountPanel, BorderLayout.EAST);

      lineCountLabel = new JLabel();
      lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
      lineCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      lineCountValueLabel = label45 = new JLabel();
      // The line count starts at "0". It is a plain JLabel, so it never updates by itself.
      lineCountValueLabel.setText("0");
      lineCountPanel.add(lineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      detailToolBar.addSeparator();

      detailImportFromDcButton = new JButton();
      detailImportFromDcButton.setAction(detailImportFromDcAction);
      detailImportFromDcButton.setText("");
      detailToolBar.add(detailImportFromDcButton);

      detailToolBar.addSeparator();

      detailAssisInfoCheck = checkBox3 = new JCheckBox();
      detailAssisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
      detailAssisInfoCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
            DataModel.getDefault().getCaption("ASSISTANCE_INFO")));
      detailToolBar.add(detailAssisInfoCheck);

      detailAssisInputCheck = bxiCheck = new JCheckBox();
      detailAssisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
      detailAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
      detailToolBar.add(detailAssisInputCheck);

      detailSpreadedCheck = autoRefreshCheckBox = new JCheckBox();
      detailSpreadedCheck.addActionListener(new DetailSpreadedCheckActionListener());
      detailSpreadedCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
      detailToolBar.add(detailSpreadedCheck);

      basicInfoPanel = panel = new JPanel();
      GridBagLayout basicInfoLayout = new GridBagLayout();
      // All 17 rows are 5 pixels high. Components in a row are still larger than 5, because the
      // GridBag minimum only applies to empty rows.
      basicInfoLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
      basicInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
      basicInfoPanel.setLayout(basicInfoLayout);
      detailPane.addTab( DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

      fsclDateLabel = new JLabel();
      fsclDateLabel.setText(DataModel.getDefault().getLabel("TFN.FSCL_DATE"));
      basicInfoPanel.add(fsclDateLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      fsclDatePicker = datePicker = new JdbDatePicker();
      ( (JTextField) fsclDatePicker.getTextEditor()).setColumns(1);
      fsclDatePicker.setDataSet(masterDataSet);
      fsclDatePicker.setColumnName("FSCL_DATE");
      basicInfoPanel.add(fsclDatePicker,
                              new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      unitHierLabel = new JLabel();
      unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
      basicInfoPanel.add(unitHierLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      unitHierCombo = new JdbComboBox();
      unitHierCombo.setDataSet(masterDataSet);
      unitHierCombo.setColumnName("UNIT_HIER_NAME");
      // An empty prototype lets the combo size from its cell, with weight 1.0, and not from its
      // content.
      unitHierCombo.setPrototypeDisplayValue("");
      basicInfoPanel.add(unitHierCombo,
                              new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                                                GridBagConstraints.WEST,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      delivMthdLabel = new JLabel();
      delivMthdLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_MTHD"));
      basicInfoPanel.add(delivMthdLabel,
                              new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.WEST,
                                                                GridBagConstraints.NONE,
                                                                new Insets(0, 0, 0, 0), 0, 0));
      delivMthdCombo = new JdbComboBox();
      delivMthdCombo.setDataSet(masterDataSet);
      delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
      basicInfoPanel.add(delivMthdCombo,
                              new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlQtyLabel = new JLabel();
      ttlQtyLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_QTY"));
      basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlQtyField = new JdbTextField();
      ttlQtyField.setDataSet(masterDataSet);
      ttlQtyField.setColumnName("TTL_QTY");
      ttlQtyField.setColumns(8);
      ttlQtyField.setEditable(false);
      basicInfoPanel.add(ttlQtyField,
                              new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlBoxLabel = new JLabel();
      ttlBoxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_BOX"));
      basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlBoxField = new JdbTextField();
      ttlBoxField.setDataSet(masterDataSet);
      ttlBoxField.setColumnName("TTL_BOX");
      ttlBoxField.setEditable(false);
      basicInfoPanel.add(ttlBoxField,
                              new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlValLabel = new JLabel();
      ttlValLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_VAL"));
      basicInfoPanel.add(ttlValLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlValField = new JdbTextField();
      ttlValField.setDataSet(masterDataSet);
      ttlValField.setColumnName("TTL_VAL");
      ttlValField.setEditable(false);
      basicInfoPanel.add(ttlValField,
                              new GridBagConstraints(8, 3, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlTaxLabel = new JLabel();
      ttlTaxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_TAX"));
      basicInfoPanel.add(ttlTaxLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlTaxField = new JdbTextField();
      ttlTaxField.setDataSet(masterDataSet);
      ttlTaxField.setColumnName("TTL_TAX");
      ttlTaxField.setEditable(false);
      basicInfoPanel.add(ttlTaxField,
                              new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlMkvLabel = new JLabel();
      ttlMkvLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_MKV"));
      basicInfoPanel.add(ttlMkvLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlMkvField = new JdbTextField();
      ttlMkvField.setDataSet(masterDataSet);
      ttlMkvField.setColumnName("TTL_MKV");
      ttlMkvField.setEditable(false);
      basicInfoPanel.add(ttlMkvField,
                              new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlWgtLabel = new JLabel();
      ttlWgtLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_WGT"));
      basicInfoPanel.add(ttlWgtLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlWgtField = new JdbTextField();
      ttlWgtField.setDataSet(masterDataSet);
      ttlWgtField.setColumnName("TTL_WGT");
      ttlWgtField.setEditable(false);
      basicInfoPanel.add(ttlWgtField,
                              new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivQtyLabel = new JLabel();
      ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_QTY"));
      basicInfoPanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivQtyField = new JdbTextField();
      ttlDelivQtyField.setDataSet(masterDataSet);
      ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
      ttlDelivQtyField.setEditable(false);
      ttlDelivQtyField.setColumns(8);
      basicInfoPanel.add(ttlDelivQtyField,
                              new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivBoxLabel = new JLabel();
      ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_BOX"));
      basicInfoPanel.add(ttlDelivBoxLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivBoxField = new JdbTextField();
      ttlDelivBoxField.setDataSet(masterDataSet);
      ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
      ttlDelivBoxField.setEditable(false);
      basicInfoPanel.add(ttlDelivBoxField,
                              new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivValLabel = new JLabel();
      ttlDelivValLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_VAL"));
      basicInfoPanel.add(ttlDelivValLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivValField = new JdbTextField();
      ttlDelivValField.setDataSet(masterDataSet);
      ttlDelivValField.setColumnName("TTL_DELIV_VAL");
      ttlDelivValField.setEditable(false);
      basicInfoPanel.add(ttlDelivValField,
                              new GridBagConstraints(8, 7, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivTaxLabel = new JLabel();
      ttlDelivTaxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_TAX"));
      basicInfoPanel.add(ttlDelivTaxLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivTaxField = new JdbTextField();
      ttlDelivTaxField.setDataSet(masterDataSet);
      ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
      ttlDelivTaxField.setEditable(false);
      basicInfoPanel.add(ttlDelivTaxField,
                              new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivMkvLabel = new JLabel();
      ttlDelivMkvLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_MKV"));
      basicInfoPanel.add(ttlDelivMkvLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivMkvField = new JdbTextField();
      ttlDelivMkvField.setDataSet(masterDataSet);
      ttlDelivMkvField.setColumnName("TTL_DELIV_MKV");
      ttlDelivMkvField.setEditable(false);
      basicInfoPanel.add(ttlDelivMkvField,
                              new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivWgtLabel = new JLabel();
      ttlDelivWgtLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_WGT"));
      basicInfoPanel.add(ttlDelivWgtLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlDelivWgtField = new JdbTextField();
      ttlDelivWgtField.setDataSet(masterDataSet);
      ttlDelivWgtField.setColumnName("TTL_DELIV_WGT");
      ttlDelivWgtField.setEditable(false);
      basicInfoPanel.add(ttlDelivWgtField,
                              new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvQtyLabel = new JLabel();
      ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_QTY"));
      basicInfoPanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvQtyField = new JdbTextField();
      ttlRcvQtyField.setDataSet(masterDataSet);
      ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
      ttlRcvQtyField.setColumns(8);
      ttlRcvQtyField.setEditable(false);
      basicInfoPanel.add(ttlRcvQtyField,
                              new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvBoxLabel = new JLabel();
      ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_BOX"));
      basicInfoPanel.add(ttlRcvBoxLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvBoxField = new JdbTextField();
      ttlRcvBoxField.setDataSet(masterDataSet);
      ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
      ttlRcvBoxField.setEditable(false);
      basicInfoPanel.add(ttlRcvBoxField,
                              new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvValLabel = new JLabel();
      ttlRcvValLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_VAL"));
      basicInfoPanel.add(ttlRcvValLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvValField = new JdbTextField();
      ttlRcvValField.setDataSet(masterDataSet);
      ttlRcvValField.setColumnName("TTL_RCV_VAL");
      ttlRcvValField.setEditable(false);
      basicInfoPanel.add(ttlRcvValField,
                              new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvTaxLabel = new JLabel();
      ttlRcvTaxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_TAX"));
      basicInfoPanel.add(ttlRcvTaxLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvTaxField = new JdbTextField();
      ttlRcvTaxField.setDataSet(masterDataSet);
      ttlRcvTaxField.setColumnName("TTL_RCV_TAX");
      ttlRcvTaxField.setEditable(false);
      basicInfoPanel.add(ttlRcvTaxField,
                              new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvMkvLabel = new JLabel();
      ttlRcvMkvLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_MKV"));
      basicInfoPanel.add(ttlRcvMkvLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvMkvField = new JdbTextField();
      ttlRcvMkvField.setDataSet(masterDataSet);
      ttlRcvMkvField.setColumnName("TTL_RCV_MKV");
      ttlRcvMkvField.setEditable(false);
      basicInfoPanel.add(ttlRcvMkvField,
                              new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvWgtLabel = new JLabel();
      ttlRcvWgtLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_WGT"));
      basicInfoPanel.add(ttlRcvWgtLabel, new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      ttlRcvWgtField = new JdbTextField();
      ttlRcvWgtField.setDataSet(masterDataSet);
      ttlRcvWgtField.setColumnName("TTL_RCV_WGT");
      ttlRcvWgtField.setEditable(false);
      basicInfoPanel.add(ttlRcvWgtField,
                              new GridBagConstraints(8, 13, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      opTimeLabel = new JLabel();
      opTimeLabel.setText(DataModel.getDefault().getLabel("TFN.OP_TIME"));
      basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

      opTimeField = new JdbTextField();
      opTimeField.setEditable(false);
      opTimeField.setDataSet(masterDataSet);
      opTimeField.setColumnName("OP_TIME");
      basicInfoPanel.add(opTimeField,
                              new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      chkTimeLabel = new JLabel();
      chkTimeLabel.setText(DataModel.getDefault().getLabel("TFN.CHK_TIME"));
      basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

      chkTimeField = new JdbTextField();
      chkTimeField.setEditable(false);
      chkTimeField.setDataSet(masterDataSet);
      chkTimeField.setColumnName("CHK_TIME");
      basicInfoPanel.add(chkTimeField,
                              new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      basicInfoFillerPanel = new JPanel();
      // The filler in the last row takes all vertical weight, so the fields stay at the top of the
      // tab.
      basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(1, 16, 1, 1, 0.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

      otherInfoPanel = new JPanel();
      GridBagLayout otherInfoLayout = new GridBagLayout();
      otherInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
      otherInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
      otherInfoPanel.setLayout(otherInfoLayout);
      detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);

      delivUnitCodeLabel = new JLabel();
      delivUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_CODE"));
      otherInfoPanel.add(delivUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivUnitCodeField = new JdbTextField();
      delivUnitCodeField.setEditable(false);
      delivUnitCodeField.setDataSet(masterDataSet);
      delivUnitCodeField.setColumnName("DELIV_UNIT_CODE");
      otherInfoPanel.add(delivUnitCodeField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivUnitNameLabel = new JLabel();
      delivUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
      otherInfoPanel.add(delivUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivUnitNameField = new JdbTextField();
      delivUnitNameField.setEditable(false);
      delivUnitNameField.setDataSet(masterDataSet);
      delivUnitNameField.setColumnName("DELIV_UNIT_NAME");
      otherInfoPanel.add(delivUnitNameField, new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivFsclUnitCodeLabel = new JLabel();
      delivFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE"));
      otherInfoPanel.add(delivFsclUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivFsclUnitCodeField = new JdbTextField();
      delivFsclUnitCodeField.setEditable(false);
      delivFsclUnitCodeField.setDataSet(masterDataSet);
      delivFsclUnitCodeField.setColumnName("DELIV_FSCL_UNIT_CODE");
      otherInfoPanel.add(delivFsclUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivFsclUnitNameLabel = new JLabel();
      delivFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME"));
      otherInfoPanel.add(delivFsclUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivFsclUnitNameField = new JdbTextField();
      delivFsclUnitNameField.setEditable(false);
      delivFsclUnitNameField.setDataSet(masterDataSet);
      delivFsclUnitNameField.setColumnName("DELIV_FSCL_UNIT_NAME");
      otherInfoPanel.add(delivFsclUnitNameField, new GridBagConstraints(5, 3, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      rcvUnitCodeLabel = new JLabel();
      rcvUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_CODE"));
      otherInfoPanel.add(rcvUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      rcvUnitCodeField = new JdbTextField();
      rcvUnitCodeField.setEditable(false);
      rcvUnitCodeField.setDataSet(masterDataSet);
      rcvUnitCodeField.setColumnName("RCV_UNIT_CODE");
      otherInfoPanel.add(rcvUnitCodeField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      rcvUnitNameLabel = new JLabel();
      rcvUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
      otherInfoPanel.add(rcvUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      rcvUnitNameField = new JdbTextField();
      rcvUnitNameField.setEditable(false);
      rcvUnitNameField.setDataSet(masterDataSet);
      rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
      otherInfoPanel.add(rcvUnitNameField, new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      rcvFsclUnitCodeLabel = new JLabel();
      rcvFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE"));
      otherInfoPanel.add(rcvFsclUnitCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      rcvFsclUnitCodeField = new JdbTextField();
      rcvFsclUnitCodeField.setEditable(false);
      rcvFsclUnitCodeField.setDataSet(masterDataSet);
      rcvFsclUnitCodeField.setColumnName("RCV_FSCL_UNIT_CODE");
      otherInfoPanel.add(rcvFsclUnitCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      rcvFsclUnitNameLabel = new JLabel();
      rcvFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME"));
      otherInfoPanel.add(rcvFsclUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      rcvFsclUnitNameField = new JdbTextField();
      rcvFsclUnitNameField.setEditable(false);
      rcvFsclUnitNameField.setDataSet(masterDataSet);
      rcvFsclUnitNameField.setColumnName("RCV_FSCL_UNIT_NAME");
      // The receiving names span four grid columns, from 5 to 8, so they line up under the wide name
      // fields above.
      otherInfoPanel.add(rcvFsclUnitNameField, new GridBagConstraints(5, 7, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      otherDelivMthdLabel = new JLabel();
      otherDelivMthdLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_MTHD"));
      otherInfoPanel.add(otherDelivMthdLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      // A second combo is bound to DELIV_MTHD_DESC. Both combos edit the same column, so a change in
      // one shows in the other.
      otherDelivMthdCombo = comboBox1 = new JdbComboBox();
      otherDelivMthdCombo.setPrototypeDisplayValue( StringUtilities.stringOfChar('A', 8));
      otherDelivMthdCombo.setDataSet(masterDataSet);
      otherDelivMthdCombo.setColumnName("DELIV_MTHD_DESC");
      otherInfoPanel.add(otherDelivMthdCombo, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivPstdLabel = new JLabel();
      delivPstdLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_PSTD"));
      otherInfoPanel.add(delivPstdLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivPstdField = new JdbTextField();
      delivPstdField.setColumns(8);
      delivPstdField.setDataSet(masterDataSet);
      delivPstdField.setColumnName("DELIV_PSTD");
      otherInfoPanel.add(delivPstdField, new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivPvnLabel = new JLabel();
      delivPvnLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_PVN"));
      otherInfoPanel.add(delivPvnLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivPvnField = new JdbTextField();
      delivPvnField.setColumns(8);
      delivPvnField.setDataSet(masterDataSet);
      delivPvnField.setColumnName("DELIV_PVN");
      otherInfoPanel.add(delivPvnField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivCtyLabel = new JLabel();
      delivCtyLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_CTY"));
      otherInfoPanel.add(delivCtyLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivCtyField = new JdbTextField();
      delivCtyField.setColumns(8);
      delivCtyField.setDataSet(masterDataSet);
      delivCtyField.setColumnName("DELIV_CTY");
      otherInfoPanel.add(delivCtyField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivDistLabel = new JLabel();
      delivDistLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_DIST"));
      otherInfoPanel.add(delivDistLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      delivDistField = new JdbTextField();
      delivDistField.setColumns(8);
      delivDistField.setDataSet(masterDataSet);
      delivDistField.setColumnName("DELIV_DIST");
      otherInfoPanel.add(delivDistField, new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivAddrLabel = new JLabel();
      delivAddrLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_ADDR"));
      otherInfoPanel.add(delivAddrLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      delivAddrPanel = new JPanel();
      delivAddrPanel.setLayout(new BorderLayout());
      // The address panel spans seven columns, from 2 to 8, so the address field uses the full width
      // of the tab.
      otherInfoPanel.add(delivAddrPanel, new GridBagConstraints(2, 13, 7, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivAddrField = new JdbTextField();
      delivAddrField.setDataSet(masterDataSet);
      delivAddrField.setColumnName("DELIV_ADDR");
      delivAddrPanel.add(delivAddrField,BorderLayout.CENTER);

      delivAddrButton = new JdbButton();
      delivAddrButton.setMargin(new Insets(0,0,0,0));
      delivAddrButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
      delivAddrButton.setColumnName("DELIV_ADDR");
      delivAddrButton.setDataSet(masterDataSet);
      delivAddrPanel.add(delivAddrButton,BorderLayout.EAST);

      rcvrNameLabel = new JLabel();
      rcvrNameLabel.setText(DataModel.getDefault().getLabel("TFN.RCVR_NAME"));
      otherInfoPanel.add(rcvrNameLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      rcvrNameField = new JdbTextField();
      rcvrNameField.setColumns(8);
      rcvrNameField.setDataSet(masterDataSet);
      rcvrNameField.setColumnName("RCVR_NAME");
      otherInfoPanel.add(rcvrNameField, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      rcvrTelNumLabel = new JLabel();
      rcvrTelNumLabel.setText(DataModel.getDefault().getLabel("TFN.RCVR_TEL_NUM"));
      otherInfoPanel.add(rcvrTelNumLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      rcvrTelNumField = new JdbTextField();
      rcvrTelNumField.setColumns(8);
      rcvrTelNumField.setDataSet(masterDataSet);
      rcvrTelNumField.setColumnName("RCVR_TEL_NUM");
      otherInfoPanel.add(rcvrTelNumField, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      otherInfoFillerPanel = new JPanel();
      otherInfoFillerPanel.setLayout(new BorderLayout());
      otherInfoPanel.add(otherInfoFillerPanel, new GridBagConstraints(1, 16, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      controlInfoPanel = new JPanel();
      detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
      GridBagLayout controlInfoLayout = new GridBagLayout();
      controlInfoLayout.rowHeights = new int[] {5, 0, 5};
      controlInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
      controlInfoPanel.setLayout(controlInfoLayout);

      bxiEnabledLabel = new JLabel();
      controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      bxiEnabledLabel.setForeground(SystemColor.activeCaption);
      bxiEnabledLabel.setText(DataModel.getDefault().getLabel("TFN.BXI_ENABLED"));

      bxiEnabledCombo = new JdbComboBox();
      bxiEnabledCombo.setPrototypeDisplayValue( StringUtilities.stringOfChar('A', 10));
      controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      bxiEnabledCombo.setDataSet(masterDataSet);
      bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");

      drDiffJgdLabel = new JLabel();
      drDiffJgdLabel.setForeground(SystemColor.activeCaption);
      drDiffJgdLabel.setText(DataModel.getDefault().getLabel("TFN.DR_DIFF_JGD"));
      controlInfoPanel.add(drDiffJgdLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      drDiffJgdCombo = comboBox4 = new JdbComboBox();
      drDiffJgdCombo.setPrototypeDisplayValue( StringUtilities.stringOfChar('A', 10));
      drDiffJgdCombo.setDataSet(masterDataSet);
      drDiffJgdCombo.setColumnName("DR_DIFF_JGD_DESC");
      controlInfoPanel.add(drDiffJgdCombo, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      reqdDateLabel = new JLabel();
      reqdDateLabel.setText(DataModel.getDefault().getLabel("TFN.REQD_DATE"));
      controlInfoPanel.add(reqdDateLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      reqdDatePicker = new JdbDatePicker();
      reqdDatePicker.setDataSet(masterDataSet);
      reqdDatePicker.setColumnName("REQD_DATE");
      controlInfoPanel.add(reqdDatePicker, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      controlInfoFillerPanel = new JPanel();
      controlInfoFillerPanel.setLayout(new BorderLayout());
      // Horizontal weight 3.0 on the filler at column 9 keeps the three controls at their preferred
      // width, pushed to the left.
      controlInfoPanel.add(controlInfoFillerPanel, new GridBagConstraints(9, 2, 1, 1, 3.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      propertyPanel = attrPanel = new JPanel();
      detailPane.addTab(DataModel.getDefault().getCaption("PROPERTY"), null, propertyPanel, null);
      GridBagLayout propertyLayout = new GridBagLayout();
      propertyLayout.rowHeights = new int[] {5, 0, 5};
      propertyLayout.columnWidths = new int[] {5, 0, 5};
      propertyPanel.setLayout(propertyLayout);
      propertyListPanel = new PropertyListPanel();
      propertyPanel.add(propertyListPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      propertyFillerPanel = new JPanel();
      propertyPanel.add(propertyFillerPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      remarksPanel = new JPanel();
      remarksPanel.setLayout(new BorderLayout());
      detailPane.addTab(DataModel.getDefault().getCaption("TFN.REMARKS"), null, remarksPanel, null);
      remarksScrollPane = new JScrollPane();
      remarksPanel.add(remarksScrollPane);
      remarksArea = new JdbTextArea();
      remarksArea.setDataSet(masterDataSet);
      remarksArea.setColumnName("REMARKS");
      remarksScrollPane.setViewportView(remarksArea);

      assisPanel = new JPanel();
      assisPanel.setLayout(new BorderLayout());
      detailFooterPanel.add(assisPanel, BorderLayout.NORTH);

      pssInfoPanel = new PssInfoPanel();
      assisPanel.add(pssInfoPanel, BorderLayout.NORTH);
      pssInfoPanel.setVisible(false);

      productInputPanel = new ProductInputPanel();
      assisPanel.add(productInputPanel,BorderLayout.SOUTH);
      productInputPanel.setVisible(false);

      confirmMenuItem = new JMenuItem();
      confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
      // The text set before setAction is replaced by the action's own name. The order of these two
      // calls decides which caption shows.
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
      // Here setText follows setAction, so the model caption wins over the action name.
      resumeMenuItem.setAction(resumeAction);
      resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
      extOpMenu.add(resumeMenuItem);
      extOpMenu.addSeparator();

      abolishMenuItem = new JMenuItem();
      abolishMenuItem.setAction(abolishAction);
      abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
      extOpMenu.add(abolishMenuItem);
      extOpMenu.addSeparator();

      completeReceiveMenuItem = new JMenuItem();
      completeReceiveMenuItem.setAction(completeReceiveAction);
      // These two items take their text only from their actions.
      extOpMenu.add(completeReceiveMenuItem);
      restartReceiveMenuItem = new JMenuItem();
      restartReceiveMenuItem.setAction(restartReceiveAction);
      extOpMenu.add(restartReceiveMenuItem);

      mainToolBar.addSeparator();
      unitHierFilterLabel = label49 = new JLabel();
      mainToolBar.add(unitHierFilterLabel);
      unitHierFilterLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
      // The filter combo is not bound to a data set. Its action listener must apply the chosen
      // hierarchy to the list on its own.
      unitHierFilterCombo = new JComboBox<>();
      unitHierFilterCombo.addActionListener(new UnitHierFilterComboActionListner());
      unitHierFilterCombo.setPrototypeDisplayValue( StringUtilities.stringOfChar('A', 12));
      mainToolBar.add(unitHierFilterCombo);

      progressPanel = new JPanel();
      formFooterPanel.add(progressPanel, BorderLayout.WEST);
      progressDescLabel = new JdbLabel();
      progressPanel.add(progressDescLabel);
      progressDescLabel.setDataSet(masterDataSet);
      progressDescLabel.setColumnName("PROGRESS_DESC");

      suspendedLabel = bulkSpecLabel = new JLabel();
      // The suspended and cancelled labels are always added. Showing or hiding them as the note
      // state changes is left to other logic.
      suspendedLabel.setForeground(SystemColor.RED);
      progressPanel.add(suspendedLabel);
      suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

      cancelledLabel = bulkSpecNameLabel = new JLabel();
      cancelledLabel.setForeground(SystemColor.RED);
      progressPanel.add(cancelledLabel);
      cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

      operatorPanel = new JPanel();
      GridBagLayout operatorLayout = new GridBagLayout();
      operatorLayout.rowHeights = new int[] {5, 0, 5};
      operatorLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
      operatorPanel.setLayout(operatorLayout);
      formFooterPanel.add(operatorPanel, BorderLayout.EAST);

      oprLabel = new JLabel();
      operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

      oprNumLabel = new JdbLabel();
      oprNumLabel.setDataSet(masterDataSet);
      oprNumLabel.setColumnName("OPR_NUM");
      operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      oprNameLabel = new JdbLabel();
      operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      oprNameLabel.setDataSet(masterDataSet);
      oprNameLabel.setColumnName("OPR_NAME");

      chkrLabel = new JLabel();
      operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

      // The checker number label is kept only as a local. It stays live through its data binding,
      // but it cannot be reached later by a field.
      JdbLabel chkrNumLabel = new JdbLabel();
      chkrNumLabel.setDataSet(masterDataSet);
      chkrNumLabel.setColumnName("CHKR_NUM");
      operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

      chkrNameLabel = new JdbLabel();
      operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
      chkrNameLabel.setDataSet(masterDataSet);
      chkrNameLabel.setColumnName("CHKR_NAME");

      summaryFillerPanel = new JPanel();
      detailSummaryExtendedPanel.add(summaryFillerPanel, new GridBagConstraints(12, 1, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));

      footerTtlQtyLabel = new JLabel();
      footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
      footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      footerTtlQtySumLabel = new JdbLabel();
      // "0" shows until the aggregate computes. Once bound, the label shows the TTL_QTY_SUM value
      // from the master data set.
      footerTtlQtySumLabel.setText("0");
      footerTtlQtySumLabel.setDataSet(masterDataSet);
      footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
      footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      footerTtlValLabel = new JLabel();
      footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
      footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      footerTtlValSumLabel = dbLabel10 = new JdbLabel();
      footerTtlValSumLabel.setText("0");
      footerTtlValSumLabel.setDataSet(masterDataSet);
      footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
      footerExtendedPanel.add(footerTtlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      footerFillerPanel = new JPanel();
      footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
   }
   private JdbComboBox comboBox9;
   private JLabel delivMthdDetailLabel;
   private JLabel label61;
   private JdbTextField textField39;
   private JLabel label62;
   private JdbTextField textField40;
   private JLabel label63;
   private JdbTextField textField41;
   private JPanel footerFillerPanel;
   private JdbLabel dbLabel10;
   private JLabel footerTtlValLabel;
   private JdbLabel dbLabel11;
   private JLabel footerTtlQtyLabel;
   private JLabel bxiTtlQtyLabel;
   private JdbLabel boxQtySumLabel;
   private JLabel boxValLabel;

   private JdbLabel boxValSumLabel;
   private JdbLabel dbLabel5;
   private JPanel panel17;
   private JPanel controlInfoPanel;
   private JPanel fillerPanel2;
   private JPanel panel20;
   private JPanel attrPanel;
   private PropertyListPanel propertyListPanel;

   private TdDataSet bxiDetailDataSet;

   private StorageDataSet bxiDataSet;
   private JPanel panel22;
   private StorageDataSet bxiStorageDataSet;

   private TdDataSet detailTdSet;
   private StorageDataSet colorDataSet;

   private StorageDataSet extraDataSet;
   private StorageDataSet storageDataSet1;
   private StorageDataSet deliverWarehDataSet;
   private StorageDataSet storageDataSet5;
   private StorageDataSet productClassDataSet;

   private StorageDataSet specDataSet;
   private StorageDataSet rcvWarehDataSet;
   private StorageDataSet storageDataSet8;
   private StorageDataSet storageDataSet9;

   private TdDataSet boxDataSet;
   private TdDataSet batchDataSet;
   private StorageDataSet keyValueDataSet;
   private StorageDataSet editionDataSet;
   private StorageDataSet storageDataSet12;
   private StorageDataSet storageDataSet13;
   private StorageDataSet attrDataSet;

   /**
    * 发货仓库校验时查得的单位记录
    */
   private Record delivWarehRecord = null;
   private Record rcvWarehRecord = null;

   private String pendingText = "";

   /**
    * A fixed array of four slots; any index outside 0 to 3 throws.
    */
   private BigDecimal[] agreementIds = new BigDecimal[4];
   private String bxiCode = null; // 箱规格码

   private boolean transferOrderSdmrEnabled = false;

   private boolean receiveActionsEnabled = false;
   private boolean allowNegativeQty = false;

   private Record productRecord = null;

   private Record productClassRecord = null; // 商品分类

   private Record bxiRecord = null;
   private Record colorRecord = null;

   private Record specRecord = null;
   private Record editionRecord = null;

   private String productSelectKey = null;

   private HashMap<String, Object> productSelectParams = null;
   private Record record5 = null;
   private String text2 = null;
   private String currentColumnName = null;
   private String bxiSerial = null;

   private String boxCodeMatchingRule = null;
   private Pattern boxCodeMatchingPattern = null;

   private String stockCondition = ""; // 库存限制条件

   /**
    * 查询发货仓库时使用的单位类型，以分号分隔
    */
   private String delivWarehTypes;
   private String rcvWarehTypes; // 收货仓库类型清单

   private boolean unitHierFilterEnabled = false;

   private String productInputStockLimit;
   private String bxiStockLimit;

   private boolean productInputFreezeAtWrong;

   private boolean productInputLockedAtWrongFormula;

   private boolean flag3;
   private boolean bxiFreezeAtWrong; // 录入装箱号对错时冻结录入

   private boolean bxiUnitBindingFixed = false; // 绑定固定数量箱码

   private boolean bxiUnitBindingVariable = false; // 绑定可变数量箱码
   private boolean flag2 = false;

   private boolean bxiUnitEnabled = false; // 是否启用装箱计量

   private boolean bxiQtyEditable = true;

   private boolean freeProductBxiEnabled = true;
   private boolean flag8 = true;
   private boolean bulkBxiEnabled = true;
   private String productBxiDisplayMode = "";

   private boolean taxEditable = false;
   private boolean flag4 = false;
   private String bxiSelectKey = null;
   private HashMap<String, Object> bxiSelectParams = null;

   private String extenderName;

   private class DetailDataSetProdClsCodeColumnCustomEditListener implements
         ColumnCustomEditListener {
      public Variant customEdit(DataSet dataSet, Column column) {
         RecordSet prodClsRecordSet = null;

         // Only the first selected class is used. It is cached so the PROD_CLS_CODE validator
         // can reuse it without a second lookup.
         if ((prodClsRecordSet =
                     ProductClassSelectDialog.select(
                        TransferNoteFrame.this, null, false, false)) != null) {
            productClassRecord = prodClsRecordSet.getRecord(0);

            Variant newValue = new Variant(Variant.STRING);

            newValue.setString(productClassRecord.getField("PROD_CLS_CODE")
               .getString());

            return newValue;
         } else
            return null;
      }
   }

   private class DetailDataSetProdCodeColumnChangeListener extends
   ColumnChangeAdapter {
      public void validate(DataSet dataSet, Column column, Variant value)
      throws Exception {
         String prodCode = value.getString();

         // An empty code clears every column derived from the product, including the extended
         // class columns, so no values from the old product remain.
         if (prodCode.length() == 0) {
            dataSet.setAssignedNull("PROD_ID");
            dataSet.setAssignedNull("PROD_CLS_ID");
            dataSet.setAssignedNull("PROD_CLS_CODE");
            dataSet.setAssignedNull("PROD_NAME");
            dataSet.setAssignedNull("SPEC_GRP_ID");
            dataSet.setAssignedNull(QTY_DIGIT_COLUMN_NAME);
            DocProductClassColumnsExtender.clearExtendedColumnValues(
               extenderName,
               (StorageDataSet) dataSet);
            dataSet.setAssignedNull("COLOR_ID");
            dataSet.setAssignedNull("SPEC_ID");
            dataSet.setAssignedNull("EDITION");
         } else {
            // A product picked in the dialog is cached in productRecord, so its code matches
            // and the second lookup is skipped. A typed code, or a mismatch, goes to
            // ProductHelper.getByNumber.
            if (productRecord == null
               ||
               !prodCode.equals(productRecord.getField("PROD_CODE")
                  .getString())) {
               VariantHolder prodRecordSet = new VariantHolder();
               VariantHolder message = new VariantHolder();

               prodRecordSet.value = new TransientRecordSet();
               if (!ProductHelper
                  .getByNumber(prodCode, true, TransferNoteFrame.this,
                     prodRecordSet, message)) {
                  throw new Exception((String) message.value);
               } else {
                  productRecord =
                        ((RecordSet) prodRecordSet.value)
                              .getRecord(0);
                  // The value is replaced with the code from the fetched record, so the
                  // stored code matches the server record rather than the typed text.
                  value.setString(productRecord.getField("PROD_CODE")
                     .getString());
               }
            }

            try {
               dataSet.setBigDecimal("PROD_ID",
                  productRecord.getField("PROD_ID").getNumber());
               dataSet.setBigDecimal("PROD_CLS_ID",
                  productRecord.getField("PROD_CLS_ID").getNumber());
               dataSet.setString("PROD_CLS_CODE",
                  productRecord.getField("PROD_CLS_CODE").getString());
               dataSet.setString("PROD_NAME",
                  productRecord.getField("PROD_NAME").getString());
               dataSet.setBigDecimal(QTY_DIGIT_COLUMN_NAME,
                  productRecord.getField(QTY_DIGIT_COLUMN_NAME).getNumber());
               dataSet.setString("SPEC_GRP_ID",
                  productRecord.getField("SPEC_GRP_ID").getString());
               DocProductClassColumnsExtender.fillInExtendedColumnValues(
                  extenderName,
                  (StorageDataSet) dataSet,
                     productRecord);
               dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
                  "COLOR_ID").getNumber());
               dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
                  "SPEC_ID").getNumber());
               dataSet.setString("EDITION", productRecord.getField(
                  "EDITION").getString());
               // Prices are loaded only when the row belongs to the detail data set shown in
               // the detail table, not when another data set shares this listener.
               if ((dataSet == detailDataSet)
                  && (detailTable.getDataSet() == detailDataSet))
                  loadPrice(dataSet);
            } finally {
               // Clearing the cached product here makes the next PROD_CODE validate look the
               // code up again, and the non-null check in the class and color listeners stops
               // applying once this listener returns.
               productRecord = null;
            }
         }
      }
   }

   private class DetailDataSetProdCodeColumnCustomEditListener implements
         ColumnCustomEditListener {
      public Variant customEdit(DataSet dataSet, Column column) {
         RecordSet prodRecordSet = null;

         // The selected product is cached for the PROD_CODE validator, which clears it after
         // filling the row.
         if ((prodRecordSet =
            ProductSelectDialog
               .select(TransferNoteFrame.this, bxiSelectKey, bxiSelectParams,
                  null, null, false, false)) != null) {
            productRecord = prodRecordSet.getRecord(0);

            Variant newValue = new Variant(Variant.STRING);

            newValue
               .setString(productRecord.getField("PROD_CODE").getString());

            return newValue;
         } else
            return null;
      }

   }

   private class DetailDataSetProdClsCodeColumnChangeListener extends
   ColumnChangeAdapter {
      public void validate(DataSet dataSet, Column column, Variant value)
      throws Exception {
         // While a product or color record is being applied, the class columns it writes must
         // not start another class lookup. This guard keeps the product and color listeners
         // from triggering this one.
         if ((productRecord == null) && (colorRecord == null)) {
            String prodClsCode = value.getString();

            // Clearing the class leaves PROD_ID and SPEC_ID alone. Only class-derived columns
            // are emptied.
            if (prodClsCode.length() == 0) {
               dataSet.setAssignedNull("PROD_CLS_ID");
               dataSet.setAssignedNull("PROD_NAME");
               dataSet.setAssignedNull("SPEC_GRP_ID");
               dataSet.setAssignedNull(QTY_DIGIT_COLUMN_NAME);
               DocProductClassColumnsExtender.clearExtendedColumnValues(
                  extenderName,
                     (StorageDataSet) dataSet);
               dataSet.setAssignedNull("COLOR_ID");
               dataSet.setAssignedNull("EDITION");
            } else {
               if (productClassRecord == null
                     || !prodClsCode.equals(productClassRecord.getField(
                           "PROD_CLS_CODE").getString())) {
                  VariantHolder prodClsRecordSets = new VariantHolder();
                  VariantHolder message = new VariantHolder();

                  prodClsRecordSets.value = new TransientRecordSet[] {
                     new TransientRecordSet(), null
                  };
                  if (!ProductClassHelper.get(prodClsCode, true,
                     TransferNoteFrame.this, prodClsRecordSets, message)) {
                     throw new Exception((String) message.value);
                  } else {
                     productClassRecord =
                           ((RecordSet[]) prodClsRecordSets.value)[0]
                                 .getRecord(0);
                     value.setString(productClassRecord.getField("PROD_CLS_CODE")
                        .getString());
                  }
               }

               try {
                  dataSet.setBigDecimal("PROD_CLS_ID",
                     productClassRecord.getField("PROD_CLS_ID").getNumber());
                  // loadPrice runs right after PROD_CLS_ID is set, before the name, spec
                  // group and quantity digits are filled in. Any price logic that needs
                  // those later columns would see old values.
                  loadPrice(dataSet);
                  dataSet.setString("PROD_NAME",
                     productClassRecord.getField("PROD_NAME").getString());
                  dataSet.setString("SPEC_GRP_ID",
                     productClassRecord.getField("SPEC_GRP_ID").getString());
                  dataSet.setBigDecimal(QTY_DIGIT_COLUMN_NAME,
                     productClassRecord.getField(QTY_DIGIT_COLUMN_NAME).getNumber());
                  DocProductClassColumnsExtender.fillInExtendedColumnValues(
                     extenderName,
                     (StorageDataSet) dataSet,
                     productClassRecord);

                  // A class that allows several colors, or has no default color, leaves
                  // COLOR_ID untouched. Otherwise its single default color is written.
                  // EDITION below follows the same rule.
                  BigDecimal colorId =
                        BoolStr.getBoolean(productClassRecord.getField(
                           "MULTI_COLOR").getString())
                              || productClassRecord.getField("COLOR_ID")
                                    .isNull() ? null : productClassRecord
                              .getField("COLOR_ID").getNumber();
                  String edition =
                        BoolStr.getBoolean(productClassRecord.getField(
                           "MULTI_EDITION").getString())
                              || productClassRecord.getField("EDITION")
                                    .isNull() ? null : productClassRecord
                              .getField("EDITION").getString();

                  if (colorId != null)
                     dataSet.setBigDecimal("COLOR_ID", colorId);
                  if (edition != null)
                     dataSet.setString("EDITION", edition);
               } finally {
                  // The finally block resets productClassRecord even when a setter throws,
                  // so a stale class never matches the next code typed.
                  productClassRecord = null;
               }
            }
         }
      }
   }

   private class DetailDataSetColorIdColumnChangeListener extends
   ColumnChangeAdapter {
      public void validate(DataSet dataSet, Column column, Variant value)
      throws RemoteException {
         // This runs only for a color chosen directly. Colors written by the product or class
         // listeners are skipped because their records are still set. A null color is ignored.
         if ((productRecord == null) && (productClassRecord == null)
               && !value.isNull()) {
            if (colorRecord == null) {
               // A color lookup needs the class id as part of its key. With no class yet, the
               // PROD_CLS_CODE column is reported as required.
               if (dataSet.isNull("PROD_CLS_ID")) {
                  throw new ColumnRequiredException(
                     dataSet.getColumn("PROD_CLS_CODE"));
               } else {
                  VariantHolder prodClsRecordSet = new VariantHolder();
                  VariantHolder message = new VariantHolder();

                  if (ProductColorHelper.get(new Object[] {
                        dataSet.getBigDecimal("PROD_CLS_ID"),
                        value.getBigDecimal() }, prodClsRecordSet,
                     message)) {
                     colorRecord =
                           ((RecordSet) prodClsRecordSet.value)
                                 .getRecord(0);
                  } else {
                     throw new RuntimeException((String) message.value);
                  }
               }
            }

            try {
               // Class-level columns are copied from the color record only when the row has
               // no class yet. Otherwise the existing class is kept.
               if (dataSet.isNull("PROD_CLS_ID")) {
                  dataSet.setBigDecimal("PROD_CLS_ID",
                     colorRecord.getField("PROD_CLS_ID").getNumber());
                  dataSet.setString("PROD_CLS_CODE",
                     colorRecord.getField("PROD_CLS_CODE").getString());
                  dataSet.setString("PROD_NAME",
                     colorRecord.getField("PROD_NAME").getString());
                  dataSet.setString("SPEC_GRP_ID",
                     colorRecord.getField("SPEC_GRP_ID").getString());
                  dataSet.setBigDecimal(QTY_DIGIT_COLUMN_NAME,
                     colorRecord.getField(QTY_DIGIT_COLUMN_NAME).getNumber());
               }

               // EDITION is overwritten only when the color has a single, non-null edition
               // that differs from the current one. This avoids needless change events.
               String edition =
                     BoolStr.getBoolean(colorRecord.getField(
                        "MULTI_EDITION").getString())
                           || colorRecord.getField("EDITION").isNull()
                           || colorRecord.getField("EDITION")
                                 .getString().equals(
                                    dataSet.getString("EDITION")) ? null
                           : colorRecord.getField("EDITION")
                                 .getString();

               if (edition != null)
                  dataSet.setString("EDITION", edition);
            } finally {
               colorRecord = null;
            }
         }
      }

   }

   private class DetailDataSetEditionColumnCustomEditListener implements
         ColumnCustomEditListener {

      public Variant customEdit(DataSet dataSet, Column column) {
         // Editions can only be picked within a known class, so the dialog is not opened until
         // PROD_CLS_ID is set.
         if (!dataSet.isNull("PROD_CLS_ID")) {
            RecordSet editionRecordSet =
                  EditionInProductSelectDialog.select(
                  TransferNoteFrame.this,
                        dataSet.getBigDecimal("PROD_CLS_ID"),
                        false);
            if (editionRecordSet != null) {
               editionRecord = editionRecordSet.getRecord(0);
               Variant var = new Variant(Variant.STRING);

               var.setString(editionRecord.getField("EDITION").getString());
               return var;
            } else {
               return null;
            }
         } else {
            return null;
         }
      }
   }

   private class DetailDataSetQtyColumnChangeListener extends
   ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant value) {
         recalcAmounts(column);
      }

      public void validate(DataSet dataSet, Column column, Variant newValue) {
         if (!newValue.isNull()) {
            // A negative quantity is rejected unless allowNegativeQty is set. Zero is always
            // accepted.
            if (!allowNegativeQty
                  && (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
               throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                     .getSentence(
                           "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
                           DataModel.getDefault().getCaption("TFN_DTL.QTY"), //$NON-NLS-1$
                           Integer.valueOf(0)));
            }
            // The quantity is rounded half-up to the product's QTY_DIGIT scale, for example
            // 2.345 with two digits becomes 2.35. QTY_DIGIT must be non-null here or intValue
            // fails, so the product or class must be set before the quantity.
            newValue.setBigDecimal(newValue.getBigDecimal().setScale(
               dataSet.getBigDecimal(QTY_DIGIT_COLUMN_NAME).intValue(),
                  BigDecimal.ROUND_HALF_UP));
         }
      }
   }

   private class DetailDataSetMkUnitPriceColumnChangeListener extends
   ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant value) {
         recalcAmounts(column);
      }
   }

   private class DetailDataSetUnitPriceColumnChangeListener extends
   ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant value) {
         recalcAmounts(column);
         // Amounts are recalculated before prices are synced, so the sync sees the totals for
         // the new unit price.
         syncPrices(column);
      }
   }

   private class DetailDataSetTaxRateColumnChangeListener extends
   ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant value) {
         recalcAmounts(column);
      }
   }

   private class DetailDataSetTaxColumnChangeListener extends
   ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant value) {
         recalcAmounts(column);
      }

      public void validate(DataSet dataSet, Column column, Variant value)
      throws Exception, DataSetException {
         // An empty tax becomes zero only when both VAL and TAX_RATE are present. Otherwise it
         // stays null.
         if (value.isNull()) {
            if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
               value.setBigDecimal(BigDecimal.ZERO);
            }
         } else {
            // A tax whose size is at least the size of VAL is replaced with half of VAL, for
            // example VAL 100 and tax 120 give 50. The division goes through double, so the
            // result can carry binary fraction digits.
            if (value.getBigDecimal().abs()
                  .compareTo(dataSet.getBigDecimal("VAL").abs()) >= 0) {
               value.setBigDecimal(new BigDecimal(dataSet.getBigDecimal(
                     "VAL").doubleValue() / 2));
            }
         }
      }
   }

   private class DetailDataSetDiscRateColumnChangeListener extends
   ColumnChangeAdapter {

      public void changed(DataSet dataSet, Column column, Variant value) {
         syncPrices(column);
      }
   }

   private class DetailDataSetFnlPriceColumnChangeListener extends
   ColumnChangeAdapter {

      public void changed(DataSet dataSet, Column column, Variant value) {
         // For the final price the order is reversed: related prices are synced first, then
         // amounts are recalculated from them.
         syncPrices(column);
         recalcAmounts(column);
      }
   }

   private String tfnAttrColumns = "";

   private boolean unitHierEnabled = false;

   private String tfnAttributes = "";

   private boolean globalTransferEnabled = false;

   private String text14 = "";

   private boolean flag11 = false;

   /**
    * -1 is the starting value, used before any date range has been set.
    */
   private int dateRangeDays = -1;

   /**
    * Read once when the frame is built from the default consumer's environment; the cast fails if
    * OWNER_ID is stored as another type, and the value is null if it is missing.
    */
   private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
         .getEnv("OWNER_ID");

   private BigDecimal scopeDelivWarehId = Global.UNKNOWN_ID;

   private BigDecimal scopeRcvWarehId = Global.UNKNOWN_ID;

   private boolean addressManualEditingDisabled = false;

   private PatternedCodeTable codeTable = null;
   /**
    * Both warehouse ids start as Global.UNKNOWN_ID rather than null, so comparisons against them
    * before a warehouse is chosen do not need a null check.
    */
   private BigDecimal rcvWarehId = Global.UNKNOWN_ID;
   private BigDecimal delivWarehId = Global.UNKNOWN_ID;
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

   private RecordSet attrRecords = new RecordSet();

   /**
    * Data-aware components are collected here as they are bound.
    */
   private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();

   private BigDecimal lastRcvWarehId = null;

   private BigDecimal lastDelivWarehId = null;

   private BigDecimal lastProdClsId = null;

   private String accessMode;

   // Keeps unit price, discount rate and final price consistent after one of them changes.
   private void syncPrices(Column column) {
      // Re-entrancy guard: setting FNL_PRICE, UNIT_PRICE or DISC_RATE below fires this handler
      // again, and the nonzero column name makes that nested call return at once instead of
      // recursing.
      if (currentColumnName != null) {
         return;
      }
      currentColumnName = column.getColumnName();
      try {
         DataSet detailDataSet = column.getDataSet();
         // Unit price or discount changed: final price is their product, e.g. 80 × 0.75 gives
         // 60. Computed through double, so the stored value can carry binary rounding digits.
         if (currentColumnName.equals("UNIT_PRICE")
               || currentColumnName.equals("DISC_RATE")) {
            if (detailDataSet.isNull("UNIT_PRICE")
                  || detailDataSet.isNull("DISC_RATE")) {
               detailDataSet.setAssignedNull("FNL_PRICE");
            } else {
               detailDataSet.setBigDecimal("FNL_PRICE", new BigDecimal(
                     detailDataSet.getBigDecimal("UNIT_PRICE")
                           .doubleValue()
                           * detailDataSet.getBigDecimal("DISC_RATE")
                                 .doubleValue()));
            }
         } else {
            // Final price changed: clearing it clears both inputs, so the three stay either
            // all null or all set.
            if (detailDataSet.isNull("FNL_PRICE")) {
               detailDataSet.setAssignedNull("UNIT_PRICE");
               detailDataSet.setAssignedNull("DISC_RATE");
            } else if (detailDataSet.isNull("UNIT_PRICE")
                  || detailDataSet.getBigDecimal("UNIT_PRICE")
                        .doubleValue() == 0) {
               // With no usable unit price the final price becomes the unit price at a rate
               // of 1; this also avoids dividing by zero below.
               detailDataSet.setBigDecimal("UNIT_PRICE", detailDataSet
                     .getBigDecimal("FNL_PRICE"));
               detailDataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
            } else {
               // Otherwise the rate is derived, e.g. final 60 over unit 80 gives 0.75.
               // Computed through double as well.
               detailDataSet.setBigDecimal("DISC_RATE", new BigDecimal(
                     detailDataSet.getBigDecimal("FNL_PRICE")
                           .doubleValue()
                           / detailDataSet.getBigDecimal("UNIT_PRICE")
                                 .doubleValue()));
            }
         }
      } finally {
         // Cleared in finally so a failed set does not leave the guard stuck and silently
         // disable all later price syncing.
         currentColumnName = null;
      }
   }

   protected void prepareReport() {
      VariantHolder vhMsg = new VariantHolder();
      if (!DocPrintHelper.register("TFN",
                            masterDataSet.getBigDecimal("UNIT_ID"),
                            masterDataSet.getString("TFN_NUM"),
                            vhMsg)) {
         throw new RuntimeException( (String) vhMsg.value);
      }
   }

   protected Object buildReportDataSource(String reportName) {
      // The report's detailIndex property is 1-based, while detailDataSets is 0-based.
      return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("TFN", reportName, "detailIndex")) - 1);
   }

   @Override
   protected void validateMaster(ReadWriteRow row, ReadRow mark) throws Exception {
      if (row.getString("TFN_TYPE").length() == 0) {
         throw new ColumnRequiredException(row.getColumn("TFN_TYPE"), tfnTypeCombo);
      }
      if (row.getString("BXI_ENABLED").length() == 0) {
         throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"), bxiEnabledCombo);
      }
      if (row.getString("DELIV_WAREH_NUM").length() == 0) {
         throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"), delivWarehNumField);
      }
      if (row.getString("RCV_WAREH_NUM").length() == 0) {
         throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"), rcvWarehNumField);
      }
      // The date panel is brought to the front first, so the focus target of the required-field
      // error is visible.
      if (tfnTypeControl.fsclDateReqd && row.isNull("FSCL_DATE")) {
         if (detailPane.getSelectedComponent() != panel) {
            detailPane.setSelectedComponent(panel);
         }
         throw new ColumnRequiredException(row.getColumn("FSCL_DATE"), datePicker);
      }
   }

   protected void detailBatch() {
      RecordSet select = ProductSelectDialog.select(this, bxiSelectKey, bxiSelectParams, null, null, true, false);
      if (select != null) {
         // An untouched new row with no product is discarded rather than posted, so a blank row
         // is not saved ahead of the picked products.
         if (detailDataSet.isEditingNewRow()
               && detailDataSet.isNull("PROD_ID")) {
            detailDataSet.cancel();
         } else {
            detailDataSet.post();
         }
         for (int i = 0; i < select.recordCount(); i++) {
            productRecord = select.getRecord(i);
            detailDataSet.insertRow(false);
            detailDataSet.setString("PROD_CODE", productRecord.getField(
                  "PROD_CODE").getString());
            // Prices are filled in only when the table shows the batch data set. Checked
            // exceptions are rethrown as DataSetException.
            if (detailTable.getDataSet() == batchDataSet) {
               try {
                  loadPrice(detailDataSet);
               } catch (Exception e) {
                  throw new DataSetException(e.getMessage());
               }
            }
            // Each picked product is added with a quantity of one.
            detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
            detailDataSet.post();
         }
      } else {
         return;
      }
   }

   protected boolean canDeleteRow() {
      String progress = masterDataSet.getString("PROGRESS");
      boolean suspended = BoolStr.getBoolean(masterDataSet
            .getString("SUSPENDED"));
      boolean cancelled = BoolStr.getBoolean(masterDataSet
            .getString("CANCELLED"));
      // Deletion is allowed in progress PG or CN; modification below is allowed only in PG. In
      // both cases the note must not be suspended or cancelled.
      if ((progress.equals("PG") || progress.equals("CN")) && !suspended
            && !cancelled) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   protected boolean canModifyRow() {
      String progress = masterDataSet.getString("PROGRESS");
      boolean suspended = BoolStr.getBoolean(masterDataSet
            .getString("SUSPENDED"));
      boolean cancelled = BoolStr.getBoolean(masterDataSet
            .getString("CANCELLED"));
      if (progress.equals("PG") && !suspended && !cancelled) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   protected void showStatus() {
      super.showStatus();
      if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
         boolean canModify = masterDataSet.isEditingNewRow()
               || canModifyRow();
         for (DataSetAware dataAware : dataAwareComponents) {
            DataSetHelper.enableDataAwareComponent(dataAware, canModify);
         }
      }
      else {
         for (DataSetAware dataAware : dataAwareComponents) {
            DataSetHelper.enableDataAwareComponent(dataAware, false);
         }
      }

      // When there is no note, neither stored nor being added, every workflow action is
      // disabled. Otherwise their state is left to the rest of the frame.
      if (masterDataSet.isEditingNewRow() || !masterDataSet.isEmpty()) {
      } else {
         confirmAction.setEnabled(false);
         redoAction.setEnabled(false);
         checkAction.setEnabled(false);
         uncheckAction.setEnabled(false);
         suspendAction.setEnabled(false);
         resumeAction.setEnabled(false);
         abolishAction.setEnabled(false);
         completeReceiveAction.setEnabled(false);
         restartReceiveAction.setEnabled(false);
      }
   }

   // Fills the row's prices; the looked-up price is cached per delivering warehouse,
   // receiving warehouse and product class.
   private void loadPrice(DataSet detailDataSet) throws Exception {
      BigDecimal rcvUnitId = masterDataSet.getBigDecimal("UNIT_ID");
      BigDecimal delivWarehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
      BigDecimal delivFsclUnitId = masterDataSet.getBigDecimal("DELIV_FSCL_UNIT_ID");
      BigDecimal rcvWarehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
      BigDecimal rcvFsclUnitId = masterDataSet.getBigDecimal("RCV_FSCL_UNIT_ID");
      BigDecimal productClassId = detailDataSet.getBigDecimal("PROD_CLS_ID");
      VariantHolder vhMsg = new VariantHolder();
      // Reuse the cached price only when delivering warehouse, receiving warehouse and product
      // class all match the previous call. These fields must be non-null here, since equals is
      // called on them.
      if (delivWarehId.equals(lastDelivWarehId)
            && rcvWarehId.equals(lastRcvWarehId)
            && productClassId.equals(lastProdClsId)
            && currentPrice != null) {
      } else {
         VariantHolder vhPrice = new VariantHolder();
         // Reset so a retail price from an earlier lookup is not reused for a different product
         // class.
         marketPrice = null;
         // Same fiscal unit on both sides, or neither side's fiscal unit is the note's unit:
         // price comes from the source chosen by pendingText. Otherwise the price comes from
         // the agreement between the two fiscal units. && binds tighter than ||, so the second
         // and third tests are grouped together.
         if (delivFsclUnitId.compareTo(rcvFsclUnitId) == 0
               || delivFsclUnitId.compareTo(rcvUnitId) != 0
               && rcvFsclUnitId.compareTo(rcvUnitId) != 0) {
               if (pendingText.equals("PP")) {
                  PurchasePrice purchasePrice = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(PurchasePrice.class);
                  if (!purchasePrice
                        .get(rcvUnitId, Global.GLOBAL_ID, "SP", null,
                              productClassId, vhPrice, vhMsg)) {
                     throw new Exception((String) vhMsg.value);
                  }
                  currentPrice = (PriceValue) vhPrice.value;
               } else if (pendingText.equals("SP")) {
                  SalesPrice salesPrice = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(SalesPrice.class);
                  if (!salesPrice.get(rcvUnitId, Global.GLOBAL_ID, "SP",
                              null, productClassId, vhPrice, vhMsg)) {
                     throw new Exception((String) vhMsg.value);
                  }
                  currentPrice = (PriceValue) vhPrice.value;
               } else if (pendingText.equals("UC")) {
                  StockCost stockCost = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(StockCost.class);
                  VariantHolder unitCost = new VariantHolder();
                  if (!stockCost.getByUnit(rcvUnitId, Global.GLOBAL_ID,
                        productClassId, unitCost, vhMsg)) {
                     throw new Exception((String) vhMsg.value);
                  }
                  currentPrice = new PriceValue();
                  currentPrice.unitPrice = (BigDecimal) unitCost.value;
                  currentPrice.discountRate = BigDecimal.ONE;
                  currentPrice.finalPrice = (BigDecimal) unitCost.value;
                  currentPrice.taxRate = BigDecimal.ZERO;
               } else if (pendingText.equals("TP")) {
                  // A product picked in this session is preferred; otherwise the class is
                  // fetched by code and the first record is used.
                  Record product = productRecord != null ? productRecord
                        : bxiRecord;
                  if (product == null) {
                     VariantHolder classes = new VariantHolder();
                     classes.value = new TransientRecordSet[2];
                     ((RecordSet[]) classes.value)[0] = new TransientRecordSet();
                     if (!ProductClassHelper.get(detailDataSet
                           .getString("PROD_CLS_CODE"), true, this,
                           classes, vhMsg)) {
                        throw new Exception((String) vhMsg.value);
                     }
                     product = ((RecordSet[]) classes.value)[0]
                           .getRecord(0);
                  }
                  currentPrice = new PriceValue();
                  currentPrice.unitPrice = product.getField("LST_PRICE")
                        .getNumber();
                  currentPrice.discountRate = BigDecimal.ONE;
                  currentPrice.finalPrice = product.getField("LST_PRICE")
                        .getNumber();
                  // Only the local is cleared; productRecord and bxiRecord keep their
                  // values.
                  product = null;
               } else {
                  RetailPrice retailPrice = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(RetailPrice.class);
                  if (!retailPrice.get(masterDataSet
                        .getBigDecimal("RCV_UNIT_ID"), rcvWarehId, "PB",
                        productClassId, vhPrice, vhMsg)) {
                     throw new Exception((String) vhMsg.value);
                  }
                  currentPrice = (PriceValue) vhPrice.value;
                  marketPrice = currentPrice;
               }
            // Every price from the pendingText branch is stored with a zero tax rate,
            // overriding what the service returned.
            currentPrice.taxRate = BigDecimal.ZERO;
         } else {
            // The agreement lookup is cached by fiscal-unit pair in slots 0 and 1; slots 2 and
            // 3 hold the seller and buyer ids passed to the sales price call.
            if (agreementIds[0] == null
                  || agreementIds[0].compareTo(delivFsclUnitId) != 0
                  || agreementIds[1] == null
                  || agreementIds[1].compareTo(rcvFsclUnitId) != 0) {
               agreementIds[0] = delivFsclUnitId;
               agreementIds[1] = rcvFsclUnitId;
               VariantHolder records = new VariantHolder();
               records.value = new TransientRecordSet();
               PsAgreement agreement = new RMIProxy(
                     Consumer.getDefaultConsumer().getSession())
                     .newStub(PsAgreement.class);
               // If listByPair fails, slots 0 and 1 are already updated while 2 and 3 keep
               // their old values, and the cache will not retry that pair.
               if (agreement.listByPair(delivFsclUnitId, rcvFsclUnitId,
                     records, vhMsg)) {
                  if (((RecordSet) records.value).recordCount() > 0) {
                     Record record = ((RecordSet) records.value)
                           .getRecord(0);
                     agreementIds[2] = record.getField("VENDER_ID")
                           .getNumber();
                     agreementIds[3] = record.getField("VENDEE_ID")
                           .getNumber();
                  } else {
                     // With no agreement on record, the receiving unit is the seller and
                     // the global id is the buyer.
                     agreementIds[2] = rcvUnitId;
                     agreementIds[3] = Global.GLOBAL_ID;
                  }
               }
            }
            SalesPrice salesPrice = new RMIProxy(
                  Consumer.getDefaultConsumer().getSession())
                  .newStub(SalesPrice.class);
            if (!salesPrice.get(agreementIds[2], agreementIds[3], "SP",
                  null, productClassId, vhPrice, vhMsg)) {
               throw new Exception((String) vhMsg.value);
            }
            currentPrice = (PriceValue) vhPrice.value;
         }
         // The market price is fetched separately unless the retail branch already set it. A
         // failed lookup here is tolerated, and MK_UNIT_PRICE falls back to zero.
         if (marketPrice == null) {
            RetailPrice retailPrice = new RMIProxy(
                  Consumer.getDefaultConsumer().getSession())
                  .newStub(RetailPrice.class);
            if (retailPrice.get(masterDataSet.getBigDecimal("RCV_UNIT_ID"), rcvWarehId, "PB",
                  productClassId, vhPrice, vhMsg)) {
               marketPrice = (PriceValue) vhPrice.value;
            }
         }
      }
      // The cache keys are written only after a successful lookup, since the exceptions above
      // skip these lines.
      lastDelivWarehId = delivWarehId;
      lastRcvWarehId = rcvWarehId;
      lastProdClsId = productClassId;
      detailDataSet.setBigDecimal("UNIT_PRICE", currentPrice.unitPrice);
      detailDataSet.setBigDecimal("DISC_RATE", currentPrice.discountRate);
      detailDataSet.setBigDecimal("FNL_PRICE", currentPrice.finalPrice);
      detailDataSet.setBigDecimal("MK_UNIT_PRICE", marketPrice != null ? marketPrice.finalPrice : BigDecimal.ZERO);
      detailDataSet.setBigDecimal("TAX_RATE", currentPrice.taxRate);
   }

   @Override
   protected void linkDetailDataSets() {
      super.linkDetailDataSets();
      // The order of addition sets the indices used by buildReportDataSource: the item data set
      // comes after the base-class entries, and attributes come last.
      detailDataSets.add(itemDataSet);
      detailNewActions.put(itemDataSet, bxiNewAction);
      detailBatchActions.put(itemDataSet, bxiBatchAction);
      detailDeleteActions.put(itemDataSet, bxiDeleteAction);
      detailClearActions.put(itemDataSet, bxiClearAction);
      detailRowCountLabels.put(itemDataSet, label45);
      detailDataSets.add(attrDataSet);
   }

   private void refreshFilterVariables() {
      String unitHierId = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;
      // With a unit hierarchy chosen, listing switches to the related mode L, and the PT
      // warehouse type is added to both type lists.
      if (unitHierId != null && unitHierId.length() > 0) {
         dataSetFilterPanel.getVariables().put("MODE", "L");
         dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
         dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES",
               delivWarehTypes.concat(";PT"));
         dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES",
               rcvWarehTypes.concat(";PT"));
      } else {
         dataSetFilterPanel.getVariables().put("MODE", "O");
         dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", null);
         dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES",
               delivWarehTypes);
         dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES",
               rcvWarehTypes);
      }
   }

   protected Object listEntity(Object filter) throws Exception {
      TransferNote transferNote = new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
            .newStub(TransferNote.class);
      VariantHolder vhOutput = new VariantHolder();
      vhOutput.value = new TransientRecordSet();
      VariantHolder vhMsg = new VariantHolder();
      String unitHierId = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;
      // An empty hierarchy code lists the notes directly; otherwise the notes related to that
      // hierarchy are listed.
      if (unitHierId == null || unitHierId.length() == 0) {
         if (!transferNote.list(filter, vhOutput, vhMsg)) {
            throw new RemoteException((String) vhMsg.value);
         }
      } else if (!transferNote.listRelated(unitHierId, filter, vhOutput, vhMsg)) {
         throw new RemoteException((String) vhMsg.value);
      }
      return vhOutput.value;
   }

   protected void checkPrivileges() throws Exception {
      VariantHolder vhMsg = new VariantHolder();
      // All four checks share vhMsg, so after this it holds only the message from the last
      // check.
      canView = SysUserPaHelper.validate(null, "TRANSFER_NOTE_VIEW", Global.UNKNOWN_ID, vhMsg);
      canInsert = SysUserPaHelper.validate(null, "TRANSFER_NOTE_ADD", Global.UNKNOWN_ID, vhMsg);
      canModify = SysUserPaHelper.validate(null, "TRANSFER_NOTE_MODIFY", Global.UNKNOWN_ID, vhMsg);
      canDelete = SysUserPaHelper.validate(null, "TRANSFER_NOTE_DELETE", Global.UNKNOWN_ID, vhMsg);
   }

   protected void initializeFilter(DataSet filter) {
      // The filter covers dateRangeDays days ending today, e.g. 7 gives today and the 6 days
      // before. A value of zero or less, including the default -1, leaves the dates unset.
      if (dateRangeDays > 0) {
         Calendar calendar = Calendar.getInstance();
         String columnName = "DOC_DATE#TO_DATE";
         if (filter.hasColumn(columnName) != null) {
            filter.setDate(columnName, new java.sql.Date(calendar.getTimeInMillis()));
         }
         columnName = "DOC_DATE#FROM_DATE";
         if (filter.hasColumn(columnName) != null) {
            calendar.add(Calendar.DATE, -(dateRangeDays - 1));
            filter.setDate(columnName, new java.sql.Date(calendar
                  .getTimeInMillis()));
         }
      }
   }

   @Override
   protected void showDetailStatus() {
      boolean bxi = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
      // Notes with BXI enabled make the main detail read-only. This must be set before the base
      // status refresh reads it.
      detailEditables.put(detailDataSet, !bxi);
      super.showDetailStatus();
      boolean importEnabled = detailNewAction.isEnabled() && bxiCode != null
            && bxiCode.length() > 0 && bxiSerial != null
            && bxiSerial.length() > 0;
      // Only the second call decides the final state; import is enabled when adding detail is
      // allowed and both bxiCode and bxiSerial are non-empty.
      detailImportFromDcAction.setEnabled(!importEnabled);
      detailImportFromDcAction.setEnabled(importEnabled);
   }

   private boolean hasWarehouseAccess(String paCode, VariantHolder<String> vhMsg)
   {
      // DELIVER and RECEIVER check only their own warehouse, and the combined mode requires
      // both. Any other mode grants access if either warehouse passes.
      if (accessMode.equals("DELIVER"))
      {
         return SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), vhMsg);
      }
      else if (accessMode.equals("RECEIVER"))
      {
         return SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("RCV_WAREH_ID"), vhMsg);
      }
      else if (accessMode.equals("DELIVER AND RECEIVER"))
      {
         // The second check is skipped when the first one fails, so vhMsg holds the message
         // from the last check that actually ran.
         if (SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), vhMsg) &&
            SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("RCV_WAREH_ID"), vhMsg))
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         if (SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), vhMsg) ||
            SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("RCV_WAREH_ID"), vhMsg))
         {
            return true;
         }
         else
         {
            return false;
         }
      }
   }

   /**
    * Loads the opening data and sets up the data sets and components.
    *
    * @param openingData Opening data
    */

   protected void prepared(Object openingData) {
      // openingData must be an array of at least 16 entries. Entries 13 and 14 are only read when
      // the matching TFN attribute is configured, and entry 15 is always read.
      Object[] openingDatas = (Object[]) openingData;
       DataSetHelper.loadFromRecordSet(storageDataSet5, (RecordSet) openingDatas[0]);
       DataSetHelper.loadFromRecordSet(deliverWarehDataSet, (RecordSet) openingDatas[1]);
       DataSetHelper.loadFromRecordSet(rcvWarehDataSet, (RecordSet) openingDatas[2]);
       DataSetHelper.loadFromRecordSet(storageDataSet8, (RecordSet) openingDatas[3]);
       DataSetHelper.loadFromRecordSet(productClassDataSet, (RecordSet) openingDatas[4]);
       DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) openingDatas[5]);
       DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) openingDatas[6]);
       DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) openingDatas[11]);
       RecordSet set = (RecordSet) openingDatas[12];
       DataSetHelper.loadFromRecordSet(storageDataSet9, set);
       // The combo gets a blank entry first, so "no unit hierarchy" is selectable. The remaining
       // entries follow the record order of openingDatas[12].
       Vector vector = new Vector();
       vector.add(new CodeValue("",""));
       for (int i = 0; i < set.recordCount(); i++) {
             vector.add(new CodeValue(set.getRecord(i).getField("UNIT_HIER_ID").
                                                   getString(),
                                                   set.getRecord(i).getField("UNIT_HIER_NAME").
                                                   getString()));
       }
       unitHierCombo.setModel(new DefaultComboBoxModel(vector));
       // A blank row is inserted at the top of storageDataSet9, so the data set lines up with the
       // blank first entry in unitHierCombo. UNIT_HIER_ID is set to null rather than to an empty
       // string.
       storageDataSet9.first();
       storageDataSet9.insertRow(true);
       storageDataSet9.setAssignedNull("UNIT_HIER_ID");
       storageDataSet9.setString("UNIT_HIER_NAME", "");
       storageDataSet9.post();
       // Only TFN_ATTR_1 and TFN_ATTR_2 are recognised in the semicolon list; any other name is
       // skipped here.
       if(tfnAttrColumns!= null && tfnAttrColumns.length() > 0){
             for(String text:tfnAttrColumns.split(";")){
                   if(text.equals("TFN_ATTR_1")){
                         DataSetHelper.loadFromRecordSet(storageDataSet12, (RecordSet)openingDatas[13]);


                   }else if(text.equals("TFN_ATTR_2")){
                         DataSetHelper.loadFromRecordSet(storageDataSet13, (RecordSet)openingDatas[14]);
                   }
             }
       }

       RecordSet recordset = (RecordSet) openingDatas[15];
       try {
          propertyListPanel.build(recordset);
       } catch (Exception ex) {

       }
       // The attribute tab stays only when at least one property record was supplied.
       if (recordset.recordCount() == 0) {
          detailPane.removeTabAt(detailPane.indexOfComponent(attrPanel));
       }
       // attrRecords takes a snapshot of attrDataSet after the property panel has been built.
       DataSetHelper.saveToRecordSet(attrDataSet, attrRecords, true, null);
       // Data-aware property editors are collected from the panel and from one level of nested
       // JPanels. Deeper nesting is not searched.
       for (int i = 0; i < propertyListPanel.getComponentCount(); i++) {
          if (propertyListPanel.getComponent(i) instanceof DataSetAware) {
             dataAwareComponents.add((DataSetAware) propertyListPanel.getComponent(i));
          } else if (propertyListPanel.getComponent(i) instanceof JPanel) {
             JPanel jpnl = (JPanel) propertyListPanel.getComponent(i);
             for (int ii = 0; ii < jpnl.getComponentCount(); ii++) {
                if (jpnl.getComponent(ii) instanceof DataSetAware) {
                   dataAwareComponents.add((DataSetAware) jpnl.getComponent(ii));
                }
             }
          }
       }
    
       // The extender may append columns to detailAttrs. It must run before detailAttrs is used in
       // the batchDataSet key columns below, or the extra columns would not travel with the product
       // key.
       StringBuffer detailAttrs = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;TAX_RATE;MK_UNIT_PRICE;DISC_RATE;FNL_PRICE"
                                                                         );
       DocProductClassColumnsExtender.extend(extenderName, detailDataSet, detailAttrs,
                                                                null);
    // Both tables group their size headers by SPEC_GRP_ID, so the spec header settings have to
    // match for the detail and the box views.
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
       detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
       detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
       boxTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
       boxTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
       boxTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
       boxTable.setHeaderGroupColumnName("SPEC_GRP_ID");

       // SPEC_NUM is the expanded key. Each spec value becomes its own column, using the values,
       // captions and default from openingDatas[7] to [9].
       batchDataSet.setKeyColumns(new String[]{
                                                "PROD_CLS_CODE:*=" + detailAttrs.toString(),
                                                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                                "EDITION:#*=EDITION_DESC",
                                                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                                                "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
       });
       batchDataSet.setValueColumns(new String[] {
                                                   "QTY=#S",
                                                   "VAL=S",
                                                   "TAX=S",
                                                   "MKV=S",
                                                   "DELIV_QTY=#S",
                                                   "DELIV_VAL=S",
                                                   "DELIV_TAX",
                                                   "DELIV_MKV",
                                                   "RCV_QTY=#S",
                                                   "RCV_VAL=S",
                                                   "RCV_TAX=S",
                                                   "RCV_MKV=S"

       });
       // Of the value columns, only QTY, VAL, MKV and TAX can be edited in the batch view. The
       // delivered and received figures are shown but not entered here.
       batchDataSet.setEnabledValueColumns(new String[] {
                                                             "QTY", "VAL", "MKV","TAX"
                                                             });

       batchDataSet.setExpandedKeyValues(
             (ArrayList) openingDatas[7]);
       batchDataSet.setExpandedKeyCaptions(
             (HashMap) openingDatas[8]);
       batchDataSet.setExpandedKeyName("SPEC_NUM");
       batchDataSet.setDefaultExpandedKeyValue(
             (Variant) openingDatas[9]);
       DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) openingDatas[10]);
       // QTY is read-only only while the extender and key setup below run. It is made writable again
       // after the box listener is installed.
       bxiStorageDataSet.getColumn("QTY").setReadOnly(!bxiQtyEditable);
       StringBuffer boxAttrs = new StringBuffer("PROD_CLS_ID;PROD_NAME;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE" +
                                                                        ";MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
       DocProductClassColumnsExtender.extend(extenderName, bxiStorageDataSet, boxAttrs,
                                                                null);
       if (bulkBxiEnabled) {
          bxiStorageDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
          bxiStorageDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
          productBxiInputPanel.setBulkBxiEnabled(true);
       }

       if(productBxiDisplayMode.equalsIgnoreCase("N")
                   || productBxiDisplayMode.equalsIgnoreCase("B")){
             bxiStorageDataSet.getColumn("SAT_NAME").setVisible(1);
       }
    
       // The box detail stays visible unless QTY is not editable and the display mode is "N". For
       // example, bxiQtyEditable false with mode "B" still shows the detail.
       boolean bxiDetailVisible = (bxiQtyEditable || (! productBxiDisplayMode.equalsIgnoreCase("N")));
       productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
       boxDataSet.setKeyColumns(new String[] {
                                             "PROD_CLS_CODE:*=" + boxAttrs.toString(),
                                             "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                             "EDITION:#*=EDITION_DESC",
                                             "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                                             "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",                              
                                             "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
       });
       // The "#" flag is added only when the box detail is visible. That gives "QTY=#S" when visible
       // and "QTY=S" when not.
       boxDataSet.setValueColumns(new String[] {"QTY=" + (bxiDetailVisible ? "#" : "") + "S" });
      boxDataSet.setEnabledValueColumns(new String[] {
                                                         "QTY"
                                                         });

      boxDataSet.setExpandedKeyValues((ArrayList)openingDatas[7]);
      boxDataSet.setExpandedKeyCaptions((HashMap)
                                                                      openingDatas[8]);
      boxDataSet.setExpandedKeyName("SPEC_NUM");

      boxDataSet.
            setDefaultExpandedKeyValue((Variant)
                                                         openingDatas[9]);

      // Any listener already on boxDataSet is removed and then called from inside the new one, so it
      // is not run twice. It runs first, so its results are in place before the box figures are
      // computed.
      try {
         // Chain the existing listener and compute the box quantities and values
         final CalcFieldsListener previousListener = boxDataSet.getCalcFieldsListener();
         if (previousListener != null) {
            boxDataSet.removeCalcFieldsListener(previousListener);
         }
         boxDataSet.addCalcFieldsListener(
               new CalcFieldsListener() {
            public void calcFields(ReadRow readRow, DataRow calcRow,
                                              boolean isPreCalc) {
               if (previousListener != null) {
                  previousListener.calcFields(readRow, calcRow, isPreCalc);
               }
               // For each of the BOX, DELIV_BOX and RCV_BOX columns, a null box count makes both its
               // quantity and its value null rather than zero; a null FNL_PRICE (a class without a
               // price, until one is typed) leaves the value null, as the piece grid leaves VAL.
               if (readRow.isNull("BOX")) {
                  calcRow.setAssignedNull("BOX_QTY");
                  calcRow.setAssignedNull("BOX_VAL");
               }
               else {
                  // Box quantity is the box count times the per-box total QTY$SUM. For example, BOX 3
                  // with QTY$SUM 12 gives BOX_QTY 36, and with FNL_PRICE 5 it gives BOX_VAL 180.
                  calcRow.setBigDecimal("BOX_QTY",
                        readRow.getBigDecimal("BOX").multiply(
                        calcRow.getBigDecimal("QTY$SUM")));
                  // The value uses the quantity just computed, so the quantity has to be set first.
                  if (readRow.isNull("FNL_PRICE")) {
                     calcRow.setAssignedNull("BOX_VAL");
                  }
                  else {
                     calcRow.setBigDecimal("BOX_VAL",
                           readRow.getBigDecimal("FNL_PRICE").multiply(calcRow.
                           getBigDecimal("BOX_QTY")));
                  }
               }
               if (readRow.isNull("DELIV_BOX")) {
                  calcRow.setAssignedNull("DELIV_BOX_QTY");
                  calcRow.setAssignedNull("DELIV_BOX_VAL");
               }
               else {
                  calcRow.setBigDecimal("DELIV_BOX_QTY",
                                                   readRow.getBigDecimal("DELIV_BOX").
                                                   multiply(calcRow.getBigDecimal("QTY$SUM")));
                  if (readRow.isNull("FNL_PRICE")) {
                     calcRow.setAssignedNull("DELIV_BOX_VAL");
                  }
                  else {
                     calcRow.setBigDecimal("DELIV_BOX_VAL",
                                                      readRow.getBigDecimal("FNL_PRICE").multiply(
                           calcRow.getBigDecimal("DELIV_BOX_QTY")));
                  }
               }
               if (readRow.isNull("RCV_BOX")) {
                  calcRow.setAssignedNull("RCV_BOX_QTY");
                  calcRow.setAssignedNull("RCV_BOX_VAL");
               }
               else {
                  calcRow.setBigDecimal("RCV_BOX_QTY",
                        readRow.getBigDecimal("RCV_BOX").multiply(
                        calcRow.getBigDecimal("QTY$SUM")));
                  if (readRow.isNull("FNL_PRICE")) {
                     calcRow.setAssignedNull("RCV_BOX_VAL");
                  }
                  else {
                     calcRow.setBigDecimal("RCV_BOX_VAL",
                                                      readRow.getBigDecimal("FNL_PRICE").multiply(
                           calcRow.getBigDecimal("RCV_BOX_QTY")));
                  }
               }
            }
         });
      }
      catch (Exception ex1) {
      }
       boxSumLabel.setColumnName("BOX_SUM");
       boxQtySumLabel.setColumnName("BOX_QTY_SUM");
       boxValSumLabel.setColumnName("BOX_VAL_SUM");
       bxiStorageDataSet.getColumn("QTY").setReadOnly(false);

      // Each configured attribute adds a hidden code column and a description column. The
      // description column looks up DESCRIPTION in storageDataSet12 or storageDataSet13 by matching
      // CODE to the attribute column. Only the two recognised names get a description column.
      if (tfnAttrColumns != null && tfnAttrColumns.length() > 0) {
         for (String text : tfnAttrColumns.split(";")) {
            Column column1 = new Column();
            column1.setModel("TFN." + text);
            column1.setVisible(0);
            masterDataSet.addColumn(column1);
            Column column2 = new Column();
            column2.setModel("SYS_CODE_DESC." + text + "_DESC");
            if (text.equals("TFN_ATTR_1")) {
               column2.setPickList(new PickListDescriptor(storageDataSet12,
                     new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                     new String[] {text}, "DESCRIPTION", true));
               masterDataSet.addColumn(column2);
            }
            else if (text.equals("TFN_ATTR_2")) {
               column2.setPickList(new PickListDescriptor(storageDataSet13,
                     new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                     new String[] {text}, "DESCRIPTION", true));
               masterDataSet.addColumn(column2);
            }
         }
      }

      if(tfnAttrColumns!= null && tfnAttrColumns.length() > 0){
            for(String text:tfnAttrColumns.split(";")){
                  if(text.equals("TFN_ATTR_1")){
                        tfnAttr1Combo.setVisible(true);
                        tfnAttr1Label.setVisible(true);
                        tfnAttr1Combo.setDataSet(masterDataSet);
                        tfnAttr1Combo.setColumnName("TFN_ATTR_1_DESC");

                  }else if(text.equals("TFN_ATTR_2")){
                        tfnAttr2Combo.setVisible(true);
                        tfnAttr2Label.setVisible(true);
                        tfnAttr2Combo.setDataSet(masterDataSet);
                        tfnAttr2Combo.setColumnName("TFN_ATTR_2_DESC");
                  }
            }
            // The content pane is scanned again so the combos bound above are registered in
            // masterComponents and detailComponents. A detail map is created for any detail data set
            // that lacks one.
            HashMap hm = new HashMap();
            HashMap hm1 = null;
            hm.put(masterDataSet, masterComponents);
            for(StorageDataSet ds : (ArrayList<StorageDataSet>)(ArrayList)detailDataSets){
                  hm1 = (HashMap)detailComponents.get(ds);
                  if(hm1 == null){
                        hm1 = new HashMap();
                        detailComponents.put(ds, hm1);
                  }
                  hm.put(ds, hm1);
            }
            DataSetHelper.listDataAwareComponents(this.getContentPane(), hm);

      }

      // When an attribute combo stays hidden, the warehouse field on the same row is widened to four
      // grid cells to take its space.
      GridBagLayout ge = (GridBagLayout)masterPanel.getLayout();
      GridBagConstraints gc ;
      if(!tfnAttr1Combo.isVisible()){
            gc = ge.getConstraints(delivWarehNameField);
            gc.gridwidth = 4;
            ge.setConstraints(delivWarehNameField,gc);
      }

      if(!tfnAttr2Combo.isVisible()){
            gc = ge.getConstraints(rcvWarehNameField);
            gc.gridwidth = 4;
            ge.setConstraints(rcvWarehNameField,gc);
      }

       bulkSpecLabel.setVisible(false);
       bulkSpecNameLabel.setVisible(false);
       // Price view permission control
       boolean logisticsPriceViewControl = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL"));
       boolean retailPriceViewControl =BoolStr.getBoolean(
                   SysParameterHelper.
                   getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));

       // aclSummary is shared by both permission checks below.
       VariantHolder aclSummary = new VariantHolder();
       if (logisticsPriceViewControl &&
             !SysUserPaHelper.
             validate(null, "DOC_LOGISTICS_PRICE_VIEW",
                           Global.UNKNOWN_ID,
                           aclSummary)) {
             // Without logistics price permission, every cost price, value and tax column is hidden in
             // the detail, box and master data sets, together with their labels.
             detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
             detailDataSet.getColumn("DISC_RATE").setVisible(0);
             detailDataSet.getColumn("FNL_PRICE").setVisible(0);
             detailDataSet.getColumn("VAL").setVisible(0);
             detailDataSet.getColumn("TAX_RATE").setVisible(0);
             detailDataSet.getColumn("TAX").setVisible(0);
             detailDataSet.getColumn("DELIV_VAL").setVisible(0);
             detailDataSet.getColumn("DELIV_TAX").setVisible(0);
             detailDataSet.getColumn("RCV_VAL").setVisible(0);
             detailDataSet.getColumn("RCV_TAX").setVisible(0);
             detailTtlValLabel.setVisible(false);
             dbLabel4.setVisible(false);
             detailTtlTaxLabel.setVisible(false);
             dbLabel3.setVisible(false);

             boxDataSet.getColumn("UNIT_PRICE").setVisible(0);
             boxDataSet.getColumn("DISC_RATE").setVisible(0);
             boxDataSet.getColumn("FNL_PRICE").setVisible(0);
             boxDataSet.getColumn("BOX_VAL").setVisible(0);
             boxDataSet.getColumn("TAX_RATE").setVisible(0);
             boxDataSet.getColumn("DELIV_BOX_VAL").setVisible(0);
             boxDataSet.getColumn("RCV_BOX_VAL").setVisible(0);
             boxValLabel.setVisible(false);
             boxValSumLabel.setVisible(false);

             masterDataSet.getColumn("TTL_VAL").setVisible(0);
             masterDataSet.getColumn("TTL_TAX").setVisible(0);
             masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
             masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
             masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
             masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
             footerTtlValLabel.setVisible(false);
             dbLabel10.setVisible(false);

             // The total fields are unbound as well, so the hidden amounts cannot show through the
             // text fields.
             ttlValField.setColumnName(null);
             ttlTaxField.setColumnName(null);
             ttlDelivValField.setColumnName(null);
             ttlDelivTaxField.setColumnName(null);
             ttlRcvValField.setColumnName(null);
             ttlRcvTaxField.setColumnName(null);

            }
            // Without retail price permission, the market price and market value columns are hidden
            // and their totals are unbound in the same way.
            if (retailPriceViewControl &&
                  !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW",
                                                         Global.UNKNOWN_ID, aclSummary)) {
             detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
             detailDataSet.getColumn("MKV").setVisible(0);
             detailDataSet.getColumn("DELIV_MKV").setVisible(0);
             detailDataSet.getColumn("RCV_MKV").setVisible(0);
             detailTtlMkvLabel.setVisible(false);
             dbLabel2.setVisible(false);

             boxDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

             masterDataSet.getColumn("TTL_MKV").setVisible(0);
             masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
             masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
             ttlMkvField.setColumnName(null);
             ttlDelivMkvField.setColumnName(null);
             ttlRcvMkvField.setColumnName(null);
            }
       this.
             pendingText = SysParameterHelper.
                                                 getValue("TRANSFER_PRICE_SOURCE");
       if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
          // doClick is used so the checkbox's own listeners run, just as if the user had ticked it.
          autoRefreshCheckBox.doClick();
       }
       // accessMode is dereferenced below, so the TRANSFER_DATA_PRIVILEGE_FIELD parameter has to
       // have a value.
       accessMode = SysParameterHelper.getValue("TRANSFER_DATA_PRIVILEGE_FIELD");
       if (BoolStr.
             getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
          bxiCheck.doClick();
       }
       if (BoolStr.
             getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
          bxiAssisInputCheck.doClick();
       }
       productInputPanel.setStockLimit(productInputStockLimit);
       productBxiInputPanel.setStockLimit(bxiStockLimit);
       productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
       productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
       if (!bxiUnitEnabled) {
          boxDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
          boxDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
       }
       // TAX follows the editability of TAX_RATE. The table is detached and reattached so it picks
       // up the changed column state.
       if (taxEditable) {
          detailDataSet.getColumn("TAX").setEditable(detailDataSet.getColumn(
                "TAX_RATE").isEditable());
          if (detailTable.getDataSet() == detailDataSet) {
           
             detailTable.setDataSet(null);
             detailTable.setDataSet(detailDataSet);
          }
       }
       refreshDetailColumns();
       label49.setVisible(unitHierEnabled);
       unitHierCombo.setVisible(unitHierEnabled);
       // The toolbar component just before label49 is hidden along with it. This depends on that
       // component sitting directly ahead of label49 in the toolbar.
       if (!unitHierEnabled) mainToolBar.getComponent(mainToolBar.getComponentIndex(label49) - 1).setVisible(false);

       // "DELIVER" limits the filter by delivering warehouse, "RECEIVER" by receiving warehouse, and
       // "DELIVER AND RECEIVER" by both. Any other value leaves both variables null.
       dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH", accessMode.equals("DELIVER") ||accessMode.equals("DELIVER AND RECEIVER") ? "TRANSFER_NOTE_VIEW":null);
       dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",accessMode.equals("RECEIVER") ||accessMode.equals("DELIVER AND RECEIVER")?"TRANSFER_NOTE_VIEW":null);

       dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", delivWarehTypes);
       dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", rcvWarehTypes);

       // When manual address editing is disabled, the address fields are marked false in
       // masterComponents.
       if (addressManualEditingDisabled) {
          for (DataSetAware dataSetAware : new DataSetAware[] {
                  delivPstdField,delivPvnField,this.delivCtyField,this.delivDistField,this.delivAddrField
          }) masterComponents.put(dataSetAware, false);
       
    }
   }

   private BigDecimal bigDecimal3 = null;
   private BigDecimal bigDecimal4 = null;
   private BigDecimal bigDecimal5 = null;
   private PriceValue currentPrice = null;

   private PriceValue marketPrice = null;
   private PriceValue priceValue2 = null;

   /**
    * Every action is created together with the frame. Because the inner classes read DataModel
    * captions in their constructors, the data model must be available before the frame is
    * constructed.
    */
   private ConfirmAction confirmAction = new ConfirmAction();
   private RedoAction redoAction = new RedoAction();
   private CheckAction checkAction = new CheckAction();
   private UncheckAction uncheckAction = new UncheckAction();
   private SuspendAction suspendAction = new SuspendAction();
   private ResumeAction resumeAction = new ResumeAction();
   private AbolishAction abolishAction = new AbolishAction();
   private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

   private class DeatilDataSetNavigationListener implements NavigationListener {
      public void navigated(NavigationEvent e) {
         // The detail view is refreshed on navigation only while auto refresh is off.
         if (!autoRefreshCheckBox.isSelected()) {
            sendProductEvent();
         }
      }
   }
   private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
   private BxiNewAction bxiNewAction = new BxiNewAction();
   private BxiBatchAction bxiBatchAction = new BxiBatchAction();
   private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
   private BxiClearAction bxiClearAction = new BxiClearAction();

   // / ////////////////////////////////////////////////////////////////////////
   // / Inner Classes

   private class DetailImportFromDcAction extends AbstractAction {
      DetailImportFromDcAction() {
         super(DataModel.getDefault().getCaption("IMPORT"), null);

         if (!Beans.isDesignTime()) {
            this.putValue(
                  AbstractAction.SMALL_ICON,
                  new ImageIcon(this.getClass()
                        .getClassLoader()
                        .getResource(
                              "com/jalratro/workbench/resources/buttons/import.png")));
         }

         this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
               .getDefault().getCaption("IMPORT"));
      }

      public void actionPerformed(ActionEvent e) {
         if (TransferNoteFrame.this.detailDataSet.isEditing()) {
            TransferNoteFrame.this.detailDataSet.post();
         }

         // The worker thread and the ProcessingDialog share status: 0 means keep going, 2 retry
         // the current record, 3 skip it; any other value stops the loop, and the loop leaves
         // it at 4.
         final ObjectHolder status = new ObjectHolder();
         status.object = 0;

         final ProcessingDialog dialog = new ProcessingDialog();
         final Thread thread = new Thread(new Runnable() {
            public void run() {
               String errorMsg = null;

               try {
                  // 上传文件(传输文件到本机)
                  String filePath = DataCollectorFactory.getDevice(
                        TransferNoteFrame.this.bxiCode).uploadFile();

                  // 导入文件
                  InputStream in = ResourceLocater
                        .loadStream(TransferNoteFrame.this.bxiSerial
                              + ".format");
                  FormattedData fd = new FormattedData(in);
                  in.close();

                  in = new FileInputStream(filePath);
                  fd.load(in);
                  in.close();

                  RecordSet rs = fd.getData();

                  // 按文件汇集单据体资料
                  VariantHolder err = new VariantHolder();
                  VariantHolder result1 = new VariantHolder();
                  result1.value = new TransientRecordSet();
                  Box box = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(Box.class);
                  VariantHolder result2 = new VariantHolder();
                  result2.value = new TransientRecordSet[3];
                  ((TransientRecordSet[]) result2.value)[1] = new TransientRecordSet();

                  DataRow key = new DataRow(
                        TransferNoteFrame.this.detailDataSet,
                        "PROD_CODE");

                  final int[] postedCount = new int[1];
                  for (int seq = 0; (seq < rs.recordCount())
                        && (((Integer) status.object).intValue() == 0);) {
                     // done is set to false by the event-thread code when a record fails,
                     // which tells the worker to wait for the user's choice.
                     final ObjectHolder done = new ObjectHolder();
                     done.object = true;
                     final Record record = rs.getRecord(seq);

                     // Each record is applied on the event thread and waited for, because
                     // detailDataSet is a Swing-bound data set; the worker thread only
                     // reads the file and loops.
                     SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                           try {
                              String productCode = record.getField(
                                    "PROD_CODE").getString();
                              BigDecimal qty = record.getField("QTY")
                                    .getNumber();
                              RecordSet rs;
                              RecordSet prod_rs;
                              boolean isBoxRs;
                              // A code counts as a box only if it matches
                              // boxCodeMatchingPattern and the Box service also finds
                              // it; a pattern match that Box rejects falls through to a
                              // normal product lookup.
                              if (TransferNoteFrame.this.boxCodeMatchingPattern
                                    .matcher(productCode).matches()
                                    && box.get(productCode, result2,
                                          err)) { // 盒条码
                                 isBoxRs = true;
                                 // 要查询图盒主档
                                 rs = ((RecordSet[]) result2.value)[1];
                                 prod_rs = rs;
                              } else { // 普通产品
                                 isBoxRs = false;
                                 if (ProductHelper.getByNumber(
                                       productCode, false, null,
                                       result1, err)) {
                                    rs = (RecordSet) result1.value;
                                    prod_rs = rs;
                                 } else {
                                    throw new Exception(
                                          (String) err.value);
                                 }
                              }

                              // rs and prod_rs are the same record set on both branches,
                              // so r and prod_r are always the same row.
                              for (int i = postedCount[0]; i < rs.recordCount(); i++) {
                                 Record r = rs.getRecord(i);
                                 Record prod_r = prod_rs.getRecord(i);

                                 productCode = r
                                       .getField("PROD_CODE")
                                       .getString();

                                 key.setString("PROD_CODE",
                                       productCode);
                                 // An existing detail row for the product gets the
                                 // quantity added to it, so repeated codes in the file
                                 // add up instead of making duplicate rows.
                                 if (TransferNoteFrame.this.detailDataSet
                                       .locate(key, Locate.FIRST)) {
                                    TransferNoteFrame.this.detailDataSet
                                          .editRow();
                                    // For a box line the added amount is the per-box QTY
                                    // times the file QTY; for example 6 per box and a
                                    // file QTY of 3 adds 18.
                                    TransferNoteFrame.this.detailDataSet
                                          .setBigDecimal(
                                                "QTY",
                                                TransferNoteFrame.this.detailDataSet
                                                      .getBigDecimal(
                                                            "QTY")
                                                      .add(
                                                            isBoxRs ? prod_r
                                                                  .getField(
                                                                        "QTY")
                                                                  .getNumber()
                                                                  .multiply(
                                                                        qty)
                                                                  : qty));
                                 } else {
                                    TransferNoteFrame.this.detailDataSet
                                          .insertRow(false);
                                    TransferNoteFrame.this.detailDataSet
                                          .setString("PROD_CODE",
                                                productCode);
                                    // The price is loaded after PROD_CODE is set and
                                    // before QTY, so the lookup sees the product of the
                                    // new row.
                                    TransferNoteFrame.this.loadPrice(TransferNoteFrame.this.detailDataSet);
                                    TransferNoteFrame.this.detailDataSet
                                          .setBigDecimal(
                                                "QTY",
                                                isBoxRs ? prod_r
                                                      .getField(
                                                            "QTY")
                                                      .getNumber()
                                                      .multiply(
                                                            qty)
                                                      : qty);
                                 }
                                 TransferNoteFrame.this.detailDataSet
                                       .post();
                                 postedCount[0]++;
                              }
                           } catch (Exception e) {
                              // Cancel drops the half-edited row of the failing record,
                              // so Retry starts again from a clean row and Ignore leaves
                              // nothing behind.
                              TransferNoteFrame.this.detailDataSet
                                    .cancel();
                              dialog.request(e.getMessage());
                              done.object = false;
                           }
                        }
                     });

                     // On failure the worker blocks until the dialog sets status to
                     // something other than 0; an interrupt ends the wait early and falls
                     // through to stop.
                     if (!((Boolean) done.object).booleanValue()) { // Error.
                        synchronized (status) {
                           while (((Integer) status.object)
                                 .intValue() == 0) {
                              try {
                                 status.wait();
                              } catch (InterruptedException e) {
                                 break;
                              }
                           }
                        }
                        // Retry resets status and goes round again without advancing seq,
                        // so the same record is tried once more.
                        if (((Integer) status.object).intValue() == 2) { // Retry.
                           status.object = 0;
                           continue;
                        }
                        // Ignore resets status and advances seq past the failing record.
                        if (((Integer) status.object).intValue() == 3) { // Ignore.
                           status.object = 0;
                           postedCount[0] = 0;
                           seq++;
                           continue;
                        }
                        status.object = 4;
                        break;
                     }
                     postedCount[0] = 0;
                     seq++;
                  }
               } catch (Exception e) {
                  // An InterruptedException here means the user cancelled the import, so no
                  // error is shown for it.
                  if (!(e instanceof InterruptedException)) {
                     errorMsg = ExceptionFormat.format(e);
                  }
               }

               try {
                  // goToRow on the current row makes the bound views refresh after the bulk
                  // edits.
                  SwingUtilities.invokeAndWait(new Runnable() {
                     public void run() {
                        dialog.close();
                        TransferNoteFrame.this.detailDataSet
                              .goToRow(TransferNoteFrame.this.detailDataSet
                                    .getRow());
                     }
                  });
               } catch (Exception e) {
               }

               if (errorMsg != null) {
                  final String errorText = errorMsg;
                  // The error is shown with invokeLater after the dialog has closed, so the
                  // message is not hidden behind it.
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        JOptionPane.showMessageDialog(
                              TransferNoteFrame.this, errorText,
                              TransferNoteFrame.this.getTitle(),
                              JOptionPane.ERROR_MESSAGE);
                     }
                  });
               }
            }
         });

         // dialog.start runs the thread and writes the user's answers into status.
         dialog.start(TransferNoteFrame.this, status, bundle
               .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
      }
   }

   private class DetailSpreadedCheckActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         try {
            // Pending edits are posted before the detail table is rebound; if the post fails,
            // the checkbox is flipped back so it still matches the table's binding.
            TransferNoteFrame.this.detailTable.getDataSet().post();
         } catch (DataSetException ex) {
            TransferNoteFrame.this.autoRefreshCheckBox
                  .setSelected(!TransferNoteFrame.this.autoRefreshCheckBox
                        .isSelected());
            // When DataSetException has registered listeners, the error goes to them; with
            // none, it is rethrown to the caller.
            if (DataSetException.getExceptionListeners() != null) {
               DataSetException.getExceptionListeners().dispatch(
                     new ExceptionEvent(
                           TransferNoteFrame.this.detailDataSet,
                           TransferNoteFrame.this.detailTable, ex));
               return;
            } else {
               throw ex;
            }
         }

         // When selected, the table shows the cross-tab batchDataSet over the detail rows, and
         // it is registered in detailTdDataSets; when not selected, the table goes back to the
         // plain rows and the registration is removed.
         if (TransferNoteFrame.this.autoRefreshCheckBox.isSelected()) {
            TransferNoteFrame.this.batchDataSet
                  .setDataSet(TransferNoteFrame.this.detailDataSet);
            TransferNoteFrame.this.detailTable
                  .setDataSet(TransferNoteFrame.this.batchDataSet);
            TransferNoteFrame.this.detailTdDataSets.put(
                  TransferNoteFrame.this.detailDataSet,
                  TransferNoteFrame.this.batchDataSet);
         } else {
            TransferNoteFrame.this.batchDataSet.setDataSet(null);
            TransferNoteFrame.this.detailTable
                  .setDataSet(TransferNoteFrame.this.detailDataSet);
            TransferNoteFrame.this.detailTdDataSets
                  .remove(TransferNoteFrame.this.detailDataSet);
         }

         TransferNoteFrame.this.pssInfoPanel
               .setDetailVisible(TransferNoteFrame.this.autoRefreshCheckBox
                     .isSelected());

         // Moving to the current row again makes the newly bound table and the info panels
         // refresh.
         TransferNoteFrame.this.detailTable.getDataSet()
               .goToRow(
                     TransferNoteFrame.this.detailTable.getDataSet()
                           .getRow());
         TransferNoteFrame.this.showDetailStatus();
      }
   }

   private class DetailTdDataSetNavigationListener implements
         NavigationListener {
      public void navigated(NavigationEvent e) {
         // The spread detail is refreshed on each move only while the cross-tab view is on.
         if (TransferNoteFrame.this.autoRefreshCheckBox.isSelected()) {
            TransferNoteFrame.this.sendProductEvent();
         }
      }
   }

   private class DetailTdDataSetTdKeysValidateListener implements
         TdKeysValidateListener {
      public void validate(TdDataSet
            tdDataSet, ReadWriteRow dest) {
         // With no class code or no size number, no product can be resolved, so PROD_CODE is
         // cleared instead of raising an error.
         if (dest.getString("PROD_CLS_CODE").length() == 0
               || dest.getString("SPEC_NUM").length() == 0) {
            tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
         } else {
            VariantHolder result1 = new VariantHolder();
            result1.value = new TransientRecordSet();
            VariantHolder err = new VariantHolder();

            try {
               // The size number gets a "#" in front when it is passed to the product lookup.
               if (ProductHelper
                     .getByNumber(
                           new Object[] {
                                 dest.getString("PROD_CLS_CODE"),
                                 dest.getString("COLOR_CODE"),
                                 "#" + dest.getString("SPEC_NUM"),
                                 dest.getString("EDITION") }, false,
                           null, result1, err)) {
                  TransferNoteFrame.this.productRecord = ((RecordSet) result1.value)
                        .getRecord(0);
                  tdDataSet
                        .getDataSet()
                        .setString(
                              "PROD_CODE",
                              TransferNoteFrame.this.productRecord
                                    .getField("PROD_CODE")
                                    .getString());
               } else {
                  throw new Exception((String) err.value);
               }
            } catch (Exception e) {
               // Lookup failures come back as DataSetException, so the cross-tab edit is
               // rejected with the message from the lookup.
               throw new DataSetException(e.getMessage());
            }
         }
      }
   }

   private class DocAttrDataSetLoadListener implements LoadListener {
      public void dataLoaded(LoadEvent e) {
         // The loading flag is raised during the fill and always cleared in finally, even if
         // the load fails.
         TransferNoteFrame.this.detailLoadings
               .put(TransferNoteFrame.this.attrDataSet, Boolean.TRUE);
         try {
            // An empty attribute set loads the property panel with null, which clears it
            // instead of leaving the attributes of the previous note.
            if (TransferNoteFrame.this.attrDataSet.getRowCount() > 0) {
               TransferNoteFrame.this.attrRecords.clear();
               DataSetHelper.saveToRecordSet(
                     TransferNoteFrame.this.attrDataSet,
                     TransferNoteFrame.this.attrRecords, true, null);
               TransferNoteFrame.this.propertyListPanel
                     .load(TransferNoteFrame.this.attrRecords);
            } else {
               TransferNoteFrame.this.propertyListPanel.load(null);
            }
         } catch (Exception ex) {
         } finally {
            TransferNoteFrame.this.detailLoadings
                  .put(TransferNoteFrame.this.attrDataSet, Boolean.FALSE);
         }
      }
   }

   private class MasterDataSetBxiEnabledColumnChangeListener extends
         ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant oldVal) {
         // Switching from bxi to plain mode drops the plain detail rows; switching back drops
         // the bxi rows. The visible tab moves to the one that still applies.
         if (BoolStr.getBoolean(oldVal.getString()) == true) {
            TransferNoteFrame.this.detailDataSet.deleteAllRows();
            if (TransferNoteFrame.this.detailPane.getSelectedComponent() ==
                  TransferNoteFrame.this.detailPanel) {
               TransferNoteFrame.this.detailPane.setSelectedComponent(
                     TransferNoteFrame.this.bxiPanel);
            }
         } else {
            TransferNoteFrame.this.bxiDetailDataSet.deleteAllRows();
            TransferNoteFrame.this.bxiDataSet.deleteAllRows();
            if (TransferNoteFrame.this.detailPane.getSelectedComponent() ==
                  TransferNoteFrame.this.bxiPanel) {
               TransferNoteFrame.this.detailPane.setSelectedComponent(
                     TransferNoteFrame.this.detailPanel);
            }
         }
         showRowStatus();
      }
   }

   private class MasterDataSetDelivAddrColumnCustomEditListener implements
         ColumnCustomEditListener {
      public Variant customEdit(DataSet dataSet, Column column) {
         String partyType=null; // "WH"表示仓库，“VE”；
         BigDecimal rcvPartyId=null;
         // The receiving warehouse wins over the receiving unit when both are set.
         if (!dataSet.isNull("RCV_WAREH_ID")) {
            partyType = "WH";
            rcvPartyId=dataSet.getBigDecimal("RCV_WAREH_ID");
         } else if(!dataSet.isNull("RCV_UNIT_ID") ) {
            partyType = "VE";
            rcvPartyId=dataSet.getBigDecimal("RCV_UNIT_ID");
         }
         boolean bPartyHasAddress;
         // Without a receiver, or when the code table says its type has no stored addresses, the
         // free-form address editor is used.
         if (partyType == null)
            bPartyHasAddress=false;
         else {
            bPartyHasAddress = BoolStr
                  .getBoolean(TransferNoteFrame.this.codeTable
                           .get(new String[] { partyType}, null));
         }

         // Each pair maps a note column to an address key, written as column:key and separated
         // by semicolons.
         String fieldPairStr = "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;"
            + "DELIV_CTY:CITY;DELIV_DIST:DISTRICT;DELIV_ADDR:ADDRESS;"
            + "RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";

         Variant newVal = new Variant();

         if (bPartyHasAddress == true) {
            HashMap address = SysUnitAddressDialog.select(
               TransferNoteFrame.this, "TFN.DELIV_ADDR",
               rcvPartyId);
            // A null address means the user cancelled; returning null leaves the column
            // unchanged.
            if (address == null) {
               return null;
            }

            SysUnitAddressDialog.setAddress(dataSet, fieldPairStr, address);
         } else {
            HashMap address = AddressEditor.defaultEditor.edit(
               TransferNoteFrame.this, "TFN.DELIV_ADDR", AddressEditor
                  .getAddress(dataSet, fieldPairStr));
            if (address == null) {
               return null;
            }

            AddressEditor.setAddress(dataSet, fieldPairStr, address);
         }

         // The return value is read back from the column that the address helper has just
         // filled.
         newVal.setString(dataSet.getString(column.getColumnName()));
         return newVal;
      }
   }

   private class MasterDataSetDelivWarehIdColumnChangeListener extends
         ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant oldVal) {
         TransferNoteFrame.this.updateStockParams();
      }
   }

   private class MasterDataSetDelivWarehNumColumnChangeListener extends
         ColumnChangeAdapter {
      public void changed(DataSet dataSet, Column column, Variant oldVal) {
         if (TransferNoteFrame.this.pssInfoPanel.isVisible()
               || TransferNoteFrame.this.productInputPanel.isVisible()) {
            TransferNoteFrame.this.syncWarehouseScope();
         }
      }

      public void validate(DataSet dataSet, Column column, Variant newVal)
            throws Exception {
         // If the user declines to clear the details, the old number is put back and nothing
         // else changes.
         if (TransferNoteFrame.this.confirmClearDetails(DataModel.getDefault().getCaption(
            "DELIV_WAREH.DELIV_WAREH_NUM")) == false) {
            newVal.setString(dataSet.getString("DELIV_WAREH_NUM"));
            return;
         }

         // An empty number counts as null, and it clears every delivery field that was derived
         // from the warehouse.
         if (newVal.isNull() || newVal.getString().length() == 0) {
            newVal.setNull(1);

            dataSet.setAssignedNull("DELIV_WAREH_ID");
            dataSet.setAssignedNull("DELIV_WAREH_NAME");
            dataSet.setAssignedNull("DELIV_FSCL_UNIT_ID");
            dataSet.setAssignedNull("DELIV_FSCL_UNIT_CODE");
            dataSet.setAssignedNull("DELIV_FSCL_UNIT_NAME");
            dataSet.setAssignedNull("DELIV_UNIT_ID");
            dataSet.setAssignedNull("DELIV_UNIT_CODE");
            dataSet.setAssignedNull("DELIV_UNIT_NAME");
            return;
         } else {
            // 判断 仓库 ！= 收货仓库；
            String rcvWarehNum = dataSet.getString("RCV_WAREH_NUM");
            // The delivering warehouse must differ from the receiving one.
            if (newVal.getString().equals(rcvWarehNum))
               throw new Exception(MessageFormat.format(DataModel.
                  getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                             DataModel.getDefault().
                             getCaption("DELIV_WAREH.DELIV_WAREH_NUM"),
                             DataModel.getDefault().
                             getCaption("RCV_WAREH.RCV_WAREH_NUM")
                             ));

            String unitHierId = dataSet.getString("UNIT_HIER_ID");

            VariantHolder result = new VariantHolder();
            VariantHolder err = new VariantHolder();

            // The unit lookup is skipped when delivWarehRecord already holds a record for this
            // number.
            if ((TransferNoteFrame.this.delivWarehRecord == null)
                  || !TransferNoteFrame.this.delivWarehRecord.getField(
                        "UNIT_NUM").getString()
                        .equals(newVal.getString())) {
               result.value = new TransientRecordSet();

               try {
                  result.value = new TransientRecordSet();
                  // With no unit hierarchy, the warehouse is searched by unit and type, and
                  // the number is replaced by the canonical UNIT_NUM. With a hierarchy, the
                  // semicolon-separated delivWarehTypes list is split and the node lookup is
                  // used.
                  if (unitHierId == null || unitHierId.length() == 0) {
                     if (SysUnitHelper.get(dataSet
                           .getBigDecimal("UNIT_ID"), newVal
                           .toString(),
                           TransferNoteFrame.this.delivWarehTypes, true,
                           TransferNoteFrame.this, result, err)) {
                        TransferNoteFrame.this.delivWarehRecord = ((RecordSet) result.value)
                              .getRecord(0);
                        newVal.setString(TransferNoteFrame.this.delivWarehRecord
                              .getField("UNIT_NUM").getString());
                     } else {
                        throw new Exception((String) err.value);
                     }
                  } else {
                     SysUnitHierarchy unitHierarchy = new RMIProxy(
                           Consumer.getDefaultConsumer().getSession())
                           .newStub(SysUnitHierarchy.class);
                     if (unitHierarchy
                           .getNode(
                                 unitHierId,
                                 dataSet.getBigDecimal("UNIT_ID"),
                                 newVal.getString(),
                                 TransferNoteFrame.this.delivWarehTypes
                                       .split(";"), result, err)) {
                        TransferNoteFrame.this.delivWarehRecord = ((RecordSet) result.value)
                              .getRecord(0);
                     } else {
                        throw new Exception((String) err.value);
                     }
                  }
               } catch (Exception e) {
                  // The error is tied to the column and to delivWarehNumField, which is what
                  // code 1004 is passed with.
                  throw new DataAwareException(
                        1004, e
                              .getMessage(), column,
                        TransferNoteFrame.this.delivWarehNumField);
               }
            }

            Warehouse warehouse = new RMIProxy(Consumer
                  .getDefaultConsumer().getSession())
                  .newStub(Warehouse.class);
            result.value = new TransientRecordSet();
            if (!warehouse
                  .get(TransferNoteFrame.this.delivWarehRecord.getField(
                        "UNIT_ID").getNumber(), result, err)) {
               throw new Exception((String) err.value);
            }

            Record warehouseRecord = ((RecordSet) result.value)
                  .getRecord(0);

            // The fiscal unit fields are copied only when the warehouse has one; otherwise
            // their earlier values remain.
            if (!warehouseRecord.getField("FSCL_UNIT_ID").isNull()) {
               dataSet.setBigDecimal("DELIV_FSCL_UNIT_ID",
                     warehouseRecord.getField("FSCL_UNIT_ID")
                           .getNumber());
               dataSet.setString("DELIV_FSCL_UNIT_CODE",
                     warehouseRecord.getField("FSCL_UNIT_CODE")
                           .getString());
               dataSet.setString("DELIV_FSCL_UNIT_NAME",
                     warehouseRecord.getField("FSCL_UNIT_NAME")
                           .getString());
            }

            dataSet.setBigDecimal("DELIV_UNIT_ID", warehouseRecord
                  .getField("OWNER_ID").getNumber());
            dataSet.setString("DELIV_UNIT_CODE", warehouseRecord.getField(
                  "OWNER_CODE").getString());
            dataSet.setString("DELIV_UNIT_NAME", warehouseRecord.getField(
                  "OWNER_NAME").getString());

            dataSet.setBigDecimal("DELIV_WAREH_ID",
                  TransferNoteFrame.this.delivWarehRecord.getField(
                        "UNIT_ID").getNumber());
            dataSet.setString("DELIV_WAREH_NAME",
                  TransferNoteFrame.this.delivWarehRecord.getField(
                        "UNIT_NAME").getString());
            // The cached record is cleared once it has been used, so the next validation looks
            // the unit up again.
            TransferNoteFrame.this.delivWarehRecord = null;
            // The input panels are given the new warehouse id so their lookups go against this
            // warehouse.
            TransferNoteFrame.this.productInputPanel
                  .setUnitId(TransferNoteFrame.this.masterDataSet
                        .getBigDecimal("DELIV_WAREH_ID"));
            TransferNoteFrame.this.productBxiInputPanel
                  .setUnitId(TransferNoteFrame.this.masterDataSet
                        .getBigDecimal("DELIV_WAREH_ID"));
            return;
         }
      }
   }
   private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
   private TfnTypeControl tfnTypeControl = new TfnTypeControl();

   @Override
   protected boolean beforeSave() {
      try {
         if (propertyListPanel.isModified()) {
            attrRecords.clear();
            propertyListPanel.store(attrRecords);
            // Walk backwards because deleteRow shifts the rows after the cursor. A matched record is
            // removed from attrRecords, so the second loop sees only attribute types that have no
            // existing row.
            for (int i = attrDataSet.rowCount() - 1; i >= 0; --i) {
               attrDataSet.goToRow(i);
               int j;
               if ((j = attrRecords.locate(0, "ATTR_TYPE",
                     attrDataSet.getString("ATTR_TYPE"), 0)) >= 0) {
                  final String attrVal = attrRecords.getRecord(j).getField("ATTR_VAL")
                        .getString();
                  // A blank value counts as removal: the stored row is deleted instead of updated.
                  if (attrVal.trim().length() > 0) {
                     if (!attrDataSet.getString("ATTR_VAL").equals(attrVal)) {
                        attrDataSet.setString("ATTR_VAL", attrVal);
                     }
                  }
                  else {
                     attrDataSet.deleteRow();
                  }

                  attrRecords.delete(j);
               }
               else {
                  attrDataSet.deleteRow();
               }
            }
            // Whatever is left in attrRecords are new attribute types. Blank values are skipped so
            // empty attributes are never inserted.
            for (int i = 0; i < attrRecords.recordCount(); ++i) {
               final String attrVal = attrRecords.getRecord(i).getField("ATTR_VAL")
                     .getString().trim();
               if (attrVal.length() > 0) {
                  attrDataSet.insertRow(false);
                  attrDataSet.setString("ATTR_TYPE", attrRecords.getRecord(i)
                        .getField("ATTR_TYPE").getString());
                  attrDataSet.setString("ATTR_VAL", attrVal);
                  attrDataSet.post();
               }
            }
         }
         else {
            // Even with no edits, the panel contents are still verified before save.
            propertyListPanel.verify();
         }
      } catch (final Exception e) {
         // Any failure switches to the attribute tab and aborts the save. Only the message is kept in
         // the new unchecked exception.
         detailPane.setSelectedComponent(attrPanel);
         throw new RuntimeException(e.getMessage());
      }

      if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
         boolean bxiEnabled = true;
         // When this status bit is set, the flag's value before the edit is read from the original
         // row. This tells a note that already used box entry apart from one switched on in this
         // edit.
         if ((masterDataSet.getStatus() & 2) != 0) {
            final DataRow row = new DataRow(masterDataSet);
            masterDataSet.getOriginalRow(masterDataSet, row);
            bxiEnabled = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
         }
         // If box entry was already on, pending detail edits are discarded. Otherwise every detail
         // row is dropped. In both cases the rows are then rebuilt from the spec/box delta.
         if (bxiEnabled) {
            detailDataSet.reset();
         }
         else {
            detailDataSet.deleteAllRows();
         }
         // LINE_NUM on the detail side is paired with ROW_NUM on the spec side for the merge.
         final HashMap<String, String> columnMap = new HashMap<String, String>();
         columnMap.put("LINE_NUM", "ROW_NUM");
         DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet, new String[] { "QTY"},
               new String[] { "BOX"}, detailDataSet, new String[] {
                     "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
               new String[] { "PROD_ID", "PROD_CODE", "UNIT_PRICE", "DISC_RATE", "FNL_PRICE", "TAX_RATE",
                     "MK_UNIT_PRICE"}, new String[] { "QTY"},
               columnMap);
      }

      return true;
   }

   /** Rebinds the detail table to its data set so that it shows the columns' current settings. */
   private void refreshDetailColumns() {
      DataSet shown = detailTable.getDataSet();
      detailTable.setDataSet(null);
      detailTable.setDataSet(shown);
   }

   private void sendProductEvent() {
      final HashMap<String, Object> parameters = new HashMap<String, Object>();
      // With auto refresh on, the event names the product class, colour and edition of the box row.
      // Otherwise it names the product of the current detail row.
      if (autoRefreshCheckBox.isSelected()) {
         parameters
               .put("PROD_CLS_ID", batchDataSet.getBigDecimal("PROD_CLS_ID"));
         parameters.put("COLOR_ID", batchDataSet.getBigDecimal("COLOR_ID"));
         parameters.put("EDITION", batchDataSet.getString("EDITION"));
      }
      else {
         parameters.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(parameters);
   }

   private void updateStockParams() {
      if (stockCondition.length() > 0
            && !masterDataSet.isNull("DELIV_WAREH_ID")) {
         // "ALL" in any case selects the extended stock query, which takes no STK_COND. An empty
         // condition or a missing delivery warehouse clears both key and parameters.
         bxiSelectKey = (stockCondition.equalsIgnoreCase("ALL") ? "STOCK_EX"
               : "STOCK");
         bxiSelectParams = new HashMap<String, Object>();
         bxiSelectParams.put("WAREH_ID", masterDataSet
               .getBigDecimal("DELIV_WAREH_ID"));
         if (bxiSelectKey.equals("STOCK")) {
            bxiSelectParams.put("STK_COND", stockCondition);
         }
      }
      else {
         bxiSelectKey = null;
         bxiSelectParams = null;
      }
   }

   private void syncWarehouseScope() {
      BigDecimal delivWarehId = Global.UNKNOWN_ID;
      if (!masterDataSet.isNull("DELIV_WAREH_ID")) {
         delivWarehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
      }
      BigDecimal rcvWarehId = Global.UNKNOWN_ID;
      if (!masterDataSet.isNull("RCV_WAREH_ID")) {
         rcvWarehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
      }

      boolean needRefresh = false;
      // An empty unit scope means first use, so the company is added and a full refresh is forced.
      if (pssInfoPanel.getUnitScope().recordCount() == 0) {
         pssInfoPanel.addCompany(ownerId);
         needRefresh = true;
      }
      else if ((delivWarehId.compareTo(this.scopeDelivWarehId) != 0 || rcvWarehId
            .compareTo(this.scopeRcvWarehId) != 0)
            && !pssWarehouseScope.equals("C")) {
         needRefresh = true;
      }

      if (needRefresh) {
         pssInfoPanel.removeWarehouses(ownerId);
         // && binds tighter than ||. Scope "W" always lists the individual warehouses, but "D" does
         // so only when both warehouses are set. Otherwise the owner's warehouses are added as a
         // whole.
         if (pssWarehouseScope.equals("W")
               || pssWarehouseScope.equals("D")
               && !masterDataSet.isNull("DELIV_WAREH_ID")
               && !masterDataSet.isNull("RCV_WAREH_ID")) {
            final ArrayList<BigDecimal> list = new ArrayList<BigDecimal>();
            if (!masterDataSet.isNull("DELIV_WAREH_ID")) {
               list.add(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            }
            if (!masterDataSet.isNull("RCV_WAREH_ID")) {
               list.add(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
            }
            pssInfoPanel.addWarehouses(list.toArray(new BigDecimal[0]));
         }
         else {
            pssInfoPanel.addWarehouses(ownerId);
         }
         pssInfoPanel.refreshUnitScope();
         productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
         productInputPanel.refreshUnitScope();
         productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
         productBxiInputPanel.refreshUnitScope();
         // The unit is pushed to the panels except when the master is empty and no new row is being
         // edited.
         if (!(masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow())
               && !masterDataSet.isNull("DELIV_WAREH_ID")) {
            pssInfoPanel.setUnitId(masterDataSet
                  .getBigDecimal("DELIV_WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet
                  .getBigDecimal("DELIV_WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet
                  .getBigDecimal("DELIV_WAREH_ID"));
         }
      }
      this.scopeDelivWarehId = delivWarehId;
      this.scopeRcvWarehId = rcvWarehId;
   }

   @Override
   protected void showRowStatus() {
      tfnTypeControl.load(masterDataSet.getString("TFN_TYPE"), productClassDataSet);
      comboBox4.setEnabled(masterDataSet.isEnableUpdate()
            && tfnTypeControl.drDiffJgdAlt);
      bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate()
            && tfnTypeControl.bxiEnabledAlt);
      comboBox1.setEnabled(masterDataSet.isEnableUpdate() && flag11);
      fsclDateLabel
            .setForeground(tfnTypeControl.fsclDateReqd ? SystemColor.activeCaption
                  : null);

      final boolean bxiEnabled = BoolStr.getBoolean(masterDataSet
            .getString("BXI_ENABLED"));
      // When box entry is off, its tab is disabled. If that tab is showing, focus moves back to the
      // detail tab first.
      if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel) {
         detailPane.setSelectedComponent(detailPanel);
      }
      detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
            bxiEnabled);

      final String progress = masterDataSet.getString("PROGRESS");
      final boolean suspended = BoolStr.getBoolean(masterDataSet
            .getString("SUSPENDED"));
      final boolean cancelled = BoolStr.getBoolean(masterDataSet
            .getString("CANCELLED"));
      bulkSpecLabel.setVisible(suspended);
      bulkSpecNameLabel.setVisible(cancelled);

      boolean canConfirm = false;
      boolean canRedo = false;
      boolean canCheck = false;
      boolean canUncheck = false;
      boolean canSuspend = false;
      boolean canResume = false;
      boolean canAbolish = false;
      boolean canCompleteReceive = false;
      boolean canRestartReceive = false;
      final VariantHolder pinsMsg = new VariantHolder();
      // Unsaved changes leave every workflow action disabled.
      if (!isModified()) {
         if (listTable.getSelectedRowCount() > 1) {
            // Walking the selected rows must not trigger the master's load or change handling. Loading
            // mode and events are therefore suspended, and the finally block restores the row, the
            // events and the previous flag.
            final boolean wasLoading = masterLoading;
            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);

            final int row = masterDataSet.getRow();
            try {
               // With several rows selected, an action is enabled only if it applies to every one of them
               canConfirm = true;
               canRedo = true;
               canCheck = true;
               canUncheck = true;
               canSuspend = true;
               canResume = true;
               canAbolish = true;
               canCompleteReceive = receiveActionsEnabled;
               canRestartReceive = receiveActionsEnabled;
               for (final int selectedRow : listTable.getSelectedRows()) {
                  masterDataSet.goToRow(selectedRow);
                  final String progress1 = masterDataSet.getString("PROGRESS");
                  final boolean suspended1 = BoolStr.getBoolean(masterDataSet
                        .getString("SUSPENDED"));
                  final boolean cancelled1 = BoolStr.getBoolean(masterDataSet
                        .getString("CANCELLED"));
                  canConfirm = canConfirm && progress1.equals("PG") && !suspended1 && !cancelled1
                        && hasWarehouseAccess("TRANSFER_NOTE_CONFIRM", pinsMsg);
                  canRedo = canRedo && progress1.equals("CN") && !suspended1 && !cancelled1
                        && hasWarehouseAccess("TRANSFER_NOTE_REDO", pinsMsg);
                  canCheck = canCheck && progress1.equals("CN") && !suspended1 && !cancelled1
                        && hasWarehouseAccess("TRANSFER_NOTE_CHECK", pinsMsg);
                  canUncheck = canUncheck && progress1.equals("CK") && !suspended1 && !cancelled1
                        && hasWarehouseAccess("TRANSFER_NOTE_UNCHECK", pinsMsg);
                  // Suspend is allowed in any state except "DD". Resume needs only a suspended, not
                  // cancelled note.
                  canSuspend = canSuspend && !suspended1 && !cancelled1 && !progress1.equals("DD")
                        && hasWarehouseAccess("TRANSFER_NOTE_SUSPEND", pinsMsg);
                  canResume = canResume && suspended1 && !cancelled1
                        && hasWarehouseAccess("TRANSFER_NOTE_RESUME", pinsMsg);
                  // Abolish ignores the suspended state and needs one of "PG", "CN" or "CK".
                  canAbolish = canAbolish
                        && !cancelled1
                        && (progress1.equals("PG") || progress1.equals("CN") || progress1
                              .equals("CK"))
                        && hasWarehouseAccess("TRANSFER_NOTE_ABOLISH", pinsMsg);
                  canCompleteReceive = canCompleteReceive && !suspended1 && !cancelled1
                        && progress1.equals("DD");
                  canRestartReceive = canRestartReceive && !suspended1 && !cancelled1
                        && progress1.equals("RD");
               }
            } finally {
               masterDataSet.goToRow(row);
               masterDataSet.enableDataSetEvents(true);
               masterLoading = wasLoading;
            }
         }
         else {
            canConfirm = progress.equals("PG") && !suspended && !cancelled
                  && hasWarehouseAccess("TRANSFER_NOTE_CONFIRM", pinsMsg);
            canRedo = progress.equals("CN") && !suspended && !cancelled
                  && hasWarehouseAccess("TRANSFER_NOTE_REDO", pinsMsg);
            canCheck = progress.equals("CN") && !suspended && !cancelled
                  && hasWarehouseAccess("TRANSFER_NOTE_CHECK", pinsMsg);
            canUncheck = progress.equals("CK") && !suspended && !cancelled
                  && hasWarehouseAccess("TRANSFER_NOTE_UNCHECK", pinsMsg);
            canSuspend = !suspended && !cancelled && !progress.equals("DD")
                  && hasWarehouseAccess("TRANSFER_NOTE_SUSPEND", pinsMsg);
            canResume = suspended && !cancelled
                  && hasWarehouseAccess("TRANSFER_NOTE_RESUME", pinsMsg);
            canAbolish = !cancelled
                  && (progress.equals("PG") || progress.equals("CN") || progress
                        .equals("CK"))
                  && hasWarehouseAccess("TRANSFER_NOTE_ABOLISH", pinsMsg);
            canCompleteReceive = receiveActionsEnabled && !suspended && !cancelled && progress.equals("DD");
            canRestartReceive = receiveActionsEnabled && !suspended && !cancelled && progress.equals("RD");
         }
      }

      confirmAction.setEnabled(!canConfirm);
      confirmAction.setEnabled(canConfirm);
      redoAction.setEnabled(!canRedo);
      redoAction.setEnabled(canRedo);
      checkAction.setEnabled(!canCheck);
      checkAction.setEnabled(canCheck);
      uncheckAction.setEnabled(!canUncheck);
      uncheckAction.setEnabled(canUncheck);
      suspendAction.setEnabled(!canSuspend);
      suspendAction.setEnabled(canSuspend);
      resumeAction.setEnabled(!canResume);
      resumeAction.setEnabled(canResume);
      abolishAction.setEnabled(!canAbolish);
      abolishAction.setEnabled(canAbolish);
      completeReceiveAction.setEnabled(!canCompleteReceive);
      completeReceiveAction.setEnabled(canCompleteReceive);
      restartReceiveAction.setEnabled(!canRestartReceive);
      restartReceiveAction.setEnabled(canRestartReceive);
   }

   /**
    * Re-entrancy guard. Each setBigDecimal below fires this handler again for VAL, MKV, TAX or
    * TAX_RATE. While currentColumnName is set, those nested calls return at once. The finally block
    * clears it, so a failed calculation cannot leave recalculation switched off. A null QTY clears
    * all three amounts whatever column changed.
    */
   private void recalcAmounts(final Column column) {
      if (currentColumnName != null) {
         return;
      }
      final DataSet dataSet = column.getDataSet();
      if (dataSet.isNull("QTY")) {
         dataSet.setAssignedNull("VAL");
         dataSet.setAssignedNull("TAX");
         dataSet.setAssignedNull("MKV");
         return;
      }
      try {
         currentColumnName = column.getColumnName();
         if (currentColumnName.equals("QTY")
               || currentColumnName.equals("FNL_PRICE")) {
            if (dataSet.isNull("FNL_PRICE")) {
               dataSet.setAssignedNull("VAL");
            }
            else {
               // The product is formed in double, not BigDecimal, so VAL can carry binary rounding
               // digits. Example: FNL_PRICE 12.5 and QTY 4 give VAL 50.
               dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.getBigDecimal(
                     "FNL_PRICE").doubleValue()
                     * dataSet.getBigDecimal("QTY").doubleValue()));
            }
         }
         if (currentColumnName.equals("QTY")
               || currentColumnName.equals("MK_UNIT_PRICE")) {
            if (dataSet.isNull("MK_UNIT_PRICE")) {
               dataSet.setAssignedNull("MKV");
            }
            else {
               dataSet.setBigDecimal("MKV", new BigDecimal(dataSet.getBigDecimal(
                     "MK_UNIT_PRICE").doubleValue()
                     * dataSet.getBigDecimal("QTY").doubleValue()));
            }
         }
         if (currentColumnName.equals("QTY")
               || currentColumnName.equals("TAX_RATE")
               || currentColumnName.equals("FNL_PRICE")) {
            if (dataSet.isNull("TAX_RATE") || dataSet.isNull("FNL_PRICE")) {
               dataSet.setAssignedNull("TAX");
            }
            else {
               // TAX is taken out of the tax-inclusive VAL, which the first block has just recomputed
               // when QTY or FNL_PRICE changed. Example: VAL 113, TAX_RATE 0.13 gives 113 / 1.13 * 0.13
               // = 13.
               dataSet.setBigDecimal("TAX", new BigDecimal(dataSet.getBigDecimal(
                     "VAL").doubleValue()
                     / (1 + dataSet.getBigDecimal("TAX_RATE").doubleValue())
                     * dataSet.getBigDecimal("TAX_RATE").doubleValue()));
            }
         }
         if (currentColumnName.equals("TAX")) {
            // This is the reverse of the tax formula, used when TAX is typed in. Example: TAX 13, VAL
            // 113 gives 13 / (113 - 13) = 0.13.
            dataSet.setBigDecimal("TAX_RATE", new BigDecimal(dataSet
                  .getBigDecimal("TAX").doubleValue()
                  / dataSet.getBigDecimal("VAL").subtract(dataSet.getBigDecimal("TAX"))
                        .doubleValue()));
         }
      } finally {
         currentColumnName = null;
      }
   }

   @Override
   protected void validateDetail(final DataSet dataSet, final ReadWriteRow currentRow,
         final ReadRow clearedRow) throws Exception {
      if (dataSet == detailDataSet) {
         // Each failed check leaves the tab of the failing table selected, so the error can point at
         // the offending cell.
         if (detailPane.getSelectedComponent() != detailPanel) {
            detailPane.setSelectedComponent(detailPanel);
         }
         if (currentRow.getString("PROD_CODE").length() == 0) {
            throw new ColumnRequiredException(currentRow.getColumn("PROD_CODE"),
                  detailTable);
         }
         if (currentRow.isNull("UNIT_PRICE")) {
            throw new ColumnRequiredException(currentRow.getColumn("UNIT_PRICE"),
                  detailTable);
         }
         if (currentRow.isNull("DISC_RATE")) {
            if (detailPane.getSelectedComponent() != detailPanel) {
               detailPane.setSelectedComponent(detailPanel);
            }
            throw new ColumnRequiredException(currentRow.getColumn("DISC_RATE"),
                  detailTable);
         }
         if (currentRow.isNull("FNL_PRICE")) {
            if (detailPane.getSelectedComponent() != detailPanel) {
               detailPane.setSelectedComponent(detailPanel);
            }
            throw new ColumnRequiredException(currentRow.getColumn("FNL_PRICE"),
                  detailTable);
         }
         if (currentRow.isNull("TAX_RATE")) {
            throw new ColumnRequiredException(currentRow.getColumn("TAX_RATE"),
                  detailTable);
         }
         if (currentRow.isNull("QTY")) {
            throw new ColumnRequiredException(currentRow.getColumn("QTY"),
                  detailTable);
         }
         if (currentRow.isNull("VAL")) {
            throw new ColumnRequiredException(currentRow.getColumn("VAL"),
                  detailTable);
         }
         if (currentRow.isNull("TAX")) {
            throw new ColumnRequiredException(currentRow.getColumn("TAX"),
                  detailTable);
         }
         // A new detail row is always renumbered to MAX_LINE_NUM + 1, even if LINE_NUM was already
         // filled. An existing row is numbered only when its LINE_NUM is null.
         if (currentRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
            currentRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
                  "MAX_LINE_NUM").add(BigDecimal.ONE));
         }
         DocChecker.validatePrice(currentRow, null);
      }
      else if (dataSet == itemDataSet) {
         if (currentRow.getString("PROD_CLS_CODE").length() == 0) {
            if (detailPane.getSelectedComponent() != bxiPanel) {
               detailPane.setSelectedComponent(bxiPanel);
            }
            throw new ColumnRequiredException(currentRow
                  .getColumn("PROD_CLS_CODE"), bxiTable);
         }
         if (currentRow.isNull("COLOR_ID")) {
            if (detailPane.getSelectedComponent() != bxiPanel) {
               detailPane.setSelectedComponent(bxiPanel);
            }
            // The check is on COLOR_ID, but the error points at the COLOR_CODE column shown in the
            // table.
            throw new ColumnRequiredException(currentRow.getColumn("COLOR_CODE"),
                  bxiTable);
         }
         if (currentRow.isNull("BOX")) {
            if (detailPane.getSelectedComponent() != bxiPanel) {
               detailPane.setSelectedComponent(bxiPanel);
            }
            throw new ColumnRequiredException(currentRow.getColumn("BOX"),
                  bxiTable);
         }
         // A cleared price is refused as on the piece grid, before DocChecker reads it.
         for (String price : new String[] { "UNIT_PRICE", "DISC_RATE", "FNL_PRICE" }) {
            if (currentRow.isNull(price)) {
               throw new ColumnRequiredException(currentRow.getColumn(price), bxiTable);
            }
         }
         // SAT_ID is mandatory only while flag8 is false. The error points at the visible SAT_NUM
         // column.
         if (!flag8 && currentRow.isNull("SAT_ID")) {
            throw new ColumnRequiredException(currentRow.getColumn("SAT_NUM"),
                  bxiTable);
         }
         String string;
         // Without SAT_ID the eigen string is computed from the per-spec QTY values. With SAT_ID the
         // stored string is reused with its owner part stripped. An empty result is reported as a
         // missing EGN_STR.
         if (currentRow.isNull("SAT_ID")) {
            string = SpecHelper.calculateEigenString(currentRow, "SPEC_GRP_ID",
                  "QTY");
         }
         else {
            string = SpecHelper.stripEigenStringOwner(currentRow
                  .getString("EGN_STR"));
         }
         if (string.length() == 0) {
            if (detailPane.getSelectedComponent() != bxiPanel) {
               detailPane.setSelectedComponent(bxiPanel);
            }
            throw new ColumnRequiredException(currentRow.getColumn("EGN_STR"),
                  bxiTable);
         }
         // UNIT_QTY takes the row's summed quantity before the free-box check uses it.
         currentRow.setBigDecimal("UNIT_QTY", currentRow.getBigDecimal("QTY$SUM"));
         // EGN_STR is rewritten only for rows without BLK_SPEC_ID. Whether the owner is bound depends
         // on SAT_ID and on the matching binding flag.
         if (currentRow.isNull("BLK_SPEC_ID")) {
            if (currentRow.isNull("SAT_ID")) {
               SpecHelper
                     .checkFreeBxi(currentRow.getBigDecimal("UNIT_QTY"));
               if (bxiUnitBindingVariable) {
                  string = SpecHelper.bindEigenStringOwner(string,
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                              "OWNER_ID"));
               }

            }
            else if (bxiUnitBindingFixed) {
               string = SpecHelper.bindEigenStringOwner(string,
                     (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            }

            currentRow.setString("EGN_STR", string);
         }
         // Box rows keep an existing LINE_NUM, unlike detail rows, which renumber every new row.
         if (currentRow.isNull("LINE_NUM")) {
            currentRow.setBigDecimal("LINE_NUM", dataSet
                  .getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
         }
         DocChecker.validatePrice(currentRow, null);
      }
   }
   private String extraText;

   private JdbDatePicker fsclDatePicker;

   private static final String QTY_DIGIT_COLUMN_NAME = "QTY_DIGIT";

   private static final String COLUMN_UNIT_ID = "UNIT_ID";

   private static final String COLUMN_UNIT_CODE = "UNIT_CODE";

   private static final String COLUMN_UNIT_NAME = "UNIT_NAME";

   private static final String COLUMN_DELIV_WAREH_NUM = "DELIV_WAREH_NUM";

   private static final String COLUMN_RCV_UNIT_ID = "RCV_UNIT_ID";

   private static final String COLUMN_RCV_UNIT_CODE = "RCV_UNIT_CODE";

   private static final String COLUMN_RCV_UNIT_NAME = "RCV_UNIT_NAME";

   private static final String COLUMN_RCV_FSCL_UNIT_ID = "RCV_FSCL_UNIT_ID";

   private static final String COLUMN_RCV_FSCL_UNIT_CODE =
         "RCV_FSCL_UNIT_CODE";

   private static final String COLUMN_RCV_FSCL_UNIT_NAME =
         "RCV_FSCL_UNIT_NAME";

   private static final String COLUMN_RCV_WAREH_ID = "RCV_WAREH_ID";

   private static final String COLUMN_RCV_WAREH_NUM = "RCV_WAREH_NUM";

   private static final String COLUMN_RCV_WAREH_NAME = "RCV_WAREH_NAME";

   private static final String COLUMN_TFN_TYPE = "TFN_TYPE";

   private static final String COLUMN_UNIT_HIER_ID = "UNIT_HIER_ID";

   private static final String COLUMN_BXI_ENABLED = "BXI_ENABLED";

   private static final String COLUMN_DR_DIFF_JGD = "DR_DIFF_JGD";

   //ENV Constants 环境变量常数
   private static final String MODE_DELIVERER = "DELIVER";

   private static final String MODE_RECEIVER = "RECEIVER";

   private static final String MODE_DELIVERER_AND_RECEIVER =
         "DELIVER AND RECEIVER";

   /**
    * Each document action only hands its own instance to runAction; the frame's base class decides
    * what the action does, so these classes carry a caption and nothing else.
    */
   private class ConfirmAction extends AbstractAction {
      ConfirmAction() {
         super(DataModel.getDefault().getCaption("CONFIRM"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(confirmAction);
      }
   }

   /**
    * Each action hands itself to runAction, which decides what to do by the instance it receives.
    */
   private class RedoAction extends AbstractAction {
      RedoAction() {
         super(DataModel.getDefault().getCaption("REDO"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(redoAction);
      }
   }

   private class CheckAction extends AbstractAction {
      CheckAction() {
         super(DataModel.getDefault().getCaption("CHECK"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(checkAction);
      }
   }

   private class UncheckAction extends AbstractAction {
      UncheckAction() {
         super(DataModel.getDefault().getCaption("UNCHECK"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(uncheckAction);
      }
   }

   public TransferNoteFrame() {
      // These are the starting size values before pack(). The final size comes from the layout.
      this.setBounds(0, 0, 0x320, 0x294);

      try {
         this.buildComponents();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.pack();

      this.propertyListPanel.propertiesPerRow = 2;
      this.propertyListPanel.addPropertyChangeListener(
            "propertyValue",
            new PropertyChangeListener() {
               @Override
               public void propertyChange(PropertyChangeEvent e) {
                  TransferNoteFrame.this.setModified(true);
               }
            });

      // Master edits are routed to a listener defined with the frame.
      this.masterDataSet.addEditListener(new MasterDataSetEditListener());

      this.productInputPanel.quantityLoader =
            new ProductInputPanel.DefaultQuantityLoader(this.detailDataSet, null, null);
      this.productInputPanel.listener =
            new ProductInputListener() {
               @Override
               public void input(RecordSet records) {
                  // Input is dropped without a message when the detail table is read-only.
                  if (!TransferNoteFrame.this.detailTable.isEditable()) return;

                  // Any cell edit still in progress is committed first. Otherwise it could overwrite the
                  // quantity set below, or block the locate.
                  if (TransferNoteFrame.this.detailTable.isEditing())
                     TransferNoteFrame.this.detailTable.getCellEditor().stopCellEditing();

                  TransferNoteFrame.this.detailTable.getDataSet().post();

                  // Lookup key for detail rows: a product code is treated as unique within the note.
                  DataRow dataRow = new DataRow(TransferNoteFrame.this.detailDataSet, "PROD_CODE");

                  boolean addup = TransferNoteFrame.this.productInputPanel.isAccumulative();
                  boolean overwrite = TransferNoteFrame.this.productInputPanel.isOverwrite();
                  for (int ii = 0; ii < records.recordCount(); ii++) {
                     TransferNoteFrame.this.productRecord = records.getRecord(ii);

                     String prodCode =
                           TransferNoteFrame.this
                                 .productRecord
                                 .getField("PROD_CODE")
                                 .getString();
                     BigDecimal qty =
                           TransferNoteFrame.this
                                 .productRecord
                                 .getField("QTY")
                                 .getNumber();

                     boolean isExist = false;

                     dataRow.setString("PROD_CODE", prodCode);

                     // When a product is already present, the accumulative mode adds the new quantity to
                     // the old one and the overwrite mode replaces it. If neither mode is set, the whole
                     // batch stops with an error at that record, and records placed before it stay
                     // placed.
                     if (TransferNoteFrame.this.detailDataSet.locate(dataRow, Locate.FIRST)) {
                         if (!addup && !overwrite) {
                           TransferNoteFrame.this.productRecord = null;
                           throw new DataSetException(
                                 MessageFormat.format(
                                       DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                       DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                                       prodCode));
                        }

                        isExist = true;
                        TransferNoteFrame.this.detailDataSet.editRow();
                        TransferNoteFrame.this.detailDataSet.setBigDecimal("QTY", addup ? TransferNoteFrame.this.detailDataSet.getBigDecimal("QTY").add(qty) : qty);

                        TransferNoteFrame.this.detailDataSet.post();

                        // productRecord is cleared so later hooks do not price an existing row again from
                        // this record.
                        TransferNoteFrame.this.productRecord = null;
                        TransferNoteFrame.this.detailDataSet.goToRow(TransferNoteFrame.this.detailDataSet.getRow());
                     }

                     if (!isExist) {
                        BigDecimal[] batchPrice = null;

                        // New rows copy prices from the current batch row, but only if the batch table is
                        // the one being shown and the product belongs to the same product class. This
                        // saves a separate price lookup.
                        if (TransferNoteFrame.this.detailTable.getDataSet() == TransferNoteFrame.this.batchDataSet
                              && TransferNoteFrame.this
                                    .batchDataSet
                                    .getBigDecimal("PROD_CLS_ID")
                                    .equals(TransferNoteFrame.this.productRecord.getField("PROD_CLS_ID").getNumber())) {
                           batchPrice =
                                 new BigDecimal[] {
                                    TransferNoteFrame.this.batchDataSet.getBigDecimal("UNIT_PRICE"),
                                    TransferNoteFrame.this.batchDataSet.getBigDecimal("DISC_RATE"),
                                    TransferNoteFrame.this.batchDataSet.getBigDecimal("FNL_PRICE"),
                                    TransferNoteFrame.this.batchDataSet.getBigDecimal("TAX_RATE"),
                                    TransferNoteFrame.this.batchDataSet.getBigDecimal("MK_UNIT_PRICE")
                                 };
                        }

                        TransferNoteFrame.this.detailDataSet.insertRow(false);
                        // productRecord is set again here because the branch above may have set it to
                        // null. loadPrice and insert hooks read it.
                        TransferNoteFrame.this.productRecord = records.getRecord(ii);
                        TransferNoteFrame.this.detailDataSet.setString("PROD_CODE", prodCode);

                        if (batchPrice != null) {
                           TransferNoteFrame.this.detailDataSet.setBigDecimal("UNIT_PRICE", batchPrice[0]);
                           TransferNoteFrame.this.detailDataSet.setBigDecimal("DISC_RATE", batchPrice[1]);
                           TransferNoteFrame.this.detailDataSet.setBigDecimal("FNL_PRICE", batchPrice[2]);
                           TransferNoteFrame.this.detailDataSet.setBigDecimal("TAX_RATE", batchPrice[3]);
                           TransferNoteFrame.this.detailDataSet.setBigDecimal("MK_UNIT_PRICE", batchPrice[4]);
                        } else if (TransferNoteFrame.this.detailTable.getDataSet()
                              == TransferNoteFrame.this.batchDataSet) {
                           try {
                              TransferNoteFrame.this.productRecord = records.getRecord(ii);
                              // Prices are loaded from the server only when the batch view is active and the
                              // class did not match. In other views, pricing is left to other logic.
                              TransferNoteFrame.this.loadPrice(TransferNoteFrame.this.detailDataSet);
                           } catch (Exception e) {
                              throw new DataSetException(e.getMessage());
                           }
                        }

                        // The quantity is set last, after all the price fields, so any dependent amounts
                        // are calculated with prices already in place.
                        TransferNoteFrame.this.detailDataSet.setBigDecimal("QTY", qty);
                     }
                  }
               }
            };

      this.productBxiInputPanel.quantityLoader =
            new ProductBxiInputPanel.DefaultQuantityLoader(
                  this.bxiDataSet, null, null, null, null, null);
      this.productBxiInputPanel.listener =
            new ProductBxiInputListener() {
               @Override
               public void input(RecordSet records) {
                  // This is the box-input counterpart of the handler above. Rows are keyed by class,
                  // color, edition and eigen string, and BOX plays the role of QTY.
                  if (!TransferNoteFrame.this.bxiTable.isEditable()) return;

                  TransferNoteFrame.this.bxiDataSet.post();

                  DataRow dataRow =
                        new DataRow(
                              TransferNoteFrame.this.bxiDataSet,
                              new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

                  boolean addup = TransferNoteFrame.this.productBxiInputPanel.isAccumulative();
                  boolean overwrite = TransferNoteFrame.this.productBxiInputPanel.isOverwrite();
                  for (int ii = 0; ii < records.recordCount(); ii++) {
                     TransferNoteFrame.this.bxiRecord = records.getRecord(ii);

                     String prodCls =
                           TransferNoteFrame.this.bxiRecord.getField("PROD_CLS_CODE").getString();
                     BigDecimal colorId = TransferNoteFrame.this.bxiRecord.getField("COLOR_ID").getNumber();
                     String color = TransferNoteFrame.this.bxiRecord.getField("COLOR_CODE").getString();
                     String edition = TransferNoteFrame.this.bxiRecord.getField("EDITION").getString();
                     String eigen = TransferNoteFrame.this.bxiRecord.getField("EGN_STR").getString();
                     String satNum = TransferNoteFrame.this.bxiRecord.getField("SAT_NUM").getString();
                     String blkSpecNum = TransferNoteFrame.this.bxiRecord.getField("BLK_SPEC_NUM").getString();
                     BigDecimal qty = TransferNoteFrame.this.bxiRecord.getField("BOX").getNumber();

                     boolean isExist = false;

                     dataRow.setString("PROD_CLS_CODE", prodCls);
                     dataRow.setBigDecimal("COLOR_ID", colorId);
                     dataRow.setString("EDITION", edition);
                     dataRow.setString("EGN_STR", eigen);

                     // The same duplicate rules as for products apply: add, replace, or stop the batch.
                     if (TransferNoteFrame.this.bxiDataSet.locate(dataRow, Locate.FIRST)) {
                        if (!addup && !overwrite) {
                           TransferNoteFrame.this.bxiRecord = null;
                           throw new DataSetException(
                                 MessageFormat.format(
                                       DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                       DataModel.getDefault().getCaption("BXI"),
                                       prodCls + color + edition + eigen));
                        }

                        isExist = true;
                        TransferNoteFrame.this.bxiDataSet.editRow();
                        TransferNoteFrame.this.bxiDataSet.setBigDecimal("BOX", addup ? TransferNoteFrame.this.bxiDataSet.getBigDecimal("BOX").add(qty) : qty);

                        TransferNoteFrame.this.bxiDataSet.post();

                        TransferNoteFrame.this.bxiRecord = null;
                        TransferNoteFrame.this.bxiDataSet.goToRow(TransferNoteFrame.this.bxiDataSet.getRow());
                     }

                     if (!isExist) {
                        TransferNoteFrame.this.bxiTdDataSet.insertRow(false);
                        TransferNoteFrame.this.bxiRecord = records.getRecord(ii);
                        TransferNoteFrame.this.bxiTdDataSet.setString("PROD_CLS_CODE", prodCls);

                        TransferNoteFrame.this.bxiRecord = records.getRecord(ii);
                        TransferNoteFrame.this.bxiTdDataSet.setString("PROD_CLS_CODE", prodCls);
                        TransferNoteFrame.this.bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
                        TransferNoteFrame.this.bxiTdDataSet.setString("EDITION", edition);
                        TransferNoteFrame.this.bxiTdDataSet.setString("EGN_STR", eigen);

                        // The size spec is taken from the first one that is given: SAT_NUM, then
                        // BLK_SPEC_NUM. If neither is given, per-size QTY is filled in from the eigen
                        // string.
                        if(satNum.length() > 0)
                           TransferNoteFrame.this.bxiTdDataSet.setString("SAT_NUM", satNum);
                        else if(blkSpecNum.length() > 0)
                           TransferNoteFrame.this.bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                        else
                           SpecHelper.fillInEigenString(eigen, TransferNoteFrame.this.bxiTdDataSet, "QTY", true);

                        TransferNoteFrame.this.bxiTdDataSet.setBigDecimal("BOX", qty);
                        // Each new box row is posted at once, so the next locate in this batch can find
                        // it.
                        TransferNoteFrame.this.bxiTdDataSet.post();
                     }
                  }
               }
            };
   }

   @Override
   protected void afterNavigate() {
      super.afterNavigate();
      updateStockParams();
      // The warehouse scope is synchronized only while a panel that uses it is visible.
      if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible())
         syncWarehouseScope();
   }

   /**
    * After a cancel, the attribute panel is reloaded from attrRecords only if it was edited. A
    * failure to reload is ignored, so the cancel still finishes.
    */
   @Override
   protected void afterCancel() {
      super.afterCancel();
      updateStockParams();
      try {
         if (this.propertyListPanel.isModified())
            this.propertyListPanel.load(this.attrRecords);
      } catch (Exception ex) {
      }
      if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible())
         syncWarehouseScope();
   }

   /**
    * The listed conditions open owner-scoped pickers. Picking several entries gives a String[],
    * picking one gives a String.
    */
   protected void prepareConditions() {
      ConditionItemsHelper.bindPicker(
            this.conditionItems,
            new String[] {
               "FSCL_UNIT_CODE",
               "DELIV_FSCL_UNIT_CODE",
               "RCV_FSCL_UNIT_CODE",
               "DELIV_WAREH_NUM",
               "RCV_WAREH_NUM",
               "OPR_NUM",
               "CHKR_NUM"
            },
            new ConditionValuePickable() {
               @Override
               public boolean pick(ConditionItem conditionItem, VariantHolder<Object> var) {
                  Object value = null;

                  if (conditionItem.name.equals("FSCL_UNIT_CODE")
                        || conditionItem.name.equals("DELIV_FSCL_UNIT_CODE")
                        || conditionItem.name.equals("RCV_FSCL_UNIT_CODE")) {
                     RecordSet records =
                           SysOwnerUnitSelectDialog.select(
                                 TransferNoteFrame.this,
                                 (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                                 null,
                                 true,
                                 true);

                     if (records != null) {
                        if (records.recordCount() > 1) {
                           value = new String[records.recordCount()];
                           for (int i = 0; i < records.recordCount(); i++) {
                              ((String[]) value)[i] = records.getRecord(i).getField("UNIT_CODE").getString();
                           }
                        } else {
                           // Any count other than more than one is read as a single entry. An empty
                           // non-null result would fail on getRecord(0).
                           value = records.getRecord(0).getField("UNIT_CODE").getString();
                        }
                     }
                  } else if (conditionItem.name.equals("DELIV_WAREH_NUM")
                        || conditionItem.name.equals("RCV_WAREH_NUM")) {
                     RecordSet records =
                           SysOwnerUnitSelectDialog.select(
                                 TransferNoteFrame.this,
                                 (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                                 "WH",
                                 null,
                                 true,
                                 true,
                                 "TRANSFER_NOTE_VIEW");

                     if (records != null) {
                        if (records.recordCount() > 1) {
                           value = new String[records.recordCount()];
                           for (int i = 0; i < records.recordCount(); i++) {
                              ((String[]) value)[i] = records.getRecord(i).getField("UNIT_NUM").getString();
                           }
                        } else {
                           value = records.getRecord(0).getField("UNIT_NUM").getString();
                        }
                     }
                  } else if (conditionItem.name.equals("OPR_NUM")
                        || conditionItem.name.equals("CHKR_NUM")) {
                     RecordSet records =
                           SysOwnerPersonnelSelectDialog.select(
                                 TransferNoteFrame.this,
                                 (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                                 "US",
                                 null,
                                 true,
                                 true);

                     if (records != null) {
                        if (records.recordCount() > 1) {
                           value = new String[records.recordCount()];
                           for (int i = 0; i < records.recordCount(); i++) {
                              ((String[]) value)[i] =
                                    records.getRecord(i).getField("PRSNL_NUM").getString();
                           }
                        } else {
                           value = records.getRecord(0).getField("PRSNL_NUM").getString();
                        }
                     }
                  }

                  // Returning false leaves the condition value unchanged, for example when the dialog
                  // was cancelled.
                  if (value != null) var.value = value;

                  return (value != null);
               }
            });
   }

   /**
    * Runs one state transition on the server through a background worker. When more than one list
    * row is selected, it applies the transition to each selected note in turn and then reloads each
    * of them. With zero or one selected row, it works on the current master row alone.
    */
   private void runAction(final Action action) {
      final int[] rows = this.listTable.getSelectedRows();
      // The current row is saved by its internal id, not its visible index, so it can be restored
      // after the loop has moved the cursor.
      final long row0 = this.masterDataSet.getInternalRow();
      // Array slots are allocated only when several rows are selected. A null value here is how both
      // the worker and the hook choose the single-row path.
      final long[] rows0 = rows.length > 1 ? new long[rows.length] : null;

      this.worker.setWorker(
            new WireWorker.Worker() {
               @Override
               public Object work() throws Throwable {
                  // The remote TransferNote method is chosen by the kind of action.
                  String procedure = "";

                  if (action instanceof ConfirmAction) procedure = "confirm";
                  else if (action instanceof RedoAction) procedure = "redo";
                  else if (action instanceof CheckAction) procedure = "check";
                  else if (action instanceof UncheckAction) procedure = "uncheck";
                  else if (action instanceof SuspendAction) procedure = "suspend";
                  else if (action instanceof ResumeAction) procedure = "resume";
                  else if (action instanceof AbolishAction) procedure = "abolish";
                  else if (action instanceof CompleteReceiveAction) procedure = "completeReceive";
                  else if (action instanceof RestartReceiveAction) procedure = "restartReceive";

                  // Every transition is looked up by name with the fixed signature (key, result holder,
                  // message holder). An action type that is not listed above leaves the procedure empty,
                  // and getMethod then throws.
                  Method method =
                        TransferNote.class.getMethod(
                              procedure, new Class[] {Object.class, VariantHolder.class, VariantHolder.class});
                  VariantHolder message = new VariantHolder();
                  VariantHolder result = new VariantHolder();
                  TransferNote transferNote = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(TransferNote.class);

                  // While several rows are processed, events are turned off and masterLoading is raised,
                  // so moving the cursor does not fire navigation handlers for each row.
                  if (rows0 != null) {
                     boolean wasLoading = TransferNoteFrame.this.masterLoading;

                     TransferNoteFrame.this.masterLoading = true;
                     TransferNoteFrame.this.masterDataSet.enableDataSetEvents(false);
                     try {
                        RecordSet[] result0;
                        Object[] results = new Object[rows0.length];

                        for (int ii = 0; ii < rows0.length; ii++) {
                           // Selection indices are turned into internal row ids here, while the cursor is
                           // on each row. The hook later revisits the same notes through those ids.
                           TransferNoteFrame.this.masterDataSet.goToRow(rows[ii]);
                           rows0[ii] = TransferNoteFrame.this.masterDataSet.getInternalRow();
                           // A new holder is given for each call. The server fills slot 0 and may fill the
                           // other two, and each result array is kept separately in results.
                           result0 = new RecordSet[3];
                           result0[0] = new TransientRecordSet();
                           result.value = result0;

                           if (!((Boolean) method.invoke(
                                 transferNote,
                                 TransferNoteFrame.this.buildKey(),
                                 result,
                                 message)).booleanValue()) {
                              // The first refused note stops the loop. Notes before it have already changed
                              // on the server, but none of the results reach the hook, because the worker
                              // throws before it returns.
                              throw new RemoteException((String) message.value);
                           } else {
                              results[ii] = result.value;
                           }
                        }

                        return results;
                     } finally {
                        TransferNoteFrame.this.masterDataSet.goToInternalRow(row0);
                        TransferNoteFrame.this.masterLoading = wasLoading;
                        TransferNoteFrame.this.masterDataSet.enableDataSetEvents(true);
                     }
                  } else {
                     RecordSet[] result0 = new RecordSet[3];
                     result0[0] = new TransientRecordSet();
                     result.value = result0;
                     if (!((Boolean) method.invoke(
                           transferNote,
                           TransferNoteFrame.this.buildKey(),
                           result,
                           message)).booleanValue()) {
                        throw new RemoteException((String) message.value);
                     } else {
                        return result.value;
                     }
                  }
               }
            });

      this.worker.setHook(
            new WireWorker.Hook() {
               @Override
               public void hook(Object value) {
                  // The hook clears itself first, so a later worker run does not reuse this row-specific
                  // callback.
                  TransferNoteFrame.this.worker.setHook(null);

                  if (rows0 != null) {
                     boolean wasLoading = TransferNoteFrame.this.masterLoading;

                     TransferNoteFrame.this.masterLoading = true;
                     TransferNoteFrame.this.masterDataSet.enableDataSetEvents(false);
                     try {
                        for (int ii = 0; ii < rows0.length; ii++) {
                           TransferNoteFrame.this.masterDataSet.goToInternalRow(rows0[ii]);
                           // The value is one RecordSet[] per selected row, in selection order. It lines up
                           // with rows0 because both were filled in the same loop.
                           TransferNoteFrame.this.loadEntity(((RecordSet[]) ((Object[]) value)[ii]));
                        }
                     } finally {
                        TransferNoteFrame.this.masterDataSet.goToInternalRow(row0);
                        TransferNoteFrame.this.masterLoading = wasLoading;
                        TransferNoteFrame.this.masterDataSet.enableDataSetEvents(true);
                     }
                  } else {
                     TransferNoteFrame.this.loadEntity(((RecordSet[]) value));
                  }

                  // The status display is refreshed once, after every entity has been reloaded.
                  TransferNoteFrame.this.showStatus();
               }
            });

      this.worker.start();
   }

   /**
    * Returns true when the note has no detail rows or box rows, or when the user agrees to clear
    * them. On agreement, both detail sets are emptied. Returns false if the user declines, and
    * nothing is changed.
    */
   private boolean confirmClearDetails(String reason) {
      if (this.detailDataSet.getRowCount() <= 0 && this.bxiDataSet.getRowCount() <= 0) return true;

      if (JOptionPane.showConfirmDialog(
                  this,
                  MessageFormat.format(
                        DataModel.getDefault()
                              .getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                        reason),
                  this.getTitle(),
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.QUESTION_MESSAGE)
            != JOptionPane.YES_OPTION) return false;

      this.detailDataSet.deleteAllRows();
      this.bxiDataSet.deleteAllRows();

      return true;
   }

   private class SuspendAction extends AbstractAction {
      SuspendAction() {
         super(DataModel.getDefault().getCaption("SUSPEND"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(suspendAction);
      }
   }

   private class ResumeAction extends AbstractAction {
      ResumeAction() {
         super(DataModel.getDefault().getCaption("RESUME"), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(resumeAction);
      }
   }

   private class AbolishAction extends AbstractAction {
      AbolishAction() {
         super(DataModel.getDefault().getCaption("ABOLISH"), null);
      }

      public void actionPerformed(ActionEvent e) {
         // Ask before abolishing; any answer other than 0 (the first option) returns without
         // running the action. The 0 and 3 passed in are the option type and message type, so the
         // dialog asks a yes/no question.
         if (JOptionPane
               .showConfirmDialog(TransferNoteFrame.this, MessageFormat
                     .format(DataModel.getDefault().getSentence(
                           "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault()
                           .getCaption("TFN")), TransferNoteFrame.this
                     .getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
         }

         // Only reached when the user confirmed; the same instance held in abolishAction is passed
         // to runAction, as every action here does.
         runAction(abolishAction);
      }
   }

   private class CompleteReceiveAction extends AbstractAction {
      CompleteReceiveAction() {
         // The caption is a pattern from FINISH_ACTION filled with the RECEIVE caption, so the
         // wording follows the data model's language without a separate key.
         super(MessageFormat.format(DataModel.getDefault()
               .getCaption("FINISH_ACTION"), DataModel.getDefault().getCaption(
               "RECEIVE")), null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(completeReceiveAction);
      }
   }

   private class DetailAssisInfoCheckItemListener
         implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
         pssInfoPanel.setVisible(checkBox3.isSelected());

         // The warehouse scope is synced before refreshing, so the info panel reflects the current
         // warehouse.
         if (pssInfoPanel.isVisible()) {
            syncWarehouseScope();
            sendProductEvent();
         }
      }
   }

   private class DetailAssisInputCheckItemListener
         implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
         productInputPanel.setVisible(bxiCheck.isSelected());

         if (productInputPanel.isVisible()) {
            syncWarehouseScope();
         }
      }
   }

   private class BxiAssisInputCheckItemListener
         implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
         productBxiInputPanel.setVisible(bxiAssisInputCheck.isSelected());

         if (productBxiInputPanel.isVisible()) {
            syncWarehouseScope();
         }
      }
   }

   private class DetailDataSetColorCodeColumnCustomEditListener
         implements com.borland.dx.dataset.ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {
         RecordSet recordSet;

         // Without a product class, any color can be picked; with one, the choice is limited to that
         // product's colors. The first selected record is kept in colorRecord.
         if (ds.isNull("PROD_CLS_ID")) {
            recordSet = ProductColorSelectDialog.select(TransferNoteFrame.this,
                  null, false, false);
         }
         else {
            recordSet = ColorInProductSelectDialog.select(TransferNoteFrame.this,
                  ds.getBigDecimal("PROD_CLS_ID"), false);
         }

         if (recordSet != null) {
            colorRecord = recordSet.getRecord(0);

            Variant variant = new Variant(Variant.STRING);

            variant.setString(colorRecord.getField("COLOR_CODE").getString());
            return variant;
         }

         return null;
      }
   }

   /**
    * The Bxi listeners below forward to the listener on the same column of detailDataSet, so both
    * datasets share one set of validation and edit rules.
    */
   private class BxiDataSetProdClsCodeColumnChangeListener
         extends ColumnChangeAdapter {
      public void validate(DataSet ds, Column column, Variant value)
            throws Exception {
         detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
               .validate(ds, column, value);
      }
   }

   private class BxiDataSetProdClsCodeColumnCustomEditListener
         implements com.borland.dx.dataset.ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {
         return detailDataSet.getColumn("PROD_CLS_CODE")
               .getColumnCustomEditListener().customEdit(ds, column);
      }
   }

   private class BxiDataSetProdCodeColumnChangeListener
         extends ColumnChangeAdapter {
      public void validate(DataSet ds, Column column, Variant value)
            throws Exception {
         detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
               .validate(ds, column, value);
      }
   }

   private class BxiDataSetEditionColumnCustomEditListener
         implements com.borland.dx.dataset.ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {
         return detailDataSet.getColumn("EDITION")
               .getColumnCustomEditListener().customEdit(ds, column);
      }
   }

   private class BxiDataSetColorCodeColumnCustomEditListener
         implements com.borland.dx.dataset.ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {
         return detailDataSet.getColumn("COLOR_CODE")
               .getColumnCustomEditListener().customEdit(ds, column);
      }
   }

   private class BxiDataSetColorIdColumnChangeListener
         extends ColumnChangeAdapter {
      public void validate(DataSet ds, Column column, Variant value)
            throws Exception {
         detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
               .validate(ds, column, value);
      }
   }

   private class BxiDataSetBlkSpecNumColumnCustomEditListener
         implements ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {
         // The spec dialog is limited to the row's PROD_CLS_ID. The first selected record is kept in
         // specRecord for the next BLK_SPEC_NUM validation.
         RecordSet recordSct = SpecInProductSelectDialog.select(
               TransferNoteFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);

         if (recordSct != null) {
            specRecord = recordSct.getRecord(0);

            Variant variant = new Variant(Variant.STRING);

            variant.setString(recordSct.getRecord(0).getField("SPEC_NUM").getString());
            return variant;
         }

         return null;
      }
   }

   private class BxiDataSetQtyColumnChangeListener
         extends ColumnChangeAdapter {
      public void validate(DataSet ds, Column column, Variant value) {
         if (!value.isNull()) {
            // The quantity is rounded half-up to the row's QTY_DIGIT scale. With QTY_DIGIT 0, 2.5
            // becomes 3; with QTY_DIGIT 2, 1.005 becomes 1.01.
            value.setBigDecimal(value.getBigDecimal()
                  .setScale(ds.getBigDecimal("QTY_DIGIT").intValue(),
                  BigDecimal.ROUND_HALF_UP));
         }
      }
   }

   private class BxiDataSetMkUnitPriceColumnChangeListener
         extends ColumnChangeAdapter {
      public void changed(DataSet ds, Column column, Variant value) {
         recalcAmounts(column);
      }
   }

   private class BxiDataSetDiscRateColumnChangeListener
         extends ColumnChangeAdapter {
      public void changed(DataSet ds, Column column, Variant value) {
         syncPrices(column);
      }
   }

   private class BxiDataSetTaxRateColumnChangeListener
         extends ColumnChangeAdapter {
      public void changed(DataSet ds, Column column, Variant value) {
         recalcAmounts(column);
      }
   }

   /**
    * syncPrices runs before recalcAmounts here, so amounts use the synced prices; the unit-price
    * listener runs them in the opposite order.
    */
   private class BxiDataSetFnlPriceColumnChangeListener
         extends ColumnChangeAdapter {
      public void changed(DataSet ds, Column column, Variant value) {
         syncPrices(column);
         recalcAmounts(column);
      }
   }

   private class BxiDataSetUnitPriceColumnChangeListener
         extends ColumnChangeAdapter {
      public void changed(DataSet ds, Column column, Variant value) {
         recalcAmounts(column);
         syncPrices(column);
      }
   }

   /** RestartReceiveAction */
   private class RestartReceiveAction extends AbstractAction {
      RestartReceiveAction() {
         // Built the same way as the complete-receive caption, from the RESTART_ACTION pattern
         // filled with the RECEIVE caption.
         super(MessageFormat.format(DataModel.getDefault().getCaption(
               "RESTART_ACTION"), DataModel.getDefault().getCaption("RECEIVE")),
               null);
      }

      public void actionPerformed(ActionEvent e) {
         runAction(restartReceiveAction);
      }
   }

   /**
    * 单位层级过滤下拉框变更时刷新明细列
    */
   private class UnitHierFilterComboActionListner implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         refreshDetailColumns();
      }
   }

   /** MasterDataSetEditListener */
   private class MasterDataSetEditListener extends EditAdapter {

      // This method is called by the DataSet after a new row is inserted.
      public void inserted(final DataSet ds) {
       // New rows default to the owner unit of the current session.
       ds.setBigDecimal(COLUMN_UNIT_ID, (BigDecimal) Consumer.getDefaultConsumer().
                                 getEnv("OWNER_ID"));
       ds.setString(COLUMN_UNIT_CODE, (String)
                           Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
       ds.setString(COLUMN_UNIT_NAME, (String)
                           Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
         //属性列表面板的属性分配一个新的空的记录集
         try {
            // The property panel is reset to an empty set for the new row; a failure here is ignored
            // so the insert still completes.
            propertyListPanel.load(null);
         }
         catch (Exception e) {}

         // The hierarchy id is preset from the combo only when filtering is enabled and a non-empty
         // code is selected.
         if (unitHierFilterEnabled) {
            String unitHierId = (String) ( (CodeValue) unitHierCombo.getSelectedItem()).code;
            if (unitHierId != null && unitHierId.length() > 0)
               ds.setString(COLUMN_UNIT_HIER_ID, unitHierId);
         }

         if (productClassDataSet.rowCount() == 1) {
            // The type is set later on the event thread rather than inside the insert callback. It is
            // used only when exactly one product class row exists, so it can be picked without asking
            // the user.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  ds.setString(COLUMN_TFN_TYPE,
                                     productClassDataSet.
                                     getString(COLUMN_TFN_TYPE));
               }
            });

         }

      }
   }

   /**
    * Holds the settings for one transfer type, as read from the product class data set.
    */
   class TfnTypeControl {

      String tfnType;
      boolean fsclDateReqd; //是否需要会计日期
      String drDiffJgd;
      boolean drDiffJgdAlt;
      boolean bxiEnabled;
      boolean bxiEnabledAlt;

      TfnTypeControl() {
         reset();
      }

      void reset() {

         this.fsclDateReqd = false;
         this.drDiffJgd = null;
         this.bxiEnabled = false;

         this.drDiffJgdAlt = false;
         // Unlike the other flags, this one defaults to true when no type row is found.
         this.bxiEnabledAlt = true;

      }

      void load(String tfnTypeId, DataSet dataSet) {
         this.tfnType = tfnTypeId;

         // Reset runs before the lookup, so an unknown type leaves the defaults set there rather than
         // the values of the previous type.
         reset();

         DataRow key = new DataRow(dataSet, new String[] {
                                                COLUMN_TFN_TYPE});
         key.setString(COLUMN_TFN_TYPE, tfnTypeId);

         if (dataSet.locate(key, Locate.FIRST)) {
            fsclDateReqd = BoolStr.getBoolean(dataSet.getString(
                  "FSCL_DATE_REQD"));
            drDiffJgd = dataSet.getString("DR_DIFF_JGD");
            drDiffJgdAlt = BoolStr.getBoolean(dataSet.getString(
                  "DR_DIFF_JGD_ALT"));
            bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
            bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString(
                  "BXI_ENABLED_ALT"));

         }
      }

   }

   private class MasterDataSetTfnTypeColumnChangeListener extends
         ColumnChangeAdapter {

      // This method is called by the DataSet when any value has been changed.
      public void changed(DataSet dataSet, Column column, Variant changedTo) {

         // Declining to clear the details reverts the proposed value and skips reloading the type
         // settings.
         if (!confirmClearDetails(DataModel.getDefault().getCaption(
                                              "TFN.TFN_TYPE")))
            {
               changedTo.setString(dataSet.getString("IBC_TYPE"));
               return;
            }

         // Type settings are read from the product class rows, and the defaults they give are copied
         // onto the master row.
         tfnTypeControl.load(changedTo.getString(), productClassDataSet);

         dataSet.setString(COLUMN_BXI_ENABLED,
                                    BoolStr.getString(tfnTypeControl.bxiEnabled));
         dataSet.setString(COLUMN_DR_DIFF_JGD, tfnTypeControl.drDiffJgd);

      }

   }

   private class MasterDataSetUnitHierIdColumnChangeListener extends
         ColumnChangeAdapter {

      // This method is called by the DataSet before any value is changed.
      public void validate(DataSet dataSet, Column column, Variant changedTo) throws
            Exception, DataSetException {

         if (!confirmClearDetails(DataModel.getDefault().getCaption(
                                              "TFN.UNIT_HIER_ID")))
            {
               // Declining to clear the details keeps the old hierarchy id.
               changedTo.setString(dataSet.getString(COLUMN_UNIT_HIER_ID));
            }
         else {

            // 清空发货仓库和收货仓库
            dataSet.setAssignedNull(COLUMN_DELIV_WAREH_NUM);
            dataSet.setAssignedNull(COLUMN_RCV_WAREH_NUM);

            showRowStatus();

         }
      }
   }

   private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
         ColumnCustomEditListener {

      // This method is called by the DataSet when the value is needed to customize the editing.
      public Variant customEdit(DataSet ds, Column column) {

         BigDecimal
               unitId = ds.getBigDecimal(COLUMN_UNIT_ID);

         // Only deliverer modes pass a whitelist context to the dialog; any other mode passes an
         // empty string.
         boolean
               allowAddToWhitelist = accessMode.equals(MODE_DELIVERER) ||
               accessMode.equals(MODE_DELIVERER_AND_RECEIVER);

         String warehouseHierId =
               ds.getString(COLUMN_UNIT_HIER_ID);

         RecordSet recs = null;

         // With a hierarchy id the hierarchy dialog is used, and ";PT" is added to the allowed types
         // for that dialog only. Without a hierarchy id the owner-unit dialog is used with the plain
         // type list.
         if (warehouseHierId.length() != 0)
            recs = SysHierarchyUnitSelectDialog.select(
                  TransferNoteFrame.this,
                  unitId,
                  warehouseHierId,
                  ( (delivWarehTypes.concat(";PT")).split(";")),
                  delivWarehTypes.split(";"), false,
                  allowAddToWhitelist ?
                  (ds.isEditingNewRow() ? "TRANSFER_NOTE_ADD" :
                   "TRANSFER_NOTE_MODIFY") : "");
         else {
            recs = SysOwnerUnitSelectDialog.select(
                  TransferNoteFrame.this,
                  unitId,
                  delivWarehTypes,
                  "WAREH_OF_DELIV_MODE",
                  "TRAN", null, false, true,
                  allowAddToWhitelist ?
                  (ds.isEditingNewRow() ? "TRANSFER_NOTE_ADD" :
                   "TRANSFER_NOTE_MODIFY") : "");
         }

         if (recs != null) {
            // Only the first record is used, and it is kept so that the change listener can reuse it
            // without a second lookup.
            delivWarehRecord = recs.getRecord(0);

            Variant v = new Variant(Variant.STRING);

            v.setString(recs.getRecord(0).getField("UNIT_NUM").getString());

            return v;
         }
         else {
            // Returning null means the dialog produced no selection.
            return null;
         }

      }

   }

   private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
         ColumnCustomEditListener {

      // This method is called by the DataSet when the value is needed to customize the editing.
      public Variant customEdit(DataSet ds, Column column) {

         String warehouseHierId =
               ds.getString(COLUMN_UNIT_HIER_ID);

         BigDecimal
               unitId = ds.getBigDecimal(COLUMN_UNIT_ID);

         // Only receiver modes pass a whitelist context to the dialog; any other mode passes an empty
         // string.
         boolean
               allowAddToWhitelist = accessMode.equals(MODE_RECEIVER) ||
               accessMode.equals(MODE_DELIVERER_AND_RECEIVER);

         RecordSet recs = null;

         if (warehouseHierId.length() != 0) {

            recs = SysHierarchyUnitSelectDialog.select(
                  TransferNoteFrame.this,
                  unitId,
                  warehouseHierId,
                  ( (rcvWarehTypes.concat(";PT")).split(";")),
                  rcvWarehTypes.split(";"), false,
                  allowAddToWhitelist ?
                  (ds.isEditingNewRow() ? "TRANSFER_NOTE_ADD" :
                   "TRANSFER_NOTE_MODIFY") : "");

         }
         else {

            recs = SysOwnerUnitSelectDialog.select(
                  TransferNoteFrame.this,
                  unitId,
                  rcvWarehTypes,
                  "WAREH_OF_RCV_MODE",
                  "TRAN", null, false, true,
                  allowAddToWhitelist ?
                  (ds.isEditingNewRow() ? "TRANSFER_NOTE_ADD" :
                   "TRANSFER_NOTE_MODIFY") : "");

         }

         if (recs != null) {
            // Only the first record is used, and it is kept so that the validate step can skip the
            // server lookup when the number matches.
            rcvWarehRecord = recs.getRecord(0);

            Variant v = new Variant(Variant.STRING);

            v.setString(recs.getRecord(0).getField("UNIT_NUM").getString());

            return v;
         }
         else {
            return null;
         }

      }

   }

   /**
    * Validates a receiving warehouse number and fills in its owner, fiscal unit, address and
    * contact columns.
    */
   private class MasterDataSetRcvWarehNumColumnChangeListener extends
         ColumnChangeAdapter {

      // This method is called by the DataSet after any value is changed.
      public void changed(DataSet dataSet, Column column, Variant changedTo) {

         // Warehouse scope is synced only when one of the product panels is shown.
         if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
            syncWarehouseScope();

      }

      // This method is called by the DataSet before any value is changed.
      public void validate(DataSet dataSet, Column column,
                                     Variant changedTo) throws Exception {

         if (! (confirmClearDetails(DataModel.getDefault().getCaption(
                                                 "RCV_WAREH" + '.' +
                                                 "RCV_WAREH_NUM")))) {
            // When the user declines to clear the details, the proposed value is overwritten with the
            // current one, so the edit has no effect.
            changedTo.setString(dataSet.getString(COLUMN_RCV_WAREH_NUM));

         }
         else {

            // A null or empty value takes the else branch, which clears every receiving, fiscal and
            // address column instead of looking anything up.
            if (! (changedTo.isNull() || changedTo.getString().length() == 0)) {

               // The receiving warehouse number is trimmed before it is compared, so a value padded
               // with spaces still counts as equal to the delivering warehouse and is rejected.
               if (changedTo.getString().trim().equals(masterDataSet.
                     getString(COLUMN_DELIV_WAREH_NUM)))
                  throw new Exception(MessageFormat.format(
                              DataModel.getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                        DataModel.getDefault().getCaption("RCV_WAREH" + '.' +
                        "RCV_WAREH_NUM"),
                        DataModel.getDefault().getCaption("DELIV_WAREH" + '.' +
                        "DELIV_WAREH_NUM")));

               String warehouseHierId = dataSet.getString(COLUMN_UNIT_HIER_ID);

               VariantHolder holder = new VariantHolder();
               VariantHolder v = new VariantHolder();
               boolean succeeded = true;

               // The lookup runs only when the typed number differs from the record picked in the
               // dialog, so a value chosen through the dialog reuses that record instead of querying
               // the server again.
               if (rcvWarehRecord == null ||
                     (!rcvWarehRecord.getField("UNIT_NUM").getString().equals(
                     changedTo.getString()))) {

                  try {

                     holder.value = new TransientRecordSet();

                     if (warehouseHierId != null && warehouseHierId.length() != 0) {

                        succeeded = (new RMIProxy(Consumer.
                              getDefaultConsumer().getSession()).newStub(SysUnitHierarchy.
                              class)).getNode(
                              warehouseHierId, dataSet.getBigDecimal(
                                                 COLUMN_UNIT_ID),
                              changedTo.getString(),
                              rcvWarehTypes.split(";"), holder, v);

                        if (!succeeded)
                           throw new Exception( (String) v.value);

                        rcvWarehRecord = ( (RecordSet) holder.value).getRecord(0);

                     }
                     else {

                        succeeded = SysUnitHelper.get(
                              dataSet.getBigDecimal(
                              COLUMN_UNIT_ID),
                              changedTo.toString(),
                              rcvWarehTypes, true,
                              TransferNoteFrame.this, holder, v);

                        if (!succeeded)
                           throw new Exception( (String) v.value);

                        rcvWarehRecord = ( (RecordSet) holder.value).getRecord(0);

                        // In this branch the entered value is replaced by the unit number the helper
                        // found, so the column stores the canonical number rather than the raw input.
                        changedTo.setString(rcvWarehRecord.getField("UNIT_NUM").
                                                      getString());

                     }

                  }
                  catch (Exception e) {

                     // Any lookup failure is rethrown as a data-aware error tied to the column and the
                     // receiving warehouse field, so the message is attached to that editor.
                     throw new DataAwareException(1004,
                                                                e.getMessage(),
                                                                column, rcvWarehNumField);

                  }

               }

               // The warehouse record supplies the owner, fiscal unit and delivery address; the unit
               // record alone supplies only the warehouse id and name.
               Warehouse warehouse = (new RMIProxy(Consumer.getDefaultConsumer().
                     getSession()).newStub(Warehouse.class));
               holder.value = new TransientRecordSet();

               if (!warehouse.get(
                     rcvWarehRecord.getField("UNIT_ID").getNumber(),
                     holder, v))
                  throw new Exception( (String) v.value);

               Record warehouseRecord = ( (RecordSet) holder.value).getRecord(0);

               // The fiscal unit columns are written only when the warehouse has a fiscal unit;
               // otherwise their earlier values stay in place.
               if (!warehouseRecord.getField("FSCL_UNIT_ID").isNull()) {
                  dataSet.setBigDecimal(COLUMN_RCV_FSCL_UNIT_ID,
                                                   warehouseRecord.getField("FSCL_UNIT_ID").
                                                   getNumber());
                  dataSet.setString(COLUMN_RCV_FSCL_UNIT_CODE,
                                             warehouseRecord.getField("FSCL_UNIT_CODE").
                                             getString());
                  dataSet.setString(COLUMN_RCV_FSCL_UNIT_NAME,
                                             warehouseRecord.getField("FSCL_UNIT_NAME").
                                             getString());

               }

               dataSet.setBigDecimal(COLUMN_RCV_UNIT_ID,
                                                warehouseRecord.getField("OWNER_ID").
                                                getNumber());
               dataSet.setString(COLUMN_RCV_UNIT_CODE,
                                          warehouseRecord.getField("OWNER_CODE").
                                          getString());
               dataSet.setString(COLUMN_RCV_UNIT_NAME,
                                          warehouseRecord.getField("OWNER_NAME").
                                          getString());

               dataSet.setBigDecimal(COLUMN_RCV_WAREH_ID,
                                                rcvWarehRecord.getField("UNIT_ID").
                                                getNumber());
               dataSet.setString(COLUMN_RCV_WAREH_NAME,
                                          rcvWarehRecord.getField("UNIT_NAME").
                                          getString());
               // The delivery address and receiver contact are taken from the receiving warehouse
               // record.
               dataSet.setString("DELIV_PSTD", warehouseRecord.getField("POSTCODE").
                                          getString());
               dataSet.setString("DELIV_PVN", warehouseRecord.getField("PROVINCE").
                                          getString());
               dataSet.setString("DELIV_CTY", warehouseRecord.getField("CITY").
                                          getString());
               dataSet.setString("DELIV_DIST", warehouseRecord.getField("DISTRICT").
                                          getString());
               dataSet.setString("DELIV_ADDR", warehouseRecord.getField("ADDRESS").
                                          getString());
               dataSet.setString("RCVR_NAME", warehouseRecord.getField("LM_NAME").
                                          getString());
               dataSet.setString("RCVR_TEL_NUM", warehouseRecord.getField("TEL_NUM").
                                          getString());

               // Clearing the cached record means the next typed value is always looked up again, and a
               // stale dialog pick cannot leak into a later edit.
               rcvWarehRecord = null;

            }
            else {

               // The proposed value is forced to null, so an empty string is never stored as a
               // warehouse number.
               changedTo.setNull(1);
               dataSet.setAssignedNull(COLUMN_RCV_WAREH_ID);
               dataSet.setAssignedNull(COLUMN_RCV_WAREH_NAME);
               dataSet.setAssignedNull(COLUMN_RCV_FSCL_UNIT_ID);
               dataSet.setAssignedNull(COLUMN_RCV_FSCL_UNIT_CODE);
               dataSet.setAssignedNull(COLUMN_RCV_FSCL_UNIT_NAME);
               dataSet.setAssignedNull(COLUMN_RCV_UNIT_ID);
               dataSet.setAssignedNull(COLUMN_RCV_UNIT_CODE);
               dataSet.setAssignedNull(COLUMN_RCV_UNIT_NAME);

               dataSet.setAssignedNull("DELIV_PSTD");
               dataSet.setAssignedNull("DELIV_PVN");
               dataSet.setAssignedNull("DELIV_CTY");
               dataSet.setAssignedNull("DELIV_DIST");
               dataSet.setAssignedNull("DELIV_ADDR");
               dataSet.setAssignedNull("RCVR_NAME");
               dataSet.setAssignedNull("RCVR_TEL_NUM");

            }

         }

      }
   }

   private class BxiNewAction extends AbstractAction {
      BxiNewAction() {
         super(DataModel.getDefault().getCaption("NEW_LINE"), null);

         // The icon is loaded only at run time, because the resource may not be found through the
         // class loader inside a visual designer; at design time the action has text only.
         if (!Beans.isDesignTime())
            putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                  .getResource(
                        "com/jalratro/workbench/resources/buttons/"
                              + "addDetail.png")));

         // The tooltip reuses the caption key, so the button still has text when only the icon is
         // shown.
         putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
               "NEW_LINE"));
      }

      /** Inserts a blank box line into the box grid's view (the box tab's New line). */
      public void actionPerformed(ActionEvent e) {
         try {
            // The false argument is passed straight to insertRow; no row is placed relative to the
            // current one by this code.
            detailTdSet.insertRow(false);
         } catch (DataSetException exception) {
            // A failed insert goes to the registered DataSetException listeners when there are
            // any, with bxiTable as the source component; only when none are registered is the
            // exception thrown out of the action.
            if (DataSetException.getExceptionListeners() != null) {
               DataSetException.getExceptionListeners().dispatch(
                     new ExceptionEvent(detailTdSet, bxiTable, exception));
            } else {
               throw exception;
            }
         }
      }
   }

   private class BxiClearAction extends AbstractAction {
      BxiClearAction() {
         super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

         // Same design-time guard as the new-line action; the icon path is split over two literals
         // but names one resource.
         if (!Beans.isDesignTime())
            putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                  .getResource(
                        "com/jalratro/workbench/resources/"
                              + "buttons/clearDetail.png")));

         putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
               "CLEAR_LINES"));
      }

      /**
       * Deletes every detail row with no confirmation, and it also runs when the dataset is
       * already empty.
       */
      public void actionPerformed(ActionEvent e) {
         detailDataSet.deleteAllRows();
         bxiDataSet.deleteAllRows();
      }
   }

   private class BxiBatchAction extends AbstractAction {
      BxiBatchAction() {
         super(DataModel.getDefault().getCaption("NEW_LINES"), null);

         if (!Beans.isDesignTime()) {
            putValue(Action.SMALL_ICON,
                  new ImageIcon(getClass().getClassLoader().getResource(
                  "com/jalratro/workbench/resources/buttons/batchDetail.png")));
         }

         putValue(Action.SHORT_DESCRIPTION, 
               DataModel.getDefault().getCaption("NEW_LINES"));
      }

      public void actionPerformed(ActionEvent e) {
         HashMap map = new HashMap();

         // bulkBxiEnabled is passed to the dialog in the parameter map under BULK_BXI_ENABLED.
         map.put("BULK_BXI_ENABLED", bulkBxiEnabled);

         RecordSet rs;

         if ((rs = ProductBxiSelectDialog.select(
               TransferNoteFrame.this, bxiSelectKey, bxiSelectParams, null, map,
               true, false)) != null) {
            // An unfilled new row (no PROD_CLS_ID) is discarded rather than posted, so it cannot fail
            // validation or leave an empty line. Any other pending edit is posted before the batch
            // rows are appended.
            if (detailTdSet.isEditingNewRow() && detailTdSet.isNull("PROD_CLS_ID")) {
               detailTdSet.cancel();
            }
            else {
               detailTdSet.post();
            }

            // The cursor moves to the last row so the inserted rows land after the existing ones.
            detailTdSet.last();

            for (int i = 0; i < rs.recordCount(); ++i) {
               bxiRecord = rs.getRecord(i);

               String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
                     .getString();
               BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
               String edition = bxiRecord.getField("EDITION").getString();
               String eiginStr = bxiRecord.getField("EGN_STR").getString();
               String satNum = bxiRecord.getField("SAT_NUM").getString();
               String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();

               detailTdSet.insertRow(false);

               bxiRecord = rs.getRecord(i);
               detailTdSet.setString("PROD_CLS_CODE", prodClsCode);
               detailTdSet.setBigDecimal("COLOR_ID", colorId);
               detailTdSet.setString("EDITION", edition);
               detailTdSet.setString("EGN_STR", eiginStr);

               // SAT_NUM takes precedence over BLK_SPEC_NUM. When both are empty, the quantities come
               // straight from the record's eigen string.
               if (satNum.length() > 0) {
                  detailTdSet.setString("SAT_NUM", satNum);
               }
               else if (blkSpecNum.length() > 0) {
                  detailTdSet.setString("BLK_SPEC_NUM", blkSpecNum);
               }
               else {
                  SpecHelper.fillInEigenString(eiginStr, detailTdSet, "QTY", true);
               }

               // Each inserted line starts with one box.
               detailTdSet.setBigDecimal("BOX", BigDecimal.ONE);
               detailTdSet.post();
            }
         }
      }
   }

   private class BxiDeleteAction extends AbstractAction {
      BxiDeleteAction() {
         super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

         if (!Beans.isDesignTime()) {
            putValue(Action.SMALL_ICON,
                  new ImageIcon(getClass().getClassLoader().getResource(
                  "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
         }

         putValue(Action.SHORT_DESCRIPTION, 
               DataModel.getDefault().getCaption("DELETE_LINE"));
      }

      public void actionPerformed(ActionEvent e) {
         if (bxiTable.getSelectedRowCount() > 1) {
            int[] sr = bxiTable.getSelectedRows();

            // Selected view rows are first mapped to internal row ids, because deleting a row shifts
            // the view positions of the rows after it; deleting by view index directly would remove
            // the wrong rows.
            long[] sir = new long[sr.length];

            for (int i = 0; i < sr.length; ++i) {
               detailTdSet.goToRow(sr[i]);
               sir[i] = detailTdSet.getInternalRow();
            }

            // Deletion happens only after all internal ids are collected, so each goToInternalRow
            // still finds its row whatever was deleted before it.
            for (long internalRow : sir) {
               detailTdSet.goToInternalRow(internalRow);
               detailTdSet.deleteRow();
            }
         }
         else {
            detailTdSet.deleteRow();
         }
      }
   }

   private class BxiTdDataSetLoadRowListener
         implements LoadRowListener {
      public void loadRow(int rowNum, ReadWriteRow row) {
         try {
            // Any failure to resolve the color code is swallowed, so a missing or unknown COLOR_ID
            // leaves COLOR_CODE unset without stopping the row load.
            row.setString("COLOR_CODE",
                  ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID"))
                  .getField("COLOR_CODE")
                  .getString());
         }
         catch (Exception e) {
         }

         String eiginStr = row.getString("EGN_STR");

         SpecHelper.fillInEigenString(eiginStr, row, "QTY", true);

         if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            // For a bulk spec row (SAT_ID equal to Global.UNKNOWN_ID), the spec id is the part of
            // EGN_STR before the first "=". An EGN_STR of "123=1" gives spec id 123.
            BigDecimal specId = new BigDecimal(eiginStr.split("=")[0]);

            row.setBigDecimal("BLK_SPEC_ID", specId);
            row.setString("BLK_SPEC_NUM",
                  SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
         }

         // Dataset events are turned off around reset so clearing bxiStorageDataSet fires no
         // listeners; the finally block turns them back on even if reset throws.
         bxiStorageDataSet.enableDataSetEvents(false);

         try {
            bxiStorageDataSet.reset();
         }
         finally {
            bxiStorageDataSet.enableDataSetEvents(true);
         }
      }
   }

   private class BxiTdDataSetStoreListener
         implements StoreListener {
      public void dataStored(StoreEvent e) {
         bxiStorageDataSet.enableDataSetEvents(false);

         try {
            bxiStorageDataSet.reset();
         }
         finally {
            bxiStorageDataSet.enableDataSetEvents(true);
         }
      }
   }

   private class BxiTdDataSetColumnChangeListener
         extends ColumnChangeAdapter {
      public void changed(DataSet ds, Column column, Variant value) {
         // The view's price columns lost the box data set's price listeners: a typed price, discount
         // or final price is worked out here (the view has no QTY; its box value is calculated).
         String name = column.getColumnName();
         if (name.equals("UNIT_PRICE") || name.equals("DISC_RATE") || name.equals("FNL_PRICE")) {
            syncPrices(column);
            DataSetHelper.sharePrices(ds, bxiDataSet, false);
         }
         else if (name.equals("COLOR_ID") || name.equals("EDITION")) {
            DataSetHelper.sharePrices(ds, bxiDataSet, true);
         }
      }

      public void validate(DataSet ds, Column column, Variant value) {
         if (column.getColumnName().equals("SAT_NUM")) {
            // SAT_ID is cleared before the empty check, so blanking SAT_NUM also drops the previous
            // size-assortment link.
            ds.setAssignedNull("SAT_ID");

            if (value.getString().length() == 0) {
               return;
            }

            if (!ds.isNull("BLK_SPEC_ID")) {
               ds.setAssignedNull("BLK_SPEC_NUM");
            }

            // The entered number is looked up within the row's SPEC_GRP_ID. Its eigen string fills the
            // QTY$ columns before SAT_ID and EGN_STR are stored.
            Record record2 = SatHelper.getBySatNumber(ds.getString("SPEC_GRP_ID"),
                  value.getString());
            String eiginStr = record2.getField("EGN_STR").getString();

            SpecHelper.fillInEigenString(eiginStr, ds, "QTY", true);

            ds.setBigDecimal("SAT_ID", record2.getField("SAT_ID").getNumber());
            ds.setString("EGN_STR", eiginStr);
         }
         else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
            if (value.isNull() || value.getString().length() <= 0) {
               ds.setAssignedNull("BLK_SPEC_ID");

               // SAT_ID is cleared only when it holds the bulk marker, so clearing BLK_SPEC_NUM leaves
               // a real assortment link in place.
               if (!ds.isNull("SAT_ID") && ds.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                  ds.setAssignedNull("SAT_ID");
               }
            }
            else {
               // Use the spec picked in the dialog, else look the product up by number
               if (specRecord == null) {
                  VariantHolder vh1 = new VariantHolder();
                  VariantHolder vh2 = new VariantHolder();

                  vh1.value = new TransientRecordSet();

                  try {
                     // The lookup key is class code, color code, "#" plus the typed spec number, and
                     // edition. A false result carries its message in vh2 and is rethrown as a
                     // DataSetException.
                     if (!ProductHelper.getByNumber(
                           new Object[]{
                           ds.getString("PROD_CLS_CODE"),
                           ds.getString("COLOR_CODE"),
                           "#" + value.getString(),
                           ds.getString("EDITION")},
                           false, null, vh1, vh2)) {
                        throw new Exception((String) vh2.value);
                     }

                     specRecord = ((RecordSet) vh1.value).getRecord(0);
                  }
                  catch (Exception e) {
                     throw new DataSetException(e.getMessage());
                  }
               }
               BigDecimal specId = specRecord.getField("SPEC_ID").getNumber();

               specRecord = null;

               ds.setAssignedNull("SAT_NUM");
               ds.setAssignedNull("BLK_SPEC_ID");

               // A bulk spec row holds one unit of a single spec. Spec id 45 gives EGN_STR "45=1", and
               // SAT_ID is set to Global.UNKNOWN_ID to mark the row as bulk rather than an assortment.
               String eiginStr = specId + "=1";

               SpecHelper.fillInEigenString(eiginStr, ds, "QTY", true);

               ds.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
               ds.setString("EGN_STR", eiginStr);
               ds.setBigDecimal("BLK_SPEC_ID", specId);
            }
         }
         else if (column.getColumnName().startsWith("QTY$")) {
            // Once a row is tied to an assortment, a QTY$ value that differs from the stored one, or
            // changes nullness, breaks that tie. SAT_ID and SAT_NUM are then cleared, and BLK_SPEC_NUM
            // is cleared too when a bulk spec id is set.
            if (!ds.isNull("SAT_ID")) {
               if (!value.isNull() && !ds.isNull(column.getColumnName()) && value.getBigDecimal().compareTo(ds.getBigDecimal(column.
                     getColumnName())) != 0 ||
                     value.isNull() !=
                     ds.isNull(column.getColumnName())) {
                  ds.setAssignedNull("SAT_ID");
                  ds.setAssignedNull("SAT_NUM");

                  if (!ds.isNull("BLK_SPEC_ID")) {
                     ds.setAssignedNull("BLK_SPEC_NUM");
                  }
               }
            }
         }
         else if (column.getColumnName().equals("BOX")) {
            // BOX may not be negative unless allowNegativeQty is set; zero and null are accepted.
            if (!value.isNull() && !allowNegativeQty) {
               if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                  throw new DataSetException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("TFN_BXI.BOX"), 0));
               }
            }
         }
      }
   }

   private class BxiTdDataSetTdKeysValidateListener
         implements TdKeysValidateListener {
      public void validate(TdDataSet ds, ReadWriteRow row) {
         batchDataSet.getKeysValidateListener().validate(ds, row);
      }
   }

}
