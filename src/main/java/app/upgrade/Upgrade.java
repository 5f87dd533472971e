/*
 * The contract for a one-time post-update step that is checked, run, then recorded.
 */
package app.upgrade;

/**
 * A one-time change applied after an app update, remembered by a flag once done.
 */
public interface Upgrade {

    void upgrade();

    boolean isUpgradeNeeded();

    void markUpgraded();
}
