/*
 * Shows a modal dialog that lists admeasure jobs, lets the user stop or check selected ones, and
 * returns the rows it acted on. The static process method builds the dialog, copies the caller's
 * bound conditions, and blocks on setVisible until the dialog closes. When the window first opens,
 * the shared wireWorker loads lookup codes and a default day range, then the filter panel's pick
 * lists and defaults are prepared. Refresh asks the server for jobs using the bound and filter
 * trees. Stop and check send the selected job keys to the server, move each handled row from the
 * table into resultSet, and that record set is what process returns.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureUnit;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Every server call shares the one wireWorker, so each action sets its own worker and hook before
 * calling start.
 */
public class AdmeasureJobDialog extends JDialog {

  private JPanel contentPanel;
  private JPanel listPanel;
  private DataSetFilterPanel filterPanel;

  private JPanel buttonPanel;

  private JButton stopButton;

  private JButton checkButton;

  private JButton cancelButton;

  private JButton refreshButton;

  private JPanel spacerPanel;

  private JPanel statusPanel;

  private JPanel countPanel;

  private JLabel rowCountLabel;

  private JLabel rowCountValueLabel;

  private JPanel southPanel;
  private TableScrollPane tableScrollPane;
  private JdbTable listTable;

  /**
   * Rows shown in listTable; its column layout also defines the format of resultSet.
   */
  private StorageDataSet jobDataSet;
  private StorageDataSet progressDataSet;
  /**
   * Lookup rows for the document-type pick lists; both docTypeDesc and jobDocTypeDesc read from
   * this one set.
   */
  private StorageDataSet docTypeDataSet;

  /**
   * Set by process before the dialog is shown; when true, the first hook after opening runs a
   * refresh without user action.
   */
  private boolean autoRefresh;

  /**
   * Holds a copy of the caller's bound conditions and is sent under the key "bound" with every
   * refresh.
   */
  private ConditionTree boundTree = new ConditionTree();

  /**
   * Collects a copy of each job row that stop or check has handled, keyed by JOB_DOC_TYPE and
   * JOB_DOC_NUM with no duplicates; process returns it after the dialog closes.
   */
  private RecordSet resultSet;
  /**
   * Stays -1 unless the DEFAULT_DAYS_IN_DOC_FILTER parameter parses as an integer; the date
   * defaults are only applied when it is above zero.
   */
  private int defaultDays = -1;

  /**
   * Picks the nearest Dialog or Frame as owner: a Dialog parent is used as is, a non-Frame parent
   * is walked up through getParent until a Dialog or Frame is found, and the no-owner constructor
   * is used if the walk reaches the top. The dialog is modal, so setVisible only returns after it
   * is disposed or hidden, and the return value then holds the rows handled in that session.
   */
  public static RecordSet process( Component parent, ConditionTree bound, boolean filterPanelVisible, boolean autoRefresh ) {
    AdmeasureJobDialog dialog;
    if( parent instanceof Dialog ) {
      dialog = new AdmeasureJobDialog( (Dialog) parent );
    } else if( !(parent instanceof Frame ) ) {
      Container p = parent.getParent();
      while( p != null && !(p instanceof Dialog || p instanceof Frame) ) {
        p = p.getParent();
      }
      if( p != null ) {
        if( p instanceof Dialog ) {
          dialog = new AdmeasureJobDialog( (Dialog) p );
        } else {
          dialog = new AdmeasureJobDialog( (Frame) p );
        }
      } else {
        dialog = new AdmeasureJobDialog();
      }
    } else {
      dialog = new AdmeasureJobDialog( (Frame) parent );
    }
    dialog.setLocationRelativeTo( parent );
    dialog.filterPanel.setVisible( filterPanelVisible );
    if( bound != null ) {
      // Marshals and unmarshals the bound tree so later changes to the caller's tree do not reach
      // this dialog.
      dialog.boundTree.unmarshal( bound.marshal() );
    }
    dialog.autoRefresh = autoRefresh;
    // Runs once before showing so the stop and check actions start disabled and the row count
    // reads 0.
    dialog.updateControls();
    dialog.setVisible( true );
    return dialog.resultSet;
  }

