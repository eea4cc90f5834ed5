/*
 * Mutable record of one file entry: a path, a display name, extra text, a note, a count and a
 * boolean flag. Constructors fill empty strings, zero and false for what they are not given.
 * getDisplayName and getExtra turn a null into an empty string, while getPath and getNote return
 * the stored value as is.
 */
package com.cyrenex;

public class FileEntry {

    
    private String path, extra,displayName,note;
    private int count;
    private boolean flag;

    public FileEntry(final String ePath) {
        this.path = ePath;
        this.flag = false;
        this.extra = "";
        this.displayName = "";
        this.count = 0;
        this.note="";

    }

    public FileEntry(final boolean flag, final String displayName, final String ePath) {
        this.flag = flag;
        this.path = ePath;
        this.extra = "";
        this.displayName = displayName;
        this.count = 0;
        this.note="";

    }
    /**
     * Leaves note unset, so getNote returns null for entries built here.
     */
    public FileEntry(final boolean flag, final String displayName, final String ePath,final String extra) {
        this.flag = flag;
        this.path = ePath;
        this.extra = extra;
        this.displayName = displayName;
        this.count = 0;

    }

    /**
     * Leaves both path and note null; set the path with setPath before relying on getPath.
     */
    public FileEntry() {
        this.flag = false;
        this.extra = "";
        this.displayName = "";
        this.count = 0;
    }

    public String getDisplayName() {
        return displayName == null ?"":displayName;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getExtra() {
        return extra ==null?"":extra;
    }

    public String getPath() {
        return path;
    }

    public int getCount() {
        return count;
    }

    public String getNote() {
        return note;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
