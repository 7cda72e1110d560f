package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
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

@SuppressWarnings("serial")
public class RegulationApplicationFrame extends MasterDetailFrame {
	
	
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}
		
		/**
		 * The abolish step runs on the server only after the user confirms.
		 */
		public void actionPerformed(ActionEvent e) {
			// yes/no question dialog; anything but "yes" cancels
			if (JOptionPane.showConfirmDialog(RegulationApplicationFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("RGA")),
					RegulationApplicationFrame.this.getTitle(),
					0, 3) != 0) {
				return;
			}
			
			RegulationApplicationFrame.this.runActionOnServer(abolishAction);
		}
	}
	
	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			
			// Icons are loaded only at run time, so the action can be built in a GUI designer
			// without the image resource.
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}
		
		public void actionPerformed(ActionEvent e) {
			
			bxiTdDataSet.deleteAllRows();
		}
	}
	
	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}
		
		public void actionPerformed(ActionEvent e) {
			
			// Insert errors go to the registered DataSetException listeners when there are any, so
			// they are shown against the box table; with none, the exception is rethrown.
			try {
				bxiTdDataSet.insertRow(false);
				
			} catch (DataSetException exception) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiTdDataSet, bxiTable,
									exception));
				} else {
					throw exception;
				}
			}
		}
	}
	
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(checkAction);
		}
	}
	
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(closeAction);
		}
	}
	
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(confirmAction);
		}
	}
	
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(redoAction);
		}
	}
	
	private class ReuseAction extends AbstractAction {
		ReuseAction() {
			super(DataModel.getDefault().getCaption("REUSE"), null);
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(reuseAction);
		}
	}
	
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(suspendAction);
		}
	}
	
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(resumeAction);
		}
	}
	
	
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(uncheckAction);
		}
	}
    
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField nameField;
	private JLabel nameLabel;
	private JdbTextField dateField;
	private JLabel dateLabel;
	private JdbTextField remarkField;
	private JLabel remarkLabel;
	private JPanel basicFillerPanel;
	private JPanel basicInfoPanel;
	private JdbComboBox roqBndCombo;
	private JLabel infoLabel;
	private JdbComboBox riqBndCombo;
	private JLabel riqBndLabel;
	private JdbComboBox roaAutoGenCombo;
	private JLabel roaAutoGenLabel;
	private JdbTextField amountField;
	private JLabel amountLabel;
	private JdbComboBox roaAutoChkCombo;
	private JLabel currencyLabel;
	private JdbComboBox riaAutoGenCombo;
	private JLabel countryLabel;
	private JdbTextField addressField;
	private JLabel addressLabel;
	private JdbComboBox riaAutoChkCombo;
	private JLabel personLabel;
	private JdbTextField destUnitInvdField;
	private JLabel destUnitInvdLabel;
	private JdbTextField faxField;
	private JLabel faxLabel;
	private JdbTextField emailField;
	private JLabel emailLabel;
	private JdbButton detailImportButton;
	private JdbTextField destUnitNumField;
	private JPanel linePanel;
	private JLabel codeLabel;
	private JdbTextField delivWarehNameField;
	private JLabel delivWarehNameLabel;
	private JdbButton delivWarehFindButton;
	private JdbTextField delivWarehField;
	private JPanel delivWarehPanel;
	private JLabel delivWarehLabel;
	private JPanel detailPanel;
	private JdbLabel chkrNameLabel;
	private JdbLabel destUnitNameValue;
	private JPanel contentPanel;
	private JPanel auxPanel;
	private JdbLabel noteLabel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	
	private JMenuItem abolishMenuItem;
	private JMenuItem editMenuItem;
	private JMenuItem printMenuItem;
	private JMenuItem exportMenuItem;
	private JMenuItem closeMenuItem;
	private JMenuItem deleteMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem pasteMenuItem;
	private JMenuItem confirmMenuItem;

	
	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JPanel detailFooterNorthPanel;
	
	private JdbTextArea remarkArea;
	private JScrollPane remarkScroll;
	private JPanel checkPanel;
	private JCheckBox autoRefreshCheckBox;
	private JCheckBox bxiCheckBox;
	private JCheckBox detailAssisInfoCheck;
	private JLabel detailRowCountLabel;
	private JLabel lineCountLabel;
	private JPanel bxiCountPanel;
	private JPanel bxiTotalsPanel;
	private JPanel bxiSouthPanel;
	private JdbTable bxiTable;
	private TableScrollPane bxiScroll;
	private JButton bxiClearButton;
	private JButton batchButton;
	private JButton bxiNewButton;
	private JButton bxiBatchButton;
	private JToolBar bxiToolBar;
	private JPanel bxiPanel;
	private JLabel chkrLabel;
	private JdbLabel amountValue;
	private JLabel bxiBoxLabel;
	private JdbLabel boxSumLabel;
	private JLabel bxiTtlBoxLabel;
	private JdbLabel detailQtySumLabel;
	private JLabel detailTtlQtyLabel;
	private JdbComboBox bxiEnabledCombo;
	private JLabel bxiEnabledLabel;
	private JdbTextField destUnitNameField;
	private JLabel destUnitNameLabel;
	private JdbButton destUnitFindButton;
	private JdbTextField destUnitNumField2;
	private JPanel destUnitPanel;
	private JLabel destUnitNumLabel;
	private JdbTextField batchField;
	private JLabel batchLabel;
	private JdbButton batchPickButton;
	private JdbTextField srcUnitNumField;
	private JPanel batchPanel;
	private JLabel batchTitle;

	private JdbComboBox rgaTypeCombo;
	private JLabel reasonLabel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbTextField refField;
	private JLabel refLabel;
	private JPanel footerFillerPanel;
	private JdbLabel refValue;
	private JLabel dateTitle;
	private JPanel controlInfoPanel;
	private JPanel controlFillerPanel;
	private JLabel dateBarLabel;
	
	private JPanel pickPanel;
	private JdbTextField tranWarehNumField;
	private JdbButton pickButton;
	private JLabel pickLabel;
	private JdbTextField pickCodeField;	
	
	private JPanel bxiInputPanelHolder;
	private ProductBxiInputPanel bxiInputPanel;
	private JCheckBox allCheckBox;
	private JLabel allLabel;
	private JdbLabel allValue;

	private StorageDataSet bulkDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet gbaProgDataSet;
	private StorageDataSet auxDataSet;
	private StorageDataSet rgaTypeDataSet;
	private StorageDataSet gbaTypeDataSet;
	private TdDataSet detailTdDataSet;
	private TdDataSet bxiTdDataSet;
	private StorageDataSet dueDataSet;
	private StorageDataSet satDataSet;
	private JButton closeButton;
	
	private String dataCollectorDevice = null;
	private String dataCollectorFormatFile = null;
	private String boxCodeMatchingRule = null;
	private Pattern boxCodePattern = null;
	
	private boolean allowNegativeBox = false;
	private boolean initialized;
	private boolean productBxiFreezeAtWrong;
	private boolean autoCheck = false;
	private boolean confirmEnabled = true;
	private boolean bulkBxiEnabled = true;
	
	private String filterText = "";
	
	private String assortedStockUnitUnbinding = null;

	private String productStockLimit;
	private String productBxiStockLimit;
	private int defaultDaysInFilter = -1;

	/**
	 * Read once from the consumer environment when the frame is built; syncUnitScope adds this
	 * company to every new scope.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
	.getEnv("OWNER_ID");

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
			RegulationApplicationFrame.class.getPackage().getName() + ".Res");
	private RgaTypeControl rgaTypeControl = new RgaTypeControl();
	
	private boolean dirty = false;
	private Record companyRecord = null;
	private Record lineRecord = null;
	private Record destUnitRecord = null;
	private Record delivWarehRecord = null;
	private Record confirmRecord = null;
	private Record checkRecord = null;
	private Record productRecord = null;
	private Record editionRecord = null;
	private Record colorRecord = null;
	private Record reuseRecord = null;
	private Record currentBxiRecord = null;
	private Record abolishRecord = null;
	private Record destDomainRecord = null;	
	private String currentCode;
	private String deliveryMode;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private CloseAction closeAction = new CloseAction();
	
	private ReuseAction reuseAction = new ReuseAction();
	
	private SuspendAction suspendAction = new SuspendAction();
	
	private ResumeAction resumeAction = new ResumeAction();
	
	private AbolishAction abolishAction = new AbolishAction();
	
	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction batchAction = new BxiBatchAction();
	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
	
	private BxiClearAction bxiClearAction = new BxiClearAction();
	
    private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();
	
    /**
     * Start at the unknown id so that the first syncUnitScope always finds a change and builds the
     * scope.
     */
    private BigDecimal lastSrcUnitId = Global.UNKNOWN_ID;
    private BigDecimal lastDestUnitId = Global.UNKNOWN_ID;
    
    /**
     * Sends the current detail line to the info panel only while the assist-info box is checked.
     */
    private void sendPssInfo() {
    	
    	if (detailAssisInfoCheck.isSelected()) {
    		HashMap env = new HashMap();
    		
    		// With auto refresh the panel gets the product class, color and edition of the current
    		// detail line; otherwise it gets only the product id of the current detail row.
    		if (autoRefreshCheckBox.isSelected()) {
    			env.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
    			env.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
    			env.put("EDITION", detailTdDataSet.getString("EDITION"));
    		} else {    		
 				env.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
    		}
        	
    		pssInfoPanel.sendEvent(env);
    	}
    }
    
    /**
     * Keeps the unit scope of the info and input panels in line with the source and destination
     * units of the current master row.
     */
    private void syncUnitScope() {
    	BigDecimal srcUnitId = Global.UNKNOWN_ID;
    	BigDecimal destUnitId = Global.UNKNOWN_ID;
    
    	if (!masterDataSet.isNull("SRC_UNIT_ID")) {
    		srcUnitId = masterDataSet.getBigDecimal("SRC_UNIT_ID");
    	}


    	if (!masterDataSet.isNull("DEST_UNIT_ID")) {
    		destUnitId = masterDataSet.getBigDecimal("DEST_UNIT_ID");
    	}
    	    	
    	// Returns early only when the scope is already populated and both unit ids match the last
    	// call, so repeated calls for the same master row do no work.
    	if (pssInfoPanel.getUnitScope().recordCount() > 0 
    			&& lastSrcUnitId.compareTo(srcUnitId) == 0 
    			&& lastDestUnitId.compareTo(destUnitId) == 0 ){
    		return;
    	}
    	// On an empty scope the owner company and its warehouses are added first; otherwise the
    	// previous source and destination units are removed so they do not pile up as the master
    	// row changes.
    	if (pssInfoPanel.getUnitScope().recordCount() == 0) {

    		pssInfoPanel.addCompany(ownerId);
    		pssInfoPanel.addWarehouses(ownerId);
    	}  
    	else{
        	pssInfoPanel.removeWarehouses(lastSrcUnitId);
        	pssInfoPanel.removeCompany(lastSrcUnitId);
    		
        	pssInfoPanel.removeWarehouses(lastDestUnitId);
        	pssInfoPanel.removeCompany(lastDestUnitId);     		
    	}
    	
    	// Units still at Global.UNKNOWN_ID are not added, so a master row without a source or
    	// destination unit leaves only the owner in scope.
    	if( srcUnitId.compareTo(Global.UNKNOWN_ID) != 0 ) {
    		pssInfoPanel.addCompany(srcUnitId);
    		pssInfoPanel.addWarehouses(srcUnitId);
    	}
    	   	
    	if( destUnitId.compareTo(Global.UNKNOWN_ID) != 0 ) {
    		pssInfoPanel.addCompany(destUnitId);
    		pssInfoPanel.addWarehouses(destUnitId);    	
    	}
    	
		pssInfoPanel.refreshUnitScope();
		
		// The product and box input panels are given the same scope object as the info panel and
		// refreshed after it, so all three show the same units.
		productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productInputPanel.refreshUnitScope();
		
		bxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		bxiInputPanel.refreshUnitScope();
		
		// The delivery warehouse is read only when there is a current row, either a stored one or
		// a new row being edited, and the field is filled.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
				&& !masterDataSet.isNull("DELIV_WAREH_ID")) {
			pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			productInputPanel
					.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			bxiInputPanel
			.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
		}
		
		// The ids are stored last, so if a call above throws, the next call compares against the
		// old units and tries again.
		lastSrcUnitId = srcUnitId;
		lastDestUnitId = destUnitId;
    }

	/**
	 * buildComponents must succeed before the listeners below are attached, because they use the
	 * panels it creates; an exception there is only printed, so a failure shows up later as a null
	 * panel.
	 */
	public RegulationApplicationFrame() {
		setBounds(0, 0, 720, 660);
		
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		masterDataSet.addEditListener(new MasterDataSetEditListener());

		// Input panel quantities are read from the detail data set; the nulls leave the loader's
		// other sources unset.
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
						detailDataSet, null, null);
		// Merges scanned or typed products into the detail lines, keyed by product code.
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet set) {
				
				// Input is ignored while the detail table is read-only.
				if (!detailTable.isEditable()) {
					return;
				}
				
				// Posts any pending edit first so that locate and insertRow work on a settled row.
				detailDataSet.post();
				
				DataRow row = new DataRow(detailDataSet, "PROD_CODE");
				
				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();
								
				for (int i = 0; i < set.recordCount(); i++) {
					
					productRecord = set.getRecord(i);
					
					String prodCode = productRecord.getField("PROD_CODE")
							.getString();
					
					BigDecimal qty = productRecord.getField("QTY").getNumber();
					
					boolean found = false;
					
					row.setString("PROD_CODE", prodCode);
					
					// A match means an existing line is updated: accumulative adds to its
					// quantity, e.g. 3 on the line plus 2 input gives 5; overwrite replaces it
					// with 2. With neither mode set, a duplicate code throws and stops the rest of
					// the input set.
					if (detailDataSet.locate(row, 32)) {
						if (accumulative || overwrite) {
							found = true;
							
							detailDataSet.editRow();
							detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet
									.getBigDecimal("QTY").add(qty)
									: qty);
							detailDataSet.post();
							
							// Cleared after an update so that a found row is not treated as a
							// newly input product.
							productRecord = null;
							
							detailDataSet.goToRow(detailDataSet.getRow());
						} else {
							throw new DataSetException(MessageFormat
									.format(
											DataModel.getDefault().getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											DataModel.getDefault().getCaption(
													"PRODUCT.PROD_CODE"),
											prodCode));
						}
					}
					
					if (!found) {
						detailDataSet.insertRow(false);
						
						// Set again just before the insert, because the locate branch may have
						// cleared it.
						productRecord = set.getRecord(i);
						
						detailDataSet.setString("PROD_CODE", prodCode);
						detailDataSet.setBigDecimal("QTY", qty);
						
						detailDataSet.post();
					}
				}
			}
		};
		
				
		bxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
						bxiTdDataSet, null, null, null, null, null);
		// Same merge as for products, applied to box lines keyed by product class code, color id,
		// edition and eigen string.
		bxiInputPanel.listener = new ProductBxiInputListener() {
			public void input(RecordSet set) {
				
				if (!bxiTable.isEditable()) {
					return;
				}
				
				bxiTdDataSet.post();
				
				DataRow row = new DataRow(bxiTdDataSet, new String[] {
						"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
				
				boolean accumulative = bxiInputPanel.isAccumulative();
				boolean overwrite = bxiInputPanel.isOverwrite();
								
				for (int i = 0; i < set.recordCount(); i++) {
					
					currentBxiRecord = set.getRecord(i);
					
					String prodClsCode = currentBxiRecord
							.getField("PROD_CLS_CODE").getString();
					BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
					String colorCode = currentBxiRecord
							.getField("COLOR_CODE").getString();
					String edition = currentBxiRecord.getField("EDITION")
							.getString();
					String egnStr = currentBxiRecord.getField("EGN_STR")
							.getString();
					String satNum = currentBxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();					
					
					BigDecimal box = currentBxiRecord.getField("BOX")
							.getNumber();
					
					boolean found = false;
					
					row.setString("PROD_CLS_CODE", prodClsCode);
					row.setBigDecimal("COLOR_ID", colorId);
					row.setString("EDITION", edition);
					row.setString("EGN_STR", egnStr);

					// BOX follows the same rule as QTY above: accumulative adds, e.g. 4 boxes plus
					// 1 gives 5; overwrite replaces; otherwise a duplicate throws, naming the key
					// built from class code, color code, edition and eigen string.
					if (bxiTdDataSet.locate(row, 32)) {
						if (accumulative || overwrite) {
							found = true;
							
							bxiTdDataSet.editRow();
							bxiTdDataSet.setBigDecimal("BOX",
									accumulative ? bxiTdDataSet.getBigDecimal("BOX")
											.add(box) : box);
							bxiTdDataSet.post();
							
							bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
						} else {
							throw new DataSetException(MessageFormat
									.format(
											DataModel.getDefault().getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											DataModel.getDefault().getCaption(
													"BXI"),
													prodClsCode + colorCode + edition + egnStr));
						}
					}
					
					if (!found) {
						bxiTdDataSet.insertRow(false);
						
						currentBxiRecord = set.getRecord(i);
						
						bxiTdDataSet.setString("PROD_CLS_CODE",
								prodClsCode);
						bxiTdDataSet.setBigDecimal("COLOR_ID",
								colorId);
						bxiTdDataSet.setString("EDITION", edition);
						bxiTdDataSet.setString("EGN_STR", egnStr);
						
						// Only one source fills the sizes of a new line: the size assortment
						// number if given, else the bulk spec number, else the quantities parsed
						// from the eigen string.
						if (satNum.length()>0) {
							bxiTdDataSet.setString("SAT_NUM", satNum);
						} else if (blkSpecNum.length()>0) {
							bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
						} else {
							SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
						}
						
						bxiTdDataSet.setBigDecimal("BOX", box);
						
						bxiTdDataSet.post();
					}
				}
				
			}
		};
	}

	/**
	 * Registers the box line data set as an extra detail with its own new, batch, delete and clear
	 * actions, so the base frame handles its toolbar the same way as the main detail.
	 */
	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
		
		detailDataSets.add(bxiTdDataSet);
		detailNewActions.put(bxiTdDataSet, bxiNewAction);
		detailBatchActions.put(bxiTdDataSet, batchAction);
		detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
		detailClearActions.put(bxiTdDataSet,bxiClearAction);
		// The box lines use the same row-count label as the detail lines.
		detailRowCountLabels.put(bxiTdDataSet, detailRowCountLabel);
	}
	
}
