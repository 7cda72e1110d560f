package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport.Body;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport.Prices;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;

import static com.jalratro.crosslink.partner.order.waiter.PsDocSupport.*;

/**
 * Internal contracts (IBC): goods the company moves from one of its warehouses to another,
 * directly (the contract's own delivery and receiving tasks) or by the internal orders placed
 * under it (IMPL_BY_INS). Shares its life with the internal return contracts (InternalDocWaiter);
 * adds purchase control (PU_CTRL I, P, F), a purchase contract bought for it (generatePuc), the
 * orders' allocation on it (admeasure: IBC_DTL.ADM_QTY, IBC_BXI.ADM_BOX), renewal by a contract
 * made on it (BASE_IBC_NUM) and the returns against it (RD, RR).
 */
public class InternalContractWaiter extends InternalDocWaiter implements InternalContractHome {
	public InternalContractWaiter() {
		super("IBC", "INTERNAL_CONTRACT_", "INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD", "ITOD", head("IBC",
				" LEFT OUTER JOIN IBI I ON (I.UNIT_ID = A.SRC_DOC_UNIT_ID AND I.IBI_NUM = A.SRC_DOC_NUM)", ", I.TFR_NUM"));
	}

	String[] typeFields() {
		return new String[] {"DR_DIFF_JGD", "MULTI_IMPL", "IMPL_BY_INS", "IS_SPOT", "RQD_CTRL", "SPL_ENABLED", "EXBL_RATE",
			"PLAN_CTRL", "BXI_ENABLED", "PROD_CAT_ID"};
	}

	String[] kept() {
		return new String[] {"PU_CTRL", "PU_FWDD", "RENEWED"};
	}

	String sdmrParameter() {
		return "INTERNAL_CONTRACT_SDMR_ENABLED";
	}

	boolean byOrders(Record r) {
		return b(r, "IMPL_BY_INS");
	}

	/** Orders under the contract that are neither cancelled nor received. */
	boolean ordersOpen(Record r) throws Exception {
		return byOrders(r) && Sql.value("SELECT IBO_NUM FROM IBO WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM AND "
				+ "CANCELLED = :F AND PROGRESS <> :RD", "UNIT_ID", n(r, "UNIT_ID"), "IBC_NUM", s(r, "IBC_NUM"), "F", "F", "RD",
				"RD") != null;
	}

	/**
	 * A contract made on another (BASE_IBC_NUM, the adjust screens) holds the changes of its lines
	 * (the adjust preview adds them to the base's): while effective they are in the base (renew).
	 */
	void effective(Object key, Record r, boolean effective) throws Exception {
		if (s(r, "BASE_IBC_NUM").length() > 0) {
			Object base = new Object[] {unit(key), s(r, "BASE_IBC_NUM")};
			String where = " WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM";
			RecordSet[] lines = {Sql.load(null, "SELECT * FROM IBC_DTL" + where, "UNIT_ID", unit(key), "IBC_NUM", num(key)),
				Sql.load(null, "SELECT A.*, A.BOX AS QTY FROM IBC_BXI A" + where, "UNIT_ID", unit(key), "IBC_NUM", num(key))};
			call(m -> effective ? renew(base, lines, m) : reverseRenew(base, lines, m));
		}
	}

	/** An adjusting contract moves no goods itself: its base carries them. */
	boolean[] expected(Record r) throws Exception {
		return s(r, "BASE_IBC_NUM").length() > 0 ? new boolean[2] : super.expected(r);
	}

	/** Goods an order carried leave the contract's allocation as they become delivered (a reversal's come negated). */
	void booked(Record r, String kind, Object data, BigDecimal sign) throws Exception {
		if (byOrders(r) && kind.equals("DELIV")) {
			admeasured(body(r), (RecordSet[]) data, BigDecimal.ONE.negate());
		}
	}

	// ======================================================================== purchase control

	/** Lets the contract's demand be purchased for (PU_CTRL I to P); the contract must be effective. */
	public boolean joinPurchase(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return purchaseControl(key, "JOIN_PURCHASE", "P", "I", true, result, message);
	}

