/*
 * Lets a user type or paste many customer rows, each with card fields, into an in-memory grid and
 * submit them all to the server in one generate call. On first open a background job fetches the
 * code, phrase, grade and unit lists and checks the user's right to this function. A hook then
 * loads those lists into the lookup datasets that back the grid's pick lists, or closes the frame
 * if loading fails or the right is refused. Column listeners turn typed codes into ids and names
 * through remote lookups, and they share the suppressListeners flag so that one listener's writes
 * don't set off the others. The Ditto action stores a copy of the selected row in pendingRecord,
 * and the New action inserts a row and fills it from that copy.
 */
package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.customer.config.intf.CustomerGrade;
import com.jalratro.crosslink.customer.document.intf.CustomerLoad;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;
import com.jalratro.workbench.document.intf.SysUnitOfType;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.LunarCalendar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Holds one editable dataset (listDataSet), about twenty lookup datasets that feed its pick lists
 * and item lists, and the toolbar actions that edit and submit it. All remote calls made at load
 * and submit time go through the single wireWorker. Cell-level lookups are made directly inside
 * the column listeners.
 */
public class CustomerLoadFrame extends FunctionFrame {
        
  /**
   * Lookup datasets stay empty until applyLookupSets fills them after the first open. Each one is
   * referenced by a PickListDescriptor or ItemListDescriptor on a listDataSet column, so each must
   * exist before initComponents builds those columns.
   */
  private StorageDataSet areaOneSet;
  private StorageDataSet areaTwoSet;
  private StorageDataSet booleanCodeSet;
  private StorageDataSet custGradeSet;
  private StorageDataSet unitHierSet;
  private StorageDataSet jobPositionSet;
  private StorageDataSet stationSet;
  private StorageDataSet birthdayCalendarSet;
  private StorageDataSet occupationSet;
  private StorageDataSet academicDegreeSet;
  private StorageDataSet incomeLevelSet;
  private StorageDataSet creditLevelSet;
  private StorageDataSet custLevelSet;
  private StorageDataSet custStatusSet;
  private StorageDataSet genderSet;
  private StorageDataSet idTypeSet;
  private StorageDataSet personnelStatusSet;
  private StorageDataSet cardTypeSet;
  private StorageDataSet avocTypeSet;
  private StorageDataSet custTypeSet;
  /**
   * The rows being entered. Its columns are all defined in initComponents, and GenerateAction
   * sends its whole contents to the server.
   */
  private StorageDataSet listDataSet;
  /**
   * Column names separated by semicolons, read from the CUSTOMER_MANDATORY_FIELDS parameter in
   * loadLookupSets. A null or empty value adds no extra required columns.
   */
  private String mandatoryFields;

  /**
   * Filled on first open with the data-aware components bound to listDataSet. validateRow searches
   * its keys for the component to point at when a mandatory column is empty.
   */
  private HashMap<DataSetAware, Boolean> awareComponents = new HashMap<DataSetAware, Boolean>();
  
  private javax.swing.JToolBar toolBar;
  private javax.swing.JPanel listPanel;
  private com.borland.dbswing.JdbTable listTable;
  private javax.swing.JLabel countLabel;
  private javax.swing.JLabel lineCountCaptionLabel;
  private javax.swing.JPanel countPanel;
  private com.borland.dbswing.TableScrollPane tableScrollPane;
  private javax.swing.JPanel southPanel;
  private javax.swing.JButton closeButton;
  private javax.swing.JButton newButton;
  private javax.swing.JButton dittoButton;
  private javax.swing.JButton importButton;
  private javax.swing.JButton removeButton;
  private javax.swing.JButton clearButton;
  private javax.swing.JButton generateButton;

  /**
   * Set while a column listener writes several other columns in one go, so that every other
   * listener returns at once instead of starting its own lookup for those writes.
   */
  private boolean suppressListeners=false;
  /**
   * Cleared only in the first-open hook. After a successful load, a later opened event skips the
   * setup.
   */
  private boolean firstOpen=true;
  /**
   * Runs remote work away from the event thread. The first-open load and GenerateAction both use
   * it, and each installs its own worker and hook before calling start.
   */
  private VisibleWireWorker wireWorker=new VisibleWireWorker();

  /**
   * Written by checkUserPrivilege on the worker thread. The first-open hook reads it and closes
   * the frame when it is false.
   */
  private boolean privilegeGranted;
  
  /**
   * A copy of a row queued by DittoAction. The next NewAction writes it into the new row and then
   * sets it back to null, so each copy is applied once.
   */
  private Record pendingRecord = null;
  
