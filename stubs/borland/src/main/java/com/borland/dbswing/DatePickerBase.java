// Stand-in for Borland dbSwing: what the date and time pickers share, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A text editor for a date, time or timestamp, bound to a column or holding its own value,
 * with a button that opens a month calendar (for dates and timestamps).
 */
abstract class DatePickerBase extends JPanel implements ColumnAware, DBBinding.Host {
	private final DBBinding binding = new DBBinding(this);
	private final int type;
	private final JTextField text = new JTextField(10);
	private final JButton button = new JButton("...");
	private String shown = "";
	private boolean editable = true;

	DatePickerBase(int type) {
		super(new BorderLayout());
		this.type = type;
		add(text, BorderLayout.CENTER);
		if (type != Variant.TIME) {
			button.setMargin(new Insets(0, 2, 0, 2));
			button.setFocusable(false);
			button.addActionListener(e -> showCalendar());
			add(button, BorderLayout.EAST);
		}
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commitShowingErrors();
			}
		});
		text.addActionListener(e -> {
			if (commitShowingErrors())
				text.transferFocus();
		});
	}

	public DataSet getDataSet() { return binding.getDataSet(); }
	public void setDataSet(DataSet dataSet) { binding.setDataSet(dataSet); }
	public String getColumnName() { return binding.getColumnName(); }
	public void setColumnName(String columnName) { binding.setColumnName(columnName); }

	/** The text field the value is typed into. */
	public JComponent getTextEditor() {
		return text;
	}

	private SimpleDateFormat format() {
		return new SimpleDateFormat(DBUtil.pattern(type));
	}

	/** The date shown (null when the text is empty or not a date). */
	public java.sql.Date getDate() {
		java.util.Date d = typed();
		return d == null ? null : new java.sql.Date(d.getTime());
	}

	private java.util.Date typed() {
		try {
			return text.getText().trim().isEmpty() ? null : DBUtil.parseDate(text.getText(), type);
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	/** Shows a date; when bound, it is also written into the current row. */
	public void setDate(java.util.Date date) {
		text.setText(date == null ? "" : format().format(date));
		commitShowingErrors();
	}

	public void showValue() {
		Column c = binding.column();
		DataSet ds = getDataSet();
		java.util.Date d = ds.getRowCount() == 0 || ds.isNull(c.getColumnName()) ? null
			: type == Variant.TIME ? ds.getTime(c.getColumnName())
			: type == Variant.DATE ? ds.getDate(c.getColumnName()) : ds.getTimestamp(c.getColumnName());
		String now = d == null ? "" : format().format(d);
		if (text.getText().equals(shown) || !now.equals(shown))
			text.setText(now);
		shown = now;
		applyEditable();
	}

	public void commit() throws Exception {
		Column c = binding.column();
		if (c == null)
			return;
		java.util.Date d = text.getText().trim().isEmpty() ? null : DBUtil.parseDate(text.getText(), type);
		DataSet ds = getDataSet();
		java.util.Date old = ds.getRowCount() == 0 || ds.isNull(c.getColumnName()) ? null : ds.getTimestamp(c.getColumnName());
		if (d == null ? old == null : old != null && old.getTime() == d.getTime())
			return;
		Variant v = new Variant(c.getDataType());
		v.setAsObject(d, c.getDataType());
		ds.setVariant(c.getColumnName(), v);
	}

	private boolean commitShowingErrors() {
		try {
			commit();
			return true;
		} catch (Exception e) {
			DBUtil.report(this, getDataSet(), e);
			return false;
		}
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		applyEditable();
	}

	private void applyEditable() {
		Column c = binding.column();
		boolean on = editable && (c == null || c.isEditable() && !c.isReadOnly());
		text.setEditable(on);
		button.setEnabled(on && isEnabled());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		applyEditable();
	}

	@Override
	public boolean requestFocusInWindow() {
		return text.requestFocusInWindow();
	}

	/** A pop-up month calendar; choosing a day sets the date (keeping the time of a timestamp). */
	private void showCalendar() {
		Calendar cal = Calendar.getInstance();
		java.util.Date d = typed();
		if (d != null)
			cal.setTime(d);
		JPopupMenu popup = new JPopupMenu();
		JPanel panel = new JPanel(new BorderLayout());
		fill(popup, panel, cal);
		popup.add(panel);
		popup.show(this, 0, getHeight());
	}

	private void fill(JPopupMenu popup, JPanel panel, Calendar cal) {
		panel.removeAll();
		JPanel head = new JPanel(new BorderLayout());
		JButton prev = new JButton("<"), next = new JButton(">");
		prev.addActionListener(e -> { cal.add(Calendar.MONTH, -1); fill(popup, panel, cal); });
		next.addActionListener(e -> { cal.add(Calendar.MONTH, 1); fill(popup, panel, cal); });
		head.add(prev, BorderLayout.WEST);
		head.add(new JLabel(new SimpleDateFormat("yyyy-MM").format(cal.getTime()), SwingConstants.CENTER));
		head.add(next, BorderLayout.EAST);
		JPanel days = new JPanel(new GridLayout(0, 7));
		Calendar first = (Calendar) cal.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		for (int i = Calendar.SUNDAY; i < first.get(Calendar.DAY_OF_WEEK); i++)
			days.add(new JLabel());
		for (int day = 1; day <= cal.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
			final int chosen = day;
			JButton b = new JButton(String.valueOf(day));
			b.setMargin(new Insets(1, 1, 1, 1));
			b.addActionListener(e -> {
				cal.set(Calendar.DAY_OF_MONTH, chosen);
				popup.setVisible(false);
				setDate(cal.getTime());
			});
			days.add(b);
		}
		panel.add(head, BorderLayout.NORTH);
		panel.add(days, BorderLayout.CENTER);
		panel.revalidate();
		popup.pack();
	}
}
