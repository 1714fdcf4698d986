/*
 * Sends a firmware image to a BLE device block by block, answering each block request the device
 * sends. start() checks that the characteristics are found, then moves to a worker thread. That
 * thread loads a raw or Intel HEX image into BinData and sets connection parameters.
 * beginTransfer() then turns on block notifications and writes the 16-byte Metadata header.
 * onDataNotify answers each requested index with that block and counts it as progress, while
 * TransferWatchdog times out a missing first request and watches ack gaps and rate. The worker
 * thread, GATT callbacks and timers share transferring, binData and watchdog; endTransfer() clears
 * them and reports success only if the block counts match.
 */
package com.melnovan.mynt.api.oad;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.melnovan.bluetooth.le.BleDevice;
import com.melnovan.hex.HexUtil;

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
 * OAD Update using TI OAD mechanism
 */
public class OADUpdaterCC26xx extends OADUpdater {

    /**
     * Update only APP
     */
    public static final int TYPE_APP = 1;
    /**
     * Update APP + BLE Stack
     */
    public static final int TYPE_APP_STACK = 2;


    /**
     * Set by loadImage and cleared by endTransfer; beginTransfer does nothing once it is null.
     */
    private BinData binData;
    /**
     * Chooses the address range in BinData.load: TYPE_APP ends at 0xCFFF, TYPE_APP_STACK at
     * 0x1CFFF; any other value makes loading throw IllegalStateException.
     */
    private int type = TYPE_APP;
    /**
     * Exists only from the end of beginTransfer until endTransfer, so notifications that arrive
     * earlier skip the ack hook.
     */
    private TransferWatchdog watchdog;

    private boolean delayStart = false;

    public OADUpdaterCC26xx(Context context, BleDevice ble) {
        super(context, ble);
    }

    public int getType() { return type; }

    /**
     * Call before start, since the type is read when the worker thread loads the image. Returns
     * this for chaining.
     */
    public OADUpdaterCC26xx setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * When true, startUpdate hands beginTransfer to callbackHandler.delayStart instead of running
     * it at once, and a connection-parameter failure no longer aborts the update.
     */
    public void tryDelayStart(boolean delayStart) {
        this.delayStart = delayStart;
    }

