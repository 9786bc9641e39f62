/*
 * Opens a TCP link to a printer host and sends and receives raw bytes over it. Port 9100 is
 * reached through a non-blocking SocketChannel with a three-second connect timeout and is written
 * through that channel, while every other port uses a plain blocking Socket and its streams. The
 * socket, channel and streams are shared fields that createSocket sets and clearSocket releases.
 * write and read are synchronized on the instance, so calls from several threads do not
 * interleave. isConnected may start a thread that, for port 4000 only, releases the socket if it
 * has dropped.
 */
package selvilor;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;

public class SocketSDK
{
    /**
     * Null until createSocket succeeds, and it stays null if that fails. read and the stream path
     * of write check it through getConnectedToPos before touching the streams.
     */
    public   Socket         socket            = null;
    /**
     * Set only for port 9100. write and read use it on that port, and clearSocket shuts it down
     * before it handles the streams.
     */
    private  SocketChannel  socketChannel     = null;
    private  InputStream    inputStream       = null;
    private  OutputStream   outputStream      = null;
    /**
     * Wraps outputStream. The stream path of write sends through it and flushes after each chunk.
     */
    private  DataOutputStream bufOutPutStream = null;

    private static final String  LOG_TAG      = "SNBC_SOCKET_SDK";
    private static final int     POSPORT      = 9100;
    private static final int     STATEPORT    = 4000;
    private static final int     POSOKSTATE   = 0x14;
    /**
     * Chunk size for stream writes: a payload of this many bytes or more is sent in pieces of
     * exactly this size, plus a remainder.
     */
    private static final int     MAX_DATA_LENGTH = 4096;

    private String  dstName                   = null;

    private int     dstPort                   = 0;

    /**
     * Set by isConnected and getConnectedToPos.
     */
    private boolean connectedToPos            = false;

    private byte[]  posState                  = new byte[1];

    private boolean ThreadFlg                 = false;

    /**
     * Stores the target and then connects at once. The result of createSocket is dropped, so a
     * caller learns of a failed connect only through getConnectedToPos or isConnected.
     */
    public SocketSDK(String dstName, int dstPort)
    {
        Log.d(LOG_TAG, "constructor dstName: " + dstName +  " dstPort: " + dstPort);

        this.dstName = dstName;

        this.dstPort = dstPort;

        createSocket(dstName, dstPort);
    }

    /*创建Socket对象*/
    public boolean createSocket(String dstName, int dstPort)
    {
        try
        {
            // Port 9100 goes through openPortForWrite, so its connect is bounded by 3000 ms. Other
            // ports use the Socket constructor, which blocks until it connects or fails.
            if (dstPort == POSPORT)
            {
                socketChannel = openPortForWrite(dstName, dstPort, 3000);
                // openPortForWrite returns null on failure, so this line throws and the catch
                // below leaves socket and the streams null.
                socket = socketChannel.socket();
            }
            else
            {
                socket = new Socket(dstName, dstPort);
            }
            // Both paths end with a single socket whose streams are taken here, so read and
            // clearSocket work the same way for either port.
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            bufOutPutStream = new  DataOutputStream(outputStream);
        }  
        catch (Exception e)  
        {  
            Log.e(LOG_TAG, "error in createSocket(String dstName, int dstPort) method");
            e.printStackTrace(); 
        }
        // Any exception above has been logged and swallowed, so this return value, recomputed from
        // the socket's state, is the only sign of failure.
        return getConnectedToPos();
    }

    public boolean isConnected()
    {
        try
        {
            // When the socket is open and connected, the flag is set and a
            // CheckSocketConnectionState thread is started. Otherwise the flag keeps its last
            // value. A null socket throws here, and the method returns false.
            if (!socket.isClosed() && socket.isConnected())
            {
                connectedToPos = true;
                Log.e(LOG_TAG, "Socket dstName: " + dstName +  " dstPort: " + dstPort +  "处于活跃状态");
                new CheckSocketConnectionState().start();
            }

        }
        catch  (Exception e)
        {
            Log.e(LOG_TAG, "error in createSocket(String dstName, int dstPort) method");
            e.printStackTrace();
            return false;
        }
        return connectedToPos;
    }

