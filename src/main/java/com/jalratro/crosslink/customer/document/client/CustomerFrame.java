/*
 * Edits customer records in a master-detail frame built on DataExpress data sets. initComponents
 * defines the master columns, the six detail sets and the tabbed form, and the constructor indexes
 * named components so loadLayout can rearrange them from a resource. prepareData gathers code
 * tables into a 25-slot array and reads system parameters into fields; prepared loads an array
 * with the same slot layout into the lookup sets and applies the settings. Column listeners
 * resolve typed codes through remote stubs and fill dependent columns, guarded by the
 * suppressListeners, ignoreChanges and buildingTree flags. The status methods recompute which
 * controls are enabled, and validateMaster, validateDetail and beforeSave check a record before it
 * is saved.
 */
package com.jalratro.crosslink.customer.document.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.card.client.CardOpenFrame;
import com.jalratro.crosslink.customer.config.client.CustomerAttributeDefinitionHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.swing.CheckTreeManager;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.LayoutUtilities;
import com.jalratro.workbench.clientutil.TabDescriptor;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.util.LunarCalendar;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeModel;
import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.customer.config.intf.CustomerGrade;
import com.jalratro.crosslink.customer.config.intf.ExternalCustomerBrandMap;
import com.jalratro.crosslink.customer.config.intf.ExternalCustomerDefinition;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.CustomerRating;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.client.LunarDateSelectDialog;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelAddressDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;
import com.jalratro.workbench.document.intf.SysUnitOfType;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.sms.client.SmsGenerateFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Uses state inherited from MasterDetailFrame, such as masterDataSet, masterComponents,
 * detailDataSets, detailLoadings, the list table, the main toolbar and the background worker. The
 * overridden hooks below supply the customer-specific preparation, validation and status rules to
 * that frame.
 */
public class CustomerFrame extends MasterDetailFrame {

