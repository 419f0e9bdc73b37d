/*
 * Holds one calendar root page entry as three strings, a type, a description and an order, that
 * can be built from and turned back into a three-element array in that same order.
 */
package com.pelnobex.campusm.calendar;

import java.io.Serializable;

public class CalendarRootPageData implements Serializable {
	 private static final long serialVersionUID = 1L;
	public CalendarRootPageData(){
		
	}

	/**
	 * The array needs at least three elements, read as calType, desc, order; a shorter array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public CalendarRootPageData(String[] in){
		calType = in[0];
		desc = in[1];
		order = in[2];
	}
	
	//FIELDS
	private String calType;
	private String desc;
	private String order;

	//GETTERS AND SETTERS
	
	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getCalType() {
		return calType;
	}

	public void setCalType(String calType) {
		this.calType = calType;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	/**
	 * Uses the constructor's element order, so new CalendarRootPageData(x.toArray()) gives an
	 * equal set of fields.
	 */
	public String[] toArray(){
		String[] out = {calType,desc,order};
		return out;
	}
}
