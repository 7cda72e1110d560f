package com.jalratro.crosslink.partner.order.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * What the waiters of the contracts and orders (sales, purchase, internal, regulation) share: the
 * document body with its product and box lines (Body), their quantity bookkeeping, progress moves,
 * data privileges, calls on the other party's waiters and small record helpers.
 */
public final class PsDocSupport {
	/**
	 * Holds only static members and nested types, so it is never instantiated.
	 */
	private PsDocSupport() {
	}

	/** The quantity columns a kind (DELIV, RCV, RS, RP, RR, RD, ADM) has on each product line. */
	private static final String[] AMOUNTS = {"QTY", "VAL", "TAX", "MKV"};

	/**
	 * A document body: its header table (with PROGRESS, CANCELLED, SPL_ENABLED, BXI_ENABLED,
	 * EXBL_RATE and the TTL_ totals), its product and box line tables, and the key columns and
	 * values that pick its rows in all three.
	 */
	public static final class Body {
		/**
		 * head, dtl and bxi are table names spliced into SQL text; caption and num only fill
		 * refusal messages.
		 */
		public final String head, dtl, bxi, caption, num;
		/**
		 * Alternating column name and value, passed straight to Sql as name/value pairs, so its
		 * length must be even.
		 */
		final Object[] key;
		/**
		 * Built once in the constructor: key ("PSC_NUM", x) gives "PSC_NUM = :PSC_NUM", and two
		 * pairs give "A = :A AND B = :B". Every statement of this class appends it.
		 */
		final String where;

		/** key: column, value, column, value ...; caption and num name the document in messages. */
		public Body(String head, String dtl, String bxi, String caption, String num, Object... key) {
			this.head = head;
			this.dtl = dtl;
			this.bxi = bxi;
			this.caption = caption;
			this.num = num;
			this.key = key;
			StringBuilder w = new StringBuilder();
			// Steps by two to take only the column names; the values bind later by name through
			// key.
			for (int i = 0; i < key.length; i += 2) {
				w.append(i == 0 ? "" : " AND ").append(key[i]).append(" = :").append(key[i]);
			}
			this.where = w.toString();
		}

		/**
		 * Appends more name/value pairs after the key pairs, giving one flat array for Sql; for
		 * example, key (PSC_NUM, n) plus (PROD_ID, 5) yields (PSC_NUM, n, PROD_ID, 5).
		 */
		Object[] args(Object... more) {
			Object[] all = Arrays.copyOf(key, key.length + more.length);
			System.arraycopy(more, 0, all, key.length, more.length);
			return all;
		}

		/** The body's header row. */
		public Record head() throws Exception {
			// Takes record 0 of the result, so the key is expected to pick exactly one header row.
			return Sql.load(null, "SELECT * FROM " + head + " WHERE " + where, key).getRecord(0);
		}

		/**
		 * Returns the exception rather than throwing it, so callers write throw b.refusal(...) and
		 * the compiler sees the branch end.
		 */
		public IllogicException refusal(String sentence) {
			return new IllogicException(text(sentence, caption, num));
		}
	}

	/**
	 * Sums the body's lines into its totals: kind "" the ordered quantities (TTL_QTY ...), otherwise
	 * the kind's (TTL_DELIV_QTY ...); the box lines give TTL_..._BOX.
	 */
	public static void total(Body b, String kind) throws Exception {
		// For kind "" the columns are TTL_QTY fed from QTY; for DELIV they are TTL_DELIV_QTY fed
		// from DELIV_QTY, and likewise for VAL, TAX, MKV and BOX.
		String prefix = kind.length() == 0 ? "" : kind + "_";
		StringBuilder sql = new StringBuilder("UPDATE " + b.head + " SET ");
		for (String a : AMOUNTS) {
			// Each total is a correlated subquery over the body's lines. COALESCE makes a body
			// without lines total 0 instead of NULL. The same where text is used inside and
			// outside, so the key parameters bind in every subquery and in the outer filter alike.
			sql.append("TTL_").append(prefix).append(a).append(" = (SELECT COALESCE(SUM(").append(prefix).append(a)
					.append("), 0) FROM ").append(b.dtl).append(" WHERE ").append(b.where).append("), ");
		}
		sql.append("TTL_").append(prefix).append("BOX = (SELECT COALESCE(SUM(").append(prefix).append("BOX), 0) FROM ")
				.append(b.bxi).append(" WHERE ").append(b.where).append(") WHERE ").append(b.where);
		Sql.update(sql.toString(), b.key);
	}

