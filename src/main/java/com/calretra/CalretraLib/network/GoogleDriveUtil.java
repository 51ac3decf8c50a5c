/*
 * Wraps Google Drive v2 client calls (about, children, files) in static helpers that never throw.
 * Each helper runs one request, or one paged listing, and returns a GoogleDriveResult. On success
 * mSuccess is true and mObj holds the payload: an About, an id string, a list of ids, a File, or
 * null. On any exception mSuccess is false and mObj holds the exception message. Results are built
 * as anonymous subclasses with initializer blocks, which is why the values they capture are final.
 */
package com.calretra.CalretraLib.network;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleDriveUtil {

	protected static String TAG = "GoogleDriveUtil";
	
	private static final int mOpTimeOutInSeconds = 15; // seconds
	
	
	public static class QuotaInfo
	{
		public double mQuota;
		public double mAvailable;
	}
	
	/**
	 * mObj is untyped, so callers must check mSuccess and then cast according to the method: a
	 * String message on failure, or the documented payload type on success.
	 */
	public static class GoogleDriveResult
	{
		public boolean mSuccess; //success
		
		public Object mObj; //object result
	}
	
	/**
	 * On success mObj is the Drive About resource for the signed-in account.
	 */
	public static GoogleDriveResult getAccountInfo(final Drive theDriveClient) {
		
		GoogleDriveResult result;
		try {
			About about = theDriveClient.about().get().execute();
			
			result = new GoogleDriveResult() {
				{
					mSuccess = true;
					mObj = about;
				}
			};
			
		} catch (Exception ex) {
			final String errorMsg = ex.getMessage();
			result = new GoogleDriveResult() {
				{
					mSuccess = false;
					mObj = errorMsg;
				}
			};
		}
		
		return result;
	}
	
	
	/**
	 * Looks for a child of theFolderID whose title matches theName exactly; success with a null
	 * mObj means no match, which is different from a failed request.
	 */
	public static GoogleDriveResult getChildID(final String theFolderID, final String theName, final boolean theIsFolder, final Drive theDriveClient)
	{		
		GoogleDriveResult result;
		try {
			Drive.Children.List request = theDriveClient.children().list(theFolderID);
			
			// Drive's query syntax needs a backslash before each quote and backslash in the title.
			final String title = theName.replace("\\", "\\\\").replace("'", "\\'");
			if (theIsFolder) {
				// The folder MIME type limits matches to folders, and trashed = false leaves out
				// items in the trash.
				request.setQ(String.format("title = '%s' and mimeType = 'application/vnd.google-apps.folder' and trashed = false", title));
			} else {
				request.setQ(String.format("title = '%s' and trashed = false", title));
			}
			do {
			  ChildList children = request.execute();
	
			  // Only the first item is used, so when several children share a title, the id
			  // returned depends on the order Drive lists them in.
			  if (children != null && children.getItems().size() > 0) {
				  final ChildReference child = children.getItems().get(0);
				  
				  result = new GoogleDriveResult() {{
					  mSuccess = true;
					  mObj = child.getId();
				  }};
				  
				  return result;
			  }
			  
			  // On the last page the next token is null, which ends the loop; the loop also stops
			  // early as soon as a page holds a match.
			  request.setPageToken(children.getNextPageToken());
	        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
			
			result = new GoogleDriveResult() {
				{
					mSuccess = true;
					mObj = null;
				}
			};
			
		} 
		catch (Exception ex) {
			final String errorMsg = ex.getMessage();
			result = new GoogleDriveResult() {
				{
					mSuccess = false;
					mObj = errorMsg;
				}
			};
		}
		
		return result;
	}
	
	/**
	 * On success mObj is the new folder's id; Drive does not require unique titles, so calling
	 * this twice makes two folders of the same name.
	 */
	public static GoogleDriveResult createSubFolder(String theParentId, String theSubFolderName, Drive theDriveClient)
	{
		GoogleDriveResult result;
		
		try {
			File body = new File();
			body.setTitle(theSubFolderName);
			body.setDescription("");
			body.setMimeType("application/vnd.google-apps.folder");

			// A null or empty parent id leaves parents unset, so Drive chooses the default
			// location.
			if (theParentId != null && theParentId.length() > 0) {
				body.setParents(Arrays.asList(new ParentReference().setId(theParentId)));
			}

			final File folder = theDriveClient.files().insert(body).execute();
			
			result = new GoogleDriveResult() {
				{
					mSuccess = true;
					mObj = folder.getId();
				}
			};
			
		} catch (Exception ex) {
			final String errorMsg = ex.getMessage();
			result = new GoogleDriveResult() {
				{
					mSuccess = false;
					mObj = errorMsg;
				}
			};
		}
		
		return result;
	}
	
	/**
	 * The argument is used as a folder id for children().list; ids of all children, files and
	 * folders alike, are collected across every page, and an empty folder gives success with an
	 * empty list.
	 */
	public static GoogleDriveResult getFilesForFolderID(String theFolderPath, Drive theDriveClient)
	{
		final List<String> retList = new ArrayList<String>();
		
		GoogleDriveResult result;
		
		try { 
			Drive.Children.List request = theDriveClient.children().list(theFolderPath);
		
		    do {
		      ChildList children = request.execute();
		    
		      if (children != null && children.getItems().size() > 0) {
		    	  for (int i=0;i<children.getItems().size();i++) {
			      		ChildReference child = children.getItems().get(i);
			      		retList.add(child.getId());
		    	  	}
		      } 
		      
		      request.setPageToken(children.getNextPageToken());
		    } while (request.getPageToken() != null && request.getPageToken().length() > 0);
		    
		    result = new GoogleDriveResult() {
				{
					mSuccess = true;
					mObj = retList;
				}
			};
		    
		} catch (Exception ex) {
			final String errorMsg = ex.getMessage();
			result = new GoogleDriveResult() {
				{
					mSuccess = false;
					mObj = errorMsg;
				}
			};
		}
	      
		return result;
	}
	
	/**
	 * On success mObj is the full File metadata resource.
	 */
	public static GoogleDriveResult getFileMeta(String theFileID, Drive theDriveClient)
	{ 
		GoogleDriveResult result;
		
	    try { 
	      File file = theDriveClient.files().get(theFileID).execute();
	      
	      result = new GoogleDriveResult() {
				{
					mSuccess = true;
					mObj = file;
				}
			};
	    } catch (Exception ex) {
	    	final String errorMsg = ex.getMessage();
			result = new GoogleDriveResult() {
				{
					mSuccess = false;
					mObj = errorMsg;
				}
			};
	    }
	    
	    return result;
	}
	
	
	/**
	 * On success mObj is null; Drive v2 files().delete removes the file outright rather than
	 * moving it to the trash.
	 */
	public static GoogleDriveResult deleteFile(String theFileID, Drive theDriveClient)
	{	 
		GoogleDriveResult result;
		
		try { 
				theDriveClient.files().delete(theFileID).execute();
			  
				result = new GoogleDriveResult() {
					{
						mSuccess = true;
						mObj = null;
					}
				};
			 
		} catch (Exception ex) {
			final String errorMsg = ex.getMessage();
			result = new GoogleDriveResult() {
				{
					mSuccess = false;
					mObj = errorMsg;
				}
			};
		}
		
		return result;
	}

}
