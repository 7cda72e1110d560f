/*
 * Builds a deposit account statement screen. An option row in masterData (hierarchy, card,
 * customer, account number) and two date pickers decide what the refresh action sends to the
 * remote CustomerDaBill.bill call. That call returns two record sets: the first fills the
 * transaction table and the second fills the summary totals. Column listeners on masterData chain
 * the options: the hierarchy sets the owner and clears the rest, a card fills the customer and
 * account, a customer number reloads the account choices, and an account number loads the account
 * info panel. The fields cardRecord and customerRecord carry a picked record from a picker to the
 * matching validate listener, and a non-null cardRecord makes the customer and account listeners
 * stand aside. One VisibleWireWorker runs both the one-time reference load on first open and every
 * refresh, while a checkbox switches to a multi-customer mode that sends text lists instead of one
 * account id.
 */
package com.jalratro.crosslink.customer.bill.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.customer.bill.intf.CustomerDaBill;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * 客户专用帐户对账单客户端界面
 * 
 */

public class CustomerDaBillFrame extends FunctionFrame {

	/**
	 * Shared by the toolbar close button. Its handler goes through doDefaultCloseAction, so the
	 * frame's closing listener still runs.
	 */
	private CloseAction closeAction = new CloseAction();

	/**
	 * Bound to the toolbar refresh button. It checks the options and then starts the bill query on
	 * the shared worker.
	 */
	private RefreshAction refreshAction = new RefreshAction();

	/**
	 * Edits the UNIT_HIER_NAME pick-list column. Choosing a name writes UNIT_HIER_ID into
	 * masterData, which fires the hierarchy listener that resets the owner and clears the other
	 * options.
	 */
	private JdbComboBox unitHierCombo;

	/**
	 * Passed to wireWorker.attachDesktop on first open, and the worker shows its progress in this
	 * panel.
	 */
	private JPanel westPanel;

	private JLabel cardNumLabel;

	private JButton refreshButton;

	private JButton closeButton;

	private JToolBar toolBar;

	/**
	 * Holds the query options edited through the bound controls. Its column listeners run the
	 * card, customer and account lookups. The refresh action reads OWNER_ID, DA_ID, DA_SN,
	 * CUST_NUM and CUST_NAME from it.
	 */
	private StorageDataSet masterData;

	private JdbTextField cardNumField;

	private JPanel infoPanel;

	private JPanel centerPanel;

	private JPanel southPanel;

	private JLabel custNumLabel;

	private JdbTextField custNumViewField;

	private JLabel custNameLabel;

	private JdbTextField custNameField;

	private JPanel optionPanel;

	private JPanel northPanel;

	private JPanel contentPanel;

	private JPanel txTablePanel;

	private TableScrollPane txScrollPane;

	/**
	 * Shows txDataSet. A double click opens the source document of the current row.
	 */
	private JdbTable txTable;

	/**
	 * Backs the read-only account info panel. It is filled by loadDepositAccount and by the preset
	 * customer in applyInitialData. After each successful refresh, three of its columns are
	 * overwritten from masterData.
	 */
	private StorageDataSet accountDataSet;

	/**
	 * Pick-list source that turns CUST_GRD in accountDataSet into a displayed grade name. It is
	 * loaded once, in applyInitialData.
	 */
	private StorageDataSet gradeDataSet;

	/**
	 * Hierarchy rows loaded in applyInitialData. They serve as the pick list for UNIT_HIER_NAME,
	 * and the hierarchy listener reads their ROOT_UNIT_ID as the owner.
	 */
	private StorageDataSet unitHierDataSet;

	private JLabel fromDateLabel;

	/**
	 * Not bound to masterData. The refresh action reads its date directly.
	 */
	private JDatePicker fromDatePicker;

	private JLabel toDateLabel;

	private JDatePicker toDatePicker;

	private JLabel custNumHeaderLabel;

	/**
	 * Bound to the masterData CUST_NUM column in single mode. In multi mode it is unbound and
	 * holds a list of customer numbers.
	 */
	private JdbTextField custNumField;

	private JPanel cardPanel;

	private JdbButton cardFindButton;

	private JPanel custPanel;

	private JdbButton custFindButton;

	/**
	 * Switches between single and multi-customer entry. The refresh action, both pickers and the
	 * card and customer validate listeners all branch on its state.
	 */
	private JCheckBox multiCheckBox;
	/**
	 * Set by the customer picker and read once by the customer number validate listener. That
	 * listener clears it after use, so a later typed number is looked up on the server.
	 */
	private Record customerRecord;

	private JPanel summaryPanel;

	private JLabel initBalLabel;

	private JdbTextField initBalField;

	private JLabel ttlDepLabel;

	private JdbTextField ttlDepField;

	private JLabel ttlPayLabel;

	private JdbTextField ttlPayField;

	private JLabel endBalLabel;

	private JdbTextField endBalField;

	private JLabel curBalLabel;

	private JdbTextField curBalField;

	/**
	 * Read-only statement rows, emptied and refilled from record set 0 on each successful refresh.
	 */
	private StorageDataSet txDataSet;

	/**
	 * Code list for DOC_TYPE. The DOC_TYPE_DESC pick list uses it to show a description for each
	 * transaction row.
	 */
	private StorageDataSet docTypeDataSet;

	/**
	 * Totals row from record set 1 of the bill call. The ten summary fields bind to its columns.
	 */
	private StorageDataSet summaryDataSet;

	private JLabel daSnLabel;

	/**
	 * Editable list of account numbers for the current customer, filled by loadDepositAccounts.
	 * Choosing or typing a value writes DA_SN and fires the account listener.
	 */
	private JdbComboBox daSnCombo;

	private JLabel daSnHeaderLabel;

	/**
	 * Read-only account number in the info panel. loadDepositAccount ties its errors to this
	 * field.
	 */
	private JdbTextField daSnField;

	private JLabel initEgcLabel;

	private JdbTextField initEgcField;

	private JLabel ttlPsLabel;

	private JdbTextField ttlPsField;

	private JLabel ttlUseLabel;

	private JdbTextField ttlUseField;

	private JLabel endEgcLabel;

	private JdbTextField endEgcField;

	private JLabel curEgcLabel;

	private JdbTextField curEgcField;

	private JPanel optionSpacerPanel;

	private JPanel infoSpacerPanel;

	private JLabel unitHierLabel;

	/**
	 * Stays true until the reference-data hook has run, so a later open event does not reload
	 * grades, document types and hierarchies.
	 */
	private boolean firstOpen = true;

	/**
	 * Card record being applied, set by the card picker or by the server lookup. While it is
	 * non-null, the customer number and account listeners return early, because the card listener
	 * fills those columns itself.
	 */
	private Record cardRecord = null;

	/**
	 * Preset owner parsed by show. Together with custId it selects the customer that
	 * fetchInitialData preloads.
	 */
	private BigDecimal ownerId = null;

	private BigDecimal custId = null;

	/**
	 * Parallel to custNums: index i of both arrays describes the same picked customer. Both start
	 * empty and are replaced on each multi-mode customer pick.
	 */
	private BigDecimal[] custIds = new BigDecimal[0];

	private String[] custNums = new String[0];

	/**
	 * Shared by the initial load and every refresh. Each use sets its own worker body and hook
	 * before start, and the closing listener interrupts whichever one is running.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	
    /**
     * Bundle named Res in this class's package. It supplies the message shown for a card outside
     * the owner's scope.
     */
    private static ResourceBundle resources = ResourceBundle.getBundle(CustomerDaBillFrame.class.
								      	         getPackage().getName() + ".Res");
								      	     
	/**
	 * The whole frame is built here, but the data sets stay empty until the first open loads the
	 * reference data.
	 */
	public CustomerDaBillFrame(){
		super();
		
		// pack at the end replaces this size with the preferred size of the content, which is
		// driven largely by the table's preferred size.
		setBounds(0, 0, 800, 400);
		
		try {
			buildUi();
		}catch (Exception ex){
			ex.printStackTrace();
		}
		
		// Runs after buildUi, so the preferred sizes of all panels are known when the frame is
		// sized.
		this.pack();
	}

    /**
     *功能框架调用方法
     *@param source               调用源组件
     *@param argument             调用参数                        
     *
     */	
    public static void execute(java.awt.Component source, Object argument) {
    	// The argument must be an Object[] holding at least the customer id at [0] and the owner
    	// id at [1]. Both are sent as text through the CUST_ID=...;OWNER_ID=... string that show
    	// parses.
    	Object[] arguments = (Object[])argument;
    	// The method name passed here must match show below, which receives the joined string. For
    	// example, ids 12 and 3 give "CUST_ID=12;OWNER_ID=3".
    	Workbench.launchFunction(CustomerDaBillFrame.class.getName(), "show", "CUST_ID="+arguments[0]+
              ';'+"OWNER_ID="+arguments[1]);
    	
    }

