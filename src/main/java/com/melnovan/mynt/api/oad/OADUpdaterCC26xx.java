/*
 * Sends a firmware image to a CC26xx device over BLE using the OAD block protocol: the device asks
 * for each 16-byte block by index through notifications, and the phone writes that block back.
 * start discovers the OAD characteristics, then on a new thread loads the image (raw bytes, or
 * Intel hex converted by HexData), builds the 16-byte metadata with its CRC, sets connection
 * parameters, and begins either at once or after a delay. beginTransfer enables notifications,
 * writes the metadata to the identify characteristic and arms a TransferMonitor, whose timeout,
 * stall check and speed check can end the transfer or drop the link. onNotify answers each
 * request, updates progInfo and calls stop after the last block. cleanUp, reached through stop,
 * clears binData, the monitor and the transferring flag, and reports success when iBlocks reached
 * nBlocks.
 */
package com.melnovan.mynt.api.oad;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.melnovan.bluetooth.le.GattConnection;
import com.melnovan.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CC26xx 产品使用的升级方式。特点：通过notify 接收数据包
 * <p/>
 * ==============================================
 * <p/>
 * 函数调用顺序：OADUpdaterCC26xx构造函数 -> start（外部调用）
 * <p/>
 * ==============================================
 * <p/>
 * 获取bin文件：原始数据是全部的flash数据（以page为单位，每page有4096bytes）。 本类升级方式有两种，一种是app升级，一种是app+stack升级。
 */
public class OADUpdaterCC26xx extends OADUpdater {

    /**
     * Chooses the flash range that is loaded and described: TYPE_APP covers IMAGE_START_ADDR
     * through APP_END_ADDR, and TYPE_APP_STACK covers IMAGE_START_ADDR through APP_STACK_END_ADDR;
     * any other value makes the load paths throw IllegalStateException.
     */
    public static final int TYPE_APP = 1;
    public static final int TYPE_APP_STACK = 2;
    /**
     * 默认是TYPE_APP
     */
    private int type = TYPE_APP;
    /**
     * When true, a failed connection-parameter request does not abort, and beginTransfer is handed
     * to callbackHandler.delayStart with no time given instead of running at once.
     */
    private boolean delayStartEnabled = false;

    /**
     * Created by beginTransfer and cancelled and cleared by cleanUp, so it is null before the
     * transfer begins and after it stops.
     */
    private TransferMonitor monitor;
    /**
     * Set by loadImage and set to null by cleanUp; beginTransfer treats null as a sign the
     * transfer was stopped before its delayed start ran.
     */
    private BinData binData;

    /**
     * Each OAD block carries 16 image bytes, which is 4 words of WORD_BYTES; the metadata LEN
     * counts words, so nBlocks is LEN / 4.
     */
    static final int BLOCK_BYTES = 16;
    static final int WORD_BYTES = 4;
    static final int PAGE_BYTES = 4096;

    // APP 起始
    static final int IMAGE_START_ADDR = 0x1000;

    // APP 结束 (包括end地址的数据)
    static final int APP_END_ADDR = 0xCFFF;
    static final int FLASH_BOUNDARY_ADDR = 0xF000;

    // APP + stack 结束
    static final int APP_STACK_END_ADDR = 0x1CFFF;

    public OADUpdaterCC26xx(Context context, GattConnection connector) {
        super(context, connector);
    }

    public int getType() {
        return type;
    }

    /**
     * Has to be called before start, since loadImage reads type when the image is loaded; returns
     * this so calls can be chained.
     */
    public OADUpdaterCC26xx setType(int type) {
        this.type = type;
        return this;
    }

    public void tryDelayStart(boolean enabled) {
        delayStartEnabled = enabled;
    }

