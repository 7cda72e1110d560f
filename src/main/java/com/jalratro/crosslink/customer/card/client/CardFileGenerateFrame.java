/*
 * A Swing internal frame where the user collects card numbers in a table and writes each card's ID
 * string, one per line, to a text file. Cards come in by typing, by picking one in
 * CardSelectDialog from a cell's custom editor, by the batch action, or from the assistance input
 * panel. Each CARD_NUM change is checked through a remote Card stub, which fills CARD_ID_STR. The
 * single StorageDataSet cardDataSet is shared by the table, actions and listeners, and its data
 * change events call updateState to enable the actions and refresh the row count. Saving asks for
 * a file and writes on a VisibleWireWorker, whose hook empties the data set once the write
 * succeeds.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CardInputListener;
import com.jalratro.crosslink.assistant.client.CardInputPanel;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CardFileGenerateFrame extends FunctionFrame {
	private Action closeAction = new CloseAction();
	private Action saveAction = new SaveAction();

	private Action newAction = new NewAction();
	private Action batchAction = new BatchAction();
	private Action deleteAction = new DeleteAction();
	private Action clearAction = new ClearAction();;
	private JPanel bottomPanel;
	private JButton saveButton;
	private JButton closeButton;
	private JToolBar mainToolBar;
	private StorageDataSet cardDataSet;
	private TableScrollPane tableScrollPane;
	private JPanel detailPanel;
	private JdbTable cardTable;
	private JToolBar detailToolBar;
	private JButton newButton;
	private JButton deleteButton;
	private JButton clearButton;
	private JPanel footerLeftPanel;
	private JPanel footerPanel;
	private JLabel rowCountValueLabel;
	private JLabel rowCountLabel;
	private JCheckBox assistInputCheckBox;
	private CardInputPanel cardInputPanel;
	private JPanel mainPanel;
	private JButton batchButton;
	/**
	 * Stays true until the hook of the first open-time worker runs, so later internalFrameOpened
	 * events skip attaching and starting the worker again.
	 */
	private boolean needsInit = true;
	/**
	 * Set to the first record picked in the cell's selection dialog and reset to null once the
	 * column validation accepts a number.
	 */
	private Record selectedRecord = null;
	/**
	 * Used both for the open-time setup and for saving; each use replaces the worker and hook
	 * before calling start.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	public CardFileGenerateFrame() {
		this.setBounds(0, 0, 600, 400);

		// cardInputPanel is created inside initComponents, so the listener assignment below relies
		// on this call having built it.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Ignores input while the table is read-only. Otherwise it inserts one row per record and
		// sets its CARD_NUM, which triggers the remote lookup in the column change listener. It
		// posts once at the end and then refreshes the buttons and row count.
		this.cardInputPanel.listener = new CardInputListener() {
			public void input(RecordSet recordSet) {
				if (!cardTable.isEditable()) {
					return;
				}

				for (int i = 0; i < recordSet.recordCount(); i++) {
					String cardId = recordSet.getRecord(i).getField("CARD_NUM")
							.getString();
					cardDataSet.insertRow(false);
					cardDataSet.setString("CARD_NUM",cardId);
				}
				cardDataSet.post();
				updateState();
			}
		};

		this.pack();
	}

	/**
	 * Validates rows being added to the detail data set.
	 */
	private class DetailDataSetEditListener extends EditAdapter {
		/**
		 * Called before a new row is added; an exception from validateNewRow stops a row with a
		 * blank CARD_NUM from being added.
		 */
		public void adding(DataSet ds, ReadWriteRow row) {
			CardFileGenerateFrame.this.validateNewRow(ds, row);
		}
	}

	private class DetailDataSetCardNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty value nulls CARD_ID_STR and deletes the row, so blanking a cell removes its
		 * line. Any other value is trimmed, so " 123 " is sent as "123", and passed to the remote
		 * getIdString. On failure the server's message is thrown, which rejects the value. On
		 * success the returned string goes into CARD_ID_STR.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("CARD_ID_STR");
				dataSet.deleteRow();
			} else {
				Card card = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Card.class);
				 
				VariantHolder err = new VariantHolder();
				VariantHolder idStr = new VariantHolder();
				 
				 if(!card.getIdString(newValue.getString().trim(), idStr, err)){
					 throw new Exception((String) err.value);
				 }else{
					 dataSet.setString("CARD_ID_STR",(String) idStr.value);
					 selectedRecord = null;
				 }
			}
		}
	}

	private class DetailAssisInputCheckBoxItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			cardInputPanel.setVisible(assistInputCheckBox.isSelected());
		}
	}

	private class DetailDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent event) {
			// Events with ID 3 are ignored; every other data change refreshes the action states
			// and row count.
			if (event.getID() == 3) {
				return;
			}
			CardFileGenerateFrame.this.updateState();
		}
	}

	private class DetailDataSetCardNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Only the first record of the dialog's result is used. Null is returned when the dialog
		 * gives back no selection.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selections = CardSelectDialog.select(
					CardFileGenerateFrame.this, null, false, false);

			if (selections != null) {
				selectedRecord = selections.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(selectedRecord.getField("CARD_NUM")
						.getString());

				return newValue;
			}

			return null;
		}
	}

	private class NewAction extends AbstractAction {
		NewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			// Passing false inserts the new row after the current row rather than before it.
			cardDataSet.insertRow(false);
		}
	}

	private class DeleteAction extends AbstractAction {
		DeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			// Deletes the current row; the resulting data change event refreshes the button states
			// through updateState.
			cardDataSet.deleteRow();
		}
	}

	private class ClearAction extends AbstractAction {
		ClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			cardDataSet.deleteAllRows();
		}
	}

	private class BatchAction extends AbstractAction {
		BatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/batch.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			RecordSet selections;
			// Pending edits are posted before the loop, and each picked card gets its own insert,
			// set and post. This way the adding check and the CARD_NUM lookup run once per row.
			if ((selections = CardSelectDialog.select(
					CardFileGenerateFrame.this, null, true, false)) != null) {
				cardDataSet.post();

				for (int i = 0; i < selections.recordCount(); i++) {
					cardDataSet.insertRow(false);
					cardDataSet.setString("CARD_NUM",selections.getRecord(i).getField("CARD_NUM").getString());
					cardDataSet.post();
				} 
			}
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent event) {
			// The frame's default close operation is DO_NOTHING_ON_CLOSE, so this call runs
			// internalFrameClosing, which stops the worker and disposes the frame.
			CardFileGenerateFrame.this.doDefaultCloseAction();
		}
	}

	private class SaveAction extends AbstractAction {
		 
		SaveAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/save.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SAVE"));

		}

		public void actionPerformed(ActionEvent event) {
			// The current edit is posted first so a row still being typed is counted and written.
			cardDataSet.post();

			DeltaRecordSet saveRecordSet = new DeltaRecordSet();
			DataSetHelper.saveToDeltaRecordSet(cardDataSet, saveRecordSet,
					false, false);
			
			 
			// With no rows, nothing is saved and no file dialog is shown.
			if(cardDataSet.rowCount()==0){
				return;
			} 
			
			  
			
			final JFileChooser fileChooser = new JFileChooser();

			fileChooser.setSelectedFile(new File(""));

			if (fileChooser.showSaveDialog(CardFileGenerateFrame.this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					
					FileOutputStream fileOutputStream = null;

					try {
						File file = fileChooser.getSelectedFile();

						// ".txt" is appended when the whole path has no '.' after its first
						// character. Example: "/home/u/cards" becomes "/home/u/cards.txt". A dot
						// in a directory name also counts, so "/data.v/cards" is left unchanged.
						if (file.getPath().indexOf('.') <= 0) {
							file = new File(file.getPath() + ".txt");
						}

						// Any existing file is deleted and recreated rather than appended to.
						if (file.exists()) {
							file.delete();
						}
						
						fileOutputStream = new FileOutputStream(file);

						// Moves the shared data set cursor from the first row, writing each row's
						// CARD_ID_STR followed by the platform line separator. The bytes use the
						// platform default charset, and the loop runs on the worker rather than
						// the event thread.
						String lastCardId = "";
						cardDataSet.first();
						for(int i=0;i<cardDataSet.rowCount();i++){
							lastCardId = cardDataSet.getString("CARD_ID_STR");
							fileOutputStream.write(( lastCardId+ System.getProperty("line.separator") ).getBytes());
							cardDataSet.next();
						} 
					} finally {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
					}

					// Returning TRUE marks success; the hook acts only on a non-null result.
					return Boolean.TRUE;

				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				 
				// Clears itself so a later start of this worker doesn't rerun it. On success it
				// shows the done message and empties the data set, so the next batch starts from
				// an empty table, then refreshes the buttons.
				public void hook(Object result) {
					wireWorker.setHook(null);

					if (result != null) {
						JOptionPane.showMessageDialog(
								CardFileGenerateFrame.this, DataModel
										.getDefault().getSentence("MSG_DONE"),
								getTitle(), 1);
						cardDataSet.empty();
						updateState();
					}
				}
			});

			wireWorker.start();
		}
	} 

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		/**
		 * Runs once per frame. It attaches the worker to the desktop with the title, bottomPanel,
		 * toolbar and main panel, then starts a worker that does nothing. The hook clears
		 * needsInit and gives the actions their first state.
		 */
		public void internalFrameOpened(InternalFrameEvent event) {
			if (!needsInit) {
				return;
			}

			wireWorker.attachDesktop(getTitle(),
					3,
					bottomPanel, new Component[] { mainToolBar, mainPanel });

			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {

					return null;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					
					needsInit = false;
					
					updateState();
				}
			});

			wireWorker.start();
		}
		public void internalFrameClosing(InternalFrameEvent event) {
			// Interrupts any running worker, such as a file write, before the frame is disposed.
			wireWorker.interrupt();

			CardFileGenerateFrame.this.dispose();
		}

		public void internalFrameClosed(InternalFrameEvent event) {
			// Disposes any Window that is still the top-level ancestor of either toolbar after the
			// frame has closed, for example a toolbar that was dragged out into its own window.
			for (final JToolBar toolBar : new JToolBar[] { mainToolBar,
					detailToolBar }) {
				Container c = toolBar.getTopLevelAncestor();

				if (c instanceof Window) {
					((Window) c).dispose();
				}
			}
		}
	}

	/**
	 * Save needs at least one row. Delete and Clear are also enabled while a new row is being
	 * edited. New is always enabled, and the label shows the row count.
	 */
	private void updateState() {
		 
		this.saveAction.setEnabled(this.cardDataSet.rowCount() > 0);
		this.newAction.setEnabled(true);
		this.deleteAction.setEnabled(this.cardDataSet.getRowCount() > 0
				|| this.cardDataSet.isEditingNewRow());
		this.clearAction.setEnabled(this.deleteAction.isEnabled());
		this.rowCountValueLabel.setText(this.cardDataSet.rowCount() + "");
	}

	/**
	 * A null or whitespace-only CARD_NUM raises ColumnRequiredException, tied to the column and to
	 * cardTable.
	 */
	private void validateNewRow(DataSet ds, ReadWriteRow row) {

		if (row.isNull("CARD_NUM")
				|| row.getString("CARD_NUM").trim().length() == 0) {
			throw new ColumnRequiredException(row.getColumn("CARD_NUM"),
					this.cardTable);
		}
	}

	private void initComponents() throws Exception {
		// DataSet Definition
		cardDataSet = new StorageDataSet();
		cardDataSet
				.addDataChangeListener(new CardFileGenerateFrame.DetailDataSetDataChangeListener());
		cardDataSet
				.addEditListener(new CardFileGenerateFrame.DetailDataSetEditListener());
		Column detailCardNumColumn;
		detailCardNumColumn = new Column();
		detailCardNumColumn.setHeaderForeground(SystemColor.activeCaption);
		// CARD_NUM gets a custom editor that opens the selection dialog, plus the validation
		// listener that resolves the ID string.
		detailCardNumColumn.setCustomEditable(true);
		detailCardNumColumn
				.addColumnCustomEditListener(new CardFileGenerateFrame.DetailDataSetCardNumColumnCustomEditListener());
		detailCardNumColumn
				.addColumnChangeListener(new CardFileGenerateFrame.DetailDataSetCardNumColumnChangeListener());
		detailCardNumColumn.setModel("CARD.CARD_NUM");

		Column detailCardIdStrColumn;
		detailCardIdStrColumn = new Column();
		detailCardIdStrColumn.setHeaderForeground(SystemColor.activeCaption);
		// CARD_ID_STR can't be edited in the table; only the CARD_NUM validation fills or clears
		// it.
		detailCardIdStrColumn.setEditable(false);		 
		detailCardIdStrColumn.setModel("CARD.CARD_ID_STR");
		
 
		cardDataSet.setColumns(new Column[] { detailCardNumColumn,detailCardIdStrColumn });
 
		// The data set is opened with both columns before the table is bound to it below.
		cardDataSet.open();

		// GUI Definition

		// Layout Definition
		getContentPane().setLayout(new BorderLayout());
		// Closing is handled only by the internal frame listener, which interrupts the worker
		// before disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		setTitle(MessageFormat.format(( DataModel.getDefault().getCaption("GENERATOR_OF")), DataModel.getDefault().getCaption("CARD_FILE")));
	 
		// MainToolBar
		mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(mainToolBar, BorderLayout.NORTH);

		// Close Button

		closeButton = new JButton();
		closeButton.setAction(this.closeAction);
		// The text is cleared after setAction so the toolbar buttons show only the action's icon
		// and tooltip.
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();

		saveButton = new JButton();
		saveButton.setAction(this.saveAction);
		saveButton.setText("");
		mainToolBar.add(saveButton);

		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		this.getContentPane().add(mainPanel);

		// Detail Panel and ToolBar
		detailPanel = new JPanel();
		mainPanel.add(detailPanel, BorderLayout.CENTER);
		detailPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				"" + DataModel.getDefault().getCaption("INFO_OF"), DataModel
						.getDefault().getCaption("CARD.CARD_NUM")), 0, 0,
				null, null));
		detailPanel.setLayout(new BorderLayout());

		detailToolBar = new JToolBar(MessageFormat.format("" + DataModel.getDefault()
				.getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("SCOPE")));
		detailPanel.add(detailToolBar,BorderLayout.NORTH);

		newButton = new JButton();
		newButton.setAction(this.newAction);
		newButton.setText("");
		detailToolBar.add(newButton);
 
		batchButton = new JButton();
		batchButton.setAction(this.batchAction);
		batchButton.setText("");
		detailToolBar.add(batchButton);

		deleteButton = new JButton();
		deleteButton.setAction(this.deleteAction);
		deleteButton.setText("");
		detailToolBar.add(deleteButton);

		clearButton = new JButton();
		clearButton.setAction(this.clearAction);
		clearButton.setText("");
		detailToolBar.add(clearButton);

		detailToolBar.addSeparator();

		assistInputCheckBox = new JCheckBox();
		assistInputCheckBox
				.addItemListener(new DetailAssisInputCheckBoxItemListener());
		assistInputCheckBox
				.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(assistInputCheckBox);

		tableScrollPane = new TableScrollPane();
		detailPanel.add(tableScrollPane);

		cardTable = new JdbTable();
		cardTable.setName("detailTable");
		cardTable.setDataSet(cardDataSet);
		tableScrollPane.setViewportView(cardTable);
		// The preferred size is 20 row heights wide and 15 high; with a row height of 16 that is
		// 320 by 240 pixels.
		tableScrollPane.setPreferredSize(new Dimension(20 * cardTable
				.getRowHeight(), cardTable.getRowHeight() * 15));

		cardInputPanel = new CardInputPanel();
		// Hidden until the assistance input checkbox is checked; its item listener toggles
		// visibility.
		cardInputPanel.setVisible(false);
		detailPanel.add(cardInputPanel,BorderLayout.SOUTH);

		footerPanel = new JPanel();
		GridBagLayout GridBagLayout1 = new GridBagLayout();
		// The 5-pixel outer rows and columns form margins. footerLeftPanel has weightx 1.0, so it
		// takes the spare width and pushes the row-count labels to the right.
		GridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
		GridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5 };
		footerPanel.setLayout(GridBagLayout1);
		mainPanel.add(footerPanel, BorderLayout.SOUTH);

		// Footer Panel and Label
		footerLeftPanel = new JPanel();
		footerLeftPanel.setLayout(new BorderLayout());
		footerPanel
				.add(footerLeftPanel,
						new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));

		rowCountLabel = new JLabel();
		footerPanel
				.add(rowCountLabel,
						new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));

		rowCountValueLabel = new JLabel();
		footerPanel
				.add(rowCountValueLabel,
						new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
		rowCountValueLabel.setText("0");

		bottomPanel = new JPanel();
		// The panel is empty here but is passed to the worker when the frame first opens.
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.setLayout(new BorderLayout());

	}

}
