/*
 * Unpacks a bundled zip asset into the app's external cache directory on a background thread,
 * while an optional dialog, progress bar and text view show the percentage done. isNeedToExtract
 * compares the bundled version text asset with the copy in the cache, and extraction runs only
 * when they differ or the copy is missing or unreadable. The version file is copied only after
 * every entry is written, so only a completed run makes the next check return false. setDialog
 * must be called before execute for any progress to show, and onPostExecute dismisses the dialog
 * and drops all three views.
 */
package com.dranoto.samc.task;

import android.app.Application;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SamcResourceExtractingTask extends AsyncTask<Object, Float, Void> {
	
	private static final String TAG = SamcResourceExtractingTask.class.getCanonicalName();
	
	private static final String SAMC_ZIP = "samc.zip";
	private static final String VERSION_TXT = "version.txt";
	/**
	 * These three views are null until setDialog is called and are cleared again in onPostExecute;
	 * onPreExecute and onProgressUpdate skip UI work when they are null.
	 */
	private ProgressBar mProgressBar;
	private Dialog mProgressDialog;
	private TextView mTextview;
    
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(mProgressDialog != null){
			mProgressDialog.show();
		}
		if(mProgressBar != null){
			mProgressBar.setProgress(0);
		}
		if (mTextview != null) {
			// Resets the label to zero; for the fas language the percent sign is put before a
			// plain locale-formatted number, and every other language uses the locale's percent
			// formatter.
			if (Locale.getDefault().getISO3Language().equals("fas"))
				mTextview.setText("(%" + NumberFormat.getInstance().format(0) + ")");
			else
				mTextview.setText("(" + NumberFormat.getPercentInstance(Locale.getDefault()).format(0) + ")");
		}
		
	}
	
    @Override
	protected Void doInBackground(Object... params) {
		// params[0] must be the Application, which supplies both the assets and the external cache
		// directory.
		Application app = (Application) params[0];

		try {
			if (!isNeedToExtract(app)) return null;

	        InputStream in = app.getAssets().open(SAMC_ZIP);
	        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
	        
	        // Estimated total bytes; adjusted per entry from compressed to uncompressed size
	        long total = in.available();
	        // Counts uncompressed bytes written so far; progress is published as the fraction cur
	        // / total.
	        long cur = 0;
	        for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
	        	publishProgress(1.0f * cur / total);
	        	if (ze.isDirectory()) continue;
	        	
	        	// Entry names resolve under the external cache directory, so the zip's folder
	        	// layout is kept.
	        	File file = new File(app.getExternalCacheDir(), ze.getName());
	        	
	        	// Resources already extracted
	        	if (file.exists() && file.lastModified() == ze.getTime()) {
	        		// The timestamp match works because each file is stamped with its entry time
	        		// after it is written, so files left by an earlier complete write are not
	        		// extracted again.
	        		continue;
	        	}
	        	
	        	// Swaps this entry's compressed size for its real size: with total 1000 and an
	        	// entry of 400 compressed and 1000 uncompressed bytes, total becomes 1600, and
	        	// after that entry is written progress is 1000 / 1600 = 0.625.
	        	total = total - ze.getCompressedSize() + ze.getSize();
	        	// Directory entries are skipped above, so parent folders for nested files are
	        	// created here.
	        	file.getParentFile().mkdirs();
	            try {
	                final int BUFFER = 8192;
	                byte data[] = new byte[BUFFER];
	                FileOutputStream fos = new FileOutputStream(file);
	                int count = 0;
	                // zin.read returns only the current entry's bytes and ends at its boundary, so
	                // this loop writes exactly one file.
	                while ((count = zin.read(data)) > 0) {
	                    fos.write(data, 0, count);
	                    cur += count;
	    	        	publishProgress(1.0f * cur / total);
	                }
	                fos.close();
	                // Stamps the file with the entry time so the timestamp check above recognises
	                // it on a later run.
	                file.setLastModified(ze.getTime());
	    	        publishProgress(1.0f * cur / total);
	            } catch(Exception e) {
					e.printStackTrace();
					// A failed write stops the task before the version file is copied, so
					// isNeedToExtract still returns true and the next run extracts again.
					return null;
	            }
	        }
	        
	        copyVersionFile(app);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * Overwrites the cached version file with the bundled one; IOExceptions are printed and
     * ignored.
     */
    private void copyVersionFile(Application app) {
    	try {
	        InputStream in = app.getAssets().open(VERSION_TXT);
	        File file = new File(app.getExternalCacheDir(), VERSION_TXT);
	        FileOutputStream fos = new FileOutputStream(file);
	        int count = 0; 
	        final int BUFFER = 1024;
	        byte data[] = new byte[BUFFER];
	        while ((count = in.read(data)) > 0) {
                fos.write(data, 0, count);
	        }
	        in.close();
	        fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns false only when both version files can be read and have identical contents; a
     * missing cache copy, a mismatch or any IOException returns true.
     */
    public static boolean isNeedToExtract(Application app) {
		try {
	        InputStream in = app.getAssets().open(VERSION_TXT);
	        String version = readVersion(new InputStreamReader(in));
	        in.close();
	        
	        File file = new File(app.getExternalCacheDir(), VERSION_TXT);
	        if (file.exists()) {
		        FileInputStream fin = new FileInputStream(file);
		        String extractedVersion = readVersion(new InputStreamReader(fin));
		        fin.close();
		        
		        if (version.equals(extractedVersion)) {
		        	return false;
		        }
	        }
		} catch (IOException e) {
		}
		return true;
    }

	/**
	 * Reads the whole reader 64 characters at a time; the text is compared exactly, including
	 * whitespace and line breaks.
	 */
	private static String readVersion(InputStreamReader in) throws IOException {
		char[] data = new char[64];
		int count = 0;
        StringBuilder builder = new StringBuilder();
        while ((count = in.read(data)) > 0) {
            builder.append(data, 0, count);
        }
        return builder.toString();
	}
    /* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Float... values) {
		if (mProgressDialog != null) {
			// Shows the dialog again if it was hidden after onPreExecute.
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}

			// Converts the fraction to a whole percent, for example 0.625 becomes 62; the bar and
			// label change only when this rises and stays at or below 100, so the display never
			// moves backwards.
			int prog = (int) (values[0] * 100);
			if (mProgressBar.getProgress() < prog && prog <= 100) {
				mProgressBar.setProgress((int) (values[0] * 100));
				if (Locale.getDefault().getISO3Language().equals("fas")) {
					String str = NumberFormat.getInstance().format(prog);
					mTextview.setText("(%" + str + ")");
				} else {
					String str = "("
							+ NumberFormat.getPercentInstance(
									Locale.getDefault()).format(values[0]) + ")";
					mTextview.setText(str);
				}
			}
		}
		super.onProgressUpdate(values);
	}
	
	public void setDialog(Dialog dialog, ProgressBar bar, TextView textview){
		mProgressDialog  = dialog;
		mProgressBar = bar;
		mTextview = textview;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Void result) {
		// dismiss can throw IllegalArgumentException; catching it lets the view references below
		// still be cleared.
		try{
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}	
		}catch(IllegalArgumentException ex){
			ex.printStackTrace();
		}
		// Drops the views so the finished task holds no UI objects.
		mProgressDialog = null;
		mProgressBar =null;
		mTextview = null;
		super.onPostExecute(result);
	}
}