    /**
     *显示功能界面
     *@param argument             调用参数
     *
     */	
    public void show(String argument){
    	// Parses the string built by execute, e.g. "CUST_ID=12;OWNER_ID=3". A pair that does not
    	// split into exactly one key and one value is ignored. A value that is not numeric makes
    	// new BigDecimal throw. Ids left null here skip the customer preload in fetchInitialData.
    	String[] arguments = argument.split(Character.toString(';'));
    	for (String arg : arguments) {
    		String[] temp = arg.split("=");
    		if (temp.length == 2) {
    			if (temp[0].equals("OWNER_ID")) {
    				ownerId = new BigDecimal(temp[1]);
    			} else if (temp[0].equals("CUST_ID")) {
    				custId = new BigDecimal(temp[1]);
    			}
    		}
    	}
    	// The first showing of an internal frame fires internalFrameOpened, which starts the
    	// reference load that reads custId and ownerId. Both are therefore parsed before this
    	// call.
    	setVisible(true);
    }
	/**
	 * Toolbar action that closes the frame. Its caption and tooltip both come from the CLOSE
	 * caption of the data model.
	 */
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// The icon is loaded only at run time, so a GUI builder can create the action without
			// the image resource.
			if (!java.beans.Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/" + "close.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {

			// Because buildUi sets DO_NOTHING_ON_CLOSE, this only fires internalFrameClosing. The
			// frame listener then interrupts the worker and disposes the frame.
			doDefaultCloseAction();
		}
	}

	/**
	 * Toolbar action that checks the options and then runs the statement query through the shared
	 * worker.
	 */
	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!java.beans.Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "refresh.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

