package com.jalratro.crosslink.customer.document.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.LunarCalendar;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;

public class CustomerFrame extends MasterDetailFrame {
	private JLabel eaLabel;
	private JComboBox searchTypeCombo;
	private PersonnelAddressAction personnelAddressAction = new PersonnelAddressAction();
	private BrandDeleteAction brandDeleteAction = new BrandDeleteAction();
	private SendSmsAction sendSmsAction = new SendSmsAction();
	private OpenCardAction openCardAction = new OpenCardAction();
	private OpenPortraitAction openPortraitAction = new OpenPortraitAction();
	private ClearPortraitAction clearPortraitAction = new ClearPortraitAction();
	private SaveAsPortraitAction saveAsPortraitAction = new SaveAsPortraitAction();
	private RateAction rateAction = new RateAction();
	private JdbDatePicker birthDatePicker;
	private JLabel custIdHintLabel;
	private JdbButton exportButton;
	private JdbTextField custCodeField;
	private JdbTextField custCodeField2;
	private JLabel custIdLabel;
	private JdbTextField contactField;
	private JdbComboBox bhdyCombo;
	private JdbTextField bookerCodeField;
	private JdbTextField svUnitCodeField;
	private JdbButton bookerCodeFindButton;
	private JTree itemTree;
	private JLabel custGrdLabel;
	private JLabel custImageLabel;
	private JdbComboBox custTypeCombo;
	private JdbComboBox channelCombo;
	private JdbComboBox cityBox;
	private JdbComboBox countyBox;
	private JdbComboBox custStatusCombo;
	private JdbComboBox cstLvlCombo;
	private JdbTextField waiterCodeField;
	private JdbTextField companyField;
	private JdbTextField companyField2;
	private JdbTextField faxField;
	private JdbTextField faxField2;
	private JdbTextField cstAddUpField;
	private JdbTextField addressField2;
	private JdbTextField discRateField;
	private JLabel discRateLabel;
	private JdbComboBox creditCombo;
	private JdbDatePicker birthdayPicker;
	private JdbDatePicker anniversaryPicker;
	private StorageDataSet auxDataSet;
	private JdbComboBox acadDegCombo;
	private JdbComboBox incLvlCombo;
	private JComboBox levelBox;
	private JdbTextField itdrNumField;
	private JdbComboBox area1Combo;
	private JdbComboBox area2Combo;
	private JdbTextField emailField;
	private JdbTextField emailField2;
	private StorageDataSet portraitDataSet;
	private JdbTextField idNumberField;
	private JdbComboBox categoryCombo;
	private JdbComboBox genderBox;
	private StorageDataSet brandDataSet;
	private JTextField custNumSearchField;
	private JdbButton waiterCodeFindButton;
	private JdbButton svUnitCodeFindButton;
	private boolean brandControlEnabled = false;
	private boolean autoNumbering = false;
	private HashMap<String, Boolean> fieldEnabledMap = new HashMap<>();
	private ArrayList<DataSetAware> dataSetAwareList = new ArrayList<>();
	private boolean autoSaveEnabled = false;
	private String addressPrivilege = null;
	private boolean canRate = false;
	private boolean canSendSms = false;
	private boolean allowAddressEdit;

