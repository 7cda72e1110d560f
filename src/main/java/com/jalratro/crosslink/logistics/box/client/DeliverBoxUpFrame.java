/*
 * Sets up a BoxUpFrame for delivery box-up by setting box reason "D", privilege id DELIVER_BOX_UP
 * and a localized title after the super constructor runs.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.jalratro.econnect.DataModel;

public class DeliverBoxUpFrame extends BoxUpFrame{
	
	public DeliverBoxUpFrame(){
		
		super();
		
		boxReason = "D";
		privilegeId = "DELIVER_BOX_UP";
		
		initDeliverTitle();
	}
	
	private void initDeliverTitle(){
		setTitle(DataModel.getDefault().getCaption("DELIVER_BOX_UP"));
	}
	
}
