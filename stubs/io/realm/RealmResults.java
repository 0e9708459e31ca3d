// Stand-in for Realm's RealmResults (the served Realm needs Android-only native code):
// a plain list holding a snapshot of a query's matches.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;
}
