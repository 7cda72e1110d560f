/*
 * Runs a server task that sends a templated SMS to customers matching a stored filter. run calls
 * four steps in a fixed order that share instance state: loadParameters reads domain_id, filter
 * and templet; queryReceivers fills receivers from a remote customer list; buildMessages fills the
 * parallel unitIds, mobileNums and contents lists and caches sender ids per unit; postMessages
 * queues one SMS per usable entry. An exception stops the remaining steps and is logged through
 * the task owner.
 */
package com.jalratro.crosslink.customer.document.task;

import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.sms.intf.SmsQueue;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CustomerSmsTask extends Task {
  private static ResourceBundle bundle = ResourceBundle
      .getBundle(CustomerSmsTask.class.getPackage().getName() + ".Res");

  private String filter = null;
  private String templet = null;
  private String domainId = null;

  private RecordSet receivers = null;
  /**
   * unitIds, mobileNums and contents are parallel: index i in each belongs to receiver record i.
   */
  private ArrayList<BigDecimal> unitIds = new ArrayList<BigDecimal>();
  private ArrayList<String> mobileNums = new ArrayList<String>();
  private ArrayList<String> contents = new ArrayList<String>();
  /**
   * Sender ids keyed by unit id; a unit whose domain lookup fails gets no entry, and its messages
   * are skipped when posting.
   */
  private HashMap<BigDecimal, BigDecimal> senderIds = new HashMap<BigDecimal, BigDecimal>();

  @Override
  public void run() {
    try {
      loadParameters();
      queryReceivers();
      buildMessages();
      postMessages();
    } catch (Throwable ex) {
      this.getOwner().log(ex.getMessage(), false);
    }
  }

  /**
   * filter and templet must be present for the later steps; domain_id is optional.
   */
  private void loadParameters() throws Exception {
    this.domainId = this.getParameters().getProperty("domain_id");
    this.filter = this.getParameters().getProperty("filter");
    this.templet = this.getParameters().getProperty("templet");
  }

  private void queryReceivers() throws RemoteException, Exception {
    BigDecimal unitId = null;

    // With a domain id, the domain's UNIT_ID restricts receivers to that owner unit; a failed
    // lookup aborts with the service's message.
    if (this.domainId != null && this.domainId.length() > 0) {
      SysDomain domain = new RMIProxy(this.getSession())
          .newStub(SysDomain.class);
      VariantHolder<String> message = new VariantHolder<String>();
      VariantHolder<Object> inOut = new VariantHolder<Object>();
      inOut.value = new TransientRecordSet();
      if (domain.get(this.domainId, inOut, message)) {
        unitId = ((RecordSet) inOut.value).getRecord(0).getField("UNIT_ID").getNumber();
      } else {
        throw new Exception(message.value);
      }
    }

    Customer customer = new RMIProxy(this.getSession())
        .newStub(Customer.class);

    ConditionTree filterTree = new ConditionTree();
    filterTree.unmarshal(this.filter.getBytes());

    ConditionTree conditionTree = new ConditionTree();

    // All conditions hang under one AND root, and addChildFirst prepends, so the final child order
    // is OWNER_ID (if any), MOBILE_NUM, SMS_ENABLED, then the parsed filter root.
    ConditionJointNode jointNode = new ConditionJointNode("AND");
    conditionTree.setRoot(jointNode);
    if (filterTree.getRoot() != null) {
      conditionTree.addChildFirst(jointNode, filterTree.getRoot());
    }

    // The SMS_ENABLED, MOBILE_NUM and OWNER_ID leaves are built into conditionTree, which also
    // holds the filterTree conditions and is passed to the search below.
    ConditionLeafNode leafNode = new ConditionLeafNode("SMS_ENABLED", 22, "=");
    leafNode.setString("T");
    conditionTree.addChildFirst(jointNode, leafNode);

    leafNode = new ConditionLeafNode("MOBILE_NUM", 22, "INN");
    conditionTree.addChildFirst(jointNode, leafNode);

    if (unitId != null) {
      leafNode = new ConditionLeafNode("OWNER_ID", 1, "=");
      leafNode.setNumber(unitId);
      conditionTree.addChildFirst(jointNode, leafNode);
    }

    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("filter", conditionTree);

    VariantHolder<Object> out = new VariantHolder<Object>();
    out.value = new RecordSet();
    VariantHolder<String> message = new VariantHolder<String>();

    if (customer.list(params, out, message)) {
      this.receivers = (RecordSet) out.value;
    } else {
      throw new Exception(message.value);
    }
  }

  private void buildMessages() throws Exception {
    // Sender mode comes from the CUSTOMER_SMS_SENDER system parameter for the SMS_TASK key; any
    // value other than REG_UNIT_SA (case-insensitive), including none, falls back to OWNER_SA.
    String senderCode = new PatternedCodeTable(SysParameterHelper.getValue(
        this.getSession(), "CUSTOMER_SMS_SENDER")).get(
        new String[] { "SMS_TASK" }, null);
    if (senderCode == null || !senderCode.equalsIgnoreCase("REG_UNIT_SA")) {
      senderCode = "OWNER_SA";
    }

    // Every template parameter must be a field of the receiver records.
    boolean hasParameters = false;
    // Placeholders are brace-delimited, and the first receiver record is checked as the field
    // layout for all records.
    SymbolParser parser = new SymbolParser(this.templet, '{', '}');
    while (parser.find()) {
      hasParameters = true;
      String name = parser.getNet();
      // A placeholder such as {NAME} with no NAME field aborts the task before any message is
      // built.
      if (this.receivers.getRecord(0).getField(name) == null) {
        throw new Exception(MessageFormat.format(bundle
            .getString("MSG_TEMPLET_PARAMETER_NOT_FOUND_IN_RECEIVER_DATASET"),
            name));
      }
    }

    SysDomain domain = new RMIProxy(this.getSession())
        .newStub(SysDomain.class);
    VariantHolder<String> message = new VariantHolder<String>();
    VariantHolder<Object> inOut = new VariantHolder<Object>();
    inOut.value = new TransientRecordSet();
    StringBuffer valueBuf = new StringBuffer();

    this.unitIds.clear();
    this.mobileNums.clear();
    this.contents.clear();
    for (int i = 0; i < this.receivers.recordCount(); ++i) {
      BigDecimal unitId = null;
      // REG_UNIT_SA mode sends from each receiver's REG_UNIT_ID unit, otherwise from its OWNER_ID
      // unit.
      if (senderCode.equalsIgnoreCase("REG_UNIT_SA")) {
        unitId = this.receivers.getRecord(i).getField("REG_UNIT_ID").getNumber();
      } else {
        unitId = this.receivers.getRecord(i).getField("OWNER_ID").getNumber();
      }
      unitIds.add(unitId);
      // Each distinct unit is looked up at most once while cached; a failed lookup is ignored here
      // and leaves the unit uncached.
      if (!this.senderIds.containsKey(unitId)) {
        if (domain.get(unitId, inOut, message)) {
          this.senderIds.put(unitId, ((RecordSet) inOut.value).getRecord(0)
              .getField("SA_ID").getNumber());
        }
      }

      this.mobileNums.add(this.receivers.getRecord(i).getField("MOBILE_NUM")
          .getString());

      // For templet "Hi {NAME}, bye" and NAME=Ann, text before each placeholder is copied, the
      // placeholder is replaced by the field value, and the tail is appended, giving "Hi Ann,
      // bye".
      if (hasParameters) {
        // reset rewinds the parser, which the validation pass above consumed.
        parser.reset();
        valueBuf.setLength(0);
        int nextPos = 0;
        while (parser.find()) {
          valueBuf.append(this.templet.substring(nextPos, parser.getBeginIndex()));
          valueBuf.append(this.receivers.getRecord(i)
              .getField(parser.getNet()).toString());
          nextPos = parser.getEndIndex();
        }
        valueBuf.append(this.templet.substring(nextPos));
        this.contents.add(valueBuf.toString());
      } else {
        this.contents.add(this.templet);
      }
    }
  }

  private void postMessages() throws Exception {
    SmsQueue queue = new RMIProxy(this.getSession())
        .newStub(SmsQueue.class);
    VariantHolder<Object> out = new VariantHolder<Object>();
    VariantHolder<String> message = new VariantHolder<String>();
    HashMap<String, Object> params = new HashMap<String, Object>();

    // Iterating by index keeps unitIds, mobileNums and contents paired.
    for (int i = 0; i < this.mobileNums.size(); ++i) {
      BigDecimal unitId = unitIds.get(i);
      String mobile = this.mobileNums.get(i).trim();
      if (mobile.length() == 0) {
        continue;
      }
      BigDecimal senderId = this.senderIds.get(unitId);
      // Receivers whose unit has no cached sender id are skipped.
      if (senderId == null) {
        continue;
      }
      // The params map is reused, but all four keys are overwritten on every pass.
      params.put("UNIT_ID", unitId);
      params.put("SNDR_ID", senderId);
      params.put("TO_NUM", mobile);
      params.put("CONTENT", this.contents.get(i));

      // A failed post is printed and the loop goes on, so one failure doesn't stop the rest.
      if (!queue.post(params, out, message)) {
        System.out.println(message.value);
      }
    }
  }

} // CustomerSmsTask
