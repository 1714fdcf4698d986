/*
 * Runs one image update: it learns whether the device runs an A or a B image, loads the image of
 * the other type, writes an identification record, then sends the image in numbered 16-byte blocks
 * from a background thread. The device's type comes either from setTargImgType or from a
 * notification on the identify characteristic; in the second case, onDataNotify continues the
 * flow. startUpdate then sets connection parameters, loadImage reads and checks the file header,
 * and beginTransfer starts SendLoop. progInfo and the transferring flag are shared between that
 * thread and stop(). Every path that ends the sending goes through stopTransfer, which reports
 * success only when all blocks were written.
 */
package com.melnovan.mynt.api.oad;

import android.content.Context;
import android.util.Log;

import com.melnovan.bluetooth.le.BleManager;
import com.melnovan.hex.HexUtil;

public class OADUpdaterCC254x extends OADUpdater {
    
    /**
     * IMG_NIL is the default target type; it makes start ask the device for its header.
     */
    public final static char IMG_NIL = '\0';
    public final static char IMG_A   = 'A';
    public final static char IMG_B   = 'B';

    private Parameters params = new Parameters();

    /**
     * A larger image is cut to its first 256 KB, because the loader stops once the buffer is full.
     */
    private final int MAX_IMAGE_SIZE = 256 * 1024; // 256KB
    private final int BLOCK_SIZE     = 16;
    private final int WORD_SIZE      = 4;
    /**
     * 18 bytes per packet: the block number in bytes 0 and 1, then 16 bytes of data.
     */
    private final int PACKET_SIZE    = 2 + BLOCK_SIZE; // block number + block data
    private final int UID_SIZE       = 8; // unique id

    /**
     * Reused by every start; the block sender copies from it at offset iBytes.
     */
    private final byte[] imageBytes = new byte[MAX_IMAGE_SIZE];
    private final byte[] packetBuffer = new byte[PACKET_SIZE];

    private ImageHdr fileImgHdr = null;
    private ImageHdr targImgHdr = null;
    private char targImgType = IMG_NIL;

    private LoadCallback loadCallback;
    private String imagePath;
    /**
     * Failed block writes since the last reset, which happens every resendResetPerBlocks
     * successful blocks and in initProgress.
     */
    private int resendCount;

    public interface LoadCallback {

        /**
         * return the image filename of specified image type.
         */
        String imageFilename(String filename, char type);

    }

    /**
     * Times are in milliseconds. prepareTimeout bounds the wait for the device header,
     * sendStartDelay and sendInterval are sleeps in SendLoop, and sendTimeout bounds each block
     * write. resendResetPerBlocks and resendMaximumTimes control retries.
     */
    public static class Parameters {
        public int prepareTimeout = 5000;
        public int sendStartDelay = 1 * 1000;
        public int sendInterval      = 30;
        public int sendBlocksPerConn = 4;
        public int sendTimeout       = 50 * 6;
        public int resendResetPerBlocks = 10;
        public int resendMaximumTimes = 10;
    }

    /**
     * Runs on its own thread. It sleeps once for sendStartDelay, then sends bursts of up to
     * sendBlocksPerConn blocks separated by sendInterval sleeps until transferring turns false. An
     * interrupt is only printed, and the loop carries on.
     */
    private class SendLoop implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(params.sendStartDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            while (transferring) {
                try {
                    Thread.sleep(params.sendInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < params.sendBlocksPerConn; ++i) {
                    if (!transferring) break;
                    sendNextBlock();
                }
            }
        }

    }

    /**
     * imgType is B when version is odd and A otherwise. length counts 4-byte words, as
     * initProgress uses it. Only the file header gets a uid.
     */
    public class ImageHdr {
        short version;
        short length;
        char  imgType; // convert from version
        byte[] uid = new byte[4];

        public short ver() {
            return version;
        }

        public short len() {
            return length;
        }

        public char imgType() {
            return imgType;
        }

        public byte[] uid() {
            return uid;
        }

    }

    public OADUpdaterCC254x(Context context, BleManager ble) {
        super(context, ble);
    }

    public Parameters getParams() {
        return params;
    }

    /**
     * SendLoop reads params on each pass, so a new object takes effect in a running transfer.
     */
    public OADUpdaterCC254x setParams(Parameters params) {
        if (params == null) throw new IllegalArgumentException("Should not be null.");
        this.params = params;
        return this;
    }