	/**
	 * Adds the quantities of data ({products (PROD_ID, QTY, VAL, TAX[, MKV]), box lines
	 * (PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, QTY boxes[, SAT_ID, UNIT_QTY])}) to the kind's
	 * columns of the body's lines, then sums the totals; sign is negative for a reversal, whose
	 * callers (the notes' reverseDeliver / reverseReceive) send the quantities negated already. A
	 * line the body lacks is added with nothing ordered when split (the document allows splitting)
	 * and sign is positive; else refused.
	 */
	public static void book(Body b, boolean split, boolean boxes, RecordSet[] data, String kind, BigDecimal sign)
			throws Exception {
		// The condition tolerates an empty array or a null product set, in which case no product
		// line is booked.
		for (int i = 0; data.length > 0 && data[0] != null && i < data[0].recordCount(); i++) {
			Record p = data[0].getRecord(i);
			// args starts with the key pairs plus PROD_ID; the four A_ amounts are appended by the
			// next loop.
			List<Object> args = new ArrayList<Object>(Arrays.asList(b.args("PROD_ID", p.getField("PROD_ID").getNumber())));
			StringBuilder sql = new StringBuilder("UPDATE " + b.dtl + " SET ");
			for (String a : AMOUNTS) {
				RecordField f = p.getField(a);
				// Produces kind_QTY = COALESCE(kind_QTY, 0) + :A_QTY and so on, so a NULL column
				// does not swallow the addition. A missing or null amount in data adds zero, so a
				// set carrying only QTY still books.
				sql.append(a.equals("QTY") ? "" : ", ").append(kind).append('_').append(a).append(" = COALESCE(").append(kind)
						.append('_').append(a).append(", 0) + :A_").append(a);
				args.add("A_" + a);
				args.add(f == null || f.isNull() ? BigDecimal.ZERO : f.getNumber());
			}
			String update = sql + " WHERE " + b.where + " AND PROD_ID = :PROD_ID";
			// Zero rows updated means the body has no line for this product. Only then is a line
			// inserted, once refuseSplit allows it, and the same update runs again to book onto
			// the new line.
			if (Sql.update(update, args.toArray()) == 0) {
				refuseSplit(b, split, sign);
				// The new line gets ordered quantities of 0. Its prices are the maximum over the
				// body's existing lines of the same product class; the outer join leaves them NULL
				// when that class has no line yet. The key columns are qualified with X. inside
				// the subquery, and the line and row number both take nextLine.
				Sql.update("INSERT INTO " + b.dtl + " (" + columns(b) + "LINE_NUM, ROW_NUM, PROD_ID, UNIT_PRICE, DISC_RATE, "
						+ "FNL_PRICE, TAX_RATE, MK_UNIT_PRICE, QTY, VAL, TAX, MKV) SELECT " + values(b) + ":LINE_NUM, :LINE_NUM, "
						+ ":PROD_ID, MAX(A.UNIT_PRICE), MAX(A.DISC_RATE), MAX(A.FNL_PRICE), MAX(A.TAX_RATE), MAX(A.MK_UNIT_PRICE), "
						+ "0, 0, 0, 0 FROM PRODUCT C LEFT OUTER JOIN (SELECT X.*, Y.PROD_CLS_ID FROM " + b.dtl + " X INNER JOIN "
						+ "PRODUCT Y ON (X.PROD_ID = Y.PROD_ID) WHERE " + b.where.replaceAll("(\\w+) = :", "X.$1 = :") + ") A ON (A.PROD_CLS_ID = C.PROD_CLS_ID) WHERE C.PROD_ID = :PROD_ID",
						b.args("LINE_NUM", nextLine(b.dtl, b), "PROD_ID", p.getField("PROD_ID").getNumber()));
				// Re-running the unchanged update now matches the inserted line and adds the
				// amounts to it.
				Sql.update(update, args.toArray());
			}
		}
		// Box lines are booked only when boxes is true and a second, non-null set is present.
		for (int i = 0; boxes && data.length > 1 && data[1] != null && i < data[1].recordCount(); i++) {
			Record x = data[1].getRecord(i);
			// LINE_NUM is bound last with null so that an insert can put nextLine into the last
			// slot without rebuilding the array. SAT_ID and UNIT_QTY are null when the set lacks
			// those fields.
			Object[] args = b.args("PROD_CLS_ID", x.getField("PROD_CLS_ID").getNumber(), "COLOR_ID",
					x.getField("COLOR_ID").getNumber(), "EDITION", x.getField("EDITION").getString(), "EGN_STR",
					x.getField("EGN_STR").getString(), "BOX", z(x.getField("QTY").getNumber()), "SAT_ID",
					number(x, "SAT_ID"), "UNIT_QTY", number(x, "UNIT_QTY"), "LINE_NUM", null);
			// A box line is matched on class, colour, edition and EGN_STR together; its booked
			// boxes come from the set's QTY field.
			String update = "UPDATE " + b.bxi + " SET " + kind + "_BOX = COALESCE(" + kind + "_BOX, 0) + :BOX WHERE " + b.where
					+ " AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR";
			if (Sql.update(update, args) == 0) {
				refuseSplit(b, split, sign);
				// Fills the LINE_NUM slot reserved at the end of args.
				args[args.length - 1] = nextLine(b.bxi, b);
				Sql.update("INSERT INTO " + b.bxi + " (" + columns(b) + "LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, "
						+ "SAT_ID, UNIT_QTY, BOX) VALUES (" + values(b) + ":LINE_NUM, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, "
						+ ":SAT_ID, :UNIT_QTY, 0)", args);
				Sql.update(update, args);
			}
		}
		// Totals are summed once, after all product and box lines are booked.
		total(b, kind);
	}

	private static void refuseSplit(Body b, boolean split, BigDecimal sign) throws IllogicException {
		// Refuses both when splitting is not allowed and when sign is negative, so a reversal
		// never creates lines and only takes back from lines that exist.
		if (!split || sign.signum() < 0) {
			throw b.refusal("MSG_DOC_IS_NOT_SPL_ENABLED");
		}
	}

	/**
	 * Returns each key column followed by ", " so that the INSERT column list can go on. values
	 * gives the matching :name placeholders in the same order.
	 */
	private static String columns(Body b) {
		StringBuilder c = new StringBuilder();
		for (int i = 0; i < b.key.length; i += 2) {
			c.append(b.key[i]).append(", ");
		}
		return c.toString();
	}

	private static String values(Body b) {
		StringBuilder c = new StringBuilder();
		for (int i = 0; i < b.key.length; i += 2) {
			c.append(':').append(b.key[i]).append(", ");
		}
		return c.toString();
	}

	/**
	 * Returns null, not zero, when the record lacks the field; callers pass the result on as a
	 * bind value.
	 */
	private static BigDecimal number(Record r, String field) {
		return r.getField(field) == null ? null : r.getField(field).getNumber();
	}

	/** The next free line number of a line table of the body. */
	public static BigDecimal nextLine(String table, Body b) throws Exception {
		return z(Sql.number("SELECT MAX(LINE_NUM) FROM " + table + " WHERE " + b.where, b.key)).add(BigDecimal.ONE);
	}

	/** Gives inserted lines without a line (and row) number the next numbers of the body. */
	public static void number(DeltaRecordSet lines, String table, Body b) throws Exception {
		// Starts one below the next free number so that ++next hands out that number first.
		int next = nextLine(table, b).intValue() - 1;
		for (int i = 0; i < lines.recordCount(); i++) {
			RecordField line = lines.getNewRecord(i).getField("LINE_NUM");
			if (line != null && !line.isNull()) {
				next = Math.max(next, line.getInt());
			}
		}
		for (int i = 0; i < lines.recordCount(); i++) {
			Record r = lines.getNewRecord(i);
			// Only records in state 1 whose LINE_NUM field exists and is null are numbered;
			// ROW_NUM is set to the same number only when it is empty.
			if (lines.getState(i) == 1 && r.getField("LINE_NUM") != null && r.getField("LINE_NUM").isNull()) {
				r.getField("LINE_NUM").setNumber(BigDecimal.valueOf(++next));
				fill(r, "ROW_NUM", BigDecimal.valueOf(next));
			}
		}
	}