  public AdmeasureJobDialog() {
    super();
    initialize2();
  }

  public AdmeasureJobDialog( Dialog owner ) {
    super( owner );
    initialize2();
  }

  public AdmeasureJobDialog( Frame owner ) {
    super( owner );
    initialize2();
  }

  /**
   * Shared by all three constructors. Layout errors are printed and swallowed, so the dialog still
   * packs and opens even if buildLayout fails partway.
   */
  private void initialize2() {
    this.setBounds( 0, 0, 600, 400 );

    try {
      buildLayout();

      // The config key is the class name with slashes plus "#" and the panel name, for example
      // ".../client/AdmeasureJobDialog#filterPanel", so saved filter settings stay separate from
      // other screens.
      filterPanel.loadConfig( jobDataSet, AdmeasureJobDialog.class.getName().replace( '.', '/' ) + "#" + filterPanel.getName() );
      if( filterPanel.getRefreshButton().isVisible() ) {
        // Only a visible filter refresh button is wired to refreshAction and made the default
        // button, so pressing Enter runs a refresh.
        filterPanel.getRefreshButton().setAction( refreshAction );
        getRootPane().setDefaultButton( filterPanel.getRefreshButton() );
      }
    } catch( Exception e ) {
      e.printStackTrace();
    }
    // pack resizes the dialog to the preferred sizes of its content, so the 600x400 from setBounds
    // only holds until this point.
    pack();
    HelpManager.getDefault().registerHelpKey( this.getRootPane(), this.getClass().getName() );
  }

