/*
 * Shows retail prices for one product class across shops in a Swing internal frame. When the frame
 * first opens, the shared wire worker loads two code lookups and checks a permission in the
 * background. Its hook then fills the type combo and the pick-list data, closes the frame if
 * either step failed, and otherwise fills in the shop number from this machine's cash register.
 * Refresh checks the product class code right away through ProductClassHelper, then runs the
 * remote price list query on the same worker. The query hook fills the read-only product fields
 * and loads the rows into the price table.
 */
package com.jalratro.crosslink.retail.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.retail.assistant.intf.RetailPricePromptQuery;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class RetailPricePromptQueryFrame extends FunctionFrame {
   private JButton closeButton;

   private JButton refreshButton;

   private JPanel searchPanel;

   private JPanel productPanel;

   private JTextField prodNameField;

   private JLabel prodNameLabel;

   private JLabel prodCatNameLabel;

   private JTextField prodCatNameField;

   private JLabel brandLabel;

   private JTextField brandField;

   private JSplitPane splitPane;

   private JPanel topPanel;

   private JPanel pricePanel;

   private TableScrollPane tableScrollPane;

   private JdbTable priceInfoTable;

   private JPanel southPanel;

   private JPanel westPanel;

   private JPanel statusPanel;

   private JLabel rowCountLabel;

   private JdbLabel rowCountValue;

   private StorageDataSet priceDataSet;

   private StorageDataSet codeDataSet;

   private JComboBox tpTypeCombo;

   private JLabel tpTypeLabel;

   private JButton prodClsFindButton;

   private JTextField prodClsCodeField;

   private JPanel prodClsPanel;

   private JLabel prodClsCodeLabel;

   private JButton shopFindButton;

   private JTextField shopNumField;

   private JPanel shopPanel;

   private JLabel shopLabel;

   private JToolBar toolBar;

   private JLabel prodClsInfoLabel;

   private JTextField prodClsInfoField;

   /**
    * Product record from the last successful product class lookup in RefreshAction. It is set
    * before the query starts, and QueryHook reads it to fill the product fields. It is null only
    * until the first such lookup succeeds.
    */
   private Record currentProduct = null;

   /**
    * True until the startup hook runs, so internalFrameOpened starts the lookup and permission
    * load at most once. If the corrector or resumer fires instead, it stays true, but the frame
    * closes anyway.
    */
   private boolean initPending = true;

   private CloseAction closeAction = new CloseAction();

   private RefreshAction refreshAction = new RefreshAction();

   /**
    * One worker is shared by the startup load and every refresh. Each callback clears the hook,
    * corrector and resumer before doing its work, so one run's callbacks never fire for the next
    * run.
    */
   private VisibleWireWorker wireWorker = new VisibleWireWorker();

   /**
    * Written by checkPermission on the worker and read by the startup hook, which closes the frame
    * when it is false.
    */
   private boolean permitted = false;

   /**
    * Passed as the last argument when query results are loaded into priceDataSet.
    */
   private Integer rowLimit = 1000;

   /**
    * Bundle named after this class's package plus ".Res", so it lives beside the class, for
    * example com.jalratro.crosslink.retail.assistant.client.Res.
    */
   private static ResourceBundle messages = ResourceBundle
         .getBundle(RetailPricePromptQueryFrame.class.getPackage().getName()
               + ".Res");

   /**
    * Shows the number of rows now in priceDataSet. It is called after each query load.
    */
   private void updateRowCount() {
      rowCountValue.setText(String.valueOf(priceDataSet.getRowCount()));
   }

   /**
    * Runs on the worker thread. The array order matters: slot 0 holds the BOOLEAN codes and slot 1
    * the TP_TYPE codes, and applyLookups reads them by these positions.
    */
   private Object fetchLookups() throws Exception {
      RecordSet[] r = new RecordSet[2];
      r[0] = SysCodeHelper.getRecordSet("BOOLEAN");
      r[1] = SysCodeHelper.getRecordSet("TP_TYPE");
      return r;
   }

   /**
    * Runs in the startup hook with the array from fetchLookups. The BOOLEAN codes fill
    * codeDataSet, which backs the special-offer description pick list. The TP_TYPE codes become
    * CodeValue items in the type combo.
    */
   private void applyLookups(Object o) throws Exception {
      RecordSet[] r = (RecordSet[]) o;

      DataSetHelper.loadFromRecordSet(codeDataSet, r[0]);

      RecordSet rs = r[1];
      // Index of the "PB" entry. If several records have code "PB", the last one wins. If none
      // does, the combo keeps the model's default selection, which is the first item or nothing
      // for an empty list.
      int selectIndex = -1;
      Vector<CodeValue> v = new Vector<CodeValue>();
      for (int i = 0; i < rs.recordCount(); i++) {
         String code = rs.getRecord(i).getField("CODE").getString();
         CodeValue codeValue = new CodeValue(code, rs.getRecord(i).getField(
               "DESCRIPTION").getString());
         v.add(codeValue);
         if (code.equals("PB")) {
            selectIndex = i;
         }
      }
      tpTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(v));
      if (selectIndex >= 0)
         tpTypeCombo.setSelectedIndex(selectIndex);

      // Swapping in new upper-case documents replaces whatever text the fields held. That is why
      // the startup hook fills the shop number only after this method has run.
      shopNumField.setDocument(new DBPlainDocument(
            CharacterCase.upperCase, -1));
      prodClsCodeField.setDocument(new DBPlainDocument(
            CharacterCase.upperCase, -1));
   }

   /**
    * Runs on the worker thread after fetchLookups, so it is skipped when the lookup fetch throws.
    * Only the boolean result is kept; the filled permissions holder is dropped.
    */
   private void checkPermission() throws Exception {
      VariantHolder permissions = new VariantHolder();

      permitted = SysUserPaHelper.validate(null,
            "RETAIL_PRICE_PROMPT_QUERY", Global.UNKNOWN_ID,
            permissions);
   }

   /**
    * If buildUi throws, the stack trace is printed and the frame is still packed with whatever was
    * built.
    */
   public RetailPricePromptQueryFrame() {
      try {
         buildUi();
      } catch (Exception e) {
         e.printStackTrace();
      }

      pack();

      addInternalFrameListener(new InternalFrameAdapter() {
         public void internalFrameClosed(InternalFrameEvent e) {
            // Also disposes the top-level window that holds the toolbar, for the case where the
            // frame sits in its own window.
            Container p = toolBar.getTopLevelAncestor();

            if (p instanceof Window) {
               ((Window) p).dispose();
            }
         }

         // With DO_NOTHING_ON_CLOSE set in buildUi, this handler is what actually closes the
         // frame. It interrupts any running worker first.
         public void internalFrameClosing(InternalFrameEvent e) {
            wireWorker.interrupt();
            dispose();
         }

         // Starts the background load of lookups and the permission check. The initPending guard
         // keeps it from running again on later open events.
         public void internalFrameOpened(InternalFrameEvent e) {
            if (!initPending) {
               return;
            }

            wireWorker.attachDesktop(getTitle(),
                  3,
                  westPanel, new Component[] { toolBar,
                        splitPane });
            // Receives the array returned by the worker. It applies the lookups, decides whether
            // the frame may stay open, and then fills in the shop number.
            wireWorker.setHook(new WireWorker.Hook() {
               public void hook(Object o) {
                  wireWorker.setHook(null);
                  wireWorker.setCorrector(null);
                  wireWorker.setResumer(null);

                  boolean ok = true;

                  // Cleared before applyLookups, so the startup load never runs again even if
                  // applying the lookups fails.
                  initPending = false;

                  try {
                     applyLookups(o);
                  } catch (Exception e) {
                     ok = false;
                     JOptionPane.showMessageDialog(
                           RetailPricePromptQueryFrame.this,
                           ExceptionFormat.format(e),
                           getTitle(), JOptionPane.ERROR_MESSAGE);
                  }

                  // Closing through a fired INTERNAL_FRAME_CLOSING event routes to
                  // internalFrameClosing, which interrupts the worker and disposes the frame.
                  if (!permitted || !ok) {
                     fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

                     return;
                  }

                  // Prefill the shop number from this machine's cash register
                  try {
                     // The environment values MACHINE_ID and OWNER_ID form the cash register key,
                     // in that order, in the query array passed to CashRegister.get.
                     String machineId = (String) Consumer
                           .getDefaultConsumer().getEnv(
                                 "MACHINE_ID");
                     BigDecimal ownerId = (BigDecimal) Consumer
                           .getDefaultConsumer().getEnv(
                                 "OWNER_ID");
                     Object query = new Object[] { machineId,
                           ownerId };
                     CashRegister cashRegister = new RMIProxy(
                           Consumer.getDefaultConsumer()
                                 .getSession())
                           .newStub(CashRegister.class);
                     VariantHolder recordSet = new VariantHolder();
                     recordSet.value = new TransientRecordSet();
                     VariantHolder ret = new VariantHolder();
                     boolean isExists = cashRegister.get(query,
                           recordSet, ret);
                     // When a register is found, the shop number of the first record returned is
                     // written into the shop field. A failure here only shows a message, and the
                     // frame stays open.
                     if (isExists) {
                        shopNumField.setText(((RecordSet) recordSet.value).getRecord(0)
                              .getField("SHOP_NUM").getString());
                     }
                  } catch (Exception e) {
                     ok = false;
                     JOptionPane.showMessageDialog(
                           RetailPricePromptQueryFrame.this,
                           ExceptionFormat.format(e),
                           getTitle(), JOptionPane.ERROR_MESSAGE);
                  }
               }
            });
            // On the Throwable path of the startup load, the frame clears the callbacks and
            // closes, so it can only stay open through the hook.
            wireWorker.setCorrector(new WireWorker.Corrector() {
               public void correct(Throwable t) {
                  wireWorker.setHook(null);
                  wireWorker.setCorrector(null);
                  wireWorker.setResumer(null);
                  fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
               }
            });
            // The resumer also closes the frame after clearing the callbacks, just like the
            // corrector.
            wireWorker.setResumer(new WireWorker.Resumer() {
               public void resume() {
                  wireWorker.setHook(null);
                  wireWorker.setCorrector(null);
                  wireWorker.setResumer(null);
                  fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
               }
            });
            // Lookups are fetched before the permission check, so a lookup failure never reaches
            // checkPermission.
            wireWorker.setWorker(new WireWorker.Worker() {
               public Object work() throws Throwable {
                  Object r;

                  r = fetchLookups();
                  checkPermission();

                  return r;
               }
            });
            wireWorker.start();
         }
      });
   }

   /**
    * Builds the read-only price data set and the layout: toolbar on top, a split pane with search
    * and product panels above the price table, and a row-count status bar at the bottom.
    */
   private void buildUi() throws Exception {
      priceDataSet = new StorageDataSet();
      codeDataSet = new StorageDataSet();

      Column shopId = new Column();

      // Columns given setVisible(0) are kept in the data set but hidden in the table. This applies
      // to the shop ID, the product class ID, code and name, and the raw special-offer code.
      shopId.setVisible(0);
      shopId.setModel("SHOP.SHOP_ID");

      Column shopNum = new Column();

      shopNum.setModel("SHOP.SHOP_NUM");

      Column shopName = new Column();

      shopName.setModel("SHOP.SHOP_NAME");

      Column prodClsId = new Column();

      prodClsId.setVisible(0);
      prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

      Column prodClsCode = new Column();

      prodClsCode.setVisible(0);
      prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

      Column prodName = new Column();

      prodName.setVisible(0);
      prodName.setModel("PROD_CLS.PROD_NAME");

      Column unitPrice = new Column();

      unitPrice.setModel("TPL.UNIT_PRICE");

      Column discRate = new Column();

      discRate.setModel("TPL.DISC_RATE");

      Column fnlPrice = new Column();

      fnlPrice.setModel("TPL.FNL_PRICE");

      Column specOfr = new Column();

      specOfr.setVisible(0);
      specOfr.setModel("TPL.SPEC_OFR");

      Column specOfrDesc = new Column();

      // Shows a description for each row's SPEC_OFR value by matching it to the CODE column of
      // codeDataSet and displaying that row's DESCRIPTION. The descriptions only appear once
      // applyLookups has filled codeDataSet.
      specOfrDesc.setPickList(new PickListDescriptor(codeDataSet,
            new String[] { "CODE" },
            new String[] { "DESCRIPTION" },
            new String[] { "SPEC_OFR" }, "DESCRIPTION", true));
      specOfrDesc.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");

      Column expdDate = new Column();

      expdDate.setModel("TPL.EXPD_DATE");

      // Column order here fixes the table's column order.
      priceDataSet.setColumns(new Column[] { shopId, shopNum,
            shopName, prodClsId, prodClsCode, prodName, unitPrice,
            discRate, fnlPrice, specOfr, specOfrDesc, expdDate });
      // The grid is read-only, and its rows only change through the query hook.
      priceDataSet.setEditable(false);
      // The data set is opened before the table is bound to it.
      priceDataSet.open();

      setTitle(MessageFormat.format(DataModel.getDefault()
            .getCaption("PROMPT_QUERY_OF"),
            DataModel.getDefault().getCaption("RETAIL_PRICE")));
      // Clicking the close box only fires the closing event, which the internal frame listener
      // handles.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      setResizable(true);
      setIconifiable(true);
      setMaximizable(true);
      setClosable(true);

      toolBar = new JToolBar(DataModel.getDefault()
            .getCaption("TOOL_BAR"));

      GridBagLayout gbLayout = null;

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(toolBar, BorderLayout.NORTH);
      closeButton = new JButton();
      closeButton.setAction(closeAction);
      // setAction copies the action's name into the button text, so clearing it afterwards leaves
      // the button showing just the icon.
      closeButton.setText("");
      toolBar.add(closeButton);
      toolBar.addSeparator();
      refreshButton = new JButton();
      refreshButton.setAction(refreshAction);
      refreshButton.setText("");
      toolBar.add(refreshButton);
      splitPane = new JSplitPane();
      splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      splitPane.setOneTouchExpandable(true);
      splitPane.setDividerSize(10);
      splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
      getContentPane().add(splitPane);
      topPanel = new JPanel();
      splitPane.setLeftComponent(topPanel);
      gbLayout = new GridBagLayout();
      topPanel.setLayout(gbLayout);
      searchPanel = new JPanel();
      searchPanel.setBorder(new TitledBorder(null, DataModel
            .getDefault()
            .getCaption("SEARCH")
            + DataModel.getDefault().getCaption("INFO")));
      gbLayout = new GridBagLayout();
      searchPanel.setLayout(gbLayout);
      topPanel.add(searchPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 0), 0, 0));
      productPanel = new JPanel();
      productPanel.setBorder(new TitledBorder(null, DataModel
            .getDefault()
            .getCaption("PRODUCT")
            + DataModel.getDefault().getCaption("INFO")));
      gbLayout = new GridBagLayout();
      productPanel.setLayout(gbLayout);
      topPanel.add(productPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
      pricePanel = new JPanel();
      pricePanel.setLayout(new BorderLayout());
      splitPane.setBottomComponent(pricePanel);
      pricePanel.setBorder(new TitledBorder(null, DataModel
            .getDefault()
            .getCaption("PRICE")
            + DataModel.getDefault().getCaption("INFO"),
            TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
      tableScrollPane = new TableScrollPane();
      pricePanel.add(tableScrollPane, BorderLayout.CENTER);
      priceInfoTable = new JdbTable();
      priceInfoTable.setName("priceInfoTable");
      priceInfoTable.setDataSet(priceDataSet);
      tableScrollPane.setViewportView(priceInfoTable);

      // The preferred size scales with the table row height, 30 rows wide by 20 rows tall. For
      // example, a 16-pixel row gives 480 by 320.
      splitPane.setPreferredSize(new Dimension(priceInfoTable
            .getRowHeight() * 30,
            priceInfoTable.getRowHeight() * 20));

      // The search row holds six grid columns: shop label, shop field with its find button,
      // product class label, product class field with its find button, type label and type combo.
      shopLabel = new JLabel();
      searchPanel.add(shopLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,
                  5, 0), 0, 0));
      shopLabel.setText(DataModel.getDefault().getLabel("SHOP"));
      shopPanel = new JPanel();
      shopPanel.setLayout(new BorderLayout());
      searchPanel.add(shopPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 0), 0, 0));
      shopNumField = new JTextField();
      shopNumField.setColumns(8);
      shopPanel.add(shopNumField);
      shopFindButton = new JButton();
      shopFindButton.addActionListener(new ShopFilterButtonActionListener());
      shopFindButton.setMargin(new Insets(0, 0, 0, 0));
      shopFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
            .getResource(
                  "com/jalratro/workbench/resources/buttons/find.png")));
      shopPanel.add(shopFindButton, BorderLayout.EAST);
      prodClsCodeLabel = new JLabel();
      prodClsCodeLabel.setForeground(SystemColor.activeCaption);
      searchPanel.add(prodClsCodeLabel, new GridBagConstraints(2, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                  0, 5, 5, 0), 0, 0));
      prodClsCodeLabel.setText(DataModel.getDefault().getLabel(
            "PROD_CLS.PROD_CLS_CODE"));
      prodClsPanel = new JPanel();
      prodClsPanel.setLayout(new BorderLayout());
      searchPanel.add(prodClsPanel, new GridBagConstraints(3, 0, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 0), 0, 0));
      prodClsCodeField = new JTextField();
      prodClsCodeField.setColumns(8);
      prodClsPanel.add(prodClsCodeField);
      prodClsFindButton = new JButton();
      prodClsFindButton
            .addActionListener(new ProdClsCodeFilterButtonActionListener());
      prodClsFindButton.setMargin(new Insets(0, 0, 0, 0));
      prodClsFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
            .getResource(
                  "com/jalratro/workbench/resources/buttons/find.png")));
      prodClsPanel.add(prodClsFindButton, BorderLayout.EAST);
      tpTypeLabel = new JLabel();
      searchPanel.add(tpTypeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,
                  5, 0), 0, 0));
      tpTypeLabel.setText(DataModel.getDefault().getLabel("TPL.TP_TYPE"));
      tpTypeCombo = new JComboBox<CodeValue>();
      searchPanel.add(tpTypeCombo, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));
      // The prototype value of eight 'A' characters sizes the combo's width no matter how long the
      // loaded descriptions are.
      tpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
      prodClsInfoLabel = new JLabel();
      prodClsInfoLabel.setText(DataModel.getDefault().getLabel(
            "PROD_CLS.PROD_CLS_CODE"));
      productPanel.add(prodClsInfoLabel, new GridBagConstraints(0, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 5, 5, 0), 0, 0));
      // Product detail fields are read-only and are filled only by QueryHook after a refresh.
      prodClsInfoField = new JTextField();
      prodClsInfoField.setEditable(false);
      productPanel.add(prodClsInfoField, new GridBagConstraints(1, 0, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 0), 0, 0));
      prodNameLabel = new JLabel();
      prodNameLabel.setText(DataModel.getDefault().getLabel(
            "PROD_CLS.PROD_NAME"));
      productPanel.add(prodNameLabel, new GridBagConstraints(2, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                  0, 5, 5, 0), 0, 0));
      prodNameField = new JTextField();
      prodNameField.setEditable(false);
      productPanel.add(prodNameField, new GridBagConstraints(3, 0, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 0), 0, 0));
      prodCatNameLabel = new JLabel();
      prodCatNameLabel.setText(DataModel.getDefault().getLabel(
            "PROD_CAT.PROD_CAT_NAME"));
      productPanel.add(prodCatNameLabel, new GridBagConstraints(4, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 5, 5, 0), 0, 0));
      prodCatNameField = new JTextField();
      prodCatNameField.setEditable(false);
      productPanel.add(prodCatNameField, new GridBagConstraints(5, 0, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 0), 0, 0));
      brandLabel = new JLabel();
      brandLabel.setText(DataModel.getDefault().getLabel("BRAND"));
      productPanel.add(brandLabel, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,
                  5, 0), 0, 0));
      brandField = new JTextField();
      brandField.setEditable(false);
      productPanel.add(brandField, new GridBagConstraints(7, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));
      southPanel = new JPanel();
      southPanel.setLayout(new BorderLayout());
      getContentPane().add(southPanel, BorderLayout.SOUTH);
      // westPanel is handed to wireWorker.attachDesktop when the frame opens.
      westPanel = new JPanel();
      westPanel.setLayout(new BorderLayout());
      southPanel.add(westPanel, BorderLayout.WEST);
      statusPanel = new JPanel();
      gbLayout = new GridBagLayout();
      // The 5-pixel first and last rows and columns frame the label and value, which sit in the
      // middle cells (1,1) and (2,1).
      gbLayout.rowHeights = new int[] { 5, 0, 5 };
      gbLayout.columnWidths = new int[] { 5, 0, 0, 5 };
      statusPanel.setLayout(gbLayout);
      southPanel.add(statusPanel, BorderLayout.EAST);
      rowCountLabel = new JLabel();
      rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
      statusPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
      rowCountValue = new JdbLabel();
      // Shows 0 until the first query result is loaded.
      rowCountValue.setText("0");
      statusPanel.add(rowCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
   }

   /**
    * Toolbar action that disposes the frame directly, without firing the closing event.
    */
   private class CloseAction extends AbstractAction {
      CloseAction() {
         super(DataModel.getDefault().getCaption("CLOSE"), null);

         // The icon resource is loaded only outside a GUI builder's design time.
         if (!Beans.isDesignTime()) {
            putValue(SMALL_ICON, new ImageIcon(
                  getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/close.png")));
         }

         putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
               "CLOSE"));
      }

      public void actionPerformed(ActionEvent e) {
         dispose();
      }
   }

   /**
    * Replaces the product class code field with the PROD_CLS_CODE of the first record chosen in
    * the selection dialog. Nothing changes if the dialog returns null.
    */
   private class ProdClsCodeFilterButtonActionListener implements
         ActionListener {
      public void actionPerformed(ActionEvent e) {
         RecordSet r;
         if ((r = ProductClassSelectDialog.select(
               RetailPricePromptQueryFrame.this, null, false, false)) != null) {
            prodClsCodeField.setText(r.getRecord(0).getField(
                  "PROD_CLS_CODE").getString());
         }
      }
   }

   /**
    * Adds the UNIT_NUM of each unit chosen in the dialog to the shops already in the field, so
    * repeated picks build up. The dialog gets the OWNER_ID from the environment, "SH", and the
    * same function code that checkPermission uses.
    */
   private class ShopFilterButtonActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         RecordSet r;
         if ((r = SysOwnerUnitSelectDialog.select(
               RetailPricePromptQueryFrame.this,
               (BigDecimal) Consumer.getDefaultConsumer()
                     .getEnv("OWNER_ID"), "SH", null, true, true,
               "RETAIL_PRICE_PROMPT_QUERY")) != null) {
            ElementList el = new ElementList(shopNumField.getText());

            for (int i = 0; i < r.recordCount(); i++) {
               el.add(r.getRecord(i).getField("UNIT_NUM")
                     .getString());
            }

            shopNumField.setText(el.toString());
         }
      }
   }

   private class RefreshAction extends AbstractAction {
      RefreshAction() {
         super(DataModel.getDefault().getCaption("REFRESH"), null);

         if (!Beans.isDesignTime()) {
            putValue(SMALL_ICON, new ImageIcon(
                  getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/refresh.png")));
         }

         putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
               "REFRESH"));
      }

      /**
       * Checks the product class code right away on the calling thread. On success, it clears the
       * table and starts the remote price query on the shared worker. On failure, it shows the
       * message returned in ret.value.
       */
      public void actionPerformed(ActionEvent e) {
         final String prodClsCode = prodClsCodeField.getText().trim();
         // An empty code after trimming stops the refresh with a message and moves focus back to
         // the code field.
         if (prodClsCode == null || prodClsCode.length() == 0) {
            JOptionPane.showMessageDialog(RetailPricePromptQueryFrame.this,
                  messages.getString("MSG_PLEASE_INPUT_PROD_CLS_CODE"),
                  getTitle(), JOptionPane.ERROR_MESSAGE);
            prodClsCodeField.requestFocusInWindow();
            return;
         }
         VariantHolder p = new VariantHolder();
         // A two-slot array whose first slot is pre-created. The product record is read from slot
         // 0 of the array left in p.value.
         TransientRecordSet[] productSets = new TransientRecordSet[2];
         productSets[0] = new TransientRecordSet();
         p.value = productSets;
         VariantHolder ret = new VariantHolder();
         if (ProductClassHelper.get(prodClsCode, true,
               RetailPricePromptQueryFrame.this, p, ret)) {
            currentProduct = ((RecordSet[]) p.value)[0].getRecord(0);
            // The table is cleared before the idle check. So a refresh while the worker is busy
            // leaves the table empty and starts no new query, although currentProduct has already
            // changed.
            priceDataSet.empty();
            priceDataSet.reset();

            if (!wireWorker.isIdle()) {
               return;
            }

            // Reads the type combo and the shop field when the worker runs, not when the button
            // was pressed. The type code is "" when nothing is selected, and the shop text is
            // trimmed.
            class QueryWorker implements WireWorker.Worker {
               public Object work() throws Throwable {
                  String tpType = "";
                  if (tpTypeCombo.getSelectedItem() != null) {
                     tpType = ((CodeValue) tpTypeCombo.getSelectedItem()).code
                           .toString();
                  }
                  RetailPricePromptQuery retailPricePromptQuery = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(RetailPricePromptQuery.class);
                  VariantHolder recordSet = new VariantHolder();
                  recordSet.value = new TransientRecordSet();
                  VariantHolder ret = new VariantHolder();
                  // When list returns false, the message in ret.value becomes the text of the
                  // exception thrown out of the worker.
                  if (retailPricePromptQuery.list(prodClsCode, shopNumField
                        .getText().trim(), tpType, recordSet, ret)) {
                     return recordSet.value;
                  } else {
                     throw new Exception((String) ret.value);
                  }
               }
            }

            wireWorker.setWorker(new QueryWorker());

            // Runs with the result record set. It fills the product fields from currentProduct,
            // looks up the brand name by BRAND_ID through BrandHelper, loads the price rows and
            // updates the row count.
            class QueryHook implements WireWorker.Hook {
               public void hook(Object o) {
                  wireWorker.setHook(null);
                  wireWorker.setCorrector(null);
                  wireWorker.setResumer(null);

                  if (currentProduct == null) {
                     prodClsInfoField.setText("");
                     prodNameField.setText("");
                     brandField.setText("");
                     prodCatNameField.setText("");
                  } else {
                     prodClsInfoField.setText(currentProduct.getField(
                           "PROD_CLS_CODE").getString());
                     prodNameField.setText(currentProduct.getField(
                           "PROD_NAME").getString());
                     brandField.setText(BrandHelper.getByBrandId(
                           currentProduct.getField("BRAND_ID").getString())
                           .getField("BRAND_NAME").getString());
                     prodCatNameField.setText(currentProduct.getField(
                           "PROD_CAT_NAME").getString());
                  }

                  // A null result leaves the table as cleared by the refresh, so the count shows
                  // 0. Otherwise the rows are loaded and the cursor moves to the first one.
                  if (o != null) {
                     DataSetHelper.loadFromRecordSet(priceDataSet, (RecordSet) o,
                           true, null, rowLimit);

                     priceDataSet.first();
                  }

                  updateRowCount();
               }
            }

            wireWorker.setHook(new QueryHook());
            wireWorker.start();

         } else {
            JOptionPane.showMessageDialog(RetailPricePromptQueryFrame.this,
                  ret.value, getTitle(), JOptionPane.ERROR_MESSAGE);
         }

      }
   }
}
