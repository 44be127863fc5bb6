/*
 * Holds four filter values (change types, an author name, a keyword and excluded authors) behind
 * plain accessors; setters store the given reference as is, with no checks.
 */
package com.dallator.eong.dialog;

import java.util.List;

public class FilterSettings {
	private List changeTypes;
	private String authorName;
	private String keyword;
	private List excludedAuthors;
	
	/**
	 * Sets nothing, so every field stays null until its setter is called.
	 */
	public FilterSettings() {
	}
	
	public void setChangeTypes(List changeTypes) {
		this.changeTypes = changeTypes;
	}
	
	public List getChangeTypes() {
		return changeTypes;
	}
	
	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}
	
	public String getAuthorName() {
		return authorName;
	}
	
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	
	public String getKeyword() {
		return keyword;
	}
	
	public void setExcludedAuthors(List excludedAuthors) {
		this.excludedAuthors = excludedAuthors;
	}
	
	public List getExcludedAuthors() {
		return excludedAuthors;
	}

}
