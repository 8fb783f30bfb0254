/*
 * Keeps a map from block positions to owner UUIDs and converts it to and from NBT as an "Owners"
 * list of entries, each holding "Pos" and "Owner". get passes load and the constructor to the
 * level under one shared name.
 */
package com.lanlaza.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class BlockOwnerSavedData extends SavedData {
    private static final String DATA_NAME = "lanlaza_block_owners";

    /**
     * getBlockOwners returns this same map, so changes made through it change what is saved.
     */
    private final Map<BlockPos, UUID> blockOwners = new ConcurrentHashMap<>();

    public BlockOwnerSavedData() { }

    public Map<BlockPos, UUID> getBlockOwners() {
        return blockOwners;
    }

    public static BlockOwnerSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(BlockOwnerSavedData::load, BlockOwnerSavedData::new, DATA_NAME);
    }

    public static BlockOwnerSavedData load(CompoundTag tag) {
        BlockOwnerSavedData data = new BlockOwnerSavedData();
        ListTag list = tag.m_128437_("Owners", 10); // 10 = CompoundTag
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            BlockPos pos = NbtUtils.m_129239_(entry.m_128469_("Pos"));
            UUID uuid = entry.m_128342_("Owner");
            // An entry repeating a position replaces the earlier one, so the last owner wins.
            data.blockOwners.put(pos, uuid);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, UUID> entry : blockOwners.entrySet()) {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("Pos", NbtUtils.m_129224_(entry.getKey()));
            nbt.m_128362_("Owner", entry.getValue());
            list.add(nbt);
        }
        // Writes under "Owners", the key load reads, so a saved tag loads back into the same map.
        tag.m_128365_("Owners", list);
        return tag;
    }
}
