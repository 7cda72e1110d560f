/*
 * Shows one current account's debit and credit balances in a Swing panel whose contents sit in a
 * tool bar the user can float. Callers pass query keys to sendEvent, which stores them, chooses
 * between the empty view and the switch button, and posts a copy to an EventDelayer. The delayer's
 * processor checks and caches the user's privilege, reads one record through a remote
 * CurrentAccount stub and hands the result to the event thread for painting. The reversed flag,
 * toggled by the switch button through setReversed, swaps the unit pair in that query. Ancestor
 * listeners and the visibility overrides keep a floating tool bar's window sized, shown, hidden
 * and disposed together with the panel.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.EventDelayer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Panel that shows debit and credit balances of one current account, hosted in a floatable tool
 * bar. Values are fetched through a delayed event and painted back on the event thread.
 */
public class CaInfoPanel extends javax.swing.JPanel {
	/**
	 * Holds the whole display and can be dragged out into its own window, so the visibility and
	 * sizing code below follows the tool bar wherever it currently lives rather than this panel.
	 */
	private JToolBar toolBar;
	/**
	 * Titled container whose border title setReversed rewrites; it lays out the debit panel,
	 * credit panel, empty panel and switch button in columns 0 to 3 of a single row.
	 */
	private JPanel caPanel;
	private JPanel emptyPanel;
	private JPanel debitSpacer;
	private JPanel creditSpacer;
	private JPanel debitPanel;
	private JLabel debitBalTitle;
	private JLabel debitBalValue;
	private JLabel debitMinBalTitle;
	private JLabel debitMinBalValue;
	private JLabel debitAccBalTitle;
	private JLabel debitAccBalValue;
	private JLabel debitFrzBalTitle;
	private JLabel debitFrzBalValue;
	private JLabel debitPyaBalTitle;
	private JLabel debitPyaBalValue;
	private JLabel debitAvlBalTitle;
	private JLabel debitAvlBalValue;
	private JLabel debitMemoBalTitle;
	private JLabel debitMemoBalValue;
	private JPanel creditPanel;
	private JLabel creditBalTitle;
	private JLabel creditBalValue;
	private JLabel creditMinBalTitle;
	private JLabel creditMinBalValue;
	private JLabel creditAccBalTitle;
	private JLabel creditAccBalValue;
	private JLabel creditFrzBalTitle;
	private JLabel creditFrzBalValue;
	private JLabel creditRvaBalTitle;
	private JLabel creditRvaBalValue;
	private JLabel creditAvlBalTitle;
	private JLabel creditAvlBalValue;
	private JLabel creditMemoBalTitle;
	private JLabel creditMemoBalValue;
	private JLabel emptyLabel;
	/**
	 * Owner and user for which privileged was last worked out; when either differs from the value
	 * in the consumer environment, the processor drops the cached result and validates again.
	 */
	private BigDecimal ownerId = null;
	private BigDecimal userId = null;
	/**
	 * Cached privilege result, null until first computed or after the owner or user changes;
	 * privilegeMessage keeps the denial text so later denied queries can show it without a new
	 * validation.
	 */
	private Boolean privileged = null;
	private String privilegeMessage = null;
	/**
	 * Last query keys given to sendEvent; they persist between calls so that a null map can replay
	 * them.
	 */
	private BigDecimal unitId;
	private BigDecimal caId;
	private BigDecimal caUnitId;
	private String caType;
	/**
	 * Read once when eventDelayer is built, because field initializers run in declaration order
	 * and the int is passed by value; changing it afterwards does not change the delay.
	 */
	private int refreshDelay = 300;
	private JButton switchButton;
	/**
	 * True when the unit pair is swapped in the query; it has no effect on lookups that have an
	 * account id.
	 */
	private boolean reversed = false;

	/**
	 * Groups thousands and keeps at most two decimals, so 1234567.891 shows as 1,234,567.89.
	 */
	private static DecimalFormat amountFormat = new DecimalFormat(
			"###,###,###,###,##0.##");

