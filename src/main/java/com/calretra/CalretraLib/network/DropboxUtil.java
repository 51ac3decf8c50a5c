/*
 * Turns Dropbox Core API calls on a linked session into static helpers that return a boolean, a
 * list or null instead of throwing. Errors go to an optional LogQueue as error items, and a null
 * queue silences them. fileExistsInFolder, createSubFolder and getFilesForFolderID run their call
 * in a while loop with a reconnect flag. Because the flag is cleared straight after it is set, a
 * DropboxException is logged and the method then returns its failure value. Any other exception is
 * logged and reaches the break at the end of the loop. moveFileToFolder and deleteFile make one
 * attempt each.
 */
package com.calretra.CalretraLib.network;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.LogQueueItem.LogQueueItemType;

import java.util.List;

public class DropboxUtil {
	/**
	 * Returns null on any failure, and the stack trace is printed rather than sent to a LogQueue,
	 * so callers must check for null.
	 */
	public static DropboxAPI.Account getAccountInfo(DropboxAPI<AndroidAuthSession> theDropboxApi) {
		DropboxAPI.Account accountInfo = null;
		try {
			accountInfo = theDropboxApi.accountInfo();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return accountInfo;
	}
	
	/**
	 * Returns true only when metadata returns an entry for folder + "/" + name, for example
	 * "/Photos" and "a.jpg" give "/Photos/a.jpg"; any exception gives false.
	 */
	public static boolean fileExistsInFolder(DropboxAPI<AndroidAuthSession> theDropboxApi, String theFolderPath, String theFileName, LogQueue logQueue) {
		boolean bRet = false;
		
		boolean bReconnect = false;
		while(true) {
			long startTime = System.currentTimeMillis();
			
			try {
				String filePath = theFolderPath + "/" + theFileName;
				// Passing false for listing fetches only the entry's own metadata and not its
				// children; 1 is passed as the file limit.
				DropboxAPI.Entry entry = theDropboxApi.metadata(filePath, 1, null, false, null);
				bRet = (entry != null);
				break;
			} catch (DropboxException e) {
				if (logQueue != null) logQueue.enqueue("DropboxUtil fileExistsInFolder DropboxException: " + e.getMessage(), LogQueueItemType.LOGQUEUE_ERROR);
				
				// bReconnect is set and then reset to false at once, so the log line records
				// "false" and the else branch returns false without repeating the call.
				if (bReconnect == false) {
					bReconnect = true;
					bReconnect = false;
					
					if (logQueue != null) logQueue.enqueue("DropboxUtil fileExistsInFolder Reconnect ret: " + bReconnect, LogQueueItemType.LOGQUEUE_INFO);
					
					if (bReconnect) {
						// Retry
						continue;
					} else
					{
						bRet = false;
						break;
					}
				}
				else {
					bRet = false;
					break;
				}
			} catch (Exception ex) {
				// After logging, control falls to the break below with bRet still false.
				if (logQueue != null) logQueue.enqueue("DropboxUtil fileExistsInFolder Exception: " + ex.getMessage(), LogQueueItemType.LOGQUEUE_ERROR);
			}
			break;
		}
		
		return bRet;
	}
	
	/**
	 * Returns true when createFolder returns an entry for theFolderPath + "/" + theSubFolderName,
	 * and false on a null entry or any exception.
	 */
	public static boolean createSubFolder(DropboxAPI<AndroidAuthSession> theDropboxApi, String theFolderPath, String theSubFolderName, LogQueue logQueue)
	{
		boolean bRet = false;
		
		if (logQueue != null) logQueue.enqueue(String.format("DropboxUtil createSubFolder() subFolderName: %s ....", theSubFolderName), LogQueueItemType.LOGQUEUE_INFO);
		
		boolean bReconnect = false;
		while(true) {
			long startTime = System.currentTimeMillis();
			
			try {
				String subFolderPath = theFolderPath + "/" + theSubFolderName;
				DropboxAPI.Entry subFolderEntry = theDropboxApi.createFolder(subFolderPath);
				if (subFolderEntry != null) {
					bRet = true;
				}
				else {
					bRet = false;
				}
				break;
			} catch (DropboxException e) {
				if (logQueue != null) logQueue.enqueue("DropboxUtil createSubFolder DropboxException: " + e.getMessage(), LogQueueItemType.LOGQUEUE_ERROR);
				
				if (bReconnect == false) {
					bReconnect = true;
					bReconnect = false;
					
					if (logQueue != null) logQueue.enqueue("DropboxUtil createSubFolder Reconnect ret: " + bReconnect, LogQueueItemType.LOGQUEUE_INFO);
					
					if (bReconnect) {
						// Retry
						continue;
					} else
					{
						bRet = false;
						break;
					}
				}
				else {
					bRet = false;
					break;
				}
			} catch (Exception ex) {
				if (logQueue != null) logQueue.enqueue("DropboxUtil createSubFolder() ex: " + ex.getMessage(), LogQueueItemType.LOGQUEUE_ERROR);
			}
			break;
		}
		
		return bRet;
	}
	
	/**
	 * Returns the folder's child entries, or null on failure or when the metadata has no contents,
	 * so a null result by itself does not tell an error from a missing listing.
	 */
	public static List<DropboxAPI.Entry> getFilesForFolderID(DropboxAPI<AndroidAuthSession> theDropboxApi, String theFolderPath, LogQueue logQueue) {
		List<DropboxAPI.Entry> fileEntries = null;
		
		boolean bReconnect = false;
		while(true) {
			long startTime = System.currentTimeMillis();
			
			try {
				// Passing true for listing asks for the folder's children, with 100 passed as the
				// file limit.
				DropboxAPI.Entry folderEntry = theDropboxApi.metadata(theFolderPath, 100, null, true, null);
				if (folderEntry != null && folderEntry.contents != null) {
					fileEntries = folderEntry.contents;
				}
				else {
					fileEntries = null;
				}
				break;
			} catch (DropboxException e) {
				if (logQueue != null) logQueue.enqueue("DropboxUtil getFilesForFolderID DropboxException: " + e.getMessage(), LogQueueItemType.LOGQUEUE_ERROR);
				
				if (bReconnect == false) {
					bReconnect = true;
					bReconnect = false;
					
					if (logQueue != null) logQueue.enqueue("DropboxUtil getFilesForFolderID Reconnect ret: " + bReconnect, LogQueueItemType.LOGQUEUE_INFO);
					
					if (bReconnect) {
						// Retry
						continue;
					} else
					{
						fileEntries = null;
						break;
					}
				}
				else {
					fileEntries = null;
					break;
				}
			} catch (Exception ex) {
				if (logQueue != null) logQueue.enqueue("DropboxUtil getFilesForFolderID ex: " + ex.getMessage(), LogQueueItemType.LOGQUEUE_ERROR);
			}
			break;
		}
	
		return fileEntries;
	}

	/**
	 * A single attempt with no retry loop: true only when move returns the new entry, and false
	 * after logging any exception.
	 */
	public static boolean moveFileToFolder(DropboxAPI<AndroidAuthSession> theDropboxApi, String theSrcFilePath, String theDstFilePath, LogQueue logQueue)
	{
		boolean bRet = false;
		
		long startTime = System.currentTimeMillis();
		
		try {
			DropboxAPI.Entry newEntry = theDropboxApi.move(theSrcFilePath, theDstFilePath);
			if (newEntry != null) {
				bRet = true;
			}
		} catch (DropboxException e) {
			if (logQueue != null) logQueue.enqueue("DropboxUtil moveFileToFolder DropboxException: " + e.getMessage(), LogQueueItemType.LOGQUEUE_ERROR);
		} catch (Exception ex) {
			if (logQueue != null) logQueue.enqueue("DropboxUtil moveFileToFolder ex: " + ex.getMessage(), LogQueueItemType.LOGQUEUE_ERROR);
		}
		
		return bRet;
	}
	
	/**
	 * Success means only that delete returned without throwing, since there is no returned entry
	 * to check.
	 */
	public static boolean deleteFile(DropboxAPI<AndroidAuthSession> theDropboxApi, String theFilePath, LogQueue logQueue)
	{
		boolean bRet = false;
		
		long startTime = System.currentTimeMillis();
		
		try {
			theDropboxApi.delete(theFilePath);
			bRet = true;
		} catch (DropboxException e) {
			if (logQueue != null) logQueue.enqueue("DropboxUtil deleteFile DropboxException: " + e.getMessage(), LogQueueItemType.LOGQUEUE_ERROR);
		} catch (Exception ex) {
			if (logQueue != null) logQueue.enqueue("DropboxUtil deleteFile ex: " + ex.getMessage(), LogQueueItemType.LOGQUEUE_ERROR);
		}
		
		return bRet;
	}
}
