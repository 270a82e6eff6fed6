/*
 * Holds a numeric permission mode together with owner and group names; each execute check tests a
 * single octal bit of the mode.
 */
package com.torrotix.commons.util.unix;

public final class UnixPermissions {
    private final int    mode;
    private final String owner;
    private final String group;

    private UnixPermissions(int mode, String owner, String group) {
        this.mode  = mode;
        this.owner = owner;
        this.group = group;
    }

    public static UnixPermissions createFromNumeric(int mode, String owner, String group) {
        return new UnixPermissions(mode, owner, group);
    }

    public int getMode() {
        return mode;
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Example: mode 0754 is user- and group-executable, because 0100 and 0010 are set, but not
     * other-executable, because 0001 is clear.
     */
    public boolean isUserExecutable() {
        return (mode & 0100) != 0;
    }

    public boolean isGroupExecutable() {
        return (mode & 0010) != 0;
    }

    public boolean isOtherExecutable() {
        return (mode & 0001) != 0;
    }
}