    /*获取当前Socket连接状态*/
    public boolean  getConnectedToPos(){
        // Reports healthy only when the socket exists, is open and connected, and neither half has
        // been shut down. The result is also stored in connectedToPos.
        if (socket == null || socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()){
            connectedToPos = false;
        }else{
            connectedToPos = true;
        }
        return  connectedToPos;
    }

    /*释放Socket所占用的资源*/
    public boolean clearSocket()
    {
        try
        {
            // For port 9100, the channel's input and output are shut down and the channel is
            // closed first.
            if(dstPort == POSPORT)
            {
                writeSocketClose(socketChannel);
            }

            // Only the first branch whose condition holds runs. Per java.net.Socket, closing a
            // socket's output or input stream also closes the socket itself.
            if (!socket.isOutputShutdown())
            {
                outputStream.close();
                Log.e(LOG_TAG, "Socket的输出缓冲区已关。");
            }
            else if (!socket.isInputShutdown())
            {
                inputStream.close();
                Log.e(LOG_TAG, "Socket的输入缓冲区已关。");
            }
            else if (!socket.isClosed())
            {
                socket.close();
                Log.e(LOG_TAG, "Socket已彻底关闭。");
            }
            Log.e(LOG_TAG, "Socket所占用的资源得到释放。");
        }
        catch  (Exception e)
        {
            // Reached when socket is null or a close throws. The method then returns false.
            Log.e(LOG_TAG, "Socket所占用的部分资源没有得到释放。");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /*创建num:9100的Socket对象*/
    private SocketChannel openPortForWrite(String host, int port,int timeout) {
        InetSocketAddress remote = new InetSocketAddress(host, port);
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open();
            // Non-blocking mode lets connect return at once, so the wait below can be bounded by
            // timeout.
            channel.configureBlocking(false);
            Log.e(LOG_TAG, "connect " + host + " beginning");
            boolean connection = channel.connect(remote);
            Log.e(LOG_TAG, "connect " + host + " succeed");

            if (!connection) {    /* wait for the connection until the timeout expires */
                long start = System.currentTimeMillis();
                long end = start + timeout;
                // Polls finishConnect in a busy loop and refreshes start on each pass. It stops
                // once the connection is done or timeout milliseconds have passed; with 3000, it
                // gives up about three seconds after the first poll.
                while (end > start) {
                    if (channel.finishConnect()) {
                        break;
                    }
                    start = System.currentTimeMillis();
                }
            }
            // A channel still unconnected after the wait is closed and null is returned.
            if (!channel.isConnected()) {
                channel.close();
                channel = null;
            }

        } catch (UnresolvedAddressException uae) {
        } catch (UnsupportedAddressTypeException uate) {
        } catch (SecurityException se) {
        } catch (AlreadyConnectedException ce) {
        } catch (IOException ioe) {
        }
        // The listed exceptions are swallowed, and whatever channel holds at that point is
        // returned.
        return channel;
    }

    private void writeSocketClose(SocketChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            // Both halves are shut down before the close. Any failure is only logged, and
            // clearSocket carries on.
            channel.socket().shutdownInput();
            channel.socket().shutdownOutput();
            channel.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "写Socket关闭发生例外");
        }
    }

    private boolean writeData(byte[] data, int dataLen, int timeout) {
        boolean ret = true;
        // Copies data into a fresh buffer of dataLen bytes. put needs dataLen to be at least
        // data.length, which write meets by passing data.length.
        ByteBuffer sendedByteBuffer = ByteBuffer.allocate(dataLen);
        sendedByteBuffer.clear();
        sendedByteBuffer.put(data);
        sendedByteBuffer.rewind();
        try {
            // The deadline is at least five seconds: a timeout of 3000 becomes 5000, while 30000
            // stays 30000. The non-blocking channel may take only part of the buffer per call, so
            // the loop keeps writing until the buffer is empty or the deadline passes. Any bytes
            // left over give false.
            long end = System.currentTimeMillis() + (timeout < 5000 ? 5000 : timeout);
            while (sendedByteBuffer.hasRemaining() && end >= System.currentTimeMillis()) {
                socketChannel.write(sendedByteBuffer);
            }
            /**
             * 发送数据超时
             */
            if (sendedByteBuffer.hasRemaining()) {
                ret = false;
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    public synchronized boolean write(byte[] data)
    {
        int len = data.length;
        int packageSize = MAX_DATA_LENGTH;
        int packageCount = len / packageSize;

        // Port 9100 skips the connection check and hands the whole array to writeData. The timeout
        // grows by 10 s for each started 10240 bytes: 5000 bytes gives (0+1)*10000 = 10000 ms, and
        // 25000 bytes gives (2+1)*10000 = 30000 ms.
        if (dstPort == POSPORT) {
            /*10KB以内，10秒延时,依次递增*/
            return writeData(data, len, ((len / 10240) + 1) * 10000);
        }

        if(!getConnectedToPos() || outputStream == null )
        {
            Log.e(LOG_TAG,"当前Socket已经关闭或输出缓冲区不存在");
            return  false;
        }

        // A payload shorter than MAX_DATA_LENGTH goes out in one write and one flush.
        if (packageCount == 0)
        {
            try
            {
                bufOutPutStream.write(data);
                bufOutPutStream.flush();
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "error in write method");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        // len now holds the tail after the whole chunks. For 10000 bytes, packageCount is 2, the
        // chunks start at offsets 0 and 4096, and a 1808-byte tail starts at 8192. For exactly
        // 4096 bytes there is one chunk and no tail.
        len = len % packageSize;

        int off = 0;

        for (int i = 0; i < packageCount; i++)
        {
            off = i * packageSize;
            try
            {
                bufOutPutStream.write(data, off, packageSize);
                bufOutPutStream.flush();
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "error in write method");
                e.printStackTrace();
                return false;
            }
        }
        if (len > 0)
        {
            // off still holds the last chunk's start, so adding one chunk gives packageCount *
            // MAX_DATA_LENGTH, which is where the tail begins.
            off = off + packageSize;
            try
            {
                outputStream.write(data, off, len);
                bufOutPutStream.flush();
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "error in write method");
                e.printStackTrace();
                return false;
            }
        }

        return true;
       }


    /*从InputStream中读取数据到data数组,返回值含义：-1为出错或流结束；0为关闭；>0为读取数据的长度*/
    public synchronized int read(byte[] data){
        // Checked on every call, so a socket released by clearSocket or by the monitor thread
        // reads as 0 without the stream being touched.
        if(!getConnectedToPos() || inputStream == null ){
            Log.e(LOG_TAG,"当前Socket已经关闭或输出缓冲区不存在");
            return 0;
        }
        int len = -1;
        try
        {
            // Port 9100's channel writes without blocking, but its stream reads only in blocking
            // mode.
            if (dstPort == POSPORT)
            {
                socketChannel.configureBlocking(true);
            }
            // Blocks until at least one byte arrives, the stream ends or an error occurs. The
            // length of data caps the count.
            len = inputStream.read(data);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "error in read method");
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // The finally block puts the channel back in non-blocking mode even after a failed
                // read, so later writeData calls keep their non-blocking loop.
                if (dstPort == POSPORT)
                {
                    socketChannel.configureBlocking(false);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return len;
    }

    /* 将InputStream转换成byte数组 */
    private static byte[] inputStreamToByte(InputStream is) throws Exception       {
            // Polls available up to 50 times with no pause between polls, and returns null if it
            // stays zero. Otherwise it reads once into an array of exactly that size.
            int l = 0;
            int count = 0;
            while (l == 0)
            {
                l = is.available();
                count++;
                if (count >= 50)
                {
                    return null;
                }
            }
            byte[] data = new byte[l];
            is.read(data);
            return data;
    }

    /**
     * Started from isConnected. It checks once and then the thread ends, and it acts only when the
     * port is 4000.
     */
    private class CheckSocketConnectionState extends Thread
    {

        public void run() {

            if (dstPort == STATEPORT)
            {
                Log.e(LOG_TAG, "Socket状态监控线程启动");

                // Runs only when the socket is already gone at thread start, and cleans up once.
                if (socket == null || socket.isClosed() || !socket.isConnected())
                {
                    connectedToPos = false;
                    Log.e(LOG_TAG, "Socket不存在或已经断开连接，程序将保证Socket所占用的资源得到释放。");
                    clearSocket();
                    Log.e(LOG_TAG, "Socket状态监控线程关闭");
                }
            }
           
        }
    }
}
