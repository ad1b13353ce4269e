/*
 * Holds one overlay's settings: name, visibility, z-order, the always-active flag and optional
 * activation and deactivation times. The id is fixed, given to the constructor or read from a
 * stream, and is the stable item id the list adapter uses. writeObject and the stream constructor
 * use the same field order, so the two must change together.
 */
package com.evvania.screenoverlays.fragments.overlays;

import com.evvania.screenoverlays.fragments.common.AbstractDraggableDataProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

public class OverlayData implements AbstractDraggableDataProvider.IData {

    /**
     * No setter; id lookups in the provider and the adapter's stable ids depend on it staying the
     * same.
     */
    private long id;

    private String name;
    private boolean isVisible;
    private int zOrder;
    private boolean alwaysActive;
    private Calendar activationTime;
    private Calendar deactivationTime;

    public OverlayData(long id) {
        this.id = id;
    }

    /**
     * Reads the fields back in writeObject's order; the stream must be positioned at a record
     * written by it.
     */
    public OverlayData(ObjectInputStream stateStream) throws IOException, ClassNotFoundException {
        readObject(stateStream);
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public boolean isAlwaysActive() {
        return alwaysActive;
    }

    public void setAlwaysActive(boolean alwaysActive) {
        this.alwaysActive = alwaysActive;
    }

    public Calendar getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(Calendar activationTime) {
        this.activationTime = activationTime;
    }

    public Calendar getDeactivationTime() {
        return deactivationTime;
    }

    public void setDeactivationTime(Calendar deactivationTime) {
        this.deactivationTime = deactivationTime;
    }

    // region stream serialization

    // -1 in the stream stands for a null Calendar
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        id = s.readLong();
        setName(s.readUTF());
        setVisible(s.readBoolean());
        setZOrder(s.readInt());
        setAlwaysActive(s.readBoolean());
        // Each time is epoch millis, loaded into a new Calendar for the default time zone; the
        // instant is kept, but the zone of the written Calendar is not stored.
        long time = s.readLong();
        if (time != -1) {
            Calendar actTime = Calendar.getInstance();
            actTime.setTimeInMillis(time);
            setActivationTime(actTime);
        }
        else setActivationTime(null);
        time = s.readLong();
        if (time != -1) {
            Calendar deactTime = Calendar.getInstance();
            deactTime.setTimeInMillis(time);
            setDeactivationTime(deactTime);
        }
        else setDeactivationTime(null);
    }

    /**
     * Record layout: long id, UTF name, boolean visible, int zOrder, boolean alwaysActive, then
     * two long times.
     */
    public void writeObject(ObjectOutputStream s) throws IOException {
        s.writeLong(id);
        // The name must be non-null here: writeUTF throws NullPointerException on null, and the
        // id-only constructor leaves name null.
        s.writeUTF(getName());
        s.writeBoolean(isVisible());
        s.writeInt(getZOrder());
        s.writeBoolean(isAlwaysActive());
        // A null time is written as -1. Times on 01/01/70 east of UTC have other negative millis
        // and read back as they are.
        s.writeLong(getActivationTime() != null ? getActivationTime().getTimeInMillis() : -1);
        s.writeLong(getDeactivationTime() != null ? getDeactivationTime().getTimeInMillis() : -1);
    }

    // endregion
}
