// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.Variant;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A table showing the visible columns of a data set (captions, widths, formats). The selected row
 * and the data set's current row follow each other; cells are edited through the column's pick
 * list, item list or custom editor, or as text, and the data set validates every value. Editing
 * needs the table, the data set and the column to be editable and every EditableChecker to agree.
 * Clicking a header sorts by that column (setColumnSortEnabled). Captions of several lines form
 * a multi-line header; with a header group map one line of each caption belongs to each group
 * (the values of the header group column) and the MultiLineHeaderMode decides how the current
 * row's group line is shown.
 */
public class JdbTable extends JTable implements DataSetAware {
	/** How multi-line headers show the line of the current row's group. */
	public enum MultiLineHeaderMode {
		/** All lines as they are. */
		fixed,
		/** The lines before the group lines, then only the current group's line. */
		filling,
		/** All lines, the current group's line in bold. */
		highlight
	}

	/** Decides per row and column whether a cell may be edited. */
	public interface EditableChecker {
		boolean isEditable(int row, String columnName);
	}

	private final DBTableModel tableModel = new DBTableModel(this);
	private final List<EditableChecker> checkers = new ArrayList<>();
	private final Sync sync = new Sync();
	private DataSet dataSet;
	private boolean editable = true, columnSortEnabled = true, importable = true, autoSelection = true, syncing,
		sortDescending;
	private String sortColumn;
	private MultiLineHeaderMode headerMode = MultiLineHeaderMode.fixed;
	private int headerFixedLineCount = -1;
	/** The row count and current (internal) row the table last showed; a data change that keeps them keeps the selection. */
	private int shownRows;
	private long shownRow = -1;
	private List<?> headerGroupMap;
	private String headerGroupColumnName;

