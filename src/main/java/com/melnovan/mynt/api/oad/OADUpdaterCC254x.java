/*
 * Updates a target by over-the-air download in one pass. start either uses a preset target image
 * type or enables notifications on the identify characteristic and waits, up to prepareTimeout,
 * for the target's header in onNotify. prepareTransfer then stops the receiver, sets connection
 * parameters, loads the image for the opposite slot and checks its header; startTransfer writes
 * that header and starts a BlockSender thread. The thread sends 16-byte blocks with their index in
 * bursts, retrying failed blocks up to a limit, and stopTransfer reports success only when every
 * block was sent.
 */
package com.melnovan.mynt.api.oad;

import android.content.Context;
import android.util.Log;

import com.melnovan.bluetooth.le.GattConnection;
import com.melnovan.util.ByteUtils;

public class OADUpdaterCC254x extends OADUpdater {

    private Parameters params = new Parameters();

    /**
     * All times are in milliseconds. The fields are read at the moment they are used, so changes
     * made through getParams affect a running transfer.
     */
    public static class Parameters {
        /**
         * How long after enabling target-info notifications onTargetInfoTimeout runs.
         */
        public int prepareTimeout = 5000;
        public int sendStartDelay = 1000;
        public int sendInterval = 30; // ms
        /**
         * Number of blocks sent back to back after each sendInterval pause.
         */
        public int sendBlocksPerConn = 4;
        public int sendTimeout = 300;
        /**
         * After every this many successfully sent blocks, the retry counter returns to zero.
         */
        public int resendResetPerBlocks = 10;
        /**
         * Example with 10: failures while resendCount is 0 to 9 raise it to 10, and the eleventh
         * failure since the last reset aborts with ERROR_RESEND_COUNT_OUT.
         */
        public int resendMaximumTimes = 10;
    }

    /* ************************************************************************** */

    private final int FLASH_SIZE = 256 * 1024;
    private final int BLOCK_SIZE = 16;
    private final int UID_SIZE = 4;
    private final int BLOCK_WRITE_SIZE = 2 + BLOCK_SIZE;
    private final int HEADER_SIZE = 2 + 2 + UID_SIZE;
    /**
     * Sized to the largest image and reused across runs. Loader.load fills it and leaves any bytes
     * past a shorter file unchanged.
     */
    private final byte[] imageBuffer  = new byte[FLASH_SIZE];
    /**
     * Bytes 0–1 hold the block index and the next 16 hold the data. The buffer is reused for every
     * block and is filled only in sendNextBlock.
     */
    private final byte[] blockBuffer  = new byte[2 + BLOCK_SIZE];

    private ImageHdr fileHdr = null; // 新固件文件的Hdr
    private ImageHdr targHdr = null; // 当前从机的固件Hdr

    /* ************************************************************************** */

    private String filepath;

    /**
     * Number of failed block attempts since the last reset; see resendResetPerBlocks.
     */
    private int resendCount;

    public OADUpdaterCC254x(Context ctx, GattConnection gc) {
        super(ctx, gc);
    }

    /* ************************************************************************** */

    public Parameters getParams() {
        return params;
    }

    public OADUpdaterCC254x setParams(Parameters params) {
        if (params == null) {
            throw new IllegalArgumentException("Should not be null.");
        }
        this.params = params;
        return this;
    }

    private LoadCallback loadCallback;

    public OADUpdaterCC254x setLoadCallback(LoadCallback cb) {
        this.loadCallback = cb;
        return this;
    }

    public static final char IMG_NIL = '\0';

    public static final char IMG_A = 'A';

    public static final char IMG_B = 'B';

    /** Current image type of the target (A or B); when IMG_NIL it is read from the target. */
    private char targImgType = IMG_NIL;

    /**
     * Any value other than IMG_A or IMG_B, not just IMG_NIL, makes start query the target.
     */
    public OADUpdaterCC254x setTargImgType(char targImgType) {
        this.targImgType = targImgType;
        return this;
    }

    public ImageHdr getFileImgHdr() {
        return fileHdr;
    }

    public ImageHdr getTargImgHdr() {
        return targHdr;
    }

    /* ************************************************************************** */

    @Override
    public void start(String filepath, Callback callback) {
        this.filepath = filepath;
        // The callback is set before discovery so that a failed lookup can report its error.
        callbackHandler.with(callback);
        if (discoverOadCharacteristics()) {
            // Headers from a previous run are cleared; targHdr must stay null until the target
            // answers, so that the timeout can tell whether the info arrived.
            fileHdr = null;
            targHdr = null;

            if (targImgType == IMG_A || targImgType == IMG_B) {
                // Only imgType is filled in; version and length stay 0, since the compatibility
                // check uses only the slot.
                targHdr = new ImageHdr();
                targHdr.imgType = targImgType;
                prepareTransfer(filepath);
            } else {
                startAfterDelay(params.prepareTimeout);
            }
        }
    }