    /**
     * Returns at once. If discovery fails nothing else runs; otherwise loading and negotiation,
     * which block, run on a new thread.
     */
    @Override
    public void start(final String path, Callback callback) {
        callbackHandler.with(callback);
        if (!discoverCharacteristics()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                startUpdate(path);
            }
        }).start();
    }

    /**
     * Ends the transfer whether or not it finished; endTransfer decides success from the block
     * counts.
     */
    @Override
    public void stop() {
        endTransfer();
    }

    @Override
    protected void onDataNotify(String characUuid, byte[] value) {
        if (!transferring) {
            return;
        }

        if (characUuid.equals(blockCharacteristic.getUuid().toString())) {
            if (value == null || value.length < 2) {
                Log.w(TAG, "wrong block notification");
                fail(110);
                stop();
                return;
            }
            // Little-endian index: bytes 0x05, 0x01 give 0x0105 = 261. The high byte is not
            // masked, so a high byte of 0x80 or more makes the index negative, which the next
            // check rejects.
            int index = (value[1] << 8) + (value[0] & 0xFF);

            // Check bounds
            if (index < 0) {
                Log.w(TAG, "wrong block index: " + index);
                fail(110);
                stop();
                return;
            }
            // For TYPE_APP totalBlocks is 3072 and for TYPE_APP_STACK 7168, so valid indexes run
            // from 0 to totalBlocks - 1.
            if (index >= 0xFFFF || index >= progInfo.totalBlocks) {
                Log.w(TAG, "wrong block index: " + index);
                fail(110);
                stop();
                return;
            }

            // Each valid notification is answered with the requested block. A block the stack did
            // not take is not counted. Progress follows the index asked for, so a repeated
            // request does not advance sentBlocks again.
            if (!writeBlock(index)) {
                return;
            }

            // Example: index 9 gives sentBlocks 10 and sentBytes 160.
            progInfo.sentBlocks = index + 1;
            progInfo.sentBytes = progInfo.sentBlocks * BLOCK_SIZE;
            callbackHandler.notifyProgress();

            if (watchdog != null) {
                watchdog.onAck();
            }

            // The request for the last block completes the update; stop then reports success
            // because the counts match.
            if (progInfo.sentBlocks == progInfo.totalBlocks) {
                stop();
            }
        }
    }

    private boolean writeBlock(int index) {
        // blockAtIndex returns one shared buffer, so it is written out here before any later call
        // refills it.
        byte[] block = binData.blockAtIndex(index);
        // The timeout passed is -1. A failed write is logged and reported to the caller.
        if (!gattHandler.write(blockCharacteristic, block, -1)) {
            Log.w(TAG, "GATT write block failed");
            return false;
        }
        return true;
    }

    @Override
    protected void onStateChanged(String characUuid, int newState) {
        // Only state 5 is acted on, and only while a transfer runs: it fails the update with code
        // 107 and ends it. Other states fall through.
        switch (newState) {
            case 5:
                if (isTransferring()) {
                    fail(107);
                    stop();
                }
                break;
        }
    }


    /**
     * Runs on the worker thread from start. A failed load was already reported by loadImage with
     * code 103, so it only logs here.
     */
    private void startUpdate(String path) {
        callbackHandler.notifyPrepare();

        if (!loadImage(path)) {
            Log.w(TAG, "OAD image file load failed");
            return;
        }

        // Tried twice, each with a 3000 ms argument.
        boolean ok = setConnParams(3000);
        if (!ok) {
            // Try again
            ok = setConnParams(3000);
        }

        // Two failures abort with code 106 unless delayStart is set. Otherwise, on API level M and
        // later, high connection priority is requested.
        if (!ok && !delayStart) {
            Log.w(TAG, "OAD set conn params failed");
            fail(106);
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ble.getGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        // resetProgress needs the loaded binData, since nBlocks throws IllegalStateException
        // before a load.
        resetProgress();
        callbackHandler.notifyStart();

        // With delayStart set, beginTransfer is handed to callbackHandler.delayStart rather than
        // run here.
        if (!ok || delayStart) {
            Log.w(TAG, "OAD set conn params failed");
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    beginTransfer();
                }
            };
            if (delayStart) {
                callbackHandler.delayStart(task);
            } else {
                callbackHandler.delayStart(task, 2000L);
            }
            return;
        }

        beginTransfer();
    }

    private void resetProgress() {
        progInfo.sentBytes = 0;
        progInfo.sentBlocks = 0;
        progInfo.totalBlocks = binData.nBlocks();
        progInfo.totalBytes = binData.nBytes();
    }

    /**
     * Returns at once if stop has already cleared binData.
     */
    private void beginTransfer() {
        if (binData == null) {
            return;
        }

        // transferring is set before notifications are enabled, as onDataNotify drops every
        // notification while it is false.
        gattHandler.register();
        transferring = true;

        // Each failed setup step adds 1000 ms, so the first-request timeout is 3000, 4000 or 5000
        // ms. A failed step does not stop the transfer.
        long timeoutMs = 3000; // begin timeout

        boolean ok = gattHandler.setNotification(blockCharacteristic, true, 2000);
        if (!ok) {
            timeoutMs += 1000;
        }
        // stop can run on another thread during the blocking call and clear the flag.
        if (!transferring) {
            return; // if cancelled
        }

        // The 16-byte Metadata built by BinData.load, written to the identify characteristic.
        byte[] imageMetadata = binData.imageMetadata();
        ok = gattHandler.write(identifyCharacteristic, imageMetadata, 2000);
        if (!ok) {
            timeoutMs += 1000;
        }
        if (!transferring) {
            return; // if cancelled
        }

        // Begin transfer and start the watchdog
        watchdog = new TransferWatchdog();
        watchdog.start();
        watchdog.armTimeout(timeoutMs);
    }

    /**
     * Also runs when no transfer started, in which case watchdog is null.
     */
    private void endTransfer() {
        gattHandler.unregister();

        transferring = false;
        binData = null;

        if (watchdog != null) {
            watchdog.shutdown();
        }
        watchdog = null;

        // After a failure partway through, sentBlocks is below totalBlocks, so success is false.
        boolean success = (progInfo.sentBlocks == progInfo.totalBlocks);
        callbackHandler.notifyStop(success);
    }

    private boolean loadImage(String path) {
        binData = new BinData();
        boolean loaded = binData.load(loader, path, type);
        if (!loaded) {
            fail(103);
        }
        return loaded;
    }

    /**
     * Sizes in bytes. A block carries 16 bytes, which is 4 words; the image starts one page in, at
     * address 0x1000, for both types.
     */
    static final int BLOCK_SIZE = 16;
    static final int WORD_SIZE = 4;
    static final int PAGE_SIZE = 4096;
    static final int SECTOR_SIZE = 4096;
    static final int APP_LAST_ADDR = 0xD000 - 1;
    static final int HEADER_PAGE_ADDR = 0xF000;
    static final int APP_STACK_LAST_ADDR = 0x1CFFF;


    /**
     * Converts Intel HEX text to a flat byte image over a fixed address range.
     */
    static public class HexData {

        /**
         * Position of the first data character after ':', past one ':' and two length, four
         * address and two type characters.
         */
        final int DATA_OFFSET = 9;
        final int LEN_HEX_WIDTH = 2;
        final int TYPE_HEX_WIDTH = 2;

        /**
         * Any other type throws IllegalStateException. TYPE_APP and TYPE_APP_STACK convert the
         * full 0x1000..0x1CFFF range, and BinData.load then uses only the part its type needs.
         */
        public byte[] toBin(byte[] hexData, int type) {
            switch (type) {
                case TYPE_APP:
                case TYPE_APP_STACK:
                    return toBin(hexData, PAGE_SIZE, APP_STACK_LAST_ADDR);
            }
            throw new IllegalStateException("Unsupported type: " + type);
        }

        /**
         * Bytes the file does not cover stay 0xFF, and data outside startAddr..endAddr is dropped.
         * A record cut short throws IndexOutOfBoundsException from System.arraycopy, and non-hex
         * digits throw NumberFormatException.
         */
        public byte[] toBin(byte[] hexData, int startAddr, int endAddr) {
            int hiAddr = -1;
            int base = 0;
            byte[] buff = new byte[4];

            int binSize = endAddr - startAddr + 1;
            byte[] binData = new byte[binSize];
            Arrays.fill(binData, (byte) 0xFF);

            int idx = 0;
            // What stands between records up to the next ':', such as a line end of any width, is
            // skipped. Each 4-digit record address is taken on top of the base that the last 02
            // or 04 record set.
            for (int i = 0, dataSize = hexData.length; i < dataSize;) {
                if (hexData[i] != ':') {
                    i++;
                    continue;
                }
                // 4 hex chars: record address
                copyBytes(hexData, buff, i + 1 + LEN_HEX_WIDTH, 4);
                String tmp = new String(buff, 0, 4);
                hiAddr = Integer.valueOf(tmp, 16);

                // 2 hex chars: record length
                copyBytes(hexData, buff, i + 1, 2);
                tmp = new String(buff, 0, 2);
                int nWords = Integer.valueOf(tmp, 16);

                // 2 hex chars: record type. Only 00 records hold data; 02 and 04 set the base, in
                // 16-byte segments and 64K pages.
                copyBytes(hexData, buff, i + 1 + LEN_HEX_WIDTH + 4, TYPE_HEX_WIDTH);
                int recordType = Integer.valueOf(new String(buff, 0, TYPE_HEX_WIDTH), 16);
                // Example: an 04 record with data 0001 sets base 0x10000, so a later 00 record at
                // address 0x2000 puts its fourth byte (idx 3) at 0x12003, stored at
                // binData[0x11003] when startAddr is 0x1000.
                if (recordType == 2 || recordType == 4) {
                    copyBytes(hexData, buff, i + DATA_OFFSET, 4);
                    base = Integer.valueOf(new String(buff, 0, 4), 16) << (recordType == 2 ? 4 : 16);
                }

                idx = 0;
                // 2 hex chars per data byte
                for (int j = 0, dataLen = recordType == 0 ? nWords * 2 : 0; j < dataLen; j += 2, idx++) {
                    copyBytes(hexData, buff, i + DATA_OFFSET + j, 2);
                    tmp = new String(buff, 0, 2);
                    int byteVal = Integer.valueOf(tmp, 16);

                    int addr = (base + hiAddr + idx);
                    if (addr >= startAddr && addr <= endAddr) {
                        binData[addr - startAddr] = (byte) byteVal;
                    }
                }

                // Total len in hex
                int hexLen = nWords + nWords + DATA_OFFSET + LEN_HEX_WIDTH;

                // Each record has 9 header characters, 2 per data byte and 2 checksum characters,
                // so 16 data bytes take 43 characters.
                i += hexLen;
            }

            return binData;
        }

        private void copyBytes(byte[] src, byte[] dest, int srcPos, int len) {
            System.arraycopy(src, srcPos, dest, 0, len);
        }

    }


    /**
     * Holds the image bytes and their Metadata. The size methods read metadata.len, so they throw
     * IllegalStateException until a load succeeds or after clear.
     */
    static public class BinData {

        private byte[] image;
        private Metadata metadata;
        /**
         * Reused by every blockAtIndex call: two index bytes, then 16 data bytes.
         */
        private final byte[] blockBuffer = new byte[2 + BLOCK_SIZE];

        /**
         * Index in image where address 0x1000 lies; blockAtIndex adds it to each block position.
         */
        private int offset;

        public BinData() {
            offset = 0;
        }

        /**
         * If this load fails, later size calls throw IllegalStateException.
         */
        public BinData(byte[] data, int offset, int type) {
            load(data, offset, type);
        }

        private void requireLoaded(Object p) {
            if (p == null) {
                throw new IllegalStateException("Please load data firstly");
            }
        }

        public void clear() {
            metadata = null;
            image = null;
        }

        public int nBytes() {
            return nWords() * WORD_SIZE;
        }

        public int nWords() {
            requireLoaded(metadata);
            return metadata.len;
        }

        public int nPages() {
            // Integer division drops any part page.
            return nBytes() / PAGE_SIZE;
        }

        public int nBlocks() {
            // Four words per block; for TYPE_APP, 0x3000 words give 3072 blocks.
            return nWords() / (BLOCK_SIZE / WORD_SIZE);
        }

        public byte[] imageMetadata() {
            requireLoaded(metadata);
            return metadata.toBytes();
        }

        /**
         * Gets the block of bytes at the specified index in the image,
         * prefixed with the little-endian block index.
         * <p/>
         * Blocks are indexed starting at 0.
         */
        public byte[] blockAtIndex(int index) {
            // Example: index 3 with offset 0 copies image[48..63] after the bytes 03 00. There is
            // no bounds check here; onDataNotify keeps the index below nBlocks.
            final int offset = index * BLOCK_SIZE + this.offset;
            blockBuffer[0] = HexUtil.lowByte(index);
            blockBuffer[1] = HexUtil.highByte(index);

            System.arraycopy(image, offset, blockBuffer, 2, BLOCK_SIZE);

            return blockBuffer;
        }

        /**
         * Example for TYPE_APP: 0x1000..0xCFFF gives lenBin 0xC000 bytes, so len is 0x3000 words
         * and addr is 0x400; data must hold at least offset + 0xC000 bytes.
         */
        public boolean load(byte[] data, int offset, int type) {
            final int startAddr;
            final int endAddr;

            switch (type) {
                case TYPE_APP:
                    startAddr = PAGE_SIZE;
                    endAddr = APP_LAST_ADDR;
                    break;
                case TYPE_APP_STACK:
                    startAddr = PAGE_SIZE;
                    endAddr = APP_STACK_LAST_ADDR;
                    break;
                default:
                    throw new IllegalStateException("Unsupported type: " + type);
            }

            final int lenBin = endAddr - startAddr + 1;
            final int fromInd = offset;
            final int toInd = fromInd + (endAddr - startAddr);

            // On false no field changes, so an image loaded earlier stays in place.
            if (data == null || data.length <= toInd) {
                return false;
            }

            final Metadata metadata = new Metadata();
            // CRC over the whole range from offset; CRC.fromAddr leaves out its first four bytes.
            metadata.crc0 = new CRC().fromAddr(data, fromInd, toInd);
            metadata.crc1 = (short) 0xFFFF;
            metadata.ver = 0x00;
            metadata.len = (short) (lenBin / 4);
            metadata.uid[0] = 0x45; // 'E'
            metadata.uid[1] = 0x45; // 'E'
            metadata.uid[2] = 0x45; // 'E'
            metadata.uid[3] = 0x45; // 'E'
            metadata.addr = (short) (startAddr / 4);
            metadata.imgType = 0x01;
            metadata.state = (byte) 0xFF;

            this.metadata = metadata;
            this.image = data;
            this.offset = offset;
            return true;
        }

        public boolean load(Loader loader, String path, int type) {
            byte[] data = loader.load(path);
            if (data == null) return false;
            // Only a path ending in .hex is converted; any other file is taken as a raw image
            // whose byte 0 is address 0x1000.
            if (path.endsWith(".hex")) {
                HexData hexData = new HexData();
                data = hexData.toBin(data, type);
            }
            return load(data, 0, type);
        }


        private void print(String msg) {
            System.out.println(msg);
        }

        public void debugPrint() {
            if (metadata == null) {
                print("Metadata: null");
            } else {
                print("Metadata: " + HexUtil.toHexString(metadata.toBytes()));
                print(metadata.toString());
            }

            if (image == null) {
                print("BinData: null");
            } else {
                print("BinData:");
                int j = 0, nBlocks = nBlocks();
                int blocksPerPage = PAGE_SIZE / BLOCK_SIZE;
                for (int i = 0; i < nBlocks; i++) {
                    // A page header every 256 blocks; block 256 prints 0x2000, since the image
                    // begins at 0x1000.
                    if (i % blocksPerPage == 0) {
                        j = i / blocksPerPage;
                        int addr = j * PAGE_SIZE + PAGE_SIZE;
                        print("0x" + Integer.toHexString(addr));
                    }
                    byte[] buff = blockAtIndex(i);
                    print(String.format("%4d: %s", i, HexUtil.toHexString(buff)));
                }
            }
        }

    }


    /**
     * Checks that the metadata built from a file matches an expected hex string, printing results
     * to standard output.
     */
    public static class Test {

        private BinData binData = new BinData();

        public <T> void println() {
            System.out.println();
        }

        public <T> void println(T line) {
            System.out.println(line);
        }

        private String typeName(int type) {
            switch (type) {
                case TYPE_APP: return "APP";
                case TYPE_APP_STACK: return "APP+Stack";
                default: throw new IllegalStateException("Unsupported type: " + type);
            }
        }

        public void test(File file, int type, String expected) {
            test(file, type, expected, false);
        }

        /**
         * An IOException is printed and counts as FAIL, as does a file too short to load.
         */
        public void test(File file, int type, String expected, boolean dbg) {
            String title = String.format("TEST %s: %s", typeName(type), file.getName());
            println(title);

            boolean pass = false;
            try (InputStream is = new FileInputStream(file)) {
                byte[] data = readStream(is);
                if (file.getName().endsWith(".hex")) {
                    data = new HexData().toBin(data, type);
                }
                // The same BinData serves every call; a failed load leaves metaHex null, so the
                // test fails.
                boolean loaded = binData.load(data, 0, type);
                if (dbg) binData.debugPrint();

                String metaHex = loaded ? HexUtil.toHexString(binData.metadata.toBytes()) : null;
                pass = expected.equals(metaHex);
            } catch (IOException e) {
                e.printStackTrace();
            }

            println(title + " " + (pass ? "PASS" : "FAIL"));
        }

        private byte[] readStream(InputStream is) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int byteCount;
            // read returns -1 at end of stream, which ends the loop.
            while ((byteCount = is.read(buff)) > 0) {
                baos.write(buff, 0, byteCount);
            }
            return baos.toByteArray();
        }

    }


    /**
     * Header sent before the blocks. toBytes lays out 16 bytes: crc0, crc1, ver, len and addr
     * little-endian at 0, 2, 4, 6 and 12, uid at 8 to 11, then imgType and state as single bytes.
     */
    static public class Metadata {
        public short crc0;
        public short crc1;
        public short ver;
        public short len; // Number of words
        public byte[] uid = new byte[4];
        public short addr; // Start addr
        public byte imgType;
        public byte state;

        public byte[] toBytes() {
            byte[] bytes = new byte[16];
            bytes[0] = HexUtil.lowByte(crc0);
            bytes[1] = HexUtil.highByte(crc0);
            bytes[2] = HexUtil.lowByte(crc1);
            bytes[3] = HexUtil.highByte(crc1);
            bytes[4] = HexUtil.lowByte(ver);
            bytes[5] = HexUtil.highByte(ver);
            bytes[6] = HexUtil.lowByte(len);
            bytes[7] = HexUtil.highByte(len);
            System.arraycopy(uid, 0, bytes, 8, 4);
            bytes[12] = HexUtil.lowByte(addr);
            bytes[13] = HexUtil.highByte(addr);
            bytes[14] = imgType;
            bytes[15] = state;
            return bytes;
        }

        /**
         * Little-endian hex of a value, matching the order toBytes uses.
         */
        public String toHexString(short val) {
            byte[] v = HexUtil.toBytesLittleEndian(val);
            return HexUtil.toHexString(v);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            Formatter fmt = new Formatter(sb);
            final String fs = "%8s: %8s | %s\n";
            fmt.format(fs, "crc0", crc0, toHexString(crc0));
            fmt.format(fs, "crc1", crc1, toHexString(crc1));
            fmt.format(fs, "ver", ver, toHexString(ver));
            fmt.format(fs, "len", len, toHexString(len));
            fmt.format(fs, "uid", "-", HexUtil.toHexString(uid));
            fmt.format(fs, "addr", "-", toHexString(addr));
            fmt.format(fs, "imgType", imgType, HexUtil.toHex(imgType));
            fmt.format(fs, "state", state, HexUtil.toHex(state));
            fmt.close();
            return sb.toString();
        }
    }


    /**
     * Bit-serial CRC-16 with polynomial 0x1021 and a start value of zero.
     */
    static public class CRC {

        public CRC() { }

        public short fromPage(byte[] data, int fromInd, int toInd) {
            // Page indexes become byte addresses: pages 1 to 2 cover bytes 4096 to 12287.
            return fromAddr(data, fromInd * PAGE_SIZE, (toInd + 1) * PAGE_SIZE - 1);
        }

        public short fromAddr(byte[] data, int fromAddr, int toAddr) {
            // Skips the first four bytes of the range, then feeds two zero bytes to push the last
            // 16 data bits through the register.
            return updateCrc(updateCrc(fromIndex(data, fromAddr + 4, toAddr), (byte) 0), (byte) 0);
        }

        public short fromIndex(byte[] data, int fromInd, int toInd) {
            short crc = 0;
            for (int i = fromInd; i <= toInd; i++) {
                crc = updateCrc(crc, data[i]);
            }
            return crc;
        }

        /**
         * Each of the 8 bits, most significant first, enters at bit 0; when the bit leaving bit 15
         * was set, the polynomial is XORed in. The short shift drops the old bit 15.
         */
        private short updateCrc(short crc, byte b) {
            boolean b15;
            int poly = 0x1021;

            for ( int i = 0; i < 8; i++ ) {
                b15 = ((crc & 0x8000) == 0x8000);
                crc <<= 1;
                if (((b & 0x80) == 0x80)) {
                    crc |= 1;
                }
                if (b15) crc ^= poly;
                b <<= 1;
            }

            return crc;
        }

    }


    /**
     * Counts ticks and keeps the times of the last two, so getInterval gives only the latest gap,
     * or -1 before the second tick.
     */
    private static class RateTracker {

        private long startTime;
        private long lastTime;
        private long prevTime;
        private long count;

        public void start() {
            startTime = System.currentTimeMillis();
            prevTime = -1;
            lastTime = -1;
            count = 0;
        }

        public void tick() {
            if (lastTime != -1) {
                prevTime = lastTime;
            }
            lastTime = System.currentTimeMillis();
            count += 1;
        }

        public long getCount() {
            return count;
        }

        public long getElapsed() {
            return System.currentTimeMillis() - startTime;
        }

        public long getInterval() {
            if (lastTime == -1 || prevTime == -1) {
                return -1;
            }
            return lastTime - prevTime;
        }

    }


    /**
     * Watches a running transfer: a one-shot timeout until the first block request, a check for
     * gaps of more than 5 s between acks, and a single rate check at the 16th ack.
     */
    private class TransferWatchdog {
        private Timer timer;
        private RateTracker rate;
        private long lastAckTime = -1;
        private Runnable timeoutTask;

        // Check every 8 seconds
        public void start() {
            // Repeat calls do nothing. The first check runs 3 s after start, then every 8 s on the
            // Timer thread.
            if (timer != null) {
                return;
            }

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkAckTimeout();
                }
            }, 3000, 8000);

            rate = new RateTracker();
            rate.start();

            lastAckTime = -1;
        }

        public void shutdown() {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            rate = null;
            cancelTimeout();
        }

        public void onAck() {
            lastAckTime = System.currentTimeMillis();
            cancelTimeout();
            checkRate();
        }

        private void checkAckTimeout() {
            // Idle until the first ack. Example: last ack at 10000 ms and a check at 15500 ms give
            // a 5500 ms gap, so handleStall(2) runs, and again on each later check until an ack
            // arrives.
            if (lastAckTime == -1) {
                return;
            }

            long now = System.currentTimeMillis();

            // Checking for 5s ack timeout
            if (now - lastAckTime > 5000) {
                ble.handleStall(2);
            }
        }

        /**
         * Tests once: at the 16th ack, a stall is reported if 8 s or more have passed since start
         * and the latest gap was over 300 ms. Example: a 350 ms gap at 9000 ms reports; the same
         * gap at 7000 ms does not. rate is then dropped, so later acks skip this.
         */
        private void checkRate() {
            if (rate == null) {
                return;
            }

            rate.tick();

            if (rate.getCount() < 16) {
                return;
            }

            // Checking the transfer rate after 8s
            if (rate.getElapsed() >= 8000 && rate.getInterval() > 300) {
                ble.handleStall(2);
            }

            rate = null;
        }

        /**
         * Only one timeout at a time. The first onAck cancels it, so it fires only if no valid
         * block request arrives within timeoutMs, failing with code 110.
         */
        public void armTimeout(long timeoutMs) {
            if (timeoutTask != null) {
                return;
            }

            // Ensure we've received our first block within the given timeframe
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // If cancelTimeout has already cleared the field, this run does nothing.
                    if (timeoutTask == null) {
                        return;
                    }

                    Log.w(OADUpdater.TAG, "receive timeout");
                    fail(110);
                    stop();
                }
            };
            callbackHandler.postDelayed(timeoutTask, timeoutMs);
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
     * Runs Test over two files in an asset folder under the working directory, the second with
     * debug output.
     */
    public static void main(String[] args) {
        Test test = new Test();

        String workDir = System.getProperty("user.dir");
        test.println("workDir: " + workDir);
        File assets = new File(workDir, "app-demos/src/main/assets/");

        test.println();

        test.test(new File(assets, "15120319_10.bin"), TYPE_APP, "CC 53 FF FF 00 00 00 2C 45 45 45 45 00 04 01 FF");
        test.test(new File(assets, "H_151229_12.bin"), TYPE_APP_STACK, "69 0B FF FF 00 00 00 70 45 45 45 45 00 04 01 FF", true);
    }

}
