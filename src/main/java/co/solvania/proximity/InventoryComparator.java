/*
 * Sorts ascending by server distance, and any item with a null distance goes after those that have
 * one.
 */
package co.solvania.proximity;

import java.util.Comparator;

/**
 * Orders inventory nearest first; items without a distance go last.
 */
class InventoryComparator implements Comparator<NearbyInventory> {

    @Override
    public int compare(NearbyInventory a, NearbyInventory b) {
        if (a.getDistance() == null || b.getDistance() == null) {
            // For example, a null and b set gives 1 - 0 = 1, so a goes after b; both null gives 0.
            return (a.getDistance() == null ? 1 : 0) - (b.getDistance() == null ? 1 : 0);
        }
        return Double.compare(a.getDistance(), b.getDistance());
    }
}
