package com.calretra.iclickr2.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.IBluetooth;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import com.calretra.iclickr2.data.ConnectInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.UUID;

/**
 * Base for one connection over TCP or Bluetooth RFCOMM. The sockets and streams are static, so all
 * instances share one connection, and connect() on any instance closes the previous one.
 */
public abstract class NetworkThread extends Thread {
    private static BluetoothSocket bluetoothClient;
    private static Socket client;
    protected static InputStream is;
    protected static BufferedWriter bw;
    protected static BufferedReader br;
    protected ConnectInfo mConnectInfo;
    private SharedPreferences mySettings = null;
    public volatile boolean shutdownRequested = false;

    private static int BUF_READDATA = 65536;

    public enum NAVCOMMAND_TYPE {
        Nav, Image, Error;
    }

    public enum CLIENT_OS {
        Mac, Win;
    }

    protected static int TIME_OUT = 5000;// milliseconds
    /**
     * Holds bytes read from is but not yet consumed. readBytes and readLine both take from its
     * front. Bytes pulled through br never land here.
     */
    private ByteArrayOutputStream queue_buf = new ByteArrayOutputStream();

    public NetworkThread(SharedPreferences myset, ConnectInfo cinfo) {
        mySettings = myset;
        mConnectInfo = cinfo;
    }

