/*
 * Defines a protobuf-lite message with two required uint32 user ids, a required command string, an
 * optional flag string and optional attached bytes, plus the means to build, parse and serialize
 * it. Values get in through the Builder, whose setters call copyOnWrite and then the message's
 * private setters, or through parsing, where each parseFrom helper hands DEFAULT_INSTANCE to the
 * library, which runs the MERGE_FROM_STREAM branch of dynamicMethod. Each setter and each
 * recognized tag turns on one bit of bitField0_. writeTo, getSerializedSize and the IS_INITIALIZED
 * check read those bits to decide which fields are present.
 */
package com.bradanex.protobuf.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Outer holder class; it has no state of its own and only groups the message type, its Builder and
 * the read-only interface they share.
 */
public final class IMSwitchService {
    /**
     * Private so the holder class cannot be instantiated; everything in it is reached statically.
     */
    private IMSwitchService() { }
    /**
     * Registers nothing: the body is empty, so whatever registry is passed in is left unchanged.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }
    /**
     * Message type whose field values live in plain fields, with presence tracked separately in
     * bitField0_ so that a field set to 0, "" or an empty ByteString still counts as present once
     * it has been set or parsed.
     */
    public static final class IMP2PCmdMsg extends
            GeneratedMessageLite<
                    IMP2PCmdMsg, IMP2PCmdMsg.Builder> implements
            IMP2PCmdMsgOrBuilder {
        /**
         * Only the reference-typed fields need defaults here, because the int ids already start at
         * 0; these defaults are also what the clear methods restore, since they copy from
         * DEFAULT_INSTANCE, which is built by this constructor.
         */
        private IMP2PCmdMsg() {
            cmdMsgData_ = "";
            notifyFlag_ = "";
            attachData_ = ByteString.EMPTY;
        }
        /**
         * Presence bits, one per field: 0x01 from_user_id, 0x02 to_user_id, 0x04 cmd_msg_data,
         * 0x08 notify_flag, 0x10 attach_data. Setters and parsing OR a bit in, clear methods mask
         * it out, and writeTo, getSerializedSize, the VISIT merge and the initialization check all
         * branch on it.
         */
        private int bitField0_;
        public static final int FROM_USER_ID_FIELD_NUMBER = 1;
        private int fromUserId_;
        /**
         * <code>required uint32 from_user_id = 1;</code>
         */
        public boolean hasFromUserId() {
            // Reports presence from bit 0x01 only, so a sender id explicitly set to 0 still
            // returns true, while an unset one returns false even though getFromUserId also gives
            // 0.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>required uint32 from_user_id = 1;</code>
         */
        public int getFromUserId() {
            return fromUserId_;
        }
        /**
         * <code>required uint32 from_user_id = 1;</code>
         */
        private void setFromUserId(int value) {
            // Marks the field present before storing the value; both steps are needed because
            // serialization skips any field whose bit is off, whatever its value.
            bitField0_ |= 0x00000001;
            fromUserId_ = value;
        }
        /**
         * <code>required uint32 from_user_id = 1;</code>
         */
        private void clearFromUserId() {
            // Clearing drops the bit and also zeroes the value, so a later getFromUserId returns 0
            // rather than a stale id.
            bitField0_ = (bitField0_ & ~0x00000001);
            fromUserId_ = 0;
        }

        public static final int TO_USER_ID_FIELD_NUMBER = 2;
        private int toUserId_;
        /**
         * <code>required uint32 to_user_id = 2;</code>
         */
        public boolean hasToUserId() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * <code>required uint32 to_user_id = 2;</code>
         */
        public int getToUserId() {
            return toUserId_;
        }
        /**
         * <code>required uint32 to_user_id = 2;</code>
         */
        private void setToUserId(int value) {
            bitField0_ |= 0x00000002;
            toUserId_ = value;
        }
        /**
         * <code>required uint32 to_user_id = 2;</code>
         */
        private void clearToUserId() {
            bitField0_ = (bitField0_ & ~0x00000002);
            toUserId_ = 0;
        }

        public static final int CMD_MSG_DATA_FIELD_NUMBER = 3;
        private String cmdMsgData_;
        /**
         * <pre>
         *特定命令类型的消息内容
         * </pre>
         *
         * <code>required string cmd_msg_data = 3;</code>
         */
        public boolean hasCmdMsgData() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        /**
         * <pre>
         *特定命令类型的消息内容
         * </pre>
         *
         * <code>required string cmd_msg_data = 3;</code>
         */
        public String getCmdMsgData() {
            return cmdMsgData_;
        }
        /**
         * <pre>
         *特定命令类型的消息内容
         * </pre>
         *
         * <code>required string cmd_msg_data = 3;</code>
         */
        public ByteString
        getCmdMsgDataBytes() {
            // Encodes the stored String to UTF-8 on every call, so each call builds a new
            // ByteString rather than reusing a cached one.
            return ByteString.copyFromUtf8(cmdMsgData_);
        }
        /**
         * <pre>
         *特定命令类型的消息内容
         * </pre>
         *
         * <code>required string cmd_msg_data = 3;</code>
         */
        private void setCmdMsgData(
                String value) {
            // Rejects null up front so the presence bit is never set without a usable value;
            // getters and writeTo rely on the field never being null.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            cmdMsgData_ = value;
        }
        /**
         * <pre>
         *特定命令类型的消息内容
         * </pre>
         *
         * <code>required string cmd_msg_data = 3;</code>
         */
        private void clearCmdMsgData() {
            bitField0_ = (bitField0_ & ~0x00000004);
            // Restores the value from DEFAULT_INSTANCE, which is the empty string set in the
            // constructor, rather than leaving the old text behind.
            cmdMsgData_ = getDefaultInstance().getCmdMsgData();
        }
        /**
         * <pre>
         *特定命令类型的消息内容
         * </pre>
         *
         * <code>required string cmd_msg_data = 3;</code>
         */
        private void setCmdMsgDataBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            // Stores the bytes decoded as UTF-8 text, so the field always holds a String whichever
            // setter filled it; bytes that are not valid UTF-8 are decoded by toStringUtf8 rather
            // than rejected here.
            cmdMsgData_ = value.toStringUtf8();
        }

        public static final int NOTIFY_FLAG_FIELD_NUMBER = 4;
        private String notifyFlag_;
        /**
         * <code>optional string notify_flag = 4;</code>
         */
        public boolean hasNotifyFlag() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        /**
         * <code>optional string notify_flag = 4;</code>
         */
        public String getNotifyFlag() {
            return notifyFlag_;
        }
        /**
         * <code>optional string notify_flag = 4;</code>
         */
        public ByteString
        getNotifyFlagBytes() {
            // Like getCmdMsgDataBytes, this encodes to UTF-8 again on every call; an absent flag
            // yields an empty ByteString because the field defaults to "".
            return ByteString.copyFromUtf8(notifyFlag_);
        }
        /**
         * <code>optional string notify_flag = 4;</code>
         */
        private void setNotifyFlag(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            notifyFlag_ = value;
        }
        /**
         * <code>optional string notify_flag = 4;</code>
         */
        private void clearNotifyFlag() {
            bitField0_ = (bitField0_ & ~0x00000008);
            // Resets the flag to the default instance's value, which is "", so hasNotifyFlag
            // becomes false and getNotifyFlag returns an empty string.
            notifyFlag_ = getDefaultInstance().getNotifyFlag();
        }
        /**
         * <code>optional string notify_flag = 4;</code>
         */
        private void setNotifyFlagBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            // Decodes the given bytes as UTF-8 and marks bit 0x08, giving the same stored form as
            // setNotifyFlag with a String.
            notifyFlag_ = value.toStringUtf8();
        }

