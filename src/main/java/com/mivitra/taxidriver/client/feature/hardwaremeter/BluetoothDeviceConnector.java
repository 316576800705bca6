/*
 * Keeps one Bluetooth serial link to a meter. connect() moves the state from none to connecting
 * and starts a thread that opens the socket, publishes it and then reads lines, while
 * sendAsciiMessage() writes from the caller's thread. The socket, its output stream and the state
 * are set only under the object's lock. After connecting, the thread checks the state again, so a
 * disconnect() made in the meantime wins. Each outcome reaches the MessageHandlerImpl as a
 * callback, and lost() reports a drop only while the socket it was given is still the current one.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareStateEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The Bluetooth link to the Pulsar meter: an RFCOMM socket on the serial port profile (SPP).
 * Commands go out as ASCII text ended by a carriage return ("|CE\r"); the meter's replies come
 * back as lines ended by CR and/or LF ("|AK\r\n"), each reported as one received text. connect()
 * works on its own thread, which then reads until the link closes; the news reaches the
 * MessageHandlerImpl (see there for the codes).
 */
public class BluetoothDeviceConnector {
    /**
     * mState is volatile so getState() can read it without the lock, while every write happens
     * under the lock.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final MessageHandlerImpl mMessageHandler;
    private final String mAddress;
    /**
     * Starts as the address and is replaced by the device's Bluetooth name once the link thread
     * reads it.
     */
    private volatile String mName;
    private volatile int mState = STATE_NONE;
    private BluetoothSocket mSocket;
    private OutputStream mOutput;

    public BluetoothDeviceConnector(MessageHandlerImpl messageHandler, String address) {
        mMessageHandler = messageHandler;
        mAddress = address;
        mName = address;
    }

    public synchronized void connect() {
        // A new attempt starts only from the closed state; calls made while connecting or
        // connected return without effect.
        if (mState != STATE_NONE) {
            return;
        }
        mState = STATE_CONNECTING;
        new Thread(this::run, "PulsarMeterLink").start();
    }

    public void disconnect() {
        BluetoothSocket socket;
        synchronized (this) {
            // The socket is taken and cleared under the lock and closed outside it; the reader's
            // blocking read then fails, and its lost() call finds mSocket changed and stays
            // silent.
            socket = mSocket;
            mSocket = null;
            mOutput = null;
            // Setting none while an attempt is still connecting makes the link thread close its
            // fresh socket once socket.connect() returns.
            mState = STATE_NONE;
        }
        // Only a published link posts the closed event (state 0 with the name); cancelling an
        // attempt still in progress posts nothing here.
        if (socket != null) {
            close(socket);
            mMessageHandler.onOther(new HardwareStateEvent(STATE_NONE, mName));
        }
    }

    public void sendAsciiMessage(String message) {
        // The CR terminator is added here, so a caller passes "|CE" and the meter receives the
        // bytes of "|CE\r".
        byte[] bytes = (message + "\r").getBytes(StandardCharsets.US_ASCII);
        OutputStream output;
        BluetoothSocket socket;
        synchronized (this) {
            // Snapshot under the lock, with the write done outside it so a slow write does not
            // hold up disconnect(); while not connected the message is dropped without a callback.
            output = mState == STATE_CONNECTED ? mOutput : null;
            socket = mSocket;
        }
        if (output == null) {
            return;
        }
        try {
            // Locking on the stream keeps two senders from interleaving their bytes.
            synchronized (output) {
                output.write(bytes);
                output.flush();
            }
            mMessageHandler.onSent(bytes);
        } catch (IOException e) {
            // A failed write tears the link down only if the socket captured above is still the
            // current one.
            lost(socket);
        }
    }

    public int getState() {
        return mState;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    /** The link thread: connects, then reads the meter's lines until the link closes. */
    private void run() {
        BluetoothSocket socket = null;
        InputStream input;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(mAddress);
            // The Bluetooth name replaces the address when the system knows it, so the connecting
            // callback can already carry the name.
            if (device.getName() != null) {
                mName = device.getName();
            }
            mMessageHandler.onConnecting(mName);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Discovery is cancelled before connecting because a running scan slows down RFCOMM
            // connection attempts.
            adapter.cancelDiscovery();
            socket.connect();
            input = socket.getInputStream();
            synchronized (this) {
                // disconnect() ran during the blocking connect, so the new socket is closed and
                // nothing is reported.
                if (mState != STATE_CONNECTING) {
                    close(socket);
                    return;
                }
                mSocket = socket;
                mOutput = socket.getOutputStream();
                mState = STATE_CONNECTED;
            }
        } catch (IOException | RuntimeException e) {
            if (socket != null) {
                close(socket);
            }
            synchronized (this) {
                mState = STATE_NONE;
            }
            mMessageHandler.onConnectFailed();
            return;
        }
        mMessageHandler.onConnected(mName);
        StringBuilder line = new StringBuilder();
        byte[] buffer = new byte[256];
        try {
            int count;
            while ((count = input.read(buffer)) != -1) {
                for (int i = 0; i < count; i++) {
                    // Each byte maps to a char from 0 to 255; CR, LF or CRLF end a line and empty
                    // lines are skipped, so "|AK\r\n" yields one "|AK". Text after the last
                    // terminator is dropped when the stream ends.
                    char c = (char) (buffer[i] & 0xff);
                    if (c == '\r' || c == '\n') {
                        if (line.length() > 0) {
                            mMessageHandler.onReceived(line.toString());
                            line.setLength(0);
                        }
                    } else {
                        line.append(c);
                    }
                }
            }
        } catch (IOException ignored) {
        }
        // End of stream or a read error: reported as lost unless disconnect() has already cleared
        // this socket.
        lost(socket);
    }

    /** The link broke while open (not closed by disconnect()). */
    private void lost(BluetoothSocket socket) {
        synchronized (this) {
            // The identity check turns reports about an old socket into no-ops, for example a
            // failed write that races with disconnect().
            if (socket == null || mSocket != socket) {
                return;
            }
            mSocket = null;
            mOutput = null;
            mState = STATE_NONE;
        }
        close(socket);
        mMessageHandler.onConnectionLost();
    }

    private static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