	/** Takes the contract out of purchasing (P to I). */
	public boolean quitPurchase(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return purchaseControl(key, "QUIT_PURCHASE", "I", "P", false, result, message);
	}

	/** Marks the contract's purchasing done (P to F). */
	public boolean finishPurchase(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return purchaseControl(key, "FINISH_PURCHASE", "F", "P", false, result, message);
	}

	/** Purchases for an effective contract again (F to P). */
	public boolean restartPurchase(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return purchaseControl(key, "RESTART_PURCHASE", "P", "F", true, result, message);
	}

	private boolean purchaseControl(Object key, String action, String to, String from, boolean effectiveOnly,
			VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			privilege(action, r);
			if (b(r, "CANCELLED") || effectiveOnly && !b(r, "EFFECTIVE") || Sql.update("UPDATE IBC SET PU_CTRL = :TO WHERE "
					+ "UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM AND PU_CTRL = :FROM", "TO", to, "FROM", from, "UNIT_ID",
					unit(key), "IBC_NUM", num(key)) == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			audit(action, num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Buys what an effective contract has left to deliver: a purchase contract of the owner from
	 * options' VENDER_ID into the contract's delivering warehouse (options may give VDR_WAREH_ID,
	 * VDE_WAREH_ID, PUC_TYPE, PROGRESS), with the undelivered lines at the vender's prices, confirmed
	 * and, when options' PROGRESS is CK, checked. The contract is marked forwarded to purchase
	 * (PU_FWDD); the new contract's key goes to result.
	 */
	public boolean generatePuc(Object key, Object options, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Map<?, ?> opt = (Map<?, ?>) options;
			Record r = lock(key, "MSG_DOC_GENERATING_FAILED");
			privilege("JOIN_PURCHASE", r);
			if (!b(r, "EFFECTIVE") || b(r, "CANCELLED") || opt.get("VENDER_ID") == null) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
						DataModel.getDefault().getCaption("IBC"), num(key), DataModel.getDefault().getCaption("PUC")));
			}
			PurchaseContractHome puc = WaiterFactory.getWaiter(PurchaseContractHome.class);
			VariantHolder<Object> target = new VariantHolder<Object>();
			if (!puc.getStructure(target, message)) {
				throw new IllogicException(message.value);
			}
			RecordSet[] to = (RecordSet[]) target.value;
			BigDecimal venderId = (BigDecimal) opt.get("VENDER_ID");
			String pucType = opt.get("PUC_TYPE") != null ? (String) opt.get("PUC_TYPE")
					: Sql.string("SELECT MIN(PUC_TYPE) FROM PUC_TYPE");
			String pscType = Sql.string("SELECT PSC_TYPE FROM PUC_TYPE WHERE PUC_TYPE = :PUC_TYPE", "PUC_TYPE", pucType);
			Record head = to[0].append();
			set(head, "VENDER_ID", venderId);
			set(head, "VENDEE_ID", unit(key));
			set(head, "VDR_WAREH_ID", opt.get("VDR_WAREH_ID"));
			set(head, "VDE_WAREH_ID", opt.get("VDE_WAREH_ID") != null ? opt.get("VDE_WAREH_ID") : n(r, "DELIV_WAREH_ID"));
			set(head, "PUC_TYPE", pucType);
			set(head, "PSC_TYPE", pscType);
			set(head, "DOC_DATE", DateUtilities.getDateSection(now()));
			set(head, "BXI_ENABLED", s(r, "BXI_ENABLED"));
			set(head, "REQD_DATE", r.getField("REQD_DATE").getAsObject());
			set(head, "PROD_CAT_ID", s(r, "PROD_CAT_ID"));
			set(head, "SRC_DOC_TYPE", "IBC");
			set(head, "SRC_DOC_UNIT_ID", unit(key));
			set(head, "SRC_DOC_NUM", num(key));
			set(head, "REMARKS", s(r, "REMARKS"));
			head.post();
			Prices prices = new Prices(false, venderId, unit(key), "SP", pscType);
			RecordSet left = Sql.load(null, "SELECT B.PROD_ID, C.PROD_CLS_ID, B.REQD_DATE, B.QTY - COALESCE(B.DELIV_QTY, 0) AS QTY, "
					+ "B.MK_UNIT_PRICE FROM IBC_DTL B INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) WHERE B.UNIT_ID = :UNIT_ID "
					+ "AND B.IBC_NUM = :IBC_NUM AND B.QTY > COALESCE(B.DELIV_QTY, 0) ORDER BY B.LINE_NUM", "UNIT_ID", unit(key),
					"IBC_NUM", num(key));
			for (int i = 0; i < left.recordCount(); i++) {
				Record line = to[1].append();
				line.copyFrom(left.getRecord(i), null);
				prices.apply(line);
				BigDecimal mk = n(left.getRecord(i), "MK_UNIT_PRICE");
				set(line, "MKV", mk == null ? null : mk.multiply(n(line, "QTY")));
				line.post();
			}
			RecordSet boxes = Sql.load(null, "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, REQD_DATE, "
					+ "BOX - COALESCE(DELIV_BOX, 0) AS BOX FROM IBC_BXI WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM AND "
					+ "BOX > COALESCE(DELIV_BOX, 0) ORDER BY LINE_NUM", "UNIT_ID", unit(key), "IBC_NUM", num(key));
			for (int i = 0; i < boxes.recordCount(); i++) {
				to[2].append().copyFrom(boxes.getRecord(i), null);
			}
			DeltaRecordSet[] adds = {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
			for (int i = 0; i < 3; i++) {
				RecordSetHelper.saveToDeltaRecordSet(to[i], adds[i]);
			}
			if (!puc.add(null, adds, result, null, message) || !puc.confirm(result.value, null, message)
					|| "CK".equals(opt.get("PROGRESS")) && !puc.check(result.value, null, message)) {
				throw new IllogicException(message.value);
			}
			Sql.update("UPDATE IBC SET PU_FWDD = :T WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM", "T", "T", "UNIT_ID",
					unit(key), "IBC_NUM", num(key));
			audit("GENERATE_PUC", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== orders under the contract

	/**
	 * An order starts drawing on the contract: it must be effective (CK), or, for goods delivered
	 * and still to be received (tdWriteOff), effective or closed. Nothing is counted: what an order
	 * holds shows in its admeasured quantities, and the orders still open keep the contract busy.
	 */
	public boolean startAdmeasure(Object key, boolean tdWriteOff, VariantHolder<String> message) {
		try {
			Record r = row(key);
			if (b(r, "CANCELLED") || b(r, "SUSPENDED") || !s(r, "PROGRESS").equals("CK")
					&& !(tdWriteOff && s(r, "PROGRESS").equals("CL"))) {
				throw refusal("MSG_DOC_CAN_NOT_START_ACTION", num(key));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** An order stops drawing on the contract; the contract must exist (its admeasured quantities go by reverseAdmeasure or postAdmeasure). */
	public boolean stopAdmeasure(Object key, boolean tdWriteOff, VariantHolder<String> message) {
		try {
			row(key);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * A confirmed order's quantities ({products (PROD_ID, QTY), box lines (PROD_CLS_ID, COLOR_ID,
	 * EDITION, EGN_STR, QTY boxes)[, boxes]}) are allocated on the effective contract (ADM_QTY,
	 * ADM_BOX); beyond what it has left (QTY plus EXBL_RATE, less what is delivered) only when it
	 * allows splitting.
	 */
	public boolean admeasure(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			ready(r, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			admeasured(body(r), (RecordSet[]) data, BigDecimal.ONE);
			if (!b(r, "SPL_ENABLED")) {
				exceeded(body(r), "ADM", (RecordSet[]) data);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes back what admeasure allocated. */
	public boolean reverseAdmeasure(Object key, Object data, VariantHolder<String> message) {
		try {
			admeasured(body(row(key)), (RecordSet[]) data, BigDecimal.ONE.negate());
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * An order is done on one side: with loadGoods (its delivery) the quantities it will not deliver
	 * (data) leave the allocation (tdWriteOff), or come back to it when the delivery is taken back
	 * (not tdWriteOff); what it delivered left with the delivery itself. The receiving side
	 * (loadConsume) keeps no allocation, so such a call only finds the contract.
	 */
	public boolean postAdmeasure(Object key, Object data, boolean tdWriteOff, boolean loadGoods, boolean loadConsume,
			VariantHolder<String> message) {
		try {
			Record r = row(key);
			if (loadGoods) {
				admeasured(body(r), (RecordSet[]) data, tdWriteOff ? BigDecimal.ONE.negate() : BigDecimal.ONE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== renewal and returns

	/**
	 * A contract adjusting this effective one took effect: its lines' changes (data: its product
	 * lines (PROD_ID, QTY), box lines) go into this contract's lines with their values at its prices,
	 * a product or box line this one lacks added. Refused where a line would fall below what is
	 * delivered or allocated to orders. The contract is marked renewed and its delivery task follows.
	 */
	public boolean renew(Object key, Object data, VariantHolder<String> message) {
		return renewal(key, data, BigDecimal.ONE, message);
	}

	/** Gives back what renew took; the contract stays renewed while another effective contract is made on it. */
	public boolean reverseRenew(Object key, Object data, VariantHolder<String> message) {
		return renewal(key, data, BigDecimal.ONE.negate(), message);
	}

	private boolean renewal(Object key, Object data, BigDecimal sign, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			ready(r, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			RecordSet[] sets = (RecordSet[]) data;
			Body b = body(r);
			for (int i = 0; sets.length > 0 && sets[0] != null && i < sets[0].recordCount(); i++) {
				Record p = sets[0].getRecord(i);
				String where = "UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM AND PROD_ID = :PROD_ID";
				if (Sql.value("SELECT LINE_NUM FROM IBC_DTL WHERE " + where, "UNIT_ID", unit(key), "IBC_NUM", num(key),
						"PROD_ID", n(p, "PROD_ID")) == null) {
					Sql.update("INSERT INTO IBC_DTL (UNIT_ID, IBC_NUM, LINE_NUM, PROD_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, "
							+ "MK_UNIT_PRICE, QTY, VAL, TAX, MKV, REQD_DATE, REMARKS) SELECT UNIT_ID, :IBC_NUM, :LINE_NUM, PROD_ID, "
							+ "UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, MK_UNIT_PRICE, 0, 0, 0, 0, REQD_DATE, REMARKS FROM IBC_DTL "
							+ "WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :FROM AND PROD_ID = :PROD_ID", "IBC_NUM", num(key), "LINE_NUM",
							nextLine("IBC_DTL", key), "UNIT_ID", unit(key), "FROM", s(p, "IBC_NUM"), "PROD_ID", n(p, "PROD_ID"));
				}
				if (Sql.update("UPDATE IBC_DTL SET TAX = (COALESCE(VAL, 0) + COALESCE(FNL_PRICE, 0) * :Q) * COALESCE(TAX_RATE, 0) / "
						+ "(1 + COALESCE(TAX_RATE, 0)), VAL = COALESCE(VAL, 0) + COALESCE(FNL_PRICE, 0) * :Q, MKV = COALESCE(MKV, 0) + "
						+ "COALESCE(MK_UNIT_PRICE, 0) * :Q, QTY = COALESCE(QTY, 0) + :Q WHERE " + where + " AND COALESCE(QTY, 0) + :Q "
						+ ">= COALESCE(DELIV_QTY, 0) + COALESCE(ADM_QTY, 0)", "Q", z(n(p, "QTY")).multiply(sign), "UNIT_ID",
						unit(key), "IBC_NUM", num(key), "PROD_ID", n(p, "PROD_ID")) == 0) {
					throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
				}
			}
			for (int i = 0; sets.length > 1 && sets[1] != null && i < sets[1].recordCount(); i++) {
				Record x = sets[1].getRecord(i);
				String where = "UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID "
						+ "AND EDITION = :EDITION AND EGN_STR = :EGN_STR";
				Object[] line = {"UNIT_ID", unit(key), "IBC_NUM", num(key), "PROD_CLS_ID", n(x, "PROD_CLS_ID"), "COLOR_ID",
					n(x, "COLOR_ID"), "EDITION", s(x, "EDITION"), "EGN_STR", s(x, "EGN_STR"), "LINE_NUM", n(x, "LINE_NUM"),
					"FROM", s(x, "IBC_NUM"), "NEXT", nextLine("IBC_BXI", key), "Q", z(n(x, "QTY")).multiply(sign)};
				if (Sql.value("SELECT LINE_NUM FROM IBC_BXI WHERE " + where, line) == null) {
					Sql.update("INSERT INTO IBC_BXI (UNIT_ID, IBC_NUM, LINE_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
							+ "UNIT_QTY, BOX, REQD_DATE, REMARKS) SELECT UNIT_ID, :IBC_NUM, :NEXT, PROD_CLS_ID, COLOR_ID, EDITION, "
							+ "EGN_STR, SAT_ID, UNIT_QTY, 0, REQD_DATE, REMARKS FROM IBC_BXI WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = "
							+ ":FROM AND LINE_NUM = :LINE_NUM", line);
				}
				if (Sql.update("UPDATE IBC_BXI SET BOX = COALESCE(BOX, 0) + :Q WHERE " + where + " AND COALESCE(BOX, 0) + :Q >= "
						+ "COALESCE(DELIV_BOX, 0) + COALESCE(ADM_BOX, 0)", line) == 0) {
					throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
				}
			}
			total(b, "");
			boolean renewed = sign.signum() > 0 || Sql.value("SELECT IBC_NUM FROM IBC WHERE UNIT_ID = :UNIT_ID AND "
					+ "BASE_IBC_NUM = :IBC_NUM AND EFFECTIVE = :T AND CANCELLED = :F", "UNIT_ID", unit(key), "IBC_NUM", num(key),
					"T", "T", "F", "F") != null;
			Sql.update("UPDATE IBC SET RENEWED = :RENEWED WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM", "RENEWED",
					renewed ? "T" : "F", "UNIT_ID", unit(key), "IBC_NUM", num(key));
			sync(key, Boolean.FALSE);
			audit(sign.signum() > 0 ? "RENEW" : "REVERSE_RENEW", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	private static BigDecimal nextLine(String table, Object key) throws Exception {
		return Sql.number("SELECT COALESCE(MAX(LINE_NUM), 0) + 1 FROM " + table + " WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = "
				+ ":IBC_NUM", "UNIT_ID", unit(key), "IBC_NUM", num(key));
	}

	/** Goods returned against the contract (data: products, box lines) delivered back from the receiving side (RD). */
	public boolean returnDeliver(Object key, Object data, VariantHolder<String> message) {
		return returned(key, data, "RD", BigDecimal.ONE, message);
	}

	public boolean reverseReturnDeliver(Object key, Object data, VariantHolder<String> message) {
		return returned(key, data, "RD", BigDecimal.ONE.negate(), message);
	}

	/** Goods returned against the contract received back at the delivering side (RR). */
	public boolean returnReceive(Object key, Object data, VariantHolder<String> message) {
		return returned(key, data, "RR", BigDecimal.ONE, message);
	}

	public boolean reverseReturnReceive(Object key, Object data, VariantHolder<String> message) {
		return returned(key, data, "RR", BigDecimal.ONE.negate(), message);
	}

	private boolean returned(Object key, Object data, String kind, BigDecimal sign, VariantHolder<String> message) {
		try {
			Record r = row(key);
			if (b(r, "CANCELLED") || s(r, "PROGRESS").equals("PG") || s(r, "PROGRESS").equals("CN")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			book(body(r), b(r, "SPL_ENABLED"), b(r, "BXI_ENABLED"), (RecordSet[]) data, kind, sign);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}
}