	/**
	 * Instance initializers, including eventDelayer, run after super() and before initComponents,
	 * so the delayer exists before any component or listener is created.
	 */
	public CaInfoPanel() {
		super();
		initComponents();
		// Gives the panel an initial size of 1200 by 300 pixels at the origin; a layout manager of
		// the host container may still change it.
		this.setBounds(0, 0, 1200, 300);
	}

	private void initComponents() {
		this.setLayout(new BorderLayout());
		// Lets the panel dispose a floating tool bar window when the panel leaves its hierarchy or
		// is hidden.
		this.addAncestorListener(new ThisAncestorListener());
		// The tool bar's name, which Swing uses as the title of its floating window, is the
		// INFO_OF caption formatted with the CA caption as its first argument.
		toolBar = new JToolBar(MessageFormat.format(DataModel
				.getDefault().getCaption("INFO_OF"), DataModel.getDefault()
				.getCaption("CA")));
		// Tracks docking and undocking, since moving the tool bar between this panel and its
		// floating window adds it to and removes it from an ancestor.
		toolBar.addAncestorListener(new MainToolBarAncestorListener());
		add(toolBar, BorderLayout.CENTER);
		{
			caPanel = new JPanel();
			caPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
					.getCaption("CA"), TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			GridBagLayout caPanelLayout = new GridBagLayout();
			caPanel.setLayout(caPanelLayout);
			toolBar.add(caPanel);
			{
				debitPanel = new JPanel();
				GridBagLayout debitPanelLayout = new GridBagLayout();
				// Odd columns hold the titles and values; the even 10-pixel columns space them
				// out.
				debitPanelLayout.columnWidths = new int[] { 10, 0, 10, 0, 10,
						0, 10, 0, 10, 0, 10, 0, 10 };
				debitPanel.setLayout(debitPanelLayout);
				// The debit panel takes column 0 of caPanel, anchored west with weight 1.0, so it
				// shares spare width with the credit and empty panels.
				caPanel
						.add(debitPanel, new GridBagConstraints(0, 0, 1, 1, 1.0,
								0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
				{
					// Titles go in row 0 and their values in row 1 of the same column, at columns
					// 1, 3, 5, 7, 9, 11 and 13, so each value sits under its title.
					debitBalTitle = new JLabel();
					debitBalTitle.setText(DataModel.getDefault().getCaption(
							"DB_BAL"));
					debitPanel.add(debitBalTitle, new GridBagConstraints(1, 0,
							1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitMinBalTitle = new JLabel();
					debitMinBalTitle.setText(DataModel.getDefault().getCaption(
							"B_MIN_BAL"));
					debitPanel.add(debitMinBalTitle, new GridBagConstraints(3,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitAccBalTitle = new JLabel();
					debitAccBalTitle.setText(DataModel.getDefault().getCaption(
							"B_ACC_BAL"));
					debitPanel.add(debitAccBalTitle, new GridBagConstraints(5,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitFrzBalTitle = new JLabel();
					debitFrzBalTitle.setText(DataModel.getDefault().getCaption(
							"B_FRZ_BAL"));
					debitPanel.add(debitFrzBalTitle, new GridBagConstraints(7,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitPyaBalTitle = new JLabel();
					debitPyaBalTitle.setText(DataModel.getDefault().getCaption(
							"B_PYA_BAL"));
					debitPanel.add(debitPyaBalTitle, new GridBagConstraints(9,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitAvlBalTitle = new JLabel();
					debitAvlBalTitle.setText(DataModel.getDefault().getCaption(
							"B_AVL_BAL"));
					debitPanel.add(debitAvlBalTitle, new GridBagConstraints(11,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitMemoBalTitle = new JLabel();
					debitMemoBalTitle.setText(DataModel.getDefault().getCaption(
							"B_MEMO_BAL"));
					debitPanel.add(debitMemoBalTitle, new GridBagConstraints(13,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitBalValue = new JLabel();
					// The # placeholder stays until the first successful query paints a number
					// into this label.
					debitBalValue.setText("#");
					debitBalValue.setHorizontalAlignment(SwingConstants.CENTER);
					debitPanel.add(debitBalValue, new GridBagConstraints(1, 1,
							1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitMinBalValue = new JLabel();
					debitMinBalValue.setText("#");
					debitMinBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					debitPanel.add(debitMinBalValue, new GridBagConstraints(3,
							1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitAccBalValue = new JLabel();
					debitAccBalValue.setText("#");
					debitAccBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					debitPanel.add(debitAccBalValue, new GridBagConstraints(5,
							1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitFrzBalValue = new JLabel();
					debitFrzBalValue.setText("#");
					debitFrzBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					debitPanel.add(debitFrzBalValue, new GridBagConstraints(7,
							1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitPyaBalValue = new JLabel();
					debitPyaBalValue.setText("#");
					debitPyaBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					debitPanel.add(debitPyaBalValue, new GridBagConstraints(9,
							1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitAvlBalValue = new JLabel();
					debitAvlBalValue.setText("#");
					debitAvlBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					debitPanel.add(debitAvlBalValue, new GridBagConstraints(11,
							1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitMemoBalValue = new JLabel();
					debitMemoBalValue.setText("#");
					debitMemoBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					debitPanel.add(debitMemoBalValue, new GridBagConstraints(
							13, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					debitSpacer = new JPanel();
					// Column 14 takes the spare width so the value columns stay packed to the
					// left.
					debitPanel.add(debitSpacer, new GridBagConstraints(14, 0,
							1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 15),
							0, 0));
				}
			}
			{
				// Same grid as the debit panel, except that the column where debit shows PYA holds
				// RVA here.
				creditPanel = new JPanel();
				GridBagLayout creditPanelLayout = new GridBagLayout();
				creditPanelLayout.columnWidths = new int[] { 10, 0, 10, 0, 10,
						0, 10, 0, 10, 0, 10, 0, 10 };
				creditPanel.setLayout(creditPanelLayout);
				// The credit panel takes column 1 of caPanel, right after the debit panel, with
				// the same west anchor and weight.
				caPanel
						.add(creditPanel, new GridBagConstraints(1, 0, 1, 1,
								1.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
				{
					creditBalTitle = new JLabel();
					creditBalTitle.setText(DataModel.getDefault().getCaption(
							"CR_BAL"));
					creditPanel.add(creditBalTitle, new GridBagConstraints(1,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditMinBalTitle = new JLabel();
					creditMinBalTitle.setText(DataModel.getDefault().getCaption(
							"B_MIN_BAL"));
					creditPanel.add(creditMinBalTitle, new GridBagConstraints(
							3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditAccBalTitle = new JLabel();
					creditAccBalTitle.setText(DataModel.getDefault().getCaption(
							"B_ACC_BAL"));
					creditPanel.add(creditAccBalTitle, new GridBagConstraints(
							5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditFrzBalTitle = new JLabel();
					creditFrzBalTitle.setText(DataModel.getDefault().getCaption(
							"B_FRZ_BAL"));
					creditPanel.add(creditFrzBalTitle, new GridBagConstraints(
							7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditRvaBalTitle = new JLabel();
					creditRvaBalTitle.setText(DataModel.getDefault().getCaption(
							"B_RVA_BAL"));
					creditPanel.add(creditRvaBalTitle, new GridBagConstraints(
							9, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditAvlBalTitle = new JLabel();
					creditAvlBalTitle.setText(DataModel.getDefault().getCaption(
							"B_AVL_BAL"));
					creditPanel.add(creditAvlBalTitle, new GridBagConstraints(
							11, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditMemoBalTitle = new JLabel();
					creditMemoBalTitle.setText(DataModel.getDefault().getCaption(
							"B_MEMO_BAL"));
					creditPanel.add(creditMemoBalTitle, new GridBagConstraints(
							13, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditBalValue = new JLabel();
					creditBalValue.setText("#");
					creditBalValue.setHorizontalAlignment(SwingConstants.CENTER);
					creditPanel.add(creditBalValue, new GridBagConstraints(1,
							1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditMinBalValue = new JLabel();
					creditMinBalValue.setText("#");
					creditMinBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					creditPanel.add(creditMinBalValue, new GridBagConstraints(
							3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditAccBalValue = new JLabel();
					creditAccBalValue.setText("#");
					creditAccBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					creditPanel.add(creditAccBalValue, new GridBagConstraints(
							5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditFrzBalValue = new JLabel();
					creditFrzBalValue.setText("#");
					creditFrzBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					creditPanel.add(creditFrzBalValue, new GridBagConstraints(
							7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditRvaBalValue = new JLabel();
					creditRvaBalValue.setText("#");
					creditRvaBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					creditPanel.add(creditRvaBalValue, new GridBagConstraints(
							9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditAvlBalValue = new JLabel();
					creditAvlBalValue.setText("#");
					creditAvlBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					creditPanel.add(creditAvlBalValue, new GridBagConstraints(
							11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					creditMemoBalValue = new JLabel();
					creditMemoBalValue.setText("#");
					creditMemoBalValue
							.setHorizontalAlignment(SwingConstants.CENTER);
					creditPanel.add(creditMemoBalValue,
							new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.NONE, new Insets(0, 0,
											0, 0), 0, 0));
				}
				{
					creditSpacer = new JPanel();
					creditPanel.add(creditSpacer, new GridBagConstraints(14, 0,
							1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
			}
			{
				emptyPanel = new JPanel();
				// Shares the row with the balance panels; only one of them is visible at a time,
				// except when both sides are shown.
				caPanel.add(emptyPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 5, 0),
						0, 0));
				emptyPanel.setLayout(new BorderLayout(0, 0));
				emptyPanel.setVisible(false);
				{
					emptyLabel = new JLabel();
					emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
					emptyLabel.setText(DataModel.getDefault().getCaption(
							"EMPTY"));
					emptyPanel.add(emptyLabel);
				}
			}
			{
				// Sits in column 3 of caPanel with no weight, so it keeps its preferred size at
				// the end of the row.
				switchButton = new JButton();
				switchButton.addActionListener(new SwitchButtonActionListener());
				switchButton.setText(DataModel.getDefault().getCaption(
						"SWITCH"));
				// Only shown when the account is located by unit pair rather than by id, since
				// only that lookup can be reversed.
				switchButton.setVisible(false);
				caPanel.add(switchButton, new GridBagConstraints(3, 0, 1, 1,
						0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
			}
		}
	}

	/**
	 * Bursts of sendEvent calls are coalesced here; the processor runs off the event thread, so
	 * every Swing update below goes through invokeLater. It reads the reversed field directly, so
	 * a switch made while a query is pending affects that query.
	 */
	private EventDelayer eventDelayer = new EventDelayer(10000, refreshDelay,
			new EventDelayer.Processor() {
				@SuppressWarnings("unchecked")
				public void process(Object data) {
					// Each map is a fresh copy built by sendEvent, so the keys read here are those
					// of the posted event even if sendEvent has run again since.
					HashMap map = (HashMap) data;
					BigDecimal unitId = (BigDecimal) map.get("UNIT_ID");
					BigDecimal caId = (BigDecimal) map.get("CA_ID");
					BigDecimal caUnitId = (BigDecimal) map.get("CA_UNIT_ID");
					String caType = (String) map.get("CA_TYPE");
					// Owner and user are read from the consumer environment at processing time and
					// compared with the cached pair below.
					BigDecimal ownerId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID");
					BigDecimal userId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("USER_ID");
					// Stays empty unless a denial or query failure supplies text; an empty message
					// later falls back to the EMPTY caption.
					String message = "";

					// Calculate Privilege
					if (CaInfoPanel.this.ownerId == null
							|| CaInfoPanel.this.userId == null
							|| CaInfoPanel.this.ownerId.compareTo(ownerId) != 0
							|| CaInfoPanel.this.userId.compareTo(userId) != 0) {
						privileged = null;
					}
					if (privileged == null) {
						String caInfoPrivilege = SysParameterHelper
								.getValue("CA_INFO_PRIVILEGE");
						// An empty parameter means no privilege is configured, so everyone may see
						// the account.
						if (caInfoPrivilege.length() == 0) {
							privileged = true;
						} else {
							VariantHolder errorMessage = new VariantHolder();
							// The result is unboxed into the Boolean field; a true result leaves
							// privilegeMessage as it was.
							privileged = SysUserPaHelper.validate(null,
									caInfoPrivilege, Global.UNKNOWN_ID,
									errorMessage);
							// The denial text is cached with the result so later calls can show it
							// without validating again.
							if (!privileged) {
								privilegeMessage = (String) errorMessage.value;
								message = privilegeMessage;
							}
						}
						// The pair is stored only after validation, so the cached result stays
						// tied to the identity it was computed for.
						CaInfoPanel.this.ownerId = ownerId;
						CaInfoPanel.this.userId = userId;
					}

					// Query Account Information
					Record record = null;
					// privileged was filled above whenever it was null, so this unboxing sees a
					// value.
					if (privileged) {
						// A new remote stub is created on every call from the current consumer
						// session.
						CurrentAccount ca = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(CurrentAccount.class);
						VariantHolder status = new VariantHolder();
						VariantHolder resultSet = new VariantHolder();
						// The remote call fills this holder, which starts as an empty RecordSet.
						resultSet.value = new RecordSet();
						Object[] keys = null;
						// With a known account id the lookup is by unit and id; otherwise by the
						// unit pair and type, and the pair is swapped when reversed so the other
						// side's book is read.
						if (caId != null) {
							// For example unit 5 with account 9 sends {5, 9}; unit 5, other unit 7
							// and type T send {5, 7, T}, or {7, 5, T} when reversed.
							keys = new Object[] { unitId, caId };
						} else if (!reversed) {
							keys = new Object[] { unitId, caUnitId, caType };
						} else {
							keys = new Object[] { caUnitId, unitId, caType };
						}
						try {
							// Only the first record is used; a failed call turns the status text
							// into the message shown in the empty panel.
							if (ca.get(keys, resultSet, status)) {
								record = ((RecordSet) resultSet.value)
										.getRecord(0);
							} else {
								// Turning a false return into an exception routes both failure
								// kinds through the same catch, which leaves record null.
								throw new Exception((String) status.value);
							}
						} catch (Exception e) {
							// Any exception from the remote call, not only a false return, lands
							// here; its message may be null, which the display treats like an
							// empty message.
							message = e.getMessage();
						}
					} else {
						// Cached denial from an earlier validation, so a repeated denial shows the
						// same text without asking the server again.
						message = privilegeMessage;
					}

					// Display the information
					final Record finalRecord = record;
					final String finalMessage = message;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// No record means no privilege, a failed query or nothing found; the
							// message, or the EMPTY caption when it is null or blank, replaces
							// both balance panels.
							if (finalRecord == null) {
								creditPanel.setVisible(false);
								debitPanel.setVisible(false);
								emptyLabel
										.setText(finalMessage != null
												&& finalMessage.length() != 0 ? finalMessage
												: DataModel.getDefault()
														.getCaption("EMPTY"));
								emptyPanel.setVisible(true);
							} else {
								String balDir = finalRecord.getField("BAL_DIR")
										.getString();
								// BAL_DIR selects the sides shown: C credit, D debit, B both. Any
								// other value shows only the empty panel.
								boolean showCredit = balDir.equals("C");
								boolean showDebit = balDir.equals("D");
								boolean showBoth = balDir.equals("B");
								// Example: BAL_DIR B shows both balance panels and hides the empty
								// one; an unknown value such as X hides both and shows the empty
								// panel, whose label keeps its last text.
								creditPanel.setVisible(showCredit || showBoth);
								debitPanel.setVisible(showDebit || showBoth);
								emptyPanel.setVisible(!showCredit && !showDebit
										&& !showBoth);
								// All amounts start at zero; only the numbers of a shown side are
								// read from the record.
								BigDecimal debitAccBalNum = BigDecimal.ZERO;
								BigDecimal debitBalNum = BigDecimal.ZERO;
								BigDecimal debitMinBalNum = BigDecimal.ZERO;
								BigDecimal debitFrzBalNum = BigDecimal.ZERO;
								BigDecimal debitPyaBalNum = BigDecimal.ZERO;
								BigDecimal debitAvlBalNum = BigDecimal.ZERO;
								BigDecimal debitMemoBalNum = BigDecimal.ZERO;
								BigDecimal creditAccBalNum = BigDecimal.ZERO;
								BigDecimal creditBalNum = BigDecimal.ZERO;
								BigDecimal creditMinBalNum = BigDecimal.ZERO;
								BigDecimal creditFrzBalNum = BigDecimal.ZERO;
								BigDecimal creditRvaBalNum = BigDecimal.ZERO;
								BigDecimal creditAvlBalNum = BigDecimal.ZERO;
								BigDecimal creditMemoBalNum = BigDecimal.ZERO;
								// Debit fields are read from the record only when the debit side
								// is shown.
								if (showDebit || showBoth) {
									debitAccBalNum = finalRecord.getField(
											"DB_ACC_BAL").getNumber();
									debitFrzBalNum = finalRecord.getField(
											"DB_FRZ_BAL").getNumber();
									debitMinBalNum = finalRecord.getField(
											"DB_MIN_BAL").getNumber();
									debitPyaBalNum = finalRecord.getField(
											"PYA_BAL").getNumber();
									debitBalNum = finalRecord.getField(
											"DB_BAL").getNumber();
									// Available debit equals balance plus ACC minus FRZ, MIN and
									// PYA. For example 1000 + 200 - 50 - 100 - 30 gives 1020.
									debitAvlBalNum = debitBalNum
											.add(debitAccBalNum).subtract(
													debitFrzBalNum).subtract(
													debitMinBalNum).subtract(
													debitPyaBalNum);
									debitMemoBalNum = finalRecord.getField(
											"DB_MEMO_BAL").getNumber();
									// Labels of a hidden side keep their previous text; they are
									// only rewritten when that side is shown.
									debitAccBalValue.setText(amountFormat
											.format(debitAccBalNum));
									debitBalValue.setText(amountFormat
											.format(debitBalNum));
									debitMinBalValue.setText(amountFormat
											.format(debitMinBalNum));
									debitFrzBalValue.setText(amountFormat
											.format(debitFrzBalNum));
									debitAvlBalValue.setText(amountFormat
											.format(debitAvlBalNum));
									debitMemoBalValue.setText(amountFormat
											.format(debitMemoBalNum));
									debitPyaBalValue.setText(amountFormat
											.format(debitPyaBalNum));
								}
								// Credit fields are read only when the credit side is shown,
								// mirroring the debit block above.
								if (showCredit || showBoth) {
									creditAccBalNum = finalRecord.getField(
											"CR_ACC_BAL").getNumber();
									creditFrzBalNum = finalRecord.getField(
											"CR_FRZ_BAL").getNumber();
									creditMinBalNum = finalRecord.getField(
											"CR_MIN_BAL").getNumber();
									creditRvaBalNum = finalRecord.getField(
											"RVA_BAL").getNumber();
									creditMemoBalNum = finalRecord.getField(
											"CR_MEMO_BAL").getNumber();
									creditBalNum = finalRecord.getField(
											"CR_BAL").getNumber();
									// Available credit uses the same rule with RVA in place of
									// PYA. For example 500 + 0 - 20 - 0 - 80 gives 400.
									creditAvlBalNum = creditBalNum.add(
											creditAccBalNum).subtract(
											creditFrzBalNum).subtract(
											creditMinBalNum).subtract(
											creditRvaBalNum);
									creditAccBalValue.setText(amountFormat
											.format(creditAccBalNum));
									creditBalValue.setText(amountFormat
											.format(creditBalNum));
									creditMinBalValue.setText(amountFormat
											.format(creditMinBalNum));
									creditFrzBalValue.setText(amountFormat
											.format(creditFrzBalNum));
									creditAvlBalValue.setText(amountFormat
											.format(creditAvlBalNum));
									creditMemoBalValue.setText(amountFormat
											.format(creditMemoBalNum));
									creditRvaBalValue.setText(amountFormat
											.format(creditRvaBalNum));
								}
							}
						}
					});
				}
			});

	private class ThisAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		/**
		 * When the tool bar is floating its dialog has to be disposed along with this panel.
		 */
		public void ancestorRemoved(AncestorEvent event) {
			// Swing calls this both when the panel or an ancestor leaves the hierarchy and when
			// one is hidden; a docked tool bar needs nothing, since it goes with the panel.
			if (toolBar.getParent() != CaInfoPanel.this) {
				Container ancestor = toolBar.getTopLevelAncestor();
				if (ancestor instanceof Window) {
					((Window) ancestor).dispose();
				}
			}
		}
	}

	/**
	 * The tool bar is floating when it has been dragged out of this panel into its own window.
	 */
	public boolean isFloating() {
		// Also true when the tool bar has no parent at all.
		if (toolBar != null && toolBar.getParent() != this) {
			return true;
		}
		return false;
	}

	/**
	 * Visibility follows the floating window when there is one, so hiding the panel also hides the
	 * detached tool bar. The tool bar is null while the superclass constructor runs, hence the
	 * fallback.
	 */
	public boolean isVisible() {
		if (toolBar != null) {
			if (isFloating()) {
				// While floating, the tool bar's top-level ancestor is its floating window, so
				// that window's visibility is reported.
				return ((Window) toolBar.getTopLevelAncestor()).isVisible();
			} else {
				return toolBar.isVisible();
			}
		} else {
			return super.isVisible();
		}
	}

	/**
	 * Shows or hides the tool bar or its floating window instead of this panel, so once the tool
	 * bar exists the panel's own visible state is left unchanged; the null check covers calls made
	 * during superclass construction.
	 */
	public void setVisible(boolean visible) {
		if (toolBar != null) {
			if (isFloating()) {
				((Window) toolBar.getTopLevelAncestor()).setVisible(visible);
			} else {
				toolBar.setVisible(visible);
			}
		} else {
			super.setVisible(visible);
		}
	}

	/**
	 * Resizes the floating window to the panel contents and centers it on screen.
	 */
	private void packFloatingWindow() {
		if (isFloating()) {
			Container window = toolBar.getTopLevelAncestor();
			if (window instanceof Window) {
				((Window) window).pack();
				((Window) window).setLocationRelativeTo(null);
			}
		}
	}

	/**
	 * Keeps the floating window sized to its contents and the host window laid out as the tool bar
	 * moves between them.
	 */
	private class MainToolBarAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
			// Acts only while floating; when docked, isFloating is false and this call does
			// nothing.
			packFloatingWindow();
			// After docking or undocking, the host window is revalidated later so its layout picks
			// up the change in size.
			if (toolBar.getParent() == CaInfoPanel.this) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container ancestor = getTopLevelAncestor();
						if (ancestor != null) {
							ancestor.validate();
						}
					}
				});
			}
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			// Revalidation is deferred with invokeLater, as in ancestorAdded, and only requested
			// while the tool bar's parent is this panel.
			if (toolBar.getParent() == CaInfoPanel.this) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container ancestor = getTopLevelAncestor();
						if (ancestor != null) {
							ancestor.validate();
						}
					}
				});
			}
		}
	}

	/**
	 * Does nothing when the state is unchanged. Otherwise the title marks the other side's book.
	 */
	public void setReversed(boolean reversed) {
		// Example: calling setReversed(true) twice changes the title once; the second call returns
		// here.
		if (reversed == this.reversed) {
			return;
		}
		this.reversed = reversed;
		TitledBorder border = (TitledBorder) caPanel.getBorder();
		// Braces wrap the OTHER_SIDE_OBJECT caption formatted with the ACCOUNT_BOOK caption as its
		// argument; when not reversed the title is the CA caption alone.
		border
				.setTitle(DataModel.getDefault().getCaption("CA")
						+ (this.reversed ? "{"
								+ MessageFormat.format(DataModel.getDefault()
										.getCaption("OTHER_SIDE_OBJECT"),
										DataModel.getDefault().getCaption(
												"ACCOUNT_BOOK")) + "}" : ""));
		// Setting the border again after clearing it makes the panel repaint the changed title.
		caPanel.setBorder(null);
		caPanel.setBorder(border);
	}

	/**
	 * A null map keeps the current keys, which lets the switch button send the same query again.
	 * It needs a unit and either an account id or a unit pair with type, or else the empty panel
	 * is shown with no query.
	 */
	public void sendEvent(HashMap<String, Object> map) {
		// A fresh map for each event, so the processor sees the keys as they were at this call.
		HashMap<String, Object> parameter = new HashMap<String, Object>();
		if (map != null) {
			// A key missing from the map sets its field to null, so each non-null map replaces all
			// four keys.
			unitId = (BigDecimal) map.get("UNIT_ID");
			caId = (BigDecimal) map.get("CA_ID");
			caUnitId = (BigDecimal) map.get("CA_UNIT_ID");
			caType = (String) map.get("CA_TYPE");
		}
		// Example: unit 5 with no account id, other unit 7 and no type fails this test and shows
		// the empty panel; adding a type makes it pass and post a query.
		if (unitId == null
				|| (caId == null && (caUnitId == null || caType == null))) {
			// A query still waiting in the delayer is dropped here so it does not replace the
			// empty view with balances for the old keys.
			eventDelayer.reset();
			emptyLabel.setText(DataModel.getDefault().getCaption("EMPTY"));
			creditPanel.setVisible(false);
			debitPanel.setVisible(false);
			emptyPanel.setVisible(true);
			switchButton.setVisible(false);
		} else {
			// Reversal applies only to the unit pair lookup, so the button appears only when there
			// is no account id.
			if (caId == null) {
				switchButton.setVisible(true);
			} else {
				// An id-based lookup has no reversed form, so any reversal is cleared.
				setReversed(false);
				switchButton.setVisible(false);
			}
			parameter.put("UNIT_ID", unitId);
			parameter.put("CA_ID", caId);
			parameter.put("CA_UNIT_ID", caUnitId);
			parameter.put("CA_TYPE", caType);
			// The query runs later on the delayer, not within this call, so the display changes
			// only after the processor finishes.
			eventDelayer.postEvent(parameter);
		}
	}

	private class SwitchButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// Flips the flag first so the title updates, then replays the stored keys; the button
			// is visible only without an account id, so the swapped pair is what gets queried.
			setReversed(!reversed);
			sendEvent(null);
		}
	}

	/**
	 * Clears events still pending in the delayer.
	 */
	public void reset() {
		// Same reset that sendEvent performs when its keys are incomplete, but it leaves the
		// displayed values and panels as they are.
		eventDelayer.reset();
	}

}
