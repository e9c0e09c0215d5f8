/*
 * Runs a UDP echo loop on its own thread, bound on all local interfaces at the given port, sending
 * each datagram back to its sender. A receive timeout wakes the loop to re-check stopRun, which
 * another thread sets to stop it; the socket closes when the loop exits.
 */
package com.tortavo.Model;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPRecvEcho extends Thread{

    public int port, socketTimeout;
    public volatile boolean stopRun = false;
    /**
     * Receive buffer size; longer datagrams are cut to this many bytes.
     */
    public int packetSize = 1024;
    public UDPRecvEcho(int port, int socketTimeout)
    {
        this.socketTimeout = socketTimeout;
        this.port = port;
    }

    /**
     * Counts bytes before the first zero, e.g. {65, 66, 0, 67} gives 2; with no zero it gives the
     * full length, and null or empty gives 0.
     */
    public int getValidLength(byte[] recvBuf)
    {
        int length=0;
        if(recvBuf!=null && recvBuf.length!=0)
        {
            for(int i=0;i<recvBuf.length;i++)
            {
                if(recvBuf[i] == 0) return i;
            }
            length=recvBuf.length;
        }
        return length;
    }

    // Sends every received datagram straight back to its sender until stopped.
    @Override
    public void run() {
        super.run();
        // Clears any earlier stop request, so a stop set before run begins has no effect.
        stopRun = false;
        InetAddress myIp;
        try {
            myIp = InetAddress.getByName("0.0.0.0");
        } catch (UnknownHostException e) {
            e.getMessage();
            return;
        }
        DatagramSocket recvSocket = null;
        try {
            recvSocket = new DatagramSocket(port, myIp);
            // The timeout makes receive return periodically so stopRun is re-checked; zero would
            // block indefinitely.
            recvSocket.setSoTimeout(socketTimeout);
        } catch (SocketException e) {
            Log.e("UDPRecvEcho", "cannot bind UDP port " + port, e);
            return;
        }
        byte[] recvBuf = new byte[packetSize];
        DatagramPacket udpPacket = new DatagramPacket(recvBuf, recvBuf.length);
        while (!stopRun)
        {
            try {
                recvSocket.receive(udpPacket);
                // After receive the packet holds the sender's address and port, so the same bytes
                // go straight back.
                recvSocket.send(udpPacket);
                int len = udpPacket.getLength();
                String recvString = new String(udpPacket.getData(),0, getValidLength(udpPacket.getData()));
            }
            catch(SocketException e)
            {
                e.getMessage();
                break;
            }
            catch (IOException e) {
                String msgInfo = e.getMessage();
                if(msgInfo!=null)
                {
                    // Only a timeout with this exact message keeps looping; any other I/O error,
                    // or one without a message, ends the loop.
                    if(msgInfo.equals("Poll timed out"))
                    {
                        continue;
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
        }
        recvSocket.close();
    }
}
