/*
 * Downloads one file over HTTP or HTTPS into Play.storagePath under archiveName, showing a
 * progress dialog, and when archiveName ends in .zip hands it to AppUtils.unzip, expecting
 * fileName to appear next to it. startDownload records the names and runs the task once
 * write-storage permission is held. onPreExecute takes a partial wake lock and makes the dialog
 * and the Play window untouchable, and doInBackground streams the bytes and publishes percentages.
 * onPostExecute then passes the result to finishDownload, which unzips, records the per-file
 * preference, releases the lock, restores touch and calls the listener. A null result means
 * success and any string is an error message.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import edu.entertaiment.masokaraokeoffline.Play;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DownloadTask extends AsyncTask<String, Integer, String> {
	private Context context;
	/**
	 * Lets the anonymous dialog listeners reach this task so they can cancel it.
	 */
	final DownloadTask self;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Receives the same result as finishDownload, null on success, after the dialog has been
	 * dismissed.
	 */
	DownloadCallback listener;
    private ProgressDialog progressDialog;
	public String url = "";
	public String archiveName = "";
	public String fileName = "";
	/**
	 * Last published percentage from 0 to 100; it stays 0 when the server sends no content length.
	 */
	int progress = 0;
	/**
	 * startDownload sets it to 0, it becomes 2 after each chunk is written, and finishDownload
	 * sets it to 1 whether the download succeeded or not.
	 */
	public int state = 0; // 0 : Bat dau , 1: hoan tat, 2: dang download
	
    /**
     * Passes every host check to the platform's default HttpsURLConnection verifier, so it answers
     * exactly as the default would.
     */
    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
        	return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }

    };


	/**
	 * The dialog is built here so onPreExecute, onProgressUpdate and finishDownload share one
	 * instance; startDownload casts context back to Play, so it must be a Play activity.
	 */
	public DownloadTask(Play context, String url, DownloadCallback mListener){
        this.context = context;
        //listener dung de nhan task state done
        this.listener = mListener;
        this.url = url;
        this.self = this;
        
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("Downloading..");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // Asks for confirmation: Yes cancels the task, so downloadFile stops at its next read,
        // while No takes a fresh wake lock, blocks touches again and shows the dialog again.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Play.instance);
                alertDialogBuilder.setTitle("Confirm!");
                alertDialogBuilder.setMessage("\"Yes\" to stop downloading, reopen to redownload offline file.");
                alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        self.cancel(true);
                    }
                });

                alertDialogBuilder.setNegativeButton("No", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	PowerManager pm = (PowerManager) Play.instance.getSystemService(Context.POWER_SERVICE);
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                        wakeLock.acquire();
                        progressDialog.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCHABLE, LayoutParams.FLAG_NOT_TOUCHABLE);
                        Play.instance.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCHABLE, LayoutParams.FLAG_NOT_TOUCHABLE);
                        progressDialog.show();
                    }
                });

                alertDialogBuilder.show();
            }
        });
 
	}
   
    /**
     * AsyncTask.execute may run only once per instance, so each download needs a new DownloadTask.
     * The permission is requested and then checked at once; if it is not already granted, nothing
     * runs, state stays 0 and only a toast appears.
     */
    public void startDownload(String url,String archiveName, String  fileName) {
    	this.state = 0;
    	this.progress = 0;
    	this.archiveName = archiveName;
    	this.fileName = fileName;
    	AppUtils.requestPermission((Play)context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	if (AppUtils.hasPermission((Play)context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == true){
    		self.execute(url);    		
    	}else{
    		Toast.makeText(context, "Access Denied. Thanks you!", Toast.LENGTH_SHORT).show();
    	}
    	   	
    }

	@Override
	protected String doInBackground(String... sUrl) {
		return downloadFile(sUrl);
	}
	
	/**
	 * Returns null on success and also when an archive already marked done is found, otherwise an
	 * error string. Both connection branches require HTTP 200 and read the content length, which
	 * is -1 when the server did not send one.
	 */
	protected String downloadFile (String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // The extracted target; the downloaded bytes go to the archive path instead.
        File file =  new File(Play.storagePath + "/" + this.fileName);
        
        HttpsURLConnection  httpsURLconnection = null;
        try {     
            int fileLength;
            URL url = new URL(sUrl[0]);
            if (url.getProtocol().startsWith("https")) {
            	httpsURLconnection = (HttpsURLConnection) url.openConnection();
                httpsURLconnection.setHostnameVerifier(hostnameVerifier);
                httpsURLconnection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (httpsURLconnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + httpsURLconnection.getResponseCode()
                            + " " + httpsURLconnection.getResponseMessage();
                }
    
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                fileLength = httpsURLconnection.getContentLength();
            	
                // download the file
                input = httpsURLconnection.getInputStream();
                connection = null;
            }else{
	            connection = (HttpURLConnection) url.openConnection();
	            connection.connect();
	
	            // expect HTTP 200 OK, so we don't mistakenly save error report
	            // instead of the file
	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	                return "Server returned HTTP " + connection.getResponseCode()
	                        + " " + connection.getResponseMessage();
	            }
	
	            // this will be useful to display download percentage
	            // might be -1: server did not report the length
	            fileLength = connection.getContentLength();
	
	            // download the file
	            input = connection.getInputStream();
        	}
            String archivePath = Play.storagePath + "/" + archiveName;
            File archive = new File(archivePath);
            
            // A target shorter than the reported length of a .zip counts as incomplete, so the
            // target and the archive are both removed. With an unknown length of -1 the test is
            // false and nothing is deleted here.
            if (file.exists() && file.length() < fileLength && archiveName.endsWith(".zip")){
            	file.delete();
            	archive.delete();
            }
            	
            // An archive already on disk is kept and nothing is fetched only when the preference
            // for fileName is "1"; returning null then lets finishDownload unzip it. Otherwise the
            // archive is removed and downloaded again.
            if (archive.exists()){
            	String encrypted = AppUtils.getPreference(this.fileName,  context, "");
            	if (encrypted.equals("1")){
            		return null;
            	}else{
            		archive.delete();
            	}
            }
            
            File checkDir = new File(Play.storagePath);
            if (!checkDir.exists()){
            	checkDir.mkdirs();
            }
            // Writing starts from an empty archive, because FileOutputStream truncates any
            // existing file.
            output = new FileOutputStream(archivePath);
            byte data[] = new byte[4096];
            long total = 0;
            
            int count;
            // Cancellation is checked after each read of up to 4096 bytes; returning null there
            // still runs the finally block that closes the streams.
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total+= count;
                // publishing the progress....
                if (fileLength > 0) { // only if total length is known
                    // total is a long, so total * 100 cannot overflow on large files; for example
                    // 2048 bytes of 8192 gives 2048*100/8192 = 25.
                    this.progress = (int) (total * 100 / fileLength);
                    publishProgress(this.progress);
                }
                output.write(data, 0, count); this.state = 2;
            }
        } catch (Exception e) {
        	// When the target already exists the failure is not reported and null is returned as
        	// on success; otherwise the fixed error text goes back to finishDownload.
        	if (file.exists()){ // Downloaded xong nhưng lỗi khi sử lý dữ liệu sau đó.!
        		 return null;
        	}else{
        		return "Error! Please reopen the application again." ;
        	}
        } finally {
            // Close errors are ignored; only the connection actually opened is non-null and gets
            // disconnected.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
            if (httpsURLconnection != null)
            	httpsURLconnection.disconnect();
        }
        return null;
    }
	/**
	 * Runs on the UI thread before doInBackground. The wake lock taken here is released in
	 * finishDownload, which also clears the untouchable flags set on the dialog and the Play
	 * window.
	 */
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        progressDialog.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCHABLE, LayoutParams.FLAG_NOT_TOUCHABLE);
        Play.instance.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCHABLE, LayoutParams.FLAG_NOT_TOUCHABLE);
        progressDialog.show();
    }

    
	/**
	 * Called only when fileLength is known, so the bar turns into a determinate 0 to 100 bar only
	 * then and stays indeterminate otherwise.
	 */
	@Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

	@Override
	protected void onPostExecute(String result) {
		finishDownload(result);
	}
    

    /**
     * For an existing .zip archive, a target smaller than the archive is deleted as incomplete, a
     * missing target triggers unzip, and a target of at least the archive's size makes the archive
     * redundant. When no archive is involved, unzipped stays true and the file counts as done.
     */
    protected void finishDownload(String result) {
        if (result != null){
        	Toast.makeText(context, "Error! Please reopen the application again." + result, Toast.LENGTH_LONG).show();
        }else{

        	File targetFile = new File(Play.storagePath + "/" + this.fileName);
            File archiveFile = new File(Play.storagePath + "/" + this.archiveName);
            boolean unzipped = true;
            
            if (this.archiveName.endsWith(".zip") && archiveFile.exists()){
                if (targetFile.length() < archiveFile.length()){
                	targetFile.delete();
                }
            
                if (targetFile.exists() == false){
                		Toast.makeText(context, "Unziping...!", Toast.LENGTH_SHORT).show();
                    	String filePath = Play.storagePath + "/" + this.archiveName;
                    	// The archive is deleted only if unzip reports success; otherwise the
                    	// partial target is, and the next run fetches the archive again.
                    	unzipped = AppUtils.unzip(filePath);
                    	if (unzipped){
                    		archiveFile.delete();
                    	}else{
                    		targetFile.delete();
                    	}
                }else{
                	archiveFile.delete();
                }
            }
            
            // downloadFile reads this "1" to skip downloading again while the archive still
            // exists; a failed unzip clears it.
            AppUtils.savePreference(this.fileName, unzipped ? "1" : "", context);
            if (!unzipped){
            	result = "Error! Please reopen the application again.";
            }
            
        	
        	Toast.makeText(context, unzipped ? "Finished!" : result, Toast.LENGTH_SHORT).show();
        }
        // This cleanup and the listener call run on both the error and the success path.
        wakeLock.release();
        progressDialog.dismiss();
        
        //Set Done
        this.state = 1;
        
        //Call the Listener
        listener.onDownloadFinished(result);
        
        
        progressDialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_TOUCHABLE);
        Play.instance.getWindow().clearFlags(LayoutParams.FLAG_NOT_TOUCHABLE);

    }
}
