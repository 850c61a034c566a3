/*
 * Receives image frames from a device, queues each one with an angle computed from three axis
 * values, and hands the frames to a frame listener. While recording, it also passes them to an
 * AvcEncoder that writes a file. connect starts a decode thread and a UDP receive thread. The
 * receiver reassembles packets into avFrameQueue, and the decode thread drains that queue to the
 * registered callbacks. startRecording adds a third thread that drains avRecordingFrameQueue,
 * which the receivers fill only while isRecording is true and empty otherwise. A TCP receiver
 * class parses header-framed frames from a socket into the same queues, and disconnect and
 * stopRecording block, polling every 30 ms, until their threads have terminated.
 */
package com.elvadex.zuodian.mytcpsocket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.elvadex.zuodian.tools.AxisRotate;
import com.elvadex.zuodian.tools.Configuration;
import com.elvadex.zuodian.tools.ConvertUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

public class TcpVideoClient {
    private String hostIP;
    private int port;
    /**
     * Volatile because the UDP receive thread sets it true when it queues a frame and false in
     * close(), while other threads read it through isConnected.
     */
    private volatile boolean connect = false;
    /**
     * Read by the decode and recording threads; while it is true they leave frames in their queues
     * and sleep 33 ms per loop.
     */
    private boolean isPausePlay;
    /**
     * Frames waiting for the decode thread; a receive thread appends to the tail and
     * ThreadDecodeVideo removes from the head.
     */
    AVFrameQueue avFrameQueue=new AVFrameQueue();
    private boolean isRecording = false;
    private boolean isPlaying = false;
    /**
     * Second copy of each received frame for the recording thread; the receivers clear it whenever
     * isRecording is false, so frames build up here only while recording.
     */
    AVFrameQueue avRecordingFrameQueue = new AVFrameQueue();
    ThreadReceiveVideo2 threadReceiveVideo2;
	ThreadDecodeVideo threadDecodeVideo;
	ThreadRecordingVideo threadRecordingVideo;
    /**
     * Both listeners may be null; every use below checks for null before calling.
     */
    protected IYUVCallback mYUVCallback = null;
    protected IPlayStateCallback mPlayStateCallback = null;

