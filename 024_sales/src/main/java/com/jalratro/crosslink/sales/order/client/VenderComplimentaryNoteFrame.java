package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class VenderComplimentaryNoteFrame extends MasterDetailFrame {
  private JdbTextField noteNoField;
  private JLabel noteNoLabel;
  private JdbTextField dateField;
  private JdbTextField remarkField;
  private JLabel remarkLabel;
  private JdbTextField totalDelivValueField;
  private JLabel ttlRcvValLabel;
  private JdbTextField ttlRcvQtyField;
  private JLabel ttlRcvQtyLabel;
  private JdbTextField contactField2;
  private JLabel contactLabel;
  private JLabel taxLabel;
  private JdbTextField taxField;
  private JdbTextField currencyField;
  private JLabel currencyLabel;
  private JdbTextField rateField;
  private JLabel rateLabel;
  private JPanel basicFillerPanel;
  private JLabel footerLabel;
  private JPanel delivAddrPanel;
  private JdbButton delivAddrButton;
  private JdbTextField codeField;
  private JLabel codeLabel;
  private JdbTextField delivPstdField;
  private JLabel delivPstdLabel;
  private JdbComboBox delivMthdCombo;
  private JLabel delivMthdLabel;
  private JLabel delivPvnLabel;
  private JdbTextField delivPvnField;
  private JLabel delivCtyLabel;
  private JdbTextField delivCtyField;
  private JLabel delivDistLabel;
  private JdbTextField contactField;
  private JLabel issueLabel;
  private JdbTextField issueField;
  private JLabel expiryLabel;
  private JdbTextField expiryField;
  private JdbComboBox drDiffJgdCombo;
  private JLabel drDiffJgdLabel;
  private JdbTextField bankField;
  private JLabel bankLabel;
  private JdbTextField accountField;
  private JLabel accountLabel;
  private JdbTextField memoField;
  private JLabel memoLabel;
  private JdbTextField refField;
  private JLabel refLabel;
  private JPanel basicInfoPanel;
  private JdbTextField cprAutoChkDescField;
  private JLabel cprAutoChkLabel;
  private JdbTextField cprAutoGenDescField;
  private JLabel cprAutoGenLabel;
  private JdbLabel boxSumLabel;
  private JLabel bxiTtlBoxLabel;
  private JLabel detailRowCountLabel;
  private JLabel descLabel;
  private JPanel detailPanel;
  private JPanel bxiTotalsPanel;
  private JPanel bxiSouthPanel;
  private JdbTable bxiTable;
  private TableScrollPane bxiTableScrollPane;
  private JButton addButton;
  private JButton bxiToolButton2;
  private JButton batchButton;
  private JButton importButton;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JdbComboBox bxiEnabledCombo;
  private JLabel detailTtlQtyLabel;
  private JdbTextField unitField;
  private JLabel unitNameLabel;
  private JdbButton unitSelectButton;
  private JdbTextField vendeeNumField;
  private JPanel lookupPanel;
  private JLabel lookupLabel;
  private JdbTextField cpnNumField;
  private JLabel cpnNumLabel;
  private JdbLabel cprValueLabel;
  private JdbLabel oprCodeLabel;
  private JPanel pricePanel;
  private JPanel detailFillerPanel;
  private JdbLabel invoiceLabel;
  private JLabel cancelledLabel;
  private JLabel statusLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem checkMenuItem2;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem2;
  private JMenuItem confirmMenuItem2;
  private JButton detailToolButton;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel detailFooterNorthPanel;
  private JdbTextArea descArea;
  private JScrollPane descScrollPane;
  private JPanel descPanel;
  private ProductBxiInputPanel bxiInputPanel;
  private JCheckBox classColorCheckBox;
  private JCheckBox detailAssisInputCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JPanel bxiNorthPanel;
  private JCheckBox bxiAssisInputCheckBox;
  private JLabel checkLabel;
  private JdbLabel checkValueLabel;
  private JLabel authLabel;
  private JdbLabel authValueLabel;
  private JLabel batchLabel;
  private JdbLabel batchValueLabel;
  private JLabel detailTtlQtyLabel2;
  private JdbComboBox cprTypeCombo;
  private JLabel cprTypeLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField cprNumField;
  private JLabel captionLabel;
  private JPanel otherInfoPanel;
  private JPanel sidePanel;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JLabel cpeGenLabel;
  private JdbTextField cpeGenDescField;
  private JdbTextField cpeAutoChkDescField;
  private JLabel cpeAutoChkLabel;
  private JdbTextField cpeAutoGenDescField;
  private JLabel cpeAutoGenLabel;
  private JPanel otherFillerPanel;
  private JdbTextField extraField;
  private JLabel extraLabel;
  private JdbTextField extraCodeField;
  private JLabel extraCodeLabel;
  private JdbButton pickButton;
  private JdbTextField rcvWarehNumField;
  private JPanel pickPanel;
  private JLabel pickLabel;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JdbButton delivWarehNumButton;
  private JdbTextField delivWarehField;
  private JPanel delivWarehNumPanel;
  private JLabel delivWarehLabel;
  private JPanel footPanel;
  private JdbLabel footValueLabel;
  private JLabel footCaption;
  private JdbLabel countLabel;
  private JLabel countCaption;
  private JLabel bxiTtlQtyLabel;
  private JdbLabel amountValueLabel; 
  private JLabel amountLabel;
  private JdbLabel amountLabel2;

  
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet editionDataSet2;
  private StorageDataSet drDiffJgdDataSet;
  private StorageDataSet codeDataSet;
  private StorageDataSet cprTypeDataSet;
  private StorageDataSet codeSet;
  private StorageDataSet auditSet;
  
  private TdDataSet alternateDataSet;
  private TdDataSet detailTdDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet lookupDataSet;
  
  private String pendingCode = null;
  private String dataCollectorFormatFile = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  private boolean allowNegativeQty = false;
  
  private String delivUnitType;
  private String rcvUnitType;
  private boolean editable;
  private boolean bxiFreezeAtWrong;
  private boolean confirmed = false;
  private boolean bindVendeeOwner = false;
  private boolean bxiColumnsVisible = false;
  private boolean refreshEnabled = true;
  private boolean bulkBxiEnabled = true;
  /**
   * An empty string until it is set elsewhere. Compared as text, never null.
   */
  private String blockMode = "";
  private String assortedStockUnitUnbinding = null;
  private String productInputStockLimit;
  private String bxiInputStockLimit;
  /**
   * -1 is the initial value, set before any range is configured.
   */
  private int dateRangeDays = -1;
  private boolean addressManualEditingDisabled = false;
  private PatternedCodeTable codeTable = null;
  /**
   * Read once when the frame is built, from the default consumer's environment. The cast fails if
   * OWNER_ID is held as another type.
   */
  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private static ResourceBundle bundle = ResourceBundle.getBundle(
      VenderComplimentaryNoteFrame.class.getPackage().getName() + ".Res");
  private String partyType = "";
  private CprTypeControl cprTypeControl = new CprTypeControl();
  
  
  
  private Record delivWarehRecord = null;
  private Record selectedRecord = null;
  private Record referenceRecord = null;
  private Record rcvWarehRecord = null;
  private Record productRecord = null;
  private Record editionRecord = null;
  private Record colorRecord = null;
  private Record cachedRecord = null;
  private Record currentBxiRecord = null;
  private Record pendingRecord = null;
  
  private String processingColumn = null;
  private String priceSource = "";
  private String docProductClass;
  private BigDecimal baseAmount = null;
  private BigDecimal limitAmount = null;
  
  private class BxiNewAction extends AbstractAction {

	    BxiNewAction() {
	      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
	      // The icon is loaded from the class path only at run time, so GUI designers can build
	      // the action without that resource.
	      if (!Beans.isDesignTime()) {
	        putValue(Action.SMALL_ICON,
	                 new ImageIcon(this.getClass().getClassLoader().
	                               getResource(
	            "com/jalratro/workbench/resources/buttons/addDetail.png")));
	      }
	      putValue(Action.SHORT_DESCRIPTION,
	               DataModel.getDefault().getCaption("NEW_LINE"));
	    }

	    public void actionPerformed(ActionEvent e) {
	      try {
	        // A new line is added to the box-item set, not to the main detail set.
	        alternateDataSet.insertRow(false);
	      }
	      catch (DataSetException ex) {
	        // Route the failure to the registered data set exception listeners, with the box-item
	        // table as the source, so it shows in the UI. With no listeners, it is rethrown to the
	        // caller.
	        if (DataSetException.getExceptionListeners() != null)
	          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(alternateDataSet,
	              bxiTable, ex));
	        else throw ex;
	      }
	    }
	  }
  /**
   * These action fields are created when the frame instance is constructed. The inner action
   * classes are declared in this file, so they need only the DataModel captions to be available at
   * that point.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction batchLineAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private PriceValue priceValue = null;
  private JPanel controlInfoPanel;
  private JPanel sideInfoPanel;
  /**
   * Created like the other actions, when the frame is constructed.
   */
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

  private class SuspendAction extends AbstractAction {
	    SuspendAction() {
	      super(DataModel.getDefault().getCaption("SUSPEND"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      // Each state action passes its own instance, so executeAction can tell which operation
	      // was chosen.
	      executeAction(suspendAction);
	    }
	  }

  private class ResumeAction extends AbstractAction {
	    ResumeAction() {
	      super(DataModel.getDefault().getCaption("RESUME"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      executeAction(resumeAction);
	    }
	  }
  
  private class AbolishAction extends AbstractAction {
	    AbolishAction() {
	      super(DataModel.getDefault().getCaption("ABOLISH"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      // Ask before abolishing. The 0 and 3 are passed as the option type and message type, and
	      // any answer other than 0 cancels, including closing the dialog.
	      if (JOptionPane.showConfirmDialog(VenderComplimentaryNoteFrame.this,
			          MessageFormat.format(
			              DataModel.getDefault().getSentence(
			                  "MSG_ABOLISH_OBJECT_PROMPT"),
			              DataModel.getDefault().getCaption("CPR")),
			          VenderComplimentaryNoteFrame.this.getTitle(),
			          0,
			          3) != 0) {
			    return;
			  }
	      // Runs only after the user confirms the prompt.
	      executeAction(abolishAction);
	     
	    }
	  }
  
  
  /**
   * 向产品辅助信息面板发送产品事件
   */
  private void sendProductEvent() {
    // Nothing is sent while the assistant info box is unticked.
    if (detailAssisInfoCheckBox.isSelected()) {
      HashMap map = new HashMap();
      // With class/color mode on, the product is identified by class, color and edition from the
      // TD detail set. Otherwise the PROD_ID from the plain detail set is used.
      if (classColorCheckBox.isSelected()) {
        map.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        map.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        map.put("EDITION", detailTdDataSet.getString("EDITION"));
      }
      else {
        map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(map);
    }
  }

  /**
   * Vendee whose company and warehouses are currently in the panels' unit scope. UNKNOWN_ID means
   * no vendee has been added.
   */
  private BigDecimal unitId = Global.UNKNOWN_ID;

  /**
   * Rebuilds the unit scope of the info and input panels from the owner and the current vendee.
   */
  private void syncUnitScope() {
    // A null VENDEE_ID is treated as UNKNOWN_ID, so clearing the vendee still removes the previous
    // vendee's units.
    BigDecimal vendeeId = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("VENDEE_ID")) {
      vendeeId = masterDataSet.getBigDecimal("VENDEE_ID");
    }
    // Skip the rebuild when the scope is already filled and the vendee has not changed since the
    // last call; unitId holds the vendee that was added last time.
    if (pssInfoPanel.getUnitScope().recordCount() > 0 && unitId.compareTo(vendeeId) == 0) {
      return;
    }
    // The first call adds the owner's company and warehouses once. Later calls take away only the
    // previous vendee's entries, so the owner stays in the scope for the life of the frame.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(ownerId);
      pssInfoPanel.addWarehouses(ownerId);
    }
    else {
      // Warehouses are removed before the company, the reverse of the order in which they are
      // added.
      pssInfoPanel.removeWarehouses(unitId);
      pssInfoPanel.removeCompany(unitId);
    }
    // With no vendee, only the owner remains in the scope. The UNKNOWN_ID marker is never added as
    // a unit.
    if (vendeeId.compareTo(Global.UNKNOWN_ID) != 0) {
      pssInfoPanel.addCompany(vendeeId);
      pssInfoPanel.addWarehouses(vendeeId);
    }
    // The info panel's scope is refreshed first, because the input panels are given that same
    // scope object and then refresh from it.
    pssInfoPanel.refreshUnitScope();
    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();
    bxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    bxiInputPanel.refreshUnitScope();
    // Only set a unit id when the master holds a row, either a stored one or a new one being
    // edited, and that row has a delivery warehouse. Otherwise the panels keep their previous unit
    // id.
    if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
        !masterDataSet.isNull("DELIV_WAREH_ID")) {
      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      bxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
    }
    // Record the vendee last so the early return at the top compares against the scope that was
    // actually built.
    unitId = vendeeId;
  }

  
  
  
  
  
  
  private class ConfirmAction extends AbstractAction {
	    ConfirmAction() {
	      super(DataModel.getDefault().getCaption("CONFIRM"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	    	executeAction(confirmAction);
	    }
	  }

	  private class RedoAction extends AbstractAction {
	    RedoAction() {
	      super(DataModel.getDefault().getCaption("REDO"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      executeAction(redoAction);
	    }
	  }

	  private class CheckAction extends AbstractAction {
	    CheckAction() {
	      super(DataModel.getDefault().getCaption("CHECK"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      executeAction(checkAction);
	    }
	  }
	  private class UncheckAction extends AbstractAction {
		    UncheckAction() {
		      super(DataModel.getDefault().getCaption("UNCHECK"), null);
		    }

		    public void actionPerformed(ActionEvent e) {
		      executeAction(uncheckAction);
		    }
		  }
	  private class BxiClearAction extends AbstractAction {
		    BxiClearAction() {
		      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
		      if (!Beans.isDesignTime()) {
		        // The icon is loaded only at run time, as in the new-line action.
		        putValue(Action.SMALL_ICON,
		                 new ImageIcon(this.getClass().getClassLoader().
		                               getResource(
		            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
		      }
		      putValue(Action.SHORT_DESCRIPTION,
		               DataModel.getDefault().getCaption("CLEAR_LINES"));
		    }

		    public void actionPerformed(ActionEvent e) {
		      // Removes every box-item line at once, without any confirmation prompt.
		      alternateDataSet.deleteAllRows();
		    }
		  } 
	  

}
