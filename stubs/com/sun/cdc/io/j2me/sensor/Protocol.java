/*
 * Stand-in for the phone's accelerometer, which no served package offers. MicroEmulator's
 * Connector.open("sensor:...") hands out this connection. While a listener is set, every line
 * typed on standard input with three numbers "x y z" is one sample; it stops at end of input.
 */
package com.sun.cdc.io.j2me.sensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connection;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface, SensorConnection, Runnable {

    private volatile DataListener listener;

    private Thread reader;

    public Connection openPrim(String name, int mode, boolean timeouts) {
        return this;
    }

    /**
     * bufferSize is ignored and one sample arrives per call; JSR-256 rejects a bufferSize below 1.
     */
    public synchronized void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
        if (reader == null) {
            reader = new Thread(this, "accelerometer");
            reader.setDaemon(true);
            reader.start();
        }
    }

    public void removeDataListener() {
        listener = null;
    }

    public void close() {
        listener = null;
    }

    public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] axes = line.trim().split("\\s+");
                DataListener current = listener;
                if (axes.length != 3 || current == null) {
                    continue;
                }
                try {
                    current.dataReceived(this, new Data[] { axis(axes[0]), axis(axes[1]), axis(axes[2]) }, false);
                } catch (NumberFormatException e) {
                    // not a sample: ignored
                }
            }
        } catch (IOException e) {
            // standard input is gone: no more samples
        }
    }

    private static Data axis(String text) {
        final double[] value = { Double.parseDouble(text) };
        return new Data() {
            public double[] getDoubleValues() {
                return value;
            }
        };
    }
}
