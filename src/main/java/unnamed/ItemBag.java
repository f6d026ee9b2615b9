/*
 * Holds the item table read from the items.tbd resource as parallel static arrays indexed by
 * record position, plus the player's inventory and gold. load() must run before resetBag(), which
 * sizes the bag to one slot per record, and every bag method assumes both have run. addItem writes
 * item i only into slot i, and an empty slot is marked by id -1 with count 0. The lookup helpers
 * turn an id into table values, while the add, count and take methods read and rewrite the shared
 * bag array.
 */
package unnamed;

import com.solmevo.client.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ItemBag {
    private static int[] ids;
    private static String[] names;
    private static byte[] kinds;
    private static byte[] categories;
    private static byte[] qualities;
    private static int[] attacks;
    private static int[] defenses;
    private static int[] sellPrices;
    private static int[] hpCodes;
    private static int[] mpCodes;
    private static int[] speeds;
    private static int[] hits;
    private static int[] levels;
    private static String[] descriptions;
    private static byte[] flagsA;
    private static byte[] flagsB;
    private static byte[][] effects;
    /**
     * Number of records read by load(); it sizes the bag and bounds addItem and idAt.
     */
    private static int count;

    /**
     * addGold never lets the balance drop below zero or rise past 999999, but setGold stores any
     * value unchanged.
     */
    private static int gold = 0;
    public static short[][] bag;  // [slot][0=itemId,1=count]

    // Load from classpath resource
    public static void load() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/items.tbd"));
            // The resource is a record count followed by that many records, each read field by
            // field in exactly this order: int id, UTF name, three bytes, eight ints, UTF
            // description, two bytes, then a ';'-separated UTF effects string; changing the order
            // desynchronises every later field.
            int n = in.readInt();
            count = n;
            ItemBag.ids = new int[n];
            ItemBag.names = new String[n];
            ItemBag.kinds = new byte[n];
            ItemBag.categories = new byte[n];
            ItemBag.qualities = new byte[n];
            ItemBag.attacks = new int[n];
            ItemBag.defenses = new int[n];
            ItemBag.sellPrices = new int[n];
            ItemBag.hpCodes = new int[n];
            ItemBag.mpCodes = new int[n];
            ItemBag.speeds = new int[n];
            ItemBag.hits = new int[n];
            ItemBag.levels = new int[n];
            ItemBag.descriptions = new String[n];
            ItemBag.flagsA = new byte[n];
            ItemBag.flagsB = new byte[n];
            ItemBag.effects = new byte[n][2];

            for (int i = 0; i < count; ++i) {
                // Every lookup method indexes these arrays by record position rather than by this
                // stored id value.
                ItemBag.ids[i] = in.readInt();
                ItemBag.names[i] = in.readUTF();
                ItemBag.kinds[i] = in.readByte();
                ItemBag.categories[i] = in.readByte();
                ItemBag.qualities[i] = in.readByte();
                ItemBag.attacks[i] = in.readInt();
                ItemBag.defenses[i] = in.readInt();
                ItemBag.sellPrices[i] = in.readInt();
                ItemBag.hpCodes[i] = in.readInt();
                ItemBag.mpCodes[i] = in.readInt();
                ItemBag.speeds[i] = in.readInt();
                ItemBag.hits[i] = in.readInt();
                ItemBag.levels[i] = in.readInt();
                ItemBag.descriptions[i] = in.readUTF();
                ItemBag.flagsA[i] = in.readByte();
                ItemBag.flagsB[i] = in.readByte();
                // The preallocated two-byte row is replaced by whatever splitBytes returns for
                // this record.
                ItemBag.effects[i] = DrawUtil.splitBytes(in.readUTF(), ';');
            }
        } catch (Exception e) {
            // A failure is only printed: count keeps the declared total while records after the
            // failing one stay zero or null.
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Reset all slots to empty (itemId=-1, count=0)
    public static void resetBag() {
        // Uses count from load(), and discards the whole current inventory each time it is called.
        ItemBag.bag = new short[ItemBag.count][2];
        for (int i = 0; i < ItemBag.bag.length; ++i) {
            ItemBag.bag[i][0] = -1;
            ItemBag.bag[i][1] = 0;
        }
    }

    // Name lookup
    public static String nameOf(int id) {
        // Any negative id yields a fixed placeholder string instead of indexing the table.
        if (id < 0) return "\u65e0";
        return ItemBag.names[id];
    }

    public static byte[] iconPosition(int id) {
        return ItemBag.effects[id];
    }

    public static int getHpCode(int id) {
        // Only -1 means no item here and in the similar getters; other negative ids index the
        // array and throw.
        if (id == -1) return 0;
        return ItemBag.hpCodes[id];
    }

    public static int getMpCode(int id) {
        if (id == -1) return 0;
        return ItemBag.mpCodes[id];
    }

    // Max stack for an item
    public static int getAttack(int id) {
        if (id == -1) return 0;
        return ItemBag.attacks[id];
    }

    public static int getDefense(int id) {
        if (id == -1) return 0;
        return ItemBag.defenses[id];
    }

    public static int getSellPrice(int id) {
        if (id == -1) return 0;
        return ItemBag.sellPrices[id];
    }

    public static int getSpeed(int id) {
        if (id == -1) return 0;
        return ItemBag.speeds[id];
    }

    // Use value of an item
    public static int getHit(short id) {
        // Takes a short and treats every negative id as no item, unlike the int getters that check
        // only -1.
        if (id < 0) return 0;
        return ItemBag.hits[id];
    }

    // Kind of an item
    public static int getKind(int id) {
        // No guard: -1 or an out-of-range id throws ArrayIndexOutOfBoundsException, as in
        // iconPosition and requiredLevel.
        return ItemBag.kinds[id];
    }

    public static int hpRestoreOf(int itemId, int maxHp) {
        if (itemId == -1) return 0;
        int code = ItemBag.getHpCode(itemId);
        // Codes above 1000 pack two values in their decimal digits: the first two are a percentage
        // and the rest a flat bonus. Example: code 1550 gives mult 15 and base 50, so maxHp
        // 200 yields 200*15/100+50 = 80. A code of 1000 or less gives 0.
        if (code > 1000) {
            int mult = Integer.parseInt((code + "").substring(0, 2));
            int base = Integer.parseInt((code + "").substring(2));
            return maxHp * mult / 100 + base;
        }
        return 0;
    }

    public static int mpRestoreOf(int itemId, int maxMp) {
        if (itemId == -1) return 0;
        int code = ItemBag.getMpCode(itemId);
        // Same digit split as hpRestoreOf, applied to maxMp.
        if (code > 1000) {
            int mult = Integer.parseInt((code + "").substring(0, 2));
            int base = Integer.parseInt((code + "").substring(2));
            return maxMp * mult / 100 + base;
        }
        return 0;
    }

    public static int requiredLevel(int itemId) {
        return ItemBag.levels[itemId];
    }

    // Is item usable in a given equipment slot?
    // Categories -1 and 5 fit every slot.
    public static boolean canUseIn(int itemId, int slot) {
        byte cat = ItemBag.categories[itemId];
        if (cat == -1 || cat == 5) return true;
        // Slot 0 takes categories 1 and 4, slot 1 takes 2 and 4, slot 2 takes 3; any other slot
        // number accepts only the universal categories.
        switch (slot) {
            case 0:
                if (cat == 1 || cat == 4) return true;
                break;
            case 1:
                if (cat == 2 || cat == 4) return true;
                break;
            case 2:
                if (cat == 3) return true;
                break;
        }
        return false;
    }

    // Count items in bag matching kind and slot
    public static int countEquipment(int kind, int slot) {
        // Counts occupied slots, not units, so a stack of 20 counts once; the item's kind must
        // equal the argument exactly and canUseIn must pass for the slot.
        int c = 0;
        for (int i = 0; i < ItemBag.bag.length; ++i) {
            if (ItemBag.bag[i][0] < 0) continue;
            short id = ItemBag.bag[i][0];
            if (ItemBag.kinds[id] != kind) continue;
            if (!ItemBag.canUseIn(ItemBag.bag[i][0], slot)) continue;
            ++c;
        }
        return c;
    }

    // Get count of a specific item in bag
    public static int countOf(int itemId) {
        if (itemId == -1) return 0;
        // Returns the count of the first slot holding the id, or 0 when no slot does.
        for (int i = 0; i < ItemBag.bag.length; ++i) {
            if (ItemBag.bag[i][0] == itemId) {
                return ItemBag.bag[i][1];
            }
        }
        return 0;
    }

    // Add all items from a stack array into the bag
    public static void saveItems(short[][] items) {
        // A null or empty array does nothing; each row is {itemId, count} and goes through
        // addItem, so the empty-slot sweep runs once per row.
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; ++i) {
                ItemBag.addItem(items[i][0], items[i][1]);
            }
        }
    }

    // Add count of item to bag
    public static void addItem(short itemId, short amount) {
        // Ids outside 0..count-1 are ignored, but the sweep at the end still runs.
        if (itemId >= 0 && itemId < ItemBag.count) {
            if (ItemBag.bag[itemId][0] == -1) {
                // An empty slot takes the amount as given, with no cap applied.
                ItemBag.bag[itemId][0] = itemId;
                ItemBag.bag[itemId][1] = amount;
            } else if (ItemBag.bag[itemId][0] == itemId) {
                // The sum is cast to short and then clamped to 99, or 999 for id 167; e.g. 95 plus
                // 10 gives 105, stored as 99. A negative amount lowers the stack.
                ItemBag.bag[itemId][1] += amount;
                if (itemId != 167) {
                    if (ItemBag.bag[itemId][1] > 99) {
                        ItemBag.bag[itemId][1] = 99;
                    }
                } else if (ItemBag.bag[itemId][1] > 999) {
                    ItemBag.bag[itemId][1] = 999;
                }
            } else {
                // A slot holding a different id only prints a diagnostic and is left unchanged.
                System.out.println("\u9519\u8bef" + itemId + "    " + ItemBag.bag[itemId][0]);
            }
        }
        // Any slot whose count is now zero or below is emptied, so adding a zero or negative
        // amount can clear a stack.
        ItemBag.removeEmptySlots();
    }

    // Removes the matching stacks from the bag and returns them
    public static short[][] getItems(int kind, boolean anyCategory, int slot) {
        short[][] result = null;
        Vector indices;
        // With anyCategory set, kind and slot play no part: every stack whose kind is 0 through 4
        // is taken.
        if (anyCategory) {
            indices = new Vector();
            for (int i = 0; i < ItemBag.bag.length; ++i) {
                short id;
                if ((id = ItemBag.bag[i][0]) == -1) continue;
                if (ItemBag.kinds[id] != 0 && ItemBag.kinds[id] != 1 && ItemBag.kinds[id] != 2 && ItemBag.kinds[id] != 3 && ItemBag.kinds[id] != 4) continue;
                // Slot indices are kept in the Vector as decimal strings and parsed back when
                // copying below.
                indices.addElement(i + "");
            }
        } else {
            indices = new Vector();
            for (int i = 0; i < ItemBag.bag.length; ++i) {
                short id;
                if ((id = ItemBag.bag[i][0]) == -1) continue;
                if (ItemBag.kinds[id] != (short) kind) continue;
                byte cat = ItemBag.categories[id];
                // The category rules follow canUseIn: -1 and 5 match any slot, 1 slot 0, 2 slot 1,
                // 3 slot 2, and 4 slots 0 and 1.
                switch (cat) {
                    case -1: {
                        indices.addElement(i + "");
                        break;
                    }
                    case 1: {
                        if (slot != 0) break;
                        indices.addElement(i + "");
                        break;
                    }
                    case 2: {
                        if (slot != 1) break;
                        indices.addElement(i + "");
                        break;
                    }
                    case 3: {
                        if (slot != 2) break;
                        indices.addElement(i + "");
                        break;
                    }
                    case 4: {
                        if (slot != 0 && slot != 1) break;
                        indices.addElement(i + "");
                        break;
                    }
                    case 5: {
                        indices.addElement(i + "");
                    }
                }
            }
        }
        // Matches are copied in bag order as {itemId, count} and their slots emptied; with no
        // matches the result is a zero-length array, never null.
        result = new short[indices.size()][2];
        for (int i = 0; i < indices.size(); ++i) {
            result[i][0] = ItemBag.bag[Integer.parseInt((String)indices.elementAt(i))][0];
            result[i][1] = ItemBag.bag[Integer.parseInt((String)indices.elementAt(i))][1];
            ItemBag.bag[Integer.parseInt((String)indices.elementAt(i))][0] = -1;
            ItemBag.bag[Integer.parseInt((String)indices.elementAt(i))][1] = 0;
        }
        return result;
    }

    /**
     * Resets every slot with count zero or below to the empty marker (-1, 0).
     */
    private static void removeEmptySlots() {
        for (int i = 0; i < ItemBag.bag.length; ++i) {
            if (ItemBag.bag[i][1] > 0) continue;
            ItemBag.bag[i][0] = -1;
            ItemBag.bag[i][1] = 0;
        }
    }

    public static short idAt(short[][] items, int prevIdx) {
        short offset = 0;
        // offset counts only the leading empty rows of items, stopping at the first occupied one.
        // Example: rows 0 and 1 empty and prevIdx 1 give offset 2 and return items[3][0]. The
        // bound checked is ItemBag.count, not items.length.
        for (int j = 0; j < items.length && items[j][0] == -1; ++j) {
            ++offset;
        }
        if (prevIdx + offset >= ItemBag.count) return -1;
        return items[prevIdx + offset][0];
    }

    public static int getGold() {
        return ItemBag.gold;
    }

    public static void setGold(int amount) {
        ItemBag.gold = amount;
    }

    public static boolean addGold(int delta) {
        // A debit larger than the balance is refused with gold unchanged: with 50 gold, delta -80
        // returns false, while delta -50 succeeds and leaves 0.
        if (-delta > ItemBag.gold) {
            return false;
        }
        ItemBag.gold += delta;
        // A gain past the cap is clamped but still reports true.
        if (ItemBag.gold > 999999) {
            ItemBag.gold = 999999;
        }
        return true;
    }
}
