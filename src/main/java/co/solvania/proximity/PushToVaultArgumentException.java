/*
 * Checked exception holding only a message, so every caller of pushToVault must handle a rejected
 * key.
 */
package co.solvania.proximity;

/**
 * Thrown by {@link ProximityServiceManager#pushToVault} for a key that is not 40 hex digits.
 */
public class PushToVaultArgumentException extends Exception {

    public PushToVaultArgumentException(String message) {
        super(message);
    }
}
