package co.solvania.proximity;

import java.util.Collections;
import java.util.List;

/**
 * Contains data received from the server in response to a request for
 * nearby inventory.
 */
class NearbyInventoryResponse
{
  private Long interval;
  private List<NearbyInventory> inventory;
  private Float threshold;
  
  /**
   * Gets the interval setting.
   * 
   * @return The interval in seconds or null if this was not set.
   */
  public Long getIntervalSeconds()
  {
    return interval;
  }

  /**
   * Gets the nearby inventory as a list. If there is no inventory this
   * method returns an empty list.
   *
   * @return The list of inventory and never null.
   */
  public List<NearbyInventory> getInventory()
  {
    // A non-null list is returned as it stands, not copied. The empty fallback is the immutable
    // shared Collections.emptyList, so callers must not add to it.
    return (inventory != null)
            ? inventory
            : Collections.<NearbyInventory>emptyList();
  }

  /**
   * Gets the geofencing threshold.
   * 
   * @return The threshold in meters or null if this was not set.
   */
  public Float getThresholdMeters()
  {
    return threshold;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("NearbyInventoryResponse{inventory");
    // Prints only the inventory size, or "=null" when the list is absent.
    sb.append((inventory != null) ? (" size=" + inventory.size()) : "=null");
    sb.append(", threshold=");
    sb.append(threshold);
    sb.append(", interval=");
    sb.append(interval);
    sb.append('}');
    return sb.toString();
  }
}
