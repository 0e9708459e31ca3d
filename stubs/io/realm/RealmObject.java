// Stand-in for Realm's RealmObject (the served Realm needs Android-only native code):
// base class of the app's model classes kept in the plain Java object store of Realm.java.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {

    private static final long serialVersionUID = 1L;
}