     /**
      * 按查询条件刷新对账单数据
      */
		public void actionPerformed(ActionEvent e) {
			// 检查输入数据
			if (!multiCheckBox.isSelected()) {
				// Single mode needs an account number and a customer number. Multi mode skips both
				// checks because it sends lists rather than one account.
				if (masterData.isNull("DA_SN")) {
					JOptionPane.showMessageDialog(CustomerDaBillFrame.this,
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_FIELD_IS_REQUIRED"),
									DataModel.getDefault().getCaption("DA.DA_"
											+ "SN")),
							getTitle(), 0);
					// Each failed check shows one message and returns, so nothing is sent and the
					// previous statement stays on screen.
					return;
				}
				if (custNumField.getText().trim().length() == 0) {
					JOptionPane.showMessageDialog(CustomerDaBillFrame.this,
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_FIELD_IS_REQUIRED"),
									DataModel.getDefault().getCaption(
											"CUST.CUST_NUM")), getTitle(),
							0);
					return;
				}
			}

			// Both dates are required in either mode. They are read from the pickers, not from
			// masterData.
			if (fromDatePicker.getDate() == null) {
				JOptionPane.showMessageDialog(CustomerDaBillFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("FROM_DATE")),
						getTitle(), 0);
				return;
			}

			if (toDatePicker.getDate() == null) {
				JOptionPane.showMessageDialog(CustomerDaBillFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("TO_DATE")),
						getTitle(), 0);
				return;
			}

			// The worker body builds the argument map and calls the server, and the array it
			// returns is what the hook below receives.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {

					// Both strings stay empty in single mode, where only FROM_DATE and TO_DATE go
					// into myArgs.
					String cardNums = "";
					String custIdStr = "";
					HashMap myArgs = new HashMap();
					// Stays Global.UNKNOWN_ID in multi-customer mode. There the server gets the
					// owner, customer ids and card numbers through myArgs instead of a single
					// account id.
					BigDecimal myDaId = Global.UNKNOWN_ID;

					// The owner still comes from masterData in multi mode, even though the card
					// and customer fields are unbound. The hierarchy choice therefore still limits
					// the query.
					if (multiCheckBox.isSelected()) {
						// 打包数据
						myArgs.put("OWNER_ID", masterData.getBigDecimal("OWNER_"
								+ "ID"));

						// The card field text is parsed into a list. ElementList decides how the
						// items are separated.
						ElementList tempList = new ElementList();
						tempList.load(cardNumField.getText());
						for (int i=0; i<tempList.size(); i++) {
							// Each card number is wrapped in single quotes, any inner quote is
							// doubled, and items are separated by commas. Example: cards A1 and
							// B'2 give "'A1' , 'B''2' ". No cards give an empty string.
							cardNums = cardNums + "'"
									+ String.valueOf(tempList.elements()[i])
											.replace("'", "''")
									+ "' ";

							if (i != tempList.size() - 1) {
								cardNums = cardNums + ", ";
							}
						}
						// Ids of picked customers whose numbers are still in the field are joined
						// with ", ", e.g. ids 5 and 8 give "5, 8". Otherwise the string is empty.
						ElementList custList = new ElementList();
						// Only customers picked through the dialog have ids. A number typed into
						// the field without picking has no entry in custNums and so sends no id.
						custList.load(custNumField.getText());
						for (int j=0; j<custIds.length; j++) {
							// A picked customer whose number has since been removed from the field
							// is skipped. Editing the field can therefore narrow the picked set
							// but cannot add to it.
							if (!custList.exist(custNums[j])) {
								continue;
							}
							if (custIdStr.length() > 0) {
								custIdStr = custIdStr + ", ";
							}
							custIdStr = custIdStr + custIds[j];
						}

						// Both keys are always put in multi mode, possibly as empty strings.
						myArgs.put("CUST_IDS", custIdStr);
						myArgs.put("CARD_NUMS", cardNums);
					} else {
						// DA_ID is filled by loadDepositAccount when an account number is chosen.
						// The checks above only test DA_SN.
						myDaId = masterData.getBigDecimal("DA_ID");
					}

					Date fromDate = fromDatePicker.getDate();
					Date toDate = toDatePicker.getDate();
					// The dates go into myArgs in both modes. In single mode they are the only
					// entries.
					myArgs.put("FROM_DATE", fromDate);
					myArgs.put("TO_DATE", toDate);

					VariantHolder out_params = new VariantHolder();
					VariantHolder out_message = new VariantHolder();

					// A new stub on the current session is created for each refresh.
					CustomerDaBill customerDaBill = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(CustomerDaBill.class);
					
					// Two record sets are filled by the server. Index 0 holds the transaction rows
					// and index 1 holds the summary totals, matching how the hook reads them.
					out_params.value = new RecordSet[]{new TransientRecordSet(),
							new TransientRecordSet()};
					
					// A false return is turned into a RemoteException carrying the server message,
					// so the hook does not run with partial data.
					if (!customerDaBill.bill(myDaId, myArgs, out_params,
							out_message))
						throw new RemoteException((String) out_message.value);

					return out_params.value;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object out_params) {
					// The hook removes itself so a later start of the shared worker does not run
					// this loading code again.
					wireWorker.setHook(null);
					// A null result leaves the previous transactions and totals on screen.
					if (out_params != null) {
						// Emptying both sets first makes each refresh replace the rows rather than
						// append to them.
						txDataSet.empty();
						summaryDataSet.empty();
						DataSetHelper.loadFromRecordSet(txDataSet,
								((RecordSet[]) out_params)[0]);
						DataSetHelper.loadFromRecordSet(summaryDataSet,
								((RecordSet[]) out_params)[1]);
						// The account info panel is refreshed from the options only after a
						// successful query, so it shows what the displayed statement belongs to.
						accountDataSet.setString("CUST_NUM", masterData
								.getString("CUST_NUM"));
						accountDataSet.setString("CUST_NAME", masterData
								.getString("CUST_NAME"));
						accountDataSet.setBigDecimal("DA_SN", masterData
								.getBigDecimal("DA_SN"));
						// Moves the table cursor to the first transaction, so the statement is
						// shown from its top.
						txDataSet.first();
					}
				}
			});
			// Starts the query. The hook above then loads the results.
			wireWorker.start();
		}
	}

	/**
	 * Toggles between single and multi-customer entry by unbinding or rebinding the card and
	 * customer fields and disabling or enabling the account choice.
	 */
	private class MultiCustomerCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (multiCheckBox.isSelected()) {
				// The info panel describes a single account, so it is hidden while several
				// customers are queried.
				infoPanel.setVisible(false);
				// Multi mode unbinds both fields from masterData. Typed lists therefore never
				// reach the single-customer validators, and the account panel and account choice
				// are hidden or disabled. The length limit -1 is used for a free-length list,
				// while single mode uses 10 and 20.
				custNumField.setColumnName(null);
				custNumField.setDataSet(null);
				cardNumField.setDataSet(null);
				cardNumField.setColumnName(null);

				// Replacing the documents also discards any text typed before the switch, because
				// the new documents start empty.
				custNumField.setDocument(new DBPlainDocument(
						CharacterCase.upperCase, -1));
				cardNumField.setDocument(new DBPlainDocument(
						CharacterCase.upperCase, -1));

				// No account number is sent in multi mode, so the account combo is disabled.
				daSnCombo.setEnabled(false);
			} else {
				infoPanel.setVisible(true);
				// Rebinding restores the column listeners and the lookup buttons for
				// single-customer entry.
				custNumField.setDataSet(masterData);
				custNumField.setColumnName("CUST_NUM");
				cardNumField.setDataSet(masterData);
				cardNumField.setColumnName("CARD_NUM");

				// Returning to single mode limits the card field to 20 characters. This replaces
				// the length that applyInitialData took from the CARD_NUM column.
				custNumField.setDocument(new DBPlainDocument(
						CharacterCase.upperCase, 10));
				cardNumField.setDocument(new DBPlainDocument(
						CharacterCase.upperCase, 20));

				daSnCombo.setEnabled(true);
			}
		}
	}

     /**
      * 对账单抬头列自定义编辑监听类
      */
	private class OptionDataSetCardNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Runs when the card lookup is invoked. In single mode it returns the picked number as the
		 * new column value; in multi mode it writes the field text itself.
		 */
		public Variant customEdit(DataSet set, Column column) {
			// The frame is passed as parent, together with the current mode flag.
			RecordSet selected = CardSelectDialog.select(CustomerDaBillFrame.this,
					null, multiCheckBox.isSelected(), false);

			if (selected != null) {
			if (!multiCheckBox.isSelected()) {
				Variant value = new Variant(Variant.STRING);
				
				// get selected card record;
				cardRecord = selected.getRecord(0);
				value.setString(cardRecord.getField("CARD_NUM").getString());
				return value;

			} else {
				// get selected card numbers;
				ElementList elementList = new ElementList(cardNumField
						.getText());
				// Picked numbers are added to the list already in the field, so repeated picks
				// accumulate. The customer picker, by contrast, replaces its list.
				for (int i=0; i<selected.recordCount(); i++) {
					elementList.add(selected.getRecord(i).getField("CARD_NUM")
							.getString());
				}
				cardNumField.setText(elementList.toString());
				// In multi mode the column is unbound, so null is returned and the text set just
				// above is what the refresh action reads.
				return null;
			}
			} else {
				return null;
			}
		}
	}

     /**
      * 对账单抬头列值改变监听类
      */
	private class OptionDataSetCardNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Applies a card to the options. It finds the card's record, checks that the record
		 * belongs to the current owner, then copies its customer and account into masterData. An
		 * exception thrown here rejects the entered value.
		 */
		public void validate(DataSet set, Column column, Variant toValue)
				throws Exception {
			// Empty input and multi-customer mode skip all checks. In multi mode the field holds a
			// list of numbers, not a single card.
			if (toValue.getString().length() == 0
					|| multiCheckBox.isSelected()) {
				return;
			}

			// The lookup is skipped when the card picker already stored a record with the same
			// number. Typed numbers are checked with checkUsable, and the first returned record is
			// used.
			if (cardRecord == null
					|| !cardRecord.getField("CARD_NUM").getString().equals(
							toValue.getString())) {
				// Typed numbers, and picked cards whose number was edited afterwards, are checked
				// on the server with checkUsable.
				Card card = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Card.class);
				VariantHolder out_params = new VariantHolder();
				out_params.value = new TransientRecordSet();
				VariantHolder out_message = new VariantHolder();
				try {
					if (!card.checkUsable(toValue.getString(), out_params,
							out_message))
						throw new Exception((String) out_message.value);
					cardRecord = ((RecordSet) out_params.value).getRecord(0);
				} catch (Exception ex) {
					// The server message is rethrown tied to the column and the card field, so it
					// is reported against that input.
					throw new DataAwareException(1004,
							ex.getMessage(), column, cardNumField);
				}
			}
			
			// check card scope
			if (!cardRecord.getField("OWNER_ID").isNull()
					&& cardRecord.getField("OWNER_ID").getNumber()
							.compareTo(Global.GLOBAL_ID) != 0
					&& cardRecord.getField("OWNER_ID").getNumber().compareTo(
							set.getBigDecimal("OWNER_ID")) != 0) {
				// Cleared so that a later card entry is looked up again instead of reusing the
				// rejected record.
				cardRecord = null;
				// Reached only when the card has an owner that is neither Global.GLOBAL_ID nor the
				// option's owner. For example, a card of owner 7 fails under owner 9, but passes
				// under owner 7 or when the card has no owner. The entered number fills the
				// message.
				throw new Exception(MessageFormat.format(resources.getString("MSG_CARD_EXCEEDS_SCOPE"), toValue.getString()));
			}


			// A card without a customer nulls CUST_ID. loadDepositAccount then receives a null
			// customer id below.
			if (cardRecord.getField("CUST_ID").isNull()) {
				set.setAssignedNull("CUST_ID");
			} else {
				set.setBigDecimal("CUST_ID", cardRecord.getField("CUST_ID").getNumber());
			}
			// This assignment fires the customer number listener, which returns at once because
			// cardRecord is still set. CUST_NAME is therefore not filled on this path.
			set.setString("CUST_NUM", cardRecord.getField("CUST_NUM").getString());
			// Java groups this as (DA_ID and DA_SN both present) OR (card has no customer). A card
			// with no customer always takes this branch, so one account is loaded by DA_SN with a
			// null customer id. Otherwise every account of the customer is listed so the user can
			// pick one.
			try {
			if (!cardRecord.getField("DA_ID").isNull()
					&& !cardRecord.getField("DA_SN").isNull()
					|| cardRecord.getField("CUST_ID").isNull()) {
				// DA_ID is taken from the card here and set again by loadDepositAccount from the
				// loaded account.
				set.setBigDecimal("DA_ID", cardRecord.getField("DA_ID").getNumber());
				set.setBigDecimal("DA_SN", cardRecord.getField("DA_SN").getNumber());
				loadDepositAccount(set.isNull("CUST_ID")?null:set.getBigDecimal("CUST_ID"), set.getBigDecimal("OWNER_ID"), set.getBigDecimal("DA_SN"));
			} else {
				// Fills the combo with this customer's accounts so the user can pick one.
				loadDepositAccounts(set.getBigDecimal("CUST_ID"), set.getBigDecimal("OWNER_ID"));
			}
			} finally {
			// Must run after the CUST_NUM and DA_SN assignments above. The change listeners on
			// those columns return early while cardRecord is non-null, so they do not query the
			// customer again or reload accounts over what the card already set.
			cardRecord = null;
			}
		}
	}

     /**
      * 对账单抬头客户编号列值改变监听类
      */
	private class OptionDataSetCustNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Resolves a typed or picked customer number within the current owner and resets the
		 * account selection.
		 */
		public void validate(DataSet set, Column column, Variant toValue) {
			// Skipped while a card is being applied, because the card listener fills the customer
			// itself. Also skipped in multi mode.
			if ((cardRecord != null) || multiCheckBox.isSelected()) {
				return;
			}

			// Clearing the customer number also clears the name, the account and the account
			// choices, so no stale account stays selected.
			if (toValue.getString().length() == 0) {
				set.setAssignedNull("CUST_ID");
				set.setAssignedNull("CUST_NAME");
				set.setAssignedNull("DA_ID");
				set.setAssignedNull("DA_SN");
				accountDataSet.empty();
				daSnCombo.removeAllItems();
			} else {
				// A record kept by the picker is reused when its number matches. Otherwise the
				// customer is fetched by number within the current owner.
				if (customerRecord == null
						|| !customerRecord.getField("CUST_NUM").getString()
								.equals(toValue.getString())) {
					// Customer.get is given the number and the owner as keys. Only record set 0 is
					// allocated, and only its first record is read.
					Customer customer = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(Customer.class);
					VariantHolder out_params = new VariantHolder();

					RecordSet[] recordSets = new RecordSet[4];
					recordSets[0] = new TransientRecordSet();
					out_params.value = recordSets;
					VariantHolder out_message = new VariantHolder();
					try {
						if (!customer.get(new Object[] {
								toValue.getString(),
								set.getBigDecimal("OWNER_ID")},
								out_params, out_message))
							throw new Exception((String) out_message.value);
						customerRecord = ((RecordSet[]) out_params.value)[0]
								.getRecord(0);
					} catch (Exception ex) {
						// The error is tied to custNumViewField in the info panel.
						throw new DataAwareException(1004,
								ex.getMessage(), column, custNumViewField);
					}
				}

				set.setBigDecimal("CUST_ID", customerRecord.getField("CUST_ID")
						.getNumber());
				set.setString("CUST_NAME", customerRecord.getField("CUST_NAME")
						.getString());
				// A new customer invalidates any chosen account. The account list is reloaded for
				// the user to pick again.
				set.setAssignedNull("DA_ID");
				set.setAssignedNull("DA_SN");

				// Reset so that the next typed number is looked up again.
				customerRecord = null;
				// The info panel is emptied because no account is chosen yet.
				accountDataSet.empty();
				loadDepositAccounts(
						set.getBigDecimal("CUST_ID"), set
								.getBigDecimal("OWNER_ID"));
			}
		}
	}

	private class OptionDataSetCustNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * In single mode the picked number becomes the column value, and its record is kept for
		 * the validate listener. In multi mode the field text and both id arrays are replaced by
		 * the pick, and null is returned.
		 */
		public Variant customEdit(DataSet dataSet, Column col) {

			RecordSet selected = CustomerSelectDialog.select(
					CustomerDaBillFrame.this, null, multiCheckBox.isSelected(), false);

			if (selected != null) {
				if (!multiCheckBox.isSelected()) {
					Variant value = new Variant();
					// Read by the customer number validate listener when the returned value is
					// applied.
					customerRecord = selected.getRecord(0);

					value.setString(customerRecord.getField("CUST_NUM")
							.getString());
					return value;
				} else {
					ElementList elementList = new ElementList();
					ElementList custElementList = new ElementList();
					// Replaced on every multi selection instead of merged, so the ids sent with
					// the bill are those of the last pick only.
					custIds = new BigDecimal[selected.recordCount()];
					custNums = new String[selected.recordCount()];
					for (int i=0; i<selected.recordCount(); i++) {
						custNums[i] = selected.getRecord(i).getField("CUST_NUM").getString();
						elementList.add(selected.getRecord(i).getField("CUST_NUM").getString());
						custElementList.add(selected.getRecord(i).getField("CUST_ID").getNumber().toString());
						custIds[i]  = selected.getRecord(i).getField("CUST_ID").getNumber();
					}

					// The text is set directly because the field is unbound in multi mode.
					custNumField.setText(elementList.toString());
				}
			}
			// Also returned when the picker gives no result, so the column keeps its value.
			return null;
		}
	}


     /**
      * 对账单抬头存款账户号值改变监听类
      */
	private class OptionDataSetDaSnColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Loads the chosen account into the info panel, and loadDepositAccount sets DA_ID. Any
		 * failure there clears DA_SN and is reported against the account field.
		 */
		public void validate(DataSet set, Column column, Variant toValue) {
			// Ignored while a card is being applied, because the card path loads the account
			// itself.
			if (cardRecord != null)
				return;

			// Without an account number, customer or owner, no account can be fetched, so the
			// selection and the info panel are cleared.
			if (toValue.isNull() || set.isNull("CUST_ID")
					|| set.isNull("OWNER_ID")) {
				set.setAssignedNull("DA_SN");
				accountDataSet.empty();
				return;
			}

			// The typed or chosen account number is looked up under the customer and owner already
			// held in masterData.
			loadDepositAccount(set.getBigDecimal("CUST_ID"), set
					.getBigDecimal("OWNER_ID"), toValue.getBigDecimal());
		}
	}

     /**
      * 对账单抬头组织层级列值改变监听类
      */
	private class OptionDataSetUnitHierIdColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Uses changed rather than validate, so it runs after UNIT_HIER_ID already holds the new
		 * value.
		 */
		public void changed(DataSet set, Column column, Variant toValue) {
			// An empty hierarchy falls back to the owner from the session environment. Otherwise
			// the owner is the ROOT_UNIT_ID of the matching hierarchy row.
			if (toValue.getString().length() == 0) {
				toValue.setNull(1);
				set.setBigDecimal("OWNER_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"));
			} else {
				// A one-column DataRow is the search key for locate. The cursor of unitHierDataSet
				// moves to the matching row, and that row's ROOT_UNIT_ID is read.
				DataRow lookupRow = new DataRow(unitHierDataSet,
						"UNIT_HIER_ID");

				lookupRow.setString("UNIT_HIER_ID", toValue.getString());
				unitHierDataSet.locate(lookupRow, Locate.FIRST);
				set.setBigDecimal("OWNER_ID", unitHierDataSet.getBigDecimal(
						"ROOT_UNIT_ID"));
			}

			// Changing the owner invalidates any card, customer and account chosen under the
			// previous owner.
			set.setAssignedNull("CARD_NUM");
			// Clearing the customer id as well means the customer and account listeners have
			// nothing left from the old owner to look up against.
			set.setAssignedNull("CUST_ID");

			set.setAssignedNull("CUST_NUM");
			set.setAssignedNull("DA_SN");
			set.setAssignedNull("DA_ID");
		}
	}

     /**
      * 对账单点击事件转到单据
      */
	private class TxTableMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			// A double click opens the source document of the current row. The check on
			// getRowCount skips an empty statement.
			if (e.getClickCount() >= 2 && txDataSet.getRowCount() > 0) {
				// The document type, and the key pair of document unit id and document number, are
				// read from the current row of txDataSet.
				DocHelper.showByKey(CustomerDaBillFrame.this, txDataSet
						.getString("DOC_TYPE"), new Object[] {
						txDataSet.getBigDecimal("DOC_UNIT_ID"),
						txDataSet.getString("DOC_NUM") });
			}
		}
	}

	/**
	 * Handles the frame's life cycle: a one-time reference load on open, a worker stop on closing,
	 * and disposal of a hosting window once closed.
	 */
	private class ThisInternalFrameListener extends
			javax.swing.event.InternalFrameAdapter {

		public void internalFrameOpened(javax.swing.event.InternalFrameEvent e) {
			// The reference data is loaded only once. firstOpen is cleared in the hook, so only
			// after a successful load.
			if (!firstOpen)
				return;

			// While the worker runs, progress is shown in westPanel and the toolbar and centre
			// panel are blocked.
			wireWorker.attachDesktop(getTitle(), 3, westPanel,
					new Component[] { toolBar, centerPanel });
			// The remote calls run in the worker body and their result is applied in the hook, so
			// the data sets are filled only after all calls finish.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return fetchInitialData();
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					firstOpen = false;
					// Also sets the default hierarchy and any preset customer, which fires the
					// option listeners.
					applyInitialData(result);
				}
			});
			// Runs the load, with the toolbar and centre panel blocked as set up by attachDesktop
			// above.
			wireWorker.start();
		}

		public void internalFrameClosing(javax.swing.event.InternalFrameEvent e) {
			// The running query is interrupted before the frame is disposed, so a late result does
			// not reach a closed frame.
			wireWorker.interrupt();
			// Needed because DO_NOTHING_ON_CLOSE stops the frame from closing by itself.
			dispose();
		}

		public void internalFrameClosed(javax.swing.event.InternalFrameEvent e) {
			// When the toolbar's top-level ancestor is a Window, that window is disposed as well.
			Container parent = toolBar.getTopLevelAncestor();

			if (parent instanceof java.awt.Window) {
				((java.awt.Window) parent).dispose();
			}
		}
	}

	/**
	 * Index 0 holds customer grades, 1 document types, 2 deposit service scopes and 3 the preset
	 * customer. Index 3 stays null when no ids were passed or the lookup fails.
	 */
	private Object fetchInitialData() throws Exception {
		// Runs in the worker body, so every remote call here happens before applyInitialData
		// touches the data sets.
		RecordSet[] result = new RecordSet[4];

		result[0] = CustomerGradeHelper.getRecordSet();
		result[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
		// The deposit service scopes provide the rows for the hierarchy choice.
		result[2] = CustomerServiceScopeHelper.getRecordSet(null, CustomerServiceScopeHelper.BUSINESS_DEPOSIT);
		
		if (custId != null && ownerId != null) {
			Customer customer = new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(Customer.class);
			VariantHolder out_params = new VariantHolder();
			VariantHolder out_message = new VariantHolder();
			
			// The keys here are the customer id and the owner. The customer number listener
			// instead passes the customer number and the owner.
			Object[] keys = new Object[] {custId, ownerId};
					
			// Three slots are allocated here and four in the listener. In both places only slot 0
			// is allocated and read.
			RecordSet[] recordSets = new RecordSet[3];
			recordSets[0] = new TransientRecordSet();
			out_params.value = recordSets;
			// A false return is not reported here. The preset customer is simply skipped.
			if (customer.get(keys, out_params, out_message)) {
				result[3] = ((RecordSet[])out_params.value)[0];
			}
		}

		return result;
	}

	/**
	 * Runs in the hook on the array from fetchInitialData. The order of the assignments matters,
	 * because each masterData assignment can fire a column listener.
	 */
	private void applyInitialData(Object data) {
		RecordSet[] result = (RecordSet[]) data;

		// Each reference set is loaded before masterData is touched, so the pick lists can resolve
		// the values assigned below.
		DataSetHelper.loadFromRecordSet(gradeDataSet, result[0]);
		DataSetHelper.loadFromRecordSet(docTypeDataSet, result[1]);
		DataSetHelper.loadFromRecordSet(unitHierDataSet, result[2]);
		// The first hierarchy row becomes the default. That assignment fires the hierarchy
		// listener, which sets the owner and clears the other options.
		if (!unitHierDataSet.isEmpty())
			masterData.setString("UNIT_HIER_ID", (unitHierDataSet
					.isNull("UNIT_HIER_ID")) ? null : unitHierDataSet
					.getString("UNIT_HIER_ID"));
		
		// A customer passed through show overrides the default hierarchy, owner and customer. Its
		// record is also shown in the account panel.
		if (result[3] != null) {
			// Setting UNIT_HIER_ID fires the hierarchy listener, which sets OWNER_ID from that
			// hierarchy and clears CUST_ID. OWNER_ID and CUST_ID must therefore be assigned after
			// this line.
			masterData.setString("UNIT_HIER_ID", result[3].getRecord(0).getField("UNIT_HIER_ID").getString());
			masterData.setBigDecimal("OWNER_ID", result[3].getRecord(0).getField("OWNER_ID").getNumber());
			masterData.setBigDecimal("CUST_ID", result[3].getRecord(0).getField("CUST_ID").getNumber());
			
			// Only the info panel shows the preset customer. CUST_NUM in masterData is not set
			// here.
			DataSetHelper.loadFromRecordSet(accountDataSet, result[3]);
		}

		// The card field length and case follow the CARD_NUM column metadata once it is known.
		cardNumField.setDocument(new DBPlainDocument(masterData.getColumn(
				"CARD_NUM").getCharacterCase(), masterData.getColumn(
				"CARD_NUM").getPrecision()));
	}

	/**
	 * Refills the account choices for one customer under one owner. A missing id only empties the
	 * list.
	 */
	private void loadDepositAccounts(BigDecimal custId, BigDecimal ownerId) {
		if (custId == null || ownerId == null) {
			// Cleared when an id is missing, so accounts of an earlier customer do not stay
			// listed.
			daSnCombo.removeAllItems(); 
			return;
		}

		try {
			DepositAccount depositAccount = new RMIProxy(
					Consumer.getDefaultConsumer().getSession()).newStub(DepositAccount.class);

			VariantHolder out_params = new VariantHolder();
			out_params.value = new TransientRecordSet();
			VariantHolder out_message = new VariantHolder();
			// Asks the server for every account of this customer under this owner.
			if (!depositAccount.listByCustomer(custId, ownerId, out_params,
					out_message))
				throw new Exception((String) out_message.value);

			// Cleared only after a successful call, so a failure leaves the old list in place.
			daSnCombo.removeAllItems();
			RecordSet result = (RecordSet) out_params.value;
			for (int i=0; i<result.recordCount(); i++) {
				// Items are DA_SN numbers. When one is chosen, the account listener resolves it to
				// DA_ID through loadDepositAccount.
				daSnCombo.addItem(result.getRecord(i).getField("DA_SN").getNumber());
			}
		} catch (Exception ex) {
			// Server failures surface as unchecked exceptions carrying only the message text.
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Loads one account into the info panel and copies its DA_ID into the options. On failure the
	 * account number is cleared and the error is tied to the DA_SN column.
	 */
	private void loadDepositAccount(BigDecimal custId, BigDecimal ownerId,
			BigDecimal daSn) {

		DepositAccount depositAccount = new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(DepositAccount.class);

		VariantHolder out_params = new VariantHolder();
		VariantHolder out_message = new VariantHolder();
		// custId may be null on the card path, for a card that has no customer.
		Object[] params = new Object[] { custId, ownerId, daSn };
		out_params.value = new TransientRecordSet();

		try {
			if (!depositAccount.get(params, out_params, out_message))
				throw new RemoteException((String) out_message.value);

			// Emptied first, so the panel shows only the account just loaded.
			accountDataSet.empty();
			DataSetHelper.loadFromRecordSet(accountDataSet,
					(RecordSet) out_params.value);
			// DA_ID is copied from the current row of the freshly loaded account set. The refresh
			// action sends it in single mode.
			masterData.setBigDecimal("DA_ID", accountDataSet.getBigDecimal(
					"DA_ID"));
		} catch (Exception ex) {
			// Clearing DA_SN means the rejected number does not stay selected in the options.
			masterData.setAssignedNull("DA_SN");
			throw new DataAwareException(1004, ex
					.getMessage(), masterData.getColumn("DA_SN"), daSnField);
		}
	}

	/**
	 * Creates the data sets before the controls that bind to them, attaching the column listeners
	 * before each set is opened. It then lays out the toolbar, option panel, info panel,
	 * transaction table and summary panel.
	 */
	private void buildUi() throws Exception {
		gradeDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
		summaryDataSet = new StorageDataSet();

		// All ten summary columns are BIGDECIMAL with precision 12 and scale 2, so each total
		// holds up to two decimal places.
		Column summaryDataSet_INIT_BAL = new Column();
		summaryDataSet_INIT_BAL.setPrecision(12);
		summaryDataSet_INIT_BAL.setScale(2);
		summaryDataSet_INIT_BAL.setDataType(Variant.BIGDECIMAL);
		summaryDataSet_INIT_BAL.setColumnName("INIT_BAL");
		Column summaryDataSet_TTL_DEP_VAL = new Column();
		summaryDataSet_TTL_DEP_VAL.setPrecision(12);
		summaryDataSet_TTL_DEP_VAL.setScale(2);
		summaryDataSet_TTL_DEP_VAL.setDataType(Variant.BIGDECIMAL);
		summaryDataSet_TTL_DEP_VAL.setColumnName("TTL_DEP_VAL");
		Column summaryDataSet_TTL_PAY_VAL = new Column();
		summaryDataSet_TTL_PAY_VAL.setPrecision(12);
		summaryDataSet_TTL_PAY_VAL.setScale(2);
		summaryDataSet_TTL_PAY_VAL.setDataType(Variant.BIGDECIMAL);
		summaryDataSet_TTL_PAY_VAL.setColumnName("TTL_PAY_VAL");
		Column summaryDataSet_END_BAL = new Column();
		summaryDataSet_END_BAL.setPrecision(12);
		summaryDataSet_END_BAL.setScale(2);
		summaryDataSet_END_BAL.setDataType(Variant.BIGDECIMAL);
		summaryDataSet_END_BAL.setColumnName("END_BAL");
		Column summaryDataSet_CUR_BAL = new Column();
		summaryDataSet_CUR_BAL.setPrecision(12);
		summaryDataSet_CUR_BAL.setScale(2);
		summaryDataSet_CUR_BAL.setDataType(Variant.BIGDECIMAL);
		summaryDataSet_CUR_BAL.setColumnName("CUR_BAL");
		Column summaryDataSet_INIT_EGC = new Column();
		summaryDataSet_INIT_EGC.setPrecision(12);
		summaryDataSet_INIT_EGC.setScale(2);
		summaryDataSet_INIT_EGC.setDataType(Variant.BIGDECIMAL);
		summaryDataSet_INIT_EGC.setColumnName("INIT_EGC");
		Column summaryDataSet_TTL_PS_VAL = new Column();
		summaryDataSet_TTL_PS_VAL.setPrecision(12);
		summaryDataSet_TTL_PS_VAL.setScale(2);
		summaryDataSet_TTL_PS_VAL.setDataType(Variant.BIGDECIMAL);
		summaryDataSet_TTL_PS_VAL.setColumnName("TTL_PS_VAL");
		Column summaryDataSet_TTL_USE_VAL = new Column();
		summaryDataSet_TTL_USE_VAL.setPrecision(12);
		summaryDataSet_TTL_USE_VAL.setScale(2);
		summaryDataSet_TTL_USE_VAL.setDataType(Variant.BIGDECIMAL);
		summaryDataSet_TTL_USE_VAL.setColumnName("TTL_USE_VAL");
		Column summaryDataSet_END_EGC = new Column();
		summaryDataSet_END_EGC.setPrecision(12);
		summaryDataSet_END_EGC.setScale(2);
		summaryDataSet_END_EGC.setDataType(Variant.BIGDECIMAL);
		summaryDataSet_END_EGC.setColumnName("END_EGC");
		Column summaryDataSet_CUR_EGC = new Column();
		summaryDataSet_CUR_EGC.setPrecision(12);
		summaryDataSet_CUR_EGC.setScale(2);
		summaryDataSet_CUR_EGC.setDataType(Variant.BIGDECIMAL);
		summaryDataSet_CUR_EGC.setColumnName("CUR_EGC");
		summaryDataSet.setColumns(new Column[] { summaryDataSet_INIT_BAL,
				summaryDataSet_TTL_DEP_VAL, summaryDataSet_TTL_PAY_VAL,
				summaryDataSet_END_BAL, summaryDataSet_CUR_BAL,
				summaryDataSet_INIT_EGC, summaryDataSet_TTL_PS_VAL,
				summaryDataSet_TTL_USE_VAL, summaryDataSet_END_EGC,
				summaryDataSet_CUR_EGC });
		// Opened empty. The refresh hook fills it from record set 1.
		summaryDataSet.open();

		// No columns are declared here. It is filled from the DOC_TYPE code list in
		// applyInitialData.
		docTypeDataSet = new StorageDataSet();

		txDataSet = new StorageDataSet();
		// Statement rows are display only, so edits in the table are blocked.
		txDataSet.setEditable(false);
		Column txDataSet_UNIT_ID = new Column();
		txDataSet_UNIT_ID.setVisible(0);
		txDataSet_UNIT_ID.setModel("DA_TX.UNIT_ID");
		Column txDataSet_UNIT_CODE = new Column();
		txDataSet_UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
		Column txDataSet_UNIT_NAME = new Column();
		txDataSet_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
		Column txDataSet_DA_TX_ID = new Column();
		txDataSet_DA_TX_ID.setVisible(0);
		txDataSet_DA_TX_ID.setModel("DA_TX.DA_TX_ID");
		Column txDataSet_FSCL_DATE = new Column();
		txDataSet_FSCL_DATE.setModel("DA_TX.FSCL_DATE");
		Column txDataSet_TX_TIME = new Column();
		txDataSet_TX_TIME.setModel("DA_TX.TX_TIME");
		Column txDataSet_DA_ID = new Column();
		txDataSet_DA_ID.setVisible(0);
		txDataSet_DA_ID.setModel("DA_TX.DA_ID");
		Column txDataSet_DA_SN = new Column();
		txDataSet_DA_SN.setModel("DA.DA_SN");
		Column txDataSet_CARD_NUM = new Column();
		txDataSet_CARD_NUM.setModel("DA_TX.CARD_NUM");
		Column txDataSet_DOC_TYPE = new Column();
		txDataSet_DOC_TYPE.setVisible(0);
		txDataSet_DOC_TYPE.setModel("DA_TX.DOC_TYPE");
		// Shows the DESCRIPTION of the docTypeDataSet row whose CODE equals this row's DOC_TYPE.
		Column txDataSet_DOC_TYPE_DESC = new Column();
		txDataSet_DOC_TYPE_DESC.setPickList(new PickListDescriptor(
				docTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DOC_TYPE" },
				"DESCRIPTION", true));
		txDataSet_DOC_TYPE_DESC.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		Column txDataSet_DOC_UNIT_ID = new Column();
		txDataSet_DOC_UNIT_ID.setVisible(0);
		txDataSet_DOC_UNIT_ID.setModel("DA_TX.DOC_UNIT_ID");
		Column txDataSet_DOC_NUM = new Column();
		txDataSet_DOC_NUM.setModel("DA_TX.DOC_NUM");
		Column txDataSet_EGC_SN = new Column();
		txDataSet_EGC_SN.setModel("DA_TX.EGC_SN");
		Column txDataSet_DEP_VAL = new Column();
		txDataSet_DEP_VAL.setModel("DA_TX.DEP_VAL");
		Column txDataSet_PAY_VAL = new Column();
		txDataSet_PAY_VAL.setModel("DA_TX.PAY_VAL");
		Column txDataSet_REMARKS = new Column();
		txDataSet_REMARKS.setModel("DA_TX.REMARKS");
		txDataSet.setColumns(new Column[] { txDataSet_UNIT_ID,
				txDataSet_UNIT_CODE, txDataSet_UNIT_NAME, txDataSet_DA_TX_ID,
				txDataSet_FSCL_DATE, txDataSet_TX_TIME, txDataSet_DA_ID,
				txDataSet_DA_SN, txDataSet_CARD_NUM, txDataSet_DOC_TYPE,
				txDataSet_DOC_TYPE_DESC, txDataSet_DOC_UNIT_ID,
				txDataSet_DOC_NUM, txDataSet_EGC_SN, txDataSet_DEP_VAL,
				txDataSet_PAY_VAL, txDataSet_REMARKS });
		// Opened empty. Each successful refresh empties it and reloads it from record set 0.
		txDataSet.open();
		masterData = new StorageDataSet();
		// Each option column gets its listeners before masterData is opened.
		Column masterData_UNIT_HIER_ID = new Column();
		masterData_UNIT_HIER_ID.addColumnChangeListener(new OptionDataSetUnitHierIdColumnChangeListener());
		masterData_UNIT_HIER_ID.setModel("CUST.UNIT_HIER_ID");
		// UNIT_HIER_NAME is a pick list over unitHierDataSet. Choosing a name writes the matching
		// UNIT_HIER_ID, which fires the hierarchy listener.
		Column masterData_UNIT_HIER_NAME = new Column();
		masterData_UNIT_HIER_NAME
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						unitHierDataSet, new String[] { "UNIT_HIER_ID" },
						new String[] { "UNIT_HIER_NAME" },
						new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME",
						true));
		masterData_UNIT_HIER_NAME
				.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		// CARD_NUM pairs a custom editor, the card picker, with a validate listener that applies
		// the card.
		Column masterData_CARD_NUM = new Column();
		masterData_CARD_NUM.addColumnCustomEditListener(new OptionDataSetCardNumColumnCustomEditListener());
		masterData_CARD_NUM.addColumnChangeListener(new OptionDataSetCardNumColumnChangeListener());
		masterData_CARD_NUM.setModel("CARD.CARD_NUM");
		Column masterData_OWNER_ID = new Column();
		masterData_OWNER_ID.setModel("CUST.OWNER_ID");
		Column masterData_CUST_ID = new Column();
		masterData_CUST_ID.setModel("CUST.CUST_ID");
		Column masterData_CUST_NUM = new Column();
		// CUST_NUM uses the same pairing, with the customer picker and the customer number
		// listener.
		masterData_CUST_NUM.addColumnCustomEditListener(new OptionDataSetCustNumColumnCustomEditListener());
		masterData_CUST_NUM.addColumnChangeListener(new OptionDataSetCustNumColumnChangeListener());
		masterData_CUST_NUM.setModel("CUST.CUST_NUM");
		Column masterData_CUST_NAME = new Column();
		masterData_CUST_NAME.setModel("CUST.CUST_NAME");
		Column masterData_DA_ID = new Column();
		masterData_DA_ID.setVisible(0);
		masterData_DA_ID.setModel("DA.DA_ID");
		Column masterData_DA_SN = new Column();
		// DA_SN has only a change listener. Its values come from the account combo.
		masterData_DA_SN.addColumnChangeListener(new OptionDataSetDaSnColumnChangeListener());
		masterData_DA_SN.setModel("DA.DA_SN");
		// FROM_DATE and TO_DATE are declared, but the date pickers are not bound to them. Refresh
		// reads the pickers instead.
		Column masterData_FROM_DATE = new Column();
		masterData_FROM_DATE.setModel("FSCL_PERD.FROM_DATE");
		Column masterData_TO_DATE = new Column();
		masterData_TO_DATE.setModel("FSCL_PERD.TO_DATE");
		masterData.setColumns(new Column[] { masterData_UNIT_HIER_ID,
				masterData_UNIT_HIER_NAME, masterData_CARD_NUM,
				masterData_OWNER_ID, masterData_CUST_ID, masterData_CUST_NUM,
				masterData_CUST_NAME, masterData_DA_ID, masterData_DA_SN,
				masterData_FROM_DATE, masterData_TO_DATE });
		masterData.open();
		accountDataSet = new StorageDataSet();
		Column accountDataSet_CUST_ID = new Column();
		accountDataSet_CUST_ID.setModel("CUST.CUST_ID");
		Column accountDataSet_CUST_NUM = new Column();
		accountDataSet_CUST_NUM.setModel("CUST.CUST_NUM");
		Column accountDataSet_CUST_NAME = new Column();
		accountDataSet_CUST_NAME.setModel("CUST.CUST_NAME");
		Column accountDataSet_DA_ID = new Column();
		accountDataSet_DA_ID.setModel("DA.DA_ID");
		Column accountDataSet_DA_SN = new Column();
		accountDataSet_DA_SN.setModel("DA.DA_SN");
		Column accountDataSet_CUST_GRD = new Column();
		accountDataSet_CUST_GRD.setVisible(0);
		accountDataSet_CUST_GRD.setModel("CUST.CUST_GRD");
		// Grade name looked up in gradeDataSet by CUST_GRD.
		Column accountDataSet_CUST_GRD_NAME = new Column();
		accountDataSet_CUST_GRD_NAME
				.setPickList(new PickListDescriptor(gradeDataSet,
						new String[] { "CUST_GRD" },
						new String[] { "CUST_GRD_NAME" },
						new String[] { "CUST_GRD" }, "CUST_GRD_NAME", true));
		accountDataSet_CUST_GRD_NAME.setModel("CUST_GRD.CUST_GRD_NAME");
		// Renamed after setModel, so the column is addressed as CUST_GRD_DESC.
		accountDataSet_CUST_GRD_NAME.setColumnName("CUST_GRD_DESC");
		accountDataSet.setColumns(new Column[] { accountDataSet_CUST_ID,
				accountDataSet_CUST_NUM, accountDataSet_CUST_NAME,
				accountDataSet_DA_ID, accountDataSet_DA_SN,
				accountDataSet_CUST_GRD, accountDataSet_CUST_GRD_NAME });
		// Opened empty. It is filled only when an account is loaded, a preset customer arrives, or
		// a refresh succeeds.
		accountDataSet.open();
		this.getContentPane().setLayout(new BorderLayout());
		// Closing is handled by ThisInternalFrameListener, which stops the worker before disposing
		// the frame.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		this.setTitle(DataModel.getDefault().getCaption("CUSTOMER_DA_BILL"));
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(toolBar, "North");
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setAction leaves an icon-only button. The action's short
		// description stays as the tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);
		toolBar.addSeparator();
		multiCheckBox = new JCheckBox();
		// The label is built from MULTI_OBJECT with the customer caption as its argument.
		multiCheckBox.setText(MessageFormat.format(DataModel.getDefault().
				getCaption("MULTI_OBJECT"), DataModel.getDefault().getCaption("CUST")));
		// The listener rebinds the fields each time the box is clicked.
		multiCheckBox.addActionListener(new MultiCustomerCheckActionListener());
		toolBar.add(multiCheckBox);
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(centerPanel, "Center");
		northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());
		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		centerPanel.add(contentPanel, "Center");
		contentPanel.add(northPanel, "North");
		// Option grid: row 0 holds hierarchy, customer and card, and row 2 holds account number,
		// from date and to date. Each label sits one column to the left of its field.
		optionPanel = new JPanel();
		{
			// Rows 1 and 3, and columns 0, 3, 6 and 9, are fixed 5-pixel gaps between the label
			// and field pairs placed in the other cells.
			int[] rowHeights = new int[4];
			rowHeights[1] = 5;
			rowHeights[3] = 5;
			GridBagLayout layout = new GridBagLayout();
			layout.rowHeights = rowHeights;
			int[] columnWidths = new int[10];
			columnWidths[0] = 5;
			columnWidths[3] = 5;
			columnWidths[6] = 5;
			columnWidths[9] = 5;
			layout.columnWidths = columnWidths;
			optionPanel.setLayout(layout);
		}
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		northPanel.add(optionPanel, "North");
		cardPanel = new JPanel();
		cardPanel.setLayout(new BorderLayout());
		// The card field and its find button share one cell at column 8, to the right of the label
		// at column 7.
		optionPanel.add(cardPanel, new GridBagConstraints(8, 0, 1, 1, 0d, 0d,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		cardNumField = new JdbTextField();
		cardNumField.setColumns(10);
		// Bound in single mode, so typed numbers reach the card validate listener.
		cardNumField.setDataSet(masterData);
		cardNumField.setColumnName("CARD_NUM");
		cardPanel.add(cardNumField);
		cardFindButton = new JdbButton();
		// The find button is bound to the same CARD_NUM column as the field beside it.
		cardFindButton.setDataSet(masterData);
		cardFindButton.setColumnName("CARD_NUM");
		cardFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		cardFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/"
								+ "find.png")));
		cardPanel.add(cardFindButton, BorderLayout.EAST);

		custPanel = new JPanel();
		custPanel.setLayout(new BorderLayout());
		// The customer field and its find button share column 5, to the right of the label at
		// column 4.
		optionPanel.add(custPanel, new GridBagConstraints(5, 0, 1, 1, 0d, 0d,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
    custNumField = new JdbTextField();
    custNumField.setColumnName("CUST_NUM");
    // Bound in single mode, so typed numbers reach the customer number validate listener.
    custNumField.setDataSet(masterData);
    custNumField.setColumns(10);
    custPanel.add(custNumField);

    custFindButton = new JdbButton();
    custFindButton.setColumnName("CUST_NUM");
    custFindButton.setDataSet(masterData);
    custFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    custFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/" + "find.png")));
    custPanel.add(custFindButton, BorderLayout.EAST);

    optionSpacerPanel = new JPanel();
    // The only column with weight 1, so extra width goes here and the fields keep their size.
    optionPanel.add(optionSpacerPanel, new GridBagConstraints(9, 0, 1, 1, 1d, 0d,
           GridBagConstraints.CENTER,
           GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    unitHierLabel = new JLabel();
    optionPanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0d, 0d,
         GridBagConstraints.WEST,
         GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    unitHierCombo = new JdbComboBox();
    unitHierCombo.setDataSet(masterData);
    // A ten-character prototype fixes the combo width regardless of the hierarchy names.
    unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    unitHierCombo.setColumnName("UNIT_HIER_NAME");

    optionPanel.add(unitHierCombo, new GridBagConstraints(2, 0, 1, 1, 0d, 0d,
         GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
			fromDateLabel = new JLabel();
			// The from date, to date and account labels use the activeCaption colour, while the
			// other option labels keep the default.
			fromDateLabel.setForeground(SystemColor.activeCaption);
			fromDateLabel.setText(DataModel.getDefault().getLabel("FSCL_PERD."
					+ "FROM_DATE"));
			optionPanel.add(fromDateLabel, new GridBagConstraints(4, 2, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			// Left unbound. Refresh rejects the query while either picker has no date.
			fromDatePicker = new JDatePicker();
			optionPanel.add(fromDatePicker, new GridBagConstraints(5, 2, 1, 1,
					0d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			toDateLabel = new JLabel();
			toDateLabel.setForeground(SystemColor.activeCaption);
			toDateLabel.setText(DataModel.getDefault().getLabel("FSCL_PERD."
					+ "TO_DATE"));
			optionPanel.add(toDateLabel, new GridBagConstraints(7, 2, 1, 1, 0d,
					0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			toDatePicker = new JDatePicker();
			optionPanel.add(toDatePicker, new GridBagConstraints(8, 2, 1, 1,
					0d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			cardNumLabel = new JLabel();
			optionPanel.add(cardNumLabel, new GridBagConstraints(7, 0, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			cardNumLabel.setText(DataModel.getDefault().getLabel("CARD."
					+ "CARD_NUM"));
			custNumHeaderLabel = new JLabel();
			optionPanel.add(custNumHeaderLabel, new GridBagConstraints(4, 0, 1,
					1, 0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			custNumHeaderLabel.setText(DataModel.getDefault().getLabel(
					"CUST.CUST_NUM"));
			daSnHeaderLabel = new JLabel();
			daSnHeaderLabel.setForeground(SystemColor.activeCaption);
			daSnHeaderLabel.setText(DataModel.getDefault().getLabel("DA.DA_SN"));
			optionPanel.add(daSnHeaderLabel, new GridBagConstraints(1, 2, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			daSnCombo = new JdbComboBox();
			daSnCombo.setDataSet(masterData);
			daSnCombo.setColumnName("DA_SN");
			// Editable, so an account number can also be typed. The value still goes through the
			// account listener.
			daSnCombo.setEditable(true);
			daSnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
					8));
			optionPanel.add(daSnCombo, new GridBagConstraints(2, 2, 1, 1, 0d,
					0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			// Same gap scheme as the option panel, with a single content row.
			infoPanel = new JPanel();
			{
				int[] rowHeights = new int[2];
				rowHeights[1] = 5;
				GridBagLayout layout = new GridBagLayout();
				layout.rowHeights = rowHeights;
				int[] columnWidths = new int[10];
				columnWidths[0] = 5;
				columnWidths[3] = 5;
				columnWidths[6] = 5;
				columnWidths[9] = 5;
				layout.columnWidths = columnWidths;
				infoPanel.setLayout(layout);
			}
			infoPanel.setBorder(new TitledBorder(null, MessageFormat
					.format(DataModel.getDefault().getCaption("INFO_OF"),
							DataModel.getDefault().getCaption("DA")),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			// Placed below the option panel. The multi-mode switch hides it.
			northPanel.add(infoPanel, "South");
			custNumLabel = new JLabel();
			custNumLabel.setText(DataModel.getDefault().getLabel("CUST." + "CUST_NUM"));
			infoPanel.add(custNumLabel, new GridBagConstraints(1, 0, 1, 1, 0d,
					0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			custNumViewField = new JdbTextField();
			// Read-only view of accountDataSet, so nothing typed here reaches masterData.
			custNumViewField.setEditable(false);
			custNumViewField.setDataSet(accountDataSet);
			custNumViewField.setColumnName("CUST_NUM");
			custNumViewField.setColumns(10);
			infoPanel.add(custNumViewField, new GridBagConstraints(2, 0, 1, 1,
					0d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			custNameLabel = new JLabel();
			custNameLabel.setText(DataModel.getDefault().getLabel("CUST."
					+ "CUST_NAME"));
			infoPanel.add(custNameLabel, new GridBagConstraints(4, 0, 1, 1, 0d,
					0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			custNameField = new JdbTextField();
			custNameField.setEditable(false);
			custNameField.setDataSet(accountDataSet);
			custNameField.setColumnName("CUST_NAME");
			custNameField.setColumns(8);
			infoPanel.add(custNameField, new GridBagConstraints(5, 0, 1, 1, 0d,
					0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			daSnLabel = new JLabel();
			daSnLabel.setText(DataModel.getDefault().getLabel("DA.DA_SN"));
			infoPanel.add(daSnLabel, new GridBagConstraints(7, 0, 1, 1, 0d, 0d,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			daSnField = new JdbTextField();
			daSnField.setEditable(false);
			daSnField.setDataSet(accountDataSet);
			daSnField.setColumnName("DA_SN");
			daSnField.setColumns(8);
			infoPanel.add(daSnField, new GridBagConstraints(8, 0, 1, 1, 0d, 0d,
					GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			// Takes the spare width, as the spacer in the option panel does.
			infoSpacerPanel = new JPanel();
			infoPanel.add(infoSpacerPanel, new GridBagConstraints(9, 0, 1, 1,
					1d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			txTablePanel = new JPanel();
			txTablePanel.setBorder(new TitledBorder(null, DataModel
					.getDefault().getCaption("DA_TX"),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			txTablePanel.setLayout(new BorderLayout());
			contentPanel.add(txTablePanel, "Center");
			txScrollPane = new TableScrollPane();
			txTablePanel.add(txScrollPane);
			txTable = new JdbTable();
			txTable.setName("txTable");
			// Provides the double-click jump to the source document.
			txTable.addMouseListener(new TxTableMouseListener());
			txTable.setDataSet(txDataSet);
			txScrollPane.setViewportView(txTable);
			// The table is sized to 35 by 13 row heights, so it scales with the font.
			txScrollPane.setPreferredSize(new Dimension(txTable.getRowHeight()
					* 35, txTable.getRowHeight() * 13));
			southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout());
			this.getContentPane().add(southPanel, "South");
			// Handed to the worker on first open as the place for its progress display.
			westPanel = new JPanel();
			southPanel.add(westPanel, "West");
			westPanel.setLayout(new BorderLayout());
			// Grid with gap columns 0, 3, 6, 9 and 12 and gap rows 1 and 3, as set up just below.
			summaryPanel = new JPanel();
			southPanel.add(summaryPanel);
			{
				int[] rowHeights = new int[4];
				rowHeights[1] = 5;
				rowHeights[3] = 5;
				GridBagLayout layout = new GridBagLayout();
				layout.rowHeights = rowHeights;
				// Columns 0, 3, 6, 9 and 12 are 5-pixel gaps. Labels sit at 1, 4, 7, 10 and 13,
				// and fields sit one column to their right.
				int[] columnWidths = new int[13];
				columnWidths[0] = 5;
				columnWidths[3] = 5;
				columnWidths[6] = 5;
				columnWidths[9] = 5;
				columnWidths[12] = 5;
				layout.columnWidths = columnWidths;
				summaryPanel.setLayout(layout);
			}
			summaryPanel.setBorder(new TitledBorder(null, DataModel
					.getDefault().getCaption("SUMMARY_INFO"),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			initBalLabel = new JLabel();
			initBalLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("INITIAL_VALUE"), DataModel.getDefault()
					.getCaption("DA.BALANCE")));
			summaryPanel.add(initBalLabel, new GridBagConstraints(1, 0, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			initBalField = new JdbTextField();
			initBalField.setEditable(false);
			initBalField.setColumns(10);
			initBalField.setDataSet(summaryDataSet);
			initBalField.setColumnName("INIT_BAL");
			// The balance fields in row 0 have weight 1 and share any extra width. The fields in
			// row 2 have weight 0 and no column count.
			summaryPanel.add(initBalField, new GridBagConstraints(2, 0, 1, 1,
					1d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			ttlDepLabel = new JLabel();
			ttlDepLabel.setText(DataModel.getDefault().getLabel("DA."
					+ "TTL_DEP_VAL"));
			summaryPanel.add(ttlDepLabel, new GridBagConstraints(4, 0, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			ttlDepField = new JdbTextField();
			ttlDepField.setEditable(false);
			ttlDepField.setColumns(10);
			ttlDepField.setDataSet(summaryDataSet);
			ttlDepField.setColumnName("TTL_DEP_VAL");
			summaryPanel.add(ttlDepField, new GridBagConstraints(5, 0, 1, 1, 1d,
					0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			ttlPayLabel = new JLabel();
			ttlPayLabel.setText(DataModel.getDefault().getLabel("DA."
					+ "TTL_PAY_VAL"));
			summaryPanel.add(ttlPayLabel, new GridBagConstraints(7, 0, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			ttlPayField = new JdbTextField();
			ttlPayField.setEditable(false);
			ttlPayField.setColumns(10);
			ttlPayField.setDataSet(summaryDataSet);
			ttlPayField.setColumnName("TTL_PAY_VAL");
			summaryPanel.add(ttlPayField, new GridBagConstraints(8, 0, 1, 1, 1d,
					0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			endBalLabel = new JLabel();
			endBalLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
					"DA.BALANCE")));
			summaryPanel.add(endBalLabel, new GridBagConstraints(10, 0, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			endBalField = new JdbTextField();
			endBalField.setEditable(false);
			endBalField.setColumns(10);
			endBalField.setDataSet(summaryDataSet);
			endBalField.setColumnName("END_BAL");
			summaryPanel.add(endBalField, new GridBagConstraints(11, 0, 1, 1,
					1d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			curBalLabel = new JLabel();
			curBalLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("CURRENT_VALUE"), DataModel.getDefault()
					.getCaption("DA.BALANCE")));
			summaryPanel.add(curBalLabel, new GridBagConstraints(13, 0, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			curBalField = new JdbTextField();
			curBalField.setEditable(false);
			curBalField.setColumns(10);
			curBalField.setDataSet(summaryDataSet);
			curBalField.setColumnName("CUR_BAL");
			summaryPanel.add(curBalField, new GridBagConstraints(14, 0, 1, 1,
					1d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			// Row 2 repeats the row 0 layout (initial value, two totals, end value, current value)
			// for the EGC columns of summaryDataSet.
			initEgcLabel = new JLabel();
			initEgcLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("INITIAL_VALUE"), DataModel.getDefault()
					.getCaption("EGC.PAR_VAL")));
			summaryPanel.add(initEgcLabel, new GridBagConstraints(1, 2, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			initEgcField = new JdbTextField();
			initEgcField.setEditable(false);
			initEgcField.setDataSet(summaryDataSet);
			initEgcField.setColumnName("INIT_EGC");
			summaryPanel.add(initEgcField, new GridBagConstraints(2, 2, 1, 1,
					0d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			ttlPsLabel = new JLabel();
			ttlPsLabel.setText(DataModel.getDefault().getLabel("GCB."
					+ "TTL_PS_VAL"));
			summaryPanel.add(ttlPsLabel, new GridBagConstraints(4, 2, 1, 1, 0d,
					0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			ttlPsField = new JdbTextField();
			ttlPsField.setEditable(false);
			ttlPsField.setDataSet(summaryDataSet);
			ttlPsField.setColumnName("TTL_PS_VAL");
			summaryPanel.add(ttlPsField, new GridBagConstraints(5, 2, 1, 1, 0d,
					0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			ttlUseLabel = new JLabel();
			ttlUseLabel.setText(DataModel.getDefault().getLabel("EGC."
					+ "TTL_USE_VAL"));
			summaryPanel.add(ttlUseLabel, new GridBagConstraints(7, 2, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			ttlUseField = new JdbTextField();
			ttlUseField.setEditable(false);
			ttlUseField.setDataSet(summaryDataSet);
			ttlUseField.setColumnName("TTL_USE_VAL");
			summaryPanel.add(ttlUseField, new GridBagConstraints(8, 2, 1, 1, 0d,
					0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			endEgcLabel = new JLabel();
			endEgcLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
					"EGC.PAR_VAL")));
			summaryPanel.add(endEgcLabel, new GridBagConstraints(10, 2, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			endEgcField = new JdbTextField();
			endEgcField.setEditable(false);
			endEgcField.setDataSet(summaryDataSet);
			endEgcField.setColumnName("END_EGC");
			summaryPanel.add(endEgcField, new GridBagConstraints(11, 2, 1, 1,
					0d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
			curEgcLabel = new JLabel();
			curEgcLabel.setText(MessageFormat.format(DataModel.getDefault()
					.getLabel("CURRENT_VALUE"), DataModel.getDefault()
					.getCaption("EGC.PAR_VAL")));
			summaryPanel.add(curEgcLabel, new GridBagConstraints(13, 2, 1, 1,
					0d, 0d, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
					0, 0));
			// Last summary field. Like the others, it is read-only and bound to summaryDataSet.
			curEgcField = new JdbTextField();
			curEgcField.setEditable(false);
			curEgcField.setDataSet(summaryDataSet);
			curEgcField.setColumnName("CUR_EGC");
			summaryPanel.add(curEgcField, new GridBagConstraints(14, 2, 1, 1,
					0d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
							0), 0, 0));
		}
}
