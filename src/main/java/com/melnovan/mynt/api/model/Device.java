/*
 * Models a Bluetooth device the API tracks: its identity from the platform BluetoothDevice, its
 * scan state, signal strength, and connect and control modes. A nested Info holds six descriptive
 * strings with one bit per string marking which have been set, and a nested Action maps five
 * button gestures to ActionEvent codes. All three classes are Parcelable and write and read their
 * fields in matching order. Static helpers check whether an Info is complete and convert an Action
 * to and from code arrays in the fixed order click, double, triple, long click, click hold.
 */
package com.melnovan.mynt.api.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.api.mode.ControlMode;

import java.util.BitSet;

public class Device implements Parcelable {

    public static final int STATE_UNKNOWN = 0;// 未知标记
    public static final int STATE_FOUND = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 4;

    /**
     * Defaults until a mode is assigned: connection unknown and control mode DEFAULT (value 5).
     */
    public ConnectMode connectMode = ConnectMode.CONNECT_UNKNOWN;
    public ControlMode controlMode = ControlMode.CONTROL_MODE_DEFAULT;

    /**
     * Outside this class it changes only through updateBtDevice, which also refreshes name and
     * address from it.
     */
    private BluetoothDevice btDevice;
    public String name;   // 设备名称
    public String address; // bt device address
    public String sn;     // 设备的sn
    public int rssi;
    public int state;     // 设备的状态
    public long lastFoundTime; // 最后一次被发现的时间

    public Info info = new Info();
    public Action action = new Action();

    // 密码是否正确
    public boolean passwordRight =false;

    /**
     * btDevice must not be null, because updateBtDevice reads its name and address at once.
     */
    public Device(BluetoothDevice btDevice) {
        updateBtDevice(btDevice);
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    /**
     * name and address are copied from the new device on each call so they follow it; getName can
     * return null when the platform has no name for the device.
     */
    public void updateBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
        name = btDevice.getName();
        address = btDevice.getAddress();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below, so adding or reordering a
        // field means changing both. connectMode is written as its ordinal and controlMode as its
        // value.
        dest.writeInt(connectMode.ordinal());
        dest.writeInt(controlMode.value());
        dest.writeParcelable(btDevice, flags);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(sn);
        dest.writeInt(rssi);
        dest.writeInt(state);
        dest.writeLong(lastFoundTime);
        // Info's set-field bits are not written, so an Info read back has none marked and
        // checkInfoFull returns false for it.
        dest.writeParcelable(info, flags);
        dest.writeParcelable(action, flags);
        dest.writeByte((byte)(passwordRight ? 1 : 0));
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return readDevice(source);
        }

        @Override
        public Device[] newArray(int size) {
            return newDeviceArray(size);
        }

        public Device readDevice(Parcel source) {
            return new Device(source);
        }

