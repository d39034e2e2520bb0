/*
 * Holds one launcher record for backup and restore as a flat set of private fields. Each field is
 * read and written only through its own getter and setter, which store and return the value
 * unchanged with no validation. getModuleCode ties every instance to ModuleName.MODULE_LAUNCHER,
 * the same code LauncherList reports.
 */
package gn.com.android.backuprestore.serialize.entity.launcher;

import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.ModuleName;

/**
 * Int fields default to 0 and reference fields to null until a setter runs, so a reader cannot
 * tell an unset int field from one explicitly set to 0.
 */
public class Launcher extends Entity {

	private int id;
	
	private String title;
	
	private String intent;
	
	private int container;
	
	private int screen;
    
    private int cellx;
    
    private int celly;
    
    private int spanx;
    
    private int spany;
    
    private int itemtype;
    
    private int appwidgetid;
    
    private String iconpackage;
    
    private int icontype;
    
    private String iconresource;
    
    /**
     * Held by reference: setIcon stores the caller's array and getIcon returns that same array, so
     * a change made through either side shows up in this entity.
     */
    private byte[] icon;
    
    private String pkgname;
    
    private String clname;
    
    private String desktopsetting;
    
    private int ishide;
    
    private int rate;
    
    private int tablename;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public String getIntent() {
        return intent;
    }

    public void setContainer(int container) {
        this.container = container;
    }

    public int getContainer() {
        return container;
    }

    public void setScreen(int screen) {
        this.screen = screen;
    }

    public int getScreen() {
        return screen;
    }

    public void setCellx(int cellx) {
        this.cellx = cellx;
    }

    public int getCellx() {
        return cellx;
    }

    public void setCelly(int celly) {
        this.celly = celly;
    }

    public int getCelly() {
        return celly;
    }

    public void setSpanx(int spanx) {
        this.spanx = spanx;
    }

    public int getSpanx() {
        return spanx;
    }

    public void setSpany(int spany) {
        this.spany = spany;
    }

    public int getSpany() {
        return spany;
    }

    public void setItemtype(int itemtype) {
        this.itemtype = itemtype;
    }

    public int getItemtype() {
        return itemtype;
    }

    public void setAppwidgetid(int appwidgetid) {
        this.appwidgetid = appwidgetid;
    }

    public int getAppwidgetid() {
        return appwidgetid;
    }

    public void setIconpackage(String iconpackage) {
        this.iconpackage = iconpackage;
    }

    public String getIconpackage() {
        return iconpackage;
    }

    public void setIcontype(int icontype) {
        this.icontype = icontype;
    }

    public int getIcontype() {
        return icontype;
    }

    public void setIconresource(String iconresource) {
        this.iconresource = iconresource;
    }

    public String getIconresource() {
        return iconresource;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setClname(String clname) {
        this.clname = clname;
    }

    public String getClname() {
        return clname;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the launcher constant whatever the field values are, so every Launcher instance
     * reports the same module.
     */
    @Override
    public long getModuleCode() {
        return ModuleName.MODULE_LAUNCHER;
    }

    public void setDesktopsetting(String desktopsetting) {
        this.desktopsetting = desktopsetting;
    }

    public String getDesktopsetting() {
        return desktopsetting;
    }

    /**
     * Kept as an int, so any value can be stored here; nothing in this class limits it to 0 or 1.
     */
    public void setIshide(int ishide) {
        this.ishide = ishide;
    }

    public int getIshide() {
        return ishide;
    }

    /**
     * Accepts any int, negative values included, with no range check.
     */
    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getRate() {
        return rate;
    }

    public void setTablename(int tablename) {
        this.tablename = tablename;
    }

    public int getTablename() {
        return tablename;
    }
}
