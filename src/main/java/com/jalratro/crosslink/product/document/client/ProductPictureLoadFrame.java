/*
 * Swing internal frame that collects product picture images and sends them to the server in one
 * batch. Import reads each chosen image file on a background thread. It looks the file name up as
 * a product class code on the event thread and stores the file's bytes in the PROD_THUMB or
 * PROD_PICT column of the matching rows of a local StorageDataSet. The radio buttons pick which of
 * the two columns is filled, and they are locked while rows exist, so one batch carries one kind
 * of picture. Execute posts any pending edit, copies the rows into a RecordSet, calls load on a
 * ProductPictureLoad stub with the chosen column name, and then empties the list. The first time
 * the frame opens, the worker runs a permission check, and the frame closes unless
 * PRODUCT_CLASS_MODIFY is granted.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.product.document.intf.ProductPictureLoad;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.filechooser.FileFilter;

/**
 * The actions and listeners below reach the widgets through these fields directly. The dataset is
 * what the import thread, the table, the picture label and the upload all share.
 */
public class ProductPictureLoadFrame extends FunctionFrame {
	private StorageDataSet dataSet;
	private JToolBar toolBar;
	private JPanel mainPanel;
	private JPanel listPanel;
	private TableScrollPane listScrollPane;
	private JPanel picturePanel;
	private TableScrollPane pictureScrollPane;
	private JdbTable listTable;
	private JLabel lineCountLabel;
	private JLabel lineCountCaptionLabel;
	private JPanel footerPanel;
	private JPanel statusPanel;
	private JButton closeButton;
	private JButton importButton;
	private JButton removeButton;
	private JButton clearButton;
	private JButton executeButton;
	private JLabel itemLabel;
	private ButtonGroup buttonGroup;
	private JRadioButton thumbRadio;
	private JRadioButton pictRadio;
	/**
	 * Shows the image of the current row from whichever picture column ItemItemListener binds it
	 * to.
	 */
	private JdbLabel pictureLabel;

	/**
	 * Set to false in the open hook, so a later opened event skips the setup.
	 */
	private boolean firstOpen = true;

	/**
	 * Runs both the open-time permission check and the upload; setWorker and setHook are called
	 * again for each task.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Set by checkPermission; false makes the open hook close the frame.
	 */
	private boolean canModify;

	@SuppressWarnings("unused")
	private Object prepareData() throws Exception {
		return null;
	}

	@SuppressWarnings("unused")
	private void selectPictureType(Object permissions) throws Exception {
		pictRadio.setSelected(true);
	}

	@SuppressWarnings("unused")
	private void checkPermission() throws Exception {
		VariantHolder permField = new VariantHolder();

		canModify = SysUserPaHelper
			.validate(null, "PRODUCT_CLASS_MODIFY", Global.UNKNOWN_ID,
				permField);
	}

	/**
	 * Called after inserts, after deletes and at the end of the open hook. A row being inserted
	 * counts, so during an import the radios lock before the first post. With 3 rows the count
	 * label reads 3 and remove, clear and execute are enabled; with none, the radios can be
	 * switched again.
	 */
	private void refreshState() {
		boolean ef = dataSet.getRowCount() > 0 || dataSet.isEditingNewRow();

		removeAction.setEnabled(ef);
		clearAction.setEnabled(ef);
		executeAction.setEnabled(ef);
		thumbRadio.setEnabled(!ef);
		pictRadio.setEnabled(!ef);
		lineCountLabel.setText(Integer.toString(dataSet.getRowCount()));
	}

	/**
	 * Loaded once for the class from the Res bundle of this package,
	 * com.jalratro.crosslink.product.document.client.Res; it supplies the loading and exit
	 * prompts.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
		.getBundle(ProductPictureLoadFrame.class.getPackage().getName()
			+ ".Res");

	/**
	 * Field initialisers run before the constructor body calls buildUi, so the buttons can be
	 * bound to these actions there.
	 */
	private CloseAction closeAction = new CloseAction();
	private ClearAction clearAction = new ClearAction();
	private RemoveAction removeAction = new RemoveAction();
	private ExecuteAction executeAction = new ExecuteAction();
	private ImportAction importAction = new ImportAction();