  /**
   * Builds the job dataset's columns, creates resultSet from that metadata, then lays out the
   * filter, table, status and button panels. ID and code columns are hidden, and their
   * descriptions are shown through pick lists.
   */
  private void buildLayout() throws Exception {
    docTypeDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    jobDataSet = new StorageDataSet();

    Column docType = new Column();
    docType.setVisible( 0 );
    docType.setModel( "DOC.DOC_TYPE" );

    Column docTypeDesc = new Column();
    // Maps this row's DOC_TYPE code to the CODE column of docTypeDataSet and shows the matching
    // DESCRIPTION; the descriptions only appear after applyLookupData has loaded that set.
    docTypeDesc.setPickList( new PickListDescriptor( docTypeDataSet,
        new String[] {
        "CODE"}
                                                     , new String[] {
        "DESCRIPTION"}
                                                     , new String[] {
        "DOC_TYPE"}
                                                     , "DESCRIPTION", true ) );
    docTypeDesc.setModel( "SYS_CODE_DESC.DOC_TYPE_DESC" );

    Column docNum = new Column();
    docNum.setModel( "DOC.DOC_NUM" );

    Column docDate = new Column();
    docDate.setModel( "PSC.DOC_DATE" );

    Column rcvUnitId = new Column();
    rcvUnitId.setVisible( 0 );
    rcvUnitId.setModel( "ADM_UNIT.RCV_UNIT_ID" );

    Column rcvUnitNum = new Column();
    rcvUnitNum.setModel( "RCV_UNIT.RCV_UNIT_NUM" );

    Column rcvUnitName = new Column();
    rcvUnitName.setModel( "RCV_UNIT.RCV_UNIT_NAME" );

    Column rcvWarehouseId = new Column();
    rcvWarehouseId.setVisible( 0 );
    rcvWarehouseId.setModel( "ADM_UNIT.RCV_WAREH_ID" );

    Column rcvWarehouseNum = new Column();
    rcvWarehouseNum.setModel( "RCV_WAREH.RCV_WAREH_NUM" );

    Column rcvWarehouseName = new Column();
    rcvWarehouseName.setModel( "RCV_WAREH.RCV_WAREH_NAME" );

    Column fiscalUnitId = new Column();
    fiscalUnitId.setModel( "ADM_UNIT.RCV_FSCL_UNIT_ID" );
    fiscalUnitId.setVisible( 0 );

    Column totalQty = new Column();
    totalQty.setModel( "ADM_UNIT.TTL_QTY" );

    Column totalValue = new Column();
    totalValue.setModel( "ADM_UNIT.TTL_VAL" );

    Column jobDocType = new Column();
    jobDocType.setVisible( 0 );
    jobDocType.setModel( "JOB_DOC.JOB_DOC_TYPE" );

    Column jobDocTypeDesc = new Column();
    jobDocTypeDesc.setPickList( new PickListDescriptor( docTypeDataSet,
        new String[] {
        "CODE"}
                                                        , new String[] {
        "DESCRIPTION"}
                                                        , new String[] {
        "JOB_DOC_TYPE"}
                                                        , "DESCRIPTION", true ) );
    jobDocTypeDesc.setModel( "SYS_CODE_DESC.JOB_DOC_TYPE_DESC" );

    Column jobDocNum = new Column();
    jobDocNum.setModel( "JOB_DOC.JOB_DOC_NUM" );

    Column progress = new Column();
    progress.setVisible( 0 );
    progress.setModel( "PSO.PROGRESS" );

    Column progressDesc = new Column();
    progressDesc.setPickList( new PickListDescriptor( progressDataSet,
        new String[] {
        "CODE"}
                                                     , new String[] {
        "DESCRIPTION"}
                                                     , new String[] {
        "PROGRESS"}
                                                     , "DESCRIPTION", true ) );
    progressDesc.setModel( "SYS_CODE_DESC.PROGRESS_DESC" );

    Column remarks = new Column();
    remarks.setModel( "PSC.REMARKS" );

    // Sums TTL_QTY over every row of jobDataSet (no group columns), with scale 4 and precision 12;
    // it stays hidden and only supplies the total.
    Column totalQtySum = new Column();
    totalQtySum.setVisible( 0 );
    totalQtySum.setAgg( new AggDescriptor( null, "TTL_QTY", new SumAggOperator() ) );
    totalQtySum.setCalcType( 2 );
    totalQtySum.setScale( 4 );
    totalQtySum.setPrecision( 12 );
    totalQtySum.setDataType( 10 );
    totalQtySum.setColumnName( "TTL_QTY_SUM" );

    Column totalValueSum = new Column();
    totalValueSum.setVisible( 0 );
    totalValueSum.setAgg( new AggDescriptor( null, "TTL_VAL", new SumAggOperator() ) );
    totalValueSum.setCalcType( 2 );
    totalValueSum.setScale( 4 );
    totalValueSum.setPrecision( 12 );
    totalValueSum.setDataType( 10 );
    totalValueSum.setColumnName( "TTL_VAL_SUM" );

    jobDataSet.setColumns( new Column[] {
                           docType, docNum, docDate, docTypeDesc, rcvUnitId,
                           rcvUnitNum, rcvUnitName, rcvWarehouseId,
                           rcvWarehouseNum, rcvWarehouseName, fiscalUnitId, totalQty, totalValue,
                           jobDocType, jobDocTypeDesc, jobDocNum, progress,
                           progressDesc, remarks, totalQtySum, totalValueSum} );

    // resultSet takes its format from jobDataSet's metadata, so saveRowToRecord in the stop and
    // check hooks can copy a table row straight into a record.
    RecordFormat format = new RecordFormat( "@" );
    DataSetHelper.saveMetaToRecordFormat( jobDataSet, format );
    resultSet = new RecordSet( format );

    this.getContentPane().setLayout( new BorderLayout( ) );
    this.setModal( true );
    this.setTitle( DataModel.getDefault().getCaption( "ADMEASURE_JOB" ) );
    addWindowListener( new ThisWindowListener() );

    contentPanel = new JPanel();
    contentPanel.setLayout( new BorderLayout( ) );
    this.getContentPane().add( contentPanel, BorderLayout.CENTER );

    filterPanel = new DataSetFilterPanel();
    filterPanel.setName( "filterPanel" );
    filterPanel.setBorder( new TitledBorder( null, DataModel.getDefault().getCaption( "SEARCH_CONDITIONS" ), TitledBorder.DEFAULT_JUSTIFICATION,
                                             TitledBorder.DEFAULT_POSITION, null, null ) );
    contentPanel.add( filterPanel, BorderLayout.NORTH );

    listPanel = new JPanel();
    listPanel.setBorder( new TitledBorder( null, DataModel.getDefault().getCaption( "LIST" ), TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null, null ) );
    listPanel.setLayout( new BorderLayout( ) );
    contentPanel.add( listPanel );

    tableScrollPane = new TableScrollPane();
    listPanel.add( tableScrollPane, BorderLayout.CENTER );

    listTable = new JdbTable();
    listTable.setName( "listTable" );
    listTable.setDataSet( jobDataSet );
    listTable.setEditable( false );
    listTable.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
    // Each selection change enables or disables stop and check and refreshes the row count.
    listTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
      public void valueChanged( ListSelectionEvent e ) {
        updateControls();
      }
    } );
    tableScrollPane.setViewportView( listTable );
    // Sizes the view in row heights: with a 16-pixel row this asks for 400 by 160 pixels.
    tableScrollPane.setPreferredSize( new Dimension( listTable.getRowHeight() * 25, listTable.getRowHeight() * 10 ) );

    statusPanel = new JPanel();
    listPanel.add( statusPanel, BorderLayout.SOUTH );
    GridBagLayout _statusPanelLayout = new GridBagLayout();
    _statusPanelLayout.rowHeights = new int[] {5, 0, 5};
    // Columns 0, 3 and 6 are 5-pixel gaps; countPanel in column 1 has the only horizontal weight,
    // so it takes the spare width and pushes the count labels to the right.
    _statusPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    statusPanel.setLayout( _statusPanelLayout );

    countPanel = new JPanel();
    countPanel.setLayout( new BorderLayout( ) );
    statusPanel.add( countPanel, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0
                                                         , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 )
                                                         , 0, 0 ) );

    rowCountLabel = new JLabel();
    statusPanel.add( rowCountLabel, new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0
                                                            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 )
                                                            , 0, 0 ) );
    rowCountLabel.setText( DataModel.getDefault().getLabel( "ROW_COUNT" ) );

    rowCountValueLabel = new JLabel();
    statusPanel.add( rowCountValueLabel, new GridBagConstraints( 3, 1, 1, 1, 0.0, 0.0
                                                                 , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 )
                                                                 , 0, 0 ) );
    rowCountValueLabel.setText( "0" );

    buttonPanel = new JPanel();
    GridBagLayout _buttonPanelLayout = new GridBagLayout();
    _buttonPanelLayout.columnWidths = new int[] {5, 0, 5};
    // The 5-pixel rows are gaps between the controls at rows 1, 3, 5 and 7.
    _buttonPanelLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
    buttonPanel.setLayout( _buttonPanelLayout );
    this.getContentPane().add( buttonPanel, BorderLayout.EAST );

    refreshButton = new JButton();
    refreshButton.setAction( refreshAction );
    buttonPanel.add( refreshButton, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0
                                                            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 )
                                                            , 0, 0 ) );

    stopButton = new JButton();
    stopButton.setAction( stopAction );
    buttonPanel.add( stopButton, new GridBagConstraints( 1, 3, 1, 1, 0.0, 0.0
                                                         , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 )
                                                         , 0, 0 ) );

    checkButton = new JButton();
    checkButton.setAction( checkAction );
    buttonPanel.add( checkButton, new GridBagConstraints( 1, 5, 1, 1, 0.0, 0.0
                                                          , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 )
                                                          , 0, 0 ) );

    spacerPanel = new JPanel();
    // The spacer has the only vertical weight, so it fills the spare height and keeps the cancel
    // button at the bottom while the other buttons stay at the top.
    buttonPanel.add( spacerPanel, new GridBagConstraints( 1, 6, 1, 1, 0.0, 1.0
                                                          , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 )
                                                          , 0, 0 ) );

    cancelButton = new JButton();
    cancelButton.setAction( cancelAction );
    buttonPanel.add( cancelButton, new GridBagConstraints( 1, 7, 1, 1, 0.0, 0.0
                                                           , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 )
                                                           , 0, 0 ) );

    // This empty panel is handed to wireWorker.attachDesktop in windowOpened, together with the
    // content and button panels.
    southPanel = new JPanel();
    this.getContentPane().add( southPanel, BorderLayout.SOUTH );
    southPanel.setLayout( new BorderLayout( ) );

  }

  /**
   * Runs as the wireWorker's job when the window opens; the array it returns reaches the hook and
   * then applyLookupData. Index 0 holds the DOC_TYPE codes and index 1 holds the PSO_PROG codes.
   */
  private Object loadLookupData() throws Exception {
    Object[] result = new Object[2];
    result[0] = SysCodeHelper.getRecordSet( "DOC_TYPE" );
    result[1] = SysCodeHelper.getRecordSet( "PSO_PROG" );
    try {
      // A missing or non-numeric parameter throws inside Integer.valueOf and is ignored, so
      // defaultDays keeps its old value and no date default is applied.
      defaultDays = Integer.valueOf( SysParameterHelper.getValue( "DEFAULT_DAYS_IN_DOC_FILTER" ) );
    } catch( Exception ex ) {}
    return result;
  }

  /**
   * Must run after loadLookupData has returned: it fills the pick-list sets, then installs the
   * adjuster and initializer and runs each one at once on the filter panel.
   */
  private void applyLookupData( Object lookupData ) throws Exception {
    Object[] result = (Object[]) lookupData;
    DataSetHelper.loadFromRecordSet( docTypeDataSet, (RecordSet) result[0] );
    DataSetHelper.loadFromRecordSet( progressDataSet, (RecordSet) result[1] );

    // Only the SLC and IBC document types remain selectable in the filter
    filterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
      public void adjust( DataSet filterDataSet ) {
        Column c = filterDataSet.hasColumn( "DOC_TYPE$DESC" );
        if( c != null ) {
          DataSet ds = c.getPickList().getPickListDataSet();
          // Walks from the last row to the first so that deleting a row never shifts a row the
          // loop has not visited yet.
          for( int i = ds.rowCount() - 1; i >= 0; i-- ) {
            ds.goToRow( i );
            if( !ds.getString( "CODE" ).equals( "SLC" )
                && !ds.getString( "CODE" ).equals( "IBC" ) ) {
              ds.deleteRow();
            }
          }
        }
      }
    };
    filterPanel.adjustFilter();

    // Sets the default filter values: a date range of defaultDays days ending today, and progress
    // "PG".
    filterPanel.initializer = new DataSetFilterPanel.Initializer() {
      public void initialize( DataSet filterDataSet ) {
        if( defaultDays > 0 ) {
          Calendar d = Calendar.getInstance();
          String key = "DOC_DATE#TO_DATE";
          if( filterDataSet.hasColumn( key ) != null ) {
            // TO_DATE is set before the calendar is moved back, because the same Calendar then
            // supplies FROM_DATE.
            filterDataSet.setDate( key, new Date( d.getTimeInMillis() ) );
          }
          key = "DOC_DATE#FROM_DATE";
          if( filterDataSet.hasColumn( key ) != null ) {
            // Subtracts defaultDays - 1 so the range covers defaultDays calendar days inclusive:
            // with 7 and today the 10th, FROM_DATE is the 4th and TO_DATE the 10th.
            d.add( Calendar.DATE, -(defaultDays - 1) );
            filterDataSet.setDate( key, new Date( d.getTimeInMillis() ) );
          }
        }
        if( filterPanel.getFilterDataSet().hasColumn( "PROGRESS" ) != null ) {
          filterDataSet.setString( "PROGRESS", "PG" );
        }
      }
    };
    filterPanel.initializeFilter();
  }

  /**
   * Called from the selection listener, the worker callbacks and after each list load; stop and
   * check are only enabled while at least one table row is selected.
   */
  private void updateControls() {
    boolean hasSelectedRow = listTable.getSelectedRowCount() > 0;

    stopAction.setEnabled( hasSelectedRow );
    checkAction.setEnabled( hasSelectedRow );
    // Shows the row count of the dataset, not the number of selected rows.
    rowCountValueLabel.setText( "" + jobDataSet.rowCount() );
  }

  /**
   * The one worker for every server call in the dialog. Each action replaces its worker and hook,
   * and each success hook clears the hook, corrector and resumer so a later call does not inherit
   * them.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Cleared inside the lookup hook, so the lookup load runs on the first open only.
   */
  private boolean firstOpen = true;

  /**
   * On first open, attaches the worker to the dialog's panels, sets callbacks that refresh the
   * controls on error and on resume, then starts the lookup load.
   */
  private class ThisWindowListener extends WindowAdapter {
    @Override
    public void windowOpened( WindowEvent e ) {
      if( !firstOpen ) {
        return;
      }
      wireWorker.attachDesktop( getTitle(), 3, AdmeasureJobDialog.this.southPanel, new Component[] {
          AdmeasureJobDialog.this.contentPanel, AdmeasureJobDialog.this.buttonPanel}
      );
      wireWorker.setCorrector( new WireWorker.Corrector() {
        public void correct( Throwable t ) {
          updateControls();
        }
      } );
      wireWorker.setResumer( new WireWorker.Resumer() {
        public void resume() {
          updateControls();
        }
      } );
      wireWorker.setHook( new WireWorker.Hook() {
        public void hook( Object retValue ) {
          // Cleared here, not before start, so the flag only drops once the lookup result has
          // arrived.
          firstOpen = false;
          try {
            applyLookupData( retValue );
          } catch( Exception ex ) {
            JOptionPane.showMessageDialog( AdmeasureJobDialog.this, ExceptionFormat.format( ex ), getTitle(), 0 );
          }
          if( autoRefresh ) {
            // Deferred with invokeLater so the refresh's setWorker, setHook and start calls run
            // after this hook has returned, not inside it; updateControls below runs first.
            SwingUtilities.invokeLater( new Runnable() {
              public void run() {
                refreshAction.actionPerformed( new ActionEvent( refreshAction, 0, (String) refreshAction.getValue( javax.swing.Action.ACTION_COMMAND_KEY ) ) );
              }
            } );
          }
          updateControls();
        }
      } );
      wireWorker.setWorker( new WireWorker.Worker() {
        public Object work() throws Throwable {
          return loadLookupData();
        }
      } );
      wireWorker.start();
    }
  }

  private RefreshAction refreshAction = new RefreshAction();

  /**
   * Clears the table, then asks the server for jobs that match the bound and filter trees and
   * loads the result into jobDataSet.
   */
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super( DataModel.getDefault().getCaption( "REFRESH" ), null );
      putValue( SHORT_DESCRIPTION, DataModel.getDefault().getCaption( "REFRESH" ) );
    }

    public void actionPerformed( ActionEvent ev ) {
      // Emptied before the call, so old rows are gone even if the listing fails.
      jobDataSet.empty();

      final HashMap criteria = new HashMap();
      criteria.put( "bound", boundTree );
      criteria.put( "filter", filterPanel.buildFilterTree() );

      // Holds its criteria map as a field so the worker does not depend on later changes to the
      // action's locals.
      class ListWorker implements WireWorker.Worker {
        private Object criteria;

        public ListWorker( Object criteria ) {
          this.criteria = criteria;
        }

        public Object work() throws Throwable {
          VariantHolder resultSet = new VariantHolder();
          resultSet.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          boolean b = new RMIProxy( Consumer.getDefaultConsumer().getSession() ).
              newStub( AdmeasureUnit.class ).
              listJob( criteria, resultSet, message );
          // A false return from listJob becomes an exception carrying the server's message, and no
          // rows are loaded.
          if( !b ) {
            throw new Exception( (String) message.value );
          }
          return resultSet.value;
        }
      }
      wireWorker.setWorker( new ListWorker( criteria ) );

      class ListHook implements WireWorker.Hook {
        public void hook( Object retValue ) {
          // Also clears the corrector and resumer set when the window opened, so after the first
          // refresh those callbacks no longer call updateControls.
          wireWorker.setHook( null );
          wireWorker.setCorrector( null );
          wireWorker.setResumer( null );
          DataSetHelper.loadFromRecordSet( jobDataSet, (RecordSet) retValue );
          updateControls();
        }

      }
      wireWorker.setHook( new ListHook() );

      wireWorker.start();
    }
  }

  private StopAction stopAction = new StopAction();

  /**
   * Sends the selected jobs to the server to be stopped, then moves each handled row out of the
   * table and into resultSet.
   */
  private class StopAction extends AbstractAction {
    StopAction() {
      super( DataModel.getDefault().getCaption( "STOP" ), null );
      putValue( SHORT_DESCRIPTION, DataModel.getDefault().getCaption( "STOP" ) );
    }

    public void actionPerformed( ActionEvent ev ) {
      wireWorker.setWorker( new WireWorker.Worker() {
        public Object work() throws Throwable {
          ArrayList al = new ArrayList();
          DataRow row = new DataRow( jobDataSet );
          int[] rows = listTable.getSelectedRows();
          // Uses the selected indexes to read rows from jobDataSet. Rows with an empty JOB_DOC_NUM
          // are skipped, so selecting three rows where one has no job number sends two key pairs.
          for( int i : rows ) {
            listTable.getDataSet().getDataRow( i, row );
            if( row.getString( "JOB_DOC_NUM" ).length() != 0 ) {
              al.add( new Object[] {row.getString( "JOB_DOC_TYPE" ), row.getString( "JOB_DOC_NUM" ) } );
            }
          }

          Object[][] args = (Object[][]) al.toArray( new Object[0][] );
          VariantHolder message = new VariantHolder();
          // A false result throws a RemoteException with the server's message, so the hook does
          // not run and no rows are moved.
          if( !new RMIProxy( Consumer.getDefaultConsumer().getSession() ).newStub( AdmeasureUnit.class ).stopJob( args, message ) ) {
            throw new RemoteException( (String) message.value );
          }

          // Returns the key pairs that were sent, so the hook can find the same rows.
          return args;
        }
      } );

      wireWorker.setHook( new WireWorker.Hook() {
        public void hook( Object retValue ) {
          wireWorker.setHook( null );
          wireWorker.setCorrector( null );
          wireWorker.setResumer( null );

          // Deleting is switched on only for this loop; the finally block switches it off again
          // even if a step throws.
          jobDataSet.setEnableDelete( true );
          try {
            Object[][] args = (Object[][]) retValue;
            for( int i = 0; i < args.length; i++ ) {
              DataRow row;
              row = new DataRow( jobDataSet, new String[] {"JOB_DOC_TYPE", "JOB_DOC_NUM"} );
              row.setString( "JOB_DOC_TYPE", (String) args[i][0] );
              row.setString( "JOB_DOC_NUM", (String) args[i][1] );
              // Keys that no longer match a row in the table are skipped without error.
              if( jobDataSet.locate( row, Locate.FIRST ) ) {
                // The resultSet lookup keeps one copy per job key, so stopping or checking the
                // same job again does not add a duplicate.
                if( resultSet.locate( 0
                                      , new String[] {"JOB_DOC_TYPE", "JOB_DOC_NUM"}
                                      , new Object[] {args[i][0], args[i][1]}
                                      , 0 ) < 0 ) { // Not been added yet
                  row = new DataRow( jobDataSet );
                  // Copies the whole current row, not just the key columns used by the locate row,
                  // before it is deleted.
                  jobDataSet.getDataRow( jobDataSet.getRow(), row );
                  Record record = resultSet.append();
                  DataSetHelper.saveRowToRecord( row, record );
                  record.post();
                }
                // The row leaves the table even when its copy already existed in resultSet.
                jobDataSet.deleteRow();
              }
            }
          } finally {
            jobDataSet.setEnableDelete( false );
          }
        }
      } );

      wireWorker.start();
    }
  }

  private CheckAction checkAction = new CheckAction();

  /**
   * Works the same way as StopAction but calls checkJob; its hook also moves each handled row from
   * the table into resultSet.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super( DataModel.getDefault().getCaption( "CHECK" ), null );
      putValue( SHORT_DESCRIPTION, DataModel.getDefault().getCaption( "CHECK" ) );
    }

    public void actionPerformed( ActionEvent ev ) {
      wireWorker.setWorker( new WireWorker.Worker() {
        public Object work() throws Throwable {
          ArrayList al = new ArrayList();
          DataRow row = new DataRow( jobDataSet );
          int[] rows = listTable.getSelectedRows();
          for( int i : rows ) {
            listTable.getDataSet().getDataRow( i, row );
            // Only rows with a non-empty JOB_DOC_NUM are sent; selected rows without a job number
            // stay in the table.
            if( row.getString( "JOB_DOC_NUM" ).length() != 0 ) {
              al.add( new Object[] {row.getString( "JOB_DOC_TYPE" ), row.getString( "JOB_DOC_NUM" ) } );
            }
          }

          Object[][] args = (Object[][]) al.toArray( new Object[0][] );
          VariantHolder message = new VariantHolder();
          // When checkJob returns false, the server's message is thrown and the table and
          // resultSet stay as they were.
          if( !new RMIProxy( Consumer.getDefaultConsumer().getSession() ).newStub( AdmeasureUnit.class ).checkJob( args, message ) ) {
            throw new RemoteException( (String) message.value );
          }

          return args;
        }
      } );

      wireWorker.setHook( new WireWorker.Hook() {
        public void hook( Object retValue ) {
          wireWorker.setHook( null );
          wireWorker.setCorrector( null );
          wireWorker.setResumer( null );

          // As in the stop hook, deleting is only enabled for this loop and is switched off again
          // in finally.
          jobDataSet.setEnableDelete( true );
          try {
            Object[][] args = (Object[][]) retValue;
            for( int i = 0; i < args.length; i++ ) {
              DataRow row;
              row = new DataRow( jobDataSet, new String[] {"JOB_DOC_TYPE", "JOB_DOC_NUM"} );
              row.setString( "JOB_DOC_TYPE", (String) args[i][0] );
              row.setString( "JOB_DOC_NUM", (String) args[i][1] );
              if( jobDataSet.locate( row, Locate.FIRST ) ) {
                // Skips the append when this job key was already collected by an earlier stop or
                // check.
                if( resultSet.locate( 0
                                      , new String[] {"JOB_DOC_TYPE", "JOB_DOC_NUM"}
                                      , new Object[] {args[i][0], args[i][1]}
                                      , 0 ) < 0 ) { // Not been added yet
                  row = new DataRow( jobDataSet );
                  jobDataSet.getDataRow( jobDataSet.getRow(), row );
                  Record record = resultSet.append();
                  DataSetHelper.saveRowToRecord( row, record );
                  record.post();
                }
                // Removes the handled row, which shrinks the row count shown by the next
                // updateControls call.
                jobDataSet.deleteRow();
              }
            }
          } finally {
            jobDataSet.setEnableDelete( false );
          }
        }
      } );

      wireWorker.start();
    }
  }

  private CancelAction cancelAction = new CancelAction();

  /**
   * Closes the dialog without clearing resultSet, so process still returns any rows stopped or
   * checked before cancel.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super( DataModel.getDefault().getCaption( "CANCEL" ), null );
    }

    public void actionPerformed( ActionEvent ev ) {
      AdmeasureJobDialog.this.dispose();
    }
  }

}
