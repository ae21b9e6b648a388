// Stand-in for the Firebase Realtime Database MutableData: the value a transaction reads and replaces.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return Mapper.copy(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.fromPlain(value, valueType);
    }

    public void setValue(Object value) {
        this.value = Mapper.toPlain(value);
    }
}