  /** Creates new form */
  public CustomerLoadFrame() {
    // Any exception while building the columns and layout is printed and not rethrown, so
    // construction still goes on to pack and open the dataset.
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // Sizes the frame from its children's preferred sizes, mainly the table scroll pane set in
    // initComponents.
    pack();
    
    try {
      // Keeps LNR_BHDT_DESC in step with the numeric LNR_BHDT value. The birthday listener writes
      // LNR_BHDT from BIRTHDAY, and this formats it for display.
      listDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow rr, DataRow calcRow, boolean isAfterAppend) {
          String lunarDateString = null;
          
          // A null LNR_BHDT, or any exception from the conversion, leaves lunarDateString null.
          // The description is then cleared rather than keeping the text from a previous value.
          if (!rr.isNull("LNR_BHDT"))
            try {
              lunarDateString = LunarCalendar.getLunarDateString(
                  rr.getBigDecimal("LNR_BHDT").intValue());
            } catch (Exception e) { }
          
          // Written on every calculation, even when null, because this column's value comes only
          // from here.
          calcRow.setString("LNR_BHDT_DESC", lunarDateString);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // Opened only after the columns and the calc listener are in place. NewAction and postRow both
    // check isOpen and do nothing before this point.
    listDataSet.open();
  }
  
  /**
   * Derives the toolbar state from the dataset. Remove needs at least one stored row or a new row
   * still being edited, and Clear and Ditto simply follow Remove. For example, on an empty list
   * all three are disabled; once NewAction starts a row, isEditingNewRow makes them enabled. The
   * count label shows getRowCount.
   */
  private void refreshButtonStates() {
    newAction.setEnabled(true);
    removeAction.setEnabled(listDataSet.getRowCount() > 0
        || listDataSet.isEditingNewRow());
    clearAction.setEnabled(removeAction.isEnabled());
    dittoAction.setEnabled(removeAction.isEnabled());
    countLabel.setText(Integer.toString(listDataSet.getRowCount()));
  }

  /**
   * Builds the lookup datasets first, then the listDataSet columns that point at them, then the
   * toolbar, table and panels. The listeners on the dataset and on single columns are attached
   * here, before any row exists.
   */
  private void initComponents() throws Exception {

    areaOneSet = new StorageDataSet();
    areaTwoSet = new StorageDataSet();
    booleanCodeSet = new StorageDataSet();
    personnelStatusSet = new StorageDataSet();
    genderSet = new StorageDataSet();
    idTypeSet = new StorageDataSet();
    custStatusSet = new StorageDataSet();
    custLevelSet = new StorageDataSet();
    creditLevelSet = new StorageDataSet();
    incomeLevelSet = new StorageDataSet();
    academicDegreeSet = new StorageDataSet();
    birthdayCalendarSet = new StorageDataSet();
    occupationSet = new StorageDataSet();
    stationSet = new StorageDataSet();
    jobPositionSet = new StorageDataSet();
    custGradeSet = new StorageDataSet();
    unitHierSet = new StorageDataSet();
    cardTypeSet = new StorageDataSet();
    avocTypeSet = new StorageDataSet();
    custTypeSet = new StorageDataSet();
    listDataSet = new StorageDataSet();
    // Attached before the columns are set, so the toolbar refresh and row validation are in force
    // for every row from the first insert on.
    listDataSet.addDataChangeListener(new ListDataSetDataChangeListener());
    listDataSet.addEditListener(new ListDataSetEditListener());
    // Code elsewhere in this class reads columns by the part of the model after the dot, such as
    // CUST_ID or CUST_NAME, unless setColumnName gives another name.
    com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
    column1.setVisible(0);
    column1.setModel("CUST.OWNER_ID");
    com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
    column2.setVisible(0);
    column2.setModel("CUST.CUST_ID");
    // CUST_CODE can be typed or picked through a dialog. Its validate listener looks the code up
    // and fills CUST_ID, CUST_NAME, CUST_NUM and matching fields.
    com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
    column3.setModel("CUST.CUST_CODE");
    column3.setCustomEditable(true);
    column3.addColumnChangeListener(new ListDataSetCustCodeColumnChangeListener());
    column3.addColumnCustomEditListener(new ListDataSetCustCodeColumnCustomEditListener());
    com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
    column4.setModel("CUST.CUST_NUM");
    com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
    column5.setModel("CUST.CUST_NAME");
    // The same header colour that applyLookupSets gives to configured mandatory columns.
    // validateRow also rejects a row with an empty CUST_NAME.
    column5.setHeaderForeground(SystemColor.activeCaption);
    com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
    column6.setVisible(0);
    column6.setModel("CUST.UNIT_HIER_ID");
    // On a new row, a change here sets OWNER_ID from the chosen unit hierarchy's ROOT_UNIT_ID.
    column6.addColumnChangeListener(new ListDataSetUnitHierColumnChangeListener());
    com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
    // Shows UNIT_HIER_NAME from unitHierSet and copies the matching UNIT_HIER_ID into the row's
    // UNIT_HIER_ID. The *_DESC pick lists below follow the same pattern: they map CODE to
    // DESCRIPTION and write CODE into their own code column.
    column7.setPickList(new PickListDescriptor(this.unitHierSet, new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"}, new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
    column7.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
    com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
    column8.setModel("CUST.CUST_TYPE");
    column8.setVisible(0);
    com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
    column9.setPickList(new PickListDescriptor(this.custTypeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CUST_TYPE"}, "DESCRIPTION", true));
    column9.setModel("SYS_CODE_DESC.CUST_TYPE_DESC");
    com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
    // Changing BIRTHDAY rewrites LNR_BHDT, and the calc listener then reformats LNR_BHDT_DESC.
    column10.addColumnChangeListener(new ListDataSetBirthdayColumnChangeListener());
    column10.setModel("CUST.BIRTHDAY");
    com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
    column11.setModel("CUST.LNR_BHDT");
    column11.setVisible(0);
    com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
    column12.setModel("CUST.LNR_BHDT_DESC");
    column12.setEditable(false);
    // Read-only. Its value is produced by the calcFields listener registered in the constructor,
    // which is also why fillRowFromPendingRecord skips it.
    column12.setCalcType(1);
    com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
    column13.setVisible(0);
    column13.setModel("CUST.BHDY_CAL");
    com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
    column14.setPickList(new PickListDescriptor(this.birthdayCalendarSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BHDY_CAL"}, "DESCRIPTION", true));
    column14.setModel("SYS_CODE_DESC.BHDY_CAL_DESC");
    com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
    column15.setVisible(0);
    column15.setModel("CUST.OCCUPATION");
    com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
    column16.setPickList(new PickListDescriptor(this.occupationSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"OCCUPATION"}, "DESCRIPTION", true));
    column16.setModel("SYS_CODE_DESC.OCCUPATION_DESC");
    com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
    column17.setVisible(0);
    column17.setModel("CUST.ACAD_DEG");
    com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
    column18.setPickList(new PickListDescriptor(this.academicDegreeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"ACAD_DEG"}, "DESCRIPTION", true));
    column18.setModel("SYS_CODE_DESC.ACAD_DEG_DESC");
    com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
    column19.setModel("CUST.JOB_POS");
    // Item lists offer the PHRASE values of the lookup set as choices, but they store the text
    // itself in the column rather than a separate code.
    column19.setItemList(new ItemListDescriptor(this.jobPositionSet, "PHRASE", true));
    com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
    column20.setModel("CUST.STATION");
    column20.setItemList(new ItemListDescriptor(this.stationSet, "PHRASE", true));
    com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
    column21.setModel("CUST.COMPANY");
    com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
    column22.setVisible(0);
    column22.setModel("CUST.INC_LVL");
    com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
    column23.setPickList(new PickListDescriptor(this.incomeLevelSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"INC_LVL"}, "DESCRIPTION", true));
    column23.setModel("SYS_CODE_DESC.INC_LVL_DESC");
    com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
    column24.setVisible(0);
    column24.setModel("CUST.CST_LVL");
    com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();
    column25.setPickList(new PickListDescriptor(this.custLevelSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CST_LVL"}, "DESCRIPTION", true));
    column25.setModel("SYS_CODE_DESC.CST_LVL_DESC");
    com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();
    column26.setVisible(0);
    column26.setModel("CUST.CCR_LVL");
    com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();
    column27.setPickList(new PickListDescriptor(this.creditLevelSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CCR_LVL"}, "DESCRIPTION", true));
    column27.setModel("SYS_CODE_DESC.CCR_LVL_DESC");
    com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();
    column28.setModel("CUST.DAY_1");
    com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();
    column29.setModel("CUST.DAY_2");
    com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();
    column30.setItemList(new ItemListDescriptor(this.areaOneSet, "PHRASE", true));
    column30.setModel("CUST.AREA_1");
    com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();
    column31.setItemList(new ItemListDescriptor(this.areaTwoSet, "PHRASE", true));
    column31.setModel("CUST.AREA_2");
    com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();
    column32.setModel("CUST.SMS_ENABLED");
    column32.setVisible(0);
    com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();
    // SMS_ENABLED and SHARED (column83) both draw their descriptions from the same booleanCodeSet.
    // validateRow fills either one with "T" when it is left empty.
    column33.setPickList(new PickListDescriptor(this.booleanCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SMS_ENABLED"}, "DESCRIPTION", true));
    column33.setModel("SYS_CODE_DESC.SMS_ENABLED_DESC");
    com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();
    column34.setModel("CUST.ITDR_ID");
    column34.setVisible(0);
    com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();
    column35.setModel("CUST.CST_ADD_UP");
    column35.setHeaderForeground(SystemColor.activeCaption);
    column35.setVisible(0);
    com.borland.dx.dataset.Column column36 = new com.borland.dx.dataset.Column();
    column36.setModel("CUST.PNT_ADD_UP");
    column36.setHeaderForeground(SystemColor.activeCaption);
    column36.setVisible(0);
    com.borland.dx.dataset.Column column37 = new com.borland.dx.dataset.Column();
    column37.setModel("CUST.PNT_AVL");
    column37.setHeaderForeground(SystemColor.activeCaption);
    column37.setVisible(0);
    com.borland.dx.dataset.Column column38 = new com.borland.dx.dataset.Column();
    column38.setModel("CUST.LAST_TX_DATE");
    column38.setVisible(0);
    com.borland.dx.dataset.Column column39 = new com.borland.dx.dataset.Column();
    column39.setModel("CUST.LAST_TX_VAL");
    column39.setVisible(0);
    com.borland.dx.dataset.Column column40 = new com.borland.dx.dataset.Column();
    column40.setModel("CUST.TX_FREQ");
    column40.setVisible(0);
    com.borland.dx.dataset.Column column41 = new com.borland.dx.dataset.Column();
    column41.setModel("CUST.RATING_DATE");
    column41.setVisible(0);
    com.borland.dx.dataset.Column column42 = new com.borland.dx.dataset.Column();
    column42.setModel("CUST.RATING_PNT");
    column42.setVisible(0);
    com.borland.dx.dataset.Column column43 = new com.borland.dx.dataset.Column();
    column43.setVisible(0);
    column43.setModel("CUST.CUST_GRD");
    // Changing CUST_GRD fetches the grade remotely and copies its DISC_RATE into the row.
    column43.addColumnChangeListener(new ListDataSetCustGrdColumnChangeListener());
    com.borland.dx.dataset.Column column44 = new com.borland.dx.dataset.Column();
    column44.setPickList(new PickListDescriptor(this.custGradeSet, new String[] {"CUST_GRD"}, new String[] {"CUST_GRD_NAME"}, new String[] {"CUST_GRD"}, "CUST_GRD_NAME", true));
    column44.setModel("CUST_GRD.CUST_GRD_NAME");
    // Renamed so the grade description is addressed as CUST_GRD_DESC rather than by the name after
    // the dot.
    column44.setColumnName("CUST_GRD_DESC");
    column44.setHeaderForeground(SystemColor.activeCaption);
    com.borland.dx.dataset.Column column45 = new com.borland.dx.dataset.Column();
    column45.setModel("CUST.DISC_RATE");
    com.borland.dx.dataset.Column column46 = new com.borland.dx.dataset.Column();
    column46.setModel("CUST.REG_DATE");
    com.borland.dx.dataset.Column column47 = new com.borland.dx.dataset.Column();
    column47.setVisible(0);
    column47.setModel("CUST.REG_UNIT_ID");
    com.borland.dx.dataset.Column column48 = new com.borland.dx.dataset.Column();
    column48.setModel("REG_UNIT.REG_UNIT_CODE");
    column48.setVisible(0);
    com.borland.dx.dataset.Column column49 = new com.borland.dx.dataset.Column();
    column49.setModel("REG_UNIT.REG_UNIT_NAME");
    column49.setVisible(0);
    com.borland.dx.dataset.Column column50 = new com.borland.dx.dataset.Column();
    column50.setVisible(0);
    column50.setModel("CUST.BOOKER_ID");
    com.borland.dx.dataset.Column column51 = new com.borland.dx.dataset.Column();
    column51.setModel("BOOKER.BOOKER_CODE");
    column51.setCustomEditable(true);
    // BOOKER_CODE is resolved to BOOKER_ID and BOOKER_NAME by a remote personnel lookup limited to
    // type "EM". The custom editor offers a dialog scoped to the current owner.
    column51.addColumnChangeListener(new ListDataSetBookerCodeColumnChangeListener());
    column51.addColumnCustomEditListener(new ListDataSetBookerCodeColumnCustomEditListener());
    com.borland.dx.dataset.Column column52 = new com.borland.dx.dataset.Column();
    column52.setModel("BOOKER.BOOKER_NAME");
    com.borland.dx.dataset.Column column53 = new com.borland.dx.dataset.Column();
    column53.setVisible(0);
    column53.setModel("CUST.SV_UNIT_ID");
    com.borland.dx.dataset.Column column54 = new com.borland.dx.dataset.Column();
    column54.setModel("SV_UNIT.SV_UNIT_CODE");
    column54.setCustomEditable(true);
    // SV_UNIT_CODE is resolved to SV_UNIT_ID and SV_UNIT_NAME by a remote unit lookup of type
    // "SH".
    column54.addColumnChangeListener(new ListDataSetSvUnitCodeColumnChangeListener());
    column54.addColumnCustomEditListener(new ListDataSetSvUnitCodeColumnCustomEditListener());
    com.borland.dx.dataset.Column column55 = new com.borland.dx.dataset.Column();
    column55.setModel("SV_UNIT.SV_UNIT_NAME");
    com.borland.dx.dataset.Column column56 = new com.borland.dx.dataset.Column();
    column56.setVisible(0);
    column56.setModel("CUST.WAITER_ID");
    com.borland.dx.dataset.Column column57 = new com.borland.dx.dataset.Column();
    column57.setCustomEditable(true);
    column57.setModel("WAITER.WAITER_CODE");
    column57.setCustomEditable(true);
    // WAITER_CODE is resolved exactly as the booker code is, but it fills WAITER_ID and
    // WAITER_NAME.
    column57.addColumnChangeListener(new ListDataSetWaiterCodeColumnChangeListener());
    column57.addColumnCustomEditListener(new ListDataSetWaiterCodeCustomEditListener());
    com.borland.dx.dataset.Column column58 = new com.borland.dx.dataset.Column();
    column58.setModel("WAITER.WAITER_NAME");
    com.borland.dx.dataset.Column column59 = new com.borland.dx.dataset.Column();
    column59.setModel("CUST.SLP_DATE");
    column59.setVisible(0);
    com.borland.dx.dataset.Column column60 = new com.borland.dx.dataset.Column();
    column60.setVisible(0);
    column60.setModel("CUST.CUST_STATUS");
    com.borland.dx.dataset.Column column61 = new com.borland.dx.dataset.Column();
    column61.setPickList(new PickListDescriptor(this.custStatusSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CUST_STATUS"}, "DESCRIPTION", true));
    column61.setModel("SYS_CODE_DESC.CUST_STATUS_DESC");
    column61.setHeaderForeground(SystemColor.activeCaption);
    com.borland.dx.dataset.Column column62 = new com.borland.dx.dataset.Column();
    column62.setModel("CUST_ITEM.ITEM_TYPE");
    com.borland.dx.dataset.Column column63 = new com.borland.dx.dataset.Column();
    column63.setModel("CUST_ITEM.ITEM_CODE");
    com.borland.dx.dataset.Column column64 = new com.borland.dx.dataset.Column();
    column64.setModel("CUST.SURNAME");
    com.borland.dx.dataset.Column column65 = new com.borland.dx.dataset.Column();
    column65.setModel("CUST.GIVEN_NAME");
    com.borland.dx.dataset.Column column66 = new com.borland.dx.dataset.Column();
    column66.setVisible(0);
    column66.setModel("CUST.GENDER");
    com.borland.dx.dataset.Column column67 = new com.borland.dx.dataset.Column();
    column67.setPickList(new PickListDescriptor(this.genderSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"GENDER"}, "DESCRIPTION", true));
    column67.setModel("SYS_CODE_DESC.GENDER_DESC");
    com.borland.dx.dataset.Column column68 = new com.borland.dx.dataset.Column();
    column68.setVisible(0);
    column68.setModel("CUST.ID_TYPE");
    com.borland.dx.dataset.Column column69 = new com.borland.dx.dataset.Column();
    column69.setPickList(new PickListDescriptor(this.idTypeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"ID_TYPE"}, "DESCRIPTION", true));
    column69.setModel("SYS_CODE_DESC.ID_TYPE_DESC");
    com.borland.dx.dataset.Column column70 = new com.borland.dx.dataset.Column();
    column70.setModel("CUST.ID_NUM");
    com.borland.dx.dataset.Column column71 = new com.borland.dx.dataset.Column();
    column71.setModel("CUST.OFFICE_NUM");
    com.borland.dx.dataset.Column column72 = new com.borland.dx.dataset.Column();
    column72.setModel("CUST.MOBILE_NUM");
    com.borland.dx.dataset.Column column73 = new com.borland.dx.dataset.Column();
    column73.setModel("CUST.HOME_NUM");
    com.borland.dx.dataset.Column column74 = new com.borland.dx.dataset.Column();
    column74.setModel("CUST.FAX_NUM");
    com.borland.dx.dataset.Column column75 = new com.borland.dx.dataset.Column();
    column75.setModel("CUST.EMAIL_ADDR");
    com.borland.dx.dataset.Column column76 = new com.borland.dx.dataset.Column();
    column76.setModel("CUST.IM_ID");
    com.borland.dx.dataset.Column column77 = new com.borland.dx.dataset.Column();
    column77.setModel("CUST.POSTCODE");
    com.borland.dx.dataset.Column column78 = new com.borland.dx.dataset.Column();
    column78.setModel("CUST.ADDRESS");
    com.borland.dx.dataset.Column column79 = new com.borland.dx.dataset.Column();
    column79.setVisible(0);
    column79.setModel("CUST.CTRL_UNIT_ID");
    com.borland.dx.dataset.Column column80 = new com.borland.dx.dataset.Column();
    column80.setVisible(0);
    column80.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    com.borland.dx.dataset.Column column81 = new com.borland.dx.dataset.Column();
    column81.setVisible(0);
    column81.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
    com.borland.dx.dataset.Column column82 = new com.borland.dx.dataset.Column();
    column82.setVisible(0);
    column82.setModel("CUST.SHARED");
    com.borland.dx.dataset.Column column83 = new com.borland.dx.dataset.Column();
    column83.setPickList(new PickListDescriptor(this.booleanCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SHARED"}, "DESCRIPTION", true));
    column83.setModel("SYS_CODE_DESC.SHARED_DESC");
    com.borland.dx.dataset.Column column84 = new com.borland.dx.dataset.Column();
    column84.setModel("CUST.SEQ_NUM");
    column84.setVisible(0);
    com.borland.dx.dataset.Column column85 = new com.borland.dx.dataset.Column();
    column85.setVisible(0);
    column85.setModel("CUST.PRSNL_STATUS");
    com.borland.dx.dataset.Column column86 = new com.borland.dx.dataset.Column();
    column86.setPickList(new PickListDescriptor(this.personnelStatusSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PRSNL_STATUS"}, "DESCRIPTION", true));
    column86.setModel("SYS_CODE_DESC.PRSNL_STATUS_DESC");
    com.borland.dx.dataset.Column column87 = new com.borland.dx.dataset.Column();
    column87.setModel("CUST.REMARKS");
    com.borland.dx.dataset.Column column88 = new com.borland.dx.dataset.Column();
    column88.setVisible(0);
    column88.setModel("CUST.OPR_ID");
    com.borland.dx.dataset.Column column89 = new com.borland.dx.dataset.Column();
    column89.setVisible(0);
    column89.setModel("OPR.OPR_CODE");
    com.borland.dx.dataset.Column column90 = new com.borland.dx.dataset.Column();
    column90.setVisible(0);
    column90.setModel("OPR.OPR_NAME");
    com.borland.dx.dataset.Column column91 = new com.borland.dx.dataset.Column();
    column91.setVisible(0);
    column91.setModel("CUST.UPD_TIME");
    com.borland.dx.dataset.Column column92 = new com.borland.dx.dataset.Column();
    column92.setModel("CUST.BS_DA_ID");
    column92.setVisible(0);
    com.borland.dx.dataset.Column column93 = new com.borland.dx.dataset.Column();
    column93.setModel("CARD.CARD_NUM");
    com.borland.dx.dataset.Column column94 = new com.borland.dx.dataset.Column();
    column94.setModel("CARD.HW_SN");
    column94.setVisible(0);
    com.borland.dx.dataset.Column column95 = new com.borland.dx.dataset.Column();
    column95.setVisible(0);
    column95.setModel("CARD.CUST_ID");
    com.borland.dx.dataset.Column column96 = new com.borland.dx.dataset.Column();
    column96.setVisible(0);
    column96.setModel("CARD.OWNER_ID");
    com.borland.dx.dataset.Column column97 = new com.borland.dx.dataset.Column();
    column97.setVisible(0);
    column97.setModel("CARD.DA_ID");
    com.borland.dx.dataset.Column column98 = new com.borland.dx.dataset.Column();
    column98.setModel("DA.DA_SN");
    column98.setVisible(0);
    com.borland.dx.dataset.Column column99 = new com.borland.dx.dataset.Column();
    column99.setVisible(0);
    column99.setModel("CARD.CARD_TYPE");
    com.borland.dx.dataset.Column column100 = new com.borland.dx.dataset.Column();
    column100.setPickList(new PickListDescriptor(this.cardTypeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CARD_TYPE"}, "DESCRIPTION", true));
    column100.setModel("SYS_CODE_DESC.CARD_TYPE_DESC");
    com.borland.dx.dataset.Column column101 = new com.borland.dx.dataset.Column();
    column101.setModel("CARD.CARD_PSWD");
    com.borland.dx.dataset.Column column102 = new com.borland.dx.dataset.Column();
    column102.setVisible(0);
    column102.setModel("CARD.HOLD_UNIT_ID");
    com.borland.dx.dataset.Column column103 = new com.borland.dx.dataset.Column();
    column103.setVisible(0);
    column103.setModel("HOLD_UNIT.HOLD_UNIT_CODE");
    com.borland.dx.dataset.Column column104 = new com.borland.dx.dataset.Column();
    column104.setVisible(0);
    column104.setModel("HOLD_UNIT.HOLD_UNIT_NAME");
    com.borland.dx.dataset.Column column105 = new com.borland.dx.dataset.Column();
    column105.setVisible(0);
    column105.setModel("CARD.OPEN_SHOP_ID");
    com.borland.dx.dataset.Column column106 = new com.borland.dx.dataset.Column();
    column106.setModel("OPEN_SHOP.OPEN_SHOP_NUM");
    column106.setCustomEditable(true);
    // OPEN_SHOP_NUM is resolved through the same unit lookup of type "SH" and fills OPEN_SHOP_ID
    // and OPEN_SHOP_NAME.
    column106.addColumnChangeListener(new ListDataSetCardOpenShopNumColumnChangeListener());
    column106.addColumnCustomEditListener(new ListDataSetCardOpenShopNumColumnCustomEditListener());
    com.borland.dx.dataset.Column column107 = new com.borland.dx.dataset.Column();
    column107.setModel("OPEN_SHOP.OPEN_SHOP_NAME");
    com.borland.dx.dataset.Column column108 = new com.borland.dx.dataset.Column();
    column108.setVisible(0);
    column108.setModel("CARD.OPENER_ID");
    com.borland.dx.dataset.Column column109 = new com.borland.dx.dataset.Column();
    column109.setVisible(0);
    column109.setModel("OPENER.OPENER_NUM");
    com.borland.dx.dataset.Column column110 = new com.borland.dx.dataset.Column();
    column110.setVisible(0);
    column110.setModel("OPENER.OPENER_NAME");
    com.borland.dx.dataset.Column column111 = new com.borland.dx.dataset.Column();
    column111.setModel("CARD.OPEN_DATE");
    com.borland.dx.dataset.Column column112 = new com.borland.dx.dataset.Column();
    column112.setModel("CARD.PAR_VAL");
    com.borland.dx.dataset.Column column113 = new com.borland.dx.dataset.Column();
    column113.setModel("CARD.EXPD_DATE");
    // The order of this array, not the columnN numbering, sets the dataset's column order and so
    // the grid's. For example, SURNAME (column64) follows CUST_NAME, and SEQ_NUM (column84) comes
    // before CTRL_UNIT_ID.
    listDataSet.setColumns(new com.borland.dx.dataset.Column[] {column1, column2, column3, column4, column5, column64, column65, column66, column67, column68, column69, column70, column71, column72, column73, column74, column75, column76, column77, column78, column84, column79, column80, column81, column82, column83, column85, column86, column6, column7, column8, column9, column10, column11, column12, column13, column14, column15, column16, column17, column18, column19, column20, column21, column22, column23, column24, column25, column26, column27, column28, column29, column30, column31, column32, column34, column33, column35, column36, column37, column38, column39, column40, column41, column42, column43, column44, column45, column46, column47, column48, column49, column50, column51, column52, column53, column54, column55, column56, column57, column58, column59, column60, column61, column62, column63, column87, column88, column89, column90, column91, column92, column94, column93, column96, column97, column98, column99, column100, column101, column102, column103, column104, column105, column106, column107, column108, column109, column110, column111, column112, column113});
    // The title is built from captions; the worker also uses it when attached and as the title of
    // message dialogs.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("LOADER_OF"), DataModel.getDefault().getCaption("CUST")));
    getContentPane().setLayout(new java.awt.BorderLayout());
    // Closing is left to ThisInternalFrameListener.internalFrameClosing, so the close button,
    // CloseAction and the failure paths all stop the worker and dispose in the same way.
    setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
    addInternalFrameListener(new ThisInternalFrameListener());
    setResizable(true);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);
    toolBar = new javax.swing.JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("CUST")));
    getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);
    closeButton = new javax.swing.JButton();
    // The action sets the icon and tooltip. Clearing the text afterwards makes the button show its
    // icon only.
    closeButton.setAction(closeAction);
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    newButton = new javax.swing.JButton();
    newButton.setAction(newAction);
    newButton.setText("");
    toolBar.add(newButton);
    dittoButton = new javax.swing.JButton();
    dittoButton.setAction(dittoAction);
    dittoButton.setText("");
    toolBar.add(dittoButton);
    importButton = new javax.swing.JButton();
    importButton.setAction(importAction);
    importButton.setText("");
    toolBar.add(importButton);
    toolBar.addSeparator();
    removeButton = new javax.swing.JButton();
    removeButton.setAction(removeAction);
    removeButton.setText("");
    toolBar.add(removeButton);
    clearButton = new javax.swing.JButton();
    clearButton.setAction(clearAction);
    clearButton.setText("");
    toolBar.add(clearButton);
    toolBar.addSeparator();
    generateButton = new javax.swing.JButton();
    generateButton.setAction(generateAction);
    generateButton.setText("");
    toolBar.add(generateButton);
    toolBar.addSeparator();
    listPanel = new javax.swing.JPanel();
    listPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("LIST"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    listPanel.setLayout(new java.awt.BorderLayout());
    getContentPane().add(listPanel, java.awt.BorderLayout.CENTER);
    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.setDataSet(listDataSet);
    tableScrollPane = new TableScrollPane();
    // A preferred size of 35 by 20 row heights. For example, with 16-pixel rows the table asks for
    // 560 by 320 pixels before pack.
    tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 20));
    tableScrollPane.setViewportView(listTable);
    listPanel.add(tableScrollPane, java.awt.BorderLayout.CENTER);
    countPanel = new javax.swing.JPanel();
    java.awt.FlowLayout countPanelLayout = new java.awt.FlowLayout();
    countPanelLayout.setAlignment(java.awt.FlowLayout.RIGHT);
    countPanel.setLayout(countPanelLayout);
    listPanel.add(countPanel, java.awt.BorderLayout.SOUTH);
    lineCountCaptionLabel = new javax.swing.JLabel();
    lineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    countPanel.add(lineCountCaptionLabel);
    countLabel = new javax.swing.JLabel();
    countLabel.setText("0");
    countPanel.add(countLabel);
    // Left empty here. On first open it is handed to the worker through attachDesktop.
    southPanel = new javax.swing.JPanel();
    southPanel.setLayout(new java.awt.BorderLayout());
    getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);
  }

  /**
   * Runs on the worker thread and returns a 23-entry RecordSet array. applyLookupSets reads the
   * entries back by these same positions, so inserting an entry shifts every later mapping; for
   * example, entry 22 (CUST_TYPE) lands in custTypeSet.
   */
  private Object loadLookupSets() throws Exception {
    RecordSet[] result = new RecordSet[23];
    
    result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[1] = SysCodeHelper.getRecordSet("PRSNL_STATUS");
    result[2] = SysCodeHelper.getRecordSet("ID_TYPE");
    result[3] = SysCodeHelper.getRecordSet("GENDER");
    result[4] = SysCodeHelper.getRecordSet("CUST_STATUS");
    result[5] = SysCodeHelper.getRecordSet("CST_LVL");
    result[6] = SysCodeHelper.getRecordSet("CCR_LVL");
    result[7] = SysCodeHelper.getRecordSet("INC_LVL");
    result[8] = SysCodeHelper.getRecordSet("ACAD_DEG");
    result[9] = SysCodeHelper.getRecordSet("OCCUPATION");
    result[10] = SysPhraseHelper.getRecordSet("STATION");
    result[11] = SysPhraseHelper.getRecordSet("JOB_POS");
    result[12] = CustomerGradeHelper.getRecordSet();
    result[13] = SysCodeHelper.getRecordSet("AVOC_TYPE");
    result[14] = CustomerServiceScopeHelper.getRecordSet(null,CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
    result[15] = SysCodeHelper.getRecordSet("CARD_STATUS");
    result[16] = SysCodeHelper.getRecordSet("CARD_TYPE");
    result[17] = SysPhraseHelper.getRecordSet("CUST_AREA_1");
    result[18] = SysPhraseHelper.getRecordSet("CUST_AREA_2");
    result[19] = SysCodeHelper.getRecordSet("AVOC_TYPE");
    result[20] = BrandHelper.getRecordSet();
    result[21] = SysCodeHelper.getRecordSet("CAL_TYPE");
    result[22] = SysCodeHelper.getRecordSet("CUST_TYPE");
    
    // Fetched here so the parameter read also happens off the event thread. applyLookupSets and
    // validateRow read the value later.
    mandatoryFields = SysParameterHelper.getValue("CUSTOMER_MANDATORY_FIELDS");
    
    return result;
  }

  /**
   * Runs in the first-open hook on the result of loadLookupSets. It copies each record set into
   * its lookup dataset, then colours the header of every column named in mandatoryFields. Any
   * exception reaches the hook, which reports it and closes the frame.
   */
  private void applyLookupSets(Object results) throws Exception {
    DataSetHelper.loadFromRecordSet(booleanCodeSet, ((RecordSet[])results)[0]);
    DataSetHelper.loadFromRecordSet(personnelStatusSet, ((RecordSet[])results)[1]);
    DataSetHelper.loadFromRecordSet(idTypeSet, ((RecordSet[])results)[2]);
    DataSetHelper.loadFromRecordSet(genderSet, ((RecordSet[])results)[3]);
    DataSetHelper.loadFromRecordSet(custStatusSet, ((RecordSet[])results)[4]);
    DataSetHelper.loadFromRecordSet(custLevelSet, ((RecordSet[])results)[5]);
    DataSetHelper.loadFromRecordSet(creditLevelSet, ((RecordSet[])results)[6]);
    DataSetHelper.loadFromRecordSet(incomeLevelSet, ((RecordSet[])results)[7]);
    DataSetHelper.loadFromRecordSet(academicDegreeSet, ((RecordSet[])results)[8]);
    DataSetHelper.loadFromRecordSet(occupationSet, ((RecordSet[])results)[9]);
    DataSetHelper.loadFromRecordSet(stationSet, ((RecordSet[])results)[10]);
    DataSetHelper.loadFromRecordSet(jobPositionSet, ((RecordSet[])results)[11]);
    DataSetHelper.loadFromRecordSet(custGradeSet, ((RecordSet[])results)[12]);
    DataSetHelper.loadFromRecordSet(unitHierSet, ((RecordSet[])results)[14]);
    DataSetHelper.loadFromRecordSet(cardTypeSet, ((RecordSet[])results)[16]);
    DataSetHelper.loadFromRecordSet(areaOneSet, ((RecordSet[])results)[17]);
    DataSetHelper.loadFromRecordSet(areaTwoSet, ((RecordSet[])results)[18]);
    DataSetHelper.loadFromRecordSet(avocTypeSet, ((RecordSet[])results)[19]);
    DataSetHelper.loadFromRecordSet(birthdayCalendarSet, ((RecordSet[])results)[21]);
    DataSetHelper.loadFromRecordSet(custTypeSet, ((RecordSet[])results)[22]);
    
    if (mandatoryFields != null && mandatoryFields.length() > 0) {
      // Entries are compared with column names, so they must use the short names, such as
      // MOBILE_NUM or CUST_TYPE_DESC. For example, "MOBILE_NUM;NO_SUCH" colours one header, and
      // the unknown name matches nothing.
      for (String mandatoryField : mandatoryFields.split(";"))
      for (int i = 0; i < listDataSet.columnCount(); i++)
        if (mandatoryField.equals(listDataSet.getColumn(i).getColumnName()))
          listDataSet.getColumn(i).setHeaderForeground(SystemColor.activeCaption);
    }
  }

  /**
   * Called on the worker thread after the lookups. The boolean it stores decides, in the hook,
   * whether the frame stays open.
   */
  private void checkUserPrivilege() throws Exception {
    VariantHolder ph = new VariantHolder();
    privilegeGranted = SysUserPaHelper.validate(null, "CUSTOMER_LOAD",
        Global.UNKNOWN_ID, ph);
  }

  /**
   * Called by ListDataSetEditListener before a row is added or updated. Throwing
   * ColumnRequiredException stops the post and names the column, plus a component to point the
   * user at. The three fixed required checks run first, so the defaults below are filled in only
   * when name, grade and status are all present.
   */
  private void validateRow(DataSet ds, ReadWriteRow row, ReadRow readRow)
      throws Exception {
    if (row.getString("CUST_NAME").length() == 0)
      throw new ColumnRequiredException(row.getColumn("CUST_NAME"), listTable);
    if (row.getString("CUST_GRD").length() == 0)
      throw new ColumnRequiredException(row.getColumn("CUST_GRD"), listTable);
    // The check is on the CUST_STATUS code, but the error names CUST_STATUS_DESC, the pick-list
    // column the user actually edits.
    if (row.getString("CUST_STATUS").length() == 0)
      throw new ColumnRequiredException(row.getColumn("CUST_STATUS_DESC"),
          listTable);
    // Empty flags get default values instead of being rejected: SMS_ENABLED and SHARED become "T",
    // and PRSNL_STATUS becomes "A".
    if (row.getString("SMS_ENABLED").length() == 0)
      row.setString("SMS_ENABLED", "T");
    if (row.getString("SHARED").length() == 0)
      row.setString("SHARED", "T");
    if (row.getString("PRSNL_STATUS").length() == 0)
      row.setString("PRSNL_STATUS", "A");
    if (mandatoryFields != null && mandatoryFields.length() > 0) {
      for (String mandatoryField : mandatoryFields.split(";")) {
        // Skips empty entries, names with no matching column, and columns that already have a
        // value. For example, "A;;B" splits into "A", "" and "B", and the middle entry is ignored.
        // Only the first missing column raises an error.
        if (mandatoryField.length() != 0
            && listDataSet.hasColumn(mandatoryField) != null
            && listDataSet.isNull(mandatoryField)) {
          Component mc = null;
          // Looks for a data-aware component that is also a Swing Component and is bound to the
          // missing column. When none is found, mc stays null and the exception is thrown with no
          // component.
          for (DataSetAware ba: awareComponents.keySet()) {
            if (ba instanceof ColumnAware
                && ((ColumnAware)ba).getColumnName() != null
                && ((ColumnAware)ba).getColumnName().equals(mandatoryField)
                && ba instanceof Component) {
              mc = (Component)ba;
              break;
            }
          }
          throw new ColumnRequiredException(row.getColumn(mandatoryField), mc);
        }
      }
    }
  }
  
  /**
   * Called by NewAction right after insertRow, so the current row is the new, empty one. It copies
   * each column whose calc type is zero, matching Record fields by column name. When pendingRecord
   * is null it does nothing and the row stays blank.
   */
  private void fillRowFromPendingRecord() {
    if (pendingRecord == null)
      return;
    
    for(int i=0; i<listDataSet.getColumnCount(); i++) {
      // Calculated columns such as LNR_BHDT_DESC are skipped; the calc listener recomputes them
      // from the copied LNR_BHDT.
      if (listDataSet.getColumn(i).getCalcType() == 0)  {
        Variant newVariant=new Variant();
        DataSetHelper.loadValueFromField(0, newVariant, pendingRecord.getField(
            listDataSet.getColumn(i).getColumnName()));
        listDataSet.setVariant(i, newVariant);
      }       
    }
        
    // Cleared so that the next New gives a blank row unless Ditto runs again.
    pendingRecord = null;
  }
    
// Listeners and listener adapters ============================================
  
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    
    /**
     * Runs the one-time setup. It attaches the worker's display, registers listDataSet for
     * exception reporting, collects the data-aware components, and then starts the background
     * load. Three callbacks decide the outcome: the hook applies the lookups, while the corrector
     * and the resumer close the frame.
     */
    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!firstOpen)
        return;
      
      // Passes the worker the title, the south panel and the toolbar, list and count panels.
      wireWorker.attachDesktop(getTitle(), 3,
          southPanel, new Component[] { toolBar, listPanel, countPanel });
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
          new DataSet[] { listDataSet }, CustomerLoadFrame.this);
      HashMap<DataSet, HashMap<DataSetAware, Boolean>> awareComponentsMap = new HashMap<DataSet, HashMap<DataSetAware, Boolean>>();
      awareComponentsMap.put(listDataSet, awareComponents);
      // Fills awareComponents through the map entry above. validateRow depends on this to find the
      // component to point at.
      DataSetHelper.listDataAwareComponents(getContentPane(),
          awareComponentsMap);
      
      // Fetches the lookups before checking the user's right, and both happen off the event
      // thread.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Object results = loadLookupSets();
          checkUserPrivilege();
          
          return results;
        }
      });
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable e) {
          // GenerateAction later installs only a worker and a hook. Clearing all three callbacks
          // here stops a later generate run from reaching this corrector or resumer and closing
          // the frame.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      // Runs with the array returned by the worker. It clears the callbacks first, for the same
      // reason as the corrector.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          
          // Set before applying, so the load is not tried again even if applying fails and the
          // frame closes.
          firstOpen = false;

          boolean success = true;
          try {
            applyLookupSets(result);
          } catch (Exception ex) {
            success = false;
            JOptionPane.showMessageDialog(CustomerLoadFrame.this,
                ExceptionFormat.format(ex), getTitle(),
                JOptionPane.ERROR_MESSAGE);
          }

          // An apply failure has already been shown in a dialog. A refused right closes the frame
          // with no message of its own.
          if (!privilegeGranted || !success) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          } else {
            // The lookups are now loaded and the user has the right, so the buttons are enabled to
            // match the current rows.
            refreshButtonStates();
          }
        }
      });
      wireWorker.start();
    }
    
    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Stops any background job still running before the frame is disposed. This path is used
      // both by the close button and by fireInternalFrameEvent.
      wireWorker.interrupt();
      dispose();
    }
    
    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // After the frame closes, any Window that still contains the toolbar is disposed as well.
      // The dataset is then removed from exception reporting, which reverses the registration made
      // on first open.
      Container topLevel = toolBar.getTopLevelAncestor();
      if (topLevel instanceof Window)
        ((Window) topLevel).dispose();
      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
          new DataSet[] { listDataSet });
    }
  }
  
  private class ListDataSetDataChangeListener extends DataChangeAdapter {
    @Override
    public void dataChanged(DataChangeEvent event) {
      // Events with ID 3 are ignored; every other data change refreshes the buttons and the row
      // count.
      if (event.getID() == 3)
        return;
      refreshButtonStates();
    }
    
    @Override
    public void postRow(DataChangeEvent event) throws Exception {
      // Uses the table's dataset, or listDataSet when the table has none, and does not pass the
      // post on while that dataset is closed.
      DataSet dataSet=listTable.getDataSet();
      
      if (dataSet == null)
        dataSet=listDataSet;
      
      if (!dataSet.isOpen())
        return;
      
      super.postRow(event);
    }
  }
  
  /**
   * Both the add and the update paths run validateRow, so a new row and an edited row are held to
   * the same required-column rules.
   */
  private class ListDataSetEditListener extends EditAdapter {
    @Override
    public void adding(DataSet ds, ReadWriteRow newRow) throws Exception {
      validateRow(ds, newRow, null);
    }
    
    @Override
    public void inserted(DataSet ds) {}
    
    @Override
    public void updating(DataSet ds, ReadWriteRow newRow,
        ReadRow row) throws Exception {
      validateRow(ds, newRow, row);
    }
  }
  
  private class ListDataSetCustCodeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column column, Variant newValue) {
      // Returns early while another listener is writing columns, so those writes don't start
      // another personnel lookup.
      if (suppressListeners)
        return;
      // A blank code is stored as null, and CUST_ID is cleared to match; CUST_NAME and CUST_NUM
      // are left as they are.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("CUST_ID");
      } else
        try {
          SysPersonnel sysPersonnel = (new RMIProxy(Consumer
              .getDefaultConsumer().getSession()))
              .newStub(SysPersonnel.class);
          VariantHolder retrievedPersonnel = new VariantHolder();
          VariantHolder note = new VariantHolder();
          
          retrievedPersonnel.value = new TransientRecordSet();
          // Looks the typed code up as a personnel record. The result is written into the
          // TransientRecordSet placed in retrievedPersonnel, and note receives the server's
          // message.
          if (sysPersonnel.get(newValue.getString(), retrievedPersonnel, note)) {
            RecordSet retrievedPersonnelRS = (RecordSet) retrievedPersonnel.value;
            Record retrievedPersonnelRcrd = ((RecordSet) retrievedPersonnel.value)
                .getRecord(0);
            
            // The copy loop can write columns that have listeners of their own, such as CUST_GRD
            // or BIRTHDAY, so those listeners are muted. For example, a copied CUST_GRD does not
            // fetch DISC_RATE, and the finally block turns them back on even if a write throws.
            suppressListeners = true;
            try {
              ds.setBigDecimal("CUST_ID", retrievedPersonnelRS.getRecord(0)
                  .getField("PRSNL_ID").getNumber());
              ds.setString("CUST_NAME", retrievedPersonnelRS.getRecord(0)
                  .getField("FULL_NAME").getString());
              // CUST_NUM takes the typed code itself, not a field from the record.
              ds.setString("CUST_NUM", newValue.getString());
              for (int i = 0; i < retrievedPersonnelRcrd.fieldCount(); i++) {
                String fieldName = retrievedPersonnelRcrd
                    .getFormat().getFields().get(i).getName();
                // Copies every other record field whose name matches a listDataSet column. Ids,
                // code and name are left out because they are already mapped above, and the OPR_*
                // and UPD_TIME fields are left out as well.
                if (!fieldName.equals("PRSNL_ID")
                    && !fieldName.equals("PRSNL_CODE")
                    && !fieldName.equals("FULL_NAME")
                    && !fieldName.equals("OPR_ID")
                    && !fieldName.equals("OPR_CODE")
                    && !fieldName.equals("OPR_NAME")
                    && !fieldName.equals("UPD_TIME")
                    && ds.hasColumn(fieldName) != null) {
                  // Converts the field to the target column's data type before storing it.
                  ds.setVariant(fieldName, DataSetHelper.getValueFromField(ds
                      .getColumn(fieldName).getDataType(), retrievedPersonnelRcrd
                      .getField(fieldName)));
                }
              }
            } finally {
              suppressListeners = false;
            }
          } else {
            // When no personnel record matches, the code is kept in CUST_NUM, and CUST_ID and
            // CUST_NAME are cleared so the row does not keep a previous person's id and name.
            ds.setAssignedNull("CUST_ID");
            ds.setString("CUST_NUM", newValue.getString());
            ds.setAssignedNull("CUST_NAME");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
  }
  
  private class ListDataSetCustCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the personnel dialog and returns the first selected PRSNL_CODE as a string. That value
     * then goes through the validate listener above, just as typed input does. If the dialog gives
     * no record set, it returns null.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet rs = SysPersonnelSelectDialog.select(CustomerLoadFrame.this,
          null, false, false);
      if (rs != null) {
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("PRSNL_CODE").getString());
        return v;
      }
      return null;
    }
  }
 
  private class ListDataSetUnitHierColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column column, Variant newValue) {
      // Returns early while another listener is writing, like the other column listeners.
      if (suppressListeners)
        return;
      // OWNER_ID is derived only while a new row is being edited; changing the hierarchy on a
      // stored row leaves OWNER_ID alone.
      if (ds.isEditingNewRow()) {
        if (newValue.getString().length() == 0) {
          // An empty hierarchy is stored as null, and the owner falls back to the session's
          // OWNER_ID value.
          newValue.setNull(1);
          ds.setBigDecimal("OWNER_ID", (BigDecimal) Consumer
              .getDefaultConsumer().getEnv("OWNER_ID"));
        } else {
          // A one-column DataRow used as the search key. locate moves unitHierSet's cursor, and
          // ROOT_UNIT_ID is then read from that row.
          DataRow searchRow = new DataRow(unitHierSet, "UNIT_HIER_ID");
          searchRow.setString("UNIT_HIER_ID", newValue.getString());
          unitHierSet.locate(searchRow, Locate.FIRST);
          ds.setBigDecimal("OWNER_ID", unitHierSet.getBigDecimal("ROOT_UNIT_ID"));
        }
      }
    }
  }
  
  private class ListDataSetBirthdayColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet ds, Column column, Variant newValue) {
      // Returns early while another listener is writing, like the other column listeners.
      if (suppressListeners)
        return;
      // This runs in changed rather than validate, so the birthday is already stored. A null
      // birthday clears LNR_BHDT, and otherwise LunarCalendar converts the date to a number. The
      // calc listener then formats that number into LNR_BHDT_DESC.
      if (newValue.isNull()) {
        ds.setAssignedNull("LNR_BHDT");
      } else 
        ds.setBigDecimal("LNR_BHDT", new BigDecimal(LunarCalendar
            .getLunarDate(newValue.getDate())));
    }
  }
  
  private class ListDataSetCustGrdColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet ds, Column col, Variant newValue) {
      if (suppressListeners)
        return;

      // Fetches the grade named by the new value. If no grade is found, or the call fails,
      // DISC_RATE keeps its current value, and a failure is only printed.
      CustomerGrade customerGrade = (new RMIProxy(Consumer
          .getDefaultConsumer().getSession()))
          .newStub(CustomerGrade.class);
      VariantHolder retrievedCustomerGrade = new VariantHolder();
      VariantHolder note = new VariantHolder();
      retrievedCustomerGrade.value = new TransientRecordSet();

      try {
        if (customerGrade.get(newValue.getString(), retrievedCustomerGrade,
            note))
          ds.setBigDecimal("DISC_RATE",
              ((RecordSet) retrievedCustomerGrade.value).getRecord(0).getField(
                  "DISC_RATE").getNumber());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  private class ListDataSetBookerCodeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column col, Variant newValue) {
      if (suppressListeners)
        return;
      // A code that is blank after trimming is stored as null, and BOOKER_ID and BOOKER_NAME are
      // both cleared.
      if (newValue.getString().trim().equals("")) {
        newValue.setNull(1);
        ds.setAssignedNull("BOOKER_ID");
        ds.setAssignedNull("BOOKER_NAME");
      } else {
        SysPersonnelOfType sysPersonnel = (new RMIProxy(
            Consumer.getDefaultConsumer().getSession()))
            .newStub(SysPersonnelOfType.class);
        VariantHolder retrievedPersonnel = new VariantHolder();
        VariantHolder note = new VariantHolder();

        retrievedPersonnel.value = new TransientRecordSet();
        try {
          // The lookup is limited to personnel of type "EM". When a record is found, PRSNL_ID and
          // FULL_NAME fill BOOKER_ID and BOOKER_NAME.
          if (sysPersonnel.get(newValue.getString(), "EM", retrievedPersonnel,
              note)) {
            RecordSet retrievedPersonnelRS = (RecordSet) retrievedPersonnel.value;
            
            ds.setBigDecimal("BOOKER_ID", retrievedPersonnelRS.getRecord(0)
                .getField("PRSNL_ID").getNumber());
            ds.setString("BOOKER_NAME", retrievedPersonnelRS.getRecord(0)
                .getField("FULL_NAME").getString());
          } else
            throw new Exception((String) note.value);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  private class ListDataSetBookerCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * The dialog is scoped to the session's OWNER_ID and to type "EM". The chosen PRSNL_CODE is
     * returned for the validate listener to resolve.
     */
    public Variant customEdit(DataSet ds, Column col) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      RecordSet rs;

      rs = SysOwnerPersonnelSelectDialog.select(CustomerLoadFrame.this, ownerId,
          "EM", null, false, false);
      if (rs != null) {
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("PRSNL_CODE").getString());
        return v;
      }
      return null;
    }
  }
  
  private class ListDataSetSvUnitCodeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column col, Variant newValue) {
      if (suppressListeners)
        return;
      // A blank code is stored as null, and SV_UNIT_ID and SV_UNIT_NAME are cleared.
      if (newValue.getString().trim().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("SV_UNIT_ID");
        ds.setAssignedNull("SV_UNIT_NAME");
      } else {
        SysUnitOfType sysUnitOfType = (new RMIProxy(Consumer
            .getDefaultConsumer().getSession()))
            .newStub(SysUnitOfType.class);
        VariantHolder retrievedAvocationUnit = new VariantHolder();
        VariantHolder note = new VariantHolder();

        retrievedAvocationUnit.value = new TransientRecordSet();
        try {
          // The lookup is limited to units of type "SH". A found unit's UNIT_ID and UNIT_NAME fill
          // SV_UNIT_ID and SV_UNIT_NAME, and a miss is handled like the booker case, with the note
          // printed and nothing changed.
          if (sysUnitOfType.get(newValue.getString(), "SH", retrievedAvocationUnit, note)) {
            Record retrievedAvocationUnitRcrd = ((RecordSet) retrievedAvocationUnit.value)
                .getRecord(0);

            ds.setBigDecimal("SV_UNIT_ID", retrievedAvocationUnitRcrd.getField(
                "UNIT_ID").getNumber());
            ds.setString("SV_UNIT_NAME", retrievedAvocationUnitRcrd.getField(
                "UNIT_NAME").getString());
          } else
            throw new Exception((String) note.value);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  private class ListDataSetSvUnitCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the unit dialog scoped to the session's OWNER_ID and to type "SH", and returns the
     * chosen UNIT_CODE.
     */
    public Variant customEdit(DataSet ds, Column col) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      RecordSet rs = SysOwnerUnitSelectDialog.select(CustomerLoadFrame.this,
          ownerId, "SH", null, false, true);
      if (rs != null) {
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("UNIT_CODE").getString());
        return v;
      }
      return null;
    }
  }
  
  private class ListDataSetWaiterCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Same flow as the booker listener, including the type "EM" lookup and the printed note on a
     * miss, but it writes WAITER_ID and WAITER_NAME.
     */
    @Override
    public void validate(DataSet ds, Column col, Variant newValue) {
      if (suppressListeners)
        return;
      if (newValue.getString().trim().equals("")) {
        newValue.setNull(1);
        ds.setAssignedNull("WAITER_ID");
        ds.setAssignedNull("WAITER_NAME");
      } else {
        SysPersonnelOfType sysPersonnel = (new RMIProxy(
            Consumer.getDefaultConsumer().getSession()))
            .newStub(SysPersonnelOfType.class);
        VariantHolder retrievedPersonnel = new VariantHolder();
        VariantHolder note = new VariantHolder();

        retrievedPersonnel.value = new TransientRecordSet();
        try {
          if (sysPersonnel.get(newValue.getString(), "EM", retrievedPersonnel,
              note)) {
            RecordSet retrievedPersonnelRS = (RecordSet) retrievedPersonnel.value;
            ds.setBigDecimal("WAITER_ID", retrievedPersonnelRS.getRecord(0)
                .getField("PRSNL_ID").getNumber());
            ds.setString("WAITER_NAME", retrievedPersonnelRS.getRecord(0)
                .getField("FULL_NAME").getString());
          } else
            throw new Exception((String) note.value);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  private class ListDataSetWaiterCodeCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Same owner-scoped "EM" personnel dialog as the booker editor, and it also returns
     * PRSNL_CODE.
     */
    public Variant customEdit(DataSet ds, Column col) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      RecordSet rs;
      
      rs = SysOwnerPersonnelSelectDialog.select(CustomerLoadFrame.this, ownerId,
          "EM", null, false, false);
      if (rs != null) {
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("PRSNL_CODE").getString());
        return v;
      }
      return null;
    }
  }

  private class ListDataSetCardOpenShopNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Same flow as the SV_UNIT_CODE listener, with a type "SH" unit lookup, but it writes
     * OPEN_SHOP_ID and OPEN_SHOP_NAME.
     */
    @Override
    public void validate(DataSet ds, Column col, Variant newValue) {
      if (suppressListeners)
        return;
      
      if (newValue.getString().trim().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("OPEN_SHOP_ID");
        ds.setAssignedNull("OPEN_SHOP_NAME");
      } else {
        SysUnitOfType sysUnitOfType = (new RMIProxy(
            Consumer.getDefaultConsumer().getSession()))
            .newStub(SysUnitOfType.class);
        VariantHolder retrievedSalesUnit = new VariantHolder();
        VariantHolder note = new VariantHolder();
        
        retrievedSalesUnit.value = new TransientRecordSet();
        try {
          if (sysUnitOfType.get(newValue.getString(), "SH", retrievedSalesUnit,
              note)) {
            Record retrievedSalesUnitRcrd = ((RecordSet) retrievedSalesUnit.value)
                .getRecord(0);
            
            ds.setBigDecimal("OPEN_SHOP_ID", retrievedSalesUnitRcrd.getField(
                "UNIT_ID").getNumber());
            ds.setString("OPEN_SHOP_NAME", retrievedSalesUnitRcrd.getField(
                "UNIT_NAME").getString());
          } else
            throw new Exception((String) note.value);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  private class ListDataSetCardOpenShopNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Same owner-scoped "SH" unit dialog as the SV_UNIT_CODE editor, and it also returns
     * UNIT_CODE.
     */
    public Variant customEdit(DataSet ds, Column col) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      RecordSet rs = SysOwnerUnitSelectDialog.select(CustomerLoadFrame.this,
          ownerId, "SH", null, false, true);
      if (rs != null) {
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("UNIT_CODE").getString());
        return v;
      }
      return null;
    }
  }
  
  private class NewAction extends AbstractAction {
    
    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);
      // Skips loading the icon resource when a GUI builder is running, so the action can still be
      // built at design time.
      if (!Beans.isDesignTime()) {
        URL url = getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/add.png");
        putValue(Action.SMALL_ICON, new ImageIcon(url));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW"));
    }
    
    public void actionPerformed(ActionEvent e) {
      if (!listDataSet.isOpen())
        return;
      // The new row must exist before fillRowFromPendingRecord, which writes into the current row.
      // If the dataset is closed, any pendingRecord waits for the next successful New.
      listDataSet.insertRow(false);
      fillRowFromPendingRecord();
    }
  }
  
  private class RemoveAction extends AbstractAction {
    
    RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        URL url = getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png");
        putValue(Action.SMALL_ICON, new ImageIcon(url));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE"));
    }
    
    public void actionPerformed(ActionEvent e) {
      // Deletes listDataSet's current row, which is the row the grid has selected.
      listDataSet.deleteRow();
    }
  }
  
  private class CloseAction extends AbstractAction {
    
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        URL url = getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png");
        putValue(Action.SMALL_ICON, new ImageIcon(url));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLOSE"));
    }
    
    public void actionPerformed(ActionEvent e) {
      // Goes through the same closing handler as the frame's own close button.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * Starts a new row as a copy of the grid's selected row. It does this by storing that row in
   * pendingRecord and then clicking New.
   */
  private class DittoAction extends AbstractAction {

    DittoAction() {
      super(DataModel.getDefault().getCaption("DITTO"),
          null);
      if (!Beans.isDesignTime()) {
        URL url = getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/copy.png");
        putValue(Action.SMALL_ICON, new ImageIcon(url));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DITTO"));
    }

    public void actionPerformed(ActionEvent e) {
      // Does nothing when no grid row is selected.
      if (listTable.getSelectedRowCount() <= 0)
        return;

      DataRow dittoRow = new DataRow(listDataSet);
      listDataSet.getDataRow(listTable.getSelectedRow(), dittoRow);
      
      RecordFormat rf=new RecordFormat("@");
      
      // Copies the dataset's column layout into the format, so that the Record's field names match
      // the column names that fillRowFromPendingRecord looks up.
      DataSetHelper.saveMetaToRecordFormat(listDataSet, rf);
      
      pendingRecord=new Record(rf);
      
      DataSetHelper.saveRowToRecord(dittoRow, pendingRecord);
      
      // Goes through newButton, so the copy is applied by NewAction's insert and fill, under the
      // same checks as a normal New.
      newButton.doClick();
    }
  }
  
  private class ClearAction extends AbstractAction {

    ClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        URL url = getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png");
        putValue(Action.SMALL_ICON, new ImageIcon(url));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every row at once. The data-change listener then refreshes the count and the
      // buttons.
      listDataSet.deleteAllRows();
    }
  }
  
  private class GenerateAction extends AbstractAction {
    
    GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);
      if (!Beans.isDesignTime()) {
        URL url = getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/generate.png");
        putValue(Action.SMALL_ICON, new ImageIcon(url));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "GENERATE"));
    }
    
    /**
     * Reuses the shared worker with a new worker and hook. The corrector and resumer were cleared
     * after the first-open load, so a failure here cannot close the frame through them.
     */
    public void actionPerformed(ActionEvent event) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Posts the row being edited so that it is validated and included. A row that fails
          // validateRow throws here, before anything is sent.
          if (listDataSet.isEditing())
            listDataSet.post();
          // With no rows there is nothing to send, so the job returns without calling the server.
          if (listDataSet.getRowCount() <= 0)
            return null;

          VariantHolder es = new VariantHolder();
          RecordSet rs = new RecordSet();
          // Turns every row of listDataSet into one RecordSet for a single server call.
          DataSetHelper.saveToRecordSet(listDataSet, rs, true, null);
          
          // generate returns false on refusal and puts the message in es. That message becomes the
          // exception, and no rows are cleared.
          if (!(new RMIProxy(Consumer.getDefaultConsumer()
              .getSession())).newStub(CustomerLoad.class).generate(null, rs,
              es))
            throw new Exception((String) es.value);

          return null;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Clears the grid only after a successful submission, so the same rows are not sent a
          // second time.
          listDataSet.deleteAllRows();
          listTable.setDataSet(listDataSet);
          
          JOptionPane.showMessageDialog(CustomerLoadFrame.this, DataModel
              .getDefault().getSentence("MSG_DONE"), getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
        }
      });
      wireWorker.start();
    }
  }
  
  private class ImportAction extends AbstractAction {

    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        URL url = getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/import.png");
        putValue(Action.SMALL_ICON, new ImageIcon(url));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // Delegates import to the grid's own JdbTable.loadFromFile.
      listTable.loadFromFile();
    }
  }
  
  /**
   * These fields are initialized before the constructor body runs, so the actions already exist
   * when initComponents attaches them to the toolbar buttons, even though they are declared last.
   */
  private CloseAction closeAction = new CloseAction();
  private ClearAction clearAction = new ClearAction();
  private NewAction newAction = new NewAction();
  private RemoveAction removeAction = new RemoveAction();
  private GenerateAction generateAction = new GenerateAction();
  private ImportAction importAction = new ImportAction();
  private DittoAction dittoAction = new DittoAction();
}
