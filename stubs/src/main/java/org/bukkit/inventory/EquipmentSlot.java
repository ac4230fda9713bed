// Stand-in for Paper's API (stubs/).
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