    public OADUpdaterCC254x setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
        return this;
    }

    public OADUpdaterCC254x setTargImgType(char type) {
        targImgType = type;
        return this;
    }

    public ImageHdr getFileImgHdr() {
        return fileImgHdr;
    }

    public ImageHdr getTargImgHdr() {
        return targImgHdr;
    }

    /**
     * With a preset type of A or B, the device query is skipped and the target header holds only
     * that type. Otherwise the update continues in onDataNotify once the device answers.
     */
    @Override
    public void start(String filename, Callback callback) {
        imagePath = filename;

        callbackHandler.with(callback);

        if (!discoverCharacteristics()) return;

        // Cleared on every run, so headers from an earlier run cannot pass this run's checks.
        fileImgHdr = null;
        targImgHdr = null;

        if (targImgType == IMG_A || targImgType == IMG_B) {
            targImgHdr = new ImageHdr();
            targImgHdr.imgType = targImgType;

            startUpdate(filename);
        } else {
            scheduleTargetInfo(params.prepareTimeout);
        }
    }

    @Override
    public void stop() {
        stopTransfer();
    }

    /**
     * Byte pairs 0-1 give the version and 2-3 give the length, so the data needs at least four
     * bytes. Any identify notification that arrives while the receiver is registered starts the
     * update.
     */
    @Override
    protected void onDataNotify(String uuid, byte[] data) {
        if (uuid.equals(identifyCharacteristic.getUuid().toString())) {

            if (targImgHdr == null) {
                targImgHdr = new ImageHdr();
            }

            targImgHdr.version = HexUtil.toShort(data[1], data[0]);
            // Example: version 0x0003 is odd, so the device is on B and an A image has to be sent.
            targImgHdr.imgType = ((targImgHdr.version & 0x0001) == 0x0001 ? IMG_B : IMG_A);
            targImgHdr.length = HexUtil.toShort(data[3], data[2]);

            startUpdate(imagePath);
        }
    }

    /**
     * The timeout runs even when the answer arrives in time; in that case onTargetInfoTimeout only
     * unregisters, because targImgHdr is already set.
     */
    private void scheduleTargetInfo(int timeout) {
        if (requestTargetInfo()) {
            callbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTargetInfoTimeout();
                }
            }, timeout);
        } else {
            Log.w(TAG, "Failed to get target info");
            fail(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
        }
    }

    /**
     * Unregistering here keeps later identify notifications from starting the update a second
     * time.
     */
    private void startUpdate(String filename) {
        callbackHandler.notifyPrepare();
        gattHandler.unregister();

        if (!setDefaultConnParams()) {
            Log.w(TAG, "OAD set conn params failed");
            fail(ERROR_CONN_PARAMS_NOT_SET);
            return;
        }

        if (!loadImage(filename)) {
            Log.w(TAG, "OAD image file load failed");
            return;
        }

        beginTransfer();
    }

    /**
     * Registers first so the reply to the following writes is not missed. Each step runs only if
     * the one before it succeeded.
     */
    private boolean requestTargetInfo() {
        gattHandler.register();

        boolean result = gattHandler.setNotification(identifyCharacteristic, true);
        if (result) {
            result = gattHandler.write(identifyCharacteristic, (byte) 0x00);
        }
        if (result) {
            result = gattHandler.write(identifyCharacteristic, (byte) 0x01);
        }

        return result;
    }

    private void onTargetInfoTimeout() {
        gattHandler.unregister();
        if (targImgHdr == null) {
            fail(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
        }
    }

    /**
     * Loads the file for the opposite type: with the device on A, loadCallback is asked for the B
     * image. The image header holds the version at bytes 4-5, the length at 6-7 and the uid at
     * 8-11.
     */
    private boolean loadImage(String filename) {
        if (targImgHdr == null) {
            fail(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
            return false;
        }

        String actualFilename = filename;
        if (loadCallback != null) {
            // revise the filename according loadCallback
            char loadImgType = targImgHdr.imgType == IMG_A ? IMG_B : IMG_A;
            actualFilename = loadCallback.imageFilename(filename, loadImgType);
        }

        if (!loader.load(imageBytes, actualFilename)) return false;

        if (fileImgHdr == null) {
            fileImgHdr = new ImageHdr();
        }

        fileImgHdr.version = HexUtil.toShort(imageBytes[5], imageBytes[4]);
        fileImgHdr.length = HexUtil.toShort(imageBytes[7], imageBytes[6]);
        fileImgHdr.imgType = (((fileImgHdr.version) & 0x0001) == 0x0001)
                ? IMG_B : IMG_A;

        System.arraycopy(imageBytes, 8, fileImgHdr.uid, 0, WORD_SIZE);

        // incompatible if images are same type
        boolean result = fileImgHdr.imgType != targImgHdr.imgType;
        if (!result) {
            fail(ERROR_IMAGE_INCOMPATIBLE);
        }

        return result;
    }

    private void initProgress() {
        progInfo.iBytes = 0; // start from the beginning of the image
        progInfo.iBlocks = 0; // start from the beginning of the image
        // Both counts derive from the length in words, read unsigned. Example: 8192 words gives
        // 8192 / 4 = 2048 blocks and 8192 * 4 = 32768 bytes, which is 2048 blocks of 16.
        progInfo.nBlocks = (fileImgHdr.length & 0xFFFF) / WORD_SIZE;
        progInfo.nBytes = (fileImgHdr.length & 0xFFFF) * WORD_SIZE;

        // Resets retries so a new run starts with the full allowance.
        resendCount = 0;
    }

    /**
     * The 12-byte identify record holds the version in bytes 0-1, the length in 2-3 and the uid in
     * 4-7; bytes 8 to 11 stay zero.
     */
    private void beginTransfer() {
        transferring = true;

        byte[] buff = new byte[UID_SIZE + WORD_SIZE];

        // prepare first block request message
        // place image version into least significant word of first image block request
        buff[0] = HexUtil.lowByte(fileImgHdr.version);
        buff[1] = HexUtil.highByte(fileImgHdr.version);

        // place length of the image into most significant word of the first image block req
        buff[2] = HexUtil.lowByte(fileImgHdr.length);
        buff[3] = HexUtil.highByte(fileImgHdr.length);

        // place unique id into the IDBlock
        int offset = WORD_SIZE;
        int uidLen = fileImgHdr.uid.length;
        System.arraycopy(fileImgHdr.uid, 0, buff, offset, uidLen);

        // send identification message
        gattHandler.write(identifyCharacteristic, buff);

        // The counts are set before the sender thread starts, so its first check already sees
        // nBlocks.
        initProgress();

        callbackHandler.notifyStart();

        new Thread(new SendLoop()).start();
    }

    private void stopTransfer() {
        transferring = false;

        // Success means every block was written, so a stop() midway reports false.
        boolean successful = progInfo.iBlocks == progInfo.nBlocks;

        callbackHandler.notifyStop(successful);
    }

    /**
     * On a failed write, iBlocks stays the same, so the same block is sent again on the next call.
     * Example: block 3 goes out as number 3 with data from offset 3 * 16 = 48.
     */
    private void sendNextBlock() {
        boolean result;
        if (progInfo.iBlocks < progInfo.nBlocks) {
            // A stop from another thread may have cleared transferring since the loop checked
            // it, and has reported the stop.
            if (!transferring) {
                return;
            }
        } else {
            transferring = false;
        }

        if (!transferring) {
            stopTransfer();
            return;
        }

        // write block number
        packetBuffer[0] = HexUtil.lowByte(progInfo.iBlocks);
        packetBuffer[1] = HexUtil.highByte(progInfo.iBlocks);

        // write block data
        System.arraycopy(imageBytes, progInfo.iBytes, packetBuffer, 2, BLOCK_SIZE);

        result = gattHandler.write(blockCharacteristic, packetBuffer, params.sendTimeout);

        if (result) {
            progInfo.iBlocks++;
            progInfo.iBytes += BLOCK_SIZE;
            callbackHandler.notifyProgress();

            // after sending a number of blocks, reset resend count
            if (progInfo.iBlocks % params.resendResetPerBlocks == 0) {
                resendCount = 0;
            }
        } else {
            Log.w(TAG, "GATT write block failed or timeout");

            // checkConnected has already reported ERROR_DISCONNECT before this branch runs.
            if (!checkConnected()) { // fail if disconnected
                transferring = false;
            }
            else if (resendCount < params.resendMaximumTimes) {
                resendCount++;
            } else {
                transferring = false;
                fail(ERROR_RESEND_COUNT_OUT);
            }
        }

        // A single stop report covers every path here that cleared transferring: the last block
        // sent, a disconnect, or too many retries.
        if (!transferring) {
            stopTransfer();
        }
    }

}
