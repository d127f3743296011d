/*
 * Builds a tree of S3 object summaries keyed by the "/"-separated parts of each object key,
 * starting from a root with an empty name and path. isEmpty reports whether the root has any
 * children.
 */
package app.storage.s3;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class S3ObjectTree {

    private final S3Node root = new S3Node("", "");

    public final S3Node getRoot() {
        return root;
    }

    public final boolean isEmpty() {
        return root.getChildren().isEmpty();
    }

    public final void addObject(String elementKey, S3ObjectSummary item) {
        Intrinsics.checkParameterIsNotNull(elementKey, "elementKey");
        Intrinsics.checkParameterIsNotNull(item, "item");
        // Splits the object key into its "/"-separated path segments
        List<String> preparedKey = CollectionsKt.toMutableList(StringsKt.split(elementKey, new String[]{"/"}, false, 0));
        this.root.insert(this.root.getFullPath(), preparedKey, item);
    }
}