	/**
	 * Refuses, listing the products ten to a line, when a product of data went beyond what the body
	 * allows: the kind's quantity (for ADM, what open orders hold plus what is delivered) above QTY
	 * plus QTY times EXBL_RATE (sentence MSG_kind_QTY_EXCEEDS_LIMIT).
	 */
	public static void exceeded(Body b, String kind, RecordSet[] data) throws Exception {
		// Lists a product when its surplus over QTY is above QTY times the header's EXBL_RATE. For
		// example, QTY 100 and rate 0.05 allow 105: kind quantity 106 gives 6 > 5 and is listed. A
		// missing rate counts as 0, so any surplus is listed. For ADM, DELIV_QTY is added to
		// ADM_QTY first.
		RecordSet over = Sql.load(null, "SELECT B.PROD_ID, C.PROD_CODE FROM " + b.dtl + " B INNER JOIN PRODUCT C ON "
				+ "(B.PROD_ID = C.PROD_ID) WHERE " + b.where.replaceAll("(\\w+) = :", "B.$1 = :") + " AND COALESCE(B." + kind
				+ "_QTY, 0)" + (kind.equals("ADM") ? " + COALESCE(B.DELIV_QTY, 0)" : "") + " - B.QTY > B.QTY * COALESCE((SELECT "
				+ "EXBL_RATE FROM " + b.head + " WHERE " + b.where + "), 0) "
				+ "ORDER BY C.PROD_CODE", b.key);
		StringBuilder codes = new StringBuilder();
		int count = 0;
		for (int i = 0; i < over.recordCount(); i++) {
			Record o = over.getRecord(i);
			// Only products present in data are reported, so a surplus left on other lines by
			// earlier work does not block this call.
			if (data.length > 0 && data[0] != null && data[0].locate(0, "PROD_ID", o.getField("PROD_ID").getNumber(), 0) >= 0) {
				// count % 10 == 0 puts a line break before the 1st, 11th and 21st code, and commas
				// go between the others; the list is appended right after the message.
				codes.append(count++ % 10 == 0 ? System.getProperty("line.separator") : ", ")
						.append(o.getField("PROD_CODE").getString());
			}
		}
		if (count > 0) {
			throw new IllogicException(text("MSG_" + kind + "_QTY_EXCEEDS_LIMIT", b.caption, b.num) + codes);
		}
	}

	/**
	 * The body's products (PROD_ID, QTY) and box lines (PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR,
	 * SAT_ID, UNIT_QTY, QTY) with the quantities the expressions qty and box give (e.g. "QTY -
	 * COALESCE(DELIV_QTY, 0)"), in the shape deliver and admeasure take.
	 */
	public static RecordSet[] lines(Body b, String qty, String box) throws Exception {
		// qty and box are SQL expressions spliced in as text. Both are aliased QTY so that book
		// and admeasured read a field named QTY from either set.
		return new RecordSet[] {Sql.load(null, "SELECT PROD_ID, " + qty + " AS QTY FROM " + b.dtl + " WHERE " + b.where, b.key),
			Sql.load(null, "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, " + box + " AS QTY FROM " + b.bxi
					+ " WHERE " + b.where, b.key)};
	}

	/** Whether taking quantities back left a product or box line of the body below zero in the kind. */
	public static boolean below(Body b, String kind) throws Exception {
		// Sql.value gives non-null when any row matches, so one negative product or box line is
		// enough to make the result true.
		return Sql.value("SELECT PROD_ID FROM " + b.dtl + " WHERE " + b.where + " AND " + kind + "_QTY < 0", b.key) != null
				|| Sql.value("SELECT LINE_NUM FROM " + b.bxi + " WHERE " + b.where + " AND " + kind + "_BOX < 0", b.key) != null;
	}

	/** Whether a product line has more ordered than the kind (DELIV, RCV) has covered. */
	public static boolean open(Body b, String kind) throws Exception {
		// True as soon as one product line's QTY exceeds the kind's quantity, with a NULL quantity
		// counted as 0; box lines are not checked.
		return Sql.value("SELECT PROD_ID FROM " + b.dtl + " WHERE " + b.where + " AND QTY > COALESCE(" + kind + "_QTY, 0)",
				b.key) != null;
	}

	/**
	 * Moves the body's progress from one of from to to (and EFFECTIVE when not null); refused with
	 * the sentence when it stands elsewhere or is abolished.
	 */
	public static void move(Body b, String sentence, String to, String effective, String... from) throws Exception {
		// CANCELLED is bound as F, so a cancelled document never moves, whatever its progress.
		List<Object> args = new ArrayList<Object>(Arrays.asList(b.args("NEW_PROGRESS", to, "CANCELLED", "F")));
		StringBuilder in = new StringBuilder();
		// Each allowed source progress gets its own parameter; for example, from {PG, CN} yields
		// IN (:P0, :P1).
		for (int i = 0; i < from.length; i++) {
			in.append(i == 0 ? ":P" : ", :P").append(i);
			args.add("P" + i);
			args.add(from[i]);
		}
		if (effective != null) {
			args.add("EFFECTIVE");
			args.add(effective);
		}
		// The check and the change happen in one UPDATE, so progress that moved in between is not
		// overwritten; zero rows becomes the refusal.
		if (Sql.update("UPDATE " + b.head + " SET PROGRESS = :NEW_PROGRESS" + (effective == null ? "" : ", EFFECTIVE = :EFFECTIVE")
				+ " WHERE " + b.where + " AND CANCELLED = :CANCELLED AND PROGRESS IN (" + in + ")", args.toArray()) == 0) {
			throw b.refusal(sentence);
		}
	}

