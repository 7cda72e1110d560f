/*
 * Serializable wrapper carrying a batch of CustomerItem records as one array, stored and returned
 * by reference.
 */
package com.jalratro.crosslink.victor.api.in.types;

import java.io.Serializable;

public class Customer implements Serializable{

	private static final long serialVersionUID = 3109217361998084543L;
    protected CustomerItem[] item;
	public CustomerItem[] getItem() {
		return item;
	}
	public void setItem(CustomerItem[] item) {
		this.item = item;
	}
    
}
