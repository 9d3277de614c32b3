// Stand-in for librestreaming's RESConnectionListener: stream connection callbacks, delivered on the main thread.
package me.lake.librestreaming.core.listener;

public interface RESConnectionListener {
    /** 0 when the connection opened, nonzero when it failed. */
    void onOpenConnectionResult(int result);

    /** The open connection was lost. */
    void onWriteError(int errno);

    /** The connection was closed by destroy(). */
    void onCloseConnectionResult(int result);
}
