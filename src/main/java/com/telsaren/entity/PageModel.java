package com.telsaren.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for paged responses; the page counters come from the pageView object.
 */
public abstract class PageModel extends PXEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * 当前页数
	 */
	private int currentPage;
	/**
	 * 总页数
	 */
	private int totalPage;
	/**
	 * 总记录数
	 */
	private int totalRecords;
	/**
	 * 每页Item数
	 */
	private int maxResults;
	/**
	 * message
	 */
	private String message;

	/**
	 * @return the currentPage
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * @param currentPage
	 *            the currentPage to set
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * @return the totalPage
	 */
	public int getTotalPage() {
		return totalPage;
	}

	/**
	 * @param totalPage
	 *            the totalPage to set
	 */
	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	/**
	 * @return the totalRecords
	 */
	public int getTotalRecords() {
		return totalRecords;
	}

	/**
	 * @param totalRecords
	 *            the totalRecords to set
	 */
	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	/**
	 * @return the maxResults
	 */
	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * @param maxResults
	 *            the maxResults to set
	 */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * 下一页
	 * 
	 * @return
	 */
	public int nextPage() {
		// Not bounded by totalPage; callers must check.
		currentPage++;
		return currentPage;
	}

	/**
	 * 前一页
	 * 
	 * @return
	 */
	public int previousPage() {
		// Can go below the first page, even below zero.
		currentPage--;
		return currentPage;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * 设置PageView信息
	 * @param pageView
	 * @throws JSONException
	 */
	public void setPageView(JSONObject pageView) throws JSONException{
		// A null pageView is ignored. All four keys are required, and a missing one throws after
		// the earlier ones have been assigned.
		if(pageView != null){
			currentPage = pageView.getInt("currentPage");
			totalPage = pageView.getInt("totalPage");
			totalRecords = pageView.getInt("totalRecords");
			maxResults = pageView.getInt("maxResults");
		}
	}
	
	public void clear(){
		
	}
	
	/**
	 * Leaves maxResults and message untouched; nextPage then returns 1.
	 */
	public void reset(){
		currentPage = 0;
		totalPage = 0;
		totalRecords = 0;
	}

}
