/*
 * Tracks the state of an open presentation: slide count, current slide, file name, a peek flag,
 * and notes and images per slide. Images are kept either in memory or in app-private files named
 * image_<index>.jpg. cacheImages marks which indices have a file. The memory map and the file
 * cache are separate, so an image saved by the Context overload of setImage can only be read back
 * by the Context overload of getImage.
 */
package com.calretra.iclickr2.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SlideInfo 
{
	private int totalSlides;
	private int curSlide;
	private String fileName;
	
	private boolean peekMode;
	
	private Map<Integer, String> hmNotes;
	private Map<Integer, byte[]> hmImages;
	/**
	 * Only the keys matter: an entry means the file for that index was written during this
	 * object's life. Each stored array holds just true.
	 */
	private Map<Integer, boolean[]> cacheImages;
	
	public SlideInfo(int totalSlides, int curSlide, String fileName)
	{
		hmImages = new HashMap<Integer, byte[]>();
		hmNotes = new HashMap<Integer, String>();
		cacheImages = new HashMap<Integer, boolean[]>();
		
		this.totalSlides = totalSlides;
		this.fileName = fileName;
		this.curSlide = curSlide;
	}
	
	public boolean isPeekMode() {
		return peekMode;
	}

	public void setPeekMode(boolean peekMode) {
		this.peekMode = peekMode;
	}
	
	public void setImage(int index, byte[] image)
	{
		hmImages.put(index, image);
	}
	
	public void setImage(int index, byte[] image, Context context)
	{
		String fileName = String.format(Locale.US, "image_%d.jpg", index);
		
		// Any earlier file is removed first. If the write throws, this call does not mark the
		// index as cached.
		context.deleteFile(fileName);
		try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			fos.write(image);
			
			boolean[] cached = new boolean[1];
			cached[0] = true;
			cacheImages.put(index, cached);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public byte[] getImage(int index)
	{
		return hmImages.get(index);
	}
	
	public byte[] getImage(int index, Context context)
	{
		byte[] ret = null;
		
		boolean[] cached = cacheImages.get(index);
		// An index never saved through the Context setImage returns null, even if a file for it
		// remains from an earlier run.
		if(cached == null)
			ret = null;
		else
		{
			String fileName = String.format(Locale.US, "image_%d.jpg", index);
			
			File queryImg = context.getFileStreamPath(fileName);
			int imageLen = (int)queryImg.length();
			ret = new byte[imageLen];
			
			try 
			{
				FileInputStream fis = new FileInputStream(queryImg);
				fis.read(ret);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
				ret = null;
			}
		}
		
		return ret;
	}
	
	public void setNote(int index, String note)
	{
		hmNotes.put(index, note);
	}
	
	public String getNote(int index)
	{
		String result = hmNotes.get(index);
		// A missing, empty or whitespace-only note becomes the text "<No Slide Notes>", so this
		// method never returns null.
		if (result == null || result.trim().length() <= 0)
			return "<No Slide Notes>";
		else
			return result;
	}

	public int getTotalSlides() {
		return totalSlides;
	}

	public void setTotalSlides(int totalSlides) {
		this.totalSlides = totalSlides;
	}

	/**
	 * In peek mode this gives the next slide, capped at the total. With 10 slides, current slide 4
	 * gives 5 and current slide 10 stays 10. Outside peek mode it returns curSlide unchanged.
	 */
	public int getMobileShowSlide() {
		
		return isPeekMode() ? 
				(curSlide + 1 > totalSlides ? totalSlides : curSlide+1) : 
				curSlide; 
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
	/**
	 * Counts indices saved to files, not images in the memory map.
	 */
	public int getImageSize()
	{
		return cacheImages.size();
	}
}
