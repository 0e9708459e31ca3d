// Stand-in for Realm's RealmList (the served Realm needs Android-only native code):
// a plain serializable list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public RealmList() {
        super();
    }
}
