/*
 * Shows InternalFair records, keyed by TFR_NUM, in a master-detail window where the user can
 * browse but not insert, modify or delete. prepareData reads a system parameter and fetches the
 * BOOLEAN and DVD_CTRL code record sets. prepared loads those sets into the two lookup data sets,
 * which the *_DESC pick-list columns of masterDataSet read to show descriptions in place of hidden
 * codes. Condition pickers fill the TFR_NUM, OPR_NUM and CHKR_NUM query conditions from selection
 * dialogs. showStatus and showRowStatus switch six actions on or off by row state; each action
 * hands the shared openFrames list and masterDataSet to a new child frame, and the closing
 * listener later walks that list to close those frames.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Relies on state inherited from MasterDetailFrame, such as masterDataSet, formPane, masterPanel,
 * conditionItems, extOpMenu and the toolbar buttons. prepared casts its argument to RecordSet[]
 * and reads indexes 0 and 1, so it depends on the array that prepareData builds.
 */
public class InternalFairFrame extends MasterDetailFrame {
	
  /**
   * The six actions are created along with the frame and attached to menu items in initComponents.
   * Swing keeps a menu item's enabled state in step with its action, so showStatus and
   * showRowStatus control the menu only through these objects.
   */
  private ParticipantAction participantAction = new ParticipantAction();
  private PtpSpctAction ptpSpctAction = new PtpSpctAction();
  private DetailAction detailAction = new DetailAction();
  private DtlDvdAction dtlDvdAction = new DtlDvdAction();
  private WaveAction waveAction = new WaveAction();
  private SpctAction spctAction = new SpctAction();
	/**
	 * Each Jdb* component below is bound to a masterDataSet column by name in initComponents. The
	 * plain JLabels carry captions taken from DataModel.
	 */
	private JdbLabel chkrNameLabel;
	private JdbLabel oprNumLabel;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JPanel basicInfoPanel;
	private JPanel basicInfoFillerPanel;
	private JdbTextArea descriptionArea;
	private JScrollPane descriptionScrollPane;
	private JPanel descriptionPanel;
	private JPanel footerEastPanel;
	private JLabel chkrLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JdbTextField tfrNumField;
	private JLabel tfrNumLabel;
	private JdbTextField tfrNameField;
	private JLabel tfrNameLabel;
	private JLabel fromDateLabel;
	private JdbTextField fromDateField;
	private JLabel toDateLabel;
	private JdbTextField toDateField;
	private JLabel prlnReqdLabel;
	private JdbTextField prlnReqdDescField;
	private JLabel wgtEnabledLabel;
	private JdbTextField wgtEnabledDescField;
	private JLabel rvtEnabledLabel;
	private JdbTextField rvtEnabledDescField;
	private JLabel ptsCtrlLabel;
	private JdbTextField ptsCtrlDescField;
	private JLabel waveCtrlLabel;
	private JdbTextField waveCtrlDescField;
	private JLabel swEnabledLabel;
	private JdbTextField swEnabledDescField;
	private JLabel dvdCtrlLabel;
	private JdbTextField dvdCtrlDescField;
	private JdbTextField delivDateField;
	private JLabel multiColorLabel;
	private JdbTextField multiColorDescField;
	private JLabel multiEditionLabel;
	private JdbTextField multiEditionDescField;
	private JLabel multiSpecLabel;
	private JdbTextField multiSpecDescField;
	private JLabel ttlCandQtyLabel;
	private JdbTextField ttlCandQtyField;
	private JLabel ttlPrldQtyLabel;
	private JdbTextField ttlPrldQtyField;
	private JLabel ttlEltdQtyLabel;
	private JdbTextField ttlEltdQtyField;
	/**
	 * Holds the basic-info and description tabs. It sits inside masterPanel, so it takes the space
	 * the hidden bottom pane would otherwise use.
	 */
	private JTabbedPane detailTabbedPane;
	/**
	 * These menu items are only wired to their actions. Enabling and disabling is done on the
	 * actions, not on the items.
	 */
	private JMenuItem ptpMenuItem;
	private JMenuItem dtlMenuItem;
	private JMenuItem dtlDvdMenuItem;
	private JMenuItem waveMenuItem;
	private JMenuItem spctMenuItem;
	private JMenuItem ptpSpctMenuItem;
	/**
	 * Lookup source for every *_DESC pick list except DVD_CTRL_DESC. It is created empty in
	 * initComponents and filled with the BOOLEAN code set in prepared, so descriptions stay blank
	 * until then.
	 */
	private StorageDataSet sysCodeDataSet;
	/**
	 * Lookup source only for DVD_CTRL_DESC, filled from the DVD_CTRL code set in prepared.
	 */
	private StorageDataSet dvdCtrlDataSet;
	/**
	 * The same list instance is passed to every child frame through bindParent, and the closing
	 * listener reads it. It must therefore stay one shared object for the frame's whole life.
	 */
	private ArrayList<JInternalFrame> openFrames = new ArrayList<>();
  /**
   * Only checked for being blank in prepareData. No other code in this class reads the value.
   */
  private String defaultFairNumber;
  /**
   * Shows the CHECKED_DESC caption in the west footer when the current row's CHECKED flag is true.
   */
  private JLabel checkedDescLabel;
  private JPanel footerWestPanel;
  private JLabel closedLabel;