        public Device[] newDeviceArray(int size) {
            return new Device[size];
        }
    };

    private Device(Parcel in) {
        // Reading follows writeToParcel step for step. An ordinal outside ConnectMode's range
        // throws ArrayIndexOutOfBoundsException, while an unknown control value becomes CUSTOM
        // through ControlMode.get.
        connectMode = ConnectMode.values()[in.readInt()];
        controlMode = ControlMode.get(in.readInt());
        btDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        name = in.readString();
        address = in.readString();
        sn = in.readString();
        rssi = in.readInt();
        state = in.readInt();
        lastFoundTime = in.readLong();
        info = in.readParcelable(Info.class.getClassLoader());
        action = in.readParcelable(Action.class.getClassLoader());
        passwordRight = in.readByte() == 1;
    }

    /**
     * Only the set marks are cleared and the stored strings remain, so getters still return the
     * old values while the checks report them missing.
     */
    public static void resetInfo(Info info) {
        info.fieldsSet.clear();
    }

    /**
     * Bits 0 to 5 are set by manufacturer, model, serialNum, firmwareVersion, hardwareVersion and
     * softwareVersion in that order, so this returns true only after all six setters have run
     * since the last reset.
     */
    public static boolean checkInfoFull(Info info) {
        int count = 6;
        for (int i = 0; i < count; i++) {
            if (!info.fieldsSet.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only bits 3, 4 and 5, which are the firmware, hardware and software versions;
     * manufacturer, model and serial are ignored.
     */
    public static boolean checkInfoVersionFull(Info info) {
        int start = 3;
        int count = 6;
        for (int i = start; i < count; i++) {
            if (!info.fieldsSet.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Packs the five gestures in the order click, double, triple, long click, click hold. Codes
     * above 127 wrap, so ACTION_CLICK's 0xB0 becomes byte -80, which the byte form of actionApply
     * reads back through ActionEvent's 0xFF mask.
     */
    public static byte[] actionToBytes(Action action) {
        return new byte[]{(byte)action.click.value(),
                (byte)action.doubleClick.value(), (byte)action.tripleClick.value(),
                (byte)action.longClick.value(), (byte)action.clickHold.value()};
    }

    /**
     * Copies each of the five fields; the values are enum constants, so dst and src stay
     * independent afterwards.
     */
    public static void actionCopy(Action dst, Action src) {
        dst.click = src.click;
        dst.doubleClick = src.doubleClick;
        dst.tripleClick = src.tripleClick;
        dst.longClick = src.longClick;
        dst.clickHold = src.clickHold;
    }

    /**
     * args must hold at least five entries in the same order as actionToBytes, or
     * ArrayIndexOutOfBoundsException is thrown; extra entries are ignored and unknown codes become
     * ACTION_NONE.
     */
    public static void actionApply(Action action, int[] args) {
        action.click = ActionEvent.get(args[0]);
        action.doubleClick = ActionEvent.get(args[1]);
        action.tripleClick = ActionEvent.get(args[2]);
        action.longClick = ActionEvent.get(args[3]);
        action.clickHold = ActionEvent.get(args[4]);
    }

    /**
     * Byte counterpart of the int form, so actionApply(a, actionToBytes(b)) gives a the same
     * gestures as b.
     */
    public static void actionApply(Action action, byte[] values) {
        action.click = ActionEvent.get(values[0]);
        action.doubleClick = ActionEvent.get(values[1]);
        action.tripleClick = ActionEvent.get(values[2]);
        action.longClick = ActionEvent.get(values[3]);
        action.clickHold = ActionEvent.get(values[4]);
    }

    /**
     * Each gesture starts bound to its own custom action, for example click to ACTION_CLICK
     * (0xB0).
     */
    public static class Action implements Parcelable {

        public ActionEvent click = ActionEvent.ACTION_CLICK;
        public ActionEvent doubleClick = ActionEvent.ACTION_DOUBLE_CLICK;
        public ActionEvent tripleClick = ActionEvent.ACTION_TRIPLE_CLICK;
        public ActionEvent longClick = ActionEvent.ACTION_LONG_CLICK;
        public ActionEvent clickHold = ActionEvent.ACTION_CLICK_HOLD;

        public Action() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each gesture is written as its int code and restored through ActionEvent.get in the
            // same order.
            dest.writeInt(click.value());
            dest.writeInt(doubleClick.value());
            dest.writeInt(tripleClick.value());
            dest.writeInt(longClick.value());
            dest.writeInt(clickHold.value());
        }

        public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel source) {
                return readAction(source);
            }

            @Override
            public Action[] newArray(int size) {
                return newActionArray(size);
            }

            public Action readAction(Parcel source) {
                return new Action(source);
            }

            public Action[] newActionArray(int size) {
                return new Action[size];
            }
        };

        private Action(Parcel source) {
            click = ActionEvent.get(source.readInt());
            doubleClick = ActionEvent.get(source.readInt());
            tripleClick = ActionEvent.get(source.readInt());
            longClick = ActionEvent.get(source.readInt());
            clickHold = ActionEvent.get(source.readInt());
        }
    }

    public static class Info implements Parcelable {
        private String manufacturer;
        private String model;
        private String serialNum;
        private String firmwareVersion;
        private String hardwareVersion;
        private String softwareVersion;

        /**
         * Bit i is set once the i-th setter has run, even with a null value, and only resetInfo
         * clears the bits.
         */
        private BitSet fieldsSet = new BitSet(6);

        public Info() {
        }

        public String manufacturer() {
            return this.manufacturer;
        }

        public void manufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            fieldsSet.set(0);
        }

        public String model() {
            return this.model;
        }

        public void model(String model) {
            this.model = model;
            fieldsSet.set(1);
        }

        public String serialNum() {
            return serialNum;
        }

        public void serialNum(String serialNum) {
            this.serialNum = serialNum;
            fieldsSet.set(2);
        }

        public String firmwareVersion() {
            return firmwareVersion;
        }

        public void firmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            fieldsSet.set(3);
        }

        public String hardwareVersion() {
            return hardwareVersion;
        }

        public void hardwareVersion(String hardwareVersion) {
            this.hardwareVersion = hardwareVersion;
            fieldsSet.set(4);
        }

        public String softwareVersion() {
            return softwareVersion;
        }

        public void softwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
            fieldsSet.set(5);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(manufacturer);
            dest.writeString(model);
            dest.writeString(serialNum);
            dest.writeString(firmwareVersion);
            dest.writeString(hardwareVersion);
            dest.writeString(softwareVersion);
        }

        public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
            @Override
            public Info createFromParcel(Parcel source) {
                return readInfo(source);
            }

            @Override
            public Info[] newArray(int size) {
                return newInfoArray(size);
            }

            public Info readInfo(Parcel source) {
                return new Info(source);
            }

            public Info[] newInfoArray(int size) {
                return new Info[size];
            }
        };

        /**
         * fieldsSet stays the fresh empty BitSet, so none of the six strings read here counts as
         * set.
         */
        private Info(Parcel in) {
            manufacturer = in.readString();
            model = in.readString();
            serialNum = in.readString();
            firmwareVersion = in.readString();
            hardwareVersion = in.readString();
            softwareVersion = in.readString();
        }
    }
}
