/*
 * Keeps the purchase-sales contract (PSC) table in step with the sales and purchase contract
 * waiters: it stores a contract's expected reward, builds an executive contract for an
 * intermediate contract, and takes that executive contract away again. Each public method loads
 * the PSC row through psc and works through Sql and other waiters. Any exception is passed to fail
 * together with message, and fail's result is returned. To build an executive contract, the
 * intermediate contract's own sales or purchase contract is read, its header is rewritten for the
 * end and start units, and the copy is added, confirmed and sometimes checked as the owning unit.
 * Removal follows the EXEC_PSC_NUM link that generation stores.
 */
package com.jalratro.crosslink.partner.order.waiter;

import com.jalratro.crosslink.partner.order.homeintf.PsContractHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import static com.jalratro.crosslink.partner.order.waiter.PsDocSupport.*;

/**
 * What a purchase-sales contract body (PSC) needs beyond its two sides: the reward its sales are
 * expected to earn, and the executive contract of an intermediate contract (the owner only
 * arranges the deal; the goods go from the end unit to the start unit under a contract of their
 * own). Follows RtContractWaiter, which does the same for return contracts (RTC).
 */
public class PsContractWaiter implements PsContractHome {
	/**
	 * The reward the contract's sales are expected to earn (TTL_EXPD_RWD, also given back): the
	 * value of its lines in the reward's product categories (REWARD_PRODUCT_CATEGORY_RANGE, all when
	 * empty) times the reward encash rate of the vender's agreement with the vendee (PSA, PSA_CTLR
	 * R), else REWARD_ENCASH_RATE; nothing when REWARD_PSC_IS_SPOT_RANGE excludes the contract.
	 */
	public boolean generateExpectedReward(String pscNum, VariantHolder<BigDecimal> expectedReward,
			VariantHolder<String> message) {
		try {
			// A missing contract throws here, so the reward of an unknown number is never written.
			Record r = psc(pscNum);
			String spotRange = param("REWARD_PSC_IS_SPOT_RANGE");
			BigDecimal reward = BigDecimal.ZERO;
			// An empty spot range lets every contract earn. Otherwise only contracts whose IS_SPOT
			// matches the parameter's boolean value earn, and the rest get zero, which is still
			// written below.
			if (spotRange == null || spotRange.length() == 0 || BoolStr.getBoolean(spotRange) == b(r, "IS_SPOT")) {
				// Agreements whose rate is null are filtered out, so rate is null when no
				// agreement for this vender, vendee and controller R has one.
				BigDecimal rate = Sql.number("SELECT RWD_ENC_RATE FROM PSA WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = "
						+ ":VENDEE_ID AND PSA_CTLR = :PSA_CTLR AND RWD_ENC_RATE IS NOT NULL", "VENDER_ID", n(r, "VENDER_ID"),
						"VENDEE_ID", n(r, "VENDEE_ID"), "PSA_CTLR", "R");
				if (rate == null) {
					// A missing or unparsable REWARD_ENCASH_RATE makes the rate zero instead of
					// failing the whole call.
					try {
						rate = new BigDecimal(param("REWARD_ENCASH_RATE").trim());
					} catch (RuntimeException e) {
						rate = BigDecimal.ZERO;
					}
				}
				// Sql takes its bind values as alternating name and value arguments, and the
				// category placeholders are appended to this list.
				List<Object> args = new ArrayList<Object>();
				args.add("PSC_NUM");
				args.add(pscNum);
				StringBuilder in = new StringBuilder();
				String range = param("REWARD_PRODUCT_CATEGORY_RANGE");
				// A range of "A;B" gives the clause IN (:C0, :C1), with C0 bound to A and C1 bound
				// to B. An empty range adds no category filter.
				String[] categories = range == null || range.length() == 0 ? new String[0] : range.split(";");
				for (int i = 0; i < categories.length; i++) {
					in.append(i == 0 ? "" : ", ").append(":C").append(i);
					args.add("C" + i);
					args.add(categories[i]);
				}
				// The inner joins drop lines whose product or product class has no match, even
				// when no category filter is applied.
				BigDecimal value = Sql.number("SELECT SUM(A.VAL) FROM PSC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
						+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.PSC_NUM = :PSC_NUM"
						+ (categories.length > 0 ? " AND C.PROD_CAT_ID IN (" + in + ")" : ""), args.toArray());
				// The reward is rounded half up to cents. For example, a value of 333.33 at a rate
				// of 0.015 gives 4.99995, which becomes 5.00.
				reward = z(value).multiply(rate).setScale(2, RoundingMode.HALF_UP);
			}
			// The reward is written on every path, so a contract that no longer qualifies has its
			// old reward replaced by zero.
			Sql.update("UPDATE PSC SET TTL_EXPD_RWD = :REWARD WHERE PSC_NUM = :PSC_NUM", "REWARD", reward, "PSC_NUM", pscNum);
			// The holder is optional, and the stored value is the one the caller sees.
			if (expectedReward != null) {
				expectedReward.value = reward;
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Gives an intermediate contract its executive contract: between the end unit (the vender's
	 * side when IS_SL_ITMD, END_UNIT_ID and END_WAREH_ID) and the start unit (the vendee's side when
	 * IS_PU_ITMD, ST_UNIT_ID and ST_WAREH_ID), with the contract's lines. When neither unit keeps
	 * its books here (a domain) there is none (executiveNum null). Otherwise the end unit's sales
	 * contract is made (its vendee's purchase contract following when that one is a domain too), or,
	 * when only the start unit is a domain or the end unit is an intermediary while the start unit
	 * is the vendee itself, the start unit's purchase contract; it is confirmed, and checked when
	 * its unit is the contract's own party. Its body's number goes to EXEC_PSC_NUM and executiveNum.
	 */
	public boolean generateExecutiveContract(String pscNum, VariantHolder<String> executiveNum,
			VariantHolder<String> message) {
		try {
			Record r = psc(pscNum);
			BigDecimal vender = n(r, "VENDER_ID"), vendee = n(r, "VENDEE_ID");
			// Without the intermediary flag, the end unit is the vender itself, and the start unit
			// is likewise the vendee.
			BigDecimal end = b(r, "IS_SL_ITMD") ? n(r, "END_UNIT_ID") : vender;
			BigDecimal start = b(r, "IS_PU_ITMD") ? n(r, "ST_UNIT_ID") : vendee;
			SysDomainHome domains = WaiterFactory.getWaiter(SysDomainHome.class);
			// A unit is a domain only when SysDomainHome.get succeeds for it. A null unit is never
			// a domain.
			boolean endDomain = end != null && domains.get(end, new VariantHolder<Object>(), new VariantHolder<String>());
			boolean startDomain = start != null && domains.get(start, new VariantHolder<Object>(), new VariantHolder<String>());
			if (!endDomain && !startDomain) {
				executiveNum.value = null;
				return true;
			}
			// Worked case: IS_SL_ITMD is set with end unit 7 and vender 3, and start is the
			// vendee; if both units are domains, sales is false and the vendee's purchase contract
			// is made instead.
			boolean sales = endDomain && !(startDomain && !end.equals(vender) && start.equals(vendee));
			SalesContractHome slc = WaiterFactory.getWaiter(SalesContractHome.class);
			PurchaseContractHome puc = WaiterFactory.getWaiter(PurchaseContractHome.class);
			// The intermediate contract's lines are taken from whichever of its own sales or
			// purchase contracts exists, with the sales contract preferred.
			Object slcKey = slc.getKeyByInnerId(pscNum), pucKey = puc.getKeyByInnerId(pscNum);
			RecordSet[] from = read(slcKey != null ? slc : puc, slcKey != null ? slcKey : pucKey);
			EntityWaiter target = sales ? slc : puc;
			// The four empty sets are handed to the target waiter to be shaped as its entity's
			// structure.
			VariantHolder<Object> structure = new VariantHolder<Object>();
			structure.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
				new TransientRecordSet()};
			call(m -> target.getStructure(structure, m));
			RecordSet[] to = (RecordSet[]) structure.value;
			Record head = to[0].append();
			head.copyFrom(from[0].getRecord(0), map("UNIT_ID", "SLC_NUM", "PUC_NUM", "PSC_NUM", "SLC_TYPE", "PUC_TYPE",
					"PROGRESS", "EFFECTIVE", "CANCELLED", "SUSPENDED", "VENDER_ID", "VENDEE_ID", "ITMD_PSC_NUM", "EXEC_PSC_NUM",
					"END_PSC_NUM", "ST_PSC_NUM", "SRC_DOC_TYPE", "SRC_DOC_UNIT_ID", "SRC_DOC_NUM", "CHKR_ID", "CHK_TIME", "OPR_ID",
					"OP_TIME", "PUC_GEN", "SLC_GEN", "VDR_INVD", "VDE_INVD"));
			set(head, "IS_SL_ITMD", "F");
			set(head, "IS_PU_ITMD", "F");
			set(head, "VENDER_ID", end);
			set(head, "VENDEE_ID", start);
			set(head, "ITMD_PSC_NUM", pscNum);
			set(head, sales ? "PUC_AUTO_GEN" : "SLC_AUTO_GEN", BoolStr.getString(endDomain && startDomain));
			// The type table has the same name as its column, and the lowest type mapped to the
			// contract's PSC_TYPE is used.
			String type = sales ? "SLC_TYPE" : "PUC_TYPE";
			set(head, type, Sql.string("SELECT MIN(" + type + ") FROM " + type + " WHERE PSC_TYPE = :PSC_TYPE", "PSC_TYPE",
					s(r, "PSC_TYPE")));
			// An intermediary end unit supplies the vender warehouse, and the end fields are
			// cleared because the executive contract is not itself intermediate.
			if (!end.equals(vender)) {
				set(head, "VDR_WAREH_ID", n(r, "END_WAREH_ID"));
				set(head, "END_UNIT_ID", null);
				set(head, "END_WAREH_ID", null);
			}
			if (!start.equals(vendee)) {
				set(head, "VDE_WAREH_ID", n(r, "ST_WAREH_ID"));
				set(head, "ST_UNIT_ID", null);
				set(head, "ST_WAREH_ID", null);
			}
			// The header is posted before any lines are appended.
			head.post();
			// Only the products and box-line sets are copied, so the fourth set stays empty.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < from[i + 1].recordCount(); j++) {
					to[i + 1].append().copyFrom(from[i + 1].getRecord(j), map("PSC_NUM"));
				}
			}
			DeltaRecordSet[] adds = {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
			// The fourth delta is never filled, so only the header, products and box lines are
			// added.
			for (int i = 0; i < 3; i++) {
				RecordSetHelper.saveToDeltaRecordSet(to[i], adds[i]);
			}
			BigDecimal owner = sales ? end : start;
			// A check is made only when the owner is the intermediate contract's own vender or
			// vendee.
			boolean check = sales ? end.equals(vender) : start.equals(vendee);
			VariantHolder<Object> key = new VariantHolder<Object>();
			// The steps are chained with &&, so a failed add skips confirm, and a failed confirm
			// skips check. All of them run as the owning unit.
			asUnit(owner, m -> sales ? slc.add(null, adds, key, null, m) && slc.confirm(key.value, null, m)
					&& (!check || slc.check(key.value, null, m)) : puc.add(null, adds, key, null, m)
					&& puc.confirm(key.value, null, m) && (!check || puc.check(key.value, null, m)));
			// The key gives the unit and number of the new contract, and the body number is read
			// back from its SLC or PUC row.
			String exec = Sql.string("SELECT PSC_NUM FROM " + (sales ? "SLC" : "PUC") + " WHERE UNIT_ID = :UNIT_ID AND "
					+ (sales ? "SLC_NUM" : "PUC_NUM") + " = :NUM", "UNIT_ID", unit(key.value), "NUM", num(key.value));
			Sql.update("UPDATE PSC SET EXEC_PSC_NUM = :EXEC_PSC_NUM WHERE PSC_NUM = :PSC_NUM", "EXEC_PSC_NUM", exec, "PSC_NUM",
					pscNum);
			executiveNum.value = exec;
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Undoes generateExecutiveContract: the executive contract leaves the intermediate one and goes
	 * (removed while pending, taken back and removed when confirmed, abolished once checked); the
	 * contract's EXEC_PSC_NUM is cleared. Nothing to do when the contract has none.
	 */
	public boolean removeExecutiveContract(String pscNum, VariantHolder<String> message) {
		try {
			// No executive contract means the link is empty, and nothing changes.
			String exec = s(psc(pscNum), "EXEC_PSC_NUM");
			if (exec.length() == 0) {
				return true;
			}
			// The executive body is detached from the intermediate contract before its own
			// contract is undone.
			Sql.update("UPDATE PSC SET ITMD_PSC_NUM = NULL WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", exec);
			// The progress is read from the executive body, not from the intermediate contract,
			// and it selects the undo path.
			String progress = Sql.string("SELECT PROGRESS FROM PSC WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", exec);
			SalesContractHome slc = WaiterFactory.getWaiter(SalesContractHome.class);
			PurchaseContractHome puc = WaiterFactory.getWaiter(PurchaseContractHome.class);
			// When the executive body has neither a sales nor a purchase contract, only the links
			// are cleared.
			Object slcKey = slc.getKeyByInnerId(exec), pucKey = puc.getKeyByInnerId(exec);
			if (slcKey != null) {
				// The undo runs as the unit that owns the executive contract.
				asUnit(unit(slcKey), m -> "PG".equals(progress) ? slc.remove(slcKey, m) : "CN".equals(progress)
						? slc.redo(slcKey, null, m) && slc.remove(slcKey, m) : slc.abolish(slcKey, null, m));
			} else if (pucKey != null) {
				asUnit(unit(pucKey), m -> "PG".equals(progress) ? puc.remove(pucKey, m) : "CN".equals(progress)
						? puc.redo(pucKey, null, m) && puc.remove(pucKey, m) : puc.abolish(pucKey, null, m));
			}
			// The link is cleared last, so a failure before this point leaves it in place.
			Sql.update("UPDATE PSC SET EXEC_PSC_NUM = NULL WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", pscNum);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Loads the whole PSC row, or throws IllogicException with MSG_DOC_DOES_NOT_EXIST when the
	 * number matches no row.
	 */
	private static Record psc(String pscNum) throws Exception {
		RecordSet rs = Sql.load(null, "SELECT * FROM PSC WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", pscNum);
		if (rs.recordCount() == 0) {
			throw new IllogicException(text("MSG_DOC_DOES_NOT_EXIST", "PSC", pscNum));
		}
		return rs.getRecord(0);
	}

	/** A contract's header, products and box lines as its waiter gives them. */
	private static RecordSet[] read(EntityWaiter waiter, Object key) throws Exception {
		VariantHolder<Object> holder = new VariantHolder<Object>();
		// The fourth slot is left null, so the waiter fills only the first three sets.
		holder.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), null};
		call(m -> waiter.get(key, holder, m));
		return (RecordSet[]) holder.value;
	}
}
