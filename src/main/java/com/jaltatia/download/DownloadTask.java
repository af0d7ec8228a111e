/*
 * Downloads one URL to a file over HTTP on whatever thread runs it, resuming from a partial
 * temporary file when possible. The constructor and each run call prepareFiles to place a temp
 * file and a size file beside the target and to work out how many bytes are already saved. run
 * then requests the remaining bytes with a Range header, appends the body to the temp file while
 * recording its length in the size file, and copies the temp file to the save path at the end. The
 * integer state, which other methods change, is polled between buffers so a change stops the
 * transfer early. Start, progress, errors, stops and completion are reported to an optional
 * listener.
 */
package com.jaltatia.download;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

import com.jaltatia.wearablecamera.network.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadTask implements Runnable {
	/**
	 * Part of the temp and size file names, so tasks sharing a directory need distinct ids.
	 */
	private long taskId;
	/**
	 * Expected byte length, replaced by the length the server reports when the two differ; 0 makes
	 * getProgress return 0.
	 */
	private long totalSize;
	/**
	 * Bytes already in the temp file, which is also the seek offset and the start of the Range
	 * request.
	 */
	private long currentSize;

	private String url;
	private String savePath;
	
	/**
	 * Set by prepareFiles and null until it succeeds, which deleteFiles checks for.
	 */
	private File tempFile;
	private File sizeFile;

	// 1 preparing, 2 downloading, 3 waiting, 4 idle, 5 failed, 6 complete, 7 paused
	private volatile int state;
	

	// -2 network error, -3 invalid url, -4 save error
	private int errorCode;

	/**
	 * May be null; every callback is guarded by a null check.
	 */
	private DownloadListener listener;

	protected DownloadTask(String url, String savePath, long taskId, long totalsize) {
		this.taskId = taskId;
		this.totalSize = totalsize;
		this.url = url;
		this.savePath = savePath;
		setStateIdle();
		try {
			prepareFiles();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	protected void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	/**
	 * Only the path changes here; the temp and size files move to the new directory when run calls
	 * prepareFiles again.
	 */
	protected void inheritSavePath(DownloadTask manager) {
		this.savePath = manager.getSavePath();
	}

	public int getState() {
		return this.state;
	}
	
	public interface DownloadListener {
		void onStart(long taskId);
		void onProgress(long taskId, int progress);
		void onError(long taskId,int errorCode);
		void onComplete(long taskId);
		void onPause(long taskId);
		/**
		 * Called with visible false when the server's total size differs from the stored one, and
		 * with true after the file is finished.
		 */
		void onTaskUpdated(DownloadTask manager, boolean visible);
	}

	/**
	 * Whole percent, capped at 100: 250 of 1000 bytes gives 25, and a total of 0 gives 0 instead
	 * of dividing by zero.
	 */
	public int getProgress() {
		return totalSize == 0 ? 0 : currentSize >= totalSize ? 100
				: (int) (currentSize / (double) totalSize * 100);
	}

	public String getUrl() {
		return this.url;
	}
	public String getSavePath() {
		return this.savePath;
	}

	/**
	 * Tasks are equal when their URLs match, with two null URLs counting as a match, regardless of
	 * id or save path; hashCode uses the same field.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		else if (null == object)
			return false;
		else if (getClass() != object.getClass())
			return false;
		else {
			DownloadTask other = (DownloadTask) object;
			if (null == this.url)
				return null == other.url;
			else
				return this.url.equals(other.url);
		}
	}
	@Override
	public int hashCode() {
		return null == this.url ? 0 : this.url.hashCode();
	}
	public long getTotalSize() {
		return totalSize;
	}

	public long getTaskId() {
		return taskId;
	}

	public boolean isIdleOrPaused () {
		return this.state == 4 || this.state == 7;
	}

	protected void setStateIdle () {
		this.state = 4;
	}

	public boolean isPaused () {
        return this.state == 7;
	}

	/**
	 * A task that is idle or already paused loses its temp and size files at once; a running task
	 * keeps them here, but the transfer loop then sees state 7 and resumeOrRestart deletes them.
	 */
	protected void pause () {
		if(isIdleOrPaused()){
			deleteFiles();
		}
        this.state = 7;
	}

	public boolean isWaiting () {
        return this.state == 3;
	}

	protected void markWaiting () {
        this.state = 3;
	}
	

	public boolean isDownloading () {
         return this.state == 2;
	}

	protected void markDownloading () {

        this.state = 2;
	}
	
	public boolean isPreparing () {
		return this.state == 1;
	}
	
	protected void markPreparing () {
		this.state = 1;
	}
	
	public boolean isFailed () {
		return this.state == 5;
	}
	
	protected void markFailed () {
		this.state = 5;
	}
	/**
	 * Stores the code, marks the task failed and tells the listener; every caller returns right
	 * after this.
	 */
	private void fail (int errorCode) {
		this.errorCode = errorCode;
		markFailed();
		if (this.listener != null) {
			this.listener.onError(taskId, errorCode);
		}
    }
	
	public boolean isComplete () {
        return this.state == 6;
	}
	
	protected void markComplete() {
		this.state = 6;
	}
	
	@Override
	public void run () {
		// Only a task marked preparing, downloading, failed or complete goes on to download; a new
		// task starts idle, so it must be marked first or this call only runs the stop handling.
		if (isIdleOrPaused() || isWaiting()) {
					resumeOrRestart();
					return;
				}
		try {
			// Recomputes currentSize from disk on each run, so a partial file from an earlier run
			// is resumed when its saved count still matches.
			prepareFiles();
		} catch (IOException e1) {
			e1.printStackTrace();
			fail(-4);
			return;
		}

				notifyStart();

				

				HttpResponse response;
				InputStream in = null;
				RandomAccessFile tempFileAccess = null;
				RandomAccessFile sizeFileAccess = null;

					try {
						Logger.debug("DownloadTask", "----mCurrentSize = "+currentSize);
						 Logger.debug("DownloadTask", "----mTotalSize = "+totalSize);
							// Every byte is already on disk, so the request is skipped and the
							// file is finished directly.
							if (currentSize == totalSize&&totalSize>0) {
								moveTempToTarget();
								return;
							}

							HttpClient client = new DefaultHttpClient();
							HttpGet httpGet = new HttpGet(url);
							BasicHttpParams httpParameters = new BasicHttpParams();  
					          HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);  
					          HttpConnectionParams.setSoTimeout(httpParameters, 30000);  
					          httpGet.setParams(httpParameters); 
							//设置为断点续传模式
							httpGet.addHeader("Connection","Close");
							httpGet.addHeader("Content-type", "application/json");
							httpGet.addHeader("charset", "UTF-8");
							// Asks only for the bytes after those saved; with currentSize 0 this
							// is the whole file.
							httpGet.addHeader("RANGE", "bytes=" + currentSize + "-");
							response = client.execute(httpGet);
							int statusCode = response.getStatusLine()
									.getStatusCode();
							long contentSize = response.getEntity().getContentLength();
							Logger.debug("DownloadTask", "----response = "+statusCode+" "+contentSize);
							
							// 206 answers the range request, so 600 more bytes after 400 saved
							// gives a total of 1000; 200 sends the whole file, so the saved part
							// is dropped and counting restarts at 0.
							if (statusCode == 200 || statusCode == 206) {
								 long newTotalSize;
								boolean isPartial = statusCode == 206;
								if (isPartial) {
									newTotalSize =   contentSize+currentSize ;
								} else {
									newTotalSize = contentSize;
									currentSize = 0;
									tempFile.delete();
								}
								// A changed total means the saved part belongs to another file, so
								// it is discarded; a partial reply then fails so the next run starts over.
								if (totalSize != newTotalSize) {
									boolean hadPart = isPartial && currentSize > 0;
									totalSize = newTotalSize;
									currentSize = 0;
									tempFile.delete();
									if (listener != null) {
										listener.onTaskUpdated(this,false);
									}
									if (hadPart) {
										client.getConnectionManager().shutdown();
										fail(-2);
										return;
									}
								}
								
								 Logger.debug("DownloadTask", "----isPartial = "+isPartial);
								 Logger.debug("DownloadTask", "----mCurrentSize = "+currentSize);
								 Logger.debug("DownloadTask", "----contentSize = "+contentSize);
								 Logger.debug("DownloadTask", "----mTotalSize = "+totalSize);
								// Nothing to receive, so the temp file is copied as it stands.
								if (contentSize == 0) {
									moveTempToTarget();
									return;
								}
								
								in = response.getEntity().getContent();
								if (in == null) {
									fail(-2);
									return;
								}

								// The state may have changed while the request was in flight.
								if (isIdleOrPaused() || isWaiting()) {
									resumeOrRestart();
									return;
								}
								int lastProgress = 0;
								tempFileAccess = new RandomAccessFile(tempFile, "rw");
								sizeFileAccess = new RandomAccessFile(this.sizeFile, "rw");
								// Appends after the saved bytes; after a 200 reply currentSize is
								// 0 and the old file was deleted, so writing starts a new file.
								tempFileAccess.seek(currentSize);
	

								byte[] buffer = new byte[1024];
								int readLen;

								// The state is checked before each write of up to 1024 bytes, so a
								// stop takes effect within one buffer.
								while ((readLen = in.read(buffer)) != -1) {
									if (isIdleOrPaused() || isWaiting()) {
										resumeOrRestart();
										return;
									}
									
									tempFileAccess.write(buffer, 0, readLen);
									currentSize += readLen;
									// The count is written after the data, so a crash between the
									// two leaves a temp file longer than the saved count;
									// prepareFiles then sees a mismatch and starts over.
									sizeFileAccess.seek(0);
									sizeFileAccess.writeLong(currentSize);

									int progress = getProgress();
									// Reports only when the whole percent grows, so there are at
									// most 100 calls per run instead of one per buffer.
									if (progress > lastProgress) {
										
										reportProgress(progress);
										lastProgress = progress;
									}
								}

								moveTempToTarget();

							} else {

								fail(-2);
							}

							
						
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
						// -3 marks a malformed URL, while any other I/O error, timeouts included,
						// becomes -2.
						fail(-3);
					} catch (IOException e) {
						e.printStackTrace();
						fail(-2);
					} finally {
						// Each resource is closed on its own, so one failed close does not leave
						// the others open.
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
						if (tempFileAccess != null) {
							try {
								tempFileAccess.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
						if (sizeFileAccess != null) {
							try {
								sizeFileAccess.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}

					}

	}
	private void reportProgress(int progress) {
		if (this.listener != null) {
			this.listener.onProgress(taskId, progress);
		}
	}

	/**
	 * Throws when the path is null or has no parent directory, and deletes any existing target so
	 * the finished copy replaces it. Saved progress is kept only when the temp file's length
	 * equals the count in the size file, for example 4096 and 4096; a 4096-byte temp file with a
	 * count of 3072 is deleted and the download restarts at 0.
	 */
	private void prepareFiles() throws IOException {
		if (this.savePath == null)
			throw new IOException();

		File targetFile = new File(this.savePath);
		if (null == targetFile.getParentFile())
			throw new IOException();

		if (!targetFile.getParentFile().exists()) {
			targetFile.getParentFile().mkdirs();
		}
		if (targetFile.exists()) {
			targetFile.delete();
		}

		tempFile = new File(targetFile.getParentFile(), String.format("download-%1$s-temp", taskId + ""));
		sizeFile = new File(targetFile.getParentFile(), String.format("download-%1$s-size", taskId + ""));
		if (this.tempFile.exists()) {
			this.currentSize = this.tempFile.length();
			long sizetest = this.readSavedSize();
			if (this.currentSize != sizetest) {
				this.currentSize = 0;
				this.tempFile.delete();
			}
		} else {
			this.currentSize = 0;
		}
	}
	/**
	 * Returns 0 when the size file is missing or shorter than the 8 bytes of one long, so any
	 * non-empty temp file then counts as a mismatch.
	 */
	private long readSavedSize() throws IOException {
		long size = 0;
		if (this.sizeFile.exists() && this.sizeFile.length() >= 8) {
			RandomAccessFile file = new RandomAccessFile(this.sizeFile, "r");
			try {
				size = file.readLong();
				Logger.debug("DownloadTask","size = " + size);
			} finally {
				file.close();
			}
		}
		return size;
	}

	/**
	 * Switches to downloading before the listener hears of the start.
	 */
	private void notifyStart() {
		this.markDownloading();
		if (this.listener != null) {
			this.listener.onStart(this.taskId);
		}
	}

	/**
	 * Copies rather than renames. Both streams are closed before the temp and size files are
	 * deleted, and the second close in finally has no effect on a closed stream. Any I/O failure
	 * marks the task failed with -4 and leaves the temp file in place.
	 */
	private void moveTempToTarget() {
		FileInputStream tempInStream = null;
		FileOutputStream targetOutStream = null;
		try {
			tempInStream = new FileInputStream(tempFile);
			targetOutStream = new FileOutputStream(savePath);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = tempInStream.read(buffer)) != -1) {
				targetOutStream.write(buffer, 0, length);
			}
			tempInStream.close();
			targetOutStream.close();
			tempFile.delete();
			sizeFile.delete();

			markComplete();
			if (this.listener != null) {
				this.listener.onComplete(this.taskId);
			}
			if (this.listener != null) {
				this.listener.onTaskUpdated(this,true);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fail(-4);
		} catch (IOException e) {
			e.printStackTrace();
			fail(-4);
		} finally {
			closeQuietly(tempInStream);
			closeQuietly(targetOutStream);
		}

	}

	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteFiles() {
		if (this.tempFile != null) {
			this.tempFile.delete();
		}
		if (this.sizeFile != null) {
			this.sizeFile.delete();
		}
	}
	/**
	 * Handles a stop seen by run: a paused task discards its partial files without a callback,
	 * while an idle or waiting task keeps them, returns to idle and reports onPause.
	 */
	private void resumeOrRestart() {
        if (isPaused()) {
        	deleteFiles();
        } else {
            setStateIdle();
            if (this.listener != null) {
                this.listener.onPause(this.taskId);
            }
        }
    }
	@Override
	public String toString() {
		return "DownloadTask [mTaskId=" + taskId + "\nmUrl=" + url
				+ "\nmSavePath=" + savePath 
				+ "\n mTempFile=" + tempFile + "\n mSizeFile=" + sizeFile
				+ "\n mTotalSize=" + totalSize + "\n mCurrentSize="
				+ currentSize + "\n state=" + state + "]";
	}

	
}
