/*
 * Wraps two asynchronous Firestore calls on the default instance behind Kotlin function callbacks.
 * writeDocument reads collection/document from the given Source and reports true with the
 * snapshot, or false with null on failure. updateDocument calls set with the map and reports true
 * or false. Each callback runs once, from the Task's success or failure listener.
 */
package com.calsatra.push;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Firestore document read and write helpers.
 */
public final class FirestoreWriter {
  public static final FirestoreHelper companion = new FirestoreHelper();

  public static final class FirestoreHelper {
    private FirestoreHelper() {}

    public void writeDocument(
        Source source,
        String collectionPath,
        String document,
        Function2<? super Boolean, ? super DocumentSnapshot, Unit> completionHandler) {
      DocumentReference docRef =
          FirebaseFirestore.getInstance().collection(collectionPath).document(document);
      docRef
          .get(source)
          .addOnSuccessListener((snapshot) -> onSetResult(completionHandler, snapshot))
          .addOnFailureListener((it) -> onSetFailure(completionHandler, it));
    }

    public void updateDocument(
        String collectionPath,
        String document,
        HashMap<String, Object> hashMap,
        Function1<? super Boolean, Unit> completionHandler) {
      DocumentReference ref =
          FirebaseFirestore.getInstance().collection(collectionPath).document(document);
      // set without merge options overwrites the document, so any field absent from hashMap is
      // removed.
      ref.set(hashMap)
          .addOnSuccessListener((it) -> onDeleteSuccess(completionHandler, it))
          .addOnFailureListener((it) -> onDeleteFailure(completionHandler, it));
    }

    private static final void onSetResult(Function2 completionHandler, DocumentSnapshot result) {
      completionHandler.invoke(Boolean.TRUE, result);
    }

    private static final void onSetFailure(Function2 completionHandler, Exception it) {
      // The exception is dropped; callers see only false and a null snapshot.
      completionHandler.invoke(Boolean.FALSE, null);
    }

    private static final void onDeleteSuccess(Function1 completionHandler, Void it) {
      completionHandler.invoke(Boolean.TRUE);
    }

    private static final void onDeleteFailure(Function1 completionHandler, Exception it) {
      completionHandler.invoke(Boolean.FALSE);
    }
  }
}
