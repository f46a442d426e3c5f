/*
 * Starts three worker threads that share the VPN file descriptor: a TUN packet handler, a UDP hook
 * handler and a TCP proxy server. It then checks every 500 ms that they are alive, until
 * terminate() is called. A dead TUN handler causes all three to be shut down and restarted, while
 * a dead UDP or TCP worker is replaced on its own. Failed checks are counted in a 10-second
 * window, and the sixth failure inside one window ends the loop. On exit the workers are stopped,
 * the descriptor is closed and isUP is cleared, with every failure recorded as an ErrorStorage
 * counter.
 */
package com.bravidor.mini.vpn.vpn;

import android.os.ParcelFileDescriptor;

import com.bravidor.mini.vpn.proxy.TcpProxyServer;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VpnWatchdogThread extends Thread {
    /**
     * errorsCount must exceed this value to stop the watchdog, so six failures within one window
     * are needed.
     */
    private final static int MAX_ERRORS = 5;
    private final static int CHECK_TIME_INTERVAL = 500;
    private final static int THREAD_JOIN_TIMEOUT = 20 * 1000;

    /* Used to signal to the Watchdog thread that it is being shut-down */
    private CountDownLatch stopSignal;

    private TunPacketHandler tunPacketHandler;
    private TcpProxyServer tcpProxyServer;
    private UdpHookHandler udpHookHandler;
    private LocalVpnService context;

    private ParcelFileDescriptor fd;

    /**
     * Volatile so that other threads calling isUP() see the value written by the watchdog thread.
     */
    private volatile boolean isUP;
    private int errorsCount;
    /**
     * Must be set before onFailedCheck runs, because it is dereferenced there; run() sets it
     * before the loop starts.
     */
    private Date errorsTimingStart;

    static {
        // Loads the native library "zsp" once, when the class is initialized.
        System.loadLibrary("zsp");
    }

    /**
     * The ordinals are passed to ErrorStorage as the secondary value, so reordering the constants
     * changes what gets recorded; EMPTY is ordinal 0.
     */
    private enum ThreadType {
        EMPTY,
        TUN_PACKET_HANDLER_THREAD,
        UDP_HOOK_HANDLER_THREAD,
        TCP_PROXY_SERVER_THREAD,
        ERROR_COLLECTOR_THREAD,
        VPN_WATCHDOG_THREAD
    }

    public VpnWatchdogThread(LocalVpnService context, ParcelFileDescriptor vpn) {
        this.context = context;
        this.fd = vpn;

        isUP = false;
        // A one-shot latch that cannot be reset, so a terminated instance cannot be run again.
        stopSignal = new CountDownLatch(1);
    }

    private void checkLoop() {
        try {
            Boolean shouldStop = false;

            while (!shouldStop) {

                // The wait returns true once terminate() counts down and false after the 500 ms
                // timeout, so checkThreads still runs one last time after a stop request.
                shouldStop = stopSignal.await(CHECK_TIME_INTERVAL, TimeUnit.MILLISECONDS);
                try {
                    checkThreads();
                } catch (TooManyChecksFailedException ex) {
                    /* Stop the watchdog loop */
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_MAX_ERRORS_EXCEEDED, context);
                    // Leaving the loop makes run() shut the workers down and close the descriptor.
                    break;
                } catch (Exception inner) {
                    // If this call throws TooManyChecksFailedException, the sibling catch does not
                    // handle it; it reaches the outer catch and is recorded as
                    // WATCHDOG_CRITICAL_EXCEPTION.
                    onFailedCheck();
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED,
                            ThreadType.VPN_WATCHDOG_THREAD.ordinal(), context);
                }
            }
        } catch (InterruptedException e) {
        } catch (Exception ex) {
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_CRITICAL_EXCEPTION, context);
        }
    }

    private void checkThreads() throws IOException, TooManyChecksFailedException {
        boolean recoveryStatus;

        /* *** Make sure all threads are running or recover all threads *** */
        if (((tunPacketHandler == null) || (tunPacketHandler.isAlive() == false))) {
            // All workers are restarted here. If startThreads fails, the IOException makes
            // checkLoop count a second failed check, so a dead TUN handler whose restart fails
            // costs two errors.
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED,
                    ThreadType.TUN_PACKET_HANDLER_THREAD.ordinal(),
                    context);
            onFailedCheck();
            shutDownThreads();
            recoveryStatus = startThreads();

            if (recoveryStatus == false) {
                throw new IOException("");
            }
        }

        if (((udpHookHandler == null) || (udpHookHandler.isAlive() == false))) {
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED,
                    ThreadType.UDP_HOOK_HANDLER_THREAD.ordinal(),
                    context);
            onFailedCheck();

            // Only the UDP handler is recreated, and it reuses the same descriptor.
            udpHookHandler = new UdpHookHandler(fd);
            udpHookHandler.start();
        }

        if (((tcpProxyServer == null) || (tcpProxyServer.isAlive() == false))) {
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED,
                    ThreadType.TCP_PROXY_SERVER_THREAD.ordinal(),
                    context);
            onFailedCheck();

            tcpProxyServer = new TcpProxyServer(context);
            tcpProxyServer.start();
        }
    }

    /* Invoked each time a check failed. Tracks and updates the number of errors for the current interval */
    private void onFailedCheck() throws TooManyChecksFailedException {
        Date currentTime = new Date();

        // For example, if the window began at t=0 and a failure arrives at t=10.5 s, the count
        // resets and becomes 1; otherwise the count keeps growing until the sixth failure throws.
        if ((currentTime.getTime() - errorsTimingStart.getTime()) > (10 * 1000)) {
            errorsTimingStart = currentTime;
            errorsCount = 0;
        }

        errorsCount++;

        if (errorsCount > MAX_ERRORS) {
            throw new TooManyChecksFailedException(String.format("Too Many Errors (%d) Occurred in TimeRange! First error was at: '%s'", errorsCount, errorsTimingStart));
        }
    }

    /* allow the thread to be terminated externally */
    public void terminate() {
        // Wakes the waiting loop at once; further calls have no effect.
        stopSignal.countDown();
    }

    private void closeFD() {
        try {
            if (this.fd != null) {
                this.fd.close();
                // Cleared so that finalize() does not close it a second time.
                this.fd = null;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Both proxies are signalled before any join so they can wind down together. Each join waits
     * up to 20 s, and a thread still alive afterwards is interrupted. The TUN handler is stopped
     * last.
     */
    private void shutDownThreads() {
        if(tcpProxyServer != null)
            tcpProxyServer.shutDown();
        if(udpHookHandler != null)
            udpHookHandler.terminate();

        try {
            if (tcpProxyServer != null) {
                tcpProxyServer.join(THREAD_JOIN_TIMEOUT);
                if (tcpProxyServer.isAlive() == true) {
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED,
                            ThreadType.TCP_PROXY_SERVER_THREAD.ordinal(),
                            context);
                    tcpProxyServer.interrupt();
                }

                tcpProxyServer = null;
            }

            if (udpHookHandler != null) {
                udpHookHandler.join(THREAD_JOIN_TIMEOUT);

                if (udpHookHandler.isAlive() == true) {
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED,
                            ThreadType.UDP_HOOK_HANDLER_THREAD.ordinal(),
                            context);
                    udpHookHandler.interrupt();
                }

                udpHookHandler = null;
            }

            if (tunPacketHandler != null) {
                tunPacketHandler.terminate();
                tunPacketHandler.join(THREAD_JOIN_TIMEOUT);

                if (tunPacketHandler.isAlive() == true) {
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED,
                            ThreadType.TUN_PACKET_HANDLER_THREAD.ordinal(),
                            context);

                    tunPacketHandler.interrupt();
                }

                tunPacketHandler = null;
            }
        } catch (InterruptedException e) {
            // Records the failure with ordinal 0 (EMPTY). Any worker still referenced and alive is
            // interrupted, but its reference is not cleared on this path.
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED, 0, context);

            if ((tcpProxyServer != null) && (tcpProxyServer.isAlive() == true))
                tcpProxyServer.interrupt();

            if ((udpHookHandler != null) && (udpHookHandler.isAlive() == true))
                udpHookHandler.interrupt();

            if ((tunPacketHandler != null) && (tunPacketHandler.isAlive() == true))
                tunPacketHandler.interrupt();
        }
    }

    private boolean startThreads() {
        // Becomes true only if all three threads are built and started without an exception;
        // threads started before a failure keep running.
        boolean started = false;

        try {
            this.tcpProxyServer = new TcpProxyServer(context);
            this.tcpProxyServer.start();

            this.udpHookHandler = new UdpHookHandler(fd);
            this.udpHookHandler.start();

            this.tunPacketHandler = new TunPacketHandler(fd);
            this.tunPacketHandler.start();

            started = true;
        } catch (Exception ex) {
        }

        return started;
    }

    @Override
    public void finalize() {
        // Closes the descriptor if run() never did.
        if (this.fd != null) {
            closeFD();
        }
    }

    @Override
    public void run() {
        try {
            // terminate() was called before the thread started, so no workers are launched.
            if (stopSignal.getCount() == 0) {
                isUP = false;
                return;
            }

            errorsCount = 0;
            errorsTimingStart = new Date();

            // The result is ignored here; any worker that failed to start is found by the first
            // check.
            startThreads();
            isUP = true;

            checkLoop();
            shutDownThreads();

            closeFD();
        } finally {
            // Runs even when run() ends with an exception, so isUP() never reports a stopped
            // watchdog as up.
            isUP = false;
        }
    }

    public boolean isUP() {
        return isUP;
    }

    private class TooManyChecksFailedException extends IOException {
        private static final long serialVersionUID = 2224422950980010667L;

        public TooManyChecksFailedException(String msg) {
        }
    }
}