	/** Counts a task column up or down while moving the progress from from to to; refused otherwise. */
	public static void tasks(Body b, String sentence, String column, int step, String to, String from) throws Exception {
		// The condition COALESCE(column, 0) + :STEP >= 0 keeps the counter from going negative.
		// With the column at 0 and step -1, no row matches, progress stays unchanged and the call
		// is refused.
		if (Sql.update("UPDATE " + b.head + " SET PROGRESS = :NEW_PROGRESS, " + column + " = COALESCE(" + column + ", 0) + :STEP "
				+ "WHERE " + b.where + " AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND COALESCE(" + column + ", 0) + "
				+ ":STEP >= 0", b.args("NEW_PROGRESS", to, "STEP", step, "PROGRESS", from, "CANCELLED", "F")) == 0) {
			throw b.refusal(sentence);
		}
	}

	/** Adds sign times the quantities of data (products, box lines) to ADM_QTY / ADM_BOX of the body's lines. */
	public static void admeasured(Body b, RecordSet[] data, BigDecimal sign) throws Exception {
		// Unlike book, this inserts nothing. A product or box line the body lacks updates no row
		// and is passed over, and no totals are re-summed.
		for (int i = 0; data.length > 0 && data[0] != null && i < data[0].recordCount(); i++) {
			Record p = data[0].getRecord(i);
			Sql.update("UPDATE " + b.dtl + " SET ADM_QTY = COALESCE(ADM_QTY, 0) + :QTY WHERE " + b.where
					+ " AND PROD_ID = :PROD_ID", b.args("QTY", z(p.getField("QTY").getNumber()).multiply(sign), "PROD_ID",
							p.getField("PROD_ID").getNumber()));
		}
		for (int i = 0; data.length > 1 && data[1] != null && i < data[1].recordCount(); i++) {
			Record x = data[1].getRecord(i);
			Sql.update("UPDATE " + b.bxi + " SET ADM_BOX = COALESCE(ADM_BOX, 0) + :BOX WHERE " + b.where + " AND PROD_CLS_ID = "
					+ ":PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR", b.args("BOX",
					z(x.getField("QTY").getNumber()).multiply(sign), "PROD_CLS_ID", x.getField("PROD_CLS_ID").getNumber(),
					"COLOR_ID", x.getField("COLOR_ID").getNumber(), "EDITION", x.getField("EDITION").getString(), "EGN_STR",
					x.getField("EGN_STR").getString()));
		}
	}

	/**
	 * A contract adjusting the body (BASE_PSC_NUM, the batch adjusts) took effect (sign 1) or lost
	 * it (-1): the changes its product and box lines hold go into (or leave) the body's lines, a line
	 * the body lacks added from the adjusting contract's, so that orders under the body draw on the
	 * adjusted quantities. Refused where a line would fall below what is delivered or allocated.
	 */
	public static void adjusted(Body b, String pscNum, BigDecimal sign) throws Exception {
		// Reads the adjusting contract's lines directly by PSC_NUM, bound as FROM, not through the
		// body's key.
		RecordSet lines = Sql.load(null, "SELECT * FROM " + b.dtl + " WHERE PSC_NUM = :FROM", "FROM", pscNum);
		for (int i = 0; i < lines.recordCount(); i++) {
			Record p = lines.getRecord(i);
			// LINE_NUM is computed before the existence check and is used only if the line is
			// inserted. The amounts are multiplied by sign, so losing effect subtracts them.
			Object[] args = b.args("FROM", pscNum, "PROD_ID", n(p, "PROD_ID"), "LINE_NUM", nextLine(b.dtl, b), "Q",
					z(n(p, "QTY")).multiply(sign), "V", z(n(p, "VAL")).multiply(sign), "T", z(n(p, "TAX")).multiply(sign), "M",
					z(n(p, "MKV")).multiply(sign));
			String line = " WHERE " + b.where + " AND PROD_ID = :PROD_ID";
			if (Sql.value("SELECT LINE_NUM FROM " + b.dtl + line, args) == null) {
				// A missing line copies prices, rates, date and remarks from the adjusting
				// contract's line with zero quantities, then takes the change through the same
				// UPDATE as an existing line.
				Sql.update("INSERT INTO " + b.dtl + " (" + columns(b) + "LINE_NUM, ROW_NUM, PROD_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, "
						+ "TAX_RATE, MK_UNIT_PRICE, RTNA_RATE, REQD_DATE, REMARKS, QTY, VAL, TAX, MKV) SELECT " + values(b)
						+ ":LINE_NUM, :LINE_NUM, PROD_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, MK_UNIT_PRICE, RTNA_RATE, "
						+ "REQD_DATE, REMARKS, 0, 0, 0, 0 FROM " + b.dtl + " WHERE PSC_NUM = :FROM AND PROD_ID = :PROD_ID", args);
			}
			// A non-negative change always applies. A negative one applies only while the new QTY
			// stays at or above ADM_QTY plus DELIV_QTY. For example, QTY 100, ADM 30 and DELIV 50
			// with change -25 gives 75 < 80 and is refused, while -20 gives 80 and applies.
			if (Sql.update("UPDATE " + b.dtl + " SET QTY = COALESCE(QTY, 0) + :Q, VAL = COALESCE(VAL, 0) + :V, TAX = COALESCE(TAX, 0) "
					+ "+ :T, MKV = COALESCE(MKV, 0) + :M" + line + " AND (:Q >= 0 OR COALESCE(QTY, 0) + :Q >= COALESCE(ADM_QTY, 0) + "
					+ "COALESCE(DELIV_QTY, 0))", args) == 0) {
				throw b.refusal("MSG_DOC_CAN_NOT_BE_PROCESSED");
			}
		}
		RecordSet boxes = Sql.load(null, "SELECT * FROM " + b.bxi + " WHERE PSC_NUM = :FROM", "FROM", pscNum);
		for (int i = 0; i < boxes.recordCount(); i++) {
			Record x = boxes.getRecord(i);
			// FROM_LINE picks the adjusting contract's box line to copy on insert; the body's line
			// is matched by class, colour, edition and EGN_STR.
			Object[] args = b.args("FROM", pscNum, "FROM_LINE", n(x, "LINE_NUM"), "PROD_CLS_ID", n(x, "PROD_CLS_ID"), "COLOR_ID",
					n(x, "COLOR_ID"), "EDITION", s(x, "EDITION"), "EGN_STR", s(x, "EGN_STR"), "LINE_NUM", nextLine(b.bxi, b), "BOX",
					z(n(x, "BOX")).multiply(sign));
			String line = " WHERE " + b.where + " AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION "
					+ "AND EGN_STR = :EGN_STR";
			if (Sql.value("SELECT LINE_NUM FROM " + b.bxi + line, args) == null) {
				Sql.update("INSERT INTO " + b.bxi + " (" + columns(b) + "LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
						+ "UNIT_QTY, REQD_DATE, REMARKS, BOX) SELECT " + values(b) + ":LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, "
						+ "EGN_STR, SAT_ID, UNIT_QTY, REQD_DATE, REMARKS, 0 FROM " + b.bxi + " WHERE PSC_NUM = :FROM AND LINE_NUM = "
						+ ":FROM_LINE", args);
			}
			// Uses the same rule as the product lines: a box decrease must leave BOX at or above
			// ADM_BOX plus DELIV_BOX.
			if (Sql.update("UPDATE " + b.bxi + " SET BOX = COALESCE(BOX, 0) + :BOX" + line + " AND (:BOX >= 0 OR COALESCE(BOX, 0) + "
					+ ":BOX >= COALESCE(ADM_BOX, 0) + COALESCE(DELIV_BOX, 0))", args) == 0) {
				throw b.refusal("MSG_DOC_CAN_NOT_BE_PROCESSED");
			}
		}
		// Only the ordered totals are re-summed, because only QTY, VAL, TAX, MKV and BOX changed.
		total(b, "");
	}