	/**
	 * Loads the operation rights. Address editing is allowed without a check when no address
	 * privilege code is configured.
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
	 * Enables or disables the master components that are not in the exclusion list, but only those
	 * whose map value is true. Components listed here are left unchanged.
	 */
	private void updateEditState() {
		// Tells whether the row's control unit differs from the current owner. The loop below does
		// not read this value.
		boolean flg = !this.masterDataSet.isNull("CTRL_UNIT_ID")
				&& !this.masterDataSet.getBigDecimal("CTRL_UNIT_ID")
						.equals(Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID"));
		boolean flg2 = true;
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
					&& dataSetAware != this.idNumberField
					&& dataSetAware != this.addressField2
					&& dataSetAware != this.discRateField
					&& dataSetAware != this.companyField2
					&& dataSetAware != this.faxField
					&& dataSetAware != this.bhdyCombo
					&& dataSetAware != this.genderBox
					&& dataSetAware != this.itdrNumField
					&& dataSetAware != this.contactField
					&& dataSetAware != this.bookerCodeField
					&& dataSetAware != this.bookerCodeFindButton
					&& dataSetAware != this.svUnitCodeField
					&& dataSetAware != this.svUnitCodeFindButton
					&& dataSetAware != this.waiterCodeField
					&& dataSetAware != this.waiterCodeFindButton
					&& dataSetAware != this.custStatusCombo
					&& ((Boolean) this.masterComponents.get(dataSetAware)).booleanValue()) {
				DataSetHelper.enableDataAwareComponent(dataSetAware, flg2);
			}
		}
		// A new row always gets an editable code field and export button. Auto-numbering below
		// overrides this, so the order of these two blocks matters.
		if (this.masterDataSet.isEditingNewRow()) {
			this.custCodeField.setEditable(true);
			this.exportButton.setEnabled(true);
		}
		if (this.autoNumbering) {
			this.custCodeField2.setEditable(false);
			this.custCodeField.setEditable(false);
			this.exportButton.setEnabled(false);
		}
	}

	/**
	 * Refreshes which labels, actions and the tree are available, based on whether the master set
	 * is empty or has a new row being edited.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();
		if (this.masterDataSet.isEmpty()) {
			this.custIdLabel.setVisible(false);
			this.custIdHintLabel.setVisible(false);
		}
		// With no rows and no new row in progress there is nothing to edit, so every registered
		// detail component is disabled.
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
		// The address action is available only for a saved, unmodified, non-empty record, and only
		// when auto-save is on.
		boolean flg = !this.masterDataSet.isEmpty() && !isModified()
				&& this.autoSaveEnabled;
		this.personnelAddressAction.setEnabled(!flg);
		this.personnelAddressAction.setEnabled(flg);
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
		// Under brand control the grade and discount controls are hidden. They are shown
		// otherwise.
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
	 * Applies per-row state: edit permissions, the id label, portrait actions and the thumbnail,
	 * and any fields forced read-only.
	 */
	protected void showRowStatus() {
		if ((!this.masterDataSet.isEmpty() && this.masterDataSet.isEnableUpdate())
				|| (this.masterDataSet.getStatus() & 4) != 0) {
			updateEditState();
		}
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
		if (!isModified()) {
			flg = true;
			flg2 = this.canRate;
		}
		this.openCardAction.setEnabled(!flg);
		this.openCardAction.setEnabled(flg);
		this.rateAction.setEnabled(!flg2);
		this.rateAction.setEnabled(flg2);
		boolean canOpenPortrait = true;
		// Clearing and saving the portrait make sense only when portrait bytes exist.
		boolean flg3 = this.portraitDataSet.getByteArray("PORTRAIT").length > 0;
		boolean flg4 = flg3;
		this.openPortraitAction.setEnabled(!canOpenPortrait);
		this.openPortraitAction.setEnabled(canOpenPortrait);
		this.clearPortraitAction.setEnabled(!flg3);
		this.clearPortraitAction.setEnabled(flg3);
		this.saveAsPortraitAction.setEnabled(!flg4);
		this.saveAsPortraitAction.setEnabled(flg4);
		this.itemTree.setEnabled(this.masterDataSet.isEnableUpdate());
		// Once a customer has accumulated spending or points, the city can no longer be changed.
		if (this.masterDataSet.getBigDecimal("CST_ADD_UP").compareTo(
				BigDecimal.ZERO) != 0
				|| this.masterDataSet.getBigDecimal("PNT_ADD_UP").compareTo(
						BigDecimal.ZERO) != 0) {
			this.cityBox.setEnabled(false);
		}
		byte[] bi = this.portraitDataSet.getByteArray("PORTRAIT");
		if (bi != null && bi.length > 0) {
			try {
				Image img = ImageIO.read(new ByteArrayInputStream(bi));
				int width = this.custImageLabel.getWidth();
				int height = this.custImageLabel.getHeight();
				// Fits the image inside the label while keeping its aspect ratio. For example, a
				// 200x100 label and a 300x300 image give width = floor(100*1) = 100, so the icon
				// is 100x100.
				double lRate = (double) width / height;
				double iRate = (double) img.getWidth(null) / img.getHeight(null);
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
				e.printStackTrace();
			}
		} else {
			this.custImageLabel.setIcon(null);
		}
		// Fields listed in fieldEnabledMap are disabled after all other state is applied, so this
		// step must stay last.
		if (this.fieldEnabledMap.size() <= 0) {
			return;
		}
		for (String key : this.fieldEnabledMap.keySet()) {
			String code = key;
			// When a field has a lookup description column (calc type 3), the bound component
			// shows that column, so the component is matched by the _DESC name instead.
			if (this.masterDataSet.hasColumn(key + "_DESC") != null
					&& this.masterDataSet.getColumn(key + "_DESC")
							.getCalcType() == 3) {
				code = code.concat("_DESC");
			}
			for (DataSetAware object : (Set<DataSetAware>) (Set) this.masterComponents.keySet()) {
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
	 * Brand deletion is enabled only while a new brand row is being edited.
	 */
	@Override
	protected void showDetailStatus() {
		super.showDetailStatus();
		boolean flg = this.brandDataSet.isEditingNewRow();
		this.brandDeleteAction.setEnabled(!flg);
		this.brandDeleteAction.setEnabled(flg);
	}

	@Override
	protected void buildFilter() throws Exception {
		super.buildFilter();
		ConditionLeafNode lnr_lt_day_node = null;
		ConditionLeafNode lnr_begin_day_node = null;
		ConditionLeafNode lnr_end_day_node = null;
		ConditionLeafNode sol_begin_day_node = null;
		ConditionLeafNode sol_end_day_node = null;
		// Scans only the top-level node list for the birthday conditions the base filter produced,
		// so each of the five can be rewritten below.
		for (int i = 0; i < this.filterTree.getNodes().size(); i++) {
			ConditionNode conditionNode = (ConditionNode) this.filterTree.getNodes().get(i);
			if (conditionNode instanceof ConditionLeafNode) {
				ConditionLeafNode conditionLeafNode = (ConditionLeafNode) conditionNode;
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
		// A "within N days" condition cannot be compared directly, so it is replaced by explicit
		// date windows for both solar and lunar birthdays.
		if (null != lnr_lt_day_node) {
			this.filterTree.remove(lnr_lt_day_node);
			// Removing the only condition can leave the tree without a root, so a fresh AND root
			// is installed before children are added to it.
			if (this.filterTree.isEmpty()) {
				this.filterTree.setRoot(new ConditionJointNode("AND"));
			}
			Calendar calendar = Calendar.getInstance();
			Calendar calendar2 = Calendar.getInstance();
			// A positive N extends the window forward from today and a negative N extends it
			// backward; zero leaves both ends at today.
			int nextNday = lnr_lt_day_node.getNumber().intValue();
			if (nextNday > 0) {
				// Field 5 is Calendar.DAY_OF_MONTH, and add() rolls over month and year
				// boundaries.
				calendar2.add(5, nextNday);
			} else if (nextNday < 0) {
				calendar.add(5, nextNday);
			}
			// Setting the time back onto itself forces the calendar to recompute its fields before
			// they are read.
			calendar.setTime(calendar.getTime());
			// Calendar.MONTH is zero-based, so one is added to get a month from 1 to 12.
			int begin_month = calendar.get(2) + 1;
			int begin_day = calendar.get(5);
			calendar2.setTime(calendar2.getTime());
			int end_month = calendar2.get(2) + 1;
			int end_day = calendar2.get(5);
			// Encodes month and day as MMDD, so December 28 becomes 1228 and January 3 becomes
			// 103, and these values sort in calendar order.
			int begin_sol = (begin_month * 100) + begin_day;
			int end_sol = (end_month * 100) + end_day;
			int begin_lnr = LunarCalendar.getLunarDate(calendar.getTime());
			int end_lnr = LunarCalendar.getLunarDate(calendar2.getTime());
			// Only the last four digits of the lunar value are kept, so the comparison ignores the
			// year.
			int begin_lnr_md = begin_lnr % 10000;
			int end_lnr_md = end_lnr % 10000;
			// A customer matches if either the solar branch or the lunar branch matches; each
			// branch checks its own calendar marker.
			ConditionJointNode rootOrNode = new ConditionJointNode("OR");
			this.filterTree.addChildLast(this.filterTree.getRoot(), rootOrNode);
			ConditionJointNode solNode = new ConditionJointNode("AND");
			this.filterTree.addChildLast(rootOrNode, solNode);
			// A null BHDY_CAL counts as solar, so customers with no calendar recorded still fall
			// into the solar branch.
			ConditionLeafNode solNode1 = new ConditionLeafNode(
					"$IIF$(BHDY_CAL IS NULL, 'SL', BHDY_CAL)", 22, "=");
			solNode1.setString("SL");
			this.filterTree.addChildLast(solNode, solNode1);
			ConditionLeafNode solNode3 = new ConditionLeafNode("BIRTHDAY", 11,
					"INN");
			this.filterTree.addChildLast(solNode, solNode3);
			// If the window stays inside one year, a single BETWEEN covers it.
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
		// A user-entered solar range whose start is later than its end is read as wrapping over
		// year end. It is replaced by start..1231 OR 101..end, and both original nodes are
		// removed.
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
		// The lunar range is rewritten the same way when its start is later than its end.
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
	 * Builds a combined filter of the unit-level condition AND the user's filter, then prunes it.
	 * The combined tree is not stored, and the refresh always goes ahead.
	 */
	protected boolean beforeRefresh() {
		ConditionTree superFilter = this.filterTree.isEmpty() ? null
				: this.filterTree.derive(this.filterTree.getRoot());
		ConditionTree filterTree2 = new ConditionTree(
				new ConditionJointNode("AND"));
		if (this.levelBox.getSelectedItem() != null) {
			ConditionLeafNode hierNode = null;
			String hierId = (String) ((CodeValue) this.levelBox
					.getSelectedItem()).code;
			// An empty level code means the query looks for rows whose hierarchy id is null.
			if (hierId != null && hierId.length() != 0) {
				hierNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");
				hierNode.setString(hierId);
			} else {
				hierNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "ISN");
			}
			filterTree2.addChildFirst(filterTree2.getRoot(), hierNode);
		}
		if (null != superFilter) {
			filterTree2.addChildLast(filterTree2.getRoot(), superFilter,
					superFilter.getRoot());
		}
		filterTree2.shear();
		return true;
	}

	/**
	 * Returns null when the search box is empty, which means there is no direct lookup. Otherwise
	 * it returns the number paired with the selected search type code, or with the owner id when
	 * no type is chosen.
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
		return new Object[] { this.custNumSearchField.getText(),
				cstTyp.length() > 0 ? cstTyp : ownId };
	}

	/**
	 * No report data source is supplied for any parameter.
	 */
	protected Object buildReportDataSource(String paraId) {
		return null;
	}
}
