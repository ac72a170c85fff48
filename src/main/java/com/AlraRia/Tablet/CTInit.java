/*
 * Brings the device's network up before the app talks to its server, and can wake the server with
 * a Wake-on-LAN broadcast. connectionInit picks a path from the start type and the current
 * Ethernet and Wifi state, then either sends the wake packet at once or runs startWiFi in the
 * background. startWiFi waits up to twice ten seconds for Wifi, then sends the wake packet if the
 * start type asks for it and shows a dialog on the calling screen. All state is static, so each
 * call to connectionInit replaces the context, start type and task handles left by the previous
 * call.
 */
package com.AlraRia.Tablet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Static helper that brings the network up for the app and, for START_WOL, wakes the server
 * with a Wake-on-LAN packet.
 */
public class CTInit {

    /**
     * Read again in startWiFi.onPostExecute, after the wait, to decide whether the wake packet
     * still has to be sent.
     */
    static int mInitType;
    static WifiManager wifi;
    static ConnectivityManager connManager;

    static AsyncTask<Void, String, Boolean> startWifiTask;
    static AsyncTask<Void, Void, Void> wakeTask;
    /**
     * Deadline in elapsedRealtime milliseconds, reset at the start of each of the two waits in
     * waitForWifi.
     */
    static long timeOut;

    static Context mCtxt;

    public CTInit () {
    }

    /**
     * WIFI_OFF always waits for Wifi. START_WOL acts only when system sleep is enabled: it wakes
     * at once if Ethernet or Wifi is connected, otherwise it waits for Wifi first. CT_NOT_FOUND
     * waits for Wifi only when neither is connected. Other values do nothing.
     */
    public static void connectionInit(Context ctxt, int startType) {
        // The background tasks later cast this context to ViewByRoom, so the caller must be that
        // activity or the cast fails when the task finishes.
        mCtxt = ctxt;
        mInitType = startType;
        wifi = (WifiManager)mCtxt.getSystemService(Context.WIFI_SERVICE);
        connManager = (ConnectivityManager) mCtxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        switch (mInitType) {
            case ViewByRoom.WIFI_OFF: {
                startWifiTask = new startWiFi().execute();
                break;
            }
            case ViewByRoom.START_WOL: {
                // getNetworkInfo(TYPE_ETHERNET) can return null where that network type does not
                // exist, so it is checked before isConnected(); TYPE_WIFI is used unchecked.
                if (ViewByRoom.isSystemSleepEnabled && ((connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnected())
                        || connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())) {
                    // The packet goes out on its own task, so this call returns without waiting
                    // for the send.
                    sendWOL ();
                }
                else if (ViewByRoom.isSystemSleepEnabled && !connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    startWifiTask = new startWiFi().execute();
                }
                break;
            }
            case ViewByRoom.CT_NOT_FOUND: {
                // Only bring up Wifi when neither Ethernet nor Wifi is connected
                if (!((connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnected())
                        || connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())) {
                    startWifiTask = new startWiFi().execute();
                }
                break;
            }
        }
    }

    private static class startWiFi extends AsyncTask<Void, String, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean connected = true;
            // On an emulator the wait is skipped and the result counts as connected.
            if (!ViewByRoom.emulator) {
                connected = waitForWifi();
            }
            return connected;
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            super.onPostExecute(connected);
            // Cleared on both outcomes, whether or not Wifi came up.
            ViewByRoom.startWifi = false;
            if (connected == false) {
                ((ViewByRoom)mCtxt).showDialog(mCtxt.getString(R.string.CheckWifi), View.GONE, "");
            }
            else {
                if (mInitType == ViewByRoom.START_WOL) {
                    sendWOL();
                }
                ViewByRoom.zoneStatusChangeTest = "";
                ((ViewByRoom)mCtxt).showDialog(mCtxt.getString(R.string.connecting) + " " + ViewByRoom.serverIP, View.VISIBLE, mCtxt.getString(R.string.ChangeSetting));
            }
        }
    }


    /**
     * Waits in two phases, each up to 10000 ms and polling every 100 ms: first for the Wifi radio
     * to report enabled, then for the Wifi network to report connected. When wifiAutoOn is false
     * neither loop runs, the deadline has not passed, and the method returns true without checking
     * the network.
     */
    private static boolean waitForWifi () {
        boolean connected = false;
        boolean wifiEnabled = true;
        if (ViewByRoom.wifiAutoOn) {
            wifi.setWifiEnabled(true);
        }
        timeOut = SystemClock.elapsedRealtime() + 10000;
        while (ViewByRoom.wifiAutoOn && wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED &&
                    SystemClock.elapsedRealtime() < timeOut) {
            try {
                Thread.sleep(100);
            } catch (Exception e1) { }
        }
        // Only the clock decides here, so a radio that comes up at the very end of the first wait
        // still counts as a timeout.
        if (SystemClock.elapsedRealtime() >= timeOut) {
            wifiEnabled = false;
            Log.i("WIFI", "Timed out waiting for Wifi Enabled");
        }
        if (wifiEnabled) {
            timeOut = SystemClock.elapsedRealtime() + 10000;
            try {
                while (!ViewByRoom.emulator && ViewByRoom.wifiAutoOn &&
                        !connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() &&
                        SystemClock.elapsedRealtime() < timeOut) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // Any exception while polling ends the wait and reports not connected.
                return connected;
            }
            if (SystemClock.elapsedRealtime() >= timeOut) {
                Log.i("WIFI", "Timed out waiting for Wifi isConnected()");
            } else {
                connected = true;
            }
        }
        return connected;
    }

    private static void sendWOL () {
        wakeTask = new sendWake().execute();
    }

    /**
     * Expects twelve hex digits with no separators, two per byte; for example "001122334455" gives
     * the bytes 00 11 22 33 44 55. A short string, a null string or a non-hex pair stops parsing
     * there, and the remaining bytes stay zero.
     */
    private static byte[] getMacBytes(String str) {
        byte[] bytes = new byte[6];

        for(int i = 0; i < bytes.length; i++){
            try {
                bytes[i] = (byte)Integer.parseInt(str.substring(i*2, i*2+2), 16);
            }
            catch (Exception e) {
                break;
            }
        }
        return bytes;
    }

    private static class sendWake extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int i;
            byte[] macBytes = getMacBytes(ViewByRoom.wolMacAddr);
            // Six bytes of 0xff followed by the MAC repeated sixteen times: 6 + 16 * 6 = 102
            // bytes, the standard Wake-on-LAN magic packet.
            byte[] bytes = new byte[6 + 16 * macBytes.length];

            for (i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }
            // Each step writes one copy of the MAC; i runs 6, 12, ... 96, giving sixteen copies.
            for (i = 6; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }

            try {
                // Broadcast to every host on the local network on UDP port 9, the usual
                // Wake-on-LAN port.
                DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName("255.255.255.255"), 9);
                DatagramSocket socket = new DatagramSocket();
                try {
                    socket.send(packet);
                } finally {
                    // The socket is closed even when send throws; the error itself is only
                    // printed.
                    socket.close();
                }

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
