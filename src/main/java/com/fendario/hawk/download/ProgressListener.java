package com.fendario.hawk.download;

/**
 * Called through runOnUiThread, so implementations may update views.
 */
public interface ProgressListener {

    /**
     * @param progress 下载进度，0 到 100
     */
    void onProgress(int progress);
}
