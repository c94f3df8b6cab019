/*
 * Binds each of three kinds to a reader taken from BsonType and a writer taken from FieldWriters.
 * Both getters check their component with Preconditions.checkState before returning it. A kind
 * built with null for either therefore fails there, with the kind's name in the message, rather
 * than handing back null.
 */
package com.gallevo.sdk.detection;

public enum FieldKind {
  DOCUMENT(BsonType.DOCUMENT, FieldWriters.DOCUMENT),
  FIELD(BsonType.FIELD, FieldWriters.FIELD),
  KEY(BsonType.KEY, FieldWriters.KEY);

  private DriveEventListener reader;
  private BufferEncoder writer;

  FieldKind(DriveEventListener reader, BufferEncoder writer) {
    this.reader = reader;
    this.writer = writer;
  }

  public DriveEventListener getReader() {
    Preconditions.checkState(this.reader != null, "'%s' does not have an associated reader", this);
    return reader;
  }

  public BufferEncoder getWriter() {
    Preconditions.checkState(this.writer != null, "'%s' does not have an associated writer", this);
    return this.writer;
  }
}
