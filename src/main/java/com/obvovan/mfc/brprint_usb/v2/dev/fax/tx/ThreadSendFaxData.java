/*
 * Sends a prepared PJL fax file to a Wi-Fi device over a raw TCP socket, as the send step of
 * SendFaxPjlTaskBase. sendPjlToDevice checks that the file from getPjlFile and the device's host
 * address are present. It then lets PjlTransporter stream the file in 512-byte chunks while
 * polling isRunable for cancellation. Failures are not thrown to the caller but stored with
 * setException and the errorCode field, which WifiFaxTxAdapter reads after joining the thread.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class ThreadSendFaxData extends SendFaxPjlTaskBase {
    private static final String TAG = "" + ThreadSendFaxData.class.getSimpleName();
    private final WifiDevice device;

    public ThreadSendFaxData(String cachePath, CJT.PrintTicketSection printTicketSection, String[] imageDataFiles, WifiDevice device) {
        super(cachePath, printTicketSection, imageDataFiles);

        this.device = device;
    }

    /**
     * Error codes are 11 for any I/O failure, including a missing file, address or path, and 99
     * when the job is cancelled mid-send. On success neither the exception nor the code is touched
     * here.
     */
    @Override
    void sendPjlToDevice() {
        try {
            File pjlFile = getPjlFile();
            String ipAddress = device.getInetAddress().getHostAddress();

            if (pjlFile == null) {
                throw new IOException("pjlFile is null");
            }

            if (ipAddress == null) {
                throw new IOException("inetAddress is null");
            }

            String pjlPath = pjlFile.getPath();

            if (pjlPath == null) {
                throw new IOException("pjlPath is null");
            }

            new PjlTransporter(pjlPath, ipAddress).send();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            this.setException(e);
            errorCode = 11;
        } catch (SendFaxPjlTaskBase.JobIsCancelled e) {
            Log.e(TAG, e.getMessage(), e);
            this.setException(e);
            errorCode = 99;
        }
    }

    /**
     * An inner (non-static) class, so its send loop can call the enclosing task's isRunable.
     */
    private class PjlTransporter {
        private String pjlPath;
        private String ipAddress;

        public PjlTransporter(String pjlPath, String ipAddress) {
            this.pjlPath = pjlPath;
            this.ipAddress = ipAddress;
        }

        public void send() throws IOException, SendFaxPjlTaskBase.JobIsCancelled {
            File pjlFile = new File(pjlPath);

            FileInputStream in = null;
            OutputStream out = null;
            Socket socket = null;

            try {
                // The connection is opened before the file check, so a missing file still costs a
                // connect attempt and then fails with IOException. The raw port is the setting
                // sdk.print.port (9100 unless set).
                socket = new Socket(ipAddress, Integer.getInteger("sdk.print.port", 9100));

                if (pjlFile.exists()) {
                    in = new FileInputStream(pjlFile);
                    out = socket.getOutputStream();

                    byte[] buffer = new byte[512];

                    int numOfBytesRead;

                    // Stops at end of file, or when already cancelled before writing a chunk (then
                    // aborts with JobIsCancelled below)
                    while ((numOfBytesRead = in.read(buffer)) != -1 && isRunable()) {
                        out.write(buffer, 0, numOfBytesRead);

                        // Checked again after each write, so a cancel between chunks stops before
                        // the next read. For example, cancelling after chunk 3 of 10 means chunks
                        // 1 to 3 were sent, and then JobIsCancelled is thrown.
                        if (!isRunable()) {
                            throw new SendFaxPjlTaskBase.JobIsCancelled("sending job is cancelled");
                        }
                    }

                    if (numOfBytesRead != -1) {
                        throw new SendFaxPjlTaskBase.JobIsCancelled("sending job is cancelled");
                    }
                } else {
                    throw new IOException("pjlFile does not exist.");
                }
            } finally {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }

                if (socket != null) {
                    socket.close();
                }

                if (!pjlFile.delete()) {
                    Log.e(TAG, "Cannot delete cache file. (pjl)");
                }
            }
        }
    }
}
