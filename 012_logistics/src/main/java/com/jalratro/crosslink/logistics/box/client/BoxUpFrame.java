package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;

/**
 * Function frame for boxing goods: header fields, a detail grid, a unique-ID grid and a toolbar of
 * actions that all act on one box record held by this frame.
 */
public class BoxUpFrame extends FunctionFrame {
	
	protected JLabel uidEnabledLabel;
	
	protected JdbComboBox uidEnabledCombo;
	
	protected JPanel basicInfoPanel;
	
	protected JPanel detailFooterPaddingPanel;
	
	protected JPanel optionsPaddingPanel;
	
	protected TdDataSet detailTdDataSet;
	
	protected StorageDataSet booleanDataSet;
	
	protected StorageDataSet progressDataSet;
	
	protected StorageDataSet docTypeDataSet;
	
	protected StorageDataSet boxRsnDataSet;
	
	protected StorageDataSet boxKindDataSet;
	
	protected StorageDataSet colorDataSet;
	
	protected StorageDataSet specDataSet;
	
	protected StorageDataSet boxStdDataSet;
	
	protected StorageDataSet masterDataSet;
	
	protected StorageDataSet detailDataSet;
	
	protected StorageDataSet optionsDataSet;
	
	protected StorageDataSet editionDataSet;
	
	protected ProductInputPanel productInputPanel;
	
	protected JCheckBox detailSpreadedCheck;
	
	protected JCheckBox showTaskQtyCheck;

	protected JdbLabel ttlQtyLabel;
	
	protected JPanel ttlQtyPanel;
	
	protected JdbLabel ttlTaskQtyLabel;
	
	protected JLabel ttlTaskQtyPromptLabel;
	
	protected JdbLabel ttlValdQtyLabel;
	
	protected JPanel ttlValdQtyPanel;
	
	protected JPanel masterPanel;
	
	protected JButton detailClearButton;
	
	protected JButton detailDeleteButton;
	
	protected JdbTable detailTable;
	
	protected TableScrollPane detailTablePane;
	
	protected JToolBar detailToolBar;
	
	protected JPanel detailPanel;
	
	protected JPanel optionsPanel;
	
	protected JPanel mainPanel;
	
	protected JButton resumeButton;
	
	protected JButton suspendButton;
	
	protected JButton deleteButton;
	
	protected JButton adjustButton;
	
	protected JButton resetButton;
	
	protected JButton showDetailButton;
	
	protected JButton boxUpButton;
	
	protected JButton saveButton;
	
	protected JButton closeButton;
	
	protected JButton rePrintButton;
	
	protected JButton reprintLastButton;
	
	protected JRadioButton regularRadio;
	
	protected ButtonGroup modelGroup;
	
	protected JRadioButton validationRadio;
	
	protected JPanel mainToolBarPaddingPanel;
	
	protected JCheckBox printSwitchCheck;
	
	protected JLabel rowCountLabel;
	
	protected JLabel rowCountPromptLabel;
	
	protected JPanel detailFooterPanel;
	
	protected JPanel progressPanel;
	
	protected JPanel footerPanel;
	
	protected JToolBar mainToolBar;
	
	protected JdbTextField warehNameField;
	
	protected JLabel warehNameLabel;
	
	protected JdbButton warehNumButton;
	
	protected JdbTextField warehNumField;
	
	protected JPanel warehNumPanel;
	
	protected JLabel warehNumLabel;
	
	protected JPanel extraPanel;
	
	protected JPanel weightPanel;
	
	protected JPanel volumePanel;

	protected JdbLabel wgtSumLabel;

	protected JdbLabel volSumLabel;
	
	protected JCheckBox weightCheck;
	
	protected JCheckBox volumeCheck;
	
	protected JLabel uidRowCountLabel;
	
	protected JLabel uidRowCountPromptLabel;
	
	protected JPanel uidFooterRightPanel;
	
	protected JPanel uidFooterPanel;
	
