// Stand-in for Cloud Firestore's QuerySnapshot: a query result of the in-memory store, with the changes since
// the result before it (for get(), every document is ADDED).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> documents;
    final List<DocumentChange> changes = new ArrayList<>();

    /** Each change's indexes hold for the list as left by the changes before it, so applying them in order
     *  turns {@code before} into {@code after}. */
    QuerySnapshot(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        documents = Collections.unmodifiableList(after);
        Map<String, QueryDocumentSnapshot> previous = new HashMap<>();
        List<String> ids = new ArrayList<>();
        for (QueryDocumentSnapshot document : before) {
            previous.put(document.getId(), document);
            ids.add(document.getId());
        }
        Set<String> kept = new HashSet<>();
        for (QueryDocumentSnapshot document : after) {
            kept.add(document.getId());
        }
        for (QueryDocumentSnapshot document : before) {
            if (!kept.contains(document.getId())) {
                int oldIndex = ids.indexOf(document.getId());
                ids.remove(oldIndex);
                changes.add(new DocumentChange(document, DocumentChange.Type.REMOVED, oldIndex, -1));
            }
        }
        for (int i = 0; i < after.size(); i++) {
            QueryDocumentSnapshot document = after.get(i);
            int oldIndex = ids.indexOf(document.getId());
            if (oldIndex < 0) {
                ids.add(i, document.getId());
                changes.add(new DocumentChange(document, DocumentChange.Type.ADDED, -1, i));
            } else if (oldIndex != i || !Objects.equals(previous.get(document.getId()).data, document.data)) {
                ids.remove(oldIndex);
                ids.add(i, document.getId());
                changes.add(new DocumentChange(document, DocumentChange.Type.MODIFIED, oldIndex, i));
            }
        }
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<DocumentSnapshot>(documents);
    }

    public List<DocumentChange> getDocumentChanges(MetadataChanges metadataChanges) {
        // metadataChanges is ignored in this stub, whereas Firestore given INCLUDE also reports
        // documents whose metadata alone changed.
        return Collections.unmodifiableList(changes);
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
