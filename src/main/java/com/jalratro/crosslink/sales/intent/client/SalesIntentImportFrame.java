/*
 * Shows a filterable list of candidate records loaded from the remote SalesIntent service, lets
 * the user confirm selected candidates, and moves each confirmed one into a result list of SLI
 * numbers that can be opened in a detail frame. Every remote step runs on the one shared
 * VisibleWireWorker: each action fills the worker's worker, hook, corrector, resumer or cleaner
 * slots and then starts it, and each callback clears those slots again. When the frame opens, a
 * day count is read from a system parameter and used to preset the filter's date range. A failure
 * during that first load closes the frame. updateStatus keeps the import and detail actions and
 * the row-count label in step with both datasets and the table selection.
 */
package com.jalratro.crosslink.sales.intent.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.intent.intf.SalesIntent;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SalesIntentImportFrame extends FunctionFrame {
	private JButton sliButton;
	private JPanel sliButtonPanel;
	private StorageDataSet sliDataSet;
	private JdbTable resultTable;
	private TableScrollPane resultScrollPane;
	private JPanel resultPanel;
	private StorageDataSet candidateDataSet;
	private JLabel rowCountValueLabel;
	private JLabel rowCountLabel;
	private JdbTable candidateTable;
	private TableScrollPane candidateScrollPane;
	private JPanel candidatePanel;
	private DataSetFilterPanel filterPanel;
	private JPanel centerPanel;
	private JPanel rowCountPanel;
	private JPanel desktopPanel;
	private JPanel bottomPanel;
	private JButton importButton;
	private JButton refreshButton;
	private JButton closeButton;
	private JToolBar toolBar;

	/**
	 * Number of days, counting today, that initializeFilter presets in the date filter; stays 1
	 * unless loadDefaultDays reads a usable parameter.
	 */
	private int defaultDays = 1;

	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private ImportAction importAction = new ImportAction();
	private ShowSliAction showSliAction = new ShowSliAction();

	/**
	 * Shared by the opening load, refresh and import, which is why every hook, corrector and
	 * resumer clears all three callback slots before doing anything else: a later start must not
	 * run stale callbacks.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Set only by markLoaded, after loadDefaultDays has returned inside the opening worker; the
	 * opening hook closes the frame unless this is true.
	 */
	private boolean listLoaded = false;

	public SalesIntentImportFrame() {
		super();

		setBounds(0, 0, 600, 400);

		buildLayout();

		// Gaps can only be set here, after buildLayout has created filterPanel.
		filterPanel.topGap = 0;
		filterPanel.bottomGap = 1;
		filterPanel.leftGap = 1;
		filterPanel.rightGap = 1;
		filterPanel.addLayoutListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
			}
		});

		// Config key is the class name with dots turned into slashes, then "#" and the panel name,
		// giving ".../SalesIntentImportFrame#dataSetFilterPanel"; candidateDataSet must already
		// have its columns, which buildLayout gives it.
		filterPanel.loadConfig(this.candidateDataSet, new StringBuilder(this.getClass().getName().replace('.', '/')).append("#").append(this.filterPanel.getName()).toString());

		pack();

		addInternalFrameListener(new InternalFrameAdapter() {

			@Override
			public void internalFrameOpened(InternalFrameEvent e) {
				// Attaching is done on open rather than in the constructor, once the layout is
				// built and packed, so desktopPanel, toolBar and candidateScrollPane all exist.
				wireWorker.attachDesktop(getTitle(),
						3, desktopPanel,
						new Component[] { toolBar, candidateScrollPane });

				// The opening hook receives whatever the worker below returns, which is null from
				// loadDefaultDays.
				wireWorker.setHook(new WireWorker.Hook() {
					@Override
					public void hook(Object appendix) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						boolean succeeded = true;
						try {
							applyResult(appendix);

							// The initializer is set before initializeFilter is called so the
							// panel calls back into this frame's initializeFilter, by which time
							// defaultDays has been loaded.
							filterPanel.initializer = new DataSetFilterPanel.Initializer() {
								@Override
								public void initialize(DataSet initialDataSet) {
									initializeFilter(initialDataSet);
								}
							};
							filterPanel.initializeFilter();
						} catch (Exception e) {
							succeeded = false;
							JOptionPane.showMessageDialog(
									SalesIntentImportFrame.this, ExceptionFormat
											.format(e), getTitle(),
									0);
						}

						// The frame stays open only when the load reached markLoaded and nothing
						// in this hook threw; otherwise the closing event interrupts the worker
						// and disposes the frame.
						if (listLoaded && succeeded)
							updateStatus();
						else
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				// The corrector and the resumer for the opening load both clear the slots and
				// close the frame, so a load that does not finish through the hook never leaves
				// the frame open.
				wireWorker.setCorrector(new WireWorker.Corrector() {
					@Override
					public void correct(Throwable throwable) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.setResumer(new WireWorker.Resumer() {
					@Override
					public void resume() {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				// Runs loadDefaultDays then markLoaded; if loadDefaultDays threw, markLoaded would
				// not run and listLoaded would stay false.
				wireWorker.setWorker(new WireWorker.Worker() {
					@Override
					public Object work() throws Throwable {
						Object appendix = loadDefaultDays();
						markLoaded();
						return appendix;
					}
				});
				wireWorker.start();
			}

			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				// The worker is interrupted before dispose so a running remote call is not left
				// tied to a disposed frame.
				wireWorker.interrupt();
				dispose();
			}

			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				// If the tool bar sits inside a top-level Window, that window is disposed as well
				// once the frame has closed.
				Container parent = toolBar.getTopLevelAncestor();
				if (parent instanceof Window)
					((Window) parent).dispose();
			}
		});

		// Each selection change re-runs updateStatus so the import action is enabled only while at
		// least one candidate row is selected.
		candidateTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						updateStatus();
					}
				});
	}

	/**
	 * The parameter is parsed with new Integer; a missing or non-numeric value throws, the
	 * exception is swallowed and defaultDays keeps its current value. Always returns null.
	 */
	private Object loadDefaultDays() throws Exception {
		try {
			this.defaultDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}
		return null;
	}

	private void applyResult(Object appendix) throws Exception {
	}

	/**
	 * Works only when defaultDays is above zero; TO_DATE becomes today and FROM_DATE goes back
	 * defaultDays - 1 days, so both ends are inclusive. With defaultDays 7 and today being day 10
	 * of a month, FROM_DATE is day 4, giving seven days. A column the filter dataset lacks, where
	 * hasColumn returns null, is skipped.
	 */
	protected void initializeFilter(DataSet initialDataSet) {
		if (this.defaultDays > 0) {
			Calendar calendar = Calendar.getInstance();

			String columnName = "DOC_DATE#TO_DATE";
			if (initialDataSet.hasColumn(columnName) != null)
				initialDataSet.setDate(columnName, new java.sql.Date(calendar
						.getTimeInMillis()));

			columnName = "DOC_DATE#FROM_DATE";
			if (initialDataSet.hasColumn(columnName) != null) {
				// The calendar still holds today, since the TO_DATE step only read it; add changes
				// it in place.
				calendar.add(Calendar.DATE, -(this.defaultDays - 1));
				initialDataSet.setDate(columnName, new java.sql.Date(calendar
						.getTimeInMillis()));
			}
		}
	}

	private void markLoaded() throws Exception {
		this.listLoaded = true;
	}

	/**
	 * Import needs an open candidate dataset and a selected row; when the dataset is closed the
	 * count label falls back to "0".
	 */
	private void updateStatus() {
		if (candidateDataSet.isOpen()) {
			this.importAction.setEnabled(candidateTable
					.getSelectedRowCount() > 0);
			this.rowCountValueLabel.setText(Integer
					.toString(candidateDataSet.getRowCount()));
		} else {
			this.importAction.setEnabled(false);
			this.rowCountValueLabel.setText("0");
		}

		boolean sliEmpty = !this.sliDataSet.isOpen() || this.sliDataSet.getRowCount() <= 0;
		// The second setEnabled call decides the final state: the detail action is enabled only
		// when sliDataSet is open and holds at least one row.
		this.showSliAction.setEnabled(sliEmpty);
		this.showSliAction.setEnabled(!sliEmpty);
	}

	private void buildLayout() {
		// Column order here is the table's column order; the three ID columns are hidden with
		// setVisible(0) but kept for the data. The dataset is opened empty so the table and
		// filterPanel.loadConfig can bind to it before any load.
		this.candidateDataSet = new StorageDataSet();
		Column column = new Column();
		column.setModel("PSI.PSI_NUM");
		Column column1 = new Column();
		column1.setModel("PSI.DOC_DATE");
		Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("PSI.VENDEE_ID");
		Column column3 = new Column();
		column3.setModel("VENDEE.VENDEE_NUM");
		Column column4 = new Column();
		column4.setModel("VENDEE.VENDEE_NAME");
		Column column5 = new Column();
		column5.setVisible(0);
		column5.setModel("PSI.RCV_WAREH_ID");
		Column column6 = new Column();
		column6.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column column7 = new Column();
		column7.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column column8 = new Column();
		column8.setVisible(0);
		column8.setModel("PSI.DELIV_WAREH_ID");
		Column column9 = new Column();
		column9.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		Column column10 = new Column();
		column10.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		Column column11 = new Column();
		column11.setModel("PSI.TTL_QTY");
		Column column12 = new Column();
		column12.setModel("PSI.TTL_BOX");
		Column column13 = new Column();
		column13.setModel("PSI.TTL_VAL");
		Column column14 = new Column();
		column14.setModel("PSI.TTL_TAX");
		Column column15 = new Column();
		column15.setModel("PSI.TTL_MKV");
		Column column16 = new Column();
		column16.setModel("PSI.REMARKS");
		this.candidateDataSet.setColumns(new Column[] { column, column1,
				column2, column3, column4, column5, column6, column7, column8,
				column9, column10, column11, column12, column13, column14,
				column15, column16 });
		this.candidateDataSet.open();

		// Result dataset with the single SLI_NUM column; rows are appended only by the import
		// cleaner and cleared by refresh.
		this.sliDataSet = new StorageDataSet();
		Column column17 = new Column();
		column17.setModel("SLI.SLI_NUM");
		this.sliDataSet.setColumns(new Column[] { column17 });
		this.sliDataSet.open();

		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("IMPORTER_OF"),
				DataModel.getDefault().getCaption("SLI")));
		// 0 is the Swing WindowConstants value for doing nothing on close, so the title-bar close
		// only fires the closing event, which the listener handles by interrupting the worker and
		// disposing.
		this.setDefaultCloseOperation(0);
		this.setClosable(true);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// Clearing the text leaves an icon-only tool bar button; the tooltip still comes from the
		// action's ShortDescription.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.refreshButton = new JButton();
		this.refreshButton.setAction(this.refreshAction);
		this.refreshButton.setText("");
		this.toolBar.add(this.refreshButton);
		this.toolBar.addSeparator();
		this.importButton = new JButton();
		this.importButton.setAction(this.importAction);
		this.importButton.setText("");
		this.toolBar.add(this.importButton);
		this.bottomPanel = new JPanel();
		this.bottomPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.bottomPanel, BorderLayout.PAGE_END);
		this.desktopPanel = new JPanel();
		this.bottomPanel.add(this.desktopPanel);
		this.rowCountPanel = new JPanel();
		// Three rows by four columns: the outer row heights and column widths of 5 act as margins
		// around the label at (1,1) and the count at (2,1).
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[3];
		gridBagLayout.rowHeights[0] = 5;
		gridBagLayout.rowHeights[2] = 5;
		gridBagLayout.columnWidths = new int[4];
		gridBagLayout.columnWidths[0] = 5;
		gridBagLayout.columnWidths[3] = 5;
		this.rowCountPanel.setLayout(gridBagLayout);
		this.bottomPanel.add(this.rowCountPanel, BorderLayout.EAST);
		this.rowCountLabel = new JLabel();
		this.rowCountLabel.setText(DataModel.getDefault().getCaption("ROW_COUNT"));
		this.rowCountPanel.add(this.rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.rowCountValueLabel = new JLabel();
		this.rowCountValueLabel.setText("0");
		this.rowCountPanel.add(this.rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.centerPanel = new JPanel();
		this.centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.centerPanel, BorderLayout.CENTER);
		this.filterPanel = new DataSetFilterPanel();
		this.filterPanel.setName("dataSetFilterPanel");
		this.filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.centerPanel.add(this.filterPanel, BorderLayout.PAGE_START);
		this.candidatePanel = new JPanel();
		this.candidatePanel.setLayout(new BorderLayout());
		this.candidatePanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"),
				DataModel.getDefault().getCaption("CANDIDATE")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.centerPanel.add(this.candidatePanel, BorderLayout.CENTER);
		this.candidateScrollPane = new TableScrollPane();
		this.candidatePanel.add(this.candidateScrollPane);
		this.candidateTable = new JdbTable();
		this.candidateTable.setName("listTable");
		this.candidateTable.setEditable(false);
		this.candidateTable.setDataSet(this.candidateDataSet);
		this.candidateScrollPane.setViewportView(this.candidateTable);
		// Preferred sizes are given in row heights, 30 by 18 for candidates and 6 by 18 for
		// results, so they scale with the table font.
		this.candidateScrollPane
				.setPreferredSize(new Dimension(this.candidateTable
						.getRowHeight() * 30,
						this.candidateTable.getRowHeight() * 18));
		this.resultPanel = new JPanel();
		this.resultPanel.setLayout(new BorderLayout());
		this.resultPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"),
				DataModel.getDefault().getCaption("RESULT")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.centerPanel.add(this.resultPanel, BorderLayout.EAST);
		this.resultScrollPane = new TableScrollPane();
		this.resultPanel.add(this.resultScrollPane, BorderLayout.CENTER);
		this.resultTable = new JdbTable();
		this.resultTable.setName("resultTable");
		this.resultTable.setEditable(false);
		this.resultTable.setDataSet(this.sliDataSet);
		this.resultScrollPane.setViewportView(this.resultTable);
		this.resultScrollPane
				.setPreferredSize(new Dimension(
						this.resultTable.getRowHeight() * 6, this.resultTable
								.getRowHeight() * 18));
		this.sliButtonPanel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		this.sliButtonPanel.setLayout(flowLayout);
		this.resultPanel.add(this.sliButtonPanel, BorderLayout.SOUTH);
		this.sliButton = new JButton();
		this.sliButton.setAction(this.showSliAction);
		this.sliButtonPanel.add(this.sliButton);
	}

	/**
	 * Fires the same closing event as the title-bar close, so both end in the same listener.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
					.getResource(
							"com/jalratro/workbench/resources/buttons/close.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
					.getResource(
							"com/jalratro/workbench/resources/buttons/import.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Keys are the PSI_NUM of each selected row, so two selected rows with the same number
			// become one entry; values stay null until that candidate is confirmed, then hold its
			// SLI number.
			final HashMap<String, String> selectedNums = new HashMap<String, String>();

			wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					VariantHolder resultHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();

					SalesIntent salesIntent = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SalesIntent.class);
					// The first confirmCandidate returning false throws with the service's message
					// and stops the loop; entries confirmed earlier already hold their number.
					for (String psiNum : selectedNums.keySet()) {
						if (!salesIntent.confirmCandidate(psiNum,
								resultHolder, messageHolder))
							throw new RemoteException((String) messageHolder.value);

						// The service returns an Object[] whose element 1 is the new SLI number.
						String sliNum = new String((String) ((Object[]) resultHolder.value)[1]);

						// Replacing the value of a key that already exists does not change the
						// HashMap's structure, so doing it while iterating keySet is allowed.
						selectedNums.put(psiNum, sliNum);
					}

					return null;
				}
			});

			// The cleaner removes itself first. It acts only on entries with a non-null value: it
			// deletes the matching candidate row and appends the number to sliDataSet, then
			// refreshes the status.
			wireWorker.setCleaner(new WireWorker.Cleaner() {
				@Override
				public void clean() {
					wireWorker.setCleaner(null);

					// A DataRow holding only PSI_NUM serves as the search key for locate.
					DataRow tmpRow = new DataRow(candidateDataSet, new String[] { "PSI_NUM" });
					for (String psiNum : selectedNums.keySet())
						if (selectedNums.get(psiNum) != null) {
							tmpRow.setString("PSI_NUM", psiNum);
							if (candidateDataSet.locate(tmpRow, 32))
								candidateDataSet.deleteRow();

							sliDataSet.insertRow(false);
							sliDataSet.setString("SLI_NUM", selectedNums.get(psiNum));
							sliDataSet.post();
						}

					updateStatus();
				}
			});

			// The worker and cleaner are already set at this point, but without a selected row
			// nothing starts.
			if (candidateTable.getSelectedRow() < 0)
				return;

			// getSelectedRows gives table row indices, and each row is copied into tmpRow to read
			// its PSI_NUM.
			DataRow tmpRow = new DataRow(candidateDataSet);
			for (int row : candidateTable.getSelectedRows()) {
				candidateTable.getDataSet().getDataRow(row, tmpRow);
				selectedNums.put(tmpRow.getString("PSI_NUM"), null);
			}

			wireWorker.start();
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
					.getResource(
							"com/jalratro/workbench/resources/buttons/refresh.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Both lists are emptied and the filter tree built before the idle check, so a click
			// while the worker is busy still clears them but starts no load.
			candidateDataSet.empty();
			sliDataSet.empty();

			// The whole map, with the filter tree under "filter", is passed to listCandidate as
			// its filter argument.
			HashMap<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("filter",
					SalesIntentImportFrame.this.filterPanel.buildFilterTree());

			if (!wireWorker.isIdle())
				return;

			class listWorker implements WireWorker.Worker {
				private Object filter;

				public listWorker(Object filter) {
					this.filter = filter;
				}

				@Override
				public Object work() throws Throwable {
					VariantHolder resultHolder = new VariantHolder();
					// The holder is preset with an empty TransientRecordSet for the service to
					// fill; the filled value is returned and becomes the hook's appendix.
					resultHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();

					SalesIntent salesIntent = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SalesIntent.class);
					if (!salesIntent.listCandidate(filter, resultHolder,
							messageHolder))
						throw new RemoteException((String) messageHolder.value);

					return resultHolder.value;
				}
			}
			wireWorker.setWorker(new listWorker(conditions));

			class listHook implements WireWorker.Hook {
				@Override
				public void hook(Object appendix) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// The returned RecordSet replaces the just-emptied candidate rows, and first
					// moves the cursor to the top before the status update.
					DataSetHelper.loadFromRecordSet(candidateDataSet,
							(RecordSet) appendix);
					candidateDataSet.first();

					updateStatus();
				}
			}
			wireWorker.setHook(new listHook());

			// Unlike the opening load, a failed or resumed refresh only clears the slots and
			// updates the status, leaving the frame open with the lists empty.
			class listCorrector implements WireWorker.Corrector {
				@Override
				public void correct(Throwable throwable) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					updateStatus();
				}
			}
			wireWorker.setCorrector(new listCorrector());

			class listResumer implements WireWorker.Resumer {
				@Override
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					updateStatus();
				}
			}
			wireWorker.setResumer(new listResumer());

			wireWorker.start();
		}
	}

	private class ShowSliAction extends AbstractAction {
		ShowSliAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// With no results there is nothing to show. Otherwise a one-leaf condition tree
			// matches SLI_NUM against the result row at sliDataSet's current cursor, and the
			// detail frame is opened with this frame as its parent.
			if (sliDataSet.isEmpty())
				return;

			SalesIntentFrame frame = new SalesIntentFrame();
			ConditionTree conditionTree = new ConditionTree();
			ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
					"SLI_NUM", 22, "=");
			conditionLeafNode.setString(sliDataSet.getString("SLI_NUM"));
			conditionTree.setRoot(conditionLeafNode);
			frame.show(SalesIntentImportFrame.this, conditionTree);
		}
	}
}
