/*
 * Mutable holder, marked deprecated, for a selected file's slide count, current slide, file name
 * and notes. Unlike SlideInfo, it keeps one notes string instead of notes and images per slide.
 */
package com.calretra.iclickr2.data;

@Deprecated
public class SelectFileInfo 
{
	private int totalSlides;
	private int curSlide;
	private String fileName;
	private String notes;
	
	/**
	 * Stores the arguments as given, with no range checks, so curSlide may exceed totalSlides.
	 */
	public SelectFileInfo(int totalSlides, int curSlide, String fileName, String notes)
	{
		this.totalSlides = totalSlides;
		this.curSlide = curSlide;
		this.fileName = fileName;
		this.notes = notes;
	}

	public int getTotalSlides() {
		return totalSlides;
	}

	public void setTotalSlides(int totalSlides) {
		this.totalSlides = totalSlides;
	}

	public int getCurSlide() {
		return curSlide;
	}

	public void setCurSlide(int curSlide) {
		this.curSlide = curSlide;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}	
}
