/*
 * Holds one directory entry's name and whether it is a folder, for the picker's list.
 */
package com.midarex.screenrecorder.folderpicker;

public class FilePojo {
    public String name;
    public boolean directory;

    public FilePojo(String name, boolean directory) {
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }
    public boolean isDirectory(){return directory;}
}
