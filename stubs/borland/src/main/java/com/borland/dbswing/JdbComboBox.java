// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.Variant;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * A combo box bound to a column. With a pick list it lists the pick rows' display values (unless the
 * caller set a model of its own, whose items then stand for the pick rows in order) and a choice
 * copies the pick row into the current row; with an item list it lists those values;
 * otherwise it lists the items the caller added. Choosing another item (or, when editable, typing
 * a value) writes it into the current row (into an empty data set, which then inserts one, only when the user or the
 * program chooses through setSelectedItem/setSelectedIndex, not when items are added); navigation
 * selects the current row's value. Enter (with the list closed) moves the focus on, unless
 * setNextFocusOnEnter(false) leaves it to the screen's own key listeners.
 */
public class JdbComboBox extends JComboBox<Object> implements ColumnAware, DBBinding.Host {
	private final DBBinding binding = new DBBinding(this);
	private final DataChangeAdapter listChanged = new DataChangeAdapter() {
		public void dataChanged(DataChangeEvent event) {
			binding.refresh();
		}
	};
	/** Moves the focus on when Enter is pressed in the combo box or its editor (list closed). */
	private static final KeyAdapter ENTER = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			Component source = (Component) e.getSource();
			JdbComboBox box = source instanceof JdbComboBox ? (JdbComboBox) source
					: (JdbComboBox) SwingUtilities.getAncestorOfClass(JdbComboBox.class, source);
			if (e.getKeyCode() == KeyEvent.VK_ENTER && box != null && box.nextFocusOnEnter && !box.isPopupVisible())
				source.transferFocus();
		}
	};
	private DataSet watched;
	private boolean showing, selecting, nextFocusOnEnter = true;
	/** Whether the caller set the items (a model of its own, e.g. CodeValues): the pick list then does not replace them. */
	private boolean ownModel;

	@Override
	public void setModel(javax.swing.ComboBoxModel<Object> model) {
		ownModel = !showing;
		super.setModel(model);
	}

	public JdbComboBox() {
		ownModel = false;
		addKeyListener(ENTER);
		addActionListener(e -> {
			if (!showing && binding.column() != null && (getDataSet().getRowCount() > 0 || selecting || isPopupVisible() || hasFocus())
					&& !String.valueOf(getSelectedItem()).equals(DBUtil.text(getDataSet(), binding.column())))
				try {
					choose();
				} catch (Exception x) {
					DBUtil.report(this, getDataSet(), x);
					showValue();
				}
		});
	}

	@Override
	public void setSelectedItem(Object item) {
		selecting = true;
		try {
			super.setSelectedItem(item);
		} finally {
			selecting = false;
		}
	}

	/** Whether Enter moves the focus to the next component (the default). */
	public void setNextFocusOnEnter(boolean nextFocusOnEnter) {
		this.nextFocusOnEnter = nextFocusOnEnter;
	}

	@Override
	public void setEditor(ComboBoxEditor editor) {
		if (getEditor() != null)
			getEditor().getEditorComponent().removeKeyListener(ENTER);
		super.setEditor(editor);
		if (editor != null)
			editor.getEditorComponent().addKeyListener(ENTER);
	}

	public DataSet getDataSet() { return binding.getDataSet(); }
	public void setDataSet(DataSet dataSet) { binding.setDataSet(dataSet); }
	public String getColumnName() { return binding.getColumnName(); }
	public void setColumnName(String columnName) { binding.setColumnName(columnName); }

	/** Refreshes the items whenever the rows of the list's data set change. */
	private void watch(DataSet list) {
		if (list == watched)
			return;
		if (watched != null)
			watched.removeDataChangeListener(listChanged);
		watched = list;
		if (list != null)
			list.addDataChangeListener(listChanged);
	}

	/** The values the list offers for the bound column, or null when the caller's items count. */
	private List<String> listed(Column c) {
		PickListDescriptor p = c.getPickList();
		watch(p != null ? p.getPickListDataSet() : c.getItemList() != null ? c.getItemList().getItemListDataSet() : null);
		if (p != null && p.getPickListDataSet() != null)
			return DBUtil.pickItems(p);
		ItemListDescriptor il = c.getItemList();
		if (il == null || il.getItemListDataSet() == null)
			return null;
		DataSet items = il.getItemListDataSet();
		List<String> out = new ArrayList<>();
		Variant v = new Variant();
		for (int i = 0; i < items.getRowCount(); i++) {
			items.getVariant(il.getItemColumn(), i, v);
			out.add(v.toString());
		}
		return out;
	}

	public void showValue() {
		Column c = binding.column();
		DataSet ds = getDataSet();
		showing = true;
		try {
			List<String> items = listed(c);
			if (items != null && !ownModel) {
				List<Object> now = new ArrayList<>();
				for (int i = 0; i < getItemCount(); i++)
					now.add(getItemAt(i));
				if (!now.equals(items))
					setModel(new DefaultComboBoxModel<>(items.toArray()));
			}
			String text = DBUtil.text(ds, c);
			int at = -1;
			for (int i = 0; i < getItemCount() && at < 0; i++)
				if (String.valueOf(getItemAt(i)).equals(text))
					at = i;
			if (at >= 0 || !isEditable())
				setSelectedIndex(at);
			else
				getEditor().setItem(text);
		} finally {
			showing = false;
		}
	}

	private void choose() throws Exception {
		Column c = binding.column();
		DataSet ds = getDataSet();
		Object item = getSelectedItem();
		if (c.getPickList() != null && c.getPickList().getPickListDataSet() != null && getSelectedIndex() >= 0)
			DBUtil.pick(ds, c, getSelectedIndex());
		else if (item == null || item instanceof String)
			DBUtil.setText(ds, c, (String) item);
		else {
			Variant v = new Variant(c.getDataType());
			v.setAsObject(item, c.getDataType());
			ds.setVariant(c.getColumnName(), v);
		}
	}

	public void commit() throws Exception {
		Object typed = getEditor().getItem();
		String text = typed == null ? "" : typed.toString();
		if (isEditable() && !text.equals(DBUtil.text(getDataSet(), binding.column())))
			DBUtil.setText(getDataSet(), binding.column(), text);
	}
}
