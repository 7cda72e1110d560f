/*
 * Extends the exchange ObjectType with object type names for areas, products, parties, shops,
 * retail documents and pricing. Each value is a string identical to its constant's name.
 */
package com.jalratro.crosslink.types;

public interface ObjectType
	extends com.jalratro.workbench.exchange.types.ObjectType {
	
	/**
	 * Organization and product master data, from areas and companies down to colors, specs and
	 * products.
	 */
	public static final String AREA = "AREA";

	public static final String COMPANY = "COMPANY";
	
	public static final String BRAND = "BRAND";

	public static final String BRAND_GROUP = "BRAND_GROUP";

	public static final String PRODUCT_CATEGORY = "PRODUCT_CATEGORY";
	
	public static final String COLOR = "COLOR";

	public static final String SPEC = "SPEC";

	public static final String SPEC_SCOPE = "SPEC_SCOPE";

	public static final String PRODUCT = "PRODUCT";
	
	public static final String UNIT_PRODUCT = "UNIT_PRODUCT";

	/**
	 * Brand privilege objects, held per unit and per user.
	 */
	public static final String UNIT_BRAND_PRIVILEGE = "UNIT_BRAND_PRIVILEGE";
	
	public static final String USER_BRAND_PRIVILEGE = "USER_BRAND_PRIVILEGE";

	/**
	 * Trading parties, trade fairs and warehouses.
	 */
	public static final String VENDER = "VENDER";
	
	public static final String VENDEE = "VENDEE";

	public static final String TRADE_FAIR = "TRADE_FAIR";

	public static final String WAREHOUSE = "WAREHOUSE";

	/**
	 * Customer grading, marketing activities, gifts and point redemption bills.
	 */
	public static final String CUSTOMER_GRADE = "CUSTOMER_GRADE";

	public static final String CUSTOMER_MARKETING_ACTIVITY = "CUSTOMER_MARKETING_ACTIVITY";

	public static final String GIFT = "GIFT";
	
	public static final String POINT_ENCASH_BILL = "POINT_ENCASH_BILL";

	/**
	 * Sales levels and payment modes.
	 */
	public static final String SALES_LEVEL = "SALES_LEVEL";
	
	public static final String PAYMENT_MODE = "PAYMENT_MODE";
	
	/**
	 * Retail outlets and point-of-sale setup: circles, shops, department stores, cash registers,
	 * seller groups and competitors.
	 */
	public static final String RETAIL_CIRCLE = "RETAIL_CIRCLE";
	
	public static final String SHOP = "SHOP";

	public static final String DEPARTMENT_STORE = "DEPARTMENT_STORE";
	
	public static final String CASH_REGISTER = "CASH_REGISTER";
	
	public static final String SELLER_GROUP = "SELLER_GROUP";
	
	public static final String COMPETITOR = "COMPETITOR";
	
	/**
	 * Retail documents: sales, gift coupons and shop cash vouchers.
	 */
	public static final String RETAIL_BILL = "RETAIL_BILL";
	
	public static final String GIFT_COUPON_BILL = "GIFT_COUPON_BILL";
	
	public static final String SHOP_CASH_VOUCHER = "SHOP_CASH_VOUCHER";
	
	/**
	 * Advertising and shop observation records: ads, schedules, weather, customer flow, feedback
	 * and competitor information notes.
	 */
	public static final String AD = "AD";
	
	public static final String AD_SCHEDULE = "AD_SCHEDULE";
	
	public static final String SHOP_WEATHER = "SHOP_WEATHER";
	
	public static final String SHOP_CUSTOMER_FLOW = "SHOP_CUSTOMER_FLOW";
	
	public static final String MARKET_FEEDBACK_NOTE = "MARKET_FEEDBACK_NOTE";
	
	public static final String COMPETITOR_INFORMATION_NOTE = "COMPETITOR_INFORMATION_NOTE";
	
	public static final String CASHIER_DR_BILL = "CASHIER_DR_BILL";
	
	/**
	 * Retail pricing and promotion objects; the UID_ pair are types distinct from the plain price
	 * list and price note.
	 */
	public static final String RETAIL_PRICE_LIST = "RETAIL_PRICE_LIST";
	
	public static final String RETAIL_PRICE_NOTE = "RETAIL_PRICE_NOTE";
	
	public static final String RETAIL_PROMOTION_POLICY = "RETAIL_PROMOTION_POLICY";
	
	public static final String RETAIL_SUITE = "RETAIL_SUITE";
	
	public static final String UID_RETAIL_PRICE_LIST = "UID_RETAIL_PRICE_LIST";
	
	public static final String UID_RETAIL_PRICE_NOTE = "UID_RETAIL_PRICE_NOTE";

	/**
	 * Shared reference data outside the retail groups.
	 */
	public static final String CURRENCY = "CURRENCY";

	public static final String EMPLOYEE = "EMPLOYEE";
}
