/*
 * Result holder filled by ExternalEditHelper.loadLastEdited; read the other fields only when found
 * is true.
 */
package com.calletor.camera.jkpmagnifiercamera.util;

/**
 * The newest image in the media store, as ExternalEditHelper.loadLastEdited finds it.
 */
public class ExternalEditInfo {
    public boolean found = false;
    public String path;
    /** In seconds since the epoch. */
    public long dateModified;
    public long id;
}