    public boolean connect() {
        boolean bResult = false;
        // Closes any earlier socket and streams first, so a reconnect never leaves them open.
        destory();

        // IP and Bonjour both connect by host and port.
        if (mConnectInfo.getType() == ConnectInfo.ConnectionType.IP || mConnectInfo.getType() == ConnectInfo.ConnectionType.Bonjour) {
            try {
                InetSocketAddress sockaddr = new InetSocketAddress(mConnectInfo.getHost(), mConnectInfo.getPort());
                client = new Socket();
                // Waits at most TIME_OUT (5000 ms). Any failure is logged and connect returns
                // false.
                client.connect(sockaddr, TIME_OUT);
                bw = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), "utf-8"));
                br = new BufferedReader(new InputStreamReader(client.getInputStream(), "utf-8"));
                is = client.getInputStream();
                bResult = true;
            } catch (Exception e) {
                MyLog.error(e);
            }
        } else if (mConnectInfo.getType() == ConnectInfo.ConnectionType.Bluetooth) {
            BluetoothDevice device = mConnectInfo.getBluetoothDevice();
            boolean unpaired_tried = false;
            Exception lastError;
            // Runs at most twice: a first attempt, then one more after removing the bond of a
            // bonded device.
            while (true) {
                try {
                    try {
                        bluetoothClient = device.createRfcommSocketToServiceRecord(UUID.fromString(Constants.BLUETOOTH_UUID));
                        bluetoothClient.connect();
                    } catch (Exception ex_1) {
                        // Closes the failed service-record socket before the fallback socket on
                        // RFCOMM channel 1 is made.
                        try { bluetoothClient.close(); } catch (Exception e) {}
                        Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                        bluetoothClient = (BluetoothSocket) m.invoke(device, 1);
                        bluetoothClient.connect();
                    }
                    //if we get here, the connection went ok
                    bw = new BufferedWriter(new OutputStreamWriter(bluetoothClient.getOutputStream(), "utf-8"));
                    br = new BufferedReader(new InputStreamReader(bluetoothClient.getInputStream(), "utf-8"));
                    is = bluetoothClient.getInputStream();

                    String testmsg = "BT TEST MESSAGE\n";
                    // The result is the outcome of a test line. On the main thread send returns
                    // true without waiting for the write.
                    return send(testmsg);
                } catch (Exception ex) {
                    //if we get here there was some kind of exception
                    lastError = ex;
                    try { bluetoothClient.close(); } catch (Exception e) {}
                }
                // A second failure ends the loop.
                if (unpaired_tried)
                    break;// it didn't work both times... stop and fail

                try {
                    //try to use reflection to remove the device from the bond list
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        IBluetooth ib = getIBluetooth();
                        ib.removeBond(device.getAddress());
                        unpaired_tried = true;
                        continue;
                    }
                } catch (Exception ex2) {
                    MyLog.error(ex2);
                }
                break;// can't remove, so bail...
            }
            // lastError is always set here, since every path to this line went through the catch.
            MyLog.error(lastError);
            // make sure the socket gets cleaned up if it fails, otherwise it can hold on tight...
            try {
                bluetoothClient.close();
            } catch (Exception e2) {
            }
        }
        // Stays false for Bluetooth failures, because only the IP branch sets it.
        return bResult;
    }

    // Retrieve a reference to the IBluetooth interface through the Bluetooth system service
    private IBluetooth getIBluetooth() {
        Class tempClass;
        Method getService, asInterface;
        Class mIBluetoothClass, mIBluetoothStubClass, stubClasses[];
        IBluetooth ibt = null;
        IBinder iBinder;

        try {
            // The first nested class declared by IBluetooth is taken as the one holding
            // asInterface.
            tempClass = Class.forName("android.os.ServiceManager");

            // Retrieve method for obtaining reference to Bluetooth service
            getService = tempClass.getDeclaredMethod("getService", String.class);

            // Retrieve the Bluetooth service reference
            iBinder = (IBinder) getService.invoke(null, "bluetooth");

            // Retrieve IBluetooth class descriptor
            mIBluetoothClass = Class.forName("android.bluetooth.IBluetooth");

            // Retrieve the classes of IBluetooth
            stubClasses = mIBluetoothClass.getDeclaredClasses();

            // Retrieve the binding class for IBluetooth
            mIBluetoothStubClass = stubClasses[0];

            // Retrive the method for getting a reference to IBluetooth
            asInterface = mIBluetoothStubClass.getDeclaredMethod("asInterface",
                    IBinder.class);

            // Enable access to the private method
            asInterface.setAccessible(true);

            // Get a reference to the IBluetooth interface
            Object bio = asInterface.invoke(null, iBinder);

            ibt = (IBluetooth) bio;
        } catch (Exception e) {
            MyLog.error("Erroraco!!! " + e.getMessage());
        }

        return ibt;
    }

    /**
     * Writes one command on a worker thread so the socket is not written from the main thread. It
     * locks the enclosing NetworkThread, the same monitor send() uses, so writes from both paths
     * do not interleave.
     */
    private class SendTask extends AsyncTask<Void, Void, Void> {
        private String value;

        public SendTask(String param) {
            value = param;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // To prevent multi thread, Add synchronized code block.
                synchronized (NetworkThread.this) {
                    MyLog.debug(String.format(Locale.US, "------------------->\n send cmd = %s \n<-------------------", value));
                    bw.write(value);
                    bw.flush();
                }
            } catch (Exception e) {
                MyLog.error(e);
            }
            return null;
        }

    }

    /**
     * @param cmd Send a specific string command to the remote server
     * @return true on success, else false
     */
    public boolean send(String cmd) {
        boolean value = true;
        // The main thread is recognised only by its name being "main".
        if (Thread.currentThread().getName().compareTo("main") != 0) {
            value = false;

            // DO NOT Allow send command on android main thread.

            try {
                //To prevent multi thread, Add synchronized code block.
                synchronized (this) {
                    MyLog.debug(String.format(Locale.US, "------------------->\n send cmd = %s \n<-------------------", cmd));
                    bw.write(cmd);
                    bw.flush();
                }
                value = true;
            } catch (Exception e) {
                MyLog.error(e);
            }

        } else {
            // On the main thread the command is sent from a background task
            SendTask task = new SendTask(cmd);
            // Returns true as soon as the task is queued. A failed write is only logged.
            task.execute();
        }
        return value;
    }

    /**
     * Close this connection thread gracefully.
     */
    public void destory() {
        // bw has its own catch, so it is cleared even if its close fails. A throw from any later
        // close skips the steps after it.
        try {
            if (bw != null) {
                try { bw.close(); } catch (IOException e) { MyLog.error(e); }
                bw = null;
            }
            if (br != null) {
                br.close();
                br = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
            if (client != null) {
                client.close();
                client = null;
            }
            if (bluetoothClient != null) {
                bluetoothClient.close();
                bluetoothClient = null;
            }
        } catch (Exception ex) {
            MyLog.error(ex);
        }
    }

    /**
     * True when the trimmed reply starts with "OK" in any case: "ok, 3" gives true.
     */
    public boolean isNav(String cmd) {
        return (cmd.trim().toUpperCase().indexOf("OK") == 0);
    }

    /**
     * Case-insensitive prefix test: " image_ok,10" gives true.
     */
    public boolean hasImage(String cmd) {
        return (cmd.trim().toUpperCase().indexOf("IMAGE_OK") == 0);
    }

    /**
     * Expects a split reply of exactly five fields whose last field is a positive note length,
     * e.g. {"a","b","c","d","120"} gives true. A non-numeric fifth field throws
     * NumberFormatException.
     */
    public boolean hasNote(String[] cmd) {
        return (cmd != null && cmd.length == 5
                && cmd[4].trim().length() > 0
                && Integer.valueOf(cmd[4].trim()) > 0);
    }

    /**
     *
     * @param len specify the byte length to be read
     * @return a length specified byte[]
     * @throws IOException
     */
    public byte[] readBytes(int len) throws IOException {
        // Blocks until len bytes are buffered, returns the first len and keeps the rest. With 10
        // bytes buffered and len 4, bytes 0 to 3 are returned and 6 remain. len 0 returns an empty
        // array without reading.
        MyLog.debug(String.format(Locale.US, "readBytes %d, size %d", len, queue_buf.size()));
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        byte[] res;
        if (len<=queue_buf.size()) {
            res=new byte[len];
            int bs=queue_buf.size();
            byte[] buf=queue_buf.toByteArray();
            for (int i=0; i<len; i++) {
                res[i]=buf[i];
            }
            queue_buf = new ByteArrayOutputStream();
            queue_buf.write(buf, len, bs-len);
        } else {
            byte[] buf=new byte[BUF_READDATA];
            int sz;
            do {
                sz=is.read(buf);
                // A read of 0 bytes is retried. End of stream raises EOFException.
                while(sz<=0) { if (sz<0) throw new java.io.EOFException(); sz=is.read(buf); }
                queue_buf.write(buf, 0, sz);
                if (len>queue_buf.size()) {
                    try {
                        // Pauses 100 ms between reads while fewer than len bytes are buffered.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (len > queue_buf.size());
            // The buffer now holds at least len bytes, so this call takes the branch above.
            res=readBytes(len);
        }

        return res;
    }

    /**
     *
     * @return Return exactly one non-empty line from queue buffer
     * @throws IOException
     */
    public String readLine() throws IOException {
        // Splits on '\n' only, so a preceding '\r' stays in the result. The bytes are decoded with
        // the platform default charset.
        String res;
        int bs=queue_buf.size();
        byte[] buf=queue_buf.toByteArray();
        int p=-1;
        for (int i=0; i<bs; i++) {
            if (buf[i]=='\n') {
                p=i;
                break;
            }
        }
        if (p>=0) {
            queue_buf = new ByteArrayOutputStream();
            queue_buf.write(buf,p+1,bs-p-1);
            if (p>0) {
                byte[] r=new byte[p];
                for (int i=0; i<p; i++) {
                    r[i]=buf[i];
                }
                res=new String(r);
                return res;
            }
            // An empty line is dropped, and the next one is read.
            return readLine();
        }
        byte[] b=new byte[BUF_READDATA];
        int sz=is.read(b);
        while(sz<=0) { if (sz<0) throw new java.io.EOFException(); sz=is.read(b); }
        queue_buf.write(b, 0, sz);
        // Reads one more chunk, then retries until a non-empty line is complete.
        res=readLine();
        return res;
    }

    /**
     *
     * @param bytes_length of the length
     * @return return a byte[], otherwise when exception, return null
     */
    public byte[] readImage(int bytes_length) {
        // Returns null when fewer than bytes_length bytes arrive or the read fails.
        byte[] bytes = null;
        try {
			bytes = readBytes(bytes_length);
		} catch (Exception e) {
			MyLog.error(e);
		}
        return bytes;
    }

    /**
     * Send a run command to the remote server
     * @param isBell sent with this property, or not?
     * @return true on success, else false
     */
    public boolean runFile(boolean isBell) {
        // Sends "RUN,1\n" with no space, unlike sendRunCommand's "RUN, 1\n".
        String cmd = String.format(Locale.US, "RUN,%d\n", (isBell ? 1 : 0));
        return send(cmd);
    }

    /**
     * Read the slide notes for the current slide
     *
     * @param notesLength
     *            , length of the note
     * @return the Notes in String, empty when reading fails
     */
    public String readNotes(int notesLength) {
        MyLog.debug("noteslength = " + notesLength);
        byte[] notes = null;
        String res = "<No Slide Notes>";
        try {
            notes = readBytes(notesLength);
        } catch (Exception e) {
            MyLog.error(e);
            // A read failure returns an empty string rather than the placeholder.
            return "";
        }
        try {
            res = new String(notes, "UTF-8");

            // Every '\r' becomes '\n', so "\r\n" becomes two line breaks.
            res = res.replaceAll("\r", "\n");
        } catch (UnsupportedEncodingException e) {
            MyLog.error(e);
        }
        return res;
    }

    /**
     * Send a nav command to the remote server
     *
     * @param bJump
     * @param navcommand
     * @return true on success, else false
     */
    public boolean sendNavCommand(boolean bJump, String navcommand) {
        // For example, (true, "X") sends "X, 1\n".
        String cmd = String.format(Locale.US, "%s, %d\n", navcommand, (bJump ? 1 : 0));
        return send(cmd);
    }

    /**
     * Send a run command to the remote server
     * @param isBell
     * @return true on success, else false
     */
    public boolean sendRunCommand(boolean isBell) {
        String cmd = String.format(Locale.US, "RUN, %d\n", (isBell ? 1 : 0));
        return send(cmd);
    }

    /**
     * Send a jump to to the remote server
     * @param bJump
     * @param curtarget
     * @return true on success, else false
     */
    public boolean sendJumpToCommand(boolean bJump, int curtarget) {
        String cmd = String.format(Locale.US, "GOTO, %d, %d\n", (bJump ? 1 : 0), curtarget);
        return send(cmd);
    }

    /**
     * Send a end show to the remote server
     * @param bJump
     * @return true on success, else false
     */
    public boolean sendEndShowCommand(boolean bJump) {
        String cmd = String.format(Locale.US, "ENDSHOW, %d\n", (bJump ? 1 : 0));
        return send(cmd);
    }

    /**
     * Send a cache_clear to the remote server
     * @param bJump
     * @return true on success, else false
     */
    public boolean sendClearCacheCommand(boolean bJump) {
        String cmd = String.format(Locale.US, "CACHE_CLEAR, %d\n", (bJump ? 1 : 0));
        return send(cmd);
    }

    /**
     * Send a blank to the remote server
     * @param bJump
     * @param showBlank
     * @return true on success, else false
     */
    public boolean sendBlankScreenCommand(boolean bJump, boolean showBlank) {
        // The colour comes from settings and is 1 when unset.
        String cmd = String.format(Locale.US, "BLANK, %d, %d, %d\n", (bJump ? 1 : 0),
                mySettings.getInt(Constants.BLANK_COLOR, 0x00000001), (showBlank ? 1 : 0));
        return send(cmd);
    }

    /**
     * Send a shape command to the remote server
     * @param bJump
     * @param xpos
     * @param ypos
     * @param action
     * @return true on success, else false
     */
    public boolean sendShapeCommand(boolean bJump, float xpos, float ypos, int action) {
        // The action comes before the coordinates. Locale.US %f gives six decimals with '.', so
        // 0.5 becomes "0.500000".
        String cmd = String.format(Locale.US, "SHAPE, %d, %d, %f, %f\n", (bJump ? 1 : 0), action, xpos, ypos);
        return send(cmd);
    }

    /**
     *
     * @param bJump
     * @param xpos
     * @param ypos
     * @param action
     * @return true on success, else false
     */
    public boolean sendPointerCommand(boolean bJump, float xpos, float ypos, int action) {
        String cmd = String.format(Locale.US, "POINTER, %d, %d, %f, %f\n", (bJump ? 1 : 0), action, xpos, ypos);
        return send(cmd);
    }

    /**
     *
     * @param bJump
     * @param xpos
     * @param ypos
     * @param str
     * @return true on success, else false
     */
    public boolean sendLabelCommand(boolean bJump, float xpos, float ypos, String str) {
        // str is inserted as is, so a comma or newline in it changes the fields the server sees.
        String cmd = String.format(Locale.US, "LABEL, %d, %s, %f, %f\n", (bJump ? 1 : 0),str,xpos,ypos);
        return send(cmd);
    }

    /**
     * Send a clear to the remote server
     * @param bJump
     * @return true on success, else false
     */
    public boolean sendClearCommand(boolean bJump) {
        String cmd = String.format(Locale.US, "CLEAR, %d\n", (bJump ? 1 : 0));
        return send(cmd);
    }

    /**
     * Send a clientcap to the remote server
     * This command inform the remote server of the Clicker's client capabilities.
     * @param bJump
     * @return true on success, else false
     */
    public boolean sendClientCap(boolean bJump) {
        // Always reports capability version 1.1.
        String cmd = String.format(Locale.US, "CLIENTCAP, %d, 1.1\n", (bJump ? 1 : 0));
        return send(cmd);
    }

    /**
     * Send a loadfile to the remote server
     * @param bJump
     * @param path
     * @return true on success, else false
     */
    public boolean sendLoadFile(boolean bJump, String path) {
        // path is inserted as is, so a comma or newline in it changes the fields.
        String cmd = String.format(Locale.US, "LOADFILE, %d, %s\n", (bJump ? 1 : 0), path);
        return send(cmd);
    }

    /**
     * Send an image request to the remote server
     * @param bJump
     * @param slideIdx
     * @return true on success, else false
     */
    public boolean sendImageCommand(boolean bJump, int slideIdx) {
        String cmd = String.format(Locale.US, "IMAGE, %d, %d\n", (bJump ? 1 : 0), slideIdx);
        return send(cmd);
    }

    /**
     * Send a mouse_click command to the remote server
     * @param bJump
     * @param buttonNum
     * @return true on success, else false
     */
    public boolean sendMouseClickCommand(boolean bJump, int buttonNum) {
        String cmd = String.format(Locale.US, "MOUSE_CLICK, %d, %d\n", (bJump ? 1 : 0), buttonNum);
        return send(cmd);
    }

    /**
     * Send a mouse_movement to the remote server
     * @param bJump
     * @param offsetX
     * @param offsetY
     * @return true on success, else false
     */
    public boolean sendMouseMovementCommand(boolean bJump, float offsetX, float offsetY) {
        String cmd = String.format(Locale.US, "MOUSE_MOVEMENT, %d, %f, %f\n", (bJump ? 1 : 0), offsetX, offsetY);
        return send(cmd);
    }

    /**
     * Send a SCREENCAP to the remote server
     * @param bJump
     * @return true on success, else false
     */
    public boolean sendScreenCapCommand(boolean bJump) {
        String cmd = String.format(Locale.US, "SCREENCAP, %d\n", (bJump ? 1 : 0));
        return send(cmd);
    }

    /**
     * Main command loop, implemented by subclasses
     */
    public abstract void commandLoop();

    /**
     * @return index of the '\n' of the first "\r\n", -1 if invalid
     */
    protected int findRN(byte[] b) {
        // For example, {'a','\r','\n'} gives 2. A trailing lone '\r' or a null array gives -1.
        if (b != null) {
            for (int i = 0; i < b.length; i++)
                if (b[i] == (byte) '\r') {
                    if (i + 1 < b.length && b[i + 1] == (byte) '\n')
                        return i + 1;
                }
        }
        return -1;
    }
}