	/**
	 * A failure in buildUi is only printed; pack still runs on whatever was built.
	 */
	public ProductPictureLoadFrame() {
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	private void buildUi() throws Exception {
		// Inserts and updates start disabled so the table cannot be edited by hand; the import
		// action switches them on only while a load runs.
		dataSet = new StorageDataSet();
		dataSet.setEnableInsert(false);
		dataSet.setEnableUpdate(false);
		dataSet.addEditListener(new ListDataSetEditListener());

		// Each column is bound to a model path. Visible 0 hides the id, the category id and both
		// picture columns until ItemItemListener shows the chosen picture column.
		Column prodClsId = new Column();
		prodClsId.setVisible(0);
		prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodClsCode = new Column();
		prodClsCode.setCustomEditable(true);
		prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodName = new Column();
		prodName.setModel("PROD_CLS.PROD_NAME");

		Column prodCatId = new Column();
		prodCatId.setCustomEditable(true);
		prodCatId.setModel("PROD_CLS.PROD_CAT_ID");
		prodCatId.setVisible(0);

		Column prodCatName = new Column();
		prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");

		Column prodThumb = new Column();
		prodThumb.setModel("PROD_CLS.PROD_THUMB");
		prodThumb.setVisible(0);

		Column prodPict = new Column();
		prodPict.setModel("PROD_CLS.PROD_PICT");
		prodPict.setVisible(0);

		dataSet.setColumns(new Column[] { prodClsId, prodClsCode, prodName,
			prodCatId, prodCatName, prodPict, prodThumb });
		dataSet.open();

		// The LOADER_OF caption is a MessageFormat pattern, filled with the caption of the picture
		// column.
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
			"LOADER_OF"), DataModel.getDefault().getCaption(
			"PROD_CLS.PROD_PICT")));
		getContentPane().setLayout(new java.awt.BorderLayout());
		// With DO_NOTHING_ON_CLOSE the frame only goes away through the dispose calls in
		// ThisInternalFrameListener, which lets it prompt first.
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
			.getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
			"PRODUCT")));
		this.getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText(""); // Override Action text
		toolBar.add(closeButton);
		toolBar.addSeparator();
		importButton = new JButton();
		importButton.setAction(importAction);
		importButton.setText("");
		toolBar.add(importButton);
		toolBar.addSeparator();
		removeButton = new JButton();
		removeButton.setAction(removeAction);
		removeButton.setText("");
		toolBar.add(removeButton);
		clearButton = new JButton();
		clearButton.setAction(clearAction);
		clearButton.setText("");
		toolBar.add(clearButton);
		toolBar.addSeparator();
		executeButton = new JButton();
		executeButton.setAction(executeAction);
		executeButton.setText("");
		toolBar.add(executeButton);
		// The group keeps the two radios mutually exclusive; neither is selected until the open
		// hook calls selectPictureType.
		buttonGroup = new ButtonGroup();
		toolBar.addSeparator();
		itemLabel = new JLabel();
		itemLabel.setText(DataModel.getDefault().getLabel("ITEM"));
		toolBar.add(itemLabel);
		thumbRadio = new JRadioButton();
		// Each radio gets its own listener instance, but the listener reads the selection of both
		// radios, not the event source.
		thumbRadio.addItemListener(new ItemItemListener());
		thumbRadio.setText(DataModel.getDefault().getCaption(
			"PROD_CLS.PROD_THUMB"));
		buttonGroup.add(thumbRadio);
		toolBar.add(thumbRadio);
		pictRadio = new JRadioButton();
		pictRadio.addItemListener(new ItemItemListener());
		pictRadio.setText(DataModel.getDefault().getCaption(
			"PROD_CLS.PROD_PICT"));
		buttonGroup.add(pictRadio);
		toolBar.add(pictRadio);
		mainPanel = new JPanel();
		mainPanel.setLayout(new java.awt.BorderLayout());
		getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);
		listPanel = new JPanel();
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
			.getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
			TitledBorder.DEFAULT_POSITION, null, null));
		listPanel.setLayout(new java.awt.BorderLayout());
		mainPanel.add(listPanel, java.awt.BorderLayout.CENTER);
		listTable = new JdbTable();
		listTable.setName("listTable");
		listTable.setDataSet(dataSet);
		dataSet.open();
		listScrollPane = new TableScrollPane();
		// Sizes are counted in row heights. With a 16-pixel row, the list asks for 416 by 320
		// pixels and the picture pane below asks for 240 by 320.
		listScrollPane.setPreferredSize(new java.awt.Dimension(listTable
			.getRowHeight() * 26, listTable.getRowHeight() * 20));
		listScrollPane.setViewportView(listTable);
		listPanel.add(listScrollPane, java.awt.BorderLayout.CENTER);
		footerPanel = new JPanel();
		FlowLayout footerPanelLayout = new FlowLayout();
		footerPanelLayout.setAlignment(FlowLayout.RIGHT);
		footerPanel.setLayout(footerPanelLayout);
		listPanel.add(footerPanel, java.awt.BorderLayout.SOUTH);
		lineCountCaptionLabel = new JLabel();
		lineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		footerPanel.add(lineCountCaptionLabel);
		lineCountLabel = new JLabel();
		lineCountLabel.setText("0");
		footerPanel.add(lineCountLabel);
		picturePanel = new JPanel();
		picturePanel.setLayout(new BorderLayout());
		picturePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
			.getCaption("PROD_CLS.PROD_PICT"),
			TitledBorder.DEFAULT_JUSTIFICATION,
			TitledBorder.DEFAULT_POSITION, null, null));
		mainPanel.add(picturePanel, BorderLayout.EAST);
		pictureScrollPane = new TableScrollPane();
		picturePanel.add(pictureScrollPane);
		pictureScrollPane.setPreferredSize(new Dimension(listTable
			.getRowHeight() * 15, listTable.getRowHeight() * 20));
		pictureLabel = new JdbLabel();
		JPanel pictureLabelPanel = new JPanel();
		pictureLabelPanel.setLayout(new BorderLayout());
		pictureLabelPanel.add(pictureLabel);
		pictureScrollPane.setViewportView(pictureLabelPanel);
		// Left empty here; the worker is attached to it when the frame first opens.
		statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		getContentPane().add(statusPanel, java.awt.BorderLayout.SOUTH);
	}

	/**
	 * Removes all loaded rows at once without sending them.
	 */
	private class ClearAction extends AbstractAction {
		ClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
					.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
							+ "clearDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
				"CLEAR"));
		}

		public void actionPerformed(ActionEvent e) {
			dataSet.deleteAllRows();
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
					.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
							+ "close.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
				"CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Fires the same closing event as the title bar, so the prompt about unsent rows in
			// internalFrameClosing runs.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class RemoveAction extends AbstractAction {
		RemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
					.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
							+ "deleteDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
				"DELETE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Several selected rows are first turned into internal row ids, because each delete
			// shifts the positions of the rows after it. With rows 1 and 3 selected, deleting row
			// 1 would move the old row 3 to position 2.
			if (listTable.getSelectedRowCount() > 1) {
				int[] selectedRows = listTable.getSelectedRows();
				long[] detailIds = new long[selectedRows.length];

				for (int i = 0; i < selectedRows.length; i++) {
					dataSet.goToRow(selectedRows[i]);
					detailIds[i] = dataSet.getInternalRow();
				}

				// Internal ids still point to the same rows while other rows are deleted.
				for (long id : detailIds) {
					dataSet.goToInternalRow(id);
					dataSet.deleteRow();
				}

				// Goes back to the row now at the current position; this is skipped when nothing
				// is left.
				if (!dataSet.isEmpty()) {
					dataSet.goToRow(dataSet.getRow());
				}
			} else {
				// With one or no selected row, the dataset's current row is deleted.
				dataSet.deleteRow();
			}
		}
	}

	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
					.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
							+ "generate.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
				"GENERATE"));
		}

		public void actionPerformed(ActionEvent e) {
			// The loading runs in this worker; the list and the message box are only touched in
			// the hook.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Posts a row still in edit so that it is included in the saved RecordSet.
					if (dataSet.isEditing()) {
						dataSet.post();
					}

					// An empty list sends nothing and returns at once.
					if (dataSet.getRowCount() <= 0) {
						return null;
					}

					HashMap param = new HashMap();

					// Tells the server which column carries the images. The radios are locked
					// while rows exist, so this is the column that was filled.
					param
						.put("FIELD", thumbRadio.isSelected() ? "PROD_THUMB"
							: "PROD_PICT");

					VariantHolder message = new VariantHolder();
					RecordSet productPictures = new RecordSet();

					// Copies the dataset's rows into the RecordSet that load receives.
					DataSetHelper.saveToRecordSet(dataSet, productPictures,
						true, null);

					// A ProductPictureLoad stub is made on the default consumer's session; a false
					// answer becomes an exception carrying the server's message.
					if (!(new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(ProductPictureLoad.class))
						.load(param, productPictures, message)) {
						throw new Exception((String) message.value);
					}

					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Empties the list and binds the table again before reporting completion.
					dataSet.deleteAllRows();
					listTable.setDataSet(dataSet);

					JOptionPane.showMessageDialog(ProductPictureLoadFrame.this,
						DataModel.getDefault().getSentence("MSG_DONE"),
						getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
			});
			worker.start();
		}
	}

	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
					.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
							+ "import.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
				"IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			// Offers bitmap, JPEG, GIF and PNG files plus directories, and several files may be
			// chosen at once.
			ExtensionFilter fileFilter = new ExtensionFilter(
				DataModel.getDefault().getCaption("FFD_IMG"), new String[] {
					".bmp", ".jpg", ".jpeg", ".gif", ".png" });
			final JFileChooser fileChooser = new JFileChooser();

			fileChooser.addChoosableFileFilter(fileFilter);
			fileChooser.setMultiSelectionEnabled(true);
			fileChooser.setFileFilter(fileFilter);

			// Shared with the processing dialog through dialog.start. A value of 0 lets the load
			// loop run; the loop reads the value again after a failed lookup.
			final ObjectHolder state = new ObjectHolder();

			state.object = 0;

			// Scoped to PROD_CLS_CODE and reused as the locate key for each returned product
			// class.
			final DataRow row = new DataRow(dataSet, "PROD_CLS_CODE");
			final ProcessingDialog dialog = new ProcessingDialog();

			if (fileChooser.showOpenDialog(ProductPictureLoadFrame.this) == JFileChooser.APPROVE_OPTION) {
				// Editing is switched on here before the thread starts and switched off again, on
				// the event thread, from its finally block.
				dataSet.setEnableInsert(true);
				dataSet.setEnableUpdate(true);

				// Reads files off the event thread; every change to the dataset is made inside
				// invokeAndWait or invokeLater.
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							String err = null;

							// The index only advances once a file is done or skipped;
							// a retry request loads the same file again.
							for (int i = 0; i < fileChooser.getSelectedFiles().length
								&& ((Integer) state.object).intValue() == 0;) {
								final File file = fileChooser
									.getSelectedFiles()[i];

								final ObjectHolder result = new ObjectHolder();

								// Stays true unless the lookup on the event thread fails.
								result.object = true;

								final InputStream is = new FileInputStream(file);

								// For a FileInputStream, available gives the remaining bytes, here
								// the file size, so the whole file is read in one call.
								int contentSize = is.available();

								if (contentSize <= 0) {
									is.close();
									i++;

									continue;
								}

								final byte[] content = new byte[contentSize];
								int readsize = is.read(content);

								is.close();

								// A short read skips the file rather than storing a truncated
								// image.
								if (readsize != content.length) {
									i++;

									continue;
								}

								try {
									final VariantHolder resultHolder = new VariantHolder();

									resultHolder.value = new TransientRecordSet[2];
									((TransientRecordSet[]) resultHolder.value)[0] = new TransientRecordSet();

									final VariantHolder messageHolder = new VariantHolder();

									// Waits for the event thread, so result is settled before it
									// is checked below.
									SwingUtilities.invokeAndWait(new Runnable() {
										public void run() {
											// The new row is appended after the last row and then
											// filled from the lookup.
											dataSet.last();
											dataSet.insertRow(false);

											String name = file.getName();

											// The file name without its last extension is the
											// lookup key, so "A100.jpg" looks up "A100". A name
											// without a dot, which the all-files filter admits,
											// is the key as it is.
											if (name.lastIndexOf(".") >= 0) {
												name = name.substring(0, name
													.lastIndexOf("."));
											}

											// Read while each file is loaded; the radios stay
											// locked once the first row exists, so every file goes
											// to the same column.
											String field = thumbRadio
												.isSelected() ? "PROD_THUMB"
												: "PROD_PICT";

											try {
												// Looks the name up as a product class code; a false
												// answer carries its reason in messageHolder.
												if (!ProductClassHelper
													.get(name, false, null,
														resultHolder,
														messageHolder)) {
													throw new Exception(
														(String) messageHolder.value);
												}

												RecordSet prodClss = ((RecordSet[]) resultHolder.value)[0];

												// Fills the inserted row from the first returned
												// record.
												DataSetHelper
													.loadRowFromRecord(
														dataSet, prodClss
															.getRecord(0));

												// For each returned record, the row with the same
												// PROD_CLS_CODE is located and, if found, given the
												// file's bytes in the chosen column; post runs on
												// every pass.
												for (int i = 0; i < prodClss
													.recordCount(); i++) {
													String prodClsCode = prodClss
														.getRecord(i)
														.getField(
															"PROD_CLS_CODE")
														.getString();

													row
														.setString(
															"PROD_CLS_CODE",
															prodClsCode);

													if (dataSet
														.locate(row, Locate.FIRST)) {
														dataSet
															.setInputStream(
																field,
																new ByteArrayInputStream(
																	content));
													}

													dataSet.post();
												}
											} catch (Exception e) {
												// Drops the half-filled row, hands the message to
												// the processing dialog and flags the failure for
												// the loader thread.
												dataSet.cancel();
												dialog.request(e.getMessage());

												result.object = false;

												return;
											}
										}
									});

									// After a failed lookup the thread blocks until state leaves
									// 0. A value of 2 keeps the same index, 3 moves to the next
									// file, and any other value or an interrupt ends the loop with
									// state set to 4.
									if (!((Boolean) (result.object))
										.booleanValue()) {
										synchronized (state) {
											while (((Integer) state.object)
												.intValue() == 0) {
												try {
													state.wait();
												} catch (InterruptedException e) {
													break;
												}
											}
										}

										if (((Integer) state.object).intValue() == 2) {
											state.object = 0;

											continue;
										} else if (((Integer) state.object)
											.intValue() == 3) {
											state.object = 0;
											i++;

											continue;
										}

										state.object = 4;

										break;
									}

									// Reached only when the lookup succeeded.
									i++;
								} catch (Exception e) {
									// An interrupted wait for the event thread is not reported.
									// Any other failure is kept in err and shown after the loop,
									// and a later failure replaces an earlier one.
									if (!(e instanceof InterruptedException)) {
										err = ExceptionFormat.format(e);
									}
								}
							}

							try {
								// Closes the dialog on the event thread and goes back to the
								// current row.
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										dialog.close();
										dataSet.goToRow(dataSet.getRow());
									}
								});
							} catch (Exception e) {
							}

							if (err != null) {
								final String error = err;

								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										JOptionPane.showMessageDialog(
											ProductPictureLoadFrame.this,
											error, getTitle(),
											JOptionPane.ERROR_MESSAGE);
									}
								});
							}
						} catch (Exception e) {
							// Reached when opening or reading a file throws; the message is shown,
							// and the finally block still restores the dataset.
							JOptionPane.showMessageDialog(
								ProductPictureLoadFrame.this, ExceptionFormat
									.format(e), getTitle(),
								JOptionPane.ERROR_MESSAGE);
						} finally {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// A file that cannot be opened or read ends the thread
									// before the close above, so the dialog is closed here too.
									dialog.close();
									// Restores the read-only state set in buildUi.
									dataSet.setEnableInsert(false);
									dataSet.setEnableUpdate(false);
									dataSet.goToRow(dataSet.getRow());
								}
							});
						}
					}
				});

				// The dialog receives the thread and the shared state holder; nothing else in this
				// method starts the thread.
				dialog.start(ProductPictureLoadFrame.this, state, resourceBundle
					.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
			}
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		/**
		 * Only the first opened event sets up the worker and runs the permission check.
		 */
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen) {
				return;
			}

			worker.attachDesktop(getTitle(), 3, statusPanel,
				new Component[] { toolBar, listPanel, footerPanel });
			// Dataset errors go through the shared adapter until internalFrameClosed deregisters
			// the dataset.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
				new DataSet[] { dataSet }, ProductPictureLoadFrame.this);
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// The permissions object is passed unchanged to the hook.
					Object permissions = prepareData();

					checkPermission();

					return permissions;
				}
			});
			// The corrector and the resumer both clear the three open callbacks and close the
			// frame.
			worker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable t) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object permissions) {
					// The callbacks are cleared first, so the upload started later does not
					// inherit them.
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					firstOpen = false;

					boolean f = true;

					try {
						selectPictureType(permissions);
					} catch (Exception e) {
						f = false;

						JOptionPane.showMessageDialog(ProductPictureLoadFrame.this,
							ExceptionFormat.format(e),
							getTitle(), JOptionPane.ERROR_MESSAGE);
					}

					// Without the modify permission, or if choosing the picture column failed, the
					// frame closes instead of becoming usable.
					if (!canModify || !f) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

						return;
					}

					// Adds an index on PROD_CLS_CODE before any row can be loaded, then sets the
					// buttons for the empty list.
					SortDescriptor indexDesc = new SortDescriptor("UIDX$",
						new String[] { "PROD_CLS_CODE" }, new boolean[1],
						Locale.getDefault().toString(), 3);

					dataSet.addIndex(indexDesc, null);
					refreshState();
				}
			});
			worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Events with no source are ignored.
			if (e.getSource() == null) {
				return;
			}

			// Only a list with rows needs a decision; an empty list is disposed at once.
			final boolean hasRows = dataSet.isOpen() && dataSet.rowCount() > 0;

			/* Prompt to exit if there are data */

			if (hasRows) {
				switch (JOptionPane
					.showConfirmDialog(
						ProductPictureLoadFrame.this,
						resourceBundle
							.getString("MSG_EXIT_WITHOUT_LOADING_PROMPT"),
						getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE)) {
					// Cancel keeps the frame open; No drops the rows and disposes the frame.
					case JOptionPane.CANCEL_OPTION:
						return;
					case JOptionPane.NO_OPTION:
						dispose();

						return;
					// Yes starts the same upload as the execute button, with a cleaner that
					// removes itself when it is called.
					case JOptionPane.YES_OPTION:
						worker.setCleaner(new WireWorker.Cleaner() {
							public void clean() {
								worker.setCleaner(null);

								if (!hasRows) {
									dispose();
								}
							}
						});

						if (hasRows) {
							executeAction
								.actionPerformed(new ActionEvent(
									executeAction,
									0,
									(String) executeAction
										.getValue(Action.ACTION_COMMAND_KEY)));
						}

						return;
					default:
						return;
				}
			} else {
				dispose();
			}
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			// If the toolbar's top-level ancestor is a Window, that window is disposed too. The
			// dataset is then deregistered, which matches the registration in the first opened
			// event.
			Container contentPane = toolBar.getTopLevelAncestor();

			if (contentPane instanceof Window) {
				((Window) contentPane).dispose();
			}

			DataSetExceptionAdapter.getDefaultAdapter()
				.deregisterDataSets(new DataSet[] { dataSet });
		}
	}

	private class ItemItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// A ButtonGroup switch fires DESELECTED for the old radio and SELECTED for the new
			// one, and only the second is handled. Nothing changes once rows are loaded or a row
			// is being inserted.
			if (e.getStateChange() != ItemEvent.SELECTED
				|| dataSet.isEditingNewRow() || dataSet.rowCount() > 0) {
				return;
			}

			boolean isThumb = thumbRadio.isSelected();
			boolean isPict = pictRadio.isSelected();

			// The table is unbound while the column visibility changes and bound again, so it
			// shows the new column set.
			listTable.setDataSet(null);
			dataSet.getColumn("PROD_THUMB").setVisible(isThumb ? 1 : 0);
			dataSet.getColumn("PROD_PICT").setVisible(isPict ? 1 : 0);
			listTable.setDataSet(dataSet);

			// The picture label follows the column just made visible, for example PROD_THUMB when
			// the thumbnail radio is selected.
			if (isThumb) {
				pictureLabel.setDataSet(dataSet);
				pictureLabel.setColumnNameIcon("PROD_THUMB");
			} else {
				pictureLabel.setDataSet(dataSet);
				pictureLabel.setColumnNameIcon("PROD_PICT");
			}
		}
	}

	private class ListDataSetEditListener extends EditAdapter {
		/**
		 * Keeps the buttons, radios and count in step with inserts and deletes; a post on its own
		 * does not call refreshState.
		 */
		public void inserted(DataSet dataSet) {
			refreshState();
		}

		public void deleted(DataSet dataSet) {
			refreshState();
		}
	}

	private class ExtensionFilter extends FileFilter {
		private String[] extensions;
		private String description;

		public ExtensionFilter(String description, String[] extensions) {
			this.description = description;
			// The array is copied, so later changes by the caller do not alter the filter.
			this.extensions = extensions.clone();
		}

		public boolean accept(File file) {
			// Directories pass, so the chooser can still navigate into them.
			if (file.isDirectory()) {
				return true;
			}

			int count = extensions.length;
			String path = file.getAbsolutePath();

			for (int i = 0; i < count; i++) {
				String ext = extensions[i];

				// The extensions include their dot, so A100.jpg matches .jpg and A100.jpeg matches
				// .jpeg.
				if (path.endsWith(ext)
					&& path.charAt(path.length() - ext.length()) == '.') {
					return true;
				}
			}

			return false;
		}

		public String getDescription() {
			// Falls back to the first extension when no description was given.
			return description == null ? extensions[0] : description;
		}
	}
}