	/**
	 * The prices of the product classes of a contract between vender and vendee, read once per
	 * class: the vender's sales prices (SalesPriceHome) or the vendee's purchase prices
	 * (PurchasePriceHome), by kind (CM commission, SP spot) and contract type.
	 */
	public static final class Prices {
		/**
		 * sales picks which home is asked; venderId and vendeeId keep their roles and are swapped
		 * in the call for purchase prices.
		 */
		private final boolean sales;
		private final BigDecimal venderId, vendeeId;
		private final String kind, type;
		/**
		 * Cache keyed by product class that lives as long as this instance, so every line of one
		 * class priced through it gets the same price.
		 */
		private final HashMap<BigDecimal, PriceValue> known = new HashMap<BigDecimal, PriceValue>();

		public Prices(boolean sales, BigDecimal venderId, BigDecimal vendeeId, String kind, String type) {
			this.sales = sales;
			this.venderId = venderId;
			this.vendeeId = vendeeId;
			this.kind = kind;
			this.type = type;
		}

		/** Prices a product line (PROD_CLS_ID, QTY): unit, discount and final price, tax rate, value and tax. */
		@SuppressWarnings({"rawtypes", "unchecked"})
		public void apply(Record line) throws Exception {
			BigDecimal prodClsId = line.getField("PROD_CLS_ID").getNumber();
			PriceValue price = known.get(prodClsId);
			if (price == null) {
				VariantHolder holder = new VariantHolder(new PriceValue());
				VariantHolder<String> message = new VariantHolder<String>();
				// Sales prices are asked with the vender first, purchase prices with the vendee
				// first. A false result throws with the returned message, and nothing is cached
				// then.
				if (!(sales ? WaiterFactory.getWaiter(SalesPriceHome.class).get(venderId, vendeeId, kind,
						type, prodClsId, holder, message) : WaiterFactory.getWaiter(PurchasePriceHome.class)
						.get(vendeeId, venderId, kind, type, prodClsId, holder, message))) {
					throw new IllogicException(message.value);
				}
				price = (PriceValue) holder.value;
				known.put(prodClsId, price);
			}
			// VAL is the final price times QTY, with a null quantity counted as 0. TAX is taken
			// out of that tax-inclusive value as val × rate / (1 + rate), rounded half-up to two
			// places; for example, 113 at 0.13 gives 13.00. set skips fields the line lacks.
			BigDecimal val = price.finalPrice.multiply(z(line.getField("QTY").getNumber()));
			set(line, "UNIT_PRICE", price.unitPrice);
			set(line, "DISC_RATE", price.discountRate);
			set(line, "FNL_PRICE", price.finalPrice);
			set(line, "TAX_RATE", price.taxRate);
			set(line, "VAL", val);
			set(line, "TAX", val.multiply(price.taxRate).divide(price.taxRate.add(BigDecimal.ONE), 2, RoundingMode.HALF_UP));
		}
	}

	/** Copies a kind's quantities (e.g. DELIV) of the body's lines into another kind's (e.g. RCV) and sums them. */
	public static void mirror(Body b, String from, String to) throws Exception {
		// Overwrites rather than adds, so the target kind's columns take the source's values,
		// NULLs included; total then re-sums the target kind.
		Sql.update("UPDATE " + b.dtl + " SET " + to + "_QTY = " + from + "_QTY, " + to + "_VAL = " + from + "_VAL, " + to
				+ "_TAX = " + from + "_TAX, " + to + "_MKV = " + from + "_MKV WHERE " + b.where, b.key);
		Sql.update("UPDATE " + b.bxi + " SET " + to + "_BOX = " + from + "_BOX WHERE " + b.where, b.key);
		total(b, to);
	}

	// ------------------------------------------------------------------ queries

