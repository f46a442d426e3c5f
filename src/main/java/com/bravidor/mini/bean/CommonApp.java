/*
 * Holds one app record: database id, display name, package name, raw icon bytes, last-use date,
 * click count, sort order and installed flag. All fields are object types, so any of them can be
 * null; the no-argument and id-only constructors leave the rest null. DaoSession registers this
 * class as the entity handled by CommonAppDao.
 */
package com.bravidor.mini.bean;

public class CommonApp {

    private Long id;
    private String name;
    private String packagename;
    private byte[] icon;
    private java.util.Date lastUsedDate;
    private Long clickNum;
    private Long order;
    private Boolean installed;

    /**
     * Leaves out the icon bytes, and null fields print as "null".
     */
    @Override
    public String toString() {
        return "CommonApp{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", packagename='" + packagename + '\'' +
                ", lastUsedDate=" + lastUsedDate +
                ", clickNum=" + clickNum +
                ", order=" + order +
                ", installed=" + installed +
                '}';
    }

    public CommonApp() {
    }

    public CommonApp(Long id) {
        this.id = id;
    }

    /**
     * Sets every field in declaration order without any checks.
     */
    public CommonApp(Long id, String name, String packagename, byte[] icon, java.util.Date lastUsedDate, Long clickNum, Long order, Boolean installed) {
        this.id = id;
        this.name = name;
        this.packagename = packagename;
        // Keeps the caller's array reference, so later changes to that array show up in this
        // record.
        this.icon = icon;
        this.lastUsedDate = lastUsedDate;
        this.clickNum = clickNum;
        this.order = order;
        this.installed = installed;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public java.util.Date getLastUsedDate() {
        return lastUsedDate;
    }

    public void setLastUsedDate(java.util.Date lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }

    public Long getClickNum() {
        return clickNum;
    }

    public void setClickNum(Long clickNum) {
        this.clickNum = clickNum;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public Boolean getInstalled() {
        return installed;
    }

    public void setInstalled(Boolean installed) {
        this.installed = installed;
    }

}
