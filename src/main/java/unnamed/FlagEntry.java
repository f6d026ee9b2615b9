/*
 * Holds a code, a level index and a label string, all set once by the constructor.
 */
package unnamed;

public final class FlagEntry
{
  public int code;
  public int level;
  public String label;


  public FlagEntry(int levelCode, int levelIndex, String title)
  {
    code = levelCode;
    level = levelIndex;
    label = title;
  }
}
