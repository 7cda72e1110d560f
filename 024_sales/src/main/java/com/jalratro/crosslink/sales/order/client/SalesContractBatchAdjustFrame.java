package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 购销合同批量调整界面
 */
public class SalesContractBatchAdjustFrame extends FunctionFrame {
	
	private static ResourceBundle resourceBundle = ResourceBundle
	.getBundle(SalesContractBatchAdjustFrame.class.getPackage().getName()
			+ ".Res");
	
	//面板的变量
	private JSplitPane mainSplitPane;
	private JTabbedPane tabbedPane;
	private JPanel southPanel;
	private JPanel desktopPanel;
	private JPanel sourcePanel;
	private JPanel resultPanel;
	private JPanel filterPanel;
	private JPanel headerPanel;
	private JdbLabel boxQtySumLabel;
	private JLabel statusLabel;
	private JLabel captionLabel2;
	private JdbLabel qtySumLabel;
	private JLabel captionLabel3;
	private JdbLabel sourceValLabel;
	private JLabel captionLabel4;
	private JdbLabel boxValSumLabel;
	private JdbLabel boxSumLabel;
	private JLabel captionLabel5;
	private JLabel captionLabel6;
	private JdbLabel rowCountLabel;
	private JPanel labelPanel;
	private JToolBar resultToolBar;
	private JPanel mainPanel;
	private TableScrollPane resultScrollPane;
	private JdbTable resultTable;
	private DataSetFilterPanel resultFilterPanel;
	private JPanel contentPanel;
	private JPanel resultRowCountPanel;
	private JdbLabel detailBoxSumLabel;
	private JLabel captionLabel7;
	private JdbLabel resultHiddenQtyValueLabel;
	private JLabel captionLabel8;
	private JLabel captionLabel9;
	private JdbLabel detailQtySumLabel;
	private JLabel captionLabel10;
	private JdbLabel detailValSumLabel;
	private JLabel captionLabel11;
	private JdbLabel resultHiddenValLabel;
	private JLabel captionLabel12;
	private JdbLabel resultCountLabel;
	private JButton refreshButton;
	private JButton applyButton;
	private JButton discardButton;
	private JCheckBox autoRefilterCheckBox;
	private JCheckBox checkBox2;
	private JToolBar frameToolBar;
	private JButton resultClearButton;
	private JButton executeButton2;
	private JPanel resultToolPanel;
	private JToolBar filterToolBar;
	private DataSetFilterPanel filterPanel2;
	private JPanel sourceSearchPanel;
	private TableScrollPane resultScrollPane2;
	private JdbTable sourceTable;
	private JButton closeButton;
	private JButton replaceButton2;
	private JButton executeButton;
	private JCheckBox sourceReplaceCheckBox;
	private JCheckBox eliminateDeliveredCheck;
	private JCheckBox sourceSpreadCheckBox;
	private JCheckBox enabledCheckBox;
	private JdbCheckBox bxiEnabledCheckBox;
	private JCheckBox checkBox;
	private JPanel contentPanel2;
	private JPanel bottomPanel;
	private JPanel footerPanel;
	private JPanel buttonPanel;
	private JLabel infoLabel;
	private JPanel editPanel;
	private JdbTextField editTextField;
	private JdbButton actionButton;
	private JLabel captionLabel14;
	private JPanel comboPanel;
	private JdbComboBox colorComboBox;
	private JdbButton actionButton2;
	private JLabel captionLabel15;
	private JdbComboBox comboBox2;
	private JButton replaceButton;
	private JPanel replaceButtonPanel;
	private JPanel frameToolPanel;
	private JPanel sourceRowCountPanel;
	
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	//记录是否是第一次打开
	boolean firstOpen = true;
	//当前是否处于批量调整过程中，在批量调整中不会触发相关联的计算事件
	private boolean adjusting = false;
	private boolean closeOnLoad = true;

	private StorageDataSet headerDataSet;
	
	private StorageDataSet businessTypeSet;
	private StorageDataSet booleanSet;
	private StorageDataSet docTypeSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet batchSet;
	private StorageDataSet statusSet;
	private StorageDataSet configSet;
	private StorageDataSet detailDataSet;
	private ConditionTree conditionTree = new ConditionTree();
	