	protected JdbTable uidTable;
	
	protected TableScrollPane uidTablePane;
	
	protected JButton uidClearButton;
	
	protected JButton uidRemoveButton;
	
	protected JToolBar uidToolBar;
	
	protected JPanel uidPanel;
	
	protected StorageDataSet uidDataSet;
	
	protected JTabbedPane detailPane;
	
	protected JdbButton locNumButton;
	
	protected JdbTextField locNumField;
	
	protected JPanel locNumPanel;
	
	protected JLabel locNumLabel;
	
	protected JdbComboBox boxKindCombo;
	
	protected JLabel boxKindLabel;
	
	protected JLabel relDocTypeLabel;
	
	protected JdbComboBox relDocTypeCombo;
	
	protected JdbTextField relDocNumField;
	
	protected JLabel relDocNumLabel;
	
	protected JdbButton relDocNumButton;
	
	protected JPanel relDocNumPanel;
	
	protected JdbTextField satNumField;
	
	protected JLabel satNumLabel;
	
	private JLabel pckrNameLabel;
	
	private JdbTextField pckrNameField;
	
	private JdbButton pckrNumButton;
	
	private JdbTextField pckrNumField;
	
	private JPanel boxNumPanel;
	
	private JLabel pckrNumLabel;
	
	protected JdbTextField boxCodeField;
	
	protected JLabel boxCodeLabel;
	
	protected JPanel remarksPanel;
	
	protected JdbTextField remarksField;
	
	protected JLabel cpdUnitCodeLabel;
	
	protected JdbTextField cpdUnitCodeField;
	
	protected JLabel cpdUnitNameLabel;
	
	protected JdbTextField cpdUnitNameField;
	
	protected JLabel cpdWarehCodeLabel;
	
	protected JdbTextField cpdWarehCodeField;
	
	protected JLabel cpdWarehNameLabel;
	
	protected JdbTextField cpdWarehNameField;
	
	protected JLabel boxStdLabel;
	
	protected JdbComboBox boxStdCombo;
	
	/**
	 * Bundle name is built from this class's package, so the Res resources must sit in the same
	 * package as the frame.
	 */
	protected static ResourceBundle res = ResourceBundle
			.getBundle(BoxUpFrame.class.getPackage().getName() + ".Res");
	
	protected ActionListener billPrintAction = null;
	
	protected Object lastKey = null;
	
	protected Record warehRecord = null;
	
	protected Record locRecord = null;
	
	protected Record satRecord = null;
	
	protected RecordSet relDocRs = null;
	
	protected RecordSet boxDtlVldRs;
	
	protected Record prodRecord = null;

	protected Record prodClsRecord = null;

	protected Record srcDtlRecord = null;

	/**
	 * One worker serves this frame for background calls whose progress is shown to the user.
	 */
	protected VisibleWireWorker worker = new VisibleWireWorker();
	
	protected ConditionTree filterTree = new ConditionTree();
	
	/**
	 * Set while data is being loaded into the frame, so listeners can tell a programmatic change
	 * from a user edit.
	 */
	protected boolean loading = false;
	
	protected String boxReason;
	
	protected String privilegeId;
	
	/**
	 * Starts false, so nothing is allowed until it is set to true.
	 */
	protected boolean canDo = false;
	
	/**
	 * Starts as an empty string rather than null, so code reading the stored UI settings can skip
	 * a null check.
	 */
	protected String uiDefaultSettings = "";
	
	/**
	 * Only "R" (regular) and "V" (validation) are expected here, matching the regular and
	 * validation radio buttons of the mode group.
	 */
	protected String defaultMode = "R"; // R:Regular V:Validation
	
	/**
	 * Printing is on by default.
	 */
	protected boolean defaultPrint = true;
	
	/**
	 * Weight is hidden by default.
	 */
	protected boolean weightVisible = false;
	
	/**
	 * Volume is hidden by default.
	 */
	protected boolean volumeVisible = false;
	
