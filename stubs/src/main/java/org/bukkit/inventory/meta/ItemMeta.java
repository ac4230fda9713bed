// Stand-in for Paper's API (stubs/): an item's name, lore, custom model data, item model and tags.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

public final class ItemMeta implements Cloneable {
    private Integer customModelData;
    private NamespacedKey itemModel;
    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer container = new PersistentDataContainer();

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.container = container.clone();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Objects.equals(customModelData, meta.customModelData)
                && Objects.equals(itemModel, meta.itemModel) && Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore) && container.equals(meta.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(customModelData, itemModel, displayName, lore, container);
    }

    /**
     * Prints the name and lore as plain text, plus the tags, in a layout of this stub's own;
     * Paper's item meta prints a different text form.
     */
    @Override
    public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        return "{name=" + (displayName == null ? null : plain.serialize(displayName))
                + ", custom-model-data=" + customModelData + ", item-model=" + itemModel
                + ", lore=" + (lore == null ? null : lore.stream().map(plain::serialize).toList())
                + ", tags=" + container + "}";
    }
}
