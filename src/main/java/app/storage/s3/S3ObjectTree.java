package app.storage.s3;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.Collection;
import java.util.List;

import l.e0.f_2;
import l.u.i_2;
import l.z.d.Intrinsics;

public final class S3ObjectTree {

    private final S3Node root = new S3Node("", "");

    public final S3Node getRoot() {
        return root;
    }

    public final boolean isEmpty() {
        return root.getChildren().isEmpty();
    }

    /**
     * Both arguments must be non-null; the Intrinsics checks reject null before the key is split.
     */
    public final void addObject(String elementKey, S3ObjectSummary item) {
        Intrinsics.b(elementKey, "elementKey");
        Intrinsics.b(item, "item");
        // Splits the object key into its "/"-separated path segments
        List<String> preparedKey = i_2.a((Collection) f_2.a(elementKey, new String[]{"/"}, false, 0, 6, null));
        // Inserts the item under the root, descending one tree level per key segment.
        this.root.addChild(this.root.getPath(), preparedKey, item);
    }
}
