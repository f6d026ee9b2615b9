/*
 * Holds the skill table read from the skill.tbd resource as parallel static arrays indexed by skill
 * id, the same index as the skillname.in and skillinfo.in texts, plus the skill ids of every
 * fightSpr.tbd row. Values grow with the skill level: a level-n skill gives n times its per-level
 * value, costs n times its per-level MP and takes n times its per-level stones to reach level n.
 */
package unnamed;

import com.solmevo.client.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class SkillCalc {
    private static byte[] maxLevels;
    private static byte[] icons;
    private static boolean[] actives;
    private static byte[] bases;
    private static byte[] stones;
    private static int[] costs;
    private static int[] values;
    private static byte[] ratios;
    /**
     * [fightSpr row][node] = skill id of that node; hero rows hold the seven meridian nodes.
     */
    public static int[][] skillLevels;

    public static void load() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/skill.tbd"));
            // A skill count and one record per skill: byte max level, byte icon cell, boolean
            // active, byte base (0 damage, 1 heal, 2 attack buff), byte stones per level, int MP
            // cost per level, int value per level and byte percent of the caller's base value;
            // then a row count and one UTF list of skill ids per fightSpr row.
            int n = in.readInt();
            maxLevels = new byte[n];
            icons = new byte[n];
            actives = new boolean[n];
            bases = new byte[n];
            stones = new byte[n];
            costs = new int[n];
            values = new int[n];
            ratios = new byte[n];
            for (int i = 0; i < n; ++i) {
                maxLevels[i] = in.readByte();
                icons[i] = in.readByte();
                actives[i] = in.readBoolean();
                bases[i] = in.readByte();
                stones[i] = in.readByte();
                costs[i] = in.readInt();
                values[i] = in.readInt();
                ratios[i] = in.readByte();
            }
            skillLevels = new int[in.readInt()][];
            for (int i = 0; i < skillLevels.length; ++i) {
                short[] ids = DrawUtil.splitShorts(in.readUTF(), ',');
                skillLevels[i] = new int[ids == null ? 0 : ids.length];
                for (int j = 0; j < skillLevels[i].length; ++j) {
                    skillLevels[i][j] = ids[j];
                }
            }
        } catch (Exception e) {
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

    public static byte maxLevel(int id) {
        return maxLevels[id];
    }

    public static boolean isMaxLevel(int id, int level) {
        return level >= maxLevels[id];
    }

    // Stones needed to reach nextLevel; 0 once the skill cannot rise further.
    public static byte upgradeCost(int id, int nextLevel) {
        if (nextLevel > maxLevels[id]) return 0;
        return (byte)(stones[id] * nextLevel);
    }

    public static byte iconIndex(int id) {
        return icons[id];
    }

    public static boolean isActiveSkill(int id) {
        return actives[id];
    }

    // Passive skills are left out of the battle skill list.
    public static boolean isTransitionSkill(int id) {
        return !actives[id];
    }

    public static int healthBonus(int id, int level) {
        return values[id] * level;
    }

    public static int energyBonus(int id, int level) {
        return values[id] * level;
    }

    public static int damageBonus(int id, int level) {
        return values[id] * level;
    }

    // {attack bonus, turns}: a tenth of the attack per level, held for three turns.
    public static int[] computeBonus(int type, int level, int attack) {
        return new int[]{attack * level / 10, 3};
    }

    public static int skillValue(int id, int level, int base) {
        return values[id] * level + base * ratios[id] / 100;
    }

    public static int skillCost(int id, int level) {
        return costs[id] * level;
    }

    public static int skillBase(int id) {
        return bases[id];
    }

    public static int remainingLevels(int id) {
        return maxLevels[id] - 1;
    }
}
