/**
 * Holds one class's generated code fragments, template text, name, tag and index for formatting.
 */
public class ProtocolMakerVo {
    public String feildsCode = "";
    public String paramsCode = "";
    public String frombytesCode = "";
    public String tobytesCode = "";
    public String patten = "";
    public String className;
    public String importantTag;
    public int index;
}