    @Override
    public void stop() {
        stopTransfer();
    }

    /* ************************************************************************** */

    @Override
    protected void onNotify(String uuid, byte[] value) {
        // 接收到目标固件版本, 收到该Notification就可以进行新固件文件的加载了
        if (uuid.equals(oadIdentifyChar.getUuid().toString())) {

            // assign current target info
            if (targHdr == null) {
                targHdr = new ImageHdr();
            }
            // Version comes from value bytes 0–1 and length from bytes 2–3. For example, version
            // 0x0003 has bit 0 set, so the target is on image B.
            targHdr.version = ByteUtils.toShort(value[1], value[0]);
            targHdr.imgType = ((targHdr.version & 1) == 1) ? IMG_B : IMG_A; /* bit0: 1 - image B; 0 - image A */
            // Once targHdr is set, the later onTargetInfoTimeout only unregisters and does not
            // abort.
            targHdr.length  = ByteUtils.toShort(value[3], value[2]);

            // forward
            prepareTransfer(filepath);
        }
    }

    /* ************************************************************************** */

    /**
     * Enables the target info notification and schedules the wait timeout.
     */
    private void startAfterDelay(int timeout) {
        if (enableTargetInfo()) { // 启用成功
            // The timeout is posted on the main-looper callback handler and is not cancelled. If
            // the header arrived first, it finds targHdr set and only calls unregister, which is a
            // no-op by then.
            callbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTargetInfoTimeout();
                }
            }, timeout);
        } else {
            Log.w(TAG, "Failed to get target info");
            abort(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
        }
    }

    private void prepareTransfer(String filepath) {
        callbackHandler.notifyPrepare();

        // Stops relaying notifications, so a further identify notification cannot call
        // prepareTransfer again.
        gattHandler.unregister();

        // 准备OAD: 设置连接参数
        if (!setDefaultConnParams()) {
            Log.w(TAG, "OAD set conn params failed");
            abort(ERROR_CONN_PARAMS_NOT_SET);
            return;
        }

        // Loader or the compatibility check has already called abort on failure, so only a log is
        // needed here.
        if (!loadImageFile(filepath)) {
            Log.w(TAG, "OAD image file load failed");
            return;
        }

        startTransfer(); // 准备好了, 开始传输
    }

    private boolean enableTargetInfo() {
        // Registered before notifications are switched on, so that the target's reply is not
        // missed.
        gattHandler.register(); // 需要等一些其它的包到来，为处理信息作准备
        boolean success = gattHandler.setNotification(oadIdentifyChar, true); // 设置Notification成功与否返回boolean值给接下来的部分
        if (success) {
            // Writes 0 and then 1 to the identify characteristic; each step runs only if the
            // previous one succeeded.
            byte value = 0;
            success = gattHandler.write(oadIdentifyChar, value);
        }

        if (success) {
            byte value = 1;
            success = gattHandler.write(oadIdentifyChar, value);
        }

        return success;
    }

    private void onTargetInfoTimeout() {
        gattHandler.unregister(); // Stop waiting for info
        // targHdr null here means no header arrived within prepareTimeout.
        if (targHdr == null) {
            // Failed receiving target info
            abort(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
        }
    }

    private boolean loadImageFile(String filepath) {
        if (targHdr == null) {
            abort(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
            return false;
        }

        final String filename;
        if (loadCallback != null) {
            // The file must be built for the slot the target is not running: a target on A asks
            // for 'B', and anything else asks for 'A'.
            char map = (targHdr.imgType == IMG_A) ? 'B' : 'A';
            filename = loadCallback.imageFilename(filepath, map);
        } else {
            filename = filepath; // 未指定的话，直接使用传入的filepath
        }

        boolean loaded = loader.load(imageBuffer, filename);

        if (!loaded) {
            return false;
        }

        int posFileHdr = 0;
        if (fileHdr == null) {
            fileHdr = new ImageHdr();
        }

        // parse file image header
        fileHdr.version = ByteUtils.toShort(imageBuffer[posFileHdr + 1 + 4], imageBuffer[posFileHdr + 0 + 4]);
        fileHdr.length  = ByteUtils.toShort(imageBuffer[posFileHdr + 3 + 4], imageBuffer[posFileHdr + 2 + 4]); // skip the reserved length: 4

        fileHdr.imgType = ((fileHdr.version & 1) == 1) ? IMG_B : IMG_A;

        System.arraycopy(imageBuffer, posFileHdr + 4 + 4, fileHdr.uid, 0, UID_SIZE);

        // 镜像与存储区不兼容
        if (fileHdr.imgType == targHdr.imgType) {
            abort(ERROR_IMAGE_INCOMPATIBLE);
            return false;
        }

        return true; // 镜像兼容
    }

    private void initProgress() {
        progInfo.iBytes  = 0;
        progInfo.iBlocks = 0;
        // length counts 4-byte words, so 16-byte blocks are length / 4 and bytes are length * 4.
        // Example: 4096 gives 1024 blocks and 16384 bytes. length is a signed short, read
        // unsigned so that images of 128 KB and more count right.
        progInfo.nBlocks = (fileHdr.length & 0xFFFF) / 4;
        progInfo.nBytes  = (fileHdr.length & 0xFFFF) * 4;
        resendCount = 0;
    }

    private void startTransfer() {
        // Set before the sender thread starts, because its loop exits as soon as this is false.
        transferring = true;

        // 将刚刚得到的镜像文件的Hdr(Image Indentify)写给从机, 开始OAD的过程
        byte[] fileImageIdentify = new byte[12];
        fileImageIdentify[0] = ByteUtils.lowByte(fileHdr.version);
        fileImageIdentify[1] = ByteUtils.highByte(fileHdr.version);
        fileImageIdentify[2] = ByteUtils.lowByte(fileHdr.length);
        fileImageIdentify[3] = ByteUtils.highByte(fileHdr.length);
        System.arraycopy(fileHdr.uid, 0, fileImageIdentify, 4, UID_SIZE);

        // 写入Image Identify开始传输
        gattHandler.write(oadIdentifyChar, fileImageIdentify);

        initProgress();

        // Progress and the final stop are raised later from the BlockSender thread and posted to
        // the main looper.
        callbackHandler.notifyStart();

        new Thread(new BlockSender()).start();
    }

    private void stopTransfer() {
        transferring = false;
        // Success means every block was sent, so a stop partway through reports false.
        boolean success = (progInfo.iBlocks == progInfo.nBlocks);
        callbackHandler.notifyStop(success);
    }

    private void sendNextBlock() {
        // 每块16Bytes，一个Block的Write长度为18(2block num + 16data)
        if (progInfo.iBlocks < progInfo.nBlocks) {
            // A stop from another thread may have cleared transferring since the loop checked
            // it, and has reported the stop.
            if (!transferring) {
                return;
            }

            // Example: block 3 writes index 3 and copies data from imageBuffer bytes 48 to 63.
            blockBuffer[0] = ByteUtils.lowByte(progInfo.iBlocks);
            blockBuffer[1] = ByteUtils.highByte(progInfo.iBlocks);

            System.arraycopy(imageBuffer, progInfo.iBytes, blockBuffer, 2, BLOCK_SIZE);

            boolean success = gattHandler.write(oadBlockChar, blockBuffer, params.sendTimeout);

            if (success) {
                ++progInfo.iBlocks;
                progInfo.iBytes += BLOCK_SIZE;
                callbackHandler.notifyProgress();

                // The reset counts only blocks that were sent, so failures spread over a long
                // image do not add up toward the limit.
                if (progInfo.iBlocks % params.resendResetPerBlocks == 0) {
                    resendCount = 0;
                }
            } else {
                Log.w(TAG, "GATT write block failed or timeout");

                // checkConnected has already aborted with ERROR_DISCONNECT, and the stop below
                // then also reports false.
                if (!checkConnected()) {
                    transferring = false;
                } else if (resendCount >= params.resendMaximumTimes) {
                    transferring = false;
                    abort(ERROR_RESEND_COUNT_OUT);
                } else {
                    // The same block is retried on the next call, because iBlocks did not advance.
                    resendCount++;
                }
            }
        } else {
            // All blocks have been sent, so this falls through to report success.
            transferring = false;
        }

        if (!transferring) {
            stopTransfer();
        }
    }

    private class BlockSender implements Runnable {

        @Override
        public void run() {
            try {
                // Waits sendStartDelay after the identify write before the first block is sent.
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

                // transferring is checked again before each block, so a stop or failure ends the
                // burst at once.
                for (int i = 0; i < params.sendBlocksPerConn && transferring; ++i) {
                    // 自动重发
                    sendNextBlock();
                }
            }
        }

    }

    /* ************************************************************************** */

    public class ImageHdr {

        /**
         * The fields are filled by the updater, and the accessors return them as they are; uid()
         * returns the same array, not a copy.
         */
        short version;
        short length;
        char imgType;
        byte[] uid  = new byte[4];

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

    /**
     * 当下载的是 B区 镜像，而当前的从机版本为A区版本, 需要传输B区镜像。
     * 实现此方法将A映射为B。
     */
    public interface LoadCallback {

        /**
         * Receives the filepath passed to start and the slot letter the image must target, the
         * opposite of the target's current slot, and returns the path that Loader opens.
         */
        String imageFilename(String filepath, char targImgType);

    }

}