	/**
	 * Construction order matters: the bottom pane is replaced before initComponents runs, and pack
	 * comes after it, so the preferred sizes set during component building are the ones used.
	 */
	public InternalFairFrame() {
		super();
		// pack() below resizes the frame to its preferred size, so the 800 by 660 size set here is
		// replaced and only the 0,0 origin remains.
		setBounds(0,0,800,660);
		// The bottom half of the form split pane gets an empty, hidden panel, so the master panel,
		// which holds the detail tabs itself, takes the full height.
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		// The split pane's border is removed, so the master panel fills the frame edge to edge.
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		// A failure while building components is only printed; the frame is still packed and
		// shown, possibly incomplete.
		try {
			initComponents();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// pack runs after initComponents so that the list pane's preferred size, 10 row heights
		// wide by 15 high, is part of the computed size.
		pack();
		// The listener closes every child window opened from this frame when it closes.
		addInternalFrameListener(new ThisInternalFrameListener());
	}

	/**
	 * Left empty: no detail data set is linked into this form. Related data is reached through the
	 * child frames opened by the actions.
	 */
	@Override
	protected void linkDetailDataSets() {}

	/**
	 * Sets the entity class and key column the base frame works with, reads the default-number
	 * parameter, and returns the code sets for prepared. Any exception from the helpers propagates
	 * to the caller.
	 */
	@Override
	protected Object prepareData() throws Exception {
		entityClass = InternalFair.class;
		// TFR_NUM alone identifies a record. Two rows with the same TFR_NUM would be treated as
		// one key.
		keyColumns = new String[] { "TFR_NUM" };
    // The parameter is trimmed before testing, so a value of only spaces counts as unset; a null
    // return would throw here and abort data preparation.
    defaultFairNumber = SysParameterHelper.getValue("DEFAULT_INTERNAL_FAIR_NUMBER");
    // With a default fair number configured the list is refreshed as soon as the frame opens
    // instead of waiting for the user to query.
    if (defaultFairNumber.trim().length() > 0) {
      refreshWhenOpened = true;
    }
		// The order of this array is a contract with prepared(): index 0 is the BOOLEAN code set,
		// index 1 the DVD_CTRL code set.
		return new RecordSet[] {
			SysCodeHelper.getRecordSet("BOOLEAN"),
			SysCodeHelper.getRecordSet( "DVD_CTRL"),
		};
	}

	@Override
	protected void prepared(Object result) {
		// Loading the code sets fills the pick-list lookups that turn the hidden code columns into
		// the *_DESC columns; the status labels start hidden until a row is shown.
		RecordSet[] data = (RecordSet[]) result;
		// Index 0 is the BOOLEAN code set. It feeds every yes/no description column, including
		// CHECKED_DESC and CLOSED_DESC.
		DataSetHelper.loadFromRecordSet(sysCodeDataSet, data[0]);
		// Index 1 feeds only DVD_CTRL_DESC. Swapping the array order in prepareData would show
		// BOOLEAN descriptions for DVD_CTRL and the reverse.
		DataSetHelper.loadFromRecordSet(dvdCtrlDataSet, data[1]);
		checkedDescLabel.setVisible(false);
		closedLabel.setVisible(false);
	}

	/**
	 * Binds one shared picker to three condition items, so the query dialog can fill those
	 * conditions from selection dialogs instead of typed values.
	 */
	@Override
	protected void prepareConditions() {
		// The three names listed here must match the names tested in pick(). A name listed but not
		// handled there would always return false.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
			"TFR_NUM",
		  "OPR_NUM",
		  "CHKR_NUM"
			}, new ConditionValuePickable() {
			@Override
			public boolean pick(ConditionItem item,
					VariantHolder<Object> value) {
			  // result stays null unless a dialog returns rows. At the end, null is what turns the
			  // call into 'nothing picked'.
			  Object result = null;
				// Items are told apart by exact name. Any name other than the three bound above
				// falls through both branches and returns false.
				if (item.name.equals("TFR_NUM")) {
          // Builds the filter passed to the fair selection dialog: an AND root, so a fair must
          // satisfy both leaf conditions to be offered.
          ConditionTree ct = new ConditionTree();
          ct.setRoot(new ConditionJointNode("AND"));
          // Each leaf compares one column with '=' against the string set on it just after it is
          // built.
          ConditionLeafNode childNode = new ConditionLeafNode("CLOSED",22,"=");
          childNode.setString("F"); //状态为关闭的不可被选择
          // Leaves are appended under the root in order, first the CLOSED test and then the
          // CHECKED test.
          ct.addChildLast(
              ct.getRoot(),
              childNode);
          childNode = new ConditionLeafNode("CHECKED",22,"=");
          childNode.setString("T"); //状态为审核的可被选择
          ct.addChildLast(
              ct.getRoot(),
              childNode);
          RecordSet fair;
				  // Only fairs with CLOSED = 'F' and CHECKED = 'T' are offered; a second
				  // InternalFairFrame is built just to run its selection dialog, and a null return
				  // means the user cancelled, so the condition value is left unchanged.
				  if((fair=new InternalFairFrame().select(InternalFairFrame.this,ct,false))!=null) {
				    // A multi-row pick yields a String[] of fair numbers and a single-row pick
				    // yields one String, so the condition item receives either shape; the single
				    // case assumes the returned set has at least one record.
				    if (fair.recordCount() > 1) {
			        // Example: picking three fairs gives a String[3] holding their TFR_NUM values
			        // in record order, e.g. index 0 from record 0.
			        result = new String[fair.recordCount()];
			        for (int i = 0; i < fair.recordCount(); i++) {
                ((String[])result)[i] = fair.getRecord(i).getField("TFR_NUM").getString();
              }
			      } else {
			        result = fair.getRecord(0).getField("TFR_NUM").getString();
			      }
					} 
				} else if(item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
					// Operator and checker conditions share this branch, and both are matched
					// against PRSNL_NUM values from the personnel dialog.
					RecordSet personnels;
					// Personnel are limited to the owner taken from the consumer environment
					// "OWNER_ID"; that value is cast to BigDecimal, so the environment must hold
					// that type.
					if((personnels = SysOwnerPersonnelSelectDialog.select(
						InternalFairFrame.this, 
						(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
						"US",
						null,
						true,true)) != null) {
			      // Same shape rule as for fairs: several personnel give a String[] of PRSNL_NUM
			      // values, one gives a plain String. The same picker serves both operator and
			      // checker conditions.
			      if (personnels.recordCount() > 1) {
			        // Example: two personnel picked gives a String[2] of their PRSNL_NUM values,
			        // in the order the dialog returned them.
			        result = new String[personnels.recordCount()];
	            for (int i = 0; i < personnels.recordCount(); i++) {
	              ((String[])result)[i] = personnels.getRecord(i).getField("PRSNL_NUM").getString();
	            }
	          } else {
	            result = personnels.getRecord(0).getField("PRSNL_NUM").getString();
	          }
					}
				}
			  // value is written only when something was picked, and the return value tells the
			  // caller whether it changed.
			  if (result != null) {
	        value.value = result;
			  }
				return result != null;
			}
		});
	}

