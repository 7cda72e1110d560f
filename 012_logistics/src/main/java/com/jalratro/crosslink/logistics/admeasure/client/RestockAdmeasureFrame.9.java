package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Manages client operation for restock admeasure plan.
 */
public class RestockAdmeasureFrame extends FunctionFrame {

	private JPanel bottomPanel;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private boolean loaded = false;
  private boolean attachPending = true;
  private boolean modified = false;
  private Record currentRecord2 = null;
  private Record currentRecord = null;
  private String allocType = "";
  private boolean allowUnitEdit = false;
  
  /**
   * Adds a single blank vendee line for manual entry.
   */
  private class VendeeNewAction extends AbstractAction {

    public VendeeNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      // Icons are loaded only at run time, since resource lookup is skipped in design tools.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen())
        return;

      try {
        vendeeDataSet.insertRow(false);

        modified = true;

        updateButtonStates();
      } catch (DataSetException exception) {
        // DataSet errors go to the registered exception listeners when there are any, and are
        // rethrown otherwise.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(vendeeDataSet, vendeeTable, exception));
        } else {
          throw exception;
        }
      }
    }
  }
  
  /**
   * Adds one vendee line for each unit chosen in the owner-unit selection dialog.
   */
  private class VendeeBatchAction extends AbstractAction {

    public VendeeBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen())
        return;

      try {
        RecordSet recordSet;
      	int currentUnitType = 0;
      	
      	// Only these two allocation types pass "RESTOCK_ADMEASURE" to the selection dialog; every
      	// other type, including the empty default, passes null.
      	if (allocType.equals("VENDEE") || allocType.equals("VENDEE AND WAREHOUSE"))
      		  currentUnitType = 1;
      		
        if ((recordSet = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, ownerId, "VE", null, true, true, 
        																										currentUnitType == 1? "RESTOCK_ADMEASURE" : null)) != null) {
          // A new row still being edited with no VENDEE_ID is dropped rather than posted, so a
          // blank line is not saved ahead of the selected units. Any other pending edit is posted
          // first, so inserting rows does not discard it.
          if (vendeeDataSet.isEditingNewRow() && vendeeDataSet.isNull("VENDEE_ID"))
            vendeeDataSet.cancel();
          else
            vendeeDataSet.post();
          
          for (int i = 0, n = recordSet.recordCount(); i < n; ++i) {
            // currentRecord2 is left pointing at the last selected unit after the loop ends.
            currentRecord2 = recordSet.getRecord(i);

            vendeeDataSet.insertRow(false);
            // Only VENDEE_NUM is set from the unit's UNIT_NUM. Other vendee columns are left for
            // the data set to fill.
            vendeeDataSet.setString("VENDEE_NUM", currentRecord2.getField("UNIT_NUM").getString());
            vendeeDataSet.post();
          }
        }
        
        modified = true;
        updateButtonStates();
      } catch (DataSetException exception) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(vendeeDataSet, vendeeTable, exception));
        } else {
          throw exception;
        }
      }
    }
  }

  private class VendeeDeleteAction extends AbstractAction {

    public VendeeDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deleting or clearing is allowed on an empty data set only while a new row is being edited.
      if (!vendeeDataSet.isOpen()|| (vendeeDataSet.isEmpty() && !vendeeDataSet.isEditingNewRow()))
        return;

        deleteVendeeRows();

        modified = true;

        updateButtonStates();
    }
  }

  private class VendeeClearAction extends AbstractAction {

    public VendeeClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!vendeeDataSet.isOpen() || (vendeeDataSet.isEmpty() && !vendeeDataSet.isEditingNewRow()))
        return;
      clearDetailDataSets();

      modified = true;

      updateButtonStates();
    }
  }

  /**
   * Rebuilds the suggestion list on the server from the restock parameters and the filter panel's
   * tree.
   */
  private class SuggestionRefreshAction extends AbstractAction {

    public SuggestionRefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // Old suggestions and temporary rows are cleared before validation, so a refresh that fails
      // validation or parameter filling still leaves both lists empty.
      suggestionDataSet.empty();
      suggestionDataSet.reset();
      
      tempDataSet.empty();
      tempDataSet.reset();
      
      if (!validateDetails())
        return;

      HashMap params = new HashMap();
      if (!fillRestockParams(params))
      	return;
      
      HashMap filters = new HashMap();
      filters.put("filter", filterPanel.buildFilterTree());
      
      class RefreshWorker implements WireWorker.Worker {
      	private HashMap params;
      	HashMap filters;
      	
        public RefreshWorker(HashMap params_, HashMap filters_) {
          this.params = params_;
          this.filters = filters_;
        }

        public Object work() throws Throwable {
          VariantHolder plansHolder = new VariantHolder();
          plansHolder.value = new TransientRecordSet();
          VariantHolder errorTextHolder = new VariantHolder();

          // A false return from the server is turned into an exception carrying the server's error
          // text, so the hook only ever runs on success.
          if (!((AdmeasurePlan) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(AdmeasurePlan.class))
                  .refreshRestockList(params, filters, plansHolder, errorTextHolder))
            throw new RemoteException((String) errorTextHolder.value);

          // The result is wrapped in a one-element array, and the hook unpacks it at index 0.
          RecordSet[] objectArray = new RecordSet[1];
          objectArray[0] = (RecordSet) plansHolder.value;
          return objectArray;
        }
      }

      wireWorker.setWorker(new RefreshWorker(params,filters));

      class RefreshHook implements WireWorker.Hook {

        public void hook(Object result) {
          // The worker is shared across jobs, so each hook unregisters its callbacks. Otherwise a
          // later start would run this hook again.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          RecordSet plansRecordSet = ((RecordSet[]) result)[0];

          refreshStockQuantities(plansRecordSet);
          
          modified = true;

          updateButtonStates();
        }
      }

      wireWorker.setHook(new RefreshHook());
      wireWorker.start();
    }
  }
  
  /**
   * Moves the current suggestion into the vendee and product details, or spreads it by matching
   * class when spreading is on.
   */
  private class SuggestionSelectAction extends AbstractAction {

    public SuggestionSelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/select.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
    }

    public void actionPerformed(ActionEvent e) {
    	
    	// With no table selection, both select actions do nothing and leave modified unchanged.
    	if (suggestionTable.getSelectedRows().length == 0)
    		return;
    	
    	try {
    		// allowUnitEdit is true only while a selection is being applied. The finally block
    		// resets it even if an allocation step throws.
    		allowUnitEdit = true;
    		
      if (spreadCheckBox.isSelected()) {
      	addMatchingClassProducts();
      	
      	allocateMatchingSpec();
      	removeMatchingRecommendRows();      	
      }
      else
      	if (checkRcmdQty(suggestionDataSet.getBigDecimal("RCMD_QTY"), suggestionDataSet.getBigDecimal("QTY_ACBL"))) {
          addCurrentUnitRow();
          addCurrentProduct();
          
          // Deleting is switched on just for this one row and switched off again, so the user
          // cannot delete suggestion rows by other means.
          suggestionDataSet.setEnableDelete(true);
          suggestionDataSet.deleteRow();
          suggestionDataSet.setEnableDelete(false);
      	}    	
    	}
    	finally {
    		allowUnitEdit = false;
        modified = true;

        updateButtonStates();
    	}
    }
  }
  
  /**
   * Allocates every selected suggestion in one pass, then removes the rows left with zero
   * quantity.
   */
  private class SuggestionSelectAllAction extends AbstractAction {

    public SuggestionSelectAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/selectAll.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT_ALL"));
    }

    public void actionPerformed(ActionEvent e) {

    	if (suggestionTable.getSelectedRows().length == 0)
  			return;
    	
    	try {
    		allowUnitEdit = true;
      if (spreadCheckBox.isSelected()) {
      	allocateSelectedUnit();                  
      	
        addSelectedClassProducts();
        
        removeZeroQtyRows();
      }
      else {
      	allocateAllByUnit();
      	
        addUnderstockedProducts();
        
        removeZeroQtyRows();        
      }
    	}
    	finally {
    		allowUnitEdit = false;
        modified = true;

        updateButtonStates();
    	}
    }
  }
  
  /**
   * Switches the suggestion table between its plain and spread views when the checkbox is toggled.
   */
  private class SuggestionSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      try {
        // Any pending edit is posted before the table's data set is swapped. If posting fails, the
        // checkbox is flipped back so it still matches the data set shown.
        suggestionTable.getDataSet().post();
      } catch (DataSetException exception) {
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
        
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(suggestionDataSet, suggestionTable, exception));
          return;
        } else {
          throw exception;
        }
      }
      
      if (spreadCheckBox.isSelected()) {
        // In spread mode the table shows suggestionDataSet through adpDtlTdDataSet. Otherwise the
        // wrapper is detached and the table uses the suggestion data set directly.
        adpDtlTdDataSet.setDataSet(suggestionDataSet);
        suggestionTable.setDataSet(adpDtlTdDataSet);
      }
      else {
      	adpDtlTdDataSet.setDataSet(null);
        suggestionTable.setDataSet(suggestionDataSet);
      }
      
      // Going back to the current row after the swap keeps the table's cursor in step with the
      // data set now bound.
      suggestionTable.getDataSet().goToRow(suggestionTable.getDataSet().getRow());
    }
  }

  /**
   * ownerId is read once from the consumer environment when the frame is constructed.
   */
  private final BigDecimal ownerId = 
      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Drives the frame's lifecycle: the first load, confirming unsaved work on close, and toolbar
   * cleanup.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // Attaching and the initial load run only once. The hook clears attachPending after the
      // first successful load.
      if (!attachPending)
        return;

      wireWorker.attachDesktop(getTitle(), 3, bottomPanel, new Component[] { mainSplitPane });

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Reference data and permissions are loaded off the UI thread. The result is handed to
          // loadData in the hook.
          Object result = loadReferenceData();

          loadPermissions();

          return result;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          attachPending = false;

          boolean dataLoaded = true;
          try {
            loadData(result);
          } catch (Exception exception) {
            dataLoaded = false;

            JOptionPane.showMessageDialog(RestockAdmeasureFrame.this, ExceptionFormat.format(exception),
                RestockAdmeasureFrame.this.getTitle(), 0);
          }

          // The frame closes itself if loading did not set loaded or loadData threw.
          if (!loaded || !dataLoaded)
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          else
            updateButtonStates();
        }
      });

      // A failed or interrupted initial load closes the frame, because it cannot work without
      // reference data.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable throwable) {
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

      wireWorker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Closing events with no source are ignored.
      if (e.getSource() == null)
        return;

      if (isLocked()) {
        // 1 = yes/no/cancel options, 3 = question message
        switch (JOptionPane.showConfirmDialog(RestockAdmeasureFrame.this,
            DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"), getTitle(),
            1, 3)) {
        // 0 means the user chose to save, and the frame stays open until the save handles it.
        case 0:
          saveAction.actionPerformed(new ActionEvent(saveAction, 0,
            (String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));
          break;
        // 1 means the user chose to discard: stop any running job and close.
        case 1:
          wireWorker.interrupt();

          dispose();
          break;
        // 2 means cancel, and the frame stays open.
        case 2:
          break;
        // Any other result, such as the dialog being closed, discards the changes like choosing
        // no.
        default:
          wireWorker.interrupt();

          dispose();

          break;
        }
      } else {
        wireWorker.interrupt();

        dispose();
      }
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {

      // A toolbar whose parent is no longer its recorded container has been floated into its own
      // window. That window is disposed of here so it does not outlive the frame.
      for (javax.swing.JToolBar toolBar : toolBarContainers.keySet()) {
        if (toolBar.getParent() != toolBarContainers.get(toolBar))
          if (toolBar.getTopLevelAncestor() instanceof Window)
            ((Window) toolBar.getTopLevelAncestor()).dispose();
      }
    }
  }

	private StorageDataSet vendeeDataSet;
	private StorageDataSet suggestionDataSet;
	private TdDataSet adpDtlTdDataSet;
	private StorageDataSet tempDataSet;
	private StorageDataSet caDataSet;
  
  private SaveAction saveAction = new SaveAction();
  
  private HashMap<JToolBar, Container> toolBarContainers = new HashMap<JToolBar, Container>();
	private JPanel bottomPanel2;
	private JButton refreshAllButton;
	private JSpinner intervalDaysSpinner;
	private ButtonGroup buttonGroup;
	private JSplitPane resultSplitPane;
	private JdbTable suggestionTable;
	private DataSetFilterPanel filterPanel;
	private JCheckBox spreadCheckBox;
	private JButton actionButton2;
	private JToolBar toolBar;
	private JSplitPane splitPane;
	private JButton addRowButton;
	private JButton addProductButton;
	private JdbButton lookupButton;
	private JPanel buttonPanel;
	private JdbTable vendeeTable;
	private TableScrollPane tableScrollPane;
  private JdbButton browseButton;
  private JSplitPane mainSplitPane;
  private JMenuItem menuItem;
	private JButton allocateAllButton;
	private JButton allocateButton;
}
