/*
 * Wraps calls on a LiveConnectClient for the user's OneDrive storage: reading the quota, finding a
 * child folder's id by name, creating a folder, listing a folder's items, and moving or deleting
 * an item. Each method takes the client from the caller, builds a path, runs one request, and
 * turns both the SDK's LiveOperationException and any other exception into a logged failure. Other
 * exceptions include a JSON key missing from the reply. Quota, lookup and folder creation report
 * through OneDriveResult, listing returns the raw JSON array or null, and move and delete return a
 * plain boolean. A null parent folder id selects the drive's root, /me/skydrive.
 */
package com.calretra.CalretraLib.network;

import android.util.Log;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveUtil
{
    protected static String TAG = "OneDriveUtil";
    private static final long mOpTimeOutInSeconds = 15; // 15 seconds
    
    // Class definitions
    public static class QuotaInfo {
        public double mAvailable;
        public double mQuota;
    }
    
    /**
     * Outcome of a call, where the meaning of mObj depends on the method and on mSuccess. On
     * success it holds a QuotaInfo, a folder id string, or null after a folder is created; on
     * failure it holds the exception's message.
     */
    public static class OneDriveResult {
        public boolean mSuccess;
        public Object mObj;
    }
    
    /**
     * Returns a success result carrying a QuotaInfo, or a failure whose mObj is the exception
     * message; a reply lacking either key throws a JSONException that the general catch turns into
     * a failure.
     */
    public static OneDriveResult getQuotaInfo(LiveConnectClient connectClient)
    {
        OneDriveResult ret = null;
        LiveOperation op = null;
        final String queryString = "/me/skydrive/quota";
        
        try
        {
            op = connectClient.get(queryString);
            final JSONObject result = op.getResult();
            // Double-brace initialization builds an anonymous QuotaInfo subclass, which is why
            // result must be final for the initializer block to read it.
            final QuotaInfo quotaInfo = new QuotaInfo() {{
                mAvailable = result.getDouble("available");
                mQuota = result.getDouble("quota");
            }};

            ret = new OneDriveResult() {{ mSuccess = true; mObj = quotaInfo; }};
        }
        catch (LiveOperationException operationException)
        {
            Log.d(TAG, "LiveOperationException at getQuotaInfo(): " + operationException);
            ret = new OneDriveResult() {{ mSuccess = false; mObj = operationException.getMessage(); }};
        }
        catch (Exception exception)
        {
            // LiveOperationException is caught first so its log line names it; every other
            // exception falls through to this handler.
            Log.d(TAG, "Exception at getQuotaInfo(): " + exception);
            ret = new OneDriveResult() {{ mSuccess = false; mObj = exception.getMessage(); }};
        }

        return ret;
    }

    /**
     * Lists only folders and albums under the parent and returns the id of the first whose name
     * equals subFolderName ignoring case. If none matches, ret stays null, so callers must handle
     * a null result as well as mSuccess being false.
     */
    public static OneDriveResult getFolderIDForFolderName(final String parentFolderID, final String subFolderName, LiveConnectClient connectClient)
    {
        OneDriveResult ret = null;
        LiveOperation op = null;
        // For example, parent id "folder.A1" gives "folder.A1/files?filter=folders,albums"; the id
        // is used as a path with no prefix.
        final String queryString = (parentFolderID == null) ? "/me/skydrive/files?filter=folders,albums" : String.format("%s/files?filter=folders,albums", parentFolderID);
        
        try
        {
            op = connectClient.get(queryString);
            final JSONArray dataArray = op.getResult().getJSONArray("data");
            int i;
            for (i = 0; i < dataArray.length(); i++)
            {
                final JSONObject dataObj = (JSONObject) dataArray.get(i);
                String fileName = dataObj.getString("name");

                // A result of 0 means "Photos" and "photos" match; a null subFolderName throws
                // here and is reported as a failure by the general catch.
                if (fileName.compareToIgnoreCase(subFolderName) == 0)
                {
                    ret = new OneDriveResult() {{ mSuccess = true; mObj = dataObj.getString("id"); }};
                    // Stops at the first match, so with duplicate names the one listed earlier in
                    // the reply wins.
                    break;
                }
            }
        }
        catch (LiveOperationException operationException)
        {
            Log.d(TAG, "LiveOperationException at getFolderIDForFolderName(): " + operationException);
            ret = new OneDriveResult() {{ mSuccess = false; mObj = operationException.getMessage(); }};
        }
        catch (Exception exception)
        {
            Log.d(TAG, "Exception at getFolderIDForFolderName(): " + exception);
            ret = new OneDriveResult() {{ mSuccess = false; mObj = exception.getMessage(); }};
        }

        return ret;
    }

    /**
     * Posts a JSON body with the name and a description to the parent path. When subFolderDesc is
     * null it generates a description, for example "Data folder for the app Notes" for name
     * "Notes". Success carries no id, so a caller needing the new folder's id looks it up with
     * getFolderIDForFolderName.
     */
    public static OneDriveResult createSubFolder(final String parentFolderID, final String subFolderName, final String subFolderDesc, LiveConnectClient connectClient)
    {
        OneDriveResult ret = null;
        LiveOperation op = null;
        // The root path keeps a trailing slash, while a parent id is posted to as it stands.
        final String queryString = (parentFolderID == null) ? "/me/skydrive/" : parentFolderID;
        
        try
        {
            final JSONObject folderData = new JSONObject();
            folderData.put("name", subFolderName);
            
            if (subFolderDesc != null)
                folderData.put("description", subFolderDesc);
            else
                folderData.put("description", "Data folder for the app " + subFolderName);

            // Success is judged only by getting an operation back, since the reply's contents are
            // not examined; if post returned null, ret would stay null.
            op = connectClient.post(queryString, folderData);

            if (op != null)
                ret = new OneDriveResult() {{ mSuccess = true; mObj = null; }};
        }
        catch (LiveOperationException operationException)
        {
            Log.d(TAG, "LiveOperationException at createSubFolder(): " + operationException);
            ret = new OneDriveResult() {{ mSuccess = false; mObj = operationException.getMessage(); }};
        }
        catch (Exception exception)
        {
            Log.d(TAG, "Exception at createSubFolder(): " + exception);
            ret = new OneDriveResult() {{ mSuccess = false; mObj = exception.getMessage(); }};
        }

        return ret;
    }
    
    /**
     * Returns the reply's "data" array of every item in the folder, unfiltered, or null after any
     * exception; the reason is only written to the log.
     */
    public static JSONArray getFilesForFolderID(String parentFolderID, LiveConnectClient connectClient)
    {
        JSONArray ret = null;
        LiveOperation op = null;
        final String queryString = (parentFolderID == null) ? "/me/skydrive/files" : String.format("%s/files", parentFolderID);
        
        try
        {
            op = connectClient.get(queryString);
            ret = op.getResult().getJSONArray("data");
        }
        catch (LiveOperationException operationException)
        {
            Log.d(TAG, "LiveOperationException at getFilesForFolderID(): " + operationException);
        }
        catch (Exception exception)
        {
            Log.d(TAG, "Exception at getFilesForFolderID(): " + exception);
        }

        return ret;
    }

    /**
     * Returns true only when the reply has no "error" key; an error reply or any exception is
     * logged and gives false.
     */
    public static boolean moveFileToFolder(String fileID, String folderID, LiveConnectClient connectClient)
    {
        boolean ret = false;
        LiveOperation op = null;
        
        try
        {
            op = connectClient.move(fileID, folderID);
            final JSONObject result = op.getResult();
            
            if (result.has("error"))
            {
                final String err = result.getString("error");
                if (err != null)
                {
                    Log.d(TAG, "LiveOperation Error at moveFileToFolder(): " + err);
                }
            }
            else
            {
                ret = true;
            }
        }
        catch (LiveOperationException operationException)
        {
            Log.d(TAG, "LiveOperationException at moveFileToFolder(): " + operationException);
        }
        catch (Exception exception)
        {
            Log.d(TAG, "Exception at moveFileToFolder(): " + exception);
        }

        return ret;
    }
    
    /**
     * Uses the same rule as moveFileToFolder: true only when the delete reply has no "error" key,
     * and false after an error reply or any exception.
     */
    public static boolean deleteFile(String fileID, LiveConnectClient connectClient)
    {
        boolean ret = false;
        LiveOperation op = null;
        
        try
        {
            op = connectClient.delete(fileID);
            final JSONObject result = op.getResult();
            
            if (result.has("error"))
            {
                final String err = result.getString("error");
                if (err != null)
                {
                    Log.d(TAG, "LiveOperation Error at deleteFile(): " + err);
                }
            }
            else
            {
                ret = true;
            }
        }
        catch (LiveOperationException operationException)
        {
            Log.d(TAG, "LiveOperationException at deleteFile(): " + operationException);
        }
        catch (Exception exception)
        {
            Log.d(TAG, "Exception at deleteFile(): " + exception);
        }

        return ret;
    }
}