        /**
         * Field number 20 makes the tag larger than the others: (20 << 3) | 2 = 162, which needs
         * two varint bytes on the wire instead of one.
         */
        public static final int ATTACH_DATA_FIELD_NUMBER = 20;
        private ByteString attachData_;
        /**
         * <pre>
         *附件数据，可选项
         * </pre>
         *
         * <code>optional bytes attach_data = 20;</code>
         */
        public boolean hasAttachData() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        /**
         * <pre>
         *附件数据，可选项
         * </pre>
         *
         * <code>optional bytes attach_data = 20;</code>
         */
        public ByteString getAttachData() {
            return attachData_;
        }
        /**
         * <pre>
         *附件数据，可选项
         * </pre>
         *
         * <code>optional bytes attach_data = 20;</code>
         */
        private void setAttachData(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000010;
            // The ByteString reference is stored as given; ByteString is immutable in the protobuf
            // library, so no defensive copy is taken.
            attachData_ = value;
        }
        /**
         * <pre>
         *附件数据，可选项
         * </pre>
         *
         * <code>optional bytes attach_data = 20;</code>
         */
        private void clearAttachData() {
            bitField0_ = (bitField0_ & ~0x00000010);
            // Resets to ByteString.EMPTY taken from the default instance, so getAttachData never
            // returns null after a clear.
            attachData_ = getDefaultInstance().getAttachData();
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Fields are written in ascending field-number order and only when their presence bit
            // is on, so a message missing a required field is still written, just without that
            // field.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeUInt32(1, fromUserId_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeUInt32(2, toUserId_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeString(3, getCmdMsgData());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeString(4, getNotifyFlag());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeBytes(20, attachData_);
            }
            // Appends any fields that parsing did not recognize, so data carried through this
            // message keeps unknown fields it arrived with.
            unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            // memoizedSerializedSize holds -1 until the first computation; after that the cached
            // total is returned without walking the fields again.
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // computeUInt32Size counts the tag plus the varint value; for example from_user_id
                // = 300 gives one tag byte and two value bytes, 3 in total.
                size += CodedOutputStream
                        .computeUInt32Size(1, fromUserId_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeUInt32Size(2, toUserId_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeStringSize(3, getCmdMsgData());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeStringSize(4, getNotifyFlag());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                // Field 20 costs two bytes for its tag, then a length varint and the raw bytes; a
                // present but empty attachment still adds 3 bytes (2 tag, 1 length of 0).
                size += CodedOutputStream
                        .computeBytesSize(20, attachData_);
            }
            // Unknown fields kept from parsing are counted too, so this total matches exactly what
            // writeTo emits.
            size += unknownFields.getSerializedSize();
            // Caches the total for later calls; the cache is not reset by the private setters, so
            // the result reflects the field values at the time of the first call.
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Every parseFrom overload passes DEFAULT_INSTANCE as the prototype; the library makes a
         * fresh mutable instance from it and fills it through the MERGE_FROM_STREAM branch of
         * dynamicMethod.
         */
        public static IMP2PCmdMsg parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static IMP2PCmdMsg parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static IMP2PCmdMsg parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static IMP2PCmdMsg parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static IMP2PCmdMsg parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static IMP2PCmdMsg parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static IMP2PCmdMsg parseFrom(ByteBuffer data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static IMP2PCmdMsg parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        /**
         * Reads a varint length prefix first and then parses exactly that many bytes, which allows
         * several messages to be read one after another from a single stream.
         */
        public static IMP2PCmdMsg parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static IMP2PCmdMsg parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static IMP2PCmdMsg parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static IMP2PCmdMsg parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Builders are created through the library's createBuilder, which reaches the NEW_BUILDER
         * branch of dynamicMethod; the cast is needed because that path returns the general
         * builder type.
         */
        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }
        public static Builder newBuilder(IMP2PCmdMsg prototype) {
            // Starts a builder that already holds the prototype's field values and presence bits,
            // so only the fields you change differ from it.
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        /**
         * Mutable front end for the message: every read goes straight to the wrapped instance, and
         * every change calls copyOnWrite first, so a message already returned by build is not
         * altered by later setter calls on the same builder.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        IMP2PCmdMsg, Builder> implements
                IMP2PCmdMsgOrBuilder {
            private Builder() {
                // Starts from DEFAULT_INSTANCE; copyOnWrite is what replaces it with a private
                // mutable copy before the first change.
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>required uint32 from_user_id = 1;</code>
             */
            public boolean hasFromUserId() {
                return instance.hasFromUserId();
            }
            /**
             * <code>required uint32 from_user_id = 1;</code>
             */
            public int getFromUserId() {
                return instance.getFromUserId();
            }
            /**
             * <code>required uint32 from_user_id = 1;</code>
             */
            public Builder setFromUserId(int value) {
                // copyOnWrite must come before the private setter; calling the setter first would
                // change the shared instance that copyOnWrite is meant to protect.
                copyOnWrite();
                instance.setFromUserId(value);
                return this;
            }
            /**
             * <code>required uint32 from_user_id = 1;</code>
             */
            public Builder clearFromUserId() {
                copyOnWrite();
                instance.clearFromUserId();
                return this;
            }

            /**
             * <code>required uint32 to_user_id = 2;</code>
             */
            public boolean hasToUserId() {
                return instance.hasToUserId();
            }
            /**
             * <code>required uint32 to_user_id = 2;</code>
             */
            public int getToUserId() {
                return instance.getToUserId();
            }
            /**
             * <code>required uint32 to_user_id = 2;</code>
             */
            public Builder setToUserId(int value) {
                copyOnWrite();
                instance.setToUserId(value);
                return this;
            }
            /**
             * <code>required uint32 to_user_id = 2;</code>
             */
            public Builder clearToUserId() {
                copyOnWrite();
                instance.clearToUserId();
                return this;
            }

            /**
             * <pre>
             *特定命令类型的消息内容
             * </pre>
             *
             * <code>required string cmd_msg_data = 3;</code>
             */
            public boolean hasCmdMsgData() {
                return instance.hasCmdMsgData();
            }
            /**
             * <pre>
             *特定命令类型的消息内容
             * </pre>
             *
             * <code>required string cmd_msg_data = 3;</code>
             */
            public String getCmdMsgData() {
                return instance.getCmdMsgData();
            }
            /**
             * <pre>
             *特定命令类型的消息内容
             * </pre>
             *
             * <code>required string cmd_msg_data = 3;</code>
             */
            public ByteString
            getCmdMsgDataBytes() {
                return instance.getCmdMsgDataBytes();
            }
            /**
             * <pre>
             *特定命令类型的消息内容
             * </pre>
             *
             * <code>required string cmd_msg_data = 3;</code>
             */
            public Builder setCmdMsgData(
                    String value) {
                copyOnWrite();
                // A null value makes the message's setter throw NullPointerException, after
                // copyOnWrite has already run, so the builder's existing fields stay as they were.
                instance.setCmdMsgData(value);
                return this;
            }
            /**
             * <pre>
             *特定命令类型的消息内容
             * </pre>
             *
             * <code>required string cmd_msg_data = 3;</code>
             */
            public Builder clearCmdMsgData() {
                copyOnWrite();
                instance.clearCmdMsgData();
                return this;
            }
            /**
             * <pre>
             *特定命令类型的消息内容
             * </pre>
             *
             * <code>required string cmd_msg_data = 3;</code>
             */
            public Builder setCmdMsgDataBytes(
                    ByteString value) {
                copyOnWrite();
                // Delegates the UTF-8 decoding to the message's setter, so a builder filled from
                // bytes stores the same String form as one filled from text.
                instance.setCmdMsgDataBytes(value);
                return this;
            }

            /**
             * <code>optional string notify_flag = 4;</code>
             */
            public boolean hasNotifyFlag() {
                return instance.hasNotifyFlag();
            }
            /**
             * <code>optional string notify_flag = 4;</code>
             */
            public String getNotifyFlag() {
                return instance.getNotifyFlag();
            }
            /**
             * <code>optional string notify_flag = 4;</code>
             */
            public ByteString
            getNotifyFlagBytes() {
                return instance.getNotifyFlagBytes();
            }
            /**
             * <code>optional string notify_flag = 4;</code>
             */
            public Builder setNotifyFlag(
                    String value) {
                copyOnWrite();
                instance.setNotifyFlag(value);
                return this;
            }
            /**
             * <code>optional string notify_flag = 4;</code>
             */
            public Builder clearNotifyFlag() {
                copyOnWrite();
                instance.clearNotifyFlag();
                return this;
            }
            /**
             * <code>optional string notify_flag = 4;</code>
             */
            public Builder setNotifyFlagBytes(
                    ByteString value) {
                copyOnWrite();
                instance.setNotifyFlagBytes(value);
                return this;
            }

            /**
             * <pre>
             *附件数据，可选项
             * </pre>
             *
             * <code>optional bytes attach_data = 20;</code>
             */
            public boolean hasAttachData() {
                return instance.hasAttachData();
            }
            /**
             * <pre>
             *附件数据，可选项
             * </pre>
             *
             * <code>optional bytes attach_data = 20;</code>
             */
            public ByteString getAttachData() {
                return instance.getAttachData();
            }
            /**
             * <pre>
             *附件数据，可选项
             * </pre>
             *
             * <code>optional bytes attach_data = 20;</code>
             */
            public Builder setAttachData(ByteString value) {
                copyOnWrite();
                // Null is rejected by the message's setter as with the other setters; an empty
                // ByteString is accepted and still marks the attachment present.
                instance.setAttachData(value);
                return this;
            }
            /**
             * <pre>
             *附件数据，可选项
             * </pre>
             *
             * <code>optional bytes attach_data = 20;</code>
             */
            public Builder clearAttachData() {
                copyOnWrite();
                instance.clearAttachData();
                return this;
            }
        }
        /**
         * Cached initialization result shared with the library: -1 means not yet checked, 0 means
         * a required field was missing, 1 means all required fields were present.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * Single dispatch point the library calls for creation, checks, merging, parsing and
         * parser lookup; each MethodToInvoke value picks one branch, and any value not handled
         * reaches the exception at the end.
         */
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new IMP2PCmdMsg();
                }
                case IS_INITIALIZED: {
                    byte isInitialized = memoizedIsInitialized;
                    // Cached answers are returned without re-checking fields: 1 maps to a non-null
                    // result (initialized) and 0 maps to null (not initialized).
                    if (isInitialized == 1) return DEFAULT_INSTANCE;
                    if (isInitialized == 0) return null;

                    ((Boolean) arg0).booleanValue();
                    // Only the three required fields are checked here; notify_flag and attach_data
                    // may be absent without making the message uninitialized.
                    if (!hasFromUserId()) {
                        return null;
                    }
                    if (!hasToUserId()) {
                        return null;
                    }
                    if (!hasCmdMsgData()) {
                        return null;
                    }
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case VISIT: {
                    // Merges field by field: the visitor receives presence and value for both this
                    // message and the other and returns the value to keep, so the same code serves
                    // whichever visitor the library passes in.
                    Visitor visitor = (Visitor) arg0;
                    IMP2PCmdMsg other = (IMP2PCmdMsg) arg1;
                    fromUserId_ = visitor.visitInt(hasFromUserId(), fromUserId_,
                            other.hasFromUserId(), other.fromUserId_);
                    toUserId_ = visitor.visitInt(hasToUserId(), toUserId_,
                            other.hasToUserId(), other.toUserId_);
                    cmdMsgData_ = visitor.visitString(
                            hasCmdMsgData(), cmdMsgData_,
                            other.hasCmdMsgData(), other.cmdMsgData_);
                    notifyFlag_ = visitor.visitString(
                            hasNotifyFlag(), notifyFlag_,
                            other.hasNotifyFlag(), other.notifyFlag_);
                    attachData_ = visitor.visitByteString(
                            hasAttachData(), attachData_,
                            other.hasAttachData(), other.attachData_);
                    if (visitor == MergeFromVisitor
                            .INSTANCE) {
                        // Presence bits are ORed in only for a merge, so any field present in
                        // either message counts as present afterwards; for example bits 0x05 here
                        // and 0x12 in other give 0x17.
                        bitField0_ |= other.bitField0_;
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry =
                            (ExtensionRegistryLite) arg1;
                    // Parsing requires a registry object even though this message declares no
                    // extensions; a null registry is rejected before any bytes are read.
                    if (extensionRegistry == null) {
                        throw new NullPointerException();
                    }
                    boolean done = false;
                    while (!done) {
                        try {
                            // Each tag is (field number << 3) | wire type: 8 is field 1 as a
                            // varint, 16 field 2 as a varint, 26 and 34 fields 3 and 4 as
                            // length-delimited, and 162 field 20 as length-delimited.
                            int tag = input.readTag();
                            switch (tag) {
                                // A tag of 0 means the input has ended, so the loop stops.
                                case 0:
                                    done = true;
                                    break;
                                default: {
                                    // Unrecognized tags are stored as unknown fields so writeTo
                                    // can write them back; when parseUnknownField returns false,
                                    // as at an end-group tag, parsing stops.
                                    if (!parseUnknownField(tag, input)) {
                                        done = true;
                                    }
                                    break;
                                }
                                case 8: {
                                    bitField0_ |= 0x00000001;
                                    // If the same tag appears more than once, the later value
                                    // overwrites the earlier one and the bit simply stays set.
                                    fromUserId_ = input.readUInt32();
                                    break;
                                }
                                case 16: {
                                    bitField0_ |= 0x00000002;
                                    toUserId_ = input.readUInt32();
                                    break;
                                }
                                case 26: {
                                    // The string is read before the bit is set, so if reading
                                    // throws, the field is not marked present.
                                    String s = input.readString();
                                    bitField0_ |= 0x00000004;
                                    cmdMsgData_ = s;
                                    break;
                                }
                                case 34: {
                                    String s = input.readString();
                                    bitField0_ |= 0x00000008;
                                    notifyFlag_ = s;
                                    break;
                                }
                                case 162: {
                                    bitField0_ |= 0x00000010;
                                    // Here the bit is set before the read, unlike the string
                                    // cases, so a failing read leaves bit 0x10 on with the
                                    // attachment still holding its earlier value.
                                    attachData_ = input.readBytes();
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // Wraps the parse error in an unchecked exception that carries this
                            // partly filled message, which the library unwraps to report both the
                            // error and what was read so far.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Plain I/O failures are converted to InvalidProtocolBufferException
                            // with the same message text, so callers see one exception type for
                            // bad input and read errors alike.
                            throw new RuntimeException(
                                    new InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    // falls through: merging returns the default instance
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked locking: PARSER is volatile and is checked again inside the
                    // lock, so concurrent first calls create only one parser and every caller sees
                    // it fully built.
                    if (PARSER == null) {    synchronized (IMP2PCmdMsg.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser<>(
                                    DEFAULT_INSTANCE);}
                    }
                    }
                    return PARSER;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    // The library passes null to record "not initialized" and any non-null value
                    // to record "initialized", which become 0 and 1 in the cache read by
                    // IS_INITIALIZED.
                    memoizedIsInitialized = (arg0 == null ? (byte) 0 : (byte) 1);
                    return null;
                }
            }
            // Reached only for MethodToInvoke values that no branch above handles.
            throw new UnsupportedOperationException();
        }


        /**
         * Shared, immutable prototype: it supplies field defaults to the clear methods and is the
         * starting point for builders and parsers.
         */
        private static final IMP2PCmdMsg DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new IMP2PCmdMsg();
            // Made immutable right after construction, before any code can use it, so it is never
            // changed through a builder or parse.
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static IMP2PCmdMsg getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile Parser<IMP2PCmdMsg> PARSER;

        public static Parser<IMP2PCmdMsg> parser() {
            // Goes through the library's getParserForType, which asks dynamicMethod for
            // GET_PARSER, so every call gets the same lazily created parser.
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    /**
     * Read-only view shared by the message and its Builder, so code that only reads fields can
     * accept either one.
     */
    public interface IMP2PCmdMsgOrBuilder extends
            MessageLiteOrBuilder {

        /**
         * <code>required uint32 from_user_id = 1;</code>
         */
        boolean hasFromUserId();
        /**
         * <code>required uint32 from_user_id = 1;</code>
         */
        int getFromUserId();

        /**
         * <code>required uint32 to_user_id = 2;</code>
         */
        boolean hasToUserId();
        /**
         * <code>required uint32 to_user_id = 2;</code>
         */
        int getToUserId();

        /**
         * <pre>
         *特定命令类型的消息内容
         * </pre>
         *
         * <code>required string cmd_msg_data = 3;</code>
         */
        boolean hasCmdMsgData();
        /**
         * <pre>
         *特定命令类型的消息内容
         * </pre>
         *
         * <code>required string cmd_msg_data = 3;</code>
         */
        String getCmdMsgData();
        /**
         * <pre>
         *特定命令类型的消息内容
         * </pre>
         *
         * <code>required string cmd_msg_data = 3;</code>
         */
        ByteString
        getCmdMsgDataBytes();

        /**
         * <code>optional string notify_flag = 4;</code>
         */
        boolean hasNotifyFlag();
        /**
         * <code>optional string notify_flag = 4;</code>
         */
        String getNotifyFlag();
        /**
         * <code>optional string notify_flag = 4;</code>
         */
        ByteString
        getNotifyFlagBytes();

        /**
         * <pre>
         *附件数据，可选项
         * </pre>
         *
         * <code>optional bytes attach_data = 20;</code>
         */
        boolean hasAttachData();
        /**
         * <pre>
         *附件数据，可选项
         * </pre>
         *
         * <code>optional bytes attach_data = 20;</code>
         */
        ByteString getAttachData();
    }

}
