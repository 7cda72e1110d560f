/*
 * Rechecks on the server an unbooking bill from the counter against the booking it names, and
 * answers true, or false with the reason in the message holder. The booking is read by key through
 * the RetailBillHome waiter and tested for the state an unbookable booking must have. Its
 * deliverable lines are then summed per product and compared with the quantities the bill's detail
 * lines take back. Every failure is raised as an exception and converted in one catch block, so a
 * rejected bill never makes the method throw.
 */
package com.jalratro.crosslink.victor.counterInlet.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.victor.counterInlet.homeintf.ExtCounterInletValidateHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The counter inlets' server checks. An unbooking takes back (negated lines) what a booking of the
 * same shop still holds; between the counter picking the booking and settling, another counter may
 * have delivered or taken back the same booking, so the booking is read again here.
 */
public class ExtCounterInletValidateWaiter implements ExtCounterInletValidateHome {

	/**
	 * The booking named by the master's SHOP_ID and BK_RLB_NUM must still be what the counter's
	 * unbooking dialog offers (an executed, effective, unreversed booking of the shop, not itself
	 * booked against another bill), and for each product the lines take back no more than the
	 * booking still has deliverable (RetailBillHome.listDeliverable).
	 */
	public boolean checkUnbooking(RecordSet[] recordSets, VariantHolder<String> message) throws RemoteException {
		try {
			// recordSets[0] holds the bill master as its only record and recordSets[1] holds the
			// detail lines; both must be present.
			Record master = recordSets[0].getRecord(0);
			BigDecimal shopId = master.getField("SHOP_ID").getNumber();
			String bkRlbNum = master.getField("BK_RLB_NUM").getString().trim();
			// After trimming, a blank booking number counts as missing and is reported with the
			// field's dictionary caption.
			if (bkRlbNum.length() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("RLB.BK_RLB_NUM")));
			}
			Object[] key = new Object[] {shopId, bkRlbNum};
			RetailBillHome retailBill = WaiterFactory.getWaiter(RetailBillHome.class);
			VariantHolder<Object> holder = new VariantHolder<Object>(new TransientRecordSet());
			// On false the waiter has already put its reason in message, so rethrowing that text
			// lets the single catch below report it.
			if (!retailBill.get(key, holder, message)) {
				throw new Exception(message.value);
			}
			Record booking = ((RecordSet) holder.value).getRecord(0);
			// Every state that rules the booking out is reported as an unknown object, not as a
			// specific reason.
			if (!booking.getField("RLB_KIND").getString().equals("B")
					|| BoolStr.getBoolean(booking.getField("REVERSED").getString())
					|| BoolStr.getBoolean(booking.getField("IS_REV").getString())
					|| !booking.getField("PROGRESS").getString().equals("EX")
					|| !BoolStr.getBoolean(booking.getField("EFFECTIVE").getString())
					|| booking.getField("BK_RLB_NUM").getString().length() > 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("RLB"), bkRlbNum));
			}

			// A fresh record set keeps the deliverable lines apart from the booking record read
			// above.
			holder.value = new TransientRecordSet();
			if (!retailBill.listDeliverable(key, holder, message)) {
				throw new Exception(message.value);
			}
			Map<BigDecimal, BigDecimal> left = new HashMap<BigDecimal, BigDecimal>();
			Map<BigDecimal, String> codes = new HashMap<BigDecimal, String>();
			RecordSet deliverable = (RecordSet) holder.value;
			for (int i = 0; i < deliverable.recordCount(); i++) {
				Record line = deliverable.getRecord(i);
				// BigDecimal.equals compares scale, so without stripping, 7 and 7.00 would be
				// separate map keys for the same product.
				BigDecimal prodId = line.getField("PROD_ID").getNumber().stripTrailingZeros();
				// Several lines of one product add up; for example, 2 and 3 deliverable give 5.
				left.merge(prodId, line.getField("QTY").getNumber(), BigDecimal::add);
				if (line.getField("PROD_CODE").getString().length() > 0) {
					codes.put(prodId, line.getField("PROD_CODE").getString());
				}
			}
			// the unbooking's lines are negated booked lines: their QTY taken back is -QTY
			Map<BigDecimal, BigDecimal> taken = new HashMap<BigDecimal, BigDecimal>();
			for (int i = 0; i < recordSets[1].recordCount(); i++) {
				Record line = recordSets[1].getRecord(i);
				if (!line.getField("PROD_ID").isNull() && !line.getField("QTY").isNull()) {
					BigDecimal prodId = line.getField("PROD_ID").getNumber().stripTrailingZeros();
					// A line with QTY -3 takes back 3, and a line with a positive QTY lowers the
					// total taken.
					taken.merge(prodId, line.getField("QTY").getNumber().negate(), BigDecimal::add);
					RecordField code = line.getField("PROD_CODE");
					// A code from the deliverable lines wins; otherwise the line's own code is
					// used, or the product id in plain form when the line has none.
					codes.putIfAbsent(prodId, code == null || code.getString().length() == 0 ? prodId.toPlainString()
							: code.getString());
				}
			}
			for (Map.Entry<BigDecimal, BigDecimal> entry : taken.entrySet()) {
				// A product with nothing left deliverable compares against zero, so any positive
				// quantity fails. For example, with 5 left, lines of -3 and -4 take 7, and since 7
				// > 5 the bill is refused and the message names that product's code.
				if (entry.getValue().compareTo(left.getOrDefault(entry.getKey(), BigDecimal.ZERO)) > 0) {
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_UNBOOKING_QTY_EXCEEDS_BOOKING"),
							DataModel.getDefault().getCaption("RLB"), bkRlbNum, codes.get(entry.getKey())));
				}
			}
			return true;
		} catch (Exception e) {
			// Every exception ends here, including those thrown above only to carry a text;
			// message is handed to ExceptionFormat.format and the bill is refused.
			ExceptionFormat.format(e, message);
			return false;
		}
	}
}
