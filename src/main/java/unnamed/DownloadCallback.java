/*
 * Gets a download's outcome: null on success, otherwise an error message.
 */
package unnamed;

public interface DownloadCallback {
	void onDownloadFinished(String result);
}
