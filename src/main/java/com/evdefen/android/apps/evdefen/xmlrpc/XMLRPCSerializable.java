package com.evdefen.android.apps.evdefen.xmlrpc;

/** An object that can supply a serializable form of itself. */
public interface XMLRPCSerializable {
    /**
     * The return type is Object, so any serializable form may be returned.
     */
    Object getSerializable();
}
