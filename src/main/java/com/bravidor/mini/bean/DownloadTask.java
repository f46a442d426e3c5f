/*
 * Plain holder for one download's fields; it has no behavior.
 */
package com.bravidor.mini.bean;

public class DownloadTask {
    public long reference;
    public String path;
    public int id;
    public int from;
    public String packagename;
}