	public JdbTable() {
		DBUtil.init();
		setModel(tableModel);
		setAutoResizeMode(AUTO_RESIZE_OFF);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		getSelectionModel().addListSelectionListener(e -> {
			if (!syncing && !e.getValueIsAdjusting())
				followSelection();
		});
		getTableHeader().setDefaultRenderer(new HeaderRenderer());
		getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int view = columnAtPoint(e.getPoint());
				if (columnSortEnabled && dataSet != null && view >= 0 && e.getClickCount() == 1)
					sortBy(tableModel.getColumn(convertColumnIndexToModel(view)));
			}
		});
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public void setDataSet(DataSet dataSet) {
		if (this.dataSet != null) {
			this.dataSet.removeNavigationListener(sync);
			this.dataSet.removeDataChangeListener(sync);
		}
		this.dataSet = dataSet;
		if (dataSet != null) {
			dataSet.addNavigationListener(sync);
			dataSet.addDataChangeListener(sync);
		}
		tableModel.reload();
		tableModel.fireTableStructureChanged();
		layoutColumns();
		selectCurrent();
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void addEditableChecker(EditableChecker checker) {
		checkers.add(checker);
	}

	/**
	 * Whether the selection follows the data set's current row (the default). Without it, moving
	 * in the data set only moves the lead of the selection and keeps the rows the user selected.
	 */
	public void setAutoSelection(boolean autoSelection) {
		this.autoSelection = autoSelection;
	}

	public void setColumnSortEnabled(boolean enabled) {
		columnSortEnabled = enabled;
	}

	/** Whether loadFromFile may import rows into this table (the default). */
	public void setImportable(boolean importable) {
		this.importable = importable;
	}

	public void setMultiLineHeaderMode(MultiLineHeaderMode mode) {
		headerMode = mode == null ? MultiLineHeaderMode.fixed : mode;
		refreshHeader();
	}

	/** The number of lines a filling header keeps (blank lines are added up to it); -1 or 0 for any. */
	public void setHeaderFixedLineCount(int count) {
		headerFixedLineCount = count;
		refreshHeader();
	}

	/** The group values in the order of the group lines of the captions, or null for no groups. */
	public void setHeaderGroupMap(List<?> groups) {
		headerGroupMap = groups;
		refreshHeader();
	}

	/** The column whose value in the current row chooses the group line of the headers. */
	public void setHeaderGroupColumnName(String columnName) {
		headerGroupColumnName = columnName;
		refreshHeader();
	}

	// ---------------------------------------------------------------- data set and selection

	/**
	 * Listens to the data set: follows its row, redraws changed rows, hands over cell edits. Changes
	 * made off the event thread (a worker filling the data set) reach the table on the event thread.
	 */
	private final class Sync implements NavigationListener, DataChangeListener {
		public void navigated(NavigationEvent event) {
			if (!java.awt.EventQueue.isDispatchThread()) {
				java.awt.EventQueue.invokeLater(() -> navigated(event));
				return;
			}
			if (isEditing() && getEditingRow() != dataSet.getRow())
				getCellEditor().cancelCellEditing();
			selectCurrent();
			if (headerGroupMap != null)
				refreshHeader();
		}

		public void dataChanged(DataChangeEvent event) {
			if (!java.awt.EventQueue.isDispatchThread()) {
				java.awt.EventQueue.invokeLater(() -> dataChanged(event));
				return;
			}
			int row = event.getRowAffected();
			if (event.getID() == DataChangeEvent.ROW_CHANGED && row >= 0 && row < getRowCount())
				tableModel.fireTableRowsUpdated(row, row);
			else if (tableModel.reload()) {
				tableModel.fireTableStructureChanged();
				layoutColumns();
			} else if (getRowCount() == shownRows && dataSet.getInternalRow() == shownRow
					&& getSelectionModel().getLeadSelectionIndex() == dataSet.getRow())
				// The rows as shown (a merge, events on again): an update, unlike a data change, keeps the selection.
				tableModel.fireTableRowsUpdated(0, shownRows - 1);
			else
				tableModel.fireTableDataChanged();
			selectCurrent();
		}

		public void postRow(DataChangeEvent event) throws Exception {
			if (isEditing() && getCellEditor() instanceof CellEditor)
				((CellEditor) getCellEditor()).apply();
		}
	}

	private void selectCurrent() {
		if (dataSet == null)
			return;
		int row = dataSet.getRowCount() == 0 ? -1 : dataSet.getRow();
		shownRows = getRowCount();
		shownRow = dataSet.getInternalRow();
		syncing = true;
		try {
			if (row < 0 || row >= getRowCount())
				clearSelection();
			else {
				if (isRowSelected(row) || !autoSelection)
					getSelectionModel().addSelectionInterval(row, row);
				else
					setRowSelectionInterval(row, row);
				if (getColumnCount() > 0)
					scrollRectToVisible(getCellRect(row, Math.max(0, getSelectedColumn()), true));
			}
		} finally {
			syncing = false;
		}
	}

	private void followSelection() {
		int lead = getSelectionModel().getLeadSelectionIndex();
		if (dataSet == null || lead < 0 || lead >= getRowCount() || lead == dataSet.getRow())
			return;
		try {
			dataSet.goToRow(lead);
		} catch (Exception e) {
			DBUtil.report(this, dataSet, e);
			selectCurrent();
		}
	}

	private void sortBy(Column c) {
		sortDescending = c.getColumnName().equals(sortColumn) && !sortDescending;
		sortColumn = c.getColumnName();
		try {
			dataSet.setSort(new SortDescriptor(null, new String[] { sortColumn }, new boolean[] { sortDescending }, null, 0));
		} catch (Exception e) {
			DBUtil.report(this, dataSet, e);
		}
	}

	/** Whether the cell of row and column c may be edited now. */
	boolean canEdit(int row, Column c) {
		if (!editable || !isEnabled() || dataSet == null || !dataSet.isEditable() || dataSet.isReadOnly()
				|| !c.isEditable() || c.isReadOnly() || c.getCalcType() == Column.CALC || c.getCalcType() == Column.AGGREGATE
				|| c.getCalcType() == Column.LOOKUP && c.getPickList() == null)
			return false;
		for (EditableChecker checker : checkers)
			if (!checker.isEditable(row, c.getColumnName()))
				return false;
		return true;
	}

	// ---------------------------------------------------------------- layout and rendering

	private void layoutColumns() {
		FontMetrics fm = getFontMetrics(getFont());
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			TableColumn tc = getColumnModel().getColumn(i);
			Column c = tableModel.getColumn(tc.getModelIndex());
			int type = c.getDataType();
			int chars = c.getWidth() > 0 ? c.getWidth()
				: type == Variant.STRING ? Math.max(4, Math.min(c.getPrecision() > 0 ? c.getPrecision() : 10, 30))
				: type == Variant.TIMESTAMP ? 19 : type == Variant.DATE ? 10 : 12;
			int caption = 0;
			for (String line : String.valueOf(c.getCaption()).split("\r?\n"))
				caption = Math.max(caption, fm.stringWidth(line));
			tc.setPreferredWidth(Math.max(chars * fm.charWidth('0') + 8, caption + 12));
			tc.setCellEditor(new CellEditor());
		}
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		if (c instanceof JLabel)
			((JLabel) c).setHorizontalAlignment(DBUtil.numeric(tableModel.getColumn(convertColumnIndexToModel(column))
				.getDataType()) ? SwingConstants.RIGHT : SwingConstants.LEADING);
		return c;
	}

	private void refreshHeader() {
		if (getTableHeader() != null) {
			getTableHeader().resizeAndRepaint();
			getTableHeader().revalidate();
		}
	}

	/** The header text of a column: its caption lines, shown as the header group settings say. */
	String headerText(Column c) {
		String[] lines = String.valueOf(c.getCaption()).split("\r?\n");
		if (lines.length < 2)
			return lines[0];
		int group = -1, fixedLines = lines.length;
		if (headerGroupMap != null && headerGroupColumnName != null && dataSet != null
				&& dataSet.hasColumn(headerGroupColumnName) != null && dataSet.getRowCount() > 0) {
			fixedLines = Math.max(0, lines.length - headerGroupMap.size());
			String current = dataSet.getString(headerGroupColumnName);
			for (int i = 0; i < headerGroupMap.size() && group < 0; i++)
				if (String.valueOf(headerGroupMap.get(i)).equals(current))
					group = fixedLines + i;
		}
		StringBuilder html = new StringBuilder("<html><center>");
		int shown = 0;
		for (int i = 0; i < lines.length; i++) {
			if (headerMode == MultiLineHeaderMode.filling && i >= fixedLines && i != group)
				continue;
			String line = lines[i].replace("&", "&amp;").replace("<", "&lt;");
			html.append(shown++ > 0 ? "<br>" : "").append(headerMode == MultiLineHeaderMode.highlight && i == group
				? "<b>" + line + "</b>" : line.trim().isEmpty() ? "&nbsp;" : line);
		}
		for (; headerMode == MultiLineHeaderMode.filling && shown < headerFixedLineCount; shown++)
			html.append("<br>&nbsp;");
		return html.append("</center></html>").toString();
	}

	private final class HeaderRenderer extends DefaultTableCellRenderer {
		HeaderRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
				int row, int column) {
			Column c = tableModel.getColumn(convertColumnIndexToModel(column));
			super.getTableCellRendererComponent(table, headerText(c), false, false, row, column);
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			setBackground(UIManager.getColor("TableHeader.background"));
			setForeground(c.getHeaderForeground() != null ? c.getHeaderForeground()
				: UIManager.getColor("TableHeader.foreground"));
			setFont(getTableHeader().getFont());
			return this;
		}
	}

	// ---------------------------------------------------------------- editing

	/**
	 * Edits one cell: a combo box for a pick list or an item list, otherwise a text field (with a
	 * button for the column's custom edit). The input is written into the data set when editing
	 * stops; a refused value is shown and editing goes on.
	 */
	private final class CellEditor extends AbstractCellEditor implements TableCellEditor {
		private Column column;
		private JTextField text;
		private JComboBox<Object> combo;
		private String original;
		private boolean reporting;

		public Object getCellEditorValue() {
			return DBTableModel.APPLIED;
		}

		@Override
		public boolean isCellEditable(EventObject e) {
			return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int col) {
			if (row != dataSet.getRow()) // staying on the row keeps its edit open (no post)
				dataSet.goToRow(row);
			column = tableModel.getColumn(convertColumnIndexToModel(col));
			original = DBUtil.text(dataSet, column);
			text = null;
			combo = null;
			PickListDescriptor pick = column.getPickList();
			if (pick != null && pick.getPickListDataSet() != null || column.getItemList() != null) {
				List<String> items = pick != null ? DBUtil.pickItems(pick) : new ArrayList<>();
				if (pick == null) {
					Variant v = new Variant();
					DataSet list = column.getItemList().getItemListDataSet();
					for (int i = 0; i < list.getRowCount(); i++) {
						list.getVariant(column.getItemList().getItemColumn(), i, v);
						items.add(v.toString());
					}
				}
				combo = new JComboBox<>(items.toArray());
				combo.setEditable(pick == null ? !column.getItemList().isRestricted() : !pick.isEnforceIntegrity());
				combo.setSelectedItem(original);
				return combo;
			}
			text = new JTextField(original);
			text.setBorder(null);
			if (column.getDataType() == Variant.STRING)
				text.setDocument(new DBPlainDocument(column.getCharacterCase(), column.getPrecision() > 0 ? column.getPrecision() : -1));
			text.setText(original);
			text.selectAll();
			text.addActionListener(e -> stopCellEditing());
			ColumnCustomEditListener custom = column.getColumnCustomEditListener();
			if (!column.isCustomEditable() || custom == null)
				return text;
			JPanel panel = new JPanel(new BorderLayout());
			JButton button = new JButton("...");
			button.setMargin(new Insets(0, 2, 0, 2));
			button.setFocusable(false);
			button.addActionListener(e -> {
				try {
					Variant v = custom.customEdit(dataSet, column);
					if (v != null)
						dataSet.setVariant(column.getColumnName(), v);
					fireEditingStopped();
				} catch (Exception x) {
					DBUtil.report(JdbTable.this, dataSet, x);
				}
			});
			panel.add(text, BorderLayout.CENTER);
			panel.add(button, BorderLayout.EAST);
			return panel;
		}

		/** Writes the input into the data set (it throws what the data set refuses) and ends editing. */
		void apply() throws Exception {
			if (combo != null && column.getPickList() != null && combo.getSelectedIndex() >= 0
					&& !String.valueOf(combo.getSelectedItem()).equals(original))
				DBUtil.pick(dataSet, column, combo.getSelectedIndex());
			else {
				Object typed = combo != null ? combo.getEditor().getItem() : text.getText();
				String input = typed == null ? "" : typed.toString();
				if (!input.equals(original))
					DBUtil.setText(dataSet, column, input);
			}
			fireEditingStopped();
		}

		@Override
		public boolean stopCellEditing() {
			if (reporting)
				return false;
			try {
				apply();
				return true;
			} catch (Exception e) {
				reporting = true;
				try {
					DBUtil.report(JdbTable.this, dataSet, e);
				} finally {
					reporting = false;
				}
				return false;
			}
		}
	}

	// ---------------------------------------------------------------- import

	/**
	 * Asks for a text file and adds its rows: the first line names the columns (by name or
	 * caption), the values are separated by tabs or commas. Each row is inserted, filled and
	 * posted through the data set's validation; the first refused row stops the import.
	 */
	public void loadFromFile() {
		if (!importable || dataSet == null)
			return;
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		int line = 1;
		try {
			List<String> lines = read(chooser.getSelectedFile());
			if (lines.isEmpty())
				return;
			String sep = lines.get(0).contains("\t") ? "\t" : ",";
			String[] names = lines.get(0).replace("\uFEFF", "").split(sep, -1);
			Column[] columns = new Column[names.length];
			for (int i = 0; i < names.length; i++)
				for (Column c : dataSet.getColumns())
					if (names[i].trim().equalsIgnoreCase(c.getColumnName()) || names[i].trim().equals(c.getCaption()))
						columns[i] = c;
			for (line = 2; line <= lines.size(); line++) {
				String[] values = lines.get(line - 1).split(sep, -1);
				if (lines.get(line - 1).trim().isEmpty())
					continue;
				dataSet.last();
				dataSet.insertRow(false);
				try {
					for (int i = 0; i < columns.length && i < values.length; i++)
						if (columns[i] != null && !values[i].trim().isEmpty())
							DBUtil.setText(dataSet, columns[i], values[i].trim());
					dataSet.post();
				} catch (Exception e) {
					dataSet.cancel();
					throw e;
				}
			}
		} catch (Exception e) {
			DBUtil.report(this, dataSet, new DataSetException(chooser.getSelectedFile().getName() + " (" + line + "): "
				+ (e.getMessage() != null ? e.getMessage() : e.toString()), e));
		}
	}

	private static List<String> read(File file) throws IOException {
		try {
			return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (MalformedInputException e) {
			return Files.readAllLines(file.toPath(), Charset.forName("GB18030"));
		}
	}
}
