/*
 * Plain holder for one row of the recordings table: presentation name, recorded file path and
 * timestamp. The fields are package-private, so classes in this package can read them directly.
 */
package com.calretra.iclickr2.data;

public class Recording {

	String pptName;

	String reocrdingPath;

	long timeStamp;

	public String getPptName() {
		return pptName;
	}

	public void setPptName(String pptName) {
		this.pptName = pptName;
	}

	public String getReocrdingPath() {
		return reocrdingPath;
	}

	public void setReocrdingPath(String reocrdingPath) {
		this.reocrdingPath = reocrdingPath;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
