/*
 * Holds one PDF export statistics row, made of an id, a total count and three date or time
 * strings, with plain getters and setters over private fields and string constants naming the
 * class and each field.
 */
package com.obbetia.connect.healthmanager.core.json;

public class PdfExportStatistics {
	private int Id;
	private int TotalCount;
	private String VisitDate;
	private String CreatedDate;
	private String GlobalTime;

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public int getTotalCount() {
		return TotalCount;
	}

	public void setTotalCount(int totalCount) {
		TotalCount = totalCount;
	}

	public String getVisitDate() {
		return VisitDate;
	}

	public void setVisitDate(String visitDate) {
		VisitDate = visitDate;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public void setCreatedDate(String createdDate) {
		CreatedDate = createdDate;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public void setGlobalTime(String globalTime) {
		GlobalTime = globalTime;
	}

	/**
	 * These constants spell the class name and each field name, so other code can refer to them
	 * without repeating literals; the compiler does not link them to the fields, so renaming a
	 * field leaves its constant unchanged.
	 */
	public static final String TAB_Name = "PdfExportStatistics";
	public static final String TAB_Field_Id = "Id";
	public static final String TAB_Field_TotalCount = "TotalCount";
	public static final String TAB_Field_VisitDate = "VisitDate";
	public static final String TAB_Field_CreatedDate = "CreatedDate";
	public static final String TAB_Field_GlobalTime = "GlobalTime";


}