	/**
	 * Works out what the current user may do on this frame. Only viewing depends on a privilege;
	 * the other three rights are fixed.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		// func receives extra output from the privilege check and is not used afterwards.
		VariantHolder func = new VariantHolder();
		// canView takes the boolean that validate returns for the INTERNAL_FAIR_VIEW function,
		// with a null first argument and Global.UNKNOWN_ID as given.
		canView = SysUserPaHelper.validate(
				(String) null,
				"INTERNAL_FAIR_VIEW",
				Global.UNKNOWN_ID,
				func);
		//内部参展会主界面不允许直接新增删除修改
		canInsert = false;
		// Because these stay false whatever the user's rights, initComponents also hides the new,
		// save, delete and cancel buttons.
		canModify = false;
		canDelete = false;
	}

	@Override
  protected void showStatus() {
	  // The base status update runs first; this override only ever disables the actions
	  // afterwards.
	  super.showStatus();
	  // While the master row is being edited or there are no rows, every child-window action is
	  // switched off; showRowStatus switches them back on for a current row.
	  if (masterDataSet.isEditing() || masterDataSet.isEmpty()) {
      participantAction.setEnabled(false);
      detailAction.setEnabled(false);
      dtlDvdAction.setEnabled(false);
      waveAction.setEnabled(false);
      spctAction.setEnabled(false);
      ptpSpctAction.setEnabled(false);
    }
  }
	
	/**
	 * Runs for the current master row. The footer labels and action states it sets are
	 * recalculated each time, so moving between rows never leaves the previous row's state behind.
	 */
	@Override
	protected void showRowStatus() {
	  super.showRowStatus();
	  // The footer labels reflect the current row: "checked" shows when CHECKED is true, the red
	  // "closed" label when CLOSED is true.
	  boolean checked = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
	  boolean closed = BoolStr.getBoolean(masterDataSet.getString("CLOSED"));
	  checkedDescLabel.setVisible(checked);
	  closedLabel.setVisible(closed);
	  // The participant, detail, SPCT and PTP SPCT actions are enabled for any row shown, whatever
	  // its flags.
	  participantAction.setEnabled(true);
	  this.detailAction.setEnabled(true);
	  // Delivery-date division is offered only when wave control is off and DVD_CTRL is exactly
	  // "FR"; a null DVD_CTRL here would throw from equals, so the column is expected to be
	  // filled.
	  this.dtlDvdAction.setEnabled(!BoolStr.getBoolean(masterDataSet.getString("WAVE_CTRL")) && masterDataSet.getString("DVD_CTRL").equals("FR"));
	  // The wave window and the delivery-date division window are never enabled together, since
	  // one needs WAVE_CTRL true and the other needs it false.
	  this.waveAction.setEnabled(BoolStr.getBoolean(masterDataSet.getString("WAVE_CTRL")));
	  this.spctAction.setEnabled(true);
	  this.ptpSpctAction.setEnabled(true);
	}
	
