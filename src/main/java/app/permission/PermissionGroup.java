/*
 * Holds one set of permission names with an optional title, description and icon id, all fixed at
 * construction and read only through getters.
 */
package app.permission;

public class PermissionGroup {


    private int icon;
    private String description;
    private String title;
    private String[] permissions;

    /**
     * Title and description stay null and icon stays 0, which requestGroup reads as a group with
     * no dialog content.
     */
    public PermissionGroup(String... permissions) {
        this.permissions = permissions;
    }

    public PermissionGroup(String title, String description, int icon, String... permissions) {
        this.title = title;
        this.permissions = permissions;
        this.description = description;
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String[] getPermissions() {
        return this.permissions;
    }
}
