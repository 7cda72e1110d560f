/*
 * Standalone client that sends a batch of two customer records to a SOAP service in one call and
 * prints each result line it gets back. main builds an instance and runs send, printing only the
 * message of any exception. send first sets the service client options, then packs the
 * CustomerItem list into an array on a Customer, wraps that in a Send request, calls the stub and
 * walks the ResultMsgItem array of the response.
 */
package com.jalratro.crosslink.victor.api.in.stub;

import java.util.ArrayList;
import java.util.List;

public class CustomerSvcTest {
	
	public static void main(String[] args) {
		try {
			CustomerSvcTest test = new CustomerSvcTest();
			test.send();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * 
	 * <br>
	 * 功能描述：测试客户接口
	 * @throws Exception
	 */
	public void send() throws Exception {
		String url= "http://203.0.113.151:18080/axis2/services/CustomerSvc.CustomerSvcHttpSoap12Endpoint/";
		// Ten minutes in milliseconds: 10 * 60 * 1000 = 600000, with the L suffix making the
		// product a long.
		long timeOut=10 * 60 * 1000L;
		CustomerSvcStub stub = new CustomerSvcStub(url);
		
		stub._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeOut);
		stub._getServiceClient().getOptions().setManageSession(true);
		stub._getServiceClient().getOptions().setProperty("REUSE_HTTP_CLIENT", Boolean.TRUE);
		
		// The same 600000 is narrowed to int for the socket timeout property, which fits without
		// loss.
		stub._getServiceClient().getOptions().setProperty("SO_TIMEOUT", new Long(timeOut).intValue());
		stub._getServiceClient().getOptions().setCallTransportCleanup(true);
		
		CustomerSvcStub.Send martChnInfo = new CustomerSvcStub.Send();
		CustomerSvcStub.Customer objCustomer = new CustomerSvcStub.Customer();
		
		List<CustomerSvcStub.CustomerItem> itemList = new ArrayList<CustomerSvcStub.CustomerItem>();
		
		CustomerSvcStub.CustomerItem  customer = new CustomerSvcStub.CustomerItem();
		customer.setCustCode("C000001");
		customer.setPrsnlName("张三");
		customer.setMobileNum("13000000000");
		customer.setCustGrd("01");
		customer.setCustStatus("A");
		customer.setAddress("北京市朝阳区长安街100号");
		customer.setBirthday("1990-02-12");;
		customer.setPntAddUp("10000");
		customer.setPntVal("200");
		customer.setGender("M");
		itemList.add(customer);
		
		// A new CustomerItem is needed here; reusing the first object would add one reference
		// twice and these setters would overwrite the first record.
		customer = new CustomerSvcStub.CustomerItem();
		customer.setCustCode("C000002");
		customer.setPrsnlName("李四");
		customer.setMobileNum("13000000000");
		customer.setCustGrd("01");
		customer.setCustStatus("A");
		customer.setAddress("北京市朝阳区长安街100号");
		customer.setBirthday("1990-02-12");;
		customer.setPntAddUp("10000");
		customer.setPntVal("200");
		customer.setGender("M");
		itemList.add(customer);
		
		// Sizing the array to the list lets toArray fill it in place instead of allocating
		// another.
		CustomerSvcStub.CustomerItem[] array = new CustomerSvcStub.CustomerItem[itemList.size()];
		objCustomer.setItem(itemList.toArray(array));
		
		martChnInfo.setObjCustomer(objCustomer);

		CustomerSvcStub.SendResponse res = stub.send(martChnInfo);
		CustomerSvcStub.ResultMsg returnObj = res.get_return();
		CustomerSvcStub.ResultMsgItem[] resultMsgItems = returnObj.getResultMsgItem() ;
		// The loop reads the result array directly, so a null array throws here and main prints
		// that exception's message.
		for (int i = 0; i < resultMsgItems.length; i++) {
			CustomerSvcStub.ResultMsgItem resultMsgItem = resultMsgItems[i];
			String resultType = resultMsgItem.getResultType();
			String resultStr = resultMsgItem.getResultStr();
			if("S".equals(resultType)){
				
			}else{
				
			}
			// Each result prints as type and text joined by a bar, for example S|text.
			System.out.println("返回结果：" + resultType + "|" + resultStr);
		}
	}
}
