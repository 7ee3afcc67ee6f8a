/* Stand-in for Realm's model marker (see Realm.java). */
package io.realm;

public interface RealmModel {
}
