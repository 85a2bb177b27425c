/*
 * Maps a level number to one TreeNode per level of a tree with fixed bits per level. An instance
 * is either empty with a mask, a node-by-node copy of another table, a copy whose nodes are
 * rebuilt with an ObjectId, or built by stepping through keysToAdd leaf positions. In that last
 * constructor, each step splits the position into a node index and an offset, updates the level-0
 * node, and then walks up the levels, replacing or advancing each level's node at group
 * boundaries. mask is transient and is not written by serialization.
 */
package ua.quamedex.app.search2;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeMap;

/** A collection of tree-hash-based objects. */
public final class TreeTable implements Serializable {
    public final TreeMap entries = new TreeMap();
    public final transient long mask;

    public TreeTable(long mask) {
        this.mask = mask;
    }

    public TreeTable(TreeTable another, long suffixLength) {
        for (Integer key : (Set<Integer>) another.entries.keySet()) {
            entries.put(key, new TreeNode((TreeNode) another.entries.get(key)));
        }
        // suffixLength is stored as the mask as it stands.
        this.mask = suffixLength;
    }

    public final TreeTable copyWithKey(final ObjectId objectId) {
        TreeTable table = new TreeTable(mask);
        for (Integer integer : (Set<Integer>) entries.keySet()) {
            TreeNode node = (TreeNode) entries.get(integer);
            table.entries.put(integer, new TreeNode(node, objectId));
        }
        return table;
    }

    public TreeTable(TreeConfig treeConfig, long keysToAdd, final byte[] key, final byte[] key2) {
        // totalBits 10 gives a mask of 1023, the low ten bits set.
        this.mask = (1L << treeConfig.totalBits) - 1L;
        for (long i = 0L; i < keysToAdd; ++i) {
            TreeParams treeParameters = treeConfig.params;
            TreeNode node;
            long targetNode = i >> treeParameters.bitsPerLevel;
            // With bitsPerLevel 4, i = 37 gives targetNode 2 and relativeIndex 5.
            int relativeIndex = (int) (i & (1L << treeParameters.bitsPerLevel) - 1L);

            // prepare the address
            NodeAddress address = new NodeAddress(1);
            address.index = targetNode;
            address.offset = relativeIndex;
            NodeAddressRef addressRef = new NodeAddressRef(address);
            int n = 1 << treeParameters.bitsPerLevel;
            // The last offset in each group of n is skipped at level 0; with n = 16, positions 15,
            // 31, and so on make no level-0 update.
            if (relativeIndex < n - 1) {
                // prepare the slot
                if ((node = (TreeNode) entries.get(0)) == null || relativeIndex == 0) {
                    node = new TreeNode(treeParameters, key, key2, addressRef);
                    entries.put(0, node);
                }
                entries.put(0, new TreeNode((TreeNode) entries.get(0), key, key2, addressRef));
            }
            for (int level = 1; level < treeConfig.depth; ++ level) {
                // Each level takes the low bits of the remaining index as its offset; with
                // bitsPerLevel 4, targetNode 2 gives offset 2 and leaves 0 at level 1.
                int newIndex = (int) (targetNode & (1L << treeParameters.bitsPerLevel) - 1L);
                targetNode >>= treeParameters.bitsPerLevel;
                NodeAddress levelAddress = new NodeAddress(1);
                levelAddress.level = level;
                levelAddress.index = targetNode;
                levelAddress.offset = newIndex;
                NodeAddressRef levelAddressRef = new NodeAddressRef(levelAddress);
                // A level's node is created when absent, or replaced when a nonzero i is a
                // multiple of n to the power level + 1; with n = 16 at level 1, that is i = 256,
                // 512 and so on.
                if (entries.get(level) == null || i != 0
                        && i % (long) Math.pow(n, level + 1) == 0) {
                    entries.put(level, new TreeNode(treeParameters, key, key2, levelAddressRef));
                }
                if (newIndex < n - 1 && i != 0) {
                    long levelSpan = (long) Math.pow(n, level);
                    // The node is advanced only when i + 1 is a multiple of n to the power level;
                    // with n = 16 at level 1, that is i = 15, 31 and so on.
                    if ((i + 1) % levelSpan == 0) {
                        entries.put(level, new TreeNode((TreeNode) entries.get(level), key, key2, levelAddressRef));
                    }
                }
            }
        }
    }
}