	private StorageDataSet sourceDataSet;
	private TdDataSet adjustDetailSet;
	private StorageDataSet resultStore;
	private TdDataSet boxDetailSet;
	
	private StorageDataSet resultDataSet;
	private TdDataSet productDetailSet;
	private StorageDataSet adjustSet;
	private TdDataSet adjustTdSet;
	
	private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();

	private HashMap<String, RecordSet[]> recordCache = new HashMap<String, RecordSet[]>();
	private Record sourceRecord = null;
	private Record baseRecord = null;
	private Record colorRecord2 = null;
	private BigDecimal defaultTaxRate;
		
	private Record contractRecord = null;
	private String currentKey = null;
	private boolean  busy = false;
	private boolean confirmed = true;
	private boolean bindVendeeOnFreeBxi = false;
	private boolean bindVendeeOnSat = false;
	

	private String assortedUnitUnbinding = null;
	
	
	private String editingColumn = null;
	private Record currentProduct = null;
	private Record detailRecord = null;
	private Record colorRecord = null;

	private StorageDataSet replaceDataSet;
	private boolean changing = false;
	private boolean bxiUnitVisible = false;
	
	private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	
	private int	selectedRow = -1;
	
	private CloseAction closeAction = new CloseAction();
	private ExecutAction executAction = new ExecutAction();
	private SourceRefreshButtonAction sourceRefreshAction = new SourceRefreshButtonAction();
	private SourceApplyButtonAction sourceApplyAction = new SourceApplyButtonAction();
	private SourceDiscardButtonAction sourceDiscardAction = new SourceDiscardButtonAction();
	private SourceReplaceButtonAction sourceReplaceAction = new SourceReplaceButtonAction();
	private ResulNewButtonAction resultNewAction = new ResulNewButtonAction();
	private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();
	private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();
	
	private class CloseAction extends AbstractAction {
		
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/close.png")));
			
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent ae) {
			// 触发关闭事件
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}
	
	public SalesContractBatchAdjustFrame() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//设置面板边缘留白
		filterPanel2.topGap = 0;
		filterPanel2.bottomGap = 1;
		filterPanel2.leftGap = 1;
		filterPanel2.rightGap = 1;
		
