package com.gallevo.sdk.detection;

/**
 * How uploaded data points are laid out before compression. EMBEDDED is the SDK's BSON form: the
 * payload map written as one document.
 */
enum SerializationFormat {
    EMBEDDED(FieldKind.DOCUMENT);

    private final FieldKind root;

    SerializationFormat(FieldKind root) {
        this.root = root;
    }

    BufferEncoder getSerializer() {
        return root.getWriter();
    }
}