    /**
     * Does nothing unless PlayState reports playing. Each thread is created only when its field is
     * null, so a repeat call while connected just replaces hostIP and port, which only the TCP
     * receiver reads when it opens a socket.
     */
    public synchronized void connect (String ip, int port) {
        if(PlayState.getInstance().isPlaying()) {
            this.hostIP = ip;
            this.port = port;
            if (this.threadDecodeVideo == null) {
                this.threadDecodeVideo = new ThreadDecodeVideo();
                this.threadDecodeVideo.startThread();
            }

            if (this.threadReceiveVideo2 == null) {
                this.threadReceiveVideo2 = new ThreadReceiveVideo2();
                this.threadReceiveVideo2.startThread();
            }
        }
    }
    /**
     * Guards threadRecordingVideo and isRecording so start and stop cannot interleave; it is
     * separate from the object monitor used by connect and disconnect.
     */
    ReentrantLock recordingLocker = new ReentrantLock();
    /**
     * If a recording thread already exists the call is ignored, including the new path;
     * isRecording is set only after the thread starts, so the receivers begin copying frames from
     * then on.
     */
    public void startRecording(String recordingPath) {
        recordingLocker.lock();
        try {
            if (this.threadRecordingVideo == null) {
                this.threadRecordingVideo = new ThreadRecordingVideo(recordingPath);
                this.threadRecordingVideo.startThread();
                this.isRecording = true;
            }
        }finally {
            recordingLocker.unlock();
        }
    }
    public void stopRecording(){
        recordingLocker.lock();
        try {
            if (this.threadRecordingVideo != null) {
                this.threadRecordingVideo.stopThread();
            }
            // stopThread is repeated every 30 ms until the thread reports TERMINATED, so when this
            // loop ends the encoder has been released and the file renamed by the thread's run().
            while (this.threadRecordingVideo != null && this.threadRecordingVideo.getState() != Thread.State.TERMINATED) {
                this.threadRecordingVideo.stopThread();
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Cleared only after the thread has ended, so leftover frames cannot reach the encoder
            // of a later recording.
            this.avRecordingFrameQueue.removeAll();
            this.threadRecordingVideo = null;
            this.isRecording = false;
        }finally {
            recordingLocker.unlock();
        }
    }

    /**
     * Stops the decode thread first and then the receive thread, waiting for each to terminate; a
     * running recording thread is left alone and needs stopRecording.
     */
    public synchronized void disconnect() {
        if (this.threadDecodeVideo != null) {
            this.threadDecodeVideo.stopThread();
        }

        while (this.threadDecodeVideo != null && this.threadDecodeVideo.getState() != Thread.State.TERMINATED) {
            this.threadDecodeVideo.stopThread();

            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.threadDecodeVideo = null;


        // For the receiver, stopThread is called only inside the wait loop; if the thread has
        // already ended, the field is simply cleared.
        while (this.threadReceiveVideo2 != null && this.threadReceiveVideo2.getState() != Thread.State.TERMINATED) {
            this.threadReceiveVideo2.stopThread();

            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.threadReceiveVideo2 = null;

    }
    // UDP packet header (28 bytes): bytes 0-1 are 0x55 0xAA, offset+2 frame id, offset+3 last-packet
    // flag, offset+4 packet number, offset+5 snap flag, offset+8 packet length, offset+12..23 axis
    // data (last packet only)
    private class ThreadReceiveVideo2 extends BaseThread {
        private DatagramSocket ds = null;

        public void stopThread() {
            super.stopThread();
        }

        /**
         * Sends the same command to SERVER_IP and to SERVER_IP2 on port 7080, from the socket on
         * which the frames are then received.
         */
        private synchronized void startVideo() {
            this.startVideo(Configuration.SERVER_IP);
            this.startVideo(Configuration.SERVER_IP2);
        }

        private synchronized void stopVideo() {
            this.stopVideo(Configuration.SERVER_IP);
            this.stopVideo(Configuration.SERVER_IP2);
        }

        /**
         * Returns silently before the socket exists; send failures are only printed, so an
         * unreachable server is not reported to the caller.
         */
        private synchronized void startVideo(String ip) {
            if (this.ds == null) {
                return;
            }
            try {
                byte[] sbuf = new byte[2];
                sbuf[0] = 32;
                sbuf[1] = 70;
                InetSocketAddress RemoteSocketAddr = new InetSocketAddress(ip, 7080);

                DatagramPacket dp = new DatagramPacket(sbuf, 0, 2, RemoteSocketAddr);
                ds.send(dp);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same as startVideo(String) except for the second command byte.
         */
        private synchronized void stopVideo(String ip) {

            if (this.ds == null) {
                return;
            }
            try {
                byte[] sbuf = new byte[2];
                sbuf[0] = 32;
                sbuf[1] = 55;
                InetSocketAddress RemoteSocketAddr = new InetSocketAddress(ip, 7080);

                DatagramPacket dp = new DatagramPacket(sbuf, 0, 2, RemoteSocketAddr);
                ds.send(dp);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Clearing connect here makes isConnected false whenever the receive loop restarts or
         * ends, until the next frame is queued.
         */
        private synchronized void close() {
            if (this.ds != null) {
                this.ds.close();
            }
            this.ds = null;
            connect = false;
        }

        /**
         * True only if every byte of subBytes matches sourceBytes from sourcePosi and the whole
         * pattern fits; an empty pattern returns true. Example: {1,2} against {9,1,2} matches at
         * position 1, but at position 2 it runs off the end and returns false.
         */
        public boolean isEqual(byte[] subBytes, byte[] sourceBytes, int sourcePosi) {
            boolean isQual = false;
            int size = subBytes.length;
            int souceSize = sourceBytes.length;
            for (int index = 0; index < size; index++) {
                int sourceIndex = sourcePosi + index;
                if (sourceIndex >= souceSize)
                    return isQual;

                if (subBytes[index] != sourceBytes[sourcePosi + index])
                    return isQual;
            }

            isQual = true;

            return isQual;
        }

        public void run() {
            System.gc();
            L.i("tcp", "===ThreadReceiveVideo start===");

            // Frames left from a previous run are dropped, so playback does not start with stale
            // images.
            avFrameQueue.removeAll();
            while (isRunning) {
                try {
                    final int MAX_IMAGE_BYTES = 1024 * 300;

                    // Both buffers hold 300 KB; each datagram lands in tempBytes and its payload
                    // is appended to frameBytes, so a frame longer than that makes arraycopy
                    // throw, which ends the inner loop and reopens the socket.
                    byte[] frameBytes = new byte[MAX_IMAGE_BYTES];
                    byte[] tempBytes = new byte[MAX_IMAGE_BYTES];
                    long id = System.currentTimeMillis() % 10000;
                    DatagramPacket dp = new DatagramPacket(tempBytes, tempBytes.length);
                    ds = new DatagramSocket();
                    // The 1 s receive timeout throws SocketTimeoutException, an IOException, so a
                    // silent device drops to the reconnect path below instead of blocking forever.
                    ds.setSoTimeout(1000);
                    startVideo();
                    // oldFrameId -1 means no packet has been seen yet; pktIndex counts packets of
                    // the current frame and frmDataIndex is the write position in frameBytes.
                    int oldFrameId=-1;
                    int pktIndex=0;

                    int frmDataIndex=0;
                    while (isRunning) {
                        try {


                            ds.receive(dp);
                            int offset= dp.getOffset();

                            // Datagrams without the two-byte marker are ignored and leave the
                            // frame state untouched.
                            if(dp.getData()[0]==0x55 && dp.getData()[1]==(byte) 0xaa){
                                int frameId=dp.getData()[offset+2]&0xff;
                                int lastPktFlag=dp.getData()[offset+3]&0xff;
                                int pktLength=ConvertUtil.byteArrayToInt(dp.getData(),offset+8);
                                if(oldFrameId==-1) {
                                    oldFrameId = frameId;
                                    pktIndex=0;
                                    frmDataIndex=0;
                                }
                                // A new frame id discards whatever was assembled for the previous
                                // frame, so a frame whose last packet was lost is never queued.
                                if(oldFrameId!=frameId){
                                    pktIndex=0;
                                    frmDataIndex=0;
                                }
                                oldFrameId=frameId;

                                //validate udp pack
                                if(pktLength!=dp.getLength()){
                                    // A packet whose header length disagrees with the received
                                    // length is dropped before it is counted, so the count falls
                                    // short and the frame is rejected at its last packet.
                                    continue;
                                }
                                int currentPktIndex=0;
                                int snap=0;
                                double axisAngle=0.0;

                                // The packet count, snap flag and axis values are read only from a
                                // frame's last packet; for earlier packets they stay zero and are
                                // not used.
                                if(lastPktFlag==0x01) {
                                    currentPktIndex = (tempBytes[offset + 4]&0xff);
                                    snap = tempBytes[offset + 5]&0xff;
                                    int axisX = ConvertUtil.byteArrayToInt(dp.getData(), offset + 12);

                                    int axisY = ConvertUtil.byteArrayToInt(dp.getData(), offset + 16);
                                    int axisZ = ConvertUtil.byteArrayToInt(dp.getData(), offset + 20);

                                    // The angle is computed with Y first, then X, then Z, the same
                                    // order as in the TCP receiver.
                                    axisAngle=AxisRotate.getInstance().getAngle(axisY,axisX,axisZ);
                                }

                                int pktHeaderSize=28;
                                int bytesRead = dp.getLength();
                                // dp was built without an offset, so getOffset() is 0 and pos is
                                // 28, the first payload byte after the header. Example: a
                                // 1428-byte datagram appends 1400 bytes to frameBytes.
                                int pos=offset+dp.getOffset()+ pktHeaderSize;
                                bytesRead=bytesRead- pktHeaderSize;
                                if (bytesRead > 0) {

                                    // A payload that starts with the same two bytes
                                    // checkJpegEnding requires at index 0 begins a new frame, so
                                    // earlier data is discarded and this packet is counted as the
                                    // first.
                                    if(tempBytes[pos]==(byte) 0xFF && tempBytes[pos+1]==(byte) 0xd8){
                                        frmDataIndex=0;
                                        pktIndex=0;
                                    }
                                    System.arraycopy(tempBytes, pos, frameBytes, frmDataIndex, bytesRead);
                                    frmDataIndex = frmDataIndex + bytesRead;
                                }
                                pktIndex++;


                                // Only a frame's last packet triggers the completeness checks;
                                // earlier packets just accumulate.
                                if(lastPktFlag!=0x01)
                                    continue;
                                int jpgEndIndex = checkJpegEnding(frameBytes, frmDataIndex);
                                // The frame is queued only if its trailer validates and the number
                                // of packets received equals the count carried in the last packet.
                                // Example: a frame sent in 3 packets arrives with pktIndex 3 and
                                // the byte at offset+4 equal to 3.
                                if (jpgEndIndex != 0 && pktIndex==currentPktIndex) {
                                    // The queued frame spans frameBytes up to jpgEndIndex, which
                                    // leaves out the trailer checked by checkJpegEnding.
                                    avFrameQueue.addLast(new AVFrame(System.currentTimeMillis(), axisAngle, frameBytes, 0, jpgEndIndex, snap));
                                    connect = true;
                                    if(isRecording) {
                                        avRecordingFrameQueue.addLast(new AVFrame(System.currentTimeMillis(), axisAngle, frameBytes, 0, jpgEndIndex, snap));
                                    }
                                    else {
                                        avRecordingFrameQueue.removeAll();
                                    }

                                } else {
                                    L.d("receive img udp",String.format("pkt count error: %d -> %d",currentPktIndex,pktIndex));
                                }
                                // frmDataIndex resets after every last packet, whether or not the
                                // frame was queued; pktIndex resets only on a new frame id or a
                                // start marker.
                                frmDataIndex=0;

                            }


                        } catch (java.io.IOException e) {
                            // Any failure, including the 1 s timeout, ends the inner loop after
                            // 100 ms; the outer loop then stops the stream and reopens the socket.
                            Thread.sleep(100);
                            break;
                        }
                        catch (Exception e) {
                            Thread.sleep(100);
                            break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The stop command must go out before close(), because both command methods return
                // early once ds is null.
                stopVideo();
				close();
                // The 3 s pause before reconnecting is skipped when isRunning is already false, so
                // disconnect does not wait for it.
                if(isRunning) {
					try {

						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

            }
            stopVideo();
            L.i("tcp", "===ThreadReceiveVideo exit===");

            this.close();


        }

    }

    /**
     * Reads a TCP byte stream in which each frame is preceded by an Axis-Info line and a
     * Content-Length header. It parses those headers, copies frame bodies that may span several
     * reads, and after a failure closes the socket and retries after 3 s while isRunning.
     */
    private class ThreadReceiveVideo extends BaseThread {
        public boolean isEqual(byte[] subBytes, byte[] sourceBytes, int sourcePosi) {
            boolean isQual=false;
            int size=subBytes.length;
            int souceSize=sourceBytes.length;
            for(int index=0;index<size;index++) {
                int sourceIndex=sourcePosi+index;
                if(sourceIndex>=souceSize)
                    return isQual;

                if(subBytes[index] != sourceBytes[sourcePosi + index])
                    return isQual;
            }

            isQual=true;

            return isQual;
        }

        public void run() {
            System.gc();
            L.i("tcp", "===ThreadReceiveVideo start===");

            avFrameQueue.removeAll();
            int bytesLength;
            DataInputStream dInput = null;
            Socket socket = null;
            // Header names are matched byte by byte with isEqual, so their exact spelling and
            // trailing space matter; jpegHeadBytes must appear right after the headers before a
            // frame is accepted.
            byte[] boundaryBytes = "Axis-Info: ".getBytes();
            byte[] lenBytes = "Content-Length: ".getBytes();
            byte[] jpegHeadBytes = new byte[]{-1, -40, -1, -32, 0, 16, 74, 70, 73, 70};
            while (isRunning) {
				byte[] frameBytes;
				try {

				    final int MAX_IMAGE_BYTES=1024*300;
                    final int MAX_FRAME_BYTES=1024*300;
                    final int MAX_RESPONSE_LENGHT = 1024*300 + 100;
					int contentLength = 0;

                    frameBytes = new byte[MAX_IMAGE_BYTES];
                    final byte[] tempBytes = new byte[MAX_IMAGE_BYTES];
					boolean axisDataFinded = false;
					boolean lenFinded = false;
					// Up to 100 unparsed bytes from the end of one read are kept here and
					// prepended to the next, so a header split across two reads is matched whole.
					byte[] tempResidual=new byte[100];
					byte[] tempBuf = new byte[tempResidual.length + MAX_FRAME_BYTES];


					double axisAngel=0.0;
                    socket = new Socket();

                    // The connection attempt times out after 2 s and uses whatever host and port
                    // connect() last stored.
                    socket.connect(new InetSocketAddress(hostIP, port), 2000);
                    dInput = new DataInputStream(socket.getInputStream());

					int offset = 0;
					int skipIndex=0;
                    int residual=0;
                    while (isRunning) {
                        try {
                            bytesLength = dInput.read(tempBytes);
                            // As soon as TCP data arrives, the UDP receiver is told to stop, so
                            // its frames no longer mix into avFrameQueue.
                            if(bytesLength>0 && threadReceiveVideo2!=null){
                                threadReceiveVideo2.stopThread();
                            }

                            // At end of stream read returns -1, and the negative length makes
                            // arraycopy throw, which leads to the reconnect path.
                            if (residual > 0) {
                                System.arraycopy(tempResidual, 0, tempBuf, 0, residual);
                                System.arraycopy(tempBytes, 0, tempBuf, residual, bytesLength);
                                bytesLength += residual;
                                residual = 0;
                            }
                            else{
                                System.arraycopy(tempBytes,0,tempBuf,0,bytesLength);
                            }

                            // On each pass, offset either consumes frame bytes, advances one byte
                            // while searching for a header, or moves the short tail into
                            // tempResidual.
                            for (offset = 0; offset < bytesLength; ) {
                                if (!isRunning)
                                    break;
                                // skipIndex counts frame bytes still owed from an earlier read;
                                // they go into frameBytes at contentLength - skipIndex. Example:
                                // contentLength 5000 with 1200 bytes in the first read leaves
                                // 3800; a 2000-byte read fills 1200..3199 and leaves 1800; the
                                // next read supplies those and the frame is queued.
                                if(skipIndex>0){
                                    if (offset + skipIndex <= bytesLength) {
                                        System.arraycopy(tempBuf, offset, frameBytes, contentLength - skipIndex, skipIndex);
                                        // the rest of a frame split over several reads is complete now
                                        avFrameQueue.addLast(new AVFrame(System.currentTimeMillis(),axisAngel, frameBytes, 0, contentLength));
                                        if(isRecording){
                                            avRecordingFrameQueue.addLast(new AVFrame(System.currentTimeMillis(),axisAngel, frameBytes, 0, contentLength));
                                        }
                                        else{
                                            avRecordingFrameQueue.removeAll();
                                        }
                                        offset = offset + skipIndex;
                                        skipIndex = 0;
                                    }
                                    else{
                                        System.arraycopy(tempBuf, offset, frameBytes, contentLength - skipIndex, bytesLength-offset);
                                        skipIndex = skipIndex -(bytesLength-offset);
                                        offset= bytesLength;
                                    }
                                }
                                else if (offset + 100 < bytesLength) {

                                    if (this.isEqual(boundaryBytes, tempBuf, offset)) {
                                        int dataSize = 0;
                                        // The value runs to the first CR or LF; the scan is
                                        // bounded by the buffer-size constant, not by bytesLength.
                                        for (int index = boundaryBytes.length + offset; index < MAX_RESPONSE_LENGHT; index++) {
                                            if(tempBuf[index]==(byte)'\r' ||tempBuf[index]==(byte)'\n')
                                                break;
                                            dataSize++;
                                        }
                                        String dataStr=new String(tempBuf, offset + boundaryBytes.length, dataSize);
                                        String[] axisArr=dataStr.split(",");
                                        // Example: 'x=12,y=-4,z=980' yields 12, -4 and 980; fewer
                                        // than three fields or non-numeric text throws, and the
                                        // catch below breaks to reconnect.
                                        int axisX=Integer.parseInt(axisArr[0].replace("x=",""));
                                        int axisY=Integer.parseInt(axisArr[1].replace("y=",""));
                                        int axisZ=Integer.parseInt(axisArr[2].replace("z=",""));


                                        int boundLength = offset + boundaryBytes.length + dataStr.length();
                                        // The +2 skips the two line-ending bytes after the value.
                                        offset = boundLength + 2;
                                        axisDataFinded = true;
                                        // A new Axis-Info resets contentLength, so a fresh
                                        // Content-Length is needed before the next frame.
                                        contentLength = 0;
                                        axisAngel=AxisRotate.getInstance().getAngle(axisY,axisX,axisZ);
                                        L.d("axis",axisX+","+axisY+","+axisZ+","+axisAngel);
                                    }

                                    if (axisDataFinded && this.isEqual(lenBytes, tempBuf, offset)) {
                                        int dataSize = 0;

                                        for (int index = lenBytes.length + offset; index < MAX_RESPONSE_LENGHT; index++) {
                                            if (tempBuf[index] == '\r' || tempBuf[index] == '\n')
                                                break;
                                            dataSize++;
                                        }
                                        String lenStr = new String(tempBuf, offset + lenBytes.length, dataSize);


                                        // A value that does not parse, or lies outside 0 to 300
                                        // KB, throws and ends this connection.
                                        contentLength = Integer.parseInt(lenStr);
                                        if (contentLength < 0 || contentLength > MAX_IMAGE_BYTES)
                                            throw new IOException("invalid Content-Length: " + lenStr);

                                        // The +4 skips the line ending after the number and the
                                        // blank line that closes the headers. Example:
                                        // 'Content-Length: 5120' moves offset by 16 + 4 + 4 = 24.
                                        offset = offset + lenBytes.length + lenStr.length() + 4;

                                        if (contentLength > frameBytes.length)
                                            frameBytes = new byte[contentLength];
                                        lenFinded = true;
                                    }


                                    // Both headers must have been seen, Axis-Info first, before
                                    // the body marker is looked for.
                                    if (axisDataFinded && lenFinded) {
                                        if (this.isEqual(jpegHeadBytes, tempBuf, offset)) {
                                            axisDataFinded=false;
                                            lenFinded=false;

                                            int jpegEndIndex = offset + contentLength;
                                            // The body runs past this read, so the available part
                                            // is copied to the start of frameBytes and skipIndex
                                            // records the rest for later reads; break leaves the
                                            // loop without keeping any residual.
                                            if (jpegEndIndex > bytesLength) {
                                                int residualLength = bytesLength - offset;
                                                skipIndex=contentLength-residualLength;
                                                System.arraycopy(tempBuf, offset, frameBytes, 0, residualLength);
                                                break;
                                            } else if (jpegEndIndex == bytesLength) {
                                                avFrameQueue.addLast(new AVFrame(System.currentTimeMillis(),axisAngel, tempBuf, offset, contentLength));
                                                if(isRecording){
                                                    avRecordingFrameQueue.addLast(new AVFrame(System.currentTimeMillis(),axisAngel, tempBuf, offset, contentLength));
                                                }
                                                else{
                                                    avRecordingFrameQueue.removeAll();
                                                }

                                                contentLength = 0;
                                                skipIndex=0;
                                                offset = bytesLength;
                                            } else {
                                                avFrameQueue.addLast(new AVFrame(System.currentTimeMillis(),axisAngel, tempBuf, offset, contentLength));
                                                if(isRecording){
                                                    avRecordingFrameQueue.addLast(new AVFrame(System.currentTimeMillis(),axisAngel, tempBuf, offset, contentLength));
                                                }
                                                else{
                                                    avRecordingFrameQueue.removeAll();
                                                }

                                                // offset moves one byte past the end of the body
                                                // before searching for the next header.
                                                offset = jpegEndIndex+1;
                                                contentLength = 0;

                                            }
                                        } else {
                                            offset++;
                                        }
                                    } else {
                                        offset++;
                                    }
                                } else {
                                    // residual is at most 100 here, because the branch above needs
                                    // more than 100 remaining bytes; that matches tempResidual's
                                    // size.
                                    residual = bytesLength - offset;
                                    System.arraycopy(tempBuf, offset, tempResidual, 0, residual);
                                    offset = offset + residual;
                                }
                            }
                        } catch (IOException e) {
                            Thread.sleep(100);
                            break;
                        } catch (Exception e) {
                            Thread.sleep(100);
                            break;
                        }
                    }


				} catch (Exception e) {
					e.printStackTrace();
				}

				// The stream and socket are closed after every connection attempt, so the next
				// pass opens fresh ones.
				if (dInput != null) {
					try {
						dInput.close();
						dInput = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (socket != null) {
					try {
						socket.close();
						socket = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(isRunning) {
					try {

						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
            }


            L.i("tcp", "===ThreadReceiveVideo exit===");
            if (dInput != null) {
                try {
                    dInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Drains avFrameQueue, handing each non-empty frame to the YUV listener and reporting its
     * timestamp to the play-state listener. It polls every 33 ms while the queue is empty or
     * playback is paused.
     */
    private class ThreadDecodeVideo extends BaseThread {
        private byte[] yuvBuffer = null;
        private boolean isDecodeBuffer = false;

        /**
         * Returns the buffer only while isDecodeBuffer is set; run() clears the flag on exit.
         */
        public byte[] getYuvBuffer() {
            L.i("tcp","yuv buffer: " + isDecodeBuffer);
            return !this.isDecodeBuffer ? null : this.yuvBuffer;
        }

        public void run() {
            System.gc();
            L.i("tcp", "===ThreadDecodeVideo start===");
            // PLAY_STATE_START is reported once when the thread begins, before any frame.
            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(IPlayStateCallback.PLAY_STATE_START, 0, 0, 0);
            }
            while (isRunning) {
                // Pausing leaves frames queued rather than dropping them, so they are delivered in
                // order once play resumes.
                if (avFrameQueue.getCount() > 0 && !isPausePlay()) {
                    AVFrame frm=avFrameQueue.removeHead();
                    if(frm==null)
                        continue;
                    if(frm.getFrmSize()>0) {

                        if (frm != null && frm.getFrmSize() > 0) {
                            long currentTime = System.currentTimeMillis();
                            if (mYUVCallback != null) {
                                mYUVCallback.receiveFrameDataObj(frm);
                            }
                            if (mPlayStateCallback != null) {
                                // The reported time is the receive time set by the receiver when
                                // the frame was queued.
                                long pts = frm.getTimestamp();

                                mPlayStateCallback.callbackPlayUTC(pts);
                            }

                        }
                    }
                    else{
                        // An empty frame is discarded and the loop waits 10 ms.
                        this.sleep(10);
                    }
                } else {
                    this.sleep(33);
                }
            }
            this.isDecodeBuffer = false;

            if (mPlayStateCallback != null) {
                // The end state is reported before run() returns, so disconnect's wait for
                // TERMINATED also waits for this callback.
                mPlayStateCallback.callbackState(IPlayStateCallback.PLAY_STATE_EDN, 0, 0, 0);
            }
            L.i("tcp", "===ThreadDecodeVideo exit===");
            System.gc();
        }
    }

    /**
     * Drains avRecordingFrameQueue: it decodes each frame to a Bitmap, replaces near-uniform
     * images with plain white, and feeds them to an AvcEncoder writing to recordingPath, renaming
     * the file when done.
     */
    private class ThreadRecordingVideo extends BaseThread {
        public String recordingPath;
        private ThreadRecordingVideo(String recordpath){
            this.recordingPath = recordpath;
        }
        public void run() {
            System.gc();
            L.i("tcp", "===ThreadRecordingVideo start===");
            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(IPlayStateCallback.PLAY_STATE_RECORDING_START, 0, 0, 0);
            }
            AvcEncoder avcCodec = null;
            while (isRunning) {
                if (avRecordingFrameQueue.getCount() > 0 && !isPausePlay()) {
                    AVFrame frm=avRecordingFrameQueue.removeHead();
                    if(frm==null)
                        continue;
                    if(frm.getFrmSize()>0) {

                        if (frm != null && frm.getFrmSize() > 0) {
                            // A frame that fails to decode yields null and is skipped without
                            // ending the recording.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(frm.getFrmData(), 0, frm.getFrmSize());
                            if (bitmap != null) {
                                // judge first point`s rgb values and other is similar
                                int h = bitmap.getHeight();
                                int w = bitmap.getWidth();
                                boolean isAllSimilar = true;
                                int color = bitmap.getPixel(0,0);
                                // Gray is the mean of red, green and blue; the scan stops at the
                                // first pixel whose gray differs from pixel (0,0) by 60 or more.
                                // Example: (30,30,30) gives 30 and (120,90,60) gives 90, a
                                // difference of exactly 60, so the image is not uniform.
                                float gray = ((float) Color.red(color)+Color.green(color)+Color.blue(color))/3.0f;
                                for (int i = 0; i < h; i++) {
                                    for (int j = 0; j < w; j++) {
                                        int tcolor = bitmap.getPixel(j,i);
                                        float tgray = ((float) Color.red(tcolor)+Color.green(tcolor)+Color.blue(tcolor))/3.0f;

                                        isAllSimilar = Math.abs(tgray - gray) < 60.0f;
                                        if (!isAllSimilar) break;
                                    }
                                    if(!isAllSimilar) break;
                                }
                                // An image whose pixels all stay within that range is encoded as a
                                // white frame of the same size.
                                if (isAllSimilar) { // judge color
                                    bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    bitmap.eraseColor(Color.parseColor("#FFFFFF"));
                                }

                                // The encoder is created from the first decoded frame, so its size
                                // fixes the output dimensions for the whole recording.
                                if (avcCodec == null) {
                                    avcCodec = new AvcEncoder(bitmap.getWidth(), bitmap.getHeight(), recordingPath);
                                }
                                // The value writeBmp returns is passed as the last argument of the
                                // RECORD_ING state callback.
                                long encodedTime = avcCodec.writeBmp(bitmap, frm.getTimestamp());
                                if (mPlayStateCallback != null) {
                                    mPlayStateCallback.callbackState(IPlayStateCallback.PLAY_STATE_RECORD_ING, 0, 0, encodedTime);
                                }

                            }
                        }
                    }
                    else{
                        this.sleep(33);
                    }
                } else {
                    this.sleep(33);
                }
            }
            // The encoder exists only if at least one frame was decoded, so it is released only in
            // that case.
            if (avcCodec != null) {
                avcCodec.realese();
            }

            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(IPlayStateCallback.PLAY_STATE_RECORDING_END, 0, 0, 0);
            }
            L.i("tcp", "===ThreadRecordingVideo exit===");
            System.gc();

             // After release the file is renamed by replacing '.temp' with '.mp4' in the path; a
             // path without '.temp' maps to itself, and renameTo's result is not checked.
             File recordingFile = new File(recordingPath);
             if (recordingFile.exists()) {
             recordingFile.renameTo(new File(recordingPath.replace(".temp", ".mp4")));
             }
        }
    }
    /**
     * Returns the frame length without its 5-byte trailer, or 0 if the trailer does not check out.
     * Example: count 1005 requires bytes 998 and 999 to be -1 and -39 and the int at 1001 to equal
     * 1000; the result is 1000. A count under 7, or a buffer not starting with -1, -40, also gives
     * 0.
     */
    public int checkJpegEnding(byte[] image, int count) {
        if (count < 7) {
            return 0;
        } else {
            if (image[0] == -1 && image[1] == -40) {
                if (image[count - 7] == -1 && image[count - 6] == -39) {
                    int ndxCount = ConvertUtil.byteArrayToInt(image, count - 4);
                    int endCount = count - 5;
                    if (ndxCount == endCount) {
                        return endCount;
                    }
                }
            }

            return 0;
        }
    }
    /**
     * True from the first queued UDP frame until the UDP socket is next closed.
     */
    public boolean isConnected() {
        return this.connect;
    }


    public boolean isPausePlay() {
        return this.isPausePlay;
    }




    public void registerPlayStateListener(IPlayStateCallback listener) {
        this.mPlayStateCallback = listener;
    }
    public void registerYUVDataListener(IYUVCallback dataCallBack) {
        this.mYUVCallback = dataCallBack;
    }

    /**
     * Takes effect on the decode and recording threads' next poll; frames keep accumulating while
     * paused.
     */
    public void setPausePlay(boolean isPausePlay) {
        this.isPausePlay = isPausePlay;
    }
    /**
     * The listener is cleared only if this same instance is registered, so an outdated unregister
     * cannot remove a newer listener.
     */
    public void unregisterPlayStateListener(IPlayStateCallback listener) {
        if (this.mPlayStateCallback == listener) {
            this.mPlayStateCallback = null;
        }

    }

    /**
     * Same identity check as unregisterPlayStateListener.
     */
    public void unregisterYUVDataListener(IYUVCallback dataCallBack) {
        if (this.mYUVCallback == dataCallBack) {
            this.mYUVCallback = null;
        }

    }

}
