/*
 * Keeps a persistent map from block positions to owner UUIDs for one server level. get fetches the
 * level's stored instance, building it with load from saved NBT or with the no-argument
 * constructor when none exists. m_7176_ writes the map back as an "Owners" list whose compound
 * entries hold "Pos" and "Owner", the layout load expects.
 */
package com.lanlaza.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class BlockOwnerSavedData extends SavedData {
    private static final String DATA_NAME = "lanlaza_block_owners";
    private final Map<BlockPos, UUID> blockOwners = new HashMap<>();

    /**
     * Returns the live map rather than a copy, so any change made through it is what m_7176_
     * writes on the next save.
     */
    public Map<BlockPos, UUID> getBlockOwners() {
        return blockOwners;
    }

    /**
     * DATA_NAME is the key the instance is stored under; load and the constructor are passed as
     * the two ways of producing it.
     */
    public static BlockOwnerSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(BlockOwnerSavedData::load, BlockOwnerSavedData::new, DATA_NAME);
    }

    public static BlockOwnerSavedData load(CompoundTag tag) {
        BlockOwnerSavedData data = new BlockOwnerSavedData();
        ListTag list = tag.m_128437_("Owners", 10); // 10 is CompoundTag ID
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // An entry is kept only when it has the Owner key and a compound Pos; others are
            // skipped silently, and a later entry for a repeated position overwrites the earlier
            // one.
            if (entry.m_128403_("Owner") && entry.m_128425_("Pos", 10)) {
                BlockPos pos = NbtUtils.m_129239_(entry.m_128469_("Pos"));
                UUID owner = entry.m_128342_("Owner");
                data.blockOwners.put(pos, owner);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Each map entry becomes one compound, so the list holds exactly one element per owned
        // position, in HashMap order.
        for (Map.Entry<BlockPos, UUID> entry : blockOwners.entrySet()) {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("Pos", NbtUtils.m_129224_(entry.getKey()));
            nbt.m_128362_("Owner", entry.getValue());
            list.add(nbt);
        }
        tag.m_128365_("Owners", list);
        return tag;
    }
}
