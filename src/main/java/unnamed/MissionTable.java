/*
 * Loads the mission table from a resource into three parallel arrays. The data is an int count,
 * then for each entry a short id, a UTF name and a UTF description. A read error is printed and
 * can leave the arrays partly filled.
 */
package unnamed;

import com.solmevo.client.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class MissionTable {

	// Mission ID array
	private static short[] ids;
	private static String[] names;
	private static String[] descriptions;
	public static int currentMission;

	public static void load() {
		DataInputStream read = null;
		try {
			read = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/main_mission.tbd"));
			ids = new short[read.readInt()];

			names = new String[ids.length];
			descriptions = new String[ids.length];

			for (int i = 0; i < ids.length; i++) {
				ids[i] = read.readShort();
				names[i] = read.readUTF();
				descriptions[i] = read.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the stream whether parsing ended normally or failed.
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static int getCurrentMission() {
		return currentMission;
	}
}
