/**
 * Plain holder with public name, type, var and colIndex fields; no behaviour.
 */
public class PakCfg
{
    public String name;
    public String type;
    public String var;
    public int colIndex;
}