	/**
	 * Defines the master columns, opens masterDataSet, then lays out the master panel, tabs, menu
	 * items and footer, and finally hides the editing buttons. Exceptions propagate to the
	 * constructor, which prints them.
	 */
	private void initComponents() throws Exception {
	  //----------------------
		// Component Definition
		//----------------------
		// Create related data sets
		sysCodeDataSet = new StorageDataSet();
		dvdCtrlDataSet = new StorageDataSet();

		// Create column definitions
		Column tfrNumColumn = new Column();
		// Fields below refer to each column by the part of its model name after the dot, for
		// example TFR_NUM for TFR.TFR_NUM.
		tfrNumColumn.setModel("TFR.TFR_NUM");
		Column tfrNameColumn = new Column();
		tfrNameColumn.setModel("TFR.TFR_NAME");
		Column venderIdColumn = new Column();
		// All three VENDER columns get setVisible(0), and no form field binds to any of them.
		venderIdColumn.setVisible(0);
		venderIdColumn.setModel("TFR.VENDER_ID");
		Column venderCodeColumn = new Column();
		venderCodeColumn.setVisible(0);
		venderCodeColumn.setModel("VENDER.VENDER_CODE");
		Column venderNameColumn = new Column();
		venderNameColumn.setVisible(0);
		venderNameColumn.setModel("VENDER.VENDER_NAME");
		Column fromDateColumn = new Column();
		fromDateColumn.setModel("TFR.FROM_DATE");
		Column toDateColumn = new Column();
		toDateColumn.setModel("TFR.TO_DATE");
		Column prlnReqdColumn = new Column();
		prlnReqdColumn.setVisible(0);
		prlnReqdColumn.setModel("TFR.PRLN_REQD");
		// Each yes/no flag is defined as a pair: the raw code column with setVisible(0), then its
		// description column, which the form field binds to.
		Column prlnReqdDescColumn = new Column();
		// Each *_DESC column is a lookup: its value is the DESCRIPTION of the row in the code data
		// set whose CODE equals the named hidden column of the same row.
		prlnReqdDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"PRLN_REQD"}, 
				"DESCRIPTION", true));
		// The SYS_CODE_DESC prefix is shared by every description column. The binding name
		// PRLN_REQD_DESC is what prlnReqdDescField uses.
		prlnReqdDescColumn.setModel("SYS_CODE_DESC.PRLN_REQD_DESC");
		Column wgtEnabledColumn = new Column();
		wgtEnabledColumn.setVisible(0);
		wgtEnabledColumn.setModel("TFR.WGT_ENABLED");
		Column wgtEnabledDescColumn = new Column();
		// Same lookup as PRLN_REQD_DESC, keyed on WGT_ENABLED. Each later flag repeats it with its
		// own key column.
		wgtEnabledDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"WGT_ENABLED"}, 
				"DESCRIPTION", true));
		wgtEnabledDescColumn.setModel("SYS_CODE_DESC.WGT_ENABLED_DESC");
		Column rvtEnabledColumn = new Column();
		rvtEnabledColumn.setVisible(0);
		rvtEnabledColumn.setModel("TFR.RVT_ENABLED");
		Column rvtEnabledDescColumn = new Column();
		rvtEnabledDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"RVT_ENABLED"}, 
				"DESCRIPTION", true));
		rvtEnabledDescColumn.setModel("SYS_CODE_DESC.RVT_ENABLED_DESC");
		Column multiColorColumn = new Column();
		multiColorColumn.setVisible(0);
		multiColorColumn.setModel("TFR.MULTI_COLOR");
		Column multiColorDescColumn = new Column();
		multiColorDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"MULTI_COLOR"}, 
				"DESCRIPTION", true));
		multiColorDescColumn.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");
		Column multiEditionColumn = new Column();
		multiEditionColumn.setVisible(0);
		multiEditionColumn.setModel("TFR.MULTI_EDITION");
		Column multiEditionDescColumn = new Column();
		multiEditionDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"MULTI_EDITION"}, 
				"DESCRIPTION", true));
		multiEditionDescColumn.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");
		Column multiSpecColumn = new Column();
		multiSpecColumn.setVisible(0);
		multiSpecColumn.setModel("TFR.MULTI_SPEC");
		Column multiSpecDescColumn = new Column();
		multiSpecDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"MULTI_SPEC"}, 
				"DESCRIPTION", true));
		multiSpecDescColumn.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");
		// DVD_CTRL holds the raw code that showRowStatus compares with "FR", while the form shows
		// DVD_CTRL_DESC.
		Column dvdCtrlColumn = new Column();
		dvdCtrlColumn.setVisible(0);
		dvdCtrlColumn.setModel("TFR.DVD_CTRL");
		Column dvdCtrlDescColumn = new Column();
		// DVD_CTRL descriptions come from their own code set, not from the BOOLEAN set used by the
		// yes/no flags.
		dvdCtrlDescColumn.setPickList(new PickListDescriptor(
				dvdCtrlDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"DVD_CTRL"}, 
				"DESCRIPTION", true));
		dvdCtrlDescColumn.setModel("SYS_CODE_DESC.DVD_CTRL_DESC");
		// DELIV_DATE has no lookup and is shown as stored, next to the DVD_CTRL description.
		Column delivDateColumn = new Column();
		delivDateColumn.setModel("TFR.DELIV_DATE");
		Column ptsCtrlColumn = new Column();
		ptsCtrlColumn.setVisible(0);
		ptsCtrlColumn.setModel("TFR.PTS_CTRL");
		Column ptsCtrlDescColumn = new Column();
		ptsCtrlDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"PTS_CTRL"}, 
				"DESCRIPTION", true));
		ptsCtrlDescColumn.setModel("SYS_CODE_DESC.PTS_CTRL_DESC");
		Column waveCtrlColumn = new Column();
		waveCtrlColumn.setVisible(0);
		waveCtrlColumn.setModel("TFR.WAVE_CTRL");
		Column waveCtrlDescColumn = new Column();
		waveCtrlDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"WAVE_CTRL"}, 
				"DESCRIPTION", true));
		waveCtrlDescColumn.setModel("SYS_CODE_DESC.WAVE_CTRL_DESC");
		Column swEnabledColumn = new Column();
		swEnabledColumn.setVisible(0);
		swEnabledColumn.setModel("TFR.SW_ENABLED");
		Column swEnabledDescColumn = new Column();
		swEnabledDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"SW_ENABLED"}, 
				"DESCRIPTION", true));
		swEnabledDescColumn.setModel("SYS_CODE_DESC.SW_ENABLED_DESC");
		// The operator and checker ids are given setVisible(0); their numbers and names appear
		// only in the footer labels.
		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("TFR.OPR_ID");
		// OPR_NUM and CHKR_NUM are also the names used in the condition picker, where they are
		// matched against PRSNL_NUM values.
		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column opTimeColumn = new Column();
		opTimeColumn.setModel("TFR.OP_TIME");
		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("TFR.CHKR_ID");
		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");
		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");
		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("TFR.CHK_TIME");
		// DELETED and DELETED_DESC are loaded, but no field on this form binds to them.
		Column deletedColumn = new Column();
		deletedColumn.setVisible(0);
		deletedColumn.setModel("TFR.DELETED");
		Column deletedDescColumn = new Column();
		deletedDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"DELETED"}, 
				"DESCRIPTION", true));
		deletedDescColumn.setModel("SYS_CODE_DESC.DELETED_DESC");
		Column checkedColumn = new Column();
		checkedColumn.setVisible(0);
		checkedColumn.setModel("TFR.CHECKED");
		Column checkedDescColumn = new Column();
		checkedDescColumn.setPickList(new PickListDescriptor(
				sysCodeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"CHECKED"}, 
				"DESCRIPTION", true));
		// These two columns get explicit names so they can be referenced as CHECKED_DESC and
		// CLOSED_DESC.
		checkedDescColumn.setColumnName("CHECKED_DESC");
		checkedDescColumn.setModel("SYS_CODE_DESC.CHECKED_DESC");
		// CLOSED follows the same pair pattern. showRowStatus reads the raw value to show or hide
		// the red footer label.
		Column closedColumn = new Column();
    closedColumn.setVisible(0);
    closedColumn.setModel("TFR.CLOSED");
    Column closedDescColumn = new Column();
    closedDescColumn.setPickList(new PickListDescriptor(
        sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"CLOSED"}, 
        "DESCRIPTION", true));
    closedDescColumn.setColumnName("CLOSED_DESC");
    closedDescColumn.setModel("SYS_CODE_DESC.CLOSED_DESC");
		// DESCRIPTION has no lookup and is bound to the text area on the second tab.
		Column descriptionColumn = new Column();
		descriptionColumn.setModel("TFR.DESCRIPTION");

		// Setup master data set
		masterDataSet.setColumns(new Column[] {
			tfrNumColumn,
			tfrNameColumn,
			venderIdColumn,
			venderCodeColumn,
			venderNameColumn,
			fromDateColumn,
			toDateColumn,
			prlnReqdColumn,
			prlnReqdDescColumn,
			wgtEnabledColumn,
			wgtEnabledDescColumn,
			rvtEnabledColumn,
			rvtEnabledDescColumn,
			ptsCtrlColumn,
			ptsCtrlDescColumn,
			waveCtrlColumn,
			waveCtrlDescColumn,
			swEnabledColumn,
			swEnabledDescColumn,
			dvdCtrlColumn,
			dvdCtrlDescColumn,
			delivDateColumn,
			multiColorColumn,
			multiColorDescColumn,
			multiEditionColumn,
			multiEditionDescColumn,
			multiSpecColumn,
			multiSpecDescColumn,
			oprIdColumn,
			oprNumColumn,
			oprNameColumn,
			opTimeColumn,
			chkrIdColumn,
			chkrNumColumn,
			chkrNameColumn,
			chkTimeColumn,
			deletedColumn,
			deletedDescColumn,
			checkedColumn,
			checkedDescColumn,
			closedColumn,
			closedDescColumn,
			descriptionColumn
		});
		// The data set is opened only after all columns are set, because the column list is fixed
		// from here on.
		masterDataSet.open();
		
		// Set title
		setTitle(MessageFormat.format(DataModel.getDefault()
				.getCaption("INTERNAL_OBJECT"), DataModel.getDefault()
				.getCaption("TFR")));
		
		// Define frame components and layout
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
		// A resize weight of 1.0 gives all extra height to the top component, and a divider size
		// of 0 hides the divider, so the hidden bottom panel takes no space.
		formPane.setResizeWeight(1.0d);
		formPane.setDividerSize(0);
		// Grid for the master panel. Content rows are 0, 2, 4, 6, 8, 10 and the tab row 12.
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Columns 0, 3, 6 and 9 are 5-pixel gaps, leaving label/field pairs at columns 1-2, 4-5
		// and 7-8; odd rows are 5-pixel spacers between the even content rows.
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		masterPanel.setLayout(gridBagLayout1);
		// Label texts come from DataModel labels keyed by the same TABLE.COLUMN names as the
		// column models.
		tfrNumLabel = new JLabel();
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		// Example: gridx 1 and gridy 0 put this label in the first label column of the first
		// content row, with no stretch.
		masterPanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		tfrNumField = new JdbTextField();
		tfrNumField.setDataSet(masterDataSet);
		tfrNumField.setColumnName("TFR_NUM");
		// A weightx of 1.0 with HORIZONTAL fill lets the field widen as the frame grows; labels
		// keep weight 0.
		masterPanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNameLabel = new JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		masterPanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		tfrNameField = new JdbTextField();
		tfrNameField.setDataSet(masterDataSet);
		tfrNameField.setColumnName("TFR_NAME");
		// The name field spans grid columns 5 through 8, covering the second and third label/field
		// pairs.
		masterPanel.add(tfrNameField, new GridBagConstraints(5, 0, 4, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fromDateLabel = new JLabel();
		fromDateLabel.setText(DataModel.getDefault().getLabel("TFR.FROM_DATE"));
		// Row 2 holds the date range: from-date in the first pair and to-date in the second; the
		// third pair is empty.
		masterPanel.add(fromDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		fromDateField = new JdbTextField();
		fromDateField.setDataSet(masterDataSet);
		fromDateField.setColumnName("FROM_DATE");
		masterPanel.add(fromDateField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		toDateLabel = new JLabel();
		toDateLabel.setText(DataModel.getDefault().getLabel("TFR.TO_DATE"));
		masterPanel.add(toDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		toDateField = new JdbTextField();
		toDateField.setDataSet(masterDataSet);
		toDateField.setColumnName("TO_DATE");
		masterPanel.add(toDateField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		prlnReqdLabel = new JLabel();
		prlnReqdLabel.setText(DataModel.getDefault().getLabel("TFR.PRLN_REQD"));
		// Row 4 holds three flag descriptions, one in each of the three label/field pairs at
		// columns 1-2, 4-5 and 7-8.
		masterPanel.add(prlnReqdLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		prlnReqdDescField = new JdbTextField();
		// setColumns(10) sets the field's preferred width to about ten characters, which affects
		// the width pack computes.
		prlnReqdDescField.setColumns(10);
		prlnReqdDescField.setDataSet(masterDataSet);
		prlnReqdDescField.setColumnName("PRLN_REQD_DESC");
		masterPanel.add(prlnReqdDescField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		wgtEnabledLabel = new JLabel();
		wgtEnabledLabel.setText(DataModel.getDefault().getLabel("TFR.WGT_ENABLED"));
		masterPanel.add(wgtEnabledLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		wgtEnabledDescField = new JdbTextField();
		wgtEnabledDescField.setColumns(10);
		wgtEnabledDescField.setDataSet(masterDataSet);
		wgtEnabledDescField.setColumnName("WGT_ENABLED_DESC");
		masterPanel.add(wgtEnabledDescField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		rvtEnabledLabel = new JLabel();
		rvtEnabledLabel.setText(DataModel.getDefault().getLabel("TFR.RVT_ENABLED"));
		masterPanel.add(rvtEnabledLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		rvtEnabledDescField = new JdbTextField();
		rvtEnabledDescField.setColumns(10);
		rvtEnabledDescField.setDataSet(masterDataSet);
		rvtEnabledDescField.setColumnName("RVT_ENABLED_DESC");
		masterPanel.add(rvtEnabledDescField, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		// Row 6 holds the PTS_CTRL, WAVE_CTRL and SW_ENABLED descriptions, in the same three-pair
		// layout.
		ptsCtrlLabel = new JLabel();
		ptsCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.PTS_CTRL"));
		masterPanel.add(ptsCtrlLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		ptsCtrlDescField = new JdbTextField();
		ptsCtrlDescField.setDataSet(masterDataSet);
		ptsCtrlDescField.setColumnName("PTS_CTRL_DESC");
		masterPanel.add(ptsCtrlDescField, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		waveCtrlLabel = new JLabel();
		waveCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.WAVE_CTRL"));
		masterPanel.add(waveCtrlLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		waveCtrlDescField = new JdbTextField();
		waveCtrlDescField.setDataSet(masterDataSet);
		waveCtrlDescField.setColumnName("WAVE_CTRL_DESC");
		masterPanel.add(waveCtrlDescField, new GridBagConstraints(5, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		swEnabledLabel = new JLabel();
		swEnabledLabel.setText(DataModel.getDefault().getLabel("TFR.SW_ENABLED"));
		masterPanel.add(swEnabledLabel, new GridBagConstraints(7, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		swEnabledDescField = new JdbTextField();
		swEnabledDescField.setDataSet(masterDataSet);
		swEnabledDescField.setColumnName("SW_ENABLED_DESC");
		masterPanel.add(swEnabledDescField, new GridBagConstraints(8, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		// Row 8 pairs the DVD_CTRL description with the delivery date; the third pair is left
		// empty.
		dvdCtrlLabel = new JLabel();
		dvdCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.DVD_CTRL"));
		masterPanel.add(dvdCtrlLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		dvdCtrlDescField = new JdbTextField();
		dvdCtrlDescField.setDataSet(masterDataSet);
		dvdCtrlDescField.setColumnName("DVD_CTRL_DESC");
		masterPanel.add(dvdCtrlDescField, new GridBagConstraints(2, 8, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		// The dvdCtrlLabel field is reassigned to the delivery-date label, so afterwards it no
		// longer points at the DVD_CTRL label.
		dvdCtrlLabel = new JLabel();
		dvdCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.DELIV_DATE"));
		masterPanel.add(dvdCtrlLabel, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// The delivery-date field binds to the raw DELIV_DATE column.
		delivDateField = new JdbTextField();
		delivDateField.setDataSet(masterDataSet);
		delivDateField.setColumnName("DELIV_DATE");
		masterPanel.add(delivDateField, new GridBagConstraints(5, 8, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		multiColorLabel = new JLabel();
		multiColorLabel.setText(DataModel.getDefault().getLabel("TFR.MULTI_COLOR"));
		masterPanel.add(multiColorLabel, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		multiColorDescField = new JdbTextField();
		multiColorDescField.setDataSet(masterDataSet);
		multiColorDescField.setColumnName("MULTI_COLOR_DESC");
		masterPanel.add(multiColorDescField, new GridBagConstraints(2, 10, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		multiEditionLabel = new JLabel();
		multiEditionLabel.setText(DataModel.getDefault().getLabel("TFR.MULTI_EDITION"));
		masterPanel.add(multiEditionLabel, new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		multiEditionDescField = new JdbTextField();
		multiEditionDescField.setDataSet(masterDataSet);
		multiEditionDescField.setColumnName("MULTI_EDITION_DESC");
		masterPanel.add(multiEditionDescField, new GridBagConstraints(5, 10, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		multiSpecLabel = new JLabel();
		multiSpecLabel.setText(DataModel.getDefault().getLabel("TFR.MULTI_SPEC"));
		masterPanel.add(multiSpecLabel, new GridBagConstraints(7, 10, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		multiSpecDescField = new JdbTextField();
		multiSpecDescField.setDataSet(masterDataSet);
		multiSpecDescField.setColumnName("MULTI_SPEC_DESC");
		masterPanel.add(multiSpecDescField, new GridBagConstraints(8, 10, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		// The tabbed pane is placed in row 12, below all the flag rows.
		detailTabbedPane = new JTabbedPane();
		// The tabbed pane spans all eight content columns and takes all spare height and width of
		// the master panel.
		masterPanel.add(detailTabbedPane, new GridBagConstraints(1, 12, 8, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		// First tab: the three totals and two timestamps, laid out on the same column scheme as
		// the master panel.
		basicInfoPanel = new JPanel();
		GridBagLayout basicInfoPanelXYLayout = new GridBagLayout();
		// Rows 0, 2 and 4 are 5-pixel spacers. Content sits in rows 1 and 3, and the filler panel
		// takes row 4.
		basicInfoPanelXYLayout.rowHeights = new int[] { 5, 0, 5, 0, 5 };
		basicInfoPanelXYLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		basicInfoPanel.setLayout(basicInfoPanelXYLayout);
		detailTabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
				null, basicInfoPanel, null);
		// Row 1 of the tab holds the three TTL_*_QTY totals, at columns 1-2, 4-5 and 7-8.
		ttlCandQtyLabel = new JLabel();
		ttlCandQtyLabel.setText(DataModel.getDefault().getLabel("TFR.TTL_CAND_QTY"));
		basicInfoPanel.add(ttlCandQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlCandQtyField = new JdbTextField();
		ttlCandQtyField.setDataSet(masterDataSet);
		ttlCandQtyField.setColumnName("TTL_CAND_QTY");
		// The totals and timestamps are display-only; they are not edited on this screen.
		ttlCandQtyField.setEditable(false);
		basicInfoPanel.add(ttlCandQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlPrldQtyLabel = new JLabel();
		ttlPrldQtyLabel.setText(DataModel.getDefault().getLabel("TFR.TTL_PRLD_QTY"));
		basicInfoPanel.add(ttlPrldQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlPrldQtyField = new JdbTextField();
		ttlPrldQtyField.setDataSet(masterDataSet);
		ttlPrldQtyField.setColumnName("TTL_PRLD_QTY");
		ttlPrldQtyField.setEditable(false);
		basicInfoPanel.add(ttlPrldQtyField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlEltdQtyLabel = new JLabel();
		ttlEltdQtyLabel.setText(DataModel.getDefault().getLabel("TFR.TTL_ELTD_QTY"));
		basicInfoPanel.add(ttlEltdQtyLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlEltdQtyField = new JdbTextField();
		// Only this total and the two time fields set a ten-column width; the other two totals
		// keep the default width.
		ttlEltdQtyField.setColumns(10);
		ttlEltdQtyField.setDataSet(masterDataSet);
		ttlEltdQtyField.setColumnName("TTL_ELTD_QTY");
		ttlEltdQtyField.setEditable(false);
		basicInfoPanel.add(ttlEltdQtyField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// Row 3 holds OP_TIME and CHK_TIME, read-only like the totals.
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("TFR.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumns(10);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("TFR.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumns(10);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		basicInfoFillerPanel = new JPanel();
		// The filler panel soaks up spare space so the rows above stay packed at the top of the
		// tab.
		basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(1, 4, 8, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		// Second tab: a BorderLayout panel, so the scroll pane added without a constraint goes to
		// the center and fills the tab.
		descriptionPanel = new JPanel();
		descriptionPanel.setLayout(new BorderLayout());
		detailTabbedPane.addTab(DataModel.getDefault()
				.getCaption("TFR.DESCRIPTION"), null, descriptionPanel, null);
		descriptionScrollPane = new JScrollPane();
		descriptionPanel.add(descriptionScrollPane);
		// Bound to DESCRIPTION and placed in a scroll pane, so long text scrolls instead of
		// growing the frame.
		descriptionArea = new JdbTextArea();
		descriptionArea.setDataSet(masterDataSet);
		descriptionArea.setColumnName("DESCRIPTION");
		descriptionScrollPane.setViewportView(descriptionArea);
		
		// setAction then replaces this text with the action's name, which the action's constructor
		// takes from the same caption key, so both give the same label.
		ptpMenuItem = new JMenuItem();
		ptpMenuItem.setText(DataModel.getDefault().getCaption("TFR_PTP"));
		ptpMenuItem.setAction(this.participantAction);
		// extOpMenu is inherited. Items appear in this order: participant, detail, delivery date,
		// wave, SPCT, PTP SPCT.
		extOpMenu.add(ptpMenuItem);
		
		dtlMenuItem = new JMenuItem();
		dtlMenuItem.setText(DataModel.getDefault().getCaption("TFR_DTL"));
		dtlMenuItem.setAction(this.detailAction);
		extOpMenu.add(dtlMenuItem);
		
		dtlDvdMenuItem = new JMenuItem();
		dtlDvdMenuItem.setText(DataModel.getDefault().getCaption("TFR_DTL_DVD"));
		dtlDvdMenuItem.setAction(this.dtlDvdAction);
		extOpMenu.add(dtlDvdMenuItem);
		
		waveMenuItem = new JMenuItem();
		waveMenuItem.setText(DataModel.getDefault().getCaption("TFR_WAVE"));
		waveMenuItem.setAction(this.waveAction);
		extOpMenu.add(waveMenuItem);
		
		spctMenuItem = new JMenuItem();
		spctMenuItem.setText(DataModel.getDefault().getCaption("TFR_SPCT"));
		spctMenuItem.setAction(this.spctAction);
		extOpMenu.add(spctMenuItem);
		
		ptpSpctMenuItem = new JMenuItem();
		ptpSpctMenuItem.setText(DataModel.getDefault().getCaption("TFR_PTP_SPCT"));
		ptpSpctMenuItem.setAction(this.ptpSpctAction);
		extOpMenu.add(ptpSpctMenuItem);
		
		// The east footer grid puts operator cells at columns 1, 2, 4 and checker cells at 6, 7,
		// 9, separated by 5-pixel columns.
		footerEastPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		footerEastPanel.setLayout(gridBagLayout2);
		formFooterPanel.add(footerEastPanel, BorderLayout.EAST);
		// The west footer keeps JPanel's default flow layout, so the checked and closed labels sit
		// side by side.
		footerWestPanel = new JPanel();
    formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
    checkedDescLabel = new JLabel();
    footerWestPanel.add(checkedDescLabel);
    checkedDescLabel.setText(DataModel.getDefault().getCaption("SYS_CODE_DESC.CHECKED_DESC"));
    closedLabel = new JLabel();
    // The closed label is drawn in red to set it apart from the checked label.
    closedLabel.setForeground(SystemColor.RED);
    closedLabel.setText(DataModel.getDefault().getCaption("CLOSE"));
    footerWestPanel.add(closedLabel);
		// The operator caption is set after the label is added; the order does not affect what is
		// shown.
		oprLabel = new JLabel();
		footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrLabel = new JLabel();
		footerEastPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		// The checker number label is kept only as a local variable; nothing else in the class
		// refers to it.
		JdbLabel jdbLabel102 = new JdbLabel();
		jdbLabel102.setDataSet(masterDataSet);
		jdbLabel102.setColumnName("CHKR_NUM");
		footerEastPanel.add(jdbLabel102, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		footerEastPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");

		// These buttons are hidden to match the disabled insert, modify and delete privileges.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		// Hide the toolbar separators next to the hidden buttons
		mainToolBar.getComponent(mainToolBar.getComponentIndex(this.cancelButton)+1).setVisible(false);
		mainToolBar.getComponent(mainToolBar.getComponentIndex(this.deleteButton)-1).setVisible(false);
	}
	
	/**
	 * Each action opens a new child window bound to the current master row and registers it in
	 * openFrames so it can be closed with this frame.
	 */
	private class ParticipantAction extends AbstractAction {
	  
	  /**
	   * The action name comes from the TFR_PTP caption, the same key its menu item uses.
	   */
	  ParticipantAction() {
      super(DataModel.getDefault().getCaption("TFR_PTP"), null);
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
      // A new child frame is created on every click, so repeated clicks open more windows.
      new InternalFairParticipantFrame().bindParent(
          openFrames,masterDataSet);
    }
  }
  
  /**
   * Opens InternalFairParticipentSpecPercentageFrame, handing it the shared openFrames list and
   * masterDataSet; showRowStatus enables it for any shown row.
   */
  private class PtpSpctAction extends AbstractAction {
    
    PtpSpctAction() {
      super(DataModel.getDefault().getCaption("TFR_PTP_SPCT"), null);
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
      // As with the other actions, a new child frame is built on each click.
      new InternalFairParticipentSpecPercentageFrame().bindParent(
              openFrames,masterDataSet); 
    }
  }
	
	/**
	 * Opens InternalFairDeliveryDateFrame. showRowStatus enables it only when WAVE_CTRL is false
	 * and DVD_CTRL is "FR".
	 */
	private class DtlDvdAction extends AbstractAction {
    
    DtlDvdAction() {
      super(DataModel.getDefault().getCaption("TFR_DTL_DVD"), null);
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
      new InternalFairDeliveryDateFrame().bindParent(
          openFrames,masterDataSet);
    }
  }
	
	/**
	 * Opens InternalFairDetailFrame with the shared openFrames list and masterDataSet; it is
	 * enabled for any shown row.
	 */
	private class DetailAction extends AbstractAction {
    
    DetailAction() {
      super(DataModel.getDefault().getCaption("TFR_DTL"), null);
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
      new InternalFairDetailFrame().bindParent(
          openFrames,masterDataSet);
    }
  }
  
  /**
   * Opens InternalFairWaveFrame. It is enabled only for rows whose WAVE_CTRL is true, so it never
   * runs together with the delivery-date action.
   */
  private class WaveAction extends AbstractAction {
    
    WaveAction() {
      super(DataModel.getDefault().getCaption("TFR_WAVE"), null);
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
      new InternalFairWaveFrame().bindParent(
              openFrames,masterDataSet);
    }
  }
  
  /**
   * Opens InternalFairSpecPercentageFrame with the shared openFrames list and masterDataSet; it is
   * enabled for any shown row.
   */
  private class SpctAction extends AbstractAction {
    
    SpctAction() {
      super(DataModel.getDefault().getCaption("TFR_SPCT"), null);
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
      new InternalFairSpecPercentageFrame().bindParent(
          openFrames,masterDataSet);
    }
  }
  
  /**
   * Registered in the constructor. Only the closing event is handled, so child frames are closed
   * when this frame starts to close.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameClosing(InternalFrameEvent e) {

      // With no child windows there is nothing to close.
      if (openFrames.size() == 0) {
        return;
      }
      // Close all child frames opened from this frame
      for (int i = 0; i < openFrames.size(); i++) {
        // Frames are taken by index from the shared list in the order they appear in it.
        JInternalFrame openFrame =  openFrames.get(i); 
        try {
              // setClosed(true) can be vetoed with a PropertyVetoException. The catch then skips
              // dispose for that frame and moves on to the next one.
              openFrame.setClosed(true); 
              openFrame.dispose();
        } catch (Exception ex) {
        }
      }
    }
  }
}
