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

public class CustomerFrame extends MasterDetailFrame {

  public CustomerFrame() {
    this.setBounds(0, 0, 800, 600);

    // An empty, hidden bottom component hides the form pane's detail area, leaving only the top
    // part visible.
    formPane.setBottomComponent(new JPanel());
    formPane.getBottomComponent().setVisible(false);
    formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    try {
    // Any layout exception is only printed, so the rest of the constructor still runs; later steps
    // read fields that buildLayout is expected to have set.
    buildLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The portrait panel is sized from the height of a single-line field: three rows plus 10
    // pixels, e.g. a 20-pixel field gives a 70 by 70 square.
    Dimension preferredSize = custCodeField2.getPreferredSize();
    imagePanel.setPreferredSize(new Dimension(preferredSize.height * 3 + 10,
        preferredSize.height * 3 + 10));

    propertyPanel.propertiesPerRow = 2;

    if (!Beans.isDesignTime()) {
      RecordSet rs = CustomerAttributeDefinitionHelper.getRecordSet();

      // With no customer attribute definitions the attribute tab is removed entirely rather than
      // shown empty.
      if (rs.recordCount() == 0) {
        int indexOfComponent = tabbedPane.indexOfComponent(custAttrPanel);
        if (indexOfComponent >= 0) {
          tabbedPane.removeTabAt(indexOfComponent);
        }
      } else {
        try {
          // A failure to build the property panel is ignored, so the frame still opens and the
          // attribute record set is saved from whatever state the data set is in.
          propertyPanel.build(rs);
        } catch (Exception e1) {
        }
        // The attribute data set, now shaped by the built property panel, is copied into
        // attributeRecordSet; this must follow build so the record set reflects the built fields.
        DataSetHelper.saveToRecordSet(attributeDataSet, attributeRecordSet,
            true, null);
      }

      // 在运行时收集所有支持DataSetAware的组件
      for (int i = 0; i < propertyPanel.getComponentCount(); i++) {
        // Only direct children of the property panel are collected; this runs after build so that
        // the generated editors are present.
        if (propertyPanel.getComponent(i) instanceof DataSetAware) {
          dataSetAwareList.add((DataSetAware) propertyPanel.getComponent(i));
        }
      }
    }

    // The tree starts with no root, and asksAllowsChildren is true, so leaf status follows each
    // node's allowsChildren flag rather than its child count.
    itemTree.setModel(new DefaultTreeModel(null, true));

    pack();

    // layoutComponents lists the containers that loadLayout clears before it applies a resource
    // layout.
    layoutComponents.add(masterPanel);
    layoutComponents.add(tabbedPane);
    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      layoutComponents.add(tabbedPane.getComponentAt(i));
    }

    // Only direct children of masterPanel are indexed by name; unnamed components cannot be placed
    // by a layout resource.
    for (int i = 0; i < masterPanel.getComponentCount(); i++) {
      Component component = masterPanel.getComponent(i);
      if (component.getName() != null) {
        componentsByName.put(component.getName(), component);
      }
    }

    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      Component component = tabbedPane.getComponentAt(i);
      if (component.getName() != null) {
        componentsByName.put(component.getName(), component);
        // Each named tab also gets a "<name>Tab" entry holding its title, icon and tooltip, so a
        // layout can recreate the tab itself; a component named with a "Tab" suffix would clash
        // with this key.
        componentsByName.put(component.getName() + "Tab",
            new TabDescriptor(component.getName() + "Tab", tabbedPane
                .getTitleAt(i), tabbedPane.getIconAt(i), tabbedPane
                .getToolTipTextAt(i)));
      }
      // Only one level below each tab is indexed; deeper named components are not reachable by
      // name.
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
      masterDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow row, DataRow calcRow,
            boolean postStoreRow) {
          String lnrBhdtDsc = null;
          if (!row.isNull("LNR_BHDT")) {
            try {
              // LNR_BHDT holds a numeric date that is passed as an int; a failure to convert is
              // swallowed and leaves the description null.
              lnrBhdtDsc = LunarCalendar.getLunarDateString(row
                  .getBigDecimal("LNR_BHDT").intValue());
            } catch (Exception e2) {
            }
          }
          // The description is always written, as null when LNR_BHDT is null or cannot be
          // converted, so a row never keeps a stale lunar text from an earlier value.
          calcRow.setString("LNR_BHDT_DESC", lnrBhdtDsc);
        }
      });
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    propertyPanel.addPropertyChangeListener("propertyValue",
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            // Any change reported by an attribute editor marks the whole customer record as
            // modified, so edits on the attribute tab are picked up by the save logic like
            // master-field edits.
            setModified(true);
          }
        });
  }

  // Clears the master panel and lays it out again from the given layout resource, if present.
  private void loadLayout(String resourceName) {
    InputStream stream = ResourceLocater.loadStream(resourceName);
    if (stream == null) {
      return;
    }
    try {
      LayoutUtilities.clear(masterPanel, layoutComponents);
      LayoutUtilities.layout(masterPanel, stream, componentsByName);
    } finally {
      try {
        stream.close();
      } catch (Throwable e) {
      }
    }
    pack();
  }

  private PersonnelAddressAction personnelAddressAction = new PersonnelAddressAction();
  private BrandNewAction brandNewAction = new BrandNewAction();
  private BrandDeleteAction brandDeleteAction = new BrandDeleteAction();
  private SendSmsAction sendSmsAction = new SendSmsAction();
  private OpenCardAction openCardAction = new OpenCardAction();
  private OpenPortraitAction openPortraitAction = new OpenPortraitAction();
  private ClearPortraitAction clearPortraitAction = new ClearPortraitAction();
  private SaveAsPortraitAction saveAsPortraitAction = new SaveAsPortraitAction();
  private RateAction rateAction = new RateAction();
  private EaNewAction eaNewAction = new EaNewAction();
  private EaDeleteAction eaDeleteAction = new EaDeleteAction();
  private EaClearAction eaClearAction = new EaClearAction();

  private class BrandNewAction extends AbstractAction {
    BrandNewAction() {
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
        brandDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // With no exception listeners installed, the DataSetException is rethrown to the caller
        // instead of being shown against the table.
        if (DataSetException.getExceptionListeners() != null) {
        DataSetException.getExceptionListeners().dispatch(
            new ExceptionEvent(brandDataSet, brandTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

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
      // The card frame is opened for the current master row, keyed by UNIT_HIER_ID and CUST_NUM.
      CardOpenFrame.open(masterDataSet.getString("UNIT_HIER_ID"), masterDataSet
          .getString("CUST_NUM"));
    }
  }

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
      // Only a non-empty portrait is cleared, so clearing an already empty image does not change
      // the row status.
      if (bytes.length > 0) {
        // An assigned null, unlike an unassigned one, is written on save, so the stored portrait
        // is removed.
        portraitDataSet.setAssignedNull("PORTRAIT");
        showRowStatus();
      }
    }
  }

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
      // Removes every row of the detail table at once; there is no confirmation step here.
      eaDataSet.deleteAllRows();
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
  private StorageDataSet brandDataSet;
  private StorageDataSet portraitDataSet;
  private StorageDataSet attributeDataSet;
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
  private StorageDataSet eaDataSet;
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
  private JTree itemTree;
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
  private JdbTextField custCodeField2;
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
  private PropertyListPanel propertyPanel;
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
  private JButton button12;

  private boolean loaded = false;
  private CheckTreeManager checkTreeManager;
  private boolean canEditGrade = false;
  private boolean brandControlEnabled = false;
  private String defaultUnitHierId = null;
  private String filterText = "";

  private String mobileNumPattern = "";

  private boolean autoNumbering = false;
  private String currentCustNum;

  /**
   * Cache of records keyed by a decimal id, filled elsewhere in the class.
   */
  private HashMap<BigDecimal, Record> ownerTemplateCache = new HashMap<BigDecimal, Record>();

  private String highlightFields;
  private String gradePattern = "";
  private String defaultGrade = "";
  private String criticalFields;
  private HashMap<String, Boolean> fieldEnabledMap = new HashMap<String, Boolean>();
  private RecordSet attributeRecordSet = new RecordSet();

  private ArrayList<DataSetAware> dataSetAwareList = new ArrayList<DataSetAware>();
  private String custCodeRegex = "";
  private Pattern compiledCustCodePattern;
  private boolean addressManualEditingDisabled = false;
  private boolean autoSaveEnabled = false;
  private String addressPrivilege = null;
  private boolean canRate = false;
  private boolean canSendSms = false;
  private boolean allowAddressEdit;

  private Record shopRecord = null;
  
  /**
   * Filled once in the constructor; both collections must be complete before loadLayout is called.
   */
  private ArrayList<Component> layoutComponents = new ArrayList<Component>();
  private HashMap<String, Component> componentsByName = new HashMap<String, Component>();
}
