/*
 * Holds four accident-callback settings as an immutable value that is built through Builder and
 * converted to and from the Thrift wire format by ADAPTER. Reading starts from a Builder whose
 * defaults are false, false, HighSeverityNearAccident and true, and each matching field in the
 * stream overwrites one of them, so any field absent from the stream keeps its default. Writing
 * emits only the non-null fields, with ids 1 to 4, and then a stop marker. equals and hashCode
 * both cover all four fields and treat null as a value of its own.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;

/**
 * Configuration for accident callbacks and raw data upload
 */
public final class AccidentConfigV2 {
    /**
     * Each field may be null, because the Builder setters accept null; a null field is left out by
     * write.
     */
    public final Boolean sendIntermediateCallback;
    public final Boolean sendConfidenceNumber;
    public final UploadFilter accidentLevelForRawDataUpload;
    public final Boolean sendMaxAccuracyConfirmationCallback;
    /**
     * One shared adapter instance that both reads and writes this struct; it keeps no per-call
     * state of its own.
     */
    public static final Adapter<AccidentConfigV2, Builder> ADAPTER = new AccidentConfigV2Adapter();

    /**
     * The constructor is private, so only code inside this class (here read) can build an
     * instance.
     */
    private AccidentConfigV2(Builder builder) {
        // Copies the builder's four references as they are at this moment, so later setter calls
        // on the same builder do not change this instance.
        this.sendIntermediateCallback = builder.sendIntermediateCallback;
        this.sendConfidenceNumber = builder.sendConfidenceNumber;
        this.accidentLevelForRawDataUpload = builder.accidentLevelForRawDataUpload;
        this.sendMaxAccuracyConfirmationCallback = builder.sendMaxAccuracyConfirmationCallback;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof AccidentConfigV2)) {
            return false;
        }
        AccidentConfigV2 accidentConfigV2 = (AccidentConfigV2) o;
        // Each field matches when both references are the same, which includes both being null, or
        // when the left one is non-null and equals the right one; the first mismatch returns
        // false.
        if (this.sendIntermediateCallback == accidentConfigV2.sendIntermediateCallback || (this.sendIntermediateCallback != null && this.sendIntermediateCallback.equals(accidentConfigV2.sendIntermediateCallback))) {
            if (this.sendConfidenceNumber == accidentConfigV2.sendConfidenceNumber || (this.sendConfidenceNumber != null && this.sendConfidenceNumber.equals(accidentConfigV2.sendConfidenceNumber))) {
                if (this.accidentLevelForRawDataUpload == accidentConfigV2.accidentLevelForRawDataUpload || (this.accidentLevelForRawDataUpload != null && this.accidentLevelForRawDataUpload.equals(accidentConfigV2.accidentLevelForRawDataUpload))) {
                    if (this.sendMaxAccuracyConfirmationCallback == accidentConfigV2.sendMaxAccuracyConfirmationCallback || (this.sendMaxAccuracyConfirmationCallback != null && this.sendMaxAccuracyConfirmationCallback.equals(accidentConfigV2.sendMaxAccuracyConfirmationCallback))) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from the first field's hash XOR 16777619, multiplies by -2128831035, and then for
        // each later field XORs its hash in and multiplies again. A null field hashes as 0, so its
        // XOR leaves the running value unchanged before the multiply. Because the same four fields
        // are used as in equals, equal instances get equal hashes.
        return ((((((((this.sendIntermediateCallback == null ? 0 : this.sendIntermediateCallback.hashCode()) ^ 16777619) * -2128831035) ^ (this.sendConfidenceNumber == null ? 0 : this.sendConfidenceNumber.hashCode())) * -2128831035) ^ (this.accidentLevelForRawDataUpload == null ? 0 : this.accidentLevelForRawDataUpload.hashCode())) * -2128831035) ^ (this.sendMaxAccuracyConfirmationCallback == null ? 0 : this.sendMaxAccuracyConfirmationCallback.hashCode())) * -2128831035;
    }

    @Override
    public String toString() {
        // Uses the same snake_case names that write puts on the wire, not the Java field names.
        return "AccidentConfigV2{send_intermediate_callback=" + this.sendIntermediateCallback + ", send_confidence_number=" + this.sendConfidenceNumber + ", accident_level_for_raw_data_upload=" + this.accidentLevelForRawDataUpload + ", send_max_accuracy_confirmation_callback=" + this.sendMaxAccuracyConfirmationCallback + "}";
    }

    /**
     * Handles field ids 1 to 4. The ids and type bytes used in read and write must stay
     * matched.
     */
    static final class AccidentConfigV2Adapter implements Adapter<AccidentConfigV2, Builder> {
        private AccidentConfigV2Adapter() {
        }

        @Override
        public AccidentConfigV2 read(Protocol messageDecoder) throws EOFException, IOException {
            // A fresh Builder means every field not found in the stream keeps the Builder
            // defaults.
            return read(messageDecoder, new Builder());
        }

        /**
         * Fields not present in the stream keep whatever the passed builder already held. The loop
         * reads one field header at a time and returns only when it reaches the stop header.
         */
        public AccidentConfigV2 read(Protocol messageDecoder, Builder builder) throws EOFException, IOException {
            messageDecoder.readStructBegin();
            while (true) {
                FieldMetadata fieldMetadata = messageDecoder.readFieldBegin();
                // Type id 0 is the stop marker that ends a struct, which write emits through
                // writeFieldStop.
                if (fieldMetadata.typeId != (byte) 0) {
                    UploadFilter accidentLevelForRawDataUpload;
                    switch (fieldMetadata.fieldId) {
                        case (short) 1:
                            // Type 2 is a bool. A field with the right id but a different type is
                            // skipped rather than read, so a type mismatch leaves the default in
                            // place.
                            if (fieldMetadata.typeId == (byte) 2) {
                                builder.setSendIntermediateCallback(messageDecoder.readBool());
                                break;
                            }
                            // Skipping consumes the whole value of the unexpected type, so the
                            // decoder stays aligned on the next field header.
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                        case (short) 2:
                            if (fieldMetadata.typeId == (byte) 2) {
                                builder.setSendConfidenceNumber(messageDecoder.readBool());
                                break;
                            }
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                        case (short) 3:
                            // Type 8 is a 32-bit integer.
                            if (fieldMetadata.typeId == (byte) 8) {
                                // Maps the wire integer onto UploadFilter: for example, 2 gives
                                // HighSeverityNearAccident. Any value outside 0 to 3, such as 7,
                                // gives null, and the builder then keeps its previous value, which
                                // is HighSeverityNearAccident on a fresh builder.
                                switch (messageDecoder.readI32()) {
                                    case 0:
                                        accidentLevelForRawDataUpload = UploadFilter.NoUpload;
                                        break;
                                    case 1:
                                        accidentLevelForRawDataUpload = UploadFilter.Accident;
                                        break;
                                    case 2:
                                        accidentLevelForRawDataUpload = UploadFilter.HighSeverityNearAccident;
                                        break;
                                    case 3:
                                        accidentLevelForRawDataUpload = UploadFilter.All;
                                        break;
                                    default:
                                        accidentLevelForRawDataUpload = null;
                                        break;
                                }
                                // Unknown values are read and dropped
                                if (accidentLevelForRawDataUpload != null) {
                                    builder.setAccidentLevelForRawDataUpload(accidentLevelForRawDataUpload);
                                }
                                break;
                            }
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                        case (short) 4:
                            if (fieldMetadata.typeId == (byte) 2) {
                                builder.setSendMaxAccuracyConfirmationCallback(messageDecoder.readBool());
                                break;
                            }
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                        // Unknown field ids are skipped, so a stream that carries extra fields
                        // still decodes.
                        default:
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                    }
                    // Runs after every field, including skipped ones, to close the field before
                    // the next header is read.
                    messageDecoder.readFieldEnd();
                } else {
                    messageDecoder.readStructEnd();
                    // Builds straight from the builder's current values, the same result that
                    // builder.build() would give.
                    return new AccidentConfigV2(builder);
                }
            }
        }

        public void write(Protocol messageEncoder, AccidentConfigV2 o) throws IOException {
            AccidentConfigV2 accidentConfigV2 = (AccidentConfigV2) o;
            messageEncoder.writeStructBegin("AccidentConfigV2");
            // A null field is not written at all, so it reads back as the Builder default, not as
            // null. For example, a null sendMaxAccuracyConfirmationCallback is written without
            // field 4 and is read back as TRUE.
            if (accidentConfigV2.sendIntermediateCallback != null) {
                messageEncoder.writeFieldBegin("send_intermediate_callback", (short) 1, (byte) 2);
                messageEncoder.writeBool(accidentConfigV2.sendIntermediateCallback.booleanValue());
                messageEncoder.writeFieldEnd();
            }
            if (accidentConfigV2.sendConfidenceNumber != null) {
                messageEncoder.writeFieldBegin("send_confidence_number", (short) 2, (byte) 2);
                messageEncoder.writeBool(accidentConfigV2.sendConfidenceNumber.booleanValue());
                messageEncoder.writeFieldEnd();
            }
            if (accidentConfigV2.accidentLevelForRawDataUpload != null) {
                messageEncoder.writeFieldBegin("accident_level_for_raw_data_upload", (short) 3, (byte) 8);
                // Writes the constant's value field, while read maps 0 to 3 back by position in
                // its switch. Each UploadFilter value must match that switch for a write followed
                // by a read to return the same constant.
                messageEncoder.writeI32(accidentConfigV2.accidentLevelForRawDataUpload.value);
                messageEncoder.writeFieldEnd();
            }
            if (accidentConfigV2.sendMaxAccuracyConfirmationCallback != null) {
                messageEncoder.writeFieldBegin("send_max_accuracy_confirmation_callback", (short) 4, (byte) 2);
                messageEncoder.writeBool(accidentConfigV2.sendMaxAccuracyConfirmationCallback.booleanValue());
                messageEncoder.writeFieldEnd();
            }
            // Emits the type-0 header that ends the read loop.
            messageEncoder.writeFieldStop();
            messageEncoder.writeStructEnd();
        }
    }

    /**
     * Mutable and reusable: the setters change fields in place and return the same builder so
     * calls can be chained.
     */
    public static final class Builder implements StructBuilder<AccidentConfigV2> {
        private UploadFilter accidentLevelForRawDataUpload;
        private Boolean sendConfidenceNumber;
        private Boolean sendIntermediateCallback;
        private Boolean sendMaxAccuracyConfirmationCallback;

        /**
         * These defaults must stay equal to the ones in reset, because read relies on them for
         * absent fields.
         */
        public Builder() {
            this.sendIntermediateCallback = Boolean.FALSE;
            this.sendConfidenceNumber = Boolean.FALSE;
            this.accidentLevelForRawDataUpload = UploadFilter.HighSeverityNearAccident;
            this.sendMaxAccuracyConfirmationCallback = Boolean.TRUE;
        }

        /**
         * Passing null here makes write omit field 1, and a later read then gives FALSE.
         */
        public Builder setSendIntermediateCallback(Boolean sendIntermediateCallback) {
            this.sendIntermediateCallback = sendIntermediateCallback;
            return this;
        }

        public Builder setSendConfidenceNumber(Boolean sendConfidenceNumber) {
            this.sendConfidenceNumber = sendConfidenceNumber;
            return this;
        }

        public Builder setAccidentLevelForRawDataUpload(UploadFilter accidentLevelForRawDataUpload) {
            this.accidentLevelForRawDataUpload = accidentLevelForRawDataUpload;
            return this;
        }

        public Builder setSendMaxAccuracyConfirmationCallback(Boolean sendMaxAccuracyConfirmationCallback) {
            this.sendMaxAccuracyConfirmationCallback = sendMaxAccuracyConfirmationCallback;
            return this;
        }
        /**
         * Each call creates a new instance from the current values, so one builder can produce
         * several instances.
         */
        @Override
        public AccidentConfigV2 build() {
            return new AccidentConfigV2(this);
        }

        /**
         * Restores exactly the constructor defaults, so a reset builder reads absent fields the
         * same way a new one does.
         */
        @Override
        public void reset() {
            this.accidentLevelForRawDataUpload = UploadFilter.HighSeverityNearAccident;
            this.sendConfidenceNumber = Boolean.FALSE;
            this.sendIntermediateCallback = Boolean.FALSE;
            this.sendMaxAccuracyConfirmationCallback = Boolean.TRUE;
        }
    }
}
