package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class SalesContractFrame extends MasterDetailFrame {
	/**
	 * Each action is built once when the frame is constructed. Its handler passes this same field
	 * back to runContractAction, so the dispatch depends on the field's identity. Replacing the
	 * field after construction would hand the old instance's click to a different object.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private SrcDocGenerateAction srcDocGenerateAction = new SrcDocGenerateAction();
	private AdjustAction adjustAction = new AdjustAction();
	private AdjustHistoryAction adjustHistoryAction = new AdjustHistoryAction();
	private TurnToPurchaseAction turnToPurchaseAction = new TurnToPurchaseAction();
	private JoinPurchaseAction joinPurchaseAction = new JoinPurchaseAction();
	private RestartPurchaseAction restartPurchaseAction = new RestartPurchaseAction();
	private QuitPurchaseAction quitPurchaseAction = new QuitPurchaseAction();
	private FinishPurchaseAction finishPurchaseAction = new FinishPurchaseAction();
	private CloseAction closeAction = new CloseAction();
	private ReuseAction reuseAction = new ReuseAction();
	private BxiNewAction bxiNewAction = new BxiNewAction();
	private BxiBatchAction bxiBatchAction = new BxiBatchAction();
	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
	private BxiClearAction bxiClearAction = new BxiClearAction();
	private SlcAfNewAction slcAfNewAction = new SlcAfNewAction();
	private SlcAfDeleteAction slcAfDeleteAction = new SlcAfDeleteAction();
	private SlcAfClearAction slcAfClearAction = new SlcAfClearAction();

	/**
	 * The bundle name is this class's package plus ".Res". It loads when the class initializes, so
	 * if it is absent the class fails to load with MissingResourceException.
	 */
	private static ResourceBundle resources = ResourceBundle
			.getBundle(SalesContractFrame.class.getPackage().getName()
					+ ".Res");

	/**
	 * The caption is looked up once, at construction, from the default DataModel. A later change
	 * of captions does not relabel this action.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Passes its own field, not "this", so runContractAction can tell which contract
			// operation was chosen by comparing it with the other action fields.
			runContractAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(uncheckAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Yes/no question; only a "yes" abolishes the contract
			if (JOptionPane.showConfirmDialog(SalesContractFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("SLC")), getTitle(),
					0,
					3) == 0)
				runContractAction(abolishAction);
		}
	}

	/**
	 * Opens the "SLC" document list filtered to records based on the current master contract. Both
	 * filters are joined under one AND root, so only rows that match both are shown.
	 */
	private class AdjustHistoryAction extends AbstractAction {
		AdjustHistoryAction() {
			super(DataModel.getDefault().getCaption("HISTORY"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ConditionTree conditionTree = new ConditionTree();
			ConditionJointNode jointNode = new ConditionJointNode("AND");
			conditionTree.setRoot(jointNode);

			// Matches BASE_PSC_NUM against the master's PSC_NUM. The value is read from
			// masterDataSet's current row at click time, so the master must be positioned on the
			// contract of interest.
			ConditionLeafNode leafNode = new ConditionLeafNode(
					"BASE_PSC_NUM", 22, "=");
			leafNode.setString(masterDataSet.getString("PSC_NUM"));

			conditionTree.addChildLast(conditionTree.getRoot(),
					leafNode);

			// The second filter limits the list to rows whose PROGRESS is exactly "CK". Removing
			// it would list every row based on this contract, whatever its progress.
			leafNode = new ConditionLeafNode("PROGRESS",
					22, "=");
			leafNode.setString("CK");

			conditionTree.addChildLast(conditionTree.getRoot(),
					leafNode);

			// The tree is built fresh on each click, so filters never pile up across repeated
			// clicks.
			DocHelper.show(SalesContractFrame.this, "SLC", conditionTree);
		}
	}

	/**
	 * The caption is the "JOIN_TO" caption used as a MessageFormat pattern, with the "PURCHASE"
	 * caption as its first argument. The same pattern-plus-argument scheme labels the quit,
	 * restart and finish purchase actions.
	 */
	private class JoinPurchaseAction extends AbstractAction {
		JoinPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"JOIN_TO"), DataModel.getDefault().getCaption(
					"PURCHASE")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(joinPurchaseAction);
		}
	}

	private class QuitPurchaseAction extends AbstractAction {
		QuitPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"BREAK_AWAY_FROM"), DataModel.getDefault().getCaption(
					"PURCHASE")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(quitPurchaseAction);
		}
	}

	private class RestartPurchaseAction extends AbstractAction {
		RestartPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"RESTART_ACTION"), DataModel.getDefault().getCaption(
					"PURCHASE")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(restartPurchaseAction);
		}
	}

	private class FinishPurchaseAction extends AbstractAction {
		FinishPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
					DataModel.getDefault().getCaption("PURCHASE")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runContractAction(finishPurchaseAction);
		}
	}

	private JdbTextField textField1;
	private JLabel label1;
	private JdbLabel valueLabel1;
	private JLabel label2;
	private JdbLabel valueLabel2;
	private JLabel label3;
	private JdbTextField textField2;
	private JLabel label4;
	private JdbTextField textField3;
	private JLabel label5;
	private JdbTextField textField4;
	private JLabel label6;
	private JdbTextField textField5;
	private JLabel label7;
	private JdbTextField textField6;
	private JLabel label8;
	private JdbTextField textField7;
	private JLabel label9;
	private JdbTextField textField8;
	private JLabel label10;
	private JdbTextField textField9;
	private JLabel label11;
	private JdbTextField textField10;
	private JdbTextField textField11;
	private JLabel label12;
	private JLabel label13;
	private JdbTextField textField12;
	private JdbTextField textField13;
	private JdbTextField textField14;
	private JdbTextField textField15;
	private JLabel label14;
	private JdbTextField textField16;
	private JLabel label15;
	private JLabel label16;
	private JLabel label17;
	private JLabel label18;
	private JdbTextField textField17;
	private JLabel label19;
	private JdbTextField textField18;
	private JLabel label20;
	private JdbTextField textField19;
	private JPanel panel1;
	private JLabel label21;
	private JdbTextField textField20;
	private JLabel label22;
	private JdbTextField textField21;
	private JLabel label23;
	private JPanel panel2;
	private JdbButton dbButton1;
	private JdbTextField textField22;
	private JLabel label24;
	private JdbTextField textField23;
	private JLabel label25;
	private JdbComboBox comboBox1;
	private JLabel label26;
	private JLabel label27;
	private JdbTextField textField24;
	private JLabel label28;
	private JdbTextField textField25;
	private JLabel label29;
	private JdbTextField textField26;
	private JLabel label30;
	private JdbTextField textField27;
	private JLabel label31;
	private JdbTextField textField28;
	private JdbDatePicker datePicker1;
	private JLabel label32;
	private JdbTextField textField29;
	private JLabel label33;
	private JLabel label34;
	private JdbComboBox comboBox2;
	private JdbButton dbButton2;
	private JdbTextField textField30;
	private JPanel panel3;
	private JLabel label35;
	private JdbTextField textField31;
	private JLabel label36;
	private JdbTextField textField32;
	private JPanel panel4;
	private JdbButton dbButton3;
	private JLabel label37;
	private JdbTextField textField33;
	private JPanel panel5;
	private JdbButton dbButton4;
	private JLabel label38;
	private JdbComboBox comboBox3;
	private JLabel label39;
	private JdbTextField textField34;
	private JLabel label40;
	private JdbTextField textField35;
	private JLabel label41;
	private JdbComboBox comboBox4;
	private JLabel label42;
	private JdbComboBox comboBox5;
	private JLabel label43;
	private JdbComboBox comboBox6;
	private JLabel label44;
	private JdbComboBox comboBox7;
	private JdbTextField textField36;
	private JLabel label45;
	private JdbComboBox comboBox8;
	private JLabel label46;
	private JLabel label47;
	private JLabel label48;
	private JdbComboBox comboBox9;
	private JdbComboBox comboBox10;
	private JLabel label49;
	private JdbComboBox comboBox11;
	private JLabel label50;
	private JdbComboBox comboBox12;
	private JLabel label51;
	private JdbComboBox comboBox13;
	private JLabel label52;
	private JdbComboBox comboBox14;
	private JLabel label53;
	private JdbComboBox comboBox15;
	private JLabel label54;
	private JdbTextField textField37;
	private JLabel label55;
	private JdbTextField textField38;
	private JLabel label56;
	private JdbTextField textField39;
	private JLabel label57;
	private JdbTextField textField40;
	private JLabel label58;
	private JPanel panel6;
	private JLabel label59;
	private JLabel label60;
	private JPanel panel7;
	private JPanel panel8;
	private JPanel panel9;
	private JdbTable table1;
	private TableScrollPane tableScrollPane1;
	private JButton button1;
	private JButton button2;
	private JButton button3;
	private JToolBar toolBar1;
	private JPanel panel10;
	private JdbTextField textField41;
	private JLabel label61;
	private JdbTextField textField42;
	private JLabel label62;
	private JdbLabel valueLabel3;
	private JLabel label63;
	private JLabel label64;
	private JLabel label65;
	private JPanel panel11;
	private JPanel panel12;
	private JPanel panel13;
	private JdbTable table2;
	private TableScrollPane tableScrollPane2;
	private JButton button4;
	private JButton button5;
	private JButton button6;
	private JButton button7;
	private JToolBar toolBar2;
	private JPanel panel14;
	private JdbDatePicker datePicker2;
	private JLabel label66;
	private JdbComboBox comboBox16;
	private JLabel label67;
	private JdbComboBox comboBox17;
	private JLabel label68;
	private JdbTextField textField43;
	private JLabel label69;
	private JdbButton dbButton5;
	private JdbTextField textField44;
	private JPanel panel15;
	private JLabel label70;
	private JdbTextField textField45;
	private JLabel label71;
	private JdbLabel valueLabel4;
	private JdbLabel valueLabel5;
	private JLabel label72;
	private JdbLabel valueLabel6;
	private JPanel panel16;
	private JPanel panel17;
	private JdbLabel valueLabel7;
	private JLabel label73;
	private JLabel label74;
	private JLabel label75;
	private JMenuItem menuItem1;
	private JMenuItem menuItem2;
	private JMenuItem menuItem3;
	private JMenuItem menuItem4;
	private JMenuItem menuItem5;
	private JMenuItem menuItem6;
	private JMenuItem menuItem7;
	private JMenuItem menuItem8;
	private JMenuItem menuItem9;
	private JMenuItem menuItem10;
	private JMenuItem menuItem11;
	private JMenuItem menuItem12;
	private JMenuItem menuItem13;
	private JMenuItem menuItem14;
	private JMenuItem menuItem15;
	private JMenuItem menuItem16;
	private JMenuItem menuItem17;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private PssInfoPanel pssInfoPanel;
	private CaInfoPanel caInfoPanel;
	private JPanel panel18;
	private JPanel panel19;
	private JdbTextArea textArea;
	private JScrollPane textAreaScrollPane;
	private JPanel panel20;
	private JPanel panel21;
	private JCheckBox checkBox1;
	private JCheckBox checkBox2;
	private JCheckBox checkBox3;
	private JCheckBox checkBox4;
	private JCheckBox checkBox5;
	private JLabel label76;
	private JdbLabel valueLabel8;
	private JLabel label77;
	private JdbLabel valueLabel9;
	private JLabel label78;
	private JdbLabel valueLabel10;
	private JLabel label79;
	private JdbComboBox comboBox18;
	private JLabel label80;
	private JdbTextField textField46;
	private JLabel label81;
	private JdbTextField textField47;
	private JLabel label82;
	private JPanel panel22;
	private JPanel panel23;
	private JdbTextField textField48;
	private JLabel label83;
	private JdbTextField textField49;
	private JLabel label84;
	private JLabel label85;
	private JdbTextField textField50;
	private JdbTextField textField51;
	private JLabel label86;
	private JdbTextField textField52;
	private JLabel label87;
	private JPanel panel24;
	private JPanel panel25;
	private JdbTextField textField53;
	private JLabel label88;
	private JdbTextField textField54;
	private JLabel label89;
	private JdbButton dbButton6;
	private JdbTextField textField55;
	private JPanel panel26;
	private JLabel label90;
	private JdbTextField textField56;
	private JLabel label91;
	private JdbButton dbButton7;
	private JdbTextField textField57;
	private JPanel panel27;
	private JLabel label92;
	private JdbTextField textField58;
	private JLabel label93;
	private JdbButton dbButton8;
	private JdbTextField textField59;
	private JPanel panel28;
	private JLabel label94;
	private JdbTextField textField60;
	private JLabel label95;
	private JdbButton dbButton9;
	private JdbTextField textField61;
	private JPanel panel29;
	private JLabel label96;
	private JdbTextField textField62;
	private JLabel label97;
	private JdbButton dbButton10;
	private JdbTextField textField63;
	private JPanel panel30;
	private JLabel label98;
	private JLabel label99;
	private JdbComboBox comboBox19;
	private JLabel label100;
	private JdbComboBox comboBox20;
	private JLabel label101;
	private JdbComboBox comboBox21;
	private JLabel label102;
	private JdbComboBox comboBox22;
	private JdbTextField textField64;
	private JLabel label103;
	private JdbButton dbButton11;
	private JdbTextField textField65;
	private JPanel panel31;
	private JLabel label104;
	private JPanel panel32;
	private JdbLabel valueLabel11;
	private JLabel label105;
	private JdbLabel valueLabel12;
	private JLabel label106;
	private JdbTextField textField66;
	private JLabel label107;
	private JdbTextField textField67;
	private JLabel label108;
	private JdbComboBox comboBox23;
	private JLabel label109;
	private JdbComboBox comboBox24;
	private JLabel label110;
	private JdbButton dbButton12;
	private JPanel panel33;
	private JdbTextField textField68;
	private JLabel label111;
	private JLabel label112;
	private JdbTextField textField69;
	private JLabel label113;
	private JdbTextField textField70;
	private JButton button8;
	private JButton button9;
	private JButton button10;
	private JLabel label114;
	private JdbLabel valueLabel13;
	private JLabel label115;
	private JdbLabel valueLabel14;
	private StorageDataSet dataSet1;
	private StorageDataSet dataSet2;
	private StorageDataSet dataSet3;
	private StorageDataSet dataSet4;
	private StorageDataSet dataSet5;
	private StorageDataSet dataSet6;
	private StorageDataSet dataSet7;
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
	private TdDataSet tdDataSet1;
	private TdDataSet tdDataSet2;
	private StorageDataSet dataSet21;
	private StorageDataSet dataSet22;
	private StorageDataSet dataSet23;
	private StorageDataSet dataSet24;
	private StorageDataSet dataSet25;
	private StorageDataSet dataSet26;
	private StorageDataSet dataSet27;
	/**
	 * -1 marks "no row" until a real index is stored.
	 */
	private int rowIndex = -1;
	private Record record1;
	/**
	 * Most boolean state starts false. flag10 and flag11 are the exceptions and start true, so
	 * code that checks them sees true before anything assigns them.
	 */
	private boolean flag1 = false;
	private boolean flag2 = false;
	private ConditionTree conditionTree = new ConditionTree();
	private Record record2 = null;
	private String text1 = null;
	private String text2 = null;
	private String text3 = null;
	private Pattern pattern = null;
	private boolean flag3 = false;
	private boolean flag4;
	private String text4;
	private String text5;
	private boolean flag5;
	private boolean flag6;
	private boolean flag7 = false;
	private boolean flag8 = false;
	private boolean flag9 = false;
	private boolean flag10 = true;
	private boolean flag11 = true;
	/**
	 * text6, text11, text12 and cachedNote start as "", not null, so string operations on them
	 * before first assignment do not throw a NullPointerException. The other text fields start
	 * null.
	 */
	private String text6 = "";
	private String text7 = null;
	private boolean flag12 = false;
	private boolean flag13 = false;
	private String text8;
	private boolean flag14 = false;
	private String text9;
	private String text10;
	private String text11 = "";
	/**
	 * Starts false, so manual address editing is allowed until this is set.
	 */
	private boolean addressManualEditingDisabled = false;
	private PatternedCodeTable patternedCodeTable = null;
	private boolean attr1Enabled = false;
	private boolean attr2Enabled = false;
	/**
	 * Starts as Global.UNKNOWN_ID rather than null. Comparisons against it therefore work before
	 * any real id has been cached. decimal2 follows the same rule.
	 */
	private BigDecimal cachedRefId = Global.UNKNOWN_ID;
	/**
	 * The column objects start null and their indexes start at -1. A null column or a -1 index
	 * means nothing has been recorded yet.
	 */
	private TableColumn reqdDateColumn = null;
	private int reqdDateColumnIndex = -1;
	private TableColumn subReqdDateColumn = null;
	private int subReqdDateColumnIndex = -1;
	/**
	 * Starts false on every new frame.
	 */
	private boolean srcDocGenerated = false;
	private RecordSet detailRecords;
	private RecordSet bxiDetailRecords;
	private String baseSlcNum;
	/**
	 * Read once from the default consumer's environment when the frame is built. The cast throws
	 * ClassCastException if the stored value is not a BigDecimal. If the key is absent the value
	 * is null, and later environment changes are not seen.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");
	private String cachedNote = "";
	/**
	 * Starts false, meaning no line edit is pending.
	 */
	private boolean lineDirty = false;
	private boolean flag15 = false;
	private boolean flag16 = false;
	private String text12 = "";
	/**
	 * Created together with the frame, so it is never null for the frame's lifetime.
	 */
	private SlcTypeControl slcTypeControl = new SlcTypeControl();
	/**
	 * Starts false, so status is shown until this is set.
	 */
	private boolean suppressStatus = false;
	private Record record3 = null;
	private Record record4 = null;
	private Record record5 = null;
	private Record record6 = null;
	private Record record7 = null;
	private Record record8 = null;
	private Record record9 = null;
	private Record record10 = null;
	private Record record11 = null;
	private Record record12 = null;
	private Record record13 = null;
	private Record record14 = null;
	private Record record15 = null;
	private Record record16 = null;
	private Record record17 = null;
	private Record record18 = null;
	private Record record19 = null;
	private Record record20 = null;
	private String text13;
	private String text14 = null;
	private String text15 = null;
	private String text16 = null;
	private boolean flag17 = false;
	private String text17 = null;
	private String text18 = null;
	private BigDecimal decimal1;
	private BigDecimal decimal2 = Global.UNKNOWN_ID;
	private BigDecimal decimal3 = null;
	private BigDecimal decimal4 = null;
	private BigDecimal decimal5 = null;
	private String text19 = null;
	private String text20 = null;
	private BigDecimal decimal6 = null;
	private PriceValue priceValue1 = null;
	private BigDecimal decimal7 = null;
	private PriceValue priceValue2 = null;
	private JLabel label116;
	private JdbComboBox comboBox25;
	private JdbTextField textField71;
	private JLabel label117;
	private JPanel panel34;
	private JLabel label118;
	private JdbTextField textField72;
	private JLabel label119;
	private JdbTextField textField73;
	private JLabel label120;
	private JdbTextField textField74;
	private JLabel label121;
	private JdbTextField textField75;
	private JLabel label122;
	private JdbTextField textField76;
	private JLabel label123;
	private JdbTextField textField77;
	private JLabel label124;
	private JdbTextField textField78;
	private JLabel label125;
	private JdbTextField textField79;
	private JLabel label126;
	private JdbTextField textField80;
	private JLabel label127;
	private JdbTextField textField81;
	private JPanel panel35;
	private JLabel label128;
	private JdbTextField textField82;
	private JLabel label129;
	private JdbTextField textField83;
	/**
	 * Field initializers run in declaration order before the constructor body. This action
	 * therefore exists before any constructor code runs, even though it is declared after the
	 * component fields.
	 */
	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

}