  /**
   * Builds the form with initComponents, then, at run time, builds the attribute editors, then
   * indexes components for layout resources and installs the lunar date calculation. The indexing
   * steps have to come after initComponents because they walk the master panel and tab pane it
   * creates.
   */
  public CustomerFrame() {
    this.setBounds(0, 0, 800, 600);

    // The split pane's lower half gets an empty, hidden panel, so only the form above it is seen.
    // initComponents gives that upper side all the extra height with setResizeWeight(1.0).
    formPane.setBottomComponent(new JPanel());
    formPane.getBottomComponent().setVisible(false);
    formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    // A failure while building is only printed. The constructor carries on with whatever
    // components were created before the exception.
    try {
    initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The portrait preview becomes a square three text-field heights tall plus 10 pixels. A
    // 20-pixel field gives a 70 by 70 preview.
    Dimension preferredSize = custCodeField2.getPreferredSize();
    imagePanel.setPreferredSize(new Dimension(preferredSize.height * 3 + 10,
        preferredSize.height * 3 + 10));

    propertyPanel.propertiesPerRow = 2;

    // Design tools skip the remote attribute lookup and the editor collection below.
    if (!Beans.isDesignTime()) {
      RecordSet rs = CustomerAttributeDefinitionHelper.getRecordSet();

      // With no attribute definitions the attribute tab is removed. indexOfComponent returns -1
      // when the tab is not present, and the removal is then skipped.
      if (rs.recordCount() == 0) {
        int indexOfComponent = tabbedPane.indexOfComponent(custAttrPanel);
        if (indexOfComponent >= 0) {
          tabbedPane.removeTabAt(indexOfComponent);
        }
      } else {
        try {
          // Errors while building the editors are swallowed, which leaves the panel with whatever
          // editors were created.
          propertyPanel.build(rs);
        } catch (Exception e1) {
        }
        // attributeRecordSet is filled from attributeDataSet through DataSetHelper. The attribute
        // load listener, beforeSave and afterCancel later use that record set as the property
        // panel's working copy.
        DataSetHelper.saveToRecordSet(attributeDataSet, attributeRecordSet,
            true, null);
      }

      // 在运行时收集所有支持DataSetAware的组件
      for (int i = 0; i < propertyPanel.getComponentCount(); i++) {
        // The editors collected here are switched on or off as one group by showStatus, together
        // with the item tree.
        if (propertyPanel.getComponent(i) instanceof DataSetAware) {
          dataSetAwareList.add((DataSetAware) propertyPanel.getComponent(i));
        }
      }
    }

    // A model with a null root shows an empty tree until buildItemTree installs the real nodes in
    // prepared.
    itemTree.setModel(new DefaultTreeModel(null, true));

    pack();

    // layoutComponents lists the containers loadLayout clears before it applies a resource: the
    // master panel, the tab pane and each tab page present at this point. A tab removed later
    // stays in this list.
    layoutComponents.add(masterPanel);
    layoutComponents.add(tabbedPane);
    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      layoutComponents.add(tabbedPane.getComponentAt(i));
    }

    // Named direct children of the master panel become reachable by name in a layout resource.
    // Unnamed ones, such as the code field inside custCodePanel, move only with their named
    // parent.
    for (int i = 0; i < masterPanel.getComponentCount(); i++) {
      Component component = masterPanel.getComponent(i);
      if (component.getName() != null) {
        componentsByName.put(component.getName(), component);
      }
    }

    // A named tab page is stored under its own name. It is stored again under the name plus Tab,
    // as a TabDescriptor holding the title, icon and tool tip, for example basicPanel and
    // basicPanelTab. The page's named direct children are stored too, but components nested deeper
    // are not.
    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      Component component = tabbedPane.getComponentAt(i);
      if (component.getName() != null) {
        componentsByName.put(component.getName(), component);
        componentsByName.put(component.getName() + "Tab",
            new TabDescriptor(component.getName() + "Tab", tabbedPane
                .getTitleAt(i), tabbedPane.getIconAt(i), tabbedPane
                .getToolTipTextAt(i)));
      }
      if (component instanceof Container) {
        Container container = (Container) component;
        for (int j = 0; j < container.getComponentCount(); j++) {
          Component component1 = container.getComponent(j);
          if (component1.getName() != null) {
            componentsByName.put(component1.getName(), component1);
          }
        }
      }
    }
    try {
      // LNR_BHDT_DESC is calculated for each row as the lunar date text of the LNR_BHDT number. It
      // stays null when LNR_BHDT is null or when the conversion throws, because the exception is
      // swallowed.
      masterDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow row, DataRow calcRow,
            boolean postStoreRow) {
          String lnrBhdtDsc = null;
          if (!row.isNull("LNR_BHDT")) {
            try {
              lnrBhdtDsc = LunarCalendar.getLunarDateString(row
                  .getBigDecimal("LNR_BHDT").intValue());
            } catch (Exception e2) {
            }
          }
          calcRow.setString("LNR_BHDT_DESC", lnrBhdtDsc);
        }
      });
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    // Any attribute value change marks the frame modified. showRowStatus reads isModified to
    // decide whether card opening and rating are offered, so they stay off until the attribute
    // change is saved or cancelled.
    propertyPanel.addPropertyChangeListener("propertyValue",
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            setModified(true);
          }
        });
  }

  // Clears the master panel and lays it out again from the given layout resource, if present.
  private void loadLayout(String resourceName) {
    // When the named resource cannot be loaded, the current arrangement is kept and nothing is
    // cleared.
    InputStream stream = ResourceLocater.loadStream(resourceName);
    if (stream == null) {
      return;
    }
    try {
      // Clearing works on layoutComponents, and placement looks components up in componentsByName.
      // The constructor fills both, so a component that is not indexed there cannot be placed by a
      // resource.
      LayoutUtilities.clear(masterPanel, layoutComponents);
      LayoutUtilities.layout(masterPanel, stream, componentsByName);
    } finally {
      try {
        // The stream is closed even when laying out fails, and errors from close are ignored.
        stream.close();
      } catch (Throwable e) {
      }
    }
    // pack resizes the frame to fit the rearranged form.
    pack();
  }

  /**
   * Each action is one shared instance. Buttons bound to it through setAction follow its enabled
   * state, so the status methods toggle the action rather than the individual buttons.
   */
  private PersonnelAddressAction personnelAddressAction = new PersonnelAddressAction();
  private BrandNewAction brandNewAction = new BrandNewAction();
  private BrandDeleteAction brandDeleteAction = new BrandDeleteAction();
  private SendSmsAction sendSmsAction = new SendSmsAction();
  private OpenCardAction openCardAction = new OpenCardAction();
  private OpenPortraitAction openPortraitAction = new OpenPortraitAction();
  private ClearPortraitAction clearPortraitAction = new ClearPortraitAction();
  private SaveAsPortraitAction saveAsPortraitAction = new SaveAsPortraitAction();
  private RateAction rateAction = new RateAction();

  private JdbDatePicker birthDatePicker;

  /**
   * Same label object as newObjectLabel in the form footer. showRowStatus shows it for an inserted
   * row that has no CUST_ID.
   */
  private JLabel custIdHintLabel;

  /**
   * Same button object as custCodeButton, the find button beside the customer code.
   * updateEditState enables or disables it together with the code field.
   */
  private JdbButton exportButton;

  /**
   * Customer code editor. custCodeField2 names the same field, so code that uses either name
   * affects this one control.
   */
  private JdbTextField custCodeField;
  /**
   * External-account row actions. They are linked to eaDataSet in linkDetailDataSets and placed on
   * the external-account tab's toolbar.
   */
  private EaNewAction eaNewAction = new EaNewAction();
  private EaDeleteAction eaDeleteAction = new EaDeleteAction();
  private EaClearAction eaClearAction = new EaClearAction();

  /**
   * Opens the frame to register a customer, with the layout optionally chosen by the task name.
   */
  public void register(String taskName) {
    String layoutName = null;

    // Parse task name
    if (taskName != null) {
      // taskName is a semicolon list of name=value parts; for layout=custReg;mode=x the layout is
      // custReg. A part without = splits into one piece and is skipped, and the name comparison
      // ignores case. A later layout part overrides an earlier one.
      String[] nvs = taskName.split(";");

      for (String nv : nvs) {
        String[] na = nv.split("=");

        if (na.length >= 2) {
          if (na[0].equalsIgnoreCase("layout")) {
            layoutName = na[1];
          }
        }
      }
    }

    // Load layout
    if ((layoutName == null) || (layoutName.length() == 0)) {
      // When the task names no layout, the CUSTOMER_REGISTER_LAYOUT parameter is used. When that
      // is empty too, the form keeps the arrangement built by initComponents.
      layoutName = SysParameterHelper.getValue("CUSTOMER_REGISTER_LAYOUT");
    }

    if ((layoutName != null) && (layoutName.length() > 0)) {
      loadLayout(layoutName);
    }

    // Register
    show(null, true);
    // The title becomes the REGISTER_OF caption pattern filled with the CUST caption.
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("REGISTER_OF"), DataModel.getDefault().getCaption("CUST")));
  }

  /**
   * Applies the CUSTOMER_REGISTER_LAYOUT layout, when one is configured, before the base class
   * creates the record. Creating and registering therefore use the same form arrangement.
   */
  @Override
  public Record create(Component parent) {
    String layoutName = null;

    // Load layout
    layoutName = SysParameterHelper.getValue("CUSTOMER_REGISTER_LAYOUT");

    if ((layoutName != null) && (layoutName.length() > 0)) {
      loadLayout(layoutName);
    }

    return super.create(parent);
  }

  /**
   * Registers the six detail sets with the base class. The brand and external-account sets also
   * get new and delete actions and a row-count label. Of these two, only external accounts also
   * get a clear action.
   */
  @Override
  protected void linkDetailDataSets() {
    // Link detail data sets
    detailDataSets.add(custItemDataSet);
    detailDataSets.add(cardDataSet);
    detailDataSets.add(brandDataSet);
    detailDataSets.add(portraitDataSet);
    detailDataSets.add(attributeDataSet);
    detailDataSets.add(eaDataSet);

    detailNewActions.put(brandDataSet, brandNewAction);
    detailDeleteActions.put(brandDataSet, brandDeleteAction);
    detailRowCountLabels.put(brandDataSet, brandLineCountValue);

    detailNewActions.put(eaDataSet, eaNewAction);
    detailDeleteActions.put(eaDataSet, eaDeleteAction);
    detailClearActions.put(eaDataSet, eaClearAction);
    detailRowCountLabels.put(eaDataSet, custEaLineCountValue);
  }

  /**
   * Gathers what the form needs: the entity class, master and detail key columns, code and phrase
   * tables in a 25-slot array, the shop of this machine's register, and system parameters kept in
   * fields. prepared reads an array laid out with the same slot numbers, so moving a slot here
   * means moving it there too.
   */
  protected Object prepareData() throws Exception {
    entityClass = Customer.class;

    // Master rows are matched on CUST_ID together with OWNER_ID.
    keyColumns = new String[] {"CUST_ID", "OWNER_ID"};

    // Detail key columns: interest items by type and code, cards by number, external accounts by
    // type and id, and brands by brand id alone.
    detailKeyColumns.put(custItemDataSet, new String[] {"ITEM_TYPE", "ITEM_CODE"});

    detailKeyColumns.put(cardDataSet, new String[] {"CARD_NUM"});

    detailKeyColumns.put(eaDataSet, new String[] {"EA_TYPE", "EA_ID"});

    detailKeyColumns.put(brandDataSet, new String[] {"BRAND_ID"});

    // Initialize combo contents
    RecordSet[] rsa = new RecordSet[25];

    // Slot 0, the BOOLEAN code table, feeds the shared and SMS-enabled description pick lists
    // through booleanCodeDataSet. Slots 1 to 12 follow in the order prepared loads them.
    rsa[0] = SysCodeHelper.getRecordSet("BOOLEAN");

    // Personnel status
    rsa[1] = SysCodeHelper.getRecordSet("PRSNL_STATUS");

    // ID type
    rsa[2] = SysCodeHelper.getRecordSet("ID_TYPE");

    // Gender
    rsa[3] = SysCodeHelper.getRecordSet("GENDER");

    // Customer Status
    rsa[4] = SysCodeHelper.getRecordSet("CUST_STATUS");

    // Customer Level
    rsa[5] = SysCodeHelper.getRecordSet("CST_LVL");

    // Credit rating
    rsa[6] = SysCodeHelper.getRecordSet("CCR_LVL");

    // Income Level
    rsa[7] = SysCodeHelper.getRecordSet("INC_LVL");

    // Academic degree
    rsa[8] = SysCodeHelper.getRecordSet("ACAD_DEG");

    // Occupation
    rsa[9] = SysCodeHelper.getRecordSet("OCCUPATION");

    // Station
    rsa[10] = SysPhraseHelper.getRecordSet("STATION");

    // Job Positions
    rsa[11] = SysPhraseHelper.getRecordSet("JOB_POS");

    // Customer Grade RecordSet
    rsa[12] = CustomerGradeHelper.getRecordSet();

    // Customer Interest Item RecordSet
    RecordFormat rf = new RecordFormat("@");

    // The interest-item list is flattened in order. Each CUST_ITEM_TYPE code gets a header record
    // with no ITEM_CODE, followed by one record for each code in the code table named by that
    // type. For type X with codes 1 and 2 the records are (X, none), (X, 1), (X, 2). buildItemTree
    // depends on this order to nest codes under their header.
    rf.appendField(new RecordFieldFormat("CUST_ITEM.ITEM_TYPE"));
    rf.appendField(new RecordFieldFormat("CUST_ITEM.ITEM_CODE"));
    rf.appendField(new RecordFieldFormat("SYS_CODE_DTL.DESCRIPTION"));

    RecordSet rs = new RecordSet(rf);
    RecordSet crs = SysCodeHelper.getRecordSet("CUST_ITEM_TYPE"); // Customer Interest Item Type

    for (int i = 0; i < crs.recordCount(); i++) {
      Record r = rs.append();

      r.getField("ITEM_TYPE").setString(crs.getRecord(i).getField("CODE").getString());
      r.getField("DESCRIPTION").setString(crs.getRecord(i).getField("DESCRIPTION").getString());
      r.post();

      // The item type's own code is used as the name of the code table that holds its items.
      RecordSet crs1 = SysCodeHelper.getRecordSet(crs.getRecord(i).getField("CODE").getString());

      for (int j = 0; j < crs1.recordCount(); j++) {
        Record r1 = rs.append();

        r1.getField("ITEM_TYPE").setString(crs.getRecord(i).getField("CODE").getString());
        r1.getField("ITEM_CODE").setString(crs1.getRecord(j).getField("CODE").getString());
        r1.getField("DESCRIPTION").setString(crs1.getRecord(j).getField("DESCRIPTION").getString());
        r1.post();
      }
    }

    // Slot 13 is this flattened list. prepared loads it into itemDataSet and removes the item tab
    // when the list is empty.
    rsa[13] = rs;

    // Customer service scope
    rsa[14] = CustomerServiceScopeHelper.getRecordSet(null, CustomerServiceScopeHelper.BUSINESS_CUSTOMER);

    // Card Status
    rsa[15] = SysCodeHelper.getRecordSet("CARD_STATUS");

    // Card Type
    rsa[16] = SysCodeHelper.getRecordSet("CARD_TYPE");

    // Personnel Area
    rsa[17] = SysPhraseHelper.getRecordSet("CUST_AREA_1");
    // Slots 17 and 18 are the phrase lists behind the two free-text area columns.
    rsa[18] = SysPhraseHelper.getRecordSet("CUST_AREA_2");

    // Slot 21 feeds the birthday calendar pick list.
    rsa[21] = SysCodeHelper.getRecordSet("CAL_TYPE");

    // External customer types
    rsa[23] = SysCodeHelper.getRecordSet("EX_CUST_TYPE");

    // External customer types
    rsa[23] = SysCodeHelper.getRecordSet("EX_CUST_TYPE");
    // Slot 24 feeds the external-account type pick list. Slot 23, set just above, becomes the
    // external customer type list.
    rsa[24] = SysCodeHelper.getRecordSet("CUST_EA_TYPE");

    // Slot 14 holds the unit hierarchies for business customers; prepared loads it into
    // unitHierDataSet and also uses it for both hierarchy combos. The default hierarchy is kept
    // only when slot 14 contains it. Otherwise it becomes null, and new rows take the first
    // hierarchy in unitHierDataSet.
    defaultUnitHierId = SysParameterHelper.getValue("DEFAULT_UNIT_HIERARCHY_ID").trim();

    if (rsa[14].locate(0, "UNIT_HIER_ID", defaultUnitHierId, 0) < 0) {
      defaultUnitHierId = null;
    }

    // filterText is the regex for office, home and fax numbers, and mobileNumPattern is the regex
    // for mobile numbers. An empty value turns its check off.
    filterText = SysParameterHelper.getValue("TELEPHONE_NUMBER_MATCHING_RULE");
    mobileNumPattern = SysParameterHelper.getValue("MOBILE_PHONE_NUMBER_MATCHING_RULE");

    // currentCustNum is the semicolon list of columns that beforeSave checks for duplicates.
    currentCustNum = SysParameterHelper.getValue("CUSTOMER_UNIQUE_FIELDS");
    // With auto numbering, validateMaster does not require code and number, and updateEditState
    // keeps the code field read-only. The next settings decide whether grades may be set by hand
    // (prepared also needs the rating right) and whether brand control shows the brand tab and
    // hides the master grade controls. Slot 19, the valid brands, ends up in brandLookupDataSet.
    autoNumbering = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_NUMBER_AUTO_GENERATE"));

    // Can edit grade
    canEditGrade = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_MANUAL_RANKING_ALLOWED"));

    // Brand control enabled
    brandControlEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"));

    // Brand list
    rsa[19] = BrandHelper.getValidRecordSet();

    // Customer Type
    rsa[20] = SysCodeHelper.getRecordSet("CUST_TYPE");

    // Shop of this machine's cash register
    CashRegister cashRegister = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
    // The register is looked up by this machine's MACHINE_ID and the current OWNER_ID. An empty
    // TransientRecordSet is placed in the result holder for the stub to fill.
    VariantHolder ex = new VariantHolder();
    VariantHolder result = new VariantHolder();

    result.value = new TransientRecordSet();

    if (cashRegister.get(new Object[] {(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"), (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, result, ex)) {
      // When the register exists, its SHOP_ID is used to fetch the shop. The shop call takes an
      // array holder, and only the record set in slot 0 is read.
      BigDecimal shopId = ((RecordSet) result.value).getRecord(0).getField("SHOP_ID").getNumber();

      Shop shopStub = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
      RecordSet[] rsp = new RecordSet[7];

      rsp[0] = new TransientRecordSet();

      result.value = rsp;

      if (shopStub.get(shopId, result, ex)) {
        // shopRecord stays null when either remote call fails. New rows then get no service unit
        // from MasterDataSetEditListener.
        shopRecord = ((RecordSet[]) result.value)[0].getRecord(0);
      }
    }

    // highlightFields lists columns that validateMaster requires and prepared highlights.
    // criticalFields maps groups of columns to the privileges prepared checks before leaving them
    // editable.
    highlightFields = SysParameterHelper.getValue("CUSTOMER_MANDATORY_FIELDS");
    criticalFields = SysParameterHelper.getValue("CUSTOMER_CRITICAL_FIELDS");

    // Rule for newly typed customer codes, applied in MasterDataSetCustCodeColumnChangeListener.
    // An empty rule skips the check.
    custCodeRegex = SysParameterHelper.getValue("PERSONNEL_CODE_MATCHING_RULE");

    // These three parameters are read as patterned tables and queried with the key CUST. They
    // decide whether manual address typing is off, whether multi-address editing (and with it the
    // address toolbar button) is on, and which privilege controls address editing.
    addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] {"CUST"}, null));
    autoSaveEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_MULTI_ADDRESS_ENABLED")).get(new String[] {"CUST"}, null));
    addressPrivilege = new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_ADDRESS_PRIVILEGE")).get(new String[] {"CUST"}, null);

    // prepared consumes this array by slot number.
    return rsa;
  }

  /**
   * Appends an empty brand row. A DataSetException goes to the registered exception listeners,
   * reported against brandTable, and is rethrown when no listeners are registered.
   */
  private class BrandNewAction extends AbstractAction {
    BrandNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      // Icons are loaded only outside design time, so design tools can build the action without
      // the resources being present.
      if (!Beans.isDesignTime()) {
        putValue(
            AbstractAction.SMALL_ICON,
            new ImageIcon(
                this
                    .getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        brandDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
        DataSetException.getExceptionListeners().dispatch(
            new ExceptionEvent(brandDataSet, brandTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * Opens the card opening frame for the current customer's UNIT_HIER_ID and CUST_NUM.
   * showRowStatus enables it only when there are no unsaved changes, so the card is opened for a
   * saved customer.
   */
  private class OpenCardAction extends AbstractAction {
    OpenCardAction() {
      super(DataModel.getDefault().getCaption("CREATE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/generate.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CREATE"));
    }

    public void actionPerformed(ActionEvent e) {
      CardOpenFrame.open(masterDataSet.getString("UNIT_HIER_ID"), masterDataSet
          .getString("CUST_NUM"));
    }
  }

  /**
   * Loads an image file chosen by the user into the portrait detail row.
   */
  private class OpenPortraitAction extends AbstractAction {
    OpenPortraitAction() {
      super(DataModel.getDefault().getCaption("LOAD"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/load.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("LOAD"));
    }

    public void actionPerformed(ActionEvent e) {
      ExtensionFileFilter filter = new ExtensionFileFilter(new String[] { "bmp", "jpg", "jpeg", "gif", "png" }, DataModel
              .getDefault().getCaption("FFD_IMG"));
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.addChoosableFileFilter(filter);
      fileChooser.setFileFilter(filter);
      // Image extensions are offered and preselected, and the chooser's all-files filter stays
      // available.
      if (fileChooser.showOpenDialog(CustomerFrame.this) == JFileChooser.APPROVE_OPTION) {
        InputStream is = null;
        File file = fileChooser.getSelectedFile();
        try {
          is = new FileInputStream(file);
          // The file is read with a single read of available() bytes. The portrait is replaced
          // only when that read filled the whole buffer, so a short read or an empty file leaves
          // the old portrait unchanged.
          int length = is.available();
          if (length > 0) {
            byte[] data = new byte[length];
            length = is.read(data);
            is.close();
            if (length == data.length)
              portraitDataSet.setInputStream("PORTRAIT",
                      new ByteArrayInputStream(data));
          }
        } catch (Exception ex) {
          // Any failure, such as an unreadable file, is rethrown as a RuntimeException that
          // carries only the message.
          throw new RuntimeException(ex.getMessage());
        }
        // Refreshes the preview image and the enabled state of the clear and save-as actions.
        showRowStatus();
      }
    }
  }

  /**
   * Edits the personnel addresses of the current CUST_ID in a dialog, then loads the returned
   * column values into the master row without firing listeners.
   */
  private class PersonnelAddressAction extends AbstractAction {
    PersonnelAddressAction() {
      super(DataModel.getDefault().getPopUp("SYS_PRSNL.ADDRESS"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/link.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getPopUp("SYS_PRSNL.ADDRESS"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap result = null;
      // Editing in the dialog needs both canModify and allowAddressEdit. Typing by hand is further
      // controlled by addressManualEditingDisabled. A null result means the dialog was cancelled
      // and nothing changes.
      result = SysPersonnelAddressDialog.edit(CustomerFrame.this, masterDataSet.getBigDecimal("CUST_ID"),
              canModify && allowAddressEdit, !addressManualEditingDisabled);
      if (result == null)
        return;

      // masterLoading and disabled data set events keep column listeners and status updates quiet
      // while the returned values are loaded.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      try {
        Variant v = new Variant();
        Variant old = new Variant();
        boolean changed = false;
        // Keys that are not master columns are skipped. Each value is converted to its column's
        // type before comparing, so only values that really changed are loaded. For example, a
        // returned CITY equal to the current one is ignored.
        for (String key : (Set<String>) result.keySet()) {
          if (masterDataSet.hasColumn(key) == null)
            continue;
          v.setAsObject(result.get(key), masterDataSet.getColumn(key).getDataType());
          masterDataSet.getVariant(key, old);
          if (!v.equals(old)) {
            masterDataSet.loadValue(key, v);
            changed = true;
          }
        }
        // When any value changed, the row is posted and mergeChanges(true) is applied to the
        // master set.
        if (changed) {
          masterDataSet.post();
          masterDataSet.mergeChanges(true);
        }
      } finally {
        // Restored in finally, so an exception during loading cannot leave data set events
        // disabled.
        masterLoading = false;
        masterDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * Runs the remote customer rating for the current customer on the frame's background worker,
   * then reports completion in a message box.
   */
  private class RateAction extends AbstractAction {
    RateAction() {
      super(DataModel.getDefault().getCaption("RATE"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/calculate.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RATE"));
    }

    public void actionPerformed(ActionEvent e) {
      final String custNum = masterDataSet.getString("CUST_NUM");
      String unitHierId = null;
      // A null or empty UNIT_HIER_ID is passed to the rating call as null.
      if ((!masterDataSet.isNull("UNIT_HIER_ID")) && masterDataSet.getString("UNIT_HIER_ID").length() > 0)
        unitHierId = masterDataSet.getString("UNIT_HIER_ID");
      final HashMap params = new HashMap();
      params.put("GLOBAL", false);
      params.put("UNIT_HIER_ID", unitHierId);
      params.put("CUST_NUM", custNum);
      // work calls CustomerRating.rate. A false result turns the returned message into a
      // RemoteException thrown from the worker.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder message = new VariantHolder();
          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(CustomerRating.class).rate((Object) params, message))
            throw new RemoteException((String) message.value);
          return null;
        }
      });
      // The hook unregisters itself before showing the done message, so later jobs started on the
      // same worker do not show it again.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          JOptionPane.showMessageDialog(CustomerFrame.this, DataModel.getDefault().getSentence("MSG_DONE"),
                  getTitle(), 1);
        }
      });
      worker.start();
    }
  }

  /**
   * Writes the portrait bytes to a file chosen by the user.
   */
  private class SaveAsPortraitAction extends AbstractAction {
    SaveAsPortraitAction() {
      super(DataModel.getDefault().getCaption("SAVE_AS"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/saveAs.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE_AS"));
    }

    public void actionPerformed(ActionEvent e) {
      JFileChooser fileChooser = new JFileChooser();
      ExtensionFileFilter filter = new ExtensionFileFilter(new String[] { "bmp", "jpg", "jpeg", "gif", "png" }, DataModel
              .getDefault().getCaption("FFD_IMG"));
      fileChooser.addChoosableFileFilter(filter);
      fileChooser.setFileFilter(filter);
      // Unlike the open dialog, the all-files filter is removed here, which leaves only image
      // types to choose from.
      fileChooser.setAcceptAllFileFilterUsed(false);
      if (fileChooser.showSaveDialog(CustomerFrame.this) == JFileChooser.APPROVE_OPTION) {
        String s = fileChooser.getSelectedFile().getPath();
        File file = new File(s);
        FileOutputStream fo = null;
        try {
          // A missing file is created first. FileOutputStream truncates an existing file before
          // the bytes are written.
          if (!file.exists()) {
            file.createNewFile();
          }
          fo = new FileOutputStream(file);
          byte[] data = portraitDataSet.getByteArray("PORTRAIT");
          fo.write(data, 0, data.length);
        } catch (IOException e1) {
          // I/O errors are printed rather than shown to the user, and the stream is closed in
          // finally.
          e1.printStackTrace();
        } finally {
          try {
            if (fo != null)
              fo.close();
          } catch (IOException e1) {
            ;
          }
        }
      }

    }
  }

  /**
   * Sends an SMS to the customers selected in the list table through SmsGenerateFrame.
   */
  private class SendSmsAction extends AbstractAction {
    SendSmsAction() {
      super(DataModel.getDefault().getCaption("SMS"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/sms.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SMS"));
    }

    public void actionPerformed(ActionEvent e) {
      StorageDataSet auxDataSet = new StorageDataSet();
      Column[] cols = masterDataSet.getColumns();
      Column[] cs = new Column[cols.length];
      // The scratch set copies the master layout. Model-bound columns are recreated from the same
      // model with the same visibility, and the other columns are cloned.
      for (int i = 0; i < cols.length; i++) {
        Column col = new Column();
        if (cols[i].getModel() != null) {
          col.setModel(cols[i].getModel());
          col.setVisible(cols[i].getVisible());
        } else {
          col = cols[i].cloneColumn();
        }
        cs[i] = col;
      }
      auxDataSet.setColumns(cs);
      auxDataSet.open();
      DataRow srcDataRow = new DataRow(masterDataSet);
      DataRow targDataRow = new DataRow(auxDataSet);
      // Selected table rows are read as master row ordinals, and each row is copied through one
      // reused DataRow.
      int[] selected = listTable.getSelectedRows();
      for (int i = 0; i < selected.length; i++) {
        masterDataSet.getDataRow(selected[i], srcDataRow);
        // A row is copied when BoolStr reads SMS_ENABLED as true and MOBILE_NUM is not empty. Of
        // three selected rows, one of which lacks a mobile number, two are sent.
        if (BoolStr.getBoolean(srcDataRow.getString("SMS_ENABLED"))
            && srcDataRow.getString("MOBILE_NUM").length() > 0) {
          srcDataRow.copyTo(targDataRow);
          auxDataSet.addRow(targDataRow);
        }
      }
      auxDataSet.post();
      SmsGenerateFrame.send(auxDataSet, "MOBILE_NUM", "CUSTOMER");
    }
  }

  /**
   * Clears the portrait by assigning null and refreshes the row status. When there are no portrait
   * bytes, nothing changes.
   */
  private class ClearPortraitAction extends AbstractAction {
    ClearPortraitAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/clear.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      byte[] bytes = portraitDataSet.getByteArray("PORTRAIT");
      if (bytes.length > 0) {
        portraitDataSet.setAssignedNull("PORTRAIT");
        showRowStatus();
      }
    }
  }

  /**
   * Keeps the LNR_BHDT number in step with BIRTHDAY. Clearing the birthday clears it; otherwise it
   * becomes LunarCalendar.getLunarDate of the new date. The constructor's calc listener then
   * derives LNR_BHDT_DESC from it. This is skipped while ignoreChanges is true.
   */
  private class MasterDataSetBirthdayColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column col, Variant newVal) {
      if (ignoreChanges)
        return;

      if (newVal.isNull())
        dataSet.setAssignedNull("LNR_BHDT");
      else
        dataSet.setBigDecimal("LNR_BHDT", new BigDecimal(LunarCalendar.getLunarDate(newVal.getDate())));
    }
  }

  /**
   * Appends an empty external-account row. A DataSetException goes to the registered exception
   * listeners against eaTable, and is rethrown when none exist.
   */
  private class EaNewAction extends AbstractAction {
    EaNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            AbstractAction.SMALL_ICON,
            new ImageIcon(
                this
                    .getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        eaDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
        DataSetException.getExceptionListeners().dispatch(
            new ExceptionEvent(eaDataSet, eaTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * Deletes every external-account row at once.
   */
  private class EaClearAction extends AbstractAction {
    EaClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            AbstractAction.SMALL_ICON,
            new ImageIcon(
                this
                    .getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      eaDataSet.deleteAllRows();
    }
  }

  /**
   * Deletes the selected external-account rows.
   */
  private class EaDeleteAction extends AbstractAction {
    EaDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // With several rows selected, internal row ids are gathered before anything is deleted,
      // because each delete shifts later ordinals. For example, after deleting ordinal 1 from a
      // selection of 1 and 3, the old row 3 sits at ordinal 2. With one row or no row selected,
      // the current row is deleted.
      if (eaTable.getSelectedRowCount() > 1) {
        int[] selectedRows = eaTable.getSelectedRows();
        long[] internalRows = new long[selectedRows.length];

        for (int i = 0; i < selectedRows.length; i++) {
          eaDataSet.goToRow(selectedRows[i]);
          internalRows[i] = eaDataSet.getInternalRow();
        }

        for (long internalRow : internalRows) {
          eaDataSet.goToInternalRow(internalRow);
          eaDataSet.deleteRow();
        }
      } else
        eaDataSet.deleteRow();
    }
  }

  private JdbTextField textField1;
  private JLabel label1;
  private JdbTextField textField2;
  private JLabel label2;
  private JdbButton dbButton1;
  private JdbTextField textField3;
  private JPanel panel1;
  private JLabel label3;
  private JdbComboBox comboBox1;
  private JLabel label4;
  private JPanel panel2;
  private JPanel panel3;
  private JButton button1;
  private JButton button2;
  private StorageDataSet dataSet1;
  private StorageDataSet dataSet2;
  private StorageDataSet dataSet3;
  private StorageDataSet dataSet4;
  private JPanel panel4;
  private JTextField plainTextField1;
  private JLabel label5;
  private JComboBox plainComboBox1;
  private JLabel label6;
  private JScrollPane scrollPane1;
  private JdbComboBox comboBox2;
  private JLabel label7;
  private JdbComboBox comboBox3;
  private JLabel label8;
  private JdbDatePicker datePicker1;
  private JLabel label9;
  private JdbDatePicker datePicker2;
  private JLabel label10;
  private JdbComboBox comboBox4;
  private JLabel label11;
  private JdbComboBox comboBox5;
  private JLabel label12;
  private JdbTextField textField4;
  private JLabel label13;
  private JdbTextField textField5;
  private JLabel label14;
  private StorageDataSet dataSet5;
  private StorageDataSet dataSet6;
  // Customer Brands data set
  private StorageDataSet brandDataSet;

  /**
   * Same object as custItemExDataSet: every interest item from slot 13 with its CHECKED flag, the
   * data behind the item tree.
   */
  private StorageDataSet itemDataSet;

  private JLabel cityLabel2;

  private JLabel custStatusLabel;

  private JdbComboBox stationCombo;

  private JdbComboBox jobPosCombo;

  /**
   * BOOLEAN codes from slot 0, the source of the shared and SMS-enabled description pick lists.
   */
  private StorageDataSet booleanCodeDataSet;

  /**
   * Customer grades from slot 12, the pick list source for both the master grade and the brand
   * grade.
   */
  private StorageDataSet custGrdDataSet;
  /**
   * One-column detail holding the CUST.PORTRAIT bytes. portraitLabel shows it on its tab, and
   * showRowStatus scales it into the master preview.
   */
  private StorageDataSet portraitDataSet;

  /**
   * Mirrors loaded attribute rows into the property panel. With rows, attributeRecordSet is
   * refilled and loaded into the panel; without rows, the panel is cleared. detailLoadings marks
   * the set as loading meanwhile. Any failure is dropped silently, and the mark is reset in
   * finally.
   */
  private class CustAttrDataSetLoadListener implements LoadListener {
    public void dataLoaded(LoadEvent e) {
      detailLoadings.put(attributeDataSet, true);

      try {
        if (attributeDataSet.getRowCount() > 0) {
          attributeRecordSet.clear();
          DataSetHelper.saveToRecordSet(attributeDataSet,
              attributeRecordSet, true, null);
          propertyPanel.load(attributeRecordSet);
        } else
          propertyPanel.load(null);
      } catch (Exception ex) {
        return;
      } finally {
        detailLoadings.put(attributeDataSet, false);
      }

    }
  }

  private StorageDataSet custAttrDataSet;

  private StorageDataSet custItemExDataSet;

  private JPanel custMsgPaddingPanel;

  private JdbComboBox unitHierCombo;

  private JLabel unitHierLabel;

  private JdbTextField idNumberField;

  private JdbComboBox categoryCombo;

  private JdbComboBox genderBox;
  /**
   * Same object as custAttrDataSet: one row per ATTR_TYPE with its ATTR_VAL. beforeSave rewrites
   * it from the property panel.
   */
  private StorageDataSet attributeDataSet;

  private StorageDataSet auxDataSet;

  /**
   * Edits postcode, province, city, district and address together in the address dialog when the
   * address column's custom editor is invoked.
   */
  private class MasterDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column col) {
      // The same column list is used to read the current values and to write the result back.
      String addressColumns = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
      // The dialog starts from the current values of the five columns. A null result means it was
      // cancelled, and null is returned.
      HashMap addressAttributes = AddressEditor.defaultEditor.edit(CustomerFrame.this, "SYS_UNIT.ADDRESS", AddressEditor.getAddress(dataSet, addressColumns));

      if (addressAttributes != null) {
        /* Assign modifications to data set */
        AddressEditor.setAddress(dataSet, addressColumns, addressAttributes);

        /* Customize the return value */
        Variant result = new Variant();

        // The triggering column's new value is returned, so the editor that opened the dialog
        // shows what the dialog wrote.
        result.setString(dataSet.getString(col.getColumnName()));
        return result;
      }
      return null;
    }
  }

  /**
   * Pressing Enter in a non-empty customer number search field runs the base frame's search
   * action. An empty field does nothing.
   */
  private class CustNumSearchFieldKeyListener extends KeyAdapter {
    @Override
    public void keyTyped(KeyEvent e) {
      if ((e.getKeyChar() == KeyEvent.VK_ENTER) && (custNumSearchField.getText().length() > 0))
        searchAction.actionPerformed(null);
    }
  }

  /**
   * Resolves a typed booker code to the booker's id and name. This is skipped while ignoreChanges
   * is true.
   */
  private class MasterDataSetBookerCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column col, Variant newVal) {
      if (ignoreChanges)
        return;

      // A blank code, including one of spaces only, is stored as null and clears BOOKER_ID and
      // BOOKER_NAME.
      if (newVal.getString().trim().equals("")) {
        newVal.setNull(1);
        dataSet.setAssignedNull("BOOKER_ID");
        dataSet.setAssignedNull("BOOKER_NAME");
      } else {

        SysPersonnelOfType sysPersonnelOfTypeRemote = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysPersonnelOfType.class);
        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();

        VariantHolder msgHolder = new VariantHolder();

        try {
          // Looks the code up among personnel of type EM. The first returned record supplies
          // PRSNL_ID and FULL_NAME.
          if (sysPersonnelOfTypeRemote.get(newVal.getString(), "EM", recordSetHolder, msgHolder)) {
            RecordSet recordSet = (RecordSet)recordSetHolder.value;

            dataSet.setBigDecimal("BOOKER_ID", recordSet.getRecord(0).getField("PRSNL_ID").getNumber());
            dataSet.setString("BOOKER_NAME", recordSet.getRecord(0).getField("FULL_NAME").getString());
          } else
            throw new Exception((String)msgHolder.value);
        } catch (Exception e) {
          // A failed lookup surfaces as a DataAwareException tied to bookerCodeField, so the typed
          // code is rejected at that field.
          throw new DataAwareException(1004, e.getMessage(), col, bookerCodeField);
        }
      }
    }
  }

  /**
   * Picks a single EM personnel of the current owner and returns its code. The change listener
   * above then fills the id and name. Cancelling returns null.
   */
  private class MasterDataSetBookerCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column col) {
      BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      RecordSet selected = SysOwnerPersonnelSelectDialog.select(CustomerFrame.this, ownerId, "EM", null, false, false);

      if (selected != null) {
        Variant result = new Variant(Variant.STRING);

        result.setString(selected.getRecord(0).getField("PRSNL_CODE").getString());
        return result;
      }
      return null;
    }
  }

  /**
   * Deletes the selected brand rows. When several are selected it collects internal row ids first,
   * as the external-account delete does. Data set errors go to exception listeners against
   * brandTable, or are rethrown.
   */
  private class BrandDeleteAction extends AbstractAction {
    BrandDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {

      try {
        if (brandTable.getSelectedRowCount() > 1) {
          int[] selectedRows = brandTable.getSelectedRows();
          long[] internalRows = new long[selectedRows.length];

          for (int i = 0; i < selectedRows.length; i++) {
            brandDataSet.goToRow(selectedRows[i]);
            internalRows[i] = brandDataSet.getInternalRow();
          }

          for (long internalRow : internalRows) {
            brandDataSet.goToInternalRow(internalRow);
            brandDataSet.deleteRow();
          }
        } else
          brandDataSet.deleteRow();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
            new ExceptionEvent(brandDataSet, brandTable, ex));
        else
          throw ex;
      }
    }
  }

  private JdbComboBox acadDegCombo;

  private JdbComboBox incLvlCombo;

  private StorageDataSet custGrdSet;

  /**
   * Unit hierarchies from slot 14, with UNIT_HIER_ID, UNIT_HIER_NAME and ROOT_UNIT_ID. They are
   * used by the hierarchy pick list, by MasterDataSetUnitHierColumnChangeListener to set OWNER_ID,
   * and by the insert listener's default.
   */
  private StorageDataSet unitHierDataSet;

  private StorageDataSet jobPosPhraseDataSet;

  private StorageDataSet stationPhraseDataSet;

  private StorageDataSet occupationDataSet;

  /**
   * Birthday calendar codes from slot 21, the pick list behind BHDY_CAL_DESC.
   */
  private StorageDataSet bhdyCalDataSet;

  private StorageDataSet acadDegDataSet;

  private StorageDataSet incLvlDataSet;

  private StorageDataSet ccrLvlDataSet;

  private StorageDataSet cstLvlDataSet;

  private StorageDataSet custStatusDataSet;

  private StorageDataSet cardStatusDataSet;

  private StorageDataSet genderDataSet;

  private StorageDataSet idTypeDataSet;

  private StorageDataSet prsnlStatusDataSet;

  /**
   * Same object as attachmentDataSet: external customer types from slot 23 plus the blank row that
   * prepared adds.
   */
  private StorageDataSet exCustTypeDataSet;

  private StorageDataSet eaTypeDataSet;

  /**
   * Same object as eaDataSet, the external accounts shown in eaTable.
   */
  private StorageDataSet custEaDataSet;

  private JdbTextArea remarksArea;

  private JPanel remarksPanel;

  private JdbTable cardTable;

  private TableScrollPane cardTablePane;

  private JPanel cardPanel;

  private JPanel consumptionPaddingPanel;

  private StorageDataSet auxDataSet11;

  private StorageDataSet auxDataSet10;

  private StorageDataSet auxDataSet9;

  private StorageDataSet auxDataSet21;

  private StorageDataSet auxDataSet8;

  private StorageDataSet auxDataSet7;

  private StorageDataSet auxDataSet6;

  private StorageDataSet auxDataSet5;

  private StorageDataSet auxDataSet4;

  private StorageDataSet auxDataSet15;

  private StorageDataSet auxDataSet3;

  private StorageDataSet auxDataSet2;

  private StorageDataSet auxDataSet1;

  private StorageDataSet attachmentDataSet;

  private StorageDataSet eaTypeCodeSet;

  private JLabel cstAddUpLabel;

  private JdbTextField pntAddUpField;

  private JLabel pntAddUpLabel;

  private JdbTextField pntAvlField;

  private JLabel lastTxValLabel;

  private JdbTextField txFreqField;

  private JLabel txFreqLabel;

  private JdbTextField lastTxValField;

  private JLabel pntAvlLabel;

  private JdbTextField lastTxDateField;

  private JLabel lastTxDateLabel;

  private JdbTextField ratingPntField;

  private JLabel ratingPntLabel;

  private JdbTextField ratingDateField;

  private JLabel ratingDateLabel;

  private JLabel discRateLabel;

  /**
   * Grade combo on the consumption tab. bhdyCombo refers to the same component.
   */
  private JdbComboBox custGrdCombo;

  private JdbComboBox creditCombo;

  private JdbDatePicker birthdayPicker;

  private JdbDatePicker anniversaryPicker;

  /**
   * Same component as custGrdCombo, assigned together in initComponents. prepared, showStatus, the
   * insert listener and the grade error path reach the grade combo through this name.
   */
  private JdbComboBox bhdyCombo;

  /**
   * Target field for booker lookup errors raised by MasterDataSetBookerCodeColumnChangeListener.
   */
  private JdbTextField bookerCodeField;

  /**
   * When true, the birthday, booker, brand grade and item CHECKED listeners skip their work.
   */
  private boolean ignoreChanges = false;

  private JPanel bookerCodePanel;

  private JdbTextField svUnitCodeField;

  private JPanel svUnitCodePanel;

  private JdbButton bookerCodeFindButton;

  private JLabel custGrdLabel;

  private JPanel consumptionPanel;

  private JLabel custImageLabel;

  private JdbComboBox custTypeCombo;

  private JdbComboBox channelCombo;

  /**
   * Same component as unitHierCombo. showRowStatus disables it once the customer has consumption
   * or points.
   */
  private JdbComboBox cityBox;

  private JdbComboBox countyBox;

  private JdbComboBox custStatusCombo;

  private JdbComboBox cstLvlCombo;

  private JdbTextField waiterCodeField;

  private JPanel waiterCodePanel;

  private JdbTextField companyField;

  private JdbTextField companyField2;

  private JdbTextField faxField;

  private JdbTextField faxField2;

  private JdbTextField cstAddUpField;

  private JdbTextField addressField2;

  private JdbTextField discRateField;
  private StorageDataSet dataSet7;
  private JPanel panel5;
  private JdbComboBox comboBox6;
  private JLabel label15;
  private JdbComboBox comboBox7;
  private JLabel label16;
  private JdbComboBox comboBox8;
  private JdbComboBox comboBox9;
  private StorageDataSet dataSet8;
  private StorageDataSet dataSet9;
  private StorageDataSet dataSet10;
  private StorageDataSet dataSet11;
  private StorageDataSet dataSet12;
  private StorageDataSet dataSet13;
  private StorageDataSet dataSet14;
  private StorageDataSet dataSet15;
  private StorageDataSet dataSet16;
  private StorageDataSet dataSet17;
  private StorageDataSet dataSet18;
  private StorageDataSet dataSet19;
  private StorageDataSet dataSet20;
  private StorageDataSet dataSet21;
  private StorageDataSet dataSet22;
  private StorageDataSet dataSet23;
  private StorageDataSet dataSet24;
  private StorageDataSet dataSet25;
  // External accounts data set
  private StorageDataSet eaDataSet;

  // Row count label of external accounts
  private JLabel custEaLineCountValue;

  // Row count label of customer brands
  private JLabel brandLineCountValue;
  private JdbTextArea textArea1;
  private JPanel panel6;
  private JdbTable table1;
  private TableScrollPane tableScrollPane1;
  private JPanel panel7;
  private JPanel panel8;
  private JdbTextField textField6;
  private JLabel label17;
  private JdbTextField textField7;
  private JLabel label18;
  private JdbTextField textField8;
  private JLabel label19;
  private JdbTextField textField9;
  private JLabel label20;
  private JdbTextField textField10;
  private JLabel label21;
  private JdbTextField textField11;
  private JLabel label22;
  private JdbTextField textField12;
  private JLabel label23;
  private JdbTextField textField13;
  private JLabel label24;
  private JdbTextField textField14;
  private JLabel label25;
  private JdbComboBox comboBox10;
  private JLabel label26;
  private JPanel panel9;
  /**
   * Interest-item check tree under a hidden root, driven by checkTreeManager. The listener
   * installed in prepared writes its checks back to itemDataSet.
   */
  private JTree itemTree;

  private JScrollPane custItemPane;

  private JdbLabel updTimeLabel;

  private JLabel updTimeCaptionLabel;

  private JdbLabel oprNameLabel;

  private JdbLabel oprCodeLabel;

  private JLabel oprCaptionLabel;

  private JLabel newObjectLabel;

  private JLabel extendObjectLabel;

  private JPanel formFooterEastPanel;

  private JPanel formFooterBeforePanel;

  private JdbDatePicker regDatePicker;

  private JdbLabel valueLabel;

  private JLabel regDateLabel;

  private JdbTextField waiterNameField;

  private JLabel waiterNameLabel;

  private JdbButton waiterCodeButton;

  private JLabel waiterCodeLabel;

  private JdbTextField svUnitNameField;

  private JLabel svUnitNameLabel;

  private JdbButton svUnitCodeButton;

  private JLabel svUnitCodeLabel;

  private JdbTextField bookerNameField;

  private JLabel bookerNameLabel;

  private JdbButton bookerCodeButton;

  private JLabel bookerCodeLabel;

  private JdbTextField regUnitNameField;

  private JLabel regUnitNameLabel;

  private JdbTextField regUnitCodeField;

  private JLabel regUnitCodeLabel;

  private JLabel incLvlLabel;

  private JLabel stationLabel;

  private JLabel companyLabel;

  private JdbComboBox occupationCombo;

  private JLabel jobPosLabel;

  private JLabel occupationLabel;

  private JLabel acadDegLabel;

  private JLabel birthdayLabel;

  private JPanel lnrBhdtPanel;

  private JdbTextField lnrBhdtField;

  private JLabel lnrBhdtLabel;

  private JdbButton birthdayFindButton;

  private JdbComboBox bhdyCalCombo;

  private JLabel bhdyCalLabel;

  private JPanel contactPaddingPanel;

  private JdbTextField addressField;

  private JdbTextField boundTextFieldB;

  private JLabel carLabel;

  private JLabel emailAddrLabel;

  private JLabel faxNumLabel;

  /**
   * Builds the data set columns and lays out the frame's components.
   */
  private void initComponents() throws Exception {
    StorageDataSet masterDataSet = this.masterDataSet;
    // The lookup sets start empty here; prepared fills them from the prepareData slots.
    area1PhraseDataSet = new StorageDataSet();
    area2PhraseDataSet = new StorageDataSet();
    booleanCodeDataSet = new StorageDataSet();
    prsnlStatusDataSet = new StorageDataSet();
    genderDataSet = new StorageDataSet();
    idTypeDataSet = new StorageDataSet();
    custStatusDataSet = new StorageDataSet();
    cstLvlDataSet = new StorageDataSet();
    ccrLvlDataSet = new StorageDataSet();
    incLvlDataSet = new StorageDataSet();
    acadDegDataSet = new StorageDataSet();
    occupationDataSet = new StorageDataSet();
    stationPhraseDataSet = new StorageDataSet();
    jobPosPhraseDataSet = new StorageDataSet();
    custGrdDataSet = new StorageDataSet();
    unitHierDataSet = new StorageDataSet();
    cardStatusDataSet = new StorageDataSet();
    cardTypeDataSet = new StorageDataSet();
    // addressDataSet2 and brandLookupDataSet are one set. It receives the brand list from slot 19
    // and serves both the brand name pick list and CustBrandDataSetRowFilterListener.
    addressDataSet2 = brandLookupDataSet = new StorageDataSet();
    custTypeDataSet = new StorageDataSet();
    bhdyCalDataSet = new StorageDataSet();
    // attachmentDataSet and exCustTypeDataSet are one set, loaded from slot 23 in prepared.
    attachmentDataSet = exCustTypeDataSet = new StorageDataSet();
    eaTypeDataSet = new StorageDataSet();
    // OWNER_ID and CUST_ID are the master key columns named in prepareData.
    // MasterDataSetUnitHierColumnChangeListener rewrites OWNER_ID when the hierarchy changes.
    Column ownerIdColumn = new Column();
    ownerIdColumn.setVisible(0);
    ownerIdColumn.setModel("CUST.OWNER_ID");
    Column custIdColumn = new Column();
    custIdColumn.setVisible(0);
    custIdColumn.setModel("CUST.CUST_ID");
    Column custCodeColumn = new Column();
    // Typing a code runs MasterDataSetCustCodeColumnChangeListener, which fills the customer from
    // the matching personnel record. The column's custom editor opens the personnel picker.
    custCodeColumn.addColumnChangeListener(new MasterDataSetCustCodeColumnChangeListener());
    custCodeColumn.addColumnCustomEditListener(new MasterDataSetCustCodeColumnCustomEditListener());
    custCodeColumn.setModel("CUST.CUST_CODE");
    Column custNumColumn = new Column();
    custNumColumn.setModel("CUST.CUST_NUM");
    Column custNameColumn = new Column();
    custNameColumn.setModel("CUST.CUST_NAME");
    Column unitHierIdColumn = new Column();
    unitHierIdColumn.setVisible(0);
    unitHierIdColumn.setModel("CUST.UNIT_HIER_ID");
    // Changing the hierarchy resets OWNER_ID to the hierarchy's root unit.
    unitHierIdColumn.addColumnChangeListener(new MasterDataSetUnitHierColumnChangeListener());
    Column unitHierNameColumn = new Column();
    // The visible name column writes the chosen UNIT_HIER_ID back through its pick list. Each
    // *_DESC column below follows the same pattern: a pick list maps CODE to DESCRIPTION and
    // stores the code in the paired code column. For example, choosing a gender description stores
    // its CODE in GENDER.
    unitHierNameColumn.setPickList(new PickListDescriptor(unitHierDataSet, new String[] { "UNIT_HIER_ID" },
        new String[] { "UNIT_HIER_NAME" }, new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
    unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
    Column custTypeColumn = new Column();
    custTypeColumn.setModel("CUST.CUST_TYPE");
    custTypeColumn.setVisible(0);
    Column custTypeDescColumn = new Column();
    custTypeDescColumn.setPickList(new PickListDescriptor(custTypeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CUST_TYPE" }, "DESCRIPTION", true));
    custTypeDescColumn.setModel("SYS_CODE_DESC.CUST_TYPE_DESC");
    Column birthdayColumn = new Column();
    // Birthday uses a custom editor, the lunar date dialog, and a change listener that recomputes
    // LNR_BHDT.
    birthdayColumn.setCustomEditable(true);
    birthdayColumn.addColumnChangeListener(new MasterDataSetBirthdayColumnChangeListener());
    birthdayColumn.addColumnCustomEditListener(new MasterDataSetBirthdayColumnCustomEditListener());
    birthdayColumn.setModel("CUST.BIRTHDAY");
    Column solBhdyColumn = new Column();
    solBhdyColumn.setModel("CUST.SOL_BHDY");
    solBhdyColumn.setDisplayMask("##,##,##");
    solBhdyColumn.setVisible(0);
    Column lnrBhdtColumn = new Column();
    lnrBhdtColumn.setModel("CUST.LNR_BHDT");
    lnrBhdtColumn.setVisible(0);
    Column lnrBhdyColumn = new Column();
    lnrBhdyColumn.setModel("CUST.LNR_BHDY");
    lnrBhdyColumn.setDisplayMask("##,##,##");
    lnrBhdyColumn.setVisible(0);
    Column lnrBhdtDescColumn = new Column();
    lnrBhdtDescColumn.setModel("CUST.LNR_BHDT_DESC");
    // LNR_BHDT_DESC is the calculated column filled by the constructor's calc listener.
    lnrBhdtDescColumn.setCalcType(1);
    Column bhdyCalColumn = new Column();
    bhdyCalColumn.setVisible(0);
    bhdyCalColumn.setModel("CUST.BHDY_CAL");
    Column bhdyNtDaysColumn = new Column();
    bhdyNtDaysColumn.setVisible(0);
    bhdyNtDaysColumn.setModel("CUST.BHDY_NT_DAYS");
    Column bhdyCalDescColumn = new Column();
    bhdyCalDescColumn.setPickList(new PickListDescriptor(bhdyCalDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "BHDY_CAL" }, "DESCRIPTION", true));
    bhdyCalDescColumn.setModel("SYS_CODE_DESC.BHDY_CAL_DESC");
    Column occupationColumn = new Column();
    occupationColumn.setVisible(0);
    occupationColumn.setModel("CUST.OCCUPATION");
    Column occupationDescColumn = new Column();
    occupationDescColumn.setPickList(new PickListDescriptor(occupationDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "OCCUPATION" }, "DESCRIPTION", true));
    occupationDescColumn.setModel("SYS_CODE_DESC.OCCUPATION_DESC");
    Column acadDegColumn = new Column();
    acadDegColumn.setVisible(0);
    acadDegColumn.setModel("CUST.ACAD_DEG");
    Column acadDegDescColumn = new Column();
    acadDegDescColumn.setPickList(new PickListDescriptor(acadDegDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "ACAD_DEG" }, "DESCRIPTION", true));
    acadDegDescColumn.setModel("SYS_CODE_DESC.ACAD_DEG_DESC");
    Column jobPosColumn = new Column();
    jobPosColumn.setModel("CUST.JOB_POS");
    // Job position and station take free text, with the phrase tables from slots 11 and 10 as item
    // lists, instead of code pick lists.
    jobPosColumn.setItemList(new ItemListDescriptor(jobPosPhraseDataSet, "PHRASE", true));
    Column stationColumn = new Column();
    stationColumn.setModel("CUST.STATION");
    stationColumn.setItemList(new ItemListDescriptor(stationPhraseDataSet, "PHRASE", true));
    Column companyColumn = new Column();
    companyColumn.setModel("CUST.COMPANY");
    Column incLvlColumn = new Column();
    incLvlColumn.setVisible(0);
    incLvlColumn.setModel("CUST.INC_LVL");
    Column incLvlDescColumn = new Column();
    incLvlDescColumn.setPickList(new PickListDescriptor(incLvlDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "INC_LVL" }, "DESCRIPTION", true));
    incLvlDescColumn.setModel("SYS_CODE_DESC.INC_LVL_DESC");
    Column cstLvlColumn = new Column();
    cstLvlColumn.setVisible(0);
    cstLvlColumn.setModel("CUST.CST_LVL");
    Column cstLvlDescColumn = new Column();
    cstLvlDescColumn.setPickList(new PickListDescriptor(cstLvlDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CST_LVL" }, "DESCRIPTION", true));
    cstLvlDescColumn.setModel("SYS_CODE_DESC.CST_LVL_DESC");
    Column ccrLvlColumn = new Column();
    ccrLvlColumn.setVisible(0);
    ccrLvlColumn.setModel("CUST.CCR_LVL");
    Column ccrLvlDescColumn = new Column();
    ccrLvlDescColumn.setPickList(new PickListDescriptor(ccrLvlDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CCR_LVL" }, "DESCRIPTION", true));
    ccrLvlDescColumn.setModel("SYS_CODE_DESC.CCR_LVL_DESC");
    Column day1Column = new Column();
    day1Column.setModel("CUST.DAY_1");
    Column day2Column = new Column();
    day2Column.setModel("CUST.DAY_2");
    Column area1Column = new Column();
    // The two area columns work the same way, with the CUST_AREA_1 and CUST_AREA_2 phrases.
    area1Column.setItemList(new ItemListDescriptor(area1PhraseDataSet, "PHRASE", true));
    area1Column.setModel("CUST.AREA_1");
    Column area2Column = new Column();
    area2Column.setItemList(new ItemListDescriptor(area2PhraseDataSet, "PHRASE", true));
    area2Column.setModel("CUST.AREA_2");
    Column smsEnabledColumn = new Column();
    smsEnabledColumn.setModel("CUST.SMS_ENABLED");
    smsEnabledColumn.setVisible(0);
    Column smsEnabledDescColumn = new Column();
    // SMS_ENABLED and SHARED both draw their descriptions from booleanCodeDataSet.
    smsEnabledDescColumn.setPickList(new PickListDescriptor(booleanCodeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "SMS_ENABLED" }, "DESCRIPTION", true));
    smsEnabledDescColumn.setModel("SYS_CODE_DESC.SMS_ENABLED_DESC");
    Column itdrIdColumn = new Column();
    itdrIdColumn.setModel("CUST.ITDR_ID");
    Column itdrNumColumn = new Column();
    // The introducer number resolves to ITDR_ID and ITDR_NAME through its change listener. Its
    // custom editor opens a customer picker limited to the row's owner.
    itdrNumColumn.addColumnCustomEditListener(new MasterDataSetItdrNumColumnCustomEditListener());
    itdrNumColumn.addColumnChangeListener(new MasterDataSetItdrNumColumnChangeListener());
    itdrNumColumn.setModel("ITDR.ITDR_NUM");
    Column itdrNameColumn = new Column();
    itdrNameColumn.setModel("ITDR.ITDR_NAME");
    Column exCustTypeColumn = new Column();
    exCustTypeColumn.setVisible(0);
    exCustTypeColumn.setModel("EX_CUST_DEF.EX_CUST_TYPE");
    // The external customer type's custom editor picks a code, and its change listener clears
    // brand rows and resets the grade.
    exCustTypeColumn.addColumnCustomEditListener(new MasterDataSetExCustTypeCustomEditListener());
    exCustTypeColumn.addColumnChangeListener(new MasterDataSetExCustTypeColumnChangeListener());
    Column exCustTypeDescColumn = new Column();
    exCustTypeDescColumn.setPickList(new PickListDescriptor(exCustTypeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "EX_CUST_TYPE" }, "DESCRIPTION", true));
    exCustTypeDescColumn.setModel("SYS_CODE_DESC.EX_CUST_TYPE_DESC");
    Column cstAddUpColumn = new Column();
    cstAddUpColumn.setModel("CUST.CST_ADD_UP");
    Column pntAddUpColumn = new Column();
    pntAddUpColumn.setModel("CUST.PNT_ADD_UP");
    Column pntAvlColumn = new Column();
    pntAvlColumn.setModel("CUST.PNT_AVL");
    Column lastTxDateColumn = new Column();
    lastTxDateColumn.setModel("CUST.LAST_TX_DATE");
    Column lastTxValColumn = new Column();
    lastTxValColumn.setModel("CUST.LAST_TX_VAL");
    Column txFreqColumn = new Column();
    txFreqColumn.setModel("CUST.TX_FREQ");
    Column ratingDateColumn = new Column();
    ratingDateColumn.setModel("CUST.RATING_DATE");
    Column ratingPntColumn = new Column();
    ratingPntColumn.setModel("CUST.RATING_PNT");
    Column custGrdColumn = new Column();
    // Changing the master grade fetches that grade's DISC_RATE.
    custGrdColumn.addColumnChangeListener(new MasterDataSetCustGrdColumnChangeListener());
    custGrdColumn.setVisible(0);
    custGrdColumn.setModel("CUST.CUST_GRD");
    Column custGrdNameColumn = new Column();
    custGrdNameColumn.setPickList(new PickListDescriptor(custGrdDataSet, new String[] { "CUST_GRD" },
        new String[] { "CUST_GRD_NAME" }, new String[] { "CUST_GRD" }, "CUST_GRD_NAME", true));
    custGrdNameColumn.setModel("CUST_GRD.CUST_GRD_NAME");
    Column discRateColumn = new Column();
    discRateColumn.setModel("CUST.DISC_RATE");
    Column regDateColumn = new Column();
    regDateColumn.setModel("CUST.REG_DATE");
    Column regUnitIdColumn = new Column();
    regUnitIdColumn.setVisible(0);
    regUnitIdColumn.setModel("CUST.REG_UNIT_ID");
    Column regUnitCodeColumn = new Column();
    regUnitCodeColumn.setModel("REG_UNIT.REG_UNIT_CODE");
    Column regUnitNameColumn = new Column();
    regUnitNameColumn.setModel("REG_UNIT.REG_UNIT_NAME");
    Column bookerIdColumn = new Column();
    bookerIdColumn.setVisible(0);
    bookerIdColumn.setModel("CUST.BOOKER_ID");
    Column bookerCodeColumn = new Column();
    // Booker code: the listener resolves id and name, and the custom editor picks personnel of
    // type EM.
    bookerCodeColumn.addColumnChangeListener(new MasterDataSetBookerCodeColumnChangeListener());
    bookerCodeColumn.addColumnCustomEditListener(new MasterDataSetBookerCodeColumnCustomEditListener());
    bookerCodeColumn.setModel("BOOKER.BOOKER_CODE");
    Column bookerNameColumn = new Column();
    bookerNameColumn.setModel("BOOKER.BOOKER_NAME");
    Column svUnitIdColumn = new Column();
    svUnitIdColumn.setVisible(0);
    svUnitIdColumn.setModel("CUST.SV_UNIT_ID");
    Column svUnitCodeColumn = new Column();
    // Service unit code: the listener resolves a unit of type SH, and the custom editor picks
    // among the owner's SH units.
    svUnitCodeColumn.addColumnChangeListener(new MasterDataSetSvUnitCodeColumnChangeListener());
    svUnitCodeColumn.addColumnCustomEditListener(new MasterDataSetSvUnitCodeColumnCustomEditListener());
    svUnitCodeColumn.setModel("SV_UNIT.SV_UNIT_CODE");
    Column svUnitNameColumn = new Column();
    svUnitNameColumn.setModel("SV_UNIT.SV_UNIT_NAME");
    Column waiterIdColumn = new Column();
    waiterIdColumn.setVisible(0);
    waiterIdColumn.setModel("CUST.WAITER_ID");
    Column waiterCodeColumn = new Column();
    // Waiter code: the listener resolves id and name. The custom editor picks a shop employee when
    // a service unit is set, and otherwise owner personnel.
    waiterCodeColumn.setCustomEditable(true);
    waiterCodeColumn.addColumnChangeListener(new MasterDataSetWaiterCodeColumnChangeListener());
    waiterCodeColumn.addColumnCustomEditListener(new MasterDataSetWaiterCodeCustomEditListener());
    waiterCodeColumn.setModel("WAITER.WAITER_CODE");
    Column waiterNameColumn = new Column();
    waiterNameColumn.setModel("WAITER.WAITER_NAME");
    Column slpDateColumn = new Column();
    slpDateColumn.setModel("CUST.SLP_DATE");
    Column custStatusColumn = new Column();
    custStatusColumn.setVisible(0);
    custStatusColumn.setModel("CUST.CUST_STATUS");
    Column custStatusDescColumn = new Column();
    custStatusDescColumn.setPickList(new PickListDescriptor(custStatusDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CUST_STATUS" }, "DESCRIPTION", true));
    custStatusDescColumn.setModel("SYS_CODE_DESC.CUST_STATUS_DESC");
    Column surnameColumn = new Column();
    surnameColumn.setVisible(0);
    surnameColumn.setModel("CUST.SURNAME");
    Column givenNameColumn = new Column();
    givenNameColumn.setVisible(0);
    givenNameColumn.setModel("CUST.GIVEN_NAME");
    Column genderColumn = new Column();
    genderColumn.setVisible(0);
    genderColumn.setModel("CUST.GENDER");
    Column genderDescColumn = new Column();
    genderDescColumn.setPickList(new PickListDescriptor(genderDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "GENDER" }, "DESCRIPTION", true));
    genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");
    Column idTypeColumn = new Column();
    idTypeColumn.setVisible(0);
    idTypeColumn.setModel("CUST.ID_TYPE");
    Column idTypeDescColumn = new Column();
    idTypeDescColumn.setPickList(new PickListDescriptor(idTypeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "ID_TYPE" }, "DESCRIPTION", true));
    idTypeDescColumn.setModel("SYS_CODE_DESC.ID_TYPE_DESC");
    Column idNumColumn = new Column();
    idNumColumn.setModel("CUST.ID_NUM");
    Column officeNumColumn = new Column();
    // Office, mobile, home and fax numbers are validated against the configured patterns. The home
    // and fax listeners delegate to the office one.
    officeNumColumn.addColumnChangeListener(new MasterDataSetOfficeNumColumnChangeListener());
    officeNumColumn.setModel("CUST.OFFICE_NUM");
    Column mobileNumColumn = new Column();
    mobileNumColumn.addColumnChangeListener(new MasterDataSetMobileNumColumnChangeListener());
    mobileNumColumn.setModel("CUST.MOBILE_NUM");
    Column homeNumColumn = new Column();
    homeNumColumn.addColumnChangeListener(new MasterDataSetHomeNumColumnChangeListener());
    homeNumColumn.setModel("CUST.HOME_NUM");
    Column faxNumColumn = new Column();
    faxNumColumn.addColumnChangeListener(new MasterDataSetFaxNumColumnChangeListener());
    faxNumColumn.setModel("CUST.FAX_NUM");
    Column emailAddrColumn = new Column();
    emailAddrColumn.setModel("CUST.EMAIL_ADDR");
    Column imIdColumn = new Column();
    imIdColumn.setModel("CUST.IM_ID");
    Column postcodeColumn = new Column();
    postcodeColumn.setModel("CUST.POSTCODE");
    Column provinceColumn = new Column();
    provinceColumn.setModel("SYS_PRSNL.PROVINCE");
    Column cityColumn = new Column();
    cityColumn.setModel("SYS_PRSNL.CITY");
    Column districtColumn = new Column();
    districtColumn.setModel("SYS_PRSNL.DISTRICT");
    Column addressColumn = new Column();
    // ADDRESS opens the combined address dialog through its custom editor.
    addressColumn.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
    addressColumn.setCustomEditable(true);
    addressColumn.setModel("CUST.ADDRESS");
    Column ctrlUnitIdColumn = new Column();
    ctrlUnitIdColumn.setVisible(0);
    ctrlUnitIdColumn.setModel("CUST.CTRL_UNIT_ID");
    Column ctrlUnitCodeColumn = new Column();
    ctrlUnitCodeColumn.setVisible(0);
    ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    Column ctrlUnitNameColumn = new Column();
    ctrlUnitNameColumn.setVisible(0);
    ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
    Column sharedColumn = new Column();
    sharedColumn.setVisible(0);
    sharedColumn.setModel("CUST.SHARED");
    Column sharedDescColumn = new Column();
    sharedDescColumn.setPickList(new PickListDescriptor(booleanCodeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "SHARED" }, "DESCRIPTION", true));
    sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
    Column inputCodeColumn = new Column();
    inputCodeColumn.setModel("SYS_PRSNL.INPUT_CODE");
    Column seqNumColumn = new Column();
    seqNumColumn.setModel("CUST.SEQ_NUM");
    Column prsnlStatusColumn = new Column();
    prsnlStatusColumn.setVisible(0);
    prsnlStatusColumn.setModel("CUST.PRSNL_STATUS");
    Column prsnlStatusDescColumn = new Column();
    prsnlStatusDescColumn.setPickList(new PickListDescriptor(prsnlStatusDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "PRSNL_STATUS" }, "DESCRIPTION", true));
    prsnlStatusDescColumn.setModel("SYS_CODE_DESC.PRSNL_STATUS_DESC");
    Column remarksColumn = new Column();
    remarksColumn.setModel("SYS_PRSNL.REMARKS");
    Column oprIdColumn = new Column();
    oprIdColumn.setVisible(0);
    oprIdColumn.setModel("CUST.OPR_ID");
    Column oprCodeColumn = new Column();
    oprCodeColumn.setModel("OPR.OPR_CODE");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column updTimeColumn = new Column();
    updTimeColumn.setModel("CUST.UPD_TIME");
    Column bsDaIdColumn = new Column();
    bsDaIdColumn.setModel("CUST.BS_DA_ID");
    bsDaIdColumn.setVisible(0);
    // This list is the master row layout. Every column name used by the listeners, validators and
    // bound components has to be part of it.
    masterDataSet.setColumns(new Column[] { ownerIdColumn, custIdColumn, custCodeColumn, custNumColumn,
        custNameColumn, surnameColumn, givenNameColumn, genderColumn, genderDescColumn, idTypeColumn,
        idTypeDescColumn, idNumColumn, officeNumColumn, mobileNumColumn, homeNumColumn, faxNumColumn,
        emailAddrColumn, imIdColumn, postcodeColumn, provinceColumn, cityColumn, districtColumn,
        addressColumn, seqNumColumn, ctrlUnitIdColumn, ctrlUnitCodeColumn, ctrlUnitNameColumn, sharedColumn,
        sharedDescColumn, prsnlStatusColumn, prsnlStatusDescColumn, unitHierIdColumn, unitHierNameColumn,
        custTypeColumn, custTypeDescColumn, birthdayColumn, solBhdyColumn, lnrBhdtColumn, lnrBhdtDescColumn,
        lnrBhdyColumn, bhdyNtDaysColumn, bhdyCalColumn, bhdyCalDescColumn, occupationColumn,
        occupationDescColumn, acadDegColumn, acadDegDescColumn, jobPosColumn, stationColumn, companyColumn,
        incLvlColumn, incLvlDescColumn, cstLvlColumn, cstLvlDescColumn, ccrLvlColumn, ccrLvlDescColumn,
        day1Column, day2Column, area1Column, area2Column, smsEnabledColumn, smsEnabledDescColumn,
        itdrIdColumn, itdrNumColumn, itdrNameColumn, exCustTypeColumn, exCustTypeDescColumn, cstAddUpColumn,
        pntAddUpColumn, pntAvlColumn, bsDaIdColumn, lastTxDateColumn, lastTxValColumn, txFreqColumn,
        ratingDateColumn, ratingPntColumn, custGrdColumn, custGrdNameColumn, discRateColumn, regDateColumn,
        regUnitIdColumn, regUnitCodeColumn, regUnitNameColumn, bookerIdColumn, bookerCodeColumn,
        bookerNameColumn, svUnitIdColumn, svUnitCodeColumn, svUnitNameColumn, waiterIdColumn,
        waiterCodeColumn, waiterNameColumn, slpDateColumn, inputCodeColumn, custStatusColumn,
        custStatusDescColumn, remarksColumn, oprIdColumn, oprCodeColumn, oprNameColumn, updTimeColumn });
    // MasterDataSetEditListener fills in defaults when a row is inserted.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    // itemDataSet and custItemExDataSet are one set: the full interest-item list. Insert and
    // delete are disabled and the three descriptive columns are read-only, so the rows stay fixed
    // and only CHECKED changes.
    itemDataSet = custItemExDataSet = new StorageDataSet();
    custItemExDataSet.setEnableDelete(false);
    custItemExDataSet.setEnableInsert(false);
    Column exItemTypeColumn = new Column();
    exItemTypeColumn.setEditable(false);
    exItemTypeColumn.setModel("CUST_ITEM.ITEM_TYPE");
    Column exItemCodeColumn = new Column();
    exItemCodeColumn.setEditable(false);
    exItemCodeColumn.setModel("CUST_ITEM.ITEM_CODE");
    Column exDescriptionColumn = new Column();
    exDescriptionColumn.setEditable(false);
    exDescriptionColumn.setModel("SYS_CODE_DTL.DESCRIPTION");
    Column checkedColumn = new Column();
    checkedColumn.addColumnChangeListener(new CustItemExDataSetCheckedColumnChangeListener());
    // CHECKED is a boolean column captioned SELECT. Its change listener mirrors each check into
    // custItemDataSet.
    checkedColumn.setWidth(4);
    checkedColumn.setDataType(Variant.BOOLEAN);
    checkedColumn.setColumnName("CHECKED");
    checkedColumn.setCaption(DataModel.getDefault().getCaption("SELECT"));
    custItemExDataSet.setColumns(new Column[] { exItemTypeColumn, exItemCodeColumn, exDescriptionColumn,
        checkedColumn });
    custItemExDataSet.open();
    // custItemDataSet holds only the customer's chosen (ITEM_TYPE, ITEM_CODE) pairs. Its load
    // listener turns them into CHECKED flags and rebuilds the tree.
    custItemDataSet = new StorageDataSet();
    custItemDataSet.addLoadListener(new CustItemDataSetLoadListener());
    Column itemTypeColumn = new Column();
    itemTypeColumn.setModel("CUST_ITEM.ITEM_TYPE");
    Column itemCodeColumn = new Column();
    itemCodeColumn.setModel("CUST_ITEM.ITEM_CODE");
    custItemDataSet.setColumns(new Column[] { itemTypeColumn, itemCodeColumn });
    custItemDataSet.open();
    // Card rows are mostly display-only: card number, type text, open date and status text are
    // read-only, and the expiry date is not marked so.
    cardDataSet = new StorageDataSet();
    Column cardNumColumn = new Column();
    cardNumColumn.setEditable(false);
    cardNumColumn.setModel("CARD.CARD_NUM");
    Column cardTypeColumn = new Column();
    cardTypeColumn.setVisible(0);
    cardTypeColumn.setModel("CARD.CARD_TYPE");
    Column cardTypeDescColumn = new Column();
    cardTypeDescColumn.setEditable(false);
    cardTypeDescColumn.setPickList(new PickListDescriptor(cardTypeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CARD_TYPE" }, "DESCRIPTION", true));
    cardTypeDescColumn.setModel("SYS_CODE_DESC.CARD_TYPE_DESC");
    Column openDateColumn = new Column();
    openDateColumn.setEditable(false);
    openDateColumn.setModel("CARD.OPEN_DATE");
    Column expdDateColumn = new Column();
    expdDateColumn.setModel("CARD.EXPD_DATE");
    Column cardStatusColumn = new Column();
    cardStatusColumn.setVisible(0);
    cardStatusColumn.setModel("CARD.CARD_STATUS");
    Column cardStatusDescColumn = new Column();
    cardStatusDescColumn.setEditable(false);
    cardStatusDescColumn.setPickList(new PickListDescriptor(cardStatusDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CARD_STATUS" }, "DESCRIPTION", true));
    cardStatusDescColumn.setModel("SYS_CODE_DESC.CARD_STATUS_DESC");
    cardDataSet.setColumns(new Column[] { cardNumColumn, cardTypeColumn, cardTypeDescColumn, openDateColumn,
        expdDateColumn, cardStatusColumn, cardStatusDescColumn });
    cardDataSet.open();
    // External accounts: EA_TYPE is chosen through the EA_TYPE_DESC pick list and EA_ID is typed
    // in.
    eaDataSet = custEaDataSet = new StorageDataSet();
    Column eaCustIdColumn = new Column();
    eaCustIdColumn.setEditable(false);
    eaCustIdColumn.setModel("CUST_EA.CUST_ID");
    eaCustIdColumn.setVisible(0);
    Column eaTypeColumn = new Column();
    eaTypeColumn.setVisible(0);
    eaTypeColumn.setModel("CUST_EA.EA_TYPE");
    Column eaTypeDescColumn = new Column();
    eaTypeDescColumn.setPickList(new PickListDescriptor(eaTypeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "EA_TYPE" }, "DESCRIPTION", true));
    eaTypeDescColumn.setModel("SYS_CODE_DESC.EA_TYPE_DESC");
    Column eaIdColumn = new Column();
    eaIdColumn.setModel("CUST_EA.EA_ID");
    custEaDataSet.setColumns(new Column[] { eaCustIdColumn, eaTypeColumn, eaTypeDescColumn, eaIdColumn });
    custEaDataSet.open();
    // Brand rows: a navigation listener updates the delete action, and a row filter shows only
    // brands found in the brand lookup list.
    brandDataSet = custBrandDataSet = new StorageDataSet();
    custBrandDataSet.addNavigationListener(new CustBrandDataSetNavigationListener());
    custBrandDataSet.addRowFilterListener(new CustBrandDataSetRowFilterListener());
    Column brandIdColumn = new Column();
    // A new brand id may assign a grade from the CUSTOMER_INITIAL_GRADE pattern; see
    // CustBrandDataSetBrandIdColumnChangeListener.
    brandIdColumn.addColumnChangeListener(new CustBrandDataSetBrandIdColumnChangeListener());
    brandIdColumn.setModel("CUST_BRAND.BRAND_ID");
    brandIdColumn.setVisible(0);
    Column brandNameColumn = new Column();
    brandNameColumn.setModel("BRAND.BRAND_NAME");
    // The brand name uses calc type 3, the same type showRowStatus tests on *_DESC columns, with
    // its pick list on brandLookupDataSet by BRAND_ID.
    brandNameColumn.setCalcType(3);
    brandNameColumn.setPickList(new PickListDescriptor(brandLookupDataSet, new String[] { "BRAND_ID" },
        new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
    // The header colour matches the highlighted captions of required master fields.
    brandNameColumn.setHeaderForeground(SystemColor.activeCaption);
    Column brandCstAddUpColumn = new Column();
    brandCstAddUpColumn.setModel("CUST_BRAND.CST_ADD_UP");
    // The totals, points, last-transaction and rating columns of a brand row are read-only.
    brandCstAddUpColumn.setEditable(false);
    Column brandPntAddUpColumn = new Column();
    brandPntAddUpColumn.setModel("CUST_BRAND.PNT_ADD_UP");
    brandPntAddUpColumn.setEditable(false);
    Column brandPntAvlColumn = new Column();
    brandPntAvlColumn.setModel("CUST_BRAND.PNT_AVL");
    brandPntAvlColumn.setEditable(false);
    Column brandLastTxDateColumn = new Column();
    brandLastTxDateColumn.setModel("CUST_BRAND.LAST_TX_DATE");
    brandLastTxDateColumn.setEditable(false);
    Column brandLastTxValColumn = new Column();
    brandLastTxValColumn.setModel("CUST_BRAND.LAST_TX_VAL");
    brandLastTxValColumn.setEditable(false);
    Column brandTxFreqColumn = new Column();
    brandTxFreqColumn.setModel("CUST_BRAND.TX_FREQ");
    brandTxFreqColumn.setEditable(false);
    Column brandRatingDateColumn = new Column();
    brandRatingDateColumn.setModel("CUST_BRAND.RATING_DATE");
    brandRatingDateColumn.setEditable(false);
    Column brandRatingPntColumn = new Column();
    brandRatingPntColumn.setModel("CUST_BRAND.RATING_PNT");
    brandRatingPntColumn.setEditable(false);
    Column brandCustGrdColumn = new Column();
    brandCustGrdColumn.setModel("CUST_BRAND.CUST_GRD");
    // Changing a brand row's grade fetches that grade's DISC_RATE into the row.
    brandCustGrdColumn.addColumnChangeListener(new CustBrandDataSetCustGrdColumnChangeListener());
    brandCustGrdColumn.setVisible(0);
    Column brandCustGrdNameColumn = new Column();
    brandCustGrdNameColumn.setPickList(new PickListDescriptor(custGrdDataSet, new String[] { "CUST_GRD" },
        new String[] { "CUST_GRD_NAME" }, new String[] { "CUST_GRD" }, "CUST_GRD_NAME", true));
    brandCustGrdNameColumn.setModel("CUST_GRD.CUST_GRD_NAME");
    Column brandDiscRateColumn = new Column();
    brandDiscRateColumn.setModel("CUST_BRAND.DISC_RATE");
    brandDiscRateColumn.setEditable(false);
    custBrandDataSet.setColumns(new Column[] { brandIdColumn, brandNameColumn, brandCstAddUpColumn,
        brandPntAddUpColumn, brandPntAvlColumn, brandLastTxDateColumn, brandLastTxValColumn,
        brandTxFreqColumn, brandRatingDateColumn, brandRatingPntColumn, brandCustGrdColumn,
        brandCustGrdNameColumn, brandDiscRateColumn });
    custBrandDataSet.open();
    portraitDataSet = new StorageDataSet();
    Column portraitColumn = new Column();
    portraitColumn.setVisible(0);
    portraitColumn.setModel("CUST.PORTRAIT");
    portraitDataSet.setColumns(new Column[] { portraitColumn });
    portraitDataSet.open();
    attributeDataSet = custAttrDataSet = new StorageDataSet();
    // Loading attribute rows pushes them into the property panel.
    custAttrDataSet.addLoadListener(new CustAttrDataSetLoadListener());
    Column attrTypeColumn = new Column();
    attrTypeColumn.setModel("CUST_ATTR.ATTR_TYPE");
    Column attrValColumn = new Column();
    attrValColumn.setModel("CUST_ATTR.ATTR_VAL");
    custAttrDataSet.setColumns(new Column[] { attrTypeColumn, attrValColumn });
    custAttrDataSet.open();
    setTitle(DataModel.getDefault().getCaption("CUST"));
    mainToolBar.addSeparator();
    // This button carries the personnel address action and is also kept as addLineButton. prepared
    // hides it, together with the separator before it, unless multi-address editing is on.
    addLineButton = mainToolBarButtonFirst = new JButton();
    mainToolBarButtonFirst.setAction(personnelAddressAction);
    mainToolBarButtonFirst.setText("");
    mainToolBar.add(mainToolBarButtonFirst);
    mainToolBar.addSeparator();
    mainToolBarButtonSecond = new JButton();
    mainToolBarButtonSecond.setAction(openCardAction);
    mainToolBarButtonSecond.setText("");
    mainToolBar.add(mainToolBarButtonSecond);
    mainToolBarButtonThird = new JButton();
    mainToolBarButtonThird.setAction(rateAction);
    mainToolBarButtonThird.setText("");
    mainToolBar.add(mainToolBarButtonThird);
    mainToolBarButtonLast = new JButton();
    mainToolBarButtonLast.setAction(sendSmsAction);
    mainToolBarButtonLast.setText("");
    mainToolBar.add(mainToolBarButtonLast);
    // Search grid: 5-pixel gap columns around two label and field pairs, hierarchy first and
    // customer number second, followed by a trailing panel that takes the rest of the width.
    GridBagLayout searchLayout = new GridBagLayout();
    searchLayout.rowHeights = new int[] { 0, 5 };
    searchLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    searchPanel.setLayout(searchLayout);

    formFooterPanel.setLayout(new BorderLayout());

    // The form side of the split pane takes all the extra height, and the divider has no width.
    formPane.setResizeWeight(1.0);
    formPane.setDividerSize(0);

    // The list table prefers a square ten row heights on each side.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));

    GridBagLayout filterModeLayout = new GridBagLayout();
    filterModeLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    filterModeLayout.rowHeights = new int[] { 0, 5 };
    filterModeLayout.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0 };
    filterModeLayout.rowWeights = new double[] { 0.0, 1.0 };
    filterModePanel.setLayout(filterModeLayout);
    unitHierFilterLabel = new JLabel();
    filterModePanel.add(unitHierFilterLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    unitHierFilterLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    // levelBox and unitHierFilterCombo are one combo. prepared fills it with the hierarchies, and
    // beforeRefresh turns its selection into the UNIT_HIER_ID condition.
    levelBox = unitHierFilterCombo = new JComboBox<>();
    filterModePanel.add(unitHierFilterCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    unitHierFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));

    GridBagLayout filterSimpleLayout = new GridBagLayout();
    filterSimpleLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    filterSimpleLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    filterSimplePanel.setLayout(filterSimpleLayout);

    // Master grid: columns 0, 3, 6 and 8 and the odd rows are 5-pixel gaps. Labels sit in columns
    // 1 and 4, fields in columns 2 and 5, and the portrait preview in column 7.
    GridBagLayout masterLayout = new GridBagLayout();
    masterLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
    masterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 5 };
    masterPanel.setLayout(masterLayout);

    custCodePanel = new JPanel();
    custCodePanel.setName("custCodePanel");
    custCodePanel.setLayout(new BorderLayout());
    masterPanel.add(custCodePanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // custCodeField and custCodeField2 name the same field.
    custCodeField2 = custCodeField = new JdbTextField();
    custCodeField.setColumns(10);
    custCodeField.setDataSet(masterDataSet);
    custCodeField.setColumnName("CUST_CODE");
    custCodePanel.add(custCodeField);
    // exportButton and custCodeButton name the same button. Bound to CUST_CODE, it opens the
    // personnel picker through the column's custom editor.
    exportButton = custCodeButton = new JdbButton();
    custCodeButton.setDataSet(masterDataSet);
    custCodeButton.setColumnName("CUST_CODE");
    custCodeButton.setMargin(new Insets(0, 0, 0, 0));
    custCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    custCodePanel.add(custCodeButton, BorderLayout.EAST);
    custCodeLabel = new JLabel();
    custCodeLabel.setName("custCodeLabel");
    custCodeLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_CODE"));
    masterPanel.add(custCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    custNumLabel = new JLabel();
    custNumLabel.setName("custNumLabel");
    custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    masterPanel.add(custNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    custNumField = new JdbTextField();
    custNumField.setColumns(10);
    custNumField.setName("custNumField");
    custNumField.setDataSet(masterDataSet);
    custNumField.setColumnName("CUST_NUM");
    masterPanel.add(custNumField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    custNameLabel = new JLabel();
    custNameLabel.setName("custNameLabel");
    custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
    custNameLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(custNameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    custNameField = new JdbTextField();
    custNameField.setColumns(10);
    custNameField.setName("custNameField");
    custNameField.setDataSet(masterDataSet);
    custNameField.setColumnName("CUST_NAME");
    masterPanel.add(custNameField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    unitHierLabel = new JLabel();
    unitHierLabel.setName("unitHierLabel");
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    masterPanel.add(unitHierLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // cityBox and unitHierCombo name the same combo.
    cityBox = unitHierCombo = new JdbComboBox();
    unitHierCombo.setName("unitHierCombo");
    unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    unitHierCombo.setDataSet(masterDataSet);
    unitHierCombo.setColumnName("UNIT_HIER_NAME");
    masterPanel.add(unitHierCombo, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    custTypeLabel = new JLabel();
    custTypeLabel.setName("custTypeLabel");
    custTypeLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_TYPE"));
    masterPanel.add(custTypeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    custTypeCombo = new JdbComboBox();
    custTypeCombo.setName("custTypeCombo");
    custTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    custTypeCombo.setDataSet(masterDataSet);
    custTypeCombo.setColumnName("CUST_TYPE_DESC");
    masterPanel.add(custTypeCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    custStatusLabel = new JLabel();
    custStatusLabel.setName("custStatusLabel");
    custStatusLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_STATUS"));
    masterPanel.add(custStatusLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    custStatusCombo = new JdbComboBox();
    custStatusCombo.setName("custStatusCombo");
    custStatusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    custStatusCombo.setDataSet(masterDataSet);
    custStatusCombo.setColumnName("CUST_STATUS_DESC");
    masterPanel.add(custStatusCombo, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // The preview panel spans rows 0 through 4 in column 7; the constructor later fixes its
    // preferred size.
    imagePanel = new JPanel();
    imagePanel.setName("imagePanel");
    imagePanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    imagePanel.setLayout(new BorderLayout());
    masterPanel.add(imagePanel, new GridBagConstraints(7, 0, 1, 5, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // custImageLabel and imageLabel are one label, and showRowStatus scales the portrait into it.
    custImageLabel = imageLabel = new JLabel();
    imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    imageLabel.setVerticalAlignment(SwingConstants.CENTER);
    imagePanel.add(imageLabel);

    // tabbedPane and masterExtraPane are one tab pane. It spans the seven columns below the master
    // fields and takes all the spare space.
    tabbedPane = masterExtraPane = new JTabbedPane();
    masterExtraPane.setName("masterExtraPane");
    masterPanel.add(masterExtraPane, new GridBagConstraints(1, 6, 7, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    /**
     * 基本信息
     */
    basicPanel = new JPanel();
    // Pages and controls get names so the constructor can index them for layout resources.
    basicPanel.setName("basicPanel");
    GridBagLayout basicLayout = new GridBagLayout();
    basicLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    basicLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    basicPanel.setLayout(basicLayout);
    masterExtraPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicPanel, null);

    surnameLabel = new JLabel();
    surnameLabel.setName("surnameLabel");
    surnameLabel.setText(DataModel.getDefault().getLabel("CUST.SURNAME"));
    basicPanel.add(surnameLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    surnameField = new JdbTextField();
    surnameField.setColumns(10);
    surnameField.setName("surnameField");
    surnameField.setDataSet(masterDataSet);
    surnameField.setColumnName("SURNAME");
    basicPanel.add(surnameField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    givenNameLabel = new JLabel();
    givenNameLabel.setName("givenNameLabel");
    givenNameLabel.setText(DataModel.getDefault().getLabel("CUST.GIVEN_NAME"));
    basicPanel.add(givenNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    givenNameField = new JdbTextField();
    givenNameField.setColumns(10);
    givenNameField.setName("givenNameField");
    givenNameField.setDataSet(masterDataSet);
    givenNameField.setColumnName("GIVEN_NAME");
    basicPanel.add(givenNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    genderLabel = new JLabel();
    genderLabel.setName("genderLabel");
    genderLabel.setText(DataModel.getDefault().getLabel("CUST.GENDER"));
    basicPanel.add(genderLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    genderCombo = new JdbComboBox();
    genderCombo.setName("genderCombo");
    genderCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
    genderCombo.setDataSet(masterDataSet);
    genderCombo.setColumnName("GENDER_DESC");
    basicPanel.add(genderCombo, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    seqNumLabel = new JLabel();
    seqNumLabel.setName("seqNumLabel");
    seqNumLabel.setText(DataModel.getDefault().getLabel("CUST.SEQ_NUM"));
    basicPanel.add(seqNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    seqNumField = new JdbTextField();
    seqNumField.setColumns(10);
    seqNumField.setName("seqNumField");
    seqNumField.setDataSet(masterDataSet);
    seqNumField.setColumnName("SEQ_NUM");
    basicPanel.add(seqNumField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    idTypeLabel = new JLabel();
    idTypeLabel.setName("idTypeLabel");
    idTypeLabel.setText(DataModel.getDefault().getLabel("CUST.ID_TYPE"));
    basicPanel.add(idTypeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    idTypeCombo = new JdbComboBox();
    idTypeCombo.setName("idTypeCombo");
    idTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    idTypeCombo.setDataSet(masterDataSet);
    idTypeCombo.setColumnName("ID_TYPE_DESC");
    basicPanel.add(idTypeCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    idNumLabel = new JLabel();
    idNumLabel.setName("idNumLabel");
    idNumLabel.setText(DataModel.getDefault().getLabel("CUST.ID_NUM"));
    basicPanel.add(idNumLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    idNumField = new JdbTextField();
    idNumField.setColumns(10);
    idNumField.setName("idNumField");
    idNumField.setDataSet(masterDataSet);
    idNumField.setColumnName("ID_NUM");
    basicPanel.add(idNumField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    ctrlUnitCodeLabel = new JLabel();
    ctrlUnitCodeLabel.setName("ctrlUnitCodeLabel");
    ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
    basicPanel.add(ctrlUnitCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ctrlUnitCodeField = new JdbTextField();
    ctrlUnitCodeField.setColumns(10);
    ctrlUnitCodeField.setName("ctrlUnitCodeField");
    // Control unit code and name are display-only.
    ctrlUnitCodeField.setEditable(false);
    ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
    ctrlUnitCodeField.setDataSet(masterDataSet);
    basicPanel.add(ctrlUnitCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    /**
     * 名称
     */
    ctrlUnitNameLabel = new JLabel();
    ctrlUnitNameLabel.setName("ctrlUnitNameLabel");
    ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
    basicPanel.add(ctrlUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ctrlUnitNameField = new JdbTextField();
    ctrlUnitNameField.setColumns(10);
    ctrlUnitNameField.setName("ctrlUnitNameField");
    ctrlUnitNameField.setEditable(false);
    ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
    ctrlUnitNameField.setDataSet(masterDataSet);
    basicPanel.add(ctrlUnitNameField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    sharedLabel = new JLabel();
    sharedLabel.setName("sharedLabel");
    sharedLabel.setText(DataModel.getDefault().getLabel("CUST.SHARED"));
    basicPanel.add(sharedLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    sharedCombo = new JdbComboBox();
    sharedCombo.setName("sharedCombo");
    sharedCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
    sharedCombo.setDataSet(masterDataSet);
    sharedCombo.setColumnName("SHARED_DESC");
    basicPanel.add(sharedCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    inputCodeLabel = new JLabel();
    inputCodeLabel.setName("inputCodeLabel");
    inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.INPUT_CODE"));
    basicPanel.add(inputCodeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    inputCodeField = new JdbTextField();
    inputCodeField.setColumns(10);
    inputCodeField.setName("inputCodeField");
    inputCodeField.setDataSet(masterDataSet);
    inputCodeField.setColumnName("INPUT_CODE");
    inputCodeLabel.setLabelFor(inputCodeField);
    basicPanel.add(inputCodeField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    prsnlStatusLabel = new JLabel();
    prsnlStatusLabel.setName("prsnlStatusLabel");
    prsnlStatusLabel.setText(DataModel.getDefault().getLabel("CUST.PRSNL_STATUS"));
    basicPanel.add(prsnlStatusLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    prsnlStatusCombo = new JdbComboBox();
    prsnlStatusCombo.setName("prsnlStatusCombo");
    prsnlStatusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    prsnlStatusCombo.setDataSet(masterDataSet);
    prsnlStatusCombo.setColumnName("PRSNL_STATUS_DESC");
    basicPanel.add(prsnlStatusCombo, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    /**
     * 占位面板
     */
    basicPaddingPanel = new JPanel();
    basicPaddingPanel.setName("basicPaddingPanel");
    basicPaddingPanel.setLayout(new BorderLayout());
    // A padding panel with weight 1.0 takes the spare height, so the rows above stay packed at the
    // top. The other tabs use the same arrangement.
    basicPanel.add(basicPaddingPanel, new GridBagConstraints(1, 12, 5, 1, 1.0, 1.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    /**
     * 联系方式面板
     */
    contactPanel = new JPanel();
    contactPanel.setName("contactPanel");
    GridBagLayout contactLayout = new GridBagLayout();
    contactLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    contactLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    contactPanel.setLayout(contactLayout);
    masterExtraPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, contactPanel, null);

    officeNumLabel = new JLabel();
    officeNumLabel.setName("officeNumLabel");
    officeNumLabel.setText(DataModel.getDefault().getLabel("CUST.OFFICE_NUM"));
    contactPanel.add(officeNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    officeNumField = new JdbTextField();
    officeNumField.setColumns(10);
    officeNumField.setName("officeNumField");
    officeNumField.setDataSet(masterDataSet);
    officeNumField.setColumnName("OFFICE_NUM");
    contactPanel.add(officeNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    mobileNumLabel = new JLabel();
    mobileNumLabel.setName("mobileNumLabel");
    mobileNumLabel.setText(DataModel.getDefault().getLabel("CUST.MOBILE_NUM"));
    contactPanel.add(mobileNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    mobileNumField = new JdbTextField();
    mobileNumField.setColumns(10);
    mobileNumField.setName("mobileNumField");
    mobileNumField.setDataSet(masterDataSet);
    mobileNumField.setColumnName("MOBILE_NUM");
    contactPanel.add(mobileNumField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    homeNumLabel = new JLabel();
    homeNumLabel.setName("homeNumLabel");
    homeNumLabel.setText(DataModel.getDefault().getLabel("CUST.HOME_NUM"));
    contactPanel.add(homeNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    homeNumField = new JdbTextField();
    homeNumField.setColumns(10);
    homeNumField.setName("homeNumField");
    homeNumField.setDataSet(masterDataSet);
    homeNumField.setColumnName("HOME_NUM");
    contactPanel.add(homeNumField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    faxNumLabel = new JLabel();
    faxNumLabel.setName("faxNumLabel");
    faxNumLabel.setText(DataModel.getDefault().getLabel("CUST.FAX_NUM"));
    contactPanel.add(faxNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    faxNumField = new JdbTextField();
    faxNumField.setColumns(10);
    faxNumField.setName("faxNumField");
    faxNumField.setDataSet(masterDataSet);
    faxNumField.setColumnName("FAX_NUM");
    contactPanel.add(faxNumField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    emailAddrLabel = new JLabel();
    emailAddrLabel.setName("emailAddrLabel");
    emailAddrLabel.setText(DataModel.getDefault().getLabel("CUST.EMAIL_ADDR"));
    contactPanel.add(emailAddrLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    emailAddrField = new JdbTextField();
    emailAddrField.setColumns(10);
    emailAddrField.setName("emailAddrField");
    emailAddrField.setDataSet(masterDataSet);
    emailAddrField.setColumnName("EMAIL_ADDR");
    contactPanel.add(emailAddrField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    imIdLabel = new JLabel();
    imIdLabel.setName("imIdLabel");
    imIdLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.IM_ID"));
    contactPanel.add(imIdLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    imIdField = new JdbTextField();
    imIdField.setColumns(10);
    imIdField.setName("imIdField");
    imIdField.setDataSet(masterDataSet);
    imIdField.setColumnName("IM_ID");
    contactPanel.add(imIdField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    postCodeLabel = new JLabel();
    postCodeLabel.setName("postCodeLabel");
    postCodeLabel.setText(DataModel.getDefault().getLabel("CUST.POSTCODE"));
    contactPanel.add(postCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    postCodeField = new JdbTextField();
    postCodeField.setColumns(10);
    postCodeField.setName("postCodeField");
    postCodeField.setDataSet(masterDataSet);
    postCodeField.setColumnName("POSTCODE");
    contactPanel.add(postCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    provinceLabel = new JLabel();
    provinceLabel.setName("provinceLabel");
    provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE"));
    contactPanel.add(provinceLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    provinceField = new JdbTextField();
    provinceField.setName("provinceField");
    provinceField.setDataSet(masterDataSet);
    provinceField.setColumnName("PROVINCE");
    contactPanel.add(provinceField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    cityLabel = new JLabel();
    cityLabel.setName("cityLabel");
    cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
    contactPanel.add(cityLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cityField = new JdbTextField();
    cityField.setName("cityField");
    cityField.setDataSet(masterDataSet);
    cityField.setColumnName("CITY");
    contactPanel.add(cityField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    districtLabel = new JLabel();
    districtLabel.setName("districtLabel");
    districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT"));
    contactPanel.add(districtLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    districtField = new JdbTextField();
    districtField.setName("districtField");
    districtField.setDataSet(masterDataSet);
    districtField.setColumnName("DISTRICT");
    contactPanel.add(districtField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    addressLabel = new JLabel();
    addressLabel.setName("addressLabel");
    addressLabel.setText(DataModel.getDefault().getLabel("CUST.ADDRESS"));
    contactPanel.add(addressLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    addressPanel = new JPanel();
    addressPanel.setName("addressPanel");
    addressPanel.setLayout(new BorderLayout());
    // Address field and find button share one panel spanning four grid columns. The button opens
    // the address dialog through the column's custom editor.
    contactPanel.add(addressPanel, new GridBagConstraints(2, 11, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    addressField = new JdbTextField();
    addressField.setColumns(10);
    addressField.setDataSet(masterDataSet);
    addressField.setColumnName("ADDRESS");
    addressPanel.add(addressField);
    addressButton = new JdbButton();
    addressButton.setDataSet(masterDataSet);
    addressButton.setColumnName("ADDRESS");
    addressButton.setMargin(new Insets(0, 0, 0, 0));
    addressButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    addressPanel.add(addressButton, BorderLayout.EAST);

    /**
     * 占位panel
     */
    contactPaddingPanel = new JPanel();
    contactPaddingPanel.setName("contactPaddingPanel");
    contactPanel.add(contactPaddingPanel, new GridBagConstraints(1, 12, 5, 1, 1.0, 1.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    /**
     * 客户信息面板
     */
    custMsgPanel = new JPanel();
    custMsgPanel.setName("custMsgPanel");
    GridBagLayout custMsgLayout = new GridBagLayout();
    custMsgLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
        5 };
    custMsgLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    custMsgPanel.setLayout(custMsgLayout);
    masterExtraPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("CUST")), null, custMsgPanel, null);

    birthdayLabel = new JLabel();
    birthdayLabel.setName("birthdayLabel");
    birthdayLabel.setText(DataModel.getDefault().getLabel("CUST.BIRTHDAY"));
    custMsgPanel.add(birthdayLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    birthdayPicker = new JdbDatePicker();
    birthdayPicker.setName("birthdayPicker");
    birthdayPicker.setDataSet(masterDataSet);
    birthdayPicker.setColumnName("BIRTHDAY");
    custMsgPanel.add(birthdayPicker, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    lnrBhdtLabel = new JLabel();
    lnrBhdtLabel.setName("lnrBhdtLabel");
    lnrBhdtLabel.setText(DataModel.getDefault().getLabel("CUST.LNR_BHDT"));
    custMsgPanel.add(lnrBhdtLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    lnrBhdtPanel = new JPanel();
    lnrBhdtPanel.setName("lnrBhdtPanel");
    lnrBhdtPanel.setLayout(new BorderLayout());
    custMsgPanel.add(lnrBhdtPanel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    lnrBhdtField = new JdbTextField();
    lnrBhdtField.setColumns(10);
    lnrBhdtField.setEditable(false);
    lnrBhdtField.setDataSet(masterDataSet);
    lnrBhdtField.setColumnName("LNR_BHDT_DESC");
    lnrBhdtPanel.add(lnrBhdtField, BorderLayout.CENTER);
    // Bound to BIRTHDAY, this button opens the lunar date dialog. The text field beside it shows
    // the calculated lunar description and is read-only.
    birthdayFindButton = new JdbButton();
    birthdayFindButton.setDataSet(masterDataSet);
    birthdayFindButton.setColumnName("BIRTHDAY");
    birthdayFindButton.setMargin(new Insets(0, 0, 0, 0));
    birthdayFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    lnrBhdtPanel.add(birthdayFindButton, BorderLayout.EAST);

    bhdyCalLabel = new JLabel();
    bhdyCalLabel.setName("bhdyCalLabel");
    bhdyCalLabel.setText(DataModel.getDefault().getLabel("CUST.BHDY_CAL"));
    custMsgPanel.add(bhdyCalLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    bhdyCalCombo = new JdbComboBox();
    bhdyCalCombo.setName("bhdyCalCombo");
    bhdyCalCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
    bhdyCalCombo.setDataSet(masterDataSet);
    bhdyCalCombo.setColumnName("BHDY_CAL_DESC");
    custMsgPanel.add(bhdyCalCombo, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    occupationLabel = new JLabel();
    occupationLabel.setName("occupationLabel");
    occupationLabel.setText(DataModel.getDefault().getLabel("CUST.OCCUPATION"));
    custMsgPanel.add(occupationLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    occupationCombo = new JdbComboBox();
    occupationCombo.setName("occupationCombo");
    occupationCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    occupationCombo.setDataSet(masterDataSet);
    occupationCombo.setColumnName("OCCUPATION_DESC");
    custMsgPanel.add(occupationCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    acadDegLabel = new JLabel();
    acadDegLabel.setName("acadDegLabel");
    acadDegLabel.setText(DataModel.getDefault().getLabel("CUST.ACAD_DEG"));
    custMsgPanel.add(acadDegLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    acadDegCombo = new JdbComboBox();
    acadDegCombo.setName("acadDegCombo");
    acadDegCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    acadDegCombo.setDataSet(masterDataSet);
    acadDegCombo.setColumnName("ACAD_DEG_DESC");
    custMsgPanel.add(acadDegCombo, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    jobPosLabel = new JLabel();
    jobPosLabel.setName("jobPosLabel");
    jobPosLabel.setText(DataModel.getDefault().getLabel("CUST.JOB_POS"));
    custMsgPanel.add(jobPosLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jobPosCombo = new JdbComboBox();
    jobPosCombo.setName("jobPosCombo");
    jobPosCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    jobPosCombo.setDataSet(masterDataSet);
    // Editable combos accept free text as well as the phrase items.
    jobPosCombo.setEditable(true);
    jobPosCombo.setColumnName("JOB_POS");
    custMsgPanel.add(jobPosCombo, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    stationLabel = new JLabel();
    stationLabel.setName("stationLabel");
    stationLabel.setText(DataModel.getDefault().getLabel("CUST.STATION"));
    custMsgPanel.add(stationLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    stationCombo = new JdbComboBox();
    stationCombo.setName("stationCombo");
    stationCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    stationCombo.setDataSet(masterDataSet);
    stationCombo.setEditable(true);
    stationCombo.setColumnName("STATION");
    custMsgPanel.add(stationCombo, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    companyLabel = new JLabel();
    companyLabel.setName("companyLabel");
    companyLabel.setText(DataModel.getDefault().getLabel("CUST.COMPANY"));
    custMsgPanel.add(companyLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    companyField = new JdbTextField();
    companyField.setColumns(10);
    companyField.setName("companyField");
    companyField.setDataSet(masterDataSet);
    companyField.setColumnName("COMPANY");
    custMsgPanel.add(companyField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    incLvlLabel = new JLabel();
    incLvlLabel.setName("incLvlLabel");
    incLvlLabel.setText(DataModel.getDefault().getLabel("CUST.INC_LVL"));
    custMsgPanel.add(incLvlLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    incLvlCombo = new JdbComboBox();
    incLvlCombo.setName("incLvlCombo");
    incLvlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    incLvlCombo.setDataSet(masterDataSet);
    incLvlCombo.setColumnName("INC_LVL_DESC");
    custMsgPanel.add(incLvlCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    cstLvlLabel = new JLabel();
    cstLvlLabel.setName("cstLvlLabel");
    cstLvlLabel.setText(DataModel.getDefault().getLabel("CUST.CST_LVL"));
    custMsgPanel.add(cstLvlLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cstLvlCombo = new JdbComboBox();
    cstLvlCombo.setName("cstLvlCombo");
    cstLvlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    cstLvlCombo.setColumnName("CST_LVL_DESC");
    cstLvlCombo.setDataSet(masterDataSet);
    custMsgPanel.add(cstLvlCombo, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    ccrLvlLabel = new JLabel();
    ccrLvlLabel.setName("ccrLvlLabel");
    ccrLvlLabel.setText(DataModel.getDefault().getLabel("CUST.CCR_LVL"));
    custMsgPanel.add(ccrLvlLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ccrLvlCombo = new JdbComboBox();
    ccrLvlCombo.setName("ccrLvlCombo");
    ccrLvlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    ccrLvlCombo.setColumnName("CCR_LVL_DESC");
    ccrLvlCombo.setDataSet(masterDataSet);
    custMsgPanel.add(ccrLvlCombo, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    smsEnabledLabel = new JLabel();
    smsEnabledLabel.setName("smsEnabledLabel");
    smsEnabledLabel.setText(DataModel.getDefault().getLabel("CUST.SMS_ENABLED"));
    custMsgPanel.add(smsEnabledLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    smsEnabledCombo = new JdbComboBox();
    smsEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    smsEnabledCombo.setName("smsEnabledCombo");
    smsEnabledCombo.setDataSet(masterDataSet);
    smsEnabledCombo.setColumnName("SMS_ENABLED_DESC");
    custMsgPanel.add(smsEnabledCombo, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    impDate1Label = new JLabel();
    impDate1Label.setName("impDate1Label");
    impDate1Label.setText(DataModel.getDefault().getLabel("CUST.DAY_1"));
    custMsgPanel.add(impDate1Label, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    impDate1Picker = new JdbDatePicker();
    impDate1Picker.setName("impDate1Picker");
    impDate1Picker.setColumnName("DAY_1");
    impDate1Picker.setDataSet(masterDataSet);
    custMsgPanel.add(impDate1Picker, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    impDate2Label = new JLabel();
    impDate2Label.setName("impDate2Label");
    impDate2Label.setText(DataModel.getDefault().getLabel("CUST.DAY_2"));
    custMsgPanel.add(impDate2Label, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    impDate2Picker = new JdbDatePicker();
    impDate2Picker.setName("impDate2Picker");
    impDate2Picker.setColumnName("DAY_2");
    impDate2Picker.setDataSet(masterDataSet);
    custMsgPanel.add(impDate2Picker, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    area1Label = new JLabel();
    area1Label.setName("area1Label");
    area1Label.setText(DataModel.getDefault().getLabel("CUST.AREA_1"));
    custMsgPanel.add(area1Label, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    area1Combo = new JdbComboBox();
    area1Combo.setName("area1Combo");
    area1Combo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    area1Combo.setColumnName("AREA_1");
    area1Combo.setDataSet(masterDataSet);
    // The area combos are editable like the job and station combos.
    area1Combo.setEditable(true);
    custMsgPanel.add(area1Combo, new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    area2Label = new JLabel();
    area2Label.setName("area2Label");
    area2Label.setText(DataModel.getDefault().getLabel("CUST.AREA_2"));
    custMsgPanel.add(area2Label, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    area2Combo = new JdbComboBox();
    area2Combo.setName("area2Combo");
    area2Combo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    area2Combo.setColumnName("AREA_2");
    area2Combo.setDataSet(masterDataSet);
    area2Combo.setEditable(true);
    custMsgPanel.add(area2Combo, new GridBagConstraints(5, 15, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    itdrNumLabel = new JLabel();
    itdrNumLabel.setName("itdrNumLabel");
    itdrNumLabel.setText(DataModel.getDefault().getLabel("ITDR.ITDR_NUM"));
    custMsgPanel.add(itdrNumLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    itdrNumPanel = new JPanel();
    itdrNumPanel.setName("itdrNumPanel");
    itdrNumPanel.setLayout(new BorderLayout());
    custMsgPanel.add(itdrNumPanel, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    itdrNumField = new JdbTextField();
    itdrNumField.setColumns(10);
    itdrNumField.setDataSet(masterDataSet);
    itdrNumField.setColumnName("ITDR_NUM");
    itdrNumPanel.add(itdrNumField);

    // Bound to ITDR_NUM, this find button opens the customer picker.
    itdrNumButton = new JdbButton();
    itdrNumButton.setMargin(new Insets(0, 0, 0, 0));
    itdrNumButton.setDataSet(masterDataSet);
    itdrNumButton.setColumnName("ITDR_NUM");
    itdrNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    itdrNumPanel.add(itdrNumButton, BorderLayout.EAST);

    itdrNameLabel = new JLabel();
    itdrNameLabel.setName("itdrNameLabel");
    itdrNameLabel.setText(DataModel.getDefault().getLabel("ITDR.ITDR_NAME"));
    custMsgPanel.add(itdrNameLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    itdrNameField = new JdbTextField();
    itdrNameField.setColumns(10);
    itdrNameField.setName("itdrNameField");
    // The introducer name is filled by the number's listener and is read-only.
    itdrNameField.setEditable(false);
    itdrNameField.setDataSet(masterDataSet);
    itdrNameField.setColumnName("ITDR_NAME");
    custMsgPanel.add(itdrNameField, new GridBagConstraints(5, 17, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    regDateLabel = new JLabel();
    regDateLabel.setName("regDateLabel");
    regDateLabel.setText(DataModel.getDefault().getLabel("CUST.REG_DATE"));
    custMsgPanel.add(regDateLabel, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    regDatePicker = new JdbDatePicker();
    regDatePicker.setName("regDatePicker");
    regDatePicker.setDataSet(masterDataSet);
    regDatePicker.setColumnName("REG_DATE");
    custMsgPanel.add(regDatePicker, new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    slpDateLabel = new JLabel();
    slpDateLabel.setName("slpDateLabel");
    slpDateLabel.setText(DataModel.getDefault().getLabel("CUST.SLP_DATE"));
    custMsgPanel.add(slpDateLabel, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    slpDateField = new JdbTextField();
    slpDateField.setColumns(10);
    slpDateField.setName("slpDateField");
    slpDateField.setEditable(false);
    slpDateField.setDataSet(masterDataSet);
    slpDateField.setColumnName("SLP_DATE");
    custMsgPanel.add(slpDateField, new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    exCustTypeLabel = new JLabel();
    exCustTypeLabel.setName("exCustTypeLabel");
    exCustTypeLabel.setText(DataModel.getDefault().getLabel("EX_CUST_DEF.EX_CUST_TYPE"));
    custMsgPanel.add(exCustTypeLabel, new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    exCustTypePanel = new JPanel();
    exCustTypePanel.setLayout(new BorderLayout());
    custMsgPanel.add(exCustTypePanel, new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    exCustTypeCombo = new JdbComboBox();
    exCustTypeCombo.setName("exCustTypeCombo");
    exCustTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    exCustTypeCombo.setDataSet(masterDataSet);
    exCustTypeCombo.setColumnName("EX_CUST_TYPE_DESC");
    exCustTypePanel.add(exCustTypeCombo);
    // Bound to EX_CUST_TYPE, this button opens the external type code picker.
    exCustTypeButton = new JdbButton();
    exCustTypeButton.setDataSet(masterDataSet);
    exCustTypeButton.setColumnName("EX_CUST_TYPE");
    exCustTypeButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    exCustTypeButton.setMargin(new Insets(0, 0, 0, 0));
    exCustTypePanel.add(exCustTypeButton, BorderLayout.EAST);

    /**
     * 占位panel
     */
    custMsgPaddingPanel = new JPanel();
    custMsgPaddingPanel.setName("custMsgPaddingPanel");
    custMsgPaddingPanel.setLayout(new BorderLayout());
    custMsgPanel.add(custMsgPaddingPanel, new GridBagConstraints(1, 22, 1, 1, 0.0, 1.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    /**
     * 客户服务信息面板
     */
    custSvcPanel = new JPanel();
    custSvcPanel.setName("custSvcPanel");
    GridBagLayout custSvcLayout = new GridBagLayout();
    custSvcLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
    custSvcLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    custSvcPanel.setLayout(custSvcLayout);
    masterExtraPane.addTab(DataModel.getDefault().getCaption("SERVICE"), null, custSvcPanel, null);

    regUnitCodeLabel = new JLabel();
    regUnitCodeLabel.setName("regUnitCodeLabel");
    regUnitCodeLabel.setText(DataModel.getDefault().getLabel("REG_UNIT.REG_UNIT_CODE"));
    custSvcPanel.add(regUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    regUnitCodeField = new JdbTextField();
    regUnitCodeField.setColumns(10);
    regUnitCodeField.setName("regUnitCodeField");
    regUnitCodeField.setEditable(false);
    regUnitCodeField.setDataSet(masterDataSet);
    regUnitCodeField.setColumnName("REG_UNIT_CODE");
    custSvcPanel.add(regUnitCodeField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    regUnitNameLabel = new JLabel();
    regUnitNameLabel.setName("regUnitNameLabel");
    regUnitNameLabel.setText(DataModel.getDefault().getLabel("REG_UNIT.REG_UNIT_NAME"));
    custSvcPanel.add(regUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    regUnitNameField = new JdbTextField();
    regUnitNameField.setColumns(10);
    regUnitNameField.setName("regUnitNameField");
    regUnitNameField.setEditable(false);
    regUnitNameField.setDataSet(masterDataSet);
    regUnitNameField.setColumnName("REG_UNIT_NAME");
    custSvcPanel.add(regUnitNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    bookerCodeLabel = new JLabel();
    bookerCodeLabel.setName("bookerCodeLabel");
    bookerCodeLabel.setText(DataModel.getDefault().getLabel("BOOKER.BOOKER_CODE"));
    custSvcPanel.add(bookerCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bookerCodePanel = new JPanel();
    bookerCodePanel.setName("bookerCodePanel");
    bookerCodePanel.setLayout(new BorderLayout());
    custSvcPanel.add(bookerCodePanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    bookerCodeField = new JdbTextField();
    bookerCodeField.setColumns(10);
    bookerCodeField.setDataSet(masterDataSet);
    bookerCodeField.setColumnName("BOOKER_CODE");
    bookerCodePanel.add(bookerCodeField);
    bookerCodeButton = new JdbButton();
    bookerCodeButton.setDataSet(masterDataSet);
    bookerCodeButton.setColumnName("BOOKER_CODE");
    bookerCodeButton.setMargin(new Insets(0, 0, 0, 0));
    bookerCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    bookerCodePanel.add(bookerCodeButton, BorderLayout.EAST);

    bookerNameLabel = new JLabel();
    bookerNameLabel.setName("bookerNameLabel");
    bookerNameLabel.setText(DataModel.getDefault().getLabel("BOOKER.BOOKER_NAME"));
    custSvcPanel.add(bookerNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bookerNameField = new JdbTextField();
    bookerNameField.setColumns(10);
    bookerNameField.setName("bookerNameField");
    bookerNameField.setEditable(false);
    bookerNameField.setDataSet(masterDataSet);
    bookerNameField.setColumnName("BOOKER_NAME");
    custSvcPanel.add(bookerNameField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    svUnitCodeLabel = new JLabel();
    svUnitCodeLabel.setName("svUnitCodeLabel");
    svUnitCodeLabel.setText(DataModel.getDefault().getLabel("SV_UNIT.SV_UNIT_CODE"));
    custSvcPanel.add(svUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    svUnitCodePanel = new JPanel();
    svUnitCodePanel.setName("svUnitCodePanel");
    svUnitCodePanel.setLayout(new BorderLayout());
    custSvcPanel.add(svUnitCodePanel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    svUnitCodeField = new JdbTextField();
    svUnitCodeField.setColumns(10);
    svUnitCodeField.setDataSet(masterDataSet);
    svUnitCodeField.setColumnName("SV_UNIT_CODE");
    svUnitCodePanel.add(svUnitCodeField, BorderLayout.CENTER);
    svUnitCodeButton = new JdbButton();
    svUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
    svUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    svUnitCodeButton.setDataSet(masterDataSet);
    svUnitCodeButton.setColumnName("SV_UNIT_CODE");
    svUnitCodePanel.add(svUnitCodeButton, BorderLayout.EAST);

    svUnitNameLabel = new JLabel();
    svUnitNameLabel.setName("svUnitNameLabel");
    svUnitNameLabel.setText(DataModel.getDefault().getLabel("SV_UNIT.SV_UNIT_NAME"));
    custSvcPanel.add(svUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    svUnitNameField = new JdbTextField();
    svUnitNameField.setColumns(10);
    svUnitNameField.setName("svUnitNameField");
    svUnitNameField.setEditable(false);
    svUnitNameField.setDataSet(masterDataSet);
    svUnitNameField.setColumnName("SV_UNIT_NAME");
    custSvcPanel.add(svUnitNameField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    waiterCodeLabel = new JLabel();
    waiterCodeLabel.setName("waiterCodeLabel");
    waiterCodeLabel.setText(DataModel.getDefault().getLabel("WAITER.WAITER_CODE"));
    custSvcPanel.add(waiterCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    waiterCodePanel = new JPanel();
    waiterCodePanel.setName("waiterCodePanel");
    waiterCodePanel.setLayout(new BorderLayout());
    custSvcPanel.add(waiterCodePanel, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    waiterCodeField = new JdbTextField();
    waiterCodeField.setColumns(10);
    waiterCodeField.setDataSet(masterDataSet);
    waiterCodeField.setColumnName("WAITER_CODE");
    waiterCodePanel.add(waiterCodeField);
    waiterCodeButton = new JdbButton();
    waiterCodeButton.setDataSet(masterDataSet);
    waiterCodeButton.setColumnName("WAITER_CODE");
    waiterCodeButton.setMargin(new Insets(0, 0, 0, 0));
    waiterCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    waiterCodePanel.add(waiterCodeButton, BorderLayout.EAST);

    waiterNameLabel = new JLabel();
    waiterNameLabel.setName("waiterNameLabel");
    waiterNameLabel.setText(DataModel.getDefault().getLabel("WAITER.WAITER_NAME"));
    custSvcPanel.add(waiterNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    waiterNameField = new JdbTextField();
    waiterNameField.setColumns(10);
    waiterNameField.setName("waiterNameField");
    waiterNameField.setEditable(false);
    waiterNameField.setDataSet(masterDataSet);
    waiterNameField.setColumnName("WAITER_NAME");
    custSvcPanel.add(waiterNameField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    /**
     * 占位panel
     */
    custSvcPaddingPanel = new JPanel();
    custSvcPaddingPanel.setName("custSvcPaddingPanel");
    custSvcPaddingPanel.setLayout(new BorderLayout());
    custSvcPanel.add(custSvcPaddingPanel, new GridBagConstraints(1, 8, 1, 1, 0.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    /**
     * 消费信息面板
     */
    consumptionPanel = new JPanel();
    // Layout resources find this page under the name consumptionanel.
    consumptionPanel.setName("consumptionanel");
    GridBagLayout consumptionLayout = new GridBagLayout();
    consumptionLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    consumptionLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    consumptionPanel.setLayout(consumptionLayout);
    masterExtraPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("CONSUMPTION")), null, consumptionPanel, null);

    cstAddUpLabel = new JLabel();
    cstAddUpLabel.setName("cstAddUpLabel");
    cstAddUpLabel.setText(DataModel.getDefault().getLabel("CUST.CST_ADD_UP"));
    consumptionPanel.add(cstAddUpLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cstAddUpField = new JdbTextField();
    cstAddUpField.setColumns(10);
    cstAddUpField.setName("cstAddUpField");
    cstAddUpField.setEditable(false);
    cstAddUpField.setDataSet(masterDataSet);
    cstAddUpField.setColumnName("CST_ADD_UP");
    consumptionPanel.add(cstAddUpField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    pntAddUpLabel = new JLabel();
    pntAddUpLabel.setName("pntAddUpLabel");
    pntAddUpLabel.setText(DataModel.getDefault().getLabel("CUST.PNT_ADD_UP"));
    consumptionPanel.add(pntAddUpLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pntAddUpField = new JdbTextField();
    pntAddUpField.setColumns(10);
    pntAddUpField.setName("pntAddUpField");
    pntAddUpField.setEditable(false);
    pntAddUpField.setDataSet(masterDataSet);
    pntAddUpField.setColumnName("PNT_ADD_UP");
    consumptionPanel.add(pntAddUpField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    lastTxValLabel = new JLabel();
    // This label shows the LAST_TX_VAL caption but is registered under the name pntAvlLabel.
    lastTxValLabel.setName("pntAvlLabel");
    lastTxValLabel.setText(DataModel.getDefault().getLabel("CUST.LAST_TX_VAL"));
    consumptionPanel.add(lastTxValLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    lastTxValField = new JdbTextField();
    lastTxValField.setColumns(10);
    lastTxValField.setName("lastTxValField");
    lastTxValField.setEditable(false);
    lastTxValField.setDataSet(masterDataSet);
    lastTxValField.setColumnName("LAST_TX_VAL");
    consumptionPanel.add(lastTxValField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    lastTxDateLabel = new JLabel();
    lastTxDateLabel.setName("lastTxDateLabel");
    lastTxDateLabel.setText(DataModel.getDefault().getLabel("CUST.LAST_TX_DATE"));
    consumptionPanel.add(lastTxDateLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    lastTxDateField = new JdbTextField();
    lastTxDateField.setColumns(10);
    lastTxDateField.setName("lastTxDateField");
    lastTxDateField.setEditable(false);
    lastTxDateField.setDataSet(masterDataSet);
    lastTxDateField.setColumnName("LAST_TX_DATE");
    consumptionPanel.add(lastTxDateField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    pntAvlLabel = new JLabel();
    // This label shows the PNT_AVL caption but is registered under the name lastTxValLabel.
    pntAvlLabel.setName("lastTxValLabel");
    pntAvlLabel.setText(DataModel.getDefault().getLabel("CUST.PNT_AVL"));
    consumptionPanel.add(pntAvlLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pntAvlField = new JdbTextField();
    pntAvlField.setColumns(10);
    pntAvlField.setName("pntAvlField");
    pntAvlField.setEditable(false);
    pntAvlField.setDataSet(masterDataSet);
    pntAvlField.setColumnName("PNT_AVL");
    consumptionPanel.add(pntAvlField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    txFreqLabel = new JLabel();
    txFreqLabel.setName("txFreqLabel");
    txFreqLabel.setText(DataModel.getDefault().getLabel("CUST.TX_FREQ"));
    consumptionPanel.add(txFreqLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    txFreqField = new JdbTextField();
    txFreqField.setColumns(10);
    txFreqField.setName("txFreqField");
    txFreqField.setEditable(false);
    txFreqField.setDataSet(masterDataSet);
    txFreqField.setColumnName("TX_FREQ");
    consumptionPanel.add(txFreqField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    ratingDateLabel = new JLabel();
    ratingDateLabel.setName("ratingDateLabel");
    ratingDateLabel.setText(DataModel.getDefault().getLabel("CUST.RATING_DATE"));
    consumptionPanel.add(ratingDateLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ratingDateField = new JdbTextField();
    ratingDateField.setColumns(10);
    ratingDateField.setName("ratingDateField");
    ratingDateField.setEditable(false);
    ratingDateField.setDataSet(masterDataSet);
    ratingDateField.setColumnName("RATING_DATE");
    consumptionPanel.add(ratingDateField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    ratingPntLabel = new JLabel();
    ratingPntLabel.setName("ratingPntLabel");
    ratingPntLabel.setText(DataModel.getDefault().getLabel("CUST.RATING_PNT"));
    consumptionPanel.add(ratingPntLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ratingPntField = new JdbTextField();
    ratingPntField.setColumns(10);
    ratingPntField.setName("ratingPntField");
    ratingPntField.setEditable(false);
    ratingPntField.setDataSet(masterDataSet);
    ratingPntField.setColumnName("RATING_PNT");
    consumptionPanel.add(ratingPntField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    custGrdLabel = new JLabel();
    custGrdLabel.setName("custGrdLabel");
    custGrdLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_GRD"));
    custGrdLabel.setForeground(SystemColor.activeCaption);
    consumptionPanel.add(custGrdLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The grade combo is also bhdyCombo, and showStatus hides it when brand control is on.
    bhdyCombo = custGrdCombo = new JdbComboBox();
    custGrdCombo.setName("custGrdCombo");
    custGrdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    custGrdCombo.setDataSet(masterDataSet);
    custGrdCombo.setColumnName("CUST_GRD_NAME");
    consumptionPanel.add(custGrdCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    discRateLabel = new JLabel();
    discRateLabel.setName("discRateLabel");
    discRateLabel.setText(DataModel.getDefault().getLabel("CUST.DISC_RATE"));
    consumptionPanel.add(discRateLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    discRateField = new JdbTextField();
    discRateField.setColumns(10);
    discRateField.setName("discRateField");
    discRateField.setDataSet(masterDataSet);
    discRateField.setColumnName("DISC_RATE");
    // The discount rate is read-only; the grade listeners fill it.
    discRateField.setEditable(false);
    consumptionPanel.add(discRateField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    /**
     * 占位panel
     */
    consumptionPaddingPanel = new JPanel();
    consumptionPaddingPanel.setName("consumptionPaddingPanel");
    consumptionPaddingPanel.setLayout(new BorderLayout());
    consumptionPanel.add(consumptionPaddingPanel, new GridBagConstraints(1, 10, 5, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    /**
     * 肖像panel
     */
    portraitPanel = new JPanel();
    portraitPanel.setName("portraitPanel");
    portraitPanel.setLayout(new BorderLayout());
    masterExtraPane.addTab(DataModel.getDefault().getCaption("CUST.PORTRAIT"), null, portraitPanel, null);

    // Portrait toolbar with the load, clear and save-as actions, which showRowStatus enables.
    portraitToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("CUST.PORTRAIT")));
    portraitPanel.add(portraitToolBar, BorderLayout.NORTH);
    portraitToolButtonFirst = new JButton();
    portraitToolButtonFirst.setAction(openPortraitAction);
    portraitToolButtonFirst.setText("");
    portraitToolBar.add(portraitToolButtonFirst);
    portraitToolButtonSecond = new JButton();
    portraitToolButtonSecond.setAction(clearPortraitAction);
    portraitToolButtonSecond.setText("");
    portraitToolBar.add(portraitToolButtonSecond);
    portraitToolButtonThird = new JButton();
    portraitToolButtonThird.setAction(saveAsPortraitAction);
    portraitToolButtonThird.setText("");
    portraitToolBar.add(portraitToolButtonThird);

    portraitPane = new TableScrollPane();
    portraitPane.setName("portraitPane");
    portraitPanel.add(portraitPane);

    portraitLabel = new JdbLabel();
    portraitLabel.setHorizontalAlignment(SwingConstants.CENTER);
    portraitLabel.setVerticalAlignment(SwingConstants.CENTER);
    portraitLabel.setDataSet(portraitDataSet);
    // portraitLabel shows the PORTRAIT bytes as its icon.
    portraitLabel.setColumnNameIcon("PORTRAIT");
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(portraitLabel);
    portraitPane.setViewportView(panel);

    custEaPanel = new JPanel();
    custEaPanel.setName("custEaPanel");
    custEaPanel.setLayout(new BorderLayout());
    masterExtraPane.addTab(DataModel.getDefault().getCaption("CUST_EA"), null, custEaPanel, null);

    custEaToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("CUST_EA")));
    custEaPanel.add(custEaToolBar, BorderLayout.PAGE_START);

    custEaToolButtonFirst = new JButton();
    custEaToolButtonFirst.setAction(eaNewAction);
    custEaToolButtonFirst.setText("");
    custEaToolBar.add(custEaToolButtonFirst);

    custEaToolButtonSecond = new JButton();
    custEaToolButtonSecond.setAction(eaDeleteAction);
    custEaToolButtonSecond.setText("");
    custEaToolBar.add(custEaToolButtonSecond);

    custEaToolButtonThird = new JButton();
    custEaToolButtonThird.setAction(eaClearAction);
    custEaToolButtonThird.setText("");
    custEaToolBar.add(custEaToolButtonThird);

    custEaToolBar.addSeparator();

    custEaSouthPanel = new JPanel();
    custEaSouthPanel.setLayout(new BorderLayout());
    custEaPanel.add(custEaSouthPanel, BorderLayout.PAGE_END);

    custEaSouthFillPanel = new JPanel();
    custEaSouthPanel.add(custEaSouthFillPanel);

    custEaCountPanel = new JPanel();
    custEaSouthPanel.add(custEaCountPanel, BorderLayout.EAST);

    custEaLineCountLabel = new JLabel();
    custEaLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    custEaCountPanel.add(custEaLineCountLabel);

    custEaLineCountValue = new JLabel();
    custEaLineCountValue.setText("0");
    custEaCountPanel.add(custEaLineCountValue);

    custEaTablePane = new TableScrollPane();
    custEaTablePane.setName("eaTablePane");
    custEaPanel.add(custEaTablePane, BorderLayout.CENTER);

    eaTable = new JdbTable();
    eaTable.setName("eaTable");
    eaTable.setDataSet(custEaDataSet);
    // The external-account table prefers 28 row heights wide by 5 tall.
    custEaTablePane.setPreferredSize(new Dimension(eaTable.getRowHeight() * 28, eaTable.getRowHeight() * 5));
    custEaTablePane.setViewportView(eaTable);

    /**
     * 客户项目面板
     */
    custItemPanel = new JPanel();
    custItemPanel.setName("custItemPanel");
    custItemPanel.setLayout(new BorderLayout());
    masterExtraPane.addTab(DataModel.getDefault().getCaption("CUST_ITEM"), null, custItemPanel, null);

    custItemPane = new JScrollPane();
    custItemPane.setName("custItemPane");
    custItemPanel.add(custItemPane, BorderLayout.CENTER);
    itemTree = new JTree();
    // The root stays hidden, so item types appear as top-level nodes.
    itemTree.setRootVisible(false);
    itemTree.setVisibleRowCount(10);
    custItemPane.setViewportView(itemTree);

    /**
     * 客户相关属性信息Panel
     */
    custAttrPanel = new JPanel();
    custAttrPanel.setName("custAttrPanel");
    masterExtraPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"),
        DataModel.getDefault().getCaption("CUST")), null, custAttrPanel, null);
    GridBagLayout custAttrLayout = new GridBagLayout();
    custAttrLayout.rowHeights = new int[] { 5, 0, 5 };
    custAttrLayout.columnWidths = new int[] { 5, 0, 5 };
    custAttrPanel.setLayout(custAttrLayout);

    // propertyPanel and custAttrValPanel are one panel, holding the attribute editors.
    propertyPanel = custAttrValPanel = new PropertyListPanel();
    custAttrValPanel.setName("custAttrValPanel");
    custAttrPanel.add(custAttrValPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    custAttrPaddingPanel = new JPanel();
    custAttrPaddingPanel.setName("custAttrPaddingPanel");
    custAttrPanel.add(custAttrPaddingPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    /**
     * 卡信息面板
     */
    cardPanel = new JPanel();
    cardPanel.setName("cardPanel");
    cardPanel.setLayout(new BorderLayout());
    masterExtraPane.addTab(DataModel.getDefault().getCaption("CARD"), null, cardPanel, null);

    cardTablePane = new TableScrollPane();
    cardTablePane.setName("cardTablePane");
    cardPanel.add(cardTablePane, BorderLayout.CENTER);

    cardTable = new JdbTable();
    cardTable.setName("cardTable");
    cardTable.setDataSet(cardDataSet);
    cardTablePane.setPreferredSize(new Dimension(cardTable.getRowHeight() * 28, cardTable.getRowHeight() * 5));
    cardTablePane.setViewportView(cardTable);

    /**
     * 品牌客户信息
     */
    brandPanel = new JPanel();
    brandPanel.setName("brandPanel");
    brandPanel.setLayout(new BorderLayout());
    masterExtraPane.addTab(DataModel.getDefault().getCaption("CUST_BRAND"), null, brandPanel, null);
    brandToolBar = new JToolBar();
    brandPanel.add(brandToolBar, BorderLayout.NORTH);

    brandToolButtonFirst = new JButton();
    brandToolButtonFirst.setAction(brandNewAction);
    brandToolButtonFirst.setText("");
    brandToolBar.add(brandToolButtonFirst);

    brandToolButtonSecond = new JButton();
    brandToolButtonSecond.setAction(brandDeleteAction);
    brandToolButtonSecond.setText("");
    brandToolBar.add(brandToolButtonSecond);

    brandTablePane = new TableScrollPane();
    brandTablePane.setName("brandTablePane");
    brandPanel.add(brandTablePane, BorderLayout.CENTER);

    brandTable = new JdbTable();
    brandTable.setName("brandTable");
    brandTable.setDataSet(custBrandDataSet);
    // The brand table prefers 15 row heights wide by 5 tall.
    brandTablePane.setPreferredSize(new Dimension(brandTable.getRowHeight() * 15,
        brandTable.getRowHeight() * 5));
    brandTablePane.setViewportView(brandTable);

    brandSouthPanel = new JPanel();
    brandSouthPanel.setLayout(new BorderLayout());
    brandPanel.add(brandSouthPanel, BorderLayout.SOUTH);

    brandCountPanel = new JPanel();
    GridBagLayout brandCountLayout = new GridBagLayout();
    brandCountLayout.rowHeights = new int[] { 5, 0, 5 };
    brandCountLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    brandCountPanel.setLayout(brandCountLayout);
    brandSouthPanel.add(brandCountPanel, BorderLayout.EAST);
    brandLineCountLabel = new JLabel();
    brandLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    brandCountPanel.add(brandLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    brandLineCountValue = new JLabel();
    brandLineCountValue.setText("0");
    brandCountPanel.add(brandLineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    brandSouthFillPanel = new JPanel();
    brandSouthPanel.add(brandSouthFillPanel, BorderLayout.CENTER);
    /**
     * 备注信息
     */
    remarksPanel = new JPanel();
    remarksPanel.setName("remarksPanel");
    remarksPanel.setLayout(new BorderLayout());
    masterExtraPane.addTab(DataModel.getDefault().getCaption("CUST.REMARKS"), null, remarksPanel, null);
    remarksPane = new JScrollPane();
    remarksPane.setName("remarksPane");
    remarksPanel.add(remarksPane);

    remarksArea = new JdbTextArea();
    remarksPane.setViewportView(remarksArea);
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");

    formFooterBeforePanel = new JPanel();
    formFooterPanel.add(formFooterBeforePanel, BorderLayout.BEFORE_LINE_BEGINS);

    // custIdLabel and extendObjectLabel are one label, captioned as extending an existing
    // personnel. showRowStatus shows it when an inserted row carries a CUST_ID.
    custIdLabel = extendObjectLabel = new JLabel();
    extendObjectLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("EXTEND_OBJECT"),
        DataModel.getDefault().getCaption("SYS_PRSNL")));
    formFooterBeforePanel.add(extendObjectLabel);

    // custIdHintLabel and newObjectLabel are one label, captioned as a new personnel. It is shown
    // when custIdLabel is not.
    custIdHintLabel = newObjectLabel = new JLabel();
    newObjectLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
        DataModel.getDefault().getCaption("SYS_PRSNL")));
    formFooterBeforePanel.add(newObjectLabel);

    formFooterEastPanel = new JPanel();
    GridBagLayout formFooterEastLayout = new GridBagLayout();
    formFooterEastLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5 };
    formFooterEastLayout.rowHeights = new int[] { 5, 0, 5 };
    formFooterEastPanel.setLayout(formFooterEastLayout);
    formFooterPanel.add(formFooterEastPanel, BorderLayout.EAST);

    oprCaptionLabel = new JLabel();
    oprCaptionLabel.setText(DataModel.getDefault().getLabel("OPR"));
    formFooterEastPanel.add(oprCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    oprCodeLabel = new JdbLabel();
    // Footer labels show the operator code, operator name and update time of the current row.
    oprCodeLabel.setDataSet(masterDataSet);
    oprCodeLabel.setColumnName("OPR_CODE");
    formFooterEastPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    oprNameLabel = new JdbLabel();
    oprNameLabel.setColumnName("OPR_NAME");
    oprNameLabel.setDataSet(masterDataSet);
    formFooterEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    updTimeCaptionLabel = new JLabel();
    updTimeCaptionLabel.setText(DataModel.getDefault().getLabel("CUST.UPD_TIME"));
    formFooterEastPanel.add(updTimeCaptionLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    updTimeLabel = new JdbLabel();
    updTimeLabel.setDataSet(masterDataSet);
    updTimeLabel.setColumnName("UPD_TIME");
    formFooterEastPanel.add(updTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    unitHierSearchLabel = new JLabel();
    unitHierSearchLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    searchPanel.add(unitHierSearchLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // searchTypeCombo and unitHierSearchCombo are one combo, and buildSearchKey reads its selected
    // hierarchy code.
    searchTypeCombo = unitHierSearchCombo = new JComboBox<>();
    unitHierSearchCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    searchPanel.add(unitHierSearchCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    custNumSearchLabel = new JLabel();
    custNumSearchLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    searchPanel.add(custNumSearchLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    custNumSearchField = new JTextField();
    // Enter in this field starts the search.
    custNumSearchField.addKeyListener(new CustNumSearchFieldKeyListener());
    custNumSearchField.setColumns(10);
    searchPanel.add(custNumSearchField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    searchTrailingPanel = new JPanel();
    searchTrailingPanel.setLayout(new BorderLayout());
    searchPanel.add(searchTrailingPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  private JLabel homeNumLabel;

  private JLabel mobileNumLabel;

  private JLabel officeNumLabel;

  private JLabel sharedLabel;

  private JLabel idNumLabel;

  private JLabel idTypeLabel;

  private JLabel seqNumLabel;

  private JLabel genderLabel;

  private JLabel givenNameLabel;

  private JLabel surnameLabel;

  private JLabel prsnlStatusLabel;

  private JPanel contactInfoPanel;
  private JScrollPane scrollPane2;
  private JdbLabel dbLabel1;
  private JLabel label27;
  private JdbLabel dbLabel2;
  private JdbLabel dbLabel3;
  private JLabel label28;
  private JLabel label29;
  private JLabel label30;
  private JPanel panel10;
  private JPanel panel11;
  private JdbDatePicker datePicker3;
  private JLabel label31;
  private JdbTextField textField15;
  private JLabel label32;
  private JdbButton dbButton2;
  private JdbTextField textField16;
  private JPanel panel12;
  private JLabel label33;
  private JdbTextField textField17;
  private JLabel label34;
  private JdbButton dbButton3;
  private JdbTextField textField18;
  private JPanel panel13;
  private JLabel label35;
  private JdbTextField textField19;
  private JLabel label36;
  private JdbButton dbButton4;
  private JdbTextField textField20;
  private JPanel panel14;
  private JLabel label37;
  private JdbTextField textField21;
  private JLabel label38;
  private JdbTextField textField22;
  private JLabel label39;
  private JdbComboBox comboBox11;
  private JLabel label40;
  private JLabel label41;
  private JdbTextField textField23;
  private JLabel label42;
  private JdbComboBox comboBox12;
  private JLabel label43;
  private JLabel label44;
  private JdbComboBox comboBox13;
  private JLabel label45;
  private JdbDatePicker datePicker4;
  private JLabel label46;
  private JPanel panel15;
  private JdbTextField textField24;
  private JLabel label47;
  private JdbButton dbButton5;
  private JdbComboBox comboBox14;
  private JLabel label48;
  private JPanel panel16;
  private JdbTextField textField25;
  private JLabel label49;
  private JdbTextField textField26;
  private JLabel label50;
  private JdbTextField textField27;
  private JLabel label51;
  private JdbTextField textField28;
  private JLabel label52;
  private JdbTextField textField29;
  private JLabel label53;
  private JdbTextField textField30;
  private JLabel label54;
  private JdbTextField textField31;
  private JLabel label55;
  private JdbComboBox comboBox15;
  private JLabel label56;
  private JdbComboBox comboBox16;
  private JLabel label57;
  private JdbTextField textField32;
  private JLabel label58;
  private JdbComboBox comboBox17;
  private JLabel label59;
  private JdbTextField textField33;
  private JLabel label60;
  private JdbComboBox comboBox18;
  private JLabel label61;
  private JPanel panel17;
  private JdbTextField textField34;
  private JLabel label62;
  private JdbTextField textField35;
  private JLabel label63;
  private JdbButton dbButton6;
  private JdbTextField textField36;
  private JPanel panel18;
  private JPanel panel19;
  private JPanel panel20;
  private JPanel panel21;
  private JPanel panel22;
  private JPanel panel23;
  private JLabel label64;
  private JLabel label65;
  private JPanel panel24;
  private JPanel panel25;
  private JPanel panel26;
  private JButton button3;
  private JButton button4;
  private JButton button5;
  private JToolBar toolBar1;
  private JTabbedPane tabbedPane;

  private JdbTextField custNameField;

  private JLabel infoLabel;

  private JLabel custNumLabel;

  private JLabel custNameLabel;

  private JLabel custCodeLabel;

  private StorageDataSet auxDataSet16;

  private JPanel brandPanel2;

  private JLabel imIdLabel;

  private JLabel searchTypeLabel;

  private JComboBox searchTypeCombo;

  private JdbLabel portraitLabel;

  private JdbButton actionButton;

  private JLabel custTypeLabel;

  private JLabel provinceLabel;

  private JdbTextField boundTextFieldC;

  private JLabel cityLabel;

  private JdbTextField boundTextFieldD;

  private JLabel districtLabel;

  private JdbTextField boundTextFieldE;

  private JLabel addressLabel;

  private JdbTextField postCodeField;

  private JLabel postCodeLabel;

  private JdbTextField emailAddrField;
  private JdbTextField custCodeField2;

  private JLabel custIdLabel;

  private JdbTextField contactField;
  private JLabel label66;
  private JdbTextField textField37;
  private JLabel label67;
  private JLabel label68;
  private JLabel label69;
  private JPanel imagePanel;
  private StorageDataSet dataSet26;
  private JToolBar toolBar2;
  private JButton button6;
  private JPanel panel27;
  private TableScrollPane tableScrollPane2;
  private JdbTable brandTable;
  private JPanel panel28;
  private JPanel panel29;
  private JLabel label70;
  private JLabel label71;
  private JPanel panel30;
  private JLabel label72;
  private JdbTextField textField38;
  private JLabel label73;
  private JComboBox plainComboBox2;
  private JButton button7;
  private JButton button8;
  private JPanel panel31;
  private JToolBar toolBar3;
  private JButton button9;
  private JButton button10;
  private JButton button11;
  private TableScrollPane tableScrollPane3;
  private JdbLabel dbLabel4;
  private JPanel panel32;
  private JdbButton dbButton7;
  private JLabel label74;
  private JdbComboBox comboBox19;
  private JPanel custAttrPanel;
  /**
   * Same panel as custAttrValPanel; its editors come from CustomerAttributeDefinitionHelper in the
   * constructor.
   */
  private PropertyListPanel propertyPanel;

  // Set while fields are filled programmatically, so the column listeners skip their work
  private boolean suppressListeners = false;

  /**
   * Updates the brand delete action on navigation. It ends up enabled while a new brand row is
   * being edited and disabled otherwise; the second call decides the final state.
   */
  private class CustBrandDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent e) {
      /* Obtain the state of edit */
      boolean inserting = brandDataSet.isEditingNewRow();

      brandDeleteAction.setEnabled(!inserting);
      brandDeleteAction.setEnabled(inserting);
    }
  }

  /**
   * Looks up a brand row's grade and stores its DISC_RATE in the row. This is skipped while
   * ignoreChanges is true.
   */
  private class CustBrandDataSetCustGrdColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column col, Variant newVal) {
      if (ignoreChanges)
        return;

      // An empty grade is stored as null and no lookup is made.
      if (newVal.getString().length() == 0)
        newVal.setNull(1);
      else {
        CustomerGrade customerGradeRemote = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CustomerGrade.class);
        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();

        VariantHolder msgHolder = new VariantHolder();

        try {
          // A failed lookup becomes a RemoteException with the returned message, which is then
          // rethrown as a DataAwareException against brandTable.
          if (customerGradeRemote.get(newVal.getString(), recordSetHolder, msgHolder)) {
            RecordSet recordSet = (RecordSet)recordSetHolder.value;

            dataSet.setBigDecimal("DISC_RATE", recordSet.getRecord(0).getField("DISC_RATE").getNumber());
          } else
            throw new RemoteException((String)msgHolder.value);
        } catch (Exception e) {
          throw new DataAwareException(1004, e.getMessage(), col, brandTable);
        }
      }
    }
  }
  private JPanel panel33;
  private JLabel label75;
  private JdbTextField textField39;
  private JLabel label76;
  private JPanel panel34;
  private JdbComboBox comboBox20;
  private JdbButton dbButton8;
  private JLabel label77;
  private JdbTextField textField40;
  private JLabel label78;
  private JdbTextField textField41;
  private JLabel label79;
  private JdbTextField textField42;
  private TableScrollPane tableScrollPane4;
  private JdbTable eaTable;

  /**
   * When the master row has no external customer type, a new brand id sets CUST_GRD from the
   * gradePattern table keyed by that brand id.
   */
  private class CustBrandDataSetBrandIdColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column col, Variant newVal) {
      if (masterDataSet.getString("EX_CUST_TYPE").length() == 0)
        dataSet.setString("CUST_GRD", new PatternedCodeTable(gradePattern).get(new String[]{newVal.getString()}, null));
    }
  }
  private JButton button12;

  private boolean loaded = false;
  /**
   * Created in prepared around itemTree. Its selection model holds the checked paths.
   */
  private CheckTreeManager checkTreeManager;

  private JTextField custNumSearchField;

  private JLabel unitHierFilterLabel;

  private JComboBox unitHierFilterCombo;

  private JLabel custNumSearchLabel;

  private JScrollPane remarksPane;

  private JdbButton waiterCodeFindButton;

  private JdbButton svUnitCodeFindButton;

  private JLabel descriptionLabel;

  private JComboBox levelBox;

  private JdbTextField itdrNumField;

  private JPanel itdrNumPanel;

  private JdbComboBox area1Combo;

  private JdbComboBox area2Combo;

  private JdbTextField emailField;

  private JdbTextField emailField2;

  private JLabel area2Label;

  private JLabel area1Label;

  private JdbDatePicker impDate2Picker;

  private JLabel impDate2Label;

  private JdbDatePicker impDate1Picker;

  private JLabel impDate1Label;

  private JdbComboBox ccrLvlCombo;

  private JLabel birthdayLabel2;

  private JLabel anniversaryLabel;

  private JLabel ccrLvlLabel;

  private JLabel cstLvlLabel;

  private JdbTextField ctrlUnitNameField;

  private JLabel ctrlUnitNameLabel;

  private JdbTextField ctrlUnitCodeField;

  private JLabel ctrlUnitCodeLabel;
  /**
   * canEditGrade and canRate together decide whether the grade combo stays editable.
   */
  private boolean canEditGrade = false;
  private boolean brandControlEnabled = false;
  /**
   * Default hierarchy for new rows. It is null when not configured or not among the hierarchies.
   */
  private String defaultUnitHierId = null;
  /**
   * Phone-number regex. Empty disables the office, home and fax checks.
   */
  private String filterText = "";

  /**
   * Mobile-number regex. Empty disables the mobile check.
   */
  private String mobileNumPattern = "";

  private boolean autoNumbering = false;
  /**
   * Semicolon list of unique columns, each optionally followed by =flag, checked by beforeSave.
   */
  private String currentCustNum;

  /**
   * Template customer record per owner id, fetched on the first insert for that owner. A null
   * entry records that no template is configured, so the lookup is not repeated for that owner.
   */
  private HashMap<BigDecimal, Record> ownerTemplateCache = new HashMap<BigDecimal, Record>();

  /**
   * Semicolon list of required columns, also used to highlight their labels.
   */
  private String highlightFields;
  /**
   * CUSTOMER_INITIAL_GRADE read as a patterned table. It is queried with a brand id for brand rows
   * and with no key for defaultGrade.
   */
  private String gradePattern = "";
  /**
   * Grade for new rows and for blank grades at validation. prepared falls back to the
   * lowest-valued grade when this is not configured.
   */
  private String defaultGrade = "";
  /**
   * Entries of the form FIELD1+FIELD2=PRIVILEGE; prepared parses them.
   */
  private String criticalFields;
  /**
   * Columns locked for lack of privilege, filled in prepared. showRowStatus disables their
   * editors.
   */
  private HashMap<String, Boolean> fieldEnabledMap = new HashMap<String, Boolean>();
  /**
   * Working copy of the attribute values, shared between the property panel and attributeDataSet.
   */
  private RecordSet attributeRecordSet = new RecordSet();

  /**
   * Flag indicating the current state of the validators. Only if this flag is
   * set to false will the validators be enabled, and vice versa.
   */
  private boolean buildingTree = false;

  /**
   * Data-aware editors inside the property panel, switched together by showStatus.
   */
  private ArrayList<DataSetAware> dataSetAwareList = new ArrayList<DataSetAware>();
  private String custCodeRegex = "";
  /**
   * Compiled again from custCodeRegex on each checked code change.
   */
  private Pattern compiledCustCodePattern;
  private boolean addressManualEditingDisabled = false;
  private boolean autoSaveEnabled = false;
  /**
   * Privilege required to edit addresses; null or empty means no restriction.
   */
  private String addressPrivilege = null;
  private boolean canRate = false;
  private boolean canSendSms = false;
  /**
   * Set in checkPrivileges. When false, prepared locks the address editors and the dialog opens
   * without editing.
   */
  private boolean allowAddressEdit;

  /**
   * Reads the current user's rights through SysUserPaHelper for the basic customer operations,
   * rating and SMS. One holder is reused for the output of each validate call.
   */
  protected void checkPrivileges()
      throws Exception {
    VariantHolder mdlUserId = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "CUSTOMER_VIEW",
        Global.UNKNOWN_ID, mdlUserId);
    this.canInsert = SysUserPaHelper.validate(null, "CUSTOMER_ADD",
        Global.UNKNOWN_ID, mdlUserId);
    this.canModify = SysUserPaHelper.validate(null, "CUSTOMER_MODIFY",
        Global.UNKNOWN_ID, mdlUserId);
    this.canDelete = SysUserPaHelper.validate(null, "CUSTOMER_DELETE",
        Global.UNKNOWN_ID, mdlUserId);
    // With no address privilege configured, address editing is allowed; otherwise the user has to
    // hold that privilege. addressPrivilege is filled in prepareData, so the result depends on its
    // value at the time checkPrivileges runs.
    this.allowAddressEdit =
        this.addressPrivilege == null
            || this.addressPrivilege.length() == 0
            || SysUserPaHelper.validate(null, this.addressPrivilege,
                Global.UNKNOWN_ID, mdlUserId);
    this.canRate = SysUserPaHelper.validate(null, "CUSTOMER_RATING",
        Global.UNKNOWN_ID, mdlUserId);
    this.canSendSms = SysUserPaHelper.validate(null, "SMS_SEND",
        Global.UNKNOWN_ID, mdlUserId);
  }

  /**
   * Re-enables master editors and applies the code-field rules for the current row.
   */
  private void updateEditState() {
    boolean flg = !this.masterDataSet.isNull("CTRL_UNIT_ID")
        && !this.masterDataSet.getBigDecimal("CTRL_UNIT_ID")
            .equals(Consumer.getDefaultConsumer().getEnv(
                "OWNER_ID"));
    boolean flg2 = true;
    // Enables master components whose masterComponents flag is true, except the listed ones, which
    // this loop leaves as they are. prepared sets the flag false for the grade combo and the
    // locked address editors, so they are skipped here.
    for (DataSetAware dataSetAware : (Set<DataSetAware>) (Set) this.masterComponents.keySet()) {
      if (dataSetAware != this.custCodeField2
          && dataSetAware != this.cityBox
          && dataSetAware != this.custTypeCombo
          && dataSetAware != this.birthDatePicker
          && dataSetAware != this.creditCombo
          && dataSetAware != this.acadDegCombo
          && dataSetAware != this.channelCombo
          && dataSetAware != this.countyBox
          && dataSetAware != this.companyField
          && dataSetAware != this.incLvlCombo
          && dataSetAware != this.cstLvlCombo
          && dataSetAware != this.categoryCombo
          && dataSetAware != this.anniversaryPicker
          && dataSetAware != this.birthdayPicker
          && dataSetAware != this.area1Combo
          && dataSetAware != this.area2Combo
          && dataSetAware != this.cstAddUpField
          && dataSetAware != this.emailField2
          && dataSetAware != this.emailField
          && dataSetAware != this.faxField2
          && dataSetAware != this.idNumField
          && dataSetAware != this.addressField2
          && dataSetAware != this.discRateField
          && dataSetAware != this.companyField2
          && dataSetAware != this.faxField
          && dataSetAware != this.bhdyCombo
          && dataSetAware != this.genderCombo
          && dataSetAware != this.itdrNumField
          && dataSetAware != this.contactField
          && dataSetAware != this.bookerCodeField
          && dataSetAware != this.bookerCodeButton
          && dataSetAware != this.svUnitCodeField
          && dataSetAware != this.svUnitCodeButton
          && dataSetAware != this.waiterCodeField
          && dataSetAware != this.waiterCodeButton
          && dataSetAware != this.custStatusCombo
          && this.masterComponents.get(dataSetAware).booleanValue()) {
        DataSetHelper.enableDataAwareComponent(dataSetAware, flg2);
      }
    }
    // A new row's code field becomes editable and its find button usable.
    if (this.masterDataSet.isEditingNewRow()) {
      this.custCodeField.setEditable(true);
      this.exportButton.setEnabled(true);
    }
    // Auto numbering overrides that: the code field stays read-only and its button disabled, even
    // on a new row.
    if (this.autoNumbering) {
      this.custCodeField2.setEditable(false);
      this.custCodeField.setEditable(false);
      this.exportButton.setEnabled(false);
    }
  }

  /**
   * Extends the base status update with the footer hints, the attribute editors, the action states
   * and the brand-control visibility.
   */
  @Override
  protected void showStatus() {
    super.showStatus();
    // With no rows, both footer hint labels are hidden.
    if (this.masterDataSet.isEmpty()) {
      this.custIdLabel.setVisible(false);
      this.custIdHintLabel.setVisible(false);
    }
    // With no rows and no insert in progress, the item tree and attribute editors are disabled.
    // Otherwise they follow canModifyRow.
    if (this.masterDataSet.isEmpty()
        && !this.masterDataSet.isEditingNewRow()) {
      this.itemTree.setEnabled(false);
      for (DataSetAware dataSetAware : this.dataSetAwareList) {
        DataSetHelper.enableDataAwareComponent(dataSetAware, false);
      }
    } else {
      boolean isAble = canModifyRow();
      this.itemTree.setEnabled(isAble);
      for (DataSetAware dataSetAware2 : this.dataSetAwareList) {
        DataSetHelper.enableDataAwareComponent(dataSetAware2, isAble);
      }
    }
    // The address action ends up enabled only for a non-empty, unmodified record with
    // multi-address editing on. The second call decides the final state.
    boolean flg = !this.masterDataSet.isEmpty() && !isModified()
        && this.autoSaveEnabled;
    this.personnelAddressAction.setEnabled(!flg);
    this.personnelAddressAction.setEnabled(flg);
    // With nothing to show, the card, rating, portrait and SMS actions and the tree are disabled.
    // Otherwise SMS follows canSendSms, and showRowStatus sets the rest.
    if (!this.masterDataSet.isEditingNewRow()
        && this.masterDataSet.isEmpty()) {
      this.openCardAction.setEnabled(false);
      this.rateAction.setEnabled(false);
      this.openPortraitAction.setEnabled(false);
      this.clearPortraitAction.setEnabled(false);
      this.saveAsPortraitAction.setEnabled(false);
      this.itemTree.setEnabled(false);
      this.sendSmsAction.setEnabled(false);
    } else {
      this.sendSmsAction.setEnabled(this.canSendSms);
    }
    // Brand control hides the master grade label, grade combo, discount label and discount field;
    // without it they are shown.
    if (this.brandControlEnabled) {
      this.custGrdLabel.setVisible(false);
      this.bhdyCombo.setVisible(false);
      this.discRateLabel.setVisible(false);
      this.discRateField.setVisible(false);
      return;
    }
    this.custGrdLabel.setVisible(true);
    this.bhdyCombo.setVisible(true);
    this.discRateLabel.setVisible(true);
    this.discRateField.setVisible(true);
  }

  /**
   * Updates row-level state after navigation or edits: edit state, footer hints, card, rating and
   * portrait actions, the preview image and the privilege locks.
   */
  protected void showRowStatus() {
    // Edit state is recomputed for an updatable non-empty set, or when status bit 4 is set.
    if ((!this.masterDataSet.isEmpty() && this.masterDataSet.isEnableUpdate())
        || (this.masterDataSet.getStatus() & 4) != 0) {
      updateEditState();
    }
    // Under status bit 4, custIdLabel shows when CUST_ID is set and custIdHintLabel shows
    // otherwise. In any other status neither is shown.
    if ((this.masterDataSet.getStatus() & 4) != 0) {
      this.custIdLabel
          .setVisible(!this.masterDataSet.isNull("CUST_ID"));
      this.custIdHintLabel.setVisible(!this.custIdLabel.isVisible());
    } else {
      this.custIdLabel.setVisible(false);
      this.custIdHintLabel.setVisible(false);
    }
    boolean flg = false;
    boolean flg2 = false;
    // Unsaved changes disable card opening and rating. Without them cards can be opened and rating
    // follows canRate. The second setEnabled call decides each final state.
    if (!isModified()) {
      flg = true;
      flg2 = this.canRate;
    }
    this.openCardAction.setEnabled(!flg);
    this.openCardAction.setEnabled(flg);
    this.rateAction.setEnabled(!flg2);
    this.rateAction.setEnabled(flg2);
    // Loading a portrait ends up enabled here, while clear and save-as need non-empty portrait
    // bytes.
    boolean canOpenPortrait = true;
    boolean flg3 = this.portraitDataSet.getByteArray("PORTRAIT").length > 0;
    boolean flg4 = flg3;
    this.openPortraitAction.setEnabled(!canOpenPortrait);
    this.openPortraitAction.setEnabled(canOpenPortrait);
    this.clearPortraitAction.setEnabled(!flg3);
    this.clearPortraitAction.setEnabled(flg3);
    this.saveAsPortraitAction.setEnabled(!flg4);
    this.saveAsPortraitAction.setEnabled(flg4);
    // The item tree is usable when the master set allows updates.
    this.itemTree.setEnabled(this.masterDataSet.isEnableUpdate());
    // Once a customer has non-zero consumption or points, the hierarchy combo (cityBox) is
    // disabled.
    if (this.masterDataSet.getBigDecimal("CST_ADD_UP").compareTo(
        BigDecimal.ZERO) != 0
        || this.masterDataSet.getBigDecimal("PNT_ADD_UP").compareTo(
            BigDecimal.ZERO) != 0) {
      this.cityBox.setEnabled(false);
    }
    // The portrait is scaled into the preview label, keeping its aspect ratio.
    byte[] bi = this.portraitDataSet.getByteArray("PORTRAIT");
    if (bi != null && bi.length > 0) {
      try {
        Image img = ImageIO.read(new ByteArrayInputStream(bi));
        if (img == null) {
          throw new IOException("Unsupported image data");
        }
        int width = this.custImageLabel.getWidth();
        int height = this.custImageLabel.getHeight();
        double lRate = (double) width / height;
        double iRate = (double) img.getWidth(null) / img.getHeight(null);
        // The side that would overflow is reduced. A 100 by 50 label (ratio 2.0) with a square
        // image gives width floor(50 × 1.0) = 50, so the icon is 50 by 50. An image wider than the
        // label keeps the width and reduces the height instead.
        if (lRate > iRate) {
          width = (int) Math.floor(height * iRate);
        } else if (lRate < iRate) {
          height = (int) Math.floor(width / iRate);
        }
        Image img1 = img.getScaledInstance(width, height,
            1);
        ImageIcon img2 = new ImageIcon(img1);
        this.custImageLabel.setIcon(img2);
      } catch (IOException e) {
        this.custImageLabel.setIcon(null);
        e.printStackTrace();
      }
    } else {
      this.custImageLabel.setIcon(null);
    }
    // Without privilege-locked fields there is nothing more to apply.
    if (this.fieldEnabledMap.size() <= 0) {
      return;
    }
    for (String key : this.fieldEnabledMap.keySet()) {
      String code = key;
      // A key is matched against KEY_DESC when that column exists with calc type 3, and against
      // the key itself otherwise. For example, key GENDER is matched against GENDER_DESC when that
      // condition holds.
      if (this.masterDataSet.hasColumn(key + "_DESC") != null
          && this.masterDataSet.getColumn(key + "_DESC")
              .getCalcType() == 3) {
        code = code.concat("_DESC");
      }
      for (DataSetAware object : (Set<DataSetAware>) (Set) this.masterComponents.keySet()) {
        // Every master component bound to that column name, compared ignoring case, is disabled.
        if ((object instanceof ColumnAware)
            && ((ColumnAware) object).getColumnName() != null
            && ((ColumnAware) object).getColumnName()
                .equalsIgnoreCase(code)) {
          DataSetHelper.enableDataAwareComponent(object, false);
        }
      }
    }
  }

  /**
   * Leaves the brand delete action enabled exactly while a new brand row is being edited. The
   * second call decides the final state.
   */
  @Override
  protected void showDetailStatus() {
    super.showDetailStatus();
    boolean flg = this.brandDataSet.isEditingNewRow();
    this.brandDeleteAction.setEnabled(!flg);
    this.brandDeleteAction.setEnabled(flg);
  }

  /**
   * Rewrites birthday conditions from the base filter into ranges the query can use. A
   * BHDY_NT_DAYS <= N condition becomes an upcoming-birthday window, and SOL_BHDY or LNR_BHDY
   * ranges whose start is after their end are wrapped around the year end.
   */
  @Override
  protected void buildFilter() throws Exception {
    super.buildFilter();
    ConditionLeafNode lnr_lt_day_node = null;
    ConditionLeafNode lnr_begin_day_node = null;
    ConditionLeafNode lnr_end_day_node = null;
    ConditionLeafNode sol_begin_day_node = null;
    ConditionLeafNode sol_end_day_node = null;
    for (int i = 0; i < this.filterTree.getNodes().size(); i++) {
      ConditionNode conditionNode = this.filterTree.getNodes().get(i);
      if (conditionNode instanceof ConditionLeafNode) {
        ConditionLeafNode conditionLeafNode = (ConditionLeafNode) conditionNode;
        // Nodes are found by field name and operator. A field with another operator is left in the
        // tree unchanged.
        if (conditionLeafNode.name.equals("BHDY_NT_DAYS")
            && conditionLeafNode.operator.equals("<=")) {
          lnr_lt_day_node = conditionLeafNode;
        } else if (conditionLeafNode.name.equals("SOL_BHDY")) {
          if (conditionLeafNode.operator.equals(">=")) {
            sol_begin_day_node = conditionLeafNode;
          } else if (conditionLeafNode.operator.equals("<=")) {
            sol_end_day_node = conditionLeafNode;
          }
        } else if (conditionLeafNode.name.equals("LNR_BHDY")) {
          if (conditionLeafNode.operator.equals(">=")) {
            lnr_begin_day_node = conditionLeafNode;
          } else if (conditionLeafNode.operator.equals("<=")) {
            lnr_end_day_node = conditionLeafNode;
          }
        }
      }
    }
    // The day-count node is replaced. An emptied tree gets a fresh AND root so the new OR branch
    // has a parent.
    if (null != lnr_lt_day_node) {
      this.filterTree.remove(lnr_lt_day_node);
      if (this.filterTree.isEmpty()) {
        this.filterTree.setRoot(new ConditionJointNode("AND"));
      }
      Calendar calendar = Calendar.getInstance();
      Calendar calendar2 = Calendar.getInstance();
      // A positive N moves the end date forward from today, and a negative N moves the start date
      // back. N = 0 keeps both at today.
      int nextNday = lnr_lt_day_node.getNumber().intValue();
      if (nextNday > 0) {
        calendar2.add(Calendar.DATE, nextNday);
      } else if (nextNday < 0) {
        calendar.add(Calendar.DATE, nextNday);
      }
      calendar.setTime(calendar.getTime());
      int begin_month = calendar.get(2) + 1;
      int begin_day = calendar.get(5);
      calendar2.setTime(calendar2.getTime());
      int end_month = calendar2.get(2) + 1;
      int end_day = calendar2.get(5);
      // Dates become month × 100 + day, with the zero-based Calendar month raised by one above.
      // With today Dec 28 and N = 7, the window runs from 1228 to 104.
      int begin_sol = (begin_month * 100) + begin_day;
      int end_sol = (end_month * 100) + end_day;
      int begin_lnr = LunarCalendar.getLunarDate(calendar.getTime());
      int end_lnr = LunarCalendar.getLunarDate(calendar2.getTime());
      // % 10000 keeps the last four decimal digits of the lunar date number; for example, 12345678
      // gives 5678.
      int begin_lnr_md = begin_lnr % 10000;
      int end_lnr_md = end_lnr % 10000;
      // An OR joins a solar branch, for rows whose BHDY_CAL is SL or null, and a lunar branch, for
      // rows whose BHDY_CAL is LR. Each branch also requires the INN test on its own date column.
      ConditionJointNode rootOrNode = new ConditionJointNode("OR");
      this.filterTree.addChildLast(this.filterTree.getRoot(), rootOrNode);
      ConditionJointNode solNode = new ConditionJointNode("AND");
      this.filterTree.addChildLast(rootOrNode, solNode);
      ConditionLeafNode solNode1 = new ConditionLeafNode(
          "$IIF$(BHDY_CAL IS NULL, 'SL', BHDY_CAL)", 22, "=");
      solNode1.setString("SL");
      this.filterTree.addChildLast(solNode, solNode1);
      ConditionLeafNode solNode3 = new ConditionLeafNode("BIRTHDAY", 11,
          "INN");
      this.filterTree.addChildLast(solNode, solNode3);
      // A window inside one year is one BT range. A wrapping window such as 1228 to 104 becomes
      // 1228–1231 OR 101–104.
      if (begin_sol <= end_sol) {
        ConditionLeafNode solNode2 = new ConditionLeafNode("SOL_BHDY",
            1, "BT");
        solNode2.setNumber(0, new BigDecimal(begin_sol));
        solNode2.setNumber(1, new BigDecimal(end_sol));
        this.filterTree.addChildLast(solNode, solNode2);
      } else {
        ConditionJointNode solOrNode = new ConditionJointNode("OR");
        this.filterTree.addChildLast(solNode, solOrNode);
        ConditionLeafNode solNode2_1 = new ConditionLeafNode(
            "SOL_BHDY", 1, "BT");
        solNode2_1.setNumber(0, new BigDecimal(begin_sol));
        solNode2_1.setNumber(1, new BigDecimal(1231));
        this.filterTree.addChildLast(solOrNode, solNode2_1);
        ConditionLeafNode solNode2_2 = new ConditionLeafNode(
            "SOL_BHDY", 1, "BT");
        solNode2_2.setNumber(0, new BigDecimal(101));
        solNode2_2.setNumber(1, new BigDecimal(end_sol));
        this.filterTree.addChildLast(solOrNode, solNode2_2);
      }
      ConditionJointNode lnrNode = new ConditionJointNode("AND");
      this.filterTree.addChildLast(rootOrNode, lnrNode);
      ConditionLeafNode lnrNode1 = new ConditionLeafNode("BHDY_CAL", 22,
          "=");
      lnrNode1.setString("LR");
      this.filterTree.addChildLast(lnrNode, lnrNode1);
      ConditionLeafNode lnrNode3 = new ConditionLeafNode("LNR_BHDT", 1,
          "INN");
      this.filterTree.addChildLast(lnrNode, lnrNode3);
      // The lunar window wraps the same way, with 9999 and 1 as the outer bounds.
      if (begin_lnr_md <= end_lnr_md) {
        ConditionLeafNode lnrNode2 = new ConditionLeafNode("LNR_BHDY",
            1, "BT");
        lnrNode2.setNumber(0, new BigDecimal(begin_lnr_md));
        lnrNode2.setNumber(1, new BigDecimal(end_lnr_md));
        this.filterTree.addChildLast(lnrNode, lnrNode2);
      } else {
        ConditionJointNode lnrOrNode = new ConditionJointNode("OR");
        this.filterTree.addChildLast(lnrNode, lnrOrNode);
        ConditionLeafNode lnrNode2_1 = new ConditionLeafNode(
            "LNR_BHDY", 1, "BT");
        lnrNode2_1.setNumber(0, new BigDecimal(begin_lnr_md));
        lnrNode2_1.setNumber(1, new BigDecimal(9999));
        this.filterTree.addChildLast(lnrOrNode, lnrNode2_1);
        ConditionLeafNode lnrNode2_2 = new ConditionLeafNode(
            "LNR_BHDY", 1, "BT");
        lnrNode2_2.setNumber(0, new BigDecimal(1));
        lnrNode2_2.setNumber(1, new BigDecimal(end_lnr_md));
        this.filterTree.addChildLast(lnrOrNode, lnrNode2_2);
      }
    }
    // A user's solar range with its start after its end, for example 1220 to 110, is replaced by
    // 1220–1231 OR 101–110, combined by AND with the INN test on BIRTHDAY.
    if (null != sol_begin_day_node && null != sol_end_day_node
        && sol_begin_day_node.getNumber()
            .compareTo(sol_end_day_node.getNumber()) > 0) {
      this.filterTree.remove(sol_begin_day_node);
      this.filterTree.remove(sol_end_day_node);
      ConditionJointNode solNode = new ConditionJointNode("AND");
      this.filterTree.addChildLast(this.filterTree.getRoot(), solNode);
      ConditionLeafNode solNode1 = new ConditionLeafNode("BIRTHDAY", 11,
          "INN");
      this.filterTree.addChildLast(solNode, solNode1);
      ConditionJointNode solOrNode = new ConditionJointNode("OR");
      this.filterTree.addChildLast(solNode, solOrNode);
      ConditionLeafNode solNode2 = new ConditionLeafNode("SOL_BHDY", 1,
          "BT");
      solNode2.setNumber(0, sol_begin_day_node.getNumber());
      solNode2.setNumber(1, new BigDecimal(1231));
      this.filterTree.addChildLast(solOrNode, solNode2);
      ConditionLeafNode solNode3 = new ConditionLeafNode("SOL_BHDY", 1,
          "BT");
      solNode3.setNumber(0, new BigDecimal(101));
      solNode3.setNumber(1, sol_end_day_node.getNumber());
      this.filterTree.addChildLast(solOrNode, solNode3);
    }
    // A reversed lunar range is split the same way, with 1231 and 1 as the outer bounds and the
    // INN test on LNR_BHDT.
    if (null != lnr_begin_day_node && null != lnr_end_day_node
        && lnr_begin_day_node.getNumber()
            .compareTo(lnr_end_day_node.getNumber()) > 0) {
      this.filterTree.remove(lnr_begin_day_node);
      this.filterTree.remove(lnr_end_day_node);
      ConditionJointNode lnrNode = new ConditionJointNode("AND");
      this.filterTree.addChildLast(this.filterTree.getRoot(), lnrNode);
      ConditionLeafNode lnrNode1 = new ConditionLeafNode("LNR_BHDT", 11,
          "INN");
      this.filterTree.addChildLast(lnrNode, lnrNode1);
      ConditionJointNode lnrOrNode = new ConditionJointNode("OR");
      this.filterTree.addChildLast(lnrNode, lnrOrNode);
      ConditionLeafNode lnrNode2 = new ConditionLeafNode("LNR_BHDY", 1,
          "BT");
      lnrNode2.setNumber(0, lnr_begin_day_node.getNumber());
      lnrNode2.setNumber(1, new BigDecimal(1231));
      this.filterTree.addChildLast(lnrOrNode, lnrNode2);
      ConditionLeafNode lnrNode3 = new ConditionLeafNode("LNR_BHDY", 1,
          "BT");
      lnrNode3.setNumber(0, new BigDecimal(1));
      lnrNode3.setNumber(1, lnr_end_day_node.getNumber());
      this.filterTree.addChildLast(lnrOrNode, lnrNode3);
    }
  }

  /**
   * Builds a combined filter of the unit-level condition AND the user's filter, prunes it and
   * makes it the list's filter; the refresh always goes ahead.
   */
  protected boolean beforeRefresh() {
    ConditionTree superFilter = this.filterTree.isEmpty() ? null
        : this.filterTree.derive(this.filterTree.getRoot());
    ConditionTree filterTree2 = new ConditionTree(
        new ConditionJointNode("AND"));
    // A selected level with a code adds UNIT_HIER_ID equal to that code. A selected level with an
    // empty code adds the ISN test instead. No selection adds no hierarchy condition.
    if (this.levelBox.getSelectedItem() != null) {
      ConditionLeafNode hierNode = null;
      String hierId = (String) ((CodeValue) this.levelBox
          .getSelectedItem()).code;
      if (hierId != null && hierId.length() != 0) {
        hierNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");
        hierNode.setString(hierId);
      } else {
        hierNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "ISN");
      }
      filterTree2.addChildFirst(filterTree2.getRoot(), hierNode);
    }
    // The user's part is taken from filterTree before its root is replaced, then attached under
    // the new AND root after the hierarchy node.
    if (null != superFilter) {
      filterTree2.addChildLast(filterTree2.getRoot(), superFilter,
          superFilter.getRoot());
    }
    filterTree2.shear();
    this.filterTree.setRoot(filterTree2.getRoot());
    return true;
  }

  /**
   * Builds the key for a direct customer number search. Empty search text means no key.
   */
  protected Object buildSearchKey() throws Exception {
    if (this.custNumSearchField.getText().length() == 0) {
      return null;
    }
    BigDecimal ownId = (BigDecimal) Consumer.getDefaultConsumer()
        .getEnv("OWNER_ID");
    String cstTyp = "";
    if (this.searchTypeCombo.getSelectedItem() != null) {
      cstTyp = ((CodeValue) this.searchTypeCombo.getSelectedItem())
          .code.toString();
    }
    // Returns the typed number and the selected hierarchy code, or OWNER_ID when no code is
    // selected. With number C001 and level H1 the key is {C001, H1}.
    return new Object[] { this.custNumSearchField.getText(),
        cstTyp.length() > 0 ? cstTyp : ownId };
  }

  /**
   * This frame provides no report data source.
   */
  protected Object buildReportDataSource(String paraId) {
    return null;
  }

  /**
   * User object of an item tree node. The tree shows its description, and an empty itemCode marks
   * a group header.
   */
  private class CustItemNodeInfo {
    private String itemType;
    private String itemCode;

    private String description;
    private String itemName;

    @Override
    public String toString() {
      return description;
    }
  }

  /**
   * Checks required master values before saving and fills in defaults. Errors are
   * ColumnRequiredException pointing at the field, which receives focus first.
   */
  protected void validateMaster(ReadWriteRow masterRow, ReadRow argumentRow)
      throws Exception {
    // Customer code and number are required unless auto numbering is on. The name is required in
    // every case.
    if (!autoNumbering && masterRow.getString("CUST_CODE").length() == 0) {
      custCodeField.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("CUST_CODE"),
          custCodeField);
    }

    if (!autoNumbering && masterRow.getString("CUST_NUM").length() == 0) {
      custCodeField2.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("CUST_NUM"),
          custCodeField2);
    }

    if (masterRow.getString("CUST_NAME").length() == 0) {
      custNameField.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("CUST_NAME"),
          custNameField);
    }

    // Semicolon-separated list of further columns that must be filled in
    if (highlightFields != null && highlightFields.length() > 0) {
      String[] fields = highlightFields.split(";");
      for (String field : fields) {
        if (field.length() == 0
            || masterDataSet.hasColumn(field) == null) {
          continue;
        }
        // A listed field counts as missing when null or, for strings, blank after trimming;
        // unknown or empty names are skipped. The first component bound to it is found, its tab is
        // selected and it receives focus before the error is thrown.
        if (masterDataSet.isNull(field)
            || masterDataSet.getColumn(field).getDataType() == Variant.STRING
            && "".equals(masterDataSet.getString(field).trim())) {
          Component component = null;
          for (DataSetAware dataSetAware : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
            if (dataSetAware instanceof ColumnAware
                && ((ColumnAware) dataSetAware).getColumnName() != null
                && ((ColumnAware) dataSetAware).getColumnName()
                    .equals(field)
                && dataSetAware instanceof Component) {
              component = (Component) dataSetAware;
              break;
            }
          }
          if (component != null) {
            for (Component comp : tabbedPane.getComponents()) {
              if (comp instanceof Container
                  && ((Container) comp).isAncestorOf(component)) {
                tabbedPane.setSelectedComponent(comp);
                break;
              }
            }
            component.requestFocusInWindow();
          }
          throw new ColumnRequiredException(masterRow.getColumn(field),
              component);
        }
      }
    }

    // Unset flags and statuses get defaults: SMS_ENABLED and SHARED become T, PRSNL_STATUS and
    // CUST_STATUS become A, and CUST_GRD becomes the default grade.
    if (masterRow.isNull("SMS_ENABLED")) {
      masterRow.setString("SMS_ENABLED", "T");
    }
    if (masterRow.getString("SHARED").length() == 0) {
      masterRow.setString("SHARED", "T");
    }
    if (masterRow.isNull("PRSNL_STATUS")) {
      masterRow.setString("PRSNL_STATUS", "A");
    }
    if (masterRow.isNull("CUST_STATUS")) {
      masterRow.setString("CUST_STATUS", "A");
    }
    if (masterRow.getString("CUST_GRD").length() == 0) {
      masterRow.setString("CUST_GRD", defaultGrade);
    }
  }

  /**
   * Brand rows without a grade get defaultGrade.
   */
  protected void validateDetail(DataSet detailDataSet, ReadWriteRow detailRow,
      ReadRow argumentRow) throws Exception {
    if (detailDataSet == brandDataSet
        && detailRow.getString("CUST_GRD").length() == 0) {
      detailRow.setString("CUST_GRD", defaultGrade);
    }
  }

  /**
   * Rebuilds the item tree from itemDataSet and restores the checks. buildingTree is raised
   * meanwhile so the phone, unit and waiter validators skip.
   */
  private void buildItemTree() {
    buildingTree = true;
    try {
      CustItemNodeInfo nodeInfo = new CustItemNodeInfo();
      nodeInfo.itemType = "";
      nodeInfo.itemCode = "";
      DefaultMutableTreeNode rootNode =
          new DefaultMutableTreeNode(nodeInfo, true);
      itemTree.setModel(new DefaultTreeModel(rootNode));
      DefaultMutableTreeNode lastNode = rootNode;
      // Relies on the header-then-codes order built in prepareData: each code row goes under the
      // last header seen. For example, (X, none), (X, 1), (X, 2) gives X with children 1 and 2.
      for (itemDataSet.first(); itemDataSet.inBounds(); itemDataSet.next()) {
        nodeInfo = new CustItemNodeInfo();
        nodeInfo.itemType = itemDataSet.getString("ITEM_TYPE");
        nodeInfo.itemCode = itemDataSet.getString("ITEM_CODE");
        nodeInfo.description = itemDataSet.getString("DESCRIPTION");
        DefaultMutableTreeNode itemNode =
            new DefaultMutableTreeNode(nodeInfo, true);
        // Rows without an item code start a new group under the root
        if (nodeInfo.itemCode.length() == 0) {
          rootNode.insert(itemNode, rootNode.getChildCount());
          lastNode = itemNode;
        } else {
          lastNode.insert(itemNode, lastNode.getChildCount());
        }
        // Checked rows are added to the check manager's selection so they show as ticked.
        if (itemDataSet.getBoolean("CHECKED")) {
          checkTreeManager.getSelectionModel().addSelectionPath(
              new TreePath(itemNode.getPath()));
        }
      }
      ((DefaultTreeModel) this.itemTree.getModel()).reload();
      // Expanding row i inserts its children right after it and raises getRowCount, so the loop
      // also reaches and opens every nested group.
      for (int i = 0; i < itemTree.getRowCount(); i++) {
        itemTree.expandRow(i);
      }
      if (itemTree.getRowCount() > 0) {
        // The first visible row is selected when there is one.
        itemTree.setSelectionRow(0);
      }
    } finally {
      buildingTree = false;
    }
  }

  /**
   * Before a save, writes the property panel values into attributeDataSet, then checks the
   * configured unique columns against the server. Returning false cancels the save.
   */
  protected boolean beforeSave() {
    try {
      // Only a modified panel is written back; an unmodified one is just verified.
      if (propertyPanel.isModified()) {
        attributeRecordSet.clear();
        propertyPanel.store(attributeRecordSet);
        {
          // Rows are walked backwards so deleting one does not shift rows still to visit. Matched
          // types are updated, or deleted when the value is empty, and removed from the record
          // set; unmatched rows are deleted. With rows A=1 and B=2 against panel values A=1, B
          // empty, C=3, B is deleted, A stays, and C is left over for insertion.
          for (int i = attributeDataSet.rowCount() - 1; i >= 0; i--) {
            attributeDataSet.goToRow(i);
            int index =
                attributeRecordSet.locate(0,
                    "ATTR_TYPE",
                    attributeDataSet.getString("ATTR_TYPE"),
                    0);
            if (index >= 0) {
              String attrVal =
                  attributeRecordSet.getRecord(index)
                      .getField("ATTR_VAL").getString();
              if (attrVal.length() > 0) {
                if (!attributeDataSet.getString("ATTR_VAL")
                    .equals(attrVal)) {
                  attributeDataSet.setString("ATTR_VAL",
                      attrVal);
                }
              } else {
                attributeDataSet.deleteRow();
              }
              attributeRecordSet.delete(index);
            } else {
              attributeDataSet.deleteRow();
            }
          }
        }
        // Types left in the record set are new and are inserted, unless their value is empty.
        for (int i = 0; i < attributeRecordSet.recordCount(); i++) {
          String attrVal =
              attributeRecordSet.getRecord(i).getField("ATTR_VAL")
                  .getString();
          if (attrVal.length() > 0) {
            attributeDataSet.insertRow(false);
            attributeDataSet.setString("ATTR_TYPE",
                attributeRecordSet.getRecord(i)
                    .getField("ATTR_TYPE").getString());
            attributeDataSet.setString("ATTR_VAL", attrVal);
            attributeDataSet.post();
          }
        }
      } else {
        propertyPanel.verify();
      }
    } catch (Exception e) {
      // An attribute error switches to the attribute tab and aborts the save with a
      // RuntimeException.
      tabbedPane.setSelectedComponent(custAttrPanel);
      throw new RuntimeException(e.getMessage());
    }

    // Entries have the form COLUMN or COLUMN=forced; only new or changed values are checked
    List<String> uniqueFieldList = new ArrayList<String>();
    // No checks run when no unique columns are configured.
    if (currentCustNum.length() > 0) {
      DataRow oldRow = null;
      // For a row with status bit 2 the original values are read, so unchanged unique columns are
      // not checked again.
      if ((masterDataSet.getStatus() & 2) != 0) {
        oldRow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, oldRow);
      }
      for (String uniqueField : currentCustNum.split(";")) {
        String uniqueColumn = uniqueField.split("=")[0];
        // Unknown columns, null values and empty strings are not checked.
        if (masterDataSet.hasColumn(uniqueColumn) == null
            || masterDataSet.isNull(uniqueColumn)
            || masterDataSet.getColumn(uniqueColumn).getDataType() == Variant.STRING
            && masterDataSet.getString(uniqueColumn).length() == 0) {
          continue;
        }
        if (oldRow != null) {
          Variant vold = new Variant();
          oldRow.getVariant(uniqueColumn, vold);
          Variant vnew = new Variant();
          masterDataSet.getVariant(uniqueColumn, vnew);
          if (vnew.equals(vold)) {
            continue;
          }
        }
        uniqueFieldList.add(uniqueField);
      }
    }
    if (uniqueFieldList.size() > 0) {
      Customer customer =
          new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Customer.class);
      VariantHolder recordSet, errorMessage;
      Map<String, Object> arguments = new HashMap<String, Object>();
      ConditionTree filter = new ConditionTree();
      arguments.put("filter", filter);
      arguments.put("maxRows", 1);
      for (int i = 0; i < uniqueFieldList.size(); i++) {
        // For COLUMN=flag, a flag that BoolStr reads as true makes a duplicate a hard error;
        // otherwise the user may choose to continue.
        String[] uniqueSplit = uniqueFieldList.get(i).split("=");
        String checkColumn = uniqueSplit[0];
        boolean forceCheck =
            uniqueSplit.length >= 2
                && BoolStr
                    .getBoolean(uniqueSplit[1]) ? true
                : false;
        filter.clear();
        // Each column gets its own search: same owner, a different CUST_ID when this row has one,
        // and an equal value, returning at most one record.
        filter.setRoot(new ConditionJointNode("AND"));

        ConditionLeafNode filterLeaf =
            new ConditionLeafNode("OWNER_ID", 1, "=");
        filterLeaf.setNumber(masterDataSet.getBigDecimal("OWNER_ID"));
        filter.addChildLast(filter.getRoot(), filterLeaf);

        if (masterDataSet.isNull("CUST_ID")) {
          // Do nothing
        } else {
          filterLeaf =
              new ConditionLeafNode("CUST_ID", 1, "!=");
          filterLeaf.setNumber(masterDataSet
              .getBigDecimal("CUST_ID"));
          filter.addChildLast(filter.getRoot(), filterLeaf);
        }

        // Number, string and date columns are compared; columns of other types are skipped.
        if (masterDataSet.getColumn(checkColumn).getDataType() == Variant.BIGDECIMAL) {
          filterLeaf =
              new ConditionLeafNode(checkColumn, 1, "=");
          filterLeaf.setNumber(masterDataSet
              .getBigDecimal(checkColumn));
        } else if (masterDataSet.getColumn(checkColumn).getDataType() == Variant.STRING) {
          filterLeaf =
              new ConditionLeafNode(checkColumn, 22, "=");
          filterLeaf.setString(masterDataSet.getString(checkColumn));
        } else if (masterDataSet.getColumn(checkColumn).getDataType() == Variant.DATE) {
          filterLeaf =
              new ConditionLeafNode(checkColumn, 11, "=");
          filterLeaf.setDate(masterDataSet.getDate(checkColumn));
        } else {
          continue;
        }
        filter.addChildLast(filter.getRoot(), filterLeaf);

        recordSet = new VariantHolder();
        recordSet.value = new TransientRecordSet();
        errorMessage = new VariantHolder();
        try {
          // A failed search shows its message and cancels the save.
          if (!customer.search(arguments, recordSet, errorMessage)) {
            throw new Exception((String) errorMessage.value);
          }
          if (((TransientRecordSet) recordSet.value).recordCount() > 0) {
            Variant v = new Variant();
            masterDataSet.getVariant(checkColumn, v);
            String error =
                MessageFormat
                    .format(DataModel.getDefault()
                        .getSentence(
                            "MSG_OBJECT_HAS_EXISTED"),
                        masterDataSet
                            .getColumn(checkColumn)
                            .getCaption(),
                        v.getAsObject());
            // A forced duplicate becomes an error that the catch below shows, cancelling the save.
            if (forceCheck) {
              throw new Exception(error);
            }
            // Otherwise the user is asked whether to continue, and any answer other than 0 cancels
            // the save.
            int i1 =
                JOptionPane
                    .showConfirmDialog(this,
                        MessageFormat
                            .format(DataModel
                                .getDefault()
                                .getSentence(
                                    "MSG_CONTINUE_PROMPT"),
                                error),
                        getTitle(),
                        0,
                        3);
            if (i1 != 0) {
              return false;
            }
          }
        } catch (Exception e) {
          JOptionPane.showMessageDialog(this, e.getMessage(),
              getTitle(), 0);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * After a cancel, a modified property panel is reloaded from attributeRecordSet. Errors are
   * ignored.
   */
  protected void afterCancel() {
    try {
      if (propertyPanel.isModified()) {
        propertyPanel.load(attributeRecordSet);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Loads the prepareData slots into the lookup sets and applies configuration: tabs, combos,
   * default grade, item tree, highlighted labels, privilege locks and address controls.
   */
  @Override
  protected void prepared(Object parameter) {
    DataSetHelper.loadFromRecordSet(booleanCodeDataSet, ((RecordSet[]) parameter)[0]);
    DataSetHelper.loadFromRecordSet(prsnlStatusDataSet, ((RecordSet[]) parameter)[1]);
    DataSetHelper.loadFromRecordSet(idTypeDataSet, ((RecordSet[]) parameter)[2]);
    DataSetHelper.loadFromRecordSet(genderDataSet, ((RecordSet[]) parameter)[3]);
    DataSetHelper.loadFromRecordSet(custStatusDataSet, ((RecordSet[]) parameter)[4]);
    DataSetHelper.loadFromRecordSet(cstLvlDataSet, ((RecordSet[]) parameter)[5]);
    DataSetHelper.loadFromRecordSet(ccrLvlDataSet, ((RecordSet[]) parameter)[6]);
    DataSetHelper.loadFromRecordSet(incLvlDataSet, ((RecordSet[]) parameter)[7]);
    DataSetHelper.loadFromRecordSet(acadDegDataSet, ((RecordSet[]) parameter)[8]);
    DataSetHelper.loadFromRecordSet(occupationDataSet, ((RecordSet[]) parameter)[9]);
    DataSetHelper.loadFromRecordSet(stationPhraseDataSet, ((RecordSet[]) parameter)[10]);
    DataSetHelper.loadFromRecordSet(jobPosPhraseDataSet, ((RecordSet[]) parameter)[11]);
    DataSetHelper.loadFromRecordSet(custGrdDataSet, ((RecordSet[]) parameter)[12]);
    RecordSet itemSet = ((RecordSet[]) parameter)[13];

    DataSetHelper.loadFromRecordSet(itemDataSet, itemSet);
        
    // Without interest items the item tab is removed.
    int itemContactInfoPanelIndex = tabbedPane.indexOfComponent(custItemPanel);
    if (itemSet.recordCount() == 0) {
      if (itemContactInfoPanelIndex >= 0) {
        tabbedPane.removeTabAt(itemContactInfoPanelIndex);
      }
    }
    DataSetHelper.loadFromRecordSet(unitHierDataSet, ((RecordSet[]) parameter)[14]);
    DataSetHelper.loadFromRecordSet(cardStatusDataSet, ((RecordSet[]) parameter)[15]);
    DataSetHelper.loadFromRecordSet(cardTypeDataSet, ((RecordSet[]) parameter)[16]);
    DataSetHelper.loadFromRecordSet(area1PhraseDataSet, ((RecordSet[]) parameter)[17]);
    DataSetHelper.loadFromRecordSet(area2PhraseDataSet, ((RecordSet[]) parameter)[18]);
    DataSetHelper.loadFromRecordSet(addressDataSet2, ((RecordSet[]) parameter)[19]);
    DataSetHelper.loadFromRecordSet(custTypeDataSet, ((RecordSet[]) parameter)[20]);
    DataSetHelper.loadFromRecordSet(bhdyCalDataSet, ((RecordSet[]) parameter)[21]);
    RecordSet customerAttSet = ((RecordSet[]) parameter)[23];
        
    // The external type list gets an extra row whose CODE is assigned null, giving it a blank
    // entry.
    DataSetHelper.loadFromRecordSet(attachmentDataSet, customerAttSet);
    attachmentDataSet.insertRow(false);
    attachmentDataSet.setAssignedNull("CODE");
    attachmentDataSet.post();
        
    DataSetHelper.loadFromRecordSet(eaTypeDataSet, ((RecordSet[]) parameter)[24]);
    // Slot 14, the hierarchies, is read again here to fill the search and filter combos.
    RecordSet custGrdRs = ((RecordSet[]) parameter)[14];

    Vector<CodeValue> unitLevels = new Vector<CodeValue>();
    for (int i = 0; i < custGrdRs.recordCount(); i++) {
      unitLevels.add(new CodeValue(custGrdRs.getRecord(i).getField("UNIT_HIER_ID").getString(), custGrdRs.getRecord(i)
          .getField("UNIT_HIER_NAME").getString()));
    }
    searchTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(unitLevels));
    levelBox.setModel(new DefaultComboBoxModel<CodeValue>(unitLevels));

    // Without both grade editing and rating rights, the grade combo is disabled and excluded from
    // updateEditState. With brand control on, brand grades become read-only as well.
    if (!canEditGrade || !canRate) {
      bhdyCombo.setEnabled(false);
      masterComponents.put(bhdyCombo, false);
      if (brandControlEnabled) {
        brandDataSet.getColumn("CUST_GRD_NAME").setReadOnly(true);
      }
    }

    // Without brand control the brand tab is removed.
    int brandInfoPanelIndex = tabbedPane.indexOfComponent(brandPanel);
    if (!brandControlEnabled) {
      if (brandInfoPanelIndex >= 0) {
        tabbedPane.removeTabAt(brandInfoPanelIndex);
      }
    }

    // The search field uses the same character case and length as the CUST_NUM column.
    custNumSearchField.setDocument(new DBPlainDocument(masterDataSet.getColumn("CUST_NUM").getCharacterCase(), masterDataSet
        .getColumn("CUST_NUM").getPrecision()));

    RecordSet crsResult = ((RecordSet[]) parameter)[12];

    gradePattern = SysParameterHelper.getValue("CUSTOMER_INITIAL_GRADE");

    // The initial grade is the pattern table's value for no key.
    defaultGrade = new PatternedCodeTable(gradePattern).get(null, null);

    // Without a configured initial grade, fall back to the grade with the lowest value
    if (defaultGrade == null || defaultGrade.length() == 0) {
      // For example, grades A, B and C with GRD_VAL 3, 1 and 2 give B. On ties the earlier grade
      // wins, because only a strictly smaller value replaces it.
      if (crsResult.recordCount() > 0) {
        BigDecimal refValue = crsResult.getRecord(0).getField("GRD_VAL").getNumber();
        defaultGrade = crsResult.getRecord(0).getField("CUST_GRD").getString();

        for (int i = 1; i < crsResult.recordCount(); i++) {
          Record record = crsResult.getRecord(i);
          BigDecimal value = record.getField("GRD_VAL").getNumber();

          if (refValue.compareTo(value) > 0) {
            refValue = value;
            defaultGrade = record.getField("CUST_GRD").getString();
          }
        }
      }
    }

    checkTreeManager = new CheckTreeManager(itemTree);

    // Tree checks are written into itemDataSet.CHECKED, whose change listener then adds or removes
    // custItemDataSet rows. Nothing is written while the tree is disabled or treeUpdating is set.
    checkTreeManager.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

      public void valueChanged(TreeSelectionEvent event) {

        if (!itemTree.isEnabled()) {
          return;
        }

        if (treeUpdating) {
          return;
        }

        DataRow dummy = new DataRow(itemDataSet, new String[] {"ITEM_TYPE","ITEM_CODE"});
        for (TreePath each : event.getPaths()) {

          DefaultMutableTreeNode node = (DefaultMutableTreeNode) each.getLastPathComponent();

          CustItemNodeInfo nodeInfo = (CustItemNodeInfo) node.getUserObject();
                    
          // Group headers have no item code and are skipped.
          if (nodeInfo.itemCode.length() == 0) {
            continue;
          }

          dummy.setString("ITEM_TYPE", nodeInfo.itemType);
          dummy.setString("ITEM_CODE", nodeInfo.itemCode);

          // Each changed path sets CHECKED to whether that path is now checked, so both ticks and
          // unticks are handled.
          if (itemDataSet.locate(dummy, Locate.FIRST)) {
            if (checkTreeManager.getSelectionModel().isPathSelected(each)) {
              itemDataSet.setBoolean("CHECKED", true);
            } else {
              itemDataSet.setBoolean("CHECKED", false);
            }
          }
        }
      }
    });

    // Builds the tree now that the items and the check manager both exist.
    buildItemTree();

    // When the default hierarchy is among the combo items, it is preselected in both combos.
    if (defaultUnitHierId != null && defaultUnitHierId.length() > 0) {
      for (int i = 0; i < searchTypeCombo.getItemCount(); i++) {
        if (defaultUnitHierId.equals(((CodeValue) searchTypeCombo.getItemAt(i)).code)) {
          searchTypeCombo.setSelectedIndex(i);
          levelBox.setSelectedIndex(i);
          break;
        }
      }
    }

    // Without auto numbering, the code and number captions are highlighted as required.
    if (!autoNumbering) {
      custCodeLabel.setForeground(SystemColor.activeCaption);
      custNumLabel.setForeground(SystemColor.activeCaption);
    }

    if (highlightFields != null && highlightFields.length() > 0) {
      final Object[][] mapping = {
          { "CUST_CODE", custCodeLabel },
          { "CUST_NUM", custNumLabel },
          { "CUST_NAME", custNameLabel },
          { "CST_ADD_UP", cstAddUpLabel },
          { "PNT_ADD_UP", pntAddUpLabel },
          { "PNT_AVL", lastTxValLabel },
          { "PORTRAIT", portraitLabel },
          { "SURNAME", surnameLabel },
          { "GIVEN_NAME", givenNameLabel },
          { "GENDER", genderLabel },
          { "SEQ_NUM", seqNumLabel },
          { "ID_TYPE", idTypeLabel },
          { "ID_NUM", idNumLabel },
          { "SHARED", sharedLabel },
          { "PRSNL_STATUS", prsnlStatusLabel },
          { "OFFICE_NUM", officeNumLabel },
          { "MOBILE_NUM", mobileNumLabel },
          { "HOME_NUM", homeNumLabel },
          { "FAX_NUM", faxNumLabel },
          { "EMAIL_ADDR", emailAddrLabel },
          { "IM_ID", imIdLabel },
          { "POSTCODE", postCodeLabel },
          { "PROVINCE", provinceLabel },
          { "CITY", cityLabel },
          { "DISTRICT", districtLabel },
          { "ADDRESS", addressLabel },
          { "UNIT_HIER_NAME", unitHierLabel },
          { "CUST_TYPE", custTypeLabel },
          { "BIRTHDAY", birthdayLabel },
          { "OCCUPATION", occupationLabel },
          { "ACAD_DEG", acadDegLabel },
          { "JOB_POS", jobPosLabel },
          { "STATION", stationLabel },
          { "COMPANY", companyLabel },
          { "INC_LVL", incLvlLabel },
          { "CST_LVL", cstLvlLabel },
          { "CCR_LVL", ccrLvlLabel },
          { "SMS_ENABLED", smsEnabledLabel },
          { "DAY_1", impDate1Label },
          { "DAY_2", impDate2Label },
          { "AREA_1", area1Label },
          { "AREA_2", area2Label },
          { "ITDR_NUM", itdrNumLabel },
          { "REG_DATE", regDateLabel },
          { "CUST_STATUS", custStatusLabel },
          { "BOOKER_CODE", bookerCodeLabel },
          { "SV_UNIT_CODE", svUnitCodeLabel },
          { "WAITER_CODE", waiterCodeLabel },
          { "CUST_GRD", custGrdLabel },
          { "DISC_RATE", discRateLabel }
      };

      HashMap<String, JLabel> labelMap = new HashMap<String, JLabel>();
      for (int i = 0; i < mapping.length; i++) {
        labelMap.put(mapping[i][0].toString(), (JLabel) mapping[i][1]);
      }

      // Labels of listed required fields are highlighted, and names without a label mapping are
      // ignored. For example, MOBILE_NUM;ID_NUM colours both labels.
      for (String each : highlightFields.split(";")) {
        if (each.length() != 0 && labelMap.containsKey(each)) {
          labelMap.get(each).setForeground(SystemColor.activeCaption);
        }
      }
    }

    // Entries look like "FIELD1+FIELD2=PERMISSION"; fields are disabled when the permission is missing
    if (criticalFields != null && criticalFields.length() > 0) {

      // For example, with MOBILE_NUM+EMAIL_ADDR=PRIV_A, a user without PRIV_A gets both fields
      // locked through fieldEnabledMap, which showRowStatus applies.
      String[] mappings = criticalFields.split(";");
      VariantHolder holder = new VariantHolder();
      for (String mapping : mappings) {

        String[] temp = mapping.split("=");

        String target = temp[1];
        String[] fields = temp[0].split("\\+");

        if (!SysUserPaHelper.validate(null, target, Global.GLOBAL_ID, holder)) {
          for (String field : fields) {
            fieldEnabledMap.put(field, false);
          }
        }

      }
    }

    // Address editors are excluded from enabling when manual editing is off, multi-address editing
    // is on, or the user lacks the address right. The address button is excluded only in the
    // latter two cases.
    if (addressManualEditingDisabled || autoSaveEnabled || !allowAddressEdit) {
      for (DataSetAware component : new DataSetAware[] { provinceField, cityField, districtField, postCodeField, addressField }) {
        masterComponents.put(component, false);
      }

      if (autoSaveEnabled || !allowAddressEdit) {
        masterComponents.put(addressButton, false);
      }

    }

    // Without multi-address editing, the address toolbar button and the separator before it are
    // hidden.
    if (!autoSaveEnabled) {
      mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(addLineButton) - 1).setVisible(false);
      addLineButton.setVisible(false);
    }
  }

  /**
   * Binds value pickers to the filter conditions for codes. A single pick gives a string, and
   * several picks give a string array.
   */
  @Override
  protected void prepareConditions() {

    ConditionItemsHelper.bindPicker(conditionItems, new String[] { "CUST_CODE", "SV_UNIT_CODE", "REG_UNIT_CODE", "BOOKER_CODE",
        "WAITER_CODE", "OPR_CODE", "CHKR_NUM" }, new ConditionValuePickable() {

      public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {

        Object output = null;
        RecordSet rs;

        if (conditionItem.name.equals("SV_UNIT_CODE")) {

          if ((rs = SysOwnerUnitSelectDialog.select(CustomerFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv(
              "OWNER_ID"), "SH", null, true, true)) != null) {

            if (rs.recordCount() > 1) {
              output = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) output)[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
              }
            } else {
              output = rs.getRecord(0).getField("UNIT_CODE").getString();
            }

          }

        } else if (conditionItem.name.equals("REG_UNIT_CODE")) {

          if ((rs = SysUnitSelectDialog.select(CustomerFrame.this, "VE", null, true, true)) != null) {

            if (rs.recordCount() > 1) {
              output = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) output)[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
              }
            } else {
              output = rs.getRecord(0).getField("UNIT_CODE").getString();
            }

          }

        } else if (conditionItem.name.equals("BOOKER_CODE") || conditionItem.name.equals("WAITER_CODE")) {

          if ((rs = SysOwnerPersonnelSelectDialog.select(CustomerFrame.this, (BigDecimal) Consumer.getDefaultConsumer()
              .getEnv("OWNER_ID"), "US", null, true, true)) != null) {

            if (rs.recordCount() > 1) {
              output = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) output)[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
              }
            } else {
              output = rs.getRecord(0).getField("PRSNL_CODE").getString();
            }

          }
        } else if (conditionItem.name.equals("CUST_CODE")) {
          if ((rs = SysPersonnelSelectDialog.select(CustomerFrame.this, null, true, true)) != null) {

            if (rs.recordCount() > 1) {
              output = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) output)[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
              }
            } else {
              output = rs.getRecord(0).getField("PRSNL_CODE").getString();
            }

          }
        } else if (conditionItem.name.equals("OPR_CODE")) {
          if ((rs = SysPersonnelSelectDialog.select(CustomerFrame.this, "US", null, true, true)) != null) {

            if (rs.recordCount() > 1) {
              output = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) output)[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
              }
            } else {
              output = rs.getRecord(0).getField("PRSNL_CODE").getString();
            }

          }
        }

        // Returns true with the value set when something was picked, and false when the dialog was
        // cancelled or the condition has no branch here.
        if (output != null) {
          value.value = output;
        }

        if (output != null) {
          return true;
        }

        return false;
      }
    });
  }

  /**
   * Shop of this machine's register, fetched in prepareData and used to preset the service unit on
   * new rows.
   */
  private Record shopRecord = null;

  /**
   * Resolves a typed customer code against personnel. A matching personnel fills CUST_ID, name,
   * number and shared personnel columns; an unknown code starts a new personnel unless auto
   * numbering requires an existing one.
   */
  private class MasterDataSetCustCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) throws Exception {
      if (suppressListeners) {
        return;
      }
      
      // The code rule applies only when the trimmed value differs from the current CUST_CODE, and
      // a mismatch throws before any lookup.
      if (custCodeRegex != null && custCodeRegex.length() > 0 && !masterDataSet.getString("CUST_CODE").equals(value.getString().trim())) {
        compiledCustCodePattern = Pattern.compile(custCodeRegex);
        if (!compiledCustCodePattern.matcher(value.getString().trim()).matches()) {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
              DataModel.getDefault().getCaption("CUST.CUST_CODE")
          ));
        }
      }

      // An empty code is stored as null and clears CUST_ID.
      if (value.getString().length() == 0) {
        value.setNull(1);
        ds.setAssignedNull("CUST_ID");
      } else {
        try {
          SysPersonnel personnelBroker = (new com.jalratro.econnect.rmi.RMIProxy(Consumer.
              getDefaultConsumer().getSession())).newStub(SysPersonnel.class);

          VariantHolder holder = new VariantHolder();
          TransientRecordSet tempListRS;

          tempListRS = new TransientRecordSet();
          holder.value = tempListRS;

          VariantHolder message = new VariantHolder();

          RecordSet listRS;
          if (personnelBroker.get(value.getString(), holder, message)) {
            listRS = (RecordSet) holder.value;
            Record personnelRec = ( ( (RecordSet) holder.value).getRecord(0));

            // suppressListeners is raised while copying, so the listeners guarded by it do not
            // react to these writes.
            suppressListeners = true;
            try {
              ds.setBigDecimal("CUST_ID", listRS.getRecord(0).getField("PRSNL_ID").getNumber());
              ds.setString("CUST_NAME", listRS.getRecord(0).getField("FULL_NAME").getString());
              if (!autoNumbering) {
                ds.setString("CUST_NUM", value.getString());
              }
              // Copies each personnel field that has a same-named master column, except the ids,
              // code, name and operator fields, converted to the column's type.
              for (int i = 0; i < personnelRec.fieldCount(); i++) {
                String fieldName = personnelRec.getFormat().getFields().get(i).getName();
                if (!fieldName.equals("PRSNL_ID") && !fieldName.equals("PRSNL_CODE") && !fieldName.equals("FULL_NAME") &&
                    !fieldName.equals("OPR_ID") && !fieldName.equals("OPR_CODE") && !fieldName.equals("OPR_NAME") &&
                    !fieldName.equals("UPD_TIME") && ds.hasColumn(fieldName) != null) {
                  ds.setVariant(fieldName, DataSetHelper.getValueFromField(
                      ds.getColumn(fieldName).getDataType(),
                      personnelRec.getField(fieldName)));
                }
              }
            } finally {
              suppressListeners = false;
            }
          } else {
            // When the code is not found, auto numbering makes it an error. Otherwise CUST_ID and
            // CUST_NAME are cleared and the code becomes the number.
            if (autoNumbering) {
              throw new Exception((String) message.value);
            } else {
              ds.setAssignedNull("CUST_ID");
              ds.setString("CUST_NUM", value.getString());
              ds.setAssignedNull("CUST_NAME");
            }
          }
        }
        catch (Exception ex) {
          // Errors surface as a DataAwareException on custCodeField.
          throw new DataAwareException(1004,
                                       ex.getMessage(), column, custCodeField);
        }
      }
      // Refreshes the footer hints, which depend on CUST_ID.
      showRowStatus();
    }
  }

  /**
   * Picks one personnel and returns its code, which the change listener above resolves. Cancelling
   * returns null.
   */
  private class MasterDataSetCustCodeColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet ds, Column column) {
      RecordSet personnelRS;
      if ( (personnelRS = SysPersonnelSelectDialog.select(CustomerFrame.this, null,
          false, false)) != null) {
        Variant value = new Variant(Variant.STRING);
        value.setString(personnelRS.getRecord(0).getField("PRSNL_CODE").getString());
        return value;
      } else {
        return null;
      }
    }
    
  }

  /**
   * Fetches the master grade's DISC_RATE. A lookup that returns false changes nothing, while
   * exceptions become a DataAwareException on the grade combo.
   */
  private class MasterDataSetCustGrdColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant value) {
      if (suppressListeners) {
        return;
      }
      
      CustomerGrade broker = (new RMIProxy(Consumer.
          getDefaultConsumer().getSession())).newStub(CustomerGrade.class);

      VariantHolder holder = new VariantHolder();
      TransientRecordSet tempListRS = new TransientRecordSet();
      holder.value = tempListRS;

      VariantHolder message = new VariantHolder();
      try {
        RecordSet listRS;
        if (broker.get(value.getString(), holder, message)) {
          listRS = (RecordSet) holder.value;
          ds.setBigDecimal("DISC_RATE", listRS.getRecord(0).getField("DISC_RATE").getNumber());
        }
      }
      catch (Exception ex) {
        throw new DataAwareException(1004, ex.getMessage(), column, bhdyCombo);
      }
    }
  }

  /**
   * Fills defaults into a newly inserted customer row.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet ds) {
      // The hierarchy is set to the configured default, or else to the first row of
      // unitHierDataSet; it is left unset when there are no hierarchies.
      if (!unitHierDataSet.isEmpty()) {
        // Get default hierachy id
        if (defaultUnitHierId != null && defaultUnitHierId.trim().length() > 0) {
          ds.setString("UNIT_HIER_ID", defaultUnitHierId);
        } else {
          unitHierDataSet.first();
          ds.setString("UNIT_HIER_ID", unitHierDataSet.getString("UNIT_HIER_ID"));
        }
      }
      
      // Set default customer grade id
      if ((defaultGrade == null || defaultGrade.length() == 0) && bhdyCombo.getItemCount() >
          0) {
        // Without a default grade, the grade combo's first item is selected instead.
        bhdyCombo.setSelectedIndex(0);
      } else {
        if (defaultGrade != null && defaultGrade.length() > 0) {
          ds.setString("CUST_GRD", defaultGrade);
        }
      }

      // All item checks are cleared and merged, so a new customer starts with none.
      itemDataSet.first();
      while (itemDataSet.inBounds()) {
        itemDataSet.setBoolean("CHECKED", false);
        itemDataSet.next();
      }
      itemDataSet.mergeChanges(true);
      itemDataSet.first();
      
      // Clear property value
      try {
        propertyPanel.load(null);
      } catch (Exception ex) {
        // Ignore
      }
      
      // Load template customer record for field values
      BigDecimal ownerId = masterDataSet.getBigDecimal("OWNER_ID");
      // The template record for this owner is fetched once, cached, and reused for later inserts.
      Record record = null;
      
      // 1. Find template record from cache
      if (!ownerTemplateCache.containsKey(ownerId)) {
        // 2. If the above step is not succeeded, find from database
        String templetCustomerCode;
        String templetDomainId;
        // The current owner's parameters are read directly; another owner's are read through
        // getValueByEnv with its OWNER_ID.
        if (ownerId.compareTo(
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")) == 0) {
          templetCustomerCode = SysParameterHelper.getValue("TEMPLET_CUSTOMER_CODE");
          templetDomainId = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
        } else {
          HashMap constParams = new HashMap();
          constParams.put("OWNER_ID", ownerId);
          templetCustomerCode = SysParameterHelper.getValueByEnv("TEMPLET_CUSTOMER_CODE", constParams);
          templetDomainId = SysParameterHelper.getValueByEnv("TEMPLET_DOMAIN_ID", constParams);
        }
        
        try {
          if (templetCustomerCode.length() > 0) {
            VariantHolder holder = new VariantHolder();
            VariantHolder message = new VariantHolder();
            RecordSet recordSet;
            
            BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            
            // A template domain, when configured, replaces the unit id used to fetch the template
            // customer.
            if (templetDomainId.length() > 0) {
              SysDomain domainBroker = (new com.jalratro.econnect.rmi.RMIProxy(Consumer.
                  getDefaultConsumer().getSession())).newStub(SysDomain.class);
              
              holder.value = new TransientRecordSet();
              if (domainBroker.get(templetDomainId, holder, message)) {
                recordSet = (RecordSet) holder.value;
                unitId = recordSet.getRecord(0).getField("UNIT_ID").getNumber();
              }
            }
            
            holder.value = new TransientRecordSet();
            SysPersonnel personnelBroker = (new com.jalratro.econnect.rmi.RMIProxy(Consumer.
                getDefaultConsumer().getSession())).newStub(SysPersonnel.class);
            // The template code resolves to a personnel id, and the template customer is read with
            // that id and the unit id.
            if (personnelBroker.get(templetCustomerCode, holder, message)) {
              recordSet = (RecordSet) holder.value;
              BigDecimal customerId = recordSet.getRecord(0).getField("PRSNL_ID").getNumber();

              Customer customerBroker = (new com.jalratro.econnect.rmi.RMIProxy(Consumer.
                  getDefaultConsumer().getSession())).newStub(Customer.class);
              TransientRecordSet[] rsPack = new TransientRecordSet[3];
              rsPack[0] = new TransientRecordSet();
              holder.value = rsPack;
              if (customerBroker.get(new Object[] {customerId, unitId}, holder, message)) {
                recordSet = ((RecordSet[]) holder.value)[0];
                record = recordSet.getRecord(0);
              }
            }
          }
          // The result is cached, even when it is null because no template exists. An exception
          // skips caching, so the next insert tries again.
          ownerTemplateCache.put(ownerId, record);
        } catch (Exception ex) {
          // Ignore
        }
      } else {
        // 3. If template exists in cache, grab it
        record = ownerTemplateCache.get(ownerId);
      }
      
      if (record != null) {
        // Assign value from template record to fields
        for (int i = 0; i < record.fieldCount(); i++) {
          String fieldName = record.getFormat().getFields().get(i).getName();
          // Template values are copied except for identity, hierarchy, portrait, birthday, linked
          // people and units, operator, totals, rating and card fields, and only into
          // non-calculated columns.
          if (!fieldName.equals("CUST_ID") && !fieldName.equals("CUST_CODE") &&
              !fieldName.equals("CUST_NUM") && !fieldName.equals("CUST_NAME") &&
              !fieldName.equals("UNIT_HIER_ID") && !fieldName.equals("PORTRAIT") &&
              !fieldName.equals("BIRTHDAY") && !fieldName.equals("LNR_BHDT") &&
              !fieldName.equals("REG_UNIT_ID") && !fieldName.equals("REG_UNIT_CODE") &&
              !fieldName.equals("REG_UNIT_NAME") && !fieldName.equals("BOOKER_ID") &&
              !fieldName.equals("BOOKER_CODE") && !fieldName.equals("BOOKER_NAME") &&
              !fieldName.equals("SV_UNIT_ID") && !fieldName.equals("SV_UNIT_CODE") &&
              !fieldName.equals("SV_UNIT_NAME") && !fieldName.equals("WAITER_ID") &&
              !fieldName.equals("WAITER_CODE") && !fieldName.equals("WAITER_NAME") &&
              !fieldName.equals("OPR_ID") && !fieldName.equals("OPR_CODE") &&
              !fieldName.equals("OPR_NAME") && !fieldName.equals("UPD_TIME") &&
              !fieldName.equals("CST_ADD_UP") && !fieldName.equals("PNT_ADD_UP") &&
              !fieldName.equals("PNT_AVL") && !fieldName.equals("BS_DA_ID") &&
              !fieldName.equals("LAST_TX_DATE") && !fieldName.equals("LAST_TX_VAL") &&
              !fieldName.equals("TX_FREQ") && !fieldName.equals("RATING_DATE") &&
              !fieldName.equals("RATING_PNT") && !fieldName.equals("CARD_NUM")){
            Column col = ds.hasColumn(fieldName);
            if (col != null &&
                col.getCalcType() == 0) {
              ds.setVariant(fieldName, DataSetHelper.getValueFromField(
                  ds.getColumn(fieldName).getDataType(),
                  record.getField(fieldName)));
            }
          }
        }
      }
      
      // The booker defaults to the current user and the service unit to this machine's shop.
      // suppressListeners is restored to its previous value afterwards.
      boolean oldSuppressStatus = suppressListeners;
      suppressListeners = true;
      try {
        ds.setBigDecimal("BOOKER_ID", ((BigDecimal) Consumer.getDefaultConsumer().getEnv("USER_ID")));
        ds.setString("BOOKER_CODE", ((String) Consumer.getDefaultConsumer().getEnv("USER_CODE")));
        ds.setString("BOOKER_NAME", ((String) Consumer.getDefaultConsumer().getEnv("USER_NAME")));
        
        if (shopRecord != null) {
          ds.setBigDecimal("SV_UNIT_ID", shopRecord.getField("SHOP_ID").getNumber());
          ds.setString("SV_UNIT_CODE", shopRecord.getField("SHOP_NUM").getString());
          ds.setString("SV_UNIT_NAME", shopRecord.getField("SHOP_NAME").getString());
        }
      } finally {
        suppressListeners = oldSuppressStatus;
      }
    }
  }

  /**
   * Reacts to a new external customer type: brand rows are cleared, then the grade and brand rows
   * come from the type's definition.
   */
  private class MasterDataSetExCustTypeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) {
      if (suppressListeners) {
        return;
      }
      
      // Deletion is enabled just long enough to clear the brand rows, then reset to its previous
      // setting.
      boolean oldBrDsEnDlSt = brandDataSet.isEnableDelete();
      brandDataSet.setEnableDelete(true);
      try {
        brandDataSet.deleteAllRows();
      } finally {
        brandDataSet.setEnableDelete(oldBrDsEnDlSt);
      }
      
      // A blank type is stored as null and clears CUST_GRD.
      if (value.getString().length() == 0) {
        value.setNull(1);
        ds.setAssignedNull("CUST_GRD");
      } else {
        // The definition is applied only while the customer has no consumption and no points.
        if (ds.getBigDecimal("CST_ADD_UP").compareTo(BigDecimal.ZERO) == 0 &&
            ds.getBigDecimal("PNT_ADD_UP").compareTo(BigDecimal.ZERO) == 0) {
          try {
            ExternalCustomerDefinition custType = (
                new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                newStub(ExternalCustomerDefinition.class);
            VariantHolder holder = new VariantHolder();
            TransientRecordSet tempListRS = new TransientRecordSet();
            holder.value = tempListRS;
            VariantHolder message = new VariantHolder();
            RecordSet listRS;
            if (custType.get(value.getString(), holder, message)) {
              listRS = (RecordSet) holder.value;
              ds.setString("CUST_GRD", listRS.getRecord(0).getField("CUST_GRD").getString());
              
              // With brand control on, each brand mapped to the type is added with its grade
              // unless a row for it already exists. CUST_GRD is set after BRAND_ID, so the mapped
              // grade replaces whatever the brand id listener assigned.
              if (brandControlEnabled) {
                ExternalCustomerBrandMap brand = (
                    new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                    newStub(ExternalCustomerBrandMap.class);
                holder = new VariantHolder();
                tempListRS = new TransientRecordSet();
                holder.value = tempListRS;
                HashMap listConst = new HashMap();
                ConditionTree listFilter = new ConditionTree();
                ConditionJointNode root = new ConditionJointNode("AND");
                listFilter.setRoot(root);
                ConditionLeafNode filter = new ConditionLeafNode("EX_CUST_TYPE", 22,
                    "=");
                filter.setString(value.getString());
                listFilter.addChildLast(listFilter.getRoot(), filter);
                listConst.put("filter", listFilter);
                if (brand.list(listConst, holder, message)) {
                  listRS = (RecordSet) holder.value;
                  String brandId;
                  DataRow lookupRow = new DataRow(brandDataSet, "BRAND_ID");
                  for (int i = 0; i < listRS.recordCount(); i++) {
                    brandId = listRS.getRecord(i).getField("BRAND_ID").getString();

                    lookupRow.setString("BRAND_ID", brandId);
                    if (!brandDataSet.locate(lookupRow, Locate.FIRST)) {
                      brandDataSet.insertRow(false);
                      brandDataSet.setString("BRAND_ID",
                                               listRS.getRecord(i).getField(
                          "BRAND_ID").getString());
                      brandDataSet.setString("CUST_GRD",
                                               listRS.getRecord(i).getField(
                          "CUST_GRD").getString());
                    }
                  }
                  brandDataSet.post();
                }
              }
            }
          }
          catch (Exception ex) {
            // Ignore
          }
        }
      }
      // Refreshes the detail status after the brand rows change.
      showDetailStatus();
    }
  }

  /**
   * Picks one EX_CUST_TYPE code. Cancelling returns null.
   */
  private class MasterDataSetExCustTypeCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet ds, Column column) {
      RecordSet codeRS;
      if ( (codeRS = SysCodeHelper.select(CustomerFrame.this,
          "EX_CUST_TYPE", false)) != null) {
        Variant value = new Variant(Variant.STRING);
        value.setString(codeRS.getRecord(0).getField("CODE").getString());
        return value;
      } else {
        return null;
      }
    }
  }

  /**
   * Fax numbers go through the office number check.
   */
  private class MasterDataSetFaxNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) throws Exception {
      ds.getColumn("OFFICE_NUM").getColumnChangeListener().validate(ds, column, value);
    }
  }

  /**
   * Home numbers go through the office number check.
   */
  private class MasterDataSetHomeNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) throws Exception {
      ds.getColumn("OFFICE_NUM").getColumnChangeListener().validate(ds, column, value);
    }
  }

  /**
   * Resolves the introducer number to ITDR_ID and ITDR_NAME among customers of the row's owner. A
   * blank number clears both.
   */
  private class MasterDataSetItdrNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) {
      if (suppressListeners) {
        return;
      }
      if (value.getString().trim().equals("")) {
        value.setNull(1);
        ds.setAssignedNull("ITDR_ID");
        ds.setAssignedNull("ITDR_NAME");
      } else {
        Customer customerBroker = (new com.jalratro.econnect.rmi.RMIProxy(Consumer.
            getDefaultConsumer().getSession())).newStub(Customer.class);

        VariantHolder holder = new VariantHolder();
        TransientRecordSet[] rsPack = new TransientRecordSet[3];
        rsPack[0] = new TransientRecordSet();
        holder.value = rsPack;
        VariantHolder message = new VariantHolder();

        try {
          RecordSet itdrRecSet;
          if (customerBroker.get(new Object[] {value.getString(), ds.
                                 getBigDecimal("OWNER_ID")}, holder, message)) {
            itdrRecSet = ((RecordSet[]) holder.value)[0];
            ds.setBigDecimal("ITDR_ID", itdrRecSet.getRecord(0).getField("CUST_ID").getNumber());
            ds.setString("ITDR_NAME", itdrRecSet.getRecord(0).getField("CUST_NAME").
                         getString());
          } else {
            throw new Exception((String) message.value);
          }
        }
        catch (Exception ex) {
          throw new DataAwareException(1004,
                                       ex.getMessage(), column, itdrNumField);
        }
      }
    }
  }
  
  /**
   * Containers that loadLayout clears.
   */
  private ArrayList<Component> layoutComponents = new ArrayList<Component>();
  /**
   * Components by name, including the TabDescriptor entries, used by loadLayout.
   */
  private HashMap<String, Component> componentsByName = new HashMap<String, Component>();

  // Cards data set
  private StorageDataSet cardDataSet;

  // Customer Interest Item data set
  private StorageDataSet custItemDataSet;

  /**
   * Same object as brandDataSet.
   */
  private StorageDataSet custBrandDataSet;

  /**
   * Same button as mainToolBarButtonFirst.
   */
  private JButton addLineButton;

  /**
   * While true, tree check changes are not written to itemDataSet.
   */
  private boolean treeUpdating = false;

  private JLabel itdrNumLabel;

  private JdbComboBox smsEnabledCombo;

  private JLabel smsEnabledLabel;

  private JPanel custSvcPaddingPanel;

  private JPanel custSvcPanel;

  private JButton mainToolBarButtonLast;
  // Widgets and data sets that the layout code builds (their declarations were missing).
  private JButton brandToolButtonFirst, custEaToolButtonFirst, custEaToolButtonSecond,
      custEaToolButtonThird, mainToolBarButtonFirst, mainToolBarButtonSecond,
      mainToolBarButtonThird, portraitToolButtonFirst, portraitToolButtonSecond,
      portraitToolButtonThird;
  private JComboBox<String> unitHierSearchCombo;
  private JLabel brandLineCountLabel, custEaLineCountLabel, exCustTypeLabel, imageLabel,
      inputCodeLabel, unitHierSearchLabel;
  private JPanel addressPanel, basicPaddingPanel, basicPanel, brandCountPanel, brandPanel,
      brandSouthFillPanel, brandSouthPanel, contactPanel, custAttrPaddingPanel,
      custCodePanel, custEaCountPanel, custEaPanel, custEaSouthFillPanel, custEaSouthPanel,
      custItemPanel, custMsgPanel, exCustTypePanel, portraitPanel;
  private JToolBar brandToolBar, custEaToolBar, portraitToolBar;
  private JdbButton addressButton, custCodeButton, exCustTypeButton;
  private JdbComboBox exCustTypeCombo, genderCombo, idTypeCombo, prsnlStatusCombo,
      sharedCombo;
  private JdbTextField cityField, custNumField, districtField, faxNumField, givenNameField,
      homeNumField, idNumField, imIdField, inputCodeField, mobileNumField, officeNumField,
      provinceField, seqNumField, surnameField;
  private PropertyListPanel custAttrValPanel;
  private StorageDataSet cardTypeDataSet;
  private TableScrollPane brandTablePane, custEaTablePane, portraitPane;

  private JButton brandToolButtonSecond;

  private StorageDataSet area2PhraseDataSet;

  private StorageDataSet area1PhraseDataSet;

  private StorageDataSet brandLookupDataSet;

  private StorageDataSet custTypeDataSet;

  private JPanel searchTrailingPanel;

  private StorageDataSet area2ItemSet;

  private StorageDataSet addressDataSet;

  private StorageDataSet addressDataSet2;

  private StorageDataSet contactDataSet;

  private JLabel eaLabel;

  /**
   * Picks a customer of the row's owner and returns its CUST_NUM for the introducer listener.
   * Cancelling returns null.
   */
  private class MasterDataSetItdrNumColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
            com.borland.dx.dataset.Column column) {
      BigDecimal ownerId;
      ownerId = dataSet.getBigDecimal("OWNER_ID");
      // Set the query ConditionTree
      ConditionTree conditionTree = new ConditionTree();
      conditionTree.clear();
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node;
      node = new ConditionLeafNode("OWNER_ID", 1, "=");
      node.setNumber(ownerId);
      conditionTree.addChildLast(conditionTree.getRoot(), node);
      RecordSet recordSet;
      if ((recordSet = CustomerSelectDialog.select(CustomerFrame.this, conditionTree, false, false)) != null) {
        Variant variant = new Variant(Variant.STRING);
        variant.setString(recordSet.getRecord(0).getField("CUST_NUM").getString());
        return variant;
      } else
        return null;
    }
  }

  /**
   * The mobile number has to match mobileNumPattern in full. The check is skipped while
   * buildingTree is set, for empty values, or when no pattern is configured.
   */
  private class MasterDataSetMobileNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (buildingTree || variant.getString().length() == 0 || mobileNumPattern.length() == 0)
        return;
      Pattern pattern = Pattern.compile(mobileNumPattern);
      if (!pattern.matcher(variant.getString()).matches())
        throw new DataSetException(DataModel.getDefault().getSentence("MSG_INVALID_MOBILE_NUMBER"));
    }
  }

  /**
   * The office number has to match filterText in full. The home and fax listeners call this one as
   * well.
   */
  private class MasterDataSetOfficeNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (buildingTree || variant.getString().length() == 0 || filterText.length() == 0)
        return;
      Pattern pattern = Pattern.compile(filterText);
      if (!pattern.matcher(variant.getString()).matches())
        throw new DataSetException(DataModel.getDefault().getSentence("MSG_INVALID_PHONE_NUMBER"));
    }
  }

  /**
   * Resolves the service unit code to SV_UNIT_ID and SV_UNIT_NAME through a unit of type SH. A
   * blank code clears both.
   */
  private class MasterDataSetSvUnitCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (buildingTree)
        return;
      if (variant.getString().trim().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("SV_UNIT_ID");
        dataSet.setAssignedNull("SV_UNIT_NAME");
      } else {
        SysUnitOfType sysUnit = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(SysUnitOfType.class);
        VariantHolder recordSetVH = new VariantHolder();
        recordSetVH.value = new TransientRecordSet();
        VariantHolder messageVH = new VariantHolder();
        try {
          if (!sysUnit.get(variant.getString(), "SH", recordSetVH, messageVH))
            throw new Exception((String) messageVH.value);
          else {
            RecordSet recordSet = (RecordSet) recordSetVH.value;
            Record recordUnit = recordSet.getRecord(0);
            dataSet.setBigDecimal("SV_UNIT_ID", recordUnit.getField("UNIT_ID").getNumber());
            dataSet.setString("SV_UNIT_NAME", recordUnit.getField("UNIT_NAME").getString());
          }
        } catch (Exception e) {
          throw (new DataAwareException(1004, e.getMessage(), column, svUnitCodeField));
        }
      }
    }
  }

  /**
   * Picks one SH unit of the current owner.
   */
  private class MasterDataSetSvUnitCodeColumnCustomEditListener implements
          com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
            com.borland.dx.dataset.Column column) {
      BigDecimal ownerId;
      ownerId = ((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      RecordSet recordSet;
      if ((recordSet = SysOwnerUnitSelectDialog.select(CustomerFrame.this, ownerId, "SH", null, false, true)) != null) {
        Variant variant = new Variant(Variant.STRING);
        variant.setString(recordSet.getRecord(0).getField("UNIT_CODE").getString());
        return variant;
      } else
        return null;
    }
  }

  /**
   * Sets OWNER_ID from the hierarchy. A blank value uses the session's owner, a known id uses its
   * ROOT_UNIT_ID, and an unknown id leaves OWNER_ID unchanged.
   */
  private class MasterDataSetUnitHierColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (buildingTree)
        return;
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setBigDecimal("OWNER_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      } else {
        DataRow row = new DataRow(unitHierDataSet, "UNIT_HIER_ID");
        row.setString("UNIT_HIER_ID", variant.getString());
        if (unitHierDataSet.locate(row, Locate.FIRST)) {
          dataSet.setBigDecimal("OWNER_ID", unitHierDataSet.getBigDecimal("ROOT_UNIT_ID"));
        }
      }
      // Refreshes the row status for the new owner.
      showRowStatus();
    }
  }

  /**
   * Resolves the waiter code to id and name among EM personnel. A blank code clears both.
   */
  private class MasterDataSetWaiterCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (buildingTree)
        return;
      if (variant.getString().trim().equals("")) {
        variant.setNull(1);
        dataSet.setAssignedNull("WAITER_ID");
        dataSet.setAssignedNull("WAITER_NAME");
      } else {
        SysPersonnelOfType sysWaiter = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(SysPersonnelOfType.class);
        VariantHolder recordSetVH = new VariantHolder();
        recordSetVH.value = new TransientRecordSet();
        VariantHolder messageVH = new VariantHolder();
        try {
          if (!sysWaiter.get(variant.getString(), "EM", recordSetVH, messageVH))
            throw new Exception((String) messageVH.value);
          else {
            RecordSet recordSet = (RecordSet) recordSetVH.value;
            dataSet.setBigDecimal("WAITER_ID", recordSet.getRecord(0).getField("PRSNL_ID").getNumber());
            dataSet.setString("WAITER_NAME", recordSet.getRecord(0).getField("FULL_NAME").getString());
          }
        } catch (Exception e) {
          throw new DataAwareException(1004, e.getMessage(), column, waiterCodeField);
        }
      }
    }
  }

  /**
   * With a service unit set, picks one of its employees by EMPL_CODE; otherwise picks one EM
   * personnel of the current owner.
   */
  private class MasterDataSetWaiterCodeCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
            com.borland.dx.dataset.Column column) {
      if (!masterDataSet.isNull("SV_UNIT_ID")) {
        RecordSet recordSet;
        if ((recordSet = ShopEmployeeSelectDialog.select(CustomerFrame.this,
                masterDataSet.getBigDecimal("SV_UNIT_ID"), null, false, true)) != null) {
          Variant variant = new Variant(Variant.STRING);
          variant.setString(recordSet.getRecord(0).getField("EMPL_CODE").getString());
          return variant;
        } else {
          return null;
        }
      } else {
        BigDecimal ownerId;
        ownerId = ((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
        RecordSet recordSet;
        if ((recordSet = SysOwnerPersonnelSelectDialog.select(CustomerFrame.this, ownerId, "EM", null, false, false)) != null) {
          Variant variant = new Variant(Variant.STRING);
          variant.setString(recordSet.getRecord(0).getField("PRSNL_CODE").getString());
          return variant;
        } else {
          return null;
        }
      }
    }
  }

  /**
   * Shows a brand row only when its BRAND_ID is in the brand lookup list; other rows are filtered
   * out of view.
   */
  private class CustBrandDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow row, RowFilterResponse listener) {
      DataRow addressRow = new DataRow(addressDataSet2, "BRAND_ID");

      /* Set up the empty row */
      addressRow.setString("BRAND_ID", row.getString("BRAND_ID"));

      if (addressDataSet2.locate(addressRow, Locate.FIRST))
        listener.add();
      else
        listener.ignore();
    }
  }

  /**
   * Opens the lunar date dialog at the current birthday. Returns the picked date as an SQL date,
   * or null when cancelled.
   */
  private class MasterDataSetBirthdayColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column col) {
      Date newDate;

      newDate = LunarDateSelectDialog.select(CustomerFrame.this, dataSet.getDate("BIRTHDAY"));

      if (newDate != null) {
        Variant result = new Variant(Variant.DATE);

        result.setDate(new java.sql.Date(newDate.getTime()));

        return result;
      }
      return null;
    }
  }

  /**
   * After the customer's items load, sets the CHECKED flags in itemDataSet from them and rebuilds
   * the tree.
   */
  private class CustItemDataSetLoadListener implements LoadListener {
    public void dataLoaded(LoadEvent e) {
      detailLoadings.put(custItemDataSet, true);

      try {
        DataRow dataRow = new DataRow(custItemDataSet, new String[] {"ITEM_TYPE", "ITEM_CODE"});

        // Mark each item as checked when the customer already has it
        for (itemDataSet.first(); itemDataSet.inBounds(); itemDataSet.next()) {
          dataRow.setString("ITEM_TYPE", itemDataSet.getString("ITEM_TYPE"));
          dataRow.setString("ITEM_CODE", itemDataSet.getString("ITEM_CODE"));
          // While detailLoadings is true, the CHECKED listener does not write back into
          // custItemDataSet.
          itemDataSet.setBoolean("CHECKED", custItemDataSet.locate(dataRow, Locate.FIRST));
        }

        itemDataSet.mergeChanges(true);
      } finally {
        detailLoadings.put(custItemDataSet, false);
      }

      // The tree is rebuilt after the loading mark is cleared.
      buildItemTree();
    }
  }

  /**
   * Mirrors a CHECKED change into custItemDataSet: checking (X, 1) inserts that pair when it is
   * missing, and unchecking deletes it. Header rows are skipped.
   */
  private class CustItemExDataSetCheckedColumnChangeListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column col, Variant newVal) {
      // Acts only after custItemDataSet has loaded at least once, outside a load, and while
      // ignoreChanges is false.
      if ((detailLoadings.get(custItemDataSet) != null) && !detailLoadings.get(custItemDataSet) && !ignoreChanges) {
        String itemType = dataSet.getString("ITEM_TYPE");
        String itemCode = dataSet.getString("ITEM_CODE");

        if (itemCode.length() == 0)
          return;

        DataRow dataRow = new DataRow(custItemDataSet, new String[] {"ITEM_TYPE", "ITEM_CODE"});

        dataRow.setString("ITEM_TYPE", itemType);
        dataRow.setString("ITEM_CODE", itemCode);

        if (dataSet.getBoolean("CHECKED")) {
          if (!custItemDataSet.locate(dataRow, Locate.FIRST) && (itemCode.length() > 0)) {
            custItemDataSet.insertRow(false);
            custItemDataSet.setString("ITEM_TYPE", itemType);
            custItemDataSet.setString("ITEM_CODE", itemCode);
            custItemDataSet.post();
          }
        } else {
          if (custItemDataSet.locate(dataRow, Locate.FIRST))
            custItemDataSet.deleteRow();
        }
      }
    }
  }

  private JdbTextField slpDateField;

  private JLabel slpDateLabel;

  private JdbTextField itdrNameField;

  private JLabel itdrNameLabel;

  private JdbButton itdrNumButton;
}