    /**
     * Stores the callback first so failures can be reported, then returns at once if
     * discoverOadCharacteristics fails. Loading, the connection-parameter requests and the start
     * all run on a new thread, so this returns before any block is sent.
     */
    @Override
    public void start(final String filepath, Callback callback) {
        callbackHandler.with(callback);

        if (!discoverOadCharacteristics()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                prepareAndStart(filepath);
            }
        }).start();
    }

    /**
     * Goes through cleanUp, which also reports the outcome to the callback; this is the path taken
     * after the last block, a timeout, a bad block index or a lost link.
     */
    @Override
    public void stop() {
        cleanUp();
    }

    @Override
    protected void onNotify(String uuid, byte[] value) {
        // Notifications that arrive before beginTransfer sets transferring, or after cleanUp
        // clears it, are ignored.
        if (!transferring) {
            return;
        }
        if (uuid.equals(oadBlockChar.getUuid().toString())) {
            // The index is little-endian, but the high byte keeps its sign: bytes 0x05, 0x01 give
            // 261, while bytes 0x05, 0x80 give 5 + (-128 << 8) = -32763, which the check below
            // rejects.
            int nBlock = (value[0] & 0xFF) + (value[1] << 8);
            if (nBlock < 0) {
                Log.w(TAG, "wrong block index: " + nBlock);
                abort(110);
                stop();
                return;
            }
            if (nBlock >= 0xFFFF) {
                Log.w(TAG, "wrong block index: " + nBlock);
                abort(110);
                stop();
                return;
            }
            // A block the stack did not take is not counted; the device may ask for it again.
            if (!writeBlock(nBlock)) {
                return;
            }
            // The count follows the index the device asks for, so a block asked for again is not
            // counted twice. The transfer ends once the last block is written.
            progInfo.iBlocks = nBlock + 1;
            // Progress in bytes is derived from blocks, e.g. a request for block 9 gives iBlocks
            // 10 and iBytes 160.
            progInfo.iBytes = progInfo.iBlocks * BLOCK_BYTES;
            callbackHandler.notifyProgress();
            // Each written block cancels the start timeout and feeds the stall and speed checks.
            if (monitor != null) {
                monitor.onBlockAcknowledged();
            }
            // The same equality is what cleanUp reads as success.
            if (progInfo.iBlocks == progInfo.nBlocks) {
                stop();
            }
        }
    }

    /**
     * Sends the 18-byte buffer from blockAtIndex (index, then data) to the block characteristic
     * with -1 as the timeout, while the setup writes in beginTransfer pass 2000.
     */
    private boolean writeBlock(int nBlock) {
        byte[] data = binData.blockAtIndex(nBlock);
        if (!gattHandler.write(oadBlockChar, data, -1)) {
            Log.w(TAG, "GATT write block failed");
            return false;
        }
        return true;
    }

    @Override
    protected void onStateChanged(String address, int state) {
        // Only state 5 is handled, and only while transferring; it ends the transfer with
        // abort(107) and stop.
        switch (state) {
            case 5:
                if (isTransferring()) {// 意外断开
                    abort(107);
                    stop();
                }
                break;
        }
    }

    /**
     * Runs on the worker thread started by start. A load failure has already been reported by
     * loadImage through abort(103). The connection-parameter request is tried twice, and the
     * method aborts with 106 only when both tries fail and delayed start is off.
     */
    private void prepareAndStart(String filepath) {
        callbackHandler.notifyPrepare();
        if (!loadImage(filepath)) {
            Log.w(TAG, "OAD image file load failed");
            return;
        }

        boolean isConnParamsSet = setConnParams(3000);
        if (!isConnParamsSet) {
            isConnParamsSet = setConnParams(3000);
        }
        if (!isConnParamsSet && !delayStartEnabled) {
            Log.w(TAG, "OAD set conn params failed");
            abort(106);
            return;
        }
        // A high connection priority is requested only on API level 23 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            connector.getGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);///< Request a high priority conn
        }
        // Progress is reset before notifyStart, so the callback sees zero out of the nBlocks and
        // nBytes taken from the loaded metadata.
        resetProgress();

        callbackHandler.notifyStart();

        // A failed parameter request waits 2000 ms before beginning. With delayStartEnabled, the
        // start is handed to delayStart without a time, and this branch is taken even if the
        // request succeeded.
        if (!isConnParamsSet || delayStartEnabled) {// 不用立即开始
            Log.w(TAG, "OAD set conn params failed");
            long delay = 2000L;
            Runnable startTask = new Runnable() {
                @Override
                public void run() {
                    beginTransfer();
                }
            };
            if (delayStartEnabled) {
                callbackHandler.delayStart(startTask);
            } else {
                callbackHandler.delayStart(startTask, delay);
            }

        } else {// 可以立即开始
            beginTransfer();
        }
    }

    private void resetProgress() {
        progInfo.iBytes = 0;
        progInfo.iBlocks = 0;
        progInfo.nBlocks = binData.nBlocks();
        progInfo.nBytes = binData.nBytes();
    }

    /**
     * Runs either on the worker thread or later from a delayed task. The 3000 ms timeout grows by
     * 1000 ms for each of the two setup steps that fails, so it ranges from 3000 to 5000 ms; such
     * failures do not stop the transfer. transferring is checked after each blocking step because
     * stop may have run in the meantime.
     */
    private void beginTransfer() {
        if (binData == null) { // may happen if the transfer has been stopped
            return;
        }
        gattHandler.register();
        transferring = true;

        long timeout = 3000L;
        boolean result = gattHandler.setNotification(oadBlockChar, true, 2000);
        if (!result) {
            timeout += 1000L;
        }
        if (!transferring) {
            return;
        }
        // Once the metadata is written to the identify characteristic, the device drives the
        // transfer by asking for blocks.
        byte[] data = binData.imageMetadata();
        result = gattHandler.write(oadIdentifyChar, data, 2000);
        if (!result) {
            timeout += 1000L;
        }
        if (!transferring) {
            return;
        }
        // The timeout covers only the wait for the first block, because onBlockAcknowledged
        // cancels it.
        monitor = new TransferMonitor();
        monitor.start();
        monitor.scheduleTimeout(timeout);
    }

    /**
     * transferring goes false and binData goes null before the callback is told, so late
     * notifications and a pending delayed start do nothing. Because resetProgress sets iBlocks to
     * 0, a stop before any block is counted reports failure unless nBlocks is also 0.
     */
    private void cleanUp() {
        gattHandler.unregister();
        transferring = false;
        binData = null;
        if (monitor != null) {
            monitor.cancel();
        }
        monitor = null;
        boolean success = progInfo.iBlocks == progInfo.nBlocks;
        callbackHandler.notifyStop(success);
    }

    /**
     * A new BinData is made on every start; on failure abort(103) is reported and false is
     * returned, so prepareAndStart goes no further.
     */
    private boolean loadImage(String file) {
        binData = new BinData();
        boolean result = binData.load(loader, file, type);
        if (!result) {
            abort(103);
        }
        return result;
    }

    /**
     * 传输监视器
     */
    private class TransferMonitor {
        private TransferStats stats;
        private Timer timer;
        /**
         * Stays -1 until the first acknowledged block, which keeps checkStall from acting before
         * then.
         */
        private long lastBlockTime = -1;
        private Runnable timeoutTask;

        /**
         * Does nothing if already started. checkStall first runs 3000 ms after start and then
         * every 8000 ms, on the Timer's own thread.
         */
        public void start() {
            if (timer != null) {
                return;
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkStall();
                }
            }, 3000L, 8000L);
            stats = new TransferStats();
            stats.start();
            lastBlockTime = -1;
        }

        /**
         * Stops the timer, drops the stats and removes any pending timeout; cleanUp discards the
         * object right after.
         */
        public void cancel() {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            stats = null;
            cancelTimeout();
        }

        public void onBlockAcknowledged() {
            lastBlockTime = System.currentTimeMillis();
            cancelTimeout();// 因为预留了时间，当收到设备回应后可取消超时
            checkSpeed();
        }

        /**
         * After the first block, a gap of more than 5000 ms since the last one makes the connector
         * disconnect with argument 2. With the 8000 ms period, a stall is seen at most about 13
         * seconds after the last block.
         */
        private void checkStall() {
            if (lastBlockTime == -1) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastBlockTime > 5000L) {
                connector.disconnect(2);
            }
        }

        /**
         * Runs only once: when the 16th block is recorded it checks and then drops stats, so later
         * blocks skip it. It disconnects only if 8000 ms or more have passed since the monitor
         * started and the last gap exceeded 300 ms. For example, 16 blocks in 9 s with a 400 ms
         * last gap disconnects, while 16 blocks in 5 s never does.
         */
        private void checkSpeed() {
            if (stats == null) {
                return;
            }
            stats.recordBlock();
            if (stats.getBlockCount() >= 16) {
                if (stats.getElapsedMillis() >= 8000L) {
                    if (stats.getLastInterval() > 300L) {
                        connector.disconnect(2);
                    }
                }
                stats = null;
            }
        }

        /**
         * Only one timeout can be pending, so a call made while one waits is ignored. The task
         * runs on callbackHandler after timespan ms and ends the transfer with abort(110).
         */
        public void scheduleTimeout(long timespan) {
            if (timeoutTask != null) {
                return;
            }
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // The field is checked so that a task already taken by the handler does
                    // nothing once cancelTimeout has cleared it.
                    if (timeoutTask == null) {
                        return;
                    }
                    Log.w(TAG, "receive timeout");
                    abort(110);
                    stop();
                }
            };
            callbackHandler.postDelayed(timeoutTask, timespan);
        }

        private void cancelTimeout() {
            if (timeoutTask == null) {
                return;
            }
            callbackHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * 传输统计
     */
    private static class TransferStats {
        private long startTime;
        private long blockCount;
        private long lastBlockTime;
        private long prevBlockTime;

        public void start() {
            startTime = System.currentTimeMillis();
            prevBlockTime = lastBlockTime = -1;
            blockCount = 0;
        }

        /**
         * The last time moves into prevBlockTime only once one exists. After the first call
         * prevBlockTime stays -1 and getLastInterval returns -1, which fails the > 300 test in
         * checkSpeed; from the second call on, the interval is the gap between the last two calls.
         */
        public void recordBlock() {
            if (lastBlockTime != -1) {
                prevBlockTime = lastBlockTime;
            }
            lastBlockTime = System.currentTimeMillis();
            blockCount++;
        }

        public long getBlockCount() {
            return blockCount;
        }

        public long getElapsedMillis() {
            return System.currentTimeMillis() - startTime;
        }

        public long getLastInterval() {
            return lastBlockTime == -1 || prevBlockTime == -1 ? -1 : lastBlockTime - prevBlockTime;
        }
    }

    /**
     * CRC数据结构
     */
    public static class CRC {

        /**
         * Pages map to an inclusive address range, e.g. pages 1 to 12 give 0x1000 to 0xCFFF (13 *
         * 4096 - 1); the addresses are then used directly as indexes into data.
         */
        public short fromPage(byte[] data, int nPageBeg, int nPageEnd) {
            return fromAddr(data, nPageBeg * PAGE_BYTES, (nPageEnd + 1) * PAGE_BYTES - 1);
        }

        /**
         * The first 4 bytes of the range are left out of the sum. Two zero bytes are then fed in
         * to push the last 16 data bits through the register, which this bit-by-bit form needs to
         * produce the final CRC.
         */
        public short fromAddr(byte[] data, int addrBeg, int addrEnd) {
            short crc = 0;
            crc = fromIndex(data, addrBeg + 4, addrEnd);
            crc = updateCrc(crc, (byte) 0);
            crc = updateCrc(crc, (byte) 0);
            return crc;
        }

        /**
         * Both ends are inclusive, and the starting value is 0.
         */
        public short fromIndex(byte[] data, int iBeg, int iTo) {
            short crc = 0;
            for (int i = iBeg; i <= iTo; i++) {
                crc = updateCrc(crc, data[i]);
            }
            return crc;
        }

        private static final short POLY = 0x1021;

        /**
         * Shift-register form with polynomial 0x1021: each data bit, highest first, is shifted
         * into bit 0, and the polynomial is XORed in when the bit shifted out of bit 15 was 1. The
         * int can grow past 16 bits and the inputs keep their sign, but only bit 15 of crc and bit
         * 7 of dat are tested, and the cast back to short drops the rest.
         */
        private short updateCrc(short inCrc, byte inData) {
            int crc = inCrc;
            int dat = inData;
            for (int i = 0; i < 8; i++) {
                boolean B15 = (crc & 0x8000) == 0x8000;
                crc = crc << 1;
                if ((dat & 0x80) == 0x80) {
                    crc++;
                }
                if (B15) {
                    crc = crc ^ POLY;
                }
                dat = dat << 1;
            }
            return (short) crc;
        }
    }

    /**
     * 元数据（传输开始时需要先发送）
     * <p/>
     * ########################################### <br>
     * <br>
     * *** 格式（16 bytes）：<br>
     * <br>
     * Offset | Length | Field Name | Description <br>
     * 0 | 2 bytes | CRC0 | A 16-bit CRC-CCITT (poly 0x1021) over the image<br>
     * 2 | 2 bytes | CRC1 | <br>
     * 4 | 2 bytes | VER | <br>
     * 6 | 2 bytes | LEN | Image length in units of 4 bytes<br>
     * 8 | 4 bytes | UID | <br>
     * 12 | 2 bytes | ADDR | Image start address in flash in units of 4 bytes<br>
     * 14 | 1 byte | IMGTYPE | <br>
     * 15 | 1 byte | IMGSTATUS |
     */
    public static class Metadata {

        public short crc0;
        public short crc1;
        public short ver;
        public short len;
        public byte[] uid = new byte[4];
        public short addr;
        public byte imgType;
        public byte state;


        /**
         * Lays out the 16 bytes in the order of the table above, with each 16-bit field low byte
         * first and UID copied as its 4 bytes.
         */
        public byte[] toBytes() {
            byte[] bytes = new byte[16];
            // CRC0 1-2 位
            bytes[0] = ByteUtils.lowByte(crc0);
            bytes[1] = ByteUtils.highByte(crc0);
            // CRC1 3-4 位
            bytes[2] = ByteUtils.lowByte(crc1);
            bytes[3] = ByteUtils.highByte(crc1);
            // Bin version number 5-6位
            bytes[4] = ByteUtils.lowByte(ver);
            bytes[5] = ByteUtils.highByte(ver);
            // LEN 7-8位
            bytes[6] = ByteUtils.lowByte(len);
            bytes[7] = ByteUtils.highByte(len);
            System.arraycopy(uid, 0, bytes, 8, 4);
            bytes[12] = ByteUtils.lowByte(addr);
            bytes[13] = ByteUtils.highByte(addr);
            bytes[14] = imgType;
            bytes[15] = state;
            return bytes;
        }

        /**
         * Shows a 16-bit field as its bytes in little-endian order, through ByteUtils.toLeBytes.
         */
        public String toHexString(short value) {
            byte[] bytes = ByteUtils.toLeBytes(value);
            return ByteUtils.toHexString(bytes);
        }

        /**
         * Prints one line per field: name, decimal value and hex; uid and addr print a dash in
         * place of the decimal value.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            Formatter formatter = new Formatter(builder);
            String format = "%8s: %8s | %s\n";
            formatter.format(format, "crc0", crc0, toHexString(crc0));
            formatter.format(format, "crc1", crc1, toHexString(crc1));
            formatter.format(format, "ver", ver, toHexString(ver));
            formatter.format(format, "len", len, toHexString(len));
            formatter.format(format, "uid", "-", ByteUtils.toHexString(uid));
            formatter.format(format, "addr", "-", toHexString(addr));
            formatter.format(format, "imgType", imgType, ByteUtils.toHex(imgType));
            formatter.format(format, "state", state, ByteUtils.toHex(state));
            formatter.close();
            return builder.toString();
        }
    }

    /**
     * 二进制文件数据<br>
     * - 包含Metadata实例，以及原始的固件数据<br>
     * - 采用OAD block(18bytes)的内存模式(以节省内存)<br>
     */
    public static class BinData {
        /**
         * <code>18bytes</code> <br>
         * 格式：<br>
         * - 0-1: OAD Block Number <br>
         * - 2-17: OAD Block Data
         */
        private final byte[] blockBuffer = new byte[BLOCK_BYTES + 2];
        /**
         * Null until a load succeeds; while it is null, every size method and imageMetadata throw
         * IllegalStateException through checkLoaded.
         */
        private Metadata metadata;
        /**
         * Bin File
         */
        private byte[] image;
        /**
         * Index in image of the byte at flash address IMAGE_START_ADDR.
         */
        private int imageOffset = 0;

        public BinData() {
        }

        public BinData(byte[] image, int imageOffset, int type) {
            load(image, imageOffset, type);
        }

        private void checkLoaded(Object field) {
            if (field == null) {
                throw new IllegalStateException("Please load data firstly");
            }
        }

        /**
         * Drops the loaded data, so the size methods throw again until the next load.
         */
        public void clear() {
            metadata = null;
            image = null;
        }

        public int nBytes() {
            return nWords() * WORD_BYTES;
        }

        /**
         * LEN is the word count. For TYPE_APP it is 0x3000, which the methods around this one turn
         * into 49152 bytes, 12 pages and 3072 blocks.
         */
        public int nWords() {
            checkLoaded(metadata);
            return metadata.len;
        }

        public int nPages() {
            return nBytes() / PAGE_BYTES;
        }

        public int nBlocks() {
            return nWords() / (BLOCK_BYTES / WORD_BYTES);
        }

        public byte[] imageMetadata() {
            checkLoaded(metadata);
            return metadata.toBytes();
        }

        /**
         * @param blockIndex 从0开始的块序号
         */
        public byte[] blockAtIndex(int blockIndex) {
            // The same 18-byte buffer is filled and returned on every call. For example, block 3
            // with offset 0 gives the header 03 00 followed by image bytes 48 to 63. An index that
            // runs past the image makes System.arraycopy throw.
            int iImgBeg = blockIndex * BLOCK_BYTES + imageOffset;
            // #0 - #1, block index
            blockBuffer[0] = ByteUtils.lowByte(blockIndex);
            blockBuffer[1] = ByteUtils.highByte(blockIndex);
            System.arraycopy(image, iImgBeg, blockBuffer, 2, BLOCK_BYTES);
            return blockBuffer;
        }

        /**
         * Loads binary data
         *
         * @param image       the binary data
         * @param imageOffset the image offset if any
         * @return whether load success
         */
        public boolean load(byte[] image, int imageOffset, int type) {
            // An unsupported type throws rather than returning false.
            int imgEnd = 0;
            switch (type) {
                case TYPE_APP:
                    imgEnd = APP_END_ADDR;
                    break;

                case TYPE_APP_STACK:
                    imgEnd = APP_STACK_END_ADDR;
                    break;

                default:
                    throw new IllegalStateException("Unsupported type: " + type);
            }

            int imgBeg = IMAGE_START_ADDR;
            int imgSize = imgEnd - imgBeg + 1;
            int iBeg = imageOffset;

            // iTo is the inclusive index of the byte at imgEnd. For example, TYPE_APP with offset
            // 0 needs at least 0xC000 = 49152 bytes; any bytes after iTo are ignored.
            int iTo = iBeg + (imgEnd - imgBeg);
            if (image == null || image.length <= iTo) { // may happened if the
                // image is not right
                return false;
            }
            Metadata metadata = new Metadata();
            // #0 - #3, CRC0 & CRC1
            //crc0是校验OAD升级固件(APP/APPAndStack)CRC0
            metadata.crc0 = new CRC().fromAddr(image, iBeg, iTo);
            // CRC1 is sent as 0xFFFF, VER as 0, ADDR as 0x1000 / 4 = 0x400, and IMGSTATUS as 0xFF.
            metadata.crc1 = -1;

            // #4 - #5, VER, no need
            metadata.ver = 0;
            // #6 - #7, LEN
            // 固件长度(以4字节为单位)
            metadata.len = (short) (imgSize / WORD_BYTES);
            // #8 - #11, UID
            metadata.uid[0] = 'E';
            metadata.uid[1] = 'E';
            metadata.uid[2] = 'E';
            metadata.uid[3] = 'E';

            // #12 - #13, ADDR
            metadata.addr = (short) (imgBeg / WORD_BYTES);
            // #14, IMG_TYPE
            metadata.imgType = 1;
            // #15, IMG_STATUS
            metadata.state = -1;
            // These fields are set only after every check has passed, so a false return or a
            // thrown exception leaves the previous load in place.
            this.metadata = metadata;
            this.image = image;
            this.imageOffset = imageOffset;
            return true;
        }

        /**
         * A null from the loader gives false. A name ending in .hex is converted first, which
         * yields an array starting at IMAGE_START_ADDR; any other file is loaded as raw bytes
         * whose first byte is taken as that same address.
         */
        public boolean load(OADUpdater.Loader loader, String file, int type) {
            byte[] data = loader.load(file);
            if (data == null) {
                return false;
            }
            if (file.endsWith(".hex")) {// data is hex format
                data = new HexData().toBin(data, type);
            }
            return load(data, 0, type);
        }

        //*** debug ***//
        private void print(String value) {
            System.out.println(value);
        }

        /**
         * Prints the metadata, then every block with its 2-byte index header, with a page address
         * line every 256 blocks; for example, block 512 falls under 0x3000.
         */
        public void debugPrint() {
            if (metadata == null) {
                print("Metadata: null");
            } else {
                print("Metadata: " + ByteUtils.toHexString(metadata.toBytes()));
                print(metadata.toString());
            }
            if (image == null) {
                print("BinData: null");

            } else {
                print("BinData:");
                int nBlocks = nBlocks();
                int blocksPerPage = PAGE_BYTES / BLOCK_BYTES;
                for (int i = 0; i < nBlocks; i++) {
                    if (i % blocksPerPage == 0) {
                        int nPage = i / blocksPerPage;
                        int pageAddr = PAGE_BYTES * nPage + IMAGE_START_ADDR;
                        print("0x" + Integer.toHexString(pageAddr));
                    }
                    byte[] data = blockAtIndex(i);
                    print(String.format("%4d: %s", i, ByteUtils.toHexString(data)));
                }
            }
        }
    }

    /**
     * Hex 数据的转换器<br>
     * 用于将 Intel hex 内容转换为 Bin 数据.
     */
    public static class HexData {
        /**
         * Constants for value description
         */
        final int DATA_OFFSET = 9;
        final int LENGTH_WIDTH = 2;
        final int CHECKSUM_WIDTH = 2;

        /**
         * Transforms the specified data
         *
         * @param data the specified data (Intel Hex Format)
         * @param type the update type
         * @return the Bin Format data
         */
        public byte[] toBin(byte[] data, int type) {
            // Both types convert the whole range up to APP_STACK_END_ADDR, and BinData.load then
            // takes the part its type needs. Any other type throws.
            switch (type) {
                case TYPE_APP:
                case TYPE_APP_STACK:
                    return toBin(data, IMAGE_START_ADDR, APP_STACK_END_ADDR);

                default:
                    throw new IllegalStateException("Unsupported type: " + type);
            }
        }

        /**
         * @param data [in] the specified data
         * @param from [in] the minimum address limit
         * @param to   [in] the maximum address limit
         * @return the binary data of the range 'from' to 'to'
         */
        public byte[] toBin(byte[] data, int from, int to) {
            // base holds the extended address from the last 02 or 04 record and applies to every
            // later data record.
            int address = 0;
            int base = 0;
            byte[] StringBuf = new byte[4];
            // One output byte per address from 'from' to 'to', both inclusive, so 0x1000 to
            // 0x1CFFF gives 0x1C000 bytes. They start as 0xFF, so any address no record covers
            // keeps that value.
            byte[] ByteStringBin = new byte[to - from + 1];
            int Index, nVal, num;
            Arrays.fill(ByteStringBin, (byte) 0xFF);
            // Each record is 9 header chars (':', 2 length, 4 address, 2 type), 2 hex chars per
            // data byte and 2 checksum chars. What follows a record up to the next ':', such as a
            // line end of any width, is skipped.
            for (Index = 0; Index < data.length; Index += DATA_OFFSET + LENGTH_WIDTH * num + CHECKSUM_WIDTH) {
                while (Index < data.length && data[Index] != ':') {
                    Index++;
                }
                if (Index >= data.length) {
                    break;
                }
                copy(data, StringBuf, Index + 3, 4);
                // The address is read from the 4 hex digits at offset 3 of the record, on top of
                // the base that the last 02 or 04 record set, and the byte count from the 2 digits
                // at offset 1.
                address = base + Integer.valueOf(new String(StringBuf, 0, 4), 16);
                copy(data, StringBuf, Index + 1, 2);
                num = Integer.valueOf(new String(StringBuf, 0, 2), 16);
                // The type at offset 7: only 00 records hold data. 02 and 04 set the base, in
                // 16-byte segments and 64K pages.
                copy(data, StringBuf, Index + 7, 2);
                int recordType = Integer.valueOf(new String(StringBuf, 0, 2), 16);
                // For example, an 04 record with data 0001 sets base 0x10000, and an 02 record
                // with data 1000 also gives 0x10000; a later 00 record at 2000 then lands at
                // 0x12000.
                if (recordType == 2 || recordType == 4) {
                    copy(data, StringBuf, Index + DATA_OFFSET, 4);
                    base = Integer.valueOf(new String(StringBuf, 0, 4), 16) << (recordType == 2 ? 4 : 16);
                }
                // All other types, including the end-of-file record 01, are skipped, but the loop
                // step still moves past them by their byte count.
                if (recordType != 0) {
                    continue;
                }
                // Bytes outside from..to are dropped; with from 0x1000, the byte at 0x12000 goes
                // to index 0x11000. Malformed hex digits make Integer.valueOf throw
                // NumberFormatException, and a record cut short makes copy throw.
                for (int i = 0; i < num * 2; i += 2) {
                    copy(data, StringBuf, Index + i + DATA_OFFSET, 2);
                    nVal = Integer.valueOf(new String(StringBuf, 0, 2), 16);
                    if ((address + i / 2 >= from) && (address + i / 2 <= to)) {
                        ByteStringBin[address + i / 2 - from] = (byte) nVal;
                    }
                }
            }
            return ByteStringBin;
        }

        /**
         * Copies count characters into the start of target; callers read back only that many,
         * because target keeps older content past them.
         */
        private void copy(byte[] src, byte[] target, int pos, int count) {
            System.arraycopy(src, pos, target, 0, count);
        }
    }

    /**
     * Internal test class
     */
    public static class Test {
        /**
         * A single BinData is reused by every test call, so each load replaces the previous one.
         */
        private BinData binData = new BinData();

        public <T> void println() {
            System.out.println();
        }

        public <T> void println(T msg) {
            System.out.println(msg);
        }

        private String typeName(int type) {
            switch (type) {
                case TYPE_APP:
                    return "APP";

                case TYPE_APP_STACK:
                    return "APP+Stack";

                default:
                    throw new IllegalStateException("Unsupported type: " + type);
            }
        }

        public void test(File bin, int type, String metadataHexString) {
            test(bin, type, metadataHexString, false);
        }

        /**
         * Reads the whole file, converts it when its name ends in .hex and loads it with offset 0.
         * An unsupported type throws from typeName before the file is opened, and an IOException
         * is printed and leaves success false.
         */
        public void test(File bin, int type, String metadataHexString, boolean debugPrint) {
            String tag = String.format("TEST %s: %s", typeName(type), bin.getName());
            println(tag);
            boolean success = false;
            try (InputStream in = new FileInputStream(bin)) {
                byte[] data = readAll(in);
                if (bin.getName().endsWith(".hex")) {
                    data = new HexData().toBin(data, type);
                }
                success = binData.load(data, 0, type);
                if (debugPrint) {
                    binData.debugPrint();
                }
                // The check passes only if the load succeeded and the metadata bytes print exactly
                // as the expected hex string.
                success = success && ByteUtils.toHexString(binData.metadata.toBytes()).equals(metadataHexString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            println(tag + " " + (success ? "PASS" : "FAIL"));
        }

        /**
         * Reads until read returns 0 or -1; the stream is closed by the caller's
         * try-with-resources.
         */
        private byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int len; (len = in.read(buf)) > 0; ) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }


    /**
     * Runs one metadata check per update type on files in an assets directory resolved from the
     * working directory; the second check also prints every block.
     */
    public static void main(String[] args) {
        Test test = new Test();
        String workDir = System.getProperty("user.dir");
        test.println("workDir: " + workDir);
        File assetsDir = new File(workDir, "app-demos/src/main/assets/");
        test.println();
        test.test(new File(assetsDir, "15120319_10.bin"), TYPE_APP, "CC 53 FF FF 00 00 00 2C 45 45 45 45 00 04 01 FF");
        test.test(new File(assetsDir, "H_151229_12.bin"), TYPE_APP_STACK, "69 0B FF FF 00 00 00 70 45 45 45 45 00 04 01 FF", true);
    }
}
