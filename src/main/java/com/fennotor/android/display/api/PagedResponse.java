/*
 * Base for responses that carry paging data: page number, page size, total and an eof flag.
 * setAttributes reads these from the attributes of the response's root tag.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;

public class PagedResponse extends BaseResponse {
	
	protected static final String TOTAL = "total";
	protected static final String PAGE_NUMBER =  "pageNum";
	protected static final String PAGE_SIZE = "pageSize";
	protected static final String EOF = "eof";
	
	private int pageNumber;
	private int pageSize;
	private int total;
	private boolean eof;
	
	public int getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public boolean isEof() {
		return eof;
	}
	public void setEof(boolean eof) {
		this.eof = eof;
	}
	public void setAttributes(Attributes attributes) {

		// Each attribute is applied only when present, so a missing one keeps the current value (0
		// or false on a new object); present but non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		String pageNumber = attributes.getValue(PAGE_NUMBER);
		if (pageNumber != null) {
			setPageNumber(Integer.parseInt(pageNumber));
		}
		
		String pageSize = attributes.getValue(PAGE_SIZE);
		if (pageSize != null) {
			setPageSize(Integer.parseInt(pageSize));
		}
		
		String total = attributes.getValue(TOTAL);
		if (total != null) {
			setTotal(Integer.parseInt(total));
		}	
		
		String eof = attributes.getValue(EOF);
		if (eof != null) {
			// Boolean.parseBoolean returns true only for "true" in any letter case, so "1" or
			// "yes" sets eof to false.
			setEof(Boolean.parseBoolean(eof));
		}		
	}
	
}