	protected String defaultBoxKind;

	protected String defaultRelDocType = null;
	
	protected boolean boxCodeRequired = false;
	
	protected boolean productInputLockedAtWrong;
	
	protected Object openDocKey = null;
	
	/**
	 * Starts false, so boxing up directly is not allowed unless it is set to true.
	 */
	protected boolean boxUpDirectlyAllowed = false;
	
	protected Record relDocRc = null;
	
	/**
	 * Starts false, so a lone box is not treated as valid unless it is set to true.
	 */
	protected boolean isLoneBoxValid = false;
	
	private Record boxRecord = null;
	
	/**
	 * The action instances are created once per frame and reused; the action methods compare
	 * against these exact fields, so they must not be replaced with fresh instances.
	 */
	protected CloseAction closeAction = new CloseAction();
	
	protected BoxUpAction boxUpAction = new BoxUpAction();
	
	protected SaveAction saveAction = new SaveAction();
	
	protected SuspendAction suspendAction = new SuspendAction();
	
	protected ResumeAction resumeAction = new ResumeAction();
	
	protected AdjustAction adjustAction = new AdjustAction();
	
	protected DeleteAction deleteAction = new DeleteAction();
	
	protected ResetAction resetAction = new ResetAction();
	
	protected ShowDetailAction showDetailAction = new ShowDetailAction();
	
	protected ReprintAction reprintAction = new ReprintAction();

    protected ReprintLastAction reprintLastAction = new ReprintLastAction();
    
    protected DetailDeleteAction detailDeleteAction = new DetailDeleteAction();
    
    protected DetailClearAction detailClearAction = new DetailClearAction();
    
    protected UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
    
    protected UIDClearAction uidClearAction = new UIDClearAction();
    
    
    protected class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// The icon is loaded only outside design time, so a GUI builder can create the action
			// even when the image resource cannot be resolved from its class loader.
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/close.png")));
			// The tooltip uses the same caption key as the name passed to the super constructor,
			// so button text and tooltip stay the same.
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Closing goes through the internal frame closing event instead of disposing directly,
			// so any closing listeners on the frame still run and can act before the frame goes
			// away.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

    protected class SaveAction extends AbstractAction {
		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/save.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SAVE"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Save and Suspend share saveBox and pass their own action instance, so saveBox can
			// tell which command called it by identity; a new action object passed here would
			// match neither branch.
			saveBox(saveAction);
		}
	}

    protected class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/suspend.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SUSPEND"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Same entry point as Save; only the action passed in sets this call apart.
			saveBox(suspendAction);
		}
	}

    protected class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/resume.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"RESUME"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Resume, Adjust and Reprint all enter loadBox, each passing its own action field so
			// loadBox can tell them apart by reference.
			loadBox(resumeAction);
		}
	}

    protected class AdjustAction extends AbstractAction {
		AdjustAction() {
			super(DataModel.getDefault().getCaption("ADJUST"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/adjust.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"ADJUST"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Opens a stored box for adjustment through the shared load path.
			loadBox(adjustAction);
		}
	}

    protected class DeleteAction extends AbstractAction {
		DeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/delete.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Delete needs no action argument because deleteBox has a single entry point.
			deleteBox();
		}
	}
    
    protected class ResetAction extends AbstractAction {
		ResetAction() {
			super(DataModel.getDefault().getCaption("RESET"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clear.png")));
			// The reset command uses the shared clear.png icon, not an icon named after itself.
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"RESET"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Reset has no action argument and uses its own path instead of the load or save
			// methods.
			reset();
		}
	}
    
    protected class ReprintAction extends AbstractAction {
		ReprintAction() {
			super(DataModel.getDefault().getCaption("REPRINT"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/reprint.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"REPRINT"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Reprint loads a stored box again through the shared load path, with reprintAction as
			// the caller.
			loadBox(reprintAction);
		}
	}

}