		//增加面板尺寸变换监视器
		filterPanel2
				.addLayoutListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent pce) {
						// 不做处理
					}
				});
		
		// The filter configuration key is the class path with slashes plus "#" and the panel name,
		// so every filter panel keeps its own saved settings.
		filterPanel2.loadConfig(sourceDataSet, this.getClass()
				.getName().replace('.', '/')
				+ "#" + filterPanel2.getName());
		
		resultFilterPanel.loadConfig(resultDataSet, SalesContractBatchAdjustFrame.class
				.getName().replace('.', '/')
				+ "#" + resultFilterPanel.getName());
		
		resultFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {

			@Override
			public void filter(ReadRow currentRow) {
				//当自动刷新选择时刷新
				if (autoRefilterCheckBox.isSelected())
					resultTable.getDataSet().refilter();
			}

		});
		
		resultTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String columnName) {
				// SLC_NUM can be typed only on a row being newly inserted, so existing result rows
				// keep their contract number key.
				if (columnName.equals("SLC_NUM")
						&& !resultTable.getDataSet().isEditingNewRow())
					return false;
				return true;
			}
		});

		resultDataSet.addEditListener(new EditAdapter() {
            public void adding(DataSet dataSet, ReadWriteRow insertRow)
                    throws Exception {
                // During batch adjustment rows are written without validateResult, so the bulk
                // writer must keep the rows valid itself.
                if (adjusting)
                    return;
                validateResult(dataSet, insertRow, null);
            }

            public void added(DataSet dataSet) {
                updateCounts();
            }

            public void deleted(DataSet dataSet) {
                updateCounts();
            }

            public void inserted(DataSet dataSet) {
                updateCounts();
            }

            public void updating(DataSet dataSet, ReadWriteRow changedRow,
                    ReadRow originalRow) throws Exception {
                if (adjusting)
                    return;
                validateResult(dataSet, changedRow, originalRow);
            }
        });
        
		adjustTdSet.addEditListener(new EditAdapter() {
            public void adding(DataSet dataSet, ReadWriteRow insertRow)
                    throws Exception {
                if (adjusting)
                    return;
                validateResult(dataSet, insertRow, null);
            }

            // On the adjustment set, box totals are refreshed before counts are updated.
            public void added(DataSet dataSet) {
                refreshBoxTotals();
                updateCounts();
            }

            public void deleted(DataSet dataSet) {
                refreshBoxTotals();
                updateCounts();
            }

            public void updating(DataSet dataSet, ReadWriteRow changedRow,
                    ReadRow originalRow) throws Exception {
                if (adjusting)
                    return;
                validateResult(dataSet, changedRow, originalRow);
            }
        });
		
		//注册窗口监视器
		this.addInternalFrameListener(new InternalFrameAdapter() {

			public void internalFrameOpened(InternalFrameEvent ife) {
				// Lookup loading and the permission check run only on the first open, and
				// firstOpen is cleared in the hook whether loading succeeds or fails.
				if (!SalesContractBatchAdjustFrame.this.firstOpen)
					return;

				wireWorker
						.attachDesktop(getTitle(),
								3,
								desktopPanel, new Component[] { mainSplitPane });
				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						// Runs off the event thread; the fetched data is applied later in the
						// hook, where applyLookupData must run before the filter initializer that
						// depends on the lookups.
						Object result = fetchLookupData();
						checkUserPermission();
						return result;
					}
				});
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// Every callback clears all three handlers first so a later
						// wireWorker.start() does not reuse these one-shot first-load handlers.
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						SalesContractBatchAdjustFrame.this.firstOpen = false;
						boolean success = true;
						try {
							applyLookupData(result);
							filterPanel2.initializer = new DataSetFilterPanel.Initializer() {
								public void initialize(DataSet ds) {
									applyDocDateFilter(ds);
								}
							};
							filterPanel2.initializeFilter();
						} catch (Throwable t) {
							success = false;
							JOptionPane.showMessageDialog(
									SalesContractBatchAdjustFrame.this,
									ExceptionFormat.format(t), getTitle(),
									0);
						}
						// With closeOnLoad left true, a successful load keeps the frame open; any
						// failure, or closeOnLoad false, closes the frame.
						if (closeOnLoad && success) {
							updateCounts();
							return;
						}
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable t) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.start();
			}

			public void internalFrameClosing(InternalFrameEvent ife) {
				// A closing event with a null source is ignored, so no interrupt or dispose
				// happens.
				if (ife.getSource() == null)
					return;
				wireWorker.interrupt();

				SalesContractBatchAdjustFrame.this.dispose();
			}

			public void internalFrameClosed(InternalFrameEvent ife) {
				// A toolbar whose parent differs from the one recorded after pack() has been
				// dragged out into its own window, and that window is disposed so it does not
				// outlive the frame.
				for (JToolBar toolbar : toolBarParents.keySet())
					if (toolbar.getParent() != toolBarParents.get(toolbar)) {
						Container top = toolbar.getTopLevelAncestor();
						if (top instanceof Window)
							((Window) top).dispose();
					}
			}
		});

		/*
		 * 记录各工具栏原来的父容器
		 */
		pack();
		ArrayList<Component> tblist = new ArrayList<Component>();
		ContainerHelper.listComponents(getContentPane(), tblist, JToolBar.class);
		for (Component tb : tblist)
			toolBarParents.put((JToolBar) tb, tb.getParent());
	}
	
	
	/**
	 * 将当前行的数量（启用箱数时为箱数）差异写入调整数据集
	 * @param proSet
	 * @param adjSet
	 */
	private void transferDelta(DataSet proSet, DataSet adjSet) {
		// Box mode applies only when BXI_ENABLED is non-null and true; a null flag falls back to
		// per-quantity deltas.
		if (headerDataSet.isNull("BXI_ENABLED")
				|| !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))) {
			DataRow sourceRow = new DataRow(proSet);
			DataRow targetRow = new DataRow(adjSet);
			// With an empty proSet nothing is copied, but both datasets are still posted.
			if (proSet.getRowCount() > 0) {
				proSet.getDataRow(sourceRow);
				sourceRow.copyTo(targetRow);
				// A zero difference writes nothing, and both datasets are still posted below.
				if (sourceRow.getBigDecimal("NEW_QTY").subtract(
						sourceRow.getBigDecimal("QTY")).compareTo(
						BigDecimal.ZERO) != 0) {
					DataRow keyRow = null;
					if (sourceRow.isNull("SLC_NUM")) {
						keyRow = new DataRow(adjSet, new String[] { "PROD_CODE" });
						keyRow.setString("PROD_CODE", sourceRow.getString("PROD_CODE"));
					} else {
						keyRow = new DataRow(adjSet, new String[] {
								"SLC_NUM", "PROD_CODE" });
						keyRow.setString("SLC_NUM", sourceRow.getString("SLC_NUM"));
						keyRow.setString("PROD_CODE", sourceRow.getString("PROD_CODE"));
					}
					
					// Lookup key matches the row's SLC_NUM and PROD_CODE, or PROD_CODE alone when
					// SLC_NUM is null, so each contract line gets at most one adjustment row;
					// locate option 32 is passed as the shown code gives it.
					if (!adjSet.locate(keyRow, 32)) {
						// QTY and VAL are nulled before addRow so the copied source quantities
						// never show up as the adjustment; they are set just after, on the newly
						// added current row.
						targetRow.setAssignedNull("QTY");
						targetRow.setAssignedNull("VAL");
						adjSet.addRow(targetRow);
						
						// When the key is found the stored QTY is overwritten with NEW_QTY minus
						// QTY, not added to. Example: QTY 10, NEW_QTY 14 gives QTY 4 even if an
						// earlier pass had already stored a delta for this key.
						adjSet.setBigDecimal("QTY", sourceRow
								.getBigDecimal("NEW_QTY").subtract(sourceRow
										.getBigDecimal("QTY")));
						// VAL is the final price times the delta quantity through double
						// arithmetic, so the BigDecimal can carry binary rounding. Example:
						// FNL_PRICE 12.50 and QTY 4 give VAL 50.
						adjSet.setBigDecimal("VAL",new BigDecimal(sourceRow
										.getBigDecimal("FNL_PRICE")
										.doubleValue()
										* adjSet.getBigDecimal("QTY")
												.doubleValue()));
					} else {
						adjSet.setBigDecimal("QTY", sourceRow
								.getBigDecimal("NEW_QTY").subtract(sourceRow
										.getBigDecimal("QTY")));
						adjSet.setBigDecimal("VAL",new BigDecimal(sourceRow
										.getBigDecimal("FNL_PRICE")
										.doubleValue()
										* adjSet.getBigDecimal("QTY")
												.doubleValue()));
					}
					adjSet.last();					
				}
			}
			// Both datasets are posted on every path, including when no delta was written.
			proSet.post();
			adjSet.post();
		} else {
			DataRow sourceRow = new DataRow(proSet);
			DataRow targetRow = new DataRow(adjSet);
			if (proSet.getRowCount() > 0) {
				proSet.getDataRow(sourceRow);
				sourceRow.copyTo(targetRow);
				BigDecimal newBox = sourceRow.getBigDecimal("NEW_BOX");
				BigDecimal oldBox = sourceRow.getBigDecimal("BOX");
				// newBox and oldBox are used without null checks, so NEW_BOX and BOX must both
				// hold values whenever BXI_ENABLED is true.
				if (newBox.subtract(oldBox).compareTo(BigDecimal.ZERO) != 0) {
					DataRow keyRow = null;
					if (sourceRow.isNull("SLC_NUM")) {
						keyRow = new DataRow(adjSet, new String[] { "PROD_CLS_ID",
								"COLOR_ID", "EDITION", "EGN_STR" });
						keyRow.setBigDecimal("PROD_CLS_ID", sourceRow
								.getBigDecimal("PROD_CLS_ID"));
						keyRow.setBigDecimal("COLOR_ID", sourceRow
								.getBigDecimal("COLOR_ID"));
						keyRow.setString("EDITION", sourceRow.getString("EDITION"));
						keyRow.setString("EGN_STR", sourceRow.getString("EGN_STR"));
					} else {
						keyRow = new DataRow(adjSet, new String[] { "SLC_NUM",
								"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
						keyRow.setString("SLC_NUM", sourceRow.getString("SLC_NUM"));
						keyRow.setBigDecimal("PROD_CLS_ID", sourceRow
								.getBigDecimal("PROD_CLS_ID"));
						keyRow.setBigDecimal("COLOR_ID", sourceRow
								.getBigDecimal("COLOR_ID"));
						keyRow.setString("EDITION", sourceRow.getString("EDITION"));
						keyRow.setString("EGN_STR", sourceRow.getString("EGN_STR"));
					}
					
					// In box mode the key is the product class, color, edition and EGN_STR, plus
					// SLC_NUM when it is present, so box deltas group per assortment rather than
					// per product code.
					if (!adjSet.locate(keyRow, 32)) {
						targetRow.setAssignedNull("BOX");						
						adjSet.addRow(targetRow);
						try{
							adjSet.setBigDecimal("BOX", newBox.subtract(oldBox));
						}catch(Exception e){
							JOptionPane.showMessageDialog(this, ExceptionFormat.format(e),
									this.getTitle(), 0);
							adjSet.setBigDecimal("BOX", newBox.subtract(oldBox));
						}
						
					} else {
						// Unlike the quantity branch, box deltas accumulate. Example: an existing
						// BOX of 2 plus a new change from BOX 5 to NEW_BOX 6 gives 3.
						adjSet.setBigDecimal("BOX", adjSet.getBigDecimal("BOX")
								.add(newBox.subtract(oldBox)));
					}
					adjSet.last();					
				}
			}
			proSet.post();
			adjSet.post();
		}
	}
		
	/**
	 * 重新计算新金额
	 * @param c
	 */
	private void recalcNewVal(Column c) {
		// editingColumn works as a reentrancy guard: setting NEW_VAL fires column change events
		// that would call back in here, and the adjusting flag suppresses recalculation during
		// batch changes.
		if (editingColumn != null || adjusting)
			return;
			DataSet ds = c.getDataSet();
			// A null NEW_QTY clears NEW_VAL whichever column changed.
			if (ds.isNull("NEW_QTY")) {
				ds.setAssignedNull("NEW_VAL");
				return;
		}
			
		try {
			editingColumn = c.getColumnName();
			// Only a change to quantity or price recomputes the amount; any other column leaves
			// NEW_VAL as it is.
			if (editingColumn.equals("NEW_QTY")
					|| editingColumn.equals("FNL_PRICE")) {
				if (ds.isNull("FNL_PRICE")) {
					ds.setAssignedNull("NEW_VAL");
				} else {
					// Example: FNL_PRICE 8 and NEW_QTY 3 give NEW_VAL 24, computed in double.
					ds
							.setBigDecimal("NEW_VAL",
									new BigDecimal(ds.getBigDecimal("FNL_PRICE")
											.doubleValue()
											* ds.getBigDecimal("NEW_QTY").doubleValue()));
				}
			}
		} finally {
			// The guard is always reset in finally, so an exception in the setter cannot leave
			// later recalculations blocked.
			editingColumn = null;
		}
		
	}
	
	/**
	 * 重新计算金额
	 * @param c
	 */
	private void recalcVal(Column c) {
		// Same guard and rules as recalcNewVal, but for QTY and VAL; this one also posts the row
		// after computing.
		if (editingColumn != null || adjusting)
			return;
		
			DataSet ds = c.getDataSet();
			if (ds.isNull("QTY")) {
				ds.setAssignedNull("VAL");
				return;
			
		}
		try {
			editingColumn = c.getColumnName();
			if (editingColumn.equals("QTY")
					|| editingColumn.equals("FNL_PRICE")) {
				if (ds.isNull("FNL_PRICE")) {
					ds.setAssignedNull("VAL");
				} else {
					ds.setBigDecimal("VAL", 
							new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue() 
									* ds.getBigDecimal("QTY").doubleValue()));
				}
			}
			// The post runs even when the changed column is neither QTY nor FNL_PRICE.
			ds.post();
		} finally {
			editingColumn = null;
		}
	}
	
	
}
