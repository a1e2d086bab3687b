/*
 * Callback, without arguments, signalling that an unzip has finished.
 */
package com.quanora.services.downloadtogo;

import java.util.EventListener;

public interface UnzipFileEventListener extends EventListener {

	void onUnzipCompleted();

}