	/** The product lines of a contract body (PSC_DTL) under its header table (SLC or PUC, alias A). */
	public static String pscLines(String head) {
		// head is spliced in as the header table aliased A. The text ends without WHERE so callers
		// add their own condition. COLOR and SPEC are outer joins so that products without them
		// still appear.
		return "SELECT B.PSC_NUM, B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
				+ "D.SPEC_GRP_ID, D.QTY_DIGIT, C.COLOR_ID, E.COLOR_CODE, E.COLOR_NAME, C.SPEC_ID, S.SPEC_CODE, "
				+ "S.SPEC_NUM, S.SPEC_NAME, C.EDITION, B.LINE_NUM, B.ROW_NUM, B.REQD_DATE, B.RTNA_RATE, B.UNIT_PRICE, "
				+ "B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, B.TAX, B.MKV, B.DELIV_QTY, "
				+ "B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, B.RS_QTY, "
				+ "B.RS_VAL, B.RS_TAX, B.RS_MKV, B.RP_QTY, B.RP_VAL, B.RP_TAX, B.RP_MKV, B.ADM_QTY, B.REMARKS "
				+ "FROM " + head + " A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) "
				+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID) LEFT OUTER JOIN COLOR E ON (C.COLOR_ID = E.COLOR_ID) "
				+ "LEFT OUTER JOIN SPEC S ON (C.SPEC_ID = S.SPEC_ID)";
	}
	/**
	 * The box lines of a contract body (PSC_BXI), with the prices of the piece lines of their class, colour and edition,
	 * which the lines of one class, colour and edition share (one price a product; the highest when they differ).
	 */
	public static String pscBoxes(String head) {
		// Subquery D groups the contract's product lines by class, colour and edition and takes
		// the MAX of each price. Null editions become '' on both sides so that null and empty
		// editions match. The unit join reads a number after '@' in EGN_STR; without '@' the unit
		// is NULL.
		return "SELECT B.PSC_NUM, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, "
				+ "B.COLOR_ID, E.COLOR_CODE, E.COLOR_NAME, B.EDITION, B.EGN_STR, B.LINE_NUM, B.REQD_DATE, B.SAT_ID, "
				+ "T.SAT_NUM, T.SAT_NAME, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, "
				+ "B.DELIV_BOX, B.RCV_BOX, B.RS_BOX, B.RP_BOX, B.ADM_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, "
				+ "D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.RTNA_RATE "
				+ "FROM " + head + " A INNER JOIN PSC_BXI B ON (A.PSC_NUM = B.PSC_NUM) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
				+ "LEFT OUTER JOIN (SELECT X.PSC_NUM, Y.PROD_CLS_ID, MAX(X.UNIT_PRICE) AS UNIT_PRICE, MAX(X.DISC_RATE) AS DISC_RATE, "
				+ "MAX(X.FNL_PRICE) AS FNL_PRICE, MAX(X.TAX_RATE) AS TAX_RATE, MAX(X.MK_UNIT_PRICE) AS MK_UNIT_PRICE, "
				+ "MAX(X.RTNA_RATE) AS RTNA_RATE, Y.COLOR_ID, COALESCE(Y.EDITION, '') AS EDITION FROM PSC_DTL X INNER JOIN "
				+ "PRODUCT Y ON (X.PROD_ID = Y.PROD_ID) GROUP BY X.PSC_NUM, Y.PROD_CLS_ID, Y.COLOR_ID, COALESCE(Y.EDITION, '')) D "
				+ "ON (B.PSC_NUM = D.PSC_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID AND B.COLOR_ID = D.COLOR_ID AND "
				+ "COALESCE(B.EDITION, '') = D.EDITION) "
				+ "LEFT OUTER JOIN COLOR E ON (B.COLOR_ID = E.COLOR_ID) LEFT OUTER JOIN SAT T ON (B.SAT_ID = T.SAT_ID) "
				+ "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, "
				+ "$STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))";
	}

	/**
	 * The select list and joins that give each unit (name, id column, owner column) its number
	 * under the owner, code and name, and each person (name, id column) its number in ownerUnit,
	 * code and name; appended to the select list of a query over from.
	 */
	public static String names(String[][] units, String[][] people, String ownerUnit, String from) {
		// Each units entry is {alias, id column, owner column} and each people entry is {alias, id
		// column}. The alias prefixes the output columns and the join aliases; for example, alias
		// SU gives SU_NUM, SU_CODE and SU_NAME from SU_O and SU_U. All joins are outer, so rows
		// without a unit or person keep NULL names.
		StringBuilder select = new StringBuilder(), join = new StringBuilder();
		for (String[] u : units) {
			String a = u[0];
			select.append(", ").append(a).append("_O.UNIT_NUM AS ").append(a).append("_NUM, ").append(a)
					.append("_U.UNIT_CODE AS ").append(a).append("_CODE, ").append(a).append("_U.UNIT_NAME AS ").append(a)
					.append("_NAME");
			join.append(" LEFT OUTER JOIN SYS_UNIT_OWNER ").append(a).append("_O ON (").append(a).append("_O.OWNER_ID = ")
					.append(u[2]).append(" AND ").append(a).append("_O.UNIT_ID = ").append(u[1]).append(") LEFT OUTER JOIN ")
					.append("SYS_UNIT ").append(a).append("_U ON (").append(a).append("_U.UNIT_ID = ").append(u[1]).append(")");
		}
		for (String[] p : people) {
			String a = p[0];
			select.append(", ").append(a).append("_O.PRSNL_NUM AS ").append(a).append("_NUM, ").append(a)
					.append("_P.PRSNL_CODE AS ").append(a).append("_CODE, ").append(a).append("_P.FULL_NAME AS ").append(a)
					.append("_NAME");
			join.append(" LEFT OUTER JOIN SYS_PRSNL_OWNER ").append(a).append("_O ON (").append(a).append("_O.OWNER_ID = ")
					.append(ownerUnit).append(" AND ").append(a).append("_O.PRSNL_ID = ").append(p[1]).append(") LEFT OUTER ")
					.append("JOIN SYS_PRSNL ").append(a).append("_P ON (").append(a).append("_P.PRSNL_ID = ").append(p[1])
					.append(")");
		}
		// The result begins with ", " and is followed by " FROM", so the caller writes its own
		// select list before it.
		return select + " FROM " + from + join;
	}

	/**
	 * Adds the user's data privilege to a listing's condition (the units privId is limited to, on
	 * the first column, the second or both as the fieldParam system parameter names them with
	 * first, second, "first AND second"; either one otherwise) and gives the starting date the user
	 * may see documents from (to bind as :START_DATE; the condition then holds X.DOC_DATE).
	 */
	public static Date restrict(StringBuilder where, String privId, String fieldParam, String first, String firstColumn,
			String second, String secondColumn) throws Exception {
		SysUserPaHome pa = WaiterFactory.getWaiter(SysUserPaHome.class);
		VariantHolder<Boolean> all = new VariantHolder<Boolean>();
		VariantHolder<BigDecimal[]> units = new VariantHolder<BigDecimal[]>();
		VariantHolder<String> message = new VariantHolder<String>();
		if (!pa.examine(null, privId, all, units, message)) {
			throw new IllogicException(message.value);
		}
		// A user cleared for all units gets no unit condition. Otherwise the list starts with NULL
		// so that the IN list is never empty; with no units it then matches nothing.
		if (!Boolean.TRUE.equals(all.value)) {
			StringBuilder ids = new StringBuilder("NULL");
			for (BigDecimal id : units.value == null ? new BigDecimal[0] : units.value) {
				ids.append(", ").append(id.toPlainString());
			}
			// The system parameter's value picks the first column, the second column or both with
			// AND. Any other value falls back to either column with OR.
			String field = param(fieldParam), a = firstColumn + " IN (" + ids + ")", c = secondColumn + " IN (" + ids + ")";
			where.append(" AND (").append(field.equals(first) ? a : field.equals(second) ? c
					: field.equals(first + " AND " + second) ? a + " AND " + c : a + " OR " + c).append(")");
		}
		VariantHolder<Date> start = new VariantHolder<Date>();
		if (!pa.getStartingDate(null, start, message)) {
			throw new IllogicException(message.value);
		}
		// The date condition is added only when a starting date exists; the caller binds the
		// returned date as :START_DATE.
		if (start.value != null) {
			where.append(" AND X.DOC_DATE >= :START_DATE");
		}
		return start.value;
	}

	/**
	 * The user must hold privId for the first unit, the second or both, as fieldParam names them
	 * (first, second, "first AND second"; either one otherwise).
	 */
	public static void validate(String privId, String fieldParam, String first, BigDecimal firstId, String second,
			BigDecimal secondId) throws Exception {
		SysUserPaHome pa = WaiterFactory.getWaiter(SysUserPaHome.class);
		VariantHolder<String> m = new VariantHolder<String>();
		String field = param(fieldParam);
		// Mirrors the choice made in restrict. Because && and || short-circuit, under AND the
		// second unit is checked only when the first passes, and under OR only when the first
		// fails; m then holds the message of the last check made.
		boolean ok = field.equals(first) ? pa.validate(null, privId, firstId, m)
				: field.equals(second) ? pa.validate(null, privId, secondId, m)
				: field.equals(first + " AND " + second) ? pa.validate(null, privId, firstId, m) && pa.validate(null, privId, secondId, m)
				: pa.validate(null, privId, firstId, m) || pa.validate(null, privId, secondId, m);
		if (!ok) {
			throw new IllogicException(m.value);
		}
	}

	/**
	 * The condition of a to-do kind (…_TO_CONFIRM: pending; …_TO_CHECK: confirmed, or checked by the
	 * other party (EK, RK); …_TO_CLOSE: effective multi-implementation) on unsuspended, uncancelled
	 * documents of the units (unitField; all when ids is null or empty).
	 */
	public static ConditionTree todo(String todoType, String unitField, BigDecimal[] ids) {
		ConditionTree tree = new ConditionTree();
		tree.setRoot(new ConditionJointNode("AND"));
		ConditionJointNode progress = new ConditionJointNode("OR");
		tree.addChildLast(tree.getRoot(), progress);
		// TO_CONFIRM picks PG, TO_CHECK picks CN, EK or RK, and every other type, TO_CLOSE
		// included, picks CK. These values are joined with OR under the AND root.
		for (String p : todoType.endsWith("TO_CONFIRM") ? new String[] {"PG"} : todoType.endsWith("TO_CHECK")
				? new String[] {"CN", "EK", "RK"} : new String[] {"CK"}) {
			tree.addChildLast(progress, leaf("PROGRESS", p));
		}
		if (todoType.endsWith("TO_CLOSE")) {
			tree.addChildLast(tree.getRoot(), leaf("MULTI_IMPL", "T"));
		}
		tree.addChildLast(tree.getRoot(), leaf("CANCELLED", "F"));
		tree.addChildLast(tree.getRoot(), leaf("SUSPENDED", "F"));
		if (ids != null && ids.length > 0) {
			ConditionLeafNode in = new ConditionLeafNode(unitField, 1, "IN");
			in.setNumberList(ids);
			tree.addChildLast(tree.getRoot(), in);
		}
		return tree;
	}

	private static ConditionLeafNode leaf(String name, String value) {
		ConditionLeafNode leaf = new ConditionLeafNode(name, 22, "=");
		leaf.setString(value);
		return leaf;
	}

	/** Counts the rows of a header query (select list and joins, condition on X.) that a to-do tree picks. */
	public static int count(String head, String where, ConditionTree tree, Object... nameValues) throws Exception {
		HashMap<String, Object> criteria = new HashMap<String, Object>();
		criteria.put("filter", tree);
		// head is wrapped as derived table X so that where and the filter tree can name X.
		// columns. The tree goes in as the filter criterion, and no ordering text is given.
		return Sql.list(null, "SELECT COUNT(*) AS CNT FROM (" + head + ") X", where, "", criteria, nameValues).getRecord(0)
				.getField("CNT").getInt();
	}

	// ------------------------------------------------------------------ calls

	/** A call of another waiter that reports failure by false and a message. */
	public interface Call {
		boolean run(VariantHolder<String> message) throws Exception;
	}

	/** Makes the call; its failure becomes an exception with its message. */
	public static void call(Call call) throws Exception {
		VariantHolder<String> m = new VariantHolder<String>();
		// m stays unset until the call fills it; a false result throws with whatever message the
		// call left there.
		if (!call.run(m)) {
			throw new IllogicException(m.value);
		}
	}

	/**
	 * Makes the call as the given unit (the session's OWNER_ID) holding a passkey, as the other
	 * party's own waiter acts on its documents; the caller's owner and passkey come back afterwards.
	 */
	public static void asUnit(BigDecimal unitId, Call call) throws Exception {
		SysUserPaHome pa = WaiterFactory.getWaiter(SysUserPaHome.class);
		// Remembers whether a passkey was already held so that only a passkey granted here is
		// revoked. The previous OWNER_ID is restored in finally, even when the call throws.
		boolean held = pa.hasPasskey();
		Object owner = Sql.topic("OWNER_ID");
		try {
			pa.grantPasskey();
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
			call(call);
		} finally {
			if (!held) {
				pa.revokePasskey();
			}
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", owner);
		}
	}

	/** Reports a failure: the message (when there is a holder), and the call's work rolled back. */
	public static boolean fail(Exception e, VariantHolder<String> message) {
		// The message is optional but the rollback is not: every failure marks the unit for
		// rollback, and the method always returns false so callers can return its result directly.
		if (message != null) {
			ExceptionFormat.format(e, message);
		}
		TxUnit.setRollback();
		return false;
	}

	/** The sentence filled with the caption of the document kind and its number. */
	public static String text(String sentence, String caption, String num) {
		// In the sentence, {0} receives the caption's text and {1} the document number.
		return MessageFormat.format(DataModel.getDefault().getSentence(sentence), DataModel.getDefault().getCaption(caption),
				num);
	}

	public static void broadcast(String msgId, BigDecimal ownerId, BigDecimal unitId, String num, String key) throws Exception {
		// The number travels as the only message argument, and key is passed through unchanged.
		WaiterFactory.getWaiter(SysMessageHome.class).broadcast(msgId, ownerId, unitId, new Object[] {num},
				key);
	}

	public static void audit(String auditId, String num) throws Exception {
		// The audit entry's arguments are the session's owner code followed by the number.
		WaiterFactory.getWaiter(SysAuditHome.class).audit(null, auditId, new Object[] {Sql.topic("OWNER_CODE"),
			num});
	}

	// ------------------------------------------------------------------ records

	/** The record sets a holder carries: the caller's array, or count new ones. */
	public static RecordSet[] sets(VariantHolder<Object> holder, int count) {
		// Only an empty holder gets new sets, and they are stored back so later calls return the
		// same array. A filled holder is cast as it is, and count is ignored.
		if (holder.value == null) {
			RecordSet[] sets = new RecordSet[count];
			for (int i = 0; i < count; i++) {
				sets[i] = new TransientRecordSet();
			}
			holder.value = sets;
		}
		return (RecordSet[]) holder.value;
	}

	/** The count delta sets of a save, empty ones for those the caller left out. */
	public static DeltaRecordSet[] deltas(Object data, int count) {
		// Pads to count with empty sets for short arrays or null entries; entries beyond count are
		// dropped.
		DeltaRecordSet[] given = (DeltaRecordSet[]) data, sets = new DeltaRecordSet[count];
		for (int i = 0; i < count; i++) {
			sets[i] = i < given.length && given[i] != null ? given[i] : new DeltaRecordSet();
		}
		return sets;
	}

	/**
	 * Copies each set into a fresh DeltaRecordSet through RecordSetHelper, keeping the order and
	 * length of the input.
	 */
	public static DeltaRecordSet[] copy(DeltaRecordSet[] sets) {
		DeltaRecordSet[] copies = new DeltaRecordSet[sets.length];
		for (int i = 0; i < sets.length; i++) {
			copies[i] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(sets[i], copies[i]);
		}
		return copies;
	}

	/** A copyFrom map leaving the given fields out. */
	public static HashMap<String, String> map(String... skipped) {
		// Each skipped field maps to null, and nothing else is mapped.
		HashMap<String, String> map = new HashMap<String, String>();
		for (String f : skipped) {
			map.put(f, null);
		}
		return map;
	}

	public static String[] concat(String[] a, String... b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * key is an Object array holding the unit id at index 0 and the number at index 1; unit and
	 * num read those slots by cast.
	 */
	public static BigDecimal unit(Object key) {
		return (BigDecimal) ((Object[]) key)[0];
	}

	public static String num(Object key) {
		return (String) ((Object[]) key)[1];
	}

	/**
	 * A missing field reads as empty text here, while n gives null; b passes s's text to BoolStr.
	 */
	public static String s(Record r, String field) {
		return r.getField(field) == null ? "" : r.getField(field).getString();
	}

	public static BigDecimal n(Record r, String field) {
		return r.getField(field) == null ? null : r.getField(field).getNumber();
	}

	public static boolean b(Record r, String field) {
		return BoolStr.getBoolean(s(r, field));
	}

	/**
	 * Lets arithmetic treat a null number as zero, as book, adjusted and apply do.
	 */
	public static BigDecimal z(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/** Sets a field the record has. */
	public static void set(Record r, String field, Object value) {
		if (r.getField(field) != null) {
			r.getField(field).setAsObject(value);
		}
	}

	/** Sets a field the record has and leaves empty. */
	public static void fill(Record r, String field, Object value) {
		// A field counts as empty when its string form has length 0, and a null value never
		// writes.
		if (r.getField(field) != null && r.getField(field).getString().length() == 0 && value != null) {
			r.getField(field).setAsObject(value);
		}
	}

	/** Stamps the operator and the time on a header. */
	public static void operator(Record head, Date now) {
		set(head, "OPR_ID", Sql.topic("USER_ID"));
		set(head, "OPR_CODE", Sql.topic("USER_CODE"));
		set(head, "OPR_NAME", Sql.topic("USER_NAME"));
		set(head, "OP_TIME", now);
	}

	/** A header without expiry date runs PSC_DEFAULT_VALID_PERIOD (e.g. "6M") from today. */
	public static void expiry(Record head, Date now) {
		// An empty parameter leaves EXPD_DATE null. Only an existing, null field is filled,
		// counting the period from the date part of now.
		String period = param("PSC_DEFAULT_VALID_PERIOD").trim().toUpperCase();
		if (head.getField("EXPD_DATE") != null && head.getField("EXPD_DATE").isNull() && period.length() > 0) {
			head.getField("EXPD_DATE").setDate(DateUtilities.skip(DateUtilities.getDateSection(now), period, true));
		}
	}

	/**
	 * Reads a system parameter's value from the configuration waiter; expiry and the privilege
	 * checks rely on it.
	 */
	public static String param(String id) {
		return WaiterFactory.getWaiter(SysParameterHome.class).getValue(id);
	}

	/**
	 * Takes the time from the system information waiter instead of the local clock.
	 */
	public static Date now() {
		return WaiterFactory.getWaiter(SysInformationHome.class).now();
	}
}
